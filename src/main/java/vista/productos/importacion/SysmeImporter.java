/*
 * Copies categories, suppliers, customers and products from a MariaDB source database into the
 * local database reached through DatabaseConnectionManager. connect opens the source connection
 * that each import method reads from; each import trims and upper-cases the key name or code and
 * inserts only rows not yet present locally. importProducts matches categories against
 * classifications loaded when it starts, so importCategories must run first for products to get
 * their category instead of id 1. The category, supplier and customer imports log failures and
 * return, while importProducts lets an SQLException reach the caller.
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

public class SysmeImporter {
    private static final Logger logger = Logger.getLogger(SysmeImporter.class.getName());

    /**
     * Arguments are trimmed; blank ones fall back to localhost, port 3306, database sysme and user
     * root, and only a null password becomes empty. connectTimeout=5000 is in milliseconds, so an
     * unreachable host fails after about five seconds.
     */
    public static Connection connect(String host, String port, String dbName, String user, String password) throws SQLException {
        String sHost = (host != null && !host.trim().isEmpty()) ? host.trim() : "localhost";
        String sPort = (port != null && !port.trim().isEmpty()) ? port.trim() : "3306";
        String sDb = (dbName != null && !dbName.trim().isEmpty()) ? dbName.trim() : "sysme";
        String sUser = (user != null && !user.trim().isEmpty()) ? user.trim() : "root";
        String sPass = (password != null) ? password : "";

        // If the driver class cannot be loaded the error is ignored here, and getConnection then
        // fails with an SQLException for the lack of a suitable driver.
        try { Class.forName("org.mariadb.jdbc.Driver"); } catch (Exception e) {}
        String url = "jdbc:mariadb://" + sHost + ":" + sPort + "/" + sDb + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        // Credentials go as separate arguments rather than in the URL; the caller owns and must
        // close the returned connection.
        return DriverManager.getConnection(url, sUser, sPass);
    }

    /**
     * Blank descriptions are skipped, the duplicate check uses the trimmed upper-case text, and
     * any error ends the loop and is only logged.
     */
    public static void importCategories(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT descripcion FROM categorias";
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
            logger.log(Level.WARNING, "Error al importar categorías de Sysme: " + ex.getMessage());
        }
    }

    /**
     * An error at any point, including the source query, is logged and ends the import, leaving
     * suppliers inserted so far in place.
     */
    public static void importSuppliers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, cif, telefono, email FROM proveedores";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    ArrayList<?> existing = db.selectByColumn("proveedor", "nombre", nombre);
                    if (existing.isEmpty()) {
                        // Each optional column is read in its own try, so a missing column or a
                        // null value yields an empty string instead of aborting the row.
                        String tel = ""; try { tel = rs.getString("telefono"); } catch(Exception e){ tel = ""; }
                        if (tel == null) tel = "";
                        String email = ""; try { email = rs.getString("email"); } catch(Exception e){ email = ""; }
                        if (email == null) email = "";
                        String cif = ""; try { cif = rs.getString("cif"); } catch(Exception e){ cif = ""; }
                        if (cif == null) cif = "";
                        // The CIF has no column of its own and is kept in comentario after
                        // "CIF/RFC: "; single quotes in every value are doubled to stay inside
                        // their literals.
                        String q = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" + 
                                   nombre.replace("'", "''") + "', '" + email.replace("'", "''") + "', '" + tel.replace("'", "''") + "', 'CIF/RFC: " + cif.replace("'", "''") + "')";
                        db.executeStatement(q);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar proveedores de Sysme: " + ex.getMessage());
        }
    }

    public static void importCustomers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, cif, telefono, email, direccion FROM clientes";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    ArrayList<?> existing = db.selectByColumn("cliente", "nombre", nombre);
                    if (existing.isEmpty()) {
                        String tel = ""; try { tel = rs.getString("telefono"); } catch(Exception e){ tel = ""; }
                        if (tel == null) tel = "";
                        String email = ""; try { email = rs.getString("email"); } catch(Exception e){ email = ""; }
                        if (email == null) email = "";
                        String cif = ""; try { cif = rs.getString("cif"); } catch(Exception e){ cif = ""; }
                        if (cif == null) cif = "";
                        String dir = ""; try { dir = rs.getString("direccion"); } catch(Exception e){ dir = ""; }
                        if (dir == null) dir = "";
                        // This source query reads no credit data, so every new customer gets
                        // limite_credito 0 with the unlimited flag 1, saldo 0, zona 1, no points
                        // and points disabled.
                        String q = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('" + 
                                   nombre.replace("'", "''") + "', '" + tel.replace("'", "''") + "', '" + email.replace("'", "''") + "', 0, '" + dir.replace("'", "''") + "', 'CIF/RFC: " + cif.replace("'", "''") + "', 1, 0, 0, 1, 0)";
                        db.executeStatement(q);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar clientes de Sysme: " + ex.getMessage());
        }
    }

    /**
     * Imports products with estado 1 or null, ensuring for each a product row, a purchase price
     * and a single sale price under the unit name. Classifications are read once at the start, so
     * categories imported later are not matched.
     */
    public static void importProducts(Connection conn, String defaultUnit) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Classification clsModel = new Classification();
        List<Classification> classes = clsModel.findAllDistinct();
        
        String sql = "SELECT p.id_producto, p.referencia, p.descripcion, c.descripcion AS CATEGORIA, p.precio_compra, p.pvp " + 
                     "FROM productos p " + 
                     "LEFT JOIN categorias c ON p.id_categoria = c.id_categoria " + 
                     "WHERE p.estado = 1 OR p.estado IS NULL";
        
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String rawCode = rs.getString("referencia");
                // The reference is preferred as the barcode; when it is blank the product id is
                // used, so a product without a reference still gets a code.
                if (rawCode == null || rawCode.trim().isEmpty()) rawCode = rs.getString("id_producto");
                String name = rs.getString("descripcion");
                String codigo;
                if (!(codigo = AppUtils.normalizeCode(rawCode)).isEmpty() && name != null && !name.trim().isEmpty()) {
                    name = name.trim().toUpperCase();
                    String catName = rs.getString("CATEGORIA");
                    // Id 1 is used when the product has no category or none of the loaded
                    // classifications matches it case-insensitively.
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
                    try { cost = rs.getFloat("precio_compra"); } catch(Exception e){}
                    // A non-positive or unreadable purchase price becomes 1, so the fallback sale
                    // price is never zero.
                    if (cost <= 0) cost = 1;

                    // The source query reads no unit, so every product uses defaultUnit, or
                    // "PIEZA" when that is null or empty; this same text is the tipo of its sale
                    // price row.
                    String unit = (defaultUnit != null && !defaultUnit.isEmpty()) ? defaultUnit : "PIEZA";

                    int productId = -1;
                    ArrayList<?> exProd = db.selectByColumn("producto", "codigo_barras", codigo);
                    if (exProd.isEmpty()) {
                        Marca m = new Marca(1, "");
                        Producto p = new Producto(codigo, "", m, new Classification(catId, ""), name, 0, cost, 5, 
                                false, "", false, 10f, AppUtils.defaultProductSetting(), false, true, false, 0, false, false, false, false, false, 1, "", 
                                "", false, false, 0, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                        productId = p.insert();
                    } else {
                        // For a barcode already present, the first column of the first match is
                        // parsed as the id and only cost and update time change; name and category
                        // stay.
                        productId = Integer.parseInt(((String[])exProd.get(0))[0]);
                        db.executeStatement("UPDATE producto SET precio_compra = " + cost + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + productId);
                    }

                    if (productId > 0) {
                        // A purchase price row is added only when the product has none, so an
                        // existing one keeps its earlier cost.
                        ArrayList<?> exPurch = db.selectByColumn("precio_compra", "id_producto", productId + "");
                        if (exPurch.isEmpty()) {
                            PrecioCompra pc = new PrecioCompra(productId, 1, unit, cost, 1f, 0, 0, 0);
                            pc.insert();
                        }
                        float saleP = 0;
                        try { saleP = rs.getFloat("pvp"); } catch(Exception e){}
                        // A missing or non-positive pvp becomes cost plus 25%: a cost of 8 gives
                        // 10.0, and a missing cost, already set to 1, gives 1.25.
                        if (saleP <= 0) saleP = cost * 1.25f; // Fallback margin

                        // Only one price level exists here; the lookup by product id and unit tipo
                        // makes a rerun update that price instead of adding a second row.
                        ArrayList<?> exPr = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + productId + " AND tipo = '" + unit.replace("'", "''") + "'", null);
                        if (exPr.isEmpty()) {
                            ProductoPresentacion pp = new ProductoPresentacion(productId, 1, unit, saleP, 1f, false, false, 0f);
                            pp.insert();
                        } else {
                            db.executeStatement("UPDATE precio_venta SET precio = " + saleP + " WHERE id_producto = " + productId + " AND tipo = '" + unit.replace("'", "''") + "'");
                        }
                    }
                }
            }
        }
    }
}
