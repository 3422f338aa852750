/*
 * Turns a CLI-style line such as "/ip/address/print where interface=ether1" into a path, an action
 * and key=value parameters, then sends it to a router client chosen from the current settings. The
 * first whitespace outside double quotes separates the path from the arguments. A leading "where "
 * and "and " joiners are dropped. The last path segment is the action when it is in
 * KNOWN_COMMANDS; otherwise the whole path is posted. A new config and client are built on every
 * call. print and get return rows, add returns the created id, and every other action returns an
 * empty list.
 */
package mikrotik.api.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.mikrotik.MikrotikConfig;
import api.mikrotik.RouterClient;
import api.mikrotik2.MikroTikRestClient;
import api.mikrotik2.MikroTikSocketClient;

public final class CommandRunner {
    // Despachador: toma rutas RouterOS/CLI y las envía al cliente configurado (REST o socket).
    private static final Set<String> KNOWN_COMMANDS = Set.of(
            "print", "add", "set", "remove", "get", "enable", "disable",
            "reset", "flush", "make-static", "save", "export", "unset", "move");

    // Acciones distintas de print/get/add/set/remove se envían como POST a ruta/acción
    public static List<Map<String, String>> execute(String command) {
        // Null or blank input throws IllegalArgumentException before any client is created.
        if (command == null || command.isBlank()) {
            throw new IllegalArgumentException("Comando MikroTik vacío");
        }

        String trimmed = command.trim();
        if (trimmed.startsWith("/")) {
            // Stripping the slash makes "/ip/address/print" and "ip/address/print" parse the same.
            trimmed = trimmed.substring(1); // Ignore '/' in path
        }
        int separator = -1;
        boolean quoted = false;

        // Busca el primer espacio fuera de comillas (separa ruta y argumentos)
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Each double quote toggles the quoted state, so whitespace inside quotes does not end
            // the path.
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                separator = i;
                break;
            }
        }

        String rawPath = separator < 0 ? trimmed : trimmed.substring(0, separator);
        String rawArgs = separator < 0 ? "" : trimmed.substring(separator + 1).trim();
        // Case-insensitive: "print WHERE disabled=no" leaves args "disabled=no".
        if (rawArgs.regionMatches(true, 0, "where ", 0, 6)) {
            rawArgs = rawArgs.substring(6).trim();
        }
        String commandName = rawPath;
        String path = "";
        // For "ip/address/print" this gives commandName "print" and path "ip/address". A bare
        // "print" has no slash and keeps path "".
        int slash = commandName.lastIndexOf('/');
        if (slash >= 0) {
            commandName = commandName.substring(slash + 1);
            path = rawPath.substring(0, slash);
        }
        commandName = commandName.toLowerCase();
        // An unknown last segment keeps the whole path, so "system/reboot" reaches the default
        // branch and is posted to "system/reboot".
        if (!KNOWN_COMMANDS.contains(commandName)) {
            commandName = "post"; // Use REST POST for unknown command names
            path = rawPath; // Send actual path
        }
        CommandRequest request = new CommandRequest(path, commandName, parseArgs(rawArgs));
        // Only the method value "SOCKET" selects the socket client, which is built without the
        // config. Any other value, including null, selects the REST client.
        MikrotikConfig runtimeConfig = MikrotikConfig.fromRouterSettings();

        RouterClient apiClient;
        if ("SOCKET".equals(runtimeConfig.getMethod())) {
            apiClient = new MikroTikSocketClient(); // Creates socket
        } else {
            apiClient = new MikroTikRestClient(runtimeConfig); // Creates HTTP REST
        }

        switch (request.action) {
            case "print", "get" -> {
                List<Map<String, String>> result = apiClient.query(request.path,
                        request.params.isEmpty() ? null : new LinkedHashMap<>(request.params));
                return result == null ? new ArrayList<>() : result;
            }
            case "add" -> {
                String createdId = apiClient.execute(request.path, request.params);
                // A null id from the client throws IllegalStateException.
                if (createdId == null) {
                    throw new IllegalStateException("MikroTik REST no pudo crear " + request.path);
                }
                return List.of(Map.of(".id", createdId));
            }
            case "set" -> {
                // The id comes from .id, or from numbers when .id is missing, and may be ""
                // because set does not require one. Both keys are removed so only the fields to
                // change are sent.
                String id = request.findTargetId();
                // No se exige .id para set
                Map<String, String> params = new LinkedHashMap<>(request.params);
                params.remove(".id");
                params.remove("numbers");
                apiClient.update(request.path, id, params);
                return List.of();
            }
            case "remove" -> {
                String id = request.findTargetId();
                // remove, unlike set, refuses an empty id.
                if (id.isEmpty()) {
                    throw new IllegalArgumentException("Falta .id para eliminar " + request.path);
                }
                apiClient.remove(request.path, id);
                return List.of();
            }
            default -> {
            }
        }

        // Unknown commands were renamed "post" and go to their full path. Known actions without a
        // case above, such as "interface/disable numbers=ether1", go to path plus action, here
        // "interface/disable" with {numbers=ether1}.
        apiClient.add("post".equals(request.action) ? request.path : request.path + "/" + request.action, request.params);
        return List.of();
    }

    // Parsea argumentos clave=valor (admite valores entre comillas)
    private static Map<String, String> parseArgs(String rawArgs) {
        // Example: `name="a b" disabled=no` gives {name=a b, disabled=no}. Everything before the
        // next '=' becomes the key, so a bare word is joined to the following key. Scanning stops
        // when no '=' remains.
        Map<String, String> params = new LinkedHashMap<>();
        if (rawArgs == null || rawArgs.isBlank())
            return params;

        int i = 0, length = rawArgs.length();
        while (i < length) {
            while (i < length && Character.isWhitespace(rawArgs.charAt(i)))
                i++;
            if (i >= length)
                break;

            int equals = rawArgs.indexOf('=', i);
            if (equals < 0)
                break;

            String key = rawArgs.substring(i, equals).trim();
            if (key.startsWith("and ")) key = key.substring(4).trim(); // "where a=1 and b=2"
            int valueStart = equals + 1;
            String value;
            if (valueStart < length && rawArgs.charAt(valueStart) == '"') {
                int end = rawArgs.indexOf('"', valueStart + 1);
                // An unclosed quote takes the rest of the string as the value and ends the loop.
                if (end < 0) {
                    value = rawArgs.substring(valueStart + 1);
                    i = length;
                } else {
                    value = rawArgs.substring(valueStart + 1, end);
                    i = end + 1;
                }
            } else {
                int end = valueStart;
                while (end < length && !Character.isWhitespace(rawArgs.charAt(end)))
                    end++;
                value = rawArgs.substring(valueStart, end);
                i = end;
            }

            // Empty keys are skipped. A repeated key keeps its last value.
            if (!key.isEmpty()) {
                params.put(key, value);
            }
        }

        return params;
    }

    // Solicitud de comando: ruta, acción y parámetros
    static final class CommandRequest {
        final String path;
        final String action;
        final Map<String, String> params;

        CommandRequest(String path, String action, Map<String, String> params) {
            this.path = path;
            this.action = action;
            this.params = params;
        }

        // Obtiene el id destino (.id o, si falta, numbers)
        final String findTargetId() {
            String id = params.get(".id");
            if (id == null || id.isBlank()) {
                id = params.get("numbers");
            }
            return id == null ? "" : id.trim();
        }
    }
}
