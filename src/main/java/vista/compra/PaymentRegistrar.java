/*
 * Registers a payment against a purchase on a background thread, either through the remote client
 * or the local purchase service, then applies the returned totals on the event thread. After
 * updating the Compra's pending amount, paid amount and state, it reloads the drawer settings and
 * may open the cash drawer. It then reruns the table search over the table's current date range.
 * If the payment dialog asked for a ticket, the ticket is printed on a separate thread.
 */
package vista.compra;

import api.AppUtils;

import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import javalin.client.ComprasClient;
import javalin.service.PurchaseService;

import modelo.compra.Compra;

import vista.mi_negocio.configuracion.CashDrawerDialog;

final class PaymentRegistrar extends SwingWorker<Map, Void> {
    private boolean remote;
    private Compra compra;
    private Map paymentData;
    private JMenuItem item;
    private PaymentPanel dialog;
    private float amount;

    PaymentRegistrar(PurchasesPanel panel, boolean remote, Compra compra, Map paymentData, JMenuItem item, PaymentPanel dialog, float amount) {
        this.panel = panel;
        this.remote = remote;
        this.compra = compra;
        this.paymentData = paymentData;
        this.item = item;
        this.dialog = dialog;
        this.amount = amount;
    }

    private PurchasesPanel panel;

    @Override
    protected final Map doInBackground() {
        if (this.remote) {
            return ComprasClient.INSTANCE.registrarPago(this.compra.getId(), this.paymentData);
        }
        new PurchaseService();
        return PurchaseService.registrarPago(this.compra.getId(), this.paymentData);
    }

    @Override
    protected final void done() {
        // The menu item is re-enabled before any result is read, so it becomes usable again
        // whether the payment succeeded or failed.
        this.item.setEnabled(true);
        Map result;
        try {
            result = this.get();
        } catch (Exception ex) {
            AppUtils.showError(
                    "COMPRAS",
                    "ERROR AL REGISTRAR EL PAGO: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(),
                    5);
            return;
        }
        try {
            // The result map must hold numeric pendiente and montoPagado entries. A missing key or
            // a non-number throws here, and the second catch then reports the payment as recorded
            // but the screen as not refreshed.
            float newPendiente = ((Number) result.get("pendiente")).floatValue();
            this.compra.setPendiente(newPendiente);
            this.compra.setMontoPagado(((Number) result.get("montoPagado")).floatValue());
            this.compra.setEstado(String.valueOf(result.get("estado")));
            this.panel.config = AppUtils.getDrawerSettings();
            // The CONFIG property holds one '0'/'1' flag per option
            String cfg = this.panel.config.getProperty("CONFIG", "");
            int printIdx = CashDrawerDialog.receivableIndex;
            // The drawer opens only when CONFIG is long enough to reach receivableIndex and holds
            // '1' there. An empty or shorter string, for example length 2 with index 3, skips the
            // drawer.
            if (cfg.length() > printIdx && cfg.charAt(printIdx) == '1') {
                AppUtils.openCashDrawer(this.panel.config.getProperty("PRINTER"), this.panel.config.getProperty("CODE"));
            }
            this.panel.new SearchWorker(
                    this.panel.frame, this.panel.tablePanel.getStartDate(), this.panel.tablePanel.getEndDate())
                    .execute();
            if (this.dialog.isTicketRequested()) {
                // The ticket is built on a new thread with the amount just paid and the pending
                // balance read above, so printing does not hold up the event thread.
                new Thread(() -> new CompraPanel(this.panel.session, this.compra, this.panel.products)
                        .devolverParcial(this.amount, newPendiente)).start();
            }
        } catch (Exception ex) {
            AppUtils.showError(
                    "COMPRAS",
                    "PAGO REGISTRADO; ERROR AL ACTUALIZAR LA PANTALLA: " +
                    (ex.getCause() != null ? ex.getCause() : ex).getMessage(),
                    5);
        }
    }
}
