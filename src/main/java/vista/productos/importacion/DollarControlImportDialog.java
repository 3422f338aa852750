/*
 * Builds a modal dialog that takes a path to an .mdb, .accdb or .db file, four import choices and
 * a base presentation, and runs the selected imports through the abrirConexion connection on a
 * background thread. The constructor prefills a fixed default path and registers the dialog as
 * listener for all four buttons, so actionPerformed dispatches on the event source. Import runs
 * departments, suppliers, clients and products in that order on one connection, and any exception
 * stops the remaining steps and is reported as a single error. Test connection opens and closes a
 * connection and reports success or the exception text.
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
 * Acts as its own controller; the check boxes and combo are read live by the import thread rather
 * than copied first.
 */
public class DollarControlImportDialog extends JDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger(DollarControlImportDialog.class.getName());

    private JCheckBox importDepartments;
    private JCheckBox importSuppliers;
    private JCheckBox importProducts;
    private JCheckBox importClients;
    private JComboBox<String> presentationCombo;
    private JTextField dbPathField;
    private IconButton browseButton;
    private IconButton testConnectionButton;
    private IconButton importButton;
    private IconButton cancelButton;

    public DollarControlImportDialog(JFrame parent) {
        super(parent, "Importar desde Dollar Control / Control de Negocios", true);

        // Check boxes
        importDepartments = new JCheckBox("Importar Departamentos y Familias", true);
        importSuppliers = new JCheckBox("Importar Proveedores / Laboratorios", true);
        importProducts = new JCheckBox("Importar Productos, Precios y Stock", true);
        importClients = new JCheckBox("Importar Clientes", true);
        
        // Its selected item is passed as-is to importarProductos; PIEZA is the default.
        presentationCombo = new JComboBox<>(new String[]{"PIEZA", "CAJA", "FRASCO", "PAQUETE", "KG", "LITRO"});
        // Prefilled with one fixed path with no probing of the disk, so the value may not exist
        // until the user browses.
        dbPathField = new JTextField("C:\\ControlNegocios\\CNegocios.mdb");
        browseButton = new IconButton("Examinar...", "", "Seleccionar archivo .mdb / .db");
        testConnectionButton = new IconButton("Probar Conexión", "", "Verificar lectura de la base");
        
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Database Panel
        JPanel dbPanel = new JPanel(new BorderLayout(5, 5));
        dbPanel.setBorder(BorderFactory.createTitledBorder("Archivo de Base de Datos (.mdb / .accdb / .db)"));
        JPanel pathPanel = new JPanel(new BorderLayout(5, 5));
        pathPanel.add(new IconLabel("Archivo:"), BorderLayout.WEST);
        pathPanel.add(dbPathField, BorderLayout.CENTER);
        pathPanel.add(browseButton, BorderLayout.EAST);
        dbPanel.add(pathPanel, BorderLayout.CENTER);
        // The test button sits inside the database panel under the path, not in the bottom button
        // row.
        dbPanel.add(testConnectionButton, BorderLayout.SOUTH);

        // Options Panel
        JPanel optionsPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(importDepartments);
        optionsPanel.add(importSuppliers);
        optionsPanel.add(importProducts);
        optionsPanel.add(importClients);
        JPanel prefPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        prefPanel.add(new IconLabel("Presentación Base: "));
        prefPanel.add(presentationCombo);
        optionsPanel.add(prefPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(dbPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);

        // Buttons Panel
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(importButton);
        btnPanel.add(cancelButton);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(btnPanel, BorderLayout.SOUTH);

        this.add(mainPanel);

        browseButton.addActionListener(this);
        testConnectionButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);

        this.setSize(460, 470);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel and browse return early; test and import each return or end after starting their
        // own thread.
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }

        if (e.getSource() == browseButton) {
            // The chooser opens at its default folder and, with the default selection mode, only
            // files can be chosen.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new FileNameExtensionFilter(
                    "Bases de Datos Dollar Control (*.mdb, *.accdb, *.db)", "mdb", "accdb", "db"));
            int ret = fileChooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                if (file != null) {
                    dbPathField.setText(file.getAbsolutePath());
                }
            }
            return;
        }

        // A blank path is rejected up front; otherwise only the test button is disabled while the
        // check runs.
        if (e.getSource() == testConnectionButton) {
            String dbPath = dbPathField.getText().trim();
            if (dbPath.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }

            testConnectionButton.setEnabled(false);
            new Thread(() -> {
                // Opening the connection without an exception counts as success; it is closed
                // right away by try-with-resources.
                try (Connection conn = ImportadorDollarControl.abrirConexion(dbPath)) {
                    AppUtils.showInfo("Conexión Exitosa", "Se leyó correctamente la base de datos de Dollar Control.", 3);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    testConnectionButton.setEnabled(true);
                }
            }).start();
            return;
        }

        // No check for an empty selection: with every box unchecked the connection is still opened
        // and the completion message shown.
        if (e.getSource() == importButton) {
            String dbPath = dbPathField.getText().trim();
            if (dbPath.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }

            // Only the import button is disabled, so cancel and test remain available while the
            // import thread runs.
            importButton.setEnabled(false);
            new Thread(() -> {
                String pres = (String) presentationCombo.getSelectedItem();
                try {
                    AppUtils.showInfo("Conectando...", "Abriendo base de datos de Dollar Control", 2);
                    try (Connection conn = ImportadorDollarControl.abrirConexion(dbPath)) {
                        
                        AppUtils.showInfo("Conectado", "Iniciando migración desde Dollar Control...", 3);
                        
                        // Steps run in this order (departments, suppliers, clients, products)
                        // regardless of the panel order; none has its own catch, so the first
                        // exception skips every later step.
                        if (importDepartments.isSelected()) {
                            ImportadorDollarControl.importarClasificaciones(conn);
                        }
                        if (importSuppliers.isSelected()) {
                            ImportadorDollarControl.importarProveedores(conn);
                        }
                        if (importClients.isSelected()) {
                            ImportadorDollarControl.importarClientes(conn);
                        }
                        if (importProducts.isSelected()) {
                            ImportadorDollarControl.importarProductos(conn, pres);
                            // Image download starts only after importarProductos returns normally;
                            // the cast gives the null argument the static type ArrayList for
                            // overload binding.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        
                        // Reached only if every selected step returned; the dialog is not disposed
                        // afterwards and stays open.
                        AppUtils.showInfo("Importación Completa", "El proceso de importación desde Dollar Control ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    importButton.setEnabled(true);
                }
            }).start();
        }
    }
}
