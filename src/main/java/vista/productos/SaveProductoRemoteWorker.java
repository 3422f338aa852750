/*
 * Sends one product to a remote branch's API from a background SwingWorker and reports the outcome
 * on the event thread. doInBackground runs postProducto, which builds the branch's base URL, posts
 * the product as JSON to /api/productos and yields true only for a 2xx status, or false when any
 * exception occurs. done then shows a success or error message, resets the catalog panel only on
 * success, and always returns focus to the panel's barcode field.
 */
package vista.productos;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javalin.service.EntityMapper;

import javax.swing.SwingWorker;

import modelo.producto.Producto;
import modelo.sucursal.Sucursal;

final class SaveProductoRemoteWorker extends SwingWorker {
    private Sucursal sucursal;
    private Producto producto;
    private ProductCatalogPanel panel;

    SaveProductoRemoteWorker(final ProductCatalogPanel panel, final Sucursal sucursal, final Producto producto) {
        this.panel = panel;
        this.sucursal = sucursal;
        this.producto = producto;
    }

    private Boolean postProducto() {
        // A trailing slash is cut from the base so that appending "/api/productos" does not
        // produce a double slash.
        String urlApi = Sucursal.buildUrl(this.sucursal.getUrlWithPort(), this.sucursal.getPuertoApi());
        if (urlApi.endsWith("/")) {
            urlApi = urlApi.substring(0, urlApi.length() - 1);
        }
        try {
            final URL url = new URL(urlApi + "/api/productos");
            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            // A 5 second connect timeout and a 12 second read timeout limit how long the worker
            // thread can wait on an unreachable or slow branch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The bearer header is sent only when the branch token is non-blank, and the token is
            // trimmed first.
            if (this.sucursal.getToken() != null && !this.sucursal.getToken().trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + this.sucursal.getToken().trim());
            }
            final Map<String, Object> productData = EntityMapper.productToMap(this.producto);
            // The request tells the branch to update prices and leaves the existencia entry out of
            // the JSON.
            productData.put("actualizarPrecios", true);
            productData.remove("existencia");
            final String jsonData = new Gson().toJson((Object)productData);
            try (final OutputStream os = connection.getOutputStream()) {
                os.write(jsonData.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request and reads the status; any code outside 200 to
            // 299 returns false without throwing.
            final int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 300;
        }
        catch (Exception e) {
            final String errorMsg = "Error guardando en sucursal remota: " + e.getMessage();
            api.AppUtils.reportError();
            return false;
        }
    }

    @Override
    protected final void done() {
        try {
            // done runs after doInBackground has finished, so get() returns at once; an exception
            // raised in the worker comes out of get() and is handled by the catch below.
            if (Boolean.TRUE.equals(this.get())) {
                api.AppUtils.showMessage("SUCURSAL " + this.sucursal.getDescripcion(), "PRODUCTO GUARDADO EXITOSAMENTE EN " + this.sucursal.getDescripcion(), 4);
                this.panel.resetAfterSave();
            }
            else {
                api.AppUtils.showError("ERROR AL GUARDAR", "NO SE PUDO GUARDAR EN " + this.sucursal.getDescripcion(), 4);
            }
        }
        catch (Exception e) {
            api.AppUtils.showError("ERROR AL GUARDAR", "ERROR AL COMUNICAR CON " + this.sucursal.getDescripcion(), 4);
        }
        this.panel.barcodeField.requestFocus();
    }

    @Override
    protected final Object doInBackground() {
        return this.postProducto();
    }
}
