/*
 * Publishes local products to Square's catalog and reads Square orders back into the local order
 * model, using one JSON client authenticated with a bearer token and a version header.
 * publishProduct turns each variant into an ITEM_VARIATION with a temporary "#varN" id, creates
 * the item in one POST, then copies the returned variation ids onto the variants by position.
 * listOrders searches orders for the configured location, converts totals from cents and resolves
 * each line's catalog id back to a local SKU through skuDeVariacion. Prices go out multiplied by
 * 100 and totals come back divided by 100.
 */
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
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Square Online Catalog / Orders (API v2).
 *
 * <p>Reglas Square: precios en centavos (×100), moneda, autenticación Bearer + versión,
 * el {@code location_id} se envía en la búsqueda de pedidos, y el alta de catálogo envía un
 * {@code idempotency_key} + referencias {@code #var0..n} de las variaciones.
 */
public final class SquareOnlineChannel extends JsonHelper implements StoreGateway {

    /**
     * Shared by every call; isReady and deleteProduct read its last status code, so that status
     * must come from the request made just before.
     */
    private final JsonHttpClient client;
    /**
     * Taken from the store id and used only as the single entry of location_ids in the order
     * search.
     */
    private final String locationId;
    private final String currency;

    public SquareOnlineChannel(StoreConfig cfg) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + cfg.authToken());
        // An empty configured version falls back to the built-in default, so the header is always
        // sent.
        headers.put("Square-Version", cfg.apiVersion().isEmpty() ? "2024-10-17" : cfg.apiVersion());
        this.client = new JsonHttpClient(cfg.apiUrl("https://connect.squareup.com/v2/"), headers);
        this.locationId = cfg.storeId();
        // Fixed currency: every price_money built in publishProduct uses it, whatever the store
        // config says.
        this.currency = "MXN";
    }

    @Override public StorePlatform platform() { return StorePlatform.SQUARE_ONLINE; }

    @Override
    public boolean isReady() {
        // The response body is ignored; readiness means only that this request answered 200.
        client.get("locations", null);
        return client.getLastStatusCode() == 200;
    }

    /** Crea el ítem con sus variaciones y resuelve los ids en las variantes. Devuelve el id del ítem. */
    @Override
    public String publishProduct(RemoteProduct product) {
        // Filled in variant order, and that order is what later pairs the returned variation ids
        // with the local variants.
        JsonArray variations = new JsonArray();
        int idx = 0;
        for (RemoteVariant v : product.getVariantes()) {
            JsonObject priceMoney = new JsonObject();
            // Conversión a la unidad menor (centavos) usada por Square.
            priceMoney.addProperty("amount", Math.round(v.getPrecio() * 100.0));
            priceMoney.addProperty("currency", currency);

            JsonObject variationData = new JsonObject();
            // A non-variable product still needs one variation, named "Regular"; variable products
            // use the option value as the variation name.
            variationData.addProperty("name", product.isVariable() ? v.getOpcionAtributo() : "Regular");
            variationData.addProperty("sku", v.getSkuVariante());
            variationData.addProperty("pricing_type", "FIXED_PRICING");
            variationData.add("price_money", priceMoney);

            JsonObject variation = new JsonObject();
            variation.addProperty("type", "ITEM_VARIATION");
            // Post-increment makes the first temporary id "#var0", then "#var1", and so on.
            variation.addProperty("id", "#var" + idx++);
            variation.add("item_variation_data", variationData);
            variations.add(variation);
        }

        JsonObject itemData = new JsonObject();
        itemData.addProperty("name", product.getNombre());
        itemData.addProperty("description", product.getDescripcion());
        itemData.add("variations", variations);

        JsonObject object = new JsonObject();
        object.addProperty("type", "ITEM");
        // Temporary "#" ids only link objects inside this request; the response carries the real
        // ids.
        object.addProperty("id", "#item");
        object.add("item_data", itemData);

        JsonObject body = new JsonObject();
        // A new random key on every call, so two publishes of the same product are not taken as a
        // repeat of one request.
        body.addProperty("idempotency_key", UUID.randomUUID().toString());
        body.add("object", object);

        JsonObject resp = asObject(client.post("catalog/object", body));
        // Null tells the caller nothing was created, whether the body was not an object or had no
        // catalog_object.
        if (resp == null || !resp.has("catalog_object")) return null;

        JsonObject catalogObject = resp.getAsJsonObject("catalog_object");
        JsonObject itemGot = catalogObject.has("item_data") ? catalogObject.getAsJsonObject("item_data") : null;
        if (itemGot != null && itemGot.has("variations")) {
            JsonArray vars = itemGot.getAsJsonArray("variations");
            // Variation i of the response is paired with local variant i; the loop stops at the
            // shorter list, so extra entries on either side are left unpaired.
            for (int i = 0; i < vars.size() && i < product.getVariantes().size(); i++) {
                product.getVariantes().get(i).setIdRemoto(getString(vars.get(i).getAsJsonObject(), "id"));
            }
        }
        // The item's id is returned, not any variation id.
        return getString(catalogObject, "id");
    }

    @Override
    public void updateProduct(String productId, RemoteProduct product) {
        // Sin implementar.
    }

    @Override
    public void updateStock(String productId, double precio, int stock) {
        // Sin implementar.
    }

    @Override
    public void updateVariantStock(String productId, String variantId, double precio, int stock) {
        // Sin implementar.
    }

    @Override
    public boolean deleteProduct(String productId) {
        // Success is judged only by a 200 status on this delete.
        client.delete("catalog/object/" + productId);
        return client.getLastStatusCode() == 200;
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus estado) {
        List<RemoteOrder> pedidos = new ArrayList<>();
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        ids.add(locationId);
        body.add("location_ids", ids);

        JsonObject resp = asObject(client.post("orders/search", body));
        // A failed search or a response without orders yields an empty list rather than null.
        if (resp == null || !resp.has("orders")) return pedidos;
        for (JsonElement o : resp.getAsJsonArray("orders")) {
            JsonObject orden = o.getAsJsonObject();
            RemoteOrder ped = new RemoteOrder()
                    .setIdRemoto(getString(orden, "id"))
                    .setEstadoRemoto(getString(orden, "state"));
            JsonObject total = asObject(orden.get("total_money"));
            // Square reports cents, so an amount of 2550 becomes 25.5.
            if (total != null) ped.setTotal(getFloat(total, "amount") / 100f);
            if (orden.has("line_items")) {
                for (JsonElement lineEl : orden.getAsJsonArray("line_items")) {
                    JsonObject li = lineEl.getAsJsonObject();
                    // Quantity is read as a float and truncated to int, and the line price is
                    // always 0.
                    ped.addLinea(new RemoteOrderItem(skuDeVariacion(getString(li, "catalog_object_id")), getString(li, "name"),
                            (int) getFloat(li, "quantity"), 0f));
                }
            }
            pedidos.add(ped);
        }
        return pedidos;
    }

    @Override
    public boolean updateOrderState(String orderId, RemoteOrderStatus estado) {
        return false;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }

    /**
     * La linea trae el id de la variacion de Square (guardado en su presentacion al publicar): el
     * importador casa por el SKU "codigo-tipo" de esa presentacion.
     */
    private static String skuDeVariacion(String idVariacion) {
        // An empty id skips the database lookup; otherwise the presentation rows whose id_online
        // equals the Square variation id are fetched.
        ArrayList<String[]> filas = idVariacion.isEmpty() ? new ArrayList<>() : new ProductoPresentacion().findByColumn("id_online", idVariacion);
        // Without a matching row the Square id itself is used as the SKU.
        if (filas.isEmpty()) return idVariacion;
        ProductoPresentacion variacion = new ProductoPresentacion(filas.get(0));
        Producto producto = new Producto().buscarPorId(variacion.getIdProducto());
        // The tipo is trimmed, so barcode "750123" with tipo " PZA " gives "750123-PZA"; a missing
        // product falls back to the Square id.
        return producto == null ? idVariacion : producto.getCodigoBarras() + "-" + variacion.getTipo().trim();
    }
}
