/*
 * Brings the producto table up to the columns the application expects: an id_online_externo text
 * column (renamed or copied from a legacy id_online when present), plataforma and url_online.
 * actualizarEsquema runs its work at most once per process, using a volatile flag checked before
 * and again inside a class-level lock, and does nothing while
 * CatalogoClient.isCajaAdicionalActiva() is true. The database engine name from detectarMotorBd
 * decides between the SQLite and MySQL forms of the column-changing statements.
 */
package modelo.producto;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProductoSchemaUpdater {

	private static final Logger LOGGER = Logger.getLogger(ProductoSchemaUpdater.class.getName());

	private static volatile boolean realizada;

	private ProductoSchemaUpdater() {
	}

	public static void actualizarEsquema() {

		if (realizada || CatalogoClient.isCajaAdicionalActiva()) {

			return;
		}

		synchronized (ProductoSchemaUpdater.class) {

			if (realizada) {

				return;
			}

			DatabaseConnectionManager databaseConnectionManager = DatabaseConnectionManager.getInstance();
			boolean productoConIdOnline = databaseConnectionManager.columnExists("producto", "id_online");
			boolean productoConIdOnlineExterno = databaseConnectionManager.columnExists("producto",
					"id_online_externo");

			// Neither column exists, so the new one is simply added, empty by default.
			if (!productoConIdOnline && !productoConIdOnlineExterno) {

				databaseConnectionManager.executeStatement(
						"ALTER TABLE producto ADD COLUMN id_online_externo VARCHAR(128) NOT NULL DEFAULT ''");

			} else {

				String motorBd = detectarMotorBd(databaseConnectionManager);

				if (productoConIdOnline && !productoConIdOnlineExterno) {

					// Any failure of the rename is swallowed, and the check below then falls back
					// to adding the column and copying the old values into it.
					try {

						if (motorBd.contains("sqlite")) {

							databaseConnectionManager
									.executeStatement("ALTER TABLE producto RENAME COLUMN id_online TO id_online_externo");

						} else {

							databaseConnectionManager.executeStatement(
									"ALTER TABLE producto CHANGE COLUMN id_online id_online_externo VARCHAR(128) NOT NULL DEFAULT ''");
						}

					} catch (Exception ex) {

						// Continuar con respaldo compatible abajo.
					}

					if (!databaseConnectionManager.columnExists("producto", "id_online_externo")) {

						databaseConnectionManager.executeStatement(
								"ALTER TABLE producto ADD COLUMN id_online_externo VARCHAR(128) NOT NULL DEFAULT ''");
						databaseConnectionManager.executeStatement(
								"UPDATE producto SET id_online_externo = id_online WHERE id_online IS NOT NULL");
					}

				} else if (productoConIdOnlineExterno && motorBd.contains("mysql")) {

					try {
						databaseConnectionManager.executeStatement(
								"ALTER TABLE producto MODIFY COLUMN id_online_externo VARCHAR(128) NOT NULL DEFAULT ''");

					} catch (Exception ex) {

					}
				}
			}

			if (!databaseConnectionManager.columnExists("producto", "plataforma")) {

				databaseConnectionManager
						.executeStatement("ALTER TABLE producto ADD COLUMN plataforma VARCHAR(30) NOT NULL DEFAULT ''");
			}

			if (!databaseConnectionManager.columnExists("producto", "url_online")) {

				databaseConnectionManager.executeStatement(
						"ALTER TABLE producto ADD COLUMN url_online VARCHAR(1000) NOT NULL DEFAULT ''");
			}

			// Values stored as '0' are rewritten as an empty string, so both forms read as "no
			// external id".
			if (databaseConnectionManager.columnExists("producto", "id_online_externo")) {

				databaseConnectionManager.executeStatement(
						"UPDATE producto SET id_online_externo = '' WHERE id_online_externo = '0'");
			}

			// Set only after every step, so a call that leaves early by an exception keeps it
			// false and a later call repeats the work.
			realizada = true;
		}
	}

	/**
	 * Returns the JDBC product name in lower case; if the connection or metadata fails, it returns
	 * "sqlite", which leads the caller into the SQLite rename form.
	 */
	private static String detectarMotorBd(DatabaseConnectionManager databaseConnectionManager) {

		try (Connection connection = databaseConnectionManager.getConnection()) {
			return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
		} catch (SQLException | RuntimeException exception) {
			LOGGER.log(Level.FINE, "No se pudo identificar el motor", exception);
		}
		return "sqlite";
	}
}
