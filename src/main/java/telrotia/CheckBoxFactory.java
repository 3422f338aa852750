package telrotia;

import api.AppStrings;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JCheckBox;

/**
 * Casillas de formato de los editores de ticket: "N" negrita y "S" subrayado, cada una escrita
 * con el estilo que activa.
 */
public final class CheckBoxFactory {

    private CheckBoxFactory() {
    }

    /**
     * The plain create() gives the bold "N" box.
     */
    public static JCheckBox create() {
        return createBoldCheckBox();
    }

    public static JCheckBox createBoldCheckBox() {
        JCheckBox check = new JCheckBox("N");
        check.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        return check;
    }

    public static JCheckBox createUnderlineCheckBox() {
        JCheckBox check = new JCheckBox("S");
        // Font style constants have no underline, so it is added as a TextAttribute on a derived
        // font.
        check.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14)
                .deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
        return check;
    }
}
