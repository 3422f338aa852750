package vista.venta_productos;

import api.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingWorker;

import modelo.ventas.DetalleVenta;

/**
 * Saves the current sale as a quotation off the event thread and returns the new id, which is
 * positive on success.
 */
final class JPanelVentaProductos$16 extends SwingWorker {
    private modelo.cliente.Cliente quote;
    private float discount;
    private String note;
    private ArrayList<DetalleVenta> items;
    private JPanelVentaProductos owner;

    JPanelVentaProductos$16(JPanelVentaProductos p, modelo.cliente.Cliente c, float d, String s, ArrayList<DetalleVenta> i) { super(); owner = p; quote = c; discount = d; note = s; items = i; }

    @Override
    protected final void done() {
        // done() runs on the event thread; the button is re-enabled before get() so it comes back
        // even if saving failed.
        this.owner.quotationButton.setEnabled(true);
        try {
            // get() rethrows any failure from doInBackground, so the sale is cleared only on
            // success. An id of 42 is shown as "#42".
            Integer folio = (Integer) this.get();
            String folioStr = "#" + folio.intValue();
            AppUtils.showMessage("COTIZACIÓN GUARDADA", folioStr, 5);
            this.owner.quotationsPanel.refresh();
            this.owner.clearSale();
        } catch (Exception ex) {
            vista.venta_productos.JPanelVentaProductos.log.error("Error al guardar cotización", ex);
            AppUtils.showError("COTIZACIÓN", "ERROR AL GUARDAR COTIZACIÓN", 5);
        }
        this.owner.barcodeField.requestFocus();
    }

    @Override
    protected final Object doInBackground() {
        // The quotation expires seven days from now.
        modelo.quotation.Quotation quotationObj = new modelo.quotation.Quotation(quote, owner.employee, AppUtils.currentTimestamp(), discount, note, AppUtils.toSqlDate(AppUtils.addDays(new Date(), 7)), true);
        quotationObj.setCode(quotationObj.generateCode());
        int quotationId = quotationObj.insert();
        // Details are written only when the header insert returned a positive id. Any other id is
        // returned unchanged.
        if (quotationId > 0) {
            // Copy for use inside the lambda.
            final int qId = quotationId;
            ArrayList<modelo.quotation.QuotationDetail> quotationDetails = new ArrayList<>();
            items.stream()
                .map(d -> new modelo.quotation.QuotationDetail(d.getProducto(), qId, d.getCantidad(), d.getPrecioVenta(), d.getImporte(), d.getGanancia(), d.getPresentacion(), d.getCantidadPresentacion(), d.getDescuento()))
                .forEachOrdered(quotationDetails::add);
            new modelo.quotation.QuotationDetail().insertAll(quotationDetails);
        }
        return quotationId;
    }
}
