/*
 * Fetches one transfer record by request id off the event thread, from RemoteTransferClient when
 * localService is true and from TraspasoService otherwise, then updates the dialog's shipment line
 * with the outcome. The dialog's polling timer starts each instance.
 */
package vista.branchstock;

import java.util.Map;

import javalin.client.RemoteTransferClient;
import javalin.service.TraspasoService;

import javax.swing.SwingWorker;

final class ShipmentStatusWorker extends SwingWorker<Map<?, ?>, Void> {

    private BranchStockDialog owner;
    private boolean localService;
    private int requestId;

    ShipmentStatusWorker(BranchStockDialog owner, boolean localService, int requestId) {
        this.owner = owner;
        this.localService = localService;
        this.requestId = requestId;
    }

    @Override
    protected Map<?, ?> doInBackground() {
        return localService ? RemoteTransferClient.INSTANCE.getTransfer(requestId)
                : new TraspasoService().getTraspaso(requestId);
    }

    @Override
    protected void done() {
        // Cleared first, so the next timer tick can query again even when this result is
        // discarded; results for a replaced request or a closed dialog are dropped.
        owner.polling = false;
        if (owner.pendingRequestId != requestId || !owner.isDisplayable()) {
            return;
        }
        try {
            Map<?, ?> transfer = get();
            if (transfer == null || !transfer.containsKey("sincronizado")) {
                owner.shipmentStatusLabel.setText(
                        "Solicitud #" + requestId + ": estado de envío no disponible");
                return;
            }
            // Only a Boolean TRUE counts as synced, and that final state also stops the polling
            // timer.
            boolean synced = Boolean.TRUE.equals(transfer.get("sincronizado"));
            owner.shipmentStatusLabel.setText(synced
                    ? "Solicitud #" + requestId + ": entregada a la sucursal"
                    : "Solicitud #" + requestId + ": guardada; pendiente de envío");
            if (synced && owner.pollTimer != null) {
                owner.pollTimer.stop();
            }
        } catch (Exception ex) {
            owner.shipmentStatusLabel.setText(
                    "Solicitud #" + requestId + ": no se pudo consultar el envío");
        }
    }
}
