package api;

/**
 * Decodificador de los textos ocultos de AppStrings. No decodifica: devuelve el texto tal cual.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /**
     * Returns its argument unchanged; null stays null.
     */
    public static String decode(String text) {
        return text;
    }
}
