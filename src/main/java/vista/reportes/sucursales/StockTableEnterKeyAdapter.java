package vista.reportes.sucursales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Atajo ENTER para seleccionar la primera fila del stock y pasar el foco a la tabla. */
final class StockTableEnterKeyAdapter extends KeyAdapter {
    private JPanelReportesSucursal owner;
    StockTableEnterKeyAdapter(JPanelReportesSucursal owner) { this.owner = owner; }
    @Override public void keyPressed(KeyEvent e) {
        // Acts only when the stock table has rows. An existing selection is kept; otherwise row 0
        // is selected.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && owner.stockTable.getRowCount() > 0) {
            owner.stockTable.requestFocus();
            if (owner.stockTable.getSelectedRow() == -1) owner.stockTable.setRowSelectionInterval(0, 0);
        }
    }
}
