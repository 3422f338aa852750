/*
 * Read-only table model for the global-invoice ticket list: every cell reports not editable, and
 * the model keeps a reference to its owning dialog.
 */
package vista.reportes.facturas;

import javax.swing.table.DefaultTableModel;

final class TicketTableModel extends DefaultTableModel {

    private GlobalInvoiceDialog owner;

    TicketTableModel(GlobalInvoiceDialog owner, Object[] columnNames, int rowCount) {
        super(columnNames, 0);
        this.owner = owner;
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        return false; // Tickets no son editables en tabla
    }
}
