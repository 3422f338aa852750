/*
 * Routes every InternetService call to one of two backends chosen by the TIPO_EQUIPO setting. A
 * lazily built LocalInternetService is used when the value normalizes to SERVIDOR, and a shared
 * RouterInternetClient when it normalizes to CAJA ADICIONAL. The choice is recomputed on every
 * call through delegate(), so no backend is cached per facade instance, and both backends live in
 * static state shared by all facades. Any other setting value makes each operation throw
 * IllegalStateException. Static helpers at the end read fields out of map responses by handing
 * them to ApiClient utilities.
 */
package mikrotik.api.internet;

import api.AppSetting;

import javalin.client.ApiClient;

import java.util.List;
import java.util.Map;

/**
 * Punto de acceso del cliente a Internet segun el tipo de equipo local.
 *
 * <ul>
 *   <li>SERVIDOR: servicio local.</li>
 *   <li>CAJA ADICIONAL: cliente remoto.</li>
 * </ul>
 */
public final class InternetFacade implements InternetService {

    // El servicio local se crea de forma diferida, solo al primer uso.
    private static final class SingletonHolder {
        /**
         * The JVM initializes this holder class once, thread-safely, and only when instance is
         * first read, so on a CAJA ADICIONAL device LocalInternetService is never constructed.
         */
        static final LocalInternetService instance = new LocalInternetService();
    }

    /**
     * Unlike the local service, the remote client is built eagerly when the facade class is
     * initialized, whatever the device type.
     */
    private static final RouterInternetClient ROUTER = new RouterInternetClient();

    /**
     * Maps the raw setting to a boolean, accepting either name in any case with spaces or
     * underscores. For example, " caja__Adicional " trims, becomes "caja  Adicional", collapses to
     * "caja Adicional" and returns false.
     */
    private static boolean isServerDevice() {
        String raw = AppSetting.TIPO_EQUIPO.getValue();
        // A null setting becomes the empty string and matches neither name, so it ends in the
        // exception below with "null" in its message.
        String normalized = raw == null ? "" : raw.trim()
                .replace('_', ' ')
                .replaceAll("\\s+", " ");
        if ("SERVIDOR".equalsIgnoreCase(normalized)) {
            return true;
        }
        if ("CAJA ADICIONAL".equalsIgnoreCase(normalized)) {
            return false;
        }
        throw new IllegalStateException("Tipo de equipo inválido para el módulo Internet: " + raw);
    }

    /**
     * Evaluated per call, so it reads TIPO_EQUIPO again each time and returns either the holder's
     * single local service or the static router client.
     */
    private static InternetService delegate() {
        return isServerDevice() ? SingletonHolder.instance : ROUTER;
    }

    /** Siempre disponible. */
    public static boolean isAvailable() {
        return true;
    }

    @Override
    public Map<String, Object> getStatus() {
        // Like every override below, this only forwards to the current delegate. The result and
        // any exception come straight from that backend, and an invalid setting throws before any
        // backend is touched.
        return delegate().getStatus();
    }

    @Override
    public Map<String, Object> getConfig() {
        return delegate().getConfig();
    }

    @Override
    public Map<String, Object> updateConfig(Map<String, Object> body) {
        return delegate().updateConfig(body);
    }

    @Override
    public Map<String, Object> testConfig() {
        return delegate().testConfig();
    }

    @Override
    public List<Map<String, String>> getNeighbors() {
        return delegate().getNeighbors();
    }

    @Override
    public List<Map<String, String>> getProfiles() {
        return delegate().getProfiles();
    }

    @Override
    public Map<String, Object> createProfile(String nombre, String rateLimit, int sharedUsers) {
        return delegate().createProfile(nombre, rateLimit, sharedUsers);
    }

    @Override
    public Map<String, Object> updateProfile(String name, String rateLimit) {
        return delegate().updateProfile(name, rateLimit);
    }

    @Override
    public Map<String, Object> deleteProfile(String name) {
        return delegate().deleteProfile(name);
    }

    @Override
    public Map<String, Object> getVouchers() {
        return delegate().getVouchers();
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
        return delegate().createVouchers(profile, limitUptime, cantidad, precio, salida, pinOnly);
    }

    @Override
    public Map<String, Object> deleteVoucher(String code) {
        return delegate().deleteVoucher(code);
    }

    @Override
    public Map<String, Object> clearExpiredVouchers() {
        return delegate().clearExpiredVouchers();
    }

    @Override
    public Map<String, Object> getPppoe() {
        return delegate().getPppoe();
    }

    @Override
    public List<Map<String, String>> getPppoeProfiles() {
        return delegate().getPppoeProfiles();
    }

    @Override
    public Map<String, Object> createPppoeSecret(String username, String password, String profile, String remoteIp) {
        return delegate().createPppoeSecret(username, password, profile, remoteIp);
    }

    @Override
    public Map<String, Object> createPppoeProfile(String nombre, String rateLimit) {
        return delegate().createPppoeProfile(nombre, rateLimit);
    }

    @Override
    public Map<String, Object> suspendPppoe(String username, String remoteIp) {
        return delegate().suspendPppoe(username, remoteIp);
    }

    @Override
    public Map<String, Object> reactivatePppoe(String username, String remoteIp) {
        return delegate().reactivatePppoe(username, remoteIp);
    }

    @Override
    public Map<String, Object> deleteFirewallKit(String name) {
        return delegate().deleteFirewallKit(name);
    }

    @Override
    public List<Map<String, String>> getFirewallRules() {
        return delegate().getFirewallRules();
    }

    @Override
    public List<Map<String, String>> getBlacklist() {
        return delegate().getBlacklist();
    }

    @Override
    public Map<String, Object> unblockBlacklist() {
        return delegate().unblockBlacklist();
    }

    @Override
    public Map<String, Object> createBackup() {
        return delegate().createBackup();
    }

    @Override
    public Map<String, Object> updatePortal(String html) {
        return delegate().updatePortal(html);
    }

    // ── Helpers de respuesta Javalin ─────────────────────────────────────────

    public static boolean isSuccess(Map<String, Object> response) { return ApiClient.isOk(response); }

    /**
     * These helpers only forward to ApiClient, so how missing keys or null responses are handled
     * is decided there.
     */
    public static int getInt(Map<String, Object> response, String key) { return ApiClient.getInt(response, key); }

    public static String getString(Map<String, Object> response, String key) { return ApiClient.getString(response, key); }

    public static boolean getBoolean(Map<String, Object> response, String key) { return ApiClient.getBoolean(response, key); }

    /**
     * Each list reader below pulls one key from the response and converts it with
     * toListOfStringMaps; a null response passes null on instead of throwing here.
     */
    public static List<Map<String, String>> getUsers(Map<String, Object> response) {
        return ApiClient.toListOfStringMaps(response == null ? null : response.get("users"));
    }

    public static List<Map<String, String>> getActiveSessions(Map<String, Object> response) {
        return ApiClient.toListOfStringMaps(response == null ? null : response.get("active"));
    }

    public static List<Map<String, String>> getClients(Map<String, Object> response) {
        return ApiClient.toListOfStringMaps(response == null ? null : response.get("clients"));
    }

    /**
     * Reads the same "active" key as getActiveSessions, so both methods convert the same value
     * from a given response.
     */
    public static List<Map<String, String>> getActiveEntries(Map<String, Object> response) {
        return ApiClient.toListOfStringMaps(response == null ? null : response.get("active"));
    }

}
