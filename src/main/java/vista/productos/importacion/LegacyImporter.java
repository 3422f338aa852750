/*
 * Copies data from a legacy database, read through a JDBC Connection, into the application's own
 * tables, which are written through the DatabaseConnectionManager singleton. Departments become
 * clasificacion rows, clients become cliente rows and suppliers become proveedor rows; products
 * become producto rows together with their extra codes, purchase and sale prices, package and
 * promotion presentations and, optionally, expiry lots. Names and codes are trimmed and matched
 * against existing destination rows first, so running an import again skips or updates rows
 * instead of adding the same entity twice. importProducts finds the classification of each product
 * by looking up clasificacion rows by department name, so it should run after importDepartments;
 * otherwise every product gets classification 1. Inside importProducts the main product pass fills
 * a map from legacy product id to new product id, and the later package, promotion and lot passes
 * read that map.
 */
package vista.productos.importacion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Utilidad dedicada a la importación en bloque de las bases antiguas de Merxia.
 */
public class LegacyImporter {

    /**
     * Importa los departamentos de Merxia como clasificaciones.
     * @param con Conexión JDBC a la base de Merxia.
     */
    public static void importDepartments(Connection con) throws Exception {
        // The Connection is only read from; every write goes through this manager, which works on
        // the destination database.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // SELECT * is used so that columns are read by name and extra columns in the legacy table
        // do not matter.
        String depQuery = "SELECT * FROM DEPARTAMENTOS";
        try (Statement stmtDep = con.createStatement();
                ResultSet rsDep = stmtDep.executeQuery(depQuery)) {
            while (rsDep.next()) {
                String depName = rsDep.getString("NOMBRE");
                // Rows whose NOMBRE is null or blank are skipped without error.
                if (depName != null && !depName.trim().isEmpty()) {
                    // Names are stored trimmed and in upper case, so " Abarrotes " and "ABARROTES"
                    // collapse to one classification.
                    String clasDesc = depName.trim().toUpperCase();
                    // The existence check uses the normalized name, so only the first occurrence
                    // of a department name is inserted and later duplicates are ignored.
                    ArrayList<String[]> existingClas = dbManager.selectByColumn("clasificacion", "descripcion",
                            clasDesc);
                    if (existingClas.isEmpty()) {
                        // Single quotes are doubled so the value stays inside the SQL literal,
                        // e.g. D'ORO is written as 'D''ORO'.
                        String insertClasQuery = "INSERT INTO clasificacion (descripcion) VALUES ('"
                                + clasDesc.replace("'", "''") + "')";
                        dbManager.executeStatement(insertClasQuery);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure inside the loop, including a failed insert, lands here; it is logged and
            // rethrown with a message about the source table, while rows inserted before the
            // failure stay in place.
            Logger.getLogger(LegacyImporter.class.getName()).log(java.util.logging.Level.WARNING,
                    "Error al importar departamentos", ex);
            throw new Exception(
                    "Error al leer la tabla DEPARTAMENTOS. Verifica si la tabla existe en Merxia.", ex);
        }
    }

    /**
     * Importa los clientes con sus datos de contacto, dirección y límite de crédito.
     * @param con Conexión al origen.
     */
    public static void importClients(Connection con) throws Exception {
        // Follows the same pattern as importDepartments, but reads many optional columns and
        // builds one cliente row per new client name.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        String cliQuery = "SELECT * FROM CLIENTES";
        try (Statement stmtCli = con.createStatement();
                ResultSet rsCli = stmtCli.executeQuery(cliQuery)) {
            while (rsCli.next()) {
                // Each column is read in its own try block because a JDBC getString on a column
                // the ResultSet does not have throws; a missing column then leaves the default
                // value.
                String mName = "";
                try {
                    mName = rsCli.getString("NOMBRECOMPLETO");
                } catch (Exception ex) {
                }
                // NOMBRE is the fallback when NOMBRECOMPLETO is null, blank or absent from the
                // table.
                if (mName == null || mName.trim().isEmpty()) {
                    try {
                        mName = rsCli.getString("NOMBRE");
                    } catch (Exception ex) {
                    }
                }
                if (mName != null && !mName.trim().isEmpty()) {
                    // The trimmed upper-case name is both the stored name and the key used to
                    // detect an existing client.
                    String nom = mName.trim().toUpperCase();
                    ArrayList<String[]> existingCli = dbManager.selectByColumn("cliente", "nombre",
                            nom);
                    // Existing clients are left untouched; their phone, email, address and credit
                    // data are not updated.
                    if (existingCli.isEmpty()) {
                        String mPhone = "";
                        try {
                            mPhone = rsCli.getString("TELEFONO");
                        } catch (Exception ex) {
                        }
                        // Nulls become empty strings so the quote escaping below does not fail on
                        // null and the text "null" is never written.
                        if (mPhone == null)
                            mPhone = "";
                        String mEmail = "";
                        try {
                            mEmail = rsCli.getString("EMAIL");
                        } catch (Exception ex) {
                        }
                        if (mEmail == null)
                            mEmail = "";
                        String mAddr = "";
                        try {
                            mAddr = rsCli.getString("DIRECCION");
                        } catch (Exception ex) {
                        }
                        if (mAddr == null)
                            mAddr = "";
                        String mZip = "";
                        try {
                            mZip = rsCli.getString("CODIGOPOSTAL");
                        } catch (Exception ex) {
                        }
                        // The postal code is appended to the address: "CALLE 5" with code "06000"
                        // gives "CALLE 5 C.P. 06000"; an empty address gives "C.P. 06000" after
                        // the trim.
                        if (mZip != null && !mZip.trim().isEmpty())
                            mAddr = (mAddr + " C.P. " + mZip.trim()).trim();
                        // getFloat returns 0 for SQL NULL, so a null limit behaves like a missing
                        // column.
                        float credLim = 0;
                        try {
                            credLim = rsCli.getFloat("LIMITECREDITO");
                        } catch (Exception ex) {
                        }
                        int noLim = 0;
                        try {
                            noLim = rsCli.getInt("SINLIMITECREDITO");
                        } catch (Exception ex) {
                        }
                        // Credit is marked unlimited when the flag column is 1 or the limit is not
                        // positive: limit 0 with flag 0 gives 1, limit 500 with flag 0 gives 0.
                        int limIlim = (noLim == 1 || credLim <= 0) ? 1 : 0;

                        // Besides the read fields, new clients get fixed values: saldo 0, empty
                        // comentario, id_zona 1, puntos 0 and habilitar_puntos 0; the limit is
                        // written with Java float text, e.g. 500.0.
                        String insertCliQuery = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) VALUES ('"
                                +
                                nom.replace("'", "''") + "', '" + mPhone.replace("'", "''")
                                + "', '" + mEmail.replace("'", "''") + "', 0, '"
                                +
                                mAddr.replace("'", "''") + "', '', 1, 0, " + credLim + ", " + limIlim + ", 0)";
                        dbManager.executeStatement(insertCliQuery);
                    }
                }
            }
        } catch (Exception ex) {
            // Logged and rethrown like the department import; clients inserted before the failure
            // stay in place.
            Logger.getLogger(LegacyImporter.class.getName()).log(java.util.logging.Level.WARNING,
                    "Error al importar clientes", ex);
            throw new Exception("Error al leer la tabla CLIENTES. Verifica si la tabla existe en Merxia.",
                    ex);
        }
    }

    /**
     * Importa los proveedores probando los nombres de tabla PROVEEDORES y PROVEEDOR.
     * @param con Conexión al origen.
     */
    public static void importSuppliers(Connection con) {
        // Unlike the other imports this method never throws; every error is swallowed per table
        // name.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // The two names are tried in this order, and the first one whose full pass completes ends
        // the method.
        String[] providerTables = { "PROVEEDORES", "PROVEEDOR" };
        for (String tbl : providerTables) {
            try {
                // The table name comes only from the fixed array above, never from the source
                // data.
                String proQuery = "SELECT * FROM " + tbl;
                try (Statement stmtPro = con.createStatement();
                        ResultSet rsPro = stmtPro.executeQuery(proQuery)) {
                    while (rsPro.next()) {
                        String mName = "";
                        try {
                            mName = rsPro.getString("NOMBRECOMPLETO");
                        } catch (Exception ex) {
                        }
                        if (mName == null || mName.trim().isEmpty()) {
                            try {
                                mName = rsPro.getString("NOMBRE");
                            } catch (Exception ex) {
                            }
                        }

                        // New suppliers are detected by trimmed upper-case name, exactly like
                        // clients.
                        if (mName != null && !mName.trim().isEmpty()) {
                            String nom = mName.trim().toUpperCase();
                            ArrayList<String[]> existingPro = dbManager.selectByColumn("proveedor", "nombre",
                                    nom);
                            if (existingPro.isEmpty()) {
                                String mEmail = "";
                                try {
                                    mEmail = rsPro.getString("EMAIL");
                                } catch (Exception ex) {
                                }
                                if (mEmail == null)
                                    mEmail = "";
                                String mPhone = "";
                                try {
                                    mPhone = rsPro.getString("TELEFONO");
                                } catch (Exception ex) {
                                }
                                if (mPhone == null)
                                    mPhone = "";
                                // Only name, email and phone are copied; comentario is always
                                // written empty.
                                String insertProQuery = "INSERT INTO proveedor (nombre, email, telefono, comentario) VALUES ('"
                                        + nom.replace("'", "''") + "', '" + mEmail.replace("'", "''")
                                        + "', '" + mPhone.replace("'", "''") + "', '')";
                                dbManager.executeStatement(insertProQuery);
                            }
                        }
                    }
                }
                // If the query or any insert fails during the first table, the catch below moves
                // on to the next name, and suppliers already inserted from the first table remain.
                return; // Se encontró y procesó la tabla correcta, salimos del loop.
            } catch (Exception ex) {
                // Seguimos al siguiente nombre de tabla o terminamos si ninguna existe.
            }
        }
    }

    /**
     * Importa el catálogo de artículos con sus códigos adicionales, precios,
     * paquetes, promociones y, opcionalmente, lotes de caducidad.
     * @param con Conexión a la base de Merxia.
     * @param defUnit Unidad por defecto para los artículos que no se venden a granel.
     * @param impLotes Indica si se importan los lotes de caducidad.
     */
    public static void importProducts(Connection con, String defUnit, boolean impLotes) throws Exception {
        // Runs five passes in fixed order: department mapping, extra codes, the main product pass
        // (the only one whose failure is rethrown), packages, promotions and, when impLotes is
        // true, lots.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        // Maps the legacy department id, read as text, to the destination clasificacion id; the
        // product pass uses it to resolve the DEPT column.
        HashMap<String, Integer> clasMap = new HashMap<>();
        // A failure here is ignored, leaving the map empty and giving every product classification
        // 1.
        try (Statement stDep = con.createStatement();
                ResultSet rsDep = stDep.executeQuery("SELECT IDDEPARTAMENTO AS ID, NOMBRE FROM DEPARTAMENTOS")) {
            while (rsDep.next()) {
                String depId = rsDep.getString("ID");
                String depName = rsDep.getString("NOMBRE");
                if (depName != null) {
                    // The lookup uses the trimmed department name; the first matching row's column
                    // 0 is parsed as the classification id.
                    ArrayList<String[]> c = dbManager.selectByColumn("clasificacion",
                            "descripcion",
                            depName.trim());
                    if (!c.isEmpty()) {
                        clasMap.put(depId, Integer.parseInt(c.get(0)[0]));
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Maps the legacy product id to its normalized upper-case extra codes; the product pass
        // may remove one entry from a list when it promotes it to the main barcode.
        HashMap<String, ArrayList<String>> extrasCodigos = new HashMap<>();
        try (Statement stExtras = con.createStatement();
                ResultSet rsExtras = stExtras.executeQuery("SELECT IDPRODUCTO, CODIGO FROM PRODUCTOSCODIGOS")) {
            while (rsExtras.next()) {
                String prodId = rsExtras.getString("IDPRODUCTO");
                String code = rsExtras.getString("CODIGO");
                String cleanCode = AppUtils.normalizeCode(code);
                // Rows with no product id or with a code that normalizes to empty are dropped.
                if (prodId != null && !cleanCode.isEmpty()) {
                    String cleanUpperCode = cleanCode.toUpperCase();
                    extrasCodigos.computeIfAbsent(prodId, k -> new ArrayList<>()).add(cleanUpperCode);
                }
            }
        } catch (Exception ex) {
        }

        HashMap<String, Integer> idToProductIdMap = new HashMap<>();
        // Selects every product that is not itself a package in PRODUCTOSPAQUETES, since packages
        // are imported later as presentations of their base product. PCOSTO is the cost from the
        // latest inventory row, ULTIMA_COMPRA the latest inventory date or else the latest
        // supplier update, ULTIMA_VENTA the latest sale date, and DINVENTARIO the summed stock,
        // which is NULL when the product has no inventory rows.
        String validProductsQuery = "SELECT P.IDPRODUCTO, P.CODIGO, P.DESCRIPCION, P.PRECIOVENTA AS PFINAL, P.PRECIOMAYOREO AS PMAYOREOFINAL, P.IDDEPARTAMENTO AS DEPT, " +
                "(SELECT FIRST 1 I_COSTO.PRECIOCOSTO FROM PRODUCTOSINVENTARIOS I_COSTO WHERE I_COSTO.IDPRODUCTO = P.IDPRODUCTO ORDER BY I_COSTO.FECHA DESC, I_COSTO.IDPRODUCTOINVENTARIO DESC) AS PCOSTO, "
                +
                "COALESCE(" +
                " (SELECT FIRST 1 I_FECHA.FECHA FROM PRODUCTOSINVENTARIOS I_FECHA WHERE I_FECHA.IDPRODUCTO = P.IDPRODUCTO ORDER BY I_FECHA.FECHA DESC, I_FECHA.IDPRODUCTOINVENTARIO DESC), "
                +
                " (SELECT FIRST 1 PP_FECHA.FECHAACTUALIZACION FROM PROVEEDORESPRODUCTOS PP_FECHA WHERE PP_FECHA.IDPRODUCTO = P.IDPRODUCTO ORDER BY PP_FECHA.FECHAACTUALIZACION DESC, PP_FECHA.IDPROVEEDORPRODUCTO DESC)"
                +
                ") AS ULTIMA_COMPRA, " +
                "(SELECT FIRST 1 V.FECHA FROM VENTASPRODUCTOS VP JOIN VENTAS V ON VP.IDVENTA = V.IDVENTA WHERE VP.IDPRODUCTO = P.IDPRODUCTO ORDER BY V.FECHA DESC) AS ULTIMA_VENTA, "
                + "I_SUM.EXISTENCIA AS DINVENTARIO " +
                "FROM PRODUCTOS P " +
                "LEFT JOIN (SELECT IDPRODUCTO, SUM(EXISTENCIA) AS EXISTENCIA FROM PRODUCTOSINVENTARIOS GROUP BY IDPRODUCTO) I_SUM ON P.IDPRODUCTO = I_SUM.IDPRODUCTO "
                +
                "WHERE P.IDPRODUCTO NOT IN (SELECT IDPAQUETE FROM PRODUCTOSPAQUETES)";

        // Any exception in this pass, from reading or from a destination write, stops the
        // remaining product rows and is rethrown after logging.
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(validProductsQuery)) {
            while (rs.next()) {
                String orgProductId = rs.getString("IDPRODUCTO");
                String mCodigo = rs.getString("CODIGO");
                String mDesc = rs.getString("DESCRIPCION");

                String cleanCode = AppUtils.normalizeCode(mCodigo);
                // Rows without a usable code or description are skipped and get no entry in
                // idToProductIdMap, so later passes can only find them by code.
                if (cleanCode.isEmpty() || mDesc == null || mDesc.trim().isEmpty()) {
                    continue;
                }
                String cleanDesc = mDesc.trim().toUpperCase();

                String targetCode = cleanCode;
                String altRef = "";
                boolean isPrimaryShort = false;
                // A main code is short when it is not numeric or has at most 6 characters: "A12"
                // and "12345" are short, "7501234567890" is not.
                if (!AppUtils.isNumeric(targetCode) || targetCode.length() <= 6) {
                    isPrimaryShort = true;
                }

                // For a short main code, the first extra code that is numeric and 8 to 14
                // characters long becomes the barcode and the old code becomes the alternate key:
                // main "1234" with extras ["AB", "75012345"] gives barcode "75012345", altRef
                // "1234" and extras ["AB"].
                if (isPrimaryShort && orgProductId != null && extrasCodigos.containsKey(orgProductId)) {
                    ArrayList<String> extras = extrasCodigos.get(orgProductId);
                    String betterCode = null;
                    int matchIdx = -1;
                    for (int i = 0; i < extras.size(); i++) {
                        String eVal = AppUtils.normalizeCode(extras.get(i));
                        if (AppUtils.isNumeric(eVal) && eVal.length() >= 8 && eVal.length() <= 14) {
                            betterCode = eVal;
                            matchIdx = i;
                            break;
                        }
                    }
                    if (betterCode != null) {
                        altRef = targetCode;
                        targetCode = betterCode;
                        // Removing the promoted code from the shared list keeps it from being
                        // inserted again as an extra code and affects the has-extra-codes argument
                        // passed to Producto below.
                        extras.remove(matchIdx);
                    }
                }

                // A date-only value is written as yyyy-MM-dd followed by a zero time, the same
                // layout as the sale timestamp below; it stays empty when there is no date.
                String mLastPurchase = "";
                try {
                    java.sql.Date dLP = rs.getDate("ULTIMA_COMPRA");
                    if (dLP != null) {
                        mLastPurchase = dLP.toString() + " 00:00:00";
                    }
                } catch (Exception ex) {
                }

                String mLastSale = "";
                try {
                    java.sql.Timestamp ts = rs.getTimestamp("ULTIMA_VENTA");
                    if (ts != null) {
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        mLastSale = sdf.format(ts);
                    }
                } catch (Exception ex) {
                }

                // Cost falls back to 1 when the column is missing, NULL (getFloat gives 0) or not
                // positive: PCOSTO NULL becomes 0 and then 1.0.
                float pCosto = 1.0f;
                try {
                    pCosto = rs.getFloat("PCOSTO");
                } catch (Exception ex) {
                }
                if (pCosto <= 0)
                    pCosto = 1.0f;

                // Stock stays 0 when the product has no inventory rows, because the summed column
                // is then NULL.
                float stock = 0.0f;
                try {
                    stock = rs.getFloat("DINVENTARIO");
                } catch (Exception ex) {
                }
                String mDept = "";
                try {
                    mDept = rs.getString("DEPT");
                } catch (Exception ex) {
                }
                // PFINAL is tried first and PVENTA only when it is not positive or cannot be read;
                // if neither yields a positive value, no retail price is written further down.
                float pVenta = 0.0f;
                try {
                    pVenta = rs.getFloat("PFINAL");
                    if (pVenta <= 0) {
                        pVenta = rs.getFloat("PVENTA");
                    }
                } catch (Exception ex) {
                    try {
                        pVenta = rs.getFloat("PVENTA");
                    } catch (Exception exi) {
                    }
                }
                // Wholesale price uses the same two-step fallback, PMAYOREOFINAL first and then
                // MAYOREO.
                float pMayoreo = 0.0f;
                try {
                    pMayoreo = rs.getFloat("PMAYOREOFINAL");
                    if (pMayoreo <= 0) {
                        pMayoreo = rs.getFloat("MAYOREO");
                    }
                } catch (Exception ex) {
                    try {
                        pMayoreo = rs.getFloat("MAYOREO");
                    } catch (Exception exi) {
                    }
                }

                // Classification 1 is used when the department id is null or was not mapped in the
                // first pass.
                int clasId = 1;
                if (mDept != null && clasMap.containsKey(mDept)) {
                    clasId = clasMap.get(mDept);
                }

                boolean isGranel = isBulkSold(rs);

                // A product is flagged as a service when USA_INVENTARIO holds a false-like value
                // ("f", "0", "n", "false"), or, when that column is NULL, when SERVICIO is "1",
                // "t" or "s"; the flag goes to Producto and to is_servicio.
                boolean isKit = false;
                try {
                    String servStr = rs.getString("USA_INVENTARIO");
                    if (servStr != null) {
                        String b = servStr.trim().toLowerCase();
                        if (b.equals("f") || b.equals("0") || b.equals("n") || b.equals("false")) {
                            isKit = true;
                        }
                    } else {
                        servStr = rs.getString("SERVICIO");
                        if (servStr != null) {
                            if (servStr.equals("1") || servStr.equalsIgnoreCase("t")
                                    || servStr.equalsIgnoreCase("s")) {
                                isKit = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // Deletion is read from ELIMINADO_EN being non-null; only if reading that column
                // throws is STATUS == 0 tried, and only if that throws, ACTIVO == 0. Deleted
                // products are still imported, but as not visible.
                boolean isDeleted = false;
                try {
                    Object objDeleted = rs.getTimestamp("ELIMINADO_EN");
                    if (objDeleted != null || rs.getObject("ELIMINADO_EN") != null) {
                        isDeleted = true;
                    }
                } catch (Exception ex) {
                    try {
                        if (rs.getInt("STATUS") == 0)
                            isDeleted = true;
                    } catch (Exception e2) {
                        try {
                            if (rs.getInt("ACTIVO") == 0)
                                isDeleted = true;
                        } catch (Exception e3) {
                        }
                    }
                }
                boolean isVisibleVal = !isDeleted;

                // The sale and purchase unit is "KG" for bulk products, otherwise defUnit when it
                // is non-empty, otherwise "PIEZA".
                String targetUnit = isGranel ? "KG" : (defUnit != null && !defUnit.isEmpty() ? defUnit : "PIEZA");

                // An existing product is found by barcode first, and by alternate key only when a
                // short main code was replaced, since altRef is empty otherwise.
                ArrayList<String[]> byBarcode = dbManager.selectByColumn("producto", "codigo_barras", targetCode);
                if (byBarcode.isEmpty() && !altRef.isEmpty()) {
                    byBarcode = dbManager.selectByColumn("producto", "clave_alterna", altRef);
                }

                int target_id;
                // New product: built with many fixed defaults, brand 1 "SIN MARCA" among them;
                // save() returns the new id used as target_id for all following writes of this
                // row.
                if (byBarcode.isEmpty()) {
                    String finalBarcode = targetCode;
                    Producto p = new Producto(finalBarcode, altRef,
                            new Marca(1, "SIN MARCA"), new Classification(clasId, ""),
                            cleanDesc, stock, pCosto, 5.0f, false, "",
                            isGranel, 10.0f, AppUtils.currentDateTime(), false, isVisibleVal, false,
                            0, false, isKit, false, false, false,
                            1, mLastSale, mLastPurchase, false,
                            orgProductId != null && extrasCodigos.containsKey(orgProductId)
                                    && !extrasCodigos.get(orgProductId).isEmpty(),
                            0.0f, "", "", 0.0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
                    target_id = p.save();
                } else {
                    // Existing product: only stock, bulk, service and visibility flags are
                    // overwritten, plus the alternate key and dates when they have a value;
                    // description and classification are kept.
                    String eId = byBarcode.get(0)[0];
                    target_id = Integer.parseInt(eId);
                    String clausaClaveAlt = !altRef.isEmpty() ? ", clave_alterna = '" + altRef.replace("'", "''") + "'" : "";
                    String clausaFechas = "";
                    if (!mLastPurchase.isEmpty())
                        clausaFechas += ", fecha_compra = '" + mLastPurchase + "'";
                    if (!mLastSale.isEmpty())
                        clausaFechas += ", fecha_venta = '" + mLastSale + "'";

                    String updProd = "UPDATE producto SET existencia = " + stock + ", granel = "
                            + (isGranel ? 1 : 0) + ", is_servicio = " + (isKit ? 1 : 0)
                            + ", visible = " + (isVisibleVal ? 1 : 0) + clausaClaveAlt + clausaFechas + " WHERE id = " + target_id;
                    dbManager.executeStatement(updProd);
                }
                // Only rows with a legacy id and a positive destination id are mapped, and the
                // later passes rely on this map first.
                if (orgProductId != null && target_id > 0) {
                    idToProductIdMap.put(orgProductId, target_id);
                }

                if (target_id > 0) {
                    // Creates one purchase price row in the target unit when the product has none;
                    // otherwise sets pCosto on every purchase price row of the product.
                    if (dbManager.selectByColumn("precio_compra", "id_producto", target_id + "").isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(target_id, 1, targetUnit, pCosto, 1.0f,
                                0.0f, 0.0f, 0.0f);
                        pc.save();
                    } else {
                        dbManager.executeStatement("UPDATE precio_compra SET precio = " + pCosto
                                + " WHERE id_producto = " + target_id);
                    }

                    float saleP = pVenta > 0 ? pVenta : 0.0f;
                    // Retail price is written only when positive, as the orden 1 presentation
                    // whose tipo is the unit name, updating that row when it already exists.
                    if (saleP > 0) {
                        ArrayList<String[]> byTypeList = dbManager.queryRowsWithParams(
                                "SELECT * FROM precio_venta WHERE id_producto = " + target_id + " AND tipo = '"
                                        + targetUnit.replace("'", "''") + "'",
                                null);
                        if (byTypeList.isEmpty()) {
                            ProductoPresentacion pv = new ProductoPresentacion(target_id, 1,
                                    targetUnit, saleP, 1.0f, false, false, 0.0f);
                            pv.save();
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + saleP
                                    + " WHERE id_producto = " + target_id + " AND tipo = '"
                                    + targetUnit.replace("'", "''") + "'");
                        }
                    }

                    float whSaleP = pMayoreo > 0 ? pMayoreo : 0.0f;

                    // Wholesale is kept as a separate "<unit> MAYOREO" presentation at orden 2
                    // only when it is positive and differs from retail; otherwise any such row is
                    // deleted. Unit PIEZA, retail 10, wholesale 9 gives "PIEZA MAYOREO" at 9;
                    // wholesale 10 removes it.
                    if (whSaleP > 0 && whSaleP != saleP) {
                        ArrayList<String[]> byTypeList = dbManager.queryRowsWithParams(
                                "SELECT * FROM precio_venta WHERE id_producto = " + target_id + " AND tipo = '"
                                        + (targetUnit + " MAYOREO").replace("'", "''") + "'",
                                null);
                        if (byTypeList.isEmpty()) {
                            ProductoPresentacion pv = new ProductoPresentacion(target_id, 2,
                                    targetUnit + " MAYOREO", whSaleP, 1.0f, false, false, 0.0f);
                            pv.save();
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + whSaleP
                                    + " WHERE id_producto = " + target_id + " AND tipo = '"
                                    + (targetUnit + " MAYOREO").replace("'", "''") + "'");
                        }
                    } else {
                        dbManager.executeStatement(
                                "DELETE FROM precio_venta WHERE id_producto = " + target_id + " AND tipo = '"
                                        + (targetUnit + " MAYOREO").replace("'", "''") + "'");
                    }

                    // Remaining extra codes go to producto_codigos with cantidad 1 and
                    // read_by_cantidad 0, skipping the main barcode, the alternate key and codes
                    // already stored for this product; has_codigo is set on each insert.
                    if (orgProductId != null && extrasCodigos.containsKey(orgProductId)) {
                        ArrayList<String> codes = extrasCodigos.get(orgProductId);
                        for (String extraCode : codes) {
                            String cleanExtraCode = AppUtils.normalizeCode(extraCode);
                            if (!cleanExtraCode.isEmpty() && !cleanExtraCode.equals(targetCode)) {
                                if (!altRef.isEmpty() && cleanExtraCode.equalsIgnoreCase(altRef))
                                    continue;
                                ArrayList<String[]> byCodeList = dbManager
                                        .queryRowsWithParams("SELECT * FROM producto_codigos WHERE id_producto = "
                                                + target_id + " AND codigo = '"
                                                + cleanExtraCode.replace("'", "''")
                                                + "'", null);
                                if (byCodeList.isEmpty()) {
                                    String insertCodigoSql = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                            + target_id + ", '" + cleanExtraCode.replace("'", "''")
                                            + "', 1, 0)";
                                    dbManager.executeStatement(insertCodigoSql);
                                    dbManager.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = "
                                            + target_id);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // This catch is the one failure path of importProducts that reaches the caller; the
            // package, promotion and lot passes below do not run after it.
            Logger.getLogger(LegacyImporter.class.getName()).log(java.util.logging.Level.WARNING,
                    "Error al importar productos", ex);
            throw new Exception(
                    "Error al leer la tabla PRODUCTOS. Verifica si la tabla existe en Merxia.", ex);
        }

        // Any failure in the package pass is swallowed and ends only this pass. Each package row
        // links a base product to the package's own code, its sale price and the quantity it
        // holds.
        try {
            String paqQuery = "SELECT PP.IDPRODUCTO AS BASE_ID, PP.CANTIDAD, P_PAQ.CODIGO AS PAQUETE_CODIGO, P_PAQ.PRECIOVENTA AS PAQUETE_PRECIO, P_BASE.CODIGO AS BASE_CODIGO "
                    +
                    "FROM PRODUCTOSPAQUETES PP " +
                    "JOIN PRODUCTOS P_PAQ ON PP.IDPAQUETE = P_PAQ.IDPRODUCTO " +
                    "JOIN PRODUCTOS P_BASE ON PP.IDPRODUCTO = P_BASE.IDPRODUCTO";
            try (Statement stPaq = con.createStatement();
                    ResultSet rsPaq = stPaq.executeQuery(paqQuery)) {
                while (rsPaq.next()) {
                    float cantPaq = rsPaq.getFloat("CANTIDAD");
                    String codigoPaquete = rsPaq.getString("PAQUETE_CODIGO");
                    float precioPaquete = rsPaq.getFloat("PAQUETE_PRECIO");
                    String baseCodigo = rsPaq.getString("BASE_CODIGO");
                    String baseId = rsPaq.getString("BASE_ID");

                    String cleanBaseCodigo = AppUtils.normalizeCode(baseCodigo);
                    // The presentation type shows the quantity without decimals when it is whole:
                    // 12.0 gives "PAQUETE/12", 2.5 gives "PAQUETE/2.5".
                    String targetTipo = "PAQUETE/"
                            + (cantPaq == (long) cantPaq ? String.format("%d", (long) cantPaq)
                                    : String.format("%s", cantPaq));

                    // The base product is found through idToProductIdMap first, then by barcode,
                    // then by alternate key of the normalized base code; 0 means not found and the
                    // row is skipped.
                    int baseProductId = 0;
                    if (baseId != null && idToProductIdMap.containsKey(baseId)) {
                        baseProductId = idToProductIdMap.get(baseId);
                    } else if (!cleanBaseCodigo.isEmpty()) {
                        ArrayList<String[]> bpList = dbManager.selectByColumn("producto", "codigo_barras",
                                cleanBaseCodigo);
                        if (bpList.isEmpty()) {
                            bpList = dbManager.selectByColumn("producto", "clave_alterna", cleanBaseCodigo);
                        }
                        if (!bpList.isEmpty())
                            baseProductId = Integer.parseInt(bpList.get(0)[0]);
                    }

                    if (baseProductId > 0) {
                        ArrayList<String[]> existsPrice = dbManager.queryRowsWithParams(
                                "SELECT id, orden FROM precio_venta WHERE id_producto = " + baseProductId
                                        + " AND tipo = '"
                                        + targetTipo.replace("'", "''") + "'",
                                null);
                        // A new presentation goes one past the highest orden of the product:
                        // existing orden 1 and 2 give 3; with no rows, or an unparsable maximum,
                        // it uses 2 + 1 = 3.
                        if (existsPrice.isEmpty()) {
                            int maxOrden = 2;
                            ArrayList<String[]> getMax = dbManager.queryRowsWithParams(
                                    "SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + baseProductId, null);
                            if (!getMax.isEmpty() && getMax.get(0)[0] != null) {
                                try {
                                    maxOrden = Integer.parseInt(getMax.get(0)[0]);
                                } catch (Exception e) {
                                }
                            }
                            ProductoPresentacion packPv = new ProductoPresentacion(baseProductId,
                                    maxOrden + 1, targetTipo, precioPaquete, cantPaq, false, false,
                                    0.0f);
                            packPv.save();
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + precioPaquete
                                    + ", cantidad = " + cantPaq + " WHERE id_producto = "
                                    + baseProductId
                                    + " AND tipo = '" + targetTipo.replace("'", "''") + "'");
                        }

                        // The base cost is read from the producto.precio_compra column and
                        // defaults to 1 when it is missing, unparsable or not positive.
                        float baseCost = 1.0f;
                        ArrayList<String[]> getBaseCost = dbManager
                                .queryRowsWithParams("SELECT precio_compra FROM producto WHERE id = " + baseProductId,
                                        null);
                        if (!getBaseCost.isEmpty() && getBaseCost.get(0)[0] != null) {
                            try {
                                baseCost = Float.parseFloat(getBaseCost.get(0)[0]);
                            } catch (Exception exx) {
                            }
                        }
                        if (baseCost <= 0)
                            baseCost = 1.0f;

                        // Package cost is the base cost times the quantity rounded to a whole
                        // number: 3.4 × 12 = 40.8 gives 41.
                        float packCost = Math.round(baseCost * cantPaq);
                        // Purchase rows of type PIEZA or defUnit are removed, leaving the package
                        // price as the product's purchase price; a null defUnit makes this line
                        // throw and ends the pass.
                        dbManager.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + baseProductId
                                + " AND (tipo = 'PIEZA' OR tipo = '"
                                + defUnit.replace("'", "''") + "')");
                        ArrayList<String[]> existsPurchase = dbManager.queryRowsWithParams(
                                "SELECT id FROM precio_compra WHERE id_producto = " + baseProductId + " AND tipo = '"
                                        + targetTipo.replace("'", "''")
                                        + "'",
                                null);
                        // A new package purchase price row is created at orden 1 with the package
                        // quantity; an existing one gets the new price and quantity.
                        if (existsPurchase.isEmpty()) {
                            PrecioCompra pcPack = new PrecioCompra(baseProductId, 1, targetTipo,
                                    packCost, cantPaq, 0.0f, 0.0f, 0.0f);
                            pcPack.save();
                        } else {
                            dbManager.executeStatement("UPDATE precio_compra SET precio = " + packCost
                                    + ", cantidad = " + cantPaq + " WHERE id = "
                                    + existsPurchase.get(0)[0]);
                        }

                        // The package's own barcode is stored as an extra code of the base
                        // product, with the quantity truncated to an int and read_by_cantidad 1,
                        // unlike the 0 used for plain extra codes; it is skipped when it equals
                        // the base code or is already stored.
                        if (codigoPaquete != null && !codigoPaquete.trim().isEmpty()) {
                            String cleanPaqCode = AppUtils.normalizeCode(codigoPaquete);
                            if (!cleanPaqCode.isEmpty() && !cleanPaqCode.equals(cleanBaseCodigo)) {
                                ArrayList<String[]> byCodeList = dbManager
                                        .queryRowsWithParams("SELECT * FROM producto_codigos WHERE id_producto = "
                                                + baseProductId + " AND codigo = '"
                                                + cleanPaqCode.replace("'", "''")
                                                + "'", null);
                                if (byCodeList.isEmpty()) {
                                    dbManager.executeStatement(
                                            "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                                    + baseProductId + ", '"
                                                    + cleanPaqCode.replace("'", "''")
                                                    + "', " + (int) cantPaq + ", 1)");
                                    dbManager.executeStatement(
                                            "UPDATE producto SET has_codigo = 1 WHERE id = " + baseProductId);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exPaq) {
        }

        // Promotions become "PROMOCION/<quantity>" sale presentations of the base product, and any
        // failure ends only this pass; no purchase prices or codes are written here.
        try {
            String promoQuery = "SELECT PR.IDPRODUCTO AS BASE_ID, PR.CANTIDADINICIAL AS CANTIDAD, PR.PRECIO, P.CODIGO AS BASE_CODIGO FROM PROMOCIONES PR JOIN PRODUCTOS P ON PR.IDPRODUCTO = P.IDPRODUCTO";
            try (Statement stPromo = con.createStatement();
                    ResultSet rsPromo = stPromo.executeQuery(promoQuery)) {
                while (rsPromo.next()) {
                    float cantProm = rsPromo.getFloat("CANTIDAD");
                    float precioProm = rsPromo.getFloat("PRECIO");
                    String baseCodigo = rsPromo.getString("BASE_CODIGO");
                    String baseId = rsPromo.getString("BASE_ID");
                    String cleanBaseCodigo = AppUtils.normalizeCode(baseCodigo);
                    // Promotions with a quantity or price that is not positive are skipped,
                    // including NULL values that getFloat turns into 0.
                    if (cantProm <= 0 || precioProm <= 0)
                        continue;
                    String targetTipo = "PROMOCION/"
                            + (cantProm == (long) cantProm ? String.format("%d", (long) cantProm)
                                    : String.format("%s", cantProm));

                    // The base product is resolved the same way as for packages: map, then
                    // barcode, then alternate key.
                    int baseProductId = 0;
                    if (baseId != null && idToProductIdMap.containsKey(baseId)) {
                        baseProductId = idToProductIdMap.get(baseId);
                    } else if (!cleanBaseCodigo.isEmpty()) {
                        ArrayList<String[]> bpList = dbManager.selectByColumn("producto", "codigo_barras",
                                cleanBaseCodigo);
                        if (bpList.isEmpty()) {
                            bpList = dbManager.selectByColumn("producto", "clave_alterna", cleanBaseCodigo);
                        }
                        if (!bpList.isEmpty())
                            baseProductId = Integer.parseInt(bpList.get(0)[0]);
                    }

                    if (baseProductId > 0) {
                        ArrayList<String[]> existsPrice = dbManager.queryRowsWithParams(
                                "SELECT id, orden FROM precio_venta WHERE id_producto = " + baseProductId
                                        + " AND tipo = '"
                                        + targetTipo.replace("'", "''") + "'",
                                null);
                        // orden works as for packages, but the default maximum is 3, so a product
                        // with no presentations gets 4.
                        if (existsPrice.isEmpty()) {
                            int maxOrden = 3;
                            ArrayList<String[]> getMax = dbManager.queryRowsWithParams(
                                    "SELECT MAX(orden) FROM precio_venta WHERE id_producto = " + baseProductId, null);
                            if (!getMax.isEmpty() && getMax.get(0)[0] != null) {
                                try {
                                    maxOrden = Integer.parseInt(getMax.get(0)[0]);
                                } catch (Exception e) {
                                }
                            }
                            ProductoPresentacion promoPv = new ProductoPresentacion(baseProductId,
                                    maxOrden + 1, targetTipo, precioProm, cantProm, false, false,
                                    0.0f);
                            promoPv.save();
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + precioProm
                                    + ", cantidad = " + cantProm + " WHERE id_producto = "
                                    + baseProductId
                                    + " AND tipo = '" + targetTipo.replace("'", "''") + "'");
                        }
                    }
                }
            }
        } catch (Exception exProm) {
        }

        // Lots are imported only when impLotes is true, from inventory rows with a non-blank lot;
        // any failure ends only this pass.
        if (impLotes) {
            try {
                String lotesQuery = "SELECT I.IDPRODUCTO AS BASE_ID, I.LOTE, I.FECHACADUCIDAD, I.EXISTENCIA, P.CODIGO AS BASE_CODIGO "
                        +
                        "FROM PRODUCTOSINVENTARIOS I " +
                        "JOIN PRODUCTOS P ON I.IDPRODUCTO = P.IDPRODUCTO " +
                        "WHERE I.LOTE IS NOT NULL AND TRIM(I.LOTE) <> ''";
                try (Statement stLotes = con.createStatement();
                        ResultSet rsLotes = stLotes.executeQuery(lotesQuery)) {
                    while (rsLotes.next()) {
                        String mLote = rsLotes.getString("LOTE");
                        String fCadu = rsLotes.getString("FECHACADUCIDAD");
                        float exi = rsLotes.getFloat("EXISTENCIA");
                        String baseCodigo = rsLotes.getString("BASE_CODIGO");
                        String baseId = rsLotes.getString("BASE_ID");
                        String cleanBaseCodigo = AppUtils.normalizeCode(baseCodigo);

                        if (mLote == null || mLote.trim().isEmpty())
                            continue;
                        // Lot names are trimmed and uppercased, and the pair of destination
                        // product id and lot name identifies an existing lot.
                        mLote = mLote.trim().toUpperCase();
                        // A null expiry becomes empty, and longer text keeps only its first ten
                        // characters: a value in yyyy-MM-dd HH:mm:ss form becomes yyyy-MM-dd.
                        if (fCadu == null)
                            fCadu = "";
                        else if (fCadu.length() > 10)
                            fCadu = fCadu.substring(0, 10);

                        int targetId = 0;
                        if (baseId != null && idToProductIdMap.containsKey(baseId)) {
                            targetId = idToProductIdMap.get(baseId);
                        } else if (!cleanBaseCodigo.isEmpty()) {
                            ArrayList<String[]> bpList = dbManager.selectByColumn("producto", "codigo_barras",
                                    cleanBaseCodigo);
                            if (bpList.isEmpty()) {
                                bpList = dbManager.selectByColumn("producto", "clave_alterna", cleanBaseCodigo);
                            }
                            if (!bpList.isEmpty())
                                targetId = Integer.parseInt(bpList.get(0)[0]);
                        }

                        if (targetId > 0) {
                            ArrayList<String[]> existingLote = dbManager.queryRowsWithParams(
                                    "SELECT id FROM lote_caducidad WHERE id_producto = " + targetId + " AND lote = '"
                                            + mLote.replace("'", "''") + "'",
                                    null);
                            // New lots are created with unit "PIEZA" whatever the product's unit;
                            // an existing lot gets its final stock and expiry date overwritten.
                            if (existingLote.isEmpty()) {
                                LoteCaducidad lc = new LoteCaducidad(targetId, mLote, fCadu, exi,
                                        "PIEZA");
                                lc.save();
                            } else {
                                dbManager.executeStatement("UPDATE lote_caducidad SET existencia_final = " + exi
                                        + ", fecha_caducidad = '" + fCadu.replace("'", "''") + "' WHERE id = "
                                        + existingLote.get(0)[0]);
                            }
                            // The product is flagged as lot-tracked whether the lot was inserted
                            // or updated.
                            dbManager.executeStatement(
                                    "UPDATE producto SET is_lote_caducidad = 1 WHERE id = " + targetId);
                        }
                    }
                }
            } catch (Exception exLotes) {
            }
        }
    }

    /** Infiere si una partida importada es vendible a granel buscando múltiples alias en el origen. */
    private static boolean isBulkSold(ResultSet rs) {
        // Checks several source columns in turn and returns true on the first one that signals
        // bulk sale; a missing column throws, and its block is skipped.
        try {
            // SE_VENDE_POR counts as bulk for "G", "D", "K" or text starting with GRANEL, DECIMAL
            // or KILO, or containing GRANEL, compared in upper case.
            String val = rs.getString("SE_VENDE_POR");
            if (val != null) {
                String b = val.trim().toUpperCase();
                if (b.equals("G") || b.startsWith("GRANEL") || b.contains("GRANEL")
                        || b.equals("D") || b.startsWith("DECIMAL") || b.equals("K")
                        || b.startsWith("KILO")) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        // ESGRANEL, ES_GRANEL and USA_DECIMALES are read as true-like flags: "t", "1", "true", "s"
        // or "si" in lower case.
        try {
            String val = rs.getString("ESGRANEL");
            if (val != null) {
                String b = val.trim().toLowerCase();
                if (b.equals("t") || b.equals("1") || b.equals("true") || b.equals("s")
                        || b.equals("si"))
                    return true;
            }
        } catch (Exception ex) {
        }
        try {
            String val = rs.getString("ES_GRANEL");
            if (val != null) {
                String b = val.trim().toLowerCase();
                if (b.equals("t") || b.equals("1") || b.equals("true") || b.equals("s")
                        || b.equals("si"))
                    return true;
            }
        } catch (Exception ex) {
        }
        try {
            String val = rs.getString("USA_DECIMALES");
            if (val != null) {
                String b = val.trim().toLowerCase();
                if (b.equals("t") || b.equals("1") || b.equals("true") || b.equals("s")
                        || b.equals("si"))
                    return true;
            }
        } catch (Exception ex) {
        }
        // TVENTA and TIPO_VENTA use the SE_VENDE_POR codes without the K and KILO forms.
        try {
            String val = rs.getString("TVENTA");
            if (val != null) {
                String b = val.trim().toUpperCase();
                if (b.equals("G") || b.startsWith("GRANEL") || b.contains("GRANEL")
                        || b.equals("D") || b.startsWith("DECIMAL"))
                    return true;
            }
        } catch (Exception ex) {
        }
        try {
            String val = rs.getString("TIPO_VENTA");
            if (val != null) {
                String b = val.trim().toUpperCase();
                if (b.equals("G") || b.startsWith("GRANEL") || b.contains("GRANEL")
                        || b.equals("D") || b.startsWith("DECIMAL"))
                    return true;
            }
        } catch (Exception ex) {
        }
        // The unit name falls back from UNIDAD_MEDIDA to MEDIDA to UNIDAD when the previous one is
        // null or blank; weight, volume and length units count as bulk. If UNIDAD_MEDIDA itself
        // throws, the fallbacks are not tried.
        try {
            String ums = rs.getString("UNIDAD_MEDIDA");
            if (ums == null || ums.trim().isEmpty()) {
                try {
                    ums = rs.getString("MEDIDA");
                } catch (Exception ex) {
                }
            }
            if (ums == null || ums.trim().isEmpty()) {
                try {
                    ums = rs.getString("UNIDAD");
                } catch (Exception ex) {
                }
            }
            if (ums != null) {
                String b = ums.trim().toUpperCase();
                if (b.equals("KG") || b.equals("KGS") || b.startsWith("KILO") || b.equals("GR")
                        || b.startsWith("GRAM") || b.equals("LT") || b.startsWith("LITR")
                        || b.equals("MT") || b.startsWith("METR")) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        // No column matched, so the product is treated as sold by unit and importProducts uses
        // defUnit or PIEZA.
        return false;
    }
}
