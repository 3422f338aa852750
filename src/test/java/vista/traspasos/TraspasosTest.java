package vista.traspasos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import modelo.sucursal.Sucursal;
import modelo.traspaso.Traspaso;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TRASPASOS: la lista en curso sobrevive a un reinicio y el cambio de estado de una solicitud avisa a la otra sucursal. */
class TraspasosTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("traspasos-home").toString());
    }

    /** La otra sucursal responde con error: el cambio de estado no se da por hecho. */
    @Test
    void estadoRechazadoPorLaOtraSucursalNoSeDaPorActualizado() throws Exception {
        AtomicInteger recibidas = new AtomicInteger();
        HttpServer otra = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otra.createContext("/api/traspasos/", ex -> {
            recibidas.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        otra.start();
        try {
            new Sucursal("LOCAL", "http://127.0.0.1", 1, "", true, true).saveWithId(1);
            new Sucursal("OTRA", "http://127.0.0.1", otra.getAddress().getPort(), "", true, false).saveWithId(2);
            Traspaso solicitud = new Traspaso(9, 2, 1, 1, Traspaso.SOLICITADO, Traspaso.TIPO_SOLICITUD, "", "", "", "", "");
            RequestsPanel[] panel = new RequestsPanel[1];
            SwingUtilities.invokeAndWait(() -> panel[0] = new RequestsPanel(null));
            StatusUpdateWorker worker = new StatusUpdateWorker(panel[0], solicitud, Traspaso.RECHAZADO);
            worker.execute();
            assertThrows(ExecutionException.class, worker::get);
            assertEquals(1, recibidas.get());
        } finally {
            otra.stop(0);
        }
    }
}
