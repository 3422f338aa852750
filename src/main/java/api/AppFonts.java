package api;

import java.awt.Font;

/**
 * Holds one bold 18-point Font. Font is immutable, so every component can share this single
 * instance.
 */
public final class AppFonts {

    /* --------------------------------------------------------------------
       Constantes numéricas reutilizables
       -------------------------------------------------------------------- */
    private static final int FONT_SIZE = 18;
    private static final int FONT_STYLE = Font.BOLD;

    /* --------------------------------------------------------------------
       Instancia inmutable única compartida por toda la aplicación
       -------------------------------------------------------------------- */
    private static final Font font = new Font(AppStrings.FONT_FAMILY, FONT_STYLE, FONT_SIZE);

    /**
     * Devuelve la fuente estándar de la aplicación.
     * <p>
     * Ejemplo de uso:
     *
     * <pre>
     *     button.setFont(AppFonts.getFont());
     * </pre>
     *
     * @return fuente de la aplicación en negrita y 18 pt
     */
    public static Font getFont() {
        return font;
    }
}
