// Stand-in for the online stores' web APIs (the twelve platforms behind api.http.StoreGateway).
// It is NOT one of the real services: it answers only the routes the program's store clients call
// (api/platforms/*), with the JSON fields those clients send and read, and keeps products and orders
// per platform in memory (shared storage, one route table per platform). Listens on 127.0.0.1.
//
// Start:  java -cp <gson.jar> stubs/stores/StoreStandIn.java [port]      (default port 8090)
// Each platform lives under its own prefix, which goes in the store settings (URL, or API_URL for
// the platforms whose host is fixed in the code): see stubs/stores/README.md.
// Control routes for tests: POST /_control/{platform}/orders (an order in that platform's JSON; the
// stand-in gives it an id), GET /_control/{platform}/products, GET /_control/{platform}/orders,
// GET /_control/isypos/listeners (how many event streams are open).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the store clients' calls from in-memory tables. serve splits the path into a platform
 * prefix and the rest, and parses the query and any JSON body. It then runs the first route in
 * that platform's table whose method and regex both match, while holding one lock on STORE. Every
 * new id comes from the single NEXT counter. Unlike the real services, no route checks
 * credentials, so a wrong token never brings a 401. List routes also return every stored item at
 * once and ignore the paging parameters that the real APIs use to split results into pages.
 */
public class StoreStandIn {

    record Req(String method, Matcher m, Map<String, String> q, JsonObject body, byte[] raw) {
        String g(int i) { return m.group(i); }
    }
    record Res(int status, JsonElement body) {}
    record Route(String method, Pattern path, Function<Req, Res> h) {}

    static final Map<String, Map<String, JsonObject>> STORE = new HashMap<>();
    static final Map<String, List<Route>> TABLES = new HashMap<>();
    static final Map<String, String> ORDER_ID = Map.of("magento", "entity_id", "vtex", "orderId");
    static final AtomicLong NEXT = new AtomicLong(100);
    static final List<OutputStream> SSE = new CopyOnWriteArrayList<>();
    static String base = "http://127.0.0.1:8090";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StoreStandIn::serve);
        server.start();
        System.out.println("store stand-in listening on " + base);
    }

    // ---- shared storage ----
    static synchronized Map<String, JsonObject> table(String name) {
        return STORE.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }
    static JsonObject put(String name, String idKey, JsonObject o) {
        long id = NEXT.incrementAndGet();
        o.addProperty(idKey, id);
        table(name).put(String.valueOf(id), o);
        return o;
    }
    static JsonObject find(String name, String id) { return table(name).get(id); }
    static JsonObject merge(JsonObject into, JsonObject from) {
        if (into != null && from != null) from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }
    static JsonArray all(String name, Function<JsonObject, Boolean> keep) {
        JsonArray a = new JsonArray();
        table(name).values().stream().filter(keep::apply).forEach(a::add);
        return a;
    }
    static JsonArray ids(JsonArray items, String idKey) {   // gives every element of an array an id
        for (JsonElement e : items) e.getAsJsonObject().addProperty(idKey, NEXT.incrementAndGet());
        return items;
    }
    static JsonObject find(JsonArray items, String idKey, String id) {
        for (JsonElement e : items) if (str(e.getAsJsonObject(), idKey).equals(id)) return e.getAsJsonObject();
        return null;
    }
    static JsonArray arr(JsonObject o, String k) {
        if (o != null && o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
        JsonArray a = new JsonArray();
        if (o != null) o.add(k, a);
        return a;
    }
    static JsonObject sub(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }
    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement j) o.add((String) kv[i], j);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }
    static Res ok(JsonElement b) { return new Res(200, b == null ? new JsonObject() : b); }
    static Res okOr404(JsonElement b) { return b == null ? new Res(404, obj("message", "not found")) : ok(b); }
    static Res gone(String name, String id, int okStatus) {
        return table(name).remove(id) == null ? new Res(404, obj("message", "not found")) : new Res(okStatus, null);
    }
    static void route(String platform, String method, String regex, Function<Req, Res> h) {
        TABLES.computeIfAbsent(platform, k -> new ArrayList<>()).add(new Route(method, Pattern.compile(regex), h));
    }

    // ---- route tables, one per platform (paths are relative to /{platform}/) ----
    static {
        // ACME STORE (own store): URL = http://127.0.0.1:PORT/isypos/api/v1, Bearer token.
        String v1 = "api/v1/";
        route("isypos", "GET", v1 + "products", r -> ok(obj("data", all("isypos/products", p -> true))));
        route("isypos", "POST", v1 + "products", r -> {
            JsonObject p = put("isypos/products", "id", r.body());
            p.addProperty("public_url", base + "/isypos/tienda/p/" + str(p, "id"));
            JsonObject primary = sub(p, "primary_price");
            primary.addProperty("id", NEXT.incrementAndGet());
            JsonArray prices = ids(arr(p, "prices"), "id");
            prices.add(primary);
            p.addProperty("product_price_id", str(primary, "id"));
            p.add("images", new JsonArray());
            return ok(obj("data", p));
        });
        route("isypos", "GET", v1 + "products/(\\w+)", r -> okOr404(find("isypos/products", r.g(1))));
        route("isypos", "PATCH", v1 + "products/(\\w+)", r -> {
            JsonObject body = r.body();
            if (body != null && body.has("images")) {   // image by URL: it becomes the only image
                JsonArray imgs = new JsonArray();
                body.getAsJsonArray("images").forEach(u -> imgs.add(obj("id", NEXT.incrementAndGet(), "url", u.getAsString(), "is_primary", true)));
                body.add("images", imgs);
            }
            return okOr404(merge(find("isypos/products", r.g(1)), body));
        });
        route("isypos", "DELETE", v1 + "products/(\\w+)", r -> gone("isypos/products", r.g(1), 204));
        route("isypos", "PATCH", v1 + "products/(\\w+)/price", r -> {
            JsonObject p = find("isypos/products", r.g(1));
            if (p == null) return okOr404(null);
            p.add("sale_price", r.body().get("price"));
            p.add("stock", r.body().get("stock"));
            merge(find(arr(p, "prices"), "id", str(p, "product_price_id")), r.body());
            return ok(p);
        });
        route("isypos", "POST", v1 + "products/(\\w+)/prices", r -> {
            JsonObject p = find("isypos/products", r.g(1));
            if (p == null) return okOr404(null);
            JsonObject price = r.body();
            price.addProperty("id", NEXT.incrementAndGet());
            arr(p, "prices").add(price);
            return ok(obj("data", price));
        });
        route("isypos", "PATCH", v1 + "products/(\\w+)/prices/(\\w+)", r ->
                okOr404(merge(find(arr(find("isypos/products", r.g(1)), "prices"), "id", r.g(2)), r.body())));
        route("isypos", "DELETE", v1 + "products/(\\w+)/prices/(\\w+)", r -> {
            JsonArray prices = arr(find("isypos/products", r.g(1)), "prices");
            JsonObject price = find(prices, "id", r.g(2));
            return price != null && prices.remove(price) ? new Res(204, null) : okOr404(null);
        });
        Function<Req, Res> image = r -> {   // multipart field "file"; the stand-in keeps its size
            JsonObject p = find("isypos/products", r.g(1));
            if (p == null) return okOr404(null);
            JsonArray imgs = arr(p, "images");
            JsonObject old = r.m().groupCount() > 1 ? find(imgs, "id", r.g(2)) : null;
            if (old != null) imgs.remove(old);
            JsonObject img = obj("id", NEXT.incrementAndGet(), "is_primary", "true".equals(r.q().get("primary")), "bytes", r.raw().length);
            imgs.add(img);
            return ok(obj("data", img));
        };
        route("isypos", "POST", v1 + "products/(\\w+)/images", image);
        route("isypos", "PUT", v1 + "products/(\\w+)/images/(\\w+)", image);
        route("isypos", "GET", v1 + "store", r -> ok(obj("data", obj("url", base + "/isypos/tienda"))));
        route("isypos", "GET", v1 + "auth/me", r -> ok(obj("data", obj("stores", arrayOf(obj("store_id", "1", "status", "ACTIVE", "url", base + "/isypos/tienda"))))));
        route("isypos", "GET", v1 + "orders", r -> ok(obj("data", all("isypos/orders", o -> !r.q().containsKey("status") || str(o, "status").equals(r.q().get("status"))))));
        route("isypos", "GET", v1 + "orders/(\\w+)", r -> okOr404(wrap("data", find("isypos/orders", r.g(1)))));
        route("isypos", "PATCH", v1 + "orders/(\\w+)/status", r -> {
            JsonObject o = merge(find("isypos/orders", r.g(1)), r.body());
            if (o != null) event("order.status_changed", obj("order_id", str(o, "id"), "folio", str(o, "folio"), "status", str(o, "status")));
            return okOr404(o == null ? null : obj("data", o));
        });

        // WooCommerce: URL = http://127.0.0.1:PORT/woo, consumer key/secret in the query.
        String wc = "wp-json/wc/\\w+/";
        // Real WooCommerce filters products by whatever status value is given and keeps trashed
        // products out unless asked for them. This stub only tells "trash" apart from everything
        // else: any other status value, such as "draft", returns every product that is not
        // trashed.
        route("woo", "GET", wc + "products", r -> ok(all("woo/products", p -> (!r.q().containsKey("sku") || str(p, "sku").equals(r.q().get("sku")))
                && ("trash".equals(r.q().get("status")) == "trash".equals(str(p, "status"))))));
        route("woo", "POST", wc + "products/categories", r -> ok(put("woo/categories", "id", r.body())));
        route("woo", "POST", wc + "products", r -> ok(put("woo/products", "id", r.body())));
        route("woo", "PUT", wc + "products/(\\d+)", r -> okOr404(merge(find("woo/products", r.g(1)), r.body())));
        // In real WooCommerce, a DELETE without force=true only moves the product to the trash and
        // sets its status to "trash". This stub ignores force and always removes the product
        // outright, so a trashed product never shows up in the status=trash listing above.
        route("woo", "DELETE", wc + "products/(\\d+)", r -> {
            JsonObject p = table("woo/products").remove(r.g(1));
            return okOr404(p);
        });
        route("woo", "GET", wc + "products/(\\d+)/variations", r -> ok(arr(find("woo/products", r.g(1)), "variations")));
        route("woo", "POST", wc + "products/(\\d+)/variations", r -> {
            JsonObject v = r.body();
            v.addProperty("id", NEXT.incrementAndGet());
            arr(find("woo/products", r.g(1)), "variations").add(v);
            return ok(v);
        });
        route("woo", "PUT", wc + "products/(\\d+)/variations/(\\d+)", r ->
                okOr404(merge(find(arr(find("woo/products", r.g(1)), "variations"), "id", r.g(2)), r.body())));
        route("woo", "GET", wc + "orders", r -> ok(all("woo/orders", o -> !r.q().containsKey("status") || str(o, "status").equals(r.q().get("status")))));
        route("woo", "PUT", wc + "orders/(\\d+)", r -> okOr404(merge(find("woo/orders", r.g(1)), r.body())));
        route("woo", "POST", "wp-json/wp/v2/media", r -> new Res(201,   // multipart "file", Basic USERNAME:PASSWORD
                put("woo/media", "id", obj("bytes", r.raw().length, "source_url", base + "/woo/media/" + NEXT.incrementAndGet() + ".png"))));

        // Shopify: URL = http://127.0.0.1:PORT/shopify, X-Shopify-Access-Token.
        String sh = "admin/api/[\\w-]+/";
        route("shopify", "GET", sh + "shop.json", r -> ok(obj("shop", obj("name", "stand-in"))));
        route("shopify", "POST", sh + "products.json", r -> {
            JsonObject p = put("shopify/products", "id", sub(r.body(), "product"));
            ids(arr(p, "variants"), "id");
            return ok(obj("product", p));
        });
        route("shopify", "GET", sh + "products/(\\d+).json", r -> okOr404(wrap("product", find("shopify/products", r.g(1)))));
        route("shopify", "PUT", sh + "products/(\\d+).json", r -> okOr404(wrap("product", merge(find("shopify/products", r.g(1)), sub(r.body(), "product")))));
        route("shopify", "DELETE", sh + "products/(\\d+).json", r -> gone("shopify/products", r.g(1), 200));
        route("shopify", "PUT", sh + "variants/(\\d+).json", r -> {
            for (JsonObject p : table("shopify/products").values()) {
                JsonObject v = find(arr(p, "variants"), "id", r.g(1));
                if (v != null) return ok(obj("variant", merge(v, sub(r.body(), "variant"))));
            }
            return okOr404(null);
        });
        // Real Shopify lists only open orders when no status parameter is given. This stub ignores
        // status entirely and filters only by financial_status, so cancelled and closed orders
        // still appear in the list.
        route("shopify", "GET", sh + "orders.json", r -> {
            String fs = r.q().getOrDefault("financial_status", "any");
            return ok(obj("orders", all("shopify/orders", o -> fs.equals("any") || str(o, "financial_status").equals(fs))));
        });
        route("shopify", "POST", sh + "orders/(\\d+)/(cancel|close).json", r ->
                okOr404(wrap("order", merge(find("shopify/orders", r.g(1)), obj("status", r.g(2).equals("cancel") ? "cancelled" : "closed")))));

        // Wix: API_URL = http://127.0.0.1:PORT/wix/ (the code's default is the public host).
        route("wix", "POST", "oauth2/token", r -> ok(obj("access_token", "wix-" + NEXT.incrementAndGet(), "expires_in", 3600)));
        route("wix", "POST", "stores/v1/products/query", r -> ok(obj("products", all("wix/products", p -> true))));
        route("wix", "POST", "stores/v1/products", r -> ok(obj("product", put("wix/products", "id", sub(r.body(), "product")))));
        route("wix", "PUT", "stores/v1/products/(\\d+)", r -> okOr404(wrap("product", merge(find("wix/products", r.g(1)), sub(r.body(), "product")))));
        route("wix", "DELETE", "stores/v1/products/(\\d+)", r -> gone("wix/products", r.g(1), 200));
        route("wix", "POST", "ecom/v1/orders/search", r -> ok(obj("orders", all("wix/orders", o -> true))));

        // Tiendanube: URL = http://127.0.0.1:PORT/tiendanube, header "Authentication: bearer T".
        route("tiendanube", "GET", "store", r -> ok(obj("id", 1, "name", obj("es", "stand-in"))));
        route("tiendanube", "POST", "products", r -> {
            JsonObject p = put("tiendanube/products", "id", r.body());
            ids(arr(p, "variants"), "id");
            return ok(p);
        });
        route("tiendanube", "GET", "products/(\\d+)", r -> okOr404(find("tiendanube/products", r.g(1))));
        route("tiendanube", "PUT", "products/(\\d+)", r -> okOr404(merge(find("tiendanube/products", r.g(1)), r.body())));
        route("tiendanube", "DELETE", "products/(\\d+)", r -> gone("tiendanube/products", r.g(1), 200));
        route("tiendanube", "PUT", "products/(\\d+)/variants/(\\d+)", r ->
                okOr404(merge(find(arr(find("tiendanube/products", r.g(1)), "variants"), "id", r.g(2)), r.body())));
        route("tiendanube", "GET", "orders", r -> ok(all("tiendanube/orders", o -> !r.q().containsKey("payment_status") || str(o, "payment_status").equals(r.q().get("payment_status")))));
        route("tiendanube", "POST", "orders/(\\d+)/(cancel|close|open)", r ->
                okOr404(merge(find("tiendanube/orders", r.g(1)), obj("status", r.g(2).equals("cancel") ? "cancelled" : r.g(2).equals("close") ? "closed" : "open"))));

        // Magento 2: URL = http://127.0.0.1:PORT/magento, Bearer; products are addressed by sku.
        route("magento", "GET", "rest/V1/store/storeConfigs", r -> ok(arrayOf(obj("id", 1, "code", "default"))));
        route("magento", "POST", "rest/V1/products", r -> {
            JsonObject p = sub(r.body(), "product");
            p.addProperty("id", NEXT.incrementAndGet());
            table("magento/products").put(str(p, "sku"), p);
            return ok(p);
        });
        route("magento", "PUT", "rest/V1/products/([^/]+)", r -> okOr404(merge(find("magento/products", r.g(1)), sub(r.body(), "product"))));
        route("magento", "DELETE", "rest/V1/products/([^/]+)", r -> table("magento/products").remove(r.g(1)) == null ? okOr404(null) : new Res(200, new JsonPrimitive(true)));
        route("magento", "GET", "rest/V1/orders", r -> ok(obj("items", all("magento/orders", o -> true))));
        route("magento", "POST", "rest/V1/orders", r -> okOr404(merge(find("magento/orders", str(sub(r.body(), "entity"), "entity_id")), sub(r.body(), "entity"))));

        // PrestaShop: URL = http://127.0.0.1:PORT/prestashop (the code adds /api). Writes need XML there.
        route("prestashop", "GET", "api/", r -> ok(obj("api", obj("products", "products", "orders", "orders"))));
        route("prestashop", "DELETE", "api/products/(\\d+)", r -> gone("prestashop/products", r.g(1), 200));
        route("prestashop", "GET", "api/orders", r -> ok(obj("orders", all("prestashop/orders", o -> true))));

        // VTEX: URL = http://127.0.0.1:PORT/vtex, X-VTEX-API-AppKey / AppToken.
        route("vtex", "GET", "api/catalog_system/pub/category/tree/1", r -> ok(new JsonArray()));
        route("vtex", "POST", "api/catalog/pvt/product", r -> ok(put("vtex/products", "Id", r.body())));
        route("vtex", "PUT", "api/catalog/pvt/product/(\\d+)", r -> okOr404(merge(find("vtex/products", r.g(1)), r.body())));
        route("vtex", "GET", "api/oms/pvt/orders", r -> ok(obj("list", all("vtex/orders", o -> true))));
        route("vtex", "POST", "api/oms/pvt/orders/(\\w+)/cancel", r -> okOr404(merge(find("vtex/orders", r.g(1)), obj("status", "canceled"))));

        // Jumpseller: API_URL = http://127.0.0.1:PORT/jumpseller/, ?login=&authtoken=.
        route("jumpseller", "GET", "store/info.json", r -> ok(obj("store", obj("name", "stand-in"))));
        route("jumpseller", "POST", "products.json", r -> ok(obj("product", put("jumpseller/products", "id", sub(r.body(), "product")))));
        route("jumpseller", "PUT", "products/(\\d+).json", r -> okOr404(wrap("product", merge(find("jumpseller/products", r.g(1)), sub(r.body(), "product")))));
        route("jumpseller", "PUT", "products/(\\d+)/variants/(\\d+).json", r -> {
            JsonObject p = find("jumpseller/products", r.g(1));
            if (p == null) return okOr404(null);
            JsonObject v = find(arr(p, "variants"), "id", r.g(2));
            if (v == null) arr(p, "variants").add(v = obj("id", Long.parseLong(r.g(2))));
            return ok(obj("variant", merge(v, sub(r.body(), "variant"))));
        });
        route("jumpseller", "DELETE", "products/(\\d+).json", r -> gone("jumpseller/products", r.g(1), 200));
        route("jumpseller", "GET", "orders.json", r -> {
            JsonArray a = new JsonArray();
            all("jumpseller/orders", o -> true).forEach(o -> a.add(obj("order", o)));
            return ok(a);
        });
        route("jumpseller", "PUT", "orders/(\\d+).json", r -> okOr404(wrap("order", merge(find("jumpseller/orders", r.g(1)), sub(r.body(), "order")))));

        // BigCommerce: URL = http://127.0.0.1:PORT/bigcommerce, X-Auth-Token.
        route("bigcommerce", "GET", "v2/store", r -> ok(obj("name", "stand-in")));
        route("bigcommerce", "POST", "v3/catalog/products", r -> ok(obj("data", put("bigcommerce/products", "id", r.body()))));
        route("bigcommerce", "PUT", "v3/catalog/products/(\\d+)", r -> okOr404(wrap("data", merge(find("bigcommerce/products", r.g(1)), r.body()))));
        route("bigcommerce", "DELETE", "v3/catalog/products/(\\d+)", r -> gone("bigcommerce/products", r.g(1), 204));
        route("bigcommerce", "POST", "v3/catalog/products/(\\d+)/variants", r -> {
            JsonObject p = find("bigcommerce/products", r.g(1));
            if (p == null) return okOr404(null);
            JsonObject v = r.body();
            v.addProperty("id", NEXT.incrementAndGet());
            arr(p, "variants").add(v);
            return ok(obj("data", v));
        });
        route("bigcommerce", "PUT", "v3/catalog/products/(\\d+)/variants/(\\d+)", r ->
                okOr404(wrap("data", merge(find(arr(find("bigcommerce/products", r.g(1)), "variants"), "id", r.g(2)), r.body()))));
        route("bigcommerce", "GET", "v2/orders", r -> ok(all("bigcommerce/orders", o -> !r.q().containsKey("status_id") || str(o, "status_id").equals(r.q().get("status_id")))));
        route("bigcommerce", "GET", "v2/orders/(\\d+)/products", r -> ok(arr(find("bigcommerce/orders", r.g(1)), "products")));
        route("bigcommerce", "PUT", "v2/orders/(\\d+)", r -> okOr404(merge(find("bigcommerce/orders", r.g(1)), r.body())));

        // Ecwid: URL = http://127.0.0.1:PORT/ecwid, Bearer.
        route("ecwid", "GET", "profile", r -> ok(obj("generalInfo", obj("storeId", 1))));
        route("ecwid", "POST", "products", r -> ok(obj("id", put("ecwid/products", "id", r.body()).get("id"))));
        route("ecwid", "PUT", "products/(\\d+)", r -> merge(find("ecwid/products", r.g(1)), r.body()) == null ? okOr404(null) : ok(obj("updateCount", 1)));
        route("ecwid", "PUT", "products/(\\d+)/combinations/(\\d+)", r -> {
            JsonObject p = find("ecwid/products", r.g(1));
            if (p == null) return okOr404(null);
            JsonObject c = find(arr(p, "combinations"), "id", r.g(2));
            if (c == null) arr(p, "combinations").add(c = obj("id", Long.parseLong(r.g(2))));
            merge(c, r.body());
            return ok(obj("updateCount", 1));
        });
        route("ecwid", "DELETE", "products/(\\d+)", r -> table("ecwid/products").remove(r.g(1)) == null ? okOr404(null) : ok(obj("deleteCount", 1)));
        route("ecwid", "GET", "orders", r -> ok(obj("items", all("ecwid/orders", o -> !r.q().containsKey("paymentStatus") || str(o, "paymentStatus").equals(r.q().get("paymentStatus"))))));
        route("ecwid", "PUT", "orders/(\\w+)", r -> merge(find("ecwid/orders", r.g(1)), r.body()) == null ? okOr404(null) : ok(obj("updateCount", 1)));

        // Square: API_URL = http://127.0.0.1:PORT/square/, Bearer + Square-Version; amounts in cents.
        route("square", "GET", "locations", r -> ok(obj("locations", arrayOf(obj("id", "L1", "name", "stand-in")))));
        route("square", "POST", "catalog/object", r -> {
            JsonObject item = put("square/products", "id", sub(r.body(), "object"));
            ids(arr(sub(item, "item_data"), "variations"), "id");
            return ok(obj("catalog_object", item));
        });
        // Square catalog object ids are non-numeric strings. Here the create route gives ids from
        // the numeric counter, and this path only matches digits, so a delete with a real
        // Square-style id falls through to the "no route" 404.
        route("square", "DELETE", "catalog/object/(\\d+)", r -> table("square/products").remove(r.g(1)) == null ? okOr404(null) : ok(obj("deleted_object_ids", arrayOf(r.g(1)))));
        route("square", "POST", "orders/search", r -> ok(obj("orders", all("square/orders", o -> true))));
    }

    static JsonObject wrap(String key, JsonObject o) { return o == null ? null : obj(key, o); }
    static JsonArray arrayOf(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) if (i instanceof JsonElement j) a.add(j); else a.add(String.valueOf(i));
        return a;
    }

    /** Pushes one event to every open /isypos/api/v1/events stream. */
    static void event(String name, JsonObject data) {
        byte[] msg = ("event: " + name + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : SSE) {
            try { out.write(msg); out.flush(); } catch (IOException e) { SSE.remove(out); }
        }
    }

    static void beat(OutputStream out) {
        try { out.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8)); out.flush(); } catch (IOException e) { SSE.remove(out); }
    }

    // ---- test control: place orders, read what the program sent ----
    static Res control(String method, String platform, String what, JsonObject body) {
        if (method.equals("POST") && what.equals("orders")) {
            JsonObject o = put(platform + "/orders", ORDER_ID.getOrDefault(platform, "id"), body);
            if (platform.equals("isypos")) event("notification.created", obj("entity_type", "order", "type", "NEW_ORDER", "entity_id", str(o, "id")));
            return ok(o);
        }
        if (what.equals("listeners")) return ok(obj("count", SSE.size()));   // open event streams
        return ok(all(platform + "/" + what, x -> true));
    }

    static void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
            int slash = path.indexOf('/');
            String platform = slash < 0 ? path : path.substring(0, slash);
            String rest = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> q = new HashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonObject body = null;
            try {
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException notJson) { /* multipart or form body */ }
            String method = ex.getRequestMethod();
            if (platform.equals("isypos") && rest.equals("api/v1/events")) {
                ex.getResponseHeaders().set("Content-Type", "text/event-stream");
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                out.write("retry: 1000\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                SSE.add(out);
                while (SSE.contains(out)) {
                    try { Thread.sleep(15000); } catch (InterruptedException e) { return; }
                    beat(out);   // a comment line; drops the stream once the client is gone
                }
                return;
            }
            Res res = null;
            if (platform.equals("_control")) {
                String[] parts = rest.split("/");
                synchronized (STORE) {
                    res = control(method, parts[0], parts.length > 1 ? parts[1] : "products", body == null ? new JsonObject() : body);
                }
            } else {
                for (Route rt : TABLES.getOrDefault(platform, List.of())) {
                    Matcher m = rt.path().matcher(rest);
                    if (rt.method().equals(method) && m.matches()) {
                        synchronized (STORE) {
                            res = rt.h().apply(new Req(method, m, q, body == null ? new JsonObject() : body, raw));
                        }
                        break;
                    }
                }
            }
            if (res == null) res = new Res(404, obj("message", "no route " + method + " /" + path));
            byte[] out = res.body() == null || res.body() instanceof JsonNull ? new byte[0] : res.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(res.status(), out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
