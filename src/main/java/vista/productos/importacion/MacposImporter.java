/*
 * Copies catalog, customer, supplier, staff and history records from a SQLite point-of-sale
 * database into the local store reached through the DatabaseConnectionManager singleton.
 * abrirConexion opens the source connection, and the caller passes it to the static import methods
 * it wants. Each method reads source rows with plain Statements and writes local rows with SQL
 * strings or the model objects' guardar calls; where it needs the new local id, it takes it from
 * maxId right after the insert. Links from source records to local ones are rebuilt in memory by
 * matching trimmed uppercase names for clients and suppliers and normalized codes for products, so
 * purchases, sales and quotes find their matches only when those catalog rows already exist
 * locally. On a re-run, rows already present are skipped, either by a name or code lookup or by a
 * marker holding the source id that an earlier run wrote into the local comentario column.
 */
package vista.productos.importacion;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Importador de datos desde la base de datos SQLite de MACPOS.
 * Soporta precios multi-nivel.
 */
public class MacposImporter {

    private static final Logger logger = Logger.getLogger(MacposImporter.class.getName());

    /**
     * Abre la base de datos SQLite de MACPOS y retorna la conexión activa.
     */
    public static Connection abrirConexion(String ruta) throws ClassNotFoundException, SQLException {
        // A null, empty or all-space path is rejected with an unchecked IllegalArgumentException
        // before any file or driver work, so callers catching only the declared checked exceptions
        // will not catch it.
        if (ruta == null || ruta.trim().isEmpty()) {
            throw new IllegalArgumentException("La ruta de la base de datos de MACPOS no puede estar vacía.");
        }
        // Only existence is checked: a directory or an unreadable file passes this guard and fails
        // later, at getConnection or at the first query.
        File dbFile = new File(ruta);
        if (!dbFile.exists()) {
            throw new IllegalArgumentException("No se encontró el archivo de base de datos de MACPOS en: " + ruta);
        }
        // Loading the class by name registers the SQLite JDBC driver with DriverManager; if the
        // driver is not on the classpath this throws ClassNotFoundException to the caller.
        Class.forName("org.sqlite.JDBC");
        // The URL is built from the absolute path, so a relative argument is resolved once against
        // the process working directory.
        String serverURL = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        // The connection is returned open and none of the import methods close it; they only
        // create Statements on it, so the caller owns closing it after the last import.
        return DriverManager.getConnection(serverURL);
    }

    /**
     * Importa los departamentos/categorías interpretándolos como Clasificaciones locales.
     */
    public static void importarDepartamentos(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de departamentos/categorías de MACPOS...");

        // Entries from both columns go into one set after trimming and uppercasing, so "Bebidas"
        // from DEPARTAMENTO and " BEBIDAS" from CATEGORIA collapse into a single classification.
        Set<String> departamentosUnicos = new HashSet<>();

        // Extraer departamentos y categorías de productos
        try (Statement stmtProd = macposConn.createStatement()) {
            // Columna DEPARTAMENTO
            try (ResultSet rsProd = stmtProd.executeQuery("SELECT DISTINCT DEPARTAMENTO FROM productos WHERE DEPARTAMENTO IS NOT NULL AND TRIM(DEPARTAMENTO) != ''")) {
                // Each source value is checked again in Java before trimming, even though the SQL
                // already filters out null and blank values.
                while (rsProd.next()) {
                    String dept = rsProd.getString(1);
                    if (dept != null && !dept.trim().isEmpty()) {
                        departamentosUnicos.add(dept.trim().toUpperCase());
                    }
                }
            } catch (Exception e) {
                // Columna inexistente: se ignora
            }
            // Each column has its own query and catch, so a source table that lacks one of the two
            // columns still contributes the other instead of aborting the method.
            try (ResultSet rsProd = stmtProd.executeQuery("SELECT DISTINCT CATEGORIA FROM productos WHERE CATEGORIA IS NOT NULL AND TRIM(CATEGORIA) != ''")) {
                while (rsProd.next()) {
                    String dept = rsProd.getString(1);
                    if (dept != null && !dept.trim().isEmpty()) {
                        departamentosUnicos.add(dept.trim().toUpperCase());
                    }
                }
            } catch (Exception e) {
                // Columna inexistente: se ignora
            }
        }

        // Insertar los detectados que no existan aún
        int totalDepts = 0;
        // Only names with no classification row of the same description are inserted, so a second
        // run inserts nothing; totalDepts counts inserts, not detected names.
        for (String depts : departamentosUnicos) {
            ArrayList<String[]> existente = dbManager.selectByColumn("clasificacion", "descripcion", depts);
            if (existente.isEmpty()) {
                // Doubling single quotes embeds the text in the SQL literal; a value like A'B
                // becomes A''B.
                dbManager.executeStatement("INSERT INTO clasificacion (descripcion) VALUES ('" + depts.replace("'", "''") + "')");
                totalDepts++;
            }
        }

        logger.info(String.format("Importación de departamentos de MACPOS finalizada: %d registrados.", totalDepts));
    }

    /**
     * Importa los clientes de MACPOS a la base local.
     */
    public static void importarClientes(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de clientes de MACPOS...");

        // SELECT * lets each optional column be probed one by one below: reading a column the
        // table lacks throws, the catch swallows it, and the variable keeps its default.
        String query = "SELECT * FROM clientes ORDER BY id ASC";
        int clientsCount = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                String nombre = rs.getString("nombre");
                // When nombre is blank, razon_social is tried; rows with neither are skipped and
                // are not counted.
                if (nombre == null || nombre.trim().isEmpty()) {
                    try { nombre = rs.getString("razon_social"); } catch (Exception ignore) {}
                }
                if (nombre == null || nombre.trim().isEmpty()) {
                    continue;
                }
                // The trimmed uppercase name is both the duplicate key and the stored name, so "
                // Abc " and "ABC" count as the same client.
                String nombreUpper = nombre.trim().toUpperCase();

                // Verificar duplicados
                ArrayList<String[]> existentes = dbManager.selectByColumn("cliente", "nombre", nombreUpper);
                // An existing local client with the same uppercase name is left untouched; its
                // source row is neither updated nor counted.
                if (!existentes.isEmpty()) {
                    continue;
                }

                // The phone prefers celular and falls back to telefono only when celular is null
                // or blank; if both are null, it becomes empty text.
                String tel = "";
                try { tel = rs.getString("celular"); } catch (Exception ignore) {}
                if (tel == null || tel.trim().isEmpty()) {
                    try { tel = rs.getString("telefono"); } catch (Exception ignore) {}
                }
                if (tel == null) tel = "";

                String email = "";
                try { email = rs.getString("email"); } catch (Exception ignore) {}
                if (email == null) email = "";

                String dir = "";
                try { dir = rs.getString("direccion"); } catch (Exception ignore) {}
                if (dir == null || dir.trim().isEmpty()) {
                    try { dir = rs.getString("domicilio"); } catch (Exception ignore) {}
                }
                if (dir == null) dir = "";

                String comentario = "";
                try { comentario = rs.getString("comentario"); } catch (Exception ignore) {}
                if (comentario == null) comentario = "";

                float limiteCredito = 0f;
                // getFloat returns 0 for SQL NULL, so a null limit and a missing column both end
                // as 0.
                try { limiteCredito = rs.getFloat("limite_credito"); } catch (Exception ignore) {}

                // A limit of zero or below is stored as unlimited: limite_credito 0 gives the flag
                // 1 with limit 0, while 1500 gives the flag 0 with limit 1500.0.
                boolean limiteCreditoIlimitado = limiteCredito <= 0;

                float saldo = 0f;
                try { saldo = rs.getFloat("saldo_actual"); } catch (Exception ignore) {}

                int diasCredito = 0;
                try { diasCredito = rs.getInt("dias_credito"); } catch (Exception ignore) {}

                // Insertar nuevo cliente
                String insertSql = "INSERT INTO cliente (nombre, telefono, email, saldo, direccion, comentario, id_zona, puntos, limite_credito, limite_credito_ilimitado, habilitar_puntos) "
                        + "VALUES ('" + nombreUpper.replace("'", "''") + "', '" + tel.trim().replace("'", "''") + "', '" + email.trim().replace("'", "''")
                        + "', " + saldo + ", '" + dir.trim().replace("'", "''") + "', '" + comentario.replace("'", "''") + "', 1, 0, "
                        + limiteCredito + ", " + (limiteCreditoIlimitado ? 1 : 0) + ", 0)";
                // id_zona is fixed at 1, and puntos and habilitar_puntos at 0; the float values go
                // into the SQL through string concatenation, so they appear in Java float text
                // such as 1500.0.
                dbManager.executeStatement(insertSql);

                // Insertar datos fiscales del cliente si tiene RFC
                int clienteId = dbManager.maxId("cliente");
                // The new client's id is taken as the table's highest id right after the insert,
                // which relies on no other insert into cliente happening between the two calls.
                if (clienteId > 0) {
                    String rfc = "";
                    try { rfc = rs.getString("rfc"); } catch (Exception ignore) {}
                    // Fiscal data is written only for a non-blank rfc that differs, ignoring case,
                    // from the one excluded value; the rfc is then stored trimmed and uppercased.
                    if (rfc != null && !rfc.trim().isEmpty() && !rfc.equalsIgnoreCase("XAXX010101000")) { // Ignorar RFC genérico
                        rfc = rfc.trim().toUpperCase();

                        String razonSocial = "";
                        try { razonSocial = rs.getString("razon_social"); } catch (Exception ignore) {}
                        // A blank or missing razon_social falls back to the uppercase client name,
                        // so every fiscal row written here has a business name.
                        if (razonSocial == null || razonSocial.trim().isEmpty()) {
                            razonSocial = nombreUpper;
                        }

                        String regimen = "";
                        try { regimen = rs.getString("regimen_fiscal"); } catch (Exception ignore) {}
                        if (regimen == null) regimen = "";

                        String uso = "";
                        try { uso = rs.getString("uso_cfdi"); } catch (Exception ignore) {}
                        if (uso == null) uso = "";

                        String cp = "";
                        try { cp = rs.getString("codigo_postal"); } catch (Exception ignore) {}
                        if (cp == null) cp = "";

                        // The update runs as a prepared statement bound to the new client id; any
                        // failure is swallowed, so the client row stays inserted and is still
                        // counted.
                        try {
                            // Los datos fiscales viven en las columnas del propio cliente; vacíos conservan el valor por defecto.
                            dbManager.executePrepared("UPDATE cliente SET rfc = ?, razon_social = ?, regimen_fiscal = COALESCE(NULLIF(?, ''), regimen_fiscal), "
                                    + "uso_cfdi = COALESCE(NULLIF(?, ''), uso_cfdi), codigo_postal_fiscal = ? WHERE id = ?",
                                    rfc, razonSocial, regimen.trim(), uso.trim(), cp.trim(), clienteId);
                        } catch (Exception ignore) {
                            // Error al registrar datos fiscales: se ignora
                        }
                    }
                }

                // Only inserted clients are counted; duplicates and nameless rows are left out.
                clientsCount++;
            }
        }
        logger.info(String.format("Importación de clientes de MACPOS finalizada: %d clientes.", clientsCount));
    }

    /**
     * Importa los proveedores de MACPOS a la base local.
     */
    public static void importarProveedores(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de proveedores de MACPOS...");

        String query = "SELECT * FROM proveedores ORDER BY id ASC";
        int providersCount = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                // Suppliers have no fallback name column, so rows with a blank nombre are skipped.
                String nombre = rs.getString("nombre");
                if (nombre == null || nombre.trim().isEmpty()) {
                    continue;
                }
                String nombreUpper = nombre.trim().toUpperCase();

                // Verificar duplicados
                ArrayList<String[]> existentes = dbManager.selectByColumn("proveedor", "nombre", nombreUpper);
                // Duplicates follow the same rule as clients: an exact match on the trimmed
                // uppercase name skips the row without updating it.
                if (!existentes.isEmpty()) {
                    continue;
                }

                // Datos del proveedor
                String tel = "";
                // The phone prefers whatsapp and falls back to telefono when whatsapp is null or
                // blank.
                try { tel = rs.getString("whatsapp"); } catch (Exception ignore) {}
                if (tel == null || tel.trim().isEmpty()) {
                    try { tel = rs.getString("telefono"); } catch (Exception ignore) {}
                }
                if (tel == null) tel = "";

                String email = "";
                try { email = rs.getString("email"); } catch (Exception ignore) {}
                if (email == null) email = "";

                String notas = "";
                // notas may stay null here; null becomes empty text when comentario is built
                // below.
                try { notas = rs.getString("notas"); } catch (Exception ignore) {}

                // Contacto
                String contacto = "";
                try { contacto = rs.getString("contacto"); } catch (Exception ignore) {}

                String comentario = "";
                // Example: contacto "VENTAS" with notas null gives "Contacto: VENTAS. ", while a
                // null or empty contacto leaves just the notes or empty text; contacto is not
                // trimmed, so a value of spaces counts as present.
                if (contacto != null && !contacto.isEmpty()) {
                    comentario = "Contacto: " + contacto + ". " + (notas != null ? notas : "");
                } else {
                    comentario = notas != null ? notas : "";
                }

                // Insertar nuevo proveedor
                String insertSql = "INSERT INTO proveedor (nombre, email, telefono, comentario) "
                        + "VALUES ('" + nombreUpper.replace("'", "''") + "', '" + email.trim().replace("'", "''") + "', '"
                        + tel.trim().replace("'", "''") + "', '" + comentario.replace("'", "''") + "')";
                // Only name, email, phone and the combined comment are stored; the other source
                // columns are not carried over.
                dbManager.executeStatement(insertSql);
                providersCount++;
            }
        }
        logger.info(String.format("Importación de proveedores de MACPOS finalizada: %d proveedores.", providersCount));
    }

    /**
     * Importa los productos de MACPOS mapeando presentaciones multi-precio al tipo de precio global seleccionado.
     */
    public static void importarProductos(Connection macposConn, String tipoPrecioDestino) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();

        // A null or empty target type becomes PIEZA; this label names the base purchase-price and
        // sale-price rows synchronized below.
        if (tipoPrecioDestino == null || tipoPrecioDestino.isEmpty()) {
            tipoPrecioDestino = "PIEZA";
        }

        logger.info("Iniciando importación de productos de MACPOS...");

        // Obtener clasificaciones existentes
        Map<String, Integer> clasificaciones = new HashMap<>();
        try {
            // The cache maps each trimmed uppercase description to its id; if loading fails the
            // map stays empty, and each category met below is then inserted as new and cached.
            ArrayList<String[]> crows = dbManager.queryRowsWithParams("SELECT id, descripcion FROM clasificacion", null);
            for (String[] r : crows) {
                clasificaciones.put(r[1].trim().toUpperCase(), Integer.parseInt(r[0]));
            }
        } catch (Exception ignore) {}

        // Consultar productos de MACPOS
        String query = "SELECT p.*, pf.IVA, pf.CLAVE_SAT, pf.UNIDAD_VENTA "
                + "FROM productos p "
                + "LEFT JOIN productos_fiscal pf ON p.id = pf.producto_id "
                + "ORDER BY p.id ASC";

        // productsCount counts products created or updated, while preciosCount counts only newly
        // inserted sale-price rows, never updates or purchase-price rows.
        int productsCount = 0;
        int preciosCount = 0;

        // The LEFT JOIN keeps products without a fiscal row; for them IVA, CLAVE_SAT and
        // UNIDAD_VENTA read as null and fall back to 0 or empty text below.
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                String clave = rs.getString("CLAVE");
                if (clave == null || clave.trim().isEmpty()) {
                    continue;
                }
                // Codes are compared in normalized form throughout this class, so the same
                // normalizer runs on product codes here and on purchase and sale lines later; a
                // code that normalizes to empty is skipped.
                String clavePura = AppUtils.normalizarCodigo(clave);
                if (clavePura.isEmpty()) {
                    continue;
                }

                String desc = rs.getString("DESCRIPCION");
                if (desc == null) desc = "";
                desc = desc.trim().toUpperCase();

                // getFloat gives 0 for null, so a missing, null, zero or negative cost all end as
                // 1.0, while 12.5 stays 12.5.
                float costo = 1.0f;
                try { costo = rs.getFloat("PRECIO_COMPRA"); } catch (Exception ignore) {}
                if (costo <= 0) {
                    costo = 1.0f; // Prevenir costos 0.00
                }

                // PRECIO_1 becomes the base sale price under the target type; a value of 0 writes
                // no base sale row, and level prices equal to it are skipped below.
                float precioPieza = 0.0f;
                try { precioPieza = rs.getFloat("PRECIO_1"); } catch (Exception ignore) {}

                float existencia = 0.0f;
                try { existencia = rs.getFloat("EXISTENCIA"); } catch (Exception ignore) {}

                float invMin = 0.0f;
                try { invMin = rs.getFloat("INV_MIN"); } catch (Exception ignore) {}

                float invMax = 0.0f;
                try { invMax = rs.getFloat("INV_MAX"); } catch (Exception ignore) {}

                boolean esGranel = false;
                // Only the value 1 sets a flag; any other value, a null that reads as 0, or a
                // missing column gives false.
                try { esGranel = rs.getInt("ES_GRANEL") == 1; } catch (Exception ignore) {}

                boolean esServicio = false;
                try { esServicio = rs.getInt("ES_SERVICIO") == 1; } catch (Exception ignore) {}

                String locacion = "";
                try { locacion = rs.getString("LOCALIZACION"); } catch (Exception ignore) {}
                if (locacion == null) locacion = "";

                // Clasificación/Departamento
                String categoria = "";
                // The category comes from DEPARTAMENTO, then CATEGORIA, then a fixed placeholder,
                // and is trimmed and uppercased so it matches the cache keys built above.
                try { categoria = rs.getString("DEPARTAMENTO"); } catch (Exception ignore) {}
                if (categoria == null || categoria.trim().isEmpty()) {
                    try { categoria = rs.getString("CATEGORIA"); } catch (Exception ignore) {}
                }
                if (categoria == null || categoria.trim().isEmpty()) {
                    categoria = "SIN CLASIFICACION";
                }
                categoria = categoria.trim().toUpperCase();

                // Id 1 is kept when the category is neither cached nor found again right after its
                // insert.
                int idClasificacion = 1; // default
                if (clasificaciones.containsKey(categoria)) {
                    idClasificacion = clasificaciones.get(categoria);
                } else {
                    // Crear nueva clasificación
                    String cSql = "INSERT INTO clasificacion (descripcion) VALUES ('" + categoria.replace("'", "''") + "')";
                    // A new category is inserted, then read back by description to learn its id,
                    // and cached so later products with the same category reuse it without another
                    // insert.
                    dbManager.executeStatement(cSql);
                    ArrayList<String[]> nRows = dbManager.selectByColumn("clasificacion", "descripcion", categoria);
                    if (!nRows.isEmpty()) {
                        idClasificacion = Integer.parseInt(nRows.get(0)[0]);
                        clasificaciones.put(categoria, idClasificacion);
                    }
                }

                // Datos fiscales
                String sat = "";
                try { sat = rs.getString("CLAVE_SAT"); } catch (Exception ignore) {}
                if (sat == null) sat = "";

                String unidadVenta = "";
                try { unidadVenta = rs.getString("UNIDAD_VENTA"); } catch (Exception ignore) {}
                if (unidadVenta == null) unidadVenta = "";

                float iva = 0.0f;
                // IVA comes from the joined fiscal row and reads as 0 when the product has none.
                try { iva = rs.getFloat("IVA"); } catch (Exception ignore) {}

                // Verificar si el producto ya existe por código de barras principal
                int prodId = 0;
                // An existing product is found by its normalized main code stored in
                // codigo_barras, which is how re-runs avoid creating duplicates.
                ArrayList<String[]> prodExistentes = dbManager.selectByColumn("producto", "codigo_barras", clavePura);
                if (prodExistentes.isEmpty()) {
                    // The new product receives clavePura, brand 1, the resolved classification,
                    // desc, existencia, costo, invMin truncated to int (4.7 becomes 4), today's
                    // date, esGranel, sat, unidadVenta, iva and locacion, with the other arguments
                    // fixed literals.
                    Producto nuevoProd = new Producto(
                            clavePura,
                            "",
                            new Marca(1, "SIN MARCA"),
                            new Classification(idClasificacion, categoria),
                            desc,
                            existencia,
                            costo,
                            5.0f,
                            false,
                            "",
                            false,
                            (int) invMin,
                            AppUtils.fechaActual(),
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
                            esGranel,
                            false,
                            0.0f,
                            sat,
                            unidadVenta,
                            iva,
                            locacion,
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
                    // The id returned by guardar decides everything below: a result of 0 or less
                    // skips price, package and alternate-code syncing for this row.
                    prodId = nuevoProd.guardar();
                } else {
                    // For a product that already exists, only stock and purchase cost are
                    // overwritten; description, classification and fiscal fields keep their local
                    // values.
                    prodId = Integer.parseInt(prodExistentes.get(0)[0]);
                    // Actualizar existencia y costo
                    String updSql = "UPDATE producto SET existencia = " + existencia + ", precio_compra = " + costo + " WHERE id = " + prodId;
                    dbManager.executeStatement(updSql);
                }

                // The counter runs for both new and updated products, as long as a positive id was
                // obtained.
                if (prodId > 0) {
                    productsCount++;

                    // 1. Sincronizar precio de compra base al tipo_precio_destino
                    ArrayList<String[]> pcExistente = dbManager.selectByColumn("precio_compra", "id_producto", String.valueOf(prodId));
                    // The existence check looks at any purchase-price row of the product
                    // regardless of type; a row with presentation 1 and the target type is created
                    // only when none exist, otherwise the row of the target type gets the new
                    // cost.
                    if (pcExistente.isEmpty()) {
                        PrecioCompra pc = new PrecioCompra(prodId, 1, tipoPrecioDestino, costo, 1.0f, 0.0f, 0.0f, 0.0f);
                        pc.guardar();
                    } else {
                        // Actualizar precio de compra
                        dbManager.executeStatement("UPDATE precio_compra SET precio = " + costo + " WHERE id_producto = " + prodId + " AND tipo = '" + tipoPrecioDestino.replace("'", "''") + "'");
                    }

                    // 2. Sincronizar precio de venta base al tipo_precio_destino
                    if (precioPieza > 0) {
                        // Verificar si ya tiene un precio con ese tipo
                        ArrayList<String[]> pvExistente = dbManager.queryRowsWithParams(
                                "SELECT id FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '" + tipoPrecioDestino.replace("'", "''") + "'", null);
                        // The base sale row is inserted only when no row of the target type exists
                        // for the product; otherwise its price is replaced, and only the insert
                        // counts in preciosCount.
                        if (pvExistente.isEmpty()) {
                            ProductoPresentacion pp = new ProductoPresentacion(prodId, 1, tipoPrecioDestino, precioPieza, 1.0f, false, false, 0.0f);
                            pp.guardar();
                            preciosCount++;
                        } else {
                            dbManager.executeStatement("UPDATE precio_venta SET precio = " + precioPieza + " WHERE id_producto = " + prodId + " AND tipo = '" + tipoPrecioDestino.replace("'", "''") + "'");
                        }
                    }

                    // 3. Insertar niveles de precio 2, 3, 4 como presentaciones con etiquetas descriptivas de cantidad
                    float[] nPrecios = new float[3];
                    // Index i holds PRECIO_(i+2) with its minimum quantity MAYOREO_(i+1); a column
                    // that cannot be read leaves 0, which drops that level at the check below.
                    float[] mins = new float[3];
                    try { nPrecios[0] = rs.getFloat("PRECIO_2"); } catch (Exception ignore) {}
                    try { mins[0] = rs.getFloat("MAYOREO_1"); } catch (Exception ignore) {}

                    try { nPrecios[1] = rs.getFloat("PRECIO_3"); } catch (Exception ignore) {}
                    try { mins[1] = rs.getFloat("MAYOREO_2"); } catch (Exception ignore) {}

                    try { nPrecios[2] = rs.getFloat("PRECIO_4"); } catch (Exception ignore) {}
                    try { mins[2] = rs.getFloat("MAYOREO_3"); } catch (Exception ignore) {}

                    for (int i = 0; i < nPrecios.length; i++) {
                        float precio = nPrecios[i];
                        // Levels that are zero or negative, or that repeat the PRICE_1 base
                        // exactly, add no row.
                        if (precio > 0 && precio != precioPieza) {
                            float mm = mins[i];
                            String tipoMay;
                            float cantEquiv = 1.0f;
                            // A minimum above 1 becomes a package label with that quantity as the
                            // equivalence; whole values print without decimals, so 12.0 gives
                            // "PAQUETE/12" and 2.5 gives "PAQUETE/2.5".
                            if (mm > 1.0f) {
                                String mmStr;
                                if (mm == (long) mm) {
                                    mmStr = String.format("%d", (long) mm);
                                } else {
                                    mmStr = String.format("%s", mm);
                                }
                                tipoMay = "PAQUETE/" + mmStr;
                                cantEquiv = mm;
                            } else {
                                // Fallback a etiquetas secuenciales si no tiene cantidad parametrizada
                                if (i == 0) tipoMay = "MAYOREO";
                                else tipoMay = "PRECIO " + (i + 2);
                                // With a minimum of 1 or less, including 0, the labels go by
                                // index: i 0 gives MAYOREO, i 1 gives "PRECIO 3" and i 2 gives
                                // "PRECIO 4", each with equivalence 1.
                                cantEquiv = 1.0f;
                            }

                            // Verificar existencia en precio_venta
                            ArrayList<String[]> pvMayoreo = dbManager.queryRowsWithParams(
                                    "SELECT id FROM precio_venta WHERE id_producto = " + prodId + " AND tipo = '" + tipoMay.replace("'", "''") + "'", null);
                            // Rows are matched by product and label, so two levels with the same
                            // minimum share one label, and the later level updates the row the
                            // earlier one inserted in the same pass.
                            if (pvMayoreo.isEmpty()) {
                                // Presentation numbers 2, 3 and 4 follow the level index, while
                                // the base row above uses 1.
                                ProductoPresentacion ppM = new ProductoPresentacion(prodId, i + 2, tipoMay, precio, cantEquiv, false, false, 0.0f);
                                ppM.guardar();
                                preciosCount++;
                            } else {
                                dbManager.executeStatement("UPDATE precio_venta SET precio = " + precio + ", cantidad = " + cantEquiv + " WHERE id_producto = " + prodId + " AND tipo = '" + tipoMay.replace("'", "''") + "'");
                            }

                            // También registrar su costeo en precio_compra de la presentación si es paquete
                            if (tipoMay.startsWith("PAQUETE/")) {
                                // The package cost is the unit cost times the quantity, rounded to
                                // a whole number: cost 3.40 with 12 units gives 40.8, stored as
                                // 41.0.
                                float costoPres = Math.round(costo * cantEquiv);
                                ArrayList<String[]> pcPres = dbManager.queryRowsWithParams(
                                        "SELECT id FROM precio_compra WHERE id_producto = " + prodId + " AND tipo = '" + tipoMay.replace("'", "''") + "'", null);
                                // Only missing package purchase-price rows are created; an
                                // existing one keeps its earlier cost even when the unit cost
                                // changed.
                                if (pcPres.isEmpty()) {
                                    PrecioCompra pcM = new PrecioCompra(prodId, i + 2, tipoMay, costoPres, cantEquiv, 0.0f, 0.0f, 0.0f);
                                    pcM.guardar();
                                }
                            }
                        }
                    }

                    // 4. Registrar Código Alterno si existe
                    String claveAlterna = "";
                    try { claveAlterna = rs.getString("CLAVE_ALTERNA"); } catch (Exception ignore) {}
                    // The assignment inside the condition stores the normalized alternate code
                    // before it is tested; the code is skipped when it normalizes to empty or
                    // equals the main code.
                    if (claveAlterna != null && !(claveAlterna = AppUtils.normalizarCodigo(claveAlterna)).isEmpty() && !claveAlterna.equals(clavePura)) {
                        // Verificar que no exista
                        ArrayList<String[]> dupCodigo = dbManager.queryRowsWithParams(
                                "SELECT 1 FROM producto_codigos WHERE id_producto = " + prodId + " AND codigo = '" + claveAlterna.replace("'", "''") + "'", null);
                        // The per-product duplicate check stops re-runs from repeating the
                        // alternate code, and has_codigo is set only alongside a new insert.
                        if (dupCodigo.isEmpty()) {
                            String insCod = "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES ("
                                    + prodId + ", '" + claveAlterna.replace("'", "''") + "', 1, 1)";
                            dbManager.executeStatement(insCod);
                            // Actualizar flag has_codigo
                            String updFlag = "UPDATE producto SET has_codigo = 1 WHERE id = " + prodId;
                            dbManager.executeStatement(updFlag);
                        }
                    }
                }
            }
        }

        logger.info(String.format("Importación de productos de MACPOS finalizada: %d productos, %d precios.", productsCount, preciosCount));
    }

    // ========================================================================
    // IMPORTACIÓN DE COMPRAS
    // ========================================================================

    /**
     * Importa los encabezados de compras de MACPOS como Compras locales.
     * Mapea códigos de producto de compras de MACPOS directamente a productos locales.
     */
    public static void importarCompras(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de compras de MACPOS...");

        // Cargar mapa de productos: código de barras -> id de producto local
        Map<String, Integer> productosPorCodigo = new HashMap<>();
        try {
            // Keys are normalized the same way as in importarProductos, so a source line code
            // matches whatever formatting the local barcode was stored with.
            ArrayList<String[]> prodRows = dbManager.queryRowsWithParams("SELECT id, codigo_barras FROM producto", null);
            for (String[] row : prodRows) {
                if (row[1] != null && !row[1].isEmpty()) {
                    String clavePura = AppUtils.normalizarCodigo(row[1]);
                    productosPorCodigo.put(clavePura, Integer.parseInt(row[0]));
                }
            }
            
            // Cargar también códigos alternos de productos ya importados o manuales
            ArrayList<String[]> codRows = dbManager.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            // Alternate codes load after main barcodes and overwrite any equal key, so a code used
            // both ways resolves to the product holding it as an alternate; if a query fails, the
            // catch leaves the map partly filled and unmatched codes fall back to product 1.
            for (String[] row : codRows) {
                if (row[1] != null && !row[1].isEmpty()) {
                    String clavePura = AppUtils.normalizarCodigo(row[1]);
                    productosPorCodigo.put(clavePura, Integer.parseInt(row[0]));
                }
            }
        } catch (Exception ignore) {}

        // Cargar mapa de proveedores: id de MACPOS -> id local
        Map<Integer, Integer> proveedoresPorId = new HashMap<>();
        try {
            // Both local and source supplier names are trimmed and uppercased, so a source id
            // links only to a local supplier whose name matches after that step, such as one added
            // by importarProveedores.
            ArrayList<String[]> provLocalRows = dbManager.queryRowsWithParams("SELECT id, nombre FROM proveedor", null);
            Map<String, Integer> provLocalMap = new HashMap<>();
            for (String[] prow : provLocalRows) {
                if (prow[1] != null) {
                    provLocalMap.put(prow[1].trim().toUpperCase(), Integer.parseInt(prow[0]));
                }
            }

            try (Statement stmtProv = macposConn.createStatement();
                 ResultSet rsProv = stmtProv.executeQuery("SELECT id, nombre FROM proveedores")) {
                while (rsProv.next()) {
                    int oldId = rsProv.getInt(1);
                    String nombreProv = rsProv.getString(2);
                    // Source ids without a name match stay out of the map and later resolve to
                    // supplier 1.
                    if (nombreProv != null && provLocalMap.containsKey(nombreProv.trim().toUpperCase())) {
                        proveedoresPorId.put(oldId, provLocalMap.get(nombreProv.trim().toUpperCase()));
                    }
                }
            }
        } catch (Exception ignore) {}

        // Obtener compras ya importadas previamente para evitar duplicados
        java.util.Set<Long> comprasYaImportadas = new java.util.HashSet<>();
        try {
            // Purchase ids imported before are recovered by finding the marker anywhere inside the
            // local comment, so extra text around it does not hide an earlier import.
            ArrayList<String[]> rowsCompras = dbManager.queryRowsWithParams("SELECT comentario FROM compra WHERE comentario LIKE '%MACPOS_COMPRA_%'", null);
            for (String[] prow : rowsCompras) {
                if (prow[0] != null) {
                    int idx = prow[0].indexOf("MACPOS_COMPRA_");
                    if (idx != -1) {
                        // The offset equals the length of the marker prefix, so the substring
                        // starts right after it.
                        String suffix = prow[0].substring(idx + 14);
                        // Splitting on any non-digit keeps the leading run of digits: a suffix of
                        // "57 extra" gives 57, and one that starts with a non-digit gives empty
                        // text, which is skipped.
                        String idNumStr = suffix.split("[^0-9]")[0];
                        if (!idNumStr.isEmpty()) {
                            try {
                                comprasYaImportadas.add(Long.parseLong(idNumStr));
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        // Leer encabezados de compras de MACPOS
        Map<Long, PurchaseHeader> headers = new HashMap<>();
        // Cancelled purchases are excluded, and a null cancelada counts as not cancelled; headers
        // go into a HashMap keyed by source id, so the insert loop does not follow source id
        // order.
        String queryHeaders = "SELECT id, fecha, proveedor_id, total, observaciones FROM compras WHERE cancelada = 0 OR cancelada IS NULL ORDER BY id ASC";
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryHeaders)) {
            while (rs.next()) {
                long id = rs.getLong("id");
                if (comprasYaImportadas.contains(id)) {
                    continue;
                }
                PurchaseHeader h = new PurchaseHeader();
                h.id = id;
                h.fecha = rs.getString("fecha");
                // A missing date becomes today's date with a fixed noon time, so the stored value
                // still carries a time part.
                if (h.fecha == null || h.fecha.trim().isEmpty()) {
                    h.fecha = AppUtils.fechaActual() + " 12:00:00";
                }
                h.proveedorId = rs.getInt("proveedor_id");
                h.total = rs.getFloat("total");
                h.observaciones = rs.getString("observaciones");
                if (h.observaciones == null) h.observaciones = "";
                headers.put(id, h);
            }
        }

        // With no pending headers, the method returns before the detail table is read.
        if (headers.isEmpty()) {
            logger.info("No hay compras nuevas de MACPOS para importar.");
            return;
        }

        // Leer detalles de compras de MACPOS
        String queryDetails = "SELECT id, compra_id, producto_id, clave, descripcion, cantidad, costo_unitario, subtotal FROM detalle_compra ORDER BY id ASC";
        // Every detail row is read, but only those whose compra_id belongs to a pending header are
        // kept; lines of cancelled or already imported purchases are dropped.
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryDetails)) {
            while (rs.next()) {
                long compraId = rs.getLong("compra_id");
                PurchaseHeader h = headers.get(compraId);
                if (h != null) {
                    PurchaseLine line = new PurchaseLine();
                    line.clave = rs.getString("clave");
                    line.cantidad = rs.getFloat("cantidad");
                    line.costoUnitario = rs.getFloat("costo_unitario");
                    line.subtotal = rs.getFloat("subtotal");
                    // A subtotal of zero or below is recomputed as quantity times unit cost, for
                    // example 3 × 10.5 = 31.5.
                    if (line.subtotal <= 0) {
                        line.subtotal = line.cantidad * line.costoUnitario;
                    }
                    h.lineas.add(line);
                }
            }
        }

        int comprasImportadas = 0;
        int partidasImportadas = 0;

        // Insertar compras y detalles en la base local
        for (PurchaseHeader h : headers.values()) {
            // Headers without any kept lines are not imported, whatever their header total.
            if (h.lineas.isEmpty()) {
                continue;
            }

            // Buscar ID de proveedor local (predeterminado a 1 si no existe)
            int provLocalId = proveedoresPorId.getOrDefault(h.proveedorId, 1);

            // Marcador para items ya migrados de MACPOS
            String comentarioMarcado = "MACPOS_COMPRA_" + h.id;

            // Calcular el total con base en las partidas; si no es positivo se usa el total del encabezado
            float totalCalculado = 0f;
            for (PurchaseLine ln : h.lineas) {
                totalCalculado += ln.subtotal;
            }
            // Example: kept lines of 31.5 and 8.5 give 40.0, which replaces the header total.
            float totalFinal = totalCalculado <= 0f ? h.total : totalCalculado;

            if (totalFinal <= 0f) {
                continue; // No importar compras vacías con total $0.00 o negativo
            }

            String insertCompraSql = "INSERT INTO compra (id_caja, id_proveedor, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago, descuento, is_cambio_fisico, is_nota_credito, is_app) "
                    + "VALUES (1, " + provLocalId + ", 1, '" + h.fecha.replace("'", "''") + "', " + totalFinal + ", " + totalFinal + ", 'PAGADO', 'CONTADO', '" + comentarioMarcado + "', 0, 'EFECTIVO', 0, 0, 0, 0)";
            // The purchase is stored as fully paid cash in register 1 by employee 1, with
            // monto_pagado and total_pagar both equal to the total; the marker in comentario is
            // what lets a later run skip it.
            dbManager.executeStatement(insertCompraSql);
            
            // The new purchase id is the table's highest id right after the insert, and every line
            // below is attached to it.
            int compraLocalId = dbManager.maxId("compra");

            if (compraLocalId > 0) {
                comprasImportadas++;
                
                // Insertar partidas
                for (PurchaseLine ln : h.lineas) {
                    int prodLocalId = 1; // Fallback al producto por defecto (id=1)
                    if (ln.clave != null && !ln.clave.trim().isEmpty()) {
                        // A blank line code, or a normalized code missing from the map, leaves the
                        // line on product 1.
                        String clavePura = AppUtils.normalizarCodigo(ln.clave);
                        prodLocalId = productosPorCodigo.getOrDefault(clavePura, 1);
                    }

                    // A unit cost of zero or below falls back to subtotal divided by quantity, and
                    // to 1 when the quantity is also zero or below: cost 0, subtotal 30 and
                    // quantity 4 give 7.5.
                    float costoRealUnitario = ln.costoUnitario > 0f ? ln.costoUnitario : (ln.cantidad > 0 ? ln.subtotal / ln.cantidad : 1f);

                    String insertDetalleSql = "INSERT INTO detalle_compra (id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad) "
                            + "VALUES (" + prodLocalId + ", " + compraLocalId + ", 0, " + ln.cantidad + ", " + costoRealUnitario + ", " + ln.subtotal + ", 0, 0, 0, 'PIEZA', " + ln.subtotal + ", 'COMPRADO', 1, 0, 0)";
                    // Each line is written as presentation PIEZA with one unit per presentation
                    // and zero tax, discount and IEPS; sub_importe and importe both receive the
                    // subtotal.
                    dbManager.executeStatement(insertDetalleSql);
                    partidasImportadas++;
                }
            }
        }

        logger.info(String.format("Importación de compras de MACPOS finalizada: %d compras, %d partidas.", comprasImportadas, partidasImportadas));
    }

    // ========================================================================
    // IMPORTACIÓN DE VENTAS (INCLUYE CUENTAS POR COBRAR Y ABONOS)
    // ========================================================================

    /**
     * Importa los encabezados de ventas de MACPOS como Ventas locales.
     * Preserva qué tickets de MACPOS eran a crédito y las cuentas por cobrar (ABONOS CLIENTES).
     */
    public static void importarVentas(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de ventas, créditos y abonos de MACPOS...");

        // Cargar mapa de productos: código de barras -> id de producto local
        Map<String, Integer> productosPorCodigo = new HashMap<>();
        // The code map is built exactly as in importarCompras, with keys normalized the same way
        // and fallbacks to product 1.
        try {
            ArrayList<String[]> prodRows = dbManager.queryRowsWithParams("SELECT id, codigo_barras FROM producto", null);
            for (String[] row : prodRows) {
                if (row[1] != null && !row[1].isEmpty()) {
                    String clavePura = AppUtils.normalizarCodigo(row[1]);
                    productosPorCodigo.put(clavePura, Integer.parseInt(row[0]));
                }
            }
            
            // Cargar también códigos alternos de productos ya importados o manuales
            ArrayList<String[]> codRows = dbManager.queryRowsWithParams("SELECT id_producto, codigo FROM producto_codigos", null);
            // Alternate codes overwrite equal main barcodes here too, so line codes resolve the
            // same way for sales as for purchases.
            for (String[] row : codRows) {
                if (row[1] != null && !row[1].isEmpty()) {
                    String clavePura = AppUtils.normalizarCodigo(row[1]);
                    productosPorCodigo.put(clavePura, Integer.parseInt(row[0]));
                }
            }
        } catch (Exception ignore) {}

        // Cargar mapa de clientes: id de MACPOS -> id local
        Map<Integer, Integer> clientesPorId = new HashMap<>();
        // Clients are linked by trimmed uppercase name, the same way suppliers are linked for
        // purchases; unmatched source ids later fall back to client 1.
        try {
            ArrayList<String[]> cliLocalRows = dbManager.queryRowsWithParams("SELECT id, nombre FROM cliente", null);
            Map<String, Integer> cliLocalMap = new HashMap<>();
            for (String[] crow : cliLocalRows) {
                if (crow[1] != null) {
                    cliLocalMap.put(crow[1].trim().toUpperCase(), Integer.parseInt(crow[0]));
                }
            }

            try (Statement stmtCli = macposConn.createStatement();
                 ResultSet rsCli = stmtCli.executeQuery("SELECT id, nombre FROM clientes")) {
                while (rsCli.next()) {
                    int oldId = rsCli.getInt(1);
                    String nombreCli = rsCli.getString(2);
                    // Only source clients whose names exist locally, for example ones added by
                    // importarClientes, get a mapping.
                    if (nombreCli != null && cliLocalMap.containsKey(nombreCli.trim().toUpperCase())) {
                        clientesPorId.put(oldId, cliLocalMap.get(nombreCli.trim().toUpperCase()));
                    }
                }
            }
        } catch (Exception ignore) {}

        // Obtener ventas ya importadas previamente para evitar duplicados
        java.util.Set<Long> ventasYaImportadas = new java.util.HashSet<>();
        try {
            ArrayList<String[]> rowsVentas = dbManager.queryRowsWithParams("SELECT comentario FROM venta WHERE comentario LIKE '%MACPOS_VENTA_%'", null);
            for (String[] vrow : rowsVentas) {
                if (vrow[0] != null) {
                    int idx = vrow[0].indexOf("MACPOS_VENTA_");
                    if (idx != -1) {
                        // The offset equals the length of the sale marker prefix, and the leading
                        // digit run is parsed as for purchases.
                        String suffix = vrow[0].substring(idx + 13);
                        String idNumStr = suffix.split("[^0-9]")[0];
                        if (!idNumStr.isEmpty()) {
                            try {
                                ventasYaImportadas.add(Long.parseLong(idNumStr));
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } catch (Exception ignore) {}

        // Leer encabezados de ventas de MACPOS
        Map<Long, SaleHeader> ventas = new HashMap<>();
        // Cancelled sales are excluded; es_credito, saldo_pendiente and metodo_pago are kept
        // because they decide the local credit state and payment method.
        String queryVentas = "SELECT id, fecha, cliente_id, total, es_credito, saldo_pendiente, metodo_pago FROM ventas WHERE cancelada = 0 OR cancelada IS NULL ORDER BY id ASC";
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryVentas)) {
            while (rs.next()) {
                long id = rs.getLong("id");
                if (ventasYaImportadas.contains(id)) {
                    continue;
                }
                SaleHeader v = new SaleHeader();
                v.id = id;
                v.fecha = rs.getString("fecha");
                if (v.fecha == null || v.fecha.trim().isEmpty()) {
                    v.fecha = AppUtils.fechaActual() + " 12:00:00";
                }
                v.clienteId = rs.getInt("cliente_id");
                v.total = rs.getFloat("total");
                v.esCredito = rs.getInt("es_credito");
                v.saldoPendiente = rs.getFloat("saldo_pendiente");
                v.metodoPago = rs.getString("metodo_pago");
                // A null payment method becomes EFECTIVO and is copied unchanged into forma_pago.
                if (v.metodoPago == null) v.metodoPago = "EFECTIVO";
                ventas.put(id, v);
            }
        }

        if (ventas.isEmpty()) {
            logger.info("No hay ventas nuevas de MACPOS para importar.");
            return;
        }

        // Leer detalles de ventas de MACPOS
        String queryDetallesVenta = "SELECT id, venta_id, producto_id, clave, descripcion, cantidad, precio_unitario, costo_unitario, subtotal, descuento_importe FROM detalle_venta ORDER BY id ASC";
        // As with purchases, detail rows are kept only for sales still pending import.
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryDetallesVenta)) {
            while (rs.next()) {
                long ventaId = rs.getLong("venta_id");
                SaleHeader v = ventas.get(ventaId);
                if (v != null) {
                    SaleLine ln = new SaleLine();
                    ln.clave = rs.getString("clave");
                    ln.cantidad = rs.getFloat("cantidad");
                    ln.precioUnitario = rs.getFloat("precio_unitario");
                    ln.costoUnitario = rs.getFloat("costo_unitario");
                    ln.subtotal = rs.getFloat("subtotal");
                    // A subtotal of zero or below is recomputed from quantity and unit price, for
                    // example 2 × 15 = 30.
                    if (ln.subtotal <= 0) {
                        ln.subtotal = ln.cantidad * ln.precioUnitario;
                    }
                    
                    // Capturar descuento si existe
                    try { ln.descuento = rs.getFloat("descuento_importe"); } catch (Exception ignore) {}
                    
                    v.lineas.add(ln);
                }
            }
        }

        // Cargar pagos / abonos a cuenta de clientes de MACPOS
        Map<Long, List<float[]>> abonosPorVenta = new HashMap<>();
        // Payments are grouped by source sale id, amounts of zero or below are dropped, and a
        // failed read of abonos_cliente leaves no payments while the sales still import.
        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT venta_id, monto, fecha_abono FROM abonos_cliente")) {
            while (rs.next()) {
                long ventaId = rs.getLong("venta_id");
                float monto = rs.getFloat("monto");
                if (monto > 0) {
                    List<float[]> lst = abonosPorVenta.get(ventaId);
                    if (lst == null) {
                        lst = new ArrayList<>();
                        abonosPorVenta.put(ventaId, lst);
                    }
                    lst.add(new float[]{monto});
                }
            }
        } catch (Exception ignore) {}

        int ventasImportadas = 0;
        int partidasVentaImportadas = 0;
        int abonosImportados = 0;

        // Insertar ventas y detalles en la base local
        for (SaleHeader v : ventas.values()) {
            // Sales without kept lines are skipped, so their payments are never written either.
            if (v.lineas.isEmpty()) {
                continue;
            }

            int clienteLocalId = clientesPorId.getOrDefault(v.clienteId, 1);
            String comentarioMarcado = "MACPOS_VENTA_" + v.id;

            // Calcular el total sumando partidas; si no es positivo se usa el total del encabezado
            float totalCalculado = 0f;
            for (SaleLine ln : v.lineas) {
                totalCalculado += ln.subtotal;
            }
            float totalFinal = totalCalculado <= 0f ? v.total : totalCalculado;

            if (totalFinal <= 0f) {
                continue;
            }

            // Identificar si es crédito
            boolean esCredito = (v.esCredito == 1) || (v.saldoPendiente > 0);
            float pendiente = esCredito ? v.saldoPendiente : 0f;
            
            // Example: total 500 with saldo 200 gives 300 paid, PENDIENTE and CRÉDITO; es_credito
            // 1 with saldo 0 gives 500 paid, PAGADO but still CRÉDITO; a cash sale gives 500 paid
            // with 0 pending.
            float pagadoInicial = esCredito ? (totalFinal - pendiente) : totalFinal;
            String estadoVenta = (esCredito && pendiente > 0) ? "PENDIENTE" : "PAGADO";
            String tipoVenta = esCredito ? "CRÉDITO" : "CONTADO";

            // Insertar venta
            String insertVentaSql = "INSERT INTO venta (id_caja, id_cliente, id_empleado, fecha, monto_pagado, total_pagar, estado, tipo, comentario, pendiente, forma_pago) "
                    + "VALUES (1, " + clienteLocalId + ", 1, '" + v.fecha.replace("'", "''") + "', " + pagadoInicial + ", " + totalFinal + ", '" + estadoVenta + "', '" + tipoVenta + "', '" + comentarioMarcado + "', " + pendiente + ", '" + v.metodoPago.replace("'", "''") + "')";
            // The marker written into comentario is what later runs search for to skip this sale.
            dbManager.executeStatement(insertVentaSql);
            
            // The new sale id is the table's highest id right after the insert; lines and payments
            // below attach to it.
            int ventaLocalId = dbManager.maxId("venta");
            if (ventaLocalId > 0) {
                ventasImportadas++;
                
                // Insertar detalles
                for (SaleLine ln : v.lineas) {
                    int prodLocalId = 1;
                    if (ln.clave != null && !ln.clave.trim().isEmpty()) {
                        String clavePura = AppUtils.normalizarCodigo(ln.clave);
                        prodLocalId = productosPorCodigo.getOrDefault(clavePura, 1);
                    }
                    
                    // The profit estimate is the subtotal minus unit cost times quantity, floored
                    // at zero: subtotal 100, cost 8 and quantity 10 give 20, and a cost of 12
                    // gives 0.
                    float gananciaEst = Math.max(0, ln.subtotal - (ln.costoUnitario * ln.cantidad));
                    
                    String insertDetalleSql = "INSERT INTO detalle_venta (id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad) "
                            + "VALUES (" + prodLocalId + ", " + ventaLocalId + ", " + ln.cantidad + ", " + ln.precioUnitario + ", " + ln.subtotal + ", " + gananciaEst + ", 'PIEZA', 'VENDIDO', 1, 0, " + ln.descuento + ", 0)";
                    // Lines are stored as presentation PIEZA with state VENDIDO and one unit per
                    // presentation, and the line discount is copied.
                    dbManager.executeStatement(insertDetalleSql);
                    partidasVentaImportadas++;
                }
                
                // Registrar abonos asociados a esta venta
                List<float[]> pagos = abonosPorVenta.get(v.id);
                // Each payment becomes its own row, dated with the sale's date and stored with
                // pendiente 0; none of them changes the sale's own paid or pending amounts.
                if (pagos != null) {
                    for (float[] abt : pagos) {
                        float m = abt[0];
                        String insertAbonoSql = "INSERT INTO venta_pagos (id_caja, id_venta, id_empleado, fecha, monto_abonado, pendiente, comprobante, comentario, movimiento) "
                                + "VALUES (1, " + ventaLocalId + ", 1, '" + v.fecha.replace("'", "''") + "', " + m + ", 0, 'TICKET', 'ABONO IMPORTADO DE MACPOS', 'ABONO')";
                        dbManager.executeStatement(insertAbonoSql);
                        abonosImportados++;
                    }
                }
            }
        }

        // Calcular saldos deudores finales de todos los clientes locales
        try {
            // Balances are recomputed for every client other than id 1 as the sum of pendiente
            // over its PENDIENTE sales, or 0 when there are none, which replaces the saldo values
            // written by importarClientes.
            String updateSaldosSql = "UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1";
            dbManager.executeStatement(updateSaldosSql);
        } catch (Exception e) {
            // A failed recomputation is logged as a warning and not thrown, so the imported sales
            // remain.
            logger.log(Level.WARNING, "Error al sincronizar saldo deudor de clientes: " + e.getMessage());
        }

        logger.info(String.format("Importación de ventas de MACPOS finalizada: %d tickets, %d renglones, %d abonos.", ventasImportadas, partidasVentaImportadas, abonosImportados));
    }

    // ========================================================================
    // IMPORTACIÓN DE CAJA (MOVIMIENTOS E HISTORIAL DE CORTES)
    // ========================================================================

    /**
     * Importa movimientos de gastos y entradas de caja históricos.
     */
    public static void importarMovimientosCaja(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de movimientos de caja de MACPOS...");

        // Obtener movimientos ya importados previamente para evitar duplicados
        java.util.Set<String> movYaImportados = new java.util.HashSet<>();
        try {
            // Movements, like cuts and quotes below, are matched on the whole trimmed comment, so
            // a local comment holding anything besides the marker is not treated as imported.
            ArrayList<String[]> rowsMov = dbManager.queryRowsWithParams("SELECT comentario FROM caja_movimiento WHERE comentario LIKE '%MACPOS_MOV_%'", null);
            for (String[] mrow : rowsMov) {
                if (mrow[0] != null) {
                    movYaImportados.add(mrow[0].trim());
                }
            }
        } catch (Exception ignore) {}

        String queryMov = "SELECT id, fecha_movimiento, tipo, monto, motivo FROM movimientos_caja ORDER BY id ASC";
        int movsImportados = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryMov)) {
            while (rs.next()) {
                long id = rs.getLong("id");
                String comentarioMarcado = "MACPOS_MOV_" + id;
                if (movYaImportados.contains(comentarioMarcado)) {
                    continue;
                }

                float monto = rs.getFloat("monto");
                // Movements of zero or below are skipped, and amounts are stored as given, with
                // the direction carried in movimiento.
                if (monto <= 0) continue;

                String fecha = rs.getString("fecha_movimiento");
                if (fecha == null || fecha.trim().isEmpty()) {
                    fecha = AppUtils.fechaActual() + " 12:00:00";
                }

                String tipoRaw = rs.getString("tipo");
                if (tipoRaw == null) tipoRaw = "SALIDA";
                tipoRaw = tipoRaw.trim().toUpperCase();
                
                String movimiento = "SALIDA";
                // Direction examples: "INGRESO" contains ING and the exact "I" both give ENTRADA;
                // "E", "GASTO" or a null type give SALIDA.
                if (tipoRaw.contains("ENTRADA") || tipoRaw.contains("ING") || "I".equals(tipoRaw)) {
                    movimiento = "ENTRADA";
                }

                String motivo = rs.getString("motivo");
                if (motivo == null || motivo.trim().isEmpty()) {
                    // A blank reason gets a default text chosen by direction.
                    motivo = movimiento.equals("SALIDA") ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO";
                }
                
                // Registrar movimiento
                String sql = "INSERT INTO caja_movimiento (id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante) "
                        + "VALUES (1, 1, '" + fecha.replace("'", "''") + "', 0, '" + movimiento + "', " + monto + ", '" + motivo.replace("'", "''") + "', 0, '" + comentarioMarcado + "', 'NINGUNO')";
                // Each movement goes to register 1 under employee 1, with opening and closing
                // balances of 0 and no receipt.
                dbManager.executeStatement(sql);
                movsImportados++;
            }
        }

        logger.info(String.format("Importación de movimientos de caja de MACPOS finalizada: %d movimientos.", movsImportados));
    }

    /**
     * Importa cortes de caja históricos de MACPOS.
     */
    public static void importarCortesCaja(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de cortes de caja de MACPOS...");

        // Obtener cortes ya importados previamente para evitar duplicados
        java.util.Set<String> cortesYaImportados = new java.util.HashSet<>();
        try {
            // Cuts imported before are recognized by their whole trimmed comment, the same way as
            // movements.
            ArrayList<String[]> rowsCor = dbManager.queryRowsWithParams("SELECT comentario FROM caja_corte WHERE comentario LIKE '%MACPOS_CORTE_%'", null);
            for (String[] crow : rowsCor) {
                if (crow[0] != null) {
                    cortesYaImportados.add(crow[0].trim());
                }
            }
        } catch (Exception ignore) {}

        String queryCortes = "SELECT id, fecha_operacion, fecha_corte, total_contado, total_calculado, total_diferencia, total_retiro FROM cortes_caja ORDER BY id ASC";
        int cortesImportados = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryCortes)) {
            while (rs.next()) {
                long id = rs.getLong("id");
                String comentarioMarcado = "MACPOS_CORTE_" + id;
                if (cortesYaImportados.contains(comentarioMarcado)) {
                    continue;
                }

                // The date falls back from fecha_corte to fecha_operacion, and then to today's
                // date with a fixed evening time.
                String fechaCorte = rs.getString("fecha_corte");
                if (fechaCorte == null || fechaCorte.trim().isEmpty()) {
                    fechaCorte = rs.getString("fecha_operacion");
                }
                if (fechaCorte == null || fechaCorte.trim().isEmpty()) {
                    fechaCorte = AppUtils.fechaActual() + " 20:00:00";
                }

                float totalContado = rs.getFloat("total_contado");
                float totalEsperado = rs.getFloat("total_calculado");
                float diferencia = rs.getFloat("total_diferencia");
                float retiro = rs.getFloat("total_retiro");
                
                // Expected, counted, difference and withdrawn amounts copy the source totals
                // without recomputation, the closing balance takes the counted total, and the
                // opening balance is 0.
                String sql = "INSERT INTO caja_corte (id_caja, id_empleado, fecha, saldo_inicial, saldo_esperado, saldo_contado, saldo_diferencia, saldo_retirado, saldo_final, comentario) "
                        + "VALUES (1, 1, '" + fechaCorte.replace("'", "''") + "', 0, " + totalEsperado + ", " + totalContado + ", " + diferencia + ", " + retiro + ", " + totalContado + ", '" + comentarioMarcado + "')";
                dbManager.executeStatement(sql);
                cortesImportados++;
            }
        }

        logger.info(String.format("Importación de cortes de caja de MACPOS finalizada: %d cortes.", cortesImportados));
    }

    // ========================================================================
    // IMPORTACIÓN DE USUARIOS Y COTIZACIONES
    // ========================================================================

    /**
     * Importa usuarios de MACPOS como Empleados locales con contraseña por defecto y permisos según su rol.
     */
    public static void importarUsuarios(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de usuarios de MACPOS...");

        // Users carry no marker; re-runs skip them by looking up the uppercase username in
        // empleado.
        String queryUsuarios = "SELECT id, nombre, usuario, rol, telefono, email, activo FROM usuarios ORDER BY id ASC";
        int usuariosImportados = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryUsuarios)) {
            while (rs.next()) {
                String usuario = rs.getString("usuario");
                if (usuario == null || usuario.trim().isEmpty()) continue;
                String usuarioUpper = usuario.trim().toUpperCase();

                // Verificar si ya existe
                ArrayList<String[]> existe = dbManager.selectByColumn("empleado", "usuario", usuarioUpper);
                // An existing employee with the same uppercase username is left as it is and not
                // counted.
                if (!existe.isEmpty()) {
                    continue;
                }

                String nombreComp = rs.getString("nombre");
                if (nombreComp == null || nombreComp.trim().isEmpty()) {
                    nombreComp = usuarioUpper;
                }
                // A blank full name falls back to the username; either value is passed through
                // AppUtils.normalizarTexto and uppercased before it is split.
                nombreComp = AppUtils.normalizarTexto(nombreComp.trim()).toUpperCase();

                // Separar nombre y apellidos por el primer espacio
                String nombre = nombreComp;
                String apellidos = "";
                // Splitting at the first space: "ABC DEF GHI" gives nombre ABC and apellidos "DEF
                // GHI", and a name with no space keeps all of it as nombre with empty apellidos.
                int espacio = nombreComp.indexOf(' ');
                if (espacio > 0) {
                    nombre = nombreComp.substring(0, espacio).trim();
                    apellidos = nombreComp.substring(espacio + 1).trim();
                }

                String telefono = "";
                try { telefono = rs.getString("telefono"); } catch (Exception ignore) {}
                if (telefono == null) telefono = "";

                String email = "";
                try { email = rs.getString("email"); } catch (Exception ignore) {}
                if (email == null) email = "";

                int activo = 1;
                // activo is copied as an int; a missing column keeps 1, while a null reads as 0
                // and imports the user as inactive.
                try { activo = rs.getInt("activo"); } catch (Exception ignore) {}

                // El rol de MACPOS da el rol local: administrador y supervisor conservan todos los
                // módulos; el resto entra como cajero con venta y clientes
                String rolOrigen = rs.getString("rol") == null ? "" : rs.getString("rol").toUpperCase();
                // The role is matched by substring, checking ADMIN first, so a text holding both
                // words becomes ADMINISTRADOR, and an empty or null role becomes CAJERO.
                String rol = rolOrigen.contains("ADMIN") ? "ADMINISTRADOR" : rolOrigen.contains("SUPERVISOR") ? "SUPERVISOR" : "CAJERO";

                String sql = "INSERT INTO empleado (nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo, rol) "
                        + "VALUES ('" + nombre.replace("'", "''") + "', '" + apellidos.replace("'", "''") + "', '" + telefono.replace("'", "''")
                        + "', '" + email.replace("'", "''") + "', '" + usuarioUpper.replace("'", "''") + "', '12345', " + activo + ", '" + rol + "')";
                // All imported users get the same fixed literal in clave_acceso, and email and
                // phone are stored without trimming.
                dbManager.executeStatement(sql);

                int empLocalId = dbManager.maxId("empleado");
                if (empLocalId > 0) {
                    // Cashiers get a permission row filling only modules 1, 3, 5, 6 and 8, while
                    // administrators and supervisors get one filling modules 1 through 7; a user
                    // is counted only once this row has a positive employee id.
                    String permisosSql = rol.equals("CAJERO")
                            ? "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_3, modulo_5, modulo_6, modulo_8) "
                            + "VALUES (" + empLocalId + ", '1', '0', '0', '100', '00')"
                            : "INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7) "
                            + "VALUES (" + empLocalId + ", '1111', '1111', '1111', '1111', '1111', '1111', '11111')";
                    dbManager.executeStatement(permisosSql);
                    usuariosImportados++;
                }
            }
        }

        logger.info(String.format("Importación de usuarios de MACPOS finalizada: %d usuarios.", usuariosImportados));
    }

    /**
     * Importa presupuestos de cotización (cotizaciones) de MACPOS. Vincula la coincidencia exacta del cliente.
     */
    public static void importarCotizaciones(Connection macposConn) throws SQLException {
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        logger.info("Iniciando importación de cotizaciones de MACPOS...");

        // Obtener cotizaciones ya importadas previamente
        java.util.Set<String> cotsYaImportadas = new java.util.HashSet<>();
        try {
            // Quotes imported before are recognized by their whole trimmed comment, matching the
            // marker built below.
            ArrayList<String[]> rowsCots = dbManager.queryRowsWithParams("SELECT comentario FROM cotizacion WHERE comentario LIKE '%MACPOS_COT_%'", null);
            for (String[] crow : rowsCots) {
                if (crow[0] != null) {
                    cotsYaImportadas.add(crow[0].trim());
                }
            }
        } catch (Exception ignore) {}

        // Mapeo en memoria de clientes MACPOS -> locales
        Map<Integer, Integer> clientesPorId = new HashMap<>();
        try {
            ArrayList<String[]> cliLocalRows = dbManager.queryRowsWithParams("SELECT id, nombre FROM cliente", null);
            Map<String, Integer> cliLocalMap = new HashMap<>();
            for (String[] crow : cliLocalRows) {
                if (crow[1] != null) {
                    cliLocalMap.put(crow[1].trim().toUpperCase(), Integer.parseInt(crow[0]));
                }
            }
            // Source client ids map to local ids by trimmed uppercase name, as in importarVentas.
            try (Statement sCli = macposConn.createStatement();
                 ResultSet rsCli = sCli.executeQuery("SELECT id, nombre FROM clientes")) {
                while(rsCli.next()) {
                    int oldId = rsCli.getInt(1);
                    String nombre = rsCli.getString(2);
                    if (nombre != null && cliLocalMap.containsKey(nombre.trim().toUpperCase())) {
                        clientesPorId.put(oldId, cliLocalMap.get(nombre.trim().toUpperCase()));
                    }
                }
            }
        } catch(Exception ignore) {}

        String queryCots = "SELECT id, folio, fecha, cliente_id, total, observaciones FROM cotizaciones ORDER BY id ASC";
        int cotsImportadas = 0;

        try (Statement stmt = macposConn.createStatement();
             ResultSet rs = stmt.executeQuery(queryCots)) {
            while (rs.next()) {
                long id = rs.getLong("id");
                String comentarioMarcado = "MACPOS_COT_" + id;
                if (cotsYaImportadas.contains(comentarioMarcado)) {
                    continue;
                }

                // Unlike the other methods, the fallback date here is today's date without a time
                // part.
                String fecha = rs.getString("fecha");
                if (fecha == null || fecha.trim().isEmpty()) {
                    fecha = AppUtils.fechaActual();
                }

                int cliMacpos = rs.getInt("cliente_id");
                // Quotes from clients without a local name match are attached to client 1.
                int cliLocal = clientesPorId.getOrDefault(cliMacpos, 1);

                float totalCot = rs.getFloat("total");

                // Insertar cotización sin renglones
                String ins = "INSERT INTO cotizacion (id_cliente, id_empleado, fecha, total_pagar, comentario, fecha_expiracion, visible) "
                        + "VALUES (" + cliLocal + ", 1, '" + fecha.replace("'", "''") + "', " + totalCot + ", '" + comentarioMarcado + "', '" + fecha.replace("'", "''") + "', 1)";
                // Only the header is stored, with employee 1 and visible set, and fecha_expiracion
                // equal to the quote date.
                dbManager.executeStatement(ins);
                cotsImportadas++;
            }
        }

        logger.info(String.format("Importación de cotizaciones de MACPOS finalizada: %d cotizaciones.", cotsImportadas));
    }

    // Clases de ayuda internas para el manejo de compras de MACPOS
    private static final class PurchaseHeader {
        /**
         * The source purchase id is both the map key and the number written into the marker
         * comment.
         */
        long id;
        String fecha;
        int proveedorId;
        float total;
        String observaciones;
        /**
         * Each header starts with an empty list, filled in detail-table order; headers still empty
         * after the detail read are skipped.
         */
        List<PurchaseLine> lineas = new ArrayList<>();
    }

    /**
     * One kept source detail row; its subtotal has already been recomputed from quantity and unit
     * cost when the source value was zero or below.
     */
    private static final class PurchaseLine {
        String clave;
        float cantidad;
        float costoUnitario;
        float subtotal;
    }

    // Clases de ayuda internas para el manejo de ventas de MACPOS
    private static final class SaleHeader {
        /**
         * The source sale id is both the map key and the number written into the sale marker, and
         * it also joins payments to their sale.
         */
        long id;
        String fecha;
        int clienteId;
        float total;
        /**
         * Kept as the raw source int and compared with 1 when the credit state is decided.
         */
        int esCredito;
        float saldoPendiente;
        String metodoPago;
        List<SaleLine> lineas = new ArrayList<>();
    }

    /**
     * One kept source sale line, with a subtotal already recomputed from quantity and unit price
     * when the source value was zero or below.
     */
    private static final class SaleLine {
        String clave;
        float cantidad;
        float precioUnitario;
        float costoUnitario;
        float subtotal;
        /**
         * Stays 0 when the discount column cannot be read.
         */
        float descuento;
    }
}
