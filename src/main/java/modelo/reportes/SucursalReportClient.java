/*
 * Chooses on each call between doing branch report work in-process and asking the API server. When
 * CatalogoClient.isCajaAdicionalActiva() is false, the local service or sync queue runs; otherwise
 * a request is sent through the inherited ApiClient methods.
 */
package modelo.reportes;

import java.util.Map;

import javalin.client.ApiClient;
import javalin.client.CatalogoClient;
import javalin.service.ReportesService;
import modelo.sucursal.SucursalSyncQueue;

public final class SucursalReportClient extends ApiClient {

    public static Map<String, Object> fetchPeriod(String periodo) {
        if (!CatalogoClient.isCajaAdicionalActiva()) {
            return new ReportesService().buildReport(periodo);
        }
        SucursalReportClient repository = new SucursalReportClient();
        // The period goes through encode before it is placed in the query string.
        return repository.getMap("/api/reportes?period=" + encode(periodo));
    }

    public static void retryQueue() {
        if (!CatalogoClient.isCajaAdicionalActiva()) {
            SucursalSyncQueue.processQueue();
            return;
        }
        new SucursalReportClient().postMap("/api/sucursales/cola/reintentar", Map.of());
    }
}
