/*
 * Issues a global invoice for a list of ticket ids on a background thread through
 * FacturacionClient, then updates the owning dialog on the event thread. On success the serie,
 * folio and UUID from the result map are shown and the dialog's tickets, table rows and totals are
 * reset; any failure goes to dialog.showError.
 */
package vista.reportes.facturas;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import modelo.reportes.FacturacionClient;

/**
 * Emite fuera del EDT la factura global con los tickets buscados. Al terminar, los tickets
 * facturados se quitan del dialogo.
 */
final class IssueInvoiceTask extends SwingWorker<Map<String, Object>, Void> {

    private final GlobalInvoiceDialog dialog;
    private final List<Integer> ticketIds;
    private final String periodicity;
    private final String month;
    private final String year;

    IssueInvoiceTask(GlobalInvoiceDialog dialog, List<Integer> ticketIds, String periodicity, String month, String year) {
        this.dialog = dialog;
        this.ticketIds = ticketIds;
        this.periodicity = periodicity;
        this.month = month;
        this.year = year;
    }

    @Override
    protected Map<String, Object> doInBackground() {
        // Runs off the event thread; an exception thrown here is rethrown by get() in done().
        return new FacturacionClient().emitir(ticketIds, periodicity, month, year);
    }

    @Override
    protected void done() {
        try {
            // get() wraps a failure from doInBackground in an ExecutionException, handled by the
            // catch below.
            Map<String, Object> result = get();
            JOptionPane.showMessageDialog(dialog, "Factura global emitida: " + result.get("serie") + "-"
                    + result.get("folio") + "\nUUID: " + result.get("uuid"));
            dialog.tickets.clear();
            dialog.tableModel.setRowCount(0);
            dialog.subtotal = 0f;
            dialog.taxes = 0f;
            dialog.total = 0f;
            dialog.totalsLabel.setText("Tickets: 0  |  Subtotal: $0.00  |  Impuestos: $0.00  |  Total Global: $0.00");
        } catch (Exception ex) {
            dialog.showError(ex);
        } finally {
            // Runs after both success and failure, each time passing false.
            dialog.setControlsEnabled(false);
        }
    }
}
