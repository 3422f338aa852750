/*
 * Copies catalog data from another MariaDB or SQLite database into the local store reached through
 * DatabaseConnectionManager. The two open methods return a connection that the caller owns and
 * must close, and that connection is passed to each import method. Each import method tries a
 * fixed list of SELECT variants in order, one per known source schema, and uses the first that
 * succeeds. Names are trimmed and uppercased and then checked against existing local rows, so a
 * second run skips records it already added. Products are the exception: existing ones are updated
 * by barcode, and their purchase price, sale price and stock rows are created or refreshed.
 */
package vista.productos.importacion;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
 * Utilidades para importar datos desde otras bases (MariaDB y SQLite) hacia iTPV.
 */
public class DatabaseImporter {

    /**
     * Used in one place only, to report a failed stock update without stopping the product import.
     */
    private static final Logger logger = Logger.getLogger(DatabaseImporter.class.getName());

    /**
     * Crea una conexión a MariaDB usando valores por defecto para los parámetros vacíos.
     */
    public static Connection openMariaDbConnection(String host, String port, String dbName, String user, String password) throws SQLException {
        // Blank or null arguments fall back to defaults after trimming, so a host of " db1 "
        // becomes "db1" and a null port becomes 3306.
        String h = (host == null || host.trim().isEmpty()) ? "localhost" : host.trim();
        String p = (port == null || port.trim().isEmpty()) ? "3306" : port.trim();
        String db = (dbName == null || dbName.trim().isEmpty()) ? "itpv" : dbName.trim();
        String u = (user == null || user.trim().isEmpty()) ? "root" : user.trim();
        // The password is never trimmed; only null is replaced.
        String pwd = (password == null) ? "" : password;

        try {
            // If the driver class is missing, the error is ignored here, and getConnection then
            // fails with an SQLException because no registered driver accepts the URL.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (Exception ignore) {}

        // connectTimeout is in milliseconds, so an unreachable server fails after about five
        // seconds rather than hanging.
        String url = "jdbc:mariadb://" + h + ":" + p + "/" + db
                + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";

        // The caller owns the returned connection and must close it; none of the import methods
        // close it.
        return DriverManager.getConnection(url, u, pwd);
    }

    /**
     * Crea una conexión a un archivo SQLite existente.
     */
    public static Connection openSqliteConnection(String sqlitePath) throws Exception {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception ignore) {}

        File dbFile = new File(sqlitePath);
        // The file must already exist, because the SQLite driver would otherwise create a new
        // empty database at that path and every import query would fail.
        if (!dbFile.exists()) {
            throw new Exception("El archivo de base de datos no existe: " + sqlitePath);
        }
        // Construimos el URL simple para sqlite-jdbc
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        // As with MariaDB, the caller must close this connection.
        return DriverManager.getConnection(url);
    }

    /**
     * Extrae y normaliza las clasificaciones de los sistemas origen.
     */
    public static void importClassifications(Connection extConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();

        // The queries cover source schemas that use categorias or familias, with either a
        // descripcion or a nombre column, or that keep the category as text on articulos. Only the
        // first query that runs is used.
        String[] queries = {
                "SELECT descripcion FROM categorias",
                "SELECT nombre FROM categorias",
                "SELECT nombre FROM familias",
                "SELECT descripcion FROM familias",
                "SELECT DISTINCT categoria FROM articulos WHERE categoria IS NOT NULL AND categoria != ''",
                "SELECT DISTINCT familia FROM articulos WHERE familia IS NOT NULL AND familia != ''"
        };

        // A query on a table or column the source lacks throws and falls to the catch below. If
        // every query fails, the method returns and imports nothing.
        for (String sql : queries) {
            try (Statement stmt = extConn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    String desc = rs.getString(1);
                    if (desc == null || desc.trim().isEmpty()) continue;

                    // Normalizing first makes " bebidas " and "Bebidas" both become "BEBIDAS", so
                    // they count as one classification.
                    desc = desc.trim().toUpperCase();

                    // Validar si ya existe en iTPV
                    List<String[]> existing = dbManager.selectByColumn("clasificacion", "descripcion", desc);
                    if (existing.isEmpty()) {
                        // Se crea la clasificación con la descripción normalizada
                        new Classification(desc);
                    }
                }
                // Any exception while reading rows also moves on to the next query, which may
                // re-read the same names. The existence check above stops duplicates in that case.
                return; // Si la consulta tuvo éxito, salimos del bucle
            } catch (Exception ignore) {
                // Se intenta la siguiente consulta
            }
        }
    }

    /**
     * Extrae y normaliza los proveedores de los sistemas origen.
     */
    public static void importSuppliers(Connection extConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();

        // The variants differ only in the tax-id column. The last one gives an empty tax id for
        // sources that have neither rfc nor cif.
        String[] queries = {
                "SELECT nombre, telefono, email, direccion, rfc FROM proveedores",
                "SELECT nombre, telefono, email, direccion, cif FROM proveedores",
                "SELECT nombre, telefono, email, direccion, '' AS rfc FROM proveedores"
        };

        for (String sql : queries) {
            try (Statement stmt = extConn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    String name = rs.getString("nombre");
                    if (name == null || name.trim().isEmpty()) continue;
                    // The uppercased name is the duplicate key, matched exactly against
                    // proveedor.nombre.
                    name = name.trim().toUpperCase();

                    // Validar si ya existe en iTPV
                    List<String[]> existing = dbManager.selectByColumn("proveedor", "nombre", name);
                    if (existing.isEmpty()) {
                        String phone = "";
                        // Each optional column is read on its own, so a missing or null value
                        // becomes an empty string without losing the row.
                        try { phone = rs.getString("telefono"); } catch (Exception e) {}
                        if (phone == null) phone = "";

                        String mail = "";
                        try { mail = rs.getString("email"); } catch (Exception e) {}
                        if (mail == null) mail = "";

                        String taxId = "";
                        try { taxId = rs.getString(5); } catch (Exception e) {} // columna 5: rfc o cif según la consulta
                        if (taxId == null) taxId = "";

                        // Realizar INSERT directamente vía executeStatement de iTPV
                        String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + name.replace("'", "''") + "', '"
                                + mail.replace("'", "''") + "', '"
                                + phone.replace("'", "''") + "', 'RFC: "
                                + taxId.replace("'", "''") + "')";
                        // Doubling each single quote keeps names such as O'Neil inside the SQL
                        // literal. The tax id goes into the comment column with an "RFC: " prefix,
                        // even when it came from cif or is empty.
                        dbManager.executeStatement(insertSql);
                    }
                }
                // Returning here stops the fallback queries from running again after one has
                // worked.
                return;
            } catch (Exception ignore) {}
        }
    }

    /**
     * Extrae y normaliza los clientes de los sistemas origen con sus límites de crédito.
     */
    public static void importCustomers(Connection extConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();

        // The later variants put zero in place of the credit limit and balance for sources that
        // lack those columns. The third variant maps cif to rfc so the reading code below can stay
        // the same.
        String[] queries = {
                "SELECT nombre, telefono, email, direccion, rfc, limite_credito, saldo FROM clientes",
                "SELECT nombre, telefono, email, direccion, rfc, 0 AS limite_credito, 0 AS saldo FROM clientes",
                "SELECT nombre, telefono, email, direccion, cif AS rfc, 0 AS limite_credito, 0 AS saldo FROM clientes",
                "SELECT nombre, telefono, email, direccion, '' AS rfc, 0 AS limite_credito, 0 AS saldo FROM clientes"
        };

        for (String sql : queries) {
            try (Statement stmt = extConn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    String name = rs.getString("nombre");
                    if (name == null || name.trim().isEmpty()) continue;
                    name = name.trim().toUpperCase();

                    // Validar si ya existe en iTPV
                    List<String[]> existing = dbManager.selectByColumn("cliente", "nombre", name);
                    if (existing.isEmpty()) {
                        String phone = "";
                        try { phone = rs.getString("telefono"); } catch (Exception e) {}
                        if (phone == null) phone = "";

                        String mail = "";
                        try { mail = rs.getString("email"); } catch (Exception e) {}
                        if (mail == null) mail = "";

                        String address = "";
                        try { address = rs.getString("direccion"); } catch (Exception e) {}
                        if (address == null) address = "";

                        String taxId = "";
                        try { taxId = rs.getString("rfc"); } catch (Exception e) {}
                        if (taxId == null) taxId = "";

                        float creditLimit = 0f;
                        try { creditLimit = rs.getFloat("limite_credito"); } catch (Exception e) {}

                        float saldo = 0f;
                        try { saldo = rs.getFloat("saldo"); } catch (Exception e) {}

                        // A limit of zero or less marks the customer as unlimited. For example,
                        // 500 gives 0 and 0 gives 1.
                        int ilimitado = (creditLimit <= 0) ? 1 : 0;

                        // New customers always get zone 1, zero points and points disabled. The
                        // float values are written with Java's default float-to-text form, so 1500
                        // is written as 1500.0.
                        String insertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('"
                                + name.replace("'", "''") + "', '"
                                + phone.replace("'", "''") + "', '"
                                + mail.replace("'", "''") + "', "
                                + saldo + ", '"
                                + address.replace("'", "''") + "', 'RFC: "
                                + taxId.replace("'", "''") + "', 1, 0, "
                                + creditLimit + ", "
                                + ilimitado + ", 0)";
                        dbManager.executeStatement(insertSql);
                    }
                }
                // As in the other imports, the first query that works ends the method.
                return;
            } catch (Exception ignore) {}
        }
    }

    /**
     * Extrae y normaliza los artículos de los sistemas origen y los inserta o actualiza en iTPV.
     */
    public static void importProducts(Connection extConn, String tipoPrecio) throws Exception {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // Local classifications are loaded once, before any rows are read. Category names can only
        // match classifications that already exist at this point.
        List<Classification> localClassifications = new Classification().findAllDistinct();

        // The COALESCE defaults are GENERAL for the category, 1.0 for cost and 0 for sale price
        // and stock. Queries without a category join always use GENERAL.
        String[] queries = {
                "SELECT a.codigo, a.descripcion AS nombre, COALESCE(c.descripcion, 'GENERAL') AS categoria, COALESCE(a.precio_compra, 1.0) AS costo, COALESCE(a.precio_venta, 0) AS pvp, COALESCE(a.existencias, 0) AS stock FROM articulos a LEFT JOIN categorias c ON a.id_categoria = c.id",
                "SELECT a.codigo, a.articulo AS nombre, COALESCE(c.nombre, 'GENERAL') AS categoria, COALESCE(a.costo, 1.0) AS costo, COALESCE(a.precio, 0) AS pvp, COALESCE(a.stock, 0) AS stock FROM articulos a LEFT JOIN categorias c ON a.id_categoria = c.id",
                "SELECT codigo, descripcion AS nombre, 'GENERAL' AS categoria, COALESCE(precio_compra, 1.0) AS costo, COALESCE(precio_venta, 0) AS pvp, COALESCE(existencias, 0) AS stock FROM articulos",
                "SELECT codigo, articulo AS nombre, 'GENERAL' AS categoria, COALESCE(costo, 1.0) AS costo, COALESCE(pvp, 0) AS pvp, COALESCE(stock, 0) AS stock FROM articulos",
                "SELECT codigobarras AS codigo, descripcion AS nombre, 'GENERAL' AS categoria, COALESCE(costo, 1.0) AS costo, COALESCE(precio, 0) AS pvp, COALESCE(existencia, 0) AS stock FROM productos"
        };

        Statement stmt = null;
        ResultSet rs = null;

        // Unlike the other imports, only running the query is wrapped in a fallback. Once one
        // query succeeds, any error while reading rows, for example a non-numeric id in parseInt,
        // goes out to the caller.
        for (String sql : queries) {
            try {
                stmt = extConn.createStatement();
                rs = stmt.executeQuery(sql);
                break; // La consulta se ejecutó correctamente
            } catch (Exception ignore) {
                // The statement from a failed attempt is closed before the next variant is tried,
                // so only one statement stays open.
                if (stmt != null) {
                    try { stmt.close(); } catch (Exception e) {}
                }
                stmt = null;
                rs = null;
            }
        }

        // This is reached only when all five variants fail.
        if (rs == null || stmt == null) {
            throw new Exception("No se pudo consultar la tabla de artículos/productos de iTPV.");
        }

        try {
            while (rs.next()) {
                String codigo = rs.getString("codigo");
                String nombre = rs.getString("nombre");

                codigo = AppUtils.normalizeCode(codigo);
                // A row is skipped when its normalized code is empty or its name is blank, because
                // the code is the lookup key for both inserting and updating.
                if (codigo.isEmpty() || nombre == null || nombre.trim().isEmpty()) {
                    continue;
                }

                nombre = nombre.trim().toUpperCase();

                // 1. Resolver Clasificación Mapeada
                String catName = "";
                try { catName = rs.getString("categoria"); } catch (Exception e) {}
                
                // If the category is blank or has no case-insensitive match after trimming, the
                // product falls back to classification 1.
                int classId = 1; // Clasificación por defecto
                if (catName != null && !catName.trim().isEmpty()) {
                    for (Classification lc : localClassifications) {
                        if (lc.getDescripcion().equalsIgnoreCase(catName.trim())) {
                            classId = lc.getId();
                            break;
                        }
                    }
                }

                // 2. Extraer Costo y Normalizarlo (mínimo 1.0)
                float costo = 0f;
                try { costo = rs.getFloat("costo"); } catch (Exception e) {}
                // A cost of zero or less becomes 1.0, so later prices are never based on zero. A
                // cost of 12.5 is kept as it is.
                if (costo <= 0) costo = 1.0f;

                // 3. Insertar o Recuperar Producto
                int idProducto = 0;
                // The price type chosen here names both the purchase-price and the sale-price
                // rows. It defaults to PIEZA when empty.
                String tipoRes = (tipoPrecio == null || tipoPrecio.isEmpty()) ? "PIEZA" : tipoPrecio;

                // Products are matched by barcode, not by name, so an existing product is updated
                // rather than skipped.
                List<String[]> existing = dbManager.selectByColumn("producto", "codigo_barras", codigo);
                if (existing.isEmpty()) {
                    // Crear el nuevo producto
                    Producto p = new Producto(
                            codigo,                     // codigo_barras
                            "",
                            new Marca(1, ""),           // marca por defecto
                            new Classification(classId, ""), // clasificación mapeada
                            nombre,                     // producto (nombre)
                            0f,
                            costo,                      // precio_compra
                            5.0f,
                            false,
                            "",
                            false,
                            10.0f,
                            AppUtils.currentDate(),     // fecha_creado
                            false,
                            true,
                            false,
                            0,
                            false,
                            false,
                            false,
                            false,
                            false,
                            1,
                            "",
                            "",
                            false,
                            false,
                            0f,
                            "",
                            "",
                            0f,
                            "",
                            false,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            false
                    );
                    // The id returned by insert gates steps 4 to 6. A non-positive result skips
                    // prices and stock for this row.
                    idProducto = p.insert();
                } else {
                    // Extraer el ID del producto existente para actualizarlo
                    String[] row = existing.get(0);
                    // The first column of the matched row is taken as the product id.
                    idProducto = Integer.parseInt(row[0]);

                    // Actualizar el costo del producto existente
                    dbManager.executeStatement("UPDATE producto SET precio_compra = " + costo + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idProducto);
                }

                if (idProducto > 0) {
                    // 4. Crear registro en precio_compra si aún no existe
                    List<String[]> compras = dbManager.selectByColumn("precio_compra", "id_producto", String.valueOf(idProducto));
                    if (compras.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(
                                idProducto,
                                1,
                                tipoRes,
                                costo,
                                1f,
                                0f,
                                0f,
                                0f
                        );
                        pc.insert();
                    }

                    // 5. Crear/Actualizar registro en precio_venta para el tipo de precio
                    float pvp = 0f;
                    try { pvp = rs.getFloat("pvp"); } catch (Exception e) {}
                    // With no usable sale price, the price is cost plus 25 percent. For example, a
                    // cost of 8.0 gives 10.0, and the default cost of 1.0 gives 1.25.
                    if (pvp <= 0) pvp = costo * 1.25f; // 25% por defecto

                    // Sale prices are keyed by product and type together, so other price types for
                    // the same product are left unchanged.
                    List<String[]> ventas = dbManager.queryRowsWithParams(
                            "SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + tipoRes.replace("'", "''") + "'", null);
                    if (ventas.isEmpty()) {
                        ProductoPresentacion pv = new ProductoPresentacion(
                                idProducto,
                                1,
                                tipoRes,
                                pvp,
                                1f,
                                false,
                                false,
                                0f
                        );
                        pv.insert();
                    } else {
                        // Actualizar precio de venta existente
                        dbManager.executeStatement("UPDATE precio_venta SET precio = " + pvp + " WHERE id_producto = " + idProducto + " AND tipo = '" + tipoRes.replace("'", "''") + "'");
                    }

                    // 6. Insertar Stock/Existencias
                    float stock = 0f;
                    try { stock = rs.getFloat("stock"); } catch (Exception e) {}
                    // Stock replaces the current value rather than adding to it. Zero or negative
                    // source stock leaves the local value unchanged.
                    if (stock > 0) {
                        try {
                            // La existencia local vive en producto.existencia
                            dbManager.executePrepared("UPDATE producto SET existencia = ? WHERE id = ?", stock, idProducto);
                        } catch (Exception e) {
                            // A failed stock update is only logged, and the import continues with
                            // the next row.
                            logger.log(Level.WARNING, "Error al actualizar stock iTPV: " + e.getMessage());
                        }
                    }
                }
            }
        } finally {
            // The result set and statement are closed even when a row throws, but the external
            // connection stays open for the caller.
            if (rs != null) try { rs.close(); } catch (Exception e) {}
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
        }
    }
}
