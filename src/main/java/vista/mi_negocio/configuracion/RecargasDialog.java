/*
 * Manages the e-services setup for recargas and pines/servicios. A modal dialog shows the stored
 * token, both balances, two commission spinners and an enable switch, all read from the services
 * config properties. Its buttons push commissions (actualizarComisiones, which runs
 * actualizarComision for recargas, then for pines), query balances (consultarSaldo), activate
 * through the licence signup API, or save the fields back as properties. actualizarComision turns
 * an amount file into commission prices and makes sure the shared productos list holds a matching
 * service product. Activation and save both write T and K to the properties before consultarSaldo
 * rereads them.
 */
package vista.mi_negocio.configuracion;

import api.AesCipher;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;

import api.eservices.ServicesClient;

import api.licences_ml.SignupApi;

import telrotia.IconButton;
import telrotia.IntegerSpinner;
import telrotia.NumericTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javalin.client.CatalogoClient;

import javalin.service.CommissionService;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vista.opciones.PermissionsPanel;

import vista.venta_productos.JPanelVentaProductos;

public final class RecargasDialog extends JDialog implements ActionListener {

    private PermissionsPanel configPanel;
    private String[] opciones = {
        "HABILITAR E-SERVICIOS"
    };
    private IconButton guardarBoton, cancelarBoton, saldoBoton, actualizarBoton, activarBoton;
    private JTextField tokenField;
//TIEMPO AIRE

    private NumericTextField saldoRecargasField;
//PINES Y SERVICIOS

    private NumericTextField saldoServiciosField;

    private IntegerSpinner comisionRecargasSpinner;
    private IntegerSpinner comisionPinesSpinner;
    private JPanel panel;

    /**
     * A snapshot of the services config. consultarSaldo reloads it so that it sees T and K written
     * just before.
     */
    private Properties propiedades;

    /**
     * This is the caller's list, kept by reference. actualizarComision appends new service
     * products to it, so the caller sees them.
     */
    private ArrayList<Producto> productos;

    public RecargasDialog(JFrame parent,
            ArrayList<Producto> productos,
            String title,
            boolean modal) {
        super(parent, "", true);
        setTitle(title);
        super.setIconImage(AppUtils.loadImage("icon.png"));
        setLayout(new BorderLayout());

        this.productos = productos;
        RecargasDialog me = this;

        me.propiedades = AppUtils.loadServicesConfig();

        // The title shows the balances stored as STA and SPS at construction time. consultarSaldo
        // later updates the fields and the stored values, but not the title.
        me.setTitle(me.getTitle() + "/ RECARGAS "
                + AppUtils.formatMoney(AppUtils.parseMoney(
                        me.propiedades.getProperty("STA")))
                        + " | PINES Y SERVCIOS "
                        + AppUtils
                                .formatMoney(AppUtils.parseMoney(me.propiedades.getProperty("SPS")))
        );

        me.configPanel = new PermissionsPanel(me.opciones);
        me.configPanel
                .setSelectionCode(me.propiedades.getProperty("CONFIG"));

        me.panel = new JPanel();

        me.tokenField = new JTextField(me.propiedades.getProperty("T"), 20);
        
        me.comisionRecargasSpinner = new IntegerSpinner(0, 0, 20, 1);
        // The stored C and CP commissions replace the initial values the spinners were built with.
        int comisionRecargas = AppUtils
                .parseInt(me.propiedades.getProperty("C"));
        me.comisionRecargasSpinner.setValue(comisionRecargas);
        
        int comisionPines = AppUtils
                .parseInt(me.propiedades.getProperty("CP"));
        me.comisionPinesSpinner = new IntegerSpinner(5, 5, 25, 1);
        me.comisionPinesSpinner.setValue(comisionPines);

        me.saldoRecargasField = new NumericTextField(10, "");
        me.saldoRecargasField.setText(
                AppUtils.formatMoney(AppUtils
                        .parseMoney(me.propiedades.getProperty("STA")))
        );
        me.saldoRecargasField.setEditable(false);
        me.saldoRecargasField.setHorizontalAlignment(SwingConstants.RIGHT);

        me.saldoServiciosField = new NumericTextField(10, "");
        me.saldoServiciosField.setText(
                AppUtils.formatMoney(AppUtils
                        .parseMoney(me.propiedades.getProperty("SPS"))
                )
        );
        me.saldoServiciosField.setEditable(false);
        me.saldoServiciosField.setHorizontalAlignment(SwingConstants.RIGHT);

        guardarBoton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
        cancelarBoton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", "");
        saldoBoton = new IconButton("SALDO", "/i/a/e_servicios_25x25.png", "");
        actualizarBoton = new IconButton("ACTUALIZAR", "/i/update_25x25.png", "");
        activarBoton = new IconButton("ACTIVAR", "/i/green_25x25.png", "");

        // Activation is offered only while no token is stored; a successful activation disables
        // the button as well.
        if (!me.tokenField.getText().isEmpty()) {
            activarBoton.setEnabled(false);
        }

        FormBuilder.forPanel(panel)
                .field("TOKEN : ", me.tokenField, FormBuilder::resetField).nextRow()
                .label(" ").nextRow()
                //TIEMPO AIRE
                .field("SALDO RECARGAS : ", me.saldoRecargasField, FormBuilder::resetField).nextRow()
                .field("COMISIÓN RECARGAS : ", me.comisionRecargasSpinner, FormBuilder::resetField).nextRow()
                .label(" ").nextRow()
                //PINES & SERVICIOS
                .field("SALDO SERVICIOS : ", me.saldoServiciosField, FormBuilder::resetField).nextRow()
                .field("COMISIÓN PINES : ", me.comisionPinesSpinner, FormBuilder::resetField).nextRow()
                .label(" ").nextRow()
               
                .component("", me.configPanel);

        super.add(me.panel,
                BorderLayout.CENTER);
        JPanel buttons;
        (buttons = new JPanel(new GridLayout(2, 2)))
                .add(me.actualizarBoton);
        buttons.add(me.saldoBoton);
        buttons.add(me.activarBoton);
        buttons.add(me.guardarBoton);

        super.add(buttons, BorderLayout.SOUTH);

        RecargasDialog me2 = this;

        me2.actualizarBoton.addActionListener(me2);
        me2.saldoBoton.addActionListener(me2);
        me2.guardarBoton.addActionListener(me2);
        me2.activarBoton.addActionListener(me2);
        me2.cancelarBoton.addActionListener(me2);

        // The window's close control disposes the dialog.
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        super.pack();
        super.setLocationRelativeTo(null);
        // The dialog is modal, so this blocks the constructor until the dialog is closed.
        super.setVisible(true);

        super.setModal(true);
    }

    /**
     * Collects the distinct monto values nested at data.data[i].data[j].data[k] in a JSON file and
     * returns them sorted ascending. For example, montos 50, 20, 50, 100 give [20.0, 50.0, 100.0].
     * A missing file or malformed JSON is logged and yields an empty array. A non-object entry, or
     * a monto that Float.parseFloat rejects, throws out of this method instead.
     */
    private static float[] leerMontos(String path) {
        float[] array = null;
        try {
            File file = new File(path); // Get the file
            if (!file.exists()) {
                throw new IOException("File not found: " + file.getAbsolutePath());
            }
            // Leer el contenido del archivo
            String content = new String(Files.readAllBytes(file.toPath()));

            // Crear un objeto JSON a partir del contenido
            JSONObject jsonObject = new JSONObject(content);

            // Acceder al array "data" dentro de "data"
            JSONObject dataObject = jsonObject.getJSONObject("data");
            JSONArray dataArray = dataObject.getJSONArray("data");

            // Usar un Set para almacenar montos únicos
            Set<Float> montosSet = new HashSet<>();

            // Iterar a través del array principal
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject subObject = dataArray.getJSONObject(i);
                JSONArray subArray = subObject.getJSONArray("data");

                // Iterar a través del subarray y obtener los montos
                for (int j = 0; j < subArray.length(); j++) {
                    JSONArray nestedArray = ((JSONObject) subArray.get(j)).getJSONArray("data");

                    for (int k = 0; k < nestedArray.length(); k++) {
                        JSONObject montoObjeto = (JSONObject) nestedArray.get(k);
                        Object montoObj = montoObjeto.get("monto");

                        // A monto may be a JSON number or a string; toString followed by
                        // parseFloat accepts both forms.
                        float montoFloat = Float.parseFloat(montoObj.toString());
                        montosSet.add(montoFloat); // Agregar el monto al Set
                    }
                }
            }

            // Convertir el Set de montos únicos a un array
            array = new float[montosSet.size()];
            int index = 0;
            for (Float monto : montosSet) {
                array[index++] = monto; // Asignar el monto al array
            }
        } catch (IOException | JSONException ex) {
            Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.SEVERE, null, ex);
            array = new float[0];
        }
        // Sorting is needed because the HashSet gives no iteration order.
        Arrays.sort(array);
        return array;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Every check is an independent if. Anything thrown by the handlers, including a missing T
        // or K in consultarSaldo, ends in one error dialog showing the exception message.
        try {
            if (e.getSource() == actualizarBoton) {
                actualizarComisiones();
            }
            if (e.getSource() == saldoBoton) {
                consultarSaldo();
            }
            if (e.getSource() == cancelarBoton) {
                hide();
            }

            if (e.getSource() == activarBoton) {
                String token = AppSetting.TOKEN_LICENCE.getValue();
                JSONObject licenceResponse;

                licenceResponse = new SignupApi().fetchSignupData(token);

                // Activation proceeds only when a response arrived, its detail is not Not Found in
                // any letter case, and its error flag is not true. A response with no error key
                // counts as success here.
                if (licenceResponse != null && (!licenceResponse.has("detail") || !licenceResponse.getString("detail").equalsIgnoreCase("Not Found")) && !licenceResponse.optBoolean("error", false)) {
                    
                    // brewDeck is decrypted with the secondary key. The result becomes the service
                    // token stored as T, together with a fixed K, before consultarSaldo rereads
                    // both.
                    String brewDeck = licenceResponse.getJSONObject("data").get("token").toString();
                    String coffeeRush = AesCipher.decryptWithSecondaryKey(brewDeck);
                    
                    AppUtils.saveEsProperty("T", coffeeRush); //TOKEN
                    AppUtils.saveEsProperty("K", "YOUR_SERVICE_KEY"); //KEY
                    
                    tokenField.setText(coffeeRush);
                    
                    activarBoton.setEnabled(false);
                    
                    // These are the same two pushes as actualizarComisiones, recargas first and
                    // then pines, using the current spinner values.
                    float comisionR =  AppUtils.parseMoney(comisionRecargasSpinner.getValue().toString());
                    actualizarComision(false, comisionR);
                    
                    float comisionP =  AppUtils.parseMoney(comisionPinesSpinner.getValue().toString());
                    actualizarComision(true, comisionP); 
                    
                    consultarSaldo();
                    
                } else {
                    AppUtils.showError(AppStrings.ERROR_LABEL,
                            "VERIFIQUE", 5);
                }
            }
            // The properties are written before actualizarComisiones runs. The commissions it
            // pushes come from the spinners, not from the stored values.
            if (e.getSource() == guardarBoton) {
                AppUtils.saveEsProperty("CONFIG", configPanel.getSelectionCode());
                //GUARDO EL TOKEN Y LA KEY PARA FUTURAS CONSULTAS DE SALDO
                AppUtils.saveEsProperty("T", tokenField.getText());
                AppUtils.saveEsProperty("K", "YOUR_SERVICE_KEY");

                AppUtils.saveEsProperty("CP", comisionPinesSpinner.getValue().toString());
                AppUtils.saveEsProperty("C", comisionRecargasSpinner.getValue().toString());

                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                        "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
                
                actualizarComisiones();
            }
        } catch (Exception ex) {
            AppUtils.showError("CONFIGURACIÓN", ex.getMessage(), 5);
        }
    }

    /**
     * Saves commission prices for one service kind and syncs the matching product in productos.
     * The amounts come from psp.isy for pines or psr.isy for recargas. When
     * CatalogoClient.isCajaAdicionalActiva() is true the prices go through CatalogoClient,
     * otherwise through a local CommissionService; either path returns the product id used below.
     * Errors are caught here, so a failure for recargas does not stop the pines call that follows
     * it.
     */
    private void actualizarComision(boolean isPin, float comision) {
        try {
            float[] montos = leerMontos(
                    AppUtils.resolveDataPath(isPin ? "psp.isy" : "psr.isy")
            );
            //TELEFONIA PINES_SERVICIOS
            int idProductoServicios;
            if (CatalogoClient.isCajaAdicionalActiva()) {
                idProductoServicios = CatalogoClient.INSTANCE.guardarRecarga(isPin, comision, montos);
            } else {
                CommissionService commissionService = new CommissionService();
                idProductoServicios = commissionService.saveCommissionPrices(isPin, comision, montos);
            }

            // Each kind has a fixed barcode that identifies its product in productos.
            String codigoBarras = isPin ? "PINES11223344" : "1122334455666";

            // Buscar si el producto de servicios ya existe en productos
            Producto p = null;
            // A linear search in which the first product with this barcode wins.
            for (Producto producto : productos) {
                if (producto.getCodigoBarras().equals(codigoBarras)) {
                    p = producto;
                    break;
                }
            }

            // Purchase prices are set only on a newly created product; an existing product keeps
            // its current list.
            boolean isNewProduct = p == null;

            if (p == null) {
                // Crear nuevo producto de servicios
                p = new Producto();
                p.setId(idProductoServicios);
                p.setCodigoBarras(codigoBarras);
                p.setDescripcion(isPin ? "PINES" : "RECARGAS");
                p.setServicio(true);
                productos.add(p);
            }
            
            // The sale prices are the ones just saved, with the ids the database gave them: the
            // sale screen finds a presentation by that id.
            p.setListaPrecioVenta(new Producto(codigoBarras).getListaPrecioVenta());

            if (isNewProduct) {
                ArrayList<PrecioCompra> listaPrecioCompra = new ArrayList<>();
                listaPrecioCompra.add(new PrecioCompra(
                        idProductoServicios,
                        1,
                        "",
                        1, 1, 1, 1, 1
                        )
                );
                p.setListaPrecioCompra(listaPrecioCompra);
            }

            // Guardar el código de barras (de recargas) en propiedad global
            AppUtils.saveEsProperty("B", "1122334455666");

            // The message depends on which path saved the prices.
            AppUtils.showInfo("RECARGAS", CatalogoClient.isCajaAdicionalActiva()
                    ? "PRODUCTO Y PRECIOS ACTUALIZADOS EN EL SERVIDOR"
                    : "COMISIÓN ACTUALIZADA + " + AppUtils.formatMoney(comision), 5);
        } catch (Exception ex) {
            AppUtils.showError("RECARGAS", ex.getMessage() != null ? ex.getMessage() : "NO SE PUDO ACTUALIZAR", 5);
        }
    }

    private void actualizarComisiones() {

        float comisionR =  AppUtils.parseMoney(comisionRecargasSpinner.getValue().toString());
        actualizarComision(false, comisionR);
        
        float comisionP =  AppUtils.parseMoney(comisionPinesSpinner.getValue().toString());
        actualizarComision(true, comisionP);
    }

    /**
     * The balances from the last successful consultarSaldo; they stay at zero until a query
     * succeeds.
     */
    private float saldoRecargas = 0, saldoServicios = 0;

    /**
     * Rereads the config so that T and K saved by activation or save are used. A missing key makes
     * toString throw, which the caller's catch reports. Empty values stop with a credentials error
     * before any request is sent.
     */
    private void consultarSaldo() {
        propiedades = AppUtils.loadServicesConfig();
        String token = propiedades.get("T").toString();
        String secretKey = propiedades.get("K").toString();

        if (token.isEmpty() || secretKey.isEmpty()) {
            AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 5);
            return;
        }

        JSONObject balanceResponse = ServicesClient.getBalance(token, secretKey);

        // Success needs error to be present and false. optBoolean defaults to true here, so a
        // response lacking error counts as a failure, unlike the activation check.
        if (balanceResponse != null && !balanceResponse.optBoolean("error", true)) {
            JSONObject data = balanceResponse.optJSONObject("data");
            if (data == null) {
                AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
                return;
            }

            // Balance fields that are absent read as 0.
            saldoRecargas = data.optFloat("saldo_tiempoaire", 0);
            saldoServicios = data.optFloat("saldo_pagoservicios", 0);

            AppUtils.showInfo("E-SERVICIOS",
                    "SALDO RECARGAS " + AppUtils.formatMoney(saldoRecargas)
                    + "| PINES Y SERVICIOS " + AppUtils.formatMoney(saldoServicios),
                    5
            );
            saldoRecargasField.setText(AppUtils.formatMoney(saldoRecargas));
            saldoServiciosField.setText(AppUtils.formatMoney(saldoServicios));

            // Stored as plain float text, e.g. 150.5 becomes "150.5". The constructor parses this
            // text for the title and the balance fields the next time the dialog opens.
            AppUtils.saveEsProperty("STA", saldoRecargas + "");
            AppUtils.saveEsProperty("SPS", saldoServicios + "");
        } else {
            // Shows the server's message when a response arrived, otherwise a connection error
            // message.
            String message = balanceResponse != null
                    ? balanceResponse.optString("message", AppStrings.VERIFY_MESSAGE)
                    : "No se pudo conectar con el servidor de servicios";
            AppUtils.showError(AppStrings.ERROR_LABEL, message, 5);
        }
    }
}
