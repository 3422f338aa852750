/*
 * Panel that wraps the transfer line table and keys all selection and quantity changes to model
 * rows. Callers add or replace lines, filter by text, and move or adjust the selection. A filter
 * installs a row sorter, so every method converts between view and model indexes before it touches
 * the table or the model.
 */
package vista.traspasos;

import api.AppFonts;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import modelo.traspaso.DetalleTraspaso;

public final class TransferTablePanel extends JPanel {
	public final TransferTable table;
	final TransferLinesModel model;

	public TransferTablePanel() {
		super(new BorderLayout());
		this.model = new TransferLinesModel(new ArrayList<>());
		table = new TransferTable(this, model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoCreateRowSorter(false);
		table.setFont(AppFonts.getFont());
		table.setRowHeight(27);
		table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newNumberField());
		table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newNumberField());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void addTransfer(DetalleTraspaso transferLine) {
		model.addLine(transferLine);
		// The selection is found by barcode and presentation rather than by position, so it lands
		// on the matching line wherever the model placed it.
		selectByKey(transferLine.getCodigoBarras(), transferLine.getPresentacion());
	}

	public void setTransfers(ArrayList<DetalleTraspaso> transfers) {
		model.setLines(transfers);
	}

	public void applyFilter(String text) {
		String filter = text == null ? "" : text.trim().toUpperCase();
		// An empty or blank filter removes the sorter, which shows every line in model order.
		if (filter.isEmpty()) {
			table.setRowSorter(null);
			return;
		}
		TableRowSorter<TransferLinesModel> sorter = new TableRowSorter<>(model);
		// Sorting is switched off on every column, so the sorter only filters and the lines keep
		// their model order.
		for (int column = 0; column < model.getColumnCount(); column++) {
			sorter.setSortable(column, false);
		}
		sorter.setRowFilter(new RowFilter<TransferLinesModel, Integer>() {
			@Override
			public boolean include(Entry<? extends TransferLinesModel, ? extends Integer> entry) {
				DetalleTraspaso line = entry.getModel().getLine(entry.getIdentifier());
				// Matches are case-insensitive substrings of the barcode, description or
				// presentation; e.g. filter "abc" matches the description "Xabcy". Null fields
				// never match.
				return containsText(line.getCodigoBarras(), filter) || containsText(line.getDescripcionProducto(), filter)
						|| containsText(line.getPresentacion(), filter);
			}
		});
		table.setRowSorter(sorter);
	}

	private static boolean containsText(String value, String filter) {
		return value != null && value.toUpperCase().contains(filter);
	}

	public void clearModel() {
		model.clear();
	}

	public ArrayList<DetalleTraspaso> getTransfers() {
		return model.getLines();
	}

	public boolean hasSelection() {
		return !table.getSelectionModel().isSelectionEmpty();
	}

	private int getSelectedModelRow() {
		int viewRow = table.getSelectedRow();
		if (viewRow < 0) {
			return -1;
		}
		return table.convertRowIndexToModel(viewRow);
	}

	public DetalleTraspaso getSelectedTransfer() {
		int row = getSelectedModelRow();
		if (row < 0) {
			return null;
		}
		return model.getLine(row);
	}

	public void removeSelected() {
		model.removeLine(getSelectedModelRow());
	}

	public void decrementSelected() {
		DetalleTraspaso line = getSelectedTransfer();
		if (line == null) {
			return;
		}
		// A line at 1 or less is left alone, so decrements stop at the first value not above 1;
		// e.g. 3 goes to 2, then 1, and stops, while 1.5 goes to 0.5.
		if (line.getCantidadSolicitada() > 1f) {
			adjustQuantity(line.getCodigoBarras(), line.getPresentacion(), -1f);
		}
	}

	public void adjustSelected(int delta) {
		DetalleTraspaso line = getSelectedTransfer();
		if (line == null) {
			return;
		}
		adjustQuantity(line.getCodigoBarras(), line.getPresentacion(), delta);
	}

	private void adjustQuantity(String barcode, String presentation, float delta) {
		int row = model.findLineIndex(barcode, presentation);
		if (row < 0) {
			return;
		}
		DetalleTraspaso line = model.getLine(row);
		// Lines with isEsLoteCaducidad set are not changed here, and the selection is not moved
		// for them either.
		if (line.isEsLoteCaducidad()) {
			return;
		}
		model.addQuantity(row, delta);
		selectModelRow(row);
	}

	public void selectPrevious() {
		int rows = table.getRowCount();
		// With one row or fewer, with no selection, or with the first row selected, there is
		// nothing above to move to.
		if (rows <= 1) {
			return;
		}
		int currentRow = table.getSelectedRow();
		if (currentRow > 0) {
			int viewRow = currentRow - 1;
			table.setRowSelectionInterval(viewRow, viewRow);
			scrollToRow(viewRow);
		}
	}

	public void selectNext() {
		int rows = table.getRowCount();
		if (rows == 0) {
			return;
		}
		int currentRow = table.getSelectedRow();
		// With no selection the first row is chosen; at the last row the selection stays where it
		// is.
		if (currentRow < 0) {
			table.setRowSelectionInterval(0, 0);
			scrollToRow(0);
		} else if (currentRow < rows - 1) {
			int viewRow = currentRow + 1;
			table.setRowSelectionInterval(viewRow, viewRow);
			scrollToRow(viewRow);
		}
	}

	private void scrollToRow(int row) {
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		Rectangle rect = table.getCellRect(row, 0, true);
		table.scrollRectToVisible(rect);
	}

	public void selectByKey(String barcode, String presentation) {
		int row = model.findLineIndex(barcode, presentation);
		selectModelRow(row);
	}

	public void selectRow(int row) {
		if (table.getRowCount() == 0) {
			return;
		}
		// Out-of-range view rows are clamped; e.g. with 5 visible rows, -2 selects row 0 and 9
		// selects row 4.
		if (row < 0) {
			row = 0;
		}
		if (row >= table.getRowCount()) {
			row = table.getRowCount() - 1;
		}
		table.setRowSelectionInterval(row, row);
		scrollToRow(row);
	}

	private void selectModelRow(int row) {
		if (row < 0 || row >= model.getRowCount()) {
			return;
		}
		int viewRow = table.convertRowIndexToView(row);
		// A model row hidden by the filter has no view row (-1), so nothing is selected.
		if (viewRow < 0) {
			return;
		}
		table.setRowSelectionInterval(viewRow, viewRow);
		scrollToRow(viewRow);
	}
}
