/*
 * Starts the program's own ApiServer when it is not already running, then runs SwingWorkerImport
 * as a connection test against it and against a closed port. The live server must yield status 200
 * from get, and the closed port must surface as an ExecutionException.
 */
package vista.mi_negocio.configuracion.sucursales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import api.AppSetting;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javalin.ApiServer;

import modelo.sucursal.Sucursal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MI NEGOCIO / SUCURSALES: PROBAR CONEXION contra otra instancia del programa que sirve su API. */
class SucursalesTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("sucursales-home").toString());
    }

    @Test
    void probarConexionConOtraSucursal() throws Exception {
        // Starting only when not running keeps a server already started in the same JVM.
        if (!ApiServer.isRunning()) {
            try (ServerSocket libre = new ServerSocket(0)) {
                // Binding port 0 asks the system for a free port, and closing the socket releases
                // it before the server starts.
                AppSetting.URL_SERVIDOR.setValue("http://localhost:" + libre.getLocalPort());
            }
            ApiServer.start();
        }
        BranchPanel panel = new BranchPanel(new ArrayList<>());

        SwingWorkerImport prueba = new SwingWorkerImport(panel,
                new Sucursal("SUCURSAL CENTRO", "http://127.0.0.1", ApiServer.port(), "", true, false));
        prueba.execute();
        // get blocks until the background work finishes and returns its result.
        assertEquals(200, prueba.get());

        // Un puerto donde no hay nadie: la prueba falla con el motivo (y se avisa en pantalla).
        int cerrado;
        // The socket is closed before use, so nothing listens on that port when the worker
        // connects.
        try (ServerSocket libre = new ServerSocket(0)) {
            cerrado = libre.getLocalPort();
        }
        SwingWorkerImport sinServidor = new SwingWorkerImport(panel,
                new Sucursal("SUCURSAL NORTE", "http://127.0.0.1", cerrado, "", true, false));
        sinServidor.execute();
        // A failure in the background work reaches the caller wrapped in ExecutionException.
        assertThrows(ExecutionException.class, sinServidor::get);
    }
}
