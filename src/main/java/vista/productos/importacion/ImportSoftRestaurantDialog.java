/*
 * Modal dialog that connects to a database through SoftRestaurantImporter, can list the databases
 * on the given host, tests a connection, and runs the selected imports. actionPerformed dispatches
 * on the event source. The find, test and import actions each run on a new thread and keep their
 * own button disabled until that thread ends. The find action refills the editable database combo,
 * which the test and import actions then read as the target database, after checking on the event
 * thread that the host and database are not blank. Import steps share one connection and run in a
 * fixed order, with the product image download right after the product step.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.SwingUtilities;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * Serves as the listener for all four buttons, which it tells apart by comparing the event source.
 */
public class ImportSoftRestaurantDialog extends JDialog implements ActionListener {

    private static final Logger logger = Logger.getLogger(ImportSoftRestaurantDialog.class.getName());
    private JCheckBox importGroupsBox;
    private JCheckBox importSuppliersBox;
    private JCheckBox importDishesBox;
    private JCheckBox importClientsBox;
    private JComboBox<String> presentationCombo;

    private JTextField hostField;
    private JTextField userField;
    private JPasswordField passwordField;
    
    /**
     * Editable, so a database name can be typed when it is not in the list; the three entries stay
     * as defaults until the find action replaces them.
     */
    private JComboBox<String> databaseCombo;

    private IconButton testConnectionButton;
    private IconButton findDatabasesButton;
    private IconButton importButton;
    private IconButton cancelButton;

    public ImportSoftRestaurantDialog(JFrame parent) {
        super(parent, "Importar desde Soft Restaurant", true);

        importGroupsBox = new JCheckBox("Importar Grupos / Categorías", true);
        importSuppliersBox = new JCheckBox("Importar Proveedores", true);
        importDishesBox = new JCheckBox("Importar Platillos, Bebidas y Precios", true);
        importClientsBox = new JCheckBox("Importar Clientes / Comensales", true);

        String[] presentations = {"PIEZA", "ORDEN", "COPA", "BOTELLA", "PAQUETE"};
        presentationCombo = new JComboBox<>(presentations);

        hostField = new JTextField("localhost\\SOFTRESTAURANT");
        userField = new JTextField("sa");
        passwordField = new JPasswordField("soft123");
        
        databaseCombo = new JComboBox<>(new String[]{"SOFTRESTAURANT10", "SOFTRESTAURANT9", "SOFTREST"});
        databaseCombo.setEditable(true);

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        findDatabasesButton = new IconButton("Buscar BD", "", "Escanear bases de datos en la instancia");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five rows of two columns: four label/control pairs, then the find and test buttons side
        // by side in the last row. Because those two sit here, the bottom button panel holds only
        // import and cancel.
        JPanel formPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        formPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (SQL Server)"));
        formPanel.add(new IconLabel("Servidor (Host):"));
        formPanel.add(hostField);
        formPanel.add(new IconLabel("Usuario:"));
        formPanel.add(userField);
        formPanel.add(new IconLabel("Contraseña:"));
        formPanel.add(passwordField);
        formPanel.add(new IconLabel("Base de Datos:"));
        formPanel.add(databaseCombo);
        formPanel.add(findDatabasesButton);
        formPanel.add(testConnectionButton);

        // The four checkboxes plus the presentation row fill the five single-column rows.
        JPanel checksPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        checksPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        checksPanel.add(importGroupsBox);
        checksPanel.add(importSuppliersBox);
        checksPanel.add(importDishesBox);
        checksPanel.add(importClientsBox);
        JPanel presPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        presPanel.add(new IconLabel("Presentación Base: "));
        presPanel.add(presentationCombo);
        checksPanel.add(presPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(formPanel, BorderLayout.NORTH);
        centerPanel.add(checksPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        root.add(centerPanel, BorderLayout.CENTER);
        root.add(buttonPanel, BorderLayout.SOUTH);

        this.add(root);

        testConnectionButton.addActionListener(this);
        findDatabasesButton.addActionListener(this);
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
        } else if (e.getSource() == findDatabasesButton) {
            // Stays disabled until the listing thread ends; finally re-enables it whether the
            // listing succeeded, found nothing or threw.
            findDatabasesButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    // Lists databases using only the host and credentials, since no database has
                    // to be chosen at this point.
                    List<String> dbs = SoftRestaurantImporter.listDatabases(host, user, pass);
                    // An empty result leaves the combo as it was and shows an error notification
                    // instead of clearing the choices.
                    if (!dbs.isEmpty()) {
                        // The combo items are replaced on the event thread via invokeLater;
                        // because that call returns at once, the count notification below may
                        // appear before the update runs.
                        SwingUtilities.invokeLater(() -> {
                            databaseCombo.removeAllItems();
                            for (String db : dbs) {
                                databaseCombo.addItem(db);
                            }
                        });
                        AppUtils.showNotification("Bases de Datos", "Se encontraron " + dbs.size() + " bases de datos.", 3);
                    } else {
                        AppUtils.showErrorNotification("Sin Resultados", "No se detectaron bases de datos en la instancia.", 4);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error al listar BD", ex.getMessage(), 6);
                } finally {
                    findDatabasesButton.setEnabled(true);
                }
            }).start();
        } else if (e.getSource() == testConnectionButton) {
            // Validation runs on the event thread before any thread starts. The host must not be
            // blank and the combo must hold a non-blank item, whether typed or chosen. If either
            // check fails, an error is shown and the method returns with the button still enabled.
            String db = (String) databaseCombo.getSelectedItem();
            if (hostField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            testConnectionButton.setEnabled(false);
            // The lambda captures db and trims it when connecting; the host and credentials are
            // read again inside the thread.
            new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());
                    
                    // Opens and at once closes a connection to prove the settings; the success
                    // message shows the database name as entered, untrimmed.
                    try (Connection conn = SoftRestaurantImporter.connect(host, db.trim(), user, pass)) {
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
            // Same blank checks as the test action, so an import never starts without a host and a
            // database.
            String db = (String) databaseCombo.getSelectedItem();
            if (hostField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            importButton.setEnabled(false);
            new Thread(() -> {
                // The presentation is read once per run and passed to the product step.
                String selectedPresentation = (String) presentationCombo.getSelectedItem();
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con Soft Restaurant", 2);
                    
                    // One connection is shared by all selected steps and is closed when the block
                    // ends, even if a step throws.
                    try (Connection conn = SoftRestaurantImporter.connect(host, db.trim(), user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + db, 3);

                        // The order is fixed: groups, suppliers, customers, then dishes. An
                        // exception in any step skips the remaining steps and goes to the catch
                        // below.
                        if (importGroupsBox.isSelected()) {
                            SoftRestaurantImporter.importGroups(conn);
                        }
                        if (importSuppliersBox.isSelected()) {
                            SoftRestaurantImporter.importSuppliers(conn);
                        }
                        if (importClientsBox.isSelected()) {
                            SoftRestaurantImporter.importCustomers(conn);
                        }
                        if (importDishesBox.isSelected()) {
                            SoftRestaurantImporter.importProducts(conn, selectedPresentation);
                            // Runs only when the dishes box is checked and only after
                            // importProducts returns; the cast gives the null argument the
                            // ArrayList type.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde Soft Restaurant ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    // Connection failures and step failures both land here; the user sees the
                    // exception's own message, without a prefix.
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Re-enabled after any outcome so the import can be retried.
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
