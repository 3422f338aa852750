/*
 * Runs fixed SELECT queries for wallet movements, their detail lines and sale detail lines, and
 * returns every row as an array of column strings. All three finders delegate to runQuery. It
 * takes a connection from the ConnectionSource, binds at most one integer parameter and copies the
 * result set column by column. The public constructor draws connections from the
 * DatabaseConnectionManager singleton.
 */
package javalin.service;

import java.sql.SQLException;
import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import lombok.SneakyThrows;
import modelo.reportes.ConnectionSource;

public final class RawQueryRunner {
  private final ConnectionSource connectionSource;

  public RawQueryRunner() {
    // The lambda defers getConnection until a query runs, instead of fetching a connection at
    // construction.
    this(() -> DatabaseConnectionManager.getInstance().getConnection());
  }

  private RawQueryRunner(ConnectionSource connectionSource) {
    this.connectionSource = connectionSource;
  }

  public final ArrayList<String[]> findMovements() {
    // SELECT * makes the array length follow the table's column count; rows come highest id first,
    // and the null id means no parameter is bound.
    return runQuery("SELECT * FROM movimientos_monedero ORDER BY id DESC", null);
  }

  public final ArrayList<String[]> findMovementDetails(int movementId) {
    // COALESCE yields barcode "" and description PRODUCTO when the LEFT JOIN finds no product;
    // each row has ten columns in this order.
    String sql =
        "SELECT d.id,d.id_movimiento_monedero,d.id_producto,d.cantidad,"
            + "d.puntos_unitarios,d.subtotal_puntos,d.fecha_caducidad_puntos,d.estado,"
            + "COALESCE(p.codigo_barras,''),COALESCE(p.descripcion,'PRODUCTO') "
            + "FROM detalle_movimiento_monedero d "
            + "LEFT JOIN producto p ON d.id_producto=p.id "
            + "WHERE d.id_movimiento_monedero=? ORDER BY d.id ASC";
    return runQuery(sql, movementId);
  }

  public final ArrayList<String[]> findSaleDetails(int saleId) {
    String sql =
        "SELECT dv.id,dv.id_producto,dv.cantidad,COALESCE(p.puntos,0),"
            + "COALESCE(p.codigo_barras,''),COALESCE(p.descripcion,'PRODUCTO') "
            + "FROM detalle_venta dv "
            + "LEFT JOIN producto p ON dv.id_producto=p.id "
            + "WHERE dv.id_venta=? ORDER BY dv.id ASC";
    return runQuery(sql, saleId);
  }

  @SneakyThrows
  private ArrayList<String[]> runQuery(String sql, Integer id) {
    // A non-positive id is rejected before any connection is opened, e.g. 0 throws; null means the
    // query has no placeholder to bind.
    if (id != null && id <= 0) {
      throw new IllegalArgumentException("Identificador inválido");
    }
    var rows = new ArrayList<String[]>();
    // Try-with-resources closes the result set, statement and connection in reverse order, even on
    // failure. A null resource is allowed and simply not closed, so the explicit check is what
    // turns a missing connection into an SQLException.
    try (var connection = connectionSource.open()) {
      if (connection == null) {
        throw new SQLException("Conexión no disponible");
      }
      try (var stmt = connection.prepareStatement(sql)) {
        if (id != null) {
          stmt.setInt(1, id);
        }
        try (var rs = stmt.executeQuery()) {
          int cols = rs.getMetaData().getColumnCount();
          while (rs.next()) {
            var row = new String[cols];
            for (int i = 0; i < cols; i++) {
              // JDBC columns are 1-based, hence i + 1; SQL NULL values stay null in the array.
              row[i] = rs.getString(i + 1);
            }
            rows.add(row);
          }
        }
      }
    }
    return rows;
  }
}
