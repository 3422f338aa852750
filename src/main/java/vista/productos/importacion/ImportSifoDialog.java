/*
 * Modal dialog that collects database connection settings, lets the user check them, and runs a
 * chosen subset of imports through SifoImporter. Each button press goes through actionPerformed.
 * The test and import buttons each start a worker thread that reads the form fields, opens a
 * connection with SifoImporter.openConnection and closes it when finished. During an import, the
 * selected steps share that one connection and run in a fixed order (departments, clients,
 * suppliers, products), followed by the product image download. The pressed button stays disabled
 * until its worker ends, and outcomes are reported through AppUtils notifications rather than
 * return values.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * Acts as the listener for its own three buttons; actionPerformed tells them apart by comparing
 * the event source by identity.
 */
public class ImportSifoDialog extends JDialog implements ActionListener {

    /**
     * Import toggles, all checked at construction; the import worker reads them only when it runs,
     * so any change made before pressing Importar takes effect.
     */
    private JCheckBox importDepartmentsBox;
    private JCheckBox importProductsBox;
    private JCheckBox importClientsBox;
    private JCheckBox importSuppliersBox;
    /**
     * Base presentation passed to the product step; the combo is not editable, so its value is one
     * of the two listed strings, initially the first.
     */
    private JComboBox<String> presentationCombo;

    /**
     * Connection fields with default values; text values are trimmed when read, while the password
     * is used exactly as typed.
     */
    private JTextField hostField;
    private JTextField portField;
    private JTextField userField;
    private JPasswordField passwordField;
    private JTextField databaseField;

    private IconButton testConnectionButton;
    private IconButton importButton;
    private IconButton cancelButton;

    public ImportSifoDialog(JFrame parent) {
        // The true flag makes the dialog modal, so the parent frame gets no input until the dialog
        // is disposed.
        super(parent, "Importar desde SIFO Punto de Venta", true);

        importDepartmentsBox = new JCheckBox("Importar Departamentos / Categorías", true);
        importProductsBox = new JCheckBox("Importar Productos", true);
        importClientsBox = new JCheckBox("Importar Clientes", true);
        importSuppliersBox = new JCheckBox("Importar Proveedores", true);

        String[] presentations = {"PIEZA", "PAQUETE"};
        presentationCombo = new JComboBox<>(presentations);

        hostField = new JTextField("localhost");
        portField = new JTextField("3306");
        userField = new JTextField("root");
        passwordField = new JPasswordField("");
        databaseField = new JTextField("sifo");

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a MySQL");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five rows of two columns hold exactly the five label/field pairs added below, in reading
        // order.
        JPanel formPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        formPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (MySQL)"));
        formPanel.add(new IconLabel("Servidor (Host):"));
        formPanel.add(hostField);
        formPanel.add(new IconLabel("Puerto:"));
        formPanel.add(portField);
        formPanel.add(new IconLabel("Usuario:"));
        formPanel.add(userField);
        formPanel.add(new IconLabel("Contraseña:"));
        formPanel.add(passwordField);
        formPanel.add(new IconLabel("Base de Datos:"));
        formPanel.add(databaseField);

        // Five single-column rows: the four checkboxes, plus one row for the presentation label
        // and combo.
        JPanel checksPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        checksPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        checksPanel.add(importDepartmentsBox);
        checksPanel.add(importProductsBox);
        checksPanel.add(importClientsBox);
        checksPanel.add(importSuppliersBox);
        JPanel presPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        presPanel.add(new IconLabel("Presentación Base: "));
        presPanel.add(presentationCombo);
        checksPanel.add(presPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(formPanel, BorderLayout.NORTH);
        centerPanel.add(checksPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonPanel.add(testConnectionButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        root.add(centerPanel, BorderLayout.CENTER);
        root.add(buttonPanel, BorderLayout.SOUTH);

        this.add(root);

        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        this.setSize(440, 480);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel only disposes the dialog; a worker thread that has already started keeps running,
        // because nothing here stops it.
        if (e.getSource() == cancelButton) {
            this.dispose();
        } else if (e.getSource() == testConnectionButton) {
            // Disabling the button before the thread starts stops a second click from launching
            // another test; the finally block re-enables it whether the connection succeeds or
            // fails.
            testConnectionButton.setEnabled(false);
            Thread testThread = new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String port = portField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());
                    String db = databaseField.getText().trim();

                    // The connection is opened only to prove that the settings work;
                    // try-with-resources closes it right after the success notification.
                    try (Connection conn = SifoImporter.openConnection(host, port, db, user, pass)) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a la base de datos " + db + " en " + host + ":" + port, 4);
                    }
                } catch (Exception ex) {
                    // Any failure, such as a wrong host, port or credentials, is logged and then
                    // shown to the user with the exception's message.
                    Logger.getLogger(ImportSifoDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Conexión", "No se pudo conectar a SIFO: " + ex.getMessage(), 8);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            });
            testThread.start();
        } else if (e.getSource() == importButton) {
            importButton.setEnabled(false);
            Thread importThread = new Thread(() -> {
                // The presentation is read once, at the start of the worker, and used later for
                // the product step.
                String selectedPresentation = (String) presentationCombo.getSelectedItem();
                try {
                    String host = hostField.getText().trim();
                    String port = portField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());
                    String db = databaseField.getText().trim();

                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con SIFO Punto de Venta", 2);
                    
                    // One connection serves every selected step and is closed when this block
                    // exits, on success or on failure.
                    try (Connection conn = SifoImporter.openConnection(host, port, db, user, pass)) {
                        
                        AppUtils.showNotification("Conectado", "Conexión a MySQL establecida correctamente.", 3);

                        // Steps run in this fixed order, not the checkbox order: departments,
                        // clients, suppliers, then products. If any step throws, the steps after
                        // it are skipped.
                        if (importDepartmentsBox.isSelected()) {
                            SifoImporter.importClasificacion(conn);
                        }
                        if (importClientsBox.isSelected()) {
                            SifoImporter.importClientes(conn);
                        }
                        if (importSuppliersBox.isSelected()) {
                            SifoImporter.importProveedores(conn);
                        }
                        if (importProductsBox.isSelected()) {
                            SifoImporter.importProductos(conn, selectedPresentation);
                        }

                        // The image download starts only after importProductos has returned; the
                        // cast gives the null argument the ArrayList parameter type.
                        if (importProductsBox.isSelected()) {
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde SIFO ha finalizado exitosamente.", 4);
                    } catch (Exception ex) {
                        // This catch also covers a failure to open the connection, so every error
                        // reaches the user with the prefix. For example, a step that fails with
                        // message X is shown as "Error durante la importación: X".
                        throw new Exception("Error durante la importación: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    // Logs the wrapped exception, whose cause keeps the original stack trace.
                    Logger.getLogger(ImportSifoDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Re-enabled in finally so the user can retry after either outcome.
                    importButton.setEnabled(true);
                }
            });
            importThread.start();
        }
    }
}
