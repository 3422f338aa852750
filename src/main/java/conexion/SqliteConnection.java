/*
 * Query executor bound to the catalog's shared connection: construction and each getConnection
 * call both go to CatalogSqliteConnection.getSharedConnection, which reopens a closed connection.
 * buildUrl forms a cipher URL for a given file with the URL-encoded key.
 */
package conexion;

import java.sql.Connection;

public class SqliteConnection extends QueryExecutor {

    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(SqliteConnection.class);

    public SqliteConnection() {
        super(CatalogSqliteConnection.getSharedConnection());
    }

    @Override
    public final Connection getConnection() {
        return CatalogSqliteConnection.getSharedConnection();
    }

    public static String buildUrl(String fichero){
        String key = java.net.URLEncoder.encode("CATALOG_DB_KEY_PLACEHOLDER", java.nio.charset.StandardCharsets.UTF_8);
        return api.AppStrings.SQLITE_URL_PREFIX + ":" + fichero + "?cipher=sqlcipher&legacy=4&key=" + key;
    }

}
