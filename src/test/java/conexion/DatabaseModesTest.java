/*
 * Exercises DatabaseConnectionManager and the migration classes against a fresh temporary home for
 * each test and a scratch MariaDB database, which is dropped before and after every test. The
 * manager is a singleton and IS_MULTICAJA is a global setting. Each test therefore starts and ends
 * by resetting the manager and restores the setting, so the mode one test picks cannot reach the
 * next. Several tests reach private members of DatabaseMigrator2 and SchemaUpdater, and a private
 * field of the manager, by reflection. Renaming any of them, or changing their parameter types,
 * breaks these tests at run time rather than at compile time.
 */
package conexion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import modelo.cliente.Employee;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database layer in its two local modes, with the blank database of /b/b and a MariaDB on
 * 127.0.0.1:3306 (root, empty password): a product with its prices is saved and read back through
 * DatabaseConnectionManager, and a SQLite database is copied to MariaDB and back.
 */
class DatabaseModesTest {

    /**
     * The server URL has no database name, so DROP DATABASE can run whether or not the scratch
     * database exists. Tests append SCRATCH when they connect to it.
     */
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String SCRATCH = "isypos_test_conexion";

    /**
     * JUnit creates a new folder for each test method, so the SQLite file and the property files
     * under this home are new every time.
     */
    @TempDir
    Path home;
    private String oldHome;
    /**
     * Saved exactly as getValue returns it and written back unchanged in restore(), whatever its
     * type.
     */
    private Object oldMulticaja;

    @BeforeEach
    void freshHome() throws Exception {
        System.setProperty("java.awt.headless", "true");
        oldHome = System.getProperty("user.home");
        oldMulticaja = AppSetting.IS_MULTICAJA.getValue();
        System.setProperty("user.home", home.toString());
        // Runs after user.home changes, so the next getInstance opens a database under the new
        // home instead of reusing the previous test's pool.
        resetManager();
        try (Connection c = DriverManager.getConnection(MARIADB, "root", "");
             Statement st = c.createStatement()) {
            // The scratch database is dropped before the test, so a migration always starts
            // without it.
            st.execute("DROP DATABASE IF EXISTS " + SCRATCH);
        }
    }

    @AfterEach
    void restore() throws Exception {
        // The pool is closed before the home is restored and the scratch database is dropped, so
        // no connection from this test stays open on either.
        resetManager();
        AppSetting.IS_MULTICAJA.setValue(oldMulticaja);
        System.setProperty("user.home", oldHome);
        try (Connection c = DriverManager.getConnection(MARIADB, "root", "");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + SCRATCH);
        }
    }

    /** The manager is a singleton: close its pool and drop it, so the next getInstance opens anew. */
    private static void resetManager() throws Exception {
        // Reads the private static field "instance". Setting it to null makes the next getInstance
        // build a new manager. If a test never opened the manager, old is null and only the null
        // is written.
        Field f = DatabaseConnectionManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        DatabaseConnectionManager old = (DatabaseConnectionManager) f.get(null);
        if (old != null) {
            old.closePool();
        }
        f.set(null, null);
    }

    /** Saves a product with one sale and one purchase price; returns its id. */
    private static int saveProduct(String barcode) {
        Producto p = new Producto();
        p.setCodigoBarras(barcode);
        p.setDescripcion("MARTILLO PRUEBA");
        p.setPrecioCompra(50f);
        p.setExistencia(7f);
        p.setVisible(true);
        // insert returns the new row's id. An id of 0 or less fails the assertion before any price
        // row is written with it.
        int id = p.insert();
        assertTrue(id > 0, "insert devuelve el id nuevo");
        // One sale price of 80 and one purchase price of 50, both for PIEZA. assertProduct expects
        // exactly these values back.
        new ProductoPresentacion(id, 1, "PIEZA", 80f, 1f, true, false, 0.6f).insert();
        new PrecioCompra(id, 1, "PIEZA", 50f, 1f, 0f, 0f, 0f).insert();
        return id;
    }

    private static void assertProduct(int id) {
        // buscarPorId reads through whichever backend the manager has open, so this one check
        // covers both SQLite and MariaDB.
        Producto leido = new Producto().buscarPorId(id);
        assertNotNull(leido);
        assertEquals("MARTILLO PRUEBA", leido.getDescripcion());
        assertEquals(7f, leido.getExistencia());
        assertEquals(1, leido.getListaPrecioVenta().size());
        assertEquals(80f, leido.getListaPrecioVenta().get(0).getPrecioVenta());
        assertEquals("PIEZA", leido.getListaPrecioCompra().get(0).getTipo());
        assertEquals(50f, leido.getListaPrecioCompra().get(0).getPrecio());
    }

    private static void writeDbProperties() throws Exception {
        // The path resolves under the current home. The file points the manager at the scratch
        // database, as root with an empty password.
        File props = new File(AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH));
        props.getParentFile().mkdirs();
        Files.writeString(props.toPath(), "HOST=127.0.0.1\nPORT=3306\nDATABASE=" + SCRATCH
                + "\nUSER=root\nPASSWORD=\n");
    }

    @Test
    void sqliteStandaloneSavesAndReadsAProduct() {
        // false selects the local SQLite mode. The first getInstance after this should put the
        // blank database in the data folder.
        AppSetting.IS_MULTICAJA.setValue(false);
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        assertTrue(new File(AppUtils.getDatabaseDirectory() + AppStrings.DATABASE_FILE).isFile(),
                "la base en blanco se copia a ~/.isypos/db.db");
        assertTrue(!db.isMariaDb());
        assertProduct(saveProduct("7501000000011"));
    }

    @Test
    void multicajaOnMariaDbSavesAndReadsAProduct() throws Exception {
        // The schema and the seed rows come from the blank SQLite database through the migration.
        AppSetting.IS_MULTICAJA.setValue(false);
        // copyDefaultDatabase writes the blank SQLite database, which the migration then reads as
        // its source for the schema and the seed rows.
        AppUtils.copyDefaultDatabase();
        DatabaseSetup.migrateSqliteToMariaDb("127.0.0.1", SCRATCH, "3306", "root", "");

        // The setting changes only after the migration. The properties written next, together with
        // a manager opened afterwards, make getInstance choose MariaDB.
        AppSetting.IS_MULTICAJA.setValue(true);
        writeDbProperties();
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        assertTrue(db.isMariaDb());
        assertProduct(saveProduct("7501000000028"));
    }

    /** On MariaDB a backslash in a text is no escape: the password is saved as typed. */
    @Test
    void multicajaOnMariaDbSavesAnEmployeeAsTyped() throws Exception {
        AppSetting.IS_MULTICAJA.setValue(false);
        AppUtils.copyDefaultDatabase();
        DatabaseSetup.migrateSqliteToMariaDb("127.0.0.1", SCRATCH, "3306", "root", "");

        AppSetting.IS_MULTICAJA.setValue(true);
        writeDbProperties();
        // The Java literal is the text "clave" followed by one backslash. The test fails if the
        // stored value loses the backslash or changes the characters around it.
        int id = new Employee("ANA", "GIL", "", "", "ANA", "clave\\", true, "CAJERO").insert();
        assertEquals("clave\\", new Employee(id).getClaveAcceso());
    }

    /** A server timestamp whose fraction begins with zero is written to the SQLite copy whole. */
    @Test
    void timestampWithLeadingZeroFractionKeepsItsSeconds() throws Exception {
        // convertValueForSqlite is private and static, so it is invoked with a null target. For
        // timestamps, this test passes null for the column.
        Method convert = DatabaseMigrator2.class.getDeclaredMethod("convertValueForSqlite", Object.class,
                Class.forName("conexion.DatabaseMigrator2$ColumnInfo"));
        convert.setAccessible(true);
        // A fraction of .05 must stay as ".05" in the text. A timestamp on a whole second must
        // have no fraction part at all.
        assertEquals("2024-05-01 10:20:30.05", convert.invoke(null, Timestamp.valueOf("2024-05-01 10:20:30.05"), null));
        assertEquals("2024-05-01 10:20:30", convert.invoke(null, Timestamp.valueOf("2024-05-01 10:20:30"), null));
    }

    /** A large whole number from the server stays a number in a numeric column of the SQLite copy. */
    @Test
    void largeNumberInNumericColumnStaysANumber() throws Exception {
        Class<?> info = Class.forName("conexion.DatabaseMigrator2$ColumnInfo");
        Method convert = DatabaseMigrator2.class.getDeclaredMethod("convertValueForSqlite", Object.class, info);
        convert.setAccessible(true);
        // ColumnInfo's constructor takes (String, String, int, boolean). Each call passes a column
        // name and a java.sql.Types code for a numeric column.
        Constructor<?> column = info.getDeclaredConstructor(String.class, String.class, int.class, boolean.class);
        column.setAccessible(true);
        // 1500000000 fits in an int but 1500000000000 does not. Both must come back as the same
        // Long in an INTEGER column and in a REAL column.
        assertEquals(1500000000L, convert.invoke(null, 1500000000L, column.newInstance("id", null, Types.INTEGER, true)));
        assertEquals(1500000000000L, convert.invoke(null, 1500000000000L, column.newInstance("monto", null, Types.REAL, false)));
    }

    /** An old row the new schema refuses makes the update put the old database back, not mark it done. */
    @Test
    void updateWithAFailedRowCopyKeepsTheOldDatabase() throws Exception {
        String db = AppUtils.getDataFolder() + "/" + AppStrings.DATABASE_FILE;
        new File(db).getParentFile().mkdirs();
        // Writes an old database straight through the SQLite driver. Row 2 has a NULL id_producto,
        // which the NOT NULL schema below rejects.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE precio_venta (id INTEGER PRIMARY KEY, id_producto INTEGER, precio REAL)");
            st.execute("INSERT INTO precio_venta VALUES (1, 1, 80), (2, NULL, 90)");
        }
        // Where the keyed name is not the plain file, it gets a small schema to copy into.
        Method open = SchemaUpdater.class.getDeclaredMethod("openConnection", String.class, boolean.class);
        open.setAccessible(true);
        // openConnection(db, true) is private and static. Its table declares id_producto NOT NULL,
        // so copying row 2 into it fails during the update.
        try (Connection c = (Connection) open.invoke(null, db, true); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS precio_venta (id INTEGER PRIMARY KEY, id_producto INTEGER NOT NULL, precio REAL)");
        }
        // Runs the update that must hit the failed row copy.
        SchemaUpdater.updateDatabase(false);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM precio_venta")) {
            assertTrue(rs.next());
            // Both old rows are still there, so the file in place is the old database, not the new
            // one holding only row 1.
            assertEquals(2, rs.getInt(1));
        }
        File config = new File(AppUtils.resolvePath(AppStrings.CONFIG_PROPERTIES_PATH));
        // The config file may not exist. If it does, it must not record DB_V=2, because the update
        // did not finish.
        assertTrue(!config.isFile() || !Files.readString(config.toPath()).contains("DB_V=2"));
    }

    @Test
    void sqliteCopiedToMariaDbAndBack() throws Exception {
        AppSetting.IS_MULTICAJA.setValue(false);
        // saveProduct opens the SQLite manager. resetManager closes that pool before the migration
        // reads the file.
        int id = saveProduct("7501000000035");
        resetManager();

        // Copies the local SQLite database, now holding the product, into the scratch MariaDB
        // database.
        DatabaseSetup.migrateSqliteToMariaDb("127.0.0.1", SCRATCH, "3306", "root", "");
        try (Connection c = DriverManager.getConnection(MARIADB + SCRATCH, "root", "");
             Statement st = c.createStatement()) {
            // The id is an int from the insert, so the query is built by string concatenation.
            try (ResultSet rs = st.executeQuery("SELECT descripcion FROM producto WHERE id = " + id)) {
                assertTrue(rs.next());
                assertEquals("MARTILLO PRUEBA", rs.getString(1));
            }
            // A change made on the server must come back to the local databases.
            st.executeUpdate("UPDATE producto SET descripcion = 'MARTILLO SERVIDOR' WHERE id = " + id);
        }

        // Copies the server data back to the local database. buscarPorId then reads locally and
        // must see the description changed on the server.
        DatabaseMigrator.migrate("127.0.0.1", SCRATCH, "3306", "root", "", null);
        assertEquals("MARTILLO SERVIDOR", new Producto().buscarPorId(id).getDescripcion());
        // The sale price of 80 must also survive the round trip.
        assertEquals(80f, new Producto().buscarPorId(id).getListaPrecioVenta().get(0).getPrecioVenta());
        resetManager();

        // migrateMariaDbToSqlite returns the path of a SQLCipher-encrypted copy. The key from
        // AppUtils.decodeKey is URL-encoded because it goes into the JDBC URL's query string.
        Path copia = DatabaseMigrator2.migrateMariaDbToSqlite("127.0.0.1", SCRATCH, "3306", "root", "");
        String key = URLEncoder.encode(AppUtils.decodeKey("=2#.,1!4.42,5\u00bf"), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copia + "?cipher=sqlcipher&legacy=4&key=" + key);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT descripcion FROM producto WHERE id = " + id)) {
            assertTrue(rs.next());
            assertEquals("MARTILLO SERVIDOR", rs.getString(1));
        }
    }
}
