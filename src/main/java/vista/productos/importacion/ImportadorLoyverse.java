/*
 * Lets the user pick a Loyverse SQLite file, check that it opens, and import categories, customers
 * and products from it through ImportadorLoyverse2. A single actionPerformed handles browse, test,
 * import and cancel. Test and import check the path on the event thread, open the connection with
 * ImportadorLoyverse2.abrirConexion on a new thread, and restore their button in a finally block.
 * The import runs the checked steps on that one connection and starts the product image download
 * after products.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

public class ImportadorLoyverse extends JDialog implements ActionListener {

    /**
     * Shared by both background threads; failures are logged with a null message, so each entry
     * holds only the exception.
     */
    private static final Logger LOGGER = Logger.getLogger(ImportadorLoyverse.class.getName());

    /**
     * All three start selected.
     */
    private JCheckBox chkCategorias, chkProductos, chkClientes;
    private JComboBox<String> comboPresentacion;
    private JTextField campoRutaArchivo;

    private IconButton btnExaminar, btnProbarConexion, btnImportar, btnCancelar;

    public ImportadorLoyverse(JFrame parent) {
        super(parent, "Importar desde Loyverse POS", true);

        chkCategorias = new JCheckBox("Importar Categorías", true);
        chkProductos = new JCheckBox("Importar Productos, Precios y Stock", true);
        chkClientes = new JCheckBox("Importar Clientes", true);

        comboPresentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});

        // Ruta predeterminada de la base de Loyverse
        String userHome = System.getProperty("user.home");
        // Built from user.home with File.separator; example: a home of C:\Users\<user> gives
        // C:\Users\<user>\AppData\Local\Loyverse\loyverse.db.
        campoRutaArchivo = new JTextField(userHome + File.separator + "AppData" + File.separator + "Local" + File.separator + "Loyverse" + File.separator + "loyverse.db");
        
        btnExaminar = new IconButton("Examinar...", "", "Seleccionar archivo .db de Loyverse");
        btnProbarConexion = new IconButton("Probar Conexión", "", "Verificar lectura de la base SQLite");
        btnImportar = new IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancelar = new IconButton("Cancelar", "", "Cerrar ventana");

        // --- ACOMODO DE COMPONENTES ---
        JPanel pnlMain = new JPanel(new BorderLayout(10, 10));
        pnlMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel pnlRuta = new JPanel(new BorderLayout(5, 5));
        pnlRuta.setBorder(BorderFactory.createTitledBorder("Archivo de Base de Datos SQLite (.db)"));
        
        JPanel pnlCampoRuta = new JPanel(new BorderLayout(5, 5));
        pnlCampoRuta.add(new IconLabel("Archivo:"), BorderLayout.WEST);
        pnlCampoRuta.add(campoRutaArchivo, BorderLayout.CENTER);
        pnlCampoRuta.add(btnExaminar, BorderLayout.EAST);
        
        pnlRuta.add(pnlCampoRuta, BorderLayout.CENTER);
        // The test button sits under the path field, not in the bottom button row.
        pnlRuta.add(btnProbarConexion, BorderLayout.SOUTH);

        // Four rows: the three checkboxes plus the presentation row.
        JPanel pnlOpciones = new JPanel(new GridLayout(4, 1, 5, 5));
        pnlOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        
        pnlOpciones.add(chkCategorias);
        pnlOpciones.add(chkProductos);
        pnlOpciones.add(chkClientes);
        
        JPanel pnlPresentacion = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlPresentacion.add(new IconLabel("Presentación Base: ")); 
        pnlPresentacion.add(comboPresentacion);
        pnlOpciones.add(pnlPresentacion);

        JPanel pnlCentro = new JPanel(new BorderLayout(5, 5));
        pnlCentro.add(pnlRuta, BorderLayout.NORTH);
        pnlCentro.add(pnlOpciones, BorderLayout.CENTER);

        // Only import and cancel go in the bottom row; browse and test live in the path panel.
        JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBtns.add(btnImportar);
        pnlBtns.add(btnCancelar);

        pnlMain.add(pnlCentro, BorderLayout.CENTER);
        pnlMain.add(pnlBtns, BorderLayout.SOUTH);

        add(pnlMain);

        // --- EVENTOS ---
        btnExaminar.addActionListener(this);
        btnProbarConexion.addActionListener(this);
        btnImportar.addActionListener(this);
        btnCancelar.addActionListener(this);

        setSize(460, 440);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Closes the dialog and returns; a running test or import thread keeps going.
        if (e.getSource() == btnCancelar) {
            dispose();
            return;
        }

        if (e.getSource() == btnExaminar) {
            // No start folder is given, so the chooser opens in its default directory; both .db
            // and .sqlite files are listed.
            javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Bases de Datos SQLite (*.db, *.sqlite)", "db", "sqlite"));
            
            if (fc.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                if (file != null) {
                    campoRutaArchivo.setText(file.getAbsolutePath());
                }
            }
            // Returning here keeps the browse click out of the test and import branches below.
            return;
        }
        
        if (e.getSource() == btnProbarConexion) {
            String rutaArchivo = campoRutaArchivo.getText().trim();
            // Only emptiness is checked; whether the file exists is left to abrirConexion.
            if(rutaArchivo.isEmpty()) {
                AppUtils.mostrarError("Error", "La ruta del archivo SQLite es requerida.", 3);
                return;
            }
            
            // Disabled so overlapping tests cannot start; only the finally block turns it back on.
            btnProbarConexion.setEnabled(false);
            new Thread(() -> {
                try {
                    // The try block closes the connection at once; success only shows a
                    // notification.
                    try(Connection conn = ImportadorLoyverse2.abrirConexion(rutaArchivo)) {
                        AppUtils.mostrarNotificacion("Conexión Exitosa", "Se leyó correctamente la base de datos de Loyverse.", 3);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.mostrarError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    btnProbarConexion.setEnabled(true);
                }
            }).start();
            
        } else if (e.getSource() == btnImportar) {
            
            String rutaArchivo = campoRutaArchivo.getText().trim();

            if(rutaArchivo.isEmpty()) {
                AppUtils.mostrarError("Error", "La ruta del archivo SQLite es requerida.", 3);
                return;
            }

            btnImportar.setEnabled(false);

            new Thread(() -> {
                // Read on the worker thread, so the value selected when the thread runs is used.
                String presentacion = (String) comboPresentacion.getSelectedItem(); 
                
                try {
                    AppUtils.mostrarNotificacion("Conectando...", "Abriendo base de datos de Loyverse", 2);
                    
                    try(Connection conn = ImportadorLoyverse2.abrirConexion(rutaArchivo)) {
                        
                        AppUtils.mostrarNotificacion("Conectado", "Iniciando migración desde Loyverse...", 3);

                        // Order is categories, customers, then products. An exception stops the
                        // later steps and skips the completion notice, and the connection is still
                        // closed.
                        if (chkCategorias.isSelected()) {
                            ImportadorLoyverse2.importarCategorias(conn);
                        }
                        if (chkClientes.isSelected()) {
                            ImportadorLoyverse2.importarClientes(conn);
                        }
                        if (chkProductos.isSelected()) {
                            ImportadorLoyverse2.importarProductos(conn, presentacion);
                            // Started only when products were imported, after importarProductos
                            // returns.
                            ProductCache.startImageDownload(null);
                        }

                        // There is no dispose call here, so the dialog stays open after a
                        // successful import and the button comes back enabled.
                        AppUtils.mostrarNotificacion("Importación Completa", "El proceso de importación desde Loyverse POS ha finalizado exitosamente.", 4);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.mostrarError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Runs on both success and failure, so the import button is always re-enabled.
                    btnImportar.setEnabled(true);
                }
            }).start();
        }
    }
}
