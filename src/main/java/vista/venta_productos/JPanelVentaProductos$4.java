package vista.venta_productos;

import api.AppStrings;
import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javalin.client.SaleClient;

import javax.swing.SwingWorker;

import modelo.reportes.ReporteDetalleVentaService;
import modelo.reportes.FabricaReportes;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

import vista.mi_negocio.ticket.TicketConfigPanel5;
import vista.reportes.detalle.DetalleVentaPanel;

/**
 * Reprints the last sale. When printing is false it opens the sale's detail panel instead.
 */
final class JPanelVentaProductos$4 extends SwingWorker<Object[], Void> {
    private boolean printing;
    private List selectedItems;
    private JPanelVentaProductos owner;

    JPanelVentaProductos$4(JPanelVentaProductos p, boolean print, List sel) { super(); owner = p; printing = print; selectedItems = sel; }

    @Override
    protected final void done() {
        try {
            // get() rethrows background failures, which are caught and shown below.
            Object[] result = this.get();
            // A null result means no sale id above zero was found.
            if (result == null) {
                AppUtils.showError(AppStrings.PRINT_LABEL + " ÚLTIMA VENTA", "AÚN NO SE HAN REALIZADO VENTAS", 3);
            } else {
                Sale lastSale = (Sale)result[0];
                if (printing) {
                    // result[1] is filled only when printing, so it is read only in this branch.
                    ArrayList<DetalleVenta> details = (ArrayList<DetalleVenta>)result[1];
                    float totalDetails = 0.0f;
                    for (modelo.ventas.DetalleVenta detallesVentum : details) {
                        totalDetails += detallesVentum.getImporte();
                    }
                    // If the details sum to zero or less, including an empty list, the sale's
                    // total to pay is printed instead. Details of 10.5 and 4.5 print 15.0.
                    float printTotal = totalDetails > 0.0f ? totalDetails : lastSale.getTotalPagar();
                    Sale finalSale = lastSale;
                    ArrayList<DetalleVenta> finalDetails = details;
                    float finalPrintTotal = printTotal;
                    // The ticket is printed on printExecutor, so the event thread is not blocked.
                    JPanelVentaProductos.printExecutor.execute(() -> TicketConfigPanel5.printTicket(owner.employee, finalSale, finalDetails, finalSale.getMontoPagado(), finalSale.getPendiente(), true, finalPrintTotal, finalSale.getComentario(), false));
                } else {
                    DetalleVentaPanel detailPanel = new DetalleVentaPanel(owner.employee, lastSale, owner.products, null);
                    detailPanel.imprimirVenta();
                }
            }
        } catch (Exception ex) {
            vista.venta_productos.JPanelVentaProductos.log.error("Error al reimprimir última venta", ex);
            AppUtils.showError(AppStrings.PRINT_LABEL + " ÚLTIMA VENTA", "ERROR AL REIMPRIMIR ÚLTIMA VENTA", 4);
        }
        owner.barcodeField.requestFocus();
    }

    @Override
    protected final Object[] doInBackground() {
        // The id comes from SaleClient when printing, and from the "venta" sequence otherwise.
        // Zero or less returns null.
        int lastSaleId = printing ? SaleClient.INSTANCE.getLastSaleId() : owner.connection().nextSequence("venta");
        if (lastSaleId <= 0) return null;
        Sale lastSale = new Sale(lastSaleId);
        ArrayList<DetalleVenta> details = null;
        if (printing) {
            ReporteDetalleVentaService detalleService = new ReporteDetalleVentaService(FabricaReportes.crearServicio());
            // Details are loaded only for printing, filtered by selectedItems.
            details = detalleService.cargarDetallesVenta(lastSaleId, selectedItems);
        }
        return new Object[]{lastSale, details};
    }
}
