/*
 * Table model over raw String[] rows. Table column c shows element c+1 of a row, element 0 stays
 * hidden, and column 6 is parsed to a Float for display. setRows and clearRows replace the content
 * and notify the table, and findRow returns a whole raw row by the barcode in element 1.
 */
package vista.reportes.ventas.historial;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class SalesTableModel extends AbstractTableModel {

    private String[] columnNames = new String[]{"CÓDIGO DE BARRAS", "#VENTA", "USUARIO", AppStrings.PRODUCT_LABEL, AppStrings.QUANTITY_LABEL, AppStrings.PRESENTATION_LABEL, "DEVUELTO", "FECHA"};
    /**
     * Stays null only after the no-argument constructor; getRowCount treats null as empty, but
     * setRows needs a list here.
     */
    private ArrayList<String[]> rows = null;

    public SalesTableModel() {
    }

    public SalesTableModel(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        if (rows == null) {
            return 0;
        } else {
            return rows.size();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Returns null for any cell while there are no rows.
        if (getRowCount() == 0) {
            return null;
        }

        Object[] newRow = rows.get(row);
        switch (col) {
            case 0:
                return newRow[1];
            case 1:
                return newRow[2];
            case 2:
                return newRow[3];
            case 3:
                return newRow[4];
            case 4:
                return newRow[5];
            case 5:
                return newRow[6];
            case 6:
                // Element 7 is parsed, so "12.50" gives 12.5f, and text that is not a number
                // throws NumberFormatException.
                return Float.parseFloat(newRow[7].toString());
            case 7:
                return newRow[8];
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        Object[] newRow = rows.get(row);
        // Stores the text at element col+1, the slot getValueAt reads, so a value set in column 6
        // must be numeric text to display again. Null stays null. Other columns are ignored,
        // although listeners are still notified.
        String text = value == null ? null : value.toString();
        switch (col) {
            case 0:
                newRow[col + 1] = text;
                break;
            case 1:
                newRow[col + 1] = text;
                break;
            case 2:
                newRow[col + 1] = text;
                break;
            case 3:
                newRow[col + 1] = text;
                break;
            case 4:
                newRow[col + 1] = text;
                break;
            case 5:
                newRow[col + 1] = text;
                break;
            case 6:
                newRow[col + 1] = text;
                break;
            case 7:
                newRow[col + 1] = text;
                break;
            default:
                break;
        }

        fireTableRowsUpdated(row, row);
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class getColumnClass(int col) {
        if (col == 6) {
            return Integer.class;
        } else {
            return String.class;
        }
    }

    public Object[] findRow(String barcodeOrElement) {
        // If no row matches, index stays -1 and null is returned.
        int index = -1;

        for (int i = 0; i < getRowCount(); i++) {
            // Compares element 1, the barcode shown in column 0, and stops at the first match.
            if (rows.get(i)[1].equals(barcodeOrElement)) {
                index = i;
                break;
            }
        }

        return index < 0 ? null : rows.get(index);
    }

    public void setRows(ArrayList<String[]> rows) {
        // The held list is cleared before copying, so passing the very list the model holds leaves
        // it empty.
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    public void clearRows() {
        // Fires a change only when rows existed; a null list counts as empty here.
        if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
        }
    }
}
