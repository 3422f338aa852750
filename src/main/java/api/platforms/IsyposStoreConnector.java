/*
 * Connects the application to a remote store's REST API. It turns local product, variant and order
 * models into JSON requests sent through one JsonHttpClient, and maps the responses back. The
 * constructor validates the API URL once, and each method that sends a request first checks the
 * stored urlError, returning a neutral value without any network call when the URL is invalid.
 * Success is read from the client's last status code and last error, so isLastRequestOk and
 * getLastError describe whichever request ran most recently. Publishing and updating products
 * write remote price ids back into the variants through linkPriceIds, while order listing fetches
 * summaries, skips orders already imported and converts each detail with toOrder.
 */
package api.platforms;

import api.AppUtils;
import api.http.JsonHttpClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
import api.licences_ml.LicenceService;
import modelo.ventaonline.VentaOnline;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderItem;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Conexión directa a la API web de la tienda en línea (/api/v1).
 */
public final class IsyposStoreConnector extends JsonHelper implements StoreGateway {

    private final StoreConfig config;
    private final JsonHttpClient client;
    /**
     * Empty when config.url() passed validateApiUrl, otherwise the validation message; it gates
     * every request and takes precedence over the client's error in getLastError.
     */
    private final String urlError;

    public IsyposStoreConnector(StoreConfig config) {
        this.config = config;
        Map<String, String> extraHeaders = new HashMap<>();
        // Uses authToken when non-empty, otherwise authKey; the same value is sent both as a
        // Bearer Authorization header and as X-API-Key.
        String bearer = config.authToken().isEmpty() ? config.authKey() : config.authToken();
        extraHeaders.put("Authorization", "Bearer " + bearer);
        extraHeaders.put("X-API-Key", bearer);
        this.urlError = validateApiUrl(config.url());
        // The client is built even when the URL is invalid; the urlError checks in the methods
        // keep it from being used.
        this.client = new JsonHttpClient(config.url(), extraHeaders);
    }

    @Override
    public StorePlatform platform() {
        return StorePlatform.ISYPOS_STORE;
    }

    /** Ping real: una pagina minima de productos confirma URL API + autorizacion. */
    @Override
    public boolean isReady() {
        // Ready means a one-item product page came back with a body and exactly status 200, so any
        // other 2xx code is reported as not ready.
        if (!urlError.isEmpty()) return false;
        JsonElement response = client.get("products", Map.of("limit", "1"));
        boolean reachable = response != null && client.getLastStatusCode() == 200;
        if (reachable) {
            // Resolves the public store URL on a separate connector, which has its own client, so
            // its several requests leave this client's last status and error untouched. isReady
            // returns without waiting, and each successful call starts a new thread. The config
            // value is written only when a non-empty URL is found.
            Thread resolver = new Thread(() -> {
                String url = new IsyposStoreConnector(config).getStoreUrl();
                if (url != null && !url.isEmpty())
                    AppUtils.setConfigValue("STORE_URL", url);
            }, "VentoraUrlResolver");
            resolver.start();
        }
        return reachable;
    }

    @Override
    public String publishProduct(RemoteProduct product) {
        // Returns null when the URL is invalid, when there is no primary variant, or when the POST
        // yields no object.
        if (!urlError.isEmpty()) return null;
        RemoteVariant first = product.getPrimeraVariante();
        if (first == null) return null;
        JsonObject created = toProductJson(product, first, true);
        JsonArray prices = new JsonArray();
        // Variants from index 1 onward become extra price entries, while the variant from
        // getPrimeraVariante is sent separately as primary_price.
        for (int i = 1; i < product.getVariantes().size(); i++)
            prices.add(toPriceJson(product.getVariantes().get(i)));
        created.add("primary_price", toPriceJson(first));
        created.add("prices", prices);
        // unwrapData accepts both a bare object and one wrapped in data. The public URL and the
        // price ids are copied into the local model before the new product id is returned.
        created = unwrapData(client.post("products", created));
        if (created == null) return null;
        product.setUrlPublica(getString(created, "public_url"));
        linkPriceIds(product, created);
        return getString(created, "id");
    }

    /** PATCH del producto y sincronizacion upsert/delete de su lista de precios. */
    @Override
    public void updateProduct(String remoteProductId, RemoteProduct product) {
        // Runs in a fixed order: PATCH the product, link price ids from the response by SKU,
        // delete remote prices no local variant holds, then create or patch each local price.
        // Example: remote prices A (SKU X) and B (SKU Y) with local variants X and Z: X gets id A,
        // B is deleted, Z is POSTed and X is PATCHed.
        if (!urlError.isEmpty()) return;
        RemoteVariant first = product.getPrimeraVariante();
        if (first == null) return;
        JsonObject updated = unwrapData(client.patch("products/"
                + JsonHttpClient.urlEncode(remoteProductId), toProductJson(product, first, false)));
        if (updated == null) return;
        product.setUrlPublica(getString(updated, "public_url"));
        linkPriceIds(product, updated);

        // The set is built after linkPriceIds, so remote prices that were just matched by SKU are
        // kept rather than deleted.
        Set<String> localPriceIds = new HashSet<>();
        for (RemoteVariant variant : product.getVariantes()) {
            if (variant.getIdRemoto() != null && !variant.getIdRemoto().isEmpty())
                localPriceIds.add(variant.getIdRemoto());
        }
        boolean pricesDeleted = true;
        for (JsonElement value : asArray(updated.get("prices"))) {
            String priceId = getString(value.getAsJsonObject(), "id");
            if (priceId.isEmpty() || localPriceIds.contains(priceId)) continue;
            client.delete("products/" + JsonHttpClient.urlEncode(remoteProductId)
                    + "/prices/" + JsonHttpClient.urlEncode(priceId));
            // A 404 counts as deleted because the price is already gone. Any other failure stops
            // the loop and skips the upsert phase, so prices are never created while stale ones
            // remain.
            if (client.getLastStatusCode() != 204 && client.getLastStatusCode() != 404) {
                pricesDeleted = false;
                break;
            }
        }
        if (!pricesDeleted) return;

        for (RemoteVariant variant : product.getVariantes()) {
            // A variant without a remote id is created and receives the id the server returns; if
            // the POST fails it keeps no id and is retried on the next update.
            if (variant.getIdRemoto() == null || variant.getIdRemoto().isEmpty()) {
                JsonObject upsertedPrice = unwrapData(client.post("products/"
                        + JsonHttpClient.urlEncode(remoteProductId) + "/prices",
                        toPriceJson(variant)));
                if (upsertedPrice != null) variant.setIdRemoto(getString(upsertedPrice, "id"));
            } else {
                client.patch("products/" + JsonHttpClient.urlEncode(remoteProductId)
                        + "/prices/" + JsonHttpClient.urlEncode(variant.getIdRemoto()),
                        toPriceJson(variant));
            }
        }
    }

    @Override
    public void updateStock(String remoteProductId, double price, int stock) {
        if (!urlError.isEmpty()) return;
        JsonObject data = new JsonObject();
        data.addProperty("price", price);
        // Negative stock is clamped, so -3 is sent as 0. This endpoint (singular /price) sets the
        // product's own price, not an individual entry from the price list.
        data.addProperty("stock", Math.max(0, stock));
        client.patch("products/" + JsonHttpClient.urlEncode(remoteProductId) + "/price", data);
    }

    /** Precio/stock de una presentacion (precio individual remoto). */
    @Override
    public void updateVariantStock(String remoteProductId, String remotePriceId, double price, int stock) {
        // Same clamping as updateStock, but it targets one entry of the product's price list by
        // its remote price id.
        if (!urlError.isEmpty()) return;
        JsonObject data = new JsonObject();
        data.addProperty("price", price);
        data.addProperty("stock", Math.max(0, stock));
        client.patch("products/" + JsonHttpClient.urlEncode(remoteProductId)
                + "/prices/" + JsonHttpClient.urlEncode(remotePriceId), data);
    }

    @Override
    public boolean deleteProduct(String remoteProductId) {
        if (!urlError.isEmpty()) return false;
        client.delete("products/" + JsonHttpClient.urlEncode(remoteProductId));
        // A 404 is reported as success because the product no longer exists remotely either way.
        return client.getLastStatusCode() == 204 || client.getLastStatusCode() == 404;
    }

    @Override
    public String getProductUrl(String remoteProductId) {
        // Returns an empty string, not null, for an invalid URL or a blank id.
        if (!urlError.isEmpty()) return "";
        if (remoteProductId == null || remoteProductId.isBlank()) return "";
        JsonObject product = unwrapData(client.get("products/"
                + JsonHttpClient.urlEncode(remoteProductId), null));
        return getString(product, "public_url");
    }

    /**
     * Resuelve la URL pública de la tienda probando, en orden, store, auth/me,
     * el primer producto y las variables de licencia.
     */
    @Override
    public String getStoreUrl() {
        // Each source sits in its own try block, so an exception in one stage falls through to the
        // next. The method returns an empty string when no source gives a usable value.
        if (!urlError.isEmpty()) return "";
        final String fallbackBase = config != null
            && config.url() != null
            && !config.url().isEmpty()
            && config.url().indexOf("/api") > 0
                ? config.url().substring(0, config.url().indexOf("/api"))
                : "https://shop.example";

        try {
            JsonObject store = unwrapData(client.get("store", null));
            if (store != null) {
                // Keys are tried in order, and the first value that joinUrl accepts wins; a bare
                // slug or subdomain is appended to the fallback base.
                for (String key : List.of("url", "public_url", "subdomain", "slug")) {
                    String value = joinUrl(getString(store, key), fallbackBase);
                    if (!value.isEmpty()) return value;
                }
            }
        } catch (Exception ignored) {}

        try {
            JsonObject me = unwrapData(client.get("auth/me", null));
            if (me != null) {
                JsonArray stores = me.has("stores") && me.get("stores").isJsonArray()
                        ? me.getAsJsonArray("stores") : null;
                if (stores != null && stores.size() > 0) {
                    // Store choice: first the store whose store_id or id equals config.storeId()
                    // ignoring case, then the first with status ACTIVE, then element 0 if it is an
                    // object.
                    JsonObject selected = null;
                    String storeId = config != null ? config.storeId() : "";
                    if (!storeId.isEmpty()) {
                        for (JsonElement value : stores) {
                            if (!value.isJsonObject()) continue;
                            JsonObject candidate = value.getAsJsonObject();
                            if (storeId.equalsIgnoreCase(getString(candidate, "store_id"))
                                    || storeId.equalsIgnoreCase(getString(candidate, "id"))) {
                                selected = candidate; break;
                            }
                        }
                    }
                    if (selected == null) {
                        for (JsonElement value : stores) {
                            if (!value.isJsonObject()) continue;
                            JsonObject candidate = value.getAsJsonObject();
                            if ("ACTIVE".equalsIgnoreCase(getString(candidate, "status"))) {
                                selected = candidate; break;
                            }
                        }
                    }
                    if (selected == null && stores.get(0).isJsonObject())
                        selected = stores.get(0).getAsJsonObject();
                    if (selected != null) {
                        for (String key : List.of("url", "public_url", "subdomain", "slug")) {
                            String value = joinUrl(getString(selected, key), fallbackBase);
                            if (!value.isEmpty()) return value;
                        }
                    }
                }
                // Used when no store entry produced a URL; the user's own subdomain is joined to
                // the fallback base.
                String userUrl = joinUrl(getString(me, "subdomain"), fallbackBase);
                if (!userUrl.isEmpty()) return userUrl;
            }
        } catch (Exception ignored) {}

        try {
            JsonElement response = client.get("products", Map.of("limit", "1"));
            // Accepts a bare array or an object carrying a data array; any other shape leaves
            // products null and skips this stage.
            JsonArray products = response != null && response.isJsonArray()
                    ? response.getAsJsonArray()
                    : response != null && response.isJsonObject()
                            && response.getAsJsonObject().has("data")
                    ? asArray(response.getAsJsonObject().get("data")) : null;
            if (products != null && products.size() > 0) {
                JsonObject product = products.get(0).getAsJsonObject();
                String publicUrl = getString(product, "public_url");
                if (!publicUrl.isEmpty()) {
                    int productIndex = publicUrl.indexOf("/p/");
                    if (productIndex > 0) return publicUrl.substring(0, productIndex);
                    int productsIndex = publicUrl.indexOf("/products/");
                    if (productsIndex > 0) return publicUrl.substring(0, productsIndex);
                }
                for (String key : List.of("store_slug", "subdomain", "slug")) {
                    String value = joinUrl(getString(product, key), fallbackBase);
                    if (!value.isEmpty()) return value;
                }
            }
        } catch (Exception ignored) {}

        try {
            for (String var : List.of("api_store_subdomain", "api_store_slug",
                    "store_subdomain", "store_slug")) {
                // Last resort: licence variables, tried in this order, each joined to the fallback
                // base.
                String value = joinUrl(LicenceService.getVariableValue(var, ""), fallbackBase);
                if (!value.isEmpty()) return value;
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Absolute http(s) values are returned with trailing slashes removed, but any containing
     * "/api/" are rejected as API addresses. Relative values lose their leading and trailing
     * slashes and are appended to the base: "/mitienda/" gives base + "/mitienda". Null, blank, or
     * values that are only slashes give "".
     */
    private static String joinUrl(String value, String fallbackBase) {
        if (value == null || value.isBlank()) return "";
        value = value.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            int api = value.contains("/api/") ? value.indexOf("/api/") : -1;
            return api > 0 ? "" : value.replaceAll("/+$", "");
        }
        value = value.replaceAll("^/+", "").replaceAll("/+$", "");
        return value.isEmpty() ? "" : (fallbackBase + "/" + value);
    }

    /**
     * Consulta una orden concreta por su ID/UUID en la tienda
     * (GET /orders/{id}). Devuelve {@code null} si no existe.
     */
    @Override
    public RemoteOrder findOrder(String orderId) {
        // The id is trimmed before encoding. Null means an invalid URL, a blank id, or a response
        // without an object, such as a missing order.
        if (!urlError.isEmpty()) return null;
        if (orderId == null || orderId.isBlank()) return null;
        JsonObject order = unwrapData(client.get("orders/"
                + JsonHttpClient.urlEncode(orderId.trim()), null));
        return order == null ? null : toOrder(order);
    }

    /** Pedidos de la tienda con el estado indicado que aun no se importan. */
    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus status) {
        // Makes a single request with limit 100 and no paging, so only that page of summaries is
        // considered. It then issues one detail GET for each summary not yet recorded by
        // VentaOnline.existeVentaOnline, and silently drops details that fail.
        List<RemoteOrder> result = new ArrayList<>();
        if (!urlError.isEmpty()) return result;
        Map<String, String> query = new HashMap<>();
        query.put("status", toStoreStatus(status));
        query.put("limit", "100");
        JsonObject response = asObject(client.get("orders", query));
        JsonArray data = response == null ? new JsonArray() : asArray(response.get("data"));
        for (JsonElement value : data) {
            if (!value.isJsonObject()) continue;
            JsonObject summary = value.getAsJsonObject();
            String remoteId = getString(summary, "id");
            // The id falls back from id to order_id to uuid, the same order toOrder uses, so the
            // id checked here matches the imported one.
            if (remoteId.isEmpty()) remoteId = getString(summary, "order_id");
            if (remoteId.isEmpty()) remoteId = getString(summary, "uuid");
            if (!remoteId.isEmpty()
                    && !VentaOnline.existeVentaOnline(remoteId, StorePlatform.ISYPOS_STORE.name())) {
                JsonObject detail = unwrapData(client.get("orders/"
                        + JsonHttpClient.urlEncode(remoteId), null));
                if (detail != null) result.add(toOrder(detail));
            }
        }
        return result;
    }

    @Override
    public boolean updateOrderState(String remoteId, RemoteOrderStatus status) {
        if (!urlError.isEmpty()) return false;
        JsonObject data = new JsonObject();
        data.addProperty("status", toStoreStatus(status));
        JsonElement response = client.patch("orders/" + JsonHttpClient.urlEncode(remoteId)
                + "/status", data);
        // Success is any response body, or a 409 conflict status even without a body.
        return response != null || client.getLastStatusCode() == 409;
    }

    @Override
    public String uploadImage(String imagePath) {
        return null;
    }

    @Override
    public boolean uploadProductImage(String remoteProductId, String imagePath) {
        // Returns false without any request when the URL is invalid, the id is blank, or the path
        // is not a regular file.
        if (!urlError.isEmpty()) return false;
        if (remoteProductId == null || remoteProductId.isBlank()) return false;
        Path path = Path.of(imagePath);
        if (!Files.isRegularFile(path)) return false;

        JsonObject product = unwrapData(client.get("products/"
                + JsonHttpClient.urlEncode(remoteProductId), null));
        if (product == null) return false;
        String primaryId = "";
        String firstId = "";
        // Picks the image flagged is_primary, otherwise the first image. Its id decides between
        // replacing an existing image and uploading a new one.
        for (JsonElement value : asArray(product.get("images"))) {
            JsonObject image = value.getAsJsonObject();
            String imageId = getString(image, "id");
            if (firstId.isEmpty()) firstId = imageId;
            if (image.has("is_primary") && image.get("is_primary").getAsBoolean()) {
                primaryId = imageId; break;
            }
        }
        if (primaryId.isEmpty()) primaryId = firstId;

        Map<String, String> query = Map.of("primary", "true");
        JsonElement response;
        // Without any existing image the file is POSTed as a new image; otherwise a PUT replaces
        // the chosen one. Both send primary=true and a MIME type guessed from the extension.
        if (primaryId.isEmpty()) {
            response = client.postMultipart("products/" + JsonHttpClient.urlEncode(remoteProductId)
                    + "/images", query, "file", path, guessMimeType(path));
        } else {
            response = client.putMultipart("products/" + JsonHttpClient.urlEncode(remoteProductId)
                    + "/images/" + JsonHttpClient.urlEncode(primaryId), query, "file",
                    path, guessMimeType(path));
        }
        return unwrapData(response) != null;
    }

    @Override
    public void setProductImage(String remoteProductId, String imageUrl) {
        if (!urlError.isEmpty()) return;
        // Sends a one-element images array holding only the given URL.
        JsonObject data = new JsonObject();
        JsonArray images = new JsonArray();
        images.add(imageUrl);
        data.add("images", images);
        client.patch("products/" + JsonHttpClient.urlEncode(remoteProductId), data);
    }

    @Override
    public boolean isLastRequestOk() {
        // True only for a valid URL, a 2xx status on the client's most recent request, and an
        // empty client error.
        return urlError.isEmpty()
                && client.getLastStatusCode() >= 200
                && client.getLastStatusCode() < 300
                && client.getLastError().isEmpty();
    }

    @Override
    public String getLastError() {
        return urlError.isEmpty() ? client.getLastError() : urlError;
    }

    /** Una URL API de la tienda es un prefijo absoluto y no debe incluir query/fragmento. */
    public static String validateApiUrl(String apiUrl) {
        String normalized = apiUrl == null ? "" : apiUrl.trim().replaceAll("/+$", "");
        if (normalized.isEmpty())
            return "CAPTURE LA URL API DE VENTORA";
        try {
            URI uri = URI.create(normalized);
            boolean localDevelopment = "localhost".equalsIgnoreCase(uri.getHost())
                    || "127.0.0.1".equals(uri.getHost());
            if (uri.getHost() == null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                            && !"http".equalsIgnoreCase(uri.getScheme()))) {
                return "LA URL API DEBE SER ABSOLUTA Y COMENZAR CON HTTPS://";
            }
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !localDevelopment)
                return "LA URL API DEBE COMENZAR CON HTTPS://";
            if (uri.getQuery() != null || uri.getFragment() != null)
                return "LA URL API NO DEBE CONTENER PARÁMETROS NI FRAGMENTOS";
            if (uri.getPath() == null || !uri.getPath().replaceAll("/+$", "").endsWith("/api/v1"))
                return "USE LA URL API QUE TERMINA EN /api/v1, NO LA URL PÚBLICA DE LA TIENDA";
            return "";
        } catch (IllegalArgumentException e) {
            return "LA URL API DE VENTORA NO ES VÁLIDA";
        }
    }

    /**
     * The shared product body. sale_price comes from the primary variant, and status is always
     * ACTIVE. When creating, stock goes out as initial_stock and an images array is included,
     * possibly empty. Updates send stock and no images key.
     */
    private static JsonObject toProductJson(RemoteProduct product, RemoteVariant first, boolean creating) {
        JsonObject data = new JsonObject();
        data.addProperty("sku", product.getSku());
        data.addProperty("name", product.getNombre());
        data.addProperty("description", product.getDescripcion());
        data.addProperty("sale_price", first.getPrecio());
        data.addProperty(creating ? "initial_stock" : "stock",
                product.getExistenciaBase());
        data.addProperty("use_stock", product.isManejaStock());
        data.addProperty("status", "ACTIVE");
        if (creating) {
            JsonArray images = new JsonArray();
            if (product.getUrlImagen() != null && !product.getUrlImagen().isEmpty())
                images.add(product.getUrlImagen());
            data.add("images", images);
        }
        return data;
    }

    /**
     * One price-list entry per variant: stock is clamped at 0 and active is always true.
     */
    private static JsonObject toPriceJson(RemoteVariant variant) {
        JsonObject data = new JsonObject();
        data.addProperty("name", variant.getOpcionAtributo());
        data.addProperty("sku", variant.getSkuVariante());
        data.addProperty("base_quantity", variant.getCantidadBase());
        data.addProperty("price", variant.getPrecio());
        data.addProperty("stock", Math.max(0, variant.getExistencia()));
        data.addProperty("active", true);
        return data;
    }

    /**
     * Case-insensitive extension check. .jpg and .jpeg give JPEG, .webp gives WebP, and any other
     * name, including .gif, is sent as PNG.
     */
    private static String guessMimeType(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        return "image/png";
    }

    /** Vincula la presentación principal y cada subprecio por su SKU de variante. */
    private static void linkPriceIds(RemoteProduct product, JsonObject created) {
        // Every local variant whose SKU equals a returned price's SKU takes that price id, so
        // duplicate SKUs all receive the same id. Afterwards product_price_id is given to the
        // primary variant only when no variant already holds it and the primary has no id.
        // Example: prices [{sku:"B", id:"7"}] with product_price_id "5" assigns 7 to variant B and
        // 5 to the primary variant.
        JsonArray prices = asArray(created.get("prices"));
        for (JsonElement value : prices) {
            JsonObject other = value.getAsJsonObject();
            String sku = getString(other, "sku");
            for (RemoteVariant variant : product.getVariantes()) {
                if (variant.getSkuVariante().equals(sku))
                    variant.setIdRemoto(getString(other, "id"));
            }
        }
        RemoteVariant first = product.getPrimeraVariante();
        String primaryId = getString(created, "product_price_id");
        boolean primaryHandled = false;
        for (RemoteVariant variant : product.getVariantes()) {
            if (!primaryId.isEmpty() && primaryId.equals(variant.getIdRemoto())) {
                primaryHandled = true;
                break;
            }
        }
        if (first != null && !primaryHandled && (first.getIdRemoto() == null || first.getIdRemoto().isEmpty()))
            first.setIdRemoto(primaryId);
    }

    /**
     * Builds a RemoteOrder from an order detail: the id falls back from id to order_id to uuid,
     * and notes fall back from comments to notes. A folio is prefixed to the notes, so folio "A12"
     * with empty notes gives "[A12]".
     */
    private static RemoteOrder toOrder(JsonObject object) {
        String storeStatus = getString(object, "status");
        String remoteId = getString(object, "id");
        if (remoteId.isEmpty()) remoteId = getString(object, "order_id");
        if (remoteId.isEmpty()) remoteId = getString(object, "uuid");
        String orderNumber = getString(object, "folio");
        String observations = getString(object, "comments");
        if (observations.isEmpty()) observations = getString(object, "notes");
        if (!orderNumber.isEmpty())
            observations = ("[" + orderNumber + "] " + observations).trim();
        RemoteOrder order = new RemoteOrder()
                .setIdRemoto(remoteId)
                .setTotal(getFloat(object, "total"))
                .setCostoEnvio(getFloat(object, "shipping"))
                .setEstado(fromStoreStatus(storeStatus))
                .setEstadoRemoto(storeStatus)
                .setComentario(observations);

        JsonObject customer = asObject(object.get("customer"));
        // Customer name and phone take priority; the shipping snapshot only fills them when they
        // are still empty.
        if (customer != null) {
            order.setRecibe(getString(customer, "name"));
            order.setTelefono(getString(customer, "phone"));
        }
        JsonObject shipping = asObject(object.get("shipping_address_snapshot"));
        if (shipping != null) {
            if (order.getRecibe().isEmpty()) {
                String receiver = getString(shipping, "recipient_name");
                if (receiver.isEmpty()) receiver = getString(shipping, "name");
                order.setRecibe(receiver);
            }
            if (order.getTelefono().isEmpty())
                order.setTelefono(getString(shipping, "phone"));
            // Coordinates fall back from latitude to lat, and from longitude to lng to lon.
            // Top-level latitude and longitude are used only if these stay empty.
            String lat = getString(shipping, "latitude");
            if (lat.isEmpty()) lat = getString(shipping, "lat");
            String lng = getString(shipping, "longitude");
            if (lng.isEmpty()) lng = getString(shipping, "lng");
            if (lng.isEmpty()) lng = getString(shipping, "lon");
            order.setLatitud(lat);
            order.setLongitud(lng);
            String street = getString(shipping, "street");
            String outside = getString(shipping, "external_number");
            String inside = getString(shipping, "internal_number");
            String neighborhood = getString(shipping, "neighborhood");
            String city = getString(shipping, "city");
            String state = getString(shipping, "state");
            String postal = getString(shipping, "postal_code");
            if (postal.isEmpty()) postal = getString(shipping, "zip");
            // Example: street "Juárez", external "10", neighborhood "Centro", city "León", postal
            // "37000" gives "Juárez #10, Col. Centro, León C.P. 37000". Spaces are collapsed, and
            // an empty result falls back to the snapshot's address field.
            StringBuilder address = new StringBuilder();
            if (!street.isEmpty()) address.append(street);
            if (!outside.isEmpty()) address.append(" #").append(outside);
            if (!inside.isEmpty()) address.append(" Int. ").append(inside);
            if (!neighborhood.isEmpty()) address.append(", Col. ").append(neighborhood);
            if (!city.isEmpty()) address.append(", ").append(city);
            if (!state.isEmpty()) address.append(", ").append(state);
            if (!postal.isEmpty()) address.append(" C.P. ").append(postal);
            String compactAddress = address.toString().replaceAll("\\s+", " ").trim();
            if (compactAddress.isEmpty())
                compactAddress = getString(shipping, "address");
            order.setDireccion(compactAddress);
        }
        if (order.getLatitud().isEmpty())
            order.setLatitud(getString(object, "latitude"));
        if (order.getLongitud().isEmpty())
            order.setLongitud(getString(object, "longitude"));

        for (JsonElement value : asArray(object.get("items"))) {
            JsonObject item = value.getAsJsonObject();
            String sku = getString(item, "sku");
            if (sku.isEmpty()) sku = getString(item, "barcode");
            // The quantity is rounded and raised to at least 1: 0.4 becomes 1 and 2.5 becomes 3. A
            // missing SKU falls back to the barcode.
            int quantity = Math.max(1, Math.round(getFloat(item, "quantity")));
            order.addLinea(new RemoteOrderItem(sku,
                    getString(item, "product_name"), quantity,
                    getFloat(item, "unit_price")));
        }
        return order;
    }

    /** Devuelve el objeto {data} de la respuesta si viene envuelto; si no, la respuesta misma. */
    private static JsonObject unwrapData(JsonElement response) {
        // Example: {"data":{"id":"9"}} gives the inner object, while {"id":"9"} is returned as is.
        // When data holds something other than an object, the result is whatever asObject gives
        // for that value.
        JsonObject envelope = asObject(response);
        return envelope == null || !envelope.has("data")
                ? envelope : asObject(envelope.get("data"));
    }

    /**
     * Several local states share one remote status: PROCESANDO and PREPARANDO both become
     * PREPARING, and COMPLETADO becomes DELIVERED. A round trip through fromStoreStatus therefore
     * returns PREPARANDO or ENTREGADO. Unlisted states are sent as PENDING.
     */
    private static String toStoreStatus(RemoteOrderStatus status) {
        return switch (status) {
            case CONFIRMADO -> "CONFIRMED";
            case PROCESANDO, PREPARANDO -> "PREPARING";
            case LISTO -> "READY";
            case ENVIADO -> "SHIPPED";
            case ENTREGADO, COMPLETADO -> "DELIVERED";
            case CANCELADO -> "CANCELLED";
            case RECHAZADO, FALLIDO -> "REJECTED";
            default -> "PENDING";
        };
    }

    /**
     * Matching is exact and case-sensitive, so "shipped" in lower case, or any unknown value,
     * becomes DESCONOCIDO.
     */
    private static RemoteOrderStatus fromStoreStatus(String status) {
        if (status == null) return RemoteOrderStatus.DESCONOCIDO;
        return switch (status) {
            case "PENDING" -> RemoteOrderStatus.PENDIENTE;
            case "CONFIRMED" -> RemoteOrderStatus.CONFIRMADO;
            case "PREPARING" -> RemoteOrderStatus.PREPARANDO;
            case "READY" -> RemoteOrderStatus.LISTO;
            case "SHIPPED" -> RemoteOrderStatus.ENVIADO;
            case "DELIVERED" -> RemoteOrderStatus.ENTREGADO;
            case "CANCELLED" -> RemoteOrderStatus.CANCELADO;
            case "REJECTED" -> RemoteOrderStatus.RECHAZADO;
            default -> RemoteOrderStatus.DESCONOCIDO;
        };
    }
}
