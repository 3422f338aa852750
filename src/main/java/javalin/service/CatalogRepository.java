/*
 * Gives generic read and write access to a fixed set of database tables, opening a fresh
 * connection for each call. selectAll and getColumnNames read any accepted table as strings,
 * saveRecord inserts or updates only the columns listed for that table, and deleteRecord removes
 * rows from four tables. Every public method goes through open, which checks the table name and,
 * for branch, price-history and transfer tables, has the model classes ensure their tables exist
 * before a connection is taken. Each write runs in one transaction that is rolled back on any
 * exception. After a branch change, updateLocalBranch leaves exactly one branch flagged local, and
 * nextFolio increments an issuer's folio counter and returns the new value.
 */
package javalin.service;

import conexion.DatabaseConnectionManager;
import modelo.producto.PriceHistory;
import modelo.reportes.ConnectionSource;
import modelo.sucursal.Sucursal;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.DetalleTraspasoLote;
import lombok.SneakyThrows;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CatalogRepository {
  // Writable columns per table; also serves as the whitelist of editable catalogs.
  private static final Map<String, Set<String>> FIELDS = Map.ofEntries(
      Map.entry("sucursal", Set.of("descripcion", "url_api", "puerto_api", "token", "activa", "is_local")),
      Map.entry("caja", Set.of("saldo", "descripcion")),
      Map.entry("caja_movimiento", Set.of("id_caja", "id_empleado", "fecha", "saldo_inicial", "movimiento", "cantidad",
          "descripcion", "saldo_final", "comentario", "comprobante")),
      Map.entry("cotizacion", Set.of("id_cliente", "id_empleado", "fecha", "total_pagar", "comentario", "fecha_expiracion",
          "visible")),
      Map.entry("detalle_cotizacion",
          Set.of("id_producto", "id_cotizacion", "cantidad", "precio", "importe", "ganancia", "presentacion",
              "cantidad_presentacion", "descuento")),
      Map.entry("anticipo", Set.of("id_caja", "id_empleado", "id_cliente", "monto_abonado", "comentario", "estado")),
      Map.entry("nota", Set.of("id_empleado", "fecha", "comentario", "visible")),
      Map.entry("historial_e_servicios", Set.of("id_empleado", "id_cliente", "producto", "proveedor", "tipo", "descripcion",
          "monto", "numero", "estado", "plataforma", "request_id", "saldo_tiempo_aire", "saldo_servicios_pines", "comentario")),
      Map.entry("categoria_impresora", Set.of("id_clasificacion", "impresora")),
      Map.entry("impuesto", Set.of("pais_codigo", "nombre", "tipo", "tipo_factor", "tasa_o_cuota",
          "codigo_tributario", "is_activo")),
      Map.entry("facturacion_emisor",
          Set.of("nombre_comercial", "rfc", "razon_social", "regimen_fiscal", "codigo_postal_fiscal", "serie_default",
              "ultimo_folio", "pac_proveedor", "pac_token", "pac_ambiente", "is_predeterminado", "activo")),
      Map.entry("marca", Set.of("descripcion")),
      Map.entry("clasificacion", Set.of("descripcion", "is_online", "id_online")),
      Map.entry("variante", Set.of("descripcion", "activo")),
      Map.entry("historial_movimientos_producto",
          Set.of("id_caja", "id_producto", "id_empleado", "cantidad_inicial", "movimiento", "cantidad", "presentacion",
              "cantidad_presentacion", "cantidad_final", "comentario", "fecha", "lote")),
      Map.entry("historial_movimientos_precio",
          Set.of("id_producto", "id_caja", "id_empleado", "tipo_precio", "presentacion", "precio_anterior", "precio_nuevo",
              "utilidad_anterior", "utilidad_nueva", "movimiento", "comentario", "fecha")));
  /**
   * Each open() asks the singleton manager for a new connection, and every caller closes it
   * through try-with-resources.
   */
  private final ConnectionSource connections = () -> DatabaseConnectionManager.getInstance().getConnection();
  /**
   * Final and set to true in the only constructor, so the ensure-table calls in open always run.
   */
  private final boolean ready;

  // When not strict, read-only tables outside FIELDS are also accepted.
  private static void validate(String tabla, boolean strict) {
    // Strict mode accepts only FIELDS keys. Otherwise detail_variante and the three transfer
    // tables are also accepted (clasificacion is already in FIELDS). For example, "traspaso"
    // passes the non-strict check and fails the strict one.
    if (!FIELDS.containsKey(tabla) && (strict || !Set
        .of("clasificacion", "detalle_variante", "traspaso", "detalle_traspaso", "detalle_traspaso_lote_caducidad")
        .contains(tabla)))
      throw new IllegalArgumentException("Catálogo no permitido");
  }

  public CatalogRepository() {
    ready = true;
  }

  /**
   * Uses the non-strict check so that reads can reach the read-only tables. Table creation happens
   * before the connection is opened, and a null connection is turned into an SQLException.
   */
  private Connection open(String tabla) throws SQLException {
    validate(tabla, false);
    if (ready && "sucursal".equals(tabla))
      Sucursal.ensureTable();
    if (ready && "historial_movimientos_precio".equals(tabla))
      PriceHistory.ensureTable();
    if (ready && ("traspaso".equals(tabla) || "detalle_traspaso".equals(tabla)
        || "detalle_traspaso_lote_caducidad".equals(tabla))) {
      DetalleTraspaso.asegurarTabla();
      DetalleTraspasoLote.ensureTable();
    }
    Connection c = connections.open();
    if (c == null)
      throw new SQLException("No se pudo abrir la base del servidor");
    return c;
  }

  @SneakyThrows
  public final List<String[]> selectAll(String tabla) {
    List<String[]> rows = new ArrayList<>();
    try (Connection c = open(tabla);
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM " + tabla)) {
      while (rs.next()) {
        String[] r = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < r.length; i++)
          r[i] = rs.getString(i + 1);
        rows.add(r);
      }
      return rows;
    }
  }

  @SneakyThrows
  public final List<String> getColumnNames(String tabla) {
    try (Connection c = open(tabla);
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM " + tabla + " WHERE 1=0")) {
      List<String> cols = new ArrayList<>();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        cols.add(rs.getMetaData().getColumnName(i));
      return cols;
    }
  }

  @SneakyThrows
  public final int saveRecord(String tabla, Map<String, Object> values, Integer id, boolean actualizar) {
    validate(tabla, true);
    if (values == null || values.isEmpty() || !FIELDS.get(tabla).containsAll(values.keySet()))
      throw new IllegalArgumentException("Campos no permitidos");
    if ((id != null && id <= 0) || (actualizar && id == null))
      throw new IllegalArgumentException("ID inválido");
    // On insert, the keys must equal the table's field set exactly. For example, caja needs both
    // saldo and descripcion. clasificacion is the only exception and needs just descripcion.
    if (!actualizar) {
      if ("clasificacion".equals(tabla)) {
        if (!values.containsKey("descripcion"))
          throw new IllegalArgumentException("Faltan campos del catálogo");
      } else if (!values.keySet().equals(FIELDS.get(tabla))) {
        throw new IllegalArgumentException("Faltan campos del catálogo");
      }
    }
    // Works on a copy so the keys added below (is_local, id) never reach the caller's map.
    // Insertion order keeps the columns and bound values aligned.
    Map<String, Object> data = new LinkedHashMap<>(values);
    try (Connection c = open(tabla)) {
      c.setAutoCommit(false);
      try {
        // For a new branch, is_local is decided here and not by the caller: a COUNT of 0 makes it
        // the local one. The URL and port are also passed through the Sucursal helpers.
        if ("sucursal".equals(tabla) && !actualizar) {
          try (Statement st = c.createStatement();
              ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sucursal")) {
            rs.next();
            data.put("is_local", rs.getInt(1) == 0);
          }
          data.put("url_api", Sucursal.normalizeUrl(String.valueOf(data.get("url_api"))));
          data.put("puerto_api", Sucursal.validPort(((Number) data.get("puerto_api")).intValue()));
        }
        // An explicit insert id is appended as the last column.
        if (!actualizar && id != null)
          data.put("id", id);
        List<String> columns = new ArrayList<>(data.keySet());
        // Example: updating caja with saldo and descripcion gives "UPDATE caja SET
        // saldo=?,descripcion=? WHERE id=?". Inserting marca gives "INSERT INTO marca
        // (descripcion) VALUES (?)".
        String sql = actualizar
            ? "UPDATE " + tabla + " SET "
                + String.join(",", columns.stream().map(col -> col + "=?").toList()) + " WHERE id=?"
            : "INSERT INTO " + tabla + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        int row = id == null ? 0 : id;
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
          int i = 1;
          for (Object v : data.values())
            ps.setObject(i++, v instanceof Boolean b ? (b ? 1 : 0) : v);
          // The WHERE id placeholder comes after every SET value, at index columns+1.
          if (actualizar)
            ps.setInt(i, id);
          // Zero affected rows, such as an update of a missing id, throws and so rolls back.
          if (ps.executeUpdate() == 0)
            throw new SQLException("Registro no encontrado");
          // A generated key is read only when the database assigned the id.
          if (!actualizar && id == null)
            try (ResultSet keys = ps.getGeneratedKeys()) {
              if (!keys.next())
                throw new SQLException("No se obtuvo el ID generado");
              row = keys.getInt(1);
            }
        }
        // If this row is flagged local it takes the flag. Otherwise, including updates that leave
        // out is_local, the current local branch or the lowest id keeps it.
        if ("sucursal".equals(tabla))
          updateLocalBranch(c, Boolean.TRUE.equals(data.get("is_local")) ? row : null);
        c.commit();
        return row;
      } catch (Exception ex) {
        c.rollback();
        throw ex;
      }
    }
  }

  // Marks exactly one branch as local; with no id, keeps the current local one or falls back to the lowest id.
  private static void updateLocalBranch(Connection c, Integer localId) throws SQLException {
    if (localId == null) {
      try (Statement st = c.createStatement();
          ResultSet rs = st.executeQuery("SELECT id FROM sucursal ORDER BY is_local DESC, id ASC LIMIT 1")) {
        if (!rs.next())
          return;
        localId = rs.getInt(1);
      }
    }
    // One statement rewrites every row. For example, with localId 3, row 3 gets 1 and all other
    // rows get 0.
    try (PreparedStatement ps = c.prepareStatement("UPDATE sucursal SET is_local = CASE WHEN id=? THEN 1 ELSE 0 END")) {
      ps.setInt(1, localId);
      ps.executeUpdate();
    }
  }

  @SneakyThrows
  public final void markLocalBranch(int id) {
    try (Connection c = open("sucursal")) {
      c.setAutoCommit(false);
      try (PreparedStatement ps = c.prepareStatement("SELECT id FROM sucursal WHERE id=?")) {
        ps.setInt(1, id);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw new IllegalArgumentException("Sucursal no encontrada");
        }
        updateLocalBranch(c, id);
        c.commit();
      } catch (Exception ex) {
        c.rollback();
        throw ex;
      }
    }
  }

  @SneakyThrows
  public final void deleteRecord(String tabla, int id) {
    validate(tabla, true);
    if (!Set.of("sucursal", "categoria_impresora", "marca", "clasificacion").contains(tabla))
      throw new IllegalArgumentException("Eliminación no permitida");
    // id 1 is the default marca or clasificacion, and the check also rejects non-positive ids.
    if (("marca".equals(tabla) || "clasificacion".equals(tabla)) && id <= 1)
      throw new IllegalArgumentException("No se puede eliminar el registro por defecto");
    try (Connection c = open(tabla)) {
      c.setAutoCommit(false);
      try {
        // Products pointing at the row are moved to default id 1 and hidden before the delete,
        // inside the same transaction.
        if ("marca".equals(tabla))
          try (PreparedStatement ps = c
              .prepareStatement("UPDATE producto SET id_marca = 1, visible = 0 WHERE id_marca = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
          }
        else if ("clasificacion".equals(tabla))
          try (PreparedStatement ps = c
              .prepareStatement("UPDATE producto SET id_clasificacion = 1, visible = 0 WHERE id_clasificacion = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
          }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + tabla + " WHERE id=?")) {
          ps.setInt(1, id);
          ps.executeUpdate();
        }
        // After a branch is deleted, the local flag is picked again.
        if ("sucursal".equals(tabla))
          updateLocalBranch(c, null);
        c.commit();
      } catch (Exception ex) {
        c.rollback();
        throw ex;
      }
    }
  }

  @SneakyThrows
  public final int nextFolio(int id) {
    try (Connection c = open("facturacion_emisor")) {
      c.setAutoCommit(false);
      try (PreparedStatement up = c
          .prepareStatement("UPDATE facturacion_emisor SET ultimo_folio=ultimo_folio+1 WHERE id=?")) {
        up.setInt(1, id);
        if (up.executeUpdate() == 0)
          throw new SQLException("Emisor no encontrado");
        try (PreparedStatement q = c.prepareStatement("SELECT ultimo_folio FROM facturacion_emisor WHERE id=?")) {
          q.setInt(1, id);
          try (ResultSet rs = q.executeQuery()) {
            if (!rs.next())
              throw new SQLException("Emisor no encontrado");
            int folio = rs.getInt(1);
            c.commit();
            return folio;
          }
        }
      } catch (Exception ex) {
        c.rollback();
        throw ex;
      }
    }
  }
}
