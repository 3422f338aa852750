/*
 * Copies groups, suppliers, customers and products from a SQL Server source database into the
 * local database reached through DatabaseConnectionManager. connect opens the source connection
 * that every import method reads from, while listDatabases opens a connection of its own only to
 * enumerate databases. Each import walks one source query row by row, trims and upper-cases the
 * key name or code, and inserts only what is not already present locally, so a rerun adds no
 * duplicates. importProducts matches groups against classifications loaded when it starts, so
 * importGroups must run before it for products to get their source group instead of classification
 * id 1.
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

public class SoftRestaurantImporter {
    private static final Logger logger = Logger.getLogger(SoftRestaurantImporter.class.getName());

    /**
     * Each null or blank argument falls back to a fixed default, but the password falls back only
     * when null, so an empty string is used as an empty password. Encryption is off with
     * certificate trust on, and loginTimeout=5 makes an unreachable server fail after about five
     * seconds instead of hanging; the caller owns and must close the returned connection.
     */
    public static Connection connect(String host, String dbName, String user, String password) throws SQLException {
        String sHost = (host != null && !host.isEmpty()) ? host : "localhost\\SOFTRESTAURANT";
        String sDb = (dbName != null && !dbName.isEmpty()) ? dbName : "SOFTRESTAURANT10";
        String sUser = (user != null && !user.isEmpty()) ? user : "sa";
        String sPass = (password != null) ? password : "soft123";

        // The host may carry a named instance after a backslash, as the default host does, and the
        // credentials are passed inside the URL itself.
        String url = "jdbc:sqlserver://" + sHost + ";databaseName=" + sDb 
                   + ";user=" + sUser + ";password=" + sPass 
                   + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        
        return DriverManager.getConnection(url);
    }

    /**
     * Lista las bases de datos disponibles en el servidor SQL Server de Soft Restaurant,
     * sin incluir las bases de datos del sistema.
     */
    public static List<String> listDatabases(String host, String user, String password) {
        // The URL names no database, so the login's default database is used, and the password has
        // no default here and is written into the URL as given.
        List<String> dbs = new ArrayList<>();
        String sHost = (host != null && !host.isEmpty()) ? host : "localhost\\SOFTRESTAURANT";
        String sUser = (user != null && !user.isEmpty()) ? user : "sa";
        String url = "jdbc:sqlserver://" + sHost
                   + ";user=" + sUser + ";password=" + password
                   + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        // state = 0 keeps only online databases, the four system databases are excluded by name,
        // and the names come back sorted.
        try (Connection c = DriverManager.getConnection(url);
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT name FROM sys.databases "
                        + "WHERE state = 0 AND name NOT IN ('master','tempdb','model','msdb') "
                        + "ORDER BY name")) {
            while (rs.next()) {
                String n = rs.getString("name");
                // Blank names are dropped and surrounding spaces removed before a name is kept.
                if (n != null && !n.trim().isEmpty()) dbs.add(n.trim());
            }
        } catch (Exception ex) {
            // Any failure, including a login timeout, is logged at INFO and returns the names read
            // so far, possibly an empty list, so callers never see an exception.
            logger.log(Level.INFO, "No se pudieron listar las BD de Soft Restaurant: " + ex.getMessage());
        }
        return dbs;
    }

    /**
     * Descriptions are compared in trimmed upper-case form, so "Bebidas " and "BEBIDAS" count as
     * one group. For a new description only the Classification(String) constructor is invoked and
     * its object is not kept. Any error ends the loop and is logged rather than thrown.
     */
    public static void importGroups(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT descripcion FROM grupos";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String desc = rs.getString("descripcion");
                if (desc != null && !desc.trim().isEmpty()) {
                    desc = desc.trim().toUpperCase();
                    ArrayList<?> existing = db.selectByColumn("clasificacion", "descripcion", desc);
                    if (existing.isEmpty()) {
                        new Classification(desc);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar grupos de Soft Restaurant: " + ex.getMessage());
        }
    }

    /**
     * Unlike importGroups, an SQLException from the source query or cursor reaches the caller, and
     * suppliers inserted before the failure remain.
     */
    public static void importSuppliers(Connection conn) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, telefono, email, rfc FROM proveedores";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    // The existence check uses the same upper-cased name that is inserted, which
                    // is what keeps a rerun from duplicating suppliers.
                    ArrayList<?> existing = db.selectByColumn("proveedor", "nombre", nombre);
                    if (existing.isEmpty()) {
                        String tel = ""; 
                        // Each optional column is read in its own try, so a missing or unreadable
                        // column leaves an empty string instead of aborting the row; a null value
                        // also becomes empty.
                        try { tel = rs.getString("telefono"); } catch(Exception e){}
                        if (tel == null) tel = "";
                        String email = ""; 
                        try { email = rs.getString("email"); } catch(Exception e){}
                        if (email == null) email = "";
                        String rfc = ""; 
                        try { rfc = rs.getString("rfc"); } catch(Exception e){}
                        if (rfc == null) rfc = "";
                        
                        // Single quotes are doubled so a name like O'HARA stays inside its SQL
                        // literal. The tax id has no column of its own and is kept in comentario
                        // after "RFC: "; an empty rfc leaves just "RFC: ".
                        String q = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" + 
                                   nombre.replace("'", "''") + "', '" + email.replace("'", "''") + "', '" + tel.replace("'", "''") + "', 'RFC: " + rfc.replace("'", "''") + "')";
                        db.executeStatement(q);
                    }
                }
            }
        }
    }

    public static void importCustomers(Connection conn) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, telefono, email, rfc, direccion, limitecredito FROM clientes";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    ArrayList<?> existing = db.selectByColumn("cliente", "nombre", nombre);
                    if (existing.isEmpty()) {
                        String tel = ""; 
                        try { tel = rs.getString("telefono"); } catch(Exception e){}
                        if (tel == null) tel = "";
                        String email = ""; 
                        try { email = rs.getString("email"); } catch(Exception e){}
                        if (email == null) email = "";
                        String rfc = ""; 
                        try { rfc = rs.getString("rfc"); } catch(Exception e){}
                        if (rfc == null) rfc = "";
                        String dir = ""; 
                        try { dir = rs.getString("direccion"); } catch(Exception e){}
                        if (dir == null) dir = "";
                        float limiteCredito = 0;
                        try { limiteCredito = rs.getFloat("limitecredito"); } catch(Exception e){}
                        
                        // A limit of zero or less, including a missing or unreadable column, marks
                        // the customer as unlimited: 0 gives limite_credito 0 with flag 1, while
                        // 5000 gives 5000 with flag 0.
                        int isLimiteIlimitado = (limiteCredito <= 0) ? 1 : 0;

                        // New customers start with saldo 0, id_zona 1, puntos 0 and points
                        // disabled; the float limit is written in Java's float text form, so 5000
                        // appears as 5000.0.
                        String q = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('" + 
                                   nombre.replace("'", "''") + "', '" + tel.replace("'", "''") + "', '" + email.replace("'", "''") + "', 0, '" + 
                                   dir.replace("'", "''") + "', 'RFC: " + rfc.replace("'", "''") + "', 1, 0, " + 
                                   limiteCredito + ", " + isLimiteIlimitado + ", 0)";
                        db.executeStatement(q);
                    }
                }
            }
        }
    }

    /**
     * Imports active products (activo 1 or null) and for each ensures a product row, a purchase
     * price and up to four sale prices. Classifications are read once here, so groups imported
     * after this call begins are not matched.
     */
    public static void importProducts(Connection conn, String defaultUnit) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Classification clsModel = new Classification();
        List<Classification> classes = clsModel.findAllDistinct();
        
        String sql = "SELECT p.idproducto, p.descripcion, g.descripcion AS CATEGORIA, p.costo, p.precio, p.precio2, p.precio3, p.precio4, p.unidad " + 
                     "FROM productos p " + 
                     "LEFT JOIN grupos g ON p.idgrupo = g.idgrupo " +
                     "WHERE (p.activo = 1 OR p.activo IS NULL)";
        
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String rawCode = rs.getString("idproducto");
                String name = rs.getString("descripcion");
                String codigo;
                // The source id, normalized by AppUtils.normalizeCode, becomes the local barcode;
                // a row whose code normalizes to empty or whose description is blank is skipped.
                if (!(codigo = AppUtils.normalizeCode(rawCode)).isEmpty() && name != null && !name.trim().isEmpty()) {
                    name = name.trim().toUpperCase();
                    String catName = rs.getString("CATEGORIA");
                    // Id 1 is used when the product has no group or its group matches no loaded
                    // classification by case-insensitive description.
                    int catId = 1;
                    if (catName != null && !catName.trim().isEmpty()) {
                        for (Classification c : classes) {
                            if (c.getDescripcion().equalsIgnoreCase(catName.trim())) {
                                catId = c.getId();
                                break;
                            }
                        }
                    }
                    
                    float cost = 0;
                    try { cost = rs.getFloat("costo"); } catch(Exception e){}
                    // A non-positive or unreadable cost becomes 1, so the purchase price and the
                    // fallback sale price are never built from zero.
                    if (cost <= 0) cost = 1;

                    String unit = "";
                    try { unit = rs.getString("unidad"); } catch(Exception e){}
                    // The source unit, upper-cased, is preferred; without one the defaultUnit
                    // argument is used, and "PIEZA" when that is null or empty.
                    if (unit == null || unit.trim().isEmpty()) {
                        unit = (defaultUnit != null && !defaultUnit.isEmpty()) ? defaultUnit : "PIEZA";
                    } else {
                        unit = unit.trim().toUpperCase();
                    }

                    // productId stays -1 unless the insert returns an id or an existing row
                    // supplies one; only a positive id goes on to get prices.
                    int productId = -1;
                    ArrayList<?> exProd = db.selectByColumn("producto", "codigo_barras", codigo);
                    if (exProd.isEmpty()) {
                        Marca m = new Marca(1, "");
                        Producto p = new Producto(codigo, "", m, new Classification(catId, ""), name, 0, cost, 5, false, "", false, 10f, 
                        		AppUtils.defaultProductSetting(), false, true, false, 0, false, false, false, false, false, 1, "", 
                                "", false, false, 0, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                        productId = p.insert();
                    } else {
                        // For a barcode already present, the first column of the first matching
                        // row is parsed as the id, and only the purchase cost and update time are
                        // refreshed; name and classification are left as they are.
                        productId = Integer.parseInt(((String[])exProd.get(0))[0]);
                        db.executeStatement("UPDATE producto SET precio_compra = " + cost + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + productId);
                    }

                    if (productId > 0) {
                        // A purchase price row is added only when the product has none, so an
                        // existing row keeps its old cost even though producto.precio_compra was
                        // just updated.
                        ArrayList<?> exPurch = db.selectByColumn("precio_compra", "id_producto", productId + "");
                        if (exPurch.isEmpty()) {
                            PrecioCompra pc = new PrecioCompra(productId, 1, unit, cost, 1f, 0, 0, 0);
                            pc.insert();
                        }
                        float saleP = rs.getFloat("precio");
                        // Without a positive list price the sale price is cost plus 30%: a cost of
                        // 10 gives 13.0.
                        if (saleP <= 0) saleP = cost * 1.30f; // Fallback margin

                        // Levels 1 to 4 read precio, precio2, precio3 and precio4. Level 1 is
                        // always written, falling back to saleP; a higher level is written only
                        // when positive and different from level 1. With unit PIEZA, precio 20,
                        // precio2 20 and precio3 25, this writes PIEZA at 20 and "PIEZA NIVEL 3"
                        // at 25.
                        for (int iv = 1; iv <= 4; iv++) {
                            String colName = (iv == 1) ? "precio" : "precio" + iv;
                            float pVal = 0;
                            try { pVal = rs.getFloat(colName); } catch (Exception e) {}
                            if (iv == 1 && pVal <= 0) pVal = saleP;
                            
                            if (pVal > 0) {
                                if (iv > 1 && pVal == saleP) continue;
                                
                                String pt = (iv == 1) ? unit : unit + " NIVEL " + iv;
                                // Each level is keyed by product id plus the tipo text, so a rerun
                                // updates that row's price instead of adding another.
                                ArrayList<?> exPr = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + productId + " AND tipo = '" + pt.replace("'", "''") + "'", null);
                                if (exPr.isEmpty()) new ProductoPresentacion(productId, iv, pt, pVal, 1f, false, false, 0f).insert();
                                else db.executeStatement("UPDATE precio_venta SET precio = " + pVal + " WHERE id_producto = " + productId + " AND tipo = '" + pt.replace("'", "''") + "'");
                            }
                        }
                    }
                }
            }
        }
    }
}
