package vista.productos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import conexion.DatabaseConnectionManager;
import vista.dbsearch.PosModels;

/**
 * Importadores que leen MySQL / MariaDB (SICAR, SIFO, Sysme, uniCenta, Zindey, iTPV y el respaldo
 * propio), sobre bases hechas en el MariaDB local, y la búsqueda del primer arranque que encuentra
 * una de ellas y la importa.
 */
class MariaDbImportersTest {

    /**
     * Must name every database any test creates; a name left out here is never passed to
     * borrarMariadb at the end.
     */
    private static final String[] BASES = {"prueba_sicar", "sifo", "prueba_sysme", "prueba_unicenta", "prueba_zindey",
            "prueba_itpv", "prueba_respaldo"};

    @BeforeAll
    static void home() throws Exception {
        Origenes.homeVacio("importa-mariadb");
    }

    @AfterAll
    static void limpiar() throws Exception {
        // Runs before restaurarHome, the reverse of the setup order in home().
        Origenes.borrarMariadb(BASES);
        Origenes.restaurarHome();
    }

    /**
     * Used only for the Sysme source; it passes the same local host, port and root credentials the
     * other importers receive explicitly.
     */
    private static Connection abrir(String base) throws Exception {
        return SysmeImporter.connect("127.0.0.1", "3306", base, "root", "");
    }

    @Test
    void sicar() throws Exception {
        // SICAR reaches departments through categoria: article 1 has cat_id 1, which belongs to
        // department 1 'Abarrotes' through categoria's dep_id.
        Origenes.mariadb("prueba_sicar",
                "CREATE TABLE departamento (dep_id INT, nombre VARCHAR(50))",
                "CREATE TABLE categoria (cat_id INT, dep_id INT, nombre VARCHAR(50))",
                "INSERT INTO departamento VALUES (1, 'Abarrotes')",
                "INSERT INTO categoria VALUES (1, 1, 'Enlatados')",
                "CREATE TABLE articulo (art_id INT, clave VARCHAR(30), claveAlterna VARCHAR(30), descripcion VARCHAR(100), "
                        + "cat_id INT, existencia FLOAT, invMin FLOAT, invMax FLOAT, peso FLOAT, precioCompra FLOAT, "
                        + "precio1 FLOAT, precio2 FLOAT, precio3 FLOAT, precio4 FLOAT, mayoreo1 FLOAT, mayoreo2 FLOAT, "
                        + "mayoreo3 FLOAT, granel INT, lote INT, oculto INT, receta INT, servicio INT, status INT, "
                        + "claveProdServ VARCHAR(10), localizacion VARCHAR(30), fechaUltCompra DATETIME, fechaUltVenta DATETIME)",
                "INSERT INTO articulo (art_id, clave, descripcion, cat_id, existencia, precioCompra, precio1, status) "
                        + "VALUES (1, 'SC1001', 'Atun en agua', 1, 12, 14, 19, 1)");
        // Departments run before products; the trailing false is passed as shown and no assertion
        // checks its effect.
        try (Connection c = SicarImporter.openConnection("127.0.0.1", "3306", "prueba_sicar", "root", "")) {
            SicarImporter.importDepartments(c);
            SicarImporter.importProducts(c, "PIEZA", false);
        }
        assertEquals("ATUN EN AGUA", Origenes.producto("SC1001"));
    }

    /** Sin tablas de ventas ni compras, las fechas de última compra y venta salen del artículo. */
    @Test
    void sicarFechasDelArticulo() throws Exception {
        // No venta or compra tables exist here, and the article has no cat_id; the only dates
        // available are the article's own fechaUltCompra and fechaUltVenta.
        Origenes.mariadb("prueba_sicar",
                "CREATE TABLE departamento (dep_id INT, nombre VARCHAR(50))",
                "CREATE TABLE categoria (cat_id INT, dep_id INT, nombre VARCHAR(50))",
                "CREATE TABLE articulo (art_id INT, clave VARCHAR(30), claveAlterna VARCHAR(30), descripcion VARCHAR(100), "
                        + "cat_id INT, existencia FLOAT, invMin FLOAT, invMax FLOAT, peso FLOAT, precioCompra FLOAT, "
                        + "precio1 FLOAT, precio2 FLOAT, precio3 FLOAT, precio4 FLOAT, mayoreo1 FLOAT, mayoreo2 FLOAT, "
                        + "mayoreo3 FLOAT, granel INT, lote INT, oculto INT, receta INT, servicio INT, status INT, "
                        + "claveProdServ VARCHAR(10), localizacion VARCHAR(30), fechaUltCompra DATETIME, fechaUltVenta DATETIME)",
                "INSERT INTO articulo (art_id, clave, descripcion, existencia, precioCompra, precio1, status, fechaUltCompra, "
                        + "fechaUltVenta) VALUES (1, 'SC2001', 'Sardinas', 5, 11, 16, 1, '2024-03-01 10:00:00', '2024-03-05 18:30:00')");
        try (Connection c = SicarImporter.openConnection("127.0.0.1", "3306", "prueba_sicar", "root", "")) {
            SicarImporter.importProducts(c, "PIEZA", false);
        }
        // Parameters are null because the barcode is written into the SQL; the dates come back as
        // text and must match the source values exactly, seconds included.
        String[] fechas = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT fecha_compra, fecha_venta FROM producto WHERE codigo_barras = 'SC2001'", null).get(0);
        assertEquals("2024-03-01 10:00:00", fechas[0]);
        assertEquals("2024-03-05 18:30:00", fechas[1]);
    }

    /** Dos abonos del mismo importe a una venta a crédito quedan los dos. */
    @Test
    void sicarAbonosIguales() throws Exception {
        // Sale 9001 totals 300 on credit through creditocliente row 1, and two abonos of 100 each,
        // on different days, point at that credit; the equal amounts are what the test is about.
        // There is no ticket row, so tic_id 0 matches nothing.
        Origenes.mariadb("prueba_sicar",
                "CREATE TABLE venta (ven_id INT, fecha DATETIME, subtotal FLOAT, descuento FLOAT, total FLOAT, cambio FLOAT, "
                        + "status INT, comentario VARCHAR(50), tic_id INT)",
                "CREATE TABLE ticket (tic_id INT, cli_id INT)",
                "CREATE TABLE detallev (ven_id INT, art_id INT, clave VARCHAR(30), descripcion VARCHAR(100), cantidad FLOAT, "
                        + "precioCon FLOAT, importeCon FLOAT, precioCompra FLOAT, descTotal FLOAT)",
                "CREATE TABLE creditocliente (ccl_id INT, ven_id INT, cli_id INT, total FLOAT, status INT)",
                "CREATE TABLE abonocliente (acl_id INT, ccl_id INT, fecha DATETIME, total FLOAT, status INT)",
                "INSERT INTO venta VALUES (9001, '2024-04-01 12:00:00', 300, 0, 300, 0, 1, NULL, 0)",
                "INSERT INTO detallev VALUES (9001, 1, 'SC3001', 'Frijol', 1, 300, 300, 200, 0)",
                "INSERT INTO creditocliente VALUES (1, 9001, 1, 300, 1)",
                "INSERT INTO abonocliente VALUES (1, 1, '2024-04-02 12:00:00', 100, 1)",
                "INSERT INTO abonocliente VALUES (2, 1, '2024-04-03 12:00:00', 100, 1)");
        // Only importSales runs and this database has no articulo table; the detail line carries
        // its own clave SC3001 and description.
        try (Connection c = SicarImporter.openConnection("127.0.0.1", "3306", "prueba_sicar", "root", "")) {
            SicarImporter.importSales(c);
        }
        // COUNT(*) must be 2: both 100 payments are kept, not one dropped as a duplicate of the
        // other. The trailing % lets LIKE match any comment that starts with SICAR_VENTA_9001.
        assertEquals("2", DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT COUNT(*) FROM venta_pagos p JOIN venta v ON v.id = p.id_venta "
                        + "WHERE v.comentario LIKE 'SICAR_VENTA_9001%'", null).get(0)[0]);
    }

    @Test
    void sysmeUnicentaZindeyItpv() throws Exception {
        // In all four sources the product has a null category, and only its description is
        // asserted.
        Origenes.mariadb("prueba_sysme",
                "CREATE TABLE categorias (id_categoria INT, descripcion VARCHAR(50))",
                "CREATE TABLE productos (id_producto INT, referencia VARCHAR(30), descripcion VARCHAR(100), "
                        + "id_categoria INT, precio_compra FLOAT, pvp FLOAT, estado INT)",
                "INSERT INTO productos VALUES (1, 'SY1001', 'Cerveza clara', NULL, 9, 15, 1)");
        // uniCenta keys products by a text ID and keeps the barcode in CODE, apart from REFERENCE
        // R1, so the expected UC1001 must come from CODE.
        Origenes.mariadb("prueba_unicenta",
                "CREATE TABLE CATEGORIES (ID VARCHAR(10), NAME VARCHAR(50))",
                "CREATE TABLE PRODUCTS (ID VARCHAR(10), CODE VARCHAR(30), REFERENCE VARCHAR(30), NAME VARCHAR(100), "
                        + "CATEGORY VARCHAR(10), PRICEBUY FLOAT, PRICESELL FLOAT)",
                "INSERT INTO PRODUCTS VALUES ('1', 'UC1001', 'R1', 'Jabon de barra', NULL, 7, 11)");
        // Zindey has only a productos table, and its importer is given no category step, only
        // importProductos.
        Origenes.mariadb("prueba_zindey",
                "CREATE TABLE productos (codigo VARCHAR(30), descripcion VARCHAR(100), categoria VARCHAR(50), costo FLOAT, "
                        + "precio FLOAT, existencia FLOAT)",
                "INSERT INTO productos VALUES ('ZD1001', 'Aceite vegetal', NULL, 30, 42, 5)");
        Origenes.mariadb("prueba_itpv",
                "CREATE TABLE categorias (id INT, descripcion VARCHAR(50))",
                "CREATE TABLE articulos (codigo VARCHAR(30), descripcion VARCHAR(100), id_categoria INT, "
                        + "precio_compra FLOAT, precio_venta FLOAT, existencias FLOAT)",
                "INSERT INTO articulos VALUES ('IT1001', 'Detergente', NULL, 25, 35, 3)");
        try (Connection c = abrir("prueba_sysme")) {
            SysmeImporter.importCategories(c);
            SysmeImporter.importProducts(c, "PIEZA");
        }
        try (Connection c = UnicentaImporter.openMariaDb("127.0.0.1", "3306", "prueba_unicenta", "root", "")) {
            UnicentaImporter.importUnicentaCategories(c);
            UnicentaImporter.importUnicentaProducts(c, "PIEZA");
        }
        try (Connection c = DatabaseImporter2.connectMariaDb("127.0.0.1", "3306", "prueba_zindey", "root", "")) {
            DatabaseImporter2.importProductos(c, "PIEZA");
        }
        try (Connection c = DatabaseImporter.openMariaDbConnection("127.0.0.1", "3306", "prueba_itpv", "root", "")) {
            DatabaseImporter.importClassifications(c);
            DatabaseImporter.importProducts(c, "PIEZA");
        }
        // Each expected value is the source description in upper case, e.g. 'Jabon de barra'
        // becomes JABON DE BARRA.
        assertEquals("CERVEZA CLARA", Origenes.producto("SY1001"));
        assertEquals("JABON DE BARRA", Origenes.producto("UC1001"));
        assertEquals("ACEITE VEGETAL", Origenes.producto("ZD1001"));
        assertEquals("DETERGENTE", Origenes.producto("IT1001"));
    }

    /** Un respaldo con el esquema propio (e/db.sql) se importa con sus precios. */
    @Test
    void respaldoPropio() throws Exception {
        // The tables are taken from e/db.sql rather than written out here, so this test follows
        // changes to the program's own schema.
        List<String> sql = new ArrayList<>(tablasPropias("producto", "clasificacion", "marca", "precio_venta",
                "precio_compra", "producto_codigos"));
        // Catalog rows with id 1 are inserted by hand, since tablasPropias returns only CREATE
        // statements and no data.
        sql.add("INSERT INTO clasificacion (id, descripcion) VALUES (1, 'SIN CLASIFICACION')");
        sql.add("INSERT INTO marca (id, descripcion) VALUES (1, 'SIN MARCA')");
        sql.add("INSERT INTO producto (id, codigo_barras, descripcion, precio_compra, existencia) VALUES (7, 'IS1001', 'Pan de caja', 20, 2)");
        // The sale price lives in precio_venta, tied to product 7 by id_producto, with orden 1 and
        // tipo PIEZA.
        sql.add("INSERT INTO precio_venta (id_producto, orden, tipo, precio) VALUES (7, 1, 'PIEZA', 32)");
        Origenes.mariadb("prueba_respaldo", sql.toArray(new String[0]));
        try (Connection c = ISyposImporter.connect("127.0.0.1", "3306", "prueba_respaldo", "root", "")) {
            // hasSchema must recognise this database as the program's own layout before the
            // catalogs and products are imported.
            assertEquals(true, ISyposImporter.hasSchema(c));
            ISyposImporter.importCatalogs(c);
            ISyposImporter.importProductos(c, "PIEZA");
        }
        assertEquals("PAN DE CAJA", Origenes.producto("IS1001"));
    }

    /** La búsqueda del primer arranque halla la base de SIFO en el MariaDB local e importa sus productos. */
    @Test
    void busquedaHallaSifoEImporta() throws Exception {
        // Named plainly sifo, without the prueba_ prefix, because it is the database the search in
        // this test is expected to find.
        Origenes.mariadb("sifo",
                "CREATE TABLE productos (id INT, codigo VARCHAR(30), nombre VARCHAR(100), costo FLOAT, precio FLOAT, "
                        + "existencia FLOAT)",
                "INSERT INTO productos VALUES (1, 'SF1001', 'Harina de trigo', 16, 22, 9)");
        // Scans candidate indexes from PosModels.firstCandidate() through 61 inclusive for the
        // first one that is a candidate and is named SIFO; getAsInt throws NoSuchElementException
        // if none is, failing the test.
        int sifo = IntStream.rangeClosed(PosModels.firstCandidate(), 61)
                .filter(n -> PosModels.isCandidate(n) && "SIFO".equals(PosModels.candidateName(n))).findFirst().getAsInt();
        // detectSystems is asked about that single candidate only and must report exactly one
        // system, of type SIFO.
        List<PosModels.FoundSystem> encontrados = PosModels.detectSystems(sifo);
        assertEquals(1, encontrados.size());
        assertEquals(PosModels.PosType.SIFO, encontrados.get(0).type);
        List<String> avisos = new ArrayList<>();
        // Ten flags are passed, the first three true and the rest false; every progress message is
        // collected in avisos through avisos::add.
        encontrados.get(0).importData(true, true, true, false, false, false, false, false, false, false, avisos::add);
        assertEquals("HARINA DE TRIGO", Origenes.producto("SF1001"));
        // Only the last message is checked, so earlier messages may change without breaking the
        // test.
        assertEquals("Importando productos de SIFO...", avisos.get(avisos.size() - 1));
    }

    /** Las sentencias CREATE TABLE de e/db.sql para esas tablas. */
    private static List<String> tablasPropias(String... tablas) throws Exception {
        String esquema;
        // The schema is read from the classpath root as UTF-8; getResourceAsStream returns null
        // when /e/db.sql is absent, and readAllBytes would then fail.
        try (InputStream in = MariaDbImportersTest.class.getResourceAsStream("/e/db.sql")) {
            esquema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> sql = new ArrayList<>();
        for (String t : tablas) {
            // Matches only the exact form CREATE TABLE IF NOT EXISTS `name` and everything up to
            // the first semicolon; a table written another way is skipped silently, and a
            // semicolon inside its definition would cut the statement short.
            Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS `" + t + "`[^;]*").matcher(esquema);
            if (m.find()) sql.add(m.group());
        }
        // Statements keep the order of the tablas arguments, one per table found, using the first
        // match in the file.
        return sql;
    }
}
