/*
 * Shows sold products in a sortable, searchable table, with amount and profit totals and the image
 * and sale date of the selected row. Rows come in through loadData and are removed by clear, both
 * acting on the shared SalesTableModel. After every change to the rows or the search filter, both
 * totals are recomputed over only the rows the view shows. Lookups for a selected row read the
 * barcode in view column 0 and go back to the model row. Menu items open per-product windows using
 * the date range and mode stored by setDateRange or loadData. The export and tree buttons pass the
 * model's whole row list on.
 */
package vista.reportes.ventas.tabla;

import api.AppStrings;
import api.AppUtils;
import api.ProductFileReader;
import api.HighlightCellRenderer;

import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ProductoDesdeFila;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.detalle.DecimalCellRenderer;
import vista.reportes.sales.ProductDetailPanel;
import vista.reportes.sales.SalesDetailFrame;

public class SalesReportPanel extends JPanel
        implements ActionListener, FocusListener {

    /**
     * Request loader whose pending work is cancelled each time clear runs.
     */
    private final LatestRequestLoader loader = new LatestRequestLoader();
    private JTable table;
    private SalesTableModel model;
    private RestrictedTextField searchField;
    private JPanel panelEast;
    private IconLabel labelQuery;
    private IconLabel labelImporteTotal;
    private IconLabel labelProfitTotal;
    private IconLabel labelSelledDate;
    private ProductImagePanel labelImage;

    private Date startDate;
    private Date endDate;

    private IconButton buttonExport;
    private IconButton buttonViewSelledTree;
    private int filterMode;
    /**
     * Shared by every panel instance and keyed by barcode; the shown code only adds entries, from
     * the VENTAS DETALLADAS item, so a product built once is reused for that barcode afterwards.
     */
    private static final Map<String, Producto> productCache = new HashMap<>();

    /**
     * Copies both dates so later changes to the caller's Date objects do not shift the stored
     * range; null stays null, and a null start makes the detail title read TODAS LAS VENTAS.
     */
    public final void setDateRange(Date start, Date end, int mode) {
        this.startDate = start == null ? null : new Date(start.getTime());
        this.endDate = end == null ? null : new Date(end.getTime());
        this.filterMode = mode;
    }
    
    public SalesReportPanel() {
        super(new BorderLayout());
        
        this.panelEast = new JPanel();
        this.labelImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"),150);       
        this.searchField = new RestrictedTextField("",
                27,
                35,
                14
        );
        // Extra punctuation the search field accepts, so codes and descriptions containing these
        // symbols can be typed.
        searchField.setAllowedChars(new char[]{
            '#', ' ', '.', '@', '-', '/', '&'
        },
                false);
        this.labelQuery = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // Together with setLabelFor, Alt+B moves focus to the search field.
        labelQuery.setDisplayedMnemonic(KeyEvent.VK_B);
        labelQuery.setLabelFor(searchField);
        this.labelProfitTotal = new IconLabel("", "entrada_25x25.png");
        labelProfitTotal.setHorizontalTextPosition(SwingConstants.RIGHT);
        labelProfitTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        this.labelImporteTotal = new IconLabel("", "ventas_realizadas_25x25.png");
        labelImporteTotal.setHorizontalTextPosition(SwingConstants.RIGHT);
        labelImporteTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        model = new SalesTableModel(new ArrayList<>());
        // Column widths are adjusted while cells render, so sizing follows the current data.
        table = new JTable(model) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer,
                    int row, int column) {
                Component comp = super.prepareRenderer(renderer, row, column);
                // An out-of-range column index is swallowed, so the cell still renders and its
                // width stays as it was.
                try {
                    int result;
                    // Quantity gets a fixed 80 and amount and profit a fixed 115; any other column
                    // only grows, for example a 120 px cell with 1 px spacing lifts a 100 px
                    // column to 121, while a narrower cell leaves it unchanged.
                    if (column == 4 || column == 5 || column == 6) {
                        TableColumn col = getColumnModel().getColumn(column);
                        col.setPreferredWidth(column == 4 ? 80 : 115);
                    } else {
                        result = comp.getPreferredSize().width;
                        TableColumn col = getColumnModel().getColumn(column);
                        col.setPreferredWidth(Math.max(result + getIntercellSpacing().width,
                                col.getPreferredWidth()));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                return comp;
            }
        };
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // Gives click-to-sort headers until applyFilter installs its own sorter.
        table.setAutoCreateRowSorter(true);

        updateProfitTotal();
        updateImporteTotal();
        this.labelSelledDate = new IconLabel("", "a/date_selled_25x25.png");
        labelSelledDate.setHorizontalTextPosition(SwingConstants.RIGHT);
        labelSelledDate.setHorizontalAlignment(SwingConstants.RIGHT);
        this.buttonExport = new IconButton("EXPORTAR", "/i/excel_25x25.png", "PRESIONA EL BOTÓN PARA EXPORTAR LA LISTA");
        this.buttonViewSelledTree = new IconButton(
                AppStrings.PRODUCTS_LABEL + " VENDIDOS",
                "/i/nodo_25x25.png",
                "PRESIONA EL BOTÓN PARA VER LOS PRODUCTOS VENDIDOS EN FORMA DE ARBOL");
        // Must come after labelImage, labelSelledDate and the model exist, since clear touches all
        // of them; it sets the empty image, empty rows and zero totals.
        clear();
        
        panelEast.add(labelImage);
        
        JPanel panelQuery = new JPanel(new GridLayout(2, 1));

        JPanel ls = new JPanel(new FlowLayout());
        ls.add(labelQuery);
        ls.add(searchField);
        panelQuery.add(ls);
        // In simple mode the sale-date label is left out, matching the model, which then has no
        // VENDIDO column.
        if (!AppUtils.simpleMode) {
            panelQuery.add(labelSelledDate);
        }
        panelEast.add(panelQuery);
        JPanel resumeContainer = new JPanel(new GridLayout(2, 1));
        JPanel resumePanel = new JPanel(new FlowLayout());
        resumePanel.add(labelImporteTotal);
        resumePanel.add(labelProfitTotal);
        resumeContainer.add(resumePanel);

        JPanel optionPanel = new JPanel(new FlowLayout());        
        optionPanel.add(buttonViewSelledTree);
        optionPanel.add(buttonExport);
        resumeContainer.add(optionPanel);
        
        
        add(panelEast,BorderLayout.NORTH);
        // No constraint means BorderLayout center, so the table takes the remaining space.
        add(new JScrollPane(table));
        add(resumeContainer, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // Refilters on every released key except Enter; Enter is handled in keyTyped
                // instead.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter();
                }
            }
            
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        // Selects view row 0, which is the first row after sorting and filtering,
                        // so Enter jumps from the search to the top match.
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        //Menu contextual
        final JPopupMenu menu = new JPopupMenu();
        Font itemMenuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        //detalle de ventas por precio y presentacion
        final JMenuItem itemPrices = new JMenuItem("CANTIDAD POR PRECIO/PRESENTACIÓN", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        // Builds a product from the selected raw row and opens a separate per-presentation report
        // loaded with this panel's current range and mode.
        itemPrices.addActionListener((ActionEvent e) -> {
            Producto p = ProductoDesdeFila.productoDesdeFila(getSelectedRowData());
            JFrame frame = new JFrame("VENTAS > CANTIDAD POR PRESENTACION : " + p.getDescripcion());
            frame.setSize(720, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            var reportPanel
                    = new vista.reportes.sales.SalesReportPanel(p);
            reportPanel.loadReport(startDate, endDate, filterMode, 
                FiltroReporte.OrigenFiltro.APP);
            frame.add(reportPanel);
            frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
        });
        //ventas detalladas del producto
        final JMenuItem viewDetailItem
                = new JMenuItem("VENTAS DETALLADAS", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        viewDetailItem.addActionListener((ActionEvent e) -> {
            // Runtime failures while building the window are logged at SEVERE rather than thrown
            // on the event thread.
            try {
                String selectedBarcode
                        = getSelectedCode(); // usando el código como clave
                Producto p = productCache.get(selectedBarcode);
                if (p == null) {
                    p = ProductoDesdeFila.productoDesdeFila(getSelectedRowData());
                    productCache.put(selectedBarcode, p);
                }
                String baseTitle
                        = "VENTAS > DETALLADA : " + p.getDescripcion();
                String title;
                // Agregar indicador de filtro si hay fechas definidas
                if (startDate != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    if (endDate != null) {
                        title = baseTitle + " [FILTRADO: " + sdf.format(startDate) + " - " + sdf.format(endDate) + "]";
                    } else {
                        title = baseTitle + " [FILTRADO: " + sdf.format(startDate) + "]";
                    }
                } else {
                    title = baseTitle + " [TODAS LAS VENTAS]";
                }
                JFrame frame = new JFrame(title);
                frame.setSize(720, 500);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                ProductDetailPanel detailPanel = new ProductDetailPanel(p);
                detailPanel.loadDetail(startDate, endDate, filterMode,true);
                frame.add(detailPanel);
                frame.revalidate();
                frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                Logger.getLogger(SalesReportPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        final JMenuItem itemCopy = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        itemCopy.addActionListener((ActionEvent e) -> {
            // Copies the selected row's barcode to the system clipboard and confirms with a short
            // info message.
            if (hasSelection()) {
                //para copiar el codigo de barra
                StringSelection stringSelection
                = new StringSelection(getSelectedCode());
                Clipboard clpbrd
                        = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection, null);
                AppUtils.showInfo(AppStrings.BARCODE_LABEL,
                        "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });
        final var itemDelete
                = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("cancel_red_25x25.png"));
        itemDelete.addActionListener((ActionEvent ae) -> {
            if (hasSelection()) {
                // Removes the row from the model's list only; the totals are recomputed because
                // the visible rows changed.
                model.removeByCode(getSelectedCode());
                updateProfitTotal();
                updateImporteTotal();
            }
        });

        itemDelete.setFont(itemMenuFont);
        viewDetailItem.setFont(itemMenuFont);
        itemPrices.setFont(itemMenuFont);
        itemCopy.setFont(itemMenuFont);

        menu.add(itemPrices); //PRECIOS x PRESENTACION
        menu.add(viewDetailItem);
        // Deletion is offered only outside simple mode.
        if(!AppUtils.simpleMode){
            menu.add(itemDelete);
        }
        menu.add(itemCopy);
        table.setComponentPopupMenu(menu);
        table.getSelectionModel().addListSelectionListener(event->{
            // Skips intermediate events while the selection is still changing, so image loading
            // runs once per final selection.
            if (event.getValueIsAdjusting()) {
                return;
            }            
            if (hasSelection()) {
                Object[] productRecord = getSelectedRowData();
                if (productRecord == null || productRecord[0] == null) {
                    return;
                }
                // Element 0 of the raw row is the product id; no table column shows it, since the
                // model's columns start at element 1.
                int id = AppUtils.toInt(productRecord[0].toString());
                String soldDate = "";
                // Rows with fewer than nine elements, or a null date, keep soldDate empty.
                if(productRecord.length > 8)
                    if(productRecord[8] != null)
                        soldDate = productRecord[8].toString();
                
                labelImage.loadImageById(id, 150,"");
                String message
                        = "VENDIDO : " + AppUtils.formatDate(soldDate);

                labelSelledDate.setText(message);
            }
        });
        searchField.addFocusListener(this);
        buttonExport.addActionListener(this);
        buttonViewSelledTree.addActionListener(this);
        // Columns 4, 5 and 6 are quantity, amount and profit; the model always has at least seven
        // columns, so these indexes exist in both modes.
        table.getColumnModel().getColumn(4).setCellRenderer(new DecimalCellRenderer());//cantidad
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());//importe
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());//ganancia
    }

    @SuppressWarnings("unchecked")
    private void applyFilter() {
        String keyword = searchField.getText();
        List<RowFilter<Object, Object>> rowFilters = new ArrayList<>();
        if (AppUtils.simpleMode) {
            rowFilters.add(RowFilter.regexFilter(Pattern.quote(keyword)));
        } else {
            for (String terminokeyword : keyword.split(" ")) {
                rowFilters.add(RowFilter.regexFilter(Pattern.quote(terminokeyword)));
            }
        }
        RowFilter<Object, Object> filter = RowFilter.andFilter(rowFilters);
        SalesTableModel modelo = (SalesTableModel) table.getModel();
        // A fresh sorter replaces the previous one on each keystroke, so any header sort the user
        // picked is dropped.
        TableRowSorter<SalesTableModel> rowSorter
                = new TableRowSorter<>(modelo);
        rowSorter.setRowFilter(filter);
        table.setRowSorter(rowSorter);
        // Totals now reflect only the rows that pass the filter.
        updateProfitTotal();
        updateImporteTotal();
    }
    
    /**
     * Reads the barcode from view column 0 and returns the first model row with that barcode;
     * returns null when nothing valid is selected or the lookup throws, for example when no row
     * has that code.
     */
    private Object[] getSelectedRowData() {
        int selectedRow = table.getSelectedRow();
        Object[] productRecord = null;
        if (selectedRow < 0 || selectedRow >= table.getRowCount()) {
            return null;
        }
        try {
            String code=(String)table.getValueAt(selectedRow, 0);
            return model.getRowByCode(code);
        } catch (Exception e) {}
        return productRecord;
    }

    /**
     * Both checks must hold: a selected index of at least 0 and a non-empty selection model.
     */
    private boolean hasSelection() {//true si hay una venta seleccionada
        return table.getSelectedRow() >= 0
                && !table.getSelectionModel().isSelectionEmpty();

    }

    /**
     * Stores the given date references as they are and leaves filterMode unchanged; setRows copies
     * the list's elements into the model's own list.
     */
    public final void loadData(ArrayList<String[]> selledList, Date start, Date end) {
        this.startDate = start;
        this.endDate = end;
        model.setRows(selledList);
        updateProfitTotal();
        updateImporteTotal();
    }

    public final void clear() {
        // Cancels pending loads first, so work already in progress is stopped before the table is
        // emptied.
        loader.cancel();        
        labelImage.loadImage(null, 150,"");
        model.clearRows();
        labelSelledDate.setText("");
        updateProfitTotal();
        updateImporteTotal();
    }

    /**
     * Expects a selected row; column 0 of the view is the barcode.
     */
    private String getSelectedCode() {
        return (String) table.getValueAt(table.getSelectedRow(), 0);
    }
    
    /**
     * Sums model column 6 over the visible rows, mapping each view index to its model index; for
     * example visible profits 10.5 and 4.25 show 14.75.
     */
    private void updateProfitTotal() {
        float total = 0;
        float c;
        int row_index;
        for (int i = 0; i < table.getRowCount(); i++) {
            row_index = table.convertRowIndexToModel(i);
            c = Float.parseFloat(table.getModel().getValueAt(row_index, 6).toString());
            total += c;
        }
        labelProfitTotal.setText("GANANCIA : " + AppUtils.formatMoney(total));
    }

    /**
     * Same summation over model column 5, the amount.
     */
    private void updateImporteTotal() {
        float total = 0;
        float c;
        int row_index;
        for (int i = 0; i < table.getRowCount(); i++) {
            row_index = table.convertRowIndexToModel(i);
            c = Float.parseFloat(table.getModel().getValueAt(row_index, 5).toString());
            total += c;
        }
        labelImporteTotal.setText("IMPORTE : " + AppUtils.formatMoney(total));
    }

    @Override
    public void focusGained(FocusEvent fe) {
        // Selecting all on focus makes the next typed text replace the previous search.
        if (fe.getSource().equals(searchField)) {
            searchField.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent fe) {
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Exports every row in the model together with the column names, whatever the current
        // filter, and warns when the model is empty.
        if (ae.getSource() == buttonExport) {
            if (model.rows.size() > 0) {
                ProductFileReader.exportSoldProducts(model.rows, model.columnNames);
                AppUtils.showInfo("ARCHIVO",
                        "ARCHIVO CREADO EXITOSAMENTE", 3);
            } else {
                AppUtils.showWarning("EXPORTAR",
                        "CARGUE LOS DATOS A EXPORTAR", 3);
            }
        }
        if (ae.getSource() == buttonViewSelledTree) {
            // The tree view also receives the full row list, not only the filtered rows.
            SalesDetailFrame.show(model.rows);
        }
    }

}
