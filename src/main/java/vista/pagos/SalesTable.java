/*
 * JTable over SalesTableModel that widens its columns to fit each cell as it is prepared for
 * painting. A column's preferred width becomes the larger of the cell's preferred width plus
 * intercell spacing and its current preferred width, so columns only grow. The COMENTARIO column
 * is the exception and is pinned to the panel's commentWidth. If preparing the cell throws,
 * rendering is retried once without resizing, and an empty JLabel is returned if that also fails.
 */
package vista.pagos;

import api.AppUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class SalesTable extends JTable {
    private SalesPanel panel;
    SalesTable(SalesPanel panel, SalesTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        try {
            Component c = super.prepareRenderer(renderer, row, column);

            // Bounds & null safety
            if (column < 0 || column >= getColumnModel().getColumnCount()) return c;
            if (c == null) return c;

            // Compute preferred width for this cell
            int width = c.getPreferredSize().width;

            // Get current column
            TableColumn tableColumn = getColumnModel().getColumn(column);

            // Calculate new width
            int newWidth = Math.max(width + getIntercellSpacing().width, tableColumn.getPreferredWidth());

            // Apply new width
            if ("COMENTARIO".equals(tableColumn.getHeaderValue())) {
                tableColumn.setPreferredWidth(panel.commentWidth);
            } else {
                tableColumn.setPreferredWidth(newWidth);
            }

            return c;
        } catch (RuntimeException e) {
            String message = "prepareRenderer: " + e.getMessage();
            AppUtils.logError();
            // The retry only renders the cell and leaves every column width untouched.
            try {
                // único lugar de retry
                return super.prepareRenderer(renderer, row, column);
            } catch (RuntimeException e2) {
                // si falla de nuevo, devolver algo neutro
                return new JLabel();
            }
        }
    }
}
