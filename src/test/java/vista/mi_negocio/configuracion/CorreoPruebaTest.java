/*
 * Sends a test email through EmailService to an in-process GreenMail SMTP server, then to a port
 * with no server. Each attempt gets its own CompletableFuture, passed as both the success and the
 * error callback. The test then blocks on whichever callback fires and checks the value's type.
 */
package vista.mi_negocio.configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.EmailService;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * NOTIFICACIONES / CORREO: el botón PROBAR de EmailConfigDialog manda el correo de prueba con los
 * datos SMTP escritos (aquí contra un servidor SMTP de prueba local).
 */
class CorreoPruebaTest {

    /**
     * Static registration starts one server for the class on a free port, with an account whose
     * user and password match the credentials sent below.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("tienda@prueba.mx", "clave"));

    @Test
    void correoDePruebaLlegaYUnPuertoEquivocadoAvisaElError() throws Exception {
        // The port is dynamic, so it is read from the running server.
        String puerto = String.valueOf(smtp.getSmtp().getPort());
        CompletableFuture<Object> enviado = new CompletableFuture<>();
        // Both callbacks complete the same future and only the first completion counts, so the
        // value tells which path ran: Boolean.TRUE for success, a String reason for failure.
        EmailService.sendTestEmail("127.0.0.1", puerto, "tienda@prueba.mx", "clave", true, false,
                "dueno@prueba.mx", enviado::complete, enviado::complete);
        // The 20-second bound makes a hung send fail the test instead of blocking it.
        assertEquals(Boolean.TRUE, enviado.get(20, TimeUnit.SECONDS));
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertTrue(smtp.getReceivedMessages()[0].getSubject().contains("Prueba"));

        // Puerto sin servidor: el aviso de error recibe el motivo.
        CompletableFuture<Object> fallido = new CompletableFuture<>();
        // Port 1 is expected to have no listener, so the send takes the error path.
        EmailService.sendTestEmail("127.0.0.1", "1", "tienda@prueba.mx", "clave", true, false,
                "dueno@prueba.mx", fallido::complete, fallido::complete);
        Object error = fallido.get(20, TimeUnit.SECONDS);
        assertNotNull(error);
        assertTrue(error instanceof String);
    }
}
