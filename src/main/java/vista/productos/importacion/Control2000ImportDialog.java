/*
 * Presents a modal dialog that gathers server credentials and a database name, then calls
 * Control2000Importer from worker threads to list databases, check a connection, or import the
 * ticked catalogs. The constructor builds the connection grid, the five import checkboxes and a
 * base-unit combo, then wires the four buttons to this single listener. actionPerformed dispatches
 * on the event source. Each action that touches the server disables its own button before spawning
 * a thread and restores it in finally, so that action cannot overlap itself while the other
 * buttons remain active. An import shares one Connection across all chosen steps and closes it at
 * the end or on the first failure.
 */
package vista.productos.importacion;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;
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

public class Control2000ImportDialog extends JDialog implements ActionListener {

    private static final Logger LOGGER = Logger.getLogger(Control2000ImportDialog.class.getName());

    /**
     * All five boxes start ticked, so an untouched dialog runs every import step.
     */
    private JCheckBox marcasCheck, lineasCheck, proveedoresCheck, articulosCheck, clientesCheck;
    /**
     * Its selection is read once by the import thread and handed to importProducts.
     */
    private JComboBox<String> baseUnitCombo;
    private JTextField hostField, userField;
    private JPasswordField passwordField;
    /**
     * Editable, so unlisted names can be typed in; a successful search overwrites its items with
     * the server's database names.
     */
    private JComboBox<String> databaseCombo;
    private IconButton testConnectionButton, searchDatabasesButton, importButton, cancelButton;

    public Control2000ImportDialog(JFrame parent) {
        super(parent, "Importar desde Control 2000", true);

        marcasCheck = new JCheckBox("Importar Marcas", true);
        lineasCheck = new JCheckBox("Importar Líneas / Categorías", true);
        proveedoresCheck = new JCheckBox("Importar Proveedores", true);
        articulosCheck = new JCheckBox("Importar Catálogo de Artículos y Precios", true);
        clientesCheck = new JCheckBox("Importar Clientes", true);

        // This list offers METRO where the other import dialog offers CAJA; whatever is chosen is
        // passed through unchanged.
        baseUnitCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO", "METRO"});

        // The escaped backslash becomes one backslash, separating the host from the instance name
        // in the default text.
        hostField = new JTextField("localhost\\CONTROL2000");
        userField = new JTextField("sa");
        passwordField = new JPasswordField("12345678");

        databaseCombo = new JComboBox<>(new String[]{"Admin2000", "C2K_Comercial", "BD_ADMIN2000"});
        databaseCombo.setEditable(true);

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        searchDatabasesButton = new IconButton("Buscar BD", "", "Escanear bases de datos en la instancia");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Four label and field rows, then a fifth row holding the search and test buttons.
        JPanel connectionPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        connectionPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (SQL Server)"));
        connectionPanel.add(new IconLabel("Servidor (Host):"));
        connectionPanel.add(hostField);
        connectionPanel.add(new IconLabel("Usuario:"));
        connectionPanel.add(userField);
        connectionPanel.add(new IconLabel("Contraseña:"));
        connectionPanel.add(passwordField);
        connectionPanel.add(new IconLabel("Base de Datos:"));
        connectionPanel.add(databaseCombo);
        connectionPanel.add(searchDatabasesButton);
        connectionPanel.add(testConnectionButton);

        // Five checkbox rows plus one row for the base-unit panel added afterwards.
        JPanel optionsPanel = new JPanel(new GridLayout(6, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(marcasCheck);
        optionsPanel.add(lineasCheck);
        optionsPanel.add(proveedoresCheck);
        optionsPanel.add(articulosCheck);
        optionsPanel.add(clientesCheck);

        JPanel baseUnitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        baseUnitPanel.add(new IconLabel("Presentación Base: "));
        baseUnitPanel.add(baseUnitCombo);
        optionsPanel.add(baseUnitPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(connectionPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        add(mainPanel);

        // One listener for all four buttons; the branches in actionPerformed match the source by
        // reference.
        testConnectionButton.addActionListener(this);
        searchDatabasesButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        setSize(440, 510);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            // Only the window is closed; threads already started are not stopped.
            dispose();
        } else if (e.getSource() == searchDatabasesButton) {
            // Disabling happens on the event thread before the worker exists, so repeated clicks
            // cannot start overlapping scans. The finally block restores the button on success, on
            // an empty result, or on an exception.
            searchDatabasesButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    List<String> databases = Control2000Importer.listDatabases(host, user, pass);
                    // When nothing is found, the combo keeps its old entries and an error is
                    // shown. Otherwise every entry is replaced.
                    if (!databases.isEmpty()) {
                        // The items are swapped on the event thread; the count notice below may
                        // show before that runs because invokeLater does not wait.
                        SwingUtilities.invokeLater(() -> {
                            databaseCombo.removeAllItems();
                            for (String dbName : databases) {
                                databaseCombo.addItem(dbName);
                            }
                        });
                        AppUtils.showNotification("Bases de Datos", "Se encontraron " + databases.size() + " bases de datos.", 3);
                    } else {
                        AppUtils.showError("Sin Resultados", "No se detectaron bases de datos en la instancia.", 4);
                    }
                } catch (Exception ex) {
                    // Only the exception is logged, with no message text. The dialog shows
                    // ex.getMessage(), which may be null.
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error al listar BD", ex.getMessage(), 6);
                } finally {
                    searchDatabasesButton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == testConnectionButton) {
            // The host and database are validated before any thread starts, so empty or
            // whitespace-only values are rejected without contacting the server. The user and
            // password may be blank.
            String db = (String) databaseCombo.getSelectedItem();

            if (hostField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
                AppUtils.showError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    // A successful open is the test result: the connection is closed immediately
                    // by try-with-resources. Failures reach the catch block below.
                    try (Connection conn = Control2000Importer.openConnection(host, db.trim(), user, pass)) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + db, 3);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == importButton) {
            // Checked before disabling the button, so invalid input leaves the button clickable.
            String db = (String) databaseCombo.getSelectedItem();

            if (hostField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
                AppUtils.showError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            importButton.setEnabled(false);
            new Thread(() -> {
                // The base unit is captured at thread start and stays fixed for the whole product
                // import.
                String selectedBaseUnit = (String) baseUnitCombo.getSelectedItem();
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con Control 2000", 2);

                    // Every selected step shares this connection. The first exception skips the
                    // remaining steps and the success notice, and closes the connection; earlier
                    // steps are not undone by this method.
                    try (Connection conn = Control2000Importer.openConnection(host, db.trim(), user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + db, 3);

                        // The order is fixed: brands, lines, suppliers, clients, then articles,
                        // even though articles appear fourth in the panel.
                        if (marcasCheck.isSelected()) {
                            Control2000Importer.importBrands(conn);
                        }
                        if (lineasCheck.isSelected()) {
                            Control2000Importer.importLines(conn);
                        }
                        if (proveedoresCheck.isSelected()) {
                            Control2000Importer.importSuppliers(conn);
                        }
                        if (clientesCheck.isSelected()) {
                            Control2000Importer.importClients(conn);
                        }
                        if (articulosCheck.isSelected()) {
                            Control2000Importer.importProducts(conn, selectedBaseUnit);
                            // Called only after the article import, on the same worker thread,
                            // passing null cast to raw ArrayList.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        // Shown only if no selected step threw. With every box cleared, it follows
                        // a bare successful connection.
                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde Control 2000 ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Restored whether the import finished, failed partway, or never connected.
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
