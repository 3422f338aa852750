package mikrotik.api;

import javax.swing.table.DefaultTableModel;

/** Modelo de solo lectura para la tabla de fichas Hotspot. */
final class TicketTableModel extends DefaultTableModel {
    TicketTableModel(Object[] columnNames, int rowCount) {
        super(columnNames, rowCount);
    }

    /**
     * Every cell is read-only, so rows change only through the model.
     */
    @Override public final boolean isCellEditable(int row, int column) { return false; }
}
