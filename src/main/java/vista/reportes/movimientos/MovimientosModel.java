/*
 * Exposes a list of string arrays to a Swing table as eleven fixed columns. Reads convert the id
 * to Integer and the opening balance, quantity and closing balance to Float, so sorting and the
 * currency renderers get numbers. Writes store plain strings back and fire a row update. Rows are
 * replaced in place through reemplazarFilas, and limpiar empties them, so the list handed to the
 * constructor stays the backing store throughout.
 */
package vista.reportes.movimientos;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class MovimientosModel extends AbstractTableModel {

    /**
     * Header order fixes every column index used elsewhere: 0 for the id, 4, 7 and 8 for the
     * numeric columns, 5 for the movement and 9 for the comment read by the panel.
     */
    private String[] nombresColumnas = new String[]{
            AppStrings.ID_LABEL,
            "CAJA",
            "USUARIO",
            "FECHA",           
            AppStrings.OPENING_BALANCE_LABEL,
            "MOVIMIENTO",
            "DESCRIPCION",
            AppStrings.QUANTITY_LABEL,
            "SALDO FINAL",
            "COMENTARIO",
            AppStrings.RECEIPT_LABEL};

    /**
     * Each array needs at least 11 entries, because getValueAt and setValueAt index up to 10 and a
     * shorter row throws ArrayIndexOutOfBoundsException.
     */
    private ArrayList<String[]> filas; // Lista de filas (cada fila -> array de valores por columna)

    public MovimientosModel() {
        super();
        filas = new ArrayList<>();
    }

    /**
     * The given list is kept as is, not copied, so reemplazarFilas and limpiar change the caller's
     * list too.
     */
    public MovimientosModel(ArrayList<String[]> datosFilas) {
        super();
        filas = datosFilas;
    }

    public final int getColumnCount() {
        return nombresColumnas.length;
    }

    /**
     * A null list counts as zero rows rather than failing.
     */
    public final int getRowCount() {
        if (filas == null) {
            return 0;
        } else {
            return filas.size();
        }

    }

    //@returns objetos de datos que contiene la celda
    public final Object getValueAt(int fila, int columna) {
        if (getRowCount() == 0) {
            return null;
        } else {
            // The cast is allowed because a String[] is also an Object[].
            var valores = (Object[]) filas.get(fila);
            switch (columna) {
                case 0:
                    // For example "15" becomes Integer 15; non-numeric text throws
                    // NumberFormatException and a null cell throws NullPointerException on
                    // toString.
                    return Integer.parseInt(valores[0].toString());
                case 1:
                    return valores[1].toString();
                case 2:
                    return valores[2].toString();
                case 3:
                    return valores[3].toString();
                case 4:
                    // For example "1250.50" becomes 1250.5f; the returned types must agree with
                    // getColumnClass.
                    return Float.parseFloat(valores[4].toString());
                case 5:                   
                    return valores[5].toString();
                case 6:                   
                    return valores[6].toString();
                case 7:
                    return Float.parseFloat(valores[7].toString());
                case 8:
                    return Float.parseFloat(valores[8].toString());
                case 9:
                    return valores[9].toString();
                case 10:
                    return valores[10].toString();
            }
            // Any column outside 0–10 reads as null.
            return null;
        }
    }

    public final void setValueAt(Object valor, int fila, int columna) {
        var valores = (Object[]) filas.get(fila);
        // Converting to String keeps the store legal: a non-String put into a String[] through an
        // Object[] reference throws ArrayStoreException.
        valor = valor == null ? null : valor.toString(); // las filas son arreglos de String
        switch (columna) {
            case 0:
                valores[0] = valor;
                break;
            case 1:
                valores[1] = valor;
                break;
            case 2:
                valores[2] = valor;
                break;
            case 3:
                valores[3] = valor;
                break;
            case 4:
                valores[4] = valor;
                break;
            case 5:
                valores[5] = valor;
                break;
            case 6:
                valores[6] = valor;
                break;
            case 7:
                valores[7] = valor;
                break;
            case 8:
                valores[8] = valor;
                break;
            case 9:
                valores[9] = valor;
                break;
            case 10:
                valores[10] = valor;
                break;
        }
        // The row update fires even when the column matched no case.
        fireTableRowsUpdated(fila, fila);
    }

    public final String getColumnName(int col) {
        return nombresColumnas[col]; // no validar indices                
    }

    /**
     * Tipo de dato de cada columna.
     */
    public final Class getColumnClass(int col) {
        // Must match the parsing in getValueAt; reporting Float lets the default row sorter
        // compare these columns as numbers, not text.
        if (col == 0) return Integer.class; // id
        if (col == 4 || col == 7 || col == 8) return Float.class; // saldo ini, cantidad, saldo fin
        return String.class; // resto
    }

    /**
     * nuevasFilas must be a different list from the backing one, since clear() would empty both
     * before addAll.
     */
    public final void reemplazarFilas(ArrayList<String[]> nuevasFilas) {
        filas.clear();
        filas.addAll(nuevasFilas);
        fireTableDataChanged();
    }

    /**
     * Fires a change only when rows existed, so clearing an empty model causes no table refresh.
     */
    final void limpiar() {
        if (getRowCount() > 0) {
            filas.clear();
            fireTableDataChanged();
        }
    }
  
}
