/*
 * Reads classification names and copies suppliers, customers and products from a Dollar Control /
 * Control de Negocios database file into the application's own database, reached through
 * DatabaseConnectionManager. abrirConexion opens the source file as Access or SQLite, and the
 * caller passes that connection to each import method; none of them close it. Suppliers and
 * customers are looked up by uppercased name, and products by barcode, before anything is
 * inserted. A rerun therefore skips existing suppliers and customers, but it overwrites the cost,
 * stock and sale prices of existing products. Product categories are matched against the
 * classifications loaded at the start of importarProductos.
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
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Importador de datos desde Dollar Control / Control de Negocios.
 * 
 * Lee la información desde archivos Access (.mdb / .accdb) o SQLite local.
 */
public class ImportadorDollarControl {

    private static final Logger LOG = Logger.getLogger(ImportadorDollarControl.class.getName());

    /**
     * Abre la conexión a la base de datos de Dollar Control.
     */
    public static Connection abrirConexion(String rutaArchivo) throws Exception {
        // A null or blank path is rejected before the file system is touched. A missing file
        // raises a plain Exception whose message shows the path as given, untrimmed.
        if (rutaArchivo == null || rutaArchivo.trim().isEmpty()) {
            throw new IllegalArgumentException("La ruta del archivo de base de datos de Dollar Control / Control de Negocios es requerida.");
        }
        File f = new File(rutaArchivo.trim());
        if (!f.exists()) {
            throw new Exception("El archivo de base de datos no existe: " + rutaArchivo);
        }

        // The extension is tested on the lowercased absolute path, so "DATOS.MDB" counts as
        // Access. Any other extension, or none at all, goes to the SQLite branch.
        String rutaAbs = f.getAbsolutePath().toLowerCase();
        if (rutaAbs.endsWith(".mdb") || rutaAbs.endsWith(".accdb")) {
            // Archivo Access (.mdb / .accdb) vía UCanAccess
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
            // The memory=false option makes UCanAccess work against the file on disk instead of
            // loading the whole database into memory.
            return DriverManager.getConnection("jdbc:ucanaccess://" + f.getAbsolutePath() + ";memory=false");
        } else {
            // Asumir SQLite
            Class.forName("org.sqlite.JDBC");
            return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        }
    }

    /**
     * Importa clasificaciones desde la primera tabla disponible:
     * Departamentos, Familias, Lineas o Categorias.
     */
    public static void importarClasificaciones(Connection connOrigen) {
        DatabaseConnectionManager dbHandler = DatabaseConnectionManager.getInstance();
        
        // Buscar dinámicamente la tabla de departamentos, familias, lineas o categorias
        String[] posiblesTablas = {
            "SELECT Nombre AS descripcion FROM Departamentos",
            "SELECT Descripcion AS descripcion FROM Familias",
            "SELECT Descripcion AS descripcion FROM Lineas",
            "SELECT Nombre AS descripcion FROM Categorias"
        };

        // The queries are tried in order, and the first one that runs without an exception handles
        // its rows and returns, so later tables are never read. Any exception goes to the next
        // query: a missing table or column, or a failure partway through the rows. Rows handled
        // before such a failure stay as they are.
        for (String sql : posiblesTablas) {
            try (Statement stmt = connOrigen.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String descripcion = rs.getString("descripcion");
                    // Blank descriptions are skipped. The lookup uses the trimmed, uppercased
                    // text, so "abarrotes " and "ABARROTES" match the same classification.
                    if (descripcion != null && !descripcion.trim().isEmpty()) {
                        String descFinal = descripcion.trim().toUpperCase();
                        ArrayList<String[]> existente = dbHandler.selectByColumn("clasificacion", "descripcion", descFinal);
                        if (existente.isEmpty()) {
                            Classification nLinea = new Classification(descFinal);
                        }
                    }
                }
                return; // Tabla encontrada y procesada
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Importa los proveedores desde Dollar Control.
     */
    public static void importarProveedores(Connection connOrigen) {
        DatabaseConnectionManager dbHandler = DatabaseConnectionManager.getInstance();
        
        // The second query covers schemas that keep the name in RazonSocial. It aliases that
        // column to Nombre so the loop reads the same label.
        String[] posiblesSql = {
            "SELECT Nombre, Telefono, Email FROM Proveedores",
            "SELECT RazonSocial AS Nombre, Telefono, Email FROM Proveedores"
        };

        for (String sql : posiblesSql) {
            try (Statement stmt = connOrigen.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String nombre = rs.getString("Nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String nombreUp = nombre.trim().toUpperCase();
                        // A supplier whose exact uppercased name already exists is skipped
                        // entirely, so its phone and email are never refreshed.
                        ArrayList<String[]> existe = dbHandler.selectByColumn("proveedor", "nombre", nombreUp);
                        if (existe.isEmpty()) {
                            String telefono = "";
                            // Each optional column is read in its own try, so a missing or
                            // unreadable column becomes an empty string. A SQL NULL is also turned
                            // into "".
                            try { telefono = rs.getString("Telefono"); } catch (Exception e) {}
                            if (telefono == null) telefono = "";
                            String email = "";
                            try { email = rs.getString("Email"); } catch (Exception e) {}
                            if (email == null) email = "";
                            
                            // Single quotes are doubled so apostrophes stay inside the SQL
                            // literal; for example, O'HARA is written as 'O''HARA'. The comentario
                            // column is always empty.
                            dbHandler.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('" +
                                    nombreUp.replace("'", "''") + "', '" +
                                    email.replace("'", "''") + "', '" +
                                    telefono.replace("'", "''") + "', '')");
                        }
                    }
                }
                return;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Importa los clientes desde Dollar Control.
     */
    public static void importarClientes(Connection connOrigen) {
        DatabaseConnectionManager dbHandler = DatabaseConnectionManager.getInstance();
        
        String[] posiblesSql = {
            "SELECT Nombre, RFC, Telefono, Email, Direccion, Limite, Saldo FROM Clientes",
            "SELECT RazonSocial AS Nombre, RFC, Telefono, Email, Direccion, Limite, Saldo FROM Clientes"
        };

        for (String sql : posiblesSql) {
            try (Statement stmt = connOrigen.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String nombre = rs.getString("Nombre");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String nombreUp = nombre.trim().toUpperCase();
                        ArrayList<String[]> existe = dbHandler.selectByColumn("cliente", "nombre", nombreUp);
                        if (existe.isEmpty()) {
                            String telefono = "";
                            try { telefono = rs.getString("Telefono"); } catch (Exception e) {}
                            if (telefono == null) telefono = "";
                            String email = "";
                            try { email = rs.getString("Email"); } catch (Exception e) {}
                            if (email == null) email = "";
                            String rfc = "";
                            try { rfc = rs.getString("RFC"); } catch (Exception e) {}
                            if (rfc == null) rfc = "";
                            String direccion = "";
                            try { direccion = rs.getString("Direccion"); } catch (Exception e) {}
                            if (direccion == null) direccion = "";
                            // Both amounts default to 0 when the column cannot be read, and
                            // getFloat also returns 0 for SQL NULL.
                            float limite = 0f;
                            try { limite = rs.getFloat("Limite"); } catch (Exception e) {}
                            float saldo = 0f;
                            try { saldo = rs.getFloat("Saldo"); } catch (Exception e) {}
                            
                            // The RFC is stored inside the comment text with its quotes already
                            // doubled, which is why comentario is not escaped again in the INSERT.
                            String comentario = "RFC: " + rfc.replace("'", "''");
                            // A limit of zero or less marks credit as unlimited. For example,
                            // Limite 0 gives limite_credito 0 and limite_credito_ilimitado 1,
                            // while Limite 500 gives 500 and 0. Every new customer gets id_zona 1,
                            // zero points and points disabled.
                            boolean limiteIlimitado = (limite <= 0);
                            
                            String insertCli = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, " +
                                    "id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('" +
                                    nombreUp.replace("'", "''") + "', '" +
                                    telefono.replace("'", "''") + "', '" +
                                    email.replace("'", "''") + "', " +
                                    saldo + ", '" +
                                    direccion.replace("'", "''") + "', '" +
                                    comentario + "', " +
                                    "1, 0, " + limite + ", " + (limiteIlimitado ? 1 : 0) + ", 0)";
                            
                            dbHandler.executeStatement(insertCli);
                        }
                    }
                }
                return;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Importa los productos desde Dollar Control.
     */
    public static void importarProductos(Connection connOrigen, String predetUnidadName) throws SQLException {
        DatabaseConnectionManager dbHandler = DatabaseConnectionManager.getInstance();
        
        // The classification list is loaded once, before the loop. Each category is compared
        // case-insensitively against this list, and a category not found in it falls back to id 1.
        List<Classification> listaClasif = new Classification().findAllDistinct();
        
        // Consulta de productos con su categoría, costo, precios, existencia y unidad
        String sql = "SELECT p.Codigo AS CODIGO, " +
                     "COALESCE(p.Nombre, p.Descripcion) AS NOMBRE, " +
                     "COALESCE(d.Nombre, p.Departamento, p.Familia, 'GENERAL') AS CATEGORIA, " +
                     "COALESCE(p.Costo, p.PrecioCompra, 1.0) AS COSTO, " +
                     "COALESCE(p.Precio1, p.PrecioVenta, 0.0) AS PRECIO1, " +
                     "COALESCE(p.Precio2, p.Mayoreo, 0.0) AS PRECIO2, " +
                     "COALESCE(p.Precio3, p.Especial, 0.0) AS PRECIO3, " +
                     "COALESCE(p.Precio4, 0.0) AS PRECIO4, " +
                     "COALESCE(p.Existencia, p.Stock, 0.0) AS EXISTENCIA, " +
                     "COALESCE(p.Unidad, 'PIEZA') AS UNIDAD " +
                     "FROM Productos p " +
                     "LEFT JOIN Departamentos d ON p.Departamento = d.Codigo";
                     
        try (Statement stmt = connOrigen.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String rawCodigo = rs.getString("CODIGO");
                String nombre = rs.getString("NOMBRE");
                
                String codigo = AppUtils.normalizarCodigo(rawCodigo);
                // The normalized code is the key stored as codigo_barras, so a row whose code
                // normalizes to empty, or whose name is blank, cannot be matched and is skipped.
                if (codigo.isEmpty() || nombre == null || nombre.trim().isEmpty()) {
                    continue;
                }
                
                String nombreUp = nombre.trim().toUpperCase();
                String categoria = rs.getString("CATEGORIA");
                
                int idCategoria = 1;
                if (categoria != null && !categoria.trim().isEmpty()) {
                    for (Classification c : listaClasif) {
                        if (c.getDescripcion().equalsIgnoreCase(categoria.trim())) {
                            idCategoria = c.getId();
                            break;
                        }
                    }
                }
                
                float costo = 0f;
                try { costo = rs.getFloat("COSTO"); } catch (Exception e) {}
                // A cost of zero or less, including a NULL read as 0, is replaced by 1 so that the
                // derived base price further down stays positive.
                if (costo <= 0) costo = 1f;
                
                float existencia = 0f;
                try { existencia = rs.getFloat("EXISTENCIA"); } catch (Exception e) {}
                
                String unidad = rs.getString("UNIDAD");
                if (unidad == null || unidad.trim().isEmpty()) {
                    // A nonempty default unit name is used exactly as passed, without trimming or
                    // uppercasing. Only when it is null or empty does PIEZA apply.
                    unidad = (predetUnidadName != null && !predetUnidadName.isEmpty()) ? predetUnidadName : "PIEZA";
                } else {
                    unidad = unidad.trim().toUpperCase();
                }
                
                // A new code inserts a Producto with brand id 1 and the matched category. For an
                // existing code, the id is taken from the first column of the first matching row,
                // and only precio_compra, existencia and fecha_actualizado are overwritten; the
                // name and category stay as they are.
                ArrayList<String[]> existeProd = dbHandler.selectByColumn("producto", "codigo_barras", codigo);
                int idProducto = 0;
                if (existeProd.isEmpty()) {
                    Marca maca = new Marca(1, "");
                    Classification cliObj = new Classification(idCategoria, "");
                    Producto p = new Producto(
                        codigo,
                        "",
                        maca,
                        cliObj,
                        nombreUp,
                        existencia,
                        costo,
                        5f,
                        false,
                        "",
                        false,
                        10f,
                        AppUtils.obtenerValorPredeterminado(),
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
                        "",
                        "",
                        0f,
                        "",
                        false,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        false);
                    idProducto = p.insert();
                } else {
                    idProducto = Integer.parseInt(existeProd.get(0)[0]);
                    dbHandler.executeStatement("UPDATE producto SET precio_compra = " + costo +
                            ", existencia = " + existencia + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + idProducto);
                }
                
                // When the insert yields no positive id, the purchase-price and sale-price steps
                // are skipped for this row.
                if (idProducto > 0) {
                    // A purchase-price row is created only when the product has none. An existing
                    // row therefore keeps its old cost, even though producto.precio_compra was
                    // just updated.
                    ArrayList<String[]> existePc = dbHandler.selectByColumn("precio_compra", "id_producto", "" + idProducto);
                    if (existePc.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(idProducto, 1, unidad, costo, 1f, 0f, 0f, 0f);
                        pc.insert();
                    }
                    
                    float p1 = rs.getFloat("PRECIO1");
                    // A missing base price is derived as a 25% markup on cost. For example, costo
                    // 8 with PRECIO1 0 gives p1 = 10.
                    if (p1 <= 0) p1 = costo * 1.25f;
                    
                    // A worked case with p1 = 10 and PRECIO2..4 = 12, 10, 0: slot 1 records 10,
                    // slot 2 records 12, slot 3 is skipped because it equals p1 exactly, and slot
                    // 4 is skipped because it is 0.
                    for (int i = 1; i <= 4; i++) {
                        float pCol = rs.getFloat("PRECIO" + i);
                        if (i == 1 && pCol <= 0) pCol = p1;
                        
                        // El precio base siempre se registra; los demás solo si difieren de él
                        if (pCol > 0 && (i <= 1 || pCol != p1)) {
                            // Slots map to sale-price types: 1 is the bare unit, 2 is MAYOREO, 3
                            // is MEDIO MAYOREO and 4 is ESPECIAL. With unit CAJA, PRECIO2 becomes
                            // "CAJA MAYOREO".
                            String ptipo = (i == 1) ? unidad : (i == 2) ? unidad + " MAYOREO" : (i == 3) ? unidad + " MEDIO MAYOREO" : unidad + " ESPECIAL";
                            
                            // The lookup is by product and type name, so a rerun updates the
                            // existing price rather than adding a duplicate presentation.
                            ArrayList<String[]> existePv = dbHandler.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + ptipo.replace("'", "''") + "'", null);
                            if (existePv.isEmpty()) {
                                ProductoPresentacion pv = new ProductoPresentacion(idProducto, i, ptipo, pCol, 1f, false, false, 0f);
                                pv.insert();
                            } else {
                                dbHandler.executeStatement("UPDATE precio_venta SET precio = " + pCol + " WHERE id_producto = " + idProducto + " AND tipo = '" + ptipo.replace("'", "''") + "'");
                            }
                        }
                    }
                }
            }
        }
    }
}
