/*
 * Serves a list of printer categories to a table as id, category and printer columns. It keeps the
 * list reference it is given, so add and remove change the caller's list, and the table is told
 * with a full data change.
 */
package vista.mi_negocio.ticket2;

import static api.AppStrings.ID_LABEL;
import static api.AppStrings.PRINTER_LABEL;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.CategoriaImpresora;

public final class CategoryTableModel extends AbstractTableModel {
	private String[] columnNames = { ID_LABEL, "CATEGORIA", PRINTER_LABEL };
	private ArrayList<CategoriaImpresora> items;

	public CategoryTableModel(ArrayList<CategoriaImpresora> items) {
		this.items = items;
	}

	@Override
	public final int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public final int getRowCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public final Object getValueAt(int row, int col) {
		// An empty or null list returns null before any lookup.
		if (getRowCount() == 0) {
			return null;
		}
		final CategoriaImpresora imp = items.get(row);

		switch (col) {
		case 0:
			return imp.getId();
		case 1:
			final Object clasificacion = imp.getClasificacion();
			// A missing category returns null rather than throwing.
			return clasificacion == null ? null : clasificacion.toString();
		case 2:
			return imp.getImpresora();
		default:
			return "";
		}
	}

	/**
	 * Column 0 needs an Integer and column 2 a String, or the cast throws ClassCastException;
	 * isCellEditable is not overridden, so table editing never calls this.
	 */
	@Override
	public final void setValueAt(Object value, int row, int col) {
		final CategoriaImpresora cat = items.get(row);

		switch (col) {
		case 0:
			cat.setId((int) value);
			break;
		case 1:
			cat.setImpresora((String) value);
			break;
		case 2:
			cat.setImpresora((String) value);
			break;
		}
		this.fireTableRowsUpdated(row, row);
	}

	@Override
	public final String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public final Class getColumnClass(int col) {
		// Integer for the id gives it number rendering and numeric sorting; the other columns fall
		// to the String renderer set in CategoryPanel.
		if (col == 0) {
			return Integer.class;
		} else {
			return String.class;
		}
	}

	public final void addItem(CategoriaImpresora cat) {
		items.add(cat);
		fireTableDataChanged();
	}

	/**
	 * Removes the first entry with the id; with no match the index stays -1 and remove throws
	 * IndexOutOfBoundsException.
	 */
	final void removeItem(int id) {
		int index = -1;

		for (int i = 0; i < getRowCount(); i++) {
			if (items.get(i).getId() == id) {
				index = i;
				break;
			}
		}
		items.remove(index);
		fireTableDataChanged();
	}

	public final ArrayList<CategoriaImpresora> getItems() {
		return this.items;
	}
}
