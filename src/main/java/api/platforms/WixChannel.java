/*
 * Publishes local products to Wix Stores and imports Wix eCommerce orders through one JSON client
 * whose Authorization value is resolved once in the constructor, either from a refresh token or
 * from the static token. Products are sent wrapped in a "product" object with one price taken from
 * the first variant; updateStock sends only that price, and updateVariantStock routes through it.
 * listOrders posts an empty search, maps each order's paymentStatus to RemoteOrderStatus and turns
 * every line's catalog item id into a local product code through codigoDeProducto.
 */
package api.platforms;

import api.http.JsonHttpClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
import api.http.TokenRefresher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderItem;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;
import modelo.producto.Producto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Wix Ecommerce / Stores / Orders API.
 *
 * <p>Reglas específicas de Wix:
 * <ul>
 *   <li><b>Auth</b>: si el config trae {@link StoreConfig#refreshToken()}, el access-token se
 *       obtiene vía OAuth 2.0 ({@link TokenRefresher}); si no, se usa el token estático.</li>
 *   <li>Cuerpo envuelto en {@code product}.</li>
 * </ul>
 * Implementa crear/actualizar producto, precio, borrar, y pedidos vía
 * {@code ecom/v1/orders/search}. La actualización de estado de pedido y la resolución de
 * cliente no están implementadas.
 */
public class WixChannel extends JsonHelper implements StoreGateway {

    /**
     * Used only by updateOrderState to log its warning.
     */
    private static final Logger logger = Logger.getLogger(WixChannel.class.getName());
    /**
     * Shared by every call; isReady and deleteProduct read its last status code after their own
     * request.
     */
    private final JsonHttpClient client;

    public WixChannel(StoreConfig cfg) {
        // Con refresh token, el access-token se obtiene del endpoint OAuth.
        String bearer;
        // The token is obtained once at construction, and the client keeps using it for its whole
        // lifetime.
        if (!cfg.refreshToken().isEmpty()) {
            // The token endpoint is built from the same base URL as the API, followed by
            // "oauth2/token".
            bearer = TokenRefresher.getValidToken(cfg, cfg.apiUrl("https://www.wixapis.com/") + "oauth2/token");
        } else {
            bearer = cfg.authToken();
        }
        Map<String, String> headers = new HashMap<>();
        // The value is placed in Authorization exactly as obtained; no "Bearer " prefix is added
        // here.
        headers.put("Authorization", bearer);
        this.client = new JsonHttpClient(cfg.apiUrl("https://www.wixapis.com/"), headers);
    }

    @Override public StorePlatform platform() { return StorePlatform.WIX; }

    /** Prueba de conexión sobre la query de productos. */
    @Override
    public boolean isReady() {
        // An empty query is enough for the check; only a 200 status counts.
        client.post("stores/v1/products/query", new JsonObject());
        return client.getLastStatusCode() == 200;
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        JsonObject priceData = new JsonObject();
        RemoteVariant v = product.getPrimeraVariante();
        // Only the first variant's price is sent, or 0 when the product has no variants; other
        // variants are not published.
        priceData.addProperty("price", v != null ? v.getPrecio() : 0f);

        JsonObject producto = new JsonObject();
        producto.addProperty("name", product.getNombre());
        producto.addProperty("productType", "physical");
        producto.addProperty("description", product.getDescripcion());
        // The product-level SKU is sent, not a variant SKU.
        producto.addProperty("sku", product.getSku());
        producto.add("priceData", priceData);
        producto.addProperty("visible", true);
        // Media is attached only when an image URL is set.
        if (!product.getUrlImagen().isEmpty()) {
            JsonObject media = new JsonObject();
            JsonArray items = new JsonArray();
            JsonObject item = new JsonObject();
            item.addProperty("url", product.getUrlImagen());
            items.add(item);
            media.add("items", items);
            producto.add("media", media);
        }

        JsonObject body = new JsonObject();
        body.add("product", producto);

        JsonObject resp = asObject(client.post("stores/v1/products", body));
        // Null signals failure when the body is not an object or lacks the wrapped product.
        if (resp == null || !resp.has("product")) return null;
        return getString(resp.getAsJsonObject("product"), "id");
    }

    @Override
    public void updateProduct(String productId, RemoteProduct product) {
        JsonObject producto = new JsonObject();
        producto.addProperty("name", product.getNombre());
        producto.addProperty("description", product.getDescripcion());
        JsonObject body = new JsonObject();
        body.add("product", producto);
        // Only name and description change; price stays as last set by updateStock.
        client.put("stores/v1/products/" + productId, body);
    }

    @Override
    public void updateStock(String productId, double precio, int existencia) {
        // Solo se envía el precio; la existencia no se usa.
        JsonObject priceData = new JsonObject();
        // Price is narrowed to float before sending.
        priceData.addProperty("price", (float) precio);
        JsonObject wrap = new JsonObject();
        wrap.add("priceData", priceData);
        JsonObject body = new JsonObject();
        body.add("product", wrap);
        // Same endpoint as updateProduct, but the body carries only priceData, so name and
        // description are not sent.
        client.put("stores/v1/products/" + productId, body);
    }

    @Override
    public void updateVariantStock(String productId, String variantId, double precio, int existencia) {
        // Se ignora variantId; se actualiza como producto simple.
        updateStock(productId, precio, existencia);
    }

    @Override
    public boolean deleteProduct(String productId) {
        // Success means this delete answered 200.
        client.delete("stores/v1/products/" + productId);
        return client.getLastStatusCode() == 200;
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus estado) {
        List<RemoteOrder> pedidos = new ArrayList<>();
        // POST con cuerpo de consulta vacío; sin filtro de estado.
        JsonObject body = new JsonObject();
        // The empty body applies no filter, so the given estado has no effect on which orders come
        // back.
        JsonObject resp = asObject(client.post("ecom/v1/orders/search", body));
        if (resp == null || !resp.has("orders")) return pedidos;

        for (JsonElement el : resp.getAsJsonArray("orders")) {
            JsonObject ord = el.getAsJsonObject();
            RemoteOrder ped = new RemoteOrder()
                    .setIdRemoto(getString(ord, "id"))
                    .setEstadoRemoto(getString(ord, "paymentStatus"));

            // Estados de pago remotos (PAID/NOT_PAID/REFUNDED/PENDING) → estándar.
            RemoteOrderStatus estadoStd;
            String ps = getString(ord, "paymentStatus");
            // Guards the switch, which would throw NullPointerException on a null String.
            if (ps != null) {
                switch (ps) {
                    case "PAID":     estadoStd = RemoteOrderStatus.COMPLETADO; break;
                    case "NOT_PAID":
                    // NOT_PAID falls through, so both NOT_PAID and PENDING become PENDIENTE.
                    case "PENDING":  estadoStd = RemoteOrderStatus.PENDIENTE;  break;
                    case "REFUNDED": estadoStd = RemoteOrderStatus.REEMBOLSADO; break;
                    // Any other payment status maps to DESCONOCIDO.
                    default:         estadoStd = RemoteOrderStatus.DESCONOCIDO;
                }
            } else {
                estadoStd = RemoteOrderStatus.DESCONOCIDO;
            }
            ped.setEstado(estadoStd);

            JsonObject summary = asObject(ord.get("priceSummary"));
            if (summary != null) {
                JsonObject total = asObject(summary.get("total"));
                // The total amount is used as given, without the cents division done for Square.
                if (total != null) ped.setTotal(getFloat(total, "amount"));
            }
            if (ord.has("lineItems")) {
                for (JsonElement lineEl : ord.getAsJsonArray("lineItems")) {
                    JsonObject li = lineEl.getAsJsonObject();
                    // A line without a price object gets price 0.
                    JsonObject price = asObject(li.get("price"));
                    ped.addLinea(new RemoteOrderItem(
                            codigoDeProducto(getString(li, "catalogItemId")),
                            getString(asObject(li.get("productName")), "original"),
                            (int) getFloat(li, "quantity"),
                            price == null ? 0f : getFloat(price, "amount")));
                }
            }
            pedidos.add(ped);
        }
        return pedidos;
    }

    @Override
    public boolean updateOrderState(String orderId, RemoteOrderStatus estado) {
        logger.warning("Wix actualizarEstadoPedido: usar fulfillments/payments del eCommerce API (pendiente de validación).");
        return false;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }

    /** La linea trae el id de catalogo de Wix: el importador casa por el codigo del producto publicado con ese id. */
    private static String codigoDeProducto(String idCatalogo) {
        // An empty id skips the lookup; otherwise products whose id_online_externo equals the Wix
        // catalog id are fetched.
        ArrayList<String[]> filas = idCatalogo.isEmpty() ? new ArrayList<>() : new Producto().buscarPorCampo("id_online_externo", idCatalogo);
        // The first match's barcode column becomes the line code; with no match the Wix id itself
        // is kept.
        return filas.isEmpty() ? idCatalogo : filas.get(0)[Producto.CODIGO_BARRAS];
    }
}
