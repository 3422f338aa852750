/*
 * Sends JSON and multipart/form-data requests over one shared java.net.http client and turns the
 * responses into Gson elements. Each public verb method builds an absolute URL with buildUrl from
 * the normalized base URL, then hands off to sendJson or sendMultipart, which add this instance's
 * fixed headers, send synchronously and parse the body. Failures never throw to the caller: they
 * return null and record the status code and a readable message in two volatile fields. Each
 * request first resets those fields, so getLastStatusCode and getLastError describe only the most
 * recent call on this instance. A blank 2xx body comes back as an empty JsonObject, so success
 * stays distinguishable from failure by a null check.
 */
package api.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonHttpClient {

    private static final Logger logger = Logger.getLogger(JsonHttpClient.class.getName());

    /**
     * Cliente HTTP compartido por todas las instancias.
     */
    static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    /**
     * Always ends with "/" after construction, so buildUrl can append a relative endpoint
     * directly.
     */
    private final String baseUrl;
    /**
     * Stored as passed, not copied. Every request adds all of its entries, so later changes to the
     * map show up in subsequent requests.
     */
    private final Map<String, String> headers;

    public JsonHttpClient(String baseUrl, Map<String, String> headers) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.headers = headers;
    }

    /**
     * A null or empty query adds no query string.
     */
    public final JsonElement get(String endpoint, Map<String, String> query) {
        return sendJson(buildUrl(endpoint, query), "GET", null);
    }

    /**
     * A null body goes out with no body and no Content-Type header. Otherwise the element's JSON
     * text is sent.
     */
    public final JsonElement post(String endpoint, JsonElement body) {
        return sendJson(buildUrl(endpoint, null), "POST", body == null ? null : body.toString());
    }

    public final JsonElement put(String endpoint, JsonElement body) {
        return sendJson(buildUrl(endpoint, null), "PUT", body == null ? null : body.toString());
    }

    public final JsonElement patch(String endpoint, JsonElement body) {
        return sendJson(buildUrl(endpoint, null), "PATCH", body == null ? null : body.toString());
    }

    /**
     * DELETE never sends a body.
     */
    public final JsonElement delete(String endpoint) {
        return sendJson(buildUrl(endpoint, null), "DELETE", null);
    }

    /**
     * Envía un archivo como multipart/form-data.
     *
     * @param endpoint      URL relativa del recurso REST.
     * @param query         Parámetros opcionales agregados a la URL.
     * @param fieldName     Nombre del campo definido por el servicio destino.
     * @param archivo       Ruta del archivo local.
     * @param contentType   Tipo MIME de la parte enviada.
     * @return Respuesta JSON o `null` si falló la carga.
     */
    public final JsonElement postMultipart(String endpoint, Map<String, String> query, String fieldName,
                                           Path archivo, String contentType) {
        // Returns null without sending anything when the path is not an existing regular file.
        return sendMultipart(buildUrl(endpoint, query), "POST", fieldName, archivo, contentType);
    }

    public final JsonElement putMultipart(String endpoint, Map<String, String> query, String fieldName,
                                          Path archivo, String contentType) {
        // Same flow as postMultipart, but sent with PUT.
        return sendMultipart(buildUrl(endpoint, query), "PUT", fieldName, archivo, contentType);
    }

    /**
     * Written by both send methods on every call. Volatile makes the latest write visible to other
     * threads, but with concurrent calls on one instance the value belongs to whichever call wrote
     * last, so read it right after the call of interest.
     */
    private volatile int ultimoCodigoEstado = 0;
    /**
     * An empty string means the last call succeeded or no call has run yet.
     */
    private volatile String ultimoError = "";

    /**
     * Código HTTP de la última petición; 0 si no se obtuvo respuesta.
     */
    public final int getLastStatusCode() {
        return ultimoCodigoEstado;
    }

    /**
     * Último error legible de la última petición; vacío si no hubo error.
     */
    public final String getLastError() {
        return ultimoError;
    }

    private JsonElement sendJson(String indicadorURL, String method, String body) {
        // Resetting both fields first keeps an earlier call's status and error from being reported
        // for this one.
        ultimoCodigoEstado = 0;
        ultimoError = "";
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(indicadorURL))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "application/json");
            // HttpRequest.Builder.header adds values rather than replacing them. Every entry of
            // the instance map is appended after Accept.
            headers.forEach(builder::header);
            // Content-Type is declared only when there is a body. GET and DELETE go out with
            // noBody.
            if (body != null) {
                builder.header("Content-Type", "application/json");
                builder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }
            // Blocks until the response arrives. If the 30-second request timeout expires, the
            // exception lands in the outer catch.
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // The status is recorded before any check, so callers can test it even when this
            // method returns null, as the readiness probes do.
            ultimoCodigoEstado = response.statusCode();
            // Anything outside 200–299 counts as failure. For example, a 404 returns null, leaves
            // getLastStatusCode() at 404 and sets a message naming the URL.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                ultimoError = "HTTP " + response.statusCode() + " al llamar " + indicadorURL
                        + ". Verifique la URL API, el token y sus permisos.";
                // resumirCuerpo summarizes the body before logging, so a long error page is
                // shortened to at most 500 characters.
                logger.log(Level.WARNING, "{0}. Respuesta: {1}", new Object[]{ultimoError, resumirCuerpo(response.body())});
                return null;
            }
            // A 204 or a blank 200 returns an empty object rather than null, so callers that only
            // test for null treat it as success.
            if (response.body() == null || response.body().isBlank()) {
                return new JsonObject();
            }
            try {
                return JsonParser.parseString(response.body());
            } catch (RuntimeException parseError) {
                String contentType = response.headers().firstValue("Content-Type").orElse("desconocido");
                ultimoError = "HTTP " + response.statusCode() + ", pero la URL no devolvió JSON (Content-Type: " + contentType
                        + "). Verifique que sea la URL API y no la URL pública de la tienda.";
                logger.log(Level.WARNING, "{0} {1}: {2}", new Object[]{method, indicadorURL, ultimoError});
                return null;
            }
        } catch (Exception ex) {
            ultimoError = "No fue posible llamar " + indicadorURL + ": "
                    + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            logger.log(Level.SEVERE, ultimoError);
            return null;
        }
    }

    private JsonElement sendMultipart(String indicadorURL, String method, String fieldName,
                                      Path archivo, String contentType) {
        ultimoCodigoEstado = 0;
        ultimoError = "";
        // This check runs before the try, so a missing file returns null with status 0 and nothing
        // is logged.
        if (archivo == null || !Files.isRegularFile(archivo)) {
            ultimoError = "No existe el archivo que se intentó subir.";
            return null;
        }
        try {
            // A random UUID with its hyphens removed makes it unlikely that the boundary text also
            // occurs inside the file bytes.
            String boundary = "----Nortesoft" + UUID.randomUUID().toString().replace("-", "");
            // Quotes, CR and LF in the file name are replaced with "_", so the name cannot close
            // the quoted filename or end the header line early. For example, a"b.png is sent as
            // a_b.png.
            String encabezado = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + archivo.getFileName().toString()
                    .replace("\"", "_").replace("\r", "_").replace("\n", "_") + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n";
            byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // The parts are sent in order: the part header, the file contents streamed by ofFile,
            // then the closing boundary. An unreadable file makes ofFile throw, and the catch
            // below handles it.
            HttpRequest.BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.concat(
                    HttpRequest.BodyPublishers.ofByteArray(encabezado.getBytes(StandardCharsets.UTF_8)),
                    HttpRequest.BodyPublishers.ofFile(archivo),
                    HttpRequest.BodyPublishers.ofByteArray(footer));
            // Uploads get a 60-second timeout, double the JSON one. The instance headers are added
            // after the multipart Content-Type.
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(indicadorURL))
                    .timeout(Duration.ofSeconds(60))
                    .header("Accept", "application/json")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary);
            headers.forEach(builder::header);
            builder.method(method, bodyPublisher);
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            ultimoCodigoEstado = response.statusCode();
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                ultimoError = "HTTP " + response.statusCode() + " al subir la imagen a " + indicadorURL
                        + ". Verifique el token y el permiso products:write.";
                logger.log(Level.WARNING, "{0}. Respuesta: {1}", new Object[]{ultimoError, resumirCuerpo(response.body())});
                return null;
            }
            // Unlike sendJson, a non-JSON 2xx body makes parseString throw here. The outer catch
            // then reports it with the upload message, while the recorded status stays at the 2xx
            // code.
            return response.body() == null || response.body().isBlank()
                    ? new JsonObject() : JsonParser.parseString(response.body());
        } catch (Exception ex) {
            ultimoError = "No fue posible subir la imagen a " + indicadorURL + ": "
                    + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            logger.log(Level.SEVERE, ultimoError);
            return null;
        }
    }

    /**
     * Collapses each whitespace run to one space, trims, and keeps at most 500 characters, adding
     * "..." only when it cuts. A 700-character body is logged as its first 500 characters followed
     * by "...".
     */
    private static String resumirCuerpo(String body) {
        if (body == null || body.isBlank()) {
            return "(sin contenido)";
        }
        String normalizado = body.replaceAll("\\s+", " ").trim();
        int inicio = Math.min(normalizado.length(), 500);
        return normalizado.substring(0, inicio) + (normalizado.length() > inicio ? "..." : "");
    }

    private String buildUrl(String endpoint, Map<String, String> query) {
        StringBuilder builder = new StringBuilder(baseUrl).append(endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
        if (query != null && !query.isEmpty()) {
            builder.append(endpoint.contains("?") ? "&" : "?");
            boolean first = true;
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (!first) {
                    builder.append("&");
                }
                builder.append(urlEncode(entry.getKey())).append("=").append(urlEncode(entry.getValue()));
                first = false;
            }
        }
        return builder.toString();
    }

    /**
     * Codifica un valor para la URL en UTF-8; {@code null} produce una cadena vacía.
     */
    public static String urlEncode(String value) {
        // A null key or value becomes an empty string, so a null value for "k" is sent as "k=".
        if (value == null) {
            return "";
        }
        // Uses form encoding, so a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
