/*
 * Starts ApiServer on a free port under a fresh home folder, then sends one request to each route
 * in a table and checks the status that comes back. URL_SERVIDOR is set to that port before start.
 * The test then checks that ApiServer.port() reports the same port. Every reply with status 400 or
 * higher must also carry a JSON message field.
 */
package javalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import api.AppSetting;

/**
 * Arranca el servidor REST sobre una base nueva (home temporal) y llama la ruta principal de cada
 * controlador.
 */
class ApiServerTest {

    @Test
    void cadaControladorRespondeSuRutaPrincipal() throws Exception {
        // The temporary home is set before the server starts, so the server works on a new
        // database.
        Path home = Files.createTempDirectory("apiserver");
        System.setProperty("user.home", home.toString());
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Has to be set before start, since the server's port is checked against it right after.
        AppSetting.URL_SERVIDOR.setValue("http://localhost:" + port);
        ApiServer.start();
        assertTrue(ApiServer.isRunning());
        assertEquals(port, ApiServer.port());

        // método, ruta, cuerpo (null: sin cuerpo), estado esperado
        Object[][] rutas = {
                {"GET", "/api/cajas", null, 200},
                {"GET", "/api/cajas/abc", null, 400},
                {"GET", "/clientes", null, 200},
                {"GET", "/api/compras/999999", null, 404},
                {"GET", "/api/configuracion/catalogos/caja", null, 200},
                {"GET", "/api/cotizaciones", null, 200},
                {"GET", "/api/reportes?period=HOY", null, 200},
                {"POST", "/api/reportes/catalogo/codigos", "{}", 200},
                {"POST", "/api/reportes/ventas/cancelar", "{}", 400},
                {"POST", "/api/reportes/facturacion/pendientes", "{\"inicio\":\"2026-01-01\",\"fin\":\"2026-01-31\"}", 200},
                {"GET", "/share", null, 200},
                {"GET", "/api/share", null, 403},
                {"POST", "/api/tickets", "{}", 400},
                {"GET", "/api/traspasos", null, 200},
                {"GET", "/api/ventas/ultima", null, 200},
                {"GET", "/api/ventas-online", null, 200},
                {"GET", "/api/zonas", null, 200},
                {"GET", "/productos/1", null, 200},
                {"GET", "/productos/barcode/NO-EXISTE", null, 404},
                {"GET", "/api/productos/eliminados", null, 200},
                {"GET", "/api/empleados", null, 200},
                {"POST", "/api/empleados/sesion", "{\"usuario\":\"nadie\",\"claveAcceso\":\"x\"}", 404},
                {"GET", "/proveedores", null, 200},
                {"GET", "/api/medicos", null, 200},
                {"GET", "/api/monedero/configuracion", null, 200},
                {"GET", "/api/sucursales", null, 200},
                {"GET", "/api/internet/estado", null, 200},
                {"GET", "/images/no-existe.png", null, 404},
        };
        // One client serves every request in the table.
        HttpClient http = HttpClient.newHttpClient();
        for (Object[] ruta : rutas) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + ruta[1]));
            // A null third column sends no body; the POST rows send their JSON string as is.
            request.method((String) ruta[0], ruta[2] == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString((String) ruta[2]));
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // The failure message holds method, route and response body, so a failing row can be
            // told apart from the others.
            assertEquals(ruta[3], response.statusCode(), ruta[0] + " " + ruta[1] + " -> " + response.body());
            // Error rows get one more check: the body must name a message field.
            if ((int) ruta[3] >= 400) {
                // Los errores van en JSON con su mensaje (también el aviso de /api/share desactivado).
                assertTrue(response.body().contains("\"message\""), ruta[1] + " -> " + response.body());
            }
        }
    }
}
