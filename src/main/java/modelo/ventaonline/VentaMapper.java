/*
 * Turns the loosely typed maps returned by the local sales service into VentaOnline objects, with
 * their customer, employee, product and line details. It also provides the small converters that
 * the service class uses for filters, dates and report cells. None of the converters throw on bad
 * input: null becomes an empty string or the given default, unparsable text becomes the fallback
 * number, and a nested value of the wrong type counts as absent. toSale reads the top-level map,
 * builds the nested objects through toCliente, toEmpleado and toOrderItems, and then sets the
 * three values not passed to the constructor.
 */
package modelo.ventaonline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.producto.Producto;

public final class VentaMapper {
    /**
     * formatDate makes a new SimpleDateFormat on each call, so no formatter instance is shared
     * between threads.
     */
    private static final String DATE_FMT = "yyyy-MM-dd";

    /**
     * Returns null only for a null map; otherwise each missing key gives 0, 0f or an empty string,
     * so a map without "id" still yields a sale with id 0.
     */
    public static VentaOnline toSale(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // A nested "cliente" map takes precedence; if it is missing or not a map, only the id
        // comes from "idCliente" and the name is empty.
        Cliente cliente = toCliente(getNestedMap(map, "cliente"), toInt(map.get("idCliente"), 0));
        Employee empleado = toEmpleado(getNestedMap(map, "empleado"), toInt(map.get("idEmpleado"), 0));
        VentaOnline venta = new VentaOnline(
                toInt(map.get("id"), 0),
                toInt(map.get("idCaja"), 0),
                cliente,
                empleado,
                toInt(map.get("idOnline"), 0),
                toText(map.get("fecha")),
                toFloat(map.get("montoPagado"), 0f),
                toFloat(map.get("totalPagar"), 0f),
                toFloat(map.get("costoEnvio"), 0f),
                toFloat(map.get("pendiente"), 0f),
                toText(map.get("estado")),
                toText(map.get("estadoOnline")),
                toText(map.get("formaPago")),
                toText(map.get("recibe")),
                toText(map.get("telefono")),
                toText(map.get("comentario")),
                toText(map.get("latitud")),
                toText(map.get("longitud")),
                toText(map.get("direccion"))
        );
        venta.setIdOnlineExterno(toText(map.get("idOnlineExterno")));
        venta.setPlataforma(toText(map.get("plataforma")));
        // A missing or non-list "detalles" gives an empty list, never null.
        venta.setDetalles(toOrderItems(map.get("detalles")));
        return venta;
    }

    private static ArrayList<DetalleVentaOnline> toOrderItems(Object value) {
        ArrayList<DetalleVentaOnline> list = new ArrayList<>();
        if (!(value instanceof List)) {
            return list;
        }
        for (Object item : (List<?>) value) {
            // Entries that are not maps are skipped
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> map = (Map<?, ?>) item;
            // cantidadPresentacion falls back to 1 rather than 0 when absent or unparsable, unlike
            // every other number on the line.
            list.add(new DetalleVentaOnline(
                    toInt(map.get("id"), 0),
                    toProduct(getNestedMap(map, "producto"), toInt(map.get("idProducto"), 0)),
                    toInt(map.get("idVentaOnline"), 0),
                    toFloat(map.get("cantidad"), 0f),
                    toFloat(map.get("precioVenta"), 0f),
                    toFloat(map.get("importe"), 0f),
                    toFloat(map.get("ganancia"), 0f),
                    toText(map.get("presentacion")),
                    toText(map.get("estado")),
                    toFloat(map.get("cantidadPresentacion"), 1f)
            ));
        }
        return list;
    }

    /**
     * A null map still gives a Producto, with the fallback id, empty code and description, and all
     * three flags false. With a map, a missing "id" also uses the fallback: a map holding only
     * codigoBarras, with fallback 12, gives id 12.
     */
    public static Producto toProduct(Map<String, Object> map, int idProductoFallback) {
        Producto producto = new Producto();
        producto.setIdProducto(map == null ? idProductoFallback : toInt(map.get("id"), idProductoFallback));
        producto.setCodigoBarras(map == null ? "" : toText(map.get("codigoBarras")));
        producto.setDescripcion(map == null ? "" : toText(map.get("descripcion")));
        // toBoolean accepts a Boolean, or text equal to "true" in any letter case; anything else,
        // including the number 1, reads as false.
        producto.setServicio(map != null && toBoolean(map.get("isServicio")));
        producto.setGranel(map != null && toBoolean(map.get("granel")));
        producto.setMetro(map != null && toBoolean(map.get("metro")));
        return producto;
    }

    private static Cliente toCliente(Map<?, ?> map, int idClienteFallback) {
        Cliente cliente = new Cliente();
        cliente.setIdCliente(map == null ? idClienteFallback : toInt(map.get("id"), idClienteFallback));
        cliente.setNombre(map == null ? "" : toText(map.get("nombre")));
        return cliente;
    }

    private static Employee toEmpleado(Map<?, ?> map, int idEmpleadoFallback) {
        Employee empleado = new Employee();
        empleado.setIdEmpleado(map == null ? idEmpleadoFallback : toInt(map.get("id"), idEmpleadoFallback));
        empleado.setNombre(map == null ? "" : toText(map.get("nombre")));
        return empleado;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getNestedMap(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    // Removes single quotes; a missing or blank filter means "TODOS"
    public static String normalizeFilter(String filter) {
        if (filter == null || filter.isBlank()) {
            return "TODOS";
        }
        String sanitized = filter.replace("'", "").trim();
        return sanitized.isEmpty() ? "TODOS" : sanitized;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_FMT).format(date);
    }

    /**
     * Numbers are narrowed by intValue, so 3.9 gives 3 and out-of-range values are not rejected;
     * text must be a whole number after trimming, so "3.9" or "" gives the fallback.
     */
    public static int toInt(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Text such as " 2.5 " parses to 2.5 after trimming; Float.parseFloat also accepts "NaN" and
     * "1e3", which come through as numbers rather than the fallback.
     */
    public static float toFloat(Object value, float fallback) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Uses String.valueOf, so a number comes back in Java's own form, for example "5.0" for a
     * Double holding 5.
     */
    public static String toText(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Null or blank becomes "0", so numeric report cells are never empty; " 12.5 " becomes "12.5".
     */
    public static String toNumericText(Object value) {
        String formatted = toText(value).trim();
        return formatted.isEmpty() ? "0" : formatted;
    }
}
