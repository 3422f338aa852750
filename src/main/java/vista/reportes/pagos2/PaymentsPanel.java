/*
 * Builds a panel showing payment rows in a sortable table, with a live search box above and
 * overall, cash and transfer totals below. setData hands rows to the PaymentTableModel and then
 * recomputes the total labels; clear cancels the loader, resets the search text and filter, and
 * empties the model before recomputing. Typing filters rows after each key release, and Enter
 * moves focus to the first visible row.
 */
package vista.reportes.pagos2;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import vista.reportes.carga.LatestRequestLoader;

public final class PaymentsPanel extends JPanel {
    private JTable table;
    private PaymentTableModel model;
    private RestrictedTextField searchField;
    private IconLabel searchLabel;
    private IconLabel totalLabel;
    private IconLabel cashLabel;
    private IconLabel transferLabel;
    private JPanel topPanel;
    private JPanel totalsPanel;

    public final void filterRows(final String text) {
        // Each call installs a new sorter, which replaces the one made by setAutoCreateRowSorter
        // and drops any current sort order; Pattern.quote makes the text match literally as a
        // case-sensitive substring in any column, and empty text shows every row.
        final TableRowSorter sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }

    public final void clear() {
    	loader.cancel();
    	searchField.setText("");
    	filterRows("");
        model.clearRows();
        updateTotals();
    }

	/**
	 * Initialized with the other field initializers before the constructor body runs, even though
	 * it is declared after clear.
	 */
	private final LatestRequestLoader loader = new LatestRequestLoader();

    public final void setData(final ArrayList<String[]> rows) {
        model.setRows(rows);
        // Totals are recomputed here because the model's data-changed event refreshes only the
        // table, not the labels.
        updateTotals();
    }

    public PaymentsPanel() {
        super(new BorderLayout());
        setBorder(new TitledEtchedBorder("PAGOS DE COMPRAS: "));
        final ArrayList<String[]> rowsList = new ArrayList<>();
        model = new PaymentTableModel(rowsList);
        table = new JTable(model) {
            @Override
            public final Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
                // Widens each column to fit the widest cell rendered so far; Math.max means
                // columns only grow, and the swallowed ArrayIndexOutOfBoundsException skips
                // resizing when the column index is out of range.
                final Component component = super.prepareRenderer(renderer, row, column);
                try {
                    final int rendererWidth = component.getPreferredSize().width;
                    final TableColumn tableColumn = getColumnModel().getColumn(column);
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                } catch (final ArrayIndexOutOfBoundsException e) { }
                return component;
            }
        };
        table.setAutoCreateRowSorter(true);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);
        topPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 30, 60, 15);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{}, false);
        totalsPanel = new JPanel(new GridLayout(1, 3));
        totalLabel = new IconLabel("TOTAL : $0.00", "total_ventas_25x25.png");
        cashLabel = new IconLabel("EFECTIVO : $0.00", "payment_25x25.png");
        transferLabel = new IconLabel("TRANSFERENCIA : $0.00", "payment_25x25.png");
        topPanel.add(searchLabel);
        topPanel.add(searchField);
        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        totalsPanel.add(totalLabel);
        totalsPanel.add(cashLabel);
        totalsPanel.add(transferLabel);
        add(totalsPanel, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent event) {
                // Refilters on every released key except Enter, so the view follows the field text
                // as it is typed or deleted.
                if (event.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(final KeyEvent event) {
                if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Enter jumps to the first row of the filtered view, only when at least one
                    // row remains visible.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        // Renderers are attached by column index at construction, while view and model columns
        // still coincide: column 0 as a number, 5 and 6 as currency.
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newNumberField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    private void updateTotals() {
        // Totals come from all model rows, so they stay the same when the search filter hides
        // rows.
        totalLabel.setText("TOTAL : " + AppUtils.formatCurrency(model.totalAmount()));
        cashLabel.setText("EFECTIVO : " + AppUtils.formatCurrency(model.cashTotal()));
        transferLabel.setText("TRANSFERENCIA : " + AppUtils.formatCurrency(model.transferTotal()));
    }
}
