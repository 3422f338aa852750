/*
 * A modal dialog that collects MySQL connection settings and import options, and runs either a
 * connection test or an import from a UniCenta/Chromis database on a new background thread. Both
 * actions first require a non-blank host and database name. Each action disables its own button
 * while it runs and enables it again in a finally block. An import opens one connection and passes
 * it to each selected UnicentaImporter step. Results and errors are reported through AppUtils
 * notifications, and failures are also logged.
 */
package vista.productos.importacion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.ArrayList;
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
 * The dialog is the single listener for all three buttons, and actionPerformed tells them apart by
 * comparing the event source by reference.
 */
public class UniCentaImportDialog extends JDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger(UniCentaImportDialog.class.getName());

    /**
     * All three boxes start checked, so a fresh dialog imports every group unless the user clears
     * some.
     */
    private JCheckBox chkCategory, chkProduct, chkCustomer;
    /**
     * The chosen string is passed unchanged to the product import as the base presentation.
     */
    private JComboBox<String> cbPresentacion;
    private JTextField txtHost, txtPort, txtUser;
    private JPasswordField txtPass;
    private JComboBox<String> cbDbName;
    
    private IconButton btnTestConn, btnImport, btnCancel;

    public UniCentaImportDialog(JFrame parent) {
        super(parent, "Importar desde UniCenta / Chromis POS", true);
        
        // Inicialización de Componentes
        chkCategory = new JCheckBox("Importar Categorías", true);
        chkProduct = new JCheckBox("Importar Productos y Precios", true);
        chkCustomer = new JCheckBox("Importar Clientes", true);
        cbPresentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});
        
        txtHost = new JTextField("localhost");
        txtPort = new JTextField("3306");
        txtUser = new JTextField("root");
        txtPass = new JPasswordField("");
        cbDbName = new JComboBox<>(new String[]{"unicentaopos", "chromispos", "openbravopos", "unicenta"});
        // Being editable lets the user type a database name that is not in the list.
        // getSelectedItem then returns the typed text, which is why both actions trim it and check
        // it for null or blank.
        cbDbName.setEditable(true);
        
        btnTestConn = new IconButton("Probar Conexión", "", "Verificar conexión al servidor MySQL");
        btnImport = new IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancel = new IconButton("Cancelar", "", "Cerrar ventana");

        // Layout Principal
        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Panel de Conexión (Host, User, DB)
        JPanel pConn = new JPanel(new GridLayout(5, 2, 5, 5));
        pConn.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (MySQL)"));
        pConn.add(new IconLabel("Servidor (Host):")); pConn.add(txtHost);
        pConn.add(new IconLabel("Puerto:")); pConn.add(txtPort);
        pConn.add(new IconLabel("Usuario:")); pConn.add(txtUser);
        pConn.add(new IconLabel("Contraseña:")); pConn.add(txtPass);
        pConn.add(new IconLabel("Base de Datos:")); pConn.add(cbDbName);

        // Panel de Opciones
        JPanel pOpts = new JPanel(new GridLayout(4, 1, 5, 5));
        pOpts.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        pOpts.add(chkCategory);
        pOpts.add(chkProduct);
        pOpts.add(chkCustomer);
        
        JPanel pPres = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pPres.add(new IconLabel("Presentación Base: "));
        pPres.add(cbPresentacion);
        pOpts.add(pPres);

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.add(pConn, BorderLayout.NORTH);
        center.add(pOpts, BorderLayout.CENTER);

        // Panel de Botones
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pButtons.add(btnTestConn);
        pButtons.add(btnImport);
        pButtons.add(btnCancel);

        main.add(center, BorderLayout.CENTER);
        main.add(pButtons, BorderLayout.SOUTH);

        this.add(main);
        
        // Listeners
        btnTestConn.addActionListener(this);
        btnImport.addActionListener(this);
        btnCancel.addActionListener(this);

        this.setSize(440, 480);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnCancel) {
            dispose();
        } 
        else if (e.getSource() == btnTestConn) {
            String host = txtHost.getText().trim();
            String port = txtPort.getText().trim();
            String dbName = (String) cbDbName.getSelectedItem();
            
            // Only host and database are validated. Port, user and password go through as typed,
            // so a blank port reaches openMariaDb as an empty string.
            if (host.isEmpty() || dbName == null || dbName.trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }
            
            // The button is disabled before the thread starts, so a second click cannot launch a
            // parallel test. The finally block turns it back on after success or failure.
            btnTestConn.setEnabled(false);
            new Thread(() -> {
                try {
                    String user = txtUser.getText().trim();
                    String pass = new String(txtPass.getPassword());
                    
                    // Opening the connection is the whole test. Try-with-resources closes it as
                    // soon as the success notice is shown.
                    try (Connection conn = UnicentaImporter.openMariaDb(host, port, dbName.trim(), user, pass)) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + dbName, 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    // The exception message is shown for 8 seconds, longer than the 3-second
                    // success notice.
                    AppUtils.showErrorNotification("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    btnTestConn.setEnabled(true);
                }
            }).start();
        }
        else if (e.getSource() == btnImport) {
            String host = txtHost.getText().trim();
            String port = txtPort.getText().trim();
            String dbName = (String) cbDbName.getSelectedItem();

            if (host.isEmpty() || dbName == null || dbName.trim().isEmpty()) {
                AppUtils.showErrorNotification("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }

            btnImport.setEnabled(false);
            new Thread(() -> {
                // Variable final local para la presentación seleccionada
                String pres = (String) cbPresentacion.getSelectedItem();
                try {
                    String user = txtUser.getText().trim();
                    String pass = new String(txtPass.getPassword());
                    
                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con UniCenta", 2);
                    
                    try (Connection conn = UnicentaImporter.openMariaDb(host, port, dbName.trim(), user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando migración desde " + dbName, 3);
                        
                        // Steps run in the order categories, customers, products, each only if its
                        // box is checked. An exception in any step skips the remaining steps and
                        // the completion notice and goes straight to the error notification.
                        if (chkCategory.isSelected()) {
                            UnicentaImporter.importUnicentaCategories(conn);
                        }
                        if (chkCustomer.isSelected()) {
                            UnicentaImporter.importUnicentaClients(conn);
                        }
                        if (chkProduct.isSelected()) {
                            UnicentaImporter.importUnicentaProducts(conn, pres);
                            // The image download starts only after products were imported. Casting
                            // null to ArrayList fixes the argument's static type for method
                            // resolution.
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        
                        // After a successful import the dialog stays open. Only Cancel closes it.
                        AppUtils.showNotification("Importación Completa", "El proceso de importación desde UniCenta oPOS ha finalizado exitosamente.", 4);
                    }
                    
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    AppUtils.showErrorNotification("Error de Importación", ex.getMessage(), 8);
                } finally {
                    btnImport.setEnabled(true);
                }
            }).start();
        }
    }
}
