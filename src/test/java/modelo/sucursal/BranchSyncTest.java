/*
 * Runs end-to-end synchronization tests between two branches on this machine. Branch A lives in
 * this JVM with a Javalin server exposing only the transfer routes, and branch B runs
 * BranchServerMain in a child process with its own user.home. Setup registers both branches as ids
 * 1 and 2 and waits until B answers. Each test then changes something on one side and polls with
 * waitFor, which drains A's sync queue and asks B to retry its own before checking the condition.
 * The tests share the static ports, the HTTP client and the child process handle.
 */
package modelo.sucursal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import conexion.DatabaseConnectionManager;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.javalin.Javalin;
import io.javalin.json.JavalinGson;

import javalin.client.TransferRouter;
import javalin.controller.TraspasoController;
import javalin.service.EntityMapper;
import javalin.service.ProductoService;
import javalin.service.TraspasoService;
import modelo.producto.Producto;
import modelo.traspaso.Traspaso;

/**
 * Dos sucursales en esta máquina: A en este proceso (sucursal 1, local; sirve las rutas de
 * traspasos) y B en otro proceso con su propia carpeta, base y ApiServer (BranchServerMain,
 * sucursal 2). Los cambios viajan por la cola de sincronización de cada una.
 */
class BranchSyncTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();
    /**
     * Handle to B's child process, destroyed in cerrar; it stays null if setup fails before the
     * launch.
     */
    private static Process branchB;
    private static Javalin serverA;
    /**
     * Chosen by Javalin at start and passed to B as its second argument.
     */
    private static int portA;
    /**
     * Picked before launching B, because B needs its own port as its first argument.
     */
    private static int portB;

    @BeforeAll
    static void dosSucursales() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Gives A an empty temporary home, separate from homeB, which reaches the child through
        // -Duser.home.
        System.setProperty("user.home", Files.createTempDirectory("sucursal-a").toString());
        Path homeB = Files.createTempDirectory("sucursal-b");
        // ApiServer es uno por proceso (estático): A sirve aquí solo las rutas de traspasos, que es
        // lo que B le llama.
        serverA = Javalin.create(config -> config.jsonMapper(new JavalinGson(new Gson(), false)));
        TraspasoController.registerTraspasoRoutes(serverA, new TraspasoService());
        // start(0) lets the OS pick a free port, and port() reads back the one actually bound.
        portA = serverA.start(0).port();
        portB = freePort();
        // The child reuses this JVM's executable, or java when it is unknown, and this class path;
        // it sends stdout and stderr together to sucursal-b.log inside homeB so a failed start can
        // be inspected. The arguments are B's port first and A's second, matching
        // BranchServerMain's args[0] and args[1].
        branchB = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + homeB, "-cp", System.getProperty("java.class.path"),
                BranchServerMain.class.getName(), String.valueOf(portB), String.valueOf(portA))
                .redirectErrorStream(true).redirectOutput(homeB.resolve("sucursal-b.log").toFile()).start();
        // A's database gets the same two rows with the same ids that BranchServerMain writes on B,
        // so ids 1 and 2 name the same branch on both sides.
        new Sucursal("A", "http://localhost", portA, "", true, false).saveWithId(1);
        new Sucursal("B", "http://localhost", portB, "", true, false).saveWithId(2);
        // While B is still starting the call throws, and waitFor treats that as not yet.
        waitFor("la sucursal B no arrancó (" + homeB + ")", () -> call(portB, "GET", "/api/sucursales", null).statusCode() == 200);
    }

    @AfterAll
    static void cerrar() {
        if (branchB != null) {
            branchB.destroy();
        }
        serverA.stop();
    }

    /** Job 1: A envía 3 piezas, B recibe el envío, lo acepta y A ve el envío RECIBIDO. */
    @Test
    void envioLlegaSeAceptaYElEstadoRegresa() throws Exception {
        // A starts with 10 units; sending 3 must leave 7, as checked below.
        int idProducto = producto("TR-ENVIO", 10);
        // Saving an ENVIO already in state ENVIADO from branch 1 to 2 lowers A's stock at once; B
        // sees it only after the queues are processed inside waitFor.
        Map<String, Object> envio = new TraspasoService().saveTraspaso(Map.of("tipo", "ENVIO", "estado", "ENVIADO",
                "idSucursalOrigen", 1, "idSucursalDestino", 2, "idEmpleadoCrea", 1,
                "detalles", List.of(Map.of("codigoBarras", "TR-ENVIO", "cantidadSolicitada", 3, "cantidadAplicada", 3,
                        "presentacion", "PIEZA", "cantidadPresentacion", 1))));
        int idEnvio = EntityMapper.getInt(envio, "id", 0);
        assertEquals(7f, new Producto(idProducto).getExistencia());

        // B's copy has its own id; pendiente finds it by matching idTraspasoOrigen to A's id.
        waitFor("B no recibió el envío", () -> pendiente(idEnvio) != null);
        int idCopia = EntityMapper.getInt(pendiente(idEnvio), "id", 0);
        // The accept operation targets B's copy id, not A's.
        HttpResponse<String> aceptado = call(portB, "POST", "/api/traspasos/" + idCopia + "/operacion", "{\"accion\":\"aceptar\",\"idEmpleado\":1}");
        assertEquals(200, aceptado.statusCode(), aceptado.body());
        // The expected 3 is the quantity sent; -1 is the default if the response has no existencia
        // field.
        assertEquals(3f, EntityMapper.getFloat(json(call(portB, "GET", "/productos/barcode/TR-ENVIO", null).body()), "existencia", -1));

        // The state travels back from B to A through the queues, so this waits again and reads A's
        // own Traspaso row directly.
        waitFor("el estado no regresó a A", () -> "RECIBIDO".equals(new Traspaso(idEnvio).getEstado()));
    }

    /** Job 2: A pide 2 piezas a B; B lo ve en sus solicitudes con 2 pendientes. */
    @Test
    void solicitudLlegaALaOtraSucursalConSuPendiente() throws Exception {
        // Created on A with no stock so that a local Producto exists to build the request from.
        producto("TR-SOLICITUD", 0);
        // registrarDetalle returns the request id on A, which B records as idTraspasoOrigen.
        int idSolicitud = TransferRouter.current().registrarDetalle(2, 1, new Producto().buscarPorCodigo("TR-SOLICITUD"),
                2, "PIEZA", 1, UUID.randomUUID().toString());

        waitFor("B no recibió la solicitud", () -> pendiente(idSolicitud) != null);
        assertEquals("SOLICITUD", pendiente(idSolicitud).get("tipo"));
        // Asks B for the progress of the request identified by A's id.
        Map<String, Object> progreso = json(call(portB, "POST", "/api/traspasos/progreso-solicitud",
                "{\"idSolicitudOrigen\":" + idSolicitud + ",\"idSucursalOrigen\":2,\"idSucursalDestino\":1}").body());
        Map<?, ?> linea = (Map<?, ?>) ((List<?>) progreso.get("lineas")).get(0);
        // Gson parses numbers in an untyped Map as Double, hence 2.0 for the 2 pieces requested.
        assertEquals(2.0, linea.get("pendiente"));
    }

    /** Job 3: con la sucursal caída el alta queda en la cola con su error; al volver, se entrega. */
    @Test
    void colaGuardaYReintentaCuandoLaSucursalNoResponde() throws Exception {
        // C's port was only probed and then closed, so nothing answers there and each delivery
        // attempt fails.
        int idC = new Sucursal("C", "http://localhost", freePort(), "", true, false).insert();
        // insert returns C's generated id, which cola uses to filter queue rows.
        SucursalSyncQueue.enqueueProductoAlta(idC, new Producto(producto("TR-COLA", 5)));

        waitFor("el alta no quedó pendiente con su error", () -> {
            List<String[]> filas = cola(idC);
            // Exactly one row for C, with at least one attempt and a recorded error; the columns
            // follow the SELECT in cola, intentos then ultimo_error.
            return filas.size() == 1 && Integer.parseInt(filas.get(0)[0]) >= 1 && filas.get(0)[1] != null;
        });
        Sucursal c = new Sucursal(idC);
        // Pointing C at B's live port stands for the branch coming back, so the next queue pass
        // can deliver the pending alta.
        c.setPuertoApi(portB);
        c.update();
        // An empty result means the row was removed after delivery.
        waitFor("el alta no se entregó", () -> cola(idC).isEmpty());
        // A 200 from B's barcode route confirms the product now exists there.
        assertEquals(200, call(portB, "GET", "/productos/barcode/TR-COLA", null).statusCode());
    }

    /** Job 4: B publica su lista de sucursales con los mismos ids y sin tokens; A cambia su sucursal local. */
    @Test
    void listaDeSucursalesYSucursalLocal() throws Exception {
        HttpResponse<String> lista = call(portB, "GET", "/api/sucursales", null);
        // A plain text search on the raw body, so neither a field name nor a value may contain
        // token.
        assertFalse(lista.body().contains("token"));
        List<Map<String, Object>> sucursales = GSON.fromJson(lista.body(), new TypeToken<List<Map<String, Object>>>() {}.getType());
        // orElseThrow fails the test if B's list has no entry with id 2.
        Map<String, Object> b = sucursales.stream().filter(s -> EntityMapper.getInt(s, "id", 0) == 2).findFirst().orElseThrow();
        // urlApi joins the host and port that BranchServerMain saved for branch 2.
        assertEquals("http://localhost:" + portB, b.get("urlApi"));
        // B marked branch 2 as local at startup.
        assertEquals(Boolean.TRUE, b.get("isLocal"));

        // The finally block puts branch 1 back as local, so A still acts as branch 1 afterwards
        // even if an assertion fails.
        try {
            new Sucursal(2).markAsLocal();
            assertEquals(2, new Sucursal().findLocal().getId());
            // After marking 2, exactly one branch is local, so the earlier mark on 1 was cleared.
            assertEquals(1, new Sucursal().findAllSucursales().stream().filter(Sucursal::isLocal).count());
        } finally {
            new Sucursal(1).markAsLocal();
        }
    }

    /**
     * Creates the product in A's database and returns its id, or 0 if the result map has no id.
     */
    private static int producto(String codigo, float existencia) {
        return EntityMapper.getInt(new ProductoService().guardarProducto(Map.of("codigoBarras", codigo,
                "descripcion", "PRUEBA " + codigo, "existencia", existencia)), "id", 0);
    }

    /** The transfer pending at B whose origin id is idOrigen, or null. */
    private static Map<String, Object> pendiente(int idOrigen) throws Exception {
        List<Map<String, Object>> pendientes = GSON.fromJson(call(portB, "GET", "/api/traspasos/pendientes", null).body(),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        return pendientes.stream().filter(t -> EntityMapper.getInt(t, "idTraspasoOrigen", 0) == idOrigen).findFirst().orElse(null);
    }

    /**
     * Reads A's queue rows addressed to that branch, each as a string array of intentos and
     * ultimo_error.
     */
    private static List<String[]> cola(int idSucursal) {
        return DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT intentos, ultimo_error FROM sucursal_sync_queue WHERE id_sucursal_destino = ?", List.of(String.valueOf(idSucursal)));
    }

    /** Passes both queues (A here, B through its retry route) until the condition holds; 30 s at most. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 100 passes with 300 ms pauses give the 30-second limit.
        for (int i = 0; i < 100; i++) {
            // A's queue is drained in this process before each check.
            SucursalSyncQueue.processQueue();
            try {
                // B's queue is driven through its retry route; the response is ignored, and an
                // exception skips the check, which then counts as not yet.
                call(portB, "POST", "/api/sucursales/cola/reintentar", "{}");
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // B todavía no responde
            }
            // The pause also follows exceptions, so a B that is still starting is tried again.
            Thread.sleep(300);
        }
        fail(what);
    }

    /**
     * A null body sends no body at all, as the GET calls need.
     */
    private static HttpResponse<String> call(int port, String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> json(String body) {
        return GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket closes on return so a server can
     * bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
