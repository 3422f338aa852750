/*
 * Copies table data from a MariaDB server into the local encrypted SQLite database, one table at a
 * time, in the order given by DatabaseSetup.tableNames(). For each table present in both
 * databases, migrate finds the columns they share and deletes the SQLite rows. It then streams the
 * MariaDB rows into batched inserts inside one SQLite transaction per table, and reports progress
 * through the callback. The helper methods only probe schemas and return empty or false on errors,
 * so a table is skipped rather than failing the run. Any error in data copying aborts the whole
 * migration and is rethrown unchanged through sneakyThrow.
 */
package conexion;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseMigrator {

    private static final Logger log = LogManager.getLogger(DatabaseMigrator.class);

    /**
     * Blocks until every table is processed. progressCallback may be null and receives the table
     * name and a whole-number percentage before that table is checked or copied.
     */
    public static void migrate(String host, String dbname, String port, String user, String password, BiConsumer<String, Integer> progressCallback) {
        long start = System.currentTimeMillis();
        log.info("-- INICIANDO MIGRACI\u00d3N MARIADB -> SQLITE ({}:{}) --", host, port);
        
        try {
            Class.forName("org.mariadb.jdbc.Driver");
            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
            
            // Blank or null port, database and user fall back to defaults, but the password falls
            // back only when null, so an empty password is passed through as is.
            String p = (port != null && !port.isEmpty()) ? port : "3306";
            String db = (dbname != null && !dbname.isEmpty()) ? dbname : "isypos";
            String u = (user != null && !user.isEmpty()) ? user : "admin";
            String pass = (password != null) ? password : "admin";

            String mariaUrl = "jdbc:mariadb://" + host + ":" + p + "/" + db + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000&socketTimeout=10000";
            String sqlitePath = AppUtils.getDataDirectory() + "db.db"; 
            // The key is URL-encoded so that reserved characters in it survive inside the query
            // string of the JDBC URL.
            String sqliteUrl = AppStrings.SQLITE_URL_PREFIX + ":" + sqlitePath + "?cipher=sqlcipher&legacy=4&key=" + java.net.URLEncoder.encode(AppUtils.decode("=2#.,1!4.42,5\u00bf"), java.nio.charset.StandardCharsets.UTF_8);

            Connection mConn = null;
            Connection sConn = null;

            try {
                mConn = DriverManager.getConnection(mariaUrl, u, pass);
                
                // Obtener la conexión SQLite del gestor si está disponible, sino crear una nueva
                try {
                    // The shared manager connection is reused only when the IS_MULTICAJA setting
                    // is false.
                    if (!AppSetting.IS_MULTICAJA.getBoolean() && DatabaseConnectionManager.getInstance() != null) {
                        sConn = DatabaseConnectionManager.getInstance().getConnection();
                    }
                } catch (Throwable t) {
                    // Ignorar si falla la obtención del singleton
                }
                
                // Covers both an unavailable manager and a stale manager connection by opening a
                // direct connection with the cipher URL.
                if (sConn == null || sConn.isClosed()) {
                    sConn = DriverManager.getConnection(sqliteUrl);
                }

                try (Statement st = sConn.createStatement()) {
                    // Makes SQLite wait up to ten seconds on a locked database instead of failing
                    // at once. Foreign keys stay off so tables can be emptied and filled in any
                    // order.
                    st.execute("PRAGMA busy_timeout = 10000;");
                    st.execute("PRAGMA foreign_keys = OFF;");
                }

                List<String> tableNames = DatabaseSetup.tableNames();
                int total = tableNames.size();
                int current = 0;

                for (String tableName : tableNames) {
                    current++;
                    // Integer division, so the 3rd of 40 tables reports 7. An empty table list
                    // never enters the loop, so total is never zero here.
                    int percent = (current * 100) / total;
                    if (progressCallback != null) progressCallback.accept(tableName, percent);

                    // Tables missing on either side are skipped, yet they still count toward
                    // progress.
                    if (!tableExists(mConn, tableName) || !sqliteTableExists(sConn, tableName)) continue;

                    List<String> commonCols = listCommonColumns(sConn, mConn, tableName);
                    if (commonCols.isEmpty()) {
                         log.warn("No hay columnas comunes para migrar en la tabla `{}`", tableName);
                         continue;
                    }

                    // Autocommit goes off before the DELETE so the delete joins the insert
                    // transaction. A failing DELETE is ignored and the inserts still run.
                    sConn.setAutoCommit(false);
                    try (Statement clean = sConn.createStatement()) {
                        clean.executeUpdate("DELETE FROM `" + tableName + "`");
                    } catch (SQLException ignore) {}

                    // SELECT and INSERT list the same columns in the same order, so result column
                    // j binds to placeholder j.
                    StringBuilder selBuilder = new StringBuilder("SELECT ");
                    for (int i = 0; i < commonCols.size(); i++) {
                        selBuilder.append("`").append(commonCols.get(i)).append("`");
                        if (i < commonCols.size() - 1) selBuilder.append(", ");
                    }
                    selBuilder.append(" FROM `").append(tableName).append("`");

                    StringBuilder insBuilder = new StringBuilder("INSERT INTO `").append(tableName).append("` (");
                    for (int i = 0; i < commonCols.size(); i++) {
                        insBuilder.append("`").append(commonCols.get(i)).append("`");
                        if (i < commonCols.size() - 1) insBuilder.append(", ");
                    }
                    insBuilder.append(") VALUES (");
                    for (int i = 0; i < commonCols.size(); i++) {
                        insBuilder.append("?");
                        if (i < commonCols.size() - 1) insBuilder.append(", ");
                    }
                    insBuilder.append(")");

                    try (Statement mStmt = mConn.createStatement(); ResultSet rs = mStmt.executeQuery(selBuilder.toString())) {
                        ResultSetMetaData meta = rs.getMetaData();
                        int colCount = meta.getColumnCount();
                        
                        // The DELETE above runs in the same transaction as the inserts, so a
                        // rollback here also restores this table's previous rows.
                        sConn.setAutoCommit(false);
                        
                        try (PreparedStatement psIns = sConn.prepareStatement(insBuilder.toString())) {
                            int batchCount = 0;
                            while (rs.next()) {
                                for (int j = 1; j <= colCount; j++) {
                                    Object val = rs.getObject(j);
                                    // Booleans, and strings equal to "true" or "false" in any
                                    // case, become 1 or 0. Timestamps and dates are stored as
                                    // their toString text, and byte arrays as blobs.
                                    if (val == null) {
                                        psIns.setNull(j, Types.NULL);
                                    } else if (val instanceof Boolean) {
                                        psIns.setInt(j, ((Boolean)val) ? 1 : 0);
                                    } else if (val instanceof Timestamp || val instanceof Date) {
                                        psIns.setString(j, val.toString()); 
                                    } else if (val instanceof byte[]) {
                                        psIns.setBytes(j, (byte[]) val);
                                    } else {
                                        String strVal = val.toString();
                                        if ("true".equalsIgnoreCase(strVal)) psIns.setInt(j, 1);
                                        else if ("false".equalsIgnoreCase(strVal)) psIns.setInt(j, 0);
                                        else psIns.setObject(j, val);
                                    }
                                }
                                psIns.addBatch();
                                batchCount++;

                                // Sends rows in chunks of 500 to bound memory. For example, 1234
                                // rows flush at 500 and 1000, and the last 234 go at the final
                                // executeBatch.
                                if (batchCount % 500 == 0) {
                                    psIns.executeBatch();
                                    psIns.clearBatch();
                                }
                            }
                            psIns.executeBatch();
                            sConn.commit();
                            log.info("Tabla `{}` migrada: {} registros.", tableName, batchCount);
                        } catch (SQLException ex) {
                            try { sConn.rollback(); } catch (SQLException e2) {}
                            log.error("Error migrando datos en tabla `{}`: {}", tableName, ex.getMessage());
                            // Rethrowing stops the whole loop, so tables after this one are left
                            // untouched while earlier ones stay committed.
                            throw ex;
                        } finally {
                            // Restores autocommit on both success and failure, so later statements
                            // on this connection are not left inside an open transaction.
                            try { sConn.setAutoCommit(true); } catch(SQLException e){}
                        }
                    }
                }

                try (Statement on = sConn.createStatement()) {
                    on.execute("PRAGMA foreign_keys = ON;");
                }
                
                for (String t : tableNames) {
                    try (Statement st = sConn.createStatement()) {
                        // Moves each AUTOINCREMENT counter to the table's highest id, or 0 when
                        // empty, so new rows do not reuse copied ids. Tables without an id column
                        // or a sequence row fail or match nothing, and the error is ignored.
                        st.executeUpdate("UPDATE sqlite_sequence SET seq = (SELECT COALESCE(MAX(id), 0) FROM `" + t + "`) WHERE name = '" + t + "'");
                    } catch (Exception ignore) {}
                }

                // Whole seconds, truncated.
                long elapsed = (System.currentTimeMillis() - start) / 1000;
                log.info("-- MIGRACI\u00d3N FINALIZADA EXITOSAMENTE EN {}s --", elapsed);

            } finally {
                if (sConn != null) try { sConn.close(); } catch (SQLException e) {}
                if (mConn != null) try { mConn.close(); } catch (SQLException e) {}
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the shared column names in SQLite column order, spelled as MariaDB spells them,
     * matching names case-insensitively. If either schema read fails, that side is empty, so the
     * result is empty and the caller skips the table.
     */
    private static List<String> listCommonColumns(Connection sConn, Connection mConn, String tableName) {
        List<String> sqCols = new ArrayList<>();
        try (Statement s = sConn.createStatement(); ResultSet rs = s.executeQuery("PRAGMA table_info(`" + tableName + "`)")) {
            while (rs.next()) sqCols.add(rs.getString("name"));
        } catch (Exception ex) {}

        List<String> mariaCols = new ArrayList<>();
        // LIMIT 0 fetches only result metadata, so the column list comes without reading any rows.
        try (Statement s = mConn.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM `" + tableName + "` LIMIT 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                mariaCols.add(md.getColumnName(i));
            }
        } catch (Exception ex) {}

        List<String> common = new ArrayList<>();
        
        for (String sCol : sqCols) {
            for (String mCol : mariaCols) {
                if (sCol.equalsIgnoreCase(mCol)) {
                    common.add(mCol);
                    break;
                }
            }
        }
        return common;
    }

    /**
     * Checks the catalog metadata first. If that finds nothing, it falls back to a one-row probe
     * query, which covers servers whose metadata lookup misses the name. Any exception counts as
     * absent.
     */
    private static boolean tableExists(Connection c, String tableName) {
        try {
            String catalog = c.getCatalog();
            try (ResultSet rs = c.getMetaData().getTables(catalog, null, tableName, new String[] { "TABLE" })) {
                if (rs.next()) return true;
            }
            try (Statement s = c.createStatement()) {
                 ResultSet check = s.executeQuery("SELECT 1 FROM `" + tableName + "` LIMIT 1");
                 if(check != null) check.close();
                 return true;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) { return false; }
    }

    private static boolean sqliteTableExists(Connection c, String tableName) {
        try {
            // LOWER on both sides makes the match case-insensitive, unlike the exact lookup used
            // for MariaDB metadata.
            String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND LOWER(name) = LOWER(?)";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (Exception ex) { return false; }
    }

    // Relanza cualquier excepción sin declararla en la firma
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions pass through
        // undeclared with their original type. The method never returns, and the throw in front of
        // the call only satisfies the compiler.
        throw (T) thrown;
    }
}
