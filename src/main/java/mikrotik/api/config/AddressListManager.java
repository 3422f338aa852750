/*
 * Lists the router's firewall address-list entries as key-value maps and removes one entry by its
 * .id, both through a RouterCommandService obtained when the object is constructed.
 */
package mikrotik.api.config;

import java.util.List;
import java.util.Map;
import mikrotik.api.network.RouterCommandService;

public final class AddressListManager {

    private final RouterCommandService client;

    public AddressListManager() {
        this.client = RouterCommandService.ensureConnected();
    }

    public final List<Map<String, String>> listAddresses() {
        return this.client.executeQuery("/ip/firewall/address-list/print");
    }

    public final boolean removeAddress(String id) {
        return this.client.executeQuietly("/ip/firewall/address-list/remove .id=" + id);
    }

}
