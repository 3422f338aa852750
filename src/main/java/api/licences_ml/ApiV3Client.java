/*
 * Static wrapper over the licence server's v3 REST endpoints, covering email OTP enrollment,
 * device registration, entitlement, zipcode and variable lookups, feedback, crash reports and the
 * MP Point terminal and order calls. Every public method builds a path and an optional JSON body
 * and passes them through post, get or send. Those share one HttpClient, read the base URL on each
 * request, attach either a Bearer grant or an enrollment grant header, and wrap the status and the
 * parsed JSON in ApiResponse. No call throws: a transport failure comes back as status -1 with a
 * null body.
 */
package api.licences_ml;

import api.AppStrings;
import api.AppUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ApiV3Client {
   private static final Logger logger = LogManager.getLogger(ApiV3Client.class);

   /**
    * Returns true only for a 2xx reply; network errors give status -1 and therefore false.
    */
   public static boolean requestEmailOtp(String email, String durationCode) {
      JSONObject body = new JSONObject().put("email", email);
      String path = "/api/v3/auth/email-otp/request";
      // A null or blank code sends no query parameter; otherwise the trimmed value is
      // form-encoded, so "a b" becomes "?codigo=a+b".
      if (durationCode != null && !durationCode.trim().isEmpty()) {
         try {
            path = path + "?codigo=" + URLEncoder.encode(durationCode.trim(), StandardCharsets.UTF_8.name());
         } catch (Exception e) {
            // If encoding throws, the raw trimmed value is appended unencoded.
            path = path + "?codigo=" + durationCode.trim();
         }
      }

      ApiV3Client.ApiResponse response = post(path, body, null);
      return response.isSuccess();
   }

   /**
    * Yields the "grant" field only when the status is 2xx, the body parsed as a JSON object and
    * the field exists; any other outcome returns null.
    */
   public static String verifyEmailOtp(String email, String otp) {
      ApiV3Client.ApiResponse response = post("/api/v3/auth/email-otp/verify",
         new JSONObject().put("email", email).put("otp", otp), null);
      return response.isSuccess() && response.body != null && response.body.has("grant")
         ? response.body.getString("grant")
         : null;
   }

   /**
    * grant and code are always placed in the body, while the names and the order fields are
    * trimmed and left out when blank, so the server never receives whitespace-only values for
    * them.
    */
   public static ApiV3Client.ApiResponse registerDevice(String interimGrant, String providedCode,
      String businessName, String storeName, JSONObject orderData) {
      JSONObject body = new JSONObject().put("grant", interimGrant).put("code", providedCode);
      putIfPresent(body, "business", businessName);
      putIfPresent(body, "store_name", storeName);
      if (orderData != null) {
         String[] fields;
         // Fourteen keys are copied from orderData under the same names; optString(field, null)
         // gives null for an absent key, and putIfPresent then skips it.
         int count = (fields = new String[]{
            "name", "last_name", "phone", "country",
            "zipcode", "state", "municipality", "settlement",
            "street", "exterior_number", "interior_number", "descriptions",
            "os_pc", "software_edition"
         }).length;

         for (int i = 0; i < count; i++) {
            String field = fields[i];
            putIfPresent(body, field, orderData.optString(field, null));
         }
      }

      // The OS name is only a fallback when orderData gave no non-blank os_pc, and it is cut to
      // its first 20 characters, so a 25-character name loses its last 5.
      if (!body.has("os_pc")) {
         String osPc = AppUtils.getOsName();
         if (osPc != null && osPc.length() > 20) {
            osPc = osPc.substring(0, 20);
         }

         putIfPresent(body, "os_pc", osPc);
      }

      // Default edition applied only when orderData did not supply one.
      if (!body.has("software_edition")) {
         putIfPresent(body, "software_edition", "TIENDAPRO");
      }

      return post("/api/v3/devices/register", body, null);
   }

   /**
    * Stores the trimmed value and skips null, empty and whitespace-only input, so "  Shop " is
    * stored as "Shop" and "   " adds nothing.
    */
   private static void putIfPresent(JSONObject body, String key, String value) {
      if (value != null && !value.trim().isEmpty()) {
         body.put(key, value.trim());
      }
   }

   public static ApiV3Client.ApiResponse getDeviceEntitlement(String permanentGrant) {
      return get("/api/v3/device/entitlement", permanentGrant);
   }

   /**
    * The only call here that can send an interim grant; a non-empty permanentGrant takes
    * precedence over it in send. A country such as "mx" is upper-cased with Locale.ROOT to "MX"
    * whatever the default locale is, and a null or blank value defaults to "MX". The zipcode is
    * appended to the path as given.
    */
   public static ApiV3Client.ApiResponse getZipcodeInfo(String zipcode, String pais, String permanentGrant, String interimGrant) {
      String paisParam = pais != null && !pais.trim().isEmpty() ? pais.trim().toUpperCase(Locale.ROOT) : "MX";
      return send("GET", "/api/v3/zipcode/" + zipcode + "?pais=" + paisParam, null, permanentGrant, interimGrant);
   }

   public static ApiV3Client.ApiResponse getVariables(String variableName, String interimGrant) {
      return get("/api/v3/variables/" + variableName, interimGrant);
   }

   /**
    * A null message is sent as an empty string rather than omitting the key.
    */
   public static ApiV3Client.ApiResponse sendFeedback(String permanentGrant, String message) {
      return post("/api/v3/device/feedback",
         new JSONObject().put("message", message != null ? message : ""), permanentGrant);
   }

   public static ApiV3Client.ApiResponse reportCrash(String permanentGrant, String errorMessage, String stackTrace, String logsTail, String appVersion, String osInfo) {
      JSONObject body = new JSONObject();
      putIfPresent(body, "error_message", errorMessage);
      // Unlike the other fields, stack_trace is always present and is not trimmed; null becomes
      // "".
      body.put("stack_trace", stackTrace != null ? stackTrace : "");
      putIfPresent(body, "logs_tail", logsTail);
      putIfPresent(body, "app_version", appVersion);
      putIfPresent(body, "os_info", osInfo);
      return post("/api/v3/device/crashes", body, permanentGrant);
   }

   public static ApiV3Client.ApiResponse getMpPointOauthUrl(String permanentGrant) {
      return get("/api/v3/mp-point/oauth/url", permanentGrant);
   }

   public static ApiV3Client.ApiResponse getMpPointStatus(String permanentGrant) {
      return get("/api/v3/mp-point/status", permanentGrant);
   }

   public static ApiV3Client.ApiResponse disconnectMpPoint(String permanentGrant) {
      return send("DELETE", "/api/v3/mp-point/oauth", (JSONObject)null, permanentGrant, (String)null);
   }

   public static ApiV3Client.ApiResponse getMpPointTerminals(String permanentGrant) {
      return get("/api/v3/mp-point/terminals", permanentGrant);
   }

   public static ApiV3Client.ApiResponse setMpPointTerminal(String permanentGrant, String deviceId, String operatingMode) {
      JSONObject body = new JSONObject();
      if (deviceId != null && !deviceId.trim().isEmpty()) {
         body.put("terminal_id", deviceId.trim());
      } else {
         // JSONObject.NULL makes the key appear with an explicit JSON null; putting a Java null
         // into org.json would drop the key instead.
         body.put("terminal_id", JSONObject.NULL);
      }

      if (operatingMode != null && !operatingMode.trim().isEmpty()) {
         body.put("operating_mode", operatingMode.trim());
      } else {
         // A null or blank mode falls back to "PDV".
         body.put("operating_mode", "PDV");
      }

      return send("PATCH", "/api/v3/mp-point/device/terminal", body, permanentGrant, null);
   }

   public static ApiV3Client.ApiResponse createMpPointOrder(String permanentGrant, String ticketNumber, float amount, String monetaryUnit, String description) {
      // The float is widened to double and rounded to cents, for example 19.999f gives 1999.9...,
      // which rounds to 2000 and is sent as 20.0. print_on_terminal is sent as true on every
      // order.
      JSONObject body = new JSONObject()
         .put("venta_uuid", ticketNumber)
         .put("monto", Math.round(amount * 100.0) / 100.0)
         .put("print_on_terminal", true);
      putIfPresent(body, "metodo", monetaryUnit);
      putIfPresent(body, "description", description);
      return post("/api/v3/mp-point/orders", body, permanentGrant);
   }

   public static ApiV3Client.ApiResponse getMpPointOrder(String permanentGrant, String orderNumber, boolean forceSyncWithMercadoPago) {
      // The boolean is rendered as "true" or "false" in the query string; orderNumber goes into
      // the path unencoded.
      return get("/api/v3/mp-point/orders/" + orderNumber + "?sync=" + forceSyncWithMercadoPago, permanentGrant);
   }

   public static ApiV3Client.ApiResponse cancelMpPointOrder(String permanentGrant, String orderNumber) {
      return send("DELETE", "/api/v3/mp-point/orders/" + orderNumber, (JSONObject)null, permanentGrant, (String)null);
   }

   private static ApiV3Client.ApiResponse post(String path, JSONObject body, String permanentGrant) {
      return send("POST", path, body, permanentGrant, null);
   }

   private static ApiV3Client.ApiResponse get(String path, String permanentGrant) {
      return send("GET", path, (JSONObject)null, permanentGrant, (String)null);
   }

   /**
    * The request timeout of 15 s applies on top of the client's 10 s connect timeout. A null body
    * is sent as an empty body, though the JSON Content-Type header is still set.
    */
   private static ApiV3Client.ApiResponse send(String method, String path, JSONObject body, String permanentGrant, String interimGrant) {
      try {
         String baseUrl = baseUrl();
         HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(15L))
            .header(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
         // The permanent grant wins; the enrollment header is only sent when the permanent grant
         // is null or empty.
         if (permanentGrant != null && !permanentGrant.isEmpty()) {
            builder.header(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + permanentGrant);
         } else if (interimGrant != null && !interimGrant.isEmpty()) {
            builder.header("X-Enrollment-Grant", interimGrant);
         }

         HttpRequest.BodyPublisher body_pub = body != null ? HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8) : HttpRequest.BodyPublishers.noBody();
         builder.method(method, body_pub);
         HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
         int status = response.statusCode();
         String respBody = (String)response.body();
         // the body is not logged since it may carry grants
         logger.info("[API_V3] {} {} -> Status: {}", method, path, status);
         JSONObject json = null;
         // Empty, non-JSON or array bodies leave json null while the real status code is kept, so
         // callers must null-check body even on 2xx.
         if (respBody != null && !respBody.isEmpty()) {
            try {
               json = new JSONObject(respBody);
            } catch (Exception e) {
            }
         }

         return new ApiV3Client.ApiResponse(status, json);
      } catch (Exception e) {
         // Any failure, including timeouts and malformed URLs from unencoded path parts, becomes
         // status -1 so isSuccess() is false.
         logger.error("[API_V3 Error] {} {} Exception: {}", method, path, e.getMessage(), e);
         return new ApiV3Client.ApiResponse(-1, null);
      }
   }

   /** Base del servidor de licencias (-DISYPOS_V3_BASE_URL); DeviceChatClient y SignupApi usan la misma. */
   static String baseUrl() {
      // Read on every call, so setting the property at runtime affects the next request.
      return System.getProperty("ISYPOS_V3_BASE_URL", "https://licences.vendor.example");
   }

   /**
    * statusCode is -1 when no HTTP response was received; body is null whenever the reply was
    * empty or not a JSON object.
    */
   public static final class ApiResponse {
      public final int statusCode;
      public final JSONObject body;

      ApiResponse(int statusCode, JSONObject body) {
         this.statusCode = statusCode;
         this.body = body;
      }

      /**
       * Only 200 through 299 count, so -1 and redirects are failures.
       */
      public final boolean isSuccess() {
         return this.statusCode >= 200 && this.statusCode < 300;
      }
   }

   /**
    * A single client is shared by every request this class sends; the 10 s limit covers only
    * connection setup.
    */
   private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10L)).build();
}
