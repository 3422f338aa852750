/*
 * Shows the current edition and the MariaDB connection values, checks them on save and writes them
 * back for the next start. The constructor loads db.properties, fills any key the file lacks from
 * AppDefaults.databaseSettings, seeds the six inputs and shows the window. actionPerformed then
 * runs checkFields and calls save only when checkFields returns an empty message. Both static
 * helpers take plain strings, so the checks and the write do not depend on the Swing fields.
 */
package vista.mi_negocio.configuracion;

import api.AppDefaults;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import telrotia.IconButton;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * EDICIÓN: MONOCAJA (SQLite local) o MULTICAJA (MariaDB). Edita el servidor MariaDB en
 * db.properties (HOST, PORT, DATABASE, USER, PASSWORD) y la clave EDITION de la configuración;
 * el cambio se aplica al reiniciar.
 */
public final class ServerConfigDialog extends JDialog implements ActionListener {

    private final JComboBox<String> editionCombo;
    private final JTextField hostField;
    private final JTextField portField;
    private final JTextField databaseField;
    private final JTextField userField;
    private final JPasswordField passwordField;
    private final IconButton saveButton;
    private final IconButton cancelButton;

    public ServerConfigDialog(Frame parent, String title, boolean modal) {
        // A null or empty title falls back to the fixed caption, so callers may pass null.
        super(parent, title == null || title.isEmpty() ? "EDICIÓN / SERVIDOR" : title, modal);
        super.setLayout(new BorderLayout());
        super.setIconImage(AppUtils.loadImage("icon.png"));

        String path = AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH);
        Properties db = AppUtils.loadProperties(path);
        // A missing or unreadable file gives null here. Starting from empty Properties lets every
        // field still get a default below.
        if (db == null) {
            db = new Properties();
        }
        // Each row is a key/default pair. Only keys absent from the file are filled, so values
        // already saved are kept.
        for (String[] row : AppDefaults.databaseSettings) {
            if (db.getProperty(row[0]) == null) {
                db.setProperty(row[0], row[1]);
            }
        }

        editionCombo = new JComboBox<>(new String[]{"MONOCAJA", "MULTICAJA"});
        // The selection comes from the loaded IS_MULTICAJA setting, not from db.properties.
        editionCombo.setSelectedItem(AppSetting.IS_MULTICAJA.getBoolean() ? "MULTICAJA" : "MONOCAJA");
        hostField = new JTextField(db.getProperty("HOST"), 20);
        portField = new JTextField(db.getProperty("PORT"), 20);
        databaseField = new JTextField(db.getProperty("DATABASE"), 20);
        userField = new JTextField(db.getProperty("USER"), 20);
        passwordField = new JPasswordField(db.getProperty("PASSWORD"), 20);

        // Six rows of label/input pairs; adding or removing a field means changing the row count.
        JPanel form = new JPanel(new GridLayout(6, 2, 6, 6));
        form.add(new JLabel("EDICIÓN : "));
        form.add(editionCombo);
        form.add(new JLabel("SERVIDOR (HOST) : "));
        form.add(hostField);
        form.add(new JLabel("PUERTO : "));
        form.add(portField);
        form.add(new JLabel("BASE DE DATOS : "));
        form.add(databaseField);
        form.add(new JLabel("USUARIO : "));
        form.add(userField);
        form.add(new JLabel("CONTRASEÑA : "));
        form.add(passwordField);

        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png", "");
        cancelButton = new IconButton("CANCELAR", "/i/cancel_25x25.png", "");
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(saveButton);
        buttons.add(cancelButton);

        super.add(form, BorderLayout.CENTER);
        super.add(buttons, BorderLayout.SOUTH);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);

        super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        super.pack();
        super.setLocationRelativeTo(parent);
        // When modal is true, setVisible blocks here until the dialog closes, so the constructor
        // returns only after save or cancel.
        super.setVisible(true);
    }

    /**
     * "" si los datos sirven; si no, el mensaje. MULTICAJA necesita los cinco datos, como los
     * exige la conexión a MariaDB al arrancar.
     */
    static String checkFields(String edition, String host, String port, String database, String user, String password) {
        // Only MULTICAJA is validated. Any other edition, including null, passes with an empty
        // message.
        if (!"MULTICAJA".equals(edition)) {
            return "";
        }
        // Whitespace-only input counts as empty. The password is trimmed for this check but saved
        // untrimmed.
        for (String value : new String[]{host, port, database, user, password}) {
            if (value == null || value.trim().isEmpty()) {
                return "CAPTURE SERVIDOR, PUERTO, BASE DE DATOS, USUARIO Y CONTRASEÑA";
            }
        }
        // After trimming, the port must be one to five digits. '3306' passes, while '33a6' and
        // '123456' give the port message. The numeric range is not compared, so '99999' also
        // passes.
        return port.trim().matches("\\d{1,5}") ? "" : "PUERTO NO VÁLIDO";
    }

    /** Escribe db.properties y EDITION. */
    static void save(String edition, String host, String port, String database, String user, String password) {
        // Host, port, database and user are trimmed before writing; the password is written as
        // typed.
        AppUtils.writeProperties(AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH), new String[][]{
                {"HOST", host.trim()},
                {"PORT", port.trim()},
                {"DATABASE", database.trim()},
                {"USER", user.trim()},
                {"PASSWORD", password}
        });
        // EDITION is stored apart from db.properties, and AppSetting.reload is called only after
        // both writes.
        AppUtils.saveConfig("EDITION", edition);
        AppSetting.reload();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any source other than the cancel button is handled as save.
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }
        String edition = (String) editionCombo.getSelectedItem();
        // getPassword returns a char array, which is turned into a String so it goes through the
        // same checks as the text fields.
        String password = new String(passwordField.getPassword());
        String error = checkFields(edition, hostField.getText(), portField.getText(), databaseField.getText(),
                userField.getText(), password);
        if (!error.isEmpty()) {
            AppUtils.showWarning("EDICIÓN", error, 4);
            return;
        }
        save(edition, hostField.getText(), portField.getText(), databaseField.getText(), userField.getText(), password);
        // The dialog closes only after a successful save. On a validation warning it stays open
        // for correction.
        AppUtils.showInfo("EDICIÓN", "DATOS GUARDADOS, REINICIE LA APLICACIÓN", 5);
        dispose();
    }
}
