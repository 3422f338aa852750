/*
 * STAND-IN (not part of the program): a small local copy of the outside e-invoicing service (PAC)
 * that api.tax.pac.SwPacClient talks to. It listens on 127.0.0.1, stamps the CFDI 4.0 JSON it
 * receives (a new UUID and the stamp date, written into a CFDI XML with its TimbreFiscalDigital),
 * cancels stamped UUIDs, and keeps the stamp balance in memory (one stamp per CFDI; none left,
 * no stamp). Routes and JSON are those the client sends and reads:
 *   POST /v4/cfdi33/issue/json/v4  (CFDI JSON: Version, Serie, Folio, Fecha, Emisor, Receptor, Conceptos, Total, ...)
 *        -> {status:"success", data:{uuid, fechaTimbrado, cfdi (XML), selloCFDI, selloSAT, noCertificadoSAT, cadenaOriginalSAT, qrCode}}
 *   POST /cfdi33/cancel/csd        {uuid, motivo, rfc, foliosustitucion?} -> {status:"success", data:{acuse, uuid}}
 *   GET  /account/balance          -> {status:"success", data:{saldoTimbres, timbresUtilizados}}
 * A refusal is {status:"error", message, messageDetail} with a 4xx status. Every route needs the
 * header "Authorization: Bearer <token>" with a non-empty token.
 * Start: see README.md beside this file.
 */
package pac;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PacStandIn {

    /** Order of the child elements in a CFDI 4.0 node. */
    private static final List<String> ORDER = List.of("InformacionGlobal", "Emisor", "Receptor", "Conceptos",
            "Impuestos", "Traslados", "Retenciones");
    private static final Map<String, String> ITEM = Map.of("Conceptos", "Concepto", "Traslados", "Traslado",
            "Retenciones", "Retencion");
    private static final String RFC_PAC = "AAA010101AAA";
    private static final String CERT_SAT = "30001000000500003456";

    private final int port;
    private int saldo;
    private int usados;
    /** uuid -> emisor RFC, and uuid -> "TIMBRADO" | "CANCELADO". */
    private final Map<String, String> emisores = new ConcurrentHashMap<>();
    private final Map<String, String> estados = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public PacStandIn(int port, int saldo) {
        this.port = port;
        this.saldo = saldo;
    }

    /** Starts listening; returns the port (a free one when 0 was given). */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/cfdi33/issue/json/v4", ex -> answer(ex, "POST", this::timbrar));
        server.createContext("/cfdi33/cancel/csd", ex -> answer(ex, "POST", this::cancelar));
        server.createContext("/account/balance", ex -> answer(ex, "GET", body -> saldo()));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int getSaldo() {
        return saldo;
    }

    /** "TIMBRADO", "CANCELADO", or null for a UUID this stand-in never stamped. */
    public String estado(String uuid) {
        return estados.get(uuid);
    }

    private interface Route {
        Object[] handle(String body);
    }

    private void answer(HttpExchange ex, String method, Route route) throws IOException {
        Object[] reply;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!method.equals(ex.getRequestMethod())) {
            reply = error(405, "Método no permitido", ex.getRequestMethod());
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            reply = error(401, "AU2000 - El token no fue proporcionado o es inválido", "");
        } else {
            try {
                reply = route.handle(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = error(400, "CFDI40999 - Solicitud inválida", String.valueOf(e.getMessage()));
            }
        }
        byte[] out = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply[0]);
    }

    private static Object[] error(int status, String message, String detail) {
        return new Object[] {status, new JSONObject().put("status", "error").put("message", message)
                .put("messageDetail", detail)};
    }

    private static Object[] ok(JSONObject data) {
        return new Object[] {200, new JSONObject().put("status", "success").put("data", data)};
    }

    private synchronized Object[] saldo() {
        return ok(new JSONObject().put("saldoTimbres", saldo).put("timbresUtilizados", usados));
    }

    private Object[] timbrar(String body) {
        JSONObject cfdi = new JSONObject(body);
        String rfc = cfdi.getJSONObject("Emisor").getString("Rfc");
        // Only the version and a non-empty Conceptos list are checked here; the CFDI 4.0 standard
        // requires a stamping provider to validate the whole document against its schema and
        // rules, so malformed CFDIs that the real service refuses are stamped by this stub.
        if (!"4.0".equals(cfdi.optString("Version")) || cfdi.getJSONArray("Conceptos").isEmpty()) {
            return error(400, "CFDI40101 - El CFDI no es versión 4.0 o no tiene conceptos", "");
        }
        synchronized (this) {
            if (saldo <= 0) {
                return error(400, "EM1001 - No cuenta con timbres suficientes", "Saldo: 0");
            }
            saldo--;
            usados++;
        }
        String uuid = UUID.randomUUID().toString().toUpperCase();
        String fecha = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // Both seals are 64 random bytes in Base64, not signatures, and nothing checks them later.
        // In the CFDI standard, SelloSAT is a signature over the stamp's original string and can
        // be verified, so these seals pass no real verification.
        String selloCfd = sello(), selloSat = sello();
        cfdi.put("NoCertificado", "00001000000000000000").put("Sello", selloCfd);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        element(xml, "cfdi:Comprobante", cfdi, " xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\""
                + " xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\"",
                "<cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + uuid + "\" FechaTimbrado=\"" + fecha
                + "\" RfcProvCertif=\"" + RFC_PAC + "\" SelloCFD=\"" + selloCfd + "\" NoCertificadoSAT=\"" + CERT_SAT
                + "\" SelloSAT=\"" + selloSat + "\"/></cfdi:Complemento>");
        emisores.put(uuid, rfc);
        estados.put(uuid, "TIMBRADO");
        return ok(new JSONObject().put("uuid", uuid).put("fechaTimbrado", fecha).put("cfdi", xml.toString())
                .put("selloCFDI", selloCfd).put("selloSAT", selloSat).put("noCertificadoSAT", CERT_SAT)
                .put("cadenaOriginalSAT", "||1.1|" + uuid + "|" + fecha + "|" + RFC_PAC + "|" + selloCfd + "|" + CERT_SAT + "||")
                .put("qrCode", "https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id=" + uuid + "&re=" + rfc
                        + "&rr=" + cfdi.getJSONObject("Receptor").optString("Rfc") + "&tt=" + cfdi.opt("Total")
                        + "&fe=" + selloCfd.substring(selloCfd.length() - 8)));
    }

    private Object[] cancelar(String body) {
        JSONObject req = new JSONObject(body);
        String uuid = req.getString("uuid"), motivo = req.optString("motivo");
        if (!estados.containsKey(uuid)) {
            return error(404, "CA1000 - El UUID no existe", uuid);
        }
        if (!emisores.get(uuid).equalsIgnoreCase(req.optString("rfc"))) {
            return error(400, "CA1001 - El RFC no es el emisor del UUID", req.optString("rfc"));
        }
        if (!List.of("01", "02", "03", "04").contains(motivo)
                || ("01".equals(motivo) && req.optString("foliosustitucion").isBlank())) {
            return error(400, "CA1002 - Motivo inválido o sin folio de sustitución", motivo);
        }
        // The replace only succeeds while the UUID is still TIMBRADO, so a second cancel of the
        // same UUID gets CA1003 instead of a second acuse.
        if (!estados.replace(uuid, "TIMBRADO", "CANCELADO")) {
            return error(400, "CA1003 - El CFDI ya fue cancelado", uuid);
        }
        return ok(new JSONObject().put("acuse", "<Acuse Fecha=\"" + LocalDateTime.now().withNano(0) + "\" RfcEmisor=\""
                + emisores.get(uuid) + "\"><Folios><UUID>" + uuid + "</UUID><EstatusUUID>201</EstatusUUID></Folios></Acuse>")
                .put("uuid", new JSONObject().put(uuid, "201")));
    }

    private String sello() {
        byte[] b = new byte[64];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** Writes node as an element: plain values become attributes, objects and arrays child elements. */
    private static void element(StringBuilder xml, String name, JSONObject node, String extraAttributes, String extraChildren) {
        xml.append('<').append(name).append(extraAttributes);
        List<String> children = node.keySet().stream().filter(k -> node.get(k) instanceof JSONObject || node.get(k) instanceof JSONArray)
                .sorted((a, b) -> Integer.compare(ORDER.indexOf(a), ORDER.indexOf(b))).toList();
        node.keySet().stream().sorted().filter(k -> !children.contains(k))
                .forEach(k -> xml.append(' ').append(k).append("=\"").append(escape(String.valueOf(node.get(k)))).append('"'));
        xml.append('>');
        for (String k : children) {
            if (node.get(k) instanceof JSONArray items) {
                xml.append("<cfdi:").append(k).append('>');
                for (int i = 0; i < items.length(); i++) {
                    element(xml, "cfdi:" + ITEM.getOrDefault(k, k), items.getJSONObject(i), "", "");
                }
                xml.append("</cfdi:").append(k).append('>');
            } else {
                element(xml, "cfdi:" + k, node.getJSONObject(k), "", "");
            }
        }
        xml.append(extraChildren).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Arguments (optional): port (8093), starting stamp balance (100). */
    public static void main(String[] args) throws IOException {
        PacStandIn pac = new PacStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8093,
                args.length > 1 ? Integer.parseInt(args[1]) : 100);
        System.out.println("PAC stand-in listening on http://127.0.0.1:" + pac.start() + " (saldo " + pac.getSaldo() + ")");
    }
}
