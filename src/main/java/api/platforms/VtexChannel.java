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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * VTEX Orders / Catalog (Catalog Pvt API).
 *
 * <p>Reglas específicas de VTEX:
 * <ul>
 *   <li>Cabeceras {@code X-VTEX-API-AppKey} / {@code X-VTEX-API-AppToken} (token; cae al secret).</li>
 *   <li>URL base por tienda: {@code https://<storeId>.vtexcommercestable.com.br/}.</li>
 *   <li>Crear el producto solo da de alta el contenedor ({@code Product}); las variantes SKU,
 *       el precio y el inventario no se envían en el mismo POST.</li>
 * </ul>
 */
public class VtexChannel extends JsonHelper implements StoreGateway {

    private static final Logger logger = Logger.getLogger(VtexChannel.class.getName());
    private final JsonHttpClient client;

    public VtexChannel(StoreConfig cfg) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-VTEX-API-AppKey", cfg.authKey());
        // An empty token falls back to the secret.
        headers.put("X-VTEX-API-AppToken", cfg.authToken().isEmpty() ? cfg.authSecret() : cfg.authToken());
        // A "/" is appended below, so a configured url should not end in one.
        String base = cfg.url().isEmpty() ? "https://" + cfg.storeId() + ".vtexcommercestable.com.br" : cfg.url();
        this.client = new JsonHttpClient(base + "/", headers);
    }

    @Override public StorePlatform platform() { return StorePlatform.VTEX; }

    /** Prueba de conexión contra el árbol de categorías. */
    @Override
    public boolean isReady() {
        client.get("api/catalog_system/pub/category/tree/1", null);
        return client.getLastStatusCode() == 200;
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        JsonObject producto = new JsonObject();
        producto.addProperty("Name", product.getNombre());
        producto.addProperty("Title", product.getNombre());
        producto.addProperty("Description", product.getDescripcion());
        producto.addProperty("IsActive", true);
        // Categoría remota, si hay una numérica.
        if (!product.getIdCategoriaRemoto().isEmpty()) {
            try {
                // Ids that are not numeric, or that overflow int, throw NumberFormatException and
                // are left out. The product is still created without a category.
                producto.addProperty("CategoryId", Integer.parseInt(product.getIdCategoriaRemoto()));
            } catch (NumberFormatException ignored) {
                // id de categoría no numérico: se omite.
            }
        }

        JsonObject resp = asObject(client.post("api/catalog/pvt/product", producto));
        if (resp == null) return null;
        // Las variantes SKU, precios e inventario no se dan de alta aquí.
        String productId = getString(resp, "Id");
        // The created product has no SKU, price or stock yet, and the variants get no remote id.
        logger.info("VTEX: producto creado; faltan SKU/precio/inventario (multi-step) para " + product.getSku());
        // An empty Id is turned into null, so callers see the same result as a failed request.
        return productId.isEmpty() ? null : productId;
    }

    @Override
    public void updateProduct(String productId, RemoteProduct product) {
        JsonObject producto = new JsonObject();
        producto.addProperty("Name", product.getNombre());
        producto.addProperty("Description", product.getDescripcion());
        client.put("api/catalog/pvt/product/" + productId, producto);
    }

    @Override
    public void updateStock(String productId, double precio, int existencia) {
        // Sin implementar: solo se registra el aviso.
        logger.warning("VTEX precio/stock: requiere skuId + api/pricing y api/logistics (multi-step).");
    }

    @Override
    public void updateVariantStock(String productId, String variantId, double precio, int existencia) {
        logger.warning("VTEX variante precio/stock: requiere api/pricing + api/logistics.");
    }

    @Override
    public boolean deleteProduct(String productId) {
        // En VTEX "borrar" desactiva el producto.
        JsonObject desactivar = new JsonObject();
        desactivar.addProperty("IsActive", false);
        client.put("api/catalog/pvt/product/" + productId, desactivar);
        // Only status 200 counts as deactivated.
        return client.getLastStatusCode() == 200;
    }

    /** Lista pedidos vía OMS, sin filtro de estado. */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus estado) {
        List<RemoteOrder> pedidos = new ArrayList<>();
        JsonObject resp = asObject(client.get("api/oms/pvt/orders", null));
        if (resp == null || !resp.has("list")) return pedidos;
        for (JsonElement el : resp.getAsJsonArray("list")) {
            JsonObject o = el.getAsJsonObject();
            pedidos.add(new RemoteOrder()
                    .setIdRemoto(getString(o, "orderId"))
                    .setTotal(getFloat(o, "totalValue") / 100f) // VTEX reporta centavos
                    .setEstadoRemoto(getString(o, "status")));
        }
        return pedidos;
    }

    @Override
    public boolean updateOrderState(String orderId, RemoteOrderStatus estado) {
        // Solo la cancelación está mapeada.
        if (estado == RemoteOrderStatus.CANCELADO) {
            // Success means only that a response body came back.
            return client.post("api/oms/pvt/orders/" + orderId + "/cancel", new JsonObject()) != null;
        }
        return false;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }
}
