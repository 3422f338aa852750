/*
 * Adapts a list of container sale lines to a four-column Swing table of product description,
 * total, received and pending counts, and lets the owning view edit cells, swap or clear the rows
 * and sum each numeric column. The list given to the constructor is used directly as the backing
 * store, so replaceItems and clearItems change that same list and getItems returns it.
 */
package vista.venta_productos.pago_terminal;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.DetalleVentaEnvase;

public final class ItemTableModel extends AbstractTableModel {

    /**
     * Backing list; null only after the no-argument constructor, in which case the row count reads
     * as 0.
     */
    private List<DetalleVentaEnvase> rows;
    private final String cols[]
            = {AppStrings.PRODUCT_LABEL, AppStrings.TOTAL_LABEL, "RECIBIDO", AppStrings.PENDING_LABEL};

    public ItemTableModel() {
        this.rows = null;
    }

    public ItemTableModel(ArrayList<DetalleVentaEnvase> list) {
        this.rows = list;
    }

    @Override
    public final int getColumnCount() {
        return this.cols.length;
    }

    @Override
    public final int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (getRowCount() == 0) {
            return null;
        }
        DetalleVentaEnvase dp = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // Column 0 shows the product's description and not the line itself.
                return dp.getProducto().getDescripcion();
            case 1:
                return dp.getTotal();
            case 2:
                return dp.getRecibido();
            case 3:
                return dp.getPendiente();
        }
        return null;
    }

    /**
     * Casts the value to String for column 0 and to Integer for columns 1 to 3, so a value of
     * another type throws ClassCastException; any other column index changes nothing but still
     * fires a row update.
     */
    @Override
    public final void setValueAt(Object val, int rowIndex, int columnIndex) {
        DetalleVentaEnvase dp = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                dp.getProducto().setDescripcion((String) val);
                break;
            case 1:
                dp.setTotal((Integer) val);
                break;
            case 2:
                dp.setRecibido((Integer) val);
                break;
            case 3:
                dp.setPendiente((Integer) val);
        }
        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public final String getColumnName(int column) {
        return this.cols[column];
    }

    /**
     * Reporting Integer for columns 1 to 3 makes JTable use its number renderer, which
     * right-aligns those counts.
     */
    @Override
    public final Class getColumnClass(int column) {
        if (column == 1 || column == 2 || column == 3) {
            return Integer.class;
        }
        return String.class;
    }

    /**
     * Empties the current rows, copies in every element of the given list, then fires one full
     * data change so the table redraws.
     */
    public final void replaceItems(List<DetalleVentaEnvase> list) {
        clearItems();
        this.rows.addAll(list);
        this.fireTableDataChanged();
    }

    public final void clearItems() {
        if (getRowCount() > 0) {
            this.rows.clear();
            this.fireTableDataChanged();
        }
    }

    /**
     * Returns null instead of throwing for an index below 0 or past the end.
     */
    public final DetalleVentaEnvase itemAt(int idx) {
        if (idx < 0 || idx >= rows.size()) {
            return null;
        }
        return rows.get(idx);
    }

    /**
     * Adds up the received counts as a float; with no rows the result is 0.
     */
    public final float totalReceived() {
        float total = 0f;
        for (DetalleVentaEnvase dv : this.rows) {
            total += dv.getRecibido();
        }
        return total;
    }

    public final float totalRequested() {
        float total = 0f;
        for (DetalleVentaEnvase dv : this.rows) {
            total += dv.getTotal();
        }
        return total;
    }

    final float totalAmount() {
        float total = 0f;
        for (DetalleVentaEnvase dv : this.rows) {
            total += dv.getPendiente();
        }
        return total;
    }

    public final List<DetalleVentaEnvase> getItems() {
        return this.rows;
    }
}
