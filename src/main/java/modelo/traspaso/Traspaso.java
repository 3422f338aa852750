/*
 * Models a stock transfer between two branches, kept in table traspaso. Its state is held as text
 * (BORRADOR through SINCRONIZADO, plus RECHAZADO and CANCELADO) and its kind is SOLICITUD or
 * ENVIO. Rows come in through findByColumn, findAll or parameterized queries and become instances
 * through fillFromRow, which depends on the column order created by ensureTable. Inserts go
 * through EntidadBase, and updates to state, sync flag, origin link and operation key are direct
 * UPDATE statements. When CatalogoClient.isCajaAdicionalActiva() is true, local writes are
 * skipped; changeEstado sends the state to RemoteTransferClient instead.
 */
package modelo.traspaso;

import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import javalin.client.RemoteTransferClient;
import modelo.EntidadBase;
import modelo.sucursal.Sucursal;

public final class Traspaso extends EntidadBase {

    /**
     * Values stored in estado. Java compares against them with equalsIgnoreCase and the SQL uses
     * UPPER(), so the stored case does not matter. EN_ESPERA and CON_DIFERENCIA contain a space,
     * which the literal in findActivosBySucursal repeats.
     */
    public static final String BORRADOR        = "BORRADOR";
    public static final String PREPARANDO      = "PREPARANDO";
    public static final String EN_ESPERA       = "EN ESPERA";
    public static final String SOLICITADO      = "SOLICITADO";
    public static final String ENVIADO         = "ENVIADO";
    public static final String RECIBIDO        = "RECIBIDO";
    public static final String CON_DIFERENCIA  = "CON DIFERENCIA";
    public static final String SINCRONIZADO    = "SINCRONIZADO";

    public static final String RECHAZADO  = "RECHAZADO";
    public static final String CANCELADO  = "CANCELADO";

    public static final String TIPO_SOLICITUD = "SOLICITUD";
    public static final String TIPO_ENVIO = "ENVIO";

    private static final String TABLE_NAME = "traspaso";
    /** Cache en memoria: true mientras la tabla ya fue verificada en esta sesión. */
    private static volatile boolean tablaAsegurada = false;

    /**
     * Indices into SELECT * rows, following the CREATE TABLE column order; a column inserted
     * earlier in that order would shift every later index. SINCRONIZADO_DB and ID_TRASPASO_ORIGEN
     * are read only when the row is long enough.
     */
    private static final int ID = 0;
    private static final int ID_SUCURSAL_ORIGEN = 1;
    private static final int ID_SUCURSAL_DESTINO = 2;
    private static final int ID_EMPLEADO_CREA = 3;
    private static final int ESTADO = 4;
    private static final int TIPO = 5;
    private static final int FECHA_CREADO = 6;
    private static final int FECHA_SOLICITADO = 7;
    private static final int FECHA_ENVIADO = 8;
    private static final int FECHA_RECIBIDO = 9;
    private static final int COMENTARIO = 10;
    private static final int SINCRONIZADO_DB = 11;
    private static final int ID_TRASPASO_ORIGEN = 12;

    /**
     * The id, sincronizado, id_traspaso_origen, id_solicitud_origen, seguimiento_activo and
     * clave_operacion columns are left out. New rows therefore take the table defaults: auto id, 0
     * flags and NULL key. The order must match the values array in the nine-argument constructor
     * and getFilaTabla.
     */
    private static final String[] INSERT_INTO = {
        "id_sucursal_origen",
        "id_sucursal_destino",
        "id_empleado_crea",
        "estado",
        "tipo",
        "fecha_creado",
        "fecha_solicitado",
        "fecha_enviado",
        "fecha_recibido",
        "comentario"
    };

    private int id;
    private int idSucursalOrigen;
    private int idSucursalDestino;
    private int idEmpleadoCrea;
    private String estado;
    private String tipo;
    private String fechaCreado;
    private String fechaSolicitado;
    private String fechaEnviado;
    private String fechaRecibido;
    private String comentario;
    private boolean sincronizado;
    private int idTraspasoOrigen;

    /**
     * This empty instance serves as the query handle in loadAll and findByIdOrOrigen, and as the
     * target for fillFromRow.
     */
    public Traspaso() {
        super(TABLE_NAME);
        ensureTable();
    }

    /** Carga un traspaso por su id. */
    public Traspaso(int idTraspaso) {
        super(TABLE_NAME);
        ensureTable();
        // If no row matches, the fields keep their defaults (id 0, null strings). Callers detect a
        // miss through getId().
        ArrayList<String[]> rows = findByColumn("id", idTraspaso + "");
        if (!rows.isEmpty()) {
            fillFromRow(rows.get(0));
        }
    }

    /**
     * Builds a new row for EntidadBase to insert. fechaCreado comes from AppUtils.nowDateTime().
     * Null or blank dates become SQL NULL through quoteOrNull rather than an empty string.
     */
    public Traspaso(int idSucursalOrigen, int idSucursalDestino, int idEmpleadoCrea,
                    String estado, String tipo, String fechaSolicitado,
                    String fechaEnviado, String fechaRecibido, String comentario) {
        super(TABLE_NAME, INSERT_INTO, new Object[]{
            idSucursalOrigen,
            idSucursalDestino,
            idEmpleadoCrea,
            "'" + escapeSql(estado) + "'",
            "'" + escapeSql(tipo) + "'",
            "'" + escapeSql(AppUtils.nowDateTime()) + "'",
            quoteOrNull(fechaSolicitado),
            quoteOrNull(fechaEnviado),
            quoteOrNull(fechaRecibido),
            "'" + escapeSql(comentario) + "'"
        });
        ensureTable();
        this.idSucursalOrigen = idSucursalOrigen;
        this.idSucursalDestino = idSucursalDestino;
        this.idEmpleadoCrea = idEmpleadoCrea;
        this.estado = estado;
        this.tipo = tipo;
        this.fechaCreado = AppUtils.nowDateTime();
        this.fechaSolicitado = fechaSolicitado;
        this.fechaEnviado = fechaEnviado;
        this.fechaRecibido = fechaRecibido;
        this.comentario = comentario;
    }

    /**
     * Builds an instance from known values without reading or writing a row; ensureTable is the
     * only database call. TraspasoMapper.fromMap uses it. sincronizado and idTraspasoOrigen stay
     * false and 0 until set.
     */
    public Traspaso(int id, int idSucursalOrigen, int idSucursalDestino, int idEmpleadoCrea,
                    String estado, String tipo, String fechaCreado, String fechaSolicitado,
                    String fechaEnviado, String fechaRecibido, String comentario) {
        super(TABLE_NAME);
        ensureTable();
        this.id = id;
        this.idSucursalOrigen = idSucursalOrigen;
        this.idSucursalDestino = idSucursalDestino;
        this.idEmpleadoCrea = idEmpleadoCrea;
        this.estado = estado;
        this.tipo = tipo;
        this.fechaCreado = fechaCreado;
        this.fechaSolicitado = fechaSolicitado;
        this.fechaEnviado = fechaEnviado;
        this.fechaRecibido = fechaRecibido;
        this.comentario = comentario;
    }

    private void fillFromRow(String[] row) {
        this.id = AppUtils.toInt(row[ID]);
        this.idSucursalOrigen = AppUtils.toInt(row[ID_SUCURSAL_ORIGEN]);
        this.idSucursalDestino = AppUtils.toInt(row[ID_SUCURSAL_DESTINO]);
        this.idEmpleadoCrea = AppUtils.toInt(row[ID_EMPLEADO_CREA]);
        this.estado = row[ESTADO];
        this.tipo = row[TIPO];
        this.fechaCreado = row[FECHA_CREADO];
        this.fechaSolicitado = row[FECHA_SOLICITADO];
        this.fechaEnviado = row[FECHA_ENVIADO];
        this.fechaRecibido = row[FECHA_RECIBIDO];
        this.comentario = row[COMENTARIO];
        // Rows shorter than the full schema fall back to false and 0 instead of throwing
        // ArrayIndexOutOfBoundsException. parseBoolean accepts "1" or "true" in any case, so "0",
        // "false" or null give false.
        this.sincronizado = row.length > SINCRONIZADO_DB && parseBoolean(row[SINCRONIZADO_DB]);
        this.idTraspasoOrigen = row.length > ID_TRASPASO_ORIGEN
                ? AppUtils.toInt(row[ID_TRASPASO_ORIGEN])
                : 0;
    }

    /**
     * Runs Sucursal.ensureTable first. CREATE TABLE IF NOT EXISTS covers new databases. The
     * columnExists checks then add any column missing from an older table, each with a default so
     * existing rows remain valid.
     */
    public static void ensureTable() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        // Evitar trabajo redundante si ya fue asegurada en esta sesión.
        if (tablaAsegurada) {
            return;
        }
        modelo.sucursal.Sucursal.ensureTable();
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        if (db.isMariaDb()) {
            db.executeStatement("CREATE TABLE IF NOT EXISTS traspaso ("
                    + "id int(11) NOT NULL AUTO_INCREMENT,"
                    + "id_sucursal_origen int(11) DEFAULT NULL,"
                    + "id_sucursal_destino int(11) DEFAULT NULL,"
                    + "id_empleado_crea int(11) DEFAULT NULL,"
                    + "estado varchar(50) NOT NULL DEFAULT 'BORRADOR',"
                    + "tipo varchar(50) NOT NULL DEFAULT 'SOLICITUD',"
                    + "fecha_creado datetime NOT NULL DEFAULT current_timestamp(),"
                    + "fecha_solicitado datetime DEFAULT NULL,"
                    + "fecha_enviado datetime DEFAULT NULL,"
                    + "fecha_recibido datetime DEFAULT NULL,"
                    + "comentario text,"
                    + "sincronizado tinyint(1) NOT NULL DEFAULT 0,"
                    + "id_traspaso_origen int(11) NOT NULL DEFAULT 0,"
                    + "id_solicitud_origen int(11) NOT NULL DEFAULT 0,"
                    + "seguimiento_activo tinyint(1) NOT NULL DEFAULT 0,"
                    + "clave_operacion varchar(100) DEFAULT NULL,"
                    + "PRIMARY KEY (id))");
        } else {
            db.executeStatement("CREATE TABLE IF NOT EXISTS traspaso ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id_sucursal_origen INTEGER DEFAULT NULL,"
                    + "id_sucursal_destino INTEGER DEFAULT NULL,"
                    + "id_empleado_crea INTEGER DEFAULT NULL,"
                    + "estado TEXT NOT NULL DEFAULT 'BORRADOR',"
                    + "tipo TEXT NOT NULL DEFAULT 'SOLICITUD',"
                    + "fecha_creado datetime NOT NULL DEFAULT current_timestamp,"
                    + "fecha_solicitado datetime DEFAULT NULL,"
                    + "fecha_enviado datetime DEFAULT NULL,"
                    + "fecha_recibido datetime DEFAULT NULL,"
                    + "comentario TEXT NOT NULL DEFAULT '',"
                    + "sincronizado INTEGER NOT NULL DEFAULT 0,"
                    + "id_traspaso_origen INTEGER NOT NULL DEFAULT 0,"
                    + "id_solicitud_origen INTEGER NOT NULL DEFAULT 0,"
                    + "seguimiento_activo INTEGER NOT NULL DEFAULT 0,"
                    + "clave_operacion TEXT DEFAULT NULL)");
        }
        // Each ALTER picks its type by engine; for example, sincronizado becomes tinyint(1) on
        // MariaDB and INTEGER elsewhere. NOT NULL DEFAULT 0 fills existing rows with 0.
        if (!db.columnExists(TABLE_NAME, "sincronizado")) {
            db.executeStatement("ALTER TABLE traspaso ADD COLUMN sincronizado "
                    + (db.isMariaDb() ? "tinyint(1)" : "INTEGER")
                    + " NOT NULL DEFAULT 0");
        }
        if (!db.columnExists(TABLE_NAME, "id_traspaso_origen")) {
            db.executeStatement("ALTER TABLE traspaso ADD COLUMN id_traspaso_origen "
                    + (db.isMariaDb() ? "int(11)" : "INTEGER")
                    + " NOT NULL DEFAULT 0");
        }
        if (!db.columnExists(TABLE_NAME, "id_solicitud_origen")) {
            db.executeStatement("ALTER TABLE traspaso ADD COLUMN id_solicitud_origen "
                    + (db.isMariaDb() ? "int(11)" : "INTEGER")
                    + " NOT NULL DEFAULT 0");
        }
        if (!db.columnExists(TABLE_NAME, "seguimiento_activo")) {
            db.executeStatement("ALTER TABLE traspaso ADD COLUMN seguimiento_activo "
                    + (db.isMariaDb() ? "tinyint(1)" : "INTEGER") + " NOT NULL DEFAULT 0");
        }
        if (!db.columnExists(TABLE_NAME, "clave_operacion")) {
            db.executeStatement("ALTER TABLE traspaso ADD COLUMN clave_operacion "
                    + (db.isMariaDb() ? "varchar(100)" : "TEXT") + " DEFAULT NULL");
        }
        // These four tables are dropped each time this code runs, which repeats on later calls
        // until tablaAsegurada becomes true.
        db.executeStatement("DROP TABLE IF EXISTS traspaso_operacion_idempotente");
        db.executeStatement("DROP TABLE IF EXISTS traspaso_recepcion_diferencia");
        db.executeStatement("DROP TABLE IF EXISTS traspaso_solicitud_seguimiento");
        db.executeStatement("DROP TABLE IF EXISTS traspaso_solicitud_vinculo");
        // The indexes are created only outside MariaDB. They cover the column sets that
        // findByOrigen and findByClaveOperacion filter on, plus id_solicitud_origen with both
        // branch ids.
        if (!db.isMariaDb()) {
            db.executeStatement("CREATE INDEX IF NOT EXISTS idx_traspaso_identidad ON traspaso("
                    + "id_traspaso_origen, id_sucursal_origen, id_sucursal_destino, tipo)");
            db.executeStatement("CREATE INDEX IF NOT EXISTS idx_traspaso_solicitud ON traspaso("
                    + "id_solicitud_origen, id_sucursal_origen, id_sucursal_destino)");
            db.executeStatement("CREATE INDEX IF NOT EXISTS idx_traspaso_clave_op ON traspaso("
                    + "clave_operacion)");
        }
        // The flag is set from tableExists rather than set to true, so if creation failed the next
        // call tries the whole sequence again.
        tablaAsegurada = db.tableExists(TABLE_NAME);
    }

    /**
     * Single quotes become spaces and null becomes "", the same as the helper in
     * DetalleTraspasoLote.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", " ");
    }

    private static boolean parseBoolean(String raw) {
        return "1".equals(raw) || "true".equalsIgnoreCase(raw);
    }

    /**
     * Null, "" or "  " give the bare keyword NULL. Any other value is quoted after escaping, so
     * x'y becomes 'x y'.
     */
    private static String quoteOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : "'" + escapeSql(value) + "'";
    }

    public ArrayList<Traspaso> loadAll() {
        ensureTable();
        ArrayList<Traspaso> traspasos = new ArrayList<>();
        // Each row gets a fresh instance from the no-arg constructor. Its ensureTable call returns
        // early once tablaAsegurada is set.
        findAll().forEach(row -> {
            Traspaso traspaso = new Traspaso();
            traspaso.fillFromRow(row);
            traspasos.add(traspaso);
        });
        return traspasos;
    }

    public void changeEstado(String estadoNuevo) {
        // The in-memory estado changes before either branch, so it is updated even on the remote
        // path, where local dates are not stamped.
        this.estado = estadoNuevo;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            RemoteTransferClient.INSTANCE.updateTransferStatus(id, estadoNuevo);
            return;
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        StringBuilder sql = new StringBuilder("UPDATE traspaso SET estado = '" + escapeSql(estadoNuevo) + "'");
        // SOLICITADO stamps fecha_solicitado, ENVIADO or SINCRONIZADO stamp fecha_enviado, and
        // RECIBIDO or CON DIFERENCIA stamp fecha_recibido. Any other state updates only estado.
        // For example, "enviado" matches ENVIADO regardless of case and yields SET estado =
        // 'enviado', fecha_enviado = '<now>'.
        if (SOLICITADO.equalsIgnoreCase(estadoNuevo)) {
            this.fechaSolicitado = AppUtils.nowDateTime();
            sql.append(", fecha_solicitado = '").append(escapeSql(this.fechaSolicitado)).append("'");
        }
        if (ENVIADO.equalsIgnoreCase(estadoNuevo) || SINCRONIZADO.equalsIgnoreCase(estadoNuevo)) {
            this.fechaEnviado = AppUtils.nowDateTime();
            sql.append(", fecha_enviado = '").append(escapeSql(this.fechaEnviado)).append("'");
        }
        if (RECIBIDO.equalsIgnoreCase(estadoNuevo) || CON_DIFERENCIA.equalsIgnoreCase(estadoNuevo)) {
            this.fechaRecibido = AppUtils.nowDateTime();
            sql.append(", fecha_recibido = '").append(escapeSql(this.fechaRecibido)).append("'");
        }
        // The update targets the current id, so the instance must have been loaded or given an id
        // through setId for a row to change.
        sql.append(" WHERE id = ").append(id);
        db.executeStatement(sql.toString());
    }

    // -------------------------------------------------------------------------
    // Sincronizado
    // -------------------------------------------------------------------------

    public void markSincronizado(boolean value) {
        // The field is set before the guard, so local state follows value even when nothing is
        // written. The column gets 1 or 0.
        this.sincronizado = value;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE traspaso SET sincronizado = " + (value ? 1 : 0)
                + " WHERE id = " + id);
    }

    public void linkIdTraspasoOrigen(int idOrigen) {
        // Same pattern as markSincronizado: the field is set first, then the row is updated by id
        // unless isCajaAdicionalActiva is true.
        this.idTraspasoOrigen = idOrigen;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE traspaso SET id_traspaso_origen = " + idOrigen
                + " WHERE id = " + id);
    }

    public void saveClaveOperacion(String claveOperacion) {
        // Null or blank keys are ignored. Others are trimmed, so "  ABC " is stored as "ABC", and
        // are bound as a prepared-statement parameter, so no quoting is needed.
        if (CatalogoClient.isCajaAdicionalActiva()
            || claveOperacion == null || claveOperacion.isBlank()) {
            return;
        }
        DatabaseConnectionManager.getInstance().executePrepared(
            "UPDATE traspaso SET clave_operacion = ? WHERE id = ?",
            claveOperacion.trim(), id);
    }

    public static Traspaso findByClaveOperacion(String claveOperacion) {
        if (claveOperacion == null || claveOperacion.isBlank()) {
            return null;
        }
        // The key is trimmed to match how saveClaveOperacion stores it. ORDER BY id DESC LIMIT 1
        // returns the newest row when several share a key. The result is null for a blank key or
        // no match.
        ensureTable();
        ArrayList<String[]> rows = DatabaseConnectionManager.getInstance()
                .queryRowsWithParams(
                        "SELECT * FROM traspaso WHERE clave_operacion = ? "
                        + "ORDER BY id DESC LIMIT 1",
                        List.of(claveOperacion.trim()));
        if (rows.isEmpty()) {
            return null;
        }
        Traspaso traspaso = new Traspaso();
        traspaso.fillFromRow(rows.get(0));
        return traspaso;
    }

    /**
     * Busca un traspaso por su id de origen, sus sucursales origen y destino y su tipo.
     */
    public static Traspaso findByOrigen(int idTraspasoOrigen, int idSucursalOrigen,
                                         int idSucursalDestino, String tipo) {
        // A non-positive origin id or a null tipo returns null without querying. tipo is compared
        // through UPPER on both sides, and only the first match is returned.
        if (idTraspasoOrigen <= 0 || tipo == null) {
            return null;
        }
        ensureTable();
        ArrayList<String[]> rows = DatabaseConnectionManager.getInstance()
                .queryRowsWithParams(
                        "SELECT * FROM traspaso "
                        + "WHERE id_traspaso_origen = ? "
                        + "AND id_sucursal_origen = ? "
                        + "AND id_sucursal_destino = ? "
                        + "AND UPPER(tipo) = UPPER(?) "
                        + "LIMIT 1",
                        java.util.List.of(
                                String.valueOf(idTraspasoOrigen),
                                String.valueOf(idSucursalOrigen),
                                String.valueOf(idSucursalDestino),
                                tipo));
        if (rows.isEmpty()) {
            return null;
        }
        Traspaso traspaso = new Traspaso();
        traspaso.fillFromRow(rows.get(0));
        return traspaso;
    }

    /**
     * Retorna los ENVIOS hacia esta sucursal aún no recibidos, cancelados ni rechazados,
     * y las SOLICITUDES de esta sucursal como origen que no están canceladas ni rechazadas.
     */
    public static ArrayList<Traspaso> findActivosBySucursal(int idSucursal) {
        ensureTable();
        ArrayList<Traspaso> lista = new ArrayList<>();
        // The same idSucursal is bound twice, once per OR branch. For idSucursal 3: an ENVIO to 3
        // in ENVIADO is returned, one in RECIBIDO is not, and a SOLICITUD from 3 in RECIBIDO is
        // still returned because that branch excludes only CANCELADO and RECHAZADO.
        ArrayList<String[]> rows = DatabaseConnectionManager.getInstance()
            .queryRowsWithParams(
                "SELECT * FROM traspaso "
                + "WHERE (UPPER(tipo) = 'ENVIO' AND id_sucursal_destino = ? "
                + "AND UPPER(estado) NOT IN ('RECIBIDO','CON DIFERENCIA','CANCELADO','RECHAZADO')) "
                + "OR (UPPER(tipo) = 'SOLICITUD' AND id_sucursal_origen = ? "
                + "AND UPPER(estado) NOT IN ('CANCELADO','RECHAZADO'))",
                java.util.List.of(String.valueOf(idSucursal), String.valueOf(idSucursal)));
        for (String[] row : rows) {
            Traspaso t = new Traspaso();
            t.fillFromRow(row);
            lista.add(t);
        }
        return lista;
    }

    // -------------------------------------------------------------------------
    // Helpers de validación de relaciones
    // -------------------------------------------------------------------------

    /**
     * Un traspaso está recibido si su estado es RECIBIDO o CON DIFERENCIA,
     * o si está SINCRONIZADO con fecha de recepción registrada.
     */
    public boolean isRecibido() {
        // SINCRONIZADO alone is not enough. With fechaRecibido "" it counts as not received; with
        // a non-blank date it counts as received.
        return RECIBIDO.equalsIgnoreCase(estado)
                || CON_DIFERENCIA.equalsIgnoreCase(estado)
                || (SINCRONIZADO.equalsIgnoreCase(estado)
                        && fechaRecibido != null && !fechaRecibido.trim().isEmpty());
    }

    /** True si {@code sucursal} es la sucursal origen de este traspaso. */
    public boolean isOrigen(Sucursal sucursal) {
        // Requiring id > 0 means a Sucursal with id 0 never matches, even when idSucursalOrigen is
        // also 0.
        return sucursal != null
            && sucursal.getId() > 0
            && idSucursalOrigen == sucursal.getId();
    }

    /** True si {@code sucursal} es la sucursal destino de este traspaso. */
    public boolean isDestino(Sucursal sucursal) {
        return sucursal != null
            && sucursal.getId() > 0
            && idSucursalDestino == sucursal.getId();
    }

    /**
     * True si este traspaso es de tipo ENVIO, su sucursal destino es {@code sucursal}
     * y no está recibido, cancelado ni rechazado.
     */
    public boolean isEnviable(Sucursal sucursal) {
        // Same conditions as isRecepcionable, plus the requirement that tipo is ENVIO.
        return isDestino(sucursal)
            && TIPO_ENVIO.equalsIgnoreCase(tipo)
            && !isRecibido()
            && !CANCELADO.equalsIgnoreCase(estado)
            && !RECHAZADO.equalsIgnoreCase(estado);
    }

    /**
     * True si este traspaso no está recibido ni cancelado.
     */
    public boolean isActivo() {
        // RECHAZADO is not excluded here, so a rejected, unreceived transfer counts as active.
        return !isRecibido()
            && !CANCELADO.equalsIgnoreCase(estado);
    }

    /**
     * True si {@code sucursal} puede registrarse como destino activo para recepcionar.
     */
    public boolean isRecepcionable(Sucursal sucursal) {
        return isDestino(sucursal)
            && !isRecibido()
            && !CANCELADO.equalsIgnoreCase(estado)
            && !RECHAZADO.equalsIgnoreCase(estado);
    }

    /**
     * Intenta encontrar el traspaso por su ID local o por su ID de origen.
     */
    public Traspaso findByIdOrOrigen(int idBuscado) {
        // A local id takes precedence. Only when no row has that id is id_traspaso_origen
        // searched, taking the first row returned. For example, 12 with no local id 12 but a row
        // whose id_traspaso_origen is 12 returns that row.
        if (idBuscado <= 0) {
            return null;
        }
        ensureTable();
        // 1. Primero intentar por ID local exacto
        ArrayList<String[]> rows = findByColumn("id", idBuscado + "");
        if (!rows.isEmpty()) {
            Traspaso t = new Traspaso();
            t.fillFromRow(rows.get(0));
            return t;
        }
        // 2. Si no se encuentra, intentar por id_traspaso_origen
        rows = findByColumn("id_traspaso_origen", idBuscado + "");
        if (!rows.isEmpty()) {
            Traspaso t = new Traspaso();
            t.fillFromRow(rows.get(0));
            return t;
        }
        return null;
    }

    @Override
    public Object[] getFilaTabla() {
        // Values follow INSERT_INTO order, without id, the sync flag or the origin link.
        return new Object[]{
            idSucursalOrigen,
            idSucursalDestino,
            idEmpleadoCrea,
            estado,
            tipo,
            fechaCreado,
            fechaSolicitado,
            fechaEnviado,
            fechaRecibido,
            comentario
        };
    }

    // -------------------------------------------------------------------------
    // Getters / Setters
    // -------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdSucursalOrigen() {
        return idSucursalOrigen;
    }

    public int getIdSucursalDestino() {
        return idSucursalDestino;
    }

    public int getIdEmpleadoCrea() {
        return idEmpleadoCrea;
    }

    public String getEstado() {
        return estado;
    }

    public String getTipo() {
        return tipo;
    }

    public String getFechaCreado() {
        return fechaCreado;
    }

    public String getFechaSolicitado() {
        return fechaSolicitado;
    }

    public String getFechaEnviado() {
        return fechaEnviado;
    }

    public String getFechaRecibido() {
        return fechaRecibido;
    }

    public String getComentario() {
        return comentario;
    }

    public boolean isSincronizado() {
        return sincronizado;
    }

    public int getIdTraspasoOrigen() {
        return idTraspasoOrigen;
    }

    /**
     * Changes only the field; linkIdTraspasoOrigen also writes the row.
     */
    public void setIdTraspasoOrigen(int idTraspasoOrigen) {
        this.idTraspasoOrigen = idTraspasoOrigen;
    }

    /** Id of this transfer on the server (origin branch) that holds it. */
    public int getIdServidor() { return getIdTraspasoOrigen(); }
}
