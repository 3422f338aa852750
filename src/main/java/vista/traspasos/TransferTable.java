/*
 * Line table that colours each unselected row by its line state: red for RECHAZADO, yellow for
 * APLICADO_PARCIAL, green for APLICADO, and the table background otherwise. The view row is
 * converted to a model row before the line is read from the panel's model, so a filtered view
 * still colours the right line.
 */
package vista.traspasos;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import modelo.traspaso.DetalleTraspaso;

final class TransferTable extends JTable {
	private TransferTablePanel panel;

	TransferTable(TransferTablePanel panel, TransferLinesModel model) {
		super(model);
		this.panel = panel;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		int modelRow = convertRowIndexToModel(row);
		DetalleTraspaso line = panel.model.getLine(modelRow);
		if (isRowSelected(row)) {
			c.setBackground(getSelectionBackground());
		} else if ("RECHAZADO".equalsIgnoreCase(line.getEstado())) {
			c.setBackground(new Color(255, 210, 210));
		} else if ("APLICADO_PARCIAL".equalsIgnoreCase(line.getEstado())) {
			c.setBackground(new Color(255, 245, 190));
		} else if ("APLICADO".equalsIgnoreCase(line.getEstado())) {
			c.setBackground(new Color(210, 240, 210));
		} else {
			c.setBackground(getBackground());
		}
		return c;
	}
}
