/*
 * Shows purchase-history rows, held as string arrays, in a Swing table. Column 0 becomes an
 * Integer id and column 4 a Float total, so the cell values agree with getColumnClass. Date-time
 * text is cut to its date part when read. setRows, clear and removeById change the held list in
 * place and fire table events so attached views refresh. findById looks up a row by the id in
 * column 0 without changing anything.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de tabla para el historial de compras.
 */
public final class HistorialTableModel extends AbstractTableModel {

    /**
     * There are five headers (id, supplier, user, date, total), and their order must match the
     * array slots read in getValueAt.
     */
    private final String[] columnNames = { "#", AppStrings.SUPPLIER_LABEL, "USUARIO", "FECHA", AppStrings.TOTAL_LABEL };
    /**
     * This is the caller's list, kept by reference. setRows and clear later mutate this same list,
     * so it must be non-null for them.
     */
    private ArrayList<String[]> rows;

    /**
     * Inicializa el modelo de tabla con la lista de datos.
     *
     * @param data Lista de filas a mostrar en la tabla.
     */
    public HistorialTableModel(ArrayList<String[]> data) {
        this.rows = data;
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount() {
        // A null list reports zero rows instead of failing.
        return this.rows == null ? 0 : this.rows.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // An empty model answers null for any cell.
        if (getRowCount() == 0) {
            return null;
        }

        String[] row = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // Column 0 must hold an integer string. Turning it into an Integer makes sorting
                // numeric, so 10 comes after 9 rather than after 1.
                return Integer.parseInt(row[0]);
            case 1:
                return row[1];
            case 2:
                return row[2];
            case 3:
                String date = row[3];
                if (!date.isEmpty()) {
                    // Only the text before the first space is kept, which drops the time part of a
                    // date-time value. An empty value is returned unchanged.
                    date = date.split(" ")[0];
                }
                return date;
            case 4:
                // The total slot must hold a string that Float.parseFloat accepts.
                return Float.parseFloat(row[4]);
            case 5:
                return row[5];
            case 6:
                String dueDate = row[6];
                if (!dueDate.isEmpty()) {
                    dueDate = dueDate.split(" ")[0];
                }
                return dueDate;
            default:
                return null;
        }
    }

    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        // The value is stored in the row array slot whose index equals the column, and then
        // listeners are notified for that single cell only.
        Object[] row = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                row[0] = value;
                break;
            case 1:
                row[1] = value;
                break;
            case 2:
                row[2] = value;
                break;
            case 3:
                row[3] = value;
                break;
            case 4:
                row[4] = value;
                break;
            case 5:
                row[5] = value;
                break;
            case 6:
                row[6] = value;
                break;
        }
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return this.columnNames[columnIndex];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        // These classes match the Integer and Float objects that getValueAt returns, which lets a
        // row sorter compare ids and totals as numbers.
        if (columnIndex == 0) {
            return Integer.class;
        }
        if (columnIndex == 4) {
            return Float.class;
        }
        return String.class;
    }

    public final void setRows(ArrayList<String[]> data) {
        // Clearing and then appending into the same list replaces its contents. A null argument
        // leaves the model empty, and a full data-changed event fires either way.
        clear();
        if (data != null) {
            this.rows.addAll(data);
        }
        fireTableDataChanged();
    }

    public final void clear() {
        // An event fires only when rows were actually removed, so clearing an empty model notifies
        // nobody.
        if (getRowCount() > 0) {
            this.rows.clear();
            fireTableDataChanged();
        }
    }

    public final void removeById(int id) {
        // A linear scan parses each row's id. Only the first row with a matching id is removed,
        // followed by one data-changed event. If nothing matches, the list is left untouched.
        for (int i = 0; i < this.rows.size(); i++) {
            String[] row = this.rows.get(i);
            int rowId = Integer.parseInt(row[0]);
            if (rowId == id) {
                this.rows.remove(i);
                fireTableDataChanged();
                break;
            }
        }
    }

    public final String[] findById(int id) {
        int index = -1;
        // The scan stops at the first row whose parsed column-0 id equals the argument.
        for (int i = 0; i < getRowCount(); i++) {
            String[] row = this.rows.get(i);
            int rowId = Integer.parseInt(row[0]);
            if (rowId == id) {
                index = i;
                break;
            }
        }
        // The stored array itself is returned, so edits to it change the model without firing
        // events. The result is null when no row has that id.
        return index >= 0 ? this.rows.get(index) : null;
    }
}
