import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Makes the blank database src/main/resources/b/b (and its copy b/b_empty) from the schema
 * src/main/resources/e/db.sql, with the rows a first start needs. Run from the project root:
 * java -cp ~/.m2/repository/io/github/willena/sqlite-jdbc/3.40.1.0/sqlite-jdbc-3.40.1.0.jar .ci/MakeBlankDb.java
 */
public class MakeBlankDb {

    public static void main(String[] args) throws Exception {
        Path out = Path.of("src/main/resources/b/b");
        Files.deleteIfExists(out);
        // The literal conexion/DatabaseConnectionManager passes to AppUtils.decodeKey, which hands
        // it back unchanged; URL-encoded as DatabaseConnectionManager does.
        String key = URLEncoder.encode("=2#.,1!4.42,5\u00bf", StandardCharsets.UTF_8);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + out + "?cipher=sqlcipher&legacy=4&key=" + key);
             Statement st = db.createStatement()) {
            // Comment lines are dropped as conexion/DatabaseSetup drops them; each statement ends
            // at its semicolon. MariaDB forms become their SQLite forms.
            StringBuilder script = new StringBuilder();
            for (String line : Files.readAllLines(Path.of("src/main/resources/e/db.sql"))) {
                if (!line.trim().startsWith("--") && !line.trim().startsWith("/*!")) {
                    script.append(line).append('\n');
                }
            }
            for (String sql : script.toString().split(";")) {
                if (!sql.isBlank()) {
                    st.executeUpdate(sql
                            .replace("INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY", "INTEGER PRIMARY KEY AUTOINCREMENT")
                            .replaceAll("\\)\\s*ENGINE=[^)]*$", ")"));
                }
            }

            // First cash register (AppSetting CAJA), default classification, brand, supplier and
            // customer, and the first user with every permission (USUARIO ISYPOS, CONTRASEÑA 12345).
            // zona 1, variante 1, medico and impuesto rows are added by DatabaseConnectionManager on
            // the first connection when those tables are empty.
            insert(db, "INSERT INTO caja (id, saldo, descripcion) VALUES (?, ?, ?)", 1, 0, "CAJA 1");
            insert(db, "INSERT INTO clasificacion (id, descripcion) VALUES (?, ?)", 1, "SIN CLASIFICACION");
            insert(db, "INSERT INTO marca (id, descripcion) VALUES (?, ?)", 1, "SIN MARCA");
            insert(db, "INSERT INTO proveedor (id, nombre, telefono, email, comentario, dias_pedido, dias_entrega, activo) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    1, "PROVEEDOR GENERAL", "", "", "Proveedor General", "1000000", "0100000", 1);
            insert(db, "INSERT INTO cliente (id, id_zona, nombre) VALUES (?, ?, ?)", 1, 1, "PUBLICO EN GENERAL");
            insert(db, "INSERT INTO empleado (id, nombre, apellido_paterno, telefono, email, usuario, clave_acceso, activo, rol) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    1, "ISYPOS", "", "", "", "ISYPOS", "12345", 1, "ADMINISTRADOR");
            insert(db, "INSERT INTO empleado_permisos (id, id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7, modulo_8, modulo_9, modulo_10, modulo_11, modulo_12) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    1, 1, "1111", "1111", "1111", "11111", "1111", "1111", "11111111", "1111", "1111", "11111111111111", "11", "1");
        }
        Files.copy(out, Path.of("src/main/resources/b/b_empty"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void insert(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
