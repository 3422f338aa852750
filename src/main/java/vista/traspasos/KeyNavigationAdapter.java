/*
 * Keyboard handler for the requests panel: Enter opens the selected request, and Down moves focus
 * into a non-empty table, selecting the first row if none is selected yet.
 */
package vista.traspasos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyNavigationAdapter extends KeyAdapter {
	private RequestsPanel owner;

	KeyNavigationAdapter(RequestsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.openSelected();
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN && owner.table.getRowCount() > 0) {
			owner.table.requestFocus();
			if (owner.table.getSelectedRow() < 0) {
				owner.table.setRowSelectionInterval(0, 0);
			}
		}
	}
}
