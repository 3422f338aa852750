/*
 * Table model over eight-column string-array rows (id, user, supplier, date, paid, total, pending,
 * status). Number columns are parsed on every read, so column 0 returns Integer and columns 4 to 6
 * return Float, matching getColumnClass. setRows and clearRows change the list given to the
 * constructor in place and notify listeners. totalPaid and totalPending sum the non-cancelled rows
 * for the panel's fallback totals.
 */
package vista.reportes.compras3;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class PurchaseTableModel extends AbstractTableModel {

    private final String[] columnNames = {"# COMPRA", "USUARIO", AppStrings.SUPPLIER_LABEL, "FECHA", "MONTO PAGADO", AppStrings.TOTAL_LABEL, AppStrings.PENDING_LABEL, "ESTADO"};

    /**
     * Shared with the constructor's caller and changed in place, never reassigned.
     */
    protected final ArrayList<String[]> rows;

    public PurchaseTableModel(final ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        // An empty model returns null for every cell.
        if (getRowCount() == 0) {
            return null;
        }
        final String[] datos = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return Integer.parseInt(datos[0]
                        .toString());
            case 1:
                return datos[1];
            case 2:
                return datos[2];
            case 3:
                return datos[3];
            case 4:
                // The paid amount is capped at the purchase total when a total is set
                final float paid = Float.parseFloat(datos[4].toString());

                final float total = Float.parseFloat(datos[5].toString());

                // A payment of 120 against a total of 100 shows 100; with a total of 0, the 120 is
                // shown unchanged.
                return (total > 0) && (paid > total) ? total : paid;
            case 5:
                return Float.parseFloat(datos[5].toString());
            case 6:
                return Float.parseFloat(datos[6].toString());
            case 7:
                return datos[7];
            default:
                return null;
        }
    }

    @Override
    public final void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        final Object datos[] = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                datos[0] = aValue;
                break;
            case 1:
                datos[1] = aValue;
                break;
            case 2:
                datos[2] = aValue;
                break;
            case 3:
                datos[3] = aValue;
                break;
            case 4:
                datos[4] = aValue;
                break;
            case 5:
                datos[5] = aValue;
                break;
            case 6:
                datos[6] = aValue;
                break;
            case 7:
                datos[7] = aValue;
                break;
        }
        // Only the edited cell is repainted and re-filtered.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public final String getColumnName(final int columnIndex) {
        return this.columnNames[columnIndex];
    }

    @Override
    public final Class getColumnClass(final int columnIndex) {
        if (columnIndex == 0) {
            return Integer.class;
        } else if (columnIndex == 4 || columnIndex == 6 || columnIndex == 5) {
            return Float.class;
        }
        return String.class;
    }

    /**
     * Copies into the existing list instead of keeping the argument, then fires a full data change
     * so the sorter and view rebuild.
     */
    public final void setRows(final ArrayList<String[]> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    /**
     * Listeners are notified only when rows were actually removed.
     */
    final void clearRows() {
        if (getRowCount() > 0) {
            this.rows.clear();
            fireTableDataChanged();
        }
    }

    /**
     * Sums column 5 (the purchase total) over rows whose status is not the cancelled label; an
     * empty list gives 0.
     */
    public final float totalPaid() {
        return rows.stream()
                .filter(x -> !x[7].equals(AppStrings.CANCELLED_LABEL))
                .map(x -> Float.parseFloat(x[5]))
                .reduce(0f, (a, b) -> a + b);
    }

    /**
     * Sums column 6 (the pending amount) over the same non-cancelled rows; an empty list gives 0.
     */
    public final float totalPending() {
        return rows.stream()
                .filter(x -> !x[7].equals(AppStrings.CANCELLED_LABEL))
                .map(x -> Float.parseFloat(x[6]))
                .reduce(0f, (a, b) -> a + b);
    }
}
