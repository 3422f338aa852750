/*
 * Modal dialog that gathers MySQL connection settings and twelve import options, then calls
 * SicarImporter to test the connection or to run the selected imports. The connection test runs
 * directly inside actionPerformed. The import runs on a new thread, with both the test and import
 * buttons disabled until it ends. The import opens one connection, runs each ticked step in a
 * fixed order and starts the product image download after all of them when products were included.
 * It closes the dialog on success; on failure the dialog stays open with both buttons enabled
 * again.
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
 * All three buttons share this instance as their listener, and actionPerformed picks the branch by
 * comparing the event source by reference.
 */
public class ImportarSicar extends JDialog implements ActionListener {

    private JCheckBox importarDepartamentos;
    private JCheckBox importarProductos;
    private JCheckBox importarClientes;
    private JCheckBox importarProveedores;
    /**
     * This option is not an import step of its own. It only becomes the third argument of
     * importProducts and is left out of the at-least-one check, so ticking this box alone counts
     * as no selection.
     */
    private JCheckBox importarImagenes;
    private JCheckBox importarCompras;
    private JCheckBox importarVentas;
    private JCheckBox importarMovimientosCaja;
    private JCheckBox importarCortesTurno;
    private JCheckBox importarUsuarios;
    private JCheckBox importarLotes;
    private JCheckBox importarCotizaciones;

    /**
     * The chosen presentation reaches only importProducts.
     */
    private JComboBox<String> presentacionCombo;

    /**
     * The connection fields are read with getText() and not trimmed, so any surrounding spaces
     * reach openConnection exactly as typed. The port travels as a string and is not parsed here.
     */
    private JTextField servidorCampo;
    private JTextField puertoCampo;
    private JTextField usuarioCampo;
    private JPasswordField passwordCampo;
    private JTextField baseDatosCampo;

    private IconButton probarBoton;
    private IconButton importarBoton;
    private IconButton cancelarBoton;

    public ImportarSicar(JFrame padre) {
        super(padre, "Importar desde SICAR (MySQL)", true);

        importarDepartamentos = new JCheckBox("Importar Departamentos", true);
        importarProductos = new JCheckBox("Importar Productos", true);
        importarClientes = new JCheckBox("Importar Clientes", true);
        importarProveedores = new JCheckBox("Importar Proveedores", true);
        importarImagenes = new JCheckBox("Importar Imágenes de Productos (150x150)", true);
        importarCompras = new JCheckBox("Importar Compras", true);
        importarVentas = new JCheckBox("Importar Ventas, Créditos y Abonos", true);
        importarMovimientosCaja = new JCheckBox("Importar Movimientos de Caja (Entradas y Salidas)", true);
        importarCortesTurno = new JCheckBox("Importar Cortes de Turno y Caja", true);
        importarUsuarios = new JCheckBox("Importar Usuarios y Cajeros", true);
        importarLotes = new JCheckBox("Importar Lotes y Caducidades", true);
        importarCotizaciones = new JCheckBox("Importar Cotizaciones", true);

        presentacionCombo = new JComboBox<>(new String[]{"PIEZA", "PAQUETE"});

        // These prefilled defaults are plain text. Both the test and the import read the fields at
        // the moment they run.
        servidorCampo = new JTextField("localhost");
        puertoCampo = new JTextField("3307");
        usuarioCampo = new JTextField("root");
        passwordCampo = new JPasswordField("YOUR_PASSWORD");
        baseDatosCampo = new JTextField("sicar");

        probarBoton = new IconButton("Probar Conexión", "", "Verificar conexión a MySQL");
        importarBoton = new IconButton("Importar", "", "Inicia el proceso de importación");
        cancelarBoton = new IconButton("Cancelar", "", "Cerrar ventana");

        JPanel cont = new JPanel(new BorderLayout(10, 10));
        cont.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Conexión
        JPanel connectionPanel = new JPanel(new GridLayout(5, 2, 5, 5));
        connectionPanel.setBorder(BorderFactory.createTitledBorder("Configuración de Conexión (MySQL)"));
        connectionPanel.add(new IconLabel("Servidor (Host):"));
        connectionPanel.add(servidorCampo);
        connectionPanel.add(new IconLabel("Puerto:"));
        connectionPanel.add(puertoCampo);
        connectionPanel.add(new IconLabel("Usuario:"));
        connectionPanel.add(usuarioCampo);
        connectionPanel.add(new IconLabel("Contraseña:"));
        connectionPanel.add(passwordCampo);
        connectionPanel.add(new IconLabel("Base de Datos:"));
        connectionPanel.add(baseDatosCampo);

        // Opciones Panel
        JPanel optionsPanel = new JPanel(new GridLayout(13, 1, 5, 3));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Opciones de Importación"));
        optionsPanel.add(importarDepartamentos);
        optionsPanel.add(importarProductos);
        optionsPanel.add(importarClientes);
        optionsPanel.add(importarProveedores);
        optionsPanel.add(importarImagenes);
        optionsPanel.add(importarCompras);
        optionsPanel.add(importarVentas);
        optionsPanel.add(importarMovimientosCaja);
        optionsPanel.add(importarCortesTurno);
        optionsPanel.add(importarUsuarios);
        optionsPanel.add(importarLotes);
        optionsPanel.add(importarCotizaciones);

        JPanel presPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        presPanel.add(new IconLabel("Presentación Base: "));
        presPanel.add(presentacionCombo);
        optionsPanel.add(presPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(connectionPanel, BorderLayout.NORTH);
        centerPanel.add(optionsPanel, BorderLayout.CENTER);

        // Unlike the file-based dialogs, the test button sits in the bottom button row here, to
        // the left of Importar.
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        btnPanel.add(probarBoton);
        btnPanel.add(importarBoton);
        btnPanel.add(cancelarBoton);

        cont.add(centerPanel, BorderLayout.CENTER);
        cont.add(btnPanel, BorderLayout.SOUTH);

        add(cont);

        probarBoton.addActionListener(this);
        importarBoton.addActionListener(this);
        cancelarBoton.addActionListener(this);

        // The dialog cannot be resized, so all thirteen option rows and the connection grid must
        // fit within 480x720.
        setSize(480, 720);
        setLocationRelativeTo(padre);
        setResizable(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The test runs on the event dispatch thread, so the dialog does not respond until
        // openConnection returns or throws. A null connection skips the message without any error,
        // and try-with-resources does not call close on a null resource.
        if (e.getSource() == probarBoton) {
            try (Connection cnn = SicarImporter.openConnection(servidorCampo.getText(), puertoCampo.getText(),
                    baseDatosCampo.getText(), usuarioCampo.getText(), new String(passwordCampo.getPassword()))) {
                if (cnn != null && !cnn.isClosed()) {
                    AppUtils.showMessage("Conexión Exitosa", "Conexión a SICAR establecida correctamente.", null, 3);
                }
            } catch (Exception ex) {
                Logger.getLogger(ImportarSicar.class.getName()).log(Level.SEVERE, null, ex);
                // The message is built by concatenation, so an exception whose getMessage() is
                // null is shown with the text null at the end.
                AppUtils.showMessage("Error de Conexión", "No se pudo conectar a la BD de SICAR: " + ex.getMessage(), null, 5);
            }

        } else if (e.getSource() == importarBoton) {
            // Eleven flags are checked here, every one except the images option. For example, with
            // only images ticked, all eleven are false, so this message appears and the method
            // returns before any button is disabled.
            if (!importarDepartamentos.isSelected()
                    && !importarProductos.isSelected()
                    && !importarClientes.isSelected()
                    && !importarProveedores.isSelected()
                    && !importarCompras.isSelected()
                    && !importarVentas.isSelected()
                    && !importarMovimientosCaja.isSelected()
                    && !importarCortesTurno.isSelected()
                    && !importarUsuarios.isSelected()
                    && !importarLotes.isSelected()
                    && !importarCotizaciones.isSelected()) {
                AppUtils.showMessage("Selección requerida", "Selecciona al menos una opción para importar.", null, 3);
                return;
            }

            // Both buttons are disabled, so a connection test cannot start while an import is
            // running.
            importarBoton.setEnabled(false);
            probarBoton.setEnabled(false);

            new Thread(() -> {
                // The fields are read inside the worker when it starts, so edits made after the
                // click but before the thread runs are the ones used.
                try (Connection cnn = SicarImporter.openConnection(servidorCampo.getText(), puertoCampo.getText(),
                        baseDatosCampo.getText(), usuarioCampo.getText(), new String(passwordCampo.getPassword()))) {

                    // The steps run in the same order as the checkboxes in the panel. An exception
                    // in any step skips every later step, the image download and the dispose.
                    if (importarDepartamentos.isSelected()) {
                        SicarImporter.importDepartments(cnn);
                    }
                    if (importarProductos.isSelected()) {
                        // The presentation and the images flag are read at this point, so only the
                        // products step depends on them.
                        SicarImporter.importProducts(cnn, (String) presentacionCombo.getSelectedItem(), importarImagenes.isSelected());
                    }
                    if (importarClientes.isSelected()) {
                        SicarImporter.importClients(cnn);
                    }
                    if (importarProveedores.isSelected()) {
                        SicarImporter.importSuppliers(cnn);
                    }
                    if (importarCompras.isSelected()) {
                        SicarImporter.importPurchases(cnn);
                    }
                    if (importarVentas.isSelected()) {
                        SicarImporter.importSales(cnn);
                    }
                    if (importarMovimientosCaja.isSelected()) {
                        SicarImporter.importCashMovements(cnn);
                    }
                    if (importarCortesTurno.isSelected()) {
                        SicarImporter.importCashCuts(cnn);
                    }
                    if (importarUsuarios.isSelected()) {
                        SicarImporter.importUsers(cnn);
                    }
                    if (importarLotes.isSelected()) {
                        SicarImporter.importLots(cnn);
                    }
                    if (importarCotizaciones.isSelected()) {
                        SicarImporter.importQuotes(cnn);
                    }

                    // The download starts after every selected step has finished, not straight
                    // after products. It does not start if any step throws.
                    if (importarProductos.isSelected()) {
                        ProductCache.startImageDownload((ArrayList) null);
                    }

                    AppUtils.showMessage("Importación Finalizada", "Proceso de importación desde SICAR completado.", null, 5);
                    // The dialog closes only on the success path, after the completion message has
                    // been requested.
                    dispose();

                } catch (Exception ex) {
                    // Connection and step failures both end up here, and the dialog remains open
                    // so the settings can be corrected and the import retried.
                    Logger.getLogger(ImportarSicar.class.getName()).log(Level.SEVERE, null, ex);
                    AppUtils.showMessage("Error en Importación", "Ocurrió un error durante la importación desde SICAR: " + ex.getMessage(), null, 5);
                } finally {
                    // This finally block also runs after dispose on success. Its effect only
                    // matters on the failure path, where the dialog stays visible.
                    importarBoton.setEnabled(true);
                    probarBoton.setEnabled(true);
                }
            }).start();

        } else if (e.getSource() == cancelarBoton) {
            // Cancelling only closes the dialog. It does not interrupt an import thread that is
            // already running.
            dispose();
        }
    }

}
