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
 * Shopify Admin API adapter (REST, versión por defecto 2024-10).
 *
 * CONFIGURACIÓN:
 *   authToken  = Access Token del Admin API
 *   apiVersion = Versión de la API, ej: "2024-10"
 *   storeId    = Subdominio de la tienda (sin .myshopify.com)
 *   url        = URL base opcional (default: https://{storeId}.myshopify.com)
 *
 * AUTH:
 *   Header: X-Shopify-Access-Token: <token>
 *
 * Endpoints implementados:
 *   GET    /admin/api/{v}/shop.json                → verificación de conexión
 *   POST   /admin/api/{v}/products.json            → crear producto
 *   PUT    /admin/api/{v}/products/{id}.json       → actualizar producto
 *   PUT    /admin/api/{v}/variants/{vid}.json      → precio y stock de variante
 *   DELETE /admin/api/{v}/products/{id}.json       → eliminar producto
 *   GET    /admin/api/{v}/orders.json?status=any   → listar pedidos
 *   POST   /admin/api/{v}/orders/{id}/close.json   → estado de pedido (completado)
 *   POST   /admin/api/{v}/orders/{id}/cancel.json  → estado de pedido (cancelado)
 */
public final class ShopifyClient extends JsonHelper implements StoreGateway {

    private final JsonHttpClient http;

    public ShopifyClient(StoreConfig config) {
        // An empty apiVersion falls back to the fixed default version in the path.
        String apiVersion = config.apiVersion().isEmpty() ? "2024-10" : config.apiVersion();
        // Without a url, the host is built from storeId. A given url should have no trailing
        // slash.
        String urlBase  = config.url().isEmpty()
            ? "https://" + config.storeId() + ".myshopify.com"
            : config.url();

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Shopify-Access-Token", config.authToken());

        this.http = new JsonHttpClient(urlBase + "/admin/api/" + apiVersion + "/", headers);
    }

    @Override
    public StorePlatform platform() { return StorePlatform.SHOPIFY; }

    @Override
    public boolean isReady() {
        // GET shop.json debe responder 200
        http.get("shop.json", null);
        // Only exactly 200 counts as a working connection, read from the client's last response.
        return http.getLastStatusCode() == 200;
    }

    /**
     * Crea un producto en Shopify.
     * POST /admin/api/{v}/products.json
     * Respuesta: {"product": {"id": 123, "variants": [{"id": 456, "sku": "...", ...}]}}
     *
     * Cada variante del RemoteProduct se mapea a una variante de Shopify;
     * el ID remoto de cada variante se asigna por coincidencia de SKU.
     */
    @Override
    public String publishProduct(RemoteProduct product) {
        JsonObject body = new JsonObject();
        JsonObject prodNode = new JsonObject();

        prodNode.addProperty("title",       product.getNombre());
        prodNode.addProperty("body_html",   product.getDescripcion());
        prodNode.addProperty("status",      "active");

        // getUrlImagen() must be non-null. When it is non-empty, a single-image array is sent.
        if (!product.getUrlImagen().isEmpty()) {
            JsonArray images = new JsonArray();
            JsonObject img = new JsonObject();
            img.addProperty("src", product.getUrlImagen());
            images.add(img);
            prodNode.add("images", images);
        }

        // Construir variantes para Shopify
        JsonArray shopVariants = new JsonArray();
        for (RemoteVariant v : product.getVariantes()) {
            JsonObject vNode = new JsonObject();
            // The price is sent as a string, e.g. 10.0 becomes "10.0".
            vNode.addProperty("price", String.valueOf(v.getPrecio()));
            vNode.addProperty("sku",   v.getSkuVariante());

            // option1 is sent only for variable products and pairs with the single "options" entry
            // added below.
            if (product.isVariable()) {
                vNode.addProperty("option1", v.getOpcionAtributo());
            }

            // Inventory fields are sent only when the variant manages stock. Otherwise the variant
            // is created without tracking.
            if (v.isManejaStock()) {
                vNode.addProperty("inventory_management", "shopify");
                vNode.addProperty("inventory_quantity",   v.getExistencia());
            }
            shopVariants.add(vNode);
        }
        prodNode.add("variants", shopVariants);

        // Opciones (nombre del atributo variable)
        if (product.isVariable()) {
            // A single option named after the attribute; each variant's option1 value fills it.
            JsonArray options = new JsonArray();
            JsonObject opt = new JsonObject();
            opt.addProperty("name", product.getNombreAtributo());
            options.add(opt);
            prodNode.add("options", options);
        }

        body.add("product", prodNode);

        JsonObject resp = asObject(http.post("products.json", body));
        // When the reply has no product, null is returned and no variant gets a remote ID.
        if (resp == null || !resp.has("product")) return null;

        // Asignar variant IDs remotos de vuelta a las variantes
        JsonObject shopProd = resp.getAsJsonObject("product");
        if (shopProd.has("variants")) {
            JsonArray rVariants = shopProd.getAsJsonArray("variants");
            // IDs are matched by SKU. Local variants sharing a SKU all receive the same remote ID,
            // and unmatched variants keep their previous ID.
            for (JsonElement vEl : rVariants) {
                JsonObject vN = vEl.getAsJsonObject();
                String sku = getString(vN, "sku");
                for (RemoteVariant v : product.getVariantes()) {
                    // getSkuVariante() must be non-null, since equals is called on it.
                    if (v.getSkuVariante().equals(sku)) {
                        v.setIdRemoto(getString(vN, "id")); // Shopify variant ID
                    }
                }
            }
        }

        return getString(shopProd, "id"); // Shopify product ID
    }

    /**
     * Actualiza datos del producto padre: nombre, descripción.
     * PUT /admin/api/{v}/products/{id}.json
     */
    @Override
    public void updateProduct(String idProd, RemoteProduct product) {
        JsonObject body  = new JsonObject();
        JsonObject pNode = new JsonObject();

        // The ID goes both in the path and in the body.
        pNode.addProperty("id",        idProd);
        pNode.addProperty("title",     product.getNombre());
        pNode.addProperty("body_html", product.getDescripcion());

        body.add("product", pNode);
        http.put("products/" + idProd + ".json", body);
    }

    /**
     * Actualiza precio/existencia de la primera variante del producto.
     * Obtiene primero las variantes con GET products/{id}.json.
     */
    @Override
    public void updateStock(String idProd, double precio, int existencia) {
        // An extra GET finds the variant. If the reply has no product, nothing is updated and
        // nothing is reported.
        JsonObject receptor = asObject(http.get("products/" + idProd + ".json", null));
        if (receptor == null || !receptor.has("product")) return;

        JsonObject prodData = receptor.getAsJsonObject("product");
        JsonArray shopVariants = prodData.getAsJsonArray("variants");
        // Only the first variant is updated; the others keep their price and stock. A product with
        // no variants is left unchanged.
        if (shopVariants.size() > 0) {
            String vid = getString(shopVariants.get(0).getAsJsonObject(), "id");
            updateVariantStock(idProd, vid, precio, existencia);
        }
    }

    @Override
    public void updateVariantStock(String idPrincipal, String idVariante, double precio, int existencia) {
        JsonObject vNode = new JsonObject();
        vNode.addProperty("id", idVariante);
        // The price is narrowed to float before becoming a string, e.g. 19.99 is sent as "19.99".
        vNode.addProperty("price",  String.valueOf((float) precio));
        // Tracking is switched on every time, even for variants created without
        // inventory_management.
        vNode.addProperty("inventory_management", "shopify");
        // Negative stock is clamped, so -2 is sent as 0.
        vNode.addProperty("inventory_quantity",    Math.max(existencia, 0));

        JsonObject body = new JsonObject();
        body.add("variant", vNode);
        http.put("variants/" + idVariante + ".json", body);
    }

    /**
     * Elimina un producto de Shopify.
     * DELETE /admin/api/{v}/products/{id}.json
     * Se evalúa el status code directamente.
     */
    @Override
    public boolean deleteProduct(String idTienda) {
        http.delete("products/" + idTienda + ".json");
        // Only exactly 200 counts as a successful delete.
        return http.getLastStatusCode() == 200;
    }

    /**
     * Lista órdenes de Shopify filtradas por estado financiero.
     * GET /admin/api/{v}/orders.json?status=any&financial_status=...
     * Respuesta: {"orders": [{...}]}
     */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        List<RemoteOrder> pedidos = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        // status=any includes orders in every state; only financial_status narrows the list.
        params.put("status", "any");
        String financial;
        // A null status throws here. COMPLETADO filters to "paid", PENDIENTE and PROCESANDO to
        // "pending", and anything else to "any".
        switch (status) {
            case COMPLETADO:
                financial = "paid";
                break;
            case PENDIENTE:
            case PROCESANDO:
                financial = "pending";
                break;
            default:
                financial = "any";
                break;
        }
        params.put("financial_status", financial);

        JsonObject resp = asObject(http.get("orders.json", params));
        if (resp == null || !resp.has("orders")) return pedidos;

        for (JsonElement elem : resp.getAsJsonArray("orders")) {
            JsonObject ped = elem.getAsJsonObject();
            // estadoRemoto keeps the raw financial_status, while estado holds its internal
            // translation.
            RemoteOrder remoto = new RemoteOrder()
                .setIdRemoto(        getString(ped, "id"))
                .setTotal(      getFloat(ped, "total_price"))
                .setEstadoRemoto(getString(ped, "financial_status"))
                .setEstado(parseEstado(getString(ped, "financial_status")))
                .setComentario(         getString(ped, "note"));

            // shipping_address is optional. Without it, the recipient, phone, address and
            // coordinates stay unset.
            JsonObject shipping = asObject(ped.get("shipping_address"));
            if (shipping != null) {
                // Trimming avoids a stray space when either name part is empty.
                String nombre = (getString(shipping, "first_name") + " " + getString(shipping, "last_name")).trim();
                remoto.setRecibe(nombre);
                remoto.setTelefono(          getString(shipping, "phone"));
                remoto.setDireccion(         getString(shipping, "address1"));
                // Coordinates are stored as strings exactly as received.
                remoto.setLatitud(           getString(shipping, "latitude"));
                remoto.setLongitud(          getString(shipping, "longitude"));
            }

            if (ped.has("line_items")) {
                for (JsonElement lineaEl : ped.getAsJsonArray("line_items")) {
                    JsonObject linea = lineaEl.getAsJsonObject();
                    remoto.addLinea(new RemoteOrderItem(
                        getString(linea, "sku"),
                        getString(linea, "name"),
                        (int) getFloat(linea, "quantity"),
                        getFloat(linea, "price")));
                }
            }
            pedidos.add(remoto);
        }
        return pedidos;
    }

    /**
     * Actualiza estado de orden en Shopify.
     * POST /admin/api/{v}/orders/{id}/close.json   → cerrar orden (completado)
     * POST /admin/api/{v}/orders/{id}/cancel.json  → cancelar orden
     */
    @Override
    public boolean updateOrderState(String idPedido, RemoteOrderStatus status) {
        // Only CANCELADO and COMPLETADO send a request; success means a non-null reply.
        if (status == RemoteOrderStatus.CANCELADO) {
            JsonObject resp = asObject(http.post("orders/" + idPedido + "/cancel.json", new JsonObject()));
            return resp != null;
        } else if (status == RemoteOrderStatus.COMPLETADO) {
            JsonObject resp = asObject(http.post("orders/" + idPedido + "/close.json", new JsonObject()));
            return resp != null;
        }
        // Other statuses return true without contacting the store.
        return true; // otros estados sin acción
    }

    @Override
    public String uploadImage(String imagePath) {
        return null; // no implementado
    }

    /** Traduce el financial_status de Shopify al estado interno. */
    private static RemoteOrderStatus parseEstado(String financialStatus) {
        // A null status maps to DESCONOCIDO, as does any unlisted value such as "partially_paid".
        if (financialStatus == null) {
            return RemoteOrderStatus.DESCONOCIDO;
        }
        switch (financialStatus) {
            case "paid":
                return RemoteOrderStatus.COMPLETADO;
            case "pending":
                return RemoteOrderStatus.PENDIENTE;
            case "refunded":
                return RemoteOrderStatus.REEMBOLSADO;
            case "voided":
                return RemoteOrderStatus.CANCELADO;
            default:
                return RemoteOrderStatus.DESCONOCIDO;
        }
    }
}
