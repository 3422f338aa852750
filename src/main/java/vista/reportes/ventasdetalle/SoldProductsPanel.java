/*
 * Lists the products sold in a date range in a searchable table, with the product image, sale date
 * and two summed amounts around it. setData() fills SoldProductsTableModel and recomputes the
 * totals; the search field rebuilds a row filter on key release and on focus changes. Selecting a
 * row looks the product up by barcode to load its image and sale date. A right-click menu opens a
 * detail frame, copies the barcode or removes the row from the list; the detail frame uses the
 * range given to setRange().
 */
package vista.reportes.ventasdetalle;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.ProductoDesdeFila;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.detalle.DecimalCellRenderer;
import vista.reportes.sales.ProductDetailPanel;

public class SoldProductsPanel extends JPanel implements ActionListener, FocusListener {

    private final LatestRequestLoader loadPanel = new LatestRequestLoader();
    private SoldProductsTableModel tableModel;
    private RestrictedTextField searchField;
    private JPanel headerPanel;
    private IconLabel searchLabel, profitLabel, totalLabel, soldLabel;
    private ProductImagePanel productImage;
    private JTable salesTable;
    private Date fromDate, toDate;
    private IconButton exportButton, treeButton;
    private int interval;

    /**
     * Stores copies so later changes to the caller's Date objects do not alter the range; null
     * stays null and is passed on as is.
     */
    public final void setRange(Date from, Date to, int interval) {
        this.fromDate = from == null ? null : new Date(from.getTime());
        this.toDate = to == null ? null : new Date(to.getTime());
        this.interval = interval;
    }

    public SoldProductsPanel() {
        super(new BorderLayout());
        headerPanel = new JPanel();

        //inicialiar header
        productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        searchField = new RestrictedTextField("", 27, 35, 14);
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // With setLabelFor, the B mnemonic on the label moves keyboard focus to the search field.
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        totalLabel = new IconLabel("", "entrada_25x25.png");
        totalLabel.setHorizontalTextPosition(JLabel.RIGHT);
        totalLabel.setHorizontalAlignment(JLabel.RIGHT);
        
        profitLabel = new IconLabel("", "ventas_realizadas_25x25.png");
        profitLabel.setHorizontalTextPosition(JLabel.RIGHT);
        profitLabel.setHorizontalAlignment(JLabel.RIGHT);
        
        //inicializar tabla
        var data = new ArrayList<String[]>();
        tableModel = new SoldProductsTableModel(data);
        // Columns other than 4, 5 and 6 only ever widen: each rendered cell raises the preferred
        // width to its own width plus the intercell spacing when that is larger. For example, a
        // 140 px cell with 1 px spacing raises a column of 120 to 141. Columns 4, 5 and 6 are
        // fixed at 80, 115 and 115. Column reordering is disabled, so these view indices match the
        // model columns. An out-of-range column index is ignored.
        salesTable = new JTable(tableModel) {
            //override renderer for adjust width to longest cell
            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                var component = super.prepareRenderer(renderer, row, column);

                try {
                    if (column != 4 && column != 5 && column != 6) {
                        int rendererWidth = component.getPreferredSize().width;
                        TableColumn tableColumn = getColumnModel().getColumn(column);
                        tableColumn.setPreferredWidth(
                                Math.max(rendererWidth + getIntercellSpacing().width,
                                        tableColumn.getPreferredWidth()));
                    } else {
                        TableColumn tableColumn = getColumnModel().getColumn(column);
                        int width = column == 4 ? 80 : 115;
                        tableColumn.setPreferredWidth(width);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }

                return component;
            }
        };
        salesTable.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        salesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        salesTable.getTableHeader().setReorderingAllowed(false);
        // applyFilter() later replaces this sorter with a new TableRowSorter, which starts with no
        // sort keys.
        salesTable.setAutoCreateRowSorter(true);
        //totales
        updateTotal();
        updateProfit();

        //vendido label
        soldLabel = new IconLabel("", "a/date_selled_25x25.png");
        soldLabel.setHorizontalTextPosition(JLabel.RIGHT);
        soldLabel.setHorizontalAlignment(JLabel.RIGHT);

        //boton para exportar la lista a excel
        exportButton = new IconButton("EXPORTAR", "/i/excel_25x25.png", "PRESIONA EL BOTÓN PARA EXPORTAR LA LISTA");

        //boton para ver en forma de tree
        treeButton = new IconButton(AppStrings.PRODUCTS_LABEL + " VENDIDOS", "/i/nodo_25x25.png", "PRESIONA EL BOTÓN PARA VER LOS PRODUCTOS VENDIDOS EN FORMA DE ARBOL");
        //reset elementos
        reset();

        //agregar elementos al header
        headerPanel.add(productImage);
        var searchColumn = new JPanel(new GridLayout(2, 1));

        var searchRow = new JPanel(new FlowLayout());
        searchRow.add(searchLabel);
        searchRow.add(searchField);

        searchColumn.add(searchRow);
        
        // The sale-date label, like the VENDIDO column of the model, appears only outside
        // restricted mode.
        if(!AppUtils.restrictedMode) {
            searchColumn.add(soldLabel);
        }

        headerPanel.add(searchColumn);

        var totalsPanel = new JPanel(new GridLayout(2, 1));

        var totalSumaPanel = new JPanel(new FlowLayout());
        totalSumaPanel.add(profitLabel);
        totalSumaPanel.add(totalLabel);

        totalsPanel.add(totalSumaPanel);
        var buttonRow = new JPanel(new FlowLayout());
        buttonRow.add(treeButton); //boton para ver arbol
        buttonRow.add(exportButton); //boton para exportar
        totalsPanel.add(buttonRow);

        super.add(headerPanel, BorderLayout.NORTH);

        // Added with no constraint, the scroll pane takes BorderLayout's center.
        super.add(new JScrollPane(salesTable));

        super.add(totalsPanel, BorderLayout.SOUTH);
        //agregar listener para focus y keylistener
        searchField.addKeyListener(new KeyAdapter() {
            // filtrar la tabla al soltar cualquier tecla distinta de enter

            @Override
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter();
                }
            }

            // si se presiona enter pasar al producto seleccionado
            @Override
            public final void keyTyped(KeyEvent e) {
                // setRowSelectionInterval uses view indices, so row 0 is the first row left
                // visible by the filter. Selecting it triggers the selection listener, which loads
                // that product's image.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (salesTable.getRowCount() > 0) {
                        salesTable.requestFocus();
                        salesTable.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        //crear popup menu para mostrar opciones al hacer click derecho en salesTable
        var popupMenu = new JPopupMenu();
        var font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        //crear opcion para ver ventas detalladas
        var salesDetailItem = new JMenuItem("VENTAS DETALLADAS", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        // The product is rebuilt from the model row found by the selected barcode. Any
        // RuntimeException is logged at SEVERE and not shown to the user.
        salesDetailItem.addActionListener((ActionEvent ae) -> {
            try {
                //obtener producto correspondiente al barcode
                Producto product = ProductoDesdeFila.productoDesdeFila(selectedRowData());
                //cargar en otro frame
                var loadFrame = new JFrame("VENTAS CANCELADAS > DETALLADA : " + product.getDescripcion());
                loadFrame.setSize(720, 500);
                loadFrame.setLocationRelativeTo(null);
                loadFrame.setVisible(true);
                var panel = new ProductDetailPanel(product);
                //cargar informacion cancelada
                panel.loadCancelled(fromDate, toDate, interval);
                // The frame is already visible, so revalidate() is needed to lay out the panel
                // added after it was shown.
                loadFrame.add(panel);
                loadFrame.revalidate();
                loadFrame.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                Logger.getLogger(SoldProductsPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        //crear opcion para copiar el codigo de barras
        var copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        // Copies the text of view column 0 (the barcode) to the system clipboard; no ownership
        // callback is registered.
        copyItem.addActionListener((ActionEvent t) -> {
            if (hasSelection()) {
                //copiar barcode al clipboard
                var barcode = selectedBarcode();
                StringSelection stringSelection = new StringSelection(barcode);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
                //mostrar info
                AppUtils.showInfo(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });
        //crear opcion para quitar el producto de la lista
        var cancelItem = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("cancel_red_25x25.png"));
        // Removes only the first model row with that barcode from the in-memory list, then
        // recomputes both totals.
        cancelItem.addActionListener((ActionEvent t) -> {
            if (hasSelection()) {
                var barcode = selectedBarcode();
                tableModel.removeByBarcode(barcode);
                updateTotal();
                updateProfit();
            }
        });

        cancelItem.setFont(font);
        salesDetailItem.setFont(font);
        copyItem.setFont(font);

        popupMenu.add(salesDetailItem);
        if (!AppUtils.restrictedMode) {
            popupMenu.add(cancelItem);
        }
        popupMenu.add(copyItem);

        //asignar popupmenu a panel de tabla
        salesTable.setComponentPopupMenu(popupMenu);
        // Waits until the selection stops adjusting. Field 0 of the model row, which no column
        // shows, is the product id used to load the image. Field 8 is the sale date; when it is
        // absent, an empty string is formatted.
        salesTable.getSelectionModel().addListSelectionListener(le -> {
            if (le.getValueIsAdjusting() == false && hasSelection()) {
                Object[] row;
                if ((row = selectedRowData()) != null && row[0] != null) {
                    int productId = AppUtils.toInt(row[0].toString());
                    var selled = "";
                    if (row.length > 8 && row[8] != null) {
                        selled = row[8].toString();
                    }
                    productImage.loadImageById(productId, 150, "");
                    var lbl = "VENDIDO : " + AppUtils.formatDate(selled);
                    soldLabel.setText(lbl);
                }
            }
        });
        searchField.addFocusListener(this);
        treeButton.addActionListener(this);
        exportButton.addActionListener(this);
        // Column indices here are model columns: 4 is the quantity, 5 and 6 are amounts.
        salesTable.getColumnModel().getColumn(4).setCellRenderer(new DecimalCellRenderer());
        
        salesTable.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        salesTable.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * aplicar el filtro en salesTable
     */
    private void applyFilter() {
        var textToSearch = searchField.getText();
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        // In restricted mode the whole text is one literal filter. For example, "coca 600" matches
        // only cells that contain those two words together with the single space between them.
        if (AppUtils.restrictedMode) {
            filters.add(RowFilter.regexFilter(Pattern.quote(textToSearch)));
        } else {
            //separar el texto a buscar por espacios
            String[] toSearch = textToSearch.split(" ");
            // Every space-separated word must match some cell of the row (an AND over all
            // columns). Words are matched literally. An empty text or a double space gives an
            // empty word, which matches every row.
            for (int i = 0; i < toSearch.length; i++) {
                String searchString = toSearch[i];
                // regexFilter with no column indices checks every column and matches any
                // substring, case-sensitively. Float cells are compared through their string form,
                // such as 2.5.
                filters.add(RowFilter.regexFilter(Pattern.quote(searchString)));
            }
        }

        RowFilter<Object, Object> rowFilter = RowFilter.andFilter(filters);
        SoldProductsTableModel model = (SoldProductsTableModel) salesTable.getModel();
        // Creating a new sorter each time drops any sorting picked by clicking a header.
        TableRowSorter<SoldProductsTableModel> sorter = new TableRowSorter<>(model);
        sorter.setRowFilter(rowFilter);
        salesTable.setRowSorter(sorter);
        updateTotal();
        updateProfit();
    }

    /**
     * View and model indices differ once rows are sorted or filtered, so the row is found by its
     * barcode rather than by index. The result is null when nothing is selected or the lookup
     * throws, for example when no model row has that barcode.
     */
    private Object[] selectedRowData() {
        //obtain index of selected row
        int row = salesTable.getSelectedRow();
        if (row >= 0 && row < salesTable.getRowCount()) {
            //get rowData from barcode (column 0);
            try {
                String barcode = (String)salesTable.getValueAt(row, 0);
                return tableModel.getRowByBarcode(barcode);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private boolean hasSelection() {
        // Both checks must hold: a selected row index of 0 or more and a non-empty selection
        // model.
        if (salesTable.getSelectedRow() >= 0 && !salesTable.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The rows are copied into the model's own list, then both totals are recomputed.
     */
    public final void setData(ArrayList<String[]> data) {
        tableModel.replaceRows(data);
        updateTotal();
        updateProfit();
    }

    /**
     * Also used during construction, where it empties the table and sets the image, sale date and
     * totals to their empty state.
     */
    public final void reset() {
        loadPanel.cancel();
        productImage.loadImage(null, 150, "");
        tableModel.clearRows();
        soldLabel.setText("");
        updateTotal();
        updateProfit();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * Reapplies the filter on focus gain and loss, so the visible rows follow the field's current
     * text.
     */
    @Override
    public void focusGained(FocusEvent e) {
        applyFilter();
    }

    /**
     * Needs a selected row: an index of -1 makes getValueAt throw, so the callers check
     * hasSelection() first.
     */
    private String selectedBarcode() {
        return (String) salesTable.getValueAt(salesTable.getSelectedRow(), 0);
    }

    private void updateTotal() {
        var total = tableModel.totalSold();
        totalLabel.setText(AppUtils.formatAmount(total));
    }

    private void updateProfit() {
        var total = tableModel.totalProfit();
        profitLabel.setText(AppUtils.formatAmount(total));
    }

    @Override
    public void focusLost(FocusEvent e) {
        applyFilter();
    }

}
