/*
 * A String combo box registered under the component name "general", using the application font or
 * a bold font of the given pixel size.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;

import java.awt.Font;

public final class GenericComboBox extends JComboBoxSeguro<String> {

    // Nombre por defecto del componente
    @Override
    protected final String defaultComponentName() {
        return "general";
    }

    public GenericComboBox() {
        super();

        super.setFont(AppFonts.getFont());
    }

    public GenericComboBox(int pixelSize) {
        super();

        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, pixelSize));
    }
}
