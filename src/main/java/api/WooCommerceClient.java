/*
 * Thin client for the WooCommerce REST API under wp-json/wc/<version>/ on a shop's base URL. Each
 * public call builds a URL with buildUrl, which appends the consumer key and secret as query
 * parameters, then builds a request with buildRequest. The request is sent synchronously on the
 * instance's single HttpClient, and the JSON reply is turned into plain maps and lists by
 * fromJson. Request bodies go the other way through toJsonObject. No call throws: failures and
 * unexpected statuses are logged, getAll returns an empty or partial list, and create, update and
 * delete return null.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WooCommerceClient {
    
    private static final Logger LOG = Logger.getLogger(WooCommerceClient.class.getName());
    
    private final String baseUrl;
    private final String consumerKey;
    private final String consumerSecret;
    private final String apiVersion;
    private final HttpClient httpClient;
    
    public WooCommerceClient(String baseUrl, String consumerKey, String consumerSecret, String apiVersion) {
        // Normalizes the trailing slash so buildUrl can append wp-json directly. A base without
        // the slash gains one, and a base that has it stays unchanged. A null baseUrl throws
        // NullPointerException here.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        // A null version defaults to v3, which gives paths such as wp-json/wc/v3/products.
        this.apiVersion = apiVersion != null ? apiVersion : "v3";
        // This sets a 60-second connect timeout. buildRequest adds a separate 60-second
        // per-request timeout on top of it.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(60))
                .build();
    }
    
    /**
     * Sends one GET and maps whatever the server returns. It follows no further pages, so the
     * result holds only the first page unless params request a larger one.
     */
    public List<Map<String, Object>> getAll(String endpoint, Map<String, String> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            String url = buildUrl(endpoint, params);
            HttpRequest req = buildRequest(url, "GET", null);
            HttpResponse<String> res = this.httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as success. The body must be a JSON array of objects. If an
            // element is not an object, getAsJsonObject throws, the general catch logs it, and the
            // entries already added are still returned.
            if (res.statusCode() == 200) {
                JsonArray jsonArr = JsonParser.parseString(res.body()).getAsJsonArray();
                for (JsonElement element : jsonArr) {
                    JsonObject jsonObj = element.getAsJsonObject();
                    Map<String, Object> map = fromJson(jsonObj);
                    result.add(map);
                }
            } else {
                LOG.warning("Error al obtener datos: " + res.statusCode() + " - " + res.body());
            }
        } catch (java.net.http.HttpTimeoutException ex) {
            LOG.warning("Timeout en getAll para endpoint " + endpoint + ": " + ex.getMessage());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error en getAll", ex);
        }
        return result;
    }
    
    /**
     * Alias of getAll with identical behavior.
     */
    public List<Map<String, Object>> list(String endpoint, Map<String, String> params) { return getAll(endpoint, params); }

    public Map<String, Object> create(String endpoint, Map<String, Object> data) {
        try {
            String url = buildUrl(endpoint, null);
            HttpRequest req = buildRequest(url, "POST", toJsonString(data));
            HttpResponse<String> res = this.httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // Accepts 201 Created or 200 OK and returns the parsed object. Any other status, a
            // non-object body or an exception ends in null.
            if (res.statusCode() == 201 || res.statusCode() == 200) {
                JsonObject jsonResp = JsonParser.parseString(res.body()).getAsJsonObject();
                return fromJson(jsonResp);
            } else {
                LOG.warning("Error al crear: " + res.statusCode() + " - " + res.body());
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error en create", ex);
        }
        return null;
    }
    
    public Map<String, Object> update(String endpoint, int id, Map<String, Object> data) {
        try {
            // The resource path is endpoint/id. For example, products with id 42 becomes
            // products/42 before the credential query string is added.
            String url = buildUrl(endpoint + "/" + id, null);
            HttpRequest req = buildRequest(url, "PUT", toJsonString(data));
            HttpResponse<String> res = this.httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() == 200) {
                JsonObject jsonResp = JsonParser.parseString(res.body()).getAsJsonObject();
                return fromJson(jsonResp);
            } else {
                LOG.warning("Error al actualizar: " + res.statusCode() + " - " + res.body());
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error en update", ex);
        }
        return null;
    }
    
    public Map<String, Object> delete(String endpoint, int id, Map<String, String> params) {
        try {
            // params are appended after the credentials, so extra query options can travel with
            // the DELETE, which itself carries no body.
            String url = buildUrl(endpoint + "/" + id, params);
            HttpRequest req = buildRequest(url, "DELETE", null);
            HttpResponse<String> res = this.httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() == 200) {
                JsonObject jsonResp = JsonParser.parseString(res.body()).getAsJsonObject();
                return fromJson(jsonResp);
            } else {
                LOG.warning("Error al eliminar: " + res.statusCode() + " - " + res.body());
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error en delete", ex);
        }
        return null;
    }
    
    private String buildUrl(String endpoint, Map<String, String> params) {
        StringBuilder url = new StringBuilder();
        url.append(this.baseUrl);
        url.append("wp-json/wc/");
        url.append(this.apiVersion);
        url.append("/");
        url.append(endpoint);
        
        // Uses & when the endpoint already has a query string, so an endpoint like
        // products?status=publish still produces a single well-formed query.
        url.append(endpoint.contains("?") ? "&" : "?");
        // The credentials are added to every URL after URL-encoding. A null key or secret becomes
        // an empty value through urlEncode.
        url.append("consumer_key=").append(urlEncode(this.consumerKey));
        url.append("&consumer_secret=").append(urlEncode(this.consumerSecret));
        
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are encoded separately using form encoding, so a space in a
                // value becomes + and & becomes %26.
                url.append("&").append(urlEncode(entry.getKey())).append("=").append(urlEncode(entry.getValue()));
            }
        }
        return url.toString();
    }
   
    /**
     * The method name is passed straight to builder.method, so GET, POST, PUT and DELETE all go
     * through one code path.
     */
    private static HttpRequest buildRequest(String url, String method, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header(AppStrings.USER_AGENT_HEADER, AppStrings.USER_AGENT_VALUE)
                .header("Accept", "application/json");
        // Content-Type is set only when a body is present. A null or empty body is sent with
        // noBody, which is the case for GET and DELETE.
        if (body != null && !body.isEmpty()) {
            builder.header("Content-Type", "application/json");
            builder.method(method, HttpRequest.BodyPublishers.ofString(body));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return builder.build();
    }
    
    private String toJsonString(Map<String, Object> data) {
        return toJsonObject(data).toString();
    }
    
    /**
     * Converts the map recursively. Strings, numbers and booleans become JSON primitives, nested
     * maps become objects, lists become arrays, and any other value becomes its toString text.
     * Null values are dropped, so the key is left out instead of being sent as JSON null.
     */
    private JsonObject toJsonObject(Map<String, Object> data) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                json.addProperty(entry.getKey(), (String) value);
            } else if (value instanceof Number) {
                json.addProperty(entry.getKey(), (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedMap = (Map<String, Object>) value;
                json.add(entry.getKey(), toJsonObject(nestedMap));
            } else if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) value;
                JsonArray jsonArray = new JsonArray();
                // Map items become objects. Every other non-null item, including numbers and
                // booleans, is written as a string: the list [1, true] becomes ["1","true"]. Null
                // items are skipped.
                for (Object item : list) {
                    if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) item;
                        jsonArray.add(toJsonObject(itemMap));
                    } else {
                        if (item != null) {
                            jsonArray.add(item.toString());
                        }
                    }
                }
                json.add(entry.getKey(), jsonArray);
            } else {
                if (value != null) {
                    json.addProperty(entry.getKey(), value.toString());
                }
            }
        }
        return json;
    }
    
    /**
     * Reverse of toJsonObject. JSON nulls are skipped both as values and inside arrays. Arrays
     * nested directly in arrays are dropped, because only objects and primitives are handled at
     * that level.
     */
    private Map<String, Object> fromJson(JsonObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();
            if (element.isJsonPrimitive()) {
                if (element.getAsJsonPrimitive().isString()) {
                    map.put(key, element.getAsString());
                } else if (element.getAsJsonPrimitive().isNumber()) {
                    try {
                        // Numbers try int first, then double. For example, 5 gives Integer 5,
                        // while 5.5 or 3000000000 fails Integer.parseInt and gives a Double. The
                        // string fallback keeps any value that getAsDouble cannot read.
                        map.put(key, Integer.parseInt(element.getAsString()));
                    } catch (NumberFormatException e) {
                        try {
                            map.put(key, element.getAsDouble());
                        } catch (NumberFormatException e2) {
                            map.put(key, element.getAsString());
                        }
                    }
                } else if (element.getAsJsonPrimitive().isBoolean()) {
                    map.put(key, element.getAsBoolean());
                }
            } else if (element.isJsonObject()) {
                map.put(key, fromJson(element.getAsJsonObject()));
            } else if (element.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                JsonArray jsonArray = element.getAsJsonArray();
                for (JsonElement item : jsonArray) {
                    if (item.isJsonObject()) {
                        list.add(fromJson(item.getAsJsonObject()));
                    } else if (item.isJsonPrimitive()) {
                        if (item.getAsJsonPrimitive().isString()) {
                            list.add(item.getAsString());
                        } else if (item.getAsJsonPrimitive().isNumber()) {
                            try {
                                // Array numbers follow the same int-then-double rule but have no
                                // string fallback, so a value that getAsDouble rejects throws and
                                // aborts the whole conversion.
                                list.add(Integer.parseInt(item.getAsString()));
                            } catch (NumberFormatException e) {
                                list.add(item.getAsDouble());
                            }
                        } else if (item.getAsJsonPrimitive().isBoolean()) {
                            list.add(item.getAsBoolean());
                        }
                    }
                }
                map.put(key, list);
            }
        }
        return map;
    }
    
    private static String urlEncode(String value) {
        // Null becomes an empty string, so a missing credential or parameter value still produces
        // key= in the URL instead of throwing.
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
