/*
 * Shows the payments of one sale or purchase in a table, with a search box above and a running
 * total below. loadSaleDetails and loadPurchaseDetails build a query supplier that the loader runs
 * on the common ForkJoin pool. The resulting rows come back through invokeLater into setRows,
 * which refills the model and recomputes the total. filterRows installs a new row filter on each
 * key release, and updateTotal sums only the rows the filter leaves visible, so both setRows and
 * filterRows call it after changing what the table shows.
 */
package vista;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.PagoReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.ReportesAsyncLoader;
import modelo.reportes.ReportesSql;

public final class PaymentsPanel extends JPanel{
    // Atributos
    private JTable table;
    private PaymentsTableModel tableModel;
    private RestrictedTextField searchField;
    private JPanel searchPanel;
    private JPanel totalPanel;
    private IconLabel searchLabel;
    private IconLabel totalLabel;
    /** Loader asíncrono de consultas de pagos. Ejecuta en el pool común y
     *  entrega los resultados en el hilo de Swing. */
    private final ReportesAsyncLoader loader =
            new ReportesAsyncLoader(
                    ForkJoinPool.commonPool(),
                    SwingUtilities::invokeLater,
                    e -> AppUtils.showError("PAGOS",
                            "No se pudieron consultar: " + e.getMessage(), 5));
    
    // Constructor
    public PaymentsPanel() {
        super(new BorderLayout());
        // The list given here becomes the model's backing list; later setRows calls clear and
        // refill this same list instead of replacing it.
        this.tableModel = new PaymentsTableModel(new ArrayList<>());
        this.table = new PaymentsTable(this, tableModel);
        this.table.setAutoCreateRowSorter(true);
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.table.setRowHeight(18);
        this.searchPanel = new JPanel();
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.searchField = new RestrictedTextField("", 25, 25, 14);
        this.searchLabel.setLabelFor(searchField);
        this.searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        this.totalPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 8));
        this.totalLabel = new IconLabel("TOTAL ABONADO : " +
                                        AppUtils.formatAmount(0.0F), 18);
        this.totalPanel.add(totalLabel);
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);
        this.add(searchPanel, BorderLayout.NORTH);
        this.add(new JScrollPane(table), BorderLayout.CENTER);
        this.add(totalPanel, BorderLayout.SOUTH);
        // Every released key except Enter refilters, so typing narrows the table live; Enter is
        // handled in keyTyped, which moves focus to the table and selects the first visible row
        // when at least one exists.
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER)
                    filterRows(searchField.getText());
            }

            @Override
            public final void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER &&
                    table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0,0);
                }
            }
        });
        // Column 2 holds the amount: the model returns it as a Float and updateTotal reads the
        // same index, so the currency renderer and the sum must stay on one column.
        this.table.getColumnModel().getColumn(2)
            .setCellRenderer(FormattedNumberField.newCurrencyField());
    }
    
    // Métodos
    private void updateTotal() {
        if (this.totalLabel != null) {
            float total = 0.0F;
            // JTable's getRowCount and getValueAt use view indices, so filtered-out rows are
            // skipped; with visible amounts 100.5 and 50 the label shows the formatted 150.5.
            if (table != null && table.getRowCount() != 0) {
                for (int i = 0; i < table.getRowCount(); i++) {
                    Object amount = table.getValueAt(i, 2);
                    if (amount instanceof Number) {
                        total += ((Number) amount).floatValue();
                    } else if (amount != null) {
                        // Values that are not Numbers are parsed from their text, and null cells
                        // add nothing.
                        total += AppUtils.parseAmount(amount.toString());
                    }
                }
            }
            totalLabel.setText("TOTAL ABONADO : " + AppUtils.formatAmount(total));
        }
    }
    public final void filterRows(String text) {
        // A new sorter is built on every call, so any column sort the user chose is reset. The
        // text is matched literally against every column, and empty text shows all rows.
        TableRowSorter sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
        updateTotal();
    }
    public final void loadSaleDetails(String idVenta) {
        loadAsync(() -> {
            // The id is parsed inside the supplier, so the parse and the report fetch both run on
            // the pool thread, not on the Swing thread.
            final var reporte = FabricaReportes.crearServicio()
                .fetchTable(ReportesSql.ReporteTipo.DETALLE_PAGOS_VENTA,
                    FiltroReporte.todos(new RangoReporte(null, null)),
                    Integer.parseInt(idVenta));
            final var filas = new java.util.ArrayList<String[]>();
            // Each report row becomes the String[] layout the model expects, whose third element
            // must parse as a float; the true flag is the only difference from the purchase path
            // besides the report type.
            PagoReporte.desde(reporte, true).forEach(fila -> filas.add(fila.legacy()));
            return filas;
        });
    }

    /** Consulta pesada de pagos fuera del EDT y entrega el resultado al modelo. */
    private void loadAsync(Supplier<ArrayList<String[]>> consulta) {
        // Sale and purchase loads share one loader and the key "detalle", and invalidar is called
        // before every cargar, so each new request follows an invalidation of the previous one.
        loader.invalidar();
        loader.cargar("detalle", consulta, this::setRows);
    }

    /** Reemplaza las filas visibles; null deja la tabla vacía. */
    public final void setRows(ArrayList<String[]> rows) {
        // A null result becomes an empty list because the model's setRows copies elements with
        // addAll, which would throw on null.
        tableModel.setRows(rows == null ? new ArrayList<>() : rows);
        updateTotal();    
    }
    public final void loadPurchaseDetails(String idCompra) {
        loadAsync(() -> {
            final var reporte = FabricaReportes.crearServicio()
                .fetchTable(ReportesSql.ReporteTipo.DETALLE_PAGOS_COMPRA,
                    FiltroReporte.todos(new RangoReporte(null, null)),
                    Integer.parseInt(idCompra));
            final var filas = new java.util.ArrayList<String[]>();
            PagoReporte.desde(reporte, false).forEach(fila -> filas.add(fila.legacy()));
            return filas;
        });
    }
    
}
