/*
 * Copies catalog data from an external SQL Server database into the local store. The static
 * methods share no state; each runs one query on a caller-supplied connection and writes rows
 * through the DatabaseConnectionManager singleton. Rows whose name or code already exists locally
 * are skipped or updated rather than inserted again. Categories and brands should be imported
 * before products, because importProducts loads both lists once at its start and matches product
 * rows against them by name. The category and brand imports log and swallow their errors, while
 * the supplier, client and product imports pass SQLException to the caller.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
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

public class ContpaqImporter {
    
    private static final Logger logger = Logger.getLogger(ContpaqImporter.class.getName());

    /**
     * Empty or null server, database and user fall back to fixed defaults; only a null password is
     * replaced, so an empty password is sent as is.
     */
    public static Connection openConnection(String server, String database, String user, String password) throws SQLException {
        String srv = server == null || server.isEmpty() ? "localhost\\COMPAC" : server;
        String db = database == null || database.isEmpty() ? "adComercial" : database;
        String usr = user == null || user.isEmpty() ? "sa" : user;
        String pwd = password == null ? "CHANGE_ME" : password;
        // Credentials travel as URL properties, encryption is off, and the driver stops trying to
        // log in after five seconds, so an unreachable server fails quickly.
        String url = "jdbc:sqlserver://" + srv + ";databaseName=" + db + ";user=" + usr + ";password=" + pwd
                + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        return DriverManager.getConnection(url);
    }

    /**
     * Returns the user database names on the server, or an empty list when the connection or query
     * fails, because every exception is logged at INFO and swallowed.
     */
    public static List<String> listDatabases(String server, String user, String password) {
        List databases = new ArrayList();
        String srv = server == null || server.isEmpty() ? "localhost\\COMPAC" : server;
        String usr = user == null || user.isEmpty() ? "sa" : user;

        // No databaseName is given, so the query runs against the login's default database, where
        // sys.databases still lists the whole server.
        String url = "jdbc:sqlserver://" + srv + ";user=" + usr + ";password=" + password
                + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        // Keeps only databases whose state is 0 (online) and drops the four system databases,
        // sorted by name.
        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement();

                ResultSet rs = stmt
                        .executeQuery("SELECT name FROM sys.databases WHERE state = 0 AND name NOT IN ('master','tempdb','model','msdb') ORDER BY name")) {
            String name;
            while (rs.next()) {
                // Null or blank names are skipped, and the stored names are trimmed.
                if ((name = rs.getString("name")) != null && !name.trim().isEmpty()) {
                    databases.add(name.trim());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "No se pudieron listar las BD de CONTPAQi: " + e.getMessage());
        }

        return databases;
    }

    /**
     * Reads the values of source classification 1 and creates a local classification for each name
     * not already present; any failure is logged as a warning and stops the import without
     * rethrowing.
     */
    public static void importCategories(Connection connCompac) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String SQL_CAT = "SELECT CVALORCLASIFICACION FROM admClasificacionesValores WHERE CIDCLASIFICACION = 1";
        String nom;
        String uName;
        try {
            try (Statement selectCatStmt = connCompac.createStatement(); ResultSet rsCat = selectCatStmt.executeQuery(SQL_CAT)) {
                while (rsCat.next()) {
                    if ((nom = rsCat.getString("CVALORCLASIFICACION")) != null && !nom.trim().isEmpty()) {
                        // Names are trimmed and uppercased before the lookup, so "bebidas " and
                        // "BEBIDAS" count as the same entry.
                        uName = nom.trim().toUpperCase();
                        if (dbManager.selectByColumn("clasificacion", "descripcion", uName).isEmpty()) {
                            new Classification(uName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar clasificaciones de CONTPAQi: " + ex.getMessage());
        }
    }

    /**
     * Same flow as importCategories, but reads classification 2 and checks and creates entries in
     * the marca table.
     */
    public static void importBrands(Connection connCompac) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String SQL_MAR = "SELECT CVALORCLASIFICACION FROM admClasificacionesValores WHERE CIDCLASIFICACION = 2";
        String nom;
        String uName;
        try {
            try (Statement selectMarStmt = connCompac.createStatement(); ResultSet rsMar = selectMarStmt.executeQuery(SQL_MAR)) {
                while (rsMar.next()) {
                    if ((nom = rsMar.getString("CVALORCLASIFICACION")) != null && !nom.trim().isEmpty()) {
                        uName = nom.trim().toUpperCase();
                        if (dbManager.selectByColumn("marca", "descripcion", uName).isEmpty()) {
                            new Marca(uName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar marcas de CONTPAQi: " + ex.getMessage());
        }
    }

    /**
     * Inserts each source account of type 2 or 3 as a supplier unless its uppercased name already
     * exists in proveedor.
     */
    public static void importSuppliers(Connection connCompac) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String SQL_PROV = "SELECT CRAZONSOCIAL, CTELEFONO1, CEMAIL1, CRFC FROM admClientes WHERE CTIPOCLIENTE IN (2, 3)";
        String nom;
        String uName;
        String tel;
        String mail;
        String r;
        try (Statement selectProvStmt = connCompac.createStatement(); ResultSet rsP = selectProvStmt.executeQuery(SQL_PROV)) {
            while (rsP.next()) {
                if ((nom = rsP.getString("CRAZONSOCIAL")) != null
                        && !nom.trim().isEmpty()) {
                    uName = nom.trim().toUpperCase();
                    if (dbManager.selectByColumn("proveedor", "nombre", uName).isEmpty()) {
                        // Null phone, email and tax id become empty strings so the text
                        // concatenation below never writes the word null.
                        if ((tel = rsP.getString("CTELEFONO1")) == null) {
                            tel = "";
                        }
                        if ((mail = rsP.getString("CEMAIL1")) == null) {
                            mail = "";
                        }
                        if ((r = rsP.getString("CRFC")) == null) {
                            r = "";
                        }
                        // Single quotes in each text value are doubled so the value stays inside
                        // its SQL string literal; the tax id goes into comentario with an "RFC: "
                        // prefix.
                        dbManager.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + uName.replace("'", "''") + "', '" + mail.replace("'", "''") + "', '"
                                + tel.replace("'", "''") + "', 'RFC: " + r.replace("'", "''") + "')");
                    }
                }
            }
        }
    }

    /**
     * Inserts each source account of type 1 or 3 as a client unless its name is already present,
     * so a type 3 account becomes both a supplier and a client.
     */
    public static void importClients(Connection connCompac) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String SQL_CLI = "SELECT CRAZONSOCIAL, CTELEFONO1, CEMAIL1, CRFC, CLIMITECREDITO, CDIASTERMINOCREDITO FROM admClientes WHERE CTIPOCLIENTE IN (1, 3)";
        String nom;
        String uName;
        String tel;
        String mail;
        String r;
        int dias;
        float lim;
        int esIlimitado;
        try (Statement selectCliStmt = connCompac.createStatement(); ResultSet rsC = selectCliStmt.executeQuery(SQL_CLI)) {
            while (rsC.next()) {
                if ((nom = rsC.getString("CRAZONSOCIAL")) != null
                        && !nom.trim().isEmpty()) {
                    uName = nom.trim().toUpperCase();
                    if (dbManager.selectByColumn("cliente", "nombre", uName).isEmpty()) {
                        if ((tel = rsC.getString("CTELEFONO1")) == null) {
                            tel = "";
                        }
                        if ((mail = rsC.getString("CEMAIL1")) == null) {
                            mail = "";
                        }
                        if ((r = rsC.getString("CRFC")) == null) {
                            r = "";
                        }
                        // A NULL limit or term reads as 0 from getFloat and getInt, so such a
                        // client is marked unlimited with a zero-day term.
                        lim = rsC.getFloat("CLIMITECREDITO");
                        dias = rsC.getInt("CDIASTERMINOCREDITO");
                        // A credit limit of zero or less means unlimited credit
                        esIlimitado = lim <= 0 ? 1 : 0;

                        // New clients start with balance 0, empty address, zone 1, no points and
                        // points disabled; comentario holds the tax id and credit days, e.g. "RFC:
                        // ABC | Días: 30".
                        dbManager.executeStatement(
                                "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, "
                                + "id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) "
                                + "VALUES ('" + uName.replace("'", "''") + "', '"
                                + tel.replace("'", "''") + "', '" + mail.replace("'", "''")
                                + "', 0, '', 'RFC: " + r.replace("'", "''")
                                + " | Días: " + dias + "', 1, 0, " + lim + ", " + esIlimitado + ", 0)");
                    }
                }
            }
        }
    }

    /**
     * For each active product, inserts or updates the local product, adds a purchase price once,
     * and then inserts or updates up to five sale prices; tipDef is the fallback unit name when
     * the source row has none.
     */
    public static void importProducts(Connection connCompac, String tipDef) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // Brands and classifications are loaded once, before the loop, so entries created while
        // this method runs are not matched.
        List brands = new Marca().listar();
        List classifications = new Classification().findAllDistinct();
        // LEFT JOINs keep products that lack a unit or classification, with those columns read as
        // null; rows with a NULL status are imported as active.
        String SQL_PROD = "SELECT p.CIDPRODUCTO, p.CCODIGOPRODUCTO, p.CNOMBREPRODUCTO, u.CNOMBREUNIDAD, u.CCLAVESAT, "
                + "c1.CVALORCLASIFICACION AS CATEGORIA, "
                + "c2.CVALORCLASIFICACION AS MARCA, "
                + "p.CCOSTOPROMEDIO, p.CULTIMOCOSTO, "
                + "p.CPRECIO1, p.CPRECIO2, p.CPRECIO3, p.CPRECIO4, p.CPRECIO5, p.CFECHAALTAPRODUCTO "
                + "FROM admProductos p "
                + "LEFT JOIN admUnidadesMedidaPeso u ON p.CIDUNIDADBASE = u.CIDUNIDAD "
                + "LEFT JOIN admClasificacionesValores c1 ON p.CVALORCLASIFICACION1 = c1.CIDVALORCLASIFICACION "
                + "LEFT JOIN admClasificacionesValores c2 ON p.CVALORCLASIFICACION2 = c2.CIDVALORCLASIFICACION "
                + "WHERE (p.CSTATUSPRODUCTO = 1 OR p.CSTATUSPRODUCTO IS NULL)";
        float costPromedio;
        int pId;
        Object posible;

        try (Statement selectProdStmt = connCompac.createStatement(); ResultSet rsProd = selectProdStmt.executeQuery(SQL_PROD)) {
            while (rsProd.next()) {

                String barras = rsProd.getString("CCODIGOPRODUCTO");
                String nom = rsProd.getString("CNOMBREPRODUCTO");
                String uName;
                // Rows whose sanitized code is empty, or whose name is null or blank, are skipped
                // without any write.
                if ((barras = AppUtils.sanitizeCode(barras)).isEmpty() || nom == null || (uName = nom.trim().toUpperCase()).isEmpty()) {
                    continue;
                }
                
                String mName = rsProd.getString("MARCA");
                // Brand id 1 is used when the row has no brand or when no loaded brand matches;
                // the first case-insensitive match on the trimmed name wins.
                int brandId = 1;
                if (mName != null && !mName.trim().isEmpty()) {

                    Iterator brandIter = brands.iterator();

                    while (brandIter.hasNext()) {
                        Marca brand = (Marca) brandIter.next();
                        posible = brand;
                        if (brand.getDescription().equalsIgnoreCase(mName.trim())) {
                            brandId = ((Marca) posible).getId();
                            break;
                        }
                    }
                }
                String catName = rsProd.getString("CATEGORIA");
                // Classification id 1 is used under the same rules as the brand id.
                int claId = 1;

                if (catName != null && !catName.trim().isEmpty()) {

                    Iterator classIter = classifications.iterator();

                    while (classIter.hasNext()) {
                        Classification classification = (Classification) classIter.next();
                        posible = classification;
                        if (classification.getDescription().equalsIgnoreCase(catName.trim())) {
                            claId = ((Classification) posible).getId();
                            break;
                        }
                    }
                }

                // The average cost is used first, then the last cost, then 1.0; for example,
                // average 0 and last 12.5 give 12.5, and both 0 give 1.0.
                if ((costPromedio = rsProd.getFloat("CCOSTOPROMEDIO")) <= 0.0F) {
                    costPromedio = rsProd.getFloat("CULTIMOCOSTO");
                }
                if (costPromedio <= 0.0F) {
                    costPromedio = 1.0F;
                }
                String satKey = rsProd.getString("CCLAVESAT");
                if (satKey != null) {
                    satKey.trim().isEmpty();
                }
                String uName_ = rsProd.getString("CNOMBREUNIDAD");
                // The source unit name is trimmed and uppercased; tipDef is used unchanged, and
                // "PIEZA" is used when tipDef is also null or empty.
                String unit = uName_ != null && !uName_.trim().isEmpty()
                        ? uName_.trim().toUpperCase() : (tipDef != null && !tipDef.isEmpty() ? tipDef : "PIEZA");

                // The sanitized code is the match key, so a product seen again on a later import
                // is updated instead of duplicated.
                List existing = dbManager.selectByColumn("producto", "codigo_barras", barras);
                
                if (existing.isEmpty()) {
                    Producto nueProd = new Producto(barras, "", new Marca(brandId, ""), new Classification(claId, ""),
                            uName, 0.0F, costPromedio, 5.0F, false, "", false, 10.0F, AppUtils.getCurrentDate(), false,
                            true, false, 0, false, false, false, false, false, 1, "", "", false, false, 0.0F, "", "", 0.0F,
                            "", false, 0, 0, 0, 0, 0, 0, 0, false);
                    
                    pId = nueProd.save();
                } else {
                    // The first column of the first matching row is taken as the product id.
                    pId = Integer.parseInt(((String[]) existing.get(0))[0]);

                    // Only the purchase cost and the update timestamp change for an existing
                    // product; its name, brand and classification keep their local values.
                    dbManager.executeStatement("UPDATE producto SET precio_compra = " + costPromedio
                            + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + pId);
                }

                // A non-positive id from save() skips all price writes for this product.
                if (pId > 0) {
                    // The purchase-price row is added only when the product has none, so later
                    // imports leave an existing row's cost unchanged.
                    if (dbManager.selectByColumn("precio_compra", "id_producto", String.valueOf(pId)).isEmpty()) {
                        PrecioCompra nueraPrecioCompra = new PrecioCompra(pId, 1, unit, costPromedio, 1.0F, 0.0F, 0.0F,
                                0.0F);
                        nueraPrecioCompra.save();
                    }
                    
                    // When price 1 is missing, the base price is the cost plus 20 percent; for
                    // example, a cost of 10 gives 12.0.
                    float basePrice = rsProd.getFloat("CPRECIO1");
                    if (basePrice <= 0.0F) {
                        basePrice = costPromedio * 1.2F;
                    }

                    // Price levels 2..5 are only imported when they differ from the base price
                    for (int i = 1; i <= 5; i++) {
                        float currPrice = rsProd.getFloat("CPRECIO" + i);
                        if (i == 1 && currPrice <= 0.0F) {
                            currPrice = basePrice;
                        }

                        // Level 1 is always written, since it is forced to the base price; levels
                        // 2 to 5 are written only when positive and different from the base, so a
                        // level-2 price equal to the base is skipped.
                        if (currPrice > 0.0F && !(i > 1 && currPrice == basePrice)) {
                            String tip;
                            // Each level gets its own presentation name built from the unit; level
                            // 5 has no label and becomes, for example, "PIEZA 5".
                            if (i == 1) {
                                tip = unit;
                            } else if (i == 2) {
                                tip = unit + " MAYOREO";
                            } else if (i == 3) {
                                tip = unit + " MEDIO MAYOREO";
                            } else if (i == 4) {
                                tip = unit + " DISTRIBUIDOR";
                            } else {
                                tip = unit + " " + i;
                            }

                            // The product id and presentation name together identify a sale price,
                            // so a repeated import updates that row's price instead of inserting a
                            // second one.
                            if (dbManager.queryRowsWithParams(
                                    "SELECT * FROM precio_venta WHERE id_producto = " + pId + " AND tipo = '"
                                    + tip.replace("'", "''") + "'", (List) null).isEmpty()) {
                                ProductoPresentacion nueraProductoPresentacion = new ProductoPresentacion(pId, i, tip, currPrice, 1.0F,
                                        false, false, 0.0F);
                                nueraProductoPresentacion.save();
                            } else {
                                dbManager.executeStatement("UPDATE precio_venta SET precio = " + currPrice
                                        + " WHERE id_producto = " + pId + " AND tipo = '" + tip.replace("'", "''")
                                        + "'");
                            }
                        }
                    }
                }
            }
        }

    }
}
