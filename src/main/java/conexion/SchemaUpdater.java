/*
 * Moves the user's SQLite data onto the table and column layout of a bundled empty template, and
 * reports how closely the active database matches that template. updateDatabase first sets the
 * live file aside as db_old.db and makes a timestamped backup. It then puts the template in the
 * live file's place and runs ordered steps: add missing tables to the old copy, drop tables and
 * columns the template lacks, add the template's extra columns, and copy every row into the new
 * file. After a successful copy it runs fix-up statements on the new file and records DB_V; a
 * failed copy restores the backup instead. checkSchemaStatus copies the template to a temporary
 * file and compares its tables and columns case-insensitively with the application's active
 * connection, returning a readable report. Every SQLite file here is opened through
 * openConnection, which retries once with the opposite key choice when the driver says the file is
 * not a database.
 */
package conexion;

import api.AppStrings;
import api.AppUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilidades para actualizar la base de datos.
 */
public class SchemaUpdater {

    /**
     * Shared by runStep, the migration steps and openConnection, so every step's outcome lands in
     * the same log.
     */
    private static final Logger log = Logger.getLogger(SchemaUpdater.class.getName());

    /**
     * Runs one migration step and turns any exception that escapes it into a WARNING entry, so one
     * failing step never stops the steps after it. The steps catch SQLException and
     * ClassNotFoundException themselves and only print a stack trace, so this catch only ever sees
     * unchecked exceptions thrown from inside them.
     */
    private static void runStep(String stepName, Runnable step) {
        try {
            step.run();
        } catch (Exception e) {
            // The step name goes into the message so the log shows which stage was skipped; the
            // exception is attached for its stack trace.
            log.log(Level.WARNING, "Paso " + stepName + " omitido por error: " + e.getMessage(), e);
        }
    }

    /**
     * Appended to the JDBC URL whenever a connection should carry the key settings; it is built
     * once, when the class loads, and reused by every open.
     */
    private static final String cipherSuffix = AppUtils.decode("PdjqifsTtrmdjqifsLmfh@d\u00fcT5Llf\u00fcT=2#.,1!4.42,5\u00bf");

    /**
     * Builds a SQLite JDBC URL from the prefix, a colon and the path, with the key suffix only
     * when includeKey is true. If the driver rejects the file as not a database, it retries once
     * with the opposite choice. This lets an encrypted file opened without the key, or a plain
     * file opened with it, still connect. Any other SQLException, or a failure of the retry, goes
     * back to the caller unchanged.
     */
    private static Connection openConnection(String dbPath, boolean includeKey) throws SQLException {
        String jdbcUrl = AppStrings.SQLITE_URL_PREFIX + ":" + dbPath + (includeKey ? cipherSuffix : "");
        try {
            return DriverManager.getConnection(jdbcUrl);
        } catch (SQLException e) {
            String msg = e.getMessage();
            // The retry hinges only on the driver's message text; a null message, or any other
            // wording, rethrows the first error.
            boolean notDb = msg != null && (msg.contains("NOTADB") || msg.contains("not a database") || msg.contains("file is not a database"));
            if (notDb) {
                log.log(Level.FINE, "Reintento sin cifrado/cifrado: " + dbPath, e);
                // Example: with includeKey true the first attempt is prefix + ":" + path + suffix,
                // and the retry is prefix + ":" + path alone.
                String retryUrl = AppStrings.SQLITE_URL_PREFIX + ":" + dbPath + (includeKey ? "" : cipherSuffix);
                return DriverManager.getConnection(retryUrl);
            }
            throw e;
        }
    }

    /**
     * Lists the name of each user table, in the order the metadata returns them. Steps that loop
     * over template tables and need a list rather than a set use this.
     */
    private static List<String> listTableNames(DatabaseMetaData meta) throws SQLException {
        List<String> tables = new ArrayList<>();
        ResultSet rsTables = meta.getTables(null, null, null, new String[]{"TABLE"});
        while (rsTables.next()) {
            tables.add(rsTables.getString("TABLE_NAME"));
        }
        rsTables.close();
        return tables;
    }

    /**
     * Same query as listTableNames, collected into a HashSet for the set differences in the
     * migration steps; order is lost and equal names collapse.
     */
    private static Set<String> listTableNameSet(DatabaseMetaData meta) throws SQLException {
        Set<String> tables = new HashSet<>();
        ResultSet rsTables = meta.getTables(null, null, null, new String[]{"TABLE"});
        while (rsTables.next()) {
            tables.add(rsTables.getString("TABLE_NAME"));
        }
        rsTables.close();
        return tables;
    }

    /**
     * Returns a table's column names in reverse metadata order, kept in an insertion-ordered set.
     * For example, columns a, b, c come back as c, b, a. A table absent from that database yields
     * an empty set, which the steps treat as having no columns.
     */
    private static Set<String> listColumnSet(DatabaseMetaData meta, String table) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        try (ResultSet rsColumns = meta.getColumns(null, null, table, null)) {
            List<String> columnNames = new ArrayList<>();
            while (rsColumns.next()) {
                columnNames.add(rsColumns.getString("COLUMN_NAME"));
            }
            for (int i = columnNames.size() - 1; i >= 0; i--) {
                columns.add(columnNames.get(i));
            }
        }
        return columns;
    }

    /**
     * Column names in metadata order. The list order matters to the row copy, because it fixes the
     * INSERT column list and the placeholder positions.
     */
    private static List<String> listColumnNames(DatabaseMetaData meta, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (ResultSet rsColumns = meta.getColumns(null, null, table, null)) {
            while (rsColumns.next()) {
                columns.add(rsColumns.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    /**
     * Builds a CREATE TABLE statement for a table from its column metadata in the given database.
     * Each column gets its name and type, plus the size for VARCHAR and CHAR only; keys, defaults
     * and constraints are not carried over. Example: columns id INTEGER and nombre VARCHAR of size
     * 50 give "CREATE TABLE t (id INTEGER, nombre VARCHAR(50));".
     */
    private static String buildCreateTable(DatabaseMetaData meta, String table) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(table).append(" (");
        try (ResultSet rsColumns = meta.getColumns(null, null, table, null)) {
            while (rsColumns.next()) {
                String columnName = rsColumns.getString("COLUMN_NAME");
                String typeName = rsColumns.getString("TYPE_NAME");
                int columnSize = rsColumns.getInt("COLUMN_SIZE");
                sql.append(columnName).append(" ").append(typeName);
                if (typeName.equalsIgnoreCase("VARCHAR") || typeName.equalsIgnoreCase("CHAR")) {
                    sql.append("(").append(columnSize).append(")");
                }
                sql.append(", ");
            }
        }
        // Removes the ", " written after the last column. With no columns nothing is trimmed, and
        // the result has empty parentheses.
        if (sql.toString().endsWith(", ")) {
            sql.setLength(sql.length() - 2);
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * Same as listColumnNames but fetches the metadata from the connection itself; the row copy
     * uses it for the old file.
     */
    private static List<String> listColumnNamesFrom(Connection conn, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (ResultSet rsColumns = conn.getMetaData().getColumns(null, null, table, null)) {
            while (rsColumns.next()) {
                columns.add(rsColumns.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    /**
     * Rebuilds the live data file on the template's structure while keeping its rows. Steps run
     * strictly in the order below, and each opens and closes its own connections, so a step that
     * fails leaves the next ones able to run. loadFromDB decides whether the old copy, and the
     * batch of fix-ups, are first opened with the key.
     */
    public static void updateDatabase(boolean loadFromDB) {
        String opt;

        opt = AppStrings.UPDATE_LABEL;
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);

        opt = AppStrings.DELETE_LABEL + " " + "ARCHIVO db_old.db";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);
        // Clears a db_old.db left from an earlier run, so the copy below writes a fresh file.
        AppUtils.deleteFile(AppUtils.getDataFolder() + "/db_old.db");

        opt = "RENOMBRAR db.db a db_old.db";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);
        // The live file is copied, not moved, so it stays in place until the template overwrites
        // it a few lines below.
        AppUtils.copyFile(AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE, AppUtils.getDataFolder() + "/" + "db_old.db");

        // Colons are stripped from the date-time so it can be part of a file name. This backup is
        // what gets restored when the row copy fails.
        String db_backup = "/db_backup " + AppUtils.currentDateTime().replace(":", "");
        AppUtils.copyFile(AppUtils.getDataFolder() + "/" + "db_old.db", AppUtils.getDataFolder() + db_backup + ".db");

        // obtener la base de datos con la nueva estructura
        opt = "MOVER EL ARCHIVO db.db from RESOURCES";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);
        // From here NEW_DB holds the template structure with no user rows, and OLD_DB holds the
        // user's data in the old structure.
        AppUtils.copyResource("b/b_empty", AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE);

        String OLD_DB = AppUtils.getDataFolder() + "/" + "db_old.db";
        String NEW_DB = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;

        opt = "EJECUTAR CONSULTA";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);
        // Collects fix-up statements joined by "; ". They run against the new file in a single
        // executeUpdate only after the row copy succeeds, so they act on the copied data.
        StringBuilder sb = new StringBuilder();

        opt = "ACTUALIZACION PARTE 1";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);

        // Purchase prices pointing at a supplier id higher than the supplier row count are moved
        // to supplier 1.
        appendStatement(sb, "UPDATE precio_compra SET id_proveedor = 1 WHERE id_proveedor > (SELECT COUNT(*) FROM proveedor)");
        appendStatement(sb, "UPDATE clasificacion SET fecha_creado=CURRENT_TIMESTAMP WHERE fecha_creado IS NULL");
        appendStatement(sb, "UPDATE clasificacion SET fecha_actualizado=CURRENT_TIMESTAMP WHERE fecha_actualizado IS NULL");
        appendStatement(sb, "UPDATE cliente SET direccion='' WHERE direccion IS NULL");
        appendStatement(sb, "UPDATE cliente SET comentario='' WHERE comentario IS NULL");
        appendStatement(sb, "UPDATE precio_venta SET cantidad=1 WHERE cantidad=0");
        appendStatement(sb, "UPDATE venta SET estado='PAGADO' WHERE estado='PEDIENTE' AND pendiente=0");
        appendStatement(sb, "UPDATE detalle_venta SET id_venta=1 WHERE id_venta=0");
        appendStatement(sb, "UPDATE producto SET existencia=0 WHERE existencia < 0");
        appendStatement(sb, "UPDATE producto SET id_marca = 1 WHERE id_marca = 0");
        appendStatement(sb, "UPDATE producto SET id_clasificacion = 1 WHERE id_clasificacion = 0");
        appendStatement(sb, "CREATE UNIQUE INDEX IF NOT EXISTS idx_clasificacion_descripcion_unique ON clasificacion (descripcion)");
        appendStatement(sb, "UPDATE producto SET id_variante = 1 WHERE id_variante < 1");
        appendStatement(sb, "UPDATE producto SET granel = 1 WHERE granel NOT IN (0, 1)");
        appendStatement(sb, "UPDATE producto SET preloaded_product = 0 WHERE preloaded_product IS NULL OR preloaded_product = ''");
        appendStatement(sb, "UPDATE producto SET fecha_venta=CURRENT_TIMESTAMP WHERE fecha_venta IS NULL");
        appendStatement(sb, "UPDATE producto SET fecha_compra=CURRENT_TIMESTAMP WHERE fecha_compra IS NULL");
        appendStatement(sb, "UPDATE precio_venta SET utilidad=0.01 WHERE utilidad IS NULL");

        appendStatement(sb, "UPDATE precio_compra SET cantidad = 1 WHERE cantidad = 0");
        // Boolean flags stored as the text 'false' or 'true' become 0 or 1; the next line handles
        // 'true'.
        appendStatement(sb, "UPDATE precio_venta set is_online_sync=0 WHERE is_online_sync='false'");
        appendStatement(sb, "UPDATE precio_venta set is_online_sync=1 WHERE is_online_sync='true'");

        // Makes sure zone 1 exists; INSERT OR IGNORE leaves an existing row with id 1 unchanged.
        appendStatement(sb, "INSERT OR IGNORE INTO zona (id, nombre, is_active) VALUES (1, '1 TIENDA',1 )");
        appendStatement(sb, "UPDATE zona SET is_active=1 WHERE is_active IS NULL");

        // Step 1 creates in the old copy each template table it lacks, using the template's column
        // metadata. This lets the row copy later select from every template table.
        runStep("agregarTablasPendientes", () -> {
            // Local copies of the captured values for use inside the lambda.
            boolean loadFromDBCopy = loadFromDB;
            String OLD_DBCopy = OLD_DB;
            String NEW_DBCopy = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
            final String DB_DRIVER = AppStrings.SQLITE_DRIVER_CLASS;

            try {
                Class.forName(DB_DRIVER);
                // The template is always opened with the key first, and the old copy as loadFromDB
                // says; try-with-resources closes both.
                try (Connection conn = openConnection(NEW_DBCopy, true); Connection connOld = openConnection(OLD_DBCopy, loadFromDBCopy)) {
                    DatabaseMetaData dbm = conn.getMetaData();

                    DatabaseMetaData dbmOld = connOld.getMetaData();
                    // Fecthing all table names
                    List<String> tablesNew = listTableNames(dbm);

                    Set<String> tablesOld = listTableNameSet(dbmOld);

                    // Eliminar de tablas de nuevo DB todas las tablas que estan en el antiguo
                    Set<String> pendingTables = new HashSet<>(tablesNew);
                    // Example: template tables {a, b, c} and old tables {a, c, x} leave {b} to
                    // create.
                    pendingTables.removeAll(tablesOld);

                    if (!pendingTables.isEmpty()) {
                        try (Statement stmt = connOld.createStatement()) {
                            for (String tableToCreate : pendingTables) {
                                String sSql = buildCreateTable(dbm, tableToCreate);
                                stmt.executeUpdate(sSql);
                                log.log(Level.INFO, "Tabla agregada en base de datos 2: {0}", tableToCreate);
                            }
                        }
                    }
                }
            } catch (SQLException | ClassNotFoundException ex) {
                // Errors are printed here and never reach runStep, so a failed step logs no
                // warning and the next step runs.
                ex.printStackTrace();
            }
        });

        // Step 2 drops from the old copy every table the template does not have. Rows in those
        // tables are never copied into the new file.
        runStep("eliminarTablasRedundantes", () -> {
            boolean loadFromDBCopy = loadFromDB;
            String OLD_DBCopy = OLD_DB;
            String NEW_DBCopy = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
            final String DB_DRIVER = AppStrings.SQLITE_DRIVER_CLASS;

            try {
                Class.forName(DB_DRIVER);
                Connection connOld;
                try (Connection conn = openConnection(NEW_DBCopy, true)) {
                    // connOld is opened inside the block but closed by the explicit call after it,
                    // not by try-with-resources.
                    connOld = openConnection(OLD_DBCopy, loadFromDBCopy);

                    DatabaseMetaData dbm = conn.getMetaData();
                    DatabaseMetaData dbmOld = connOld.getMetaData();
                    // Fecthing all table names
                    Set<String> tablesNew = listTableNameSet(dbm);

                    Set<String> tablesOld = listTableNameSet(dbmOld);

                    // Eliminar de tablas de antiguo DB todas las tablas que no estan en nuevo
                    Set<String> pendingTables = new HashSet<>(tablesOld);
                    // Example: old tables {a, c, x} minus template tables {a, b, c} leaves {x},
                    // which is dropped.
                    pendingTables.removeAll(tablesNew);

                    if (!pendingTables.isEmpty()) {
                        try (Statement stmt = connOld.createStatement()) {
                            for (String tableToDelete : pendingTables) {
                                String sSql = "DROP TABLE IF EXISTS " + tableToDelete;
                                stmt.executeUpdate(sSql);
                                log.log(Level.INFO, "Tabla eliminada en base de datos 2: {0}", tableToDelete);
                            }
                        }
                    }
                }
                connOld.close();
            } catch (SQLException | ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        });

        // Step 3 drops, for each template table, the columns the old copy has but the template
        // table lacks. Afterwards the old copy holds no columns outside the template.
        runStep("eliminarColumnasRedundantes", () -> {
            boolean loadFromDBCopy = loadFromDB;
            String OLD_DBCopy = OLD_DB;
            String NEW_DBCopy = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
            final String DB_DRIVER = AppStrings.SQLITE_DRIVER_CLASS;

            try {
                Class.forName(DB_DRIVER);
                Connection connOld;
                try (Connection conn = openConnection(NEW_DBCopy, true)) {
                    connOld = openConnection(OLD_DBCopy, loadFromDBCopy);

                    DatabaseMetaData dbm = conn.getMetaData();

                    DatabaseMetaData dbmOld = connOld.getMetaData();
                    // Fecthing all table names
                    Set<String> tablesNew = listTableNameSet(dbm);

                    for (String aTable : tablesNew) {
                        Set<String> columnsNew = listColumnSet(dbm, aTable);

                        // A template table missing from the old copy gives an empty set here, so
                        // nothing is dropped for it.
                        Set<String> columnsOld = listColumnSet(dbmOld, aTable);

                        // Eliminar de las columnas del antiguo DB todas las columnas que tiene el nuevo
                        Set<String> pendingColumns = new HashSet<>(columnsOld);
                        // Example: old columns (id, nombre, viejo) against template columns (id,
                        // nombre) leave viejo to drop.
                        pendingColumns.removeAll(columnsNew);

                        if (!pendingColumns.isEmpty()) {
                            // eliminar pendientes
                            try (Statement stmt = connOld.createStatement()) {
                                for (String k : pendingColumns) {
                                    String sSql = "ALTER TABLE " + aTable + " DROP COLUMN " + k;
                                    stmt.executeUpdate(sSql);
                                    log.log(Level.INFO, "Columna eliminada en tabla 2: {0}.{1}", new Object[]{aTable, k});
                                }
                            }
                        }
                    }
                }
                connOld.close();
            } catch (SQLException | ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        });

        // Step 4 adds to the old copy every template column it lacks, taking the type, default and
        // primary-key flag from the template. After steps 1 to 4 the old copy's columns can line
        // up with the template's when rows are copied.
        runStep("agregarColumnasPendientesDefault", () -> {
            boolean loadFromDBCopy = loadFromDB;
            String OLD_DBCopy = OLD_DB;
            String NEW_DBCopy = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
            final String DB_DRIVER = AppStrings.SQLITE_DRIVER_CLASS;

            try {
                Class.forName(DB_DRIVER);
                // Both connections here are closed by the explicit calls at the end of the try
                // block.
                Connection conn = openConnection(NEW_DBCopy, true);
                Connection connOld = openConnection(OLD_DBCopy, loadFromDBCopy);

                DatabaseMetaData dbm = conn.getMetaData();

                DatabaseMetaData dbmOld = connOld.getMetaData();
                // Fecthing all table names
                List<String> tablesNew = listTableNames(dbm);
                for (String aTable : tablesNew) {
                    /*
                     * AGREGAR LAS COLUMNAS PENDIENTES
                     * Fecthing all columns per table
                     */

                    Set<String> columnsNew = listColumnSet(dbm, aTable);

                    Set<String> columnsOld = listColumnSet(dbmOld, aTable);

                    // Eliminar de las columnas del nuevo DB todas las columnas que tiene el antiguo
                    Set<String> pendingColumns = new HashSet<>(columnsNew);
                    // Example: template columns (id, nombre, precio) against old columns (id,
                    // nombre) leave precio to add.
                    pendingColumns.removeAll(columnsOld);
                    // Ordenar en sentido inverso
                    List<String> pendingColumnsAux = new ArrayList<>(pendingColumns);
                    // Reverses the HashSet's iteration order; the LinkedHashSet then keeps that
                    // reversed order for the ALTER statements.
                    Collections.reverse(pendingColumnsAux);
                    pendingColumns = new LinkedHashSet<>(pendingColumnsAux);

                    if (!pendingColumns.isEmpty()) {
                        Statement stmt = connOld.createStatement();
                        for (String k : pendingColumns) {
                            final String table = aTable;
                            final String column = k;
                            // Reads the column's type from the template. The same column is
                            // queried a second time, below, for its default.
                            ResultSet rs = dbm.getColumns(null, null, table, column);
                            String COLUMN_TYPE = rs.next() ? rs.getString("TYPE_NAME") : null;
                            rs = dbm.getColumns(null, null, table, column);
                            String COLUMN_DEF = rs.next() ? rs.getString("COLUMN_DEF") : null;
                            // A column with no default in the template is added with DEFAULT NULL.
                            if (COLUMN_DEF == null) {
                                COLUMN_DEF = "NULL";
                            }

                            String IS_PRIMARY = "";

                            // Marks the column PRIMARY KEY when it appears in the template table's
                            // primary-key list; names are compared case-insensitively.
                            rs = dbm.getPrimaryKeys(null, null, table);
                            while (rs.next()) {
                                String columnName = rs.getString("COLUMN_NAME");
                                if (columnName.equalsIgnoreCase(k)) {
                                    IS_PRIMARY = "PRIMARY KEY";
                                    break;
                                }
                            }
                            // SQLite's ALTER TABLE ADD COLUMN does not accept CURRENT_TIMESTAMP as
                            // a default. DATE columns and columns defaulting to CURRENT_TIMESTAMP
                            // are therefore added as DATETIME with no default and filled by a
                            // separate UPDATE.
                            if (COLUMN_TYPE.equalsIgnoreCase("DATE") || "CURRENT_TIMESTAMP".equalsIgnoreCase(COLUMN_DEF)) {
                                COLUMN_TYPE = "DATETIME";
                                COLUMN_DEF = "CURRENT_TIMESTAMP";
                                // Example: a template DATE column fecha becomes "ALTER TABLE t ADD
                                // COLUMN fecha DATETIME", then "UPDATE t SET fecha =
                                // CURRENT_TIMESTAMP", so existing rows get the time of the
                                // migration.
                                String sSql = "ALTER TABLE " + aTable + " ADD COLUMN " + k + " " + COLUMN_TYPE;
                                log.log(Level.FINE, sSql);
                                stmt.executeUpdate(sSql);
                                sSql = "UPDATE " + aTable + " SET " + k + " = " + COLUMN_DEF;
                                log.log(Level.FINE, "{0} -------------------------", sSql);
                                stmt.executeUpdate(sSql);
                                // Skips the generic ALTER and the INFO log below for this column.
                                continue;
                            }
                            // Example: type REAL, default 0 and not a key give "ALTER TABLE t ADD
                            // COLUMN c REAL DEFAULT 0 " with a trailing space from the empty key
                            // text.
                            String sSql = "ALTER TABLE " + aTable + " ADD COLUMN " + k + " " + COLUMN_TYPE + " DEFAULT " + COLUMN_DEF + " " + IS_PRIMARY;

                            log.log(Level.FINE, sSql);
                            stmt.executeUpdate(sSql);
                            log.log(Level.INFO, "Columna agregada en tabla 2: {0}.{1}", new Object[]{aTable, k});
                        }
                        stmt.close();
                    }
                }
                conn.close();
                connOld.close();
            } catch (SQLException | ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        });

        // Copies every row from the old file into the new one, table by table, for each table in
        // the template. The SELECT list has template columns found in the old table first, in
        // template order, then any old-only columns. Its first positions match the INSERT
        // placeholders when the old table has all the template's columns, which the three earlier
        // steps work towards; old-only columns are left out. A failed copy sets copyFailed.
        boolean[] copyFailed = {false};
        runStep("insertarValoresNuevos", () -> {
            boolean loadFromDBCopy = loadFromDB;
            String OLD_DBCopy = OLD_DB;
            String NEW_DBCopy = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
            final String DB_DRIVER = AppStrings.SQLITE_DRIVER_CLASS;

            try {
                Class.forName(DB_DRIVER);
                Connection connOld;
                // The new file is opened with the key first; rows are written into it through
                // conn, and read from connOld.
                try (Connection conn = openConnection(NEW_DBCopy, true)) {
                    connOld = openConnection(OLD_DBCopy, loadFromDBCopy);

                    DatabaseMetaData dbm = conn.getMetaData();

                    // Fecthing all table names
                    List<String> allTables = listTableNames(dbm);
                    for (String aTable : allTables) {
                        log.log(Level.FINE, "Table : {0}", aTable);
                        List<String> columnsNew = listColumnNames(dbm, aTable);
                        // Steps 1 to 4 have already shaped the old copy, so these names are read
                        // after the schema changes.
                        List<String> columnsOld = listColumnNamesFrom(connOld, aTable);
                        if (!columnsNew.isEmpty()) {
                            List<String> columns = new ArrayList<>(columnsOld.size());
                            // Example: template columns (id, nombre, precio) and old columns
                            // (nombre, id, precio) give the SELECT list (id, nombre, precio),
                            // which matches the INSERT column order.
                            columnsNew.stream().filter((t) -> {
                                return columnsOld.contains(t);
                            }).forEachOrdered((t) -> {
                                columns.add(t);
                            });
                            columnsOld.stream().filter((t) -> {
                                if (!columns.contains(t)) {
                                    return true;
                                }
                                return false;
                            }).forEachOrdered((t) -> {
                                columns.add(t);
                            });
                            // cargar
                            try {
                                Statement select = connOld.createStatement();
                                // Old values are read back by position. Position f of the result
                                // feeds placeholder f of the INSERT below.
                                ResultSet dataSet = select.executeQuery("SELECT " + String.join(", ", columns) + " FROM " + aTable + ";");
                                // INSERT OR REPLACE means an old row whose key matches a row
                                // already seeded in the template replaces that row rather than
                                // failing.
                                StringBuilder insert = new StringBuilder("INSERT OR REPLACE INTO " + aTable + " (");
                                insert.append(String.join(", ", columnsNew)).append(") VALUES (");
                                for (int i = 0; i < columnsNew.size(); i++) {
                                    insert.append("?");
                                    if (i < columnsNew.size() - 1) {
                                        insert.append(", ");
                                    }
                                }
                                insert.append(");");
                                // Desactivar autocommit
                                conn.setAutoCommit(false);

                                try (PreparedStatement stmIn = conn.prepareStatement(insert.toString());) {
                                    int i = 0;
                                    while (dataSet.next()) {
                                        // Values are bound by position as text, and SQLite's
                                        // column affinity converts them on insert.
                                        for (int f = 1; f <= Math.min(columns.size(), columnsNew.size()); f++) {
                                            stmIn.setString(f, dataSet.getString(f));
                                        }
                                        stmIn.addBatch();
                                        i++;
                                        // Example: 600 rows are committed after rows 250 and 500,
                                        // and the final executeBatch and commit below write the
                                        // last 100.
                                        if (i % 250 == 0) {
                                            stmIn.executeBatch();
                                            // Realizar un commit cada 250 inserciones
                                            conn.commit();
                                        }
                                    }
                                    // Ejecutar el lote restante
                                    stmIn.executeBatch();

                                    // Realizar commit final
                                    conn.commit();
                                }
                            } catch (SQLException ex) {
                                // A failure here is logged and the loop goes on to the next
                                // table; afterwards the whole update is undone from the backup.
                                Logger.getLogger(SchemaUpdater.class.getName()).log(Level.SEVERE, null, ex);
                                // Only sets the flag; the loop still moves on to the remaining
                                // tables. The one-element array is used because the lambda can
                                // only capture effectively final locals.
                                copyFailed[0] = true;
                            }
                        }
                    }
                }
                connOld.close();
            } catch (ClassNotFoundException | SQLException ex) {
                ex.printStackTrace();
                // A driver or connection failure also counts as a failed copy.
                copyFailed[0] = true;
            }
        });
        // A failed copy puts the original file back and leaves DB_V as it was.
        if (copyFailed[0]) {
            // Copies the timestamped backup over the live file; db_old.db is left in place.
            AppUtils.copyFile(AppUtils.getDataFolder() + db_backup + ".db", NEW_DB);
            AppUtils.showError("ERROR AL ACTUALIZAR", "SE RESTAURÓ LA " + AppStrings.DATABASE_LABEL + " ANTERIOR", 5);
            return;
        }

        log.log(Level.FINE, "-----------------A--------------------------------");
        opt = "EJECUTAR CONSULTA";
        AppUtils.showMessage(opt, "ACTUALIZANDO " + AppStrings.DATABASE_LABEL, 10);
        // The first open uses the key only when loadFromDB is set, and openConnection retries the
        // other way on a not-a-database error.
        executeUpdate(NEW_DB, sb.toString(), loadFromDB);

        // Each of these statements opens its own connection with the key first. A failure shows an
        // error dialog, and the next statement still runs.
        executeUpdate(NEW_DB, "UPDATE cliente set comentario='' WHERE comentario is NULL", true);

        executeUpdate(NEW_DB, "INSERT OR IGNORE INTO medico (id, nombre, telefono, email, cedula, direccion, comentario) VALUES (1, '1 GENERICO', '1234567890','NA','','','')", true);

        executeUpdate(NEW_DB, "UPDATE cliente set direccion='' WHERE direccion is NULL", true);
        executeUpdate(NEW_DB, "UPDATE cliente set comentario='' WHERE comentario is NULL", true);
        executeUpdate(NEW_DB, "UPDATE precio_venta SET cantidad=1 WHERE cantidad=0", true);
        executeUpdate(NEW_DB, "UPDATE venta SET estado='PAGADO' WHERE estado='PEDIENTE' AND pendiente=0", true);
        executeUpdate(NEW_DB, "UPDATE producto SET existencia = 0  WHERE existencia < 0", true);
        executeUpdate(NEW_DB, "UPDATE producto SET precio_compra = 0.01  WHERE precio_compra <= 0", true);
        executeUpdate(NEW_DB, "UPDATE producto SET fecha_venta=CURRENT_TIMESTAMP WHERE fecha_venta IS NULL", true);
        executeUpdate(NEW_DB, "UPDATE producto SET fecha_compra=CURRENT_TIMESTAMP WHERE fecha_compra IS NULL", true);
        executeUpdate(NEW_DB, "UPDATE precio_venta SET utilidad=0.01 WHERE utilidad IS NULL", true);
        // Short payment labels are rewritten to their full names; the next line does the same for
        // transfers.
        executeUpdate(NEW_DB, "UPDATE caja_movimiento SET movimiento='TARJETA DE DÉBITO' WHERE movimiento == 'TARJETA'", true);
        executeUpdate(NEW_DB, "UPDATE caja_movimiento SET movimiento='TRANSFERENCIA ELECTRÓNICA' WHERE movimiento == 'TRANSFERENCIA'", true);
        executeUpdate(NEW_DB, "UPDATE cliente set comentario='' WHERE comentario is NULL", true);
        // Empty-text purchase dates get the current date-time, inlined as a quoted literal; the
        // next line does the same for sale dates.
        executeUpdate(NEW_DB, "UPDATE producto set fecha_compra = '" + AppUtils.currentDateTime() + "' WHERE fecha_compra = ''", true);
        executeUpdate(NEW_DB, "UPDATE producto set fecha_venta = '" + AppUtils.currentDateTime() + "' WHERE fecha_venta = ''", true);

        log.log(Level.FINE, "-----------------B--------------------------------");
        // Only writes a log marker.
        if (!loadFromDB) {
            log.log(Level.FINE, "-----------------C--------------------------------");
        }

        executeUpdate(NEW_DB, "UPDATE precio_venta SET utilidad=0.01 WHERE utilidad IS NULL", true);

        executeUpdate(NEW_DB, "UPDATE venta SET id_caja=1 WHERE id_caja=0", true);

        // Brand ids below 1 are moved to 1.
        executeUpdate(NEW_DB, "UPDATE marca SET id=1 WHERE id < 1", true);

        // Shown even when some steps failed inside runStep.
        AppUtils.showMessage(AppStrings.UPDATE_LABEL, "BASE DE DATOS ACTUALIZADA", 5);
        // Written even when some steps failed, because runStep and the catch blocks in the steps
        // swallow their errors; only a failed row copy returns earlier.
        AppUtils.saveSetting("DB_V", "2");
    }

    /**
     * Verifica si la base de datos activa tiene todas las tablas y columnas
     * requeridas, comparando contra la plantilla vacía incluida ({@code /b/b}).
     *
     * <p>Usa la conexión activa de la aplicación (SQLite o MariaDB / MySQL).
     *
     * @return texto legible con el diagnóstico
     */
    public static String checkSchemaStatus() {
        // Takes /b/b as the reference template, falling back to /b/b_empty. The stream is copied
        // into a temporary file because the driver opens file paths. The finally block deletes
        // that file on every exit.
        java.io.InputStream in = null;
        Path tmp = null;
        try {
            in = AppUtils.class.getResourceAsStream("/b/b");
            if (in == null) {
                in = AppUtils.class.getResourceAsStream("/b/b_empty");
            }
            if (in == null) {
                return "No se encontró la plantilla de referencia (/b/b) en los recursos.";
            }
            // The temporary file gets a random name between the given prefix and the .db suffix,
            // so concurrent checks do not clash.
            tmp = Files.createTempFile("acmepos-schema-ref-", ".db");
            try (java.io.InputStream src = in) {
                Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
            }

            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
            // The active connection comes from the shared manager and is closed, together with the
            // reference connection, at the end of the try.
            DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();

            try (Connection ref = openConnection(tmp.toAbsolutePath().toString(), true);
                 Connection real = manager.getConnection()) {

                DatabaseMetaData refMeta = ref.getMetaData();
                DatabaseMetaData realMeta = real.getMetaData();
                // The catalog narrows the active side's metadata to the current database. The
                // template side passes null, since it is a single SQLite file.
                String realCatalog = real.getCatalog();

                // Keys are lower-case names in a TreeMap, so tables match regardless of case and
                // are reported alphabetically with their original spelling.
                Map<String, String> refTables = mapTablesLower(refMeta, null);
                Map<String, String> realTables = mapTablesLower(realMeta, realCatalog);

                List<String> missingTables = new ArrayList<>();
                Map<String, List<String>> missingColumns = new LinkedHashMap<>();
                Map<String, List<String>> extraColumns = new LinkedHashMap<>();

                for (Map.Entry<String, String> e : refTables.entrySet()) {
                    String lower = e.getKey();
                    String refName = e.getValue();
                    String realTableName = realTables.get(lower);
                    if (realTableName == null) {
                        missingTables.add(refName);
                        continue;
                    }
                    Map<String, String> refCols = mapColumnsLower(refMeta, null, refName);
                    Map<String, String> realCols = mapColumnsLower(realMeta, realCatalog, realTableName);
                    List<String> tableMissing = new ArrayList<>();
                    for (Map.Entry<String, String> rc : refCols.entrySet()) {
                        if (!realCols.containsKey(rc.getKey())) {
                            // Special case: a missing id_online on producto is not reported when
                            // the active table has id_online_externo.
                            if ("producto".equalsIgnoreCase(refName) && "id_online".equals(rc.getKey())
                                    && realCols.containsKey("id_online_externo")) {
                                continue;
                            }
                            tableMissing.add(rc.getValue());
                        }
                    }
                    if (!tableMissing.isEmpty()) {
                        missingColumns.put(refName, tableMissing);
                    }
                    List<String> tableExtra = new ArrayList<>();
                    for (Map.Entry<String, String> rc : realCols.entrySet()) {
                        // Columns found only in the active database are listed as extra but do not
                        // affect the ESTADO line.
                        if (!refCols.containsKey(rc.getKey())) {
                            tableExtra.add(rc.getValue());
                        }
                    }
                    if (!tableExtra.isEmpty()) {
                        extraColumns.put(refName, tableExtra);
                    }
                }

                List<String> extraTables = new ArrayList<>();
                for (Map.Entry<String, String> e : realTables.entrySet()) {
                    if (!refTables.containsKey(e.getKey())) {
                        extraTables.add(e.getValue());
                    }
                }

                String integrity = "";
                // The integrity check runs only for SQLite, and only the first result row is kept.
                // An error is shown in its place rather than aborting the report.
                if (!manager.isMariaDb()) {
                    try (Statement st = real.createStatement();
                         ResultSet ir = st.executeQuery("PRAGMA integrity_check")) {
                        if (ir.next()) {
                            integrity = ir.getString(1);
                        }
                    } catch (SQLException ex) {
                        integrity = "Error: " + ex.getMessage();
                    }
                }

                StringBuilder sb = new StringBuilder();
                sb.append("Motor: ").append(manager.isMariaDb() ? "MariaDB / MySQL" : "SQLite (SQLCipher)").append("\n");
                if (realCatalog != null && !realCatalog.isEmpty()) {
                    sb.append("Base de datos: ").append(realCatalog).append("\n");
                }
                sb.append("Tablas en plantilla: ").append(refTables.size())
                        .append(" | Tablas en BD activa: ").append(realTables.size())
                        .append("\n");
                if (!integrity.isEmpty()) {
                    sb.append("Integridad SQLite: ").append(integrity).append("\n");
                }
                sb.append("\n");

                // The state is OK exactly when no table and no column is missing; extra tables and
                // columns are only listed.
                if (missingTables.isEmpty() && missingColumns.isEmpty()) {
                    sb.append("ESTADO: OK — Todas las tablas y columnas requeridas están presentes.\n");
                } else {
                    sb.append("ESTADO: INCOMPLETO\n");
                    if (!missingTables.isEmpty()) {
                        sb.append("\nTablas faltantes (").append(missingTables.size()).append("):\n");
                        for (String t : missingTables) {
                            sb.append("  - ").append(t).append("\n");
                        }
                    }
                    if (!missingColumns.isEmpty()) {
                        sb.append("\nColumnas faltantes:\n");
                        for (Map.Entry<String, List<String>> e : missingColumns.entrySet()) {
                            sb.append("  - ").append(e.getKey()).append(": ")
                                    .append(String.join(", ", e.getValue())).append("\n");
                        }
                    }
                }

                if (!extraTables.isEmpty()) {
                    sb.append("\nTablas adicionales (no en plantilla): ")
                            .append(String.join(", ", extraTables))
                            .append("\n");
                }
                if (!extraColumns.isEmpty()) {
                    sb.append("\nColumnas adicionales (no en plantilla):\n");
                    for (Map.Entry<String, List<String>> e : extraColumns.entrySet()) {
                        sb.append("  - ").append(e.getKey()).append(": ")
                                .append(String.join(", ", e.getValue())).append("\n");
                    }
                }

                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure, including a missing driver class or a connection error, comes back as
            // report text instead of being thrown.
            return "No se pudo verificar el estado de la base de datos:\n" + e.getMessage();
        } finally {
            // Removes the temporary template copy; a failed delete is ignored so it cannot replace
            // the report.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps each lower-case table name to its original spelling. Null names and SQLite's internal
     * sqlite_ tables are skipped, and names that differ only in case collapse to the last one
     * read.
     */
    private static Map<String, String> mapTablesLower(DatabaseMetaData meta, String catalog) throws SQLException {
        Map<String, String> out = new TreeMap<>();
        try (ResultSet rs = meta.getTables(catalog, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name == null) {
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.startsWith("sqlite_")) {
                    continue;
                }
                out.put(lower, name);
            }
        }
        return out;
    }

    /**
     * Maps each lower-case column name to its original spelling, keeping metadata order. Names
     * that differ only in case collapse to the last one read.
     */
    private static Map<String, String> mapColumnsLower(DatabaseMetaData meta, String catalog, String table) throws SQLException {
        Map<String, String> out = new LinkedHashMap<>();
        try (ResultSet rs = meta.getColumns(catalog, null, table, null)) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                if (name != null) {
                    out.put(name.toLowerCase(Locale.ROOT), name);
                }
            }
        }
        return out;
    }

    /**
     * Example: appending "A" and then "B" gives "A; B", with no separator before the first
     * statement or after the last.
     */
    private static void appendStatement(StringBuilder sb, String statement) {
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(statement);
    }

    /**
     * Runs one SQL string on a fresh connection to the new file. Errors are shown in a dialog and
     * not rethrown, so the caller's sequence of statements always continues.
     */
    private static void executeUpdate(String newDbPath, String sql, boolean useCipher) {
        try {
            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
            try (Connection conn = openConnection(newDbPath, useCipher);
                 Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(sql);
            }
        } catch (ClassNotFoundException | SQLException ex) {
            AppUtils.showError("ERROR AL ACTUALIZAR", "VERIFIQUE " + ex.getMessage(), 5);
        }
    }
}
