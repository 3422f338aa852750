/*
 * Adapts the store gateway contract to BigCommerce's REST API through one JsonHttpClient
 * authenticated with an X-Auth-Token header. The store check and the order calls use v2 paths,
 * which return bare objects or arrays. Catalog writes use v3 paths, which wrap the created record
 * in a "data" object that unwrapData extracts. Publishing creates the product first and then posts
 * each variant under the returned id. Listing orders makes one request for the order list plus one
 * more per order for its line items.
 */
package api.platforms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import api.http.JsonHttpClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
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
 * Adaptador BigCommerce.
 *
 * <p>
 * Usa endpoints v2 para la tienda y los pedidos, y v3 para el catálogo de productos.
 * </p>
 */
public final class BigCommerceStoreApi extends JsonHelper implements StoreGateway {

    /**
     * Carries both the auth header and the base URL. All endpoint strings below are relative to
     * it.
     */
    private final JsonHttpClient client;

    public BigCommerceStoreApi(StoreConfig config) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", config.authToken());
        // An explicit URL from the configuration wins. Otherwise the hosted API path is built from
        // the store id.
        String baseUrl = !config.url().isEmpty()
                ? config.url()
                : "https://api.bigcommerce.com/stores/" + config.storeId();
        // The trailing slash makes "v2/..." and "v3/..." resolve under the store path.
        // JsonHttpClient does not add another slash because the URL already ends in "/".
        client = new JsonHttpClient(baseUrl + "/", headers);
    }

    @Override
    public StorePlatform platform() {
        return StorePlatform.BIGCOMMERCE;
    }

    @Override
    public boolean isReady() {
        // The body is discarded and only an exact 200 counts as ready. A network failure (status
        // 0) or an auth error such as 401 gives false.
        client.get("v2/store", null);
        return client.getLastStatusCode() == 200;
    }

    /**
     * Returns null when the call failed (null element), when the response is not an object, or
     * when "data" is missing or not an object, so callers need only one null check.
     */
    private static JsonObject unwrapData(JsonElement element) {
        JsonObject object = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        return object == null || !object.has("data") || !object.get("data").isJsonObject()
                ? null
                : object.getAsJsonObject("data");
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        JsonObject body = new JsonObject();
        body.addProperty("name", product.getNombre());
        body.addProperty("type", "physical");
        body.addProperty("sku", product.getSku());
        body.addProperty("description", product.getDescripcion());
        RemoteVariant variant = product.getPrimeraVariante();
        // Without a first variant the price defaults to 0.
        body.addProperty("price", variant != null ? variant.getPrecio() : 0f);
        if (variant != null && variant.isManejaStock()) {
            body.addProperty("inventory_level", variant.getExistencia());
            // Variable products track inventory per variant, all others per product.
            body.addProperty("inventory_tracking", product.isVariable() ? "variant" : "product");
        }
        // When a category id is set but is not numeric, parsing fails and an empty categories
        // array is still sent.
        if (!product.getIdCategoriaRemoto().isEmpty()) {
            JsonArray categories = new JsonArray();
            try {
                categories.add(Integer.parseInt(product.getIdCategoriaRemoto()));
            } catch (NumberFormatException ignore) {
                // Non-numeric category id; the list is sent empty.
            }
            body.add("categories", categories);
        }
        if (!product.getUrlImagen().isEmpty()) {
            JsonArray images = new JsonArray();
            JsonObject image = new JsonObject();
            image.addProperty("image_url", product.getUrlImagen());
            image.addProperty("is_thumbnail", Boolean.TRUE);
            images.add(image);
            body.add("images", images);
        }
        // Null here means the create call failed or returned no "data". The method then returns
        // null and posts no variants.
        JsonObject created = unwrapData(client.post("v3/catalog/products", body));
        if (created == null) {
            return null;
        }
        // A numeric id comes back as its text, for example 123 gives "123".
        String id = getString(created, "id");
        if (product.isVariable()) {
            // Each variant is posted on its own. A failed post is skipped without stopping the
            // rest, its remote id stays unset, and the product id is still returned.
            for (RemoteVariant item : product.getVariantes()) {
                JsonObject variantBody = new JsonObject();
                variantBody.addProperty("sku", item.getSkuVariante());
                variantBody.addProperty("price", item.getPrecio());
                if (item.isManejaStock()) {
                    variantBody.addProperty("inventory_level", item.getExistencia());
                }
                JsonObject returned = unwrapData(client.post("v3/catalog/products/" + id + "/variants", variantBody));
                if (returned != null) {
                    item.setIdRemoto(getString(returned, "id"));
                }
            }
        }
        return id;
    }

    @Override
    public void updateProduct(String id, RemoteProduct product) {
        // Sends only name and description, leaving price, stock and SKU untouched. The response is
        // discarded, so a failure shows only in the log.
        JsonObject body = new JsonObject();
        body.addProperty("name", product.getNombre());
        body.addProperty("description", product.getDescripcion());
        client.put("v3/catalog/products/" + id, body);
    }

    /**
     * Actualiza existencia y precio del producto principal.
     *
     * @param id     Identificador remoto.
     * @param precio Precio nuevo del ítem.
     * @param stock  Existencia sincronizada.
     */
    @Override
    public void updateStock(String id, double precio, int stock) {
        JsonObject body = new JsonObject();
        body.addProperty("price", (float) precio);
        // Negative stock is clamped, so -3 is sent as 0. The price is narrowed to float before
        // sending.
        body.addProperty("inventory_level", Math.max(stock, 0));
        client.put("v3/catalog/products/" + id, body);
    }

    @Override
    public void updateVariantStock(String idProducto, String idVariante, double precio, int stock) {
        // Same clamped price and inventory body as updateStock, sent to the variant path under the
        // product.
        JsonObject body = new JsonObject();
        body.addProperty("price", (float) precio);
        body.addProperty("inventory_level", Math.max(stock, 0));
        client.put("v3/catalog/products/" + idProducto + "/variants/" + idVariante, body);
    }

    /**
     * Elimina un producto mediante el endpoint v3 de catálogo.
     */
    @Override
    public boolean deleteProduct(String id) {
        // Success is read from the recorded status: 200 and 204 count, and any other code, or 0
        // when no response arrived, gives false.
        client.delete("v3/catalog/products/" + id);
        return client.getLastStatusCode() == 200 || client.getLastStatusCode() == 204;
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> orders = new ArrayList<>();
        // A null status falls through to code 11, like any status not listed.
        Map<String, String> query = new HashMap<>();
        // The same status_id codes updateOrderState sends.
        query.put("status_id", String.valueOf(status == RemoteOrderStatus.COMPLETADO ? 10
                : status == RemoteOrderStatus.CANCELADO ? 5
                : status == RemoteOrderStatus.REEMBOLSADO ? 4 : 11));
        // A failed call returns null, and asArray turns it into an empty array, so the method
        // returns an empty list rather than null.
        JsonElement response = client.get("v2/orders", query);
        for (JsonElement element : asArray(response)) {
            JsonObject orderJson = element.getAsJsonObject();
            String id = getString(orderJson, "id");
            // Amounts come from the tax-inclusive fields. A missing billing_address gives an empty
            // recipient because asObject returns null and getString then returns "".
            RemoteOrder order = new RemoteOrder()
                    .setIdRemoto(id)
                    .setTotal(getFloat(orderJson, "total_inc_tax"))
                    .setCostoEnvio(getFloat(orderJson, "shipping_cost_inc_tax"))
                    .setEstadoRemoto(getString(orderJson, "status"))
                    .setComentario(getString(orderJson, "customer_message"))
                    .setRecibe(getString(asObject(orderJson.get("billing_address")), "first_name").trim());
            // One extra request per order. If it fails, the order is still added, just with no
            // lines.
            JsonArray products = asArray(client.get("v2/orders/" + id + "/products", null));
            for (JsonElement productElement : products) {
                JsonObject productJson = productElement.getAsJsonObject();
                // Quantity is read as a float and truncated, so 2.0 becomes 2.
                order.addLinea(new RemoteOrderItem(
                        getString(productJson, "sku"),
                        getString(productJson, "name"),
                        (int) getFloat(productJson, "quantity"),
                        getFloat(productJson, "price_inc_tax")));
            }
            orders.add(order);
        }
        return orders;
    }

    /**
     * Actualiza pedidos con `status_id` mediante el endpoint v2.
     */
    @Override
    public boolean updateOrderState(String id, RemoteOrderStatus status) {
        // COMPLETADO maps to 10, CANCELADO to 5 and REEMBOLSADO to 4 (Refunded). Any other value,
        // including null, maps to 11.
        int code = status == RemoteOrderStatus.COMPLETADO
                ? 10
                : status == RemoteOrderStatus.CANCELADO ? 5
                : status == RemoteOrderStatus.REEMBOLSADO ? 4 : 11;
        JsonObject body = new JsonObject();
        body.addProperty("status_id", code);
        // True only when the PUT got a 2xx response, including one with a blank body.
        return client.put("v2/orders/" + id, body) != null;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }
}
