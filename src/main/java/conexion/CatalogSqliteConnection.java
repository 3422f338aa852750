package conexion;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;

public class CatalogSqliteConnection extends QueryExecutor{
	private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(CatalogSqliteConnection.class);
	/**
	 * One connection shared by every instance and by SqliteConnection.
	 */
	private static Connection sharedConnection;

	public CatalogSqliteConnection() {
		super(getSharedConnection());
	}
	
	/**
	 * Synchronized so concurrent first calls open only one connection; a closed connection is
	 * reopened. On any failure the error is only logged and the previous value, possibly null, is
	 * returned.
	 */
	public static synchronized Connection getSharedConnection() {
		try {
			if (sharedConnection == null || sharedConnection.isClosed()) {
				Class.forName(api.AppStrings.SQLITE_DRIVER_CLASS);
				// Buscar la base de datos en diferentes ubicaciones posibles
				File dbFile = findDatabaseFile();
				String rutaBD = dbFile.getAbsolutePath();

				// Verificar que el archivo existe
				if (!dbFile.exists()) {
					String errorMsg = "BDNF - Base de datos no encontrada en: " + rutaBD + " | cwd: " + new File(".").getAbsolutePath();
					log.error(errorMsg);
					throw new RuntimeException(errorMsg);
				}

				// Verificar que no es un directorio
				if (dbFile.isDirectory()) {
					String errorMsg = "La ruta apunta a un directorio, no a un archivo: " + rutaBD;
					log.error(errorMsg);
					throw new RuntimeException(errorMsg);
				}

				// Verificar que es un archivo válido
				if (!dbFile.isFile()) {
					String errorMsg = "La ruta no es un archivo válido: " + rutaBD;
					log.error(errorMsg);
					throw new RuntimeException(errorMsg);
				}

				// Base de datos cifrada con SQLCipher; la clave se oculta en el log
				String url = api.AppStrings.SQLITE_URL_PREFIX + ":" + rutaBD + "?cipher=sqlcipher&legacy=4&key=CATALOG_DB_KEY_PLACEHOLDER";
				// The key is masked before the URL is logged.
				String urlLog = url.replace("CATALOG_DB_KEY_PLACEHOLDER", "***");
				log.info("SQLite JDBC URL (producto precargado, sqlite-jdbc-crypt): {}", urlLog);
				log.info("Ruta de base de datos: {}", rutaBD);
				sharedConnection = DriverManager.getConnection(url);
			}
		} catch (Exception e) {
			log.error("Error al obtener conexion compartida para catalogo (data/a): {}", e.getMessage(), e);
		}
		return sharedConnection;
	}
	
	/**
	 * Busca el archivo de base de datos en diferentes ubicaciones posibles.
	 * Orden de búsqueda:
	 * 1. Ruta desde <code>AppUtils.getDataFilePath()</code> si existe.
	 * 2. Relativa al cwd (desarrollo).
	 * 3. Carpeta de instalación (<code>AppUtils.getInstallDir()</code>).
	 * 4. Carpeta "desktop app".
	 * 5. Proyecto/JAR: desde ubicación del código (target/classes → data/ en raíz del proyecto).
	 * 6. Propiedad de sistema <code>app.dir</code>.
	 * 7. Ruta por defecto de <code>AppUtils.getDataFilePath()</code>.
	 */
	private static File findDatabaseFile() {
		// 1. Ruta explícita desde AppUtils.getDataFilePath()
		try {
			// The first candidate that exists and is a regular file wins; errors from lookups are
			// logged and the next candidate is tried.
			String pathDesdeUtil = api.AppUtils.getDataFilePath("a1");
			if (pathDesdeUtil != null && !pathDesdeUtil.isEmpty()) {
				File archivo = new File(pathDesdeUtil);
				if (archivo.exists() && archivo.isFile()) {
					log.debug("Base de datos encontrada mediante Util.getDataFilePath: {}", archivo.getAbsolutePath());
					return archivo;
				}
			}
		} catch (Exception e) {
			log.debug("Error al buscar mediante Util.getDataFilePath: {}", e.getMessage());
		}

		// 2. Relativa al cwd (desarrollo: compilación/ejecución desde raíz del proyecto)
		File rutaRelativa = new File("data/a1");
		if (rutaRelativa.exists() && rutaRelativa.isFile()) {
			log.debug("Base de datos encontrada en: {}", rutaRelativa.getAbsolutePath());
			return rutaRelativa;
		}

		// 3. Carpeta de instalación (AppUtils.getInstallDir())
		try {
			String installDir = api.AppUtils.getInstallDir();
			if (installDir != null && !installDir.isEmpty()) {
				File archivoEnInstall = new File(installDir, "data/a1");
				if (archivoEnInstall.exists() && archivoEnInstall.isFile()) {
					log.debug("Base de datos encontrada en directorio de instalación: {}", archivoEnInstall.getAbsolutePath());
					return archivoEnInstall;
				}
				File archivoEnApp = new File(installDir + File.separator + "app", "data/a1");
				if (archivoEnApp.exists() && archivoEnApp.isFile()) {
					log.debug("Base de datos encontrada en app/data: {}", archivoEnApp.getAbsolutePath());
					return archivoEnApp;
				}
			}
		} catch (Exception e) {
			log.debug("Error al buscar en installDir: {}", e.getMessage());
		}

		// 4. Rutas fallback desde desktop app
		File archivoFallback = new File("desktop app", "data/a1");
		if (archivoFallback.exists() && archivoFallback.isFile()) {
			log.debug("Base de datos encontrada en fallback: {}", archivoFallback.getAbsolutePath());
			return archivoFallback;
		}

		// 5. Desde ubicación del JAR/código: raíz del proyecto (desarrollo en target/classes) o junto al JAR (producción)
		try {
			URI codeUri = CatalogSqliteConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			File ubicacionCodigo = new File(codeUri);
			// Desarrollo: ubicacion es target/classes o build/classes; data/ está en la raíz del proyecto
			if (ubicacionCodigo.getAbsolutePath().contains("build" + File.separator + "classes")
					|| ubicacionCodigo.getAbsolutePath().contains("target" + File.separator + "classes")
					|| ubicacionCodigo.getAbsolutePath().contains("build/classes")
					|| ubicacionCodigo.getAbsolutePath().contains("target/classes")) {
				// Two levels up from target/classes or build/classes is the project root. A
				// missing parent throws and is caught below.
				File raizProyecto = ubicacionCodigo.getParentFile().getParentFile();
				File dbEnProyecto = new File(raizProyecto, "data/a1");
				if (dbEnProyecto.exists() && dbEnProyecto.isFile()) {
					log.debug("Base de datos encontrada desde proyecto: {}", dbEnProyecto.getAbsolutePath());
					return dbEnProyecto;
				}
			}
			// Producción: data/ al lado del JAR o en su directorio padre
			File ubicacionJar = ubicacionCodigo.getParentFile();
			if (ubicacionJar != null) {
				File dbJunto = new File(ubicacionJar, "data/a1");
				if (dbJunto.exists() && dbJunto.isFile()) {
					log.debug("Base de datos encontrada relativa al JAR (producción): {}", dbJunto.getAbsolutePath());
					return dbJunto;
				}
				File parent = ubicacionJar.getParentFile();
				if (parent != null) {
					File dbEnParent = new File(parent, "data/a1");
					if (dbEnParent.exists() && dbEnParent.isFile()) {
						log.debug("Base de datos encontrada en parent de app/ (producción): {}", dbEnParent.getAbsolutePath());
						return dbEnParent;
					}
				}
			}
		} catch (Exception e) {
			log.debug("No se pudo determinar ruta del proyecto: {}", e.getMessage());
		}

		// 6. Propiedad de sistema app.dir
		String appDir = System.getProperty("app.dir");
		if (appDir != null) {
			File archivoEnAppDir = new File(appDir, "data/a1");
			if (archivoEnAppDir.exists() && archivoEnAppDir.isFile()) {
				log.debug("Base de datos encontrada usando app.dir: {}", archivoEnAppDir.getAbsolutePath());
				return archivoEnAppDir;
			}
		}

		// 7. Ruta de datos por defecto (AppUtils.getDataFilePath)
		File userDb = new File(api.AppUtils.getDataFilePath("a1"));
		if (userDb.exists() && userDb.isFile()) {
			log.debug("Base de datos encontrada en user.home/.isypos/data: {}", userDb.getAbsolutePath());
			return userDb;
		}

		// Ruta por defecto
		log.warn("Usando ruta por defecto en .isypos/data: {}", userDb.getAbsolutePath());
		return userDb;
	}
}
