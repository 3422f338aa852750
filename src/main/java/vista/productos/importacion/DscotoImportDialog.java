/*
 * Shows a modal form for choosing a Dscoto database file, testing that it opens, and importing a
 * chosen subset of its data through ImportadorDscoto. The constructor builds the form and makes
 * the dialog the listener for all four buttons; actionPerformed then branches on the event source.
 * The test and the import each run on a new thread that opens a connection with
 * ImportadorDscoto.abrirConexion inside try-with-resources, so the connection is closed whether
 * the steps finish or throw. The button that started the thread is disabled first and re-enabled
 * in finally. Import steps run in a fixed order: classifications, suppliers, clients, then
 * articles.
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

public class DscotoImportDialog extends JDialog implements ActionListener {

    private static final Logger logger = Logger.getLogger(DscotoImportDialog.class.getName());

    /**
     * All four boxes start selected, so by default every import step runs.
     */
    private JCheckBox importarLineas, importarProveedores, importarArticulos, importarClientes;
    /**
     * The selected text is read on the import thread and passed unchanged to
     * ImportadorDscoto.importarProductos, so it only matters when articles are imported.
     */
    private JComboBox<String> presentacion;
    /**
     * The text is trimmed before use, and an empty value stops both the test and the import before
     * any thread starts.
     */
    private JTextField rutaArchivo;
    private IconButton botonExaminar, botonProbarConexion, botonImportar, botonCancelar;

    public DscotoImportDialog(JFrame parent) {
        super(parent, "Importar desde PDV Dscoto", true);

        importarLineas = new JCheckBox("Importar Líneas y Familias", true);
        importarProveedores = new JCheckBox("Importar Proveedores", true);
        importarArticulos = new JCheckBox("Importar Artículos, Precios y Stock", true);
        importarClientes = new JCheckBox("Importar Clientes", true);
        presentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "METRO", "LITRO"});
        // Prefilled path that the user can overwrite by typing or through the file chooser.
        rutaArchivo = new JTextField("C:\\Dscoto\\dscoto.mdb");
        botonExaminar = new IconButton("Examinar...", "", "Seleccionar archivo .mdb / .db de Dscoto");
        botonProbarConexion = new IconButton("Probar Conexión", "", "Verificar lectura de la base");
        botonImportar = new IconButton("Importar", "", "Inicia el proceso de importación");
        botonCancelar = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel principal = new JPanel(new BorderLayout(10, 10));
        principal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel panelArchivo = new JPanel(new BorderLayout(5, 5));
        panelArchivo.setBorder(BorderFactory.createTitledBorder("Archivo de Base de Datos (.mdb / .accdb / .db)"));
        JPanel panelRuta = new JPanel(new BorderLayout(5, 5));
        panelRuta.add(new IconLabel("Archivo:"), BorderLayout.WEST);
        panelRuta.add(rutaArchivo, BorderLayout.CENTER);
        panelRuta.add(botonExaminar, BorderLayout.EAST);

        panelArchivo.add(panelRuta, BorderLayout.CENTER);
        panelArchivo.add(botonProbarConexion, BorderLayout.SOUTH);

        // Five rows: the four checkboxes plus the presentation row added below.
        JPanel panelOpciones = new JPanel(new GridLayout(5, 1, 5, 5));
        panelOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        panelOpciones.add(importarLineas);
        panelOpciones.add(importarProveedores);
        panelOpciones.add(importarArticulos);
        panelOpciones.add(importarClientes);

        JPanel funiforme = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        funiforme.add(new IconLabel("Presentación Base: "));
        funiforme.add(presentacion);
        panelOpciones.add(funiforme);

        JPanel panelCentro = new JPanel(new BorderLayout(5, 5));
        panelCentro.add(panelArchivo, BorderLayout.NORTH);
        panelCentro.add(panelOpciones, BorderLayout.CENTER);

        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(botonImportar);
        panelBotones.add(botonCancelar);

        principal.add(panelCentro, BorderLayout.CENTER);
        principal.add(panelBotones, BorderLayout.SOUTH);

        add(principal);

        // The four buttons share one listener, so actionPerformed must tell them apart by
        // comparing the event source.
        botonExaminar.addActionListener(this);
        botonProbarConexion.addActionListener(this);
        botonImportar.addActionListener(this);
        botonCancelar.addActionListener(this);

        setSize(460, 470);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // dispose only closes the window, so a test or import thread that is already running goes
        // on until it ends.
        if (e.getSource() == botonCancelar) {
            dispose();
        } else if (e.getSource() == botonExaminar) {
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filtro = new FileNameExtensionFilter("Bases de Datos Dscoto (*.mdb, *.accdb, *.db)", "mdb", "accdb", "db");
            chooser.setFileFilter(filtro);
            // If the chooser is cancelled, the path field keeps its current text.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File archivo = chooser.getSelectedFile();
                if (archivo != null) {
                    rutaArchivo.setText(archivo.getAbsolutePath());
                }
            }
        } else if (e.getSource() == botonProbarConexion) {
            // The path is read on the event thread, and the lambda captures this trimmed value, so
            // later edits to the field do not affect the test.
            String path = rutaArchivo.getText().trim();
            if (path.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }
            // Disabled before the thread starts so a second click cannot launch a parallel test;
            // finally re-enables it after both success and failure.
            botonProbarConexion.setEnabled(false);
            new Thread(() -> {
                // The connection is opened only to prove that it can be, and try-with-resources
                // closes it at once.
                try (Connection con = ImportadorDscoto.abrirConexion(path)) {
                    AppUtils.showInfo("Conexión Exitosa", "Se leyó correctamente la base de datos de Dscoto.", 3);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    // The stack trace goes to the logger, while the user sees only the exception
                    // message.
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    botonProbarConexion.setEnabled(true);
                }
            }).start();
        } else if (e.getSource() == botonImportar) {
            String path = rutaArchivo.getText().trim();
            if (path.isEmpty()) {
                AppUtils.showError("Error", "La ruta del archivo de base de datos es requerida.", 3);
                return;
            }

            botonImportar.setEnabled(false);
            new Thread(() -> {
                // The presentation is read once, when the worker starts, and that value is used
                // for the whole import.
                String pres = (String) presentacion.getSelectedItem();
                try {
                    AppUtils.showInfo("Conectando...", "Abriendo base de datos de Dscoto", 2);
                    try (Connection con = ImportadorDscoto.abrirConexion(path)) {
                        AppUtils.showInfo("Conectado", "Iniciando migración desde Dscoto...", 3);

                        // Each step is checked on its own, so unchecked steps are skipped; an
                        // exception from any step skips the rest and the success message.
                        if (importarLineas.isSelected()) {
                            ImportadorDscoto.importarClasificaciones(con);
                        }
                        if (importarProveedores.isSelected()) {
                            ImportadorDscoto.importarProveedores(con);
                        }
                        if (importarClientes.isSelected()) {
                            ImportadorDscoto.importarClientes(con);
                        }
                        if (importarArticulos.isSelected()) {
                            ImportadorDscoto.importarProductos(con, pres);
                            // The null argument is cast to ArrayList so the call binds to the
                            // overload taking that type; it runs only when articles were imported.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        AppUtils.showInfo("Importación Completa", "El proceso de importación desde PDV Dscoto ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Re-enabled in finally so the user can retry after either a completed or a
                    // failed import.
                    botonImportar.setEnabled(true);
                }
            }).start();
        }
    }
}
