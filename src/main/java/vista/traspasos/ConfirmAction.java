/*
 * Swing action that forwards every firing to the owning requests panel's openSelected, so one
 * handler can serve buttons or key bindings.
 */
package vista.traspasos;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ConfirmAction extends AbstractAction {
	private RequestsPanel owner;

	ConfirmAction(RequestsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.openSelected();
	}
}
