/*
 * Table model that starts with the given columns and no rows, and lets only column 3 be edited;
 * every other cell is read-only.
 */
package vista.traspasos;

import javax.swing.table.DefaultTableModel;

final class OwnerEditableTableModel extends DefaultTableModel {
	private TransferDetailPanel owner;

	OwnerEditableTableModel(TransferDetailPanel owner, Object[] columns, int rows) {
		super(columns, 0);
		this.owner = owner;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 3;
	}
}
