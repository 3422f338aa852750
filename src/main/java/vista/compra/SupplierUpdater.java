/*
 * Changes the supplier of one purchase on a background thread, through the remote purchases client
 * or the local purchase service. On success it reruns the panel's search over the table's current
 * dates and shows a confirmation. The menu item is re-enabled first, so it works again whether or
 * not the update succeeded. Failures show the cause's message when there is one.
 */
package vista.compra;

import api.AppStrings;
import api.AppUtils;

import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import javalin.client.ComprasClient;
import javalin.service.PurchaseService;

final class SupplierUpdater extends SwingWorker<Void, Void> {
    private boolean remote;
    private int purchaseId, supplierId;
    private JMenuItem item;

    SupplierUpdater(PurchasesPanel panel, boolean remote, int purchaseId, int supplierId, JMenuItem item) {
        this.panel = panel;
        this.remote = remote;
        this.purchaseId = purchaseId;
        this.supplierId = supplierId;
        this.item = item;
    }

    private PurchasesPanel panel;

    @Override
    protected final Void doInBackground() {
        if (this.remote) {
            ComprasClient.INSTANCE.changeProveedor(this.purchaseId, this.supplierId);
        } else {
            new PurchaseService();
            PurchaseService.setProveedor(this.purchaseId, this.supplierId);
        }
        return null;
    }

    @Override
    protected final void done() {
        this.item.setEnabled(true);
        try {
            // get is called only to rethrow a background failure. Without it, an error would go
            // unnoticed and the success message would still appear.
            this.get();
            // The table is reloaded over the same date range it was showing, so the new supplier
            // appears without the user searching again.
            this.panel.new SearchWorker(
                    this.panel.frame, this.panel.tablePanel.getStartDate(), this.panel.tablePanel.getEndDate())
                    .execute();
            AppUtils.showSuccess(
                    AppStrings.SUPPLIER_LABEL + " ACTUALIZADO",
                    "PROVEEDOR ACTUALIZADO CORRECTAMENTE", 5);
        } catch (Exception ex) {
            AppUtils.showError(
                    "COMPRAS",
                    "NO SE PUDO ACTUALIZAR: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(),
                    5);
        }
    }
}
