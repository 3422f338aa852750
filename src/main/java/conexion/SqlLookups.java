package conexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import app.core.SpanishCipher;

/**
 * SqlLookups provee utilidades para facilitar la interacción con consultas SQL.
 * <p>
 * Proporciona métodos para normalizar cadenas, cargar mapas de identificadores,
 * y buscar o insertar nuevos registros en la base de datos.
 * </p>
 */
public class SqlLookups {

	/**
	 * Logger de esta clase.
	 */
	private static final Logger LOG = LogManager.getLogger(SqlLookups.class);

	/**
	 * Normaliza una cadena eliminando espacios al inicio y al final,
	 * y convirtiéndola a mayúsculas.
	 *
	 * @param val cadena a normalizar
	 * @return cadena normalizada o cadena vacía si el argumento es nulo o vacío
	 */
	public static String normalize(String val) {
		// Whitespace-only input counts as empty. Locale.ROOT keeps the upper-casing the same
		// whatever the default locale is.
		if (val == null || val.trim().isEmpty()) {
			return "";
		}
		return val.trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * Normalizes first, then applies SpanishCipher.encrypt. Blank input returns "" without calling
	 * the cipher.
	 */
	public static String normalizeKey(String val) {
		String up = normalize(val);
		if (up.isEmpty()) {
			return "";
		}
		return SpanishCipher.encrypt(up);
	}

	/**
	 * Carga un mapa de nombre vs id desde una tabla SQL.
	 * <p>
	 * Ejecuta la consulta "SELECT id, nombre FROM [tableName]" y construye
	 * un mapa donde la clave es el nombre y el valor es el id.
	 * </p>
	 *
	 * @param conn conexión a la base de datos
	 * @param table nombre de la tabla a consultar
	 * @return mapa con nombres vs ids
	 * @throws SQLException si ocurre un error al acceder a la base de datos
	 */
	public static Map<String, Integer> loadIdMap(Connection conn, String table) throws SQLException {
		Map<String, Integer> map = new HashMap<>();
		// The table name is concatenated into the SQL, so it must be a fixed identifier. With
		// duplicate nombre values, the last row read wins.
		String sql = "SELECT id, nombre FROM " + table;
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				map.put(rs.getString(2), rs.getInt(1));
			}
		}
		return map;
	}

	/**
	 * Busca el id correspondiente a un valor en un mapa, y si no se encuentra,
	 * inserta un nuevo registro en la tabla correspondiente para obtener un nuevo id.
	 *
	 * @param conn conexión a la base de datos
	 * @param table nombre de la tabla donde se debe buscar o insertar
	 * @param map mapa de caché de ids existentes (nombre vs id)
	 * @param insertStmt sentencia preparada para insertar un nuevo registro
	 * @param val valor que determina el id (nombre o valor a buscar)
	 * @return id encontrado o insertado, o 0 si no se pudo determinar
	 * @throws SQLException si ocurre un error al acceder a la base de datos
	 */
	public static int findOrInsertId(Connection conn, String table, Map<String, Integer> map, PreparedStatement insertStmt, String val) throws SQLException {
		// Blank input returns 0 without inserting. The same 0 also means the id could not be
		// found.
		if (val == null || val.trim().isEmpty()) {
			return 0;
		}

		// Buscar primero en el mapa (caché de ids existentes)
		Integer id = map.get(val);
		// The cache is keyed by val exactly as passed, untrimmed and case-sensitive, so it must
		// match the form stored in the map.
		if (id != null) {
			return id;
		}

		// Si no está en el mapa, ejecutar la sentencia insert
		insertStmt.setString(1, val);
		// insertStmt must take the name as its first parameter. Generated keys are read only if it
		// was prepared to return them; otherwise the SELECT below is used.
		insertStmt.executeUpdate();

		// Recuperar el id insertado desde las llaves generadas
		try (ResultSet rs = insertStmt.getGeneratedKeys()) {
			if (rs.next()) {
				id = rs.getInt(1);
				map.put(val, id);
				return id;
			}
		}

		// Como respaldo, buscar el id por nombre si no se obtuvieron llaves generadas
		String selectSql = "SELECT id FROM " + table + " WHERE nombre = ?";
		// Reached when the driver returns no keys. A name found here is also cached.
		try (PreparedStatement selectStmt = conn.prepareStatement(selectSql)) {
			selectStmt.setString(1, val);
			try (ResultSet rs2 = selectStmt.executeQuery()) {
				if (rs2.next()) {
					id = rs2.getInt(1);
					map.put(val, id);
					return id;
				}
			}
		}

		return 0;
	}

	
}
