/*
 * Opens a point-of-sale SQLite database through JDBC, preferring a temporary copy of the file, and
 * moves its categories, customers, suppliers and products into the local tables through the
 * DatabaseConnectionManager singleton. Callers first get a connection from openConnection and then
 * pass it to the import methods. importProducts maps product groups only to clasificacion rows
 * whose upper-cased description already exists, so running importCategories first lets products
 * keep their group instead of falling back to classification 1. Source tables and columns are
 * found by trying candidate names through tableExists and columnExists, which answer false on any
 * error. Rows already present locally are skipped by a name or barcode lookup, except products,
 * whose stock, dates and prices are updated.
 */
package vista.productos.importacion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.Producto;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;

// ============================================================================
// IMPORTADOR ARONIUM (BD SQLite de Aronium hacia la base local)
// ============================================================================

/**
 * Importador para la base de datos de Aronium POS.
 * Conecta vía SQLite y vuelca los datos en las tablas locales (clasificacion, proveedor, cliente, producto).
 */
public class AroniumImporter {

    /**
     * Shared by all methods; copy failures are logged at INFO, and import failures at WARNING
     * before being rethrown.
     */
    private static final Logger logger = Logger.getLogger(AroniumImporter.class.getName());

    /**
     * Abre conexión a la base de datos SQLite de Aronium.
     */
    public static Connection openConnection(String ruta) throws Exception {
        // A null or blank path is rejected before any file access; the file-exists check below
        // uses the trimmed path, while the error message shows the path as it was passed in.
        if (ruta == null || ruta.trim().isEmpty()) {
            throw new Exception("La ruta de la base de datos de Aronium es requerida.");
        }

        File archivo = new File(ruta.trim());
        if (!archivo.exists()) {
            throw new Exception("El archivo de base de datos de Aronium no existe en: " + ruta);
        }

        // Stays the original file path unless the copy below succeeds, so the connection falls
        // back to the source file itself.
        String rutaConexion = archivo.getAbsolutePath();

        // Crear copia local en una carpeta temporal dentro del directorio del usuario
        try {
            // The temporary folder sits under the user's home directory; the result of mkdirs is
            // not checked, so a folder that cannot be created makes Files.copy throw and the catch
            // falls back to the direct path.
            String userHome = System.getProperty("user.home");
            File tempDir = new File(userHome, ".isypos" + File.separator + "db_tmp");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // The copy name is a fixed prefix plus the source file name, so importing a file with
            // the same name again overwrites the earlier copy (REPLACE_EXISTING). When the copy
            // succeeds, every query runs against the copy and the source file is left untouched.
            File tempFile = new File(tempDir, "aronium_" + archivo.getName());
            Files.copy(archivo.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            rutaConexion = tempFile.getAbsolutePath();
        } catch (Exception ex) {
            // Any copy failure, such as a permission error, is only logged and does not stop the
            // import.
            logger.log(Level.INFO, "No se pudo copiar a temporal, usando ruta directa: " + ex.getMessage());
        }

        // Conectar mediante JDBC sqlite
        Class.forName("org.sqlite.JDBC");
        // The caller owns the returned connection and must close it; the temporary copy is not
        // deleted here.
        return DriverManager.getConnection("jdbc:sqlite:" + rutaConexion);
    }

    // ============================== UTILIDADES ==============================

    /**
     * Verifica si existe una tabla en la BD SQLite.
     */
    private static boolean tableExists(Connection connection, String tabla) {
        // Matches the name case-insensitively against sqlite_master, so "productgroup" finds a
        // table called "ProductGroup". Single quotes are doubled so the name stays inside the
        // string literal.
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND lower(name) = lower('" + tabla.replace("'", "''") + "')";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                // count(*) returns exactly one row, so rs.next() only fails if the query itself
                // could not run, and that case also ends as false.
                return rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            // no existe o no es posible comprobar
        }
        // Any SQL error is treated the same as "table not found", which makes every caller move on
        // to its next candidate name.
        return false;
    }

    /**
     * Verifica si una columna existe en una tabla.
     */
    private static boolean columnExists(Connection connection, String tabla, String columna) {
        if (!tableExists(connection, tabla)) return false;
        String sql = "PRAGMA table_info(" + tabla + ")";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("name");
                if (nombre != null && nombre.equalsIgnoreCase(columna)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no disponible
        }
        return false;
    }

    // ============================ IMPORTACIÓN ============================

    /**
     * Importa familias/categorías/grupos de Aronium y los inserta como clasificaciones en la base local.
     */
    public static void importCategories(Connection connection) throws Exception {
        // Writes and duplicate lookups go to the local database through the singleton manager;
        // reads come only from the passed connection.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        
        // Detectar nombre de tabla de grupos de productos/categorías
        String tableName = null;
        // Candidates are tried in a fixed order and the first existing table wins, so a database
        // with both ProductGroup and Category tables only has ProductGroup read.
        if (tableExists(connection, "ProductGroup")) {
            tableName = "ProductGroup";
        } else if (tableExists(connection, "ProductGroups")) {
            tableName = "ProductGroups";
        } else if (tableExists(connection, "Category")) {
            tableName = "Category";
        } else if (tableExists(connection, "Categories")) {
            tableName = "Categories";
        }

        // A missing categories table is not an error here, unlike a missing products table in
        // importProducts.
        if (tableName == null) {
            logger.log(Level.INFO, "No se encontró tabla de grupos/categorías en Aronium.");
            return;
        }

        // Intentar leer de tabla SQLite
        String sql = "SELECT * FROM " + tableName;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
             
            // getString on a column the table lacks throws an SQLException, which is caught. A
            // missing Name column or an empty Name value therefore both fall through to
            // Description.
            while (rs.next()) {
                // Detectar columna de nombre
                String name = "";
                try {
                    name = rs.getString("Name");
                } catch (Exception e1) {
                    // fallback
                }
                if (name == null || name.trim().isEmpty()) {
                    try {
                        name = rs.getString("Description");
                    } catch (Exception e2) {
                        // fallback
                    }
                }
                
                // Rows with neither a usable Name nor a usable Description are skipped silently.
                if (name == null || name.trim().isEmpty()) continue;
                
                // Trimmed and upper-cased, for example " Bebidas " becomes "BEBIDAS".
                // importProducts uses the same form when it matches group names back to
                // clasificacion ids.
                String nombreNormal = name.trim().toUpperCase();
                
                // Verificar si ya existe en clasificacion
                ArrayList<String[]> exists = dbManager.selectByColumn("clasificacion", "descripcion", nombreNormal);
                // A description already in clasificacion, for example from an earlier run, is not
                // inserted again; existing rows are left unchanged.
                if (exists.isEmpty()) {
                    // Apostrophes are doubled because the value is concatenated into the SQL text.
                    dbManager.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + nombreNormal.replace("'", "''") + "')");
                }
            }
        } catch (Exception e) {
            // The first failure stops the loop and is rethrown with the original cause attached;
            // no rollback is done here for rows already inserted.
            logger.log(Level.WARNING, "Error al importar departamentos de Aronium", e);
            throw new Exception("Error al leer departamentos de Aronium: " + e.getMessage(), e);
        }
    }

    /**
     * Importa clientes de Aronium a la base local.
     */
    public static void importCustomers(Connection connection) throws Exception {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        
        // Buscar tabla de socios comerciales / clientes
        String tableName = null;
        // Customer is tried first; a Company table is only read when none of the other three names
        // exist.
        if (tableExists(connection, "Customer")) {
            tableName = "Customer";
        } else if (tableExists(connection, "CustomerSupplier")) {
            tableName = "CustomerSupplier";
        } else if (tableExists(connection, "Customers")) {
            tableName = "Customers";
        } else if (tableExists(connection, "Company")) {
            tableName = "Company";
        }

        if (tableName == null) {
            logger.log(Level.INFO, "No se encontró tabla de clientes en Aronium.");
            return;
        }

        // Determinar si la tabla tiene una columna especial IsCustomer
        boolean tieneIsCustomer = columnExists(connection, tableName, "IsCustomer");
        String sql = "SELECT * FROM " + tableName;
        // When IsCustomer exists, rows with 1 or NULL are read and rows with 0 are excluded. When
        // the column is absent, every row of the table is read.
        if (tieneIsCustomer) {
            sql += " WHERE IsCustomer = 1 OR IsCustomer IS NULL";
        }

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
             
            while (rs.next()) {
                String nombre = "";
                try {
                    // Name, then CustomerName, is used as the customer name; each getString is
                    // wrapped because either column may be missing.
                    nombre = rs.getString("Name");
                } catch (Exception e) {}
                
                if (nombre == null || nombre.trim().isEmpty()) {
                    try {
                        nombre = rs.getString("CustomerName");
                    } catch (Exception e) {}
                }
                
                if (nombre == null || nombre.trim().isEmpty()) continue;
                
                String nombreNormal = nombre.trim().toUpperCase();
                
                // Verificar existencia
                ArrayList<String[]> exists = dbManager.selectByColumn("cliente", "nombre", nombreNormal);
                // Customers already in cliente with the same upper-cased name are skipped
                // entirely, and their stored data is not updated.
                if (!exists.isEmpty()) continue;
                
                // Datos de contacto
                String telefono = "";
                try {
                    // PhoneNumber is preferred and Phone is the fallback. A null result becomes ""
                    // because replace is called on it when the insert is built.
                    telefono = rs.getString("PhoneNumber");
                } catch (Exception e) {}
                if (telefono == null || telefono.trim().isEmpty()) {
                    try {
                        telefono = rs.getString("Phone");
                    } catch (Exception e) {}
                }
                if (telefono == null) telefono = "";

                String email = "";
                try {
                    email = rs.getString("Email");
                } catch (Exception e) {}
                // Email likewise becomes "" when NULL, since it is also concatenated through
                // replace.
                if (email == null) email = "";

                String direccion = "";
                try {
                    // Address, City, postal code and Country may stay null; the builder below
                    // checks each one for null and blank before using it.
                    direccion = rs.getString("Address");
                } catch (Exception e) {}
                
                String ciudad = "";
                try {
                    ciudad = rs.getString("City");
                } catch (Exception e) {}

                String cp = "";
                try {
                    // ZipCode is preferred and PostalCode is the fallback, the same pattern used
                    // for the phone.
                    cp = rs.getString("ZipCode");
                } catch (Exception e) {}
                if (cp == null || cp.trim().isEmpty()) {
                    try {
                        cp = rs.getString("PostalCode");
                    } catch (Exception e) {}
                }

                String pais = "";
                try {
                    pais = rs.getString("Country");
                } catch (Exception e) {}

                // Address, City, ZIP code and Country are joined into one line, with each
                // separator added only after earlier text. Address "Av 1", City "Leon", ZipCode
                // "37000", Country "MX" give "Av 1, Leon C.P. 37000, MX"; a ZIP code alone gives
                // just "37000" with no prefix.
                StringBuilder fullAddress = new StringBuilder();
                if (direccion != null && !direccion.trim().isEmpty()) {
                    fullAddress.append(direccion.trim());
                }
                if (ciudad != null && !ciudad.trim().isEmpty()) {
                    if (fullAddress.length() > 0) fullAddress.append(", ");
                    fullAddress.append(ciudad.trim());
                }
                if (cp != null && !cp.trim().isEmpty()) {
                    if (fullAddress.length() > 0) fullAddress.append(" C.P. ");
                    fullAddress.append(cp.trim());
                }
                if (pais != null && !pais.trim().isEmpty()) {
                    if (fullAddress.length() > 0) fullAddress.append(", ");
                    fullAddress.append(pais.trim());
                }
                
                String direccionCompleta = fullAddress.toString().trim();
                
                // Información extra como Comentario
                String codigo = "";
                try {
                    codigo = rs.getString("Code");
                } catch (Exception e) {}
                String rfc = "";
                try {
                    rfc = rs.getString("TaxNumber");
                } catch (Exception e) {}
                
                // Code and TaxNumber have no matching cliente column and go into comentario
                // instead. Code "C01" and TaxNumber "ABC123" give "Código: C01 | RFC/Tax: ABC123".
                StringBuilder comentario = new StringBuilder();
                if (codigo != null && !codigo.trim().isEmpty()) {
                    comentario.append("Código: ").append(codigo.trim());
                }
                if (rfc != null && !rfc.trim().isEmpty()) {
                    if (comentario.length() > 0) comentario.append(" | ");
                    comentario.append("RFC/Tax: ").append(rfc.trim());
                }
                
                // The insert that follows fixes saldo at 0, id_zona at 1, puntos at 0 and
                // habilitar_puntos at 0. Only name, phone, email, address, comment and the credit
                // fields come from the source row.
                String comentarioFinal = comentario.toString();
                
                // Límite de crédito
                float limiteCredito = 0;
                try {
                    limiteCredito = rs.getFloat("CreditLimit");
                } catch (Exception e) {}
                // getFloat returns 0 for NULL, so a missing or non-positive CreditLimit is stored as
                // it is, with limite_credito_ilimitado set to 1. Its DueDatePeriod is a day count, not
                // money: cliente has no column for it, so it goes to comentario as "Días: N".
                if (limiteCredito <= 0) {
                    try {
                        int dias = rs.getInt("DueDatePeriod");
                        // A comment "Código: C01" with DueDatePeriod 30 becomes "Código: C01 |
                        // Días: 30"; an empty comment becomes just "Días: 30". A period of 0 or
                        // less adds nothing.
                        if (dias > 0) comentarioFinal += (comentarioFinal.isEmpty() ? "" : " | ") + "Días: " + dias;
                    } catch (Exception e) {}
                }

                // Insertar cliente
                dbManager.executeStatement("INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ("
                        + "'" + nombreNormal.replace("'", "''") + "', "
                        + "'" + telefono.replace("'", "''") + "', "
                        + "'" + email.replace("'", "''") + "', "
                        + "0, " // saldo inicial
                        + "'" + direccionCompleta.replace("'", "''") + "', "
                        + "'" + comentarioFinal.replace("'", "''") + "', "
                        + "1, " // id_zona 1 default
                        + "0, "
                        + limiteCredito + ", "
                        + (limiteCredito <= 0 ? "1" : "0") + ", " // sin límite de crédito se marca como ilimitado
                        + "0)"
                );
            }
        } catch (Exception e) {
            // The first failing row stops the import, and the error is rethrown wrapped with its
            // cause.
            logger.log(Level.WARNING, "Error al importar clientes de Aronium", e);
            throw new Exception("Error al leer clientes de Aronium: " + e.getMessage(), e);
        }
    }

    /**
     * Importa proveedores de Aronium a la base local.
     */
    public static void importSuppliers(Connection connection) {
        // Declares no checked exceptions: every failure in both passes is swallowed, so the caller
        // cannot tell whether suppliers were imported.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        
        // Buscar tabla de proveedores
        String tableName = null;
        // Tries the same shared tables as importCustomers, without Company. A shared table is used
        // only if it has an IsSupplier column.
        if (tableExists(connection, "Customer")) {
            tableName = "Customer";
        } else if (tableExists(connection, "CustomerSupplier")) {
            tableName = "CustomerSupplier";
        } else if (tableExists(connection, "Customers")) {
            tableName = "Customers";
        }

        if (tableName != null && columnExists(connection, tableName, "IsSupplier")) {
            // Only rows flagged exactly 1 are read; NULL does not count here, unlike the customer
            // filter. A row with IsCustomer = 1 and IsSupplier = 1 becomes both a cliente and a
            // proveedor.
            String sql = "SELECT * FROM " + tableName + " WHERE IsSupplier = 1";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                 
                while (rs.next()) {
                    String nombre = "";
                    try {
                        nombre = rs.getString("Name");
                    } catch (Exception e) {}
                    // This pass has no fallback name column, unlike the dedicated supplier tables
                    // below.
                    if (nombre == null || nombre.trim().isEmpty()) continue;
                    
                    String nombreNormal = nombre.trim().toUpperCase();
                    
                    // Verificar existencia
                    ArrayList<String[]> exists = dbManager.selectByColumn("proveedor", "nombre", nombreNormal);
                    // The name lookup also stops the dedicated-table pass below from adding a
                    // supplier already inserted by this pass.
                    if (!exists.isEmpty()) continue;
                    
                    String email = "";
                    try {
                        email = rs.getString("Email");
                    } catch (Exception e) {}
                    if (email == null) email = "";
                    
                    String telefono = "";
                    try {
                        telefono = rs.getString("PhoneNumber");
                    } catch (Exception e) {}
                    if (telefono == null || telefono.trim().isEmpty()) {
                        try {
                            telefono = rs.getString("Phone");
                        } catch (Exception e) {}
                    }
                    if (telefono == null) telefono = "";
                    
                    String rfc = "";
                    try {
                        rfc = rs.getString("TaxNumber");
                    } catch (Exception e) {}
                    
                    // TaxNumber is kept as "RFC/Tax: value" in comentario, or an empty string when
                    // absent.
                    String comentario = (rfc != null && !rfc.trim().isEmpty()) ? "RFC/Tax: " + rfc.trim() : "";
                    
                    dbManager.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ("
                            + "'" + nombreNormal.replace("'", "''") + "', "
                            + "'" + email.replace("'", "''") + "', "
                            + "'" + telefono.replace("'", "''") + "', "
                            + "'" + comentario.replace("'", "''") + "')"
                    );
                }
            } catch (Exception e) {
                // No catastrófico si no hay proveedores
            }
        }

        // Tabla dedicada de proveedores
        String[] supplierTables = {"Supplier", "Suppliers", "Proveedor", "Proveedores"};
        // Unlike the other probes, this loop reads every dedicated supplier table that exists, not
        // just the first. Duplicates across tables are removed only by the name lookup.
        for (String tabla : supplierTables) {
            if (tableExists(connection, tabla)) {
                // An error while reading one table ends only that table; the loop goes on to the
                // next candidate.
                try {
                    String sql = "SELECT * FROM " + tabla;
                    try (Statement stmt = connection.createStatement();
                         ResultSet rs = stmt.executeQuery(sql)) {
                         
                        while (rs.next()) {
                            String nombre = "";
                            try {
                                nombre = rs.getString("Name");
                            } catch (Exception e) {}
                            // Dedicated tables may name the supplier in CompanyName when Name is
                            // missing or blank.
                            if (nombre == null || nombre.trim().isEmpty()) {
                                try {
                                    nombre = rs.getString("CompanyName");
                                } catch (Exception e) {}
                            }
                            if (nombre == null || nombre.trim().isEmpty()) continue;
                            
                            String nombreNormal = nombre.trim().toUpperCase();
                            
                            // Verificar existencia
                            ArrayList<String[]> exists = dbManager.selectByColumn("proveedor", "nombre", nombreNormal);
                            if (!exists.isEmpty()) continue;
                            
                            String email = "";
                            try {
                                email = rs.getString("Email");
                            } catch (Exception e) {}
                            if (email == null) email = "";
                            
                            String telefono = "";
                            try {
                                telefono = rs.getString("PhoneNumber");
                            } catch (Exception e) {}
                            if (telefono == null || telefono.trim().isEmpty()) {
                                try {
                                    telefono = rs.getString("Phone");
                                } catch (Exception e) {}
                            }
                            if (telefono == null) telefono = "";
                            
                            // Dedicated tables get an empty comentario, because TaxNumber is not
                            // read in this pass.
                            dbManager.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ("
                                    + "'" + nombreNormal.replace("'", "''") + "', "
                                    + "'" + email.replace("'", "''") + "', "
                                    + "'" + telefono.replace("'", "''") + "', "
                                    + "'')"
                            );
                        }
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Importa productos, códigos de barras, existencias, precio de compra y precio de venta de Aronium.
     */
    public static void importProducts(Connection connection, String tipoPrecioVenta) throws Exception {
        // Works in four steps: build lookup maps for groups, extra barcodes, and stock with last
        // movement dates, then read the product table and insert or update each product with its
        // prices and secondary codes.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // The price type defaults to "PIEZA". It is the tipo key used to find and write the
        // product's precio_venta row, and other price types are left untouched.
        if (tipoPrecioVenta == null || tipoPrecioVenta.trim().isEmpty()) {
            tipoPrecioVenta = "PIEZA";
        }

        // 1. Mapear clasificaciones (ProductGroups) a los id de clasificación locales
        Map<String, Integer> isyposClasificacionesMap = new HashMap<>();
        // Step 1 probes only three group tables, without "Categories". A source group Id is mapped
        // only when its upper-cased Name already exists in clasificacion.
        String groupTable = null;
        if (tableExists(connection, "ProductGroup")) {
            groupTable = "ProductGroup";
        } else if (tableExists(connection, "ProductGroups")) {
            groupTable = "ProductGroups";
        } else if (tableExists(connection, "Category")) {
            groupTable = "Category";
        }

        if (groupTable != null) {
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT Id, Name FROM " + groupTable)) {
                while (rs.next()) {
                    // Ids are read as strings so they match the ProductGroupId values read the
                    // same way from each product row.
                    String idGrupo = rs.getString("Id");
                    String nombreGrupo = rs.getString("Name");
                    if (idGrupo != null && nombreGrupo != null && !nombreGrupo.trim().isEmpty()) {
                        ArrayList<String[]> existente = dbManager.selectByColumn("clasificacion", "descripcion", nombreGrupo.trim().toUpperCase());
                        if (!existente.isEmpty()) {
                            // The first column of the first matching clasificacion row is parsed
                            // as the local id. A parse failure ends the loop through the catch, so
                            // later groups are not mapped.
                            isyposClasificacionesMap.put(idGrupo, Integer.parseInt(existente.get(0)[0]));
                        }
                    }
                }
            } catch (Exception e) {}
        }

        // 2. Mapear códigos de barras adicionales desde la tabla de códigos
        Map<String, java.util.List<String>> productoCodigoAlternoMap = new HashMap<>();
        String barcodeTable = null;
        if (tableExists(connection, "Barcode")) {
            barcodeTable = "Barcode";
        } else if (tableExists(connection, "Barcodes")) {
            barcodeTable = "Barcodes";
        } else if (tableExists(connection, "ProductBarcode")) {
            barcodeTable = "ProductBarcode";
        }

        if (barcodeTable != null) {
            // The product-id column is ProductId, or else Product_Id. The code column is Value,
            // then Barcode, then Code; the last is used without a check, so if none exists the
            // query fails and the map stays empty.
            String pIdCol = columnExists(connection, barcodeTable, "ProductId") ? "ProductId" : "Product_Id";
            String bVal = columnExists(connection, barcodeTable, "Value") ? "Value" : columnExists(connection, barcodeTable, "Barcode") ? "Barcode" : "Code";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT " + pIdCol + ", " + bVal + " FROM " + barcodeTable)) {
                while (rs.next()) {
                    String pId = rs.getString(pIdCol);
                    String bCode = rs.getString(bVal);
                    if (pId != null && bCode != null && !bCode.trim().isEmpty()) {
                        // Each code is passed through AppUtils.normalizarCodigo and kept only if
                        // the result is non-empty. Codes are collected in result-set order per
                        // product, and the first one later becomes the main barcode.
                        String normalizado = AppUtils.normalizarCodigo(bCode);
                        if (!normalizado.isEmpty()) {
                            productoCodigoAlternoMap.computeIfAbsent(pId, k -> new ArrayList<>()).add(normalizado);
                        }
                    }
                }
            } catch (Exception e) {}
        }

        // 3. Calcular existencias y fechas de última venta/compra desde DocumentItem
        Map<String, Float> stockMap = new HashMap<>();
        Map<String, String> lastSaleDateMap = new HashMap<>();
        // The three maps are keyed by the source product Id as a string; products absent from them
        // fall back to the Stock column and to empty dates.
        Map<String, String> lastPurchaseDateMap = new HashMap<>();

        // Stock and dates are computed only when both document tables exist; otherwise every
        // product uses its Stock column.
        if (tableExists(connection, "DocumentItem") && tableExists(connection, "Document")) {
            String sqlStock;
            // With StockDirection, direction 1 adds the quantity, -1 or 2 subtracts it, and any
            // other direction adds 0. A purchase of 10 and two sales of 3 give stock 4. The LEFT
            // JOIN keeps documents without a type row, and those count as 0.
            if (tableExists(connection, "DocumentType") && columnExists(connection, "DocumentType", "StockDirection")) {
                sqlStock = "SELECT di.ProductId, " +
                           "SUM(CASE WHEN dt.StockDirection = 1 THEN di.Quantity " +
                           "WHEN dt.StockDirection IN (-1, 2) THEN -di.Quantity " +
                           "ELSE 0 END) AS stock_calc, " +
                           "MAX(CASE WHEN dt.StockDirection IN (-1, 2) THEN d.Date END) AS ult_venta, " +
                           "MAX(CASE WHEN dt.StockDirection = 1 THEN d.Date END) AS ult_compra " +
                           "FROM DocumentItem di " +
                           "JOIN Document d ON di.DocumentId = d.Id " +
                           "LEFT JOIN DocumentType dt ON d.DocumentTypeId = dt.Id " +
                           "GROUP BY di.ProductId";
            } else {
                // Without StockDirection, DocumentTypeId 2 counts as incoming and 1 as outgoing;
                // any other type is ignored for stock and dates.
                sqlStock = "SELECT di.ProductId, " +
                           "SUM(CASE WHEN d.DocumentTypeId = 2 THEN di.Quantity " +
                           "WHEN d.DocumentTypeId = 1 THEN -di.Quantity " +
                           "ELSE 0 END) AS stock_calc, " +
                           "MAX(CASE WHEN d.DocumentTypeId = 1 THEN d.Date END) AS ult_venta, " +
                           "MAX(CASE WHEN d.DocumentTypeId = 2 THEN d.Date END) AS ult_compra " +
                           "FROM DocumentItem di " +
                           "JOIN Document d ON di.DocumentId = d.Id " +
                           "GROUP BY di.ProductId";
            }

            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sqlStock)) {
                while (rs.next()) {
                    String pId = rs.getString("ProductId");
                    if (pId != null) {
                        // A NULL sum reads as 0 through getFloat, so the product still gets an
                        // entry and its Stock column is not used.
                        stockMap.put(pId, rs.getFloat("stock_calc"));
                        
                        String fechaVenta = rs.getString("ult_venta");
                        if (fechaVenta != null && !fechaVenta.trim().isEmpty()) {
                            // Dates are trimmed and any "T" is replaced by a space, so an
                            // ISO-style timestamp is stored with a space between the date and the
                            // time.
                            lastSaleDateMap.put(pId, fechaVenta.trim().replace("T", " "));
                        }
                        
                        String fechaCompra = rs.getString("ult_compra");
                        if (fechaCompra != null && !fechaCompra.trim().isEmpty()) {
                            lastPurchaseDateMap.put(pId, fechaCompra.trim().replace("T", " "));
                        }
                    }
                }
            } catch (Exception e) {
                // Los productos sin existencia calculada usan la columna Stock.
            }
        }

        // 4. Iterar tabla principal de productos
        String prodTable = null;
        // Unlike the other importers, a missing product table is an error: step 4 throws instead
        // of returning.
        if (tableExists(connection, "Product")) {
            prodTable = "Product";
        } else if (tableExists(connection, "Products")) {
            prodTable = "Products";
        } else if (tableExists(connection, "Articulo")) {
            prodTable = "Articulo";
        } else if (tableExists(connection, "Articulos")) {
            prodTable = "Articulos";
        }

        if (prodTable == null) {
            throw new Exception("No se encontró la tabla de Productos en la base de datos de Aronium.");
        }

        String sqlProd = "SELECT * FROM " + prodTable;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sqlProd)) {
             
            while (rs.next()) {
                // Id may be NULL. Such a product is still imported when it has some code, but it
                // cannot use the maps built above.
                String idAron = rs.getString("Id");
                
                // Nombre del producto
                String nombre = "";
                try {
                    nombre = rs.getString("Name");
                } catch (Exception e) {}
                if (nombre == null || nombre.trim().isEmpty()) {
                    try {
                        nombre = rs.getString("Description");
                    } catch (Exception e) {}
                }
                if (nombre == null || nombre.trim().isEmpty()) continue;
                
                // Product names are stored trimmed and upper-cased, but products are matched by
                // barcode, not by name.
                String nombreNormal = nombre.trim().toUpperCase();
                
                // Código SKU o Plu alterno
                String code = "";
                try {
                    code = rs.getString("Code");
                } catch (Exception e) {}
                
                String plu = "";
                try {
                    plu = rs.getString("Plu");
                } catch (Exception e) {}
                
                String barcodeField = "";
                try {
                    barcodeField = rs.getString("Barcode");
                } catch (Exception e) {}

                // Recopilar códigos/alias para este producto
                java.util.List<String> codigosAlternos = new ArrayList<>();
                if (idAron != null && productoCodigoAlternoMap.containsKey(idAron)) {
                    codigosAlternos.addAll(productoCodigoAlternoMap.get(idAron));
                }

                // Seleccionar el código de barras principal
                String codigoBarrasPrincipal = "";
                // The main barcode is chosen in this order: the first code from the barcode table,
                // then the Barcode column, then Code, then Plu. The Barcode, Code and Plu values
                // are normalized, so a value that normalizes to empty yields an empty main barcode
                // rather than trying the next column.
                if (!codigosAlternos.isEmpty()) {
                    codigoBarrasPrincipal = codigosAlternos.get(0);
                } else if (barcodeField != null && !barcodeField.trim().isEmpty()) {
                    codigoBarrasPrincipal = AppUtils.normalizarCodigo(barcodeField);
                } else if (code != null && !code.trim().isEmpty()) {
                    codigoBarrasPrincipal = AppUtils.normalizarCodigo(code);
                } else if (plu != null && !plu.trim().isEmpty()) {
                    codigoBarrasPrincipal = AppUtils.normalizarCodigo(plu);
                }
                
                // Sin código se genera uno a partir del Id de Aronium; sin Id se omite el producto
                if (codigoBarrasPrincipal.isEmpty()) {
                    // A product with Id 57 and no usable code gets "ARO57". With no Id as well,
                    // the row is skipped.
                    if (idAron == null || idAron.isEmpty()) continue;
                    codigoBarrasPrincipal = "ARO" + idAron;
                }
                
                // Costo de compra
                float costo = 1.0f;
                // The cost is Cost if positive, else LastPurchasePrice if positive, else 1.0. Cost
                // NULL and LastPurchasePrice 12.5 give 12.5; both NULL or 0 give 1.0.
                try {
                    costo = rs.getFloat("Cost");
                } catch (Exception e) {}
                if (costo <= 0) {
                    try {
                        costo = rs.getFloat("LastPurchasePrice");
                    } catch (Exception e) {}
                }
                if (costo <= 0) costo = 1.0f;
                
                // Precio de venta principal
                float precioVenta = 0.0f;
                try {
                    precioVenta = rs.getFloat("Price");
                } catch (Exception e) {}
                // A missing or non-positive Price takes the cost, so cost 12.5 with no Price gives
                // a sale price of 12.5.
                if (precioVenta <= 0) precioVenta = costo;
                
                // Existencia precalculada
                float existencia = 0.0f;
                // The stock computed from documents wins over the Stock column whenever the
                // product has an entry. A product with no document lines falls back to Stock, and
                // to 0 if that column is missing too.
                if (idAron != null && stockMap.containsKey(idAron)) {
                    existencia = stockMap.get(idAron);
                } else {
                    try {
                        existencia = rs.getFloat("Stock");
                    } catch (Exception e) {}
                }

                // Fechas de movimiento
                String lastPurchaseDate = (idAron != null && lastPurchaseDateMap.containsKey(idAron)) ? lastPurchaseDateMap.get(idAron) : "";
                // Dates default to "" when the product had no matching movement, and the update
                // below writes only non-empty dates.
                String lastSaleDate = (idAron != null && lastSaleDateMap.containsKey(idAron)) ? lastSaleDateMap.get(idAron) : "";
                
                // Clasificación
                int isyposClasificacionId = 1; // clasificación por defecto
                // ProductGroupId is preferred and GroupId is the fallback. An id not mapped in
                // step 1 leaves the default classification 1.
                String groupId = "";
                try {
                    groupId = rs.getString("ProductGroupId");
                } catch (Exception e) {}
                if (groupId == null || groupId.isEmpty()) {
                    try {
                        groupId = rs.getString("GroupId");
                    } catch (Exception e) {}
                }
                if (groupId != null && isyposClasificacionesMap.containsKey(groupId)) {
                    isyposClasificacionId = isyposClasificacionesMap.get(groupId);
                }

                // Crear el producto si no existe
                ArrayList<String[]> pData = dbManager.selectByColumn("producto", "codigo_barras", codigoBarrasPrincipal);
                int isyposProdId;
                if (pData.isEmpty()) {
                    // New products get brand 1 "SIN MARCA", the mapped classification, the
                    // computed stock and cost, today's date from AppUtils and the movement dates.
                    // The other arguments are fixed values taken as they stand.
                    Producto nuevoProd = new Producto(
                            codigoBarrasPrincipal,
                            "",
                            new Marca(1, "SIN MARCA"),
                            new Classification(isyposClasificacionId, ""),
                            nombreNormal,
                            existencia,
                            costo,
                            5.0f,
                            false,
                            "",
                            false,
                            10.0f,
                            AppUtils.obtenerFechaActual(),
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
                            lastSaleDate,
                            lastPurchaseDate,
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
                    // The id returned by insert is used by everything below, which runs only when
                    // it is positive.
                    isyposProdId = nuevoProd.insert();
                } else {
                    // For an existing product, existencia is overwritten with the source value and
                    // the dates are set only when known. Name, classification and cost in producto
                    // are not changed.
                    isyposProdId = Integer.parseInt(pData.get(0)[0]);
                    // Actualizar existencia y fechas si el producto ya existe
                    String updateFechas = "";
                    if (!lastPurchaseDate.isEmpty()) {
                        updateFechas += ", fecha_compra = '" + lastPurchaseDate.replace("'", "''") + "'";
                    }
                    if (!lastSaleDate.isEmpty()) {
                        updateFechas += ", fecha_venta = '" + lastSaleDate.replace("'", "''") + "'";
                    }
                    dbManager.executeStatement("UPDATE producto SET existencia = " + existencia + updateFechas + " WHERE id = " + isyposProdId);
                }
                
                // Prices and secondary codes are written only for a product with a positive local
                // id.
                if (isyposProdId > 0) {
                    // Precio de compra
                    ArrayList<String[]> pcData = dbManager.selectByColumn("precio_compra", "id_producto", "" + isyposProdId);
                    if (pcData.isEmpty()) {
                        PrecioCompra pcObj = new PrecioCompra(
                                isyposProdId,
                                1,
                                "PIEZA",
                                costo,
                                1.0f,
                                0.0f, 0.0f, 0.0f
                        );
                        pcObj.insert();
                    } else {
                        dbManager.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + isyposProdId);
                    }
                    
                    // Precio de venta
                    if (precioVenta > 0) {
                        // The existing sale price is looked up by product and price type together,
                        // so importing again with another tipoPrecioVenta adds a second price row
                        // instead of replacing the first.
                        String checkPrecioVenta = "SELECT * FROM precio_venta WHERE id_producto = " + isyposProdId + " AND tipo = '" + tipoPrecioVenta.replace("'", "''") + "'";
                        // The query text already holds its values, so no parameter list is passed.
                        java.util.List<String[]> pvData = dbManager.queryRowsWithParams(checkPrecioVenta, (List) null);
                        if (pvData.isEmpty()) {
                            // New sale prices are created as presentation 1 of the chosen type,
                            // with factor 1.0.
                            ProductoPresentacion presentacion = new ProductoPresentacion(
                                    isyposProdId,
                                    1,
                                    tipoPrecioVenta,
                                    precioVenta,
                                    1.0f,
                                    false,
                                    false,
                                    0.0f
                            );
                            presentacion.insert();
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + precioVenta + " WHERE id_producto = " + isyposProdId + " AND tipo = '" + tipoPrecioVenta.replace("'", "''") + "'");
                        }
                    }
                    
                    // Códigos secundarios (Barcode) en tabla anexa
                    for (String alt : codigosAlternos) {
                        // When barcode-table codes exist, the first of them is the main barcode
                        // and is skipped here; the rest go to producto_codigos.
                        if (alt.equals(codigoBarrasPrincipal)) continue;
                        
                        // Check if already exists to avoid duplications
                        String checkAlt = "SELECT * FROM producto_codigos WHERE id_producto = " + isyposProdId + " AND codigo = '" + alt.replace("'", "''") + "'";
                        java.util.List<String[]> altData = dbManager.queryRowsWithParams(checkAlt, (List) null);
                        if (altData.isEmpty()) {
                            dbManager.executeStatement(
                                    "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                    + isyposProdId + ", '" + alt.replace("'", "''") + "', 1, 0)"
                            );
                            dbManager.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + isyposProdId);
                        }
                    }
                    
                    // También registrar el Code si es diferente y no se ha insertado
                    if (code != null && !code.trim().isEmpty()) {
                        String codeNorm = AppUtils.normalizarCodigo(code);
                        // Normalized codes 111 and 222 from the barcode table and Code 333 give
                        // main barcode 111, with 222 and 333 stored as secondary codes. A Code
                        // equal to the main barcode or to any alternate is not added again.
                        if (!codeNorm.isEmpty() && !codeNorm.equals(codigoBarrasPrincipal) && !codigosAlternos.contains(codeNorm)) {
                            String checkAlt = "SELECT * FROM producto_codigos WHERE id_producto = " + isyposProdId + " AND codigo = '" + codeNorm.replace("'", "''") + "'";
                            java.util.List<String[]> altData = dbManager.queryRowsWithParams(checkAlt, (List) null);
                            if (altData.isEmpty()) {
                                dbManager.executeStatement(
                                        "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                        + isyposProdId + ", '" + codeNorm.replace("'", "''") + "', 1, 0)"
                                );
                                dbManager.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + isyposProdId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The first failing product stops the loop and the error is rethrown with its cause.
            // Products already processed before it are not rolled back here.
            logger.log(Level.WARNING, "Error al importar productos de Aronium", e);
            throw new Exception("Error al leer productos de Aronium: " + e.getMessage(), e);
        }
    }
}
