/*
 * Copies catalog and history data from a Firebird source database into the local store reached
 * through the DatabaseConnectionManager singleton. openConnection resolves the source file and
 * returns a JDBC Connection; each import method then reads one family of source tables over it,
 * normalizes text with AppUtils, looks up existing local rows by a natural key or by a tag written
 * into a comment column, and inserts or updates with concatenated SQL. Because of those lookups,
 * rerunning an import mostly adds nothing new. importPurchases and importSales resolve products,
 * suppliers and clients from local tables loaded at their start, so earlier imports of those
 * catalogs give better matches; unmatched names fall back to id 1 or a fallback product. The
 * private nested classes hold grouped rows between reading and writing.
 */
package vista.productos.importacion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Stateless apart from the logger: every method is static, takes the open source Connection, and
 * fetches DatabaseConnectionManager.getInstance() for all local reads and writes. The caller owns
 * the source Connection and closes it.
 */
public class TasvenImporter {

    private static final Logger log = Logger.getLogger(TasvenImporter.class.getName());

    /**
     * Resolves the database file, then tries four connections in a fixed order and returns the
     * first that opens: a server on localhost port 3050, a server on port 8085, embedded mode with
     * the 2.5 native libraries, and embedded mode with the 3.0 libraries. Failures of the first
     * three are logged at INFO and swallowed; only the last attempt's exception reaches the
     * caller. A null or blank user or password is replaced by built-in default credentials before
     * any attempt.
     */
    public static Connection openConnection(String databasePath, String user, String password) throws Exception {
        String finalUser = (user != null && !user.trim().isEmpty()) ? user.trim() : "SYSDBA";
        String finalPass = (password != null && !password.trim().isEmpty()) ? password.trim() : "masterkey";

        File f = new File(databasePath);
        // databasePath may name the .fdb file itself or a folder. For a folder, tsv.fdb inside it
        // is preferred; otherwise the first file whose name ends in .fdb in any letter case is
        // taken. If the folder holds none, f stays the folder and passes the existence check
        // below.
        if (f.exists() && f.isDirectory()) {
            File secondPath = new File(f, "tsv.fdb");
            if (secondPath.exists()) {
                f = secondPath;
            } else {
                // File.listFiles gives no ordering guarantee, so when a folder has several .fdb
                // files, which one is picked depends on the file system.
                File[] fdbFiles = f.listFiles((dir, name) -> name.toLowerCase().endsWith(".fdb"));
                if (fdbFiles != null && fdbFiles.length > 0) {
                    f = fdbFiles[0];
                }
            }
        }

        // The message quotes the path as passed in, not the resolved file, so a folder argument
        // appears unchanged in the error.
        if (!f.exists()) {
            throw new Exception("El archivo de base de datos de Tasven no existe: " + databasePath);
        }

        try {
            // Port 3050
            String url3050 = "jdbc:firebirdsql://localhost:3050/" + f.getAbsolutePath() + "?charSet=ISO-8859-1";
            return DriverManager.getConnection(url3050, finalUser, finalPass);
        } catch (Exception e1) {
            // Logged only at INFO because a refused server connection is an expected case when no
            // Firebird service is running; control moves to the next port.
            log.log(Level.INFO, "Servicio Firebird 3050 no disponible para Tasven: " + e1.getMessage());
            try {
                // Port 8085
                String url8085 = "jdbc:firebirdsql://localhost:8085/" + f.getAbsolutePath() + "?charSet=ISO-8859-1";
                return DriverManager.getConnection(url8085, finalUser, finalPass);
            } catch (Exception e2) {
                log.log(Level.INFO, "Servicio Firebird 8085 no disponible para Tasven: " + e2.getMessage());

                // Embedded mode opens localPath. It starts as the source file and is switched to a
                // fresh copy when the copy succeeds; if copying fails, the empty catch leaves it
                // on the source file.
                String localPath = f.getAbsolutePath();
                try {
                    // The copy goes into a folder under the user's home directory, created on
                    // first use. REPLACE_EXISTING overwrites the previous copy, so each call opens
                    // a current snapshot, and whatever the embedded engine writes lands in the
                    // copy instead of the source file.
                    File tempDir = new File(System.getProperty("user.home"), ".isypos" + File.separator + "db_tmp");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    File fTemp = new File(tempDir, f.getName());
                    Files.copy(f.toPath(), fTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    localPath = fTemp.getAbsolutePath();
                } catch (Exception copyEx) {
                }
                try {
                    // Prueba 1: Firebird 2.5
                    System.setProperty("jna.library.path", AppUtils.isWindows() ? "data\\Firebird-2.5" : "data/Firebird-2.5");
                    String urlLocal25 = "jdbc:firebirdsql:local:" + localPath + "?charSet=ISO-8859-1";
                    return DriverManager.getConnection(urlLocal25, finalUser, finalPass);
                } catch (Exception e3) {
                    // Second embedded attempt. The property is pointed at the 3.0 libraries before
                    // connecting again with the same URL; an exception here is not caught and
                    // propagates out of openConnection.
                    log.log(Level.INFO, "Modo local Firebird 2.5 falló, probando Firebird 3.0: " + e3.getMessage());
                    // Prueba 2: Firebird 3.0
                    System.setProperty("jna.library.path", AppUtils.isWindows() ? "data\\Firebird-3.0" : "data/Firebird-3.0");
                    String urlLocal30 = "jdbc:firebirdsql:local:" + localPath + "?charSet=ISO-8859-1";
                    return DriverManager.getConnection(urlLocal30, finalUser, finalPass);
                }
            }
        }
    }

    /**
     * Builds local clasificacion rows from source department names in two passes: the
     * DEPARTAMENTOS table, then the distinct DEPARTAMENTO values found in PRODUCTOS, so
     * departments that appear only on products are also created. Each name is trimmed, normalized
     * and uppercased and is inserted only when no clasificacion row has that exact descripcion.
     * This makes reruns add nothing, and the second pass skips names the first pass wrote. A
     * failure in the first pass is logged and the second still runs; the method never throws.
     */
    public static void importDepartments(Connection conn) {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        // Tabla principal de departamentos en Tasven
        try {
            String sql = "SELECT DEPARTAMENTO FROM DEPARTAMENTOS WHERE DEPARTAMENTO IS NOT NULL";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    String dept = rs.getString("DEPARTAMENTO");
                    if (dept == null || dept.trim().isEmpty()) {
                        continue;
                    }
                    // This normalized form is the key that importProducts later matches against,
                    // so both places must keep applying normalizeText, trim and toUpperCase in the
                    // same way.
                    String cleanDept = AppUtils.normalizeText(dept.trim()).toUpperCase();
                    // Verificar si ya existe
                    List<String[]> existing = mgr.selectByColumn("clasificacion", "descripcion", cleanDept);
                    if (existing.isEmpty()) {
                        // Single quotes are doubled to form an SQL string literal; for example
                        // O'HARA becomes 'O''HARA'.
                        String insertSql = "INSERT INTO clasificacion (descripcion) VALUES ('" + cleanDept.replace("'", "''") + "')";
                        mgr.executeStatement(insertSql);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al leer DEPARTAMENTOS en Tasven: " + e.getMessage());
        }

        // Respaldo buscando directo en productos
        try {
            // Runs whether or not the first pass succeeded. Errors here are swallowed without
            // logging.
            String distinctSql = "SELECT DISTINCT DEPARTAMENTO FROM PRODUCTOS WHERE DEPARTAMENTO IS NOT NULL";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(distinctSql)) {
                while (rs.next()) {
                    String dept = rs.getString(1);
                    if (dept == null || dept.trim().isEmpty()) {
                        continue;
                    }
                    String cleanDept = AppUtils.normalizeText(dept.trim()).toUpperCase();
                    List<String[]> existing = mgr.selectByColumn("clasificacion", "descripcion", cleanDept);
                    if (existing.isEmpty()) {
                        String insertSql = "INSERT INTO clasificacion (descripcion) VALUES ('" + cleanDept.replace("'", "''") + "')";
                        mgr.executeStatement(insertSql);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates local proveedor rows from the PROVEEDORES table and then from distinct
     * PRODUCTOS.PROVEEDOR values, keyed by the normalized uppercase name; existing names are never
     * touched. SELECT * is used so the optional columns CORREO, TELEFONO and CONTACTO can be tried
     * one by one. Second-pass suppliers get only a name, with empty email, phone and comment. Like
     * importDepartments, it logs the first pass's failure, swallows the second's, and never
     * throws.
     */
    public static void importSuppliers(Connection conn) {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

        // Tabla principal de proveedores en Tasven
        try {
            String sql = "SELECT * FROM PROVEEDORES WHERE NOMBRE IS NOT NULL";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    String provName = rs.getString("NOMBRE");
                    if (provName == null || provName.trim().isEmpty()) {
                        continue;
                    }
                    String cleanProvName = AppUtils.normalizeText(provName.trim()).toUpperCase();

                    // Verificar si ya existe
                    List<String[]> existing = mgr.selectByColumn("proveedor", "nombre", cleanProvName);
                    if (existing.isEmpty()) {
                        String correo = "";
                        // Reading a label that is absent from the result set throws SQLException,
                        // which leaves the default empty string. A column that exists but holds
                        // NULL returns null, handled by the next check.
                        try {
                            correo = rs.getString("CORREO");
                        } catch (Exception ignore) {
                        }
                        if (correo == null) {
                            correo = "";
                        }
                        String email = correo.trim();

                        String telefono = "";
                        try {
                            telefono = rs.getString("TELEFONO");
                        } catch (Exception ignore) {
                        }
                        if (telefono == null) {
                            telefono = "";
                        }
                        String phone = telefono.trim();

                        String contacto = "";
                        try {
                            contacto = rs.getString("CONTACTO");
                        } catch (Exception ignore) {
                        }
                        if (contacto == null) {
                            contacto = "";
                        }
                        String cleanContacto = AppUtils.normalizeText(contacto.trim()).toUpperCase();
                        // The contact person is kept in the comment field; for example a CONTACTO
                        // of " compras " is normalized and stored as "Contacto: COMPRAS". An empty
                        // contact gives an empty comment.
                        String comentario = cleanContacto.isEmpty() ? "" : "Contacto: " + cleanContacto;

                        // Email and phone are only trimmed, not normalized or uppercased, unlike
                        // the name.
                        String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + cleanProvName.replace("'", "''") + "', '"
                                + email.replace("'", "''") + "', '"
                                + phone.replace("'", "''") + "', '"
                                + comentario.replace("'", "''") + "')";
                        mgr.executeStatement(insertSql);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al leer PROVEEDORES en Tasven: " + e.getMessage());
        }

        // Respaldo buscando directo en productos
        try {
            // The SQL filter drops NULL and empty strings; values made only of spaces pass it and
            // are dropped by the Java trim check below.
            String distinctSql = "SELECT DISTINCT PROVEEDOR FROM PRODUCTOS WHERE PROVEEDOR IS NOT NULL AND PROVEEDOR != ''";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(distinctSql)) {
                while (rs.next()) {
                    String provName = rs.getString(1);
                    if (provName == null || provName.trim().isEmpty()) {
                        continue;
                    }
                    String cleanProvName = AppUtils.normalizeText(provName.trim()).toUpperCase();
                    // These two names are never created as suppliers from the products pass.
                    if (cleanProvName.equalsIgnoreCase("SIN PROVEEDOR") || cleanProvName.equalsIgnoreCase("NINGUNO")) {
                        continue;
                    }
                    List<String[]> existing = mgr.selectByColumn("proveedor", "nombre", cleanProvName);
                    if (existing.isEmpty()) {
                        String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + cleanProvName.replace("'", "''") + "', '', '', '')";
                        mgr.executeStatement(insertSql);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates local cliente rows from CLIENTES, skipping any whose normalized uppercase name
     * already exists. Unlike the catalog imports it throws: any failure, including a failed local
     * insert, is logged and rethrown wrapped, and the clients inserted before it remain. Each new
     * client starts with saldo 0 and id_zona 1, takes MONEDERO as its points, and gets MAXIMO as
     * its credit limit, with the unlimited flag set when that value is zero or less.
     */
    public static void importClients(Connection conn) throws Exception {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        String sql = "SELECT * FROM CLIENTES WHERE NOMBRE IS NOT NULL";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String clientName = rs.getString("NOMBRE");
                if (clientName == null || clientName.trim().isEmpty()) {
                    continue;
                }
                String cleanClientName = AppUtils.normalizeText(clientName.trim()).toUpperCase();

                // Verificar si ya existe
                List<String[]> existing = mgr.selectByColumn("cliente", "nombre", cleanClientName);
                if (!existing.isEmpty()) {
                    continue;
                }

                String telefono = "";
                try {
                    telefono = rs.getString("TELEFONO");
                } catch (Exception ignore) {
                }
                if (telefono == null) {
                    telefono = "";
                }
                String phone = telefono.trim();

                String correo = "";
                try {
                    correo = rs.getString("CORREO");
                } catch (Exception ignore) {
                }
                if (correo == null) {
                    correo = "";
                }
                String email = correo.trim();

                // Consolidar domicilio
                String domicilio = "";
                try {
                    domicilio = rs.getString("DOMICILIO");
                } catch (Exception ignore) {
                }
                // When DOMICILIO is missing or blank, the address is assembled from its parts,
                // each added only when non-blank. For example CALLE "Calle Norte", EXTERIOR "12",
                // INTERIOR "B", COLONIA "Centro" and CP "45000" give "Calle Norte #12 Int B, Col.
                // Centro C.P. 45000", which is then normalized and uppercased below.
                if (domicilio == null || domicilio.trim().isEmpty()) {
                    String calle = "";
                    try {
                        calle = rs.getString("CALLE");
                    } catch (Exception ignore) {
                    }
                    String exterior = "";
                    try {
                        exterior = rs.getString("EXTERIOR");
                    } catch (Exception ignore) {
                    }
                    String interior = "";
                    try {
                        interior = rs.getString("INTERIOR");
                    } catch (Exception ignore) {
                    }
                    String colonia = "";
                    try {
                        colonia = rs.getString("COLONIA");
                    } catch (Exception ignore) {
                    }
                    String municipio = "";
                    try {
                        municipio = rs.getString("MUNICIPIO");
                    } catch (Exception ignore) {
                    }
                    String estado = "";
                    try {
                        estado = rs.getString("ESTADO");
                    } catch (Exception ignore) {
                    }
                    String cp = "";
                    try {
                        cp = rs.getString("CP");
                    } catch (Exception ignore) {
                    }

                    StringBuilder sb = new StringBuilder();
                    if (calle != null && !calle.trim().isEmpty()) {
                        sb.append(calle.trim());
                    }
                    if (exterior != null && !exterior.trim().isEmpty()) {
                        sb.append(" #").append(exterior.trim());
                    }
                    if (interior != null && !interior.trim().isEmpty()) {
                        sb.append(" Int ").append(interior.trim());
                    }
                    if (colonia != null && !colonia.trim().isEmpty()) {
                        sb.append(", Col. ").append(colonia.trim());
                    }
                    if (municipio != null && !municipio.trim().isEmpty()) {
                        sb.append(", ").append(municipio.trim());
                    }
                    if (estado != null && !estado.trim().isEmpty()) {
                        sb.append(", ").append(estado.trim());
                    }
                    if (cp != null && !cp.trim().isEmpty()) {
                        sb.append(" C.P. ").append(cp.trim());
                    }
                    domicilio = sb.toString().trim();
                }
                // domicilio cannot be null here: it is either a non-blank DOMICILIO or the
                // StringBuilder result, which may be empty.
                String finalAddress = AppUtils.normalizeText(domicilio.trim()).toUpperCase();

                // Límite de crédito
                float maximo = 0f;
                try {
                    // ResultSet.getFloat returns 0 for SQL NULL, so a null MAXIMO is treated like
                    // a zero limit and marks the client as unlimited.
                    maximo = rs.getFloat("MAXIMO");
                } catch (Exception ignore) {
                }
                boolean isNoLimit = (maximo <= 0f);

                // Puntos de monedero
                float monedero = 0f;
                try {
                    monedero = rs.getFloat("MONEDERO");
                } catch (Exception ignore) {
                }

                // Comentario consolidado
                String rfc = "";
                try {
                    rfc = rs.getString("RFC");
                } catch (Exception ignore) {
                }
                // The RFC is kept only inside the comment, as "RFC: " followed by the normalized
                // uppercase value.
                String comentario = (rfc != null && !rfc.trim().isEmpty())
                        ? "RFC: " + AppUtils.normalizeText(rfc.trim()).toUpperCase() : "";

                // Floats are concatenated through Float.toString, so a limit of 1500 is written as
                // 1500.0. saldo, id_zona and habilitar_puntos are fixed values on every inserted
                // client.
                String insertSql = "INSERT INTO cliente "
                        + "(nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) "
                        + "VALUES ("
                        + "'" + cleanClientName.replace("'", "''") + "', "
                        + "'" + phone.replace("'", "''") + "', "
                        + "'" + email.replace("'", "''") + "', "
                        + "0, "
                        + "'" + finalAddress.replace("'", "''") + "', "
                        + "'" + comentario.replace("'", "''") + "', "
                        + "1, "
                        + monedero + ", "
                        + maximo + ", "
                        + (isNoLimit ? 1 : 0) + ", "
                        + "0"
                        + ")";
                mgr.executeStatement(insertSql);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar clientes en Tasven: " + e.getMessage());
            throw new Exception("Error al leer la tabla CLIENTES en Tasven: " + e.getMessage(), e);
        }
    }

    /**
     * Upserts products from PRODUCTOS, keyed by the cleaned CLAVE as codigo_barras, then turns KIT
     * rows into package presentations on their base products. targetTipo names the main sale
     * presentation and defaults to PIEZA. A failure reading PRODUCTOS propagates; failures in the
     * KIT pass are swallowed. After both passes the method throws if PRODUCTOS returned no rows at
     * all.
     */
    public static void importProducts(Connection conn, String targetTipo) throws Exception {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        if (targetTipo == null || targetTipo.isEmpty()) {
            targetTipo = "PIEZA";
        }
        final String upperTargetTipo = AppUtils.normalizeText(targetTipo.trim()).toUpperCase();

        Map<String, Integer> classificationMap = new java.util.HashMap<>();
        try {
            // Caches every local classification by trimmed uppercase descripcion to its id, so
            // most products resolve their department without a query. If loading fails, the cache
            // stays partly or fully empty and departments are resolved through the insert path
            // below.
            List<String[]> classes = mgr.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] row : classes) {
                classificationMap.put(row[1].trim().toUpperCase(), Integer.parseInt(row[0]));
            }
        } catch (Exception ignore) {
        }

        String sql = "SELECT * FROM PRODUCTOS";
        boolean hasRows = false;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                hasRows = true;
                String clave = rs.getString("CLAVE");
                if (clave == null || clave.trim().isEmpty()) {
                    continue;
                }
                // The cleaned code is both the local barcode and the upsert key. Rows with no
                // CLAVE, a code that cleans to empty, or no DESCRIPCION are skipped, though they
                // still count toward hasRows.
                String barcode = AppUtils.cleanBarcode(clave.trim());
                if (barcode.isEmpty()) {
                    continue;
                }

                String descripcion = "";
                try {
                    descripcion = rs.getString("DESCRIPCION");
                } catch (Exception ignore) {
                }
                if (descripcion == null || descripcion.trim().isEmpty()) {
                    continue;
                }
                descripcion = AppUtils.normalizeText(descripcion.trim()).toUpperCase();

                String classStr = "";
                try {
                    classStr = rs.getString("DEPARTAMENTO");
                } catch (Exception ignore) {
                }
                // A blank department becomes SIN CLASIFICACION, which is created like any other
                // department if missing.
                if (classStr == null || classStr.trim().isEmpty()) {
                    classStr = "SIN CLASIFICACION";
                }
                classStr = AppUtils.normalizeText(classStr.trim()).toUpperCase();

                // 1 is kept when a new department is inserted but cannot be read back.
                int idClassification = 1;
                if (classificationMap.containsKey(classStr)) {
                    idClassification = classificationMap.get(classStr);
                } else {
                    // An unknown department is inserted, read back by descripcion to get its id,
                    // and cached, so later products in the same department do not insert it again.
                    String classSql = "INSERT INTO clasificacion (descripcion) VALUES ('" + classStr.replace("'", "''") + "')";
                    mgr.executeStatement(classSql);
                    List<String[]> classList = mgr.selectByColumn("clasificacion", "descripcion", classStr);
                    if (!classList.isEmpty()) {
                        idClassification = Integer.parseInt(classList.get(0)[0]);
                        classificationMap.put(classStr, idClassification);
                    }
                }

                float costo = 1f;
                try {
                    costo = rs.getFloat("COSTO");
                } catch (Exception ignore) {
                }
                // Cost is at least 1 when missing, zero or negative, because getFloat yields 0 for
                // NULL.
                if (costo <= 0) {
                    costo = 1f;
                }

                float precio = 0f;
                try {
                    precio = rs.getFloat("PRECIO");
                } catch (Exception ignore) {
                }
                // Sale price chain: PRECIO, then MENUDEO when PRECIO is zero or less, then cost
                // plus 25 percent. For example COSTO 80 with PRECIO 0 and MENUDEO NULL gives 80 ×
                // 1.25 = 100.
                if (precio <= 0) {
                    try {
                        precio = rs.getFloat("MENUDEO");
                    } catch (Exception ignore) {
                    }
                }
                if (precio <= 0) {
                    precio = costo * 1.25f;
                }

                float mayoreo = 0f;
                try {
                    mayoreo = rs.getFloat("MAYOREO");
                } catch (Exception ignore) {
                }

                float existencias = 0f;
                try {
                    existencias = rs.getFloat("EXISTENCIAS");
                } catch (Exception ignore) {
                }

                // Minimum stock defaults to 10. A missing column keeps 10; a NULL or non-positive
                // value is also replaced with 10.
                float minimo = 10f;
                try {
                    minimo = rs.getFloat("MINIMO");
                } catch (Exception ignore) {
                }
                if (minimo <= 0) {
                    minimo = 10f;
                }

                String claveProdServ = "";
                try {
                    claveProdServ = rs.getString("CLAVEPRODSERV");
                } catch (Exception ignore) {
                }
                if (claveProdServ == null) {
                    claveProdServ = "";
                }
                claveProdServ = claveProdServ.trim();

                String claveUnidad = "";
                try {
                    claveUnidad = rs.getString("CLAVEUNIDAD");
                } catch (Exception ignore) {
                }
                if (claveUnidad == null) {
                    claveUnidad = "";
                }
                claveUnidad = claveUnidad.trim();

                String observaciones = "";
                try {
                    observaciones = rs.getString("OBSERVACIONES");
                } catch (Exception ignore) {
                }
                // The literal text "Sin comentarios", in any letter case, is treated as no notes.
                if (observaciones == null || observaciones.equalsIgnoreCase("Sin comentarios")) {
                    observaciones = "";
                }
                observaciones = AppUtils.normalizeText(observaciones.trim()).toUpperCase();

                // Upsert producto
                int idProduct = -1;
                // Upsert by barcode. A new product is built from the source values and inserted;
                // for an existing one only existencia, precio_compra and the two SAT codes are
                // updated, and a SAT code is written only when the source has one. Description,
                // classification and minimum stock of existing products are left as they are.
                List<String[]> existingProdList = mgr.selectByColumn("producto", "codigo_barras", barcode);
                if (existingProdList.isEmpty()) {
                    // Besides barcode, brand id 1 "SIN MARCA", classification, description, stock,
                    // cost, minimum, current date, SAT codes and notes, the positional arguments
                    // are fixed values passed the same way for every product.
                    Producto p = new Producto(
                            barcode,
                            "",
                            new Marca(1, "SIN MARCA"),
                            new Classification(idClassification, classStr),
                            descripcion, existencias, costo,
                            5f,
                            false,
                            "",
                            false,
                            minimo, AppUtils.getCurrentDate(),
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
                            claveProdServ, claveUnidad, 0f, observaciones,
                            false, 1, 0, 1, 0, 0, 0, 0,
                            false
                    );
                    // The id returned by insert drives the price rows below; they are written only
                    // when it is positive.
                    idProduct = p.insert();
                } else {
                    idProduct = Integer.parseInt(existingProdList.get(0)[0]);
                    String updateSql = "UPDATE producto SET existencia = " + existencias + ", precio_compra = " + costo;
                    if (!claveProdServ.isEmpty()) {
                        updateSql += ", sat_codigo_producto = '" + claveProdServ.replace("'", "''") + "'";
                    }
                    if (!claveUnidad.isEmpty()) {
                        updateSql += ", sat_codigo_unidad = '" + claveUnidad.replace("'", "''") + "'";
                    }
                    updateSql += " WHERE id = " + idProduct;
                    mgr.executeStatement(updateSql);
                }

                if (idProduct > 0) {
                    // Actualizar precio_compra por pieza
                    List<String[]> compraPiezaList = mgr.selectByColumn("precio_compra", "id_producto", "" + idProduct);
                    if (compraPiezaList.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(idProduct, 1, "PIEZA", costo, 1f, 0f, 0f, 0f);
                        pc.insert();
                    } else {
                        mgr.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + idProduct);
                    }

                    // Insertar precio_venta del tipo indicado
                    if (precio > 0) {
                        // The main sale presentation is matched by product and uppercase type. A
                        // new one is created with order 1 and quantity 1; an existing one only has
                        // its price updated.
                        List<String[]> pvEx = mgr.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProduct + " AND tipo = '" + upperTargetTipo.replace("'", "''") + "'", null);
                        if (pvEx.isEmpty()) {
                            ProductoPresentacion pp = new ProductoPresentacion(idProduct, 1, upperTargetTipo, precio, 1f, false, false, 0f);
                            pp.insert();
                        } else {
                            mgr.executeStatement("UPDATE precio_venta SET precio = " + precio + " WHERE id_producto = " + idProduct + " AND tipo = '" + upperTargetTipo.replace("'", "''") + "'");
                        }
                    }

                    // Insertar precio_venta MAYOREO si aplica
                    if (mayoreo > 0 && mayoreo != precio) {
                        String tipoMayoreo = upperTargetTipo + " MAYOREO";
                        List<String[]> pvEx = mgr.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProduct + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'", null);
                        if (pvEx.isEmpty()) {
                            ProductoPresentacion pp = new ProductoPresentacion(idProduct, 2, tipoMayoreo, mayoreo, 1f, false, false, 0f);
                            pp.insert();
                        } else {
                            mgr.executeStatement("UPDATE precio_venta SET precio = " + mayoreo + " WHERE id_producto = " + idProduct + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'");
                        }
                    }
                }
            }
        }

        // Importar combos de la tabla KIT (relación producto base - paquete)
        try {
            // Each KIT row ties a package code to a base product code and a quantity. The base
            // code is looked for under C1, then CLAVE_BASE, then PRODUCTO, and the quantity under
            // C2, CANTIDAD, then CANT. Only base products already present locally are changed;
            // kits whose base is absent, or whose package and base codes clean to the same value,
            // are skipped.
            String kitSql = "SELECT * FROM KIT";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(kitSql)) {
                while (rs.next()) {
                    String clavePaquete = null;
                    try {
                        clavePaquete = rs.getString("CLAVE");
                    } catch (Exception ignore) {
                    }

                    if (clavePaquete == null || clavePaquete.trim().isEmpty()) {
                        continue;
                    }
                    String barcodePaquete = AppUtils.cleanBarcode(clavePaquete);
                    if (barcodePaquete.isEmpty()) {
                        continue;
                    }

                    float precioPaquete = 0f;
                    try {
                        precioPaquete = rs.getFloat("PRECIO");
                    } catch (Exception ignore) {
                    }

                    // Buscar la clave base del producto individual
                    String claveBase = null;
                    try {
                        claveBase = rs.getString("C1");
                    } catch (Exception ignore) {
                    }
                    if (claveBase == null || claveBase.trim().isEmpty()) {
                        try {
                            claveBase = rs.getString("CLAVE_BASE");
                        } catch (Exception ignore) {
                        }
                    }
                    if (claveBase == null || claveBase.trim().isEmpty()) {
                        try {
                            claveBase = rs.getString("PRODUCTO");
                        } catch (Exception ignore) {
                        }
                    }

                    if (claveBase == null || claveBase.trim().isEmpty()) {
                        continue;
                    }
                    String barcodeBase = AppUtils.cleanBarcode(claveBase);
                    if (barcodeBase.isEmpty() || barcodeBase.equals(barcodePaquete)) {
                        continue;
                    }

                    // Determinar cantidad
                    float cantidad = 1f;
                    // The next column is tried only when reading one throws, that is, when the
                    // label is absent. A present C2 that is NULL returns 0, stops the chain, and
                    // becomes 1 below.
                    try {
                        cantidad = rs.getFloat("C2");
                    } catch (Exception e1) {
                        try {
                            cantidad = rs.getFloat("CANTIDAD");
                        } catch (Exception e2) {
                            try {
                                cantidad = rs.getFloat("CANT");
                            } catch (Exception e3) {
                            }
                        }
                    }
                    if (cantidad <= 0) {
                        cantidad = 1f;
                    }

                    // Whole quantities print without decimals, so 12.0 gives "PAQUETE/12", while
                    // 2.5 gives "PAQUETE/2.5" through Float.toString.
                    String cantidadStr = (cantidad == (long) cantidad)
                            ? String.format("%d", (long) cantidad)
                            : String.format("%s", cantidad);
                    String tipoPaquete = "PAQUETE/" + cantidadStr;

                    // Localizar el producto base en la base local de destino
                    List<String[]> baseProdList = mgr.selectByColumn("producto", "codigo_barras", barcodeBase);
                    if (!baseProdList.isEmpty()) {
                        int idBase = Integer.parseInt(baseProdList.get(0)[0]);

                        // Three cases. When a presentation with exactly this package type exists,
                        // its price and quantity are updated. Otherwise the first generic package
                        // row or "PRESENTACION/n" row found is renamed to this type and updated.
                        // Otherwise a new presentation is added after the product's highest order.
                        List<String[]> pvExList = mgr.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = " + idBase + " AND tipo = '" + tipoPaquete.replace("'", "''") + "'", null);
                        if (pvExList.isEmpty()) {
                            // Buscar presentaciones de paquete antiguas (incluyendo nombres genéricos heredados)
                            String findAnyPresQuery = "SELECT id, orden FROM precio_venta WHERE id_producto = " + idBase + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/" + cantidadStr + "')";
                            List<String[]> anyPresList = mgr.queryRowsWithParams(findAnyPresQuery, null);

                            if (!anyPresList.isEmpty()) {
                                String idPres = anyPresList.get(0)[0];
                                String updateSql = "UPDATE precio_venta SET tipo = '" + tipoPaquete.replace("'", "''") + "'"
                                        + ", precio = " + precioPaquete + ", cantidad = " + cantidad
                                        + " WHERE id = " + idPres;
                                mgr.executeStatement(updateSql);
                            } else {
                                // Insertar como nueva presentación
                                int maxOrden = 2;
                                // When the product has no presentations, maxOrden stays 2 only if
                                // the MAX row comes back as Java null or cannot be parsed, so the
                                // new presentation then gets order 3.
                                List<String[]> maxOrdenList = mgr.queryRowsWithParams("SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + idBase, null);
                                if (!maxOrdenList.isEmpty() && maxOrdenList.get(0)[0] != null) {
                                    try {
                                        maxOrden = Integer.parseInt(maxOrdenList.get(0)[0]);
                                    } catch (Exception ignore) {
                                    }
                                }
                                ProductoPresentacion pp = new ProductoPresentacion(idBase, maxOrden + 1, tipoPaquete, precioPaquete, cantidad, false, false, 0f);
                                pp.insert();
                            }
                        } else {
                            String updateSql = "UPDATE precio_venta SET precio = " + precioPaquete + ", cantidad = " + cantidad
                                    + " WHERE id_producto = " + idBase + " AND tipo = '" + tipoPaquete.replace("'", "''") + "'";
                            mgr.executeStatement(updateSql);
                        }

                        // Sincronizar el costo de compra para la presentación combo
                        float costBase = 1f;
                        List<String[]> baseCostList = mgr.queryRowsWithParams("SELECT precio_compra FROM producto WHERE id = " + idBase, null);
                        if (!baseCostList.isEmpty() && baseCostList.get(0)[0] != null) {
                            try {
                                costBase = Float.parseFloat(baseCostList.get(0)[0]);
                            } catch (Exception ignore) {
                            }
                        }
                        if (costBase <= 0) {
                            costBase = 1f;
                        }
                        float costoComboPorPaquete = Math.round(costBase * cantidad);

                        // Removes the base product's purchase rows of type PIEZA, the generic
                        // package names or the target type, keeping the row of this package type.
                        // After this, the package row is the product's purchase price. Rows of
                        // other PAQUETE/n types are not in the list, so several kits on one base
                        // keep their rows.
                        mgr.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + idBase + " AND (tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = '" + upperTargetTipo.replace("'", "''") + "') AND tipo != '" + tipoPaquete.replace("'", "''") + "'");
                        List<String[]> existCompraPacksList = mgr.queryRowsWithParams("SELECT id FROM precio_compra WHERE id_producto = " + idBase + " AND tipo = '" + tipoPaquete.replace("'", "''") + "'", null);
                        if (existCompraPacksList.isEmpty()) {
                            PrecioCompra pcPack = new PrecioCompra(idBase, 1, tipoPaquete, costoComboPorPaquete, cantidad, 0f, 0f, 0f);
                            pcPack.insert();
                        } else {
                            mgr.executeStatement("UPDATE precio_compra SET precio = " + costoComboPorPaquete + ", cantidad = " + cantidad + " WHERE id = " + existCompraPacksList.get(0)[0]);
                        }

                        // Registrar el código de barras vinculado del paquete combo
                        if (!barcodePaquete.equals(barcodeBase)) {
                            // The package barcode is registered as an alternate code of the base
                            // product, with the quantity truncated to an int (2.5 becomes 2).
                            // has_codigo is set on the product only when the code is newly added.
                            List<String[]> existCode = mgr.queryRowsWithParams("SELECT * FROM producto_codigos WHERE id_producto = " + idBase + " AND codigo = '" + barcodePaquete.replace("'", "''") + "'", null);
                            if (existCode.isEmpty()) {
                                String linkSql = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                        + idBase + ", '" + barcodePaquete.replace("'", "''") + "', " + (int) cantidad + ", 1)";
                                mgr.executeStatement(linkSql);
                                mgr.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + idBase);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // hasRows turns true for any fetched row, even a skipped one, so this throws only when
        // PRODUCTOS is empty. It runs after the KIT pass, so kit changes made in that case remain.
        if (!hasRows) {
            throw new Exception("No se encontraron registros en la tabla PRODUCTOS de Tasven.");
        }
    }

    /**
     * Rebuilds source purchases as local compra headers with detalle_compra lines. It reads
     * MOVCOMPRAS, or COMPRA when that gives nothing, groups rows into purchases, inserts each
     * purchase not yet tagged in a compra comment, adds lines to any tagged purchase that has
     * none, and finally deletes tagged headers left without lines. Every step catches its own
     * errors, so the method never throws and logs counts at the end.
     */
    public static void importPurchases(Connection conn) {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        log.info("Iniciando importación de compras de Tasven...");

        // Lines whose product cannot be matched are charged to this product: the first local
        // product whose description contains VARIOS or GENERICO, else the lowest product id, else
        // 1.
        int fallbackProductId = 1; // Producto local de respaldo
        try {
            List<String[]> prods = mgr.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!prods.isEmpty()) {
                fallbackProductId = Integer.parseInt(prods.get(0)[0]);
            } else {
                List<String[]> first = mgr.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!first.isEmpty()) {
                    fallbackProductId = Integer.parseInt(first.get(0)[0]);
                }
            }
        } catch (Exception ignore) {
        }

        // Mapear productos locales
        Map<String, Integer> barcodeToIdMap = new java.util.HashMap<>();
        Map<String, Integer> descToIdMap = new java.util.HashMap<>();
        try {
            List<String[]> currentProds = mgr.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] row : currentProds) {
                int id = Integer.parseInt(row[0]);
                String barcode = row[1];
                String desc = row[2];
                if (barcode != null && !barcode.trim().isEmpty()) {
                    barcodeToIdMap.put(AppUtils.cleanBarcode(barcode), id);
                }
                if (desc != null && !desc.trim().isEmpty()) {
                    descToIdMap.put(desc.trim().toUpperCase(), id);
                }
            }
            List<String[]> codesRows = mgr.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] row : codesRows) {
                int id = Integer.parseInt(row[0]);
                String codeVal = row[1];
                if (codeVal != null && !codeVal.trim().isEmpty()) {
                    barcodeToIdMap.put(AppUtils.cleanBarcode(codeVal), id);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar catálogo local para compras de Tasven: " + e.getMessage());
        }

        // Mapear proveedores locales
        Map<String, Integer> providerToIdMap = new java.util.HashMap<>();
        try {
            List<String[]> providerRows = mgr.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            for (String[] row : providerRows) {
                int id = Integer.parseInt(row[0]);
                String name = row[1];
                if (name != null && !name.trim().isEmpty()) {
                    // Keys use the same normalization importSuppliers used when storing names, so
                    // supplier names from the source rows match directly.
                    providerToIdMap.put(AppUtils.normalizeText(name.trim()).toUpperCase(), id);
                }
            }
        } catch (Exception ignore) {
        }

        // Cargar compras ya importadas (anti-duplicados)
        Map<String, Integer> importedFoliosMap = new java.util.HashMap<>();
        try {
            // Each imported purchase stores its group key after a 14-character tag prefix in
            // comentario. The text after the prefix, trimmed, maps back to the compra id; for
            // example the prefix followed by "F-1020" gives key "F-1020".
            List<String[]> compraRows = mgr.queryRowsWithParams("SELECT id, comentario FROM compra WHERE comentario LIKE '%TASVEN_COMPRA_%'", null);
            for (String[] row : compraRows) {
                int id = Integer.parseInt(row[0]);
                String comentario = row[1];
                if (comentario != null) {
                    int idx = comentario.indexOf("TASVEN_COMPRA_");
                    if (idx != -1) {
                        String folioKey = comentario.substring(idx + 14).trim();
                        if (!folioKey.isEmpty()) {
                            importedFoliosMap.put(folioKey, id);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");

        // Agrupar compras por FACTURA / Fecha / Proveedor
        Map<String, PurchaseGroup> groupedPurchases = new java.util.LinkedHashMap<>();

        boolean foundAnyMov = false;
        // 1. Intentar leer tabla MOVCOMPRAS
        try {
            String sqlMov = "SELECT PROVEEDOR, FECHA, HORA, FACTURA, CLAVE, DESCRIPCION, DEPARTAMENTO, COSTO, CANTIDAD, TOTAL, ESTATUS FROM MOVCOMPRAS ORDER BY FECHA ASC";
            try (Statement stMov = conn.createStatement(); ResultSet rsMov = stMov.executeQuery(sqlMov)) {
                while (rsMov.next()) {
                    foundAnyMov = true;
                    String provider = rsMov.getString("PROVEEDOR");
                    if (provider == null) {
                        provider = "";
                    }
                    provider = provider.trim();

                    String facturaRaw = "";
                    try {
                        facturaRaw = rsMov.getString("FACTURA");
                    } catch (Exception ignore) {
                    }
                    if (facturaRaw == null) {
                        facturaRaw = "";
                    }
                    facturaRaw = facturaRaw.trim();

                    Date d = null;
                    try {
                        d = rsMov.getDate("FECHA");
                    } catch (Exception ignore) {
                    }
                    // A missing or unreadable FECHA falls back to the current date.
                    String dateStr = (d != null) ? sdfInput.format(d) : sdfInput.format(new java.util.Date());

                    String hour = "";
                    try {
                        hour = rsMov.getString("HORA");
                    } catch (Exception ignore) {
                    }
                    if (hour == null) {
                        hour = "";
                    }
                    hour = hour.trim();

                    // Rows with an invoice number are grouped by that number alone, whatever their
                    // date or supplier; the group keeps the header values of its first row.
                    // Without an invoice, the key is date, hour without colons and supplier with
                    // spaces as underscores, or GENERAL. For example hour "14:30" and supplier
                    // "Abarrotes Sur" give "<date>_1430_Abarrotes_Sur".
                    String groupKey = "";
                    if (!facturaRaw.isEmpty()) {
                        groupKey = facturaRaw;
                    } else {
                        groupKey = dateStr + "_" + hour.replace(":", "") + "_" + (provider.isEmpty() ? "GENERAL" : provider.replaceAll("\\s+", "_"));
                    }

                    PurchaseGroup pg = groupedPurchases.get(groupKey);
                    if (pg == null) {
                        pg = new PurchaseGroup();
                        pg.key = groupKey;
                        pg.supplier = provider;
                        // A five-character hour such as "14:30" gets ":00" appended, an empty hour
                        // becomes noon, and any other form is used as it is.
                        pg.date = dateStr + (hour.isEmpty() ? " 12:00:00" : " " + (hour.length() == 5 ? hour + ":00" : hour));
                        pg.invoice = facturaRaw;
                        groupedPurchases.put(groupKey, pg);
                    }
                    PurchaseLine line = new PurchaseLine();
                    // These reads are not wrapped, so a failure ends the whole MOVCOMPRAS loop.
                    // Groups read before it are kept, and because foundAnyMov is already true,
                    // COMPRA is not tried.
                    line.code = rsMov.getString("CLAVE");
                    line.description = rsMov.getString("DESCRIPCION");
                    line.cost = rsMov.getFloat("COSTO");
                    line.quantity = rsMov.getFloat("CANTIDAD");
                    line.total = rsMov.getFloat("TOTAL");

                    pg.lines.add(line);
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "Tabla MOVCOMPRAS no accesible en Tasven: " + e.getMessage());
        }

        // 2. Si no se encontraron registros en MOVCOMPRAS, intentar leer la tabla COMPRA en Tasven
        if (!foundAnyMov || groupedPurchases.isEmpty()) {
            try {
                String sqlCompra = "SELECT FOLIO, PROVEEDOR, CLAVE, DESCRIPCION, CANTIDAD, COSTO, TOTAL, FECHA FROM COMPRA ORDER BY FOLIO ASC";
                try (Statement stComp = conn.createStatement(); ResultSet rsComp = stComp.executeQuery(sqlCompra)) {
                    while (rsComp.next()) {
                        String folio = rsComp.getString("FOLIO");
                        // A blank FOLIO becomes "0", so all such rows merge into one purchase with
                        // key "0".
                        if (folio == null || folio.trim().isEmpty()) {
                            folio = "0";
                        }
                        folio = folio.trim();

                        String provider = rsComp.getString("PROVEEDOR");
                        if (provider == null) {
                            provider = "";
                        }
                        provider = provider.trim();

                        Date d = null;
                        try {
                            d = rsComp.getDate("FECHA");
                        } catch (Exception ignore) {
                        }
                        String dateStr = (d != null) ? sdfInput.format(d) : sdfInput.format(new java.util.Date());

                        String groupKey = folio;
                        PurchaseGroup pg = groupedPurchases.get(groupKey);
                        if (pg == null) {
                            pg = new PurchaseGroup();
                            pg.key = groupKey;
                            pg.supplier = provider;
                            pg.date = dateStr + " 12:00:00";
                            pg.invoice = folio;
                            groupedPurchases.put(groupKey, pg);
                        }

                        PurchaseLine line = new PurchaseLine();
                        line.code = rsComp.getString("CLAVE");
                        line.description = rsComp.getString("DESCRIPCION");
                        line.cost = rsComp.getFloat("COSTO");
                        line.quantity = rsComp.getFloat("CANTIDAD");
                        line.total = rsComp.getFloat("TOTAL");

                        pg.lines.add(line);
                    }
                }
            } catch (Exception ignore) {
                // Tabla COMPRA no accesible
            }
        }

        int importedCount = 0;
        int totalRows = 0;

        for (PurchaseGroup pg : groupedPurchases.values()) {
            if (pg.lines.isEmpty()) {
                continue;
            }

            float totalCompra = 0f;
            for (PurchaseLine l : pg.lines) {
                // A line's amount is TOTAL when positive, else quantity × cost; for example TOTAL
                // 0, quantity 3 and cost 12.5 give 37.5. Groups whose sum is zero or less are
                // skipped.
                totalCompra += (l.total > 0) ? l.total : (l.quantity * l.cost);
            }
            if (totalCompra <= 0) {
                continue;
            }

            int importedPurchaseId = -1;
            // An already tagged purchase reuses its id and its header is not updated.
            if (importedFoliosMap.containsKey(pg.key)) {
                importedPurchaseId = importedFoliosMap.get(pg.key);
            } else {
                // An unknown supplier is charged to proveedor id 1.
                int providerId = providerToIdMap.getOrDefault(AppUtils.normalizeText(pg.supplier).toUpperCase(), 1);

                String comentario = "TASVEN_COMPRA_" + pg.key;
                String insertPurchaseSql = "INSERT INTO compra "
                        + "(id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) "
                        + "VALUES ("
                        + "1, "
                        + providerId + ", "
                        + "1, "
                        + "'" + pg.date.replace("'", "''") + "', "
                        + totalCompra + ", "
                        + totalCompra + ", "
                        + "'PAGADO', "
                        + "'CONTADO', "
                        + "'" + comentario.replace("'", "''") + "', "
                        + "0, "
                        + "'EFECTIVO', "
                        + "0, "
                        + "0, "
                        + "0, "
                        + "0"
                        + ")";
                mgr.executeStatement(insertPurchaseSql);
                // The new header's id is taken as the highest compra id right after the insert.
                // When none is found, the group is skipped without lines.
                importedPurchaseId = mgr.maxId("compra");
                if (importedPurchaseId > 0) {
                    importedFoliosMap.put(pg.key, importedPurchaseId);
                    importedCount++;
                } else {
                    continue;
                }
            }

            // Verificar si la compra ya tiene renglones
            boolean hasDetails = false;
            // Lines are written only for purchases that have none, so reruns add no duplicate
            // lines, while a header left without lines by an earlier run is completed.
            try {
                List<String[]> existDetails = mgr.queryRowsWithParams("SELECT 1 FROM detalle_compra WHERE id_compra = " + importedPurchaseId + " LIMIT 1", null);
                hasDetails = !existDetails.isEmpty();
            } catch (Exception ignore) {
            }

            if (!hasDetails) {
                // Insertar renglones de detalle_compra
                for (PurchaseLine line : pg.lines) {
                    // Product match order: cleaned code through the barcode map, then trimmed
                    // uppercase description, then the fallback product.
                    String codeCleaned = AppUtils.cleanBarcode(line.code);
                    int idProd = barcodeToIdMap.getOrDefault(codeCleaned, -1);

                    if (idProd <= 0 && line.description != null) {
                        idProd = descToIdMap.getOrDefault(line.description.trim().toUpperCase(), -1);
                    }
                    if (idProd <= 0) {
                        idProd = fallbackProductId;
                    }

                    float monto = (line.total > 0) ? line.total : (line.quantity * line.cost);
                    // Unit cost is COSTO when positive, else amount ÷ quantity, else 1. For
                    // example TOTAL 50, quantity 4 and cost 0 give 12.5.
                    float costoUnitario = (line.cost > 0) ? line.cost : (line.quantity > 0 ? monto / line.quantity : 1f);

                    String insertDetailSql = "INSERT INTO detalle_compra "
                            + "(id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad) "
                            + "VALUES ("
                            + idProd + ", "
                            + importedPurchaseId + ", "
                            + "0, "
                            + line.quantity + ", "
                            + costoUnitario + ", "
                            + monto + ", "
                            + "0, "
                            + "0, "
                            + "0, "
                            + "'PIEZA', "
                            + monto + ", "
                            + "'COMPRADO', "
                            + "1, "
                            + "0, "
                            + "0"
                            + ")";
                    mgr.executeStatement(insertDetailSql);
                    totalRows++;
                }
            }
        }

        // Limpiar compras huérfanas de Tasven que no tengan renglones
        try {
            // Deletes tagged headers that have no detail rows. The IS NOT NULL filter matters
            // because NOT IN against a list holding NULL matches no row, which would keep every
            // header.
            mgr.executeStatement("DELETE FROM compra WHERE comentario LIKE '%TASVEN_COMPRA_%' AND id NOT IN (SELECT DISTINCT id_compra FROM detalle_compra WHERE id_compra IS NOT NULL)");
        } catch (Exception ignore) {
        }

        log.info(String.format("Importación de compras de Tasven finalizada: %d compras, %d partidas.", importedCount, totalRows));
    }

    /**
     * Rebuilds source tickets from SALIDAS as local venta rows with detalle_venta lines, and
     * records customer payments from MOVCLIENTES in venta_pagos. Credit tickets get their pending
     * balance from those payments, and client balances are recomputed at the end. It throws only
     * when SALIDAS cannot be read; that read happens before any local write, so such a failure
     * leaves the local tables unchanged.
     */
    public static void importSales(Connection conn) throws Exception {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        log.info("Iniciando importación de ventas, créditos y abonos de Tasven...");

        // Same fallback-product choice as importPurchases: a VARIOS or GENERICO product, else the
        // lowest id, else 1.
        int fallbackProductId = 1;
        try {
            List<String[]> prods = mgr.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!prods.isEmpty()) {
                fallbackProductId = Integer.parseInt(prods.get(0)[0]);
            } else {
                List<String[]> first = mgr.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!first.isEmpty()) {
                    fallbackProductId = Integer.parseInt(first.get(0)[0]);
                }
            }
        } catch (Exception ignore) {
        }

        // Same product lookup maps as importPurchases: barcodes from producto overridden by
        // producto_codigos, plus a trimmed uppercase description map.
        Map<String, Integer> barcodeToIdMap = new java.util.HashMap<>();
        Map<String, Integer> descToIdMap = new java.util.HashMap<>();
        try {
            List<String[]> currentProds = mgr.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] row : currentProds) {
                int id = Integer.parseInt(row[0]);
                String barcode = row[1];
                String desc = row[2];
                if (barcode != null && !barcode.trim().isEmpty()) {
                    barcodeToIdMap.put(AppUtils.cleanBarcode(barcode), id);
                }
                if (desc != null && !desc.trim().isEmpty()) {
                    descToIdMap.put(desc.trim().toUpperCase(), id);
                }
            }
            List<String[]> codesRows = mgr.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] row : codesRows) {
                int id = Integer.parseInt(row[0]);
                String codeVal = row[1];
                if (codeVal != null && !codeVal.trim().isEmpty()) {
                    barcodeToIdMap.put(AppUtils.cleanBarcode(codeVal), id);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar catálogo local para ventas de Tasven: " + e.getMessage());
        }

        Map<String, Integer> clientNameToIdMap = new java.util.HashMap<>();
        try {
            List<String[]> clientRows = mgr.queryRowsWithParams("SELECT id, nombre FROM cliente", null);
            for (String[] row : clientRows) {
                int id = Integer.parseInt(row[0]);
                String name = row[1];
                if (name != null && !name.trim().isEmpty()) {
                    clientNameToIdMap.put(AppUtils.normalizeText(name.trim()).toUpperCase(), id);
                }
            }
        } catch (Exception ignore) {
        }

        // Payments grouped by the ticket number they apply to.
        Map<Long, List<AbonoTasven>> abonosMap = new java.util.HashMap<>();
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");

        // 1. Cargar los abonos desde la tabla MOVCLIENTES si existe en Tasven
        try {
            String sqlAbono = "SELECT ID_MOVCLIENTES, CAJERO, FECHA, HORA, MONTO, NNOTA, TIPO, NOMBRE, ID_CLIENTE FROM MOVCLIENTES";
            try (Statement stAbono = conn.createStatement(); ResultSet rsAbono = stAbono.executeQuery(sqlAbono)) {
                while (rsAbono.next()) {
                    String tipo = rsAbono.getString("TIPO");
                    float monto = rsAbono.getFloat("MONTO");
                    // Only positive amounts whose TIPO contains ABONO or PAGO, in any letter case,
                    // count as payments; rows without a positive NNOTA are dropped.
                    if (monto <= 0 || tipo == null || (!tipo.toUpperCase().contains("ABONO") && !tipo.toUpperCase().contains("PAGO"))) {
                        continue;
                    }

                    long nnota = rsAbono.getLong("NNOTA");
                    if (nnota <= 0) {
                        continue;
                    }

                    Date dt = null;
                    try {
                        dt = rsAbono.getDate("FECHA");
                    } catch (Exception ignore) {
                    }
                    String hora = "";
                    try {
                        hora = rsAbono.getString("HORA");
                    } catch (Exception ignore) {
                    }

                    // The hour is appended trimmed and without padding, unlike purchases; a
                    // missing hour becomes noon and a missing date becomes today.
                    String dtStr = (dt != null ? sdfInput.format(dt) : sdfInput.format(new java.util.Date()))
                            + (hora != null && !hora.trim().isEmpty() ? " " + hora.trim() : " 12:00:00");

                    AbonoTasven a = new AbonoTasven();
                    a.id = rsAbono.getLong("ID_MOVCLIENTES");
                    a.date = dtStr;
                    a.amount = monto;
                    try {
                        a.cajero = rsAbono.getString("CAJERO");
                    } catch (Exception ignore) {
                    }

                    abonosMap.computeIfAbsent(nnota, k -> new ArrayList<>()).add(a);
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "No se pudo leer tabla MOVCLIENTES en Tasven: " + e.getMessage());
        }

        // Cargar ventas ya importadas para evitar duplicados
        Map<Long, Integer> importedTicketsMap = new java.util.HashMap<>();
        try {
            List<String[]> existVentasList = mgr.queryRowsWithParams("SELECT id, comentario FROM venta WHERE comentario LIKE '%TASVEN_TICKET_%'", null);
            for (String[] vRow : existVentasList) {
                int id = Integer.parseInt(vRow[0]);
                String comentario = vRow[1];
                if (comentario != null) {
                    int idx = comentario.indexOf("TASVEN_TICKET_");
                    if (idx != -1) {
                        // The ticket number is the run of digits right after the 14-character tag
                        // prefix, cut at the first non-digit. For example the prefix followed by
                        // "1045 x" yields 1045; an empty remainder is skipped.
                        String ticketNumStr = comentario.substring(idx + 14).split("[^0-9]")[0];
                        if (!ticketNumStr.isEmpty()) {
                            try {
                                importedTicketsMap.put(Long.parseLong(ticketNumStr), id);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // 2. Importar ventas de la tabla SALIDAS
        Map<Long, TroveVenta> groupedSales = new java.util.LinkedHashMap<>();
        // Ordered by NNOTA, and with the LinkedHashMap below, tickets are inserted in ascending
        // number order. Each row is one line; the header fields come from the first row of each
        // ticket.
        String sqlVentas = "SELECT NNOTA, FECHA, HORA, USUARIO, CLIENTE, ID_CLIENTE, CLAVE, NOMBRE, CANTIDAD, PRECIO, TOTAL, COSTO, SUBTOTAL, TVENTA, PAGO, CAMBIO, COMENTARIO FROM SALIDAS ORDER BY NNOTA ASC";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlVentas)) {
            while (rs.next()) {
                long nnota = rs.getLong("NNOTA");
                if (nnota <= 0) {
                    continue;
                }

                TroveVenta tv = groupedSales.get(nnota);
                if (tv == null) {
                    tv = new TroveVenta();
                    tv.number = nnota;
                    Date d = null;
                    try {
                        d = rs.getDate("FECHA");
                    } catch (Exception ignore) {
                    }
                    String h = "";
                    try {
                        h = rs.getString("HORA");
                    } catch (Exception ignore) {
                    }
                    tv.date = (d != null ? sdfInput.format(d) : sdfInput.format(new java.util.Date())) + (h != null && !h.trim().isEmpty() ? " " + h.trim() : " 12:00:00");
                    try {
                        tv.user = rs.getString("USUARIO");
                    } catch (Exception ignore) {
                    }
                    try {
                        tv.client = rs.getString("CLIENTE");
                    } catch (Exception ignore) {
                    }
                    try {
                        tv.saleType = rs.getString("TVENTA");
                    } catch (Exception ignore) {
                    }
                    try {
                        tv.paid = rs.getFloat("PAGO");
                    } catch (Exception ignore) {
                    }
                    try {
                        tv.change = rs.getFloat("CAMBIO");
                    } catch (Exception ignore) {
                    }

                    groupedSales.put(nnota, tv);
                }

                TroveVentaDetail det = new TroveVentaDetail();
                det.code = rs.getString("CLAVE");
                det.name = rs.getString("NOMBRE");
                det.quantity = rs.getFloat("CANTIDAD");
                det.price = rs.getFloat("PRECIO");
                det.cost = rs.getFloat("COSTO");
                det.subtotal = rs.getFloat("SUBTOTAL");
                det.total = rs.getFloat("TOTAL");

                tv.details.add(det);
            }
        } catch (Exception e) {
            // Logged as SEVERE and rethrown, because without SALIDAS there is nothing to import.
            log.log(Level.SEVERE, "Error al leer SALIDAS de Tasven", e);
            throw new Exception("Error al leer la tabla SALIDAS en Tasven: " + e.getMessage(), e);
        }

        int ventasImportadas = 0;
        int detallesImportados = 0;
        int abonosImportados = 0;

        for (TroveVenta tv : groupedSales.values()) {
            if (tv.details.isEmpty()) {
                continue;
            }

            float totalVenta = 0f;
            for (TroveVentaDetail det : tv.details) {
                // The ticket total adds TOTAL when positive, else quantity × price; tickets
                // totaling zero or less are skipped.
                totalVenta += (det.total > 0) ? det.total : (det.quantity * det.price);
            }
            if (totalVenta <= 0) {
                continue;
            }

            // An unknown or blank client name maps to cliente id 1.
            int idCli = 1;
            if (tv.client != null && !tv.client.trim().isEmpty()) {
                String key = AppUtils.normalizeText(tv.client.trim()).toUpperCase();
                idCli = clientNameToIdMap.getOrDefault(key, 1);
            }

            // A ticket is credit when TVENTA contains CRED; all others are paid cash in full.
            boolean isCredito = tv.saleType != null && tv.saleType.toUpperCase().contains("CRED");
            String tipo = isCredito ? "CREDITO" : "CONTADO";
            String formaPago = isCredito ? "CREDITO" : "EFECTIVO";

            List<AbonoTasven> ticketAbonos = abonosMap.getOrDefault(tv.number, java.util.Collections.emptyList());
            float sumAbonos = 0f;
            for (AbonoTasven a : ticketAbonos) {
                sumAbonos += a.amount;
            }

            float pendiente = 0f;
            float abonado = 0f;
            String estado = "PAGADO";

            // For credit, payments reduce the pending amount, never below zero. For example total
            // 500 with payments 200 and 100 gives pendiente 200, abonado 300 and PENDIENTE;
            // payments of 520 give 0, 500 and PAGADO. The 0.01 tolerance absorbs float rounding.
            if (isCredito) {
                pendiente = Math.max(0f, totalVenta - sumAbonos);
                abonado = Math.max(0f, totalVenta - pendiente);
                estado = (pendiente > 0.01f) ? "PENDIENTE" : "PAGADO";
            } else {
                pendiente = 0f;
                abonado = totalVenta;
                estado = "PAGADO";
            }

            int importedVentaId = -1;
            // An already imported ticket reuses its id. Its header, including estado and
            // pendiente, is not recalculated; only missing lines and payments are added.
            if (importedTicketsMap.containsKey(tv.number)) {
                importedVentaId = importedTicketsMap.get(tv.number);
            } else {
                String comentario = "TASVEN_TICKET_" + tv.number;
                String insertV = "INSERT INTO venta "
                        + "(id_caja, id_cliente, id_empleado, id_medico, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, is_envase_pendiente, is_ruta, status_ruta, is_app) VALUES "
                        + "(1, " + idCli + ", 1, 1, "
                        + "'" + tv.date.replace("'", "''") + "', " + abonado + ", " + totalVenta + ", '" + estado + "', '" + tipo + "', '" + comentario.replace("'", "''") + "', "
                        + pendiente + ", '" + formaPago + "', 0, 0, 'ENTREGADO', 0)";
                mgr.executeStatement(insertV);
                // The new id is read as the highest venta id right after the insert; when none is
                // found, the ticket is skipped.
                importedVentaId = mgr.maxId("venta");
                if (importedVentaId > 0) {
                    importedTicketsMap.put(tv.number, importedVentaId);
                    ventasImportadas++;
                } else {
                    continue;
                }
            }

            // Preservar renglones de ventas existentes en local
            boolean hasDetailRows = false;
            try {
                List<String[]> existDets = mgr.queryRowsWithParams("SELECT 1 FROM detalle_venta WHERE id_venta = " + importedVentaId + " LIMIT 1", null);
                hasDetailRows = !existDets.isEmpty();
            } catch (Exception ignore) {
            }

            if (!hasDetailRows) {
                for (TroveVentaDetail det : tv.details) {
                    String codeCleaned = AppUtils.cleanBarcode(det.code);
                    int idProd = barcodeToIdMap.getOrDefault(codeCleaned, -1);
                    if (idProd <= 0 && det.name != null) {
                        idProd = descToIdMap.getOrDefault(det.name.trim().toUpperCase(), -1);
                    }
                    if (idProd <= 0) {
                        idProd = fallbackProductId;
                    }

                    float importe = (det.total > 0) ? det.total : (det.quantity * det.price);
                    // Profit is the amount minus cost × quantity, never below zero. For example
                    // amount 100, cost 30 and quantity 4 give 100 − 120, so 0.
                    float ganancia = Math.max(0f, importe - (det.cost * det.quantity));

                    String insertDet = "INSERT INTO detalle_venta "
                            + "(id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) "
                            + "VALUES ("
                            + idProd + ", "
                            + importedVentaId + ", "
                            + det.quantity + ", "
                            + det.price + ", "
                            + importe + ", "
                            + ganancia + ", "
                            + "'PIEZA', "
                            + "'VENDIDO', "
                            + "1, "
                            + "0, "
                            + "0, "
                            + "0"
                            + ")";
                    mgr.executeStatement(insertDet);
                    detallesImportados++;
                }
            }

            // Registrar historial de abonos / saldos
            if (!ticketAbonos.isEmpty()) {
                // Counts how many times each exact float amount has appeared so far on this
                // ticket, feeding the existing-payment check below.
                Map<Float, Integer> vistos = new java.util.HashMap<>();
                for (AbonoTasven a : ticketAbonos) {
                    // Evitar duplicar abonos iguales ya registrados
                    int ocurrencia = vistos.merge(a.amount, 1, Integer::sum);
                    List<String[]> checkExist = mgr.queryRowsWithParams("SELECT COUNT(*) FROM venta_pagos WHERE id_venta = " + importedVentaId + " AND monto_abonado = " + a.amount, null);
                    // A payment counts as already registered when the sale already has as many
                    // payments of exactly the same amount as this ticket has up to this one.
                    // Reruns therefore add nothing, and two equal payments on one ticket are both
                    // stored.
                    if (checkExist.isEmpty() || AppUtils.toFloat(checkExist.get(0)[0]) < ocurrencia) {
                        // Each payment row is written with pendiente 0 and a fixed comment and
                        // movement type.
                        String insertPago = "INSERT INTO venta_pagos "
                                + "(id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) VALUES "
                                + "(1, " + importedVentaId + ", 1, '" + a.date.replace("'", "''") + "', " + a.amount + ", 0, 'TICKET', 'ABONO IMPORTADO DE TASVEN', 'ABONO')";
                        mgr.executeStatement(insertPago);
                        abonosImportados++;
                    }
                }
            }
        }

        // Sincronizar saldos de clientes
        try {
            // Every client except id 1 gets saldo equal to the sum of its PENDIENTE sales, from
            // any source, or 0 through COALESCE when there are none.
            mgr.executeStatement("UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1");
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + e.getMessage());
        }

        log.info(String.format("Importación de ventas de Tasven finalizada: %d tickets, %d renglones, %d abonos.", ventasImportadas, detallesImportados, abonosImportados));
    }

    /**
     * Imports cash-drawer movements from RETIROS and CANT_INICIAL into caja_movimiento. Each row
     * gets a synthetic tag in comentario; the set starts with tags already stored and gains each
     * new one after insert, so duplicates are skipped both across runs and within one run. A
     * failure reading either table is logged at INFO and the other is still tried; the method
     * never throws.
     */
    public static void importCashMovements(Connection conn) {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        log.info("Iniciando importación de movimientos de caja de Tasven...");

        java.util.Set<String> importedComments = new java.util.HashSet<>();
        try {
            List<String[]> existRows = mgr.queryRowsWithParams("SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%TASVEN_MOV_%'", null);
            for (String[] row : existRows) {
                if (row[0] != null) {
                    importedComments.add(row[0].trim());
                }
            }
        } catch (Exception ignore) {
        }

        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        int importedCount = 0;

        // 1. Importar RETIROS
        try {
            String sqlRetiros = "SELECT FECHA, HORA, CAJERO, COMENTARIO, TIPO, MONTO FROM RETIROS";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlRetiros)) {
                while (rs.next()) {
                    float monto = rs.getFloat("MONTO");
                    if (monto <= 0) {
                        continue;
                    }

                    Date d = null;
                    try {
                        d = rs.getDate("FECHA");
                    } catch (Exception ignore) {
                    }
                    String dateStr = (d != null) ? sdfInput.format(d) : sdfInput.format(new java.util.Date());

                    String hour = "";
                    try {
                        hour = rs.getString("HORA");
                    } catch (Exception ignore) {
                    }
                    if (hour == null) {
                        hour = "";
                    }
                    hour = hour.trim();

                    String finalDate = dateStr + (hour.isEmpty() ? " 12:00:00" : " " + (hour.length() == 5 ? hour + ":00" : hour));

                    String tipoMov = "";
                    try {
                        tipoMov = rs.getString("TIPO");
                    } catch (Exception ignore) {
                    }
                    if (tipoMov == null) {
                        tipoMov = "";
                    }
                    tipoMov = tipoMov.trim().toUpperCase();

                    // Movements default to SALIDA; a TIPO containing ENTRADA or INGRESO makes it
                    // an ENTRADA.
                    String movement = "SALIDA";
                    if (tipoMov.contains("ENTRADA") || tipoMov.contains("INGRESO")) {
                        movement = "ENTRADA";
                    }

                    String comentario = "";
                    try {
                        comentario = rs.getString("COMENTARIO");
                    } catch (Exception ignore) {
                    }
                    if (comentario == null) {
                        comentario = "";
                    }
                    comentario = comentario.trim();

                    // The tag is date, hour digits and the amount truncated to an int. For example
                    // 150.75 at "09:15" gives "..._0915_150". Two rows with the same date, hour
                    // and whole-number amount produce the same tag, so only the first is inserted.
                    String comentarioSincro = "TASVEN_MOV_RETIRO_" + dateStr + "_" + hour.replace(":", "") + "_" + (int) monto;
                    if (!importedComments.contains(comentarioSincro)) {
                        String sqlInsert = "INSERT INTO caja_movimiento "
                                + "(id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) VALUES ("
                                + "1, 1, "
                                + "'" + finalDate.replace("'", "''") + "', "
                                + "0, " // saldo_inicial
                                + "'" + movement + "', "
                                + monto + ", "
                                + "'" + (comentario.isEmpty() ? (movement.equals("SALIDA") ? "RETIRO DE EFECTIVO" : "ENTRADA DE EFECTIVO") : comentario).replace("'", "''") + "', "
                                + "0, " // saldo_final
                                + "'" + comentarioSincro.replace("'", "''") + "', "
                                + "'NINGUNO'"
                                + ")";

                        mgr.executeStatement(sqlInsert);
                        importedComments.add(comentarioSincro);
                        importedCount++;
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "No se pudo leer tabla RETIROS de Tasven: " + e.getMessage());
        }

        // 2. Importar CANT_INICIAL
        try {
            // Each opening cash amount becomes an ENTRADA at 08:00 on its date with a fixed
            // description; its tag holds only the date and the truncated amount, so a day with two
            // equal whole amounts keeps one.
            String sqlCantInicial = "SELECT FECHA, CAJERO, CANTIDAD FROM CANT_INICIAL";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlCantInicial)) {
                while (rs.next()) {
                    float cantidad = rs.getFloat("CANTIDAD");
                    if (cantidad <= 0) {
                        continue;
                    }

                    Date d = null;
                    try {
                        d = rs.getDate("FECHA");
                    } catch (Exception ignore) {
                    }
                    String dateStr = (d != null) ? sdfInput.format(d) : sdfInput.format(new java.util.Date());
                    String finalDate = dateStr + " 08:00:00";

                    String comentarioSincro = "TASVEN_MOV_INICIAL_" + dateStr + "_" + (int) cantidad;
                    if (!importedComments.contains(comentarioSincro)) {
                        String sqlInsert = "INSERT INTO caja_movimiento "
                                + "(id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) VALUES ("
                                + "1, 1, "
                                + "'" + finalDate + "', "
                                + "0, " // saldo_inicial
                                + "'ENTRADA', "
                                + cantidad + ", "
                                + "'" + "FONDO INICIAL DE CAJA" + "', "
                                + "0, " // saldo_final
                                + "'" + comentarioSincro + "', "
                                + "'NINGUNO'"
                                + ")";

                        mgr.executeStatement(sqlInsert);
                        importedComments.add(comentarioSincro);
                        importedCount++;
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "No se pudo leer tabla CANT_INICIAL de Tasven: " + e.getMessage());
        }

        log.info(String.format("Importación de movimientos de caja de Tasven finalizada: %d movimientos.", importedCount));
    }

    /**
     * Creates local empleado rows from CAJEROS, each with a permissions row of fixed values. The
     * username is ALIAS uppercased, else the first word of NOMBRE; rows with neither are skipped.
     * Users whose username already exists are left unchanged. Errors end the loop, are logged, and
     * are not thrown.
     */
    public static void importUsers(Connection conn) {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        log.info("Iniciando importación de usuarios/cajeros de Tasven...");

        String sql = "SELECT NOMBRE, ALIAS, CLAVE, VENTAS, COMPRAS, CLIENTES, INVENTARIO, CORTE, CONFIGURACION, ESTADISTICAS FROM CAJEROS";
        int importedCount = 0;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("NOMBRE");
                String alias = "";
                try {
                    alias = rs.getString("ALIAS");
                } catch (Exception ignore) {
                }
                String clave = "";
                try {
                    clave = rs.getString("CLAVE");
                } catch (Exception ignore) {
                }

                String usuario = (alias != null && !alias.trim().isEmpty()) ? alias.trim().toUpperCase() : "";
                if (usuario.isEmpty() && nombre != null && !nombre.trim().isEmpty()) {
                    // Example: NOMBRE "caja uno" with no alias gives username "CAJA".
                    String[] parts = nombre.trim().toUpperCase().split("\\s+");
                    usuario = parts[0];
                }
                if (usuario.isEmpty()) {
                    continue;
                }

                if (nombre == null || nombre.trim().isEmpty()) {
                    nombre = usuario;
                }

                String clean_nombre_original = AppUtils.normalizeText(nombre.trim()).toUpperCase();
                String first_nombre = clean_nombre_original;
                String last_nombre = "";

                // The normalized name is split at its first space: "CAJA UNO NORTE" gives nombre
                // "CAJA" and apellido_paterno "UNO NORTE". A name without a space goes whole into
                // nombre.
                int firstSpace = clean_nombre_original.indexOf(' ');
                if (firstSpace > 0) {
                    first_nombre = clean_nombre_original.substring(0, firstSpace).trim();
                    last_nombre = clean_nombre_original.substring(firstSpace + 1).trim();
                }

                // A blank or missing CLAVE is replaced by a fixed default access code.
                if (clave == null || clave.trim().isEmpty()) {
                    clave = "12345";
                }

                List<String[]> existingList = mgr.selectByColumn("empleado", "usuario", usuario);
                if (existingList.isEmpty()) {
                    // Insertar empleado
                    String insertSql = "INSERT INTO empleado (nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo) VALUES ("
                            + "'" + first_nombre.replace("'", "''") + "', "
                            + "'" + last_nombre.replace("'", "''") + "', "
                            + "'', "
                            + "'', "
                            + "'" + usuario.replace("'", "''") + "', "
                            + "'" + clave.replace("'", "''") + "', "
                            + "1"
                            + ")";
                    mgr.executeStatement(insertSql);

                    // The new employee's id is taken as the highest empleado id after the insert.
                    // The permissions row and the count are added only when that id is positive.
                    int newEmpId = mgr.maxId("empleado");
                    if (newEmpId > 0) {
                        // Insertar permisos por defecto (totales)
                        String p1 = "1111";
                        String p2 = "1111";
                        String p3 = "1111";
                        String p4 = "1111";
                        String p5 = "1111";
                        String p6 = "1111";
                        String p7 = "11111";

                        String insertPermisos = "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7) VALUES ("
                                + newEmpId + ", "
                                + "'" + p1 + "', '" + p2 + "', '" + p3 + "', '" + p4 + "', '" + p5 + "', '" + p6 + "', '" + p7 + "'"
                                + ")";
                        mgr.executeStatement(insertPermisos);
                        importedCount++;
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar usuarios de Tasven: " + e.getMessage());
        }

        log.info(String.format("Importación de usuarios de Tasven finalizada: %d usuarios.", importedCount));
    }

    /**
     * One purchase being rebuilt. key is the grouping key, also stored after the tag prefix in
     * compra.comentario. supplier is the raw trimmed provider name, date is the "yyyy-MM-dd" date
     * plus a time, and lines keep source order.
     */
    private static class PurchaseGroup {

        String key;
        String supplier;
        String date;
        String invoice;
        List<PurchaseLine> lines = new ArrayList<>();
    }

    /**
     * One source purchase row; cost, quantity and total come straight from getFloat, so a NULL
     * arrives as 0.
     */
    private static class PurchaseLine {

        String code;
        String description;
        float cost;
        float quantity;
        float total;
    }

    /**
     * One source ticket keyed by number. The header fields are taken from its first SALIDAS row,
     * and details holds every row with that NNOTA.
     */
    private static class TroveVenta {

        long number;
        String date;
        String user;
        String client;
        String saleType;
        float paid;
        float change;
        List<TroveVentaDetail> details = new ArrayList<>();
    }

    /**
     * One SALIDAS line. total is used when positive, otherwise quantity × price; cost feeds the
     * profit calculation.
     */
    private static class TroveVentaDetail {

        String code;
        String name;
        float quantity;
        float price;
        float cost;
        float subtotal;
        float total;
    }

    /**
     * One qualifying MOVCLIENTES payment. amount is always positive, and date is the date with the
     * trimmed hour or noon appended.
     */
    private static class AbonoTasven {

        long id;
        String date;
        String cajero;
        float amount;
    }
}
