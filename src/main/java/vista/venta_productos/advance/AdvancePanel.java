/*
 * Shows customer advances in a sortable, searchable table with single selection, and starts new
 * advances. Typing in the search field filters the rows, and Enter moves focus to the first row.
 * The sync button reloads every advance through the model. The cash button may first send a
 * printer code, then runs the advance dialog and reloads the table. The panel keeps the employee
 * and passes it to each new dialog.
 */
package vista.venta_productos.advance;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.anticipo.Anticipo;
import modelo.cliente.Employee;

import vista.mi_negocio.configuracion.CashDrawerDialog;

public final class AdvancePanel extends JPanel implements ActionListener {

    private JTable table;
    private AdvanceTableModel model;
    private RestrictedTextField searchField;
    private Employee employee;
    private JPanel topPanel;
    private IconLabel searchLabel;
    private IconButton syncButton;
    private IconButton cashButton;

    public AdvancePanel(Employee employee) {
        super(new BorderLayout());
        this.employee = employee;

        ArrayList<Anticipo> rows = new ArrayList<>();
        model = new AdvanceTableModel(rows);
        table = new JTable(model) {

            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                // Each time a cell is rendered, its column is widened to the cell's preferred
                // width plus the intercell spacing but never narrowed, so a column ends at the
                // width of its widest content seen.
                Component c = super.prepareRenderer(renderer, row, col);

                try {
                    int width = c.getPreferredSize().width;
                    TableColumn column = getColumnModel().getColumn(col);
                    column.setPreferredWidth(Math.max(width + getIntercellSpacing().width, column.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignore
                }

                return c;
            }

        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // The automatic sorter compares by the model's column classes, so ids and amounts sort as
        // numbers.
        table.setAutoCreateRowSorter(true);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        table.setRowHeight(27);

        topPanel = new JPanel();
        searchField = new RestrictedTextField("", 20, 25, 14);
        char c[] = {'#', ' ', '.', '@', '-', '/', '&'};
        searchField.setAllowedChars(c, false);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        syncButton = new IconButton("", "/i/sync_20x20.png", "");
        cashButton = new IconButton("ANTICIPO/CLIENTE", "/i/a/cash_25x25.png", "");

        topPanel.add(searchLabel);
        topPanel.add(searchField);
        topPanel.add(syncButton);
        topPanel.add(cashButton);

        this.add(topPanel, BorderLayout.NORTH);
        this.add(new JScrollPane(table));

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent evt) {
                // Enter is left out of filtering here because keyTyped uses it to move into the
                // table.
                if (evt.getKeyChar() != KeyEvent.VK_ENTER) {
                    filter(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent evt) {
                if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Selecting the first visible row lets keyboard navigation continue in the
                    // table. This is skipped when the filter leaves no rows, where setting a
                    // selection interval would fail.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // Column 4 holds the amount, and its renderer shows it as currency.
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());

        syncButton.addActionListener(this);
        cashButton.addActionListener(this);
    }

    public final void filter(String query) {
        // A new sorter replaces the old one on each keystroke, so any column sort the user chose
        // is dropped. The text is matched literally, so an allowed '.' matches only a '.'.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(query)));
        table.setRowSorter(sorter);
    }

    public final void setData(ArrayList<Anticipo> rows) {
        model.setRows(rows);
    }

    private void reload() {
        setData(new Anticipo().listarAnticipos());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == syncButton) {
            reload();
        }

        if (e.getSource() == cashButton) {
            Properties properties = AppUtils.getDrawerSettings();
            // The drawer setting CONFIG is a string of flag characters. The configured CODE is
            // sent to the configured PRINTER only when the string reaches advanceIndex and holds
            // '1' there, and this happens before the dialog opens.
            if (properties.getProperty("CONFIG").length() > CashDrawerDialog.advanceIndex) {
                if (properties.getProperty("CONFIG").charAt(CashDrawerDialog.advanceIndex) == '1') {
                    AppUtils.sendPrinterCode(properties.getProperty("PRINTER"), properties.getProperty("CODE"));
                }
            }

            AdvanceDialog dialog = new AdvanceDialog(employee);
            // Returns only after the dialog's loop ends, so the reload that follows shows any
            // advance just recorded.
            dialog.showDialog(this);
            reload();
            searchField.requestFocus();
        }
    }
}
