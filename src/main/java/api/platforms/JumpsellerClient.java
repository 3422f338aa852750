package api.platforms;

import api.http.JsonHttpClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderItem;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jumpseller REST API adapter.
 *
 * AUTH:
 *   Todos los requests incluyen parámetros de query:
 *     ?login=<login>&authtoken=<token>
 *   NO se usan headers Authorization.
 *
 * Endpoints (v1):
 *   GET    /store/info.json                      → verificación de credenciales
 *   POST   /products.json                        → crear producto
 *   PUT    /products/{id}.json                   → actualizar producto / precio y stock
 *   PUT    /products/{id}/variants/{id}.json     → precio y stock de una variante
 *   DELETE /products/{id}.json                   → eliminar producto
 *   GET    /orders.json                          → listar pedidos
 *   PUT    /orders/{id}.json                     → actualizar estado de pedido
 */
public final class JumpsellerClient extends JsonHelper implements StoreGateway {

    private final JsonHttpClient client;
    private final String login;
    private final String authToken;

    public JumpsellerClient(StoreConfig config) {
        // The base URL ends with a slash, so relative paths such as "products.json" are appended
        // directly. No extra headers are sent because the credentials travel as query parameters.
        this.client = new JsonHttpClient(config.apiUrl("https://api.jumpseller.com/v1/"), new HashMap<>());
        // Si el login o el token están vacíos se usan authKey / authSecret
        this.login     = !config.username().isEmpty()  ? config.username()  : config.authKey();
        this.authToken = !config.authToken().isEmpty() ? config.authToken() : config.authSecret();
    }

    /** Parámetros de autenticación de Jumpseller. */
    private Map<String, String> authParams() {
        // A new map is built on every call, so nothing one request adds to it carries into the
        // next.
        Map<String, String> p = new HashMap<>();
        p.put("login",     login);
        p.put("authtoken", authToken);
        return p;
    }

    @Override
    public StorePlatform platform() { return StorePlatform.JUMPSELLER; }

    @Override
    public boolean isReady() {
        // GET store/info.json debe responder 200
        client.get("store/info.json", authParams());
        // The status is read from the client's last response, so no other request on this client
        // may run between these two lines. Only exactly 200 counts as valid.
        return client.getLastStatusCode() == 200;
    }

    /**
     * Crea un producto en Jumpseller.
     * POST /products.json?login=...&authtoken=...
     * Body: {"product": {...}}
     * Respuesta: {"product": {"id": 123, ...}}
     */
    @Override
    public String publishProduct(RemoteProduct product) {
        // With no first variant, the product is created with price 0 and without stock fields.
        RemoteVariant v = product.getPrimeraVariante();
        JsonObject prod = new JsonObject();
        prod.addProperty("name",        product.getNombre());
        prod.addProperty("description", product.getDescripcion());
        prod.addProperty("price",       v != null ? v.getPrecio() : 0f);
        prod.addProperty("sku",         product.getSku());
        prod.addProperty("status",      "available");
        // The stock fields are sent only when the variant manages stock. Otherwise they are
        // omitted entirely.
        if (v != null && v.isManejaStock()) {
            prod.addProperty("stock",           v.getExistencia());
            prod.addProperty("stock_unlimited", false);
        }

        JsonObject body = new JsonObject();
        body.add("product", prod);

        // Las credenciales van como query params (?login=&authtoken=)
        JsonObject resp    = asObject(client.post("products.json" + queryString(), body));
        JsonObject remoto  = resp == null ? null : asObject(resp.get("product"));
        return remoto == null ? null : getString(remoto, "id");
    }

    /**
     * Actualiza nombre y descripción del producto.
     * PUT /products/{id}.json?login=...&authtoken=...
     */
    @Override
    public void updateProduct(String idTienda, RemoteProduct product) {
        JsonObject prod = new JsonObject();
        prod.addProperty("name",        product.getNombre());
        prod.addProperty("description", product.getDescripcion());

        JsonObject body = new JsonObject();
        body.add("product", prod);

        client.put("products/" + idTienda + ".json" + queryString(), body);
    }

    /**
     * Actualiza precio y stock al producto raíz.
     * PUT /products/{id}.json?login=...&authtoken=...
     */
    @Override
    public void updateStock(String idTienda, double precio, int existencia) {
        JsonObject prod = new JsonObject();
        // The double is narrowed to float, which can round prices with many significant digits.
        prod.addProperty("price", (float) precio);
        // Negative stock is clamped, so existencia -3 is sent as 0.
        prod.addProperty("stock", Math.max(existencia, 0));

        JsonObject body = new JsonObject();
        body.add("product", prod);

        client.put("products/" + idTienda + ".json" + queryString(), body);
    }

    /**
     * Actualiza precio y stock a una variante específica.
     * PUT /products/{id}/variants/{variantId}.json?login=...&authtoken=...
     */
    @Override
    public void updateVariantStock(String idPrincipal, String idVariante, double precio, int existencia) {
        JsonObject variant = new JsonObject();
        variant.addProperty("price", (float) precio);
        variant.addProperty("stock", Math.max(existencia, 0));

        JsonObject body = new JsonObject();
        body.add("variant", variant);

        client.put("products/" + idPrincipal + "/variants/" + idVariante + ".json" + queryString(), body);
    }

    /**
     * Elimina un producto en Jumpseller.
     * DELETE /products/{id}.json?login=...&authtoken=...
     */
    @Override
    public boolean deleteProduct(String idTienda) {
        client.delete("products/" + idTienda + ".json" + queryString());
        return client.getLastStatusCode() == 200;
    }

    /**
     * Lista los pedidos de la tienda con el estado pedido (el mismo mapeo que updateOrderState).
     * GET /orders.json?login=...&authtoken=...
     */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> pedidos = new ArrayList<>();
        JsonArray pedArray = asArray(client.get("orders.json", authParams()));
        String estado =
            status == RemoteOrderStatus.COMPLETADO ? "Paid"
            : status == RemoteOrderStatus.CANCELADO ? "Canceled"
            : "Pending Payment";

        // Each element is expected to be {"order": {...}}. Wrappers without an order object, or
        // whose status is not the requested one, are skipped.
        for (JsonElement elem : pedArray) {
            JsonObject wrapper = elem.getAsJsonObject();
            JsonObject ped = asObject(wrapper.get("order"));
            if (ped == null || !estado.equalsIgnoreCase(getString(ped, "status"))) continue;

            RemoteOrder remoto = new RemoteOrder()
                .setIdRemoto(        getString(ped, "id"))
                .setTotal(      getFloat(ped, "total"))
                .setCostoEnvio( getFloat(ped, "shipping_price"))
                .setEstadoRemoto(getString(ped, "status"))
                .setRecibe(             getString(ped, "customer_name"));

            if (ped.has("products")) {
                for (JsonElement lineaEl : asArray(ped.get("products"))) {
                    JsonObject linea = lineaEl.getAsJsonObject();
                    // The quantity is read as a float and truncated, so "qty": 2.7 becomes 2.
                    remoto.addLinea(new RemoteOrderItem(getString(linea, "sku"), getString(linea, "name"), (int) getFloat(linea, "qty"), getFloat(linea, "price")));
                }
            }
            pedidos.add(remoto);
        }
        return pedidos;
    }

    /**
     * Actualiza el estado de una orden en Jumpseller.
     * PUT /orders/{id}.json?login=...&authtoken=...
     */
    @Override
    public boolean updateOrderState(String id, RemoteOrderStatus status) {
        // COMPLETADO maps to "Paid" and CANCELADO to "Canceled". Every other status, including
        // null, maps to "Pending Payment".
        String estado =
            status == RemoteOrderStatus.COMPLETADO ? "Paid"
            : status == RemoteOrderStatus.CANCELADO ? "Canceled"
            : "Pending Payment";

        JsonObject orden = new JsonObject();
        orden.addProperty("status", estado);

        JsonObject body = new JsonObject();
        body.add("order", orden);

        // Success means put() returned a non-null object. The status code is not checked.
        return client.put("orders/" + id + ".json" + queryString(), body) != null;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null; // no implementado
    }

    /**
     * Construye el query string de autenticación de Jumpseller.
     * Siempre lleva login y authtoken como parámetros.
     */
    private String queryString() {
        // Both values are URL-encoded, so a '&' or '=' inside a credential cannot split the query
        // string.
        return "?login="      + JsonHttpClient.urlEncode(login)
             + "&authtoken=" + JsonHttpClient.urlEncode(authToken);
    }
}
