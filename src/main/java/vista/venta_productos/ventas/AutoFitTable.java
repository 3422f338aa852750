/*
 * A JTable that widens each column to fit the widest cell it has rendered, by raising the column's
 * preferred width as cells are prepared for painting.
 */
package vista.venta_productos.ventas;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class AutoFitTable extends JTable {
    private VentasPanel padre;

    AutoFitTable(final VentasPanel panel, final VentasTableModel modelo) {
        super(modelo);
        padre = panel;
    }

    @Override
    public final Component prepareRenderer(final TableCellRenderer renderer, final int row, final int col) {
        final Component component = super.prepareRenderer(renderer, row, col);
        try {
            final int width = component.getPreferredSize().width;
            final TableColumn column = getColumnModel().getColumn(col);
            // Width only grows: it becomes the cell's preferred width plus intercell spacing, or
            // stays at the current width if that is larger. Any exception here is ignored, so
            // rendering still returns the component.
            column.setPreferredWidth(Math.max(width + getIntercellSpacing().width, column.getPreferredWidth()));
        } catch (final Exception e) {
        }
        return component;
    }
}
