/*
 * Saves a stock request off the event thread by calling TransferRouter.current().registrarDetalle
 * with the source and local branch ids, the product, quantity, the dialog's unit and factor, and
 * the request id, which returns the saved request number. Back on the event thread it clears the
 * dialog's busy flag, reports the result and, on success, passes the number to trackRequest.
 */
package vista.branchstock;

import api.AppUtils;
import api.BranchProductService;

import javalin.client.TransferRouter;

import javax.swing.SwingWorker;

import modelo.producto.Producto;
import modelo.sucursal.Sucursal;

final class SaveRequestWorker extends SwingWorker<Integer, Void> {

    private BranchStockDialog dialog;
    private BranchProductService.BranchStockResult branch;
    private Sucursal localBranch;
    private Producto product;
    private float quantity;
    private String requestId;
    private boolean localService;

    SaveRequestWorker(BranchStockDialog dialog,
            BranchProductService.BranchStockResult branch, Sucursal localBranch, Producto product,
            float quantity, String requestId, boolean localService) {
        this.dialog = dialog;
        this.branch = branch;
        this.localBranch = localBranch;
        this.product = product;
        this.quantity = quantity;
        this.requestId = requestId;
        this.localService = localService;
    }

    @Override
    protected Integer doInBackground() {
        return TransferRouter.current().registrarDetalle(
                branch.getBranch().getId(), localBranch.getId(), product,
                quantity, dialog.unit, dialog.unitFactor, requestId);
    }

    @Override
    protected void done() {
        dialog.busy = false;
        dialog.refreshRequestButton();
        try {
            int id = get();
            // Cleared only on success, so retrying a failed attempt with the same details keeps
            // its request id.
            dialog.lastRequestKey = null;
            dialog.requestId = null;
            AppUtils.showSuccess("SOLICITUD GUARDADA", "SOLICITUD #"
                    + id + " GUARDADA; ENVÍO A " + branch.getBranch().getDescripcion()
                    + " PENDIENTE DE SINCRONIZACIÓN", 5);
            dialog.trackRequest(id, localService);
        } catch (Exception ex) {
            // get wraps failures in ExecutionException, so the underlying cause's message is shown
            // instead.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            AppUtils.showError("SOLICITUD", "NO SE PUDO GUARDAR: " + cause.getMessage(), 5);
        }
    }
}
