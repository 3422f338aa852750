/*
 * Copies catalog data from a Control 2000 SQL Server database into the local database over JDBC.
 * openConnection builds the Connection that every import method takes, and listDatabases supplies
 * the database names a caller can choose from. Lines, brands, suppliers and clients are each read
 * by trying alternative table names in order, and rows whose uppercased name already exists
 * locally are skipped. importProducts matches brand and category names against lists loaded when
 * it starts, so brands and lines should be imported before products; otherwise products fall back
 * to id 1. All local reads and writes go through the DatabaseConnectionManager singleton.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Lógica de importación desde Control 2000 (SQL Server).
 */
public class Control2000Importer {

    /**
     * Only listDatabases uses this logger, to report a failed listing at INFO level.
     */
    private static final Logger logger = Logger.getLogger(Control2000Importer.class.getName());

    /**
     * Abre conexión JDBC a Control 2000.
     */
    public static Connection openConnection(String server, String dbName, String user, String password)
            throws SQLException {
        // Each null or empty argument falls back to a built-in default. The password falls back
        // only when it is null, so an empty string is passed through as an empty password.
        String srv = (server != null && !server.isEmpty()) ? server : "localhost\\CONTROL2000";
        String db  = (dbName != null && !dbName.isEmpty()) ? dbName : "Admin2000";
        String usr = (user != null && !user.isEmpty()) ? user : "sa";
        String pwd = (password != null) ? password : "12345678";

        // The credentials go into the URL itself, with encryption off and the server certificate
        // accepted. loginTimeout=5 caps the wait on an unreachable server at five seconds.
        String url = "jdbc:sqlserver://" + srv + ";databaseName=" + db
                + ";user=" + usr + ";password=" + pwd
                + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";

        // The caller owns the returned connection and must close it.
        return java.sql.DriverManager.getConnection(url);
    }

    /**
     * Obtiene las bases de datos del servidor (excluye sistema).
     */
    public static List<String> listDatabases(String server, String user, String password) {
        // The method never returns null; on failure it returns whatever was collected, usually an
        // empty list.
        List<String> dbs = new ArrayList<>();
        String srv = (server != null && !server.isEmpty()) ? server : "localhost\\CONTROL2000";
        String usr = (user != null && !user.isEmpty()) ? user : "sa";

        // The URL names no database, so the login opens its default database, which is enough to
        // query sys.databases.
        String urlNoDb = "jdbc:sqlserver://" + srv + ";user=" + usr + ";password=" + password
                + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";

        try (Connection conn = java.sql.DriverManager.getConnection(urlNoDb)) {
            // state = 0 keeps only online databases, the four system databases are excluded, and
            // the results are sorted by name.
            try (java.sql.Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT name FROM sys.databases WHERE state = 0 AND name NOT IN ('master','tempdb','model','msdb') ORDER BY name")) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    // Blank names are dropped and the others are trimmed before being added.
                    if (name != null && !name.trim().isEmpty()) dbs.add(name.trim());
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed connection, is logged and swallowed, so the caller
            // sees an empty or partial list rather than an exception.
            logger.log(Level.INFO, "No se pudieron listar las BD de Control 2000: " + e.getMessage());
        }
        return dbs;
    }

    /**
     * Importa líneas desde Control 2000.
     */
    public static void importLines(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // These are candidate queries for the same data under different table names, tried in this
        // order.
        String[] linkos = {
            "SELECT descripcion FROM Lineas",
            "SELECT descripcion FROM cat_lineas",
            "SELECT descripcion FROM departamentos"
        };
        // A query that throws, for example because its table is missing, is caught and the next
        // candidate is tried. The first query that reads all its rows ends the method. If every
        // query fails, nothing is imported and no error is reported. A failure partway through
        // leaves the rows already handled in place, and the existence check keeps the next query
        // from duplicating them.
        for (String q : linkos) {
            try (java.sql.Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String desc = rs.getString("descripcion");
                    if (desc == null || desc.trim().isEmpty()) continue;
                    // The description is trimmed and uppercased before the lookup, so " Tornillos"
                    // and "TORNILLOS" map to one entry.
                    desc = desc.trim().toUpperCase();
                    // A Classification is built only for descriptions that no clasificacion row
                    // already has. The object is not kept afterwards.
                    if (db.selectByColumn("clasificacion", "descripcion", desc).isEmpty()) {
                        new Classification(desc);
                    }
                }
                // This return is inside the try, so it runs only after the whole result set has
                // been read without error.
                return;
            } catch (Exception e) { /* try next */ }
        }
    }

    /**
     * Importa marcas desde Control 2000.
     */
    public static void importBrands(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Same first-success fallback as importLines, checked against the local marca table.
        String[] linkos = {
            "SELECT descripcion FROM Marcas",
            "SELECT descripcion FROM cat_marcas"
        };
        for (String q : linkos) {
            try (java.sql.Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String desc = rs.getString("descripcion");
                    if (desc == null || desc.trim().isEmpty()) continue;
                    desc = desc.trim().toUpperCase();
                    if (db.selectByColumn("marca", "descripcion", desc).isEmpty()) {
                        new Marca(desc);
                    }
                }
                return;
            } catch (Exception e) { /* try next */ }
        }
    }

    /**
     * Importa proveedores desde Control 2000.
     */
    public static void importSuppliers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The third query aliases nombre to razon_social, so the loop reads the same column name
        // whichever table answers.
        String[] linkos = {
            "SELECT razon_social, rfc, telefono, email FROM Proveedores",
            "SELECT razon_social, rfc, telefono, email FROM cat_proveedores",
            "SELECT nombre AS razon_social, rfc, telefono, email FROM proveed"
        };
        for (String q : linkos) {
            try (java.sql.Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("razon_social");
                    if (nombre == null || nombre.trim().isEmpty()) continue;
                    nombre = nombre.trim().toUpperCase();
                    // Suppliers are de-duplicated only by their uppercased name against
                    // proveedor.nombre.
                    if (db.selectByColumn("proveedor", "nombre", nombre).isEmpty()) {
                        String tel = "";
                        // Each optional column is read in its own try, and a read error or SQL
                        // NULL leaves an empty string instead of aborting the row.
                        try { tel = rs.getString("telefono"); } catch (Exception e) {}
                        if (tel == null) tel = "";
                        String email = "";
                        try { email = rs.getString("email"); } catch (Exception e) {}
                        if (email == null) email = "";
                        String rfc = "";
                        try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                        if (rfc == null) rfc = "";
                        // Single quotes are doubled so a name like O'NEIL stays inside its SQL
                        // literal. The RFC has no column of its own and is stored in comentario
                        // after the prefix "RFC: ".
                        db.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ("
                            + "'" + nombre.replace("'", "''") + "', "
                            + "'" + email.replace("'", "''") + "', "
                            + "'" + tel.replace("'", "''") + "', "
                            + "'RFC: " + rfc.replace("'", "''") + "')");
                    }
                }
                return;
            } catch (Exception e) { /* try next */ }
        }
    }

    /**
     * Importa clientes desde Control 2000.
     */
    public static void importClients(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // These queries fall back in the same way as importSuppliers, with the third aliasing
        // nombre to razon_social.
        String[] linkos = {
            "SELECT razon_social, rfc, telefono, email, direccion, limite_credito, dias_credito FROM Clientes",
            "SELECT razon_social, rfc, telefono, email, direccion, limite_credito, dias_credito FROM cat_clientes",
            "SELECT nombre AS razon_social, rfc, telefono, email, direccion, limite_credito, dias_credito FROM clientes"
        };
        for (String q : linkos) {
            try (java.sql.Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("razon_social");
                    if (nombre == null || nombre.trim().isEmpty()) continue;
                    nombre = nombre.trim().toUpperCase();
                    if (db.selectByColumn("cliente", "nombre", nombre).isEmpty()) {
                        String tel = "";
                        try { tel = rs.getString("telefono"); } catch (Exception e) {}
                        if (tel == null) tel = "";
                        String email = "";
                        try { email = rs.getString("email"); } catch (Exception e) {}
                        if (email == null) email = "";
                        String rfc = "";
                        try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                        if (rfc == null) rfc = "";
                        String direccion = "";
                        try { direccion = rs.getString("direccion"); } catch (Exception e) {}
                        if (direccion == null) direccion = "";
                        float credito = 0f;
                        // getFloat returns 0 for SQL NULL, so a missing credit limit reads as 0.
                        try { credito = rs.getFloat("limite_credito"); } catch (Exception e) {}
                        int diasCredito = 0;
                        try { diasCredito = rs.getInt("dias_credito"); } catch (Exception e) {}
                        // A limit of zero or less marks credit as unlimited: limite_credito 0
                        // gives creditoIlim 1, while 5000 gives 0 and keeps 5000 as the limit.
                        int creditoIlim = (credito <= 0) ? 1 : 0;
                        // The starting balance is 0, the zone is 1, points are 0 and disabled.
                        // Credit days are kept only inside comentario, giving text such as "RFC: X
                        // | Días: 30".
                        db.executeStatement("INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ("
                            + "'" + nombre.replace("'", "''") + "', "
                            + "'" + tel.replace("'", "''") + "', "
                            + "'" + email.replace("'", "''") + "', "
                            + "0, "
                            + "'" + direccion.replace("'", "''") + "', "
                            + "'RFC: " + rfc.replace("'", "''") + " | Días: " + diasCredito + "', "
                            + "1, 0, "
                            + credito + ", "
                            + creditoIlim + ", "
                            + "0)");
                    }
                }
                return;
            } catch (Exception e) { /* try next */ }
        }
    }

    /**
     * Importa productos desde Control 2000.
     */
    public static void importProducts(Connection conn, String defaultUnidad) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Brands and categories are loaded once before the loop, so entries created during this
        // call are not seen here.
        List<Marca> marcas = (new Marca()).listar();
        List<Classification> categorias = (new Classification()).findAllDistinct();

        // COALESCE takes the first non-null value. A category falls back to the line code and then
        // to GENERAL, cost to the average cost, then the last cost, then 1.0, each price to 0.0
        // and the unit to PIEZA. Only rows with estatus 'A', '1' or NULL are read; the cast lets
        // either a text or a numeric estatus column compare.
        String query = "SELECT "
                + "a.cve_articulo AS CODIGO, "
                + "a.descripcion AS NOMBRE, "
                + "COALESCE(l.descripcion, a.cve_linea, 'GENERAL') AS CATEGORIA, "
                + "COALESCE(m.descripcion, a.cve_marca, 'GENERICA') AS MARCA, "
                + "COALESCE(a.costo_promedio, a.ultimo_costo, 1.0) AS COSTO, "
                + "COALESCE(a.precio1, 0.0) AS PRECIO1, "
                + "COALESCE(a.precio2, 0.0) AS PRECIO2, "
                + "COALESCE(a.precio3, 0.0) AS PRECIO3, "
                + "COALESCE(a.precio4, 0.0) AS PRECIO4, "
                + "COALESCE(a.precio5, 0.0) AS PRECIO5, "
                + "COALESCE(a.existencia, 0.0) AS EXISTENCIA, "
                + "COALESCE(a.cve_unidad, 'PIEZA') AS UNIDAD "
                + "FROM Articulos a "
                + "LEFT JOIN Lineas l ON a.cve_linea = l.cve_linea "
                + "LEFT JOIN Marcas m ON a.cve_marca = m.cve_marca "
                + "WHERE CAST(a.estatus AS VARCHAR(50)) IN ('A', '1') OR a.estatus IS NULL";

        // Unlike the other imports, this query has no fallback tables, and a failure propagates to
        // the caller as SQLException.
        try (java.sql.Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    String barcode = AppUtils.cleanCode(rs.getString("CODIGO"));
                    String nombre = rs.getString("NOMBRE");
                    // Rows with an empty cleaned code or a blank name are skipped.
                    if (barcode.isEmpty() || nombre == null || nombre.trim().isEmpty()) continue;
                    nombre = nombre.trim().toUpperCase();

                    String marcaNombre = rs.getString("MARCA");
                    // Brand id 1 is used when no loaded brand matches. The match is a
                    // case-insensitive comparison of the trimmed name, and the first match wins.
                    int marcaId = 1;
                    if (marcaNombre != null && !marcaNombre.trim().isEmpty()) {
                        for (Marca mk : marcas) {
                            if (mk.getDescripcion().equalsIgnoreCase(marcaNombre.trim())) {
                                marcaId = mk.getId();
                                break;
                            }
                        }
                    }

                    String catNombre = rs.getString("CATEGORIA");
                    // Categories are resolved the same way, with id 1 as the fallback.
                    int catId = 1;
                    if (catNombre != null && !catNombre.trim().isEmpty()) {
                        for (Classification c : categorias) {
                            if (c.getDescripcion().equalsIgnoreCase(catNombre.trim())) {
                                catId = c.getId();
                                break;
                            }
                        }
                    }

                    float costo = 0f;
                    try { costo = rs.getFloat("COSTO"); } catch (Exception e) {}
                    // A cost of zero or less, or one that could not be read, becomes 1, so the
                    // purchase price and the derived sale price are never zero.
                    if (costo <= 0) costo = 1f;
                    float existencia = 0f;
                    try { existencia = rs.getFloat("EXISTENCIA"); } catch (Exception e) {}
                    String unidad = rs.getString("UNIDAD");
                    // The SQL already replaces a NULL unit with PIEZA, so this branch handles only
                    // blank text: it uses defaultUnidad when given and PIEZA otherwise.
                    if (unidad == null || unidad.trim().isEmpty())
                        unidad = (defaultUnidad != null && !defaultUnidad.isEmpty()) ? defaultUnidad : "PIEZA";
                    else
                        unidad = unidad.trim().toUpperCase();

                    // Products are matched by barcode. A new product is inserted with fixed
                    // defaults for every field the source does not supply, and insert() provides
                    // its id.
                    ArrayList<String[]> existe = db.selectByColumn("producto", "codigo_barras", barcode);
                    int idProducto;
                    if (existe.isEmpty()) {
                        Producto p = new Producto(barcode, "", new Marca(marcaId, ""), new Classification(catId, ""),
                                nombre, existencia, costo, 5.0f, false, "", false, 10.0f,
                                AppUtils.currentDate(), false, true, false, 0, false, false, false, false, false, 1,
                                "", "", false, false, 0.0f, "", "", 0.0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                        idProducto = p.insert();
                    } else {
                        // For an existing product, the first column of the first matching row is
                        // parsed as the id. Only cost, stock and the update timestamp change;
                        // name, brand and category stay as they were.
                        idProducto = Integer.parseInt(existe.get(0)[0]);
                        db.executeStatement("UPDATE producto SET precio_compra = " + costo + ", existencia = " + existencia + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idProducto);
                    }

                    // A non-positive id skips all the price steps for this row.
                    if (idProducto <= 0) continue;

                    // Precio compra
                    ArrayList<String[]> preciosCompra = db.selectByColumn("precio_compra", "id_producto", String.valueOf(idProducto));
                    // A purchase price row is created only when the product has none. An existing
                    // row is left with its old cost, even though producto.precio_compra was just
                    // updated.
                    if (preciosCompra.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(idProducto, 1, unidad, costo, 1.0f, 0.0f, 0.0f, 0.0f);
                        pc.insert();
                    }

                    // Precios de venta (precio1 - precio5)
                    float precio1 = rs.getFloat("PRECIO1");
                    // A missing first price becomes a 25% markup on cost; for example, a cost of
                    // 8.00 gives a price of 10.00.
                    if (precio1 <= 0) precio1 = costo * 1.25f;

                    // Price levels 1 to 5 are walked in order. Level 1 is always written, and
                    // levels 2 to 5 are skipped when they are zero or equal to precio1. With
                    // prices 10, 10, 9, the second level is skipped and the third is written as
                    // "PIEZA MEDIO MAYOREO" at 9.
                    for (int p = 1; p <= 5; p++) {
                        float preciop = rs.getFloat("PRECIO" + p);
                        if (p == 1 && preciop <= 0) preciop = precio1;
                        if (preciop <= 0) continue;
                        if (p > 1 && preciop == precio1) continue;

                        // The label comes from the unit and the level; level 5 gets just the
                        // number, for example "PIEZA 5".
                        String tipo = (p == 1) ? unidad :
                                     (p == 2) ? unidad + " MAYOREO" :
                                     (p == 3) ? unidad + " MEDIO MAYOREO" :
                                     (p == 4) ? unidad + " DISTRIBUIDOR" :
                                     unidad + " " + p;

                        // An existing sale price is found by product id and label, so a product
                        // whose unit changes between imports gets new rows instead of updated
                        // ones.
                        ArrayList<String[]> existePresenta = db.queryRowsWithParams(
                            "SELECT * FROM precio_venta WHERE id_producto = " + idProducto
                            + " AND tipo = '" + tipo.replace("'", "''") + "'", null);
                        if (existePresenta.isEmpty()) {
                            // The level number p is passed to the new sale price along with its
                            // label.
                            ProductoPresentacion pv = new ProductoPresentacion(idProducto, p, tipo, preciop, 1.0f, false, false, 0.0f);
                            pv.insert();
                        } else {
                            // An existing label only has its price replaced with the value from
                            // the source.
                            db.executeStatement("UPDATE precio_venta SET precio = " + preciop
                                + " WHERE id_producto = " + idProducto
                                + " AND tipo = '" + tipo.replace("'", "''") + "'");
                        }
                    }
                }
            }
        }
    }
}
