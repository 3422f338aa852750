/*
 * Imports categories, customers and products from a MariaDB source with CATEGORIES, CUSTOMERS and
 * PRODUCTS tables into the application's database, reached through DatabaseConnectionManager.
 * openMariaDb builds the source connection, which the caller passes to each import method and must
 * close. Categories and customers are matched by trimmed upper-case name and inserted only when
 * absent; any failure is logged and rethrown as IllegalStateException. Products are matched by
 * normalized code, inserted or have their cost refreshed, and then get a purchase price and a sale
 * price row for the default unit. Classifications come from a list loaded once, so categories
 * should be imported first.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

public class UnicentaImporter {

    private static final Logger logger = Logger.getLogger(UnicentaImporter.class.getName());

    /**
     * Null or blank arguments fall back to localhost, port 3306, database unicentaopos and user
     * root, and a null password becomes empty. A failure to load the driver class is ignored,
     * which leaves DriverManager to find a driver on its own; if none accepts the URL,
     * getConnection throws SQLException. connectTimeout is 5000 ms.
     */
    public static Connection openMariaDb(String host, String port, String dbName, String user, String password) throws SQLException {
        String h = (host != null && !host.trim().isEmpty()) ? host.trim() : "localhost";
        String p = (port != null && !port.trim().isEmpty()) ? port.trim() : "3306";
        String d = (dbName != null && !dbName.trim().isEmpty()) ? dbName.trim() : "unicentaopos";
        String u = (user != null && !user.trim().isEmpty()) ? user.trim() : "root";
        String pass = (password != null) ? password : "";

        try {
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (Exception ignored) {}

        String url = "jdbc:mariadb://" + h + ":" + p + "/" + d
                + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        return DriverManager.getConnection(url, u, pass);
    }

    /**
     * Runs a single query with no fallback. Any exception, including one raised mid-loop, is
     * logged and rethrown as IllegalStateException, so categories created before it remain.
     */
    public static void importUnicentaCategories(Connection mariaConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String q = "SELECT NAME FROM CATEGORIES";
        try (Statement stmt = mariaConn.createStatement();
             ResultSet rs = stmt.executeQuery(q)) {
            while (rs.next()) {
                String categoryName = rs.getString("NAME");
                if (categoryName == null || categoryName.trim().isEmpty()) continue;
                // Trimmed upper case is the matching key, so names that differ only in case or
                // surrounding spaces collapse into one.
                String upperName = categoryName.trim().toUpperCase();

                ArrayList<String[]> existing = dbManager.selectByColumn("clasificacion", "descripcion", upperName);
                if (existing.isEmpty()) {
                    // Built only when clasificacion has no row with this description; the instance
                    // is not kept.
                    new Classification(upperName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar categorías de UniCenta: " + e.getMessage());
            throw new IllegalStateException("Error al importar categorías de UniCenta: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts each customer once per upper-case name, with phone, email, address, balance and
     * credit limit. The tax id goes into the comment field, and zone 1, zero points and disabled
     * points are fixed.
     */
    public static void importUnicentaClients(Connection mariaConn) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String q = "SELECT NAME, TAXID, PHONE, EMAIL, ADDRESS, MAXDEBT, CURDEBT FROM CUSTOMERS";
        try (Statement stmt = mariaConn.createStatement();
             ResultSet rs = stmt.executeQuery(q)) {
            while (rs.next()) {
                String name = rs.getString("NAME");
                if (name == null || name.trim().isEmpty()) continue;
                String upperName = name.trim().toUpperCase();

                ArrayList<String[]> existing = dbManager.selectByColumn("cliente", "nombre", upperName);
                if (existing.isEmpty()) {
                    // Each optional text field falls back to an empty string when it cannot be
                    // read or is null, so the replace calls below never receive null.
                    String phone = "";
                    try { phone = rs.getString("PHONE"); } catch (Exception ignored) {}
                    if (phone == null) phone = "";

                    String email = "";
                    try { email = rs.getString("EMAIL"); } catch (Exception ignored) {}
                    if (email == null) email = "";

                    String taxId = "";
                    try { taxId = rs.getString("TAXID"); } catch (Exception ignored) {}
                    if (taxId == null) taxId = "";

                    String address = "";
                    try { address = rs.getString("ADDRESS"); } catch (Exception ignored) {}
                    if (address == null) address = "";

                    float limit = 0;
                    try { limit = rs.getFloat("MAXDEBT"); } catch (Exception ignored) {}
                    float balance = 0;
                    try { balance = rs.getFloat("CURDEBT"); } catch (Exception ignored) {}

                    // A MAXDEBT of zero or less means unlimited credit: 0 gives 1, and 1500 gives
                    // 0 with 1500 stored as the limit. CURDEBT is stored as the balance.
                    int unlimited = (limit <= 0) ? 1 : 0;

                    // Quotes in every text value are doubled so they stay inside their literals.
                    // The comment becomes the RFC/TAXID prefix followed by the tax id, or just the
                    // prefix when the tax id is empty.
                    String sql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, "
                            + "comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) "
                            + "VALUES ('" + upperName.replace("'", "''") + "', '" + phone.replace("'", "''") + "', "
                            + "'" + email.replace("'", "''") + "', " + balance + ", '" + address.replace("'", "''") + "', "
                            + "'RFC/TAXID: " + taxId.replace("'", "''") + "', 1, 0, " + limit + ", " + unlimited + ", 0)";
                    dbManager.executeStatement(sql);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar clientes de UniCenta: " + e.getMessage());
            throw new IllegalStateException("Error al importar clientes de UniCenta: " + e.getMessage(), e);
        }
    }

    /**
     * Lets the SQLException from the source query escape, and rows written before a failure stay.
     * The source supplies no stock, bulk or service data, so new products start with zero stock,
     * visible, not bulk and not a service. The sale unit is always defaultUnit or PIEZA.
     */
    public static void importUnicentaProducts(Connection mariaConn, String defaultUnit) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        Classification internalClassification = new Classification();
        // A snapshot taken once. The trimmed category name is matched against it without regard to
        // case, and id 1 is used when nothing matches.
        List<Classification> existingClasses = internalClassification.findAllDistinct();

        // The code falls back from CODE to REFERENCE to the product ID when the earlier ones are
        // null or empty. A missing category becomes GENERAL, a missing buy price 1.0 and a missing
        // sell price 0.
        String query = "SELECT p.ID, "
                + "COALESCE(NULLIF(p.CODE, ''), NULLIF(p.REFERENCE, ''), p.ID) AS CODIGO, "
                + "p.NAME, "
                + "COALESCE(c.NAME, 'GENERAL') AS CATEGORIA, "
                + "COALESCE(p.PRICEBUY, 1.0) AS COSTO, "
                + "COALESCE(p.PRICESELL, 0) AS PRECIO_VENTA "
                + "FROM PRODUCTS p "
                + "LEFT JOIN CATEGORIES c ON p.CATEGORY = c.ID";

        try (Statement stmt = mariaConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String codigoCrudo = rs.getString("CODIGO");
                String nombreCrudo = rs.getString("NAME");
                String codigo = AppUtils.normalizeCode(codigoCrudo);
                // Rows with an empty normalized code or a null or blank name are skipped.
                if (codigo.isEmpty() || nombreCrudo == null || nombreCrudo.trim().isEmpty()) continue;
                String nombre = nombreCrudo.trim().toUpperCase();

                String nombreCategoria = rs.getString("CATEGORIA");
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
                // A non-positive cost becomes 1.0, and both prices below derive from it when
                // needed.
                if (costo <= 0) costo = 1.0f;

                String tipoVenta = (defaultUnit != null && !defaultUnit.isEmpty() ? defaultUnit : "PIEZA");

                // Verificar existencia
                ArrayList<String[]> existingProds = dbManager.selectByColumn("producto", "codigo_barras", codigo);

                int productId;
                if (existingProds.isEmpty()) {
                    Producto prod = new Producto(
                        codigo,
                        "",
                        new Marca(1, ""),
                        new Classification(targetIdClasificacion, ""),
                        nombre,
                        0.0f, // existencia
                        costo,
                        5.0f,
                        false,
                        "",
                        false, // granel
                        10.0f,
                        AppUtils.currentTimestamp(),
                        false,
                        true, // visible
                        false,
                        0,
                        false,
                        false, // is_servicio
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
                    // For an existing product, the first column of the first row with this barcode
                    // is read as its id. Only the purchase cost and the update time change; stock,
                    // visibility and everything else keep their values.
                    productId = Integer.parseInt(existingProds.get(0)[0]);
                    String updSql = "UPDATE producto SET precio_compra = " + costo
                            + ", fecha_actualizado = CURRENT_TIMESTAMP"
                            + " WHERE id = " + productId;
                    dbManager.executeStatement(updSql);
                }

                if (productId > 0) {
                    // Insert purchase price if missing
                    ArrayList<String[]> existingPrices = dbManager.selectByColumn("precio_compra", "id_producto", productId + "");
                    // A purchase price is inserted only when the product has none for any unit, so
                    // an existing row keeps its earlier cost.
                    if (existingPrices.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(
                            productId, 1, tipoVenta, costo,
                            1.0f, 0.0f, 0.0f, 0.0f
                        );
                        pc.insert();
                    }

                    // Obtain sale price
                    float precioVenta = 0;
                    try { precioVenta = rs.getFloat("PRECIO_VENTA"); } catch (Exception ignored) {}
                    // A non-positive sell price falls back to cost plus 25%: a cost of 4.0 gives
                    // 5.0.
                    if (precioVenta <= 0) precioVenta = costo * 1.25f;

                    String presQuery = "SELECT * FROM precio_venta WHERE id_producto = " + productId
                            + " AND tipo = '" + tipoVenta.replace("'", "''") + "'";
                    List<String[]> presRes = dbManager.queryRowsWithParams(presQuery, (List) null);
                    // The sale price row for each product and unit is inserted when absent, and
                    // otherwise overwritten with the current price.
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
