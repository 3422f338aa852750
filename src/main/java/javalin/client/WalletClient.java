/*
 * Reads and writes the customer wallet settings, and fetches movement, movement-detail and
 * sale-detail tables over HTTP. The three table getters share fetchList, which parses the raw JSON
 * into rows of string arrays.
 */
package javalin.client;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Proxy HTTP para el monedero del cliente.
 */
public final class WalletClient extends ApiClient {

    public static final WalletClient INSTANCE = new WalletClient();

    private WalletClient() {
    }

    public Map<String, Object> getSettings() {
        Map<String, Object> response = getMap("/api/monedero/configuracion");
        if (response == null) {
            throw new IllegalStateException("Respuesta de monedero inválida");
        }
        return response;
    }

    /**
     * puntosPorPeso is added only when non-null, so a null value leaves the body carrying just
     * habilitar.
     */
    public void saveSettings(boolean habilitar, Float puntosPorPeso) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("habilitar", habilitar);
        if (puntosPorPeso != null) {
            body.put("puntosPorPeso", puntosPorPeso);
        }
        putMap("/api/monedero/configuracion", body);
    }

    public ArrayList<String[]> getMovements() {
        return fetchList("/api/monedero/movimientos");
    }

    public ArrayList<String[]> getMovementDetails(int idMovimiento) {
        return fetchList("/api/monedero/movimientos/" + idMovimiento + "/detalles");
    }

    public ArrayList<String[]> getSaleDetails(int idVenta) {
        return fetchList("/api/monedero/ventas/" + idVenta + "/detalles");
    }

    private ArrayList<String[]> fetchList(String path) {
        String json = sendRequest("GET", path, null);
        ArrayList<String[]> rows = GSON.fromJson(
                json,
                new TypeToken<ArrayList<String[]>>() {
                }.getType()
        );
        // A null parse result raises IllegalStateException instead of being returned.
        if (rows == null) {
            throw new IllegalStateException("Respuesta de monedero inválida");
        }
        return rows;
    }
}
