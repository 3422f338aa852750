/*
 * Shows one product's sales as a filterable table with a totals line. loadDetail or loadCancelled
 * hands a report query to a LatestRequestLoader, whose callback passes the resulting rows to
 * showRows. showRows stores the rows, loads the product image the first time, fills the
 * SaleTableModel and recomputes totals. Typing in the search field rebuilds the row sorter through
 * filterRows, which also recomputes totals, so after each load or filter the totals label covers
 * just the visible rows. The analysis button opens a SalesChartFrame with the last rows stored by
 * showRows.
 */
package vista.reportes.sales;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.detalle.DecimalCellRenderer;

public final class ProductDetailPanel extends JPanel implements ActionListener {

    private javax.swing.JTable table;
    private SaleTableModel detailModel;
    private RestrictedTextField searchField;
    private javax.swing.JPanel searchPanel;
    private IconLabel searchLabel;

    private ProductImagePanel productImage;
    private IconLabel totalsLabel;
    private IconLabel subtotalLabel;

    private final Producto product;

    /**
     * Last rows passed to showRows, and the data the analysis chart is built from; it stays null
     * until the first showRows call.
     */
    private ArrayList<String[]> rows;

    private IconButton analysisButton;
    /**
     * Id of the product whose image is shown; -1 means none yet, so the first showRows call loads
     * the image for any other id.
     */
    private int lastProductId = -1;

    public ProductDetailPanel(Producto producto) {
        super(new BorderLayout());
        this.product = producto;

        this.detailModel = new SaleTableModel(new ArrayList<>());
        this.table = new DetailTable(ProductDetailPanel.this, this.detailModel);
        this.table.getTableHeader().setReorderingAllowed(false);
        // This automatic sorter only lasts until the first search keystroke, because filterRows
        // installs a new TableRowSorter on every call.
        this.table.setAutoCreateRowSorter(true);

        this.searchPanel = new JPanel();

        this.productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.searchLabel.setDisplayedMnemonic('B');
        this.searchField = new RestrictedTextField("", 25, 25, 14);
        this.searchField.setAllowedChars(new char[]{}, false);
        this.searchLabel.setLabelFor(searchField);
        this.totalsLabel = new IconLabel("");
        this.totalsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.subtotalLabel = new IconLabel("");
        this.subtotalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.analysisButton = new IconButton("ANALISIS", "/i/sync_20x20.png", "ANALISIS");

        searchPanel.add(productImage);
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);
        JPanel panel = new JPanel(new GridLayout(3, 1));
        panel.add(analysisButton);
        panel.add(totalsLabel);
        panel.add(subtotalLabel);

        super.add(searchPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        super.add(panel, BorderLayout.SOUTH);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent ke) {
                // Enter moves focus to the table and selects the first visible row, so the user
                // can go from search to results without the mouse; nothing happens if the filter
                // left no rows.
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent ke) {
                // Every other released key reapplies the filter with the whole current text; Enter
                // is left out so the first-row selection just made is not followed by a refilter.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }
        });

        analysisButton.addActionListener(this);

        // Formato de las columnas numericas
        this.table.getColumnModel().getColumn(4).setCellRenderer(new DecimalCellRenderer());
        // Getting columns 3, 4, 6 and 7 needs the model to report at least eight columns even
        // while it is empty, otherwise getColumn throws here.
        this.table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newCurrencyField());

    }

    public final void filterRows(String regex) {
        // Each call builds a new sorter, so any column sort the user picked is dropped;
        // Pattern.quote makes the text literal, so 1.5 matches only the characters 1.5 and not
        // 1x5, and regexFilter keeps a row when any of its columns contains the text.
        TableRowSorter<? extends TableModel> tr = new TableRowSorter<>(table.getModel());
        tr.setRowFilter(RowFilter.regexFilter(Pattern.quote(regex)));
        table.setRowSorter(tr);
        // Totals are recomputed only after the new sorter is set, because updateTotals walks the
        // table's visible rows.
        updateTotals();
    }

    // Cargador de los reportes de detalle; lo usan loadDetail y loadCancelled
    private final LatestRequestLoader loader = new LatestRequestLoader();

    public final void loadDetail(Date from, Date to, int tipo, boolean showAprvParams) {
        final Date fromCopy = LatestRequestLoader.copyDate(from);
        final Date toCopy = LatestRequestLoader.copyDate(to);
        loader.load(
                () -> FabricaReportes.generarReporte(ReportesSql.ReporteTipo.DETALLE_VENTAS,
                        fromCopy, toCopy, tipo, "TODOS", product.getId(),
                        showAprvParams ? FiltroReporte.OrigenFiltro.APP : FiltroReporte.OrigenFiltro.ESCRITORIO),
                rows -> showRows(rows));
    }

    public final void loadCancelled(Date from, Date to, int tipo) {
        final Date fromCopy = LatestRequestLoader.copyDate(from);
        final Date toCopy = LatestRequestLoader.copyDate(to);
        loader.load(
                () -> FabricaReportes.generarReporte(ReportesSql.ReporteTipo.DETALLE_VENTAS,
                        fromCopy, toCopy, tipo, "CANCELADO", product.getId(),
                        FiltroReporte.OrigenFiltro.TODOS),
                rows -> showRows(rows));
    }

    private void showRows(ArrayList<String[]> rows) {
        this.rows = rows;
        // La imagen solo se carga cuando cambia el producto mostrado
        if (product.getId() != lastProductId) {
            // product is final, so after the first load the id never differs and later loads keep
            // the image already shown.
            productImage.loadImage(product, 150, "");
            lastProductId = product.getId();
        }
        detailModel.setRows(rows);
        updateTotals();
    }

    private void updateTotals() {
        int rowCount = table.getRowCount();
        int i, vrow;
        String qty, sale, profit;
        float teor_qty = 0;
        float teor_sale = 0;
        float teor_profit = 0;
        for (i = 0; i < rowCount; i++) {
            // View row i is mapped to its model index so the sums read the matching entry of
            // detailModel.rows while the table is sorted or filtered; rows hidden by the filter
            // are not counted.
            vrow = table.convertRowIndexToModel(i);
            String[] arrays = this.detailModel.rows.get(vrow);
            qty = arrays[4];
            sale = arrays[6];
            profit = arrays[7];
            // Columns 4, 6 and 7 feed the CANTIDAD, IMPORTE and GANANCIA totals; text that is not
            // a number makes parseFloat throw and the label keeps its old text. Example: visible
            // quantities 2 and 3.5 give CANTIDAD : 5.5.
            teor_qty += Float.parseFloat(qty);
            teor_sale += Float.parseFloat(sale);
            teor_profit += Float.parseFloat(profit);
        }
        totalsLabel.setText("[VENTAS : " + rowCount + "]" + "[CANTIDAD : " + teor_qty + "]" + "[IMPORTE : " + AppUtils.formatCurrency(teor_sale) + "]" + "[GANANCIA : " + AppUtils.formatCurrency(teor_profit) + "]");
    }

    // Listener
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == analysisButton) {
            // The chart frame is built later on the event thread from the rows field as it stands
            // then; each click creates a new frame, and HIDE_ON_CLOSE only hides it on close.
            SwingUtilities.invokeLater(() -> {
                SalesChartFrame frame = new SalesChartFrame(product.getDescripcion(), rows);
                frame.setSize(800, 600);
                frame.setLocationRelativeTo(null);
                frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                frame.setVisible(true);
            });
        }
    }

}
