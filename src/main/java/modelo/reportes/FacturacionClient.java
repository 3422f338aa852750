/*
 * Routes three invoicing operations: listing uninvoiced sales, issuing a global invoice, and
 * cancelling an invoice. Each call checks CatalogoClient.isCajaAdicionalActiva() when it runs.
 * When that is true, it posts a map to an /api/reportes/facturacion endpoint through the ApiClient
 * helpers; otherwise it calls a new InvoiceService directly.
 */
package modelo.reportes;

import java.util.List;
import java.util.Map;

import javalin.client.ApiClient;
import javalin.client.CatalogoClient;
import javalin.service.InvoiceService;

/** Cliente de facturación: usa la API en modo servidor o el servicio local. */
public final class FacturacionClient extends ApiClient {
    /**
     * The period is sent as "inicio" and "fin" in API mode and passed positionally in local mode.
     */
    public List<Map<String, Object>> pendientes(String desde, String hasta) {
        return CatalogoClient.isCajaAdicionalActiva()
                ? postForList("/api/reportes/facturacion/pendientes", Map.of("inicio", desde, "fin", hasta))
                : new InvoiceService().listUninvoicedSales(desde, hasta);
    }

    /**
     * Map.of rejects null values, so a null argument throws NullPointerException in API mode but
     * is passed through in local mode.
     */
    public Map<String, Object> emitir(List<Integer> ids, String periodicidad, String mes, String anio) {
        return CatalogoClient.isCajaAdicionalActiva()
                ? postMap("/api/reportes/facturacion/emitir", Map.of("ids", ids, "periodicidad", periodicidad, "mes", mes, "anio", anio))
                : new InvoiceService().createGlobalInvoice(ids, periodicidad, mes, anio);
    }

    public Map<String, Object> cancelar(int id, String motivo, String foliosSustitucion) {
        return CatalogoClient.isCajaAdicionalActiva()
                ? postMap("/api/reportes/facturacion/cancelar", Map.of("id", id, "motivo", motivo, "sustitucion", foliosSustitucion))
                : new InvoiceService().cancelInvoice(id, motivo, foliosSustitucion);
    }
}
