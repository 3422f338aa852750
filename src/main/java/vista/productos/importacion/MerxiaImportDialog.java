/*
 * Shows a modal dialog that connects to a Firebird database file through JDBC and copies selected
 * data sets into the application by calling LegacyImporter. The mode combo chooses the connection
 * route. "Monocaja" copies the file into a temporary folder under the user's home and opens the
 * copy through the embedded local protocol, pointing JNA at a bundled native library folder. Any
 * other mode opens the given path through a server on localhost port 3050. The import and test
 * buttons build the URL in the same way on a background thread and disable their button until that
 * thread ends. The browse button runs on the event thread and only fills in the path field.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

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

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

public class MerxiaImportDialog extends JDialog implements ActionListener {

    private IconButton importButton;
    private IconButton cancelButton;
    private IconButton testConnectionButton;
    
    /**
     * Only the exact value "Monocaja" selects the local-copy route; every other selection uses the
     * network URL.
     */
    private JComboBox<String> boxModeCombo;
    private JTextField databasePathField;
    private JButton browseButton;
    private JTextField userField;
    private JPasswordField passwordField;
    /**
     * Two choices only; the selected string is passed to importProducts as the base unit.
     */
    private JComboBox<String> unitCombo;

    private JCheckBox importDepartmentsCheckBox;
    private JCheckBox importProductsCheckBox;
    private JCheckBox importClientsCheckBox;
    private JCheckBox importSuppliersCheckBox;
    /**
     * Off by default; its state is only passed as a flag to importProducts, so it has no effect
     * unless products are imported.
     */
    private JCheckBox createBatchesCheckBox;

    public MerxiaImportDialog(JFrame parent) {
        super(parent, "Importar desde Merxia", true);
        
        importDepartmentsCheckBox = new JCheckBox("Importar Departamentos", true);
        importProductsCheckBox    = new JCheckBox("Importar Productos", true);
        importClientsCheckBox     = new JCheckBox("Importar Clientes", true);
        importSuppliersCheckBox   = new JCheckBox("Importar Proveedores", true);
        createBatchesCheckBox     = new JCheckBox("Crear Lotes", false);
        
        String[] units = {"PIEZA", "PAQUETE"};
        unitCombo = new JComboBox<>(units);
        
        String[] boxModes = {"Monocaja", "Multicaja"};
        boxModeCombo = new JComboBox<>(boxModes);
        
        // Prefilled path; the doubled backslashes in the Java literal appear as single separators
        // in the field.
        databasePathField = new JTextField("C:\\Program Files (x86)\\Merxia\\POSBD.FDB");
        browseButton      = new JButton("...");
        
        userField     = new JTextField("SYSDBA");
        passwordField = new JPasswordField("masterkey");
        
        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        importButton         = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton         = new IconButton("Cancelar", "", "Cerrar ventana");
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        JPanel connPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        connPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (Firebird)"));
        
        connPanel.add(new IconLabel("Modo:"));
        connPanel.add(boxModeCombo);
        connPanel.add(new IconLabel("Ruta DB (.FDB):"));
        
        JPanel dbPathPanel = new JPanel(new BorderLayout(5, 0));
        dbPathPanel.add(databasePathField, BorderLayout.CENTER);
        dbPathPanel.add(browseButton, BorderLayout.EAST);
        connPanel.add(dbPathPanel);
        
        connPanel.add(new IconLabel("Usuario:"));
        connPanel.add(userField);
        connPanel.add(new IconLabel("Contraseña:"));
        connPanel.add(passwordField);
        
        // Six rows: five checkboxes followed by the unit row.
        JPanel optionsPanel = new JPanel(new GridLayout(6, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(importDepartmentsCheckBox);
        optionsPanel.add(importProductsCheckBox);
        optionsPanel.add(importClientsCheckBox);
        optionsPanel.add(importSuppliersCheckBox);
        optionsPanel.add(createBatchesCheckBox);
        
        JPanel unitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        unitPanel.add(new IconLabel("Presentación Base: "));
        unitPanel.add(unitCombo);
        optionsPanel.add(unitPanel);
        
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(connPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(testConnectionButton);
        buttonsPanel.add(importButton);
        buttonsPanel.add(cancelButton);
        
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        // The browse button shares this listener, and the test button sits in the bottom bar next
        // to import and cancel.
        browseButton.addActionListener(this);
        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        // Fixed size with resizing disabled, keeping the grid layout as sized here.
        setSize(470, 420);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }
        
        if (e.getSource() == browseButton) {
            // The chooser opens at the C drive root and shows only .fdb files. The path field
            // changes only when the user approves a file, so cancelling keeps the current text.
            JFileChooser chooser = new JFileChooser("C:\\");
            javax.swing.filechooser.FileNameExtensionFilter filter = new javax.swing.filechooser.FileNameExtensionFilter("Archivos Firebird (*.fdb)", "fdb");
            chooser.setFileFilter(filter);
            int returnVal = chooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                java.io.File file = chooser.getSelectedFile();
                databasePathField.setText(file.getAbsolutePath());
            }
            return;
        }

        if (e.getSource() == importButton) {
            // Only the path is checked; user and password may be blank and reach the driver as
            // empty strings.
            if (databasePathField.getText().trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            
            // Re-enabled in the finally block of the worker, whatever the outcome.
            importButton.setEnabled(false);
            new Thread(() -> {
                String unit = (String) unitCombo.getSelectedItem();
                try {
                    String dbPath = databasePathField.getText().trim();
                    String user = userField.getText().trim();
                    String password = new String(passwordField.getPassword());
                    String jdbcUrl;
                    
                    // Calling equals on the literal gives false rather than throwing when the
                    // combo has no selection.
                    boolean isMonoCaja = "Monocaja".equals(boxModeCombo.getSelectedItem());
                    if (isMonoCaja) {
                        // Single-register mode works on a local copy of the database file
                        try {
                            // The copy goes to .isypos/db_tmp under the user's home; mkdirs also
                            // creates the .isypos folder if it is missing.
                            String userHome = System.getProperty("user.home");
                            final String lastFile = ".isypos" + File.separator + "db_tmp";
                            File destDir = new File(userHome, lastFile);
                            if (!destDir.exists()) destDir.mkdirs();
                            
                            File sourceFile = new File(dbPath);
                            // The copy keeps the source file name, so C:\Program Files
                            // (x86)\Merxia\POSBD.FDB becomes <home>/.isypos/db_tmp/POSBD.FDB.
                            // REPLACE_EXISTING overwrites a copy left by an earlier run, so each
                            // run sees the current source.
                            File destFile = new File(destDir, sourceFile.getName());
                            java.nio.file.Files.copy(sourceFile.toPath(), destFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            // dbPath points to the copy only if every step above completes; when
                            // any of them throws, the catch leaves dbPath at the original path and
                            // the URL is built from that.
                            dbPath = destFile.getAbsolutePath();
                        } catch (Exception ex) {}
                        // The local protocol runs the engine inside this process through native
                        // libraries, and charSet asks the driver to use UTF-8 for text.
                        jdbcUrl = "jdbc:firebirdsql:local:" + dbPath + "?charSet=utf-8";
                        // Must be set before getConnection so JNA can find the bundled native
                        // library; the relative folder resolves against the process working
                        // directory.
                        String jnaPath = AppUtils.isWindows() ? "data\\Firebird-3.0" : "data/Firebird-3.0";
                        System.setProperty("jna.library.path", jnaPath);
                    } else {
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + dbPath + "?charSet=utf-8";
                    }
                    
                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con Merxia", 2);
                    // One connection serves every selected step and is closed by
                    // try-with-resources afterwards.
                    try (Connection con = DriverManager.getConnection(jdbcUrl, user, password)) {
                        AppUtils.showNotification("Conectado", "Conexión a base de datos establecida correctamente.", 3);
                        
                        // Steps run as departments, products, clients, then suppliers; an
                        // exception in any step skips the rest, and steps already run are not
                        // undone here.
                        if (importDepartmentsCheckBox.isSelected()) {
                            LegacyImporter.importDepartments(con);
                        }
                        if (importProductsCheckBox.isSelected()) {
                            // The batch checkbox state is passed through, so batches depend on
                            // that box only when products are imported.
                            LegacyImporter.importProducts(con, unit, createBatchesCheckBox.isSelected());
                        }
                        if (importClientsCheckBox.isSelected()) {
                            LegacyImporter.importClients(con);
                        }
                        if (importSuppliersCheckBox.isSelected()) {
                            LegacyImporter.importSuppliers(con);
                        }
                        // Placed after the supplier step, so the image download starts only when
                        // products were selected and every earlier step returned normally.
                        if (importProductsCheckBox.isSelected()) {
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        AppUtils.showNotification("Importación Completa", "El proceso de importación ha finalizado exitosamente.", 4);
                    } catch (SQLException ex) {
                        // Only SQLExceptions from opening or using the connection get this prefix;
                        // other exceptions reach the outer catch unchanged.
                        throw new Exception("Error durante la importación: " + ex.getMessage(), ex);
                    }
                } catch (Exception exc) {
                    java.util.logging.Logger.getLogger(EleventaImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, exc);
                    // The message may be the prefixed text built above or the raw message of any
                    // other exception.
                    AppUtils.showErrorNotification("Error de Importación", exc.getMessage(), 8);
                } finally {
                    importButton.setEnabled(true);
                }
            }).start();
        }

        else if (e.getSource() == testConnectionButton) {
            // Same validation as import: only the path is required.
            if (databasePathField.getText().trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            
            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                String unit = (String) unitCombo.getSelectedItem();
                try {
                    String dbPath = databasePathField.getText().trim();
                    String user = userField.getText().trim();
                    String password = new String(passwordField.getPassword());
                    
                    String jdbcUrl;
                    // Builds the URL exactly as import does, so a test in "Monocaja" mode also
                    // refreshes the temporary copy and sets the JNA library path.
                    boolean isMonoCaja = "Monocaja".equals(boxModeCombo.getSelectedItem());
                    if (isMonoCaja) {
                        // Single-register mode works on a local copy of the database file
                        try {
                            String userHome = System.getProperty("user.home");
                            final String lastFile = ".isypos" + File.separator + "db_tmp";
                            File destDir = new File(userHome, lastFile);
                            if (!destDir.exists()) destDir.mkdirs();
                            
                            File sourceFile = new File(dbPath);
                            File destFile = new File(destDir, sourceFile.getName());
                            java.nio.file.Files.copy(sourceFile.toPath(), destFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            dbPath = destFile.getAbsolutePath();
                        } catch (Exception ex) {}
                        jdbcUrl = "jdbc:firebirdsql:local:" + dbPath + "?charSet=utf-8";
                        String jnaPath = AppUtils.isWindows() ? "data\\Firebird-3.0" : "data/Firebird-3.0";
                        System.setProperty("jna.library.path", jnaPath);
                    } else {
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + dbPath + "?charSet=utf-8";
                    }
                    
                    try (Connection con = DriverManager.getConnection(jdbcUrl, user, password)) {
                        // In "Monocaja" mode dbPath here is the temporary copy's path, not the
                        // path typed by the user.
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + dbPath, 3);
                    } catch (SQLException ex) {
                        // Wrapping gives the error notification a connection-specific prefix ahead
                        // of the driver's message.
                        throw new Exception("No se pudo conectar a la base de datos: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(MerxiaImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    // Runs after success or failure, so the test button never stays disabled.
                    testConnectionButton.setEnabled(true);
                }
            }).start();
        }
    }
}
