/*
 * Reads and changes purchases through the /api/compras endpoints and rebuilds model objects from
 * the JSON maps the server returns. The read methods convert each field with a fixed fallback for
 * a missing or wrongly typed value. They take the supplier, employee and products from the local
 * caches, and build a placeholder from names in the reply only when a cache returns null.
 * getCompra returns the purchase header without its lines. getDetalles, getCambiosFisicos and
 * getNotasCredito fetch the three kinds of line separately with identical key mapping. The
 * mutating methods post or put a small body and hand back the server's reply.
 */
package javalin.client;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.cache.DetailCache;
import app.cache.ProductCache;
import app.cache.UserCache;
import modelo.compra.CambioFisico;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.compra.DetalleNotaCredito;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.producto.Producto;

/**
 * Cliente del módulo de compras: consulta de compras, ficha de una compra y sus detalles,
 * cambios físicos y notas de crédito, cambio de proveedor, registro de pagos y cancelación.
 * Extiende {@link ApiClient}; proveedores, empleados y productos se toman de las cachés
 * locales cuando están disponibles.
 */
public final class ComprasClient extends ApiClient {

    /**
     * Created when the class loads; with the private constructor below, this is the only instance.
     */
    public static final ComprasClient INSTANCE = new ComprasClient();

    private ComprasClient() {}

    // ════════════════════════════════════════════════════════════════
    //  LISTADO / BÚSQUEDA / DETALLE DE COMPRA POR ID
    // ════════════════════════════════════════════════════════════════

    /** /api/compras — listado con filtros. */
    public final Map<String, Object> listCompras(Map<String, Object> filtros) {
        // The filters are posted unchanged as the body, and the reply map is returned as is.
        return postMap("/api/compras", filtros);
    }

    /** POST /api/compras/consultar — consulta de compras con filtros; devuelve las filas
     *  como arreglos de String, o una lista vacía si no hay respuesta. */
    public final ArrayList<String[]> searchCompras(String estadoFiltro, String fechaInicio, String fechaFin, String descripcion, int idProveedor, boolean isCambioFisico, boolean isNotaCredito) {
        Map<String, Object> filtros = new LinkedHashMap<>();
        filtros.put("estado", estadoFiltro != null ? estadoFiltro : "TODOS");
        filtros.put("fechaInicio", fechaInicio);
        filtros.put("fechaFin", fechaFin);
        filtros.put("barcode", descripcion != null ? descripcion : "");
        filtros.put("idProveedor", idProveedor);
        filtros.put("isCambioFisico", isCambioFisico);
        filtros.put("isNotaCredito", isNotaCredito);
        String json = sendRequest("POST", "/api/compras/consultar", filtros);
        ArrayList<String[]> lista = GSON.fromJson(json, new TypeToken<ArrayList<String[]>>(){}.getType());
        // A reply that parses to null gives a new, empty, mutable list, so callers never receive
        // null.
        return lista != null ? lista : new ArrayList<>();
    }

    /** /api/compras/{id} — reconstruye el objeto Compra con sus asociados (sin detalles);
     *  null si el id no es positivo o no hay respuesta. */
    public final Compra getCompra(int idCompra) {
        // An id of zero or below returns null without calling the server.
        if (idCompra <= 0) return null;
        Map<String, Object> m = getMap("/api/compras/" + idCompra);
        // A null or empty reply also yields null, so callers must handle null.
        if (m == null || m.isEmpty()) return null;
        int id           = getInt(m, "id");
        int idCaja       = getInt(m, "idCaja");
        int idProveedor  = getInt(m, "idProveedor");
        String proveedorNombre = m.get("proveedorNombre") != null ? String.valueOf(m.get("proveedorNombre")) : "";
        // The cached supplier is used when present. Otherwise a stub carries only the id and the
        // name from the reply, and that name is empty when the field is missing.
        Proveedor prov = DetailCache.getById(idProveedor);
        if (prov == null) { prov = new Proveedor(idProveedor); prov.setNombre(proveedorNombre); }
        int idEmpleado = getInt(m, "idEmpleado");
        String empleadoNombre = m.get("empleadoNombre") != null ? String.valueOf(m.get("empleadoNombre")) : "";
        // Same fallback for the employee: the cache first, then a stub with the id and the reply's
        // name.
        Employee emp = UserCache.getById(idEmpleado);
        if (emp == null) { emp = new Employee(); emp.setId(idEmpleado); emp.setNombre(empleadoNombre); }
        String fecha          = m.get("fecha") != null ? String.valueOf(m.get("fecha")) : "";
        // Numbers use floatValue only when the value is a Number; absent or non-numeric values
        // become 0. For example, montoPagado 150 gives 150.0f, while the text "150" gives 0.
        float  montoPagado    = m.get("montoPagado") instanceof Number n ? n.floatValue() : 0f;
        float  totalPagar     = m.get("totalPagar") instanceof Number n ? n.floatValue() : 0f;
        // Non-null text fields go through String.valueOf, so a numeric value in the reply becomes
        // its text form; missing fields become empty strings.
        String estado         = m.get("estado") != null ? String.valueOf(m.get("estado")) : "";
        String tipo           = m.get("tipo") != null ? String.valueOf(m.get("tipo")) : "";
        String comentario     = m.get("comentario") != null ? String.valueOf(m.get("comentario")) : "";
        float  pendiente      = m.get("pendiente") instanceof Number n ? n.floatValue() : 0f;
        String formaPago      = m.get("formaPago") != null ? String.valueOf(m.get("formaPago")) : "";
        float  descuento      = m.get("descuento") instanceof Number n ? n.floatValue() : 0f;
        // Flags go through String.valueOf and then parseBoolean. A Boolean true and the text
        // "TRUE" both give true, while a missing key becomes "null" and gives false.
        boolean isCF          = Boolean.parseBoolean(String.valueOf(m.get("isCambioFisico")));
        boolean isNC          = Boolean.parseBoolean(String.valueOf(m.get("isNotaCredito")));
        boolean isApp         = Boolean.parseBoolean(String.valueOf(m.get("isApp")));
        return new Compra(id, idCaja, prov, emp, fecha, montoPagado, totalPagar, estado, tipo, comentario, pendiente, formaPago, descuento, isCF, isNC, isApp);
    }

    // ════════════════════════════════════════════════════════════════
    //  MUTACIONES: CAMBIAR PROVEEDOR / PAGO / CANCELAR
    // ════════════════════════════════════════════════════════════════

    /** /api/compras/{id}/proveedor — change proveedor on a purchase. */
    public final void changeProveedor(int idCompra, int idProveedor) {
        // Uses PUT, unlike the other mutations here, and sends only idProveedor in the body.
        putMap("/api/compras/" + idCompra + "/proveedor", java.util.Map.of("idProveedor", idProveedor));
    }

    /** /api/compras/{id}/pagos — register a payment. Returns the full map. */
    public final Map<String, Object> registrarPago(int idCompra, Map<String, Object> datos) {
        return postMap("/api/compras/" + idCompra + "/pagos", datos);
    }

    // ════════════════════════════════════════════════════════════════
    //  DETALLES DE COMPRA / CAMBIOS FÍSICOS / NOTAS DE CREDITO
    // ════════════════════════════════════════════════════════════════

    /** /api/compras/{id}/detalles — reconstruye la lista de detalles de la compra. */
    public final ArrayList<DetalleCompra> getDetalles(int compraId) {
        List<Map<String, Object>> raws = getMapList("/api/compras/" + compraId + "/detalles");
        ArrayList<DetalleCompra> out = new ArrayList<>();
        // A null reply gives an empty list rather than null.
        if (raws == null) return out;
        for (Map<String, Object> m : raws) {
            int id = getInt(m, "id");
            int idProducto = getInt(m, "idProducto");
            String prodDesc = m.get("productoDescripcion") != null ? String.valueOf(m.get("productoDescripcion")) : "";
            String codigo   = m.get("codigoBarras") != null ? String.valueOf(m.get("codigoBarras")) : "";
            // The product comes from the cache first. Only on null is a placeholder built from the
            // id, description and barcode in the row, each empty when missing.
            Producto prod = ProductCache.getOrLoad(idProducto, true);
            if (prod == null) { prod = new Producto(idProducto); prod.setDescripcion(prodDesc); prod.setCodigoBarras(codigo); }
            float existencia = m.get("existencia") instanceof Number n ? n.floatValue() : 0f;
            float cantidad   = m.get("cantidad") instanceof Number n ? n.floatValue() : 0f;
            float precioCompra = m.get("precioCompra") instanceof Number n ? n.floatValue() : 0f;
            float subImporte = m.get("subImporte") instanceof Number n ? n.floatValue() : 0f;
            float iva        = m.get("iva") instanceof Number n ? n.floatValue() : 0f;
            float descuento  = m.get("descuento") instanceof Number n ? n.floatValue() : 0f;
            float ieps       = m.get("ieps") instanceof Number n ? n.floatValue() : 0f;
            String presentacion = m.get("presentacion") != null ? String.valueOf(m.get("presentacion")) : "";
            float importe    = m.get("importe") instanceof Number n ? n.floatValue() : 0f;
            String estado    = m.get("estado") != null ? String.valueOf(m.get("estado")) : "";
            // cantidadPresentacion defaults to 1, not 0 as the other numeric fields do.
            float cantPres   = m.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 1f;
            boolean isPaquete = Boolean.parseBoolean(String.valueOf(m.get("isPaquete")));
            boolean isLote   = Boolean.parseBoolean(String.valueOf(m.get("isLoteCaducidad")));
            // The purchase id is taken from the argument, not from the row.
            out.add(new DetalleCompra(id, prod, compraId, existencia, cantidad, precioCompra, subImporte, iva, descuento, ieps, presentacion, importe, estado, cantPres, isPaquete, isLote));
        }
        return out;
    }

    /** /api/compras/{id}/cambios-fisicos — lista de cambios físicos de la compra. */
    public final ArrayList<CambioFisico> getCambiosFisicos(int compraId) {
        // Same keys and fallbacks as getDetalles; only the path and the built type differ. A
        // change to the row mapping has to be made in all three list methods.
        List<Map<String, Object>> rows = getMapList("/api/compras/" + compraId + "/cambios-fisicos");
        ArrayList<CambioFisico> out = new ArrayList<>();
        if (rows == null) return out;
        for (Map<String, Object> m : rows) {
            int id = getInt(m, "id");
            int idProducto = getInt(m, "idProducto");
            String prodDesc = m.get("productoDescripcion") != null ? String.valueOf(m.get("productoDescripcion")) : "";
            String codigo   = m.get("codigoBarras") != null ? String.valueOf(m.get("codigoBarras")) : "";
            // Product lookup with the same cache-then-placeholder fallback as in getDetalles.
            Producto prod = ProductCache.getOrLoad(idProducto, true);
            if (prod == null) { prod = new Producto(idProducto); prod.setDescripcion(prodDesc); prod.setCodigoBarras(codigo); }
            float existencia   = m.get("existencia") instanceof Number n ? n.floatValue() : 0f;
            float cantidad     = m.get("cantidad") instanceof Number n ? n.floatValue() : 0f;
            float precioCompra = m.get("precioCompra") instanceof Number n ? n.floatValue() : 0f;
            float subImporte   = m.get("subImporte") instanceof Number n ? n.floatValue() : 0f;
            float iva          = m.get("iva") instanceof Number n ? n.floatValue() : 0f;
            float descuento    = m.get("descuento") instanceof Number n ? n.floatValue() : 0f;
            float ieps         = m.get("ieps") instanceof Number n ? n.floatValue() : 0f;
            String presentacion = m.get("presentacion") != null ? String.valueOf(m.get("presentacion")) : "";
            float importe      = m.get("importe") instanceof Number n ? n.floatValue() : 0f;
            String estado      = m.get("estado") != null ? String.valueOf(m.get("estado")) : "";
            float cantPres     = m.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 1f;
            boolean isPaquete  = Boolean.parseBoolean(String.valueOf(m.get("isPaquete")));
            boolean isLote     = Boolean.parseBoolean(String.valueOf(m.get("isLoteCaducidad")));
            out.add(new CambioFisico(id, prod, compraId, existencia, cantidad, precioCompra, subImporte, iva, descuento, ieps, presentacion, importe, estado, cantPres, isPaquete, isLote));
        }
        return out;
    }

    /** /api/compras/{id}/notas-credito — lista de notas de crédito de la compra. */
    public final ArrayList<DetalleNotaCredito> getNotasCredito(int compraId) {
        // Same mapping once more, with each row built as a DetalleNotaCredito.
        List<Map<String, Object>> rows = getMapList("/api/compras/" + compraId + "/notas-credito");
        ArrayList<DetalleNotaCredito> out = new ArrayList<>();
        if (rows == null) return out;
        for (Map<String, Object> m : rows) {
            int id = getInt(m, "id");
            int idProducto = getInt(m, "idProducto");
            String prodDesc = m.get("productoDescripcion") != null ? String.valueOf(m.get("productoDescripcion")) : "";
            String codigo   = m.get("codigoBarras") != null ? String.valueOf(m.get("codigoBarras")) : "";
            Producto prod = ProductCache.getOrLoad(idProducto, true);
            if (prod == null) { prod = new Producto(idProducto); prod.setDescripcion(prodDesc); prod.setCodigoBarras(codigo); }
            float existencia   = m.get("existencia") instanceof Number n ? n.floatValue() : 0f;
            float cantidad     = m.get("cantidad") instanceof Number n ? n.floatValue() : 0f;
            float precioCompra = m.get("precioCompra") instanceof Number n ? n.floatValue() : 0f;
            float subImporte   = m.get("subImporte") instanceof Number n ? n.floatValue() : 0f;
            float iva          = m.get("iva") instanceof Number n ? n.floatValue() : 0f;
            float descuento    = m.get("descuento") instanceof Number n ? n.floatValue() : 0f;
            float ieps         = m.get("ieps") instanceof Number n ? n.floatValue() : 0f;
            String presentacion = m.get("presentacion") != null ? String.valueOf(m.get("presentacion")) : "";
            float importe      = m.get("importe") instanceof Number n ? n.floatValue() : 0f;
            String estado      = m.get("estado") != null ? String.valueOf(m.get("estado")) : "";
            float cantPres     = m.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 1f;
            boolean isPaquete  = Boolean.parseBoolean(String.valueOf(m.get("isPaquete")));
            boolean isLote     = Boolean.parseBoolean(String.valueOf(m.get("isLoteCaducidad")));
            out.add(new DetalleNotaCredito(id, prod, compraId, existencia, cantidad, precioCompra, subImporte, iva, descuento, ieps, presentacion, importe, estado, cantPres, isPaquete, isLote));
        }
        return out;
    }

    /** /api/compras/{id}/cancelar — cancela la compra indicando caja y empleado. */
    public final Map<String, Object> cancelarCompra(int idCompra, int idCaja, int idEmpleado) {
        // Both ids are ints and are boxed into Map.of, so neither can be null. The server's reply
        // map is returned unchanged.
        return postMap("/api/compras/" + idCompra + "/cancelar",
            java.util.Map.of("idCaja", idCaja, "idEmpleado", idEmpleado));
    }
}
