/*
 * Serves the Internet operations on the server itself by calling MikrotikHotspotService and
 * ArpScanner directly instead of going through a remote endpoint. Most methods forward to the
 * single hotspot service instance held in a field, while getStatus and testConfig call static
 * methods of the same class. Operations that take several arguments repack them into a
 * LinkedHashMap body using the same keys RouterInternetClient sends, so both backends hand over
 * the same request shape.
 */
package mikrotik.api.internet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javalin.service.MikrotikHotspotService;
import mikrotik.api.network.ArpScanner;

/**
 * Implementacion local para servidor: reutiliza servicios existentes.
 */
public final class LocalInternetService implements InternetService {

    /**
     * Created once per LocalInternetService. Through InternetFacade only the holder's single
     * instance exists, so all facade calls share this one service.
     */
    private final MikrotikHotspotService hotspotService;

    public LocalInternetService() {
        this.hotspotService = new MikrotikHotspotService();
    }

    @Override
    public Map<String, Object> getStatus() {
        // Status comes from the static getConfig rather than from the instance, so it does not go
        // through hotspotService.
        return MikrotikHotspotService.getConfig();
    }

    @Override
    public Map<String, Object> getConfig() {
        return hotspotService.getSettings();
    }

    @Override
    public Map<String, Object> updateConfig(Map<String, Object> body) {
        return hotspotService.saveSettings(body);
    }

    @Override
    public Map<String, Object> testConfig() {
        return MikrotikHotspotService.testConnection();
    }

    @Override
    public List<Map<String, String>> getNeighbors() {
        // Neighbors come from an ARP scan rather than from the hotspot service, so this call never
        // touches hotspotService.
        return ArpScanner.scanNetwork();
    }

    @Override
    public List<Map<String, String>> getProfiles() {
        return hotspotService.listProfiles();
    }

    @Override
    public Map<String, Object> createProfile(String nombre, String rateLimit, int sharedUsers) {
        // LinkedHashMap keeps the insertion order nombre, rateLimit, sharedUsers. Unlike Map.of,
        // it accepts null values, so a null nombre is passed on to the service rather than failing
        // here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nombre", nombre);
        body.put("rateLimit", rateLimit);
        body.put("sharedUsers", sharedUsers);
        return hotspotService.createProfile(body);
    }

    @Override
    public Map<String, Object> updateProfile(String name, String rateLimit) {
        // Map.of rejects null values, so a null rateLimit throws NullPointerException here before
        // the service is called.
        return hotspotService.updateProfile(name, Map.of("rateLimit", rateLimit));
    }

    @Override
    public Map<String, Object> deleteProfile(String name) {
        return hotspotService.deleteProfile(name);
    }

    @Override
    public Map<String, Object> getVouchers() {
        return hotspotService.getHotspotOverview();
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
        // The int cantidad, double precio and boolean pinOnly are boxed into the Object map; for
        // example, cantidad 10 is stored as Integer 10.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("profile", profile);
        body.put("limitUptime", limitUptime);
        body.put("cantidad", cantidad);
        body.put("precio", precio);
        body.put("salida", salida);
        body.put("pinOnly", pinOnly);
        return hotspotService.generateVouchers(body);
    }

    @Override
    public Map<String, Object> deleteVoucher(String code) {
        return hotspotService.deleteVoucher(code);
    }

    @Override
    public Map<String, Object> clearExpiredVouchers() {
        return hotspotService.cleanupExpiredUsers();
    }

    @Override
    public Map<String, Object> getPppoe() {
        return hotspotService.getClients();
    }

    @Override
    public List<Map<String, String>> getPppoeProfiles() {
        return hotspotService.listPppoeClients();
    }

    @Override
    public Map<String, Object> createPppoeSecret(String username, String password, String profile, String remoteIp) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("profile", profile);
        body.put("remoteIp", remoteIp);
        return hotspotService.addPppoeClient(body);
    }

    @Override
    public Map<String, Object> createPppoeProfile(String nombre, String rateLimit) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nombre", nombre);
        body.put("rateLimit", rateLimit);
        return hotspotService.createPppoePlan(body);
    }

    @Override
    public Map<String, Object> suspendPppoe(String username, String remoteIp) {
        // Suspend and reactivate build identical username and remoteIp bodies and differ only in
        // the service method they call.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("remoteIp", remoteIp);
        return hotspotService.suspendClient(body);
    }

    @Override
    public Map<String, Object> reactivatePppoe(String username, String remoteIp) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("remoteIp", remoteIp);
        return hotspotService.reactivateClient(body);
    }

    @Override
    public Map<String, Object> deleteFirewallKit(String name) {
        return hotspotService.applyFirewallKit(name);
    }

    @Override
    public List<Map<String, String>> getFirewallRules() {
        return hotspotService.listManagedFirewallRules();
    }

    @Override
    public List<Map<String, String>> getBlacklist() {
        return hotspotService.listBlockedIps();
    }

    @Override
    public Map<String, Object> unblockBlacklist() {
        return hotspotService.unblockAllIps();
    }

    @Override
    public Map<String, Object> createBackup() {
        return hotspotService.createBackup();
    }

    @Override
    public Map<String, Object> updatePortal(String html) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A null html is replaced by an empty string, so the service body always holds a String
        // under html.
        body.put("html", html == null ? "" : html);
        return hotspotService.installPortal(body);
    }
}
