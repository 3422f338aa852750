/*
 * A panel that lists purchased products in a table filled through loadRows, filters the visible
 * rows live from a search field and shows the sum of column 5 for the visible rows in the footer.
 * Selecting a row loads the product image using the id in column 0 and shows the purchase date
 * from column 7. A right-click menu opens per-product report windows that use the date range and
 * mode stored by setDateRange, so setDateRange should be called before those items are used.
 * clearAll cancels the panel's loader and resets the table, image and labels.
 */
package vista.reportes.historial;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ProductoDesdeFila;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.compras5.PresentationReportPanel;
import vista.reportes.compras5.PriceHistoryFrame;
import vista.reportes.compras5.ProductTableModel;
import vista.reportes.compras5.PurchaseDetailPanel;

public class PurchaseHistoryPanel extends JPanel implements FocusListener {

    /**
     * Only clearAll touches this loader, to cancel it. The price-history menu item creates its own
     * loader on each click, so clearAll does not cancel that request.
     */
    private final LatestRequestLoader reportLoader = new LatestRequestLoader();
    /**
     * Set only by setDateRange and passed unchanged as the mode argument to the presentation and
     * history report panels; it stays 0 until setDateRange is called.
     */
    private int filterMode;
    private JTable table;
    private ProductTableModel tableModel;
    private RestrictedTextField searchField;
    private ProductImagePanel productImage;
    private IconLabel totalLabel;
    /**
     * setDateRange stores copies of these, so later changes to the caller's Date objects have no
     * effect here. They stay null until that call, and null is passed on as-is to the report
     * panels.
     */
    private Date startDate, endDate;
    private JPanel topPanel;
    private IconLabel searchLabel, statusLabel;

    public PurchaseHistoryPanel() {
        super(new BorderLayout());
        topPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 27, 25, 14);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        tableModel = new ProductTableModel(new ArrayList<String[]>());
        table = new JTable(tableModel) {
            // Columns 4 and 5 get fixed widths; the others grow to fit their widest cell.
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int columnIndex) {
                // A negative row index has no cell to render, so no component is prepared.
                if (rowIndex < 0) {
                    return null;
                }
                Component component = null;
                try {
                    component = super.prepareRenderer(renderer, rowIndex, columnIndex);
                    if (columnIndex == 4 || columnIndex == 5) {
                        TableColumn col = getColumnModel().getColumn(columnIndex);
                        col.setPreferredWidth(columnIndex == 4 ? 80 : 115);
                    } else {
                        int rendererWidth = component.getPreferredSize().width;
                        TableColumn col = getColumnModel().getColumn(columnIndex);
                        // The width only ever grows. For example, a cell that renders 120 wide,
                        // with spacing 1 and a current preferred width of 75, gives 121, and a
                        // later narrower cell leaves it at 121.
                        col.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, col.getPreferredWidth()));
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
                return component;
            }
        };
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        // This first sorter is replaced by applyFilter on each keystroke, and the new sorter has
        // no sort keys, so a sort chosen by clicking a header is lost when the filter runs.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        statusLabel = new IconLabel("", "a/date_selled_25x25.png");
        statusLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        totalLabel = new IconLabel("", "compras_realizadas2_25x25.png");
        totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // Runs while the model is still empty, so the footer starts with a total of zero.
        updateTotal();
        productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        topPanel.add(productImage);
        JPanel upPanel = new JPanel(new GridLayout(2, 1));
        JPanel flPanel = new JPanel(new FlowLayout());
        flPanel.add(searchLabel);
        flPanel.add(searchField);
        upPanel.add(flPanel);
        // The status label is still updated on selection in simple mode, but it is only shown
        // outside simple mode.
        if (!AppUtils.simpleMode) {
            upPanel.add(statusLabel);
        }
        topPanel.add(upPanel);
        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(table));
        add(totalLabel, BorderLayout.SOUTH);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Every released key except Enter re-runs the filter, including keys that do not
                // change the text.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Enter moves focus to the table and selects view row 0, which after filtering is
                // the first matching row. Nothing happens when no row is visible.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });
        final JPopupMenu popupMenu = new JPopupMenu();
        Font menuItemFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem presentationItem = new JMenuItem("CANTIDAD POR PRECIO/PRESENTACIÓN", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        presentationItem.addActionListener(e -> {
            try {
                // Any runtime exception raised while converting the selected row or building the
                // window is logged and does not propagate.
                Producto producto = ProductoDesdeFila.convertir(getSelectedRowData());
                JFrame dialog = new JFrame("COMPRAS/APP > CANTIDAD/PRESENTACION : " + producto.getDescripcion());
                dialog.setSize(720, 500);
                dialog.setLocationRelativeTo(null);
                // The window is shown before the report panel is added and loaded, so it first
                // appears empty.
                dialog.setVisible(true);
                PresentationReportPanel reportpanel = new PresentationReportPanel(producto);
                reportpanel.loadReport(startDate, endDate, filterMode, FiltroReporte.OrigenFiltro.APP);
                dialog.add(reportpanel);
                dialog.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                java.util.logging.Logger.getLogger(PurchaseHistoryPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        });
        JMenuItem historyItem = new JMenuItem("HISTORIAL", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        historyItem.addActionListener(e -> {
            try {
                Producto producto = ProductoDesdeFila.convertir(getSelectedRowData());
                JFrame dialog = new JFrame("HISTORIAL DE COMPRAS/APP: " + producto.getDescripcion());
                dialog.setSize(720, 500);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                PurchaseDetailPanel reportpanel = new PurchaseDetailPanel(producto);
                reportpanel.loadReport(startDate, endDate, filterMode, FiltroReporte.OrigenFiltro.APP);
                dialog.add(reportpanel);
                dialog.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                java.util.logging.Logger.getLogger(PurchaseHistoryPanel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        });
        JMenuItem priceHistoryItem = new JMenuItem("HISTORICO PRECIOS", AppUtils.loadIcon("ventas_realizadas_25x25.png"));
        priceHistoryItem.addActionListener(e -> {
            Producto producto = ProductoDesdeFila.convertir(getSelectedRowData());
            // The price history uses a fixed filter with null dates and mode 0, so it ignores the
            // panel's stored date range and filterMode.
            FiltroReporte filtroReporte = FabricaReportes.crearFiltro(null, null, 0, "TODOS", FiltroReporte.OrigenFiltro.APP);
            // The first lambda runs the query and the second receives its rows and builds the
            // window. Unlike the other items, a failure here is not caught and logged.
            new LatestRequestLoader().load(
                    () -> FabricaReportes.crearServicio().consultaReporte(ReportesSql.ReporteTipo.HISTORICO_PRECIOS_COMPRA, filtroReporte, producto.getId()).legacy(),
                    rows -> {
                        PriceHistoryFrame frame = new PriceHistoryFrame("Histórico de Precios/APP : " + producto.getDescripcion(), rows);
                        frame.setSize(800, 400);
                        frame.setLocationRelativeTo(null);
                        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                        frame.setVisible(true);
                    });
        });
        JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        copyItem.addActionListener(e -> {
            // The copy item does nothing when no row is selected.
            if (table.getSelectedRow() < 0)
                return;
            StringSelection selection = new StringSelection(getSelectedKey());
            Clipboard systemClip = Toolkit.getDefaultToolkit().getSystemClipboard();
            systemClip.setContents(selection, null);
            AppUtils.showNotification(AppStrings.BARCODE_LABEL, "COPIADO : " + getSelectedKey(), 3);
        });
        presentationItem.setFont(menuItemFont);
        copyItem.setFont(menuItemFont);
        historyItem.setFont(menuItemFont);
        priceHistoryItem.setFont(menuItemFont);
        popupMenu.add(presentationItem);
        popupMenu.add(historyItem);
        popupMenu.add(priceHistoryItem);
        popupMenu.add(copyItem);
        table.setComponentPopupMenu(popupMenu);
        // Skipping adjusting events gives one update per settled selection. Clearing the selection
        // leaves the last image and date in place.
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                boolean selected = !table.getSelectionModel().isSelectionEmpty();
                if (selected) {
                    // Column 0 holds the id that is parsed for the image lookup. Column 7 holds
                    // the purchase date text, and a null there becomes an empty string before
                    // formatting.
                    Object data = getSelectedRowData()[0];
                    String status = "";
                    int id = AppUtils.parseInt(data.toString());
                    if (getSelectedRowData()[7] != null) {
                        status = getSelectedRowData()[7].toString();
                    }
                    productImage.loadImageById(id, 150, "");
                    String statusStr = "COMPRADO : " + AppUtils.formatDate(status);
                    statusLabel.setText(statusStr);
                }
            }
        });
        searchField.addFocusListener(this);
        // Column 5 is shown as currency and is the same column that updateTotal sums.
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    public final void setDateRange(Date start, Date end, int modo) {
        this.startDate = start == null ? null : new Date(start.getTime());
        this.endDate = end == null ? null : new Date(end.getTime());
        this.filterMode = modo;
    }

    private void applyFilter() {
        String text = searchField.getText();
        TableRowSorter<ProductTableModel> sorter;
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        // In simple mode the whole text is one pattern; otherwise every word must match.
        if (AppUtils.simpleMode) {
            // With no column indexes, a row passes if any column contains the text literally.
            // Matching is case-sensitive. Empty text matches every row.
            filters.add(RowFilter.regexFilter(Pattern.quote(text)));
        } else {
            // split drops trailing empty parts, but repeated inner spaces yield empty parts whose
            // quoted pattern matches every row, so they do not narrow the result. For "arroz 1kg"
            // a row passes when some column contains "arroz" and some column, which may be a
            // different one, contains "1kg".
            String[] partes = text.split(" ");
            for (String parte : partes) {
                filters.add(RowFilter.regexFilter(Pattern.quote(parte)));
            }
        }
        // andFilter requires every word's filter to pass.
        RowFilter<Object, Object> rowFilter = RowFilter.andFilter(filters);
        sorter = new TableRowSorter<>((ProductTableModel) table.getModel());
        sorter.setRowFilter(rowFilter);
        // A fresh sorter is installed each time instead of changing the filter on the current one.
        table.setRowSorter(sorter);
        // The total is recomputed after filtering, so it reflects only the rows still visible.
        updateTotal();
    }

    /**
     * Loops over view rows, so filtered-out rows are excluded, and parses column 5 as a float. For
     * example, visible values "10.5" and "4" give 14.5. Text in that column that is not a number
     * throws NumberFormatException. Because the sum is a float, large totals can lose cents.
     */
    private void updateTotal() {
        float prices = 0f;
        for (int i = 0; i < table.getRowCount(); i++) {
            prices += Float.parseFloat(table.getValueAt(i, 5).toString());
        }
        totalLabel.setText("INVERSIÓN BRUTA : " + AppUtils.formatCurrency(prices));
    }

    private String getSelectedKey() {
        // getValueAt takes view indexes, so this returns the key of the row as it is currently
        // sorted and filtered. It must only be called when a row is selected.
        return (String) table.getValueAt(table.getSelectedRow(), 0);
    }

    private Object[] getSelectedRowData() {
        // The row is looked up again in the model by its column-0 key, so the full row data is
        // returned even for columns the view does not display.
        return tableModel.findRow((String) table.getValueAt(table.getSelectedRow(), 0));
    }

    public final void loadRows(ArrayList<String[]> rows) {
        // The footer is updated after the rows are replaced so that the total matches the new
        // data.
        tableModel.setRows(rows);
        updateTotal();
    }

    public final void clearAll() {
        // Cancelling first stops a pending load of this loader from filling the table after it has
        // been cleared.
        reportLoader.cancel();
        productImage.loadImage(null, 150, "");
        tableModel.clear();
        statusLabel.setText("");
        updateTotal();
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (e.getSource().equals(searchField)) {
            // Selecting all the text on focus lets the next typed text replace the previous query.
            searchField.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }
}
