package javalin.service;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import modelo.producto.Producto;
import modelo.reportes.ConnectionSource;
import modelo.ventaonline.SincronizadorEcommerce;

public final class ReportesVentaService {

    private final ConnectionSource connections;
    private final Consumer<Set<Integer>> ecommerceSync;

    public ReportesVentaService() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection(), ids -> ids.forEach(id -> SincronizadorEcommerce.encolarStock(new Producto(id))));
    }

    private ReportesVentaService(final ConnectionSource connections, final Consumer<Set<Integer>> ecommerceSync) {
        this.connections = connections;
        this.ecommerceSync = ecommerceSync;
    }

    public record Lote(int detalleId, String lote, String fecha, float cantidad) { }
    public record Operacion(int ventaId, int detalleId, float cantidad, int cajaId, int empleadoId, List<Lote> lotes) { }

    public Map<String, Object> cancelarVenta(final Operacion op) {
        return procesarVenta(op, true);
    }

    public Map<String, Object> devolverProducto(final Operacion op) {
        return procesarVenta(op, false);
    }

    /** Cancela la venta completa cuando la operación no trae detalle (detalleId 0); si no, devuelve la línea. */
    public Map<String, Object> ejecutar(final Operacion op) {
        return procesarVenta(op, op != null && op.detalleId() <= 0);
    }

    private Map<String, Object> procesarVenta(final Operacion op, final boolean cancelarTodo) {
        if (op == null || op.ventaId() <= 0 || op.cajaId() <= 0 || op.empleadoId() <= 0
                || (!cancelarTodo && (op.detalleId() <= 0 || !Float.isFinite(op.cantidad()) || op.cantidad() <= 0))) {
            throw new IllegalArgumentException("Datos de devolución inválidos");
        }
        try {
            synchronized (SharedLocks.LOCK) {
                final Set<Integer> afectados = new HashSet<>();
                final Map<String, Object> result;
                try (final Connection con = connections.open()) {
                    con.setAutoCommit(false);
                    try {
                        runUpdate(con, "UPDATE venta SET estado=estado WHERE id=?", op.ventaId());
                        final Map<String, Object> venta = queryRow(con, "SELECT * FROM venta WHERE id=?", op.ventaId());
                        if (venta.isEmpty()) {
                            throw new IllegalArgumentException("Venta no encontrada");
                        }
                        if ("CANCELADO".equals(readString(venta, "estado"))) {
                            throw new IllegalStateException("La venta ya fue cancelada");
                        }
                        if (!readString(venta, "estado_factura").isBlank()
                                && !"NO_FACTURADO".equals(readString(venta, "estado_factura"))) {
                            throw new IllegalStateException("La venta está facturada o en proceso. Revise su comprobante fiscal antes de modificarla.");
                        }
                        if (queryRow(con, "SELECT id FROM empleado WHERE id=?", op.empleadoId()).isEmpty()) {
                            throw new IllegalArgumentException("Empleado no encontrado");
                        }
                        runUpdate(con, "UPDATE caja SET saldo=saldo WHERE id=?", op.cajaId());
                        final Map<String, Object> caja = queryRow(con, "SELECT saldo FROM caja WHERE id=?", op.cajaId());
                        if (caja.isEmpty()) {
                            throw new IllegalArgumentException("Caja no encontrada");
                        }
                        final List<Map<String, Object>> detalles = queryRows(con,
                                "SELECT * FROM detalle_venta WHERE id_venta=? AND cantidad>0" + (cancelarTodo ? "" : " AND id=?"),
                                cancelarTodo ? new Object[]{op.ventaId()} : new Object[]{op.ventaId(), op.detalleId()});
                        if (!cancelarTodo && detalles.isEmpty()) {
                            throw new IllegalArgumentException("Producto no disponible en esta venta");
                        }
                        float devueltoCliente = 0;
                        final String motivo = cancelarTodo ? "VENTA CANCELADA" : "DEVOLUCION";
                        for (final Map<String, Object> d : detalles) {
                            final float devolver = cancelarTodo ? readFloat(d, "cantidad") : op.cantidad();
                            if (devolver > readFloat(d, "cantidad")) {
                                throw new IllegalArgumentException("La cantidad supera lo vendido");
                            }
                            if ((int) readFloat(d, "is_paquete") != 0) {
                                final List<Map<String, Object>> comp = queryRows(con, "SELECT * FROM detalle_venta_paquete WHERE id_detalle_venta=?", (int) readFloat(d, "id"));
                                if (comp.isEmpty()) {
                                    throw new IllegalStateException("Paquete sin componentes; revise la venta");
                                }
                                for (final Map<String, Object> c : comp) {
                                    actualizarInventario(con, op, (int) readFloat(c, "id_producto"), devolver,
                                            readFloat(c, "cantidad"), readString(d, "presentacion"), motivo, afectados);
                                }
                                float max = Float.POSITIVE_INFINITY;
                                for (final Map<String, Object> c : comp) {
                                    final float cant = readFloat(c, "cantidad");
                                    if (cant <= 0) {
                                        throw new IllegalStateException("Componente de paquete inválido");
                                    }
                                    max = Math.min(max, queryFloat(con, "SELECT existencia FROM producto WHERE id=?", (int) readFloat(c, "id_producto")) / cant);
                                }
                                runUpdate(con, "UPDATE producto SET existencia=?,fecha_actualizado=? WHERE id=?", (float) Math.floor(max), timestampNow(), (int) readFloat(d, "id_producto"));
                                afectados.add((int) readFloat(d, "id_producto"));
                            } else {
                                if ((int) readFloat(d, "is_lote_caducidad") != 0) {
                                    final List<Lote> lotes = op.lotes() == null ? List.of() : op.lotes().stream().filter(x -> x.detalleId() == (int) readFloat(d, "id")).toList();
                                    final Set<String> unicos = new HashSet<>();
                                    float suma = 0;
                                    for (final Lote l : lotes) {
                                        if (!Float.isFinite(l.cantidad()) || l.cantidad() <= 0 || l.lote() == null || l.fecha() == null
                                                || !unicos.add(l.lote() + '\u0000' + l.fecha())) {
                                            throw new IllegalArgumentException("Lotes inválidos o repetidos");
                                        }
                                        final Map<String, Object> original = queryRow(con,
                                                "SELECT cantidad FROM detalle_venta_lote_caducidad WHERE id_detalle_venta=? AND lote=? AND fecha_caducidad=?",
                                                (int) readFloat(d, "id"), l.lote(), l.fecha());
                                        if (original.isEmpty() || l.cantidad() > readFloat(original, "cantidad")) {
                                            throw new IllegalArgumentException("Lote ajeno a la venta o cantidad excesiva");
                                        }
                                        suma += l.cantidad();
                                    }
                                    if (Math.abs(suma - devolver * readFloat(d, "cantidad_presentacion")) > .0001f) {
                                        throw new IllegalArgumentException("Seleccione los lotes por la cantidad exacta a devolver");
                                    }
                                    for (final Lote l : lotes) {
                                        if (runUpdate(con, "UPDATE lote_caducidad SET existencia_final=existencia_final+? WHERE id_producto=? AND lote=? AND fecha_caducidad=?",
                                                l.cantidad(), (int) readFloat(d, "id_producto"), l.lote(), l.fecha()) == 0) {
                                            insertRow(con, "lote_caducidad", buildMap("id_producto", (int) readFloat(d, "id_producto"), "lote", l.lote(),
                                                    "fecha_caducidad", l.fecha(), "existencia_final", l.cantidad(), "presentacion", ""));
                                        }
                                        final float restante = queryFloat(con, "SELECT existencia_final FROM lote_caducidad WHERE id_producto=? AND lote=? AND fecha_caducidad=?",
                                                (int) readFloat(d, "id_producto"), l.lote(), l.fecha());
                                        runUpdate(con, "UPDATE detalle_venta_lote_caducidad SET cantidad=cantidad-?,existencia_final=? WHERE id_detalle_venta=? AND lote=? AND fecha_caducidad=?",
                                                l.cantidad(), restante, (int) readFloat(d, "id"), l.lote(), l.fecha());
                                    }
                                }
                                actualizarInventario(con, op, (int) readFloat(d, "id_producto"), devolver,
                                        readFloat(d, "cantidad_presentacion"), readString(d, "presentacion"), motivo, afectados);
                            }
                            devueltoCliente += AppUtils.redondear(readFloat(d, "precio_venta") * devolver);
                            if (!cancelarTodo) {
                                final float rest = readFloat(d, "cantidad") - devolver;
                                runUpdate(con, "UPDATE detalle_venta SET cantidad=?,importe=?,ganancia=?,estado=? WHERE id=?",
                                        rest, readFloat(d, "precio_venta") * rest,
                                        AppUtils.redondear(readFloat(d, "ganancia") * rest / readFloat(d, "cantidad")),
                                        rest == 0 ? "CANCELADO" : readString(d, "estado"), (int) readFloat(d, "id"));
                            }
                        }
                        final float total = cancelarTodo ? 0 : queryFloat(con, "SELECT COALESCE(SUM(importe),0) FROM detalle_venta WHERE id_venta=?", op.ventaId());
                        final float pendiente = cancelarTodo ? 0 : Math.max(0, total - readFloat(venta, "monto_pagado"));
                        final float reembolso = cancelarTodo
                                ? ("PAGADO".equals(readString(venta, "estado")) ? readFloat(venta, "total_pagar") : readFloat(venta, "monto_pagado"))
                                : Math.max(0, devueltoCliente - readFloat(venta, "pendiente"));
                        final String forma = readString(venta, "forma_pago");
                        final float devolverEfectivo = forma.isBlank() || "EFECTIVO".equalsIgnoreCase(forma) ? reembolso : 0;
                        final float saldoIni = readFloat(caja, "saldo");
                        runUpdate(con, "UPDATE caja SET saldo=saldo-? WHERE id=?", devolverEfectivo, op.cajaId());
                        insertRow(con, "caja_movimiento", buildMap("id_caja", op.cajaId(), "id_empleado", op.empleadoId(), "fecha", timestampNow(),
                                "saldo_inicial", saldoIni, "movimiento", motivo + (devolverEfectivo == 0 && !forma.isBlank() && !"EFECTIVO".equalsIgnoreCase(forma) ? "/" + forma.toUpperCase(Locale.ROOT) : ""),
                                "cantidad", devolverEfectivo, "descripcion", "VENTA #" + op.ventaId(),
                                "saldo_final", saldoIni - devolverEfectivo, "comentario", "Devolución al cliente: " + reembolso, "comprobante", "NINGUNO"));
                        final String estado = cancelarTodo || queryFloat(con, "SELECT COUNT(*) FROM detalle_venta WHERE id_venta=? AND cantidad>0", op.ventaId()) == 0
                                ? "CANCELADO" : (pendiente == 0 ? "PAGADO" : "PENDIENTE");
                        if (cancelarTodo) {
                            runUpdate(con, "UPDATE venta SET estado=?,pendiente=0 WHERE id=?", estado, op.ventaId());
                        } else {
                            runUpdate(con, "UPDATE venta SET total_pagar=?,estado=?,pendiente=? WHERE id=?", total, estado, pendiente, op.ventaId());
                            final Map<String, Object> det = detalles.get(0);
                            insertRow(con, "devolucion", buildMap("id_venta", op.ventaId(), "id_empleado", op.empleadoId(),
                                    "id_producto", (int) readFloat(det, "id_producto"), "cantidad_presentacion", readFloat(det, "cantidad_presentacion"),
                                    "presentacion", readString(det, "presentacion"), "cantidad_devuelta", op.cantidad(),
                                    "dinero_devuelto_caja", reembolso, "fecha", timestampNow()));
                        }
                        final List<Map<String, Object>> response = new ArrayList<>();
                        for (final int pid : afectados) {
                            response.add(Map.of("id", pid, "existencia", queryFloat(con, "SELECT existencia FROM producto WHERE id=?", pid)));
                        }
                        con.commit();
                        result = Map.of("estado", estado, "total", cancelarTodo ? readFloat(venta, "total_pagar") : total,
                                "pendiente", pendiente, "reembolso", reembolso, "productos", response);
                    } catch (final Exception e) {
                        con.rollback();
                        throw e;
                    }
                }
                try {
                    ecommerceSync.accept(afectados);
                } catch (final Exception e) {
                    Logger.getLogger(getClass().getName())
                            .log(Level.WARNING, "Falló sincronización ecommerce después de confirmar inventario", e);
                }
                return result;
            }
        } catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static void actualizarInventario(final Connection con, final Operacion op, final int idProducto,
            final float cantidad, final float factor, final String presentacion, final String motivo, final Set<Integer> afectados) throws SQLException {
        final Map<String, Object> producto = queryRow(con, "SELECT existencia FROM producto WHERE id=?", idProducto);
        if (producto.isEmpty()) {
            return;
        }
        final float inicial = readFloat(producto, "existencia");
        final float devueltoInventario = cantidad * factor;
        if (!Float.isFinite(devueltoInventario) || devueltoInventario <= 0) {
            throw new IllegalArgumentException("Presentación inválida");
        }
        final String contador = "VENTA CANCELADA".equals(motivo) ? "numero_ventas_canceladas" : "numero_devoluciones";
        runUpdate(con, "UPDATE producto SET existencia=existencia+?,fecha_actualizado=?," + contador + "=COALESCE(" + contador + ",0)+1 WHERE id=?",
                devueltoInventario, timestampNow(), idProducto);
        insertRow(con, "historial_movimientos_producto", buildMap("id_caja", op.cajaId(), "id_producto", idProducto,
                "id_empleado", op.empleadoId(), "cantidad_inicial", inicial, "movimiento", motivo,
                "cantidad", cantidad, "presentacion", presentacion, "cantidad_presentacion", factor,
                "cantidad_final", inicial + devueltoInventario, "comentario", "VENTA #" + op.ventaId(), "fecha", timestampNow(), "lote", ""));
        afectados.add(idProducto);
    }

    /**
     * Crea una cotización a partir de los detalles de una venta.
     */
    public Map<String, Object> crearCotizacion(final int ventaId, final int idCliente, final int idEmpleado) {
        if (ventaId <= 0 || idCliente <= 0 || idEmpleado <= 0) {
            throw new IllegalArgumentException("Cotización inválida");
        }
        try (final Connection con = connections.open()) {
            con.setAutoCommit(false);
            try {
                if (queryRow(con, "SELECT id FROM cliente WHERE id=?", idCliente).isEmpty()
                        || queryRow(con, "SELECT id FROM empleado WHERE id=?", idEmpleado).isEmpty()) {
                    throw new IllegalArgumentException("Cliente o empleado no encontrado");
                }
                final List<Map<String, Object>> detalles = queryRows(con, "SELECT * FROM detalle_venta WHERE id_venta=? AND cantidad>0", ventaId);
                if (detalles.isEmpty()) {
                    throw new IllegalArgumentException("Venta sin productos");
                }
                float total = 0;
                for (final Map<String, Object> detalle : detalles) {
                    total += readFloat(detalle, "importe");
                }
                final int cotizacionId = insertRow(con, "cotizacion", buildMap("id_cliente", idCliente,
                        "id_empleado", idEmpleado, "fecha", timestampNow(), "total_pagar", total,
                        "comentario", "COMENTARIO", "fecha_expiracion", LocalDate.now().plusDays(7).toString(), "visible", 1));
                for (final Map<String, Object> detalle : detalles) {
                    insertRow(con, "detalle_cotizacion", buildMap("id_producto", (int) readFloat(detalle, "id_producto"),
                            "id_cotizacion", cotizacionId, "cantidad", readFloat(detalle, "cantidad"),
                            "precio", readFloat(detalle, "precio_venta"), "importe", readFloat(detalle, "importe"),
                            "ganancia", readFloat(detalle, "ganancia"), "presentacion", readString(detalle, "presentacion"),
                            "cantidad_presentacion", readFloat(detalle, "cantidad_presentacion"), "descuento", readFloat(detalle, "descuento")));
                }
                con.commit();
                return Map.of("id", cotizacionId);
            } catch (final Exception e) {
                con.rollback();
                throw e;
            }
        } catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public record Corte(int cajaId, int empleadoId, float esperado, float contado,
            float retirado, String comentario) { }

    /** Registra el corte de caja y deja el saldo en lo contado menos lo retirado. */
    public Map<String, Object> cerrarCorte(final Corte corte) {
        if (corte == null || corte.cajaId() <= 0 || corte.empleadoId() <= 0
                || !Float.isFinite(corte.esperado()) || !Float.isFinite(corte.contado())
                || !Float.isFinite(corte.retirado()) || corte.contado() < 0
                || corte.retirado() < 0 || corte.retirado() > corte.contado()) {
            throw new IllegalArgumentException("Corte inválido");
        }
        try {
            synchronized (SharedLocks.LOCK) {
                try (final Connection con = connections.open()) {
                    con.setAutoCommit(false);
                    try {
                        runUpdate(con, "UPDATE caja SET saldo=saldo WHERE id=?", corte.cajaId());
                        if (queryRow(con, "SELECT id FROM empleado WHERE id=?", corte.empleadoId()).isEmpty()) {
                            throw new IllegalArgumentException("Empleado no encontrado");
                        }
                        final Map<String, Object> caja = queryRow(con, "SELECT saldo FROM caja WHERE id=?", corte.cajaId());
                        if (caja.isEmpty()) {
                            throw new IllegalArgumentException("Caja no encontrada");
                        }
                        final float saldo = readFloat(caja, "saldo");
                        if (Math.abs(saldo - corte.esperado()) > .005f) {
                            throw new IllegalStateException("El saldo cambió mientras contaba. Abra nuevamente el corte.");
                        }
                        final float finalSaldo = corte.contado() - corte.retirado();
                        final int id = insertRow(con, "caja_corte", buildMap("id_caja", corte.cajaId(),
                                "id_empleado", corte.empleadoId(), "fecha", timestampNow(), "saldo_inicial", saldo,
                                "saldo_esperado", saldo, "saldo_contado", corte.contado(),
                                "saldo_diferencia", corte.contado() - saldo, "saldo_retirado", corte.retirado(),
                                "saldo_final", finalSaldo, "comentario", corte.comentario() == null ? "" : corte.comentario()));
                        insertRow(con, "caja_movimiento", buildMap("id_caja", corte.cajaId(), "id_empleado", corte.empleadoId(),
                                "fecha", timestampNow(), "saldo_inicial", saldo, "movimiento", "CORTE DE CAJA",
                                "cantidad", finalSaldo - saldo, "descripcion", "CONTADO " + corte.contado() + " | RETIRADO " + corte.retirado(),
                                "saldo_final", finalSaldo, "comentario", corte.comentario() == null ? "" : corte.comentario(), "comprobante", "NINGUNO"));
                        runUpdate(con, "UPDATE caja SET saldo=? WHERE id=?", finalSaldo, corte.cajaId());
                        con.commit();
                        return Map.of("id", id, "saldo", finalSaldo);
                    } catch (final Exception e) {
                        con.rollback();
                        throw e;
                    }
                }
            }
        } catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static String timestampNow() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    private static float readFloat(final Map<String, Object> row, final String key) {
        final Object value = row.get(key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        return value instanceof Number n ? n.floatValue() : Float.parseFloat(value.toString());
    }
    private static String readString(final Map<String, Object> row, final String key) {
        final Object value = row.get(key);
        return value == null ? "" : value.toString();
    }
    private static Map<String, Object> buildMap(final Object... values) {
        final Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            out.put((String) values[i], values[i + 1]);
        }
        return out;
    }
    private static PreparedStatement prepareStatement(final Connection con, final String sql, final Object... params) throws SQLException {
        final PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }
    private static int runUpdate(final Connection con, final String sql, final Object... params) throws SQLException {
        try (PreparedStatement st = prepareStatement(con, sql, params)) {
            return st.executeUpdate();
        }
    }
    private static float queryFloat(final Connection con, final String sql, final Object... params) throws SQLException {
        try (PreparedStatement st = prepareStatement(con, sql, params); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getFloat(1) : 0;
        }
    }
    private static Map<String, Object> queryRow(final Connection con, final String sql, final Object... params) throws SQLException {
        final List<Map<String, Object>> rows = queryRows(con, sql, params);
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }
    private static List<Map<String, Object>> queryRows(final Connection con, final String sql, final Object... params) throws SQLException {
        try (PreparedStatement st = prepareStatement(con, sql, params); ResultSet rs = st.executeQuery()) {
            final List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                final Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }
    private static int insertRow(final Connection con, final String table, final Map<String, Object> values) throws SQLException {
        final String sql = "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        try (PreparedStatement st = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            for (final Object value : values.values()) {
                st.setObject(i++, value);
            }
            st.executeUpdate();
            try (ResultSet rs = st.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            throw new SQLException("ID no disponible");
        }
    }

    /** Relanza cualquier excepción, también las comprobadas, sin declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
