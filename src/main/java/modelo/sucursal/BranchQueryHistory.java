/*
 * Records product lookups between branches as rows of a history table, covering both lookups this
 * branch sends out and lookups another branch sends in. The two static log methods hand the work
 * to a small daemon thread pool. Each task looks up the local branch, fills defaults for missing
 * arguments, and builds an instance through the private constructor, which passes quoted, escaped
 * literals to EntidadBase before insert runs. Both constructors call ensureTable, which creates
 * the table and its indexes for MariaDB or for the other dialect and keeps its result in a
 * volatile flag shared by all threads.
 */
package modelo.sucursal;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One row of the lookup history; the private fields mirror INSERT_COLUMNS plus the
 * database-assigned id.
 */
public final class BranchQueryHistory extends EntidadBase {

    public static final String TABLE_NAME = "historial_consulta_sucursales";
    /**
     * Value stored in tipo_direccion for lookups this branch sends; DIRECCION_RECIBIDA marks
     * lookups that arrive from another branch.
     */
    public static final String DIRECCION_EMITIDA = "EMITIDA";
    public static final String DIRECCION_RECIBIDA = "RECIBIDA";

    /**
     * Set only after tableExists confirms the table, and volatile so pool threads see it. Two
     * threads may still both run the DDL before it flips, which the IF NOT EXISTS clauses
     * tolerate.
     */
    private static volatile boolean tablaAsegurada = false;
    /**
     * Two daemon threads, so pending log tasks never keep the JVM alive; any task still queued
     * when the JVM exits is dropped without a row.
     */
    private static final ExecutorService ASYNC_POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread t = new Thread(runnable, "historial-consulta-sucursales-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Order must match the value array in the private constructor position by position; id is left
     * out so the database assigns it, while fecha is always supplied, so its column default is not
     * used by these inserts.
     */
    private static final String[] INSERT_COLUMNS = {
        "tipo_direccion",
        "fecha",
        "id_sucursal_origen",
        "nombre_sucursal_origen",
        "id_sucursal_destino",
        "nombre_sucursal_destino",
        "id_empleado",
        "nombre_empleado",
        "modulo_origen",
        "codigo_barras",
        "descripcion",
        "encontrado_local",
        "existencia_local",
        "precio_local",
        "encontrado_remoto",
        "total_existencia_remota",
        "sucursales_con_stock",
        "sucursales_consultadas",
        "detalle_json"
    };

    private int id;
    private String tipoDireccion;
    private String fecha;
    private int idSucursalOrigen;
    private String nombreSucursalOrigen;
    private int idSucursalDestino;
    private String nombreSucursalDestino;
    private int idEmpleado;
    private String nombreEmpleado;
    private String moduloOrigen;
    private String codigoBarras;
    private String descripcion;
    private boolean encontradoLocal;
    private float existenciaLocal;
    private double precioLocal;
    private boolean encontradoRemoto;
    private float totalExistenciaRemota;
    private int sucursalesConStock;
    private int sucursalesConsultadas;
    private String detalleJson;

    /**
     * Builds an empty entity whose fields keep their Java defaults; its only side effect is making
     * sure the table exists.
     */
    public BranchQueryHistory() {
        super(TABLE_NAME);
        ensureTable();
    }

    private BranchQueryHistory(String tipoDireccion, String fecha, int idSucursalOrigen,
                               String nombreSucursalOrigen, int idSucursalDestino,
                               String nombreSucursalDestino, int idEmpleado,
                               String nombreEmpleado, String moduloOrigen, String codigoBarras,
                               String descripcion, boolean encontradoLocal,
                               float existenciaLocal, double precioLocal, boolean encontradoRemoto,
                               float totalExistenciaRemota, int sucursalesConStock,
                               int sucursalesConsultadas, String detalleJson) {
        // Values are handed over already rendered as SQL literals: strings are escaped and wrapped
        // in single quotes, booleans become 1 or 0, and numbers pass through. For example, a
        // description O'Brien becomes 'O''Brien', and a null string becomes ''.
        super(TABLE_NAME, INSERT_COLUMNS, new Object[]{
            "'" + escapeSql(tipoDireccion) + "'",
            "'" + escapeSql(fecha) + "'",
            idSucursalOrigen,
            "'" + escapeSql(nombreSucursalOrigen) + "'",
            idSucursalDestino,
            "'" + escapeSql(nombreSucursalDestino) + "'",
            idEmpleado,
            "'" + escapeSql(nombreEmpleado) + "'",
            "'" + escapeSql(moduloOrigen) + "'",
            "'" + escapeSql(codigoBarras) + "'",
            "'" + escapeSql(descripcion) + "'",
            encontradoLocal ? 1 : 0,
            existenciaLocal,
            precioLocal,
            encontradoRemoto ? 1 : 0,
            totalExistenciaRemota,
            sucursalesConStock,
            sucursalesConsultadas,
            "'" + escapeSql(detalleJson) + "'"
        });
        // Runs after super because the super call must come first in a Java constructor; it still
        // comes before any insert the caller makes.
        ensureTable();
        // The instance keeps the raw, unescaped values, while the quoted literals live only in the
        // array given to the base class.
        this.tipoDireccion = tipoDireccion;
        this.fecha = fecha;
        this.idSucursalOrigen = idSucursalOrigen;
        this.nombreSucursalOrigen = nombreSucursalOrigen;
        this.idSucursalDestino = idSucursalDestino;
        this.nombreSucursalDestino = nombreSucursalDestino;
        this.idEmpleado = idEmpleado;
        this.nombreEmpleado = nombreEmpleado;
        this.moduloOrigen = moduloOrigen;
        this.codigoBarras = codigoBarras;
        this.descripcion = descripcion;
        this.encontradoLocal = encontradoLocal;
        this.existenciaLocal = existenciaLocal;
        this.precioLocal = precioLocal;
        this.encontradoRemoto = encontradoRemoto;
        this.totalExistenciaRemota = totalExistenciaRemota;
        this.sucursalesConStock = sucursalesConStock;
        this.sucursalesConsultadas = sucursalesConsultadas;
        this.detalleJson = detalleJson;
    }

    /**
     * Returns at once after a confirmed success. Otherwise it issues the CREATE statements again
     * on every call, so a failed creation is retried the next time any instance is built.
     */
    public static void ensureTable() {
        if (tablaAsegurada) {
            return;
        }

        DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
        // MariaDB declares the indexes inside CREATE TABLE, while the other branch needs separate
        // CREATE INDEX statements. detalle_json is nullable only in the MariaDB table, but
        // escapeSql never yields null. decimal(12,2) there also rounds stock and price to two
        // places.
        boolean mariaDb = conn.isMariaDb();

        if (mariaDb) {
            conn.executeStatement(
                "CREATE TABLE IF NOT EXISTS historial_consulta_sucursales (" +
                "id int(11) NOT NULL AUTO_INCREMENT," +
                "tipo_direccion varchar(20) NOT NULL DEFAULT 'EMITIDA'," +
                "fecha datetime NOT NULL DEFAULT current_timestamp()," +
                "id_sucursal_origen int(11) NOT NULL DEFAULT 0," +
                "nombre_sucursal_origen varchar(100) NOT NULL DEFAULT ''," +
                "id_sucursal_destino int(11) NOT NULL DEFAULT 0," +
                "nombre_sucursal_destino varchar(100) NOT NULL DEFAULT ''," +
                "id_empleado int(11) NOT NULL DEFAULT 1," +
                "nombre_empleado varchar(100) NOT NULL DEFAULT ''," +
                "modulo_origen varchar(30) NOT NULL DEFAULT 'VENTAS'," +
                "codigo_barras varchar(100) NOT NULL," +
                "descripcion varchar(255) NOT NULL DEFAULT ''," +
                "encontrado_local tinyint(1) NOT NULL DEFAULT 0," +
                "existencia_local decimal(12,2) NOT NULL DEFAULT 0," +
                "precio_local decimal(12,2) NOT NULL DEFAULT 0," +
                "encontrado_remoto tinyint(1) NOT NULL DEFAULT 0," +
                "total_existencia_remota decimal(12,2) NOT NULL DEFAULT 0," +
                "sucursales_con_stock int(11) NOT NULL DEFAULT 0," +
                "sucursales_consultadas int(11) NOT NULL DEFAULT 0," +
                "detalle_json mediumtext NULL," +
                "PRIMARY KEY (id)," +
                "KEY idx_hist_cons_fecha (fecha)," +
                "KEY idx_hist_cons_tipo (tipo_direccion)," +
                "KEY idx_hist_cons_codigo (codigo_barras)" +
                ")"
            );
        } else {
            // Uses INTEGER PRIMARY KEY AUTOINCREMENT and REAL columns, so stock and prices keep
            // their full floating value instead of being rounded to two decimals.
            conn.executeStatement(
                "CREATE TABLE IF NOT EXISTS historial_consulta_sucursales (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tipo_direccion TEXT NOT NULL DEFAULT 'EMITIDA'," +
                "fecha datetime NOT NULL DEFAULT current_timestamp," +
                "id_sucursal_origen INTEGER NOT NULL DEFAULT 0," +
                "nombre_sucursal_origen TEXT NOT NULL DEFAULT ''," +
                "id_sucursal_destino INTEGER NOT NULL DEFAULT 0," +
                "nombre_sucursal_destino TEXT NOT NULL DEFAULT ''," +
                "id_empleado INTEGER NOT NULL DEFAULT 1," +
                "nombre_empleado TEXT NOT NULL DEFAULT ''," +
                "modulo_origen TEXT NOT NULL DEFAULT 'VENTAS'," +
                "codigo_barras TEXT NOT NULL," +
                "descripcion TEXT NOT NULL DEFAULT ''," +
                "encontrado_local INTEGER NOT NULL DEFAULT 0," +
                "existencia_local REAL NOT NULL DEFAULT 0," +
                "precio_local REAL NOT NULL DEFAULT 0," +
                "encontrado_remoto INTEGER NOT NULL DEFAULT 0," +
                "total_existencia_remota REAL NOT NULL DEFAULT 0," +
                "sucursales_con_stock INTEGER NOT NULL DEFAULT 0," +
                "sucursales_consultadas INTEGER NOT NULL DEFAULT 0," +
                "detalle_json TEXT NOT NULL DEFAULT ''" +
                ")"
            );
            // Each index statement has its own IF NOT EXISTS, so repeating them on later calls
            // does nothing.
            conn.executeStatement(
                "CREATE INDEX IF NOT EXISTS idx_hist_cons_fecha ON historial_consulta_sucursales (fecha)"
            );
            conn.executeStatement(
                "CREATE INDEX IF NOT EXISTS idx_hist_cons_tipo ON historial_consulta_sucursales (tipo_direccion)"
            );
            conn.executeStatement(
                "CREATE INDEX IF NOT EXISTS idx_hist_cons_codigo ON historial_consulta_sucursales (codigo_barras)"
            );
        }

        // The flag comes from an actual existence check rather than from the DDL calls, so the
        // cache is only set once the table is really there.
        tablaAsegurada = conn.tableExists(TABLE_NAME);
    }

    /**
     * A null value turns into an empty string, so the caller's quotes produce ''. On MariaDB,
     * backslashes are doubled first because they act as escapes inside string literals there. In
     * both dialects, single quotes are then doubled. For example, a\b'c on MariaDB becomes
     * a\\b''c.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return "";
        }
        if (DatabaseConnectionManager.getInstance().isMariaDb()) {
            value = value.replace("\\", "\\\\");
        }
        return value.replace("'", "''");
    }

    /**
     * Returns at once, and the insert happens later on a pool thread, so the caller never learns
     * whether it succeeded. The row's origin is the local branch and its destination is id 0 with
     * the name TODAS rather than one branch. An employee id of 0 or less becomes 1, a null name
     * becomes ADMIN, a null module becomes VENTAS, and the barcode and description are trimmed.
     */
    public static void logEmittedQuery(int idEmpleado, String nombreEmpleado,
                                       String moduloOrigen, String codigoBarras, String descripcion,
                                       boolean encontradoLocal, float existenciaLocal,
                                       double precioLocal, boolean encontradoRemoto,
                                       float totalExistenciaRemota, int sucursalesConStock,
                                       int sucursalesConsultadas, String detalleJson) {
        ASYNC_POOL.submit(() -> {
            try {
                // The local branch is looked up inside the task, so that database read also stays
                // off the caller's thread. Without a local branch, the row gets origin id 0 and
                // the name Local.
                Sucursal sucursal = new Sucursal().findLocal();
                int idLocal = sucursal != null ? sucursal.getId() : 0;
                String nombreLocal = sucursal != null ? sucursal.getDescripcion() : "Local";
                new BranchQueryHistory(
                    DIRECCION_EMITIDA,
                    AppUtils.getCurrentDateTime(),
                    idLocal,
                    nombreLocal,
                    0,
                    "TODAS",
                    idEmpleado > 0 ? idEmpleado : 1,
                    nombreEmpleado != null ? nombreEmpleado : "ADMIN",
                    moduloOrigen != null ? moduloOrigen : "VENTAS",
                    codigoBarras != null ? codigoBarras.trim() : "",
                    descripcion != null ? descripcion.trim() : "",
                    encontradoLocal,
                    existenciaLocal,
                    precioLocal,
                    encontradoRemoto,
                    totalExistenciaRemota,
                    sucursalesConStock,
                    sucursalesConsultadas,
                    detalleJson != null ? detalleJson : ""
                ).insert();
            } catch (Throwable e) {
                // Every Throwable, Errors included, ends here, so a failed log never reaches the
                // caller or kills the worker thread; the task simply ends without writing a row.
                String mensaje = "Error al registrar consulta emitida: " + e.getMessage();
                AppUtils.logError();
            }
        });
    }

    /**
     * Records a lookup that another branch sent here, so the remote branch is the origin and the
     * local branch is the destination. A null or empty producto map means not found, with
     * description No registrado and stock and price left at 0.
     */
    public static void logIncomingQuery(String codigoBarras, int idSucursalOrigen,
                                        String nombreSucursalOrigen, int idEmpleado,
                                        String nombreEmpleado, Map<String, Object> producto) {
        ASYNC_POOL.submit(() -> {
            try {
                Sucursal sucursal = new Sucursal().findLocal();
                int idLocal = sucursal != null ? sucursal.getId() : 0;
                String nombreLocal = sucursal != null ? sucursal.getDescripcion() : "Local";

                boolean encontrado = producto != null && !producto.isEmpty();
                float existenciaLocal = 0f;
                double precioLocal = 0;
                String descripcionProducto = "No registrado";

                if (encontrado) {
                    // Stock is taken directly from a Number, or from the value's text through
                    // AppUtils.parseFloat for any other non-null type.
                    Object existenciaObj = producto.get("existencia");
                    if (existenciaObj instanceof Number) {
                        existenciaLocal = ((Number) existenciaObj).floatValue();
                    } else if (existenciaObj != null) {
                        existenciaLocal = AppUtils.parseFloat(existenciaObj.toString());
                    }

                    // A text price is trimmed, and a comma becomes a dot, so "12,50" gives 12.5.
                    // "1.234,50" turns into "1.234.50", fails to parse, and is stored as 0.
                    Object precioObj = producto.get("precioVenta");
                    if (precioObj instanceof Number) {
                        precioLocal = ((Number) precioObj).doubleValue();
                    } else if (precioObj != null) {
                        try {
                            precioLocal = Double.parseDouble(precioObj.toString().trim().replace(",", "."));
                        } catch (Exception ignored) {
                            precioLocal = 0;
                        }
                    }

                    Object descObj = producto.get("descripcion");
                    if (descObj != null) {
                        descripcionProducto = descObj.toString();
                    }
                }

                // The module is fixed to API, the remote fields are false, 0 and 0, and one branch
                // is counted as consulted. detalle_json gets a plain sentence here rather than
                // JSON; existencia 5 gives "Encontrado en stock local: 5.0".
                new BranchQueryHistory(
                    DIRECCION_RECIBIDA,
                    AppUtils.getCurrentDateTime(),
                    idSucursalOrigen,
                    nombreSucursalOrigen != null ? nombreSucursalOrigen : "Remota",
                    idLocal,
                    nombreLocal,
                    idEmpleado > 0 ? idEmpleado : 1,
                    nombreEmpleado != null ? nombreEmpleado : "General",
                    "API",
                    codigoBarras != null ? codigoBarras.trim() : "",
                    descripcionProducto,
                    encontrado,
                    existenciaLocal,
                    precioLocal,
                    false,
                    0,
                    0,
                    1,
                    encontrado ? "Encontrado en stock local: " + existenciaLocal : "Producto no registrado"
                ).insert();
            } catch (Throwable e) {
                String mensaje = "Error al registrar consulta entrante: " + e.getMessage();
                AppUtils.logError();
            }
        });
    }
}
