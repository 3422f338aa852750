/*
 * Provides a dark Nimbus theme by overwriting colour entries in the defaults table the superclass
 * builds. The overwrites cover both the base Nimbus keys, from which Nimbus derives many painted
 * colours, and explicit per-component keys. install makes it the current Swing look and feel
 * through UIManager.
 */
package app.look_and_feel;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class NimbusDarkLookAndFeel extends NimbusLookAndFeel {

    /**
     * Darkest tone, used for window, panel and container backgrounds.
     */
    private static final ColorUIResource BACKGROUND = new ColorUIResource(43, 45, 53);
    /**
     * Mid tone for buttons, combo boxes, headers and menu items.
     */
    private static final ColorUIResource SURFACE = new ColorUIResource(55, 58, 68);
    private static final ColorUIResource SURFACE_2 = new ColorUIResource(66, 70, 82);
    private static final ColorUIResource FOREGROUND = new ColorUIResource(235, 235, 235);
    /**
     * Bright blue used for focus rings; ACCENT_DARK below fills selections.
     */
    private static final ColorUIResource ACCENT = new ColorUIResource(88, 166, 255);
    private static final ColorUIResource ACCENT_DARK = new ColorUIResource(55, 126, 220);
    private static final ColorUIResource DISABLED = new ColorUIResource(150, 150, 150);
    /**
     * Darker than BACKGROUND so that editable fields, lists and tables stand out.
     */
    private static final ColorUIResource FIELD = new ColorUIResource(36, 38, 45);

    /**
     * Name, ID and description identify this theme to UIManager, separately from plain Nimbus.
     */
    @Override
    public String getName() {
        return "Nimbus Dark";
    }

    @Override
    public String getID() {
        return "NimbusDark";
    }

    @Override
    public String getDescription() {
        return "Nimbus look and feel oscuro";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    /**
     * Returning true means UIManager.setLookAndFeel accepts it on any platform.
     */
    @Override
    public boolean isSupportedLookAndFeel() {
        return true;
    }

    /**
     * Starts from the superclass's full table and overwrites entries, so every key not set here
     * keeps its Nimbus value.
     */
    @Override
    public UIDefaults getDefaults() {
        UIDefaults d = super.getDefaults();
        // Base and nimbus-prefixed keys change the palette that Nimbus uses to derive many
        // component colours.
        d.put("control", BACKGROUND);
        d.put("info", BACKGROUND);
        d.put("nimbusBase", SURFACE);
        d.put("nimbusBlueGrey", SURFACE_2);
        d.put("nimbusFocus", ACCENT);
        d.put("nimbusLightBackground", FIELD);
        d.put("nimbusSelectionBackground", ACCENT_DARK);
        d.put("nimbusSelectedText", FOREGROUND);
        d.put("nimbusDisabledText", DISABLED);
        d.put("text", FOREGROUND);
        // Per-component keys set colours directly for components where the derived ones are not
        // enough.
        d.put("Panel.background", BACKGROUND);
        d.put("OptionPane.background", BACKGROUND);
        d.put("ScrollPane.background", BACKGROUND);
        d.put("Viewport.background", BACKGROUND);
        d.put("ToolTip.background", SURFACE);
        d.put("Button.background", SURFACE);
        d.put("Button.foreground", FOREGROUND);
        d.put("ToggleButton.background", SURFACE);
        d.put("ToggleButton.foreground", FOREGROUND);
        d.put("CheckBox.background", BACKGROUND);
        d.put("CheckBox.foreground", FOREGROUND);
        d.put("RadioButton.background", BACKGROUND);
        d.put("RadioButton.foreground", FOREGROUND);
        d.put("Label.foreground", FOREGROUND);
        d.put("TextField.background", FIELD);
        d.put("TextField.foreground", FOREGROUND);
        d.put("TextArea.background", FIELD);
        d.put("TextArea.foreground", FOREGROUND);
        d.put("PasswordField.background", FIELD);
        d.put("PasswordField.foreground", FOREGROUND);
        d.put("ComboBox.background", SURFACE);
        d.put("ComboBox.foreground", FOREGROUND);
        d.put("List.background", FIELD);
        d.put("List.foreground", FOREGROUND);
        d.put("Spinner.background", SURFACE);
        d.put("Spinner.foreground", FOREGROUND);
        d.put("Table.background", FIELD);
        d.put("Table.foreground", FOREGROUND);
        d.put("Table.gridColor", SURFACE_2);
        d.put("Table.selectionBackground", ACCENT_DARK);
        d.put("Table.selectionForeground", FOREGROUND);
        d.put("TableHeader.background", SURFACE);
        d.put("TableHeader.foreground", FOREGROUND);
        d.put("TabbedPane.background", BACKGROUND);
        d.put("TabbedPane.foreground", FOREGROUND);
        d.put("TabbedPane.selected", SURFACE_2);
        d.put("TabbedPane.contentAreaColor", BACKGROUND);
        d.put("TabbedPane.unselectedBackground", SURFACE);
        d.put("MenuBar.background", BACKGROUND);
        d.put("Menu.background", BACKGROUND);
        d.put("Menu.foreground", FOREGROUND);
        d.put("MenuItem.background", SURFACE);
        d.put("MenuItem.foreground", FOREGROUND);
        d.put("PopupMenu.background", SURFACE);
        d.put("PopupMenu.foreground", FOREGROUND);
        return d;
    }

    /**
     * Must run before components are created, or existing ones need their UI updated to show the
     * theme.
     */
    public static void install() throws UnsupportedLookAndFeelException {
        UIManager.setLookAndFeel(new NimbusDarkLookAndFeel());
    }
}
