package mikrotik.api;

import mikrotik.api.network.ArpScanner;
import mikrotik.api.store.LocalDatabase;
import mikrotik.api.store.MikrotikConfig;

/**
 * Process-wide static state. loadConfig overwrites every field from the stored configuration.
 */
public final class RouterSettings {
    public static String host = "";
    public static String user = "";
    public static String password = "";
    public static String resolvedHost = "";
    public static String hotspotLoginUrl = "";

    private static int port = 80;
    public static String method = "REST"; // REST o SOCKET
    private static boolean tls = false;

    /**
     * Carga la configuración desde LocalDatabase.
     */
    public static void loadConfig() {
        MikrotikConfig config = LocalDatabase.getInstance().loadConfig();
        host = config.host;
        user = config.user;
        password = config.password;
        port = config.port;
        method = config.method;
        tls = config.tls;
        hotspotLoginUrl = config.hotspotLoginUrl;
        // Cleared on every load so a resolution made for an earlier host is not carried over.
        resolvedHost = "";
    }

    /**
     * Verifica si el sistema cuenta con las credenciales básicas MikroTik configuradas.
     */
    public static boolean isConfigured() {
        // Loads lazily on the first check. If the host is still blank after loading, the method
        // returns false.
        if (host == null || host.trim().isEmpty()) {
            loadConfig();
        }
        return host != null && !host.trim().isEmpty() && user != null && !user.trim().isEmpty();
    }

    public static boolean isRest() {
        // Any value other than SOCKET, null included, counts as REST.
        return !"SOCKET".equalsIgnoreCase(method);
    }

    /**
     * Obtiene el host preparado para conexión (reemplaza MAC por IP si es necesario)
     */
    public static String resolveHost() {
        if (host == null || host.isBlank()) {
            return "";
        }
        String normalized = host.trim();
        // A MAC address is looked up through ARP. If no IP is found, the MAC itself is returned
        // unchanged.
        if (ArpScanner.isMacAddress(normalized)) {
            String byMac = ArpScanner.findIpByMac(normalized);
            if (byMac != null && !byMac.isBlank()) {
                return byMac;
            }
        }
        return normalized;
    }

    /**
     * Puerto efectivo para REST o Socket según la configuración.
     */
    public static int getPort() {
        if (isRest()) {
            return port > 0 ? port : 80;
        }

        // Si el puerto es típico de HTTP/HTTPS (80, 443) o inválido, lo corregimos a los puertos del socket API
        if (port <= 0 || port == 80 || port == 443) {
            return tls ? 8729 : 8728;
        }
        return port;
    }

    public static String describeEndpoint() {
        String resolved = resolveHost();
        // A MAC host is shown as "mac -> ip", or "No resuelto" when the lookup fails.
        String target = (host != null && ArpScanner.isMacAddress(host.trim()))
                ? (host + " -> " + (resolved.isEmpty() ? "No resuelto" : resolved))
                : host;
        return (isRest() ? "REST" : "SOCKET") + " " + target + ":" + getPort();
    }
}
