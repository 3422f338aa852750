/*
 * Table model over String arrays that shows five columns and parses every column except the
 * presentation as Float when it is read. The sixth array element is not shown in the table but is
 * summed by getTotalOther. The totals parse the whole list again on each call, so they always
 * reflect the rows after the latest setRows.
 */
package vista.reportes.sales;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of PRESENTACIONES_VENTAS: 0 quantity, 1 sale price, 2 presentation, 3 amount, 4 profit,
 * 5 pieces (quantity times the presentation size). The table shows the first five.
 */
@SuppressWarnings("serial")
final class SummaryTableModel extends AbstractTableModel {

    private final String[] columnNames = {AppStrings.QUANTITY_LABEL, AppStrings.SALE_PRICE_LABEL, AppStrings.PRESENTATION_LABEL, "IMPORTE", "GANANCIA"};
    /**
     * Same list object as the constructor argument; setRows refills it in place.
     */
    private final ArrayList<String[]> rows;

    SummaryTableModel(ArrayList<String[]> rows) {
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
        // Every column except 2 is parsed, so a blank or non-numeric string throws
        // NumberFormatException while painting or sorting.
        return col == 2 ? r[2] : Float.parseFloat(r[col]);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 2 ? String.class : Float.class;
    }

    void setRows(ArrayList<String[]> source) {
        rows.clear();
        rows.addAll(source);
        fireTableDataChanged();
    }

    /**
     * col is an index into the raw array, not a visible column, so 5 works here although the table
     * has five columns. With no rows the sum is 0, and each row needs at least col + 1 elements.
     */
    private float sum(int col) {
        float total = 0;
        for (String[] r : rows) {
            total += Float.parseFloat(r[col]);
        }
        return total;
    }

    float getTotalAmount() {
        return sum(3);
    }

    float getTotalProfit() {
        return sum(4);
    }

    /** Total de piezas vendidas. */
    float getTotalOther() {
        return sum(5);
    }
}
