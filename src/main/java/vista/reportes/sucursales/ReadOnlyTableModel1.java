/*
 * Built with the given column headers and zero rows, whatever count is passed. Every cell reports
 * non-editable, so a JTable over it opens no editor.
 */
package vista.reportes.sucursales;

import javax.swing.table.DefaultTableModel;

/**
 * TableModel de solo lectura.
 */
final class ReadOnlyTableModel1 extends DefaultTableModel {

    private JPanelReportesSucursal owner;
    
    ReadOnlyTableModel1(JPanelReportesSucursal owner, Object[] columns, int rows) {
        super(columns, 0);
        this.owner = owner;
    }

    @Override public final boolean isCellEditable(int r, int c) { return false; }
}
