/*
 * Runs one status query for the Point dialog's fallback polling: it fetches the status by POS id
 * in the background and, unless the dialog has already finished, forwards only successful results
 * to onPaymentUpdate.
 */
package vista.venta_productos.pago_terminal;

import api.licences_ml.MercadoPagoService;

import javax.swing.SwingWorker;

final class PollPaymentWorker extends SwingWorker<MercadoPagoService.PaymentOrderResult, Void> {

    private PointTerminalDialog dialog;

    PollPaymentWorker(PointTerminalDialog dialog) {
        this.dialog = dialog;
    }

    @Override protected MercadoPagoService.PaymentOrderResult doInBackground() {
        return MercadoPagoService.getPaymentStatus(dialog.posId, true);
    }

    @Override protected final void done() {
        if (dialog.finished) return;
        // Failed queries and exceptions are dropped; the next timer tick tries again.
        try {
            MercadoPagoService.PaymentOrderResult r = get();
            if (r != null && r.success) dialog.onPaymentUpdate(r);
        } catch (Exception ignored) {}
    }
}
