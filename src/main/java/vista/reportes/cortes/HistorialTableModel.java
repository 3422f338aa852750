/*
 * Table model for the cut history. Each row is a String[] of eleven fields, stored in the list
 * passed to the constructor, which the model clears and refills in place. Values are parsed on
 * every read: the id as Integer and the six balances as Float. This matches getColumnClass, so
 * sorting and currency rendering work on numbers rather than text.
 */
package vista.reportes.cortes;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class HistorialTableModel extends AbstractTableModel {

    /**
     * Column order is fixed and must match the indexes used by getValueAt, getColumnClass and the
     * panel's renderers.
     */
    private final String columnas[] = {
        AppStrings.ID_LABEL,
        "CAJA",
        "FECHA",
        "USUARIO",
        AppStrings.OPENING_BALANCE_LABEL,
        "SALDO ESPERADO",
        "SALDO CONTADO",
        "SALDO DIFERENCIA",
        "SALDO RETIRADO",
        "SALDO FINAL",
        "COMENTARIO"
    };

    /**
     * This is the caller's list itself, not a copy; reemplazarFilas and limpiar change it in
     * place.
     */
    private final ArrayList<String[]> filas;

    public HistorialTableModel(ArrayList<String[]> filas) {
        this.filas = filas;
    }

    @Override
    public int getColumnCount() {
        return this.columnas.length;
    }

    @Override
    public int getRowCount() {
        if (filas == null) {
            return 0;
        }
        return this.filas.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        // An empty model returns null for any cell.
        if (getRowCount() == 0) {
            return null;
        }

        Object data[] = this.filas.get(row);
        switch (col) {
            case 0:
                // Parsed on each read: "12" becomes 12 and "150.50" becomes 150.5f, while
                // non-numeric text throws NumberFormatException.
                return (Integer.parseInt(data[0].toString()));
            case 1:
                return data[1];
            case 2:
                return data[2];
            case 3:
                return data[3];
            case 4:
                return Float.parseFloat(data[4].toString());
            case 5:
                return Float.parseFloat(data[5].toString());
            case 6:
                return Float.parseFloat(data[6].toString());
            case 7:
                return Float.parseFloat(data[7].toString());
            case 8:
                return Float.parseFloat(data[8].toString());
            case 9:
                return Float.parseFloat(data[9].toString());
            case 10:
                return data[10].toString();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Stores the value as given, without parsing. isCellEditable is not overridden, so the
        // table never edits cells, and this is reached only from code.
        Object data[] = this.filas.get(row);
        switch (col) {
            case 0:
                data[0] = value;
                break;
            case 1:
                data[1] = value;
                break;
            case 2:
                data[2] = value;
                break;
            case 3:
                data[3] = value;
                break;
            case 4:
                data[4] = value;
                break;
            case 5:
                data[5] = value;
                break;
            case 6:
                data[6] = value;
                break;
            case 7:
                data[7] = value;
                break;
            case 8:
                data[8] = value;
                break;
            case 9:
                data[9] = value;
                break;
            case 10:
                data[10] = value;
                break;
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return this.columnas[col];
    }

    @Override
    public Class getColumnClass(int col) {
        // Column 0 is Integer, columns 4 to 9 are Float and the rest are String; these must stay
        // in step with getValueAt.
        switch (col) {
            case 0:
                return Integer.class;
            default:
                if (col == 6 || col == 7
                        || col == 5 || col == 9 || col == 4
                        || col == 8) {
                    return Float.class;
                }
                return String.class;
        }
    }

    /**
     * @param query El query a reemplazar en la tabla
     */
    public void reemplazarFilas(ArrayList<String[]> query) {
        // Clears and then copies into the same list object, then signals a full refresh.
        this.filas.clear();
        this.filas.addAll(query);
        this.fireTableDataChanged();
    }

    /**
     * limpia la tabla
     */
    void limpiar() {
        int rows = getRowCount();
        // Fires a change only when there were rows, so clearing an empty table does nothing.
        if (rows > 0) {
            this.filas.clear();
            this.fireTableDataChanged();
        }
    }
}
