/*
 * Holds router connection settings as public fields, defaulting to empty text, port 80, REST and
 * TLS off.
 */
package mikrotik.api.store;

public final class MikrotikConfig {
    public String host = "";
    public int port = 80;
    public String user = "";
    public String password = "";
    public String method = "REST";
    public boolean tls;
    public String hotspotLoginUrl = "";

    /**
     * The password may be empty; only host and user must be non-blank.
     */
    public final boolean isComplete() {
        return host != null && !host.trim().isEmpty() && user != null && !user.trim().isEmpty();
    }
}
