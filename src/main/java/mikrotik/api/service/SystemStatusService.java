/*
 * Reads the router's resource record and copies selected fields into a flat string map for
 * display, filling in defaults for fields the router did not return.
 */
package mikrotik.api.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mikrotik.api.network.RouterCommandService;

/**
 * Reads system resource information from the router.
 */
public final class SystemStatusService {
    private final RouterCommandService api;

    public SystemStatusService() {
        this.api = RouterCommandService.ensureConnected();
    }

    /**
     * Returns CPU load, memory, uptime, board name and version, or an "error" entry on failure.
     */
    public final Map<String, String> getStatus() {
        Map<String, String> status = new HashMap<>();
        try {
            List<Map<String, String>> list = api.query("/system/resource/print");
            // A null or empty reply leaves the map empty; only the first record is read.
            if (list != null && !list.isEmpty()) {
                var map = list.get(0);
                // The percent sign is appended here, so a missing load shows as 0%.
                status.put("cpu-load", map.getOrDefault("cpu-load", "0") + "%");
                status.put("free-memory", map.getOrDefault("free-memory", "0"));
                status.put("total-memory", map.getOrDefault("total-memory", "0"));
                status.put("uptime", map.getOrDefault("uptime", "N/A"));
                status.put("board-name", map.getOrDefault("board-name", "MikroTik"));
                status.put("version", map.getOrDefault("version", "N/A"));
            }
        } catch (Exception e) {
            // On failure the exception message, which may be null, is stored under the error key
            // so callers can tell a failure apart from missing data.
            status.put("error", e.getMessage());
        }
        return status;
    }
}
