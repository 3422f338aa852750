/*
 * Background worker that fetches a product to recover. It reads the id from the first string
 * argument and looks the product up by that id; when none is found, it builds one from the whole
 * argument array. On the event thread, done hands a non-null result to the owner's recoverProduct,
 * and any failure surfacing through get is logged at SEVERE.
 */
package vista.compras_proveedor;

import api.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import modelo.producto.Producto;

final class JPanelCompraProveedor$4
extends SwingWorker {
    private String[] args;
    private JPanelCompraProveedor owner;

    JPanelCompraProveedor$4(JPanelCompraProveedor owner, String[] args) {
        this.owner = owner;
        this.args = args;
        super();
    }

    @Override
    protected final Object doInBackground() {
        int id = AppUtils.toInt(this.args[0]);
        Producto p = new Producto().buscarPorId(id);
        if (p == null) {
            p = new Producto(this.args);
        }
        return p;
    }

    @Override
    protected final void done() {
        try {
            Producto deleted = (Producto)this.get();
            if (deleted != null) {
                this.owner.recoverProduct(deleted);
            }
        }
        catch (Exception e1) {
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al recuperar producto eliminado", e1);
        }
    }
}
