/*
 * A modal dialog that imports categories, suppliers, customers and products from a Zindey database
 * over MySQL through DatabaseImporter2. The database name is a plain text field, and neither
 * action validates the inputs before connecting. Cancel disposes the dialog. Test and Import each
 * disable their button, do their work on a new thread, and enable the button again in finally. A
 * successful import also closes the dialog.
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
 * One listener serves all three buttons, and the handler branches on which button fired the event.
 */
public class ZindeyImportDialog extends JDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger(ZindeyImportDialog.class.getName());
    
    /**
     * All four boxes start checked. Supplier import exists only in this dialog.
     */
    private JCheckBox chkCategory, chkSupplier, chkProduct, chkCustomer;
    private JComboBox<String> cbPresentacion;
    private JTextField txtHost, txtPort, txtUser, txtDb;
    private JPasswordField txtPass;
    private IconButton btnTestConn, btnImport, btnCancel;

    public ZindeyImportDialog(JFrame parent) {
        super(parent, "Importar desde Zindey Punto de Venta", true);
        
        // Inicialización de componentes
        chkCategory = new JCheckBox("Importar Categorías / Departamentos", true);
        chkSupplier = new JCheckBox("Importar Proveedores", true);
        chkProduct = new JCheckBox("Importar Productos y Precios", true);
        chkCustomer = new JCheckBox("Importar Clientes", true);
        
        cbPresentacion = new JComboBox<>(new String[]{"PIEZA", "PAQUETE", "KG", "LITRO"});
        
        txtHost = new JTextField("localhost");
        txtPort = new JTextField("3306");
        txtUser = new JTextField("root");
        txtPass = new JPasswordField("");
        // The default database name can be edited. It is passed trimmed but unchecked, so a blank
        // entry goes straight to connectMariaDb.
        txtDb = new JTextField("zindey");
        
        btnTestConn = new IconButton("Probar Conexión", "", "Verificar conexión al servidor MySQL");
        btnImport = new IconButton("Importar", "", "Inicia el proceso de importación");
        btnCancel = new IconButton("Cancelar", "", "Cerrar ventana");

        // Layout Principal
        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Panel de Conexión (MySQL)
        JPanel pConn = new JPanel(new GridLayout(5, 2, 5, 5));
        pConn.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (MySQL)"));
        pConn.add(new IconLabel("Servidor (Host):")); pConn.add(txtHost);
        pConn.add(new IconLabel("Puerto:")); pConn.add(txtPort);
        pConn.add(new IconLabel("Usuario:")); pConn.add(txtUser);
        pConn.add(new IconLabel("Contraseña:")); pConn.add(txtPass);
        pConn.add(new IconLabel("Base de Datos:")); pConn.add(txtDb);

        // Panel de Opciones
        JPanel pOpts = new JPanel(new GridLayout(5, 1, 5, 5));
        pOpts.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        pOpts.add(chkCategory);
        pOpts.add(chkSupplier);
        pOpts.add(chkProduct);
        pOpts.add(chkCustomer);

        JPanel pPres = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pPres.add(new IconLabel("Presentación base: "));
        pPres.add(cbPresentacion);
        pOpts.add(pPres);

        // Panel de Botones
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pButtons.add(btnTestConn);
        pButtons.add(btnImport);
        pButtons.add(btnCancel);

        main.add(pConn, BorderLayout.NORTH);
        main.add(pOpts, BorderLayout.CENTER);
        main.add(pButtons, BorderLayout.SOUTH);

        // The main panel replaces the content pane instead of being added to it.
        this.setContentPane(main);

        // Listeners
        btnTestConn.addActionListener(this);
        btnImport.addActionListener(this);
        btnCancel.addActionListener(this);

        this.setSize(440, 500);
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnCancel) {
            dispose();
            // Returning after dispose keeps the independent if blocks below from being checked.
            // The other two sources are distinct buttons, so at most one of those blocks runs per
            // event.
            return;
        }

        if (e.getSource() == btnTestConn) {
            btnTestConn.setEnabled(false);
            Thread t = new Thread(() -> {
                // The connection fields are read on the worker thread when it starts.
                try (Connection conn = DatabaseImporter2.connectMariaDb(
                        txtHost.getText().trim(), txtPort.getText().trim(), 
                        txtDb.getText().trim(), txtUser.getText().trim(), 
                        new String(txtPass.getPassword()))) {

                    // If connectMariaDb returns null, no notice of any kind is shown.
                    // Try-with-resources skips closing a null resource, so no exception occurs
                    // either.
                    if (conn != null && !conn.isClosed()) {
                        AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a la base de datos de Zindey.", 3);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error al probar conexión Zindey", ex);
                    AppUtils.showErrorNotification("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    btnTestConn.setEnabled(true);
                }
            });
            t.start();
        }

        if (e.getSource() == btnImport) {
            btnImport.setEnabled(false);
            
            // Capturar presentación antes de entrar al hilo
            String presentacion = (String) cbPresentacion.getSelectedItem();

            Thread t = new Thread(() -> {
                try (Connection conn = DatabaseImporter2.connectMariaDb(
                        txtHost.getText().trim(), txtPort.getText().trim(), 
                        txtDb.getText().trim(), txtUser.getText().trim(), 
                        new String(txtPass.getPassword()))) {

                    // The order is categories, suppliers, customers, then products. An exception
                    // in any step stops the later steps and skips the success notice and the
                    // dispose.
                    if (chkCategory.isSelected()) DatabaseImporter2.importCategorias(conn);
                    if (chkSupplier.isSelected()) DatabaseImporter2.importProveedores(conn);
                    if (chkCustomer.isSelected()) DatabaseImporter2.importClientes(conn);
                    if (chkProduct.isSelected()) {
                        DatabaseImporter2.importProductos(conn, presentacion);
                        // The image download is triggered only when products were imported. The
                        // cast gives the null argument a definite type.
                        ProductCache.startImageDownload((ArrayList) null);
                    }

                    AppUtils.showNotification("Importación Finalizada", "Proceso de importación desde Zindey POS completado.", 5);
                    // The dialog closes only after a full successful import. On error it stays
                    // open so the user can adjust settings and retry.
                    dispose();

                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error durante importación de Zindey", ex);
                    AppUtils.showErrorNotification("Error en Importación", ex.getMessage(), 8);
                } finally {
                    // This runs on both outcomes, including after dispose on success.
                    btnImport.setEnabled(true);
                }
            });
            t.start();
        }
    }
}
