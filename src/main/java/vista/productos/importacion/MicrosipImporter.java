/*
 * Copies catalog data from a Firebird database into the application's own database, which is
 * reached through the shared DatabaseConnectionManager instance. A caller first obtains a source
 * Connection from openMicrosipConnection and passes it to the import methods; each method reads
 * one source table and inserts only rows whose trimmed, upper-cased name or barcode is not already
 * present locally. importProducts reads the classification list once at its start, so it can match
 * line names only if importLines has already run; unmatched lines fall back to classification id
 * 1. The line, supplier and customer imports log any failure and return, while importProducts
 * passes SQLException to its caller.
 */
package vista.productos.importacion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import modelo.producto.Producto;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;

public class MicrosipImporter {
    private static final Logger logger = Logger.getLogger(MicrosipImporter.class.getName());

    public static Connection openMicrosipConnection(String host, String user, String password) throws SQLException {
        String u = (user != null && !user.isEmpty()) ? user : "SYSDBA";
        String p = (password != null && !password.isEmpty()) ? password : "masterkey";
        // A plain "host:port" also contains ':' and enters this branch, but since no such file
        // exists it still falls through to the remote URL below.
        if (host != null && (host.endsWith(".fdb") || host.endsWith(".FDB") || host.contains(":") || host.contains("\\") || host.contains("/"))) {
            File f = new File(host);
            if (f.exists()) {
                try {
                    String localUrl = "jdbc:firebirdsql://localhost:3050/" + f.getAbsolutePath() + "?charSet=utf-8";
                    return DriverManager.getConnection(localUrl, u, p);
                } catch (Exception serviceEx) {
                    logger.log(Level.INFO, "Servicio Firebird no disponible para Microsip, intentando modo embebido local: " + serviceEx.getMessage());
                    String userHome = System.getProperty("user.home");
                    File tmpDir = new File(userHome, ".isypos" + File.separator + "db_tmp");
                    if (!tmpDir.exists()) tmpDir.mkdirs();
                    File tmpDb = new File(tmpDir, f.getName());
                    try {
                        // A failed copy is ignored on purpose, so a copy left by an earlier run
                        // can still be opened; if none exists the connection below fails.
                        Files.copy(f.toPath(), tmpDb.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception copyEx) {
                        // Si falla la copia se intenta abrir la copia temporal que ya exista
                    }
                    
                    // Must be set before getConnection so the embedded driver can load its native
                    // library from the bundled directory.
                    System.setProperty("jna.library.path", AppUtils.isWindows() ? "data\\Firebird-2.5" : "data/Firebird-2.5");
                    String localUrlEmb = "jdbc:firebirdsql:local:" + tmpDb.getAbsolutePath() + "?charSet=utf-8";
                    return DriverManager.getConnection(localUrlEmb, u, p);
                }
            }
        }
        String url = "jdbc:firebirdsql://" + host + ":3050/C:/Microsip datos/ARTICULOS.FDB?charSet=utf-8";
        return DriverManager.getConnection(url, u, p);
    }

    /**
     * Any exception ends the loop and is only logged; lines handled before the failure stay in
     * place.
     */
    public static void importLines(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String query = "SELECT NOMBRE FROM LINEAS_ARTICULOS";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String nombre = rs.getString("NOMBRE");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    // Names are compared after trimming and upper-casing, so "ferreteria " and
                    // "FERRETERIA" count as one line and only the first is used.
                    ArrayList<String[]> existentes = db.selectByColumn("clasificacion", "descripcion", nombre);
                    if (existentes.isEmpty()) {
                        new Classification(nombre);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar líneas de Microsip: " + e.getMessage());
        }
    }

    /**
     * The supplier name is the key that prevents duplicates; the tax id is kept only as text in
     * the comment column.
     */
    public static void importSuppliers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String query = "SELECT NOMBRE, RFC_CURP FROM PROVEEDORES";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String nombre = rs.getString("NOMBRE");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    ArrayList<String[]> existentes = db.selectByColumn("proveedor", "nombre", nombre);
                    if (existentes.isEmpty()) {
                        String rfc = "";
                        // A missing tax-id column or a null value both become an empty string, so
                        // the comment then reads "RFC: ".
                        try { rfc = rs.getString("RFC_CURP"); } catch (Exception ex) {}
                        if (rfc == null) rfc = "";
                        // Single quotes are doubled to stay inside the SQL literal, so a name such
                        // as O'HARA is written as 'O''HARA'.
                        String q = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" +
                                    nombre.replace("'", "''") + "', '', '', 'RFC: " + rfc.replace("'", "''") + "')";
                        db.executeStatement(q);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar proveedores de Microsip: " + e.getMessage());
        }
    }

    public static void importCustomers(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Credit limit and credit days default to zero when they cannot be read, and the days are
        // stored only in the comment text.
        String query = "SELECT NOMBRE, RFC_CURP, LIMITE_CREDITO, DIAS_CREDITO FROM CLIENTES";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String nombre = rs.getString("NOMBRE");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    nombre = nombre.trim().toUpperCase();
                    ArrayList<String[]> existentes = db.selectByColumn("cliente", "nombre", nombre);
                    if (existentes.isEmpty()) {
                        String rfc = "";
                        try { rfc = rs.getString("RFC_CURP"); } catch (Exception ex) {}
                        if (rfc == null) rfc = "";
                        float limite = 0;
                        try { limite = rs.getFloat("LIMITE_CREDITO"); } catch (Exception ex) {}
                        int diasCredito = 0;
                        try { diasCredito = rs.getInt("DIAS_CREDITO"); } catch (Exception ex) {}

                        String q = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) " +
                                   "VALUES ('" + nombre.replace("'", "''") + "', '', '', 0, '', 'RFC: " + rfc.replace("'", "''") + " | Días: " + diasCredito + "', 1, 0, " + limite + ", " + (limite <= 0 ? 1 : 0) + ", 0)";
                        db.executeStatement(q);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar clientes de Microsip: " + e.getMessage());
        }
    }

    /**
     * unidadDefecto is used only when the source row has no unit; if it is also blank, "PIEZA"
     * applies.
     */
    public static void importProducts(Connection conn, String unidadDefecto) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Loaded once before the loop, so classifications created later in this call are not seen
        // by the matching below.
        List<Classification> classifications = new Classification().findAllDistinct();
        
        // The query fills gaps: the code falls back to the article id, the line to GENERAL, and
        // the cost to the average, then the last cost, then 1.0. Only list 1 supplies the price,
        // and an article with several keys yields one row per key, each imported under its own
        // barcode.
        String query = "SELECT " +
            "a.ARTICULO_ID, a.NOMBRE, " +
            "COALESCE(c.CLAVE_ARTICULO, CAST(a.ARTICULO_ID AS VARCHAR(30))) AS CODIGO, " +
            "COALESCE(l.NOMBRE, 'GENERAL') AS LINEA, " +
            "COALESCE(a.COSTO_PROMEDIO, COALESCE(a.COSTO_ULTIMO, 1.0)) AS COSTO, " +
            "COALESCE(a.UNIDAD_VENTA, 'PIEZA') AS UNIDAD, " +
            "p.PRECIO AS PRECIO1 " +
            "FROM ARTICULOS a " +
            "LEFT JOIN CLAVES_ARTICULOS c ON a.ARTICULO_ID = c.ARTICULO_ID " +
            "LEFT JOIN LINEAS_ARTICULOS l ON a.LINEA_ARTICULO_ID = l.LINEA_ARTICULO_ID " +
            "LEFT JOIN PRECIOS_ARTICULOS p ON a.ARTICULO_ID = p.ARTICULO_ID AND p.PRECIO_EMPRESA_ID = 1 " +
            "WHERE a.ESTATUS = 'A' OR a.ESTATUS IS NULL";

        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String codigoRaw = rs.getString("CODIGO");
                String nombre = rs.getString("NOMBRE");
                String barras = AppUtils.normalizeBarcode(codigoRaw);
                // Rows with no usable barcode after normalization, or with no name, are skipped
                // and do not count as errors.
                if (barras.isEmpty() || nombre == null || nombre.trim().isEmpty()) continue;
                
                nombre = nombre.trim().toUpperCase();
                
                // Clasificacion
                String linea = rs.getString("LINEA");
                int idClass = 1; // clasificación por defecto
                if (linea != null && !linea.trim().isEmpty()) {
                    for (Classification cls : classifications) {
                        // The first classification whose description equals the trimmed line,
                        // ignoring case, wins; with no match the product stays in classification
                        // 1.
                        if (cls.getDescripcion().equalsIgnoreCase(linea.trim())) {
                            idClass = cls.getId();
                            break;
                        }
                    }
                }
                
                float costo = 0;
                try { costo = rs.getFloat("COSTO"); } catch(Exception ex) {}
                // A cost of zero or below, or one that cannot be read, becomes 1.0 so prices
                // derived from it are never zero.
                if (costo <= 0) costo = 1.0f;
                
                String unidadTmp = "";
                try { unidadTmp = rs.getString("UNIDAD"); } catch (Exception ex) {}
                String finalUnidadFinal = (unidadTmp != null && !unidadTmp.trim().isEmpty()) ? unidadTmp.trim().toUpperCase() : (unidadDefecto != null && !unidadDefecto.isEmpty()) ? unidadDefecto : "PIEZA";
                
                Producto p;
                int idInsertado = 0;
                ArrayList<String[]> existentes = db.selectByColumn("producto", "codigo_barras", barras);
                if (existentes.isEmpty()) {
                    p = new Producto(barras, "", new Marca(1, ""), new Classification(idClass, ""), nombre, 0f, costo, 5f, false, "", false, 10f, AppUtils.currentTimestamp(), false, true, false, 0, false, false, false, false, false, 1, "", "", false, false, 0f, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                    idInsertado = p.insert();
                } else {
                    // Assumes the first column of the matching row is the product id. Existing
                    // products only get a new purchase cost and timestamp; their name and
                    // classification are left as they are.
                    idInsertado = Integer.parseInt(existentes.get(0)[0]);
                    db.executeStatement("UPDATE producto SET precio_compra = " + costo + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idInsertado);
                }
                
                // If the insert yields no positive id, no purchase or sale price is written for
                // that row.
                if (idInsertado > 0) {
                    ArrayList<String[]> pc = db.selectByColumn("precio_compra", "id_producto", "" + idInsertado);
                    // A purchase-price row is added only when the product has none, so an existing
                    // one keeps its old cost even though the product row was updated above.
                    if (pc.isEmpty()) {
                        PrecioCompra pCompra = new PrecioCompra(idInsertado, 1, finalUnidadFinal, costo, 1f, 0f, 0f, 0f);
                        pCompra.insert();
                    }
                    
                    // Precio venta
                    float pVenta = 0;
                    try { pVenta = rs.getFloat("PRECIO1"); } catch(Exception ex) {}
                    // Without a list price, sale price is cost plus 25 percent: a cost of 8.0
                    // gives 10.0.
                    if (pVenta <= 0) pVenta = costo * 1.25f;
                    
                    // Sale prices are keyed by product and unit, so the same product with a
                    // different unit gets a separate presentation instead of an update.
                    ArrayList<String[]> pv = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idInsertado + " AND tipo = '" + finalUnidadFinal.replace("'","''") + "'", null);
                    if (pv.isEmpty()) {
                        ProductoPresentacion presentacion = new ProductoPresentacion(idInsertado, 1, finalUnidadFinal, pVenta, 1f, false, false, 0f);
                        presentacion.insert();
                    } else {
                        db.executeStatement("UPDATE precio_venta SET precio = " + pVenta + " WHERE id_producto = " + idInsertado + " AND tipo = '" + finalUnidadFinal.replace("'","''") + "'");
                    }
                }
            }
        }
    }
}
