/*
 * Sends RouterOS REST requests and turns the JSON replies into string maps, or does nothing when
 * no host is set. The constructor fixes the base URL, the Basic credentials and one HttpClient,
 * which every call then shares. With TLS on, that client accepts any server certificate chain.
 * query, execute, update, remove and add use GET, PUT, PATCH, DELETE and POST, and all of them go
 * through send. send builds the URL and turns statuses of 400 and above, and transport failures,
 * into IllegalStateException.
 */
package api.mikrotik2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.mikrotik.MikrotikConfig;
import api.mikrotik.RouterClient;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Cliente MikroTik RouterOS sobre la API REST (/rest/), por HTTP o HTTPS.
 *
 * Usa java.net.http con auth Basic; con TLS acepta certificados autofirmados.
 * Si no hay host configurado, las peticiones no se envían.
 */
public class MikroTikRestClient implements RouterClient {

    private static final Logger LOGGER = Logger.getLogger(MikroTikRestClient.class.getName());

    private final String baseUrl;
    private final String authHeader;
    private final HttpClient httpClient;
    /**
     * False when the host is null or blank. send then returns null without contacting anything, so
     * query yields an empty list and execute yields null.
     */
    private final boolean enabled;

    public MikroTikRestClient(MikrotikConfig config) {
        this.enabled = config.getHost() != null && !config.getHost().trim().isEmpty();
        String scheme = config.isTls() ? "https" : "http";
        this.baseUrl = scheme + "://" + config.getHost() + ":" + config.getPort() + "/rest/";
        String creds = config.getUser() + ":" + config.getPassword();
        this.authHeader = "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));

        // 15 s limits only connection setup; send adds a 20 s limit per request.
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15));
        if (config.isTls()) {
            SSLContext lenient = createLenientSslContext();
            // If the context could not be built, the client keeps the default SSL context and its
            // normal certificate checks.
            if (lenient != null) {
                builder.sslContext(lenient);
            }
        }
        this.httpClient = builder.build();
    }

    /**
     * Filters become query-string parameters. A JSON array yields one map per element, a single
     * object yields one map, and any other body yields an empty list.
     */
    @Override
    public final List<Map<String, String>> query(String path, Map<String, String> filters) {
        List<Map<String, String>> result = new ArrayList<>();
        HttpResponse<String> response = send(path, "GET", filters, null);
        // Statuses of 400 and above never reach here, because send throws for them.
        if (response == null || response.statusCode() != 200) {
            // Sin respuesta o estado distinto de 200: lista vacía
            return result;
        }
        JsonElement body = JsonParser.parseString(response.body());
        if (body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                result.add(toMap(e.getAsJsonObject()));
            }
        } else if (body.isJsonObject()) {
            result.add(toMap(body.getAsJsonObject()));
        }
        return result;
    }

    @Override
    public final String execute(String command, Map<String, String> params) {
        // PUT <command-path> con cuerpo JSON; si la respuesta trae .id, se devuelve
        HttpResponse<String> response = send(command, "PUT", null, toJson(params));
        // Only a 200 or 201 whose body is an object with a ".id" key gives a result, and that id
        // is returned as text.
        if (response != null && (response.statusCode() == 200 || response.statusCode() == 201)) {
            JsonElement body = JsonParser.parseString(response.body());
            if (body.isJsonObject() && body.getAsJsonObject().has(".id")) {
                return body.getAsJsonObject().get(".id").getAsString();
            }
        } else if (response != null) {
            // Reached only for other statuses below 400, since send has already thrown for higher
            // ones.
            LOGGER.log(Level.WARNING, "agregar {0} -> {1}: {2}",
                    new Object[]{command, response.statusCode(), response.body()});
        }
        return null;
    }

    /**
     * The response is discarded, so failures show up only as the exception from send.
     */
    @Override
    public final void update(String command, String id, Map<String, String> params) {
        // A null or blank id patches the command path itself; otherwise the id is encoded as one
        // extra path segment.
        String path = (id == null || id.isBlank()) ? command : (command + "/" + urlEncode(id));
        send(path, "PATCH", null, toJson(params));
    }

    @Override
    public final void remove(String command, String id) {
        // A null id encodes to "", which gives a path ending in a slash.
        send(command + "/" + urlEncode(id), "DELETE", null, null);
    }

    @Override
    public final void add(String command, Map<String, String> params) {
        send(command, "POST", null, toJson(params));
    }

    /**
     * Envía la petición. Devuelve null si no hay host configurado.
     * Con 400+ lanza IllegalStateException con el código y el cuerpo (recortado a 240 caracteres).
     */
    private HttpResponse<String> send(String path, String method, Map<String, String> query, String jsonBody) {
        if (!enabled) {
            return null;
        }
        try {
            StringBuilder url = new StringBuilder(baseUrl).append(path);
            if (query != null && !query.isEmpty()) {
                url.append("?");
                boolean first = true;
                // Keys and values are encoded separately and joined with = and &, in the map's
                // iteration order; for example, {name: "a b"} gives ?name=a%20b.
                for (Map.Entry<String, String> e : query.entrySet()) {
                    if (!first) {
                        url.append("&");
                    }
                    url.append(urlEncode(e.getKey())).append("=").append(urlEncode(e.getValue()));
                    first = false;
                }
            }

            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url.toString()))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", authHeader)
                    .header("Accept", "application/json");
            // Content-Type is sent only when there is a body, and method() serves every verb,
            // including a bodiless DELETE or GET.
            if (jsonBody != null) {
                builder.header("Content-Type", "application/json");
                builder.method(method, HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) {
                String bodyText = response.body() == null ? "" : response.body();
                // The message keeps at most the first 240 characters of the error body.
                if (bodyText.length() > 240) {
                    bodyText = bodyText.substring(0, 240);
                }
                throw new IllegalStateException("MikroTik REST HTTP " + response.statusCode() + " " + path + ": " + bodyText);
            }
            return response;
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (Exception e) {
            String msgError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            throw new IllegalStateException("No se pudo conectar a MikroTik REST (" + baseUrl + "): " + msgError, e);
        }
    }

    /**
     * Strings, numbers and booleans become their plain text, while nested objects, arrays and JSON
     * null become their JSON text, so a null field becomes "null".
     */
    private static Map<String, String> toMap(JsonObject object) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }

    /**
     * Every value is written as a JSON string, and null params give "{}".
     */
    private static String toJson(Map<String, String> params) {
        JsonObject object = new JsonObject();
        if (params != null) {
            params.forEach(object::addProperty);
        }
        return object.toString();
    }

    /**
     * null becomes "", so a null query value yields "key=". Reserved characters are
     * percent-encoded, so "a/b" becomes "a%2Fb" and an id stays a single path segment.
     */
    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        // A space is %20: in a path segment (an id such as "2 HORAS") "+" would stay a plus sign.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * SSLContext que <strong>acepta cualquier certificado</strong>, incluidos los autofirmados.
     * Devuelve null si no se puede crear.
     */
    private static SSLContext createLenientSslContext() {
        try {
            // The empty check methods accept any chain, and no accepted issuers are advertised.
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean that no client certificate is offered.
            ctx.init(null, trustAll, new SecureRandom());
            return ctx;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No se pudo crear SSLContext confiable", e);
            return null;
        }
    }
}
