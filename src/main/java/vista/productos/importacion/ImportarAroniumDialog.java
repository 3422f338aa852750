/*
 * Builds a modal dialog that imports departments, products, customers and suppliers from a SQLite
 * point-of-sale database into this application. The constructor guesses a default path for pos.db,
 * then lays out a path field with a file browser, four import checkboxes and a base-presentation
 * combo, and registers the dialog itself as listener for its four buttons. actionPerformed
 * dispatches on the event source. Browsing only fills the path field. Testing and importing each
 * run on a new thread that opens the database through the importer's openConnection, reports
 * progress through notifications, and re-enables its own button in a finally block.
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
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
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One instance listens to every button, so actionPerformed must compare e.getSource() against each
 * field; a new button needs both a listener registration in the constructor and its own branch
 * there.
 */
public class ImportarAroniumDialog extends JDialog implements ActionListener {
    // Controles de la interfaz gráfica
    private JCheckBox chkDepartamentos;
    private JCheckBox chkProductos;
    private JCheckBox chkClientes;
    private JCheckBox chkProveedores;
    /**
     * The selected string is passed unchanged to importProducts as the base presentation; PIEZA,
     * the first item, is selected by default.
     */
    private JComboBox<String> cmbPresentacion;
    
    // Controles de conexión
    private JTextField txtRuta; // Ruta hacia el archivo pos.db
    private JButton btnExaminar;

    // Botones con icono y tooltip
    private telrotia.IconButton btnProbarConexion;
    private telrotia.IconButton btnImportar;
    private telrotia.IconButton btnCancelar;

    /**
     * Passing true makes the dialog modal, blocking input to the parent while it is shown.
     */
    public ImportarAroniumDialog(JFrame parent) {
        super(parent, "Importar desde Aronium POS", true);

        chkDepartamentos = new JCheckBox("Importar Departamentos / Grupos", true);
        chkProductos = new JCheckBox("Importar Productos", true);
        chkClientes = new JCheckBox("Importar Clientes", true);
        chkProveedores = new JCheckBox("Importar Proveedores", true);
        cmbPresentacion = new JComboBox<>(new String[] { "PIEZA", "PAQUETE" });

        // Ruta por defecto de la base de datos de Aronium (pos.db)
        String rutaDefecto = null;
        // Intentar rutas habituales de Aronium dentro de LOCALAPPDATA
        String localAppData = System.getenv("LOCALAPPDATA");
        // Candidates are tried in order and the first file that exists becomes the default; an
        // unset or empty LOCALAPPDATA skips this pass entirely.
        if(localAppData != null && !localAppData.isEmpty()) {
            String[] rutasAronium = { 
                localAppData + "\\Aronium\\Data\\pos.db", 
                localAppData + "\\Aronium\\pos.db",
                localAppData + "\\Aronium\\Aronium.Storage.Local\\pos.db" 
            };
            for(String r : rutasAronium) {
                if (new File(r).exists()) {
                    rutaDefecto = r;
                    break;
                }
            }
        }
        // Second pass over fixed Windows locations built from user.name, plus one user.home path
        // written with forward slashes; for example, if only the ProgramData candidate exists,
        // that path becomes the default.
        if(rutaDefecto == null) {
            // Buscar en otras ubicaciones conocidas
            String userHome = System.getProperty("user.home");
            String[] rutasAlternas = { 
                "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aronium\\Data\\pos.db",
                "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aronium\\pos.db",
                "C:\\ProgramData\\Aronium\\Data\\pos.db",
                "C:\\Program Files\\Aronium\\Data\\pos.db",
                "C:\\Program Files (x86)\\Aronium\\Data\\pos.db",
                userHome + "/.local/share/Aronium/Data/pos.db"
            };
            for(String r : rutasAlternas) {
                if(new File(r).exists()) {
                    rutaDefecto = r;
                    break;
                }
            }
            // When no candidate exists the field still gets a non-null guess, preferring the
            // LOCALAPPDATA form, so txtRuta never starts empty; nothing checks afterwards that
            // this guessed file exists.
            if(rutaDefecto == null) {
                // Si no se encuentra el archivo, al menos apuntar a la ruta probable
                if(localAppData != null && !localAppData.isEmpty()) {
                    rutaDefecto = localAppData + "\\Aronium\\Data\\pos.db";
                } else {
                    rutaDefecto = "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aronium\\Data\\pos.db";
                }
            }
        }

        txtRuta = new JTextField(rutaDefecto);
        btnExaminar = new JButton("...");
        btnProbarConexion = new telrotia.IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        btnImportar = new telrotia.IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancelar = new telrotia.IconButton("Cancelar", "", "Cerrar ventana");

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Panel Conexión
        JPanel panelConexion = new JPanel(new GridLayout(1, 2, 5, 5));
        panelConexion.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (SQLite)"));
        panelConexion.add(new telrotia.IconLabel("Ruta DB (pos.db):"));
        
        JPanel panelRuta = new JPanel(new BorderLayout(5, 0));
        panelRuta.add(txtRuta, BorderLayout.CENTER);
        panelRuta.add(btnExaminar, BorderLayout.EAST);
        panelConexion.add(panelRuta);
        
        // Panel Opciones
        JPanel panelOpciones = new JPanel(new GridLayout(5, 1, 5, 5));
        panelOpciones.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        panelOpciones.add(chkDepartamentos);
        panelOpciones.add(chkProductos);
        panelOpciones.add(chkClientes);
        panelOpciones.add(chkProveedores);
        
        JPanel panelPresentacion = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panelPresentacion.add(new telrotia.IconLabel("Presentación Base: "));
        panelPresentacion.add(cmbPresentacion);
        // The presentation row is the fifth cell of the 5x1 grid, below the four checkboxes.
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

        // The size is fixed and the dialog cannot be resized, so adding rows to the grids needs
        // these dimensions changed too.
        setSize(470, 370);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reference comparison is enough because each button is a distinct field created once in
        // the constructor.
        if(e.getSource() == btnCancelar) {
            this.dispose();
        } else if(e.getSource() == btnExaminar) {
            // Seleccionar pos.db
            String dirPath = txtRuta.getText().trim();
            // The chooser opens in the folder of the current path only when that file exists; a
            // blank or missing path falls back to the C:\ root. For example, an existing
            // D:\pos\pos.db opens the chooser in D:\pos.
            File currentDir = null;
            if(!dirPath.isEmpty()) {
                File f = new File(dirPath);
                if(f.exists()) currentDir = f.getParentFile();
            }
            if(currentDir == null) currentDir = new File("C:\\");
            
            JFileChooser chooser = new JFileChooser(currentDir);
            chooser.setFileFilter(new FileNameExtensionFilter("Bases de Datos SQLite (*.db, *.sqlite, *.sqlite3, *.db3)", "db", "sqlite", "sqlite3", "db3"));
            // Only an approved selection replaces the field; cancelling keeps the previous path.
            if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File sel = chooser.getSelectedFile();
                txtRuta.setText(sel.getAbsolutePath());
            }
        } else if(e.getSource() == btnProbarConexion) {
            // A blank or whitespace-only path is rejected before any thread starts, so the button
            // stays enabled.
            if(txtRuta.getText().trim().isEmpty()) {
                AppUtils.mostrarMensaje("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            // Disabled before the worker starts, so repeated clicks cannot launch overlapping
            // tests; the finally block re-enables it on both success and failure.
            btnProbarConexion.setEnabled(false);
            Thread thread = new Thread(() -> {
            try {
                String ruta = txtRuta.getText().trim();
                try (Connection studioCon = AroniumImporter.openConnection(ruta)) {
                    int tablas = 0;
                    try (Statement stmt = studioCon.createStatement();
                         ResultSet rs = stmt.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'")) {
                        // sqlite_master holds one row per schema object, and filtering on
                        // type='table' counts only tables; a file that opens but has no tables
                        // reports 0 instead of failing.
                        if(rs.next()) tablas = rs.getInt(1);
                    }
                    AppUtils.mostrarNotificacion("Conexión Exitosa", "Se conectó correctamente a " + new File(ruta).getName() + " (" + tablas + " tablas detectadas)", 3);
                } catch (Exception ex) {
                    // Any failure from opening or querying is rewrapped with a prefix; the outer
                    // catch then logs it and shows the message, so every error takes one path.
                    throw new Exception("No se pudo conectar a la base de datos: " + ex.getMessage(), ex);
                }
                } catch (Exception ex) {
                    Logger.getLogger(ImportarAroniumDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarMensaje("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    btnProbarConexion.setEnabled(true);
                }});
            thread.start();
        } else if(e.getSource() == btnImportar) {
            // Same blank-path check as the test branch; no worker starts on failure.
            if(txtRuta.getText().trim().isEmpty()) {
                AppUtils.mostrarMensaje("Error", "La ruta de la base de datos es requerida.", 3);
                return;
            }
            btnImportar.setEnabled(false);
            Thread thread = new Thread(() -> {
                // Read once before connecting, so every product imported in this run gets the same
                // base presentation.
                String presentacion = (String) cmbPresentacion.getSelectedItem();
                try{
                    String ruta = txtRuta.getText().trim();
                    // Shown before openConnection, so a slow or failing open follows this message.
                    AppUtils.mostrarNotificacion("Conectando...", "Estableciendo conexión con Aronium POS", 2);
                    // Validar conexión con try-with-resources para cerrar la conexión automáticamente al terminar
                    try (Connection studioCon = AroniumImporter.openConnection(ruta)) {
                        AppUtils.mostrarNotificacion("Conectado", "Conexión a base de datos establecida correctamente.", 3);
                        // Iniciar importaciones seleccionadas
                        if(chkDepartamentos.isSelected()) AroniumImporter.importCategories(studioCon);
                        if(chkClientes.isSelected()) AroniumImporter.importCustomers(studioCon);
                        if(chkProveedores.isSelected()) AroniumImporter.importSuppliers(studioCon);
                        if(chkProductos.isSelected()) AroniumImporter.importProducts(studioCon, presentacion);
                        // Descargar imágenes de productos importados
                        if(chkProductos.isSelected()) ProductCache.startImageDownload(null);
                        
                        // Reached only when every selected step returned normally; the dialog
                        // stays open afterwards.
                        AppUtils.mostrarNotificacion("Importación Completa", "El proceso de importación desde Aronium ha finalizado exitosamente.", 4);
                    } catch (Exception ex) {
                        // The prefixed message is what the outer catch shows to the user.
                        throw new Exception("Error durante la importación: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportarAroniumDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.mostrarMensaje("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Runs on every outcome, so the import can be retried after an error.
                    btnImportar.setEnabled(true);
                }
            });
            thread.start();
        }
    }
}
