/*
 * Shows how one product sold over a date range: a filterable summary table, the product's image,
 * and labels for amount, profit and quantity sold. loadReport hands a query to a
 * LatestRequestLoader, and its callback fills the image, model and labels from the returned rows.
 * The quantity label splits the model's total into whole purchase units of the product's first
 * purchase price plus a remainder. Typing in the search field re-filters the table on each key
 * release, and Enter selects the first visible row.
 */
package vista.reportes.sales;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReportesSql;
import vista.reportes.carga.LatestRequestLoader;

@SuppressWarnings({"rawtypes"})
public final class SalesReportPanel extends JPanel {

    private JTable table;
    private SummaryTableModel model;
    private RestrictedTextField searchField;
    private JPanel northPanel;
    private IconLabel productLabel;
    private ProductImagePanel imageLabel;
    private IconLabel totalLabel;
    private IconLabel importeLabel;
    private IconLabel gananciaLabel;
    // Its id goes into every query and its image is shown after each load.
    private final Producto product;

    public SalesReportPanel(Producto product) {
        super(new BorderLayout());
        this.product = product;
        this.model = new SummaryTableModel(new ArrayList<>());
        // Single selection and fixed column order; the sorter created here is replaced by
        // applyFilter on the first key release.
        JTable table = new SalesTable(this, this.model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        this.table = table;
        this.northPanel = new JPanel();
        this.imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);

        int iconSize = 20;
        this.productLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", iconSize);
        this.productLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        int columns = 25, rows = 25, tipoFuente = 14;
        this.searchField = new RestrictedTextField("", columns, rows, tipoFuente);
        this.searchField.setAllowedChars(new char[]{}, false);
        this.productLabel.setLabelFor(this.searchField);

        this.totalLabel = new IconLabel("");
        this.importeLabel = new IconLabel("");
        this.importeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.gananciaLabel = new IconLabel("");
        this.gananciaLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        northPanel.add(imageLabel);
        northPanel.add(productLabel);
        northPanel.add(searchField);
        JPanel southPanel;
        southPanel = new JPanel(new GridLayout(3, 1));
        southPanel.add(this.importeLabel);
        southPanel.add(this.gananciaLabel);
        southPanel.add(totalLabel);
        super.add(northPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        super.add(southPanel, BorderLayout.SOUTH);
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent evt) {
                if (evt.getKeyChar() != '\n') {
                    applyFilter(searchField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                if (evt.getKeyChar() == '\n' && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });

        // Column 0 is drawn as an integer and columns 1, 3 and 4 as currency; column 2 keeps the
        // default renderer.
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
        table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    // The whole text is one quoted literal that must appear in some column of the row; each call
    // installs a new sorter, dropping the current sort order.
    public void applyFilter(String text) {
        TableModel sm = table.getModel();
        TableRowSorter rowSorter = new TableRowSorter(sm);
        rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(rowSorter);
    }

    // One loader per panel, so both loadReport variants go through the same object.
    private final LatestRequestLoader loader = new LatestRequestLoader();

    // Uses the caller's date filter type and source, and ignores the row count.
    public void loadReport(Date start, Date end, int typeDateFilter, FiltroReporte.OrigenFiltro origen) {
        loadReportInternal(start, end, typeDateFilter, origen, c -> {
        });
    }

    public void loadReport(Date start, Date end, IntConsumer loaded) {
        loadReportInternal(start, end, 0, FiltroReporte.OrigenFiltro.TODOS, loaded);
    }

    private void loadReportInternal(Date start, Date end, int typeDateFilter,
            FiltroReporte.OrigenFiltro origen, IntConsumer loaded) {
        // The query lambda captures the values returned by copyDate rather than the caller's Date
        // arguments.
        Date startCopy = LatestRequestLoader.copyDate(start);
        Date endCopy = LatestRequestLoader.copyDate(end);
        loader.load(
                () -> FabricaReportes.generarReporte(
                        ReportesSql.ReporteTipo.PRESENTACIONES_VENTAS,
                        startCopy,
                        endCopy,
                        typeDateFilter,
                        "TODOS",
                        this.product.getId(),
                        origen
                ),
                rows -> {
                    // Runs with the rows the loader returns: the image, model and labels are
                    // refreshed, and the row count goes to the callback last.
                    imageLabel.loadImage(this.product, 150, "");
                    model.setRows(rows);
                    updateTotals();
                    importeLabel.setText("IMPORTE : " + AppUtils.formatCurrency(model.getTotalAmount()));
                    gananciaLabel.setText("GANANCIA : " + AppUtils.formatCurrency(model.getTotalProfit()));
                    updateTotals();
                    loaded.accept(rows.size());
                });
    }

    // Splits the sold quantity into whole purchase units plus the remainder.
    private void updateTotals() {
        // Without a product or a purchase price the quantity label keeps its previous text.
        if (this.product == null) {
            return;
        }
        ArrayList<PrecioCompra> prices = product.getListaPrecioCompra();
        if (prices == null || prices.isEmpty()) {
            return;
        }
        // Only the first purchase price sets the unit size and the unit name.
        PrecioCompra price = prices.get(0);
        float totalOther;
        float otherSelled;
        int packagesSelled;
        totalOther = model.getTotalOther();
        // The cast truncates, so a total of 30 with a purchase quantity of 12 gives 2 whole units
        // and a remainder of 30 - 24 = 6.
        packagesSelled = (int) (totalOther / price.getCantidad());
        otherSelled = totalOther - (packagesSelled * price.getCantidad());
        String total = "VENDIDO : " + AppUtils.formatNumber((float) packagesSelled) + " " + price.getTipo() + "";
        String otherLabel = "PIEZA(S)";
        HashSet<String> constantValues = new HashSet<>(Arrays.asList(
                "", "", "", "", ""
        ));
        if (constantValues.stream().anyMatch(value -> {
            // Only bulk products can switch the remainder's unit name to grams.
            if (!product.isGranel()) {
                return false;
            }
            return price.getTipo().contains(value);
        })) {
            otherLabel = "GRAMOS";
        }
        // A zero remainder is left out, so exact multiples show only the count of whole units.
        if (otherSelled != 0) {
            total = total + "" + otherSelled + " " + otherLabel;
        }
        this.totalLabel.setText(total);
    }
}
