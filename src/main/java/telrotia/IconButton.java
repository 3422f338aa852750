/*
 * Swing button with a label and, when its path resolves, an icon. Constructors differ in which of
 * mnemonic, tooltip and font they set, and those that set no font keep the look-and-feel default.
 * Icon lookup is shared in loadIcon, and createToolTip supplies a Bootstrap tooltip.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;

import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolTip;

/**
 * Botón con icono opcional y soporte para tooltips personalizados.
 * Esta clase amplía JButton para facilitar la visualización de iconos y tooltips que se adaptan al
 * estilo de la aplicación.
 */
public final class IconButton extends JButton {

    /**
     * Last icon produced by loadIcon; it is applied to the button only when both its dimensions
     * are positive.
     */
    private ImageIcon icon;

    public IconButton(String label, String iconPath, int mnemonic, String tooltip) {
        super(label);
        this.loadIcon(iconPath);
        super.setMnemonic(mnemonic);
        super.setFont(AppFonts.getFont());
        super.setToolTipText(tooltip);
    }

    public IconButton(String label, String path, String toolTipText, int mnemonic) {
        super(label);
        this.setMnemonic(mnemonic);
        this.loadIcon(path);
        // A tooltip is set here only for non-empty text.
        if (!toolTipText.isEmpty()) {
            super.setToolTipText(toolTipText);
        }
    }

    public IconButton(String label, String iconPath) {
        super(label);
        this.loadIcon(iconPath);
        super.setFont(AppFonts.getFont());
    }

    public IconButton(String label, String iconPath, int mnemonic, String tooltip, int fontSize) {
        super(label);
        this.loadIcon(iconPath);
        super.setMnemonic(mnemonic);
        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
        super.setToolTipText(tooltip);
    }

    public IconButton(String label, String iconPath, int mnemonic, int fontSize) {
        super(label);
        this.loadIcon(iconPath);
        super.setMnemonic(mnemonic);
        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
    }

    public IconButton(String label, String iconPath, int fontSize) {
        super(label);
        this.loadIcon(iconPath);
        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
    }

    public IconButton(String label, String iconPath, String tooltip) {
        super(label);
        this.loadIcon(iconPath);
        if (tooltip != null && !tooltip.isEmpty()) {
            super.setToolTipText(tooltip);
        }
    }

    public IconButton(String label) {
        super(label);
    }

    public IconButton() {
        super();
    }

    /**
     * Carga el icono desde una ruta de recurso o archivo.
     */
    private void loadIcon(String iconPath) {
        // A null or empty path leaves the button without an icon.
        if (iconPath != null && !iconPath.isEmpty()) {
            try {
                this.icon = AppUtils.getImageIcon(iconPath);
                if (this.icon == null) {
                    // Falls back to a classpath resource, adding a leading slash so the path
                    // resolves from the classpath root rather than this class's package; for
                    // example "img/a.png" becomes "/img/a.png".
                    URL iconURL = getClass().getResource(iconPath.startsWith("/") ? iconPath : "/" + iconPath);
                    if (iconURL != null) {
                        this.icon = new ImageIcon(iconURL);
                    }
                }
                // An ImageIcon whose image failed to load reports negative dimensions, so this
                // check keeps a broken image off the button.
                if (this.icon != null && this.icon.getIconWidth() > 0 && this.icon.getIconHeight() > 0) {
                    super.setIcon(this.icon);
                }
            } catch (Exception ex) {
                // Any failure is only logged, and the button still works with its text.
                AppUtils.log("icon", AppStrings.NOT_FOUND_LABEL + " : " + iconPath, 3);
            }
        }
    }

    @Override
    public final JToolTip createToolTip() {
        // Swing calls this each time it shows a tooltip for this button.
        return new Bootstrap(this);
    }
}
