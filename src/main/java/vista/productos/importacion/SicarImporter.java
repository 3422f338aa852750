/*
 * Copies data from a SICAR MariaDB database into the local database through static import methods.
 * Each method reads from a caller-supplied JDBC Connection and writes through the
 * DatabaseConnectionManager singleton. Catalog imports (departments, clients, suppliers, products,
 * users, lots) match local rows by an uppercased name or a normalized code and then insert or
 * update, so they can be run again. Purchases, sales, cash movements, cash cuts and quotes write a
 * SICAR_<KIND>_<id> marker into each inserted row's comment and parse those markers on the next
 * run to skip or reuse what was already copied. Later imports look up products and clients among
 * local rows, so they resolve only what earlier imports created, falling back to a generic product
 * or to id 1 for unmatched clients and suppliers. Most read or write failures are caught and
 * logged or ignored, so one failing section does not stop the rest.
 */
package vista.productos.importacion;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import api.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Clase utilitaria para importar catálogos, stock, ventas y datos
 * transaccionales desde la base de datos de SICAR (MariaDB) hacia la base de
 * datos local.
 */
public class SicarImporter {

    /**
     * Abre una conexión directa con la base de datos de SICAR.
     * 
     * @param host     Host del servidor de MariaDB.
     * @param port     Puerto del servidor.
     * @param database Nombre de la base de datos.
     * @param user     Usuario de la base de datos.
     * @param password Contraseña de conexión.
     * @return Objeto Connection abierto y configurado para importar datos.
     * @throws ClassNotFoundException si el driver de MariaDB no se encuentra.
     * @throws SQLException si hay error de autenticación o red.
     */
    public static Connection openConnection(String host, String port, String database, String user, String password)
            throws ClassNotFoundException, SQLException {
        // Blank or null host, port, database and user fall back to defaults, but the password is
        // replaced only when it is null, so a password given as text is passed through unchanged
        // even when blank.
        if (host == null || host.trim().isEmpty())
            host = "localhost";
        if (port == null || port.trim().isEmpty())
            port = "3307";
        if (database == null || database.trim().isEmpty())
            database = "sicar";
        if (user == null || user.trim().isEmpty())
            user = "root";
        if (password == null)
            password = "<db-password>";
        // Loading the driver class by name registers the MariaDB JDBC driver with DriverManager
        // before the URL is used. A ClassNotFoundException here means the driver jar is not on the
        // classpath, and it propagates to the caller.
        Class.forName("org.mariadb.jdbc.Driver");
        String url = "jdbc:mariadb://" + host.trim() + ":" + port.trim() + "/" + database.trim()
                + "?useSSL=false"
                + "&allowPublicKeyRetrieval=true"
                + "&connectTimeout=5000";
        // The caller owns the returned connection and must close it, because none of the import
        // methods in this class close the Connection they receive.
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Importa las categorías y departamentos de SICAR a clasificaciones locales.
     * 
     * @param conn Conexión activa con la base de datos de SICAR.
     */
    public static void importDepartments(Connection conn) {
        // Two passes feed the local clasificacion table: first SICAR department names, then
        // category names. Each name is trimmed and uppercased and inserted only when no row with
        // that exact descripcion exists yet. A category named like a department is therefore not
        // duplicated, and running the import again adds nothing new. Blank or null names are
        // skipped.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        String sql = "SELECT dep_id, nombre FROM departamento";
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String desc = rs.getString("nombre");
                if (desc != null && !desc.trim().isEmpty()) {
                    String d = desc.trim().toUpperCase();
                    // The existence check runs once per SICAR row against the local table, so
                    // duplicate names inside SICAR are also caught: the second occurrence finds
                    // the row the first one inserted.
                    List<String[]> existing = con.selectByColumn("clasificacion", "descripcion", d);
                    if (existing.isEmpty()) {
                        // Single quotes are doubled before the name is placed inside the SQL
                        // string literal, so a name containing an apostrophe stays one value and
                        // the statement still parses.
                        String ins = "INSERT INTO clasificacion (descripcion) VALUES ('" + d.replace("'", "''") + "')";
                        con.executeStatement(ins);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in the department pass is logged as a warning and does not stop the
            // category pass below, which runs in its own try block.
            Logger.getLogger(SicarImporter.class.getName()).log(Level.WARNING,
                    "Error al importar departamentos de SICAR", e);
        }
        // Errors in the category pass are swallowed without logging, so a SICAR database without a
        // categoria table leaves only the departments imported and the caller sees no error.
        try {
            String sql2 = "SELECT nombre FROM categoria";
            try (Statement st2 = conn.createStatement();
                    ResultSet rs2 = st2.executeQuery(sql2)) {
                while (rs2.next()) {
                    String desc = rs2.getString("nombre");
                    if (desc != null && !desc.trim().isEmpty()) {
                        String d = desc.trim().toUpperCase();
                        List<String[]> existing = con.selectByColumn("clasificacion", "descripcion", d);
                        if (existing.isEmpty()) {
                            String ins = "INSERT INTO clasificacion (descripcion) VALUES ('" + d.replace("'", "''")
                                    + "')";
                            con.executeStatement(ins);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Importa los clientes registrados en SICAR.
     * 
     * @param conn Conexión activa con la base de datos de SICAR.
     * @throws Exception si ocurre un fallo de consulta.
     */
    public static void importClients(Connection conn) throws Exception {
        // For each SICAR client with a non-blank name, the loop gathers phone, email, address and
        // fiscal data. It then inserts a new local cliente, or, when the trimmed uppercased name
        // already exists locally, updates the credit and fiscal columns of the first match. Unlike
        // the department and supplier imports, a failure here is rethrown to the caller after
        // logging.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        // Intentamos hacer un LEFT JOIN con regimenfiscal para mapear el clave (ej.
        // '616')
        String sql = "SELECT c.*, rf.clave AS regimen_clave FROM cliente c LEFT JOIN regimenfiscal rf ON c.rgf_id = rf.rgf_id";
        // st and rs are declared outside the try so the fallback query can replace them and the
        // finally block can close whichever pair was opened last.
        Statement st = null;
        ResultSet rs = null;
        // The flag records whether the joined query succeeded. The regimen_clave column exists
        // only in that result, so it is read only while the flag is true.
        boolean hasRegimenJoin = true;
        try {
            try {
                st = conn.createStatement();
                rs = st.executeQuery(sql);
            } catch (Exception eJ) {
                // Si falla el JOIN se lee la tabla cliente sin régimen fiscal
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ignored) {
                    }
                }
                // The statement from the failed join attempt has just been closed so it is not
                // leaked. If this fallback query also fails, the exception goes to the outer catch
                // and is rethrown to the caller.
                hasRegimenJoin = false;
                st = conn.createStatement();
                rs = st.executeQuery("SELECT * FROM cliente");
            }
            while (rs.next()) {
                String nombreCliRaw = rs.getString("nombre");
                if (nombreCliRaw != null && !nombreCliRaw.trim().isEmpty()) {
                    String nombreCli = nombreCliRaw.trim().toUpperCase();
                    // Each optional column is read in its own try because getString on a column
                    // absent from the result throws SQLException. Catching it per column keeps the
                    // default value, so a cliente table that lacks some of these columns still
                    // imports.
                    String tel = "";
                    try {
                        tel = rs.getString("telefono");
                    } catch (Exception ex) {
                    }
                    // celular is used only when telefono is null or blank. tel is then forced to a
                    // non-null value because it is later passed through replace while the SQL is
                    // built.
                    if (tel == null || tel.trim().isEmpty()) {
                        try {
                            tel = rs.getString("celular");
                        } catch (Exception ex) {
                        }
                    }
                    if (tel == null) {
                        tel = "";
                    }
                    String correo = "";
                    try {
                        correo = rs.getString("mail");
                    } catch (Exception ex) {
                    }
                    if (correo == null) {
                        correo = "";
                    }
                    // Unlike phone and email, these address parts are not reset to empty after a
                    // null read. The null checks while building dirB below handle that case
                    // instead.
                    String calle = "";
                    try {
                        calle = rs.getString("domicilio");
                    } catch (Exception ex) {
                    }
                    String numExt = "";
                    try {
                        numExt = rs.getString("noExt");
                    } catch (Exception ex) {
                    }
                    String colonia = "";
                    try {
                        colonia = rs.getString("colonia");
                    } catch (Exception ex) {
                    }
                    String ciudad = "";
                    try {
                        ciudad = rs.getString("ciudad");
                    } catch (Exception ex) {
                    }
                    String cp = "";
                    try {
                        cp = rs.getString("codigoPostal");
                    } catch (Exception ex) {
                    }
                    // Blank parts and their separators are skipped. For example, domicilio "Av.
                    // Juarez", noExt "12", colonia "Centro", ciudad "Puebla" and codigoPostal
                    // "72000" give "Av. Juarez 12, Col. Centro, Puebla C.P. 72000". The final trim
                    // removes the leading space left when only the number is present.
                    StringBuilder dirB = new StringBuilder();
                    if (calle != null && !calle.trim().isEmpty()) {
                        dirB.append(calle.trim());
                    }
                    if (numExt != null && !numExt.trim().isEmpty()) {
                        dirB.append(" ").append(numExt.trim());
                    }
                    if (colonia != null && !colonia.trim().isEmpty()) {
                        dirB.append(", Col. ").append(colonia.trim());
                    }
                    if (ciudad != null && !ciudad.trim().isEmpty()) {
                        dirB.append(", ").append(ciudad.trim());
                    }
                    if (cp != null && !cp.trim().isEmpty()) {
                        dirB.append(" C.P. ").append(cp.trim());
                    }
                    String direccion = dirB.toString().trim();
                    String coment = "";
                    try {
                        coment = rs.getString("comentario");
                    } catch (Exception ex) {
                    }
                    if (coment == null) {
                        coment = "";
                    }
                    String rfc = "";
                    try {
                        rfc = rs.getString("rfc");
                    } catch (Exception ex) {
                    }
                    if (rfc == null) {
                        rfc = "";
                    }

                    // The uso CFDI code keeps its fixed default when the column is missing, null
                    // or blank; otherwise the trimmed SICAR value replaces it.
                    String usoCfdi = "S01";
                    try {
                        String ucRaw = rs.getString("usoCfdi");
                        if (ucRaw != null && !ucRaw.trim().isEmpty()) {
                            usoCfdi = ucRaw.trim();
                        }
                    } catch (Exception ex) {
                    }

                    // The regime keeps its fixed default when the join failed or the client has no
                    // regimenfiscal row, since the LEFT JOIN then yields a null regimen_clave.
                    String regimenFIsc = "616";
                    if (hasRegimenJoin) {
                        try {
                            String rClav = rs.getString("regimen_clave");
                            if (rClav != null && !rClav.trim().isEmpty()) {
                                regimenFIsc = rClav.trim();
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // getFloat returns 0 for SQL NULL, and a missing limite column also leaves 0.
                    // Any limit of zero or less is stored as an unlimited credit limit, so a
                    // client with no limit in SICAR is not blocked locally.
                    float lim = 0;
                    try {
                        lim = rs.getFloat("limite");
                    } catch (Exception ex) {
                    }
                    boolean limInv = (lim <= 0);

                    // Matching uses the exact trimmed uppercased name, and only the first local
                    // row is used. Two SICAR clients with the same name therefore collapse into
                    // one local client: the second one only updates the first one's credit and
                    // fiscal data.
                    List<String[]> ex = con.selectByColumn("cliente", "nombre", nombreCli);
                    if (ex.isEmpty()) {
                        // A new client starts with saldo 0, id_zona 1, puntos 0 and points
                        // disabled. Its name is also used as razon_social, its email as
                        // email_facturacion, and its postal code as codigo_postal_fiscal. The RFC
                        // is uppercased before it is stored.
                        String ins = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos, rfc, razon_social, regimen_fiscal, codigo_postal_fiscal, email_facturacion, uso_cfdi) VALUES ('"
                                + nombreCli.replace("'", "''") + "', '" + tel.replace("'", "''") + "', '"
                                + correo.replace("'", "''") + "', 0, '" + direccion.replace("'", "''") + "', '"
                                + coment.replace("'", "''") + "', 1, 0, " + lim + ", " + (limInv ? 1 : 0) + ", 0, '"
                                + rfc.trim().toUpperCase().replace("'", "''") + "', '" + nombreCli.replace("'", "''")
                                + "', '" + regimenFIsc.trim().replace("'", "''") + "', '"
                                + (cp != null ? cp.trim().replace("'", "''") : "") + "', '"
                                + correo.replace("'", "''") + "', '" + usoCfdi.trim().replace("'", "''") + "')";
                        con.executeStatement(ins);
                    } else {
                        // Si el cliente ya existe, actualizamos sus datos de crédito y fiscales
                        String clId = ex.get(0)[0];
                        // The RFC column is changed only when SICAR has a non-empty value, so a
                        // known RFC is not blanked. razon_social, regime, fiscal postal code,
                        // billing email and uso CFDI are overwritten on every run. Phone, address
                        // and comment of an existing client are not touched.
                        String upd = "UPDATE cliente SET limite_credito = " + lim
                                + ", limite_credito_ilimitado = " + (limInv ? 1 : 0)
                                + (rfc.isEmpty() ? "" : ", rfc = '" + rfc.trim().toUpperCase().replace("'", "''") + "'")
                                + ", razon_social = '" + nombreCli.replace("'", "''") + "', regimen_fiscal = '"
                                + regimenFIsc.trim().replace("'", "''") + "', codigo_postal_fiscal = '"
                                + (cp != null ? cp.trim().replace("'", "''") : "")
                                + "', email_facturacion = '" + correo.replace("'", "''") + "', uso_cfdi = '"
                                + usoCfdi.trim().replace("'", "''") + "' WHERE id = " + clId;
                        con.executeStatement(upd);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure after the query starts, including a failing local insert or update, is
            // logged and rethrown wrapped with the SICAR cause. The finally block still closes the
            // result set and statement, and clients processed before the failure stay imported.
            Logger.getLogger(SicarImporter.class.getName()).log(Level.WARNING, "Error al importar clientes de SICAR",
                    e);
            throw new Exception("Error al leer la tabla cliente en SICAR: " + e.getMessage(), e);
        } finally {
            // rs is closed before st, and each close has its own try so a failure closing one does
            // not skip the other.
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception ignored) {
                }
            if (st != null)
                try {
                    st.close();
                } catch (Exception ignored) {
                }
        }
    }

    /**
     * Importa los proveedores registrados en SICAR.
     * 
     * @param conn Conexión activa con la base de datos de SICAR.
     */
    public static void importSuppliers(Connection conn) {
        // A SICAR supplier whose trimmed uppercased name is not yet in the local proveedor table
        // is inserted with its email, its phone and an empty comment. Suppliers that already exist
        // are left unchanged, and errors are logged without being rethrown.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        String sql = "SELECT * FROM proveedor";
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // raw starts empty, so a result without a nombre column skips every row instead of
                // throwing.
                String raw = "";
                try {
                    raw = rs.getString("nombre");
                } catch (Exception ex) {
                }
                if (raw != null && !raw.trim().isEmpty()) {
                    String n = raw.trim().toUpperCase();
                    List<String[]> ex = con.selectByColumn("proveedor", "nombre", n);
                    if (ex.isEmpty()) {
                        // Email and phone are read only for suppliers about to be inserted, since
                        // existing suppliers are never updated here.
                        String em = "";
                        try {
                            em = rs.getString("email");
                        } catch (Exception ex2) {
                        }
                        if (em == null) {
                            em = "";
                        }
                        String tel = "";
                        try {
                            tel = rs.getString("telefono");
                        } catch (Exception ex3) {
                        }
                        if (tel == null) {
                            tel = "";
                        }
                        String ins = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + n.replace("'", "''") + "', '" + em.replace("'", "''") + "', '"
                                + tel.replace("'", "''") + "', '')";
                        con.executeStatement(ins);
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger(SicarImporter.class.getName()).log(Level.WARNING,
                    "Error al importar proveedores de SICAR", e);
        }
    }

    /**
     * Importa los artículos y control de inventario/stock desde SICAR.
     * 
     * @param conn               Conexión activa con SICAR.
     * @param defaultUnit        Unidad de medida predeterminada a asignar.
     * @param importarImagenes   Define si se intentarán copiar las imágenes.
     * @throws Exception si falla la consulta de artículos.
     */
    public static void importProducts(Connection conn, String defaultUnit, boolean importarImagenes) throws Exception {
        // The import runs in stages. First it collects package and presentation article ids. Then
        // it imports each plain article as a local producto with purchase price, base sale price,
        // up to three wholesale prices, an alternate code and an optional image. Next it attaches
        // SICAR packages and presentations as extra prices and codes of their base product,
        // renames legacy package price types, and finally recalculates utilities. The package and
        // presentation stages find base products by normalized code, so they depend on the first
        // stage having created them.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        // defaultUnit names the tipo of the base sale price and the purchase price unit of
        // non-bulk products, so it must be non-blank before the loop starts.
        if (defaultUnit == null || defaultUnit.isEmpty())
            defaultUnit = "PIEZA";

        // catMap caches local classification ids by uppercased description, so an article does not
        // need a lookup when its class is already known. Classifications created inside the loop
        // are added to it. If loading fails partway, the map keeps only the rows read so far.
        Map<String, Integer> catMap = new HashMap<>();
        try {
            List<String[]> locRows = con.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] r : locRows) {
                catMap.put(r[1].trim().toUpperCase(), Integer.parseInt(r[0]));
            }
        } catch (Exception ig) {
        }

        // Cargar IDs de artículos compuestos (paquetes/presentaciones) para
        // omitirlos en la lista general de productos principales
        java.util.Set<Long> articulosCompuestosIds = new java.util.HashSet<>();
        // Package articles (paquete.paquete) and presentation articles (presentacion.presentacion)
        // are collected so the main loop skips them; they become prices of their base product
        // later. If either table cannot be read, its ids are missing from the set and those
        // articles import as ordinary products.
        try (Statement stPkgAll = conn.createStatement()) {
            try (ResultSet rsPkgAll = stPkgAll.executeQuery("SELECT paquete FROM paquete")) {
                while (rsPkgAll.next()) {
                    articulosCompuestosIds.add(rsPkgAll.getLong("paquete"));
                }
            }
        } catch (Exception ignored) {
        }
        try (Statement stPresAll = conn.createStatement()) {
            try (ResultSet rsPresAll = stPresAll.executeQuery("SELECT presentacion FROM presentacion")) {
                while (rsPresAll.next()) {
                    articulosCompuestosIds.add(rsPresAll.getLong("presentacion"));
                }
            }
        } catch (Exception ignored) {
        }

        // Importar artículos unitarios de SICAR calculando últimas fechas de compra y
        // venta mediante subconsultas en el SELECT
        String sql = "SELECT a.*, c.nombre AS categoria_nombre, d.nombre AS dep_nombre, "
                + "(SELECT MAX(v.fecha) FROM partvta pv JOIN venta v ON pv.vta_id = v.vta_id WHERE pv.art_id = a.art_id) AS ultima_venta, "
                + "(SELECT MAX(c.fecha) FROM partcomp pc JOIN compra c ON pc.comp_id = c.comp_id WHERE pc.art_id = a.art_id) AS ultima_compra "
                + "FROM articulo a "
                + "LEFT JOIN categoria c ON a.cat_id = c.cat_id "
                + "LEFT JOIN departamento d ON c.dep_id = d.dep_id";
        // The correlated subqueries give each article's latest sale date and latest purchase date.
        // If the database rejects this query, the fallback below reads the same articles without
        // them, and the dates are then taken from the article's own fechaUltCompra and
        // fechaUltVenta columns when those exist.
        try {
            // These are declared outside the inner try so the fallback can replace them and the
            // finally block closes the pair that is actually open, even when a local write throws
            // mid-loop.
            Statement st = null;
            ResultSet rs = null;
            try {
                try {
                    st = conn.createStatement();
                    rs = st.executeQuery(sql);
                } catch (Exception eSql) {
                    // Si fallan las subconsultas de fechas se leen los artículos sin ellas
                    if (st != null) {
                        try {
                            st.close();
                        } catch (Exception ignored) {
                        }
                    }
                    String sqlFallback = "SELECT a.*, c.nombre AS categoria_nombre, d.nombre AS dep_nombre "
                            + "FROM articulo a "
                            + "LEFT JOIN categoria c ON a.cat_id = c.cat_id "
                            + "LEFT JOIN departamento d ON c.dep_id = d.dep_id";
                    // If this fallback query also fails, the exception leaves the outer try and is
                    // logged and rethrown as an article read error.
                    st = conn.createStatement();
                    rs = st.executeQuery(sqlFallback);
                }

                while (rs.next()) {
                    // art_id is kept for the skip check and the image lookup; the local product
                    // itself is keyed by the normalized code.
                    long artId = rs.getLong("art_id");

                    // 1. SALTAR ARTÍCULOS QUE SON PAQUETES O PRESENTACIONES
                    if (articulosCompuestosIds.contains(artId)) {
                        continue;
                    }

                    String codOriginalSrc = rs.getString("clave");
                    // Articles whose code normalizes to empty are skipped, because the local
                    // product is found and matched by codigo_barras.
                    String cod = AppUtils.normalizeCode(codOriginalSrc);
                    if (cod.isEmpty())
                        continue;
                    String desc = rs.getString("descripcion");
                    if (desc == null)
                        desc = "";
                    // descClean is both the stored description and the text searched for the
                    // rounding-adjustment phrase just below. The skip also compares both the raw
                    // and the normalized code, so either form of the code is enough to exclude the
                    // article.
                    String descClean = desc.trim().toUpperCase();

                    // 2. EXCLUIR ARTÍCULO DE AJUSTE POR REDONDEO
                    if ("AJXRED1".equalsIgnoreCase(codOriginalSrc) || "AJXRED1".equalsIgnoreCase(cod)
                            || descClean.contains("AJUSTE POR REDONDEO")) {
                        continue;
                    }

                    // The alternate code is read here but used only after the product id is known,
                    // when it is added to producto_codigos.
                    String altCod = rs.getString("claveAlterna");

                    // LEER FECHAS DE COMPRA Y VENTA CALCULADAS O DIRECTAS
                    String ultVentaStr = "";
                    String ultCompraStr = "";
                    // The computed ultima_compra is preferred. When it is null, or absent because
                    // the fallback query ran, the article's fechaUltCompra column is tried. A
                    // found timestamp is formatted as yyyy-MM-dd HH:mm:ss for the SQL text;
                    // otherwise the string stays empty, which later means the date is not written.
                    try {
                        Timestamp ts = null;
                        try {
                            ts = rs.getTimestamp("ultima_compra");
                        } catch (Exception ignored) {
                        }
                        if (ts == null) {
                            try {
                                ts = rs.getTimestamp("fechaUltCompra");
                            } catch (Exception ignored) {
                            }
                        }
                        if (ts != null)
                            ultCompraStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
                    } catch (Exception ig) {
                    }

                    // Same two-step lookup for the sale date: the computed ultima_venta first,
                    // then fechaUltVenta, leaving ultVentaStr empty when neither is available.
                    try {
                        Timestamp ts = null;
                        try {
                            ts = rs.getTimestamp("ultima_venta");
                        } catch (Exception ignored) {
                        }
                        if (ts == null) {
                            try {
                                ts = rs.getTimestamp("fechaUltVenta");
                            } catch (Exception ignored) {
                            }
                        }
                        if (ts != null)
                            ultVentaStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
                    } catch (Exception ig) {
                    }

                    // A purchase price of zero or less becomes 1.0, so utility calculations and
                    // the package cost products below always start from a positive unit cost.
                    float pcomp = rs.getFloat("precioCompra");
                    if (pcomp <= 0)
                        pcomp = 1.0f;

                    // precio1 and existencia are read without a guard. SQL NULL gives 0, and a
                    // zero sale price later means no base sale price row is written.
                    float pvta = rs.getFloat("precio1");
                    float ex = rs.getFloat("existencia");

                    // The department name wins over the category name as the local classification,
                    // and an article with neither goes to SIN CLASIFICACION. For example, category
                    // BEBIDAS under department ABARROTES is classified as ABARROTES.
                    String catNomSrc = rs.getString("dep_nombre");
                    if (catNomSrc == null || catNomSrc.trim().isEmpty())
                        catNomSrc = rs.getString("categoria_nombre");
                    if (catNomSrc == null || catNomSrc.trim().isEmpty())
                        catNomSrc = "SIN CLASIFICACION";
                    String catNom = catNomSrc.trim().toUpperCase();

                    // classId stays 1 when a newly inserted classification cannot be read back by
                    // its description.
                    int classId = 1;
                    if (catMap.containsKey(catNom)) {
                        classId = catMap.get(catNom);
                    } else {
                        // An unseen classification is inserted and then read back by description
                        // to learn its id. That id is cached in catMap, so later articles with the
                        // same name reuse it without another insert.
                        String insCat = "INSERT INTO clasificacion (descripcion) VALUES ('" + catNom.replace("'", "''")
                                + "')";
                        con.executeStatement(insCat);
                        List<String[]> re = con.selectByColumn("clasificacion", "descripcion", catNom);
                        if (!re.isEmpty()) {
                            classId = Integer.parseInt(re.get(0)[0]);
                            catMap.put(catNom, classId);
                        }
                    }

                    // Bulk and service flags are set only by an exact value of 1; any other value,
                    // or a missing column, leaves them false.
                    boolean isGranel = false;
                    try {
                        int granelVal = rs.getInt("granel");
                        if (granelVal == 1)
                            isGranel = true;
                    } catch (Exception ig) {
                    }

                    boolean isServ = false;
                    try {
                        int servVal = rs.getInt("servicio");
                        if (servVal == 1)
                            isServ = true;
                    } catch (Exception ig) {
                    }

                    // A status of 0 hides the product. Only when reading status throws, for
                    // example because the column does not exist, is oculto consulted, where 1
                    // hides it. For example, status 1 gives visible; no status column and oculto 1
                    // gives hidden.
                    int ocultoInt = 0;
                    try {
                        int est = rs.getInt("status");
                        if (est == 0)
                            ocultoInt = 1;
                    } catch (Exception ig) {
                        try {
                            int o = rs.getInt("oculto");
                            if (o == 1)
                                ocultoInt = 1;
                        } catch (Exception ig2) {
                        }
                    }
                    boolean visible = (ocultoInt == 0);

                    // Bulk articles get KG as the unit of their purchase price, and other articles
                    // get defaultUnit. The base sale price below uses defaultUnit for every
                    // article, bulk or not.
                    String unidad = isGranel ? "KG" : (defaultUnit != null && !defaultUnit.isEmpty() ? defaultUnit : "PIEZA");

                    // Minimum and maximum stock default to 5 and 10, and each is replaced only by
                    // a positive SICAR value, so a zero in SICAR keeps the default.
                    float exMin = 5;
                    try {
                        float txt = rs.getFloat("invMin");
                        if (txt > 0)
                            exMin = txt;
                    } catch (Exception ig) {
                    }
                    float exMax = 10;
                    try {
                        float tm = rs.getFloat("invMax");
                        if (tm > 0)
                            exMax = tm;
                    } catch (Exception ig) {
                    }

                    // Location and SAT product key are trimmed and stay empty when the column is
                    // missing or null; both are written into the SQL with quotes doubled.
                    String loc = "";
                    try {
                        String l = rs.getString("localizacion");
                        if (l != null)
                            loc = l.trim();
                    } catch (Exception ig) {
                    }
                    String satC = "";
                    try {
                        String s = rs.getString("claveProdServ");
                        if (s != null)
                            satC = s.trim();
                    } catch (Exception ig) {
                    }

                    // Recipe, weight and lot flags follow the same pattern: a missing column
                    // leaves false or 0, and only a value of 1 turns a flag on.
                    boolean isReceta = false;
                    try {
                        if (rs.getInt("receta") == 1)
                            isReceta = true;
                    } catch (Exception ig) {
                    }
                    float peso = 0;
                    try {
                        peso = rs.getFloat("peso");
                    } catch (Exception ig) {
                    }
                    boolean isLoteCad = false;
                    try {
                        if (rs.getInt("lote") == 1)
                            isLoteCad = true;
                    } catch (Exception ig) {
                    }

                    int pId = 0;
                    // Products are matched by the normalized code in codigo_barras, and only the
                    // first match's id is used.
                    List<String[]> pres = con.selectByColumn("producto", "codigo_barras", cod);
                    // A new product gets brand 1 SIN MARCA, the resolved classification, the
                    // stock, prices, limits, flags, dates, weight, SAT key and location read
                    // above. The value returned by insert() becomes pId, and the price steps below
                    // run only when it is positive.
                    if (pres.isEmpty()) {
                        // Crear producto nuevo
                        Producto newProd = new Producto(cod, "", new Marca(1, "SIN MARCA"),
                                new Classification(classId, catNom),
                                descClean, ex, pcomp, exMin, false, "", isGranel, exMax, AppUtils.currentDate(),
                                false, visible, false, 0, false, isServ, false, isLoteCad, false, 1,
                                ultVentaStr, ultCompraStr, isReceta, false, peso, satC, loc, 0f, "", false, 1, 0, 1, 0,
                                0, 0, 0, false);
                        pId = newProd.insert();
                    } else {
                        // Actualizar datos en producto existente
                        pId = Integer.parseInt(pres.get(0)[0]);
                        // The update refreshes stock, limits, flags, weight, SAT key and location.
                        // It leaves description, classification and purchase price columns of the
                        // product row as they were.
                        String updSql = "UPDATE producto SET existencia = " + ex + ", existencia_minima = " + exMin
                                + ", existencia_maxima = " + exMax + ", granel = " + (isGranel ? 1 : 0)
                                + ", is_servicio = " + (isServ ? 1 : 0)
                                + ", visible = " + (visible ? 1 : 0) + ", is_receta = " + (isReceta ? 1 : 0)
                                + ", is_lote_caducidad = " + (isLoteCad ? 1 : 0) + ", peso = " + peso + ", clave_sat = '"
                                + satC.replace("'", "''") + "', ubicacion = '" + loc.replace("'", "''") + "'";

                        // ACTUALIZAR FECHAS SI ESTAN DISPONIBLES
                        if (!ultCompraStr.isEmpty()) {
                            updSql += ", fecha_compra = '" + ultCompraStr + "'";
                        }
                        if (!ultVentaStr.isEmpty()) {
                            updSql += ", fecha_venta = '" + ultVentaStr + "'";
                        }
                        // Dates were appended only when known, so an existing purchase or sale
                        // date is never blanked by an article without one.
                        updSql += " WHERE id = " + pId;
                        con.executeStatement(updSql);
                    }

                    // The guard skips every price, code and image step when the insert did not
                    // yield a positive product id.
                    if (pId > 0) {
                        // Precio de compra
                        List<String[]> pricesC = con.selectByColumn("precio_compra", "id_producto", "" + pId);
                        // With no purchase price yet, one row is created with order 1 in the
                        // article's unit. Otherwise the update sets this price on every
                        // precio_compra row of the product, whatever its tipo.
                        if (pricesC.isEmpty()) {
                            PrecioCompra pc = new PrecioCompra(pId, 1, unidad, pcomp, 1, 0, 0, 0);
                            pc.insert();
                        } else {
                            con.executeStatement("UPDATE precio_compra SET precio = " + pcomp + " WHERE id_producto = "
                                    + pId);
                        }

                        // Precio de venta base
                        if (pvta > 0) {
                            // The utility is computed with quantity 1 against the unit purchase
                            // price. The base sale row is keyed by product and tipo equal to
                            // defaultUnit, so a rerun updates price and utility instead of adding
                            // a second row.
                            float u = ProductCache.calculateUtility(pvta, 1, pcomp);
                            // Buscar si ya tiene este precio de venta con esta unidad
                            List<String[]> existsVP = con.queryRowsWithParams(
                                    "SELECT * FROM precio_venta WHERE id_producto = " + pId + " AND tipo = '"
                                            + defaultUnit.replace("'", "''") + "'",
                                    null);
                            if (existsVP.isEmpty()) {
                                ProductoPresentacion vp = new ProductoPresentacion(pId, 1, defaultUnit, pvta, 1, false,
                                        false, u);
                                vp.insert();
                            } else {
                                con.executeStatement("UPDATE precio_venta SET precio = " + pvta + ", utilidad = " + u
                                        + " WHERE id_producto = " + pId + " AND tipo = '"
                                        + defaultUnit.replace("'", "''") + "'");
                            }
                        }

                        // Precios de venta promociones/mayoreo (precio2 y cantidad mayoreo1, etc.)
                        float[] p2 = { rs.getFloat("precio2"), rs.getFloat("precio3"), rs.getFloat("precio4") };
                        // precio2 to precio4 pair with mayoreo1 to mayoreo3. These columns are
                        // read without a guard, so a result lacking any of them ends the whole
                        // product import with an exception.
                        float[] m = { rs.getFloat("mayoreo1"), rs.getFloat("mayoreo2"), rs.getFloat("mayoreo3") };
                        for (int k = 0; k < 3; k++) {
                            // A tier is imported only when its price is positive and its quantity
                            // is above 1, so a quantity of 1 or less never creates a wholesale
                            // row.
                            if (p2[k] > 0 && m[k] > 1) {
                                float u2 = ProductCache.calculateUtility(p2[k], m[k], pcomp);
                                // A whole quantity is printed without decimals: mayoreo 12.0 gives
                                // PROMOCION/12 and 2.5 gives PROMOCION/2.5. The tier's order is k
                                // + 2, giving 2, 3 and 4, and an existing row with the same tipo
                                // is updated in place.
                                String nomPres = "PROMOCION/" + (m[k] == (long) m[k] ? String.format("%d", (long) m[k])
                                        : String.format("%s", m[k]));
                                List<String[]> ev = con.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = "
                                        + pId + " AND tipo = '" + nomPres + "'", null);
                                if (ev.isEmpty()) {
                                    ProductoPresentacion vp2 = new ProductoPresentacion(pId, k + 2, nomPres, p2[k],
                                            m[k], false, false, u2);
                                    vp2.insert();
                                } else {
                                    con.executeStatement(
                                            "UPDATE precio_venta SET precio = " + p2[k] + ", cantidad = " + m[k]
                                                    + ", utilidad = " + u2 + " WHERE id_producto = " + pId
                                                    + " AND tipo = '" + nomPres + "'");
                                }
                            }
                        }

                        // Código alternativo
                        if (altCod != null && !altCod.trim().isEmpty()) {
                            // The alternate code is stored only when it normalizes to something
                            // different from the main code. It goes in with quantity 1 and
                            // read_by_cantidad 0, and the product is flagged with has_codigo. An
                            // existing product/code pair is skipped, so reruns do not duplicate
                            // it.
                            String altCodClean = AppUtils.normalizeCode(altCod);
                            if (!altCodClean.isEmpty() && !altCodClean.equals(cod)) {
                                List<String[]> existsAlt = con.queryRowsWithParams(
                                        "SELECT * FROM producto_codigos WHERE id_producto = " + pId
                                                + " AND codigo = '" + altCodClean.replace("'", "''") + "'",
                                        null);
                                if (existsAlt.isEmpty()) {
                                    String insAlt = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                            + pId + ", '" + altCodClean.replace("'", "''") + "', 1, 0)";
                                    con.executeStatement(insAlt);
                                    con.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + pId);
                                }
                            }
                        }

                        // IMPORTAR IMAGEN SI SE REQUIERE
                        if (importarImagenes) {
                            // Images are copied only when requested. Any failure is swallowed, so
                            // a missing image never stops the product import.
                            try {
                                importarImagenArticulo(conn, pId, artId);
                            } catch (Exception eImg) {
                                // No detenemos la importación por fallos de imágenes
                            }
                        }
                    }
                }
            } finally {
                // The finally block closes the article query even when a local write inside the
                // loop throws, before the error reaches the outer catch.
                if (rs != null)
                    try {
                        rs.close();
                    } catch (Exception ignored) {
                    }
                if (st != null)
                    try {
                        st.close();
                    } catch (Exception ignored) {
                    }
            }

            // --- IMPORTAR PAQUETES ---
            try {
                // Each paquete row links a package article to its base article and a quantity. The
                // package becomes a sale price and a purchase price of the base product named
                // PAQUETE/<quantity>, plus a barcode that sells that quantity. Any error in this
                // stage is swallowed, and the later stages still run.
                String sqlPkg = "SELECT p.paquete AS paq_art_id, p.articulo AS base_art_id, p.cantidad, "
                        + "a_paq.clave AS paq_clave, a_paq.descripcion AS paq_desc, a_paq.precio1 AS paq_precio, "
                        + "a_base.clave AS base_clave "
                        + "FROM paquete p "
                        + "JOIN articulo a_paq ON p.paquete = a_paq.art_id "
                        + "JOIN articulo a_base ON p.articulo = a_base.art_id";
                try (Statement stPkg = conn.createStatement();
                        ResultSet rsPkg = stPkg.executeQuery(sqlPkg)) {
                    while (rsPkg.next()) {
                        float cantidad = rsPkg.getFloat("cantidad");
                        String paqClaveRaw = rsPkg.getString("paq_clave");
                        rsPkg.getString("paq_desc");
                        float paqPrecio = rsPkg.getFloat("paq_precio");
                        String baseClaveRaw = rsPkg.getString("base_clave");

                        // Rows whose base article has no code, whose code normalizes to empty, or
                        // whose base was not imported as a local product are skipped.
                        if (baseClaveRaw == null || baseClaveRaw.trim().isEmpty())
                            continue;
                        String baseClave = AppUtils.normalizeCode(baseClaveRaw);
                        if (baseClave.isEmpty())
                            continue;

                        List<String[]> prodBase = con.selectByColumn("producto", "codigo_barras", baseClave);
                        if (prodBase.isEmpty())
                            continue;
                        int prodId = Integer.parseInt(prodBase.get(0)[0]);

                        // Buscar la cantidad para etiquetar el tipo
                        String numCantStr = (cantidad == (long) cantidad) ? String.format("%d", (long) cantidad)
                                : String.format("%s", cantidad);
                        // A whole quantity prints without decimals: cantidad 6.0 gives PAQUETE/6,
                        // while 1.5 gives PAQUETE/1.5.
                        String targetTipoPaq = "PAQUETE/" + numCantStr;

                        // Registrar precio de venta del paquete
                        List<String[]> evPaq = con.queryRowsWithParams(
                                "SELECT id, orden FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '"
                                        + targetTipoPaq.replace("'", "''") + "'",
                                null);
                        // Three cases in order. An exact PAQUETE/<n> row is repriced. Otherwise a
                        // row with a legacy package tipo (PQUETE, PQTE, PAQUETE, PAQ or
                        // PRESENTACION/<n>) is renamed and repriced in place. Only when neither
                        // exists is a new row inserted.
                        if (evPaq.isEmpty()) {
                            // Buscamos si existe en su nomenclatura antigua para migrarlo
                            List<String[]> evPaqMigrar = con.queryRowsWithParams("SELECT id, orden FROM precio_venta "
                                    + "WHERE id_producto = " + prodId
                                    + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/"
                                    + numCantStr + "')", null);
                            // Only the first legacy row found is migrated; any further legacy rows
                            // of the product are left for the repair stage below.
                            if (!evPaqMigrar.isEmpty()) {
                                String updPriceVenta = "UPDATE precio_venta SET tipo = '"
                                        + targetTipoPaq.replace("'", "''") + "', precio = " + paqPrecio
                                        + ", cantidad = " + cantidad + " WHERE id = " + evPaqMigrar.get(0)[0];
                                con.executeStatement(updPriceVenta);
                            } else {
                                // A new row is ordered after the product's highest orden. For
                                // example, existing orders 1 and 2 give a new orden of 3. If
                                // MAX(orden) is null or unparsable, orden stays 2 and the row gets
                                // 3. Utility is passed as 0 because all utilities are recalculated
                                // at the end.
                                int orden = 2;
                                List<String[]> maxVent = con.queryRowsWithParams(
                                        "SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + prodId, null);
                                if (!maxVent.isEmpty() && maxVent.get(0)[0] != null) {
                                    try {
                                        orden = Integer.parseInt(maxVent.get(0)[0]);
                                    } catch (Exception ignore) {
                                    }
                                }
                                ProductoPresentacion vpp = new ProductoPresentacion(prodId, orden + 1, targetTipoPaq,
                                        paqPrecio, cantidad, false, false, 0);
                                vpp.insert();
                            }
                        } else {
                            con.executeStatement("UPDATE precio_venta SET precio = " + paqPrecio + ", cantidad = "
                                    + cantidad + " WHERE id_producto = " + prodId + " AND tipo = '"
                                    + targetTipoPaq.replace("'", "''") + "'");
                        }

                        // Registrar precio de compra del paquete
                        float ultCompraUnit = 1.0f;
                        // The unit cost is read back from the product row's precio_compra column.
                        // A missing, unparsable or non-positive value becomes 1.0.
                        List<String[]> prodC = con.queryRowsWithParams(
                                "SELECT precio_compra FROM producto WHERE id = " + prodId, null);
                        if (!prodC.isEmpty() && prodC.get(0)[0] != null) {
                            try {
                                ultCompraUnit = Float.parseFloat(prodC.get(0)[0]);
                            } catch (Exception ignore) {
                            }
                        }
                        if (ultCompraUnit <= 0)
                            ultCompraUnit = 1.0f;
                        // The package cost is the unit cost times the quantity, rounded to a whole
                        // number. For example, a unit cost of 12.40 with quantity 6 gives 74.4,
                        // stored as 74.
                        float pCompraObj = Math.round(ultCompraUnit * cantidad);

                        // Borrar precios de compra antiguos (PIEZA y nomenclaturas de paquete antiguas)
                        String limpCompras = "DELETE FROM precio_compra WHERE id_producto = " + prodId + " AND tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') AND tipo != '"
                                + targetTipoPaq.replace("'", "''") + "'";
                        // Purchase prices of tipo PIEZA and the legacy package names are deleted
                        // for the base product, including a PIEZA unit purchase price created in
                        // the first stage. PAQUETE/<n> then remains as the product's package
                        // purchase price.
                        con.executeStatement(limpCompras);

                        List<String[]> evPrec = con.queryRowsWithParams(
                                "SELECT id FROM precio_compra WHERE id_producto = " + prodId + " AND tipo = '"
                                        + targetTipoPaq.replace("'", "''") + "'",
                                null);
                        // The package purchase price is inserted with order 1, or, when a row with
                        // that tipo exists, updated by its id together with the quantity.
                        if (evPrec.isEmpty()) {
                            PrecioCompra pc2 = new PrecioCompra(prodId, 1, targetTipoPaq, pCompraObj, cantidad, 0, 0,
                                    0);
                            pc2.insert();
                        } else {
                            con.executeStatement("UPDATE precio_compra SET precio = " + pCompraObj + ", cantidad = " + cantidad
                                    + " WHERE id = " + evPrec.get(0)[0]);
                        }

                        // Registrar código de barras alterno del paquete
                        if (paqClaveRaw != null && !paqClaveRaw.trim().isEmpty()) {
                            // The package article's own code is added as a barcode of the base
                            // product when it differs from the base code. It is stored with
                            // cantidad set to the integer part of the package quantity and
                            // read_by_cantidad 1, so 6.0 stores 6 and 1.5 stores 1.
                            String altCodClean = AppUtils.normalizeCode(paqClaveRaw);
                            if (!altCodClean.isEmpty() && !altCodClean.equals(baseClave)) {
                                List<String[]> existsAltP = con.queryRowsWithParams(
                                        "SELECT * FROM producto_codigos WHERE id_producto = " + prodId
                                                + " AND codigo = '" + altCodClean.replace("'", "''") + "'",
                                        null);
                                if (existsAltP.isEmpty()) {
                                    int cantEnteraP = (int) cantidad;
                                    String insAltP = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                            + prodId + ", '" + altCodClean.replace("'", "''") + "', " + cantEnteraP + ", 1)";
                                    con.executeStatement(insAltP);
                                    con.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + prodId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // --- IMPORTAR PRESENTACIONES ---
            try {
                // Presentations follow the package logic, with two differences: the quantity is
                // the presentation article's factor, and the price name may come from the
                // presentation's description. Errors in this stage are swallowed as well.
                String sqlPres = "SELECT pr.presentacion AS pres_art_id, pr.articulo AS base_art_id, "
                        + "a_pres.clave AS pres_clave, a_pres.descripcion AS pres_desc, a_pres.precio1 AS pres_precio, a_pres.factor AS pres_factor, "
                        + "a_base.clave AS base_clave "
                        + "FROM presentacion pr "
                        + "JOIN articulo a_pres ON pr.presentacion = a_pres.art_id "
                        + "JOIN articulo a_base ON pr.articulo = a_base.art_id";
                try (Statement stPres = conn.createStatement();
                        ResultSet rsPres = stPres.executeQuery(sqlPres)) {
                    while (rsPres.next()) {
                        // A factor of zero or less becomes 1.0, so names and costs below never use
                        // a zero quantity.
                        float factor = rsPres.getFloat("pres_factor");
                        if (factor <= 0)
                            factor = 1.0f;

                        String presClaveRaw = rsPres.getString("pres_clave");
                        String presDescRaw = rsPres.getString("pres_desc");
                        float presPrecio = rsPres.getFloat("pres_precio");
                        String baseClaveRaw = rsPres.getString("base_clave");

                        if (baseClaveRaw == null || baseClaveRaw.trim().isEmpty())
                            continue;
                        String baseClave = AppUtils.normalizeCode(baseClaveRaw);
                        if (baseClave.isEmpty())
                            continue;

                        List<String[]> prodBase = con.selectByColumn("producto", "codigo_barras", baseClave);
                        if (prodBase.isEmpty())
                            continue;
                        int prodId = Integer.parseInt(prodBase.get(0)[0]);

                        String numCantStr = (factor == (long) factor) ? String.format("%d", (long) factor)
                                : String.format("%s", factor);

                        // A blank description, or one that is or begins with a package word, gives
                        // PAQUETE/<factor>. A description already containing "/" is used as is.
                        // Anything else gets "/<factor>" appended. With factor 12: "CAJA" gives
                        // CAJA/12, "CAJA/24" stays CAJA/24, and "PAQUETE X6" gives PAQUETE/12.
                        String nomPresLimpio = "PAQUETE/" + numCantStr;
                        if (presDescRaw != null && !presDescRaw.trim().isEmpty()) {
                            String descUpper = presDescRaw.trim().toUpperCase();
                            if (descUpper.equals("PQUETE") || descUpper.equals("PAQUETE") ||
                                    descUpper.equals("PQTE") || descUpper.equals("PAQ") ||
                                    descUpper.equals("PRESENTACION") || descUpper.startsWith("PAQUETE") ||
                                    descUpper.startsWith("PQUETE") || descUpper.startsWith("PQTE")) {
                                nomPresLimpio = "PAQUETE/" + numCantStr;
                            } else if (descUpper.contains("/")) {
                                nomPresLimpio = descUpper;
                            } else {
                                nomPresLimpio = descUpper + "/" + numCantStr;
                            }
                        }

                        // Registrar precio de venta de la presentación
                        List<String[]> evPres = con.queryRowsWithParams(
                                "SELECT id, orden FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '"
                                        + nomPresLimpio.replace("'", "''") + "'",
                                null);
                        // The same three-way lookup as for packages. Because the legacy search
                        // still looks for package names, a legacy row can be renamed to a
                        // non-package name such as CAJA/12.
                        if (evPres.isEmpty()) {
                            List<String[]> evPresMigrar = con.queryRowsWithParams("SELECT id, orden FROM precio_venta "
                                    + "WHERE id_producto = " + prodId
                                    + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/"
                                    + numCantStr + "')", null);
                            if (!evPresMigrar.isEmpty()) {
                                String updPriceVentaP = "UPDATE precio_venta SET tipo = '"
                                        + nomPresLimpio.replace("'", "''") + "', precio = " + presPrecio
                                        + ", cantidad = " + factor + " WHERE id = " + evPresMigrar.get(0)[0];
                                con.executeStatement(updPriceVentaP);
                            } else {
                                // A new presentation row goes after the product's highest orden,
                                // starting from 2 when MAX(orden) is null or unparsable.
                                int orden = 2;
                                List<String[]> maxVent = con.queryRowsWithParams(
                                        "SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + prodId, null);
                                if (!maxVent.isEmpty() && maxVent.get(0)[0] != null) {
                                    try {
                                        orden = Integer.parseInt(maxVent.get(0)[0]);
                                    } catch (Exception ignore) {
                                    }
                                }
                                ProductoPresentacion vpp = new ProductoPresentacion(prodId, orden + 1, nomPresLimpio,
                                        presPrecio, factor, false, false, 0);
                                vpp.insert();
                            }
                        } else {
                            con.executeStatement("UPDATE precio_venta SET precio = " + presPrecio + ", cantidad = "
                                    + factor + " WHERE id_producto = " + prodId + " AND tipo = '"
                                    + nomPresLimpio.replace("'", "''") + "'");
                        }

                        // Registrar precio de compra de presentacion
                        float ultCompraUnit = 1.0f;
                        List<String[]> prodC = con.queryRowsWithParams(
                                "SELECT precio_compra FROM producto WHERE id = " + prodId, null);
                        if (!prodC.isEmpty() && prodC.get(0)[0] != null) {
                            try {
                                ultCompraUnit = Float.parseFloat(prodC.get(0)[0]);
                            } catch (Exception ignore) {
                            }
                        }
                        if (ultCompraUnit <= 0)
                            ultCompraUnit = 1.0f;

                        // The presentation cost is the unit cost times the factor, rounded; for
                        // example, 3.5 times 12 gives 42. The PIEZA and legacy purchase prices are
                        // deleted only when the factor is above 1, so a presentation of factor 1
                        // or less keeps the unit purchase price.
                        float pCompraObj = Math.round(ultCompraUnit * factor);
                        if (factor > 1.0f) {
                            // Borrar los demás precios de compra base o de paquete de este producto
                            String limpCompras = "DELETE FROM precio_compra WHERE id_producto = " + prodId + " AND tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') AND tipo != '"
                                    + nomPresLimpio.replace("'", "''") + "'";
                            con.executeStatement(limpCompras);
                        }

                        // The presentation purchase price is keyed by product and the resolved
                        // name, and an existing row is updated by id with the new cost and factor.
                        List<String[]> evPrec = con.queryRowsWithParams(
                                "SELECT id FROM precio_compra WHERE id_producto = " + prodId + " AND tipo = '"
                                        + nomPresLimpio.replace("'", "''") + "'",
                                null);
                        if (evPrec.isEmpty()) {
                            PrecioCompra pc3 = new PrecioCompra(prodId, 1, nomPresLimpio, pCompraObj, factor, 0, 0, 0);
                            pc3.insert();
                        } else {
                            con.executeStatement("UPDATE precio_compra SET precio = " + pCompraObj + ", cantidad = " + factor
                                    + " WHERE id = " + evPrec.get(0)[0]);
                        }

                        // Insertar código de barras de presentación
                        if (presClaveRaw != null && !presClaveRaw.trim().isEmpty()) {
                            // The presentation code becomes a barcode of the base product with
                            // cantidad set to the integer part of the factor and read_by_cantidad
                            // 1. It is skipped when it equals the base code or the pair already
                            // exists.
                            String altCodClean = AppUtils.normalizeCode(presClaveRaw);
                            if (!altCodClean.isEmpty() && !altCodClean.equals(baseClave)) {
                                List<String[]> existsAltPres = con.queryRowsWithParams(
                                        "SELECT * FROM producto_codigos WHERE id_producto = " + prodId
                                                + " AND codigo = '" + altCodClean.replace("'", "''") + "'",
                                        null);
                                if (existsAltPres.isEmpty()) {
                                    int cantEnteraP = (int) factor;
                                    String insAltP = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                            + prodId + ", '" + altCodClean.replace("'", "''") + "', " + cantEnteraP + ", 1)";
                                    con.executeStatement(insAltP);
                                    con.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + prodId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // --- REPARACIÓN DE DATOS PREVIOS ---
            try {
                // Normalizar los tipos de precio antiguos (PQUETE, PQTE, PAQUETE, PAQ,
                // PRESENTACION/...) a PAQUETE/<cantidad>
                String fixVenta = "SELECT id, cantidad FROM precio_venta WHERE "
                        + "(tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo LIKE 'PRESENTACION/%') "
                        + "AND cantidad > 1";
                // Legacy package tipos with a quantity above 1 are renamed in both price tables,
                // covering rows the stages above did not reach. For example, a PQTE row with
                // cantidad 12 becomes PAQUETE/12. Rows with quantity 1 or less keep their old
                // tipo, and any error in this stage is swallowed.
                List<String[]> rowsV = con.queryRowsWithParams(fixVenta, null);
                // Each row's quantity is parsed from text with AppUtils.toFloat and formatted
                // without decimals when it is whole, matching the names built in the package
                // stage.
                for (String[] r : rowsV) {
                    float cant = AppUtils.toFloat(r[1]);
                    String cantStr = (cant == (long) cant) ? String.format("%d", (long) cant) : String.format("%s", cant);
                    String nuevoTipo = "PAQUETE/" + cantStr;
                    con.executeStatement("UPDATE precio_venta SET tipo = '" + nuevoTipo + "' WHERE id = " + r[0]);
                }

                String fixCompra = "SELECT id, cantidad FROM precio_compra WHERE "
                        + "(tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo LIKE 'PRESENTACION/%') "
                        + "AND cantidad > 1";
                List<String[]> rowsC = con.queryRowsWithParams(fixCompra, null);
                for (String[] r : rowsC) {
                    float cant = AppUtils.toFloat(r[1]);
                    String cantStr = (cant == (long) cant) ? String.format("%d", (long) cant) : String.format("%s", cant);
                    String nuevoTipo = "PAQUETE/" + cantStr;
                    con.executeStatement("UPDATE precio_compra SET tipo = '" + nuevoTipo + "' WHERE id = " + r[0]);
                }
            } catch (Exception ex) {
            }

            // Recalcular utilidades al final del proceso de importación
            ProductCache.recalculateUtilities(con);
        } catch (Exception e) {
            // This catch handles errors that escape the first stage, such as a failing article
            // query, a missing price column or a failing local write. The package, presentation
            // and repair stages swallow their own errors, so they never reach it.
            Logger.getLogger(SicarImporter.class.getName()).log(Level.WARNING, "Error al importar productos de SICAR",
                    e);
            throw new Exception("Error al leer la tabla articulo en SICAR.", e);
        }
    }

    /**
     * Copies the first image linked to the SICAR article into the local image directory under the
     * local product id. The same bytes are written to both <id>.png and <id>.jpg, whatever their
     * real format. Nothing is written when there is no image or it has no bytes, and any failure,
     * including a missing table, is silently ignored.
     */
    private static void importarImagenArticulo(Connection conn, int pId, long artId) {
        String sqlImg = "SELECT i.imagen FROM articuloimagen ai JOIN imagen i ON ai.img_id = i.img_id WHERE ai.art_id = "
                + artId + " LIMIT 1";
        try (Statement stImg = conn.createStatement();
                ResultSet rsImg = stImg.executeQuery(sqlImg)) {
            if (rsImg.next()) {
                byte[] bytesImg = rsImg.getBytes("imagen");
                if (bytesImg != null && bytesImg.length > 0) {
                    int pIdExterno = pId;
                    // The directory is created, if needed, before either file is opened, since
                    // FileOutputStream does not create missing parent directories.
                    AppUtils.ensureImageDirectory();
                    String fPng = AppUtils.getImageDirectory() + pIdExterno + ".png";
                    String fJpg = AppUtils.getImageDirectory() + pIdExterno + ".jpg";

                    // Se guarda la misma imagen en ambos formatos
                    File fileP = new File(fPng);
                    try (FileOutputStream fos = new FileOutputStream(fileP)) {
                        fos.write(bytesImg);
                    }
                    File fileJ = new File(fJpg);
                    try (FileOutputStream fos = new FileOutputStream(fileJ)) {
                        fos.write(bytesImg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads SICAR purchases joined with their lines, groups the rows by purchase and creates a
     * local compra for each purchase without a marker yet. It then inserts the lines of any local
     * purchase that still has no detail rows. Products resolve by normalized main or alternate
     * code, then by uppercased description, then the fallback product; suppliers resolve by
     * normalized name and otherwise use id 1. Only a failure reading SICAR purchases is rethrown.
     */
    public static void importPurchases(Connection conn) throws Exception {
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de compras de SICAR...");

        // The fallback product is the first one whose description contains VARIOS or GENERICO,
        // otherwise the lowest id, and stays 1 when the product table is empty or unreadable.
        // Lines with unknown products are attached to it so their amounts still count.
        int fallbackProId = 1;
        try {
            List<String[]> tops = con.queryRowsWithParams(
                    "SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1",
                    null);
            if (!tops.isEmpty()) {
                fallbackProId = Integer.parseInt(tops.get(0)[0]);
            } else {
                List<String[]> first = con.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!first.isEmpty())
                    fallbackProId = Integer.parseInt(first.get(0)[0]);
            }
        } catch (Exception e) {
        }

        // Codes and descriptions are keyed after normalization. Alternate codes load after main
        // codes, so an alternate code equal to another product's main code points to the
        // alternate's product, and a later duplicate description replaces an earlier one.
        Map<String, Integer> prodByCode = new HashMap<>();
        Map<String, Integer> prodByDesc = new HashMap<>();
        try {
            List<String[]> prods = con.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] r : prods) {
                int id = Integer.parseInt(r[0]);
                String cod = r[1];
                String d = r[2];
                if (cod != null && !cod.trim().isEmpty()) {
                    prodByCode.put(AppUtils.normalizeCode(cod), id);
                }
                if (d != null && !d.trim().isEmpty()) {
                    prodByDesc.put(d.trim().toUpperCase(), id);
                }
            }
            // Cargar también todas las claves alternas (códigos de barras alternos)
            List<String[]> altCodes = con.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] r : altCodes) {
                int id = Integer.parseInt(r[0]);
                String cod = r[1];
                if (cod != null && !cod.trim().isEmpty()) {
                    prodByCode.put(AppUtils.normalizeCode(cod), id);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar productos locales para compras de SICAR: " + e.getMessage());
        }

        // Supplier mapping has two steps: local normalized name to local id, then SICAR pro_id to
        // local id through the same normalized name. SICAR suppliers without a local match are
        // left out and later default to supplier 1.
        Map<String, Integer> supByName = new HashMap<>();
        try {
            List<String[]> sups = con.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            for (String[] r : sups) {
                int id = Integer.parseInt(r[0]);
                String nom = r[1];
                if (nom != null && !nom.trim().isEmpty()) {
                    supByName.put(AppUtils.normalizeText(nom.trim()).toUpperCase(), id);
                }
            }
        } catch (Exception ignore) {
        }

        Map<Integer, Integer> supBySicarMap = new HashMap<>();
        try {
            String sqlSup = "SELECT pro_id, nombre FROM proveedor";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlSup)) {
                while (rs.next()) {
                    int pro_id = rs.getInt("pro_id");
                    String nom = rs.getString("nombre");
                    if (nom != null && !nom.trim().isEmpty()) {
                        String nomClean = AppUtils.normalizeText(nom.trim()).toUpperCase();
                        Integer locId = supByName.get(nomClean);
                        if (locId != null) {
                            supBySicarMap.put(pro_id, locId);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // The marker map from SICAR purchase id to local compra id lets a rerun skip the header
        // and still add missing details.
        Map<Long, Integer> comprasImportadas = new HashMap<>();
        try {
            List<String[]> comps = con.queryRowsWithParams(
                    "SELECT id, comentario FROM compra WHERE comentario LIKE '%SICAR_COMPRA_%'", null);
            for (String[] r : comps) {
                int id = Integer.parseInt(r[0]);
                String comentario = r[1];
                if (comentario != null) {
                    int p = comentario.indexOf("SICAR_COMPRA_");
                    if (p != -1) {
                        // 13 is the length of SICAR_COMPRA_. The rest is cut at the first
                        // non-digit, so "SICAR_COMPRA_154 (FOLIO A7)" gives 154. A suffix that
                        // starts with a non-digit yields an empty string, and that comment is
                        // skipped.
                        String suf = comentario.substring(p + 13).trim();
                        String numStr = suf.split("[^0-9]")[0];
                        if (!numStr.isEmpty()) {
                            try {
                                comprasImportadas.put(Long.parseLong(numStr), id);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // Consultar compras de SICAR junto con sus renglones (compra + detallec)
        String selectCompras = "SELECT c.com_id, c.folio, c.fecha, c.total, c.subtotal, c.status, c.pro_id, "
                + "d.art_id, d.clave, d.descripcion, d.cantidad, d.precioCon, d.importeCon "
                + "FROM compra c "
                + "JOIN detallec d ON d.com_id = c.com_id "
                + "WHERE c.total > 0 "
                + "ORDER BY c.com_id ASC";

        // One formatter is reused for every header; SimpleDateFormat keeps state, which is fine
        // here because only this thread uses it.
        java.text.SimpleDateFormat dfC = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Method-local holders for one purchase line (code, description, quantity, unit price with
        // tax) and for one purchase header with its lines. They exist only to group the joined
        // rows before anything is written.
        class CompraSicarLinea {
            String codigo;
            String descripcion;
            float cantidad;
            float precio;
        }
        class CompraSicar {
            long id;
            String folio;
            Timestamp fecha;
            int proveedorId;
            float total;
            List<CompraSicarLinea> lineas = new ArrayList<>();
        }

        // Agrupar registros por compra
        Map<Long, CompraSicar> grouped = new LinkedHashMap<>();

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selectCompras)) {
            while (rs.next()) {
                long com_id = rs.getLong("com_id");
                // Header fields are read only when a com_id is first seen, since every joined line
                // row repeats them. The LinkedHashMap keeps purchases in the com_id order of the
                // query, so local headers are created in SICAR order.
                CompraSicar sc = grouped.computeIfAbsent(com_id, k -> {
                    CompraSicar res = new CompraSicar();
                    res.id = com_id;
                    try {
                        res.folio = rs.getString("folio");
                    } catch (Exception e) {
                    }
                    try {
                        res.fecha = rs.getTimestamp("fecha");
                    } catch (Exception e) {
                    }
                    try {
                        res.proveedorId = rs.getInt("pro_id");
                    } catch (Exception e) {
                    }
                    try {
                        res.total = rs.getFloat("total");
                    } catch (Exception e) {
                    }
                    return res;
                });

                CompraSicarLinea ln = new CompraSicarLinea();
                ln.codigo = rs.getString("clave");
                ln.descripcion = rs.getString("descripcion");
                ln.cantidad = rs.getFloat("cantidad");
                ln.precio = rs.getFloat("precioCon");
                sc.lineas.add(ln);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al consultar compras en SICAR", e);
            throw new Exception("Error al leer compras de SICAR: " + e.getMessage(), e);
        }

        int countComprasInsertadas = 0;
        int countDetallesInsertados = 0;

        // Each grouped purchase is written separately; a purchase with no lines is skipped.
        for (CompraSicar sc : grouped.values()) {
            if (sc.lineas.isEmpty())
                continue;

            // A non-positive header total is replaced by the sum of quantity times unit price over
            // the lines. A purchase still at zero or below after that is skipped.
            float tot = sc.total;
            if (tot <= 0) {
                for (CompraSicarLinea vd : sc.lineas) {
                    tot += (vd.cantidad * vd.precio);
                }
            }
            if (tot <= 0)
                continue;

            int localComId;
            // A purchase that already has a marker reuses its local id, so only its details may
            // still be added. A new one is inserted as a paid cash purchase in till 1 by employee
            // 1, with the total as both paid and due, and with the marker and folio in the
            // comment.
            if (comprasImportadas.containsKey(sc.id)) {
                localComId = comprasImportadas.get(sc.id);
            } else {
                int proId = supBySicarMap.getOrDefault(sc.proveedorId, 1);
                // A missing SICAR date is replaced by the current time at import.
                String fechaStr = (sc.fecha != null) ? dfC.format(sc.fecha) : dfC.format(new java.util.Date());
                String folioStr = (sc.folio != null && !sc.folio.trim().isEmpty()) ? " (FOLIO " + sc.folio.trim() + ")" : "";

                // Insertar en tabla compra
                String insComp = "INSERT INTO compra (id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) "
                        + "VALUES (1, " + proId + ", 1, '" + fechaStr + "', " + tot + ", " + tot + ", 'PAGADO', 'CONTADO', '"
                        + (("SICAR_COMPRA_" + sc.id + folioStr).replace("'", "''")) + "', 0, 'EFECTIVO', 0, 0, 0, 0)";
                con.executeStatement(insComp);

                // The new header's id is read back as the highest compra id right after the
                // insert. If it is not positive, the purchase's lines are skipped and it is not
                // marked.
                localComId = con.maxId("compra");
                if (localComId <= 0)
                    continue;

                comprasImportadas.put(sc.id, localComId);
                countComprasInsertadas++;
            }

            // Verificar si ya tiene detalles para evitar duplicarlos en reimportaciones
            boolean yaTieneDet = false;
            // The detail check is per local purchase: if any line exists, none are added, so a
            // rerun never duplicates lines but also never completes a partly written purchase.
            try {
                List<String[]> existingDet = con.queryRowsWithParams(
                        "SELECT 1 FROM detalle_compra WHERE id_compra = " + localComId + " LIMIT 1", null);
                if (!existingDet.isEmpty())
                    yaTieneDet = true;
            } catch (Exception ignore) {
            }

            if (!yaTieneDet) {
                for (CompraSicarLinea vd : sc.lineas) {
                    // An empty or unknown code gives -1, which sends the lookup to the description
                    // map and then to the fallback product.
                    int proId = prodByCode.getOrDefault(AppUtils.normalizeCode(vd.codigo), -1);
                    if (proId <= 0 && vd.descripcion != null) {
                        proId = prodByDesc.getOrDefault(vd.descripcion.trim().toUpperCase(), -1);
                    }
                    if (proId <= 0)
                        proId = fallbackProId;

                    // The line total is quantity times unit price, written as both sub_importe and
                    // importe with no tax, discount or IEPS. For example, 3 times 15.50 gives
                    // 46.5. Every line is stored as presentation PIEZA with quantity per
                    // presentation 1.
                    float lineBase = vd.cantidad * vd.precio;

                    String insDet = "INSERT INTO detalle_compra (id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad) "
                            + "VALUES (" + proId + ", " + localComId + ", 0, " + vd.cantidad + ", " + vd.precio + ", "
                            + lineBase + ", 0, 0, 0, 'PIEZA', " + lineBase + ", 'COMPRADO', 1, 0, 0)";
                    con.executeStatement(insDet);
                    countDetallesInsertados++;
                }
            }
        }

        try {
            // Borrar cualquier compra con comentario SICAR_COMPRA_ que haya quedado sin detalles
            String delEmpty = "DELETE FROM compra WHERE comentario LIKE '%SICAR_COMPRA_%' AND id NOT IN (SELECT DISTINCT id_compra FROM detalle_compra WHERE id_compra IS NOT NULL)";
            // Marked purchases that ended up with no detail rows, such as a header whose line
            // inserts all failed, are deleted so the next run recreates them from scratch. The
            // subquery excludes null id_compra values so the NOT IN comparison still matches.
            con.executeStatement(delEmpty);
        } catch (Exception ignore) {
        }

        // The counts cover only headers and lines created in this run, not purchases that were
        // already marked.
        log.info(String.format("Importación de compras de SICAR finalizada: %d compras, %d renglones.",
                countComprasInsertadas, countDetallesInsertados));
    }

    // -----------------------------------------------------------------------
    // VENTAS, CRÉDITOS CLIENTE Y ABONOS CLIENTE
    // -----------------------------------------------------------------------

    /**
     * Importa ventas, detalle de artículos vendidos, abonos y saldo de cliente
     * desde SICAR.
     * Tablas SICAR: ticket, venta, detallev, ventatipopago, tipopago,
     * creditocliente, abonocliente
     * Ordena por ven_id y verifica duplicados a través de la referencia
     * SICAR_VENTA_ en el comentario.
     * 
     * @param conn Conexión activa con la BD de SICAR.
     * @throws Exception si ocurre fallo de lectura o inserción.
     */
    public static void importSales(Connection conn) throws Exception {
        // Runs ten numbered steps: fallback product, product maps, client map, payment method map,
        // credits with their payments, already imported sales, sale headers, sale lines, credit
        // payments and client balances. Headers must be inserted before lines and payments,
        // because both later steps look up the local sale id in ventasImportadas. Only a failure
        // in the header step is rethrown; the other steps log or ignore their errors.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de ventas, créditos y abonos de SICAR...");

        // --- 1. PRODUCTO RESPALDO (fallback) ---
        int fallbackProId = 1;
        // The fallback product is chosen exactly as in the purchase import: a VARIOS or GENERICO
        // product, else the lowest id, else 1.
        try {
            List<String[]> tops = con.queryRowsWithParams(
                    "SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1",
                    null);
            if (!tops.isEmpty()) {
                fallbackProId = Integer.parseInt(tops.get(0)[0]);
            } else {
                List<String[]> first = con.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!first.isEmpty())
                    fallbackProId = Integer.parseInt(first.get(0)[0]);
            }
        } catch (Exception ignore) {
        }

        // --- 2. CARGAR MAPEO DE PRODUCTOS DE DESTINO ---
        Map<String, Integer> prodByCode = new HashMap<>();
        Map<String, Integer> prodByDesc = new HashMap<>();
        // Alternate codes load after main codes, so they win when the same normalized code appears
        // in both.
        try {
            List<String[]> prods = con.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] r : prods) {
                int id = Integer.parseInt(r[0]);
                String cod = r[1];
                String d = r[2];
                if (cod != null && !cod.trim().isEmpty())
                    prodByCode.put(AppUtils.normalizeCode(cod), id);
                if (d != null && !d.trim().isEmpty())
                    prodByDesc.put(d.trim().toUpperCase(), id);
            }
            List<String[]> altCodes = con.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] r : altCodes) {
                int id = Integer.parseInt(r[0]);
                String cod = r[1];
                if (cod != null && !cod.trim().isEmpty())
                    prodByCode.put(AppUtils.normalizeCode(cod), id);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar catálogo local para mapeo de ventas SICAR: " + e.getMessage());
        }

        // --- 3. CARGAR CLIENTES DE DESTINO (por nombre) ---
        Map<Integer, Integer> cliMap = new HashMap<>();
        // SICAR client 1 maps straight to local client 1. Other SICAR clients map through their
        // normalized uppercased name to the first local cliente with that name, and unmatched ones
        // later fall back to 1.
        cliMap.put(1, 1);
        try {
            String sqlCli = "SELECT cli_id, nombre FROM cliente";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlCli)) {
                while (rs.next()) {
                    int cli_id = rs.getInt("cli_id");
                    String nom = rs.getString("nombre");
                    if (nom != null && !nom.trim().isEmpty()) {
                        String clean = AppUtils.normalizeText(nom.trim()).toUpperCase();
                        List<String[]> localRes = con.selectByColumn("cliente", "nombre", clean);
                        if (!localRes.isEmpty()) {
                            cliMap.put(cli_id, Integer.parseInt(localRes.get(0)[0]));
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // --- 4. CARGAR MAPEOS DE TIPO DE PAGO ---
        // ventatipopago(ven_id, tpa_id, total) + tipopago(tpa_id, nombre, abr)
        Map<Long, String> formaPagoMap = new HashMap<>();
        try {
            // Rows are sorted by payment amount, largest first, and only the first row per sale is
            // kept, so each sale takes the method of its largest payment. For example, 300 paid by
            // card plus 50 in cash gives TARJETA.
            String sqlTP = "SELECT vtp.ven_id, tp.nombre, tp.abr FROM ventatipopago vtp "
                    + "LEFT JOIN tipopago tp ON vtp.tpa_id = tp.tpa_id "
                    + "ORDER BY vtp.total DESC";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlTP)) {
                while (rs.next()) {
                    long venId = rs.getLong("ven_id");
                    if (formaPagoMap.containsKey(venId))
                        continue;
                    String abr = rs.getString("abr");
                    String nom = rs.getString("nombre");
                    String abrUp = (abr != null) ? abr.trim().toUpperCase() : "";
                    String nomUp = (nom != null) ? nom.trim().toUpperCase() : "";
                    String fPago = "EFECTIVO";
                    // The abbreviation or a keyword in the name picks the method, tested in this
                    // order, so a type matching both credit and card becomes CREDITO. Anything
                    // unrecognized stays EFECTIVO.
                    if ("C".equals(abrUp) || nomUp.contains("CREDITO")) {
                        fPago = "CREDITO";
                    } else if ("TC".equals(abrUp) || "TD".equals(abrUp) || nomUp.contains("TARJETA")) {
                        fPago = "TARJETA";
                    } else if ("TR".equals(abrUp) || nomUp.contains("TRANSFER")) {
                        fPago = "TRANSFERENCIA";
                    } else if ("V".equals(abrUp) || nomUp.contains("VALE")) {
                        fPago = "VALES";
                    } else if ("CH".equals(abrUp) || nomUp.contains("CHEQUE")) {
                        fPago = "CHEQUE";
                    }
                    formaPagoMap.put(venId, fPago);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar tipos de pago de SICAR: " + e.getMessage());
        }

        // --- 5. CARGAR MAPEO DE CRÉDITOS Y ABONOS ---
        // creditocliente(ccl_id, ven_id, cli_id, total, status)
        // abonocliente(acl_id, ccl_id, fecha, total, status)
        class CrediAbCliRecord {
            long aclId;
            Timestamp fecha;
            float total;
        }
        // Method-local holders for one SICAR credit with its attached payments (CrediCliRecord)
        // and one payment (CrediAbCliRecord), used to derive the pending balance and the payment
        // rows.
        class CrediCliRecord {
            long cclId;
            long venId;
            int cliId;
            float total;
            List<CrediAbCliRecord> abonos = new ArrayList<>();
        }

        // Credits are indexed both by sale id, to find the credit of a sale, and by credit id, to
        // attach payments. If two credits share a sale id, the one read later replaces the earlier
        // in the sale index.
        Map<Long, CrediCliRecord> creditsByVenId = new HashMap<>();
        Map<Long, CrediCliRecord> creditsByCclId = new HashMap<>();

        try {
            String sqlCrd = "SELECT ccl_id, ven_id, cli_id, total, status FROM creditocliente";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlCrd)) {
                while (rs.next()) {
                    long cclId = rs.getLong("ccl_id");
                    long venId = rs.getLong("ven_id");
                    int cliId = rs.getInt("cli_id");
                    float total = rs.getFloat("total");

                    CrediCliRecord rec = new CrediCliRecord();
                    rec.cclId = cclId;
                    rec.venId = venId;
                    rec.cliId = cliId;
                    rec.total = total;
                    creditsByVenId.put(venId, rec);
                    creditsByCclId.put(cclId, rec);
                }
            }

            // Only payments with status 1 or null are loaded, ordered by date, and only those
            // whose credit was read are kept. Payments of unknown credits are dropped, and a
            // failure here leaves credits without payments.
            String sqlAb = "SELECT acl_id, ccl_id, fecha, total, status FROM abonocliente WHERE status = 1 OR status IS NULL ORDER BY fecha ASC";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlAb)) {
                while (rs.next()) {
                    long cclId = rs.getLong("ccl_id");
                    CrediCliRecord rec = creditsByCclId.get(cclId);
                    if (rec != null) {
                        CrediAbCliRecord ab = new CrediAbCliRecord();
                        ab.aclId = rs.getLong("acl_id");
                        ab.fecha = rs.getTimestamp("fecha");
                        ab.total = rs.getFloat("total");
                        rec.abonos.add(ab);
                    }
                }
            }

        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar créditos y abonos de SICAR: " + e.getMessage());
        }

        // --- 6. CARGAR VENTAS YA IMPORTADAS ---
        // Mapeo ven_id de SICAR -> id de venta local
        Map<Long, Integer> ventasImportadas = new HashMap<>();
        try {
            List<String[]> comps = con.queryRowsWithParams(
                    "SELECT id, comentario FROM venta WHERE comentario LIKE '%SICAR_VENTA_%'", null);
            for (String[] r : comps) {
                int id = Integer.parseInt(r[0]);
                String comentario = r[1];
                if (comentario != null) {
                    int p = comentario.indexOf("SICAR_VENTA_");
                    if (p != -1) {
                        // 12 is the length of SICAR_VENTA_. The digits up to the first non-digit
                        // are the SICAR sale id, so "SICAR_VENTA_88 (TICKET 12)" gives 88.
                        String suf = comentario.substring(p + 12).trim();
                        String numStr = suf.split("[^0-9]")[0];
                        if (!numStr.isEmpty()) {
                            try {
                                ventasImportadas.put(Long.parseLong(numStr), id);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // --- 7. CONSULTAR VENTAS DE SICAR ORDENADAS POR ven_id ---
        String selVentas = "SELECT v.ven_id, v.fecha, v.subtotal, v.descuento, v.total, v.cambio, v.status, v.comentario, v.tic_id, "
                + "COALESCE(t.cli_id, 1) AS cli_id "
                + "FROM venta v "
                + "LEFT JOIN ticket t ON v.tic_id = t.tic_id "
                + "WHERE (v.total > 0 OR v.status = 0) "
                + "  AND EXISTS (SELECT 1 FROM detallev d WHERE d.ven_id = v.ven_id) "
                + "ORDER BY v.ven_id ASC";

        java.text.SimpleDateFormat dfV = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int countVentas = 0;

        // The query keeps sales with a positive total or status 0 that have at least one detail
        // line, in ven_id order. The client comes from the ticket, and is 1 when the sale has no
        // ticket.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selVentas)) {
            while (rs.next()) {
                long venId = rs.getLong("ven_id");

                // Evitar duplicados (si ya fue importada)
                if (ventasImportadas.containsKey(venId))
                    continue;

                float total = rs.getFloat("total");
                int statusSicar = rs.getInt("status");
                // Las canceladas (status 0) se incluyen aunque su total sea 0
                if (total <= 0 && statusSicar != 0)
                    continue;

                // Status 0 marks a cancelled sale, which is imported with zero paid and zero
                // pending.
                boolean isCancelada = (statusSicar == 0);
                int cliIdSicar = rs.getInt("cli_id");

                // Verificar si pertenece a un crédito para asumir el cliente correcto
                CrediCliRecord crdRec = creditsByVenId.get(venId);
                // When the sale belongs to a credit and the ticket gave no client or client 1, the
                // credit's client is used instead, so credit sales land on the debtor.
                if (crdRec != null && crdRec.cliId > 0 && cliIdSicar <= 1) {
                    cliIdSicar = crdRec.cliId;
                }

                // A SICAR client with no local match falls back to local client 1.
                int localCliId = cliMap.getOrDefault(cliIdSicar, 1);
                String fPago = formaPagoMap.getOrDefault(venId, "EFECTIVO");
                // Any credit record forces CREDITO, whatever the largest payment type was.
                if (crdRec != null)
                    fPago = "CREDITO";

                // Payments are summed only for sales with a credit record; for cash sales abonos
                // stays 0.
                float abonos = 0;
                if (crdRec != null) {
                    for (CrediAbCliRecord ab : crdRec.abonos)
                        abonos += ab.total;
                }

                // venta.estado: CANCELADO, PAGADO, PENDIENTE
                // venta.tipo: CONTADO, CREDITO

                String estadoVenta;
                String tipoVenta;
                float montoPagado;
                float totalPagar;
                float pendiente;

                // A cancelled sale keeps its total due but records nothing paid and nothing
                // pending. Its type is CREDITO if it had a credit or a credit payment method.
                if (isCancelada) {
                    estadoVenta = "CANCELADO";
                    tipoVenta = (crdRec != null || "CREDITO".equals(fPago)) ? "CREDITO" : "CONTADO";
                    montoPagado = 0;
                    totalPagar = total;
                    pendiente = 0;
                } else {
                    // Without a credit record or credit payment method, the sale is paid in full:
                    // paid equals total and pending is 0.
                    if (crdRec == null && !"CREDITO".equals(fPago)) {
                        // CONTADO
                        tipoVenta = "CONTADO";
                        totalPagar = total;
                        pendiente = 0;
                        montoPagado = total;
                        estadoVenta = "PAGADO";
                    } else {
                        // CREDITO
                        tipoVenta = "CREDITO";
                        // Pending is the credit total minus the summed payments, floored at 0;
                        // paid is the sale total minus pending, also floored at 0. For example, a
                        // credit of 500 with payments of 200 and 100 gives pending 200 and paid
                        // 300, so the sale is PENDIENTE. A credit-method sale without a credit
                        // record has pending equal to its total and paid 0.
                        float creditoTotalOriginal = (crdRec != null) ? crdRec.total : total;
                        pendiente = Math.max(0f, creditoTotalOriginal - abonos);
                        // total_pagar = total de la venta; monto_pagado = total menos lo pendiente
                        totalPagar = total;
                        montoPagado = Math.max(0f, total - pendiente);
                        // The 0.001 tolerance absorbs float rounding, so a credit paid exactly off
                        // is marked PAGADO rather than left PENDIENTE by a tiny remainder.
                        estadoVenta = (pendiente <= 0.001f) ? "PAGADO" : "PENDIENTE";
                    }
                }

                // A sale without a date is stored with the current time at import.
                String fechaVentaStr = (rs.getTimestamp("fecha") != null)
                        ? dfV.format(rs.getTimestamp("fecha"))
                        : dfV.format(new java.util.Date());

                long ticId = rs.getLong("tic_id");
                // The marker carries the SICAR sale id and, when there is one, the ticket id. The
                // next run parses only the digits right after SICAR_VENTA_.
                String comentarioOrigen = "SICAR_VENTA_" + venId
                        + ((ticId > 0) ? " (TICKET " + ticId + ")" : "");

                String insVenta = "INSERT INTO venta "
                        + "(id_caja, id_cliente, id_empleado, id_medico, fecha, monto_pagado, total_pagar, "
                        + "estado, tipo, comentario, pendiente, forma_pago, is_envase_pendiente, "
                        + "is_ruta, status_ruta, is_app) "
                        + "VALUES (1, " + localCliId + ", 1, 1, '" + fechaVentaStr + "', " + montoPagado + ", " + totalPagar + ", "
                        + "'" + estadoVenta + "', '" + tipoVenta + "', '"
                        + comentarioOrigen.replace("'", "''") + "', " + pendiente + ", "
                        + "'" + fPago + "', 0, 0, 'ENTREGADO', 0)";
                con.executeStatement(insVenta);

                // The new sale's id is read back as the highest venta id. When it is not positive,
                // the sale is neither counted nor mapped, so its lines and payments are skipped.
                int localVenId = con.maxId("venta");
                if (localVenId <= 0)
                    continue;

                ventasImportadas.put(venId, localVenId);
                countVentas++;
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al importar ventas de SICAR", e);
            throw new Exception("Error al leer/insertar ventas de SICAR: " + e.getMessage(), e);
        }

        // --- 8. IMPORTAR RENGLONES DE VENTA ---
        // Ventas locales cuyos detalles ya fueron insertados
        java.util.Set<Integer> ventasConDetalles = new java.util.HashSet<>();
        // Local sales that already have any detail row are skipped entirely in the line pass, so
        // rerunning the import does not duplicate lines.
        try {
            List<String[]> distinct = con.queryRowsWithParams(
                    "SELECT DISTINCT id_venta FROM detalle_venta", null);
            for (String[] r : distinct) ventasConDetalles.add(Integer.parseInt(r[0]));
        } catch (Exception ignore) {}

        String selDet = "SELECT d.ven_id, d.art_id, d.clave, d.descripcion, d.cantidad, "
                + "d.precioCon, d.importeCon, d.precioCompra, d.descTotal "
                + "FROM detallev d ORDER BY d.ven_id ASC";

        int countLines = 0;
        // Lines are read for all SICAR sales, ordered by sale, and kept only for sales mapped in
        // ventasImportadas, whether imported in this run or an earlier one, and still without
        // local details.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selDet)) {
            while (rs.next()) {
                long venId = rs.getLong("ven_id");
                Integer localVenId = ventasImportadas.get(venId);
                if (localVenId == null) continue;
                if (ventasConDetalles.contains(localVenId)) continue;

                String codigo = rs.getString("clave");
                // The description column is read only when the code lookup misses; a product found
                // by neither falls back to fallbackProId.
                Integer proId = prodByCode.get(AppUtils.normalizeCode(codigo));
                String descripcion;
                if (proId == null && (descripcion = rs.getString("descripcion")) != null) {
                    proId = prodByDesc.get(descripcion.trim().toUpperCase());
                }
                if (proId == null) proId = fallbackProId;

                float cant = rs.getFloat("cantidad");
                float pre = rs.getFloat("precioCon");
                float imp = rs.getFloat("importeCon");
                float pcosto = rs.getFloat("precioCompra");
                // Profit is the line amount minus unit cost times quantity, floored at 0. For
                // example, 2 units sold for 60 with cost 18 each give 60 − 36 = 24.
                float gan = Math.max(0f, imp - (pcosto * cant));

                String insDet = "INSERT INTO detalle_venta "
                        + "(id_producto, id_venta, cantidad, precio_venta, importe, ganancia, "
                        + "presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) "
                        + "VALUES (" + proId + ", " + localVenId + ", " + cant + ", " + pre + ", "
                        + imp + ", " + gan + ", "
                        + "'PIEZA', 'VENDIDO', 1, 0, " + rs.getFloat("descTotal") + ", 0)";
                con.executeStatement(insDet);
                countLines++;
            }
        } catch (Exception e) {
            // A failure here is logged and not rethrown, so some imported sales may keep no lines
            // until a later run adds them.
            log.log(Level.WARNING, "Error al importar renglones de venta de SICAR: " + e.getMessage());
        }

        // --- 9. IMPORTAR ABONOS (venta_pagos) ---
        int countAbonos = 0;

        // Payments are written for every mapped sale whose credit has payments, including sales
        // imported in earlier runs.
        for (Map.Entry<Long, Integer> entry : ventasImportadas.entrySet()) {
            long venId = entry.getKey();
            int localVenId = entry.getValue();

            CrediCliRecord crdRec = creditsByVenId.get(venId);
            if (crdRec == null || crdRec.abonos.isEmpty()) continue;

            // Registrar cada abono histórico
            Map<Float, Integer> vistos = new HashMap<>();
            // The n-th payment of a given amount is inserted only while fewer than n local
            // payments with that exact amount exist for the sale. For example, with two payments
            // of 100 and one already stored, the first is skipped (count 1 ≥ 1) and the second
            // inserted (count 1 < 2).
            for (CrediAbCliRecord ab : crdRec.abonos) {
                String fechaAbStr = (ab.fecha != null)
                        ? dfV.format(ab.fecha)
                        : dfV.format(new java.util.Date());

                // Evitar abono duplicado por monto y venta_id
                int ocurrencia = vistos.merge(ab.total, 1, Integer::sum);
                List<String[]> existAb = con.queryRowsWithParams(
                        "SELECT COUNT(*) FROM venta_pagos WHERE id_venta = " + localVenId + " AND monto_abonado = " + ab.total,
                        null);
                if (!existAb.isEmpty() && existAb.get(0)[0] != null
                        && AppUtils.toFloat(existAb.get(0)[0]) >= ocurrencia) continue;

                // Each payment is stored in till 1 by employee 1 with pending 0, a fixed receipt
                // type and a comment naming SICAR as its source.
                String insAbono = "INSERT INTO venta_pagos "
                        + "(id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) "
                        + "VALUES (1, " + localVenId + ", 1, '" + fechaAbStr + "', " + ab.total + ", "
                        + "0, 'TÍCKET', 'ABONO IMPORTADO DE SICAR', 'ABONO')";
                con.executeStatement(insAbono);
                countAbonos++;
            }
        }

        // --- 10. RECALCULAR SALDO DE CLIENTES ---
        try {
            // Every client's saldo except client 1 is reset to the sum of pending amounts of its
            // PENDIENTE sales, or 0 with none. This includes clients that were not part of the
            // import.
            String recalculaSaldos = "UPDATE cliente SET saldo = "
                    + "COALESCE((SELECT SUM(v.pendiente) FROM venta v "
                    + "WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) "
                    + "WHERE id > 1";
            con.executeStatement(recalculaSaldos);
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + e.getMessage());
        }

        String msg = String.format(
                "Importación de SICAR finalizada: %d ventas, %d partidas, %d abonos.",
                countVentas, countLines, countAbonos);
        log.info(msg);
    }

    // -----------------------------------------------------------------------
    // MOVIMIENTOS DE CAJA
    // -----------------------------------------------------------------------

    /**
     * Importa movimientos de caja (entradas y salidas en efectivo).
     * Tabla SICAR: movimiento (mov_id, ven_id, com_id, apr_id, acl_id, cor_id, tipo, total, comentario)
     * Se omiten los movimientos ligados a ventas, compras, abonos y
     * aportaciones.
     * Columna tipo: 2 = SALIDA, cualquier otro valor = ENTRADA.
     * 
     * @param conn Conexión activa con SICAR.
     */
    public static void importCashMovements(Connection conn) {
        // Copies SICAR cash movements that are not tied to a sale, purchase, payment or
        // contribution into caja_movimiento, marked with SICAR_MOV_<mov_id>. Movements already
        // marked and those with a total of zero or less are skipped. Errors are logged and never
        // rethrown.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de movimientos de caja de SICAR...");

        // Mapear movimientos ya importados (guardando el mov_id de SICAR en comentario)
        java.util.Set<Long> movImportados = new java.util.HashSet<>();
        try {
            List<String[]> ls = con.queryRowsWithParams(
                    "SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%SICAR_MOV_%'", null);
            for (String[] r : ls) {
                if (r[0] != null) {
                    int p = r[0].indexOf("SICAR_MOV_");
                    if (p != -1) {
                        // 10 is the length of SICAR_MOV_. The digits up to the first non-digit
                        // give the SICAR movement id.
                        String s = r[0].substring(p + 10).split("[^0-9]")[0];
                        if (!s.isEmpty()) {
                            try {
                                movImportados.add(Long.parseLong(s));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        // Excluir movimientos ligados a ventas, compras, abonos y aportaciones
        String selMov = "SELECT m.mov_id, m.total, m.comentario, m.tipo, cc.fecha "
                + "FROM movimiento m "
                + "LEFT JOIN cortecaja cc ON m.cor_id = cc.cor_id "
                + "WHERE (m.ven_id IS NULL OR m.ven_id = 0) "
                + "  AND (m.com_id IS NULL OR m.com_id = 0) "
                + "  AND (m.acl_id IS NULL OR m.acl_id = 0) "
                + "  AND (m.apr_id IS NULL OR m.apr_id = 0) "
                + "ORDER BY m.mov_id ASC";

        java.text.SimpleDateFormat dfMC = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int contMov = 0;

        // The movement date comes from its cash cut through the LEFT JOIN; a movement without a
        // cut, or with a null cut date, is stored with the current time.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selMov)) {
            while (rs.next()) {
                long movId = rs.getLong("mov_id");
                if (movImportados.contains(movId))
                    continue;

                float total = rs.getFloat("total");
                if (total <= 0)
                    continue;

                int tipo = rs.getInt("tipo");
                // Type 2 becomes SALIDA; every other type, including 0 from SQL NULL, becomes
                // ENTRADA.
                String movimiento = (tipo == 2) ? "SALIDA" : "ENTRADA";

                Timestamp fh = null;
                try { fh = rs.getTimestamp("fecha"); } catch (Exception ignore2) {}
                String fechaStr = (fh != null) ? dfMC.format(fh) : dfMC.format(new java.util.Date());

                String coment = rs.getString("comentario");
                if (coment == null) coment = "";
                coment = coment.trim();

                String comentarioOrigen = "SICAR_MOV_" + movId;
                // The description is the SICAR comment, or a default text chosen by direction when
                // it is blank. Initial and final balance are stored as 0, and the marker goes in
                // the comment column.
                String insMov = "INSERT INTO caja_movimiento "
                        + "(id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, "
                        + "descripcion, saldo_final, comentario, comprobante) "
                        + "VALUES (1, 1, '" + fechaStr + "', 0, '" + movimiento + "', " + total + ", "
                        + "'" + (coment.isEmpty() ? (tipo == 2 ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO") : coment).replace("'", "''") + "', "
                        + "0, '" + comentarioOrigen + "', 'NINGUNO')";
                con.executeStatement(insMov);
                contMov++;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar movimientos de caja de SICAR: " + e.getMessage());
        }

        String msg = String.format("Importación de movimientos de caja de SICAR finalizada: %d movimientos.", contMov);
        log.info(msg);
    }

    // -----------------------------------------------------------------------
    // CORTES DE CAJA
    // -----------------------------------------------------------------------

    /**
     * Importa el historial de cortes de caja.
     * Tabla SICAR: cortecaja (cor_id, fecha, contado, calculado, diferencia, retiro)
     * 
     * @param conn Conexión activa con SICAR.
     */
    public static void importCashCuts(Connection conn) {
        // Inserts each SICAR cash cut not yet marked with SICAR_CORTE_<cor_id> into caja_corte.
        // The calculated amount becomes the expected balance, the counted amount becomes both
        // counted and final balance, and the initial balance is 0.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de cortes de caja de SICAR...");

        // 12 is the length of SICAR_CORTE_. The digits after it give the SICAR cut id already
        // imported.
        java.util.Set<Long> cortesImportadas = new java.util.HashSet<>();
        try {
            List<String[]> ls = con.queryRowsWithParams(
                    "SELECT comentario FROM caja_corte WHERE comentario LIKE '%SICAR_CORTE_%'", null);
            for (String[] r : ls) {
                if (r[0] != null) {
                    int p = r[0].indexOf("SICAR_CORTE_");
                    if (p != -1) {
                        String s = r[0].substring(p + 12).split("[^0-9]")[0];
                        if (!s.isEmpty()) {
                            try {
                                cortesImportadas.add(Long.parseLong(s));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        String selCorte = "SELECT cor_id, fecha, contado, calculado, diferencia, retiro "
                + "FROM cortecaja ORDER BY cor_id ASC";

        java.text.SimpleDateFormat dfCorte = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int contCor = 0;

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selCorte)) {
            while (rs.next()) {
                long corId = rs.getLong("cor_id");
                if (cortesImportadas.contains(corId))
                    continue;

                Timestamp fh = rs.getTimestamp("fecha");
                String fechaStr = (fh != null) ? dfCorte.format(fh) : dfCorte.format(new java.util.Date());

                float contado = rs.getFloat("contado");
                float calculado = rs.getFloat("calculado");
                float ddif = rs.getFloat("diferencia");
                float retiro = 0;
                // retiro is read in its own try; a failure leaves 0, although the column is also
                // part of the SELECT.
                try { retiro = rs.getFloat("retiro"); } catch (Exception ignore2) {}

                String comentarioOrigen = "SICAR_CORTE_" + corId;
                String insCorte = "INSERT INTO caja_corte "
                        + "(id_caja, id_empleado, fecha, saldo_inicial, saldo_esperado, saldo_contado, "
                        + "saldo_diferencia, saldo_retirado, saldo_final, comentario) "
                        + "VALUES (1, 1, '" + fechaStr + "', 0, " + calculado + ", " + contado + ", "
                        + ddif + ", " + retiro + ", " + contado + ", '" + comentarioOrigen + "')";
                con.executeStatement(insCorte);
                contCor++;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar cortes de caja de SICAR: " + e.getMessage());
        }

        String msg = String.format("Importación de cortes de caja de SICAR finalizada: %d cortes.", contCor);
        log.info(msg);
    }

    // -----------------------------------------------------------------------
    // USUARIOS (EMPLEADOS)
    // -----------------------------------------------------------------------

    /**
     * Importa el listado de usuarios del sistema de SICAR y los registra como
     * empleados locales.
     * Tabla SICAR: usuario (usu_id, nombre, telefono, celular, usuario, password, status)
     *
     * @param conn Conexión activa con SICAR.
     */
    public static void importUsers(Connection conn) {
        // SICAR users whose status is not -1 and who have a login name become local employees when
        // no employee has that uppercased login. Each new employee gets a permissions row with
        // every module set. Existing employees are not changed.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de usuarios/cajeros de SICAR...");

        // Se omiten los usuarios con status -1
        String selUsr = "SELECT usu_id, nombre, telefono, celular, usuario, password, status "
                + "FROM usuario WHERE status != -1 ORDER BY usu_id ASC";

        int contUsr = 0;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selUsr)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                String loginNom = rs.getString("usuario");
                String clave = rs.getString("password");
                String tel = "";
                // The mobile number is used when telefono is null or empty; a null result is
                // turned into an empty string further down.
                try { tel = rs.getString("telefono"); if (tel == null || tel.isEmpty()) tel = rs.getString("celular"); } catch (Exception ignore2) {}

                // The login name is the matching key, so users without one are skipped.
                if (loginNom == null || loginNom.trim().isEmpty()) continue;
                loginNom = loginNom.trim().toUpperCase();

                // A user without a display name takes the login name instead.
                if (nombre == null || nombre.trim().isEmpty()) {
                    nombre = loginNom;
                }

                String nombreLimpio = AppUtils.normalizeText(nombre.trim()).toUpperCase();
                // Separar nombre y apellido
                String nomFull = nombreLimpio;
                String ape = "";
                // The text before the first space is the first name and the rest is the surname.
                // For example, JUAN CARLOS RUIZ gives JUAN and CARLOS RUIZ, and a single word
                // leaves the surname empty.
                int spIdx = nombreLimpio.indexOf(' ');
                if (spIdx > 0) {
                    nomFull = nombreLimpio.substring(0, spIdx).trim();
                    ape = nombreLimpio.substring(spIdx + 1).trim();
                }

                // A blank SICAR password is replaced by a fixed default access code, so every
                // imported employee has a non-empty one.
                if (clave == null || clave.trim().isEmpty()) {
                    clave = "12345";
                }
                if (tel == null) tel = "";

                // Revisar si el empleado ya existe (por usuario)
                List<String[]> exEmp = con.selectByColumn("empleado", "usuario", loginNom);
                if (exEmp.isEmpty()) {
                    String insEmp = "INSERT INTO empleado (nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo) "
                            + "VALUES ('" + nomFull.replace("'", "''") + "', '" + ape.replace("'", "''") + "', "
                            + "'" + tel.replace("'", "''") + "', '', '" + loginNom.replace("'", "''") + "', "
                            + "'" + clave.replace("'", "''") + "', 1)";
                    con.executeStatement(insEmp);

                    // The new employee's id is read back as the highest empleado id. Permissions
                    // are inserted and the user counted only when that id is positive.
                    int locEmpId = con.maxId("empleado");
                    if (locEmpId > 0) {
                        String permisosCompletos = "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7) "
                                + "VALUES (" + locEmpId + ", '1111', '1111', '1111', '1111', '1111', '1111', '11111')";
                        con.executeStatement(permisosCompletos);
                        contUsr++;
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar usuarios de SICAR: " + e.getMessage());
        }

        String msg = String.format("Importación de usuarios de SICAR finalizada: %d usuarios.", contUsr);
        log.info(msg);
    }

    // -----------------------------------------------------------------------
    // LOTES DE CADUCIDAD
    // -----------------------------------------------------------------------

    /**
     * Importa lotes con número y fecha de caducidad desde SICAR.
     * Tabla SICAR: lote (lot_id, art_id, numLote, fechaCad, exisActual)
     * 
     * @param conn Conexión activa con SICAR.
     */
    public static void importLots(Connection conn) {
        // Maps each SICAR lot with a lot number to a local product through its article code, then
        // inserts a lote_caducidad row or updates the existing one for the same product and lot
        // number. It also marks the product as lot-tracked. Errors are logged and the method
        // returns normally.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de lotes y fechas de caducidad de SICAR...");

        // Mapear productos locales por código (barcode o clave alterna)
        java.util.Map<String, Integer> prodMap = new java.util.HashMap<>();
        // Main barcodes are loaded first; clave_alterna values are added only where no main code
        // already uses the same normalized key.
        try {
            List<String[]> prodsByCode = con.queryRowsWithParams(
                    "SELECT id, codigo_barras FROM producto", null);
            for (String[] r : prodsByCode) {
                if (r[0] != null && r[1] != null && !r[1].trim().isEmpty()) {
                    prodMap.put(AppUtils.normalizeCode(r[1].trim()), Integer.parseInt(r[0]));
                }
            }
            List<String[]> prodsAlt = con.queryRowsWithParams(
                    "SELECT id, clave_alterna FROM producto WHERE clave_alterna IS NOT NULL AND clave_alterna != ''", null);
            for (String[] r : prodsAlt) {
                if (r[0] != null && r[1] != null && !r[1].trim().isEmpty()) {
                    String kc = AppUtils.normalizeCode(r[1].trim());
                    if (!prodMap.containsKey(kc)) {
                        prodMap.put(kc, Integer.parseInt(r[0]));
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al cargar mapa de productos para lotes: " + e.getMessage());
        }

        String selLote = "SELECT l.lot_id, l.numLote, l.fechaCad, l.exisActual, "
                + "a.clave FROM lote l "
                + "INNER JOIN articulo a ON l.art_id = a.art_id "
                + "WHERE l.numLote IS NOT NULL AND l.numLote != '' "
                + "ORDER BY l.lot_id ASC";

        java.text.SimpleDateFormat dfLot = new java.text.SimpleDateFormat("yyyy-MM-dd");
        int contLot = 0;

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selLote)) {
            while (rs.next()) {
                String claveSrc = rs.getString("clave");
                if (claveSrc == null || claveSrc.trim().isEmpty()) continue;

                // Lots of articles with no matching local product are skipped, so products must be
                // imported first.
                Integer proId = prodMap.get(AppUtils.normalizeCode(claveSrc));
                if (proId == null || proId <= 0) continue;

                String numLote = rs.getString("numLote");
                if (numLote == null || numLote.trim().isEmpty()) continue;
                numLote = numLote.trim();

                java.sql.Date fCad = rs.getDate("fechaCad");
                // A lot without an expiry date gets 2099-12-31, so it still has a date and sorts
                // after every real one.
                String fCadStr = (fCad != null) ? dfLot.format(fCad) : "2099-12-31";

                float exis = rs.getFloat("exisActual");

                // Verificar que no exista ya el lote para este producto
                List<String[]> existente = con.queryRowsWithParams(
                        "SELECT id FROM lote_caducidad WHERE id_producto = " + proId
                        + " AND lote = '" + numLote.replace("'", "''") + "'", null);

                // Only new lots are counted. An existing lot has its final stock and expiry date
                // overwritten with SICAR's values.
                if (existente.isEmpty()) {
                    LoteCaducidad lc = new LoteCaducidad(proId, numLote, fCadStr, exis, "PIEZA");
                    lc.insert();
                    contLot++;
                } else {
                    // Actualizar existencia del lote
                    con.executeStatement("UPDATE lote_caducidad SET existencia_final = "
                            + exis + ", fecha_caducidad = '" + fCadStr
                            + "' WHERE id = " + existente.get(0)[0]);
                }

                // Activar flag lote/caducidad en el producto
                con.executeStatement("UPDATE producto SET is_lote_caducidad = 1 WHERE id = " + proId);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar lotes de SICAR: " + e.getMessage());
        }

        String msg = String.format("Importación de lotes de SICAR finalizada: %d lotes.", contLot);
        log.info(msg);
    }

    // -----------------------------------------------------------------------
    // COTIZACIONES
    // -----------------------------------------------------------------------

    /**
     * Importa cotizaciones y sus partidas desde SICAR.
     * Tablas SICAR: cotizacion (cot_id, fecha, total, subtotal, status, cli_id),
     *               detallecot (cot_id, clave, descripcion, cantidad, precioCon, importeCon, descTotal)
     * 
     * @param conn Conexión activa con SICAR.
     */
    public static void importQuotes(Connection conn) {
        // Imports quotes in two passes: first the headers not yet marked with SICAR_COT_<cot_id>,
        // then the lines of the quotes inserted in this run. Clients match by RFC or name and
        // otherwise use 1; products match by main barcode only, otherwise product 1. Errors are
        // logged per pass.
        DatabaseConnectionManager con = DatabaseConnectionManager.getInstance();
        Logger log = Logger.getLogger(SicarImporter.class.getName());
        log.info("Iniciando importación de cotizaciones de SICAR...");

        // Mapear cotizaciones ya importadas
        java.util.Set<Long> cotImportadas = new java.util.HashSet<>();
        try {
            List<String[]> ls = con.queryRowsWithParams(
                    "SELECT comentario FROM cotizacion WHERE comentario LIKE '%SICAR_COT_%'", null);
            for (String[] r : ls) {
                if (r[0] != null) {
                    int p = r[0].indexOf("SICAR_COT_");
                    if (p != -1) {
                        // 10 is the length of SICAR_COT_. The digits after it give the SICAR quote
                        // id already imported.
                        String s = r[0].substring(p + 10).split("[^0-9]")[0];
                        if (!s.isEmpty()) {
                            try {
                                cotImportadas.add(Long.parseLong(s));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        // Mapear clientes por RFC o nombre para asignar id_cliente correcto
        java.util.Map<Long, Integer> cliSicarMap = new java.util.HashMap<>();
        // Each SICAR client is matched by RFC first, except for the value XAXX010101000, and then
        // by normalized uppercased name. Unmatched clients are left out of the map and their
        // quotes use client 1.
        try {
            String sqlCli = "SELECT cli_id, rfc, nombre FROM cliente";
            try (Statement stCli = conn.createStatement(); ResultSet rsCli = stCli.executeQuery(sqlCli)) {
                while (rsCli.next()) {
                    long cli_id = rsCli.getLong("cli_id");
                    String rfcVal = rsCli.getString("rfc");
                    String nomVal = rsCli.getString("nombre");
                    Integer locId = null;
                    if (rfcVal != null && !rfcVal.trim().isEmpty() && !rfcVal.trim().equalsIgnoreCase("XAXX010101000")) {
                        List<String[]> exR = con.selectByColumn("cliente", "rfc", rfcVal.trim().toUpperCase());
                        if (!exR.isEmpty()) locId = Integer.parseInt(exR.get(0)[0]);
                    }
                    if (locId == null && nomVal != null && !nomVal.trim().isEmpty()) {
                        List<String[]> exN = con.selectByColumn("cliente", "nombre", AppUtils.normalizeText(nomVal.trim()).toUpperCase());
                        if (!exN.isEmpty()) locId = Integer.parseInt(exN.get(0)[0]);
                    }
                    if (locId != null) cliSicarMap.put(cli_id, locId);
                }
            }
        } catch (Exception ignore) {}

        // Mapear productos locales
        java.util.Map<String, Integer> prodCodMap = new java.util.HashMap<>();
        // Only main barcodes are mapped; unlike purchases and sales, quotes use neither alternate
        // codes nor descriptions.
        try {
            List<String[]> prodsList = con.queryRowsWithParams(
                    "SELECT id, codigo_barras FROM producto", null);
            for (String[] r : prodsList) {
                if (r[0] != null && r[1] != null && !r[1].trim().isEmpty()) {
                    prodCodMap.put(AppUtils.normalizeCode(r[1].trim()), Integer.parseInt(r[0]));
                }
            }
        } catch (Exception ignore) {}

        String selCot = "SELECT cot_id, fecha, total, subtotal, status, cli_id "
                + "FROM cotizacion ORDER BY cot_id ASC";

        // Quote dates are stored without time, and the expiry date is set equal to the quote date.
        java.text.SimpleDateFormat dfCot = new java.text.SimpleDateFormat("yyyy-MM-dd");
        int contCot = 0;
        java.util.Map<Long, Integer> cotMapSicarLocal = new java.util.HashMap<>();

        // Primer paso: insertar encabezados de cotizaciones
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(selCot)) {
            while (rs.next()) {
                long cotId = rs.getLong("cot_id");
                if (cotImportadas.contains(cotId)) continue;

                java.sql.Date fec = rs.getDate("fecha");
                String fecStr = (fec != null) ? dfCot.format(fec) : dfCot.format(new java.util.Date());

                float tot = rs.getFloat("total");
                long cliIdSicar = rs.getLong("cli_id");
                // SICAR client ids without a local match become local client 1.
                int cliLoc = cliSicarMap.getOrDefault(cliIdSicar, 1);

                String coment = "SICAR_COT_" + cotId;
                // La fecha de expiración se registra igual a la fecha de la cotización
                String insCot = "INSERT INTO cotizacion (id_cliente, id_empleado, fecha, total_pagar, comentario, fecha_expiracion, visible) "
                        + "VALUES (" + cliLoc + ", 1, '" + fecStr + "', " + tot + ", '"
                        + coment + "', '" + fecStr + "', 1)";
                con.executeStatement(insCot);
                // The new quote's id is read back as the highest cotizacion id and mapped from the
                // SICAR id, so the second pass can attach lines to it.
                int locCotId = con.maxId("cotizacion");
                if (locCotId > 0) {
                    cotMapSicarLocal.put(cotId, locCotId);
                    contCot++;
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al importar encabezados de cotización de SICAR: " + e.getMessage());
        }

        // Segundo paso: insertar partidas de cotizaciones
        if (!cotMapSicarLocal.isEmpty()) {
            // This pass runs only when quotes were inserted in this run, so quotes imported
            // earlier never get lines added on a rerun.
            int contCotDet = 0;
            String selDetCot = "SELECT cot_id, clave, descripcion, cantidad, precioCon, importeCon, descTotal "
                    + "FROM detallecot ORDER BY cot_id ASC";
            try (Statement stDet = conn.createStatement(); ResultSet rsDet = stDet.executeQuery(selDetCot)) {
                while (rsDet.next()) {
                    long cotIdSic = rsDet.getLong("cot_id");
                    Integer locCot = cotMapSicarLocal.get(cotIdSic);
                    if (locCot == null) continue;

                    String clv = rsDet.getString("clave");
                    Integer proId = null;
                    if (clv != null && !clv.trim().isEmpty()) {
                        proId = prodCodMap.get(AppUtils.normalizeCode(clv));
                    }
                    // A line with no code or an unknown code goes to product 1, not to a
                    // VARIOS-style fallback like the sales import uses.
                    if (proId == null || proId <= 0) proId = 1; // fallback

                    float cnt = rsDet.getFloat("cantidad");
                    float precio = rsDet.getFloat("precioCon");
                    float imp = rsDet.getFloat("importeCon");
                    float desc = 0;
                    try { desc = rsDet.getFloat("descTotal"); } catch (Exception ignore) {}

                    // Each line is stored as presentation PIEZA with quantity per presentation 1
                    // and profit 0, keeping SICAR's quantity, price, amount and discount.
                    String insDet = "INSERT INTO detalle_cotizacion "
                            + "(id_producto, id_cotizacion, cantidad, precio, importe, ganancia, presentacion, cantidad_presentacion, descuento) "
                            + "VALUES (" + proId + ", " + locCot + ", " + cnt + ", " + precio + ", "
                            + imp + ", 0, 'PIEZA', 1, " + desc + ")";
                    con.executeStatement(insDet);
                    contCotDet++;
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error al importar partidas de cotización de SICAR: " + e.getMessage());
            }
            log.info(String.format("Partidas de cotizaciones de SICAR importadas: %d partidas.", contCotDet));
        }

        String msg = String.format("Importación de cotizaciones de SICAR finalizada: %d cotizaciones.", contCot);
        log.info(msg);
    }
}
