/*
 * Reapplies the requests panel's filter on every document change (insert, remove or attribute
 * change), so the table follows the filter text as it is typed.
 */
package vista.traspasos;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class FilterDocumentListener implements DocumentListener {
	private RequestsPanel owner;

	FilterDocumentListener(RequestsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		owner.applyFilter();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		owner.applyFilter();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		owner.applyFilter();
	}
}
