/*
 * Supplies an SQL connection on demand, or throws SQLException.
 */
package modelo.reportes;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fuente de conexiones SQL.
 */
@FunctionalInterface
public interface ConnectionSource {
    Connection open() throws SQLException;
}
