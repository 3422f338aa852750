/*
 * Runs parameterized SELECT statements over one JDBC connection and returns every row as an array
 * of column strings.
 */
package conexion;

import api.AppStrings;
import api.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryExecutor {

    private static final Logger LOG = LogManager.getLogger(QueryExecutor.class);

    private Connection connection;

    public QueryExecutor(Connection connection) {
        this.connection = connection;
    }

    /**
     * query obtains its connection through this method, so a subclass that overrides it changes
     * which connection every query uses.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Parameters bind in order to the placeholders starting at index 1. A null connection yields
     * an empty list. On SQLException the error is logged and the rows read before the failure are
     * returned, possibly none.
     */
    public final ArrayList<String[]> query(String query, Object... params) {
        var rows = new ArrayList<String[]>();
        Connection conn = getConnection();
        if (conn == null) {
            LOG.warn("No se puede ejecutar consulta parametrizada: la conexión a la base de datos es null");
            return rows;
        }
        // Locking on the connection object serializes queries from threads that share it.
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                // Establecer parámetros
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                if (AppUtils.logQueries) {
                    LOG.info("\n\t\t" + "CONSULTA EJECUTADA : " + "\n" + query);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    var meta = rs.getMetaData();
                    int colCount = meta.getColumnCount();
                    while (rs.next()) {
                        var row = new String[colCount];
                        for (int i = 0; i < colCount; i++) {
                            // Every column is read with getString, so numbers arrive as text and
                            // SQL NULL as a null element.
                            row[i] = rs.getString(i + 1);
                        }
                        rows.add(row);
                    }
                }
            } catch (SQLException e) {
                LOG.error("{} : {} > {}", AppStrings.ERROR_LABEL, query, e.getMessage(), e);
            }
        }
        return rows;
    }
    
}
