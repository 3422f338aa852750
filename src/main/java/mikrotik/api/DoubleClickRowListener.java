/*
 * On a double click, copies the selected discovery row into the host field and closes the
 * discovery dialog. The IP column wins, and the MAC column is used only when the trimmed IP text
 * is empty. The selected view index is used directly as the model row.
 */
package mikrotik.api;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

final class DoubleClickRowListener extends MouseAdapter {
    private JTable table;
    private DefaultTableModel model;
    private JTextField targetField;
    private JDialog dialog;
    private RouterConfigDialog owner;

    DoubleClickRowListener(RouterConfigDialog owner, JTable table, NonEditableTableModel model,
            JTextField targetField, JDialog dialog) {
        this.owner = owner;
        this.table = table;
        this.model = model;
        this.targetField = targetField;
        this.dialog = dialog;
    }

    public final void mouseClicked(MouseEvent e) {
        // The selection check skips double clicks made while no row is selected.
        if (e.getClickCount() == 2 && this.table.getSelectedRow() >= 0) {
            int row = this.table.getSelectedRow();
            String ip = String.valueOf(this.model.getValueAt(row, 0)).trim();
            String mac = String.valueOf(this.model.getValueAt(row, 1)).trim();
            this.targetField.setText(!ip.isEmpty() ? ip : mac);
            this.dialog.dispose();
        }
    }
}
