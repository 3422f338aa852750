/*
 * Wraps the server's configuration endpoints under /api/configuracion, plus product saving.
 * Catalog rows travel as String arrays whose positions follow the column list from getColumnas,
 * and filtrarCatalogo relies on that order to find the filter column. guardarCatalogo turns an
 * EntidadBase into a request body: it uses the entity's own toMap, and otherwise maps each known
 * entity type field by field. A per-thread bypass flag feeds isCajaAdicionalActiva, which in turn
 * gates isSyncTable. The remaining methods post a body and either return the reply or read one
 * integer field from it.
 */
package javalin.client;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import api.AppSetting;
import modelo.EntidadBase;

/**
 * Cliente del módulo de catálogos y configuración: lectura, filtrado, guardado y
 * eliminación de filas de catálogo por tabla (mapa ↔ {@code EntidadBase}), consulta de
 * columnas, detección del tipo de equipo CAJA ADICIONAL (con omisión por hilo mediante
 * un flag ThreadLocal), getFolio, setSucursalLocal, saveProducto, migraciones, fixes,
 * recargas y sincronizarFerreteria.
 * Extiende {@link ApiClient}.
 */
public class CatalogoClient extends ApiClient {

    /**
     * Shared instance for callers; the shown class keeps no instance fields.
     */
    public static final CatalogoClient INSTANCE = new CatalogoClient();

    // Cuando está activo en el hilo actual, se omite la comprobación del tipo de equipo.
    private static final ThreadLocal<Boolean> bypassTipoEquipo = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Turning the bypass on stores TRUE for the calling thread only. Turning it off removes the
     * entry, so get() falls back to the FALSE initial value and no value is left behind on that
     * thread. A caller that turns the bypass on must turn it off on the same thread, or every
     * later check on that thread stays bypassed.
     */
    public static void setBypassTipoEquipo(boolean v) { if (v) bypassTipoEquipo.set(Boolean.TRUE); else bypassTipoEquipo.remove(); }

    public static boolean isCajaAdicionalTipo(String t) {
        // The type is normalized before comparing: it is trimmed, underscores become spaces and
        // case is ignored. For example, " caja_adicional " becomes "caja adicional" and matches.
        // Null returns false.
        return t != null && "CAJA ADICIONAL".equalsIgnoreCase(t.trim().replace('_', ' '));
    }

    public static boolean isCajaAdicionalActiva() {
        // When the bypass is set on this thread, the result is false whatever the setting holds.
        // Otherwise the setting goes through String.valueOf, so a null setting becomes the text
        // "null" and does not match.
        if (Boolean.TRUE.equals(bypassTipoEquipo.get())) return false;
        return isCajaAdicionalTipo(String.valueOf(AppSetting.TIPO_EQUIPO.getValue()));
    }

    /** Conjunto base de tablas: sucursal, caja, cotización, anticipo, nota, impresora, etc. */
    public static boolean isCoreTable(String t) {
        // Membership is exact and case-sensitive, so "Caja" or " caja" is not a core table.
        return Set.of("sucursal", "caja", "caja_movimiento", "cotizacion", "detalle_cotizacion",
            "anticipo", "nota", "categoria_impresora",
            "impuesto", "facturacion_emisor",
            "marca", "clasificacion", "variante", "historial_movimientos_producto", "historial_movimientos_precio",
            "historial_e_servicios")
            .contains(t);
    }

    /** Conjunto base más variantes de detalle y traspasos, solo con CAJA ADICIONAL activa. */
    public static boolean isSyncTable(String t) {
        // The caja-adicional check comes first. On a thread with the bypass set, or with any other
        // equipment type, no table counts as a sync table, not even a core one.
        if (!isCajaAdicionalActiva()) return false;
        return isCoreTable(t)
            || Set.of("detalle_variante", "traspaso", "detalle_traspaso",
                "detalle_traspaso_lote_caducidad")
                .contains(t);
    }

    public final ArrayList<String[]> getCatalogo(String table) {
        // A GET with a null body; the table name is encoded into the path and each row is parsed
        // as a String array.
        String json = sendRequest("GET", "/api/configuracion/catalogos/" + encode(table), (Map<String, Object>) null);
        return GSON.fromJson(json, new TypeToken<ArrayList<String[]>>(){}.getType());
    }

    public final ArrayList<String[]> filtrarCatalogo(String table, String column, String value) {
        ArrayList<String> columns = getColumnas(table);
        // The column's position in the server's column list is used as the index into every row,
        // so rows must follow the same column order. For example, columns [id, descripcion] and
        // column "descripcion" give idx 1.
        int idx = columns.indexOf(column);
        // An unknown column throws before the rows are fetched, so only the column request has
        // been made at that point.
        if (idx < 0) throw new IllegalArgumentException("Columna desconocida: " + column);
        ArrayList<String[]> rows = getCatalogo(table);
        // Filtering happens locally on the full list from getCatalogo. Objects.equals compares the
        // text exactly, and a null value matches null cells. With idx 1, row {"7","Clavo"} stays
        // only when value is "Clavo".
        rows.removeIf(r -> !Objects.equals(r[idx], value));
        return rows;
    }

    public final ArrayList<String> getColumnas(String table) {
        String json = sendRequest("GET", "/api/configuracion/catalogos/" + encode(table) + "/columnas", (Map<String, Object>) null);
        return GSON.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
    }

    @SuppressWarnings("unchecked")
    public final int guardarCatalogo(EntidadBase entidad, Integer id, boolean actualizar) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The entity's own toMap wins; the per-type mapping below runs only when toMap returns
        // null.
        Map<String, Object> datos = entidad != null ? entidad.toMap() : null;
        if (datos == null) {
            Map<String, Object> mapped = new LinkedHashMap<>();
            // Each supported type maps its getters to the server's snake_case column names. A type
            // not listed reaches the final else and throws before any request is sent.
            if (entidad instanceof modelo.producto.Marca m) {
                mapped.put("descripcion", m.getDescripcion());
            } else if (entidad instanceof modelo.producto.Classification c) {
                mapped.put("descripcion", c.getDescripcion());
            } else if (entidad instanceof modelo.variante.Variant v) {
                mapped.put("descripcion", v.getDescripcion());
                mapped.put("activo", v.isActivo());
            } else if (entidad instanceof modelo.producto.HistorialProducto h) {
                mapped.put("id_caja", h.getIdCaja());
                mapped.put("id_producto", h.getIdProducto());
                mapped.put("id_empleado", h.getIdEmpleado());
                mapped.put("cantidad_inicial", h.getCantidadInicial());
                mapped.put("movimiento", h.getMovimiento());
                mapped.put("cantidad", h.getCantidad());
                mapped.put("presentacion", h.getPresentacion());
                mapped.put("cantidad_presentacion", h.getCantidadPresentacion());
                mapped.put("cantidad_final", h.getCantidadFinal());
                mapped.put("comentario", h.getComentario());
                mapped.put("fecha", h.getFecha());
                mapped.put("lote", h.getLote());
            } else if (entidad instanceof modelo.producto.PriceHistory h) {
                mapped.put("id_producto", h.getIdProducto());
                mapped.put("id_caja", h.getIdCaja());
                mapped.put("id_empleado", h.getIdEmpleado());
                mapped.put("tipo_precio", h.getTipoPrecio());
                mapped.put("presentacion", h.getPresentacion());
                mapped.put("precio_anterior", h.getPrecioAnterior());
                mapped.put("precio_nuevo", h.getPrecioNuevo());
                mapped.put("utilidad_anterior", h.getUtilidadAnterior());
                mapped.put("utilidad_nueva", h.getUtilidadNueva());
                mapped.put("movimiento", h.getMovimiento());
                mapped.put("comentario", h.getComentario());
                mapped.put("fecha", h.getFecha());
            } else if (entidad instanceof modelo.caja.CajaMovimiento c) {
                mapped.put("id_caja", c.getIdCaja());
                mapped.put("id_empleado", c.getIdEmpleado());
                mapped.put("fecha", c.getFecha());
                mapped.put("saldo_inicial", c.getSaldoInicial());
                mapped.put("movimiento", c.getMovimiento());
                mapped.put("cantidad", c.getCantidad());
                mapped.put("descripcion", c.getDescripcion());
                mapped.put("saldo_final", c.getSaldoFinal());
                mapped.put("comentario", c.getComentario());
                mapped.put("comprobante", c.getComprobante());
            } else if (entidad instanceof modelo.quotation.Quotation q) {
                // A missing cliente or empleado is sent as id 1, and visible is sent as 1 or 0
                // rather than a boolean; Anticipo and Nota below follow the same rules.
                mapped.put("id_cliente", q.getCliente() != null ? q.getCliente().getId() : 1);
                mapped.put("id_empleado", q.getEmpleado() != null ? q.getEmpleado().getId() : 1);
                mapped.put("fecha", q.getFecha());
                mapped.put("total_pagar", q.getTotalPagar());
                mapped.put("comentario", q.getComentario());
                mapped.put("fecha_expiracion", q.getFechaExpiracionAlias());
                mapped.put("visible", q.isVisible() ? 1 : 0);
            } else if (entidad instanceof modelo.quotation.QuotationDetail d) {
                mapped.put("id_producto", d.getProducto().getId());
                mapped.put("id_cotizacion", d.getIdCotizacion());
                mapped.put("cantidad", d.getCantidad());
                mapped.put("precio", d.getPrecio());
                mapped.put("importe", d.getImporte());
                mapped.put("ganancia", d.getGanancia());
                mapped.put("presentacion", d.getPresentacion());
                mapped.put("cantidad_presentacion", d.getCantidadPresentacion());
                mapped.put("descuento", d.getDescuento());
            } else if (entidad instanceof modelo.audit.HistorialEServicios h) {
                String[] cols = h.getNombreColumnasTabla();
                Object[] vals = h.getFilaTabla();
                // Column names and row values are paired by position. The loop runs over the
                // column names, so the row array must be at least as long.
                for (int i = 0; i < cols.length; i++) mapped.put(cols[i], vals[i]);
            } else if (entidad instanceof modelo.anticipo.Anticipo a) {
                mapped.put("id_caja", a.getIdCaja());
                mapped.put("id_empleado", a.getEmpleado() != null ? a.getEmpleado().getId() : 1);
                mapped.put("id_cliente", a.getCliente() != null ? a.getCliente().getId() : 1);
                mapped.put("monto_abonado", a.getMontoAbonado());
                mapped.put("comentario", a.getComentario());
                mapped.put("estado", a.getEstado());
            } else if (entidad instanceof modelo.nota.Nota n) {
                mapped.put("id_empleado", n.getEmpleado() != null ? n.getEmpleado().getId() : 1);
                mapped.put("fecha", n.getFecha());
                mapped.put("comentario", n.getComentario());
                mapped.put("visible", n.isVisible() ? 1 : 0);
            } else {
                throw new IllegalArgumentException("Catálogo no soportado");
            }
            datos = mapped;
        }
        // The body holds datos, the actualizar flag and the id; the id is left out when it is
        // null.
        body.put("datos", datos);
        if (id != null) body.put("id", id);
        body.put("actualizar", actualizar);
        // The target table comes from the entity itself, not from a parameter.
        String table = entidad.getTable();
        int guardado = getInt(postMap("/api/configuracion/catalogos/" + encode(table), body), "id");
        // A returned id of zero or less throws IllegalStateException, so callers only receive a
        // positive id.
        if (guardado <= 0) throw new IllegalStateException("El servidor no devolvió el ID guardado");
        return guardado;
    }

    @SuppressWarnings("unchecked")
    public final void actualizarCatalogo(String table, int id, Map<String, Object> datos) {
        // Always sends actualizar as true with the given id. Map.of rejects null values, so datos
        // must not be null.
        postMap("/api/configuracion/catalogos/" + encode(table), Map.of(
            "id", id, "actualizar", true, "datos", datos));
    }

    public final void eliminarCatalogo(String table, String column, String value) {
        // Solo se admite eliminar por la columna id.
        if (!"id".equals(column)) {
            throw new IllegalArgumentException("Solo se permite eliminar por id");
        }
        // The value is parsed as an int for the path, so non-numeric text throws
        // NumberFormatException before any request is made.
        deleteMap("/api/configuracion/catalogos/" + encode(table) + "/" + Integer.parseInt(value));
    }

    public final Map<String, Object> getFolio(int idFacturacionEmisor) {
        // POST with an empty body; the folio data comes back as the whole reply map.
        return postMap("/api/configuracion/emisores/" + idFacturacionEmisor + "/folio", Map.of());
    }

    // ── ID DE SUCURSAL LOCAL ──

    public final void setSucursalLocal(int idSucursal) {
        postMap("/api/configuracion/sucursal-local", java.util.Map.of("id", idSucursal));
    }

    // ── SAVE PRODUCTO ──

    public final Map<String, Object> saveProducto(Map<String, Object> payload) {
        return postMap("/api/productos", payload);
    }

    // ── GUARDAR MIGRACIÓN GENÉRICA ──

    public final Map<String, Object> migrar(Map<String, Object> datosMigracion) {
        return postMap("/api/configuracion/migraciones", datosMigracion);
    }

    public final Map<String, Object> getMigracion(String clave) {
        return getMap("/api/configuracion/migraciones/" + encode(clave));
    }

    // ── EJECUTAR FIX OPERACIONAL ──

    public final int ejecutarFix(String fixClave) {
        // Returns the total field of the reply.
        return getInt(postMap("/api/configuracion/fixes/" + encode(fixClave), Map.of()), "total");
    }

    // ── GUARDAR RECARGA ──

    public final int guardarRecarga(boolean esPin, float comision, float[] importes) {
        // The amounts array goes into the body as is under montos, together with pines and
        // comision.
        return getInt(postMap("/api/configuracion/recargas", Map.of(
            "pines", esPin, "comision", comision, "montos", importes)), "id");
    }

    // ── SINCRONIZAR CATÁLOGO FERRETERÍA ──

    public final int sincronizarFerreteria(List<Object[]> productos, String hsFerreteriaCodigo) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("filas", productos);
        // hsConfig is left out when the code is null. This is why the body is a LinkedHashMap
        // here, since Map.of would reject the null. The result is the reply's actualizados field.
        if (hsFerreteriaCodigo != null) body.put("hsConfig", hsFerreteriaCodigo);
        return getInt(postMap("/api/configuracion/ferreteria/sincronizar", body), "actualizados");
    }

    /**
     * Alias that passes both arguments unchanged to sincronizarFerreteria.
     */
    public final int updatePrices(List<Object[]> productos, String hsFerreteriaCodigo) { return sincronizarFerreteria(productos, hsFerreteriaCodigo); }
}
