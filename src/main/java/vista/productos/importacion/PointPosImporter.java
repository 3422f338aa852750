/*
 * Copies catalogue data from a Point POS database, opened as a SQLite file or a MariaDB server,
 * into this application's tables through the DatabaseConnectionManager singleton. Each import
 * method takes an already open source Connection, reads one kind of record, upper-cases and trims
 * names, and skips or updates rows whose name or barcode already exists locally, so running an
 * import twice does not duplicate them. Categories, suppliers and customers try alternative SELECT
 * statements in order, since source schemas differ. importProducts looks categories up once from
 * the local table, so importing categories first lets products find their classification instead
 * of falling back to id 1.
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
import modelo.producto.Producto;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;

public class PointPosImporter {
    private static final Logger logger = Logger.getLogger(PointPosImporter.class.getName());

    /**
     * Rejects a null or blank path up front, then opens the trimmed path as an absolute
     * jdbc:sqlite URL; the missing-file message shows the path as given, untrimmed. Class.forName
     * loads the SQLite driver so DriverManager can resolve the URL.
     */
    public static Connection openSqliteConnection(String path) throws Exception {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("La ruta del archivo SQLite de Point POS es requerida.");
        }
        File file = new File(path.trim());
        if (!file.exists()) {
            throw new Exception("El archivo de base de datos no existe: " + path);
        }
        Class.forName("org.sqlite.JDBC");
        String url = "jdbc:sqlite:" + file.getAbsolutePath();
        return DriverManager.getConnection(url);
    }

    /**
     * Each null or empty argument falls back to a default (localhost, 3306, pointpos, root); only
     * a null password becomes empty, so an empty password is passed through as is.
     * connectTimeout=5000 makes an unreachable server fail after five seconds instead of hanging.
     */
    public static Connection openMariaDbConnection(String host, String port, String dbName, String user, String password) throws ClassNotFoundException, SQLException {
        String h = (host != null && !host.isEmpty()) ? host : "localhost";
        String p = (port != null && !port.isEmpty()) ? port : "3306";
        String d = (dbName != null && !dbName.isEmpty()) ? dbName : "pointpos";
        String u = (user != null && !user.isEmpty()) ? user : "root";
        String pass = (password != null) ? password : "";
        Class.forName("org.mariadb.jdbc.Driver");
        String url = "jdbc:mariadb://" + h + ":" + p + "/" + d + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        return DriverManager.getConnection(url, u, pass);
    }

    public static void importCategories(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT nombre FROM categorias",
            "SELECT nombre FROM departamentos"
        };
        
        for (String query : queries) {
            // The first statement that runs without throwing ends the loop; any failure, such as a
            // missing table, is swallowed and the next statement is tried. Rows handled before a
            // mid-read failure stay imported, and if every statement fails the method returns with
            // nothing reported.
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    String nombre = rs.getString("nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        nombre = nombre.trim().toUpperCase();
                        // Names are compared after trim and upper-casing, so " bebidas" and
                        // "BEBIDAS" map to one classification and blank names are skipped.
                        ArrayList<String[]> existentes = db.selectByColumn("clasificacion", "descripcion", nombre);
                        if (existentes.isEmpty()) {
                            // The object is not kept; any record it creates comes from the
                            // constructor itself.
                            new Classification(nombre);
                        }
                    }
                }
                break; // Si la consulta funcionó, termina
            } catch (Exception e) {
                // Prueba la siguiente
            }
        }
    }

    public static void importSuppliers(Connection conn) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT nombre, telefono, email FROM proveedores",
            "SELECT razon_social AS nombre, telefono, email FROM proveedores"
        };
        
        for (String query : queries) {
            // The first statement reads a nombre column; the second aliases razon_social to nombre
            // for sources that name the supplier that way.
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    String nombre = rs.getString("nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        nombre = nombre.trim().toUpperCase();
                        ArrayList<String[]> existentes = db.selectByColumn("proveedor", "nombre", nombre);
                        if (existentes.isEmpty()) {
                            // A missing column throws and leaves the default, and SQL NULL is also
                            // turned into an empty string, so the quote escaping below never sees
                            // null.
                            String telefono = ""; try { telefono = rs.getString("telefono"); } catch(Exception ex){} if(telefono==null) telefono="";
                            String email = ""; try { email = rs.getString("email"); } catch(Exception ex){} if(email==null) email="";
                            // Single quotes are doubled before concatenation, so a name like
                            // O'NEIL is stored as written.
                            String q = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" +
                                        nombre.replace("'", "''") + "', '" + email.replace("'", "''") + "', '" + telefono.replace("'", "''") + "', '')";
                            // A failed save throws inside the try, so the catch below moves on to
                            // the next query; only when this happens on the last query does it
                            // surface as an error for the caller.
                            if (db.executeStatement(q) <= 0) throw new SQLException("No se pudo guardar el proveedor " + nombre);
                        }
                    }
                }
                break;
            } catch (Exception e) {
                // Próxima query; si falla también la última, se informa
                if (query == queries[queries.length - 1]) throw new SQLException("Error al leer proveedores de Point POS: " + e.getMessage(), e);
            }
        }
    }

    public static void importCustomers(Connection conn) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT nombre, rfc, telefono, email, direccion, limite_credito, saldo FROM clientes",
            "SELECT razon_social AS nombre, rfc, telefono, email, direccion, limite_credito, saldo FROM clientes"
        };
        
        for (String query : queries) {
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    String nombre = rs.getString("nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        nombre = nombre.trim().toUpperCase();
                        ArrayList<String[]> existentes = db.selectByColumn("cliente", "nombre", nombre);
                        if (existentes.isEmpty()) {
                            String telefono = ""; try { telefono = rs.getString("telefono"); } catch(Exception ex){} if(telefono==null) telefono="";
                            String email = ""; try { email = rs.getString("email"); } catch(Exception ex){} if(email==null) email="";
                            String rfc = ""; try { rfc = rs.getString("rfc"); } catch(Exception ex){} if(rfc==null) rfc="";
                            String direccion = ""; try { direccion = rs.getString("direccion"); } catch(Exception ex){} if(direccion==null) direccion="";
                            // Unreadable credit limit or balance stays 0 rather than aborting the
                            // row.
                            float limite = 0; try { limite = rs.getFloat("limite_credito"); } catch(Exception ex){}
                            float saldo = 0; try { saldo = rs.getFloat("saldo"); } catch(Exception ex){}

                            // The customer's RFC has no column of its own and is saved in
                            // comentario as "RFC: value"; zone is set to 1 and points start at 0.
                            String q = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) " +
                                       "VALUES ('" + nombre.replace("'", "''") + "', '" + telefono.replace("'", "''") + "', '" + email.replace("'", "''") + 
                                       "', " + saldo + ", '" + direccion.replace("'", "''") + "', 'RFC: " + rfc.replace("'", "''") + 
                                       "', 1, 0, " + limite + ", " + (limite <= 0 ? 1 : 0) + ", 0)";
                            if (db.executeStatement(q) <= 0) throw new SQLException("No se pudo guardar el cliente " + nombre);
                        }
                    }
                }
                break;
            } catch (Exception e) {
                // Próxima query; si falla también la última, se informa
                if (query == queries[queries.length - 1]) throw new SQLException("Error al leer clientes de Point POS: " + e.getMessage(), e);
            }
        }
    }

    public static void importProducts(Connection conn, String unidadDefecto) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Classification> classifications = new Classification().findAllDistinct();
        
        // COALESCE picks the first usable source column for each field: barcode, then internal
        // code, then the id as text; cost defaults to 1.0 and the category to GENERAL. Unlike the
        // other imports there is no fallback statement, so a source lacking any referenced column
        // fails with an SQLException.
        String query = "SELECT p.id, COALESCE(NULLIF(p.codigo_barras, ''), NULLIF(p.codigo, ''), CAST(p.id AS TEXT)) AS CODIGO, " +
                       "COALESCE(p.nombre, p.descripcion) AS NOMBRE, COALESCE(c.nombre, p.categoria, 'GENERAL') AS CATEGORIA, " +
                       "COALESCE(p.costo, p.precio_compra, 1.0) AS COSTO, COALESCE(p.precio_venta, p.precio1, 0.0) AS PRECIO_VENTA, " +
                       "COALESCE(p.precio_mayoreo, p.precio2, 0.0) AS PRECIO_MAYOREO, COALESCE(p.existencia, p.stock, 0.0) AS EXISTENCIA, " +
                       "COALESCE(p.es_granel, p.a_granel, 0) AS A_GRANEL, COALESCE(p.activo, 1) AS ACTIVO " +
                       "FROM productos p LEFT JOIN categorias c ON p.id_categoria = c.id";

        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String codigoRaw = rs.getString("CODIGO");
                String nombre = rs.getString("NOMBRE");
                String barras = AppUtils.normalizeBarcode(codigoRaw);
                // Rows whose normalized barcode is empty or whose name is blank are skipped
                // without error.
                if (barras.isEmpty() || nombre == null || nombre.trim().isEmpty()) continue;
                
                nombre = nombre.trim().toUpperCase();
                
                // Categoría/Clasificación
                String catNombre = rs.getString("CATEGORIA");
                // Classification 1 is the fallback when the category is blank or matches no local
                // description, compared case-insensitively after trimming.
                int idClass = 1;
                if (catNombre != null && !catNombre.trim().isEmpty()) {
                    for (Classification cls : classifications) {
                        if (cls.getDescripcion().equalsIgnoreCase(catNombre.trim())) {
                            idClass = cls.getId();
                            break;
                        }
                    }
                }
                
                float costo = 0;
                try { costo = rs.getFloat("COSTO"); } catch(Exception ex) {}
                // Cost must be positive: zero or negative becomes 1.0, which also feeds the
                // derived sale price below.
                if (costo <= 0) costo = 1.0f;

                float exist = 0;
                try { exist = rs.getFloat("EXISTENCIA"); } catch(Exception ex) {}
                
                int aGranel = 0;
                try { aGranel = rs.getInt("A_GRANEL"); } catch(Exception ex) {}
                
                // -1 marks that none of the three service labels could be read; a new product is
                // then created as not a service, and the UPDATE leaves is_servicio unchanged.
                int esServicio = -1;
                try { esServicio = rs.getInt("ES_SERVICIO"); } catch(Exception ex) {
                    try { esServicio = rs.getInt("es_servicio"); } catch(Exception ex2) {
                        try { esServicio = rs.getInt("servicio"); } catch(Exception ex3) {}
                    }
                }

                int activo = 1;
                try { activo = rs.getInt("ACTIVO"); } catch(Exception ex) {}
                // Only an active value of exactly 1 makes the product visible; 0 or any other
                // number hides it.
                boolean visible = (activo == 1);
                
                // Bulk products always get KG; otherwise the caller's unit is used, or PIEZA when
                // none is given.
                String unidad = (aGranel == 1) ? "KG" : (unidadDefecto != null && !unidadDefecto.isEmpty()) ? unidadDefecto : "PIEZA";
                
                Producto p;
                int idInsertado = 0;
                // Products are matched by normalized barcode; the first column of the first
                // matching row is read as the local id.
                ArrayList<String[]> existentes = db.selectByColumn("producto", "codigo_barras", barras);
                if (existentes.isEmpty()) {
                    p = new Producto(barras, "", new Marca(1, ""), new Classification(idClass, ""), nombre, exist, costo, 5f, false, "", (aGranel == 1), 10f, AppUtils.currentTimestamp(), false, visible, false, 0, false, (esServicio == 1), false, false, false, 1, "", "", false, false, 0f, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                    idInsertado = p.insert();
                } else {
                    idInsertado = Integer.parseInt(existentes.get(0)[0]);
                    // For an existing product only cost, stock, bulk flag, visibility, timestamp
                    // and, when known, the service flag are refreshed; name and classification
                    // keep their local values.
                    db.executeStatement("UPDATE producto SET precio_compra = " + costo + ", existencia = " + exist + ", granel = " + aGranel + (esServicio >= 0 ? ", is_servicio = " + esServicio : "") + ", visible = " + (visible ? 1 : 0) + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idInsertado);
                }
                
                // A non-positive id means the insert failed, so no price rows are written for that
                // product.
                if (idInsertado > 0) {
                    ArrayList<String[]> pc = db.selectByColumn("precio_compra", "id_producto", "" + idInsertado);
                    // A purchase price row is added only when the product has none; later imports
                    // do not change existing ones, only producto.precio_compra above.
                    if (pc.isEmpty()) {
                        PrecioCompra pCompra = new PrecioCompra(idInsertado, 1, unidad, costo, 1f, 0f, 0f, 0f);
                        pCompra.insert();
                    }
                    
                    float pVenta = 0;
                    try { pVenta = rs.getFloat("PRECIO_VENTA"); } catch(Exception ex) {}
                    // A missing or non-positive sale price is derived as cost plus 25 percent:
                    // cost 8.00 gives 10.00.
                    if (pVenta <= 0) pVenta = costo * 1.25f;
                    
                    // Sale prices are keyed by product and unit name, so the same product imported
                    // with a different unit gets a new row beside the old one.
                    ArrayList<String[]> pv = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idInsertado + " AND tipo = '" + unidad.replace("'","''") + "'", null);
                    if (pv.isEmpty()) {
                        ProductoPresentacion pres = new ProductoPresentacion(idInsertado, 1, unidad, pVenta, 1f, false, false, 0f);
                        pres.insert();
                    } else {
                        db.executeStatement("UPDATE precio_venta SET precio = " + pVenta + " WHERE id_producto = " + idInsertado + " AND tipo = '" + unidad.replace("'","''") + "'");
                    }
                    
                    float pMayoreo = 0;
                    try { pMayoreo = rs.getFloat("PRECIO_MAYOREO"); } catch(Exception ex) {}
                    // A wholesale price is stored only when it is positive and differs from the
                    // retail price, under a unit name such as "PIEZA MAYOREO", updating that row
                    // if it already exists.
                    if (pMayoreo > 0 && pMayoreo != pVenta) {
                        String tipoMayoreo = unidad + " MAYOREO";
                        ArrayList<String[]> mayoreoExists = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idInsertado + " AND tipo = '" + tipoMayoreo.replace("'","''") + "'", null);
                        if (mayoreoExists.isEmpty()) {
                            ProductoPresentacion pMay = new ProductoPresentacion(idInsertado, 2, tipoMayoreo, pMayoreo, 1f, false, false, 0f);
                            pMay.insert();
                        } else {
                            db.executeStatement("UPDATE precio_venta SET precio = " + pMayoreo + " WHERE id_producto = " + idInsertado + " AND tipo = '" + tipoMayoreo.replace("'","''") + "'");
                        }
                    }
                }
            }
        }
    }
}
