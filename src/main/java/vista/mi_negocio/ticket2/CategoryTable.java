/*
 * A JTable that widens each column to the widest cell rendered so far; preferred widths only grow
 * and never shrink.
 */
package vista.mi_negocio.ticket2;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class CategoryTable extends JTable {

	private CategoryPanel owner;

	CategoryTable(CategoryPanel owner, CategoryTableModel tableModel) {
		super(tableModel);
		this.owner = owner;
	}

	@Override
	public final int getColumnCount() {
		// Capped at the column model count so callers never ask for a column that has no
		// TableColumn.
		return Math.min(super.getColumnCount(), this.getColumnModel().getColumnCount());
	}

	@Override
	public final Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
		final Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
		// Indices outside the column model are rendered without resizing.
		if (vColIndex < 0 || !(vColIndex < this.getColumnModel().getColumnCount())) {
			return c;
		}
		// widen the column to fit the rendered cell
		try {
			int rowWidth = c.getPreferredSize().width;
			final TableColumn column = this.getColumnModel().getColumn(vColIndex);
			column.setPreferredWidth(
					Math.max(rowWidth + getIntercellSpacing().width, column.getPreferredWidth()));
		} catch (ArrayIndexOutOfBoundsException e1) {
		}
		return c;
	}
}
