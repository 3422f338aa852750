/*
 * Shows a client report: a filter box over a sortable client table, with a label below that sums
 * amount and sales. setData feeds the shared ClientTableModel and rebuilds the label from it,
 * while clear resets the filter, model and label together. Each key release refilters the table,
 * and Enter jumps to the first visible row.
 */
package vista.reportes.clients;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

public final class ClientPanel extends JPanel{

    private ClientTable table;
    private ClientTableModel model;
    private RestrictedTextField searchField;

    private JPanel searchPanel;
    private IconLabel searchLabel;
    private JLabel totalLabel;

    public ClientPanel() {
         super(new BorderLayout());
         
         model = new ClientTableModel(new ArrayList<>());
         table = new ClientTable(this, model);
         // Header clicks sort through this auto-created sorter until filter replaces it with a
         // new, unsorted one.
         table.setAutoCreateRowSorter(true);
         
         searchPanel = new JPanel();
         searchLabel = new IconLabel(AppStrings.FILTER_LABEL+" : ", 20);
         searchLabel.setDisplayedMnemonic(KeyEvent.VK_F);
         searchField = new RestrictedTextField("",27, 25, 14);
         searchLabel.setLabelFor(searchField);
         searchField.setAllowedChars(new char[] {}, false);
         
         totalLabel = new JLabel("");
         totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
         
         searchPanel.add(searchLabel);
         searchPanel.add(searchField);
         
         this.add(searchPanel, BorderLayout.NORTH);
         this.add(new JScrollPane(table));
         this.add(totalLabel, BorderLayout.SOUTH);
         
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
                 // On release the typed character is already in the field's text; Enter is skipped
                 // so it only moves focus.
                 if (keyEvent.getKeyChar() != '\n') {
                    filter(searchField.getText());
                 }
             }

         });
         
         // Column 1 holds the Float total amount, shown through a currency formatter.
         table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newCurrencyField());
     }
    
     public final void filter(String text){
         TableRowSorter sorter = new TableRowSorter(table.getModel());
         // Pattern.quote makes the text literal, so '.' or '(' match themselves; a row passes if
         // any column's string form contains it, and empty text passes every row.
         sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
         table.setRowSorter(sorter);
         
     }
     
     public final void clear(){
         this.filter("");
         searchField.setText("");
         model.clear();
         totalLabel.setText("");
     }
     
     public final void setData(ArrayList<String[]> data){
         model.replaceRows(data);
         // salesCount returns a float, so sales counts of 3 and 2 show as '# VENTAS : 5.0'.
         totalLabel.setText("TOTAL : "+AppUtils.formatAmount(model.totalAmount()) +"\t | # VENTAS : "+model.salesCount());
     }
}
