package javalin.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import api.AppSetting;

/**
 * Base de los clientes HTTP de la caja adicional: JSON contra el servidor de URL_SERVIDOR.
 * Una respuesta fuera de 2xx se lanza como IllegalStateException con el mensaje del servidor.
 */
public abstract class ApiClient {

    protected static final Gson GSON = new Gson();

    /**
     * One client is shared by every subclass. The 10 s limit covers connecting only; each request
     * also has its own 60 s limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private static final Type MAP_LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {}.getType();
    private static final Type STRING_MAP_LIST_TYPE = new TypeToken<List<Map<String, String>>>() {}.getType();

    /** URL del servidor, sin barra final. */
    protected String baseUrl() {
        return AppSetting.URL_SERVIDOR.getValue();
    }

    /** Envía la petición y devuelve el cuerpo JSON tal cual; body null va sin cuerpo. */
    protected String sendRequest(String method, String path, Map<String, Object> body) {
        // Trailing slashes are stripped from the base, so a base ending in "/" plus a path
        // starting with "/" gives a single slash.
        String url = baseUrl().replaceAll("/+$", "") + path;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json");
        if (body != null) {
            request.header("Content-Type", "application/json; charset=utf-8")
                    .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo conectar con el servidor " + url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Consulta al servidor interrumpida", e);
        }
        // Any status outside 2xx fails, including 3xx, since the client does not follow redirects
        // by default.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException(errorMessage(response.statusCode(), response.body()));
        }
        return response.body();
    }

    /** El "message" del cuerpo JSON de error, o el cuerpo completo si no lo trae. */
    private static String errorMessage(int status, String body) {
        String text = body == null ? "" : body.trim();
        try {
            // An empty body or one that is not an object falls through to the generic text.
            var json = JsonParser.parseString(text);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")
                    && !json.getAsJsonObject().get("message").isJsonNull()) {
                // getAsString throws for an object or array message, and the catch then falls back
                // to the text.
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
            // cuerpo no JSON: se devuelve el texto
        }
        return "Error HTTP " + status + (text.isEmpty() ? "" : ": " + text);
    }

    @SuppressWarnings("unchecked")
    private String send(String method, String path, Map<String, ?> body) {
        // The cast lets Map<String, ?> bodies reach sendRequest, which only serializes them.
        return sendRequest(method, path, (Map<String, Object>) body);
    }

    protected final Map<String, Object> getMap(String path) {
        // Gson returns null for an empty body, so callers may get null instead of a map.
        return GSON.fromJson(send("GET", path, null), MAP_TYPE);
    }

    protected final Map<String, Object> postMap(String path, Map<String, ?> body) {
        return GSON.fromJson(send("POST", path, body), MAP_TYPE);
    }

    protected final Map<String, Object> putMap(String path, Map<String, ?> body) {
        return GSON.fromJson(send("PUT", path, body), MAP_TYPE);
    }

    protected final Map<String, Object> deleteMap(String path) {
        return GSON.fromJson(send("DELETE", path, null), MAP_TYPE);
    }

    protected final List<Map<String, Object>> getMapList(String path) {
        return GSON.fromJson(send("GET", path, null), MAP_LIST_TYPE);
    }

    protected final List<Map<String, Object>> postForList(String path, Map<String, ?> body) {
        return GSON.fromJson(send("POST", path, body), MAP_LIST_TYPE);
    }

    protected final List<Map<String, String>> getList(String path) {
        return GSON.fromJson(send("GET", path, null), STRING_MAP_LIST_TYPE);
    }

    /** Codifica un segmento o valor de URL (espacio como %20); null da "". */
    protected static String encode(String value) {
        // URLEncoder writes spaces as "+". The replace turns "a b" into "a%20b". A literal plus
        // was already encoded as "%2B" and stays so.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Número o texto numérico como int; cualquier otro valor da 0. */
    public static int getInt(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            // Parsing as double accepts "3.7", which truncates to 3. Text beyond int range
            // saturates: "1e12" gives Integer.MAX_VALUE.
            return value == null ? 0 : (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Texto del valor; null da "". */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** true para Boolean true, "true"/"1" o un número distinto de 0. */
    public static boolean getBoolean(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number number) {
            // 0.0 and -0.0 are false; any other number, such as 0.5, is true.
            return number.doubleValue() != 0;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        // Any other text, such as "yes" or "2", is false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** Respuesta con "ok" verdadero. */
    public static boolean isOk(Map<String, ?> response) {
        return getBoolean(response, "ok");
    }

    /** Lista de mapas con los valores como texto; lo que no es lista de mapas da lista vacía. */
    public static List<Map<String, String>> toListOfStringMaps(Object raw) {
        List<Map<String, String>> result = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                // Items that are not maps are skipped, so the result can be shorter than the
                // input.
                if (item instanceof Map<?, ?> map) {
                    Map<String, String> row = new LinkedHashMap<>();
                    map.forEach((k, v) -> row.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
                    result.add(row);
                }
            }
        }
        return result;
    }
}
