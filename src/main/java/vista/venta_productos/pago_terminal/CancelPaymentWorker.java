/*
 * Cancels a pending Point terminal charge in the background: when an order id exists it asks the
 * service to cancel it by POS id, then, whatever the call returned, closes the dialog marked
 * finished and not approved.
 */
package vista.venta_productos.pago_terminal;

import api.licences_ml.MercadoPagoService;

import javax.swing.SwingWorker;

final class CancelPaymentWorker extends SwingWorker<Object, Void> {

    private PointTerminalDialog dialog;

    CancelPaymentWorker(PointTerminalDialog dialog) {
        this.dialog = dialog;
    }

    @Override protected Object doInBackground() {
        if (dialog.orderId != null) {
            return MercadoPagoService.cancelTerminalOrder(dialog.posId);
        }
        return null;
    }

    @Override protected final void done() {
        dialog.finished = true;
        dialog.approved = false;
        dialog.setVisible(false);
        dialog.dispose();
    }

}
