/*
 * Persists and rebuilds the line items of a stock transfer in the detalle_traspaso table, and
 * records what the receiving side reports per line. Every constructor and most static entry points
 * first call asegurarTabla, which creates or extends the table once per process. Rows are written
 * by passing this object to the connection manager, which reads nombreColumnasTabla and the values
 * array from valoresFila. For that reason, setters that change stored values also patch or rebuild
 * that array. Lines flagged for lot and expiry tracking carry a list of lots, which is saved and
 * loaded together with the line.
 */
package modelo.traspaso;

import conexion.DatabaseConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import modelo.EntidadBase;
import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.Producto;

/**
 * Modelo persistente de un detalle de traspaso.
 */
public final class DetalleTraspaso extends EntidadBase {

    /**
     * Line states are stored as plain text in the estado column; SOLICITADO is also the column
     * default in both table definitions.
     */
    public static final String SOLICITADO = "SOLICITADO";
    public static final String APLICADO = "APLICADO";
    public static final String APLICADO_PARCIAL = "APLICADO_PARCIAL";
    public static final String RECHAZADO = "RECHAZADO";

    private static final String TABLE_NAME = "detalle_traspaso";
    /**
     * Shared by all threads. It becomes true only after the table is confirmed to exist, so a
     * failed creation is retried on the next call.
     */
    private static volatile boolean tablaAsegurada = false;

    /**
     * Positions in the raw rows returned by findByColumn, with id first. This puts them one place
     * ahead of the INSERT_INTO order and of the array built by valoresFila.
     */
    private static final int ID = 0;
    private static final int ID_TRASPASO = 1;
    private static final int ID_PRODUCTO = 2;
    private static final int CODIGO_BARRAS = 3;
    private static final int DESCRIPCION_PRODUCTO = 4;
    private static final int CANTIDAD_SOLICITADA = 5;
    private static final int CANTIDAD_APLICADA = 6;
    private static final int PRESENTACION = 7;
    private static final int CANTIDAD_PRESENTACION = 8;
    private static final int CANTIDAD_TOTAL_SOLICITADA = 9;
    private static final int CANTIDAD_TOTAL_APLICADA = 10;
    private static final int ESTADO = 11;
    private static final int COMENTARIO = 12;
    private static final int IS_LOTE_CADUCIDAD = 13;

    /**
     * Column order for inserts; valoresFila must return its values in exactly this order and count
     * (13), without id, which the database assigns.
     */
    private static final String[] INSERT_INTO = {
        "id_traspaso",
        "id_producto",
        "codigo_barras",
        "descripcion_producto",
        "cantidad_solicitada",
        "cantidad_aplicada",
        "presentacion",
        "cantidad_presentacion",
        "cantidad_total_solicitada",
        "cantidad_total_aplicada",
        "estado",
        "comentario",
        "is_lote_caducidad"
    };

    private int id;
    private int idTraspaso;
    private int idProducto;
    private Producto producto;
    private String codigoBarras;
    private String descripcionProducto;
    private float cantidadSolicitada;
    private float cantidadAplicada;
    private String presentacion;
    private float cantidadPresentacion;
    private float cantidadTotalSolicitada;
    private float cantidadTotalAplicada;
    private String estado;
    private String comentario;
    private boolean esLoteCaducidad;
    /**
     * Lots attached to this line; only read or saved when esLoteCaducidad is true.
     */
    private ArrayList<DetalleCompraLoteCaducidad> listaDetalleTraspasoLoteCaducidad;

    /**
     * Empty instance used for queries such as buscarPorTraspaso; it also ensures the table exists.
     */
    public DetalleTraspaso() {
        super(TABLE_NAME, INSERT_INTO, null);
        asegurarTabla();
    }

    /**
     * Builds a new, unsaved line from a product. Both totals are derived here from the per-unit
     * quantity and the presentation factor. For example, 3 requested with a factor of 12 gives a
     * requested total of 36. A null product yields id 0 and empty code and description.
     */
    public DetalleTraspaso(Producto producto, int idTraspaso, float cantidadSolicitada,
                           float cantidadAplicada, String presentacion,
                           float cantidadPresentacion, String estado, String comentario) {
        super(TABLE_NAME, INSERT_INTO, null);
        asegurarTabla();
        this.producto = producto;
        this.idProducto = producto != null ? producto.getId() : 0;
        this.codigoBarras = producto != null ? producto.getCodigoBarras() : "";
        this.descripcionProducto = producto != null ? producto.getDescripcion() : "";
        this.idTraspaso = idTraspaso;
        this.cantidadSolicitada = cantidadSolicitada;
        this.cantidadAplicada = cantidadAplicada;
        this.presentacion = presentacion;
        // A factor of zero or less is stored as 1, so totals never collapse to zero because of a
        // missing presentation size.
        this.cantidadPresentacion = cantidadPresentacion <= 0 ? 1 : cantidadPresentacion;
        this.cantidadTotalSolicitada = cantidadSolicitada * this.cantidadPresentacion;
        this.cantidadTotalAplicada = cantidadAplicada * this.cantidadPresentacion;
        this.estado = estado;
        this.comentario = comentario;
        this.esLoteCaducidad = producto != null && producto.isLoteCaducidad();
        this.listaDetalleTraspasoLoteCaducidad = new ArrayList<>();
        filaTabla = valoresFila();
    }

    /**
     * Rebuilds a saved line. Unlike the product constructor, it keeps the stored totals as given
     * instead of recomputing them, then attaches a product.
     */
    public DetalleTraspaso(int id, int idTraspaso, int idProducto, String codigoBarras,
                           String descripcionProducto, float cantidadSolicitada,
                           float cantidadAplicada, String presentacion,
                           float cantidadPresentacion, float cantidadTotalSolicitada,
                           float cantidadTotalAplicada, String estado, String comentario,
                           boolean esLoteCaducidad) {
        super(TABLE_NAME, INSERT_INTO, null);
        asegurarTabla();
        this.id = id;
        this.idTraspaso = idTraspaso;
        this.idProducto = idProducto;
        this.codigoBarras = codigoBarras;
        this.descripcionProducto = descripcionProducto;
        this.cantidadSolicitada = cantidadSolicitada;
        this.cantidadAplicada = cantidadAplicada;
        this.presentacion = presentacion;
        this.cantidadPresentacion = cantidadPresentacion <= 0 ? 1 : cantidadPresentacion;
        this.cantidadTotalSolicitada = cantidadTotalSolicitada;
        this.cantidadTotalAplicada = cantidadTotalAplicada;
        this.estado = estado;
        this.comentario = comentario;
        this.esLoteCaducidad = esLoteCaducidad;
        this.listaDetalleTraspasoLoteCaducidad = new ArrayList<>();
        this.filaTabla = valoresFila();
        resolverProducto();
    }

    /**
     * Looks the product up through the cache. If that yields nothing but the id is positive, it
     * falls back to a Producto built from the id alone. With id 0 the field stays null, and
     * getProducto fills it lazily.
     */
    private void resolverProducto() {
        Producto resuelto = app.cache.ProductCache.getOrLoad(idProducto, false);
        if (resuelto == null && idProducto > 0) {
            resuelto = new Producto(idProducto);
        }
        this.producto = resuelto;
    }

    /**
     * Idempotent schema setup. It first ensures the parent traspaso table, then creates this table
     * with the MariaDB or the SQLite dialect, then adds any of the three later columns that an
     * older table lacks.
     */
    public static void asegurarTabla() {
        if (javalin.client.CatalogoClient.isCajaAdicionalActiva()) {
            // En una caja adicional la tabla no se crea localmente.
            return;
        }
        if (tablaAsegurada) {
            return;
        }
        // The parent table is ensured first so the traspaso side exists before its detail lines.
        Traspaso.ensureTable();
        DatabaseConnectionManager connectionManager = DatabaseConnectionManager.getInstance();
        if (connectionManager.isMariaDb()) {
            connectionManager.executeStatement(
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "id int(11) NOT NULL AUTO_INCREMENT," +
                "id_traspaso int(11) DEFAULT NULL," +
                "id_producto int(11) DEFAULT NULL," +
                "codigo_barras varchar(100) NOT NULL," +
                "descripcion_producto text NOT NULL," +
                "cantidad_solicitada float NOT NULL DEFAULT 0," +
                "cantidad_aplicada float NOT NULL DEFAULT 0," +
                "presentacion varchar(50) NOT NULL DEFAULT 'PIEZA'," +
                "cantidad_presentacion float NOT NULL DEFAULT 1," +
                "cantidad_total_solicitada float NOT NULL DEFAULT 0," +
                "cantidad_total_aplicada float NOT NULL DEFAULT 0," +
                "estado varchar(50) NOT NULL DEFAULT '" + SOLICITADO + "'," +
                "comentario text," +
                "is_lote_caducidad boolean NOT NULL DEFAULT false," +
                "cantidad_recibida float DEFAULT NULL," +
                "comentario_recepcion text DEFAULT NULL," +
                "PRIMARY KEY (id))"
            );
        } else {
            connectionManager.executeStatement(
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id_traspaso INTEGER DEFAULT NULL," +
                "id_producto INTEGER DEFAULT NULL," +
                "codigo_barras TEXT NOT NULL," +
                "descripcion_producto TEXT NOT NULL," +
                "cantidad_solicitada REAL NOT NULL DEFAULT 0," +
                "cantidad_aplicada REAL NOT NULL DEFAULT 0," +
                "presentacion TEXT NOT NULL DEFAULT 'PIEZA'," +
                "cantidad_presentacion REAL NOT NULL DEFAULT 1," +
                "cantidad_total_solicitada REAL NOT NULL DEFAULT 0," +
                "cantidad_total_aplicada REAL NOT NULL DEFAULT 0," +
                "estado TEXT NOT NULL DEFAULT '" + SOLICITADO + "'," +
                "comentario TEXT NOT NULL DEFAULT ''," +
                "is_lote_caducidad INTEGER NOT NULL DEFAULT 0," +
                "cantidad_recibida REAL DEFAULT NULL," +
                "comentario_recepcion TEXT DEFAULT NULL)"
            );
        }
        // Each ALTER runs only after columnExists reports the column as absent, so repeated calls
        // on an up-to-date table issue no ALTER statements.
        if (!connectionManager.columnExists(TABLE_NAME, "is_lote_caducidad")) {
            connectionManager.executeStatement(
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN is_lote_caducidad "
                        + (connectionManager.isMariaDb() ? "boolean NOT NULL DEFAULT false" : "INTEGER NOT NULL DEFAULT 0")
            );
        }
        if (!connectionManager.columnExists(TABLE_NAME, "cantidad_recibida")) {
            connectionManager.executeStatement(
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN cantidad_recibida "
                        + (connectionManager.isMariaDb() ? "float" : "REAL") + " DEFAULT NULL"
            );
        }
        if (!connectionManager.columnExists(TABLE_NAME, "comentario_recepcion")) {
            connectionManager.executeStatement(
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN comentario_recepcion "
                        + (connectionManager.isMariaDb() ? "text" : "TEXT") + " DEFAULT NULL"
            );
        }
        // The index on id_traspaso is created only on the SQLite path; the MariaDB definition
        // declares no index here.
        if (!connectionManager.isMariaDb()) {
            connectionManager.executeStatement(
                "CREATE INDEX IF NOT EXISTS idx_detalle_traspaso_id_traspaso "
                        + "ON " + TABLE_NAME + "(id_traspaso)"
            );
        }
        // The flag is set from an existence check instead of plain true, so if creation failed,
        // later calls try again.
        tablaAsegurada = connectionManager.tableExists(TABLE_NAME);
    }

    /** Guarda la diferencia reportada por línea en la línea de recepción correcta. */
    public static void registrarDiferencia(int idTraspaso, String codigoBarras,
                                           String presentacion, float cantidadRecibida,
                                           String comentario) {
        // Several rows can share the same transfer, barcode and presentation, so the received
        // amount is written to one of them only. This keeps later sums from counting it twice.
        asegurarTabla();
        DatabaseConnectionManager connectionManager = DatabaseConnectionManager.getInstance();
        try (Connection connection = connectionManager.getConnection()) {
            // La cantidad recibida queda en la primera fila del mismo código y
            // presentación; las demás filas quedan en 0.
            int lineaDiferencia = 0;
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT MIN(id) FROM detalle_traspaso "
                            + "WHERE id_traspaso = ? AND codigo_barras = ? AND presentacion = ?")) {
                select.setInt(1, idTraspaso);
                select.setString(2, codigoBarras);
                select.setString(3, presentacion);
                try (ResultSet rs = select.executeQuery()) {
                    // MIN over no rows still returns one row holding NULL, which getInt reads as
                    // 0; that case is rejected just below.
                    if (rs.next()) lineaDiferencia = rs.getInt(1);
                }
            }
            if (lineaDiferencia <= 0) {
                throw new IllegalStateException("No se encontró el detalle para registrar la diferencia");
            }
            // One statement updates the whole group. For example, rows 7, 9 and 12 with a received
            // amount of 8 end up as 8, 0 and 0, and all three get the same comment. A sum over the
            // group therefore equals 8.
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE detalle_traspaso SET cantidad_recibida = CASE WHEN id = ? THEN ? ELSE 0 END, "
                    + "comentario_recepcion = ? "
                    + "WHERE id_traspaso = ? AND codigo_barras = ? AND presentacion = ?")) {
                ps.setInt(1, lineaDiferencia);
                ps.setFloat(2, cantidadRecibida);
                ps.setString(3, comentario);
                ps.setInt(4, idTraspaso);
                ps.setString(5, codigoBarras);
                ps.setString(6, presentacion);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo guardar la diferencia de recepción", e);
        }
    }

    /**
     * Returns one map per barcode and presentation that has a recorded received amount. The amount
     * is summed across the group, which restores the single value written by registrarDiferencia.
     * Lines never reported are left out because of the IS NOT NULL filter.
     */
    public static java.util.List<java.util.Map<String, Object>> leerDiferencias(int idTraspaso) {
        asegurarTabla();
        List<java.util.Map<String, Object>> filas = new ArrayList<>();
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT codigo_barras, presentacion, SUM(cantidad_recibida), "
                            + "MAX(comentario_recepcion) FROM detalle_traspaso "
                            + "WHERE id_traspaso = ? AND cantidad_recibida IS NOT NULL "
                            + "GROUP BY codigo_barras, presentacion")) {
                ps.setInt(1, idTraspaso);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Map.of rejects null values, so a missing reception comment is turned
                        // into an empty string.
                        filas.add(java.util.Map.of(
                                "codigoBarras", rs.getString(1),
                                "presentacion", rs.getString(2),
                                "cantidadRecibida", rs.getFloat(3),
                                "comentario", rs.getString(4) == null ? "" : rs.getString(4)));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo leer la diferencia de recepción", e);
        }
        return filas;
    }

    /**
     * Prepares text to be placed between single quotes in SQL built as strings. Single quotes
     * become spaces rather than being escaped, so the stored text differs from the input when it
     * contains them. Null becomes the empty string.
     */
    private static String escaparComilla(String valor) {
        if (valor == null) {
            return "";
        }
        String texto = valor.replace("'", " ");
        if (DatabaseConnectionManager.getInstance().isMariaDb()) {
            // MariaDB interpreta la barra invertida como escape dentro de literales.
            texto = texto.replace("\\", "\\\\");
        }
        return texto;
    }

    /**
     * Loads every line of one transfer. It reads columns by position, so the order of the select
     * must match the ID through IS_LOTE_CADUCIDAD constants.
     */
    public ArrayList<DetalleTraspaso> buscarPorTraspaso(int idTraspaso) {
        asegurarTabla();
        ArrayList<DetalleTraspaso> lista = new ArrayList<>();
        findByColumn("id_traspaso", "" + idTraspaso)
                .forEach((fila) -> {
                    DetalleTraspaso detalle = new DetalleTraspaso();
                    detalle.id = api.AppUtils.toInt(fila[ID]);
                    detalle.idTraspaso = api.AppUtils.toInt(fila[ID_TRASPASO]);
                    detalle.idProducto = api.AppUtils.toInt(fila[ID_PRODUCTO]);
                    detalle.codigoBarras = fila[CODIGO_BARRAS];
                    detalle.descripcionProducto = fila[DESCRIPCION_PRODUCTO];
                    detalle.cantidadSolicitada = api.AppUtils.toFloat(fila[CANTIDAD_SOLICITADA]);
                    detalle.cantidadAplicada = api.AppUtils.toFloat(fila[CANTIDAD_APLICADA]);
                    detalle.presentacion = fila[PRESENTACION];
                    detalle.cantidadPresentacion = api.AppUtils.toFloat(fila[CANTIDAD_PRESENTACION]);
                    detalle.cantidadTotalSolicitada = api.AppUtils.toFloat(fila[CANTIDAD_TOTAL_SOLICITADA]);
                    detalle.cantidadTotalAplicada = api.AppUtils.toFloat(fila[CANTIDAD_TOTAL_APLICADA]);
                    detalle.estado = fila[ESTADO];
                    detalle.comentario = fila[COMENTARIO];
                    // The flag is read as true for "1" (SQLite integer) or "true". A row shorter
                    // than the flag position is treated as not lot-tracked.
                    detalle.esLoteCaducidad = fila.length > IS_LOTE_CADUCIDAD
                            && ("1".equals(fila[IS_LOTE_CADUCIDAD]) || Boolean.parseBoolean(fila[IS_LOTE_CADUCIDAD]));
                    // The product is resolved for each row, which may load it through the cache
                    // once per line.
                    detalle.resolverProducto();
                    if (detalle.esLoteCaducidad) {
                        // Lots are looked up by this detail's own id, matching the id that
                        // guardarDetalles passes when it saves them.
                        detalle.listaDetalleTraspasoLoteCaducidad = new modelo.traspaso.DetalleTraspasoLote()
                                .findByIdTraspaso(detalle.id);
                    } else {
                        detalle.listaDetalleTraspasoLoteCaducidad = new ArrayList<>();
                    }
                    lista.add(detalle);
                });
        return lista;
    }

    /**
     * Saves each line under the given transfer, then saves its lots. Each line must be inserted
     * before its lots, because the lots reference the line by its generated id. Null or empty
     * input returns before touching the database.
     */
    public static void guardarDetalles(int idTraspaso, ArrayList<DetalleTraspaso> detalles) {
        if (detalles == null || detalles.isEmpty()) {
            return;
        }
        asegurarTabla();
        detalles.forEach((detalle) -> {
            detalle.setIdTraspaso(idTraspaso);
            int idInsertado = detalle.insert();
            // The value returned by insert is kept as this line's id and reused for its lots.
            detalle.id = idInsertado;
            if (detalle.isEsLoteCaducidad()) {
                detalle.getListaDetalleTraspasoLoteCaducidad().forEach((lote) -> {
                    // Lot rows copy lot code, expiry date and quantity from the purchase-lot
                    // objects held in the list.
                    modelo.traspaso.DetalleTraspasoLote loteTraspaso = new modelo.traspaso.DetalleTraspasoLote(
                            idInsertado,
                            lote.getLote(),
                            lote.getFechaCaducidad(),
                            lote.getCantidad()
                    );
                    loteTraspaso.insert();
                });
            }
        });
    }

    /**
     * Column names and row values are reset right before execution, so any field changes made
     * since construction are written.
     */
    @Override
    public int insert() {
        asegurarTabla();
        nombreColumnasTabla = INSERT_INTO;
        filaTabla = valoresFila();
        this.connectionManager = DatabaseConnectionManager.getInstance();
        return this.connectionManager.executeOperation(this);
    }

    /**
     * Builds the row in INSERT_INTO order. Text values come already wrapped in quotes as SQL
     * literals, and numbers stay raw. Totals stored as zero or less are recomputed. For example, 2
     * applied with a factor of 6 and a total of 0 writes 12. A missing presentation becomes PIEZA.
     */
    private Object[] valoresFila() {
        float factor = cantidadPresentacion <= 0 ? 1 : cantidadPresentacion;
        float totalSolicitada = cantidadTotalSolicitada <= 0 ? cantidadSolicitada * factor : cantidadTotalSolicitada;
        float totalAplicada = cantidadTotalAplicada <= 0 ? cantidadAplicada * factor : cantidadTotalAplicada;
        return new Object[]{
            idTraspaso,
            idProducto,
            "'" + escaparComilla(codigoBarras != null ? codigoBarras : "") + "'",
            "'" + escaparComilla(descripcionProducto != null ? descripcionProducto : "") + "'",
            cantidadSolicitada,
            cantidadAplicada,
            "'" + escaparComilla(presentacion != null ? presentacion : "PIEZA") + "'",
            factor,
            totalSolicitada,
            totalAplicada,
            "'" + escaparComilla(estado != null ? estado : "") + "'",
            "'" + escaparComilla(comentario != null ? comentario : "") + "'",
            esLoteCaducidad ? 1 : 0
        };
    }

    /**
     * Produces the same insert as a literal SQL string. It repeats the factor and total rules of
     * valoresFila so the text and the values array agree.
     */
    @Override
    public String toInsertSql() {
        nombreColumnasTabla = INSERT_INTO;
        filaTabla = valoresFila();
        float factor = cantidadPresentacion <= 0 ? 1 : cantidadPresentacion;
        float totalSolicitada = cantidadTotalSolicitada <= 0 ? cantidadSolicitada * factor : cantidadTotalSolicitada;
        float totalAplicada = cantidadTotalAplicada <= 0 ? cantidadAplicada * factor : cantidadTotalAplicada;
        return "INSERT INTO " + TABLE_NAME + " (" + String.join(", ", INSERT_INTO) + ")\n"
            + "VALUES (" + idTraspaso + ", " + idProducto + ", '" + escaparComilla(codigoBarras != null ? codigoBarras : "") + "', "
            + "'" + escaparComilla(descripcionProducto != null ? descripcionProducto : "") + "', "
            + cantidadSolicitada + ", " + cantidadAplicada + ", '"
            + escaparComilla(presentacion != null ? presentacion : "PIEZA") + "', " + factor + ", "
            + totalSolicitada + ", " + totalAplicada + ", '"
            + escaparComilla(estado != null ? estado : "") + "', '"
            + escaparComilla(comentario != null ? comentario : "") + "', "
            + (esLoteCaducidad ? 1 : 0) + ")";
    }

    @Override
    public Object[] getFilaTabla() {
        return valoresFila();
    }

    public int getId() {
        return id;
    }

    public int getIdTraspaso() {
        return idTraspaso;
    }

    /**
     * The array is rebuilt so the new transfer id is the one that gets inserted.
     */
    public void setIdTraspaso(int idTraspaso) {
        this.idTraspaso = idTraspaso;
        nombreColumnasTabla = INSERT_INTO;
        filaTabla = valoresFila();
    }

    public int getIdProducto() {
        return idProducto;
    }

    /**
     * Never returns null. It tries the cache for a positive id, and otherwise returns an empty
     * Producto that is kept for later calls.
     */
    public Producto getProducto() {
        if (producto == null) {
            if (idProducto > 0) {
                producto = app.cache.ProductCache.getOrLoad(idProducto, false);
            }
            if (producto == null) {
                producto = new Producto();
            }
        }
        return producto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public String getDescripcionProducto() {
        return descripcionProducto;
    }

    public float getCantidadSolicitada() {
        return cantidadSolicitada;
    }

    /**
     * The requested total follows the current presentation factor. Positions 4 and 8 of the cached
     * row are patched in place, and the length check skips this when no row has been built yet.
     */
    public void setCantidadSolicitada(float cantidadSolicitada) {
        this.cantidadSolicitada = cantidadSolicitada;
        this.cantidadTotalSolicitada = cantidadSolicitada * cantidadPresentacion;
        if (filaTabla != null && filaTabla.length > 9) {
            filaTabla[4] = cantidadSolicitada;
            filaTabla[8] = cantidadTotalSolicitada;
        }
    }

    public float getCantidadAplicada() {
        return cantidadAplicada;
    }

    /**
     * Same as the requested quantity, but patches positions 5 and 9, which hold the applied
     * quantity and its total.
     */
    public void setCantidadAplicada(float cantidadAplicada) {
        this.cantidadAplicada = cantidadAplicada;
        this.cantidadTotalAplicada = cantidadAplicada * cantidadPresentacion;
        if (filaTabla != null && filaTabla.length > 10) {
            filaTabla[5] = cantidadAplicada;
            filaTabla[9] = cantidadTotalAplicada;
        }
    }

    public String getPresentacion() {
        // Null or empty presentation reads as PIEZA, the same default that the column and
        // valoresFila use.
        return presentacion != null && !presentacion.isEmpty() ? presentacion : "PIEZA";
    }

    public float getCantidadPresentacion() {
        return cantidadPresentacion;
    }

    public float getCantidadTotalSolicitada() {
        return cantidadTotalSolicitada;
    }

    public float getCantidadTotalAplicada() {
        return cantidadTotalAplicada;
    }

    public String getEstado() {
        return estado;
    }

    public String getComentario() {
        return comentario;
    }

    public boolean isEsLoteCaducidad() {
        return esLoteCaducidad;
    }

    /**
     * Position 12 of the row array holds the lot flag as 1 or 0.
     */
    public void setEsLoteCaducidad(boolean esLoteCaducidad) {
        this.esLoteCaducidad = esLoteCaducidad;
        if (filaTabla != null && filaTabla.length > 12) {
            filaTabla[12] = esLoteCaducidad ? 1 : 0;
        }
    }

    /**
     * Null is replaced with an empty list so later loops over lots need no null check.
     */
    public void setListaDetalleTraspasoLoteCaducidad(ArrayList<DetalleCompraLoteCaducidad> lista) {
        this.listaDetalleTraspasoLoteCaducidad = lista != null ? lista : new ArrayList<>();
    }

    /**
     * Creates the list on first access for instances whose list was never set.
     */
    public ArrayList<DetalleCompraLoteCaducidad> getListaDetalleTraspasoLoteCaducidad() {
        if (listaDetalleTraspasoLoteCaducidad == null) {
            listaDetalleTraspasoLoteCaducidad = new ArrayList<>();
        }
        return listaDetalleTraspasoLoteCaducidad;
    }
}
