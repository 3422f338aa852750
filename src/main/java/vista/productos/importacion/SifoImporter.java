/*
 * Copies catalog data from a MariaDB source database into the local database reached through
 * DatabaseConnectionManager. Each import method looks for a table from a list of candidate names
 * using tableExists and reads every row with SELECT *. Each field takes the first column from a
 * fallback list that exists and holds a non-empty value; errors from absent columns are swallowed.
 * Rows are matched to local records by an uppercased name or a normalized barcode, so a rerun
 * skips or updates rather than duplicating. importProductos maps source departments to local
 * classifications by name, so running importClasificacion first lets those names match.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public class SifoImporter {

    private static final Logger LOG = Logger.getLogger(SifoImporter.class.getName());

    public static Connection openConnection(String host, String port, String db, String user, String password) throws ClassNotFoundException, SQLException {
        if (host == null || host.trim().isEmpty()) host = "localhost";
        if (port == null || port.trim().isEmpty()) port = "3306";
        if (db == null || db.trim().isEmpty()) db = "sifo";
        if (user == null || user.trim().isEmpty()) user = "root";
        if (password == null) password = "";
        // Loads the driver class by name, so a driver missing from the classpath surfaces as
        // ClassNotFoundException before any connection attempt.
        Class.forName("org.mariadb.jdbc.Driver");
        // Values are trimmed only while building the URL, so " 3307 " still gives port 3307;
        // connectTimeout is in milliseconds, so the attempt gives up after 5000 ms.
        String url = "jdbc:mariadb://" + host.trim() + ":" + port.trim() + "/" + db.trim() + 
                     "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Reports whether a table or view with this name exists in the connection's current catalog.
     * It tries the name as given, then lowercased, then uppercased, because metadata name matching
     * can depend on letter case. Any exception, including a failing metadata call, yields false,
     * so callers treat an unreadable catalog the same as a missing table.
     */
    private static boolean tableExists(Connection conn, String name) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, name, new String[] { "TABLE", "VIEW" })) {
                if (rs.next()) return true;
            }
            // Reached only when the exact spelling found nothing; for example "clientes" stored as
            // CLIENTES is caught by the uppercase attempt.
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, name.toLowerCase(),
                    new String[] { "TABLE", "VIEW" })) {
                if (rs.next()) return true;
            }
            try (ResultSet rs = meta.getTables(conn.getCatalog(), null, name.toUpperCase(),
                    new String[] { "TABLE", "VIEW" })) {
                if (rs.next()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Adds one local clasificacion row for each distinct name found in every candidate source
     * table that exists. Unlike the other imports it does not stop at the first table, so
     * departments, categories, lines and families all merge into one list. The name comes from
     * nombre, descripcion, nombre_categoria or nombre_departamento, in that order, and rows with
     * none are skipped. Errors are logged per table and never reach the caller.
     */
    public static void importClasificacion(Connection connSifo) {
        DatabaseConnectionManager gdb = DatabaseConnectionManager.getInstance();
        String[] candidates = { "departamentos", "departamento", "categorias", "categoria", "lineas", "linea",
                "familias", "familia", "clasificacion" };
        for (String tName : candidates) {
            if (tableExists(connSifo, tName)) {
                try {
                    String sql = "SELECT * FROM " + tName;
                    try (Statement st = connSifo.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String name = "";
                            // getString on an absent column throws, which leaves name empty so the
                            // next column is tried; a SQL NULL returns null and falls through the
                            // same way.
                            try { name = rs.getString("nombre"); } catch (Exception e) {}
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("descripcion"); } catch (Exception e) {}
                            }
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("nombre_categoria"); } catch (Exception e) {}
                            }
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("nombre_departamento"); } catch (Exception e) {}
                            }
                            if (name != null && !name.trim().isEmpty()) {
                                // Trimming and uppercasing before the duplicate check means
                                // "Bebidas " and "BEBIDAS" produce a single local row.
                                name = name.trim().toUpperCase();
                                // A row is inserted only when this lookup returns nothing, so
                                // reruns and names repeated across several source tables do not
                                // create duplicates.
                                ArrayList<String[]> existing = gdb.selectByColumn("clasificacion", "descripcion", name);
                                if (existing.isEmpty()) {
                                    // Single quotes are doubled before the name is placed in the
                                    // statement text, so O'HARA is written as 'O''HARA'.
                                    String insertSql = "INSERT INTO clasificacion (descripcion) VALUES ('" + 
                                                        name.replace("'", "''") + "')";
                                    gdb.executeStatement(insertSql);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error al importar desde tabla " + tName + " de SIFO", e);
                    // Se continúa con el siguiente candidato de tabla si falla esta.
                }
            }
        }
    }

    /**
     * Imports customers from the first candidate table that exists. It inserts one local cliente
     * for each uppercased name not already present, then returns, so later candidates are never
     * read. Unlike importProveedores, a failure while reading that table is logged and rethrown
     * with its message, which ends the import. If no candidate table exists, the method returns
     * without doing anything.
     */
    public static void importClientes(Connection connSifo) throws Exception {
        DatabaseConnectionManager gdb = DatabaseConnectionManager.getInstance();
        String[] candidates = { "clientes", "cliente", "customers", "customer" };
        for (String tName : candidates) {
            if (tableExists(connSifo, tName)) {
                try {
                    String sql = "SELECT * FROM " + tName;
                    try (Statement st = connSifo.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            // The name falls back from nombre to razon_social to nombre_completo;
                            // a row where all three are empty is skipped.
                            String name = "";
                            try { name = rs.getString("nombre"); } catch (Exception e) {}
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("razon_social"); } catch (Exception e) {}
                            }
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("nombre_completo"); } catch (Exception e) {}
                            }
                            if (name != null && !name.trim().isEmpty()) {
                                name = name.trim().toUpperCase();
                                // The duplicate check uses the cleaned name only. An existing
                                // customer is left untouched, and its phone, email and address are
                                // not refreshed.
                                ArrayList<String[]> existing = gdb.selectByColumn("cliente", "nombre", name);
                                if (existing.isEmpty()) {
                                    // Each contact field tries its columns in order and ends as an
                                    // empty string rather than null, so the replace calls in the
                                    // insert always have a value.
                                    String phone = "";
                                    try { phone = rs.getString("telefono"); } catch (Exception e) {}
                                    if (phone == null || phone.trim().isEmpty()) {
                                        try { phone = rs.getString("celular"); } catch (Exception e) {}
                                    }
                                    if (phone == null || phone.trim().isEmpty()) {
                                        try { phone = rs.getString("tel"); } catch (Exception e) {}
                                    }
                                    if (phone == null) phone = "";
                                    
                                    String email = "";
                                    try { email = rs.getString("email"); } catch (Exception e) {}
                                    if (email == null || email.trim().isEmpty()) {
                                        try { email = rs.getString("correo"); } catch (Exception e) {}
                                    }
                                    if (email == null) email = "";
                                    
                                    // The address tries direccion and then domicilio; it is not
                                    // uppercased, unlike the name.
                                    String address = "";
                                    try { address = rs.getString("direccion"); } catch (Exception e) {}
                                    if (address == null || address.trim().isEmpty()) {
                                        try { address = rs.getString("domicilio"); } catch (Exception e) {}
                                    }
                                    if (address == null) address = "";
                                    
                                    String cp = "";
                                    try { cp = rs.getString("cp"); } catch (Exception e) {}
                                    if (cp == null || cp.trim().isEmpty()) {
                                        try { cp = rs.getString("codigo_postal"); } catch (Exception e) {}
                                    }
                                    // A postal code from cp or codigo_postal is appended to the
                                    // address: "AV JUAREZ 10" with cp "01000" becomes "AV JUAREZ
                                    // 10 C.P. 01000". With an empty address, the trim leaves "C.P.
                                    // 01000".
                                    if (cp != null && !cp.trim().isEmpty()) {
                                        address = (address + " C.P. " + cp.trim()).trim();
                                    }
                                    
                                    String rfc = "";
                                    try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                                    // A non-blank rfc value is kept only in the comment, as "RFC:
                                    // " followed by the trimmed value; otherwise the comment is
                                    // empty.
                                    String comment = (rfc != null && !rfc.trim().isEmpty()) ? "RFC: " + rfc.trim() : "";
                                    
                                    float credit = 0;
                                    // getFloat returns 0 for SQL NULL, so a NULL or zero
                                    // limite_credito falls through to credito.
                                    try { credit = rs.getFloat("limite_credito"); } catch (Exception e) {}
                                    if (credit <= 0) {
                                        try { credit = rs.getFloat("credito"); } catch (Exception e) {}
                                    }
                                    // A credit still at or below zero marks the customer as
                                    // unlimited (1). Otherwise the limit is stored with the flag
                                    // 0; for example, credito 5000 gives limite_credito 5000.0 and
                                    // flag 0.
                                    int unlimited = (credit <= 0) ? 1 : 0;
                                    
                                    // Each new customer starts with balance 0, id_zona 1, 0 points
                                    // and points disabled. The float credit is concatenated in
                                    // Java's float text form, for example 5000.0.
                                    String clienteInsertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, " +
                                                             "direccion, comentario, id_zona, puntos, limite_credito, " +
                                                             "limite_credito_ilimitado, habilitar_puntos) VALUES (" +
                                                             "'" + name.replace("'", "''") + "', " +
                                                             "'" + phone.replace("'", "''") + "', " +
                                                             "'" + email.replace("'", "''") + "', " +
                                                             "0, " +
                                                             "'" + address.replace("'", "''") + "', " +
                                                             "'" + comment.replace("'", "''") + "', " +
                                                             "1, 0, " + credit + ", " + unlimited + ", 0)";
                                    gdb.executeStatement(clienteInsertSql);
                                }
                            }
                        }
                        // Successfully read from the first valid table
                        return;
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error al importar clientes de SIFO", e);
                    throw new Exception("Error al leer clientes de SIFO: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Imports suppliers from the first candidate table that exists and returns after it, inserting
     * a local proveedor for each uppercased name not yet present. The name falls back from nombre
     * to razon_social to contacto. A failure on a table is swallowed without logging, and the loop
     * moves on to the next candidate. In that case rows already inserted from the failed table
     * stay, and the name check keeps the next table from repeating them.
     */
    public static void importProveedores(Connection connSifo) {
        DatabaseConnectionManager gdb = DatabaseConnectionManager.getInstance();
        String[] candidates = { "proveedores", "proveedor", "suppliers", "supplier" };
        for (String tName : candidates) {
            if (tableExists(connSifo, tName)) {
                try {
                    String sql = "SELECT * FROM " + tName;
                    try (Statement st = connSifo.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String name = "";
                            try { name = rs.getString("nombre"); } catch (Exception e) {}
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("razon_social"); } catch (Exception e) {}
                            }
                            if (name == null || name.trim().isEmpty()) {
                                try { name = rs.getString("contacto"); } catch (Exception e) {}
                            }
                            if (name != null && !name.trim().isEmpty()) {
                                name = name.trim().toUpperCase();
                                ArrayList<String[]> existing = gdb.selectByColumn("proveedor", "nombre", name);
                                if (existing.isEmpty()) {
                                    // Email, phone and rfc use the same fallback columns as
                                    // customers; suppliers get no address or credit fields.
                                    String email = "";
                                    try { email = rs.getString("email"); } catch (Exception e) {}
                                    if (email == null || email.trim().isEmpty()) {
                                        try { email = rs.getString("correo"); } catch (Exception e) {}
                                    }
                                    if (email == null) email = "";
                                    
                                    String phone = "";
                                    try { phone = rs.getString("telefono"); } catch (Exception e) {}
                                    if (phone == null || phone.trim().isEmpty()) {
                                        try { phone = rs.getString("celular"); } catch (Exception e) {}
                                    }
                                    if (phone == null || phone.trim().isEmpty()) {
                                        try { phone = rs.getString("tel"); } catch (Exception e) {}
                                    }
                                    if (phone == null) phone = "";
                                    
                                    String rfc = "";
                                    try { rfc = rs.getString("rfc"); } catch (Exception e) {}
                                    String comment = (rfc != null && !rfc.trim().isEmpty()) ? "RFC: " + rfc.trim() : "";
                                    
                                    String query = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES (" +
                                                   "'" + name.replace("'", "''") + "', " +
                                                   "'" + email.replace("'", "''") + "', " +
                                                   "'" + phone.replace("'", "''") + "', " +
                                                   "'" + comment.replace("'", "''") + "')";
                                    gdb.executeStatement(query);
                                }
                            }
                        }
                        // Reached only when the whole table was read without an exception; it
                        // keeps later candidate tables from also being imported.
                        return;
                    }
                } catch (Exception e) {
                    // Failure on this table; continue with the next candidate
                }
            }
        }
    }

    /**
     * Imports products from the first product table that exists. For each row it creates or
     * updates the local product, its purchase price, a retail price under defaultProductType, an
     * optional wholesale price and an alternate code. For products already present, matched by
     * normalized barcode, the source stock and prices overwrite local values. A blank type
     * defaults to PIEZA. A missing product table throws before any row is read, and any exception
     * in the row loop is logged and rethrown, stopping at that row.
     */
    public static void importProductos(Connection connSifo, String defaultProductType) throws Exception {
        DatabaseConnectionManager gdb = DatabaseConnectionManager.getInstance();
        if (defaultProductType == null || defaultProductType.trim().isEmpty()) {
            defaultProductType = "PIEZA";
        }

        // Maps local classification descriptions, trimmed and uppercased, to their ids. If the
        // query fails, the map keeps whatever was filled before the failure, and unmatched
        // products use classification 1.
        HashMap<String, Integer> clasMap = new HashMap<>();
        try {
            ArrayList<String[]> classes = gdb.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] row : classes) {
                clasMap.put(row[1].trim().toUpperCase(), Integer.parseInt(row[0]));
            }
        } catch (Exception e) {
            // Continúa con diccionario actual de clasificación sin bloquear importación.
        }

        // Maps a source department or category id to a local classification id through matching
        // names. A source department whose name has no local classification is left out, so its
        // products use the fallbacks further down.
        HashMap<String, Integer> sifoDeptToClas = new HashMap<>();
        String[] deptCandidates = { "departamentos", "departamento", "categorias", "categoria" };
        for (String tName : deptCandidates) {
            if (tableExists(connSifo, tName)) {
                try (Statement st = connSifo.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tName)) {
                    while (rs.next()) {
                        String sifId = "";
                        // The id tries id, then id_departamento, then id_categoria. The name tries
                        // nombre, then descripcion. Both are needed before an entry is added.
                        try { sifId = rs.getString("id"); } catch (Exception ex) {}
                        if (sifId == null || sifId.isEmpty()) {
                            try { sifId = rs.getString("id_departamento"); } catch (Exception ex) {}
                        }
                        if (sifId == null || sifId.isEmpty()) {
                            try { sifId = rs.getString("id_categoria"); } catch (Exception ex) {}
                        }
                        String sifName = "";
                        try { sifName = rs.getString("nombre"); } catch (Exception ex) {}
                        if (sifName == null || sifName.isEmpty()) {
                            try { sifName = rs.getString("descripcion"); } catch (Exception ex) {}
                        }

                        if (sifId != null && !sifId.isEmpty() && sifName != null && !sifName.trim().isEmpty()) {
                            String upName = sifName.trim().toUpperCase();
                            if (clasMap.containsKey(upName)) {
                                sifoDeptToClas.put(sifId, clasMap.get(upName));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignorar fallo al mapear departamentos
                }
                // Only the first candidate table that exists is read; the break runs even when
                // reading it failed, so the other candidates are never tried.
                break;
            }
        }

        // The first existing candidate becomes the product table; no other product table is read.
        String prodTable = null;
        String[] prodCandidates = { "productos", "producto", "articulos", "articulo", "items", "item" };
        for (String tName : prodCandidates) {
            if (tableExists(connSifo, tName)) {
                prodTable = tName;
                break;
            }
        }
        if (prodTable == null) {
            throw new Exception("No se encontró la tabla de Productos en la base de datos de SIFO.");
        }

        String sql = "SELECT * FROM " + prodTable;
        try (Statement st = connSifo.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String codigo = "";
                String id = "";
                // The source id comes from id or id_producto. It is used only to build a code when
                // no usable code column exists.
                try { id = rs.getString("id"); } catch (Exception e) {}
                if (id == null || id.isEmpty()) {
                    try { id = rs.getString("id_producto"); } catch (Exception e) {}
                }

                try {
                    codigo = rs.getString("codigo");
                } catch (Exception e) {
                }
                if (codigo == null || codigo.trim().isEmpty()) {
                    try {
                        codigo = rs.getString("codigo_barras");
                    } catch (Exception e) {
                    }
                }
                if (codigo == null || codigo.trim().isEmpty()) {
                    try {
                        codigo = rs.getString("clave");
                    } catch (Exception e) {
                    }
                }
                if (codigo == null || codigo.trim().isEmpty()) {
                    try {
                        codigo = rs.getString("sku");
                    } catch (Exception e) {
                    }
                }

                // The code comes from codigo, codigo_barras, clave or sku and is normalized by
                // AppUtils.normalizeCode. When the result is empty, a source id of 42 yields
                // SIFO42, and a row with neither a code nor an id is skipped.
                codigo = AppUtils.normalizeCode(codigo);
                if (codigo.isEmpty()) {
                    if (id != null && !id.isEmpty()) {
                        codigo = "SIFO" + id;
                    } else {
                        continue;
                    }
                }
                // These two codes are compared after normalization and after the id fallback,
                // ignoring case.
                if ("AJXRED1".equalsIgnoreCase(codigo) || "REDONDEO".equalsIgnoreCase(codigo)) {
                    continue;
                }

                String desc = "";
                try {
                    desc = rs.getString("nombre");
                } catch (Exception e) {
                }
                if (desc == null || desc.trim().isEmpty()) {
                    try {
                        desc = rs.getString("descripcion");
                    } catch (Exception e) {
                    }
                }
                if (desc == null || desc.trim().isEmpty()) {
                    try {
                        desc = rs.getString("producto");
                    } catch (Exception e) {
                    }
                }

                // A product needs a description from nombre, descripcion or producto. Rows without
                // one are skipped entirely, with no code or price written.
                if (desc == null || desc.trim().isEmpty()) {
                    continue;
                }
                desc = desc.trim().toUpperCase();
                // The phrase is tested on the uppercased description, so any letter case in the
                // source matches.
                if (desc.contains("AJUSTE POR REDONDEO")) {
                    continue;
                }

                // Cost starts at 1.0, so when the costo column is absent the next two columns are
                // not consulted and the cost stays 1.0. When costo reads zero or less (getFloat
                // gives 0 for NULL), precio_compra and then precio_costo are tried, and the cost
                // ends at 1.0 if it is still not positive. For example, costo 0 and precio_compra
                // 12.5 give 12.5.
                float costo = 1.0f;
                try {
                    costo = rs.getFloat("costo");
                } catch (Exception e) {
                }
                if (costo <= 0) {
                    try {
                        costo = rs.getFloat("precio_compra");
                    } catch (Exception e) {
                    }
                }
                if (costo <= 0) {
                    try {
                        costo = rs.getFloat("precio_costo");
                    } catch (Exception e) {
                    }
                }
                if (costo <= 0) {
                    costo = 1.0f;
                }

                // The retail price tries precio, precio_venta, precio_publico and precio_1 while
                // it is not positive, then takes the cost. For example, four zero columns with a
                // cost of 8.0 give a retail price of 8.0.
                float precioVenta = 0.0f;
                try {
                    precioVenta = rs.getFloat("precio");
                } catch (Exception e) {
                }
                if (precioVenta <= 0) {
                    try {
                        precioVenta = rs.getFloat("precio_venta");
                    } catch (Exception e) {
                    }
                }
                if (precioVenta <= 0) {
                    try {
                        precioVenta = rs.getFloat("precio_publico");
                    } catch (Exception e) {
                    }
                }
                if (precioVenta <= 0) {
                    try {
                        precioVenta = rs.getFloat("precio_1");
                    } catch (Exception e) {
                    }
                }
                if (precioVenta <= 0) {
                    precioVenta = costo;
                }

                // The wholesale price tries precio_mayoreo, then precio_2. Zero means there is no
                // wholesale price, and no cost fallback applies.
                float precioMayoreo = 0.0f;
                try {
                    precioMayoreo = rs.getFloat("precio_mayoreo");
                } catch (Exception e) {
                }
                if (precioMayoreo <= 0) {
                    try {
                        precioMayoreo = rs.getFloat("precio_2");
                    } catch (Exception e) {
                    }
                }

                // Stock moves on to stock and then cantidad only while the value is exactly zero,
                // so a negative stock from existencia is kept as is.
                float existencia = 0.0f;
                try {
                    existencia = rs.getFloat("existencia");
                } catch (Exception e) {
                }
                if (existencia == 0) {
                    try {
                        existencia = rs.getFloat("stock");
                    } catch (Exception e) {
                    }
                }
                if (existencia == 0) {
                    try {
                        existencia = rs.getFloat("cantidad");
                    } catch (Exception e) {
                    }
                }

                // The classification starts at id 1. It is replaced first through the department
                // id map, then by matching a categoria or departamento name against local
                // classifications. No new classification is created here.
                int clasificacionId = 1;
                String sifDeptId = "";
                try {
                    sifDeptId = rs.getString("id_departamento");
                } catch (Exception ex) {}
                if (sifDeptId == null || sifDeptId.isEmpty()) {
                    try {
                        sifDeptId = rs.getString("id_categoria");
                    } catch (Exception ex) {}
                }

                // The department id must match a key read from the department table exactly, as
                // text; for example "7" and "07" are different keys.
                if (sifDeptId != null && sifoDeptToClas.containsKey(sifDeptId)) {
                    clasificacionId = sifoDeptToClas.get(sifDeptId);
                } else {
                    String catName = "";
                    try {
                        catName = rs.getString("categoria");
                    } catch (Exception ex) {}
                    if (catName == null || catName.isEmpty()) {
                        try {
                            catName = rs.getString("departamento");
                        } catch (Exception ex) {}
                    }
                    if (catName != null && !catName.trim().isEmpty()) {
                        String upName = catName.trim().toUpperCase();
                        if (clasMap.containsKey(upName)) {
                            clasificacionId = clasMap.get(upName);
                        }
                    }
                }

                int prodId = 0;
                // Products are matched on the normalized code stored in codigo_barras. A new
                // product gets brand 1 "SIN MARCA", the resolved classification, the description,
                // the stock and the cost, with the other constructor arguments fixed. An existing
                // product only has its existencia overwritten, and its description, cost and
                // classification stay as they were.
                ArrayList<String[]> existing = gdb.selectByColumn("producto", "codigo_barras", codigo);
                if (existing.isEmpty()) {
                    Producto newProd = new Producto(
                            codigo,
                            "",
                            new Marca(1, "SIN MARCA"),
                            new Classification(clasificacionId, ""),
                            desc,
                            existencia,
                            costo,
                            5.0f,
                            false,
                            "",
                            false,
                            10.0f,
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
                    // The value from insert() becomes prodId; if it is not positive, every price
                    // and code step below is skipped for this row.
                    prodId = newProd.insert();
                } else {
                    // The first column of the first matching row is parsed as the product id; a
                    // non-numeric value throws and ends the whole import.
                    prodId = Integer.parseInt(existing.get(0)[0]);
                    String updQuery = "UPDATE producto SET existencia = " + existencia + " WHERE id = " + prodId;
                    gdb.executeStatement(updQuery);
                }

                if (prodId > 0) {
                    // Keeps one purchase price per product. A new PrecioCompra with the fixed text
                    // PIEZA and the cost is inserted when none exists; otherwise the existing
                    // precio is overwritten with the new cost, whatever defaultProductType is.
                    ArrayList<String[]> existingPC = gdb.selectByColumn("precio_compra", "id_producto", "" + prodId);
                    if (existingPC.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(prodId, 1, "PIEZA", costo, 1.0f, 0f, 0f, 0f);
                        pc.insert();
                    } else {
                        String updQuery = "UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = "
                                + prodId;
                        gdb.executeStatement(updQuery);
                    }

                    // The retail row is keyed by product id and type text, so a rerun updates its
                    // precio instead of adding a second row. With type CAJA, for example, the
                    // product gets a precio_venta row whose tipo is CAJA.
                    if (precioVenta > 0) {
                        String checkQ = "SELECT * FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '"
                                + defaultProductType.replace("'", "''") + "'";
                        ArrayList<String[]> existingPV = gdb.queryRowsWithParams(checkQ, null);
                        if (existingPV.isEmpty()) {
                            ProductoPresentacion pp = new ProductoPresentacion(prodId, 1, defaultProductType,
                                    precioVenta, 1.0f,
                                    false, false, 0.0f);
                            pp.insert();
                        } else {
                            String qUpd = "UPDATE precio_venta SET precio = " + precioVenta +
                                    " WHERE id_producto = " + prodId + " AND tipo = '"
                                    + defaultProductType.replace("'", "''") + "'";
                            gdb.executeStatement(qUpd);
                        }
                    }

                    // A wholesale row is written only when its price is positive and differs from
                    // retail. Its type is the default type plus " MAYOREO", for example PIEZA
                    // MAYOREO, and it is built with 2 where retail uses 1. An existing wholesale
                    // row is not removed when a later run finds no wholesale price.
                    if (precioMayoreo > 0 && precioMayoreo != precioVenta) {
                        String qT = defaultProductType + " MAYOREO";
                        String checkQ = "SELECT * FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '"
                                + qT.replace("'", "''") + "'";
                        ArrayList<String[]> existingPV = gdb.queryRowsWithParams(checkQ, null);
                        if (existingPV.isEmpty()) {
                            ProductoPresentacion ppMay = new ProductoPresentacion(prodId, 2, qT, precioMayoreo, 1.0f,
                                    false, false,
                                    0.0f);
                            ppMay.insert();
                        } else {
                            String qUpd = "UPDATE precio_venta SET precio = " + precioMayoreo +
                                    " WHERE id_producto = " + prodId + " AND tipo = '" + qT.replace("'", "''") + "'";
                            gdb.executeStatement(qUpd);
                        }
                    }

                    // The alternate code tries codigo_alterno, codigo_2 and clave_alterna. After
                    // normalization it is stored only when non-empty, different from the main
                    // code, and not already recorded for this product.
                    String altCodigo = "";
                    try {
                        altCodigo = rs.getString("codigo_alterno");
                    } catch (Exception e) {
                    }
                    if (altCodigo == null || altCodigo.isEmpty()) {
                        try {
                            altCodigo = rs.getString("codigo_2");
                        } catch (Exception e) {
                        }
                    }
                    if (altCodigo == null || altCodigo.isEmpty()) {
                        try {
                            altCodigo = rs.getString("clave_alterna");
                        } catch (Exception e) {
                        }
                    }
                    if (altCodigo != null && !altCodigo.trim().isEmpty()) {
                        altCodigo = AppUtils.normalizeCode(altCodigo);

                        if (!altCodigo.isEmpty() && !altCodigo.equals(codigo)) {
                            String qCod = "SELECT * FROM producto_codigos WHERE id_producto = " + prodId
                                    + " AND codigo = '" + altCodigo.replace("'", "''") + "'";
                            ArrayList<String[]> existingCod = gdb.queryRowsWithParams(qCod, null);
                            if (existingCod.isEmpty()) {
                                String qInsCod = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) "
                                        + "VALUES (" + prodId + ", '" + altCodigo.replace("'", "''") + "', 1, 0)";
                                gdb.executeStatement(qInsCod);
                                // has_codigo is set only when a new alternate code row was
                                // inserted, so existing codes do not trigger a redundant update.
                                gdb.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + prodId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error al importar productos de SIFO", e);
            // The wrapped exception keeps the original one as its cause, and its message names the
            // failing import.
            throw new Exception("Error al leer productos de SIFO: " + e.getMessage(), e);
        }
    }
}
