/*
 * Starts the stores server source as a separate java process, at most once per JVM through
 * shared(), and keeps its base URL. Settings for each StorePlatform point that platform at its own
 * path prefix on this server. Helpers then place orders and read back products and orders through
 * the server's control routes. Every request goes through send, which parses the response body as
 * JSON. A shutdown hook kills the process when the JVM exits.
 */
package api.platforms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.http.StorePlatform;

/**
 * The stores stand-in (stubs/stores/StoreStandIn.java) run as its own process, once per test JVM,
 * and its test control routes.
 */
public final class StoreStandInProcess {

    private static StoreStandInProcess shared;
    public final String base;

    private StoreStandInProcess() throws Exception {
        int port;
        // A free port is found by binding an ephemeral socket and closing it at once, so the child
        // process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The java launcher from java.home runs the .java file directly as single-file source,
        // with only Gson on the classpath. Stderr is merged into stdout, so a startup error shows
        // up as the first line read below.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", gson, "stubs/stores/StoreStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // readLine blocks until the child prints its first line; null means the process ended
        // without printing anything.
        String line = out.readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("the stores stand-in did not start: " + line);
        }
        // After startup the output is read and discarded on a daemon thread, so the child cannot
        // stall on a full pipe and the thread does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        base = "http://127.0.0.1:" + port;
    }

    /**
     * Synchronized so concurrent callers share one process. A constructor that throws leaves
     * shared null, so the next call tries again.
     */
    public static synchronized StoreStandInProcess shared() throws Exception {
        if (shared == null) {
            shared = new StoreStandInProcess();
        }
        return shared;
    }

    /** Path prefix of each platform in the stand-in. */
    public static String prefix(StorePlatform platform) {
        // Only these three platforms have a prefix that differs from their name; for example
        // WOOCOMMERCE maps to "woo", and every other platform uses its lower-cased enum name.
        return switch (platform) {
            case ISYPOS_STORE -> "isypos";
            case WOOCOMMERCE -> "woo";
            case SQUARE_ONLINE -> "square";
            default -> platform.name().toLowerCase();
        };
    }

    /** Store settings (as the store dialog saves them) that point the platform at the stand-in. */
    public Properties settings(StorePlatform platform) {
        Properties p = new Properties();
        p.setProperty("PLATFORM", platform.name());
        p.setProperty("CONFIG", "1000");
        String url = base + "/" + prefix(platform);
        // Only ISYPOS_STORE gets /api/v1 on URL, giving base/isypos/api/v1 against base/woo for
        // WOOCOMMERCE; API_URL always ends in a slash.
        p.setProperty("URL", platform == StorePlatform.ISYPOS_STORE ? url + "/api/v1" : url);
        p.setProperty("API_URL", url + "/");
        p.setProperty("AUTH_TOKEN", "token-prueba");
        p.setProperty("AUTH_KEY", "key-prueba");
        p.setProperty("AUTH_SECRET", "secret-prueba");
        p.setProperty("USERNAME", "usuario");
        p.setProperty("PASSWORD", "clave");
        p.setProperty("STORE_ID", "L1");
        return p;
    }

    public JsonElement get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    /** Places an order (in the platform's own JSON) in the stand-in; returns it with its id. */
    public JsonObject placeOrder(StorePlatform platform, String json) throws Exception {
        // The response body must be a JSON object, or getAsJsonObject throws.
        return send(HttpRequest.newBuilder(URI.create(base + "/_control/" + prefix(platform) + "/orders"))
                .POST(HttpRequest.BodyPublishers.ofString(json))).getAsJsonObject();
    }

    /** The product the program published with that sku, or null. */
    public JsonObject product(StorePlatform platform, String sku) throws Exception {
        for (JsonElement e : get("/_control/" + prefix(platform) + "/products").getAsJsonArray()) {
            // Matches on the product's JSON text containing the quoted sku, so a sku equal to any
            // string value in the product counts; the first match in list order is returned.
            if (e.toString().contains("\"" + sku + "\"")) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject order(StorePlatform platform, String id) throws Exception {
        for (JsonElement e : get("/_control/" + prefix(platform) + "/orders").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            // An order with no id compares against an empty string, so it never matches a
            // non-empty id; id itself must not be null.
            if (id.equals(o.has("id") ? o.get("id").getAsString() : "")) {
                return o;
            }
        }
        return null;
    }

    private static JsonElement send(HttpRequest.Builder request) throws Exception {
        // A new client per call; the status code is not checked, only the body is parsed, so a
        // non-JSON error body throws here.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body());
    }
}
