/*
 * Fetches a Mercado Pago OAuth authorization URL off the Swing event thread, opens it in the
 * browser and reports success or failure in a toast. PaymentTerminalDialog disables linkButton
 * before starting this worker, and done() re-enables it whatever the outcome. The account status
 * is refreshed later by the dialog's event listener, not here.
 */
package vista.mi_negocio.configuracion;

import api.AppUtils;
import api.licences_ml.ApiV3Client;
import api.licences_ml.ProductKeyReader;

import javax.swing.SwingWorker;

// SwingWorker: obtiene la URL de autorización OAuth del servidor y la abre en el navegador.
final class AuthorizeWorker extends SwingWorker<String, Void> {

    private PaymentTerminalDialog owner;

    AuthorizeWorker(PaymentTerminalDialog owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground() {
        final String key = ProductKeyReader.readStoredCode();
        // Without a stored product key no request is made, and the null result sends done() to the
        // error message.
        if (key == null || key.isEmpty()) return null;
        final ApiV3Client.ApiResponse resp = ApiV3Client.getMpPointOauthUrl(key);
        if (resp.isSuccess() && resp.body != null)
            return resp.body.optString("authorization_url", null);
        return null;
    }

    @Override
    protected void done() {
        owner.linkButton.setEnabled(true);
        try {
            String url = get();
            if (url != null && !url.isEmpty()) {
                AppUtils.openUrl(url);
                AppUtils.showSuccess(
                    "AUTORIZACIÓN MERCADO PAGO",
                    "Se abrió el navegador. Inicia sesión en Mercado Pago y autoriza la conexión.",
                    7
                );
            } else {
                AppUtils.showError(
                    "MERCADO PAGO",
                    "No se pudo generar el enlace de autorización. Verifica tu conexión y licencia.",
                    5
                );
            }
        } catch (Exception ex) {
            AppUtils.showError("MERCADO PAGO", "Error al solicitar autorización OAuth.", 5);
        }
    }
}
