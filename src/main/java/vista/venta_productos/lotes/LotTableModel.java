/*
 * Shows a list of sale lot/expiry records as a four-column Swing table: lot, expiry date, stock on
 * hand and quantity. Reads and cell edits go straight to the records in the list, and each edit
 * fires a row update so the table repaints. setBatches and updateBatch change the same list the
 * constructor received, so whoever passed it in sees those changes, and getBatches hands that list
 * back out.
 */
package vista.venta_productos.lotes;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.DetalleVentaLoteCaducidad;

public final class LotTableModel extends AbstractTableModel {

    private String[] columnNames = {"LOTE", "CADUCIDAD", "EN EXISTENCIA", AppStrings.QUANTITY_LABEL};
    /**
     * This is the caller's list itself, not a copy, and it may be null, which getRowCount reports
     * as zero rows.
     */
    private final ArrayList<DetalleVentaLoteCaducidad> batches;

    public LotTableModel(ArrayList<DetalleVentaLoteCaducidad> batches) {
        this.batches = batches;
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (this.batches == null) {
            return 0;
        }
        return this.batches.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // An empty or null list yields null for any cell before getBatch is reached.
        if (this.getRowCount() == 0) {
            return null;
        }
        DetalleVentaLoteCaducidad batch = this.getBatch(rowIndex);
        switch (columnIndex) {
            case 0:
                return batch.getLote();
            case 1:
                return batch.getFechaCaducidad();
            case 2:
                return batch.getExistenciaFinal();
            case 3:
                return batch.getCantidad();
        }
        // Column indexes past 3 give an empty string instead of failing.
        return "";
    }

    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        DetalleVentaLoteCaducidad batch = this.getBatch(rowIndex);
        switch (columnIndex) {
            case 0:
                batch.setLote((String) value);
                break;
            case 1:
                batch.setFechaCaducidad((String) value);
                break;
            case 2:
                // Casting to float unboxes, so the value must arrive as a Float; getColumnClass
                // declares Float.class for columns 2 and 3.
                batch.setExistenciaFinal((float) value);
                break;
            case 3:
                batch.setCantidad((float) value);
        }
        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public final String getColumnName(int column) {
        return this.columnNames[column];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return Integer.class;
        }
        if (columnIndex == 2 || columnIndex == 3) {
            return Float.class;
        }
        return String.class;
    }

    public final DetalleVentaLoteCaducidad getBatch(int index) {
        return this.batches.get(index);
    }

    public final void setBatches(ArrayList<DetalleVentaLoteCaducidad> list) {
        // The list is cleared and refilled in place, with its own change event for the clear, so
        // the object returned by getBatches keeps showing the current rows.
        if (this.getRowCount() > 0) {
            this.batches.clear();
            this.fireTableDataChanged();
        }
        this.batches.addAll(list);
        this.fireTableDataChanged();
    }

    public final void updateBatch(DetalleVentaLoteCaducidad batch) {
        final int index;
        // Matching is by lot code only, and a batch whose lot is not already listed is ignored
        // rather than added.
        if ((index = this.indexOfLot(batch.getLote())) >= 0) {
            this.batches.set(index, batch);
            if (this.getRowCount() > 0) {
                this.fireTableDataChanged();
            }
        }
    }

    /**
     * A linear scan returns the first row whose lot equals the given code, or -1; for example,
     * lots [A, B] and "B" give 1.
     */
    public final int indexOfLot(String lot) {
        for (int index = 0; index < this.getRowCount(); index++) {
            if (this.getBatch(index).getLote().equals(lot)) {
                return index;
            }
        }
        return -1;
    }

    public final ArrayList<DetalleVentaLoteCaducidad> getBatches() {
        return this.batches;
    }
}
