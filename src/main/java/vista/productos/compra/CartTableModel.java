/*
 * Presents a list of ProductoPaquete as a two-column Swing table, with the product description in
 * column 0 and the quantity in column 1. Each mutator changes the list and then fires a table
 * event so an attached JTable repaints. The list is kept by reference, so anyone holding it
 * through getItems or the constructor shares the same contents.
 */
package vista.productos.compra;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.producto.ProductoPaquete;

public final class CartTableModel extends AbstractTableModel {

	private String columnNames[] = { AppStrings.PRODUCT_LABEL,
			AppStrings.QUANTITY_LABEL };
	protected final ArrayList<ProductoPaquete> items;

	/**
	 * The caller's list is stored itself, not copied. A null list gives zero rows, but every
	 * mutator needs a non-null list.
	 */
	public CartTableModel(ArrayList<ProductoPaquete> items) {
		this.items = items;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return items == null ? 0 : items.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// Returns null for an empty model instead of indexing into the list.
		if (getRowCount() == 0)
			return null;

		ProductoPaquete pp = items.get(rowIndex);

		switch (columnIndex) {
		case 0:
			return pp.getProducto().getDescripcion();
		case 1:
			return pp.getCantidad();
		default:
			return "";
		}
	}

	/**
	 * The value must be a String for column 0 and an Integer for column 1, matching
	 * getColumnClass; any other type throws ClassCastException.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ProductoPaquete pp = items.get(rowIndex);

		switch (columnIndex) {
		case 0:
			pp.getProducto().setDescripcion((String) value);
			break;
		case 1:
			pp.setCantidad(((Integer) value).intValue());
			break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		if (column == 1)
			return Integer.class;
		return String.class;
	}

	public void addItem(ProductoPaquete pp) {
		items.add(pp);
		fireTableDataChanged();
	}

	/**
	 * clear() fires its own event first, so listeners see two changes: an empty table, then the
	 * new rows.
	 */
	public void setItems(ArrayList<ProductoPaquete> replacement) {
		clear();
		items.addAll(replacement);
		fireTableDataChanged();
	}

	/**
	 * Matches through equals; if no element is equal, nothing changes and no event fires.
	 */
	public void updateItem(ProductoPaquete pp) {
		int index = items.indexOf(pp);
		if (index != -1) {
			items.set(index, pp);
			fireTableRowsUpdated(index, index);
		}
	}
	
	/**
	 * Exact, case-sensitive comparison; the first matching row wins, and -1 means no match.
	 */
	public int indexOfBarcode(String barcode) {
		for (int i = 0; i < getRowCount(); ++i) {
			String code = items.get(i).getProducto().getCodigoBarras();
			
			if (code.equals(barcode)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * The id must be present, because with no match items.remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	final void removeItem(int productoId) {
		int rowIndex = -1;
		
		for (int i = 0; i < getRowCount(); ++i) {
			if (items.get(i).getIdProductoProducto() == productoId) {
				rowIndex = i;
				break;
			}
		}

		items.remove(rowIndex);

		fireTableDataChanged();
	}

	public void clear() {
		items.clear();
		fireTableDataChanged();
	}

	public ArrayList<ProductoPaquete> getItems() {
		return items;
	}

	final boolean containsBarcode(String barcode) {
		return items.stream().anyMatch(pp -> pp.getProducto().getCodigoBarras().equals(barcode));
	}
}
