/*
 * Background task that fetches a transfer's difference rows, from the remote service or from the
 * local transfer service, and shows them in an information dialog on the event thread. done()
 * re-enables the owner's action button before anything else, so the button comes back even when
 * the lookup fails.
 */
package vista.traspasos;

import api.AppUtils;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import modelo.traspaso.Traspaso;

final class DifferenceWorker extends SwingWorker {
	private boolean remote;
	private Traspaso transfer;
	private TransferDetailPanel owner;

	DifferenceWorker(TransferDetailPanel owner, boolean remote, Traspaso transfer) {
		this.owner = owner;
		this.remote = remote;
		this.transfer = transfer;
	}

	@Override
	protected void done() {
		owner.actionButton.setEnabled(true);
		try {
			// get() rethrows a failure from doInBackground wrapped in another exception, and the
			// catch below unwraps it to show the underlying message.
			List<Map<String, Object>> rows = (List<Map<String, Object>>) get();
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> row : rows) {
				sb.append(row.get("codigoBarras")).append(" · ").append(row.get("presentacion")).append(" · recibidas: ")
						.append(row.get("cantidadRecibida")).append("\n");
			}
			if (!rows.isEmpty()) {
				// The observation is read only from the first row; e.g. three rows give three
				// lines and one comment taken from row 0.
				sb.append("\nObservación: ").append(rows.get(0).get("comentario"));
			}
			JOptionPane.showMessageDialog(owner, sb.length() == 0 ? "Sin detalles de diferencia" : sb.toString(),
					"Diferencia del traspaso #" + transfer.getId(), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			Throwable raw = ex.getCause() == null ? ex : ex.getCause();
			AppUtils.showMessage("TRASPASO", "NO SE PUDO CONSULTAR LA DIFERENCIA: " + raw.getMessage(), 5);
		}
	}

	@Override
	protected Object doInBackground() {
		if (remote) {
			return TransferDetailPanel.remoteService.consultarDiferencia(transfer.getId());
		}
		return TransferDetailPanel.traspasoService.listarDetalles(transfer.getId());
	}
}
