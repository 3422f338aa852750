/*
 * Builds the business-settings screen: a two-row grid of buttons at the top, the
 * BusinessSettingsPanel form in the center and an action bar at the bottom. All buttons feed the
 * single actionPerformed handler, which compares the event source with each button field and then
 * opens a dialog or runs inline logic. Saving writes the form's values to config keys and reloads
 * AppSetting. Updating tickets copies the same values into four template stores and then hands the
 * form to every registered observer. The license button decrypts the stored "LK" record into the
 * license fields, checks the device with LicenceService on a background thread and re-encrypts the
 * merged fields through buildLicenseRecord.
 */
package vista.mi_negocio.configuracion;

import api.AesCipher;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.BarcodeGenerator;
import api.Region;
import api.RegionSettings;
import api.licences_ml.LicenceService;
import api.licences_ml.VigenciaLicencia;
import api.http.StoreConfig;

import app.ActivationDialog;
import app.InitialSetupDialog;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import javalin.ApiServer;

import modelo.CategoriaImpresora;
import modelo.caja.Caja;
import modelo.producto.Producto;

import vista.mi_negocio.configuracion.cajas.CajaDialog;
import vista.mi_negocio.configuracion.facturacion.EmpresaConfigDialog;
import vista.mi_negocio.configuracion.sucursales.BranchManagerDialog;
import vista.mi_negocio.configuracion.taxes.TaxCatalogDialog;
import vista.mi_negocio.ticket.TicketTabbedPane;
import vista.mi_negocio.ticket2.CategoryDialog;

/**
 * Serves as its own ActionListener for every IconButton and as its own ItemListener for the mode
 * toggle. A new button therefore needs four steps: create it in init, place it in a row, register
 * this as its listener and add a source check in actionPerformed.
 */
public class ConfigPanel extends JPanel implements ActionListener, ItemListener {

    private JPanel actionPanel;
    /**
     * Form whose getters supply every value that is saved, shown in the ticket confirmation,
     * copied into the templates and passed as the update argument to observers.
     */
    private BusinessSettingsPanel configPanel;
    private String name;

    private IconButton crearLogoButton;
    private IconButton notificacionesButton;
    private IconButton terminalButton;
    private IconButton saveButton;
    private IconButton updateTicketsButton;
    private IconButton suggestionsButton;
    private  IconButton licenseButton;
    private  IconButton onlineStoreButton;
    private IconButton basculaButton;
    private IconButton fixButton;
    private IconButton shareButton;
    private IconButton printerCategoryButton;
    private IconButton cajonButton;
    private IconButton brandButton;
    private IconButton monederoButton;
    private IconButton cajasButton;
    private IconButton sucursalesButton;
    private IconButton edicionButton;
    private IconButton respaldoButton;
    private IconButton eServiciosButton;
    private IconButton configAppButton;
    private IconButton initialWizardButton;
    private IconButton impuestosButton;
    private IconButton facturacionButton;
    private IconButton migradorButton;
    private IconButton youtubeButton;
    private IconButton facebookButton;
    private IconButton tiktokButton;
    private IconButton webButton;
    private JToggleButton modeToggleButton;

    /**
     * Barra de botónes que para abrir los jDialogs de esta clase.
     */
    private JPanel topPanel;

    /**
     * Owner handed to most of the dialogs opened from actionPerformed; it is taken once in the
     * constructor and not looked up again.
     */
    private JFrame parentFrame;

    /**
     * Lista observable que permite notificar a otras clases.
     */
    private List<Observer> observers;

    /**
     * These seven fields mirror, by position, the semicolon-separated record decrypted from the LK
     * config key: series;level;id;device;expiry;email;tolerance. buildLicenseRecord writes them
     * back in that same order, so the parse indexes and the join order must change together.
     */
    private int licenseSeries;// series
    private int licenseLevel;// nivel de pago

    private int toleranceDays; //dias gratis para uso del programa
    private String licenseId;   //clave de licencia
    private String licenseEmail; // correo del due;o
    private String expiryDate; // expiryDate de la licencia
    private String deviceId;//Device Id personal de licencia

    /**
     * List passed as is to RecargasDialog when the services button is pressed.
     */
    private ArrayList<Producto> products;

    private String mobileSeed;

    /**
     * QR icon cached across openings of the mobile-server dialog. It is reused only while its
     * image load status is COMPLETE; otherwise it is generated again.
     */
    private ImageIcon qrImage;
    /**
     * Incremented on each license click right after the verification thread starts, not when the
     * check finishes.
     */
    private int verifyAttempts = 0;

    /**
     * The products list is stored by reference. init runs last so that the observers list and the
     * products exist before any listener is attached.
     */
    public ConfigPanel(String name, ArrayList<Producto> products){
        super(new BorderLayout());
        this.observers =new ArrayList<>();
        this.products= products;

        this.name = name;
        this.parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);

        init();
    }

    /**
     * Inicializa todos los componentes , menús y paneles de vista principal.
     */
    private void init(){
        // Recargamos la shortcuts
        AppSetting.reload();

        configPanel = new BusinessSettingsPanel();
        actionPanel = new JPanel(new FlowLayout());

        saveButton = new IconButton(AppStrings.SAVE_LABEL,"/i/save-icon_50x50.png",AppStrings.SAVE_LABEL+" CONFIGURACION");
        updateTicketsButton = new IconButton("ACTUALIZAR/TICKES","/i/receipt_50x50.png","APLICAR CAMBIOS EN TODOS LOS TICKETS");
        suggestionsButton = new IconButton("SUGERENCIAS","/i/comment_50x50.png", "ENVIAR SUGERENCIAS O COMENTARIOS");
        licenseButton = new IconButton("LICENCIA","/i/licencia_50x50.png","");
        brandButton = new IconButton("VENTAMAX","/i/icon_50x50.png","");
        terminalButton = new IconButton("TERMINAL","/i/terminal_25x25.png", "CONFIGURAR TERMINAL PARA RECIBIR PAGOS CON TARJETA");
        crearLogoButton = new IconButton("CREAR MI LOGO",  "/i/magic_25x25.png","CREA EL LOGOTIPO DE TU NEGOCIO");
        crearLogoButton.setEnabled(false);
        notificacionesButton = new IconButton("NOTIFICACIONES",
                "/i/email_notify_25x25.png","CONFIGURA LAS NOTIFICACIÓNES QUE QUIERAS RECIBIR EN TÚ TELÉFONO");
        onlineStoreButton = new IconButton("TIENDA ONLINE","/i/config2_25x25.png","");
        basculaButton = new IconButton("BÁSCULA","/i/bascula_25x25.png","");
        fixButton = new IconButton("FIX","/i/config2_25x25.png","CORRECCIONES MASIVAS DE BASE DE DATOS");
        shareButton = new IconButton("SHARE","/i/folder_25x25.png","ARCHIVOS COMPARTIDOS EN RED LOCAL");
        printerCategoryButton = new IconButton("IMPRESORA/CATEGORÍA","/i/clasificacion_25x25.png","");
        cajonButton = new IconButton("CAJÓN","/i/cajon_25x25.png","");
        initialWizardButton = new IconButton("ASISTENTE INICIAL","/i/magic_25x25.png","CONFIGURACIÓN RÁPIDA: IMPRESORA, CAJÓN, INVENTARIO Y MONEDERO");
        cajasButton =  new IconButton("CAJAS", "/i/pc_25x25.png", "");
        sucursalesButton =  new IconButton("SUCURSALES", "/i/stock_in_25x25.png", "");
        edicionButton = new IconButton("EDICIÓN","/i/db2_25x25.png","");
        respaldoButton = new IconButton("RESPALDO","/i/db_25x25.png","");
        monederoButton = new IconButton("MONEDERO","/i/a/monedero_25x25.png","");
        eServiciosButton = new IconButton("E-SERVICIOS","/i/a/e_servicios_25x25.png","");
        configAppButton = new IconButton("CONFIGURAR APP","/i/a/server_mobile_25x25.png","");
        impuestosButton = new IconButton("IMPUESTOS","/i/a/calculator_25x25.png","CATÁLOGO DE IMPUESTOS");
        facturacionButton = new IconButton("FACTURACIÓN","/i/receipt_25x25.png","CONFIGURACIÓN DE EMISORES Y PAC");
        migradorButton = new IconButton("MIGRADOR","/i/a/migrator_25x25.png","");



        facebookButton = new IconButton("","/i/facebook_50x50.png","");
        youtubeButton = new IconButton("","/i/youtube_50x50.png","");
        tiktokButton = new IconButton("","/i/tiktok_50x50.png","");
        webButton = new IconButton("","/i/icon_50x50.png","");

        // The toggle starts with the hide icon and no text; the MULTICAJA or MONOCAJA text appears
        // only after itemStateChanged first runs.
        modeToggleButton = new JToggleButton("");
        modeToggleButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));

        // Crear topPanel botones
        topPanel = new JPanel(new GridLayout(2, 1));

        // Crear panel para la fila superior
        JPanel buttonPanelRow1 = new JPanel(new FlowLayout());

        // Crear panel para la fila inferior
        JPanel buttonPanelRow2 = new JPanel(new FlowLayout());

        // Row one holds nine buttons and row two holds eleven controls, including the mode toggle.
        // Because topPanel is a GridLayout(2, 1), both FlowLayout rows get equal height.
        buttonPanelRow1.add(initialWizardButton);
        buttonPanelRow1.add(terminalButton);
        buttonPanelRow1.add(notificacionesButton);
        buttonPanelRow1.add(cajonButton);
        buttonPanelRow1.add(printerCategoryButton);
        buttonPanelRow1.add(onlineStoreButton);
        buttonPanelRow1.add(basculaButton);
        buttonPanelRow1.add(fixButton);
        buttonPanelRow1.add(shareButton);
        buttonPanelRow2.add(cajasButton);
        buttonPanelRow2.add(sucursalesButton);
        buttonPanelRow2.add(respaldoButton);
        buttonPanelRow2.add(migradorButton);
        buttonPanelRow2.add(edicionButton);
        buttonPanelRow2.add(modeToggleButton);
        buttonPanelRow2.add(monederoButton);
        // Mostrar botón de Configurar Recargas
        buttonPanelRow2.add(eServiciosButton);
        // Mostrar botón de Configurar App
        buttonPanelRow2.add(configAppButton);
        buttonPanelRow2.add(impuestosButton);
        buttonPanelRow2.add(facturacionButton);


        // Establecer los botones en el panel de botones
        topPanel.add(buttonPanelRow1);
        topPanel.add(buttonPanelRow2);

        // Bottom bar: save, update tickets, suggestions, license and brand, followed by four
        // icon-only buttons that open fixed social and web addresses.
        actionPanel.add( saveButton);
        actionPanel.add(updateTicketsButton);
        actionPanel.add(suggestionsButton);
        actionPanel.add(licenseButton);
        actionPanel.add(brandButton);
        actionPanel.add(facebookButton);
        actionPanel.add( webButton);
        actionPanel.add(youtubeButton);
        actionPanel.add(tiktokButton);


        // Añadir componentes al panel principal
        add(topPanel,BorderLayout.NORTH);
        // The button grid sits at NORTH, the form fills CENTER and the action bar sits at SOUTH,
        // so only the form grows when the panel is resized.
        add(configPanel,BorderLayout.CENTER);
        add(actionPanel,BorderLayout.SOUTH);

        // Añadir listeners

        initialWizardButton.addActionListener(this);
        // Every button shares this one listener, so routing depends entirely on the source checks
        // in actionPerformed.
        saveButton.addActionListener(this);
        terminalButton.addActionListener(this);
        crearLogoButton.addActionListener(this);
        notificacionesButton.addActionListener(this);
        updateTicketsButton.addActionListener(this);
        suggestionsButton.addActionListener(this);
        migradorButton.addActionListener(this);
        licenseButton.addActionListener(this);
        brandButton.addActionListener(this);
        onlineStoreButton.addActionListener(this);
        basculaButton.addActionListener(this);
        fixButton.addActionListener(this);
        shareButton.addActionListener(this);
        printerCategoryButton.addActionListener(this);
        cajonButton.addActionListener(this);
        edicionButton.addActionListener(this);
        monederoButton.addActionListener(this);
        respaldoButton.addActionListener(this);
        eServiciosButton.addActionListener(this);
        configAppButton.addActionListener(this);
        impuestosButton.addActionListener(this);
        facturacionButton.addActionListener(this);
        cajasButton.addActionListener(this);
        sucursalesButton.addActionListener(this);

        facebookButton.addActionListener(this);
        tiktokButton.addActionListener(this);
        webButton.addActionListener(this);
        youtubeButton.addActionListener(this);

        // The toggle uses an ItemListener, which fires on both select and deselect; its clicks
        // never reach actionPerformed.
        modeToggleButton.addItemListener(this);

        //restringimos  botones
        if(AppUtils.restrictedMode){
            // restrictedMode is read once, while the panel is built, and disables twelve controls.
            // Changing the flag afterwards does not enable or disable them again.
            notificacionesButton.setEnabled(false);
            cajonButton.setEnabled(false);
            onlineStoreButton.setEnabled(false);
            basculaButton.setEnabled(false);
            edicionButton.setEnabled(false);
            modeToggleButton.setEnabled(false);
            monederoButton.setEnabled(false);
            updateTicketsButton.setEnabled(false);
            cajasButton.setEnabled(false);
            respaldoButton.setEnabled(false);
            configAppButton.setEnabled(false);
            sucursalesButton.setEnabled(false);
        }

    }

    /**
     * Runs on both transitions of the mode toggle.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // On select, ServerConfigDialog is constructed first, and the icon and the MULTICAJA text
        // change only after that call returns. Deselecting just relabels to MONOCAJA and opens no
        // dialog.
        if (modeToggleButton.isSelected()){
            new ServerConfigDialog(null, "",true);
            modeToggleButton.setIcon(AppUtils.loadIcon("show_25x25.png"));
            modeToggleButton.setText("MULTICAJA");

        }else{
            modeToggleButton.setText("MONOCAJA");
            modeToggleButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        }
    }

    /**
     * The checks are separate ifs, not else-ifs, so each one is tested for every event; because an
     * event has one source component, only the matching branch does anything.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Each social button plays a short animation on itself and then opens its fixed address
        // through AppUtils.openUrl.
        if (e.getSource() == facebookButton){
            AppUtils.animate(facebookButton,5);
            AppUtils.openUrl("https://www.facebook.com/VentaMax");
        }
        if (e.getSource() == tiktokButton){
            AppUtils.animate(tiktokButton,5);
            AppUtils.openUrl("https://www.tiktok.com/@ventamax");
        }
        if (e.getSource() == webButton){
            AppUtils.animate(webButton,5);
            AppUtils.openUrl("https://ventamax.example/");
        }
        if (e.getSource() == youtubeButton){
            AppUtils.animate(youtubeButton,5);
            AppUtils.openUrl("https://www.youtube.com/@VentaMax");
        }

        if (e.getSource() == saveButton){

            // Lógica para guardar cambios

            Region.Country country = configPanel.getPais();
            // The chosen country goes to RegionSettings before any config key is written.
            RegionSettings.getInstance().setCountry(country);

            // Fichero de configuracion

            AppUtils.saveConfig("GIRO", configPanel.getGiro());
            AppUtils.saveConfig("NOMBRE", configPanel.getNombre());
            AppUtils.saveConfig("DIRECCION", configPanel.getDireccion());
            AppUtils.saveConfig("TELEFONO", configPanel.getTelefono());
            AppUtils.saveConfig("RFC", configPanel.getRfc());
            AppUtils.saveConfig("EMAIL", configPanel.getEmail());
            // The theme, menu, header and calculation-formula getters are turned into text by
            // appending an empty string, so every config value is stored as a string.
            AppUtils.saveConfig("LOOK_AND_FEEL", configPanel.getTema() +"");
            AppUtils.saveConfig("CONFIG", configPanel.getPermisos());
            AppUtils.saveConfig("TP", configPanel.getMenu() +"");
            AppUtils.saveConfig("THS", configPanel.getEncabezado()+"");
            AppUtils.saveConfig("FCP", configPanel.getFormulaCalculo()+"");

            // The reload makes AppSetting read the keys just written. The message warns that some
            // changes may appear only after a restart.
            AppSetting.reload();
            AppUtils.showInfo("DATOS GUARDADOS", "SI NO SE VEN LOS CAMBIOS, REINICIE LA APLICACIÓN",5);

        }

        // The confirmation lists the five form values that will be copied, so the user sees
        // exactly what each template will receive.
        if(e.getSource().equals(updateTicketsButton)){

            ConfirmDialog confirmDialog = new ConfirmDialog(AppUtils.getFrame(this),
                    AppStrings.UPDATE_LABEL+" TICKETS",
                    "¿ESTÁ SEGURO DE ACTUALIZAR DATOS EN LOS TICKETS?" +
                            "\n     TITULO : " +configPanel.getNombre() +
                            "\n     SUBTITULO : "+configPanel.getGiro() +
                            "\n     DIRECCION : " +configPanel.getDireccion() +
                            "\n     TELÉFONO : " +configPanel.getTelefono() +
                            "\n     RFC: "+configPanel.getRfc(),//
                    null);

            // Only a yes is treated as confirmation; any other result leaves every template
            // unchanged.
            if (confirmDialog.getResult() == JOptionPane.YES_OPTION) {
                // Lógica para actualizar
                AppUtils.setTicketField("TITULO",configPanel.getNombre() );
                // The same five values go to four stores: ticket, libro, printer and ticket2. In
                // each store getNombre fills TITULO and getGiro fills SUBTITULO; DIRECCION,
                // TELEFONO and RFC keep their own values.
                AppUtils.setTicketField("SUBTITULO",configPanel.getGiro() );
                AppUtils.setTicketField("DIRECCION",configPanel.getDireccion() );
                AppUtils.setTicketField("TELEFONO",configPanel.getTelefono() );
                AppUtils.setTicketField("RFC",configPanel.getRfc() );

                AppUtils.setLibroField("TITULO",configPanel.getNombre() );
                AppUtils.setLibroField("SUBTITULO",configPanel.getGiro() );
                AppUtils.setLibroField("DIRECCION",configPanel.getDireccion() );
                AppUtils.setLibroField("TELEFONO",configPanel.getTelefono() );
                AppUtils.setLibroField("RFC",configPanel.getRfc() );

                AppUtils.setPrinterField("TITULO",configPanel.getNombre() );
                AppUtils.setPrinterField("SUBTITULO",configPanel.getGiro() );
                AppUtils.setPrinterField("DIRECCION",configPanel.getDireccion() );
                AppUtils.setPrinterField("TELEFONO",configPanel.getTelefono() );
                AppUtils.setPrinterField("RFC",configPanel.getRfc() );


                AppUtils.setTicket2Field("TITULO",configPanel.getNombre() );
                AppUtils.setTicket2Field("SUBTITULO",configPanel.getGiro() );
                AppUtils.setTicket2Field("DIRECCION",configPanel.getDireccion() );
                AppUtils.setTicket2Field("TELEFONO",configPanel.getTelefono() );
                AppUtils.setTicket2Field("RFC",configPanel.getRfc() );


                //notifica a las clases observadoras de los cambios
                BusinessSettingsPanel settings = configPanel;
                // Observers are notified only after all four stores are written. Each receives
                // null as the Observable and the form itself as the argument, in the order they
                // were added.
                observers.forEach(observer -> observer.update(null, settings));
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,"TICKETS ACTUALIZADOS",4);
            }

        }

        if(e.getSource() == suggestionsButton){
            // The suggestions dialog is owned by whatever window currently contains this panel.
            new FeedbackDialog(SwingUtilities.getWindowAncestor(ConfigPanel.this));
        }
        if( e.getSource().equals(licenseButton)){
            // A missing or empty LK value yields an empty string, which skips the parse below and
            // leaves the license fields as they were (0 or null on the first click).
            String licenseKeyStr = AppUtils.readConfig("LK");
            String decryptedLicense = licenseKeyStr != null && !licenseKeyStr.isEmpty()
                    ? AesCipher.decryptWithPrimaryKey(licenseKeyStr)
                    : "";

            // The record must split into at least seven parts, and parts 0, 1 and 6 must be
            // integers. Otherwise an exception is thrown on the event thread before the button is
            // disabled. Example: "3;2;K1;D9;X;e;5" gives series 3, level 2, id K1, device D9,
            // expiry X, email e and tolerance 5.
            if(!decryptedLicense.isEmpty()){
                //clave de serie
                licenseSeries = Integer.parseInt(decryptedLicense.split(";")[0]);
                //Clave de nivel de pago
                licenseLevel = Integer.parseInt(decryptedLicense.split(";")[1]);
                //Clave de pérfil
                licenseId = decryptedLicense.split(";")[2];
                // The third part is read again and trimmed, so the id that is later re-saved has
                // no surrounding whitespace.
                licenseSeries = Integer.parseInt(decryptedLicense.split(";")[0]);
                licenseId = decryptedLicense.split(";")[2].trim();
                expiryDate = decryptedLicense.split(";")[4];
                deviceId = decryptedLicense.split(";")[3];
                licenseEmail = decryptedLicense.split(";")[5];
                toleranceDays = Integer.parseInt(decryptedLicense.split(";")[6]);
            }

            // ── Verificación con el servidor de licencias ──────────
            licenseButton.setEnabled(false);
            // The button is disabled before the thread starts, which keeps a second click from
            // starting a parallel check. All dialogs are posted with invokeLater because this
            // thread is not the event thread, and the field updates happen here on the worker
            // thread.
            new Thread(() -> {
                try {
                    LicenceService.LicenceStatus status = LicenceService.validateDeviceCredential();

                    // Offline returns without touching the fields, the saved config or the mode
                    // flags; the finally block still re-enables the button.
                    if (status.offline) {
                        SwingUtilities.invokeLater(() -> AppUtils.showWarning(
                                "LICENCIA",
                                "No se pudo conectar con el servidor de licencias.",
                                5));
                        return;
                    }

                    if (status.succeeded && status.active) {
                        // Tolerance is levelBlocked when that is positive, otherwise the current
                        // toleranceDays when positive, otherwise 1. Example: levelBlocked 0 and
                        // toleranceDays 0 give 1; levelBlocked 3 gives 3.
                        toleranceDays = status.levelBlocked > 0
                                ? status.levelBlocked
                                : toleranceDays > 0 ? toleranceDays : 1;

                        // Server values replace local ones only when they are positive or
                        // non-empty, so a zero or blank field from the server keeps the value
                        // decrypted from LK.
                        if (status.detailLicenceId > 0) {
                            licenseLevel = status.detailLicenceId;
                        }
                        if (status.licenceId > 0) {
                            licenseSeries = status.licenceId;
                        }
                        if (status.expiresAt != null && !status.expiresAt.isEmpty()) {
                            expiryDate = status.expiresAt;
                        }

                        // LK receives the whole merged record re-encrypted, while DDE separately
                        // stores only the encrypted expiry.
                        AppUtils.saveConfig("LK", buildLicenseRecord());
                        AppUtils.saveConfig("DDE", AesCipher.encryptWithPrimaryKey(expiryDate));

                        // Clearing limitedMode must be followed by syncModeFlags so the dependent
                        // flags follow it; the AppSetting reload then picks up the new LK and DDE
                        // values.
                        AppUtils.limitedMode = false; AppUtils.syncModeFlags();    // ← desbloquea
                        AppSetting.reload();
                        SwingUtilities.invokeLater(() -> AppUtils.showInfo(
                                "LICENCIA V3",
                                "Licencia verificada: ACTIVA hasta " + expiryDate,
                                5));
                        return;
                    }

                    // Reached only when the service answered but did not succeed. Stored
                    // credentials are cleared, and the activation dialog is shown on the event
                    // thread; if it ends without activation, the application exits with status 0.
                    if (!status.succeeded) {
                        LicenceService.clearCredentials();
                        SwingUtilities.invokeLater(() -> {
                            AppUtils.showWarning("LICENCIA",
                                    "La licencia de este equipo fue eliminada o revocada. "
                                    + "Registre nuevamente el equipo.",
                                    6);
                            ActivationDialog dialog = new ActivationDialog(
                                    null,
                                    AppStrings.ACTIVATE_LABEL,
                                    true);
                            if (!dialog.isActivated()) {
                                AppUtils.exit(0);
                            }
                        });
                        return;
                    }

                    // From here on the server answered successfully but reported the license as
                    // inactive, so the expiry is judged locally by VigenciaLicencia. A null expiry
                    // is evaluated as an empty string.
                    if (status.expiresAt != null && !status.expiresAt.isEmpty()) {
                        expiryDate = status.expiresAt;
                    }

                    String fechaVencimiento = expiryDate != null ? expiryDate : "";
                    VigenciaLicencia info = VigenciaLicencia.evaluar(fechaVencimiento);
                    int diasRestantes = info.diasToleranciaRestantes();
                    boolean enTolerancia = info.estado() == VigenciaLicencia.Estado.TOLERANCIA;

                    // Locally ACTIVA or FECHA_INVALIDA conflicts with the server's inactive
                    // answer, so only a warning is shown: nothing is saved and the mode flags are
                    // left unchanged.
                    if (info.estado() == VigenciaLicencia.Estado.ACTIVA
                            || info.estado() == VigenciaLicencia.Estado.FECHA_INVALIDA) {
                        SwingUtilities.invokeLater(() -> AppUtils.showWarning(
                                "LICENCIA NO CONFIRMADA",
                                "El servidor no confirmó una licencia activa. "
                                + "Revise la asignación de licencia del equipo.",
                                6));
                        return;
                    } else if (enTolerancia) {
                        // Inside the tolerance window access is unlocked, and the record is still
                        // saved at the end of the thread.
                        AppUtils.limitedMode = false; AppUtils.syncModeFlags();    // ← desbloquea acceso
                        SwingUtilities.invokeLater(() -> AppUtils.showWarning(
                                "LICENCIA EN TOLERANCIA",
                                "Su licencia venció el " + fechaVencimiento + ". "
                                + "Cuenta con " + diasRestantes + " día(s) de tolerancia para renovar.",
                                6));
                    } else {
                        // Tolerancia agotada
                        toleranceDays = status.levelBlocked > 0
                                ? status.levelBlocked
                                : toleranceDays > 0 ? toleranceDays : 1;  // mínimo 1, no 0
                        // This uses the same tolerance fallback as the active case, and the result
                        // becomes blockedLevel. Example: levelBlocked 0 with a decrypted tolerance
                        // of 5 gives blockedLevel 5 and limited mode.
                        AppUtils.blockedLevel = toleranceDays;
                        AppUtils.limitedMode = true; AppUtils.syncModeFlags();  // ← bloquea solo cuando SÍ está expirada
                        SwingUtilities.invokeLater(() -> AppUtils.showWarning(
                                "LICENCIA EXPIRADA",
                                "Período de tolerancia concluido. Modo limitado activo.",
                                6));
                    }
                    // Reached only from the tolerance and expired branches; both persist the
                    // updated record and expiry before reloading settings.
                    AppUtils.saveConfig("LK", buildLicenseRecord());
                    AppUtils.saveConfig("DDE", AesCipher.encryptWithPrimaryKey(expiryDate));
                    AppSetting.reload();
                } finally {
                    // Runs on every exit from the thread, including early returns and uncaught
                    // exceptions, so the button is never left disabled.
                    SwingUtilities.invokeLater(() -> licenseButton.setEnabled(true));
                }
            }, "verificar-licencia").start();

            verifyAttempts++;
        }
        if(e.getSource() == brandButton){
            // Unlike the social buttons, the brand button opens a dialog and no address.
            new SocialLinksDialog(parentFrame, "",true);
        }

        // Asistente inicial de configuración
        if (e.getSource() == initialWizardButton) {
            // The business form is refreshed only after the wizard's constructor returns, so it
            // shows whatever the wizard saved.
            new InitialSetupDialog(parentFrame, true);
            // Refrescar el panel de datos del negocio
            if (configPanel != null) configPanel.recargar();
        }

        // Logica para el terminal
        if(e.getSource().equals(terminalButton)){
            new PaymentTerminalDialog(parentFrame,"",true);
        }

        // Logica para el boton configurar tienda online

        if(e.getSource() == onlineStoreButton){
            new StoreConfigDialog(parentFrame,"",true);
        }

        if(e.getSource().equals(notificacionesButton)){
            new NotificacionesDialog(parentFrame,"NOTIFICARME CUANDO...",true,true);
        }
        if(e.getSource() == basculaButton){

            String claveFormato =" \u00ae=%V:\u00ae";
            // The dialog receives the result of AppUtils.normalizeKey, not the literal itself.
            String claveFormatoNormalizada = AppUtils.normalizeKey(claveFormato);
            new BasculaConfigDialog(parentFrame,claveFormatoNormalizada,true);
        }
        if (e.getSource() == fixButton){
            new JDialogFixes(parentFrame,true);
        }
        if (e.getSource() == shareButton){
            new SharedFilesDialog(parentFrame,true);
        }
        if (e.getSource() == printerCategoryButton){

            // The category dialog is built from the full CategoriaImpresora.listAll result on each
            // click.
            new CategoryDialog(new CategoriaImpresora().listAll());
        }
        // Logica para el boton cajkon
        if(e.getSource() == cajonButton){
            String claveFormato ="%\u00ae)?#C.-C.(#-,?";
            // As with the scale button, only the normalized form of the literal reaches the
            // cash-drawer dialog.
            String claveFormatoNormalizada = AppUtils.normalizeKey(claveFormato);
            new CashDrawerDialog(parentFrame,claveFormatoNormalizada,true);
        }
        // Logica para el boton edicion de cajas
        if(e.getSource() == cajasButton){
            // Cash registers are listed again on each click, so the dialog always starts from the
            // stored rows.
            ArrayList<Caja> cajas = new Caja().listarCajas() ;
            new CajaDialog(cajas);
        }
        // Logica para el boton edicion de sucursales
        if(e.getSource() == sucursalesButton){
            new BranchManagerDialog();
        }
        // Logica para el boton edicion
        if(e.getSource() == edicionButton){
            // This opens the same server dialog as the mode toggle but leaves the toggle's state
            // and label untouched.
            new ServerConfigDialog(null, "",true);
        }
        // Logica para el boton monedero
        if(e.getSource() == monederoButton){
            new WalletDialog();
        }
        // Logica para el boton de servicios
        if(e.getSource() == eServiciosButton){
            // The services dialog receives the products list held since construction.
            new RecargasDialog(parentFrame,products,"RECARGAS",true);
        }
        // Logica para el boton de impuestos
        if(e.getSource() == impuestosButton){
            // The tax and billing dialogs are shown through an explicit setVisible(true), unlike
            // the other dialogs here, which are only constructed.
            new TaxCatalogDialog(parentFrame).setVisible(true);
        }
        // Logica para el boton de facturación
        if(e.getSource() == facturacionButton){
            new EmpresaConfigDialog(parentFrame).setVisible(true);
        }
        // Logica para el boton de configurar app
        if(e.getSource() == configAppButton){
            // Any exception in this branch is logged and the dialog may not appear. The status is
            // 1 when the mobile-server setting is enabled or the API server is running, because ||
            // binds tighter than the conditional operator; either one therefore gives the green
            // label.
            try{
                // Recargamos la shortcuts antes de mostrar el dialog
                AppSetting.reload();

                // estado del servidor mobile
                int servidorMobileActivo = AppSetting.HABILITAR_SERVIDOR_MOBILE.getBoolean() ||
                        ApiServer.isRunning() ? 1 : 0;
                // creamos el label
                IconLabel iconLabelhabilitado = new IconLabel(servidorMobileActivo ==
                        1 ? "Servidor/Mobile Activo" : "Servidor/Mobile Inactivo",
                        servidorMobileActivo == 1 ? "green_25x25.png" : "red_25x25.png");
                // Alineacion del texto
                iconLabelhabilitado.setHorizontalAlignment(SwingConstants.CENTER);

                // The port and the local IPv4 address are read fresh on each opening; both appear
                // in the address line and feed the QR text.
                int port = ApiServer.port();
                String payload = mobileSeed;
                String ipLocal = BarcodeGenerator.getLocalIpAddress();


                // creamos el panel central
                JPanel panelCentral = new JPanel(new BorderLayout(0, 8));


                JPanel content = new JPanel(new BorderLayout(0, 4));

                // The address line is added only when a non-empty IP was found; otherwise the
                // panel shows just the QR area.
                if (ipLocal != null && !ipLocal.isEmpty()) {
                    JLabel ipTxt = new JLabel("IPv4: " + ipLocal + "   →   http://" + ipLocal + ":" + port);
                    ipTxt.setHorizontalAlignment(SwingConstants.CENTER);
                    content.add(ipTxt, BorderLayout.NORTH);
                }
                // Imagen QR: se reutiliza si ya se generó
                if (qrImage != null && qrImage.getImageLoadStatus() == MediaTracker.COMPLETE) {
                    // The cached icon is reused as long as its earlier load completed, so the QR
                    // is not generated again on later openings.
                    content.add(new JLabel(qrImage), BorderLayout.CENTER);
                } else {
                    try {
                        // The QR encodes the IP, the port and a fixed suffix joined by hyphens. A
                        // null IP is concatenated as the text null.
                        qrImage = new ImageIcon(BarcodeGenerator.createQrImage(ipLocal+"-"+port+"-ventamax"));
                        content.add(new JLabel(qrImage), BorderLayout.CENTER);
                    } catch (Exception ignore) {
                        // Any failure while building the QR is swallowed and replaced by a text
                        // label, so the dialog still opens.
                        content.add(new JLabel("No se pudo cargar la imagen QR"), BorderLayout.CENTER);
                    }
                }
                panelCentral.add( content, BorderLayout.CENTER);

                // creamos y mostramos el dialog
                JDialog dialog = new JDialog((Frame) null, "SERVIDOR/MOBILE", true);
                dialog.setLayout(new BorderLayout());
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // A fixed 400 by 340 size is used, and a null location reference centers the
                // dialog on the screen.
                dialog.setSize(400, 340);
                dialog.setLocationRelativeTo(null);
                dialog.setIconImage(AppUtils.loadImage("icon.png"));
                dialog.add(iconLabelhabilitado, BorderLayout.NORTH);
                dialog.add(panelCentral, BorderLayout.CENTER);

                // ── Toggle tienda online ──────────────────────────────────
                Properties tp = AppUtils.loadStoreProperties();
                // A token counts if either STORE_TOKEN in the store properties or AUTH_TOKEN in
                // the store settings is non-blank after trimming. The label turns green only when
                // a token exists and the first store flag is set.
                Properties sp = AppUtils.getStoreSettings();
                boolean hasToken = !tp.getProperty("STORE_TOKEN", "").trim().isEmpty()
                        || !sp.getProperty("AUTH_TOKEN", "").trim().isEmpty();
                boolean tiendaOnline = StoreConfig.create().isFirstFlagSet();
                boolean habilitado = hasToken && tiendaOnline;

                JPanel tiendaPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 14, 6));
                IconLabel tiendaLabel = new IconLabel("TIENDA ONLINE",
                        habilitado ? "green_25x25.png" : "red_25x25.png");

                // The checkbox starts from the store flag alone, while the label color also
                // requires a token, so the two can disagree.
                JCheckBox chkActivar = new JCheckBox("ACTIVAR", tiendaOnline);
                chkActivar.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
                chkActivar.setFocusPainted(false);
                chkActivar.setCursor(new Cursor(Cursor.HAND_CURSOR));
                chkActivar.addActionListener(ev -> {
                    boolean actual = chkActivar.isSelected();
                    // CONFIG defaults to "0000" and is padded with zeros to at least four
                    // characters; only the first character is then replaced. Example: "01" is
                    // padded to "0100", and checking the box saves "1100", which keeps the other
                    // positions.
                    String raw = AppUtils.getStoreSettings().getProperty("CONFIG", "0000");
                    if (raw == null || raw.isEmpty()) raw = "0000";
                    StringBuilder sb = new StringBuilder(raw);
                    while (sb.length() < 4) sb.append('0');
                    sb.setCharAt(0, actual ? '1' : '0');
                    AppUtils.saveStoreSetting("CONFIG", sb.toString());
                    // hasToken was captured when the dialog opened, so a token added while the
                    // dialog is open does not turn the label green.
                    tiendaLabel.setIcon(AppUtils.loadIcon(
                            hasToken && actual ? "green_25x25.png" : "red_25x25.png"));
                });

                tiendaPanel.add(tiendaLabel);
                tiendaPanel.add(chkActivar);
                dialog.add(tiendaPanel, BorderLayout.SOUTH);

                // A modal JDialog blocks here until the user closes it, after which it is
                // disposed.
                dialog.setVisible(true);
            }catch (Exception ex){
                // The failure is logged at SEVERE with no message text, only the exception.
                Logger.getLogger(ConfigPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Importar datos de otro punto de venta
        if(e.getSource() == migradorButton){
            // The import dialog is a static call owned by the frame that AppUtils.getFrame returns
            // for this panel.
            vista.dbsearch.PosModels.showImportDialog(AppUtils.getFrame(this));
        }
        // Logica para el boton de respaldo
        if(e.getSource() == respaldoButton){
            // The backup dialog is owned by whatever window currently contains this panel.
            new BackupConfigDialog( SwingUtilities.getWindowAncestor(this));
        }

    }

    /**
     * Añades un objeto observable lo cual permite notificar la actualización
     * de NuevoNombre,Dirección,Telefono a la clase TicketTabbedPane para que
     * este realice los cambios en la vista principal de los tickets imprimibles.
     * @param ticketsPane para poner los cambios en la vista imprimibles.
     */
    public final void addObserver(TicketTabbedPane ticketsPane) {
        // Only TicketTabbedPane instances can be added, and duplicates are not filtered, so adding
        // the same pane twice notifies it twice per ticket update.
        this.observers.add(ticketsPane);
    }


    /**
     * Joins the seven license fields with semicolons in the order the click handler parses them,
     * then encrypts the result. Example: 3, 2, K1, D9, X, e and 5 give "3;2;K1;D9;X;e;5" before
     * encryption. A null field is written as the text null.
     */
    private String buildLicenseRecord() {
        return AesCipher.encryptWithPrimaryKey(
                licenseSeries + ";"
                        + licenseLevel + ";"
                        + licenseId + ";"
                        + deviceId + ";"
                        + expiryDate + ";"
                        + licenseEmail + ";"
                        + toleranceDays);
    }
}
