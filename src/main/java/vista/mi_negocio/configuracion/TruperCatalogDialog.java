/*
 * Lets the user pick Truper catalog options, stored as a selection code under HARDWARE_STORE, and
 * start a bulk price update from the catalog. The constructor builds the options panel from the
 * stored code and adds four buttons. actionPerformed can save the code, or show the catalog
 * database version and check for updates on a new thread. After a confirmation, it can also save
 * the code and run PriceUpdateWorker. The worker loads Truper rows in the background and applies
 * prices either through CatalogoClient or through ProductCatalog. It then reports the result on
 * the event thread.
 */
package vista.mi_negocio.configuracion;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;
import api.ProductCache;
import api.ProductFileReader;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import conexion.ProductCatalog;

import javalin.client.CatalogoClient;

import vista.opciones.PermissionsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.producto.Producto;

/**
 * Every control event arrives in actionPerformed, which tells the buttons apart by event source.
 */
public final class TruperCatalogDialog extends JDialog implements ActionListener {
    
    private PermissionsPanel optionsPanel;              //PANEL DE OPCIONES DE CONFIGURACION DE TRUPER
    
    /**
     * The selection code built from these options is saved as HARDWARE_STORE, and the worker later
     * reads it back as conf.
     */
    private String [] optionNames = { // Nombres de las opciones de configuracion
        "PRECIO DE VENTA PÚBLICO CON IVA", //0
        "PRECIO DE VENTA MAYOREO CON IVA", //1
        "PRECIO DE VENTA MEDIO MAYOREO CON IVA", //2
        "PRECIO DE VENTA DISTRIBUIDOR CON IVA ", //3
        AppStrings.UPDATE_LABEL + " CLAVE ALTERNA", //4
        AppStrings.UPDATE_LABEL + " MARCA",         //5
        AppStrings.UPDATE_LABEL + " CLASIFICACION", //6
        AppStrings.ADD_LABEL + " CODIGO AL PRINCIPIO", //7
        "PRECIO/COMPRA = PRECIO DE VENTA DISTRIBUIDOR", //8
        "CANTIDAD/PRESENTACION = CANTIDAD POR CAJA", //9
        "CONSERVAR PRESENTACIONES EN PIEZA" //10
    };
    
    // BOTONES DE OPERACION
    private IconButton saveButton, cancelButton, versionButton, updateButton;
    
    /**
     * Always true, so every if(initialized) block in the constructor runs. The listener calls
     * after those blocks use the buttons the blocks create.
     */
    private boolean initialized = true;
    
    /**
     * Products passed by the caller. When null, the worker uses ProductCache.getProducts()
     * instead.
     */
    ArrayList<Producto> products;

    // HILO PARA LA ACTUALIZACION DE PRECIOS DE TRUPER
    public final class PriceUpdateWorker extends SwingWorker<Void, Void> {
        /**
         * The constructor assigns null here, so doInBackground loads rows from ProductCatalog
         * rather than from a file.
         */
        private final String searchText;
        private final LoadingPanel progressPanel;
        private JDialog progressDialog;
        /**
         * Results set by doInBackground and read by done after the background work finishes.
         */
        private int updatedCount = 0;
        private boolean noProducts = false;
        private String errorMessage;

        /**
         * The progress dialog is modal, so it is opened later from a state listener via
         * invokeLater, which lets execute return. The second STARTED check skips showing it if the
         * worker has already finished.
         */
        public PriceUpdateWorker(Frame parent, String searchText) {
            this.searchText = null;

            progressPanel = new LoadingPanel();
            progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

            progressDialog = new JDialog(parent, "ACTUALIZACIÓN DE PRECIOS", true);
            progressDialog.add(progressPanel);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(parent);
            // The user cannot close the progress dialog. done disposes it.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            this.addPropertyChangeListener(evt -> {
                if ("state".equals(evt.getPropertyName())) {
                    if (getState() == SwingWorker.StateValue.STARTED) {
                        SwingUtilities.invokeLater(() -> {
                            if (getState() == SwingWorker.StateValue.STARTED) {
                                progressDialog.setVisible(true);
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected Void doInBackground() {
            try {
                Properties config = AppUtils.getHardwareStoreSettings();
                // conf is the normalized HARDWARE_STORE code. Null is passed when the settings are
                // null.
                String conf = AppUtils.normalizeOptionCode(config != null ? config.getProperty("HARDWARE_STORE") : null);

                ArrayList<Object[]> truperRows;
                if (searchText != null && !searchText.isEmpty()) {
                    ProductFileReader fileReader = new ProductFileReader();
                    truperRows = fileReader.readProductsFile(searchText);
                } else {
                    truperRows = ProductCatalog.getInstance().loadTruperRows();
                }
                // An empty or null row list sets noProducts, and done reports that instead of a
                // count.
                if (truperRows == null || truperRows.isEmpty()) {
                    noProducts = true;
                    return null;
                }
                // When isCajaAdicionalActiva is true, the update goes through
                // CatalogoClient.INSTANCE. Otherwise ProductCatalog applies the prices locally and
                // count gives the number updated.
                if (CatalogoClient.isCajaAdicionalActiva()) {
                    updatedCount = CatalogoClient.INSTANCE.updatePrices(truperRows, conf);
                } else {
                    ArrayList<Producto> cachedProducts = products != null ? products : ProductCache.getProducts();
                    
                    updatedCount = ProductCatalog.applyCatalogPrices(truperRows, cachedProducts, conf).count;
                }
            } catch (Exception ex) {
                // A null message gets a default, so done always has text to show.
                errorMessage = ex.getMessage() != null ? ex.getMessage() : "Error al actualizar precios Truper.";
                String logMessage = "Error en actualización masiva Truper: " + ex;
                AppUtils.logError();
            }
            return null;
        }

        @Override
        protected void done() {
            // Runs on the event thread. It closes the progress dialog, clears
            // app.cache.ProductCache and re-enables versionButton, then shows exactly one message:
            // an error first, then an empty catalog, otherwise the updated count.
            progressDialog.dispose();
            
            //Se limpia el cache
            app.cache.ProductCache.clear();
            
            if (versionButton != null) {
                versionButton.setEnabled(true);
            }
            if (errorMessage != null) {
                AppUtils.showError( "ERROR ACTUALIZAR PRECIOS", errorMessage,5);
                return;
            }
            if (noProducts) {
                AppUtils.showError("CATÁLOGO", "No hay datos en el catálogo o el archivo está vacío.",5);
                return;
            }
           AppUtils.showInfo("PRECIOS ACTUALIZADOS", "Se actualizaron los precios de " + updatedCount + " productos Truper.",4);
        }
    }
    
    // REFERENCIA AL DIALOGO PADRE
    private JFrame owner;
    
    public TruperCatalogDialog(JFrame owner, ArrayList<Producto> products,  boolean modal, boolean resizable){
        // The title shows the CATALOGO_TRUPER_VERSION value, and the dialog is always created
        // modal.
        super(owner, AppStrings.UPDATE_LABEL + " CATALOGO TRUPER" +"" + " [" + AppSetting.CATALOGO_TRUPER_VERSION.getValue() + "]", true);

        //GUARDAMOS REFERENCIA AL DIALOGO
        this.owner = owner;
        
        //ASIGNAMOS PRODUCTOS
        this.products = products;
        
        //ASIGAMOS EL LAYOUT PRINCIPAL
        this.setLayout(new BorderLayout());

        if(initialized){

            //INSTANCIAMOS LAS OPCIONES DE LICENCIA
            optionsPanel = new PermissionsPanel(optionNames);
          
            //SETEAMOS EL CODIGO DE OPCIONES DE LICENCIA EXISTENTE
            String config = AppUtils.normalizeOptionCode(AppUtils.getHardwareStoreSettings().getProperty("HARDWARE_STORE"));
            // The panel starts from the stored HARDWARE_STORE code, normalized the same way the
            // worker normalizes it.
            this.optionsPanel.setSelectionCode(config);
            
        }
        
        if(initialized){
            //FABRICAMOS E INICIALIZAMOS LOS BOTONES
            saveButton =  new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
            cancelButton = new IconButton(AppStrings.CLOSE_LABEL,"/i/cancel_red_25x25.png", "");
            versionButton = new IconButton("VERSIÓN","/i/excel_25x25.png", "CATALOGO DE TRUPPER");
            updateButton = new IconButton("ACTUALIZAR","/i/update_25x25.png", "ACTUALIZAR CATALOGO DE TRUPPER");

         }
        
        //AGREGAMOS EL PANEL DE CONFIGURACION AL CENTRO
        this.add(optionsPanel, BorderLayout.CENTER);
        
        if(initialized){
            //CREAMOS UN PNAEL PARA LOS BOTONES
            JPanel panel = new JPanel(new FlowLayout());
            //AGREGAMOS LOS BOTONES
            panel.add(saveButton);
            panel.add(versionButton);
            panel.add(updateButton);
            panel.add(cancelButton);
            //AGREGA EL PANEL DE BOTONES AL SUR
            this.add(panel, BorderLayout.SOUTH);
        }
        
        //ASIGNAMOS LOS ESCUCHADORES
        saveButton.addActionListener(this);
        // All four buttons exist by this point because initialized is true.
        cancelButton.addActionListener(this);
        updateButton.addActionListener(this);
        versionButton.addActionListener(this);

        //CARACTERISTICAS BASICAS
        this.setSize(520, 460);
        this.setLocationRelativeTo(null);
        // Modal, so the constructor returns only after the dialog is hidden.
        this.setVisible(true);
        this.setResizable(false);
        this.setModal(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        
        if(e.getSource().equals(cancelButton)){
            // Hides without disposing, which ends the modal wait in the constructor.
            this.hide();
        }
        
        if(e.getSource().equals(updateButton)){

            // An expired licence blocks the update before any confirmation or write.
            if(AppUtils.licenceExpired){
                AppUtils.showError("LICENCIA EXPIRADA", "Actualice su licencia para actualizar el catálogo", 4);
                return;
            }

            // Only YES_OPTION counts as confirmation. The panel selection is saved first
            // because the worker reads the stored setting.
            int confirm = new ConfirmDialog(owner, "ACTUALIZAR CATALOGO", "¿ACTUALIZAR LOS PRECIOS EXISTENTES?", AppUtils.loadIcon("excel_50x50.png")).getResult();
            if (confirm == JOptionPane.YES_OPTION) {
                AppUtils.saveHardwareStoreSetting("HARDWARE_STORE", optionsPanel.getSelectionCode());
                // The owner frame parents the progress dialog, and searchText is null.
                PriceUpdateWorker pw = new PriceUpdateWorker(owner, null);
                // execute returns at once. The worker shows its own modal progress dialog and
                // reports in done.
                pw.execute();
            }
        }
         
        if(e.getSource().equals(saveButton)){
            
            //GUARDAMOS   
            AppUtils.saveHardwareStoreSetting("HARDWARE_STORE", optionsPanel.getSelectionCode());
            
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE",5);
        }

        if (e.getSource() == versionButton) {
            if (AppUtils.licenceExpired) {
                AppUtils.showError("LICENCIA EXPIRADA", "Actualice su licencia para consultar actualizaciones", 4);
                return;
            }
            // Shows CDT_V from the data config, or "No disponible" when absent, then checks for
            // catalog updates on a separate thread so the event thread is not held.
            Properties props = AppUtils.getDataConfig();
            AppUtils.showInfo("Versión Base de Datos", "Versión actual de la base de datos DTC: " + props.getProperty("CDT_V", "No disponible"),5);
            new Thread(() -> ProductCatalog.getInstance().checkForCatalogUpdates()).start();
        }
    }
    
}
