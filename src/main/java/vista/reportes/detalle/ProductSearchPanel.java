/*
 * Shows the lines of one sale in a searchable table, together with a product image, a search box
 * and an item count. loadProducts fills the shared ProductTableModel and recomputes the count.
 * Typing in the search box rebuilds the table's row sorter through applyFilter, and selecting a
 * row loads that product's image. getSelectedProduct maps the selected view row back to the model,
 * so it stays correct while a filter or sort is active. clear resets model, filter, image and
 * search text together, and the optional clear button calls it.
 */
package vista.reportes.detalle;

import api.AppStrings;
import api.AppUtils;
import api.NormalizedHighlightRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.ventas.DetalleVenta;

public final class ProductSearchPanel extends JPanel implements ActionListener, FocusListener{
    
    /**
     * Shares tableModel; its sorter is replaced on every applyFilter call, so view row indices
     * must be converted before the model is read.
     */
    protected ProductTable table;
    private ProductTableModel tableModel;
    private JPanel topPanel;
    private IconLabel searchLabel;
    private IconButton clearButton;
    private RestrictedTextField searchField;
    private ProductImagePanel imageLabel;
    /**
     * Passed to the search field as both of its width arguments.
     */
    private final int fieldWidth;
    /**
     * When false, the clear button is still built and wired but is never added to the layout.
     */
    private final boolean showClearButton;
    
    /**
     * Shows the item count computed by loadProducts; clear blanks the number.
     */
    private IconLabel totalLabel;
    
    public ProductSearchPanel (int fieldWidth, boolean showClearButton){
        super(new BorderLayout());
        this.fieldWidth = fieldWidth;
        this.showClearButton = showClearButton;
        topPanel = new JPanel();
        imageLabel = new ProductImagePanel(AppUtils.getImage("unknow_150x150.png"), 150);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(java.awt.event.KeyEvent.VK_B);
        searchField = new RestrictedTextField("", this.fieldWidth, this.fieldWidth, 15);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{ '#', ' ', '.' }, false);
        clearButton = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, AppStrings.CLEAR_DATA_LABEL + " DEL CLIENTE", 12);
        totalLabel = new IconLabel("PRODUCTOS : ", 15);
        tableModel = new ProductTableModel(new ArrayList<>());
        this.table = new ProductTable(this, tableModel);
        // String columns get a renderer tied to the search field, while columns the model reports
        // as Float keep the renderers set in configureColumns.
        this.table.setDefaultRenderer(String.class, new NormalizedHighlightRenderer(this.searchField, null, 1));
        // Reordering stays off because getSelectedProduct reads view columns 0 and 5 as barcode
        // and presentation.
        this.table.getTableHeader().setReorderingAllowed(false);
        this.table.setAutoCreateRowSorter(true);
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN,14));
        this.table.setRowHeight(18);
        // Right-clicks and popup triggers select the row under the pointer first, so any action
        // that follows targets that row; points outside all rows are ignored.
        this.table.addMouseListener(new MouseAdapter(){
            @Override
            public final void mousePressed(MouseEvent e){
                this.selectRowAt(e);
            }
            
            @Override
            public final void mouseReleased(MouseEvent e){
                this.selectRowAt(e);
            }
            
            private void selectRowAt(MouseEvent e){
                int row;
                if ((e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) && (row = table.rowAtPoint(e.getPoint())) >= 0 && row < table.getRowCount()) 
                    table.setRowSelectionInterval(row, row);
            }
        });
        topPanel.add(imageLabel);
        topPanel.add(searchLabel);
        topPanel.add(searchField);
        if (this.showClearButton)
            topPanel.add(clearButton);
        this.add(topPanel, BorderLayout.NORTH);
        this.add(new JScrollPane(this.table));
        this.add(totalLabel, BorderLayout.SOUTH);
        // Filtering runs on key release, so the field's text already includes the typed character.
        // Enter instead moves focus to the table and selects the first visible row, if there is
        // one.
        this.searchField.addKeyListener(new KeyAdapter(){
            @Override
            public final void keyReleased(KeyEvent e){
                if (e.getKeyChar() != '\n') 
                    applyFilter(searchField.getText());
            }
            
            @Override
            public final void keyTyped(KeyEvent e){
                if (e.getKeyChar() == '\n'){ 
                    if (table.getRowCount()>0){
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        this.configureColumns();
        searchField.addFocusListener(this);
        // The image follows the selection: a resolved product shows its own picture, while no
        // selection or an unresolvable row shows the empty image. Adjusting events are skipped, so
        // a drag does not reload the image at every step.
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                boolean isSelected = table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty();
                if (isSelected) {
                    DetalleVenta product = getSelectedProduct();
                    if (product == null){
                        imageLabel.loadImage(null, 150, "");
                        return;
                    }
                    imageLabel.loadImage(product.getProducto(), 150, "");
                }else{
                    imageLabel.loadImage(null, 150, "");
                }
            }
        });
        clearButton.addActionListener(this);
    }
        
    /**
     * Builds a fresh sorter over the model on each call, which also discards any sort the user
     * chose on a header. Blank or null text installs a filter that keeps every row. Other text is
     * normalized and lowercased once here, so TextRowFilter only has to treat the cell values the
     * same way.
     */
    public final void applyFilter(String sval){
        TableRowSorter<TableModel> sorter = new javax.swing.table.TableRowSorter<>(table.getModel());
        RowFilter<TableModel, Integer> textRowFilter;
        if ((sval != null) && !sval.trim().isEmpty()) {
            
            String filterVal = AppUtils.normalize(sval).toLowerCase();
            textRowFilter =  new TextRowFilter(this, filterVal);
        } else {
            textRowFilter = new ShowAllRowFilter(this);
        }
        sorter.setRowFilter(textRowFilter);
        table.setRowSorter(sorter);
    }
    
    /**
     * Returns null when nothing is selected. The view row is first converted to a model index. If
     * that fails, the row's barcode and presentation are used to look the line up instead, and any
     * error there also gives null.
     */
    public final DetalleVenta getSelectedProduct(){
        int selRow = table.getSelectedRow();
        if (selRow < 0 || selRow >= table.getRowCount()) return null;
        try {
            int modelIndex = table.convertRowIndexToModel(selRow);
            if (modelIndex >= 0 && modelIndex < tableModel.getRowCount()) 
                return tableModel.getProduct(modelIndex);
        } catch (Exception e) {
        }
        
        try {
            
            String selectedCb = (String) table.getValueAt(selRow, 0);
            String selectedPres = (String) table.getValueAt(selRow, 5);
            return tableModel.findProduct(selectedCb, selectedPres);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Hands out the model's own list, so changes made through it fire no table events.
     */
    public final ArrayList<DetalleVenta> getProducts(){
        return this.tableModel.rows;
    }
    
    /**
     * Replaces the table contents and then counts items: lines whose product isGranel or
     * isServicio add one each, and others add their quantity. Example: quantity 3 of a normal
     * product plus an isGranel line of quantity 1.5 gives 4.0. configureColumns runs again because
     * a discount-column change makes the table recreate its columns, and the new columns lose
     * their renderers.
     */
    public final void loadProducts(ArrayList<DetalleVenta> products){
        clear();
        this.tableModel.addProducts(products);
        float total = 0.0f;
        
        for (int i = 0; i < tableModel.getRowCount(); ++i) {
            DetalleVenta detail;
            
            if ((detail = tableModel.getProduct(i)).getProducto().isGranel() || detail.getProducto().isServicio()) 
                ++total;
            else 
                total += detail.getCantidad();
        }
        totalLabel.setText("PRODUCTOS : " + total);
        this.configureColumns();
    }
    
    /**
     * Also called at the start of loadProducts, so a load never appends to earlier lines.
     */
    public final void clear(){
        this.totalLabel.setText("PRODUCTOS : ");
        this.tableModel.clear();
        this.applyFilter("");
        this.imageLabel.loadImage(null, 150, "");
        this.searchField.setText("");
    }
    
    /**
     * Sets renderers by column index: price and amount as currency, quantity as decimal. Must run
     * again after any structure change, since recreated columns lose these renderers.
     */
    private void configureColumns(){
        table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(3).setCellRenderer(new DecimalCellRenderer());
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
        if (table.getColumnCount()>7)
            table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newPercentField());
    }
    
    /**
     * Sums each line's importe from the model regardless of the filter, so hidden rows still
     * count.
     */
    public final float getTotal(){
        float total = 0.0f;
        for (int i = 0; i < tableModel.getRowCount(); ++i) {
            total += tableModel.getProduct(i).getImporte();
        }
        return total;
    }

    @Override
    public final void focusGained(FocusEvent e) {
        searchField.selectAll();
    }

    @Override
    public final void focusLost(FocusEvent e) {

    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == clearButton) {
            this.clear();
        }
    }
    
}
