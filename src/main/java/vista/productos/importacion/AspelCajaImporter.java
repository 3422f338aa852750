/*
 * Copies catalogue, people and transaction records from a source database reached through a JDBC
 * Connection into local tables written through the DatabaseConnectionManager singleton. Each
 * public static method handles one kind of record: it tries candidate source table names with
 * SELECT *, reads each field by trying alternative column names, upper-cases text, and inserts or
 * updates local rows with SQL built as strings. Reruns look up existing rows first, by text, code
 * or a marker stored in a comment column. importPurchases and importSales link lines to products,
 * providers and clients through maps loaded at call start, falling back to default ids when
 * nothing matches.
 */
package vista.productos.importacion;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * Holds only static routines and private holder classes with no shared mutable fields; each call
 * reads the source through its Connection argument and writes through the manager singleton.
 */
public class AspelCajaImporter {

    private static final Logger LOGGER = Logger.getLogger(AspelCajaImporter.class.getName());

    /**
     * Importa las clasificaciones (líneas/departamentos) de Aspel CAJA.
     */
    public static void importClassifications(Connection conexion) {
        // Reads come from the source connection, while every lookup and insert on local tables
        // goes through this singleton.
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] lineTables = {"LINE01", "LINEAS", "DEPARTAMENTOS", "LINE02", "LINE03"};
        
        // No break follows a successful table here, so every candidate table that can be queried
        // adds classifications; a table name that doesn't exist makes executeQuery throw, and the
        // outer catch moves on to the next name.
        for (String tableName : lineTables) {
            // This try wraps the whole row loop, so an exception from a local lookup or insert
            // abandons the rest of that table, not just the current row.
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String desc = "";
                        try {
                            // Column lookup pattern used throughout: getString with an unknown
                            // column label throws SQLException, which the empty catch swallows so
                            // the variable keeps its prior value; a null or blank result moves on
                            // to the next candidate name. For a table that has only DESCRIPCION,
                            // DESC_LIN throws, desc stays empty and the second lookup supplies the
                            // text.
                            desc = rs.getString("DESC_LIN");
                        } catch (Exception e) {}
                        if (desc == null || desc.trim().isEmpty()) {
                            try {
                                desc = rs.getString("DESCRIPCION");
                            } catch (Exception e) {}
                        }
                        if (desc == null || desc.trim().isEmpty()) {
                            try {
                                desc = rs.getString("NOMBRE");
                            } catch (Exception e) {}
                        }
                        
                        // Rows with no usable text in any of the three columns are skipped without
                        // writing anything.
                        if (desc != null && !desc.trim().isEmpty()) {
                            desc = desc.trim().toUpperCase();
                            // Deduplication is an exact match on the trimmed upper-case text, so '
                            // abarrotes' and 'ABARROTES' resolve to one local row, and a
                            // description repeated across several source tables is inserted once.
                            ArrayList<String[]> exists = manager.selectByColumn("clasificacion", "descripcion", desc);
                            if (exists.isEmpty()) {
                                // Doubling single quotes keeps the text inside the SQL string
                                // literal: D'LUXE is written as 'D''LUXE'.
                                manager.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + desc.replace("'", "''") + "')");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Ignorar tablas faltantes
            }
        }
    }

    /**
     * Importa los clientes de Aspel CAJA.
     */
    public static void importClients(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] clientTables = {"CLIE01", "CLIE", "CLIENTES", "CLIE02", "CLIE03"};
        
        // Only the first candidate table whose query and row loop finish is read: the break after
        // the loop runs even when that table has no rows, and later names are then not tried.
        for (String tableName : clientTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String nombre = "";
                        try {
                            nombre = rs.getString("NOMBRE");
                        } catch (Exception e) {}
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try {
                                nombre = rs.getString("RAZONSOCIAL");
                            } catch (Exception e) {}
                        }
                        
                        // Clients are matched on the trimmed upper-case name; when the same name
                        // appears twice in the source, the second row finds the record created
                        // from the first, and its contact data is ignored.
                        if (nombre != null && !nombre.trim().isEmpty()) {
                            nombre = nombre.trim().toUpperCase();
                            ArrayList<String[]> exists = manager.selectByColumn("cliente", "nombre", nombre);
                            if (exists.isEmpty()) {
                                String phone = "";
                                try {
                                    phone = rs.getString("TELEFONO");
                                } catch (Exception e) {}
                                // The fallback fires on null or an empty string but not on
                                // whitespace-only text, unlike the name checks, which trim first.
                                if (phone == null || phone.isEmpty()) {
                                    try {
                                        phone = rs.getString("TEL");
                                    } catch (Exception e) {}
                                }
                                // Null is turned into an empty string before the value reaches the
                                // replace call in the insert, which would otherwise throw
                                // NullPointerException.
                                if (phone == null) {
                                    phone = "";
                                }
                                
                                String email = "";
                                try {
                                    email = rs.getString("EMAIL");
                                } catch (Exception e) {}
                                if (email == null || email.isEmpty()) {
                                    try {
                                        email = rs.getString("CORREO");
                                    } catch (Exception e) {}
                                }
                                if (email == null) {
                                    email = "";
                                }
                                
                                String address = "";
                                try {
                                    address = rs.getString("CALLE");
                                } catch (Exception e) {}
                                if (address == null || address.isEmpty()) {
                                    try {
                                        address = rs.getString("DIRECCION");
                                    } catch (Exception e) {}
                                }
                                if (address == null) {
                                    address = "";
                                }

                                // getFloat returns 0 for SQL NULL, so a null LIMCRED and a missing
                                // LIMCRED column both lead to the LIMITE_CREDITO attempt.
                                float limit = 0;
                                try {
                                    limit = rs.getFloat("LIMCRED");
                                } catch (Exception e) {}
                                if (limit <= 0) {
                                    try {
                                        limit = rs.getFloat("LIMITE_CREDITO");
                                    } catch (Exception e) {}
                                }

                                // A positive limit is stored with the flag at 0; zero or negative
                                // sets limite_credito_ilimitado to 1. For LIMCRED 2500 the row
                                // gets 2500.0 and 0; with no usable limit it gets 0.0 and 1.
                                int ilimitado = (limit <= 0) ? 1 : 0;
                                
                                // Balance, zone, points and the points switch are fixed literals
                                // (0, 1, 0, 0) and the comment is empty; the float limit is
                                // appended through its string form, such as 2500.0.
                                String q = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ("
                                        + "'" + nombre.replace("'", "''") + "', "
                                        + "'" + phone.replace("'", "''") + "', "
                                        + "'" + email.replace("'", "''") + "', "
                                        + "0, "
                                        + "'" + address.replace("'", "''") + "', "
                                        + "'', 1, 0, "
                                        + limit + ", "
                                        + ilimitado + ", "
                                        + "0)";
                                manager.executeStatement(q);
                            }
                        }
                    }
                }
                // Reached only when the query and the whole row loop finished without exception;
                // any failure falls to the catch and the next candidate table is tried.
                break;
            } catch (Exception e) {}
        }
    }

    /**
     * Importa los proveedores de Aspel CAJA.
     */
    public static void importSuppliers(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        String[] provTables = {"PROV01", "PROV", "PROVEEDORES", "PROV02", "PROV03"};
        
        // Same rule as the client import: the break after the row loop ends the search even for an
        // empty table.
        for (String tableName : provTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String nombre = "";
                        try {
                            nombre = rs.getString("NOMBRE");
                        } catch (Exception e) {}
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try {
                                nombre = rs.getString("RAZONSOCIAL");
                            } catch (Exception e) {}
                        }
                        
                        if (nombre != null && !nombre.trim().isEmpty()) {
                            nombre = nombre.trim().toUpperCase();
                            // Suppliers are keyed by trimmed upper-case name; an existing name is
                            // left untouched, with no update of its email or phone.
                            ArrayList<String[]> exists = manager.selectByColumn("proveedor", "nombre", nombre);
                            if (exists.isEmpty()) {
                                // Only EMAIL is tried for the address; a missing column leaves the
                                // empty default.
                                String email = "";
                                try {
                                    email = rs.getString("EMAIL");
                                } catch (Exception e) {}
                                if (email == null) {
                                    email = "";
                                }
                                
                                String phone = "";
                                try {
                                    phone = rs.getString("TELEFONO");
                                } catch (Exception e) {}
                                // The TEL fallback runs only when TELEFONO exists and holds NULL:
                                // a missing TELEFONO column throws, phone stays the empty default
                                // and TEL is not consulted. A present but empty TELEFONO also
                                // stays empty.
                                if (phone == null) {
                                    try {
                                        phone = rs.getString("TEL");
                                    } catch (Exception e) {}
                                }
                                if (phone == null) {
                                    phone = "";
                                }
                                
                                // The comment column is written empty; name, email and phone have
                                // their single quotes doubled.
                                String q = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ("
                                        + "'" + nombre.replace("'", "''") + "', "
                                        + "'" + email.replace("'", "''") + "', "
                                        + "'" + phone.replace("'", "''") + "', "
                                        + "'')";
                                manager.executeStatement(q);
                            }
                        }
                    }
                }
                break;
            } catch (Exception e) {}
        }
    }

    /**
     * Importa el catálogo de productos, precios, imágenes, promociones y paquetes de Aspel CAJA.
     */
    public static void importProducts(Connection conexion, String nombrePrecio) throws Exception {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        // An absent or empty price type becomes PIEZA; this name is the tipo of the main sale
        // price and is also among the purchase-price types cleared in the kit pass.
        if (nombrePrecio == null || nombrePrecio.isEmpty()) {
            nombrePrecio = "PIEZA";
        }
        
        // Cache from upper-case classification text to local id, filled once here and extended as
        // new classifications are created, so each distinct text costs at most one insert and one
        // lookup per call.
        HashMap<String, Integer> clasificacionesMap = new HashMap<>();
        try {
            ArrayList<String[]> clasificacionesList = manager.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] row : clasificacionesList) {
                // The first column is read as the id and the second as the description; a parse
                // failure or null description ends the fill at that row, leaving the map partly
                // built with no message.
                clasificacionesMap.put(row[1].trim().toUpperCase(), Integer.parseInt(row[0]));
            }
        } catch (Exception e) {}
        
        String[] productTables = {"CATINVEN", "INVE01", "INVE", "PRODUCTOS", "ARTICULOS", "INVE02", "INVE03"};
        boolean productsFound = false;
        boolean anyTableExisted = false;
        String lastError = "";
        
        // The search stops after the first table that yielded at least one row; a table that
        // exists but is empty leaves productsFound false, so the next name is still tried.
        for (String tableName : productTables) {
            if (productsFound) {
                break;
            }
            // An exception anywhere in a table's processing, including a local insert, abandons
            // that table's remaining rows; since productsFound may already be true, later tables
            // are then not read.
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    // Set as soon as a query succeeds, before any row is read; it decides whether
                    // the exception at the end of the method is thrown.
                    anyTableExisted = true;
                    while (rs.next()) {
                        // Set for every fetched row, even ones later skipped for a missing code or
                        // as rounding adjustments, so a table whose rows are all skipped still
                        // ends the search.
                        productsFound = true;
                        
                        // Clave del producto
                        String claveRaw = "";
                        // Product key: the first non-blank value among PRODUCTO, CLAVE, CVE_ART,
                        // CVE_ARTICULO and CODIGO.
                        try {
                            claveRaw = rs.getString("PRODUCTO");
                        } catch (Exception e) {}
                        if (claveRaw == null || claveRaw.trim().isEmpty()) {
                            try {
                                claveRaw = rs.getString("CLAVE");
                            } catch (Exception e) {}
                        }
                        if (claveRaw == null || claveRaw.trim().isEmpty()) {
                            try {
                                claveRaw = rs.getString("CVE_ART");
                            } catch (Exception e) {}
                        }
                        if (claveRaw == null || claveRaw.trim().isEmpty()) {
                            try {
                                claveRaw = rs.getString("CVE_ARTICULO");
                            } catch (Exception e) {}
                        }
                        if (claveRaw == null || claveRaw.trim().isEmpty()) {
                            try {
                                claveRaw = rs.getString("CODIGO");
                            } catch (Exception e) {}
                        }
                        
                        if (claveRaw == null || claveRaw.trim().isEmpty()) {
                            continue;
                        }
                        
                        // The normalized code is what gets stored as codigo_barras, and the
                        // promotion, kit, purchase and sales passes put their own source keys
                        // through the same normalizeCode call before matching. A code that
                        // normalizes to empty drops the row.
                        String codigoBarras = AppUtils.normalizeCode(claveRaw);
                        if (codigoBarras.isEmpty()) {
                            continue;
                        }
                        
                        // Description: first non-blank of DESCRIPCIO, DESCRIPCION, DESCR and
                        // NOMBRE, then trimmed and upper-cased; it may end up empty and is still
                        // used.
                        String descripcion = "";
                        try {
                            descripcion = rs.getString("DESCRIPCIO");
                        } catch (Exception e) {}
                        if (descripcion == null || descripcion.trim().isEmpty()) {
                            try {
                                descripcion = rs.getString("DESCRIPCION");
                            } catch (Exception e) {}
                        }
                        if (descripcion == null || descripcion.trim().isEmpty()) {
                            try {
                                descripcion = rs.getString("DESCR");
                            } catch (Exception e) {}
                        }
                        if (descripcion == null || descripcion.trim().isEmpty()) {
                            try {
                                descripcion = rs.getString("NOMBRE");
                            } catch (Exception e) {}
                        }
                        if (descripcion == null) {
                            descripcion = "";
                        }
                        descripcion = descripcion.trim().toUpperCase();
                        
                        // Rows whose raw or normalized key equals AJXRED1 in any letter case, or
                        // whose description contains AJUSTE POR REDONDEO, are not imported at all.
                        boolean isRedondeo = "AJXRED1".equalsIgnoreCase(claveRaw)
                                || "AJXRED1".equalsIgnoreCase(codigoBarras)
                                || descripcion.contains("AJUSTE POR REDONDEO");
                        if (isRedondeo) {
                            continue;
                        }
                        
                        // Fecha de compra (Última entrada); los nombres alternos solo se consultan si la primera columna existe y es nula
                        String fechaUltimaEntradaFmt = "";
                        try {
                            Timestamp fechaUltimaEntrada = rs.getTimestamp("F_ULTREC");
                            if (fechaUltimaEntrada == null) {
                                try {
                                    fechaUltimaEntrada = rs.getTimestamp("FECHA_ULTC");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaEntrada == null) {
                                try {
                                    fechaUltimaEntrada = rs.getTimestamp("FECHA_ULT_COM");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaEntrada == null) {
                                try {
                                    fechaUltimaEntrada = rs.getTimestamp("F_ULT_REC");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaEntrada != null) {
                                // The string has seconds precision and stays empty when no column
                                // gave a timestamp; an empty value leaves an existing product's
                                // fecha_compra unchanged in the update branch.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                fechaUltimaEntradaFmt = sdf.format(fechaUltimaEntrada);
                            }
                        } catch (Exception e) {}
                        
                        // Fecha de venta (Última salida)
                        String fechaUltimaSalidaFmt = "";
                        try {
                            // The last-sale timestamp follows the same lookup rule as the purchase
                            // date above and feeds fecha_venta.
                            Timestamp fechaUltimaSalida = rs.getTimestamp("F_ULTVTA");
                            if (fechaUltimaSalida == null) {
                                try {
                                    fechaUltimaSalida = rs.getTimestamp("FECHA_ULTV");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaSalida == null) {
                                try {
                                    fechaUltimaSalida = rs.getTimestamp("FECHA_ULT_VTA");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaSalida == null) {
                                try {
                                    fechaUltimaSalida = rs.getTimestamp("F_ULT_VTA");
                                } catch (Exception e) {}
                            }
                            if (fechaUltimaSalida != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                fechaUltimaSalidaFmt = sdf.format(fechaUltimaSalida);
                            }
                        } catch (Exception e) {}
                        
                        // Because the starting value is 1, a missing COSTOPROM column leaves 1 in
                        // place and the later columns are not consulted; only a present COSTOPROM
                        // at zero or below (SQL NULL reads as 0) moves down the chain. With
                        // COSTOPROM 0 and ULTCOSTO 8.5 the cost is 8.5; if every column gives zero
                        // or less, the cost returns to 1.
                        float costo = 1;
                        try {
                            costo = rs.getFloat("COSTOPROM");
                        } catch (Exception e) {}
                        if (costo <= 0) {
                            try {
                                costo = rs.getFloat("ULTCOSTO");
                            } catch (Exception e) {}
                        }
                        if (costo <= 0) {
                            try {
                                costo = rs.getFloat("COSTO_PROM");
                            } catch (Exception e) {}
                        }
                        if (costo <= 0) {
                            try {
                                costo = rs.getFloat("COSTO");
                            } catch (Exception e) {}
                        }
                        if (costo <= 0) {
                            try {
                                costo = rs.getFloat("PCOSTO");
                            } catch (Exception e) {}
                        }
                        if (costo <= 0) {
                            costo = 1;
                        }
                        
                        // The main sale price has no default: when all four columns yield zero or
                        // less it stays 0, and no sale-price row is written or updated for this
                        // product.
                        float precioVenta = 0;
                        try {
                            precioVenta = rs.getFloat("PRECIOP");
                        } catch (Exception e) {}
                        if (precioVenta <= 0) {
                            try {
                                precioVenta = rs.getFloat("PRECIO1");
                            } catch (Exception e) {}
                        }
                        if (precioVenta <= 0) {
                            try {
                                precioVenta = rs.getFloat("PRECIO");
                            } catch (Exception e) {}
                        }
                        if (precioVenta <= 0) {
                            try {
                                precioVenta = rs.getFloat("PRECIO_VENTA");
                            } catch (Exception e) {}
                        }
                        
                        // Stock falls back only on exactly zero, so a negative EXISTENCIA such as
                        // -3 is kept as is.
                        float cantidad = 0;
                        try {
                            cantidad = rs.getFloat("EXISTENCIA");
                        } catch (Exception e) {}
                        if (cantidad == 0) {
                            try {
                                cantidad = rs.getFloat("EXIST");
                            } catch (Exception e) {}
                        }
                        if (cantidad == 0) {
                            try {
                                cantidad = rs.getFloat("STOCK");
                            } catch (Exception e) {}
                        }
                        
                        // The classification text defaults to SIN CLASIFICACION when LINEA, DEPTO
                        // and CVE_LIN are all missing or blank.
                        String clasificacion = "SIN CLASIFICACION";
                        try {
                            clasificacion = rs.getString("LINEA");
                        } catch (Exception e) {}
                        if (clasificacion == null || clasificacion.trim().isEmpty()) {
                            try {
                                clasificacion = rs.getString("DEPTO");
                            } catch (Exception e) {}
                        }
                        if (clasificacion == null || clasificacion.trim().isEmpty()) {
                            try {
                                clasificacion = rs.getString("CVE_LIN");
                            } catch (Exception e) {}
                        }
                        if (clasificacion == null || clasificacion.trim().isEmpty()) {
                            clasificacion = "SIN CLASIFICACION";
                        }
                        clasificacion = clasificacion.trim().toUpperCase();
                        
                        // Id 1 remains when a newly inserted classification cannot be read back.
                        int idClasificacion = 1;
                        if (clasificacionesMap.containsKey(clasificacion)) {
                            idClasificacion = clasificacionesMap.get(clasificacion);
                        } else {
                            // Unseen text is inserted, read back by description to get its id, and
                            // cached, so later rows with the same text reuse it.
                            String qCat = "INSERT INTO clasificacion (descripcion) VALUES ('" + clasificacion.replace("'", "''") + "')";
                            manager.executeStatement(qCat);
                            ArrayList<String[]> nCatList = manager.selectByColumn("clasificacion", "descripcion", clasificacion);
                            if (!nCatList.isEmpty()) {
                                idClasificacion = Integer.parseInt(nCatList.get(0)[0]);
                                clasificacionesMap.put(clasificacion, idClasificacion);
                            }
                        }
                        
                        int idProducto = -1;
                        // Products are matched on the normalized code; a match refreshes stock and
                        // dates, otherwise a new product is built.
                        ArrayList<String[]> prodExists = manager.selectByColumn("producto", "codigo_barras", codigoBarras);
                        if (prodExists.isEmpty()) {
                            // The constructor receives the normalized code, classification,
                            // description, stock, cost and both formatted dates; the remaining
                            // arguments are literals, a SIN MARCA brand with id 1 and
                            // AppUtils.getDefaultValue().
                            Producto p = new Producto(
                                codigoBarras,
                                "",
                                new Marca(1, "SIN MARCA"),
                                new Classification(idClasificacion, clasificacion),
                                descripcion,
                                cantidad,
                                costo,
                                5,
                                false,
                                "",
                                false,
                                10,
                                AppUtils.getDefaultValue(),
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
                                fechaUltimaSalidaFmt,
                                fechaUltimaEntradaFmt,
                                false,
                                false,
                                0f,
                                "",
                                "",
                                0f,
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
                            // The value returned by insert becomes the product id; the price,
                            // code, image and price-level steps below run only when it is
                            // positive.
                            idProducto = p.insert();
                        } else {
                            String[] prod = prodExists.get(0);
                            idProducto = Integer.parseInt(prod[0]);
                            // Only stock and the two dates are refreshed for an existing product;
                            // description and classification are left as they were. A date column
                            // joins the SET list only when its formatted string is non-empty.
                            String sqlUpdateProd = "UPDATE producto SET existencia = " + cantidad;
                            if (!fechaUltimaEntradaFmt.isEmpty()) {
                                sqlUpdateProd += ", fecha_compra = '" + fechaUltimaEntradaFmt + "'";
                            }
                            if (!fechaUltimaSalidaFmt.isEmpty()) {
                                sqlUpdateProd += ", fecha_venta = '" + fechaUltimaSalidaFmt + "'";
                            }
                            sqlUpdateProd += " WHERE id = " + idProducto;
                            manager.executeStatement(sqlUpdateProd);
                        }
                        
                        if (idProducto > 0) {
                            // Establecer precio de compra PIEZA
                            ArrayList<String[]> pCompraList = manager.selectByColumn("precio_compra", "id_producto", "" + idProducto);
                            // A product with no precio_compra row gets a PIEZA row holding the
                            // cost; otherwise the UPDATE sets the cost on every precio_compra row
                            // of that product, whatever its tipo.
                            if (pCompraList.isEmpty()) {
                                PrecioCompra pc = new PrecioCompra(idProducto, 1, "PIEZA", costo, 1, 0, 0, 0);
                                pc.insert();
                            } else {
                                manager.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + idProducto);
                            }
                            
                            // Establecer precio de venta principal con el tipo indicado
                            if (precioVenta > 0) {
                                // The main sale price is keyed by product and the chosen price
                                // type, so importing again with another nombrePrecio adds a second
                                // row instead of replacing the first.
                                ArrayList<String[]> pPresList = manager.queryRowsWithParams(
                                        "SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + nombrePrecio.replace("'", "''") + "'", null);
                                if (pPresList.isEmpty()) {
                                    // New main price rows are created with order 1 and quantity 1.
                                    ProductoPresentacion pPres = new ProductoPresentacion(idProducto, 1, nombrePrecio, precioVenta, 1, false, false, 0);
                                    pPres.insert();
                                } else {
                                    manager.executeStatement("UPDATE precio_venta SET precio = " + precioVenta + " WHERE id_producto = " + idProducto + " AND tipo = '" + nombrePrecio.replace("'", "''") + "'");
                                }
                            }
                            
                            // Importar clave alterna (Aspel CLVALTER1) como código adicional
                            try {
                                // An alternate key in CLVALTER1 is added to producto_codigos with
                                // quantity 1 unless it normalizes to empty, equals the main code
                                // or is already listed; a missing column throws into the empty
                                // catch and the step is skipped.
                                String claveAlt = rs.getString("CLVALTER1");
                                if (claveAlt != null) {
                                    claveAlt = AppUtils.normalizeCode(claveAlt);
                                    if (!claveAlt.isEmpty() && !claveAlt.equals(codigoBarras)) {
                                        ArrayList<String[]> altExists = manager.queryRowsWithParams(
                                                "SELECT * FROM producto_codigos WHERE id_producto = " + idProducto + " AND codigo = '" + claveAlt.replace("'", "''") + "'", null);
                                        if (altExists.isEmpty()) {
                                            String qInsAlt = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) "
                                                    + "VALUES (" + idProducto + ", '" + claveAlt.replace("'", "''") + "', 1, 1)";
                                            manager.executeStatement(qInsAlt);
                                            // has_codigo is set only when a new alternate code row
                                            // was written.
                                            manager.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + idProducto);
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                                
                            // Importar Imagen de bytes a disco
                            try {
                                // Image bytes, when present and non-empty, are written unchanged
                                // to two files named by product id, one ending .png and one ending
                                // .jpg, replacing earlier files of the same names; any column or
                                // I/O error is ignored.
                                byte[] imgBytes = rs.getBytes("IMAGEN");
                                if (imgBytes != null && imgBytes.length > 0) {
                                    AppUtils.createImagesDirectory();
                                    String pathPng = AppUtils.getImagesPath() + idProducto + ".png";
                                    String pathJpg = AppUtils.getImagesPath() + idProducto + ".jpg";
                                    try (FileOutputStream fos = new FileOutputStream(pathPng)) {
                                        fos.write(imgBytes);
                                    }
                                    try (FileOutputStream fos = new FileOutputStream(pathJpg)) {
                                        fos.write(imgBytes);
                                    }
                                }
                            } catch (Exception e) {}
                            
                            // Importar Presentaciones y Precios Alternos desde los niveles de precios (P2 al P9, Mayoreo)
                            float[] presPrices = new float[8];
                            // The explicit zeros keep each level at 0 when its column is missing,
                            // since the read that follows is then swallowed.
                            presPrices[0] = 0; presPrices[1] = 0; presPrices[2] = 0; presPrices[3] = 0;
                            presPrices[4] = 0; presPrices[5] = 0; presPrices[6] = 0; presPrices[7] = 0;
                            // Index i holds source column PRECIO(i+2): PRECIO2 goes to index 0 and
                            // PRECIO9 to index 7.
                            try { presPrices[0] = rs.getFloat("PRECIO2"); } catch (Exception e) {}
                            try { presPrices[1] = rs.getFloat("PRECIO3"); } catch (Exception e) {}
                            try { presPrices[2] = rs.getFloat("PRECIO4"); } catch (Exception e) {}
                            try { presPrices[3] = rs.getFloat("PRECIO5"); } catch (Exception e) {}
                            try { presPrices[4] = rs.getFloat("PRECIO6"); } catch (Exception e) {}
                            try { presPrices[5] = rs.getFloat("PRECIO7"); } catch (Exception e) {}
                            try { presPrices[6] = rs.getFloat("PRECIO8"); } catch (Exception e) {}
                            try { presPrices[7] = rs.getFloat("PRECIO9"); } catch (Exception e) {}
                            
                            // Names line up with presPrices by index, so PRECIO2 is stored as
                            // MAYOREO and PRECIO5 (index 3) as PRECIO 5.
                            String[] pNames = {"MAYOREO", "PRECIO 3", "PRECIO 4", "PRECIO 5", "PRECIO 6", "PRECIO 7", "PRECIO 8", "PRECIO 9"};
                            
                            for (int i = 0; i < presPrices.length; i++) {
                                // A level is written only when positive and different from the
                                // main price; with a main price of 20, PRECIO2 = 20 is skipped and
                                // PRECIO3 = 18 becomes PRECIO 3.
                                if (presPrices[i] > 0 && presPrices[i] != precioVenta) {
                                    String pName = pNames[i];
                                    ArrayList<String[]> pExist = manager.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProducto + " AND tipo = '" + pName + "'", null);
                                    if (pExist.isEmpty()) {
                                        // New level rows get order i + 2, so MAYOREO takes order 2
                                        // and PRECIO 9 takes order 9, after the main price at
                                        // order 1.
                                        ProductoPresentacion pAlt = new ProductoPresentacion(idProducto, i + 2, pName, presPrices[i], 1, false, false, 0);
                                        pAlt.insert();
                                    } else {
                                        manager.executeStatement("UPDATE precio_venta SET precio = " + presPrices[i] + " WHERE id_producto = " + idProducto + " AND tipo = '" + pName + "'");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Catch table-specific error and continue
            }
        }

        // Segunda pasada: precios de promoción (se usa la primera tabla que se pueda leer)
        String[] promoTables = {"PROM01", "PROMOCIONES", "PROM02", "PROM03"};
        // Each promotion row attaches to an already imported product found by normalized code.
        for (String tableName : promoTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String clave = "";
                        try {
                            clave = rs.getString("CVE_ART");
                        } catch (Exception e) {}
                        if (clave == null || clave.trim().isEmpty()) {
                            try {
                                clave = rs.getString("CODIGO");
                            } catch (Exception e) {}
                        }
                        if (clave == null || clave.trim().isEmpty()) {
                            continue;
                        }
                        
                        // Normalizing with the same helper as the catalogue pass lets the key
                        // match producto.codigo_barras.
                        String codigoBarras = AppUtils.normalizeCode(clave);
                        if (codigoBarras.isEmpty()) {
                            continue;
                        }
                        
                        float precioOferta = 0;
                        try {
                            precioOferta = rs.getFloat("PRECIO");
                        } catch (Exception e) {}
                        if (precioOferta <= 0) {
                            try {
                                precioOferta = rs.getFloat("PRECIO_PROM");
                            } catch (Exception e) {}
                        }
                        
                        // Quantity starts at 1, so a missing CANTIDAD column keeps 1; a present
                        // value of zero or less (NULL reads as 0) is reset to 1.
                        float cantProm = 1;
                        try {
                            cantProm = rs.getFloat("CANTIDAD");
                        } catch (Exception e) {}
                        if (cantProm <= 0) {
                            cantProm = 1;
                        }
                        
                        // Rows without a positive price from PRECIO or PRECIO_PROM are skipped;
                        // promotions whose code has no local product are dropped without a
                        // message.
                        if (precioOferta <= 0) {
                            continue;
                        }
                        
                        ArrayList<String[]> prodList = manager.selectByColumn("producto", "codigo_barras", codigoBarras);
                        if (!prodList.isEmpty()) {
                            int idProd = Integer.parseInt(prodList.get(0)[0]);
                            
                            // Whole quantities print without decimals and fractional ones in
                            // Float's string form: 3.0 gives PROMOCION/3 and 2.5 gives
                            // PROMOCION/2.5. The tipo therefore holds one promotion per product
                            // and quantity.
                            String cantStr = (cantProm == (long) cantProm)
                                    ? String.format("%d", (long) cantProm)
                                    : String.format("%s", cantProm);
                            String tipoPromocion = "PROMOCION/" + cantStr;
                            
                            // Verificar si ya existe
                            ArrayList<String[]> existsP = manager.queryRowsWithParams("SELECT id FROM precio_venta WHERE id_producto = " + idProd + " AND tipo = '" + tipoPromocion + "'", null);
                            if (existsP.isEmpty()) {
                                // New promotions go after the product's highest existing order:
                                // with MAX(orden) 4 the row gets order 5; if the maximum can't be
                                // read or parsed, 3 is kept and the row gets order 4.
                                int nextOrden = 3;
                                ArrayList<String[]> maxOrd = manager.queryRowsWithParams("SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + idProd, null);
                                if (!maxOrd.isEmpty() && maxOrd.get(0)[0] != null) {
                                    try {
                                        nextOrden = Integer.parseInt(maxOrd.get(0)[0]);
                                    } catch(Exception e) {}
                                }
                                ProductoPresentacion pProm = new ProductoPresentacion(idProd, nextOrden + 1, tipoPromocion, precioOferta, cantProm, false, false, 0);
                                pProm.insert();
                            } else {
                                // An existing promotion of the same quantity has its price and
                                // quantity refreshed.
                                manager.executeStatement("UPDATE precio_venta SET precio = " + precioOferta + ", cantidad = " + cantProm + " WHERE id_producto = " + idProd + " AND tipo = '" + tipoPromocion + "'");
                            }
                        }
                    }
                }
                // Only the first promotion table whose processing completes is used; a failing
                // table goes to the catch and the next name is tried.
                break;
            } catch (Exception ex) {
                // Keeps the message of the last failing promotion table, or the exception's class
                // name when there is no message; it appears in the warning logged before the
                // exception at the end of the method.
                lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            }
        }
        
        // Tercera pasada: paquetes / kits
        String[] kitTables = {"KITS01", "KITS", "JUEG01", "JUEGOS01", "PAR_KIT01", "COMPON01"};
        // Each kit row ties a parent code to a component product; the component gets a
        // PAQUETE/<qty> sale price, a matching purchase price and the parent code as a scannable
        // alternate code.
        for (String tableName : kitTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    // Unlike the other passes, the search moves on when a kit table exists but is
                    // empty; it stops after the first table that returned rows and finished
                    // without exception.
                    boolean foundKit = false;
                    while (rs.next()) {
                        foundKit = true;
                        String claveKitRaw = "";
                        try {
                            claveKitRaw = rs.getString("CVE_PADRE");
                        } catch (Exception e) {}
                        if (claveKitRaw == null || claveKitRaw.trim().isEmpty()) {
                            try { claveKitRaw = rs.getString("CVE_KIT"); } catch (Exception e) {}
                        }
                        if (claveKitRaw == null || claveKitRaw.trim().isEmpty()) {
                            try { claveKitRaw = rs.getString("CVE_ART"); } catch (Exception e) {}
                        }
                        if (claveKitRaw == null || claveKitRaw.trim().isEmpty()) {
                            try { claveKitRaw = rs.getString("PRODUCTO"); } catch (Exception e) {}
                        }
                        if (claveKitRaw == null || claveKitRaw.trim().isEmpty()) {
                            continue;
                        }
                        // The parent code is normalized before use so it matches stored barcodes
                        // and can be compared with the component code.
                        claveKitRaw = AppUtils.normalizeCode(claveKitRaw);
                        if (claveKitRaw.isEmpty()) {
                            continue;
                        }
                        
                        String claveHijo = "";
                        try {
                            claveHijo = rs.getString("CVE_COMP");
                        } catch (Exception e) {}
                        if (claveHijo == null || claveHijo.trim().isEmpty()) {
                            try { claveHijo = rs.getString("CVE_HIJO"); } catch (Exception e) {}
                        }
                        if (claveHijo == null || claveHijo.trim().isEmpty()) {
                            try { claveHijo = rs.getString("COMPONENTE"); } catch (Exception e) {}
                        }
                        if (claveHijo == null || claveHijo.trim().isEmpty()) {
                            try { claveHijo = rs.getString("CVE_ART_COMP"); } catch (Exception e) {}
                        }
                        if (claveHijo == null || claveHijo.trim().isEmpty()) {
                            continue;
                        }
                        claveHijo = AppUtils.normalizeCode(claveHijo);
                        // Component codes that normalize to empty or equal the parent are skipped,
                        // so a product is not made a package of itself.
                        if (claveHijo.isEmpty() || claveHijo.equals(claveKitRaw)) {
                            continue;
                        }
                        
                        // Starting at 1 means a missing CANT column keeps 1 and CANTIDAD is not
                        // tried; a present CANT at zero or below moves to CANTIDAD, and a result
                        // still not positive becomes 1.
                        float cantComp = 1;
                        try {
                            cantComp = rs.getFloat("CANT");
                        } catch (Exception e) {}
                        if (cantComp <= 0) {
                            try { cantComp = rs.getFloat("CANTIDAD"); } catch (Exception e) {}
                        }
                        if (cantComp <= 0) {
                            cantComp = 1;
                        }
                        
                        // A missing or null PRECIO leaves 0, which triggers the parent-price
                        // fallback below.
                        float precioKit = 0;
                        try {
                            precioKit = rs.getFloat("PRECIO");
                        } catch (Exception e) {}
                        
                        String cantStr = (cantComp == (long) cantComp)
                                ? String.format("%d", (long) cantComp)
                                : String.format("%s", cantComp);
                        // For a quantity of 6 the presentation is PAQUETE/6; for 1.5 it is
                        // PAQUETE/1.5.
                        String nombreTipoPres = "PAQUETE/" + cantStr;
                        
                        // The component must already exist locally; otherwise the whole kit row
                        // has no effect.
                        ArrayList<String[]> kidList = manager.selectByColumn("producto", "codigo_barras", claveHijo);
                        if (!kidList.isEmpty()) {
                            int idHijo = Integer.parseInt(kidList.get(0)[0]);
                            
                            // Si viene vacio el precio, usar el primer precio de venta del producto padre
                            if (precioKit <= 0) {
                                // With no kit price, the price comes from the parent product's
                                // first precio_venta row by id; if the parent isn't local or has
                                // no price, precioKit stays 0 and newly created rows carry price
                                // 0.
                                ArrayList<String[]> parentProdList = manager.selectByColumn("producto", "codigo_barras", claveKitRaw);
                                if (!parentProdList.isEmpty()) {
                                    String idParentMaster = parentProdList.get(0)[0];
                                    ArrayList<String[]> baseSales = manager.queryRowsWithParams(
                                            "SELECT precio FROM precio_venta WHERE id_producto = " + idParentMaster + " ORDER BY id ASC LIMIT 1", null);
                                    if (!baseSales.isEmpty()) {
                                        try {
                                            precioKit = Float.parseFloat(baseSales.get(0)[0]);
                                        } catch (Exception e) {}
                                    }
                                }
                            }
                            
                            // Verificar/insertar la presentacion/paquete hijo en precio_venta
                            ArrayList<String[]> existsPres = manager.queryRowsWithParams(
                                    "SELECT id, orden FROM precio_venta WHERE id_producto = " + idHijo + " AND tipo = '" + nombreTipoPres.replace("'", "''") + "'", null);
                            // When the component has no row of this exact PAQUETE type, an
                            // existing generic package row (PQUETE, PQTE, PAQUETE, PAQ) or
                            // PRESENTACION/<qty> row is renamed and repriced; only when none
                            // exists is a new row inserted.
                            if (existsPres.isEmpty()) {
                                // Renombrar un paquete existente con nombre genérico o como PRESENTACION/<cantidad>
                                ArrayList<String[]> paqList = manager.queryRowsWithParams(
                                        "SELECT id, orden FROM precio_venta WHERE id_producto = " + idHijo + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/" + cantStr + "')", null);
                                // Only the first returned row is renamed, so if several generic
                                // rows exist the others keep their old types.
                                if (!paqList.isEmpty()) {
                                    String idPres = paqList.get(0)[0];
                                    manager.executeStatement("UPDATE precio_venta SET tipo = '" + nombreTipoPres.replace("'", "''") + "', precio = " + precioKit + ", cantidad = " + cantComp + " WHERE id = " + idPres);
                                } else {
                                    // Default order 2 gives a new package order 3 when no maximum
                                    // can be read; otherwise it goes one past the highest existing
                                    // order.
                                    int nextOrdenPres = 2;
                                    ArrayList<String[]> maxOrdPres = manager.queryRowsWithParams(
                                            "SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + idHijo, null);
                                    if (!maxOrdPres.isEmpty() && maxOrdPres.get(0)[0] != null) {
                                        try {
                                            nextOrdenPres = Integer.parseInt(maxOrdPres.get(0)[0]);
                                        } catch (Exception ignored) {}
                                    }
                                    ProductoPresentacion pPres = new ProductoPresentacion(idHijo, nextOrdenPres + 1, nombreTipoPres, precioKit, cantComp, false, false, 0);
                                    pPres.insert();
                                }
                            } else {
                                // An existing PAQUETE row is repriced only when a positive kit
                                // price was found, so a zero price never overwrites a stored one.
                                if (precioKit > 0) {
                                    manager.executeStatement("UPDATE precio_venta SET precio = " + precioKit + ", cantidad = " + cantComp + " WHERE id_producto = " + idHijo + " AND tipo = '" + nombreTipoPres.replace("'", "''") + "'");
                                }
                            }
                            
                            // Obtener el precio de compra unitario del producto hijo para calcular el costo del paquete
                            float costUnitHijo = 1.0f;
                            // Package cost is based on the component's own precio_compra column in
                            // producto; a missing, unparsable or non-positive value is treated as
                            // 1.
                            ArrayList<String[]> costHijoList = manager.queryRowsWithParams("SELECT precio_compra FROM producto WHERE id = " + idHijo, null);
                            if (!costHijoList.isEmpty() && costHijoList.get(0)[0] != null) {
                                try {
                                    costUnitHijo = Float.parseFloat(costHijoList.get(0)[0]);
                                } catch (Exception ignored) {}
                            }
                            if (costUnitHijo <= 0) {
                                costUnitHijo = 1.0f;
                            }
                            // Math.round rounds the total to a whole number: unit cost 12.4 times
                            // 6 is 74.4 and becomes 74. The DELETE that follows removes the
                            // component's purchase prices of type PIEZA, the generic package names
                            // or the chosen price type while keeping any row of the current
                            // PAQUETE type; the PIEZA purchase price written in the first pass is
                            // among those removed.
                            float costoTotalPaquete = Math.round(costUnitHijo * cantComp);
                            
                            // Consolidar / Corregir el precio de compra del paquete y borrar basuras / entradas duplicadas en precio_compra
                            manager.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + idHijo 
                                    + " AND (tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = '" + nombrePrecio.replace("'", "''") + "')" 
                                    + " AND tipo != '" + nombreTipoPres.replace("'", "''") + "'");
                                    
                            // After that cleanup, the PAQUETE purchase price is created, or its
                            // price and quantity are updated in place.
                            ArrayList<String[]> existsCompraPres = manager.queryRowsWithParams(
                                    "SELECT id FROM precio_compra WHERE id_producto = " + idHijo + " AND tipo = '" + nombreTipoPres.replace("'", "''") + "'", null);
                            if (existsCompraPres.isEmpty()) {
                                PrecioCompra pc = new PrecioCompra(idHijo, 1, nombreTipoPres, costoTotalPaquete, cantComp, 0, 0, 0);
                                pc.insert();
                            } else {
                                manager.executeStatement("UPDATE precio_compra SET precio = " + costoTotalPaquete + ", cantidad = " + cantComp + " WHERE id = " + existsCompraPres.get(0)[0]);
                            }
                            
                            // Agregar el código del padre (claveKitRaw) como un código alternativo para el producto hijo (escanear la caja del kit/pack)
                            if (!claveKitRaw.equals(claveHijo)) {
                                // The parent code becomes an alternate code of the component with
                                // its quantity truncated to an int (2.5 becomes 2), so scanning it
                                // counts that many units; a code already present is left
                                // unchanged.
                                ArrayList<String[]> existsCod = manager.queryRowsWithParams(
                                        "SELECT * FROM producto_codigos WHERE id_producto = " + idHijo + " AND codigo = '" + claveKitRaw.replace("'", "''") + "'", null);
                                if (existsCod.isEmpty()) {
                                    String qInsAlt = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) "
                                            + "VALUES (" + idHijo + ", '" + claveKitRaw.replace("'", "''") + "', " + (int) cantComp + ", 1)";
                                    manager.executeStatement(qInsAlt);
                                    manager.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + idHijo);
                                }
                            }
                        }
                    }
                    // Reached only after the table produced rows; an empty kit table falls through
                    // to the next candidate.
                    if (foundKit) {
                        break;
                    }
                }
            } catch (Exception ex) {
                // Catch table-specific error and continue gracefully
            }
        }
        
        // Since anyTableExisted is set on every successful catalogue query, the exception fires
        // only when none of the catalogue table names could be queried; a catalogue whose rows
        // were all skipped doesn't trigger it.
        if (!productsFound && !anyTableExisted) {
            LOGGER.warning("No se encontr\u00f3 cat\u00e1logo de inventario en Aspel CAJA. \u00daltimo error: " + lastError);
            throw new Exception("No se encontraron productos en la base de datos de Aspel CAJA.");
        }
    }

    /**
     * Importa las entradas de compra / recepciones de mercancía de Aspel CAJA.
     */
    public static void importPurchases(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        LOGGER.info("Iniciando importaci\u00f3n de compras de Aspel CAJA...");

        // 1. Recuperar el ID del producto genérico para compras sin detalle específico (Varios)
        int idFallbackProduct = 1;
        // Lines whose product can't be matched are booked against this id: the first product whose
        // description contains VARIOS or GENERICO, else the lowest id, else 1 when neither query
        // gives a row or a lookup fails.
        try {
            ArrayList<String[]> fallbackList = manager.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!fallbackList.isEmpty()) {
                idFallbackProduct = Integer.parseInt(fallbackList.get(0)[0]);
            } else {
                ArrayList<String[]> firstProd = manager.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!firstProd.isEmpty()) {
                    idFallbackProduct = Integer.parseInt(firstProd.get(0)[0]);
                }
            }
        } catch (Exception e) {
            // Fallback is 1
        }

        // 2. Cargar mapa de productos actuales para vinculación rápida de entradas
        HashMap<String, Integer> mapProductosBarras = new HashMap<>();
        // Code map: normalized barcodes first, then alternate codes from producto_codigos, which
        // overwrite a barcode entry with the same normalized value.
        HashMap<String, Integer> mapProductosNombre = new HashMap<>();
        try {
            ArrayList<String[]> localProdList = manager.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] p : localProdList) {
                int id = Integer.parseInt(p[0]);
                String barras = p[1];
                String nombre = p[2];
                if (barras != null && !barras.trim().isEmpty()) {
                    mapProductosBarras.put(AppUtils.normalizeCode(barras), id);
                }
                if (nombre != null && !nombre.trim().isEmpty()) {
                    mapProductosNombre.put(nombre.trim().toUpperCase(), id);
                }
            }
            ArrayList<String[]> localCodList = manager.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] c : localCodList) {
                int id = Integer.parseInt(c[0]);
                String cod = c[1];
                if (cod != null && !cod.trim().isEmpty()) {
                    mapProductosBarras.put(AppUtils.normalizeCode(cod), id);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error al cargar cat\u00e1logo local para compras de Aspel CAJA: " + e.getMessage());
        }

        // 3. Cargar mapa de proveedores
        HashMap<String, Integer> mapProveedores = new HashMap<>();
        // Provider names are keyed after normalizeText, trim and upper-case, the same treatment
        // given to the header's provider value before lookup.
        try {
            ArrayList<String[]> localProvList = manager.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            for (String[] p : localProvList) {
                int id = Integer.parseInt(p[0]);
                String nombre = p[1];
                if (nombre != null && !nombre.trim().isEmpty()) {
                    mapProveedores.put(AppUtils.normalizeText(nombre.trim()).toUpperCase(), id);
                }
            }
        } catch (Exception e) {}

        // 4. Cargar compras existentes para evitar importaciones duplicadas
        HashMap<String, Integer> mapCompras = new HashMap<>();
        // Purchases from earlier runs carry a marker in comentario; the text after the marker
        // prefix is the source document key, so reruns reuse those purchase ids instead of
        // inserting new headers.
        try {
            ArrayList<String[]> comprasList = manager.queryRowsWithParams("SELECT id, comentario FROM compra WHERE comentario LIKE '%ASPEL_COMPRA_%'", null);
            for (String[] c : comprasList) {
                int id = Integer.parseInt(c[0]);
                String coment = c[1];
                if (coment != null) {
                    int idx = coment.indexOf("ASPEL_COMPRA_");
                    if (idx != -1) {
                        // 13 is the length of the marker prefix written in step 5, so the
                        // substring starts right after it; a comment of prefix plus A-100 maps
                        // A-100 to that purchase id.
                        String docId = coment.substring(idx + 13).trim();
                        if (!docId.isEmpty()) {
                            mapCompras.put(docId, id);
                        }
                    }
                }
            }
        } catch (Exception e) {}

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // LinkedHashMap keeps source order for the insert loop; a repeated document key keeps its
        // first position but takes the newer row's values.
        HashMap<String, AspelPurchase> mapParsedPurchases = new LinkedHashMap<>();

        // Tablas candidatas para encabezados de compras en Aspel
        String[] purchaseTables = {"COMP01", "COMP", "COMPRAS01", "RECE01", "RECE", "COMP02", "COMP03"};
        String[] purchaseLinesTables = {"PAR_COMP01", "PAR_COMP", "PAR_RECE01", "PAR_RECE", "PAR_COMP02", "PAR_COMP03"};

        String activeHeaderTable = null;
        String activeLineTable = null;

        // Header and line tables are paired by position: COMP01 with PAR_COMP01, COMP with
        // PAR_COMP; COMP03 at index 6 has no partner and falls back to PAR_COMP01.
        for (int idx = 0; idx < purchaseTables.length; idx++) {
            String htbl = purchaseTables[idx];
            String ltbl = idx < purchaseLinesTables.length ? purchaseLinesTables[idx] : purchaseLinesTables[0];
            try {
                // The probe fetches at most one row; any exception moves on to the next pair, and
                // the first success fixes both tables for the rest of the method. If none
                // succeeds, nothing is parsed and only the cleanup in step 6 runs.
                String testQuery = "SELECT FIRST 1 * FROM " + htbl;
                try (Statement st = conexion.createStatement(); ResultSet rsTest = st.executeQuery(testQuery)) {
                    activeHeaderTable = htbl;
                    activeLineTable = ltbl;
                    break;
                }
            } catch (Exception ignore) {}
        }

        // Parsear Encabezados de Compra
        if (activeHeaderTable != null) {
            try {
                String query = "SELECT * FROM " + activeHeaderTable;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String cveDoc = "";
                        try { cveDoc = rs.getString("CVE_DOC"); } catch (Exception e) {}
                        if (cveDoc == null || cveDoc.trim().isEmpty()) {
                            try { cveDoc = rs.getString("DOCUMENTO"); } catch (Exception e) {}
                        }
                        // Headers need a key from CVE_DOC or DOCUMENTO; keys are trimmed so they
                        // match the line rows, which are trimmed the same way.
                        if (cveDoc == null || cveDoc.trim().isEmpty()) continue;
                        cveDoc = cveDoc.trim();

                        String proveedor = "";
                        try { proveedor = rs.getString("CVE_PROV"); } catch (Exception e) {}
                        if (proveedor == null || proveedor.trim().isEmpty()) {
                            try { proveedor = rs.getString("PROVEEDOR"); } catch (Exception e) {}
                        }
                        if (proveedor == null) proveedor = "";
                        proveedor = proveedor.trim();

                        Date fechaDoc = null;
                        try { fechaDoc = rs.getDate("FECHA_DOC"); } catch (Exception e) {}
                        if (fechaDoc == null) {
                            try { fechaDoc = rs.getDate("FECHA"); } catch (Exception e) {}
                        }
                        // A header without a date is stamped with the current day.
                        String fechaFmt = fechaDoc != null ? sdf.format(fechaDoc) : sdf.format(new java.util.Date());

                        float importe = 0;
                        try { importe = rs.getFloat("IMPORTE"); } catch (Exception e) {}
                        // IMPORTE at zero or below tries TOTAL; this header total is used only
                        // when the lines sum to zero or less.
                        if (importe <= 0) {
                            try { importe = rs.getFloat("TOTAL"); } catch (Exception e) {}
                        }

                        AspelPurchase pur = new AspelPurchase();
                        pur.docId = cveDoc;
                        pur.provName = proveedor;
                        // Every imported purchase gets the fixed time 12:00:00 on its document
                        // day.
                        pur.fecha = fechaFmt + " 12:00:00";
                        pur.total = importe;
                        mapParsedPurchases.put(cveDoc, pur);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error al consultar encabezados de compras en Aspel CAJA: " + e.getMessage());
            }

            // Parsear Partidas (Detalles) de Compra
            if (!mapParsedPurchases.isEmpty() && activeLineTable != null) {
                // Lines are read only when at least one header was parsed; each attaches to its
                // header by trimmed CVE_DOC, and lines whose document isn't among the headers are
                // dropped.
                try {
                    String query = "SELECT * FROM " + activeLineTable;
                    try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                        while (rs.next()) {
                            String cveDoc = "";
                            try { cveDoc = rs.getString("CVE_DOC"); } catch (Exception e) {}
                            if (cveDoc == null || cveDoc.trim().isEmpty()) continue;
                            cveDoc = cveDoc.trim();

                            AspelPurchase parent = mapParsedPurchases.get(cveDoc);
                            if (parent == null) continue;

                            String claveProd = "";
                            try { claveProd = rs.getString("CVE_ART"); } catch (Exception e) {}
                            if (claveProd == null || claveProd.trim().isEmpty()) {
                                try { claveProd = rs.getString("CODIGO"); } catch (Exception e) {}
                            }
                            if (claveProd == null || claveProd.trim().isEmpty()) {
                                try { claveProd = rs.getString("PRODUCTO"); } catch (Exception e) {}
                            }
                            // An empty product key is kept; such a line matches nothing in the
                            // code map and lands on the fallback product.
                            if (claveProd == null) claveProd = "";

                            float cantidad = 0;
                            try { cantidad = rs.getFloat("CANT"); } catch (Exception e) {}
                            if (cantidad <= 0) {
                                try { cantidad = rs.getFloat("CANTIDAD"); } catch (Exception e) {}
                            }

                            float precioCosto = 0;
                            try { precioCosto = rs.getFloat("COST"); } catch (Exception e) {}
                            if (precioCosto <= 0) {
                                try { precioCosto = rs.getFloat("COSTO"); } catch (Exception e) {}
                            }

                            float importeLinea = 0;
                            try { importeLinea = rs.getFloat("TOT_PARTIDA"); } catch (Exception e) {}
                            if (importeLinea <= 0) {
                                try { importeLinea = rs.getFloat("TOTAL"); } catch (Exception e) {}
                            }

                            AspelPurchaseLine line = new AspelPurchaseLine();
                            line.claveProd = claveProd;
                            line.cantidad = cantidad;
                            line.costo = precioCosto;
                            // Without a positive line total the amount is quantity times cost: 3
                            // units at 12.5 give 37.5.
                            line.importe = importeLinea > 0 ? importeLinea : (cantidad * precioCosto);

                            parent.lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error al consultar partidas de compras en Aspel CAJA: " + e.getMessage());
                }
            }
        }

        // 5. Insertar compras importadas
        int insertedCount = 0;
        int lineCountTotal = 0;
        // Headers without lines or with a non-positive total are skipped, so a header-only
        // document never creates a purchase.
        for (AspelPurchase pur : mapParsedPurchases.values()) {
            if (pur.lines.isEmpty()) continue;

            float totalPurchase = 0;
            for (AspelPurchaseLine ln : pur.lines) {
                // The purchase total is the sum of line amounts, so lines of 37.5 and 62.5 give
                // 100 whatever the header's IMPORTE says.
                totalPurchase += (ln.importe > 0) ? ln.importe : (ln.cantidad * ln.costo);
            }
            if (totalPurchase <= 0) {
                totalPurchase = pur.total;
            }
            if (totalPurchase <= 0) continue;

            int idCompra;
            // A document seen in an earlier run reuses its purchase id and skips the header
            // insert, so header values are not refreshed.
            if (mapCompras.containsKey(pur.docId)) {
                idCompra = mapCompras.get(pur.docId);
            } else {
                // Insertar compra en DB
                int idProv = mapProveedores.getOrDefault(AppUtils.normalizeText(pur.provName).toUpperCase(), 1);
                String commentCompra = "ASPEL_COMPRA_" + pur.docId;
                
                // Purchases are recorded as paid cash purchases (PAGADO, CONTADO, EFECTIVO) with
                // cashbox 1 and employee 1, carrying the marker comment that step 4 reads back on
                // later runs.
                String insCompra = "INSERT INTO compra (id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, "
                        + "estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) VALUES ("
                        + "1, "
                        + idProv + ", "
                        + "1, "
                        + "'" + pur.fecha + "', "
                        + totalPurchase + ", "
                        + totalPurchase + ", "
                        + "'PAGADO', "
                        + "'CONTADO', "
                        + "'" + commentCompra.replace("'", "''") + "', "
                        + "0, "
                        + "'EFECTIVO', "
                        + "0, 0, 0, 0)";
                manager.executeStatement(insCompra);
                // The new id is taken as the highest id in compra after the insert; a non-positive
                // result skips the document, lines included.
                idCompra = manager.maxId("compra");
                
                if (idCompra <= 0) continue;
                mapCompras.put(pur.docId, idCompra);
                insertedCount++;
            }

            // Insertar partidas de detalle solo si no existen ya renglones en detalle_compra para esta nota de entrada
            boolean hasLines = false;
            // Lines are written only when the purchase has no detail rows yet, so a rerun doesn't
            // duplicate them.
            try {
                ArrayList<String[]> linesCheck = manager.queryRowsWithParams("SELECT 1 FROM detalle_compra WHERE id_compra = " + idCompra + " LIMIT 1", null);
                hasLines = !linesCheck.isEmpty();
            } catch (Exception ignored) {}
            
            if (!hasLines) {
                for (AspelPurchaseLine ln : pur.lines) {
                    // Unknown or empty product keys fall back to idFallbackProduct.
                    int idProd = mapProductosBarras.getOrDefault(AppUtils.normalizeCode(ln.claveProd), -1);
                    if (idProd <= 0) {
                        idProd = idFallbackProduct;
                    }
                    float subImp = (ln.importe > 0) ? ln.importe : (ln.cantidad * ln.costo);
                    // Unit cost comes from the line when positive; otherwise amount divided by
                    // quantity, so 50 for 4 units gives 12.5; with no positive quantity either, it
                    // is 1.
                    float saveCosto = ln.costo > 0 ? ln.costo : (ln.cantidad > 0 ? (subImp / ln.cantidad) : 1.0f);

                    // Each line is stored as a PIEZA presentation with quantity-per-presentation
                    // 1, zero tax, discount and IEPS, status COMPRADO and existencia 0;
                    // sub_importe and importe both take the line amount.
                    String insLinea = "INSERT INTO detalle_compra (id_producto, id_compra, existencia, cantidad, precio_compra, "
                            + "sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad) VALUES ("
                            + idProd + ", "
                            + idCompra + ", "
                            + "0, "
                            + ln.cantidad + ", "
                            + saveCosto + ", "
                            + subImp + ", "
                            + "0, "
                            + "0, "
                            + "0, "
                            + "'PIEZA', "
                            + subImp + ", "
                            + "'COMPRADO', "
                            + "1, "
                            + "0, "
                            + "0)";
                    manager.executeStatement(insLinea);
                    lineCountTotal++;
                }
            }
        }

        // 6. Limpiar posibles registros fantasmas huerfanos de compra
        try {
            // Removes marked purchases that have no detail rows, such as a header whose line
            // inserts did not go through; it runs after the loop, so headers created in this call
            // already have their lines.
            manager.executeStatement("DELETE FROM compra WHERE comentario LIKE '%ASPEL_COMPRA_%' AND id NOT IN (SELECT DISTINCT id_compra FROM detalle_compra WHERE id_compra IS NOT NULL)");
        } catch (Exception ignored) {}

        LOGGER.info(String.format("Importaci\u00f3n de compras de Aspel CAJA finalizada: %d compras, %d partidas.", insertedCount, lineCountTotal));
    }

    /**
     * Importa los movimientos de caja de Aspel CAJA.
     */
    public static void importCashMovements(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        LOGGER.info("Iniciando importaci\u00f3n de movimientos de caja de Aspel CAJA...");
        
        // Dedup keys are the full comentario strings of movements already imported; keys added
        // during this call also stop repeats within the same source table.
        HashSet<String> importedMovekeys = new HashSet<>();
        try {
            ArrayList<String[]> existing = manager.queryRowsWithParams("SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%ASPEL_MOV_%'", null);
            for (String[] row : existing) {
                if (row[0] != null) {
                    importedMovekeys.add(row[0].trim());
                }
            }
        } catch (Exception e) {}
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int insertedCount = 0;
        
        String[] movTables = {"MOV_CAJA01", "MOVCAJA01", "MOVIMIENTOS01", "ING_EGR01", "INGR_EGRE01", "MOV_CAJA02"};
        // Only the first movement table whose processing finishes is used; the break runs even for
        // an empty table.
        for (String tableName : movTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        float importe = 0;
                        try { importe = rs.getFloat("IMPORTE"); } catch (Exception e) {}
                        if (importe <= 0) {
                            try { importe = rs.getFloat("MONTO"); } catch (Exception e) {}
                        }
                        // Movements need a positive IMPORTE or MONTO; zero, null and negative
                        // amounts are skipped.
                        if (importe <= 0) continue;
                        
                        Date fechaDoc = null;
                        try { fechaDoc = rs.getDate("FECHA"); } catch (Exception e) {}
                        // Undated movements get today's date; only FECHA is consulted.
                        String fechaFmt = fechaDoc != null ? sdf.format(fechaDoc) : sdf.format(new java.util.Date());
                        
                        String concepto = "";
                        try { concepto = rs.getString("CONCEPTO"); } catch (Exception e) {}
                        if (concepto == null || concepto.trim().isEmpty()) {
                            try { concepto = rs.getString("DESCRIPCION"); } catch (Exception e) {}
                        }
                        if (concepto == null) concepto = "";
                        concepto = concepto.trim();
                        
                        String tipo = "";
                        try { tipo = rs.getString("TIPO"); } catch (Exception e) {}
                        if (tipo == null || tipo.trim().isEmpty()) {
                            try { tipo = rs.getString("ING_EGR"); } catch (Exception e) {}
                        }
                        if (tipo == null) tipo = "";
                        tipo = tipo.trim().toUpperCase();
                        
                        // Type text containing ING or ENTRADA, or exactly I, makes an ENTRADA;
                        // anything else, blank included, is a SALIDA. INGRESO gives ENTRADA and
                        // EGRESO gives SALIDA.
                        String movimiento = "SALIDA";
                        if (tipo.contains("ING") || tipo.contains("ENTRADA") || "I".equals(tipo)) {
                            movimiento = "ENTRADA";
                        }
                        
                        // Key: marker, day, amount truncated to int, and concept with whitespace
                        // runs turned into underscores. An amount of 150.75 with concept 'PAGO
                        // LUZ' yields the day followed by _150_PAGO_LUZ, so two movements on one
                        // day with equal whole amount and concept count as one.
                        String comentario = "ASPEL_MOV_" + fechaFmt + "_" + (int) importe + "_" + concepto.replaceAll("\\s+", "_");
                        if (importedMovekeys.contains(comentario)) {
                            continue;
                        }
                        
                        // Every movement is assigned to cashbox 1 and employee 1.
                        int idCaja = 1; // Caja por defecto
                        int idEmpleado = 1; // Empleado por defecto
                        
                        // Opening and closing balances are written as 0; an empty concept becomes
                        // GASTO DE CAJA for a SALIDA or ENTRADA DE EFECTIVO for an ENTRADA.
                        String inserted = "INSERT INTO caja_movimiento (id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) VALUES ("
                                + idCaja + ", "
                                + idEmpleado + ", "
                                + "'" + fechaFmt + " 12:00:00', "
                                + "0, "
                                + "'" + movimiento + "', "
                                + importe + ", "
                                + "'" + (!concepto.isEmpty() ? concepto.replace("'", "''") : (movimiento.equals("SALIDA") ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO")) + "', "
                                + "0, "
                                + "'" + comentario.replace("'", "''") + "', "
                                + "'NINGUNO')";
                        manager.executeStatement(inserted);
                        importedMovekeys.add(comentario);
                        insertedCount++;
                    }
                }
                break;
            } catch (Exception e) {}
        }
        
        LOGGER.info(String.format("Importaci\u00f3n de movimientos de caja de Aspel CAJA finalizada: %d movimientos.", insertedCount));
    }

    /**
     * Importa los usuarios y cajeros de Aspel CAJA.
     */
    public static void importUsers(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        LOGGER.info("Iniciando importaci\u00f3n de usuarios/cajeros de Aspel CAJA...");
        
        String[] userTables = {"USUARIOS", "USUA01", "CAJEROS01", "CAJEROS", "USUA02"};
        int insertedCount = 0;
        
        // The first user table whose processing finishes ends the search, even if it was empty.
        for (String tableName : userTables) {
            try {
                String query = "SELECT * FROM " + tableName;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String usuario = "";
                        try { usuario = rs.getString("USUARIO"); } catch (Exception e) {}
                        if (usuario == null || usuario.trim().isEmpty()) {
                            try { usuario = rs.getString("CVE_USER"); } catch (Exception e) {}
                        }
                        if (usuario == null || usuario.trim().isEmpty()) {
                            try { usuario = rs.getString("CLAVE"); } catch (Exception e) {}
                        }
                        // Login: first non-blank of USUARIO, CVE_USER and CLAVE, upper-cased; rows
                        // without one are skipped.
                        if (usuario == null || usuario.trim().isEmpty()) continue;
                        usuario = usuario.trim().toUpperCase();
                        
                        String nombreCompleto = "";
                        try { nombreCompleto = rs.getString("NOMBRE"); } catch (Exception e) {}
                        if (nombreCompleto == null || nombreCompleto.trim().isEmpty()) {
                            nombreCompleto = usuario;
                        }
                        // An absent name falls back to the login; the text is then normalized and
                        // upper-cased before splitting.
                        nombreCompleto = AppUtils.normalizeText(nombreCompleto.trim()).toUpperCase();
                        
                        String nombre = nombreCompleto;
                        String apellidoPaterno = "";
                        // Split at the first space: NOMBRE APELLIDO1 APELLIDO2 gives nombre NOMBRE
                        // and apellido_paterno APELLIDO1 APELLIDO2; a single word stays whole in
                        // nombre with an empty surname.
                        int spaceIdx = nombre.indexOf(' ');
                        if (spaceIdx > 0) {
                            nombre = nombre.substring(0, spaceIdx).trim();
                            apellidoPaterno = nombreCompleto.substring(spaceIdx + 1).trim();
                        }
                        
                        // A fixed default access key stays unless PASSWORD, or CLAVE_ACC when
                        // PASSWORD is null or blank, holds text; a missing PASSWORD column throws
                        // out of the block, so CLAVE_ACC is not tried and the default stays.
                        String clave = "12345";
                        try {
                            String passw = rs.getString("PASSWORD");
                            if (passw == null || passw.trim().isEmpty()) {
                                passw = rs.getString("CLAVE_ACC");
                            }
                            if (passw != null && !passw.trim().isEmpty()) {
                                clave = passw.trim();
                            }
                        } catch (Exception e) {}
                        
                        // Buscar si ya existe el empleado por usuario
                        ArrayList<String[]> empExists = manager.selectByColumn("empleado", "usuario", usuario);
                        // Existing logins are left as they are; only new ones are inserted as
                        // active employees with empty phone and email.
                        if (empExists.isEmpty()) {
                            String insEmp = "INSERT INTO empleado (nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo) VALUES ("
                                    + "'" + nombre.replace("'", "''") + "', "
                                    + "'" + apellidoPaterno.replace("'", "''") + "', "
                                    + "'', "
                                    + "'', "
                                    + "'" + usuario.replace("'", "''") + "', "
                                    + "'" + clave.replace("'", "''") + "', "
                                    + "1)";
                            manager.executeStatement(insEmp);
                            
                            // The new employee id is taken as the highest id in empleado; the
                            // permission row and the count depend on it being positive.
                            int maxId = manager.maxId("empleado");
                            if (maxId > 0) {
                                String insPerm = "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7) VALUES ("
                                        + maxId + ", "
                                        + "'1111', '1111', '1111', '1111', '1111', '1111', '11111')";
                                manager.executeStatement(insPerm);
                                insertedCount++;
                            }
                        }
                    }
                }
                break;
            } catch (Exception e) {}
        }
        
        LOGGER.info(String.format("Importaci\u00f3n de usuarios de Aspel CAJA finalizada: %d usuarios.", insertedCount));
    }

    /**
     * Importa las ventas, partidas, cuentas por cobrar y pagos de Aspel CAJA.
     */
    public static void importSales(Connection conexion) {
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        LOGGER.info("Iniciando importaci\u00f3n de ventas, cr\u00e9ditos y abonos de Aspel CAJA...");

        // 1. Recuperar ID de producto genérico para ventas hueras (fallback definitivo)
        int idFallbackProduct = 1;
        // Fallback product for unmatched lines, chosen the same way as in importPurchases.
        try {
            ArrayList<String[]> fallbackList = manager.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!fallbackList.isEmpty()) {
                idFallbackProduct = Integer.parseInt(fallbackList.get(0)[0]);
            } else {
                ArrayList<String[]> firstProd = manager.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!firstProd.isEmpty()) {
                    idFallbackProduct = Integer.parseInt(firstProd.get(0)[0]);
                }
            }
        } catch (Exception e) {
            // Fallback is 1
        }

        // 2. Cargar mapeo de productos actuales (códigos de barras y descripción)
        HashMap<String, Integer> mapProductosBarras = new HashMap<>();
        HashMap<String, Integer> mapProductosNombre = new HashMap<>();
        // Same code map as the purchase import: barcodes first, with alternate codes overwriting
        // entries of the same normalized value.
        try {
            ArrayList<String[]> localProdList = manager.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] p : localProdList) {
                int id = Integer.parseInt(p[0]);
                String barras = p[1];
                String nombre = p[2];
                if (barras != null && !barras.trim().isEmpty()) {
                    mapProductosBarras.put(AppUtils.normalizeCode(barras), id);
                }
                if (nombre != null && !nombre.trim().isEmpty()) {
                    mapProductosNombre.put(nombre.trim().toUpperCase(), id);
                }
            }
            ArrayList<String[]> localCodList = manager.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] c : localCodList) {
                int id = Integer.parseInt(c[0]);
                String cod = c[1];
                if (cod != null && !cod.trim().isEmpty()) {
                    mapProductosBarras.put(AppUtils.normalizeCode(cod), id);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error al cargar cat\u00e1logo local para ventas de Aspel CAJA: " + e.getMessage());
        }

        // 3. Cargar mapeo de clientes (nombre)
        HashMap<String, Integer> mapClientes = new HashMap<>();
        // Client names are keyed after normalizeText, trim and upper-case; the sale's CVE_CLIE
        // value is transformed the same way before lookup.
        try {
            ArrayList<String[]> localCliList = manager.queryRowsWithParams("SELECT id, nombre FROM cliente", null);
            for (String[] c : localCliList) {
                int id = Integer.parseInt(c[0]);
                String nombre = c[1];
                if (nombre != null && !nombre.trim().isEmpty()) {
                    mapClientes.put(AppUtils.normalizeText(nombre.trim()).toUpperCase(), id);
                }
            }
        } catch (Exception e) {}

        // 4. Mapeo en memoria de pagos/abonos de Aspel (primera tabla legible: CUEN_M01, PAGO01, ...)
        Map<String, List<AspelPayment>> mapPagos = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Payments are grouped by document key in memory before any sale is written, so credit
        // balances can be computed when each sale header is inserted.
        String[] payTables = {"CUEN_M01", "CUEN_M", "PAGO01", "PAGOS01", "CUEN_M02", "PAGO02"};
        for (String tbl : payTables) {
            try {
                String query = "SELECT * FROM " + tbl;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String nroFact = "";
                        try { nroFact = rs.getString("NO_FACTURA"); } catch (Exception e) {}
                        if (nroFact == null || nroFact.trim().isEmpty()) {
                            try { nroFact = rs.getString("CVE_DOC"); } catch (Exception e) {}
                        }
                        if (nroFact == null || nroFact.trim().isEmpty()) {
                            try { nroFact = rs.getString("DOCTO"); } catch (Exception e) {}
                        }
                        if (nroFact == null || nroFact.trim().isEmpty()) continue;
                        nroFact = nroFact.trim();

                        float importe = 0;
                        try { importe = rs.getFloat("IMPORTE"); } catch (Exception e) {}
                        // Payments without a positive IMPORTE are ignored.
                        if (importe <= 0) continue;

                        Date fechaApli = null;
                        try { fechaApli = rs.getDate("FECHA_APLI"); } catch (Exception e) {}
                        if (fechaApli == null) {
                            try { fechaApli = rs.getDate("FECHA"); } catch (Exception e) {}
                        }
                        // Undated payments use today's date, stored with the time 12:00:00.
                        String fechaFmt = fechaApli != null ? sdf.format(fechaApli) : sdf.format(new java.util.Date());

                        AspelPayment pay = new AspelPayment();
                        pay.docId = nroFact;
                        pay.fecha = fechaFmt + " 12:00:00";
                        pay.importe = importe;

                        // Several payments for one document gather in its list in source order.
                        mapPagos.computeIfAbsent(nroFact, k -> new ArrayList<>()).add(pay);
                    }
                }
                // The first payment table whose query and row loop finish ends the search, even if
                // it was empty.
                break;
            } catch (Exception ignore) {}
        }

        // 5. Cargar ventas existentes para evitar importaciones duplicadas
        HashMap<String, Integer> mapVentas = new HashMap<>();
        // The sales marker prefix is 12 characters long, so the substring after it is the source
        // document key used to skip re-inserting headers.
        try {
            ArrayList<String[]> ventasList = manager.queryRowsWithParams("SELECT id, comentario FROM venta WHERE comentario LIKE '%ASPEL_VENTA_%'", null);
            for (String[] v : ventasList) {
                int id = Integer.parseInt(v[0]);
                String coment = v[1];
                if (coment != null) {
                    int idx = coment.indexOf("ASPEL_VENTA_");
                    if (idx != -1) {
                        String docId = coment.substring(idx + 12).trim();
                        if (!docId.isEmpty()) {
                            mapVentas.put(docId, id);
                        }
                    }
                }
            }
        } catch (Exception e) {}

        // 6. Parsear tablas de facturas / ventas y partidas
        String[] factTables = {"FACT01", "FACT", "NOTAS01", "NOTAS", "VENTAS01", "VENT01", "FACT02", "FACT03"};
        String[] factDetTables = {"PAR_FACT01", "PAR_FACT", "PAR_NOTAS01", "PAR_VENT01", "PAR_FACT02", "PAR_FACT03"};

        String activeFactTable = null;
        String activeDetTable = null;

        // Same positional pairing and probe as for purchases: FACT01 pairs with PAR_FACT01, while
        // FACT02 and FACT03 at indexes 6 and 7 have no partner and fall back to PAR_FACT01.
        for (int idx = 0; idx < factTables.length; idx++) {
            String ftbl = factTables[idx];
            String dtbl = idx < factDetTables.length ? factDetTables[idx] : factDetTables[0];
            try {
                String testQuery = "SELECT FIRST 1 * FROM " + ftbl;
                try (Statement st = conexion.createStatement(); ResultSet rsTest = st.executeQuery(testQuery)) {
                    activeFactTable = ftbl;
                    activeDetTable = dtbl;
                    break;
                }
            } catch (Exception ignore) {}
        }

        // Insertion-ordered map of sale headers by document key; a repeated key keeps its first
        // position with the latest row's values.
        HashMap<String, AspelSale> mapParsedSales = new LinkedHashMap<>();

        if (activeFactTable != null) {
            // Parsear encabezados de facturas / notas
            try {
                String query = "SELECT * FROM " + activeFactTable;
                try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        String cveDoc = "";
                        try { cveDoc = rs.getString("CVE_DOC"); } catch (Exception e) {}
                        if (cveDoc == null || cveDoc.trim().isEmpty()) {
                            try { cveDoc = rs.getString("DOCUMENTO"); } catch (Exception e) {}
                        }
                        if (cveDoc == null || cveDoc.trim().isEmpty()) {
                            try { cveDoc = rs.getString("FOLIO"); } catch (Exception e) {}
                        }
                        // Document key: first non-blank of CVE_DOC, DOCUMENTO and FOLIO, trimmed.
                        if (cveDoc == null || cveDoc.trim().isEmpty()) continue;
                        cveDoc = cveDoc.trim();

                        String cveClie = "";
                        try { cveClie = rs.getString("CVE_CLIE"); } catch (Exception e) {}
                        if (cveClie == null || cveClie.trim().isEmpty()) {
                            try { cveClie = rs.getString("CLIENTE"); } catch (Exception e) {}
                        }
                        if (cveClie == null) cveClie = "";
                        cveClie = cveClie.trim();

                        Date fechaDoc = null;
                        try { fechaDoc = rs.getDate("FECHA_DOC"); } catch (Exception e) {}
                        if (fechaDoc == null) {
                            try { fechaDoc = rs.getDate("FECHA"); } catch (Exception e) {}
                        }
                        String fechaFmt = fechaDoc != null ? sdf.format(fechaDoc) : sdf.format(new java.util.Date());

                        // Status is trimmed and upper-cased; it later decides cancellation and
                        // credit.
                        String status = "";
                        try { status = rs.getString("STATUS"); } catch (Exception e) {}
                        if (status == null) status = "";
                        status = status.trim().toUpperCase();

                        String formaPago = "EFECTIVO";
                        // Payment form defaults to EFECTIVO; METODODEPAGO is read only when
                        // FORMA_PAGO exists but is blank, because a missing FORMA_PAGO throws
                        // before the second lookup.
                        try {
                            String fp = rs.getString("FORMA_PAGO");
                            if (fp == null || fp.trim().isEmpty()) {
                                fp = rs.getString("METODODEPAGO");
                            }
                            if (fp != null && !fp.trim().isEmpty()) {
                                formaPago = fp.trim().toUpperCase();
                            }
                        } catch (Exception e) {}

                        float importe = 0;
                        try { importe = rs.getFloat("IMPORTE"); } catch (Exception e) {}
                        if (importe <= 0) {
                            try { importe = rs.getFloat("TOTAL"); } catch (Exception e) {}
                        }

                        AspelSale sale = new AspelSale();
                        sale.docId = cveDoc;
                        sale.cveClie = cveClie;
                        sale.fecha = fechaFmt + " 12:00:00";
                        sale.status = status;
                        sale.formaPago = formaPago;
                        sale.total = importe;
                        mapParsedSales.put(cveDoc, sale);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error al consultar ventas de Aspel CAJA: " + e.getMessage());
            }

            // Parsear partidas de detalle de venta
            if (!mapParsedSales.isEmpty() && activeDetTable != null) {
                // Lines attach to parsed headers by trimmed CVE_DOC only; rows for unknown
                // documents are dropped.
                try {
                    String query = "SELECT * FROM " + activeDetTable;
                    try (Statement st = conexion.createStatement(); ResultSet rs = st.executeQuery(query)) {
                        while (rs.next()) {
                            String cveDoc = "";
                            try { cveDoc = rs.getString("CVE_DOC"); } catch (Exception e) {}
                            if (cveDoc == null || cveDoc.trim().isEmpty()) continue;
                            cveDoc = cveDoc.trim();

                            AspelSale parent = mapParsedSales.get(cveDoc);
                            if (parent == null) continue;

                            String claveProd = "";
                            try { claveProd = rs.getString("CVE_ART"); } catch (Exception e) {}
                            if (claveProd == null || claveProd.trim().isEmpty()) {
                                try { claveProd = rs.getString("CODIGO"); } catch (Exception e) {}
                            }
                            if (claveProd == null || claveProd.trim().isEmpty()) {
                                try { claveProd = rs.getString("PRODUCTO"); } catch (Exception e) {}
                            }
                            if (claveProd == null) claveProd = "";

                            float cantidad = 0;
                            try { cantidad = rs.getFloat("CANT"); } catch (Exception e) {}
                            if (cantidad <= 0) {
                                try { cantidad = rs.getFloat("CANTIDAD"); } catch (Exception e) {}
                            }

                            float precio = 0;
                            try { precio = rs.getFloat("PREC"); } catch (Exception e) {}
                            if (precio <= 0) {
                                try { precio = rs.getFloat("PRECIO"); } catch (Exception e) {}
                            }

                            float costo = 0;
                            try { costo = rs.getFloat("COST"); } catch (Exception e) {}
                            if (costo <= 0) {
                                try { costo = rs.getFloat("COSTO"); } catch (Exception e) {}
                            }

                            float importeLinea = 0;
                            try { importeLinea = rs.getFloat("TOT_PARTIDA"); } catch (Exception e) {}
                            if (importeLinea <= 0) {
                                try { importeLinea = rs.getFloat("TOTAL"); } catch (Exception e) {}
                            }

                            AspelSaleLine line = new AspelSaleLine();
                            line.claveProd = claveProd;
                            line.cantidad = cantidad;
                            line.precio = precio;
                            line.costo = costo;
                            // Line amount falls back to quantity times price: 2 units at 45 give
                            // 90.
                            line.importe = importeLinea > 0 ? importeLinea : (cantidad * precio);

                            parent.lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error al consultar partidas de ventas de Aspel CAJA: " + e.getMessage());
                }
            }
        }

        // 7. Insertar ventas en base de datos
        int insertedSales = 0;
        int detailInserted = 0;
        int paymentInserted = 0;

        for (AspelSale sale : mapParsedSales.values()) {
            // Sales without lines are skipped even when the header has a total.
            if (sale.lines.isEmpty()) continue;

            // Calcular el total real de los renglones/importes
            float totalVentaLineas = 0;
            // The stored total is the sum of line amounts, falling back to the header
            // IMPORTE/TOTAL only when that sum is not positive; a total still not positive skips
            // the sale.
            for (AspelSaleLine ln : sale.lines) {
                totalVentaLineas += (ln.importe > 0) ? ln.importe : (ln.cantidad * ln.precio);
            }
            if (totalVentaLineas <= 0) {
                totalVentaLineas = sale.total;
            }
            if (totalVentaLineas <= 0) continue;

            int idVenta;
            // Already imported documents reuse their id: status, totals and client are not
            // recomputed, but missing detail rows and payments below are still added.
            if (mapVentas.containsKey(sale.docId)) {
                idVenta = mapVentas.get(sale.docId);
            } else {
                // Insertar nueva venta
                int idCliente = 1;
                // Client id 1 is used for a blank client value or one with no matching local name.
                if (sale.cveClie != null && !sale.cveClie.trim().isEmpty()) {
                    idCliente = mapClientes.getOrDefault(AppUtils.normalizeText(sale.cveClie.trim()).toUpperCase(), 1);
                }

                // Status C or any status containing CANCEL marks a cancellation; CRED in the
                // payment form or status marks a credit sale, and cancellation takes precedence
                // when amounts are computed.
                boolean isCancelado = "C".equalsIgnoreCase(sale.status) || sale.status.contains("CANCEL");
                boolean isCredito = sale.formaPago.contains("CRED") || sale.status.contains("CRED");
                String tipoVenta = isCredito ? "CREDITO" : "CONTADO";
                // Non-credit sales whose payment form contains TARJ are recorded as TARJETA, the
                // rest as EFECTIVO.
                String metodoPago = isCredito ? "CREDITO" : (sale.formaPago.contains("TARJ") ? "TARJETA" : "EFECTIVO");

                // Determinar pagados (abonos)
                List<AspelPayment> pagosVenta = mapPagos.getOrDefault(sale.docId, Collections.emptyList());
                // Sum of all payments gathered under this document key.
                float abonado = 0;
                for (AspelPayment p : pagosVenta) {
                    abonado += p.importe;
                }

                float montoPagado = 0;
                float pendiente = 0;
                String estado = "PAGADO";

                // Cancelled: paid and pending are 0. Credit: pending is total minus payments,
                // floored at 0, and paid is total minus pending; total 500 with payments of 320
                // gives pending 180, paid 320, PENDIENTE, while payments of 600 give pending 0,
                // paid 500, PAGADO. Other sales are paid in full.
                if (isCancelado) {
                    estado = "CANCELADO";
                    montoPagado = 0;
                    pendiente = 0;
                } else if (isCredito) {
                    // A remainder of 0.01 or less counts as settled, so float residue left by the
                    // subtraction still yields PAGADO.
                    pendiente = Math.max(0, totalVentaLineas - abonado);
                    montoPagado = Math.max(0, totalVentaLineas - pendiente);
                    estado = (pendiente <= 0.01f) ? "PAGADO" : "PENDIENTE";
                } else {
                    montoPagado = totalVentaLineas;
                    pendiente = 0;
                    estado = "PAGADO";
                }

                String commentVentaort = "ASPEL_VENTA_" + sale.docId;
                // Inserted with cashbox, employee and id_medico all 1, route flags off and route
                // status ENTREGADO; tipo and forma_pago come from the credit and card checks
                // above.
                String insVenta = "INSERT INTO venta (id_caja, id_cliente, id_empleado, id_medico, fecha, monto_pagado, total_pagar, "
                        + "estado, tipo, comentario, pendiente, forma_pago, is_envase_pendiente, is_ruta, status_ruta, is_app) VALUES ("
                        + "1, "
                        + idCliente + ", "
                        + "1, "
                        + "1, "
                        + "'" + sale.fecha + "', "
                        + montoPagado + ", "
                        + totalVentaLineas + ", "
                        + "'" + estado + "', "
                        + "'" + tipoVenta + "', "
                        + "'" + commentVentaort.replace("'", "''") + "', "
                        + pendiente + ", "
                        + "'" + metodoPago + "', "
                        + "0, "
                        + "0, "
                        + "'ENTREGADO', "
                        + "0)";
                manager.executeStatement(insVenta);
                // The id is read back as the highest in venta; a non-positive result skips the
                // sale entirely.
                idVenta = manager.maxId("venta");

                if (idVenta <= 0) continue;
                mapVentas.put(sale.docId, idVenta);
                insertedSales++;
            }

            // Verificar si ya tiene partidas para no duplicar
            boolean hasDetails = false;
            // Detail rows are written only when the sale has none, so repeated runs don't double
            // them.
            try {
                ArrayList<String[]> detCheck = manager.queryRowsWithParams("SELECT 1 FROM detalle_venta WHERE id_venta = " + idVenta + " LIMIT 1", null);
                hasDetails = !detCheck.isEmpty();
            } catch (Exception ignored) {}

            if (!hasDetails) {
                for (AspelSaleLine ln : sale.lines) {
                    // Unmatched or empty keys use the fallback product.
                    int idProd = mapProductosBarras.getOrDefault(AppUtils.normalizeCode(ln.claveProd), -1);
                    if (idProd <= 0) {
                        idProd = idFallbackProduct;
                    }

                    float importeLinea = (ln.importe > 0) ? ln.importe : (ln.cantidad * ln.precio);
                    // Profit is line amount minus cost times quantity, floored at 0: amount 100
                    // with cost 30 for 2 units gives 40, while cost 60 gives 0 rather than -20.
                    float gananciaLinea = Math.max(0, importeLinea - (ln.costo * ln.cantidad));

                    // Each line is stored as a PIEZA presentation with status VENDIDO,
                    // presentation quantity 1 and no discount.
                    String insDet = "INSERT INTO detalle_venta (id_producto, id_venta, cantidad, precio_venta, importe, ganancia, "
                            + "presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) VALUES ("
                            + idProd + ", "
                            + idVenta + ", "
                            + ln.cantidad + ", "
                            + ln.precio + ", "
                            + importeLinea + ", "
                            + gananciaLinea + ", "
                            + "'PIEZA', "
                            + "'VENDIDO', "
                            + "1, "
                            + "0, "
                            + "0, "
                            + "0)";
                    manager.executeStatement(insDet);
                    detailInserted++;
                }
            }

            // Insertar abonos en venta_pagos
            List<AspelPayment> pagosVenta = mapPagos.getOrDefault(sale.docId, Collections.emptyList());
            // Payments are written for every sale with entries under its key, new or previously
            // imported, whatever its computed status.
            if (!pagosVenta.isEmpty()) {
                // Counts how often each amount has appeared so far for this sale, so repeated
                // identical amounts can each be matched against stored rows.
                Map<Float, Integer> vistos = new HashMap<>();
                for (AspelPayment p : pagosVenta) {
                    // Evitar abonos duplicados (mismo importe)
                    int ocurrencia = vistos.merge(p.importe, 1, Integer::sum);
                    List<String[]> existAb = manager.queryRowsWithParams("SELECT COUNT(*) FROM venta_pagos WHERE id_venta = " + idVenta + " AND monto_abonado = " + p.importe, null);
                    // A payment is skipped when the sale already holds at least as many stored
                    // payments of that amount as its occurrence number: with two source payments
                    // of 50 and one stored, the first is skipped and the second inserted.
                    boolean alreadyPayed = !existAb.isEmpty() && AppUtils.toFloat(existAb.get(0)[0]) >= ocurrencia;

                    if (!alreadyPayed) {
                        // Inserted as an ABONO with comprobante TICKET, cashbox and employee 1,
                        // pending 0 and a fixed comment.
                        String insAbono = "INSERT INTO venta_pagos (id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, "
                                + "comprobante, comentario, movimiento) VALUES ("
                                + "1, "
                                + idVenta + ", "
                                + "1, "
                                + "'" + p.fecha + "', "
                                + p.importe + ", "
                                + "0, "
                                + "'TICKET', "
                                + "'ABONO IMPORTADO DE ASPEL CAJA', "
                                + "'ABONO')";
                        manager.executeStatement(insAbono);
                        paymentInserted++;
                    }
                }
            }
        }

        // 8. Agrupar saldos creditivos pendientes en los clientes
        try {
            // Recomputes each client's saldo as the sum of pending amounts on its PENDIENTE sales,
            // or 0 when none; client id 1 is excluded, and every other client is recomputed, not
            // only those touched here.
            String updateClients = "UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1";
            manager.executeStatement(updateClients);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + e.getMessage());
        }

        LOGGER.info(String.format("Importaci\u00f3n de ventas de Aspel CAJA finalizada: %d tickets, %d renglones, %d abonos.", insertedSales, detailInserted, paymentInserted));
    }

    // DTOs / Contenedores auxiliares para organización en memoria de la migración de Aspel
    private static class AspelPurchase {
        /**
         * Parsed purchase header held between reading and writing; docId is the source key, used
         * as the map key and appended to the comment marker.
         */
        public String docId;
        public String provName;
        /**
         * Document day plus the fixed time 12:00:00, ready to place in the SQL literal.
         */
        public String fecha;
        /**
         * Header total, used only when the lines sum to zero or less.
         */
        public float total;
        /**
         * Filled by the line pass; an empty list means the purchase is skipped.
         */
        public List<AspelPurchaseLine> lines = new ArrayList<>();
    }

    /**
     * One purchase line; importe already holds quantity times cost when the source had no positive
     * line total.
     */
    private static class AspelPurchaseLine {
        public String claveProd;
        public float cantidad;
        public float costo;
        public float importe;
    }

    /**
     * Parsed sale header; status and formaPago are upper-cased and decide cancellation, credit and
     * the payment method.
     */
    private static class AspelSale {
        public String docId;
        public String cveClie;
        public String fecha;
        public String status;
        public String formaPago;
        public float total;
        /**
         * Lines from the detail table; a sale with none is not inserted.
         */
        public List<AspelSaleLine> lines = new ArrayList<>();
    }

    /**
     * One sale line; costo feeds only the profit calculation and is not stored on its own.
     */
    private static class AspelSaleLine {
        public String claveProd;
        public float cantidad;
        public float precio;
        public float costo;
        public float importe;
    }

    /**
     * One payment read from the payment table; grouped by docId and compared by importe when
     * checking for stored duplicates.
     */
    private static class AspelPayment {
        public String docId;
        public String fecha;
        public float importe;
    }
}
