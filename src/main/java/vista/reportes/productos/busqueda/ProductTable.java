/*
 * A JTable whose columns widen to fit the widest cell rendered so far; it keeps the search panel
 * that created it.
 */
package vista.reportes.productos.busqueda;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
final class ProductTable extends JTable {

    private ProductSearchPanel panel;

    ProductTable(ProductSearchPanel panel, ProductTableModel model) {
        super(model);
        this.panel = panel;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Component prepareRenderer(
            TableCellRenderer renderer, int row, int col) {
        // Each render sets the column's preferred width to the larger of its current value and
        // this cell's preferred width plus intercell spacing. Columns never shrink, and an
        // out-of-range column index is ignored.
        Component comp = super.prepareRenderer(renderer, row, col);
        try {
            int prefCelWidth = comp.getPreferredSize().width,
                    cmpIntWidth = getIntercellSpacing().width,
                    cmpWidth = prefCelWidth + cmpIntWidth;
            TableColumn tableColumn = getColumnModel().getColumn(col);
            tableColumn.setPreferredWidth(Math.max(cmpWidth, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        return comp;
    }
}
