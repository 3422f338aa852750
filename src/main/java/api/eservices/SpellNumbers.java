/*
 * Spells an amount in Spanish words for the ticket. getFullNumberText rounds to cents, spells the
 * whole pesos with the recursive words method, and appends the cents as a two-digit fraction.
 */
package api.eservices;

/**
 * Importe con letra para el ticket, p. ej. 150.5 da "CIENTO CINCUENTA PESOS 50/100 M.N.".
 */
final class SpellNumbers {

    private static final String[] UNIDADES = {"", "UN", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE",
        "OCHO", "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISEIS", "DIECISIETE",
        "DIECIOCHO", "DIECINUEVE", "VEINTE", "VEINTIUN", "VEINTIDOS", "VEINTITRES", "VEINTICUATRO",
        "VEINTICINCO", "VEINTISEIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE"};
    /**
     * The first three entries are empty because values below 30 are read from UNIDADES.
     */
    private static final String[] DECENAS = {"", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA",
        "SETENTA", "OCHENTA", "NOVENTA"};
    private static final String[] CENTENAS = {"", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS",
        "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS"};

    private SpellNumbers() {
    }

    static String getFullNumberText(float amount) {
        // 150.5 gives 15050 cents; 150 pesos and cents 50.
        long centavos = Math.round(amount * 100.0);
        long entero = centavos / 100;
        // words handles only positive values; zero pesos print as CERO, for example 0.75 gives
        // "CERO PESOS 75/100 M.N.".
        String letras = entero == 0 ? "CERO" : words(entero);
        return letras + (entero == 1 ? " PESO " : " PESOS ") + String.format("%02d", centavos % 100) + "/100 M.N.";
    }

    private static String words(long n) {
        if (n >= 1_000_000) {
            long millones = n / 1_000_000;
            String resto = n % 1_000_000 == 0 ? "" : " " + words(n % 1_000_000);
            return (millones == 1 ? "UN MILLON" : words(millones) + " MILLONES") + resto;
        }
        if (n >= 1000) {
            long miles = n / 1000;
            String resto = n % 1000 == 0 ? "" : " " + words(n % 1000);
            // 2500 gives words(2) + " MIL" + " QUINIENTOS", that is, "DOS MIL QUINIENTOS".
            return (miles == 1 ? "MIL" : words(miles) + " MIL") + resto;
        }
        if (n >= 100) {
            if (n == 100) {
                return "CIEN";
            }
            return CENTENAS[(int) (n / 100)] + (n % 100 == 0 ? "" : " " + words(n % 100));
        }
        if (n < 30) {
            return UNIDADES[(int) n];
        }
        // 31 gives "TREINTA Y UN", and 40 gives "CUARENTA" without a conjunction.
        return DECENAS[(int) (n / 10)] + (n % 10 == 0 ? "" : " Y " + UNIDADES[(int) (n % 10)]);
    }
}
