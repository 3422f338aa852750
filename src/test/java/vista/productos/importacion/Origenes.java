package vista.productos.importacion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import org.firebirdsql.management.FBManager;

import conexion.DatabaseConnectionManager;

/**
 * Bases de los otros puntos de venta, hechas por cada prueba, y la base del programa en un home
 * vacío (la base en blanco se copia ahí al abrirse).
 */
final class Origenes {

    /** Servidor MariaDB de pruebas (root sin contraseña). */
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    /** Usuario de Firebird que .ci/run crea con permiso de crear bases. */
    static final String FB_USER = "IMPORTA", FB_PASSWORD = "importa";

    /**
     * Holds the home saved by the last homeVacio, which restaurarHome puts back. Pair each
     * homeVacio with one restaurarHome before calling homeVacio again.
     */
    private static String homeOriginal;

    private Origenes() {
    }

    /**
     * Must run before anything opens the program's base, since the blank base is copied into
     * whatever user.home is at that moment.
     */
    static void homeVacio(String nombre) throws Exception {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory(nombre).toString());
    }

    static void restaurarHome() {
        System.setProperty("user.home", homeOriginal);
    }

    /** Descripción del producto importado con ese código, o null si no está en la base del programa. */
    static String producto(String codigo) {
        ArrayList<String[]> filas = DatabaseConnectionManager.getInstance()
                .queryRowsWithParams("SELECT descripcion FROM producto WHERE codigo_barras = ?", java.util.List.of(codigo));
        // Only the first row is read, and an empty result gives null.
        return filas.isEmpty() ? null : filas.get(0)[0];
    }

    /** Clasificación del producto importado con ese código. */
    static String clasificacion(String codigo) {
        // Unlike producto, this throws IndexOutOfBoundsException when no product has that code.
        return DatabaseConnectionManager.getInstance().queryRowsWithParams("SELECT c.descripcion FROM producto p "
                + "JOIN clasificacion c ON c.id = p.id_clasificacion WHERE p.codigo_barras = ?", java.util.List.of(codigo)).get(0)[0];
    }

    /**
     * Statements run in the order given, and the first one that fails stops the rest.
     */
    static void ejecutar(Connection c, String... sql) throws Exception {
        try (Statement st = c.createStatement()) {
            for (String s : sql) st.execute(s);
        }
    }

    static String sqlite(Path archivo, String... sql) throws Exception {
        // The SQLite driver creates the file if it does not exist yet.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + archivo)) {
            ejecutar(c, sql);
        }
        return archivo.toString();
    }

    /** Crea de nuevo la base en MariaDB con las tablas dadas. */
    static void mariadb(String base, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB, "root", "")) {
            // Connects with no database because the named one may not exist. Base names go into
            // the SQL unquoted, so they must be plain identifiers.
            ejecutar(c, "DROP DATABASE IF EXISTS " + base, "CREATE DATABASE " + base);
        }
        // MARIADB ends in a slash, so appending the name opens the base just created.
        try (Connection c = DriverManager.getConnection(MARIADB + base, "root", "")) {
            ejecutar(c, sql);
        }
    }

    static void borrarMariadb(String... bases) throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB, "root", "")) {
            for (String b : bases) ejecutar(c, "DROP DATABASE IF EXISTS " + b);
        }
    }

    /** Base Access nueva (.accdb) hecha con UCanAccess. */
    static String access(Path archivo, String... sql) throws Exception {
        // newdatabaseversion makes UCanAccess create a new .accdb file instead of opening an
        // existing one.
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + archivo + ";newdatabaseversion=V2010")) {
            ejecutar(c, sql);
        }
        return archivo.toString();
    }

    /** Base Firebird nueva en el servidor local; la carpeta queda abierta al usuario del servidor. */
    static String firebird(Path carpeta, String nombre, String... sql) throws Exception {
        // The Firebird server writes the file as its own user, so the folder is opened to
        // everyone. This throws on a file system without POSIX permissions.
        Files.setPosixFilePermissions(carpeta, PosixFilePermissions.fromString("rwxrwxrwx"));
        String ruta = carpeta.resolve(nombre).toString();
        try (FBManager m = new FBManager()) {
            m.setServer("localhost");
            m.setPort(3050);
            // The manager has to be started before createDatabase.
            m.start();
            m.createDatabase(ruta, FB_USER, FB_PASSWORD);
        }
        try (Connection c = DriverManager.getConnection("jdbc:firebirdsql://localhost:3050/" + ruta + "?charSet=UTF-8",
                FB_USER, FB_PASSWORD)) {
            ejecutar(c, sql);
        }
        return ruta;
    }
}
