/*
 * Copies a local SQLite store into a MariaDB server in two phases. The first phase creates the
 * target database and each listed table from the matching CREATE TABLE IF NOT EXISTS statement in
 * a bundled SQL script. The second phase fills empty dates in the SQLite source, then reads every
 * row of each table and batch-inserts it into MariaDB. tableNames supplies the table order for
 * both phases. DatabaseUpdateWorker runs the migration behind a wait dialog, and databaseExists
 * separately asks the server whether a named database is present.
 */
package conexion;

import api.AppStrings;
import api.AppUtils;
import api.ResourceLoader;
import telrotia.WaitDialogWorker;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseSetup {

    private static final Logger logger = LogManager.getLogger(DatabaseSetup.class);

    /**
     * Sets three producto date columns and lote_caducidad.fecha_agregado to the current timestamp
     * wherever they hold SQL NULL, an empty string or the text 'null'. It runs on the caller's
     * SQLite connection before any row is read, so the copied rows carry a timestamp in those
     * columns. The four updates run in this order, and the connection is left open for the caller.
     */
    private static void fillMissingTimestamps(Connection connection) {
        PreparedStatement stmtVenta = null;
        PreparedStatement stmtCompra = null;
        PreparedStatement stmtActualizado = null;
        PreparedStatement stmtEntrada = null;
        try {
            // Actualizar la columna fecha_venta
            String sqlVenta = "UPDATE producto SET fecha_venta = CURRENT_TIMESTAMP WHERE fecha_venta IS NULL OR fecha_venta = '' OR fecha_venta = 'null'";
            stmtVenta = connection.prepareStatement(sqlVenta);
            int rowsVenta = stmtVenta.executeUpdate();
            logger.info("La fecha de venta ha sido actualizada con la marca de tiempo actual para {} registros.", rowsVenta);

            // Actualizar la columna fecha_compra
            String sqlCompra = "UPDATE producto SET fecha_compra = CURRENT_TIMESTAMP WHERE fecha_compra IS NULL OR fecha_compra = '' OR fecha_compra = 'null'";
            stmtCompra = connection.prepareStatement(sqlCompra);
            int rowsCompra = stmtCompra.executeUpdate();
            logger.info("La fecha de compra ha sido actualizada con la marca de tiempo actual para {} registros.", rowsCompra);

            // Actualizar la columna fecha_actualizado
            String sqlActualizado = "UPDATE producto SET fecha_actualizado = CURRENT_TIMESTAMP WHERE fecha_actualizado IS NULL OR fecha_actualizado = '' OR fecha_actualizado = 'null'";
            stmtActualizado = connection.prepareStatement(sqlActualizado);
            int rowsActualizado = stmtActualizado.executeUpdate();
            logger.info("La fecha de actualización ha sido actualizada con la marca de tiempo actual para {} registros.", rowsActualizado);

            // Actualizar la columna fecha_agregado de lote_caducidad
            String sqlEntrada = "UPDATE lote_caducidad SET fecha_agregado = CURRENT_TIMESTAMP WHERE fecha_agregado IS NULL OR fecha_agregado = '' OR fecha_agregado = 'null'";
            stmtEntrada = connection.prepareStatement(sqlEntrada);
            int rowsEntrada = stmtEntrada.executeUpdate();
            logger.info("La fecha de actualización ha sido actualizada con la marca de tiempo actual para {} registros.", rowsEntrada);

        } catch (SQLException e) {
            // A failing update skips the remaining ones and is only printed, not rethrown, so the
            // migration goes on; under JDBC's default auto-commit, updates that already ran stay
            // applied.
            e.printStackTrace();
        } finally {
            // Each statement is closed in its own try, so a failed close does not prevent the
            // others from closing.
            if (stmtVenta != null) {
                try {
                    stmtVenta.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmtCompra != null) {
                try {
                    stmtCompra.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmtActualizado != null) {
                try {
                    stmtActualizado.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (stmtEntrada != null) {
                try {
                    stmtEntrada.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the full migration as a background task of the wait dialog and then shows a message
     * dialog.
     */
    public static final class DatabaseUpdateWorker extends WaitDialogWorker {

        /**
         * These defaults never survive construction, because the only constructor assigns all five
         * fields.
         */
        private String host = "localhost";
        private String port = "3306";
        private String database = "isypos";
        private String user = "root";
        private String password = "root";

        /**
         * The parameter order (host, user, port, database, password) differs from
         * migrateSqliteToMariaDb's (host, database, port, user, password); values are mapped by
         * name here and reordered in the call inside work.
         */
        public DatabaseUpdateWorker(Frame dialog, String host, String user, String port, String database, String password) {
            super(dialog, "ACTUALIZANDO BASE DE DATOS", false);
            this.host = host;
            this.port = port;
            this.user = user;
            this.database = database;
            this.password = password;
        }

        @Override
        protected final Void work() {
            // Blocks until both migration phases return. With a display, migration errors are
            // caught and shown as a notification, so the message dialog below still appears;
            // without one, the IllegalStateException propagates and skips it.
            DatabaseSetup.migrateSqliteToMariaDb(host, database, port, user, password);
            JOptionPane.showMessageDialog(dialog, AppUtils.decodeText(":@Cc@tfCefCe@uptCi@CtjepC@duv@mjA@e@EC\u00bfpsCg@wpsSCwvfmw@C@C@csjsCj=\u00fcqptE"));
            return null;
        }

        @Override
        protected final void done() {
            // The parent's completion handling runs first, then the dialog is disposed.
            super.done();
            dialog.dispose();
        }

        @Override
        protected final Object doInBackground() {
            // Delegates to work, so the result is always null.
            return work();
        }
    }

    /**
     * Migrar datos de una base de datos SQLite a otra base de datos MariaDB.
     *
     * @param host Host a donde se migrarán los datos.
     * @param database nombre de la base de datos a crear.
     * @param port puerto a donde se hace la conexión.
     * @param user usuario de MariaDB.
     * @param password contraseña de acceso de MariaDB.
     */
    public static void migrateSqliteToMariaDb(String host, String database, String port, String user, String password) {
        // Registrar el tiempo de inicio
        long startTime = System.currentTimeMillis();

        logger.info("-- START CREATE DB --");

        // Conexión a SQLite
        Connection sqliteConnection = null;
        // Conexión a MariaDB
        Connection mariaDbConnection = null;
        Statement mariaDbStatement = null;

        try {
            // Loads the MariaDB driver by class name; a missing driver ends up in the
            // ClassNotFoundException branch below.
            Class.forName("org.mariadb.jdbc.Driver");

            // Datos para conectar a MariaDB
            mariaDbConnection = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/", user, password);

            // This connection names no database in its URL, because the database may not exist
            // yet.
            mariaDbStatement = mariaDbConnection.createStatement();

            // The same list drives table creation here and row copying in the second phase, so
            // both follow one order.
            List<String> tables = tableNames();

            String originalSql;

            InputStream inputStream = ResourceLoader.openResource("e/db.sql");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Leer el contenido del InputStream
                StringBuilder sqlScript = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Ignorar líneas comentadas (empiezan con -- o /*!)
                    if (!line.trim().startsWith("--") && !line.trim().startsWith("/*!")) {
                        sqlScript.append(line);
                        sqlScript.append("\n");
                    }
                }
                originalSql = sqlScript.toString();
            }

            // Crear la base de datos si no existe
            mariaDbStatement.execute("CREATE DATABASE IF NOT EXISTS " + database + ";\n");
            // Selects the new database so the unqualified CREATE TABLE statements from the script
            // create their tables inside it.
            mariaDbStatement.execute("USE " + database + ";");

            // For each name, the exact text up to the closing backtick is searched, so for caja
            // the search is CREATE TABLE IF NOT EXISTS `caja` and does not match `caja_corte`.
            // Only the first match is used, and the statement ends at the first semicolon after
            // it. Names that do not appear in the script are skipped without a log line.
            for (String table : tables) {
                // Construir la declaración "CREATE TABLE IF NOT EXISTS" para la tabla actual
                String createTableIfNotExistsSql = "CREATE TABLE IF NOT EXISTS `" + table + "`";

                // Buscar la posición de la declaración "CREATE TABLE" en el SQL original
                int startIndex = originalSql.indexOf(createTableIfNotExistsSql);

                // Si se encontró la declaración, extraerla hasta el punto y coma (incluido)
                String sqlStatement = null;
                if (startIndex != -1) {
                    sqlStatement = originalSql.substring(startIndex, originalSql.indexOf(";", startIndex) + 1);
                }

                // Ejecutar la declaración SQL (si fue encontrada)
                if (sqlStatement != null) {
                    // Ejecutar la declaración "CREATE TABLE IF NOT EXISTS" usando el Statement de la conexión
                    mariaDbStatement.executeUpdate(sqlStatement);
                    logger.info("Tabla {} creada exitosamente.", table);
                }
            }
        } catch (IOException | ClassNotFoundException | SQLException e) {
            // Without a display, the failure becomes an IllegalStateException carrying the cause,
            // and the copy phase never starts. With a display, a notification is shown and
            // execution continues into the copy phase below.
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                throw new IllegalStateException("No se pudo completar la migración", e);
            }
            AppUtils.showNotification(AppStrings.ERROR_LABEL, "VERIFIQUE", 5);
        } finally {
            try {
                // The statement is closed before its connection.
                if (mariaDbStatement != null) {
                    mariaDbStatement.close();
                }
                if (mariaDbConnection != null) {
                    mariaDbConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        logger.info("-- END CREATE DB --");
        logger.info("-- START INSERTING VALUES DB --");

        // Conexión a SQLite
        sqliteConnection = null;
        // Conexión a MariaDB
        mariaDbConnection = null;

        // Flag para saber si se desactivó foreign key checks
        boolean fkChecksDisabled = false;

        // Copy phase: opens the SQLite source and the MariaDB target, then copies the tables one
        // by one in list order.
        try {
            // Cargar driver sqlite
            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
            // Datos para conectar a SQLite
            String sqliteUrl = AppStrings.SQLITE_URL_PREFIX + ":" + (AppUtils.dataDirectory() + "db.db?cipher=sqlcipher&legacy=4&key=" + java.net.URLEncoder.encode(AppUtils.decodeText("=2#.,1!4.42,5\u00bf"), StandardCharsets.UTF_8));

            // The assignment inside the call keeps the SQLite connection for the copy loop and for
            // the closing in the outer finally. Timestamps are filled before the first SELECT.
            fillMissingTimestamps(sqliteConnection = DriverManager.getConnection(sqliteUrl));

            // Cargar driver mariadb
            Class.forName("org.mariadb.jdbc.Driver");
            // Datos para conectar a MariaDB
            String mariadbUrl = "jdbc:mariadb://" + host + ":" + port + "/" + database;
            // Unlike the first phase, this URL includes the database, so the INSERT statements
            // need no USE.
            mariaDbConnection = DriverManager.getConnection(mariadbUrl, user, password);

            // Antes de migrar todas las tablas en bloque, desactivar foreign_key_checks
            try (Statement stmt = mariaDbConnection.createStatement()) {
                // Foreign key checks are off for this session only, so rows can be inserted in
                // list order even when they reference rows not yet copied.
                stmt.execute("SET SESSION foreign_key_checks = 0");
                // Records that the checks were turned off, so the outer finally turns them back on
                // only when this statement succeeded.
                fkChecksDisabled = true;
            }

            // Lista de tablas a migrar
            List<String> tables = tableNames();

            // Migrar datos de cada tabla
            for (String table : tables) {
                // Resources for one table, closed in the inner finally before the next table
                // starts.
                Statement sqliteStatement = null;
                ResultSet resultSet = null;
                PreparedStatement preparedStatement = null;
                try {
                    // Ejecutar consulta en SQLite
                    String selectQuery = "SELECT * FROM " + table;
                    sqliteStatement = sqliteConnection.createStatement();
                    resultSet = sqliteStatement.executeQuery(selectQuery);

                    // Obtener estructura de la tabla en SQLite
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    int columnCount = metaData.getColumnCount();

                    // Construir consulta INSERT para MariaDB (con placeholders ?)
                    StringBuilder insertQueryBuilder = new StringBuilder("INSERT INTO " + table + " (");
                    // Column names are taken from the SQLite result as-is. For a table with
                    // columns id, nombre and precio, this builds INSERT INTO marca (id, nombre,
                    // precio) VALUES (?, ?, ?), with separators only between entries.
                    for (int i = 1; i <= columnCount; i++) {
                        insertQueryBuilder.append(metaData.getColumnName(i));
                        if (i < columnCount) {
                            insertQueryBuilder.append(", ");
                        }
                    }
                    insertQueryBuilder.append(") VALUES (");
                    for (int i = 1; i <= columnCount; i++) {
                        insertQueryBuilder.append("?");
                        if (i < columnCount) {
                            insertQueryBuilder.append(", ");
                        }
                    }
                    insertQueryBuilder.append(")");
                    String insertQuery = insertQueryBuilder.toString();

                    // Preparar statement y empezar transacción
                    preparedStatement = mariaDbConnection.prepareStatement(insertQuery);
                    // With auto-commit off, each table's rows commit together at the commit below;
                    // tables copied earlier are already committed and stay.
                    mariaDbConnection.setAutoCommit(false); // Asegurar que solo commitee si todo OK

                    int batchCount = 0;
                    while (resultSet.next()) {
                        for (int i = 1; i <= columnCount; i++) {
                            // Null is bound as SQL NULL using the type SQLite reports for the
                            // column. A Boolean becomes 1 or 0, and a byte array is bound as
                            // bytes. Any other value whose text is true or false in any case also
                            // becomes 1 or 0, so the text FALSE is stored as 0; everything else is
                            // passed through unchanged.
                            Object value = resultSet.getObject(i);
                            if (value == null) {
                                preparedStatement.setNull(i, metaData.getColumnType(i));
                            } else if (value instanceof Boolean) {
                                preparedStatement.setObject(i, ((Boolean) value) ? 1 : 0);
                            } else if (value instanceof byte[]) {
                                preparedStatement.setBytes(i, (byte[]) value);
                            } else {
                                String val = value.toString();
                                if ("false".equalsIgnoreCase(val)) {
                                    preparedStatement.setObject(i, 0);
                                } else if ("true".equalsIgnoreCase(val)) {
                                    preparedStatement.setObject(i, 1);
                                } else {
                                    preparedStatement.setObject(i, value);
                                }
                            }
                        }
                        // Rows are sent in batches of 250. For 600 rows, batches go out after rows
                        // 250 and 500, and the executeBatch after the loop sends the last 100.
                        // When the row count is an exact multiple of 250, that final batch is
                        // empty.
                        preparedStatement.addBatch();
                        batchCount++;
                        if (batchCount % 250 == 0) {
                            preparedStatement.executeBatch();
                            preparedStatement.clearBatch();
                        }
                    }
                    // Ejecutar las filas restantes del batch
                    preparedStatement.executeBatch();
                    // The commit is reached only if every batch of this table succeeded.
                    mariaDbConnection.commit();
                    logger.info("Datos migrados de la tabla {} de SQLite a MariaDB.", table);
                } catch (SQLException e) {
                    // Si hay error, hacer rollback de este bloque
                    try {
                        // Rolls back only when auto-commit is already off; a failure in the SELECT
                        // or in building the INSERT happens before that, so there is nothing to
                        // undo.
                        if (!mariaDbConnection.getAutoCommit()) {
                            mariaDbConnection.rollback();
                        }
                    } catch (SQLException ignored) {
                    }
                    logger.error("[Migrador] Error en tabla {}: {}", table, e.getMessage(), e);
                    e.printStackTrace();
                    // The rethrow reaches the outer catch, so the remaining tables in the list are
                    // not copied.
                    throw e; // Relanzar para cortar la migración global
                } finally {
                    // Restaurar autocommit
                    try {
                        // Auto-commit is restored whether the table succeeded or failed.
                        mariaDbConnection.setAutoCommit(true);
                    } catch (SQLException ignored) {
                    }
                    // Cerrar statements y resultset
                    if (preparedStatement != null) {
                        try {
                            preparedStatement.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    if (resultSet != null) {
                        try {
                            resultSet.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    if (sqliteStatement != null) {
                        try {
                            sqliteStatement.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            logger.info("Todos los datos migrados exitosamente.");
        } catch (ClassNotFoundException | SQLException e) {
            // Same split as in the creation phase: an exception without a display, and a
            // notification plus a printed stack trace with one.
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                throw new IllegalStateException("No se pudo completar la migración", e);
            }
            AppUtils.showNotification(AppStrings.ERROR_LABEL, "VERIFIQUE", 5);
            e.printStackTrace();
        } finally {
            // Reactivar foreign_key_checks aunque haya error
            try {
                // Runs on the same session that turned the checks off, and only when that step
                // succeeded; a failure here is printed and does not stop the connections from
                // closing.
                if (mariaDbConnection != null && fkChecksDisabled) {
                    try (Statement stmt = mariaDbConnection.createStatement()) {
                        stmt.execute("SET SESSION foreign_key_checks = 1");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // The SQLite connection is closed before the MariaDB one.
                if (sqliteConnection != null) {
                    sqliteConnection.close();
                }
                if (mariaDbConnection != null) {
                    mariaDbConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        logger.info("-- END CREATE DB --");
        // Registrar el tiempo de finalización
        long endTime = System.currentTimeMillis();
        // Calcular el tiempo total de ejecución
        long executionTime = endTime - startTime;
        // Convertir el tiempo de ejecución a minutos
        long executionTimeInMinutes = executionTime / (60 * 1000); // Convertir milisegundos a minutos

        // Integer division truncates, so 119,999 ms is logged as 1 minute and any run shorter than
        // a minute as 0.
        logger.info("Tiempo total de ejecución: {} minutos", executionTimeInMinutes);
    }

    /**
     * Verifica si una base de datos existe en MariaDB.
     *
     * @param host Host de la base de datos.
     * @param database nombre de la base de datos.
     * @param port puerto de conexión.
     * @param user usuario de MariaDB.
     * @param password contraseña de acceso de MariaDB.
     * @return retorna true si existe, false si no.
     */
    public static boolean databaseExists(String host, String database, String port, String user, String password) {
        // Opens a server-level connection without a database in the URL and runs SHOW DATABASES
        // LIKE with the name bound as the parameter. The name is therefore read as a LIKE pattern,
        // where % and _ act as wildcards. Any SQLException, such as an unreachable server or
        // rejected credentials, is printed and leaves exists false, the same result as a database
        // that is absent.
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean exists = false;
        try {
            // Datos de conexión a MariaDB (una sola conexión para todas las operaciones)
            connection = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/", user, password);
            // Verificar si la base de datos existe
            String checkDbSql = "SHOW DATABASES LIKE ?";
            preparedStatement = connection.prepareStatement(checkDbSql);
            preparedStatement.setString(1, database);
            resultSet = preparedStatement.executeQuery();
            // The database counts as existing when the query returns at least one row.
            exists = resultSet.next();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return exists;
    }

    /**
     * Returns a new mutable list of 57 table names on each call, so callers can change their copy
     * freely. The order here is the creation order in the first phase and the copy order in the
     * second.
     */
    public static List<String> tableNames() {
        List<String> tables = new ArrayList<>();
        tables.add("caja");
        tables.add("clasificacion");
        tables.add("zona");
        tables.add("cliente");
        tables.add("empleado");
        tables.add("marca");
        tables.add("medico");
        tables.add("proveedor");
        tables.add("variante");
        tables.add("categoria_impresora");
        tables.add("empleado_permisos");
        tables.add("nota");
        tables.add("producto");
        tables.add("lote_caducidad");
        tables.add("precio_venta");
        tables.add("precio_compra");
        tables.add("producto_codigos");
        tables.add("producto_paquete");
        tables.add("caja_corte");
        tables.add("compra");
        tables.add("venta");
        tables.add("caja_movimiento");
        tables.add("cambios_fisicos");
        tables.add("compra_nota_credito");
        tables.add("cotizacion");
        tables.add("pedido");
        tables.add("pedido_cambio_fisico");
        tables.add("pedido_nota_credito");
        tables.add("ticket");
        tables.add("ticket_cambio_fisico");
        tables.add("ticket_nota_credito");
        tables.add("anticipo");
        tables.add("compra_pagos");
        tables.add("devolucion");
        tables.add("venta_online");
        tables.add("venta_online_pagos");
        tables.add("venta_pagos");
        tables.add("detalle_compra");
        tables.add("detalle_compra_paquete");
        tables.add("detalle_cotizacion");
        tables.add("detalle_pedido");
        tables.add("detalle_ticket");
        tables.add("detalle_variante");
        tables.add("detalle_venta");
        tables.add("detalle_venta_envase");
        tables.add("detalle_venta_envase_entrega");
        tables.add("detalle_venta_online");
        tables.add("detalle_venta_paquete");
        tables.add("detalle_compra_lote_caducidad");
        tables.add("detalle_venta_lote_caducidad");
        tables.add("historial_movimientos_producto");
        tables.add("historial_movimientos_precio");
        tables.add("movimientos_monedero");
        tables.add("detalle_movimiento_monedero");
        tables.add("venta_zona");
        tables.add("historial_e_servicios");
        tables.add("historial_sesion");
        return tables;
    }

}
