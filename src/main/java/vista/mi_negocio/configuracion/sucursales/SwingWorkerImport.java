/*
 * Sends a GET to the chosen branch's /api/sucursales in a SwingWorker and reports the HTTP
 * outcome. doInBackground returns only the status code, and done, on the event thread, turns it
 * into a success or error notice.
 */
package vista.mi_negocio.configuracion.sucursales;

import api.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingWorker;

import modelo.sucursal.Sucursal;

/**
 * PROBAR CONEXION: consulta GET /api/sucursales de la sucursal elegida, fuera del hilo de la
 * interfaz, y muestra si respondió.
 */
final class SwingWorkerImport extends SwingWorker<Integer, Void> {

    private final Sucursal branch;

    SwingWorkerImport(BranchPanel panel, Sucursal branch) {
        this.branch = branch;
    }

    /** Código HTTP de la respuesta. */
    @Override
    protected Integer doInBackground() throws Exception {
        String baseUrl = Sucursal.buildUrl(branch.getUrlApi(), branch.getPuertoApi());
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/sucursales").openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // The bearer header is sent only when the token has non-blank text, and that text is
        // trimmed.
        if (branch.getToken() != null && !branch.getToken().trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
        }
        try {
            // Any status is returned, including 4xx and 5xx; failures to connect or read surface
            // as exceptions instead.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void done() {
        try {
            int code = get();
            // Only 2xx counts as success. For example, 401 is shown as '... RESPONDIÓ HTTP 401'.
            if (code >= 200 && code < 300) {
                AppUtils.showSuccess("SUCURSAL", "CONEXIÓN EXITOSA CON " + branch.getDescripcion(), 4);
            } else {
                AppUtils.showError("SUCURSAL", branch.getDescripcion() + " RESPONDIÓ HTTP " + code, 4);
            }
        } catch (Exception ex) {
            // get wraps a background failure in ExecutionException, so the cause carries the real
            // message, such as a timeout.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            AppUtils.showError("SUCURSAL", "NO SE PUDO CONECTAR CON " + branch.getDescripcion() + ": " + cause.getMessage(), 5);
        }
    }
}
