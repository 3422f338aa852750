/*
 * Copies categories, suppliers, clients and products from a Tiendatek SQLite file into the
 * application's database, reached through DatabaseConnectionManager. A caller opens the source
 * with openSqlite and passes that connection to each import method; none of them closes it.
 * Categories, suppliers and clients are matched by trimmed upper-case name and inserted only when
 * absent, trying an English-named schema first and a Spanish-named one second. Products are
 * matched by normalized barcode, inserted or updated, and then given a purchase price and a sale
 * price row. Product classifications come from a list loaded once at the start, so categories
 * should be imported before products.
 */
package vista.productos.importacion;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public class TiendatekImporter {

    private static final Logger logger = Logger.getLogger(TiendatekImporter.class.getName());

    /**
     * Trims the path, checks that the file exists, loads the SQLite JDBC driver class and builds a
     * jdbc:sqlite URL from the absolute path. A null or blank path raises
     * IllegalArgumentException, and a missing file raises a plain Exception naming the untrimmed
     * path. The caller must close the returned connection.
     */
    public static Connection openSqlite(String path) throws Exception {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("La ruta del archivo SQLite de Tiendatek es requerida.");
        }
        File file = new File(path.trim());
        if (!file.exists()) {
            throw new Exception("El archivo de base de datos no existe: " + path);
        }
        Class.forName("org.sqlite.JDBC");
        String jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
        return DriverManager.getConnection(jdbcUrl);
    }

    /**
     * Tries each candidate query in order, and the first one that gets through all its rows ends
     * the method. Any exception, from a missing table or from a call made mid-loop, moves on to
     * the next query; rows inserted before the failure are not inserted again, because of the
     * existence check. If every query fails, the method returns without any signal.
     */
    public static void importCategories(Connection sqliteConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT name FROM categories",
            "SELECT nombre AS name FROM categorias"
        };

        for (String q : queries) {
            try (Statement stmt = sqliteConn.createStatement();
                 ResultSet rs = stmt.executeQuery(q)) {
                while (rs.next()) {
                    String categoryName = rs.getString("name");
                    // Null or blank names are skipped; the rest are compared and stored in trimmed
                    // upper case, so " pan " and "PAN" count as one category.
                    if (categoryName == null || categoryName.trim().isEmpty()) continue;
                    String upperName = categoryName.trim().toUpperCase();

                    ArrayList<String[]> existing = dbManager.selectByColumn("clasificacion", "descripcion", upperName);
                    // A Classification is built from the name only when no clasificacion row
                    // already has this description; the instance is not kept.
                    if (existing.isEmpty()) {
                        new Classification(upperName);
                    }
                }
                return; // Éxito
            } catch (Exception e) {
                // Sigue con el siguiente query candidato
            }
        }
    }

    /**
     * Uses the same two-query fallback as importCategories, on suppliers and then proveedores. A
     * supplier is inserted only when no proveedor row has its upper-case name, with an empty email
     * and comment.
     */
    public static void importSuppliers(Connection sqliteConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT name, phone FROM suppliers",
            "SELECT nombre AS name, telefono AS phone FROM proveedores"
        };

        for (String q : queries) {
            try (Statement stmt = sqliteConn.createStatement();
                 ResultSet rs = stmt.executeQuery(q)) {
                while (rs.next()) {
                    String supplierName = rs.getString("name");
                    if (supplierName == null || supplierName.trim().isEmpty()) continue;
                    String upperName = supplierName.trim().toUpperCase();

                    ArrayList<String[]> existing = dbManager.selectByColumn("proveedor", "nombre", upperName);
                    if (existing.isEmpty()) {
                        String phone = "";
                        // A missing or null phone becomes an empty string, so the replace below
                        // never receives null.
                        try { phone = rs.getString("phone"); } catch (Exception ignored) {}
                        if (phone == null) phone = "";

                        // Single quotes in the name and phone are doubled, so they stay inside
                        // their SQL string literals.
                        String sql = "INSERT INTO proveedor (nombre, email, telefono, comentario) "
                                + "VALUES ('" + upperName.replace("'", "''") + "', '', '" + phone.replace("'", "''") + "', '')";
                        dbManager.executeStatement(sql);
                    }
                }
                return;
            } catch (Exception e) {
                // Sigue con el siguiente fallback
            }
        }
    }

    /**
     * Uses the same fallback on clients and then clientes. New clients get an empty email, address
     * and comment, zone 1, zero points and points disabled, along with the source balance and
     * credit limit.
     */
    public static void importClients(Connection sqliteConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT name, phone, credit_limit, balance FROM clients",
            "SELECT nombre AS name, telefono AS phone, limite AS credit_limit, saldo AS balance FROM clientes"
        };

        for (String q : queries) {
            try (Statement stmt = sqliteConn.createStatement();
                 ResultSet rs = stmt.executeQuery(q)) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    if (name == null || name.trim().isEmpty()) continue;
                    String upperName = name.trim().toUpperCase();

                    ArrayList<String[]> existing = dbManager.selectByColumn("cliente", "nombre", upperName);
                    if (existing.isEmpty()) {
                        String phone = "";
                        try { phone = rs.getString("phone"); } catch (Exception ignored) {}
                        if (phone == null) phone = "";

                        float limit = 0;
                        try { limit = rs.getFloat("credit_limit"); } catch (Exception ignored) {}
                        float balance = 0;
                        try { balance = rs.getFloat("balance"); } catch (Exception ignored) {}

                        // A limit of zero or less marks the credit as unlimited. For example, a
                        // limit of 0 gives 1, and a limit of 500 gives 0, with 500 still stored as
                        // limite_credito.
                        int unlimited = (limit <= 0) ? 1 : 0;

                        String sql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, "
                                + "comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) "
                                + "VALUES ('" + upperName.replace("'", "''") + "', '" + phone.replace("'", "''") + "', "
                                + "'', " + balance + ", '', '', 1, 0, " + limit + ", " + unlimited + ", 0)";
                        dbManager.executeStatement(sql);
                    }
                }
                return;
            } catch (Exception e) {
                // Continúa
            }
        }
    }

    /**
     * Unlike the other imports, this reads one fixed query and lets its SQLException escape,
     * stopping at the failing row; rows written before that stay written. defaultUnit is the sale
     * unit for non-bulk products.
     */
    public static void importProducts(Connection sqliteConn, String defaultUnit) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        Classification internalClassification = new Classification();
        // Loaded once before the loop, so classifications created later in this call are not seen
        // by the matching below.
        List<Classification> existingClasses = internalClassification.findAllDistinct();

        // Defaults are set in SQL. A null or empty barcode falls back to the product id as text, a
        // missing category to GENERAL, cost to 1.0, price and stock to 0, bulk to 0 and active to
        // 1.
        String query = "SELECT p.id, "
                + "COALESCE(NULLIF(p.barcode, ''), CAST(p.id AS TEXT)) AS CODIGO, "
                + "p.name AS NOMBRE, "
                + "COALESCE(c.name, 'GENERAL') AS CATEGORIA, "
                + "COALESCE(p.cost, 1.0) AS COSTO, "
                + "COALESCE(p.price, 0.0) AS PRECIO_VENTA, "
                + "COALESCE(p.stock, 0.0) AS EXISTENCIA, "
                + "COALESCE(p.is_bulk, 0) AS A_GRANEL, "
                + "COALESCE(p.active, 1) AS ACTIVO "
                + "FROM products p "
                + "LEFT JOIN categories c ON p.category_id = c.id";

        try (Statement stmt = sqliteConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String codigoCrudo = rs.getString("CODIGO");
                String nombreCrudo = rs.getString("NOMBRE");
                String codigo = AppUtils.normalizeCode(codigoCrudo);
                // Rows whose normalized code is empty, or whose name is null or blank, are
                // skipped. The code is the key used to find existing products.
                if (codigo.isEmpty() || nombreCrudo == null || nombreCrudo.trim().isEmpty()) continue;
                String nombre = nombreCrudo.trim().toUpperCase();

                String nombreCategoria = rs.getString("CATEGORIA");
                // Id 1 is the fallback when the trimmed category name matches no loaded
                // description, compared without regard to case.
                int targetIdClasificacion = 1;
                if (nombreCategoria != null && !nombreCategoria.trim().isEmpty()) {
                    for (Classification cls : existingClasses) {
                        if (cls.getDescription().equalsIgnoreCase(nombreCategoria.trim())) {
                            targetIdClasificacion = cls.getId();
                            break;
                        }
                    }
                }

                float costo = 0;
                try { costo = rs.getFloat("COSTO"); } catch (Exception ignored) {}
                // A non-positive cost is raised to 1.0, so a cost of 0 or -3 is stored as 1.0 and
                // the prices below derive from it.
                if (costo <= 0) costo = 1.0f;

                float existencia = 0;
                try { existencia = rs.getFloat("EXISTENCIA"); } catch (Exception ignored) {}

                int aGranelInt = 0;
                try { aGranelInt = rs.getInt("A_GRANEL"); } catch (Exception ignored) {}

                // Each label is tried in turn when the previous one fails. If none can be read,
                // the value stays -1, which leaves is_servicio out of the update below and makes a
                // new product a non-service.
                int esServicioInt = -1;
                try { esServicioInt = rs.getInt("ES_SERVICIO"); } catch (Exception ignored1) {
                    try { esServicioInt = rs.getInt("is_service"); } catch (Exception ignored2) {
                        try { esServicioInt = rs.getInt("servicio"); } catch (Exception ignored3) {}
                    }
                }

                int activoInt = 1;
                try { activoInt = rs.getInt("ACTIVO"); } catch (Exception ignored) {}
                // Only an ACTIVO of exactly 1 makes the product visible; 0 or any other number
                // hides it.
                boolean visible = (activoInt == 1);

                // Bulk items sell by KG, and others use defaultUnit, or PIEZA when it is null or
                // empty. This unit keys both the purchase price row and the sale price row.
                String tipoVenta = (aGranelInt == 1) ? "KG" : (defaultUnit != null && !defaultUnit.isEmpty() ? defaultUnit : "PIEZA");

                // Verificar existencia
                ArrayList<String[]> existingProds = dbManager.selectByColumn("producto", "codigo_barras", codigo);

                int productId;
                // A new product is inserted with the source stock, cost, bulk, visibility and
                // service flag, brand 1 and the matched classification. insert() returns the id
                // used for the prices.
                if (existingProds.isEmpty()) {
                    Producto prod = new Producto(
                        codigo,
                        "",
                        new Marca(1, ""),
                        new Classification(targetIdClasificacion, ""),
                        nombre,
                        existencia,
                        costo,
                        5.0f,
                        false,
                        "",
                        aGranelInt == 1,
                        10.0f,
                        AppUtils.currentTimestamp(),
                        false,
                        visible,
                        false,
                        0,
                        false,
                        esServicioInt == 1,
                        false,
                        false,
                        false,
                        1,
                        "",
                        "",
                        false,
                        false,
                        0.0f,
                        "",
                        "",
                        0.0f,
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
                    productId = prod.insert();
                } else {
                    // For an existing product, the first column of the first matching row is
                    // parsed as its id. Only cost, stock, bulk, visibility, the service flag when
                    // it is known, and the update time are overwritten; the name and
                    // classification keep their current values.
                    productId = Integer.parseInt(existingProds.get(0)[0]);
                    String updSql = "UPDATE producto SET precio_compra = " + costo
                            + ", existencia = " + existencia
                            + ", granel = " + aGranelInt
                            + (esServicioInt >= 0 ? ", is_servicio = " + esServicioInt : "")
                            + ", visible = " + (visible ? 1 : 0)
                            + ", fecha_actualizado = CURRENT_TIMESTAMP"
                            + " WHERE id = " + productId;
                    dbManager.executeStatement(updSql);
                }

                // A non-positive id skips both price steps.
                if (productId > 0) {
                    // Insert purchase price if missing
                    ArrayList<String[]> existingPrices = dbManager.selectByColumn("precio_compra", "id_producto", productId + "");
                    // A purchase price is added only when the product has none for any unit. An
                    // existing row therefore keeps its old cost, even though
                    // producto.precio_compra was just updated.
                    if (existingPrices.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(
                            productId, 1, tipoVenta, costo,
                            1.0f, 0.0f, 0.0f, 0.0f
                        );
                        pc.insert();
                    }

                    // Insert or update sale price
                    float precioVenta = 0;
                    try { precioVenta = rs.getFloat("PRECIO_VENTA"); } catch (Exception ignored) {}
                    // A missing or non-positive sale price defaults to a 25% markup on cost: a
                    // cost of 8.0 gives 10.0, and the fallback cost of 1.0 gives 1.25.
                    if (precioVenta <= 0) precioVenta = costo * 1.25f;

                    String presQuery = "SELECT * FROM precio_venta WHERE id_producto = " + productId
                            + " AND tipo = '" + tipoVenta.replace("'", "''") + "'";
                    List<String[]> presRes = dbManager.queryRowsWithParams(presQuery, (List) null);
                    // The sale price row is keyed by product and unit. It is inserted when absent,
                    // and otherwise its price is overwritten on every run.
                    if (presRes.isEmpty()) {
                        ProductoPresentacion pres = new ProductoPresentacion(
                            productId, 1, tipoVenta, precioVenta, 1.0f, false, false, 0.0f
                        );
                        pres.insert();
                    } else {
                        String updPresSql = "UPDATE precio_venta SET precio = " + precioVenta
                                + " WHERE id_producto = " + productId
                                + " AND tipo = '" + tipoVenta.replace("'", "''") + "'";
                        dbManager.executeStatement(updPresSql);
                    }
                }
            }
        }
    }
}
