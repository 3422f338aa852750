package telrotia;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker.StateValue;

import org.junit.jupiter.api.Test;

/** Diálogo de espera de los trabajos en segundo plano (con pantalla: las pruebas corren con xvfb-run). */
class WaitDialogWorkerTest {

    @Test
    void workEndedBeforeTheDialogShowsLeavesNoDialogOpen() throws Exception {
        // El trabajo termina (aquí, cancelado al arrancar) antes de que corra la llamada diferida que muestra el diálogo.
        WaitDialogWorker worker = new WaitDialogWorker(null, "ESPERE", true) {
            @Override
            protected Void work() {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        };
        worker.addPropertyChangeListener(e -> {
            if (worker.getState() == StateValue.STARTED) {
                worker.cancel(true);
            }
        });
        worker.execute();
        Thread.sleep(1000);
        boolean[] visible = new boolean[1];
        SwingUtilities.invokeAndWait(() -> visible[0] = worker.dialog.isVisible());
        SwingUtilities.invokeLater(worker.dialog::dispose);
        assertFalse(visible[0]);
    }
}
