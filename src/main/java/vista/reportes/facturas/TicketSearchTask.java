/*
 * Loads the unbilled tickets for a date range on a worker thread, then rebuilds the dialog's
 * ticket list, table rows and running totals from the result on the event dispatch thread.
 * doInBackground only queries FacturacionClient, and done() makes every UI write, because
 * SwingWorker runs done on the EDT. The task writes straight into package-visible fields of
 * GlobalInvoiceDialog, so it shares that state with the dialog.
 */
package vista.reportes.facturas;

import api.AppUtils;

import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import modelo.reportes.FacturacionClient;

/**
 * Busca fuera del EDT los tickets sin facturar del periodo y llena la tabla del dialogo.
 */
final class TicketSearchTask extends SwingWorker<List<Map<String, Object>>, Void> {

    private final GlobalInvoiceDialog dialog;
    private final String from;
    private final String to;

    TicketSearchTask(GlobalInvoiceDialog dialog, String from, String to) {
        this.dialog = dialog;
        this.from = from;
        this.to = to;
    }

    @Override
    protected List<Map<String, Object>> doInBackground() {
        // Runs on a worker thread; any exception thrown here comes back later from get() in
        // done(), wrapped in an ExecutionException.
        return new FacturacionClient().pendientes(from, to);
    }

    @Override
    protected void done() {
        try {
            // get() rethrows a background failure before anything is cleared, so a failed query
            // leaves the previous rows and totals in place.
            List<Map<String, Object>> rows = get();
            dialog.tickets.clear();
            dialog.tableModel.setRowCount(0);
            dialog.subtotal = 0f;
            dialog.taxes = 0f;
            dialog.total = 0f;
            for (Map<String, Object> row : rows) {
                // Each map must hold numeric idVenta, subtotal, impuestos and total; a missing key
                // or a non-number throws into the catch after the earlier rows were already added.
                GlobalInvoiceDialog.TicketRow t = new GlobalInvoiceDialog.TicketRow(
                        ((Number) row.get("idVenta")).intValue(), String.valueOf(row.get("fecha")),
                        ((Number) row.get("subtotal")).floatValue(), ((Number) row.get("impuestos")).floatValue(),
                        ((Number) row.get("total")).floatValue());
                dialog.tickets.add(t);
                dialog.tableModel.addRow(new Object[]{t.ticketId, t.date, AppUtils.formatCurrency(t.subtotal),
                    AppUtils.formatCurrency(t.taxes), AppUtils.formatCurrency(t.total)});
                dialog.subtotal += t.subtotal;
                dialog.taxes += t.taxes;
                dialog.total += t.total;
            }
            dialog.totalsLabel.setText("Tickets: " + dialog.tickets.size() + "  |  Subtotal: " + AppUtils.formatCurrency(dialog.subtotal)
                    + "  |  Impuestos: " + AppUtils.formatCurrency(dialog.taxes) + "  |  Total Global: " + AppUtils.formatCurrency(dialog.total));
        } catch (Exception ex) {
            dialog.showError(ex);
        } finally {
            // Runs after both the success path and the error path.
            dialog.setControlsEnabled(false);
        }
    }
}
