/*
 * Implements the sales data interface on top of a local service. Each method turns its arguments
 * into filter strings or an ordered payload map, calls one service method, and either converts the
 * reply with VentaMapper or returns the reply map untouched. Single-sale results are VentaOnline
 * objects, which are null when the reply map is null. List results become ArrayLists of sales or
 * of string arrays whose column order is fixed by this code. The service is created in the
 * constructor and shared by every call on this object.
 */
package modelo.ventaonline;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javalin.service.VentaOnlineService;

public final class VentaServiceImpl implements VentaOnlineDao {

    /**
     * Created once per instance in the constructor, and every method delegates to it.
     */
    private final VentaOnlineService localService;

    public VentaServiceImpl() {
        this.localService = new VentaOnlineService();
    }

    @Override
    public final ArrayList<VentaOnline> findSales(String estado, Date desde, Date hasta, String idVentaOnline) {
        String normalizedFilter = VentaMapper.normalizeFilter(estado);
        String fromDate = VentaMapper.formatDate(desde);
        String toDate = VentaMapper.formatDate(hasta);
        String id = idVentaOnline == null ? "" : idVentaOnline.trim();

        // apiResult must not be null, or the loop throws NullPointerException; a null map inside
        // the list is dropped because toSale returns null for it.
        List<Map<String, Object>> apiResult = localService.listarVentas(normalizedFilter, fromDate, toDate, id);
        ArrayList<VentaOnline> items = new ArrayList<>();
        for (Map<String, Object> data : apiResult) {
            VentaOnline venta = VentaMapper.toSale(data);
            if (venta != null) {
                items.add(venta);
            }
        }
        return items;
    }

    @Override
    public final VentaOnline getSale(int idVenta) {
        // Ids of zero or below return null without calling the service.
        if (idVenta <= 0) {
            return null;
        }
        return VentaMapper.toSale(localService.obtenerVentaOnline(idVenta));
    }

    @Override
    public final VentaOnline getSaleByExternalId(int idOnlineExterno) {
        // Passes the id straight through; unlike getSale, there is no check for zero or negative
        // values.
        return VentaMapper.toSale(localService.actualizarUbicacion(idOnlineExterno));
    }

    @Override
    public final Map<String, Object> getPaymentSummary(int idCaja, int idEmpleado) {
        // Sends a filter of idCaja, idEmpleado and an empty estado, and returns the service's map
        // as is, without mapping.
        return localService.importarVentas(buildEntityFilter(idCaja, idEmpleado, ""));
    }

    @Override
    public final VentaOnline saveSale(int idVenta, int idCaja, int idEmpleado, float monto, String comprobante, String comentario) {
        // LinkedHashMap keeps insertion order, so the payload holds idCaja, idEmpleado, monto,
        // comprobante and comentario in that order; null texts are sent as empty strings.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idCaja", idCaja);
        payload.put("idEmpleado", idEmpleado);
        payload.put("monto", monto);
        payload.put("comprobante", comprobante == null ? "" : comprobante);
        payload.put("comentario", comentario == null ? "" : comentario);
        return VentaMapper.toSale(localService.abonarVenta(idVenta, payload));
    }

    @Override
    public final Map<String, Object> getStockSummary(int idVenta, int idDetalle, float cantidad, int idCaja, int idEmpleado) {
        // Payload keys are idDetalle, cantidad, idCaja and idEmpleado, with the sale id passed as
        // a separate argument; the reply map is returned unmapped.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idDetalle", idDetalle);
        payload.put("cantidad", cantidad);
        payload.put("idCaja", idCaja);
        payload.put("idEmpleado", idEmpleado);
        return localService.devolverProducto(idVenta, payload);
    }

    @Override
    public final Map<String, Object> getVariantSummary(int idVenta, int idCaja, int idEmpleado) {
        // Only idCaja and idEmpleado go in the payload; the sale id is passed separately and the
        // reply map is returned unmapped.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idCaja", idCaja);
        payload.put("idEmpleado", idEmpleado);
        return localService.cancelarVenta(idVenta, payload);
    }

    @Override
    public final VentaOnline findSaleByCode(int idVenta, String estado) {
        Map<String, Object> payload = new LinkedHashMap<>();
        // A null estado is sent as an empty string, and the reply is mapped to a VentaOnline.
        payload.put("estado", estado == null ? "" : estado);
        return VentaMapper.toSale(localService.cambiarEstado(idVenta, payload));
    }

    @Override
    public final ArrayList<String[]> listSalesReport(Date desde, Date hasta, int idUsuario) {
        // Negative user ids are raised to 0 by Math.max, so -5 is sent as 0.
        List<Map<String, Object>> rows = localService.listarPagosPorFecha(VentaMapper.formatDate(desde), VentaMapper.formatDate(hasta), Math.max(0, idUsuario));
        ArrayList<String[]> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Eleven columns in fixed order; the three amount columns use toNumericText, so a
            // missing amount shows "0", while other missing columns show an empty string.
            result.add(new String[]{
                    VentaMapper.toText(row.get("idVenta")),
                    VentaMapper.toText(row.get("caja")),
                    VentaMapper.toText(row.get("usuario")),
                    VentaMapper.toText(row.get("cliente")),
                    VentaMapper.toText(row.get("fecha")),
                    VentaMapper.toNumericText(row.get("montoAbonado")),
                    VentaMapper.toNumericText(row.get("pendiente")),
                    VentaMapper.toNumericText(row.get("totalPagar")),
                    VentaMapper.toText(row.get("comentario")),
                    VentaMapper.toText(row.get("movimiento")),
                    VentaMapper.toText(row.get("formaPago"))
            });
        }
        return result;
    }

    @Override
    public final ArrayList<String[]> listSaleLines(int idVenta) {
        List<Map<String, Object>> rows = localService.listarPagosVenta(idVenta);
        ArrayList<String[]> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Five columns; here montoAbonado uses toText, so a missing amount is an empty string
            // rather than the "0" that listSalesReport gives.
            result.add(new String[]{
                    VentaMapper.toText(row.get("idVenta")),
                    VentaMapper.toText(row.get("fecha")),
                    VentaMapper.toText(row.get("montoAbonado")),
                    VentaMapper.toText(row.get("comprobante")),
                    VentaMapper.toText(row.get("comentario"))
            });
        }
        return result;
    }

    /**
     * Builds the three-key filter in insertion order; estado is passed through unchanged, null
     * included.
     */
    private Map<String, Object> buildEntityFilter(int idCaja, int idEmpleado, String estado) {
        Map<String, Object> filtro = new LinkedHashMap<>();
        filtro.put("idCaja", idCaja);
        filtro.put("idEmpleado", idEmpleado);
        filtro.put("estado", estado);
        return filtro;
    }
}
