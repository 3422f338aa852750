/*
 * Widens each column of a lot table as its cells are drawn, so a column grows to fit the widest
 * content rendered so far; this method never lowers a column's preferred width.
 */
package vista.compras_proveedor.lotes;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class AutoWidthTable extends JTable {
    private LoteTablePanel panel;
    AutoWidthTable(final LoteTablePanel panel, final LoteTableModel model) {
        super(model);
        this.panel = panel;
    }
    @Override
    public final Component prepareRenderer(final TableCellRenderer renderer,
                                           final int row, final int col) {
        Component c = super.prepareRenderer(renderer, row, col);
        try {
            int w = c.getPreferredSize().width;
            TableColumn column = getColumnModel().getColumn(col);
            // Example: a 90-pixel cell with 1-pixel spacing in a 75-wide column sets 91, and a
            // later 40-pixel cell leaves it at 91.
            column.setPreferredWidth(Math.max(w + getIntercellSpacing().width,
                    column.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException e) {}
        return c;
    }
}
