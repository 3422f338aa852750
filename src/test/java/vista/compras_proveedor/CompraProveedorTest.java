/*
 * Runs supplier-purchase scenarios end to end against the database reached through
 * DatabaseConnectionManager, after one setup that points the home directory at a temporary folder
 * and inserts a single test supplier that every test shares. Helper methods build what each
 * scenario needs: producto inserts a product plus a PIEZA purchase price for that supplier, compra
 * builds the cash payload handed to PurchaseService.saveCompra, and linea builds an in-memory
 * purchase line for panels and orders. Tests then drive services or Swing panels and read results
 * back through fresh model objects, polling with esperar when a panel finishes its work later.
 * Each test uses its own barcode, so products from different tests stay apart.
 */
package vista.compras_proveedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppUtils;

import conexion.DatabaseConnectionManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javalin.service.PurchaseService;
import javalin.service.TicketImportService;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.pedido.Pedido;
import modelo.producto.Producto;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.NumericTextField;
import telrotia.RestrictedTextField;
import vista.Componentes;
import vista.compra.CuentasPagarPanel;
import vista.compras_proveedor.lotes.LoteEntryPanel;
import vista.compras_proveedor.pedidos.PedidosPanel;
import vista.compras_proveedor.ticket.TicketPanel;

/**
 * Compras a proveedores sobre una base nueva (home temporal): compra, pedidos, tickets del
 * teléfono, respaldo y sugeridos, e historial con abonos.
 */
class CompraProveedorTest {

    private static Employee empleado;
    private static Proveedor proveedor;

    @BeforeAll
    static void baseNueva() throws Exception {
        // Both properties are set before the first DatabaseConnectionManager.getInstance call
        // below, so whatever the application resolves from the environment sees headless mode and
        // an empty temporary home.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("compras-home").toString());
        empleado = new Employee(1);
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // maxId right after the insert is taken as the new supplier's id, which relies on nothing
        // else inserting into proveedor between the two calls.
        db.executePrepared("INSERT INTO proveedor (nombre) VALUES (?)", "PROVEEDOR PRUEBA");
        proveedor = new Proveedor(db.maxId("proveedor"));
    }

    /** Producto con una presentación de compra PIEZA del proveedor de prueba. */
    private static Producto producto(String codigo, float existencia, float minimo, float costo) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The same timestamp fills both the created and updated columns.
        String ahora = AppUtils.currentDateTime();
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, existencia_minima, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?, ?)",
                codigo, "PRUEBA " + codigo, existencia, minimo, costo, ahora, ahora);
        // As with the supplier, the highest id is taken as the product just inserted; the purchase
        // price row below is tied to that id and to the shared test supplier, with quantity 1 per
        // PIEZA.
        int id = db.maxId("producto");
        db.executePrepared("INSERT INTO precio_compra (id_producto, id_proveedor, tipo, precio, cantidad) VALUES (?, ?, 'PIEZA', ?, 1)", id, proveedor.getId(), costo);
        return new Producto(id);
    }

    /** Los datos que PROCESAR COMPRA manda a PurchaseService, en efectivo. */
    private static Map<String, Object> compra(Producto p, float cantidad, float costo, float pagado) {
        // Every amount derives from cantidad × costo: compra(p, 3, 10, 10) gives totalPagar 30,
        // pendiente 20 and estado PENDIENTE, while compra(p, 3, 10, 30) gives pendiente 0 and
        // PAGADO. The single detail line repeats the same total as subImporte and importe.
        float total = cantidad * costo;
        Map<String, Object> detalle = new HashMap<>();
        detalle.put("idProducto", p.getId());
        detalle.put("cantidad", cantidad);
        detalle.put("precioCompra", costo);
        detalle.put("subImporte", total);
        detalle.put("presentacion", "PIEZA");
        detalle.put("importe", total);
        detalle.put("estado", "vendido");
        detalle.put("cantidadPresentacion", 1f);
        Map<String, Object> body = new HashMap<>();
        body.put("idCaja", 1);
        body.put("idProveedor", proveedor.getId());
        body.put("idEmpleado", empleado.getId());
        body.put("fecha", AppUtils.currentDateTime());
        body.put("montoPagado", pagado);
        body.put("totalPagar", total);
        body.put("estado", pagado >= total ? "PAGADO" : "PENDIENTE");
        body.put("pendiente", total - pagado);
        body.put("formaPago", "EFECTIVO");
        body.put("detalleCompra", List.of(detalle));
        return body;
    }

    /**
     * Builds an unsaved PIEZA line whose amount, cantidad × costo, appears twice among the
     * positional arguments; linea(p, 2, 5) carries 10, the total checked after the backup is
     * restored.
     */
    private static DetalleCompra linea(Producto p, float cantidad, float costo) {
        return new DetalleCompra(p, 1, 0, cantidad, costo, cantidad * costo, 0, 0, 0, "PIEZA", cantidad * costo, "vendido", 1, false, false);
    }

    /**
     * Polls at most 100 times with a 100 ms pause, about ten seconds, before failing with an
     * AssertionError. Each check runs on the Swing event thread through invokeAndWait so panel
     * state is read where Swing updates it, and the one-element array carries the result out of
     * the lambda.
     */
    private static void esperar(BooleanSupplier condicion) throws Exception {
        for (int i = 0; i < 100; i++) {
            boolean[] listo = new boolean[1];
            SwingUtilities.invokeAndWait(() -> listo[0] = condicion.getAsBoolean());
            if (listo[0]) return;
            Thread.sleep(100);
        }
        throw new AssertionError("la pantalla no terminó a tiempo");
    }

    /** Job 1: el producto escaneado se halla en la lista y la compra suma su existencia. */
    @Test
    void compraSumaExistencia() {
        Producto p = producto("7502000000015", 2, 0, 10);
        // The suggestion list starts empty, so the lookup by code has to reach the product just
        // inserted rather than one handed in.
        ProductSuggestionBase lista = new ProductSuggestionBase(new ArrayList<>(), null);
        assertEquals(p.getId(), lista.findByCode("7502000000015").getId());

        // Fully paid purchase of 3 at 10 each; the stock is expected to go from 2 to 5.
        Map<String, Object> respuesta = new PurchaseService().saveCompra(compra(p, 3, 10, 30));

        assertTrue(((Number) respuesta.get("id")).intValue() > 0);
        assertEquals(5f, new Producto(p.getId()).getExistencia());
    }

    /** Job 2: un pedido guardado aparece en PEDIDOS y vuelve con sus líneas. */
    @Test
    void pedidoSeGuardaYSeCarga() {
        Producto p = producto("7502000000022", 0, 0, 8);
        // 16 is the order total, matching the single line of 2 × 8.
        assertTrue(new Pedido().guardar(proveedor, empleado, 16, "PEDIDO PRUEBA", new ArrayList<>(List.of(linea(p, 2, 8)))));

        PedidosPanel pedidos = new PedidosPanel(empleado);
        pedidos.cargarPedidos();
        // The id is read from the first row and first column of the reloaded table, so the test
        // expects the order just saved to be listed there.
        int idPedido = (Integer) pedidos.getTabla().getValueAt(0, 0);

        Pedido cargado = new Pedido().cargarPedidoCompleto(idPedido);
        assertEquals(1, cargado.getDetallePedido().size());
        assertEquals(p.getId(), cargado.getDetallePedido().get(0).getProducto().getId());
    }

    /** Job 3: un ticket del teléfono se lista en TICKETS y se carga con su detalle. */
    @Test
    void ticketDelTelefonoSeCarga() {
        Producto p = producto("7502000000039", 0, 0, 12);
        Map<String, Object> articulo = new HashMap<>();
        articulo.put("codigo_barras", "7502000000039");
        articulo.put("descripcion", p.getDescripcion());
        articulo.put("cantidad", 4);
        articulo.put("precio_unitario", 12);
        Map<String, Object> body = new HashMap<>();
        body.put("comercio", "PROVEEDOR PRUEBA");
        body.put("articulos", List.of(articulo));

        // The new ticket id comes back in the response map under id and is used to reload the
        // ticket directly.
        int idTicket = ((Number) new TicketImportService().saveTicket(body).get("id")).intValue();

        TicketPanel tickets = new TicketPanel(empleado);
        tickets.reloadTickets();
        // At least one row rather than exactly one, so the check does not depend on other tickets
        // already stored.
        assertTrue(tickets.getTable().getRowCount() >= 1);
        Compra ticket = new Compra().cargarCompleto(idTicket);
        assertEquals(1, ticket.getDetalles().size());
        // The quantity sent as the integer 4 comes back as the float 4.
        assertEquals(4f, ticket.getDetalles().get(0).getCantidad());
    }

    /** Job 4: la compra en curso vuelve del respaldo, y SUGERIDO muestra lo que falta. */
    @Test
    void respaldoYSugerido() throws Exception {
        // The backup folder under the data directory is created before the panel exists, since the
        // test waits for a file inside it.
        new File(AppUtils.getDataDir() + "backup").mkdirs();
        Producto p = producto("7502000000046", 0, 3, 5);
        ArrayList<Producto> productos = new ArrayList<>(List.of(p));

        // The last argument, 7, appears in the backup file name c_7.ser; a second panel built with
        // the same number is expected to restore that file.
        JPanelCompraProveedor pestana = new JPanelCompraProveedor(productos, empleado, 7);
        pestana.detailTab.addLine(linea(p, 2, 5));
        // The backup is written later, so the test polls for the file instead of checking at once.
        pestana.scheduleBackup();
        esperar(() -> new File(AppUtils.getDataDir() + "backup" + File.separator + "c_7.ser").exists());

        JPanelCompraProveedor otra = new JPanelCompraProveedor(productos, empleado, 7);
        // One restored row whose total is 2 × 5 = 10.
        assertEquals(1, otra.detailTab.model.rows.size());
        assertEquals(10f, otra.detailTab.model.getTotal());

        // Column 5 of the product list fills in later; for a product with stock 0 and minimum 3
        // the test expects 3.
        esperar(() -> ((Number) otra.productListPanel.table.getModel().getValueAt(0, 5)).floatValue() == 3f);
    }

    /** Job 5: el historial filtra por PENDIENTE y un abono que cubre el saldo la deja PAGADO. */
    @Test
    void historialYAbono() {
        Producto p = producto("7502000000053", 0, 0, 10);
        // 3 × 10 = 30 with 10 paid leaves 20 pending and estado PENDIENTE.
        int id = ((Number) new PurchaseService().saveCompra(compra(p, 3, 10, 10)).get("id")).intValue();

        ArrayList<String[]> pendientes = new CuentasPagarPanel().fetchPurchases("PENDIENTE", new Date(), null, "", 0, false, false);
        // The first column of each returned row holds the purchase id as text.
        assertTrue(pendientes.stream().anyMatch(r -> r[0].equals(String.valueOf(id))));

        Map<String, Object> pago = new HashMap<>();
        pago.put("cantidadPagado", 20f);
        pago.put("formaPago", "EFECTIVO");
        // Paying exactly the 20 still owed is expected to mark the purchase PAGADO and leave 0
        // pending.
        assertEquals("PAGADO", PurchaseService.registrarPago(id, pago).get("estado"));
        assertEquals(0f, new Compra(id).getPendiente());
    }

    /** Job 6: el costo cambiado desde la línea de compra queda en el producto, también tras procesarla. */
    @Test
    void costoDeLaLineaSeGuardaEnElProducto() throws Exception {
        Producto p = producto("7502000000077", 0, 0, 20);
        JPanelCompraProveedor pestana = new JPanelCompraProveedor(new ArrayList<>(List.of(p)), empleado, 8);
        // updateVariantCost is private, so it is reached through reflection and called with null
        // for both list arguments.
        var updateVariantCost = JPanelCompraProveedor.class.getDeclaredMethod("updateVariantCost", Producto.class, float.class, ArrayList.class, ArrayList.class);
        updateVariantCost.setAccessible(true);
        updateVariantCost.invoke(pestana, p, 22f, null, null);
        assertEquals(22f, new Producto(p.getId()).getPrecioCompra());

        // A fully paid purchase of 6 × 22 = 132 at the new cost must leave the product's cost at
        // 22.
        new PurchaseService().saveCompra(compra(p, 6, 22, 132));
        assertEquals(22f, new Producto(p.getId()).getPrecioCompra());
    }

    /** Error que el abono detecta: pagar más de lo pendiente no se registra. */
    @Test
    void abonoMayorAlSaldoNoSeRegistra() {
        Producto p = producto("7502000000060", 0, 0, 10);
        // 1 × 10 with 4 paid leaves 6 pending.
        int id = ((Number) new PurchaseService().saveCompra(compra(p, 1, 10, 4)).get("id")).intValue();

        Map<String, Object> pago = new HashMap<>();
        pago.put("cantidadPagado", 50f);
        // 50 exceeds the 6 owed; the call must throw IllegalArgumentException and the pending
        // balance must stay at 6.
        assertThrows(IllegalArgumentException.class, () -> PurchaseService.registrarPago(id, pago));
        assertEquals(6f, new Compra(id).getPendiente());
    }

    /**
     * Lotes de una compra de 10: un código que ya está en la tabla corrige su propia fila aunque
     * otra esté seleccionada, su cantidad vieja es la que se descuenta del límite, y si se rechaza
     * los campos quedan escritos.
     */
    @Test
    void loteExistenteSeCorrigeEnSuFila() throws Exception {
        List<String> vistos = new ArrayList<>();
        // The whole scenario runs inside one invokeAndWait, so every Swing call happens on the
        // event thread and vistos is complete when it returns.
        SwingUtilities.invokeAndWait(() -> {
            // 10 is the quantity limit the entered lots are checked against.
            LoteEntryPanel panel = new LoteEntryPanel(10);
            JTextField lote = Componentes.primero(panel, RestrictedTextField.class);
            JTextField cantidad = Componentes.primero(panel, NumericTextField.class);
            JTable tabla = Componentes.primero(panel, JTable.class);
            BiConsumer<String, String> enter = (codigo, cuantos) -> {
                lote.setText(codigo);
                cantidad.setText(cuantos);
                // Calls the panel's keyTyped directly with an Enter character from the quantity
                // field, so no focus or real key event is needed.
                panel.keyTyped(new KeyEvent(cantidad, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
                // Each step records the lot field text after the key plus the lots the panel
                // holds; an empty prefix shows the field was cleared.
                vistos.add(lote.getText() + " " + panel.getItemsWithStock().stream().map(l -> l.getLote() + "=" + l.getCantidad()).toList());
            };
            enter.accept("A", "7");
            enter.accept("B", "3");
            tabla.setRowSelectionInterval(0, 0);
            enter.accept("B", "7"); // con A seleccionado: 7 + los 7 de A pasan de 10, se rechaza
            enter.accept("B", "2"); // corrige la fila de B, no la de A
            enter.accept("A", "1"); // sin selección no se corrige y lo escrito queda
        });
        // Accepted entries clear the lot field and rejected ones keep its text: steps three and
        // five keep B and A with the lots unchanged, and step four changes only B, from 3 to 2,
        // leaving A at 7 for 9 of the 10 allowed.
        assertEquals(List.of(" [A=7.0]", " [A=7.0, B=3.0]", "B [A=7.0, B=3.0]", " [A=7.0, B=2.0]", "A [A=7.0, B=2.0]"), vistos);
    }
}
