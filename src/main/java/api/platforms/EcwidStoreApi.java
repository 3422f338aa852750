/*
 * Adapts the store gateway contract to Ecwid's v3 REST API through one JsonHttpClient that sends a
 * Bearer token. Product calls return bare objects, so results are read with asObject and need no
 * unwrapping. Orders come back in one object whose "items" array already holds each order's lines,
 * so listing needs a single request. Payment status drives both the query filter and the status
 * mapped onto each RemoteOrder.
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
 * Adaptador Ecwid.
 */
public final class EcwidStoreApi extends JsonHelper implements StoreGateway {

    private final JsonHttpClient client;

    public EcwidStoreApi(StoreConfig config) {
        Map<String, String> headers = new HashMap<>();
        // Every request carries the token as a Bearer Authorization header.
        headers.put("Authorization", "Bearer " + config.authToken());
        // An explicit URL from the configuration wins. Otherwise the default API path is built
        // from the store id.
        String baseUrl = !config.url().isEmpty()
                ? config.url()
                : "https://app.ecwid.com/api/v3/" + config.storeId();
        client = new JsonHttpClient(baseUrl + "/", headers);
    }

    @Override
    public StorePlatform platform() {
        return StorePlatform.ECWID;
    }

    @Override
    public boolean isReady() {
        // The profile body is ignored and only an exact 200 counts as ready.
        client.get("profile", null);
        return client.getLastStatusCode() == 200;
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        RemoteVariant variant = product.getPrimeraVariante();
        JsonObject body = new JsonObject();
        body.addProperty("name", product.getNombre());
        body.addProperty("sku", product.getSku());
        body.addProperty("description", product.getDescripcion());
        // Without a first variant the price defaults to 0.
        body.addProperty("price", variant != null ? variant.getPrecio() : 0f);
        // Tracked stock sends an explicit quantity and turns unlimited off. Otherwise neither
        // field is sent.
        if (variant != null && variant.isManejaStock()) {
            body.addProperty("quantity", variant.getExistencia());
            body.addProperty("unlimited", Boolean.FALSE);
        }
        if (!product.getIdCategoriaRemoto().isEmpty()) {
            JsonArray categories = new JsonArray();
            // Unlike the BigCommerce adapter, categoryIds is added only after the id parses, so a
            // non-numeric id leaves the field out entirely.
            try {
                categories.add(Integer.parseInt(product.getIdCategoriaRemoto()));
                body.add("categoryIds", categories);
            } catch (NumberFormatException ignore) {
                // Category id not numeric; omit.
            }
        }
        if (!product.getUrlImagen().isEmpty()) {
            body.addProperty("imageUrl", product.getUrlImagen());
        }
        // Null when the request failed or returned a non-object. Otherwise the new product's "id"
        // is returned as text.
        JsonObject created = asObject(client.post("products", body));
        return created == null ? null : getString(created, "id");
    }

    @Override
    public void updateProduct(String id, RemoteProduct product) {
        // Sends only name and description, and the response is discarded.
        JsonObject body = new JsonObject();
        body.addProperty("name", product.getNombre());
        body.addProperty("description", product.getDescripcion());
        client.put("products/" + id, body);
    }

    /**
     * Actualiza precio y existencia del producto.
     */
    @Override
    public void updateStock(String id, double precio, int stock) {
        JsonObject body = new JsonObject();
        body.addProperty("price", (float) precio);
        // Negative stock is clamped, so -5 is sent as 0.
        body.addProperty("quantity", Math.max(stock, 0));
        client.put("products/" + id, body);
    }

    /**
     * Actualiza precio y existencia de una combinación del producto.
     */
    @Override
    public void updateVariantStock(String idProducto, String idVariante, double precio, int stock) {
        // Same clamped body as updateStock, sent to the combination path under the product.
        JsonObject body = new JsonObject();
        body.addProperty("price", (float) precio);
        body.addProperty("quantity", Math.max(stock, 0));
        client.put("products/" + idProducto + "/combinations/" + idVariante, body);
    }

    /**
     * Elimina el producto remoto.
     */
    @Override
    public boolean deleteProduct(String id) {
        client.delete("products/" + id);
        // Only 200 counts as success. A 204 or any other code returns false.
        return client.getLastStatusCode() == 200;
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> orders = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        // COMPLETADO filters to paid orders, and PENDIENTE and PROCESANDO both filter to awaiting
        // payment. Any other status, including null, leaves the map empty, so no query string is
        // added and no filter applies.
        if (status == RemoteOrderStatus.COMPLETADO) {
            query.put("paymentStatus", "PAID");
        } else if (status == RemoteOrderStatus.PENDIENTE || status == RemoteOrderStatus.PROCESANDO) {
            query.put("paymentStatus", "AWAITING_PAYMENT");
        }
        JsonObject response = asObject(client.get("orders", query));
        // A failed call, or a response without "items", yields an empty list.
        if (response == null || !response.has("items")) {
            return orders;
        }
        for (JsonElement element : response.getAsJsonArray("items")) {
            JsonObject orderJson = element.getAsJsonObject();
            // The order number is preferred as the remote id, falling back to the internal id when
            // it is empty.
            RemoteOrder order = new RemoteOrder()
                    .setIdRemoto(getString(orderJson, "orderNumber").isEmpty()
                            ? getString(orderJson, "id")
                            : getString(orderJson, "orderNumber"))
                    .setTotal(getFloat(orderJson, "total"))
                    .setEstadoRemoto(getString(orderJson, "paymentStatus"))
                    .setEstado(switch (getString(orderJson, "paymentStatus")) {
                        // The local state comes only from paymentStatus. An order set to
                        // PROCESANDO is sent as AWAITING_PAYMENT and reads back as PENDIENTE, and
                        // a missing field ("") maps to DESCONOCIDO.
                        case "PAID" -> RemoteOrderStatus.COMPLETADO;
                        case "AWAITING_PAYMENT" -> RemoteOrderStatus.PENDIENTE;
                        case "CANCELLED" -> RemoteOrderStatus.CANCELADO;
                        case "REFUNDED" -> RemoteOrderStatus.REEMBOLSADO;
                        default -> RemoteOrderStatus.DESCONOCIDO;
                    })
                    .setComentario(getString(orderJson, "orderComments"));
            // shippingPerson is optional. Without it, recipient, phone and address are not set.
            JsonObject shipping = asObject(orderJson.get("shippingPerson"));
            if (shipping != null) {
                order.setRecibe(getString(shipping, "name"));
                order.setTelefono(getString(shipping, "phone"));
                order.setDireccion(getString(shipping, "street"));
            }
            // Lines arrive inline with each order, so no per-order request is made. Quantity is
            // truncated from a float, so 3.0 becomes 3.
            if (orderJson.has("items")) {
                for (JsonElement itemElement : orderJson.getAsJsonArray("items")) {
                    JsonObject itemJson = itemElement.getAsJsonObject();
                    order.addLinea(new RemoteOrderItem(
                            getString(itemJson, "sku"),
                            getString(itemJson, "name"),
                            (int) getFloat(itemJson, "quantity"),
                            getFloat(itemJson, "price")));
                }
            }
            orders.add(order);
        }
        return orders;
    }

    @Override
    public boolean updateOrderState(String id, RemoteOrderStatus status) {
        JsonObject body = new JsonObject();
        // COMPLETADO is sent as PAID, CANCELADO as CANCELLED and REEMBOLSADO as REFUNDED. Every
        // other status, including null, is sent as AWAITING_PAYMENT.
        body.addProperty("paymentStatus", status == RemoteOrderStatus.COMPLETADO
                ? "PAID"
                : status == RemoteOrderStatus.CANCELADO ? "CANCELLED"
                : status == RemoteOrderStatus.REEMBOLSADO ? "REFUNDED" : "AWAITING_PAYMENT");
        // True only when the PUT got a 2xx response, including one with a blank body.
        return client.put("orders/" + id, body) != null;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }
}
