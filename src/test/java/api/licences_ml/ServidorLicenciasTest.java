/*
 * Compiles the licence server class from its source with the system Java compiler into a temporary
 * directory, loads it through its own class loader, starts it on a free port and sets
 * ISYPOS_V3_BASE_URL to its loopback address, so the services under test are aimed at it. The
 * tests then call LicenceService and MercadoPagoService and check what they return. One test also
 * changes the server's state directly through a control route, so a second status query sees a
 * different answer from the first.
 */
package api.licences_ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AesCipher;
import api.AppUtils;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * El código del programa contra el stand-in del servidor de licencias (stubs/licence, compilado y
 * arrancado aquí): la activación se rechaza con el mensaje del servidor, y un cobro con terminal
 * queda sin pagar mientras nadie lo marque pagado.
 */
class ServidorLicenciasTest {

    static Object servidor;
    static String base;

    @BeforeAll
    static void servidor() throws Exception {
        // A fresh temporary home means anything the program keeps under the home directory, such
        // as the VC property saved below, starts empty for every run.
        System.setProperty("user.home", Files.createTempDirectory("licencias-home").toString());
        Path clases = Files.createTempDirectory("licencias-stub");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", clases.toString(),
                "stubs/licence/LicenceServerStandIn.java");
        // Loaded by reflection because the class exists only after the compile step above; the
        // test's loader is the parent, so shared types such as JSONObject resolve to the same
        // classes.
        Class<?> stub = new URLClassLoader(new URL[]{clases.toUri().toURL()}, ServidorLicenciasTest.class.getClassLoader())
                .loadClass("licence.LicenceServerStandIn");
        // Port 0 lets the server pick any free port; start() returns the one it got, and that
        // value becomes part of base.
        servidor = stub.getConstructor(int.class).newInstance(0);
        base = "http://127.0.0.1:" + stub.getMethod("start").invoke(servidor);
        System.setProperty("ISYPOS_V3_BASE_URL", base);
    }

    @AfterAll
    static void fin() throws Exception {
        // The property is cleared before the server stops, so no later test in the same JVM is
        // aimed at a server that is gone.
        System.clearProperty("ISYPOS_V3_BASE_URL");
        servidor.getClass().getMethod("stop").invoke(servidor);
    }

    @Test
    void activacionRechazadaConElMensajeDelServidor() {
        // Before any activation the key check fails and no licence text comes back.
        assertFalse(LicenceService.validateLicenceKey("prueba@example.com", null));
        assertNull(LicenceService.fetchLicenceText("prueba@example.com", "123456"));

        LicenceService.LicenceStatus estado = LicenceService.activateLicence("grant", "ABARROTES", "MI TIENDA",
                new JSONObject().put("zipcode", "01000"));
        assertFalse(estado.succeeded);
        assertFalse(estado.offline);
        assertEquals("Registro de equipo rechazado: no hay licencia disponible.", estado.message);
    }

    @Test
    void cobroConTerminalQuedaSinPagar() throws Exception {
        // El cobro pide la credencial del equipo; el stand-in solo pide que venga.
        AppUtils.saveProperty("VC", AesCipher.encryptWithSecondaryKey("credencial-de-prueba"));

        // The order stays OPEN after it is sent and on a fresh status query, until the control
        // route below marks it paid.
        MercadoPagoService.PaymentOrderResult enviado = MercadoPagoService.chargeTerminal("pos-prueba", 150f,
                "credit_card", "Venta");
        assertTrue(enviado.success);
        assertEquals("OPEN", enviado.status);
        assertEquals("OPEN", MercadoPagoService.getPaymentStatus("pos-prueba", true).status);

        // The response is ignored; only the status that MercadoPagoService reads afterwards is
        // checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/_control/orders/pos-prueba/paid"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("PROCESSED", MercadoPagoService.getPaymentStatus("pos-prueba", true).status);
    }
}
