/*
 * Saves a supplier order off the event thread. doInBackground stores a Pedido with the supplier,
 * the owner's current user, the current date-time, the amount, the note and a date seven days
 * ahead. Only when the order comes back with a positive id does it write one DetallePedido per
 * product, in list order. done re-enables the order button first, whatever the outcome. It then
 * reports the id, refreshes the orders panel and clears the purchase, or logs and warns when get
 * throws. Focus always returns to the barcode field.
 */
package vista.compras_proveedor;

import api.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import modelo.cliente.Proveedor;
import modelo.pedido.DetallePedido;
import modelo.pedido.Pedido;
import modelo.producto.Producto;

final class JPanelCompraProveedor$8
extends SwingWorker {
    private Proveedor payment;
    private float amount;
    private String note;
    private ArrayList<Producto> items;
    private JPanelCompraProveedor owner;

    JPanelCompraProveedor$8(JPanelCompraProveedor owner, Proveedor payment, float amount, String note, ArrayList<Producto> items) {
        this.owner = owner;
        this.payment = payment;
        this.amount = amount;
        this.note = note;
        this.items = items;
        super();
    }

    @Override
    protected final Object doInBackground() {
        Pedido pedido = new Pedido(this.payment, this.owner.currentUser, AppUtils.currentDateTime(), this.amount, this.note, AppUtils.formatDate(AppUtils.addDays(new Date(), 7)), true);
        // guardar returns the new id, which is stored back on the order so the detail rows can
        // reference it.
        pedido.setId(pedido.guardar());
        int orderId = pedido.getId();
        if (orderId > 0) {
            ArrayList details = new ArrayList();
            this.items.stream().map(item -> new DetallePedido(item.getId(), orderId, item.getDescripcion(), item.getExistencia(), item.getMinimo(), item.getMaximo(), item.getPrecioVenta(), item.getUnidad(), item.getCodigoBarras(), item.getPrecioCompra(), item.getDepartamento())).forEachOrdered(details::add);
            new DetallePedido().insertAll(details);
        }
        return orderId;
    }

    @Override
    protected final void done() {
        this.owner.orderButton.setEnabled(true);
        try {
            int orderId = (Integer)this.get();
            AppUtils.notifySuccess("PEDIDO GUARDADO", "#" + orderId, 5);
            this.owner.ordersPanel.refresh();
            this.owner.clearAfterPurchase();
        }
        catch (Exception e1) {
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al guardar pedido", e1);
            AppUtils.notifyWarning("PEDIDO", "ERROR AL GUARDAR PEDIDO", 5);
        }
        this.owner.barcodeTextField.requestFocus();
    }
}
