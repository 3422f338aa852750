/*
 * Implements the router client contract without contacting any router. Each operation logs the
 * same warning; query returns an empty list, execute returns null, and update, remove and add do
 * nothing more.
 */
package api.mikrotik2;

import api.mikrotik.RouterClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Cliente por socket (RouterOS v6) sin implementar: cada operación solo registra un aviso. */
public class MikroTikSocketClient implements RouterClient {

    private static final Logger LOGGER = Logger.getLogger(MikroTikSocketClient.class.getName());

    private static void logUnsupported() {
        LOGGER.log(Level.WARNING, "Cliente Socket RouterOS v6 aún no implementado (M1-3). Use REST (v7).");
    }

    @Override
    public final List<Map<String, String>> query(String command, Map<String, String> filters) {
        logUnsupported();
        // The shared list from Collections.emptyList is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public final String execute(String command, Map<String, String> params) {
        logUnsupported();
        // null matches what the REST client returns when no id comes back.
        return null;
    }

    @Override
    public final void update(String command, String id, Map<String, String> params) {
        logUnsupported();
    }

    @Override
    public final void remove(String command, String id) {
        logUnsupported();
    }

    @Override
    public final void add(String command, Map<String, String> params) {
        logUnsupported();
    }
}
