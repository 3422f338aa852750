/*
 * Copies catalog data from a source database reached through the given JDBC connection into the
 * application's own tables, which are accessed through the shared DatabaseConnectionManager
 * singleton. Each importer tries a fixed list of candidate source tables and reads columns by
 * trying several possible names in turn, treating a missing column as "try the next name". Rows
 * are matched to existing destination rows by a trimmed, upper-cased key so that re-running an
 * import does not duplicate them. importarProductos resolves classification ids through a cache,
 * so running importarClasificaciones first lets it reuse those rows instead of creating them.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public class ImportadorInvewin2 {
    public static void importarClasificaciones(Connection con) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // Every table in this list is read, because there is no break after a successful table, so
        // classifications from all candidate tables that exist are merged.
        String[] tablasClas = {"CATADI", "CATAGT", "DEPARTAMENTOS", "FAMILIAS", "LINEAS", "CATEGORIAS"};
        for (String tab : tablasClas) {
            try {
                String sql = "SELECT * FROM " + tab;
                try (Statement stmtClas = con.createStatement();
                     ResultSet rsClas = stmtClas.executeQuery(sql)) {
                    while (rsClas.next()) {
                        String desc = "";
                        // A column absent from the current table makes getString throw, and the
                        // empty catch turns that into a fallback to the next column name.
                        try { desc = rsClas.getString("NOMBRE"); } catch (Exception ex) {}
                        if (desc == null || desc.trim().isEmpty()) {
                            try { desc = rsClas.getString("DESCRIPCION"); } catch (Exception ex) {}
                        }
                        if (desc == null || desc.trim().isEmpty()) continue;
                        desc = desc.trim().toUpperCase();

                        // Deduplication happens per row against the destination, so two source
                        // rows " abc" and "ABC" both normalise to "ABC" and only the first is
                        // inserted.
                        java.util.ArrayList<String[]> rows = dbManager.selectByColumn("clasificacion", "descripcion", desc);
                        if (rows.isEmpty()) {
                            // Single quotes are doubled because the value is spliced into the SQL
                            // text; for example O'NEIL becomes 'O''NEIL'.
                            dbManager.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + desc.replace("'", "''") + "')");
                        }
                    }
                }
            } catch (Exception e) {
                // Continuar con siguiente tabla
            }
        }
    }

    public static void importarClientes(Connection con) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String[] tablasCli = {"CABCLTE", "CLIENTES", "CLIENTE", "CLTES"};
        for (String tab : tablasCli) {
            try {
                String sql = "SELECT * FROM " + tab;
                try (Statement stmtCli = con.createStatement();
                     ResultSet rsCli = stmtCli.executeQuery(sql)) {
                    while (rsCli.next()) {
                        String nombre = "";
                        // The name is taken from the first of NOMBRECOMPLETO, NOMBRE or
                        // RAZONSOCIAL that is non-blank, and rows with none are skipped entirely.
                        try { nombre = rsCli.getString("NOMBRECOMPLETO"); } catch (Exception ex) {}
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try { nombre = rsCli.getString("NOMBRE"); } catch (Exception ex) {}
                        }
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try { nombre = rsCli.getString("RAZONSOCIAL"); } catch (Exception ex) {}
                        }
                        if (nombre == null || nombre.trim().isEmpty()) continue;
                        nombre = nombre.trim().toUpperCase();

                        java.util.ArrayList<String[]> rows = dbManager.selectByColumn("cliente", "nombre", nombre);
                        if (rows.isEmpty()) {
                            String tel = null;
                            try { tel = rsCli.getString("TELEFONO"); } catch (Exception ex) {}
                            // Unlike the name, these fallbacks trigger only on null, so an empty
                            // TELEFONO value is kept and TEL is not consulted.
                            if (tel == null) try { tel = rsCli.getString("TEL"); } catch (Exception ex) {}
                            if (tel == null) tel = "";

                            String email = null;
                            try { email = rsCli.getString("EMAIL"); } catch (Exception ex) {}
                            if (email == null) try { email = rsCli.getString("MAIL"); } catch (Exception ex) {}
                            if (email == null) email = "";

                            String dir = null;
                            try { dir = rsCli.getString("DIRECCION"); } catch (Exception ex) {}
                            if (dir == null) try { dir = rsCli.getString("DOMICILIO"); } catch (Exception ex) {}
                            if (dir == null) dir = "";

                            float limiteCred = 0;
                            try { limiteCred = rsCli.getFloat("LIMITECREDITO"); } catch (Exception ex) {}
                            // getFloat returns 0 for SQL NULL, so a null, zero or negative
                            // LIMITECREDITO falls back to LIMITE.
                            if (limiteCred <= 0) try { limiteCred = rsCli.getFloat("LIMITE"); } catch (Exception ex) {}

                            // A limit that is still zero or negative marks the client as having
                            // unlimited credit; for example, LIMITECREDITO NULL and LIMITE 0 gives
                            // limite_credito 0.0 with limite_credito_ilimitado 1.
                            boolean ilimitado = limiteCred <= 0;

                            // New clients start with saldo 0, empty comentario, id_zona 1, puntos
                            // 0 and points disabled; the float limit is appended with Float's text
                            // form, such as 1500.0.
                            String insSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES (" +
                                            "'" + nombre.replace("'", "''") + "', " +
                                            "'" + tel.replace("'", "''") + "', " +
                                            "'" + email.replace("'", "''") + "', " +
                                            "0, " +
                                            "'" + dir.replace("'", "''") + "', " +
                                            "'', " +
                                            "1, 0, " +
                                            limiteCred + ", " +
                                            (ilimitado ? "1" : "0") + ", 0)";
                            dbManager.executeStatement(insSql);
                        }
                    }
                }
                // This break is reached only after the whole table has been read without error, so
                // a failure midway moves on to the next candidate table even though some rows were
                // already inserted.
                break; // Procesar solo la primera tabla disponible
            } catch (Exception e) {
                // Siguiente tabla
            }
        }
    }

    public static void importarProveedores(Connection con) {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // The candidate tables are tried in this order, and only the first one that is read
        // completely is imported.
        String[] tablasProv = {"CABPROV", "PROVEEDORES", "PROVEEDOR", "PROVES"};
        for (String tab : tablasProv) {
            try {
                String sql = "SELECT * FROM " + tab;
                try (Statement stmtProv = con.createStatement();
                     ResultSet rsProv = stmtProv.executeQuery(sql)) {
                    while (rsProv.next()) {
                        String nombre = "";
                        try { nombre = rsProv.getString("NOMBRE"); } catch (Exception ex) {}
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try { nombre = rsProv.getString("RAZONSOCIAL"); } catch (Exception ex) {}
                        }
                        if (nombre == null || nombre.trim().isEmpty()) continue;
                        nombre = nombre.trim().toUpperCase();

                        java.util.ArrayList<String[]> rows = dbManager.selectByColumn("proveedor", "nombre", nombre);
                        if (rows.isEmpty()) {
                            // Email has a single source column and falls back to an empty string
                            // when it is missing or NULL.
                            String email = "";
                            try { email = rsProv.getString("EMAIL"); } catch (Exception ex) {}
                            if (email == null) email = "";

                            String tel = null;
                            try { tel = rsProv.getString("TELEFONO"); } catch (Exception ex) {}
                            if (tel == null) try { tel = rsProv.getString("TEL"); } catch (Exception ex) {}
                            if (tel == null) tel = "";

                            String insSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES (" +
                                            "'" + nombre.replace("'", "''") + "', " +
                                            "'" + email.replace("'", "''") + "', " +
                                            "'" + tel.replace("'", "''") + "', " +
                                            "'')";
                            dbManager.executeStatement(insSql);
                        }
                    }
                }
                // This stops after the first fully read table, as in importarClientes; an
                // exception skips it and the next candidate is tried.
                break;
            } catch (Exception e) {
                // Siguiente tabla
            }
        }
    }

    /**
     * Throws when no candidate product table can be queried, or rethrows the error from the table
     * currently being imported once at least one of its rows has been processed.
     */
    public static void importarProductos(Connection conOrigen, String tipoPrecioPrincipal) throws Exception {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();

        // A null or empty price type defaults to PIEZA, and this value is used both as the tipo of
        // inserted sale prices and as the key when looking up existing ones.
        String tipoVenta = (tipoPrecioPrincipal == null || tipoPrecioPrincipal.isEmpty()) ? "PIEZA" : tipoPrecioPrincipal;

        // Cargar clasificaciones ya insertadas en la BD destino
        HashMap<String, Integer> clasCache = new HashMap<>();
        try {
            // Keys are normalised the same way as clasDesc below, so lookups match regardless of
            // the original case or padding; if loading fails, the cache starts empty and
            // classifications are resolved by the insert-and-lookup path below.
            java.util.ArrayList<String[]> todasClas = dbManager.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] r : todasClas) {
                clasCache.put(r[1].trim().toUpperCase(), Integer.parseInt(r[0]));
            }
        } catch (Exception e) {}

        // Lista de tablas candidatas para Invewin
        String[] candidatos = {"CATART", "CATPRO", "CABPROD", "PRODUCTOS", "ARTICULOS", "INVENTARIO"};
        // yaImportado turns true on the first row read and ends the candidate loop, while
        // algunaConsultaExitosa records that some query ran at all; an empty but existing table
        // therefore leaves the loop going to the next candidate.
        boolean yaImportado = false;
        boolean algunaConsultaExitosa = false;
        String ultimoError = "";
        for (String tab : candidatos) {
            if (yaImportado) break;
            try {
                String queryOrig = "SELECT * FROM " + tab;
                try (Statement stmt1 = conOrigen.createStatement();
                     ResultSet rsProd = stmt1.executeQuery(queryOrig)) {
                    algunaConsultaExitosa = true;
                    while (rsProd.next()) {
                        // The flag is set before any skip checks, so a table whose rows are all
                        // skipped still counts as the imported catalog.
                        yaImportado = true;

                        // ── Código de barras ───────────────────────────────────
                        String cod = "";
                        try { cod = rsProd.getString("CODIGO"); } catch (Exception ex) {}
                        if (cod == null || cod.trim().isEmpty()) try { cod = rsProd.getString("CLAVE"); } catch (Exception ex) {}
                        if (cod == null || cod.trim().isEmpty()) try { cod = rsProd.getString("PRODUCTO"); } catch (Exception ex) {}
                        if (cod == null || cod.trim().isEmpty()) try { cod = rsProd.getString("COD_ARTICULO"); } catch (Exception ex) {}
                        if (cod == null || cod.trim().isEmpty()) try { cod = rsProd.getString("CVE_ART"); } catch (Exception ex) {}
                        if (cod == null || cod.trim().isEmpty()) continue;
                        // The raw code is kept because the rounding-adjustment check below
                        // compares both the raw and the cleaned form.
                        String codOrig = cod;
                        cod = AppUtils.limpiarCodigo(cod);
                        // Codes that limpiarCodigo reduces to an empty string are skipped like
                        // missing ones.
                        if (cod.isEmpty()) continue;

                        // Ignorar el producto de ajuste por redondeo
                        String descOrig = "";
                        try { descOrig = rsProd.getString("DESCRIPCION"); } catch (Exception ex) {}
                        if (descOrig == null || descOrig.trim().isEmpty()) try { descOrig = rsProd.getString("NOMBRE"); } catch (Exception ex) {}
                        if (descOrig == null) descOrig = "";
                        descOrig = descOrig.trim().toUpperCase();
                        // Rows are dropped if either code form equals AJXRED1, ignoring case, or
                        // the upper-cased description contains AJUSTE POR REDONDEO.
                        if ("AJXRED1".equalsIgnoreCase(codOrig) || "AJXRED1".equalsIgnoreCase(cod) || descOrig.contains("AJUSTE POR REDONDEO")) {
                            continue;
                        }

                        // ── Fecha de compra ───────────────────────────────────
                        java.sql.Timestamp ts = null;
                        String fechaCompra = "";
                        try { ts = rsProd.getTimestamp("FECHA_COMPRA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("ULTIMA_COMPRA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("F_ULT_COMPRA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("F_ULT_COM"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("FECHA_RECIBIDO"); } catch (Exception ex) {}
                        // The timestamp is rendered as text in yyyy-MM-dd HH:mm:ss form; when no
                        // column yields a value, the empty string means the date is left out of
                        // later updates.
                        if (ts != null) fechaCompra = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);

                        // ── Fecha de venta ────────────────────────────────────
                        ts = null;
                        String fechaVenta = "";
                        try { ts = rsProd.getTimestamp("FECHA_VENTA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("ULTIMA_VENTA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("F_ULT_VENTA"); } catch (Exception ex) {}
                        if (ts == null) try { ts = rsProd.getTimestamp("F_ULT_VTA"); } catch (Exception ex) {}
                        if (ts != null) fechaVenta = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);

                        // ── Precio de costo ───────────────────────────────────
                        float costo = 0;
                        try { costo = rsProd.getFloat("PCOSTO"); } catch (Exception ex) {}
                        if (costo <= 0) try { costo = rsProd.getFloat("COSTO"); } catch (Exception ex) {}
                        if (costo <= 0) try { costo = rsProd.getFloat("PRECIO_COMPRA"); } catch (Exception ex) {}
                        // A cost that is still zero or negative after all fallbacks becomes 1, so
                        // every product gets a positive purchase price.
                        if (costo <= 0) costo = 1;

                        // ── Precio de venta ───────────────────────────────────
                        float venta = 0;
                        try { venta = rsProd.getFloat("PRECIO1"); } catch (Exception ex) {}
                        if (venta <= 0) try { venta = rsProd.getFloat("PFINAL"); } catch (Exception ex) {}
                        if (venta <= 0) try { venta = rsProd.getFloat("PRECIO"); } catch (Exception ex) {}
                        // The sale price gets no default; if it stays at zero or below, no sale
                        // price row is written or updated for this product.
                        if (venta <= 0) try { venta = rsProd.getFloat("PRECIO_VENTA"); } catch (Exception ex) {}

                        // ── Existencia ────────────────────────────────────────
                        float exist = 0;
                        try { exist = rsProd.getFloat("DINVENTARIO"); } catch (Exception ex) {}
                        // Fallback happens only on exactly zero, so a negative stock from
                        // DINVENTARIO is kept, while a real zero is re-read from EXISTENCIA and
                        // STOCK.
                        if (exist == 0) try { exist = rsProd.getFloat("EXISTENCIA"); } catch (Exception ex) {}
                        if (exist == 0) try { exist = rsProd.getFloat("STOCK"); } catch (Exception ex) {}

                        // ── Clasificación (mapeo desde DEPT, FAMILIA, LINEA) ──
                        String clasDesc = null;
                        try { clasDesc = rsProd.getString("DEPT"); } catch (Exception ex) {}
                        if (clasDesc == null || clasDesc.trim().isEmpty()) try { clasDesc = rsProd.getString("FAMILIA"); } catch (Exception ex) {}
                        if (clasDesc == null || clasDesc.trim().isEmpty()) try { clasDesc = rsProd.getString("LINEA"); } catch (Exception ex) {}
                        // Products without a department, family or line all share the SIN
                        // CLASIFICACION classification.
                        if (clasDesc == null || clasDesc.trim().isEmpty()) clasDesc = "SIN CLASIFICACION";
                        clasDesc = clasDesc.trim().toUpperCase();

                        // Id 1 is used whenever the post-insert lookup returns no row.
                        int idClas = 1;
                        if (clasCache.containsKey(clasDesc)) {
                            idClas = clasCache.get(clasDesc);
                        } else {
                            // New classifications are inserted and then re-read by description to
                            // obtain their id, which is cached so later products with the same
                            // description skip the database.
                            dbManager.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + clasDesc.replace("'", "''") + "')");
                            java.util.ArrayList<String[]> clI = dbManager.selectByColumn("clasificacion", "descripcion", clasDesc);
                            if (!clI.isEmpty()) {
                                idClas = Integer.parseInt(clI.get(0)[0]);
                                clasCache.put(clasDesc, idClas);
                            }
                        }

                        // ── Insertar o actualizar el producto ──────────────
                        int idProd = -1;
                        // The barcode column is matched against the cleaned code, so codes that
                        // differ only in what limpiarCodigo removes map to the same product.
                        java.util.ArrayList<String[]> checkProd = dbManager.selectByColumn("producto", "codigo_barras", cod);
                        if (checkProd.isEmpty()) {
                            // New products get brand 1 SIN MARCA, the resolved classification and
                            // the current date from AppUtils.fechaActual; the remaining positional
                            // arguments are fixed values passed to the Producto constructor.
                            Producto nuevoProd = new Producto(cod, "", new Marca(1, "SIN MARCA"), new Classification(idClas, clasDesc),
                                    descOrig, exist, costo, 5.0f, false, "", false, 10.0f, AppUtils.fechaActual(), false, true, false, 0, false, false, false, false, false, 1, fechaVenta, fechaCompra, false, false, 0, "", "", 0, "", false, 1, 0, 1, 0, 0, 0, 0, false);
                            idProd = nuevoProd.insertar();
                        } else {
                            // The first column of the first matching row is taken as the id; only
                            // stock and any non-empty dates are updated, leaving description and
                            // classification unchanged.
                            idProd = Integer.parseInt(checkProd.get(0)[0]);
                            String extraUpdate = "";
                            if (!fechaCompra.isEmpty()) extraUpdate += ", fecha_compra = '" + fechaCompra + "'";
                            // For example, with only a sale date present, extraUpdate is ",
                            // fecha_venta = '<date>'" and the statement sets existencia and
                            // fecha_venta.
                            if (!fechaVenta.isEmpty()) extraUpdate += ", fecha_venta = '" + fechaVenta + "'";
                            dbManager.executeStatement("UPDATE producto SET existencia = " + exist + extraUpdate + " WHERE id = " + idProd);
                        }

                        // Price rows are written only when a positive id was obtained from
                        // insertar or from the existing row.
                        if (idProd > 0) {
                            java.util.ArrayList<String[]> checkCompra = dbManager.selectByColumn("precio_compra", "id_producto", "" + idProd);
                            if (checkCompra.isEmpty()) {
                                PrecioCompra pcon = new PrecioCompra(idProd, 1, "PIEZA", costo, 1.0f, 0.0f, 0.0f, 0.0f);
                                pcon.insertar();
                            } else {
                                // This sets the price on every precio_compra row of the product,
                                // not just a PIEZA one.
                                dbManager.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + idProd);
                            }

                            if (venta > 0) {
                                // Existing sale prices are matched by both product id and price
                                // type, so importing with a different tipoPrecioPrincipal adds a
                                // second price row instead of overwriting the first.
                                java.util.ArrayList<String[]> checkVenta = dbManager.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + idProd + " AND tipo = '" + tipoVenta.replace("'", "''") + "'", null);
                                if (checkVenta.isEmpty()) {
                                    ProductoPresentacion pvent = new ProductoPresentacion(idProd, 1, tipoVenta, venta, 1.0f, false, false, 0.0f);
                                    pvent.insertar();
                                } else {
                                    dbManager.executeStatement("UPDATE precio_venta SET precio = " + venta + " WHERE id_producto = " + idProd + " AND tipo = '" + tipoVenta.replace("'", "''") + "'");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The message, or the exception's class name when it has none, is kept only for
                // the warning logged at the end.
                ultimoError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // Once rows of a table have been processed, an error aborts the whole import;
                // before that, the error only moves the loop to the next candidate.
                if (yaImportado) throw e;
            }
        }
        // Besides a failure partway through a table, this throws only when no candidate table could be queried at all. An existing but empty table
        // ends quietly with nothing imported.
        if (!yaImportado && !algunaConsultaExitosa) {
            // The warning lists the user tables actually present to help identify which table
            // holds the catalog.
            java.util.logging.Logger.getLogger(ImportadorInvewin2.class.getName())
                .log(java.util.logging.Level.WARNING, "No se encontró catálogo de productos en Invewin. Tablas: " + listarTablas(conOrigen) + " | Último error: " + ultimoError);
            throw new Exception("No se encontraron productos en la base de datos de Invewin.");
        }
    }

    /**
     * Returns up to 30 user table names, comma-separated, or an empty string if the catalog query
     * fails.
     */
    private static String listarTablas(Connection con) {
        try {
            // RDB$SYSTEM_FLAG = 0 keeps user-defined relations, and RDB$VIEW_BLR IS NULL excludes
            // views, leaving ordinary tables in name order.
            String sqlTab = "SELECT TRIM(RDB$RELATION_NAME) FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0 AND RDB$VIEW_BLR IS NULL ORDER BY RDB$RELATION_NAME";
            try (java.sql.Statement stmtTab = con.createStatement();
                 java.sql.ResultSet rsTab = stmtTab.executeQuery(sqlTab)) {
                StringBuilder tabs = new StringBuilder();
                int count = 0;
                // The counter caps the list at 30 names so that the log line stays bounded on
                // databases with many tables.
                while (rsTab.next() && count < 30) {
                    if (tabs.length() > 0) tabs.append(", ");
                    tabs.append(rsTab.getString(1));
                    count++;
                }
                return tabs.toString();
            }
        } catch (Exception e) { return ""; }
    }
}
