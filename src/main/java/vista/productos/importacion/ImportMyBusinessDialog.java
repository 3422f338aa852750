/*
 * Collects SQL Server connection settings for a MyBusiness POS database and copies the checked
 * kinds of data through ImportadorMyBusiness. The constructor fills the form with default
 * connection values and wires three buttons to actionPerformed, which branches on the event
 * source. Testing and importing each read the four fields on a new worker thread, disable their
 * own button, and re-enable it in finally. Import opens one connection, runs the checked modules
 * on it in a fixed order, and then starts the product image download when products were included.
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
 * Diálogo principal para configurar la importación desde MyBusiness POS.
 */
public class ImportMyBusinessDialog extends JDialog implements ActionListener {

    // Componentes de UI
    private JCheckBox brandsCheck, categoriesCheck, suppliersCheck, productsCheck, clientsCheck;
    /**
     * Field names do not follow the labels. The import branch pairs each box with the module its
     * label names: moneyBoxCheck runs importarCompras, compraCheck importarVentas, ventaCheck
     * importarMovimientosCaja, movimientosCheck importarCortesCaja, logsCheck importarUsuarios,
     * usuariosCheck importarLotes and lotesCheck importarCotizaciones.
     */
    private JCheckBox moneyBoxCheck, compraCheck, ventaCheck, movimientosCheck, logsCheck, usuariosCheck;
    private JCheckBox lotesCheck;
    private JComboBox<String> unitCombo;
    
    /**
     * Read fresh on every test or import, so edits take effect on the next click without reopening
     * the dialog.
     */
    private JTextField serverField, userField, dbField;
    private JPasswordField passField;
    
    private IconButton testConnButton, importButton, cancelButton;

    /**
     * Modal dialog centred on parent. The fields start with default connection values and all
     * twelve boxes start checked.
     */
    public ImportMyBusinessDialog(JFrame parent) {
        super(parent, "Importar desde MyBusiness POS", true);
        
        // --- Inicializar componentes ---
        brandsCheck = new JCheckBox("Importar Marcas", true);
        categoriesCheck = new JCheckBox("Importar Categorías (Líneas)", true);
        suppliersCheck = new JCheckBox("Importar Proveedores", true);
        productsCheck = new JCheckBox("Importar Productos", true);
        clientsCheck = new JCheckBox("Importar Clientes", true);
        moneyBoxCheck = new JCheckBox("Importar Compras", true);
        compraCheck = new JCheckBox("Importar Ventas y Créditos", true);
        ventaCheck = new JCheckBox("Importar Movimientos de Caja", true);
        movimientosCheck = new JCheckBox("Importar Cortes de Caja", true);
        logsCheck = new JCheckBox("Importar Usuarios y Cajeros", true);
        usuariosCheck = new JCheckBox("Importar Lotes y Caducidades", true);
        lotesCheck = new JCheckBox("Importar Cotizaciones", true);
        
        unitCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE"});
        
        serverField = new JTextField("localhost\\MYBUSINESSPOS");
        userField = new JTextField("sa");
        passField = new JPasswordField("12345678");
        dbField = new JTextField("MyBusiness20");
        
        testConnButton = new IconButton("Probar Conexión", "", "Verificar conexión a la BD");
        importButton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelButton = new IconButton("Cancelar", "", "Cerrar ventana");

        // --- Layout ---
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // Panel de conexión a datos
        JPanel connPanel = new JPanel(new GridLayout(4, 2, 5, 5));
        connPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (SQL Server)"));
        connPanel.add(new IconLabel("Servidor (Host):")); connPanel.add(serverField);
        connPanel.add(new IconLabel("Usuario:")); connPanel.add(userField);
        connPanel.add(new IconLabel("Contraseña:")); connPanel.add(passField);
        connPanel.add(new IconLabel("Base de Datos:")); connPanel.add(dbField);
        
        // Panel de selección de módulos
        JPanel modulesPanel = new JPanel(new GridLayout(6, 2, 8, 5));
        modulesPanel.setBorder(BorderFactory.createTitledBorder("Módulos a Importar"));
        modulesPanel.add(brandsCheck);
        modulesPanel.add(categoriesCheck);
        modulesPanel.add(suppliersCheck);
        modulesPanel.add(clientsCheck);
        modulesPanel.add(productsCheck);
        modulesPanel.add(moneyBoxCheck);
        modulesPanel.add(compraCheck);
        modulesPanel.add(ventaCheck);
        modulesPanel.add(movimientosCheck);
        modulesPanel.add(logsCheck);
        modulesPanel.add(usuariosCheck);
        modulesPanel.add(lotesCheck);
        
        // Panel de conversión de unidades
        JPanel unitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        unitPanel.add(new IconLabel("Presentación Base para productos: "));
        unitPanel.add(unitCombo);
        
        // Contenedor central
        JPanel centerContainer = new JPanel(new BorderLayout(5, 5));
        centerContainer.add(connPanel, BorderLayout.NORTH);
        centerContainer.add(modulesPanel, BorderLayout.CENTER);
        centerContainer.add(unitPanel, BorderLayout.SOUTH);
        
        // Panel de botones
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(testConnButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);
        
        mainPanel.add(centerContainer, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        this.getContentPane().add(mainPanel);
        
        // --- Listeners ---
        testConnButton.addActionListener(this);
        importButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        // --- Configuración del diálogo ---
        setSize(520, 560);
        setLocationRelativeTo(parent);
        setResizable(false);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike import, the test does not check for empty fields first. Any bad value is reported
        // by crearConexion through the catch.
        if (e.getSource() == testConnButton) {
            testConnButton.setEnabled(false);
            new Thread(() -> {
                try {
                    String server = serverField.getText().trim();
                    String dbName = dbField.getText().trim();
                    String user = userField.getText().trim();
                    // getPassword returns a char array, which is turned into the String that
                    // crearConexion expects.
                    String pass = new String(passField.getPassword());
                    
                    try (Connection conn = ImportadorMyBusiness.crearConexion(server, dbName, user, pass)) {
                        // Success is announced only for an open connection. A null or closed
                        // result ends the test silently, with no message shown.
                        if (conn != null && !conn.isClosed()) {
                            AppUtils.showNotification("Conexión Exitosa", "Se conectó correctamente a " + dbName, 3);
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportMyBusinessDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Conexión", ex.getMessage(), 8);
                } finally {
                    testConnButton.setEnabled(true);
                }
            }).start();
        } else if (e.getSource() == importButton) {
            // Only server and database name are required. An empty user or password is passed
            // through as is.
            if (serverField.getText().trim().isEmpty() || dbField.getText().trim().isEmpty()) {
                AppUtils.showError("Error", "El servidor y la base de datos son requeridos.", 3);
                return;
            }
            // Stays disabled for the whole run to stop a second import from starting in parallel.
            importButton.setEnabled(false);
            new Thread(() -> {
                // Read on the worker thread when it starts, so this is the unit selected at that
                // moment.
                String unidad = (String) unitCombo.getSelectedItem();
                try {
                    String server = serverField.getText().trim();
                    String dbName = dbField.getText().trim();
                    String user = userField.getText().trim();
                    String pass = new String(passField.getPassword());
                    
                    // Shown before connecting so the user gets feedback while crearConexion may
                    // still be waiting on the server.
                    AppUtils.showNotification("Conectando...", "Estableciendo conexión con MyBusiness POS", 2);
                    
                    try (Connection conn = ImportadorMyBusiness.crearConexion(server, dbName, user, pass)) {
                        AppUtils.showNotification("Conectado", "Iniciando proceso de importación...", 3);
                        
                        // All selected modules run on the one connection in this fixed order. The
                        // first exception skips every later module.
                        if (brandsCheck.isSelected()) ImportadorMyBusiness.importarMarcas(conn);
                        if (categoriesCheck.isSelected()) ImportadorMyBusiness.importarClasificaciones(conn);
                        if (suppliersCheck.isSelected()) ImportadorMyBusiness.importarProveedores(conn);
                        if (clientsCheck.isSelected()) ImportadorMyBusiness.importarClientes(conn);
                        if (productsCheck.isSelected()) ImportadorMyBusiness.importarProductos(conn, unidad);
                        if (moneyBoxCheck.isSelected()) ImportadorMyBusiness.importarCompras(conn);
                        if (compraCheck.isSelected()) ImportadorMyBusiness.importarVentas(conn);
                        if (ventaCheck.isSelected()) ImportadorMyBusiness.importarMovimientosCaja(conn);
                        if (movimientosCheck.isSelected()) ImportadorMyBusiness.importarCortesCaja(conn);
                        if (logsCheck.isSelected()) ImportadorMyBusiness.importarUsuarios(conn);
                        if (usuariosCheck.isSelected()) ImportadorMyBusiness.importarLotes(conn);
                        if (lotesCheck.isSelected()) ImportadorMyBusiness.importarCotizaciones(conn);
                        
                        // The image download starts only after all selected modules succeed, and
                        // only if products were imported in this run.
                        if (productsCheck.isSelected()) {
                            ProductCache.startImageDownload((ArrayList) null);
                        }
                        // The dialog stays open after success, unlike the MACPOS dialog, so
                        // another import can run with the same settings.
                        AppUtils.showNotification("Importación Completa", "El proceso de importación ha finalizado exitosamente.", 4);
                        
                    } catch (Exception ex) {
                        // Also catches connection failures from crearConexion. A failure with
                        // message "timeout" reaches the user as "Error durante la importación:
                        // timeout", and the original exception is kept as the cause in the log.
                        throw new Exception("Error durante la importación: " + ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ImportMyBusinessDialog.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showError("Error de Importación", ex.getMessage(), 8);
                } finally {
                    // Re-enables the button on both success and failure.
                    importButton.setEnabled(true);
                }
            }).start();
        } else if (e.getSource() == cancelButton) {
            // Only closes the dialog. A test or import thread that is already running keeps going
            // until it finishes.
            this.dispose();
        }
    }
}
