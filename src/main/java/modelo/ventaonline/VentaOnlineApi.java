/*
 * Gives one entry point for online-sale operations and decides on each call where they run.
 * Installations whose type CatalogoClient reports as an additional cash register go to the HTTP
 * client; all others use a local VentaServiceImpl. Because the type is read on every call, a
 * change to the TIPO_EQUIPO setting applies from the next call. Static helpers expose VentaMapper
 * and the ApiClient map accessors to callers that parse server responses.
 */
package modelo.ventaonline;

import api.AppSetting;
import javalin.client.ApiClient;
import javalin.client.CatalogoClient;
import modelo.producto.Producto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class VentaOnlineApi implements VentaOnlineDao {
    /**
     * Created once when the class is initialized and shared by every call that goes over HTTP.
     */
    private static final VentaOnlineDao HTTP = new VentaOnlineHttp();

    @Override
    public ArrayList<VentaOnline> findSales(String estado, java.util.Date fechaInicio, java.util.Date fechaFin, String barcode) {
        return resolveService().findSales(estado, fechaInicio, fechaFin, barcode);
    }

    @Override
    public VentaOnline getSale(int idVenta) {
        return resolveService().getSale(idVenta);
    }

    @Override
    public VentaOnline getSaleByExternalId(int idOnlineExterno) {
        return resolveService().getSaleByExternalId(idOnlineExterno);
    }

    @Override
    public Map<String, Object> getPaymentSummary(int idDetalle, int idCaja) {
        return resolveService().getPaymentSummary(idDetalle, idCaja);
    }

    @Override
    public VentaOnline saveSale(int idDetalle, int idCaja, int idCliente, float monto, String comentario, String status) {
        return resolveService().saveSale(idDetalle, idCaja, idCliente, monto, comentario, status);
    }

    @Override
    public Map<String, Object> getStockSummary(int idProducto, int idOnline, float cantidad, int idDetalle, int idCaja) {
        return resolveService().getStockSummary(idProducto, idOnline, cantidad, idDetalle, idCaja);
    }

    @Override
    public Map<String, Object> getVariantSummary(int idVenta, int idDetalle, int idCaja) {
        return resolveService().getVariantSummary(idVenta, idDetalle, idCaja);
    }

    @Override
    public VentaOnline findSaleByCode(int idVenta, String status) {
        return resolveService().findSaleByCode(idVenta, status);
    }

    @Override
    public ArrayList<String[]> listSalesReport(java.util.Date fechaInicio, java.util.Date fechaFin, int idCajaFiltro) {
        return resolveService().listSalesReport(fechaInicio, fechaFin, idCajaFiltro);
    }

    @Override
    public ArrayList<String[]> listSaleLines(int idVenta) {
        return resolveService().listSaleLines(idVenta);
    }

    /**
     * Delegates to VentaMapper, the same mapper VentaOnlineHttp uses for its replies.
     */
    public static VentaOnline parseVenta(Map<String, Object> map) {
        return VentaMapper.toSale(map);
    }

    public static String getString(Map<String, Object> source, String key) {
        return ApiClient.getString(source, key);
    }

    public static int getInt(Map<String, Object> source, String key) {
        return ApiClient.getInt(source, key);
    }

    public static boolean getBoolean(Map<String, Object> source, String key) {
        return ApiClient.getBoolean(source, key);
    }

    /**
     * Reads the list stored under productos. A null map, or a missing or non-list value, gives an
     * empty list, and items that are not maps are skipped. Each product takes its id from the map,
     * or 0 if it is absent, and its stock from existencia, or 0.
     */
    public static ArrayList<Producto> parseProductos(Map<String, Object> map) {
        ArrayList<Producto> productos = new ArrayList<>();
        if (map == null) {
            return productos;
        }
        Object rawProductos = map.get("productos");
        if (!(rawProductos instanceof List<?>)) {
            return productos;
        }
        for (Object item : (List<?>) rawProductos) {
            if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> productoMap = (Map<String, Object>) item;
                Producto producto = VentaMapper.toProduct(productoMap, VentaMapper.toInt(productoMap.get("id"), 0));
                producto.setExistencia(VentaMapper.toFloat(productoMap.get("existencia"), 0f));
                productos.add(producto);
            }
        }
        return productos;
    }

    // cajas adicionales consultan al servidor por HTTP; el servidor usa el acceso local
    private static VentaOnlineDao resolveService() {
        return CatalogoClient.isCajaAdicionalTipo(getInstallationType()) ? HTTP : SingletonHolder.INSTANCE;
    }

    private static String getInstallationType() {
        // An unset TIPO_EQUIPO is treated as SERVIDOR before the type check.
        return AppSetting.TIPO_EQUIPO.getValue() != null ? AppSetting.TIPO_EQUIPO.getValue().toString() : "SERVIDOR";
    }

    /**
     * Holder idiom: VentaServiceImpl is built only when INSTANCE is first read, the first time a
     * call resolves to local access, and Java class initialization runs that creation once.
     */
    private static final class SingletonHolder {
        static final VentaOnlineDao INSTANCE = new VentaServiceImpl();
    }
}
