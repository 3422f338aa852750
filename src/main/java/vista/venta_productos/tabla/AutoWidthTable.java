/*
 * JTable that widens each column as cells are rendered, so a column fits the widest content seen
 * so far.
 */
package vista.venta_productos.tabla;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import vista.venta_productos.pago_terminal.ItemTableModel;

final class AutoWidthTable extends JTable {

    private EnvasesRetornablesPanel owner;

    AutoWidthTable(final EnvasesRetornablesPanel owner, final ItemTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public final Component prepareRenderer(final TableCellRenderer renderer,
            final int rowIndex,
            final int vColIndex) {
        final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        try {
            int rendererWidth = c.getPreferredSize().width;
            final TableColumn tableColumn = getColumnModel().getColumn(vColIndex);
            // Widths only grow. For example, a renderer width of 80 plus spacing 1 against a
            // current 75 gives 81, while a later cell of 50 keeps 81.
            tableColumn.setPreferredWidth(Math.max(rendererWidth
                    + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException exception) {
        }
        return c;
    }
}
