package vista.reportes.sucursales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * Atajo ENTER: enfoca la tabla y selecciona la primera fila si no hay ninguna seleccionada.
 */
final class TableEnterKeyAdapter extends KeyAdapter {
    private JTable table;
    private JPanelReportesSucursal owner;
    
TableEnterKeyAdapter(JPanelReportesSucursal owner, JTable table) {
        this.owner = owner;
        this.table = table;
    }
    @Override public final void keyPressed(KeyEvent e) {
        // The row count check keeps the selection call below from throwing on an empty table.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
            table.requestFocus();
            // An existing selection is kept; row 0 is chosen only when nothing is selected.
            if (table.getSelectedRow() == -1) {
                table.setRowSelectionInterval(0, 0);
            }
        }
    }
}
