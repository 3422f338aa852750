/*
 * Loads one purchase on a background thread and shows it in the panel's detail view on the event
 * thread. When remote is set it asks the remote purchases client; otherwise it builds a Compra
 * from the id. A null result or any failure clears the detail view instead, and a failure also
 * shows an error.
 */
package vista.compra;

import api.AppUtils;

import javax.swing.SwingWorker;

import javalin.client.ComprasClient;

import modelo.compra.Compra;

final class DetailLoader extends SwingWorker<Compra, Void> {
    private boolean remote;
    private Integer id;

    DetailLoader(PurchasesPanel panel, boolean remote, Integer id) {
        this.panel = panel;
        this.remote = remote;
        this.id = id;
    }

    private PurchasesPanel panel;

    @Override
    protected final Compra doInBackground() {
        if (this.remote) return ComprasClient.INSTANCE.getCompra(this.id);
        return new Compra(this.id);
    }

    @Override
    protected final void done() {
        // Ignore the result if the selection changed while loading
        Integer current = this.panel.tablePanel.getSelectedId();
        // The panel checks that the id is positive before creating this loader. A null current
        // selection therefore never equals it, and the result is dropped.
        if (!this.id.equals(current)) return;
        try {
            Compra compra = this.get();
            if (compra == null) {
                this.panel.clearDetail();
                return;
            }
            this.panel.detailView.setCompra(compra);
        } catch (Exception ex) {
            this.panel.clearDetail();
            AppUtils.showError(
                    "COMPRAS",
                    "NO SE PUDO CARGAR EL DETALLE: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(),
                    5);
        }
    }
}
