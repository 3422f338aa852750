/*
 * Table model that shows an online sale's detail lines in six columns (barcode, description,
 * price, quantity, amount, presentation). It reads straight from the list it was given, treats a
 * null list as empty, and returns null or "" instead of throwing for rows or lines it cannot show.
 */
package vista.historial.tabla;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.ventaonline.DetalleVentaOnline;

public final class OnlineSalesTableModel extends AbstractTableModel {
    private final String[] columnNames = {AppStrings.BARCODE_LABEL, "DESCRIPCIÓN", "PRECIO",
            AppStrings.QUANTITY_LABEL, "IMPORTE", AppStrings.PRESENTATION_LABEL};
    /**
     * Public and assigned without copying, so the model and the caller share one list, and
     * clearItems empties the caller's list as well.
     */
    public ArrayList<DetalleVentaOnline> items;

    public OnlineSalesTableModel(ArrayList<DetalleVentaOnline> items) {
        this.items = items;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * An out-of-range row gives null, while a line or product that is null, or an unknown column,
     * gives an empty string.
     */
    @Override
    public final Object getValueAt(int row, int col) {
        if (items == null || (getRowCount() == 0)) {
            return null;
        }
        if ((row < 0) || (row >= getRowCount())) {
            return null;
        }
        DetalleVentaOnline d = getItemAt(row);
        if (d == null || d.getProducto() == null) {
            return "";
        }
        switch (col) {
            case 0:
                return d.getProducto().getCodigoBarras();
            case 1:
                return d.getProducto().getDescripcion();
            case 2:
                return d.getPrecioVenta();
            case 3:
                return d.getCantidad();
            case 4:
                return d.getImporte();
            case 5:
                return d.getPresentacion();
            default:
                break;
        }
        return "";
    }

    /**
     * Casts by column: String for 0, 1 and 5, Float for 2 and 3; a value for column 4 is not
     * stored. An update event is always fired afterwards.
     */
    @Override
    public final void setValueAt(Object object, int row, int col) {
        DetalleVentaOnline d = getItemAt(row);
        switch (col) {
            case 0:
                d.getProducto().setCodigoBarras((String) object);
                break;
            case 1:
                d.getProducto().setDescripcion((String) object);
                break;
            case 2:
                d.setPrecioVenta((Float) object);
                break;
            case 3:
                d.setCantidad((Float) object);
                break;
            case 4:
                d.getImporte();
                break;
            case 5:
                d.setPresentacion((String) object);
                break;
            default:
                break;
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Price, quantity and amount report Float, so JTable picks its number renderer for them.
     */
    @Override
    public final Class getColumnClass(int col) {
        if ((col == 2) || (col == 4) || (col == 3)) {
            return Float.class;
        }
        return String.class;
    }

    public final DetalleVentaOnline getItemAt(int row) {
        if ((items != null) && (row >= 0) && (row < items.size())) {
            return items.get(row);
        }
        return null;
    }

    /**
     * Fires a data-changed event only when there were rows to remove; a null or empty list is left
     * as it is.
     */
    public final void clearItems() {
        if (getRowCount() > 0) {
            items.clear();
            fireTableDataChanged();
        }
    }
}
