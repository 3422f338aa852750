package app.look_and_feel;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MetalCustomMetalLookAndFeel  extends MetalLookAndFeel {

    // Colores personalizados
    private static final ColorUIResource COL2 = new ColorUIResource(200, 200, 205);
    private static final ColorUIResource COL1 = new ColorUIResource(120, 120, 120);
        

    private static final Color COLOR_BLACK = Color.BLACK; // Negro para texto

    @Override
    protected void initSystemColorDefaults(UIDefaults table) {
        super.initSystemColorDefaults(table);

        // Cambia los colores base para que afecten todo el UI
        table.put("control", COL1);
        table.put("nimbusBase", COL1);
        table.put("nimbusFocus", COL2); // Para el foco en los componentes           
        table.put("nimbusLightBackground", COLOR_BLACK);

        // Cambia los colores de texto
        table.put("text", COLOR_BLACK); // Texto principal (alto contraste)
        table.put("controlDkShadow", COLOR_BLACK);

        // Cambia los colores de los bordes y sombras
        table.put("controlHighlight", COL2);
        table.put("controlLtHighlight", COL2);
        table.put("controlShadow", COL2);
        table.put("controlText", COLOR_BLACK); // Texto en controles

        // Cambia los colores de los elementos deshabilitados
        table.put("controlDisabled", COL2);
        table.put("controlHighlightDisabled", COL2);
        table.put("controlShadowDisabled", COL2);
        table.put("controlTextDisabled", COLOR_BLACK); // Texto deshabilitado

        // Otros colores
        table.put("window", COL2);
        table.put("windowBorder", COL2);
        table.put("windowText", COLOR_BLACK);
        table.put("windowInactive", COL2);
        table.put("windowBorderInactive", COL2);
        table.put("windowTextInactive", COLOR_BLACK);
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        super.initComponentDefaults(table);
        // Cambia colores específicos de componentes
        UIManager.put("TabbedPane.selected", COL1); // Pestaña seleccionada
        UIManager.put("TabbedPane.contentAreaColor", COL1); // Área de contenido de pestañas
        UIManager.put("TabbedPane.unselectedBackground", COL2); // Pestañas no seleccionadas

        // Cambia colores para ComboBox
        UIManager.put("ComboBox.background", COL2); // Fondo general del ComboBox

        // Cambia colores para TextField y TextArea (alto contraste)
        UIManager.put("TextField.foreground", COLOR_BLACK); // Texto

        UIManager.put("TextArea.foreground", COLOR_BLACK);

        // Cambia colores para List (si usas JList)
        UIManager.put("List.foreground", COLOR_BLACK);
        UIManager.put("Label.foreground", COLOR_BLACK);
    }
}
