/*
 * STAND-IN (not part of the program): a small local copy of the two outside services behind the
 * Products tab, for tests and trying the program offline. Only the JDK is needed; it listens on
 * 127.0.0.1 only. It is not any real service.
 *
 * 1) The cloud barcode/product API (api.ProductApiClient; setting api_products_url, stored as
 *    VAR_API_PRODUCTS_URL = http://127.0.0.1:<port>/api/barcode/):
 *      GET  {prefix}/barcode/{code}/   200 {error:false, data:{product:{code, sku, short_name},
 *                                      brand:{name_brand}, descriptions:[{name}], images:[{url, name}],
 *                                      price_lists:[{currency, quantity, prices:{PUBLICO, ...}}],
 *                                      costs:[{cost, quantity, unit}], prices:[{store, date_created,
 *                                      currency, price, unit}]}}
 *                                      404 {error:true, message} when the code is not in the table
 *      POST {prefix}/products          body {barcode, name, brand, cost, price, currency, country,
 *                                      category, unit}; needs "Authorization: Bearer ..." (else
 *                                      401); adds the product to the table, 201 {error:false, data}
 *    The table lives in memory and starts with two sample products.
 * 2) The image search page (api.BingImageDownloader; -Disypos.imageSearchUrl=
 *    http://127.0.0.1:<port>/images/search?q=): GET /images/search?q=<text> answers an HTML page
 *    holding murl&quot;:&quot;http://127.0.0.1:<port>/img/<n>.png&quot; for the text.
 * 3) GET /img/<name>.png: a small generated PNG (a coloured square).
 *
 * Start: java stubs/catalog/CatalogStandIn.java [port]   (default 8094); see README.md beside it.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class CatalogStandIn {

    /** One product of the table: what the lookup answers. */
    record Item(String barcode, String name, String brand, double cost, double price, String currency, String unit) {}

    private static final Pattern BARCODE = Pattern.compile(".*/barcode/([^/]+)/?$");
    private final Map<String, Item> table = new ConcurrentHashMap<>();
    private final int port;
    private HttpServer server;
    private String base;

    public CatalogStandIn(int port) {
        this.port = port;
        put(new Item("7501000111206", "REFRESCO COLA 600 ML", "REFRESQUERA", 12.5, 18.0, "MXN", "PIEZA"));
        put(new Item("7502000222305", "GALLETAS DE AVENA 300 G", "HORNO", 20.0, 29.0, "MXN", "PIEZA"));
    }

    /** Starts listening; returns the port (useful when 0 was given). */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void put(Item item) {
        table.put(item.barcode(), item);
    }

    /** Leading zeros do not count, as in the program ("07501..." = "7501..."). */
    private Item find(String code) {
        Item item = table.get(code);
        if (item != null) return item;
        String stripped = code.replaceFirst("^0+", "");
        for (Item i : table.values()) {
            if (i.barcode().replaceFirst("^0+", "").equals(stripped)) return i;
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m = BARCODE.matcher(path);
            if (method.equals("GET") && m.matches()) {
                Item item = find(m.group(1));
                if (item == null) {
                    send(ex, 404, "application/json", "{\"error\":true,\"message\":\"Producto no encontrado\"}");
                } else {
                    send(ex, 200, "application/json", "{\"error\":false,\"data\":" + json(item) + "}");
                }
            } else if (method.equals("POST") && path.endsWith("/products")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    send(ex, 401, "application/json", "{\"error\":true,\"message\":\"Unauthorized\"}");
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String barcode = field(body, "barcode");
                if (barcode.isEmpty() || field(body, "name").isEmpty()) {
                    send(ex, 400, "application/json", "{\"error\":true,\"message\":\"barcode y name son obligatorios\"}");
                    return;
                }
                Item item = new Item(barcode, field(body, "name"), field(body, "brand"), number(field(body, "cost")),
                        number(field(body, "price")), field(body, "currency").isEmpty() ? "MXN" : field(body, "currency"),
                        field(body, "unit").isEmpty() ? "PIEZA" : field(body, "unit").toUpperCase());
                put(item);
                send(ex, 201, "application/json", "{\"error\":false,\"data\":" + json(item) + "}");
            } else if (method.equals("GET") && path.equals("/images/search")) {
                String q = query(ex.getRequestURI().getRawQuery(), "q");
                String url = base + "/img/" + Math.abs(q.hashCode()) + ".png";
                send(ex, 200, "text/html; charset=utf-8", "<html><body><div class=\"imgpt\"><a class=\"iusc\" m=\"{&quot;murl&quot;:&quot;"
                        + url + "&quot;,&quot;t&quot;:&quot;" + esc(q) + "&quot;}\"></a></div></body></html>");
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, "image/png", png(path.hashCode()));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain", "catalog stand-in");
            } else {
                send(ex, 404, "application/json", "{\"error\":true,\"message\":\"Not Found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", "{\"error\":true,\"message\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    private String json(Item i) {
        String today = LocalDate.now().toString();
        return "{\"product\":{\"code\":\"" + esc(i.barcode()) + "\",\"sku\":\"\",\"short_name\":\"" + esc(i.name()) + "\"},"
                + "\"brand\":{\"name_brand\":\"" + esc(i.brand()) + "\"},"
                + "\"descriptions\":[{\"name\":\"" + esc(i.name()) + "\"}],"
                + "\"images\":[{\"url\":\"" + base + "/img/" + esc(i.barcode()) + ".png\",\"name\":\"" + esc(i.name()) + "\"}],"
                + "\"price_lists\":[{\"currency\":\"" + esc(i.currency()) + "\",\"quantity\":1,\"prices\":{\"PUBLICO\":" + i.price() + "}}],"
                + "\"costs\":[{\"cost\":" + i.cost() + ",\"quantity\":1,\"unit\":\"" + esc(i.unit()) + "\"}],"
                + "\"prices\":[{\"store\":\"TIENDA DE PRUEBA\",\"date_created\":\"" + today + "T10:00:00\",\"currency\":\""
                + esc(i.currency()) + "\",\"price\":\"" + i.price() + "\",\"unit\":\"" + esc(i.unit()) + "\"}]}";
    }

    /** A 64x64 square in a colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(seed & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A string or number field of a flat JSON object (enough for the program's POST body). */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE+]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String query(String raw, String key) {
        if (raw == null) return "";
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new CatalogStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8094).start();
        System.out.println("Catalog stand-in on http://127.0.0.1:" + port
                + "  (api_products_url = http://127.0.0.1:" + port + "/api/barcode/,"
                + " -Disypos.imageSearchUrl=http://127.0.0.1:" + port + "/images/search?q=)");
    }
}
