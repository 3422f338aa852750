package mikrotik.api.service;

import java.util.List;
import java.util.Map;

import mikrotik.api.network.RouterCommandService;

/**
 * Queries DHCP leases and makes them static.
 */
public final class DhcpLeaseService {
    private final RouterCommandService api;

    public DhcpLeaseService() {
        this.api = RouterCommandService.ensureConnected();
    }

    /**
     * Retrieves the DHCP server's lease list.
     */
    public final List<Map<String, String>> listLeases() {
        return api.query("/ip/dhcp-server/lease/print");
    }

    /**
     * Turns the lease with the given id into a static lease.
     */
    public final boolean makeLeaseStatic(String searchId) {
        // searchId is appended unquoted, so it must be a lease ".id" value as returned by
        // listLeases.
        return api.executeQuietly("/ip/dhcp-server/lease/make-static .id=" + searchId);
    }
}
