package telrotia;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import api.AppUtils;
import api.LoadingPanel;

/**
 * Runs work() on a background thread while a modal dialog blocks the owner frame. The dialog is
 * shown once the worker reaches STARTED, unless the work has already ended, and is disposed in
 * done().
 */
public class WaitDialogWorker extends SwingWorker {

    private static final Logger logger = LogManager.getLogger(WaitDialogWorker.class);

    private final LoadingPanel panel = new LoadingPanel();
    protected JDialog dialog;
    private JButton cancelButton;

    public WaitDialogWorker(Frame frame, String message, boolean withCancelButton) {

        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The dialog is modal, so setVisible(true) blocks the caller until disposal. That is why
        // it is shown later from the state listener, not here.
        dialog = new JDialog(frame, message, true);
        dialog.setLayout(new BorderLayout());
        dialog.add(panel);
        dialog.setIconImage(AppUtils.getImageIcon("extra_info_25x25.png").getImage());

        if (withCancelButton) {
            cancelButton = new JButton("Cancelar", OptionDialog.cancelIcon());

            cancelButton.addActionListener((ActionEvent e) -> {
                // cancel(true) interrupts the background thread. done() still runs, and get() then
                // throws CancellationException.
                this.cancel(true);
            });
            dialog.add(cancelButton, BorderLayout.SOUTH);
        }

        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // The close box is ignored, so only done() can close the dialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setAlwaysOnTop(true);

        addPropertyChangeListener((PropertyChangeEvent evt) -> {
            if ("state".equals(evt.getPropertyName())) {

                if (getState() == SwingWorker.StateValue.STARTED) {

                    // Deferred with invokeLater so the blocking modal call does not run inside the
                    // listener callback. Work that already ended has run done(), so it is not shown.
                    SwingUtilities.invokeLater(() -> {
                        if (!isDone()) dialog.setVisible(true);
                    });
                }
            }

        });
    }

    /**
     * Subclasses override this with the real job. The default does nothing and returns null.
     */
    protected Void work() {
        return null;
    }

    @Override
    protected void done() {
        super.done();
        // Disposing first releases the owner frame whatever the outcome of get().
        dialog.dispose();

        // get() rethrows failures from work() as ExecutionException, so they get logged here.
        try {
            get(); // Tu trabajo en segundo plano terminó aquí
        } catch (CancellationException e) {
            logger.info("El trabajo fue cancelado.");
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Error en la ejecución del SwingWorker: {}", e.getMessage(), e);

        }
    }

    @Override
    protected Object doInBackground() {
        return this.work();
    }
}
