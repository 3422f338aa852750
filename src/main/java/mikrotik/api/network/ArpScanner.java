/*
 * Maps MAC addresses to IPv4 addresses by running the system arp command and parsing its text
 * output, and lists LAN hosts with simple port checks. findIpByMac looks up a normalized MAC in
 * the parsed table; only when that fails does it send UDP broadcast datagrams on each usable
 * interface, pause, and read the table again. scanNetwork always probes first, reads the table
 * once, and then classifies each kept entry by vendor prefix and by whether TCP ports 8728 and 80
 * accept a connection. normalizeMac is shared by both paths, so MACs from arp output and from
 * callers compare in one uppercase colon form. Apart from constant patterns and the prefix table,
 * no state is kept between calls.
 */
package mikrotik.api.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArpScanner {

    private ArpScanner() {}

    private static final Logger log = LogManager.getLogger(ArpScanner.class);

    // MAC formats: aa:bb:cc:dd:ee:ff  o aa-bb-cc-dd-ee-ff  o aabbccddeeff  o aabb.ccdd.eeff
    private static final Pattern MAC_PATTERN = Pattern.compile("^(?:[0-9a-fA-F]{1,2}[:-]){5}[0-9a-fA-F]{1,2}$");
    /**
     * Twelve hex digits with no separators, e.g. "A0E453E91111".
     */
    private static final Pattern MAC_NO_SEPARATOR_PATTERN = Pattern.compile("^[0-9a-fA-F]{12}$");
    /**
     * Three dot-separated groups of four hex digits, e.g. "a0e4.53e9.1111".
     */
    private static final Pattern CISCO_MAC_PATTERN = Pattern.compile("^(?:[0-9a-fA-F]{4}\\.){2}[0-9a-fA-F]{4}$");

    // Líneas de salida de `arp -an` (Unix) y `arp -a` (Windows): IP y MAC
    private static final Pattern ARP_UNIX_PATTERN = Pattern.compile("\\(([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\\)\\s+at\\s+([0-9a-fA-F:]{8,17})");
    /**
     * Both patterns are used with find(), so other columns on the line are ignored. The Unix form
     * needs the IP in parentheses followed by "at"; the Windows form needs the IP, whitespace,
     * then 11 to 17 hex-or-dash characters.
     */
    private static final Pattern ARP_WINDOWS_PATTERN = Pattern.compile("([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\\s+([0-9a-fA-F-]{11,17})");

    /**
     * Accepts any of the three shapes after trimming. The separated form allows one-digit octets
     * and mixed ':' and '-' separators, so "a:b-c:d:e:f" is accepted.
     */
    public static boolean isMacAddress(String value) {
        if (value == null) return false;
        String v = value.trim();
        return MAC_PATTERN.matcher(v).matches()
                || MAC_NO_SEPARATOR_PATTERN.matcher(v).matches()
                || CISCO_MAC_PATTERN.matcher(v).matches();
    }

    /** Normaliza a AA:BB:CC:DD:EE:FF mayúsculas (2 dígitos por octeto) */
    private static String normalizeMac(String raw) {
        if (raw == null) return "";
        
        // Dots are dropped and dashes become colons, so "aa-bb-cc-dd-ee-ff" splits into six parts,
        // while "a0e4.53e9.1111" becomes "a0e453e91111", stays one part and is handled by the
        // twelve-digit branch.
        String clean = raw.trim().replace(".", "").replace("-", ":");
        String[] parts = clean.split(":");

        // Formato xx:xx:xx:xx:xx:xx -> normalizamos octetos con padding de ceros
        if (parts.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                String part = parts[i].trim();
                // Single digits are zero-padded, e.g. "0:c:42:1:2:3" becomes "00:0C:42:01:02:03".
                // An empty or over-long part makes the whole result "", which findIpByMac treats
                // as no match.
                if (part.length() == 1) {
                    sb.append("0").append(part);
                } else if (part.length() == 2) {
                    sb.append(part);
                } else {
                    // Si un octeto tiene más de 2 caracteres (ej: "111"), el formato no es válido para MAC
                    return "";
                }
                if (i < 5) sb.append(":");
            }
            return sb.toString().toUpperCase();
        }

        // Formato sin separadores: A0E453E91111 -> A0:E4:53:E9:11:11
        if (clean.replaceAll("[^0-9a-fA-F]", "").length() == 12) {
            String hex = clean.replaceAll("[^0-9a-fA-F]", "");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) {
                sb.append(hex, i, i + 2);
                if (i < hex.length() - 2) sb.append(":");
            }
            return sb.toString().toUpperCase();
        }

        // Anything else comes back only trimmed and uppercased, never empty, so callers still look
        // it up as given.
        return raw.trim().toUpperCase();
    }

    /**
     * Returns "" for blank input, input that normalizes to "", or no match. The first read skips
     * the broadcast when the entry is already known. The second read comes after the probes and
     * their 150 ms pause. The table holds one IP per MAC, so for a MAC listed several times the IP
     * from its last line is used.
     */
    public static String findIpByMac(String rawMac) {
        if (rawMac == null || rawMac.isBlank()) {
            return "";
        }

        String target = normalizeMac(rawMac);
        if (target.isEmpty()) {
            return "";
        }

        Map<String, String> table = readArpTable();
        // The key must be in normalized form, because readArpTable stores normalized MACs as keys.
        String directHit = table.get(target);
        if (directHit != null && !directHit.isBlank()) {
            return directHit;
        }

        sendBroadcastProbes();

        table = readArpTable();
        String finalHit = table.get(target);
        if (finalHit != null && !finalHit.isBlank()) {
            return finalHit;
        }
        return "";
    }

    private static Map<String, String> readArpTable() {
        Map<String, String> results = new LinkedHashMap<>();
        try {
            // Any os.name containing "win" selects "arp -a" and the Windows pattern. All other
            // systems use "arp -an" and the parenthesized Unix pattern.
            boolean isWin = System.getProperty("os.name", "").toLowerCase().contains("win");

            ProcessBuilder pb = isWin
                    ? new ProcessBuilder("arp", "-a")
                    : new ProcessBuilder("arp", "-an");

            // Any failure to start or read the process is logged as a warning. The method then
            // returns whatever was parsed before the failure, possibly an empty map. Only standard
            // output is read.
            Process process = pb.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line == null || line.isBlank()) continue;

                    if (isWin) {
                        Matcher m = ARP_WINDOWS_PATTERN.matcher(line);
                        if (m.find()) {
                            String ip = m.group(1);
                            String mac = normalizeMac(m.group(2));
                            if (isUnicastHost(ip, mac)) {
                                // Keyed by normalized MAC: a later line with the same MAC
                                // overwrites the IP, while the LinkedHashMap keeps the position
                                // where that MAC first appeared.
                                results.put(mac, ip);
                            }
                        }
                    } else {
                        Matcher m = ARP_UNIX_PATTERN.matcher(line);
                        if (m.find()) {
                            String ip = m.group(1);
                            String mac = normalizeMac(m.group(2));
                            if (isUnicastHost(ip, mac)) {
                                results.put(mac, ip);
                            }
                        }
                    }
                }
            }
            // Waits for exit only after the output has been read to end of stream.
            process.waitFor();
        } catch (Exception e) {
            log.warn("Error leyendo tabla ARP del sistema: {}", e.getMessage());
        }
        return results;
    }

    /** Solo registros ARP de hosts unicast reales (excluye broadcast, multicast, loopback) */
    private static boolean isUnicastHost(String ip, String mac) {
        // Works purely on strings, so the MAC must already be normalized for the prefix checks
        // below to match.
        if (ip == null || ip.isBlank()) return false;
        if (mac == null || mac.isBlank()) return false;

        // Excluir broadcasts MAC
        if (mac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) return false;

        // Excluir MACs multicast (01:00:5E, 33:33, 01:80:C2)
        if (mac.toUpperCase().startsWith("01:00:5E")) return false;
        if (mac.startsWith("33:33:")) return false;
        if (mac.toUpperCase().startsWith("01:80:C2")) return false;

        // Excluir estados incompletos
        if (mac.toUpperCase().contains("INCOMPLETE")) return false;

        // Excluir IPs de broadcast / loopback / sin asignar
        if (ip.endsWith(".255")) return false;
        if (ip.equals("255.255.255.255")) return false;
        if (ip.equals("127.0.0.1")) return false;
        if (ip.equals("0.0.0.0")) return false;

        // Excluir multicast IPv4 (224.x.x.x – 239.x.x.x)
        try {
            String[] octets = ip.split("\\.");
            if (octets.length == 4) {
                int first = Integer.parseInt(octets[0]);
                if (first >= 224 && first <= 239) return false;
            }
        } catch (Exception ignored) {}

        return true;
    }

    /**
     * For each interface that is up, not loopback and not virtual, sends a four-byte zero UDP
     * datagram to port 5678 at every address that has a broadcast address. Each send uses a fresh
     * socket with broadcast enabled. After all sends it pauses 150 ms once. Every exception is
     * swallowed, so callers always go on to read the table.
     */
    private static void sendBroadcastProbes() {
        try {
            var interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return;

            byte[] payload = new byte[] {0, 0, 0, 0};

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }

                for (InterfaceAddress addr : networkInterface.getInterfaceAddresses()) {
                    InetAddress broadcast = addr.getBroadcast();
                    if (broadcast == null) continue;

                    // The try is per address, so one failed send does not stop the remaining
                    // addresses or interfaces.
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.setBroadcast(true);
                        DatagramPacket packet = new DatagramPacket(payload, payload.length, broadcast, 5678);
                        socket.send(packet);
                    } catch (Exception ignored) {}
                }
            }

            Thread.sleep(150);
        } catch (Exception e) {
            // Ignorado: Tolerancia a fallos
        }
    }

    // ─── Tabla de OUIs/prefijos MAC de MikroTik ───────────────────────────────
    private static final String[] MIKROTIK_OUIS = {
        "08:55:31",
        "74:4D:28",
        "D4:CA:6D",
        "E4:8D:8C",
        "48:8F:5A",
        "6C:3B:6B",
        "00:0C:42",
        "2C:C8:1B",
        "B8:69:F4",
        "CC:2D:E0",
        "18:FD:74",
        "24:A4:3C",
        "C4:AD:34",
        "78:9A:18",
        "2C:59:E5",
        "F4:1E:26",
        "64:D1:54",
        "08:55:31",
    };

    /**
     * Compares the first eight characters ("XX:XX:XX") of the normalized MAC against the prefix
     * table, ignoring case. A MAC that normalizes to "" fails the length check and returns false.
     */
    private static boolean isMikrotikOui(String mac) {
        if (mac == null || mac.isBlank()) return false;
        String norm = normalizeMac(mac);
        if (norm.length() < 8) return false;
        String prefix = norm.substring(0, 8); // "XX:XX:XX"
        for (String oui : MIKROTIK_OUIS) {
            if (oui.equalsIgnoreCase(prefix)) return true;
        }
        return false;
    }

    /**
     * The two connect attempts per host run one after another with 200 ms and 150 ms timeouts. Ten
     * silent hosts can therefore add about 3.5 s. Flag values are stored as the strings "true" and
     * "false", and isMikrotik is true when either the prefix matches or port 8728 is open.
     */
    public static List<Map<String, String>> scanNetwork() {
        sendBroadcastProbes();
        Map<String, String> hits = readArpTable();

        List<Map<String, String>> devices = new ArrayList<>();
        for (Map.Entry<String, String> entry : hits.entrySet()) {
            String mac = entry.getKey();
            String ip = entry.getValue();

            // ── Detectar si es MikroTik por OUI ──────────
            boolean isMt = isMikrotikOui(mac);

            // ── Verificar puertos 8728 (API) y 80 (web) ──
            boolean is8728Open = isPortOpen(ip, 8728, 200);  // timeout muy corto: 200ms
            boolean is80Open   = isPortOpen(ip, 80,   150);

            Map<String, String> dev = new LinkedHashMap<>();
            dev.put("mac",       mac);
            dev.put("ip",        ip);
            dev.put("api8728",   String.valueOf(is8728Open));
            dev.put("web80",     String.valueOf(is80Open));
            dev.put("isMikrotik",String.valueOf(isMt || is8728Open));

            // Etiqueta de tipo según puertos abiertos y OUI
            String tipo;
            // Labels are chosen in priority order: port 8728 open with a prefix match, then port
            // 8728 only, then prefix only, then port 80 only, then the plain LAN label. A prefix
            // match with port 80 open still gets the prefix-only label.
            if (is8728Open && isMt) {
                tipo = "MikroTik RouterOS (API 8728)";
            } else if (is8728Open) {
                tipo = "RouterOS / API Activo (8728)";
            } else if (isMt) {
                tipo = "MikroTik RouterOS";
            } else if (is80Open) {
                tipo = "Dispositivo Web (Puerto 80)";
            } else {
                tipo = "Dispositivo LAN";
            }
            dev.put("tipo",   tipo);
            dev.put("vendor", tipo);
            devices.add(dev);
        }

        Collections.sort(devices, (a, b) -> {
            boolean aMt = "true".equals(a.get("isMikrotik"));
            boolean bMt = "true".equals(b.get("isMikrotik"));
            if (aMt && !bMt) return -1;
            if (!aMt && bMt) return 1;
            return a.get("ip").compareTo(b.get("ip"));
        });

        return devices;
    }

    /**
     * Returns true only if a TCP connect finishes within timeoutMs. Any exception, such as
     * refusal, timeout or an unresolvable host, gives false, and the socket is closed either way.
     */
    private static boolean isPortOpen(String ip, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
