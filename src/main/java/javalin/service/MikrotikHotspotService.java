/*
 * Turns REST request bodies into MikroTik router commands and business actions, and returns plain
 * maps and lists for the web layer to serialize. Most public methods first call requireConfigured,
 * then send console-style command strings over the connection from
 * RouterCommandService.ensureConnected, or hand the work to the helper services held in fields.
 * Read failures are mostly rethrown as IllegalStateException. Write commands report their outcome
 * through a map with "ok" and "mensaje" built by result. Body values go through lenient getters
 * that fall back to defaults instead of throwing, and the installed portal HTML sits in one static
 * field that every instance shares.
 */
package javalin.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javalin.ApiServer;
import mikrotik.api.HotspotUser;
import mikrotik.api.RouterSettings;
import mikrotik.api.TicketGenerator;
import mikrotik.api.config.AddressListManager;
import mikrotik.api.config.RouterSetup;
import mikrotik.api.voucher.OutputFormat;
import mikrotik.api.service.BackupService;
import mikrotik.api.service.DhcpLeaseService;
import mikrotik.api.service.SystemStatusService;
import mikrotik.api.hotspot.HotspotBatchService;
import mikrotik.api.hotspot.HotspotPortal;
import mikrotik.api.hotspot.WifiRewardSettings;
import mikrotik.api.notification.WhatsAppNotifier;
import mikrotik.api.network.RouterCommandService;
import mikrotik.api.network.RouterValueUtils;
import mikrotik.api.pppoe.ClientSuspension;
import mikrotik.api.pppoe.PppoeManager;
import mikrotik.api.store.DailyReportBuilder;
import mikrotik.api.store.LocalDatabase;
import mikrotik.api.store.MikrotikConfig;

/**
 * Operaciones MikroTik y de negocio (hotspot, PPPoE, firewall, telemetría,
 * DHCP, backups, reportes). La mayoría de los métodos verifica que el router
 * esté configurado antes de actuar.
 */
public final class MikrotikHotspotService {
    /**
     * Each helper is built once for each service instance and reused by every call; the database
     * and reward settings come from getInstance rather than being constructed here.
     */
    private final PppoeManager pppoeManager = new PppoeManager();
    private final ClientSuspension suspensionManager = new ClientSuspension();
    private final SystemStatusService telemetryReader = new SystemStatusService();
    private final DhcpLeaseService leaseManager = new DhcpLeaseService();
    private final BackupService backupManager = new BackupService();
    private final LocalDatabase database = LocalDatabase.getInstance();
    private final DailyReportBuilder reportBuilder = new DailyReportBuilder();
    private final WifiRewardSettings wifiRewardSettings = WifiRewardSettings.getInstance();

    /**
     * HTML del portal cautivo instalado por última vez (compartido: el servidor REST lo sirve al router).
     */
    private static volatile String portalHtml = "";

    /**
     * Reloads RouterSettings first, so the map reflects the stored configuration rather than a
     * stale copy. Null host and login URL become empty strings, and a null method is reported as
     * "REST". Unlike getSettings, it returns no user or password.
     */
    public static Map<String, Object> getConfig() {
        RouterSettings.loadConfig();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("configurado", RouterSettings.isConfigured());
        result.put("host", RouterSettings.host == null ? "" : RouterSettings.host);
        result.put("hotspotLoginUrl", RouterSettings.hotspotLoginUrl == null ? "" : RouterSettings.hotspotLoginUrl);
        result.put("metodo", RouterSettings.method == null ? "REST" : RouterSettings.method);
        return result;
    }

    /**
     * Reads straight from the local database instead of RouterSettings, so "configurado" comes
     * from MikrotikConfig.isComplete. It also merges in the three Wi-Fi reward settings, and the
     * password is returned as stored.
     */
    public Map<String, Object> getSettings() {
        MikrotikConfig config = database.loadConfig();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("host", config.host);
        result.put("port", config.port);
        result.put("user", config.user);
        result.put("password", config.password);
        result.put("metodo", config.method);
        result.put("tls", config.tls);
        result.put("hotspotLoginUrl", config.hotspotLoginUrl);
        result.put("configurado", config.isComplete());
        result.put("wifiRewardEnabled", wifiRewardSettings.isRewardEnabled());
        result.put("wifiRewardMinAmount", wifiRewardSettings.getMinAmount());
        result.put("wifiRewardProfile", wifiRewardSettings.getRewardProfile());
        return result;
    }

    /**
     * Builds a fresh MikrotikConfig from the body alone, so any connection key the body leaves out
     * is saved as its default: an empty string, port 80 or tls false. Reward keys go into the
     * extra map only when present, so leaving out a reward key does not reset that setting.
     */
    public Map<String, Object> saveSettings(Map<String, Object> body) {
        MikrotikConfig config = new MikrotikConfig();
        config.host = getString(body, "host");
        // Missing or non-numeric port text falls back to 80: "8728" gives 8728 and "abc" gives 80.
        config.port = getInt(body, "port", 80);
        config.user = getString(body, "user");
        config.password = getString(body, "password");
        config.method = getString(body, "metodo");
        config.tls = getBoolean(body, "tls");
        String loginUrl = getString(body, "hotspotLoginUrl");
        // Both the camelCase and the snake_case key are accepted; the camelCase value wins
        // whenever it is non-blank.
        if (loginUrl.isEmpty()) {
            loginUrl = getString(body, "hotspot_login_url");
        }
        config.hotspotLoginUrl = firstNonEmpty(loginUrl, "");
        if (config.hotspotLoginUrl.isEmpty() || TicketGenerator.isPortalUrl(config.hotspotLoginUrl)) {
            // URL vacía o de portal: se usa la URL por defecto.
            config.hotspotLoginUrl = "http://wifi.example";
        }

        Map<String, String> rewardValues = new LinkedHashMap<String, String>();
        if (body.containsKey("wifiRewardEnabled")) {
            rewardValues.put("WIFI_REWARD_ENABLED", String.valueOf(getBoolean(body, "wifiRewardEnabled")));
        }
        if (body.containsKey("wifiRewardMinAmount")) {
            // Invalid text falls back to 80.0, so "abc" is stored as "80.0" and "50" as "50.0".
            rewardValues.put("WIFI_REWARD_MIN_AMOUNT",
                    String.valueOf(getDouble(body, "wifiRewardMinAmount", 80.0)));
        }
        if (body.containsKey("wifiRewardProfile")) {
            // A blank profile name is stored as "30-MINUTO" instead of an empty value.
            rewardValues.put("WIFI_REWARD_PROFILE",
                    firstNonEmpty(getString(body, "wifiRewardProfile"), "30-MINUTO"));
        }

        // Saving comes before RouterSettings.loadConfig so that the reload picks up the values
        // just written.
        database.saveConfig(config, rewardValues);
        RouterSettings.loadConfig();
        // La sesión SOCKET abierta con los datos anteriores se cierra; la próxima orden usa los nuevos.
        RouterCommandService.ensureConnected().disconnect();
        // DNS is only pushed when the new config is complete. Any error is swallowed so that the
        // save still succeeds with an unreachable router.
        if (config.isComplete()) {
            try {
                new HotspotPortal().configureDns();
            } catch (Exception ignored) {
            }
        }
        // Re-reads from the database, so the response shows what was actually stored rather than
        // echoing the request.
        return getSettings();
    }

    /**
     * Never throws for router trouble. A missing config returns ok=false at once, and any
     * exception during connect or query becomes ok=false with its message, or "No se pudo
     * conectar", plus the endpoint description. The router name is the "name" field of the first
     * identity row, or "" when there are no rows.
     */
    public static Map<String, Object> testConnection() {
        RouterSettings.loadConfig();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (!RouterSettings.isConfigured()) {
            result.put("ok", Boolean.FALSE);
            result.put("nombre", "");
            result.put("mensaje", "MikroTik no está configurado.");
            return result;
        }
        try {
            RouterCommandService service = RouterCommandService.ensureConnected();
            service.connect();
            List<Map<String, String>> data = service.query("/system/identity/print");
            String name = data == null || data.isEmpty() ? "" : data.get(0).getOrDefault("name", "");
            result.put("ok", Boolean.TRUE);
            result.put("nombre", name == null ? "" : name);
            result.put("mensaje", "Conexión exitosa (" + RouterSettings.describeEndpoint() + ")");
        } catch (Exception e) {
            result.put("ok", Boolean.FALSE);
            result.put("nombre", "");
            String msg = e.getMessage() == null ? "No se pudo conectar" : e.getMessage();
            result.put("mensaje", msg + " [" + RouterSettings.describeEndpoint() + "]");
        }
        return result;
    }

    /**
     * Does not check the router configuration; only the phone and username are required. An empty
     * password is passed on as it is, and a blank DNS defaults to "wifi.example".
     */
    public static Map<String, Object> sendWhatsAppVoucher(Map<String, Object> body) {
        String phone = getString(body, "phone");
        String username = getString(body, "username");
        String password = getString(body, "password");
        if (phone.isEmpty() || username.isEmpty()) {
            throw new IllegalArgumentException("Teléfono y usuario requeridos");
        }
        String dns = firstNonEmpty(getString(body, "dns"), "wifi.example");
        boolean ok = WhatsAppNotifier.sendVoucher(phone, username, password, dns);
        return result(ok, ok
                ? "Comprobante enviado por WhatsApp"
                : "No se pudo enviar WhatsApp. Revisa WHATSAPP_API_URL en system_config.");
    }

    /**
     * A null query result becomes an empty list. Any failure is rewrapped as
     * IllegalStateException, keeping its message and cause.
     */
    public List<Map<String, String>> listProfiles() {
        requireConfigured();
        try {
            List<Map<String, String>> profiles = RouterCommandService.ensureConnected().query("/ip/hotspot/user/profile/print");
            return nonNullList(profiles);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Map<String, Object> createProfile(Map<String, Object> body) {
        requireConfigured();
        // Uppercased before the emptiness check, so "basico" is created as "BASICO".
        String name = getString(body, "nombre").toUpperCase();
        String rateLimit = getString(body, "rateLimit");
        // Non-numeric text falls back to 1. The int is appended unquoted, while name and
        // rate-limit go through quote, so a missing rate limit is sent as rate-limit="".
        int sharedUsers = getInt(body, "sharedUsers", 1);
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Nombre de perfil requerido");
        }
        RouterCommandService service = RouterCommandService.ensureConnected();
        boolean ok = service.executeQuietly(
                "/ip/hotspot/user/profile/add name=" + quote(name) + " rate-limit=" + quote(rateLimit) + " shared-users=" + sharedUsers);
        return result(ok, ok ? "Perfil creado" : "No se pudo crear el perfil");
    }

    /**
     * Changes only the rate-limit of the profile with the given id; a missing rateLimit in the
     * body sends an empty quoted value.
     */
    public Map<String, Object> updateProfile(String id, Map<String, Object> body) {
        requireConfigured();
        String rateLimit = getString(body, "rateLimit");
        RouterCommandService service = RouterCommandService.ensureConnected();
        boolean ok = service.executeQuietly(
                "/ip/hotspot/user/profile/set .id=" + quote(id) + " rate-limit=" + quote(rateLimit));
        return result(ok, ok ? "Perfil actualizado" : "No se pudo actualizar el perfil");
    }

    public Map<String, Object> deleteProfile(String id) {
        requireConfigured();
        RouterCommandService service = RouterCommandService.ensureConnected();
        boolean ok = service.executeQuietly("/ip/hotspot/user/profile/remove .id=" + quote(id));
        return result(ok, ok ? "Perfil eliminado" : "No se pudo eliminar el perfil");
    }

    /**
     * User and active-session lists are required, so a failure on either one aborts the whole
     * call. Telemetry is optional: its failure is replaced with an "error" entry, and a null
     * message is swapped for text because Map.of rejects null values.
     */
    public Map<String, Object> getHotspotOverview() {
        requireConfigured();
        try {
            RouterCommandService service = RouterCommandService.ensureConnected();
            List<Map<String, String>> users = nonNullList(service.query("/ip/hotspot/user/print"));
            List<Map<String, String>> active = nonNullList(service.query("/ip/hotspot/active/print"));
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("users", users);
            result.put("active", active);
            try {
                result.put("telemetria", telemetryReader.getStatus());
            } catch (Exception e) {
                result.put("telemetria", Map.of("error", e.getMessage() == null ? "sin telemetría" : e.getMessage()));
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public List<Map<String, Object>> generateVouchers(Map<String, Object> body) {
        requireConfigured();
        String profile = getString(body, "profile");
        String limitUptime = getString(body, "limitUptime");
        // Defaults are one voucher at price 0 when these keys are missing or unparsable.
        int count = getInt(body, "cantidad", 1);
        double price = getDouble(body, "precio", 0);
        boolean pinOnly = getBoolean(body, "pinOnly");
        // IMAGEN stays the output format unless "salida" matches an enum constant's name or label,
        // ignoring case. For example, "imagen" selects IMAGEN by name. Any exception during the
        // lookup also keeps the default.
        OutputFormat output = OutputFormat.IMAGEN;
        try {
            String format = getString(body, "salida");
            if (!format.isEmpty()) {
                for (OutputFormat f : OutputFormat.values()) {
                    if (f.name().equalsIgnoreCase(format) || f.getLabel().equalsIgnoreCase(format)) {
                        output = f;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        HotspotBatchService batchService = new HotspotBatchService();
        List<HotspotUser> generated = batchService.createBatch(profile, limitUptime, count, price, output, pinOnly);
        List<Map<String, Object>> vouchers = new ArrayList<Map<String, Object>>();
        // Each created user becomes a map with name, password, profile and expiration text; a null
        // expiration is shown as "".
        for (HotspotUser user : generated) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("nombre", user.getUsername());
            item.put("password", user.getPassword());
            item.put("perfil", user.getProfile());
            item.put("fecha", user.getExpiration() == null ? "" : user.getExpiration().toString());
            vouchers.add(item);
        }
        return vouchers;
    }

    /**
     * Returns ok=false both for a blank username and for a name with no matching hotspot user,
     * since removeHotspotUser reports both as false.
     */
    public Map<String, Object> deleteVoucher(String username) {
        requireConfigured();
        boolean ok = removeHotspotUser(username);
        return result(ok, ok ? "Ficha eliminada" : "No se pudo eliminar la ficha");
    }

    public Map<String, Object> cleanupExpiredUsers() {
        requireConfigured();
        try {
            RouterCommandService service = RouterCommandService.ensureConnected();
            List<Map<String, String>> users = service.query("/ip/hotspot/user/print");
            int removed = 0;
            if (users != null) {
                for (Map<String, String> user : users) {
                    String name = user.get("name");
                    String uptime = user.getOrDefault("uptime", "0s");
                    String limitUptime = user.getOrDefault("limit-uptime", "");
                    boolean expired = false;
                    // Users with no limit-uptime, or with a limit of "0s", are never treated as
                    // expired.
                    if (limitUptime != null && !limitUptime.isEmpty() && !"0s".equals(limitUptime)) {
                        // Equal strings mean expired without any parsing. Otherwise both values
                        // are parsed by the same function and compared, and a limit that parses to
                        // zero or less never expires a user.
                        if (uptime.equals(limitUptime)) {
                            expired = true;
                        } else {
                            long used = RouterValueUtils.parseUptime(uptime);
                            long limit = RouterValueUtils.parseUptime(limitUptime);
                            if (limit > 0 && used >= limit) {
                                expired = true;
                            }
                        }
                    }
                    // The "default" user is skipped in any letter case. The count rises only when
                    // removeHotspotUser returns true, so users that are matched but not removed
                    // are not counted.
                    if (expired && name != null && !name.isEmpty() && !"default".equalsIgnoreCase(name)) {
                        if (removeHotspotUser(name)) {
                            removed++;
                        }
                    }
                }
            }
            // Reports ok=true even when nothing was removed; "eliminadas" carries the count, which
            // may be 0.
            Map<String, Object> result = result(true, "Limpieza finalizada");
            result.put("eliminadas", removed);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Does not require a configured router; the summary comes from DailyReportBuilder alone.
     */
    public Map<String, Object> getStatus() {
        return reportBuilder.getDailySummary();
    }

    /**
     * Always returns the clients from the local database, even when the router is not configured.
     * When it is configured, router secrets are added, with the active sessions and telemetry.
     * Each database row is copied into a LinkedHashMap so that the list holds uniform Map<String,
     * Object> entries that can be extended.
     */
    public Map<String, Object> getClients() {
        List<Map<String, Object>> clients = new ArrayList<Map<String, Object>>();
        database.listPppoeClients().forEach(row -> clients.add(new LinkedHashMap<String, Object>(row)));
        List<Map<String, String>> active = new ArrayList<Map<String, String>>();
        Map<String, String> telemetry = Map.of();
        RouterSettings.loadConfig();
        if (RouterSettings.isConfigured()) {
            try {
                List<Map<String, String>> liveSecrets = nonNullList(pppoeManager.listSecrets());
                // Names are lowercased on both sides, so "Juan" in the database and "juan" on the
                // router count as the same client and no duplicate is added.
                Set<String> known = new HashSet<String>();
                for (Map<String, Object> client : clients) {
                    String username = (String) client.getOrDefault("username", "");
                    if (!username.isEmpty()) {
                        known.add(username.toLowerCase());
                    }
                }
                // Only secrets that are missing from the database are appended. They are tagged
                // with status "MikroTik", and their profile defaults to "default".
                for (Map<String, String> secret : liveSecrets) {
                    String name = secret.getOrDefault("name", "");
                    if (!name.isEmpty() && !known.contains(name.toLowerCase())) {
                        Map<String, Object> item = new LinkedHashMap<String, Object>();
                        item.put("id", secret.getOrDefault(".id", ""));
                        item.put("username", name);
                        item.put("password", secret.getOrDefault("password", ""));
                        item.put("profile", secret.getOrDefault("profile", "default"));
                        item.put("remote_ip", secret.getOrDefault("remote-address", ""));
                        item.put("status", "MikroTik");
                        clients.add(item);
                    }
                }
                // A failure while listing sessions leaves the active list empty but keeps the
                // clients gathered so far.
                try {
                    active = nonNullList(pppoeManager.listActiveSessions());
                } catch (Exception ignored) {
                    active = new ArrayList<Map<String, String>>();
                }
                try {
                    telemetry = telemetryReader.getStatus();
                } catch (Exception e) {
                    telemetry = Map.of("error", e.getMessage() == null ? "sin telemetría" : e.getMessage());
                }
            } catch (Exception ignored) {
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("clients", clients);
        result.put("active", active);
        result.put("telemetria", telemetry);
        return result;
    }

    /**
     * Returns the result of pppoeManager.listProfiles, with null turned into an empty list and
     * failures wrapped in IllegalStateException.
     */
    public List<Map<String, String>> listPppoeClients() {
        requireConfigured();
        try {
            return nonNullList(pppoeManager.listProfiles());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Map<String, Object> addPppoeClient(Map<String, Object> body) {
        requireConfigured();
        // Body values are passed through without validation, so a missing field arrives as an
        // empty string.
        boolean ok = pppoeManager.addSecret(
                getString(body, "username"),
                getString(body, "password"),
                getString(body, "profile"),
                getString(body, "remoteIp"));
        return result(ok, ok ? "Cliente PPPoE agregado" : "No se pudo agregar cliente PPPoE");
    }

    public Map<String, Object> createPppoePlan(Map<String, Object> body) {
        requireConfigured();
        boolean ok = pppoeManager.addProfile(
                getString(body, "nombre"),
                getString(body, "rateLimit"),
                firstNonEmpty(getString(body, "localAddress"), "192.168.10.1"),
                firstNonEmpty(getString(body, "remotePool"), "hs-pool-vlan10"));
        return result(ok, ok ? "Plan PPPoE creado" : "No se pudo crear el plan PPPoE");
    }

    public Map<String, Object> suspendClient(Map<String, Object> body) {
        requireConfigured();
        String username = getString(body, "username");
        String remoteIp = getString(body, "remoteIp");
        String noticeIp = firstNonEmpty(getString(body, "noticeIp"), "192.168.1.65");
        int noticePort = getInt(body, "noticePort", 80);
        // The NAT redirect is added before the suspension, and its return value is not checked; ok
        // reflects only suspendClient.
        suspensionManager.addNatRedirect(noticeIp, noticePort);
        boolean ok = suspensionManager.suspendClient(username, remoteIp);
        return result(ok, ok ? "Cliente suspendido" : "No se pudo suspender");
    }

    public Map<String, Object> reactivateClient(Map<String, Object> body) {
        requireConfigured();
        boolean ok = suspensionManager.reactivateClient(getString(body, "username"), getString(body, "remoteIp"));
        return result(ok, ok ? "Cliente reactivado" : "No se pudo reactivar");
    }

    public Map<String, Object> applyFirewallKit(String kit) {
        requireConfigured();
        String name;
        boolean ok;
        // A null kit becomes "" and reaches the default branch, whose message then reads "Kit
        // desconocido: null". Matching ignores case, so "DNS" selects the dns kit.
        switch (kit == null ? "" : kit.toLowerCase()) {
            case "isolate":
                name = "Aislar clientes";
                ok = disableWirelessForwarding();
                break;
            case "noadmin":
                name = "Bloquear LAN/Winbox";
                // Three rules are each added at most once, keyed by their comment. Each call comes
                // before "&& ok", so all three are attempted even after one fails, and ok is true
                // only if all three succeed.
                ok = addFirewallRuleOnce("HS-NO-LAN",
                        "/ip/firewall/filter/add chain=forward src-address=10.5.50.0/24 dst-address=10.5.50.0/24 action=drop comment=HS-NO-LAN");
                ok = addFirewallRuleOnce("HS-NO-ADMIN",
                        "/ip/firewall/filter/add chain=forward src-address=10.5.50.0/24 dst-address=192.168.1.0/24 action=drop comment=HS-NO-ADMIN") && ok;
                ok = addFirewallRuleOnce("HS-NO-API",
                        "/ip/firewall/filter/add chain=input src-address=10.5.50.0/24 protocol=tcp dst-port=8291,8728,22,23 action=drop comment=HS-NO-API") && ok;
                break;
            case "dns":
                name = "Forzar DNS";
                ok = RouterSetup.redirectDnsToRouter();
                break;
            case "adult":
                name = "Filtro familiar";
                ok = RouterSetup.enforceFamilyDns();
                break;
            case "heavy":
                name = "Anti-acaparador";
                ok = RouterSetup.limitConnections();
                break;
            case "services":
                name = "Cerrar servicios";
                ok = RouterSetup.restrictServiceAccess();
                break;
            case "services-off":
                name = "Abrir servicios";
                ok = RouterSetup.openServiceAccess();
                break;
            case "ipv6":
                name = "Apagar IPv6";
                ok = RouterSetup.disableIpv6();
                break;
            case "ipv6-off":
                name = "Encender IPv6";
                ok = RouterSetup.enableIpv6();
                break;
            case "idle":
                name = "Echar idle 15m";
                ok = RouterSetup.setHotspotTimeouts();
                break;
            case "idle-off":
                name = "Quitar idle-timeout";
                ok = RouterSetup.clearHotspotTimeouts();
                break;
            case "walled":
                name = "Walled garden portal";
                ok = RouterSetup.allowCaptivePortalChecks();
                break;
            case "walled-off":
                name = "Quitar walled garden";
                ok = RouterSetup.removeWalledGardenEntries();
                break;
            case "smtp":
                name = "Cortar SMTP";
                ok = RouterSetup.blockSmtp();
                break;
            case "smtp-off":
                name = "Permitir SMTP";
                ok = RouterSetup.unblockSmtp();
                break;
            // These kits are refused with their own message, separate from the one for unknown
            // kits.
            case "antibrute":
            case "fasttrack":
            case "qos":
            case "torrent":
                throw new IllegalArgumentException("Kit no permitido en Groove/hotspot (puede romper fichas o bloquear iSypos): " + kit);
            default:
                throw new IllegalArgumentException("Kit desconocido: " + kit);
        }
        // The message is the kit's display name whether or not the kit succeeded; the outcome is
        // carried by ok alone.
        return result(ok, name);
    }

    /**
     * Keeps only the firewall filter rules whose comment starts with one of the listed prefixes. A
     * rule without a comment is read as "" and left out.
     */
    public List<Map<String, String>> listManagedFirewallRules() {
        requireConfigured();
        try {
            List<Map<String, String>> rules = nonNullList(RouterCommandService.ensureConnected().query("/ip/firewall/filter/print"));
            List<Map<String, String>> managed = new ArrayList<Map<String, String>>();
            for (Map<String, String> rule : rules) {
                String comment = rule.getOrDefault("comment", "");
                if (comment.startsWith("HS-") || comment.startsWith("IN-") || comment.startsWith("NO-OPEN")
                        || comment.startsWith("DROP-WAN") || comment.startsWith("HS-WALL") || comment.startsWith("HS-NO-SMTP")) {
                    managed.add(rule);
                }
            }
            return managed;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Matches wlan1 by its current name or its default name, ignoring case. It returns false when
     * no such interface has an .id.
     */
    private static boolean disableWirelessForwarding() {
        try {
            List<Map<String, String>> interfaces = nonNullList(RouterCommandService.ensureConnected().query("/interface/wireless/print"));
            // El resultado es el de la última interfaz wlan1 modificada.
            boolean updated = false;
            for (Map<String, String> iface : interfaces) {
                String name = iface.getOrDefault("name", "");
                String defaultName = iface.getOrDefault("default-name", "");
                boolean isWlan1 = "wlan1".equalsIgnoreCase(name) || "wlan1".equalsIgnoreCase(defaultName);
                if (isWlan1) {
                    String id = iface.get(".id");
                    if (id != null) {
                        updated = RouterCommandService.ensureConnected().executeQuietly("/interface/wireless/set .id=" + id + " default-forwarding=no");
                    }
                }
            }
            return updated;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The rule is added only if no filter rule has exactly this comment, compared with case. An
     * existing rule returns true without sending anything. For example, a second "noadmin" run
     * sends none of the three add commands.
     */
    private static boolean addFirewallRuleOnce(String comment, String ruleCommand) {
        try {
            List<Map<String, String>> rules = nonNullList(RouterCommandService.ensureConnected().query("/ip/firewall/filter/print"));
            for (Map<String, String> rule : rules) {
                if (comment.equals(rule.get("comment"))) {
                    return true;
                }
            }
            return RouterCommandService.ensureConnected().executeQuietly(ruleCommand);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Keeps only the address-list entries whose list is black_list, ignoring case.
     */
    public List<Map<String, String>> listBlockedIps() {
        requireConfigured();
        try {
            List<Map<String, String>> addresses = nonNullList(new AddressListManager().listAddresses());
            List<Map<String, String>> blocked = new ArrayList<Map<String, String>>();
            for (Map<String, String> entry : addresses) {
                if ("black_list".equalsIgnoreCase(entry.get("list"))) {
                    blocked.add(entry);
                }
            }
            return blocked;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Removes each blocked entry by .id and ignores each removal's result. It returns ok=true
     * whenever the listing succeeded, and a listing failure propagates from listBlockedIps.
     */
    public Map<String, Object> unblockAllIps() {
        requireConfigured();
        AddressListManager manager = new AddressListManager();
        for (Map<String, String> entry : listBlockedIps()) {
            manager.removeAddress(entry.get(".id"));
        }
        return result(true, "IPs desbloqueadas");
    }

    /**
     * Unlike getHotspotOverview, telemetry errors are not caught or wrapped here.
     */
    public Map<String, String> getTelemetry() {
        requireConfigured();
        return telemetryReader.getStatus();
    }

    public List<Map<String, String>> listDhcpLeases() {
        requireConfigured();
        try {
            return nonNullList(leaseManager.listLeases());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Map<String, Object> convertLeaseToStatic(String address) {
        requireConfigured();
        boolean ok = leaseManager.makeLeaseStatic(address);
        return result(ok, ok ? "Arrendamiento estático" : "Error al convertir");
    }

    public Map<String, Object> createBackup() {
        requireConfigured();
        boolean ok = backupManager.createBackup(null);
        return result(ok, ok ? "Backup creado" : "Error al crear backup");
    }

    /**
     * Returns "" until installPortal has run, and never returns null.
     */
    public String getPortalHtml() {
        return portalHtml == null ? "" : portalHtml;
    }

    public Map<String, Object> installPortal(Map<String, Object> body) {
        requireConfigured();
        // The HTML is trimmed by getString, so whitespace-only input is rejected as empty.
        String html = getString(body, "html");
        if (html.isEmpty()) {
            throw new IllegalArgumentException("El HTML del portal está vacío.");
        }
        String withPopupScript = HotspotPortal.injectPopupScript(html);
        // The shared field is updated before publishing. If publishLoginPage or configureDns
        // throws, the new HTML is still the one served.
        portalHtml = withPopupScript;
        // The public portal URL is derived from the port the API server reports.
        String publicUrl = HotspotPortal.portalUrl(ApiServer.port());

        HotspotPortal portal = new HotspotPortal();
        portal.publishLoginPage(withPopupScript, publicUrl);
        // Unlike saveSettings, DNS errors here are not caught and reach the caller.
        portal.configureDns();

        return result(true, "Portal instalado en hotspot/login.html");
    }

    /**
     * Matches the name against active sessions, then login cookies, then the user account, always
     * ignoring case. This leaves no live session or cookie for the name once the account is gone.
     * The first two steps are best effort and skip their errors. Failure to list users is wrapped
     * in IllegalStateException. Only the first matching user with an .id is removed.
     */
    private static boolean removeHotspotUser(String username) {
        if (username == null || username.trim().isEmpty()) {
            return false;
        }
        try {
            RouterCommandService service = RouterCommandService.ensureConnected();

            try {
                List<Map<String, String>> active = service.query("/ip/hotspot/active/print");
                if (active != null) {
                    for (Map<String, String> session : active) {
                        if (username.equalsIgnoreCase(session.get("user"))) {
                            String activeId = session.get(".id");
                            if (activeId != null) {
                                service.executeQuietly("/ip/hotspot/active/remove .id=" + activeId);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                List<Map<String, String>> cookies = service.query("/ip/hotspot/cookie/print");
                if (cookies != null) {
                    for (Map<String, String> cookie : cookies) {
                        if (username.equalsIgnoreCase(cookie.get("user"))) {
                            String cookieId = cookie.get(".id");
                            if (cookieId != null) {
                                service.executeQuietly("/ip/hotspot/cookie/remove .id=" + cookieId);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            List<Map<String, String>> users = service.query("/ip/hotspot/user/print");
            if (users == null) {
                return false;
            }
            for (Map<String, String> user : users) {
                if (username.equalsIgnoreCase(user.get("name"))) {
                    String userId = user.get(".id");
                    if (userId != null) {
                        return service.executeQuietly("/ip/hotspot/user/remove .id=" + userId);
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Reloads settings on every call, so values saved meanwhile take effect. The missing-config
     * case throws IllegalArgumentException, which differs from the IllegalStateException used for
     * router failures.
     */
    private static void requireConfigured() {
        RouterSettings.loadConfig();
        if (!RouterSettings.isConfigured()) {
            throw new IllegalArgumentException("MikroTik no está configurado. Guarda host, usuario y contraseña.");
        }
    }

    /**
     * Returns a mutable LinkedHashMap with "ok" before "mensaje", so callers such as
     * cleanupExpiredUsers can add keys.
     */
    private static Map<String, Object> result(boolean ok, String message) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ok", ok);
        result.put("mensaje", message);
        return result;
    }

    /**
     * Wraps the value in double quotes and escapes backslash, quote, newline, carriage return and
     * tab; all other characters are copied as they are. For example, ab"c becomes "ab\"c", and
     * null becomes "".
     */
    private static String quote(String value) {
        String text = value == null ? "" : value;
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Returns the same list when it is non-null; otherwise it returns a new empty ArrayList that
     * callers may add to.
     */
    private static List<Map<String, String>> nonNullList(List<Map<String, String>> list) {
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /**
     * A null body or missing key gives "". Any other value is turned into text and trimmed, so the
     * number 80 becomes "80".
     */
    private static String getString(Map<String, Object> body, String key) {
        if (body == null) {
            return "";
        }
        Object value = body.get(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Only null or "" count as empty; whitespace does not, but getString has already trimmed its
     * results.
     */
    private static String firstNonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * Numbers are truncated through intValue, so 2.9 gives 2. Text is trimmed and parsed, so "3.5"
     * fails parseInt and returns the fallback.
     */
    private static int getInt(Map<String, Object> body, String key, int fallback) {
        if (body == null) {
            return fallback;
        }
        Object value = body.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Text such as "12,5" fails Double.parseDouble and returns the fallback, while "12.5" parses.
     */
    private static double getDouble(Map<String, Object> body, String key, double fallback) {
        if (body == null) {
            return fallback;
        }
        Object value = body.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A Boolean value is used as it is. Other values go through Boolean.parseBoolean on their
     * text, so "TRUE" gives true, "yes" or 1 give false, and a missing key gives false.
     */
    private static boolean getBoolean(Map<String, Object> body, String key) {
        if (body == null) {
            return false;
        }
        Object value = body.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
