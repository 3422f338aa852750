/*
 * Creates Firebird databases on the local server through Origenes.firebird, imports each one, and
 * checks by barcode that products and classifications reached the program's database. Connections
 * are opened with TasvenImporter.openConnection or MicrosipImporter.openMicrosipConnection, using
 * FB_USER and FB_PASSWORD from Origenes, even for sources read by other importers, so the test
 * relies on those open methods accepting any Firebird file path. Each source is handled in its own
 * try-with-resources, with classifications before products, and the assertions run only after
 * every connection is closed. Origenes.homeVacio and restaurarHome bracket the whole class once.
 */
package vista.productos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static vista.productos.importacion.Origenes.FB_PASSWORD;
import static vista.productos.importacion.Origenes.FB_USER;

/**
 * Importadores que leen Firebird (Eleventa, Merxia, Aspel CAJA, Invewin, Microsip y Tasven) en el
 * servidor local (127.0.0.1:3050), abiertos como lo hace la búsqueda del primer arranque.
 */
class FirebirdImportersTest {

    /**
     * Static, so one temporary folder serves every test; the files in it carry distinct names
     * (PDVDATA.FDB, tsv.fdb, DEPTOS.FDB, POSBD.FDB and others) so the tests do not overwrite each
     * other.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void home() throws Exception {
        // Runs once for the class; JUnit runs the matching restaurarHome in @AfterAll even when a
        // test fails.
        Origenes.homeVacio("importa-firebird");
    }

    @AfterAll
    static void restaurar() {
        Origenes.restaurarHome();
    }

    @Test
    void eleventaYTasven() throws Exception {
        // Eleventa layout: the product points at department 1 through DEPT, USA_INVENTARIO holds a
        // lowercase 's', and the columns left out of the INSERT stay null, ELIMINADO_EN among
        // them.
        String eleventa = Origenes.firebird(dir, "PDVDATA.FDB",
                "CREATE TABLE DEPARTAMENTOS (ID INTEGER, NOMBRE VARCHAR(50))",
                "INSERT INTO DEPARTAMENTOS VALUES (1, 'Farmacia')",
                "CREATE TABLE PRODUCTOS (ID INTEGER, CODIGO VARCHAR(30), DESCRIPCION VARCHAR(100), DEPT INTEGER, "
                        + "PCOSTO FLOAT, PVENTA FLOAT, PFINAL FLOAT, MAYOREO FLOAT, PMAYOREOFINAL FLOAT, DINVENTARIO FLOAT, "
                        + "DINVMINIMO FLOAT, DINVMAXIMO FLOAT, UBICACION VARCHAR(30), USA_INVENTARIO CHAR(1), ELIMINADO_EN TIMESTAMP)",
                "INSERT INTO PRODUCTOS (ID, CODIGO, DESCRIPCION, DEPT, PCOSTO, PVENTA, PFINAL, DINVENTARIO, USA_INVENTARIO) "
                        + "VALUES (1, 'EL1001', 'Paracetamol', 1, 20, 30, 30, 8, 's')");
        // Tasven keeps the department as text in DEPARTAMENTO, and here leaves it null; only
        // CLAVE, DESCRIPCION, COSTO, MENUDEO and EXISTENCIAS get values.
        String tasven = Origenes.firebird(dir, "tsv.fdb",
                "CREATE TABLE PRODUCTOS (CLAVE VARCHAR(30), DESCRIPCION VARCHAR(100), DEPARTAMENTO VARCHAR(50), "
                        + "COSTO FLOAT, MENUDEO FLOAT, MAYOREO FLOAT, PRECIO FLOAT, EXISTENCIAS FLOAT, MINIMO FLOAT, "
                        + "CLAVEPRODSERV VARCHAR(10), CLAVEUNIDAD VARCHAR(10), OBSERVACIONES VARCHAR(100))",
                "INSERT INTO PRODUCTOS (CLAVE, DESCRIPCION, COSTO, MENUDEO, EXISTENCIAS) VALUES ('TV1001', 'Tornillo', 1, 2, 100)");
        // The Eleventa file is opened with Tasven's open method and then read by
        // ImportadorEleventa, so the test relies on that connection not being tied to Tasven's
        // tables.
        try (Connection c = TasvenImporter.openConnection(eleventa, FB_USER, FB_PASSWORD)) {
            ImportadorEleventa.importarDepartamentos(c);
            ImportadorEleventa.importarProductos(c, "PIEZA");
        }
        try (Connection c = TasvenImporter.openConnection(tasven, FB_USER, FB_PASSWORD)) {
            TasvenImporter.importDepartments(c);
            TasvenImporter.importProducts(c, "PIEZA");
        }
        // Each expected value is the source description in upper case, e.g. 'Paracetamol' becomes
        // PARACETAMOL.
        assertEquals("PARACETAMOL", Origenes.producto("EL1001"));
        assertEquals("TORNILLO", Origenes.producto("TV1001"));
    }

    /** Departamentos en minúsculas y con acentos (texto Latin-1, como lo lee el importador) clasifican sus productos. */
    @Test
    void departamentosClasificanSusProductos() throws Exception {
        // NOMBRE is declared ISO8859_1, so 'Lácteos' is stored as Latin-1 text while the other
        // columns keep the database default.
        String origen = Origenes.firebird(dir, "DEPTOS.FDB",
                "CREATE TABLE DEPARTAMENTOS (ID INTEGER, NOMBRE VARCHAR(50) CHARACTER SET ISO8859_1)",
                "INSERT INTO DEPARTAMENTOS VALUES (1, 'Bebidas')",
                "INSERT INTO DEPARTAMENTOS VALUES (2, 'Lácteos')",
                "CREATE TABLE PRODUCTOS (ID INTEGER, CODIGO VARCHAR(30), DESCRIPCION VARCHAR(100), DEPT INTEGER, "
                        + "PCOSTO FLOAT, PVENTA FLOAT, PFINAL FLOAT, MAYOREO FLOAT, PMAYOREOFINAL FLOAT, DINVENTARIO FLOAT, "
                        + "DINVMINIMO FLOAT, DINVMAXIMO FLOAT, UBICACION VARCHAR(30), USA_INVENTARIO CHAR(1), ELIMINADO_EN TIMESTAMP)",
                "INSERT INTO PRODUCTOS (ID, CODIGO, DESCRIPCION, DEPT, PCOSTO, PVENTA, PFINAL) VALUES (1, 'EL2001', 'Agua', 1, 5, 8, 8)",
                "INSERT INTO PRODUCTOS (ID, CODIGO, DESCRIPCION, DEPT, PCOSTO, PVENTA, PFINAL) VALUES (2, 'EL2002', 'Yogur', 2, 9, 14, 14)");
        // Departments are imported before products so each product's DEPT can be matched to a
        // classification that already exists.
        try (Connection c = TasvenImporter.openConnection(origen, FB_USER, FB_PASSWORD)) {
            ImportadorEleventa.importarDepartamentos(c);
            ImportadorEleventa.importarProductos(c, "PIEZA");
        }
        // Lowercase 'Bebidas' becomes BEBIDAS and 'Lácteos' becomes LACTEOS, upper case with the
        // accent removed; each product must land in its own department's classification, not a
        // shared or default one.
        assertEquals("BEBIDAS", Origenes.clasificacion("EL2001"));
        assertEquals("LACTEOS", Origenes.clasificacion("EL2002"));
    }

    @Test
    void merxiaAspelInvewinMicrosip() throws Exception {
        // Merxia layout: eight tables are created but only PRODUCTOS and PRODUCTOSINVENTARIOS get
        // rows, so the test expects the import to succeed with empty departments, codes,
        // suppliers, sales and packages; the product has no department, and its cost 15 and stock
        // 6 live in the inventory row.
        String merxia = Origenes.firebird(dir, "POSBD.FDB",
                "CREATE TABLE DEPARTAMENTOS (IDDEPARTAMENTO INTEGER, NOMBRE VARCHAR(50))",
                "CREATE TABLE PRODUCTOSCODIGOS (IDPRODUCTO INTEGER, CODIGO VARCHAR(30))",
                "CREATE TABLE PRODUCTOS (IDPRODUCTO INTEGER, CODIGO VARCHAR(30), DESCRIPCION VARCHAR(100), "
                        + "PRECIOVENTA FLOAT, PRECIOMAYOREO FLOAT, IDDEPARTAMENTO INTEGER)",
                "CREATE TABLE PRODUCTOSINVENTARIOS (IDPRODUCTOINVENTARIO INTEGER, IDPRODUCTO INTEGER, PRECIOCOSTO FLOAT, "
                        + "FECHA TIMESTAMP, EXISTENCIA FLOAT, LOTE VARCHAR(20), FECHACADUCIDAD TIMESTAMP)",
                "CREATE TABLE PROVEEDORESPRODUCTOS (IDPROVEEDORPRODUCTO INTEGER, IDPRODUCTO INTEGER, FECHAACTUALIZACION TIMESTAMP)",
                "CREATE TABLE VENTAS (IDVENTA INTEGER, FECHA TIMESTAMP)",
                "CREATE TABLE VENTASPRODUCTOS (IDVENTA INTEGER, IDPRODUCTO INTEGER)",
                "CREATE TABLE PRODUCTOSPAQUETES (IDPAQUETE INTEGER, IDPRODUCTO INTEGER, CANTIDAD FLOAT)",
                "INSERT INTO PRODUCTOS VALUES (1, 'MX1001', 'Cuaderno', 25, 0, NULL)",
                "INSERT INTO PRODUCTOSINVENTARIOS VALUES (1, 1, 15, CURRENT_TIMESTAMP, 6, NULL, NULL)");
        // Aspel CAJA keeps articles in INVE01 with a null CVE_LIN, and no line table is created,
        // yet importClassifications is still called on this source.
        String aspel = Origenes.firebird(dir, "CAJA01.FDB",
                "CREATE TABLE INVE01 (CVE_ART VARCHAR(30), DESCR VARCHAR(100), CVE_LIN VARCHAR(10), COSTO FLOAT, "
                        + "PRECIO1 FLOAT, EXIST FLOAT)",
                "INSERT INTO INVE01 VALUES ('AS1001', 'Lapiz', NULL, 3, 5, 40)");
        // Invewin keeps everything in one CATART table, again with a null LINEA and no separate
        // line table.
        String invewin = Origenes.firebird(dir, "IBINVEWIN.FDB",
                "CREATE TABLE CATART (CVE_ART VARCHAR(30), DESCRIPCION VARCHAR(100), LINEA VARCHAR(30), COSTO FLOAT, "
                        + "PRECIO1 FLOAT, EXISTENCIA FLOAT)",
                "INSERT INTO CATART VALUES ('IW1001', 'Pegamento', NULL, 10, 16, 4)");
        // Microsip spreads one article over four tables joined by ARTICULO_ID 1: name and line in
        // ARTICULOS, barcode MS1001 in CLAVES_ARTICULOS and sale price 4 in PRECIOS_ARTICULOS.
        String microsip = Origenes.firebird(dir, "ARTICULOS.FDB",
                "CREATE TABLE LINEAS_ARTICULOS (LINEA_ARTICULO_ID INTEGER, NOMBRE VARCHAR(50))",
                "CREATE TABLE ARTICULOS (ARTICULO_ID INTEGER, NOMBRE VARCHAR(100), LINEA_ARTICULO_ID INTEGER, "
                        + "COSTO_PROMEDIO FLOAT, COSTO_ULTIMO FLOAT, UNIDAD_VENTA VARCHAR(20), ESTATUS CHAR(1))",
                "CREATE TABLE CLAVES_ARTICULOS (ARTICULO_ID INTEGER, CLAVE_ARTICULO VARCHAR(30))",
                "CREATE TABLE PRECIOS_ARTICULOS (ARTICULO_ID INTEGER, PRECIO_EMPRESA_ID INTEGER, PRECIO FLOAT)",
                "INSERT INTO LINEAS_ARTICULOS VALUES (1, 'Papeleria')",
                "INSERT INTO ARTICULOS VALUES (1, 'Borrador', 1, 2, 2, 'PIEZA', 'A')",
                "INSERT INTO CLAVES_ARTICULOS VALUES (1, 'MS1001')",
                "INSERT INTO PRECIOS_ARTICULOS VALUES (1, 1, 4)");
        // The Merxia file is read by LegacyImporter through Microsip's open method; the trailing
        // false is passed as shown and no assertion checks what it changes.
        try (Connection c = MicrosipImporter.openMicrosipConnection(merxia, FB_USER, FB_PASSWORD)) {
            LegacyImporter.importDepartments(c);
            LegacyImporter.importProducts(c, "PIEZA", false);
        }
        try (Connection c = MicrosipImporter.openMicrosipConnection(aspel, FB_USER, FB_PASSWORD)) {
            AspelCajaImporter.importClassifications(c);
            AspelCajaImporter.importProducts(c, "PIEZA");
        }
        try (Connection c = MicrosipImporter.openMicrosipConnection(invewin, FB_USER, FB_PASSWORD)) {
            ImportadorInvewin2.importarClasificaciones(c);
            ImportadorInvewin2.importarProductos(c, "PIEZA");
        }
        try (Connection c = MicrosipImporter.openMicrosipConnection(microsip, FB_USER, FB_PASSWORD)) {
            MicrosipImporter.importLines(c);
            MicrosipImporter.importProducts(c, "PIEZA");
        }
        // MX1001 is the code in PRODUCTOS and MS1001 the one in CLAVES_ARTICULOS, so each lookup
        // also confirms that its importer took the barcode from the right table.
        assertEquals("CUADERNO", Origenes.producto("MX1001"));
        assertEquals("LAPIZ", Origenes.producto("AS1001"));
        assertEquals("PEGAMENTO", Origenes.producto("IW1001"));
        assertEquals("BORRADOR", Origenes.producto("MS1001"));
    }
}
