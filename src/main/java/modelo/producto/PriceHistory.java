/*
 * Records and reads a per-product log of purchase and sale price changes, including the old and
 * new profit margin, in the historial_movimientos_precio table. recordPriceChanges compares a
 * product's current purchase cost and per-presentation prices with incoming ones and builds one
 * entry per difference. saveBatch then writes them in one JDBC batch, or through insert() one by
 * one in additional-register mode. listByProductAndPeriod reads a product's entries, optionally
 * limited to a calendar window, and rebuilds them through the private constructor. Every
 * constructor calls ensureTable, so the table is created on first use.
 */
package modelo.producto;

import api.AppStrings;
import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Modelo para registrar variaciones de precios de venta, compra y utilidad.
 */
public final class PriceHistory extends EntidadBase implements Serializable, Cloneable {

    /**
     * Window labels accepted by listByProductAndPeriod; any other non-null label except
     * AppStrings.ALL_LABEL gets no date filter and returns the product's full history.
     */
    public static final String HISTORIAL_OPCION_HOY = "HOY";
    public static final String HISTORIAL_ESTA_SEMANA = "ESTA SEMANA";
    public static final String HISTORIAL_ESTA_QUINCENA = "ESTA QUINCENA";
    public static final String HISTORIAL_ESTE_MES = "ESTE MES";
    public static final String HISTORIAL_ESTE_ANIO = "ESTE AÑO";

    /**
     * Values stored in tipo_precio: purchase entries come from cost changes, sale entries from
     * presentation price or margin changes.
     */
    public static final String TIPO_VENTA = "VENTA";
    public static final String TIPO_COMPRA = "COMPRA";

    /**
     * Labels a caller can pass as movimiento to describe what caused the price change; the class
     * stores them as given.
     */
    public static final String MOV_EDICION_MANUAL = "EDICIÓN MANUAL";
    public static final String MOV_COMPRA_PROVEEDOR = "COMPRA PROVEEDOR";
    public static final String MOV_PROPAGACION_VARIANTE = "PROPAGACIÓN VARIANTE";
    public static final String MOV_ACTUALIZACION_MASIVA = "ACTUALIZACIÓN MASIVA";
    public static final String MOV_IMPORTACION = "IMPORTACIÓN";

    /**
     * Only the private row constructor sets this, so entries built for insertion keep 0 until they
     * are read back from the table.
     */
    private int id;
    private int idProducto;
    private int idCaja;
    private int idEmpleado;
    private String tipoPrecio;
    private String presentacion;
    private float precioAnterior;
    private float precioNuevo;
    private float utilidadAnterior;
    private float utilidadNueva;
    private String movimiento;
    private String comentario;
    private String fecha;

    /**
     * Positions of each column in the String[] rows read with SELECT *, where id comes first;
     * listByProductAndPeriod filters with FECHA and maps rows in this order.
     */
    public static final int ID = 0;
    public static final int ID_PRODUCTO = 1;
    public static final int ID_CAJA = 2;
    public static final int ID_EMPLEADO = 3;
    public static final int TIPO_PRECIO = 4;
    public static final int PRESENTACION = 5;
    public static final int PRECIO_ANTERIOR = 6;
    public static final int PRECIO_NUEVO = 7;
    public static final int UTILIDAD_ANTERIOR = 8;
    public static final int UTILIDAD_NUEVA = 9;
    public static final int MOVIMIENTO = 10;
    public static final int COMENTARIO = 11;
    public static final int FECHA = 12;

    private static final String TABLE_NAME = "historial_movimientos_precio";
    /**
     * Set only after the table is confirmed to exist, and volatile so other threads see it; until
     * then every constructor call retries creation.
     */
    private static volatile boolean tablaAsegurada = false;

    /**
     * Column order for the literal insert; the values array in the public constructor and
     * getFilaTabla follow the same order, without id.
     */
    private static final String[] INSERT_INTO = {
        "id_producto",
        "id_caja",
        "id_empleado",
        "tipo_precio",
        "presentacion",
        "precio_anterior",
        "precio_nuevo",
        "utilidad_anterior",
        "utilidad_nueva",
        "movimiento",
        "comentario",
        "fecha"
    };

    /**
     * Synchronized so two threads cannot race through the creation step. In additional-register
     * mode it returns at once and never touches the local database.
     */
    public static synchronized void ensureTable() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        if (tablaAsegurada) {
            return;
        }
        DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
        // Two DDL dialects for the same columns: the MariaDB one adds indexes on id_producto and
        // fecha and leaves comentario nullable.
        if (conn.isMariaDb()) {
            conn.executeStatement(
                "CREATE TABLE IF NOT EXISTS historial_movimientos_precio ("
                + "id int(11) NOT NULL AUTO_INCREMENT,"
                + "id_producto int(11) NOT NULL,"
                + "id_caja int(11) DEFAULT 1,"
                + "id_empleado int(11) DEFAULT 1,"
                + "tipo_precio varchar(50) NOT NULL DEFAULT 'VENTA',"
                + "presentacion varchar(50) NOT NULL DEFAULT 'PIEZA',"
                + "precio_anterior double NOT NULL DEFAULT 0,"
                + "precio_nuevo double NOT NULL DEFAULT 0,"
                + "utilidad_anterior double DEFAULT 0,"
                + "utilidad_nueva double DEFAULT 0,"
                + "movimiento varchar(100) NOT NULL DEFAULT 'CAMBIO MANUAL',"
                + "comentario text,"
                + "fecha datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "PRIMARY KEY (id),"
                + "KEY idx_hmp_producto (id_producto),"
                + "KEY idx_hmp_fecha (fecha)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
        } else {
            // SQLite-style branch: AUTOINCREMENT key, REAL prices and a NOT NULL comentario
            // defaulting to an empty string.
            conn.executeStatement(
                "CREATE TABLE IF NOT EXISTS historial_movimientos_precio ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_producto INTEGER NOT NULL,"
                + "id_caja INTEGER DEFAULT 1,"
                + "id_empleado INTEGER DEFAULT 1,"
                + "tipo_precio TEXT NOT NULL DEFAULT 'VENTA',"
                + "presentacion TEXT NOT NULL DEFAULT 'PIEZA',"
                + "precio_anterior REAL NOT NULL DEFAULT 0,"
                + "precio_nuevo REAL NOT NULL DEFAULT 0,"
                + "utilidad_anterior REAL DEFAULT 0,"
                + "utilidad_nueva REAL DEFAULT 0,"
                + "movimiento TEXT NOT NULL DEFAULT 'CAMBIO MANUAL',"
                + "comentario TEXT NOT NULL DEFAULT '',"
                + "fecha datetime NOT NULL DEFAULT current_timestamp"
                + ")"
            );
        }
        // Asks the database whether the table exists instead of assuming success, so a failed
        // CREATE leaves the flag false and the next call tries again.
        tablaAsegurada = conn.tableExists("historial_movimientos_precio");
    }

    /**
     * Builds an entry ready for insertion. Null presentacion becomes "PIEZA", null movimiento and
     * comentario become "", and null fecha becomes the current timestamp. A null tipoPrecio stays
     * null in the field and is written as an empty quoted literal.
     */
    public PriceHistory(
        int idProducto,
        int idCaja,
        int idEmpleado,
        String tipoPrecio,
        String presentacion,
        float precioAnterior,
        float precioNuevo,
        float utilidadAnterior,
        float utilidadNueva,
        String movimiento,
        String comentario,
        String fecha
    ) {
        // Numbers go to the base class as raw values and text as single-quoted SQL literals
        // cleaned by literal, so the base class can join them straight into an INSERT.
        super(TABLE_NAME, INSERT_INTO, new Object[]{
            idProducto,
            idCaja,
            idEmpleado,
            "'" + literal(tipoPrecio) + "'",
            "'" + literal(presentacion != null ? presentacion : "PIEZA") + "'",
            precioAnterior,
            precioNuevo,
            utilidadAnterior,
            utilidadNueva,
            "'" + literal(movimiento != null ? movimiento : "") + "'",
            "'" + literal(comentario != null ? comentario : "") + "'",
            "'" + literal(fecha != null ? fecha : AppUtils.currentTimestamp()) + "'"
        });
        ensureTable();
        this.idProducto = idProducto;
        this.idCaja = idCaja;
        this.idEmpleado = idEmpleado;
        this.tipoPrecio = tipoPrecio;
        this.presentacion = presentacion != null ? presentacion : "PIEZA";
        this.precioAnterior = precioAnterior;
        this.precioNuevo = precioNuevo;
        this.utilidadAnterior = utilidadAnterior;
        this.utilidadNueva = utilidadNueva;
        this.movimiento = movimiento != null ? movimiento : "";
        this.comentario = comentario != null ? comentario : "";
        this.fecha = fecha != null ? fecha : AppUtils.currentTimestamp();
    }

    /**
     * Replaces every single quote and backslash with a space so the value cannot end or escape its
     * quoted literal; for example caja 'A' becomes caja  A . Null gives an empty string.
     */
    private static String literal(String valor) {
        if (valor == null) {
            return "";
        }
        return valor.replace("'", " ").replace("\\", " ");
    }

    /**
     * Rebuilds an entry from a stored row, keeping its id; only the base table name is passed, so
     * no insert values are prepared.
     */
    private PriceHistory(
        int id,
        int idProducto,
        int idCaja,
        int idEmpleado,
        String tipoPrecio,
        String presentacion,
        float precioAnterior,
        float precioNuevo,
        float utilidadAnterior,
        float utilidadNueva,
        String movimiento,
        String comentario,
        String fecha
    ) {
        super(TABLE_NAME);
        ensureTable();
        this.id = id;
        this.idProducto = idProducto;
        this.idCaja = idCaja;
        this.idEmpleado = idEmpleado;
        this.tipoPrecio = tipoPrecio != null ? tipoPrecio : "VENTA";
        this.presentacion = presentacion != null ? presentacion : "PIEZA";
        this.precioAnterior = precioAnterior;
        this.precioNuevo = precioNuevo;
        this.utilidadAnterior = utilidadAnterior;
        this.utilidadNueva = utilidadNueva;
        this.movimiento = movimiento != null ? movimiento : "";
        this.comentario = comentario != null ? comentario : "";
        this.fecha = fecha != null ? fecha : AppUtils.currentTimestamp();
    }

    /**
     * Prepares an empty instance used to call listByProductAndPeriod; its only side effect beyond
     * the base class is ensureTable.
     */
    public PriceHistory() {
        super(TABLE_NAME);
        ensureTable();
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{
            idProducto,
            idCaja,
            idEmpleado,
            tipoPrecio,
            presentacion,
            precioAnterior,
            precioNuevo,
            utilidadAnterior,
            utilidadNueva,
            movimiento,
            comentario,
            fecha
        };
    }

    /**
     * Returns entries of one product, newest first when read from the local database. A null
     * window or ALL_LABEL means no date limits.
     */
    public final ArrayList<PriceHistory> listByProductAndPeriod(int idProducto, String ventana) {
        ensureTable();
        ArrayList<PriceHistory> responseList = new ArrayList<>();
        ArrayList<String[]> cargaOriginal;

        // In additional-register mode rows come back in whatever order findByColumn returns them,
        // and a period window is applied to them here.
        boolean cajaAdicional = CatalogoClient.isCajaAdicionalActiva();
        // With no window in additional-register mode, the product's rows are taken as they come
        // without building a query.
        if (cajaAdicional && (ventana == null || AppStrings.ALL_LABEL.equals(ventana))) {
            cargaOriginal = findByColumn("id_producto", String.valueOf(idProducto));
        } else {
            String anexoFecha = "";
            String[] limites = new String[2];
            if (ventana != null && !AppStrings.ALL_LABEL.equals(ventana)) {
                LocalDate now = LocalDate.now();
                LocalDate start;
                LocalDate end;

                if (HISTORIAL_OPCION_HOY.equals(ventana)) {
                    start = now;
                    end = now;
                } else if (HISTORIAL_ESTA_SEMANA.equals(ventana)) {
                    // Monday-to-Sunday week around today: on a Sunday the start is the Monday six
                    // days before.
                    start = now.with(DayOfWeek.MONDAY);
                    end = now.with(DayOfWeek.SUNDAY);
                } else if (HISTORIAL_ESTA_QUINCENA.equals(ventana)) {
                    // Half-month split at the 15th: on the 20th the window runs from the 16th to
                    // the month's last day, for example the 30th in a 30-day month.
                    if (now.getDayOfMonth() <= 15) {
                        start = now.withDayOfMonth(1);
                        end = now.withDayOfMonth(15);
                    } else {
                        start = now.withDayOfMonth(16);
                        end = YearMonth.from(now).atEndOfMonth();
                    }
                } else if (HISTORIAL_ESTE_MES.equals(ventana)) {
                    start = now.withDayOfMonth(1);
                    end = YearMonth.from(now).atEndOfMonth();
                } else if (HISTORIAL_ESTE_ANIO.equals(ventana)) {
                    start = LocalDate.of(now.getYear(), 1, 1);
                    end = LocalDate.of(now.getYear(), 12, 31);
                } else {
                    start = null;
                    end = null;
                }

                if (start != null && end != null) {
                    // Bounds cover whole days, from 00:00:00 on the first day to 23:59:59 on the
                    // last, and are kept as text for the in-memory filter below.
                    limites[0] = start + " 00:00:00";
                    limites[1] = end + " 23:59:59";
                    anexoFecha = " AND fecha >= '" + start + " 00:00:00'"
                        + " AND fecha <= '" + end + " 23:59:59'";
                }
            }
            String query = "SELECT * FROM historial_movimientos_precio"
                + " WHERE id_producto = " + idProducto + anexoFecha
                + " ORDER BY fecha DESC, id DESC";
            if (cajaAdicional) {
                cargaOriginal = findByColumn("id_producto", String.valueOf(idProducto));
                if (limites[0] != null) {
                    // Drops rows with no date and rows outside the bounds by comparing text, which
                    // only matches date order when fecha uses the same yyyy-MM-dd HH:mm:ss form as
                    // the bounds.
                    cargaOriginal.removeIf(r -> r[FECHA] == null || r[FECHA].compareTo(limites[0]) < 0
                            || r[FECHA].compareTo(limites[1]) > 0);
                }
            } else {
                // The query uses fecha DESC and then id DESC so entries saved in the same second
                // keep their insertion order, newest first.
                cargaOriginal = DatabaseConnectionManager.getInstance().queryRows(query);
            }
        }

        // Maps each row by column position: ids and prices are parsed from text, and null tipo,
        // presentation, movement, comment and date get the same defaults the constructors use.
        cargaOriginal.forEach(it -> responseList.add(new PriceHistory(
            AppUtils.parseInt(it[0]),
            AppUtils.parseInt(it[1]),
            AppUtils.parseInt(it[2]),
            AppUtils.parseInt(it[3]),
            it[4] != null ? it[4] : "VENTA",
            it[5] != null ? it[5] : "PIEZA",
            AppUtils.parseFloat(it[6]),
            AppUtils.parseFloat(it[7]),
            AppUtils.parseFloat(it[8]),
            AppUtils.parseFloat(it[9]),
            it[10] != null ? it[10] : "",
            it[11] != null ? it[11] : "",
            it[12] != null ? it[12] : ""
        )));
        return responseList;
    }

    /**
     * Writes all non-null entries. The list must not be null, and an empty list does nothing. In
     * additional-register mode each entry is sent through insert() on its own with no shared
     * transaction.
     */
    public static void saveBatch(List<PriceHistory> history) {
        if (history.isEmpty()) {
            return;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            for (PriceHistory ph : history) {
                if (ph != null) {
                    ph.insert();
                }
            }
            return;
        }
        ensureTable();
        java.sql.Connection jdbcConn = DatabaseConnectionManager.getInstance().getConnection();
        if (jdbcConn == null) {
            return;
        }
        // If a transaction is already open, this method leaves auto-commit, commit and rollback to
        // its owner. Otherwise it runs its own transaction and restores the previous auto-commit
        // setting at the end.
        boolean enTransaccion = DatabaseConnectionManager.getInstance().inTransaction();
        boolean prevAutoCommit = true;
        try {
            if (!enTransaccion) {
                prevAutoCommit = jdbcConn.getAutoCommit();
                jdbcConn.setAutoCommit(false);
            }
            String sql = "INSERT INTO historial_movimientos_precio "
                + "(id_producto, id_caja, id_empleado, tipo_precio, presentacion, "
                + "precio_anterior, precio_nuevo, utilidad_anterior, utilidad_nueva, "
                + "movimiento, comentario, fecha) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (java.sql.PreparedStatement opPS = jdbcConn.prepareStatement(sql)) {
                int n = 0;
                for (PriceHistory ph : history) {
                    if (ph != null) {
                        opPS.setInt(1, ph.idProducto);
                        opPS.setInt(2, ph.idCaja);
                        opPS.setInt(3, ph.idEmpleado);
                        // Same null defaults as the constructors, so an entry that got past them
                        // with null fields still satisfies the NOT NULL columns.
                        opPS.setString(4, ph.tipoPrecio != null ? ph.tipoPrecio : "VENTA");
                        opPS.setString(5, ph.presentacion != null ? ph.presentacion : "PIEZA");
                        opPS.setFloat(6, ph.precioAnterior);
                        opPS.setFloat(7, ph.precioNuevo);
                        opPS.setFloat(8, ph.utilidadAnterior);
                        opPS.setFloat(9, ph.utilidadNueva);
                        opPS.setString(10, ph.movimiento != null ? ph.movimiento : "");
                        opPS.setString(11, ph.comentario != null ? ph.comentario : "");
                        opPS.setString(12, ph.fecha != null ? ph.fecha : AppUtils.currentTimestamp());
                        opPS.addBatch();
                        n++;
                        // Sends the batch every 1000 rows to limit memory. With 2500 entries it
                        // executes at 1000 and 2000, and the final call sends the last 500.
                        if (n % 1000 == 0) {
                            opPS.executeBatch();
                        }
                    }
                }
                opPS.executeBatch();
            }
            if (!enTransaccion) {
                jdbcConn.commit();
            }
        } catch (java.sql.SQLException e) {
            // Rollback happens only for a transaction this method opened; a failed rollback is
            // ignored so the error report below still runs.
            try {
                if (!enTransaccion) {
                    jdbcConn.rollback();
                }
            } catch (java.sql.SQLException ignored) {
            }
            String mensaje = "Error al guardar historial de precios por lotes: " + e.getMessage();
            AppUtils.reportError();
        } finally {
            try {
                if (!enTransaccion) {
                    jdbcConn.setAutoCommit(prevAutoCommit);
                    jdbcConn.close();
                }
            } catch (java.sql.SQLException ignored) {
            }
        }
    }

    /**
     * Compares the product as it is now, treated as the old state, with the new cost and price
     * lists. It saves one entry per change, all with the same timestamp. Presentations that appear
     * only in the old lists produce no entry. A null product does nothing.
     */
    public static void recordPriceChanges(
        Producto nuevo,
        float nuevoPrecioCompra,
        List<PrecioCompra> comprasNuevas,
        List<ProductoPresentacion> ventasNuevas,
        int idCaja,
        int idEmpleado,
        String movimiento,
        String comentario
    ) {
        if (nuevo == null) {
            return;
        }
        List<PriceHistory> listaParaGuardar = new ArrayList<>();
        String now = AppUtils.currentTimestamp();
        // Uses a tolerance of 0.0001 to ignore float noise: a cost going from 10.50 to 10.75
        // differs by 0.25 and is recorded as a purchase entry for "COSTO BASE".
        if (Math.abs(nuevo.getPrecioCompra() - nuevoPrecioCompra) > 0.0001f) {
            listaParaGuardar.add(new PriceHistory(
                nuevo.getId(), idCaja, idEmpleado, TIPO_COMPRA, "COSTO BASE",
                nuevo.getPrecioCompra(), nuevoPrecioCompra, 0f, 0f,
                movimiento, comentario != null ? comentario : "", now
            ));
        }
        if (comprasNuevas != null) {
            List<PrecioCompra> comprasAnteriores = nuevo.getListaPrecioCompra();
            for (PrecioCompra nuevaC : comprasNuevas) {
                String tipoPres = nuevaC.getTipo();
                PrecioCompra anterior = null;
                // Matches presentations by tipo, ignoring case, and takes the first match. A new
                // presentation with a null tipo never matches and is logged as new.
                if (comprasAnteriores != null && tipoPres != null) {
                    for (PrecioCompra pC : comprasAnteriores) {
                        if (tipoPres.equalsIgnoreCase(pC.getTipo())) {
                            anterior = pC;
                            break;
                        }
                    }
                }
                // A presentation with no earlier price is logged with 0 as its previous price.
                if (anterior == null) {
                    listaParaGuardar.add(new PriceHistory(
                        nuevo.getId(), idCaja, idEmpleado, TIPO_COMPRA, nuevaC.getTipo(),
                        0f, nuevaC.getPrecio(), 0f, 0f,
                        movimiento, comentario != null ? comentario : "", now
                    ));
                } else if (Math.abs(anterior.getPrecio() - nuevaC.getPrecio()) > 0.0001f) {
                    listaParaGuardar.add(new PriceHistory(
                        nuevo.getId(), idCaja, idEmpleado, TIPO_COMPRA, nuevaC.getTipo(),
                        anterior.getPrecio(), nuevaC.getPrecio(), 0f, 0f,
                        movimiento, comentario != null ? comentario : "", now
                    ));
                }
            }
        }
        if (ventasNuevas != null) {
            List<ProductoPresentacion> ventasAnteriores = nuevo.getListaPrecioVenta();
            for (ProductoPresentacion nuevaV : ventasNuevas) {
                String tipoPres = nuevaV.getTipo();
                ProductoPresentacion anterior = null;
                if (ventasAnteriores != null && tipoPres != null) {
                    for (ProductoPresentacion pV : ventasAnteriores) {
                        if (tipoPres.equalsIgnoreCase(pV.getTipo())) {
                            anterior = pV;
                            break;
                        }
                    }
                }
                if (anterior == null) {
                    listaParaGuardar.add(new PriceHistory(
                        nuevo.getId(), idCaja, idEmpleado, TIPO_VENTA, nuevaV.getTipo(),
                        0f, nuevaV.getPrecioVenta(), 0f, nuevaV.getUtilidad(),
                        movimiento, comentario != null ? comentario : "", now
                    ));
                } else if (Math.abs(anterior.getPrecioVenta() - nuevaV.getPrecioVenta()) > 0.0001f
                        || Math.abs(anterior.getUtilidad() - nuevaV.getUtilidad()) > 0.0001f) {
                    listaParaGuardar.add(new PriceHistory(
                        nuevo.getId(), idCaja, idEmpleado, TIPO_VENTA, nuevaV.getTipo(),
                        anterior.getPrecioVenta(), nuevaV.getPrecioVenta(),
                        anterior.getUtilidad(), nuevaV.getUtilidad(),
                        movimiento, comentario != null ? comentario : "", now
                    ));
                }
            }
        }

        if (!listaParaGuardar.isEmpty()) {
            // Constructing an instance runs ensureTable before the batch; saveBatch also calls it
            // outside additional-register mode.
            new PriceHistory();
            saveBatch(listaParaGuardar);
        }
    }

    /**
     * 0 for entries made by the public constructors; rows from listByProductAndPeriod carry their
     * stored id.
     */
    public final int getId() {
        return id;
    }

    public final int getIdProducto() {
        return idProducto;
    }

    public final int getIdCaja() {
        return idCaja;
    }

    public final int getIdEmpleado() {
        return idEmpleado;
    }

    public final String getTipoPrecio() {
        return tipoPrecio;
    }

    public final String getPresentacion() {
        return presentacion;
    }

    public final float getPrecioAnterior() {
        return precioAnterior;
    }

    public final float getPrecioNuevo() {
        return precioNuevo;
    }

    public final float getUtilidadAnterior() {
        return utilidadAnterior;
    }

    public final float getUtilidadNueva() {
        return utilidadNueva;
    }

    public final String getMovimiento() {
        return movimiento;
    }

    public final String getComentario() {
        return comentario;
    }

    /**
     * Returned as stored text; entries built with a null date hold the timestamp from when they
     * were constructed.
     */
    public final String getFecha() {
        return fecha;
    }
}
