/*
 * Creates the tables for branches, transfers and transfer lines when they are absent. The mysql
 * flag chooses between MySQL AUTO_INCREMENT syntax and the SQLite AUTOINCREMENT form for each id
 * column. CREATE TABLE IF NOT EXISTS leaves an existing table exactly as it is, including its
 * columns.
 */
package modelo.reportes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SucursalSchema {

    public static void createTables(Connection conexion, boolean mysql) throws SQLException {
        // Only the id column differs between the two dialects; every other column definition is
        // the same text for both.
        String autoIncrement = mysql ? "INT NOT NULL AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        // The statement is closed here, but the connection stays open and belongs to the caller.
        // If a later statement fails, tables already created remain, and a repeated call skips
        // them.
        try (Statement statement = conexion.createStatement()) {
            // Flags such as activa (default 1) and is_local (default 0) are stored as integers;
            // puerto_api defaults to 8080, and url_api and token default to empty text.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sucursal ("
                    + "id " + autoIncrement + ", "
                    + "descripcion VARCHAR(100) NOT NULL, "
                    + "url_api VARCHAR(250) NOT NULL DEFAULT '', "
                    + "token VARCHAR(250) NOT NULL DEFAULT '', "
                    + "activa INTEGER NOT NULL DEFAULT 1, "
                    + "is_local INTEGER NOT NULL DEFAULT 0, "
                    + "puerto_api INTEGER NOT NULL DEFAULT 8080, "
                    + "fecha_creado DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                    + "fecha_actualizado DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            // The branch and employee ids may be null, and no foreign keys are declared, so the
            // database does not check them. A new row starts with estado 'BORRADOR', tipo
            // 'SOLICITUD', sincronizado 0 and id_traspaso_origen 0.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS traspaso ("
                    + "id " + autoIncrement + ", "
                    + "id_sucursal_origen INTEGER DEFAULT NULL, "
                    + "id_sucursal_destino INTEGER DEFAULT NULL, "
                    + "id_empleado_crea INTEGER DEFAULT NULL, "
                    + "estado VARCHAR(50) NOT NULL DEFAULT 'BORRADOR', "
                    + "tipo VARCHAR(50) NOT NULL DEFAULT 'SOLICITUD', "
                    + "fecha_creado DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                    + "fecha_solicitado DATETIME DEFAULT NULL, "
                    + "fecha_enviado DATETIME DEFAULT NULL, "
                    + "fecha_recibido DATETIME DEFAULT NULL, "
                    + "comentario TEXT, "
                    + "sincronizado INTEGER NOT NULL DEFAULT 0, "
                    + "id_traspaso_origen INTEGER NOT NULL DEFAULT 0)");
            // Quantities are REAL so they can hold fractions; cantidad_presentacion defaults to 1,
            // presentacion to 'PIEZA', and each line starts with estado 'SOLICITADO'.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS detalle_traspaso ("
                    + "id " + autoIncrement + ", "
                    + "id_traspaso INTEGER DEFAULT NULL, "
                    + "id_producto INTEGER DEFAULT NULL, "
                    + "codigo_barras VARCHAR(100) NOT NULL, "
                    + "descripcion_producto TEXT NOT NULL, "
                    + "cantidad_solicitada REAL NOT NULL DEFAULT 0, "
                    + "cantidad_aplicada REAL NOT NULL DEFAULT 0, "
                    + "presentacion VARCHAR(50) NOT NULL DEFAULT 'PIEZA', "
                    + "cantidad_presentacion REAL NOT NULL DEFAULT 1, "
                    + "cantidad_total_solicitada REAL NOT NULL DEFAULT 0, "
                    + "cantidad_total_aplicada REAL NOT NULL DEFAULT 0, "
                    + "estado VARCHAR(50) NOT NULL DEFAULT 'SOLICITADO', "
                    + "comentario TEXT, "
                    + "is_lote_caducidad INTEGER NOT NULL DEFAULT 0)");
        }
    }
}
