/*
 * Builds one database in a temporary home in @BeforeAll, holding a product, a cash sale of 2
 * pieces at 20 and a cash purchase of 5 pieces at 10, made through VentaService and
 * PurchaseService. Each reports tab's query, service or model is then checked against that data.
 * The data is static and shared, and some tests add rows of their own (a transfer, a cash cut, a
 * session), which other tests may see. Other tests build Swing panels and table models directly
 * with 1000 rows of 123.45, so their totals must come out exactly 123,450, and check how the
 * models store and receive values.
 */
package modelo.reportes;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppUtils;

import conexion.DatabaseConnectionManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javalin.service.PurchaseService;
import javalin.service.ReportesService;
import javalin.service.ReportesVentaService;
import javalin.service.TraspasoService;
import javalin.service.VentaService;

import modelo.audit.HistorialSesion;
import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Una prueba por pestaña de REPORTES sobre una base nueva (home temporal) con una venta de 2 piezas
 * y una compra de contado de 5 piezas hechas con los servicios del programa. Las pestañas leen con
 * las consultas de modelo/reportes (FabricaReportes elige el repositorio SQL local).
 */
class ReportesTabsTest {

    /**
     * Barcode used to find the product in report rows and in the branch report text.
     */
    private static final String CODIGO = "7502000000011";
    private static int idProducto;
    private static int idVenta;

    @BeforeAll
    static void baseConVentaYCompra() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("reportes-home").toString());
        // getInstance runs after user.home changes, so the database it opens is created in the
        // temporary folder.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String ahora = AppUtils.currentDateTime();
        // The product goes in by plain SQL, with stock 10 and purchase price 10. Its creation and
        // update dates are the current time, so today's filters include it.
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?)",
                CODIGO, "PRUEBA REPORTES", 10, 10, ahora, ahora);
        // maxId on producto is taken as the id just inserted.
        idProducto = db.maxId("producto");
        // A single sale price of 20 for PIEZA.
        db.executePrepared("INSERT INTO precio_venta (id_producto, orden, tipo, precio, cantidad) VALUES (?, 1, 'PIEZA', 20, 1)", idProducto);

        // Map.of accepts at most ten key-value pairs, and this map already has ten. It is copied
        // into a HashMap so detalles can be added with put.
        Map<String, Object> venta = new HashMap<>(Map.of("idCaja", 1, "idCliente", 1, "idEmpleado", 1,
                "pagoRecibido", 40f, "totalVenta", 40f, "totalAPagar", 40f, "pendiente", 0f,
                "esVentaPagada", true, "permitirCredito", false, "formaPago", "EFECTIVO"));
        // One line of 2 pieces at 20 gives 40, which matches pagoRecibido, totalVenta and
        // totalAPagar.
        venta.put("detalles", List.of(Map.of("idProducto", idProducto, "cantidad", 2f, "precioVenta", 20f,
                "importe", 40f, "presentacion", "PIEZA", "estado", "vendido", "cantidadPresentacion", 1f)));
        // procesarVenta's result holds the new id under idVenta, cast to Integer here.
        idVenta = (Integer) new VentaService().procesarVenta(venta).get("idVenta");

        // 5 pieces at 10 gives 50, paid in full in cash. movimientosEnCaja later looks for this
        // payment as COMPRA DE CONTADO for 50.
        Map<String, Object> compra = new HashMap<>(Map.of("idCaja", 1, "idProveedor", 1, "idEmpleado", 1,
                "fecha", ahora, "montoPagado", 50f, "totalPagar", 50f, "estado", "PAGADO", "formaPago", "EFECTIVO"));
        compra.put("detalleCompra", List.of(Map.of("idProducto", idProducto, "cantidad", 5f, "precioCompra", 10f,
                "importe", 50f, "presentacion", "PIEZA", "cantidadPresentacion", 1f)));
        new PurchaseService().saveCompra(compra);
    }

    private static FiltroReporte hoy() {
        return FabricaReportes.crearFiltro(new Date(), null, 0, "TODOS", FiltroReporte.OrigenFiltro.TODOS);
    }

    private static ReporteTabla tabla(ReportesSql.ReporteTipo tipo, FiltroReporte filtro) {
        // Each call gets a new service from FabricaReportes and fetches one report type with the
        // given filter and 0 as the third argument.
        return FabricaReportes.crearServicio().fetchTable(tipo, filtro, 0);
    }

    /** VENTAS REALIZADAS: el resumen cuenta la venta y VENDIDOS trae las 2 piezas del producto. */
    @Test
    void ventasRealizadas() {
        // Only one sale exists for today, so the summary counts 1.
        assertEquals(1, ReportesDashboardAccess.resumenDashboard(new Date(), null, 0).getNumVentas());
        ReporteTabla vendidos = tabla(ReportesSql.ReporteTipo.PRODUCTOS_VENTAS, hoy());
        assertEquals(1, vendidos.filas().size());
        assertEquals(CODIGO, vendidos.valor(vendidos.filas().get(0), "codigo_barras"));
        // Report values come back as text, so the quantity is parsed before it is compared with 2.
        assertEquals(2f, Float.parseFloat(vendidos.valor(vendidos.filas().get(0), "cantidad_total")));
    }

    /** COMPRAS REALIZADAS: el resumen cuenta la compra y COMPRADOS trae las 5 piezas. */
    @Test
    void comprasRealizadas() {
        assertEquals(1, ReportesDashboardAccess.comprasDashboard(new Date(), null, 0).getNumCompras());
        ReporteTabla comprados = tabla(ReportesSql.ReporteTipo.PRODUCTOS_COMPRAS, hoy());
        assertEquals(5f, Float.parseFloat(comprados.valor(comprados.filas().get(0), "cantidad_total")));
    }

    /** COMPRADOS: mil renglones de 123.45 suman una inversión bruta de 123,450.00 exactos. */
    @Test
    void inversionBrutaSinPerderCentavos() {
        ArrayList<String[]> filas = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Eight columns per row. The amount 123.45 is in column 6 and the last column is null.
            filas.add(new String[] {"" + i, "750" + i, "MARCA", "CLASIFICACION", "PRODUCTO " + i, "1", "123.45", null});
        }
        vista.reportes.compras5.PurchaseDetailPanel2 comprados = new vista.reportes.compras5.PurchaseDetailPanel2();
        comprados.setData(filas);
        // Collects every JLabel in the panel and keeps the first whose text starts with the label
        // prefix. If none matches, total is null and the assertion fails.
        String total = vista.Componentes.todos(comprados, JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t.startsWith("INVERSIÓN BRUTA")).findFirst().orElse(null);
        // The expected text uses formatCurrency of 123450f, so the thousand values must add up to
        // exactly that figure.
        assertEquals("INVERSIÓN BRUTA : " + AppUtils.formatCurrency(123450f), total);
    }

    /** CLIENTES: mil clientes de 123.45 suman 123,450.00 exactos en el total de la pestaña. */
    @Test
    void clientesSinPerderCentavos() {
        ArrayList<String[]> filas = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Three columns per client, with 123.45 in the second and third.
            filas.add(new String[] {"CLIENTE " + i, "123.45", "123.45"});
        }
        vista.reportes.clients.ClientPanel clientes = new vista.reportes.clients.ClientPanel();
        clientes.setData(filas);
        String total = vista.Componentes.todos(clientes, JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t.startsWith("TOTAL")).findFirst().orElse(null);
        // The whole label must match: the TOTAL amount through formatAmount, a tab, and the #
        // VENTAS part, both taken from the 123450 figure.
        assertEquals("TOTAL : " + AppUtils.formatAmount(123450f) + "\t | # VENTAS : " + 123450f, total);
    }

    /** COMPRAS POR PRESENTACIÓN: mil renglones de 123.45 suman un importe de 123,450.00 exactos. */
    @Test
    void presentacionesSinPerderCentavos() {
        ArrayList<String[]> filas = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Four columns per row, with 123.45 in the second and fourth.
            filas.add(new String[] {"1", "123.45", "PIEZA", "123.45"});
        }
        vista.reportes.compras5.SummaryTableModel modelo = new vista.reportes.compras5.SummaryTableModel(new ArrayList<>());
        modelo.setRows(filas);
        // getTotal is compared with 123450f exactly, so any drift in the sum fails the test.
        assertEquals(123450f, modelo.getTotal());
    }

    /** MOVIMIENTOS, GANANCIAS y VENDIDOS: un número puesto en una columna numérica se guarda y se lee de vuelta. */
    @Test
    void columnasNumericasGuardanNumeros() {
        ArrayList<String[]> movimientos = new ArrayList<>();
        // Eleven columns, with the starting text "100" in column 4.
        movimientos.add(new String[] {"1", "CAJA 1", "ADMIN", "2024-01-01", "100", "VENTA DE CONTADO", "VENTA", "50", "150", "", ""});
        vista.reportes.movimientos.MovimientosModel modeloMovimientos = new vista.reportes.movimientos.MovimientosModel(movimientos);
        // assertEquals with a float and an Object compares the boxed Float by equals. The model
        // must therefore return a Float, not the text "12.5".
        modeloMovimientos.setValueAt(12.5f, 0, 4);
        assertEquals(12.5f, modeloMovimientos.getValueAt(0, 4));
        ArrayList<String[]> ganancias = new ArrayList<>();
        ganancias.add(new String[] {"ADMIN", "100", "30"});
        vista.reportes.ganancias.GananciaTableModel modeloGanancias = new vista.reportes.ganancias.GananciaTableModel(ganancias);
        // Column 1 of GANANCIAS starts as text "100" and must come back as the Float 5.
        modeloGanancias.setValueAt(5f, 0, 1);
        assertEquals(5f, modeloGanancias.getValueAt(0, 1));
        ArrayList<String[]> vendidos = new ArrayList<>();
        vendidos.add(new String[] {"1", CODIGO, "MARCA", "CLASIFICACION", "PRODUCTO", "2", "40", "10", null});
        vista.reportes.ventas.tabla.SalesTableModel modeloVendidos = new vista.reportes.ventas.tabla.SalesTableModel(vendidos);
        // Column 5 of VENDIDOS holds the quantity. It starts as "2" and must come back as the
        // Float 3.
        modeloVendidos.setValueAt(3f, 0, 5);
        assertEquals(3f, modeloVendidos.getValueAt(0, 5));
    }

    /** GANANCIAS y MOVIMIENTOS: un modelo hecho sin lista recibe las filas nuevas. */
    @Test
    void modelosSinListaRecibenFilas() {
        ArrayList<String[]> ganancias = new ArrayList<>();
        ganancias.add(new String[] {"ADMIN", "100", "30"});
        // Built with the no-argument constructor, so reemplazarFilas must work when the model has
        // no list of its own yet.
        vista.reportes.ganancias.GananciaTableModel modeloGanancias = new vista.reportes.ganancias.GananciaTableModel();
        modeloGanancias.reemplazarFilas(ganancias);
        assertEquals(1, modeloGanancias.getRowCount());
        ArrayList<String[]> movimientos = new ArrayList<>();
        movimientos.add(new String[] {"1", "CAJA 1", "ADMIN", "2024-01-01", "100", "VENTA DE CONTADO", "VENTA", "50", "150", "", ""});
        vista.reportes.movimientos.MovimientosModel modeloMovimientos = new vista.reportes.movimientos.MovimientosModel();
        modeloMovimientos.reemplazarFilas(movimientos);
        assertEquals(1, modeloMovimientos.getRowCount());
    }

    /** VENDIDOS: la opción de presentaciones del menú, sin fila seleccionada, no hace nada. */
    @Test
    void vendidosPresentacionesSinSeleccion() {
        ArrayList<String[]> vendidos = new ArrayList<>();
        vendidos.add(new String[] {"" + idProducto, CODIGO, "MARCA", "CLASIFICACION", "PRODUCTO", "2", "40", "10", null});
        vista.reportes.sales.SalesReportPanel2 panel = new vista.reportes.sales.SalesReportPanel2();
        // Both arguments after the rows are null. The test only needs the table filled.
        panel.loadRows(vendidos, null, null);
        javax.swing.JTable tabla = vista.Componentes.todos(panel, javax.swing.JTable.class).get(0);
        // The first item of the table's popup menu is the presentations option. No row is selected
        // at this point.
        javax.swing.JMenuItem presentaciones = (javax.swing.JMenuItem) tabla.getComponentPopupMenu().getComponent(0);
        // doClick(0) fires the action without a press delay. It must return without throwing when
        // there is no selection.
        assertDoesNotThrow(() -> presentaciones.doClick(0));
    }

    /** TRASPASOS: una solicitud guardada aparece en los generales y en SOLICITADOS. */
    @Test
    void traspasos() {
        // Saves one SOLICITUD of 3 pieces of the test product, from branch 2 to branch 1.
        new TraspasoService().saveTraspaso(new HashMap<>(Map.of("tipo", "SOLICITUD", "idSucursalOrigen", 2,
                "idSucursalDestino", 1, "detalles", List.of(Map.of("codigoBarras", CODIGO, "presentacion", "PIEZA",
                        "cantidadSolicitada", 3f, "cantidadPresentacion", 1f)))));
        // Exactly one row, because this is the only transfer saved in the class.
        assertEquals(1, tabla(ReportesSql.ReporteTipo.TRASPASOS, hoy()).filas().size());
        // The same day, but with SOLICITUD as the type text, so only requested transfers are
        // listed.
        FiltroReporte solicitados = FabricaReportes.crearFiltro(new Date(), null, 0, "SOLICITUD", FiltroReporte.OrigenFiltro.TODOS);
        ReporteTabla productos = tabla(ReportesSql.ReporteTipo.PRODUCTOS_TRASPASOS, solicitados);
        assertEquals(3f, Float.parseFloat(productos.valor(productos.filas().get(0), "piezas")));
    }

    /** SUCURSALES: el reporte de la sucursal local (el que lee la pestaña) trae el producto vendido. */
    @Test
    void sucursalLocal() {
        // Builds the HOY report the way the tab does. Its soldProducts entry, turned into text,
        // must contain the barcode, and the whole report is the failure message.
        Map<String, Object> reporte = new ReportesService().buildReport("HOY");
        assertTrue(String.valueOf(reporte.get("soldProducts")).contains(CODIGO), String.valueOf(reporte));
    }

    /** MOVIMIENTOS EN CAJA: el pago de contado de la compra queda como movimiento. */
    @Test
    void movimientosEnCaja() {
        ReporteTabla movimientos = tabla(ReportesSql.ReporteTipo.MOVIMIENTOS, hoy());
        // Matches a row by both its movement name and an amount of 50, so other movements of the
        // day do not affect the check.
        assertTrue(movimientos.filas().stream().anyMatch(f -> "COMPRA DE CONTADO".equals(movimientos.valor(f, "movimiento"))
                && Float.parseFloat(movimientos.valor(f, "cantidad")) == 50f), String.valueOf(movimientos.filas()));
    }

    /** CORTES DE CAJA: el corte registrado queda en el historial y la caja queda en lo contado menos lo retirado. */
    @Test
    void corteDeCaja() {
        // The cash cut is recorded as expected to hold the current balance, whatever the sale and
        // the purchase left in it.
        float esperado = new Caja(1).getSaldo();
        new VentaReportClient().cashCutReport(new ReportesVentaService.Corte(1, 1, esperado, 100f, 30f, "PRUEBA"));
        ReporteTabla cortes = tabla(ReportesSql.ReporteTipo.CORTES, hoy());
        assertEquals(100f, Float.parseFloat(cortes.valor(cortes.filas().get(0), "saldo_contado")));
        // The counted amount is 100 and 30 is withdrawn, so the register balance becomes 70.
        assertEquals(70f, new Caja(1).getSaldo());
    }

    /** HISTORIAL DE SESIÓN: un inicio de sesión registrado aparece en SESIONES. */
    @Test
    void historialDeSesion() {
        // Records a session start for employee 1 from localhost, which the SESIONES report must
        // list with the status SESION INICIADA.
        new HistorialSesion(1, "SESION INICIADA", 1, "localhost", "USUARIO : PRUEBA").insert();
        ReporteTabla sesiones = tabla(ReportesSql.ReporteTipo.SESIONES, hoy());
        assertTrue(sesiones.filas().stream().anyMatch(f -> "SESION INICIADA".equals(sesiones.valor(f, "status"))));
    }

    /** FACTURAS: el dígito 2 de los permisos abre la pestaña, y la búsqueda de la factura global halla el ticket. */
    @Test
    void facturas() {
        // In the permissions string "00100000", only index 2 is 1. One tab is expected, and it
        // must be the invoices panel.
        EmployeePermissions permisos = new EmployeePermissions(1, "1", "1", "1", "1", "1", "1", "00100000", "1", "1", "1", "1", "1");
        app.ReportsTabs tabs = new app.ReportsTabs(null, new Employee(1), permisos, new ArrayList<>());
        assertEquals(1, tabs.getTabCount());
        assertInstanceOf(vista.reportes.facturas.FacturasReportPanel.class, tabs.getComponentAt(0));
        String dia = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Asks for tickets pending an invoice from today to today. The id is read as a Number and
        // compared by intValue, so any numeric type in the map matches the sale from @BeforeAll.
        List<Map<String, Object>> pendientes = new FacturacionClient().pendientes(dia, dia);
        assertTrue(pendientes.stream().anyMatch(t -> ((Number) t.get("idVenta")).intValue() == idVenta), String.valueOf(pendientes));
    }
}
