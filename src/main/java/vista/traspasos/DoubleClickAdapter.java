/*
 * Opens the selected request on a double click, but only when a row is selected; single clicks and
 * clicks with no selection do nothing.
 */
package vista.traspasos;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DoubleClickAdapter extends MouseAdapter {
	private RequestsPanel owner;

	DoubleClickAdapter(RequestsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && owner.table.getSelectedRow() >= 0) {
			owner.openSelected();
		}
	}
}
