/*
 * Runs sale cancellations and returns, sale lookup, cash cuts and quotations, either in-process or
 * on the API server, depending on CatalogoClient.isCajaAdicionalActiva(). The local path calls
 * ReportesVentaService, or for lookups a SQL report repository that gets its connection from
 * DatabaseConnectionManager. The remote path copies the operation's fields into a JSON body and
 * sends it under /api/reportes/ through the inherited postMap or sendRequest.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import javalin.client.ApiClient;
import javalin.client.CatalogoClient;
import javalin.service.ReportesVentaService;
import modelo.ventas.Sale;

public final class VentaReportClient extends ApiClient {

    public final Map<String, Object> cancelOrReturnSale(ReportesVentaService.Operacion operacion, boolean isCancel) {
        if (!CatalogoClient.isCajaAdicionalActiva()) {
            ReportesVentaService ventaService = new ReportesVentaService();
            return isCancel ? ventaService.cancelarVenta(operacion) : ventaService.devolverProducto(operacion);
        }
        // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in the
        // order written here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ventaId", operacion.ventaId());
        body.put("detalleId", operacion.detalleId());
        body.put("cantidad", operacion.cantidad());
        body.put("cajaId", operacion.cajaId());
        body.put("empleadoId", operacion.empleadoId());
        body.put("lotes", operacion.lotes());
        // Cancel and return send the same body and differ only in the endpoint: true picks
        // "cancelar", false picks "devolver".
        String path = isCancel ? "cancelar" : "devolver";
        return postMap("/api/reportes/ventas/" + path, body);
    }

    public final Sale findSale(int idVenta) {
        ReporteTabla resultado;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // Both branches produce a ReporteTabla of the same shape, which MapeadorVentas then
            // turns into sales. The remote one parses a GET response with the inherited GSON, and
            // the local one queries through a supplier that asks the connection manager for a
            // connection.
            String json = sendRequest("GET", "/api/reportes/ventas/" + idVenta, null);
            resultado = GSON.fromJson(json, ReporteTabla.class);
        } else {
            resultado = new ReporteRepositorioSql(() ->
                    DatabaseConnectionManager.getInstance().getConnection()).cargarVenta(idVenta);
        }
        ArrayList<Sale> ventas = MapeadorVentas.mapearVentas(resultado);
        // An empty result throws IllegalArgumentException, and when several sales map, only the
        // first one is returned.
        if (ventas.isEmpty()) {
            throw new IllegalArgumentException("Venta no encontrada");
        }
        return ventas.get(0);
    }

    public final Map<String, Object> cashCutReport(ReportesVentaService.Corte corte) {
        if (!CatalogoClient.isCajaAdicionalActiva()) {
            return new ReportesVentaService().cerrarCorte(corte);
        }
        // LinkedHashMap accepts null values such as a missing comentario.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("cajaId", corte.cajaId());
        body.put("empleadoId", corte.empleadoId());
        body.put("esperado", corte.esperado());
        body.put("contado", corte.contado());
        body.put("retirado", corte.retirado());
        body.put("comentario", corte.comentario());
        return postMap("/api/reportes/caja/corte", body);
    }

    public final Map<String, Object> quotationReport(int ventaId, int clienteId, int empleadoId) {
        if (!CatalogoClient.isCajaAdicionalActiva()) {
            return new ReportesVentaService().crearCotizacion(ventaId, clienteId, empleadoId);
        }
        // Map.of has no defined iteration order, so the field order in the JSON may vary; these
        // keys have no "Id" suffix, unlike the other request bodies.
        Map<String, Object> body = Map.of("venta", ventaId, "cliente", clienteId,
                "empleado", empleadoId);
        return postMap("/api/reportes/ventas/cotizacion", body);
    }
}
