/*
 * Applies the same case-insensitive filtering as the generic search listener, but reads the stock
 * field, sorter and table straight from the owner. The owner must set these before the field's
 * document first changes.
 */
package vista.reportes.sucursales;

import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Filtra la tabla de stock al escribir, sin distinguir mayúsculas.
 */
final class StockSearchDocumentListener implements DocumentListener {

    private JPanelReportesSucursal owner;
    
    StockSearchDocumentListener(JPanelReportesSucursal owner) {
        this.owner = owner;
    }

    private void applyFilter() {
        String t = owner.stockSearchField.getText().trim();
        if (t.isEmpty()) owner.stockSorter.setRowFilter(null);
        else owner.stockSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(t)));
        // When the filter leaves no rows, the owner's clearDetail is called instead of selecting a
        // row.
        if (owner.stockTable.getRowCount() > 0) owner.stockTable.setRowSelectionInterval(0, 0);
        else owner.clearDetail();
        owner.stockTable.repaint();
    }

    /**
     * Insertions, removals and attribute changes all rerun the same filter.
     */
    @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
    @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
    @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
}
