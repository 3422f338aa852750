/*
 * Copies a bundled SQLite file to a fixed path under the user's home directory, opens the copy
 * through the SQLite JDBC driver with a cipher key, and fills each non-internal table of the copy
 * that also exists in MariaDB from the MariaDB table of the same name. migrateMariaDbToSqlite
 * fixes the destination and delegates to migrateToFile, which locates the source with
 * resolveBundledDatabasePath, reads target columns with readColumns and source columns with
 * readColumnNameSet, and builds each value through defaultValueFor and convertValueForSqlite.
 * Column names from both sides are matched after normalizeName, so case and surrounding spaces do
 * not matter. All table writes share one SQLite transaction, committed once at the end or rolled
 * back on any exception.
 */
package conexion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inicializa la base SQLite copiando la base de datos 'b' incluida (resources/b/b)
 * y migra a ella los datos de las tablas existentes en MariaDB.
 */
public class DatabaseMigrator2 {

	private static final Logger log = LogManager.getLogger(DatabaseMigrator2.class);

	/** Metadatos de una columna SQLite: valor por defecto y si es NOT NULL. */
	private static final class ColumnInfo {
		/**
		 * Name as SQLite metadata reports it; used verbatim in the INSERT column list and
		 * normalized only for matching against MariaDB.
		 */
		final String columnName;
		/**
		 * Raw COLUMN_DEF text, which may be a quoted literal, a number, NULL or CURRENT_TIMESTAMP;
		 * parsed by defaultValueFor.
		 */
		final String defaultValue;
		/**
		 * java.sql.Types code as reported by the SQLite driver, used to pick fallback defaults and
		 * to decide whether a Long is treated as a time value.
		 */
		final int dataType;
		final boolean notNull;

		ColumnInfo(String columnName, String defaultValue, int dataType, boolean notNull) {
			this.columnName = columnName;
			this.defaultValue = defaultValue;
			this.dataType = dataType;
			this.notNull = notNull;
		}
	}

	/**
	 * The classpath resource is used only when its URL has the file protocol; inside a JAR the
	 * protocol differs, so the lookup falls through to src/main/resources/b/b and then
	 * target/classes/b/b under the working directory.
	 */
	private static String resolveBundledDatabasePath() throws FileNotFoundException {
		Path bundled = null;
		try {
			URL resourceUrl = DatabaseMigrator2.class.getResource("/b/b");
			if (resourceUrl != null && "file".equals(resourceUrl.getProtocol())) {
				bundled = Paths.get(resourceUrl.toURI()).toAbsolutePath().normalize();
			}
		} catch (Exception ignored) {
			// Fall through to filesystem-based candidates.
		}
		if (bundled == null || !Files.exists(bundled)) {
			bundled = Paths.get("src/main/resources/b/b").toAbsolutePath().normalize();
		}
		if (!Files.exists(bundled)) {
			bundled = Paths.get("target/classes/b/b").toAbsolutePath().normalize();
		}
		// The exception message names only the last candidate tried.
		if (!Files.exists(bundled)) {
			throw new FileNotFoundException(
					"No se encontró la base de datos 'b'. Ruta probada: " + bundled
							+ ". Coloca el archivo en src/main/resources/b/b o en target/classes/b/b.");
		}
		return bundled.toString();
	}

	/** Copia la base 'b' a ~/.isypos/dbM.db y migra los datos desde MariaDB. */
	public static Path migrateMariaDbToSqlite(String mariaHost, String mariaDbName, String mariaPort,
			String mariaUser, String mariaPassword) throws IOException {
		// The destination is fixed, and the copy in migrateToFile overwrites whatever file is
		// already there.
		Path destination = Paths.get(System.getProperty("user.home"), ".isypos", "dbM.db")
				.toAbsolutePath()
				.normalize();
		Files.createDirectories(destination.getParent());
		// sneakyThrow lets checked exceptions such as SQLException leave this method unchanged
		// even though its signature declares only IOException.
		try {
			return migrateToFile(mariaHost, mariaDbName, mariaPort, mariaUser, mariaPassword, destination);
		} catch (Exception e) {
			// Propaga las excepciones comprobadas sin envolverlas
			throw sneakyThrow(e);
		}
	}

	private static Path migrateToFile(String mariaHost, String mariaDbName, String mariaPort,
			String mariaUser, String mariaPassword, Path destinationFile) throws Exception {
		Connection mariaConn = null;
		Connection sqliteConn = null;

		try {
			Class.forName("org.mariadb.jdbc.Driver");
			String mariaUrl = "jdbc:mariadb://" + mariaHost.trim() + ":" + mariaPort.trim() + "/"
					+ mariaDbName.trim();
			// MariaDB is connected before the bundled file is copied, so a failed login leaves an
			// existing destination file untouched.
			mariaConn = DriverManager.getConnection(mariaUrl, mariaUser, mariaPassword);

			String sourcePath = resolveBundledDatabasePath();
			if (destinationFile.getParent() != null) {
				Files.createDirectories(destinationFile.getParent());
			}
			String sqlitePath = destinationFile.toAbsolutePath().normalize().toString();
			// Each run starts from a fresh copy of the bundled file, which discards data from any
			// earlier migration.
			Files.copy(Paths.get(sourcePath), Paths.get(sqlitePath), StandardCopyOption.REPLACE_EXISTING);
			log.info("Copiada b -> {}", sqlitePath);

			Class.forName("org.sqlite.JDBC");
			// The key is URL-encoded because it is appended as a query parameter of the JDBC URL.
			String sqliteUrl = "jdbc:sqlite:" + sqlitePath + "?cipher=sqlcipher&legacy=4&key="
					+ java.net.URLEncoder.encode(api.AppUtils.decodeKey("=2#.,1!4.42,5\u00bf"), java.nio.charset.StandardCharsets.UTF_8);
			try {
				sqliteConn = DriverManager.getConnection(sqliteUrl);
			} catch (SQLException e) {
				// When the encrypted open fails with one of these messages, the file is reopened
				// without cipher parameters as a plain SQLite database; any other SQLException is
				// rethrown.
				if (e.getMessage() != null && (e.getMessage().contains("CANTOPEN")
						|| e.getMessage().contains("unable to open")
						|| e.getMessage().contains("file is not a database"))) {
					sqliteConn = DriverManager.getConnection("jdbc:sqlite:" + sqlitePath);
				} else {
					throw e;
				}
			}

			try (Statement pragma = sqliteConn.createStatement()) {
				pragma.execute("PRAGMA foreign_keys = OFF");
				pragma.execute("PRAGMA synchronous = OFF");
				pragma.execute("PRAGMA journal_mode = MEMORY");
				pragma.execute("PRAGMA cache_size = -64000");
				pragma.execute("PRAGMA temp_store = MEMORY");
				pragma.execute("PRAGMA locking_mode = EXCLUSIVE");
			}

			// Autocommit off turns the whole migration into one transaction; the finally block
			// switches it back on before closing.
			sqliteConn.setAutoCommit(false);
			DatabaseMetaData sqliteMetaData = sqliteConn.getMetaData();

			List<String> tableNames = new ArrayList<>();
			// The table list comes from the SQLite copy, so the bundled schema decides which
			// tables and columns are migrated; names starting with sqlite_ are the engine's
			// internal tables.
			try (ResultSet tables = sqliteMetaData.getTables(null, null, "%", new String[]{"TABLE"})) {
				while (tables.next()) {
					String tableName = tables.getString("TABLE_NAME");
					if (tableName != null && !tableName.toLowerCase().startsWith("sqlite_")) {
						tableNames.add(tableName);
					}
				}
			}

			for (String tableName : tableNames) {
				List<ColumnInfo> columnInfos = readColumns(sqliteConn, tableName);
				if (columnInfos.isEmpty()) {
					log.warn("Tabla omitida (sin columnas o no existe en SQLite): {}", tableName);
					continue;
				}

				Set<String> sourceColumns;
				try {
					// A failing SELECT, such as for a table absent from MariaDB, skips that table
					// instead of aborting the migration.
					sourceColumns = readColumnNameSet(mariaConn, tableName);
				} catch (SQLException e) {
					log.warn("Tabla omitida (no existe en MariaDB): {}", tableName);
					continue;
				}

				// Every SQLite column is listed in metadata order, so parameter c + 1 matches
				// columnInfos index c.
				StringBuilder insertSql = new StringBuilder("INSERT INTO " + tableName + " (");
				for (int i = 0; i < columnInfos.size(); i++) {
					if (i > 0) {
						insertSql.append(", ");
					}
					insertSql.append(columnInfos.get(i).columnName);
				}
				insertSql.append(") VALUES (");
				for (int i = 0; i < columnInfos.size(); i++) {
					if (i > 0) {
						insertSql.append(", ");
					}
					insertSql.append("?");
				}
				insertSql.append(")");

				try (Statement delete = sqliteConn.createStatement()) {
					// Rows already in the copied table are removed first, so after loading it
					// holds only the MariaDB rows.
					delete.execute("DELETE FROM " + tableName);
				}

				String selectQuery = "SELECT * FROM " + tableName;
				try (Statement selectStmt = mariaConn.createStatement();
						ResultSet rs = selectStmt.executeQuery(selectQuery)) {
					ResultSetMetaData rsMeta = rs.getMetaData();
					// Maps each normalized source column name to its 1-based result index.
					Map<String, Integer> sourceIndex = new HashMap<>();
					for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
						sourceIndex.put(normalizeName(rsMeta.getColumnName(i)), i);
					}

					try (PreparedStatement insertStmt = sqliteConn.prepareStatement(insertSql.toString())) {
						int rowCount = 0;
						int batchCount = 0;
						while (rs.next()) {
							for (int c = 0; c < columnInfos.size(); c++) {
								ColumnInfo info = columnInfos.get(c);
								Object value;
								// A column present in MariaDB takes the source value, replaced by
								// a default only when that value is null and the column is NOT
								// NULL; a column missing from MariaDB gets a default, which may be
								// null for a nullable column.
								if (sourceColumns.contains(normalizeName(info.columnName))) {
									Integer colIdx = sourceIndex.get(normalizeName(info.columnName));
									value = rs.getObject(colIdx != null ? colIdx : 1);
									if (value == null && info.notNull) {
										value = defaultValueFor(info.defaultValue, info.dataType, info.notNull, info.columnName);
									}
								} else {
									value = defaultValueFor(info.defaultValue, info.dataType, info.notNull, info.columnName);
								}
								insertStmt.setObject(c + 1, convertValueForSqlite(value, info));
							}
							insertStmt.addBatch();
							rowCount++;
							batchCount++;
							// Batches are flushed every 10000 rows to bound memory; for 25000 rows
							// this runs 10000, 10000, then the remaining 5000 after the loop.
							if (batchCount >= 10000) {
								insertStmt.executeBatch();
								batchCount = 0;
							}
						}
						if (batchCount > 0) {
							insertStmt.executeBatch();
						}
						log.info("Datos migrados para la tabla: {} ({} filas)", tableName, rowCount);
					}
				}
			}

			// The single commit makes all tables visible together.
			sqliteConn.commit();
			return Paths.get(sqlitePath);
		} catch (Exception e) {
			// Rollback discards every batch of every table, and the original exception is rethrown
			// unchanged.
			if (sqliteConn != null) {
				try {
					sqliteConn.rollback();
				} catch (SQLException ignored) {
					// Ignored.
				}
			}
			throw e;
		} finally {
			if (sqliteConn != null) {
				try {
					sqliteConn.setAutoCommit(true);
				} catch (SQLException ignored) {
					// Ignored.
				}
			}
			closeQuietly(mariaConn);
			closeQuietly(sqliteConn);
		}
	}

	/**
	 * Valor por defecto cuando MariaDB no tiene la columna o el dato es NULL.
	 */
	private static Object defaultValueFor(String defaultValue, int dataTypeInt, boolean notNull, String colName) {
		// The declared default is tried first: CURRENT_TIMESTAMP gives the current time as text, a
		// single-quoted literal gives its content with doubled quotes unescaped ('it''s' gives
		// it's), and numeric text gives a Double when it contains a dot and a Long otherwise.
		if (defaultValue != null && !defaultValue.isEmpty()) {
			String normalized = defaultValue.trim();

			// The current time as Timestamp text with a trailing ".0" removed.
			if ("CURRENT_TIMESTAMP".equalsIgnoreCase(normalized) || "current_timestamp".equals(normalized)) {
				// Timestamp text ends in ".0" only when the fraction is zero, so the fraction is
				// dropped just in that case and kept otherwise.
				return new Timestamp(System.currentTimeMillis()).toString().replaceFirst("\\.0$", "");
			}

			if (normalized.startsWith("'") && normalized.endsWith("'")) {
				return normalized.substring(1, normalized.length() - 1).replace("''", "'");
			}

			// NULL on a NOT NULL column falls through to the name- and type-based fallback below.
			if (normalized.equalsIgnoreCase("NULL")) {
				if (!notNull) {
					return null;
				}
			} else {
				try {
					if (normalized.contains(".")) {
						return Double.parseDouble(normalized);
					} else {
						return Long.parseLong(normalized);
					}
				} catch (NumberFormatException ignored) {
					// Fall through to heuristic.
				}
			}
		}

		// Reached with no usable default; a nullable column with an empty or absent default gets
		// null, while NOT NULL columns and unparsable defaults continue to the fallback.
		if (!notNull && (defaultValue == null || defaultValue.isEmpty())) {
			return null;
		}

		String colLower = (colName != null) ? colName.toLowerCase() : "";
		// Any column whose name contains fecha, date or time in any case, or whose type is a date
		// or time type, gets the current time; a VARCHAR named updated_time qualifies.
		boolean isDateColumn = colLower.contains("fecha") || colLower.contains("date") || colLower.contains("time")
				|| dataTypeInt == Types.TIMESTAMP || dataTypeInt == Types.DATE || dataTypeInt == Types.TIME;

		if (isDateColumn) {
			return new Timestamp(System.currentTimeMillis()).toString().replaceFirst("\\.0$", "");
		}

		// Otherwise the fallback is zero for integer types, 0.0 for decimal and floating types,
		// false for BOOLEAN and BIT, and an empty string for anything else.
		switch (dataTypeInt) {
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
			return 0;
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
			return 0.0;
		case Types.BOOLEAN:
		case Types.BIT:
			return false;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return new Timestamp(System.currentTimeMillis()).toString().replaceFirst("\\.0$", "");
		default:
			return "";
		}
	}

	/** Convierte fechas, marcas de tiempo y centinelas tipo 0000-00-00 a texto apto para SQLite. */
	private static Object convertValueForSqlite(Object value, ColumnInfo columnInfo) {
		// A null value becomes the column's default when the column is NOT NULL and stays null
		// otherwise.
		if (value == null) {
			return columnInfo != null && columnInfo.notNull
					? defaultValueFor(columnInfo.defaultValue, columnInfo.dataType, columnInfo.notNull,
							columnInfo.columnName)
					: null;
		}

		if (value instanceof String) {
			String trimmed = ((String) value).trim();
			// Zero-date strings become the current time for NOT NULL columns and null for nullable
			// ones.
			if ("0000-00-00 00:00:00".equals(trimmed) || "0000-00-00".equals(trimmed)) {
				return columnInfo != null && columnInfo.notNull
						? new Timestamp(System.currentTimeMillis()).toString().replaceFirst("\\.0$", "")
						: null;
			}
		}

		// A Long bound for a column the SQLite driver reports as INTEGER or REAL stays a number.
		if (value instanceof Long && !(columnInfo != null
				&& (columnInfo.dataType == Types.INTEGER || columnInfo.dataType == Types.REAL))) {
			long ts = (Long) value;
			// Longs between 1e12 and 2e12 are read as epoch milliseconds, and those between 1e9
			// and 2e9 as epoch seconds. So 1500000000 becomes timestamp text in a DATETIME column.
			// Integer values and Longs outside these ranges pass through unchanged.
			if (ts >= 1000000000000L && ts <= 2000000000000L) {
				return new Timestamp(ts).toString().replaceFirst("\\.0$", "");
			}
			if (ts >= 1000000000L && ts <= 2000000000L) {
				return new Timestamp(ts * 1000L).toString().replaceFirst("\\.0$", "");
			}
		} else if (value instanceof Timestamp) {
			// Timestamps become text with a zero fraction removed, matching the format used for
			// generated defaults.
			return value.toString().replaceFirst("\\.0$", "");
		} else if (value instanceof Date || value instanceof Time) {
			// java.sql.Date and Time are checked before java.util.Date, which they extend, so they
			// keep their own date-only or time-only text.
			return value.toString();
		} else if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime()).toString().replaceFirst("\\.0$", "");
		}
		// Everything else, including Integers and Longs outside the time ranges, is bound as is.
		return value;
	}

	/**
	 * Returns columns in the order the driver reports them; an unknown table yields an empty list,
	 * which the caller treats as a reason to skip.
	 */
	private static List<ColumnInfo> readColumns(Connection connection, String tableName) throws SQLException {
		List<ColumnInfo> columnInfos = new ArrayList<>();
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet cols = metaData.getColumns(null, null, tableName, null)) {
			while (cols.next()) {
				String columnName = cols.getString("COLUMN_NAME");
				String defaultValue = cols.getString("COLUMN_DEF");
				int dataType = cols.getInt("DATA_TYPE");
				int nullable = cols.getInt("NULLABLE");
				// Only columnNoNulls counts as NOT NULL; columnNullableUnknown is treated as
				// nullable.
				boolean notNull = (nullable == DatabaseMetaData.columnNoNulls);
				columnInfos.add(new ColumnInfo(columnName, defaultValue, dataType, notNull));
			}
		}
		return columnInfos;
	}

	/**
	 * LIMIT 0 reads column names without fetching rows; a missing table raises SQLException, which
	 * the caller uses to skip it.
	 */
	private static Set<String> readColumnNameSet(Connection connection, String tableName) throws SQLException {
		Set<String> names = new HashSet<>();
		String sql = "SELECT * FROM " + tableName + " LIMIT 0";
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				names.add(normalizeName(md.getColumnName(i)));
			}
		}
		return names;
	}

	/**
	 * Null maps to an empty string; " nombre " maps to "NOMBRE".
	 */
	private static String normalizeName(String value) {
		if (value == null) {
			return "";
		}
		return value.trim().toUpperCase();
	}

	/**
	 * Close errors are printed rather than thrown, so in the finally block they never replace an
	 * exception from the migration.
	 */
	private static void closeQuietly(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The unchecked cast erases to Throwable, so the given exception is thrown as is; the
	 * RuntimeException return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
