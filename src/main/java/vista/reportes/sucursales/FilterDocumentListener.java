/*
 * Re-filters a table's sorter on every change to a search field's document. It keeps rows where
 * any column contains the trimmed text in any case, then selects the first visible row and
 * repaints.
 */
package vista.reportes.sucursales;

import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

/**
 * Handler para un buscador: filtra al tipear, selecciona la primera fila y repinta la tabla.
 */
final class FilterDocumentListener implements DocumentListener {

    private JTextField field;
    private TableRowSorter sorter;
    private JTable table;
    private JPanelReportesSucursal owner;
    
    FilterDocumentListener(JPanelReportesSucursal owner, JTextField field, TableRowSorter sorter, JTable table) {
        this.owner = owner;
        this.field = field;
        this.sorter = sorter;
        this.table = table;
    }

    private void applyFilter() {
        String t = field.getText().trim();
        // Text of only spaces trims to empty and removes the filter, showing all rows.
        if (t.isEmpty()) sorter.setRowFilter(null);
        else sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(t)));
        // Row 0 is a view index, so this selects the top row that survived the filter.
        if (table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
        table.repaint();
    }

    @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
    @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
    @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
}
