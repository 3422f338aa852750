package mikrotik.api;

import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import telrotia.IconButton;

/**
 * Guarda la configuración del formulario fuera del hilo de eventos. Si se guarda, avisa a quien
 * abrió el diálogo (onSaved) y lo cierra; si falla, muestra el error y deja el diálogo abierto.
 */
final class SaveConfigWorker extends SwingWorker<Map<String, Object>, Void> {
    private final RouterConfigDialog owner;
    private final Map<String, Object> settings;
    private final IconButton saveButton;
    private final IconButton testButton;
    private final JDialog dialog;

    SaveConfigWorker(RouterConfigDialog owner, Map<String, Object> settings, IconButton saveButton,
            IconButton testButton, JDialog dialog) {
        this.owner = owner;
        this.settings = settings;
        this.saveButton = saveButton;
        this.testButton = testButton;
        this.dialog = dialog;
    }

    /**
     * Runs on a worker thread; an exception from updateConfig is kept by SwingWorker and rethrown
     * by get() in done().
     */
    protected Map<String, Object> doInBackground() {
        return this.owner.client.updateConfig(this.settings);
    }

    /**
     * Runs on the event thread. Both buttons are re-enabled first so they come back after success
     * and after failure.
     */
    protected void done() {
        this.saveButton.setEnabled(true);
        this.testButton.setEnabled(true);
        try {
            this.get();
            // onSaved runs before the message and the dispose; if it throws, the catch below shows
            // the error and the dialog stays open.
            this.owner.onSaved.run();
            this.owner.showMessage("Configuración guardada.", "MikroTik", JOptionPane.INFORMATION_MESSAGE);
            this.dialog.dispose();
        } catch (Exception e) {
            // get() wraps the worker's failure in an ExecutionException; its cause carries the
            // message to show.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            this.owner.showMessage("No se pudo guardar la configuración:\n" + cause.getMessage(),
                    "MikroTik", JOptionPane.ERROR_MESSAGE);
        }
    }
}
