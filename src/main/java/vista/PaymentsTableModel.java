package vista;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Tabla  : Muestra los pagos realizados a una compra o venta.
 * Tipo   : Modelo de tabla que toma las filas de un ArrayList de arreglos de
 * cadenas.
 */
public final class PaymentsTableModel extends AbstractTableModel{
    /** Etiquetas de columna. */
    private String[] columnNames = {AppStrings.ID_LABEL,
                                    "FECHA",
                                    "MONTO ABONADO",
                                    AppStrings.RECEIPT_LABEL,
                                    "COMENTARIO"};
    /**
     * setRows clears and refills this list in place, so it must be a non-null list from the
     * constructor. Each array holds id, date, amount, receipt and comment, in column order.
     */
    private ArrayList<String[]> rows;

    /**
     * Inicializa el modelo sin datos.
     */
    public PaymentsTableModel() {
        this.rows = new ArrayList<String[]>();
    }
    
    /**
     * Inicializa el modelo con datos.
     * 
     * @param vec El ArrayList con los pagos.
     */
    public PaymentsTableModel(ArrayList<String[]> vec) {
        this.rows = vec;
    }

    /** @return El número de columnas en el modelo.
     * @see #getRowCount
     */
    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    /** @return El número de filas en el modelo. Si el valor de las filas es
     * null,devolvemos 0.
     * @see #getColumnCount
     */
    @Override
    public final int getRowCount() {
        if(rows == null) return 0;
        return rows.size();
    }
    /** @return El valor del objeto a partir de la fila y columna. Si el ArrayList
     * está vacío entonces devolvemos null.
     */
    @Override
    public final Object getValueAt(int row, int column) {
        // Only an empty model is guarded; a row index out of range still throws.
        if(getRowCount() == 0) return null;
        Object[] arr = rows.get(row);
        switch(column) {
            case 0: return arr[0];//IdPago
            case 1: return arr[1];//Fecha
            // The amount is kept as text and parsed on every read, so "12.50" gives 12.5f.
            // Non-numeric text throws NumberFormatException.
            case 2: return Float.parseFloat(arr[2].toString());//Monto Abonado
            case 3: return arr[3];//Comprobante
            case 4: return arr[4].toString();//Comentario
            default: return null;
        }
    }

    /**
     * Establece el valor del objeto en un array de cadena por fila y columna.
     */
    @Override
    public final void setValueAt(Object aValue, int row, int column) {
        Object[] rowData = rows.get(row);
        switch(column) {
            case 0: rowData[column] = aValue; break;
            case 1: rowData[column] = aValue; break;
            case 2: rowData[column] = Float.parseFloat(aValue.toString()); break;
            case 3: rowData[column] = aValue; break;
            case 4: rowData[column] = aValue; break;
            default: break;
        }
        fireTableRowsUpdated(row, row);
    }

    /**
     * Devuelve el nombre de la columna.
     */
    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * JTable utiliza este método para determinar el tipo de dato de cada
     * columna.
     */
    @Override
    public final Class getColumnClass(int column) {
        if(column == 0) return Integer.class;// IdPago
        if(column == 2) return Float.class;// Monto Abonado
        return String.class;
    }

    public final void setRows(ArrayList<String[]> rows) {
        // The argument must be a different list from the one held, because clearing it first would
        // also empty the argument.
        this.rows.clear();
        this.rows.addAll(rows);
        // A full data change makes the table rebuild its rows and sorting.
        fireTableDataChanged();
    }
}
