/*
 * Builds one display row for a hotspot user from the router's user entry and, when the user is
 * online, its active-session entry. desde derives consumed uptime, the time limit, expiry,
 * remaining time and traffic, with parsing and formatting delegated to RouterValueUtils. fila
 * flattens the record into a nine-cell table row.
 */
package mikrotik.api;

import java.util.Locale;
import java.util.Map;

import mikrotik.api.network.RouterValueUtils;

record FichaHotspot(
        String usuario,
        String password,
        String perfil,
        String ip,
        String mac,
        String consumido,
        String restante,
        String datos,
        boolean enLinea,
        boolean expirada) {

    static String clave(String usuario) {
        // Locale.ROOT keeps the key independent of the default locale's casing rules.
        return usuario.toLowerCase(Locale.ROOT);
    }

    static FichaHotspot desde(Map<String, String> user, Map<String, String> active) {
        boolean isActive = active != null;
        // Uptime and byte counters come from the live session when one exists, else from the user
        // entry.
        Map<String, String> ref = isActive ? active : user;
        String usuario = user.getOrDefault("name", "N/A");
        String password = user.getOrDefault("password", "");
        String perfil = user.getOrDefault("profile", "default");
        String limitStr = user.getOrDefault("limit-uptime", "");

        // 1. Uptime consumido
        long uptime = RouterValueUtils.parseUptime(ref.getOrDefault("uptime", "0s"));

        // 2. Límite de tiempo (del usuario o del perfil)
        long limitUptime = RouterValueUtils.parseUptime(limitStr);
        // The profile-derived limit is used only when the user has no positive limit of its own
        // and the profile is not "default".
        if (limitUptime <= 0 && perfil != null && !perfil.equalsIgnoreCase("default")) {
            String mapped = RouterValueUtils.toTimeLimit(perfil);
            limitUptime = RouterValueUtils.parseUptime(mapped);
        }

        // 3. Determinar si está expirado
        boolean expirada = limitUptime > 0 && uptime >= limitUptime;

        // 4. Texto de tiempo restante
        String restante;
        if (limitUptime <= 0) {
            restante = "Ilimitado";
        } else if (expirada) {
            restante = "EXPIRADO";
        } else {
            // Always positive here, since the expired and unlimited cases were handled above.
            long restUptime = limitUptime - uptime;
            restante = RouterValueUtils.formatUptime(restUptime);
        }

        // 5. Datos consumidos
        String datos = RouterValueUtils.formatTrafficBytes(
                ref.getOrDefault("bytes-out", "0"), ref.getOrDefault("bytes-in", "0"));

        return new FichaHotspot(
                usuario, password, perfil,
                isActive ? active.getOrDefault("address", "") : "",
                isActive ? active.getOrDefault("mac-address", "") : "",
                RouterValueUtils.formatUptime(uptime) + (isActive ? " (Conectado)" : " (Desconectado)"),
                restante, datos, isActive, expirada);
    }

    Object[] fila() {
        // The last cell reads "EN VIVO" for online users and "MikroTik" otherwise.
        return new Object[] { usuario, password, perfil, ip, mac, consumido, restante, datos, enLinea ? "EN VIVO" : "MikroTik" };
    }
}
