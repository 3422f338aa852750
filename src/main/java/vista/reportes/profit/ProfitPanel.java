/*
 * Shows a profit report: a search box over a sortable table with the brand label column, a
 * quantity column and two currency columns. setData passes rows straight to the shared
 * ProfitTableModel. Each key release in the box refilters the table, and Enter jumps to the first
 * visible row.
 */
package vista.reportes.profit;

import api.AppStrings;
import api.HighlightCellRenderer;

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
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

public final class ProfitPanel extends JPanel{

    private ProfitTable table;
    private ProfitTableModel model;
    private RestrictedTextField searchField;

    private JPanel searchPanel;
    private IconLabel searchLabel;

    public ProfitPanel() {
         super(new BorderLayout());
         
         model = new ProfitTableModel(new ArrayList<>());
         
         searchPanel = new JPanel();
         searchLabel = new IconLabel(AppStrings.SEARCH_LABEL+" : ", 20);
         searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
         searchField = new RestrictedTextField("",27, 25, 14);
         searchLabel.setLabelFor(searchField);
         searchField.setAllowedChars(new char[] {}, false);
         
         table = new ProfitTable(this, model);
         // The search field must exist before this line because the renderer is built with it; per
         // the model, only column 0 is a String column and uses it.
         table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 0));
         // Header clicks sort through this auto-created sorter until filter replaces it with a
         // new, unsorted one.
         table.setAutoCreateRowSorter(true);
         
         searchPanel.add(searchLabel);
         searchPanel.add(searchField);
         this.add(searchPanel, BorderLayout.NORTH);
         this.add(new JScrollPane(table));
         
         searchField.addKeyListener(new KeyAdapter() {
             @Override
             public void keyTyped(KeyEvent keyEvent) {
                 // Enter moves focus into the table and selects view row 0, the first row that
                 // passed the filter; with no rows nothing happens.
                 if (keyEvent.getKeyChar() == '\n') {
                     if(table.getRowCount() > 0) {
                         table.requestFocus();
                         table.setRowSelectionInterval(0, 0);
                     }
                 }
             }

             @Override
             public void keyReleased(KeyEvent keyEvent) {
                 // By key release the typed character is in the field's text; Enter is left to
                 // keyTyped.
                 if (keyEvent.getKeyChar() != '\n') {
                    filter(searchField.getText());
                 }
             }

         });
         
         // Quantity is shown with an integer formatter although the model returns it as a Float;
         // columns 2 and 3 use currency formatting.
         table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newIntegerField());
         table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
         table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
         
     }
    
     public final void filter(String text) {
         TableRowSorter sorter = new TableRowSorter(table.getModel());
            // Pattern.quote makes the text literal; a row passes if any column's string form
            // contains it, and empty text passes every row.
            sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
            table.setRowSorter(sorter);
         
     }
     
     public final void setData(ArrayList<String[]> data) {
         model.replaceRows(data);
     }
}
