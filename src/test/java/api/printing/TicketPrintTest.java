/*
 * Checks that each ticket kind TicketPrintService prints reaches the TICKETS queue with its lines
 * and totals. impresoraPdf runs once before all tests. It gives the run a fresh home, checks the
 * queues, builds the shared employee and client, and writes TICKETS as PRINTER_NAME into seven
 * settings stores, one per ticket kind. Each test builds the model objects for its kind and runs
 * the print call inside printedText, which hands back the printed text. assertHolds then checks
 * that this text holds every expected string.
 */
package api.printing;

import static api.printing.CupsQueues.TICKETS;
import static api.printing.CupsQueues.assertHolds;
import static api.printing.CupsQueues.printedText;

import api.AppUtils;
import api.ticket.layout.PosSaleRequest;
import api.ticket.layout.PrintSettings;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.producto.Producto;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.VentaOnline;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each ticket kind, sent through TicketPrintService with its own settings file pointing at the
 * CUPS PDF queue, comes out as a PDF holding its lines and totals. Needs stubs/printing/cups.sh.
 */
class TicketPrintTest {

    /**
     * One timestamp string is passed into every date field; no assertion checks it.
     */
    private static final String FECHA = "2026-01-15 10:30:00";
    /**
     * Shared by all tests and set once in impresoraPdf; the name ROSA PEREZ is asserted by venta,
     * anticipo and cotizacion.
     */
    private static Employee empleado;
    private static Cliente cliente;

    @BeforeAll
    static void impresoraPdf() throws Exception {
        // Must be set before any AWT class reads it, so nothing here tries to open a window.
        System.setProperty("java.awt.headless", "true");
        // Gives the run an empty home folder before any setting is saved below.
        System.setProperty("user.home", Files.createTempDirectory("printing-home").toString());
        // Fails the whole class at once if the queues are missing, instead of each test failing on
        // its own.
        CupsQueues.assertQueuesReady();
        empleado = new Employee(1);
        cliente = new Cliente(4, 1, "ROSA PEREZ", "", "", 0f, "", "", 0f, false, 0f, true);
        // Each ticket kind reads its printer from a different store, so all seven need TICKETS;
        // the trailing word names the kind that reads each one.
        AppUtils.setTicketField("PRINTER_NAME", TICKETS);       // venta
        AppUtils.setLibroField("PRINTER_NAME", TICKETS);        // compra
        AppUtils.setPrinterField("PRINTER_NAME", TICKETS);      // anticipo / saldo
        AppUtils.saveToLocal("PRINTER_NAME", TICKETS);          // corte de caja
        AppUtils.saveToDisk("PRINTER_NAME", TICKETS);           // cotización
        AppUtils.saveToTicketConfig("PRINTER_NAME", TICKETS);   // traspaso
        AppUtils.setTicket2Field("PRINTER_NAME", TICKETS);      // venta en línea
    }

    /**
     * Only the description is filled in, because the assertions look for product names and nothing
     * else.
     */
    private static Producto producto(String descripcion) {
        Producto p = new Producto();
        p.setDescripcion(descripcion);
        return p;
    }

    /**
     * Wraps one item in a mutable ArrayList, the list type the print methods are given.
     */
    private static <T> ArrayList<T> lista(T item) {
        return new ArrayList<>(Collections.singletonList(item));
    }

    @Test
    void venta() throws Exception {
        // 100 is what was received and 57 the total; the test later expects RECIBIDO 100, TOTAL 57
        // and CAMBIO 43.
        Sale venta = new Sale(7, 1, cliente, empleado, null, FECHA, 100f, 57f, "PAGADO", "CONTADO", "", 0f,
                "EFECTIVO", false, false, "", false);
        // Line totals are 2 × 18.5 = 37 and 1 × 20 = 20, which add up to the sale total of 57.
        ArrayList<DetalleVenta> items = new ArrayList<>(List.of(
                new DetalleVenta(producto("REFRESCO COLA 600ML"), 7, 2, 18.5f, 37f, 10f, "PIEZA", "vendido", 1, false, 0f, false),
                new DetalleVenta(producto("PAN BLANCO"), 7, 1, 20f, 20f, 5f, "PIEZA", "vendido", 1, false, 0f, false)));
        // As the sale screen does: received, pending, then the total.
        String text = printedText(() -> TicketPrintService.getInstance().printTicket(empleado, venta, items,
                100f, 0f, true, 57f, "", false));
        // CAMBIO is 100 − 57 = 43; building the expected amounts with formatMoney keeps the test
        // in step with the program's money format.
        assertHolds(text, "TICKET : #7", "ROSA PEREZ", "REFRESCO COLA 600ML", "PAN BLANCO",
                "TOTAL : " + AppUtils.formatMoney(57f), "RECIBIDO : " + AppUtils.formatMoney(100f),
                "CAMBIO : " + AppUtils.formatMoney(43f));
    }

    @Test
    void compra() throws Exception {
        Proveedor proveedor = new Proveedor(3, "DISTRIBUIDORA NORTE", "", "", "", "", "", true);
        // 300 is what was paid and 250 the purchase total.
        Compra compra = new Compra(12, 1, proveedor, empleado, FECHA, 300f, 250f, "PAGADA", "CONTADO", "", 0f,
                "EFECTIVO", 0f, false, false, false);
        // One line of 10 units at 25 each, 10 × 25 = 250, which matches the purchase total.
        DetalleCompra linea = new DetalleCompra(producto("ACEITE 1L"), 12, 0f, 10f, 25f, 250f, 0f, 0f, 0f, "CAJA",
                250f, "", 1f, false, false);
        // The totals travel apart from the purchase: 300 received, 50 change, 250 total, so the
        // ticket should show TOTAL 250 and CAMBIO 50.
        PosSaleRequest totales = new PosSaleRequest(300f, 50f, 250f, true, "EFECTIVO", 10, 250f, 0f, 0f, 0f);
        String text = printedText(() -> TicketPrintService.getInstance().printDetailed(empleado, compra, totales, lista(linea)));
        assertHolds(text, "TICKET : #12", "DISTRIBUIDORA NORTE", "ACEITE 1L", "TOTAL : " + AppUtils.formatMoney(250f),
                "CAMBIO : " + AppUtils.formatMoney(50f));
    }

    @Test
    void anticipo() throws Exception {
        // The kind passed in is ANTICIPO, yet the expected heading is SALDO DE CLIENTE, with the
        // client, the amount and the comment under it.
        String text = printedText(() -> TicketPrintService.getInstance().printAmount(empleado, cliente, "ANTICIPO",
                500f, "APARTADO DE MUEBLE"));
        assertHolds(text, "SALDO DE CLIENTE", "CLIENTE : ROSA PEREZ", "CANTIDAD : " + AppUtils.formatMoney(500f),
                "APARTADO DE MUEBLE");
    }

    @Test
    void corteDeCaja() throws Exception {
        // Eleven count strings are passed through unchanged; no assertion reads them.
        List<String> conteo = List.of("1", "0", "2", "0", "0", "3", "0", "0", "0", "0", "0");
        // 1500 expected against 1460 counted; FALTANTE 40 is passed in as text, not computed,
        // though it agrees with 1500 − 1460.
        String text = printedText(() -> TicketPrintService.getInstance().printSummary(empleado, 1500f, 1460f,
                "FALTANTE 40", 1460f, conteo));
        assertHolds(text, "CORTE DE CAJA", "SALDO ESPERADO : " + AppUtils.formatMoney(1500f),
                "SALDO CONTADO : " + AppUtils.formatMoney(1460f), "FALTANTE 40",
                "SALDO FINAL : " + AppUtils.formatMoney(1460f));
    }

    @Test
    void cotizacion() throws Exception {
        Quotation cotizacion = new Quotation(cliente, empleado, FECHA, 90f, "", FECHA, true);
        // 3 × 30 = 90, the quotation total asserted as TOTAL.
        QuotationDetail linea = new QuotationDetail(producto("CEMENTO GRIS"), 0, 3f, 30f, 90f, 10f, "BULTO", 1f, 0f);
        // As the quotations list does: only the total, in the pending place.
        String text = printedText(() -> TicketPrintService.getInstance().printEntries(empleado, cotizacion,
                lista(linea), 0f, 0f, false, 90f, "", false));
        assertHolds(text, "ROSA PEREZ", "CEMENTO GRIS", "BULTO", "TOTAL : " + AppUtils.formatMoney(90f));
    }

    @Test
    void traspaso() throws Exception {
        Traspaso traspaso = new Traspaso(31, 0, 0, 1, "ENVIADO", "ENVIO", FECHA, FECHA, FECHA, "", "URGENTE");
        // Six units on a single line, so the expected PRODUCTOS : 1 counts lines, not units.
        DetalleTraspaso linea = new DetalleTraspaso(producto("FOCO LED 9W"), 31, 6f, 6f, "PIEZA", 1f, "ENVIADO", "");
        String text = printedText(() -> TicketPrintService.getInstance().printTransfer(empleado, traspaso, lista(linea)));
        assertHolds(text, "TRASPASO : #31", "TIPO : ENVIO", "FOCO LED 9W", "PRODUCTOS : 1", "URGENTE");
    }

    @Test
    void ventaEnLinea() throws Exception {
        // The 45 delivery charge plus the 2 × 100 = 200 line gives the 245 total the ticket must
        // show.
        VentaOnline pedido = new VentaOnline(21, 1, cliente, empleado, 5001, FECHA, 0f, 245f, 45f, 245f, "PENDIENTE",
                "CONFIRMADO", "EFECTIVO", "MARIA", "5551234567", "", "", "", "CALLE 5 #10");
        DetalleVentaOnline linea = new DetalleVentaOnline(producto("PIZZA GRANDE"), 21, 2f, 100f, 200f, 0f, "PIEZA",
                "vendido", 1f);
        String text = printedText(() -> TicketPrintService.getInstance().printOrder(empleado, pedido,
                new PrintSettings(0f, 0f, true, ""), lista(linea), ""));
        assertHolds(text, "TICKET : #21", "PIZZA GRANDE", "ENVIO : " + AppUtils.formatMoney(45f),
                "TOTAL : " + AppUtils.formatMoney(245f), "DIRECCION : CALLE 5 #10");
    }
}
