/*
 * Builds a modal dialog that collects server credentials and a database name. From background
 * threads it then uses ContpaqImporter to list the databases on the server, test a connection, or
 * import the selected catalogs. The constructor lays out a connection grid, the import checkboxes
 * and a base-unit selector, and registers the dialog as the one listener for all four buttons.
 * Each long-running action disables its own button before its thread starts and re-enables it in a
 * finally block. That blocks a second run of the same action while it is in progress, but the
 * other buttons stay usable. An import opens one Connection, shares it across every selected step,
 * and closes it when the steps finish or one fails.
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

public class ContpaqImportDialog extends JDialog implements ActionListener {

    private static final Logger LOGGER = Logger.getLogger(ContpaqImportDialog.class.getName());

    /**
     * Every checkbox starts selected, so by default all five import steps run.
     */
    private JCheckBox marcasCheck, categoriasCheck, proveedoresCheck, productosCheck, clientesCheck;
    /**
     * Holds the unit name passed to importProducts; the import thread reads it once when it
     * starts.
     */
    private JComboBox<String> baseUnitCombo;
    private JTextField hostField, userField;
    private JPasswordField passwordField;
    /**
     * Editable, so a name missing from the preset list can be typed in; the search action replaces
     * its items with the names the server reports.
     */
    private JComboBox<String> databaseCombo;
    private IconButton testConnectionButton, searchDatabasesButton, importButton, cancelButton;

    public ContpaqImportDialog(JFrame parent) {
        super(parent, "Importar desde CONTPAQi Comercial / PDV", true);

        marcasCheck = new JCheckBox("Importar Marcas", true);
        categoriasCheck = new JCheckBox("Importar Categorías / Clasificaciones", true);
        proveedoresCheck = new JCheckBox("Importar Proveedores", true);
        productosCheck = new JCheckBox("Importar Catálogo de Productos y Precios", true);
        clientesCheck = new JCheckBox("Importar Clientes", true);

        baseUnitCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO", "CAJA"});

        // The Java escape yields a single backslash, so the default text has a host, a backslash
        // and an instance name.
        hostField = new JTextField("localhost\\COMPAC");
        userField = new JTextField("sa");
        passwordField = new JPasswordField("12345678");

        databaseCombo = new JComboBox<>(new String[]{"adComercial", "CompacWAdmin", "adPuntoDeVenta"});
        databaseCombo.setEditable(true);

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        searchDatabasesButton = new IconButton("Buscar BD", "", "Escanear bases de datos en la instancia");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five rows of two cells: four label and field pairs, then the search and test buttons
        // side by side on the last row.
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

        // Six rows: the five checkboxes plus the base-unit row that is added below them.
        JPanel optionsPanel = new JPanel(new GridLayout(6, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(marcasCheck);
        optionsPanel.add(categoriasCheck);
        optionsPanel.add(proveedoresCheck);
        optionsPanel.add(productosCheck);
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

        // All four buttons share this listener, and actionPerformed tells them apart by comparing
        // the event source with each field.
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
        // Disposing closes the window only; any worker thread already started keeps running to its
        // end.
        if (e.getSource() == cancelButton) {
            dispose();
        } else if (e.getSource() == searchDatabasesButton) {
            // The button is disabled on the event thread before the worker starts, so a second
            // click cannot launch a parallel scan. The finally block re-enables it whether the
            // scan finds names, finds none, or throws.
            searchDatabasesButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    // getPassword returns a char array, which is turned into a String because the
                    // importer calls take String arguments.
                    String pass = new String(passwordField.getPassword());

                    List<String> databases = ContpaqImporter.listDatabases(host, user, pass);
                    // An empty result leaves the combo's current items as they are and reports an
                    // error. A non-empty list replaces every existing entry.
                    if (!databases.isEmpty()) {
                        // The combo is refilled on the event thread. invokeLater returns at once,
                        // so the count notification below can appear before the items change.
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
                    // The log record gets a null message and carries only the exception; the user
                    // sees ex.getMessage(), which can itself be null.
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error al listar BD", ex.getMessage(), 6);
                } finally {
                    searchDatabasesButton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == testConnectionButton) {
            // The host and database name are checked on the event thread before any thread starts,
            // so blank input fails without a network call. Trimming makes whitespace-only values
            // count as empty; the user and password are not checked.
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

                    // Opening the connection is the whole test: try-with-resources closes it right
                    // after success is reported. Any failure to open goes to the catch block with
                    // the exception's message.
                    try (Connection conn = ContpaqImporter.openConnection(host, db.trim(), user, pass)) {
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
            // Same fail-fast check as the connection test, done before the button is disabled so a
            // rejected click leaves it enabled.
            String db = (String) databaseCombo.getSelectedItem();

            if (hostField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
                AppUtils.showError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            importButton.setEnabled(false);
            new Thread(() -> {
                // The base unit is read before the connection opens and is used unchanged for the
                // whole product step.
                String selectedBaseUnit = (String) baseUnitCombo.getSelectedItem();
                try {
                    String host = hostField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passwordField.getPassword());

                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con CONTPAQi", 2);

                    // One connection serves every selected step. If a step throws, the later steps
                    // are skipped, the connection is closed, and the completion notice is not
                    // shown. Steps already finished are not rolled back here.
                    try (Connection conn = ContpaqImporter.openConnection(host, db.trim(), user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + db, 3);

                        // The steps run in a fixed order that differs from the panel: products is
                        // fourth in the panel but always runs last, after clients.
                        if (marcasCheck.isSelected()) {
                            ContpaqImporter.importBrands(conn);
                        }
                        if (categoriasCheck.isSelected()) {
                            ContpaqImporter.importCategories(conn);
                        }
                        if (proveedoresCheck.isSelected()) {
                            ContpaqImporter.importSuppliers(conn);
                        }
                        if (clientesCheck.isSelected()) {
                            ContpaqImporter.importClients(conn);
                        }
                        if (productosCheck.isSelected()) {
                            ContpaqImporter.importProducts(conn, selectedBaseUnit);
                            // Runs on the same worker thread right after the product import, with
                            // null, cast to raw ArrayList, as its argument.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        // Appears only when every selected step returned without throwing. With
                        // all boxes cleared, it still appears once the connection has opened.
                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde CONTPAQi ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Re-enabled on every path, including failures to connect.
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
