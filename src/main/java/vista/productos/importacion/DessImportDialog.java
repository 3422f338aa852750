/*
 * Builds a modal dialog that collects the path and optional password of an Access .mdb/.accdb
 * database, eight import choices and a base presentation, then runs the chosen imports on a
 * background thread. The constructor probes a list of usual install paths to prefill the path
 * field and registers the dialog as the listener for all four buttons, so one actionPerformed
 * dispatches on the event source. Import opens one connection with openDatabase, runs the selected
 * importer steps on it in a fixed order, gathers the failures of every step except products into
 * one warning, and re-enables the buttons when the thread ends. Test connection opens and closes a
 * connection on its own thread and reports the outcome.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * The dialog is both the view and its own controller: every button routes to actionPerformed
 * below, and no state survives between runs except the widget contents.
 */
public class DessImportDialog extends JDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger(DessImportDialog.class.getName());

    /**
     * Each check box enables one importer step; all start checked, and the import handler reads
     * them once before starting its thread.
     */
    private JCheckBox importDepartments;
    private JCheckBox importProducts;
    private JCheckBox importClients;
    private JCheckBox importSuppliers;
    private JCheckBox importPurchases;
    private JCheckBox importSales;
    private JCheckBox importCashMovements;
    private JCheckBox importUsers;
    /**
     * Its selected item is handed unchanged to the products step as the base presentation; the
     * first entry, PIEZA, is selected by default.
     */
    private JComboBox<String> presentationCombo;
    private JTextField dbPathField;
    private JButton browseButton;
    /**
     * Passed as a String to openDatabase by both the import and test handlers; an empty value is
     * sent as an empty string, not skipped.
     */
    private JPasswordField passwordField;
    private IconButton testConnectionButton;
    private IconButton importButton;
    private IconButton cancelButton;

    /**
     * Builds all widgets, prefills the path, lays out a database panel, an options panel and a
     * button row, and wires the listeners; the dialog is modal to the given parent frame.
     */
    public DessImportDialog(JFrame parent) {
        super(parent, "Importar desde DESS Punto de Venta (v6, v7, v8)", true);

        // Check boxes
        importDepartments = new JCheckBox("Importar Departamentos / Familias", true);
        importProducts = new JCheckBox("Importar Productos y Precios", true);
        importClients = new JCheckBox("Importar Clientes", true);
        importSuppliers = new JCheckBox("Importar Proveedores", true);
        importPurchases = new JCheckBox("Importar Compras", true);
        importSales = new JCheckBox("Importar Ventas y Tickets", true);
        importCashMovements = new JCheckBox("Importar Movimientos de Caja", true);
        importUsers = new JCheckBox("Importar Usuarios y Cajeros", true);

        presentationCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});

        // Default DESS MDB path
        String defaultDessPath = "C:\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb";
        // Candidates are checked in array order and the first that exists wins, so newer install
        // folders and C: take precedence over older ones and D:.
        String[] commonPaths = {
            "C:\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta_8\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta_7\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta_7\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta_6\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta_6\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\DESS_PuntoDeVenta\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files (x86)\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files (x86)\\DESS_PuntoDeVenta_7\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files\\DESS_PuntoDeVenta_7\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files (x86)\\DESS_PuntoDeVenta_6\\Compartido\\DESS_PuntoDeVenta.mdb",
            "C:\\Program Files\\DESS_PuntoDeVenta_6\\Compartido\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_8\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_7\\Compartido\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_7\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_6\\Compartido\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta_6\\DESS_PuntoDeVenta.mdb",
            "D:\\DESS_PuntoDeVenta\\Compartido\\DESS_PuntoDeVenta.mdb"
        };
        // If no candidate exists on disk, defaultDessPath keeps its initial value, so the field
        // still shows a path even when no such file is present.
        for (String p : commonPaths) {
            if (new File(p).exists()) {
                defaultDessPath = p;
                break;
            }
        }

        dbPathField = new JTextField(defaultDessPath);
        browseButton = new JButton("...");
        passwordField = new JPasswordField("");

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Database Panel
        JPanel dbPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        // Two-by-two grid: labels in the left column, and the path field with its browse button
        // packed into one cell on the right.
        dbPanel.setBorder(BorderFactory.createTitledBorder("Base de Datos DESS (.mdb)"));
        dbPanel.add(new IconLabel("Ruta archivo BD:"));
        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        pathPanel.add(dbPathField, BorderLayout.CENTER);
        pathPanel.add(browseButton, BorderLayout.EAST);
        dbPanel.add(pathPanel);
        dbPanel.add(new IconLabel("Contraseña (si aplica):"));
        dbPanel.add(passwordField);

        // Options Panel
        JPanel optionsPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(importDepartments);
        optionsPanel.add(importProducts);
        optionsPanel.add(importClients);
        optionsPanel.add(importSuppliers);
        optionsPanel.add(importPurchases);
        optionsPanel.add(importSales);
        optionsPanel.add(importCashMovements);
        optionsPanel.add(importUsers);
        JPanel prefPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        prefPanel.add(new IconLabel("Presentación Base: "));
        prefPanel.add(presentationCombo);
        // The options grid has five rows by two columns, ten cells; the eight check boxes fill the
        // first eight and this presentation row takes the ninth, leaving the last empty.
        optionsPanel.add(prefPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(dbPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);

        // Buttons Panel
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(testConnectionButton);
        btnPanel.add(importButton);
        btnPanel.add(cancelButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(btnPanel, BorderLayout.SOUTH);

        this.add(mainPanel);

        // Registering the same listener on every button is what makes the source comparisons in
        // actionPerformed the only routing.
        browseButton.addActionListener(this);
        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // Fixed size with resizing disabled, so the layout above must fit 530 by 480 pixels.
        this.setSize(530, 480);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    /**
     * Handles cancel, browse, import and test in that order; cancel and browse return early,
     * import and test are mutually exclusive branches.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }

        // The chooser's start folder falls back in steps: the default shared folder if it exists,
        // else the field's path (the folder itself or a file's parent), else the C: root.
        if (e.getSource() == browseButton) {
            String initialDir = "C:\\DESS_PuntoDeVenta_8\\Compartido";
            if (!new File(initialDir).exists()) {
                File f = new File(dbPathField.getText().trim());
                if (f.exists()) {
                    // Example: a field holding an existing file C:\Data\shop.mdb starts the
                    // chooser in C:\Data; an existing folder is used as it is.
                    initialDir = f.isDirectory() ? f.getAbsolutePath() : f.getParent();
                } else {
                    initialDir = "C:\\";
                }
            }
            JFileChooser fileChooser = new JFileChooser(initialDir);
            fileChooser.setFileFilter(new FileNameExtensionFilter("Base de Datos DESS (*.mdb, *.accdb)", "mdb", "accdb"));
            // Folders can be selected too, so the path field may end up holding a directory rather
            // than a database file.
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            int result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                dbPathField.setText(selectedFile.getAbsolutePath());
            }
            return;
        }

        // An empty or blank path is rejected before any thread starts; the trim also removes stray
        // spaces from the path passed on.
        if (e.getSource() == importButton) {
            String dbPath = dbPathField.getText().trim();
            if (dbPath.isEmpty()) {
                AppUtils.showError("Error", "Especifica la ruta de la base de datos de DESS.", 3);
                return;
            }

            // The selections, presentation and password are copied into locals here, before the
            // thread starts, so the background steps use these captured values.
            boolean doDepts = importDepartments.isSelected();
            boolean doProds = importProducts.isSelected();
            boolean doClts = importClients.isSelected();
            boolean doSups = importSuppliers.isSelected();
            boolean doPurch = importPurchases.isSelected();
            boolean doSales = importSales.isSelected();
            boolean doCash = importCashMovements.isSelected();
            boolean doUsrs = importUsers.isSelected();
            String presentation = (String) presentationCombo.getSelectedItem();
            String password = new String(passwordField.getPassword());

            // With every box unchecked no connection is opened and the buttons stay enabled.
            if (!doDepts && !doProds && !doClts && !doSups && !doPurch && !doSales && !doCash && !doUsrs) {
                AppUtils.showWarning("Atención", "Selecciona al menos una opción para importar.", 3);
                return;
            }

            // Disable interface
            importButton.setEnabled(false);
            // All three buttons are disabled so a second import, a test or cancel cannot start
            // while this thread runs; the finally block below turns them back on.
            testConnectionButton.setEnabled(false);
            cancelButton.setEnabled(false);

            Thread importThread = new Thread(() -> {
                try {
                    // This notice is shown before openDatabase is called, so it appears even when
                    // the connection then fails.
                    AppUtils.showInfo("Iniciando", "Conectando con la base de datos de DESS...", 3);
                    
                    // One connection is shared by every step and closed by try-with-resources
                    // after the summary and image download, whether the steps finished or threw.
                    try (Connection connection = DessImporter.openDatabase(dbPath, password)) {
                        // Collects one line per failed step; a non-empty builder after the steps
                        // switches the final message from success to warning.
                        StringBuilder failedSteps = new StringBuilder();
                        // Steps run in this fixed order (departments, suppliers, clients,
                        // products, purchases, sales, cash, users) whatever the check box order;
                        // each caught failure is logged and the next step still runs.
                        if (doDepts) {
                            try {
                                DessImporter.importDepartments(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando departamentos: " + ex.getMessage());
                                failedSteps.append("\n- Departamentos: ").append(ex.getMessage());
                            }
                        }
                        if (doSups) {
                            try {
                                DessImporter.importSuppliers(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando proveedores: " + ex.getMessage());
                                failedSteps.append("\n- Proveedores: ").append(ex.getMessage());
                            }
                        }
                        if (doClts) {
                            try {
                                DessImporter.importClients(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando clientes: " + ex.getMessage());
                                failedSteps.append("\n- Clientes: ").append(ex.getMessage());
                            }
                        }
                        // Unlike the other steps, an exception here is not caught locally: it
                        // skips every later step and the summary and goes straight to the outer
                        // catch.
                        if (doProds) {
                            DessImporter.importProducts(connection, presentation);
                        }
                        if (doPurch) {
                            try {
                                DessImporter.importPurchases(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando compras: " + ex.getMessage());
                                failedSteps.append("\n- Compras: ").append(ex.getMessage());
                            }
                        }
                        if (doSales) {
                            try {
                                DessImporter.importSales(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando ventas: " + ex.getMessage());
                                failedSteps.append("\n- Ventas: ").append(ex.getMessage());
                            }
                        }
                        if (doCash) {
                            try {
                                DessImporter.importCashMovements(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando movimientos: " + ex.getMessage());
                                failedSteps.append("\n- Movimientos de caja: ").append(ex.getMessage());
                            }
                        }
                        if (doUsrs) {
                            try {
                                DessImporter.importUsers(connection);
                            } catch (Exception ex) {
                                logger.log(Level.WARNING, "Error importando usuarios: " + ex.getMessage());
                                failedSteps.append("\n- Usuarios: ").append(ex.getMessage());
                            }
                        }
                        
                        // The success message is shown only when none of the caught steps failed;
                        // otherwise the user is warned which steps did not complete.
                        if (failedSteps.length() > 0) {
                            // Example: if suppliers and sales failed, the text lists two lines,
                            // each with the step name and the exception message, after the fixed
                            // heading.
                            AppUtils.showWarning("Importación con Errores", "Algunos datos de DESS Punto de Venta no se importaron:" + failedSteps, 6);
                        } else {
                            AppUtils.showInfo("Importación Exitosa", "Los datos de DESS Punto de Venta se importaron correctamente.", 5);
                        }
                        
                        // Reached only when the products step returned normally, since its failure
                        // jumps to the outer catch.
                        if (doProds) {
                            // The cast gives the null argument the static type ArrayList, which
                            // fixes which startImageDownload signature the call binds to.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        // The dialog closes only on this path; on an outer failure it stays open
                        // with the buttons re-enabled so the user can retry.
                        dispose();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Fallo durante la importación de DESS", ex);
                    AppUtils.showError("Error en Importación", ex.getMessage(), 6);
                } finally {
                    importButton.setEnabled(true);
                    testConnectionButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }
            });
            importThread.start();
        } else if (e.getSource() == testConnectionButton) {
            String dbPath = dbPathField.getText().trim();
            if (dbPath.isEmpty()) {
                AppUtils.showError("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }

            testConnectionButton.setEnabled(false);
            Thread testThread = new Thread(() -> {
                try (Connection connection = DessImporter.openDatabase(dbPathField.getText().trim(), new String(passwordField.getPassword()))) {
                    // Any exception from opening is handled by the catch; a connection that is
                    // null or already closed shows no message at all.
                    if (connection != null && !connection.isClosed()) {
                        AppUtils.showInfo("Conexión Exitosa", "Se conectó correctamente a la base de datos de DESS Punto de Venta.", 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Error al probar conexión con DESS", ex);
                    AppUtils.showError("Error de Conexión", "No se pudo conectar a la base de datos: " + ex.getMessage(), 5);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            });
            testThread.start();
        }
    }
}
