/*
 * Talks to a PAC web service over HTTPS to stamp a CFDI, cancel one and read the remaining stamp
 * balance, each call authenticated with the issuer's bearer token. Each public method first
 * rejects a null config or empty token. It then picks the production or test base URL from the
 * issuer's environment setting, sends one request through the shared HttpClient and turns the JSON
 * reply into a result. Errors raised while building, sending or parsing a request are caught:
 * stamping and cancelling return a result with success false and a message, and the balance query
 * returns -1. A reply counts as successful only when its HTTP status is accepted and its JSON
 * "status" equals "success", ignoring case.
 */
package api.tax.pac;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import modelo.impuesto.IssuerConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Cliente HTTP para SW sapien (PAC).
 *
 * Endpoints:
 *   POST /v4/cfdi33/issue/json/v4    → Timbrado
 *   POST /cfdi33/cancel/csd          → Cancelación
 *   GET  /account/balance            → Saldo de timbres
 *
 * Ambientes:
 *   Prueba:     https://services.test.sw.com.mx
 *   Producción: https://api.sw.com.mx
 */
public class SwPacClient {

    private static final Logger log = LogManager.getLogger(SwPacClient.class);

    /**
     * One client is reused by every call. Its 15-second limit covers only connecting, while each
     * request sets its own overall timeout: 30 s for stamping and cancelling, 15 s for the
     * balance.
     */
    private final HttpClient httpClient;

    // URLs base de SW sapien
    private static final String URL_PRODUCCION = "https://api.sw.com.mx";
    private static final String URL_PRUEBAS    = "https://services.test.sw.com.mx";

    public SwPacClient() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    // =========================================================================
    // TIMBRADO
    // =========================================================================

    /**
     * Resultado de un timbrado.
     */
    public static final class StampResult {
        private final boolean success;
        private final String uuid;
        private final String cfdiBase64;
        private final String selloCfdi;
        private final String selloSat;
        private final String noCertificadoSat;
        private final String cadenaOriginal;
        private final String qrCode;
        private final String errorMessage;
        private final String statusCode;

        /**
         * Every null string argument becomes "", so no getter returns null. The failure paths pass
         * "" for all data fields and put the reason in errorMessage and a code in statusCode.
         */
        public StampResult(boolean success, String uuid, String cfdiBase64,
                           String selloCfdi, String selloSat, String noCertificadoSat,
                           String cadenaOriginal, String qrCode,
                           String errorMessage, String statusCode) {
            this.success = success;
            this.uuid = uuid != null ? uuid : "";
            this.cfdiBase64 = cfdiBase64 != null ? cfdiBase64 : "";
            this.selloCfdi = selloCfdi != null ? selloCfdi : "";
            this.selloSat = selloSat != null ? selloSat : "";
            this.noCertificadoSat = noCertificadoSat != null ? noCertificadoSat : "";
            this.cadenaOriginal = cadenaOriginal != null ? cadenaOriginal : "";
            this.qrCode = qrCode != null ? qrCode : "";
            this.errorMessage = errorMessage != null ? errorMessage : "";
            this.statusCode = statusCode != null ? statusCode : "";
        }

        public boolean isSuccess() { return success; }
        public String getUuid() { return uuid; }
        public String getCfdiBase64() { return cfdiBase64; }
        public String getSelloCfdi() { return selloCfdi; }
        public String getSelloSat() { return selloSat; }
        public String getNoCertificadoSat() { return noCertificadoSat; }
        public String getCadenaOriginal() { return cadenaOriginal; }
        public String getQrCode() { return qrCode; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * Timbra un CFDI.
     *
     * @param config Configuración del emisor con datos del PAC
     * @param cfdiJson CFDI en formato JSON
     * @return Resultado del timbrado
     */
    public StampResult timbrar(IssuerConfig config, JSONObject cfdiJson) {
        // A null config or empty token returns at once without any network call. Its code,
        // TOKEN_MISSING, is distinct from the HTTP status codes and NETWORK_ERROR used below.
        if (config == null || config.getPacToken().isEmpty()) {
            return new StampResult(false, "", "", "", "", "", "", "",
                    "Token de PAC no configurado", "TOKEN_MISSING");
        }

        String baseUrl = resolveBaseUrl(config);
        String url = baseUrl + "/v4/cfdi33/issue/json/v4";

        try {
            // The token is trimmed before it goes into the header. The body is the caller's JSON
            // serialized as is, sent with the content type application/jsontoxml.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + config.getPacToken().trim())
                    .header("Content-Type", "application/jsontoxml")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(cfdiJson.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            String body = response.body();
            log.info("Respuesta SW sapien ({}): {}", response.statusCode(), body);

            // Both 200 and 201 count as a delivered reply, but the JSON status field still decides
            // success. For example, a 200 whose status is "error" becomes a failure whose
            // statusCode is "error".
            if (response.statusCode() == 200 || response.statusCode() == 201) {
                JSONObject json = new JSONObject(body);

                String status = json.optString("status", "");
                if ("success".equalsIgnoreCase(status)) {
                    // getJSONObject throws if "data" is absent, and the catch below then turns
                    // that into a NETWORK_ERROR result even though the HTTP exchange completed.
                    JSONObject data = json.getJSONObject("data");
                    return new StampResult(
                            true,
                            data.optString("uuid", ""),
                            data.optString("cfdi", ""),
                            data.optString("selloCFDI", ""),
                            data.optString("selloSAT", ""),
                            data.optString("noCertificadoSAT", ""),
                            data.optString("cadenaOriginalSAT", ""),
                            data.optString("qrCode", ""),
                            "",
                            ""
                    );
                } else {
                    String msg = json.optString("message", "Error en timbrado SW sapien");
                    String detail = json.optString("messageDetail", "");
                    // Message and detail are joined by a space. For example, message "Invalid"
                    // with no messageDetail gives "Invalid " with a trailing space.
                    return new StampResult(false, "", "", "", "", "", "", "",
                            msg + " " + detail, status);
                }
            } else {
                // Error HTTP
                JSONObject json = new JSONObject(body);
                // The error body must also be JSON: a plain-text or empty body makes the parse
                // above throw, and the result becomes NETWORK_ERROR. On HTTP 400 with message
                // "Bad" and messageDetail "X" the result reads "Bad (X)" with statusCode "400".
                // With neither field it reads "Error HTTP 400 ()".
                String msg = json.optString("message", "Error HTTP " + response.statusCode());
                String detail = json.optString("messageDetail", "");
                return new StampResult(false, "", "", "", "", "", "", "",
                        msg + " (" + detail + ")", String.valueOf(response.statusCode()));
            }

        } catch (Exception e) {
            // Any exception lands here, including connection failures, timeouts, an interrupted
            // wait and JSON parse errors. The exception's message is appended to the returned
            // text.
            log.error("Error al conectar con SW sapien para timbrado: {}", e.getMessage(), e);
            return new StampResult(false, "", "", "", "", "", "", "",
                    "Error de conexión con PAC: " + e.getMessage(), "NETWORK_ERROR");
        }
    }

    // =========================================================================
    // CANCELACIÓN
    // =========================================================================

    /**
     * Resultado de una cancelación.
     */
    public static final class CancelResult {
        private final boolean success;
        private final String message;
        private final String acuse;

        public CancelResult(boolean success, String message, String acuse) {
            this.success = success;
            this.message = message != null ? message : "";
            this.acuse = acuse;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    /**
     * Cancela un CFDI ante el SAT con clave de firma (CSD).
     *
     * @param config Configuración del emisor
     * @param uuid UUID del CFDI a cancelar
     * @param motivo Motivo SAT; "02" si no se indica
     * @param folioSustitucion UUID de sustitución (solo si motivo = "01")
     * @return Resultado de la cancelación
     */
    public CancelResult cancelar(IssuerConfig config, String uuid, String motivo,
                                  String folioSustitucion) {
        // Same guard as stamping, but the reason is reported only through the message text, since
        // this result has no code field.
        if (config == null || config.getPacToken().isEmpty()) {
            return new CancelResult(false, "Token de PAC no configurado", "");
        }

        String baseUrl = resolveBaseUrl(config);
        String url = baseUrl + "/cfdi33/cancel/csd";

        try {
            JSONObject body = new JSONObject();
            body.put("uuid", uuid);
            body.put("motivo", motivo != null && !motivo.isEmpty() ? motivo : "02");
            body.put("rfc", config.getRfc());

            // The substitution UUID is added only when the caller's motivo is exactly "01" and the
            // folio is non-empty. With a null motivo, which is sent as "02", any folio is dropped.
            if ("01".equals(motivo) && folioSustitucion != null && !folioSustitucion.isEmpty()) {
                body.put("foliosustitucion", folioSustitucion);
            }

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + config.getPacToken().trim())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            String respBody = response.body();
            log.info("Respuesta cancelación SW sapien: {}", respBody);

            // On success the message is fixed text and the acuse is the literal "CANCELADA";
            // nothing from the reply beyond its status is kept. A failure keeps only the "message"
            // field, whereas stamping also appends messageDetail.
            if (response.statusCode() == 200 || response.statusCode() == 201) {
                JSONObject json = new JSONObject(respBody);
                String status = json.optString("status", "");
                if ("success".equalsIgnoreCase(status)) {
                    return new CancelResult(true,
                            "Cancelación solicitada exitosamente ante el SAT",
                            "CANCELADA");
                } else {
                    String msg = json.optString("message", "Error al cancelar");
                    return new CancelResult(false, msg, "");
                }
            } else {
                JSONObject json = new JSONObject(respBody);
                String msg = json.optString("message", "Error HTTP " + response.statusCode());
                return new CancelResult(false, msg, "");
            }

        } catch (Exception e) {
            log.error("Error al cancelar CFDI con SW sapien: {}", e.getMessage(), e);
            return new CancelResult(false, "Error de conexión: " + e.getMessage(), "");
        }
    }

    // =========================================================================
    // CONSULTA DE SALDO
    // =========================================================================

    /**
     * Consulta el saldo de timbres disponibles.
     *
     * @return Cantidad de timbres disponibles, o -1 si error
     */
    public int consultarSaldo(IssuerConfig config) {
        // Every failure, including a missing token, maps to -1, so callers cannot tell the causes
        // apart. Only the log records network or parse errors.
        if (config == null || config.getPacToken().isEmpty()) {
            return -1;
        }

        String baseUrl = resolveBaseUrl(config);
        String url = baseUrl + "/account/balance";

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + config.getPacToken().trim())
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            // Unlike the other two calls, only 200 is accepted here, so a 201 or a reply whose
            // status is not success falls through to -1. A success reply without saldoTimbres
            // yields 0, not -1.
            if (response.statusCode() == 200) {
                JSONObject json = new JSONObject(response.body());
                String status = json.optString("status", "");
                if ("success".equalsIgnoreCase(status)) {
                    JSONObject data = json.getJSONObject("data");
                    return data.optInt("saldoTimbres", 0);
                }
            }
        } catch (Exception e) {
            // Logged at warn level and without the stack trace, unlike the errors in the other two
            // methods.
            log.warn("No se pudo consultar saldo de timbres: {}", e.getMessage());
        }

        return -1;
    }

    // =========================================================================
    // HELPER
    // =========================================================================

    private static String resolveBaseUrl(IssuerConfig config) {
        // The comparison ignores case. Null, empty or any other value selects the test host.
        // Ajustes PAC_URL_PRODUCCION / PAC_URL_PRUEBAS de config.properties; por defecto los hosts de siempre.
        if (config != null && "PRODUCCION".equalsIgnoreCase(config.getPacAmbiente())) {
            return api.AppUtils.loadProperties().getProperty("PAC_URL_PRODUCCION", URL_PRODUCCION);
        }
        return api.AppUtils.loadProperties().getProperty("PAC_URL_PRUEBAS", URL_PRUEBAS);
    }
}
