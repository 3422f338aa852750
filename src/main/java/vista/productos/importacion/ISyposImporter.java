/*
 * Copies data from a remote iSypos database into the local database, which is reached through the
 * DatabaseConnectionManager singleton. connect opens the remote MariaDB connection, and hasSchema
 * tells whether it holds a producto table. The import methods each read one remote table and add
 * only the rows that are missing locally, matched by a trimmed, upper-cased name, description or
 * barcode. importProductos first maps remote catalog ids to local ids through mapCatalog, then
 * inserts or updates each product and copies its purchase prices, sale presentations and extra
 * barcodes. Most failures are logged and swallowed, so an import can finish with only part of the
 * data.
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
 * Lee un respaldo iSypos remoto e importa sus datos a la base local.
 */
public class ISyposImporter {

    private static final Logger logger = Logger.getLogger(ISyposImporter.class.getName());

    public static Connection connect(String host, String port, String databaseOrBackupName,
            String user, String password) throws SQLException {
        String h = valueOrDefault(host, "localhost");
        String p = valueOrDefault(port, "3306");
        String schema = databaseOrBackupName != null ? databaseOrBackupName.trim() : "isypos";
        String u = valueOrDefault(user, "admin");
        String pass = password != null ? password : "admin";

        try {
            // A failed driver load is ignored, so DriverManager must find the driver on its own,
            // and getConnection throws SQLException when it can't.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (Exception ignored) {
        }

        // The timeouts are in milliseconds: a 2 second limit to connect and a 3 second limit on
        // each socket read, so an unreachable or stalled server fails fast.
        String url = "jdbc:mariadb://" + h + ":" + p
                + (schema.isEmpty() ? "" : "/" + schema)
                + "?useSSL=false&allowPublicKeyRetrieval=true"
                + "&connectTimeout=2000&socketTimeout=3000";
        return DriverManager.getConnection(url, u, pass);
    }

    /**
     * Detecta si la BD tiene el esquema de un respaldo iSypos (tabla producto/PRODUCTO).
     */
    public static boolean hasSchema(Connection remoteConn) {
        // With no connection there is nothing to check, so the answer is simply false instead of
        // an exception.
        if (remoteConn == null) return false;
        try {
            DatabaseMetaData meta = remoteConn.getMetaData();
            String catalog = remoteConn.getCatalog();
            // The table name is looked up in lower case and then in upper case, because metadata
            // name matching can be case sensitive depending on the server.
            try (ResultSet rs = meta.getTables(catalog, null, "producto", new String[]{"TABLE"})) {
                if (rs.next()) return true;
            }
            try (ResultSet rs = meta.getTables(catalog, null, "PRODUCTO", new String[]{"TABLE"})) {
                if (rs.next()) return true;
            }
            // When metadata finds neither name, a query that runs without error still proves the
            // table exists. An exception on the lower-case name moves on to the upper-case one,
            // and if both fail the method returns false.
            try (Statement stmt = remoteConn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("SELECT 1 FROM producto LIMIT 1")) {
                    if (rs != null) rs.close();
                }
                return true;
            } catch (Exception ex) {
                try (Statement stmt = remoteConn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery("SELECT 1 FROM PRODUCTO LIMIT 1")) {
                        if (rs != null) rs.close();
                    }
                    return true;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            // This catch only sees failures from getMetaData, getCatalog or the metadata lookups;
            // failures of the probe queries are handled above.
            logger.log(Level.FINE, "No se pudo verificar esquema iSypos: {0}", ex.getMessage());
        }
        return false;
    }

    /**
     * Clasificacion and marca are imported in separate try blocks, so an error in the first table
     * doesn't stop the second. Blank descriptions are skipped and the rest are trimmed and
     * upper-cased before the local lookup. The new Classification or Marca object isn't kept, so
     * whatever its constructor does is the whole effect of importing a row.
     */
    public static void importCatalogs(Connection remoteConn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        try (Statement stmt = remoteConn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT descripcion FROM clasificacion")) {
            while (rs.next()) {
                String desc = rs.getString("descripcion");
                if (desc != null && !desc.isBlank()) {
                    String u = desc.trim().toUpperCase();
                    if (db.selectByColumn("clasificacion", "descripcion", u).isEmpty()) {
                        new Classification(u);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar clasificaciones de iSypos: " + ex.getMessage());
        }

        try (Statement stmt = remoteConn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT descripcion FROM marca")) {
            while (rs.next()) {
                String desc = rs.getString("descripcion");
                if (desc != null && !desc.isBlank()) {
                    String u = desc.trim().toUpperCase();
                    if (db.selectByColumn("marca", "descripcion", u).isEmpty()) {
                        new Marca(u);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar marcas de iSypos: " + ex.getMessage());
        }
    }

    /**
     * Suppliers are keyed by their upper-cased name, and a name that already exists locally is
     * skipped. The whole loop shares one try, so an error stops the remaining rows, but rows
     * already inserted stay.
     */
    public static void importProveedores(Connection remoteConn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, telefono, email, comentario FROM proveedor";
        try (Statement stmt = remoteConn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre == null || nombre.isBlank()) continue;
                nombre = nombre.trim().toUpperCase();
                if (!db.selectByColumn("proveedor", "nombre", nombre).isEmpty()) {
                    continue;
                }
                // A null phone, email or comment becomes an empty string, so the INSERT always
                // gets a quoted literal for it.
                String tel = trimOrEmpty(rs.getString("telefono"));
                String email = trimOrEmpty(rs.getString("email"));
                String comentario = trimOrEmpty(rs.getString("comentario"));
                String ins = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                        + escapeSql(nombre) + "', '" + escapeSql(email) + "', '"
                        + escapeSql(tel) + "', '" + escapeSql(comentario) + "')";
                db.executeStatement(ins);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar proveedores de iSypos: " + ex.getMessage());
        }
    }

    public static void importClientes(Connection remoteConn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT nombre, telefono, email, direccion, comentario, saldo, puntos, "
                + "limite_credito, limite_credito_ilimitado, habilitar_puntos, rfc FROM cliente";
        try (Statement stmt = remoteConn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("nombre");
                if (nombre == null || nombre.isBlank()) continue;
                nombre = nombre.trim().toUpperCase();
                // Generic walk-in customer records are left out, whether or not the name carries
                // the accented Ú.
                if (nombre.contains("PUBLICO EN GENERAL") || nombre.contains("P\u00daBLICO EN GENERAL")) {
                    continue;
                }
                if (!db.selectByColumn("cliente", "nombre", nombre).isEmpty()) {
                    continue;
                }
                String tel = trimOrEmpty(rs.getString("telefono"));
                String email = trimOrEmpty(rs.getString("email"));
                String direccion = trimOrEmpty(rs.getString("direccion"));
                String comentario = trimOrEmpty(rs.getString("comentario"));
                String rfc = trimOrEmpty(rs.getString("rfc"));
                // An empty rfc is replaced by a fixed default value, so the column is never stored
                // blank.
                if (rfc.isEmpty()) rfc = "XAXX010101000";
                // getFloat turns SQL NULL or a read error into 0, so a missing balance, points or
                // credit limit imports as 0.
                float saldo = getFloat(rs, "saldo");
                float puntos = getFloat(rs, "puntos");
                float limite = getFloat(rs, "limite_credito");
                // The boolean flags are written as the integers 1 and 0 inside the SQL text.
                int limiteIlim = rs.getBoolean("limite_credito_ilimitado") ? 1 : 0;
                int habPuntos = rs.getBoolean("habilitar_puntos") ? 1 : 0;
                // Every imported client gets id_zona 1. The float values go in unquoted through
                // Float.toString, so 12.5 is written as 12.5.
                String ins = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, "
                        + "id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos, rfc) VALUES ('"
                        + escapeSql(nombre) + "', '" + escapeSql(tel) + "', '" + escapeSql(email) + "', "
                        + saldo + ", '" + escapeSql(direccion) + "', '" + escapeSql(comentario)
                        + "', 1, " + puntos + ", " + limite + ", " + limiteIlim + ", " + habPuntos
                        + ", '" + escapeSql(rfc) + "')";
                db.executeStatement(ins);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al importar clientes de iSypos: " + ex.getMessage());
        }
    }

    /**
     * @param tipoGranelRecomendado tipo usado cuando un precio remoto no trae uno (PIEZA si está en blanco)
     */
    public static void importProductos(Connection remoteConn, String tipoGranelRecomendado) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Both maps are built before the product loop. mapCatalog also creates any missing local
        // catalog entries, so importCatalogs doesn't have to run first.
        Map<Integer, Integer> claseRemotaACentral = mapCatalog(remoteConn, db, "clasificacion");
        Map<Integer, Integer> marcaRemotaACentral = mapCatalog(remoteConn, db, "marca");
        // tipoGranelRecomendado must not be null, because isBlank is called on it directly.
        String tipoGranel = tipoGranelRecomendado.isBlank() ? "PIEZA" : tipoGranelRecomendado;

        String sql = "SELECT id, codigo_barras, clave_alterna, id_marca, id_clasificacion, descripcion, "
                + "existencia, precio_compra, existencia_minima, visible, acceso_directo, ruta_img, "
                + "granel, existencia_maxima, is_servicio, is_paquete, clave_sat, ubicacion, puntos "
                + "FROM producto";

        // This try has no catch. A failure of the main product query, or a runtime error outside
        // the nested blocks, such as a parse error, ends the whole import and reaches the caller.
        try (Statement stmt = remoteConn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int remoteId = rs.getInt("id");
                // A product with no barcode gets a synthetic one built from its remote id, for
                // example ISY42 for id 42. Importing it again then finds the same local row.
                String codigo = AppUtils.normalizeBarcode(trimOrEmpty(rs.getString("codigo_barras")));
                if (codigo.isEmpty()) {
                    codigo = "ISY" + remoteId;
                }

                String descripcion = trimOrEmpty(rs.getString("descripcion"));
                // A product with no description is skipped before anything is written, so its
                // prices and codes are skipped as well.
                if (descripcion.trim().isEmpty()) continue;
                descripcion = descripcion.trim().toUpperCase();

                // A remote catalog id that isn't in the map, including the 0 that getInt returns
                // for NULL, falls back to local id 1.
                int idClase = claseRemotaACentral.getOrDefault(rs.getInt("id_clasificacion"), 1);
                int idMarca = marcaRemotaACentral.getOrDefault(rs.getInt("id_marca"), 1);
                float precioCompra = getFloat(rs, "precio_compra");
                // Values that are zero or negative are replaced: the purchase price by 1, the
                // minimum stock by 5 and the maximum stock by 10.
                if (precioCompra <= 0) precioCompra = 1f;
                float existencia = getFloat(rs, "existencia");
                float stockMin = getFloat(rs, "existencia_minima");
                if (stockMin <= 0) stockMin = 5f;
                float stockMax = getFloat(rs, "existencia_maxima");
                if (stockMax <= 0) stockMax = 10f;

                // Each flag is read in its own try, so a read error leaves that flag at its
                // default. visible defaults to true and the others default to false.
                boolean visible = true;
                try { visible = rs.getBoolean("visible"); } catch (Exception ignored) {}
                boolean granel = false;
                try { granel = rs.getBoolean("granel"); } catch (Exception ignored) {}
                boolean accesoDirecto = false;
                try { accesoDirecto = rs.getBoolean("acceso_directo"); } catch (Exception ignored) {}
                boolean isServicio = false;
                try { isServicio = rs.getBoolean("is_servicio"); } catch (Exception ignored) {}
                boolean isPaquete = false;
                try { isPaquete = rs.getBoolean("is_paquete"); } catch (Exception ignored) {}

                String alterna = trimOrEmpty(rs.getString("clave_alterna"));
                String rutaImg = trimOrEmpty(rs.getString("ruta_img"));
                String claveSat = trimOrEmpty(rs.getString("clave_sat"));
                String ubicacion = trimOrEmpty(rs.getString("ubicacion"));
                float puntos = getFloat(rs, "puntos");

                int idCentral;
                // Products are matched by barcode only. A new product is inserted and its id comes
                // from insert. For an existing product, the first match's first column is taken as
                // its id, and only existencia and precio_compra are overwritten.
                ArrayList<String[]> existentes = db.selectByColumn("producto", "codigo_barras", codigo);
                if (existentes.isEmpty()) {
                    Producto nuevo = new Producto(codigo, alterna, new Marca(idMarca, ""),
                            new Classification(idClase, ""), descripcion, existencia, precioCompra,
                            stockMin, accesoDirecto, rutaImg, granel, stockMax, AppUtils.currentDate(),
                            false, visible, false, 0, isPaquete, isServicio, false, false, false,
                            1, "", "", false, false, 0f, claveSat, ubicacion, puntos, "", false,
                            0, 0, 0, 0, 0, 0, 0, false);
                    idCentral = nuevo.insert();
                } else {
                    idCentral = Integer.parseInt(existentes.get(0)[0]);
                    db.executeStatement("UPDATE producto SET existencia = " + existencia
                            + ", precio_compra = " + precioCompra
                            + " WHERE id = " + idCentral);
                }
                // A local id of zero or less means there is no usable row, so prices and codes
                // aren't imported for this product.
                if (idCentral <= 0) continue;

                final float precioBD = precioCompra;
                final String tipoGranelBD = tipoGranel;
                final int idCentralBD = idCentral;

                // precio_compra remoto
                final int idRemotoBD = remoteId;
                // A purchase price row is inserted only while the local product has no
                // precio_compra row at all. On a fresh product the first usable remote row goes in
                // and the later ones are skipped, and importing again adds nothing. The supplier
                // id is always 1.
                try (Statement st = remoteConn.createStatement();
                        ResultSet rsPc = st.executeQuery(
                                "SELECT id_proveedor, tipo, precio, cantidad, iva, descuento, ieps FROM precio_compra WHERE id_producto = " + idRemotoBD)) {
                    boolean filas = false;
                    while (rsPc.next()) {
                        filas = true;
                        String tipo = trimOrEmpty(rsPc.getString("tipo"));
                        if (tipo.isEmpty()) tipo = tipoGranelBD;
                        float precio = getFloat(rsPc, "precio");
                        // A missing or non-positive remote price falls back to the product's
                        // purchase price, and a quantity of zero or less becomes 1.
                        if (precio <= 0) precio = precioBD;
                        float cant = getFloat(rsPc, "cantidad");
                        if (cant <= 0f) cant = 1f;
                        // Package spellings, matched without regard to case, with a quantity above
                        // 1 are renamed to PAQUETE/ plus the quantity. Whole numbers drop the
                        // decimals: 12.0 gives PAQUETE/12 and 2.5 gives PAQUETE/2.5.
                        if (cant > 1f && (tipo.equalsIgnoreCase("PQUETE") || tipo.equalsIgnoreCase("PAQUETE")
                                || tipo.equalsIgnoreCase("PQTE") || tipo.equalsIgnoreCase("PAQ"))) {
                            String cantTxt = (cant == (long) cant)
                                    ? String.format("%d", (long) cant) : String.format("%s", cant);
                            tipo = "PAQUETE/" + cantTxt;
                        }
                        ArrayList<String[]> pcExist = db.selectByColumn("precio_compra",
                                "id_producto", String.valueOf(idCentralBD));
                        if (pcExist.isEmpty()) {
                            PrecioCompra pc = new PrecioCompra(idCentralBD, 1, tipo, precio, cant,
                                    getFloat(rsPc, "iva"), getFloat(rsPc, "descuento"), getFloat(rsPc, "ieps"));
                            pc.insert();
                        }
                    }
                    // When the remote product has no purchase price rows, one default row is made
                    // from the bulk type, the product price, quantity 1 and zero taxes, unless a
                    // local row already exists.
                    if (!filas) {
                        ArrayList<String[]> pcExist = db.selectByColumn("precio_compra",
                                "id_producto", String.valueOf(idCentralBD));
                        if (pcExist.isEmpty()) {
                            PrecioCompra pc = new PrecioCompra(idCentralBD, 1, tipoGranelBD, precioBD, 1f, 0f, 0f, 0f);
                            pc.insert();
                        }
                    }
                } catch (Exception ex) {
                    // A failure here is only logged at FINE level, and the sale prices are still
                    // attempted.
                    logger.log(Level.FINE, "precio_compra iSypos: {0}", ex.getMessage());
                }

                // precio_venta remoto
                try (Statement st = remoteConn.createStatement();
                        ResultSet rsPv = st.executeQuery(
                                "SELECT orden, tipo, precio, cantidad, utilidad FROM precio_venta WHERE id_producto = " + idRemotoBD)) {
                    // Sale presentations are checked for duplicates by product and tipo together,
                    // unlike purchase prices. This lets several presentations per product be
                    // imported while each tipo is kept only once.
                    boolean filas = false;
                    while (rsPv.next()) {
                        filas = true;
                        String tipo = trimOrEmpty(rsPv.getString("tipo"));
                        if (tipo.isEmpty()) tipo = tipoGranelBD;
                        float precio = getFloat(rsPv, "precio");
                        if (precio <= 0) precio = precioBD;
                        float cant = getFloat(rsPv, "cantidad");
                        if (cant <= 0f) cant = 1f;
                        if (cant > 1f && (tipo.equalsIgnoreCase("PQUETE") || tipo.equalsIgnoreCase("PAQUETE")
                                || tipo.equalsIgnoreCase("PQTE") || tipo.equalsIgnoreCase("PAQ"))) {
                            String cantTxt = (cant == (long) cant)
                                    ? String.format("%d", (long) cant) : String.format("%s", cant);
                            tipo = "PAQUETE/" + cantTxt;
                        }
                        int orden = 1;
                        // orden stays 1 only when the read throws. A NULL orden comes back from
                        // getInt as 0.
                        try { orden = rsPv.getInt("orden"); } catch (Exception ignored) {}
                        if (db.queryRowsWithParams(
                                "SELECT * FROM precio_venta WHERE id_producto = ? AND tipo = ?",
                                List.of(String.valueOf(idCentralBD), trimOrEmpty(tipo))).isEmpty()) {
                            ProductoPresentacion pv = new ProductoPresentacion(idCentralBD, orden, tipo,
                                    precio, cant, false, false, getFloat(rsPv, "utilidad"));
                            pv.insert();
                        }
                    }
                    // With no remote sale rows, a single presentation is created from the bulk
                    // type and the purchase price, quantity 1 and zero utilidad, unless one with
                    // that type already exists.
                    if (!filas) {
                        if (db.queryRowsWithParams(
                                "SELECT * FROM precio_venta WHERE id_producto = ? AND tipo = ?",
                                List.of(String.valueOf(idCentralBD), trimOrEmpty(tipoGranelBD))).isEmpty()) {
                            ProductoPresentacion pv = new ProductoPresentacion(idCentralBD, 1, tipoGranelBD,
                                    precioBD, 1f, false, false, 0f);
                            pv.insert();
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.FINE, "precio_venta iSypos: {0}", ex.getMessage());
                }

                // códigos adicionales remotos
                try (Statement st = remoteConn.createStatement();
                        ResultSet rsPc = st.executeQuery(
                                "SELECT codigo, cantidad FROM producto_codigos WHERE id_producto = " + idRemotoBD)) {
                    // Extra barcodes are normalized like the main barcode, and empty ones are
                    // skipped. Duplicates are checked by product and code, and a quantity below 1
                    // is stored as 1. Errors in this block are dropped without logging.
                    while (rsPc.next()) {
                        String code = AppUtils.normalizeBarcode(trimOrEmpty(rsPc.getString("codigo")));
                        if (code.isEmpty()) continue;
                        int cantCod = 1;
                        try { cantCod = rsPc.getInt("cantidad"); } catch (Exception ignored) {}
                        if (db.queryRowsWithParams(
                                "SELECT * FROM producto_codigos WHERE id_producto = ? AND codigo = ?",
                                List.of(String.valueOf(idCentralBD), trimOrEmpty(code))).isEmpty()) {
                            String ins = "INSERT INTO producto_codigos (id_producto, codigo, cantidad) VALUES ("
                                    + idCentralBD + ", '" + escapeSql(code) + "', " + Math.max(1, cantCod) + ")";
                            db.executeStatement(ins);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds a map from remote catalog ids to local ids by matching upper-cased descriptions,
     * creating any local entry that is missing and then querying again to get its id. A blank
     * description, a failed id parse or an entry still not found after creation maps to 1. The
     * table name is put straight into the SQL and picks between Marca and Classification, so it is
     * only called with marca and clasificacion. On error, the entries mapped so far are returned,
     * and ids not in the map fall back to 1 in the caller.
     */
    private static Map<Integer, Integer> mapCatalog(Connection remoteConn, DatabaseConnectionManager db,
            String table) {
        Map<Integer, Integer> out = new HashMap<>();
        String sql = "SELECT id, descripcion FROM " + table;
        try (Statement stmt = remoteConn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int remoteId = rs.getInt("id");
                String desc = trimOrEmpty(rs.getString("descripcion"));
                if (desc.isEmpty()) {
                    out.put(remoteId, 1);
                    continue;
                }
                desc = desc.trim().toUpperCase();
                ArrayList<String[]> found = db.selectByColumn(table, "descripcion", desc);
                if (found.isEmpty()) {
                    if ("marca".equals(table)) {
                        new Marca(desc);
                    } else {
                        new Classification(desc);
                    }
                    found = db.selectByColumn(table, "descripcion", desc);
                }
                int central = 1;
                if (!found.isEmpty()) {
                    try { central = Integer.parseInt(found.get(0)[0]); } catch (Exception ignored) {}
                }
                out.put(remoteId, central);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "No se pudo mapear " + table + ": " + ex.getMessage());
        }
        return out;
    }

    /**
     * Returns the fallback for null or blank input and the trimmed value otherwise, so "  db1 "
     * becomes "db1".
     */
    private static String valueOrDefault(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        return value.trim();
    }

    /**
     * Turns null into an empty string so callers can chain string methods without null checks.
     */
    private static String trimOrEmpty(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Trims the value, then doubles backslashes and single quotes so it can sit inside a
     * single-quoted SQL literal. For example, O'Brien becomes O''Brien. Backslashes are handled
     * first so the quotes added afterwards aren't doubled again.
     */
    private static String escapeSql(String value) {
        return trimOrEmpty(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Any exception, such as a missing column or a value that can't be converted, gives 0. JDBC
     * also returns 0 for SQL NULL, so callers can't tell a missing value from a real zero.
     */
    private static float getFloat(ResultSet rs, String column) {
        try {
            return rs.getFloat(column);
        } catch (Exception ex) {
            return 0f;
        }
    }
}
