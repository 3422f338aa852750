/*
 * JTable for the movement history whose columns grow to the widest cell rendered so far, the same
 * sizing the detail table uses.
 */
package vista.venta_productos.movements;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class MovementsTable extends JTable {

    private MovementsPanel panel;

    MovementsTable(MovementsPanel panel, MovementTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Widths only ratchet upward across repaints, so a column sized for one filtered set keeps
        // that width after the rows change; a bad column index is ignored.
        final Component component = super.prepareRenderer(renderer, row, column);
        try {
            final int rendererWidth = component.getPreferredSize().width;
            final TableColumn tableColumn = getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(
                    Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return component;
    }
}
