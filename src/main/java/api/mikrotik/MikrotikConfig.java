package api.mikrotik;

import java.util.Properties;

import mikrotik.api.store.LocalDatabase;

/**
 * Puente de configuracion entre la conexion guardada en
 * {@link LocalDatabase} y los clientes de red de esta capa.
 *
 * <p>Expone la misma superficie de un Properties tradicional
 * ({@code HOST}, {@code PORT}, {@code USER}, ...), con los valores
 * leidos en cada {@link #fromRouterSettings()}.
 */
public class MikrotikConfig {

    private final Properties properties;

    private MikrotikConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * Lee la configuracion vigente desde {@link LocalDatabase} y la
     * adapta al formato Properties que consumen los clientes de red.
     */
    public static MikrotikConfig fromRouterSettings() {
        // Values are read once here, so later changes in LocalDatabase need a new call.
        mikrotik.api.store.MikrotikConfig stored = LocalDatabase.getInstance().loadConfig();
        Properties p = new Properties();
        p.setProperty("HOST", nullToEmpty(stored.host));
        // A zero or negative stored port becomes 80.
        p.setProperty("PORT", String.valueOf(stored.port > 0 ? stored.port : 80));
        p.setProperty("USER", nullToEmpty(stored.user));
        p.setProperty("PASSWORD", nullToEmpty(stored.password));
        // An empty or null method becomes "REST", and getMethod later upper-cases it.
        p.setProperty("METODO", nullToEmpty(stored.method).isEmpty() ? "REST" : stored.method);
        p.setProperty("TLS", Boolean.toString(stored.tls));
        p.setProperty("HOTSPOT_LOGIN_URL", nullToEmpty(stored.hotspotLoginUrl));
        p.setProperty("MODO_DEFAULT", "HOTSPOT");
        // "1" when the stored connection is complete, otherwise "0".
        p.setProperty("CONFIG", stored.isComplete() ? "1" : "0");
        return new MikrotikConfig(p);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public final String getHost() {
        return readProperty("HOST");
    }

    public final int getPort() {
        try {
            // Values are trimmed first, so " 8080 " gives 8080. Empty or non-numeric text gives
            // 80.
            return Integer.parseInt(firstNonEmpty(readProperty("PORT"), "80"));
        } catch (NumberFormatException ex) {
            return 80;
        }
    }

    public final String getUser() {
        return readProperty("USER");
    }

    public final String getPassword() {
        return readProperty("PASSWORD");
    }

    public final String getMethod() {
        return firstNonEmpty(readProperty("METODO"), "REST").toUpperCase();
    }

    public final boolean isTls() {
        return Boolean.parseBoolean(readProperty("TLS"));
    }

    private String readProperty(String key) {
        String value = properties.getProperty(key);
        // Trimming applies to every key, including PASSWORD, so leading or trailing spaces in it
        // are lost.
        return value == null ? "" : value.trim();
    }

    private static String firstNonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
