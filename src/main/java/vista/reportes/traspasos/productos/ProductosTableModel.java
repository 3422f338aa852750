/*
 * Read-only table model over a list of string arrays, one per row; each array needs at least seven
 * entries, one for each column. Numeric columns are parsed on every read, so their types match
 * getColumnClass and sorting is numeric. The model keeps and changes the very list passed to its
 * constructor.
 */
package vista.reportes.traspasos.productos;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class ProductosTableModel extends AbstractTableModel {

    private final ArrayList<String[]> filas;
    private final String columnas[]={"# PRODUCTO",AppStrings.CODE_LABEL,AppStrings.PRODUCT_LABEL,"PRESENTACION","# PIEZAS","TRASPASOS","ULTIMO TRASPASO"};

    public ProductosTableModel(ArrayList<String[]> filas) {
        this.filas=filas;
    }

    @Override
    public int getColumnCount() {
        return columnas.length;
    }

    @Override
    public int getRowCount() {
        if(filas==null)return 0;
        return filas.size();
    }

    @Override
    public Object getValueAt(int rowIndex,int columnIndex) {
        // Returns null when the model is empty instead of indexing the list.
        if(getRowCount()==0)return null;
        String []fila=filas.get(rowIndex);
        return switch (columnIndex) {
            // Example: a stored '12' in column 5 becomes Integer 12, so it sorts after 9, not
            // before it as text would.
            case 0, 5 -> Integer.parseInt(fila[columnIndex].toString());
            case 4 -> Float.parseFloat(fila[columnIndex].toString());
            // Null text in the other columns displays as an empty string.
            default -> (fila[columnIndex]==null)?"":fila[columnIndex].toString();
        };
    }

    @Override
    public String getColumnName(int column) {
        return columnas[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0 || columnIndex == 5) {
            return Integer.class;
        } else if (columnIndex == 4) {
            return Float.class;
        } else {
            return String.class;
        }
    }

    public void reemplazarFilas(ArrayList<String[]> datos){
        // vaciar fires only when rows existed, and this method fires again after refilling, so
        // listeners always see the new rows; a null list leaves the model empty.
        vaciar();
        if(datos!=null)filas.addAll(datos);
        fireTableDataChanged();
    }

    public void vaciar(){
        if(getRowCount()>0){
            filas.clear();
            fireTableDataChanged();
        }
    }
}
