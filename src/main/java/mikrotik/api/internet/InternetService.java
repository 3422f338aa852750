/*
 * Declares the operations both backends in this package provide: requests are passed as plain
 * values, and results come back as loosely typed maps or lists of string maps, which callers read
 * through the InternetFacade helpers.
 */
package mikrotik.api.internet;

import java.util.List;
import java.util.Map;

/**
 * Operaciones de gestion Internet/MikroTik.
 */
public interface InternetService {

    Map<String, Object> getStatus();

    Map<String, Object> getConfig();

    Map<String, Object> updateConfig(Map<String, Object> body);

    Map<String, Object> testConfig();

    List<Map<String, String>> getNeighbors();

    List<Map<String, String>> getProfiles();

    Map<String, Object> createProfile(String nombre, String rateLimit, int sharedUsers);

    Map<String, Object> updateProfile(String name, String rateLimit);

    Map<String, Object> deleteProfile(String name);

    Map<String, Object> getVouchers();

    /**
     * The only operation returning a list of object maps. Both backends pass its arguments on as a
     * body keyed profile, limitUptime, cantidad, precio, salida and pinOnly.
     */
    List<Map<String, Object>> createVouchers(
            String profile,
            String limitUptime,
            int cantidad,
            double precio,
            String salida,
            boolean pinOnly
    );

    Map<String, Object> deleteVoucher(String code);

    Map<String, Object> clearExpiredVouchers();

    Map<String, Object> getPppoe();

    List<Map<String, String>> getPppoeProfiles();

    Map<String, Object> createPppoeSecret(String username, String password, String profile, String remoteIp);

    Map<String, Object> createPppoeProfile(String nombre, String rateLimit);

    Map<String, Object> suspendPppoe(String username, String remoteIp);

    Map<String, Object> reactivatePppoe(String username, String remoteIp);

    Map<String, Object> deleteFirewallKit(String name);

    List<Map<String, String>> getFirewallRules();

    List<Map<String, String>> getBlacklist();

    Map<String, Object> unblockBlacklist();

    Map<String, Object> createBackup();

    /**
     * Both backends replace a null html with an empty string before sending it on.
     */
    Map<String, Object> updatePortal(String html);
}
