package telrotia;

import api.AppFonts;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Tooltip con la fuente de la aplicación, ligado al componente que lo muestra.
 */
public final class Bootstrap extends JToolTip {

    public Bootstrap(JComponent component) {
        super();
        // setComponent binds the tooltip to the component; the font is the application font.
        super.setComponent(component);
        super.setFont(AppFonts.getFont());
    }
}
