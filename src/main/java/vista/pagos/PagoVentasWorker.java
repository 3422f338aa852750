/*
 * Applies one payment across several pending sales away from the Swing event thread, then updates
 * the in-memory Sale objects and prints from the result. doInBackground sends the request map to
 * the remote SaleClient or to the local VentaService, depending on the flag chosen when the worker
 * was built. done runs on the event thread. It re-enables the menu item, may open the cash drawer,
 * and reads up to four per-sale maps keyed by sale id from the result. It then updates each sale's
 * balance, paid amount and status, prints per-sale tickets and/or one combined receipt as the
 * payment panel asks, and finally reruns the owning panel's search.
 */
package vista.pagos;

import api.AppUtils;
import api.printing.TicketPrintService;
import api.ticket.layout.CashSaleRequest;
import api.ticket.layout.TicketLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import javalin.service.VentaService;

import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import modelo.reportes.FabricaReportes;
import modelo.reportes.ReporteDetalleVentaService;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

import vista.venta_productos.pago_terminal.PaymentMethod;

/**
 * A SwingWorker runs only once, so each payment needs a new instance. Raw types are used
 * throughout, which is why done casts every value it reads from the result.
 */
final class PagoVentasWorker extends SwingWorker {
    private boolean esCliente;
    private Map datos;
    private JMenuItem itemPago;
    private PaymentMethod formaPago;
    private boolean esMixto;
    private float montoTotal;
    private ArrayList ventas;
    private PaymentPanel opciones;
    private String comprobante;
    private float efectivoMixto;
    private float tarjetaMixta;
    private VentasPanel panel;

    /**
     * Only stores its arguments. The caller has already disabled itemPago, and only done turns it
     * back on.
     */
    PagoVentasWorker(VentasPanel vp, boolean esCliente, Map datos, JMenuItem itemPago, PaymentMethod formaPago, boolean esMixto, float montoTotal, ArrayList ventas, PaymentPanel opciones, String comprobante, float efectivoMixto, float tarjetaMixta) {
        this.panel = vp;
        this.esCliente = esCliente;
        this.datos = datos;
        this.itemPago = itemPago;
        this.formaPago = formaPago;
        this.esMixto = esMixto;
        this.montoTotal = montoTotal;
        this.ventas = ventas;
        this.opciones = opciones;
        this.comprobante = comprobante;
        this.efectivoMixto = efectivoMixto;
        this.tarjetaMixta = tarjetaMixta;
    }

    @Override
    protected final Object doInBackground() {
        // Both branches are expected to return a Map. done casts the result, so any other type
        // ends in the error notification.
        if (esCliente) {
            return SaleClient.INSTANCE.processPayments(datos);
        }
        new VentaService();
        return VentaService.aplicarPagoVentas(datos);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void done() {
        // Re-enabled first, so the menu item comes back even when the payment failed and done
        // returns early.
        itemPago.setEnabled(true);
        Map resultado;
        try {
            // get rethrows a background failure as an ExecutionException. The cast is also inside
            // the try, so a non-Map result lands in the same catch. A null result is accepted: it
            // leaves every map below empty, changes no sale, prints nothing, and still refreshes
            // the list.
            resultado = (Map) get();
        } catch (Exception ex) {
            VentasPanel.logger.error("Error al registrar pago de ventas", ex);
            // The cause is preferred because ExecutionException wraps the actual error thrown by
            // the background call.
            AppUtils.showNotification("VENTAS", "ERROR AL REGISTRAR EL PAGO: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(), 4);
            return;
        }
        // cargarConfiguracion still checks the drawer flag in the settings. This condition only
        // decides whether to ask: for cash payments, or for mixed ones when the value received as
        // montoTotal is positive.
        if (formaPago == PaymentMethod.EFECTIVO || (esMixto && montoTotal > 0.0f)) {
            panel.cargarConfiguracion();
        }
        // Maps sale id to the amount this payment applied to it. It is typed, so later lookups
        // with an int id autobox to matching Integer keys.
        Map<Integer, Float> aplicadoPorVenta = new HashMap<>();
        // pendienteAnteriorPorVenta holds each sale's balance before the payment. desglosePorVenta
        // holds a float[3] of cash, card and transfer for each sale.
        Map pendienteAnteriorPorVenta = new HashMap<>();
        Map desglosePorVenta = new HashMap<>();
        Object objAplicado;
        if (resultado != null && (objAplicado = resultado.get("aplicadoPorVenta")) instanceof Map) {
            Map mapAplicado = (Map) objAplicado;
            for (Map.Entry entry : (Set<Map.Entry>) mapAplicado.entrySet()) {
                // Keys go through String.valueOf and then parseInt, so String and numeric keys
                // both become int ids: a key "42" or 42 gives 42. A value that is not a Number is
                // recorded as 0.
                int ventaId = AppUtils.parseInt(String.valueOf(entry.getKey()));
                float monto = entry.getValue() instanceof Number ? ((Number) entry.getValue()).floatValue() : 0.0f;
                aplicadoPorVenta.put(ventaId, Float.valueOf(monto));
            }
        }
        Object objPendiente;
        if (resultado != null && (objPendiente = resultado.get("pendienteAnteriorPorVenta")) instanceof Map) {
            Map mapPendiente = (Map) objPendiente;
            for (Map.Entry entry : (Set<Map.Entry>) mapPendiente.entrySet()) {
                int ventaId = AppUtils.parseInt(String.valueOf(entry.getKey()));
                float pendiente = entry.getValue() instanceof Number ? ((Number) entry.getValue()).floatValue() : 0.0f;
                pendienteAnteriorPorVenta.put(ventaId, Float.valueOf(pendiente));
            }
        }
        Object objDesglose;
        if (resultado != null && (objDesglose = resultado.get("desglosePorVenta")) instanceof Map) {
            Map mapDesglose = (Map) objDesglose;
            for (Map.Entry entry : (Set<Map.Entry>) mapDesglose.entrySet()) {
                int ventaId = AppUtils.parseInt(String.valueOf(entry.getKey()));
                Object fraccion = entry.getValue();
                // Entries that are not a list of exactly three elements are skipped. In a kept
                // list, each element must be a Number.
                if (!(fraccion instanceof List) || ((List) fraccion).size() != 3) {
                    continue;
                }
                List desgloseVenta = (List) fraccion;
                // Fixed order: index 0 is cash, 1 is card, 2 is transfer. The ticket code reads
                // the array in this same order.
                float efectivo = ((Number) desgloseVenta.get(0)).floatValue();
                float tarjeta = ((Number) desgloseVenta.get(1)).floatValue();
                float transferencia = ((Number) desgloseVenta.get(2)).floatValue();
                desglosePorVenta.put(ventaId, new float[] { efectivo, tarjeta, transferencia });
            }
        }
        Object objNuevoPendiente;
        // Sale objects change only when the result carries this map. Without it, applied amounts
        // still drive the tickets, but balance, paid amount and status stay as they were.
        if (resultado != null && (objNuevoPendiente = resultado.get("nuevoPendientePorVenta")) instanceof Map) {
            Map mapNuevoPendiente = (Map) objNuevoPendiente;
            for (Sale venta : (ArrayList<Sale>) ventas) {
                // Unlike the maps above, this one is looked up with the id as a String, so its
                // keys must be strings for the new balance to be taken.
                Object valor = mapNuevoPendiente.get(String.valueOf(venta.getId()));
                if (valor instanceof Number) {
                    venta.setPendiente(((Number) valor).floatValue());
                }
                Float aplicado = aplicadoPorVenta.get(venta.getId());
                if (aplicado != null) {
                    // The amount applied is added to what the sale had already paid. It is not a
                    // replacement.
                    venta.setMontoPagado(venta.getMontoPagado() + aplicado.floatValue());
                }
                // A balance at or below 0.0001 counts as settled, which absorbs float residue. For
                // example, 100.00 minus 99.99995 leaves about 0.00005, and the sale becomes
                // PAGADO. Sales above the threshold keep their previous status.
                if (venta.getPendiente() > 1.0E-4f) {
                    continue;
                }
                venta.setEstado("PAGADO");
            }
        }
        // Runs after the status update, so each ticket's paid flag reflects this payment.
        if (opciones.isTicketRequested()) {
            for (Sale venta : (ArrayList<Sale>) ventas) {
                ArrayList detalles;
                Float aplicado = aplicadoPorVenta.get(venta.getId());
                // Sales with no applied entry, or with zero or less, get no ticket.
                if (aplicado == null || aplicado <= 0.0f) continue;
                // With no recorded previous balance, the applied amount is used. So applying 150
                // with no entry prints a previous balance of 150 and reads as a full payoff.
                float pendienteAntes = (Float) pendienteAnteriorPorVenta.getOrDefault(venta.getId(), aplicado);
                // A missing breakdown prints as zero cash, zero card and zero transfer.
                float[] desglose = (float[]) desglosePorVenta.getOrDefault(venta.getId(), new float[] { 0.0f, 0.0f, 0.0f });
                CashSaleRequest cashSale = new CashSaleRequest(aplicado, 0.0f, pendienteAntes, venta.getTotalPagar(), this.comprobante, opciones.getComment(), venta.getComentario(), "PAGADO".equalsIgnoreCase(venta.getEstado()), false, desglose[0], desglose[1], desglose[2]);
                // When the additional-register flag is on, line items come from the report
                // service. Otherwise they come from the DetalleVenta lookup.
                if (CatalogoClient.isCajaAdicionalActiva()) {
                    ReporteDetalleVentaService service = new ReporteDetalleVentaService(FabricaReportes.crearServicio());
                    detalles = service.cargarDetallesVenta(venta.getId(), Collections.emptyList());
                } else {
                    detalles = new DetalleVenta().buscarPorVenta(venta.getId());
                }
                // One print call per sale. The operator comment from the payment panel is passed
                // both inside cashSale and separately.
                TicketPrintService.getInstance().printWithDiscounts(panel.sesion, venta, cashSale, detalles, opciones.getComment());
            }
        }
        // Builds one combined receipt for every sale this payment reached. This is independent of
        // whether the per-sale tickets above were printed.
        if (opciones.isReceiptRequested()) {
            List<TicketLayout.TicketLine> lineasTicket;
            lineasTicket = new ArrayList<>();
            float totalPagado = 0.0f;
            float totalPendiente = 0.0f;
            String nombreCliente = null;
            boolean mismoCliente = true;
            for (Sale ventaIter : (ArrayList<Sale>) ventas) {
                Float aplicado = aplicadoPorVenta.get(ventaIter.getId());
                if (aplicado == null || aplicado <= 0.0f) continue;
                float pendienteAntes = (Float) pendienteAnteriorPorVenta.getOrDefault(ventaIter.getId(), aplicado);
                float pendienteActual = ventaIter.getPendiente();
                boolean estaPagada = "PAGADO".equalsIgnoreCase(ventaIter.getEstado());
                String nombre = ventaIter.getCliente() != null && ventaIter.getCliente().getNombre() != null ? ventaIter.getCliente().getNombre() : "";
                // The first sale's client name becomes the receipt name. Any later name that
                // differs, ignoring case, switches it to VARIOS. For example, "CLIENTE A" then
                // "cliente a" keeps "CLIENTE A", but "CLIENTE A" then "" gives VARIOS.
                if (nombreCliente == null) {
                    nombreCliente = nombre;
                } else if (!nombreCliente.equalsIgnoreCase(nombre)) {
                    mismoCliente = false;
                }
                lineasTicket.add(new TicketLayout.TicketLine(ventaIter.getId(), ventaIter.getTotalPagar(), pendienteAntes, aplicado, pendienteActual, estaPagada, nombre));
                totalPagado += aplicado.floatValue();
                // totalPendiente sums the balances left after this payment, not the balances
                // before it.
                totalPendiente += pendienteActual;
            }
            // No receipt is printed when no sale had a positive applied amount.
            if (!lineasTicket.isEmpty()) {
                String clienteTicket = mismoCliente ? (nombreCliente != null ? nombreCliente : "") : "VARIOS";
                TicketLayout ticket = new TicketLayout(totalPagado, totalPendiente, this.comprobante, opciones.getComment(), clienteTicket, lineasTicket, false, this.montoTotal, this.efectivoMixto, this.tarjetaMixta);
                TicketPrintService.getInstance().printLayout(panel.sesion, ticket);
            }
        }
        // Re-queries with the dates the table last used, so the rows show the stored state. This
        // runs on every path except the error return above.
        panel.new BusquedaVentasWorker(panel.ventana, panel.tablaVentas.getFromDate(), panel.tablaVentas.getToDate()).execute();
    }
}
