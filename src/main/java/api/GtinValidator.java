/*
 * Checks and completes GS1 barcode numbers (EAN-8, UPC-A, EAN-13 and ITF-14) by recomputing their
 * check digit. isValidCode and isValidCodeWithoutZeroRun first screen the raw input. They then run
 * it through normalizeCode, which left-pads short numbers with zeros until they form a valid EAN-8
 * or UPC-A, and accept the result if any format check passes. Each check-digit routine weights
 * digits 3 and 1 alternately, starting at the rightmost data digit, and returns (10 - sum % 10) %
 * 10, or -1 for bad input. padToValidCode and extractItf14Code build full codes from data digits
 * instead of checking them.
 */
package api;

public final class GtinValidator {

    // ==== Validaciones puntuales ====
    private static boolean isValidEan8(String code) {
        // Length is checked before any digit is read, so the fixed indexes below are always in
        // range.
        if (code == null || code.length() != 8 || !isAllDigits(code)) {
            return false;
        }
        // Example: 96385074 has data 9638507. The odd sum is 7+5+3+9=24 and the even sum is
        // 0+8+6=14; 24*3+14=86, so the check digit is (10-6)%10=4, which matches the last digit.
        int expected = computeEan8CheckDigit(code.substring(0, 7));
        return expected == digitValue(code.charAt(7));
    }

    private static boolean isValidUpcA(String code) {
        if (code == null || code.length() != 12 || !isAllDigits(code)) {
            return false;
        }
        // Se antepone un 0 para validarlo como EAN‑13
        String ean13 = "0" + code; // prefijo 0
        int expected = computeGs1CheckDigit(ean13.substring(0, 12));
        return expected == digitValue(ean13.charAt(12));
    }

    private static boolean isValidEan13(String code) {
        if (code == null || code.length() != 13 || !isAllDigits(code)) {
            return false;
        }
        // Example: for 400638133393, the odd sum is 23 and the even sum is 20; 23*3+20=89, so the
        // check digit is 1, giving 4006381333931.
        int expected = computeGs1CheckDigit(code.substring(0, 12));
        return expected == digitValue(code.charAt(12));
    }

    // ==== Cálculos de dígito verificador ====
    private static int computeEan8CheckDigit(String data) {
        // Only the last seven characters are read, so longer input passes and its leading digits
        // are ignored. The -1 result never equals a digit 0-9, so callers that compare against it
        // simply fail.
        if (data == null || data.length() < 7 || !isAllDigits(data)) {
            return -1;
        }
        // Pesos 3 y 1 alternos desde el último dígito
        int oddSum = digitValue(data.charAt(data.length() - 1))
                + digitValue(data.charAt(data.length() - 3))
                + digitValue(data.charAt(data.length() - 5))
                + digitValue(data.charAt(data.length() - 7));
        int evenSum = digitValue(data.charAt(data.length() - 2))
                + digitValue(data.charAt(data.length() - 4))
                + digitValue(data.charAt(data.length() - 6));
        int lastDigit = (oddSum * 3 + evenSum) % 10;
        // The outer % 10 turns a sum ending in 0 into check digit 0 rather than 10.
        return (10 - lastDigit) % 10;
    }

    /**
     * Reads the last twelve digits; this serves both EAN-13 and UPC-A once the UPC-A is prefixed
     * with a zero.
     */
    public static int computeGs1CheckDigit(String prefixTodos) {
        if (prefixTodos == null || prefixTodos.length() < 12 || !isAllDigits(prefixTodos)) {
            return -1;
        }
        int oddSum = digitValue(prefixTodos.charAt(prefixTodos.length() - 1))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 3))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 5))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 7))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 9))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 11));
        int evenSum = digitValue(prefixTodos.charAt(prefixTodos.length() - 2))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 4))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 6))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 8))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 10))
                + digitValue(prefixTodos.charAt(prefixTodos.length() - 12));
        int lastDigit = (oddSum * 3 + evenSum) % 10;
        return (10 - lastDigit) % 10;
    }

    /**
     * Appends the check digit to 7 or 12 data digits, giving an EAN-8 or EAN-13. Any other length,
     * or input with non-digits, is returned unchanged, and null gives "".
     */
    public static String padToValidCode(String num) {
        if (num == null) {
            return "";
        }
        String code = num;
        if (code.length() == 7 && isAllDigits(code)) {
            int cd7 = computeEan8CheckDigit(code);
            if (cd7 >= 0) {
                return code + cd7;
            }
        } else if (code.length() == 12 && isAllDigits(code)) {
            int cd12 = computeGs1CheckDigit(code);
            if (cd12 >= 0) {
                return code + cd12;
            }
        }
        return code;
    }

    public static String extractItf14Code(String itfCode) {
        if (itfCode == null || !isValidItf14(itfCode)) {
            return "";
        }
        String base13 = itfCode.substring(1, 13); // quitar el primer dígito y el dígito verificador
        // Example: ITF-14 14006381333938 keeps 400638133393 and gets EAN-13 check digit 1. The
        // ITF-14 digit differs because its leading indicator digit carries weight 3.
        int check = computeGs1CheckDigit(base13);
        return (check >= 0) ? base13 + check : "";
    }

    public static boolean isValidItf14(String itfCode) {
        if (itfCode == null || itfCode.length() != 14 || !isAllDigits(itfCode)) {
            return false;
        }
        int expected = computeItf14CheckDigit(itfCode.substring(0, 13));
        return expected == digitValue(itfCode.charAt(13));
    }

    /**
     * This uses the same weighting over thirteen digits, so the indicator digit, thirteenth from
     * the right, gets weight 3.
     */
    private static int computeItf14CheckDigit(String data) {
        if (data == null || data.length() < 13 || !isAllDigits(data)) {
            return -1;
        }
        int oddSum = digitValue(data.charAt(data.length() - 1))
                + digitValue(data.charAt(data.length() - 3))
                + digitValue(data.charAt(data.length() - 5))
                + digitValue(data.charAt(data.length() - 7))
                + digitValue(data.charAt(data.length() - 9))
                + digitValue(data.charAt(data.length() - 11))
                + digitValue(data.charAt(data.length() - 13));
        int evenSum = digitValue(data.charAt(data.length() - 2))
                + digitValue(data.charAt(data.length() - 4))
                + digitValue(data.charAt(data.length() - 6))
                + digitValue(data.charAt(data.length() - 8))
                + digitValue(data.charAt(data.length() - 10))
                + digitValue(data.charAt(data.length() - 12));
        int lastDigit = (oddSum * 3 + evenSum) % 10;
        return (10 - lastDigit) % 10;
    }

    /**
     * Valida el código sin importar si contiene ceros seguidos.
     */
    public static boolean isValidCode(String numCode) {
        if (numCode == null || numCode.isEmpty()) {
            return false;
        }
        if (!AppUtils.isValidInput(numCode)) {
            return false;
        }
        // These prefix-and-length combinations are rejected before any check digit is examined,
        // whatever their check digit is.
        if (numCode.startsWith("123") && numCode.length() == 8) {
            return false;
        }
        if (numCode.startsWith("50123") && numCode.length() == 13) {
            return false;
        }

        // Normalizing first lets 7- to 11-digit input pass once it is padded. A code that fits no
        // format comes back as "" and fails here.
        String normalized = normalizeCode(numCode);
        if (normalized.isEmpty()) {
            return false;
        }
        return isValidEan8(normalized)
                || isValidUpcA(normalized)
                || isValidEan13(normalized)
                || isValidItf14(normalized);
    }

    /**
     * Valida el código rechazando los que contienen 4 ceros seguidos.
     */
    public static boolean isValidCodeWithoutZeroRun(String numCode) {
        if (numCode == null || numCode.isEmpty()) {
            return false;
        }
        if (!AppUtils.isValidInput(numCode)) {
            return false;
        }
        if (numCode.startsWith("123") && numCode.length() == 8) {
            return false;
        }
        if (numCode.startsWith("50123") && numCode.length() == 13) {
            return false;
        }

        // Se bloquea la validación si hay 4 o más ceros seguidos
        if (numCode.contains("0000")) {
            // The test runs on the raw input, before padding, so zeros added by normalizeCode
            // never count toward the run.
            return false;
        }

        String normalized = normalizeCode(numCode);
        if (normalized.isEmpty()) {
            return false;
        }
        return isValidEan8(normalized)
                || isValidUpcA(normalized)
                || isValidEan13(normalized)
                || isValidItf14(normalized);
    }

    /**
     * Each length has exactly one interpretation: 7 digits get one zero for EAN-8, and 9 to 11
     * digits are zero-padded to twelve for UPC-A. An 8-digit code is never tried as UPC-A.
     * Example: 9638501 becomes 09638501, since that has a valid EAN-8 check digit of 1.
     */
    public static String normalizeCode(String numCode) {
        if (numCode == null || !AppUtils.isValidInput(numCode)) {
            return "";
        }
        String code = numCode;
        if (code.length() == 7 && isValidEan8("0" + code)) {
            return "0" + code; // EAN‑8
        }
        if (code.length() == 8 && isValidEan8(code)) {
            return code;
        }
        if (code.length() == 9 && isValidUpcA("000" + code)) {
            return "000" + code; // UPC‑A
        }
        if (code.length() == 10 && isValidUpcA("00" + code)) {
            return "00" + code;
        }
        if (code.length() == 11 && isValidUpcA("0" + code)) {
            return "0" + code;
        }
        if (code.length() == 12 && isValidUpcA(code)) {
            return code;
        }
        if (code.length() == 13 && isValidEan13(code)) {
            return code; // EAN‑13
        }
        if (code.length() == 14 && isValidItf14(code)) {
            return code; // ITF‑14
        }
        return "";
    }

    /**
     * Convierte un carácter en su valor numérico (0 ... 9).
     *
     * @param c carácter
     * @return valor 0‑9, o 0 si no es dígito.
     */
    public static int digitValue(char c) {
        // Non-digits read as 0 instead of raising an error; within this class, every call follows
        // an isAllDigits check.
        return (c >= '0' && c <= '9') ? c - '0' : 0;
    }

    /**
     * Verifica que todos los caracteres sean dígitos.
     */
    private static boolean isAllDigits(String s) {
        // Empty input is rejected here, so an empty string is never counted as all digits.
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, which digitValue then reads as 0.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

}
