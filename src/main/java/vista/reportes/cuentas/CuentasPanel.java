/*
 * Shows one row per supplier, with a name followed by three amounts, in a sortable table that a
 * text field filters as the user types. The inner model holds no data of its own: it reads the
 * panel's rows list on every call, so cargar and limpiar change that list and then notify the
 * model. The sorter and the key listener share the same TableRowSorter, so a column order chosen
 * by clicking the header survives each change to the filter.
 */
package vista.reportes.cuentas;

import api.AppStrings;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Compras agrupadas por proveedor: filas de nombre, total, pagado y pendiente.
 */
public final class CuentasPanel extends JPanel {

    /**
     * Shared with CuentasTableModel. Any change to this list must be followed by
     * fireTableDataChanged so that the table and sorter pick up the new size.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    private final CuentasTableModel model = new CuentasTableModel();
    private final JTable table = new JTable(model);
    private final TableRowSorter<CuentasTableModel> sorter = new TableRowSorter<>(model);
    private final RestrictedTextField searchField = new RestrictedTextField("", 27, 25, 14);

    public CuentasPanel() {
        super(new BorderLayout());
        table.setRowSorter(sorter);
        IconLabel label = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        label.setDisplayedMnemonic(KeyEvent.VK_F);
        label.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        JPanel north = new JPanel();
        north.add(label);
        north.add(searchField);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table));
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // The typed text is matched literally in any column. Amount columns are compared
                // through their Float text, for example 1234.5f as "1234.5", so a typed "1,234.50"
                // matches nothing there. An empty field matches every row.
                sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(searchField.getText())));
            }
        });
        // Columns 1 to 3 are the total, paid and pending amounts. They are still in model order
        // here because nothing has moved them yet.
        for (int col = 1; col <= 3; col++) {
            table.getColumnModel().getColumn(col).setCellRenderer(FormattedNumberField.newCurrencyField());
        }
    }

    /**
     * Each array needs at least four elements, with elements 1 to 3 readable as floats. Otherwise
     * getValueAt throws while rendering. The list is copied, so later additions to data do not
     * reach the table.
     */
    public final void cargar(ArrayList<String[]> data) {
        rows.clear();
        rows.addAll(data);
        model.fireTableDataChanged();
    }

    public final void limpiar() {
        searchField.setText("");
        // A null filter lets every row through again. Clearing the field text alone would leave
        // the old filter active.
        sorter.setRowFilter(null);
        rows.clear();
        model.fireTableDataChanged();
    }

    private final class CuentasTableModel extends AbstractTableModel {
        private final String[] columnNames = {AppStrings.SUPPLIER_LABEL, AppStrings.TOTAL_LABEL, AppStrings.PAID_LABEL, AppStrings.PENDING_LABEL};

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Declaring Float for the amount columns makes the sorter compare them as numbers, so
            // 9 sorts before 10.
            return col == 0 ? String.class : Float.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            String[] r = rows.get(row);
            // Parsed again on every call, for example "150.5" becomes 150.5f. A null or
            // non-numeric text throws NumberFormatException.
            return col == 0 ? r[0] : Float.parseFloat(r[col]);
        }
    }
}
