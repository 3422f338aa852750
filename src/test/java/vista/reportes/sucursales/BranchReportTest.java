/*
 * Runs a second JVM as branch B, a BranchServerMain with its own temporary home and a free port,
 * then records B in this process's own temporary database as branch id 2, pointing at localhost
 * and that port. Setup polls B until it answers. The test then creates a product and posts a
 * two-piece sale through B's REST API, and has a JavaFX-free Swing report panel fetch B's "HOY"
 * report over HTTP. The static port and process are shared by setup, the test and teardown.
 */
package vista.reportes.sucursales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javalin.service.EntityMapper;
import modelo.sucursal.BranchServerMain;
import modelo.sucursal.Sucursal;

/**
 * SUCURSALES: la sucursal B (otro proceso, BranchServerMain) vende 2 piezas por su API REST; el
 * panel de reportes de sucursal la lee por HTTP (fetchReport, el camino de una sucursal remota).
 */
class BranchReportTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process branchB;
    private static int portB;

    @BeforeAll
    static void otraSucursal() throws Exception {
        // The home is switched before saving the Sucursal, so this process's data lands in a fresh
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("brep-a").toString());
        Path homeB = Files.createTempDirectory("brep-b");
        portB = freePort();
        // Reuses this JVM's java executable when known, falling back to "java" on the PATH; B's
        // output goes to a log in its home, which the failure message names.
        branchB = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + homeB, "-cp", classPath(),
                BranchServerMain.class.getName(), String.valueOf(portB), String.valueOf(freePort()))
                .redirectErrorStream(true).redirectOutput(homeB.resolve("sucursal-b.log").toFile()).start();
        new Sucursal("B", "http://localhost", portB, "", true, false).saveWithId(2);
        // Polls up to 100 times, 300 ms apart (about 30 seconds); connection errors while B is
        // still starting are ignored.
        for (int i = 0; i < 100; i++) {
            try {
                if (call("/api/sucursales", null).statusCode() == 200) {
                    return;
                }
            } catch (Exception notYet) {
                // B todavía no responde
            }
            Thread.sleep(300);
        }
        fail("la sucursal B no arrancó (" + homeB + ")");
    }

    @AfterAll
    static void cerrar() {
        // Null when setup failed before the process started.
        if (branchB != null) {
            branchB.destroy();
        }
    }

    @Test
    void ventaEnOtraSucursalApareceEnSuReporte() throws Exception {
        Map<String, Object> producto = json(call("/api/productos",
                "{\"codigoBarras\":\"BR-001\",\"descripcion\":\"PRUEBA BR-001\",\"existencia\":10}"));
        // A mutable copy so the "detalles" list can be added after the fixed fields.
        Map<String, Object> venta = new HashMap<>(Map.of("idCaja", 1, "idCliente", 1, "idEmpleado", 1,
                "pagoRecibido", 50f, "totalVenta", 50f, "totalAPagar", 50f, "esVentaPagada", true, "formaPago", "EFECTIVO"));
        // Two pieces at 25 make the 50 used in every total; the product id comes from the creation
        // response, defaulting to 0.
        venta.put("detalles", List.of(Map.of("idProducto", EntityMapper.getInt(producto, "id", 0), "cantidad", 2f,
                "precioVenta", 25f, "importe", 50f, "presentacion", "PIEZA", "cantidadPresentacion", 1f, "estado", "VENDIDO")));
        HttpResponse<String> vendida = call("/api/ventas/procesar-escritorio", new Gson().toJson(venta));
        assertEquals(200, vendida.statusCode(), vendida.body());

        JPanelReportesSucursal[] panel = new JPanelReportesSucursal[1];
        // The panel is built on the event thread; the one-slot array lets the lambda hand it back.
        SwingUtilities.invokeAndWait(() -> panel[0] = new JPanelReportesSucursal(null));
        Map<String, Object> summary = (Map<String, Object>) panel[0].fetchReport(new Sucursal(2), "HOY").get("summary");
        assertEquals(50d, ((Number) summary.get("importes")).doubleValue(), String.valueOf(summary));
        assertEquals(1, ((Number) summary.get("num_ventas")).intValue(), String.valueOf(summary));
    }

    private static Map<String, Object> json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        // Gson maps JSON numbers to Double here, which is why ids are read through
        // EntityMapper.getInt.
        return new Gson().fromJson(response.body(), new TypeToken<Map<String, Object>>() {}.getType());
    }

    private static HttpResponse<String> call(String path, String body) throws Exception {
        // A null body means GET; any other body is sent as a POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + portB + path));
        return HTTP.send(body == null ? request.GET().build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The class path of this JVM, including what a launcher adds through its own class loader (e.g. -cp of the JUnit console). */
    private static String classPath() {
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        // java.class.path can miss jars a launcher loads through its own URLClassLoader; their
        // file URLs are appended as paths.
        if (BranchReportTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                path.append(File.pathSeparator).append(Path.of(URI.create(url.toString())));
            }
        }
        return path.toString();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; closing the socket frees it for B.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
