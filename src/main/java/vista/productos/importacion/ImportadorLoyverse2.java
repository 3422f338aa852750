/*
 * Copies categories, customers and items from a Loyverse SQLite export into the application's
 * database, which is reached through the DatabaseConnectionManager singleton. A caller opens the
 * source with abrirConexion and hands the same Connection to each import method; the product pass
 * loads classifications once at its start, so importing categories first lets products match them.
 * Each method reads its rows with one query, skips rows without a name, and looks up the
 * destination by a key column before writing, so repeated runs update or skip instead of
 * duplicating. Category and customer errors are logged and end that import, while product errors
 * reach the caller.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;
import modelo.producto.Producto;

public class ImportadorLoyverse2 {
    private static final Logger logger = Logger.getLogger(ImportadorLoyverse2.class.getName());

    /**
     * Trims the path before checking that the file exists, then loads the SQLite JDBC driver by
     * class name, which throws if that driver is not on the classpath. The returned connection
     * belongs to the caller: the import methods close only their own Statement and ResultSet, so
     * the caller must close it.
     */
    public static Connection abrirConexion(String ruta) throws Exception {
        if (ruta == null || ruta.trim().isEmpty()) {
            throw new IllegalArgumentException("La ruta del archivo SQLite de Loyverse es requerida.");
        }
        File f = new File(ruta.trim());
        if (!f.exists()) {
            throw new Exception("El archivo de base de datos no existe: " + ruta);
        }
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
    }

    public static void importarCategorias(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT category_name FROM categories";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombreCategoria = rs.getString("category_name");
                if (nombreCategoria == null || nombreCategoria.trim().isEmpty()) continue;
                
                // Names are trimmed and upper-cased, so " bebidas" and "BEBIDAS" produce the same
                // description, which is the value checked against clasificacion.descripcion.
                String descripcion = nombreCategoria.trim().toUpperCase();
                // Verificar si ya existe
                ArrayList<String[]> existentes = db.selectByColumn("clasificacion", "descripcion", descripcion);
                // A Classification is built only when no row with that description exists. Rows
                // without a category name are skipped earlier.
                if (existentes.isEmpty()) {
                    new Classification(descripcion);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop. Rows handled before it stay imported, and only the
            // exception message is logged.
            logger.log(Level.WARNING, "Error al importar categorías de Loyverse: " + e.getMessage());
        }
    }

    public static void importarClientes(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT name, phone_number, email, address, city, postal_code, total_points, note FROM customers";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombreRaw = rs.getString("name");
                if (nombreRaw == null || nombreRaw.trim().isEmpty()) continue;
                
                String nombre = nombreRaw.trim().toUpperCase();
                // Verificar si ya existe
                ArrayList<String[]> existentes = db.selectByColumn("cliente", "nombre", nombre);
                // A customer counts as a duplicate when the upper-cased name already exists in
                // cliente; all other fields of that row are then ignored.
                if (!existentes.isEmpty()) continue;
                
                String telefono = "";
                // Each optional column is read in its own try, so a missing column leaves the
                // default. Nulls become empty strings so the quote escaping below can run.
                try { telefono = rs.getString("phone_number"); } catch (Exception e) {}
                if (telefono == null) telefono = "";
                
                String email = "";
                try { email = rs.getString("email"); } catch (Exception e) {}
                if (email == null) email = "";
                
                String direccion = "";
                try { direccion = rs.getString("address"); } catch (Exception e) {}
                if (direccion == null) direccion = "";
                
                String ciudad = "";
                try { ciudad = rs.getString("city"); } catch (Exception e) {}
                // City and postal code are appended to the address. For example, "Av. Juárez 10",
                // "León" and "37000" give "Av. Juárez 10, León C.P. 37000".
                if (ciudad != null && !ciudad.trim().isEmpty()) {
                    direccion = (direccion + ", " + ciudad.trim()).trim();
                }
                
                String cp = "";
                try { cp = rs.getString("postal_code"); } catch (Exception e) {}
                if (cp != null && !cp.trim().isEmpty()) {
                    direccion = (direccion + " C.P. " + cp.trim()).trim();
                }
                
                // JDBC getFloat returns 0 for a SQL NULL, so customers without points get 0.
                float puntos = 0f;
                try { puntos = rs.getFloat("total_points"); } catch (Exception e) {}
                
                String nota = "";
                try { nota = rs.getString("note"); } catch (Exception e) {}
                if (nota == null) nota = "";

                // Insertar cliente directamente
                String insertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES (" +
                                   "'" + nombre.replace("'", "''") + "', " +
                                   "'" + telefono.replace("'", "''") + "', " +
                                   "'" + email.replace("'", "''") + "', " +
                                   "0, " +
                                   "'" + direccion.replace("'", "''") + "', " +
                                   "'" + nota.replace("'", "''") + "', " +
                                   "1, " +
                                   puntos + ", " +
                                   "0, 1, " + (puntos > 0 ? 1 : 0) + ")";
                // Each text value has its single quotes doubled before it goes into the statement.
                // Balance, credit limit and zone are fixed values, and points are enabled only
                // when puntos > 0, so 12.5 points gives habilitar_puntos 1 and 0 points gives 0.
                db.executeStatement(insertSql);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar clientes de Loyverse: " + e.getMessage());
        }
    }

    /**
     * defaultTipo is the sale unit for items not sold by weight; when it is null or empty, "PIEZA"
     * is used. The SQLException comes from the Loyverse query and cursor, which are not caught
     * here.
     */
    public static void importarProductos(Connection conn, String defaultTipo) throws SQLException {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Classification claseQuery = new Classification();
        // Classifications are read once, so ones created later in the run are not seen by this
        // pass.
        List<Classification> clasificaciones = claseQuery.findAllDistinct();
        
        // Consultar JOIN de items, categories e inventory
        String sql = "SELECT i.id, " +
                     "COALESCE(NULLIF(i.barcode, ''), NULLIF(i.sku, ''), CAST(i.id AS TEXT)) AS CODIGO, " +
                     "i.item_name AS NOMBRE, " +
                     "COALESCE(c.category_name, 'GENERAL') AS CATEGORIA, " +
                     "COALESCE(i.cost, 1.0) AS COSTO, " +
                     "COALESCE(i.price, 0.0) AS PRECIO_VENTA, " +
                     "COALESCE(inv.in_stock, 0.0) AS EXISTENCIA, " +
                     "CASE WHEN i.sold_by_type = 'WEIGHT' THEN 1 ELSE 0 END AS A_GRANEL, " +
                     "COALESCE(i.active, 1) AS ACTIVO " +
                     "FROM items i " +
                     "LEFT JOIN categories c ON i.category_id = c.id " +
                     "LEFT JOIN inventory inv ON i.id = inv.item_id";

        // CODIGO uses the barcode, then the SKU, then the item id as text, and NULLIF treats empty
        // strings as missing. Because inventory is LEFT JOINed, an item with several inventory
        // rows appears several times; the first row inserts it and the later ones take the update
        // branch.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String rawCodigo = rs.getString("CODIGO");
                String rawNombre = rs.getString("NOMBRE");
                String codigo = api.AppUtils.normalizeCodigo(rawCodigo);
                
                if (codigo.isEmpty() || rawNombre == null || rawNombre.trim().isEmpty()) continue;
                
                String nombre = rawNombre.trim().toUpperCase();
                
                // Resolver categoría
                String categoriaNombre = rs.getString("CATEGORIA");
                // Falls back to classification id 1 when the category is blank or unmatched.
                // Matching ignores case and surrounding spaces, and the first match wins.
                int idClasificacion = 1;
                if (categoriaNombre != null && !categoriaNombre.trim().isEmpty()) {
                    for (Classification clsf : clasificaciones) {
                        if (clsf.getDescripcion().equalsIgnoreCase(categoriaNombre.trim())) {
                            idClasificacion = clsf.getId();
                            break;
                        }
                    }
                }
                
                float costo = 0f;
                try { costo = rs.getFloat("COSTO"); } catch (Exception e) {}
                // A zero or negative cost becomes 1, so a product always has a positive cost to
                // base its sale price on.
                if (costo <= 0f) costo = 1f;
                
                float existencia = 0f;
                try { existencia = rs.getFloat("EXISTENCIA"); } catch (Exception e) {}
                
                int aGranel = 0;
                try { aGranel = rs.getInt("A_GRANEL"); } catch (Exception e) {}
                
                // Tries three column labels in turn. If none can be read, the value stays -1,
                // which leaves is_servicio untouched on update and makes a new product a
                // non-service.
                int esServicio = -1;
                try { esServicio = rs.getInt("ES_SERVICIO"); } catch (Exception e) {
                    try { esServicio = rs.getInt("es_servicio"); } catch (Exception e2) {
                        try { esServicio = rs.getInt("servicio"); } catch (Exception e3) {}
                    }
                }
                
                int activo = 1;
                try { activo = rs.getInt("ACTIVO"); } catch (Exception e) {}
                // Only an ACTIVO of exactly 1 makes the product visible.
                boolean visible = (activo == 1);
                
                // Weight items always use "KG". For example, A_GRANEL 0 with defaultTipo "CAJA"
                // gives "CAJA", and with null gives "PIEZA".
                String tipo = aGranel == 1 ? "KG" : (defaultTipo != null && !defaultTipo.isEmpty() ? defaultTipo : "PIEZA");
                
                int productId = 0;
                // Products are matched on the normalized code stored in codigo_barras.
                ArrayList<String[]> existentes = db.selectByColumn("producto", "codigo_barras", codigo);
                if (existentes.isEmpty()) {
                    // Crear Producto
                    Marca marca = new Marca(1, "");
                    Classification clasificacion = new Classification(idClasificacion, "");
                    // A new product gets brand id 1 and the resolved classification id, and insert
                    // supplies the id that the price steps depend on.
                    Producto p = new Producto(codigo, "", marca, clasificacion, nombre, existencia, costo, 5f, false, "", aGranel == 1, 10f, api.AppUtils.defaultBoolean(), false, visible, false, 0, false, esServicio == 1, false, false, false, 1, "", "", false, false, 0f, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                    productId = p.insert();
                } else {
                    // The first column of the first matching row is parsed as the product id. The
                    // update below then overwrites cost, stock, bulk flag, visibility and, when
                    // known, the service flag.
                    productId = Integer.parseInt(existentes.get(0)[0]);
                    // Actualizar costo, stock y banderas del producto existente
                    db.executeStatement("UPDATE producto SET precio_compra = " + costo + ", existencia = " + existencia + ", granel = " + aGranel + (esServicio >= 0 ? ", is_servicio = " + esServicio : "") + ", visible = " + (visible ? 1 : 0) + ", fecha_actualizado = CURRENT_TIMESTAMP WHERE id = " + productId);
                }
                
                // A non-positive id, for example when the insert did not return one, skips both
                // price steps.
                if (productId > 0) {
                    // Crear Precio de Compra si no existe
                    ArrayList<String[]> existingComp = db.selectByColumn("precio_compra", "id_producto", productId + "");
                    // The purchase price row is created only once; later runs change cost only
                    // through the producto update above.
                    if (existingComp.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(productId, 1, tipo, costo, 1f, 0f, 0f, 0f);
                        pc.insert();
                    }
                    
                    // Crear o actualizar Precio de Venta
                    float pVenta = 0f;
                    try { pVenta = rs.getFloat("PRECIO_VENTA"); } catch (Exception e) {}
                    // When the source has no positive price, the sale price is the cost plus 25%,
                    // so a cost of 8 gives 10.
                    if (pVenta <= 0f) {
                        pVenta = costo * 1.25f;
                    }
                    
                    // Sale prices are keyed by product and unit, so running again with a different
                    // defaultTipo adds a second row instead of changing the first.
                    ArrayList<String[]> existingVenta = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + productId + " AND tipo = '" + tipo.replace("'", "''") + "'", null);
                    if (existingVenta.isEmpty()) {
                        ProductoPresentacion pv = new ProductoPresentacion(productId, 1, tipo, pVenta, 1f, false, false, 0f);
                        pv.insert();
                    } else {
                        // The existing sale price for this unit is overwritten with the freshly
                        // computed value.
                        db.executeStatement("UPDATE precio_venta SET precio = " + pVenta + " WHERE id_producto = " + productId + " AND tipo = '" + tipo.replace("'", "''") + "'");
                    }
                }
            }
        }
    }
}
