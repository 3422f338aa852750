/*
 * Serves the discount report rows to a Swing table. Each raw String[] row is mapped onto display
 * columns, with the product id left out, and columns 4–6 are parsed into Float. The row list
 * passed to the constructor is kept and later refilled in place by setRows. Rows are looked up and
 * removed by product code.
 */
package vista.reportes.descuentos;

import api.AppStrings;
import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de tabla para el reporte de descuentos por producto.
 * Columnas: CÓDIGO, MARCA, TIPO, PRODUCTO, CANTIDAD VENDIDA, $ DESC, % DESC y VENDIDO (solo si !AppUtils.basicMode).
 *
 * Estructura de cada fila en rows (String[]):
 *   [0] idProducto
 *   [1] codigoProducto
 *   [2] marcaProducto
 *   [3] tipoProducto
 *   [4] nombreProducto
 *   [5] cantidadVendida
 *   [6] $ descuento
 *   [7] % descuento
 *   [8] fecha de venta
 */
public final class SalesDiscountTableModel extends AbstractTableModel {

    /**
     * Public so the panel can pass the headers to the export. The seventh column, "VENDIDO", is
     * added only outside basic mode, so getColumnCount depends on that flag at construction time.
     */
    public final List<String> columnNames = new ArrayList<>();
    protected final ArrayList<String[]> rows;

    public SalesDiscountTableModel(ArrayList<String[]> l) {
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.BRAND_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add(AppStrings.PRODUCT_LABEL);
        columnNames.add("CANTIDAD VENDIDA");
        columnNames.add("$ DESC");
        columnNames.add("% DESC");
        this.rows = l;
        if(!AppUtils.basicMode)columnNames.add("VENDIDO");
    }
    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }
    @Override
    public final int getRowCount() {
        if(rows == null) return 0;
        else return rows.size();
    }
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // With no rows, every cell reads as null.
        if (getRowCount() == 0) {
            return null;
        }
        else{
            // Display column n reads raw index n + 1, because raw index 0 holds the product id.
            // Numeric columns are parsed again on every call.
            Object[] dataRow = rows.get(rowIndex);
            switch (columnIndex){
                case 0 -> {
                    return dataRow[1]; //codigo
                }
                case 1 -> {
                    return dataRow[2]; //marca
                }
                case 2 -> {
                    return dataRow[3]; //tipo
                }
                case 3 -> {
                    return dataRow[4]; //producto
                }
                case 4 -> {
                    return Float.parseFloat(dataRow[5].toString()); //cantidad
                }
                case 5 -> {
                    return Float.parseFloat(dataRow[6].toString()); //$ desc
                }
                case 6 -> {
                    return Float.parseFloat(dataRow[7].toString()); // % desc
                }
                case 7 -> {
                    // A missing sale date shows as an empty string instead of null.
                    if(dataRow[8]!=null){
                        return dataRow[8].toString(); //vendido
                    }
                    return "";
                }
            }
        }
        return null;
    }
    @Override
    public final String getColumnName(int column){
        return columnNames.get(column);
    }
    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        // Declaring Float for columns 4–6 makes the row sorter order them numerically instead of
        // as text.
        if(columnIndex==4 || columnIndex==5 || columnIndex==6){
            return Float.class;
        }
        else{
            return String.class;
        }
    }
    public final Object[] getRowByCode(String code) {
        // A code that is not present gives index -1, so rows.get throws. Callers must be ready for
        // that failure.
        return rows.get(indexOfCode(code));
    }
    private int indexOfCode(String code) {
        for (int i = 0; i < getRowCount(); i++) {
            // Linear scan over raw index 1. When codes repeat, the first match wins.
            if (rows.get(i)[1].equals(code)) {
                return i;
            }
        }
        return -1;
    }
    public final void setRows(ArrayList<String[]> l){
        // Clears and refills the same list object instead of replacing it. A single data-changed
        // event then refreshes the whole table.
        rows.clear();
        rows.addAll(l);
        fireTableDataChanged();
    }
    final void clear() {
        // No event is fired when the list is already empty.
        if(!rows.isEmpty()){
            rows.clear();
            fireTableDataChanged();
        }
    }
    final void removeRow(String code) {
        int index = indexOfCode(code);
        // An unknown code leaves the rows and the table untouched.
        if(index >= 0){
            rows.remove(index);
            fireTableDataChanged();
        }
    }
}
