/*
 * Sends the cancellation of one invoice to the SAT off the event thread, then reports the result
 * on the panel that started it.
 */
package vista.reportes.facturas;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import modelo.impuesto.Invoice;
import modelo.reportes.FacturacionClient;

final class CancelacionWorker extends SwingWorker<Void, Void> {

    private Invoice factura;
    private String motivo;
    private String uuidSustitucion;
    private FacturasReportPanel panel;

    CancelacionWorker(FacturasReportPanel panel, Invoice factura, String motivo, String uuidSustitucion) {
        this.panel = panel;
        this.factura = factura;
        this.motivo = motivo;
        this.uuidSustitucion = uuidSustitucion;
    }

    @Override
    protected Void doInBackground() {
        // Runs on a worker thread; any exception thrown here reaches done() through get().
        new FacturacionClient().cancelar(factura.getId(), motivo, uuidSustitucion);
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            JOptionPane.showMessageDialog(panel, "Factura cancelada correctamente ante el SAT.");
            panel.cargar(null, null);
        } catch (Exception ex) {
            // get() wraps a background failure in an ExecutionException, so the cause carries the
            // real message.
            Throwable causa = ex.getCause() == null ? ex : ex.getCause();
            JOptionPane.showMessageDialog(panel, causa.getMessage(), "ERROR CANCELACIÓN",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on success and failure alike, undoing the disable the panel applies before
            // execute().
            panel.botonCancelar.setEnabled(true);
        }
    }
}
