/*
 * Modal dialog that collects a Firebird database location, credentials and a set of import
 * options, then uses MicrosipImporter either to test the connection or to run the selected
 * imports. Both actions validate the path on the event thread, disable their own button and then
 * work on a new thread. Each thread opens one connection with openMicrosipConnection, and
 * try-with-resources closes it. The import runs the ticked steps in a fixed order on that single
 * connection and starts ProductCache.startImageDownload only when articles were imported. A
 * finally block turns the button back on whether the work succeeded or failed.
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * The dialog is its own ActionListener: all four buttons register this instance, and
 * actionPerformed tells them apart by comparing the event source by reference.
 */
public class ImportarMicrosip extends JDialog implements ActionListener {

    private static final Logger logger = Logger.getLogger(ImportarMicrosip.class.getName());

    /**
     * All four options start ticked, and each one gates exactly one importer call in the import
     * thread.
     */
    private JCheckBox importarCategorias;
    private JCheckBox importarProveedores;
    private JCheckBox importarArticulos;
    private JCheckBox importarClientes;
    /**
     * Only the articles step reads this value, as the base presentation passed to importProducts,
     * so changing it has no effect on lines, suppliers or customers.
     */
    private JComboBox<String> presentacionCombo;

    /**
     * The label allows either a file path or an IP. The text is trimmed and then handed to
     * openMicrosipConnection as is.
     */
    private JTextField rutaArchivo;
    private JTextField usuarioCampo;
    private JPasswordField passwordCampo;
    private IconButton examinarBoton;
    private IconButton probarBoton;
    private IconButton importarBoton;
    private IconButton cancelarBoton;

    public ImportarMicrosip(JFrame padre) {
        super(padre, "Importar desde Microsip", true);

        importarCategorias = new JCheckBox("Importar Líneas / Categorías", true);
        importarProveedores = new JCheckBox("Importar Proveedores", true);
        importarArticulos = new JCheckBox("Importar Artículos y Precios", true);
        importarClientes = new JCheckBox("Importar Clientes", true);

        presentacionCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO", "METRO"});

        // These prefilled values are only initial text. Whatever the fields hold when a button is
        // pressed is what gets used.
        rutaArchivo = new JTextField("C:\\Microsip datos\\ARTICULOS.FDB");
        usuarioCampo = new JTextField("SYSDBA");
        passwordCampo = new JPasswordField("masterkey");

        // Every button gets an empty icon argument, so only its text and tooltip are supplied.
        examinarBoton = new IconButton("Examinar...", "", "Seleccionar archivo .FDB de Microsip");
        probarBoton = new IconButton("Probar Conexión", "", "Verificar conexión a la base Firebird");
        importarBoton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelarBoton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel cont = new JPanel(new BorderLayout(10, 10));
        cont.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Archivo Panel
        JPanel dbPanel = new JPanel(new BorderLayout(5, 5));
        dbPanel.setBorder(BorderFactory.createTitledBorder("Base de Datos Firebird (.FDB)"));

        JPanel filePanel = new JPanel(new BorderLayout(5, 5));
        filePanel.add(new IconLabel("Archivo / IP:"), BorderLayout.WEST);
        filePanel.add(rutaArchivo, BorderLayout.CENTER);
        filePanel.add(examinarBoton, BorderLayout.EAST);

        // The two-by-two grid lays out its children in reading order, giving a user row and then a
        // password row.
        JPanel credsPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        credsPanel.add(new IconLabel("Usuario:"));
        credsPanel.add(usuarioCampo);
        credsPanel.add(new IconLabel("Contraseña:"));
        credsPanel.add(passwordCampo);

        dbPanel.add(filePanel, BorderLayout.NORTH);
        dbPanel.add(credsPanel, BorderLayout.CENTER);
        dbPanel.add(probarBoton, BorderLayout.SOUTH);

        // Options Panel
        JPanel optionsPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));

        optionsPanel.add(importarCategorias);
        optionsPanel.add(importarProveedores);
        optionsPanel.add(importarArticulos);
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

        // Resizing is disabled, so every panel must fit in 460x480. Adding rows means raising this
        // size.
        setSize(460, 480);
        setLocationRelativeTo(padre);
        setResizable(false);
    }

    /**
     * Any event whose source is not one of the four button fields falls through every branch and
     * does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelarBoton) {
            dispose();

        } else if (e.getSource() == examinarBoton) {
            // The chooser opens at the default data folder and accepts both lower- and upper-case
            // extensions. Only an approved choice overwrites the path field, so cancelling keeps
            // whatever was typed.
            JFileChooser fc = new JFileChooser("C:\\Microsip datos");
            fc.setFileFilter(new FileNameExtensionFilter("Bases de Datos Firebird (*.fdb)", "fdb", "FDB"));
            int op = fc.showOpenDialog(this);
            if (op == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                if (f != null) {
                    rutaArchivo.setText(f.getAbsolutePath());
                }
            }

        } else if (e.getSource() == probarBoton) {
            // A blank path such as "   " trims to empty and stops here, before the button is
            // disabled or any thread starts.
            String rutaMicrosip = rutaArchivo.getText().trim();

            if (rutaMicrosip.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }

            // The button is disabled before the thread starts and re-enabled in the thread's
            // finally block, so it comes back after both success and failure.
            probarBoton.setEnabled(false);

            new Thread(() -> {
                // Opening and immediately closing the connection is the entire test; the body only
                // reports success. A failure anywhere in opening lands in the catch, which logs it
                // and shows the exception's own message.
                try (Connection cnn = MicrosipImporter.openMicrosipConnection(rutaMicrosip, usuarioCampo.getText().trim(), new String(passwordCampo.getPassword()))) {
                    AppUtils.showNotice("Conexión Exitosa", "Se conectó correctamente a la base de Microsip.", 3);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    probarBoton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == importarBoton) {
            String rutaMicrosip = rutaArchivo.getText().trim();
            if (rutaMicrosip.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }

            importarBoton.setEnabled(false);

            new Thread(() -> {
                // The combo is read inside the worker, so it reflects the selection when the
                // thread runs, not at the moment of the click.
                String presentacion = (String) presentacionCombo.getSelectedItem();

                try {
                    String usuario = usuarioCampo.getText().trim();
                    String password = new String(passwordCampo.getPassword());
                    // This notice comes before openMicrosipConnection is called, so it appears
                    // even when the connection then fails.
                    AppUtils.showNotice("Conectando...", "Estableciendo conexión con Microsip", 2);

                    try (Connection cnn = MicrosipImporter.openMicrosipConnection(rutaMicrosip, usuario, password)) {
                        AppUtils.showNotice("Conectado", "Iniciando migración de datos...", 3);

                        // The steps run as lines, suppliers, customers, then articles, even though
                        // the articles box sits third in the panel. An exception in any step skips
                        // the remaining steps and the completion notice; steps that already
                        // finished are not rolled back here.
                        if (importarCategorias.isSelected()) {
                            MicrosipImporter.importLines(cnn);
                        }
                        if (importarProveedores.isSelected()) {
                            MicrosipImporter.importSuppliers(cnn);
                        }
                        if (importarClientes.isSelected()) {
                            MicrosipImporter.importCustomers(cnn);
                        }

                        if (importarArticulos.isSelected()) {
                            MicrosipImporter.importProducts(cnn, presentacion);
                            // This is reached only when articles were selected and importProducts
                            // returned without throwing.
                            ProductCache.startImageDownload((ArrayList) null);
                        }

                        // The notice also appears with every box unticked, after merely opening
                        // and closing the connection.
                        AppUtils.showNotice("Importación Completa", "El proceso de importación desde Microsip ha finalizado exitosamente.", 4);
                    }

                } catch (Exception ex) {
                    // This catch covers both connection and step failures. The exception is logged
                    // without a message, and its text is shown to the user.
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // The finally block runs on every path, so another import can be started after
                    // a success or a failure.
                    importarBoton.setEnabled(true);
                }
            }).start();
        }
    }

}
