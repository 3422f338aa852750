/*
 * Encrypts and decrypts text with AES under one of two keys held in static fields. Ciphertext goes
 * out as Base64, and plaintext comes back as UTF-8 text. The public methods only choose a key and
 * delegate to encrypt_internal or decrypt_internal, which build a new Cipher on every call, so
 * calls share no cipher state. Failures are handled differently on each path: encryption logs the
 * error and returns its input, decrypt and decrypt_2 show a dialog and call AppUtils.exit(0), and
 * decrypt_quietly returns its input without logging.
 */
package api;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

public class AesCipher {

    /**
     * Both keys are decoded once, when the class loads. The UTF-8 byte length of each must be a
     * size AES accepts; otherwise init throws InvalidKeyException and the failure paths below
     * apply.
     */
    private static String KEY = AppUtils.decode("j=üqpt=4%,4Ul4Z1");
    private static String KEY_2 = AppUtils.decode("=qt=4%,4U6l4Z1b4");

    static {
        AppUtils.decode("¿ll)/#)tU6l4Z1b5");
    }

    public static String encrypt(String strToEncrypt) {
        return encrypt_internal(strToEncrypt, KEY);
    }

    /**
     * The KEY parameter shadows the static field, so the key chosen by the public caller is the
     * one used here.
     */
    private static String encrypt_internal(String strToEncrypt, String KEY) {
        if (strToEncrypt == null || strToEncrypt.isEmpty()) {
            // A null input becomes "", so a null input never yields null. An empty input is
            // returned without touching the cipher.
            return strToEncrypt == null ? "" : strToEncrypt;
        }
        if (KEY != null && !KEY.isEmpty()) {
            try {
                // The string's bytes are the key material directly, with no derivation step, so
                // the same string always yields the same key.
                SecretKeySpec secretKeySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), AppStrings.AES_ALGORITHM);
                // A new Cipher is fetched on each call because Cipher instances are not
                // thread-safe.
                Cipher cipher = Cipher.getInstance(AppStrings.AES_CIPHER_TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

                byte[] encryptedBytes = cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8));

                return Base64.getEncoder().encodeToString(encryptedBytes);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
                Logger.getLogger(AesCipher.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            Logger.getLogger(AesCipher.class.getName()).log(Level.SEVERE, "KEY is null or empty");
        }

        // This is reached only after a logged failure, and the plaintext comes back unchanged.
        return strToEncrypt;
    }

    public static String decrypt(String strToDecrypt) {
        return decrypt_internal(strToDecrypt, KEY);
    }

    private static String decrypt_internal(String strToDecrypt, String KEY) {
        if (strToDecrypt == null || strToDecrypt.isEmpty()) {
            return strToDecrypt == null ? "" : strToDecrypt;
        }
        if (KEY != null && !KEY.isEmpty()) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), AppStrings.AES_ALGORITHM);
                Cipher cipher = Cipher.getInstance(AppStrings.AES_CIPHER_TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

                // Text that is not Base64 makes decode throw IllegalArgumentException. The catch
                // below does not list that exception, so it leaves this method.
                byte[] texto_bytes = Base64.getDecoder().decode(strToDecrypt);

                byte[] encryptedBytes = cipher.doFinal(texto_bytes);

                return new String(encryptedBytes, StandardCharsets.UTF_8);
            } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
                Logger.getLogger(AesCipher.class.getName()).log(Level.SEVERE, "Error desencriptando texto: " + ex.getMessage());
                
                // A wrong key or damaged ciphertext ends here: the error dialog is shown first,
                // then AppUtils.exit(0) is called.
                JOptionPane.showMessageDialog(null, AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, JOptionPane.ERROR_MESSAGE);
                AppUtils.exit(0);
            }
        } else {
            Logger.getLogger(AesCipher.class.getName()).log(Level.SEVERE, "KEY is null or empty");
        }

        // This is reached when the key is null or empty, or if AppUtils.exit returns; the input
        // comes back as given.
        return strToDecrypt;
    }

    public static String encrypt_2(String strToEncrypt) {
        return encrypt_internal(strToEncrypt, KEY_2);
    }

    public static String decrypt_2(String strToDecrypt) {
        return decrypt_internal(strToDecrypt, KEY_2);
    }

    /**
     * Null and empty both give "" without using the cipher. Any other text is encrypted with the
     * secondary key.
     */
    public static String encrypt_not_empty(String first) {
        if (first != null && !first.isEmpty()) {
            String first_encrypted = encrypt_internal(first, KEY_2);
            return first_encrypted;
        }
        return "";
    }

    /**
     * Repeats the decrypt steps with the secondary key but catches every Exception, including bad
     * Base64. On any failure the input comes back unchanged, so text that was never encrypted
     * passes through as is, with no dialog and no exit.
     */
    public static String decrypt_quietly(String encrypted) {
        if (encrypted != null && !encrypted.isEmpty()) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(KEY_2.getBytes(StandardCharsets.UTF_8), AppStrings.AES_ALGORITHM);
                Cipher cipher = Cipher.getInstance(AppStrings.AES_CIPHER_TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

                byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
                byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

                return new String(decryptedBytes, StandardCharsets.UTF_8);
            } catch (Exception ex) {}
            return encrypted;
        }
        return "";
    }

    // Nombres con que el resto del programa llama a los mismos métodos.
    public static String encryptWithPrimaryKey(String s) { return encrypt(s); }
    public static String decryptWithPrimaryKey(String s) { return decrypt(s); }
    public static String encryptWithSecondaryKey(String s) { return encrypt_2(s); }
    public static String decryptWithSecondaryKey(String s) { return decrypt_2(s); }
    public static String encryptNonEmpty(String s) { return encrypt_not_empty(s); }
    public static String decryptQuietly(String s) { return decrypt_quietly(s); }
}
