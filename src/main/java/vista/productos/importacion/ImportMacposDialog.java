/*
 * Lets the user pick a MACPOS SQLite database file and copy selected kinds of data from it through
 * MacposImporter. The constructor guesses a starting path, builds the form and registers the
 * dialog as the listener for all four buttons. actionPerformed tells them apart by event source.
 * The test and import actions each read the trimmed path, disable their own button and run on a
 * new thread, so the database work happens off the event thread. A finally block turns the button
 * back on. Import opens one connection and runs each checked module on it in a fixed order.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * Diálogo principal de importación local desde archivos de base de datos MACPOS (SQLite).
 */
public class ImportMacposDialog extends JDialog implements ActionListener {

    /**
     * Shared by both worker threads to log the full exception before the short message is shown to
     * the user.
     */
    private static final Logger logger = Logger.getLogger(ImportMacposDialog.class.getName());

    // Selecciones de módulos
    private JCheckBox departmentsCheck;
    /**
     * All ten boxes start checked and are read only when Importar runs. Each one gates exactly one
     * MacposImporter call, and productsCheck also gates the image download.
     */
    private JCheckBox productsCheck;
    private JCheckBox clientsCheck;
    private JCheckBox suppliersCheck;
    private JCheckBox purchasesCheck;
    private JCheckBox salesCheck;
    private JCheckBox cashMovementsCheck;
    private JCheckBox cashCutsCheck;
    private JCheckBox usersCheck;
    private JCheckBox quotesCheck;

    // Presentación
    private JComboBox<String> unitCombo;
    /**
     * The only source of the database path. Both actions trim it, so surrounding spaces typed or
     * pasted by the user are ignored.
     */
    private JTextField pathField;
    private javax.swing.JButton browseButton;

    // Acciones
    private IconButton testConnectionButton;
    private IconButton importButton;
    private IconButton cancelButton;

    /**
     * Modal dialog centred on parent. The components are created before the layout so the panels
     * can place them, and listeners are added last.
     */
    public ImportMacposDialog(JFrame parent) {
        super(parent, "Importar desde MACPOS", true);

        // Inicializar componentes
        departmentsCheck = new JCheckBox("Importar Departamentos", true);
        productsCheck = new JCheckBox("Importar Productos", true);
        clientsCheck = new JCheckBox("Importar Clientes", true);
        suppliersCheck = new JCheckBox("Importar Proveedores", true);
        purchasesCheck = new JCheckBox("Importar Compras", true);
        salesCheck = new JCheckBox("Importar Ventas y Créditos", true);
        cashMovementsCheck = new JCheckBox("Importar Movimientos Caja", true);
        cashCutsCheck = new JCheckBox("Importar Cortes de Caja", true);
        usersCheck = new JCheckBox("Importar Usuarios", true);
        quotesCheck = new JCheckBox("Importar Cotizaciones", true);

        // The chosen text is passed unchanged as the unit argument of importarProductos and is not
        // used by any other module.
        unitCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE"});
        
        // Auto detectar ruta de la base de datos de MACPOS en el usuario
        String defaultPath = "";
        // First guess: %LOCALAPPDATA%\MACPOS\data\pos.db. For example, with
        // LOCALAPPDATA=C:\Users\x\AppData\Local and that file present, the field starts with
        // C:\Users\x\AppData\Local\MACPOS\data\pos.db.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            java.io.File f = new java.io.File(localAppData, "MACPOS\\data\\pos.db");
            if (f.exists()) {
                defaultPath = f.getAbsolutePath();
            }
        }
        // Reached when the variable is unset or the file was not found there. The same relative
        // location is then tried under user.home.
        if (defaultPath.isEmpty()) {
            // Ruta alternativa bajo el directorio del usuario; si no existe, ruta fija en C:
            java.io.File f = new java.io.File(System.getProperty("user.home"), "AppData\\Local\\MACPOS\\data\\pos.db");
            if (f.exists()) {
                defaultPath = f.getAbsolutePath();
            } else {
                // Used even if this file does not exist, so the field never starts empty. A wrong
                // guess only shows up when the connection is tested or the import runs.
                defaultPath = "C:\\MACPOS\\data\\pos.db";
            }
        }

        pathField = new JTextField(defaultPath);
        browseButton = new javax.swing.JButton("...");

        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar base de datos SQLite");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        // Layout
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Panel superior para seleccion de archivo
        JPanel topPanel = new JPanel(new BorderLayout(5, 5));
        topPanel.setBorder(BorderFactory.createTitledBorder("Archivo de Base de Datos (SQLite pos.db)"));
        topPanel.add(new IconLabel("Ruta Base de Datos:"), BorderLayout.NORTH);
        
        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        pathPanel.add(pathField, BorderLayout.CENTER);
        pathPanel.add(browseButton, BorderLayout.EAST);
        topPanel.add(pathPanel, BorderLayout.CENTER);

        // Panel de selección de módulos
        JPanel modulesPanel = new JPanel(new GridLayout(6, 2, 5, 5));
        modulesPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        modulesPanel.add(departmentsCheck);
        modulesPanel.add(productsCheck);
        modulesPanel.add(clientsCheck);
        modulesPanel.add(suppliersCheck);
        modulesPanel.add(purchasesCheck);
        modulesPanel.add(salesCheck);
        modulesPanel.add(cashMovementsCheck);
        modulesPanel.add(cashCutsCheck);
        modulesPanel.add(usersCheck);
        modulesPanel.add(quotesCheck);
        
        JPanel unitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        unitPanel.add(new IconLabel("Presentación Base: "));
        unitPanel.add(unitCombo);
        modulesPanel.add(unitPanel);

        // Contenedor central
        JPanel centerPanel = new JPanel(new BorderLayout(5, 10));
        centerPanel.add(topPanel, BorderLayout.NORTH);
        centerPanel.add(modulesPanel, BorderLayout.CENTER);

        // Panel de botones
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(testConnectionButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel);

        // Listeners
        browseButton.addActionListener(this);
        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // The size is fixed and resizing is disabled, so the 6x2 grid and the path row must fit
        // inside 520x500.
        setSize(520, 500);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves all four buttons, and the branch is chosen by comparing the event
        // source with each field.
        if (e.getSource() == cancelButton) {
            this.dispose();
            
        } else if (e.getSource() == browseButton) {
            // The chooser opens at the root of C: rather than at the guessed path. The filter
            // shows .db, .sqlite and .sqlite3 files.
            JFileChooser fileChooser = new JFileChooser("C:\\");
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Bases de datos SQLite (*.db, *.sqlite)", "db", "sqlite", "sqlite3");
            fileChooser.setFileFilter(filter);
            
            int result = fileChooser.showOpenDialog(this);
            // If the user cancels or closes the chooser, the field keeps whatever path it had.
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                pathField.setText(selectedFile.getAbsolutePath());
            }
            
        } else if (e.getSource() == testConnectionButton) {
            String filePath = pathField.getText().trim();
            // Only an empty path is rejected here, before any thread starts. A path to a missing
            // or non-SQLite file is left for abrirConexion to report.
            if (filePath.isEmpty()) {
                AppUtils.showError("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            
            // Disabling the button stops a second test from starting while this one runs. The
            // finally block re-enables it whether the test succeeds or fails.
            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                try {
                    // try-with-resources closes the connection as soon as the check ends. A null
                    // or closed result is turned into an exception, so it reaches the same error
                    // path as a thrown failure.
                    try (java.sql.Connection conn = MacposImporter.abrirConexion(filePath)) {
                        if (conn == null || conn.isClosed()) {
                            throw new Exception("No se pudo abrir la conexión a la base de datos de MACPOS.");
                        }
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + filePath, 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error al probar conexión con MACPOS", ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 6);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            }).start();
            
        } else if (e.getSource() == importButton) {
            String filePath = pathField.getText().trim();
            if (filePath.isEmpty()) {
                AppUtils.showError("Error", "Debes especificar la ruta de la base de datos de MACPOS.", 3);
                return;
            }
            
            // Stays disabled for the whole run so a second click cannot start a parallel import on
            // the same data.
            importButton.setEnabled(false);
            // The unit is read on the event thread before the worker starts. Changing the combo
            // during the run has no effect.
            String unidad = (String) unitCombo.getSelectedItem();
            
            new Thread(() -> {
                try {
                    // Every selected module shares this one connection and runs in this order,
                    // whatever the grid order is. An exception from any step skips all the steps
                    // after it and goes straight to the catch.
                    try (java.sql.Connection conn = MacposImporter.abrirConexion(filePath)) {
                        if (departmentsCheck.isSelected()) MacposImporter.importarDepartamentos(conn);
                        if (productsCheck.isSelected()) MacposImporter.importarProductos(conn, unidad);
                        if (clientsCheck.isSelected()) MacposImporter.importarClientes(conn);
                        if (suppliersCheck.isSelected()) MacposImporter.importarProveedores(conn);
                        if (purchasesCheck.isSelected()) MacposImporter.importarCompras(conn);
                        if (salesCheck.isSelected()) MacposImporter.importarVentas(conn);
                        if (cashMovementsCheck.isSelected()) MacposImporter.importarMovimientosCaja(conn);
                        if (cashCutsCheck.isSelected()) MacposImporter.importarCortesCaja(conn);
                        if (usersCheck.isSelected()) MacposImporter.importarUsuarios(conn);
                        if (quotesCheck.isSelected()) MacposImporter.importarCotizaciones(conn);
                        
                        // Started only after every selected module has finished, and only when
                        // products were part of this run.
                        if (productsCheck.isSelected()) {
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        
                        AppUtils.showNotification("Importación Finalizada", "Proceso de importación desde MACPOS completado con éxito.", 5);
                        // The dialog closes only on success. After a failure it stays open with
                        // its path and selections, so the user can retry.
                        this.dispose();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error durante la importación de MACPOS", ex);
                    AppUtils.showError("Error en Importación", ex.getMessage(), 8);
                } finally {
                    // Runs even after dispose on success, so the button is never left disabled if
                    // the dialog is shown again.
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
