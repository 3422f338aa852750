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
 * Magento 2 REST API adapter.
 *
 * AUTH:
 *   Header: Authorization: Bearer <token>
 *
 * Endpoints (REST v1):
 *   GET    /rest/V1/store/storeConfigs          → verificación de conexión
 *   POST   /rest/V1/products                    → crear producto
 *   PUT    /rest/V1/products/{sku}              → actualizar producto / precio y stock
 *   DELETE /rest/V1/products/{sku}              → eliminar producto
 *   GET    /rest/V1/orders?searchCriteria...    → listar pedidos
 *   POST   /rest/V1/orders                      → actualizar estado de pedido
 */
public final class MagentoClient extends JsonHelper implements StoreGateway {

    private final JsonHttpClient http;

    public MagentoClient(StoreConfig config) {
        Map<String, String> extraHeaders = new HashMap<>();
        // The token is sent as a Bearer header on every request. An empty token still produces the
        // header "Bearer ".
        extraHeaders.put("Authorization", "Bearer " + config.authToken());

        // url = URL base de la tienda Magento
        String urlBase = config.url() + "/rest/V1/";

        // Expects config.url() without a trailing slash, otherwise the path gets a double slash
        // before "rest".
        this.http = new JsonHttpClient(urlBase, extraHeaders);
    }

    @Override
    public StorePlatform platform() { return StorePlatform.MAGENTO; }

    @Override
    public boolean isReady() {
        // GET /rest/V1/store/storeConfigs debe responder 200
        http.get("store/storeConfigs", null);
        // Only exactly 200 counts as a working connection. The status comes from the client's last
        // response.
        return http.getLastStatusCode() == 200;
    }

    /**
     * Crea un producto simple en Magento por cada variante.
     *
     * POST /rest/V1/products
     * Respuesta: {"id": 123, "sku": "ABC", ...}
     */
    @Override
    public String publishProduct(RemoteProduct product) {
        // Un producto simple por variante
        String primerRemoteId = null;

        // One POST is made per variant. A product with no variants creates nothing and returns
        // null.
        for (RemoteVariant variante : product.getVariantes()) {
            JsonObject body = buildProductPayload(product, variante);
            JsonObject resp = asObject(http.post("products", body));

            if (resp != null) {
                // El sku devuelto se guarda como id remoto de la variante
                variante.setIdRemoto(getString(resp, "sku"));
                // Only the first successful reply sets the return value, preferring "sku" (stock,
                // update and delete address the product by sku) and falling back to "id" when sku
                // is empty. A failed (null) reply is skipped without stopping the remaining variants.
                if (primerRemoteId == null) {
                    primerRemoteId = getString(resp, "sku").isEmpty()
                        ? getString(resp, "id")
                        : getString(resp, "sku");
                }
            }
        }
        return primerRemoteId;
    }

    /**
     * Actualiza el producto usando el SKU de su primera variante.
     * PUT /rest/V1/products/{sku}
     */
    @Override
    public void updateProduct(String ignoredId, RemoteProduct product) {
        // Without a first variant nothing is sent. The product is addressed by that variant's SKU,
        // and the id parameter is never read.
        RemoteVariant v = product.getPrimeraVariante();
        if (v == null) return;

        JsonObject body = buildProductPayload(product, v);
        // The SKU is URL-encoded because it forms a path segment; "A/B" would otherwise add a
        // segment.
        http.put("products/" + JsonHttpClient.urlEncode(v.getSkuVariante()), body);
    }

    /**
     * Actualiza precio y stock del producto.
     * PUT /rest/V1/products/{sku}
     * Body: {"product": {"sku": S, "price": X, "extension_attributes": {"stock_item": {"qty": N, "is_in_stock": B}}}}
     */
    @Override
    public void updateStock(String sku, double precio, int existencia) {
        JsonObject prod = new JsonObject();
        prod.addProperty("sku", sku);
        prod.addProperty("price", (float) precio);

        JsonObject stockItem = new JsonObject();
        stockItem.addProperty("qty", Math.max(existencia, 0));
        // is_in_stock uses the raw value: 0 or any negative gives false, while qty is clamped to
        // 0.
        stockItem.addProperty("is_in_stock", existencia > 0);

        JsonObject ext = new JsonObject();
        ext.add("stock_item", stockItem);
        prod.add("extension_attributes", ext);

        JsonObject body = new JsonObject();
        body.add("product", prod);

        http.put("products/" + JsonHttpClient.urlEncode(sku), body);
    }

    @Override
    public void updateVariantStock(String idPrincipal, String skuVariante, double precio, int existencia) {
        // Cada variante es un producto simple con su propio SKU.
        // idPrincipal no se usa
        updateStock(skuVariante, precio, existencia);
    }

    /**
     * Elimina un producto por SKU.
     * DELETE /rest/V1/products/{sku}
     */
    @Override
    public boolean deleteProduct(String sku) {
        http.delete("products/" + JsonHttpClient.urlEncode(sku));
        return http.getLastStatusCode() == 200;
    }

    /**
     * Consulta hasta 50 órdenes en Magento, sin filtro de estado.
     * GET /rest/V1/orders?searchCriteria[pageSize]=50
     * Respuesta: {"items": [{...}], "total_count": N}
     */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> pedidos = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        // Only one page of up to 50 orders is fetched, and the status filter is not applied.
        params.put("searchCriteria[pageSize]", "50");

        JsonObject resp = asObject(http.get("orders", params));
        if (resp == null || !resp.has("items")) return pedidos;

        for (JsonElement elem : resp.getAsJsonArray("items")) {
            JsonObject ped = elem.getAsJsonObject();

            RemoteOrder remoto = new RemoteOrder()
                .setIdRemoto(        getString(ped, "entity_id"))
                .setTotal(      getFloat(ped, "grand_total"))
                .setCostoEnvio( getFloat(ped, "shipping_amount"))
                .setEstadoRemoto(getString(ped, "status"))
                .setTelefono(           getString(ped, "customer_email"))
                .setRecibe(             (getString(ped, "customer_firstname") + " " + getString(ped, "customer_lastname")).trim());

            // Orders without an "items" array yield an order with no lines.
            JsonArray lineas = ped.has("items") ? ped.getAsJsonArray("items") : new JsonArray();
            for (JsonElement lineaEl : lineas) {
                JsonObject linea = lineaEl.getAsJsonObject();
                // qty_ordered is truncated to int, so 1.5 becomes 1.
                remoto.addLinea(new RemoteOrderItem(getString(linea, "sku"), getString(linea, "name"), (int) getFloat(linea, "qty_ordered"), getFloat(linea, "price")));
            }
            pedidos.add(remoto);
        }
        return pedidos;
    }

    /**
     * Actualiza el estado de una orden en Magento.
     * POST /rest/V1/orders con {"entity": {"entity_id": ..., "status": ...}}
     */
    @Override
    public boolean updateOrderState(String idPedido, RemoteOrderStatus status) {
        // COMPLETADO maps to "complete" and CANCELADO to "canceled". Every other status maps to
        // "processing".
        String nuevoEstado =
            status == RemoteOrderStatus.COMPLETADO ? "complete"
            : status == RemoteOrderStatus.CANCELADO ? "canceled"
            : "processing";

        JsonObject entity = new JsonObject();
        entity.addProperty("entity_id", idPedido);
        entity.addProperty("status", nuevoEstado);

        JsonObject body = new JsonObject();
        body.add("entity", entity);

        // A non-null response counts as success. The status code is not checked.
        return http.post("orders", body) != null;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null; // no implementado
    }

    // ── helpers

    /**
     * Construye el payload de creación/actualización de producto simple en Magento 2.
     * Estructura: {"product": {...}}
     */
    private static JsonObject buildProductPayload(RemoteProduct product, RemoteVariant variante) {
        JsonObject prod = new JsonObject();
        prod.addProperty("sku",              variante.getSkuVariante());
        // Variable products get "Name - Option" as the name, e.g. "Camisa - M". Otherwise the
        // plain product name is used.
        prod.addProperty("name",             product.isVariable()
            ? product.getNombre() + " - " + variante.getOpcionAtributo()
            : product.getNombre());
        prod.addProperty("price",            variante.getPrecio());
        prod.addProperty("status",           1);
        prod.addProperty("type_id",          "simple");
        prod.addProperty("attribute_set_id", 4);
        prod.addProperty("visibility",       4);

        // Stock como extensión de atributos de Magento 2
        JsonObject stockItem = new JsonObject();
        // qty is clamped to 0 while is_in_stock reads the raw value, so negative stock is sent as
        // qty 0, not in stock.
        stockItem.addProperty("qty",         Math.max(variante.getExistencia(), 0));
        stockItem.addProperty("is_in_stock", variante.getExistencia() > 0);

        JsonObject ext = new JsonObject();
        ext.add("stock_item", stockItem);
        prod.add("extension_attributes", ext);

        JsonObject body = new JsonObject();
        body.add("product", prod);
        return body;
    }
}
