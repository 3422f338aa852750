/*
 * Loads the data for a product analysis from SQL for a requested list of product ids. It runs on
 * one connection inside a single transaction, walking the ids in batches of 200 and issuing up to
 * five queries per batch: products, daily sales totals, purchase lines, returns, and price
 * changes. Each query row goes through the private query helper to a RowReader lambda that appends
 * to a local list. After the commit, products are sorted across all batches and detail rows for
 * ids with no product row are dropped, and immutable lists are returned together with the
 * price-history flag.
 */
package modelo.reportes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class AnalisisProductoRepository {
    /**
     * Required non-null by the constructor; a new connection is opened for each analizar call and
     * closed when that call ends.
     */
    private final ConnectionSource connections;

    public AnalisisProductoRepository(ConnectionSource connections) {
        this.connections = Objects.requireNonNull(connections);
    }

    public AnalisisProductoData analizar(AnalisisProductoSolicitud request) {
        var productos = new ArrayList<AnalisisProductoData.Producto>();
        var ventas = new ArrayList<AnalisisProductoData.VentaDia>();
        var compras = new ArrayList<AnalisisProductoData.Compra>();
        var precios = new ArrayList<AnalisisProductoData.CambioPrecio>();
        var devoluciones = new ArrayList<AnalisisProductoData.Devolucion>();
        boolean tieneHistorial = false;
        // The connection is closed by try-with-resources on every path; a null connection is
        // turned into an SQLException so it ends up wrapped like any other database failure.
        try (Connection conn = connections.open()) {
            if (conn == null)
                throw new SQLException("Conexión no disponible");
            // Price history is optional: metadata is checked for a table with that exact name in
            // the current catalog, and the result both gates the price query and is returned in
            // the data.
            try (ResultSet tabla = conn.getMetaData().getTables(conn.getCatalog(), null,
                    "historial_movimientos_precio", new String[] { "TABLE" })) {
                tieneHistorial = tabla.next();
            }
            // Auto-commit is turned off so every batch reads inside one transaction, which is
            // either committed after the last batch or rolled back on failure.
            conn.setAutoCommit(false);
            try {
                // Los productos se consultan en lotes de 200
                for (int offset = 0; offset < request.productos().size(); offset += 200) {
                    var lote = request.productos().subList(offset,
                            Math.min(offset + 200,
                                    request.productos().size()));
                    // One placeholder per id, e.g. "(?,?,?)" for a batch of 3; the ids themselves
                    // are bound as parameters, and each query lists them first.
                    var ids = "(" + String.join(",", java.util.Collections.nCopies(lote.size(), "?")) + ")";
                    // The unit label gives is_metro priority: metro gives "m", otherwise granel
                    // gives "unidad a granel", otherwise "pieza".
                    query(conn,
                            "SELECT id,codigo_barras,descripcion,existencia,granel,is_metro,is_servicio FROM producto WHERE id IN " + ids + " ORDER BY descripcion,id",
                            lote, fila -> productos.add(new AnalisisProductoData.Producto(
                                    fila.getInt("id"), fila.getString("codigo_barras"),
                                    fila.getString("descripcion"),
                                    fila.getBoolean("is_metro") ? "m"
                                            : fila.getBoolean("granel") ? "unidad a granel" : "pieza",
                                    fila.getBoolean("is_servicio"),
                                    fila.getDouble("existencia"))));

                    // Sales use inicioConsultaVentas as their start rather than inicio; the end is
                    // hasta plus one day, so the "<" comparison still covers all of the last day.
                    var paramsDia = new ArrayList<Object>(lote);
                    paramsDia.add(request.inicioConsultaVentas().toString());
                    paramsDia.add(request.hasta().plusDays(1).toString());
                    // Rows are grouped per product and per calendar day, the first 10 characters
                    // of v.fecha. Cancelled sales count only toward cancelado; all other sums and
                    // the distinct ticket count exclude them. Quantity is cantidad times
                    // cantidad_presentacion. The complete-profit flag is true only when no
                    // non-cancelled line had a null ganancia.
                    query(conn, "SELECT dv.id_producto,SUBSTRING(v.fecha,1,10) AS dia," +
                            "SUM(CASE WHEN v.estado!='CANCELADO' THEN dv.cantidad*dv.cantidad_presentacion ELSE 0 END) AS cantidad," +
                            "SUM(CASE WHEN v.estado!='CANCELADO' THEN dv.importe ELSE 0 END) AS importe," +
                            "SUM(CASE WHEN v.estado!='CANCELADO' THEN dv.ganancia ELSE 0 END) AS ganancia," +
                            "SUM(CASE WHEN v.estado!='CANCELADO' AND dv.ganancia IS NULL THEN 1 ELSE 0 END) AS ganancias_ausentes," +
                            "COUNT(DISTINCT CASE WHEN v.estado!='CANCELADO' THEN v.id ELSE NULL END) AS tickets," +
                            "SUM(CASE WHEN v.estado='CANCELADO' THEN dv.importe ELSE 0 END) AS cancelado " +
                            "FROM detalle_venta dv JOIN venta v ON v.id=dv.id_venta " +
                            "WHERE dv.id_producto IN " + ids + " AND dv.cantidad>0 AND v.fecha>=? AND v.fecha<? " +
                            "GROUP BY dv.id_producto,SUBSTRING(v.fecha,1,10) ORDER BY dia,dv.id_producto", paramsDia,
                            fila -> ventas.add(new AnalisisProductoData.VentaDia(
                                    fila.getInt("id_producto"), fila.getString("dia"),
                                    fila.getDouble("cantidad"), fila.getDouble("importe"),
                                    fila.getDouble("ganancia"), fila.getInt("ganancias_ausentes") == 0,
                                    fila.getInt("tickets"), fila.getDouble("cancelado"))));

                    // One parameter list, ids then start and exclusive end, is shared by the
                    // purchase, return and price queries. Here inicio is bound as given rather
                    // than converted to a string.
                    var paramsHistorico = new ArrayList<Object>(lote);
                    paramsHistorico.add(request.inicio());
                    paramsHistorico.add(request.hasta().plusDays(1).toString());
                    // Only non-cancelled purchases with positive quantity are read, newest first.
                    // A missing supplier becomes 'SIN PROVEEDOR' through the left join.
                    query(conn, "SELECT dv.id_producto,v.id,v.fecha,COALESCE(pr.nombre,'SIN PROVEEDOR') AS proveedor," +
                            "dv.cantidad,dv.presentacion,dv.cantidad*dv.cantidad_presentacion AS unidades,dv.importe " +
                            "FROM detalle_compra dv JOIN compra v ON v.id=dv.id_compra " +
                            "LEFT JOIN proveedor pr ON pr.id=v.id_proveedor " +
                            "WHERE dv.id_producto IN " + ids + " AND v.estado!='CANCELADO' AND dv.cantidad>0 AND v.fecha>=? AND v.fecha<? " +
                            "ORDER BY v.fecha DESC,v.id DESC,dv.id", paramsHistorico,
                            fila -> compras.add(new AnalisisProductoData.Compra(
                                    fila.getInt("id_producto"), fila.getInt("id"),
                                    fila.getString("fecha"), fila.getString("proveedor"),
                                    fila.getDouble("cantidad"), fila.getString("presentacion"),
                                    fila.getDouble("unidades"), fila.getDouble("importe"))));

                    // Returns are filtered only by product and date, with no state filter, newest
                    // first.
                    query(conn, "SELECT dv.id_producto,dv.id_venta,dv.fecha,dv.cantidad_devuelta," +
                            "dv.presentacion,dv.dinero_devuelto_caja FROM devolucion dv " +
                            "WHERE dv.id_producto IN " + ids + " AND dv.fecha>=? AND dv.fecha<? " +
                            "ORDER BY dv.fecha DESC,dv.id DESC", paramsHistorico,
                            fila -> devoluciones.add(new AnalisisProductoData.Devolucion(
                                    fila.getInt("id_producto"), fila.getInt("id_venta"),
                                    fila.getString("fecha"), fila.getDouble("cantidad_devuelta"),
                                    fila.getString("presentacion"), fila.getDouble("dinero_devuelto_caja"))));

                    // The price query runs only when the history table was found, so databases
                    // without it still load everything else.
                    if (tieneHistorial) {
                        // Changes are read oldest first; a missing employee becomes 'SIN
                        // EMPLEADO'.
                        query(conn, "SELECT h.id_producto,h.fecha,h.tipo_precio,h.presentacion,h.precio_anterior," +
                                "h.precio_nuevo,h.movimiento,COALESCE(e.nombre,'SIN EMPLEADO') AS empleado " +
                                "FROM historial_movimientos_precio h " +
                                "LEFT JOIN empleado e ON e.id=h.id_empleado " +
                                "WHERE h.id_producto IN " + ids + " AND h.fecha>=? AND h.fecha<? ORDER BY h.fecha,h.id",
                                paramsHistorico,
                                fila -> precios.add(new AnalisisProductoData.CambioPrecio(
                                        fila.getInt("id_producto"), fila.getString("fecha"),
                                        fila.getString("tipo_precio"), fila.getString("presentacion"),
                                        fila.getDouble("precio_anterior"), fila.getDouble("precio_nuevo"),
                                        fila.getString("movimiento"), fila.getString("empleado"))));
                    }
                    // Interruption is checked once per batch, after its queries. The SQLException
                    // it raises leads to a rollback and reaches the caller as an
                    // IllegalStateException.
                    if (Thread.currentThread().isInterrupted())
                        throw new SQLException("Consulta interrumpida");
                }
                // The commit happens only after every batch has succeeded.
                conn.commit();
            } catch (RuntimeException | SQLException ex) {
                // The rollback runs before the original exception is rethrown. A RuntimeException
                // escapes unwrapped, because the outer catch handles only SQLException.
                conn.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            // Every SQL failure, including an unavailable connection and interruption, surfaces as
            // this unchecked exception with the cause attached.
            throw new IllegalStateException("No se pudo cargar el análisis de productos", ex);
        }
        // Each batch was ordered only within itself, so products are sorted again over the whole
        // result: by descripcion, then by id.
        productos.sort(Comparator.comparing(AnalisisProductoData.Producto::descripcion)
                .thenComparingInt(AnalisisProductoData.Producto::id));
        // Ids that had a product row; sales, purchases, price changes and returns for any other
        // requested id are removed below.
        var ids = new java.util.HashSet<Integer>();
        productos.forEach(p -> ids.add(p.id()));
        ventas.removeIf(item -> !ids.contains(item.productoId()));
        compras.removeIf(item -> !ids.contains(item.productoId()));
        precios.removeIf(item -> !ids.contains(item.productoId()));
        devoluciones.removeIf(item -> !ids.contains(item.productoId()));
        return new AnalisisProductoData(List.copyOf(productos), List.copyOf(ventas),
                List.copyOf(compras), List.copyOf(precios), List.copyOf(devoluciones), tieneHistorial);
    }

    /**
     * Parameters are bound 1-based in list order, and each result row is handed to the reader; the
     * statement and result set are closed even if the reader throws.
     */
    private static void query(Connection conn, String sql, List<?> params, RowReader reader)
            throws SQLException {
        try (var stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++)
                stmt.setObject(i + 1, params.get(i));
            try (var rs = stmt.executeQuery()) {
                while (rs.next())
                    reader.read(rs);
            }
        }
    }

    /**
     * Lets the row lambdas call ResultSet getters that throw SQLException.
     */
    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }
}
