/*
 * Builds a modal dialog that imports catalog, purchase, sales, cash and user data from a Firebird
 * database file into this application, with eight checkboxes choosing which parts run. The
 * constructor picks a default .FDB path, fills in default credentials and a mode combo, and lays
 * out the connection and option grids. actionPerformed handles four buttons; the test and import
 * branches repeat the same connection setup on a worker thread. In Monocaja mode the file is first
 * copied to a temp folder and opened through the local embedded URL. In the other mode it is
 * opened through a server at localhost port 3050.
 */
package vista.productos.importacion;

import api.AppUtils;
import api.ProductCache;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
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

/**
 * The dialog is the single listener for all four buttons, so each new button needs a registration
 * and a branch in actionPerformed.
 */
public class ImportarAspelCajaDialog extends JDialog implements ActionListener {
    // Controles de la interfaz gráfica
    private JCheckBox chkDepartamentos;
    private JCheckBox chkProductos;
    private JCheckBox chkClientes;
    private JCheckBox chkProveedores;
    private JCheckBox chkCompras;
    private JCheckBox chkVentas;
    private JCheckBox chkMovimientos;
    private JCheckBox chkUsuarios;
    private JComboBox<String> cmbPresentacion;
    /**
     * actionPerformed compares its selected string exactly with Monocaja; any other value, here
     * Multicaja, takes the server URL, so renaming the item text changes which connection is used.
     */
    private JComboBox<String> cmbModo;
    
    // Controles de conexión
    private JTextField txtRuta; // Ruta hacia la BD de Aspel CAJA (.FDB)
    private JButton btnExaminar;
    /**
     * Both credential fields are read again on every test and import; the password chars are
     * turned into a String for DriverManager.getConnection.
     */
    private JTextField txtUsuario;
    private JPasswordField txtContrasena;

    // Botones con icono y tooltip
    private telrotia.IconButton btnProbarConexion;
    private telrotia.IconButton btnImportar;
    private telrotia.IconButton btnCancelar;

    public ImportarAspelCajaDialog(JFrame parent) {
        super(parent, "Importar desde Aspel CAJA", true);

        chkDepartamentos = new JCheckBox("Importar Departamentos / Líneas", true);
        chkProductos = new JCheckBox("Importar Productos", true);
        chkClientes = new JCheckBox("Importar Clientes", true);
        chkProveedores = new JCheckBox("Importar Proveedores", true);
        chkCompras = new JCheckBox("Importar Compras", true);
        chkVentas = new JCheckBox("Importar Ventas y Créditos", true);
        chkMovimientos = new JCheckBox("Importar Movimientos Caja", true);
        chkUsuarios = new JCheckBox("Importar Usuarios", true);
        cmbPresentacion = new JComboBox<>(new String[] { "PIEZA", "PAQUETE" });
        cmbModo = new JComboBox<>(new String[] { "Monocaja", "Multicaja" });

        // Fallback chain: the fixed Program Files path is kept if it exists, otherwise the
        // ProgramData one is used. If neither exists, each entry of the vendor folder under
        // ProgramData is probed, first under Datos and then directly, and the first hit wins. If
        // nothing is found the field still shows the first fixed path.
        String rutaDefecto = "C:\\Program Files (x86)\\Common Files\\Aspel\\Sistemas Aspel\\CAJA 5.00\\Datos\\CAJA01.FDB";
        if(!new File(rutaDefecto).exists()) {
            String rutaAlt = "C:\\ProgramData\\Aspel\\CAJA5.00\\Datos\\CAJA01.FDB";
            if(new File(rutaAlt).exists()) {
                rutaDefecto = rutaAlt;
            } else {
                File aspelFolder = new File("C:\\ProgramData\\Aspel");
                if(aspelFolder.exists() && aspelFolder.isDirectory()) {
                    // listFiles can return null on an I/O error, hence the check; plain files in
                    // the list are probed too, but a path under a regular file never exists, so
                    // they never match.
                    File[] files = aspelFolder.listFiles();
                    if(files != null) {
                        for(File f : files) {
                            File fdb = new File(f, "Datos\\CAJA01.FDB");
                            if(fdb.exists()) {
                                rutaDefecto = fdb.getAbsolutePath();
                                break;
                            } else {
                                File fdbDirect = new File(f, "CAJA01.FDB");
                                if(fdbDirect.exists()) {
                                    rutaDefecto = fdbDirect.getAbsolutePath();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        txtRuta = new JTextField(rutaDefecto);
        btnExaminar = new JButton("...");
        
        // The credentials are only prefilled; whatever the user leaves in these fields is sent on
        // connect.
        txtUsuario = new JTextField("SYSDBA");
        txtContrasena = new JPasswordField("masterkey");
        btnProbarConexion = new telrotia.IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        btnImportar = new telrotia.IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancelar = new telrotia.IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Panel Conexión
        JPanel panelConexion = new JPanel(new GridLayout(5, 2, 5, 5));
        panelConexion.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (Firebird)"));
        
        // The 5x2 grid fills row by row in add order. Mode, path, user and password each take a
        // label and a control, leaving the fifth row empty.
        panelConexion.add(new telrotia.IconLabel("Modo:"));
        panelConexion.add(cmbModo);
        
        panelConexion.add(new telrotia.IconLabel("Ruta DB (.FDB):"));
        
        JPanel panelRuta = new JPanel(new BorderLayout(5, 0));
        panelRuta.add(txtRuta, BorderLayout.CENTER);
        panelRuta.add(btnExaminar, BorderLayout.EAST);
        panelConexion.add(panelRuta);
        
        panelConexion.add(new telrotia.IconLabel("Usuario:"));
        panelConexion.add(txtUsuario);
        
        panelConexion.add(new telrotia.IconLabel("Contraseña:"));
        panelConexion.add(txtContrasena);
        
        // Panel Opciones
        JPanel panelOpciones = new JPanel(new GridLayout(5, 2, 5, 5));
        // Eight checkboxes plus the presentation row fill nine of the ten cells of this 5x2 grid,
        // left to right and then down.
        panelOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        panelOpciones.add(chkDepartamentos);
        panelOpciones.add(chkProductos);
        panelOpciones.add(chkClientes);
        panelOpciones.add(chkProveedores);
        panelOpciones.add(chkCompras);
        panelOpciones.add(chkVentas);
        panelOpciones.add(chkMovimientos);
        panelOpciones.add(chkUsuarios);
        
        JPanel panelPresentacion = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panelPresentacion.add(new telrotia.IconLabel("Presentación Base: "));
        panelPresentacion.add(cmbPresentacion);
        panelOpciones.add(panelPresentacion);

        JPanel panelCentro = new JPanel(new BorderLayout(5, 5));
        panelCentro.add(panelConexion, BorderLayout.NORTH);
        panelCentro.add(panelOpciones, BorderLayout.CENTER);

        // Panel Botones
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(btnProbarConexion);
        panelBotones.add(btnImportar);
        panelBotones.add(btnCancelar);

        mainPanel.add(panelCentro, BorderLayout.CENTER);
        mainPanel.add(panelBotones, BorderLayout.SOUTH);
        add(mainPanel);

        // Acciones
        btnExaminar.addActionListener(this);
        btnProbarConexion.addActionListener(this);
        btnImportar.addActionListener(this);
        btnCancelar.addActionListener(this);

        // The size is fixed and resizing is off, so new rows need these dimensions enlarged.
        setSize(520, 480);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == btnCancelar) {
            this.dispose();
        } else if(e.getSource() == btnExaminar) {
            // The chooser always starts at C:\ and ignores the current field text; the filter
            // shows only .fdb and .gdb files.
            JFileChooser chooser = new JFileChooser("C:\\");
            chooser.setFileFilter(new FileNameExtensionFilter("Archivos Firebird (*.fdb, *.gdb)", "fdb", "gdb"));
            if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File sel = chooser.getSelectedFile();
                txtRuta.setText(sel.getAbsolutePath());
            }
        } else if(e.getSource() == btnProbarConexion) {
            // A blank path is rejected before any thread starts, leaving the button enabled.
            if(txtRuta.getText().trim().isEmpty()) {
                AppUtils.mostrarMensaje("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            // Disabled until the finally block below, so a second click cannot start a parallel
            // test.
            btnProbarConexion.setEnabled(false);
            Thread t = new Thread(() -> {
                try {
                    String ruta = txtRuta.getText().trim();
                    String user = txtUsuario.getText().trim();
                    String pass = new String(txtContrasena.getPassword());
                    // Assigned in both branches below, so it is always set before getConnection.
                    String jdbcUrl;
                    // Monocaja: conexión local a una copia de la BD
                    if("Monocaja".equals(cmbModo.getSelectedItem())) {
                        // 1. Copiar la BD a un directorio temporal; si falla se usa la ruta original
                        try {
                            // The copy goes to user.home/.isypos/db_tmp under the source file name
                            // and overwrites an earlier copy. For example, a source ending in
                            // CAJA01.FDB becomes db_tmp/CAJA01.FDB. If any step throws, the empty
                            // catch leaves ruta at the original path, and the connection opens the
                            // source file itself.
                            File tempDir = new File(System.getProperty("user.home"), ".isypos" + File.separator + "db_tmp");
                            if(!tempDir.exists()) tempDir.mkdirs();
                            File tempDB = new File(tempDir, new File(ruta).getName());
                            Files.copy(new File(ruta).toPath(), tempDB.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            ruta = tempDB.getAbsolutePath();
                        } catch (Exception ex) {}
                        // 2. Usar la URL genérica 'local'
                        jdbcUrl = "jdbc:firebirdsql:local:" + ruta + "?charSet=utf-8";
                        // The library path is relative to the working directory, with a separator
                        // matching the OS. It is set before getConnection, so it is in place when
                        // the local connection is opened.
                        String fbPath = AppUtils.isWindows() ? "data\\Firebird-3.0" : "data/Firebird-3.0";
                        System.setProperty("jna.library.path", fbPath);
                    } else {
                        // Multicajas requiere conectar con el Servidor de Datos (localhost / 3050)
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + ruta + "?charSet=utf-8";
                    }
                    try (Connection con = DriverManager.getConnection(jdbcUrl, user, pass)) {
                        AppUtils.mostrarNotificacion("Conexión Exitosa", "Se conectó correctamente a " + ruta, 3);
                    } catch (SQLException ex) {
                        // The prefixed message reaches the user through the outer catch, which
                        // also logs the cause.
                        throw new Exception("No se pudo conectar a la base de datos: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportarAspelCajaDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarMensaje("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    // Runs on success and on failure alike, so the test can always be repeated.
                    btnProbarConexion.setEnabled(true);
                }
            });
            t.start();
        } else if(e.getSource() == btnImportar) {
            // Same blank-path guard as the test, with its own message.
            if(txtRuta.getText().trim().isEmpty()) {
                AppUtils.mostrarMensaje("Error", "Debes especificar la ruta de la BD de Aspel CAJA.", 3);
                return;
            }
            btnImportar.setEnabled(false);
            // Read on the event thread before the worker starts, so changing the combo during a
            // running import has no effect on it.
            String presentacion = (String) cmbPresentacion.getSelectedItem();
            Thread t = new Thread(() -> {
                try {
                    // The setup below repeats the test branch, including a fresh temp copy. In
                    // Monocaja mode the import therefore reads a snapshot taken at this click, and
                    // later changes to the source file are not seen.
                    String ruta = txtRuta.getText().trim();
                    String user = txtUsuario.getText().trim();
                    String pass = new String(txtContrasena.getPassword());

                    String jdbcUrl;
                    // Monocaja: conexión local a una copia de la BD
                    if("Monocaja".equals(cmbModo.getSelectedItem())) {
                        // 1. Copiar la BD a un directorio temporal; si falla se usa la ruta original
                        try {
                            File tempDir = new File(System.getProperty("user.home"), ".isypos" + File.separator + "db_tmp");
                            if(!tempDir.exists()) tempDir.mkdirs();
                            File tempDB = new File(tempDir, new File(ruta).getName());
                            Files.copy(new File(ruta).toPath(), tempDB.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            ruta = tempDB.getAbsolutePath();
                        } catch (Exception ex) {}
                        // 2. Usar la URL genérica 'local'
                        jdbcUrl = "jdbc:firebirdsql:local:" + ruta + "?charSet=utf-8";
                        String fbPath = AppUtils.isWindows() ? "data\\Firebird-3.0" : "data/Firebird-3.0";
                        System.setProperty("jna.library.path", fbPath);
                    } else {
                        // Multicajas requiere conectar con el Servidor de Datos (localhost / 3050)
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + ruta + "?charSet=utf-8";
                    }

                    // Steps run in fixed order on one connection: classifications, products,
                    // clients, suppliers, purchases, sales, cash movements, then users. The first
                    // exception aborts the rest; a failing getConnection is not rewrapped here, so
                    // its raw message reaches the error dialog.
                    try (Connection con = DriverManager.getConnection(jdbcUrl, user, pass)) {
                        if(chkDepartamentos.isSelected()) AspelCajaImporter.importClassifications(con);
                        if(chkProductos.isSelected()) AspelCajaImporter.importProducts(con, presentacion);
                        if(chkClientes.isSelected()) AspelCajaImporter.importClients(con);
                        if(chkProveedores.isSelected()) AspelCajaImporter.importSuppliers(con);
                        if(chkCompras.isSelected()) AspelCajaImporter.importPurchases(con);
                        if(chkVentas.isSelected()) AspelCajaImporter.importSales(con);
                        if(chkMovimientos.isSelected()) AspelCajaImporter.importCashMovements(con);
                        if(chkUsuarios.isSelected()) AspelCajaImporter.importUsers(con);
                        
                        // Descargar imágenes de productos importados
                        if(chkProductos.isSelected()) ProductCache.startImageDownload(null);
                        
                        AppUtils.mostrarNotificacion("Importación Finalizada", "Proceso de importación desde Aspel CAJA completado.", 5);
                        // The dialog is closed only after every selected step succeeds; on failure
                        // it stays open, and finally re-enables the button for a retry.
                        dispose();
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportarAspelCajaDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarMensaje("Error en Importación", ex.getMessage(), 8);
                } finally {
                    btnImportar.setEnabled(true);
                }
            });
            t.start();
        }
    }
}
