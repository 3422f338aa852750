/*
 * Disconnects the Mercado Pago account on the server for the stored product key. On success it
 * clears the local terminal settings and asks PaymentTerminalDialog to refresh its status.
 */
package vista.mi_negocio.configuracion;

import api.AppUtils;
import api.licences_ml.ApiV3Client;
import api.licences_ml.ProductKeyReader;

import javax.swing.SwingWorker;

// SwingWorker: desvincula la cuenta MP en el servidor y limpia el ID local.
final class UnlinkWorker extends SwingWorker<Boolean, Void> {

    private PaymentTerminalDialog owner;

    UnlinkWorker(PaymentTerminalDialog owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground() {
        final String key = ProductKeyReader.readStoredCode();
        if (key == null || key.isEmpty()) return false;
        final ApiV3Client.ApiResponse resp = ApiV3Client.disconnectMpPoint(key);
        if (resp.isSuccess()) {
            // TERMINAL_ID is cleared from the worker thread, and only after the server has
            // accepted the disconnect.
            AppUtils.storeValue("TERMINAL_ID", "");
            return true;
        }
        return false;
    }

    @Override
    protected void done() {
        try {
            // Only a TRUE result updates the dialog. A false or null result, or an exception from
            // get(), ends silently with no message.
            if (Boolean.TRUE.equals(get())) {
                owner.terminalId = "";
                owner.pointAutoSendCheckBox.setSelected(false);
                AppUtils.storeValue("MP_POINT_INTEGRADO", "false");
                AppUtils.showSuccess("MERCADO PAGO", "Cuenta desvinculada correctamente.", 4);
                owner.refreshMpStatus();
            }
        } catch (Exception ignore) {}
    }
}
