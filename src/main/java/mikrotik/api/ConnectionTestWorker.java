/*
 * Pushes the form's settings into the shared router client and runs a connection test away from
 * the event thread, then reports the outcome in a message. doInBackground changes the client's
 * configuration before testing, so a test applies the values even if they are never saved. done
 * restores both buttons and the test button's label, runs the owner's onConnected callback only on
 * success, and adds the router name to the message when the result carries one.
 */
package mikrotik.api;

import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import telrotia.IconButton;
import mikrotik.api.internet.InternetFacade;

final class ConnectionTestWorker extends SwingWorker<Object, Void> {
    private Map settings;
    private IconButton testButton;
    private IconButton saveButton;
    private String buttonLabel;
    private RouterConfigDialog owner;

    ConnectionTestWorker(RouterConfigDialog owner, Map settings, IconButton testButton, IconButton saveButton,
            String buttonLabel) {
        this.owner = owner;
        this.settings = settings;
        this.testButton = testButton;
        this.saveButton = saveButton;
        this.buttonLabel = buttonLabel;
    }

    protected void done() {
        // Restored before get, so the buttons come back whether the test succeeds, fails or
        // throws.
        this.testButton.setEnabled(true);
        this.saveButton.setEnabled(true);
        this.testButton.setText(this.buttonLabel);
        try {
            Map result = (Map) this.get();
            String name = InternetFacade.getString(result, "nombre");
            if (InternetFacade.isSuccess(result)) {
                this.owner.onConnected.run();
                this.owner.showMessage("Conexión exitosa con MikroTik"
                        + (name.isEmpty() ? "" : " (" + name + ")") + ".", "Probar Conexión", JOptionPane.INFORMATION_MESSAGE);
            } else {
                this.owner.showMessage("No se pudo conectar con MikroTik:\n"
                        + InternetFacade.getString(result, "mensaje"), "Probar Conexión", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            // Unwraps the ExecutionException from get so the message names the underlying failure.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            this.owner.showMessage("No se pudo conectar con MikroTik:\n"
                    + cause.getMessage(), "Probar Conexión", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected Object doInBackground() {
        // updateConfig must come first so testConfig uses the values just typed, not the
        // previously stored ones.
        this.owner.client.updateConfig(this.settings);
        return this.owner.client.testConfig();
    }
}
