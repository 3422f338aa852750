package javalin.client;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Cliente del módulo de cotizaciones: consulta el listado de cotizaciones,
 * opcionalmente acotado por rango de fechas.
 * Extiende {@link ApiClient}.
 */
public final class CotizacionClient extends ApiClient {

    public static final CotizacionClient INSTANCE = new CotizacionClient();

    private CotizacionClient() {}

    public final ArrayList<String[]> getCotizaciones(String fechaInicio, String fechaFin) {
        String path = "/api/cotizaciones";
        // The date range applies only when both dates are given; a single date is ignored.
        if (fechaInicio != null && fechaFin != null) {
            path += "?inicio=" + encode(fechaInicio) + "&fin=" + encode(fechaFin);
        }
        String json = sendRequest("GET", path, null);
        ArrayList<String[]> cotizaciones = GSON.fromJson(json, new TypeToken<ArrayList<String[]>>(){}.getType());
        // A null parse result throws here instead of yielding an empty list.
        if (cotizaciones == null) throw new IllegalStateException("Respuesta de cotizaciones inválida");
        return cotizaciones;
    }
}
