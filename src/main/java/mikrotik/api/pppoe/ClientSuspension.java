package mikrotik.api.pppoe;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import mikrotik.api.network.RouterCommandService;
import mikrotik.api.store.LocalDatabase;

/**
 * Suspends and reactivates PPPoE clients. It edits the router's PPPOE_SUSPENDIDOS address list and
 * mirrors the client status in the local store.
 */
public class ClientSuspension {

    private static final Logger logger = LogManager.getLogger(ClientSuspension.class);
    private final RouterCommandService apiConnection;
    private final LocalDatabase stateStore;

    public ClientSuspension() {
        this.apiConnection = RouterCommandService.ensureConnected();
        this.stateStore = LocalDatabase.getInstance();
    }

    /**
     * Creates a Destination NAT redirect rule on the MikroTik router:
     * When source address is in the PPPoE suspension address list and requests Port 80 (HTTP),
     * redirect to localAddress:localPort
     */
    public final boolean addNatRedirect(String localAddress, int localPort) {
        // Check if NAT rule already exists to avoid duplicates
        String checkCmd = "/ip/firewall/nat/print where comment=\"AVISO_CORTE_PPPOE\"";
        try {
            var existing = apiConnection.executeQuery(checkCmd);
            // Any NAT rule with this comment counts as present, even if its address or port
            // differ. The method then returns true and changes nothing.
            if (existing != null && !existing.isEmpty()) {
                return true;
            }
            String cmd = "/ip/firewall/nat/add chain=dstnat protocol=tcp dst-port=80 " +
                    "src-address-list=PPPOE_SUSPENDIDOS action=dst-nat to-addresses=" + localAddress + " to-ports=" + localPort +
                    " comment=\"AVISO_CORTE_PPPOE\"";
            return apiConnection.executeQuietly(cmd);
        } catch (Exception e) {
            logger.error("Error setting up NAT redirect rule: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Suspends PPPoE client by adding its static IP to the 'PPPOE_SUSPENDIDOS' address list
     * and updating the local state store.
     */
    public final boolean suspendClient(String clientName, String staticIp) {
        String comment = "Corte:" + clientName;
        // With no static IP nothing is sent to the router, yet the status still becomes SUSPENDIDO
        // and the method returns true.
        if (staticIp != null && !staticIp.isEmpty()) {
            String cmd = "/ip/firewall/address-list/add list=PPPOE_SUSPENDIDOS address=\"" + staticIp + "\" comment=\"" + comment + "\"";
            // A router failure returns before the store is touched, so the store never shows
            // SUSPENDIDO for a rejected add.
            if (!apiConnection.executeQuietly(cmd)) {
                logger.error("Error suspending client {}", clientName);
                return false;
            }
        }
        
        // Update local persistent store state
        stateStore.updatePppoeStatus(clientName, "SUSPENDIDO");
        return true;
    }

    /**
     * Reactivates PPPoE client by removing its static IP from the 'PPPOE_SUSPENDIDOS' address list
     * and updating local state store.
     */
    public final boolean reactivateClient(String clientName, String staticIp) {
        try {
            if (staticIp != null && !staticIp.isEmpty()) {
                var rules = apiConnection.executeQuery("/ip/firewall/address-list/print where list=\"PPPOE_SUSPENDIDOS\" and address=\"" + staticIp + "\"");
                // Every matching entry is removed, so duplicate entries for one address are all
                // cleared. Remove results are not checked, and the status becomes ACTIVO anyway.
                for (Map<String, String> rule : rules) {
                    String id = rule.get(".id");
                    if (id != null) {
                        String removeCmd = "/ip/firewall/address-list/remove .id=" + id;
                        apiConnection.executeQuietly(removeCmd);
                    }
                }
            }
            
            // Update local persistent store state
            stateStore.updatePppoeStatus(clientName, "ACTIVO");
            return true;
        } catch (Exception e) {
            // An exception from the query skips the store update, so the stored status stays
            // unchanged.
            logger.error("Error reactivating client {}: {}", clientName, e.getMessage(), e);
            return false;
        }
    }
}
