/*
 * Table model that keeps its parent's handling of rows and only replaces the first column's header
 * with a fixed online-sale label.
 */
package vista.reportes.summary;

import java.util.ArrayList;

import vista.reportes.movimientos2.MovementsTableModel;

public final class OnlineSalesTableModel extends MovementsTableModel {

    public OnlineSalesTableModel(ArrayList<String[]> rows) {
        super(rows);
    }
    
    @Override
    public final String getColumnName(int columnIndex) {
        // Only index 0 is renamed; every other index uses the parent's header.
        if (columnIndex == 0) {
            return "# VENTA ONLINE";
        }
        return super.getColumnName(columnIndex);
    }
    
}
