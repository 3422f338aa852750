/*
 * Modal dialog that takes the path of a SQLite database file and a set of import options, then
 * uses PointPosImporter to test the file or to copy its data. No credentials are collected; only
 * the trimmed path reaches openSqliteConnection. The test and the import each run on a new thread,
 * and their own button stays disabled until a finally block re-enables it. The import shares one
 * connection across all ticked steps, then starts ProductCache.startImageDownload when products
 * were imported.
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
 * The button handlers dispatch on the event source by reference. This instance is the listener for
 * all four buttons.
 */
public class ImportarPointPos extends JDialog implements ActionListener {

    private static final Logger logger = Logger.getLogger(ImportarPointPos.class.getName());

    /**
     * The four options start ticked, and each one decides whether a single PointPosImporter call
     * runs.
     */
    private JCheckBox importarCategorias;
    private JCheckBox importarProveedores;
    private JCheckBox importarProductos;
    private JCheckBox importarClientes;
    /**
     * Only importProducts receives the chosen unit. The list offers four units, without the fifth
     * one in the Firebird dialog.
     */
    private JComboBox<String> presentacionCombo;

    private JTextField rutaArchivo;
    private IconButton examinarBoton;
    private IconButton probarBoton;
    private IconButton importarBoton;
    private IconButton cancelarBoton;

    public ImportarPointPos(JFrame padre) {
        super(padre, "Importar desde Point POS (Point Caja)", true);

        importarCategorias = new JCheckBox("Importar Categorías", true);
        importarProveedores = new JCheckBox("Importar Proveedores", true);
        importarProductos = new JCheckBox("Importar Productos, Precios y Stock", true);
        importarClientes = new JCheckBox("Importar Clientes", true);

        presentacionCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});

        // Ruta por defecto de Point Caja en Windows
        String home = System.getProperty("user.home");
        // The path is built with File.separator from user.home, so a home of /home/u gives
        // /home/u/AppData/Local/Point/point.db. It is only initial text, and any edit replaces it.
        String defaultPath = home + File.separator + "AppData" + File.separator + "Local" + File.separator + "Point" + File.separator + "point.db";
        rutaArchivo = new JTextField(defaultPath);

        examinarBoton = new IconButton("Examinar...", "", "Seleccionar archivo .db de Point POS");
        probarBoton = new IconButton("Probar Conexión", "", "Verificar lectura de la base SQLite");
        importarBoton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelarBoton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel cont = new JPanel(new BorderLayout(10, 10));
        cont.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // File Panel
        JPanel dbPanel = new JPanel(new BorderLayout(5, 5));
        dbPanel.setBorder(BorderFactory.createTitledBorder("Archivo de Base de Datos SQLite (.db)"));

        JPanel filePanel = new JPanel(new BorderLayout(5, 5));
        filePanel.add(new IconLabel("Archivo:"), BorderLayout.WEST);
        filePanel.add(rutaArchivo, BorderLayout.CENTER);
        filePanel.add(examinarBoton, BorderLayout.EAST);

        // The file row fills the center and the test button sits below it. No credentials row
        // exists, since the connection takes only the path.
        dbPanel.add(filePanel, BorderLayout.CENTER);
        dbPanel.add(probarBoton, BorderLayout.SOUTH);

        // Options Panel
        JPanel optionsPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));

        optionsPanel.add(importarCategorias);
        optionsPanel.add(importarProveedores);
        optionsPanel.add(importarProductos);
        optionsPanel.add(importarClientes);

        JPanel presPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        presPanel.add(new IconLabel("Presentación Base: "));
        presPanel.add(presentacionCombo);
        optionsPanel.add(presPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(dbPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(importarBoton);
        btnPanel.add(cancelarBoton);

        cont.add(centerPanel, BorderLayout.CENTER);
        cont.add(btnPanel, BorderLayout.SOUTH);

        add(cont);

        examinarBoton.addActionListener(this);
        probarBoton.addActionListener(this);
        importarBoton.addActionListener(this);
        cancelarBoton.addActionListener(this);

        // Resizing is disabled, so any added row needs this 460x470 size raised.
        setSize(460, 470);
        setLocationRelativeTo(padre);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelarBoton) {
            dispose();

        } else if (e.getSource() == examinarBoton) {
            // The chooser has no starting folder and accepts .db or .sqlite files. Cancelling
            // leaves the path field untouched.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Bases de Datos SQLite (*.db, *.sqlite)", "db", "sqlite"));
            int op = fc.showOpenDialog(this);
            if (op == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                if (f != null) {
                    rutaArchivo.setText(f.getAbsolutePath());
                }
            }

        } else if (e.getSource() == probarBoton) {
            String rutaSqlite = rutaArchivo.getText().trim();

            // An empty or blank path returns here, before the button is disabled or any thread
            // starts.
            if (rutaSqlite.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo SQLite es requerida.", 3);
                return;
            }

            probarBoton.setEnabled(false);

            new Thread(() -> {
                // Opening the file is the whole test, and try-with-resources closes the connection
                // at once. Any exception raised while opening is logged, and its message goes to
                // showError.
                try (Connection cnn = PointPosImporter.openSqliteConnection(rutaSqlite)) {
                    AppUtils.showNotice("Conexión Exitosa", "Se leyó correctamente la base de datos de Point POS.", 3);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    probarBoton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == importarBoton) {
            String rutaSqlite = rutaArchivo.getText().trim();
            if (rutaSqlite.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo SQLite es requerida.", 3);
                return;
            }

            importarBoton.setEnabled(false);

            new Thread(() -> {
                // The unit is read when the worker runs, not at click time.
                String presentacion = (String) presentacionCombo.getSelectedItem();

                try {
                    // This notice is shown before the file is opened, so it appears even if
                    // opening fails.
                    AppUtils.showNotice("Conectando...", "Abriendo base de datos de Point POS", 2);

                    try (Connection cnn = PointPosImporter.openSqliteConnection(rutaSqlite)) {
                        AppUtils.showNotice("Conectado", "Iniciando migración desde Point POS...", 3);

                        // The steps run as categories, suppliers, customers, then products, even
                        // though products is third in the panel. A thrown exception skips every
                        // later step and the completion notice, and earlier steps are not undone
                        // here.
                        if (importarCategorias.isSelected()) {
                            PointPosImporter.importCategories(cnn);
                        }
                        if (importarProveedores.isSelected()) {
                            PointPosImporter.importSuppliers(cnn);
                        }
                        if (importarClientes.isSelected()) {
                            PointPosImporter.importCustomers(cnn);
                        }

                        if (importarProductos.isSelected()) {
                            PointPosImporter.importProducts(cnn, presentacion);
                            // This runs only when products were selected and importProducts
                            // completed without throwing.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        // Even with no option ticked, this notice still appears after the file has
                        // been opened and closed.
                        AppUtils.showNotice("Importación Completa", "El proceso de importación desde Point POS ha finalizado exitosamente.", 4);
                    }

                } catch (Exception ex) {
                    // Failures from opening the file and from any step both end here, logged and
                    // shown with the exception's message.
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // The finally block re-enables the import button after success or failure. The
                    // dialog stays open in both cases.
                    importarBoton.setEnabled(true);
                }
            }).start();
        }
    }

}
