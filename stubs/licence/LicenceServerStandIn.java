/*
 * STAND-IN (not part of the program): a local copy of the outside licence server, which ALWAYS
 * REFUSES, and of the card terminal (Mercado Pago Point) that the same server fronts, whose
 * payments stay unpaid unless a test's own call marks one paid. The program reaches it through
 * -DISYPOS_V3_BASE_URL=http://127.0.0.1:<port> (read by api.licences_ml.ApiV3Client, and through
 * it by DeviceChatClient, SignupApi and MercadoPagoService). Only the JDK is needed.
 *
 * Licence routes, each answered with a refusal in the JSON the program reads:
 *   POST /api/v3/auth/email-otp/request            403 {detail}        (no code is sent)
 *   POST /api/v3/auth/email-otp/verify             400 {detail}        (no grant)
 *   POST /api/v3/devices/register                  403 {detail}        (no device_credential)
 *   GET  /api/v3/device/entitlement                401 {detail}        (credential revoked)
 *   GET  /api/v3/variables/{name}                  403 {detail}
 *   GET  /api/v3/zipcode/{zip}?pais=               404 {error:true, message}
 *   POST /api/v3/device/feedback | /device/crashes 403 {detail}
 *   GET|POST /api/v3/device/messages               403 {detail}        (support chat)
 *   GET  /api/v3/device/events                     401 {detail}        (no event stream)
 *   GET|DELETE /api/v3/mp-point/oauth[/url]        403 {detail}        (no account linking)
 *   GET  /signup_e_servicios/                      403 {error:true, detail}
 * Card terminal routes (need an "Authorization: Bearer ..." header, else 401):
 *   GET   /api/v3/mp-point/status                  {oauth_connected:true, terminal_id}
 *   GET   /api/v3/mp-point/terminals               {terminals:[{id, ..., is_assigned_to_this_device}]}
 *   PATCH /api/v3/mp-point/device/terminal         {terminal_id, operating_mode}
 *   POST  /api/v3/mp-point/orders {venta_uuid, monto, metodo}  201 {order:{venta_uuid, mp_order_id, estado:"OPEN"}}
 *   GET   /api/v3/mp-point/orders/{venta_uuid}     {order:{..., estado}}  (OPEN until marked paid)
 *   DELETE /api/v3/mp-point/orders/{venta_uuid}    {order:{..., estado:"CANCELED"}}
 * Control route, called only by a test:
 *   POST  /_control/orders/{venta_uuid}/paid       marks the order PROCESSED (paid)
 * Anything else: 404 {detail:"Not Found"}. "/" answers 200, so it can also serve as the program's
 * internet check (-Disypos.internetCheckUrl=http://127.0.0.1:<port>/).
 *
 * Start: see README.md beside this file.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenceServerStandIn {

    private static final String TERMINAL = "STANDIN-POINT-1";
    private static final Pattern ORDER = Pattern.compile("/api/v3/mp-point/orders/([^/]+)");
    private static final Pattern PAID = Pattern.compile("/_control/orders/([^/]+)/paid");
    private static final Pattern UUID_FIELD = Pattern.compile("\"venta_uuid\"\\s*:\\s*\"([^\"]*)\"");

    private final int port;
    private HttpServer server;
    /** venta_uuid -> estado */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, String> orderIds = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    public LicenceServerStandIn(int port) {
        this.port = port;
    }

    /** Starts on 127.0.0.1 and returns the port (useful when 0 was given). */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "licence-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[licence stand-in] " + method + " " + ex.getRequestURI());
        try {
            if (path.equals("/")) {
                send(ex, 200, "{\"ok\":true}");
            } else if (path.startsWith("/_control/")) {
                control(ex, method, path);
            } else if (path.startsWith("/api/v3/mp-point/") && !path.startsWith("/api/v3/mp-point/oauth")) {
                terminal(ex, method, path, body);
            } else {
                refuse(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    /** The licence server refuses everything, in the shape each client reads. */
    private void refuse(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/api/v3/auth/email-otp/request")) {
            send(ex, 403, detail("No se envió el código: correo no registrado (servidor de prueba)."));
        } else if (path.startsWith("/api/v3/auth/email-otp/verify")) {
            send(ex, 400, detail("Código inválido o expirado."));
        } else if (path.startsWith("/api/v3/devices/register")) {
            send(ex, 403, detail("Registro de equipo rechazado: no hay licencia disponible."));
        } else if (path.startsWith("/api/v3/device/entitlement") || path.startsWith("/api/v3/device/events")) {
            send(ex, 401, detail("Credencial no autorizada o revocada."));
        } else if (path.startsWith("/api/v3/zipcode/")) {
            send(ex, 404, "{\"error\":true,\"message\":\"Código postal no disponible sin licencia.\"}");
        } else if (path.startsWith("/signup_e_servicios")) {
            send(ex, 403, "{\"error\":true,\"detail\":\"Equipo sin licencia activa.\"}");
        } else if (path.startsWith("/api/v3/")) {
            send(ex, 403, detail("Equipo sin licencia activa."));
        } else {
            send(ex, 404, detail("Not Found"));
        }
    }

    /** The card terminal: orders stay OPEN (unpaid) until /_control marks them paid. */
    private void terminal(HttpExchange ex, String method, String path, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.replace("Bearer", "").isBlank()) {
            send(ex, 401, detail("Falta la credencial del equipo."));
            return;
        }
        Matcher m = ORDER.matcher(path);
        if (path.equals("/api/v3/mp-point/status")) {
            send(ex, 200, "{\"oauth_connected\":true,\"mp_user_id\":\"standin\",\"terminal_id\":\"" + TERMINAL
                    + "\",\"token_expires_at\":null}");
        } else if (path.equals("/api/v3/mp-point/terminals")) {
            send(ex, 200, "{\"terminals\":[{\"id\":\"" + TERMINAL + "\",\"pos_id\":\"1\",\"store_id\":\"1\","
                    + "\"external_pos_id\":\"CAJA1\",\"operating_mode\":\"PDV\",\"is_assigned_to_this_device\":true}]}");
        } else if (path.equals("/api/v3/mp-point/device/terminal")) {
            send(ex, 200, "{\"terminal_id\":\"" + TERMINAL + "\",\"operating_mode\":\"PDV\"}");
        } else if (path.equals("/api/v3/mp-point/orders") && method.equals("POST")) {
            Matcher u = UUID_FIELD.matcher(body);
            if (!u.find() || u.group(1).isEmpty()) {
                send(ex, 422, detail("Falta venta_uuid."));
                return;
            }
            orders.put(u.group(1), "OPEN");
            orderIds.put(u.group(1), "ORD-STANDIN-" + nextOrder.getAndIncrement());
            send(ex, 201, order(u.group(1)));
        } else if (m.matches() && orders.containsKey(m.group(1))) {
            if (method.equals("DELETE") && !orders.get(m.group(1)).equals("PROCESSED")) {
                orders.put(m.group(1), "CANCELED");
            }
            send(ex, 200, order(m.group(1)));
        } else if (m.matches()) {
            send(ex, 404, detail("Orden no encontrada."));
        } else {
            send(ex, 404, detail("Not Found"));
        }
    }

    private void control(HttpExchange ex, String method, String path) throws IOException {
        Matcher m = PAID.matcher(path);
        if (method.equals("POST") && m.matches() && orders.containsKey(m.group(1))) {
            orders.put(m.group(1), "PROCESSED");
            send(ex, 200, order(m.group(1)));
        } else {
            send(ex, 404, detail("Orden no encontrada."));
        }
    }

    private String order(String uuid) {
        String estado = orders.get(uuid);
        String payment = estado.equals("PROCESSED") ? "\"PAY-" + orderIds.get(uuid) + "\"" : "null";
        return "{\"order\":{\"venta_uuid\":\"" + uuid + "\",\"mp_order_id\":\"" + orderIds.get(uuid)
                + "\",\"mp_payment_id\":" + payment + ",\"estado\":\"" + estado + "\",\"status_detail\":null}}";
    }

    private static String detail(String text) {
        return "{\"detail\":\"" + text + "\"}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8093).start();
        System.out.println("licence/terminal stand-in (always refuses) on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
