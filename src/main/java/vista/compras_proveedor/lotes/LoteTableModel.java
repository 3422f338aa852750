/*
 * Table model over a list of lot rows, with three columns for code, expiry date and quantity. Rows
 * are found by their lot code through indexOfLote, which updateItem uses to replace a row.
 * getItems hands out the live list, so callers and the model work on the same row objects.
 */
package vista.compras_proveedor.lotes;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.compra.DetalleCompraLoteCaducidad;

public final class LoteTableModel extends AbstractTableModel {
    private String columnNames[] = {"LOTE", "CADUCIDAD", "EXISTENCIA"};
    private final ArrayList<DetalleCompraLoteCaducidad> rows;

    public LoteTableModel(final ArrayList<DetalleCompraLoteCaducidad> rows) {
        this.rows = rows;
    }
    public final int getColumnCount() { return columnNames.length; }
    /**
     * A null list counts as zero rows, and getValueAt then returns null without touching it.
     */
    public final int getRowCount() { return (rows == null) ? 0 : rows.size(); }
    public final Object getValueAt(int row, int col) {
        if (getRowCount() == 0) return null;
        DetalleCompraLoteCaducidad l = this.getItem(row);
        switch (col) {
            case 0: return l.getLote();
            case 1: return l.getFechaCaducidad();
            case 2: return l.getCantidad();
            default: return "";
        }
    }
    /**
     * The value must be a String for the first two columns and a Float for the third; any other
     * type throws ClassCastException at the cast.
     */
    public final void setValueAt(Object value, int row, int col) {
        DetalleCompraLoteCaducidad l = this.getItem(row);
        switch (col) {
            case 0: l.setLote((String) value);          break;
            case 1: l.setCaducidadFecha((String) value); break;
            case 2: l.setCantidad((Float) value);        break;
        }
        fireTableRowsUpdated(row, row);
    }
    public final String getColumnName(int col) { return this.columnNames[col]; }
    public final Class getColumnClass(int col) {
        if (col == 0) return Integer.class;
        if (col == 2) return Float.class;
        return String.class;
    }
    public final DetalleCompraLoteCaducidad getItem(int row) { return this.rows.get(row); }
    public final void addItem(DetalleCompraLoteCaducidad item) {
        this.rows.add(item); fireTableDataChanged();
    }
    public final void setItems(ArrayList<DetalleCompraLoteCaducidad> items) {
        // The items are copied into the model's own list, so later changes to the argument list do
        // not reach the table. Listeners are notified once for the clear and again for the refill.
        if (getRowCount() > 0) { rows.clear(); fireTableDataChanged(); }
        rows.addAll(items); fireTableDataChanged();
    }
    public final void updateItem(DetalleCompraLoteCaducidad item) {
        int row = indexOfLote(item.getLote());
        // A code that is not in the table leaves it unchanged.
        if (row >= 0) { rows.set(row, item); if (getRowCount() > 0) fireTableDataChanged(); }
    }
    public final int indexOfLote(String loteName) {
        // The first row whose code equals the name is returned; if none matches, including when
        // the name is null, the result is -1.
        for (int i = 0; i < this.getRowCount(); i++)
            if (this.getItem(i).getLote().equals(loteName)) return i;
        return -1;
    }
    public final ArrayList<DetalleCompraLoteCaducidad> getItems() { return this.rows; }
}
