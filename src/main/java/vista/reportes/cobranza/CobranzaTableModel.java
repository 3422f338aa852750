/*
 * Holds cobranza rows as string arrays of client, total, pending and paid amount, and serves them
 * to a table. Numeric columns are parsed to Float on every read and reported as Float class, so a
 * sorter orders them by value and the currency renderers receive numbers. The row list is shared
 * with whoever passed it in. It is cleared and refilled in place, with a data-changed event after
 * each change.
 */
package vista.reportes.cobranza;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class CobranzaTableModel extends AbstractTableModel {

    private String[] columnNames = {"CLIENTE", AppStrings.TOTAL_LABEL, AppStrings.PENDING_LABEL, "MONTO PAGADO"};
    private ArrayList<String[]> rows;

    public CobranzaTableModel() {
        super();
        this.rows = null;
    }

    public CobranzaTableModel(ArrayList<String[]> rows) {
        super();
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        // A null list, as left by the no-argument constructor, counts as zero rows.
        return (rows == null) ? 0 : rows.size();
    }

    @Override
    public final Object getValueAt(int row, int column) {
        if (getRowCount() == 0) {
            return null;
        }
        Object[] sale = this.rows.get(row);
        switch (column) {
            case 0:
                return sale[0];
            case 1:
                // The value is parsed on each read, so "1250.50" gives 1250.5f, while non-numeric
                // text throws NumberFormatException while the table paints.
                return Float.parseFloat(sale[1].toString());
            case 2:
                return Float.parseFloat(sale[2].toString());
            case 3:
                return Float.parseFloat(sale[3].toString());
            default:
                return null;
        }
    }

    @Override
    public final void setValueAt(Object value, int row, int column) {
        Object[] sale = this.rows.get(row);
        switch (column) {
            case 0:
                sale[column] = value;
                break;
            case 1:
                sale[column] = ((Float) value).floatValue();
                break;
            case 2:
                sale[column] = ((Float) value).floatValue();
                break;
            case 3:
                sale[column] = ((Float) value).floatValue();
                break;
        }
        fireTableCellUpdated(row, column);
    }

    @Override
    public final String getColumnName(int col) {
        return this.columnNames[col];
    }

    @Override
    public final Class getColumnClass(int col) {
        switch (col) {
            case 1:
            case 2:
            case 3:
                return Float.class;
            default:
                return String.class;
        }
    }

    public final void replaceRows(ArrayList<String[]> rows) {
        // The list is cleared before copying, so passing the list the model already holds leaves
        // it empty.
        this.rows.clear();
        this.rows.addAll(rows);
        this.fireTableDataChanged();
    }

    final void clear() {
        // An event fires only when something was removed, so clearing an empty model sends no
        // event.
        if (getRowCount() > 0) {
            this.rows.clear();
            this.fireTableDataChanged();
        }
    }

}
