/*
 * STAND-IN (not part of the program): writes a small preloaded product catalog `a1`, the SQLCipher
 * database that conexion/CatalogSqliteConnection, ProductDatabase, ProductCatalog and
 * CatalogImportWorker read and that no code of the program creates (an installer ships it). It is
 * not the real catalog: its rows come from a small CSV file the user gives (example: catalogo.csv
 * beside this file).
 *
 * Tables and columns are the ones those classes' queries read and write, with the unique keys the
 * import's upserts rely on (productos.barcode, marca/categoria/unidad.nombre, sat.codigo). Names are
 * stored in the form conexion/SqlLookups writes and app/core/ProductData reads: product, brand and
 * category names upper-cased and encrypted with the program's app/core/SpanishCipher; unit, key and SAT
 * values upper-cased only. The file is opened with the key conexion/CatalogSqliteConnection passes.
 *
 * CSV: UTF-8, comma-separated, no quoting; lines starting with # are skipped; the first other line
 * is the header, naming any of: barcode, codigo_interno, clave_alterna, nombre, marca, categoria,
 * unidad, precio, costo, precio_mayoreo, precio_medio_mayoreo, precio_distribuidor, caja, master,
 * codigo_sat, descripcion_sat, peso, volumen_cm3, is_ferreteria. A missing column is blank (0 for
 * numbers, 1 for caja).
 *
 * Run from the project root after the build (the output defaults to ~/.isypos/data/a1; an existing file is replaced):
 * java -cp "target/classes:$(cat target/cp.txt)" stubs/a1/MakeA1.java stubs/a1/catalogo.csv [out]
 */
package a1;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MakeA1 {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: MakeA1 CSV [out]   (out defaults to ~/.isypos/data/a1)");
            System.exit(2);
        }
        Path out = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("user.home"), ".isypos", "data", "a1");
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.deleteIfExists(out);
        // The literal conexion/CatalogSqliteConnection and SqliteConnection.buildUrl pass, as given.
        String key = URLEncoder.encode("CATALOG_DB_KEY_PLACEHOLDER", StandardCharsets.UTF_8);
        int count = 0;
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + out + "?cipher=sqlcipher&legacy=4&key=" + key);
             Statement st = db.createStatement()) {
            st.executeUpdate("CREATE TABLE marca (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL UNIQUE)");
            st.executeUpdate("CREATE TABLE categoria (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL UNIQUE)");
            st.executeUpdate("CREATE TABLE unidad (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL UNIQUE)");
            st.executeUpdate("CREATE TABLE sat (codigo TEXT PRIMARY KEY, descripcion TEXT)");
            st.executeUpdate("CREATE TABLE productos (id INTEGER PRIMARY KEY AUTOINCREMENT, barcode TEXT NOT NULL UNIQUE,"
                    + " codigo_interno TEXT, clave_alterna TEXT, nombre TEXT, id_marca INTEGER, id_categoria INTEGER,"
                    + " id_unidad INTEGER, precio REAL, costo REAL, precio_mayoreo REAL, precio_medio_mayoreo REAL,"
                    + " precio_distribuidor REAL, caja INTEGER, master REAL, codigo_sat TEXT, peso REAL, volumen_cm3 REAL,"
                    + " fecha_actualizacion INTEGER, is_ferreteria INTEGER)");
            db.setAutoCommit(false);
            long ahora = Instant.now().getEpochSecond();
            Map<String, Integer> columnas = null;
            try (PreparedStatement ps = db.prepareStatement("INSERT OR REPLACE INTO productos (barcode, codigo_interno,"
                    + " clave_alterna, nombre, id_marca, id_categoria, id_unidad, precio, costo, precio_mayoreo,"
                    + " precio_medio_mayoreo, precio_distribuidor, caja, master, codigo_sat, peso, volumen_cm3,"
                    + " fecha_actualizacion, is_ferreteria) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement psSat = db.prepareStatement("INSERT OR REPLACE INTO sat (codigo, descripcion) VALUES (?, ?)")) {
                for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
                    if (line.isBlank() || line.trim().startsWith("#")) {
                        continue;
                    }
                    String[] celdas = line.split(",", -1);
                    if (columnas == null) {
                        columnas = new HashMap<>();
                        for (int i = 0; i < celdas.length; i++) {
                            columnas.put(celdas[i].trim().toLowerCase(Locale.ROOT), i);
                        }
                        continue;
                    }
                    Map<String, Integer> c = columnas;
                    java.util.function.Function<String, String> v = n -> {
                        Integer i = c.get(n);
                        return i == null || i >= celdas.length ? "" : celdas[i].trim().toUpperCase(Locale.ROOT);
                    };
                    if (v.apply("barcode").isEmpty()) {
                        continue;
                    }
                    ps.setString(1, v.apply("barcode"));
                    ps.setString(2, v.apply("codigo_interno"));
                    ps.setString(3, v.apply("clave_alterna"));
                    ps.setString(4, app.core.SpanishCipher.encrypt(v.apply("nombre")));
                    ps.setObject(5, id(db, "marca", app.core.SpanishCipher.encrypt(v.apply("marca"))));
                    ps.setObject(6, id(db, "categoria", app.core.SpanishCipher.encrypt(v.apply("categoria"))));
                    ps.setObject(7, id(db, "unidad", v.apply("unidad")));
                    int p = 8;
                    for (String n : List.of("precio", "costo", "precio_mayoreo", "precio_medio_mayoreo", "precio_distribuidor")) {
                        ps.setDouble(p++, numero(v.apply(n)));
                    }
                    ps.setInt(13, v.apply("caja").isEmpty() ? 1 : (int) numero(v.apply("caja")));
                    ps.setDouble(14, numero(v.apply("master")));
                    ps.setString(15, v.apply("codigo_sat"));
                    ps.setDouble(16, numero(v.apply("peso")));
                    ps.setDouble(17, numero(v.apply("volumen_cm3")));
                    ps.setLong(18, ahora);
                    ps.setInt(19, (int) numero(v.apply("is_ferreteria")));
                    ps.executeUpdate();
                    if (!v.apply("codigo_sat").isEmpty()) {
                        psSat.setString(1, v.apply("codigo_sat"));
                        psSat.setString(2, v.apply("descripcion_sat"));
                        psSat.executeUpdate();
                    }
                    count++;
                }
            }
            db.commit();
        }
        System.out.println("a1 written: " + out.toAbsolutePath() + " (" + count + " products)");
    }

    /** Id of the name in the table, added when missing; null for a blank name. */
    private static Integer id(Connection db, String table, String nombre) throws Exception {
        if (nombre.isEmpty()) {
            return null;
        }
        try (PreparedStatement ins = db.prepareStatement("INSERT OR IGNORE INTO " + table + " (nombre) VALUES (?)");
             PreparedStatement sel = db.prepareStatement("SELECT id FROM " + table + " WHERE nombre = ?")) {
            ins.setString(1, nombre);
            ins.executeUpdate();
            sel.setString(1, nombre);
            try (ResultSet rs = sel.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static double numero(String texto) {
        return texto.isEmpty() ? 0 : Double.parseDouble(texto);
    }
}
