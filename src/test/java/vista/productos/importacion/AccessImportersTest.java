/*
 * Builds small Access databases through Origenes.access in one temporary folder, runs the DESS,
 * Dollar Control and Dscoto importers over them, and checks the rows that end up in the program's
 * own database. Each source is opened with its importer's own open method. The import steps are
 * called in a fixed order inside try-with-resources, so every source connection is closed before
 * the assertions query producto, clasificacion, venta, detalle_venta and empleado.
 * Origenes.homeVacio runs once before all tests and restaurarHome once after, so both tests write
 * into the same target state.
 */
package vista.productos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import conexion.DatabaseConnectionManager;

/** Importadores que leen bases Access por UCanAccess: DESS, Dollar Control y Dscoto. */
class AccessImportersTest {

    /**
     * Static, so JUnit creates a single temporary folder for the whole class and removes it after
     * the last test; the two tests keep apart only by giving their .accdb files different names.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void home() throws Exception {
        Origenes.homeVacio("importa-access");
    }

    @AfterAll
    static void restaurar() {
        Origenes.restaurarHome();
    }

    /**
     * Rows come back as String arrays, so numeric columns arrive as text and the caller parses
     * them; List.of rejects null elements, so every parameter passed here must be non-null.
     */
    private static List<String[]> filas(String sql, String... params) {
        return DatabaseConnectionManager.getInstance().queryRowsWithParams(sql, List.of(params));
    }

    /**
     * DESS: el producto toma su departamento; una venta a crédito queda PENDIENTE con su renglón y
     * una segunda corrida no la repite; el usuario entra como empleado con su rol.
     */
    @Test
    void dess() throws Exception {
        // The DESS sale 501 is on credit for client 9, with total 30 and 10 already paid; its one
        // detail line sells 3 units of DS1001 at 10, giving 30.
        String ruta = Origenes.access(dir.resolve("DESS_PuntoDeVenta.accdb"),
                "CREATE TABLE Departamentos (IdDepartamento INTEGER, Descripcion VARCHAR(50))",
                "INSERT INTO Departamentos VALUES (3, 'Dulces')",
                "CREATE TABLE Productos (Codigo VARCHAR(30), Descripcion VARCHAR(100), IdDepartamento INTEGER, "
                        + "Costo DOUBLE, PrecioVenta DOUBLE, Existencia DOUBLE)",
                "INSERT INTO Productos VALUES ('DS1001', 'Chocolate', 3, 6, 10, 20)",
                "CREATE TABLE Clientes (IdCliente INTEGER, Nombre VARCHAR(100), Telefono VARCHAR(20))",
                "INSERT INTO Clientes VALUES (9, 'Maria Lopez', '5551234')",
                "CREATE TABLE Ventas (Folio INTEGER, Fecha DATETIME, IdCliente INTEGER, Total DOUBLE, "
                        + "FormaPago VARCHAR(20), Pagado DOUBLE)",
                "INSERT INTO Ventas VALUES (501, #2024-03-01 10:00:00#, 9, 30, 'CREDITO', 10)",
                "CREATE TABLE DetalleVentas (Folio INTEGER, Codigo VARCHAR(30), Cantidad DOUBLE, Precio DOUBLE, Importe DOUBLE)",
                "INSERT INTO DetalleVentas VALUES (501, 'DS1001', 3, 10, 30)",
                "CREATE TABLE Usuarios (Usuario VARCHAR(20), Nombre VARCHAR(50), Contrasena VARCHAR(20), Nivel VARCHAR(20))",
                "INSERT INTO Usuarios VALUES ('cajero1', 'Pedro Ruiz', 'clave1', 'CAJERO')");
        // Departments, clients and products run before sales, so the sale and its detail line can
        // find the client and product they point at; importSales runs twice on purpose, to prove a
        // repeated run adds no second copy.
        try (Connection c = DessImporter.openDatabase(ruta, "")) {
            DessImporter.importDepartments(c);
            DessImporter.importClients(c);
            DessImporter.importProducts(c, "PIEZA");
            DessImporter.importSales(c);
            DessImporter.importSales(c);
            DessImporter.importUsers(c);
        }
        assertEquals("CHOCOLATE", Origenes.producto("DS1001"));
        assertEquals("DULCES", filas("SELECT c.descripcion FROM producto p JOIN clasificacion c ON c.id = p.id_clasificacion "
                + "WHERE p.codigo_barras = ?", "DS1001").get(0)[0]);

        List<String[]> ventas = filas("SELECT v.id, v.estado, v.pendiente, c.nombre FROM venta v JOIN cliente c ON c.id = v.id_cliente "
                + "WHERE v.comentario = ?", "DESS_VENTA_501");
        // Exactly one row for the comment DESS_VENTA_501 shows the second importSales call
        // recognised the existing sale instead of inserting it again.
        assertEquals(1, ventas.size());
        assertEquals("PENDIENTE", ventas.get(0)[1]);
        // pendiente is the unpaid balance: total 30 minus Pagado 10 gives 20.
        assertEquals(20f, Float.parseFloat(ventas.get(0)[2]));
        assertEquals("MARIA LOPEZ", ventas.get(0)[3]);
        List<String[]> renglones = filas("SELECT p.codigo_barras, d.cantidad FROM detalle_venta d JOIN producto p ON p.id = d.id_producto "
                + "WHERE d.id_venta = ?", ventas.get(0)[0]);
        assertEquals(1, renglones.size());
        assertEquals("DS1001", renglones.get(0)[0]);

        // The single Nombre 'Pedro Ruiz' is split into nombre PEDRO and apellido_paterno RUIZ, and
        // Nivel CAJERO becomes the role.
        List<String[]> empleados = filas("SELECT nombre, apellido_paterno, rol FROM empleado WHERE usuario = ?", "cajero1");
        assertEquals("PEDRO", empleados.get(0)[0]);
        assertEquals("RUIZ", empleados.get(0)[1]);
        assertEquals("CAJERO", empleados.get(0)[2]);
    }

    @Test
    void dollarControlYDscoto() throws Exception {
        // The INSERT fills only Codigo, Nombre, Departamento, Costo, Precio1 and Existencia, so
        // Descripcion is null and the expected CLORO can only come from Nombre.
        String dollar = Origenes.access(dir.resolve("CNegocios.accdb"),
                "CREATE TABLE Departamentos (Codigo VARCHAR(10), Nombre VARCHAR(50))",
                "INSERT INTO Departamentos VALUES ('D1', 'Limpieza')",
                "CREATE TABLE Productos (Codigo VARCHAR(30), Nombre VARCHAR(100), Descripcion VARCHAR(100), "
                        + "Departamento VARCHAR(10), Familia VARCHAR(10), Costo DOUBLE, PrecioCompra DOUBLE, Precio1 DOUBLE, "
                        + "PrecioVenta DOUBLE, Precio2 DOUBLE, Mayoreo DOUBLE, Precio3 DOUBLE, Especial DOUBLE, Precio4 DOUBLE, "
                        + "Existencia DOUBLE, Stock DOUBLE, Unidad VARCHAR(20))",
                "INSERT INTO Productos (Codigo, Nombre, Departamento, Costo, Precio1, Existencia) "
                        + "VALUES ('DC1001', 'Cloro', 'D1', 12, 18, 7)");
        // lineas is created but left empty and the article has no linea, so the Dscoto product has
        // no source line to be classified under.
        String dscoto = Origenes.access(dir.resolve("dscoto.accdb"),
                "CREATE TABLE lineas (codigo VARCHAR(10), descripcion VARCHAR(50))",
                "CREATE TABLE articulos (codigo VARCHAR(30), descripcion VARCHAR(100), linea VARCHAR(10), costo DOUBLE, "
                        + "precio1 DOUBLE, precio2 DOUBLE, precio3 DOUBLE, precio4 DOUBLE, existencia DOUBLE, unidad VARCHAR(20))",
                "INSERT INTO articulos (codigo, descripcion, costo, precio1, existencia) VALUES ('DT1001', 'Shampoo', 30, 45, 2)");
        try (Connection c = ImportadorDollarControl.abrirConexion(dollar)) {
            ImportadorDollarControl.importarClasificaciones(c);
            ImportadorDollarControl.importarProductos(c, "PIEZA");
        }
        try (Connection c = ImportadorDscoto.abrirConexion(dscoto)) {
            ImportadorDscoto.importarClasificaciones(c);
            ImportadorDscoto.importarProductos(c, "PIEZA");
        }
        assertEquals("CLORO", Origenes.producto("DC1001"));
        assertEquals("SHAMPOO", Origenes.producto("DT1001"));
    }
}
