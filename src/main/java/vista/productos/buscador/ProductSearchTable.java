/*
 * Table for the search panel that widens columns as cells are rendered, so each column's preferred
 * width grows to the widest rendered content seen so far plus the intercell spacing.
 */
package vista.productos.buscador;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import vista.productos.ProductTableModel;

final class ProductSearchTable extends JTable {
    private ProductSearchPanel owner;
	ProductSearchTable(ProductSearchPanel owner, ProductTableModel model) {
		super(model);
        this.owner = owner;
	}

	@Override
	public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
		Component comp = null;
		try {
			comp = super.prepareRenderer(renderer, row, col);
			int rendererWidth = comp.getPreferredSize().width;
			TableColumn tableColumn = getColumnModel().getColumn(col);
			// Math.max keeps a larger existing width, so columns only grow: a 95-wide cell with
			// spacing 1 against a preferred width of 80 sets 96, and a later 60-wide cell leaves
			// it at 96.
			tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
		} catch (NullPointerException | IndexOutOfBoundsException ex) {
		}
		return comp;
	}
}
