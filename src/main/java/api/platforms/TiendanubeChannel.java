/*
 * Publishes local products to a Tiendanube store and syncs its orders, using one JSON client whose
 * base URL includes the store id. publishProduct sends the product, its optional attribute, every
 * variant and an optional image in a single POST, then links remote variant ids back to local
 * variants by SKU. updateStock first reads the product to find its first variant, then delegates
 * to updateVariantStock, which writes price and stock. listOrders can filter by payment_status,
 * maps each order's payment status to RemoteOrderStatus and copies contact, address and lines;
 * updateOrderState drives the order through cancel, close or open.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiendanube (Nuvemshop) Orders / Products / Store API v1.
 *
 * <p>Reglas específicas de Tiendanube:
 * <ul>
 *   <li>URL base custom con el id de tienda embebido y cabecera {@code Authentication: bearer}.</li>
 *   <li>Nombres y descripciones de producto son mapas {@code {"es": "..."}}.</li>
 *   <li>Ciclo de pedido: cancel / close / open sobre {@code orders/{id}/<acción>}.</li>
 * </ul>
 */
public final class TiendanubeChannel extends JsonHelper implements StoreGateway {

    /**
     * Shared by every call; isReady and deleteProduct read its last status code, which must belong
     * to the request just made.
     */
    private final JsonHttpClient client;

    public TiendanubeChannel(StoreConfig cfg) {
        Map<String, String> headers = new HashMap<>();
        // This API reads the token from an "Authentication" header with a lowercase "bearer"
        // scheme, not from Authorization.
        headers.put("Authentication", "bearer " + cfg.authToken());
        headers.put("User-Agent", "StoreSync Client (support@storesync.example)");
        // A configured URL replaces the default entirely; otherwise the store id is appended to
        // the API root.
        String base = cfg.url().isEmpty() ? "https://api.tiendanube.com/v1/" + cfg.storeId() : cfg.url();
        // The trailing slash lets relative paths such as "products" resolve under the store's base
        // path.
        this.client = new JsonHttpClient(base + "/", headers);
    }

    @Override public StorePlatform platform() { return StorePlatform.TIENDANUBE; }

    @Override
    public boolean isReady() {
        // Only the status code matters; the store data returned is discarded.
        client.get("store", null);
        return client.getLastStatusCode() == 200;
    }

    /** Envuelve un texto en el formato idioma que usa la API: {@code {"es": "texto"}}. */
    private static JsonObject localized(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("es", text);
        return o;
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        JsonObject producto = new JsonObject();
        // Name and description are sent as language maps with a single "es" entry.
        producto.add("name", localized(product.getNombre()));
        producto.add("description", localized(product.getDescripcion()));

        // Con atributo de variación, el nombre del atributo también es un mapa de idioma.
        if (product.isVariable()) {
            JsonArray attrs = new JsonArray();
            // Only one attribute is declared, so each variant below carries exactly one value for
            // it.
            attrs.add(localized(product.getNombreAtributo()));
            producto.add("attributes", attrs);
        }

        // Las variantes viajan en el mismo POST del producto.
        JsonArray variants = new JsonArray();
        for (RemoteVariant v : product.getVariantes()) {
            JsonObject variant = new JsonObject();
            // Price travels as a string: 199.5 is sent as "199.5".
            variant.addProperty("price", String.valueOf(v.getPrecio()));
            variant.addProperty("sku", v.getSkuVariante());
            // Stock is sent only for variants that manage stock; the others go out without a stock
            // field.
            if (v.isManejaStock()) variant.addProperty("stock", v.getExistencia());
            if (product.isVariable()) {
                JsonArray val = new JsonArray();
                // The option value of each variant is wrapped the same way as the attribute name,
                // keeping both in "es".
                val.add(localized(v.getOpcionAtributo()));
                variant.add("values", val);
            }
            variants.add(variant);
        }
        producto.add("variants", variants);

        // The image is attached by URL only when one is set; an empty URL sends no images array.
        if (!product.getUrlImagen().isEmpty()) {
            JsonArray images = new JsonArray();
            JsonObject img = new JsonObject();
            img.addProperty("src", product.getUrlImagen());
            images.add(img);
            producto.add("images", images);
        }

        JsonObject resp = asObject(client.post("products", producto));
        // Null is returned only when the body is not a JSON object; a response without variants
        // still returns its id.
        if (resp == null) return null;

        // Vincula cada variante local con la `id` remota, casando por `sku` (clave común).
        if (resp.has("variants")) {
            for (JsonElement ve : resp.getAsJsonArray("variants")) {
                JsonObject rv = ve.getAsJsonObject();
                String rvSku = getString(rv, "sku");
                for (RemoteVariant v : product.getVariantes()) {
                    // The inner loop does not stop at the first match, so local variants sharing
                    // one SKU all get the same remote id; remote variants with no local SKU match
                    // are skipped.
                    if (v.getSkuVariante().equals(rvSku)) v.setIdRemoto(getString(rv, "id"));
                }
            }
        }
        return getString(resp, "id");
    }

    @Override
    public void updateProduct(String productId, RemoteProduct product) {
        JsonObject producto = new JsonObject();
        producto.add("name", localized(product.getNombre()));
        producto.add("description", localized(product.getDescripcion()));
        // Only name and description are replaced; variants, prices and stock are left as they are.
        client.put("products/" + productId, producto);
    }

    /** Actualiza la primera variante remota del producto. */
    @Override
    public void updateStock(String productId, double precio, int existencia) {
        // The product is read back to learn its variant ids, since this method receives only the
        // product id.
        JsonObject remote = asObject(client.get("products/" + productId, null));
        if (remote == null || !remote.has("variants")) return;
        JsonArray variantes = remote.getAsJsonArray("variants");
        // A product with no variants, or a failed read, results in no update at all.
        if (variantes.size() <= 0) return;
        // Always the first variant the API lists, so for variable products the other variants are
        // not touched.
        updateVariantStock(productId, getString(variantes.get(0).getAsJsonObject(), "id"), precio, existencia);
    }

    @Override
    public void updateVariantStock(String productId, String variantId, double precio, int existencia) {
        JsonObject update = new JsonObject();
        // Casting to float before formatting yields short text such as "19.99" for a double price
        // of 19.99.
        update.addProperty("price", String.valueOf((float) precio));
        // Negative stock is clamped, so -3 is sent as 0.
        update.addProperty("stock", Math.max(existencia, 0));
        client.put("products/" + productId + "/variants/" + variantId, update);
    }

    @Override
    public boolean deleteProduct(String productId) {
        // Success means this delete answered 200.
        client.delete("products/" + productId);
        return client.getLastStatusCode() == 200;
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus estado) {
        List<RemoteOrder> pedidos = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        // Mapeo simplificado a `payment_status`; los demás estados no se filtran.
        if (estado == RemoteOrderStatus.COMPLETADO) params.put("payment_status", "paid");
        else if (estado == RemoteOrderStatus.PENDIENTE || estado == RemoteOrderStatus.PROCESANDO) params.put("payment_status", "pending");

        JsonElement data = client.get("orders", params);
        for (JsonElement oe : asArray(data)) {
            JsonObject orden = oe.getAsJsonObject();
            RemoteOrder ped = new RemoteOrder()
                    .setIdRemoto(getString(orden, "id"))
                    .setTotal(getFloat(orden, "total"))
                    .setCostoEnvio(getFloat(orden, "shipping_cost_customer"))
                    .setEstadoRemoto(getString(orden, "status"));

            // Mapeo de `payment_status` remoto al enum estándar.
            RemoteOrderStatus estadoStd;
            String paymentStatus = getString(orden, "payment_status");
            // The null check is needed because a switch on a null String throws
            // NullPointerException.
            if (paymentStatus != null) {
                switch (paymentStatus) {
                    case "paid":     estadoStd = RemoteOrderStatus.COMPLETADO; break;
                    case "pending":  estadoStd = RemoteOrderStatus.PENDIENTE;  break;
                    // A voided payment counts as a cancelled order.
                    case "voided":   estadoStd = RemoteOrderStatus.CANCELADO;  break;
                    case "refunded": estadoStd = RemoteOrderStatus.REEMBOLSADO; break;
                    // Any payment status not listed, such as "authorized", becomes DESCONOCIDO.
                    default:         estadoStd = RemoteOrderStatus.DESCONOCIDO;
                }
            } else {
                estadoStd = RemoteOrderStatus.DESCONOCIDO;
            }
            ped.setEstado(estadoStd)
               .setComentario(getString(orden, "owner_note"))
               .setRecibe(getString(orden, "contact_name"))
               .setTelefono(getString(orden, "contact_phone"));

            JsonObject dir = asObject(orden.get("shipping_address"));
            // Street and number are joined with a space: "Av. Juárez" and "120" give "Av. Juárez
            // 120".
            if (dir != null) ped.setDireccion(getString(dir, "address") + " " + getString(dir, "number"));

            // Orders without a products array get no lines instead of failing.
            JsonArray items = orden.has("products") ? orden.getAsJsonArray("products") : new JsonArray();
            for (JsonElement pe : items) {
                JsonObject item = pe.getAsJsonObject();
                // The remote SKU is the line key as it is; quantity is truncated to int and price
                // kept as sent.
                ped.addLinea(new RemoteOrderItem(getString(item, "sku"), getString(item, "name"),
                        (int) getFloat(item, "quantity"), getFloat(item, "price")));
            }
            pedidos.add(ped);
        }
        return pedidos;
    }

    /** Ciclo fijo: cancel / close / open según el estado objetivo. */
    @Override
    public boolean updateOrderState(String orderId, RemoteOrderStatus estado) {
        // Each target state is a POST with an empty body; success means the client returned a
        // non-null result.
        if (estado == RemoteOrderStatus.CANCELADO) return client.post("orders/" + orderId + "/cancel", new JsonObject()) != null;
        // COMPLETADO closes the order.
        if (estado == RemoteOrderStatus.COMPLETADO) return client.post("orders/" + orderId + "/close", new JsonObject()) != null;
        // Any other target, including PENDIENTE and PROCESANDO, reopens the order.
        return client.post("orders/" + orderId + "/open", new JsonObject()) != null;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }
}
