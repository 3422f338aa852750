package mikrotik.api.pppoe;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

import mikrotik.api.network.RouterCommandService;
import mikrotik.api.store.LocalDatabase;

/**
 * Creates PPPoE secrets and profiles on the router and lists secrets, active sessions and
 * profiles.
 */
public class PppoeManager {

    // Registers the class logger; the instance itself is not kept.
    static {
        LogManager.getLogger(PppoeManager.class);
    }

    private final RouterCommandService apiConnection;
    private final LocalDatabase stateStore;

    public PppoeManager() {
        this.apiConnection = RouterCommandService.ensureConnected();
        this.stateStore = LocalDatabase.getInstance();
    }

    // --- PPPoE Secrets Management ---

    public final boolean addSecret(String name, String password, String profile, String remoteAddress) {
        StringBuilder cmd = new StringBuilder("/ppp/secret/add ");
        cmd.append("name=\"").append(name).append("\" ");
        cmd.append("password=\"").append(password).append("\" ");
        cmd.append("service=\"pppoe\" ");
        
        if (profile != null && !profile.trim().isEmpty()) {
            cmd.append("profile=\"").append(profile).append("\" ");
        }
        if (remoteAddress != null && !remoteAddress.trim().isEmpty()) {
            cmd.append("remote-address=\"").append(remoteAddress).append("\" ");
        }

        // The secret reaches the local store only after the router accepts it. Profile and remote
        // address are stored as given, including null or blank.
        boolean ok = apiConnection.executeQuietly(cmd.toString());
        if (ok) {
            // Persist to local PPPoE state store
            stateStore.savePppoeClient(name, password, profile, remoteAddress);
        }
        return ok;
    }

    /**
     * Returns the router's rows unchanged, one map per item.
     */
    public final List<Map<String, String>> listSecrets() {
        return apiConnection.executeQuery("/ppp/secret/print");
    }

    public final List<Map<String, String>> listActiveSessions() {
        return apiConnection.executeQuery("/ppp/active/print");
    }

    // --- PPPoE Profiles (ip pool + limits) ---

    public final boolean addProfile(String name, String rateLimit, String localAddress, String poolName) {
        // Profile names are stored uppercase.
        String profileName = name != null ? name.trim().toUpperCase() : "";

        // Use the requested pool if the router has it, otherwise the first
        // available pool; with no pool at all, remote-address is omitted.
        String resolvedPool = null;
        // A failed pool listing is swallowed here, so the profile is still created without a pool.
        try {
            List<Map<String, String>> pools = apiConnection.executeQuery("/ip/pool/print");
            if (pools != null && !pools.isEmpty()) {
                for (Map<String, String> p : pools) {
                    String poolRouterName = p.get("name");
                    // A null poolName never matches, because equalsIgnoreCase(null) is false, so
                    // the first pool is used instead.
                    if (poolRouterName != null && poolRouterName.equalsIgnoreCase(poolName)) {
                        resolvedPool = poolRouterName;
                        break;
                    }
                }
                if (resolvedPool == null && !pools.isEmpty()) {
                    // The first pool is taken in the router's listing order. If its name is null,
                    // resolvedPool stays null and only the fallback runs.
                    resolvedPool = pools.get(0).get("name");
                }
            }
        } catch (Exception ignored) {
            // A failed pool listing falls through to the profile without a pool.
        }

        // A pool was found: attach it to the profile.
        if (resolvedPool != null) {
            StringBuilder cmd = new StringBuilder("/ppp/profile/add ");
            // The name is trimmed and uppercased, so "basic " becomes "BASIC". A null name sends
            // name="".
            cmd.append("name=\"").append(profileName).append("\" ");
            if (rateLimit != null && !rateLimit.trim().isEmpty()) {
                cmd.append("rate-limit=\"").append(rateLimit).append("\" ");
            }
            if (localAddress != null && !localAddress.trim().isEmpty()) {
                cmd.append("local-address=\"").append(localAddress).append("\" ");
            }
            cmd.append("remote-address=\"").append(resolvedPool).append("\"");
            // On failure the same name is retried below without a pool.
            if (apiConnection.executeQuietly(cmd.toString())) {
                return true;
            }
        }

        // No pool found or the first attempt failed: create the profile
        // without an explicit remote-address.
        StringBuilder fallback = new StringBuilder("/ppp/profile/add ");
        // The fallback drops local-address as well as remote-address and keeps only the name and
        // the rate limit.
        fallback.append("name=\"").append(profileName).append("\"");
        if (rateLimit != null && !rateLimit.trim().isEmpty()) {
            fallback.append(" rate-limit=\"").append(rateLimit).append("\"");
        }
        return apiConnection.executeQuietly(fallback.toString());
    }

    public final List<Map<String, String>> listProfiles() {
        return apiConnection.executeQuery("/ppp/profile/print");
    }
}
