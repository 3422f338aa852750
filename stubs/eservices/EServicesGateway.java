/*
 * STAND-IN (not part of the program): a small local copy of the outside e-services gateway
 * (phone top-ups and PINs) that api.eservices.ServicesClient talks to. It listens on 127.0.0.1,
 * keeps the two balances (tiempo aire / pines y servicios) in memory, prices each purchase from
 * the catalogs psr.isy / psp.isy, refuses a purchase the balance can't cover, and records each
 * purchase (kept in memory and printed). Routes and JSON are those the client sends and reads:
 *   GET  /saldo/                                   -> {error, message, data:{saldo_tiempoaire, saldo_pagoservicios}}
 *   POST /productos/recargas_reservar | pines_reservar   {secret: AES({telefono, producto})}
 *        -> {error, message, data:{data:{requestid}}}
 *   POST /productos/recargas_procesar | pines_procesar   {secret: AES(requestid)}
 *        -> {error, message, data:{data:{requestid, telefono, producto, monto, pines[], saldo_tiempoaire, saldo_pagoservicios}}}
 *   GET  /productos/consultar/{requestid}/         -> the processed answer again
 * Headers: "Authorization: Bearer <T>" and "Key: <K>" must not be empty. The secrets are read with
 * the program's own api.AesCipher, so the program's classes must be on the class path.
 * Start: see README.md beside this file.
 */
package eservices;

import api.AesCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EServicesGateway {

    private final int port;
    private final Map<String, Integer> recargas = new HashMap<>();
    private final Map<String, Integer> pines = new HashMap<>();
    private final Map<String, JSONObject> reservadas = new HashMap<>();
    private final Map<String, JSONObject> procesadas = new HashMap<>();
    // Each purchase processed: {requestid, tipo, telefono, producto, monto, pines}.
    private final List<JSONObject> compras = new ArrayList<>();
    private final Random random = new Random();
    private float saldoTiempoAire;
    private float saldoServicios;
    private int folio = 0;
    private HttpServer server;

    /** port 0 takes a free port; the catalogs are the program's psr.isy and psp.isy. */
    public EServicesGateway(int port, String psr, String psp, float saldoTiempoAire, float saldoServicios) throws IOException {
        this.port = port;
        this.saldoTiempoAire = saldoTiempoAire;
        this.saldoServicios = saldoServicios;
        leerCatalogo(psr, recargas);
        leerCatalogo(psp, pines);
    }

    // {data:{data:[{proveedor, data:[{nombre, data:[{id, monto, ...}]}]}]}}
    private static void leerCatalogo(String path, Map<String, Integer> montos) throws IOException {
        JSONArray proveedores = new JSONObject(Files.readString(Paths.get(path))).getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < proveedores.length(); i++) {
            JSONArray tipos = proveedores.getJSONObject(i).getJSONArray("data");
            for (int j = 0; j < tipos.length(); j++) {
                JSONArray ofertas = tipos.getJSONObject(j).getJSONArray("data");
                for (int k = 0; k < ofertas.length(); k++) {
                    JSONObject oferta = ofertas.getJSONObject(k);
                    montos.put(String.valueOf(oferta.getInt("id")), oferta.getInt("monto"));
                }
            }
        }
    }

    /** Returns the port it listens on. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = ex.getRequestHeaders().getFirst("Key");
        JSONObject answer;
        int status;
        synchronized (this) {
            if (auth == null || auth.replace("Bearer", "").isBlank() || key == null || key.isBlank()) {
                status = 401;
                answer = error("CREDENCIALES INVÁLIDAS");
            } else if (path.equals("/saldo/")) {
                status = 200;
                answer = ok("OK", new JSONObject().put("saldo_tiempoaire", saldoTiempoAire).put("saldo_pagoservicios", saldoServicios));
            } else if (path.equals("/productos/recargas_reservar") || path.equals("/productos/pines_reservar")) {
                answer = reservar(path.contains("recargas") ? "RECARGA" : "PIN", new JSONObject(body));
                status = answer.getBoolean("error") ? 400 : 200;
            } else if (path.equals("/productos/recargas_procesar") || path.equals("/productos/pines_procesar")) {
                answer = procesar(new JSONObject(body));
                status = answer.getBoolean("error") ? 400 : 200;
            } else if (path.startsWith("/productos/consultar/")) {
                String id = path.substring("/productos/consultar/".length()).replace("/", "");
                answer = procesadas.getOrDefault(id, error("TRANSACCIÓN NO ENCONTRADA"));
                status = answer.getBoolean("error") ? 404 : 200;
            } else {
                status = 404;
                answer = error("RUTA NO ENCONTRADA");
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject reservar(String tipo, JSONObject body) {
        JSONObject pedido = new JSONObject(AesCipher.decryptQuietly(body.getString("secret")));
        String producto = pedido.optString("producto");
        String telefono = pedido.optString("telefono");
        Integer monto = (tipo.equals("RECARGA") ? recargas : pines).get(producto);
        if (monto == null) {
            return error("PRODUCTO NO ENCONTRADO");
        }
        if (!telefono.matches("\\d{10}")) {
            return error("TELÉFONO INVÁLIDO");
        }
        if (saldo(tipo) < monto) {
            return error("SALDO INSUFICIENTE");
        }
        String requestid = "R" + (++folio);
        reservadas.put(requestid, new JSONObject().put("requestid", requestid).put("tipo", tipo)
                .put("telefono", telefono).put("producto", producto).put("monto", monto));
        return ok("RESERVADO", new JSONObject().put("data", new JSONObject().put("requestid", requestid)));
    }

    private JSONObject procesar(JSONObject body) {
        JSONObject compra = reservadas.remove(AesCipher.decryptQuietly(body.getString("secret")));
        if (compra == null) {
            return error("RESERVACIÓN NO ENCONTRADA");
        }
        String tipo = compra.getString("tipo");
        int monto = compra.getInt("monto");
        if (saldo(tipo) < monto) {
            return error("SALDO INSUFICIENTE");
        }
        if (tipo.equals("RECARGA")) {
            saldoTiempoAire -= monto;
        } else {
            saldoServicios -= monto;
        }
        // A top-up gets an authorisation number, a PIN sale a 16-digit PIN.
        String pin = tipo.equals("RECARGA")
                ? String.format("%08d", random.nextInt(100_000_000))
                : String.format("%08d%08d", random.nextInt(100_000_000), random.nextInt(100_000_000));
        compra.put("pines", new JSONArray().put(pin));
        compras.add(compra);
        System.out.println("COMPRA " + compra);
        JSONObject data = new JSONObject(compra.toString())
                .put("saldo_tiempoaire", saldoTiempoAire).put("saldo_pagoservicios", saldoServicios);
        JSONObject answer = ok(tipo.equals("RECARGA") ? "RECARGA EXITOSA" : "PIN VENDIDO", new JSONObject().put("data", data));
        procesadas.put(compra.getString("requestid"), answer);
        return answer;
    }

    private float saldo(String tipo) {
        return tipo.equals("RECARGA") ? saldoTiempoAire : saldoServicios;
    }

    private static JSONObject ok(String message, JSONObject data) {
        return new JSONObject().put("error", false).put("message", message).put("data", data);
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", true).put("message", message);
    }

    /** Arguments (all optional): port, balance tiempo aire, balance pines y servicios, psr.isy, psp.isy. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        float saldoTiempoAire = args.length > 1 ? Float.parseFloat(args[1]) : 1000f;
        float saldoServicios = args.length > 2 ? Float.parseFloat(args[2]) : 1000f;
        String psr = args.length > 3 ? args[3] : "src/main/resources/psr.isy";
        String psp = args.length > 4 ? args[4] : "src/main/resources/psp.isy";
        int bound = new EServicesGateway(port, psr, psp, saldoTiempoAire, saldoServicios).start();
        System.out.println("E-SERVICIOS stand-in on http://127.0.0.1:" + bound);
    }
}
