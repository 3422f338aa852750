/*
 * Reads reports from the database through a ConnectionSource and returns every result as a
 * ReporteTabla of text cells. fetchTable and cargarVenta run queries built by ReportesSql,
 * cargarVenta after a small text edit, while fetchPage adds keyset pagination: it narrows the
 * query to ids below the cursor, asks for one row beyond the page size and lets construirPagina
 * trim that row and report whether more exist. Every query goes through ejecutarConsulta, which
 * opens one connection per call and wraps SQL failures in IllegalStateException.
 */
package modelo.reportes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Lectura de reportes desde la base de datos. */
public final class ReporteRepositorioSql implements ReportRepository {
    private final ConnectionSource connections;
    public ReporteRepositorioSql(ConnectionSource origen) {
        connections = Objects.requireNonNull(origen);
    }
    @Override
    public ReporteTabla fetchTable(ReportesSql.ReporteTipo tipo, FiltroReporte filtro, int venta) {
        var consulta = ReportesSql.consultaReporte(tipo, filtro, venta);
        return ejecutarConsulta(consulta.sql(), consulta.parametros());
    }
    @Override
    public PaginaReporte fetchPage(ReportesSql.ReporteTipo tipo,
                                   FiltroReporte filtro,
                                   int cursor,
                                   int tamaño) {
        // Page size must be between 1 and 500, and cursor 0 means the first page.
        if (cursor < 0 || tamaño <= 0 || tamaño > 500) {
            throw new IllegalArgumentException("Página inválida");
        }
        // The filter keeps ids below the cursor, so it only yields the next page when the query
        // orders by this id in descending order.
        String campoCursor = switch (tipo) {
            case VENTAS, COMPRAS -> "v.id";
            case MOVIMIENTOS -> "cm.id";
            case CORTES -> "cc.id";
            case SESIONES -> "id";
            case TRASPASOS -> "t.id";
            case FACTURAS -> "f.id";
            default -> throw new IllegalArgumentException("Sección sin paginación");
        };
        if (tipo == ReportesSql.ReporteTipo.VENTAS) {
            // Las ventas tienen su propia consulta paginada.
            var consulta = ReportesSql.consultaVentasPaginadas(filtro, cursor, tamaño + 1);
            return construirPagina(ejecutarConsulta(consulta.sql(), consulta.parametros()), tamaño);
        }
        var base = ReportesSql.consultaReporte(tipo, filtro, 0);
        var sql = base.sql();
        // The cursor condition is spliced into the SQL text, before GROUP BY when that clause
        // comes after the last WHERE and before ORDER BY otherwise; for example WHERE a=? GROUP BY
        // x ORDER BY y becomes WHERE a=? AND t.id < ? GROUP BY x ORDER BY y. Because the inserted
        // text starts with AND, the base query needs a WHERE clause ahead of that point.
        int orden = sql.lastIndexOf(" ORDER BY ");
        if (orden < 0) throw new IllegalStateException("Se requiere orden estable");
        int grupo = sql.lastIndexOf(" GROUP BY ");
        int insercion = grupo > sql.lastIndexOf("WHERE ") ? grupo : orden;
        var parametros = new ArrayList<Object>(base.parametros());
        // The cursor value is appended after the base parameters, which lines up only when no
        // placeholder follows the insertion point.
        if (cursor > 0) {
            sql = sql.substring(0, insercion) + " AND " + campoCursor + " < ?" + sql.substring(insercion);
            parametros.add(cursor);
        }
        // Una fila extra indica si existe una página siguiente.
        parametros.add(tamaño + 1);
        // LIMIT is appended at the very end, so its placeholder is the last one bound.
        return construirPagina(ejecutarConsulta(sql + " LIMIT ?", parametros), tamaño);
    }

    private static PaginaReporte construirPagina(ReporteTabla muestra, int tamaño) {
        // With tamaño 20 and 21 rows returned, siguiente is true, 20 rows are kept and ultimo is
        // the id of the 20th, which the caller sends back as the next cursor; an empty sample
        // gives 0 and no next page.
        boolean siguiente = muestra.filas().size() > tamaño;
        var visibles = muestra.filas().subList(0, Math.min(tamaño, muestra.filas().size()));
        int ultimo = visibles.isEmpty()
                ? 0 : Integer.parseInt(muestra.valor(visibles.get(visibles.size() - 1), "id"));
        return new PaginaReporte(new ReporteTabla(muestra.columnas(), visibles), ultimo, siguiente);
    }

    /** Ejecuta una consulta parametrizada y devuelve todas las columnas como texto. */
    public ReporteTabla ejecutarConsulta(String sql, List<?> parametros) {
        // The connection, statement and result set are each closed by try-with-resources when the
        // method returns or throws.
        try (var c = connections.open()) {
            if (c == null) throw new SQLException("Conexión no disponible");
            try (var ps = c.prepareStatement(sql)) {
                // JDBC parameters are 1-based, so list element i binds to placeholder i + 1.
                for (int i = 0; i < parametros.size(); i++) ps.setObject(i + 1, parametros.get(i));
                try (var rs = ps.executeQuery()) {
                    List<String> cols = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        cols.add(rs.getMetaData().getColumnLabel(i));
                    List<List<String>> filas = new ArrayList<>();
                    while (rs.next()) {
                        List<String> fila = new ArrayList<>();
                        // Every value is read with getString, so numbers and dates arrive as text
                        // and SQL NULL arrives as null.
                        for (int i = 1; i <= cols.size(); i++) fila.add(rs.getString(i));
                        filas.add(fila);
                    }
                    return new ReporteTabla(cols, filas);
                }
            }
        } catch (SQLException ex) {
            // SQL errors, including the missing connection case above, surface as
            // IllegalStateException with the SQLException as cause.
            throw new IllegalStateException("No se pudo cargar el reporte", ex);
        }
    }

    @Override
    public Set<String> fetchCatalog() {
        // Collects the barcode, alternate key and extra codes of every visible product, trimmed
        // and upper-cased; UNION also removes duplicates across the three sources.
        var tabla = new ReporteRepositorioSql(connections).ejecutarConsulta(
                "SELECT UPPER(TRIM(codigo_barras)) AS codigo FROM producto WHERE visible=1"
                        + " UNION SELECT UPPER(TRIM(clave_alterna)) FROM producto WHERE visible=1"
                        + " UNION SELECT UPPER(TRIM(pc.codigo)) FROM producto_codigos pc"
                        + " JOIN producto p ON p.id=pc.id_producto WHERE p.visible=1",
                List.of());
        Set<String> codigos = new HashSet<>();
        for (var fila : tabla.filas())
            if (fila.get(0) != null && !fila.get(0).isBlank()) codigos.add(fila.get(0));
        // The returned set cannot be modified.
        return Set.copyOf(codigos);
    }

    public AnalisisProductoData analizarProducto(AnalisisProductoSolicitud solicitud) {
        // Product analysis is handled by AnalisisProductoRepository using this repository's
        // connection source.
        return new AnalisisProductoRepository(connections).analizar(solicitud);
    }

    public ReporteTabla cargarVenta(int venta) {
        if (venta <= 0) throw new IllegalArgumentException("Venta inválida");
        // Reuses the full sales query over an unbounded range and adds the id condition by
        // replacing the ORDER BY text, so this relies on exactly " ORDER BY v.id DESC" appearing
        // in that query.
        var completo = ReportesSql.consultaReporte(ReportesSql.ReporteTipo.VENTAS,
                FiltroReporte.todos(new RangoReporte(null, null)), 0);
        // Fija la venta con un parámetro en lugar de concatenar el número.
        return ejecutarConsulta(completo.sql().replace(
                " ORDER BY v.id DESC", " AND v.id=? ORDER BY v.id DESC"), List.of(venta));
    }
}
