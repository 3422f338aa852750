/*
 * Modal dialog that gathers connection settings, checks them, and runs the chosen imports through
 * SysmeImporter. actionPerformed dispatches on the event source. For test and import, the host,
 * port and database are read and validated on the event thread. A worker thread then reads the
 * user and password, opens a connection with SysmeImporter.connect and closes it when finished.
 * Import steps share that one connection in a fixed order, followed by the product image download
 * when products are selected. Each worker keeps its button disabled for its whole run and reports
 * outcomes through AppUtils notifications.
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
 * Listener for its three buttons, which it tells apart by the identity of the event source.
 */
public class ImportSysmeDialog extends JDialog implements ActionListener {

    private static final Logger logger = Logger.getLogger(ImportSysmeDialog.class.getName());
    
    /**
     * All four import toggles start checked; the worker reads them when the import runs.
     */
    private JCheckBox importCategoriesBox;
    private JCheckBox importSuppliersBox;
    private JCheckBox importProductsBox;
    private JCheckBox importClientsBox;
    private JComboBox<String> presentationCombo;

    private JTextField hostField;
    private JTextField portField;
    private JTextField userField;
    private JPasswordField passwordField;
    private JTextField databaseField;

    private IconButton testConnectionButton;
    private IconButton importButton;
    private IconButton cancelButton;

    public ImportSysmeDialog(JFrame parent) {
        super(parent, "Importar desde Sysme TPV", true);

        importCategoriesBox = new JCheckBox("Importar Categorías", true);
        importSuppliersBox = new JCheckBox("Importar Proveedores", true);
        importProductsBox = new JCheckBox("Importar Productos y Precios", true);
        importClientsBox = new JCheckBox("Importar Clientes", true);

        // Base presentation for the product step; the combo is not editable, so the value is one
        // of the four listed strings, initially the first.
        String[] presentations = {"PIEZA", "PAQUETE", "KG", "LITRO"};
        presentationCombo = new JComboBox<>(presentations);

        hostField = new JTextField("localhost");
        portField = new JTextField("3306");
        userField = new JTextField("root");
        passwordField = new JPasswordField("");
        databaseField = new JTextField("sysme");

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión al servidor MySQL");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five label/field pairs fill exactly the five rows of two columns.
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

        // Four checkboxes plus the presentation row fill the five single-column rows.
        JPanel checksPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        checksPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        checksPanel.add(importCategoriesBox);
        checksPanel.add(importSuppliersBox);
        checksPanel.add(importProductsBox);
        checksPanel.add(importClientsBox);
        JPanel presPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        presPanel.add(new IconLabel("Presentación Base: "));
        presPanel.add(presentationCombo);
        checksPanel.add(presPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(formPanel, BorderLayout.NORTH);
        centerPanel.add(checksPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(testConnectionButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        root.add(centerPanel, BorderLayout.CENTER);
        root.add(buttonPanel, BorderLayout.SOUTH);

        this.add(root);

        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        this.setSize(440, 500);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            this.dispose();
        } else if (e.getSource() == testConnectionButton) {
            // Host, port and database are trimmed on the event thread and captured by the lambda,
            // so edits made after the click do not affect this test.
            String host = hostField.getText().trim();
            String port = portField.getText().trim();
            String db = databaseField.getText().trim();

            // Host and database must not be blank. If either is, an error is shown and the method
            // returns before the button is disabled, so it stays enabled.
            if (host.isEmpty() || db.isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            // Disabled for the life of the worker; finally re-enables it on success or failure.
            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());
                    
                    // The connection only proves the settings; try-with-resources closes it right
                    // after the success notice.
                    try (Connection conn = SysmeImporter.connect(host, port, db, user, pass)) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + db, 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            }).start();
        } else if (e.getSource() == importButton) {
            // Same capture and checks as the test action; the user and password, by contrast, are
            // read inside the worker.
            String host = hostField.getText().trim();
            String port = portField.getText().trim();
            String db = databaseField.getText().trim();

            if (host.isEmpty() || db.isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            importButton.setEnabled(false);
            new Thread(() -> {
                // The presentation is read once, at the start of the run.
                String selectedPresentation = (String) presentationCombo.getSelectedItem();
                try {
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con Sysme TPV", 2);
                    
                    // One connection serves every selected step and is closed when the block
                    // exits, on success or on failure.
                    try (Connection conn = SysmeImporter.connect(host, port, db, user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + db, 3);

                        // Fixed order: categories, suppliers, customers, then products, which
                        // differs from the checkbox order. A step that throws skips the steps
                        // after it.
                        if (importCategoriesBox.isSelected()) {
                            SysmeImporter.importCategories(conn);
                        }
                        if (importSuppliersBox.isSelected()) {
                            SysmeImporter.importSuppliers(conn);
                        }
                        if (importClientsBox.isSelected()) {
                            SysmeImporter.importCustomers(conn);
                        }
                        if (importProductsBox.isSelected()) {
                            SysmeImporter.importProducts(conn, selectedPresentation);
                            // Starts only after importProducts returns; the cast gives the null
                            // argument the ArrayList type.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde Sysme TPV ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    // Connection failures and step failures both arrive here; the logged exception
                    // keeps its stack trace, and the notification shows its message.
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Importación", ex.getMessage(), 8);
                } finally {
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
