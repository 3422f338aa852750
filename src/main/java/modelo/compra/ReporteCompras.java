/*
 * Builds purchase reports through JDBC from the compra table and its related tables, and returns
 * either a PurchaseSummary or lists of string arrays for charts and tables. Each public method
 * gets a connection from the injected ConnectionSource through abrirConexion, which turns a null
 * connection or an SQLException into IllegalStateException. Every purchase query takes its date
 * range and filtroId restriction from a SqlFiltro built by crearFiltro. That filter's text is
 * appended to the SQL, and the same object then prepares the statement. resumenCompras runs
 * several aggregate queries in turn on one connection, then adds an hourly or weekday breakdown.
 * The other public methods each open their own connection for a single query.
 */
package modelo.compra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import conexion.DatabaseConnectionManager;
import modelo.reportes.ConnectionSource;
import modelo.reportes.FiltroReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.SqlFiltro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReporteCompras {
    private static final Logger logger = LogManager.getLogger(ReporteCompras.class);
    /**
     * Parses the ten-character "yyyy-MM-dd" day keys that the weekday query cuts from
     * compra.fecha.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Each public method opens one connection from this source per call and closes it when its
     * try-with-resources block ends, including when it fails.
     */
    private final ConnectionSource connections;

    /**
     * Reduces a single date to the string form of the range start that RangoReporte computes for
     * it in the system zone, with no end date. Two dates that give equal strings are treated as
     * one period by the mismoDia check.
     */
    private static String inicioRango(Date fecha) {
        return RangoReporte.desde(fecha, null, ZoneId.systemDefault()).inicio().toString();
    }

    /**
     * The lambda looks up the DatabaseConnectionManager singleton each time a connection is
     * opened, not when the report object is built.
     */
    public ReporteCompras() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection());
    }

    public ReporteCompras(ConnectionSource source) {
        // A null source fails here with NullPointerException rather than at the first report call.
        this.connections = Objects.requireNonNull(source);
    }

    /**
     * Callers never receive null from here: a null connection or an SQLException from the source
     * both become IllegalStateException, and the SQLException is kept as the cause.
     */
    private Connection abrirConexion() {
        try {
            Connection connection = connections.open();
            if (connection == null) {
                throw new IllegalStateException("Base de datos no disponible");
            }
            return connection;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo abrir la conexión de reportes", ex);
        }
    }

    private static SqlFiltro crearFiltro(Date fechaInicio, Date fechaFin, int filtroId) {
        return SqlFiltro.operacion(false, new FiltroReporte(
                RangoReporte.desdeNormalizado(fechaInicio, fechaFin, ZoneId.systemDefault()),
                filtroId, "TODOS", FiltroReporte.OrigenFiltro.TODOS, 0));
    }

    /**
     * Runs the queries in a fixed order on one connection, and each ResultSet and statement is
     * closed before the next query starts. Any SQLException aborts the whole summary with
     * IllegalStateException, so no partly filled summary is returned.
     */
    public final PurchaseSummary resumenCompras(Date fechaInicio, Date fechaFin, int filtroId) {
        PurchaseSummary summary = new PurchaseSummary();
        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);
        try (Connection con = abrirConexion()) {
            if (con == null) return summary;

            // COUNT(v.id) includes cancelled purchases, but every amount skips them. Cash and card
            // sum the paid part (total_pagar - pendiente), while transfer, credit and online sum
            // the full total_pagar. The keyword sums are independent, so a forma_pago containing
            // both EFECTIVO and TARJETA adds to both columns. is_app NULL or 0 counts as desktop
            // and 1 counts as app, so any other value falls into neither.
            String sqlMain = "SELECT " +
                    " MIN(CASE WHEN v.estado != 'CANCELADO' THEN v.fecha END) AS primera_operacion, " +
                    " MAX(CASE WHEN v.estado != 'CANCELADO' THEN v.fecha END) AS ultima_operacion, " +
                    " COUNT(v.id) AS total_compras, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN v.total_pagar ELSE 0 END), 0) AS total_monto, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_pagado, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' THEN v.pendiente ELSE 0 END), 0) AS total_pendiente, " +
                    " COALESCE(AVG(CASE WHEN v.estado != 'CANCELADO' THEN v.total_pagar ELSE NULL END), 0) AS compra_promedio, " +
                    " COUNT(CASE WHEN v.estado = 'CANCELADO' THEN 1 END) AS num_canceladas, " +
                    " COALESCE(SUM(CASE WHEN v.estado = 'CANCELADO' THEN v.total_pagar ELSE 0 END), 0) AS monto_cancelado, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN v.total_pagar ELSE 0 END), 0) AS total_desktop, " +
                    " COUNT(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN 1 END) AS num_desktop, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND v.is_app = 1 THEN v.total_pagar ELSE 0 END), 0) AS total_app, " +
                    " COUNT(CASE WHEN v.estado != 'CANCELADO' AND v.is_app = 1 THEN 1 END) AS num_app, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%TRANSFERENCIA%' THEN v.total_pagar ELSE 0 END), 0) AS total_transferencia, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%EFECTIVO%' THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_efectivo, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND UPPER(COALESCE(v.forma_pago, '')) LIKE '%TARJETA%' THEN (v.total_pagar - v.pendiente) ELSE 0 END), 0) AS total_tarjeta, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND (UPPER(COALESCE(v.forma_pago, '')) LIKE '%CREDITO%' OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%CRÉDITO%') THEN v.total_pagar ELSE 0 END), 0) AS total_credito, " +
                    " COALESCE(SUM(CASE WHEN v.estado != 'CANCELADO' AND (UPPER(COALESCE(v.forma_pago, '')) LIKE '%ONLINE%' OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%MERCADOPAGO%' OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%STRIPE%') THEN v.total_pagar ELSE 0 END), 0) AS total_online " +
                    " FROM compra AS v WHERE 1=1 " + filtro;

            try (PreparedStatement ps = filtro.prepare(con, sqlMain);
                 ResultSet rs = ps.executeQuery()) {
                // An aggregate query with no GROUP BY returns one row even when no purchase
                // matches, and the COALESCE calls then give 0 sums. The first and last dates stay
                // NULL, so formatearFecha shows "-".
                if (rs.next()) {
                    summary.setHoraPrimeraCompra(formatearFecha(rs.getString("primera_operacion")));
                    summary.setHoraUltimaCompra(formatearFecha(rs.getString("ultima_operacion")));
                    summary.setNumCompras(rs.getInt("total_compras"));
                    summary.setTotalCompras(rs.getFloat("total_monto"));
                    summary.setTotalPagado(rs.getFloat("total_pagado"));
                    summary.setTotalPendiente(rs.getFloat("total_pendiente"));
                    summary.setCompraPromedio(rs.getFloat("compra_promedio"));
                    summary.setNumCanceladas(rs.getInt("num_canceladas"));
                    summary.setTotalCanceladas(rs.getFloat("monto_cancelado"));
                    summary.setTotalDesktop(rs.getFloat("total_desktop"));
                    summary.setNumDesktop(rs.getInt("num_desktop"));
                    summary.setTotalApp(rs.getFloat("total_app"));
                    summary.setNumApp(rs.getInt("num_app"));
                    summary.setTotalTransferencia(rs.getFloat("total_transferencia"));
                    // Example: total_pagar 100, pendiente 30 and forma_pago "efectivo" add 70 here
                    // and 100 to total_monto.
                    summary.setTotalEfectivo(rs.getFloat("total_efectivo"));
                    summary.setTotalTarjeta(rs.getFloat("total_tarjeta"));
                    summary.setTotalCredito(rs.getFloat("total_credito"));
                    summary.setTotalOnline(rs.getFloat("total_online"));
                }
            }

            // The LEFT JOINs keep detail lines whose product, brand or classification is missing.
            // Those lines still add to total_piezas but not to the distinct counts, which also
            // skip blank names, 'SIN MARCA' and 'SIN CLASIFICACIÓN'. The filter text goes after
            // conditions that are already there, as it does after "1=1" in the main query.
            String sqlPiezas = "SELECT " +
                    " COALESCE(SUM(dv.cantidad), 0) AS total_piezas, " +
                    " COUNT(DISTINCT CASE WHEN m.descripcion IS NOT NULL AND TRIM(m.descripcion) != '' AND m.descripcion != 'SIN MARCA' THEN m.descripcion END) AS total_marcas, " +
                    " COUNT(DISTINCT CASE WHEN c.descripcion IS NOT NULL AND TRIM(c.descripcion) != '' AND c.descripcion != 'SIN CLASIFICACIÓN' THEN c.descripcion END) AS total_clasificaciones " +
                    " FROM detalle_compra AS dv " +
                    " INNER JOIN compra AS v ON v.id = dv.id_compra " +
                    " LEFT JOIN producto AS p ON p.id = dv.id_producto " +
                    " LEFT JOIN marca AS m ON m.id = p.id_marca " +
                    " LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion " +
                    " WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0 " + filtro;
            try (PreparedStatement ps = filtro.prepare(con, sqlPiezas);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    summary.setTotalPiezasCompradas(rs.getFloat("total_piezas"));
                    summary.setTotalMarcasCompradas(rs.getInt("total_marcas"));
                    summary.setTotalClasificacionesCompradas(rs.getInt("total_clasificaciones"));
                }
            }

            // COALESCE folds every row with a NULL product into the single value 0. So rows for
            // products 5, 5, 8 and two NULLs give num_cambios 3, while importe is summed over all
            // five rows.
            String sqlCambios = "SELECT COUNT(DISTINCT COALESCE(dv.id_producto, 0)) AS num_cambios, " +
                    "COALESCE(SUM(dv.importe), 0) AS total_cambios " +
                    " FROM cambios_fisicos AS dv " +
                    " INNER JOIN compra AS v ON v.id = dv.id_compra " +
                    " WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0 " + filtro;
            try (PreparedStatement ps = filtro.prepare(con, sqlCambios);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    summary.setNumCambiosFisicos(rs.getInt("num_cambios"));
                    summary.setTotalCambiosFisicos(rs.getFloat("total_cambios"));
                }
            }

            // Uses the same shape as the physical-changes query, applied to credit-note lines of
            // non-cancelled purchases.
            String sqlNotas = "SELECT COUNT(DISTINCT COALESCE(dv.id_producto, 0)) AS num_notas, " +
                    "COALESCE(SUM(dv.importe), 0) AS total_notas " +
                    " FROM compra_nota_credito AS dv " +
                    " INNER JOIN compra AS v ON v.id = dv.id_compra " +
                    " WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0 " + filtro;
            try (PreparedStatement ps = filtro.prepare(con, sqlNotas);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    summary.setNumNotasCredito(rs.getInt("num_notas"));
                    summary.setTotalNotasCredito(rs.getFloat("total_notas"));
                }
            }

            // Cash movements are limited only by cm.fecha within the same normalized range.
            // filtroId and the purchase filter do not apply to this table.
            SqlFiltro filtroCaja = SqlFiltro.rango("cm.fecha", RangoReporte.desdeNormalizado(fechaInicio, fechaFin, ZoneId.systemDefault()));
            // The three sums match text independently, so a movement whose text contains both
            // ENTRADA and COMPRA adds its cantidad to entradas_efectivo and to pagos_credito.
            String sqlCaja = "SELECT " +
                    " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%ENTRADA%' THEN cm.cantidad ELSE 0 END), 0) AS entradas_efectivo, " +
                    " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%SALIDA%' THEN cm.cantidad ELSE 0 END), 0) AS salidas_efectivo, " +
                    " COALESCE(SUM(CASE WHEN UPPER(cm.movimiento) LIKE '%COMPRA%' OR UPPER(cm.movimiento) LIKE '%PROVEEDOR%' OR UPPER(cm.movimiento) LIKE '%CRÉDITO PAGADO%' OR UPPER(cm.movimiento) LIKE '%CREDITO PAGADO%' THEN cm.cantidad ELSE 0 END), 0) AS pagos_credito " +
                    " FROM caja_movimiento AS cm WHERE 1=1 " + filtroCaja;

            try (PreparedStatement ps = filtroCaja.prepare(con, sqlCaja);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    summary.setEntradasEfectivo(rs.getFloat("entradas_efectivo"));
                    summary.setSalidasEfectivo(rs.getFloat("salidas_efectivo"));
                    summary.setPagosCredito(rs.getFloat("pagos_credito"));
                }
            }

            ArrayList<String[]> datosFormasPago = new ArrayList<>();
            // Unlike the main query, CASE takes the first keyword that matches, so each purchase
            // lands in exactly one group. "TARJETA Y EFECTIVO" counts as EFECTIVO, and online
            // methods fall into OTROS. The list is ordered by total descending.
            String sqlFormasPago = "SELECT " +
                    " CASE " +
                    "   WHEN UPPER(COALESCE(v.forma_pago, '')) LIKE '%EFECTIVO%' THEN 'EFECTIVO' " +
                    "   WHEN UPPER(COALESCE(v.forma_pago, '')) LIKE '%TARJETA%' THEN 'TARJETA' " +
                    "   WHEN UPPER(COALESCE(v.forma_pago, '')) LIKE '%TRANSFERENCIA%' THEN 'TRANSFERENCIA' " +
                    "   WHEN UPPER(COALESCE(v.forma_pago, '')) LIKE '%CREDITO%' OR UPPER(COALESCE(v.forma_pago, '')) LIKE '%CRÉDITO%' THEN 'CRÉDITO' " +
                    "   ELSE 'OTROS' " +
                    " END AS metodo, " +
                    " SUM(v.total_pagar) AS total " +
                    " FROM compra AS v " +
                    " WHERE v.estado != 'CANCELADO' " + filtro +
                    " GROUP BY metodo " +
                    " ORDER BY total DESC";

            try (PreparedStatement ps = filtro.prepare(con, sqlFormasPago);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String metodo = rs.getString("metodo");
                    float total = rs.getFloat("total");
                    // Groups whose total is zero or negative are left out of the chart. A NULL sum
                    // reads as 0 through getFloat and is dropped too. Kept totals are stored as
                    // float text, such as "1250.5".
                    if (total > 0) {
                        datosFormasPago.add(new String[]{metodo, String.valueOf(total)});
                    }
                }
            }
            summary.setDatosGraficaFormasPago(datosFormasPago);

            // Un solo día se agrupa por hora; un rango mayor, por día de la semana
            boolean mismoDia = (fechaInicio != null && (fechaFin == null ||
                    inicioRango(fechaInicio).equals(inicioRango(fechaFin))));
            // A null start date gives the weekday chart. A start date with a null end date gives
            // the hourly chart.
            if (mismoDia) {
                summary.setDatosGraficaTemporal(consultarVentasPorHora(con, fechaInicio, fechaFin, filtroId));
            } else {
                summary.setDatosGraficaTemporal(consultarVentasPorDiaSemana(con, fechaInicio, fechaFin, filtroId));
            }

            return summary;
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
    }

    /**
     * Turns a database date-time text into "yyyy-MM-dd hh:mm AM/PM" form, and null or blank text
     * into "-". The AM/PM marker comes from the default locale and is upper-cased.
     */
    private static String formatearFecha(String texto) {
        if (texto == null || texto.isBlank()) return "-";
        try {
            String fechaTexto = texto.trim().replace("T", " ");
            if (fechaTexto.contains(".")) {
                fechaTexto = fechaTexto.substring(0, fechaTexto.indexOf('.'));
            }
            // Once the "T" separator and fractional seconds are removed, text longer than 16
            // characters has seconds and is parsed with the seconds pattern. Otherwise it is
            // parsed as minutes only. A time part of 14:05:09 ends up shown as "02:05 PM".
            SimpleDateFormat formatoDB = new SimpleDateFormat(fechaTexto.length() > 16
                    ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
            Date fecha = formatoDB.parse(fechaTexto);
            SimpleDateFormat formatoVisual = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            return formatoVisual.format(fecha).toUpperCase();
        } catch (Exception e) {
            // If parsing fails, text containing a space or "T" becomes the date part plus at most
            // five characters of the time part, which drops the seconds. Any other text is
            // returned unchanged.
            if (texto.contains(" ") || texto.contains("T")) {
                String[] partes = texto.replace("T", " ").split(" ");
                if (partes.length > 1) {
                    return partes[0] + " " + partes[1].substring(0, Math.min(5, partes[1].length()));
                }
            }
            return texto;
        }
    }

    /**
     * Opens its own connection for the hourly breakdown that resumenCompras also uses for one-day
     * ranges.
     */
    public final ArrayList<String[]> ventasPorHora(Date fechaInicio, Date fechaFin, int filtroId) {
        try (Connection con = abrirConexion()) {
            if (con == null) return new ArrayList<>();
            return consultarVentasPorHora(con, fechaInicio, fechaFin, filtroId);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
    }

    private ArrayList<String[]> consultarVentasPorHora(Connection con, Date fechaInicio, Date fechaFin, int filtroId)
            throws SQLException {
        ArrayList<String[]> datos = new ArrayList<>();
        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);

        // After "T" is turned into a space, characters 12–13 of the date text are the two-digit
        // hour. Sorting them as text therefore follows hour order. Only hours that have purchases
        // appear, because missing hours are not filled with zero.
        String sql = "SELECT " +
                " substr(REPLACE(v.fecha, 'T', ' '), 12, 2) AS hora_str, " +
                " SUM(v.total_pagar) AS total " +
                " FROM compra AS v " +
                " WHERE v.estado != 'CANCELADO' " + filtro +
                " GROUP BY hora_str " +
                " ORDER BY hora_str ASC";

        try (PreparedStatement ps = filtro.prepare(con, sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String horaStr = rs.getString("hora_str");
                float total = rs.getFloat("total");
                String etiqueta = etiquetaHora(horaStr);
                datos.add(new String[]{etiqueta, String.valueOf(total)});
            }
        }
        return datos;
    }

    /**
     * Maps a 24-hour text to a 12-hour label: "00" becomes "12 AM", "09" becomes "9 AM", "12"
     * becomes "12 PM" and "13" becomes "1 PM". A NULL hour is also labelled "12 AM", so two rows
     * can share that label. Text that is not a number is returned as it is.
     */
    private static String etiquetaHora(String hora) {
        if (hora == null || hora.isBlank()) return "12 AM";
        try {
            int h = Integer.parseInt(hora.trim());
            if (h == 0) return "12 AM";
            if (h < 12) return h + " AM";
            if (h == 12) return "12 PM";
            return (h - 12) + " PM";
        } catch (NumberFormatException e) {
            return hora;
        }
    }

    public final ArrayList<String[]> ventasPorDiaSemana(Date fechaInicio, Date fechaFin, int filtroId) {
        try (Connection con = abrirConexion()) {
            if (con == null) return new ArrayList<>();
            return consultarVentasPorDiaSemana(con, fechaInicio, fechaFin, filtroId);
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
    }

    private ArrayList<String[]> consultarVentasPorDiaSemana(Connection con, Date fechaInicio, Date fechaFin, int filtroId)
            throws SQLException {
        // Sunday comes first so that Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
        // Saturday, minus one indexes this array.
        String[] diasSemana = {
                "DOMINGO", "LUNES", "MARTES",
                "MIÉRCOLES", "JUEVES", "VIERNES", "SÁBADO"
        };

        // Pre-filled with 0 in insertion order, so the result always has all seven days from
        // DOMINGO to SÁBADO, including days with no purchases.
        Map<String, Float> totalesPorDia = new LinkedHashMap<>();
        for (String d : diasSemana) {
            totalesPorDia.put(d, 0.0f);
        }

        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);

        String sql = "SELECT " +
                " substr(REPLACE(v.fecha, 'T', ' '), 1, 10) AS fecha_dia, " +
                " SUM(v.total_pagar) AS total " +
                " FROM compra AS v " +
                " WHERE v.estado != 'CANCELADO' " + filtro +
                " GROUP BY fecha_dia " +
                " ORDER BY fecha_dia ASC";

        try (PreparedStatement ps = filtro.prepare(con, sql);
             ResultSet rs = ps.executeQuery()) {

            Calendar cal = Calendar.getInstance();
            while (rs.next()) {
                String fechaDia = rs.getString("fecha_dia");
                float total = rs.getFloat("total");

                try {
                    // Each day key becomes midnight in the system zone and is read back through a
                    // Calendar in the default zone. Totals for dates that fall on the same weekday
                    // add up: two Mondays with 100 and 50 give LUNES 150. A key that fails to
                    // parse skips only that row.
                    LocalDate ld = LocalDate.parse(fechaDia, DATE_FORMAT);
                    Date date = Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    cal.setTime(date);
                    int dow = cal.get(Calendar.DAY_OF_WEEK);
                    String nombreDia = diasSemana[dow - 1];
                    totalesPorDia.put(nombreDia, totalesPorDia.get(nombreDia) + total);
                } catch (Exception ignored) {
                }
            }
        }

        ArrayList<String[]> datos = new ArrayList<>();
        totalesPorDia.forEach((dia, total) ->
                datos.add(new String[]{dia, String.valueOf(total)}));
        return datos;
    }

    /**
     * Totals for non-cancelled purchases are grouped per supplier, largest total first. Each row
     * is name, total, paid and pending, written as double text.
     */
    public final ArrayList<String[]> ventasPorProveedor(Date fechaInicio, Date fechaFin, int filtroId) {
        ArrayList<String[]> datos = new ArrayList<>();
        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);
        // Grouping by id_proveedor as well as the name keeps two suppliers with the same name
        // apart. The LEFT JOIN groups purchases with no matching supplier under a null name.
        String sql = "SELECT " +
                " p.nombre, " +
                " COALESCE(SUM(v.total_pagar), 0) AS total_importe, " +
                " COALESCE(SUM(v.total_pagar - v.pendiente), 0) AS total_pagado, " +
                " COALESCE(SUM(v.pendiente), 0) AS total_pendiente " +
                " FROM compra AS v " +
                " LEFT JOIN proveedor AS p ON p.id = v.id_proveedor " +
                " WHERE v.estado != 'CANCELADO' " + filtro +
                " GROUP BY v.id_proveedor, p.nombre " +
                " ORDER BY total_importe DESC";
        try (Connection con = abrirConexion()) {
            if (con == null) return datos;
            try (PreparedStatement ps = filtro.prepare(con, sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // rs.getString returns null for a missing supplier name, so the first element
                    // of the array can be null.
                    datos.add(new String[]{
                            rs.getString("nombre"),
                            String.valueOf(rs.getDouble("total_importe")),
                            String.valueOf(rs.getDouble("total_pagado")),
                            String.valueOf(rs.getDouble("total_pendiente"))
                    });
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
        return datos;
    }

    /**
     * Grouped per employee in the same way as the supplier report, with name, total and paid. A
     * purchase with no matching employee row gives a null name.
     */
    public final ArrayList<String[]> ventasPorEmpleado(Date fechaInicio, Date fechaFin, int filtroId) {
        ArrayList<String[]> datos = new ArrayList<>();
        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);
        String sql = "SELECT " +
                " e.nombre, " +
                " COALESCE(SUM(v.total_pagar), 0) AS total_importe, " +
                " COALESCE(SUM(v.total_pagar - v.pendiente), 0) AS total_pagado " +
                " FROM compra AS v " +
                " LEFT JOIN empleado AS e ON e.id = v.id_empleado " +
                " WHERE v.estado != 'CANCELADO' " + filtro +
                " GROUP BY v.id_empleado, e.nombre " +
                " ORDER BY total_importe DESC";
        try (Connection con = abrirConexion()) {
            if (con == null) return datos;
            try (PreparedStatement ps = filtro.prepare(con, sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    datos.add(new String[]{
                            rs.getString("nombre"),
                            String.valueOf(rs.getDouble("total_importe")),
                            String.valueOf(rs.getDouble("total_pagado"))
                    });
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
        return datos;
    }

    /**
     * Only non-cancelled purchases that still have pendiente > 0 count, ordered by pending amount
     * descending. The paid column here sums monto_pagado directly, whereas the other reports
     * compute total_pagar - pendiente.
     */
    public final ArrayList<String[]> deudaPorProveedor(Date fechaInicio, Date fechaFin, int filtroId) {
        ArrayList<String[]> datos = new ArrayList<>();
        SqlFiltro filtro = crearFiltro(fechaInicio, fechaFin, filtroId);
        String sql = "SELECT " +
                " p.nombre, " +
                " SUM(v.total_pagar) AS total, " +
                " SUM(v.pendiente) AS pendiente, " +
                " SUM(v.monto_pagado) AS pagado " +
                " FROM compra AS v " +
                " LEFT JOIN proveedor AS p ON p.id = v.id_proveedor " +
                " WHERE v.estado != 'CANCELADO' AND v.pendiente > 0 " + filtro +
                " GROUP BY v.id_proveedor, p.nombre " +
                " ORDER BY pendiente DESC";
        try (Connection con = abrirConexion()) {
            if (con == null) return datos;
            try (PreparedStatement ps = filtro.prepare(con, sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // These sums have no COALESCE, but getDouble reads SQL NULL as 0.0, so a NULL
                    // sum shows as "0.0".
                    datos.add(new String[]{
                            rs.getString("nombre"),
                            String.valueOf(rs.getDouble("total")),
                            String.valueOf(rs.getDouble("pendiente")),
                            String.valueOf(rs.getDouble("pagado"))
                    });
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
        return datos;
    }
}
