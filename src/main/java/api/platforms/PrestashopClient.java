package api.platforms;

import api.http.JsonHttpClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * PrestaShop Webservice REST adapter.
 *
 * CONFIGURACIÓN:
 *   authKey    = Clave de Webservice
 *   url        = URL base de la tienda.
 *                El adapter añade /api/ automáticamente si no está presente.
 *
 * AUTH:
 *   Basic Auth con la clave como username y password vacío → Authorization: Basic BASE64(clave:)
 *   Parámetro: output_format=JSON
 *
 * Las operaciones de escritura (productos, stock, estado de pedidos) no están
 * implementadas: solo registran una advertencia.
 *
 * Endpoints implementados:
 *   GET    /api/?output_format=JSON                         → verificación de conexión
 *   DELETE /api/products/{id}                               → eliminar producto
 *   GET    /api/orders?output_format=JSON&display=full      → listar pedidos
 */
public class PrestashopClient extends JsonHelper implements StoreGateway {

    private static final Logger logger = Logger.getLogger(PrestashopClient.class.getName());
    private final JsonHttpClient http;

    public PrestashopClient(StoreConfig config) {
        // Basic Auth: username = clave del webservice, password = vacío
        Map<String, String> headers = new HashMap<>();
        // The trailing colon makes the key the username with an empty password. getBytes() uses
        // the platform default charset.
        String encoded = Base64.getEncoder().encodeToString((config.authKey() + ":").getBytes());
        headers.put("Authorization", "Basic " + encoded);

        // url = URL base de la tienda. Asegurar sufijo /api/
        String urlBase = config.url();
        if (!urlBase.endsWith("/api") && !urlBase.endsWith("/api/")) {
            urlBase = urlBase + "/api";
        }
        // Guarantees a trailing slash so relative paths such as "orders" append directly.
        this.http = new JsonHttpClient(urlBase.endsWith("/") ? urlBase : urlBase + "/", headers);
    }

    @Override
    public StorePlatform platform() { return StorePlatform.PRESTASHOP; }

    @Override
    public boolean isReady() {
        // GET /api/?output_format=JSON debe responder 200
        Map<String, String> params = new HashMap<>();
        params.put("output_format", "JSON");
        // The empty path targets the API root itself. output_format=JSON is requested because the
        // response is handled as JSON.
        http.get("", params);
        return http.getLastStatusCode() == 200;
    }

    /**
     * Crear productos no está implementado: PrestaShop requiere payload XML.
     * Solo registra una advertencia.
     */
    @Override
    public String publishProduct(RemoteProduct product) {
        logger.warning("PrestaShop crearProducto requiere payload XML (no implementado en JSON).");
        return null;
    }

    @Override
    public void updateProduct(String id, RemoteProduct product) {
        logger.warning("PrestaShop actualizarProducto requiere XML.");
    }

    /**
     * Actualizar precio y stock no está implementado (requiere XML en stock_availables).
     * Solo registra una advertencia.
     */
    @Override
    public void updateStock(String id, double precio, int existencia) {
        logger.warning("PrestaShop actualizarPrecioExistencia requiere XML (stock_availables).");
    }

    @Override
    public void updateVariantStock(String idP, String idV, double precio, int existencia) {
        logger.warning("PrestaShop variante requiere XML.");
    }

    /**
     * Elimina un producto por ID.
     * DELETE /api/products/{id}
     */
    @Override
    public boolean deleteProduct(String id) {
        // Only exactly 200 counts as a successful delete. The id is placed in the path without URL
        // encoding.
        http.delete("products/" + id);
        return http.getLastStatusCode() == 200;
    }

    /**
     * Lista órdenes sin filtro de estado.
     * GET /api/orders?output_format=JSON&display=full
     * Respuesta: {"orders": [{...}]}
     */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> pedidos = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        params.put("output_format", "JSON");
        // display=full asks for every field of each order, which the mapping below reads.
        params.put("display", "full");

        JsonObject resp = asObject(http.get("orders", params));
        if (resp == null || !resp.has("orders")) return pedidos;

        for (JsonElement elem : resp.getAsJsonArray("orders")) {
            JsonObject ped = elem.getAsJsonObject();

            // current_state is kept as the raw state ID in estadoRemoto. No internal estado is
            // set, no lines are added, and status is not applied.
            RemoteOrder remoto = new RemoteOrder()
                .setIdRemoto(        getString(ped, "id"))
                .setTotal(      getFloat(ped, "total_paid"))
                .setCostoEnvio( getFloat(ped, "total_shipping"))
                .setEstadoRemoto(getString(ped, "current_state")); // ID de estado

            // Sin líneas de pedido
            pedidos.add(remoto);
        }
        return pedidos;
    }

    /**
     * Actualizar el estado de una orden no está implementado (requiere XML en order_history).
     * Solo registra una advertencia y devuelve false.
     */
    @Override
    public boolean updateOrderState(String idPedido, RemoteOrderStatus status) {
        logger.warning("PrestaShop actualizarEstadoPedido requiere XML (order_history).");
        return false;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null; // no implementado
    }
}
