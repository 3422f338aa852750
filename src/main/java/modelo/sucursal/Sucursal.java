/*
 * Loads, stores and deletes branch records in the "sucursal" table, either through a direct
 * database connection or, when CatalogoClient reports an additional cash register as active, by
 * delegating to that client. Static helpers split a branch address into a normalized
 * scheme-plus-host URL and a separate port, falling back to 8080. Every write in the
 * direct-database path ends with markAsLocal or syncLocal, which keeps the is_local flag on a
 * single row. Each database operation calls ensureTable first, and that method caches its success
 * in a static flag.
 */
package modelo.sucursal;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Sucursal extends EntidadBase implements Cloneable {
    private static final String TABLE_NAME = "sucursal";
    /**
     * Set only after tableExists confirms the table, so a failed creation is retried on the next
     * call; volatile makes the write visible to other threads.
     */
    private static volatile boolean tablaAsegurada = false;
    /**
     * Positional indexes into raw rows, matching the column order of both CREATE statements;
     * puerto_api is also last when ALTER appends it to an older table.
     */
    private static final int ID = 0;
    private static final int DESCRIPCION = 1;
    private static final int URL_API = 2;
    private static final int TOKEN = 3;
    private static final int ACTIVA = 4;
    private static final int IS_LOCAL = 5;
    private static final int PUERTO_API = 6;
    private static final int DEFAULT_API_PORT = 8080;
    /**
     * Column order for inserts, with puerto_api third unlike the table; the value arrays in the
     * public constructor and in saveRecord must follow this order.
     */
    private static final String[] INSERT_INTO = {"descripcion", "url_api", "puerto_api", "token", "activa", "is_local"};
    private int id;
    private String descripcion;
    private String urlApi;
    private int puertoApi;
    private String token;
    private boolean activa;
    private boolean local;

    public Sucursal() {
        super(TABLE_NAME);
        ensureTable();
    }

    /**
     * When no row has this id, every field keeps its Java default (id 0, null strings, false
     * flags).
     */
    public Sucursal(int id) {
        super(TABLE_NAME);
        ensureTable();
        ArrayList<String[]> filas = findByColumn("id", "" + id);
        if (!filas.isEmpty()) {
            fillFromRow(filas.get(0));
        }
    }

    /**
     * The values are pre-quoted SQL literals for the base insert; local starts false and
     * saveRecord recomputes it before any row is written.
     */
    public Sucursal(String descripcion, String urlApi, int puertoApi, String token, boolean activa, boolean isLocal) {
        super(TABLE_NAME, INSERT_INTO, new Object[]{
                "'" + sanitize(descripcion) + "'",
                "'" + sanitize(normalizeUrl(urlApi)) + "'",
                validPort(puertoApi),
                "'" + sanitize(token) + "'",
                activa,
                false});
        ensureTable();
        this.descripcion = descripcion;
        this.urlApi = normalizeUrl(urlApi);
        this.puertoApi = validPort(puertoApi);
        this.token = token;
        this.activa = activa;
        this.local = false;
    }

    /**
     * Builds an instance from values already read, without querying; findAllSucursales uses it for
     * each row.
     */
    private Sucursal(int id, String descripcion, String urlApi, int puertoApi, String token, boolean activa, boolean isLocal) {
        super(TABLE_NAME);
        ensureTable();
        this.id = id;
        this.descripcion = descripcion;
        this.urlApi = normalizeUrl(urlApi);
        this.puertoApi = validPort(puertoApi);
        this.token = token;
        this.activa = activa;
        this.local = isLocal;
    }

    private void fillFromRow(String[] fila) {
        // The column list serves only to locate puerto_api by name; all other fields are read by
        // fixed position.
        ArrayList<String> columnas = CatalogoClient.isCajaAdicionalActiva() ? CatalogoClient.INSTANCE.getColumnas(TABLE_NAME) : DatabaseConnectionManager.getInstance().getColumnNames(TABLE_NAME);
        int indicePuerto = indexOfColumn(columnas, "puerto_api", 6);
        this.id = AppUtils.toInt(fila[0]);
        this.descripcion = fila[1];
        this.urlApi = normalizeUrl(fila[2]);
        this.token = fila[3];
        this.activa = parseBoolean(fila[4]);
        this.local = parseBoolean(fila[5]);
        // Without a stored port, the port is taken from the URL itself
        this.puertoApi = AppUtils.toInt(columnOrDefault(fila, indicePuerto, "")) > 0
                ? validPort(AppUtils.toInt(columnOrDefault(fila, indicePuerto, "")))
                : portFromUrl(fila[2]);
    }

    /**
     * Creates the table in the MariaDB or SQLite dialect. In remote mode it returns at once,
     * because the client owns the schema.
     */
    public static void ensureTable() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        if (tablaAsegurada) {
            return;
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        if (db.isMariaDb()) {
            db.executeStatement("CREATE TABLE IF NOT EXISTS sucursal (" +
                    "id int(11) NOT NULL AUTO_INCREMENT," +
                    "descripcion varchar(100) NOT NULL," +
                    "url_api varchar(250) NOT NULL DEFAULT ''," +
                    "token varchar(250) NOT NULL DEFAULT ''," +
                    "activa tinyint(1) NOT NULL DEFAULT 1," +
                    "is_local tinyint(1) NOT NULL DEFAULT 0," +
                    "puerto_api int(11) NOT NULL DEFAULT 8080," +
                    "fecha_creado datetime NOT NULL DEFAULT current_timestamp()," +
                    "fecha_actualizado datetime NOT NULL DEFAULT current_timestamp()," +
                    "PRIMARY KEY (id)" +
                    ")");
        } else {
            db.executeStatement("CREATE TABLE IF NOT EXISTS sucursal (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "descripcion TEXT NOT NULL," +
                    "url_api TEXT NOT NULL DEFAULT ''," +
                    "token TEXT NOT NULL DEFAULT ''," +
                    "activa INTEGER NOT NULL DEFAULT 1," +
                    "is_local INTEGER NOT NULL DEFAULT 0," +
                    "puerto_api INTEGER NOT NULL DEFAULT 8080," +
                    "fecha_creado datetime NOT NULL DEFAULT current_timestamp," +
                    "fecha_actualizado datetime NOT NULL DEFAULT current_timestamp" +
                    ")");
        }
        // Tables created before the port column existed receive it here, and existing rows get
        // 8080.
        if (!db.columnExists(TABLE_NAME, "puerto_api")) {
            String tipoEntero = db.isMariaDb() ? "int(11)" : "INTEGER";
            db.executeStatement("ALTER TABLE sucursal ADD COLUMN puerto_api " + tipoEntero + " NOT NULL DEFAULT 8080");
        }
        // TextUtils.initialize(): no class TextUtils exists in the tree and nothing says what it set up
        tablaAsegurada = db.tableExists(TABLE_NAME);
    }

    /**
     * Accepts "1" or "true" in any case; null and every other value give false.
     */
    private static boolean parseBoolean(String valor) {
        return "1".equals(valor) || "true".equalsIgnoreCase(valor);
    }

    /**
     * The match ignores case; when no name matches, index 6 is returned.
     */
    private static int indexOfColumn(ArrayList<String> columnas, String colItem, int defaultIndex) {
        for (int i = 0; i < columnas.size(); i++) {
            if (colItem.equalsIgnoreCase(columnas.get(i))) {
                return i;
            }
        }
        return 6;
    }

    private static int findPortColumn(ArrayList<String> columnas) {
        return indexOfColumn(columnas, "puerto_api", 6);
    }

    /**
     * Guards rows shorter than the column list, such as rows read before the port column was
     * added.
     */
    private static String columnOrDefault(String[] row, int index, String defaultValue) {
        return index >= 0 && index < row.length ? row[index] : defaultValue;
    }

    /**
     * Quotes and backslashes become spaces so the text fits inside a single-quoted SQL literal:
     * "O'Hara" becomes "O Hara", and null becomes "".
     */
    private static String sanitize(String text) {
        return text == null ? "" : text.replace("'", " ").replace("\\", " ");
    }

    // Keeps only the scheme and the lowercase host; path and port are dropped
    public static String normalizeUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) {
            return "";
        }
        if (!value.toLowerCase(java.util.Locale.ROOT).startsWith("http://") && !value.toLowerCase(java.util.Locale.ROOT).startsWith("https://")) {
            value = "http://" + value;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        String scheme = value.toLowerCase(java.util.Locale.ROOT).startsWith("https://") ? "https://" : "http://";
        String withoutScheme = value.replaceFirst("(?i)^https?://", "");
        int slash = withoutScheme.indexOf("/");
        if (slash >= 0) {
            withoutScheme = withoutScheme.substring(0, slash);
        }
        // Only the last colon is cut, and only when something follows it, so "host:" keeps its
        // colon.
        int colon = withoutScheme.lastIndexOf(":");
        if (colon >= 0 && colon < withoutScheme.length() - 1) {
            withoutScheme = withoutScheme.substring(0, colon);
        }
        return scheme + withoutScheme.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Zero and negative ports become 8080.
     */
    public static int validPort(int port) {
        return port > 0 ? port : 8080;
    }

    public static int portFromUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) {
            return 8080;
        }
        String withoutScheme = value.replaceFirst("(?i)^https?://", "");
        int slash = withoutScheme.indexOf("/");
        if (slash >= 0) {
            withoutScheme = withoutScheme.substring(0, slash);
        }
        int colon = withoutScheme.lastIndexOf(":");
        return colon >= 0 && colon < withoutScheme.length() - 1 ? validPort(AppUtils.toInt(withoutScheme.substring(colon + 1))) : 8080;
    }

    public static String resolveUrl(String sucursalUrlOSuffix) {
        String normalizedUrl = normalizeUrl(sucursalUrlOSuffix);
        return buildUrl(normalizedUrl, portFromUrl(sucursalUrlOSuffix));
    }

    public static String buildUrl(String urlApi, int puertoApi) {
        String base = normalizeUrl(urlApi);
        // An empty address yields "" rather than a bare ":8080".
        return base.isEmpty() ? "" : base + ":" + validPort(puertoApi);
    }

    public final ArrayList<Sucursal> findAllSucursales() {
        ensureTable();
        ArrayList<Sucursal> sucursales = new ArrayList<>();
        ArrayList<String> columnas = CatalogoClient.isCajaAdicionalActiva() ? CatalogoClient.INSTANCE.getColumnas(TABLE_NAME) : DatabaseConnectionManager.getInstance().getColumnNames(TABLE_NAME);
        // The port column is found by name, because older tables may place it elsewhere or lack
        // it.
        int indicePuerto = findPortColumn(columnas);
        ArrayList<String[]> rows = findAll();
        // A stored positive port wins; otherwise the port is parsed from the stored URL, so old
        // rows keep the port that was embedded in their address.
        rows.forEach(row -> sucursales.add(new Sucursal(
                AppUtils.toInt(row[ID]),
                row[DESCRIPCION],
                row[URL_API],
                AppUtils.toInt(columnOrDefault(row, indicePuerto, "")) > 0
                        ? AppUtils.toInt(columnOrDefault(row, indicePuerto, ""))
                        : portFromUrl(row[URL_API]),
                row[TOKEN],
                parseBoolean(row[ACTIVA]),
                parseBoolean(row[IS_LOCAL])
        )));
        return sucursales;
    }

    /**
     * Filters in memory after loading every branch; nothing is filtered in SQL.
     */
    public final ArrayList<Sucursal> findActive() {
        ArrayList<Sucursal> activas = new ArrayList<>();
        findAllSucursales().forEach(sucursal -> {
            if (sucursal.activa) {
                activas.add(sucursal);
            }
        });
        return activas;
    }

    public final Sucursal findLocal() {
        ensureTable();
        // Returns the first flagged row, or null when no branch is flagged or the table is empty.
        ArrayList<String[]> filas = findByColumn("is_local", "1");
        if (!filas.isEmpty()) {
            Sucursal local = new Sucursal();
            local.fillFromRow(filas.get(0));
            return local;
        }
        return null;
    }

    /**
     * In remote mode only the client is told; the local table is not touched.
     */
    public final void markAsLocal() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.setSucursalLocal(id);
            this.local = true;
            return;
        }
        ensureTable();
        conexion = DatabaseConnectionManager.getInstance();
        // Clearing every row first leaves exactly one flagged; running the two statements in the
        // other order would clear the row just set.
        conexion.executeStatement("UPDATE sucursal SET is_local = 0");
        conexion.executeStatement("UPDATE sucursal SET is_local = 1 WHERE id = " + id);
        this.local = true;
    }

    public final void delete() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.eliminarCatalogo(TABLE_NAME, "id", String.valueOf(id));
            return;
        }
        ensureTable();
        // The flag is read before the row is gone, so that another branch can be promoted when the
        // local one is deleted; the remote path does no such promotion.
        boolean eraLocal = this.local;
        super.delete("id", "" + id);
        if (eraLocal) {
            syncLocal();
        }
    }

    /**
     * Keeps one local branch whenever rows exist: the branch already flagged is re-marked,
     * otherwise the first row returned by findAllSucursales is. An empty table is left as is.
     */
    private static void syncLocal() {
        // A throwaway instance is needed only because findAllSucursales is an instance method.
        Sucursal referencia = new Sucursal();
        ArrayList<Sucursal> sucursales = referencia.findAllSucursales();
        if (sucursales.isEmpty()) {
            return;
        }
        Sucursal local = null;
        for (Sucursal sucursal : sucursales) {
            if (sucursal.local) {
                local = sucursal;
                break;
            }
        }
        if (local == null) {
            // Re-marking even the already flagged branch runs markAsLocal's clearing step, which
            // removes the flag from any other rows that also carry it.
            sucursales.get(0).markAsLocal();
        } else {
            local.markAsLocal();
        }
    }

    @Override
    public int insert() {
        // Passing no id lets the table's auto-increment choose it.
        return saveRecord(null);
    }

    public final int saveWithId(int requestedId) {
        // Ids of zero or below count as no request, so saveWithId(0) behaves like insert().
        return saveRecord(requestedId > 0 ? requestedId : null);
    }

    private int saveRecord(Integer requestedId) {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // The client assigns and returns the id; the local normalization and local-flag logic
            // below do not run in this mode.
            this.id = CatalogoClient.INSTANCE.guardarCatalogo(this, requestedId, false);
            return this.id;
        }
        ensureTable();
        // The first branch saved into an empty table becomes local, and any value set earlier is
        // overwritten; for later branches syncLocal keeps the existing local branch.
        this.local = findAllSucursales().isEmpty();
        this.urlApi = normalizeUrl(this.urlApi);
        this.puertoApi = validPort(this.puertoApi);
        // filaTabla is rebuilt only for the base insert, following INSERT_INTO order; insertWithId
        // writes its own SQL from the fields.
        if (requestedId == null) {
            this.filaTabla = new Object[]{
                    "'" + sanitize(this.descripcion) + "'",
                    "'" + sanitize(this.urlApi) + "'",
                    this.puertoApi,
                    "'" + sanitize(this.token) + "'",
                    this.activa,
                    this.local};
        }
        this.id = requestedId == null ? super.insert() : insertWithId(requestedId);
        if (this.local) {
            markAsLocal();
        } else {
            syncLocal();
        }
        return this.id;
    }

    private int insertWithId(int requestedId) {
        conexion = DatabaseConnectionManager.getInstance();
        // Booleans are concatenated as true and false literals, and the requested id is returned
        // without being read back.
        conexion.executeStatement("INSERT INTO " + TABLE_NAME + " (id, descripcion, url_api, puerto_api, token, activa, is_local) VALUES ("
                + requestedId + ", '" + sanitize(this.descripcion) + "', '" + sanitize(this.urlApi) + "', "
                + this.puertoApi + ", '" + sanitize(this.token) + "', " + this.activa + ", " + this.local + ")");
        return requestedId;
    }

    @Override
    public void update() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.guardarCatalogo(this, id, true);
            return;
        }
        ensureTable();
        conexion = DatabaseConnectionManager.getInstance();
        this.urlApi = normalizeUrl(this.urlApi);
        this.puertoApi = validPort(this.puertoApi);
        conexion.executeStatement("UPDATE sucursal SET descripcion = '" + sanitize(this.descripcion)
                + "', url_api = '" + sanitize(this.urlApi) + "', puerto_api = " + this.puertoApi
                + ", token = '" + sanitize(this.token) + "', activa = " + this.activa
                + ", is_local = " + this.local + ", fecha_actualizado = current_timestamp WHERE id = " + id);
        if (this.local) {
            markAsLocal();
        } else {
            syncLocal();
        }
    }

    @Override
    public final Object[] getFilaTabla() {
        // Unlike the array built for inserts, these values are raw and unquoted, in INSERT_INTO
        // order.
        return new Object[]{this.descripcion, this.urlApi, this.puertoApi, this.token, this.activa, this.local};
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getDescripcion() {
        return this.descripcion;
    }

    public final void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public final String getUrlWithPort() {
        return buildUrl(this.urlApi, this.puertoApi);
    }

    public final String getUrlApi() {
        return this.urlApi;
    }

    /**
     * This also replaces the port with the one in the URL, or with 8080 if the URL has none, so
     * call setPuertoApi afterwards when an explicit port must win.
     */
    public final void setUrlApi(String urlApi) {
        this.urlApi = normalizeUrl(urlApi);
        this.puertoApi = portFromUrl(urlApi);
    }

    public final int getPuertoApi() {
        return this.puertoApi;
    }

    public final void setPuertoApi(int puertoApi) {
        this.puertoApi = validPort(puertoApi);
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final boolean isActiva() {
        return this.activa;
    }

    public final void setActiva(boolean activa) {
        this.activa = activa;
    }

    public final boolean isLocal() {
        return this.local;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return this.descripcion == null ? "" : this.descripcion;
    }

    @Override
    public final Map<String, Object> toMap() {
        Map<String, Object> mapa = new LinkedHashMap<>();
        mapa.put("descripcion", this.descripcion);
        mapa.put("url_api", getUrlWithPort());
        mapa.put("puerto_api", this.puertoApi);
        mapa.put("token", this.token);
        mapa.put("activa", this.activa);
        mapa.put("is_local", this.local);
        return mapa;
    }

    // ---- Other names the callers use ----
    public final String getHost() { return getUrlApi(); }
    /**
     * These aliases only forward to the getters; getHost returns the scheme-prefixed URL, not a
     * bare host name.
     */
    public final int getPort() { return getPuertoApi(); }
    public final String getName() { return getDescripcion(); }
    public final String getNombre() { return getDescripcion(); }
}
