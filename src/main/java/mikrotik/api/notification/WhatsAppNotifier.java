/*
 * Sends a hotspot voucher (user, password, profile and auto-login link) as a JSON POST to a
 * WhatsApp gateway. The gateway URL and optional bearer token are read from LocalDatabase on every
 * send. The static sendVoucher entry point builds the login link through TicketGenerator, fixes
 * the profile label to "Standard" and forwards to postMessage on the lazily created shared
 * instance. The JSON body is built by string concatenation, with jsonEscape applied to each
 * inserted value.
 */
package mikrotik.api.notification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mikrotik.api.TicketGenerator;
import mikrotik.api.store.LocalDatabase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends hotspot vouchers through a configurable WhatsApp HTTP API.
 */
public class WhatsAppNotifier {
    private static final Logger LOG = LogManager.getLogger(WhatsAppNotifier.class);
    private final LocalDatabase settings;

    private static WhatsAppNotifier instance;

    /**
     * Private, so outside code reaches the shared instance only through sendVoucher; synchronized
     * so that concurrent first calls create a single instance.
     */
    private static synchronized WhatsAppNotifier getInstance() {
        if (instance == null) instance = new WhatsAppNotifier();
        return instance;
    }

    public WhatsAppNotifier() {
        this.settings = LocalDatabase.getInstance();
    }

    /**
     * Posts the voucher message as JSON; returns true on HTTP 200 or 201.
     */
    private boolean postMessage(String phone, String user, String pass, String profileName, String url) {
        String apiUrl = settings.getConfig("WHATSAPP_API_URL", "");
        String token = settings.getConfig("WHATSAPP_API_TOKEN", "");

        // With no gateway URL, the log line is the only effect and the call returns false.
        if (apiUrl.isEmpty()) {
            LOG.info("WhatsApp API URL not configured. Simulating send to {}", phone);
            return false;
        }

        try {
            URL urlConnection = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) urlConnection.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The Authorization header is added only when a token is configured, so gateways
            // without authentication can also be used.
            if (!token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setDoOutput(true);

            // Line breaks in the message are written as the two-character JSON escape backslash-n
            // rather than raw newlines, which keeps the whole message one valid JSON string.
            String jsonPayload = "{\"phone\":\"" + jsonEscape(phone) + "\",\"message\":\"\uD83C\uDF9F\uFE0F Su Ficha Hotspot:\\n" +
                    "Usuario: " + jsonEscape(user) + "\\n" +
                    "Clave: " + jsonEscape(pass) + "\\n" +
                    "Perfil: " + jsonEscape(profileName) + "\\n" +
                    "Enlace Auto-Login: " + jsonEscape(url) + "\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonPayload.getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            // Both 200 OK and 201 Created count as success; any other status gives false.
            return status == 200 || status == 201;
        } catch (Exception e) {
            LOG.error("Error sending WhatsApp voucher: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Escapes a value for use inside a JSON string literal; null stays null.
     */
    private static String jsonEscape(String value) {
        // A null value returns null, and string concatenation then writes it as the literal text
        // null inside the message.
        if (value == null) {
            return null;
        }
        // Backslashes must be escaped first; running that step after the quote step would double
        // the backslashes it just inserted. Example: a"b becomes a\"b.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Sends a voucher with an auto-login link built from the router address.
     */
    public static boolean sendVoucher(String phone, String user, String pass, String routerIp) {
        return getInstance().postMessage(phone, user, pass, "Standard", TicketGenerator.buildLoginUrl(routerIp, user, pass));
    }
}
