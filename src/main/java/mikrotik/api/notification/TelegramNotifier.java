/*
 * Posts a text message to a Telegram chat using the Bot API's sendMessage method. The bot token,
 * chat id and optional API base address are read from LocalDatabase on every send, so changed
 * settings apply without creating a new notifier. Callers usually take the shared instance from
 * getInstance, though the public constructor also works, and every failure path returns false
 * instead of throwing.
 */
package mikrotik.api.notification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import mikrotik.api.store.LocalDatabase;

/**
 * Sends notification messages through the Telegram Bot API.
 */
public class TelegramNotifier {
    private static final Logger LOG = LogManager.getLogger(TelegramNotifier.class);
    private final LocalDatabase settings;

    private static TelegramNotifier instance;

    public static synchronized TelegramNotifier getInstance() {
        if (instance == null) instance = new TelegramNotifier();
        return instance;
    }

    public TelegramNotifier() {
        this.settings = LocalDatabase.getInstance();
    }

    /**
     * Sends a text message to the configured chat; returns true on HTTP 200.
     */
    public final boolean sendMessage(String text) {
        String token = settings.getConfig("TELEGRAM_BOT_TOKEN", "");
        String chatId = settings.getConfig("TELEGRAM_CHAT_ID", "");

        // An empty token or chat id, which is also what a missing key yields, skips the network
        // call and returns false.
        if (token.isEmpty() || chatId.isEmpty()) {
            LOG.info("Telegram Bot not configured. Message skipped: {}", text);
            return false;
        }

        try {
            // The token becomes part of the URL path, giving base + "/bot" + token +
            // "/sendMessage"; TELEGRAM_API_URL replaces the public endpoint when set.
            String apiUrl = settings.getConfig("TELEGRAM_API_URL", "https://api.telegram.org") + "/bot" + token + "/sendMessage";
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);

            // Both fields are URL-encoded as UTF-8 to match the form content type, so spaces,
            // ampersands and emoji in the text reach the server intact.
            String requestBody = "chat_id=" + URLEncoder.encode(chatId, "UTF-8") +
                    "&text=" + URLEncoder.encode(text, "UTF-8");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBody.getBytes("UTF-8"));
            }
            // Only status 200 counts as sent; any other status, or any exception above, gives
            // false.
            int status = conn.getResponseCode();
            return status == 200;
        } catch (Exception e) {
            LOG.error("Error sending Telegram message: {}", e.getMessage(), e);
            return false;
        }
    }
}
