/*
 * Holds report rows as string arrays of user, total and earnings. The two amounts reach the table
 * as Float values parsed on each read. The panel replaces or empties the row list and reads the
 * column sums for its footer.
 */
package vista.reportes.ganancias;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class GananciaTableModel extends AbstractTableModel {

    private String columnas[] = {"USUARIO", AppStrings.TOTAL_LABEL, "GANANCIA"};
    private ArrayList<String[]> filas = new ArrayList<>();

    public GananciaTableModel() {
    }
    
    public GananciaTableModel(ArrayList<String[]> filas) {
        // The given list is kept by reference, so later changes made to it by the caller reach the
        // model without any table event.
        this.filas = filas;
    }

    @Override
    public final int getColumnCount() {
        return columnas.length;
    }

    @Override
    public final int getRowCount() {
        if (filas == null) return 0;
        return filas.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (getRowCount() == 0) {
            return null;
        }
        Object fila[] = filas.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return fila[0];
            case 1:
                // Parsing here, together with the Float column class, lets a sorter order the
                // amounts by number rather than as text.
                return Float.parseFloat(fila[1].toString());
            case 2:
                return Float.parseFloat(fila[2].toString());
            default:
                return null;
        }

    }

    @Override
    public final void setValueAt(Object dato, int rowIndex, int columnIndex) {
        // AbstractTableModel's default isCellEditable returns false, so the table never edits
        // cells through this method. Any other caller must pass a Float for columns 1 and 2.
        Object fila[] = filas.get(rowIndex);
        switch (columnIndex) {
            case 0:
                fila[columnIndex] = dato;
                break;
            case 1:
                fila[columnIndex] = ((Float)dato).toString();
                break;
            case 2:
                fila[columnIndex] = ((Float)dato).toString();
                break;
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public final String getColumnName(int column) {
        return columnas[column];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        switch(columnIndex){
            case 1: case 2:
                return Float.class;
            default:
                return String.class;
        }
    }
    
    public final void reemplazarFilas(ArrayList<String[]> filas){
        // Rows are copied into the existing list instead of swapping the reference, and a single
        // data-changed event makes the table redraw everything.
        this.filas.clear();
        this.filas.addAll(filas);
        fireTableDataChanged();
    }
    
    final float sumarGanancia(){
        // An empty list sums to 0f, and each call parses every row's earnings string again.
        return filas.stream().map(fila-> Float.parseFloat(fila[2]))
                .reduce(0f, (total,valor)-> total + valor);
    }
    
    final float sumarTotal(){
        return filas.stream().map(fila-> Float.parseFloat(fila[1]))
                .reduce(0f, (total, valor)-> total + valor);
    }

    final void limpiar() {
        // No event is fired when the list is already empty.
        if (getRowCount() > 0){
            filas.clear();
            fireTableDataChanged();
        }
    }
}
