/*
 * Shifts each character five places around a fixed 65-character alphabet made of a slash, upper
 * and lower case letters, accented vowels and Ñ. Decrypt undoes encrypt, and characters outside
 * the alphabet pass through unchanged.
 */
package app.core;

public final class SpanishCipher {
    private static final String ALFABETO = "/ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÑabcdefghijklmnopqrstuvwxyzáéíóúñ";
    private static final int N = ALFABETO.length();
    private static final int DESPLAZAMIENTO = 5;
    private static final java.util.Map<Character, Integer> charIndex = new java.util.HashMap<>();

    static {
        for (int i = 0; i < N; i++) {
            charIndex.put(ALFABETO.charAt(i), i);
        }
    }

    private static String shift(String s, int delta) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        final StringBuilder sb = new StringBuilder();
        for (final char c : s.toCharArray()) {
            if (charIndex.containsKey(c)) {
                final int orig = charIndex.get(c);
                // Java's % keeps the sign, so negative results are wrapped: decrypting 'B' (index
                // 2) gives -3, which becomes 62, 'ó'.
                int newIdx = (orig + delta) % N;
                if (newIdx < 0) {
                    newIdx += N;
                }
                sb.append(ALFABETO.charAt(newIdx));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encrypt(final String text) {
        return shift(text, DESPLAZAMIENTO);
    }

    public static String decrypt(final String text) {
        return shift(text, -DESPLAZAMIENTO);
    }
}
