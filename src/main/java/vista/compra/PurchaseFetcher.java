/*
 * Re-reads a purchase just before a payment is taken, so the payment dialog opens only for a
 * purchase that is still pending at the time of the fetch. In remote mode it asks the purchases
 * client; otherwise it builds the Compra from its id. When the check passes, control goes to the
 * panel's runPayment, which takes over re-enabling the menu item; every other path re-enables it
 * here.
 */
package vista.compra;

import api.AppStrings;
import api.AppUtils;

import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import javalin.client.ComprasClient;

import modelo.compra.Compra;

final class PurchaseFetcher extends SwingWorker<Compra, Void> {
    private boolean remote;
    private int purchaseId;
    private JMenuItem item;
    private Object[] rowData;

    PurchaseFetcher(PurchasesPanel panel, boolean remote, int purchaseId, JMenuItem item, Object[] rowData) {
        this.panel = panel;
        this.remote = remote;
        this.purchaseId = purchaseId;
        this.item = item;
        this.rowData = rowData;
    }

    private PurchasesPanel panel;

    @Override
    protected final Compra doInBackground() {
        Compra compra;
        if (this.remote) {
            compra = ComprasClient.INSTANCE.getCompra(this.purchaseId);
        } else {
            compra = new Compra(this.purchaseId);
        }
        return compra;
    }

    @Override
    protected final void done() {
        try {
            Compra compra = this.get();
            // The state is compared ignoring case. A null purchase or a null state counts as no
            // longer pending, because equalsIgnoreCase returns false for null.
            if (compra == null || !AppStrings.PENDING_LABEL.equalsIgnoreCase(compra.getEstado())) {
                AppUtils.showError(
                        "COMPRAS",
                        "LA COMPRA YA NO ESTÁ PENDIENTE", 4);
                this.item.setEnabled(true);
                return;
            }
            this.panel.runPayment(this.item, compra, this.rowData, this.remote);
        } catch (Exception ex) {
            // Fetch failures re-enable the item first, so the user can try again after the error
            // message.
            this.item.setEnabled(true);
            AppUtils.showError(
                    "COMPRAS",
                    "NO SE PUDO CONSULTAR: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(),
                    4);
        }
    }
}
