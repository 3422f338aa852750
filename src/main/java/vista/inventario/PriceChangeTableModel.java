/*
 * Presents a list of PriceHistory records as a 14-column read-only Swing table. Box and user IDs
 * are resolved to display names through BoxCache and UserCache, and the price difference and
 * percentage change are computed on the fly from the old and new prices. The model keeps the list
 * it was built with and refills that same list in replaceRows(), so the caller's list is changed
 * too.
 */
package vista.inventario;

import api.AppStrings;
import api.AppUtils;

import app.cache.BoxCache;
import app.cache.UserCache;

import modelo.producto.PriceHistory;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for Price Change History.
 */
public final class PriceChangeTableModel extends AbstractTableModel {
	/**
	 * The order of these headers must match the case numbers in getValueAt and getColumnClass.
	 */
	private String[] columnNames = { "ID", "# CAJA", "# USUARIO", "TIPO", AppStrings.PRESENTATION_LABEL, "PRECIO/ANTERIOR", "PRECIO/NUEVO", "DIFERENCIA", "VARIACIÓN (%)", "UTILIDAD ANT.", "UTILIDAD NVA.", "MOVIMIENTO", "COMENTARIO", "FECHA" };
	private final ArrayList<PriceHistory> rows;

	public PriceChangeTableModel(ArrayList<PriceHistory> rows) {
		this.rows = rows;
	}

	@Override
	public final int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public final int getRowCount() {
		// A null list is treated as an empty table.
		if (rows == null) {
			return 0;
		} else {
			return rows.size();
		}
	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		// Rows beyond the list, and any column outside 0..13, yield null.
		if (getRowCount() != 0 && rowIndex < this.rows.size()) {
			PriceHistory row = this.rows.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return row.getId();
				case 1:
					int id = row.getIdCaja();
					// An ID of 0 shows "0 : SIN CAJA", and a negative ID, such as -3, shows "-3 :
					// CAJA -3" without a cache lookup. A positive ID uses the cached box name, or
					// "CAJA n" when that name is blank.
					if (id <= 0) {
						if (id == 0) {
							return "0 : SIN CAJA";
						} else {
							return id + " : CAJA " + id;
						}
					} else {
						String name = BoxCache.getBox(id).getName();
						return id + " : " + (name != null && !name.isEmpty() ? name : "CAJA " + id);
					}
				case 2:
					int uid = row.getIdEmpleado();
					// This uses the same scheme as the box column: 0 means the system, a negative
					// ID is echoed, and a positive ID is resolved through UserCache with "USUARIO
					// n" as the fallback.
					if (uid <= 0) {
						if (uid == 0) {
							return "0 : SISTEMA";
						} else {
							return uid + " : USUARIO " + uid;
						}
					} else {
						String uname = UserCache.getById(uid).getName();
						return uid + " : " + (uname != null && !uname.isEmpty() ? uname : "USUARIO " + uid);
					}
				case 3:
					return row.getTipoPrecio();
				case 4:
					return row.getPresentacion();
				case 5:
					return row.getPrecioAnterior();
				case 6:
					return row.getPrecioNuevo();
				case 7:
					float diff = row.getPrecioNuevo() - row.getPrecioAnterior();
					// The "+" is added only for zero or positive differences.
					return (diff >= 0 ? "+" : "") + AppUtils.formatPrice(diff);
				case 8:
					// For example, 10 to 12.5 gives (2.5 / 10) * 100 = "+25.00%". When the old
					// price is zero or negative, the result is "+100.00%" if the new price is
					// positive and "0.00%" otherwise, which avoids dividing by zero.
					if (row.getPrecioAnterior() > 0) {
						float pct = ((row.getPrecioNuevo() - row.getPrecioAnterior()) / row.getPrecioAnterior()) * 100f;
						return (pct >= 0 ? "+" : "") + String.format("%.2f%%", pct);
					}
					return row.getPrecioNuevo() > 0 ? "+100.00%" : "0.00%";
				case 9:
					return String.format("%.2f%%", row.getUtilidadAnterior());
				case 10:
					return String.format("%.2f%%", row.getUtilidadNueva());
				case 11:
					return row.getMovimiento();
				case 12:
					return row.getComentario();
				case 13:
					return row.getFecha();
				default:
					break;
			}
		}

		return null;
	}

	@Override
	public final String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public final Class<?> getColumnClass(int columnIndex) {
		// Only the two raw price columns report Float; every other column, including out-of-range
		// indexes, reports String, because the computed columns are already formatted text.
		switch (columnIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				return String.class;
			case 4:
				return String.class;
			case 5:
			case 6:
				return Float.class;
			case 7:
				return String.class;
			case 8:
				return String.class;
			case 9:
				return String.class;
			case 10:
				return String.class;
			case 11:
				return String.class;
			case 12:
				return String.class;
			case 13:
				return String.class;
			default:
				break;
		}
		return String.class;
	}

	/**
	 * The list is cleared in place and refilled, with a change event fired after the clear and
	 * again after the fill. A null argument simply leaves the table empty.
	 */
	public final void replaceRows(ArrayList<PriceHistory> list) {
		if (this.getRowCount() > 0) {
			this.rows.clear();
			this.fireTableDataChanged();
		}

		if (list != null) {
			this.rows.addAll(list);
		}

		this.fireTableDataChanged();
	}

	public final PriceHistory getRow(int rowIndex) {
		// Indexes outside the list return null instead of throwing.
		return rowIndex < 0 || rowIndex >= this.rows.size() ? null : this.rows.get(rowIndex);
	}
}
