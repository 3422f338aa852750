/*
 * Shows cobranza rows in a table under a search field. Each key release re-filters the table by
 * the field's text. Enter moves focus to the table and selects its first visible row. Callers fill
 * the panel through setRows and reset it through clear. Money columns 1 to 3 use currency
 * renderers, with column 2 on yellow.
 */
package vista.reportes.cobranza;

import api.AppStrings;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

public final class CobranzaPanel extends JPanel {

    private CobranzaTable table;
    private CobranzaTableModel model;
    private RestrictedTextField searchField;
    private JPanel panel;
    private IconLabel label;

    public CobranzaPanel() {
        super(new BorderLayout());
        // The model keeps this list as its own, and setRows later refills it in place rather than
        // swapping it.
        ArrayList<String[]> rows = new ArrayList<>();
        this.model = new CobranzaTableModel(rows);
        this.table = new CobranzaTable(this, model);
        // This first sorter lets header clicks sort until the first filter call replaces it.
        this.table.setAutoCreateRowSorter(true);
        this.panel = new JPanel();
        this.label = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        // Together with setLabelFor below, Alt+F moves focus into the search field.
        this.label.setDisplayedMnemonic(KeyEvent.VK_F);
        this.searchField = new RestrictedTextField("", 27, 25, 14);
        this.label.setLabelFor(this.searchField);
        this.searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        this.panel.add(this.label);
        this.panel.add(this.searchField);
        this.add(this.panel, BorderLayout.NORTH);
        this.add(new JScrollPane(this.table));
        this.searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // The filter runs on key release rather than key typed, so getText already holds
                // the new character. Enter is skipped so it does not rebuild the sorter.
                if (ke.getKeyChar() != '\n') {
                    filter(searchField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    // The row count is of the filtered view, so nothing is selected when the
                    // filter hides every row.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        this.table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
        // Column 2 gets a separate instance, since setBackground on a shared renderer would tint
        // columns 1 and 3 as well.
        FormattedNumberField renderer = FormattedNumberField.newCurrencyField();
        renderer.setBackground(Color.yellow);
        this.table.getColumnModel().getColumn(2).setCellRenderer(renderer);
    }

    /**
     * Each call installs a new sorter, so any column sort the user picked is dropped. The text is
     * matched literally and case-sensitively, and empty text matches every row.
     */
    public final void filter(String text) {
        TableRowSorter trs = new TableRowSorter(table.getModel());
        trs.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(trs);
    }

    public final void setRows(ArrayList<String[]> data) {
        this.model.replaceRows(data);
    }

    public final void clear() {
        filter("");
        // setText fires no key event, so the filter is reset explicitly above.
        searchField.setText("");
        this.model.clear();
    }

}
