/*
 * Requests table that stripes its rows and tints the status column by the transfer's state.
 * prepareRenderer maps each view row back to a model row before reading it from the owner's detail
 * model, so the colours stay on the right transfer when the table is sorted or filtered.
 */
package vista.traspasos;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

final class StatusRenderTable extends JTable {
	private RequestsPanel owner;

	StatusRenderTable(RequestsPanel owner, TransferDetailModel model) {
		super(model);
		this.owner = owner;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		int modelRow = convertRowIndexToModel(row);
		TransferDetailModel.DetailRow detailRow = owner.detailModel.getRow(modelRow);
		int modelColumn = convertColumnIndexToModel(column);
		if (isRowSelected(row)) {
			c.setBackground(getSelectionBackground());
			c.setForeground(getSelectionForeground());
		} else {
			// The stripes follow the view row, so even view rows are white and odd ones light grey
			// whatever the model order.
			c.setBackground(row % 2 == 0 ? Color.WHITE : new Color(246, 248, 250));
			c.setForeground(new Color(40, 40, 40));
			// Only model column 6 gets a status colour. The state is compared in upper case, so
			// "en espera" matches EN ESPERA. A null state becomes empty and falls to the default
			// case, which keeps the stripe colour.
			if (modelColumn == 6 && detailRow != null && detailRow.getTransfer() != null) {
				String status = detailRow.getTransfer().getEstado() == null ? ""
						: detailRow.getTransfer().getEstado().toUpperCase();
				switch (status) {
				case "EN ESPERA":
				case "SOLICITADO":
					c.setBackground(new Color(254, 245, 215));
					c.setForeground(new Color(140, 90, 10));
					break;
				case "ENVIADO":
					c.setBackground(new Color(225, 240, 255));
					c.setForeground(new Color(15, 85, 170));
					break;
				case "PREPARANDO":
					c.setBackground(new Color(235, 245, 255));
					c.setForeground(new Color(30, 95, 180));
					break;
				case "RECIBIDO":
				case "SINCRONIZADO":
					c.setBackground(new Color(220, 248, 225));
					c.setForeground(new Color(20, 110, 50));
					break;
				case "RECHAZADO":
					c.setBackground(new Color(254, 226, 226));
					c.setForeground(new Color(175, 30, 30));
					break;
				case "CANCELADO":
					c.setBackground(new Color(238, 238, 240));
					c.setForeground(new Color(110, 110, 110));
					break;
				default:
					break;
				}
			}
		}
		return c;
	}
}
