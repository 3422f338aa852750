/*
 * Renders numeric cells of a movement table through a formatted-number renderer. Unless
 * AppUtils.disableCellColors is set, it colours the background by the sign of that row's movement
 * quantity. The table model must be a MovementTableModel, because the renderer casts to it to
 * fetch the HistorialProducto behind each row.
 */
package vista.inventario;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.producto.HistorialProducto;

public final class ColorExistenciaRenderer extends DefaultTableCellRenderer {

	private FormattedNumberField delegate;

	public ColorExistenciaRenderer() {
		this.delegate = FormattedNumberField.newNumberField();
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int rowIndex, int columnIndex) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

		// The delegate's component is the one coloured and returned for painting.
		Component component = this.delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex,
				columnIndex);

		if (value != null && !AppUtils.disableCellColors) {
			MovementTableModel model = (MovementTableModel) table.getModel();
			// The view row is mapped to the model row so that sorting or filtering cannot pick the
			// wrong movement.
			HistorialProducto historial = model.getMovement(table.convertRowIndexToModel(rowIndex));
			if (historial != null) {
				float cantidad = historial.getCantidad();
				// Zero counts as a decrease: 0 and negative quantities are shown red, and anything
				// above 0 green.
				if (cantidad <= 0.0f) {
					component.setBackground(Color.RED);
				} else {
					component.setBackground(Color.GREEN);
				}
				// Text is set to black whenever a background colour has been applied.
				component.setForeground(Color.BLACK);
			}
		}
		return component;
	}
}
