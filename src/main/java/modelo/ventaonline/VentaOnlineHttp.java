/*
 * Performs the online-sale operations as calls to the server's REST endpoints under
 * /api/ventas-online, inheriting GET, POST and PUT helpers, URL encoding and the base URL from
 * ApiClient. Each method builds a path and query or a body map, sends it, and turns the reply into
 * VentaOnline objects, maps or String arrays through VentaMapper. A null list reply becomes an
 * empty list rather than an error.
 */
package modelo.ventaonline;

import javalin.client.ApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VentaOnlineHttp extends ApiClient implements VentaOnlineDao {
    private final String servidor = null;

    @Override
    protected String baseUrl() {
        return servidor != null ? servidor : super.baseUrl();
    }

    @Override
    public ArrayList<VentaOnline> findSales(String estado, java.util.Date fechaInicio, java.util.Date fechaFin, String barcode) {
        // The trimmed barcode is sent under both barcode and codigoBarras. The state goes through
        // normalizeFilter and each date through formatDate, and every value is encoded before it
        // is added to the query string.
        String safeBarcode = barcode == null ? "" : barcode.trim();
        List<Map<String, Object>> rawList = getMapList(
                "/api/ventas-online"
                        + "?estado=" + encode(VentaMapper.normalizeFilter(estado))
                        + "&fechaInicio=" + encode(VentaMapper.formatDate(fechaInicio))
                        + "&fechaFin=" + encode(VentaMapper.formatDate(fechaFin))
                        + "&barcode=" + encode(safeBarcode)
                        + "&codigoBarras=" + encode(safeBarcode)
        );
        ArrayList<VentaOnline> ventas = new ArrayList<>();
        // A null reply gives an empty list; maps for which VentaMapper.toSale returns null are
        // dropped rather than added.
        if (rawList == null) {
            return ventas;
        }
        for (Map<String, Object> map : rawList) {
            VentaOnline venta = VentaMapper.toSale(map);
            if (venta != null) {
                ventas.add(venta);
            }
        }
        return ventas;
    }

    @Override
    public VentaOnline getSale(int idVenta) {
        // Zero or negative ids return null without sending a request.
        if (idVenta <= 0) {
            return null;
        }
        return VentaMapper.toSale(getMap("/api/ventas-online/" + idVenta));
    }

    @Override
    public VentaOnline getSaleByExternalId(int idOnlineExterno) {
        // Sends an empty POST body to the ubicacion path for the given id and maps the reply into
        // a sale.
        return VentaMapper.toSale(postMap("/api/ventas-online/" + idOnlineExterno + "/ubicacion", Map.of()));
    }

    @Override
    public Map<String, Object> getPaymentSummary(int idDetalle, int idCaja) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("idCaja", idDetalle);
        body.put("idEmpleado", idCaja);
        body.put("estado", "");
        return postMap("/api/ventas-online/pedidos", body);
    }

    @Override
    public VentaOnline saveSale(int idDetalle, int idCaja, int idCliente, float monto, String comentario, String status) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("idCaja", idCaja);
        body.put("idEmpleado", idCliente);
        body.put("monto", monto);
        body.put("comprobante", comentario == null ? "" : comentario);
        body.put("comentario", status == null ? "" : status);
        // The sale id goes in the path of the pagos endpoint; null text arguments are sent as
        // empty strings, and the reply is mapped back into a sale.
        return VentaMapper.toSale(postMap("/api/ventas-online/" + idDetalle + "/pagos", body));
    }

    @Override
    public Map<String, Object> getStockSummary(int idProducto, int idOnline, float cantidad, int idDetalle, int idCaja) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("idDetalle", idOnline);
        body.put("cantidad", cantidad);
        body.put("idCaja", idDetalle);
        body.put("idEmpleado", idCaja);
        // The first argument goes in the path of the devoluciones endpoint; the reply map is
        // returned as it is, without mapping.
        return postMap("/api/ventas-online/" + idProducto + "/devoluciones", body);
    }

    @Override
    public Map<String, Object> getVariantSummary(int idVenta, int idDetalle, int idCaja) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("idCaja", idDetalle);
        body.put("idEmpleado", idCaja);
        // Posts to the cancelar path for idVenta and returns the server's map unchanged.
        return postMap("/api/ventas-online/" + idVenta + "/cancelar", body);
    }

    @Override
    public VentaOnline findSaleByCode(int idVenta, String status) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("estado", status == null ? "" : status);
        // Uses PUT with a body holding only the new estado, with null sent as empty text, and maps
        // the updated sale from the reply.
        return VentaMapper.toSale(putMap("/api/ventas-online/" + idVenta + "/estado", body));
    }

    @Override
    public ArrayList<String[]> listSalesReport(java.util.Date fechaInicio, java.util.Date fechaFin, int idCajaFiltro) {
        // A negative filter is clamped to 0 before it goes into the query string, so -1 is sent as
        // 0.
        List<Map<String, Object>> rawList = getMapList(
                "/api/ventas-online/reporte/pagos"
                        + "?fechaInicio=" + encode(VentaMapper.formatDate(fechaInicio))
                        + "&fechaFin=" + encode(VentaMapper.formatDate(fechaFin))
                        + "&idCliente=" + Math.max(0, idCajaFiltro)
        );
        ArrayList<String[]> info = new ArrayList<>();
        if (rawList == null) {
            return info;
        }
        for (Map<String, Object> map : rawList) {
            // Each report row has 11 columns in a fixed order, from idVenta to formaPago. The
            // three amounts go through toNumericText and the other fields through toText.
            info.add(new String[]{
                    VentaMapper.toText(map.get("idVenta")),
                    VentaMapper.toText(map.get("caja")),
                    VentaMapper.toText(map.get("usuario")),
                    VentaMapper.toText(map.get("cliente")),
                    VentaMapper.toText(map.get("fecha")),
                    VentaMapper.toNumericText(map.get("montoAbonado")),
                    VentaMapper.toNumericText(map.get("pendiente")),
                    VentaMapper.toNumericText(map.get("totalPagar")),
                    VentaMapper.toText(map.get("comentario")),
                    VentaMapper.toText(map.get("movimiento")),
                    VentaMapper.toText(map.get("formaPago"))
            });
        }
        return info;
    }

    @Override
    public ArrayList<String[]> listSaleLines(int idVenta) {
        List<Map<String, Object>> rawList = getMapList("/api/ventas-online/" + idVenta + "/pagos");
        ArrayList<String[]> info = new ArrayList<>();
        if (rawList == null) {
            return info;
        }
        for (Map<String, Object> map : rawList) {
            // Each payment line has five columns: idVenta, fecha, montoAbonado, comprobante and
            // comentario. Here montoAbonado goes through toText, unlike in the report above.
            info.add(new String[]{
                    VentaMapper.toText(map.get("idVenta")),
                    VentaMapper.toText(map.get("fecha")),
                    VentaMapper.toText(map.get("montoAbonado")),
                    VentaMapper.toText(map.get("comprobante")),
                    VentaMapper.toText(map.get("comentario"))
            });
        }
        return info;
    }
}
