/*
 * Builds small SQLite files for each source point-of-sale format and runs that format's importer
 * on them. Each test writes its own named file into the class-wide temporary directory, opens it
 * with the importer's own connection method, and runs the import steps inside try-with-resources.
 * It then checks the result in the application's store through Origenes.producto or
 * DatabaseConnectionManager queries. Origenes prepares one home before all tests and restores it
 * after, so every import lands in one shared target; each product test uses a distinct code so the
 * lookups stay unambiguous. Product tests pass "PIEZA" as the unit argument and run the category
 * step first where the importer has one.
 */
package vista.productos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import conexion.DatabaseConnectionManager;

/** Importadores que leen archivos SQLite: Point POS, MACPOS, Aronium, Loyverse y Tiendatek. */
class SqliteImportersTest {

    /**
     * Static, so JUnit creates one directory for the whole class and the per-test file names keep
     * the files apart.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void home() throws Exception {
        // Prepares a shared home once; all imports below write into it.
        Origenes.homeVacio("importa-sqlite");
    }

    @AfterAll
    static void restaurar() {
        // Restores the home after the last test.
        Origenes.restaurarHome();
    }

    @Test
    void pointPos() throws Exception {
        // Origenes.sqlite runs the given statements on a new file and returns the path the
        // importer opens; this product fills only some of the many price and stock columns,
        // leaving the rest NULL.
        String ruta = Origenes.sqlite(dir.resolve("point.db"),
                "CREATE TABLE categorias (id INTEGER, nombre TEXT)",
                "INSERT INTO categorias VALUES (1, 'Bebidas')",
                "CREATE TABLE productos (id INTEGER, codigo_barras TEXT, codigo TEXT, nombre TEXT, descripcion TEXT, "
                        + "categoria TEXT, id_categoria INTEGER, costo REAL, precio_compra REAL, precio_venta REAL, "
                        + "precio1 REAL, precio_mayoreo REAL, precio2 REAL, existencia REAL, stock REAL, es_granel INTEGER, "
                        + "a_granel INTEGER, activo INTEGER)",
                "INSERT INTO productos (id, codigo_barras, nombre, id_categoria, costo, precio_venta, existencia, activo) "
                        + "VALUES (1, 'PT1001', 'Refresco de cola', 1, 10, 15, 4, 1)");
        // Categories are imported before products, so the product's id_categoria 1 has the
        // 'Bebidas' row from the same file to match.
        try (Connection c = PointPosImporter.openSqliteConnection(ruta)) {
            PointPosImporter.importCategories(c);
            PointPosImporter.importProducts(c, "PIEZA");
        }
        // The description is checked in upper case, although the source name is in mixed case.
        assertEquals("REFRESCO DE COLA", Origenes.producto("PT1001"));
    }

    /** Una tabla de clientes de Point POS sin una de las columnas leídas se informa, no se da por importada. */
    @Test
    void pointPosClientesSinColumnaAvisa() throws Exception {
        // The clients table lacks one column the importer reads, so the expected outcome is an
        // SQLException rather than a reported success.
        String ruta = Origenes.sqlite(dir.resolve("point2.db"),
                "CREATE TABLE clientes (nombre TEXT, rfc TEXT, telefono TEXT, email TEXT, direccion TEXT, limite_credito REAL)",
                "INSERT INTO clientes VALUES ('Luis Mora', '', '5551234', '', '', 0)");
        try (Connection c = PointPosImporter.openSqliteConnection(ruta)) {
            // The connection stays open while assertThrows runs, so the failure comes from the
            // import itself and not from a closed connection.
            assertThrows(SQLException.class, () -> PointPosImporter.importCustomers(c));
        }
    }

    @Test
    void macpos() throws Exception {
        // productos_fiscal is created but left empty, so the product must import with no fiscal
        // row.
        String ruta = Origenes.sqlite(dir.resolve("pos.db"),
                "CREATE TABLE productos (id INTEGER, clave TEXT, descripcion TEXT, precio_compra REAL, precio_1 REAL, "
                        + "existencia REAL, departamento TEXT)",
                "CREATE TABLE productos_fiscal (producto_id INTEGER, iva REAL, clave_sat TEXT, unidad_venta TEXT)",
                "INSERT INTO productos VALUES (1, 'MP1001', 'Galletas', 8, 12, 10, 'Abarrotes')");
        try (Connection c = MacposImporter.abrirConexion(ruta)) {
            MacposImporter.importarProductos(c, "PIEZA");
        }
        assertEquals("GALLETAS", Origenes.producto("MP1001"));
    }

    /** Un cajero de MACPOS entra como cajero sin compras; el administrador conserva todo. */
    @Test
    void macposUsuariosSegunSuRol() throws Exception {
        // Two active users in one file: one with role 'admin' and one with role 'cajero'.
        String ruta = Origenes.sqlite(dir.resolve("pos3.db"),
                "CREATE TABLE usuarios (id INTEGER, nombre TEXT, usuario TEXT, rol TEXT, telefono TEXT, email TEXT, activo INTEGER)",
                "INSERT INTO usuarios VALUES (1, 'Ana Gil', 'ana', 'admin', '', '', 1), (2, 'Raul Paz', 'raul', 'cajero', '', '', 1)");
        try (Connection c = MacposImporter.abrirConexion(ruta)) {
            MacposImporter.importarUsuarios(c);
        }
        // Joins each employee with its permissions row and reads modulo_3 for a given user name.
        String sql = "SELECT e.rol, p.modulo_3 FROM empleado e JOIN empleado_permisos p ON p.id_empleado = e.id WHERE e.usuario = ?";
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // User names are stored upper-cased ("ana" becomes "ANA"); the admin becomes ADMINISTRADOR
        // with modulo_3 "1111", and the cashier becomes CAJERO with "0".
        assertEquals(List.of("ADMINISTRADOR", "1111"), List.of(db.queryRowsWithParams(sql, List.of("ANA")).get(0)));
        assertEquals(List.of("CAJERO", "0"), List.of(db.queryRowsWithParams(sql, List.of("RAUL")).get(0)));
    }

    /** Importar de nuevo deja el costo del paquete y pone el de la pieza solo en la pieza. */
    @Test
    void macposReimportaConservaCostoDePaquete() throws Exception {
        // Piece cost 5, prices 8 and 7, and a mayoreo_1 value of 12 for the one product.
        String ruta = Origenes.sqlite(dir.resolve("pos2.db"),
                "CREATE TABLE productos (id INTEGER, clave TEXT, descripcion TEXT, precio_compra REAL, precio_1 REAL, "
                        + "precio_2 REAL, mayoreo_1 REAL, existencia REAL, departamento TEXT)",
                "CREATE TABLE productos_fiscal (producto_id INTEGER, iva REAL, clave_sat TEXT, unidad_venta TEXT)",
                "INSERT INTO productos VALUES (1, 'MP2001', 'Sopa', 5, 8, 7, 12, 10, 'Abarrotes')");
        // Imports the same file twice into the same target to check that a second import keeps the
        // existing cost rows.
        for (int i = 0; i < 2; i++) {
            try (Connection c = MacposImporter.abrirConexion(ruta)) {
                MacposImporter.importarProductos(c, "PIEZA");
            }
        }
        // Sorting by tipo puts "PAQUETE/12" before "PIEZA", because 'A' comes before 'I'.
        ArrayList<String[]> filas = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT pc.tipo, pc.precio FROM precio_compra pc JOIN producto p ON p.id = pc.id_producto "
                        + "WHERE p.codigo_barras = 'MP2001' ORDER BY pc.tipo", null);
        assertEquals("PAQUETE/12", filas.get(0)[0]);
        // 60 is the piece cost 5 times the 12 in the type name.
        assertEquals(60f, Float.parseFloat(filas.get(0)[1]));
        assertEquals("PIEZA", filas.get(1)[0]);
        // The piece cost stays at the source's precio_compra of 5 after the second import.
        assertEquals(5f, Float.parseFloat(filas.get(1)[1]));
    }

    @Test
    void aronium() throws Exception {
        // Barcode is NULL, so the product is looked up by its Code value 'AR1001'.
        String ruta = Origenes.sqlite(dir.resolve("aronium.db"),
                "CREATE TABLE ProductGroup (Id INTEGER, Name TEXT)",
                "INSERT INTO ProductGroup VALUES (1, 'Lacteos')",
                "CREATE TABLE Product (Id INTEGER, Name TEXT, Code TEXT, Barcode TEXT, ProductGroupId INTEGER, Cost REAL, "
                        + "Price REAL)",
                "INSERT INTO Product VALUES (1, 'Leche entera', 'AR1001', NULL, 1, 18, 24)");
        try (Connection c = AroniumImporter.openConnection(ruta)) {
            // Categories first, so group 1 'Lacteos' exists for the product's ProductGroupId.
            AroniumImporter.importCategories(c);
            AroniumImporter.importProducts(c, "PIEZA");
        }
        assertEquals("LECHE ENTERA", Origenes.producto("AR1001"));
    }

    /** Un cliente sin límite de crédito y con 30 días de plazo queda ilimitado; los días van al comentario. */
    @Test
    void aroniumClienteConPlazoSinLimite() throws Exception {
        // CreditLimit is NULL and DueDatePeriod is 30.
        String ruta = Origenes.sqlite(dir.resolve("aronium2.db"),
                "CREATE TABLE Customer (Id INTEGER, Name TEXT, Code TEXT, CreditLimit REAL, DueDatePeriod INTEGER)",
                "INSERT INTO Customer VALUES (1, 'Rosa Diaz', 'C7', NULL, 30)");
        try (Connection c = AroniumImporter.openConnection(ruta)) {
            AroniumImporter.importCustomers(c);
        }
        String[] fila = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT limite_credito, limite_credito_ilimitado, comentario FROM cliente WHERE nombre = ?", List.of("ROSA DIAZ")).get(0);
        // Expects a limit of 0 with the unlimited flag "1", and the code and days joined into the
        // comment with " | ".
        assertEquals(List.of(0f, "1", "Código: C7 | Días: 30"), List.of(Float.parseFloat(fila[0]), fila[1], fila[2]));
    }

    @Test
    void loyverse() throws Exception {
        // The item has no SKU and no category; its stock of 3 sits in a separate inventory table
        // keyed by item_id.
        String ruta = Origenes.sqlite(dir.resolve("loyverse.db"),
                "CREATE TABLE categories (id INTEGER, category_name TEXT)",
                "CREATE TABLE inventory (item_id INTEGER, in_stock REAL)",
                "CREATE TABLE items (id INTEGER, barcode TEXT, sku TEXT, item_name TEXT, category_id INTEGER, cost REAL, "
                        + "price REAL, sold_by_type TEXT, active INTEGER)",
                "INSERT INTO items VALUES (1, 'LV1001', NULL, 'Cafe molido', NULL, 40, 55, 'EACH', 1)",
                "INSERT INTO inventory VALUES (1, 3)");
        try (Connection c = ImportadorLoyverse2.abrirConexion(ruta)) {
            ImportadorLoyverse2.importarCategorias(c);
            ImportadorLoyverse2.importarProductos(c, "PIEZA");
        }
        assertEquals("CAFE MOLIDO", Origenes.producto("LV1001"));
    }

    @Test
    void tiendatek() throws Exception {
        // The product has no category, is_bulk 0 and active 1.
        String ruta = Origenes.sqlite(dir.resolve("tiendatek.db"),
                "CREATE TABLE categories (id INTEGER, name TEXT)",
                "CREATE TABLE products (id INTEGER, barcode TEXT, name TEXT, category_id INTEGER, cost REAL, price REAL, "
                        + "stock REAL, is_bulk INTEGER, active INTEGER)",
                "INSERT INTO products VALUES (1, 'TK1001', 'Arroz', NULL, 20, 28, 6, 0, 1)");
        try (Connection c = TiendatekImporter.openSqlite(ruta)) {
            TiendatekImporter.importCategories(c);
            TiendatekImporter.importProducts(c, "PIEZA");
        }
        assertEquals("ARROZ", Origenes.producto("TK1001"));
    }
}
