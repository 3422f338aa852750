/*
 * Shows a modal dialog that collects connection settings for a source database, lets the user list
 * the databases on the server, test a connection, and copy selected data sets into the
 * application. A single actionPerformed handles every button. It reads and validates the form on
 * the event thread, then runs the slow work on a new background thread. The pressed button stays
 * disabled until that thread ends. An import reuses one connection for every checked data set in a
 * fixed order, and the product image download starts only after products import without error.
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

public class MaxiComercioImportDialog extends JDialog implements ActionListener {

    private IconButton importButton;
    private IconButton cancelButton;
    private IconButton testConnectionButton;
    private IconButton findDatabasesButton;
    
    private JTextField serverField;
    private JTextField userField;
    private JPasswordField passwordField;
    /**
     * Editable, so getSelectedItem may return text the user typed rather than one of the listed
     * names; a successful database scan replaces the whole list.
     */
    private JComboBox<String> databaseCombo;
    /**
     * The selected presentation string is handed to importProducts as the base unit for imported
     * items.
     */
    private JComboBox<String> unitCombo;

    /**
     * All five boxes start selected; each one gates exactly one importer call during an import.
     */
    private JCheckBox importBrandsCheckBox;
    private JCheckBox importCategoriesCheckBox;
    private JCheckBox importSuppliersCheckBox;
    private JCheckBox importProductsCheckBox;
    private JCheckBox importClientsCheckBox;

    /**
     * Shared by all instances and used only to record exceptions raised on the background threads.
     */
    private static final Logger logger = Logger.getLogger(MaxiComercioImportDialog.class.getName());

    public MaxiComercioImportDialog(JFrame parent) {
        super(parent, "Importar desde MaxiComercio (Grupo Bira)", true);
        
        importBrandsCheckBox      = new JCheckBox("Importar Marcas", true);
        importCategoriesCheckBox  = new JCheckBox("Importar Líneas / Categorías", true);
        importSuppliersCheckBox   = new JCheckBox("Importar Proveedores", true);
        importProductsCheckBox    = new JCheckBox("Importar Catálogo de Artículos y Precios", true);
        importClientsCheckBox     = new JCheckBox("Importar Clientes", true);
        
        String[] units = {"PIEZA", "PAQUETE", "KG", "LITRO", "METRO"};
        unitCombo = new JComboBox<>(units);
        
        // Editable defaults; the doubled backslash in the literal makes the field show a single
        // host-backslash-instance value.
        serverField   = new JTextField("localhost\\MAXICOMERCIO");
        userField     = new JTextField("sa");
        passwordField = new JPasswordField("12345678");
        
        // Editable so a database name not among the three presets can be typed directly.
        databaseCombo = new JComboBox<>(new String[]{"MaxiComercio", "MaxiComercio_Datos", "BiraPOS"});
        databaseCombo.setEditable(true);
        
        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        findDatabasesButton  = new IconButton("Buscar BD", "", "Escanear bases de datos en la instancia");
        importButton         = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton         = new IconButton("Cancelar", "", "Cerrar ventana");
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // Five rows of two cells: four label and field pairs, then the scan and test buttons side
        // by side in the last row.
        JPanel connPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        connPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (SQL Server)"));
        connPanel.add(new IconLabel("Servidor (Host):"));
        connPanel.add(serverField);
        connPanel.add(new IconLabel("Usuario:"));
        connPanel.add(userField);
        connPanel.add(new IconLabel("Contraseña:"));
        connPanel.add(passwordField);
        connPanel.add(new IconLabel("Base de Datos:"));
        connPanel.add(databaseCombo);
        connPanel.add(findDatabasesButton);
        connPanel.add(testConnectionButton);
        
        // Six rows: the five import checkboxes followed by the unit row built below.
        JPanel optionsPanel = new JPanel(new GridLayout(6, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(importBrandsCheckBox);
        optionsPanel.add(importCategoriesCheckBox);
        optionsPanel.add(importSuppliersCheckBox);
        optionsPanel.add(importProductsCheckBox);
        optionsPanel.add(importClientsCheckBox);
        
        JPanel unitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        unitPanel.add(new IconLabel("Presentación Base: "));
        unitPanel.add(unitCombo);
        optionsPanel.add(unitPanel);
        
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(connPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(importButton);
        buttonsPanel.add(cancelButton);
        
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        testConnectionButton.addActionListener(this);
        findDatabasesButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        // Fixed size with resizing disabled, so the grid rows keep the spacing chosen here.
        setSize(440, 510);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }
        
        if (e.getSource() == findDatabasesButton) {
            // Disabling blocks a second concurrent scan; the finally block re-enables it whether
            // the scan succeeds, finds nothing or throws.
            findDatabasesButton.setEnabled(false);
            new Thread(() -> {
                try {
                    // Server and user are trimmed but the password is passed exactly as typed,
                    // converted from the field's char array.
                    List<String> dbs = MaxiComercioImporter.listDatabases(serverField.getText().trim(), userField.getText().trim(), new String(passwordField.getPassword()));
                    // With no results the combo keeps its current entries, so the user can still
                    // type or pick a name.
                    if (dbs.isEmpty()) {
                        AppUtils.showErrorNotification("Sin Resultados", "No se detectaron bases de datos en la instancia.", 4);
                    } else {
                        // The combo is rebuilt on the event thread; removing all items first means
                        // the list afterwards holds only the scanned names, and the first added
                        // name becomes the selection.
                        SwingUtilities.invokeLater(() -> {
                            databaseCombo.removeAllItems();
                            for (String db : dbs) {
                                databaseCombo.addItem(db);
                            }
                        });
                        AppUtils.showNotification("Bases de Datos", "Se encontraron " + dbs.size() + " bases de datos.", 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error al listar BD", ex.getMessage(), 6);
                } finally {
                    findDatabasesButton.setEnabled(true);
                }
            }).start();
            return;
        }

        // Only the test and import buttons reach the shared validation below; any other source is
        // ignored.
        if (e.getSource() != testConnectionButton && e.getSource() != importButton) {
            return;
        }

        // Read on the event thread before the worker starts, so the lambdas capture this value and
        // later edits to the combo do not affect a running task.
        String db = (String) databaseCombo.getSelectedItem();
        // Server and database name are required, while user and password may be empty.
        if (serverField.getText().trim().isEmpty() || db == null || db.trim().isEmpty()) {
            AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
            return;
        }
        
        if (e.getSource() == testConnectionButton) {
            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String server   = serverField.getText().trim();
                    String user     = userField.getText().trim();
                    String password = new String(passwordField.getPassword());
                    
                    // The connection is opened and closed at once by try-with-resources; success
                    // only means openConnection returned without throwing.
                    try (Connection con = MaxiComercioImporter.openConnection(server, db.trim(), user, password)) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + db, 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            }).start();
        } 
        else if (e.getSource() == importButton) {
            importButton.setEnabled(false);
            new Thread(() -> {
                // Read once when the thread starts, so changing the combo mid-import does not
                // change the unit used.
                String unit = (String) unitCombo.getSelectedItem();
                try {
                    String server   = serverField.getText().trim();
                    String user     = userField.getText().trim();
                    String password = new String(passwordField.getPassword());
                    
                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con MaxiComercio", 2);
                    // One connection serves every selected step and is closed when they finish or
                    // when any of them throws.
                    try (Connection con = MaxiComercioImporter.openConnection(server, db.trim(), user, password)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + db, 3);
                        
                        // Steps always run as brands, categories, suppliers, customers, then
                        // products, whatever the checkbox order on screen. An exception skips all
                        // remaining steps, and this method does not undo steps already run.
                        if (importBrandsCheckBox.isSelected()) MaxiComercioImporter.importBrands(con);
                        if (importCategoriesCheckBox.isSelected()) MaxiComercioImporter.importLinesAndFamilies(con);
                        if (importSuppliersCheckBox.isSelected()) MaxiComercioImporter.importSuppliers(con);
                        if (importClientsCheckBox.isSelected()) MaxiComercioImporter.importCustomers(con);
                        if (importProductsCheckBox.isSelected()) {
                            MaxiComercioImporter.importProducts(con, unit);
                            // Triggered only after importProducts returns normally, with a null
                            // list argument.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        // Reached only when every selected step returned without an exception.
                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde MaxiComercio ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Importación", ex.getMessage(), 8);
                } finally {
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
