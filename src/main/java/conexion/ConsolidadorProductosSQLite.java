/*
 * Holds the configuration and result types for merging product SQLite .db files into a single
 * result file, and chooses the source directory from command-line arguments.
 * Configuracion.desdeArgumentos maps zero to three arguments onto a directory, a result path and
 * an optional template. With no arguments it calls listDbFiles to check whether the default
 * directory holds any .db file before falling back to a second location under the user's home.
 * Resultado groups the counters and the error list of a run.
 */
package conexion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Consolida bases SQLite de productos (.db) en un solo archivo de resultados.
 */
public final class ConsolidadorProductosSQLite {

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    private static final Path DIRECTORIO_DB_POR_DEFECTO = Paths.get(System.getProperty("user.home"), ".isypos", "DATABASES");

    private record FilaParaCifrar(long id, String name, String category, String brand, String img1, String img2) {
    }

    private static final Path DIRECTORIO_DB_LEGADO = Paths.get(System.getProperty("user.home"), "Documents", "db isypos");

	/**
	 * Keeps only regular files whose name ends in .db in any letter case, so FOO.DB matches, and
	 * does not descend into subdirectories. Any exception, such as a missing or unreadable
	 * directory, yields an empty list instead of propagating.
	 */
	private static List<Path> listDbFiles(Path dir) {
		try (Stream<Path> files = Files.list(dir)) {
			return files
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".db"))
					.toList();
		} catch (Exception e) {
			return List.of();
		}
	}
    /**
     * plantilla stays null unless a third argument is given.
     */
    public record Configuracion(Path directorio, Path resultado, Path plantilla) {
        private Configuracion(Path directorio, Path resultado) {
            this(directorio, resultado, null);
        }

        private static Configuracion desdeArgumentos(String[] args) {
            if (args.length < 0 || args.length > 3) {
                throw new IllegalArgumentException(
                        "Use cero argumentos, un argumento (DIRECTORIO_DB), dos (DIRECTORIO_DB ARCHIVO_RESULTADO) o tres (DIRECTORIO_DB ARCHIVO_RESULTADO PLANTILLA)");
            }

            // The default directory is kept unless it is absent or holds no .db file. Only then is
            // the legacy directory used, and only if it has at least one .db file, so an empty
            // default wins over an empty legacy one. The result file always sits inside the chosen
            // directory as dbResult.db.
            if (args.length == 0) {
                Path directorio = DIRECTORIO_DB_POR_DEFECTO;
                if (!Files.isDirectory(directorio) || listDbFiles(directorio).isEmpty()) {
                    if (Files.isDirectory(DIRECTORIO_DB_LEGADO)
                            && !listDbFiles(DIRECTORIO_DB_LEGADO).isEmpty()) {
                        directorio = DIRECTORIO_DB_LEGADO;
                    }
                }
                return new Configuracion(directorio, directorio.resolve("dbResult.db"));
            }

            // A single argument also puts the result inside that directory, e.g. /data gives
            // /data/dbResult.db.
            if (args.length == 1) {
                Path directorio = Paths.get(args[0]);
                return new Configuracion(directorio, directorio.resolve("dbResult.db"));
            }

            if (args.length == 2) {
                return new Configuracion(Paths.get(args[0]), Paths.get(args[1]));
            }

            return new Configuracion(Paths.get(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        }
    }

    public record Resultado(
            Path archivo,
            int basesEncontradas,
            int basesProcesadas,
            int basesConError,
            long productosLeidos,
            long insertados,
            long actualizados,
            long preciosGuardados,
            List<String> errores
    ) {
    }

    private record ProductoOrigen(
            long id,
            String codigoBarras,
            String descripcion,
            String marca,
            String clasificacion,
            double precioCompra,
            String claveSat
    ) {
    }

    private record PrecioOrigen(
            double precio,
            double cantidad,
            String presentacion,
            String tienda,
            Instant fecha
    ) {
    }
}
