/*
 * Asks for a supervisor or administrator username and password before a restricted operation and
 * reports whether access was granted. requestAuthorization skips the prompt when the session
 * employee already holds one of those roles. Otherwise it builds the modal dialog, whose
 * constructor blocks in setVisible until the dialog is disposed, and then reads the authorized
 * flag. Credentials are checked through SessionClient when CatalogoClient reports the
 * additional-register mode active, and by querying the empleado table directly otherwise. Cancel,
 * Escape, the close button and a successful check all end in dispose, which releases the blocked
 * constructor.
 */
package telrotia;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javalin.client.CatalogoClient;
import javalin.client.SessionClient;
import modelo.cliente.Employee;
import modelo.cliente.Sesion;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Implements ActionListener so both footer buttons share actionPerformed, which tells them apart
 * by event source.
 */
public final class AuthorizationDialog extends JDialog implements ActionListener {

    private RestrictedTextField usernameField;
    private UpperCasePasswordField passwordField;
    private IconButton confirmButton;
    private IconButton cancelButton;
    private JLabel errorLabel;

    /**
     * Starts false and is set true only after a successful check, so any dismissal without one
     * leaves false as the result of requestAuthorization.
     */
    private boolean authorized = false;
    /**
     * Filled on success for the confirmation message, falling back to the typed username when the
     * name columns are blank.
     */
    private String authorizerName = "";

    private final String subtitle;

    private AuthorizationDialog(Window owner, String subtitle) {
        super(owner, "Autorización Requerida", Dialog.ModalityType.APPLICATION_MODAL);
        // A null or empty subtitle is replaced by a default text for the header line.
        this.subtitle = (subtitle != null && !subtitle.isEmpty())
                ? subtitle : "Operación restringida";

        setLayout(new BorderLayout());
        setIconImage(AppUtils.loadImage("icon.png"));
        // DISPOSE_ON_CLOSE makes the title-bar close button end the modal wait like Cancel,
        // leaving authorized false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        usernameField = new RestrictedTextField("", 16, 30, 14);
        usernameField.setPreferredSize(new Dimension(220, 32));

        passwordField = new UpperCasePasswordField(16);
        passwordField.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        passwordField.setPreferredSize(new Dimension(220, 32));

        // Enter moves to the password field and selects its text so retyping replaces it; Escape
        // cancels.
        usernameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    passwordField.requestFocus();
                    passwordField.selectAll();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    authorized = false;
                    dispose();
                }
            }
        });
        // Enter here submits, so the user can finish with the keyboard alone.
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    authenticate();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    authorized = false;
                    dispose();
                }
            }
        });

        errorLabel = new JLabel("", JLabel.CENTER);
        errorLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        errorLabel.setForeground(new Color(220, 38, 38));

        cancelButton = new IconButton(AppStrings.CANCEL_LABEL,
                "/i/cancel_red_25x25.png", 13);
        cancelButton.addActionListener(this);

        confirmButton = new IconButton("AUTORIZAR", "/i/save-icon_25x25.png", 13);
        confirmButton.addActionListener(this);

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(220, 225, 230)),
                BorderFactory.createEmptyBorder(12, 18, 12, 18)
        ));

        JLabel title = new JLabel("🔒 Autorización Requerida");
        title.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 17));
        title.setForeground(new Color(25, 35, 55));

        JLabel sub = new JLabel(this.subtitle);
        sub.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        sub.setForeground(new Color(100, 115, 130));

        header.add(title);
        header.add(Box.createVerticalStrut(3));
        header.add(sub);
        add(header, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(14, 20, 14, 20));

        JLabel instrLabel = new JLabel(
                "Ingrese usuario y contraseña de Supervisor o Administrador:");
        instrLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        instrLabel.setForeground(new Color(70, 80, 95));
        body.add(instrLabel);
        body.add(Box.createVerticalStrut(12));

        JPanel userRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        userRow.setOpaque(false);
        JLabel uLbl = new JLabel("Usuario:");
        uLbl.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        uLbl.setPreferredSize(new Dimension(95, 30));
        userRow.add(uLbl);
        userRow.add(usernameField);
        body.add(userRow);
        body.add(Box.createVerticalStrut(8));

        JPanel passRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        passRow.setOpaque(false);
        JLabel pLbl = new JLabel("Contraseña:");
        pLbl.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        pLbl.setPreferredSize(new Dimension(95, 30));
        passRow.add(pLbl);
        passRow.add(passwordField);
        body.add(passRow);
        body.add(Box.createVerticalStrut(8));

        JPanel errRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        errRow.setOpaque(false);
        errRow.add(errorLabel);
        body.add(errRow);

        add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footer.setBackground(new Color(245, 247, 250));
        footer.setBorder(BorderFactory.createMatteBorder(
                1, 0, 0, 0, new Color(220, 225, 230)));
        footer.add(cancelButton);
        footer.add(confirmButton);
        add(footer, BorderLayout.SOUTH);

        // Registered with WHEN_IN_FOCUSED_WINDOW, so Escape also cancels while focus is on a
        // button, not only in the two fields that have their own key listeners.
        getRootPane().registerKeyboardAction(e -> {
            authorized = false;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Focus is requested once the window is actually shown, because before that the field
        // cannot take focus.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                usernameField.requestFocusInWindow();
            }
        });

        // Because the dialog is APPLICATION_MODAL, setVisible(true) blocks until dispose, so the
        // constructor returns only after the user finishes.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Validates the inputs, then verifies them by one of two paths; on success it sets authorized,
     * builds authorizerName, shows a confirmation and disposes, and on failure it writes the
     * reason to errorLabel and keeps the dialog open for another attempt.
     */
    private void authenticate() {
        var uText = usernameField.getText().trim();
        // Both values are trimmed, so spaces typed around them are not part of the checked
        // credentials.
        var pText = new String(passwordField.getPassword()).trim();

        // The empty-field checks run before any remote or database call and put focus on the
        // missing field.
        if (uText.isEmpty()) {
            errorLabel.setText("Debe ingresar el usuario.");
            usernameField.requestFocus();
            return;
        }
        if (pText.isEmpty()) {
            errorLabel.setText("Debe ingresar la contraseña.");
            passwordField.requestFocus();
            return;
        }

        // --- Modo caja adicional ---
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // authorize either returns the employee or throws; failures are sorted by substrings
            // of the exception message.
            try {
                modelo.cliente.Employee authEmp = SessionClient.INSTANCE
                        .authorize(uText, pText);
                authorized = true;
                // Each name part is null-safe; with both nombre and apellidos null the result is a
                // single space, which trims to empty, so the username is used instead.
                String emp = (authEmp.getNombre() != null ? authEmp.getNombre().trim() : "") +
                        " " + (authEmp.getApellidos() != null ? authEmp.getApellidos().trim() : "");
                authorizerName = emp.trim();
                if (authorizerName.isEmpty()) {
                    authorizerName = uText;
                }
                AppUtils.showMessage("AUTORIZACIÓN CONCEDIDA",
                        "Autorizado por: " + authorizerName,
                        3);
                dispose();
                return;
                
            } catch (Exception ex) {
                // A null message becomes empty so the contains checks cannot fail, and the generic
                // error then shows no detail.
                String msg = ex.getMessage() != null ? ex.getMessage() : "";
                if (msg.contains("ROL_NO_AUTORIZADO")) {
                    errorLabel.setText("El usuario no tiene rol de Supervisor o Administrador.");
                } else if (msg.contains("CREDENCIALES_INVALIDAS")) {
                    errorLabel.setText("Usuario o contraseña incorrectos.");
                    // Only wrong credentials clear and refocus the password; a role rejection
                    // keeps what was typed.
                    passwordField.setText("");
                    passwordField.requestFocus();
                } else {
                    errorLabel.setText("Error de verificación: " + msg);
                }
                return;
            }
        }
        // --- Modo local: conexión directa a la base de datos ---

        var connManager = conexion.DatabaseConnectionManager.getInstance();
        // A row matches only on exact usuario and clave_acceso with activo = 1; both values are
        // bound as parameters, not concatenated.
        var sql = "SELECT id, nombre, apellido_paterno, rol "
                + "FROM empleado "
                + "WHERE usuario = ? AND clave_acceso = ? AND activo = 1";

        // La conexión se cierra al salir del bloque
        try (Connection con = connManager.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uText);
            ps.setString(2, pText);

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is examined.
                if (rs.next()) {
                    String rol = rs.getString("rol");
                    // A null or blank rol is accepted; any other value must equal ADMINISTRADOR or
                    // SUPERVISOR ignoring case and surrounding spaces, so " supervisor " passes
                    // and "CAJERO" is rejected.
                    if (rol != null && !rol.trim().isEmpty()
                            && !"ADMINISTRADOR".equalsIgnoreCase(rol.trim())
                            && !"SUPERVISOR".equalsIgnoreCase(rol.trim())) {
                        errorLabel.setText("El usuario no tiene rol de Supervisor o Administrador.");
                        return;
                    }
                    authorized = true;
                    // Only apellido_paterno is added to the name here, while the remote path uses
                    // apellidos.
                    String nom = rs.getString("nombre") != null ? rs.getString("nombre").trim() : "";
                    String ape = rs.getString("apellido_paterno") != null
                            ? rs.getString("apellido_paterno").trim() : "";
                    authorizerName = (nom + " " + ape).trim();
                    if (authorizerName.isEmpty()) {
                        authorizerName = uText;
                    }
                    AppUtils.showMessage(
                            "AUTORIZACIÓN CONCEDIDA",
                            "Autorizado por: " + authorizerName,
                            3);
                    dispose();
                    return;
                } else {
                    // No matching row means a wrong user, password or inactive account, all
                    // reported the same way.
                    errorLabel.setText("Usuario o contraseña incorrectos.");
                    passwordField.setText("");
                    passwordField.requestFocus();
                }
            }
        } catch (Exception ex) {
            // Any failure to connect, prepare or run the query lands here; a null message prints
            // as "null" through string concatenation.
            errorLabel.setText("Error de verificación: " + ex.getMessage());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            authorized = false;
            dispose();
        } else if (e.getSource() == confirmButton) {
            authenticate();
        }
    }

    /**
     * Returns true at once, with no dialog, when the session employee's role is SUPERVISOR or
     * ADMINISTRADOR ignoring case. Otherwise the dialog is centred on the window holding parent,
     * and construction blocks until the user closes it.
     */
    public static boolean requestAuthorization(Component parent, String subtitle) {
        modelo.cliente.Employee current = Sesion.getEmpleadoActual();
        if (current != null && ("SUPERVISOR".equalsIgnoreCase(current.getRol())
                || "ADMINISTRADOR".equalsIgnoreCase(current.getRol()))) {
            return true;
        }
        Window owner = SwingUtilities.getWindowAncestor(parent);
        var dialog = new AuthorizationDialog(owner, subtitle);
        // The dialog is already disposed here, but its fields can still be read.
        return dialog.authorized;
    }
}
