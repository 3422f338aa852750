/*
 * Checks the branch-stock dialog against a live second branch. B runs BranchServerMain in a child
 * process, while this JVM plays branch A without a server of its own. Setup launches B, writes
 * both branch rows locally and waits for B's REST API. The test gives B 5 units through its API,
 * opens BranchStockDialog, reads B's stock through BranchProductService, sends a request with
 * SaveRequestWorker and polls B's pending list until the request appears.
 */
package vista.branchstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.BranchProductService;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javalin.service.EntityMapper;
import javalin.service.ProductoService;
import modelo.producto.Producto;
import modelo.sucursal.BranchServerMain;
import modelo.sucursal.Sucursal;
import modelo.sucursal.SucursalSyncQueue;

/**
 * Job 6: la sucursal B (otro proceso, BranchServerMain) tiene 5 piezas; aquí (sucursal A, local)
 * el diálogo de existencias las ve y le pide 2 con su propio worker; la solicitud llega a B.
 */
class BranchStockTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process branchB;
    private static int portB;

    @BeforeAll
    static void otraSucursal() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("stock-a").toString());
        Path homeB = Files.createTempDirectory("stock-b");
        portB = freePort();
        // B's second argument, A's port, is a free port where nothing listens, since A serves no
        // routes here.
        branchB = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + homeB, "-cp", classPath(),
                BranchServerMain.class.getName(), String.valueOf(portB), String.valueOf(freePort()))
                .redirectErrorStream(true).redirectOutput(homeB.resolve("sucursal-b.log").toFile()).start();
        // A's row gets another unused port; only B's port is called below.
        new Sucursal("A", "http://localhost", freePort(), "", true, false).saveWithId(1);
        new Sucursal("B", "http://localhost", portB, "", true, false).saveWithId(2);
        waitFor("la sucursal B no arrancó (" + homeB + ")", () -> call("GET", "/api/sucursales", null).statusCode() == 200);
    }

    @AfterAll
    static void cerrar() {
        if (branchB != null) {
            branchB.destroy();
        }
    }

    @Test
    void existenciaEnOtraSucursalYSolicitudDesdeElDialogo() throws Exception {
        // The product is created directly on B with 5 units.
        HttpResponse<String> alta = call("POST", "/api/productos",
                "{\"codigoBarras\":\"BS-STOCK\",\"descripcion\":\"PRUEBA BS-STOCK\",\"existencia\":5}");
        assertEquals(200, alta.statusCode(), alta.body());
        // The same barcode is saved locally with 0 units, so the dialog and the worker have a
        // local Producto.
        new ProductoService().guardarProducto(Map.of("codigoBarras", "BS-STOCK", "descripcion", "PRUEBA BS-STOCK", "existencia", 0f));
        Producto producto = new Producto().buscarPorCodigo("BS-STOCK");

        BranchStockDialog[] dialog = new BranchStockDialog[1];
        // The dialog is built on the event thread; its table fills later, hence the wait.
        SwingUtilities.invokeAndWait(() -> dialog[0] = new BranchStockDialog(null, producto, "VENTAS"));
        JTable tabla = table(dialog[0]);
        // Two rows, one per branch, with B in row 1.
        waitFor("el diálogo no mostró las sucursales", () -> tabla.getRowCount() == 2);
        assertEquals("B", tabla.getValueAt(1, 0));
        // The cell text doubles as the failure message.
        assertTrue(String.valueOf(tabla.getValueAt(1, 1)).contains("EN LÍNEA"), String.valueOf(tabla.getValueAt(1, 1)));

        // Searches every branch for the barcode and keeps B's result, failing if B is missing.
        BranchProductService.BranchStockResult b = BranchProductService.searchAcrossBranches("BS-STOCK").stream()
                .filter(r -> r.getBranch().getId() == 2).findFirst().orElseThrow();
        assertEquals(5f, b.getStock());
        // Requests 2 units from B's result on behalf of the local branch, with a fresh UUID for
        // each run.
        SaveRequestWorker worker = new SaveRequestWorker(dialog[0], b, new Sucursal().findLocal(), producto, 2f,
                UUID.randomUUID().toString(), false);
        worker.execute();
        // SwingWorker.get blocks until the background work ends and returns the new request id,
        // wrapping any failure in ExecutionException.
        int idSolicitud = worker.get();

        // The request must appear in B's pending list with A's id as idTraspasoOrigen and type
        // SOLICITUD.
        waitFor("B no recibió la solicitud", () -> pendientes().stream()
                .anyMatch(t -> EntityMapper.getInt(t, "idTraspasoOrigen", 0) == idSolicitud && "SOLICITUD".equals(t.get("tipo"))));
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
    }

    private static List<Map<String, Object>> pendientes() throws Exception {
        return new Gson().fromJson(call("GET", "/api/traspasos/pendientes", null).body(),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    /**
     * Depth-first search that returns the first JTable found, or null if there is none.
     */
    private static JTable table(Container container) {
        for (Component c : container.getComponents()) {
            JTable found = c instanceof JTable ? (JTable) c : c instanceof Container ? table((Container) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Passes this side's sync queue until the condition holds; 30 s at most. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 100 passes at 300 ms give the 30-second limit; an exception from a B still starting
        // counts as not yet.
        for (int i = 0; i < 100; i++) {
            // Only A's queue is processed here, with no retry call to B as in BranchSyncTest.
            SucursalSyncQueue.processQueue();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // B todavía no responde
            }
            Thread.sleep(300);
        }
        fail(what);
    }

    /**
     * Every call goes to B, the only branch with a server in this test.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + portB + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The class path of this JVM, including what a launcher adds through its own class loader (e.g. -cp of the JUnit console). */
    private static String classPath() {
        // Starts from java.class.path and, when the test's loader is a URLClassLoader, appends
        // each of its URLs so the child also finds classes a launcher added at run time.
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (BranchStockTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                // Going through URI turns each file URL into a file-system path for the class
                // path.
                path.append(File.pathSeparator).append(Path.of(URI.create(url.toString())));
            }
        }
        return path.toString();
    }

    /**
     * Binding port 0 lets the OS choose; the number is returned after the probe socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
