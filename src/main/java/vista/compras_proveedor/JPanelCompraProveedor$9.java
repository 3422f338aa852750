/*
 * Reprints the most recent purchase. The background step asks the owner's connection for the last
 * id in the compra table and loads that Compra when the id is positive, otherwise returning null.
 * On the event thread, done opens a CompraPanel for the current user and calls its devolver. It
 * warns that no purchases exist yet on null, logs and warns on any failure, then returns focus to
 * the barcode field.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import modelo.compra.Compra;

import vista.compra.CompraPanel;

final class JPanelCompraProveedor$9
extends SwingWorker {
    private JPanelCompraProveedor owner;

    JPanelCompraProveedor$9(JPanelCompraProveedor owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected final Object doInBackground() {
        int compraId = this.owner.connection.getLastId("compra");
        if (compraId > 0) {
            return new Compra(compraId);
        }
        return null;
    }

    @Override
    protected final void done() {
        try {
            Compra compra = (Compra)this.get();
            if (compra != null) {
                CompraPanel cp = new CompraPanel(this.owner.currentUser, compra, null);
                cp.devolver();
            } else {
                AppUtils.notifyWarning(AppStrings.PRINT_LABEL + " ÚLTIMA COMPRA", "AÚN NO SE HAN REALIZADO COMPRAS", 3);
            }
        }
        catch (Exception e1) {
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al reimprimir última compra", e1);
            AppUtils.notifyWarning(AppStrings.PRINT_LABEL + " ÚLTIMA COMPRA", "ERROR AL REIMPRIMIR ÚLTIMA COMPRA", 4);
        }
        this.owner.barcodeTextField.requestFocus();
    }
}
