/*
 * Copies a source point-of-sale database, read through a JDBC Connection, into the local database
 * reached through the DatabaseConnectionManager singleton. Each public static method imports one
 * kind of record: departments, customers with their tax data, suppliers, products with prices,
 * packages and promotions, sales with items and payments, purchase receipts, cash movements, shift
 * closings and users. Local matches are found by accent-free uppercase name, by cleaned code, or
 * by a marker text kept in a comment column, so a repeated run updates or skips rows instead of
 * duplicating them. Sales and purchases look up products, customers and suppliers already present
 * locally, so those imports must run first.
 */
package vista.productos.importacion;

import api.AppUtils;
import api.GtinValidator;
import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Holds only static methods and two private holder classes, with no state kept between calls.
 * Every source read uses its own Statement on the caller's Connection, and every local write goes
 * through DatabaseConnectionManager, mostly as SQL strings built by concatenation in which single
 * quotes inside text values are doubled.
 */
public class ImportadorEleventa {

    // Clase auxiliar para sostener datos temporales durante la importación
    private static class DetalleImportacion {
        int linea;
        String codigo;
        String descripcion;
        /**
         * In importarCompras this holds the received quantity read from CANTIDAD_RECIBIDA. It is
         * multiplied by costo to give the line subtotal and the receipt total, and it is written
         * to detalle_compra.cantidad.
         */
        float precio;
        /**
         * In importarCompras this holds the product's PROVID value, a source supplier id. The
         * first positive value among a receipt's rows picks the supplier of the whole purchase.
         */
        int cantidad;
        /**
         * Unit cost read from COSTO_UNITARIO. It is written as the detail line's precio_compra.
         */
        float costo;
    }

    // Recibo de compra de Eleventa con sus renglones
    private static class CabeceraImportacion {
        /**
         * Source receipt id. It keys the LinkedHashMap of receipts and is the number written after
         * the marker prefix in compra.comentario.
         */
        int numero;
        /**
         * Receipt folio, appended to the marker as " (FOLIO x)" when it is not blank.
         */
        String nombre;
        /**
         * Received-at time. When it is null, the purchase gets the current time instead.
         */
        Timestamp fecha;
        /**
         * Detail rows in the order the query returns them, ordered by SECUENCIA within each
         * receipt.
         */
        List<DetalleImportacion> detalles = new ArrayList<>();
    }
    
    /**
     * Importa Departamentos (los convierte en Clasificaciones de nuestro POS)
     */
    public static void importarDepartamentos(Connection conn) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String sql = "SELECT * FROM DEPARTAMENTOS";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = rs.getString("NOMBRE");
                if (nombre != null && !nombre.trim().isEmpty()) {
                    // The name is passed through AppUtils.removeAccents and then uppercased.
                    // importarProductos builds its department map with the same normalization, so
                    // the two methods must change together or products will lose their class.
                    String nombreNorm = AppUtils.removeAccents(nombre.trim()).toUpperCase();
                    // A department becomes a new clasificacion row only when no row has the same
                    // normalized description, so running the import again adds nothing for
                    // departments already copied.
                    ArrayList<String[]> check = db.selectByColumn("clasificacion", "descripcion", nombreNorm);
                    if (check.isEmpty()) {
                        db.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + nombreNorm.replace("'", "''") + "')");
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ImportadorEleventa.class.getName()).log(java.util.logging.Level.WARNING, "Error al importar departamentos", ex);
            // Any failure, including a missing DEPARTAMENTOS table, is logged and then rethrown as
            // a new Exception. Departments inserted before the failure stay in place.
            throw new Exception("Error al leer la tabla DEPARTAMENTOS. Verifica si la tabla existe en Eleventa.", ex);
        }
    }

    /**
     * Importa Clientes (intenta CLIENTESV2 y CLIENTES)
     */
    public static void importarClientes(Connection conn) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Set to true only after at least one row arrives from the newer customer table. It stays
        // false for an empty table, and the catch resets it when anything in that block throws,
        // even partway through the rows. In both cases the legacy CLIENTES pass runs; its own name
        // check keeps customers already inserted from being added twice.
        boolean v2Exists = false;
        
        // Intentar primero CLIENTESV2
        try {
            // The LEFT JOIN keeps customers that have no credit row, and their credit columns come
            // back as SQL NULL. JDBC getFloat returns 0 for NULL, so such customers get balance 0
            // and limit 0. Only rows where ACTIVO is NULL or 1 are read.
            String sqlV2 = "SELECT C.*, CC.SALDO_ACTUAL, CC.LIMITE_CREDITO, CC.TIENE_CREDITO " +
                           "FROM CLIENTESV2 C " +
                           "LEFT JOIN CLIENTESV2_CREDITO CC ON C.ID = CC.CLIENTESV2_ID " +
                           "WHERE C.ACTIVO IS NULL OR C.ACTIVO = 1";
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sqlV2)) {
                while (rs.next()) {
                    v2Exists = true;
                    String nombres = rs.getString("NOMBRES");
                    String apellidos = "";
                    // Each optional column is read inside its own try so that a missing column
                    // leaves the default value instead of aborting the row. The same pattern
                    // repeats throughout this class.
                    try { apellidos = rs.getString("APELLIDOS"); } catch (Exception ex) {}
                    // Example: NOMBRES "AAA" with a NULL APELLIDOS gives "AAA " + "" trimmed to
                    // "AAA". If both are NULL, the result is empty and the row is skipped.
                    String nombreCompleto = ((nombres != null ? nombres : "") + " " + (apellidos != null ? apellidos : "")).trim();

                    if (!nombreCompleto.isEmpty()) {
                        String nombreNorm = AppUtils.removeAccents(nombreCompleto).toUpperCase();
                        
                        // Extraer datos de saldo y crédito
                        float saldoActual = 0.0f;
                        try { saldoActual = rs.getFloat("SALDO_ACTUAL"); } catch (Exception ex) {}
                        float limiteCredito = 0.0f;
                        try { limiteCredito = rs.getFloat("LIMITE_CREDITO"); } catch (Exception ex) {}
                        String tieneCredito = null;
                        try { tieneCredito = rs.getString("TIENE_CREDITO"); } catch (Exception ex) {}
                        // Only an explicit false-like flag ("f", "0", "n" or "false", compared
                        // after trim and lowercase) marks the customer as having no credit. A NULL
                        // flag or any other text counts as having credit.
                        boolean sinCredito = tieneCredito != null && java.util.List.of("f", "0", "n", "false").contains(tieneCredito.trim().toLowerCase());
                        // Example: a limit of 0 with a NULL flag gives ilimitado 1, an unlimited
                        // limit. A limit of 0 with flag "f" gives 0. A limit of 500 gives 0
                        // whatever the flag says.
                        int ilimitado = (limiteCredito <= 0.0f && !sinCredito) ? 1 : 0;
                        
                        // Customers are matched by normalized full name. When there is a match,
                        // the first column of the first row returned is used as the local cliente
                        // id in the UPDATE below.
                        ArrayList<String[]> check = db.selectByColumn("cliente", "nombre", nombreNorm);
                        if (check.isEmpty()) {
                            String tel = "";
                            try { tel = rs.getString("TELEFONO"); } catch (Exception ex) {}
                            if (tel == null) tel = "";
                            String email = "";
                            try { email = rs.getString("EMAIL"); } catch (Exception ex) {}
                            if (email == null) email = "";
                            
                            // Extraer datos de dirección y comentarios
                            String domicilio = "";
                            try { domicilio = rs.getString("DOMICILIO1"); } catch (Exception ex) {}
                            String colonia = "";
                            try { colonia = rs.getString("COLONIA"); } catch (Exception ex) {}
                            String municipio = "";
                            try { municipio = rs.getString("MUNICIPIO"); } catch (Exception ex) {}
                            String cp = "";
                            try { cp = rs.getString("CODIGO_POSTAL"); } catch (Exception ex) {}
                            
                            // The parts are joined in a fixed order with fixed separators.
                            // Example: DOMICILIO1 "Calle 1", COLONIA "Centro", MUNICIPIO NULL and
                            // CODIGO_POSTAL "44100" give "Calle 1, Col. Centro C.P. 44100".
                            StringBuilder dirFormat = new StringBuilder();
                            if (domicilio != null && !domicilio.trim().isEmpty()) {
                                dirFormat.append(domicilio.trim());
                            }
                            if (colonia != null && !colonia.trim().isEmpty()) {
                                dirFormat.append(", Col. ").append(colonia.trim());
                            }
                            if (municipio != null && !municipio.trim().isEmpty()) {
                                dirFormat.append(", ").append(municipio.trim());
                            }
                            if (cp != null && !cp.trim().isEmpty()) {
                                dirFormat.append(" C.P. ").append(cp.trim());
                            }
                            String dir = dirFormat.toString().trim();
                            
                            String comen = "";
                            try { comen = rs.getString("NOTAS"); } catch (Exception ex) {}
                            if (comen == null) comen = "";
                            
                            // New customers get zone 1, zero points and points disabled. The float
                            // balance and limit go into the SQL through Java's float-to-text
                            // conversion, so 1500 is written as 1500.0.
                            db.executeStatement("INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('"
                                    + nombreNorm.replace("'", "''") + "', '"
                                    + tel.replace("'", "''") + "', '"
                                    + email.replace("'", "''") + "', "
                                    + saldoActual + ", '"
                                    + dir.replace("'", "''") + "', '"
                                    + comen.replace("'", "''") + "', 1, 0, "
                                    + limiteCredito + ", "
                                    + ilimitado + ", "
                                    + "0" + ")");
                        } else {
                            // Si el cliente ya existe, actualizamos su saldo y limite de credito
                            if (saldoActual > 0.0f || limiteCredito > 0.0f) {
                                // An existing customer is updated only when the source balance or
                                // limit is positive. A match whose balance and limit are both zero
                                // keeps its local values, including the unlimited flag.
                                db.executeStatement("UPDATE cliente SET saldo = " + saldoActual + ", limite_credito = " + limiteCredito + ", limite_credito_ilimitado = " + ilimitado + " WHERE id = " + check.get(0)[0]);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Fallar silenciosamente para probar otras tablas
            v2Exists = false;
        }

        // Fallback a tabla antigua CLIENTES si v2 no existe ni contiene datos
        if (!v2Exists) {
            // The legacy pass fills no email or comment. It reads the balance from DSALDOACTUAL,
            // and it marks any limit of 0 or less as unlimited, because this table has no credit
            // flag.
            String sqlOld = "SELECT * FROM CLIENTES";
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sqlOld)) {
                while (rs.next()) {
                    String nombre = rs.getString("NOMBRE");
                    if (nombre != null && !nombre.trim().isEmpty()) {
                        String nombreNorm = AppUtils.removeAccents(nombre.trim()).toUpperCase();
                        ArrayList<String[]> check = db.selectByColumn("cliente", "nombre", nombreNorm);
                        if (check.isEmpty()) {
                            String tel = "";
                            try { tel = rs.getString("TELEFONO"); } catch (Exception ex) {}
                            if (tel == null) tel = "";
                            String dir = "";
                            try { dir = rs.getString("DIRECCION"); } catch (Exception ex) {}
                            if (dir == null) dir = "";
                            
                            float saldoActual = 0.0f;
                            try { saldoActual = rs.getFloat("DSALDOACTUAL"); } catch (Exception ex) {}
                            float limiteCredito = 0.0f;
                            try { limiteCredito = rs.getFloat("LIMITE_CREDITO"); } catch (Exception ex) {}
                            // Example: a LIMITE_CREDITO of 0, or a missing column, gives ilimitado
                            // 1. A limit of 300 gives 0.
                            int ilimitado = (limiteCredito <= 0.0f) ? 1 : 0;
                            
                            db.executeStatement("INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('"
                                    + nombreNorm.replace("'", "''") + "', '"
                                    + tel.replace("'", "''") + "', '', "
                                    + saldoActual + ", '"
                                    + dir.replace("'", "''") + "', '', 1, 0, "
                                    + limiteCredito + ", "
                                    + ilimitado + ", "
                                    + "0" + ")");
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(ImportadorEleventa.class.getName()).log(java.util.logging.Level.WARNING, "Error al importar clientes", ex);
                // Unlike a failure on the newer table, a failure here is rethrown. The fiscal data
                // sync that follows then does not run.
                throw new Exception("Error al leer la tabla CLIENTES. Verifica si la tabla existe en Eleventa.", ex);
            }
        }

        // Adicionalmente, sincronizar datos fiscales desde las tablas FACTURACION_CLIENTES
        importarDatosFiscalesClientes(conn);
    }

    /**
     * Sincroniza los datos fiscales de clientes desde FACTURACION_CLIENTES
     */
    private static void importarDatosFiscalesClientes(Connection conn) {
        // Runs after either customer pass and catches every exception itself, so it never makes
        // importarClientes fail. Rows updated before an error keep their changes.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        
        try {
            // Reads each tax record with its source customer id. A local customer is updated only
            // when that id resolves to a name that was already imported by name.
            String sql = "SELECT CLIENTE_ID, RFC, RAZON_SOCIAL, REGIMEN_FISCAL, CODIGO_POSTAL, EMAIL, USO_CFDI FROM FACTURACION_CLIENTES";
            try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    int clienteOrigenId = rs.getInt("CLIENTE_ID");
                    String rfc = rs.getString("RFC");
                    String razonSocial = rs.getString("RAZON_SOCIAL");
                    String regimenFiscal = rs.getString("REGIMEN_FISCAL");
                    String cpFiscal = rs.getString("CODIGO_POSTAL");
                    String emailFact = rs.getString("EMAIL");
                    String usoCfdi = rs.getString("USO_CFDI");
                    
                    // A record without an RFC is skipped, so its customer keeps whatever tax data
                    // it had before.
                    if (rfc == null || rfc.trim().isEmpty()) {
                        continue; // Requerir RFC para validar y asociar el cliente fiscal
                    }
                    
                    // Consultar el nombre original del cliente en CLIENTESV2
                    String clienteNombreSql = "SELECT NOMBRES, APELLIDOS FROM CLIENTESV2 WHERE ID = " + clienteOrigenId;
                    // Finds the source name by id, first in the newer customer table and then in
                    // CLIENTES. Each lookup opens a short-lived Statement while the outer result
                    // set stays open, which means one or two extra queries per tax record.
                    String clienteNombreOrigen = "";
                    try (Statement st2 = conn.createStatement(); ResultSet rs2 = st2.executeQuery(clienteNombreSql)) {
                        if (rs2.next()) {
                            String nombres = rs2.getString("NOMBRES");
                            String apellidos = rs2.getString("APELLIDOS");
                            clienteNombreOrigen = ((nombres != null ? nombres : "") + " " + (apellidos != null ? apellidos : "")).trim();
                        }
                    } catch (Exception ex) {}

                    // Fallback a CLIENTES si no se encuentra
                    if (clienteNombreOrigen.isEmpty()) {
                        try (Statement st3 = conn.createStatement(); ResultSet rs3 = st3.executeQuery("SELECT NOMBRE FROM CLIENTES WHERE ID = " + clienteOrigenId)) {
                            if (rs3.next()) {
                                clienteNombreOrigen = rs3.getString("NOMBRE");
                            }
                        } catch (Exception ex2) {}
                    }
                    
                    // Uses the same accent-free uppercase normalization as importarClientes. A
                    // source customer that was renamed locally or never imported does not match
                    // and is skipped.
                    if (clienteNombreOrigen != null && !clienteNombreOrigen.trim().isEmpty()) {
                        String nombreNorm = AppUtils.removeAccents(clienteNombreOrigen.trim()).toUpperCase();
                        ArrayList<String[]> check = db.selectByColumn("cliente", "nombre", nombreNorm);
                        if (!check.isEmpty()) {
                            int localId = Integer.parseInt(check.get(0)[0]);
                            // Actualizar la información fiscal en nuestra base local
                            String updateSql = "UPDATE cliente SET rfc = '" + rfc.trim().toUpperCase().replace("'", "''") + "', " +
                                               "razon_social = '" + (razonSocial != null ? razonSocial.trim().replace("'", "''") : "") + "', " +
                                               "regimen_fiscal = '" + (regimenFiscal != null ? regimenFiscal.trim().replace("'", "''") : "616") + "', " +
                                               "codigo_postal_fiscal = '" + (cpFiscal != null ? cpFiscal.trim().replace("'", "''") : "") + "', " +
                                               "email_facturacion = '" + (emailFact != null ? emailFact.trim().replace("'", "''") : "") + "', " +
                                               "uso_cfdi = '" + (usoCfdi != null ? usoCfdi.trim().replace("'", "''") : "S01") + "' " +
                                               "WHERE id = " + localId;
                            // The RFC is trimmed and uppercased. A NULL régimen or CFDI use gets a
                            // fixed default code, and other NULL fields become empty strings, so
                            // existing local values are overwritten even when the source is blank.
                            db.executeStatement(updateSql);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Importa Proveedores (intenta PROVEEDORES y PROVEEDOR)
     */
    public static void importarProveedores(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The table names are tried in this order. The return after the first query that succeeds
        // ends the method even when that table has no rows, so PROVEEDOR is read only when reading
        // PROVEEDORES throws. An error while reading rows also moves on to the next name;
        // suppliers already inserted are protected by the name check.
        String[] tablas = {"PROVEEDORES", "PROVEEDOR"};
        for (String tabla : tablas) {
            try {
                String sql = "SELECT * FROM " + tabla;
                try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        String nombre = "";
                        try {
                            // The name comes from NOMBRE and falls back to RAZON_SOCIAL when
                            // NOMBRE is missing, NULL or blank. The result is normalized the same
                            // way as customer names.
                            nombre = rs.getString("NOMBRE");
                        } catch (Exception ex) {
                        }
                        if (nombre == null || nombre.trim().isEmpty()) {
                            try {
                                nombre = rs.getString("RAZON_SOCIAL");
                            } catch (Exception ex) {
                            }
                        }
                        
                        if (nombre != null && !nombre.trim().isEmpty()) {
                            String nombreNorm = AppUtils.removeAccents(nombre.trim()).toUpperCase();
                            ArrayList<String[]> check = db.selectByColumn("proveedor", "nombre", nombreNorm);
                            if (check.isEmpty()) {
                                String email = "";
                                try { email = rs.getString("EMAIL"); } catch (Exception ex) {}
                                if (email == null) email = "";
                                String tel = "";
                                try { tel = rs.getString("TELEFONO"); } catch (Exception ex) {}
                                // TEL is tried only when reading TELEFONO returned NULL. If
                                // TELEFONO throws because the column is missing, tel stays empty
                                // and TEL is not read.
                                if (tel == null) {
                                    try { tel = rs.getString("TEL"); } catch (Exception ex) {}
                                }
                                if (tel == null) tel = "";
                                db.executeStatement("INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                        + nombreNorm.replace("'", "''") + "', '"
                                        + email.replace("'", "''") + "', '"
                                        + tel.replace("'", "''") + "', '')");
                            }
                        }
                    }
                }
                return; // Si tuvo éxito, salir del bucle
            } catch (Exception ex) {
                // Ignorar errores de tabla inexistente y probar la siguiente opción
            }
        }
    }
    
    /**
     * Importa Productos de la tabla PRODUCTOS con sus existencias, precios de compra y venta
     */
    public static void importarProductos(Connection conn, String unidadPredeterminada) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        
        // Obtener mapa de DEPARTAMENTOS de Eleventa para identificar clasificaciones (ID -> id de clasificación local)
        java.util.HashMap<String, Integer> deptMap = new java.util.HashMap<>();
        // Maps each source department ID, as text, to the local clasificacion id found by
        // normalized name. Only departments already imported by importarDepartamentos appear, and
        // products whose DEPT is missing from the map fall back to class 1.
        try (Statement s = conn.createStatement(); ResultSet r = s.executeQuery("SELECT ID, NOMBRE FROM DEPARTAMENTOS")) {
            while (r.next()) {
                String id = r.getString("ID");
                String nombre = r.getString("NOMBRE");
                if (nombre != null) {
                    ArrayList<String[]> clsFound = db.selectByColumn("clasificacion", "descripcion", AppUtils.removeAccents(nombre.trim()).toUpperCase());
                    if (!clsFound.isEmpty()) {
                        deptMap.put(id, Integer.parseInt(clsFound.get(0)[0]));
                    }
                }
            }
        } catch (Exception ex) {
            // Fallar silenciosamente si no existe la tabla
        }
        
        // Detectar si existe la tabla INVENTARIO_BALANCES
        boolean hasInventarioBalances = false;
        // Probes for the balances table with a one-row query, and any exception counts as absent.
        // Only the Statement is in the try-with-resources, so the probe ResultSet is closed by
        // hand.
        try (Statement testStmt = conn.createStatement()) {
            ResultSet testRs = testStmt.executeQuery("SELECT FIRST 1 * FROM INVENTARIO_BALANCES");
            if (testRs != null) {
                testRs.close();
            }
            hasInventarioBalances = true;
        } catch (Exception ex) {
            hasInventarioBalances = false;
        }

        String sql;
        if (!hasInventarioBalances) {
            // ULTIMA_COMPRA takes the latest receipt date and, through COALESCE, falls back to the
            // latest history entry tied to a receipt. ULTIMA_VENTA is the latest non-cancelled
            // ticket holding the product code. Package parents are left out here and handled in
            // phase 2. Live products sort before deleted ones, so a deleted duplicate always comes
            // after the live row it would collide with.
            sql = "SELECT P.*, " +
                  "COALESCE(" +
                  " (SELECT FIRST 1 IR.RECIBIDO_EN FROM INVENTARIO_RECIBOS_DETALLE IRD " +
                  "  JOIN INVENTARIO_RECIBOS IR ON IRD.INVENTARIO_RECIBO_ID = IR.ID " +
                  "  WHERE IRD.PRODUCTO_ID = P.ID ORDER BY IR.RECIBIDO_EN DESC)," +
                  " (SELECT FIRST 1 IH.CUANDO_FUE FROM INVENTARIO_HISTORIAL IH " +
                  "  WHERE IH.PRODUCTO_ID = P.ID AND IH.RECIBO_INVENTARIO_ID IS NOT NULL " +
                  "  ORDER BY IH.CUANDO_FUE DESC)) AS ULTIMA_COMPRA, " +
                  "(SELECT FIRST 1 V.CREADO_EN FROM VENTATICKETS_ARTICULOS VA " +
                  " JOIN VENTATICKETS V ON VA.TICKET_ID = V.ID " +
                  " WHERE VA.PRODUCTO_CODIGO = P.CODIGO AND (V.ESTA_CANCELADO IS NULL OR V.ESTA_CANCELADO = 'f') " +
                  " ORDER BY V.CREADO_EN DESC) AS ULTIMA_VENTA " +
                  "FROM PRODUCTOS P " +
                  "WHERE P.ID NOT IN (SELECT PRODUCTO_PADRE_ID FROM PRODUCTO_COMPONENTES) " +
                  "ORDER BY CASE WHEN P.ELIMINADO_EN IS NULL THEN 0 ELSE 1 END, P.ID ASC";
        } else {
            // Same query plus stock summed over all balance rows of a product; for example, rows
            // of 3 and 4.5 give DINVENTARIO_NEW 7.5. The LEFT JOIN keeps products with no balance
            // rows, and their sum is NULL.
            sql = "SELECT P.*, I.CANTIDAD_ACTUAL AS DINVENTARIO_NEW, " +
                  "COALESCE(" +
                  " (SELECT FIRST 1 IR.RECIBIDO_EN FROM INVENTARIO_RECIBOS_DETALLE IRD " +
                  "  JOIN INVENTARIO_RECIBOS IR ON IRD.INVENTARIO_RECIBO_ID = IR.ID " +
                  "  WHERE IRD.PRODUCTO_ID = P.ID ORDER BY IR.RECIBIDO_EN DESC)," +
                  " (SELECT FIRST 1 IH.CUANDO_FUE FROM INVENTARIO_HISTORIAL IH " +
                  "  WHERE IH.PRODUCTO_ID = P.ID AND IH.RECIBO_INVENTARIO_ID IS NOT NULL " +
                  "  ORDER BY IH.CUANDO_FUE DESC)) AS ULTIMA_COMPRA, " +
                  "(SELECT FIRST 1 V.CREADO_EN FROM VENTATICKETS_ARTICULOS VA " +
                  " JOIN VENTATICKETS V ON VA.TICKET_ID = V.ID " +
                  " WHERE VA.PRODUCTO_CODIGO = P.CODIGO AND (V.ESTA_CANCELADO IS NULL OR V.ESTA_CANCELADO = 'f') " +
                  " ORDER BY V.CREADO_EN DESC) AS ULTIMA_VENTA " +
                  "FROM PRODUCTOS P " +
                  "LEFT JOIN (SELECT PRODUCTO_ID, SUM(CANTIDAD_ACTUAL) AS CANTIDAD_ACTUAL FROM INVENTARIO_BALANCES GROUP BY PRODUCTO_ID) I ON P.ID = I.PRODUCTO_ID " +
                  "WHERE P.ID NOT IN (SELECT PRODUCTO_PADRE_ID FROM PRODUCTO_COMPONENTES) " +
                  "ORDER BY CASE WHEN P.ELIMINADO_EN IS NULL THEN 0 ELSE 1 END, P.ID ASC";
        }

        // packageParentCodes gathers the cleaned codes of non-deleted package parents.
        // packageBaseToParent maps a base code to its parent's code, but only when GtinValidator
        // accepts the parent code and rejects the base code. Because of putIfAbsent, the first
        // parent read wins when a base belongs to several packages.
        java.util.HashSet<String> packageParentCodes = new java.util.HashSet<>();
        java.util.HashMap<String, String> packageBaseToParent = new java.util.HashMap<>();
        try {
            String skipSql = "SELECT " +
                             "P_PAQ.CODIGO AS PAQ_COD, " +
                             "P_BASE.CODIGO AS BASE_COD " +
                             "FROM PRODUCTO_COMPONENTES PP " +
                             "JOIN PRODUCTOS P_PAQ ON PP.PRODUCTO_PADRE_ID = P_PAQ.ID " +
                             "JOIN PRODUCTOS P_BASE ON PP.PRODUCTO_HIJO_ID = P_BASE.ID " +
                             "WHERE P_PAQ.ELIMINADO_EN IS NULL";
            try (Statement skipStmt = conn.createStatement(); ResultSet skipRs = skipStmt.executeQuery(skipSql)) {
                while (skipRs.next()) {
                    String paqCodRaw = skipRs.getString("PAQ_COD");
                    String baseCodRaw = skipRs.getString("BASE_COD");
                    String paqCod = AppUtils.cleanCode(paqCodRaw);
                    String baseCod = AppUtils.cleanCode(baseCodRaw);
                    if (!paqCod.isEmpty()) {
                        packageParentCodes.add(paqCod);
                        // Example: parent "P1" and base "B1", where isValidCode accepts "P1" and
                        // rejects "B1". This adds "B1" -> "P1", and the main loop will then import
                        // product B1 under code P1.
                        if (!baseCod.isEmpty() && GtinValidator.isValidCode(paqCod) && !GtinValidator.isValidCode(baseCod)) {
                            packageBaseToParent.putIfAbsent(baseCod, paqCod);
                        }
                    }
                }
            } catch (Exception ex) {
                // Fallback a Artículos o ignorar si no existe
                String skipSqlArt = "SELECT " +
                                 "P_PAQ.CODIGO AS PAQ_COD, " +
                                 "P_BASE.CODIGO AS BASE_COD " +
                                 "FROM ARTICULO_COMPONENTES PP " +
                                 "JOIN PRODUCTOS P_PAQ ON PP.PRODUCTO_PADRE_ID = P_PAQ.ID " +
                                 "JOIN PRODUCTOS P_BASE ON PP.PRODUCTO_HIJO_ID = P_BASE.ID " +
                                 "WHERE P_PAQ.ELIMINADO_EN IS NULL";
                // Runs only when the PRODUCTO_COMPONENTES query throws. It reads the same pairs
                // from ARTICULO_COMPONENTES, and its own failure is ignored, leaving both
                // collections empty.
                try (Statement skipStmt2 = conn.createStatement(); ResultSet skipRs2 = skipStmt2.executeQuery(skipSqlArt)) {
                    while (skipRs2.next()) {
                        String paqCodRaw = skipRs2.getString("PAQ_COD");
                        String baseCodRaw = skipRs2.getString("BASE_COD");
                        String paqCod = AppUtils.cleanCode(paqCodRaw);
                        String baseCod = AppUtils.cleanCode(baseCodRaw);
                        if (!paqCod.isEmpty()) {
                            packageParentCodes.add(paqCod);
                            if (!baseCod.isEmpty() && GtinValidator.isValidCode(paqCod) && !GtinValidator.isValidCode(baseCod)) {
                                packageBaseToParent.putIfAbsent(baseCod, paqCod);
                            }
                        }
                    }
                } catch (Exception ex2) {}
            }
        } catch (Exception ex) {}

        // Maps the cleaned product code to its trimmed CFDI product and unit keys, with NULL
        // turned into an empty string. Only the product key is later written to
        // producto.clave_sat.
        java.util.HashMap<String, String[]> cfdiMap = new java.util.HashMap<>();
        try {
            String cfdiSql = "SELECT PRODUCTO_CODIGO, CLAVEPRODSERV, CLAVEUNIDADMEDIDA FROM PRODUCTOS_CFDI";
            try (Statement s = conn.createStatement();
                 ResultSet rcf = s.executeQuery(cfdiSql)) {
                while (rcf.next()) {
                    String prodCod = rcf.getString("PRODUCTO_CODIGO");
                    String clave = rcf.getString("CLAVEPRODSERV");
                    String uni = rcf.getString("CLAVEUNIDADMEDIDA");
                    if (prodCod != null && !prodCod.trim().isEmpty()) {
                        cfdiMap.put(AppUtils.cleanCode(prodCod), new String[]{clave != null ? clave.trim() : "", uni != null ? uni.trim() : ""});
                    }
                }
            }
        } catch (Exception cfdiEx) {
        }

        // This Statement and its ResultSet are not in try-with-resources because the ResultSet may
        // come from any of the fallback queries. Both are closed in the finally block at the end
        // of the method.
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        try {
            // The fallback queries have no ULTIMA_COMPRA, ULTIMA_VENTA or DINVENTARIO_NEW columns.
            // The per-column try blocks below absorb those errors, so products still import, with
            // empty dates and stock taken from DINVENTARIO.
            rs = runRsQueryFallbacks(stmt, sql);
            while (rs.next()) {
                String codigo = rs.getString("CODIGO");
                String descripcion = rs.getString("DESCRIPCION");
                boolean eliminado = false;
                try {
                    // A product counts as deleted when ELIMINADO_EN is not NULL. If the column is
                    // missing, every product counts as live.
                    eliminado = rs.getTimestamp("ELIMINADO_EN") != null || rs.getObject("ELIMINADO_EN") != null;
                } catch (Exception ignored) {}
                boolean visibleProd = !eliminado;

                String actualCode = AppUtils.cleanCode(codigo);
                // Deleted codes have a trailing suffix of 4 to 10 letters or digits removed.
                // Example: "ABC123-X9K2" becomes "ABC123", while "ABC-12" is kept because "12" has
                // only two characters. The idx > 0 check keeps a leading hyphen from producing an
                // empty code.
                if (eliminado && actualCode.contains("-")) {
                    int idx = actualCode.lastIndexOf('-');
                    if (idx > 0) {
                        String suffix = actualCode.substring(idx + 1);
                        if (suffix.matches("^[A-Za-z0-9]{4,10}$")) {
                            actualCode = actualCode.substring(0, idx).trim();
                        }
                    }
                }

                // Rows with an empty cleaned code or a blank description are skipped before
                // anything is written for them.
                if (actualCode.isEmpty() || descripcion == null || descripcion.trim().isEmpty()) {
                    continue;
                }
                String descNorm = AppUtils.removeAccents(descripcion.trim()).toUpperCase();

                // A deleted package parent is not imported. Hidden local products with its code
                // are removed, so leftover copies from earlier runs disappear.
                if (eliminado && packageParentCodes.contains(actualCode)) {
                    db.executeStatement("DELETE FROM producto WHERE codigo_barras = '" + actualCode.replace("'", "''") + "' AND visible = 0");
                    continue;
                }

                String baseCodeToCheck = null;
                // A live base product that has a valid-code package parent is imported under the
                // parent's code, and baseCodeToCheck keeps the original code. Hidden rows already
                // holding the parent code are deleted first so that the lookup below cannot match
                // them.
                if (!eliminado && packageBaseToParent.containsKey(actualCode)) {
                    baseCodeToCheck = actualCode;
                    actualCode = packageBaseToParent.get(actualCode);
                    // Borrar código basura existente del paquete
                    db.executeStatement("DELETE FROM producto WHERE codigo_barras = '" + actualCode.replace("'", "''") + "' AND visible = 0");
                }

                // Re-validar si el producto ya existe en nuestra base local por código de barras principal o por su tabla de códigos asociados
                ArrayList<String[]> check = db.selectByColumn("producto", "codigo_barras", actualCode);
                // Local lookup order: main code by actualCode, main code by the base code, alias
                // table by actualCode, then alias table by the base code. The first match found is
                // used.
                if (check.isEmpty() && baseCodeToCheck != null) {
                    check = db.selectByColumn("producto", "codigo_barras", baseCodeToCheck);
                }
                if (check.isEmpty()) {
                    ArrayList<String[]> aliasCheck = db.queryRowsWithParams("SELECT id_producto FROM producto_codigos WHERE codigo = '" + actualCode.replace("'", "''") + "'", null);
                    if (!aliasCheck.isEmpty() && aliasCheck.get(0)[0] != null) {
                        check = db.selectByColumn("producto", "id", aliasCheck.get(0)[0]);
                    }
                }
                if (check.isEmpty() && baseCodeToCheck != null) {
                    ArrayList<String[]> aliasCheck = db.queryRowsWithParams("SELECT id_producto FROM producto_codigos WHERE codigo = '" + baseCodeToCheck.replace("'", "''") + "'", null);
                    if (!aliasCheck.isEmpty() && aliasCheck.get(0)[0] != null) {
                        check = db.selectByColumn("producto", "id", aliasCheck.get(0)[0]);
                    }
                }

                // A deleted source product whose code already exists locally is skipped. This
                // keeps it from hiding or overwriting the live product imported earlier in this
                // run, which the ORDER BY guarantees.
                if (eliminado && !check.isEmpty()) {
                    continue;
                }

                String ultimaCompraStr = "";
                try {
                    java.sql.Timestamp tsCompra = rs.getTimestamp("ULTIMA_COMPRA");
                    if (tsCompra != null) {
                        // Dates are formatted as "yyyy-MM-dd HH:mm:ss" text. A NULL date or a
                        // missing column leaves the string empty.
                        java.text.SimpleDateFormat sdfData = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        ultimaCompraStr = sdfData.format(tsCompra);
                    }
                } catch (Exception ignored) {}
                
                String ultimaVentaStr = "";
                try {
                    java.sql.Timestamp tsVenta = rs.getTimestamp("ULTIMA_VENTA");
                    if (tsVenta != null) {
                        java.text.SimpleDateFormat sdfData = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        ultimaVentaStr = sdfData.format(tsVenta);
                    }
                } catch (Exception ignored) {}

                // Cost falls back to 1.0 when PCOSTO is missing, zero or negative. For example, a
                // PCOSTO of 0 becomes 1.0. This floor feeds the purchase price, the utility
                // calculations and, later, the package costs.
                float costo = 1.0f;
                try {
                    costo = rs.getFloat("PCOSTO");
                } catch (Exception ex) {}
                if (costo <= 0) costo = 1.0f;

                // Without the balances table, stock comes from DINVENTARIO. With it, the summed
                // DINVENTARIO_NEW wins, and wasNull, checked right after that read, falls back to
                // DINVENTARIO when the product has no balance rows. If DINVENTARIO_NEW is missing
                // because a fallback query ran, DINVENTARIO is read as well.
                float existencia = 0.0f;
                try {
                    if (!hasInventarioBalances) {
                        existencia = rs.getFloat("DINVENTARIO");
                    } else {
                        existencia = rs.getFloat("DINVENTARIO_NEW");
                        if (rs.wasNull()) {
                            existencia = rs.getFloat("DINVENTARIO");
                        }
                    }
                } catch (Exception ex) {
                    try {
                        existencia = rs.getFloat("DINVENTARIO");
                    } catch (Exception ex2) {}
                }

                String deptStr = "";
                try {
                    deptStr = rs.getString("DEPT");
                } catch (Exception ex) {}

                float precioVentaBase = 0.0f;
                try {
                    // PFINAL is preferred. PVENTA is used when PFINAL is 0 or less, or when the
                    // column is missing. The wholesale price below follows the same rule with
                    // PMAYOREOFINAL and MAYOREO.
                    precioVentaBase = rs.getFloat("PFINAL");
                    if (precioVentaBase <= 0) {
                        precioVentaBase = rs.getFloat("PVENTA");
                    }
                } catch (Exception ex) {
                    try {
                        precioVentaBase = rs.getFloat("PVENTA");
                    } catch (Exception ex2) {}
                }

                float mayoreoBase = 0.0f;
                try {
                    mayoreoBase = rs.getFloat("PMAYOREOFINAL");
                    if (mayoreoBase <= 0) {
                        mayoreoBase = rs.getFloat("MAYOREO");
                    }
                } catch (Exception ex) {
                    try {
                        mayoreoBase = rs.getFloat("MAYOREO");
                    } catch (Exception ex2) {}
                }

                // Identificar la clasificación (departamento) en nuestro POS
                int claseId = 1; // Por defecto 1
                // Unmatched or NULL departments keep class 1.
                if (deptStr != null && deptMap.containsKey(deptStr)) {
                    claseId = deptMap.get(deptStr).intValue();
                }

                // Decides the bulk flag from whichever sale-unit columns the row has; see
                // esProductoGranel.
                boolean esGranel = esProductoGranel(rs);

                boolean isServicio = false;
                try {
                    // The product is marked as a service only for an explicit false-like
                    // USA_INVENTARIO value. A NULL or missing column leaves it as an inventoried
                    // item.
                    String usaInv = rs.getString("USA_INVENTARIO");
                    if (usaInv != null) {
                        usaInv = usaInv.trim().toLowerCase();
                        if (usaInv.equals("f") || usaInv.equals("0") || usaInv.equals("n") || usaInv.equals("false")) {
                            isServicio = true;
                        }
                    }
                } catch (Exception ignored) {}

                // Bulk products always use "KG". Others use the caller's unit, or "PIEZA" when
                // that is null or empty. The same string keys the purchase price row, the base
                // sale presentation and the "<unit> MAYOREO" presentation, so changing it changes
                // which existing rows get matched.
                String tipoCompra = esGranel ? "KG" : (unidadPredeterminada != null && !unidadPredeterminada.isEmpty() ? unidadPredeterminada : "PIEZA");

                // Stock limits default to 5 and 10. Source values replace them only when positive.
                float minInv = 5.0f;
                try {
                    float min = rs.getFloat("DINVMINIMO");
                    if (min > 0) minInv = min;
                } catch (Exception ex) {}

                float maxInv = 10.0f;
                try {
                    float max = rs.getFloat("DINVMAXIMO");
                    if (max > 0) maxInv = max;
                } catch (Exception ex) {}

                String ubicacion = "";
                try {
                    String u = rs.getString("UBICACION");
                    if (u != null) ubicacion = u.trim();
                } catch (Exception ex) {}

                // The SAT key is looked up by the final code. For a base product moved under its
                // parent's code, the parent's CFDI entry is the one used.
                String claveSat = "";
                if (cfdiMap.containsKey(actualCode)) {
                    String[] cfdiInfo = cfdiMap.get(actualCode);
                    if (cfdiInfo != null && cfdiInfo.length > 0 && cfdiInfo[0] != null) {
                        claveSat = cfdiInfo[0].trim();
                    }
                }

                int prodId;
                if (check.isEmpty()) {
                    // Insertar producto nuevo
                    Producto p = new Producto(
                            actualCode, "", new Marca(1, "SIN MARCA"), new Classification(claseId, ""), 
                            descNorm, existencia, costo, minInv, false, "", esGranel, maxInv, 
                            AppUtils.currentDate(), false, visibleProd, false, 0, false, isServicio, false, false, false, 1,
                            ultimaVentaStr, ultimaCompraStr, false, false, 0.0f, claveSat, ubicacion,
                            0.0f, "", false, 0, 0, 0, 0, 0, 0, 0, false
                    );
                    // New products get brand 1 "SIN MARCA", the mapped class and the normalized
                    // description. The constructor takes many positional arguments, so any change
                    // to its parameter order must be matched here. insert returns the id used for
                    // prices and aliases below.
                    prodId = p.insert();
                } else {
                    // Existing products keep their description, brand and class. Only the fields
                    // in the UPDATE further down and the prices are refreshed.
                    prodId = Integer.parseInt(check.get(0)[0]);
                    if (baseCodeToCheck != null) {
                        // The product is moved to the package parent's code; its old base code is
                        // added as an alias below.
                        db.executeStatement("UPDATE producto SET codigo_barras = '" + actualCode.replace("'", "''") + "' WHERE id = " + prodId);
                    } else {
                        String currentCode = null;
                        ArrayList<String[]> cRow = db.queryRowsWithParams("SELECT codigo_barras FROM producto WHERE id = " + prodId, null);
                        if (!cRow.isEmpty() && cRow.get(0)[0] != null) {
                            currentCode = cRow.get(0)[0].trim();
                        }
                        if (currentCode != null && !currentCode.equals(actualCode)) {
                            // A different source code replaces the local main code only when
                            // GtinValidator rejects the local code and accepts the source code.
                            // The matching alias row is then deleted so the code is not stored
                            // twice.
                            if (!GtinValidator.isValidCode(currentCode) && GtinValidator.isValidCode(actualCode)) {
                                db.executeStatement("UPDATE producto SET codigo_barras = '" + actualCode.replace("'", "''") + "' WHERE id = " + prodId);
                                // Quitar el nuevo código principal de la tabla de alias para evitar duplicados
                                db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + prodId + " AND codigo = '" + actualCode.replace("'", "''") + "'");
                            }
                        }
                    }
                    // Actualizar existencia, físico (min/max), sat y fechas
                    String dateUpdates = "";
                    // Dates are added to the UPDATE only when the source has them, so an empty
                    // source date never clears a date stored locally.
                    if (!ultimaCompraStr.isEmpty()) {
                        dateUpdates += ", fecha_compra = '" + ultimaCompraStr + "'";
                    }
                    if (!ultimaVentaStr.isEmpty()) {
                        dateUpdates += ", fecha_venta = '" + ultimaVentaStr + "'";
                    }
                    db.executeStatement("UPDATE producto SET existencia = " + existencia + ", existencia_minima = " + minInv + ", existencia_maxima = " + maxInv + ", clave_sat = '" + claveSat.replace("'", "''") + "', ubicacion = '" + ubicacion.replace("'", "''") + "', granel = " + (esGranel ? 1 : 0) + ", is_servicio = " + (isServicio ? 1 : 0) + ", visible = " + (visibleProd ? 1 : 0) + dateUpdates + " WHERE id = " + prodId);
                }

                // Price and alias work is skipped when no positive product id was obtained.
                if (prodId > 0) {
                    // Registrar código de paquete en tabla de alias, si se convirtió a BASE, y actualizar has_codigo
                    if (baseCodeToCheck != null) {
                        // The parent code is now the main code, so it is removed from the aliases.
                        // The base code is stored as an alias with quantity 1 and not read by
                        // quantity, so scanning it still finds one unit of this product.
                        db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + prodId + " AND codigo = '" + actualCode.replace("'", "''") + "'");
                        ArrayList<String[]> aExists = db.queryRowsWithParams("SELECT 1 FROM producto_codigos WHERE id_producto = " + prodId + " AND codigo = '" + baseCodeToCheck.replace("'", "''") + "'", null);
                        if (aExists.isEmpty()) {
                            db.executeStatement("INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (" + prodId + ", '" + baseCodeToCheck.replace("'", "''") + "', 1, 0)");
                        }
                        db.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + prodId);
                    }

                    // Importar Precio de Compra
                    ArrayList<String[]> compraCheck = db.selectByColumn("precio_compra", "id_producto", prodId + "");
                    // Inserts one purchase price row at orden 1 with quantity 1. When rows exist,
                    // the UPDATE filters only by product, so every purchase price row of the
                    // product gets this cost and unit.
                    if (compraCheck.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(prodId, 1, tipoCompra, costo, 1.0f, 0.0f, 0.0f, 0.0f);
                        pc.insert();
                    } else {
                        db.executeStatement("UPDATE precio_compra SET precio = " + costo + ", tipo = '" + tipoCompra.replace("'", "''") + "' WHERE id_producto = " + prodId);
                    }

                    // Importar Precio de Venta Base
                    if (precioVentaBase > 0) {
                        // The base sale price is written only when positive, and it lives at orden
                        // 1. Its utility is computed from price, a quantity of 1 and cost.
                        float util = api.ProductCache.calculateUtility(precioVentaBase, 1.0f, costo);
                        ArrayList<String[]> ventaCheck = db.queryRowsWithParams("SELECT id FROM precio_venta WHERE id_producto = " + prodId + " AND orden = 1", null);
                        if (ventaCheck.isEmpty()) {
                            ProductoPresentacion pv = new ProductoPresentacion(prodId, 1, tipoCompra, precioVentaBase, 1.0f, false, false, util);
                            pv.insert();
                        } else {
                            db.executeStatement("UPDATE precio_venta SET precio = " + precioVentaBase + ", utilidad = " + util + ", tipo = '" + tipoCompra.replace("'", "''") + "' WHERE id = " + ventaCheck.get(0)[0]);
                        }
                    }

                    // Importar Precio Mayoreo (Como una presentación extra adicional en el POS)
                    if (mayoreoBase > 0 && mayoreoBase != precioVentaBase) {
                        // Wholesale becomes an extra presentation at orden 2 named after the unit,
                        // for example "PIEZA MAYOREO". It is stored only when positive and
                        // different from the base price; otherwise the else branch deletes it.
                        float utilMayoreo = api.ProductCache.calculateUtility(mayoreoBase, 1.0f, costo);
                        String tipoMayoreo = tipoCompra + " MAYOREO";
                        ArrayList<String[]> mayoCheck = db.queryRowsWithParams("SELECT * FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'", null);
                        if (mayoCheck.isEmpty()) {
                            ProductoPresentacion pvMayoreo = new ProductoPresentacion(prodId, 2, tipoMayoreo, mayoreoBase, 1.0f, false, false, utilMayoreo);
                            pvMayoreo.insert();
                        } else {
                            db.executeStatement("UPDATE precio_venta SET precio = " + mayoreoBase + ", utilidad = " + utilMayoreo + " WHERE id_producto = " + prodId + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'");
                        }
                    } else {
                        // Limpiar presentación de mayoreo si previamente existía pero ya no es válida
                        String tipoMayoreo = tipoCompra + " MAYOREO";
                        // Removes a wholesale presentation left by an earlier run when the source
                        // no longer has a separate wholesale price. Only the name built from the
                        // current unit is matched.
                        db.executeStatement("DELETE FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '" + tipoMayoreo.replace("'", "''") + "'");
                    }
                }
            }

            // Importar Paquetes en bucle separado para garantizar que todos los sub-productos ya están importados (fase 2)
            String sqlPqts = "SELECT PP.CANTIDAD, P_PAQ.CODIGO AS PAQUETE_CODIGO, P_PAQ.PFINAL AS PAQUETE_PFINAL, P_PAQ.PVENTA AS PAQUETE_PVENTA, " +
                             "P_BASE.CODIGO AS BASE_CODIGO " +
                             "FROM PRODUCTO_COMPONENTES PP " +
                             "JOIN PRODUCTOS P_PAQ ON PP.PRODUCTO_PADRE_ID = P_PAQ.ID " +
                             "JOIN PRODUCTOS P_BASE ON PP.PRODUCTO_HIJO_ID = P_BASE.ID";
            // Packages are handled after the main loop so that every base product already exists
            // locally. Any SQLException from the helper, including one raised partway through
            // after some writes, triggers the run against ARTICULO_COMPONENTES.
            try {
                importarPaquetesComponentes(conn, db, sqlPqts);
            } catch (Exception ex) {
                // Fallback a Articulos o ignorar
                String sqlPqtsArt = "SELECT PP.CANTIDAD, P_PAQ.CODIGO AS PAQUETE_CODIGO, P_PAQ.PFINAL AS PAQUETE_PFINAL, P_PAQ.PVENTA AS PAQUETE_PVENTA, " +
                                 "P_BASE.CODIGO AS BASE_CODIGO " +
                                 "FROM ARTICULO_COMPONENTES PP " +
                                 "JOIN PRODUCTOS P_PAQ ON PP.PRODUCTO_PADRE_ID = P_PAQ.ID " +
                                 "JOIN PRODUCTOS P_BASE ON PP.PRODUCTO_HIJO_ID = P_BASE.ID";
                try {
                    importarPaquetesComponentes(conn, db, sqlPqtsArt);
                } catch (Exception ex2) {}
            }

            // Importar Promociones por Cantidad (Desde PROMOCIONES_POR_CANTIDAD)
            try {
                // The price with taxes is preferred, with PRECIO as the fallback. Rows with an
                // empty code, a quantity of 0 or less, or a price of 0 or less are skipped.
                String promosSql = "SELECT " +
                                   "P.PRODUCTO_CODIGO, " +
                                   "P.DESDE AS CANTIDAD, " +
                                   "P.PRECIO_PROMOCION_CON_IMPUESTOS AS PRECIO_CON_IMP, " +
                                   "P.PRECIO_PROMOCION AS PRECIO " +
                                   "FROM PROMOCIONES_POR_CANTIDAD P";
                try (Statement promoStmt = conn.createStatement();
                     ResultSet promoRs = promoStmt.executeQuery(promosSql)) {
                    while (promoRs.next()) {
                        float cantDesde = promoRs.getFloat("CANTIDAD");
                        float precioPromo = promoRs.getFloat("PRECIO_CON_IMP");
                        if (precioPromo <= 0) {
                            precioPromo = promoRs.getFloat("PRECIO");
                        }
                        String paqCod = promoRs.getString("PRODUCTO_CODIGO");
                        paqCod = AppUtils.cleanCode(paqCod);
                        if (paqCod.isEmpty() || cantDesde <= 0 || precioPromo <= 0) {
                            continue;
                        }
                        // Whole quantities print without decimals: 6.0 gives "PROMOCION/6", and
                        // 2.5 gives "PROMOCION/2.5". This name is the key used to find the
                        // promotion again on later runs.
                        String cantStr = (cantDesde == (long) cantDesde) ? String.format("%d", (long) cantDesde) : String.format("%s", cantDesde);
                        String tipoPromo = "PROMOCION/" + cantStr;

                        // Products are found by main code, then through the alias table.
                        // Promotions for products that were never imported are dropped.
                        ArrayList<String[]> baseCheck = db.selectByColumn("producto", "codigo_barras", paqCod);
                        if (baseCheck.isEmpty()) {
                            ArrayList<String[]> aliasCheck = db.queryRowsWithParams("SELECT id_producto FROM producto_codigos WHERE codigo = '" + paqCod.replace("'", "''") + "'", null);
                            if (!aliasCheck.isEmpty() && aliasCheck.get(0)[0] != null) {
                                baseCheck = db.selectByColumn("producto", "id", aliasCheck.get(0)[0]);
                            }
                        }

                        if (!baseCheck.isEmpty()) {
                            int baseId = Integer.parseInt(baseCheck.get(0)[0]);
                            ArrayList<String[]> promoCheck = db.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = " + baseId + " AND tipo = '" + tipoPromo + "'", null);
                            if (promoCheck.isEmpty()) {
                                // A new promotion goes after the product's highest orden. Example:
                                // a product with rows at orden 1 and 2 gets orden 3. When MAX
                                // returns NULL or cannot be parsed, the default of 3 gives orden
                                // 4.
                                int maxOrden = 3;
                                ArrayList<String[]> maxOrdenCheck = db.queryRowsWithParams("SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + baseId, null);
                                if (!maxOrdenCheck.isEmpty() && maxOrdenCheck.get(0)[0] != null) {
                                    try { maxOrden = Integer.parseInt(maxOrdenCheck.get(0)[0]); } catch (Exception exE) {}
                                }
                                ProductoPresentacion pvProm = new ProductoPresentacion(baseId, maxOrden + 1, tipoPromo, precioPromo, cantDesde, false, false, 0.0f);
                                pvProm.insert();
                            } else {
                                // Existing promotions get their price and quantity refreshed,
                                // while the orden stays as it was.
                                db.executeStatement("UPDATE precio_venta SET precio = " + precioPromo + ", cantidad = " + cantDesde + " WHERE id_producto = " + baseId + " AND tipo = '" + tipoPromo + "'");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Silenciar para evitar fallos
            }

        } catch (Exception ex) {
            // Errors from the main product query or loop are logged and rethrown. Products
            // imported before the error stay in place, and the finally block closes the main
            // Statement and ResultSet.
            Logger.getLogger(ImportadorEleventa.class.getName()).log(java.util.logging.Level.WARNING, "Error al importar productos", ex);
            throw new Exception("Error al leer la tabla ARTICULOS. Verifica si la tabla existe en Eleventa.", ex);
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception ex) {}
            try { if (stmt != null) stmt.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Turns each package-to-component row into a "PAQUETE/n" sale presentation, a package purchase
     * price and scanning aliases on the base product. Utilities are recalculated once after the
     * loop; an exception that leaves the loop propagates to the caller and skips that
     * recalculation.
     */
    private static void importarPaquetesComponentes(Connection conn, DatabaseConnectionManager db, String sqlPqts) throws SQLException {
        try (Statement stmtPqts = conn.createStatement(); ResultSet rsPqts = stmtPqts.executeQuery(sqlPqts)) {
            while (rsPqts.next()) {
                float cantidadPqt = rsPqts.getFloat("CANTIDAD");
                String rawPaqCodPqt = rsPqts.getString("PAQUETE_CODIGO");
                
                // The package price is PFINAL, or PVENTA when PFINAL is 0 or less.
                float precioPqt = rsPqts.getFloat("PAQUETE_PFINAL");
                if (precioPqt <= 0) {
                    precioPqt = rsPqts.getFloat("PAQUETE_PVENTA");
                }
                String rawBaseCodePqt = rsPqts.getString("BASE_CODIGO");

                String baseCodePqt = AppUtils.cleanCode(rawBaseCodePqt);
                if (baseCodePqt.isEmpty()) {
                    continue;
                }

                // Example: CANTIDAD 12.0 gives "PAQUETE/12", and 2.5 gives "PAQUETE/2.5".
                String cantStr = (cantidadPqt == (long) cantidadPqt) ? String.format("%d", (long) cantidadPqt) : String.format("%s", cantidadPqt);
                String tipoPqt = "PAQUETE/" + cantStr;

                // The base product is found by base code, then by base-code alias, then by the
                // package code as main code. The last case covers bases that importarProductos
                // moved under their parent's code.
                ArrayList<String[]> baseCheck = db.selectByColumn("producto", "codigo_barras", baseCodePqt);
                if (baseCheck.isEmpty()) {
                    ArrayList<String[]> aliasCheck = db.queryRowsWithParams("SELECT id_producto FROM producto_codigos WHERE codigo = '" + baseCodePqt.replace("'", "''") + "'", null);
                    if (!aliasCheck.isEmpty() && aliasCheck.get(0)[0] != null) {
                        baseCheck = db.selectByColumn("producto", "id", aliasCheck.get(0)[0]);
                    }
                }

                if (baseCheck.isEmpty() && rawPaqCodPqt != null) {
                    String paqCodePqt = AppUtils.cleanCode(rawPaqCodPqt);
                    baseCheck = db.selectByColumn("producto", "codigo_barras", paqCodePqt);
                }

                if (!baseCheck.isEmpty()) {
                    int baseId = Integer.parseInt(baseCheck.get(0)[0]);
                    // Actualizar la presentación en la tabla normal de presentaciones
                    ArrayList<String[]> pvCheck = db.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = " + baseId + " AND tipo = '" + tipoPqt.replace("'", "''") + "'", null);
                    if (pvCheck.isEmpty()) {
                        ArrayList<String[]> tipoCheck = db.queryRowsWithParams("SELECT id, orden FROM precio_venta WHERE id_producto = " + baseId + " AND (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo = 'PRESENTACION/" + cantStr + "')", null);
                        if (!tipoCheck.isEmpty()) {
                            db.executeStatement("UPDATE precio_venta SET tipo = '" + tipoPqt.replace("'", "''") + "', precio = " + precioPqt + ", cantidad = " + cantidadPqt + " WHERE id = " + tipoCheck.get(0)[0]);
                        } else {
                            int maxOrden = 2;
                            ArrayList<String[]> maxOrdenCheck = db.queryRowsWithParams("SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + baseId, null);
                            if (!maxOrdenCheck.isEmpty() && maxOrdenCheck.get(0)[0] != null) {
                                try { maxOrden = Integer.parseInt(maxOrdenCheck.get(0)[0]); } catch (Exception exE) {}
                            }
                            ProductoPresentacion pvPqt = new ProductoPresentacion(baseId, maxOrden + 1, tipoPqt, precioPqt, cantidadPqt, false, false, 0.0f);
                            pvPqt.insert();
                        }
                    } else {
                        db.executeStatement("UPDATE precio_venta SET precio = " + precioPqt + ", cantidad = " + cantidadPqt + " WHERE id_producto = " + baseId + " AND tipo = '" + tipoPqt.replace("'", "''") + "'");
                    }
                    
                    // Registrar el tipo de compra del paquete en precio_compra: costo base por la cantidad del paquete
                    float costoBase = 1.0f;
                    // The base cost comes from producto.precio_compra. A NULL, unparsable or
                    // non-positive value becomes 1.0.
                    ArrayList<String[]> pcBaseInfo = db.queryRowsWithParams("SELECT precio_compra FROM producto WHERE id = " + baseId, null);
                    if (!pcBaseInfo.isEmpty() && pcBaseInfo.get(0)[0] != null) {
                        try {
                            costoBase = Float.parseFloat(pcBaseInfo.get(0)[0]);
                        } catch (Exception exE) {}
                    }
                    if (costoBase <= 0) {
                        costoBase = 1.0f;
                    }
                    // The package cost is rounded to a whole number. Example: 12.35 × 12 = 148.2
                    // gives 148, and the default cost of 1.0 with a package of 6 gives 6.
                    float costoCalculado = Math.round(costoBase * cantidadPqt);

                    // Borrar tipos de compra heredados (PIEZA o paquetes viejos) distintos al actual para evitar duplicidad al cambiar
                    db.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + baseId + " AND tipo IN ('PIEZA', 'PQUETE', 'PQTE', 'PAQUETE', 'PAQ') AND tipo != '" + tipoPqt.replace("'", "''") + "'");
                    // The DELETE just above removes the product's "PIEZA" and legacy package
                    // purchase rows, including the "PIEZA" row importarProductos created. A base
                    // unit of PIEZA with a 12-pack therefore ends up with a single "PAQUETE/12"
                    // purchase row at quantity 12. Rows named after other units are kept.
                    ArrayList<String[]> pcCheck = db.queryRowsWithParams("SELECT id FROM precio_compra WHERE id_producto = " + baseId + " AND tipo = '" + tipoPqt.replace("'", "''") + "'", null);
                    if (pcCheck.isEmpty()) {
                        PrecioCompra pcPaqV2 = new PrecioCompra(baseId, 1, tipoPqt, costoCalculado, cantidadPqt, 0.0f, 0.0f, 0.0f);
                        pcPaqV2.insert();
                    } else {
                        db.executeStatement("UPDATE precio_compra SET precio = " + costoCalculado + ", cantidad = " + cantidadPqt + " WHERE id = " + pcCheck.get(0)[0]);
                    }

                    // También registrarlo en las tablas de alias de código (puente) como soporte al escanear
                    if (rawPaqCodPqt != null && !rawPaqCodPqt.trim().isEmpty()) {
                        // Aliases are managed only when the cleaned package code is non-empty and
                        // different from the base code.
                        String paqCodePqt = AppUtils.cleanCode(rawPaqCodPqt);
                        if (!paqCodePqt.isEmpty() && !paqCodePqt.equals(baseCodePqt)) {
                            
                            // Leer el código actual real de la base de datos para respetar el código válido original si existe
                            String actualCodigoBarras = "";
                            // The main code is re-read from the database because importarProductos
                            // or an earlier row of this loop may already have changed it.
                            ArrayList<String[]> codResult = db.queryRowsWithParams("SELECT codigo_barras FROM producto WHERE id = " + baseId, null);
                            if (!codResult.isEmpty() && codResult.get(0)[0] != null) {
                                actualCodigoBarras = codResult.get(0)[0].trim();
                            }
                            
                            boolean newIsUPC = GtinValidator.isValidCode(paqCodePqt);
                            boolean oldIsUPC = GtinValidator.isValidCode(actualCodigoBarras);

                            // When the package code passes the validator and the current main code
                            // does not, the product takes the package code as its main code.
                            // Hidden duplicates with that code are deleted, it is removed from the
                            // aliases, and the base code is kept as a single-unit alias.
                            if (newIsUPC && !oldIsUPC) {
                                // UPGRADE: Eliminar productos duplicados inactivos con este mismo paqCodePqt UPC
                                db.executeStatement("DELETE FROM producto WHERE codigo_barras = '" + paqCodePqt.replace("'", "''") + "' AND visible = 0 AND id <> " + baseId);
                                
                                // Actualizar el producto actual directamente al código UPC
                                db.executeStatement("UPDATE producto SET codigo_barras = '" + paqCodePqt.replace("'", "''") + "', has_codigo = 1 WHERE id = " + baseId);
                                
                                // Asegurarse que no exista como alias duplicado
                                db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + baseId + " AND codigo = '" + paqCodePqt.replace("'", "''") + "'");
                                
                                // The base code is added as a quantity-1 alias only when missing,
                                // so repeated runs do not stack rows.
                                ArrayList<String[]> exDefaultCheck = db.queryRowsWithParams("SELECT 1 FROM producto_codigos WHERE id_producto = " + baseId + " AND codigo = '" + baseCodePqt.replace("'", "''") + "'", null);
                                if (exDefaultCheck.isEmpty()) {
                                    db.executeStatement("INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (" + baseId + ", '" + baseCodePqt.replace("'", "''") + "', 1, 0)");
                                }
                                db.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + baseId);
                            } else {
                                // If the package code is already the main code, no alias is
                                // written, which avoids keeping the same code in both places.
                                if (paqCodePqt.equals(actualCodigoBarras)) {
                                    // El código del paquete ya es el principal, no insertarlo en alias
                                } else {
                                    // Limpiar cualquier alias viejo con el código default del paquete
                                    db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + baseId + " AND codigo = '" + baseCodePqt.replace("'", "''") + "'");
                                    
                                    // Otherwise the base-code alias is removed, and the package
                                    // code is inserted or updated as an alias read by quantity.
                                    // The quantity is cast to int, so a package of 2.5 is stored
                                    // as 2.
                                    ArrayList<String[]> exCheck = db.queryRowsWithParams("SELECT * FROM producto_codigos WHERE id_producto = " + baseId + " AND codigo = '" + paqCodePqt.replace("'", "''") + "'", null);
                                    if (exCheck.isEmpty()) {
                                        db.executeStatement("INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (" + baseId + ", '" + paqCodePqt.replace("'", "''") + "', " + (int) cantidadPqt + ", 1)");
                                        db.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + baseId);
                                    } else {
                                        db.executeStatement("UPDATE producto_codigos SET cantidad = " + (int) cantidadPqt + ", read_by_cantidad = 1 WHERE id_producto = " + baseId + " AND codigo = '" + paqCodePqt.replace("'", "''") + "'");
                                        db.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + baseId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Recalcular utilidades al finalizar la importación de paquetes
        api.ProductCache.recalculateUtilities(db);
    }

    /**
     * Walks every product that has aliases and whose main code fails GtinValidator. It promotes
     * the first alias that has quantity 1, is not read by quantity, passes the validator and is
     * not another product's main code. The old main code becomes an alias.
     */
    public static void aplicarCodigosBarrasValidos(DatabaseConnectionManager db) {
        try {
            ArrayList<String[]> rows = db.queryRowsWithParams(
                "SELECT DISTINCT p.id, p.codigo_barras FROM producto p " +
                "JOIN producto_codigos pc ON p.id = pc.id_producto",
                null
            );
            boolean modified = false;
            for (String[] row : rows) {
                // Malformed rows, or rows without an id, are skipped.
                if (row == null || row.length < 2 || row[0] == null) continue;
                int productoId = Integer.parseInt(row[0]);
                String currentBarcode = row[1] != null ? row[1].trim() : "";

                // Si el código de barras principal ya es válido, saltar
                if (GtinValidator.isValidCode(currentBarcode)) {
                    // Products whose main code already passes the validator are left untouched.
                    continue;
                }

                // Buscar un alias con código de barras válido en producto_codigos
                ArrayList<String[]> aliases = db.queryRowsWithParams(
                    "SELECT id_producto, codigo, cantidad, read_by_cantidad FROM producto_codigos WHERE id_producto = " + productoId,
                    null
                );
                // Products without aliases are skipped.
                if (aliases.isEmpty()) continue;

                String defaultAlias = null;
                for (String[] aliasRow : aliases) {
                    if (aliasRow == null || aliasRow.length <= 1 || aliasRow[1] == null) {
                        continue;
                    }
                    int quantity = 1;
                    try {
                        if (aliasRow.length > 2 && aliasRow[2] != null) {
                            // The quantity is parsed as a float and cut to an int, so "1.000"
                            // becomes 1. A NULL or unparsable value keeps the default of 1.
                            quantity = (int) Float.parseFloat(aliasRow[2].trim());
                        }
                    } catch (Exception ignored) {
                    }
                    boolean readByQty = false;
                    try {
                        if (aliasRow.length > 3 && aliasRow[3] != null) {
                            readByQty = Integer.parseInt(aliasRow[3].trim()) != 0;
                        }
                    } catch (Exception ignored) {
                    }
                    // Package and quantity aliases are never promoted, so only single-unit codes
                    // can become the main code.
                    if (quantity != 1 || readByQty) {
                        continue;
                    }
                    String code = aliasRow[1].trim();
                    if (!GtinValidator.isValidCode(code)) {
                        continue;
                    }
                    
                    // Validar que ese código válido no pertenezca a OTRO producto para evitar colisiones
                    ArrayList<String[]> match = db.queryRowsWithParams(
                            "SELECT id FROM producto WHERE codigo_barras = '" + code.replace("'", "''") + "' AND id <> " + productoId,
                            null
                    );
                    // The first candidate that no other product uses as its main code is chosen,
                    // and the remaining aliases are not examined.
                    if (match.isEmpty()) {
                        defaultAlias = code;
                        break;
                    }
                }

                // The valid alias becomes the main code, its alias row is removed, and the old
                // code is added as an alias unless it is empty or already present, so scanning the
                // old code keeps working.
                if (defaultAlias != null) {
                    // Retro-consolidar: Establecer el GTIN válido como código principal y mover el código HIBRIDO a alias
                    db.executeStatement("UPDATE producto SET codigo_barras = '" + defaultAlias.replace("'", "''") + "', has_codigo = 1 WHERE id = " + productoId);
                    // Remover el código retroconsolidado de la tabla de alias para evitar redundancia
                    db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + productoId + " AND codigo = '" + defaultAlias.replace("'", "''") + "'");
                    
                    // Registrar el código anterior no válido en la tabla secundaria para que siga pudiendo leerse
                    if (!currentBarcode.isEmpty()) {
                        ArrayList<String[]> aliasCheck = db.queryRowsWithParams("SELECT 1 FROM producto_codigos WHERE id_producto = " + productoId + " AND codigo = '" + currentBarcode.replace("'", "''") + "'", null);
                        if (aliasCheck.isEmpty()) {
                            db.executeStatement("INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (" + productoId + ", '" + currentBarcode.replace("'", "''") + "', 1, 0)");
                        }
                    }
                    modified = true;
                }
            }
            // The product cache is cleared only when at least one product changed.
            if (modified) {
                ProductCache.clear();
            }
        } catch (Exception ex) {
            // A failure is logged and stops the walk. Products switched before the failure keep
            // their new codes.
            java.util.logging.Logger.getLogger(ImportadorEleventa.class.getName()).log(java.util.logging.Level.WARNING, "Error al aplicar switch de códigos de barras válidos", ex);
        }
    }

    /**
     * Checks several possible sale-unit columns in a fixed order and returns true on the first
     * match. Each column is read in its own try, so missing columns are simply passed over. It
     * returns false when nothing matches.
     */
    private static boolean esProductoGranel(ResultSet rs) {
        try {
            String vendidoPor = rs.getString("SE_VENDE_POR");
            if (vendidoPor != null) {
                vendidoPor = vendidoPor.trim().toUpperCase();
                // Text is trimmed and uppercased first. Example: "g" becomes "G" and matches, and
                // "POR KILO" matches because it contains neither prefix but... it matches only
                // through startsWith("KILO") when the text begins with KILO; "A GRANEL" matches
                // through contains("GRANEL").
                if (vendidoPor.equals("G") || vendidoPor.startsWith("GRANEL") || vendidoPor.contains("GRANEL")
                        || vendidoPor.equals("D") || vendidoPor.startsWith("DECIMAL")
                        || vendidoPor.equals("K") || vendidoPor.startsWith("KILO")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String usaDecimales = rs.getString("USA_DECIMALES");
            if (usaDecimales != null) {
                usaDecimales = usaDecimales.trim().toLowerCase();
                // Accepts t, 1, true, s or si after trim and lowercase. Any other text, including
                // "f", falls through to the next column.
                if (usaDecimales.equals("t") || usaDecimales.equals("1") || usaDecimales.equals("true")
                        || usaDecimales.equals("s") || usaDecimales.equals("si")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String usaDecimal = rs.getString("USA_DECIMAL");
            if (usaDecimal != null) {
                usaDecimal = usaDecimal.trim().toLowerCase();
                if (usaDecimal.equals("t") || usaDecimal.equals("1") || usaDecimal.equals("true")
                        || usaDecimal.equals("s") || usaDecimal.equals("si")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String tventa = rs.getString("TVENTA");
            if (tventa != null) {
                tventa = tventa.trim().toUpperCase();
                if (tventa.equals("G") || tventa.startsWith("GRANEL") || tventa.contains("GRANEL")
                        || tventa.equals("D") || tventa.startsWith("DECIMAL")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String tipoVenta = rs.getString("TIPO_VENTA");
            if (tipoVenta != null) {
                tipoVenta = tipoVenta.trim().toUpperCase();
                if (tipoVenta.equals("G") || tipoVenta.startsWith("GRANEL") || tipoVenta.contains("GRANEL")
                        || tipoVenta.equals("D") || tipoVenta.startsWith("DECIMAL")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            String esGranel = rs.getString("ES_GRANEL");
            if (esGranel != null) {
                esGranel = esGranel.trim().toLowerCase();
                if (esGranel.equals("t") || esGranel.equals("1") || esGranel.equals("true")
                        || esGranel.equals("s") || esGranel.equals("si")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        // The unit falls back from UNIDAD_MEDIDA to MEDIDA to UNIDAD when the value is NULL or
        // blank. If reading UNIDAD_MEDIDA itself throws, the outer catch skips the whole block, so
        // MEDIDA and UNIDAD are not tried.
        try {
            String unidad = rs.getString("UNIDAD_MEDIDA");
            if (unidad == null || unidad.trim().isEmpty()) {
                try { unidad = rs.getString("MEDIDA"); } catch (Exception ignored) {}
            }
            if (unidad == null || unidad.trim().isEmpty()) {
                try { unidad = rs.getString("UNIDAD"); } catch (Exception ignored) {}
            }
            if (unidad != null) {
                unidad = unidad.trim().toUpperCase();
                // Weight, volume and length units count as bulk. Example: "kgs" becomes "KGS" and
                // matches, while "PZA" does not.
                if (unidad.equals("KG") || unidad.equals("KGS") || unidad.startsWith("KILO")
                        || unidad.equals("GR") || unidad.startsWith("GRAM")
                        || unidad.equals("LT") || unidad.startsWith("LITR")
                        || unidad.equals("MT") || unidad.startsWith("METR")) {
                    return true;
                }
            }
        } catch (Exception ignored) {}

        return false;
    }
    
    /**
     * Importa las ventas (tickets) desde VENTATICKETS + VENTATICKETS_ARTICULOS,
     * créditos de clientes, abonos y pagos parciales. Mapea a venta/detalle_venta/
     * venta_pagos y actualiza el cliente.saldo (deuda) sincronizando con pendiente.
     */
    public static void importarVentas(Connection conn) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Logger logger = Logger.getLogger(ImportadorEleventa.class.getName());
        logger.info("Iniciando importación de ventas, créditos y abonos de Eleventa...");

        // 1) Mapeo de producto: por código (principal y aliases) y por nombre
        java.util.HashMap<String, Integer> prodByCode = new java.util.HashMap<>();
        java.util.HashMap<String, Integer> prodByName = new java.util.HashMap<>();
        // The fallback product for sale lines with no match is the first product whose description
        // contains VARIOS or GENERICO. If there is none, the lowest id is used, and if the table
        // is empty the value stays 1.
        int varioProdId = 1;
        try {
            ArrayList<String[]> vr = db.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!vr.isEmpty()) varioProdId = Integer.parseInt(vr.get(0)[0]);
            else {
                vr = db.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!vr.isEmpty()) varioProdId = Integer.parseInt(vr.get(0)[0]);
            }
        } catch (Exception ignored) {}

        try {
            // Maps cleaned main codes and then alias codes to product ids. Aliases are added last,
            // so an alias that equals another product's main code wins. Descriptions are only
            // trimmed and uppercased, with accents kept, and a later duplicate description
            // replaces an earlier one.
            ArrayList<String[]> prows = db.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] r : prows) {
                int id = Integer.parseInt(r[0]);
                String cb = r[1]; String desc = r[2];
                if (cb != null && !cb.trim().isEmpty()) prodByCode.put(AppUtils.cleanCode(cb), id);
                if (desc != null && !desc.trim().isEmpty()) prodByName.put(desc.trim().toUpperCase(), id);
            }
            ArrayList<String[]> codeRows = db.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] codeRow : codeRows) {
                int id = Integer.parseInt(codeRow[0]);
                String cod = codeRow[1];
                if (cod != null && !cod.trim().isEmpty()) {
                    prodByCode.put(AppUtils.cleanCode(cod), id);
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Error al cargar catálogo local para mapeo de ventas: " + ex.getMessage());
        }

        // 2) Mapeo de cliente: origen -> destino
        java.util.HashMap<Integer, Integer> clienteMap = new java.util.HashMap<>();
        // El cliente 1 de origen se mapea al cliente 1 local
        clienteMap.put(1, 1);
        // Source customer 1 is mapped to local customer 1 beforehand, and others are mapped by
        // normalized name. The v2Exists flag follows the same rule as in importarClientes.
        boolean v2Exists = false;
        try {
            String sqlCl = "SELECT ID, NOMBRES, APELLIDOS FROM CLIENTESV2";
            try (Statement st = conn.createStatement(); ResultSet rsCl = st.executeQuery(sqlCl)) {
                while (rsCl.next()) {
                    v2Exists = true;
                    int idOrigen = rsCl.getInt("ID");
                    String nom = rsCl.getString("NOMBRES");
                    String ape = "";
                    try { ape = rsCl.getString("APELLIDOS"); } catch (Exception ignored) {}
                    String nomCompleto = ((nom != null ? nom : "") + " " + (ape != null ? ape : "")).trim();
                    if (nomCompleto.isEmpty()) continue;
                    // Uses the same normalization as importarClientes. Customers that were never
                    // imported stay unmapped, and their tickets go to local customer 1.
                    ArrayList<String[]> cCheck = db.selectByColumn("cliente", "nombre", AppUtils.removeAccents(nomCompleto).toUpperCase());
                    if (!cCheck.isEmpty()) clienteMap.put(idOrigen, Integer.parseInt(cCheck.get(0)[0]));
                }
            }
        } catch (Exception ignored) {}

        if (!v2Exists) {
            try {
                String sqlCl2 = "SELECT ID, NOMBRE FROM CLIENTES";
                try (Statement st2 = conn.createStatement(); ResultSet rsCl2 = st2.executeQuery(sqlCl2)) {
                    while (rsCl2.next()) {
                        int idOrigen = rsCl2.getInt("ID");
                        String nom = rsCl2.getString("NOMBRE");
                        if (nom == null || nom.trim().isEmpty()) continue;
                        ArrayList<String[]> cCheck = db.selectByColumn("cliente", "nombre", AppUtils.removeAccents(nom.trim()).toUpperCase());
                        if (!cCheck.isEmpty()) clienteMap.put(idOrigen, Integer.parseInt(cCheck.get(0)[0]));
                    }
                }
            } catch (Exception ignored) {}
        }

        // 3) Idempotencia: tickets ya importados (comentario contiene ELEVENTA_TICKET_origen)
        java.util.HashMap<Integer, Integer> ventaPorTicket = new java.util.HashMap<>();
        // Finds tickets imported earlier by reading the number after the marker prefix, which is
        // 16 characters long. Example: a comment of prefix + "345 (FOLIO 77)" gives "345", because
        // splitting on the first non-digit keeps only the leading digits.
        try {
            ArrayList<String[]> rEx = db.queryRowsWithParams("SELECT id, comentario FROM venta WHERE comentario LIKE '%ELEVENTA_TICKET_%'", null);
            for (String[] r : rEx) {
                int vid = Integer.parseInt(r[0]); String c = r[1];
                if (c == null) continue;
                int p = c.indexOf("ELEVENTA_TICKET_");
                if (p != -1) {
                    String num = c.substring(p + 16).trim();
                    String digits = num.split("[^0-9]")[0];
                    if (!digits.isEmpty()) {
                        try { ventaPorTicket.put(Integer.parseInt(digits), vid); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}

        // 4) Consultar tickets cerrados que tienen artículos
        String sqlTickets = "SELECT V.ID AS TICKET_ID, V.FOLIO, COALESCE(V.CLIENTESV2_ID, V.CLIENTE_ID, 1) AS CLIENTE_ORIGEN_ID, " +
                            "V.TOTAL, V.PAGO_CON, COALESCE(V.TOTAL_CREDITO, 0) AS TOTAL_CREDITO, COALESCE(V.SALDO_CREDITO, 0) AS SALDO_CREDITO, " +
                            "V.FORMA_PAGO, V.CREADO_EN, V.VENDIDO_EN, V.ESTA_CANCELADO, V.NOTAS " +
                            "FROM VENTATICKETS V " +
                            "WHERE (V.ESTA_ABIERTO IS NULL OR V.ESTA_ABIERTO != 't') " +
                            "  AND V.VENDIDO_EN IS NOT NULL " +
                            "  AND (V.TOTAL > 0 OR V.ESTA_CANCELADO = 't') " +
                            "  AND EXISTS (SELECT 1 FROM VENTATICKETS_ARTICULOS A WHERE A.TICKET_ID = V.ID) " +
                            "ORDER BY V.ID ASC";

        // The ticket query reads only closed tickets that have a sale date, a positive total or a
        // cancelled flag, and at least one item. The customer id falls back from the newer id to
        // the old id to 1.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int countVentas = 0;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlTickets)) {
            while (rs.next()) {
                int ticketId = rs.getInt("TICKET_ID");
                // Tickets already imported are skipped, which makes a rerun add only new tickets.
                if (ventaPorTicket.containsKey(ticketId)) continue;

                // Source customers with no local match are assigned to local customer 1.
                int clienteDestino = clienteMap.getOrDefault(rs.getInt("CLIENTE_ORIGEN_ID"), 1);
                float total = rs.getFloat("TOTAL");
                float pendiente = rs.getFloat("SALDO_CREDITO");
                float totalCredito = rs.getFloat("TOTAL_CREDITO");
                boolean cancelado = "t".equalsIgnoreCase(rs.getString("ESTA_CANCELADO"));

                if (total <= 0 && !cancelado) continue;

                String formaPagoEleventa = rs.getString("FORMA_PAGO");
                // A NULL payment form becomes "e", which maps to EFECTIVO below.
                if (formaPagoEleventa == null) formaPagoEleventa = "e";
                
                // The sale date falls back from VENDIDO_EN to CREADO_EN to the current time.
                Timestamp tsVendido = rs.getTimestamp("VENDIDO_EN");
                if (tsVendido == null) tsVendido = rs.getTimestamp("CREADO_EN");
                String fechaDestino = tsVendido != null ? fmt.format(tsVendido) : fmt.format(new java.util.Date());
                
                String estadoFinal;
                String tipoFinal;
                float montoPagadoReal;
                float pendienteReal;
                
                // Cancelled tickets keep their credit or cash type, but are stored with nothing
                // paid and nothing pending.
                if (cancelado) {
                    estadoFinal = "CANCELADO";
                    tipoFinal = (pendiente > 0 || totalCredito > 0 || "c".equalsIgnoreCase(formaPagoEleventa)) ? "CREDITO" : "CONTADO";
                    montoPagadoReal = 0.0f;
                    pendienteReal = 0.0f;
                } else {
                    // Example: a total of 500 with SALDO_CREDITO 200 gives pending 200, paid 300
                    // and state PENDIENTE. A SALDO_CREDITO of 0 with TOTAL_CREDITO 500 gives
                    // pending 0, paid 500 and state PAGADO, because any pending amount of 0.001 or
                    // less counts as settled.
                    boolean esCreditoReal = pendiente > 0 || totalCredito > 0 || "c".equalsIgnoreCase(formaPagoEleventa);
                    if (esCreditoReal) {
                        tipoFinal = "CREDITO";
                        pendienteReal = Math.max(0f, pendiente);
                        montoPagadoReal = Math.max(0f, total - pendienteReal);
                        estadoFinal = (pendienteReal <= 0.001f) ? "PAGADO" : "PENDIENTE";
                    } else {
                        tipoFinal = "CONTADO";
                        pendienteReal = 0.0f;
                        montoPagadoReal = total;
                        estadoFinal = "PAGADO";
                    }
                }
                
                String formaPagoDestino;
                // Codes are compared without regard to case. Any code not listed, including an
                // empty string, becomes EFECTIVO.
                if ("c".equalsIgnoreCase(formaPagoEleventa)) formaPagoDestino = "CREDITO";
                else if ("t".equalsIgnoreCase(formaPagoEleventa)) formaPagoDestino = "TARJETA";
                else if ("tr".equalsIgnoreCase(formaPagoEleventa)) formaPagoDestino = "TRANSFERENCIA";
                else if ("v".equalsIgnoreCase(formaPagoEleventa)) formaPagoDestino = "VALES";
                else if ("ch".equalsIgnoreCase(formaPagoEleventa)) formaPagoDestino = "CHEQUE";
                else formaPagoDestino = "EFECTIVO"; // Cualquier otra forma de pago se toma como EFECTIVO

                String f = "";
                try { f = rs.getString("FOLIO"); } catch (Exception ignored) {}
                // Example: ticket 345 with folio "77" gives prefix + "345 (FOLIO 77)". The step-3
                // parser reads 345 back from it on the next run.
                String marcador = "ELEVENTA_TICKET_" + ticketId + (f != null && !f.isEmpty() ? " (FOLIO " + f + ")" : "");
                marcador = marcador.replace("'", "''");

                // The register, employee and doctor are all fixed at 1, and the route status is
                // fixed to ENTREGADO.
                db.executeStatement("INSERT INTO venta (id_caja, id_cliente, id_empleado, id_medico, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, is_envase_pendiente, is_ruta, status_ruta, is_app) VALUES (1, " + clienteDestino + ", 1, 1, '" + fechaDestino + "', " + montoPagadoReal + ", " + total + ", '" + estadoFinal + "', '" + tipoFinal + "', '" + marcador + "', " + pendienteReal + ", '" + formaPagoDestino + "', 0, 0, 'ENTREGADO', 0)");

                // The highest venta id is taken to be the row just inserted. It is recorded so
                // that items and payments can find this sale.
                int newVentaId = db.maxId("venta");
                if (newVentaId > 0) {
                    ventaPorTicket.put(ticketId, newVentaId);
                    countVentas++;
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error al importar tickets de Eleventa", ex);
            // A ticket error is rethrown. Sales inserted before it keep their markers, so a rerun
            // skips them and continues with the rest.
            throw new Exception("Error al leer/insertar ventas de Eleventa: " + ex.getMessage(), ex);
        }

        // 5) Importar renglones de venta (VENTATICKETS_ARTICULOS ordenado por ID ASC) - evitar duplicar si ya tiene detalles
        java.util.HashSet<Integer> tenDetallesYa = new java.util.HashSet<>();
        // Any sale that already has detail rows is skipped completely. A sale whose items were
        // only partly inserted is not completed on a later run.
        try {
            ArrayList<String[]> cd = db.queryRowsWithParams("SELECT DISTINCT id_venta FROM detalle_venta", null);
            for (String[] rr : cd) {
                tenDetallesYa.add(Integer.parseInt(rr[0]));
            }
        } catch (Exception ignored) {}

        String sqlRen = "SELECT VA.TICKET_ID, VA.PRODUCTO_CODIGO, VA.PRODUCTO_NOMBRE, VA.CANTIDAD, VA.PRECIO_USADO, VA.TOTAL_ARTICULO, VA.GANANCIA, COALESCE(VA.PORCENTAJE_DESCUENTO, 0) AS DESCUENTO " +
                        "FROM VENTATICKETS_ARTICULOS VA ORDER BY VA.ID ASC";
        int countRen = 0;
        try (Statement st2 = conn.createStatement(); ResultSet rs2 = st2.executeQuery(sqlRen)) {
            while (rs2.next()) {
                int ticketId = rs2.getInt("TICKET_ID");
                Integer vid = ventaPorTicket.get(ticketId);
                if (vid == null) continue;
                if (tenDetallesYa.contains(vid)) continue;

                String pcod = rs2.getString("PRODUCTO_CODIGO");
                int prodDest = 0;
                // A sale line's product is matched by cleaned code, then by trimmed uppercase
                // name, and otherwise set to the fallback product.
                Integer byCode = prodByCode.get(AppUtils.cleanCode(pcod));
                if (byCode != null) prodDest = byCode;
                else {
                    String pnom = rs2.getString("PRODUCTO_NOMBRE");
                    if (pnom != null) {
                        Integer byName = prodByName.get(pnom.trim().toUpperCase());
                        if (byName != null) prodDest = byName;
                    }
                }
                if (prodDest == 0) prodDest = varioProdId;

                // Every line is stored as a single PIEZA presentation with the source quantity,
                // price, total, profit and discount.
                db.executeStatement("INSERT INTO detalle_venta (id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) VALUES (" +
                        prodDest + ", " + vid + ", " + rs2.getFloat("CANTIDAD") + ", " + rs2.getFloat("PRECIO_USADO") + ", " + rs2.getFloat("TOTAL_ARTICULO") + ", " + rs2.getFloat("GANANCIA") + ", 'PIEZA', 'VENDIDO', 1, 0, " + rs2.getFloat("DESCUENTO") + ", 0)");
                countRen++;
            }
        } catch (Exception ex) {
            // Item errors are only logged. The method goes on to payments with whatever lines were
            // inserted.
            logger.log(java.util.logging.Level.WARNING, "Error al importar renglones de venta de Eleventa: " + ex.getMessage());
        }

        // 6) Importar pagos parciales (abonos a ventas)
        int countAbonos = 0;
        // Primero intentamos CREDITOS_ABONOS_VENTAS / CREDITOS_ABONOS
        boolean crAbonosExists = false;
        // crAbonosExists becomes true only when this join returns at least one row. An empty
        // result or an error sends the method to the legacy payment tables.
        try {
            String sqlCreAbonos = "SELECT CAV.VENTA_ID AS TICKET_ID, CA.FECHA, CAV.MONTO_ACREDITADO, CA.FORMA_PAGO " +
                                  "FROM CREDITOS_ABONOS_VENTAS CAV " +
                                  "JOIN CREDITOS_ABONOS CA ON CAV.ABONO_ID = CA.ID " +
                                  "ORDER BY CA.FECHA ASC";
            try (Statement st = conn.createStatement(); ResultSet ra = st.executeQuery(sqlCreAbonos)) {
                while (ra.next()) {
                    crAbonosExists = true;
                    int ticketId = ra.getInt("TICKET_ID");
                    Integer vid = ventaPorTicket.get(ticketId);
                    if (vid == null) continue;

                    float montoAcred = ra.getFloat("MONTO_ACREDITADO");
                    Timestamp tsPago = ra.getTimestamp("FECHA");
                    String fechaPago = tsPago != null ? fmt.format(tsPago) : fmt.format(new java.util.Date());

                    // A payment counts as a duplicate when a row exists with the same sale, amount
                    // and date. Two source payments with identical values are therefore stored
                    // once.
                    ArrayList<String[]> exP = db.queryRowsWithParams("SELECT 1 FROM venta_pagos WHERE id_venta = " + vid + " AND monto_abonado = " + montoAcred + " AND fecha = ?", java.util.List.of(fechaPago));
                    if (exP.isEmpty()) {
                        // Payments from this source are stored with a pending amount of 0. The
                        // legacy branch below stores SALDO_POSTERIOR instead.
                        db.executeStatement("INSERT INTO venta_pagos (id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) VALUES (1, " + vid + ", 1, '" + fechaPago + "', " + montoAcred + ", 0, 'TÍCKET', 'ABONO IMPORTADO DE ELEVENTA', 'ABONO')");
                        countAbonos++;
                    }
                }
            }
        } catch (Exception ignored) {}

        // Si no hubo datos, usar ABONOS_VENTAS enlazado a ABONOS
        if (!crAbonosExists) {
            // Legacy payments are linked through the ticket id and keep the balance left after
            // each payment.
            try {
                String sqlAb = "SELECT AV.TICKET_ID, A.DTFECHA AS FECHA, AV.MONTO_ABONADO AS MONTO_ACREDITADO, AV.SALDO_POSTERIOR " +
                               "FROM ABONOS_VENTAS AV " +
                               "JOIN ABONOS A ON AV.ABONO_ID = A.ID " +
                               "ORDER BY A.DTFECHA ASC";
                try (Statement st = conn.createStatement(); ResultSet ra = st.executeQuery(sqlAb)) {
                    while (ra.next()) {
                        int ticketId = ra.getInt("TICKET_ID");
                        Integer vid = ventaPorTicket.get(ticketId);
                        if (vid == null) continue;

                        float montoAcred = ra.getFloat("MONTO_ACREDITADO");
                        float pendPosterior = ra.getFloat("SALDO_POSTERIOR");
                        Timestamp tsPago = ra.getTimestamp("FECHA");
                        String fechaPago = tsPago != null ? fmt.format(tsPago) : fmt.format(new java.util.Date());

                        ArrayList<String[]> exP = db.queryRowsWithParams("SELECT 1 FROM venta_pagos WHERE id_venta = " + vid + " AND monto_abonado = " + montoAcred + " AND fecha = ?", java.util.List.of(fechaPago));
                        if (exP.isEmpty()) {
                            db.executeStatement("INSERT INTO venta_pagos (id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) VALUES (1, " + vid + ", 1, '" + fechaPago + "', " + montoAcred + ", " + pendPosterior + ", 'TÍCKET', 'ABONO IMPORTADO DE ELEVENTA', 'ABONO')");
                            countAbonos++;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // 7) Sincronizar cliente.saldo (deuda) con la suma de pendientes reales de las ventas importadas
        try {
            // Recomputes the debt of every customer except id 1 as the sum of their PENDIENTE
            // sales, locally created ones included, and sets customers without such sales to 0.
            // Example: pending sales of 200 and 50 give 250. This overwrites the balances set by
            // importarClientes.
            db.executeStatement("UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1");
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + ex.getMessage());
        }

        logger.info(String.format("Importación de Eleventa finalizada: %d ventas, %d partidas, %d abonos.", countVentas, countRen, countAbonos));
    }

    /**
     * Importa las compras (recibos de inventario en INVENTARIO_RECIBOS) desde Eleventa
     * y las inserta en compra y detalle_compra.
     */
    public static void importarCompras(Connection conn) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Logger logger = Logger.getLogger(ImportadorEleventa.class.getName());
        logger.info("Iniciando importación de compras de Eleventa...");

        // Limpieza de registros fallidos previos: remover compras huérfanas a 0 importadas desde Eleventa que impiden la re-importación
        try {
            // Before importing, removes marked purchases with a non-positive total or payment and
            // no detail rows, so their receipts are imported again instead of being skipped as
            // already done.
            db.executeStatement(
                "DELETE FROM compra WHERE (total_pagar <= 0 OR monto_pagado <= 0) " +
                "AND comentario LIKE '%ELEVENTA_RECIBO_%' " +
                "AND id NOT IN (SELECT DISTINCT id_compra FROM detalle_compra WHERE id_compra IS NOT NULL)"
            );
        } catch (Exception ex) {
            // Ignorar si falla la limpieza
        }

        // 1) ID de producto de respaldo ("GENERICO / VARIOS") para renglones sin artículo mapeado
        int varioProdId = 1;
        // Fallback product for receipt lines with no match, chosen in the same way as in
        // importarVentas.
        try {
            ArrayList<String[]> vr = db.queryRowsWithParams("SELECT id FROM producto WHERE descripcion LIKE '%VARIOS%' OR descripcion LIKE '%GENERICO%' LIMIT 1", null);
            if (!vr.isEmpty()) {
                varioProdId = Integer.parseInt(vr.get(0)[0]);
            } else {
                // Si no hay 'VARIOS', tomar cualquier producto existente como respaldo
                vr = db.queryRowsWithParams("SELECT id FROM producto ORDER BY id ASC LIMIT 1", null);
                if (!vr.isEmpty()) {
                    varioProdId = Integer.parseInt(vr.get(0)[0]);
                }
            }
        } catch (Exception ignored) {}

        // 2) Mapeo de productos: por código (principal y alias) y por nombre
        java.util.HashMap<String, Integer> prodByCode = new java.util.HashMap<>();
        java.util.HashMap<String, Integer> prodByName = new java.util.HashMap<>();
        // Same code and name maps as importarVentas. Names are not accent-stripped, while supplier
        // names below are.
        try {
            ArrayList<String[]> prows = db.queryRowsWithParams("SELECT id, codigo_barras, descripcion FROM producto", null);
            for (String[] r : prows) {
                int id = Integer.parseInt(r[0]);
                String cb = r[1]; String desc = r[2];
                if (cb != null && !cb.trim().isEmpty()) prodByCode.put(AppUtils.cleanCode(cb), id);
                if (desc != null && !desc.trim().isEmpty()) prodByName.put(desc.trim().toUpperCase(), id);
            }
            ArrayList<String[]> codeRows = db.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            for (String[] codeRow : codeRows) {
                int id = Integer.parseInt(codeRow[0]);
                String cod = codeRow[1];
                if (cod != null && !cod.trim().isEmpty()) prodByCode.put(AppUtils.cleanCode(cod), id);
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Error al cargar productos locales para compras: " + ex.getMessage());
        }

        // 3) Mapeo de proveedores por nombre
        java.util.HashMap<String, Integer> provByName = new java.util.HashMap<>();
        // Maps normalized local supplier names to local ids, using the same normalization as
        // importarProveedores.
        try {
            ArrayList<String[]> prov = db.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            for (String[] r : prov) {
                int id = Integer.parseInt(r[0]); String nom = r[1];
                if (nom != null && !nom.trim().isEmpty()) provByName.put(AppUtils.removeAccents(nom.trim()).toUpperCase(), id);
            }
        } catch (Exception ignored) {}

        // Despite its name, provByRfc maps a source supplier ID to a local supplier id, matched by
        // name. Only the PROVEEDORES table is read here.
        java.util.HashMap<Integer, Integer> provByRfc = new java.util.HashMap<>();
        try {
            String sqlPr = "SELECT ID, NOMBRE FROM PROVEEDORES";
            try (Statement st = conn.createStatement(); ResultSet prs = st.executeQuery(sqlPr)) {
                while (prs.next()) {
                    int idOrigen = prs.getInt("ID"); String nom = prs.getString("NOMBRE");
                    if (nom == null || nom.trim().isEmpty()) continue;
                    Integer idLocal = provByName.get(AppUtils.removeAccents(nom.trim()).toUpperCase());
                    if (idLocal != null) provByRfc.put(idOrigen, idLocal);
                }
            }
        } catch (Exception ignored) {}

        // 4) Idempotencia de recibos: verificar marcador en comentario
        java.util.HashMap<Integer, Integer> compraIdPorRecibo = new java.util.HashMap<>();
        // Same marker parsing as for tickets, with a 16-character prefix. Example: prefix + "88
        // (FOLIO A-3)" gives receipt 88.
        try {
            ArrayList<String[]> compras = db.queryRowsWithParams("SELECT id, comentario FROM compra WHERE comentario LIKE '%ELEVENTA_RECIBO_%'", null);
            for (String[] c : compras) {
                int cid = Integer.parseInt(c[0]); String co = c[1];
                if (co == null) continue;
                int pos = co.indexOf("ELEVENTA_RECIBO_");
                if (pos != -1) {
                    String num = co.substring(pos + 16).trim();
                    String digits = num.split("[^0-9]")[0];
                    if (!digits.isEmpty()) {
                        try { compraIdPorRecibo.put(Integer.parseInt(digits), cid); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}

        // 5) Consultar recibos de inventario con sus detalles
        String sqlHeaders = "SELECT R.ID AS RECIBO_ID, R.FOLIO, R.RECIBIDO_EN, " +
                            "D.PRODUCTO_ID, P.CODIGO, P.DESCRIPCION, P.PROVID, D.CANTIDAD_RECIBIDA, D.COSTO_UNITARIO " +
                            "FROM INVENTARIO_RECIBOS R " +
                            "JOIN INVENTARIO_RECIBOS_DETALLE D ON D.INVENTARIO_RECIBO_ID = R.ID " +
                            "JOIN PRODUCTOS P ON P.ID = D.PRODUCTO_ID " +
                            "ORDER BY R.ID ASC, D.SECUENCIA ASC";
        // The query returns one row per receipt line. Rows are grouped by receipt into a
        // LinkedHashMap, which keeps the receipts in ascending id order.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Map<Integer, CabeceraImportacion> cabeceras = new LinkedHashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlHeaders)) {
            while (rs.next()) {
                int idOrigen = rs.getInt("RECIBO_ID");
                // Header fields are read from the first row of each receipt only. The lambda runs
                // synchronously inside the loop, so reading from rs there is valid.
                CabeceraImportacion cab = cabeceras.computeIfAbsent(idOrigen, k -> {
                    CabeceraImportacion ni = new CabeceraImportacion();
                    ni.numero = idOrigen;
                    try { ni.nombre = rs.getString("FOLIO"); } catch (Exception ex) {}
                    try { ni.fecha = rs.getTimestamp("RECIBIDO_EN"); } catch (Exception ex) {}
                    return ni;
                });
                // Leer detalle de este renglón
                DetalleImportacion det = new DetalleImportacion();
                det.linea = rs.getInt("PRODUCTO_ID");
                det.codigo = rs.getString("CODIGO");
                det.descripcion = rs.getString("DESCRIPCION");
                // Each line stores the product's PROVID in cantidad, the received quantity in
                // precio and the unit cost in costo. The rest of the method uses the fields with
                // these meanings.
                det.cantidad = rs.getInt("PROVID");
                det.precio = rs.getFloat("CANTIDAD_RECIBIDA");
                det.costo = rs.getFloat("COSTO_UNITARIO");
                cab.detalles.add(det);
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error al consultar recibos de compras en Eleventa", ex);
            throw new Exception("Error al leer compras de Eleventa: " + ex.getMessage(), ex);
        }

        int countCompras = 0;
        int countDet = 0;

        for (CabeceraImportacion cab : cabeceras.values()) {
            if (cab.detalles.isEmpty()) continue;

            // Calcular total del recibo sumando los subtotales de los detalles devueltos
            float totalRecibo = 0.0f;
            // Example: lines of 10 × 2.5 and 4 × 12 give a total of 25 + 48 = 73. The supplier is
            // taken from the first line with a positive PROVID.
            int provEleventaId = -1;
            for (DetalleImportacion d : cab.detalles) {
                totalRecibo += d.precio * d.costo;
                if (d.cantidad > 0 && provEleventaId <= 0) provEleventaId = d.cantidad; // El primer PROVID positivo identifica al proveedor
            }

            // Omitir recibos sin importe
            if (totalRecibo <= 0) continue;

            int newCompraId;
            Integer cidReal = compraIdPorRecibo.get(cab.numero);
            // A receipt imported earlier reuses its compra id, and only its missing details are
            // considered below.
            if (cidReal != null) {
                newCompraId = cidReal;
            } else {
                // Mapear proveedor
                int provDestino = 1;
                // Suppliers without a match fall back to local supplier 1.
                Integer pd = provByRfc.get(provEleventaId);
                if (pd != null) provDestino = pd;

                String fechaRecibo = cab.fecha != null ? fmt.format(cab.fecha) : fmt.format(new java.util.Date());
                String f = cab.nombre != null && !cab.nombre.trim().isEmpty() ? " (FOLIO " + cab.nombre.trim() + ")" : "";
                String com = ("ELEVENTA_RECIBO_" + cab.numero + f).replace("'", "''");

                // Insertar compra principal
                db.executeStatement("INSERT INTO compra (id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) VALUES (1, " + provDestino + ", 1, '" + fechaRecibo + "', " + totalRecibo + ", " + totalRecibo + ", 'PAGADO', 'CONTADO', '" + com + "', 0, 'EFECTIVO', 0, 0, 0, 0)");

                // The highest compra id is taken to be the new row. The receipt is skipped when no
                // positive id comes back.
                newCompraId = db.maxId("compra");
                if (newCompraId <= 0) continue;
                compraIdPorRecibo.put(cab.numero, newCompraId);
                countCompras++;
            }

            // Validar e insertar detalles de la compra si no existen
            boolean yaTieneDetalles = false;
            // Details are inserted only for purchases that have none, so a rerun never doubles
            // lines.
            try {
                ArrayList<String[]> detChk = db.queryRowsWithParams("SELECT 1 FROM detalle_compra WHERE id_compra = " + newCompraId + " LIMIT 1", null);
                yaTieneDetalles = !detChk.isEmpty();
            } catch (Exception ignored) {}

            if (!yaTieneDetalles) {
                for (DetalleImportacion det : cab.detalles) {
                    // Mapear producto
                    String cleanCode = AppUtils.cleanCode(det.codigo);
                    // A receipt line's product is matched by cleaned code, then by trimmed
                    // uppercase description, and otherwise set to the fallback product.
                    int prodDest = prodByCode.getOrDefault(cleanCode, -1);
                    if (prodDest <= 0 && det.descripcion != null) {
                        prodDest = prodByName.getOrDefault(det.descripcion.trim().toUpperCase(), -1);
                    }
                    // Si no hay match, usar el producto de respaldo
                    if (prodDest <= 0) prodDest = varioProdId;

                    // The subtotal is quantity × unit cost, for example 4 × 12 = 48. The same
                    // value is written as sub_importe and importe, with tax and discount at 0.
                    float subimp = det.precio * det.costo;
                    db.executeStatement("INSERT INTO detalle_compra (id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad) VALUES (" +
                            prodDest + ", " + newCompraId + ", 0, " + det.precio + ", " + det.costo + ", " + subimp + ", 0, 0, 0, 'PIEZA', " + subimp + ", 'COMPRADO', 1, 0, 0)");
                    countDet++;
                }
            }
        }

        // Limpieza final de cualquier compra huérfana con 0 renglones para evitar duplicidad sucia en futuras ejecuciones
        try {
            // Any marked purchase left with no detail rows is deleted, so its receipt is imported
            // from scratch on the next run.
            db.executeStatement("DELETE FROM compra WHERE comentario LIKE '%ELEVENTA_RECIBO_%' AND id NOT IN (SELECT DISTINCT id_compra FROM detalle_compra WHERE id_compra IS NOT NULL)");
        } catch (Exception ignored) {}

        logger.info(String.format("Importación de compras de Eleventa finalizada: %d compras, %d renglones.", countCompras, countDet));
    }

    // Helper que ejecuta la consulta de productos con consultas alternativas si la principal falla
    private static ResultSet runRsQueryFallbacks(Statement stmt, String primarySql) throws Exception {
        // Tries four product queries in order, each needing fewer tables and columns than the one
        // before, all on the same Statement. The final query's exception propagates to
        // importarProductos. The fallbacks drop the date and balance columns and, in the last two,
        // also the package-parent filter.
        try {
            return stmt.executeQuery(primarySql);
        } catch (Exception ex) {
            // Intentar la consulta simple sin fechas ni inventario como fallback
            try {
                return stmt.executeQuery("SELECT * FROM PRODUCTOS WHERE ID NOT IN (SELECT PRODUCTO_PADRE_ID FROM PRODUCTO_COMPONENTES) ORDER BY CASE WHEN ELIMINADO_EN IS NULL THEN 0 ELSE 1 END, ID ASC");
            } catch (Exception ex2) {
                try {
                    return stmt.executeQuery("SELECT * FROM PRODUCTOS ORDER BY CASE WHEN ELIMINADO_EN IS NULL THEN 0 ELSE 1 END, ID ASC");
                } catch (Exception ex3) {
                    return stmt.executeQuery("SELECT * FROM PRODUCTOS");
                }
            }
        }
    }

    /**
     * Importa los movimientos de entrada y salida de caja desde Eleventa.
     */
    public static void importarMovimientosCaja(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Logger logger = Logger.getLogger(ImportadorEleventa.class.getName());
        logger.info("Iniciando importación de movimientos de caja de Eleventa...");

        // Movements already imported are found by the number after the marker prefix, which is 13
        // characters long. Example: prefix + "42" gives 42.
        java.util.HashSet<Long> idsImportados = new java.util.HashSet<>();
        try {
            // Idempotencia: buscar marcadores ELEVENTA_MOV_ID en los comentarios de caja_movimiento
            ArrayList<String[]> rsExist = db.queryRowsWithParams("SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%ELEVENTA_MOV_%'", null);
            for (String[] rowEx : rsExist) {
                if (rowEx[0] == null) continue;
                int posMarcador = rowEx[0].indexOf("ELEVENTA_MOV_");
                if (posMarcador != -1) {
                    String subMarcador = rowEx[0].substring(posMarcador + 13);
                    String idStr = subMarcador.split("[^0-9]")[0];
                    if (!idStr.isEmpty()) {
                        try {
                            idsImportados.add(Long.parseLong(idStr));
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}

        // Movements that carry a positive ABONO_ID are left out. Rows are read in id order.
        String sqlMov = "SELECT ID, MONTO, CUANDO_FUE, COMENTARIOS, TIPO FROM MOVIMIENTOS WHERE (ABONO_ID IS NULL OR ABONO_ID <= 0) ORDER BY ID ASC";
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int count = 0;

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlMov)) {
            while (rs.next()) {
                long idOrigen = rs.getLong("ID");
                if (idsImportados.contains(idOrigen)) continue;

                float monto = rs.getFloat("MONTO");
                // Movements with a zero or negative amount are skipped.
                if (monto <= 0) continue;

                String tipoMovimiento = rs.getString("TIPO");
                String tipoDestino = "ENTRADA";
                // Only a TIPO of "s", in any case, becomes SALIDA; every other value, including
                // NULL, becomes ENTRADA.
                if (tipoMovimiento != null && tipoMovimiento.trim().equalsIgnoreCase("s")) {
                    tipoDestino = "SALIDA";
                }

                Timestamp tsCuando = rs.getTimestamp("CUANDO_FUE");
                String fechaStr = (tsCuando != null) ? fmt.format(tsCuando) : fmt.format(new java.util.Date());

                String comentario = rs.getString("COMENTARIOS");
                if (comentario == null) comentario = "";
                comentario = comentario.trim();

                String marcador = "ELEVENTA_MOV_" + idOrigen;
                // The source text is stored as the description, with a fixed label used when it is
                // empty. The marker goes in comentario so the next run can find it.
                String comentarioFinal = (comentario.isEmpty() ? (tipoDestino.equals("SALIDA") ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO") : comentario).replace("'", "''") + "";

                // Insertar en nuestra tabla caja_movimiento
                // Columnas: id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante
                db.executeStatement("INSERT INTO caja_movimiento (id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) VALUES (1, 1, '" + fechaStr + "', 0, '" + tipoDestino + "', " + monto + ", '" + comentarioFinal + "', 0, '" + marcador + "', 'NINGUNO')");
                // Opening and closing balances are stored as 0, with register and employee fixed
                // at 1.
                count++;
            }
        } catch (Exception ex) {
            // An error is only logged, and movements inserted before it stay in place.
            logger.log(java.util.logging.Level.WARNING, "Error al importar movimientos de caja de Eleventa: " + ex.getMessage());
        }

        logger.info(String.format("Importación de movimientos de caja de Eleventa finalizada: %d movimientos.", count));
    }

    /**
     * Importa el historial de cierres de caja (TURNOS) de Eleventa.
     */
    public static void importarCortesCaja(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Logger logger = Logger.getLogger(ImportadorEleventa.class.getName());
        logger.info("Iniciando importación de cortes de caja de Eleventa...");

        // Shifts already imported are found by the number after the marker prefix, which is 15
        // characters long.
        java.util.HashSet<Long> idsImportados = new java.util.HashSet<>();
        try {
            // Idempotencia: buscar marcadores ELEVENTA_TURNO_ID en comentarios de caja_corte
            ArrayList<String[]> rsExist = db.queryRowsWithParams("SELECT comentario FROM caja_corte WHERE comentario LIKE '%ELEVENTA_TURNO_%'", null);
            for (String[] row : rsExist) {
                if (row[0] == null) continue;
                int posMarcador = row[0].indexOf("ELEVENTA_TURNO_");
                if (posMarcador != -1) {
                    String subMarcador = row[0].substring(posMarcador + 15);
                    String idStr = subMarcador.split("[^0-9]")[0];
                    if (!idStr.isEmpty()) {
                        try {
                            idsImportados.add(Long.parseLong(idStr));
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}

        String sqlTur = "SELECT ID, INICIO_EN, TERMINO_EN, DINERO_INICIAL, ACUMULADO_VENTAS, ACUMULADO_ENTRADAS, ACUMULADO_SALIDAS, EFECTIVO_AL_CIERRE FROM TURNOS ORDER BY ID ASC";
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int count = 0;

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlTur)) {
            while (rs.next()) {
                long idOrigen = rs.getLong("ID");
                if (idsImportados.contains(idOrigen)) continue;

                // The closing date falls back from TERMINO_EN to INICIO_EN to the current time.
                Timestamp tsCierre = rs.getTimestamp("TERMINO_EN");
                if (tsCierre == null) {
                    tsCierre = rs.getTimestamp("INICIO_EN");
                }
                String fechaStr = (tsCierre != null) ? fmt.format(tsCierre) : fmt.format(new java.util.Date());

                float inicial = rs.getFloat("DINERO_INICIAL");
                float acumVentas = rs.getFloat("ACUMULADO_VENTAS");
                float acumEntradas = 0.0f;
                try { acumEntradas = rs.getFloat("ACUMULADO_ENTRADAS"); } catch (Exception ignored) {}
                float acumSalidas = 0.0f;
                try { acumSalidas = rs.getFloat("ACUMULADO_SALIDAS"); } catch (Exception ignored) {}
                float efectCierre = 0.0f;
                try { efectCierre = rs.getFloat("EFECTIVO_AL_CIERRE"); } catch (Exception ignored) {}

                // Example: initial 500 + sales 2000 + entries 100 − withdrawals 300 gives an
                // expected 2300. A counted 2250 then gives a difference of −50. Counted cash is
                // also stored as the final balance, and the withdrawal is stored as 0.
                float esperado = inicial + acumVentas + acumEntradas - acumSalidas;
                float diferencia = efectCierre - esperado;

                String marcador = "ELEVENTA_TURNO_" + idOrigen;
                // Columnas: id_caja, id_empleado, fecha, saldo_inicial, saldo_esperado, saldo_contado, saldo_diferencia, saldo_retirado, saldo_final, comentario
                db.executeStatement("INSERT INTO caja_corte (id_caja, id_empleado, fecha, saldo_inicial, saldo_esperado, saldo_contado, saldo_diferencia, saldo_retirado, saldo_final, comentario) VALUES (1, 1, '" + fechaStr + "', " + inicial + ", " + esperado + ", " + efectCierre + ", " + diferencia + ", 0, " + efectCierre + ", '" + marcador + "')");
                // Only counts inserted closings. Errors are logged by the catch below and not
                // rethrown.
                count++;
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Error al importar cortes de caja de Eleventa: " + ex.getMessage());
        }

        logger.info(String.format("Importación de cortes de caja de Eleventa finalizada: %d cortes.", count));
    }

    /**
     * Importa los usuarios de Eleventa a la tabla de empleados local, preservando el usuario, clave y nombre.
     */
    public static void importarUsuarios(Connection conn) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        Logger logger = Logger.getLogger(ImportadorEleventa.class.getName());
        logger.info("Iniciando importación de usuarios/cajeros de Eleventa...");

        // Only users that are not deleted are read, in id order.
        String sqlUsers = "SELECT ID, NOMBRE_COMPLETO, TELEFONO, USUARIO, CLAVE, CORREO FROM USUARIOS WHERE ELIMINADO_EN IS NULL ORDER BY ID ASC";
        int count = 0;

        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlUsers)) {
            while (rs.next()) {
                String nombreCompleto = rs.getString("NOMBRE_COMPLETO");
                String usuario = rs.getString("USUARIO");
                String clave = rs.getString("CLAVE");
                String telefono = "";
                try { telefono = rs.getString("TELEFONO"); } catch (Exception ignored) {}
                String correo = "";
                try { correo = rs.getString("CORREO"); } catch (Exception ignored) {}

                // The user name is required. It is trimmed and uppercased, and that form is both
                // the stored value and the key used for the duplicate check.
                if (usuario == null || usuario.trim().isEmpty()) continue;
                usuario = usuario.trim().toUpperCase();

                // A blank full name falls back to the user name.
                if (nombreCompleto == null || nombreCompleto.trim().isEmpty()) {
                    nombreCompleto = usuario;
                }
                nombreCompleto = nombreCompleto.trim();
                String nombreNorm = AppUtils.removeAccents(nombreCompleto).toUpperCase();

                String primerNombre = nombreNorm;
                String apellidoPaterno = "";
                // The first space splits the normalized name. Example: "AAA BBB CCC" gives first
                // name "AAA" and surname "BBB CCC"; a name without spaces fills only the first
                // name.
                int ispindice = nombreNorm.indexOf(' ');
                if (ispindice > 0) {
                    primerNombre = nombreNorm.substring(0, ispindice).trim();
                    apellidoPaterno = nombreNorm.substring(ispindice + 1).trim();
                }

                // A blank password is replaced by a fixed default so the employee can still log
                // in.
                if (clave == null || clave.trim().isEmpty()) {
                    clave = "12345";
                }
                if (telefono == null) telefono = "";
                if (correo == null) correo = "";

                // Verificar si el usuario ya existe en nuestro sistema (idempotencia)
                ArrayList<String[]> empCheck = db.selectByColumn("empleado", "usuario", usuario);
                // An existing user with the same name is left untouched, so reruns neither update
                // nor duplicate employees.
                if (empCheck.isEmpty()) {
                    // Insertar empleado local
                    db.executeStatement(
                        "INSERT INTO empleado (nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo) " +
                        "VALUES ('" + primerNombre.replace("'", "''") + "', '" + apellidoPaterno.replace("'", "''") + "', '" + telefono.replace("'", "''") + "', '" + correo.replace("'", "''") + "', '" + usuario.replace("'", "''") + "', '" + clave.replace("'", "''") + "', 1)"
                    );
                    
                    // The highest employee id is taken to be the new row, and a permissions row
                    // with fixed flag strings is created for it.
                    int empId = db.maxId("empleado");
                    if (empId > 0) {
                        // Registrar permisos del empleado con todos los indicadores activos
                        db.executeStatement(
                            "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7) " +
                            "VALUES (" + empId + ", '1111', '1111', '1111', '1111', '1111', '1111', '11111')"
                        );
                        count++;
                    }
                }
            }
        } catch (Exception ex) {
            // An error is only logged, and users inserted before it stay in place.
            logger.log(java.util.logging.Level.WARNING, "Error al importar usuarios de Eleventa: " + ex.getMessage());
        }

        logger.info(String.format("Importación de usuarios de Eleventa finalizada: %d usuarios.", count));
    }
}
