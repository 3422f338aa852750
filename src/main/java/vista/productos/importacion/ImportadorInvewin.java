/*
 * Collects a Firebird database path, a mode, a user and a password, plus four import checkboxes
 * and a base presentation, and routes four buttons through one actionPerformed: cancel, browse,
 * import and test. Import and test share the same connection setup. In Monocaja mode the .FDB file
 * is first copied into a folder under the user's home and then opened through Jaybird's local
 * protocol with a native library path. In Multicaja mode the path goes to a Firebird server at
 * localhost:3050. Both run on a new thread that keeps their button disabled until a finally block
 * restores it, and the import calls the selected ImportadorInvewin2 steps on one connection.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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
 * Has no class-level logger; each failing thread gets a Logger by class name when it needs one.
 */
public class ImportadorInvewin extends JDialog implements ActionListener {

    /**
     * All four start selected.
     */
    private JCheckBox chkDepartamentos, chkProductos, chkClientes, chkProveedores;
    private JComboBox<String> comboPresentacion;
    /**
     * Only the exact string Monocaja selects the copy-and-local path; any other choice, here
     * Multicaja, uses the server URL.
     */
    private javax.swing.JComboBox<String> comboModo;
    /**
     * The default path is only a starting value; whatever is typed is used as given in both modes.
     */
    private JTextField campoRutaBD, campoUsuario;
    private JPasswordField campoContrasena;
    private JButton btnExaminar;
    private IconButton btnProbarConexion, btnImportar, btnCancelar;

    public ImportadorInvewin(JFrame parent) {
        super(parent, "Importar desde Invewin", true);

        chkDepartamentos = new JCheckBox("Importar Departamentos", true);
        chkProductos = new JCheckBox("Importar Productos", true);
        chkClientes = new JCheckBox("Importar Clientes", true);
        chkProveedores = new JCheckBox("Importar Proveedores", true);

        // Only two presentations are offered here; the choice is passed unchanged to
        // ImportadorInvewin2.importarProductos.
        comboPresentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE"});

        comboModo = new javax.swing.JComboBox<>(new String[]{"Monocaja", "Multicaja"});
        campoRutaBD = new JTextField("C:\\Aei\\Invewin\\IBINVEWIN.FDB");
        btnExaminar = new JButton("...");

        campoUsuario = new JTextField("SYSDBA");
        // Both credential fields are prefilled, so an import can run without the user typing
        // anything.
        campoContrasena = new JPasswordField("masterkey");

        btnProbarConexion = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        btnImportar = new IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancelar = new IconButton("Cancelar", "", "Cerrar ventana");

        // --- ACOMODO DE COMPONENTES ---
        JPanel pnlMain = new JPanel(new BorderLayout(10, 10));
        pnlMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Five rows of two cells, but only four label and field pairs are added, so GridLayout
        // fills 8 cells and leaves the fifth row empty.
        JPanel pnlConexion = new JPanel(new java.awt.GridLayout(5, 2, 5, 5));
        pnlConexion.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (Firebird)"));

        pnlConexion.add(new IconLabel("Modo:"));
        pnlConexion.add(comboModo);

        pnlConexion.add(new IconLabel("Ruta DB (.FDB):"));
        // The path field and the browse button share one grid cell, with the button to the east.
        JPanel pnlRuta = new JPanel(new java.awt.BorderLayout(5, 0));
        pnlRuta.add(campoRutaBD, java.awt.BorderLayout.CENTER);
        pnlRuta.add(btnExaminar, java.awt.BorderLayout.EAST);
        pnlConexion.add(pnlRuta);

        pnlConexion.add(new IconLabel("Usuario:"));
        pnlConexion.add(campoUsuario);

        pnlConexion.add(new IconLabel("Contraseña:"));
        pnlConexion.add(campoContrasena);

        JPanel pnlOpciones = new JPanel(new GridLayout(5, 1, 5, 5));
        pnlOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));

        pnlOpciones.add(chkDepartamentos);
        pnlOpciones.add(chkProductos);
        pnlOpciones.add(chkClientes);
        pnlOpciones.add(chkProveedores);

        JPanel pnlPresentacion = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlPresentacion.add(new IconLabel("Presentación Base: "));
        pnlPresentacion.add(comboPresentacion);
        pnlOpciones.add(pnlPresentacion);

        JPanel pnlCentro = new JPanel(new BorderLayout(5, 5));
        pnlCentro.add(pnlConexion, BorderLayout.NORTH);
        pnlCentro.add(pnlOpciones, BorderLayout.CENTER);

        JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBtns.add(btnProbarConexion);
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

        setSize(470, 420);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Handled first and returns at once; a thread that is already running is not stopped.
        if (e.getSource() == btnCancelar) {
            dispose();
            return;
        }

        if (e.getSource() == btnExaminar) {
            // Starts in the default Invewin folder and shows only .fdb files; if the chooser is
            // cancelled the field keeps its old text.
            javax.swing.JFileChooser fc = new javax.swing.JFileChooser("C:\\Aei\\Invewin");
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Archivos Firebird (*.fdb)", "fdb"));
            if (fc.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                campoRutaBD.setText(file.getAbsolutePath());
            }

        } else if (e.getSource() == btnImportar) {
            // Only the path is validated; user and password may be empty.
            if (campoRutaBD.getText().trim().isEmpty()) {
                AppUtils.mostrarError("Error", "Debes especificar la ruta de la BD Invewin.", 3);
                return;
            }

            btnImportar.setEnabled(false);
            // Unlike the other values, the presentation is read on the event thread before the
            // worker starts.
            String presentacion = (String) comboPresentacion.getSelectedItem();

            new Thread(() -> {
                try {
                    String rutaOriginal = campoRutaBD.getText().trim();
                    String user = campoUsuario.getText().trim();
                    String pass = new String(campoContrasena.getPassword());

                    // Stays empty until one of the two branches below assigns the URL.
                    String jdbcUrl = "";
                    if ("Monocaja".equals(((String) comboModo.getSelectedItem()))) {
                        try {
                            String userHome = System.getProperty("user.home");
                            File dirTemp = new File(userHome, ".isypos" + File.separator + "db_tmp");
                            // The result of mkdirs is not checked; if the folder cannot be
                            // created, the copy below throws and the original path is kept.
                            if (!dirTemp.exists()) dirTemp.mkdirs();

                            // Example: a source ending in IBINVEWIN.FDB is copied to
                            // <home>/.isypos/db_tmp/IBINVEWIN.FDB, and REPLACE_EXISTING overwrites
                            // any earlier copy with the current file.
                            File fileOriginal = new File(rutaOriginal);
                            File fileTemp = new File(dirTemp, fileOriginal.getName());

                            java.nio.file.Files.copy(
                                fileOriginal.toPath(),
                                fileTemp.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING
                            );
                            // Only reached when the copy succeeded, so the connection then opens
                            // the copy rather than the file at the chosen path.
                            rutaOriginal = fileTemp.getAbsolutePath();
                        } catch (Exception exCopia) {
                            // Si la copia falla se usa la ruta original
                        }
                        // The local protocol opens the file inside this process with no server;
                        // charSet=utf-8 sets the connection character set.
                        jdbcUrl = "jdbc:firebirdsql:local:" + rutaOriginal + "?charSet=utf-8";
                        // jna.library.path is a JVM-wide property. It is set to the relative
                        // data/Firebird-3.0 folder using the platform's separator, and it must be
                        // in place before JNA loads the native client at connect time.
                        if (AppUtils.esWindows()) {
                            System.setProperty("jna.library.path", "data\\Firebird-3.0");
                        } else {
                            System.setProperty("jna.library.path", "data/Firebird-3.0");
                        }
                    } else {
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + rutaOriginal + "?charSet=utf-8";
                    }
                    
                    // Steps follow the on-screen order: departments, products, customers,
                    // suppliers. An exception in any step skips the later steps and the image
                    // download, and the try-with-resources block still closes the connection.
                    try (Connection conn = DriverManager.getConnection(jdbcUrl, user, pass)) {
                        if (chkDepartamentos.isSelected()) ImportadorInvewin2.importarClasificaciones(conn);
                        if (chkProductos.isSelected()) ImportadorInvewin2.importarProductos(conn, presentacion);
                        if (chkClientes.isSelected()) ImportadorInvewin2.importarClientes(conn);
                        if (chkProveedores.isSelected()) ImportadorInvewin2.importarProveedores(conn);
                        
                        // Started only after all selected steps have finished, not right after the
                        // product step.
                        if (chkProductos.isSelected()) {
                            ProductCache.startImageDownload(null);
                        }
                        
                        AppUtils.mostrarNotificacion("Importación Finalizada", "Proceso de importación desde Invewin POS completado.", 5);
                        // Reached only on success; after a failure the dialog stays open with the
                        // import button re-enabled.
                        dispose();
                    }
                } catch (Exception ex) {
                    // Logs with a null message, so the log entry carries only the exception and
                    // its stack trace.
                    Logger.getLogger(ImportadorInvewin.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarError("Error en Importación", ex.getMessage(), 8);
                } finally {
                    // Runs on both success and failure, so the button is re-enabled in every case.
                    btnImportar.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == btnProbarConexion) {
            // Same path check as the import branch.
            if (campoRutaBD.getText().trim().isEmpty()) {
                AppUtils.mostrarError("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            btnProbarConexion.setEnabled(false);
            new Thread(() -> {
                try {
                    String rutaOriginal = campoRutaBD.getText().trim();
                    String user = campoUsuario.getText().trim();
                    String pass = new String(campoContrasena.getPassword());
                    String jdbcUrl = "";

                    // Same path and URL logic as the import branch, so a test in Monocaja mode
                    // also copies the file.
                    if ("Monocaja".equals(((String) comboModo.getSelectedItem()))) {
                        try {
                            String userHome = System.getProperty("user.home");
                            File dirTemp = new File(userHome, ".isypos" + File.separator + "db_tmp");
                            if (!dirTemp.exists()) dirTemp.mkdirs();

                            File fileOriginal = new File(rutaOriginal);
                            File fileTemp = new File(dirTemp, fileOriginal.getName());

                            java.nio.file.Files.copy(
                                fileOriginal.toPath(),
                                fileTemp.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING
                            );
                            rutaOriginal = fileTemp.getAbsolutePath();
                        } catch (Exception exCopia) {
                            // Si la copia falla se usa la ruta original
                        }
                        jdbcUrl = "jdbc:firebirdsql:local:" + rutaOriginal + "?charSet=utf-8";
                        if (AppUtils.esWindows()) {
                            System.setProperty("jna.library.path", "data\\Firebird-3.0");
                        } else {
                            System.setProperty("jna.library.path", "data/Firebird-3.0");
                        }
                    } else {
                        jdbcUrl = "jdbc:firebirdsql://localhost:3050/" + rutaOriginal + "?charSet=utf-8";
                    }

                    try (Connection conn = DriverManager.getConnection(jdbcUrl, user, pass)) {
                        // The message names the path actually opened, which in Monocaja mode is
                        // the copy whenever the copy succeeded.
                        AppUtils.mostrarNotificacion("Conexión Exitosa", "Se conectó correctamente a " + rutaOriginal, 3);
                    } catch (SQLException ex) {
                        // Adds a readable prefix to the driver message and keeps the SQLException
                        // as the cause for the log below.
                        throw new Exception("No se pudo conectar a la base de datos: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportadorInvewin.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    // Re-enables the test button whether the connection attempt succeeded or
                    // threw.
                    btnProbarConexion.setEnabled(true);
                }
            }).start();
        }
    }
}
