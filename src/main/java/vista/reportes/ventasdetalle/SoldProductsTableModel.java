/*
 * Exposes a list of String[] rows to a JTable, where visible column c shows field c + 1 of a row.
 * Field 0, the product id, is left for the panel to read directly. Columns 4 to 6 are parsed to
 * Float when read, and the VENDIDO column exists only outside restricted mode. The model holds the
 * list passed to its constructor, not a copy, and replaceRows, clearRows and removeByBarcode
 * change that list in place. The totals are recomputed from every row each time they are asked
 * for.
 */
package vista.reportes.ventasdetalle;

import api.AppStrings;
import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class SoldProductsTableModel extends AbstractTableModel {

    private List<String> columnNames = new ArrayList<>( 7);
    private ArrayList<String[]> rows;

    public SoldProductsTableModel(ArrayList<String[]> data) {
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.BRAND_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add(AppStrings.PRODUCT_LABEL);
        columnNames.add("CANTIDAD VENDIDA");
        columnNames.add("IMPORTE");
        columnNames.add("GANANCIA");

        this.rows = data;
        if(!AppUtils.restrictedMode){            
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
    
    
    
    /**
     * Fields 5 to 7 must hold text that parses as a number, or reading columns 4 to 6 throws. A
     * null field 8 reads as an empty string.
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (getRowCount() == 0) {
            return null;
        }
        Object[] row = rows.get(rowIndex);
        // las columnas visibles empiezan en el indice 1 de la fila
        switch (columnIndex) {
            case 0:
                return row[1];
            case 1:
                return row[2];
            case 2:
                return row[3];
            case 3:
                return row[4];
            case 4:
                return Float.parseFloat(row[5].toString());
            case 5:
                return Float.parseFloat(row[6].toString());
            case 6:
                return Float.parseFloat(row[7].toString());
            case 7:
                if (row[8] != null) {
                    return row[8].toString();
                }
                return "";
            default:
                return null;
        }        
    }

    /**
     * Writes the value's text to field column + 1 (column 3 writes field 4), keeps null as null
     * and redraws that row. AbstractTableModel makes no cell editable, so only direct calls reach
     * this method.
     */
    @Override
    public final void setValueAt(Object value, int row, int column) {
        Object[] rowToUpdate = rows.get(row);
        switch (column) {
            case 0:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 1:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 2:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 3:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 4:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 5:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 6:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
            case 7:
                rowToUpdate[column + 1] = value == null ? null : value.toString();
                break;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        if(columnIndex == 4){
            return Integer.class;
        }else if(columnIndex == 5 || columnIndex == 6){
            return Float.class;
        }
        return String.class;
    }

    /**
     * obtener datos de la fila con el codigo de barras dado
     */
    public final Object[] getRowByBarcode(String barcode) {
        return rows.get(indexOfCode(barcode));
    }

    /**
     * Compares with equals on field 1, so a row with a null barcode throws here.
     */
    private int indexOfCode(String barcode) {
        for (int i = 0; i < getRowCount(); i++) {
            var row = rows.get(i);
            if (row[1].equals(barcode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * actualizar la lista
     *
     * @param newRows
     */
    public final void replaceRows(ArrayList<String[]> newRows) {
        //actualizara datos actuales
        rows.clear();
        rows.addAll(newRows);
        fireTableDataChanged();
    }

    /**
     * Fires an event only when there were rows to remove.
     */
    final void clearRows() {
        if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
        }
    }

    /**
     * Sums field 7 of every row, the value shown in column 6. An empty list gives 0.
     */
    public final float totalSold() {
        float total = 0;
        if (getRowCount() > 0) {
            for (int i = 0; i < getRowCount(); i++) {
                total += Float.parseFloat(rows.get(i)[7]);
            }
        }
        return total;
    }
    
    /**
     * Sums field 6 of every row, the value shown in column 5. An empty list gives 0.
     */
    public final float totalProfit() {
        float total = 0;
        if (getRowCount() > 0) {
            for (int i = 0; i < getRowCount(); i++) {
                total += Float.parseFloat(rows.get(i)[6]);
            }
        }
        return total;
    }

    /**
     * Removes only the first matching row; an unknown barcode changes nothing and fires no event.
     */
    final void removeByBarcode(String tBarcode) {
        int index;
        if ((index = indexOfCode(tBarcode)) >= 0) {
            rows.remove(index);
            fireTableDataChanged();
        }
    }
}
