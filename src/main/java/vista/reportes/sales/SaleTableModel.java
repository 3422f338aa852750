/*
 * Table model over String arrays that parses its numeric columns when a cell is read, so sorting
 * compares numbers rather than text. getColumnClass and getValueAt use the same column sets (0 as
 * Integer; 3, 4, 6 and 7 as Float), and the two have to stay in step.
 */
package vista.reportes.sales;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of DETALLE_VENTAS: 0 sale id, 1 date, 2 customer, 3 sale price, 4 quantity,
 * 5 presentation, 6 amount, 7 profit.
 */
@SuppressWarnings("serial")
final class SaleTableModel extends AbstractTableModel {

    private final String[] columnNames = {"# VENTA", "FECHA", AppStrings.CUSTOMER_LABEL, AppStrings.SALE_PRICE_LABEL, AppStrings.QUANTITY_LABEL, AppStrings.PRESENTATION_LABEL, "IMPORTE", "GANANCIA"};
    /**
     * This is the list passed to the constructor; setRows clears and refills that same list, so
     * the caller's list changes too.
     */
    final ArrayList<String[]> rows;

    SaleTableModel(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        String[] r = rows.get(row);
        switch (col) {
            case 0:
                // A non-numeric id or amount throws NumberFormatException when the table reads
                // that cell.
                return Integer.parseInt(r[0]);
            case 3:
            case 4:
            case 6:
            case 7:
                return Float.parseFloat(r[col]);
            default:
                return r[col];
        }
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        if (col == 0) {
            return Integer.class;
        }
        return (col == 3 || col == 4 || col == 6 || col == 7) ? Float.class : String.class;
    }

    /**
     * Empties the held list and then copies source into it; if source is the held list itself,
     * clear empties both and the table ends up with no rows.
     */
    void setRows(ArrayList<String[]> source) {
        rows.clear();
        rows.addAll(source);
        fireTableDataChanged();
    }
}
