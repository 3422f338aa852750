/*
 * Serves the Internet operations from a device that is not the server. It inherits ApiClient and
 * maps each operation to a path under /api/internet, passed to one of the inherited helpers
 * getMap, getList, putMap, postMap, postForList or deleteMap. Request bodies reuse the key names
 * of LocalInternetService, so either backend receives the same shape for a given call. Names and
 * codes that become part of a path go through the inherited encode before concatenation, while
 * actions that carry no data post an empty Map.of() body. InternetFacade keeps one static instance
 * of this class.
 */
package mikrotik.api.internet;

import javalin.client.ApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RouterInternetClient extends ApiClient implements InternetService {
    private final String apiKey = null;

    @Override
    protected final String baseUrl() {
        return super.baseUrl();
    }

    @Override
    public Map<String, Object> getStatus() {
        return getMap("/api/internet/estado");
    }

    @Override
    public Map<String, Object> getConfig() {
        return getMap("/api/internet/config");
    }

    @Override
    public Map<String, Object> updateConfig(Map<String, Object> body) {
        return putMap("/api/internet/config", body);
    }

    @Override
    public Map<String, Object> testConfig() {
        // The probe sends an immutable empty map because this action has no parameters; the
        // clear-vouchers, kit, unblock and backup actions follow the same pattern.
        return postMap("/api/internet/config/probar", Map.of());
    }

    @Override
    public List<Map<String, String>> getNeighbors() {
        return getList("/api/internet/vecinos");
    }

    @Override
    public List<Map<String, String>> getProfiles() {
        return getList("/api/internet/perfiles");
    }

    @Override
    public Map<String, Object> createProfile(String nombre, String rateLimit, int sharedUsers) {
        // LinkedHashMap keeps nombre, rateLimit and sharedUsers in insertion order and, unlike
        // Map.of, tolerates null values.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nombre", nombre);
        body.put("rateLimit", rateLimit);
        body.put("sharedUsers", sharedUsers);
        return postMap("/api/internet/perfiles", body);
    }

    @Override
    public Map<String, Object> updateProfile(String name, String rateLimit) {
        // The name goes through encode before it is appended after /perfiles/. Map.of throws
        // NullPointerException on a null rateLimit before any request is made.
        return putMap("/api/internet/perfiles/" + encode(name), Map.of("rateLimit", rateLimit));
    }

    @Override
    public Map<String, Object> deleteProfile(String name) {
        return deleteMap("/api/internet/perfiles/" + encode(name));
    }

    @Override
    public Map<String, Object> getVouchers() {
        return getMap("/api/internet/fichas");
    }

    @Override
    public List<Map<String, Object>> createVouchers(
            String profile,
            String limitUptime,
            int cantidad,
            double precio,
            String salida,
            boolean pinOnly
    ) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("profile", profile);
        body.put("limitUptime", limitUptime);
        body.put("cantidad", cantidad);
        body.put("precio", precio);
        body.put("salida", salida);
        body.put("pinOnly", pinOnly);
        // Uses postForList rather than postMap because this call must return a list of maps to
        // match the interface.
        return postForList("/api/internet/fichas", body);
    }

    @Override
    public Map<String, Object> deleteVoucher(String code) {
        // The voucher code is passed through encode before being appended to the path, like
        // profile and kit names.
        return deleteMap("/api/internet/fichas/" + encode(code));
    }

    @Override
    public Map<String, Object> clearExpiredVouchers() {
        return postMap("/api/internet/fichas/limpiar-vencidas", Map.of());
    }

    @Override
    public Map<String, Object> getPppoe() {
        return getMap("/api/internet/pppoe");
    }

    @Override
    public List<Map<String, String>> getPppoeProfiles() {
        return getList("/api/internet/pppoe/perfiles");
    }

    @Override
    public Map<String, Object> createPppoeSecret(String username, String password, String profile, String remoteIp) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("profile", profile);
        body.put("remoteIp", remoteIp);
        return postMap("/api/internet/pppoe", body);
    }

    @Override
    public Map<String, Object> createPppoeProfile(String nombre, String rateLimit) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nombre", nombre);
        body.put("rateLimit", rateLimit);
        return postMap("/api/internet/pppoe/perfiles", body);
    }

    @Override
    public Map<String, Object> suspendPppoe(String username, String remoteIp) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("remoteIp", remoteIp);
        return postMap("/api/internet/pppoe/suspender", body);
    }

    @Override
    public Map<String, Object> reactivatePppoe(String username, String remoteIp) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("remoteIp", remoteIp);
        return postMap("/api/internet/pppoe/reactivar", body);
    }

    @Override
    public Map<String, Object> deleteFirewallKit(String name) {
        return postMap("/api/internet/firewall/kits/" + encode(name), Map.of());
    }

    @Override
    public List<Map<String, String>> getFirewallRules() {
        return getList("/api/internet/firewall/reglas");
    }

    @Override
    public List<Map<String, String>> getBlacklist() {
        return getList("/api/internet/firewall/lista-negra");
    }

    @Override
    public Map<String, Object> unblockBlacklist() {
        return postMap("/api/internet/firewall/lista-negra/desbloquear", Map.of());
    }

    @Override
    public Map<String, Object> createBackup() {
        return postMap("/api/internet/backup", Map.of());
    }

    @Override
    public Map<String, Object> updatePortal(String html) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A null html is sent as an empty string, matching LocalInternetService.
        body.put("html", html == null ? "" : html);
        return postMap("/api/internet/portal", body);
    }
}
