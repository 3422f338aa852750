/*
 * Keeps the local SQL tables for PPPoE clients, hotspot vouchers, payment logs and key-value
 * settings, reached through one lazily created instance. Construction creates the tables, then
 * copies router settings from a properties file into system_config when no host is stored yet.
 * Each method opens its own connection from the shared connection manager and closes it in a
 * try-with-resources block. Upserts use ON DUPLICATE KEY UPDATE for the multicaja server or ON
 * CONFLICT for SQLite. Router settings are written as MIKROTIK_* keys in one transaction and read
 * back into a MikrotikConfig with defaults filled in.
 */
package mikrotik.api.store;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import conexion.DatabaseConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local database tables for MikroTik management and system settings.
 */
public class LocalDatabase {

    private static final Logger LOG = LogManager.getLogger(LocalDatabase.class);
    /**
     * Null until the first successful getInstance call; a constructor failure leaves it null, so a
     * later call tries again.
     */
    private static volatile LocalDatabase instance;

    private LocalDatabase() {
        boolean multicaja = AppSetting.IS_MULTICAJA.getBoolean();
        // Auto-increment syntax differs between the multicaja server and the local SQLite database
        String idDef = multicaja
                ? "INT AUTO_INCREMENT PRIMARY KEY"
                : "INTEGER PRIMARY KEY AUTOINCREMENT";
        // All tables are created on one connection, and any failure, including one in the
        // migration, reaches the getInstance caller as an IllegalStateException.
        try (Connection c = openConnection();
             Statement st = c.createStatement()) {
            // username is UNIQUE here and in fichas, and the upserts in savePppoeClient and
            // saveFicha rely on this to update a row instead of failing on a repeated name.
            st.execute("CREATE TABLE IF NOT EXISTS pppoe_clients ("
                    + "id " + idDef + ", "
                    + "username VARCHAR(100) UNIQUE, "
                    + "password VARCHAR(100), "
                    + "profile VARCHAR(100), "
                    + "remote_ip VARCHAR(50), "
                    + "status VARCHAR(30) DEFAULT 'ACTIVO', "
                    + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)");
            st.execute("CREATE TABLE IF NOT EXISTS fichas ("
                    + "id " + idDef + ", "
                    + "username VARCHAR(100) UNIQUE, "
                    + "password VARCHAR(100), "
                    + "profile VARCHAR(100), "
                    + "precio DOUBLE, "
                    + "batch_id VARCHAR(50), "
                    + "salida VARCHAR(50), "
                    + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)");
            st.execute("CREATE TABLE IF NOT EXISTS payment_logs ("
                    + "id " + idDef + ", "
                    + "transaction_id VARCHAR(100), "
                    + "username VARCHAR(100), "
                    + "monto DOUBLE, "
                    + "gateway VARCHAR(50), "
                    + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)");
            // config_key is the primary key, which lets saveConfig overwrite a single row per key.
            st.execute("CREATE TABLE IF NOT EXISTS system_config ("
                    + "config_key VARCHAR(100) PRIMARY KEY, "
                    + "config_value TEXT)");
            // Runs on every construction, so router settings are read only from system_config
            // rows.
            st.execute("DROP TABLE IF EXISTS mikrotik_config");
            LOG.info("LocalDatabase: Tablas de MikroTik verificadas/inicializadas en el pool principal.");
            // Must run after the tables exist, because it reads and writes system_config.
            migrateFromProperties();
        } catch (Exception e) {
            throw new IllegalStateException("Error al inicializar tablas en LocalDatabase", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance and create the tables
     * once.
     */
    public static synchronized LocalDatabase getInstance() {
        if (instance == null) {
            instance = new LocalDatabase();
        }
        return instance;
    }

    /**
     * Turns a null connection into an SQLException, so callers report it through their usual
     * IllegalStateException wrapping.
     */
    private static Connection openConnection() throws SQLException {
        Connection c = DatabaseConnectionManager.getInstance().getConnection();
        if (c == null) {
            throw new SQLException("No se pudo obtener conexión del pool principal de base de datos.");
        }
        return c;
    }

    public final void savePppoeClient(String username, String password, String profile, String remoteIp) {
        boolean multicaja = AppSetting.IS_MULTICAJA.getBoolean();
        // New clients start as ACTIVO. On a repeated username only password, profile and remote_ip
        // change, so the existing status and created_at are kept.
        String sql = multicaja
                ? "INSERT INTO pppoe_clients (username, password, profile, remote_ip, status) VALUES (?, ?, ?, ?, 'ACTIVO') ON DUPLICATE KEY UPDATE password=VALUES(password), profile=VALUES(profile), remote_ip=VALUES(remote_ip)"
                : "INSERT INTO pppoe_clients (username, password, profile, remote_ip, status) VALUES (?, ?, ?, ?, 'ACTIVO') ON CONFLICT(username) DO UPDATE SET password=excluded.password, profile=excluded.profile, remote_ip=excluded.remote_ip";
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, username);
            ps.setString(2, password);
            ps.setString(3, profile);
            ps.setString(4, remoteIp);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Error saving PPPoE client", e);
        }
    }

    /**
     * An unknown username updates no rows and raises no error. The status is stored as given, and
     * the daily report counts a client only when it equals activo, ignoring case.
     */
    public final void updatePppoeStatus(String username, String status) {
        String sql = "UPDATE pppoe_clients SET status = ? WHERE username = ?";
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, username);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Error updating PPPoE status", e);
        }
    }

    /**
     * Returns rows newest first by created_at, each as a map from column name to text; an empty
     * table gives an empty list.
     */
    public final List<Map<String, String>> listPppoeClients() {
        List<Map<String, String>> res = new ArrayList<>();
        String sql = "SELECT * FROM pppoe_clients ORDER BY created_at DESC";
        try (Connection c = openConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, String> m = new HashMap<>();
                m.put("id", String.valueOf(rs.getInt("id")));
                m.put("username", rs.getString("username"));
                m.put("password", rs.getString("password"));
                m.put("profile", rs.getString("profile"));
                m.put("remote_ip", rs.getString("remote_ip"));
                m.put("status", rs.getString("status"));
                m.put("created_at", rs.getString("created_at"));
                res.add(m);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Error fetching PPPoE clients", e);
        }
        return res;
    }

    public final void saveFicha(String username, String password, String profile, double precio, String batchId, String salida) {
        boolean multicaja = AppSetting.IS_MULTICAJA.getBoolean();
        // On a repeated username every column except username and created_at is replaced, so a
        // re-saved voucher keeps its first creation time for the daily report.
        String sql = multicaja
                ? "INSERT INTO fichas (username, password, profile, precio, batch_id, salida) VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE password=VALUES(password), profile=VALUES(profile), precio=VALUES(precio), batch_id=VALUES(batch_id), salida=VALUES(salida)"
                : "INSERT INTO fichas (username, password, profile, precio, batch_id, salida) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(username) DO UPDATE SET password=excluded.password, profile=excluded.profile, precio=excluded.precio, batch_id=excluded.batch_id, salida=excluded.salida";
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, username);
            ps.setString(2, password);
            ps.setString(3, profile);
            ps.setDouble(4, precio);
            ps.setString(5, batchId);
            ps.setString(6, salida);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Error saving ficha", e);
        }
    }

    /**
     * Same order and shape as listPppoeClients. precio goes through getDouble, so a NULL price
     * becomes the text 0.0.
     */
    public final List<Map<String, String>> listFichas() {
        List<Map<String, String>> res = new ArrayList<>();
        String sql = "SELECT * FROM fichas ORDER BY created_at DESC";
        try (Connection c = openConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, String> m = new HashMap<>();
                m.put("id", String.valueOf(rs.getInt("id")));
                m.put("username", rs.getString("username"));
                m.put("password", rs.getString("password"));
                m.put("profile", rs.getString("profile"));
                m.put("precio", String.valueOf(rs.getDouble("precio")));
                m.put("batch_id", rs.getString("batch_id"));
                m.put("salida", rs.getString("salida"));
                m.put("created_at", rs.getString("created_at"));
                res.add(m);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Error fetching fichas", e);
        }
        return res;
    }

    /**
     * The default is returned only when no row has the key; a row holding an empty value is
     * returned as stored.
     */
    public final String getConfig(String key, String defaultValue) {
        String sql = "SELECT config_value FROM system_config WHERE config_key = ?";
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("config_value");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Error getting config", e);
        }
        return defaultValue;
    }

    /**
     * When host or user is blank, a migration from the properties file is tried and the settings
     * are read again. The migration does nothing while a host is stored, so a stored host with a
     * blank user still comes back incomplete.
     */
    public final MikrotikConfig loadConfig() {
        MikrotikConfig cfg = readConfig();
        if (cfg.isComplete()) {
            return cfg;
        }

        migrateFromProperties();
        return readConfig();
    }

    /**
     * Used by the migration, which has no extra settings to store.
     */
    private void saveConfig(MikrotikConfig cfg) {
        saveConfig(cfg, Map.of());
    }

/**
 * Guarda configuración remota en system_config.
 *
 * @param cfg Parámetros MikroTik.
 * @param settings Otros ajustes a guardar.
 */
    public final void saveConfig(MikrotikConfig cfg, Map<String, String> settings) {
        if (cfg == null) {
            throw new IllegalArgumentException("La configuración es obligatoria");
        }

        boolean multicaja = AppSetting.IS_MULTICAJA.getBoolean();
        String sql = multicaja
                ? "INSERT INTO system_config (config_key, config_value) VALUES (?, ?) "
                        + "ON DUPLICATE KEY UPDATE config_value=VALUES(config_value)"
                : "INSERT INTO system_config (config_key, config_value) VALUES (?, ?) "
                        + "ON CONFLICT(config_key) DO UPDATE SET config_value=excluded.config_value";

        try (Connection c = openConnection()) {
            // The connection's auto-commit mode is saved so the finally block can restore it after
            // the transaction.
            boolean autoCommit = c.getAutoCommit();
            try {
                c.setAutoCommit(false);
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    // Defaults are applied on write: null strings become empty, a port of zero or
                    // less is stored as 80, and the method is reduced to SOCKET or REST. Example:
                    // port -1 with method socket is stored as 80 and SOCKET.
                    String[][] values = {
                        {"MIKROTIK_HOST", nullToEmpty(cfg.host)},
                        {"MIKROTIK_PORT", String.valueOf(cfg.port > 0 ? cfg.port : 80)},
                        {"MIKROTIK_USER", nullToEmpty(cfg.user)},
                        {"MIKROTIK_PASSWORD", nullToEmpty(cfg.password)},
                        {"MIKROTIK_METODO", normalizeMethod(cfg.method)},
                        {"MIKROTIK_TLS", cfg.tls ? "true" : "false"},
                        {"MIKROTIK_HOTSPOT_LOGIN_URL", nullToEmpty(cfg.hotspotLoginUrl)},};
                    for (String[] entry : values) {
                        ps.setString(1, entry[0]);
                        ps.setString(2, entry[1]);
                        ps.executeUpdate();
                    }
                    // Guarda igualmente los ajustes remotos enviados.
                    for (Map.Entry<String, String> e : settings.entrySet()) {
                        // Extra keys share this statement and transaction, so an entry can also
                        // overwrite a MIKROTIK_* value written just above.
                        ps.setString(1, e.getKey());
                        ps.setString(2, e.getValue());
                        ps.executeUpdate();
                    }
                }
                // Either every key of this call is stored or, after a rollback, none of its writes
                // remain.
                c.commit();
            } catch (SQLException | RuntimeException e) {
                // Runs for both SQL and runtime errors. A failed rollback is attached as
                // suppressed, so the original error is still the one thrown.
                try {
                    c.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            } finally {
                c.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            // Only SQLExceptions are wrapped here, including one from restoring auto-commit;
            // runtime errors rethrown above pass out unchanged.
            throw new IllegalStateException("Error guardando configuración de Internet", e);
        }
    }

    private MikrotikConfig readConfig() {
        MikrotikConfig cfg = new MikrotikConfig();
        cfg.host = getConfig("MIKROTIK_HOST", "");
        try {
            // A non-numeric stored port falls back to 80, and the check below also maps 0 or a
            // negative number to 80.
            cfg.port = Integer.parseInt(getConfig("MIKROTIK_PORT", "80").trim());
        } catch (NumberFormatException e) {
            cfg.port = 80;
        }
        if (cfg.port <= 0) {
            cfg.port = 80;
        }
        cfg.user = getConfig("MIKROTIK_USER", "");
        cfg.password = getConfig("MIKROTIK_PASSWORD", "");
        cfg.method = normalizeMethod(getConfig("MIKROTIK_METODO", "REST"));
        String tlsText = getConfig("MIKROTIK_TLS", "false");
        // Only true, in any case, or 1 turns TLS on; any other text, such as yes, leaves it off.
        cfg.tls = "true".equalsIgnoreCase(tlsText) || "1".equals(tlsText);
        cfg.hotspotLoginUrl = getConfig("MIKROTIK_HOTSPOT_LOGIN_URL", "");
        return cfg;
    }

    /**
     * Returns without writing when a host is already stored, the properties file is absent or
     * cannot be loaded, or its HOST is blank. Otherwise it stores the file's values through
     * saveConfig.
     */
    private void migrateFromProperties() {
        if (!getConfig("MIKROTIK_HOST", "").isEmpty()) {
            return;
        }
        String path = AppUtils.resolvePath(AppStrings.MIKROTIK_PROPERTIES_PATH);
        if (!AppUtils.isExistingFile(path)) {
            return;
        }
        Properties props = AppUtils.loadProperties(path);
        if (props == null) {
            return;
        }
        String host = trimToEmpty(props.getProperty("HOST"));
        if (host.isEmpty()) {
            return;
        }

        MikrotikConfig cfg = new MikrotikConfig();
        cfg.host = host;
        try {
            // A negative PORT parses here and is turned into 80 by saveConfig; a non-numeric one
            // becomes 80 at once.
            cfg.port = Integer.parseInt(trimToEmpty(props.getProperty("PORT", "80")));
        } catch (NumberFormatException e) {
            cfg.port = 80;
        }
        cfg.user = trimToEmpty(props.getProperty("USER"));
        cfg.password = trimToEmpty(props.getProperty("PASSWORD"));
        cfg.method = normalizeMethod(props.getProperty("METODO"));
        // Unlike readConfig, only true in any case turns TLS on here, so TLS=1 in the file is
        // stored as false.
        cfg.tls = Boolean.parseBoolean(trimToEmpty(props.getProperty("TLS")));
        cfg.hotspotLoginUrl = trimToEmpty(props.getProperty("HOTSPOT_LOGIN_URL"));
        saveConfig(cfg);
        LOG.info("system_config: migrada configuración desde mikrotik.properties");
    }

    private static String normalizeMethod(String method) {
        // Example: " socket " gives SOCKET, while null, empty or any other text gives REST.
        return "SOCKET".equalsIgnoreCase(trimToEmpty(method)) ? "SOCKET" : "REST";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
