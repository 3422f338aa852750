/*
 * Wraps the server's sales endpoints: desk sales, payments, sale queries, returnable-container
 * (envase) lines and deliveries, zone and payment breakdowns, and invoicing. Query results arrive
 * as generic maps and are rebuilt into Sale, DetalleVentaEnvase and DetalleVentaEnvaseEntrega
 * objects. Client, employee and doctor come from their caches when cached, otherwise from a
 * placeholder holding the server-sent name. Some endpoints are read as raw JSON and parsed with
 * GSON, and the private constructor leaves INSTANCE as the only instance.
 */
package javalin.client;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.cache.ProfileCache;
import app.cache.RecordCache;
import app.cache.UserCache;

import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.ventas.DetalleVentaEnvase;
import modelo.ventas.DetalleVentaEnvaseEntrega;
import modelo.ventas.Sale;

/**
 * Proxy HTTP de ventas y estados relacionados.
 */
public final class SaleClient extends ApiClient {

    public static final SaleClient INSTANCE = new SaleClient();

    private SaleClient() {
    }

    public Map<String, Object> processDeskSale(Map<String, Object> body) {
        return postMap("/api/ventas/procesar-escritorio", body);
    }

    /**
     * Alias of processDeskSale.
     */
    public Map<String, Object> procesarVenta(Map<String, Object> body) { return processDeskSale(body); }

    public List<Sale> getSales(String estado, String fechaInicio, String fechaFin,
                               String barcode, boolean soloEnvasesPendientes,
                               boolean soloRuta, int idCliente) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("estado", estado != null ? estado : "TODOS");
        body.put("fechaInicio", fechaInicio);
        body.put("fechaFin", fechaFin);
        body.put("barcode", barcode != null ? barcode : "");
        body.put("isEnvasePendiente", soloEnvasesPendientes);
        body.put("isRuta", soloRuta);
        body.put("idCliente", idCliente);
        List<Map<String, Object>> response = postForList("/api/ventas/consultar", body);
        List<Sale> result = new ArrayList<>();
        if (response == null) return result;
        for (Map<String, Object> map : response) {
            int id = getInt(map, "id");
            int idCaja = getInt(map, "idCaja");

            int idClienteVenta = getInt(map, "idCliente");
            String nombreCliente = map.get("clienteNombre") != null ? String.valueOf(map.get("clienteNombre")) : "";
            // The cached client is preferred. If it is absent, a bare Cliente carries just the id
            // and the server-supplied name. The employee and doctor below follow the same pattern.
            Cliente c = RecordCache.getById(idClienteVenta);
            if (c == null) {
                c = new Cliente();
                c.setId(idClienteVenta);
                c.setNombre(nombreCliente);
            }

            int idEmpleado = getInt(map, "idEmpleado");
            String nombreEmpleado = map.get("empleadoNombre") != null ? String.valueOf(map.get("empleadoNombre")) : "";
            Employee e = UserCache.getById(idEmpleado);
            if (e == null) {
                e = new Employee();
                e.setId(idEmpleado);
                e.setNombre(nombreEmpleado);
            }

            int idMedico = getInt(map, "idMedico");
            String nombreMedico = map.get("medicoNombre") != null ? String.valueOf(map.get("medicoNombre")) : "";
            Doctor d = ProfileCache.getById(idMedico);
            if (d == null) {
                d = new Doctor();
                d.setId(idMedico);
                d.setNombre(nombreMedico);
            }

            String fecha = map.get("fecha") != null ? String.valueOf(map.get("fecha")) : "";
            // Numeric fields accept any Number type from the parsed JSON and fall back to 0 when
            // missing or not numeric.
            float montoPagado = map.get("montoPagado") instanceof Number ? ((Number) map.get("montoPagado")).floatValue() : 0f;
            float totalPagar = map.get("totalPagar") instanceof Number ? ((Number) map.get("totalPagar")).floatValue() : 0f;
            String estadoVenta = map.get("estado") != null ? String.valueOf(map.get("estado")) : "";
            String tipo = map.get("tipo") != null ? String.valueOf(map.get("tipo")) : "";
            String comentario = map.get("comentario") != null ? String.valueOf(map.get("comentario")) : "";
            float pendiente = map.get("pendiente") instanceof Number ? ((Number) map.get("pendiente")).floatValue() : 0f;
            String formaPago = map.get("formaPago") != null ? String.valueOf(map.get("formaPago")) : "";
            // A missing value becomes the string "null", so only a value reading "true", in any
            // case, gives true.
            boolean isEnvasePendiente = Boolean.parseBoolean(String.valueOf(map.get("isEnvasePendiente")));
            boolean isRuta = Boolean.parseBoolean(String.valueOf(map.get("isRuta")));
            String statusRuta = map.get("statusRuta") != null ? String.valueOf(map.get("statusRuta")) : "";
            boolean isApp = Boolean.parseBoolean(String.valueOf(map.get("isApp")));
            result.add(new Sale(id, idCaja, c, e, d, fecha, montoPagado, totalPagar, estadoVenta, tipo,
                    comentario, pendiente, formaPago, isEnvasePendiente, isRuta, statusRuta, isApp));
        }
        return result;
    }

    public void assignSalesToClient(List<Integer> ventaIds, int idCliente) {
        // Reassigns all listed sales to one client in a single PUT.
        putMap("/api/ventas/cliente", Map.of(
                "ids", ventaIds,
                "idCliente", idCliente
        ));
    }

    public void setRouteStatus(List<Integer> ventaIds, String nuevoEstado) {
        putMap("/api/ventas/status-ruta", Map.of(
                "ids", ventaIds,
                "statusRuta", nuevoEstado
        ));
    }

    public Map<String, Object> processPayments(Map<String, Object> body) {
        return postMap("/api/ventas/pagos", body);
    }

    public List<DetalleVentaEnvase> getEnvaseLines(int idVenta) {
        List<Map<String, Object>> response = getMapList("/api/ventas/" + idVenta + "/envases");
        List<DetalleVentaEnvase> result = new ArrayList<>();
        if (response == null) return result;
        for (Map<String, Object> map : response) {
            int id = getInt(map, "id");
            int ventaId = getInt(map, "idVenta");

            int idProducto = getInt(map, "idProducto");
            String descripcionProducto = map.get("productoDescripcion") != null ? String.valueOf(map.get("productoDescripcion")) : "";
            String barcode = map.get("codigoBarras") != null ? String.valueOf(map.get("codigoBarras")) : "";
            // Only the id, description and barcode are filled on this Producto; its other fields
            // keep their constructor defaults.
            Producto producto = new Producto(idProducto);
            producto.setDescripcion(descripcionProducto);
            producto.setCodigoBarras(barcode);

            String presentacion = map.get("presentacion") != null ? String.valueOf(map.get("presentacion")) : "";
            int total = getInt(map, "total");
            int recibido = getInt(map, "recibido");
            int pendiente = getInt(map, "pendiente");

            String fechaActualizado = map.get("fechaActualizado") != null ? String.valueOf(map.get("fechaActualizado")) : "";
            String fechaCreado = map.get("fechaCreado") != null ? String.valueOf(map.get("fechaCreado")) : "";

            result.add(new DetalleVentaEnvase(id, ventaId, producto, presentacion, total, recibido, pendiente, fechaActualizado, fechaCreado));
        }
        return result;
    }

    public Map<String, Object> registerEnvaseDelivery(int idDetalleVentaEnvase, int idEmpleado,
                                                      int cantidadEntregada, int idVentaOrigen) {
        return postMap("/api/ventas/envases/entrega", Map.of(
                "idDetalleVentaEnvase", idDetalleVentaEnvase,
                "idEmpleado", idEmpleado,
                "entregado", cantidadEntregada,
                "idVenta", idVentaOrigen
        ));
    }

    public List<DetalleVentaEnvaseEntrega> getEnvaseDeliveries(int idDetalleVentaEnvase) {
        List<Map<String, Object>> response = getMapList("/api/ventas/envases/" + idDetalleVentaEnvase + "/entregas");
        List<DetalleVentaEnvaseEntrega> result = new ArrayList<>();
        // Delivery dates are expected as "yyyy-MM-dd HH:mm:ss". The formatter is created per call,
        // which keeps the non-thread-safe SimpleDateFormat out of shared state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (response == null) return result;

        for (Map<String, Object> map : response) {
            int id = getInt(map, "id");
            int idEmpleado = getInt(map, "idEmpleado");
            String nombreEmpleado = map.get("empleadoNombre") != null ? String.valueOf(map.get("empleadoNombre")) : "";
            Employee empleado = UserCache.getById(idEmpleado);
            if (empleado == null) {
                empleado = new Employee();
                empleado.setId(idEmpleado);
                empleado.setNombre(nombreEmpleado);
            }

            int idDetalle = getInt(map, "idDetalleVentaEnvase");
            String f = map.get("fechaEntrega") != null ? String.valueOf(map.get("fechaEntrega")) : "";
            Date fechaEntrega = null;
            try {
                if (!f.isEmpty()) {
                    fechaEntrega = formatter.parse(f);
                }
            } catch (Exception ignored) {
            }
            // An empty or unparsable date falls back to the current time, so each entry always
            // carries a Date.
            if (fechaEntrega == null) {
                fechaEntrega = new Date();
            }
            int cantidadEntregada = getInt(map, "cantidadEntregada");

            result.add(new DetalleVentaEnvaseEntrega(id, empleado, idDetalle, fechaEntrega, cantidadEntregada));
        }
        return result;
    }

    public ArrayList<String[]> getPendingZoneDetails(int idZona) {
        // The zone id is checked before any request. The body must parse as a JSON array of string
        // arrays, and a null parse result raises IllegalStateException.
        if (idZona <= 0) throw new IllegalArgumentException("Zona inválida");
        String json = sendRequest("GET", "/api/zonas/" + idZona + "/detalle-pendiente", null);
        ArrayList<String[]> rows = GSON.fromJson(
                json,
                new TypeToken<ArrayList<String[]>>() {
                }.getType()
        );
        if (rows == null) throw new IllegalStateException("Respuesta de zona inválida");
        return rows;
    }

    public float[] getPaymentBreakdown(int idVenta) {
        if (idVenta <= 0) throw new IllegalArgumentException("Venta inválida");
        String json = sendRequest("GET", "/api/ventas/" + idVenta + "/desglose-pagos", null);
        float[] values = GSON.fromJson(json, float[].class);
        // The breakdown must be exactly three floats. Any other length, or a null parse result,
        // raises IllegalStateException.
        if (values == null || values.length != 3) {
            throw new IllegalStateException("Desglose de pagos inválido");
        }
        return values;
    }

    public int getLastSaleId() {
        // Reads "id" from the latest-sale response.
        return getInt(getMap("/api/ventas/ultima"), "id");
    }

    public Map<String, Object> getSale(int idVenta) {
        // A non-positive id returns an empty immutable map without a request.
        if (idVenta <= 0) return Map.of();
        return getMap("/api/ventas/" + idVenta);
    }

    public float getCreditPending(int idCliente) {
        // Client ids of 1 or less return 0 without a request. A missing or non-numeric "pendiente"
        // also yields 0.
        if (idCliente <= 1) return 0f;
        Map<String, Object> response = getMap("/api/ventas/cliente/" + idCliente + "/credito-pendiente");
        Object value = response != null ? response.get("pendiente") : null;
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    public Map<String, Object> invoiceSale(int idVenta, Map<String, Object> body) {
        return postMap("/api/ventas/" + idVenta + "/facturar", body);
    }
}
