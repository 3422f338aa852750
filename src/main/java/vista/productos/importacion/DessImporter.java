/*
 * Copies records from a DESS Access database into the local database. openDatabase opens the
 * connection, and the caller passes it to each import method. Every import reads its source rows
 * through leerTabla, which turns each row into a map keyed by normalized column name. Values are
 * then taken with texto, numero and fecha, which return an empty string, zero or the current time
 * when no candidate column has a value. Purchases and sales map their detail lines and headers to
 * local product, supplier and client ids that are loaded once per call, falling back to id 1, so
 * products, suppliers and clients should be imported first.
 */
package vista.productos.importacion;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.producto.Classification;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Importador de DESS Punto de Venta (v6, v7, v8). Lee su base Access (.mdb / .accdb) con UCanAccess
 * y escribe departamentos, proveedores, clientes, productos, compras, ventas, movimientos de caja y
 * usuarios en la base local.
 *
 * Los nombres de tablas y columnas cambian entre versiones: cada paso lee la primera tabla
 * candidata que existe y toma cada dato de la primera columna candidata que trae valor (sin
 * distinguir mayúsculas ni guiones bajos). Compras, ventas y movimientos guardan en su comentario
 * la marca DESS_COMPRA_, DESS_VENTA_ o DESS_MOV_ con el folio de origen, así una segunda corrida no
 * los repite.
 */
public class DessImporter {

    private static final Logger LOGGER = Logger.getLogger(DessImporter.class.getName());

    /**
     * Abre la base de DESS; la contraseña solo se usa si el archivo la pide.
     */
    public static Connection openDatabase(String path, String password) throws Exception {
        // The path is trimmed, and isFile rejects both missing paths and directories before the
        // driver is loaded.
        File archivo = new File(path.trim());
        if (!archivo.isFile()) {
            throw new Exception("El archivo de base de datos no existe: " + path);
        }
        // Loads the UCanAccess driver class; if the library is not on the classpath, this throws
        // ClassNotFoundException.
        Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
        // UCanAccess compara "password" con la contraseña del archivo; sin usuario usa el suyo.
        java.util.Properties props = new java.util.Properties();
        if (password != null && !password.isEmpty()) props.setProperty("password", password);
        // memory=false tells UCanAccess not to keep its working copy of the database in memory.
        return DriverManager.getConnection("jdbc:ucanaccess://" + archivo.getAbsolutePath() + ";memory=false", props);
    }

    /**
     * Departamentos / familias de DESS como clasificaciones locales.
     */
    public static void importDepartments(Connection con) {
        int nuevos = 0;
        // Each name goes through the Classification constructor and is counted only when no
        // clasificacion row has that descripcion yet.
        for (String nombre : departamentos(con).values()) {
            if (DatabaseConnectionManager.getInstance().selectByColumn("clasificacion", "descripcion", nombre).isEmpty()) {
                new Classification(nombre);
                nuevos++;
            }
        }
        LOGGER.info("Departamentos de DESS importados: " + nuevos);
    }

    public static void importSuppliers(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // When none of the candidate tables exist, leerTabla returns null and nothing is imported.
        List<Map<String, Object>> filas = leerTabla(con, "Proveedores", "Proveedor");
        if (filas == null) return;
        for (Map<String, Object> f : filas) {
            // The name is upper-cased before the duplicate check, so a row is skipped if a
            // supplier with the same upper-case name exists or if no name column has a value.
            String nombre = texto(f, "NOMBRE", "RAZONSOCIAL", "PROVEEDOR", "EMPRESA").toUpperCase();
            if (nombre.isEmpty() || !db.selectByColumn("proveedor", "nombre", nombre).isEmpty()) continue;
            String rfc = texto(f, "RFC");
            // The address and RFC are joined into the comment. With no address and RFC X, the text
            // is " RFC: X", which the trim at insert turns into "RFC: X".
            String comentario = texto(f, "DIRECCION", "DOMICILIO", "CALLE")
                    + (rfc.isEmpty() ? "" : " RFC: " + rfc);
            db.executePrepared("INSERT INTO proveedor (nombre, telefono, email, comentario) VALUES (?, ?, ?, ?)", nombre,
                    texto(f, "TELEFONO", "TEL", "CELULAR"), texto(f, "EMAIL", "CORREO", "MAIL"), comentario.trim());
        }
    }

    public static void importClients(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> filas = leerTabla(con, "Clientes", "Cliente");
        if (filas == null) return;
        for (Map<String, Object> f : filas) {
            String nombre = texto(f, "NOMBRE", "RAZONSOCIAL", "CLIENTE").toUpperCase();
            if (nombre.isEmpty() || !db.selectByColumn("cliente", "nombre", nombre).isEmpty()) continue;
            // Un límite de 0 o menos es crédito sin límite, como en los demás importadores.
            float limite = numero(f, "LIMITECREDITO", "LIMITE", "CREDITO");
            String rfc = texto(f, "RFC").toUpperCase();
            db.executePrepared("INSERT INTO cliente (nombre, telefono, email, saldo, direccion, limite_credito, "
                    + "limite_credito_ilimitado, rfc) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", nombre,
                    texto(f, "TELEFONO", "TEL", "CELULAR"), texto(f, "EMAIL", "CORREO", "MAIL"), numero(f, "SALDO", "ADEUDO"),
                    texto(f, "DIRECCION", "DOMICILIO", "CALLE"), limite, limite <= 0 ? 1 : 0,
                    rfc.isEmpty() ? "XAXX010101000" : rfc);
        }
    }

    /**
     * Productos con su costo, existencia y precios (público y mayoreo) bajo la presentación dada.
     * Un producto que ya existe por código solo actualiza costo, existencia y precios.
     */
    public static void importProducts(Connection con, String presentacion) throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> filas = leerTabla(con, "Productos", "Producto", "Articulos", "Inventario");
        // Products, unlike the other imports, fail loudly when no product table exists.
        if (filas == null) {
            throw new SQLException("No se encontró la tabla de productos en la base de DESS.");
        }
        // A null or blank presentation becomes PIEZA. This value is the tipo of both the purchase
        // price and the sale price rows written below.
        String tipo = (presentacion == null || presentacion.trim().isEmpty()) ? "PIEZA" : presentacion.trim();
        Map<String, String> deptos = departamentos(con);
        int importados = 0;
        for (Map<String, Object> f : filas) {
            // The code is normalized with AppUtils.normalizeCode, the same way idsLocales
            // normalizes local codes, so later purchase and sale lines can match it. Rows without
            // a code or a description are skipped.
            String codigo = AppUtils.normalizeCode(texto(f, "CODIGOBARRAS", "CODIGO", "CLAVE", "IDPRODUCTO"));
            String nombre = texto(f, "DESCRIPCION", "NOMBRE", "PRODUCTO", "ARTICULO").toUpperCase();
            if (codigo.isEmpty() || nombre.isEmpty()) continue;
            String depto = texto(f, "DEPARTAMENTO", "IDDEPARTAMENTO", "FAMILIA", "CATEGORIA");
            float costo = numero(f, "COSTO", "PRECIOCOMPRA", "COSTOUNITARIO");
            float existencia = numero(f, "EXISTENCIA", "STOCK", "INVENTARIO");
            float precio = numero(f, "PRECIOVENTA", "PRECIO", "PRECIO1", "PRECIOPUBLICO");
            // A missing or non-positive sale price is derived from cost plus 25 percent. For
            // example, a cost of 80 gives a price of 100.
            if (precio <= 0) precio = costo * 1.25f;
            float mayoreo = numero(f, "PRECIOMAYOREO", "MAYOREO", "PRECIO2");

            int id;
            ArrayList<String[]> existente = db.selectByColumn("producto", "codigo_barras", codigo);
            if (existente.isEmpty()) {
                Producto p = new Producto();
                p.setCodigoBarras(codigo);
                p.setDescripcion(nombre);
                // The department value may be a DESS key or already a name. getOrDefault turns a
                // key into its name and leaves an unknown value unchanged.
                p.setClasificacion(new Classification(deptos.getOrDefault(depto, depto).toUpperCase()));
                p.setPrecioCompra(costo);
                p.setExistencia(existencia);
                p.setExistenciaMinima(numero(f, "MINIMO", "EXISTENCIAMINIMA", "INVMINIMO"));
                p.setExistenciaMaxima(numero(f, "MAXIMO", "EXISTENCIAMAXIMA", "INVMAXIMO"));
                // Any positive value marks the product as bulk. This includes a Boolean true,
                // which numero reads as 1.
                p.setGranel(numero(f, "GRANEL", "ESGRANEL", "VENTAGRANEL") > 0);
                p.setVisible(true);
                id = p.insert();
            } else {
                // The id is the first column of the first matching row. For an existing product,
                // only cost, stock and timestamp change here; description, classification and
                // limits are left as they are.
                id = Integer.parseInt(existente.get(0)[0]);
                db.executePrepared("UPDATE producto SET precio_compra = ?, existencia = ?, fecha_actualizado = CURRENT_TIMESTAMP WHERE id = ?",
                        costo, existencia, id);
            }
            // A non-positive id from insert skips the price rows for this product.
            if (id <= 0) continue;
            // A purchase price row is created only when the product has none, so an existing row
            // keeps its old cost.
            if (db.selectByColumn("precio_compra", "id_producto", String.valueOf(id)).isEmpty()) {
                new PrecioCompra(id, 1, tipo, costo, 1f, 0f, 0f, 0f).insert();
            }
            guardarPrecio(db, id, 1, tipo, precio);
            // The wholesale price is stored as a second entry only when it is positive and differs
            // from the public price. With tipo PIEZA, that entry's tipo becomes "PIEZA MAYOREO".
            if (mayoreo > 0 && mayoreo != precio) {
                guardarPrecio(db, id, 2, tipo + " MAYOREO", mayoreo);
            }
            importados++;
        }
        LOGGER.info("Productos de DESS importados: " + importados);
    }

    public static void importPurchases(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> compras = leerTabla(con, "Compras", "Compra", "Entradas");
        if (compras == null) return;
        List<Map<String, Object>> detalles = leerTabla(con, "DetalleCompras", "DetalleCompra", "ComprasDetalle",
                "Compras_Detalle", "DetalleEntradas");
        // The map is keyed by both normalized barcodes and upper-case descriptions, so producto
        // can match a line either way.
        Map<String, Integer> productos = idsLocales(db, "SELECT id, codigo_barras, descripcion FROM producto");
        // The name is selected twice to fill the code and description slots of idsLocales. The
        // upper-case name is the key that is looked up.
        Map<String, Integer> proveedores = idsLocales(db, "SELECT id, nombre, nombre FROM proveedor");
        Map<String, String> nombresProveedor = nombresPorClave(con, "Proveedores", "Proveedor");
        // The set of folios already imported is read once, before the loop.
        Set<String> hechas = marcados(db, "compra", "DESS_COMPRA_");
        int importadas = 0;
        for (Map<String, Object> c : compras) {
            String folio = texto(c, "IDCOMPRA", "FOLIO", "NUMERO", "ID");
            if (folio.isEmpty() || hechas.contains(folio)) continue;
            // lineasDe keeps the detail rows whose first non-empty key column equals this folio.
            List<Map<String, Object>> lineas = lineasDe(detalles, folio, "IDCOMPRA", "FOLIO", "COMPRA", "NUMERO");
            float total = 0f;
            for (Map<String, Object> d : lineas) total += importe(d, "COSTO", "PRECIO", "PRECIOCOMPRA");
            // When the lines add up to nothing, for example when no detail table exists, the
            // header total is used.
            if (total <= 0) total = numero(c, "TOTAL", "IMPORTE");
            String proveedor = texto(c, "PROVEEDOR", "NOMBREPROVEEDOR", "IDPROVEEDOR");
            // The header may hold a DESS supplier id or a name. An id such as "7" is first turned
            // into its DESS name, then the upper-case name is looked up among local suppliers,
            // falling back to id 1.
            int idProveedor = proveedores.getOrDefault(nombresProveedor.getOrDefault(proveedor, proveedor).toUpperCase(), 1);
            int idCompra = db.executePrepared("INSERT INTO compra (id_proveedor, fecha, monto_pagado, total_pagar, estado, tipo, "
                    + "comentario, forma_pago) VALUES (?, ?, ?, ?, 'PAGADO', 'CONTADO', ?, 'EFECTIVO')", idProveedor,
                    fecha(c, "FECHA", "FECHACOMPRA"), total, total, "DESS_COMPRA_" + folio);
            // A failed insert returns a non-positive id, and the lines are then not written.
            if (idCompra <= 0) continue;
            for (Map<String, Object> d : lineas) {
                float importe = importe(d, "COSTO", "PRECIO", "PRECIOCOMPRA");
                db.executePrepared("INSERT INTO detalle_compra (id_producto, id_compra, cantidad, precio_compra, sub_importe, importe, "
                        + "presentacion, estado) VALUES (?, ?, ?, ?, ?, ?, 'PIEZA', 'COMPRADO')", producto(productos, d), idCompra,
                        numero(d, "CANTIDAD"), numero(d, "COSTO", "PRECIO", "PRECIOCOMPRA"), importe, importe);
            }
            importadas++;
        }
        LOGGER.info("Compras de DESS importadas: " + importadas);
    }

    /**
     * Ventas con sus renglones. Las de crédito quedan PENDIENTE por su saldo y el saldo de cada
     * cliente se recalcula al final. Las ventas canceladas no se importan.
     */
    public static void importSales(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> ventas = leerTabla(con, "Ventas", "Venta", "Tickets");
        if (ventas == null) return;
        List<Map<String, Object>> detalles = leerTabla(con, "DetalleVentas", "DetalleVenta", "VentasDetalle",
                "Ventas_Detalle", "DetalleTickets");
        Map<String, Integer> productos = idsLocales(db, "SELECT id, codigo_barras, descripcion FROM producto");
        Map<String, Integer> clientes = idsLocales(db, "SELECT id, nombre, nombre FROM cliente");
        Map<String, String> nombresCliente = nombresPorClave(con, "Clientes", "Cliente");
        Map<Integer, Float> costos = new HashMap<>();
        // Local purchase prices by product id serve as the cost fallback when a sale line has no
        // cost, which is needed to compute the profit.
        for (String[] r : db.queryRowsWithParams("SELECT id, precio_compra FROM producto", null)) {
            costos.put(Integer.parseInt(r[0]), r[1] == null ? 0f : Float.parseFloat(r[1]));
        }
        Set<String> hechas = marcados(db, "venta", "DESS_VENTA_");
        int importadas = 0;
        for (Map<String, Object> v : ventas) {
            String folio = texto(v, "IDVENTA", "FOLIO", "TICKET", "NUMERO", "ID");
            // A cancelled flag stored as Boolean true or as any positive number skips the sale.
            if (folio.isEmpty() || hechas.contains(folio) || numero(v, "CANCELADA", "CANCELADO") > 0) continue;
            List<Map<String, Object>> lineas = lineasDe(detalles, folio, "IDVENTA", "FOLIO", "TICKET", "VENTA", "NUMERO");
            float total = 0f;
            for (Map<String, Object> d : lineas) total += importe(d, "PRECIO", "PRECIOVENTA");
            if (total <= 0) total = numero(v, "TOTAL", "IMPORTE");
            // A sale whose lines and header both give no positive total is not imported.
            if (total <= 0) continue;
            String forma = texto(v, "FORMAPAGO", "METODOPAGO", "TIPOPAGO", "TIPO").toUpperCase();
            // Credit is detected from the payment text, with or without the accent, or from a
            // positive CREDITO column.
            boolean credito = forma.contains("CREDITO") || forma.contains("CRÉDITO") || numero(v, "CREDITO") > 0;
            float pendiente = 0f;
            if (credito) {
                pendiente = numero(v, "SALDO", "PENDIENTE", "RESTA");
                // Without an explicit balance, the pending amount is total minus paid, floored at
                // zero. For example, a total of 500 with 200 paid leaves 300 pending.
                if (pendiente <= 0) pendiente = Math.max(0f, total - numero(v, "PAGADO", "ABONADO", "PAGO"));
            }
            String formaPago = credito ? "CREDITO" : forma.contains("TARJETA") ? "TARJETA"
                    : forma.contains("TRANSFER") ? "TRANSFERENCIA" : "EFECTIVO";
            String cliente = texto(v, "CLIENTE", "NOMBRECLIENTE", "IDCLIENTE");
            int idCliente = clientes.getOrDefault(nombresCliente.getOrDefault(cliente, cliente).toUpperCase(), 1);
            int idVenta = db.executePrepared("INSERT INTO venta (id_cliente, fecha, monto_pagado, total_pagar, estado, tipo, "
                    + "comentario, pendiente, forma_pago) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", idCliente,
                    fecha(v, "FECHA", "FECHAVENTA"), total - pendiente, total, pendiente > 0.01f ? "PENDIENTE" : "PAGADO",
                    credito ? "CREDITO" : "CONTADO", "DESS_VENTA_" + folio, pendiente, formaPago);
            if (idVenta <= 0) continue;
            for (Map<String, Object> d : lineas) {
                int idProducto = producto(productos, d);
                float cantidad = numero(d, "CANTIDAD");
                float importe = importe(d, "PRECIO", "PRECIOVENTA");
                float costo = numero(d, "COSTO", "PRECIOCOMPRA");
                // When the line has no cost, the product's local purchase price is used, or 0 for
                // an unknown product.
                if (costo <= 0) costo = costos.getOrDefault(idProducto, 0f);
                db.executePrepared("INSERT INTO detalle_venta (id_producto, id_venta, cantidad, precio_venta, importe, ganancia, "
                        + "presentacion, estado) VALUES (?, ?, ?, ?, ?, ?, 'PIEZA', 'VENDIDO')", idProducto, idVenta, cantidad,
                        numero(d, "PRECIO", "PRECIOVENTA"), importe, Math.max(0f, importe - costo * cantidad));
            }
            importadas++;
        }
        // Each client's saldo is replaced by the sum of their pending sales, which overrides the
        // saldo copied by importClients. Client id 1, the fallback for unmatched sales, is left
        // out.
        db.executeStatement("UPDATE cliente SET saldo = COALESCE((SELECT SUM(v.pendiente) FROM venta v WHERE v.id_cliente = cliente.id AND v.estado = 'PENDIENTE'), 0) WHERE id > 1");
        LOGGER.info("Ventas de DESS importadas: " + importadas);
    }

    /**
     * Entradas y salidas de efectivo. Una salida es la que su tipo marca como salida, retiro o
     * gasto, o la que trae monto negativo.
     */
    public static void importCashMovements(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> movimientos = leerTabla(con, "MovimientosCaja", "Movimientos", "EntradasSalidas",
                "MovimientosEfectivo");
        if (movimientos == null) return;
        Set<String> hechos = marcados(db, "caja_movimiento", "DESS_MOV_");
        int importados = 0;
        for (Map<String, Object> m : movimientos) {
            String folio = texto(m, "IDMOVIMIENTO", "FOLIO", "ID");
            float monto = numero(m, "MONTO", "IMPORTE", "CANTIDAD");
            // Movements with no folio, an already imported folio or a zero amount are skipped.
            if (folio.isEmpty() || hechos.contains(folio) || monto == 0) continue;
            String tipo = texto(m, "TIPO", "MOVIMIENTO", "TIPOMOVIMIENTO").toUpperCase();
            // Any type starting with S counts as an outgoing movement, as does a negative amount.
            // The amount is stored as its absolute value, so -50 becomes an outgoing movement of
            // 50.
            boolean salida = monto < 0 || tipo.startsWith("S") || tipo.contains("RETIRO") || tipo.contains("GASTO");
            String concepto = texto(m, "CONCEPTO", "DESCRIPCION", "MOTIVO", "COMENTARIO");
            db.executePrepared("INSERT INTO caja_movimiento (fecha, movimiento, cantidad, descripcion, comentario) VALUES (?, ?, ?, ?, ?)",
                    fecha(m, "FECHA", "FECHAMOVIMIENTO"), salida ? "SALIDA" : "ENTRADA", Math.abs(monto),
                    concepto.isEmpty() ? (salida ? "GASTO DE CAJA" : "ENTRADA DE EFECTIVO") : concepto.toUpperCase(),
                    "DESS_MOV_" + folio);
            importados++;
        }
        LOGGER.info("Movimientos de caja de DESS importados: " + importados);
    }

    /**
     * Usuarios y cajeros como empleados con acceso a todos los módulos, como hacen los demás
     * importadores; el rol distingue administradores de cajeros.
     */
    public static void importUsers(Connection con) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        List<Map<String, Object>> usuarios = leerTabla(con, "Usuarios", "Usuario", "Cajeros", "Empleados");
        if (usuarios == null) return;
        int importados = 0;
        for (Map<String, Object> u : usuarios) {
            String usuario = texto(u, "USUARIO", "LOGIN", "NOMBREUSUARIO", "CLAVEUSUARIO");
            if (usuario.isEmpty() || !db.selectByColumn("empleado", "usuario", usuario).isEmpty()) continue;
            String nombre = texto(u, "NOMBRE", "NOMBRECOMPLETO");
            // When the source has no full name, the user login becomes the name.
            nombre = (nombre.isEmpty() ? usuario : nombre).toUpperCase();
            // The name is split at its first space. "A B C" gives first name "A" and paternal
            // surname "B C"; a name without a space leaves the surname empty.
            int espacio = nombre.indexOf(' ');
            String clave = texto(u, "CONTRASENA", "CONTRASEÑA", "PASSWORD", "CLAVE", "PASS");
            boolean admin = numero(u, "ADMINISTRADOR", "ESADMIN", "ADMIN") > 0
                    || texto(u, "NIVEL", "TIPO", "PUESTO", "ROL").toUpperCase().contains("ADMIN");
            int idEmpleado = db.executePrepared("INSERT INTO empleado (nombre, apellido_paterno, usuario, clave_acceso, activo, rol) "
                    + "VALUES (?, ?, ?, ?, 1, ?)", espacio > 0 ? nombre.substring(0, espacio) : nombre,
                    espacio > 0 ? nombre.substring(espacio + 1).trim() : "", usuario, clave.isEmpty() ? "1234" : clave,
                    admin ? "ADMINISTRADOR" : "CAJERO");
            if (idEmpleado <= 0) continue;
            // Sets every flag on for each of the seven permission modules. The last module takes
            // five flags, the others four.
            db.executePrepared("INSERT INTO empleado_permisos (id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, "
                    + "modulo_6, modulo_7) VALUES (?, '1111', '1111', '1111', '1111', '1111', '1111', '11111')", idEmpleado);
            importados++;
        }
        LOGGER.info("Usuarios de DESS importados: " + importados);
    }

    // ── lectura de la base de DESS ───────────────────────────────────────────

    /**
     * Filas de la primera tabla candidata que existe, con cada columna bajo su nombre en mayúsculas
     * y sin guiones bajos; null si ninguna existe.
     */
    private static List<Map<String, Object>> leerTabla(Connection con, String... tablas) {
        for (String tabla : tablas) {
            // The table name is placed directly in the SQL. Any SQLException, including one for a
            // missing table, moves on to the next candidate, and the try-with-resources closes the
            // statement and result set either way.
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tabla)) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> filas = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> fila = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Labels are upper-cased and stripped of underscores, so Codigo_Barras
                        // becomes CODIGOBARRAS. If two columns normalize to the same key, the
                        // later one overwrites the earlier.
                        fila.put(md.getColumnLabel(i).toUpperCase().replace("_", ""), rs.getObject(i));
                    }
                    filas.add(fila);
                }
                // The first table that can be read is returned, even when it has no rows.
                return filas;
            } catch (SQLException noExiste) {
                // la tabla tiene otro nombre en esta versión
            }
        }
        LOGGER.info("Sin tabla de DESS entre: " + Arrays.toString(tablas));
        return null;
    }

    private static String texto(Map<String, Object> fila, String... columnas) {
        for (String c : columnas) {
            Object v = fila.get(c);
            // Whitespace-only values count as missing, and the value returned is trimmed.
            if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
        }
        return "";
    }

    private static float numero(Map<String, Object> fila, String... columnas) {
        for (String c : columnas) {
            Object v = fila.get(c);
            // A Number ends the search even when it is 0, so later candidate columns are not
            // consulted.
            if (v instanceof Number) return ((Number) v).floatValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1f : 0f;
            if (v != null) {
                try {
                    // Text that cannot be parsed falls through to the next column. When no column
                    // yields a number, the result is 0.
                    return Float.parseFloat(v.toString().trim());
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return 0f;
    }

    private static String fecha(Map<String, Object> fila, String... columnas) {
        // A new formatter is created on each call, so no instance is shared.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String c : columnas) {
            Object v = fila.get(c);
            if (v instanceof java.util.Date) return formato.format((java.util.Date) v);
            // A value that is not a Date is passed on as trimmed text without reformatting.
            if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
        }
        return formato.format(new java.util.Date());
    }

    /** Importe del renglón, o cantidad por precio cuando no lo trae. */
    private static float importe(Map<String, Object> linea, String... precios) {
        float importe = numero(linea, "IMPORTE", "TOTAL", "SUBTOTAL");
        // For example, with no amount column, a quantity of 2 and a price of 15 give 30.
        return importe > 0 ? importe : numero(linea, "CANTIDAD") * numero(linea, precios);
    }

    private static List<Map<String, Object>> lineasDe(List<Map<String, Object>> detalles, String folio, String... claves) {
        List<Map<String, Object>> lineas = new ArrayList<>();
        // A null detail list, meaning no detail table was found, gives every header an empty line
        // list.
        if (detalles != null) {
            for (Map<String, Object> d : detalles) {
                if (folio.equals(texto(d, claves))) lineas.add(d);
            }
        }
        return lineas;
    }

    /** Clave o id de departamento → descripción en mayúsculas. */
    private static Map<String, String> departamentos(Connection con) {
        Map<String, String> deptos = new java.util.LinkedHashMap<>();
        List<Map<String, Object>> filas = leerTabla(con, "Departamentos", "Departamento", "Familias", "Categorias", "Lineas");
        if (filas == null) return deptos;
        for (Map<String, Object> f : filas) {
            String nombre = texto(f, "DESCRIPCION", "NOMBRE", "DEPARTAMENTO", "FAMILIA").toUpperCase();
            if (nombre.isEmpty()) continue;
            String clave = texto(f, "IDDEPARTAMENTO", "ID", "CLAVE", "CODIGO");
            // A department without a key is stored under its own name, so a product that names its
            // department directly also resolves.
            deptos.put(clave.isEmpty() ? nombre : clave, nombre);
        }
        return deptos;
    }

    /** Id de DESS → nombre, para encabezados que guardan el id del proveedor o cliente. */
    private static Map<String, String> nombresPorClave(Connection con, String... tablas) {
        Map<String, String> nombres = new HashMap<>();
        List<Map<String, Object>> filas = leerTabla(con, tablas);
        if (filas == null) return nombres;
        for (Map<String, Object> f : filas) {
            // Suppliers and clients share one list of key columns, and the first non-empty one
            // wins.
            String clave = texto(f, "IDPROVEEDOR", "IDCLIENTE", "ID", "CLAVE", "CODIGO");
            if (!clave.isEmpty()) nombres.put(clave, texto(f, "NOMBRE", "RAZONSOCIAL"));
        }
        return nombres;
    }

    // ── base local ───────────────────────────────────────────────────────────

    /** Código normalizado y descripción en mayúsculas → id, de una consulta "id, código, nombre". */
    private static Map<String, Integer> idsLocales(DatabaseConnectionManager db, String sql) {
        Map<String, Integer> ids = new HashMap<>();
        for (String[] r : db.queryRowsWithParams(sql, null)) {
            int id = Integer.parseInt(r[0]);
            // Descriptions use putIfAbsent, so a repeated description keeps the first id. Codes
            // use put and overwrite any earlier entry with the same key, including a description.
            if (r[2] != null) ids.putIfAbsent(r[2].trim().toUpperCase(), id);
            if (r[1] != null) ids.put(AppUtils.normalizeCode(r[1]), id);
        }
        return ids;
    }

    /** Producto local del renglón por código o descripción; 1 cuando no se encuentra. */
    private static int producto(Map<String, Integer> productos, Map<String, Object> linea) {
        // The barcode is tried first and the upper-case description second. An unmatched line
        // falls back to product id 1.
        Integer id = productos.get(AppUtils.normalizeCode(texto(linea, "CODIGOBARRAS", "CODIGO", "CLAVE", "IDPRODUCTO")));
        if (id == null) id = productos.get(texto(linea, "DESCRIPCION", "NOMBRE", "PRODUCTO").toUpperCase());
        return id == null ? 1 : id;
    }

    /** Folios ya importados: lo que sigue a la marca en los comentarios de la tabla. */
    private static Set<String> marcados(DatabaseConnectionManager db, String tabla, String marca) {
        Set<String> folios = new HashSet<>();
        for (String[] r : db.queryRowsWithParams("SELECT comentario FROM " + tabla + " WHERE comentario LIKE ?",
                List.of("%" + marca + "%"))) {
            // The folio is the text after the marker. For example, "DESS_VENTA_123" gives "123".
            if (r[0] != null) folios.add(r[0].substring(r[0].indexOf(marca) + marca.length()).trim());
        }
        return folios;
    }

    private static void guardarPrecio(DatabaseConnectionManager db, int idProducto, int orden, String tipo, float precio) {
        // The sale price is looked up by product and tipo. The orden value is used only when a new
        // row is inserted; an existing row gets only its price updated.
        if (db.queryRowsWithParams("SELECT id FROM precio_venta WHERE id_producto = ? AND tipo = ?",
                List.of(String.valueOf(idProducto), tipo)).isEmpty()) {
            new ProductoPresentacion(idProducto, orden, tipo, precio, 1f, false, false, 0f).insert();
        } else {
            db.executePrepared("UPDATE precio_venta SET precio = ? WHERE id_producto = ? AND tipo = ?", precio, idProducto, tipo);
        }
    }
}
