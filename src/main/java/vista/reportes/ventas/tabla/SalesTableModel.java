/*
 * Presents a list of raw String arrays as seven table columns, plus VENDIDO outside simple mode.
 * Table column c reads array element c + 1, and element 0 is never shown. Numeric columns are
 * parsed to Float on each read. The barcode in element 1 is the key for lookup and removal, and
 * the first match wins. The list given to the constructor is kept and changed in place by setRows,
 * clearRows and removeByCode.
 */
package vista.reportes.ventas.tabla;

import api.AppStrings;
import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class SalesTableModel extends AbstractTableModel 
{
    /**
     * Seven names, or eight outside simple mode; the count must stay in step with the cases
     * getValueAt serves.
     */
    public final List<String> columnNames = new ArrayList<>(7);
    public final ArrayList<String[]> rows;

    public SalesTableModel(ArrayList<String[]> s) 
    {
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.BRAND_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add(AppStrings.PRODUCT_LABEL);
        columnNames.add("CANTIDAD VENDIDA");
        columnNames.add("IMPORTE");
        columnNames.add("GANANCIA");
        // Keeps the caller's list, so changes made through this model alter that same list.
        rows = s;
        if(!AppUtils.simpleMode){
           columnNames.add("VENDIDO");
        }
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public final int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        // With no rows, any cell reads as null.
        if(getRowCount() == 0) return null;
        Object [] rowData = rows.get(rowIndex);
        switch (columnIndex) {
            case 0: return rowData[1];//barcode
            case 1: return rowData[2];//brand
            case 2: return rowData[3];//classify
            case 3: return rowData[4];//description
            // Parsed on every read; text that is not a number throws NumberFormatException.
            case 4: return Float.parseFloat(rowData[5].toString());//cantidad
            case 5: return Float.parseFloat(rowData[6].toString());//importe
            case 6: return Float.parseFloat(rowData[7].toString());//profit
            // A null sale date shows as an empty string.
            case 7: return rowData[8]!= null ? rowData[8].toString():"";
        }
        return null;
    }
    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        Object rowData[] =  rows.get(rowIndex);
        // Storing a value that is not a String into a String[] would throw ArrayStoreException.
        value = value == null ? null : value.toString(); // rows are String arrays
        // Each column c writes element c + 1, matching the mapping in getValueAt.
        switch (columnIndex) {
            case 0:
                rowData[columnIndex + 1] = value;
                break;
            case 1:
                rowData[columnIndex + 1] = value;
                break;
            case 2:
                rowData[columnIndex + 1] = value;
                break;
            case 3:
                rowData[columnIndex + 1] = value;
                break;
            case 4:
                rowData[columnIndex + 1] = value;
                break;
            case 5:
                rowData[columnIndex + 1] = value;
                break;
            case 6:
                rowData[columnIndex + 1] = value;
                break;
            case 7:
                rowData[columnIndex + 1] = value;
                break;
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public final Class getColumnClass(int col) {
        // These classes drive the table's default renderers and the sorter's comparisons; all
        // other columns report String and use the panel's String renderer.
        if (col == 4) {
            return Integer.class;
        } else if(col==5 || col==6){
            return Float.class;
        }
        return String.class;
    }
    public final Object [] getRowByCode(String barcode){
        return rows.get(indexOfCode(barcode));
    }
    /**
     * Linear scan by barcode that returns -1 when absent; getRowByCode passes -1 straight to get,
     * which then throws.
     */
    private int indexOfCode(String barcode){
        for (int i = 0; i < getRowCount(); i++) {
            if (rows.get(i)[1].equals(barcode)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Clears and then refills the list, so source must not be this model's own list, or both would
     * end up empty.
     */
    public final void setRows(ArrayList<String[]> source) {
        rows.clear();
        rows.addAll(source);
        this.fireTableDataChanged();
    }

    public final void clearRows()
    {
        // Fires a change event only when there were rows to remove.
        if (getRowCount() > 0) {
            rows.clear();
            this.fireTableDataChanged();
        }
    }
    
    public final void removeByCode(String barcode)
    {
        int index = indexOfCode(barcode);
        // An unknown barcode leaves the rows unchanged and fires no event.
        if (index >= 0) {
            rows.remove(index);
            fireTableDataChanged();
        }
    }
}
