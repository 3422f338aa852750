/*
 * Passes both press and release events to the panel's showPopup, because the popup trigger fires
 * on press on some platforms and on release on others.
 */
package vista.traspasos;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

final class PopupTriggerAdapter extends MouseAdapter {
	private JPopupMenu menu;
	private RequestsPanel owner;

	PopupTriggerAdapter(RequestsPanel owner, JPopupMenu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		owner.showPopup(e, menu);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		owner.showPopup(e, menu);
	}
}
