/*
 * Table model that rejects every cell edit. The rowCount argument is ignored, so each instance
 * starts with zero rows.
 */
package mikrotik.api;

import javax.swing.table.DefaultTableModel;

final class NonEditableTableModel extends DefaultTableModel {
    private RouterConfigDialog owner;

    NonEditableTableModel(RouterConfigDialog owner, Object[] columnIdentifiers, int rowCount) {
        super(columnIdentifiers, 0);
        this.owner = owner;
    }

    public final boolean isCellEditable(int row, int column) {
        return false;
    }
}
