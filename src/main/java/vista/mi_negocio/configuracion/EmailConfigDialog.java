/*
 * Edits the SMTP settings used to send email and can send a test message with them. The
 * constructor loads the stored email properties, decrypts the saved password, fills six inputs and
 * shows the modal dialog, which blocks until closed. Save writes every field back, encrypting a
 * non-empty password. The test button uses the values as typed, not the saved ones, and hands them
 * with a recipient to EmailService.sendTestEmail, whose success and error callbacks both re-enable
 * the button.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import telrotia.IconButton;
import telrotia.OptionDialog;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class EmailConfigDialog extends JDialog implements ActionListener {

    private JTextField
        serverField,
        portField,
        userField;
    private JPasswordField passwordField;
    private JCheckBox
        authCheckBox,
        tlsCheckBox;
    private IconButton
        testButton,
        saveButton,
        cancelButton;
    private JPanel formPanel;
    /**
     * Email properties are read once at construction; the test reads the EMAIL key from here, so
     * it sees the value as of opening the dialog.
     */
    private Properties settings;

    // Constructor desde NotificacionesDialog
    public EmailConfigDialog(NotificacionesDialog parent, String title, boolean modal) {
        // The public constructor always asks for a modal dialog, whatever value modal carries.
        this((Window) parent, title, true);
    }

    private EmailConfigDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        super.setLayout(new BorderLayout());
        super.setIconImage(AppUtils.loadImage("icon.png"));
        settings = AppUtils.getEmailProperties();

        formPanel = new JPanel();

        // Missing keys fall back to a default host and port 587, with user and password empty.
        String savedServer = settings.getProperty("SMTP_HOST", "smtp.gmail.com");
        String savedPort = settings.getProperty("SMTP_PORT", "587");
        String savedUser = settings.getProperty("SMTP_USER", "");
        String savedPass = settings.getProperty("SMTP_PASSWORD", "");
        
        // An empty stored password stays empty instead of going through decrypt, matching save,
        // which stores an empty string rather than encrypting it.
        if (!savedPass.isEmpty()) {
            savedPass = AppUtils.decrypt(savedPass);
        }
        
        // Auth and STARTTLS both default to true when they were never saved.
        boolean savedAuth = Boolean.parseBoolean(settings.getProperty("SMTP_AUTH", "true"));
        boolean savedTls = Boolean.parseBoolean(settings.getProperty("SMTP_STARTTLS", "true"));

        serverField = new JTextField(savedServer, 18);
        portField = new JTextField(savedPort, 6);
        userField = new JTextField(savedUser, 18);
        passwordField = new JPasswordField(savedPass, 18);
        
        authCheckBox = new JCheckBox("AUTENTICACIÓN REQUERIDA (AUTH)");
        authCheckBox.setSelected(savedAuth);
        tlsCheckBox = new JCheckBox("HABILITAR TLS / STARTTLS");
        tlsCheckBox.setSelected(savedTls);

        testButton = new IconButton("PROBAR CONEXIÓN", "/i/email_notify_25x25.png", "Envía un correo de prueba con los datos ingresados");
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", "");

        FormBuilder.of(formPanel)
                .addRow("SERVIDOR SMTP : ", serverField, FormBuilder::applyStyle).nextRow()
                .addRow("PUERTO : ", portField, FormBuilder::applyStyle).nextRow()
                .addRow("CORREO / USUARIO : ", userField, FormBuilder::applyStyle).nextRow()
                .addRow("CONTRASEÑA : ", passwordField, FormBuilder::applyStyle).nextRow()
                .addRow("", authCheckBox, FormBuilder::applyStyle).nextRow()
                .addRow("", tlsCheckBox, FormBuilder::applyStyle);

        super.add(formPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(testButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        super.add(buttonPanel, BorderLayout.SOUTH);

        testButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);

        super.pack();
        super.setLocationRelativeTo(owner);
        super.setResizable(false);
        // Kept on top and brought forward so it is not hidden behind its parent; setVisible is
        // last because the modal call blocks here.
        super.setAlwaysOnTop(true);
        super.toFront();
        super.setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent evento) {
        // There is no return after dispose, but the remaining checks compare against the other
        // buttons, so a cancel click runs nothing else.
        if (evento.getSource().equals(cancelButton)) {
            dispose();
        }

        if (evento.getSource().equals(saveButton)) {
            String server = serverField.getText().trim();
            String port = portField.getText().trim();
            String user = userField.getText().trim();
            // The password is trimmed, so spaces typed at either end are never stored or sent.
            String pass = new String(passwordField.getPassword()).trim();
            String auth = String.valueOf(authCheckBox.isSelected());
            String starttls = String.valueOf(tlsCheckBox.isSelected());

            AppUtils.saveEmailSetting("SMTP_HOST", server);
            AppUtils.saveEmailSetting("SMTP_PORT", port);
            AppUtils.saveEmailSetting("SMTP_USER", user);
            // Only a non-empty password is encrypted; an empty one is saved as empty, so reopening
            // skips decrypt.
            AppUtils.saveEmailSetting("SMTP_PASSWORD", pass.isEmpty() ? "" : AppUtils.encrypt(pass));
            AppUtils.saveEmailSetting("SMTP_AUTH", auth);
            AppUtils.saveEmailSetting("SMTP_STARTTLS", starttls);

            AppUtils.showSuccess(AppStrings.SAVE_LABEL, "CONFIGURACIÓN SMTP GUARDADA CORRECTAMENTE", 5);
            dispose();
        }

        if (evento.getSource().equals(testButton)) {
            String server = serverField.getText().trim();
            String port = portField.getText().trim();
            String user = userField.getText().trim();
            String pass = new String(passwordField.getPassword()).trim();
            boolean auth = authCheckBox.isSelected();
            boolean starttls = tlsCheckBox.isSelected();

            // Both user and password are required for the test even when the auth box is
            // unchecked.
            if (user.isEmpty() || pass.isEmpty()) {
                AppUtils.showError("CONFIGURACIÓN EMAIL", "INGRESA EL CORREO Y CONTRASEÑA PRIMERO", 5);
                return;
            }

            String defaultDest = settings.getProperty("EMAIL", "").trim();
            // The recipient defaults to the saved EMAIL setting, or to the typed user when that is
            // blank.
            if (defaultDest.isEmpty()) {
                defaultDest = user;
            }

            String destino = OptionDialog.showInput(this, "ENVIAR CORREO DE PRUEBA A:", defaultDest);
            // A null or blank answer from the input dialog ends the test without sending.
            if (destino == null || destino.trim().isEmpty()) {
                return; // cancelado
            }

            destino = destino.trim();
            // The button stays disabled until one of the callbacks runs, so a second test cannot
            // start while one is pending.
            testButton.setEnabled(false);
            AppUtils.showInfo("PROBANDO CONEXIÓN...", "ENVIANDO CORREO DE PRUEBA A: " + destino, 4);

            // A lambda may only capture effectively final locals, and destino was reassigned
            // above, so this final copy is what the callback uses.
            String destinoFinal = destino;
            app.core.EmailService.sendTestEmail(
                server, 
                port, 
                user, 
                pass, 
                auth, 
                starttls, 
                destinoFinal,
                result -> {
                    testButton.setEnabled(true);
                    AppUtils.showSuccess("CORREO ENVIADO", "¡CONEXIÓN EXITOSA! CORREO DE PRUEBA ENVIADO A " + destinoFinal, 6);
                },
                error -> {
                    testButton.setEnabled(true);
                    // Mostramos el error devuelto por el envío
                    AppUtils.showError("FALLÓ LA CONEXIÓN", "ERROR: " + error, 7);
                }
            );
        }
    }
}
