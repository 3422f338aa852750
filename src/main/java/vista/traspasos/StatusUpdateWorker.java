/*
 * Background task that reports a transfer's new state to the other branch by posting to that
 * branch's API, then reloads the requests panel. postStatus builds the branch from the id the
 * detail model reports. It does nothing when that branch has no id or no address. Any connection
 * or HTTP failure becomes an unchecked exception, which done() reads back through get().
 */
package vista.traspasos;

import api.AppUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingWorker;

import modelo.sucursal.Sucursal;
import modelo.traspaso.Traspaso;

final class StatusUpdateWorker extends SwingWorker<Void, Void> {
	private Traspaso transfer;
	private String status;
	private RequestsPanel owner;

	StatusUpdateWorker(RequestsPanel owner, Traspaso transfer, String status) {
		this.owner = owner;
		this.transfer = transfer;
		this.status = status;
	}

	private Void postStatus() {
		int branchId = owner.detailModel.getOtherBranchId(transfer);
		Sucursal branch = new Sucursal(branchId);
		if (branch.getId() <= 0 || branch.getUrlWithPort() == null || branch.getUrlWithPort().trim().isEmpty()) {
			return null;
		}
		try {
			String base = Sucursal.buildUrl(branch.getUrlWithPort(), branch.getPuertoApi());
			// When the transfer has a positive origin id, the URL uses that id instead of the
			// local one; e.g. origin 0 and id 42 give api/traspasos/42/estado/ENVIADO.
			int originalId = transfer.getIdTraspasoOrigen() > 0 ? transfer.getIdTraspasoOrigen() : transfer.getId();
			URL url = new URL(base + (base.endsWith("/") ? "" : "/") + "api/traspasos/" + originalId + "/estado/"
					+ URLEncoder.encode(status, StandardCharsets.UTF_8).replace("+", "%20"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			if (branch.getToken() != null && !branch.getToken().trim().isEmpty()) {
				connection.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
			}
			// Reading the code sends the request; anything but 2xx counts as a failure.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("LA SUCURSAL RESPONDIÓ " + code);
			}
		} catch (IOException e) {
			// Los errores de conexión con la otra sucursal llegan a done() por get().
			throw new UncheckedIOException(e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void done() {
		// Reloads whether or not the post succeeded; a failed post is shown instead of the notice.
		owner.reload();
		try {
			get();
		} catch (Exception ex) {
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			AppUtils.showError("ESTADO", "NO SE PUDO AVISAR A LA SUCURSAL: " + cause.getMessage(), 4);
			return;
		}
		AppUtils.showNotification("ESTADO ACTUALIZADO", "SOLICITUD #" + transfer.getId() + " CAMBIADA A " + status, 4);
	}

	@Override
	protected Void doInBackground() {
		return postStatus();
	}
}
