/*
 * Static helpers that change router configuration by sending command strings through one shared
 * RouterCommandService, each returning a boolean for whether its checked steps succeeded. Simple
 * toggles send fixed commands directly. The service, hotspot profile, walled-garden and filter
 * helpers first print the current table, then act on each entry by its .id. Paired methods set
 * opposite states: restrict/open service access, disable/enable IPv6, set/clear hotspot timeouts,
 * allowCaptivePortalChecks/removeWalledGardenEntries and blockSmtp/unblockSmtp, the last two pairs
 * linked by the comment text they write and later match.
 */
package mikrotik.api.config;

import java.util.List;
import java.util.Map;
import mikrotik.api.RouterSettings;
import mikrotik.api.network.RouterCommandService;

public final class RouterSetup {

    /**
     * Created once when the class is initialized and shared by every method, so all calls here go
     * through the same RouterCommandService instance.
     */
    private static final RouterCommandService api = RouterCommandService.ensureConnected();

    public static boolean redirectDnsToRouter() {

        String udpCmd = "/ip/firewall/nat/add chain=dstnat protocol=udp dst-port=53 action=redirect comment=\"Redirect_UDP_DNS_To_Router\"";
        String tcpCmd = "/ip/firewall/nat/add chain=dstnat protocol=tcp dst-port=53 action=redirect comment=\"Redirect_TCP_DNS_To_Router\"";

        // Both commands are issued even if the first fails, and nothing checks for existing rules,
        // so each call adds another pair of redirect rules.
        boolean udpOk = api.executeQuietly(udpCmd);
        boolean tcpOk = api.executeQuietly(tcpCmd);

        return udpOk && tcpOk;
    }

    public static boolean enforceFamilyDns() {
        String dnsCmd = "/ip/dns/set allow-remote-requests=yes servers=1.1.1.3,1.0.0.3"; // Envía a Cloudflare Family
        String flushCmd = "/ip/dns/cache/flush"; // IMPORTANTE: Borra caché para aplicar al instante
        String udpCmd = "/ip/firewall/nat/add chain=dstnat protocol=udp dst-port=53 action=redirect comment=\"Enforce_Family_DNS_UDP\"";
        String tcpCmd = "/ip/firewall/nat/add chain=dstnat protocol=tcp dst-port=53 action=redirect comment=\"Enforce_Family_DNS_TCP\"";

        boolean dnsOk = api.executeQuietly(dnsCmd);
        // The flush result is not part of the return value; only the server setting and the two
        // redirect rules decide it.
        api.executeQuietly(flushCmd);
        boolean udpOk = api.executeQuietly(udpCmd);
        boolean tcpOk = api.executeQuietly(tcpCmd);

        return dnsOk && udpOk && tcpOk;
    }

    public static boolean limitConnections() {
        // RouterOS reads connection-limit as a limit and a netmask, so with 32 the count is kept
        // per single address; both rules are added again on every call.
        String tcpCmd = "/ip/firewall/filter/add chain=forward protocol=tcp connection-limit=40,32 action=drop comment=\"Anti_Acaparador_Conexiones_TCP\"";
        String udpCmd = "/ip/firewall/filter/add chain=forward protocol=udp connection-limit=60,32 action=drop comment=\"Anti_Acaparador_Conexiones_UDP\"";

        boolean tcpOk = api.executeQuietly(tcpCmd);
        boolean udpOk = api.executeQuietly(udpCmd);

        return tcpOk && udpOk;
    }

    // Disables insecure services and limits management services to the local subnet.
    public static boolean restrictServiceAccess() {
        // A null table counts as failure, while entries without an .id are skipped and do not
        // affect the result.
        try {
            List<Map<String, String>> services = api.executeQuery("/ip/service/print");
            if (services == null) {
                return false;
            }

            boolean allOk = true;
            // When this is true, www and www-ssl fall through both branches and keep their current
            // state.
            boolean includeWebInterface = RouterSettings.isRest();
            for (Map<String, String> s : services) {
                // Names are lowercased before matching, so a service reported as "Telnet" is still
                // disabled; a missing name becomes "" and matches no branch.
                String name = s.getOrDefault("name", "").toLowerCase();
                String id = s.get(".id");

                if (id == null) {
                    continue;
                }

                if (name.equals("telnet") || name.equals("ftp")
                        || ((name.equals("www") || name.equals("www-ssl")) && !includeWebInterface)) {
                    String cmd = "/ip/service/set .id=" + id + " disabled=yes";
                    // Non-short-circuit &= runs every command even after a failure, and one false
                    // anywhere makes the method return false.
                    allOk &= api.executeQuietly(cmd);
                } else if (name.equals("api") || name.equals("winbox") || name.equals("api-ssl")
                        || name.equals("ssh")) {
                    String cmd = "/ip/service/set .id=" + id + " address=192.168.1.0/24";
                    allOk &= api.executeQuietly(cmd);
                }
            }
            return allOk;

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openServiceAccess() {
        try {
            List<Map<String, String>> services = api.executeQuery("/ip/service/print");
            if (services == null) {
                return false;
            }

            boolean allOk = true;
            for (Map<String, String> s : services) {
                String name = s.getOrDefault("name", "").toLowerCase();
                String id = s.get(".id");

                if (id == null) {
                    continue;
                }

                // Unlike restrictServiceAccess, the web services are re-enabled here regardless of
                // RouterSettings.isRest().
                if (name.equals("telnet") || name.equals("ftp")
                        || name.equals("www") || name.equals("www-ssl")) {
                    String cmd = "/ip/service/set .id=" + id + " disabled=no";
                    allOk &= api.executeQuietly(cmd);
                } else if (name.equals("api") || name.equals("winbox") || name.equals("api-ssl")
                        || name.equals("ssh")) {
                    String cmd = "/ip/service/set .id=" + id + " address=0.0.0.0/0";
                    allOk &= api.executeQuietly(cmd);
                }
            }
            return allOk;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean disableIpv6() {
        String cmd = "/ipv6/settings/set disable-ipv6=yes";
        return api.executeQuietly(cmd);
    }

    public static boolean enableIpv6() {
        String cmd = "/ipv6/settings/set disable-ipv6=no";
        return api.executeQuietly(cmd);
    }

    public static boolean setHotspotTimeouts() {
        // Example: every hotspot profile gets idle-timeout=15m keepalive-timeout=2m;
        // clearHotspotTimeouts writes "none" to both.
        return applyHotspotTimeouts("15m", "2m");
    }

    public static boolean clearHotspotTimeouts() {
        return applyHotspotTimeouts("none", "none");
    }

    private static boolean applyHotspotTimeouts(String idleTimeout, String keepaliveTimeout) {
        try {
            List<Map<String, String>> profiles = api.executeQuery("/ip/hotspot/profile/print");
            // An empty profile list is reported as failure here, unlike the service methods, which
            // return true when nothing matches.
            if (profiles == null || profiles.isEmpty()) {
                return false;
            }

            boolean allOk = true;
            for (Map<String, String> profile : profiles) {
                String id = profile.get(".id");
                if (id == null) {
                    continue;
                }

                String cmd = "/ip/hotspot/profile/set .id=" + id
                        + " idle-timeout=" + idleTimeout
                        + " keepalive-timeout=" + keepaliveTimeout;
                allOk &= api.executeQuietly(cmd);
            }
            return allOk;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean allowCaptivePortalChecks() {
        // Each host is added with the comment "HS-WALL-" plus the host, e.g.
        // "HS-WALL-captive.apple.com", which is the prefix removeWalledGardenEntries later
        // matches.
        String[] hosts = {
                "captive.apple.com",
                "connectivitycheck.gstatic.com",
                "clients3.google.com",
                "www.msftconnecttest.com",
                "dns.msftncsi.com",
                "connectivitycheck.android.com"
        };

        boolean allOk = true;
        for (String host : hosts) {
            // Every host is attempted, and each addWalledGardenHost call prints the whole
            // walled-garden table again, so this sends six queries.
            allOk &= addWalledGardenHost(host, "HS-WALL-" + host);
        }
        return allOk;
    }

    public static boolean removeWalledGardenEntries() {
        try {
            List<Map<String, String>> entries = api.executeQuery("/ip/hotspot/walled-garden/print");
            // A null table is treated as nothing to remove and reported as success.
            if (entries == null) {
                return true;
            }

            for (Map<String, String> entry : entries) {
                String comment = entry.getOrDefault("comment", "");
                // Only entries whose comment starts with the prefix written by
                // allowCaptivePortalChecks are removed; entries added by other means stay.
                if (!comment.startsWith("HS-WALL-")) {
                    continue;
                }
                String id = entry.get(".id");
                if (id != null) {
                    // Individual remove results are ignored, so the method returns true unless an
                    // exception is caught.
                    api.executeQuietly("/ip/hotspot/walled-garden/remove .id=" + id);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Adds the host unless an entry with the same comment or host already exists.
    private static boolean addWalledGardenHost(String host, String comment) {
        try {
            List<Map<String, String>> entries = api.executeQuery("/ip/hotspot/walled-garden/print");
            if (entries != null) {
                for (Map<String, String> entry : entries) {
                    // The comment must match exactly but the host is compared case-insensitively;
                    // a match counts as success without adding anything.
                    if (comment.equals(entry.get("comment"))
                            || host.equalsIgnoreCase(entry.get("dst-host"))) {
                        return true;
                    }
                }
            }

            String cmd = "/ip/hotspot/walled-garden/add dst-host=" + host
                    + " comment=\"" + comment + "\"";
            return api.executeQuietly(cmd);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean blockSmtp() {
        String comment = "HS-NO-SMTP";
        // The same comment is the key addFilterRuleIfMissing checks before adding and unblockSmtp
        // uses to remove, so a second call finds the existing rule and adds nothing.
        String cmd = "/ip/firewall/filter/add chain=forward src-address=10.5.50.0/24 protocol=tcp dst-port=25 action=drop comment="
                + comment;
        return addFilterRuleIfMissing(comment, cmd);
    }

    public static boolean unblockSmtp() {
        return removeFilterRulesByComment("HS-NO-SMTP");
    }

    private static boolean addFilterRuleIfMissing(String comment, String command) {
        try {
            List<Map<String, String>> rules = api.executeQuery("/ip/firewall/filter/print");
            // If the print returns null, the rule is added without any duplicate check.
            if (rules != null) {
                for (Map<String, String> rule : rules) {
                    if (comment.equals(rule.get("comment"))) {
                        return true;
                    }
                }
            }
            return api.executeQuietly(command);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean removeFilterRulesByComment(String comment) {
        try {
            List<Map<String, String>> rules = api.executeQuery("/ip/firewall/filter/print");
            if (rules == null) {
                return true;
            }

            for (Map<String, String> rule : rules) {
                // Every rule carrying the exact comment is removed, including duplicates; removal
                // results are ignored and a null table counts as success.
                if (!comment.equals(rule.get("comment"))) {
                    continue;
                }
                String id = rule.get(".id");
                if (id != null) {
                    api.executeQuietly("/ip/firewall/filter/remove .id=" + id);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
