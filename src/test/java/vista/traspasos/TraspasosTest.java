/*
 * Covers two transfer behaviours. In the first test, TransferPanel2 instances are built on the
 * event thread, one of their private tables is filled through reflection, and the private
 * saveBackup is invoked; a fresh panel then shows which tab the saved list came back to. In the
 * second test, a local HttpServer answers every /api/traspasos/ request with status 500, two
 * branches are stored with one of them pointing at that server, and a StatusUpdateWorker must
 * fail. user.home is switched to a new temporary directory once, before both tests.
 */
package vista.traspasos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import api.AppUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import modelo.sucursal.Sucursal;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TRASPASOS: la lista en curso sobrevive a un reinicio y el cambio de estado de una solicitud avisa a la otra sucursal. */
class TraspasosTest {

    /**
     * Points user.home at a new temporary directory before any test runs.
     */
    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("traspasos-home").toString());
    }

    /** Una lista respaldada vuelve, al reabrir la pantalla, a la pestaña donde se armó: ENVIAR no se vuelve SOLICITAR. */
    @Test
    void listaDeEnvioVuelveAlEnvioTrasReiniciar() throws Exception {
        // Makes sure the backup folder exists before saveBackup writes into it.
        new File(AppUtils.getAppDirectory() + "backup").mkdirs();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // All three panels get the same constructor arguments, including 77, and each
                // later panel is expected to read what the earlier one saved.
                TransferPanel2 antes = new TransferPanel2(new ArrayList<>(), null, 77, null);
                ArrayList<DetalleTraspaso> envio = new ArrayList<>(List.of(new DetalleTraspaso(0, 0, 5, "TR-ENVIO", "PRUEBA ENVIO",
                        2, 2, "PIEZA", 1, 2, 2, "SOLICITADO", "", true)));
                // Fills the send table of the first panel while its tabs are still at their
                // initial selection.
                tabla(antes, "sendTable").setTransfers(envio);
                Method guardar = TransferPanel2.class.getDeclaredMethod("saveBackup");
                guardar.setAccessible(true);
                guardar.invoke(antes);

                // A new panel restores the backup: one line in the send table and none in the
                // request table.
                TransferPanel2 despues = new TransferPanel2(new ArrayList<>(), null, 77, null);
                assertEquals(1, tabla(despues, "sendTable").getTransfers().size());
                assertEquals(0, tabla(despues, "requestTable").getTransfers().size());

                // Una lista armada en SOLICITAR sigue volviendo a SOLICITAR.
                Field pestanas = TransferPanel2.class.getDeclaredField("transferTabs");
                pestanas.setAccessible(true);
                ((JTabbedPane) pestanas.get(despues)).setSelectedIndex(1);
                tabla(despues, "requestTable").setTransfers(envio);
                guardar.invoke(despues);
                TransferPanel2 otraVez = new TransferPanel2(new ArrayList<>(), null, 77, null);
                assertEquals(1, tabla(otraVez, "requestTable").getTransfers().size());
                assertEquals(0, tabla(otraVez, "sendTable").getTransfers().size());
            } catch (ReflectiveOperationException e) {
                // Reflection failures become AssertionError so they fail the test from inside the
                // Runnable.
                throw new AssertionError(e);
            }
        });
    }

    /** La otra sucursal responde con error: el cambio de estado no se da por hecho. */
    @Test
    void estadoRechazadoPorLaOtraSucursalNoSeDaPorActualizado() throws Exception {
        AtomicInteger recibidas = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        HttpServer otra = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otra.createContext("/api/traspasos/", ex -> {
            recibidas.incrementAndGet();
            // A length of -1 sends status 500 with no response body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        otra.start();
        try {
            // saveWithId fixes ids 1 and 2, which the request below refers to; only OTRA's port
            // points at the test server.
            new Sucursal("LOCAL", "http://127.0.0.1", 1, "", true, true).saveWithId(1);
            new Sucursal("OTRA", "http://127.0.0.1", otra.getAddress().getPort(), "", true, false).saveWithId(2);
            // A request in SOLICITADO state; the worker tries to move it to RECHAZADO.
            Traspaso solicitud = new Traspaso(9, 2, 1, 1, Traspaso.SOLICITADO, Traspaso.TIPO_SOLICITUD, "", "", "", "", "");
            RequestsPanel[] panel = new RequestsPanel[1];
            // The panel is created on the event thread, and the worker then runs on SwingWorker's
            // background thread.
            SwingUtilities.invokeAndWait(() -> panel[0] = new RequestsPanel(null));
            StatusUpdateWorker worker = new StatusUpdateWorker(panel[0], solicitud, Traspaso.RECHAZADO);
            worker.execute();
            // get waits for the worker and wraps its failure in ExecutionException.
            assertThrows(ExecutionException.class, worker::get);
            // The other branch received exactly one request.
            assertEquals(1, recibidas.get());
        } finally {
            // Stops the server even when an assertion fails.
            otra.stop(0);
        }
    }

    /**
     * Reads a private TransferTablePanel field by name, such as sendTable or requestTable.
     */
    private static TransferTablePanel tabla(TransferPanel2 panel, String nombre) throws ReflectiveOperationException {
        Field f = TransferPanel2.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return (TransferTablePanel) f.get(panel);
    }
}
