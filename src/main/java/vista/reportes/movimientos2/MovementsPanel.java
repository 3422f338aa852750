/*
 * Displays movement rows in a sortable, searchable table with six totals by payment type beneath
 * it. Callers push data in with loadRows, which replaces the model's rows and recomputes the
 * totals. clearAll empties the search text, filter, selection and rows and then recomputes the
 * totals as well. The search field refilters the table on each key release, and Enter moves focus
 * to the first visible row.
 */
package vista.reportes.movimientos2;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel listing the movements with totals per payment method
 *
 */
public final class MovementsPanel extends JPanel {

    private MovementsTable table;
    private MovementsTableModel model;
    /**
     * Kept as a field so applyFilter changes the filter on this same sorter and keeps any column
     * sort the user picked by clicking a header.
     */
    private TableRowSorter<TableModel> sorter;

    // panels
    private JPanel topPanel;

    private JPanel totalsPanel;

    // labels
    private IconLabel searchLabel;
    private IconLabel totalLabel;
    private IconLabel cashLabel;
    private IconLabel transferLabel;
    private IconLabel creditLabel;
    private IconLabel cardLabel;
    private IconLabel codiLabel;

    private RestrictedTextField searchField;

    public MovementsPanel() {
        super(new BorderLayout());
        super.setBorder(new TitledEtchedBorder("LISTA DE MOVIMIENTOS: "));

        // initialize table and model
        model = new MovementsTableModel(new ArrayList<>());
        table = new MovementsTable(this, model);
        table.setAutoCreateRowSorter(true);
        // This explicit sorter replaces the one created by setAutoCreateRowSorter(true) on the
        // line before. applyFilter and clearAll both work on this one.
        sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);

        // initialize panels
        topPanel = new JPanel();

        // create labels and textfields objects
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 30, 60, 15);
        searchLabel.setLabelFor(searchField);

        // create the labels that will show totals on the table
        totalsPanel = new JPanel(new GridLayout(2, 3, 10, 5));
        totalLabel = new IconLabel("TOTAL : $0.00", "total_ventas_25x25.png");
        cashLabel = new IconLabel("EFECTIVO : $0.00", "payment_25x25.png");
        transferLabel = new IconLabel("TRANSFERENCIA : $0.00", "payment_25x25.png");
        creditLabel = new IconLabel("CRÉDITO PAGADO : $0.00", "payment_25x25.png");
        cardLabel = new IconLabel("TARJETAS : $0.00", "payment_25x25.png");
        codiLabel = new IconLabel("CODI / DIMO : $0.00", "payment_25x25.png");

        // settings
        searchField.setAllowedChars(new char[]{}, false);

        // add filter panel elements
        topPanel.add(searchLabel);
        topPanel.add(searchField);        
        super.add(topPanel, BorderLayout.NORTH);

        // add the table
        super.add(new JScrollPane(table), BorderLayout.CENTER);

        // add labels to the totals panel
        totalsPanel.add(totalLabel);
        // The 2 by 3 grid fills row by row. Total, cash and transfer take the first row, and card,
        // credit and CODI the second.
        totalsPanel.add(cashLabel);
        totalsPanel.add(transferLabel);
        totalsPanel.add(cardLabel);
        totalsPanel.add(creditLabel);
        totalsPanel.add(codiLabel);

        super.add(totalsPanel, BorderLayout.SOUTH);

        // add listener to the text field of the filter
        searchField.addKeyListener(new KeyAdapter() {
            // after release key
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter is skipped here, so pressing it only moves to the table in keyTyped and
                // does not refilter.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(searchField.getText());
                }
            }

            // when key TYPED
            @Override
            public void keyTyped(KeyEvent e) {
                // try to select the first row on the table
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // if table not empty
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        // Row 0 is the first row in view order, so after filtering or sorting it
                        // is the top visible match.
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // renderers
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newNumberField());
        // Columns 5 to 7 hold the paid, pending and total amounts, which the model reports as
        // Float, so they get currency rendering. Column 0 is the sale number.
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * Filter the table rows by the given text
     *
     * @param text
     */
    public void applyFilter(String text) {
        // Pattern.quote makes the search text literal, and the regex filter matches it as a
        // case-sensitive substring of any column. Typing "10" keeps every row with "10" anywhere
        // in it, and an empty field shows all rows.
        if (sorter == null) {
            // create a new sorter and set the desired filter
            sorter = new TableRowSorter(table.getModel());
            table.setRowSorter(sorter);
        }
        // set the new filter
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
    }

    public void clearAll() {
        loader.cancel();
        // Setting the text does not fire a key event, so the filter is removed on the sorter
        // directly below.
        searchField.setText("");
        if (sorter != null) {
            sorter.setRowFilter(null);
        }
        table.clearSelection();
        model.clearRows();
        refreshTotals();
    }

    private final vista.reportes.carga.LatestRequestLoader loader = new vista.reportes.carga.LatestRequestLoader();

    /**
     * Rows are copied into the model's own list, then the labels are recomputed from the new data.
     */
    public void loadRows(ArrayList<String[]> rows) {
        model.setRows(rows);
        refreshTotals();
    }

    /**
     * Each label sums over the model's whole list, not just the rows that pass the filter. One row
     * can add to more than one payment label and another to none, so the labels need not add up to
     * TOTAL.
     */
    private void refreshTotals() {
        totalLabel.setText("TOTAL : " + AppUtils.formatCurrency(model.totalAmount()));
        cashLabel.setText("EFECTIVO : " + AppUtils.formatCurrency(model.cashTotal()));
        transferLabel.setText("TRANSFERENCIA : " + AppUtils.formatCurrency(model.transferTotal()));
        cardLabel.setText("TARJETAS : " + AppUtils.formatCurrency(model.cardTotal()));
        creditLabel.setText("CRÉDITO PAGADO : " + AppUtils.formatCurrency(model.creditTotal()));
        codiLabel.setText("CODI / DIMO : " + AppUtils.formatCurrency(model.codiTotal()));
    }
}
