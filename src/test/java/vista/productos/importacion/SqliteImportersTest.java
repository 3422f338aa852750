package vista.productos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importadores que leen archivos SQLite: Point POS, MACPOS, Aronium, Loyverse y Tiendatek. */
class SqliteImportersTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() throws Exception {
        Origenes.homeVacio("importa-sqlite");
    }

    @AfterAll
    static void restaurar() {
        Origenes.restaurarHome();
    }

    @Test
    void pointPos() throws Exception {
        String ruta = Origenes.sqlite(dir.resolve("point.db"),
                "CREATE TABLE categorias (id INTEGER, nombre TEXT)",
                "INSERT INTO categorias VALUES (1, 'Bebidas')",
                "CREATE TABLE productos (id INTEGER, codigo_barras TEXT, codigo TEXT, nombre TEXT, descripcion TEXT, "
                        + "categoria TEXT, id_categoria INTEGER, costo REAL, precio_compra REAL, precio_venta REAL, "
                        + "precio1 REAL, precio_mayoreo REAL, precio2 REAL, existencia REAL, stock REAL, es_granel INTEGER, "
                        + "a_granel INTEGER, activo INTEGER)",
                "INSERT INTO productos (id, codigo_barras, nombre, id_categoria, costo, precio_venta, existencia, activo) "
                        + "VALUES (1, 'PT1001', 'Refresco de cola', 1, 10, 15, 4, 1)");
        try (Connection c = PointPosImporter.openSqliteConnection(ruta)) {
            PointPosImporter.importCategories(c);
            PointPosImporter.importProducts(c, "PIEZA");
        }
        assertEquals("REFRESCO DE COLA", Origenes.producto("PT1001"));
    }

    @Test
    void macpos() throws Exception {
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

    @Test
    void aronium() throws Exception {
        String ruta = Origenes.sqlite(dir.resolve("aronium.db"),
                "CREATE TABLE ProductGroup (Id INTEGER, Name TEXT)",
                "INSERT INTO ProductGroup VALUES (1, 'Lacteos')",
                "CREATE TABLE Product (Id INTEGER, Name TEXT, Code TEXT, Barcode TEXT, ProductGroupId INTEGER, Cost REAL, "
                        + "Price REAL)",
                "INSERT INTO Product VALUES (1, 'Leche entera', 'AR1001', NULL, 1, 18, 24)");
        try (Connection c = AroniumImporter.openConnection(ruta)) {
            AroniumImporter.importCategories(c);
            AroniumImporter.importProducts(c, "PIEZA");
        }
        assertEquals("LECHE ENTERA", Origenes.producto("AR1001"));
    }

    @Test
    void loyverse() throws Exception {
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
