/*
 * Copies catalog data from an external point-of-sale database, reached over MariaDB or from an
 * SQLite file, into the local store reached through DatabaseConnectionManager. A caller opens the
 * source with one of the two connect methods and passes that Connection to the import methods.
 * Each import method probes a list of candidate table names through hasTable, reads every row with
 * SELECT *, and takes each field from the first candidate column that exists and holds a usable
 * value. Local rows are matched by uppercase name or by barcode, so a rerun skips clients and
 * suppliers already present and updates products in place. importProductos reads the local
 * classification list once on entry, so categories must be imported before it for product rows to
 * find their category.
 */
package vista.productos.importacion;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import modelo.producto.Producto;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;

/**
 * All members are static and the class keeps no state besides the logger. The source connection is
 * owned by the caller and is never closed here, while each Statement and ResultSet opened on it is
 * closed by try-with-resources.
 */
public class DatabaseImporter2 {
    private static final Logger logger = Logger.getLogger(DatabaseImporter2.class.getName());

    public static Connection connectMariaDb(String host, String port, String db, String user, String pass) throws SQLException {
        host = (host == null || host.trim().isEmpty()) ? "localhost" : host.trim();
        port = (port == null || port.trim().isEmpty()) ? "3306" : port.trim();
        db = (db == null || db.trim().isEmpty()) ? "zindey" : db.trim();
        user = (user == null || user.trim().isEmpty()) ? "root" : user.trim();
        pass = (pass == null) ? "" : pass;

        try {
            // A failed Class.forName is ignored because DriverManager can still find a JDBC 4
            // driver on the classpath through its service loader. If no driver is found,
            // getConnection throws SQLException.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (Exception e) {
            // Let DriverManager attempt auto-loading fallback
        }

        // connectTimeout is in milliseconds, so an unreachable server fails after about five
        // seconds instead of blocking the caller.
        String url = "jdbc:mariadb://" + host + ":" + port + "/" + db + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        return DriverManager.getConnection(url, user, pass);
    }

    /**
     * Unlike the MariaDB method this one declares plain Exception, which also covers the
     * missing-file case below.
     */
    public static Connection connectSqlite(String dbPath) throws Exception {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            // El driver puede estar ya registrado
        }
        File file = new File(dbPath);
        // The existence check matters because the SQLite driver creates a new empty database for a
        // path that does not exist, and every import would then find no tables.
        if (!file.exists()) {
            throw new Exception("El archivo de base de datos de Zindey no existe: " + dbPath);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    /**
     * Reports whether a table or view with the given name exists in the connection's current
     * catalog. It tries the name as given, then lowercase, then uppercase, because drivers differ
     * in how they store identifier case. Any metadata error counts as absent, so a failing lookup
     * quietly skips that candidate table rather than aborting the import.
     */
    private static boolean hasTable(Connection conn, String tableName) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Try exactly matching as is
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, tableName, new String[]{"TABLE", "VIEW"})) {
                if (rs.next()) return true;
            }
            // Try lowercase
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, tableName.toLowerCase(), new String[]{"TABLE", "VIEW"})) {
                if (rs.next()) return true;
            }
            // Try uppercase
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, tableName.toUpperCase(), new String[]{"TABLE", "VIEW"})) {
                if (rs.next()) return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Every candidate table that exists is read, not just the first, so a source with both a
     * categorias and a familias table contributes names from both. Each row's description comes
     * from nombre, then descripcion, departamento and categoria. getString throws for a missing
     * column, which is swallowed and leaves the previous value, while a column that exists but
     * holds NULL moves on to the next candidate.
     */
    public static void importCategorias(Connection zindeyConn) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] possibleTableNames = {"categorias", "categoria", "departamentos", "departamento", "familias", "familia", "lineas", "linea", "clasificacion"};
        
        boolean found = false;
        for (String tableName : possibleTableNames) {
            if (hasTable(zindeyConn, tableName)) {
                try {
                    String sql = "SELECT * FROM " + tableName;
                    try (Statement st = zindeyConn.createStatement(); 
                         ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            // found becomes true as soon as a dedicated table yields a row, even a
                            // row with no usable description. An empty table leaves it false,
                            // which triggers the product-table fallback below.
                            found = true;
                            // Intentamos mapear columnas comunes de descripción
                            String desc = "";
                            try { desc = rs.getString("nombre"); } catch (Exception e) {}
                            if (desc == null || desc.trim().isEmpty()) {
                                try { desc = rs.getString("descripcion"); } catch (Exception e) {}
                            }
                            if (desc == null || desc.trim().isEmpty()) {
                                try { desc = rs.getString("departamento"); } catch (Exception e) {}
                            }
                            if (desc == null || desc.trim().isEmpty()) {
                                try { desc = rs.getString("categoria"); } catch (Exception e) {}
                            }
                            if (desc != null && !desc.trim().isEmpty()) {
                                // Names are trimmed and uppercased before the duplicate check, so
                                // " Lacteos" and "LACTEOS" map to the same local classification.
                                // Creation is left to the one-argument Classification constructor,
                                // and the object it returns is not kept.
                                String cleanDesc = desc.trim().toUpperCase();
                                // Check if already exists
                                ArrayList<String[]> existing = manager.selectByColumn("clasificacion", "descripcion", cleanDesc);
                                if (existing.isEmpty()) {
                                    new Classification(cleanDesc);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one table is logged, and the loop moves on to the next
                    // candidate name.
                    logger.log(Level.WARNING, "Error al leer departamentos de Zindey en " + tableName + ": " + e.getMessage());
                }
            }
        }
        
        // Si no se leyó ninguna categoría de tablas dedicadas, revisamos las columnas de categoría dentro del maestro de productos
        if (!found) {
            // Each existing product table is scanned for each of the four category-like columns.
            // Their distinct values are merged into the local classification table under the same
            // trim-and-uppercase rule and duplicate check as above.
            String[] productTables = {"productos", "articulos", "inventario"};
            for (String pt : productTables) {
                if (hasTable(zindeyConn, pt)) {
                    String[] possibleColumns = {"categoria", "departamento", "familia", "linea"};
                    for (String col : possibleColumns) {
                        try {
                            // Valores distintos de la columna; falla si la columna no existe
                            String checkSql = "SELECT DISTINCT " + col + " FROM " + pt + " WHERE " + col + " IS NOT NULL AND " + col + " != ''";
                            try (Statement st = zindeyConn.createStatement(); 
                                 ResultSet rs = st.executeQuery(checkSql)) {
                                while (rs.next()) {
                                    String val = rs.getString(1);
                                    if (val != null && !val.trim().isEmpty()) {
                                        String cleanVal = val.trim().toUpperCase();
                                        ArrayList<String[]> existing = manager.selectByColumn("clasificacion", "descripcion", cleanVal);
                                        if (existing.isEmpty()) {
                                            new Classification(cleanVal);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Probablemente la tabla/columna no existe en la base de Zindey
                        }
                    }
                }
            }
        }
    }

    /**
     * Names come from nombre, then razon_social, then contacto, and are stored uppercase. A
     * supplier whose uppercase name already exists locally is skipped, so a rerun adds only new
     * suppliers. If reading proveedores throws, the error is logged and proveedor is tried next.
     */
    public static void importProveedores(Connection zindeyConn) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] possibleTableNames = {"proveedores", "proveedor"};
        
        for (String tableName : possibleTableNames) {
            if (hasTable(zindeyConn, tableName)) {
                try {
                    String sql = "SELECT * FROM " + tableName;
                    try (Statement st = zindeyConn.createStatement(); 
                         ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String nombre = "";
                            try { nombre = rs.getString("nombre"); } catch (Exception e) {}
                            if (nombre == null || nombre.trim().isEmpty()) {
                                try { nombre = rs.getString("razon_social"); } catch (Exception e) {}
                            }
                            if (nombre == null || nombre.trim().isEmpty()) {
                                try { nombre = rs.getString("contacto"); } catch (Exception e) {}
                            }
                            if (nombre != null && !nombre.trim().isEmpty()) {
                                String cleanNombre = nombre.trim().toUpperCase();
                                ArrayList<String[]> existing = manager.selectByColumn("proveedor", "nombre", cleanNombre);
                                if (existing.isEmpty()) {
                                    // Map contact info
                                    String telefono = "";
                                    try { telefono = rs.getString("telefono"); } catch (Exception e) {}
                                    if (telefono == null) {
                                        try { telefono = rs.getString("tel"); } catch (Exception e) {}
                                    }
                                    if (telefono == null) telefono = "";
                                    
                                    String email = "";
                                    try { email = rs.getString("email"); } catch (Exception e) {}
                                    if (email == null) {
                                        try { email = rs.getString("correo"); } catch (Exception e) {}
                                    }
                                    if (email == null) email = "";
                                    
                                    // The local supplier row has no tax-id column, so a non-blank
                                    // rfc is kept in the comment as "RFC: " followed by the
                                    // trimmed value.
                                    String comentario = "";
                                    String rfc = "";
                                    try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                                    if (rfc != null && !rfc.trim().isEmpty()) {
                                        comentario = "RFC: " + rfc.trim();
                                    }
                                    
                                    // Insert directly via SQL
                                    String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" + 
                                            cleanNombre.replace("'", "''") + "', '" + 
                                            email.replace("'", "''") + "', '" + 
                                            telefono.replace("'", "''") + "', '" + 
                                            comentario.replace("'", "''") + "')";
                                    // Single quotes in every text value are doubled, so a name
                                    // such as DON'S SHOP stays one SQL string literal.
                                    manager.executeStatement(insertSql);
                                }
                            }
                        }
                    }
                    // Reaching this return means the table was read to the end, so later candidate
                    // names are not looked at.
                    return; // Tabla procesada
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error al importar proveedores de Zindey: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Uses the same candidate-table and first-success rule as importProveedores. Existing clients
     * are matched by the uppercase name taken from nombre, then nombre_completo, then
     * razon_social. Unlike phone and email, the address also falls back from direccion to
     * domicilio when direccion is blank.
     */
    public static void importClientes(Connection zindeyConn) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] possibleTableNames = {"clientes", "cliente"};
        
        for (String tableName : possibleTableNames) {
            if (hasTable(zindeyConn, tableName)) {
                try {
                    String sql = "SELECT * FROM " + tableName;
                    try (Statement st = zindeyConn.createStatement(); 
                         ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String nombre = "";
                            try { nombre = rs.getString("nombre"); } catch (Exception e) {}
                            if (nombre == null || nombre.trim().isEmpty()) {
                                try { nombre = rs.getString("nombre_completo"); } catch (Exception e) {}
                            }
                            if (nombre == null || nombre.trim().isEmpty()) {
                                try { nombre = rs.getString("razon_social"); } catch (Exception e) {}
                            }
                            if (nombre != null && !nombre.trim().isEmpty()) {
                                String cleanNombre = nombre.trim().toUpperCase();
                                ArrayList<String[]> existing = manager.selectByColumn("cliente", "nombre", cleanNombre);
                                if (existing.isEmpty()) {
                                    String telefono = "";
                                    try { telefono = rs.getString("telefono"); } catch (Exception e) {}
                                    if (telefono == null) {
                                        try { telefono = rs.getString("tel"); } catch (Exception e) {}
                                    }
                                    if (telefono == null) telefono = "";
                                    
                                    String email = "";
                                    try { email = rs.getString("email"); } catch (Exception e) {}
                                    if (email == null) {
                                        try { email = rs.getString("correo"); } catch (Exception e) {}
                                    }
                                    if (email == null) email = "";
                                    
                                    String direccion = "";
                                    try { direccion = rs.getString("direccion"); } catch (Exception e) {}
                                    if (direccion == null || direccion.trim().isEmpty()) {
                                        try { direccion = rs.getString("domicilio"); } catch (Exception e) {}
                                    }
                                    if (direccion == null) direccion = "";
                                    
                                    // Map limit credit and points if they exist
                                    float limiteCredito = 0;
                                    // getFloat returns 0 for SQL NULL, and a throw on a missing
                                    // column leaves the previous value, so the fallbacks run
                                    // whenever the credit found so far is not positive. Example:
                                    // limite_credito NULL and credito 500 give 500 and a limited
                                    // account. No positive value in any of the three columns gives
                                    // 0, and the unlimited flag is set to 1.
                                    try { limiteCredito = rs.getFloat("limite_credito"); } catch (Exception e) {}
                                    if (limiteCredito <= 0) {
                                        try { limiteCredito = rs.getFloat("credito"); } catch (Exception e) {}
                                    }
                                    if (limiteCredito <= 0) {
                                        try { limiteCredito = rs.getFloat("maximo"); } catch (Exception e) {}
                                    }
                                    int isLimiteIlimitado = (limiteCredito <= 0) ? 1 : 0; // Mark as unlimited if not positive
                                    
                                    float puntos = 0;
                                    // Points fall back to monedero under the same not-positive
                                    // rule. If both columns are negative, the monedero value is
                                    // inserted as is.
                                    try { puntos = rs.getFloat("puntos"); } catch (Exception e) {}
                                    if (puntos <= 0) {
                                        try { puntos = rs.getFloat("monedero"); } catch (Exception e) {}
                                    }
                                    
                                    String comentario = "";
                                    String rfc = "";
                                    try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                                    if (rfc != null && !rfc.trim().isEmpty()) {
                                        comentario = "RFC: " + rfc.trim();
                                    }
                                    
                                    // New clients start with a zero balance, zone id 1 and points
                                    // disabled. The float values are concatenated through
                                    // Float.toString, so a limit of 500 is written as 500.0.
                                    String insertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('" + 
                                            cleanNombre.replace("'", "''") + "', '" + 
                                            telefono.replace("'", "''") + "', '" + 
                                            email.replace("'", "''") + "', 0, '" + 
                                            direccion.replace("'", "''") + "', '" + 
                                            comentario.replace("'", "''") + "', 1, " + 
                                            puntos + ", " + 
                                            limiteCredito + ", " + 
                                            isLimiteIlimitado + ", 0)";
                                    manager.executeStatement(insertSql);
                                }
                            }
                        }
                    }
                    // As with suppliers, only the first table read without an exception is
                    // imported.
                    return; // Tabla procesada
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error al importar clientes de Zindey: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Scans the first candidate product table that can be read. It creates a local product for
     * each barcode not yet present, or otherwise updates that product's stock, purchase cost and
     * tax codes. It then upserts the purchase price and one or two sale prices. nombrePrecioVenta
     * names the sale price type and defaults to PIEZA when null or empty.
     */
    public static void importProductos(Connection zindeyConn, String nombrePrecioVenta) throws Exception {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String tipoVentaOn = (nombrePrecioVenta == null || nombrePrecioVenta.isEmpty()) ? "PIEZA" : nombrePrecioVenta;
        
        // Obtenemos categorías locales
        Classification clasif = new Classification();
        // The local classification list is read only once here, so categories added while this
        // method runs are not seen by the category matching below.
        List<Classification> listaClasif = clasif.findAllDistinct();
        
        String[] possibleTableNames = {"productos", "articulos", "inventario", "producto", "articulo"};
        boolean found = false;
        
        for (String tableName : possibleTableNames) {
            if (hasTable(zindeyConn, tableName)) {
                try {
                    String sql = "SELECT * FROM " + tableName;
                    try (Statement st = zindeyConn.createStatement(); 
                         ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            found = true;
                            // Mapeo de campos principales
                            String codigoBarras = "";
                            try { codigoBarras = rs.getString("codigo_barras"); } catch (Exception e) {}
                            if (codigoBarras == null || codigoBarras.trim().isEmpty()) {
                                try { codigoBarras = rs.getString("codigo"); } catch (Exception e) {}
                            }
                            if (codigoBarras == null || codigoBarras.trim().isEmpty()) {
                                try { codigoBarras = rs.getString("clave"); } catch (Exception e) {}
                            }
                            if (codigoBarras == null || codigoBarras.trim().isEmpty()) {
                                try { codigoBarras = rs.getString("barcode"); } catch (Exception e) {}
                            }
                            
                            // Rows without a code are skipped because the code is the key used to
                            // find an existing local product. A code that normalizeCode reduces to
                            // an empty string is dropped as well.
                            if (codigoBarras == null || codigoBarras.trim().isEmpty()) continue;
                            // Normalize code
                            codigoBarras = AppUtils.normalizeCode(codigoBarras.trim());
                            if (codigoBarras.isEmpty()) continue;
                            
                            String descripcion = "";
                            try { descripcion = rs.getString("descripcion"); } catch (Exception e) {}
                            if (descripcion == null || descripcion.trim().isEmpty()) {
                                try { descripcion = rs.getString("nombre"); } catch (Exception e) {}
                            }
                            // A row with a code but no description is skipped entirely, even when
                            // it has stock and prices.
                            if (descripcion == null || descripcion.trim().isEmpty()) continue;
                            descripcion = descripcion.trim().toUpperCase();
                            
                            // Mapeo Clasificación
                            String catZindey = "";
                            try { catZindey = rs.getString("categoria"); } catch (Exception e) {}
                            if (catZindey == null || catZindey.trim().isEmpty()) {
                                try { catZindey = rs.getString("departamento"); } catch (Exception e) {}
                            }
                            if (catZindey == null || catZindey.trim().isEmpty()) {
                                try { catZindey = rs.getString("familia"); } catch (Exception e) {}
                            }
                            int idClasif = 1; // Clasificación por defecto
                            if (catZindey != null && !catZindey.trim().isEmpty()) {
                                // Matching ignores case and compares against the trimmed source
                                // value, so "Bebidas" finds a local BEBIDAS. An unmatched category
                                // keeps id 1 and does not create a new classification.
                                for (Classification c : listaClasif) {
                                    if (c.getDescripcion().equalsIgnoreCase(catZindey.trim())) {
                                        idClasif = c.getId();
                                        break;
                                    }
                                }
                            }
                            
                            // Mapeo costo de compra
                            float costoCompra = 1.0f;
                            // Cost falls back through costo, precio_costo and precio_compra. It
                            // ends at 1.0 when none of them holds a positive value.
                            try { costoCompra = rs.getFloat("costo"); } catch (Exception e) {}
                            if (costoCompra <= 0) {
                                try { costoCompra = rs.getFloat("precio_costo"); } catch (Exception e) {}
                            }
                            if (costoCompra <= 0) {
                                try { costoCompra = rs.getFloat("precio_compra"); } catch (Exception e) {}
                            }
                            if (costoCompra <= 0) costoCompra = 1.0f;
                            
                            // Mapeo de precio de venta
                            float precioVenta = 0;
                            try { precioVenta = rs.getFloat("precio"); } catch (Exception e) {}
                            if (precioVenta <= 0) {
                                try { precioVenta = rs.getFloat("precio_venta"); } catch (Exception e) {}
                            }
                            if (precioVenta <= 0) {
                                try { precioVenta = rs.getFloat("pvp"); } catch (Exception e) {}
                            }
                            if (precioVenta <= 0) {
                                try { precioVenta = rs.getFloat("precio1"); } catch (Exception e) {}
                            }
                            // Without any positive sale price, the price is derived from cost. A
                            // cost of 8.00 gives 10.00, and a row with no cost at all gives 1.0 ×
                            // 1.25 = 1.25.
                            if (precioVenta <= 0) {
                                precioVenta = costoCompra * 1.25f; // Default markup of 25%
                            }
                            
                            // Mapeo precio mayoreo
                            float precioMayoreo = 0;
                            // The wholesale price has no default. It stays 0 when mayoreo,
                            // precio_mayoreo and precio2 are all missing or not positive, and then
                            // no wholesale row is written.
                            try { precioMayoreo = rs.getFloat("mayoreo"); } catch (Exception e) {}
                            if (precioMayoreo <= 0) {
                                try { precioMayoreo = rs.getFloat("precio_mayoreo"); } catch (Exception e) {}
                            }
                            if (precioMayoreo <= 0) {
                                try { precioMayoreo = rs.getFloat("precio2"); } catch (Exception e) {}
                            }
                            
                            // Mapeo cantidad en existencia
                            float existencia = 0;
                            // Stock falls back only when the value is exactly 0, so a negative
                            // existencia such as -3 is kept rather than replaced by stock or
                            // cantidad.
                            try { existencia = rs.getFloat("existencia"); } catch (Exception e) {}
                            if (existencia == 0) {
                                try { existencia = rs.getFloat("stock"); } catch (Exception e) {}
                            }
                            if (existencia == 0) {
                                try { existencia = rs.getFloat("cantidad"); } catch (Exception e) {}
                            }
                            
                            // Mapeo cantidad mínima sugerida
                            float stockMinimo = 10.0f;
                            // Minimum stock ends at 10 when neither minimo nor stock_minimo holds
                            // a positive value.
                            try { stockMinimo = rs.getFloat("minimo"); } catch (Exception e) {}
                            if (stockMinimo <= 0) {
                                try { stockMinimo = rs.getFloat("stock_minimo"); } catch (Exception e) {}
                            }
                            if (stockMinimo <= 0) stockMinimo = 10.0f;
                            
                            // Mapeo claves SAT de facturación electrónica
                            String claveSat = "";
                            // Both tax codes end as trimmed, non-null strings. An empty result
                            // means the source had no code, and the update branch below uses that
                            // to leave the local code untouched.
                            try { claveSat = rs.getString("clave_sat"); } catch (Exception e) {}
                            if (claveSat == null || claveSat.trim().isEmpty()) {
                                try { claveSat = rs.getString("claveprodserv"); } catch (Exception e) {}
                            }
                            if (claveSat == null) claveSat = "";
                            claveSat = claveSat.trim();
                            
                            String unidadSat = "";
                            try { unidadSat = rs.getString("clave_unidad"); } catch (Exception e) {}
                            if (unidadSat == null || unidadSat.trim().isEmpty()) {
                                try { unidadSat = rs.getString("claveunidad"); } catch (Exception e) {}
                            }
                            if (unidadSat == null) unidadSat = "";
                            unidadSat = unidadSat.trim();
                            
                            // Actualizar existencia de producto en el sistema, o crearlo si no existe
                            ArrayList<String[]> existente = manager.selectByColumn("producto", "codigo_barras", codigoBarras);
                            int idProducto;
                            // The lookup uses the normalized code, so two source codes that
                            // normalize to the same value both update one local product.
                            if (existente.isEmpty()) {
                                // New products get brand 1 (SIN MARCA), the matched or default
                                // classification id and today's date, along with the mapped stock,
                                // cost, minimum stock and tax codes. The remaining arguments are
                                // fixed values whose meaning is set by the Producto constructor.
                                Producto producto = new Producto(
                                    codigoBarras,
                                    "",
                                    new Marca(1, "SIN MARCA"),
                                    new Classification(idClasif, ""),
                                    descripcion,
                                    existencia,
                                    costoCompra,
                                    5.0f,
                                    false,
                                    "",
                                    false,
                                    stockMinimo,
                                    AppUtils.currentDate(),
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
                                    claveSat,
                                    unidadSat,
                                    0.0f,
                                    "",
                                    false,
                                    1,
                                    0,
                                    1,
                                    0,
                                    0,
                                    0,
                                    0,
                                    false
                                );
                                // The id returned by insert decides below whether any price rows
                                // are written.
                                idProducto = producto.insert();
                            } else {
                                // The first column of the first matching row is taken as the
                                // product id, so the lookup must return the id column first.
                                idProducto = Integer.parseInt(existente.get(0)[0]);
                                // Actualiza existencias y precio de compra, y CLAVES SAT
                                String updateSql = "UPDATE producto SET existencia = " + existencia + ", precio_compra = " + costoCompra;
                                // Tax codes are overwritten only when the source has one.
                                // Importing from a source without tax-code columns therefore keeps
                                // codes already entered locally.
                                if (!claveSat.isEmpty()) {
                                    updateSql += ", sat_codigo_producto = '" + claveSat.replace("'", "''") + "'";
                                }
                                if (!unidadSat.isEmpty()) {
                                    updateSql += ", sat_codigo_unidad = '" + unidadSat.replace("'", "''") + "'";
                                }
                                updateSql += " WHERE id = " + idProducto;
                                manager.executeStatement(updateSql);
                            }
                            
                            // Prices are written only for a positive id, so a product whose insert
                            // returned 0 or less gets no price rows.
                            if (idProducto > 0) {
                                // Guarda el compra costo (tipo PIEZA)
                                ArrayList<String[]> costoExistente = manager.selectByColumn("precio_compra", "id_producto", idProducto + "");
                                // When the product has no purchase price row, a PIEZA row is
                                // inserted. Otherwise only the row whose tipo is PIEZA is updated,
                                // so a product whose purchase prices exist under other types alone
                                // keeps them unchanged.
                                if (costoExistente.isEmpty()) {
                                    PrecioCompra pc = new PrecioCompra(idProducto, 1, "PIEZA", costoCompra, 1.0f, 0.0f, 0.0f, 0.0f);
                                    pc.insert();
                                } else {
                                    manager.executeStatement("UPDATE precio_compra SET precio = " + costoCompra + " WHERE id_producto = " + idProducto + " AND tipo = 'PIEZA'");
                                }
                                
                                // Guarda el precio de venta por defecto
                                if (precioVenta > 0) {
                                    // The sale price is matched by product and price type name.
                                    // Running the import again with a different nombrePrecioVenta
                                    // therefore adds another price row instead of changing the
                                    // first.
                                    ArrayList<String[]> ventaExistente = manager.queryRowsWithParams(
                                            "SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + tipoVentaOn.replace("'", "''") + "'", null);
                                    if (ventaExistente.isEmpty()) {
                                        ProductoPresentacion pres = new ProductoPresentacion(idProducto, 1, tipoVentaOn, precioVenta, 1.0f, false, false, 0.0f);
                                        pres.insert();
                                    } else {
                                        manager.executeStatement("UPDATE precio_venta SET precio = " + precioVenta + " WHERE id_producto = " + idProducto + " AND tipo = '" + tipoVentaOn.replace("'", "''") + "'");
                                    }
                                }
                                
                                // Guarda el precio de mayoreo (si difiere del precio de venta por defecto)
                                if (precioMayoreo > 0 && precioMayoreo != precioVenta) {
                                    // The wholesale price is stored under its own type name built
                                    // from the main one, for example PIEZA MAYOREO, and it is left
                                    // out when it equals the retail price. A product with retail
                                    // 10.0 and mayoreo 9.0 gets both rows.
                                    String tipoMayoreo = tipoVentaOn + " MAYOREO";
                                    ArrayList<String[]> mayoreoExistente = manager.queryRowsWithParams(
                                            "SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'", null);
                                    if (mayoreoExistente.isEmpty()) {
                                        ProductoPresentacion pres2 = new ProductoPresentacion(idProducto, 2, tipoMayoreo, precioMayoreo, 1.0f, false, false, 0.0f);
                                        pres2.insert();
                                    } else {
                                        manager.executeStatement("UPDATE precio_venta SET precio = " + precioMayoreo + " WHERE id_producto = " + idProducto + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'");
                                    }
                                }
                            }
                        }
                    }
                    // Once a table's scan finishes without an exception, the remaining candidate
                    // names are not tried. A table that fails mid-scan is logged and the next
                    // candidate is read, while rows already imported from the failed table stay
                    // imported.
                    break;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error al importar productos de Zindey desde " + tableName + ": " + e.getMessage());
                }
            }
        }
        // found reflects rows read, not tables present, so an existing but empty product table
        // also ends here with the exception.
        if (!found) {
            throw new Exception("No se encontraron tablas de productos (productos, articulos, inventario) en la base de datos de Zindey.");
        }
    }
}
