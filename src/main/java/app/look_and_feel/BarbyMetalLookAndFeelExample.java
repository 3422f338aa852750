package app.look_and_feel;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal look and feel in pink tones. System colours are set in the defaults table, and a few
 * component colours are set through UIManager.
 */
public class BarbyMetalLookAndFeelExample extends MetalLookAndFeel {

    // Colores personalizados
    private static final ColorUIResource DARK_ROSA = new ColorUIResource(235, 152, 173);
    private static final ColorUIResource ROSA = new ColorUIResource(235, 190, 200);
    /**
     * This is a plain Color, not a UIResource, so a component that received it keeps black after a
     * later look-and-feel switch.
     */
    private static final Color COLOR_BLACK = Color.BLACK; // Negro para texto

    @Override
    protected void initSystemColorDefaults(UIDefaults table) {
        // super runs first so the puts below replace Metal's values for these keys.
        super.initSystemColorDefaults(table);

        // Cambia los colores base para que afecten todo el UI
        table.put("control", DARK_ROSA);
        table.put("nimbusBase", DARK_ROSA);
        table.put("nimbusFocus", ROSA); // Para el foco en los componentes           
        table.put("nimbusLightBackground", COLOR_BLACK);

        // Cambia los colores de texto
        table.put("text", COLOR_BLACK); // Texto principal (alto contraste)
        table.put("controlDkShadow", COLOR_BLACK);

        // Cambia los colores de los bordes y sombras
        table.put("controlHighlight", ROSA);
        table.put("controlLtHighlight", ROSA);
        table.put("controlShadow", ROSA);
        table.put("controlText", COLOR_BLACK); // Texto en controles

        // Cambia los colores de los elementos deshabilitados
        table.put("controlDisabled", ROSA);
        table.put("controlHighlightDisabled", ROSA);
        table.put("controlShadowDisabled", ROSA);
        table.put("controlTextDisabled", COLOR_BLACK); // Texto deshabilitado

        // Otros colores
        table.put("window", ROSA);
        table.put("windowBorder", ROSA);
        table.put("windowText", COLOR_BLACK);
        table.put("windowInactive", ROSA);
        table.put("windowBorderInactive", ROSA);
        table.put("windowTextInactive", COLOR_BLACK);
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // These go through UIManager rather than into the passed table. UIManager.put values take
        // precedence over look-and-feel defaults and stay in effect if another look and feel is
        // installed later.
        super.initComponentDefaults(table);
        // Cambia colores específicos de componentes
        UIManager.put("TabbedPane.selected", DARK_ROSA); // Pestaña seleccionada
        UIManager.put("TabbedPane.contentAreaColor", DARK_ROSA); // Área de contenido de pestañas
        UIManager.put("TabbedPane.unselectedBackground", ROSA); // Pestañas no seleccionadas

        // Cambia colores para ComboBox
        UIManager.put("ComboBox.background", ROSA); // Fondo general del ComboBox

        // Cambia colores para TextField y TextArea (alto contraste)
        UIManager.put("TextField.foreground", COLOR_BLACK); // Texto

        UIManager.put("TextArea.foreground", COLOR_BLACK);

        // Cambia colores para List (si usas JList)
        UIManager.put("List.foreground", COLOR_BLACK);
    }
}
