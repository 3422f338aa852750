/*
 * Sends the Point charge in the background and applies the response on the event thread. A failed
 * or missing response shows an error with the retry and manual-register buttons. A successful one
 * stores the order id, starts polling and passes the response to onPaymentUpdate in case it is
 * already final.
 */
package vista.venta_productos.pago_terminal;

import api.licences_ml.MercadoPagoService;

import javax.swing.SwingWorker;

final class SendPaymentWorker extends SwingWorker<MercadoPagoService.PaymentOrderResult, Void> {

    private PointTerminalDialog dialog;

    SendPaymentWorker(PointTerminalDialog dialog) {
        this.dialog = dialog;
    }

    @Override protected MercadoPagoService.PaymentOrderResult doInBackground() {
        return MercadoPagoService.chargeTerminal(
                dialog.posId, dialog.amount, dialog.cardType, dialog.description);
    }

    @Override protected final void done() {
        try {
            MercadoPagoService.PaymentOrderResult r = get();
            // A null result throws here and is handled by the catch below as a server error.
            if (!r.success) {
                dialog.progressBar.setIndeterminate(false);
                dialog.statusLabel.setText("No se pudo enviar el cobro a la terminal");
                dialog.statusLabel.setForeground(new java.awt.Color(220, 38, 38));
                dialog.detailLabel.setText(r.error != null ? r.error : "Verifique la configuración de la terminal.");
                dialog.retryButton.setVisible(true);
                // Permite registrar la venta si ya se cobró manualmente en la terminal
                dialog.registerWithoutTerminalButton.setVisible(true);
                return;
            }
            // orderId must be set before polling starts and before any cancel, since
            // CancelPaymentWorker calls the service only when it is non-null.
            dialog.orderId = r.mpOrderId;
            dialog.statusLabel.setText("Inserte o acerque la tarjeta en la terminal");
            dialog.statusLabel.setForeground(new java.awt.Color(0, 120, 180));
            dialog.detailLabel.setText("Orden: " + (r.mpOrderId != null ? r.mpOrderId : dialog.posId));

            // Iniciar consulta de respaldo por si no llega el aviso push
            dialog.startPolling();

            // La respuesta inmediata podría ya traer el estado final
            dialog.onPaymentUpdate(r);

        } catch (Exception ex) {
            // Exceptions from the call or from get() leave the detail text as the sending step set
            // it.
            dialog.progressBar.setIndeterminate(false);
            dialog.statusLabel.setText("Error comunicando con el servidor");
            dialog.statusLabel.setForeground(new java.awt.Color(220, 38, 38));
            dialog.retryButton.setVisible(true);
            dialog.registerWithoutTerminalButton.setVisible(true);
        }
    }
}
