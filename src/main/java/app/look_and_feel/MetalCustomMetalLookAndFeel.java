package app.look_and_feel;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Grey variant of the same Metal customisation, using identical keys plus Label.foreground.
 */
public class MetalCustomMetalLookAndFeel  extends MetalLookAndFeel {

    // Colores personalizados
    private static final ColorUIResource GRIS = new ColorUIResource(200, 200, 205);
    private static final ColorUIResource DARK_GRIS = new ColorUIResource(120, 120, 120);
        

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
        table.put("control", DARK_GRIS);
        table.put("nimbusBase", DARK_GRIS);
        table.put("nimbusFocus", GRIS); // Para el foco en los componentes           
        table.put("nimbusLightBackground", COLOR_BLACK);

        // Cambia los colores de texto
        table.put("text", COLOR_BLACK); // Texto principal (alto contraste)
        table.put("controlDkShadow", COLOR_BLACK);

        // Cambia los colores de los bordes y sombras
        table.put("controlHighlight", GRIS);
        table.put("controlLtHighlight", GRIS);
        table.put("controlShadow", GRIS);
        table.put("controlText", COLOR_BLACK); // Texto en controles

        // Cambia los colores de los elementos deshabilitados
        table.put("controlDisabled", GRIS);
        table.put("controlHighlightDisabled", GRIS);
        table.put("controlShadowDisabled", GRIS);
        table.put("controlTextDisabled", COLOR_BLACK); // Texto deshabilitado

        // Otros colores
        table.put("window", GRIS);
        table.put("windowBorder", GRIS);
        table.put("windowText", COLOR_BLACK);
        table.put("windowInactive", GRIS);
        table.put("windowBorderInactive", GRIS);
        table.put("windowTextInactive", COLOR_BLACK);
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // UIManager.put values take precedence over look-and-feel defaults and stay in effect if
        // another look and feel is installed later.
        super.initComponentDefaults(table);
        // Cambia colores específicos de componentes
        UIManager.put("TabbedPane.selected", DARK_GRIS); // Pestaña seleccionada
        UIManager.put("TabbedPane.contentAreaColor", DARK_GRIS); // Área de contenido de pestañas
        UIManager.put("TabbedPane.unselectedBackground", GRIS); // Pestañas no seleccionadas

        // Cambia colores para ComboBox
        UIManager.put("ComboBox.background", GRIS); // Fondo general del ComboBox

        // Cambia colores para TextField y TextArea (alto contraste)
        UIManager.put("TextField.foreground", COLOR_BLACK); // Texto

        UIManager.put("TextArea.foreground", COLOR_BLACK);

        // Cambia colores para List (si usas JList)
        UIManager.put("List.foreground", COLOR_BLACK);
        // Only this theme sets the label colour. The pink theme leaves Metal's label default in
        // place.
        UIManager.put("Label.foreground", COLOR_BLACK);
    }
}
