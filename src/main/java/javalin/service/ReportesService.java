/*
 * Builds a sales and operations report for one period as a map of named sections, reading the
 * database with SELECT queries only. buildReport normalizes the requested period and derives the
 * current date range and a comparable previous one from the injected clock. It then runs each
 * section in its own try block, so a failing query only adds a message to the shared errors list
 * and leaves an empty value of the same shape. Most sections go through queryWithRange, which
 * splices a WHERE clause into the SQL template, binds the date bounds and turns rows into ordered
 * maps via mapRows and normalizeValue. Each query opens and closes its own connection from the
 * connection source.
 */
package javalin.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import conexion.DatabaseConnectionManager;
import modelo.reportes.ConnectionSource;
import modelo.reportes.OrdenadorTopProductos;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no mutable state beyond its two final collaborators, and every buildReport call opens
 * fresh connections for each section.
 */
public final class ReportesService {

    private static final Logger logger = LogManager.getLogger(ReportesService.class);

    /**
     * Supplies a connection per query; each query method closes it in try-with-resources after the
     * rows are read.
     */
    private final ConnectionSource connectionSource;
    /**
     * Source of today's date for the period ranges and for the age of unpaid sales; a fixed clock
     * passed to the private constructor makes the dates reproducible.
     */
    private final Clock clock;

    /**
     * Default wiring: the lambda asks the DatabaseConnectionManager singleton for a connection on
     * each open call, and dates follow the system default time zone.
     */
    public ReportesService() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection(), Clock.systemDefaultZone());
    }

    /**
     * Rejects a null source or clock up front, so later queries never fail on a missing
     * collaborator.
     */
    private ReportesService(ConnectionSource connectionSource, Clock clock) {
        this.connectionSource = Objects.requireNonNull(connectionSource);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Arma el reporte del periodo indicado usando consultas solo SELECT.
     * Las secciones que fallan se anotan en "errors" y se devuelven con datos vacíos.
     */
    public Map<String, Object> buildReport(String periodo) {
        // Unknown or blank text falls back to HOY, so the rest of the method always sees one of
        // the seven canonical names.
        String period = normalizePeriod(periodo);
        DateRange current = rangeForPeriod(period, LocalDate.now(clock));
        // previous is null whenever current is null; previousSummary then becomes an empty summary
        // instead of running a query.
        DateRange previous = previousRangeForPeriod(period, current);
        // LinkedHashMap keeps the sections in the order they are added below, so iterating the
        // result follows that order.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("period", period);
        // The list goes into the map before any section runs; later errors.add calls mutate that
        // same instance, so the messages appear in the result without another put.
        List<String> errors = new ArrayList<>();
        result.put("errors", errors);

        // Declared outside its try block because the two product rankings further down reuse these
        // rows; if the sold products query fails, it stays an empty list and the rankings receive
        // no rows.
        List<Map<String, Object>> soldProducts = List.of();

        // Every section follows the same pattern: on any exception it records a message, logs the
        // cause and stores a fallback of the same type, so one broken query never aborts the whole
        // report.
        try {
            result.put("summary", buildSummary(current));
        } catch (Exception e) {
            errors.add("summary no disponible");
            logger.warn("Error consultando summary", e);
            result.put("summary", emptySummary());
        }

        // Sums what is still owed on non-cancelled sales in the range; an aggregate without GROUP
        // BY returns exactly one row, and COALESCE turns no matching sales into 0 rather than
        // null.
        try {
            List<Map<String, Object>> rows = queryWithRange("""
                    SELECT COALESCE(SUM(v.pendiente), 0) AS pendiente_ventas
                    FROM venta v
                    %s
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'");
            result.put("pendingSalesPeriod", rows.isEmpty() ? 0d : toDouble(rows.get(0).get("pendiente_ventas")));
        } catch (Exception e) {
            errors.add("pendingSalesPeriod no disponible");
            logger.warn("Error consultando pendingSalesPeriod", e);
            result.put("pendingSalesPeriod", 0d);
        }

        try {
            // The comparison uses the same aggregate as summary, run only over the previous
            // window.
            result.put("previousSummary", previous == null ? emptySummary() : buildSummary(previous));
        } catch (Exception e) {
            errors.add("previousSummary no disponible");
            logger.warn("Error consultando previousSummary", e);
            result.put("previousSummary", emptySummary());
        }

        // One row per day that has sales. SUBSTR keeps the first ten characters of fecha, and
        // ascending order gives a chronological series; days without sales are absent, not zero.
        try {
            List<Map<String, Object>> rows = queryWithRange("""
                    SELECT
                      SUBSTR(v.fecha, 1, 10) AS fecha,
                      COALESCE(SUM(dv.importe), 0) AS total,
                      COALESCE(SUM(dv.ganancia), 0) AS total_ganancia
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    %s
                    GROUP BY SUBSTR(v.fecha, 1, 10)
                    ORDER BY SUBSTR(v.fecha, 1, 10)
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'");
            result.put("salesChart", rows);
        } catch (Exception e) {
            errors.add("salesChart no disponible");
            logger.warn("Error consultando salesChart", e);
            result.put("salesChart", List.of());
        }

        // Products are ordered by the number of distinct sales they appear in.
        // cantidad_presentacion_total multiplies each line's quantity by its presentation quantity
        // before summing.
        try {
            soldProducts = queryWithRange("""
                    SELECT
                      p.id AS product_id,
                      COALESCE(p.codigo_barras, '') AS codigo_barras,
                      COALESCE(p.descripcion, 'Producto') AS producto,
                      COALESCE(SUM(dv.importe), 0) AS importe_total,
                      COALESCE(SUM(dv.ganancia), 0) AS ganancia_total,
                      COALESCE(SUM(dv.cantidad), 0) AS cantidad_total,
                      COALESCE(SUM(dv.cantidad * dv.cantidad_presentacion), 0) AS cantidad_presentacion_total,
                      COUNT(DISTINCT v.id) AS num_ventas
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    JOIN producto p ON dv.id_producto = p.id
                    %s
                    GROUP BY p.id, COALESCE(p.codigo_barras, ''), COALESCE(p.descripcion, 'Producto')
                    ORDER BY num_ventas DESC
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'");
            result.put("soldProducts", soldProducts);
        } catch (Exception e) {
            errors.add("soldProducts no disponible");
            logger.warn("Error consultando soldProducts", e);
            result.put("soldProducts", List.of());
        }

        // Purchases reuse the aliases v and dv for compra and detalle_compra, so the shared estado
        // condition and the v.fecha range filter from queryWithRange apply unchanged.
        try {
            result.put("purchasedProducts", queryWithRange("""
                    SELECT
                      p.id AS product_id,
                      COALESCE(p.codigo_barras, '') AS codigo_barras,
                      COALESCE(p.descripcion, 'Producto') AS producto,
                      COALESCE(SUM(dv.importe), 0) AS costo_total,
                      COALESCE(SUM(dv.cantidad), 0) AS cantidad_comprada,
                      COUNT(DISTINCT v.id) AS num_compras
                    FROM compra v
                    JOIN detalle_compra dv ON v.id = dv.id_compra
                    JOIN producto p ON dv.id_producto = p.id
                    %s
                    GROUP BY p.id, COALESCE(p.codigo_barras, ''), COALESCE(p.descripcion, 'Producto')
                    ORDER BY num_compras DESC
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'"));
        } catch (Exception e) {
            errors.add("purchasedProducts no disponible");
            logger.warn("Error consultando purchasedProducts", e);
            result.put("purchasedProducts", List.of());
        }

        // Same alias reuse on compra. The single aggregate row is stored as it is, and the zero
        // defaults are filled in only if no row comes back.
        try {
            List<Map<String, Object>> rows = queryWithRange("""
                    SELECT
                      COUNT(DISTINCT v.id) AS num_compras,
                      COALESCE(SUM(v.pendiente), 0) AS pendiente_compras,
                      COALESCE(SUM(v.total_pagar), 0) AS compras_total
                    FROM compra v
                    %s
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'");
            // rows.get(0) is the mutable LinkedHashMap built by mapRows. The empty case needs a
            // fresh HashMap because the defaults are put into it.
            Map<String, Object> summary = rows.isEmpty() ? new HashMap<>() : rows.get(0);
            if (rows.isEmpty()) {
                summary.put("num_compras", 0);
                summary.put("pendiente_compras", 0d);
                summary.put("compras_total", 0d);
            }
            result.put("purchaseSummary", summary);
        } catch (Exception e) {
            errors.add("purchaseSummary no disponible");
            logger.warn("Error consultando purchaseSummary", e);
            Map<String, Object> fallback = new HashMap<>();
            fallback.put("num_compras", 0);
            fallback.put("pendiente_compras", 0d);
            fallback.put("compras_total", 0d);
            result.put("purchaseSummary", fallback);
        }

        // One row per sale with its line count, newest first. The ordering uses the full fecha
        // value rather than the ten-character date.
        try {
            result.put("detailedSalesData", queryWithRange("""
                    SELECT
                      v.id AS venta_id,
                      SUBSTR(v.fecha, 1, 10) AS fecha,
                      COALESCE(SUM(dv.importe), 0) AS total,
                      COALESCE(SUM(dv.ganancia), 0) AS total_ganancia,
                      COUNT(dv.id) AS num_productos
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    %s
                    GROUP BY v.id, SUBSTR(v.fecha, 1, 10)
                    ORDER BY v.fecha DESC
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'"));
        } catch (Exception e) {
            errors.add("detailedSalesData no disponible");
            logger.warn("Error consultando detailedSalesData", e);
            result.put("detailedSalesData", List.of());
        }

        // Becomes a label-to-amount map. Sales without a client record, or whose client has no
        // zone, fall under Sin zona because of the two LEFT JOINs.
        try {
            result.put("ventasPorZona", groupByLabel(current, """
                    SELECT
                      COALESCE(z.nombre, 'Sin zona') AS label,
                      COALESCE(SUM(dv.importe), 0) AS value
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    LEFT JOIN cliente c ON v.id_cliente = c.id
                    LEFT JOIN zona z ON c.id_zona = z.id
                    %s
                    GROUP BY COALESCE(z.nombre, 'Sin zona')
                    ORDER BY value DESC
                    """));
        } catch (Exception e) {
            errors.add("ventasPorZona no disponible");
            logger.warn("Error consultando ventasPorZona", e);
            result.put("ventasPorZona", Map.of());
        }

        // This is the only query that selects entity_id, which lets groupByLabel tell apart
        // clients that share a name; LIMIT 10 keeps the top ten by amount.
        try {
            result.put("ventasPorCliente", groupByLabel(current, """
                    SELECT
                      v.id_cliente AS entity_id,
                      COALESCE(c.nombre, 'Cliente') AS label,
                      COALESCE(SUM(dv.importe), 0) AS value
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    LEFT JOIN cliente c ON v.id_cliente = c.id
                    %s
                    GROUP BY v.id_cliente, COALESCE(c.nombre, 'Cliente')
                    ORDER BY value DESC
                    LIMIT 10
                    """));
        } catch (Exception e) {
            errors.add("ventasPorCliente no disponible");
            logger.warn("Error consultando ventasPorCliente", e);
            result.put("ventasPorCliente", Map.of());
        }

        // Must stay after the soldProducts section because it reads the local soldProducts; the
        // same rows are passed with true here and with false below, each together with 100.
        try {
            result.put("productosMasVendidos",
                    OrdenadorTopProductos.ordenarTopProductos(soldProducts, true, 100));
        } catch (Exception e) {
            errors.add("productosMasVendidos no disponible");
            logger.warn("Error consultando productosMasVendidos", e);
            result.put("productosMasVendidos", List.of());
        }

        // Receives the same soldProducts list as the previous section and differs only in the
        // boolean argument.
        try {
            result.put("productosMenosVendidos",
                    OrdenadorTopProductos.ordenarTopProductos(soldProducts, false, 100));
        } catch (Exception e) {
            errors.add("productosMenosVendidos no disponible");
            logger.warn("Error consultando productosMenosVendidos", e);
            result.put("productosMenosVendidos", List.of());
        }

        // Missing or blank employee names collapse into Empleado. Grouping on id_empleado keeps
        // separate rows for different employees even when their names match.
        try {
            result.put("ventasPorEmpleado", queryWithRange("""
                    SELECT
                      v.id_empleado AS id_empleado,
                      CASE
                        WHEN e.nombre IS NULL OR TRIM(e.nombre) = '' THEN 'Empleado'
                        ELSE TRIM(e.nombre)
                      END AS empleado,
                      COALESCE(SUM(dv.importe), 0) AS total_ventas,
                      COALESCE(SUM(dv.ganancia), 0) AS ganancia,
                      COUNT(DISTINCT v.id) AS num_tickets
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    LEFT JOIN empleado e ON v.id_empleado = e.id
                    %s
                    GROUP BY v.id_empleado, empleado
                    ORDER BY total_ventas DESC
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'"));
        } catch (Exception e) {
            errors.add("ventasPorEmpleado no disponible");
            logger.warn("Error consultando ventasPorEmpleado", e);
            result.put("ventasPorEmpleado", List.of());
        }

        // Groups by the raw id_caja, so sales without a register id form a single null group.
        try {
            result.put("ventasPorCaja", queryWithRange("""
                    SELECT
                      v.id_caja AS id_caja,
                      COALESCE(SUM(dv.importe), 0) AS total_ventas,
                      COALESCE(SUM(dv.ganancia), 0) AS ganancia,
                      COUNT(DISTINCT v.id) AS num_tickets
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    %s
                    GROUP BY v.id_caja
                    ORDER BY total_ventas DESC
                    """, current, "COALESCE(v.estado, '') <> 'CANCELADO'"));
        } catch (Exception e) {
            errors.add("ventasPorCaja no disponible");
            logger.warn("Error consultando ventasPorCaja", e);
            result.put("ventasPorCaja", List.of());
        }

        // Trimming and upper-casing merge payment forms that differ only in case or surrounding
        // spaces into one label; a null value becomes N/A.
        try {
            result.put("ventasPorFormaPago", groupByLabel(current, """
                    SELECT
                      UPPER(TRIM(COALESCE(v.forma_pago, 'N/A'))) AS label,
                      COALESCE(SUM(dv.importe), 0) AS value
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    %s
                    GROUP BY UPPER(TRIM(COALESCE(v.forma_pago, 'N/A')))
                    ORDER BY value DESC
                    """));
        } catch (Exception e) {
            errors.add("ventasPorFormaPago no disponible");
            logger.warn("Error consultando ventasPorFormaPago", e);
            result.put("ventasPorFormaPago", Map.of());
        }

        // Same normalization as the payment form, applied to tipo.
        try {
            result.put("ventasPorTipo", groupByLabel(current, """
                    SELECT
                      UPPER(TRIM(COALESCE(v.tipo, 'N/A'))) AS label,
                      COALESCE(SUM(dv.importe), 0) AS value
                    FROM venta v
                    JOIN detalle_venta dv ON v.id = dv.id_venta
                    %s
                    GROUP BY UPPER(TRIM(COALESCE(v.tipo, 'N/A')))
                    ORDER BY value DESC
                    """));
        } catch (Exception e) {
            errors.add("ventasPorTipo no disponible");
            logger.warn("Error consultando ventasPorTipo", e);
            result.put("ventasPorTipo", Map.of());
        }

        // Accounts receivable ignore the selected period: runQuery binds no range, so every
        // unpaid, non-cancelled sale counts regardless of its date.
        try {
            List<Map<String, Object>> rows = runQuery("""
                    SELECT
                      c.id AS id_cliente,
                      COALESCE(c.nombre, 'Cliente') AS cliente,
                      COALESCE(SUM(v.pendiente), 0) AS pendiente_total,
                      COUNT(DISTINCT v.id) AS num_ventas,
                      MIN(SUBSTR(v.fecha, 1, 10)) AS fecha_mas_antigua,
                      COALESCE(c.comentario, '') AS comentario
                    FROM venta v
                    LEFT JOIN cliente c ON v.id_cliente = c.id
                    WHERE v.pendiente > 0
                      AND COALESCE(v.estado, '') <> 'CANCELADO'
                    GROUP BY v.id_cliente, c.id, COALESCE(c.nombre, 'Cliente'), COALESCE(c.comentario, '')
                    ORDER BY pendiente_total DESC
                    """);
            LocalDate today = LocalDate.now(clock);
            for (Map<String, Object> row : rows) {
                LocalDate oldestDate = parseDate(row.get("fecha_mas_antigua"));
                // Age is the number of whole days from the client's oldest unpaid sale to today.
                // An oldest date ten days back gives 10, and a missing or unreadable date gives 0.
                long days = oldestDate == null ? 0 : ChronoUnit.DAYS.between(oldestDate, today);
                // Ages from dates after today would be negative, so they are clamped to 0.
                row.put("dias_antiguedad", Math.max(days, 0));
            }
            result.put("cuentasPorCobrar", rows);
        } catch (Exception e) {
            errors.add("cuentasPorCobrar no disponible");
            logger.warn("Error consultando cuentasPorCobrar", e);
            result.put("cuentasPorCobrar", List.of());
        }

        // historial_sesion gets no estado filter. The condition 1=1 gives the WHERE clause a first
        // term that the date bounds can be appended to with AND, and the v alias provides the
        // v.fecha column the filter expects.
        try {
            result.put("iniciosSesion", queryWithRange("""
                    SELECT
                      v.id AS id,
                      v.id_empleado AS id_empleado,
                      COALESCE(e.nombre, 'Empleado') AS empleado_nombre,
                      COALESCE(e.usuario, 'Usuario') AS empleado_usuario,
                      v.fecha AS fecha,
                      v.status AS status,
                      v.id_caja AS id_caja,
                      v.ip_address AS ip_address,
                      v.comentario AS comentario
                    FROM historial_sesion v
                    LEFT JOIN empleado e ON v.id_empleado = e.id
                    %s
                    ORDER BY v.fecha DESC
                    """, current, "1=1"));
        } catch (Exception e) {
            errors.add("iniciosSesion no disponible");
            logger.warn("Error consultando iniciosSesion", e);
            result.put("iniciosSesion", List.of());
        }

        // Same 1=1 form; ordered by id rather than by fecha and capped at 300 rows.
        try {
            result.put("consultasStock", queryWithRange("""
                    SELECT
                      v.id AS id,
                      v.tipo_direccion AS tipo_direccion,
                      v.fecha AS fecha,
                      v.id_sucursal_origen AS id_sucursal_origen,
                      v.nombre_sucursal_origen AS nombre_sucursal_origen,
                      v.id_sucursal_destino AS id_sucursal_destino,
                      v.nombre_sucursal_destino AS nombre_sucursal_destino,
                      v.id_empleado AS id_empleado,
                      v.nombre_empleado AS nombre_empleado,
                      v.modulo_origen AS modulo_origen,
                      v.codigo_barras AS codigo_barras,
                      v.descripcion AS descripcion,
                      v.encontrado_local AS encontrado_local,
                      v.existencia_local AS existencia_local,
                      v.precio_local AS precio_local,
                      v.encontrado_remoto AS encontrado_remoto,
                      v.total_existencia_remota AS total_existencia_remota,
                      v.sucursales_con_stock AS sucursales_con_stock,
                      v.sucursales_consultadas AS sucursales_consultadas,
                      v.detalle_json AS detalle_json
                    FROM historial_consulta_sucursales v
                    %s
                    ORDER BY v.id DESC
                    LIMIT 300
                    """, current, "1=1"));
        } catch (Exception e) {
            errors.add("consultasStock no disponible");
            logger.warn("Error consultando consultasStock", e);
            result.put("consultasStock", List.of());
        }

        // The sync queue and stock sections take no date range and report the current state of
        // their tables.
        try {
            result.put("colaSincronizacion", querySyncQueue());
        } catch (Exception e) {
            errors.add("colaSincronizacion no disponible");
            logger.warn("Error consultando colaSincronizacion", e);
            result.put("colaSincronizacion", List.of());
        }

        try {
            result.put("productosAgotados", queryOutOfStockProducts());
        } catch (Exception e) {
            errors.add("productosAgotados no disponible");
            logger.warn("Error consultando productosAgotados", e);
            result.put("productosAgotados", List.of());
        }

        // Every key is present at this point, either with data or with its fallback.
        return result;
    }

    /**
     * Convierte el texto recibido en uno de los periodos conocidos; si no se reconoce, usa "HOY".
     */
    private static String normalizePeriod(String periodo) {
        // Null or whitespace-only input counts as no choice.
        if (periodo == null || periodo.isBlank()) {
            return "HOY";
        }
        // The text is trimmed, upper-cased and has its spaces turned into underscores, so ' este
        // mes ' becomes ESTE_MES, and short forms such as MES map to the same name.
        return switch (periodo.trim().toUpperCase().replace(" ", "_")) {
            case "HOY" -> "HOY";
            case "AYER" -> "AYER";
            case "SEMANA", "ESTA_SEMANA" -> "ESTA_SEMANA";
            case "QUINCENA", "ESTA_QUINCENA" -> "ESTA_QUINCENA";
            case "MES", "ESTE_MES" -> "ESTE_MES";
            // Accepts the Ñ spelling as well as the ANO and ESTE_ANIO spellings, and maps all of
            // them to ESTE_AÑO.
            case "AÑO", "ESTE_AÑO", "ANO", "ESTE_ANIO" -> "ESTE_AÑO";
            case "TODOS" -> "TODOS";
            default -> "HOY";
        };
    }

    /**
     * Rango de fechas del periodo; null para "TODOS" (sin filtro de fecha).
     */
    private static DateRange rangeForPeriod(String period, LocalDate today) {
        // Both ends are inclusive dates; queryWithRange later turns the end into an exclusive
        // next-day bound.
        return switch (period) {
            case "HOY" -> new DateRange(today, today);
            case "AYER" -> new DateRange(today.minusDays(1), today.minusDays(1));
            // The week covers eight dates, today and the seven before it; the fortnight below
            // covers sixteen.
            case "SEMANA", "ESTA_SEMANA" -> new DateRange(today.minusDays(7), today);
            case "QUINCENA", "ESTA_QUINCENA" -> new DateRange(today.minusDays(15), today);
            // Month and year run from their first day up to today, so on the 20th of a month the
            // month range is days 1 to 20.
            case "MES", "ESTE_MES" -> new DateRange(today.withDayOfMonth(1), today);
            case "AÑO", "ESTE_AÑO" -> new DateRange(today.withDayOfYear(1), today);
            default -> null;
        };
    }

    /**
     * Rango equivalente anterior al actual, usado para comparar el resumen.
     */
    private static DateRange previousRangeForPeriod(String period, DateRange current) {
        if (current == null) {
            return null;
        }
        switch (period) {
            case "HOY":
            case "AYER":
                // Both single-day periods compare against the day before their own: HOY against
                // yesterday, AYER against the day before yesterday.
                return new DateRange(current.start().minusDays(1), current.end().minusDays(1));
            case "SEMANA":
            case "ESTA_SEMANA":
                // The previous window ends the day before the current start. With the current
                // window at days 9..16 of a month, it is days 1..8.
                return new DateRange(current.start().minusDays(8), current.start().minusDays(1));
            case "QUINCENA":
            case "ESTA_QUINCENA":
                // Sixteen days ending the day before the current start, matching the sixteen dates
                // of the current fortnight.
                return new DateRange(current.start().minusDays(16), current.start().minusDays(1));
            case "MES":
            case "ESTE_MES": {
                LocalDate end = current.end();
                // minusMonths already clamps to the end of a shorter month, and the Math.min below
                // keeps the current day count where the month allows it; on the 31st, after a
                // 30-day month, the previous range is days 1 to 30.
                LocalDate previousMonth = end.minusMonths(1);
                LocalDate start = previousMonth.withDayOfMonth(1);
                LocalDate previousEnd = previousMonth.withDayOfMonth(
                        Math.min(end.getDayOfMonth(), previousMonth.lengthOfMonth()));
                return new DateRange(start, previousEnd);
            }
            case "AÑO":
            case "ESTE_AÑO": {
                LocalDate end = current.end();
                LocalDate previousYear = end.minusYears(1);
                LocalDate start = previousYear.withDayOfYear(1);
                // Same idea by day of year: day 366 of a leap year maps to day 365 of the year
                // before, because lengthOfYear caps it.
                LocalDate previousEnd = previousYear.withDayOfYear(
                        Math.min(end.getDayOfYear(), previousYear.lengthOfYear()));
                return new DateRange(start, previousEnd);
            }
            default:
                return null;
        }
    }

    /**
     * Shared by summary and previousSummary so both sections use the same aggregate; its column
     * aliases match the keys of emptySummary.
     */
    private Map<String, Object> buildSummary(DateRange range) {
        List<Map<String, Object>> rows = queryWithRange("""
                SELECT
                  COALESCE(SUM(dv.cantidad), 0) AS productos_vendidos,
                  COALESCE(SUM(dv.importe), 0) AS importes,
                  COALESCE(SUM(dv.ganancia), 0) AS ganancias,
                  COUNT(DISTINCT v.id) AS num_ventas
                FROM venta v
                JOIN detalle_venta dv ON v.id = dv.id_venta
                %s
                """, range, "COALESCE(v.estado, '') <> 'CANCELADO'");
        // An aggregate without GROUP BY always yields one row, so emptySummary here only guards
        // the empty case.
        return rows.isEmpty() ? emptySummary() : rows.get(0);
    }

    /**
     * Lists the 200 newest queue entries by id, each with its destination branch description, or
     * an empty string when the branch row is missing.
     */
    private List<Map<String, Object>> querySyncQueue() {
        String sql = """
                SELECT
                  q.id AS id,
                  q.id_sucursal_destino AS id_sucursal_destino,
                  COALESCE(s.descripcion, '') AS sucursal_destino,
                  q.operacion AS operacion,
                  q.id_referencia AS id_referencia,
                  q.intentos AS intentos,
                  COALESCE(q.ultimo_error, '') AS ultimo_error,
                  q.creado AS creado,
                  q.actualizado AS actualizado
                FROM sucursal_sync_queue q
                LEFT JOIN sucursal s ON s.id = q.id_sucursal_destino
                ORDER BY q.id DESC
                LIMIT 200
                """;
        try (Connection connection = connectionSource.open();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            return mapRows(rs);
        } catch (Exception e) {
            // Any failure, including one while opening the connection, becomes an
            // IllegalStateException, which buildReport catches and turns into a section error.
            throw new IllegalStateException("Sección de reporte no disponible", e);
        }
    }

    /**
     * Lista productos visibles, que no son servicio, con existencia agotada (≤ 0).
     */
    private List<Map<String, Object>> queryOutOfStockProducts() {
        // precio_venta takes the first price by orden through a correlated subquery and is 0 when
        // the product has none; at most 500 rows are returned, sorted by description.
        String sql = """
                SELECT
                  p.id AS product_id,
                  COALESCE(p.codigo_barras, '') AS codigo_barras,
                  COALESCE(p.descripcion, 'Producto') AS producto,
                  COALESCE(p.existencia, 0) AS existencia,
                  COALESCE(p.existencia_minima, 0) AS stock_minimo,
                  COALESCE(p.precio_compra, 0) AS precio_compra,
                  COALESCE((SELECT pv.precio FROM precio_venta pv WHERE pv.id_producto = p.id ORDER BY pv.orden ASC LIMIT 1), 0) AS precio_venta,
                  COALESCE(c.descripcion, '') AS departamento
                FROM producto p
                LEFT JOIN clasificacion c ON p.id_clasificacion = c.id
                WHERE p.visible = 1
                  AND COALESCE(p.is_servicio, 0) = 0
                  AND COALESCE(p.existencia, 0) <= 0
                ORDER BY p.descripcion ASC
                LIMIT 500
                """;
        try (Connection connection = connectionSource.open();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            return mapRows(rs);
        } catch (Exception e) {
            throw new IllegalStateException("Productos agotados no disponibles", e);
        }
    }

    /**
     * Runs a label and value query with the standard non-cancelled filter and returns a
     * label-to-amount map that keeps the SQL row order.
     */
    private Map<String, Double> groupByLabel(DateRange range, String sql) {
        List<Map<String, Object>> rows = queryWithRange(sql, range, "COALESCE(v.estado, '') <> 'CANCELADO'");
        // The first pass counts how often each label occurs, and only for queries that return
        // entity_id.
        Map<Object, Integer> nameCount = new HashMap<>();
        for (Map<String, Object> row : rows) {
            if (row.containsKey("entity_id")) {
                nameCount.merge(row.get("label"), 1, Integer::sum);
            }
        }
        Map<String, Double> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String label = String.valueOf(row.getOrDefault("label", ""));
            // Repeated labels get the id appended, so two clients both shown as Cliente with ids 3
            // and 7 become Cliente (#3) and Cliente (#7); unique names stay bare.
            if (row.containsKey("entity_id") && nameCount.getOrDefault(row.get("label"), 0) > 1) {
                label = label + " (#" + row.get("entity_id") + ")";
            }
            result.put(label, toDouble(row.get("value")));
        }
        return result;
    }

    /**
     * Runs SQL without parameters on a plain Statement; only the cuentasPorCobrar section calls
     * it.
     */
    private List<Map<String, Object>> runQuery(String sql) {
        try (Connection connection = connectionSource.open();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return mapRows(rs);
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar reportes: " + e.getMessage(), e);
        }
    }

    /**
     * condition is raw SQL placed after WHERE. The template needs one %s for the clause plus one
     * per extraArgs value, and because it passes through String.format, any literal percent sign
     * in the SQL must be written as %%.
     */
    private List<Map<String, Object>> queryWithRange(
            String sql,
            DateRange range,
            String condition,
            Object... extraArgs) {
        StringBuilder where = new StringBuilder("WHERE ").append(condition);
        List<Object> args = new ArrayList<>();
        if (range != null && range.start() != null && range.end() != null) {
            where.append(" AND v.fecha >= ? AND v.fecha < ?");
            args.add(range.start().toString());
            // The upper bound is the day after end and is exclusive; when fecha is compared as
            // text, a value holding the end date followed by a time sorts below the next day's
            // date string and is still included.
            args.add(range.end().plusDays(1).toString());
        }

        // The WHERE builder goes first so it fills the first %s; String.format uses the
        // StringBuilder's toString.
        Object[] tokens = new Object[1 + extraArgs.length];
        tokens[0] = where;
        System.arraycopy(extraArgs, 0, tokens, 1, extraArgs.length);
        String formattedSql = String.format(sql, tokens);

        try (Connection connection = connectionSource.open();
             PreparedStatement statement = connection.prepareStatement(formattedSql)) {
            // Placeholders are numbered from 1 and filled in the order they were added: start,
            // then the day after end.
            for (int i = 0; i < args.size(); i++) {
                statement.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                return mapRows(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar reportes: " + e.getMessage(), e);
        }
    }

    /**
     * Reads every remaining row. Column labels become keys, so the SQL aliases name the fields,
     * and LinkedHashMap keeps the select-list order. The maps are mutable, which cuentasPorCobrar
     * relies on when it adds dias_antiguedad.
     */
    private List<Map<String, Object>> mapRows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                row.put(meta.getColumnLabel(i), normalizeValue(rs.getObject(i)));
            }
            list.add(row);
        }
        return list;
    }

    /**
     * Reduces JDBC values to null, numbers, booleans or strings.
     */
    private static Object normalizeValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal bigDecimal) {
            // Whole-number decimals become Long when they fit, so 42 stays 42 rather than 42.0; a
            // value beyond the long range falls back to double.
            if (bigDecimal.scale() <= 0) {
                try {
                    return bigDecimal.longValueExact();
                } catch (ArithmeticException ignored) {
                    return bigDecimal.doubleValue();
                }
            }
            // Fractional decimals become double, so 12.50 becomes 12.5.
            return bigDecimal.doubleValue();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Anything else, such as date or timestamp objects, is reduced to its string form.
        return String.valueOf(value);
    }

    /**
     * Returns a new mutable map on each call, so a change in one section does not affect another;
     * counts are int zeros and sums are double zeros.
     */
    private static Map<String, Object> emptySummary() {
        Map<String, Object> summary = new HashMap<>();
        summary.put("productos_vendidos", 0);
        summary.put("importes", 0d);
        summary.put("ganancias", 0d);
        summary.put("num_ventas", 0);
        return summary;
    }

    /**
     * Expects ISO yyyy-MM-dd text such as the ten-character fecha prefix; null, or text that does
     * not parse, gives null instead of an exception.
     */
    private static LocalDate parseDate(Object raw) {
        if (raw == null) {
            return null;
        }
        try {
            return LocalDate.parse(String.valueOf(raw));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers convert directly and numeric strings are parsed; null or unparseable text yields 0,
     * so a bad cell never breaks a section.
     */
    private static double toDouble(Object raw) {
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        if (raw == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(String.valueOf(raw));
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Inclusive start and end dates of a reporting window; queryWithRange skips the date filter
     * when either one is null.
     */
    private record DateRange(LocalDate start, LocalDate end) {
    }
}
