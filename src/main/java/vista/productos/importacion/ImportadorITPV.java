/*
 * Builds a modal form for MySQL connection settings, four import checkboxes and a base
 * presentation choice, and handles all three buttons in one actionPerformed. Test and import both
 * check host and database on the event thread, disable their own button, and then start a new
 * thread that opens a connection through DatabaseImporter.openMariaDbConnection. Host, port and
 * database are captured before the thread starts; user, password, presentation and the checkboxes
 * are read inside it. The import thread runs each checked DatabaseImporter step on that one
 * connection, with products last, and a finally block re-enables the button whether the work
 * succeeds or throws.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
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

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

/**
 * Modal dialog that reads a MySQL database and runs the chosen DatabaseImporter steps over one
 * shared connection. All connection work runs on a new thread so the Swing event thread is not
 * blocked.
 */
public class ImportadorITPV extends JDialog implements ActionListener {

    /**
     * Shared by both background threads; every failure is logged at SEVERE with its stack trace
     * before the message is shown to the user.
     */
    private static final Logger LOGGER = Logger.getLogger(ImportadorITPV.class.getName());

    /**
     * Each checkbox starts selected, so all four steps run unless the user clears some.
     */
    private JCheckBox chkCategorias, chkProveedores, chkProductos, chkClientes;
    /**
     * The selected string is passed unchanged to DatabaseImporter.importProducts as the base
     * presentation.
     */
    private JComboBox<String> comboPresentacion;
    /**
     * The port is kept as text and passed on as typed, so an empty or non-numeric port is not
     * checked in this dialog.
     */
    private JTextField campoServidor, campoPuerto, campoUsuario, campoBaseDatos;
    private JPasswordField campoContrasena;
    
    /**
     * All three buttons report to this dialog's actionPerformed, which tells them apart by event
     * source.
     */
    private IconButton btnProbarConexion, btnImportar, btnCancelar;

    public ImportadorITPV(JFrame parent) {
        super(parent, "Importar desde iTPV 2.0 / TechBusiness", true);
        
        chkCategorias = new JCheckBox("Importar Categorías", true);
        chkProveedores = new JCheckBox("Importar Proveedores", true);
        chkProductos = new JCheckBox("Importar Productos y Precios", true);
        chkClientes = new JCheckBox("Importar Clientes", true);

        comboPresentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});

        campoServidor = new JTextField("localhost");
        campoPuerto = new JTextField("3306");
        campoUsuario = new JTextField("root");
        campoContrasena = new JPasswordField("");
        campoBaseDatos = new JTextField("itpv");

        btnProbarConexion = new IconButton("Probar Conexión", "", "Verificar conexión al servidor MySQL");
        btnImportar = new IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancelar = new IconButton("Cancelar", "", "Cerrar ventana");

        // --- ACOMODO DE COMPONENTES ---
        JPanel pnlMain = new JPanel(new BorderLayout(10, 10));
        pnlMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five rows of two cells hold exactly the five label and field pairs added below.
        JPanel pnlConexion = new JPanel(new GridLayout(5, 2, 5, 5));
        pnlConexion.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (MySQL)"));
        
        pnlConexion.add(new IconLabel("Servidor (Host):")); pnlConexion.add(campoServidor);
        pnlConexion.add(new IconLabel("Puerto:")); pnlConexion.add(campoPuerto);
        pnlConexion.add(new IconLabel("Usuario:")); pnlConexion.add(campoUsuario);
        pnlConexion.add(new IconLabel("Contraseña:")); pnlConexion.add(campoContrasena);
        pnlConexion.add(new IconLabel("Base de Datos:")); pnlConexion.add(campoBaseDatos);

        // Five rows: the four checkboxes plus the presentation row added after them.
        JPanel pnlOpciones = new JPanel(new GridLayout(5, 1, 5, 5));
        pnlOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        
        pnlOpciones.add(chkCategorias);
        pnlOpciones.add(chkProveedores);
        pnlOpciones.add(chkProductos);
        pnlOpciones.add(chkClientes);
        
        JPanel pnlPresentacion = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlPresentacion.add(new IconLabel("Presentación base: ")); 
        pnlPresentacion.add(comboPresentacion);
        pnlOpciones.add(pnlPresentacion);

        JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBtns.add(btnProbarConexion);
        pnlBtns.add(btnImportar);
        pnlBtns.add(btnCancelar);

        pnlMain.add(pnlConexion, BorderLayout.NORTH);
        pnlMain.add(pnlOpciones, BorderLayout.CENTER);
        pnlMain.add(pnlBtns, BorderLayout.SOUTH);

        setContentPane(pnlMain);

        // --- EVENTOS ---
        btnProbarConexion.addActionListener(this);
        btnImportar.addActionListener(this);
        btnCancelar.addActionListener(this);

        setSize(440, 500);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This branch only opens a connection and closes it through try-with-resources; no import
        // step runs.
        if (e.getSource() == btnProbarConexion) {
            
            String host = campoServidor.getText().trim();
            String port = campoPuerto.getText().trim();
            String db = campoBaseDatos.getText().trim();

            // Only host and database are required; an empty port or user still reaches the
            // connection call. Returning here leaves the button enabled, because it is disabled
            // only after validation.
            if(host.isEmpty() || db.isEmpty()) {
                AppUtils.mostrarError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            // Disabled before the thread starts so a second click cannot start another test while
            // one is running; the finally block is the only place it is turned back on.
            btnProbarConexion.setEnabled(false);
            
            new Thread(() -> {
                try {
                    // User and password are read here on the worker thread, unlike host, port and
                    // database, which were captured on the event thread.
                    try(Connection conn = DatabaseImporter.openMariaDbConnection(host, port, db, campoUsuario.getText().trim(), new String(campoContrasena.getPassword()))) {
                        AppUtils.mostrarNotificacion("Conexión Exitosa", "Se conectó correctamente a " + db, 3);
                    }
                } catch (Exception ex) {
                    // Catches failures to open and to close the connection alike; the exception
                    // message is shown as it is.
                    LOGGER.log(Level.SEVERE, null, ex);
                    AppUtils.mostrarError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    btnProbarConexion.setEnabled(true);
                }
            }).start();
            
        } else if (e.getSource() == btnImportar) {
            
            String host = campoServidor.getText().trim();
            String port = campoPuerto.getText().trim();
            String db = campoBaseDatos.getText().trim();

            if(host.isEmpty() || db.isEmpty()) {
                AppUtils.mostrarError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            // Disabled so a second import cannot start while one is running; only the finally
            // block below re-enables it.
            btnImportar.setEnabled(false);

            new Thread(() -> {
                
                // Read on the worker thread, so the value selected at the moment the thread runs
                // is the one used.
                String presentacion = (String) comboPresentacion.getSelectedItem(); 
                
                try {
                    String user = campoUsuario.getText().trim();
                    String pass = new String(campoContrasena.getPassword());

                    AppUtils.mostrarNotificacion("Conectando...", "Estableciendo conexión con iTPV 2.0", 2);
                    
                    try(Connection conn = DatabaseImporter.openMariaDbConnection(host, port, db, user, pass)) {
                        
                        AppUtils.mostrarNotificacion("Conectado", "Iniciando migración desde " + db, 3);

                        // Steps run in a fixed order, categories, suppliers, customers, then
                        // products, which differs from the on-screen order; an exception in any
                        // step skips the rest, and steps that already ran are not undone here.
                        if (chkCategorias.isSelected()) {
                            DatabaseImporter.importClassifications(conn);
                        }
                        if (chkProveedores.isSelected()) {
                            DatabaseImporter.importSuppliers(conn);
                        }
                        if (chkClientes.isSelected()) {
                            DatabaseImporter.importCustomers(conn);
                        }
                        if (chkProductos.isSelected()) {
                            DatabaseImporter.importProducts(conn, presentacion);
                            // Started only when products were imported, and only after
                            // importProducts has returned.
                            ProductCache.startImageDownload(null);
                        }

                        AppUtils.mostrarNotificacion("Importación Completa", "El proceso de importación desde iTPV 2.0 ha finalizado exitosamente.", 4);
                        // Reached only after every chosen step and the completion notice; on
                        // failure the dialog stays open instead.
                        dispose();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error en la importación de iTPV: " + ex.getMessage(), ex);
                    AppUtils.mostrarError("Error", "Ocurrió un error al importar: " + ex.getMessage(), 8);
                } finally {
                    // Also runs after a successful import, when dispose has already been called.
                    btnImportar.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == btnCancelar) {
            // Only closes the dialog; a test or import thread that is already running keeps going.
            dispose();
        }
    }
}
