/*
 * Builds a sales dashboard from SQL aggregates over sales, sale lines, payments, returns and cash
 * movements, each scoped by a date range and a client id. Each get method opens its own connection
 * through openConnection, builds a SqlFiltro with buildFiltro, appends that filter's text to its
 * SQL and lets the same filter object prepare the statement. getResumen runs its queries in a
 * fixed order on one connection, fills a ResumenVentas, then reuses that connection for either the
 * per-hour or the per-weekday series. The other methods return lists of String arrays whose
 * amounts are written with String.valueOf, and any SQLException is rethrown as
 * IllegalStateException.
 */
package modelo.ventas;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import conexion.DatabaseConnectionManager;
import modelo.reportes.ConnectionSource;
import modelo.reportes.FiltroReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.SqlFiltro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dashboard de ventas: orquesta consultas de KPIs, gráficas específicas y
 * tabulaciones.
 */
public class DashboardVentas {
    private static final Logger logger = LogManager.getLogger(DashboardVentas.class);
    /**
     * ISO yyyy-MM-dd pattern, used only to parse the day text that queryVentasPorDiaSemana cuts
     * from each sale's fecha; text that does not match makes the parse throw and that row is
     * skipped.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Every report method takes a connection from this source through openConnection and closes it
     * when its try-with-resources block ends.
     */
    private final ConnectionSource connections;

    /**
     * Builds an open-ended range from a single date in the system zone and returns its start as
     * text; getResumen compares two of these strings to decide whether both bounds fall on the
     * same day.
     */
    private static String inicioTexto(final Date fecha) {
        return RangoReporte.desde(fecha, null, ZoneId.systemDefault()).inicio().toString();
    }

    /**
     * Default wiring: each open asks the DatabaseConnectionManager singleton for a connection when
     * a report runs, not when this object is built.
     */
    public DashboardVentas() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection());
    }

    /**
     * Lets callers supply their own connection source; a null source fails here with
     * NullPointerException rather than on the first report.
     */
    public DashboardVentas(final ConnectionSource connectionSource) {
        this.connections = Objects.requireNonNull(connectionSource);
    }

    /**
     * Turns both failure modes of the source into IllegalStateException: a null connection, and a
     * SQLException, which is kept as the cause. It therefore never returns null.
     */
    private Connection openConnection() {
        try { Connection c; if ((c = this.connections.open()) == null) throw new IllegalStateException("Base de datos no disponible"); return c; } catch (SQLException ex) { throw new IllegalStateException("No se pudo abrir la conexión de reportes", ex); }
    }

    // ════════════════════════════════════════════════════════════════════
    // Filtro SQL centralizado
    // ════════════════════════════════════════════════════════════════════

    private static SqlFiltro buildFiltro(final Date fechaDesde, final Date fechaHasta,
                                          final int idCliente) {
        return SqlFiltro.operacion(true, new FiltroReporte(
                RangoReporte.desdeNormalizado(fechaDesde, fechaHasta, ZoneId.systemDefault()),
                idCliente,
                "TODOS",
                FiltroReporte.OrigenFiltro.TODOS,
                0
        ));
    }

    // ════════════════════════════════════════════════════════════════════
    // Resumen general
    // ════════════════════════════════════════════════════════════════════

    /**
     * Retorna el resumen del período. Ejecuta seis consultas sobre la misma
     * conexión.
     */
    public final ResumenVentas getResumen(final Date fechaDesde, final Date fechaHasta,
                                           final int idCliente) {
        // Fields that no query sets keep whatever defaults ResumenVentas gives them.
        final ResumenVentas r = new ResumenVentas();
        // Built once and reused by queries 1, 1b and 2; each statement is prepared through this
        // same filter object, so the text appended to the SQL and the values bound come from one
        // place.
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);

        Connection conn;
        if ((conn = this.openConnection()) == null) return r;

        // One connection serves every query and the chart series; it is closed when this block
        // ends, after each statement and result set has already been closed by its own inner try.
        try (final Connection c = conn) {

            // ─── Consulta 1: KPIs principales ────────────────────────────
            final String sqlResumen =
                  "SELECT "
                // ── Primera y última operación ───────────────────────
                + " MIN(CASE WHEN v.estado != 'CANCELADO' THEN v.fecha END) AS primera_operacion, "
                + " MAX(CASE WHEN v.estado != 'CANCELADO' THEN v.fecha END) AS ultima_operacion, "
                // ── Ventas netas ─────────────────────────────────────
                + " COUNT(v.id) AS total_ventas, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN v.total_pagar ELSE 0 END), 0) AS total_monto, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_neto, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN v.pendiente ELSE 0 END), 0) AS total_pendiente, "
                + " COALESCE(AVG(CASE WHEN v.estado != 'CANCELADO' THEN v.total_pagar ELSE NULL END), 0) AS ticket_promedio, "
                // ── Canceladas ───────────────────────────────────────
                + " COUNT(CASE WHEN v.estado = 'CANCELADO' THEN 1 END) AS num_canceladas, "
                + " COALESCE(SUM(CASE WHEN v.estado = 'CANCELADO' THEN v.total_pagar ELSE 0 END), 0) AS monto_cancelado, "
                // ── Origen desktop / app ─────────────────────────────
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN v.total_pagar ELSE 0 END), 0) AS total_desktop, "
                + " COUNT(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN 1 END) AS num_desktop, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND v.is_app = 1 THEN v.total_pagar ELSE 0 END), 0) AS total_app, "
                + " COUNT(CASE WHEN v.estado != 'CANCELADO' AND v.is_app = 1 THEN 1 END) AS num_app, "
                // ── Formas de pago ───────────────────────────────────
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' "
                + "     AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%TRANSFERENCIA%' "
                + "     THEN v.total_pagar ELSE 0 END), 0) AS total_transferencia, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' "
                + "     AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%EFECTIVO%' "
                + "     THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_efectivo, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' "
                + "     AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%TARJETA%' "
                + "     THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_tarjeta, "
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' "
                + "     AND (UPPER(COALESCE(v.forma_pago, '')) LIKE '%CREDITO%' "
                + "          OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%CRÉDITO%') "
                + "     THEN v.total_pagar ELSE 0 END), 0) AS total_credito, "
                // MercadoPago / Stripe / Online
                + " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' "
                + "     AND (UPPER(COALESCE(v.forma_pago, '')) LIKE '%ONLINE%' "
                + "          OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%MERCADOPAGO%' "
                + "          OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%STRIPE%') "
                + "     THEN v.total_pagar ELSE 0 END), 0) AS total_online "
                + " FROM venta AS v "
                + " WHERE 1=1 " + filtro;

            // Query 1 aggregates every matching sale into one row. Cancelled sales count in
            // total_ventas (COUNT(v.id)) and in the two cancelled columns, but are left out of
            // every money column. Cash and card take the paid part, total_pagar minus pendiente,
            // while transfer, credit and online take the full total_pagar: a cash sale of 500 with
            // 200 pending adds 300 to total_efectivo. Payment forms are matched by substring on
            // the upper-cased forma_pago, so one value can land in more than one column, and a
            // null is_app counts as desktop.
            try (final PreparedStatement ps = filtro.prepare(c, sqlResumen);
                 final ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY yields exactly one row even when nothing matches;
                // COALESCE then gives 0, while the first and last operation columns stay null and
                // formatDateTime shows them as "-".
                if (rs.next()) {
                    r.setHoraPrimeraVenta(formatDateTime(rs.getString("primera_operacion")));
                    r.setHoraUltimaVenta(formatDateTime(rs.getString("ultima_operacion")));
                    r.setNumVentas(rs.getInt("total_ventas"));
                    r.setTotalVentas(rs.getFloat("total_monto"));
                    r.setTotalNeto(rs.getFloat("total_neto"));
                    r.setTotalPendiente(rs.getFloat("total_pendiente"));
                    r.setTicketPromedio(rs.getFloat("ticket_promedio"));
                    r.setNumCanceladas(rs.getInt("num_canceladas"));
                    r.setTotalCanceladas(rs.getFloat("monto_cancelado"));
                    r.setTotalDesktop(rs.getFloat("total_desktop"));
                    r.setNumDesktop(rs.getInt("num_desktop"));
                    r.setTotalApp(rs.getFloat("total_app"));
                    r.setNumApp(rs.getInt("num_app"));
                    r.setTotalTransferencia(rs.getFloat("total_transferencia"));
                    r.setTotalEfectivo(rs.getFloat("total_efectivo"));
                    r.setTotalTarjeta(rs.getFloat("total_tarjeta"));
                    r.setTotalCredito(rs.getFloat("total_credito"));
                    r.setTotalOnline(rs.getFloat("total_online"));
                }
            }

            // ─── Consulta 1b: pagos adicionales de ventas mixtas o a crédito ─
            final String sqlPagosMixtos =
                  "SELECT "
                + " COALESCE(SUM(CASE WHEN UPPER(COALESCE(vp.comprobante, '')) LIKE '%TRANSFERENCIA%' "
                + "     OR UPPER(COALESCE(vp.movimiento, '')) LIKE '%TRANSFERENCIA%' "
                + "     THEN vp.monto_abonado ELSE 0 END), 0) AS vp_transferencia, "
                + " COALESCE(SUM(CASE WHEN UPPER(COALESCE(vp.comprobante, '')) LIKE '%EFECTIVO%' "
                + "     OR UPPER(COALESCE(vp.movimiento, '')) LIKE '%EFECTIVO%' "
                + "     THEN vp.monto_abonado ELSE 0 END), 0) AS vp_efectivo, "
                + " COALESCE(SUM(CASE WHEN UPPER(COALESCE(vp.comprobante, '')) LIKE '%TARJETA%' "
                + "     OR UPPER(COALESCE(vp.movimiento, '')) LIKE '%TARJETA%' "
                + "     THEN vp.monto_abonado ELSE 0 END), 0) AS vp_tarjeta "
                + " FROM venta_pagos AS vp "
                + " INNER JOIN venta AS v ON v.id = vp.id_venta "
                + " WHERE v.estado != 'CANCELADO' "
                + "   AND (UPPER(COALESCE(v.forma_pago, '')) LIKE '%MIXTO%' "
                + "        OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%CREDITO%' "
                + "        OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%CRÉDITO%') "
                + filtro;

            // Query 1b sums the individual payments in venta_pagos for non-cancelled sales whose
            // forma_pago mentions MIXTO or CREDITO, with or without accent. Each payment is
            // classified by its comprobante or its movimiento text, which adds amounts that query
            // 1 cannot attribute from forma_pago alone.
            try (final PreparedStatement ps = filtro.prepare(c, sqlPagosMixtos);
                 final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Must run after query 1: query 1 sets these three totals and this step adds
                    // on top of them. For example 300 of transfer from query 1 plus 150 recorded
                    // in venta_pagos gives 450.
                    r.setTotalTransferencia(r.getTotalTransferencia() + rs.getFloat("vp_transferencia"));
                    r.setTotalEfectivo(r.getTotalEfectivo() + rs.getFloat("vp_efectivo"));
                    r.setTotalTarjeta(r.getTotalTarjeta() + rs.getFloat("vp_tarjeta"));
                }
            }

            // ─── Consulta 2: ganancia + piezas + marcas + clasificaciones + descuentos ──
            final String sqlGananciaPiezasAdicionales =
                  "SELECT "
                + " COALESCE(SUM(dv.ganancia), 0) AS ganancia_total, "
                + " COALESCE(SUM(CASE WHEN dv.cantidad > 0 AND (v.is_app IS NULL OR v.is_app = 0) "
                + "     THEN dv.cantidad * dv.cantidad_presentacion ELSE 0 END), 0) AS total_piezas, "
                // Marcas y clasificaciones: solo líneas desktop con piezas > 0, sin valores vacíos ni "SIN ...".
                + " COUNT(DISTINCT CASE WHEN dv.cantidad > 0 AND (v.is_app IS NULL OR v.is_app = 0) "
                + "     AND (dv.cantidad * dv.cantidad_presentacion) > 0 "
                + "     AND m.descripcion IS NOT NULL AND TRIM(m.descripcion) != '' "
                + "     AND m.descripcion != 'SIN MARCA' "
                + "     THEN m.descripcion END) AS total_marcas, "
                + " COUNT(DISTINCT CASE WHEN dv.cantidad > 0 AND (v.is_app IS NULL OR v.is_app = 0) "
                + "     AND (dv.cantidad * dv.cantidad_presentacion) > 0 "
                + "     AND c.descripcion IS NOT NULL AND TRIM(c.descripcion) != '' "
                + "     AND c.descripcion != 'SIN CLASIFICACIÓN' "
                + "     THEN c.descripcion END) AS total_clasificaciones, "
                // Solo desktop y líneas con descuento > 0; las que no tienen
                // precio_lista_original se cuentan aparte como "sin precio".
                + " COALESCE(SUM(CASE WHEN dv.cantidad > 0 "
                + "     AND dv.descuento > 0 "
                + "     AND COALESCE(v.is_app, 0) = 0 "
                + "     AND dv.precio_lista_original IS NOT NULL "
                + "     AND dv.precio_lista_original > dv.precio_venta "
                + "     THEN (dv.precio_lista_original - dv.precio_venta) * dv.cantidad "
                + "     ELSE 0 END), 0) AS total_descuentos, "
                + " COALESCE(SUM(CASE WHEN dv.cantidad > 0 "
                + "     AND dv.descuento > 0 "
                + "     AND COALESCE(v.is_app, 0) = 0 "
                + "     AND dv.precio_lista_original IS NULL "
                + "     THEN 1 ELSE 0 END), 0) AS lineas_sin_precio "
                + " FROM detalle_venta AS dv "
                + " INNER JOIN venta AS v ON v.id = dv.id_venta "
                + " LEFT JOIN producto AS p ON p.id = dv.id_producto "
                + " LEFT JOIN marca AS m ON m.id = p.id_marca "
                + " LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion "
                + " WHERE v.estado != 'CANCELADO' " + filtro;
            // Query 2 works on sale lines of non-cancelled sales. ganancia_total sums every line,
            // app or desktop, while pieces, brands, classifications and discounts only count
            // desktop lines with positive cantidad. Pieces multiply units by presentation size: 3
            // boxes of 12 give 36. A discount is list price minus sale price times quantity, taken
            // only when descuento > 0 and the stored list price is higher: (120 - 100) * 2 = 40.
            // Lines without precio_lista_original go to lineas_sin_precio instead.
            try (final PreparedStatement ps = filtro.prepare(c, sqlGananciaPiezasAdicionales);
                 final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    r.setGananciaTotal(rs.getFloat("ganancia_total"));
                    r.setTotalPiezasVendidas(rs.getFloat("total_piezas"));
                    // Brands and classifications are counted as distinct descriptions, so two
                    // brand rows sharing one description count once; empty values and the literal
                    // placeholders are excluded.
                    r.setTotalMarcasVendidas(rs.getInt("total_marcas"));
                    r.setTotalClasificacionesVendidas(rs.getInt("total_clasificaciones"));
                    r.setTotalDescuentos(rs.getFloat("total_descuentos"));
                    r.setLineasDescuentoSinPrecioHistorico(rs.getInt("lineas_sin_precio"));
                }
            }

            // ─── Consulta 3: devoluciones ─────────────────────────────────
            SqlFiltro filtroDev = SqlFiltro.rango("dv.fecha",
                    RangoReporte.desdeNormalizado(fechaDesde, fechaHasta, ZoneId.systemDefault()));
            // Returns use their own filter on the return date dv.fecha (dv here aliases
            // devolucion, not detalle_venta), so a return counts in the period it happened,
            // whatever the date of its sale. The range parameters are copied into a new list so
            // the client value can be added after them, keeping values in the same order as the ?
            // markers.
            final java.util.List<Object> paramsDev = new java.util.ArrayList<>(filtroDev.parametros());
            String sqlFiltrosDev = filtroDev.sql();
            // Only a positive id adds the client condition; 0 or a negative id reports returns for
            // all clients. Because venta is LEFT JOINed, a return with no matching sale has a null
            // id_cliente and drops out once this condition is on.
            if (idCliente > 0) {
                sqlFiltrosDev += " AND v.id_cliente = ?";
                paramsDev.add(idCliente);
            }
            // Rebuilt from the extended SQL and parameter list; the range-only filter object is
            // not changed.
            filtroDev = new SqlFiltro(sqlFiltrosDev, paramsDev);

            // Counts returns and sums the money handed back from the cash drawer; both come out 0
            // for a period with no returns.
            final String sqlDevoluciones =
                  "SELECT COUNT(*) AS num_devoluciones, "
                + " COALESCE(SUM(dv.dinero_devuelto_caja), 0) AS total_devoluciones "
                + " FROM devolucion AS dv "
                + " LEFT JOIN venta AS v ON v.id = dv.id_venta "
                + " WHERE 1=1 " + filtroDev;

            try (final PreparedStatement ps = filtroDev.prepare(c, sqlDevoluciones);
                 final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    r.setNumDevoluciones(rs.getInt("num_devoluciones"));
                    r.setTotalDevoluciones(rs.getFloat("total_devoluciones"));
                }
            }

            // ─── Consulta 4: Movimientos de caja en el período ─────────────────
            // Filtrado por el rango de fechas; los pagos de crédito (cobrado y
            // pagado) se suman aparte.
            final SqlFiltro filtroMovCaja = SqlFiltro.rango("cm.fecha",
                    RangoReporte.desdeNormalizado(fechaDesde, fechaHasta, ZoneId.systemDefault()));
            // Cash movements are filtered by date only, never by client, so a client-specific
            // summary still shows the whole drawer for the period. Each movement is classified by
            // substring of its upper-cased label: ENTRADA to entries, SALIDA to exits, and credit
            // collected or paid labels, with or without accent, to pagos_credito.
            final String sqlMovCaja =
                  "SELECT "
                + " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%ENTRADA%' THEN cm.cantidad ELSE 0 END), 0) AS entradas_efectivo, "
                + " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%SALIDA%'  THEN cm.cantidad ELSE 0 END), 0) AS salidas_efectivo, "
                + " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%CRÉDITO COBRADO%' OR UPPER(cm.movimiento) LIKE '%CREDITO COBRADO%' "
                + "     OR UPPER(cm.movimiento) LIKE '%CRÉDITO PAGADO%' OR UPPER(cm.movimiento) LIKE '%CREDITO PAGADO%' "
                + "     THEN cm.cantidad ELSE 0 END), 0) AS pagos_credito "
                + " FROM caja_movimiento AS cm "
                + " WHERE 1=1 " + filtroMovCaja;
            try (final PreparedStatement ps = filtroMovCaja.prepare(c, sqlMovCaja);
                 final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    r.setEntradasEfectivo(rs.getFloat("entradas_efectivo"));
                    r.setSalidasEfectivo(rs.getFloat("salidas_efectivo"));
                    r.setPagosCredito(rs.getFloat("pagos_credito"));
                }
            }

            // ─── Consulta 5: datos gráfica formas de pago ─────────────────
            // Fuente: campos consolidados del resumen (ya incluyen los pagos de ventas mixtas).
            final java.util.ArrayList<String[]> formasPago = new java.util.ArrayList<>();
            // Built from the consolidated totals, so it must come after query 1b. Only strictly
            // positive amounts become slices; credit and online hold full sale totals while cash
            // and card hold paid amounts.
            if (r.getTotalEfectivo() > 0)
                formasPago.add(new String[]{"EFECTIVO",      String.valueOf(r.getTotalEfectivo())});
            if (r.getTotalTransferencia() > 0)
                formasPago.add(new String[]{"TRANSFERENCIA", String.valueOf(r.getTotalTransferencia())});
            if (r.getTotalTarjeta() > 0)
                formasPago.add(new String[]{"TARJETA",       String.valueOf(r.getTotalTarjeta())});
            if (r.getTotalCredito() > 0)
                formasPago.add(new String[]{"CRÉDITO",       String.valueOf(r.getTotalCredito())});
            if (r.getTotalOnline() > 0)
                formasPago.add(new String[]{"PAGOS ONLINE",  String.valueOf(r.getTotalOnline())});
            // Largest first, comparing amounts parsed back from their strings: TARJETA with 800 is
            // placed before EFECTIVO with 500.
            formasPago.sort((a, b) -> Float.compare(
                    Float.parseFloat(b[1]), Float.parseFloat(a[1])));
            r.setDatosGraficaFormasPago(formasPago);

            // ─── Consulta 6: datos gráfica temporal (decisión hora vs día) ─
            // Mismo día (o sin fecha final) → por horas.
            // Rango de varios días → por día de la semana.
            final boolean mismoDia = fechaDesde != null
                    && (fechaHasta == null || inicioTexto(fechaDesde).equals(inicioTexto(fechaHasta)));
            // mismoDia holds when a start date exists and there is either no end date or both
            // dates give the same start text; a null start always leads to the weekday series.
            // Both branches reuse connection c instead of opening another.
            if (mismoDia) {
                r.setDatosGraficaTemporal(queryVentasPorHora(c, fechaDesde, fechaHasta, idCliente));
            } else {
                r.setDatosGraficaTemporal(queryVentasPorDiaSemana(c, fechaDesde, fechaHasta, idCliente));
            }

        } catch (final SQLException e) {
            // Any SQL failure discards the partly filled summary; the caller gets an unchecked
            // exception with the SQLException as its cause.
            throw new IllegalStateException("No se pudo cargar el reporte", e);
        }
        return r;
    }



    /** Formatea "2026-03-15 14:30:00" o "2026-03-15T14:30" → "2026-03-15 02:30 PM". */
    private static String formatDateTime(final String texto) {
        // Null or blank text, as returned by MIN or MAX over no sales, is shown as "-".
        if (texto == null || texto.isBlank()) return "-";
        try {
            // Accepts both space and T separators and cuts any fractional seconds, so a time of
            // 14:30:00.5 is parsed as 14:30:00.
            String normalizado = texto.trim().replace("T", " ");
            // Quitar fracciones de segundo si vienen
            if (normalizado.contains(".")) normalizado = normalizado.substring(0, normalizado.indexOf('.'));
            // Length picks the pattern: a 19-character value with seconds uses HH:mm:ss, a
            // 16-character one without seconds uses HH:mm. Text that fits neither makes parse
            // throw and falls to the catch.
            final java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                    normalizado.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
            final java.util.Date d = in.parse(normalizado);
            // Output uses a 12-hour clock with the AM/PM marker of the default locale,
            // upper-cased, so 14:30 becomes 02:30 PM.
            final java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("yyyy-MM-dd hh:mm a");
            return out.format(d).toUpperCase();
        } catch (final Exception e) {
            // Fallback: intentar extraer fecha y hora básica
            if (texto.contains(" ") || texto.contains("T")) {
                // Fallback keeps the date part and at most the first five characters of the time,
                // hours and minutes with no 12-hour conversion; text without a separator, or with
                // nothing after it, comes back unchanged.
                final String[] partes = texto.replace("T", " ").split(" ");
                if (partes.length > 1) return partes[0] + " " + partes[1].substring(0, Math.min(5, partes[1].length()));
            }
            return texto;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Distribución por hora
    // ════════════════════════════════════════════════════════════════════

    /** Retorna [hora_label, total] agrupado por hora del día. */
    public final ArrayList<String[]> getVentasPorHora(final Date fechaDesde, final Date fechaHasta,
                                                      final int idCliente) {
        // Opens its own connection and delegates to the same hour query that getResumen runs on
        // its shared connection.
        final java.sql.Connection conn;
        if ((conn = this.openConnection()) == null) return new ArrayList<>();
        try (final Connection c = conn) {
            return queryVentasPorHora(c, fechaDesde, fechaHasta, idCliente);
        } catch (final SQLException e) {
            throw new IllegalStateException("No se pudo cargar el reporte", e);
        }
    }

    /**
     * Only hours that have non-cancelled sales appear, so the list can have gaps or be empty.
     */
    private ArrayList<String[]> queryVentasPorHora(final Connection c, final Date fechaDesde,
                                                    final Date fechaHasta, final int idCliente)
            throws SQLException {
        // Agrupa por la hora (HH) extraída del texto de la fecha.
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        // Characters 12 and 13 of "yyyy-MM-dd HH:..." are the hour; replacing T first makes
        // ISO-stored timestamps line up the same way. Sorting the two-digit text gives numeric
        // order, 09 before 10.
        final String sql =
              "SELECT "
            + " substr(REPLACE(v.fecha, 'T', ' '), 12, 2) AS hora_str, "
            + " SUM(v.total_pagar) AS total "
            + " FROM venta AS v "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY hora_str "
            + " ORDER BY hora_str ASC";

        final ArrayList<String[]> resultado = new ArrayList<>();
        try (final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final String hStr = rs.getString("hora_str");
                final float  total = rs.getFloat("total");
                // Labels are made after the SQL sort, so rows stay in 0 to 23 order: 12 AM first
                // and 1 PM right after 12 PM.
                final String label = formatHora(hStr);
                resultado.add(new String[]{label, String.valueOf(total)});
            }
        }
        return resultado;
    }

    /** "19" → "7 PM", "10" → "10 AM", "00" → "12 AM" */
    private static String formatHora(final String hStr) {
        // Blank input maps to midnight. Hours 1 to 11 keep their number with AM and 13 to 23
        // subtract 12, so "15" gives 3 PM; text that is not a number is returned as it came.
        if (hStr == null || hStr.isBlank()) return "12 AM";
        try {
            final int h = Integer.parseInt(hStr.trim());
            if (h == 0)  return "12 AM";
            if (h < 12)  return h + " AM";
            if (h == 12) return "12 PM";
            return (h - 12) + " PM";
        } catch (final NumberFormatException nfe) {
            return hStr;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Distribución por día de la semana
    // ════════════════════════════════════════════════════════════════════

    /** Retorna [dia_semana, total] para 7 días (SUN-SAT). */
    public final ArrayList<String[]> getVentasPorDiaSemana(final Date fechaDesde, final Date fechaHasta,
                                                            final int idCliente) {
        // Weekday series on its own connection; the result always has seven rows.
        final java.sql.Connection conn;
        if ((conn = this.openConnection()) == null) return new ArrayList<>();
        try (final Connection c = conn) {
            return queryVentasPorDiaSemana(c, fechaDesde, fechaHasta, idCliente);
        } catch (final SQLException e) {
            throw new IllegalStateException("No se pudo cargar el reporte", e);
        }
    }

    /**
     * SQL sums per calendar day; Java then maps each day to its weekday and merges, so two Mondays
     * with 100 and 50 give LUNES 150.
     */
    private ArrayList<String[]> queryVentasPorDiaSemana(final Connection c, final Date fechaDesde,
                                                         final Date fechaHasta, final int idCliente)
            throws SQLException {
        // Se extrae la fecha y el día de la semana se calcula en Java.
        final String[] DIAS = {"DOMINGO","LUNES","MARTES","MIÉRCOLES","JUEVES","VIERNES","SÁBADO"};
        // The LinkedHashMap, prefilled in DIAS order, keeps Sunday-to-Saturday output and gives a
        // 0.0 row to weekdays with no sales.
        final java.util.Map<String, Float> mapa = new java.util.LinkedHashMap<>();
        for (final String d : DIAS) mapa.put(d, 0f);

        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        final String sql =
              "SELECT "
            + " substr(REPLACE(v.fecha, 'T', ' '), 1, 10) AS fecha_dia, "
            + " SUM(v.total_pagar) AS total "
            + " FROM venta AS v "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY fecha_dia "
            + " ORDER BY fecha_dia ASC";

        try (final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            // The date is built at start of day in the system zone and Calendar reads it in the
            // default zone, so the weekday matches the stored day. DAY_OF_WEEK runs from 1
            // (Sunday) to 7 (Saturday), which lines up with DIAS after subtracting 1.
            final java.util.Calendar cal = java.util.Calendar.getInstance();
            while (rs.next()) {
                final String fechaDia = rs.getString("fecha_dia");
                final float  total    = rs.getFloat("total");
                try {
                    final java.util.Date d = java.util.Date.from(java.time.LocalDate.parse(fechaDia, DATE_FORMAT)
                            .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
                    cal.setTime(d);
                    final int dow = cal.get(java.util.Calendar.DAY_OF_WEEK);
                    final String dia = DIAS[dow - 1];
                    // A null or malformed fecha_dia makes the parse throw; that row is dropped and
                    // the others still count.
                    mapa.merge(dia, total, Float::sum);
                } catch (final Exception ex) { /* fecha malformada → ignorar */ }
            }
        }

        final ArrayList<String[]> resultado = new ArrayList<>();
        mapa.forEach((dia, total) -> resultado.add(new String[]{dia, String.valueOf(total)}));
        return resultado;
    }

    // ════════════════════════════════════════════════════════════════════
    // Distribución por mes
    // ════════════════════════════════════════════════════════════════════

    /** Retorna [mes_nombre, total] para cada mes dentro del filtro. */
    public final ArrayList<String[]> getVentasPorMes(final Date fechaDesde, final Date fechaHasta,
                                                      final int idCliente) {
        // Month series: always twelve rows, ENERO to DICIEMBRE, filled by month number only, so
        // the same month of different years is summed together into one row.
        final String[] MESES = {"ENERO","FEBRERO","MARZO","ABRIL","MAYO","JUNIO",
                "JULIO","AGOSTO","SEPTIEMBRE","OCTUBRE","NOVIEMBRE","DICIEMBRE"};
        final java.util.Map<String, Float> mapa = new java.util.LinkedHashMap<>();
        for (final String m : MESES) mapa.put(m, 0f);

        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        // Groups by the "yyyy-MM" prefix; the month number is then read from characters 5 and 6 of
        // that prefix.
        final String sql =
              "SELECT "
            + " substr(REPLACE(v.fecha, 'T', ' '), 1, 7) AS fecha_mes, "
            + " SUM(v.total_pagar) AS total "
            + " FROM venta AS v "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY fecha_mes "
            + " ORDER BY fecha_mes ASC";

        Connection conn;
        if ((conn = this.openConnection()) == null) return new ArrayList<>();
        try (final Connection c = conn) {
            try (final PreparedStatement ps = filtro.prepare(c, sql);
                 final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String fechaMes = rs.getString("fecha_mes");
                    final float  total    = rs.getFloat("total");
                    try {
                        if (fechaMes != null && fechaMes.length() >= 7) {
                            final int mesNum = Integer.parseInt(fechaMes.substring(5, 7));
                            // Month numbers outside 1 to 12, and prefixes that are short or not
                            // numeric, are skipped.
                            if (mesNum >= 1 && mesNum <= 12)
                                mapa.merge(MESES[mesNum - 1], total, Float::sum);
                        }
                    } catch (final Exception ex) { /* formato inesperado → ignorar */ }
                }
            }
        } catch (final SQLException e) { throw new IllegalStateException("No se pudo cargar el reporte", e); }

        final ArrayList<String[]> resultado = new ArrayList<>();
        mapa.forEach((mes, total) -> resultado.add(new String[]{mes, String.valueOf(total)}));
        return resultado;
    }

    // ════════════════════════════════════════════════════════════════════
    // Distribución por año
    // ════════════════════════════════════════════════════════════════════

    /** Retorna [año_str, total_ventas_raw] — sin conversión de signo. */
    public final ArrayList<String[]> getVentasPorAno(final Date fechaDesde, final Date fechaHasta,
                                                      final int idCliente) {
        // Year series: one row per four-character year prefix that has non-cancelled sales, in
        // ascending order; a null prefix becomes an empty label. Unlike the month and weekday
        // series, years without sales get no zero row.
        final ArrayList<String[]> resultado = new ArrayList<>();
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        final String sql =
              "SELECT "
            + " substr(REPLACE(v.fecha, 'T', ' '), 1, 4) AS fecha_ano, "
            + " SUM(v.total_pagar) AS total "
            + " FROM venta AS v "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY fecha_ano "
            + " ORDER BY fecha_ano ASC";

        Connection conn;
        if ((conn = this.openConnection()) == null) return resultado;
        try (final Connection c = conn;
             final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final String fechaAno = rs.getString("fecha_ano");
                final float  total    = rs.getFloat("total");
                resultado.add(new String[]{
                        fechaAno != null ? fechaAno : "",
                        String.valueOf(total)
                });
            }
        } catch (final SQLException e) { throw new IllegalStateException("No se pudo cargar el reporte", e); }
        return resultado;
    }


    // ════════════════════════════════════════════════════════════════════
    // Tabulaciones por empleado
    // ════════════════════════════════════════════════════════════════════

    public final ArrayList<String[]> getDetalleEmpleados(final Date fechaDesde, final Date fechaHasta,
                                                          final int idCliente) {
        // Per-employee sums of line importe and ganancia for non-cancelled sales, largest importe
        // first. Grouping by id and name keeps two employees with the same name apart; a sale
        // whose employee has no matching row yields a null name in the first cell. Amounts are
        // read with getDouble, not getFloat as in the summary.
        final ArrayList<String[]> resultado = new ArrayList<>();
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        final String sql =
              "SELECT e.nombre, "
            + " COALESCE(SUM(dv.importe), 0) AS total_importe, "
            + " COALESCE(SUM(dv.ganancia), 0) AS total_ganancia "
            + " FROM detalle_venta AS dv "
            + " INNER JOIN venta AS v ON v.id = dv.id_venta "
            + " LEFT JOIN empleado AS e ON e.id = v.id_empleado "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY v.id_empleado, e.nombre "
            + " ORDER BY total_importe DESC";

        Connection conn;
        if ((conn = this.openConnection()) == null) return resultado;
        try (final Connection c = conn;
             final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                resultado.add(new String[]{
                        rs.getString("nombre"),
                        String.valueOf(rs.getDouble("total_importe")),
                        String.valueOf(rs.getDouble("total_ganancia"))
                });
            }
        } catch (final SQLException e) { throw new IllegalStateException("No se pudo cargar el reporte", e); }
        return resultado;
    }

    // ════════════════════════════════════════════════════════════════════
    // Tabulaciones por cliente
    // ════════════════════════════════════════════════════════════════════

    public final ArrayList<String[]> getDetalleClientes(final Date fechaDesde, final Date fechaHasta,
                                                         final int idCliente) {
        // Per-client sums of line importe and ganancia, largest importe first. Grouping by
        // v.id_cliente keeps clients with equal names apart, and sales with no matching client row
        // group under a null name.
        final ArrayList<String[]> resultado = new ArrayList<>();
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        final String sql =
              "SELECT c.nombre, "
            + " COALESCE(SUM(dv.importe), 0) AS total_importe, "
            + " COALESCE(SUM(dv.ganancia), 0) AS total_ganancia "
            + " FROM detalle_venta AS dv "
            + " INNER JOIN venta AS v ON v.id = dv.id_venta "
            + " LEFT JOIN cliente AS c ON c.id = v.id_cliente "
            + " WHERE v.estado != 'CANCELADO' " + filtro
            + " GROUP BY v.id_cliente, c.nombre "
            + " ORDER BY total_importe DESC";

        Connection conn;
        if ((conn = this.openConnection()) == null) return resultado;
        try (final Connection c = conn;
             final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                resultado.add(new String[]{
                        rs.getString("nombre"),
                        String.valueOf(rs.getDouble("total_importe")),
                        String.valueOf(rs.getDouble("total_ganancia"))
                });
            }
        } catch (final SQLException e) { throw new IllegalStateException("No se pudo cargar el reporte", e); }
        return resultado;
    }

    // ════════════════════════════════════════════════════════════════════
    // Tabulaciones: clientes con saldo pendiente (deudores)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Retorna [nombre_cliente, total_comprado, pendiente, pagado] para
     * clientes con pendiente > 0, ordenados por pendiente DESC.
     * Excluye ventas canceladas.
     */
    public final ArrayList<String[]> getDeudores(final Date fechaDesde, final Date fechaHasta,
                                                  final int idCliente) {
        // Only sales with pendiente > 0 are grouped, so total and pagado cover just each client's
        // unpaid sales, not all of their purchases; a client whose sales are all settled does not
        // appear.
        final ArrayList<String[]> resultado = new ArrayList<>();
        final SqlFiltro filtro = buildFiltro(fechaDesde, fechaHasta, idCliente);
        final String sql =
              "SELECT c.nombre, "
            + " SUM(v.total_pagar) AS total, "
            + " SUM(v.pendiente) AS pendiente, "
            + " SUM(v.monto_pagado) AS pagado "
            + " FROM venta AS v "
            + " LEFT JOIN cliente AS c ON c.id = v.id_cliente "
            + " WHERE v.estado != 'CANCELADO' AND v.pendiente > 0 " + filtro
            + " GROUP BY v.id_cliente, c.nombre "
            + " ORDER BY pendiente DESC";

        Connection conn;
        if ((conn = this.openConnection()) == null) return resultado;
        try (final Connection c = conn;
             final PreparedStatement ps = filtro.prepare(c, sql);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column order is name, total, pending, paid; the name can be null when the sale
                // has no matching client row.
                resultado.add(new String[]{
                        rs.getString("nombre"),
                        String.valueOf(rs.getDouble("total")),
                        String.valueOf(rs.getDouble("pendiente")),
                        String.valueOf(rs.getDouble("pagado"))
                });
            }
        } catch (final SQLException e) { throw new IllegalStateException("No se pudo cargar el reporte", e); }
        return resultado;
    }

    // ---- Names the report access uses for the members above ----
    public final ResumenVentas resumenVentas(Date desde, Date hasta, int idCliente) { return getResumen(desde, hasta, idCliente); }
    /**
     * These aliases add no logic of their own: porUsuario returns the per-employee table and
     * pendientes the debtor list, and results and exceptions are those of the delegated method.
     */
    public final ArrayList<String[]> porHora(Date desde, Date hasta, int idCliente) { return getVentasPorHora(desde, hasta, idCliente); }
    public final ArrayList<String[]> porDia(Date desde, Date hasta, int idCliente) { return getVentasPorDiaSemana(desde, hasta, idCliente); }
    public final ArrayList<String[]> porMes(Date desde, Date hasta, int idCliente) { return getVentasPorMes(desde, hasta, idCliente); }
    public final ArrayList<String[]> porAno(Date desde, Date hasta, int idCliente) { return getVentasPorAno(desde, hasta, idCliente); }
    public final ArrayList<String[]> porUsuario(Date desde, Date hasta, int idCliente) { return getDetalleEmpleados(desde, hasta, idCliente); }
    public final ArrayList<String[]> porCliente(Date desde, Date hasta, int idCliente) { return getDetalleClientes(desde, hasta, idCliente); }
    public final ArrayList<String[]> pendientes(Date desde, Date hasta, int idCliente) { return getDeudores(desde, hasta, idCliente); }
}
