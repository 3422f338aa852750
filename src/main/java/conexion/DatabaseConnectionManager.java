/*
 * Owns one process-wide Hikari connection pool over either an encrypted SQLite file or a MariaDB
 * server, chosen by the IS_MULTICAJA setting, and opens no pool at all when
 * CatalogoClient.isCajaAdicionalActiva() is true. getInstance builds the object lazily, the
 * constructor picks a backend, and replacePool installs the pool. Every borrow goes through
 * openConnection, which on the first successful borrow also runs once-only column additions, table
 * creation with seed rows, data fixes and indexes, each gated by a volatile flag. After
 * beginTransaction, a thread gets its own connection back from every borrow until commit or
 * rollback, and on SQLite it also holds a fair lock shared by all threads. The query helpers log
 * SQL errors and return empty lists or 0 instead of throwing.
 */
package conexion;

import api.AppDefaults;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import app.AppLauncher;

import app.cache.ProfileCache;
import app.cache.RecordCache;
import app.cache.UserCache;

import telrotia.ConfirmDialog;

import javalin.client.CatalogoClient;

import lombok.SneakyThrows;

import modelo.EntidadBase;
import modelo.reportes.ReportesIndices;
import modelo.reportes.SucursalSchema;
import modelo.ventas.Sale;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callers reach the single object through getInstance because the constructor is private. Its
 * state is either per-thread (transaction connection, lock flag, quiet mode) or a set of once-only
 * flags, so the same object serves every thread.
 */
public class DatabaseConnectionManager implements Serializable {

    private static final Logger log = LogManager.getLogger(DatabaseConnectionManager.class);

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object;
     * without it another thread could read the reference before the constructor's writes are
     * visible.
     */
    private static volatile DatabaseConnectionManager instance;
    /**
     * Stays null when caja adicional mode is active or when backend setup fails, and closePool
     * sets it back to null; openConnection treats null or closed as "no database". Only
     * replacePool writes it, under this object's monitor, but other methods read it without that
     * lock.
     */
    private HikariDataSource pool;
    /**
     * Filled only on the multicaja path; initMariaDb reads HOST, PORT, DATABASE, USER and PASSWORD
     * from it.
     */
    private Properties properties;
    
    /**
     * Each of the four flags gates one once-only block in openConnection through double-checked
     * locking on this object. Once true they are never reset, not even when a reconnect rebuilds
     * the pool or closePool drops it, so the schema work runs at most once per object. The blocks
     * catch and log their own SQL failures, so a flag becomes true even when some of its
     * statements failed.
     */
    private volatile boolean comprasMigrated = false;
    private volatile boolean clientesMigrated = false;
    /**
     * Gates table creation, seed rows, column additions, value migrations and the first group of
     * invoice indexes.
     */
    private volatile boolean tablesCreated = false;
    /**
     * Gates the performance indexes and the package type rewrite that follow table creation.
     */
    private volatile boolean indexesCreated = false;

    /**
     * Shown in the reconnect dialog; transient keeps it out of the serialized form.
     */
    private final transient ImageIcon icon = AppUtils.loadIcon("connect_db_50x50.png");

    /**
     * Holds the key as it was before URL encoding; written by initSqlite.
     */
    private String cipherKey;

    // Conexión propia por transacción en cada hilo. El ReentrantLock justo solo se
    // toma con SQLite, para serializar las transacciones entre hilos.
    private final transient ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();
    /**
     * Fairness makes blocked threads acquire the lock in arrival order, so a thread waiting in
     * beginTransaction is not passed over again and again. beginTransaction takes the lock only
     * when isMariaDb() is false, and releaseConnection gives it back.
     */
    private final transient ReentrantLock transactionLock = new ReentrantLock(true);
    /**
     * Records, for each thread, whether the open transaction took transactionLock.
     * releaseConnection then unlocks only in that case, even if isMariaDb() would give a different
     * answer by then.
     */
    private final transient ThreadLocal<Boolean> lockHeld = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // Bandera por hilo: en modo silencioso las rutas de error lanzan excepción
    // en lugar de mostrar diálogos.
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The value lives on the calling thread only. A pooled thread keeps it across tasks unless
     * clearQuiet is called, so setQuiet and clearQuiet should be paired, for example in
     * try/finally.
     */
    public static void setQuiet(boolean value) {
        QUIET.set(value);
    }

    /**
     * remove() rather than set(false) drops the thread-local entry, so the next read falls back to
     * the FALSE initial value.
     */
    public static void clearQuiet() {
        QUIET.remove();
    }

    /**
     * Compares against Boolean.TRUE, so an unset value reads as false.
     */
    public static boolean isQuiet() {
        return Boolean.TRUE.equals(QUIET.get());
    }

    /**
     * True only when the system property isypos.log.level equals "ERROR", ignoring case. When the
     * property is absent the default "INFO" gives false, and every message then logs at warn
     * level.
     */
    private static boolean useSaferErrors() {
        return "ERROR".equalsIgnoreCase(System.getProperty("isypos.log.level", "INFO"));
    }

    /**
     * Case-insensitive substring test; null gives false.
     */
    private static boolean containsError(String message) {
        return message != null && message.toLowerCase().contains("error");
    }

    /**
     * Logs at error level only when all three conditions hold: the level property is ERROR, the
     * message contains "error", and it does not look like a constraint violation. Example: with
     * the property set to ERROR, "Error ejecutando ... UNIQUE constraint failed" goes to warn
     * because isUniqueViolation matches, while "Error ejecutando ... no such table" goes to error.
     */
    private static void logMessage(String message) {
        if (useSaferErrors() && containsError(message) && !isUniqueViolation(message)) {
            log.error(message);
        } else {
            log.warn(message);
        }
    }

    /**
     * Same level choice as logMessage, with the stack trace attached.
     */
    private static void logException(String message, Throwable throwable) {
        if (useSaferErrors() && containsError(message) && !isUniqueViolation(message)) {
            log.error(message, throwable);
        } else {
            log.warn(message, throwable);
        }
    }

    /**
     * A plain substring match after lowercasing, so any message that mentions "constraint" counts,
     * such as a NOT NULL or foreign key failure, not only unique-key ones. Null yields false.
     */
    private static boolean isUniqueViolation(String message) {
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains("unique") || lower.contains("constraint");
    }

    /**
     * Three outcomes. In caja adicional mode it returns with no pool and no properties. Without
     * multicaja it opens SQLite. With multicaja it loads or creates the properties file and opens
     * MariaDB. Setup failures inside initSqlite and initMariaDb are shown in dialogs and leave
     * pool null rather than failing construction, so getInstance still returns an object.
     */
    private DatabaseConnectionManager() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            log.info("Modo CAJA ADICIONAL (Javalin): conexion directa a base de datos desactivada; "
                + "todas las operaciones van via API Javalin.");
            return;
        }
        if (!AppSetting.IS_MULTICAJA.getBoolean()) {
            initSqlite();
        } else {
            String propertiesPath = AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH);
            // A missing properties file is first written from AppDefaults.databaseSettings, so a
            // first start leaves a file the user can then edit.
            if (!AppUtils.fileExists(propertiesPath)) {
                AppUtils.writeProperties(propertiesPath, AppDefaults.databaseSettings);
            }
            properties = AppUtils.loadProperties(propertiesPath);
            // Null here means the file could be neither written nor read; the process exits with
            // status 1 instead of running without a pool.
            if (properties == null) {
                log.error("Multicaja: no se pudo cargar db.properties en {}", propertiesPath);
                JOptionPane.showMessageDialog(null,
                    "No se pudo crear ni leer la configuraci\u00f3n de base de datos (multicaja):\n\n"
                        + propertiesPath + "\n\n"
                        + "Revise permisos o cree el archivo con HOST, PORT, DATABASE, USER y PASSWORD.",
                    "BASE DE DATOS", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            initMariaDb();
        }
    }

    /**
     * Loads the driver, makes sure the database file exists (copying the bundled one if needed),
     * builds a JDBC URL carrying the cipher options and the URL-encoded key, and installs the
     * pool. Every exception lands in the outer catch, including the RuntimeException thrown for a
     * missing driver. If the failure text names a corrupt or non-database file, the user may move
     * the file aside and start from a blank one. Any other failure only shows an error and leaves
     * the previous pool in place.
     */
    private void initSqlite() {
        File archivo = null;
        String url = null;
        try {
            // Cargar el driver SQLCipher explícitamente antes de crear el pool
            try {
                // Loading the class before the pool is built makes a missing driver fail here with
                // a clear log line rather than inside Hikari's startup.
                Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
                log.debug("Driver SQLite cargado exitosamente: " + AppStrings.SQLITE_DRIVER_CLASS);
            } catch (ClassNotFoundException e) {
                log.error("ERROR: No se pudo cargar el driver SQLite: " + AppStrings.SQLITE_DRIVER_CLASS, e);
                log.error("Asegúrate de que sqlite-jdbc-crypt esté en el classpath");
                throw new RuntimeException("Driver SQLite no encontrado. Verifica que sqlite-jdbc-crypt esté en el classpath.", e);
            }

            String databaseName = AppStrings.DATABASE_FILE;
            String rutaArchivo = AppUtils.getDatabaseDirectory() + databaseName;
            archivo = new File(rutaArchivo);
            String rutaAbsoluta = archivo.getAbsolutePath();

            // When the file is absent and the copy fails, only a message is shown; pool creation
            // is still attempted with the same path.
            if (!archivo.exists()) {
                AppUtils.ensureDatabaseDirectory();
                boolean copiado = AppUtils.copyDefaultDatabase();
                if (copiado && archivo.exists()) {
                    log.info("Base SQLite copiada desde resources/b/b a {}", rutaAbsoluta);
                } else {
                    log.error("Base de datos no encontrada y no se pudo copiar resources/b/b a: {}", rutaAbsoluta);
                    AppUtils.showMessage(AppStrings.DATABASE_LABEL, "NO ENCONTRADA EN: " + rutaAbsoluta, 5);
                }
            }

            // Obtener la clave para sqlite-jdbc-crypt
            String clave = AppUtils.decodeKey("=2#.,1!4.42,5\u00bf");
            // Normalizar la ruta: sqlite-jdbc-crypt necesita el formato correcto para rutas
            // En Windows, convertir a formato que JDBC pueda entender (sin barra inicial si tiene letra de unidad)
            String rutaNormalizada = rutaAbsoluta.replace("\\", "/");
            // Backslashes become slashes first, then a leading slash before a drive letter is
            // dropped. Example: "/C:/datos/db" has ':' at index 2 and becomes "C:/datos/db", while
            // "/home/user/db" has 'o' at index 2 and stays as it is.
            if (rutaNormalizada.startsWith("/") && rutaNormalizada.length() > 2 && rutaNormalizada.charAt(2) == ':') {
                // En Windows, eliminar barra inicial si hay letra de unidad (ej: /C:/... -> C:/...)
                rutaNormalizada = rutaNormalizada.substring(1);
            }

            // URI de conexión para el esquema JDBC (con cipher SQLCipher).
            // La clave se codifica para la URL.
            String claveCodificada = URLEncoder.encode(clave, StandardCharsets.UTF_8);
            cipherKey = clave;
            
            // transaction_mode=IMMEDIATE: el lock de escritura se adquiere al hacer BEGIN.
            url = AppStrings.SQLITE_URL_PREFIX + ":" + rutaNormalizada + "?cipher=sqlcipher&legacy=4&key=" + claveCodificada + "&transaction_mode=IMMEDIATE";
            // String.replace swaps the encoded key for "***", so the logged URL does not carry it.
            String urlMascarada = url.replace(claveCodificada, "***");
            log.info("SQLite JDBC URL (sqlite-jdbc-crypt): " + urlMascarada);
            log.info("Ruta de base de datos: " + rutaAbsoluta);
            log.info("Archivo existe: " + archivo.exists());
            log.info("NOTA: Usando sqlite-jdbc-crypt con clave en URL - La clave se aplica antes de abrir el archivo");
            HikariConfig config = sqliteConfig();
            config.setDriverClassName(AppStrings.SQLITE_DRIVER_CLASS);
            config.setJdbcUrl(url);
            replacePool(config);
        } catch (Exception e) {
            // e.toString() includes the exception class name as well as the message, and the
            // marker checks below search that whole text.
            log.error(AppStrings.ERROR_LABEL + " al inicializar SQLite: " + e.toString(), e);
            // Si el error es de que el archivo no se puede abrir (corrupto o no DB), ofrecer opción de respaldar y limpiar
            if (e.toString().contains("SQLITE_CORRUPT") || e.toString().contains("malformed") || e.toString().contains("SQLITE_NOTADB") || e.toString().contains("not a database")) {
                int op = JOptionPane.showConfirmDialog(null,
                    "No se pudo abrir la información del sistema o los datos están dañados.\n\n" +
                    "¿Desea crear una copia de seguridad e iniciar con una base de datos limpia?",
                    "INFORMACIÓN NO DISPONIBLE",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE);
                
                // Recovery runs in this order: rename the file to a timestamped backup, delete the
                // leftover -wal and -shm files, copy in a blank database, and rebuild the pool
                // with the same URL. A failure at any step is logged and falls through to the
                // generic error message below.
                if (op == JOptionPane.YES_OPTION) {
                    try {
                        // The stamp has second resolution (yyyyMMdd_HHmmss), giving
                        // db_corrupted_<stamp>.db in the database directory; two recoveries in the
                        // same second would target the same name.
                        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File archivoRespaldo = new File(AppUtils.getDatabaseDirectory(), "db_corrupted_" + timestamp + ".db");
                        // A rename rather than a copy: the damaged file must leave its path before
                        // the blank one is copied there, and a failed rename stops recovery before
                        // anything is overwritten.
                        if (!archivo.renameTo(archivoRespaldo)) {
                            throw new IllegalStateException("No se pudo crear la copia de seguridad: " + archivoRespaldo.getAbsolutePath());
                        }
                        
                        // Borrar WAL/SHM si existen para asegurar limpieza
                        File walArchivo = new File(AppUtils.getDatabaseDirectory(), AppStrings.DATABASE_FILE + "-wal");
                        // The -wal and -shm files still carry the old file name. Deleting them
                        // keeps the blank file from being opened with journal data from the
                        // damaged one. The results of delete() are not checked.
                        if (walArchivo.exists()) walArchivo.delete();
                        File shmArchivo = new File(AppUtils.getDatabaseDirectory(), AppStrings.DATABASE_FILE + "-shm");
                        if (shmArchivo.exists()) shmArchivo.delete();
                        
                        // Copiar base limpia
                        AppLauncher.copyBlankDatabase(archivo);
                        
                        // Reintentar conectar
                        HikariConfig config = sqliteConfig();
                        // Reuses the url built above, since the path and key are unchanged and
                        // only the file contents are new.
                        config.setDriverClassName(AppStrings.SQLITE_DRIVER_CLASS);
                        config.setJdbcUrl(url);
                        replacePool(config);
                        
                        JOptionPane.showMessageDialog(null, 
                            "Se ha iniciado con una base de datos limpia correctamente.", 
                            "SISTEMA RESTAURADO", 
                            JOptionPane.INFORMATION_MESSAGE);
                        // Returning here skips the generic error message at the end of the catch.
                        return;
                    } catch (Exception e2) {
                        log.error("Error al reintentar restaurar base de datos: " + e2.toString(), e2);
                    }
                }
            }
            // Reached for every failure not recovered above. pool is left as it was, which is null
            // on a first start, so later borrows find no pool.
            AppUtils.showMessage(AppStrings.ERROR_LABEL, "ERROR AL CONECTAR A BASE DE DATOS: " + e.getMessage(), 5);
        }
    }

    /**
     * Reads the five connection properties, checks that the schema exists on the server, then
     * installs a MariaDB pool. Failures are shown in a dialog and leave the existing pool
     * unchanged.
     */
    private void initMariaDb() {
        // Reached when properties failed to load; no pool is created.
        if (properties == null) {
            log.error("inicializarMariaDB: properties es null");
            return;
        }
        try {
            String host = properties.getProperty("HOST");
            String port = properties.getProperty("PORT");
            String database = properties.getProperty("DATABASE");
            String user = properties.getProperty("USER");
            String password = properties.getProperty("PASSWORD");

            // HOST, PORT, DATABASE and USER must be non-blank. PASSWORD only has to be present, so
            // an empty password is accepted.
            if (host == null || host.trim().isEmpty() || port == null || port.trim().isEmpty()
                    || database == null || database.trim().isEmpty() || user == null
                    || user.trim().isEmpty() || password == null) {
                AppUtils.showMessage("ERROR", "VERIFIQUE PROPIEDADES", 5);
                AppUtils.exitApplication(0);
            }

            // Only the database name is trimmed; host, port and user are used exactly as read.
            String databaseName = database.trim();
            // Checking the schema before building the pool produces a "does not exist" message
            // instead of a generic pool start failure.
            verifyMariaDbSchema(host, port, databaseName, user, password);

            HikariConfig config = mariaDbConfig();
            config.setDriverClassName("org.mariadb.jdbc.Driver");
            if (port.isEmpty()) {
                config.setJdbcUrl("jdbc:mariadb://" + host + "/" + databaseName);
            } else {
                config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + databaseName);
            }
            config.setUsername(user);
            config.setPassword(password);
            replacePool(config);
        } catch (Exception e) {
            // Any exception ends here, including the SQLException from verifyMariaDbSchema; the
            // dialog text comes from mariaDbErrorMessage.
            log.error("ERROR [MDB] al crear pool MariaDB: " + e.toString(), e);
            JOptionPane.showMessageDialog(null, "No se pudo conectar a MariaDB:\n" + mariaDbErrorMessage(e),
                "MARIA DB", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Walks the whole cause chain looking for "Unknown database" and returns a fixed explanation
     * if any level contains it. Otherwise it returns the top-level message, or toString() when
     * that message is null.
     */
    private static String mariaDbErrorMessage(Throwable e) {
        Throwable current = e;
        while (current != null) {
            String msg = current.getMessage();
            if (msg != null && msg.contains("Unknown database")) {
                return "La base de datos configurada en DATABASE no existe en MariaDB.\n\n"
                    + "Cr\u00e9ela en el servidor o ejecute la migraci\u00f3n desde SQLite (multicaja).";
            }
            current = current.getCause();
        }
        String msg = e.getMessage();
        return msg != null ? msg : e.toString();
    }

    /**
     * Opens a one-off DriverManager connection to the server without selecting a database, so the
     * probe still works when the target schema is missing; try-with-resources closes it. Throws an
     * SQLException with an explanatory message when no schema matches.
     */
    private void verifyMariaDbSchema(String host, String port, String database, String user, String password)
        throws SQLException {
        String serverUrl = port != null && !port.isEmpty()
            ? "jdbc:mariadb://" + host + ":" + port + "/"
            : "jdbc:mariadb://" + host + "/";
        // LOWER on both sides makes the match case-insensitive, so DATABASE=Tienda finds a schema
        // named tienda. LIMIT 1 stops at the first hit.
        String sql = "SELECT 1 FROM information_schema.SCHEMATA WHERE LOWER(SCHEMA_NAME) = LOWER(?) LIMIT 1";
        try (Connection probe = DriverManager.getConnection(serverUrl, user, password);
             PreparedStatement stmt = probe.prepareStatement(sql)) {
            stmt.setString(1, database);
            DatabaseConnectionManager.logQuery(sql, database);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("La base de datos '" + database
                        + "' no existe en MariaDB.\n\n"
                        + "Cr\u00e9ela en el servidor o ejecute la migraci\u00f3n desde SQLite (multicaja).");
                }
            }
        }
    }

    /**
     * SQLite pool: at most 8 connections and at least 2 idle. Idle ones are retired after 10
     * minutes, and there is no maximum lifetime. A borrow waits up to 10 s before failing, and
     * openConnection turns that failure into the reconnect dialog.
     */
    private static HikariConfig sqliteConfig() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("MiTienda-SQLite");
        config.setMinimumIdle(2);
        config.setMaximumPoolSize(8);
        config.setConnectionTimeout(10_000);
        // idleTimeout de 10 min
        config.setIdleTimeout(10 * 60_000);
        // maxLifetime=0: sin límite de vida para las conexiones
        config.setMaxLifetime(0);
        // Espera hasta 10 s a que la conexión inicial se establezca
        config.setInitializationFailTimeout(10_000);
        // Connections start in autocommit mode. beginTransaction turns it off for its own
        // connection, and releaseConnection turns it back on before the connection returns to the
        // pool.
        config.setAutoCommit(true);
        config.setConnectionTestQuery("SELECT 1");
        // Los PRAGMAs se aplican a cada conexión nueva del pool.
        config.setConnectionInitSql(
            "PRAGMA journal_mode = WAL;" +
            "PRAGMA synchronous = NORMAL;" +
            "PRAGMA busy_timeout = 15000;" +
            "PRAGMA cache_size = -8000;" +
            "PRAGMA temp_store = MEMORY;" +
            "PRAGMA mmap_size = 268435456;" +
            "PRAGMA foreign_keys = ON;"
        );
        // The init SQL above runs on each new connection. WAL lets readers proceed while one
        // writer holds the write lock. busy_timeout 15000 makes a blocked statement keep retrying
        // for up to 15 s before SQLITE_BUSY. cache_size -8000 means about 8000 KiB of page cache,
        // because negative values are in KiB. mmap_size 268435456 is 256 MiB. Several of the same
        // settings are passed here as driver properties too.
        config.addDataSourceProperty("synchronous", "NORMAL");
        config.addDataSourceProperty("busy_timeout", "15000");
        config.addDataSourceProperty("cache_size", "-8000");
        config.addDataSourceProperty("temp_store", "MEMORY");
        config.addDataSourceProperty("foreign_keys", "ON");
        return config;
    }

    /**
     * MariaDB pool of up to 15 connections. Idle ones get a keepalive check every 30 s, are
     * retired after 5 minutes idle, and are replaced after 10 minutes in any case. The driver
     * properties enable TCP keep-alive, cap connection setup at 10 s and socket reads at 60 s, so
     * a query waiting longer than 60 s for data fails.
     */
    private static HikariConfig mariaDbConfig() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("MiTienda-MariaDB");
        config.setMinimumIdle(2);
        config.setMaximumPoolSize(15);
        config.setConnectionTimeout(15_000);
        config.setValidationTimeout(5_000);
        config.setKeepaliveTime(30_000);
        config.setIdleTimeout(300_000);
        config.setMaxLifetime(600_000);
        config.setInitializationFailTimeout(10_000);
        config.setAutoCommit(true);
        config.setConnectionTestQuery("SELECT 1");
        config.addDataSourceProperty("tcpKeepAlive", "true");
        config.addDataSourceProperty("connectTimeout", "10000");
        config.addDataSourceProperty("socketTimeout", "60000");
        return config;
    }

    /**
     * Sustituye el pool actual, cerrando antes el anterior si existe.
     */
    private synchronized void replacePool(HikariConfig config) {
        // synchronized so that two reinitialisations cannot interleave their close and create
        // steps. If the HikariDataSource constructor throws, pool still refers to the closed old
        // pool, which openConnection treats as having no pool.
        if (pool != null) {
            try {
                pool.close();
            } catch (Exception e) {
                log.warn("No se pudo cerrar el pool anterior", e);
            }
        }
        // Hikari starts the pool here. With initializationFailTimeout at 10 s, the constructor
        // throws if no first connection is made in that time, and the caller's catch handles it.
        pool = new HikariDataSource(config);
    }

    /**
     * Double-checked locking: the unsynchronised read serves the common case, and the second check
     * inside the class lock stops two threads from both constructing.
     */
    public static DatabaseConnectionManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseConnectionManager.class) {
                if (instance == null) {
                    instance = new DatabaseConnectionManager();
                }
            }
        }
        return instance;
    }    
    
    /**
     * May return null (caja adicional mode without strict mode, or no pool outside quiet mode), so
     * callers must check the result. Inside a transaction the returned object is a proxy whose
     * close() does nothing.
     */
    public final Connection getConnection() {
        return openConnection(0);
    }

    /**
     * Loops only when a failed borrow leads the user to ask for a reconnect; every other path
     * returns or throws in the first pass. The result is wrapped by SqlLogger.wrapConnection. On
     * the first successful borrow, the once-only schema steps run on that same connection before
     * it is returned.
     */
    private Connection openConnection(int intento) {
        for (;;) {
            // Boolean.getBoolean reads the system property isypos.strictRemote; when it is "true",
            // a JDBC request in this mode throws instead of returning null.
            if (CatalogoClient.isCajaAdicionalActiva()) {
                if (Boolean.getBoolean("isypos.strictRemote")) {
                    throw new IllegalStateException("Acceso JDBC prohibido en modo CAJA ADICIONAL");
                }
                return null;
            }
            // Si hay una transacción activa en este hilo, devolver SIEMPRE la
            // misma conexión. La proxy ignora close() para que el try-with-resources
            // de quien la usa no cierre la transacción.
            Connection propia = transactionConnection.get();
            // A new proxy is built on each call, always around the same thread connection, so
            // every helper inside a transaction sees the transaction's uncommitted writes.
            if (propia != null) {
                final Connection conEnvelope = SqlLogger.wrapConnection(propia);
                return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class<?>[]{Connection.class},
                    (proxy, method, args) -> {
                        if ("close".equals(method.getName())) {
                            // No-op: el cierre real lo hace commit/rollback del propio manager.
                            return null;
                        }
                        try {
                            // Reflection wraps exceptions in InvocationTargetException; rethrowing
                            // the cause lets callers catch the original SQLException.
                            return method.invoke(conEnvelope, args);
                        } catch (InvocationTargetException ite) {
                            throw ite.getCause();
                        }
                    });
            }
            try {
                // Quiet mode turns "no pool" into an IllegalStateException; otherwise a warning is
                // logged and null returned.
                if (pool == null || pool.isClosed()) {
                    log.warn("El pool de conexiones no está inicializado o ya fue cerrado");
                    if (isQuiet()) {
                        throw new IllegalStateException("El pool de conexiones no está inicializado o ya fue cerrado.");
                    }
                    return null;
                }
                // A failed borrow, such as a timeout or an unreachable server, jumps to the
                // SQLException handler at the end of the loop before any once-only step runs.
                Connection connection = pool.getConnection();

                // Adds three flag columns to compra only when that table exists. The flag is set
                // either way, so the check is not repeated.
                if (!comprasMigrated) {
                    synchronized (this) {
                        if (!comprasMigrated) {
                            if (connection != null && tableExists(connection, "compra")) {
                                addColumn(connection, "compra", "is_cambio_fisico", "INTEGER DEFAULT 0", null);
                                addColumn(connection, "compra", "is_nota_credito", "INTEGER DEFAULT 0", null);
                                addColumn(connection, "compra", "is_app", "INTEGER DEFAULT 0", null);
                            }
                            comprasMigrated = true;
                        }
                    }
                }
                
                // Running the cliente migration before table creation gives the rest of startup
                // the newer cliente columns. The tablesCreated block calls it again, and addColumn
                // skips columns that already exist.
                if (!clientesMigrated) {
                    synchronized (this) {
                        if (!clientesMigrated) {
                            migrateClienteColumns(connection);
                            clientesMigrated = true;
                        }
                    }
                }
                
                if (!tablesCreated) {
                    synchronized (this) {
                        if (!tablesCreated) {
                            if (connection != null) {
                                // Chooses the id column type per backend: "INT(11) NOT NULL
                                // AUTO_INCREMENT PRIMARY KEY" for MariaDB and "INTEGER PRIMARY KEY
                                // AUTOINCREMENT" for SQLite. The chosen text is spliced into every
                                // CREATE TABLE below that has an id column.
                                boolean mariaDbNow = isMariaDb();
                                String autoIncrement = mariaDbNow ? "INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
                                
                                try { 
                                    // SucursalSchema creates its tables with the same backend
                                    // flag; a failure there is only logged.
                                    SucursalSchema.createTables(connection, mariaDbNow); 
                                } catch (SQLException ex) { log.warn("Error asegurando tablas de traspasos: {}", ex.getMessage()); }
                                // Each table has its own try, so one failed statement does not
                                // stop the others. CREATE TABLE IF NOT EXISTS leaves existing
                                // tables as they are, column definitions included. Changes to
                                // these definitions therefore reach only new databases; existing
                                // tables get new columns through addColumn further down.
                                try (Statement stmtMedico = connection.createStatement()) {
                                    stmtMedico.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS medico (" +
                                        "id " + autoIncrement + ", " +
                                        "nombre VARCHAR(50) NOT NULL, " +
                                        "telefono VARCHAR(15) NOT NULL DEFAULT '', " +
                                        "email VARCHAR(50) NOT NULL DEFAULT '', " +
                                        "cedula VARCHAR(35) NOT NULL DEFAULT '', " +
                                        "direccion VARCHAR(100) DEFAULT '', " +
                                        "comentario TEXT DEFAULT NULL, " +
                                        "fecha_agregado TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                                        "visible INTEGER DEFAULT 1)"
                                    );
                                    // The placeholder row is inserted only into an empty table;
                                    // any existing row prevents it.
                                    try (ResultSet rsMedicos = stmtMedico.executeQuery("SELECT COUNT(*) FROM medico")) {
                                        if (rsMedicos.next() && rsMedicos.getInt(1) == 0) {
                                            stmtMedico.executeUpdate("INSERT INTO medico (nombre, telefono, email, cedula, direccion, comentario, visible) " +
                                                "VALUES ('SIN MÉDICO', '', '', '', '', '', 1)");
                                        }
                                    }
                                } catch (Exception e) { log.warn("Error asegurando tabla medico: {}", e.getMessage()); }
                                
                                // Stock lots per product with expiry data; no seed rows.
                                try (Statement stmtLote = connection.createStatement()) {
                                    stmtLote.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS lote_caducidad (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "lote VARCHAR(50) DEFAULT '', " +
                                        "fecha_caducidad VARCHAR(30) DEFAULT '', " +
                                        "fecha_agregado TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                                        "existencia_final REAL DEFAULT 0, " +
                                        "fecha_agotado VARCHAR(30) DEFAULT NULL, " +
                                        "presentacion VARCHAR(50) DEFAULT 'PIEZA', " +
                                        "visible INTEGER DEFAULT 1)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla lote_caducidad: {}", e.getMessage()); }
                                
                                // The composite key allows one row per product and code pair, so
                                // inserting the same pair twice fails.
                                try (Statement stmtCodigos = connection.createStatement()) {
                                    stmtCodigos.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS producto_codigos (" +
                                        "id_producto INTEGER NOT NULL, " +
                                        "codigo VARCHAR(50) NOT NULL, " +
                                        "cantidad REAL DEFAULT 1, " +
                                        "read_by_cantidad INTEGER DEFAULT 0, " +
                                        "PRIMARY KEY (id_producto, codigo))"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla producto_codigos: {}", e.getMessage()); }
                                
                                try (Statement stmtPaquetes = connection.createStatement()) {
                                    stmtPaquetes.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS producto_paquete (" +
                                        "id_producto_paquete INTEGER NOT NULL, " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "cantidad REAL DEFAULT 1, " +
                                        "PRIMARY KEY (id_producto_paquete, id_producto))"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla producto_paquete: {}", e.getMessage()); }
                                
                                // The seed uses explicit id 1. That id is the default id_zona that
                                // migrateClienteColumns gives to cliente, and also the id_zona of
                                // the test client inserted below.
                                try (Statement stmtZona = connection.createStatement()) {
                                    stmtZona.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS zona (" +
                                        "id " + autoIncrement + ", " +
                                        "nombre VARCHAR(50) NOT NULL DEFAULT '1 CENTRO')"
                                    );
                                    try (ResultSet rsRuta = stmtZona.executeQuery("SELECT COUNT(*) FROM zona")) {
                                        if (rsRuta.next() && rsRuta.getInt(1) == 0) {
                                            stmtZona.executeUpdate("INSERT INTO zona (id, nombre) VALUES (1, '1 CENTRO')");
                                        }
                                    }
                                } catch (Exception e) { log.warn("Error asegurando tabla zona: {}", e.getMessage()); }
                                
                                // Seeds id 1 as the inactive "SIN VARIANTE" row when the table is
                                // empty.
                                try (Statement stmtVariante = connection.createStatement()) {
                                    stmtVariante.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS variante (" +
                                        "id " + autoIncrement + ", " +
                                        "descripcion VARCHAR(100) NOT NULL DEFAULT 'SIN VARIANTE', " +
                                        "activo INTEGER DEFAULT 0)"
                                    );
                                    try (ResultSet rsVar = stmtVariante.executeQuery("SELECT COUNT(*) FROM variante")) {
                                        if (rsVar.next() && rsVar.getInt(1) == 0) {
                                            stmtVariante.executeUpdate("INSERT INTO variante (id, descripcion, activo) VALUES (1, 'SIN VARIANTE', 0)");
                                        }
                                    }
                                } catch (Exception e) { log.warn("Error asegurando tabla variante: {}", e.getMessage()); }
                                
                                // Created with the column impresora; older tables may have
                                // nombre_impresora instead, which the block below handles.
                                try (Statement stmtCatImp = connection.createStatement()) {
                                    stmtCatImp.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS categoria_impresora (" +
                                        "id " + autoIncrement + ", " +
                                        "id_clasificacion INTEGER NOT NULL, " +
                                        "impresora VARCHAR(100) NOT NULL DEFAULT '', " +
                                        "activo INTEGER DEFAULT 1)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla categoria_impresora: {}", e.getMessage()); }

                                // Moves existing tables from the column name nombre_impresora to
                                // impresora. A rename is tried first: CHANGE COLUMN on MariaDB,
                                // RENAME COLUMN on SQLite. If impresora is still missing
                                // afterwards, it is added and filled from nombre_impresora where
                                // impresora is null or empty.
                                if (tableExists(connection, "categoria_impresora")) {
                                    boolean hasNombreImpresora = columnExists(connection, "categoria_impresora", "nombre_impresora");
                                    boolean hasImpresora = columnExists(connection, "categoria_impresora", "impresora");

                                    if (hasNombreImpresora && !hasImpresora) {
                                        try (Statement stmtRename = connection.createStatement()) {
                                            String renameSql = isMariaDb()
                                                ? "ALTER TABLE categoria_impresora CHANGE COLUMN nombre_impresora impresora VARCHAR(100) NOT NULL DEFAULT ''"
                                                : "ALTER TABLE categoria_impresora RENAME COLUMN nombre_impresora TO impresora";
                                            DatabaseConnectionManager.logQuery(renameSql, (Object[]) null);
                                            stmtRename.executeUpdate(renameSql);
                                        } catch (Exception e) { log.warn("Error renombrando columna nombre_impresora a impresora: {}", e.getMessage()); }
                                    }

                                    // Checked again after the rename, so a failed rename falls
                                    // back to add-and-copy.
                                    if (!columnExists(connection, "categoria_impresora", "impresora")) {
                                        addColumn(connection, "categoria_impresora", "impresora", "VARCHAR(100) NOT NULL DEFAULT ''", "id_clasificacion");
                                        if (columnExists(connection, "categoria_impresora", "nombre_impresora")) {
                                            try (Statement stmtMigrate = connection.createStatement()) {
                                                stmtMigrate.executeUpdate("UPDATE categoria_impresora SET impresora = nombre_impresora WHERE (impresora IS NULL OR impresora = '') AND nombre_impresora IS NOT NULL");
                                            } catch (Exception e) { log.warn("Error migrando datos de nombre_impresora a impresora: {}", e.getMessage()); }
                                        }
                                    }
                                }

                                // Tax catalogue with rates stored as fractions, for example 0.16
                                // for 16%.
                                try (Statement stmtImp = connection.createStatement()) {
                                    stmtImp.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS impuesto (" +
                                        "id " + autoIncrement + ", " +
                                        "pais_codigo VARCHAR(5) NOT NULL DEFAULT 'MX', " +
                                        "nombre VARCHAR(60) NOT NULL, " +
                                        "tipo VARCHAR(20) NOT NULL DEFAULT 'TRASLADO', " +
                                        "tipo_factor VARCHAR(15) NOT NULL DEFAULT 'TASA', " +
                                        "tasa_o_cuota REAL NOT NULL DEFAULT 0.16, " +
                                        "codigo_tributario VARCHAR(15) NOT NULL DEFAULT '002', " +
                                        "is_activo INTEGER NOT NULL DEFAULT 1)"
                                    );
                                    // Seven rows are inserted into an empty table, and only the
                                    // 16% IVA row starts active.
                                    try (ResultSet rsImp = stmtImp.executeQuery("SELECT COUNT(*) FROM impuesto")) {
                                        if (rsImp.next() && rsImp.getInt(1) == 0) {
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'IVA 16%', 'TRASLADO', 'TASA', 0.16, '002', 1)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'IVA 8% Frontera', 'TRASLADO', 'TASA', 0.08, '002', 0)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'IVA 0%', 'TRASLADO', 'TASA', 0.00, '002', 0)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'IVA Exento', 'TRASLADO', 'EXENTO', 0.00, '002', 0)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'IEPS 8%', 'TRASLADO', 'TASA', 0.08, '003', 0)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'Retención IVA 6%', 'RETENCION', 'TASA', 0.06, '002', 0)");
                                            stmtImp.executeUpdate("INSERT INTO impuesto (pais_codigo, nombre, tipo, tipo_factor, tasa_o_cuota, codigo_tributario, is_activo) VALUES ('MX', 'Retención ISR 1.25%', 'RETENCION', 'TASA', 0.0125, '001', 0)");
                                        }
                                    }
                                } catch (Exception e) { log.warn("Error asegurando tabla impuesto: {}", e.getMessage()); }

                                // Links products to taxes; the key allows each pair only once.
                                try (Statement stmtProdImp = connection.createStatement()) {
                                    stmtProdImp.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS producto_impuesto (" +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_impuesto INTEGER NOT NULL, " +
                                        "PRIMARY KEY (id_producto, id_impuesto))"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla producto_impuesto: {}", e.getMessage()); }

                                // Wallet ledger. Each row keeps the starting balance, the amounts
                                // added and used, and the resulting balance.
                                try (Statement stmtMonedero = connection.createStatement()) {
                                    stmtMonedero.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS movimientos_monedero (" +
                                        "id " + autoIncrement + ", " +
                                        "id_cliente INTEGER DEFAULT NULL, " +
                                        "id_caja INTEGER DEFAULT NULL, " +
                                        "id_venta INTEGER DEFAULT NULL, " +
                                        "id_empleado INTEGER DEFAULT NULL, " +
                                        "movimiento VARCHAR(50) DEFAULT NULL, " +
                                        "total_venta REAL DEFAULT 0, " +
                                        "puntos_generados REAL DEFAULT 0, " +
                                        "saldo_inicial REAL DEFAULT 0, " +
                                        "saldo_agregado REAL DEFAULT 0, " +
                                        "saldo_usado REAL DEFAULT 0, " +
                                        "saldo_final REAL DEFAULT 0, " +
                                        "fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla movimientos_monedero: {}", e.getMessage()); }

                                // Per-product lines of a wallet movement, linked through
                                // id_movimiento_monedero.
                                try (Statement stmtDetMonedero = connection.createStatement()) {
                                    stmtDetMonedero.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS detalle_movimiento_monedero (" +
                                        "id " + autoIncrement + ", " +
                                        "id_movimiento_monedero INTEGER NOT NULL, " +
                                        "id_producto INTEGER, " +
                                        "cantidad REAL DEFAULT 0, " +
                                        "puntos_unitarios REAL DEFAULT 0, " +
                                        "subtotal_puntos REAL DEFAULT 0, " +
                                        "fecha_caducidad_puntos VARCHAR(30) DEFAULT NULL, " +
                                        "estado VARCHAR(50) DEFAULT 'ACTIVO')"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla detalle_movimiento_monedero: {}", e.getMessage()); }

                                // rfc is UNIQUE, so there is one issuer row per tax id.
                                try (Statement stmtEmisor = connection.createStatement()) {
                                    stmtEmisor.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS facturacion_emisor (" +
                                        "id " + autoIncrement + ", " +
                                        "nombre_comercial VARCHAR(150) NOT NULL DEFAULT '', " +
                                        "rfc VARCHAR(15) NOT NULL UNIQUE, " +
                                        "razon_social VARCHAR(250) NOT NULL, " +
                                        "regimen_fiscal VARCHAR(10) NOT NULL DEFAULT '601', " +
                                        "codigo_postal_fiscal VARCHAR(10) NOT NULL DEFAULT '', " +
                                        "serie_default VARCHAR(10) NOT NULL DEFAULT 'A', " +
                                        "ultimo_folio INTEGER NOT NULL DEFAULT 0, " +
                                        "pac_proveedor VARCHAR(30) NOT NULL DEFAULT 'SWSAPIEN', " +
                                        "pac_token VARCHAR(300) NOT NULL DEFAULT '', " +
                                        "pac_ambiente VARCHAR(20) NOT NULL DEFAULT 'SANDBOX', " +
                                        "is_predeterminado INTEGER NOT NULL DEFAULT 0, " +
                                        "activo INTEGER NOT NULL DEFAULT 1)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla facturacion_emisor: {}", e.getMessage()); }

                                // uuid is UNIQUE. Emission and stamping dates are stored as
                                // VARCHAR(30) text, and on MariaDB existing tables are altered to
                                // match further down.
                                try (Statement stmtFactura = connection.createStatement()) {
                                    stmtFactura.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS factura (" +
                                        "id " + autoIncrement + ", " +
                                        "id_emisor INTEGER NOT NULL, " +
                                        "id_cliente INTEGER NOT NULL, " +
                                        "id_venta INTEGER, " +
                                        "uuid VARCHAR(64) NOT NULL UNIQUE, " +
                                        "serie VARCHAR(10) NOT NULL DEFAULT 'A', " +
                                        "folio INTEGER NOT NULL DEFAULT 1, " +
                                        "fecha_emision VARCHAR(30) NOT NULL, " +
                                        "fecha_timbrado VARCHAR(30), " +
                                        "tipo_comprobante VARCHAR(5) NOT NULL DEFAULT 'I', " +
                                        "es_global INTEGER NOT NULL DEFAULT 0, " +
                                        "periodicidad_global VARCHAR(5), " +
                                        "mes_global VARCHAR(5), " +
                                        "anio_global VARCHAR(5), " +
                                        "forma_pago_sat VARCHAR(5) NOT NULL DEFAULT '01', " +
                                        "metodo_pago_sat VARCHAR(5) NOT NULL DEFAULT 'PUE', " +
                                        "subtotal REAL NOT NULL DEFAULT 0, " +
                                        "descuento REAL NOT NULL DEFAULT 0, " +
                                        "total_iva REAL NOT NULL DEFAULT 0, " +
                                        "total_ieps REAL NOT NULL DEFAULT 0, " +
                                        "total REAL NOT NULL DEFAULT 0, " +
                                        "estado VARCHAR(25) NOT NULL DEFAULT 'TIMBRADA', " +
                                        "sello_emisor TEXT, " +
                                        "sello_sat TEXT, " +
                                        "cadena_original TEXT, " +
                                        "no_certificado_sat VARCHAR(30), " +
                                        "xml_timbrado TEXT, " +
                                        "pdf_ruta VARCHAR(300) NOT NULL DEFAULT '', " +
                                        "qr_cadena TEXT, " +
                                        "motivo_cancelacion VARCHAR(5), " +
                                        "uuid_sustitucion VARCHAR(64))"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla factura: {}", e.getMessage()); }

                                // Invoice lines, with default product and unit codes for lines
                                // that do not supply them.
                                try (Statement stmtFacDet = connection.createStatement()) {
                                    stmtFacDet.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS factura_detalle (" +
                                        "id " + autoIncrement + ", " +
                                        "id_factura INTEGER NOT NULL, " +
                                        "id_producto INTEGER, " +
                                        "clave_sat VARCHAR(15) NOT NULL DEFAULT '01010101', " +
                                        "clave_unidad VARCHAR(10) NOT NULL DEFAULT 'H87', " +
                                        "descripcion VARCHAR(250) NOT NULL, " +
                                        "cantidad REAL NOT NULL DEFAULT 1, " +
                                        "valor_unitario REAL NOT NULL DEFAULT 0, " +
                                        "importe REAL NOT NULL DEFAULT 0, " +
                                        "descuento REAL NOT NULL DEFAULT 0, " +
                                        "objeto_imp VARCHAR(5) NOT NULL DEFAULT '02', " +
                                        "base_iva REAL NOT NULL DEFAULT 0, " +
                                        "tasa_iva REAL NOT NULL DEFAULT 0.16, " +
                                        "importe_iva REAL NOT NULL DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla factura_detalle: {}", e.getMessage()); }

                                // Links a global invoice to the sales it covers; the key allows
                                // each sale once per invoice.
                                try (Statement stmtFacTk = connection.createStatement()) {
                                    stmtFacTk.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS factura_global_tickets (" +
                                        "id_factura INTEGER NOT NULL, " +
                                        "id_venta INTEGER NOT NULL, " +
                                        "subtotal_facturable REAL NOT NULL DEFAULT 0, " +
                                        "total_impuestos REAL NOT NULL DEFAULT 0, " +
                                        "total_ticket REAL NOT NULL DEFAULT 0, " +
                                        "PRIMARY KEY (id_factura, id_venta))"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla factura_global_tickets: {}", e.getMessage()); }

                                // Same column layout as pedido_nota_credito, ticket_cambio_fisico
                                // and ticket_nota_credito; the four differ only in table name and
                                // parent id column (id_pedido or id_ticket).
                                try (Statement stmtPedC = connection.createStatement()) {
                                    stmtPedC.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS pedido_cambio_fisico (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_pedido INTEGER NOT NULL, " +
                                        "existencia REAL DEFAULT 0, " +
                                        "cantidad REAL NOT NULL, " +
                                        "precio_compra REAL NOT NULL, " +
                                        "sub_importe REAL NOT NULL, " +
                                        "iva REAL DEFAULT 0, " +
                                        "descuento REAL DEFAULT 0, " +
                                        "ieps REAL DEFAULT 0, " +
                                        "presentacion VARCHAR(35) DEFAULT 'PIEZA', " +
                                        "importe REAL NOT NULL, " +
                                        "estado VARCHAR(35) DEFAULT 'PENDIENTE', " +
                                        "cantidad_presentacion REAL DEFAULT 1, " +
                                        "is_paquete INTEGER DEFAULT 0, " +
                                        "is_lote_caducidad INTEGER DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla pedido_cambio_fisico: {}", e.getMessage()); }

                                try (Statement stmtPedNc = connection.createStatement()) {
                                    stmtPedNc.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS pedido_nota_credito (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_pedido INTEGER NOT NULL, " +
                                        "existencia REAL DEFAULT 0, " +
                                        "cantidad REAL NOT NULL, " +
                                        "precio_compra REAL NOT NULL, " +
                                        "sub_importe REAL NOT NULL, " +
                                        "iva REAL DEFAULT 0, " +
                                        "descuento REAL DEFAULT 0, " +
                                        "ieps REAL DEFAULT 0, " +
                                        "presentacion VARCHAR(35) DEFAULT 'PIEZA', " +
                                        "importe REAL NOT NULL, " +
                                        "estado VARCHAR(35) DEFAULT 'PENDIENTE', " +
                                        "cantidad_presentacion REAL DEFAULT 1, " +
                                        "is_paquete INTEGER DEFAULT 0, " +
                                        "is_lote_caducidad INTEGER DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla pedido_nota_credito: {}", e.getMessage()); }

                                // Purchase ticket header; comentario defaults to 'NINGUNO', and
                                // the two flag columns mark exchange and credit-note tickets.
                                try (Statement stmtTicket = connection.createStatement()) {
                                    stmtTicket.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS ticket (" +
                                        "id " + autoIncrement + ", " +
                                        "id_proveedor INTEGER NOT NULL, " +
                                        "id_empleado INTEGER NOT NULL, " +
                                        "fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                                        "total_pagar REAL NOT NULL, " +
                                        "comentario TEXT NOT NULL DEFAULT 'NINGUNO', " +
                                        "fecha_entrega TIMESTAMP NULL DEFAULT NULL, " +
                                        "visible INTEGER NOT NULL DEFAULT 1, " +
                                        "is_cambio_fisico INTEGER NOT NULL DEFAULT 0, " +
                                        "is_nota_credito INTEGER NOT NULL DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla ticket: {}", e.getMessage()); }

                                // Lines of a ticket; every numeric column is NOT NULL, and most
                                // have defaults.
                                try (Statement stmtDetTicket = connection.createStatement()) {
                                    stmtDetTicket.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS detalle_ticket (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_ticket INTEGER NOT NULL, " +
                                        "cantidad REAL NOT NULL, " +
                                        "precio REAL NOT NULL, " +
                                        "sub_importe REAL NOT NULL, " +
                                        "iva REAL NOT NULL DEFAULT 0, " +
                                        "descuento REAL NOT NULL DEFAULT 0, " +
                                        "ieps REAL NOT NULL DEFAULT 0, " +
                                        "presentacion VARCHAR(35) NOT NULL DEFAULT 'PIEZA', " +
                                        "importe REAL NOT NULL, " +
                                        "cantidad_presentacion REAL NOT NULL DEFAULT 1)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla detalle_ticket: {}", e.getMessage()); }

                                try (Statement stmtTicketCf = connection.createStatement()) {
                                    stmtTicketCf.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS ticket_cambio_fisico (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_ticket INTEGER NOT NULL, " +
                                        "existencia REAL DEFAULT 0, " +
                                        "cantidad REAL NOT NULL, " +
                                        "precio_compra REAL NOT NULL, " +
                                        "sub_importe REAL NOT NULL, " +
                                        "iva REAL DEFAULT 0, " +
                                        "descuento REAL DEFAULT 0, " +
                                        "ieps REAL DEFAULT 0, " +
                                        "presentacion VARCHAR(35) DEFAULT 'PIEZA', " +
                                        "importe REAL NOT NULL, " +
                                        "estado VARCHAR(35) DEFAULT 'PENDIENTE', " +
                                        "cantidad_presentacion REAL DEFAULT 1, " +
                                        "is_paquete INTEGER DEFAULT 0, " +
                                        "is_lote_caducidad INTEGER DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla ticket_cambio_fisico: {}", e.getMessage()); }

                                try (Statement stmtTicketNc = connection.createStatement()) {
                                    stmtTicketNc.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS ticket_nota_credito (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_ticket INTEGER NOT NULL, " +
                                        "existencia REAL DEFAULT 0, " +
                                        "cantidad REAL NOT NULL, " +
                                        "precio_compra REAL NOT NULL, " +
                                        "sub_importe REAL NOT NULL, " +
                                        "iva REAL DEFAULT 0, " +
                                        "descuento REAL DEFAULT 0, " +
                                        "ieps REAL DEFAULT 0, " +
                                        "presentacion VARCHAR(35) DEFAULT 'PIEZA', " +
                                        "importe REAL NOT NULL, " +
                                        "estado VARCHAR(35) DEFAULT 'PENDIENTE', " +
                                        "cantidad_presentacion REAL DEFAULT 1, " +
                                        "is_paquete INTEGER DEFAULT 0, " +
                                        "is_lote_caducidad INTEGER DEFAULT 0)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla ticket_nota_credito: {}", e.getMessage()); }

                                // Two forms of the queue table. The MariaDB one uses a BIGINT id
                                // and declares payload and ultimo_error NOT NULL with no default,
                                // while the SQLite one gives both DEFAULT ''. An insert that
                                // leaves them out can therefore behave differently per backend.
                                try (Statement stmtEcomQ = connection.createStatement()) {
                                    if (mariaDbNow) {
                                        stmtEcomQ.executeUpdate(
                                            "CREATE TABLE IF NOT EXISTS ecommerce_sync_queue (" +
                                            "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
                                            "id_producto INT NOT NULL DEFAULT 0, " +
                                            "plataforma VARCHAR(30) NOT NULL DEFAULT '', " +
                                            "operacion VARCHAR(30) NOT NULL, " +
                                            "id_remoto VARCHAR(128) NOT NULL DEFAULT '', " +
                                            "payload TEXT NOT NULL, " +
                                            "intentos INT NOT NULL DEFAULT 0, " +
                                            "ultimo_error TEXT NOT NULL, " +
                                            "creado TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                                            "actualizado TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                                        );
                                    } else {
                                        stmtEcomQ.executeUpdate(
                                            "CREATE TABLE IF NOT EXISTS ecommerce_sync_queue (" +
                                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                            "id_producto INTEGER NOT NULL DEFAULT 0, " +
                                            "plataforma VARCHAR(30) NOT NULL DEFAULT '', " +
                                            "operacion VARCHAR(30) NOT NULL, " +
                                            "id_remoto VARCHAR(128) NOT NULL DEFAULT '', " +
                                            "payload TEXT NOT NULL DEFAULT '', " +
                                            "intentos INTEGER NOT NULL DEFAULT 0, " +
                                            "ultimo_error TEXT NOT NULL DEFAULT '', " +
                                            "creado TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                                            "actualizado TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)"
                                        );
                                    }
                                } catch (Exception e) { log.warn("Error asegurando tabla ecommerce_sync_queue: {}", e.getMessage()); }

                                // Login history per employee and cash register; ip_address
                                // defaults to 'LOCALHOST'.
                                try (Statement stmtSession = connection.createStatement()) {
                                    stmtSession.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS historial_sesion (" +
                                        "id " + autoIncrement + ", " +
                                        "id_empleado INTEGER NOT NULL DEFAULT 1, " +
                                        "fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                                        "status VARCHAR(50) NOT NULL, " +
                                        "id_caja INTEGER NOT NULL DEFAULT 1, " +
                                        "ip_address VARCHAR(45) NOT NULL DEFAULT 'LOCALHOST', " +
                                        "comentario VARCHAR(255) NOT NULL DEFAULT '')"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla historial_sesion: {}", e.getMessage()); }

                                // Price changes per product and presentation, with old and new
                                // price and margin.
                                try (Statement stmtPriceHist = connection.createStatement()) {
                                    stmtPriceHist.executeUpdate(
                                        "CREATE TABLE IF NOT EXISTS historial_movimientos_precio (" +
                                        "id " + autoIncrement + ", " +
                                        "id_producto INTEGER NOT NULL, " +
                                        "id_caja INTEGER DEFAULT 1, " +
                                        "id_empleado INTEGER DEFAULT 1, " +
                                        "tipo_precio VARCHAR(50) NOT NULL DEFAULT 'VENTA', " +
                                        "presentacion VARCHAR(50) NOT NULL DEFAULT 'PIEZA', " +
                                        "precio_anterior REAL NOT NULL DEFAULT 0, " +
                                        "precio_nuevo REAL NOT NULL DEFAULT 0, " +
                                        "utilidad_anterior REAL DEFAULT 0, " +
                                        "utilidad_nueva REAL DEFAULT 0, " +
                                        "movimiento VARCHAR(100) NOT NULL DEFAULT 'CAMBIO MANUAL', " +
                                        "comentario TEXT, " +
                                        "fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)"
                                    );
                                } catch (Exception e) { log.warn("Error asegurando tabla historial_movimientos_precio: {}", e.getMessage()); }

                                // A null third element means no AFTER clause, so on MariaDB the
                                // column is appended at the end.
                                String[][] facturacionProductCols = {
                                    {"is_facturable",    "INTEGER DEFAULT 1", null},
                                    {"objeto_impuesto",  "VARCHAR(5) DEFAULT '02'", null},
                                    {"is_metro",         "INTEGER DEFAULT 0", null}
                                };
                                for (String[] col : facturacionProductCols) {
                                    addColumn(connection, "producto", col[0], col[1], col[2]);
                                }

                                // Columnas de sincronización ecommerce en clasificacion
                                String[][] clasifOnlineCols = {
                                    {"is_online",           "INTEGER DEFAULT 0",                "descripcion"},
                                    {"id_online",           "INTEGER DEFAULT 0",                "is_online"},
                                    {"img_url",             "VARCHAR(500) DEFAULT ''",          "id_online"},
                                    {"fecha_creado",        "TIMESTAMP NULL DEFAULT NULL",      "img_url"},
                                    {"fecha_actualizado",   "TIMESTAMP NULL DEFAULT NULL",      "fecha_creado"}
                                };
                                // Each entry names the previous one as its AFTER column, so on
                                // MariaDB they land in this order right after descripcion. On
                                // SQLite AFTER is never used and they are appended.
                                for (String[] col : clasifOnlineCols) {
                                    addColumn(connection, "clasificacion", col[0], col[1], col[2]);
                                }

                                // Added only when missing; existing suppliers get activo = 1 from
                                // the default.
                                addColumn(connection, "proveedor", "activo", "INTEGER NOT NULL DEFAULT 1", "dias_entrega");

                                // Extends precio_venta column by column in the same chained AFTER
                                // order, starting after id_producto.
                                String[][] preciosExtensionCols = {
                                    {"orden",           "INTEGER DEFAULT 0",                    "id_producto"},
                                    {"tipo",            "VARCHAR(50) DEFAULT 'PIEZA'",         "orden"},
                                    {"precio",          "REAL NOT NULL DEFAULT 0",              "tipo"},
                                    {"cantidad",        "REAL DEFAULT 1",                      "precio"},
                                    {"is_online",       "INTEGER DEFAULT 0",                    "cantidad"},
                                    {"is_online_sync",  "INTEGER DEFAULT 0",                   "is_online"},
                                    {"utilidad",        "REAL DEFAULT 0",                      "is_online_sync"},
                                    {"unidad_sat",      "VARCHAR(10) DEFAULT 'H87'",            "utilidad"},
                                    {"id_online",       "VARCHAR(128) DEFAULT ''",              "unidad_sat"}
                                };
                                for (String[] col : preciosExtensionCols) {
                                    addColumn(connection, "precio_venta", col[0], col[1], col[2]);
                                }

                                // Same pattern for precio_compra; its iva, descuento and ieps
                                // columns take part in the percent-to-fraction fix below.
                                String[][] preciosCompraCols = {
                                    {"id_proveedor", "INTEGER NOT NULL DEFAULT 1",           "id_producto"},
                                    {"tipo",          "VARCHAR(50) DEFAULT 'PIEZA'",          "id_proveedor"},
                                    {"precio",        "REAL NOT NULL DEFAULT 0",              "tipo"},
                                    {"cantidad",      "REAL DEFAULT 1",                       "precio"},
                                    {"iva",           "REAL DEFAULT 0",                       "cantidad"},
                                    {"descuento",     "REAL DEFAULT 0",                       "iva"},
                                    {"ieps",          "REAL DEFAULT 0",                       "descuento"}
                                };
                                for (String[] col : preciosCompraCols) {
                                    addColumn(connection, "precio_compra", col[0], col[1], col[2]);
                                }

                                // Second run of the cliente migration; columns already added are
                                // skipped.
                                migrateClienteColumns(connection);
                                
                                // Inserts a fixed invoicing test client only when no cliente row
                                // has that RFC, so restarts do not duplicate it. A failed insert
                                // is logged. A failure of the check itself, such as a missing
                                // cliente table, is ignored.
                                try (Statement stmtCheck = connection.createStatement();
                                     ResultSet rsCheck = stmtCheck.executeQuery("SELECT COUNT(*) FROM cliente WHERE rfc = 'EKU9003173C9'")) {
                                    if (rsCheck.next() && rsCheck.getInt(1) == 0) {
                                        try {
                                            stmtCheck.executeUpdate(
                                                "INSERT INTO cliente (id_zona, nombre, telefono, email, saldo, direccion, comentario, puntos, " +
                                                "habilitar_puntos, rfc, razon_social, regimen_fiscal, codigo_postal_fiscal, uso_cfdi, email_facturacion) " +
                                                "VALUES (1, 'ESCUELA KEMPER URGATE', '8781234567', 'facturas@kemper.com', 0, " +
                                                "'AV UNIVERSIDAD 100', 'CLIENTE PRUEBAS SAT CFDI 4.0', 0, 0, 'EKU9003173C9', " +
                                                "'ESCUELA KEMPER URGATE', '601', '26015', 'G03', 'facturas@kemper.com')"
                                            );
                                        } catch (SQLException e) {
                                            log.warn("No se pudo insertar cliente de prueba SAT: " + e.getMessage());
                                        }
                                    }
                                } catch (Exception e) { /* ignorar */ }

                                // New venta columns; on MariaDB status_ruta is placed after
                                // is_ruta.
                                addColumn(connection, "venta", "id_medico", "INTEGER DEFAULT 1", null);
                                addColumn(connection, "venta", "is_envase_pendiente", "INTEGER DEFAULT 0", null);
                                addColumn(connection, "venta", "is_ruta", "INTEGER DEFAULT 0", null);
                                addColumn(connection, "venta", "status_ruta", "VARCHAR(50) DEFAULT 'ENTREGADO'", "is_ruta");

                                addColumn(connection, "venta", "is_app", "INTEGER DEFAULT 0", null);

                                // id_factura and estado_factura link a sale to its invoice, and
                                // estado_factura defaults to 'NO_FACTURADO'. On MariaDB both are
                                // moved further down.
                                addColumn(connection, "venta", "id_factura", "INTEGER DEFAULT NULL", null);
                                addColumn(connection, "venta", "estado_factura", "VARCHAR(20) DEFAULT 'NO_FACTURADO'", "id_factura");

                                addColumn(connection, "detalle_venta", "is_facturable", "INTEGER DEFAULT 1", null);
                                addColumn(connection, "detalle_venta", "precio_lista_original", "REAL DEFAULT NULL", null);

                                // Checked with tableExists here, although addColumn makes the same
                                // check itself.
                                if (tableExists(connection, "pedido")) {
                                    addColumn(connection, "pedido", "is_cambio_fisico", "INTEGER DEFAULT 0", "visible");
                                    addColumn(connection, "pedido", "is_nota_credito", "INTEGER DEFAULT 0", "is_cambio_fisico");
                                }

                                // Data fixes meant to be safe to repeat. Percent values in
                                // precio_compra become fractions only when they are 1.0 or more:
                                // 16 becomes 0.16, while 0.16 is left alone, so a second run
                                // changes nothing. Quantities of 'NOTA DE CREDITO' movements are
                                // negated only when positive: 5 becomes -5, and -5 stays. Each
                                // update ignores its own failure.
                                try (Statement stmtMigVal = connection.createStatement()) {
                                    if (tableExists(connection, "precio_compra")) {
                                        try { stmtMigVal.executeUpdate("UPDATE precio_compra SET ieps = ieps / 100.0 WHERE ieps >= 1.0"); } catch (Exception e) {}
                                        try { stmtMigVal.executeUpdate("UPDATE precio_compra SET iva = iva / 100.0 WHERE iva >= 1.0"); } catch (Exception e) {}
                                    }
                                    if (tableExists(connection, "historial_movimientos_producto")) {
                                        try { stmtMigVal.executeUpdate("UPDATE historial_movimientos_producto SET cantidad = -ABS(cantidad) WHERE movimiento = 'NOTA DE CREDITO' AND cantidad > 0"); } catch (Exception e) {}
                                    }
                                } catch (Exception e) {}

                                // MariaDB-only changes to columns of existing tables. Each ALTER
                                // ignores its own failure, so a missing column just skips that
                                // step.
                                if (mariaDbNow) {
                                    try (Statement stmtFix = connection.createStatement()) {
                                        // En MariaDB las fechas de factura se guardan como VARCHAR(30)
                                        if (tableExists(connection, "factura")) {
                                            try { stmtFix.executeUpdate("ALTER TABLE factura MODIFY COLUMN fecha_emision VARCHAR(30) NOT NULL"); } catch (Exception e) {}
                                            try { stmtFix.executeUpdate("ALTER TABLE factura MODIFY COLUMN fecha_timbrado VARCHAR(30)"); } catch (Exception e) {}
                                        }
                                        // Reordenar columnas de venta: id_factura después de is_app
                                        // y estado_factura después de id_factura.
                                        if (tableExists(connection, "venta")) {
                                            // Moves id_factura after is_app and estado_factura
                                            // after id_factura, each only when both columns
                                            // involved exist.
                                            try {
                                                if (columnExists(connection, "venta", "is_app") && columnExists(connection, "venta", "id_factura")) {
                                                    stmtFix.executeUpdate("ALTER TABLE venta MODIFY COLUMN id_factura INTEGER DEFAULT NULL AFTER is_app");
                                                }
                                                if (columnExists(connection, "venta", "id_factura") && columnExists(connection, "venta", "estado_factura")) {
                                                    stmtFix.executeUpdate("ALTER TABLE venta MODIFY COLUMN estado_factura VARCHAR(20) DEFAULT 'NO_FACTURADO' AFTER id_factura");
                                                }
                                            } catch (Exception e) {
                                                log.warn("No se pudo reordenar columnas en venta: " + e.getMessage());
                                            }
                                        }
                                        if (tableExists(connection, "empleado_permisos")) {
                                            // Resets the type and default of four permission
                                            // columns; the default strings are kept exactly as
                                            // written.
                                            try { stmtFix.executeUpdate("ALTER TABLE empleado_permisos MODIFY COLUMN modulo_7 VARCHAR(50) NOT NULL DEFAULT '11011111'"); } catch (Exception e) {}
                                            try { stmtFix.executeUpdate("ALTER TABLE empleado_permisos MODIFY COLUMN modulo_10 VARCHAR(50) NOT NULL DEFAULT '1111'"); } catch (Exception e) {}
                                            try { stmtFix.executeUpdate("ALTER TABLE empleado_permisos MODIFY COLUMN modulo_11 VARCHAR(50) NOT NULL DEFAULT '11'"); } catch (Exception e) {}
                                            try { stmtFix.executeUpdate("ALTER TABLE empleado_permisos MODIFY COLUMN modulo_12 VARCHAR(50) NOT NULL DEFAULT '1'"); } catch (Exception e) {}
                                        }
                                    } catch (Exception e) {}
                                }

                                // Invoice-related indexes; createIndex skips names already present
                                // on the table.
                                createIndex(connection, "idx_venta_factura", "venta", "estado_factura, fecha");
                                createIndex(connection, "idx_factura_uuid", "factura", "uuid");
                                createIndex(connection, "idx_factura_emisor_fecha", "factura", "id_emisor, fecha_emision");
                                createIndex(connection, "idx_factura_cliente", "factura", "id_cliente");
                                createIndex(connection, "idx_cliente_rfc", "cliente", "rfc");
                                createIndex(connection, "idx_sync_prod_op", "ecommerce_sync_queue", "id_producto, operacion");
                            }
                            tablesCreated = true;
                        }
                    }
                }

                // Índices de rendimiento: se crean una sola vez en la primera conexión exitosa
                if (!indexesCreated) {
                    // Each createIndex call handles its own SQLException, so this try only catches
                    // other failures, including any from ReportesIndices.crearIndices.
                    synchronized (this) {
                        if (!indexesCreated) {
                            if (connection != null) {
                                try {
                                    createIndex(connection, "idx_venta_fecha",           "venta",                "fecha");
                                    createIndex(connection, "idx_venta_estado",          "venta",                "estado");
                                    createIndex(connection, "idx_venta_cliente_estado",  "venta",                "id_cliente, estado");
                                    createIndex(connection, "idx_venta_empleado_fecha",  "venta",                "id_empleado, fecha");
                                    createIndex(connection, "idx_detalle_venta_id_venta","detalle_venta",         "id_venta");
                                    createIndex(connection, "idx_detalle_venta_id_producto", "detalle_venta",     "id_producto");
                                    createIndex(connection, "idx_venta_pagos_id_venta",  "venta_pagos",          "id_venta");
                                    createIndex(connection, "idx_venta_pagos_fecha",     "venta_pagos",          "fecha");
                                    createIndex(connection, "idx_hist_mov_prod_fecha",   "historial_movimientos_producto", "id_producto, fecha");
                                    createIndex(connection, "idx_producto_barcode",      "producto",             "codigo_barras");
                                    createIndex(connection, "idx_producto_visible_descripcion", "producto",       "visible, descripcion");
                                    createIndex(connection, "idx_venta_ruta_status",     "venta",                "is_ruta, status_ruta");
                                    createIndex(connection, "idx_venta_id_cliente",      "venta",                "id_cliente");
                                    createIndex(connection, "idx_cliente_id_zona",        "cliente",             "id_zona");
                                    createIndex(connection, "idx_ticket_fecha",          "ticket",               "fecha, visible");
                                    createIndex(connection, "idx_detalle_ticket_id",      "detalle_ticket",      "id_ticket");
                                    createIndex(connection, "idx_ticket_cf_id",           "ticket_cambio_fisico", "id_ticket");
                                    createIndex(connection, "idx_ticket_nc_id",           "ticket_nota_credito", "id_ticket");
                                    createIndex(connection, "idx_precio_venta_id_prod",      "precio_venta",           "id_producto");
                                    createIndex(connection, "idx_precio_compra_id_prod",     "precio_compra",          "id_producto");
                                    createIndex(connection, "idx_lote_caducidad_id_prod",    "lote_caducidad",         "id_producto");
                                    createIndex(connection, "idx_producto_codigos_id_prod",  "producto_codigos",       "id_producto");
                                    createIndex(connection, "idx_producto_paquete_id_pkg",   "producto_paquete",       "id_producto_paquete");
                                    createIndex(connection, "idx_det_mov_mon_id_mov",        "detalle_movimiento_monedero", "id_movimiento_monedero");
                                    createIndex(connection, "idx_mov_mon_id_venta",          "movimientos_monedero",   "id_venta");
                                    // Unique index on clasificacion.descripcion. If duplicate
                                    // descriptions exist, the CREATE fails and createIndex logs it
                                    // at debug level, leaving the table without the index.
                                    createIndex(connection, "idx_clasificacion_descripcion_unique", "clasificacion", "descripcion", true);

                                    // Runs last on the same connection, so an exception from it
                                    // skips none of the indexes above.
                                    ReportesIndices.crearIndices(connection);
                                } catch (Exception e) {
                                    logException("Error creando índices de rendimiento", e);
                                }
                            }
                            // Migración: unificar tipo de paquete a PAQUETE/n en precio_venta y precio_compra.
                            if (connection != null) {
                                // Rewrites package-type names in precio_venta and precio_compra to
                                // the form PAQUETE/<quantity>. Any failure of the whole step is
                                // swallowed.
                                try (Statement stmtPkg = connection.createStatement()) {
                                    List<String> updateStatements = new ArrayList<>();
                                    // Matching rows are first collected as UPDATE strings, then
                                    // run on separate Statements. Executing stmtPkg again while
                                    // its ResultSet is open would close that ResultSet.
                                    try (ResultSet rs = stmtPkg.executeQuery(
                                            "SELECT id, tipo, cantidad FROM precio_venta " +
                                                    "WHERE (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo LIKE 'PRESENTACION/%') " +
                                                    "AND cantidad > 1")) {
                                        while (rs.next()) {
                                            long id = rs.getLong("id");
                                            float cant = rs.getFloat("cantidad");
                                            // Whole quantities print without decimals: cantidad
                                            // 12.0 gives 'PAQUETE/12' and 2.5 gives 'PAQUETE/2.5'.
                                            // Rows with cantidad 1 or less are not selected. A row
                                            // already rewritten to 'PAQUETE/12' matches neither
                                            // the IN list nor LIKE 'PRESENTACION/%', so later runs
                                            // skip it.
                                            updateStatements.add("UPDATE precio_venta SET tipo = 'PAQUETE/" +
                                                    (cant == (long) cant ? String.format("%d", (long) cant) : String.format("%s", cant)) +
                                                    "' WHERE id = " + id);
                                        }
                                    }
                                    for (String update : updateStatements) {
                                        try (Statement updateStmt = connection.createStatement()) {
                                            updateStmt.executeUpdate(update);
                                        } catch (Exception e) {}
                                    }

                                    List<String> compraUpdateStatements = new ArrayList<>();
                                    // Same rewrite for precio_compra, again collecting before
                                    // updating; each UPDATE ignores its own failure.
                                    try (ResultSet rs = stmtPkg.executeQuery(
                                            "SELECT id, tipo, cantidad FROM precio_compra " +
                                                    "WHERE (tipo IN ('PQUETE', 'PQTE', 'PAQUETE', 'PAQ') OR tipo LIKE 'PRESENTACION/%') " +
                                                    "AND cantidad > 1")) {
                                        while (rs.next()) {
                                            long id = rs.getLong("id");
                                            float cant = rs.getFloat("cantidad");
                                            compraUpdateStatements.add("UPDATE precio_compra SET tipo = 'PAQUETE/" +
                                                    (cant == (long) cant ? String.format("%d", (long) cant) : String.format("%s", cant)) +
                                                    "' WHERE id = " + id);
                                        }
                                    }
                                    for (String update : compraUpdateStatements) {
                                        try (Statement updateStmt = connection.createStatement()) {
                                            updateStmt.executeUpdate(update);
                                        } catch (Exception e) {}
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // Set even when the steps above failed, so neither the indexes nor the
                            // rewrite run again for this object.
                            indexesCreated = true;
                        }
                    }
                }

                // Outside a transaction the caller owns the wrapped connection, and its close()
                // gives the connection back to the pool.
                return SqlLogger.wrapConnection(connection);
            } catch (SQLException e) {
                // In quiet mode the failure becomes an IllegalStateException. Otherwise the user
                // is asked whether to reconnect. Yes re-runs the backend setup and loops to borrow
                // again; no shows a message, calls exitApplication and returns null.
                log.error("Error al obtener conexión: " + e.getMessage(), e);
                if (isQuiet()) {
                    throw new IllegalStateException("No se pudo obtener conexión a la base de datos.", e);
                }
                boolean intentar = !isQuiet() && new ConfirmDialog(null, "BASE DE DATOS NO ENCONTRADA",
                    "INTENTAR RECONECTAR?", icon).getResult() == JOptionPane.YES_OPTION;
                // The backend is chosen from the IS_MULTICAJA setting, as in the constructor, not
                // from isMariaDb().
                if (intentar) {
                    if (!AppSetting.IS_MULTICAJA.getBoolean()) {
                        initSqlite();
                    } else {
                        initMariaDb();
                    }
                    intento = 0;
                } else {
                    JOptionPane.showMessageDialog(null, "BASE DE DATOS NO ENCONTRADA. EL PROGRAMA SE CERRARÁ");
                    AppUtils.exitApplication(0);
                    return null;
                }
            }
        }
    }

    /**
     * Verdadero si este hilo tiene una transacción activa con su propia
     * conexión JDBC.
     */
    public final boolean isInTransaction() {
        // True from a successful beginTransaction until commitTransaction or rollbackTransaction
        // clears the thread-local.
        return transactionConnection.get() != null;
    }

    /**
     * Gives the same answer as isInTransaction.
     */
    public final boolean inTransaction() { return isInTransaction(); }

    /**
     * Inicia una transacción con una conexión dedicada a este hilo
     * ({@code autoCommit=false}). Con SQLite se mantiene además un lock global
     * hasta el commit o rollback; con MySQL/MariaDB no se toma lock.
     */
    @SneakyThrows
    public final void beginTransaction() {
        // One transaction per thread; nesting is refused. @SneakyThrows lets the checked
        // SQLException leave without a throws clause.
        if (transactionConnection.get() != null) {
            throw new SQLException("Ya existe una transacción activa en este hilo.");
        }
        if (pool == null) {
            throw new SQLException("El pool de conexiones no está inicializado.");
        }
        // SQLite: un lock global serializa las transacciones entre hilos.
        // MySQL/MariaDB: cada hilo abre su conexión del pool sin lock.
        boolean acquiredLock = !isMariaDb();
        if (acquiredLock) {
            transactionLock.lock();
        }
        try {
            // The thread-locals are set only after both calls succeed. If either throws, the lock
            // taken above is released and the exception is rethrown.
            Connection conn = pool.getConnection();
            conn.setAutoCommit(false);
            transactionConnection.set(conn);
            lockHeld.set(acquiredLock);
        } catch (SQLException | RuntimeException ex) {
            if (acquiredLock) {
                transactionLock.unlock();
            }
            throw ex;
        }
    }

    /** Hace commit. Cierra la transacción y la conexión dedicada al hilo. */
    @SneakyThrows
    public final void commitTransaction() {
        // If commit throws, releaseConnection still runs: the thread-local is cleared and the lock
        // released before the exception propagates. A following rollbackTransaction then returns
        // at once, because no connection is recorded any more.
        Connection conn = transactionConnection.get();
        if (conn == null) return;
        try {
            conn.commit();
        } finally {
            releaseConnection(conn);
        }
    }

    /** Hace rollback. Cierra la transacción y la conexión dedicada al hilo. */
    public final void rollbackTransaction() {
        // Never throws: rollback and release failures are only logged. With no open transaction it
        // does nothing, so it fits in a finally block.
        Connection conn = transactionConnection.get();
        if (conn == null) return;
        try {
            conn.rollback();
        } catch (SQLException e) {
            logException("Error al hacer rollback de la transacción.", e);
        } finally {
            try {
                releaseConnection(conn);
            } catch (SQLException e) {
                logException("Error al cerrar la conexión tras rollback.", e);
            }
        }
    }

    /**
     * Restores autocommit, closes the connection (handing it back to Hikari) and clears the
     * per-thread state. The nested finally blocks remove the thread-locals and release the lock
     * even when setAutoCommit or close throws. Without that, the thread would keep a dead
     * connection and other threads would wait forever in beginTransaction.
     */
    private void releaseConnection(Connection conn) throws SQLException {
        boolean hadLock = Boolean.TRUE.equals(lockHeld.get());
        try {
            conn.setAutoCommit(true);
        } finally {
            try {
                conn.close();
            } finally {
                transactionConnection.remove();
                lockHeld.remove();
                // Checking that this thread holds the lock avoids an IllegalMonitorStateException
                // from unlock.
                if (hadLock && transactionLock.isHeldByCurrentThread()) {
                    transactionLock.unlock();
                }
            }
        }
    }

    /**
     * Runs an unparameterised update and returns the first generated key, or 0. The value is a
     * key, not a row count. Outside a transaction an error is logged and 0 returned; inside one an
     * IllegalStateException is thrown so the caller can roll back.
     */
    public final int executeStatement(String query) {
        int generatedId = 0;
        Connection connection = getInstance().openConnection(0);
        if (connection == null) {
            log.error("ejecutarConsulta: conexión nula (pool no inicializado)");
            return 0;
        }
        // Inside a transaction the connection is the proxy, so this close does nothing and the
        // transaction stays open.
        try (Connection conn = connection) {
            DatabaseConnectionManager.logQuery(query, (Object[]) null);
            try (Statement stm = conn.createStatement()) {
                stm.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
                try (ResultSet rsKeys = stm.getGeneratedKeys()) {
                    if (rsKeys.next()) generatedId = rsKeys.getInt(1);
                }
                // Fallback: sqlite-jdbc en algunos entornos no devuelve la clave por getGeneratedKeys.
                if (generatedId <= 0 && isInsertStatement(query)) generatedId = lastInsertId(conn);
            }
        } catch (SQLException e) {
            logMessage("Error ejecutando : \n" + query + "\n" + e.getMessage());
            // By the time the SQLException is caught, try-with-resources has already closed the
            // connection. Inside a transaction that close did nothing, so the caller still holds
            // an open transaction to roll back.
            if (isInTransaction()) {
                throw new IllegalStateException("Error ejecutando operación en la transacción", e);
            }
        }
        return generatedId;
    }

    /**
     * Versión parametrizada de executeStatement: los placeholders '?' se rellenan
     * en orden con setObject(idx, value).
     * Devuelve el id generado o 0 si no fue insert/error.
     */
    public final int executePrepared(String sql, Object... params) {
        // Same contract as executeStatement, with each params element bound in order by setObject.
        // Example: executePrepared("DELETE FROM zona WHERE id = ?", 3) binds 3 to the first '?'.
        // Called with no parameters, the varargs array is empty and nothing is bound.
        int generatedId = 0;
        Connection connection = getInstance().openConnection(0);
        if (connection == null) {
            log.error("ejecutarConsulta(Prepared): conexión nula (pool no inicializado)");
            return 0;
        }
        try (Connection conn = connection) {
            DatabaseConnectionManager.logQuery(sql, params);
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) generatedId = rs.getInt(1);
                }
                // Fallback para sqlite-jdbc en entornos donde getGeneratedKeys()
                // no llena el ResultSet con el último id del INSERT.
                if (generatedId <= 0 && isInsertStatement(sql)) generatedId = lastInsertId(conn);
            }
        } catch (SQLException e) {
            logException("Error ejecutando: \n" + sql + "\n" + e.getMessage(), e);
            if (isInTransaction()) {
                throw new IllegalStateException("Error ejecutando operación en la transacción", e);
            }
        }
        return generatedId;
    }

    /**
     * Trims and uppercases before the prefix check, so "  insert into ..." counts. Statements that
     * insert without starting with INSERT, such as REPLACE or WITH ... INSERT, do not trigger the
     * lastInsertId fallback.
     */
    private static boolean isInsertStatement(String sql) {
        if (sql == null) return false;
        String head = sql.trim().toUpperCase();
        return head.startsWith("INSERT");
    }

    /**
     * Detecta si el pool actual apunta a MariaDB/MySQL (true) o SQLite (false).
     * Se basa en la JDBC URL y en el driver del DataSource Hikari.
     */
    public final boolean isMariaDb() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return false;
        }
        try {
            if (pool != null) {
                String url = pool.getJdbcUrl();
                if (url != null) {
                    String lower = url.toLowerCase();
                    if (lower.startsWith("jdbc:mariadb:") || lower.startsWith("jdbc:mysql:")) return true;
                    if (lower.startsWith("jdbc:sqlite:")) return false;
                }
                String driver = pool.getDriverClassName();
                if (driver != null) {
                    String dl = driver.toLowerCase();
                    if (dl.contains("mariadb") || dl.contains("mysql")) return true;
                    if (dl.contains("sqlite")) return false;
                }
            }
        } catch (Exception e) {
            // ignore y usar fallback
        }
        // Fallback: leer IS_MULTICAJA si el pool aun no esta listo
        return AppSetting.IS_MULTICAJA.getBoolean();
    }

    /**
     * Obtiene el último ID generado usando la sintaxis SQL correcta según el tipo de base de datos.
     */
    private int lastInsertId(Connection connection) {
        // Both functions report the last insert made on the same connection, which is why the
        // connection that ran the INSERT is passed in; a freshly borrowed connection would not see
        // it. Failures give 0.
        if (connection == null) return 0;
        String sql = isMariaDb() ? "SELECT LAST_INSERT_ID()" : "SELECT last_insert_rowid()";
        DatabaseConnectionManager.logQuery(sql, (Object[]) null);
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            log.debug("No se pudo obtener el último ID generado", e);
        }
        return 0;
    }
    
    /**
     * Returns false both when the column is missing and when no connection is available, so the
     * result cannot tell the two cases apart.
     */
    public final boolean columnExists(String tabla, String columna) {
        Connection conn = getInstance().openConnection(0);
        if (conn == null) {
            // Pool no inicializado: responder false.
            return false;
        }
        try (Connection c = conn) {
            return columnExists(conn, tabla, columna);
        } catch (SQLException e) {
            logMessage("Error ejecutando : \n" + e + "\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Same contract as columnExists: false covers both a missing table and no connection.
     */
    public final boolean tableExists(String tabla) {
        Connection conn = getInstance().openConnection(0);
        if (conn == null) {
            return false;
        }
        try (Connection c = conn) {
            return tableExists(conn, tabla);
        } catch (SQLException e) {
            logMessage("Error ejecutando : \n" + e + "\n" + e.getMessage());
            return false;
        }
    }

    /**
     * On MariaDB it searches information_schema for the current schema given by DATABASE(). On
     * SQLite it searches sqlite_master for type 'table', so views do not count. Any SQLException
     * gives false, which makes addColumn skip the table.
     */
    private boolean tableExists(Connection conn, String tabla) {
        if (conn == null || tabla == null || tabla.isEmpty()) return false;
        boolean isMariaDb = isMariaDb();
        try {
            if (isMariaDb) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
                    ps.setString(1, tabla);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() && rs.getInt(1) > 0;
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?")) {
                ps.setString(1, tabla);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }
    
    private boolean columnExists(Connection conn, String tabla, String columna) {
        if (conn == null || tabla == null || columna == null) return false;
        boolean isMariaDb = isMariaDb();
        try {
            if (isMariaDb) {
                try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                    ps.setString(1, tabla);
                    ps.setString(2, columna);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() && rs.getInt(1) > 0;
                    }
                }
            }
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery("PRAGMA table_info(" + tabla + ")")) {
                    while (rs.next()) {
                        if (columna.equalsIgnoreCase(rs.getString("name"))) return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            log.warn("columnExists error [{}.{}]: {}", tabla, columna, e.getMessage());
            return false;
        }
    }

    /**
     * Agrega una columna solo si la tabla existe y la columna no. La cláusula AFTER
     * solo se usa en MariaDB y si la columna de referencia existe; si falla, se
     * reintenta sin ella.
     */
    private void addColumn(Connection conn, String tabla, String nombreCol, String definicion, String after) {
        // Example on MariaDB: addColumn(conn, "venta", "status_ruta", "VARCHAR(50) DEFAULT
        // 'ENTREGADO'", "is_ruta") with is_ruta present runs "ALTER TABLE venta ADD COLUMN
        // status_ruta VARCHAR(50) DEFAULT 'ENTREGADO' AFTER is_ruta". On SQLite, whose ALTER TABLE
        // has no AFTER, the same call leaves out the clause and appends the column. A missing
        // table or an existing column makes the call do nothing.
        if (conn == null) return;
        if (!tableExists(conn, tabla) || columnExists(conn, tabla, nombreCol)) return;
        boolean isMariaDb = isMariaDb();
        String afterClause = (isMariaDb && after != null && columnExists(conn, tabla, after)) ? " AFTER " + after : "";
        String sql = "ALTER TABLE " + tabla + " ADD COLUMN " + nombreCol + " " + definicion + afterClause;
        try (Statement st = conn.createStatement()) {
            DatabaseConnectionManager.logQuery(sql, (Object[]) null);
            st.executeUpdate(sql);
            log.info("Columna agregada en " + tabla + ": " + nombreCol);
        } catch (SQLException e) {
            // The retry without AFTER happens only when AFTER was used; a plain ADD COLUMN that
            // fails is logged once.
            if (afterClause.isEmpty() == false) {
                sql = "ALTER TABLE " + tabla + " ADD COLUMN " + nombreCol + " " + definicion;
                try (Statement st = conn.createStatement()) {
                    DatabaseConnectionManager.logQuery(sql, (Object[]) null);
                    st.executeUpdate(sql);
                    log.info("Columna agregada (fallback sin AFTER) en " + tabla + ": " + nombreCol);
                } catch (SQLException e2) {
                    log.warn("No se pudo agregar columna {} en {}: {}", nombreCol, tabla, e2.getMessage());
                }
                return;
            }
            log.warn("No se pudo agregar columna {} en {}: {}", nombreCol, tabla, e.getMessage());
        }
    }

    /**
     * Adds the cliente columns in chained order; on MariaDB each is placed after the previous one,
     * starting after id. Does nothing when the table is missing.
     */
    private void migrateClienteColumns(Connection conn) {
        if (conn == null || !tableExists(conn, "cliente")) return;
        String tabla = "cliente";
        String[][] cols = {
            {"id_zona", "INTEGER NOT NULL DEFAULT 1", "id"},
            {"is_online", "INTEGER DEFAULT 0", "saldo"},
            {"id_online", "INTEGER DEFAULT 0", "is_online"},
            {"direccion", "VARCHAR(200) DEFAULT ''", "id_online"},
            {"comentario", "VARCHAR(200) DEFAULT ''", "direccion"},
            {"visible", "INTEGER DEFAULT 1", "comentario"},
            {"puntos", "REAL DEFAULT 0", "visible"},
            {"habilitar_puntos", "INTEGER DEFAULT 0", "puntos"},
            {"limite_credito", "REAL DEFAULT 0", "habilitar_puntos"},
            {"limite_credito_ilimitado", "INTEGER DEFAULT 1", "limite_credito"},
            {"rfc", "VARCHAR(15) DEFAULT 'XAXX010101000'", "limite_credito_ilimitado"},
            {"razon_social", "VARCHAR(250) DEFAULT ''", "rfc"},
            {"regimen_fiscal", "VARCHAR(10) DEFAULT '616'", "razon_social"},
            {"codigo_postal_fiscal", "VARCHAR(10) DEFAULT ''", "regimen_fiscal"},
            {"uso_cfdi", "VARCHAR(10) DEFAULT 'S01'", "codigo_postal_fiscal"},
            {"email_facturacion", "VARCHAR(100) DEFAULT ''", "uso_cfdi"}
        };
        for (String[] col : cols) {
            addColumn(conn, tabla, col[0], col[1], col[2]);
        }
    }
    
    /**
     * Non-unique form of createIndex.
     */
    private void createIndex(Connection conn, String indexName, String tabla, String columnas) {
        createIndex(conn, indexName, tabla, columnas, false);
    }

    /**
     * Looks for the index name among this table's indexes via DatabaseMetaData.getIndexInfo,
     * ignoring case, and runs CREATE [UNIQUE] INDEX only when it is absent. Only the name is
     * compared, so an existing index with that name but other columns is kept. Any SQLException,
     * such as a missing table or duplicate values for a unique index, is logged at debug and
     * startup goes on.
     */
    private void createIndex(Connection conn, String indexName, String tabla, String columnas, boolean unique) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getIndexInfo(null, null, tabla, false, false)) {
                while (rs.next()) {
                    String existingIdx = rs.getString("INDEX_NAME");
                    if (existingIdx != null && existingIdx.equalsIgnoreCase(indexName)) {
                        return; // El índice ya existe con ese nombre
                    }
                }
            }
            String prefix = unique ? "CREATE UNIQUE INDEX " : "CREATE INDEX ";
            String ddl = prefix + indexName + " ON " + tabla + " (" + columnas + ")";
            try (Statement stmt = conn.createStatement()) {
                DatabaseConnectionManager.logQuery(ddl, (Object[]) null);
                stmt.executeUpdate(ddl);
            }
        } catch (SQLException e) {
            // Si falla (ej. duplicados en columnas únicas), no se interrumpe el arranque
            log.debug((unique ? "Índice único omitido " : "Índice omitido ") + indexName + ": " + e.getMessage());
        }
    }
    
    /**
     * Static helper returning column names in metadata order; JDBC orders getColumns rows by
     * ORDINAL_POSITION within a table. An empty list comes back when no connection is available or
     * on error.
     */
    public static ArrayList<String> getColumnNames(String table) {
        ArrayList<String> resultado = new ArrayList<>();
        Connection conn = getInstance().openConnection(0);
        if (conn == null) {
            return resultado; // resultado vacío
        }
        try (Connection c = conn) {
            DatabaseMetaData dbmd = c.getMetaData();
            ResultSet resultSet = dbmd.getColumns(null, null, table, null);
            while (resultSet.next()) {
                resultado.add(resultSet.getString("COLUMN_NAME"));
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("Error ejecutando : \n" + e + "\n" + e.getMessage());
        }
        return resultado;
    }
    
    /**
     * Writes nothing unless AppUtils.sqlLogging is on. When it is on, bound values are printed
     * with Arrays.toString beside the SQL.
     */
    private static void logQuery(String sql, Object... params) {
        if (!AppUtils.sqlLogging) return;
        if (params != null && params.length > 0) {
            log.info("CONSULTA EJECUTADA: {} | params={}", sql, Arrays.toString(params));
        } else {
            log.info("CONSULTA EJECUTADA: {}", sql);
        }
    }

    /**
     * Expects the query to return every column read below by name. A missing column throws an
     * SQLException, which is logged, and the rows built so far are returned. The id_cliente,
     * id_empleado and id_medico values are looked up in RecordCache, UserCache and ProfileCache;
     * getInt gives 0 for a SQL NULL id.
     */
    public final ArrayList<Sale> queryPayments(String sql) {
        ArrayList<Sale> resultado = new ArrayList<>();
        Connection conn = getInstance().openConnection(0);
        if (conn == null) return resultado;
        try (Connection c = conn) {
            try (Statement st = conn.createStatement()) {
                logQuery(sql);
                try (ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        int idCaja = rs.getInt("id_caja");
                        var cliente = RecordCache.getById(rs.getInt("id_cliente"));
                        var empleado = UserCache.getById(rs.getInt("id_empleado"));
                        var medico = ProfileCache.getById(rs.getInt("id_medico"));
                        String fecha = rs.getString("fecha");
                        float montoPagado = rs.getFloat("monto_pagado");
                        float totalPagar = rs.getFloat("total_pagar");
                        String estado = rs.getString("estado");
                        String tipo = rs.getString("tipo");
                        String comentario = rs.getString("comentario");
                        float pendiente = rs.getFloat("pendiente");
                        String formaPago = rs.getString("forma_pago");
                        boolean isEnvasePendiente = rs.getBoolean("is_envase_pendiente");
                        boolean isRuta = rs.getBoolean("is_ruta");
                        String statusRuta = rs.getString("status_ruta");
                        boolean isApp = rs.getBoolean("is_app");
                        Sale v = new Sale(id, idCaja, cliente, empleado, medico, fecha, montoPagado, totalPagar, estado, tipo, comentario, pendiente, formaPago, isEnvasePendiente, isRuta, statusRuta, isApp);
                        resultado.add(v);
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA : \n " + sql + "\n" + e.getMessage());
        }
        return resultado;
    }

    /**
     * Returns each row as a String[] of getString values in column order; SQL NULL stays null.
     * Errors are logged, and the rows read so far are returned.
     */
    public final ArrayList<String[]> queryRows(String sql) {
        ArrayList<String[]> resultado = new ArrayList<>();
        Connection conn = getInstance().openConnection(0);
        if (conn == null) {
            return resultado; // Retornar lista vacía si no hay conexión
        }
        try (Connection c = conn) {
            try (Statement st = conn.createStatement()) {
                logQuery(sql);
                try (ResultSet rs = st.executeQuery(sql)) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int cols = meta.getColumnCount();
                    while (rs.next()) {
                        String[] row = new String[cols];
                        for (int i = 0; i < cols; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        resultado.add(row);
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA : \n " + sql + "\n" + e.getMessage());
        }
        return resultado;
    }

    /**
     * Ejecuta la consulta con PreparedStatement, rellenando los '?' con los parámetros.
     * Si no hay parámetros se ejecuta el SQL tal cual.
     */
    public final ArrayList<String[]> queryRowsWithParams(String sql, List<String> params) {
        // Non-empty params are bound in order as strings with setString. With null or empty params
        // the SQL runs unparameterised, so a '?' left in it makes the query fail and an empty list
        // is returned.
        ArrayList<String[]> resultado = new ArrayList<>();
        Connection conn = openConnection(0);
        if (conn == null) return resultado;
        try (Connection c = conn) {
            if (params == null || params.isEmpty()) {
                try (Statement st = conn.createStatement()) {
                    logQuery(sql);
                    try (ResultSet rs = st.executeQuery(sql)) {
                        readRows(rs, resultado);
                    }
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (int i = 0; i < params.size(); i++) {
                        ps.setString(i + 1, params.get(i));
                    }
                    logQuery(sql, params.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        readRows(rs, resultado);
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA: \n " + sql + "\n" + e.getMessage());
        }
        return resultado;
    }

    /**
     * Shared by queryRowsWithParams; builds rows in the same format as queryRows.
     */
    private static void readRows(ResultSet rs, ArrayList<String[]> resultado) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();
        while (rs.next()) {
            String[] row = new String[cols];
            for (int i = 0; i < cols; i++) {
                row[i] = rs.getString(i + 1);
            }
            resultado.add(row);
        }
    }

    /**
     * Devuelve todas las filas de la tabla como ArrayList<String[]>.
     */
    public final ArrayList<String[]> selectAll(String tabla) {
        // The table name is concatenated unchanged into SELECT *.
        ArrayList<String[]> resultado = new ArrayList<>();
        String sql = "SELECT * FROM " + tabla;
        Connection conn = getInstance().openConnection(0);
        if (conn == null) return resultado;
        try (Connection c = conn) {
            try (Statement st = conn.createStatement()) {
                logQuery(sql);
                try (ResultSet rs = st.executeQuery(sql)) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int cols = meta.getColumnCount();
                    while (rs.next()) {
                        String[] row = new String[cols];
                        for (int i = 0; i < cols; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        resultado.add(row);
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA : \n " + sql + "\n" + e.getMessage());
        }
        return resultado;
    }

    /**
     * Consulta con columnas y where explícitos.
     * Delega en queryRows.
     */
    public final ArrayList<String[]> selectWhere(String tabla, String columnas, String where) {
        // Example: selectWhere("producto", "id, descripcion", "visible = 1") runs SELECT id,
        // descripcion FROM producto WHERE visible = 1. An empty column list becomes *, and a null
        // or blank where adds no WHERE clause.
        String selectCols = columnas.isEmpty() ? "*" : columnas;
        String sql = "SELECT " + selectCols + " FROM " + tabla;
        if (where != null && !where.trim().isEmpty()) sql += " WHERE " + where;
        return queryRows(sql);
    }

    /**
     * Consulta por columna usando PreparedStatement para el valor
     * y retorna ArrayList<String[]> directamente
     */
    public final ArrayList<String[]> selectByColumn(String tabla, String columna, String valor) {
        // Only the value is bound, as a string; the table and column names are concatenated into
        // the SQL.
        ArrayList<String[]> resultado = new ArrayList<>();
        String sql = "SELECT * FROM " + tabla + " WHERE " + columna + " = ?";

        Connection conn = getInstance().openConnection(0);
        if (conn == null) return resultado;

        try (Connection c = conn;
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, valor);
            logQuery(sql, valor);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                int cols = meta.getColumnCount();

                while (rs.next()) {
                    String[] row = new String[cols];
                    for (int i = 0; i < cols; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    resultado.add(row);
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("Error en consulta: " + sql + "\n" + e.getMessage());
        }

        return resultado;
    }    

    /**
     * Ejecuta el INSERT que genera el objeto de modelo indicado
     */
    public final int executeOperation(EntidadBase o) {
        // The SQL text comes from the entity's toInsertSql(). The result is the generated id, or 0
        // on a failure outside a transaction.
        return executeStatement(o.toInsertSql());
    }

    public final int deleteWhere(String tabla, String columna, String valor) {
        String query = "DELETE FROM " + tabla + " WHERE " + columna + " = ?";
        // The result is the generated-key value that executePrepared reports, not the number of
        // rows removed.
        return executePrepared(query, valor);
    }    

    /**
     * Wraps the caller's query in a derived table and counts its rows. Example: "SELECT id FROM
     * venta WHERE estado='PAGADA'" becomes SELECT COUNT(*) FROM (SELECT id FROM venta WHERE
     * estado='PAGADA') AS conteo. sql must not end with a semicolon, or the wrapper is not valid
     * SQL. Errors give 0.
     */
    public final int countRows(String sql) {
        // MariaDB/MySQL exigen alias en la subconsulta; SQLite también lo acepta.
        String query = "SELECT COUNT(*) FROM (" + sql + ") AS conteo";
        Connection conn = getInstance().openConnection(0);
        if (conn == null) return 0;
        try (Connection c = conn) {
            logQuery(query);
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery(query)) {
                    if (rs.next()) {
                        int valor = rs.getInt(1);
                        return rs.wasNull() ? 0 : valor;
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA : \n " + query + "\n" + e.getMessage());
        }

        return 0;
    }

    public final int maxId(String tabla) {
        String sql = "SELECT MAX(id) AS ultimo_id FROM " + tabla;
        Connection conn = getInstance().openConnection(0);
        if (conn == null) return 0;
        try (Connection c = conn) {
            logQuery(sql);
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                if (rs.next()) {
                    int valor = rs.getInt(1);
                    // MAX(id) is NULL on an empty table; getInt then gives 0 and wasNull confirms
                    // it, so an empty table returns 0 and a table whose largest id is 41 returns
                    // 41.
                    return rs.wasNull() ? 0 : valor;
                }
            }
        } catch (SQLException | NullPointerException e) {
            logMessage("\n\t ERROR EJECUTANDO CONSULTA : \n " + sql + "\n" + e.getMessage());
        }

        return 0;
    }

    // callers' names for the last id of a table (the highest id)
    public final int getLastId(String tabla) { return maxId(tabla); }
    /**
     * Returns the maxId value unchanged; for a table whose highest id is 41 this gives 41.
     */
    public final int nextSequence(String tabla) { return maxId(tabla); }
    
    /**Gracefully closes the database connection pool.
     * Should be called during application shutdown.*/
    public final void closePool() {
        if (pool != null) {
            try {
                if (!isMariaDb()) {
                    try (Connection conn = pool.getConnection();
                         Statement stmt = conn != null ? conn.createStatement() : null) {
                        if (stmt != null) stmt.execute("PRAGMA wal_checkpoint(TRUNCATE);");
                    } catch (Exception e) {
                        log.warn("No se pudo ejecutar wal_checkpoint al cerrar conexion: " + e.getMessage());
                    }
                }
                pool.close();
                log.info("Database connection pool closed.");
            } catch (Exception e) {
                log.error("Error closing database connection pool", e);
            } finally {
                pool = null;
            }
        }
    }
}
