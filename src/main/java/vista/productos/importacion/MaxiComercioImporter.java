/*
 * Copies catalog data from a MaxiComercio SQL Server database into the application's own tables:
 * classifications, brands, suppliers, customers, and products with their purchase and sale prices.
 * Callers open a source Connection with openConnection, optionally after choosing a database name
 * from listDatabases, and pass it to the import methods. Those methods read the source with plain
 * statements and write through the DatabaseConnectionManager singleton and the model classes. Each
 * catalog import tries alternative table or column names in turn and skips rows whose uppercased
 * name already exists locally. importProducts matches brand and classification ids against lists
 * it loads once at its start.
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

public class MaxiComercioImporter {

    /**
     * Used only by listDatabases, which reports its failures at INFO level.
     */
    private static final Logger logger = Logger.getLogger(MaxiComercioImporter.class.getName());
    
    /**
     * Abre una conexión JDBC a una base de MaxiComercio; los parámetros vacíos usan valores por defecto.
     */
    public static Connection openConnection(String server, String db, String user, String pass) throws SQLException {
        // Server, database and user fall back to defaults when null or empty; the default server
        // names an instance on the local machine, hence the escaped backslash.
        String s = (server == null || server.isEmpty()) ? "localhost\\MAXICOMERCIO" : server;
        String d = (db == null || db.isEmpty()) ? "MaxiComercio" : db;
        String u = (user == null || user.isEmpty()) ? "sa" : user;
        // Only a null password is replaced; an empty one is sent as is, so passing "" logs in with
        // a blank password.
        String p = (pass == null) ? "CHANGE_ME" : pass;
        // Credentials go inside the URL, and encrypt=false, trustServerCertificate=true and a
        // 5-second login timeout are fixed for every connection.
        String url = "jdbc:sqlserver://" + s + ";databaseName=" + d + ";user=" + u + ";password=" + p + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        return DriverManager.getConnection(url);
    }

    /**
     * Returns the names of online user databases on a server, for use as the db argument of
     * openConnection. Any failure is logged and yields the names gathered so far, possibly an
     * empty list, instead of an exception.
     */
    public static List<String> listDatabases(String server, String user, String pass) {
        List<String> dbs = new ArrayList<>();
        String s = (server == null || server.isEmpty()) ? "localhost\\MAXICOMERCIO" : server;
        String u = (user == null || user.isEmpty()) ? "sa" : user;
        String url = "jdbc:sqlserver://" + s + ";user=" + u + ";password=" + pass + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        try (Connection c = DriverManager.getConnection(url);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM sys.databases WHERE state = 0 AND name NOT IN ('master','tempdb','model','msdb') ORDER BY name")) {
            while (rs.next()) {
                String name = rs.getString("name");
                // Blank names are skipped and the rest are trimmed.
                if (name != null && !name.trim().isEmpty()) dbs.add(name.trim());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "No se pudieron listar las BD de MaxiComercio: " + e.getMessage());
        }
        return dbs;
    }

    /**
     * Fills the local classification table from the source's line or family catalog. Blank
     * Descripcion values are skipped; the others are trimmed and uppercased, so "  bebidas "
     * becomes "BEBIDAS". Only names with no clasificacion row of that descripcion lead to a new
     * Classification.
     */
    public static void importLinesAndFamilies(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Candidate tables, tried in order; a query that throws moves on to the next one.
        String[] queries = {
            "SELECT Descripcion FROM Lineas", 
            "SELECT Descripcion FROM Cat_Lineas", 
            "SELECT Descripcion FROM Familias"
        };
        for (String q : queries) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("Descripcion");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String n = nombre.trim().toUpperCase();
                        List<String[]> existentes = db.selectByColumn("clasificacion", "descripcion", n);
                        if (existentes.isEmpty()) {
                            // The object is discarded, so any record it creates comes from the
                            // constructor itself.
                            new Classification(n);
                        }
                    }
                }
                // Because the return sits inside the try, only a pass that reads through without
                // throwing stops the loop; an exception halfway leaves earlier rows created and
                // restarts from the next table.
                return; // Si una consulta funcionó, no se prueban las demás.
            } catch (Exception e) {
                // Probar con el siguiente nombre de tabla
            }
        }
    }

    /**
     * Same flow as importLinesAndFamilies, applied to brands and matched on marca.descripcion; if
     * both tables fail nothing is reported.
     */
    public static void importBrands(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT Descripcion FROM Marcas", 
            "SELECT Descripcion FROM Cat_Marcas"
        };
        for (String q : queries) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("Descripcion");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String n = nombre.trim().toUpperCase();
                        List<String[]> existentes = db.selectByColumn("marca", "descripcion", n);
                        if (existentes.isEmpty()) {
                            new Marca(n);
                        }
                    }
                }
                return;
            } catch (Exception e) {
                // Prueba con el siguiente nombre de tabla
            }
        }
    }

    public static void importSuppliers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The second query aliases RazonSocial to Nombre so the loop reads one column name for
        // either schema.
        String[] queries = {
            "SELECT Nombre, RFC, Telefono, Email FROM Proveedores",
            "SELECT RazonSocial AS Nombre, RFC, Telefono, Email FROM Proveedores"
        };
        for (String q : queries) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("Nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String n = nombre.trim().toUpperCase();
                        List<String[]> existentes = db.selectByColumn("proveedor", "nombre", n);
                        if (existentes.isEmpty()) {
                            // Each optional column is read in its own try, so a read error or SQL
                            // NULL becomes an empty string instead of aborting the row.
                            String telefono = "";
                            try { telefono = rs.getString("Telefono"); } catch(Exception ignore) {}
                            if (telefono == null) telefono = "";
                            
                            String email = "";
                            try { email = rs.getString("Email"); } catch(Exception ignore) {}
                            if (email == null) email = "";
                            
                            String rfc = "";
                            try { rfc = rs.getString("RFC"); } catch(Exception ignore) {}
                            if (rfc == null) rfc = "";
                            
                            // Single quotes are doubled so a value such as O'BRIEN, written
                            // O''BRIEN, stays inside its SQL string literal.
                            String nSafe = n.replace("'", "''");
                            String tSafe = telefono.replace("'", "''");
                            String eSafe = email.replace("'", "''");
                            String rSafe = rfc.replace("'", "''");
                            
                            // The RFC is kept in comentario as "RFC: " followed by the value, or
                            // just "RFC: " when absent.
                            String sql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES " +
                                "('" + nSafe + "', '" + eSafe + "', '" + tSafe + "', 'RFC: " + rSafe + "')";
                            db.executeStatement(sql);
                        }
                    }
                }
                return;
            } catch (Exception e) {
                // Prueba con el siguiente
            }
        }
    }

    /**
     * Copies customers the same way as importSuppliers, adding address, credit limit and balance.
     */
    public static void importCustomers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String[] queries = {
            "SELECT Nombre, RFC, Telefono, Email, Direccion, LimiteCredito, Saldo FROM Clientes",
            "SELECT RazonSocial AS Nombre, RFC, Telefono, Email, Direccion, LimiteCredito, Saldo FROM Clientes"
        };
        for (String q : queries) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(q)) {
                while (rs.next()) {
                    String nombre = rs.getString("Nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String n = nombre.trim().toUpperCase();
                        List<String[]> existentes = db.selectByColumn("cliente", "nombre", n);
                        if (existentes.isEmpty()) {
                            String telefono = "";
                            try { telefono = rs.getString("Telefono"); } catch(Exception ignore) {}
                            if (telefono == null) telefono = "";
                            
                            String email = "";
                            try { email = rs.getString("Email"); } catch(Exception ignore) {}
                            if (email == null) email = "";
                            
                            String rfc = "";
                            try { rfc = rs.getString("RFC"); } catch(Exception ignore) {}
                            if (rfc == null) rfc = "";
                            
                            String direccion = "";
                            try { direccion = rs.getString("Direccion"); } catch(Exception ignore) {}
                            if (direccion == null) direccion = "";
                            
                            float limteCredito = 0f;
                            // ResultSet.getFloat returns 0 for SQL NULL, so a missing limit or
                            // balance ends up as 0.
                            try { limteCredito = rs.getFloat("LimiteCredito"); } catch(Exception ignore) {}
                            float saldo = 0f;
                            try { saldo = rs.getFloat("Saldo"); } catch(Exception ignore) {}
                            
                            // A limit of zero or less counts as no limit: LimiteCredito 0 is
                            // written as limite_credito 0.0 with limite_credito_ilimitado 1, while
                            // 5000 gives 5000.0 and 0.
                            boolean limIhy = (limteCredito <= 0);
                            
                            String nSafe = n.replace("'", "''");
                            String tSafe = telefono.replace("'", "''");
                            String eSafe = email.replace("'", "''");
                            String dSafe = direccion.replace("'", "''");
                            String rSafe = rfc.replace("'", "''");
                            
                            // Zone is fixed to 1, points start at 0 and point earning is off for
                            // every imported customer.
                            String sql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES " +
                                "('" + nSafe + "', '" + tSafe + "', '" + eSafe + "', " + saldo + ", '" + dSafe + "', 'RFC: " + rSafe + "', 1, 0, " + limteCredito + ", " + (limIhy ? 1 : 0) + ", 0)";
                            db.executeStatement(sql);
                        }
                    }
                }
                return;
            } catch (Exception e) {
                // Prueba con el siguiente
            }
        }
    }

    /**
     * Imports active articles (Activo 1 or NULL) with stock and prices; undPorDefecto is the unit
     * used when the source unit is blank. Unlike the catalog imports, an SQLException from the
     * source query or its reads propagates to the caller, and rows already processed stay written.
     */
    public static void importProducts(Connection conn, String undPorDefecto) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        
        // Loaded once, so brands or classifications created during this run are not matched and
        // fall back to id 1.
        List<Marca> marcasExistentes = new Marca().listar();
        List<Classification> catExistentes = new Classification().findAllDistinct();
        
        // COALESCE supplies fallbacks in SQL: category from Lineas, then the article's own Linea
        // value, then GENERAL; cost from Costo, then CostoPromedio, then 1.0; missing prices and
        // stock become 0.0 and unit PIEZA.
        String query = "SELECT " +
            "a.Clave AS CODIGO, " +
            "a.Descripcion AS NOMBRE, " +
            "COALESCE(l.Descripcion, a.Linea, 'GENERAL') AS CATEGORIA, " +
            "COALESCE(m.Descripcion, a.Marca, 'GENERICA') AS MARCA, " +
            "COALESCE(a.Costo, a.CostoPromedio, 1.0) AS COSTO, " +
            "COALESCE(a.Precio1, 0.0) AS PRECIO1, " +
            "COALESCE(a.Precio2, 0.0) AS PRECIO2, " +
            "COALESCE(a.Precio3, 0.0) AS PRECIO3, " +
            "COALESCE(a.Precio4, 0.0) AS PRECIO4, " +
            "COALESCE(a.Precio5, 0.0) AS PRECIO5, " +
            "COALESCE(a.Existencia, 0.0) AS EXISTENCIA, " +
            "COALESCE(a.Unidad, 'PIEZA') AS UNIDAD " +
            "FROM Articulos a " +
            "LEFT JOIN Lineas l ON a.Linea = l.Clave " +
            "LEFT JOIN Marcas m ON a.Marca = m.Clave " +
            "WHERE a.Activo = 1 OR a.Activo IS NULL";
            
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                String codigoRaw = rs.getString("CODIGO");
                String nombreRaw = rs.getString("NOMBRE");
                
                // Rows whose sanitized code is empty or whose name is blank are skipped; the
                // sanitized code is the key matched against producto.codigo_barras.
                String code = AppUtils.sanitize(codigoRaw);
                if (code.isEmpty() || nombreRaw == null || nombreRaw.trim().isEmpty()) continue;
                
                String nombre = nombreRaw.trim().toUpperCase();
                
                String marcaNombre = rs.getString("MARCA");
                // Id 1 is used when the brand name is blank or matches no loaded brand ignoring
                // case; the category below follows the same rule.
                int marcaId = 1; // por defecto
                if (marcaNombre != null && !marcaNombre.trim().isEmpty()) {
                    for (Marca m : marcasExistentes) {
                        if (m.getDescripcion().equalsIgnoreCase(marcaNombre.trim())) {
                            marcaId = m.getId();
                            break;
                        }
                    }
                }
                
                String catNombre = rs.getString("CATEGORIA");
                int catId = 1;
                if (catNombre != null && !catNombre.trim().isEmpty()) {
                    for (Classification c : catExistentes) {
                        if (c.getDescripcion().equalsIgnoreCase(catNombre.trim())) {
                            catId = c.getId();
                            break;
                        }
                    }
                }
                
                float costo = 0.0f;
                try { costo = rs.getFloat("COSTO"); } catch (Exception ignore) {}
                // Zero or negative costs become 1.0, so the 1.25 markup below never yields a zero
                // price.
                if (costo <= 0) costo = 1.0f;
                
                float ex = 0.0f;
                try { ex = rs.getFloat("EXISTENCIA"); } catch (Exception ignore) {}
                
                String expectedUnd = rs.getString("UNIDAD");
                // A blank unit falls back to undPorDefecto as given, or to PIEZA when that is null
                // or empty; a present unit is trimmed and uppercased.
                if (expectedUnd == null || expectedUnd.trim().isEmpty()) {
                    expectedUnd = (undPorDefecto == null || undPorDefecto.isEmpty()) ? "PIEZA" : undPorDefecto;
                } else {
                    expectedUnd = expectedUnd.trim().toUpperCase();
                }
                
                int idProducto;
                // A new code is inserted as a product; a known one keeps its record and only gets
                // cost, stock and update time refreshed, taking the first column of the first
                // match as its id.
                List<String[]> prod = db.selectByColumn("producto", "codigo_barras", code);
                if (prod.isEmpty()) {
                    Producto p = new Producto(
                        code, "", new Marca(marcaId, ""), new Classification(catId, ""), nombre,
                        ex, costo, 5.0f, false, "", false, 10.0f,
                        AppUtils.currentTimestamp(), false, true, false, 0, false, false, 
                        false, false, false, 1, "", "", false, false,
                        0.0f, "", "", 0.0f, "", false, 0, 0, 0, 0, 0, 0, 0, false
                    );
                    // insert returns the new id; the price steps below run only for a positive id.
                    idProducto = p.insert();
                } else {
                    idProducto = Integer.parseInt(prod.get(0)[0]);
                    // Actualiza costo y existencia
                    db.executeStatement("UPDATE producto SET precio_compra = " + costo + ", existencia = " + ex + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idProducto);
                }
                
                if (idProducto > 0) {
                    // --- PRECIO DE COMPRA (UNIDAD DEFAULT - precio_compra tabla) ---
                    List<String[]> preciosCompra = db.selectByColumn("precio_compra", "id_producto", "" + idProducto);
                    // The purchase-price row is created only once, with factor 1.0 in the
                    // product's unit; later runs update producto.precio_compra but leave this row
                    // as it was.
                    if (preciosCompra.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(
                            idProducto, 1, expectedUnd, costo, 1.0f, 0f, 0f, 0f
                        );
                        pc.insert();
                    }
                    
                    float precio1 = rs.getFloat("PRECIO1");
                    // A missing first price becomes cost plus 25%: cost 80 gives 100.
                    if (precio1 <= 0) precio1 = costo * 1.25f;
                    
                    // --- PRECIOS DE VENTA DEL 1 AL 5 (TABLA precio_venta) ---
                    for (int level = 1; level <= 5; level++) {
                        float precioLevel = rs.getFloat("PRECIO" + level);
                        if (level == 1 && precioLevel <= 0) precioLevel = precio1;
                        
                        // No volcar variantes que estén vacías o sean iguales al primer precio
                        if (precioLevel > 0 && (level <= 1 || precioLevel != precio1)) {
                            // The unit name becomes the price type: for PIEZA, levels 1 to 5 are
                            // PIEZA, PIEZA MAYOREO, PIEZA MEDIO MAYOREO, PIEZA DISTRIBUIDOR and
                            // PIEZA 5.
                            String nombrePrecio = expectedUnd;
                            if (level == 2) nombrePrecio += " MAYOREO";
                            else if (level == 3) nombrePrecio += " MEDIO MAYOREO";
                            else if (level == 4) nombrePrecio += " DISTRIBUIDOR";
                            else if (level >= 5) nombrePrecio += " " + level;
                            
                            // A price of the same product and type is updated in place, otherwise
                            // a new ProductoPresentacion for this level is inserted, so re-running
                            // the import refreshes prices instead of adding rows.
                            List<String[]> existsLevel = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + nombrePrecio.replace("'", "''") + "'", null);
                            if (existsLevel.isEmpty()) {
                                ProductoPresentacion pres = new ProductoPresentacion(
                                    idProducto, level, nombrePrecio, precioLevel, 1.0f, false, false, 0f
                                );
                                pres.insert();
                            } else {
                                db.executeStatement("UPDATE precio_venta SET precio = " + precioLevel + " WHERE id_producto = " + idProducto + " AND tipo = '" + nombrePrecio.replace("'", "''") + "'");
                            }
                        }
                    }
                }
            }
        }
    }
}
