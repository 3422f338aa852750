/*
 * Exercises the sales screen and VentaService against a database under a temporary home. The
 * helpers insert a product directly with one PIEZA price, build the payload map that a sale is
 * sent with, and poll the event thread until a screen reaches a state. Tests either call the
 * service directly and re-read Producto or Sale by id, or build panels and reach their private
 * fields and methods through reflection. Every test shares the one database and the employee with
 * id 1, so each product gets its own barcode, each sales tab its own number, and new ids are taken
 * with maxId right after inserting.
 */
package vista.venta_productos;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppStrings;
import api.AppUtils;

import app.cache.RecordCache;

import conexion.DatabaseConnectionManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javalin.service.VentaService;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.nota.Nota;
import modelo.producto.LoteCaducidad;
import modelo.producto.Producto;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.ventas.DetalleVenta;
import modelo.ventas.MovimientoMonedero;
import modelo.ventas.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.ClientComboBox;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import vista.Componentes;
import vista.TabTitlePanel;
import vista.pagos.SalesPanel;
import vista.venta_productos.lotes.LoteEditorPanel;
import vista.venta_productos.movements.MovementsPanel;
import vista.venta_productos.notas.NotesPanel;
import vista.venta_productos.pago_terminal.SaleContext;
import vista.venta_productos.pago_terminal.SalePaymentPanel;

/**
 * La pantalla de venta sobre una base nueva (home temporal): venta, pestañas con respaldo, acceso
 * rápido, cotizaciones, reimpresión y cobro de ventas a crédito.
 */
class VentaProductosTest {

    /**
     * Loaded once in baseNueva and used as the employee of every payment screen, tab and sale
     * payload.
     */
    private static Employee empleado;

    @BeforeAll
    static void baseNueva() throws Exception {
        // Both properties are set before any panel or employee is created in this class.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("venta-home").toString());
        // Read after user.home is switched, so it comes from the new database.
        empleado = new Employee(1);
    }

    /** Producto con una presentación PIEZA al precio dado. */
    private static Producto producto(String codigo, float existencia, float precio) {
        // Inserts the product row and its price row directly, then reloads the product by id.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String ahora = AppUtils.currentDateTime();
        // The purchase price is half the sale price; for example, a price of 20 stores a cost of
        // 10.
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?)",
                codigo, "PRUEBA " + codigo, existencia, precio / 2, ahora, ahora);
        // maxId right after the insert gives the new product's id, as long as nothing else inserts
        // in between.
        int id = db.maxId("producto");
        // One presentation: order 1, type PIEZA, quantity 1, at the given price.
        db.executePrepared("INSERT INTO precio_venta (id_producto, orden, tipo, precio, cantidad) VALUES (?, 1, 'PIEZA', ?, 1)", id, precio);
        return new Producto(id);
    }

    /** Los datos que registerSale manda a VentaService, en efectivo y al cliente 1. */
    private static Map<String, Object> venta(Producto p, float cantidad, float recibido) {
        // The total uses the first sale price; for example, 2 pieces at 20 give 40.
        float total = cantidad * p.getListaPrecioVenta().get(0).getPrecioVenta();
        // The sale counts as paid only when the cash covers the total; recibido 0 makes a credit
        // sale.
        boolean pagada = recibido >= total;
        Map<String, Object> detalle = new HashMap<>();
        detalle.put("idProducto", p.getId());
        detalle.put("cantidad", cantidad);
        // Unit price recomputed from the total; with cantidad 0 this is 0/0, which is NaN.
        detalle.put("precioVenta", total / cantidad);
        detalle.put("importe", total);
        detalle.put("presentacion", "PIEZA");
        detalle.put("estado", "vendido");
        detalle.put("cantidadPresentacion", 1f);
        Map<String, Object> payload = new HashMap<>();
        payload.put("idCaja", 1);
        payload.put("idCliente", 1);
        payload.put("idEmpleado", empleado.getId());
        payload.put("pagoRecibido", recibido);
        payload.put("totalVenta", total);
        payload.put("totalAPagar", total);
        // For example, a total of 40 with 0 received leaves 40 pending and turns on
        // permitirCredito.
        payload.put("pendiente", pagada ? 0f : total - recibido);
        payload.put("esVentaPagada", pagada);
        payload.put("permitirCredito", !pagada);
        payload.put("formaPago", "EFECTIVO");
        payload.put("detalles", List.of(detalle));
        return payload;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), reading the condition on the event
     * thread, and throws AssertionError if it never holds.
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

    /** Job 1: el producto se encuentra en la lista y la venta descuenta su existencia. */
    @Test
    void ventaDeContadoDescuentaExistencia() {
        // Stock 10 at a price of 20.
        Producto p = producto("7501000000017", 10, 20);
        // The panel's list starts empty, yet the lookups below must find the product that was just
        // inserted.
        SalesParentPanel lista = new SalesParentPanel(new ArrayList<>(), null);
        assertEquals(p.getId(), lista.findByCode("7501000000017").getId());
        assertTrue(lista.containsId(p.getId()));

        // Sells 2 at 20 with 50 received: a total of 40, so the sale is paid.
        Map<String, Object> respuesta = new VentaService().procesarVenta(venta(p, 2, 50));

        assertTrue((Integer) respuesta.get("idVenta") > 0);
        // The stock deltas are keyed by the product id as a string; -2 is the change for this
        // sale.
        assertEquals(-2f, ((Number) ((Map<?, ?>) respuesta.get("deltasExistencias")).get(String.valueOf(p.getId()))).floatValue());
        // Re-read from the database: 10 - 2 = 8.
        assertEquals(8f, new Producto(p.getId()).getExistencia());
    }

    /** Error que la pantalla de cobro detecta: efectivo por debajo del total, sin crédito. */
    @Test
    void efectivoMenorAlTotalNoSeAcepta() throws Exception {
        // A total of 100 against a typed amount of 50.
        SalePaymentPanel cobro = new SalePaymentPanel(new SaleContext(empleado, 100f, "", new Properties(), List.of()));
        Field monto = SalePaymentPanel.class.getDeclaredField("amountField");
        monto.setAccessible(true);
        ((JTextField) monto.get(cobro)).setText("50");

        // The test expects isPaid false and validatePayment true when 50 is entered against 100
        // without credit.
        assertFalse(cobro.isPaid());
        assertTrue(cobro.validatePayment());
    }

    /** Cobro en efectivo: el saldo de un cliente se quita al cambiar de cliente, y con él su cambio. */
    @Test
    void elCambioSeRecalculaAlCambiarDeCliente() throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Two clients, one with a balance of 30 and one with none.
        db.executePrepared("INSERT INTO cliente (nombre, saldo) VALUES (?, ?)", "ANA CON SALDO", 30f);
        db.executePrepared("INSERT INTO cliente (nombre, saldo) VALUES (?, ?)", "BETO SIN SALDO", 0f);
        // Clears the cache so the clients just inserted are visible through RecordCache.getById.
        RecordCache.clear();
        SalePaymentPanel cobro = new SalePaymentPanel(new SaleContext(empleado, 100f, "", new Properties(), List.of()));
        ClientComboBox clientes = Componentes.primero(cobro, ClientComboBox.class);
        Field monto = SalePaymentPanel.class.getDeclaredField("amountField");
        monto.setAccessible(true);
        Field saldo = SalePaymentPanel.class.getDeclaredField("useBalanceCheck");
        saldo.setAccessible(true);

        // maxId - 1 is ANA, the first of the two inserts; 100 is typed in, and ticking the
        // checkbox adds her balance.
        clientes.setSelectedItem(RecordCache.getById(db.maxId("cliente") - 1));
        ((JTextField) monto.get(cobro)).setText("100");
        ((JCheckBox) saldo.get(cobro)).doClick();
        // 100 cash plus 30 of balance against a total of 100 gives change of 30.
        assertEquals(30f, cobro.getChangeAmount());
        clientes.setSelectedItem(RecordCache.getById(db.maxId("cliente")));

        // Choosing BETO drops the balance: 100 against 100 gives change of 0.
        assertEquals(0f, cobro.getChangeAmount());
    }

    /** Job 2: el carrito de una pestaña vuelve del respaldo al abrir de nuevo la pestaña. */
    @Test
    void elCarritoVuelveDelRespaldo() {
        Producto p = producto("7501000000024", 5, 12);
        // 3 pieces at 12 give a line total of 36.
        DetalleVenta linea = new DetalleVenta(p, 1, 3, 12, 36, 18, "PIEZA", "vendido", 1, false, 0, false);
        linea.setComentario("PARA LLEVAR");
        // Writes the backup file ventas_3.ser; its 3 matches the tab number given to the
        // constructor below.
        AppUtils.saveObject(AppUtils.getDataDirectory() + "backup" + File.separator + "ventas_3.ser", new ArrayList<>(List.of(linea)));

        // Tab 3 reads that backup when it is built.
        JPanelVentaProductos pestana = new JPanelVentaProductos(new ArrayList<>(List.of(p)), empleado, 3);

        assertEquals(1, pestana.cartPanel.model.items.size());
        assertEquals(36f, pestana.cartPanel.getTotal());
        // The line's comment comes back in the tab's commentField.
        assertEquals("PARA LLEVAR", pestana.commentField.getText());
    }

    /** Job 1: un producto con lote vendido por caja de 12 no pasa de su existencia en piezas. */
    @Test
    void laCajaConLoteNoPasaDeLaExistencia() {
        // 24 pieces in stock at a price of 10.
        Producto p = producto("7501000000093", 24, 10);
        // Adds a CAJA presentation at 100 for 12 pieces.
        DatabaseConnectionManager.getInstance().executePrepared("INSERT INTO precio_venta (id_producto, orden, tipo, precio, cantidad) VALUES (?, 2, 'CAJA', 100, 12)", p.getId());
        // Reloaded so the product carries both presentations.
        p = new Producto(p.getId());
        p.setLoteCaducidad(true);
        // One lot holding all 24 pieces.
        p.setListaLoteCaducidads(new ArrayList<>(List.of(new LoteCaducidad(p.getId(), "L1", "2030-01-01", 24, "PIEZA"))));
        SaleItemsPanel carrito = new SaleItemsPanel();
        // The cart already holds 1 box, which is 12 pieces.
        carrito.addLine(new DetalleVenta(p, 1, 1, 100, 100, 40, "CAJA", "vendido", 12, false, 0, true));

        // Two more boxes would need 36 pieces; with 24 in stock, the line stops at 2 boxes.
        carrito.addProduct(p, "CAJA", 1);
        carrito.addProduct(p, "CAJA", 1);

        DetalleVenta linea = carrito.model.items.get(0);
        assertEquals(2f, linea.getCantidad());
        // 2 boxes use all 24 pieces of the lot, leaving 0.
        assertEquals(0f, linea.getListaDetalleVentaLoteCaducidad().get(0).getExistenciaFinal());
    }

    /** Job 1: corregir la cantidad de un lote ya elegido no le descuenta dos veces la existencia. */
    @Test
    void corregirElLoteNoDescuentaDosVeces() {
        // One lot of 10 pieces.
        Producto p = producto("7501000000109", 10, 10);
        p.setListaLoteCaducidads(new ArrayList<>(List.of(new LoteCaducidad(p.getId(), "L1", "2030-01-01", 10, "PIEZA"))));
        LoteEditorPanel lotes = new LoteEditorPanel();
        lotes.loadProduct(p, 5);
        JTable tabla = Componentes.primero(lotes, JTable.class);
        NumericTextField cantidad = Componentes.primero(lotes, NumericTextField.class);

        // Enters 5 and then corrects the same lot to 3; each entry is confirmed by a typed Enter
        // ('\n') sent to keyTyped.
        for (String valor : List.of("5", "3")) {
            // Clears and re-selects so each entry applies to row 0.
            tabla.clearSelection();
            tabla.setRowSelectionInterval(0, 0);
            cantidad.setText(valor);
            lotes.keyTyped(new KeyEvent(cantidad, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
        }

        // 3 taken leaves 10 - 3 = 7, not 10 - 5 - 3 = 2.
        assertEquals(3f, lotes.getSelectedLotes().get(0).getCantidad());
        assertEquals(7f, lotes.getSelectedLotes().get(0).getExistenciaFinal());
    }

    /** Job 1: el botón ACTUALIZAR del editor de lotes está en la pantalla y guarda la cantidad del lote elegido. */
    @Test
    void elBotonActualizarGuardaElLote() {
        Producto p = producto("7501000000116", 10, 10);
        p.setListaLoteCaducidads(new ArrayList<>(List.of(new LoteCaducidad(p.getId(), "L1", "2030-01-01", 10, "PIEZA"))));
        LoteEditorPanel lotes = new LoteEditorPanel();
        lotes.loadProduct(p, 5);
        Componentes.primero(lotes, JTable.class).setRowSelectionInterval(0, 0);
        Componentes.primero(lotes, NumericTextField.class).setText("4");

        // The button is found by its UPDATE_LABEL text, which also shows it is on screen.
        Componentes.boton(lotes, AppStrings.UPDATE_LABEL).doClick();

        assertEquals(4f, lotes.getSelectedLotes().get(0).getCantidad());
    }

    /** Job 3: un mosaico de acceso rápido manda su código y el producto entra al carrito. */
    @Test
    void elAccesoRapidoAgregaAlCarrito() throws Exception {
        // 4 pieces in stock at a price of 9.
        Producto p = producto("7501000000031", 4, 9);
        JPanelVentaProductos pestana = new JPanelVentaProductos(new ArrayList<>(List.of(p)), empleado, 4);

        // Sends the barcode the way a shortcut tile does.
        pestana.update(null, p.getCodigoBarras());

        // Polls instead of checking at once, so the item may be added after update returns.
        esperar(() -> pestana.cartPanel.model.items.size() == 1);
        assertEquals(9f, pestana.cartPanel.getTotal());
    }

    /** Job 4: una cotización guardada vuelve al carrito con sus precios guardados. */
    @Test
    void laCotizacionSeCargaConSusPrecios() throws Exception {
        Producto p = producto("7501000000048", 10, 20);
        // A quotation totalling 30 that is valid for 7 days from now.
        Quotation cotizacion = new Quotation(new Cliente(1), empleado, AppUtils.currentDateTime(), 30f, "",
                AppUtils.formatDate(AppUtils.addDays(new Date(), 7)), true);
        int id = cotizacion.insert();
        // Stores 2 pieces at 15 (amount 30), although the product now sells at 20.
        new QuotationDetail().insertAll(List.of(new QuotationDetail(p, id, 2, 15, 30, 10, "PIEZA", 1, 0)));
        JPanelVentaProductos pestana = new JPanelVentaProductos(new ArrayList<>(List.of(p)), empleado, 5);
        // loadQuotationItem is private; it is called with the stored detail and index 0.
        Method cargar = JPanelVentaProductos.class.getDeclaredMethod("loadQuotationItem", QuotationDetail.class, int.class);
        cargar.setAccessible(true);

        cargar.invoke(pestana, new QuotationDetail().findByCotizacion(id).get(0), 0);

        // The cart keeps the quoted 15 rather than the current 20, for a total of 30.
        assertEquals(15f, pestana.cartPanel.model.items.get(0).getPrecioVenta());
        assertEquals(30f, pestana.cartPanel.getTotal());
    }

    /** Job 4: una cotización actualizada sigue vigente al volver a leerla. */
    @Test
    void laCotizacionActualizadaSigueVigente() {
        Quotation cotizacion = new Quotation(new Cliente(1), empleado, AppUtils.currentDateTime(), 30f, "",
                AppUtils.formatDate(AppUtils.addDays(new Date(), 7)), true);
        cotizacion.setId(cotizacion.insert());
        // Changes the total from 30 to 45 before the update.
        cotizacion.setTotalPagar(45f);

        cotizacion.update();

        // Re-reads the quotation by id and expects it still to be visible.
        assertTrue(new Quotation(cotizacion.getId()).isVisible());
    }

    /** Un comentario con apóstrofo se guarda con la venta. */
    @Test
    void elComentarioConApostrofoSeGuarda() {
        Producto p = producto("7501000000086", 10, 8);
        Map<String, Object> payload = venta(p, 1, 8);
        // The apostrophe must reach the stored sale unchanged.
        payload.put("comentarioVenta", "PARA D'ANGELO");

        int idVenta = (Integer) new VentaService().procesarVenta(payload).get("idVenta");

        assertEquals("PARA D'ANGELO", new Sale(idVenta).getComentario());
    }

    /** La cabecera de una pestaña nueva se crea y muestra el título de su pestaña. */
    @Test
    void laCabeceraDeLaPestanaMuestraSuTitulo() {
        JTabbedPane pestanas = new JTabbedPane();
        pestanas.addTab("VENTA 2", new JPanel());
        // The header is built for tab index 0, with null as its second argument.
        TabTitlePanel cabecera = new TabTitlePanel(pestanas, null, 0);
        pestanas.setTabComponentAt(0, cabecera);

        assertEquals("VENTA 2", Componentes.primero(cabecera, JLabel.class).getText());
    }

    /** Job 5: REIMPRIMIR toma la última venta registrada. */
    @Test
    void reimprimirTomaLaUltimaVenta() throws Exception {
        // One piece at 7, paid in full, so it becomes the latest sale.
        Producto p = producto("7501000000055", 10, 7);
        int idVenta = (Integer) new VentaService().procesarVenta(venta(p, 1, 7)).get("idVenta");
        JPanelVentaProductos pestana = new JPanelVentaProductos(new ArrayList<>(List.of(p)), empleado, 6);
        // reprintTicketButton is private; it is clicked on the event thread.
        Field boton = JPanelVentaProductos.class.getDeclaredField("reprintTicketButton");
        boton.setAccessible(true);

        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) boton.get(pestana)).doClick();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });

        // Waits until the tab has loaded a sale, then expects it to be the one just registered.
        esperar(() -> pestana.currentSale != null);
        assertEquals(idVenta, pestana.currentSale.getId());
    }

    /** Job 6: un abono por el pendiente deja pagada la venta a crédito. */
    @Test
    void elAbonoLiquidaLaVentaACredito() {
        Producto p = producto("7501000000062", 10, 40);
        // 0 received makes a credit sale with 40 pending.
        int idVenta = (Integer) new VentaService().procesarVenta(venta(p, 1, 0)).get("idVenta");
        assertEquals(AppStrings.PENDING_LABEL, new Sale(idVenta).getEstado());

        Map<String, Object> pago = new HashMap<>();
        pago.put("idCaja", 1);
        pago.put("idEmpleado", empleado.getId());
        pago.put("totalPagado", 40f);
        pago.put("formaPago", "EFECTIVO");
        pago.put("esMixto", false);
        pago.put("ventasIds", List.of(idVenta));
        // Pays the full 40 in cash for the listed sale ids.
        VentaService.aplicarPagoVentas(pago);

        Sale pagada = new Sale(idVenta);
        assertEquals("PAGADO", pagada.getEstado());
        assertEquals(0f, pagada.getPendiente());
    }

    /** Job 7: la venta con la fecha del cobro aparece en la lista de ventas de hoy a hoy. */
    @Test
    void laVentaDeHoySeEncuentraEnElRangoDeHoy() {
        Producto p = producto("7501000000079", 10, 5);
        // getDate supplies the sale's date, so it matches the date shown on the payment screen.
        SalePaymentPanel cobro = new SalePaymentPanel(new SaleContext(empleado, 5f, "", new Properties(), List.of()));
        Map<String, Object> payload = venta(p, 1, 5);
        payload.put("fecha", cobro.getDate());
        int idVenta = (Integer) new VentaService().procesarVenta(payload).get("idVenta");

        List<Sale> hoy = new SalesPanel().queryVentas("TODOS", new Date(), new Date(), "", false, false, 0);

        assertTrue(hoy.stream().anyMatch(v -> v.getId() == idVenta));
    }

    /** Un "(" tecleado en la búsqueda de notas o de movimientos del monedero se busca como texto. */
    @Test
    void laBusquedaConParentesisSeTomaComoTexto() throws Exception {
        String hoy = AppUtils.currentDateTime();
        NotesPanel notas = new NotesPanel(empleado);
        // Two notes, and only the first contains "(".
        notas.setNotes(new ArrayList<>(List.of(new Nota(empleado, hoy, "CAJA (CHICA)", true), new Nota(empleado, hoy, "OTRA", true))));
        MovementsPanel monedero = new MovementsPanel();
        // Two wallet movements, and only the first contains "(".
        monedero.loadMovements(new ArrayList<>(List.of(new MovimientoMonedero(1, 1, 1, 1, "ABONO (EFECTIVO)", 10, 0, 0, 10f, 0f, 10f),
                new MovimientoMonedero(1, 1, 1, 1, "CARGO", 10, 0, 10, 0f, 10f, 0f))));

        for (JPanel panel : List.of(notas, monedero)) {
            // Finds the first search field and the first table in each panel.
            RestrictedTextField busqueda = Componentes.primero(panel, RestrictedTextField.class);
            JTable tabla = Componentes.primero(panel, JTable.class);
            SwingUtilities.invokeAndWait(() -> {
                busqueda.setText("(");
                // Calls the key listeners directly with a KEY_RELEASED event for '(', since
                // nothing is actually typed.
                KeyEvent tecla = new KeyEvent(busqueda, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_9, '(');
                assertDoesNotThrow(() -> Arrays.stream(busqueda.getKeyListeners()).forEach(l -> l.keyReleased(tecla)));
                assertEquals(1, tabla.getRowCount());
                // The text is in column 2 for notes and column 5 for wallet movements.
                int columnaTexto = panel == notas ? 2 : 5;
                // Reads the model at the converted index of the only visible row.
                assertTrue(String.valueOf(tabla.getModel().getValueAt(tabla.convertRowIndexToModel(0), columnaTexto)).contains("("));
            });
        }
    }
}
