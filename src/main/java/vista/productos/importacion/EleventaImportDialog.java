/*
 * Shows a modal form for connecting to an Eleventa Firebird database and importing the chosen
 * kinds of data through ImportadorEleventa. On construction it probes two lists of install
 * locations to preselect a mode (Monocaja or Multicaja) and a path. A listener on the mode box
 * swaps the path while it still points at the other product's folder. The test and import buttons
 * each start a worker thread that reads the form, opens a connection with conectar inside
 * try-with-resources, and re-enables its button in finally. conectar tries up to three routes in
 * order: a server connection on localhost port 3050 in Multicaja mode, an embedded local
 * connection to a temporary copy of the file, and a server connection in Monocaja mode.
 */
package vista.productos.importacion;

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
import java.util.ArrayList;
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

import api.AppUtils;
import api.ProductCache;
import telrotia.IconButton;
import telrotia.IconLabel;

public class EleventaImportDialog extends JDialog implements ActionListener {
    // Checkbox para cada tipo de dato
    private JCheckBox importarDepartamentos;
    private JCheckBox importarProductos;
    private JCheckBox importarClientes;
    private JCheckBox importarProveedores;
    private JCheckBox importarCompras;
    private JCheckBox importarVentas;
    private JCheckBox importarMovimientosCaja;
    private JCheckBox importarCortesCaja;
    private JCheckBox importarUsuarios;
    /**
     * Only PIEZA and PAQUETE are offered; the chosen value is passed to
     * ImportadorEleventa.importarProductos.
     */
    private JComboBox<String> presentacion;
    
    // Configuración de conexión
    private JComboBox<String> modo;
    /**
     * Created in the constructor's path-detection branches rather than next to the other fields;
     * each of the three branches assigns it.
     */
    private JTextField rutaBaseDatos;
    private JButton botonExaminar;
    private JTextField campoUsuario;
    private JPasswordField campoPassword;
    
    // Botones
    private IconButton botonProbarConexion;
    private IconButton botonImportar;
    private IconButton botonCancelar;
    
    // Rutas predeterminadas de las bases de datos de Eleventa
    private static final String[] rutasMultiCaja = {
        "C:\\Program Files (x86)\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
        "C:\\Program Files\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
        "C:\\Archivos de programa (x86)\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
        "C:\\Archivos de programa\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
        "C:\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
        "D:\\AbarrotesMultiCaja\\db\\PDVDATA.FDB"
    };

    /**
     * Searched in array order, so the first file found wins; index 0 is the fallback text when
     * none exists.
     */
    private static final String[] rutasPdv = {
        "C:\\Program Files (x86)\\AbarrotesPDV\\db\\PDVDATA.FDB",
        "C:\\Program Files\\AbarrotesPDV\\db\\PDVDATA.FDB",
        "C:\\Archivos de programa (x86)\\AbarrotesPDV\\db\\PDVDATA.FDB",
        "C:\\Archivos de programa\\AbarrotesPDV\\db\\PDVDATA.FDB",
        "C:\\AbarrotesPDV\\db\\PDVDATA.FDB",
        "D:\\AbarrotesPDV\\db\\PDVDATA.FDB"
    };

    public EleventaImportDialog(JFrame parent) {
        super(parent, "Importar desde Eleventa", true);
        
        // Opciones de importación
        importarDepartamentos = new JCheckBox("Importar Departamentos", true);
        importarProveedores = new JCheckBox("Importar Proveedores", true);
        importarClientes = new JCheckBox("Importar Clientes y Datos Fiscales", true);
        importarProductos = new JCheckBox("Importar Productos", true);
        importarCompras = new JCheckBox("Importar Compras (Recepciones de Mercancía)", true);
        importarVentas = new JCheckBox("Importar Ventas, Créditos y Abonos", true);
        importarMovimientosCaja = new JCheckBox("Importar Movimientos de Caja (Entradas y Salidas)", true);
        importarCortesCaja = new JCheckBox("Importar Cortes de Turno y Caja", true);
        importarUsuarios = new JCheckBox("Importar Usuarios y Cajeros", true);
        presentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE"});
        
        // The mode is preselected from the files found: only the MultiCaja file gives Multicaja
        // with that path; any PDV file gives Monocaja even if MultiCaja also exists; neither gives
        // Monocaja with rutasPdv[0], a path that does not exist on that machine.
        modo = new JComboBox<>(new String[]{"Monocaja", "Multicaja"});
        String rutaMulti = buscarArchivoExistente(rutasMultiCaja);
        String rutaPdv = buscarArchivoExistente(rutasPdv);
        
        if (rutaMulti != null && rutaPdv == null) {
            modo.setSelectedItem("Multicaja");
            rutaBaseDatos = new JTextField(rutaMulti);
        } else if (rutaPdv != null) {
            modo.setSelectedItem("Monocaja");
            rutaBaseDatos = new JTextField(rutaPdv);
        } else {
            modo.setSelectedItem("Monocaja");
            rutaBaseDatos = new JTextField(rutasPdv[0]);
        }
        botonExaminar = new JButton("...");
        // These values are read when a connection is made, so edits apply to the next test or
        // import.
        campoUsuario = new JTextField("SYSDBA");
        campoPassword = new JPasswordField("masterkey");
        
        botonProbarConexion = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        botonImportar = new IconButton("Importar", "", "Inicia el proceso de importación");
        botonCancelar = new IconButton("Cancelar", "", "Cerrar ventana");

        // Configuración del layout
        JPanel principal = new JPanel(new BorderLayout(10, 10));
        principal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // Panel de configuración de conexión
        JPanel panelConexion = new JPanel(new GridLayout(5, 2, 5, 5));
        panelConexion.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (Firebird)"));
        
        panelConexion.add(new IconLabel("Modo:"));
        panelConexion.add(modo);
        
        panelConexion.add(new IconLabel("Ruta DB (.FDB):"));
        JPanel panelRuta = new JPanel(new BorderLayout(5, 0));
        panelRuta.add(rutaBaseDatos, BorderLayout.CENTER);
        panelRuta.add(botonExaminar, BorderLayout.EAST);
        panelConexion.add(panelRuta);
        
        panelConexion.add(new IconLabel("Usuario:"));
        panelConexion.add(campoUsuario);
        
        panelConexion.add(new IconLabel("Contraseña:"));
        panelConexion.add(campoPassword);
        
        // Panel de opciones
        JPanel panelOpciones = new JPanel(new GridLayout(10, 1, 5, 4));
        // Ten rows: nine checkboxes plus the presentation row added after them.
        panelOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        panelOpciones.add(importarDepartamentos);
        panelOpciones.add(importarProveedores);
        panelOpciones.add(importarClientes);
        panelOpciones.add(importarProductos);
        panelOpciones.add(importarCompras);
        panelOpciones.add(importarVentas);
        panelOpciones.add(importarMovimientosCaja);
        panelOpciones.add(importarCortesCaja);
        panelOpciones.add(importarUsuarios);
        
        // Panel de presentación
        JPanel funiforme = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        funiforme.add(new IconLabel("Presentación Base: "));
        funiforme.add(presentacion);
        panelOpciones.add(funiforme);
        
        // Panel central con las opciones
        JPanel panelCentro = new JPanel(new BorderLayout(5, 5));
        panelCentro.add(panelConexion, BorderLayout.NORTH);
        panelCentro.add(panelOpciones, BorderLayout.CENTER);
        
        // Botones en el panel inferior
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(botonProbarConexion);
        panelBotones.add(botonImportar);
        panelBotones.add(botonCancelar);
        
        principal.add(panelCentro, BorderLayout.CENTER);
        principal.add(panelBotones, BorderLayout.SOUTH);
        
        add(principal);
        
        // Agregar listeners
        botonExaminar.addActionListener(this);
        botonProbarConexion.addActionListener(this);
        botonImportar.addActionListener(this);
        botonCancelar.addActionListener(this);
        
        // Actualizar ruta predeterminada cuando cambia el modo
        modo.addActionListener(e -> {
            // The path is replaced only when it is empty or still names the other product's
            // folder, so a custom path survives a mode change. For example, switching to Multicaja
            // with C:\AbarrotesPDV\db\PDVDATA.FDB (which matches "abarrotespdv" after lowercasing)
            // gives the first existing MultiCaja path or rutasMultiCaja[0], while
            // D:\backup\PDVDATA.FDB is left as it is.
            String modoSeleccionado = (String) modo.getSelectedItem();
            String rutaActual = rutaBaseDatos.getText().trim();
            if ("Multicaja".equals(modoSeleccionado)) {
                if (rutaActual.isEmpty() || rutaActual.toLowerCase().contains("abarrotespdv")) {
                    String encontrada = buscarArchivoExistente(rutasMultiCaja);
                    rutaBaseDatos.setText(encontrada != null ? encontrada : rutasMultiCaja[0]);
                }
            } else {
                if (rutaActual.isEmpty() || rutaActual.toLowerCase().contains("abarrotesmulticaja")) {
                    String encontrada = buscarArchivoExistente(rutasPdv);
                    rutaBaseDatos.setText(encontrada != null ? encontrada : rutasPdv[0]);
                }
            }
        });
        
        // Configurar tamaño y comportamiento de la ventana
        setSize(500, 620);
        setLocationRelativeTo(parent);
        setResizable(false);
    }
    
    /**
     * Busca el primer archivo existente en la lista de rutas.
     */
    private static String buscarArchivoExistente(String[] rutas) {
        // isFile skips a directory with a matching name. The array order sets the priority, and
        // null means nothing was found, so callers then fall back to element 0.
        for (String ruta : rutas) {
            File f = new File(ruta);
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == botonCancelar) {
            dispose();
        } else if (e.getSource() == botonExaminar) {
            // Abrir diálogo para seleccionar archivo .FDB
            JFileChooser fileChooser = new JFileChooser("C:\\");
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Archivos Firebird (*.fdb)", "fdb");
            fileChooser.setFileFilter(filter);
            
            int result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                rutaBaseDatos.setText(selectedFile.getAbsolutePath());
            }
        } else if (e.getSource() == botonImportar) {
            // Si no hay ruta de base de datos, no continuar
            if (rutaBaseDatos.getText().trim().isEmpty()) {
                // An empty path is rejected before the button is disabled, so no thread starts.
                AppUtils.showError("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            
            // Deshabilitar el botón de importar para evitar múltiples clics
            botonImportar.setEnabled(false);
            
            // Iniciar la importación en un hilo separado para no bloquear la UI
            Thread tarea = new Thread(() -> {
                // All form values are read at the start of the worker thread and used for the
                // whole import.
                String pres = (String) presentacion.getSelectedItem();
                try {
                    String rutaFisica = rutaBaseDatos.getText().trim();
                    String usuario = campoUsuario.getText().trim();
                    // getPassword returns a char array, which is turned into a String because
                    // DriverManager takes the password as a String.
                    String clave = new String(campoPassword.getPassword());
                    String modoEleventa = (String) modo.getSelectedItem();

                    AppUtils.showInfo("Conectando...", "Estableciendo conexión con Eleventa", 2);

                    // Conectar con el driver jdbc:firebirdsql
                    try (Connection con = conectar(rutaFisica, modoEleventa, usuario, clave)) {
                        // From here, steps run in a fixed order (departments, suppliers, clients,
                        // products, purchases, sales, cash movements, cash cuts, users), each only
                        // when checked; an exception from any step skips all later ones.
                        AppUtils.showInfo("Conectado", "Conexión a base de datos establecida correctamente.", 3);
                        
                        // Importar departamentos
                        if (importarDepartamentos.isSelected()) {
                            ImportadorEleventa.importarDepartamentos(con);
                        }
                        
                        // Importar proveedores
                        if (importarProveedores.isSelected()) {
                            ImportadorEleventa.importarProveedores(con);
                        }
                        
                        // Importar clientes
                        if (importarClientes.isSelected()) {
                            ImportadorEleventa.importarClientes(con);
                        }
                        
                        // Importar productos
                        if (importarProductos.isSelected()) {
                            ImportadorEleventa.importarProductos(con, pres);
                        }
                        
                        // Importar compras
                        if (importarCompras.isSelected()) {
                            ImportadorEleventa.importarCompras(con);
                        }
                        
                        // Importar ventas
                        if (importarVentas.isSelected()) {
                            ImportadorEleventa.importarVentas(con);
                        }
                        
                        // Importar movimientos de caja
                        if (importarMovimientosCaja.isSelected()) {
                            ImportadorEleventa.importarMovimientosCaja(con);
                        }
                        
                        // Importar cortes de caja
                        if (importarCortesCaja.isSelected()) {
                            ImportadorEleventa.importarCortesCaja(con);
                        }
                        
                        // Importar usuarios
                        if (importarUsuarios.isSelected()) {
                            ImportadorEleventa.importarUsuarios(con);
                        }
                        
                        // Si se importaron productos, actualizar la caché de productos
                        if (importarProductos.isSelected()) {
                            // Called once, after all selected steps, and only when products were
                            // selected; the null is cast to ArrayList to pick that overload.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        
                        // Mostrar mensaje de éxito
                        AppUtils.showInfo("Importación Completa", 
                            "El proceso de importación ha finalizado exitosamente.", 4);
                    } catch (SQLException ex) {
                        // SQLExceptions from connecting, from any step or from closing the
                        // connection are rethrown with this prefix; other exceptions reach the
                        // outer catch unchanged.
                        throw new Exception("Error durante la importación: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    // The user sees the message, including any prefix added above, while the full
                    // trace is logged.
                    Logger.getLogger(EleventaImportDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {    
                    // Restaurar interfaz
                    botonImportar.setEnabled(true);
                }
            });
            
            tarea.start();
        } else if (e.getSource() == botonProbarConexion) {
            // Lógica para probar la conexión a la base de datos
            if (rutaBaseDatos.getText().trim().isEmpty()) {
                AppUtils.showError("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            
            botonProbarConexion.setEnabled(false);
            
            // Probar conexión en un hilo separado
            Thread tarea = new Thread(() -> {
                try {
                    // Read on the worker thread, just as the import does, so both buttons connect
                    // with the same values.
                    String rutaFisica = rutaBaseDatos.getText().trim();
                    String usuario = campoUsuario.getText().trim();
                    String clave = new String(campoPassword.getPassword());
                    String modoEleventa = (String) modo.getSelectedItem();
                    
                    // Probar conexión
                    try (Connection con = conectar(rutaFisica, modoEleventa, usuario, clave)) {
                        AppUtils.showInfo("Conexión Exitosa", 
                            "Se conectó correctamente a " + rutaFisica, 3);
                    } catch (Exception ex) {
                        // Any failure to open or close the connection is rethrown with this
                        // prefix, so the user sees why the connection failed.
                        throw new Exception("No se pudo conectar a la base de datos: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(EleventaImportDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    // Restored in finally so a failed test can be retried at once.
                    botonProbarConexion.setEnabled(true);
                }
            });
            
            tarea.start();
        }
    }
    
    /**
     * Abre una conexión a la base de datos Firebird usando jdbc:firebirdsql.
     */
    private static Connection conectar(String rutaFisica, String modoEleventa, String usuario, String clave) throws SQLException {
        // 1. En modo Multicaja: servidor Firebird en el puerto 3050
        if ("Multicaja".equals(modoEleventa)) {
            // In Multicaja mode the server is tried first; its failure is only logged at INFO
            // level and control falls through to the local route, so the caller never receives
            // that first error.
            try {
                // The URL joins host, port and file path, and charSet makes the driver decode text
                // as ISO-8859-1.
                String dbUrlServer = "jdbc:firebirdsql://localhost:3050/" + rutaFisica + "?charSet=ISO-8859-1";
                return DriverManager.getConnection(dbUrlServer, usuario, clave);
            } catch (Exception ex) {
                Logger.getLogger(EleventaImportDialog.class.getName()).log(Level.INFO, "Servicio Firebird 3050 no disponible, intentando modo embebido local...");
            }
        }
        
        // 2. Modo local / embebido sobre una copia del .FDB en un directorio temporal
        try {
            // The database is copied into .isypos/db_tmp under the user's home, so the local
            // connection below opens the copy rather than the file at the entered path.
            String userHome = System.getProperty("user.home");
            File tmpDir = new File(userHome, ".isypos" + File.separator + "db_tmp");
            if (!tmpDir.exists()) tmpDir.mkdirs();
            
            // Both products name their file PDVDATA.FDB, so the prefix keeps their copies apart.
            // For example, Monocaja mode with D:\AbarrotesMultiCaja\db\PDVDATA.FDB contains
            // "multicaja" and gives multicaja_PDVDATA.FDB.
            String prefix = "Multicaja".equals(modoEleventa) || rutaFisica.toLowerCase().contains("multicaja") ? "multicaja_" : "monocaja_";
            File dbCopy = new File(tmpDir, prefix + new File(rutaFisica).getName());
            // REPLACE_EXISTING refreshes the copy on every call, so each connection sees the
            // current contents of the source.
            Files.copy(new File(rutaFisica).toPath(), dbCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // rutaFisica is reassigned only after the copy succeeds; on any failure the catch
            // below keeps the original path for the local and server attempts.
            rutaFisica = dbCopy.getAbsolutePath();
        } catch (Exception ex) {
            // Si la copia falla se usa la ruta original
        }
        
        // The relative folder is resolved against the working directory, and the property is
        // process-wide and set again on every call before the local connection is made.
        String nativeLibPath = AppUtils.isWindows() ? "data\\Firebird-2.5" : "data/Firebird-2.5";
        System.setProperty("jna.library.path", nativeLibPath);
        String dbUrlLocal = "jdbc:firebirdsql:local:" + rutaFisica + "?charSet=ISO-8859-1";
        try {
            return DriverManager.getConnection(dbUrlLocal, usuario, clave);
        } catch (Exception exLocal) {
            // 3. En modo Monocaja, intentar el servidor Firebird en el puerto 3050
            if ("Monocaja".equals(modoEleventa)) {
                // Last resort in Monocaja mode; it uses the copy's path if the copy succeeded, and
                // its SQLException goes to the caller.
                String dbUrlServer = "jdbc:firebirdsql://localhost:3050/" + rutaFisica + "?charSet=ISO-8859-1";
                return DriverManager.getConnection(dbUrlServer, usuario, clave);
            }
            // In Multicaja mode the local error is the one the caller receives, because the
            // earlier server failure was only logged.
            throw exLocal;
        }
    }
}
