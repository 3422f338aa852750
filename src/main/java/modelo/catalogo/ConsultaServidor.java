package modelo.catalogo;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Consulta el servidor sin congelar la UI: desde el EDT la operación se ejecuta
 * en un {@link SwingWorker} mientras se muestra un diálogo de espera.
 */
final class ConsultaServidor {

	/**
	 * Ejecuta una consulta al servidor de forma síncrona. Desde el EDT muestra un
	 * diálogo modal con una barra de progreso mientras la operación corre en un
	 * {@link SwingWorker}; fuera del EDT la ejecuta directamente.
	 */
	static String consultarConDialogo(Callable<String> operacion) {
		// The dialog is only shown when this runs on the EDT and a display exists. Any other
		// thread, including a headless EDT, calls the operation directly and blocks.
		if (SwingUtilities.isEventDispatchThread() && !GraphicsEnvironment.isHeadless()) {
			Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			var progreso = new JDialog(owner, "Conectando al servidor", Dialog.ModalityType.APPLICATION_MODAL);
			// The user cannot close the dialog. Only done() disposes it, so the modal wait always
			// ends when the task ends.
			progreso.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			var panel = new JPanel(new BorderLayout(8, 8));
			panel.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
			panel.add(new JLabel("Espere mientras se consulta el servidor\u2026"), BorderLayout.NORTH);
			var barra = new JProgressBar();
			barra.setIndeterminate(true);
			panel.add(barra);
			progreso.setContentPane(panel);
			progreso.pack();
			progreso.setLocationRelativeTo(owner);
			var worker = new SwingWorker<String, Void>() {
				@Override
				protected void done() {
					progreso.dispose();
				}

				@Override
				protected String doInBackground() throws Exception {
					return operacion.call();
				}
			};
			// The worker has to start before setVisible(true), because that call blocks. done() is
			// posted to this same EDT, so it can only run once the modal loop is pumping events,
			// and therefore after the dialog is visible.
			worker.execute();
			// El diálogo modal bloquea aquí hasta que done() lo cierra
			progreso.setVisible(true);
			try {
				// done() has already run by this point, so the task is finished and get() returns
				// at once.
				return worker.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Consulta interrumpida", e);
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// The user is notified before rethrowing. Runtime exceptions propagate unchanged
				// and checked ones are wrapped.
				AppUtils.notificar("CATÁLOGOS", cause.getMessage() == null ? "No se pudo consultar el servidor"
						: cause.getMessage(), 5);
				if (cause instanceof RuntimeException re) {
					throw re;
				}
				throw new IllegalStateException(cause);
			}
		}
		// The path without a dialog shows no notification but wraps exceptions the same way.
		try {
			return operacion.call();
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
