/*
 * Wraps payment-terminal operations that the licence server proxies: checking the account link,
 * listing terminals, sending a charge for a sale, polling and cancelling it, and listening for
 * pushed events. Each call reads the device credential from ProductKeyReader first and stops early
 * when there is none. Requests go through ApiV3Client, except the event stream, which opens its
 * own HTTP connection. Replies become small result objects with error text from the reply's detail
 * or message field, and the sale UUID links the charge, status and cancel calls, whose replies
 * parseOrderResponse maps the same way.
 */
package api.licences_ml;

import api.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MercadoPagoService {

    /**
     * Result of getConnectionStatus; when ok is false only error is set, otherwise the account
     * fields come from the reply.
     */
    public static final class MercadoPagoConnectionStatus {
        public final boolean ok;
        public final boolean oauthConnected;
        public final String mpUserId;
        public final String terminalId;
        private String tokenExpiresAt;
        public final String error;

        public MercadoPagoConnectionStatus(final boolean ok, final boolean oauthConnected,
                                           final String mpUserId, final String terminalId,
                                           final String tokenExpiresAt, final String error) {
            this.ok = ok;
            this.oauthConnected = oauthConnected;
            this.mpUserId = mpUserId;
            this.terminalId = terminalId;
            this.tokenExpiresAt = tokenExpiresAt;
            this.error = error;
        }
    }

    /**
     * A terminal from listTerminals; id is never blank and the other strings default to empty.
     */
    public static final class PosTerminal {
        public final String id;
        private String posId;
        private String storeId;
        private String externalPosId;
        private String operatingMode;
        public final boolean assignedToThisDevice;

        public PosTerminal(final String id, final String posId, final String storeId,
                           final String externalPosId, final String operatingMode,
                           final boolean assignedToThisDevice) {
            this.id = id;
            this.posId = posId;
            this.storeId = storeId;
            this.externalPosId = externalPosId;
            this.operatingMode = operatingMode;
            this.assignedToThisDevice = assignedToThisDevice;
        }

        /**
         * Display text, e.g. id 'T1' with mode 'M' shows 'T1 [M]', and with no mode just 'T1'.
         */
        @Override
        public final String toString() {
            final String mode = (operatingMode == null || operatingMode.isEmpty())
                    ? "" : " [" + operatingMode + "]";
            return id + mode;
        }
    }

    /**
     * Outcome of a charge, status or cancel call. success is true only when the server replied;
     * status is then the order's estado, and on missing credential or server errors it is 'ERROR'
     * with error set.
     */
    public static final class PaymentOrderResult {
        public final boolean success;
        private String orderUuid;
        public final String mpOrderId;
        public final String mpPaymentId;
        public final String status;
        public final String statusDetail;
        public final String error;

        public PaymentOrderResult(final boolean success, final String orderUuid,
                                  final String mpOrderId, final String mpPaymentId,
                                  final String status, final String statusDetail, final String error) {
            this.success = success;
            this.orderUuid = orderUuid;
            this.mpOrderId = mpOrderId;
            this.mpPaymentId = mpPaymentId;
            this.status = status;
            this.statusDetail = statusDetail;
            this.error = error;
        }
    }

    /**
     * Picks the server's detail, then message, then the fallback; a null response or body gives
     * the fallback. Example: {'detail':'','message':'Bad terminal'} returns 'Bad terminal'.
     */
    private static String extractErrorMessage(final ApiV3Client.ApiResponse response, final String fallback) {
        if (response == null || response.body == null) {
            return fallback;
        }
        final String detail = response.body.optString("detail", "");
        if (!detail.isEmpty()) {
            return detail;
        }
        final String message = response.body.optString("message", "");
        return message.isEmpty() ? fallback : message;
    }

    /**
     * Reads the account link state; on success a non-blank terminal_id is also saved as
     * TERMINAL_ID, the same key parseEntitlement in LicenceService writes.
     */
    public static MercadoPagoConnectionStatus getConnectionStatus() {
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.isEmpty()) {
            return new MercadoPagoConnectionStatus(false, false, null, null, null,
                    "Equipo sin credencial de licencia activa.");
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.getMpPointStatus(token);
        if (!response.isSuccess() || response.body == null) {
            return new MercadoPagoConnectionStatus(false, false, null, null, null,
                    extractErrorMessage(response, "No se pudo consultar el estado de Mercado Pago."));
        }
        final JSONObject body = response.body;
        final boolean oauthConnected = body.optBoolean("oauth_connected", false);
        // JSON nulls are checked first and mapped to Java null.
        final String mpUserId = body.isNull("mp_user_id") ? null : body.optString("mp_user_id", null);
        final String terminalId = body.isNull("terminal_id") ? null : body.optString("terminal_id", null);
        final String tokenExpiresAt = body.isNull("token_expires_at")
                ? null : body.optString("token_expires_at", null);
        if (terminalId != null && !terminalId.trim().isEmpty()) {
            AppUtils.storeValue("TERMINAL_ID", terminalId.trim());
        }
        return new MercadoPagoConnectionStatus(true, oauthConnected, mpUserId, terminalId,
                tokenExpiresAt, null);
    }

    /**
     * Unlike the other calls this throws IllegalStateException with a displayable message when the
     * credential is missing or the request fails, so callers must catch it. Entries that are not
     * objects or have a blank id are skipped, and a missing terminals array gives an empty list.
     */
    public static List<PosTerminal> listTerminals() {
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("Equipo sin credencial de licencia activa.");
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.getMpPointTerminals(token);
        if (!response.isSuccess() || response.body == null) {
            throw new IllegalStateException(extractErrorMessage(response,
                    "No se pudieron listar las terminales de Mercado Pago."));
        }
        final List<PosTerminal> terminals = new ArrayList<>();
        final JSONArray array = response.body.optJSONArray("terminals");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                final String id = item.optString("id", "").trim();
                if (id.isEmpty()) {
                    continue;
                }
                terminals.add(new PosTerminal(
                        id,
                        item.optString("pos_id", ""),
                        item.optString("store_id", ""),
                        item.optString("external_pos_id", ""),
                        item.optString("operating_mode", ""),
                        item.optBoolean("is_assigned_to_this_device", false)
                ));
            }
        }
        return terminals;
    }

    /**
     * Sends a charge for the sale to the chosen terminal. The sale UUID is put into every result,
     * so the caller can match it even on failure; errors are returned, never thrown.
     */
    public static PaymentOrderResult chargeTerminal(final String ventaUuid, final float amount,
                                                    final String terminalId, final String description) {
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.isEmpty()) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    "Equipo sin credencial de licencia activa.");
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.createMpPointOrder(token, ventaUuid, amount,
                terminalId, description);
        if (!response.isSuccess() || response.body == null) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    extractErrorMessage(response,
                            "Mercado Pago rechazó el envío del cobro a la terminal."));
        }
        return parseOrderResponse(response.body, ventaUuid);
    }

    /**
     * Polls the order state for the sale; the reply goes through the same parser as a charge.
     */
    public static PaymentOrderResult getPaymentStatus(final String ventaUuid, final boolean refresh) {
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.isEmpty()) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    "Equipo sin credencial de licencia activa.");
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.getMpPointOrder(token, ventaUuid, true);
        if (!response.isSuccess() || response.body == null) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    extractErrorMessage(response, "No se pudo consultar el estado del cobro."));
        }
        return parseOrderResponse(response.body, ventaUuid);
    }

    /**
     * Asks the server to cancel the sale's pending order; the result reflects the order state in
     * the reply.
     */
    public static PaymentOrderResult cancelTerminalOrder(final String ventaUuid) {
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.isEmpty()) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    "Equipo sin credencial de licencia activa.");
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.cancelMpPointOrder(token, ventaUuid);
        if (!response.isSuccess() || response.body == null) {
            return new PaymentOrderResult(false, ventaUuid, null, null, "ERROR", null,
                    extractErrorMessage(response, "No se pudo cancelar la orden en la terminal."));
        }
        return parseOrderResponse(response.body, ventaUuid);
    }

    /**
     * Accepts either a wrapper {'order': {...}} or the order object itself; body must not be null.
     * If order is present but not an object, optJSONObject gives null and an error result is
     * returned. A missing estado defaults to OPEN and a missing venta_uuid to fallbackUuid.
     */
    public static PaymentOrderResult parseOrderResponse(final JSONObject body, final String fallbackUuid) {
        final JSONObject order;
        if (body.has("order") && !body.isNull("order")) {
            order = body.optJSONObject("order");
        } else {
            order = body;
        }
        if (order == null) {
            return new PaymentOrderResult(false, fallbackUuid, null, null, "ERROR", null,
                    "Respuesta vacía del servidor.");
        }
        final String uuid = order.optString("venta_uuid", fallbackUuid);
        final String mpOrderId = order.isNull("mp_order_id") ? null : order.optString("mp_order_id", null);
        final String mpPaymentId = order.isNull("mp_payment_id") ? null : order.optString("mp_payment_id", null);
        final String estado = order.optString("estado", "OPEN");
        final String statusDetail = order.isNull("status_detail") ? null : order.optString("status_detail", null);
        return new PaymentOrderResult(true, uuid, mpOrderId, mpPaymentId, estado, statusDetail,
                null);
    }


    /**
     * Listens to the device's server-sent event stream on a daemon thread, reconnecting
     * after failures, and passes each event name with its JSON data to the consumer.
     */
    public static Thread startEventListener(final BiConsumer<String, JSONObject> onEvent) {
        // Without a credential no thread is started and null is returned, so callers must handle
        // null.
        final String token = ProductKeyReader.readStoredCode();
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        // The base URL can be overridden with the ISYPOS_V3_BASE_URL system property.
        final String baseUrl = System.getProperty("ISYPOS_V3_BASE_URL", "https://api-licences.pos-vendor.example");
        // The 10-second limit covers only connecting; no request timeout is set, so reading waits
        // as long as the stream stays open.
        final HttpClient sseClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        final Thread thread = new Thread(() -> {
            // Each pass opens a new stream, so a closed stream or an error leads to a reconnect
            // until the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The request is rebuilt on each pass but uses the token read once at start,
                    // so a credential changed later is not used until a new listener is started.
                    final HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(baseUrl + "/api/v3/device/events"))
                            .header("Authorization", "Bearer " + token)
                            .header("Accept", "text/event-stream")
                            .header("Cache-Control", "no-cache")
                            .GET()
                            .build();
                    final HttpResponse<InputStream> response =
                            sseClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                    // A non-200 reply waits 2.5 seconds and retries.
                    if (response.statusCode() != 200) {
                        Thread.sleep(2500);
                        continue;
                    }
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                        // Data without a preceding event: line is delivered under the name
                        // 'message'.
                        String lastEvent = "message";
                        String line;
                        while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                            line = line.trim();
                            // A blank line ends the current event
                            if (line.isEmpty()) {
                                lastEvent = "message";
                                continue;
                            }
                            if (line.startsWith("event:")) {
                                // The name applies to the following data lines until a blank line
                                // resets it.
                                lastEvent = line.substring(6).trim();
                                continue;
                            }
                            if (!line.startsWith("data:")) {
                                continue;
                            }
                            // Each data line is parsed on its own; lines are not joined, so only
                            // single-line JSON payloads reach the consumer.
                            final String data = line.substring(5).trim();
                            if (data.isEmpty() || "keep-alive".equals(data) || "ping".equals(data)) {
                                continue;
                            }
                            try {
                                // Non-JSON data and exceptions thrown by the consumer are both
                                // swallowed, so one bad event does not end the stream.
                                final JSONObject json = new JSONObject(data);
                                onEvent.accept(lastEvent, json);
                            } catch (final Exception ignored) {
                            }
                        }
                    }
                } catch (final InterruptedException e) {
                    // Interruption while connecting or reading ends the thread.
                    break;
                } catch (final Exception ignored) {
                    // Any other error, such as a dropped connection, waits 2.5 seconds before
                    // reconnecting; an interrupt during that wait ends the thread.
                    try {
                        Thread.sleep(2500);
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
            }
        }, "V3MpPointSSEThread");
        // Daemon, so the listener does not keep the JVM alive; interrupting the returned thread
        // ends the loop at its next check.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

}
