/*
 * Creates hotspot user vouchers on a MikroTik router, builds each one's login link and QR voucher
 * image, and stores it in a local database. createTickets first makes sure the profile exists,
 * then for each voucher generates credentials, adds the user, renders the image and saves the
 * record. A failure in one iteration is logged and skips only that voucher. The static URL helpers
 * normalize the configured login base and build the login address passed to the QR generator.
 */
package mikrotik.api;

import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import me.legrange.mikrotik.MikrotikApiException;

import mikrotik.api.voucher.OutputFormat;
import mikrotik.api.voucher.VoucherRenderer;
import mikrotik.api.network.RouterCommandService;
import mikrotik.api.qrcode.QrImageGenerator;
import mikrotik.api.store.LocalDatabase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TicketGenerator extends MikrotikSession {

    private static final Logger LOG = LogManager.getLogger(TicketGenerator.class);

    /**
     * Returns only the vouchers whose router add succeeded, so the list can be shorter than count;
     * a count of zero or less returns an empty list.
     */
    public final List<HotspotUser> createTickets(String profile, String timeLimit, int count,
            double price, OutputFormat format, boolean pinOnly) {
        List<HotspotUser> created = new ArrayList<>();
        RouterCommandService svc = RouterCommandService.ensureConnected();
        // Adds the profile without checking the result, so an existing profile does not stop the
        // run.
        svc.executeQuietly("/ip/hotspot/user/profile/add name=\"" + profile + "\"");

        for (int i = 0; i < count; i++) {
            String[] acc = pinOnly ? generatePin() : generateLetterNumericAccount();
            String username = acc[0];
            String password = acc[1];

            // A server clause is added only when a resolved host is set; when this add fails, the
            // command without it is tried once.
            String command = "/ip/hotspot/user/add name=\"" + username + "\" password=\"" + password + "\" "
                    + (RouterSettings.resolvedHost == null || RouterSettings.resolvedHost.isEmpty()
                    ? ""
                    : "server=\"" + RouterSettings.resolvedHost + "\" ")
                    + "profile=\"" + profile + "\" limit-uptime=\"" + timeLimit + "\"";

            // Si falla con server, se crea sin server para no bloquear la operacion.
            String fallbackCommand = "/ip/hotspot/user/add name=\"" + username + "\" password=\"" + password
                    + "\" profile=\"" + profile + "\" limit-uptime=\"" + timeLimit + "\"";

            try {
                try {
                    execute(command);
                } catch (Exception e) {
                    execute(fallbackCommand);
                }
                String baseUrl = normalizeBaseUrl(RouterSettings.hotspotLoginUrl);
                String loginUrl = buildLoginUrl(baseUrl, username, password);
                HotspotUser ticket = new HotspotUser(
                        0, username, password, profile, price, LocalDateTime.now(), format.getLabel());

                // Mejor esfuerzo: si la imagen del voucher falla, la ficha queda creada en
                // MikroTik y reportada, sin perder el resto de la operacion.
                try {
                    // Image errors are caught here, so a voucher whose image fails is still
                    // returned and saved.
                    VoucherRenderer renderer = new VoucherRenderer("template_ficha.png");
                    BufferedImage qrImg = QrImageGenerator.generate(loginUrl);
                    renderer.export(qrImg, username, password, profile, (float) price, format, pinOnly);
                } catch (Exception imgEx) {
                    LOG.warn("Ficha {} creada en MikroTik sin imagen: {}", username, imgEx.getMessage());
                }
                // The voucher is added to the list before the local save, so it is still returned
                // if that save fails; that error is logged by the outer catch.
                created.add(ticket);

                // Persistencia local en base de datos
                LocalDatabase.getInstance().saveFicha(username, password, profile, price, "MANUAL", format.getLabel());

                LOG.debug("URL: {}", baseUrl);
            } catch (Exception e) {
                // execute() rethrows MikrotikApiException undeclared, so it is told apart here.
                if (e instanceof MikrotikApiException) {
                    LOG.error("Ocurrio un problema, no se ha podido agregar al usuario: {}", e.getMessage(), e);
                } else {
                    LOG.error("Error al agregar usuario: {}", e.getMessage(), e);
                }
            }
        }
        return created;
    }

    // PIN de 6 digitos usado como usuario y como contraseña.
    private static String[] generatePin() {
        // nextInt(900000) + 100000 lies in 100000 to 999999, so the PIN always has six digits; the
        // same value is used as user and password.
        String pin = String.format("%06d", Integer.valueOf(new SecureRandom().nextInt(900000) + 100000));
        return new String[]{pin, pin};
    }

    // Usuario "Mt" + 5 letras y contraseña de 5 digitos.
    private static String[] generateLetterNumericAccount() {
        String letters = "";
        String digits = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 5; i++) {
            // Each pass appends one letter from a fixed 14-character set and one digit, giving a
            // result like "Mtabcde" with password "48213".
            letters = letters + Character.toString("abcdefghijkmnj".charAt(random.nextInt(14)));
            digits = digits + Character.toString("1234567890".charAt(random.nextInt(10)));
        }
        return new String[]{"Mt" + letters, digits};
    }

    /**
     * The base is normalized again here, and username and password are appended to the query
     * string unencoded.
     */
    public static String buildLoginUrl(String baseUrl, String username, String password) {
        return normalizeBaseUrl(baseUrl)
                + "/login?username=" + username + "&password=" + password
                + "&dst=http://www.google.com";
    }

    static String normalizeBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank() || isPortalUrl(baseUrl)) {
            return "http://holanda.internet";
        }
        String url = baseUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Lowercases the input and checks it for any of three fixed substrings; a null input throws,
     * and normalizeBaseUrl checks for null first.
     */
    public static boolean isPortalUrl(String url) {
        String value = url.toLowerCase();
        return value.contains("tiendita")
                || value.contains("holanda.internet.com")
                || value.contains("internet.com/login");
    }
}
