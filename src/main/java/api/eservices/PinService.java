package api.eservices;

import api.AppUtils;

import java.util.List;

import javax.swing.JDialog;

import modelo.audit.HistorialEServicios;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lo que sigue a una compra aceptada por el servicio: los pines (o folios) de la respuesta, el
 * registro en historial_e_servicios y los saldos que quedan (STA, SPS).
 */
final class PinService {

    private PinService() {
    }

    /**
     * La respuesta trae en data.data: requestid, telefono, pines[], saldo_tiempoaire y
     * saldo_pagoservicios. Llena pins, registra la venta y guarda los saldos; aviso se muestra al
     * final.
     */
    static void processPinResponse(List<String> pins, JSONObject response, JDialog dialog, Employee session,
            String producto, String clave, String proveedor, String tipo, float monto, float comision,
            String claveProducto, float montoAbonado, String aviso) {
        // data is nested twice. If either level is missing, a JSONException is thrown and the
        // caller reports the sale as failed.
        JSONObject data = response.getJSONObject("data").getJSONObject("data");
        JSONArray pines = data.optJSONArray("pines");
        // With no "pines" array, pins stays empty and the sale is still recorded.
        for (int i = 0; pines != null && i < pines.length(); i++) {
            pins.add(pines.getString(i));
        }
        // Missing balances become 0, and that 0 is saved as the new balance.
        float saldoTiempoAire = (float) data.optDouble("saldo_tiempoaire", 0);
        float saldoServicios  = (float) data.optDouble("saldo_pagoservicios", 0);

        // clave and claveProducto share one field. The pins, joined by spaces, and the commission
        // go into the last field.
        new HistorialEServicios(
                session,
                new Cliente(1),
                producto,
                proveedor,
                tipo,
                clave + " " + claveProducto,
                montoAbonado,
                data.optString("telefono"),
                true,
                "E-SERVICIOS",
                data.optString("requestid"),
                saldoTiempoAire,
                saldoServicios,
                String.join(" ", pins) + " | COMISIÓN " + AppUtils.formatMoney(comision)
        ).insert();

        // A float turned to text, e.g. 150.5 becomes "150.5".
        AppUtils.saveEsProperty("STA", "" + saldoTiempoAire);
        AppUtils.saveEsProperty("SPS", "" + saldoServicios);

        AppUtils.showInfo(producto, aviso, 5);
    }

    /**
     * Texto que la pantalla de venta recibe como "código presentación": el producto de servicio
     * (1122334455666 o PINES11223344) en el precio de ese monto, que RecargasDialog creó con el
     * monto como nombre.
     */
    static String saleCode(String codigoBarras, float monto) {
        // The price is looked up by the formatted amount used as its name. If none is found, the
        // code carries id 0.
        ProductoPresentacion precio = new Producto(codigoBarras).buscarPrecioVenta(AppUtils.formatMoney(monto));
        return codigoBarras + " " + (precio != null ? precio.getId() : 0);
    }
}
