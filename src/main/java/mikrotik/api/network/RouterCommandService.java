package mikrotik.api.network;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import mikrotik.api.MikrotikSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RouterCommandService extends MikrotikSession {

    private static final Logger log = LogManager.getLogger(RouterCommandService.class);

    private static RouterCommandService instance;

    /**
     * Only constructs the shared instance on first call; synchronized so concurrent first callers
     * all receive the same object.
     */
    public static synchronized RouterCommandService ensureConnected() {
        if (instance == null) {
            instance = new RouterCommandService();
        }
        return instance;
    }

    /**
     * 📥 Método clásico que lanza excepción si falla.
     * Usar cuando sea crítico que la operación tenga éxito.
     */
    @SneakyThrows
    public final List<Map<String, String>> executeOrThrow(String cmd) {
        try {
            return execute(cmd);
        } catch (Exception e) {
            // Exceptions can carry a null message, so the class's simple name stands in for both
            // the log text and the keyword check.
            String msg = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
            String m = msg.toLowerCase();
            // Timeouts and refused connections are logged as warnings without a stack trace.
            // Anything else is logged at error level with it, and @SneakyThrows rethrows the
            // original exception undeclared.
            if (m.contains("timed out") || m.contains("connection refused")) {
                log.warn("MikroTik no respondió ({}): {}", cmd, msg);
            } else {
                log.error("Error executing command: {} -> {}", cmd, msg, e);
            }
            throw e;
        }
    }

    /** Consulta que lanza excepción si falla (mismo camino que {@link #executeOrThrow}). */
    public final List<Map<String, String>> query(String cmd) { return executeOrThrow(cmd); }

    public final List<Map<String, String>> executeQuery(String cmd) { return executeOrThrow(cmd); }

    /**
     * 🛡️ Método seguro (no lanza excepción).
     * Devuelve true si se ejecutó sin problemas, false si hubo error.
     */
    public final boolean executeQuietly(String cmd) {
        try {
            execute(cmd);
            return true;
        } catch (Exception e) {
            // Every failure becomes false, and only the message is logged, never the stack trace.
            log.warn("Safe execution warning ({}): {}", cmd, e.getMessage());
            return false;
        }
    }
}
