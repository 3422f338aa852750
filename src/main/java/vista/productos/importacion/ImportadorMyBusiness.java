/*
 * Copies catalog data and transaction history from an external SQL Server point-of-sale database
 * into the local database reached through DatabaseConnectionManager. crearConexion opens the
 * source connection, and every import method takes that connection, reads source tables with plain
 * statements and writes local rows through model constructors or SQL text built with doubled
 * single quotes. Order matters: importarProductos resolves brands and lines against local
 * catalogs, importarCompras needs local suppliers and products, and importarVentas and
 * importarLotes need local clients and products, so catalogs should be imported first. The history
 * importers tag each local row's comment with a prefix and the source id (MBP_COMPRA_, MBP_VENTA_,
 * MBP_MOV_, MBP_CORTE_, MBP_COT_) and skip tagged ids on later runs, which makes them re-runnable.
 * The catalog methods and the purchase and sale readers let SQLException propagate, while the
 * cash, cut, user, lot and quote importers catch errors and log them.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.impuesto.ProductoImpuesto;
import modelo.producto.Classification;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Utilidad para conectar e importar catálogos, movimientos e historial
 * desde una base de datos externa de MyBusiness POS.
 */
public class ImportadorMyBusiness {

    /**
     * Shared logger. Only the history importers (purchases, sales, cash movements, cuts, users,
     * lots and quotes) write progress lines and warnings through it; the catalog importers log
     * nothing.
     */
    private static final Logger logger = Logger.getLogger(ImportadorMyBusiness.class.getName());

    /**
     * Crea la conexión física con la base de datos MyBusiness POS usando los parámetros de configuración.
     */
    public static Connection crearConexion(String serverInput, String bdInput, String usrInput, String pwdInput) throws SQLException {
        // Null or blank server, database and user fall back to fixed defaults; non-blank values
        // are trimmed before they go into the JDBC URL.
        String server = (serverInput == null || serverInput.trim().isEmpty()) ? "localhost\\MYBUSINESSPOS" : serverInput.trim();
        String bd = (bdInput == null || bdInput.trim().isEmpty()) ? "MyBusiness20" : bdInput.trim();
        String usr = (usrInput == null || usrInput.trim().isEmpty()) ? "sa" : usrInput.trim();
        // The password is only checked for null and is never trimmed, so an empty password reaches
        // the URL as an empty value instead of taking the default.
        String pwd = (pwdInput == null) ? "CHANGE_ME" : pwdInput;

        // Intento 1: Autenticación SQL Server
        String url1 = "jdbc:sqlserver://" + server + ";databaseName=" + bd
                + ";user=" + usr
                + ";password=" + pwd
                + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
        // First attempt uses SQL Server login with the user and password embedded in the URL;
        // loginTimeout=5 bounds how long each attempt waits, and encrypt=false with
        // trustServerCertificate=true avoids certificate checks on local servers.
        try {
            return DriverManager.getConnection(url1);
        } catch (Exception ex1) {
            // Intento 2: Autenticación de Windows (Integrated Security)
            String url2 = "jdbc:sqlserver://" + server + ";databaseName=" + bd
                    + ";integratedSecurity=true"
                    + ";encrypt=false;trustServerCertificate=true;loginTimeout=5;";
            try {
                // The second attempt relies on integrated Windows authentication and ignores the
                // user and password. If it also fails, its exception is dropped and the first
                // attempt's error is rethrown, so the caller sees the SQL-login failure message.
                return DriverManager.getConnection(url2);
            } catch (Exception ex2) {
                // Lanzamos el error primario si ambos fallan
                throw ex1;
            }
        }
    }

    /**
     * Every source brand description is trimmed and upper-cased, so "norte " and "NORTE" count as
     * one brand. A SQLException from either database stops the loop and propagates, and brands
     * handled before the failure are kept.
     */
    public static void importarMarcas(Connection externalConn) throws SQLException {
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        String sql = "SELECT descrip FROM marcas";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String marcaRaw = rs.getString("descrip");
                if (marcaRaw != null && !marcaRaw.trim().isEmpty()) {
                    String marcaName = marcaRaw.trim().toUpperCase();
                    // Verificar si ya existe localmente
                    ArrayList<String[]> localMarcas = dbLocal.selectByColumn("marca", "descripcion", marcaName);
                    // The existence check runs per source row against the local table, not against
                    // a list cached before the loop.
                    if (localMarcas.isEmpty()) {
                        // The constructed object is never kept or used; any effect on the local
                        // table has to come from the Marca(String) constructor itself.
                        new Marca(marcaName);
                    }
                }
            }
        }
    }

    /**
     * Same flow as importarMarcas, but reads source lineas and checks and creates local
     * clasificacion rows through the Classification(String) constructor.
     */
    public static void importarClasificaciones(Connection externalConn) throws SQLException {
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        String sql = "SELECT descrip FROM lineas";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String lineaRaw = rs.getString("descrip");
                if (lineaRaw != null && !lineaRaw.trim().isEmpty()) {
                    String lineaName = lineaRaw.trim().toUpperCase();
                    // Verificar si ya existe localmente
                    ArrayList<String[]> localLineas = dbLocal.selectByColumn("clasificacion", "descripcion", lineaName);
                    if (localLineas.isEmpty()) {
                        // The instance is discarded here too, so creation relies on what the
                        // constructor does with the name.
                        new Classification(lineaName);
                    }
                }
            }
        }
    }

    /**
     * Importa los proveedores faltantes desde la tabla externa 'proveed'.
     * Compacta la calle, colonia, ciudad, estado y CP en una sola dirección.
     */
    public static void importarProveedores(Connection externalConn) throws SQLException {
        // Suppliers are matched only by trimmed, upper-cased NOMBRE. The PROVEEDOR code is
        // selected but not stored here; importarCompras later rebuilds the code-to-id link by
        // matching names again.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        String sql = "SELECT PROVEEDOR, NOMBRE, CALLE, COLONIA, CIUDAD, ESTADO, CP, TELEFONO, CONTACTO, RFC, MAIL, OBSERV FROM proveed";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombreRaw = rs.getString("NOMBRE");
                if (nombreRaw != null && !nombreRaw.trim().isEmpty()) {
                    String nombreForjado = nombreRaw.trim().toUpperCase();
                    // Verificar si ya existe localmente
                    ArrayList<String[]> localProveedores = dbLocal.selectByColumn("proveedor", "nombre", nombreForjado);
                    // Only missing suppliers are inserted; a supplier already present locally is
                    // never updated from the source.
                    if (localProveedores.isEmpty()) {
                        // Recabar datos del renglon
                        String telefono = rs.getString("TELEFONO");
                        // Null text columns become empty strings, so the trim and replace calls
                        // below never see null.
                        if (telefono == null) telefono = "";
                        String mail = rs.getString("MAIL");
                        if (mail == null) mail = "";
                        String rfc = rs.getString("RFC");
                        if (rfc == null) rfc = "";
                        String contacto = rs.getString("CONTACTO");
                        if (contacto == null) contacto = "";
                        String observ = rs.getString("OBSERV");
                        if (observ == null) observ = "";

                        // Compilar dirección dinámica
                        StringBuilder dirBuilder = new StringBuilder();
                        // Each non-blank part is appended with its own separator. For example,
                        // calle "Calle 5", colonia "Centro" and CP "12345" with no city or state
                        // give "Calle 5, Col. Centro C.P. 12345".
                        String calle = rs.getString("CALLE");
                        if (calle != null && !calle.trim().isEmpty()) {
                            dirBuilder.append(calle.trim());
                        }
                        String colonia = rs.getString("COLONIA");
                        if (colonia != null && !colonia.trim().isEmpty()) {
                            dirBuilder.append(", Col. ").append(colonia.trim());
                        }
                        String ciudad = rs.getString("CIUDAD");
                        if (ciudad != null && !ciudad.trim().isEmpty()) {
                            dirBuilder.append(", ").append(ciudad.trim());
                        }
                        String estado = rs.getString("ESTADO");
                        if (estado != null && !estado.trim().isEmpty()) {
                            dirBuilder.append(", ").append(estado.trim());
                        }
                        String cp = rs.getString("CP");
                        if (cp != null && !cp.trim().isEmpty()) {
                            dirBuilder.append(" C.P. ").append(cp.trim());
                        }
                        
                        // Trimming removes whitespace at the ends only; an empty result means no
                        // address part was present.
                        String direccionFinal = dirBuilder.toString().trim();
                        String comentarioFinal = observ.trim();
                        // The comment starts from OBSERV, then adds "Contacto: …" and "RFC: …",
                        // joining non-empty pieces with " | ", so observ "X" and contacto "Y" give
                        // "X | Contacto: Y".
                        if (!contacto.trim().isEmpty()) {
                            comentarioFinal += (comentarioFinal.isEmpty() ? "" : " | ") + "Contacto: " + contacto.trim();
                        }
                        if (!rfc.trim().isEmpty()) {
                            comentarioFinal += (comentarioFinal.isEmpty() ? "" : " | ") + "RFC: " + rfc.trim();
                        }

                        // Ejecutar Insert directo escapando comillas simples
                        // proveedor no tiene columna de dirección: va al inicio del comentario
                        if (!direccionFinal.isEmpty()) {
                            // The address goes in front, giving "address | observ | Contacto: … |
                            // RFC: …"; with only an address, the comment is just the address.
                            comentarioFinal = direccionFinal + (comentarioFinal.isEmpty() ? "" : " | ") + comentarioFinal;
                        }
                        // Each text value has its single quotes doubled so it stays inside its SQL
                        // literal, for example A'B becomes A''B. The phone and email are stored
                        // untrimmed.
                        String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                + nombreForjado.replace("'", "''") + "', '"
                                + mail.replace("'", "''") + "', '"
                                + telefono.replace("'", "''") + "', '"
                                + comentarioFinal.replace("'", "''") + "')";
                        dbLocal.executeStatement(insertSql);
                    }
                }
            }
        }
    }

    /**
     * Fusiona e importa catálogo de productos con todas sus resoluciones cruzadas
     * y la migración avanzada de paquetes predefinidos multinivel.
     */
    public static void importarProductos(Connection externalConn, String unidadMedidaDefault) throws SQLException {
        // Runs four phases in a fixed order: the main product rows with stock, cost and tiered
        // sale prices; then package presentations from comppart; then extra codes from clavesadd.
        // SQLException from the first phase propagates, while the package and code phases swallow
        // every exception.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        
        // 1. Cargar en memoria los catálogos locales Marcas y Lineas para homologar IDs
        List<Marca> localMarcas = new Marca().listar();
        // Both lists are loaded once before the loop. Brands and lines added after this point are
        // not seen, and names with no local match map to id 1.
        List<Classification> localLineas = new Classification().findAllDistinct();
        
        // 2. Extraer inventario principal excluyendo combos o kits existentes
        String sqlProds = "SELECT "
                + "articulo, "
                + "descrip, "
                + "linea, "
                + "marca, "
                + "costo_u, "
                + "precio1, precio2, precio3, precio4, precio5, "
                + "EXISTENCIA, MINIMO, MAXIMO, "
                + "UBICACION, "
                + "IMPUESTO, "
                + "claveprodserv, claveunidad, "
                + "(SELECT MAX(v.f_emision) FROM partvta pv JOIN ventas v ON pv.venta = v.venta WHERE pv.articulo = prods.articulo) AS ultima_venta, "
                + "(SELECT MAX(c.f_emision) FROM partcomp pc JOIN compras c ON pc.compra = c.compra WHERE pc.articulo = prods.articulo) AS ultima_compra, "
                + "f_ultcomp, f_ultvent "
                + "FROM prods "
                + "WHERE (kit IS NULL OR kit <> 1) "
                + "AND articulo NOT IN (SELECT DISTINCT ARTICULO FROM comppart WHERE ARTICULO IS NOT NULL)";

        // The statement and result set are declared outside the inner try because the fallback
        // query may replace them; the outer finally closes whichever pair is current.
        Statement stProds = null;
        ResultSet rsProds = null;
        try {
            // The primary query adds correlated subqueries for the latest sale and purchase dates.
            // If it fails, for example because a listed column is absent, a SELECT * with the same
            // kit and comppart exclusions is tried instead.
            try {
                stProds = externalConn.createStatement();
                rsProds = stProds.executeQuery(sqlProds);
            } catch (Exception e) {
                if (stProds != null) try { stProds.close(); } catch (Exception ex) {}
                stProds = externalConn.createStatement();
                // With this fallback, the ultima_venta and ultima_compra columns do not exist, so
                // reading them throws, the exception is caught and the date stays empty. f_ultcomp
                // and f_ultvent are only tried when the first read returns null.
                rsProds = stProds.executeQuery("SELECT * FROM prods WHERE (kit IS NULL OR kit <> 1) AND articulo NOT IN (SELECT DISTINCT ARTICULO FROM comppart WHERE ARTICULO IS NOT NULL)");
            }

            while (rsProds.next()) {
                String articuloMaster = rsProds.getString("articulo");
                String descrip = rsProds.getString("descrip");
                
                // Normalizar el código del artículo
                String masterBarcode = AppUtils.normalizarCodigo(articuloMaster);
                // Rows whose code normalizes to an empty string, or whose description is blank,
                // are skipped entirely, with no product, price or tax link written.
                if (masterBarcode.isEmpty()) continue;
                
                if (descrip == null || descrip.trim().isEmpty()) continue;
                String productName = descrip.trim().toUpperCase();
                
                // Fechas de última compra y venta, con respaldo en f_ultcomp / f_ultvent
                String fCompraFormatted = "";
                try {
                    // The aggregated purchase date wins and f_ultcomp is only a backup. The result
                    // is formatted as yyyy-MM-dd HH:mm:ss, and an empty string later means the
                    // local date is left unchanged.
                    Timestamp tsCompra = rsProds.getTimestamp("ultima_compra");
                    if (tsCompra == null) {
                        try { tsCompra = rsProds.getTimestamp("f_ultcomp"); } catch (Exception e) {}
                    }
                    if (tsCompra != null) {
                        fCompraFormatted = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tsCompra);
                    }
                } catch (Exception e) {}

                String fVentaFormatted = "";
                try {
                    // Same rule for the sale date: use ultima_venta first, then f_ultvent, and
                    // leave it empty when neither can be read.
                    Timestamp tsVenta = rsProds.getTimestamp("ultima_venta");
                    if (tsVenta == null) {
                        try { tsVenta = rsProds.getTimestamp("f_ultvent"); } catch (Exception e) {}
                    }
                    if (tsVenta != null) {
                        fVentaFormatted = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tsVenta);
                    }
                } catch (Exception e) {}

                // Mapeo cruzado de Marca
                String marcaExtStr = rsProds.getString("marca");
                // Id 1 is used when the source brand is blank or no local brand matches. Matching
                // ignores case against the trimmed source name, and the first match in list order
                // wins.
                int marcaId = 1; // Fallback por defecto
                if (marcaExtStr != null && !marcaExtStr.trim().isEmpty()) {
                    String marcaClean = marcaExtStr.trim();
                    for (Marca m : localMarcas) {
                        if (m.getDescripcion().equalsIgnoreCase(marcaClean)) {
                            marcaId = m.getId();
                            break;
                        }
                    }
                }
                
                // Mapeo cruzado de Clasificación (Linea)
                String lineaExtStr = rsProds.getString("linea");
                // Same resolution for the line: a case-insensitive match on the trimmed name
                // against the preloaded classifications, with 1 as the default.
                int lineaId = 1; // Fallback por defecto
                if (lineaExtStr != null && !lineaExtStr.trim().isEmpty()) {
                    String lineaClean = lineaExtStr.trim();
                    for (Classification c : localLineas) {
                        if (c.getDescripcion().equalsIgnoreCase(lineaClean)) {
                            lineaId = c.getId();
                            break;
                        }
                    }
                }
                
                // Campos opcionales que pueden no existir en la tabla de origen
                boolean granel = false;
                // fraccionario is not in the primary select list, so with the primary query this
                // read throws and granel stays false. It can only turn true when the SELECT *
                // fallback exposes the column with the value 1.
                try {
                    int fracc = rsProds.getInt("fraccionario");
                    if (fracc == 1) granel = true;
                } catch (Exception e) {}
                
                boolean isService = false;
                // servicio = 1 marks a service. If that column cannot be read, usa_inventario = 0
                // is tried, and when neither exists the product is not a service.
                try {
                    int servicio = rsProds.getInt("servicio");
                    if (servicio == 1) isService = true;
                } catch (Exception e) {
                    try {
                        int usa = rsProds.getInt("usa_inventario");
                        if (usa == 0) isService = true;
                    } catch (Exception e2) {}
                }
                
                int isEliminado = 0;
                // Either eliminado = 1 or, as a backup, activo = 0 hides the product; visibility
                // is simply the opposite of the deleted flag.
                try {
                    int elim = rsProds.getInt("eliminado");
                    if (elim == 1) isEliminado = 1;
                } catch (Exception e) {
                    try {
                        int act = rsProds.getInt("activo");
                        if (act == 0) isEliminado = 1;
                    } catch (Exception e2) {}
                }
                boolean isVisible = (isEliminado == 0);
                
                // getFloat returns 0 for SQL NULL, so missing stock and minimum values become 0.
                float stock = 0f;
                try { stock = rsProds.getFloat("EXISTENCIA"); } catch (Exception e) {}
                
                float minStock = 0f;
                try { minStock = rsProds.getFloat("MINIMO"); } catch (Exception e) {}
                
                float maxStock = 10f;
                try { maxStock = rsProds.getFloat("MAXIMO"); } catch (Exception e) {}
                // A null or non-positive maximum becomes 10, so MAXIMO 0 and MAXIMO -3 are both
                // stored as 10.
                if (maxStock <= 0) maxStock = 10f;
                
                String ubicacion = "";
                try { ubicacion = rsProds.getString("UBICACION"); } catch (Exception e) {}
                // A location equal to "SYS" in any case is stored as empty, and so is null.
                if (ubicacion == null || ubicacion.equalsIgnoreCase("SYS")) ubicacion = "";
                
                String claveSat = "";
                try { claveSat = rsProds.getString("claveprodserv"); } catch (Exception e) {}
                if (claveSat == null) claveSat = "";
                
                String claveUnidadSat = "";
                try { claveUnidadSat = rsProds.getString("claveunidad"); } catch (Exception e) {}
                
                // Any IMPUESTO text containing IVA, in any case, such as "iva16", sets the flag.
                // The flag becomes objeto_impuesto "02", otherwise "01", and it also drives the
                // tax link further down.
                int objImpVal = 0;
                try {
                    String taxStr = rsProds.getString("IMPUESTO");
                    if (taxStr != null && taxStr.toUpperCase().contains("IVA")) objImpVal = 1;
                } catch (Exception e) {}
                
                // Unidad: KG para granel, si no la unidad indicada o PIEZA
                String unidadFinal = granel ? "KG" : ((unidadMedidaDefault != null && !unidadMedidaDefault.isEmpty()) ? unidadMedidaDefault : "PIEZA");
                
                // A non-positive or NULL unit cost is replaced by 1, so the purchase price written
                // below is never zero.
                float costo = rsProds.getFloat("costo_u");
                if (costo <= 0) costo = 1f;
                
                // ==========================================================================
                // INSERTAR PRODUCTO LOCAL O RECUPERAR ID EXISTENTE
                // ==========================================================================
                int localProductId = 0;
                // Existing products are found only by their main codigo_barras equal to the
                // normalized code; alias codes are not consulted.
                ArrayList<String[]> existingProds = dbLocal.selectByColumn("producto", "codigo_barras", masterBarcode);
                // A new product gets the mapped brand and line as id-only objects with empty
                // descriptions, today's creation date from AppUtils, and the last sale and
                // purchase dates computed above, which may be empty strings.
                if (existingProds.isEmpty()) {
                    // No existe localmente, lo creamos
                    Producto nuevoProd = new Producto(
                        masterBarcode, 
                        "", 
                        new Marca(marcaId, ""), 
                        new Classification(lineaId, ""), 
                        productName, 
                        stock, 
                        costo, 
                        minStock, 
                        false, 
                        "", 
                        granel, 
                        maxStock, 
                        AppUtils.fechaActual(), 
                        false, 
                        isVisible, 
                        false, 
                        0, 
                        false, 
                        isService, 
                        false, 
                        false, 
                        false, 
                        1, 
                        fVentaFormatted, 
                        fCompraFormatted, 
                        false, 
                        false, 
                        0f, 
                        claveSat, 
                        ubicacion, 
                        0f, 
                        "", 
                        false, 
                        0, 0, 0, 0, 0, 0, 0, 
                        false
                    );
                    // The tax-object code is set on the object before insert() is called.
                    nuevoProd.setObjetoImpuesto(objImpVal != 0 ? "02" : "01");
                    // insert() returns the new local id; a value of 0 or below makes the loop skip
                    // the tax and price steps further down.
                    localProductId = nuevoProd.insert();
                } else {
                    // Ya existe localmente. Vincular ID y actualizar existencias/datos de importación
                    localProductId = Integer.parseInt(existingProds.get(0)[0]);

                    // Construir clausula dinamica de actualizacion
                    String dynamicUpdate = "";
                    // Date columns are added to the update only when a source date was found, so a
                    // product with no source dates keeps its local fecha_compra and fecha_venta.
                    if (!fCompraFormatted.isEmpty()) {
                        dynamicUpdate += ", fecha_compra = '" + fCompraFormatted + "'";
                    }
                    if (!fVentaFormatted.isEmpty()) {
                        dynamicUpdate += ", fecha_venta = '" + fVentaFormatted + "'";
                    }

                    // The refresh overwrites stock, limits, bulk, service and visibility flags,
                    // the SAT key, the location and the tax object. Name, brand, line and cost on
                    // the product row are left as they are.
                    String updateProdSql = "UPDATE producto SET existencia = " + stock
                            + ", existencia_minima = " + minStock
                            + ", existencia_maxima = " + maxStock
                            + ", granel = " + (granel ? 1 : 0)
                            + ", is_servicio = " + (isService ? 1 : 0)
                            + ", visible = " + (isVisible ? 1 : 0)
                            + ", clave_sat = '" + claveSat.replace("'", "''") + "'"
                            + ", ubicacion = '" + ubicacion.replace("'", "''") + "'"
                            + ", objeto_impuesto = '" + (objImpVal != 0 ? "02" : "01") + "'"
                            + ", fecha_actualizado = CURRENT_TIMESTAMP"
                            + dynamicUpdate
                            + " WHERE id = " + localProductId;
                    dbLocal.executeStatement(updateProdSql);
                }
                
                // Guards against a failed insert: without a positive id, no tax or price rows are
                // written for this product.
                if (localProductId <= 0) continue;
                
                // Vincular el impuesto con id 1 si el artículo lleva IVA
                if (objImpVal != 0) {
                    // Only products flagged with IVA have their tax links replaced by the single
                    // tax id 1; any failure is ignored. Products without IVA keep whatever links
                    // they already had.
                    try {
                        ArrayList<Integer> newImps = new ArrayList<>();
                        newImps.add(1);
                        ProductoImpuesto.replaceImpuestos(localProductId, newImps);
                    } catch (Exception e) {
                        // Se ignoran errores al vincular el impuesto
                    }
                }
                
                // ==========================================================================
                // INSERTAR PRECIO DE COMPRA BASE (si no hay uno preestablecido)
                // ==========================================================================
                ArrayList<String[]> existingPrecioC = dbLocal.selectByColumn("precio_compra", "id_producto", String.valueOf(localProductId));
                // With no purchase price yet, one row is inserted in unidadFinal with quantity 1
                // and the unit cost. Otherwise every precio_compra row of the product gets the
                // unit cost, including package rows from earlier runs until the package phase
                // rewrites them.
                if (existingPrecioC.isEmpty()) {
                    PrecioCompra precioCompraBase = new PrecioCompra(
                        localProductId,
                        1,
                        unidadFinal,
                        costo,
                        1.0f,
                        0f, 0f, 0f
                    );
                    precioCompraBase.insert();
                } else {
                    // Actualizar precio_compra unitario
                    dbLocal.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + localProductId);
                }
                
                // ==========================================================================
                // INSERTAR PRECIOS DE VENTA MAYOREOS X PRECIO1..PRECIO5 EXCLUYENDO DUPLICADOS
                // ==========================================================================
                float precio1Base = rsProds.getFloat("precio1");
                // Tiers 1 to 5 are labelled with the default unit, then unit + " MAYOREO", then
                // unit + " 3", " 4" and " 5", each with order p. With unit PIEZA, precio1 20,
                // precio2 18 and precio3 20, the rows are PIEZA 20 and PIEZA MAYOREO 18, and PIEZA
                // 3 is deleted because it repeats precio1.
                for (int p = 1; p <= 5; p++) {
                    float preVal = rsProds.getFloat("precio" + p);
                    // Tiers at zero or below are ignored completely: they are neither inserted nor
                    // deleted, so an older row with that label stays.
                    if (preVal > 0) {
                        if (p > 1 && preVal == precio1Base) {
                            // Eliminar precios escalonados iguales al precio1
                            String tipoDuplicate = (p == 2) ? (unidadMedidaDefault + " MAYOREO") : (unidadMedidaDefault + " " + p);
                            dbLocal.executeStatement("DELETE FROM precio_venta WHERE id_producto = " + localProductId + " AND tipo = '" + tipoDuplicate.replace("'", "''") + "'");
                        } else {
                            String precioTipo;
                            if (p == 1) {
                                precioTipo = unidadMedidaDefault;
                            } else if (p == 2) {
                                precioTipo = unidadMedidaDefault + " MAYOREO";
                            } else {
                                precioTipo = unidadMedidaDefault + " " + p;
                            }
                            
                            // Existence is checked by product and label, so re-running the import
                            // updates the price in place instead of adding a second row with the
                            // same label.
                            ArrayList<String[]> existP = dbLocal.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = "
                                    + localProductId + " AND tipo = '" + precioTipo.replace("'", "''") + "'", null);
                            if (existP.isEmpty()) {
                                // Arguments are the product id, the tier number as order, the
                                // label, the price and a presentation quantity of 1.
                                ProductoPresentacion prc = new ProductoPresentacion(localProductId, p, precioTipo, preVal, 1.0f, false, false, 0f);
                                prc.insert();
                            } else {
                                // Actualizar si ya existe
                                dbLocal.executeStatement("UPDATE precio_venta SET precio = " + preVal + " WHERE id_producto = " + localProductId + " AND tipo = '" + precioTipo.replace("'", "''") + "'");
                            }
                        }
                    }
                }
            }
        } finally {
            // Close errors are swallowed so that a failure here cannot hide an exception already
            // thrown from the loop.
            if (rsProds != null) try { rsProds.close(); } catch (Exception e) {}
            if (stProds != null) try { stProds.close(); } catch (Exception e) {}
        }
        
        // ==========================================================================
        // 3. IMPORTACIÓN AUTOMÁTICA DE PAQUETES / PRESENTACIONES (Tabla comppart)
        // ==========================================================================
        // Amarramos a los productos importados como presentaciones multinivel de Venta y Compra.
        // Utilizamos el campo 'componente' como código de búsqueda del producto base.
        try {
            // Inner joins keep only comppart rows whose package code and component code both exist
            // in prods. The package articles were excluded from the first phase, so here they
            // become presentations and extra codes of the base product.
            String sqlPacks = "SELECT cp.CANTIDAD, p_paq.articulo AS PAQUETE_CODIGO, p_paq.precio1 AS PAQUETE_PRECIO, p_base.articulo AS BASE_CODIGO "
                    + "FROM comppart cp "
                    + "JOIN prods p_paq ON cp.ARTICULO = p_paq.articulo "
                    + "JOIN prods p_base ON cp.COMPONENTE = p_base.articulo";
            // The whole loop sits inside one try, so the first exception ends the package phase
            // silently and the remaining comppart rows are not processed; the clavesadd phase
            // still runs.
            try (Statement stPacks = externalConn.createStatement(); ResultSet rsPacks = stPacks.executeQuery(sqlPacks)) {
                while (rsPacks.next()) {
                    float cantidad = rsPacks.getFloat("CANTIDAD");
                    String paqCodigo = rsPacks.getString("PAQUETE_CODIGO");
                    float paqPrecio = rsPacks.getFloat("PAQUETE_PRECIO");
                    String baseCodigo = rsPacks.getString("BASE_CODIGO");
                    String cleanBaseCode = AppUtils.normalizarCodigo(baseCodigo);
                    if (cleanBaseCode.isEmpty()) continue;
                    
                    // Whole quantities print without decimals and others use Float's text form, so
                    // 12.0 gives "PAQUETE/12" and 2.5 gives "PAQUETE/2.5".
                    String cantidadStr = (cantidad == (long) cantidad) ? String.format("%d", (long) cantidad) : String.format("%s", cantidad);
                    String paqTipo = "PAQUETE/" + cantidadStr;
                    
                    // Buscar el producto local importado que se puede empaquetar (por codigo_barras)
                    ArrayList<String[]> localBaseRes = dbLocal.selectByColumn("producto", "codigo_barras", cleanBaseCode);
                    // The base product has to exist locally by its main barcode, either imported
                    // in the first phase or earlier; otherwise the row is skipped.
                    if (localBaseRes.isEmpty()) continue;
                    
                    int localBaseId = Integer.parseInt(localBaseRes.get(0)[0]);
                    
                    // ----------------------------------------------------------------------
                    // 1. INSERTAR/ACTUALIZAR PRECIO DE VENTA MULTI-NIVEL DE PAQUETE Y LIMPIAR DUPLICADOS DE SEGURIDAD
                    // ----------------------------------------------------------------------
                    // Verificar si ya existe el precio con la MISMA ETIQUETA
                    ArrayList<String[]> existePrecioMismaTiqueta = dbLocal.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = "
                            + localBaseId + " AND tipo = '" + paqTipo.replace("'", "''") + "'", null);
                    
                    // There are three cases: update the row that already has the exact label;
                    // otherwise rename a row with a generic package label or PRESENTACION/<qty> to
                    // the exact label; otherwise add a new tier.
                    if (existePrecioMismaTiqueta.isEmpty()) {
                        // Verificar si existe otro paquete con etiqueta genérica (PQUETE, PQTE, PAQUETE, PAQ o PRESENTACION/#)
                        ArrayList<String[]> existePaquete = dbLocal.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = "
                                + localBaseId + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/" + cantidadStr + "')", null);
                        
                        // Only the first matching generic row is renamed and repriced; any other
                        // generic rows for the same product are left untouched.
                        if (!existePaquete.isEmpty()) {
                            // Reemplazar el registro viejo con la etiqueta exacta de PAQUETE/#
                            String updatePrecioPaq = "UPDATE precio_venta SET tipo = '" + paqTipo.replace("'", "''") + "', precio = " + paqPrecio + ", cantidad = " + cantidad
                                    + " WHERE id = " + existePaquete.get(0)[0];
                            dbLocal.executeStatement(updatePrecioPaq);
                        } else {
                            // Insertar como un precio escalonado nuevo y no borrar mayoreos existentes
                            int maxOrden = 2;
                            // A new tier goes after the highest existing order. If no order can be
                            // read, the default 2 makes it order 3; with tiers 1 to 5 present it
                            // becomes order 6.
                            ArrayList<String[]> maxOrdenRes = dbLocal.queryRowsWithParams("SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + localBaseId, null);
                            if (!maxOrdenRes.isEmpty() && maxOrdenRes.get(0)[0] != null) {
                                try { maxOrden = Integer.parseInt(maxOrdenRes.get(0)[0]); } catch(Exception e) {}
                            }
                            ProductoPresentacion prcPaq = new ProductoPresentacion(localBaseId, maxOrden + 1, paqTipo, paqPrecio, cantidad, false, false, 0f);
                            prcPaq.insert();
                        }
                    } else {
                        // Si ya existe el mismo tipo exacto (ej. en una re-importación), actualizar precio y cantidad
                        String updatePrecioPaq = "UPDATE precio_venta SET precio = " + paqPrecio + ", cantidad = " + cantidad
                                + " WHERE id_producto = " + localBaseId + " AND tipo = '" + paqTipo.replace("'", "''") + "'";
                        // This update matches by product and exact label and sets both the price
                        // and the quantity, which keeps repeated imports from adding rows.
                        dbLocal.executeStatement(updatePrecioPaq);
                    }
                    
                    // ----------------------------------------------------------------------
                    // 2. INSERTAR/ACTUALIZAR PRECIO DE COMPRA MULTI-NIVEL DE PAQUETE Y ELIMINAR LOS ANTIGUOS
                    // ----------------------------------------------------------------------
                    float precioCompraPieza = 1.0f;
                    // The piece cost comes from the product row's precio_compra column, not from
                    // the precio_compra table; null, unparsable or non-positive values fall back
                    // to 1.
                    ArrayList<String[]> actualPrecioCompraRes = dbLocal.queryRowsWithParams("SELECT precio_compra FROM producto WHERE id = " + localBaseId, null);
                    if (!actualPrecioCompraRes.isEmpty() && actualPrecioCompraRes.get(0)[0] != null) {
                        try { precioCompraPieza = Float.parseFloat(actualPrecioCompraRes.get(0)[0]); } catch (Exception e) {}
                    }
                    // The package cost below is rounded to a whole amount: 8.40 × 12 = 100.8 gives
                    // 101, and 2.35 × 3 = 7.05 gives 7.
                    if (precioCompraPieza <= 0) precioCompraPieza = 1.0f;
                    
                    // Costo paquete compra = costo pieza * cantidad paquete, redondeado
                    float paqCosto = Math.round(precioCompraPieza * cantidad);
                    
                    // Eliminar presentaciones de compra antiguas (pieza, paquetes genéricos o la unidad por defecto)
                    dbLocal.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + localBaseId + " AND (tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = '" + unidadMedidaDefault.replace("'", "''") + "') AND tipo != '" + paqTipo.replace("'", "''") + "'");
                    
                    // Verificar si ya existe el paquete en precio_compra con el tipo exacto
                    ArrayList<String[]> existePaquetePrecioC = dbLocal.queryRowsWithParams("SELECT id FROM precio_compra WHERE id_producto = "
                            + localBaseId + " AND tipo = '" + paqTipo.replace("'", "''") + "'", null);
                    // The delete just above removed rows labelled PIEZA, a generic package name or
                    // the default unit, including the first-phase unit row when it carries one of
                    // those labels; a KG row for bulk products survives. Then the exact package
                    // row is inserted or updated.
                    if (existePaquetePrecioC.isEmpty()) {
                        // Same argument order as the unit purchase price in the first phase:
                        // product, 1, label, price, quantity.
                        PrecioCompra prcCompraPaq = new PrecioCompra(localBaseId, 1, paqTipo, paqCosto, cantidad, 0f, 0f, 0f);
                        prcCompraPaq.insert();
                    } else {
                        String updatePrecioCompraPaq = "UPDATE precio_compra SET precio = " + paqCosto + ", cantidad = " + cantidad
                                + " WHERE id = " + existePaquetePrecioC.get(0)[0];
                        dbLocal.executeStatement(updatePrecioCompraPaq);
                    }
                    
                    // ----------------------------------------------------------------------
                    // 3. REGISTRAR CÓDIGOS ADICIONALES AUTOMÁTICOS (Paquete -> Base)
                    // ----------------------------------------------------------------------
                    if (paqCodigo != null && !paqCodigo.trim().isEmpty()) {
                        // The package article's own code becomes an extra code of the base
                        // product, unless it normalizes to empty or to the base code. The quantity
                        // is truncated to an int, so 2.5 is stored as 2.
                        String cleanPaqCode = AppUtils.normalizarCodigo(paqCodigo);
                        if (!cleanPaqCode.isEmpty() && !cleanPaqCode.equals(cleanBaseCode)) {
                            // Verificar existencia en los código adicionales
                            ArrayList<String[]> existCod = dbLocal.queryRowsWithParams("SELECT * FROM producto_codigos WHERE id_producto = "
                                    + localBaseId + " AND codigo = '" + cleanPaqCode.replace("'", "''") + "'", null);
                            // The duplicate check is scoped to this product, and has_codigo is set
                            // only when a new code row is actually added.
                            if (existCod.isEmpty()) {
                                String insCod = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                        + localBaseId + ", '" + cleanPaqCode.replace("'", "''") + "', " + (int) cantidad + ", 1)";
                                dbLocal.executeStatement(insCod);
                                dbLocal.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + localBaseId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Se ignoran errores de la importación de paquetes
        }

        // ==========================================================================
        // 4. IMPORTACIÓN DE ALIAS CRUZADOS DE CÓDIGOS DE BARRAS ADICIONALES (tabla clavesadd)
        // ==========================================================================
        try {
            // The SQL filter drops null and empty keys before they reach the loop; the
            // normalization below catches keys that become empty after cleaning.
            String sqlClaves = "SELECT Clave, Articulo, Cantidad FROM clavesadd WHERE Clave IS NOT NULL AND Clave <> ''";
            try (Statement stClaves = externalConn.createStatement(); ResultSet rsClaves = stClaves.executeQuery(sqlClaves)) {
                while (rsClaves.next()) {
                    String claveRaw = rsClaves.getString("Clave");
                    String articuloRaw = rsClaves.getString("Articulo");

                    String cleanClave = AppUtils.normalizarCodigo(claveRaw);
                    String cleanArticulo = AppUtils.normalizarCodigo(articuloRaw);

                    if (cleanClave.isEmpty() || cleanArticulo.isEmpty()) continue;
                    // A key equal to its own article code would only duplicate the main barcode,
                    // so it is skipped.
                    if (cleanClave.equals(cleanArticulo)) continue;

                    float claveCantidad = 1f;
                    try { claveCantidad = rsClaves.getFloat("Cantidad"); } catch(Exception e) {}
                    // A NULL quantity reads as 0, and any non-positive quantity becomes 1; the
                    // value is truncated to an int when stored.
                    if (claveCantidad <= 0) claveCantidad = 1f;

                    // Resolver el ID local usando el campo 'Articulo' como el código de barras del producto en destino
                    ArrayList<String[]> parentRes = dbLocal.selectByColumn("producto", "codigo_barras", cleanArticulo);
                    // The parent is resolved only by its main barcode, so a key whose Articulo is
                    // itself an extra code finds no product and is skipped.
                    if (parentRes.isEmpty()) continue;

                    int localParentId = Integer.parseInt(parentRes.get(0)[0]);

                    // Insertar la clave / código adicional si no existe duplicado
                    ArrayList<String[]> existCodLocal = dbLocal.queryRowsWithParams("SELECT 1 FROM producto_codigos WHERE id_producto = "
                            + localParentId + " AND codigo = '" + cleanClave.replace("'", "''") + "'", null);
                    // Uniqueness is checked per product, so the same key can still be linked to
                    // different products.
                    if (existCodLocal.isEmpty()) {
                        String insCodSql = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                + localParentId + ", '" + cleanClave.replace("'", "''") + "', " + (int) claveCantidad + ", 1)";
                        dbLocal.executeStatement(insCodSql);
                        dbLocal.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + localParentId);
                    }
                }
            }
        } catch (Exception e) {
            // Se ignoran errores de la importación de claves adicionales
        }
    }

    /**
     * Importa e inserta los clientes faltantes en la base de datos local
     * utilizando la conexión activa externa y consolidando sus direcciones y datos detallados.
     */
    public static void importarClientes(Connection externalConn) throws SQLException {
        // Clients are matched by trimmed, upper-cased NOMBRE. The CLIENTE code is selected but not
        // stored; importarVentas maps codes to local ids later by matching names again.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        String sql = "SELECT CLIENTE, NOMBRE, CALLE, NUMERO, COLONIA, CIUDAD, ESTADO, CP, TELEFONO, CORREO, CREDITO, SALDO, puntos, OBSERV, RFC, uso FROM clients";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombreRaw = rs.getString("NOMBRE");
                if (nombreRaw != null && !nombreRaw.trim().isEmpty()) {
                    String nombreForjado = nombreRaw.trim().toUpperCase();
                    // Verificar si ya existe localmente por nombre
                    ArrayList<String[]> localClientes = dbLocal.selectByColumn("cliente", "nombre", nombreForjado);
                    // Only missing clients are inserted; existing local clients are not updated.
                    if (localClientes.isEmpty()) {
                        // Recabar datos
                        String telefono = "";
                        try { telefono = rs.getString("TELEFONO"); } catch (Exception e) {}
                        if (telefono == null) telefono = "";
                        String correo = "";
                        try { correo = rs.getString("CORREO"); } catch (Exception e) {}
                        if (correo == null) correo = "";
                        String rfc = "";
                        try { rfc = rs.getString("RFC"); } catch (Exception e) {}
                        if (rfc == null) rfc = "";
                        
                        String calle = "";
                        try { calle = rs.getString("CALLE"); } catch (Exception e) {}
                        String numero = "";
                        try { numero = rs.getString("NUMERO"); } catch (Exception e) {}
                        String colonia = "";
                        try { colonia = rs.getString("COLONIA"); } catch (Exception e) {}
                        String ciudad = "";
                        try { ciudad = rs.getString("CIUDAD"); } catch (Exception e) {}
                        String estado = "";
                        try { estado = rs.getString("ESTADO"); } catch (Exception e) {}
                        String cp = "";
                        try { cp = rs.getString("CP"); } catch (Exception e) {}

                        // Ensamblar dirección compacta
                        StringBuilder dirBuilder = new StringBuilder();
                        // Same assembly as for suppliers, plus the street number after the street:
                        // "Calle 5", "12", "Centro" and "12345" give "Calle 5 12, Col. Centro C.P.
                        // 12345".
                        if (calle != null && !calle.trim().isEmpty()) {
                            dirBuilder.append(calle.trim());
                        }
                        if (numero != null && !numero.trim().isEmpty()) {
                            dirBuilder.append(" ").append(numero.trim());
                        }
                        if (colonia != null && !colonia.trim().isEmpty()) {
                            dirBuilder.append(", Col. ").append(colonia.trim());
                        }
                        if (ciudad != null && !ciudad.trim().isEmpty()) {
                            dirBuilder.append(", ").append(ciudad.trim());
                        }
                        if (estado != null && !estado.trim().isEmpty()) {
                            dirBuilder.append(", ").append(estado.trim());
                        }
                        if (cp != null && !cp.trim().isEmpty()) {
                            dirBuilder.append(" C.P. ").append(cp.trim());
                        }
                        String direccionFinal = dirBuilder.toString().trim();

                        String observ = "";
                        try { observ = rs.getString("OBSERV"); } catch (Exception e) {}
                        if (observ == null) observ = "";

                        // The source balance is copied as is; importarVentas later recomputes
                        // saldo from pending sales for every client except id 1.
                        float saldo = 0f;
                        try { saldo = rs.getFloat("SALDO"); } catch (Exception e) {}
                        
                        float creditoLimite = 0f;
                        try { creditoLimite = rs.getFloat("CREDITO"); } catch (Exception e) {}
                        // A credit limit of zero or below, including NULL, is stored as unlimited
                        // credit, and the raw limit is still written.
                        int isLimiteIlimitado = (creditoLimite <= 0f) ? 1 : 0;

                        float puntos = 0f;
                        try { puntos = rs.getFloat("puntos"); } catch (Exception e) {}
                        // Points are copied, and point collection is enabled only when the balance
                        // is above zero.
                        int habilitarPuntos = (puntos > 0f) ? 1 : 0;

                        String escapedNombre = nombreForjado.replace("'", "''");
                        String escapedTel = telefono.replace("'", "''");
                        String escapedEmail = correo.replace("'", "''");
                        String escapedDir = direccionFinal.replace("'", "''");
                        String escapedComentario = observ.replace("'", "''");
                        String escapedRfc = rfc.replace("'", "''");

                        // Each client is put in zone 1; all text values have their single quotes
                        // doubled.
                        String insertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos, rfc) "
                                + "VALUES ('" + escapedNombre + "', '" + escapedTel + "', '" + escapedEmail + "', " + saldo + ", '" + escapedDir + "', '" + escapedComentario + "', 1, " + puntos + ", " + creditoLimite + ", " + isLimiteIlimitado + ", " + habilitarPuntos + ", '" + escapedRfc + "')";
                        dbLocal.executeStatement(insertSql);
                    }
                }
            }
        }
    }

    /**
     * Mapeo en memoria de un renglón de compra de MyBusiness POS.
     */
    private static final class RenglonCompra {
        /**
         * Source article code as read, not yet normalized; it is normalized when looked up in the
         * product map.
         */
        String articulo;
        /**
         * Quantity from the source line; line amounts are computed as quantity × price − discount.
         */
        float cantidad;
        float precio;
        /**
         * Line discount as an amount, subtracted from quantity × price.
         */
        float descuento;
    }

    /**
     * Mapeo en memoria del encabezado de una compra de MyBusiness POS.
     */
    private static final class CompraImport {
        /**
         * Source COMPRA number; it goes into the MBP_COMPRA_ tag that marks the purchase as
         * migrated.
         */
        int id;
        /**
         * Date from F_EMISION plus the time text from USUHORA, or 12:00:00 when that is blank.
         */
        String fecha;
        /**
         * Raw PROVEEDOR code, looked up against the code and name keys of the supplier map.
         */
        String proveedor;
        /**
         * Header total, used only when the lines add up to zero or less.
         */
        float total;
        String factura;
        String observaciones;
        /**
         * Filled from partcomp; purchases left without lines are never written.
         */
        List<RenglonCompra> renglones = new ArrayList<>();
    }

    /**
     * Importa e inserta todas las compras faltantes en la base de datos local
     * utilizando la conexión activa externa, procesando proveedores, conceptos y detalles de compra.
     */
    public static void importarCompras(Connection externalConn) throws SQLException {
        // Builds supplier and product maps from the local database, collects source purchase ids
        // that are already migrated, loads pending headers and lines into memory, then writes one
        // compra row plus its detalle_compra rows per purchase.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de compras de MyBusiness POS...");

        // 1. Cargar en memoria el mapa de proveedores (Permitiendo match por código o por nombre)
        Map<String, Integer> proveedoresMap = new HashMap<>();
        try {
            // Cargar id y nombre de los proveedores locales
            ArrayList<String[]> lProvs = dbLocal.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            Map<String, Integer> nombreToId = new HashMap<>();
            for (String[] row : lProvs) {
                if (row[1] != null) {
                    nombreToId.put(row[1].trim().toUpperCase(), Integer.parseInt(row[0]));
                }
            }

            // Jalar todos los proveedores en POS para llenar el mapa cruzado de code-> id y name-> id
            String sqlProveedores = "SELECT PROVEEDOR, NOMBRE FROM proveed";
            try (Statement stProv = externalConn.createStatement(); ResultSet rsProv = stProv.executeQuery(sqlProveedores)) {
                while (rsProv.next()) {
                    String code = rsProv.getString("PROVEEDOR");
                    String name = rsProv.getString("NOMBRE");
                    if (name == null) continue;
                    
                    // Buscar el ID de este nombre en la base local
                    Integer idLocal = nombreToId.get(name.trim().toUpperCase());
                    // Only source suppliers whose name exists locally get entries, under both the
                    // trimmed upper-cased code and the name, so a purchase can resolve by either.
                    if (idLocal != null) {
                        if (code != null) {
                            proveedoresMap.put(code.trim().toUpperCase(), idLocal);
                        }
                        proveedoresMap.put(name.trim().toUpperCase(), idLocal);
                    }
                }
            }
        } catch (Exception ex) {
            // Ignorar
        }

        // 2. Cargar en memoria el mapa de productos locales importados para mapear con código
        Map<String, Integer> productosMap = new HashMap<>();
        try {
            // Extra codes are added after main barcodes, so when an extra code equals some
            // product's main barcode, the extra code's product wins.
            ArrayList<String[]> lProds = dbLocal.queryRowsWithParams("SELECT id, codigo_barras FROM producto", null);
            for (String[] row : lProds) {
                if (row[1] != null && !row[1].isEmpty()) {
                    productosMap.put(AppUtils.normalizarCodigo(row[1]), Integer.parseInt(row[0]));
                }
            }
            ArrayList<String[]> lProdCods = dbLocal.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] row : lProdCods) {
                if (row[1] != null && !row[1].isEmpty()) {
                    productosMap.put(AppUtils.normalizarCodigo(row[1]), Integer.parseInt(row[0]));
                }
            }
        } catch (Exception ex) {
            // Ignorar
        }

        // 3. Obtener los IDs de compras de MyBusiness POS ya migradas (que tienen el prefijo MBP_COMPRA_xx en su comentario)
        Set<Integer> migratedPosIds = new HashSet<>();
        try {
            // The LIKE pre-filter is followed by an exact search for the prefix, because LIKE
            // treats "_" as a one-character wildcard.
            ArrayList<String[]> lComs = dbLocal.queryRowsWithParams("SELECT comentario FROM compra WHERE comentario LIKE '%MBP_COMPRA_%'", null);
            for (String[] row : lComs) {
                if (row[0] == null) continue;
                int idx = row[0].indexOf("MBP_COMPRA_");
                if (idx != -1) {
                    String part = row[0].substring(idx + "MBP_COMPRA_".length());
                    // The digits directly after the prefix are kept: "MBP_COMPRA_42 (FAC A1)"
                    // gives tokens[0] = "42". If a non-digit follows the prefix right away,
                    // tokens[0] is empty and nothing is recorded.
                    String[] tokens = part.split("[^0-9]");
                    String digits = tokens[0];
                    if (!digits.isEmpty()) {
                        try { migratedPosIds.add(Integer.parseInt(digits)); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception ex) {
            // Ignorar
        }

        // 4. Cargar compras activas de MyBusiness POS y filtrar las ya importadas
        Map<Integer, CompraImport> posCompras = new HashMap<>();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        
        // Purchases with ESTADO 'CA' are never imported. The ORDER BY does not fix the local
        // insert order, because the purchases are collected in a HashMap.
        String sqlCompras = "SELECT COMPRA, FACTURA, F_EMISION, USUHORA, PROVEEDOR, IMPORTE, DESCUENTO, IMPUESTO, ESTADO, OBSERV FROM compras WHERE ESTADO <> 'CA' ORDER BY COMPRA ASC";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlCompras)) {
            while (rs.next()) {
                int id = rs.getInt("COMPRA");
                if (migratedPosIds.contains(id)) continue; // Ya importada
                
                CompraImport c = new CompraImport();
                c.id = id;
                c.factura = rs.getString("FACTURA");
                if (c.factura == null) c.factura = "";
                
                c.proveedor = rs.getString("PROVEEDOR");
                if (c.proveedor == null) c.proveedor = "";
                
                c.observaciones = rs.getString("OBSERV");
                if (c.observaciones == null) c.observaciones = "";
                
                Timestamp tsF = rs.getTimestamp("F_EMISION");
                String hrU = rs.getString("USUHORA");
                // The source time text is used exactly as stored; only a missing F_EMISION falls
                // back to AppUtils.fechaActual().
                String fDate = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                String fHora = (hrU != null && !hrU.trim().isEmpty()) ? hrU.trim() : "12:00:00";
                c.fecha = fDate + " " + fHora;
                
                float imp = rs.getFloat("IMPORTE");
                float desc = rs.getFloat("DESCUENTO");
                float taxx = rs.getFloat("IMPUESTO");
                // Header total is import minus discount plus tax, floored at 0: 100 − 10 + 16 =
                // 106.
                c.total = Math.max(0f, imp - desc + taxx);
                
                posCompras.put(id, c);
            }
        }

        // Returning early also skips reading partcomp when there is nothing pending.
        if (posCompras.isEmpty()) {
            logger.info("No hay compras nuevas de MyBusiness POS para importar.");
            return;
        }

        // 5. Cargar todo el detalle de renglones (partcomp) de las compras a migrar
        String sqlPartcomp = "SELECT COMPRA, ARTICULO, CANTIDAD, PRECIO, DESCUENTO FROM partcomp ORDER BY COMPRA ASC";
        // The whole partcomp table is read, and lines whose COMPRA is not pending are dropped in
        // memory.
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlPartcomp)) {
            while (rs.next()) {
                int compraId = rs.getInt("COMPRA");
                CompraImport c = posCompras.get(compraId);
                if (c == null) continue; // No pertenece a una compra pendiente de migrar o ya migrada
                
                RenglonCompra r = new RenglonCompra();
                r.articulo = rs.getString("ARTICULO");
                r.cantidad = rs.getFloat("CANTIDAD");
                r.precio = rs.getFloat("PRECIO");
                r.descuento = rs.getFloat("DESCUENTO");
                
                c.renglones.add(r);
            }
        }

        // 6. Insertar a Base Local
        int importedComprasCount = 0;
        int importedPartvtaCount = 0;

        // HashMap iteration order decides the order of local ids, so local purchase ids need not
        // follow the source numbers.
        for (CompraImport posCom : posCompras.values()) {
            if (posCom.renglones.isEmpty()) continue; // Omitir compras sin artículos
            
            // Resolver proveedor local
            int provLocalId = 1;
            if (!posCom.proveedor.isEmpty()) {
                // Unknown or blank supplier codes go to local supplier id 1; the lookup
                // upper-cases the code but does not trim it.
                provLocalId = proveedoresMap.getOrDefault(posCom.proveedor.toUpperCase(), 1);
            }
            
            // Formatear comentario
            String comentarioLocal = "MBP_COMPRA_" + posCom.id + (posCom.factura.isEmpty() ? "" : " (FAC " + posCom.factura + ")");
            
            // Total recalculado sumando importes de detalles; si no da positivo se usa el total del encabezado
            float calcTotal = 0f;
            // The total is the sum of line amounts floored at 0: 3 × 10 − 5 = 25 plus 2 × 4 − 0 =
            // 8 gives 33. The header total is only used when this sum is 0.
            for (RenglonCompra r : posCom.renglones) {
                calcTotal += Math.max(0f, (r.cantidad * r.precio) - r.descuento);
            }
            float finalTotal = (calcTotal > 0f) ? calcTotal : posCom.total;
            // Purchases whose lines and header both total zero or less are skipped and remain
            // untagged, so later runs consider them again.
            if (finalTotal <= 0f) continue;
            
            // Insertar en Compra local
            String insCompraSql = "INSERT INTO compra (id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) "
                    + "VALUES (1, " + provLocalId + ", 1, '" + posCom.fecha.replace("'", "''") + "', " + finalTotal + ", " + finalTotal + ", 'PAGADO', 'CONTADO', '" + comentarioLocal.replace("'", "''") + "', 0, 'EFECTIVO', 0, 0, 0, 0)";
            // The purchase is recorded as fully paid in cash, with paid amount equal to the total;
            // the MBP_COMPRA_ tag written in comentario is what later runs parse to skip it.
            dbLocal.executeStatement(insCompraSql);
            
            // Recuperar ID de compra generado
            int LastCompId = dbLocal.maxId("compra");
            // The new id is taken as the table's highest id, which assumes no other insert into
            // compra happens between the two calls.
            if (LastCompId <= 0) continue;
            
            importedComprasCount++;
            
            // Insertar los detalles vinculados a esta compra
            for (RenglonCompra r : posCom.renglones) {
                // Unmapped or null article codes fall back to local product id 1.
                int localProdId = 1;
                if (r.articulo != null) {
                    localProdId = productosMap.getOrDefault(AppUtils.normalizarCodigo(r.articulo), 1);
                }
                
                // The line amount is stored as both sub_importe and importe, as one PIEZA
                // presentation of quantity 1.
                float localImpo = Math.max(0f, (r.cantidad * r.precio) - r.descuento);
                
                String insDetCompra = "INSERT INTO detalle_compra (id_compra, id_producto, cantidad, precio_compra, sub_importe, importe, presentacion, cantidad_presentacion) "
                        + "VALUES (" + LastCompId + ", " + localProdId + ", " + r.cantidad + ", " + r.precio + ", " + localImpo + ", " + localImpo + ", 'PIEZA', 1)";
                dbLocal.executeStatement(insDetCompra);
                // Counts detalle_compra rows written, which the final log line reports as
                // renglones.
                importedPartvtaCount++;
            }
        }
        
        logger.info(String.format("Importación de compras de MyBusiness POS finalizada: %d compras, %d renglones.", importedComprasCount, importedPartvtaCount));
    }

    /**
     * Mapeo en memoria de un renglón de VENTA de MyBusiness POS.
     */
    private static final class RenglonVenta {
        /**
         * Source article code, normalized only at lookup time.
         */
        String articulo;
        float cantidad;
        float precio;
        /**
         * Unit cost from costo_u, or COSTO when costo_u is zero or below.
         */
        float costo;
        float descuento;
        /**
         * Line amount from the source, or quantity × price − discount floored at 0 when the stored
         * value is not positive.
         */
        float importe;
    }

    /**
     * Mapeo en memoria del encabezado de una VENTA de MyBusiness POS.
     */
    private static final class VentaImport {
        /**
         * Source VENTA number used in the MBP_VENTA_ tag and as the key for linking payments from
         * cobdet.
         */
        int id;
        String tipoDoc;
        String fecha;
        /**
         * Raw CLIENTE code; null becomes "SYS", which maps to local client 1.
         */
        String cliente;
        float total;
        /**
         * For credit sales this is the header total minus the outstanding balance; for cash sales
         * it equals the header total.
         */
        float pagado;
        float saldo;
        String estado;
        /**
         * Either "CONTADO" or "CRÉDITO"; the insert step compares against this exact text to
         * choose the paid and pending amounts.
         */
        String tipo;
        String formaPago;
        List<RenglonVenta> renglones = new ArrayList<>();
    }

    /**
     * Importa todo el histórico de ventas de MyBusiness POS y sus abonos de crédito.
     */
    public static void importarVentas(Connection externalConn) throws SQLException {
        // Builds product and client maps and the set of already-migrated sales, loads pending
        // headers and lines, inserts sales with their lines, then attaches payments from cobdet
        // and recomputes client balances. Payments are linked only to sales inserted in the same
        // run.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de ventas de MyBusiness POS...");

        // 1. Tomar el primer producto local como respaldo cuando no hay mapeo
        int fallbackProductRowId = 1;
        // Unmapped sale lines point to the lowest local product id; the default 1 stays when the
        // query fails or the table is empty.
        try {
            ArrayList<String[]> aProds = dbLocal.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
            if (!aProds.isEmpty()) {
                fallbackProductRowId = Integer.parseInt(aProds.get(0)[0]);
            }
        } catch (Exception ex) {}

        // 2. Cargar mapa de Productos locales importados por código de barras
        Map<String, Integer> posProductosMap = new HashMap<>();
        // Same map as for purchases: main barcodes first, then extra codes, which override on
        // collision.
        try {
            ArrayList<String[]> lProds = dbLocal.queryRowsWithParams("SELECT id, codigo_barras FROM producto", null);
            for (String[] row : lProds) {
                if (row[1] != null && !row[1].isEmpty()) {
                    posProductosMap.put(AppUtils.normalizarCodigo(row[1]), Integer.parseInt(row[0]));
                }
            }
            // Incluir códigos alternos automatizados
            ArrayList<String[]> lProdCods = dbLocal.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] row : lProdCods) {
                if (row[1] != null && !row[1].isEmpty()) {
                    posProductosMap.put(AppUtils.normalizarCodigo(row[1]), Integer.parseInt(row[0]));
                }
            }
        } catch (Exception ex) {}

        // 3. Mapear Clientes MyBusiness POS
        Map<String, Integer> posClientesMap = new HashMap<>();
        // The "SYS" key is added before the local clients, so a source client actually named SYS
        // would replace this default mapping.
        posClientesMap.put("SYS", 1); // Cliente por defecto
        try {
            ArrayList<String[]> lClientes = dbLocal.queryRowsWithParams("SELECT id, nombre FROM cliente", null);
            Map<String, Integer> localClienteNombreMap = new HashMap<>();
            for (String[] row : lClientes) {
                if (row[1] != null) {
                    localClienteNombreMap.put(row[1].trim().toUpperCase(), Integer.parseInt(row[0]));
                }
            }

            String sqlClis = "SELECT CLIENTE, NOMBRE FROM clients";
            try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlClis)) {
                while (rs.next()) {
                    String code = rs.getString("CLIENTE");
                    String nameRaw = rs.getString("NOMBRE");
                    if (nameRaw == null) continue;
                    
                    // Only source clients whose trimmed, upper-cased name exists locally get code
                    // and name keys.
                    Integer localId = localClienteNombreMap.get(nameRaw.trim().toUpperCase());
                    if (localId != null) {
                        if (code != null) {
                            posClientesMap.put(code.trim().toUpperCase(), localId);
                        }
                        posClientesMap.put(nameRaw.trim().toUpperCase(), localId);
                    }
                }
            }
        } catch (Exception ex) {}

        // 4. Obtener IDs de ventas de MBP ya migradas
        Set<Integer> migratedVentaPosIds = new HashSet<>();
        try {
            // Parsed exactly like the MBP_COMPRA_ tags, keeping the digits right after the prefix.
            ArrayList<String[]> lVentas = dbLocal.queryRowsWithParams("SELECT comentario FROM venta WHERE comentario LIKE '%MBP_VENTA_%'", null);
            for (String[] row : lVentas) {
                if (row[0] == null) continue;
                int idx = row[0].indexOf("MBP_VENTA_");
                if (idx != -1) {
                    String part = row[0].substring(idx + "MBP_VENTA_".length());
                    String[] tokens = part.split("[^0-9]");
                    String digits = tokens[0];
                    if (!digits.isEmpty()) {
                        try { migratedVentaPosIds.add(Integer.parseInt(digits)); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception ex) {}

        // 5. Obtener Ventas (encabezados) de MyBusiness POS no migradas
        Map<Integer, VentaImport> posVentas = new HashMap<>();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        
        // Cancelled sales (ESTADO 'CA') are excluded; ORDER BY does not fix the local order
        // because the sales are collected in a HashMap.
        String sqlVentas = "SELECT VENTA, TIPO_DOC, NO_REFEREN, F_EMISION, USUHORA, CLIENTE, IMPORTE, DESCUENTO, IMPUESTO, ESTADO, Pago1, Pago2, Pago3, Pago4, Concepto1, Concepto2, Concepto3, Concepto4, OBSERV FROM ventas WHERE ESTADO <> 'CA' ORDER BY VENTA ASC";
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlVentas)) {
            while (rs.next()) {
                int id = rs.getInt("VENTA");
                if (migratedVentaPosIds.contains(id)) continue;
                
                VentaImport v = new VentaImport();
                v.id = id;
                v.tipoDoc = rs.getString("TIPO_DOC");
                if (v.tipoDoc == null) v.tipoDoc = "";
                v.cliente = rs.getString("CLIENTE");
                if (v.cliente == null) v.cliente = "SYS";
                
                Timestamp tsF = rs.getTimestamp("F_EMISION");
                String hrU = rs.getString("USUHORA");
                String fDate = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                String fHora = (hrU != null && !hrU.trim().isEmpty()) ? hrU.trim() : "12:00:00";
                v.fecha = fDate + " " + fHora;
                
                float imp = rs.getFloat("IMPORTE");
                float desc = rs.getFloat("DESCUENTO");
                float taxx = rs.getFloat("IMPUESTO");
                // Header total is floored at 0, the same formula as for purchases.
                v.total = Math.max(0f, imp - desc + taxx);
                
                float p1 = rs.getFloat("Pago1");
                float p2 = rs.getFloat("Pago2");
                float p3 = rs.getFloat("Pago3");
                float p4 = rs.getFloat("Pago4");
                // NULL payment columns read as 0, so the sum only counts the payments that are
                // present.
                float totalPagadoPOS = p1 + p2 + p3 + p4;
                
                String concepto1 = rs.getString("Concepto1");
                if (concepto1 == null) concepto1 = "";
                String estadoDoc = rs.getString("ESTADO");
                if (estadoDoc == null) estadoDoc = "";
                
                // A sale counts as credit when ESTADO or TIPO_DOC is "PE", in any case, or when
                // the first payment concept contains "CRE".
                boolean isCredito = estadoDoc.equalsIgnoreCase("PE") || v.tipoDoc.equalsIgnoreCase("PE") || concepto1.toUpperCase().contains("CRE");
                
                if (isCredito) {
                    v.tipo = "CRÉDITO";
                    // Balance is the header total minus payments, floored at 0: total 500 with
                    // payments of 200 gives saldo 300 and pagado 200, and the sale is PENDIENTE.
                    v.saldo = Math.max(0f, v.total - totalPagadoPOS);
                    v.pagado = Math.max(0f, v.total - v.saldo);
                    // A remainder of 0.001 or less counts as settled, which absorbs float
                    // rounding.
                    v.estado = (v.saldo <= 0.001f) ? "PAGADO" : "PENDIENTE";
                    v.formaPago = "CRÉDITO";
                } else {
                    v.tipo = "CONTADO";
                    v.saldo = 0f;
                    v.pagado = v.total;
                    v.estado = "PAGADO";
                    // Mapear forma de pago
                    if (concepto1.toUpperCase().contains("TARJ") || concepto1.toUpperCase().contains("TC") || concepto1.toUpperCase().contains("TD")) {
                        v.formaPago = "TARJETA";
                    } else if (concepto1.toUpperCase().contains("TRANS")) {
                        v.formaPago = "TRANSFERENCIA";
                    } else {
                        v.formaPago = "EFECTIVO";
                    }
                }
                
                posVentas.put(id, v);
            }
        }

        if (posVentas.isEmpty()) {
            logger.info("No hay ventas nuevas de MyBusiness POS para importar.");
            return;
        }

        // 6. Cargar partidas (partvta)
        String sqlPartvta = "SELECT VENTA, ARTICULO, CANTIDAD, PRECIO, COSTO, costo_u, DESCUENTO, importe FROM partvta ORDER BY VENTA ASC";
        // The whole partvta table is read, and only lines of pending sales are kept.
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlPartvta)) {
            while (rs.next()) {
                int ventaId = rs.getInt("VENTA");
                VentaImport v = posVentas.get(ventaId);
                if (v == null) continue;
                
                RenglonVenta r = new RenglonVenta();
                r.articulo = rs.getString("ARTICULO");
                r.cantidad = rs.getFloat("CANTIDAD");
                r.precio = rs.getFloat("PRECIO");
                
                // NULL columns read as 0, which sends the cost to the COSTO fallback.
                float costoU = rs.getFloat("costo_u");
                if (costoU <= 0) costoU = rs.getFloat("COSTO");
                r.costo = costoU;
                
                r.descuento = rs.getFloat("DESCUENTO");
                r.importe = rs.getFloat("importe");
                // A zero or negative stored amount is rebuilt from quantity, price and discount: 4
                // × 25 − 10 = 90.
                if (r.importe <= 0f) {
                    r.importe = Math.max(0f, (r.cantidad * r.precio) - r.descuento);
                }
                
                v.renglones.add(r);
            }
        }

        // 7. Insertar encabezados y partidas de ventas a base local
        Map<Integer, Integer> posVentaToLocalVentaId = new HashMap<>();
        int importedVentasCount = 0;
        int importedPartidasCount = 0;

        // Sales without lines are skipped and stay untagged.
        for (VentaImport posV : posVentas.values()) {
            if (posV.renglones.isEmpty()) continue;
            
            // The code is upper-cased but not trimmed before the lookup; a miss maps to client 1.
            int cliLocalId = posClientesMap.getOrDefault(posV.cliente.toUpperCase(), 1);
            String comentarioLocal = "MBP_VENTA_" + posV.id;
            
            // The total is the sum of line amounts, with the header total used only when that sum
            // is 0.
            float recalcTotal = 0f;
            for (RenglonVenta r : posV.renglones) {
                recalcTotal += r.importe;
            }
            float finalVentaTotal = (recalcTotal > 0f) ? recalcTotal : posV.total;
            if (finalVentaTotal <= 0f) continue;
            
            // El pagado y el pendiente
            float finalPagado = posV.tipo.equals("CRÉDITO") ? posV.pagado : finalVentaTotal;
            // For credit sales, paid and pending come from the header-based balance, not from the
            // recomputed line total; cash sales are fully paid with nothing pending.
            float finalPendiente = posV.tipo.equals("CRÉDITO") ? posV.saldo : 0f;
            
            String insVentaSql = "INSERT INTO venta (id_caja, id_cliente, id_empleado, id_medico, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, is_envase_pendiente, is_ruta, status_ruta, is_app) "
                    + "VALUES (1, " + cliLocalId + ", 1, 1, '" + posV.fecha.replace("'", "''") + "', " + finalPagado + ", " + finalVentaTotal + ", '" + posV.estado + "', '" + posV.tipo + "', '" + comentarioLocal + "', " + finalPendiente + ", '" + posV.formaPago + "', 0, 0, 'ENTREGADO', 0)";
            // The MBP_VENTA_ tag in comentario is what the next run parses to skip this sale; the
            // status is stored as ENTREGADO.
            dbLocal.executeStatement(insVentaSql);
            
            // As with purchases, the new id is assumed to be the highest id in venta.
            int localVentaId = dbLocal.maxId("venta");
            if (localVentaId <= 0) continue;
            
            // Only sales inserted in this run are recorded here, so payments for sales migrated
            // earlier are not imported again.
            posVentaToLocalVentaId.put(posV.id, localVentaId);
            importedVentasCount++;
            
            for (RenglonVenta r : posV.renglones) {
                int localProdId = fallbackProductRowId;
                if (r.articulo != null) {
                    localProdId = posProductosMap.getOrDefault(AppUtils.normalizarCodigo(r.articulo), fallbackProductRowId);
                }
                
                // Profit is the amount minus unit cost × quantity, floored at 0: an amount of 90
                // with cost 15 × 4 = 60 gives 30.
                float costoTotal = r.costo * r.cantidad;
                float gananciaRenglon = Math.max(0f, r.importe - costoTotal);
                
                String insDetVentaSql = "INSERT INTO detalle_venta (id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) "
                        + "VALUES (" + localProdId + ", " + localVentaId + ", " + r.cantidad + ", " + r.precio + ", " + r.importe + ", " + gananciaRenglon + ", 'PIEZA', 'VENDIDO', 1, 0, " + r.descuento + ", 0)";
                // Each line is written as a PIEZA presentation of quantity 1 with status VENDIDO,
                // keeping the source discount.
                dbLocal.executeStatement(insDetVentaSql);
                importedPartidasCount++;
            }
        }

        // 8. Importar abonos/pagos de créditos desde cobdet
        int importedAbonosCount = 0;
        try {
            // Only payment rows with a positive sale id and amount are read, in cobdet id order.
            String sqlCobdet = "SELECT VENTA, IMPORTE, FECHA, USUHORA, OBSERV, ABONO FROM cobdet WHERE VENTA IS NOT NULL AND VENTA > 0 AND IMPORTE > 0 ORDER BY id ASC";
            try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sqlCobdet)) {
                while (rs.next()) {
                    int ventaId = rs.getInt("VENTA");
                    Integer localVentaId = posVentaToLocalVentaId.get(ventaId);
                    if (localVentaId == null) continue;
                    
                    float importe = rs.getFloat("IMPORTE");
                    Timestamp tsF = rs.getTimestamp("FECHA");
                    String hrU = rs.getString("USUHORA");
                    String fDate = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                    String fHora = (hrU != null && !hrU.trim().isEmpty()) ? hrU.trim() : "12:00:00";
                    String fechaAbono = fDate + " " + fHora;
                    
                    String insAbonoSql = "INSERT INTO venta_pagos (id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) "
                            + "VALUES (1, " + localVentaId + ", 1, '" + fechaAbono.replace("'", "''") + "', " + importe + ", 0, 'TICKET', 'ABONO IMPORTADO DE MYBUSINESS POS', 'ABONO')";
                    // Each payment is recorded with pendiente 0 and does not change the sale's own
                    // pending amount.
                    dbLocal.executeStatement(insAbonoSql);
                    importedAbonosCount++;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar abonos de MyBusiness POS: " + e.getMessage());
        }

        // 9. Sincronizar deudas en la tabla de Cliente
        try {
            // Actualizar saldos pendientes en clientes
            String fixSaldosSql = "UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1";
            // Every client except id 1 has saldo replaced by the sum of pending amounts of its
            // PENDIENTE sales, or 0, which overwrites the balances copied by importarClientes.
            dbLocal.executeStatement(fixSaldosSql);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + e.getMessage());
        }

        logger.info(String.format("Importación de ventas de MyBusiness POS finalizada: %d ventas, %d partidas, %d abonos.", importedVentasCount, importedPartidasCount, importedAbonosCount));
    }

    /**
     * Importa los movimientos de caja (flujos) de MyBusiness POS que no están ligados a una venta.
     */
    public static void importarMovimientosCaja(Connection externalConn) {
        // Declares no exceptions: a failure while reading the source or inserting is logged, and
        // rows inserted before it stay. Each imported row is tagged MBP_MOV_<FLUJO> for later
        // runs.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de movimientos de caja de MyBusiness POS...");
        
        // 1. Obtener IDs ya migrados
        Set<Integer> migratedFlujos = new HashSet<>();
        try {
            // Tags are parsed the same way as in the other history importers: the digits right
            // after the prefix.
            ArrayList<String[]> rows = dbLocal.queryRowsWithParams("SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%MBP_MOV_%'", null);
            for (String[] row : rows) {
                if (row[0] == null) continue;
                int idx = row[0].indexOf("MBP_MOV_");
                if (idx != -1) {
                    String part = row[0].substring(idx + "MBP_MOV_".length());
                    String[] tokens = part.split("[^0-9]");
                    String digits = tokens[0];
                    if (!digits.isEmpty()) {
                        try { migratedFlujos.add(Integer.parseInt(digits)); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception e) {}
        
        // 2. Extraer movimientos de flujo de MyBusiness POS donde Venta es NULL o 0
        String sql = "SELECT FLUJO, CONCEPTO, ING_EG, IMPORTE, FECHA, HORA, USUARIO, observaciones, Venta FROM flujo WHERE (Venta IS NULL OR Venta = 0) ORDER BY FLUJO ASC";
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        int importedMovs = 0;
        
        // Only flows not linked to a sale (Venta NULL or 0) are selected, so cash entries already
        // covered by sales are not repeated.
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                int flujoId = rs.getInt("FLUJO");
                if (migratedFlujos.contains(flujoId)) continue;
                
                float importe = rs.getFloat("IMPORTE");
                // Zero or negative amounts are skipped; the sign comes from ING_EG, not from the
                // amount.
                if (importe <= 0f) continue;
                
                String ingEg = rs.getString("ING_EG");
                String tipoMov = "ENTRADA";
                // Only "E", in any case, counts as an outflow; any other or null value is an
                // inflow.
                if (ingEg != null && ingEg.equalsIgnoreCase("E")) {
                    tipoMov = "SALIDA";
                }
                
                Timestamp tsF = rs.getTimestamp("FECHA");
                String hr = rs.getString("HORA");
                String fDate = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                String fHora = (hr != null && !hr.trim().isEmpty()) ? hr.trim() : "12:00:00";
                String fecha = fDate + " " + fHora;
                
                String concepto = rs.getString("CONCEPTO");
                if (concepto == null) concepto = "";
                String obs = rs.getString("observaciones");
                if (obs == null) obs = "";
                
                // The description prefers observaciones, then CONCEPTO, then a default text chosen
                // by the movement type.
                String desc = obs.trim().isEmpty() ? (concepto.trim().isEmpty() ? (tipoMov.equals("SALIDA") ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO") : concepto.trim()) : obs.trim();
                
                // The tag is written unescaped, which works because it is made only of the prefix
                // and digits.
                String comentario = "MBP_MOV_" + flujoId;
                String ins = "INSERT INTO caja_movimiento (id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) "
                        + "VALUES (1, 1, '" + fecha.replace("'", "''") + "', 0, '" + tipoMov + "', " + importe + ", '" + desc.replace("'", "''") + "', 0, '" + comentario + "', 'NINGUNO')";
                dbLocal.executeStatement(ins);
                importedMovs++;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar movimientos de caja de MyBusiness POS: " + e.getMessage());
        }
        logger.info(String.format("Importación de movimientos de caja de MyBusiness POS finalizada: %d movimientos.", importedMovs));
    }

    /**
     * Importa los cortes de caja de MyBusiness POS.
     */
    public static void importarCortesCaja(Connection externalConn) {
        // Copies every source cash cut not yet tagged, with no filter on state; errors are logged
        // and stop the loop, keeping cuts already inserted.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de cortes de caja de MyBusiness POS...");
        
        // 1. Obtener IDs ya migrados
        Set<Integer> migratedCortes = new HashSet<>();
        try {
            ArrayList<String[]> rows = dbLocal.queryRowsWithParams("SELECT comentario FROM caja_corte WHERE comentario LIKE '%MBP_CORTE_%'", null);
            for (String[] row : rows) {
                if (row[0] == null) continue;
                int idx = row[0].indexOf("MBP_CORTE_");
                if (idx != -1) {
                    String part = row[0].substring(idx + "MBP_CORTE_".length());
                    String[] tokens = part.split("[^0-9]");
                    String digits = tokens[0];
                    if (!digits.isEmpty()) {
                        try { migratedCortes.add(Integer.parseInt(digits)); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception e) {}
        
        // 2. Extraer corteszx de MyBusiness POS
        String sql = "SELECT numeroCorte, corte, totalVentas, estacion, usufecha, usuhora, totalIngresos, totalEgresos, totalCaja, ventasCredito, cajero, importeCajero FROM corteszx ORDER BY numeroCorte ASC";
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        int importedCortes = 0;
        
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                int numeroCorte = rs.getInt("numeroCorte");
                if (migratedCortes.contains(numeroCorte)) continue;
                
                float totalVentas = rs.getFloat("totalVentas");
                float totalCaja = rs.getFloat("totalCaja");
                float declarado = rs.getFloat("importeCajero");
                // Difference is the declared amount minus the expected cash: declared 980 and
                // expected 1000 give −20.
                float diferencia = declarado - totalCaja;
                
                Timestamp tsF = rs.getTimestamp("usufecha");
                String hr = rs.getString("usuhora");
                String fDate = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                // A missing time defaults to the end of the day, unlike the other importers, which
                // use noon.
                String fHora = (hr != null && !hr.trim().isEmpty()) ? hr.trim() : "23:59:59";
                String fechaCierre = fDate + " " + fHora;
                
                String comentario = "MBP_CORTE_" + numeroCorte;
                String ins = "INSERT INTO caja_corte (id_caja, id_empleado, fecha, saldo_inicial, saldo_esperado, saldo_contado, saldo_diferencia, saldo_retirado, saldo_final, comentario) "
                        + "VALUES (1, 1, '" + fechaCierre.replace("'", "''") + "', 0, " + totalCaja + ", " + declarado + ", " + diferencia + ", 0, " + totalCaja + ", '" + comentario + "')";
                // The expected cash goes to both saldo_esperado and saldo_final, the declared
                // amount to saldo_contado, and the initial and withdrawn amounts are 0.
                dbLocal.executeStatement(ins);
                importedCortes++;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar cortes de caja de MyBusiness POS: " + e.getMessage());
        }
        logger.info(String.format("Importación de cortes de caja de MyBusiness POS finalizada: %d cortes.", importedCortes));
    }

    /**
     * Importa los usuarios / cajeros de MyBusiness POS, con sus roles y permisos correspondientes.
     */
    public static void importarUsuarios(Connection externalConn) {
        // Inserts source users whose username is not yet in local empleado, compared trimmed and
        // upper-cased, and gives each one a permissions row according to its role.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de usuarios de MyBusiness POS...");
        
        // 1. Mapear usuarios existentes en la base destino para saltarlos
        Set<String> existingUsuarios = new HashSet<>();
        try {
            ArrayList<String[]> rows = dbLocal.queryRowsWithParams("SELECT usuario FROM empleado", null);
            for (String[] row : rows) {
                if (row[0] != null) {
                    existingUsuarios.add(row[0].trim().toUpperCase());
                }
            }
        } catch (Exception e) {}
        
        // 2. Extraer usuarios de POS
        String sql = "SELECT USUARIO, clave, NOMBRE, AREA, SUPERVISOR, ACTIVOS FROM usuarios";
        int importedCount = 0;
        
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String usuario = rs.getString("USUARIO");
                if (usuario == null || usuario.trim().isEmpty()) continue;
                usuario = usuario.trim();
                
                // Names already taken are skipped, including names inserted earlier in this run
                // once they are added to the set.
                if (existingUsuarios.contains(usuario.toUpperCase())) continue;
                
                String nombre = rs.getString("NOMBRE");
                // A blank name falls back to the username, and the result is upper-cased.
                if (nombre == null || nombre.trim().isEmpty()) nombre = usuario;
                nombre = nombre.trim().toUpperCase();
                
                int supervisor = 0;
                try { supervisor = rs.getInt("SUPERVISOR"); } catch(Exception e) {}
                // SUPERVISOR = 1, or a username of SUP or ADMIN in any case, gives the
                // administrator role; everyone else is a cashier.
                int idRol = (supervisor == 1 || usuario.equalsIgnoreCase("SUP") || usuario.equalsIgnoreCase("ADMIN")) ? 1 : 2;
                
                String clave = "1234";
                try {
                    String dbClave = rs.getString("clave");
                    // The source key is used only when it is non-blank and at most 20 characters
                    // long, measured before trimming; otherwise a fixed default key is stored.
                    if (dbClave != null && !dbClave.trim().isEmpty() && dbClave.length() <= 20) {
                        clave = dbClave.trim();
                    }
                } catch(Exception e) {}
                
                String insEmp = "INSERT INTO empleado (nombre, usuario, clave_acceso, rol, activo) "
                        + "VALUES ('" + nombre.replace("'", "''") + "', '" + usuario.replace("'", "''") + "', '" + clave.replace("'", "''") + "', '" + (idRol == 1 ? "ADMINISTRADOR" : "CAJERO") + "', 1)";
                dbLocal.executeStatement(insEmp);
                
                // The permissions row needs the new id, taken as the highest id in empleado; with
                // no positive id, no permissions are written and the user is not counted.
                int lastEmpleadoId = dbLocal.maxId("empleado");
                if (lastEmpleadoId > 0) {
                    existingUsuarios.add(usuario.toUpperCase()); // Evitar repetidos
                    
                    // Habilitar permisos correspondientes (full para supervisor, bajos para cajero)
                    // modulo_1 ventas, modulo_3 compras, modulo_5 productos, modulo_6 catálogos (clientes, proveedores, usuarios), modulo_8 mi negocio
                    String insPerm = "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_3, modulo_5, modulo_6, modulo_8) "
                            + "VALUES (" + lastEmpleadoId + ", '1', '" + (idRol == 1 ? 1 : 0) + "', '" + (idRol == 1 ? 1 : 0) + "', '" + (idRol == 1 ? "111" : "100") + "', '" + (idRol == 1 ? "11" : "00") + "')";
                    // Administrators get "1","1","1","111","11" and cashiers get
                    // "1","0","0","100","00", each written as a quoted string value.
                    dbLocal.executeStatement(insPerm);
                    importedCount++;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar usuarios de MyBusiness POS: " + e.getMessage());
        }
        logger.info(String.format("Importación de usuarios de MyBusiness POS finalizada: %d usuarios.", importedCount));
    }

    /**
     * Importa los lotes y caducidades de MyBusiness POS y los vincula a los productos locales.
     */
    public static void importarLotes(Connection externalConn) {
        // Maps each source lot to a local product by code, then inserts new lots or refreshes
        // existing ones and marks the product as lot-tracked; errors are logged and stop the loop.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de lotes y caducidades de MyBusiness POS...");
        
        // 1. Cargar mapa de productos locales por código de barras (incluyendo códigos alternos)
        Map<String, Integer> posProductosMap = new HashMap<>();
        try {
            ArrayList<String[]> rows = dbLocal.queryRowsWithParams("SELECT id, codigo_barras FROM producto", null);
            for (String[] row : rows) {
                if (row[0] != null && row[1] != null && !row[1].trim().isEmpty()) {
                    posProductosMap.put(AppUtils.normalizarCodigo(row[1].trim()), Integer.parseInt(row[0]));
                }
            }
            // Códigos alternos, sólo si no chocan con un código principal
            ArrayList<String[]> codeRows = dbLocal.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] row : codeRows) {
                if (row[0] != null && row[1] != null && !row[1].trim().isEmpty()) {
                    String clean = AppUtils.normalizarCodigo(row[1].trim());
                    // Unlike the purchase and sale maps, extra codes never override a main barcode
                    // here.
                    if (!posProductosMap.containsKey(clean)) {
                        posProductosMap.put(clean, Integer.parseInt(row[0]));
                    }
                }
            }
        } catch (Exception e) {}
        
        // Lots with a null or empty name are filtered in SQL; names that are blank after trimming
        // are caught again in the loop.
        String sql = "SELECT id, articulo, lote, cantidad, caducidad FROM lotes WHERE lote IS NOT NULL AND lote <> '' ORDER BY id ASC";
        SimpleDateFormat sdfCad = new SimpleDateFormat("yyyy-MM-dd");
        int importedCount = 0;
        
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String posArticulo = rs.getString("articulo");
                if (posArticulo == null || posArticulo.trim().isEmpty()) continue;
                
                Integer idProdLocal = posProductosMap.get(AppUtils.normalizarCodigo(posArticulo));
                // Lots whose article has no local product are skipped without any log entry.
                if (idProdLocal == null || idProdLocal <= 0) continue;
                
                String loteStr = rs.getString("lote");
                if (loteStr == null || loteStr.trim().isEmpty()) continue;
                loteStr = loteStr.trim();
                
                Timestamp tsCad = rs.getTimestamp("caducidad");
                // A missing expiry date gets a fixed default date in yyyy-MM-dd form.
                String fechaCadStr = (tsCad != null) ? sdfCad.format(tsCad) : "2099-12-31";
                float cantidad = rs.getFloat("cantidad");
                
                // 1. Verificar si el lote ya existe para este producto
                ArrayList<String[]> existeLote = dbLocal.queryRowsWithParams("SELECT id FROM lote_caducidad WHERE id_producto = " + idProdLocal + " AND lote = '" + loteStr.replace("'", "''") + "'", null);
                // A lot is identified by product and trimmed lot name. A new lot is created in
                // PIEZA units; an existing one gets its remaining stock and expiry overwritten,
                // and only new lots are counted.
                if (existeLote.isEmpty()) {
                    LoteCaducidad l = new LoteCaducidad(idProdLocal, loteStr, fechaCadStr, cantidad, "PIEZA");
                    l.insert();
                    importedCount++;
                } else {
                    // Si existe, actualizamos el stock residual y caducidad en caso de cambio
                    String upd = "UPDATE lote_caducidad SET existencia_final = " + cantidad + ", fecha_caducidad = '" + fechaCadStr + "' WHERE id = " + existeLote.get(0)[0];
                    // The lot id comes straight from the local query, so it is inserted unquoted.
                    dbLocal.executeStatement(upd);
                }
                
                // 2. Habilitar el flag is_lote_caducidad en la tabla de producto
                dbLocal.executeStatement("UPDATE producto SET is_lote_caducidad = 1 WHERE id = " + idProdLocal);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar lotes de MyBusiness POS: " + e.getMessage());
        }
        logger.info(String.format("Importación de lotes de MyBusiness POS finalizada: %d lotes.", importedCount));
    }

    /**
     * Importa las cotizaciones / presupuestos de MyBusiness POS.
     */
    public static void importarCotizaciones(Connection externalConn) {
        // Inserts each untagged source quote as a header row only, with client 1, employee 1 and a
        // visible flag; errors are logged and stop the loop.
        DatabaseConnectionManager dbLocal = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de cotizaciones/presupuestos de MyBusiness POS...");
        
        // 1. Obtener IDs ya migrados
        Set<Integer> migratedCotizaciones = new HashSet<>();
        try {
            ArrayList<String[]> rows = dbLocal.queryRowsWithParams("SELECT comentario FROM cotizacion WHERE comentario LIKE '%MBP_COT_%'", null);
            for (String[] row : rows) {
                if (row[0] == null) continue;
                int idx = row[0].indexOf("MBP_COT_");
                if (idx != -1) {
                    String part = row[0].substring(idx + "MBP_COT_".length());
                    String[] tokens = part.split("[^0-9]");
                    String digits = tokens[0];
                    if (!digits.isEmpty()) {
                        try { migratedCotizaciones.add(Integer.parseInt(digits)); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception e) {}
        
        String sql = "SELECT PRESUP, CONCEPTO, IMPORTE, FECHA, hora, OBSERV FROM presup ORDER BY PRESUP ASC";
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        int importedCount = 0;
        
        try (Statement st = externalConn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                int numPresup = rs.getInt("PRESUP");
                // Ids already present in MBP_COT_ tags are skipped, which keeps re-runs from
                // duplicating quotes.
                if (migratedCotizaciones.contains(numPresup)) continue;
                
                Timestamp tsF = rs.getTimestamp("FECHA");
                // Only the date is kept here; no time is appended, unlike the other history
                // imports.
                String fechaStr = (tsF != null) ? sdfDate.format(tsF) : AppUtils.fechaActual();
                float importe = rs.getFloat("IMPORTE");
                String comentario = "MBP_COT_" + numPresup;
                
                String ins = "INSERT INTO cotizacion (id_cliente, id_empleado, fecha, total_pagar, comentario, fecha_expiracion, visible) "
                        + "VALUES (1, 1, '" + fechaStr + "', " + importe + ", '" + comentario + "', '" + fechaStr + "', 1)";
                // The expiry date is set equal to the quote date, and the amount is IMPORTE as
                // read, with no total recalculation.
                dbLocal.executeStatement(ins);
                importedCount++;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error al importar cotizaciones de MyBusiness POS: " + e.getMessage());
        }
        logger.info(String.format("Importación de cotizaciones de MyBusiness POS finalizada: %d presupuestos.", importedCount));
    }
}
