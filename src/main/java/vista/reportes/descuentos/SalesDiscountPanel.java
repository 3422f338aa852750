/*
 * Shows a searchable, sortable table of per-product discount figures, with a product image, the
 * sale date, summed totals and an export button. Callers load rows through setData, which also
 * keeps the date range and filter mode for the detail window, or empty the panel with clear. Each
 * edit in the search box rebuilds the row filter. Every change to the visible rows (load, clear,
 * filter, delete) ends in updateTotals, so the totals always cover only the rows the filter lets
 * through. Selecting a row looks up its full model row by code to show its image and date. The
 * popup menu uses the same row to open details, copy the code or delete it.
 */
package vista.reportes.descuentos;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import modelo.reportes.ProductoDesdeFila;

import vista.reportes.sales.ProductDetailPanel;

/**
 * Handles two things itself: focus events from the search field and action events from the export
 * button. Both listeners are registered at the end of the constructor.
 */
public class SalesDiscountPanel extends JPanel implements ActionListener, FocusListener{
    private JTable table;
    private SalesDiscountTableModel model;
    private RestrictedTextField searchField;
    private JPanel topPanel;
    private IconLabel searchLabel,totalLabel,averageLabel,dateLabel;
    private ProductImagePanel imageLabel;
    private Date fromDate, toDate;
    private IconButton exportButton;
    /**
     * Filter mode received with the last setData call. It is handed unchanged to the detail panel.
     */
    private int filterMode;

    @Override
    public void focusGained(FocusEvent e) {
        // Selecting all the text on focus means the next keystroke replaces the old search instead
        // of adding to it.
        if(e.getSource().equals(searchField)){
            searchField.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Exports every row held by the model, ignoring the search filter. Column names are passed
        // as a read-only view. With no rows loaded it shows a warning instead.
        if(e.getSource() == exportButton){
            if(!model.rows.isEmpty()){
                ProductFileReader.exportSoldProducts(model.rows, Collections.unmodifiableList(model.columnNames));
                AppUtils.showMessage("ARCHIVO", 
                        "ARCHIVO CREADO EXITOSAMENTE", 3);
            }
            else{
                AppUtils.showWarning("EXPORTAR",
                        "CARGUE LOS DATOS A EXPORTAR", 3);
            }
        }
    }
    /**
     * Order matters here. updateTotals needs the table and both total labels. clear needs
     * dateLabel, so it is called only after that label is created.
     */
    public SalesDiscountPanel(){
        super(new BorderLayout());
        topPanel = new JPanel();
        imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"),150);
        searchField = new RestrictedTextField("", 27, 35,14);
        searchField.setAllowedChars(new char[]{'#',' ','.','@','-','/','&'}, false);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        averageLabel = new IconLabel("","entrada_25x25.png");
        averageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        averageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        totalLabel = new IconLabel("","loss_money_25x25.png");
        totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The model keeps this list as its own backing list. setRows later refills it in place
        // instead of replacing it.
        ArrayList<String[]>l = new ArrayList<>();
                
        model = new SalesDiscountTableModel(l);
        table = new JTable(model){
            @Override 
            public final Component prepareRenderer(TableCellRenderer r, 
                    int row, int col) {
                // Columns other than 4, 5 and 6 grow to fit the widest rendered cell plus the cell
                // spacing, and never shrink. Column 4 is fixed at 80 and columns 5 and 6 at 100.
                // An index error while resizing is ignored, so the cell still renders.
                Component c = super.prepareRenderer(r, row, col);
                try{
                    if(col!=4 && col!=5 && col!=6){
                        int width = c.getPreferredSize().width;
                        TableColumn column = getColumnModel().getColumn(col);
                        column.setPreferredWidth(Math.max(
                                width + this.getIntercellSpacing().width, 
                                column.getPreferredWidth()));
                    }
                    else{
                        TableColumn column = getColumnModel().getColumn(col);
                        column.setPreferredWidth(col==4?80:100);
                    }
                }
                catch(ArrayIndexOutOfBoundsException e){
                }
                return c;
            }
        };
        // String cells go through a renderer tied to the search field. Numeric columns get their
        // own renderers below.
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // This default sorter is replaced by the one that applyFilter installs on the first search
        // keystroke.
        table.setAutoCreateRowSorter(true);
        updateTotals();
        dateLabel = new IconLabel("", "a/date_selled_25x25.png");
        dateLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        exportButton = new IconButton("EXPORTAR", "/i/excel_25x25.png", "PRESIONA EL BOTÓN PARA EXPORTAR LA LISTA");
        clear();
        topPanel.add(imageLabel);
        JPanel topRight = new JPanel(new GridLayout(2, 1));
        JPanel searchRow = new JPanel(new FlowLayout());
        searchRow.add(searchLabel);
        searchRow.add(searchField);
        topRight.add(searchRow);
        if(!AppUtils.basicMode)topRight.add(dateLabel);
        topPanel.add(topRight);

        JPanel bottom = new JPanel(new GridLayout(2, 1));
        JPanel totalRow = new JPanel(new FlowLayout());
        totalRow.add(totalLabel);
        totalRow.add(averageLabel);
        bottom.add(totalRow);
        JPanel exportRow = new JPanel(new FlowLayout());
        exportRow.add(exportButton);
        bottom.add(exportRow);
        
        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(table));
        add(bottom, BorderLayout.SOUTH);
        
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e){
                // Any released key except Enter re-filters, so the table follows the text as it is
                // typed or deleted.
                if(e.getKeyChar() != '\n'){
                    applyFilter();
                }
            }
            @Override
            public final void keyTyped(KeyEvent e){
                // Enter moves focus to the table and selects the first visible row, but only when
                // the filter left at least one row.
                if (e.getKeyChar() == '\n'){
                    if(!(table.getRowCount() <= 0)){
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        JPopupMenu menu = new JPopupMenu();
        Font menuItemFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        JMenuItem detailItem = new JMenuItem("VENTAS DETALLADAS",AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        detailItem.addActionListener(event -> {
            try {
                // The product is built from the full model row of the selection, not from the
                // visible columns.
                Producto p = ProductoDesdeFila.productoDesdeFila(getSelectedRowValues());
                String title = "VENTAS > DETALLADA : " + p.getNombre();
                // Se añade el rango de fechas si existe
                if (fromDate != null) {
                    java.text.DateFormat fmt = new java.text.SimpleDateFormat("dd/MM/yyyy");
                    title += toDate != null ? (" [FILTRADO: " + fmt.format(fromDate) + " - " + fmt.format(toDate) + "]") : (" [FILTRADO: " + fmt.format(fromDate) + "]");
                } else {
                    title += " [TODAS LAS VENTAS]";
                }
                // The frame is shown before the panel is added. revalidate then lays out the newly
                // added panel.
                JFrame frame = new JFrame(title);
                frame.setSize(720, 500);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                ProductDetailPanel detailPanel = new ProductDetailPanel(p);
                // Cargar datos con el rango de fechas y modo de filtro activos
                detailPanel.loadDetail(fromDate, toDate, filterMode, false);
                frame.add(detailPanel);
                frame.revalidate();
                frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                Logger.getLogger(SalesDiscountPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        copyItem.addActionListener(event -> {
            if(hasSelection()){
                // Copies the code column of the selected row as plain text.
                StringSelection stringSelection = new StringSelection(getSelectedCode());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
                AppUtils.showMessage(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });
        JMenuItem deleteItem = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("cancel_red_25x25.png"));
        deleteItem.addActionListener(event -> {
            if(hasSelection()){
                // Removes the first model row with the selected code. The totals are then
                // recomputed, because the visible rows changed.
                model.removeRow(getSelectedCode());
                updateTotals();
            }
        });
        deleteItem.setFont(menuItemFont);
        detailItem.setFont(menuItemFont);
        copyItem.setFont(menuItemFont);
        menu.add(detailItem);
        // The delete entry is left out of the menu in basic mode.
        if(!AppUtils.basicMode)menu.add(deleteItem);
        menu.add(copyItem);
        
        table.setComponentPopupMenu(menu);

        table.getSelectionModel().addListSelectionListener(event -> {
            // Works only on the final selection event. When the code cannot be found,
            // getSelectedRowValues gives null and the image and date are left unchanged.
            if (!event.getValueIsAdjusting() && hasSelection()) {
                Object[] row = getSelectedRowValues();
                if(row == null){
                    return;
                }
                if (row[0] != null) {
                    // Index 0 of the raw row is the product id, which is not a visible column. The
                    // sale date is read from index 8 only when the row is long enough, otherwise
                    // an empty string is formatted.
                    int productId = AppUtils.toInt(row[0].toString());
                    String soldDate = "";
                    if(row.length > 8 && row[8] != null)soldDate = row[8].toString();
                    imageLabel.loadImageById(productId, 150, "");
                    dateLabel.setText("VENDIDO : "+AppUtils.formatDate(soldDate));
                }
            }
        });
        searchField.addFocusListener(this);
        exportButton.addActionListener(this);
        // Renderizar columna CANTIDAD VENDIDA (índice 4)
        table.getColumnModel().getColumn(4).setCellRenderer(
            new vista.reportes.detalle.DecimalCellRenderer());
        // Renderizar columna $ DESC (índice 5)
        table.getColumnModel().getColumn(5).setCellRenderer(
            FormattedNumberField.newCurrencyField());
        // Renderizar columna % DESC (índice 6) con 2 decimales
        javax.swing.table.DefaultTableCellRenderer pctRenderer =
            new javax.swing.table.DefaultTableCellRenderer() {
                @Override
                public java.awt.Component getTableCellRendererComponent(
                        JTable t, Object val, boolean sel, boolean foc, int r, int c) {
                    java.awt.Component comp = super.getTableCellRendererComponent(t, val, sel, foc, r, c);
                    // Number values show two decimals and a percent sign in US format, so 12.5
                    // renders as "12.50 %". Any other value keeps the default text.
                    if (val instanceof Number) {
                        setText(String.format(java.util.Locale.US, "%.2f %%", ((Number) val).floatValue()));
                    }
                    return comp;
                }
            };
        pctRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(6).setCellRenderer(pctRenderer);
    }
    /**
     * Rebuilds the filter from the search text. Basic mode treats the whole text as one literal
     * string. Otherwise every space-separated word must match some column, in any order. Empty
     * text, or repeated spaces, yields an empty word that matches every row. Characters such as
     * '.' match only themselves.
     */
    private void applyFilter(){
        String text = searchField.getText();
        // Every word is quoted, so user input is never read as regex syntax.
        List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>();
		if(AppUtils.basicMode){
                    filters.add(RowFilter.regexFilter(Pattern.quote(text)));
                }
		else{
                    for (String word : text.split(" ")){
                        filters.add(RowFilter.regexFilter(Pattern.quote(word)));
                    }
                }
		// andFilter keeps a row only when each word's filter matches at least one of its columns.
		javax.swing.RowFilter<Object,Object> rf = javax.swing.RowFilter.andFilter(filters);

		SalesDiscountTableModel tableModel = (SalesDiscountTableModel)table.getModel();
		// A fresh sorter replaces the previous one on every call, so any sort order the user chose
		// is reset to unsorted.
		TableRowSorter sorter = new TableRowSorter<>(tableModel);
		sorter.setRowFilter(rf);
		table.setRowSorter(sorter);
                // Totals are recomputed for the rows that survived the filter.
                updateTotals();
    }
    /**
     * Retorna la fila del modelo cuyo código coincide con el de la fila seleccionada.
     * @return la fila del modelo, o null si no hay una selección válida
     */
    private Object[] getSelectedRowValues(){
        int fila = table.getSelectedRow();
        // The selected index is a view index. The bounds check guards against a stale selection
        // after the rows change.
        if(fila < 0 || fila >= table.getRowCount()){
            return null;
        }
        Object[] selectedRowValues = null;
        try{
            selectedRowValues = null;
            // Column 0 of the view is the code. A cast failure, or a code not in the model (index
            // -1 makes rows.get throw), ends in null through the catch.
            String code = (String) table.getValueAt(fila, 0);
            selectedRowValues = model.getRowByCode(code);
        }
        catch(Exception e){
            selectedRowValues = null;
        }
        return selectedRowValues;
    }
    private boolean hasSelection(){
        // Both checks must pass. A negative selected row or an empty selection model counts as
        // nothing selected.
        if(table.getSelectedRow() < 0 || table.getSelectionModel().isSelectionEmpty()){
            return false;
        }
        return true;
    }
    public final void setData(ArrayList<String[]> l, Date fromDate, Date toDate, int filterMode) {
        // A row counts as partial when it has an element at index 9 whose integer value is above
        // zero. A single such row switches the tooltip to the partial-amount message.
        boolean incompletoPorPrecioActual = l.stream()
                .anyMatch(r -> r.length > 9 && AppUtils.toInt(r[9]) > 0);
        setToolTipText(incompletoPorPrecioActual
                ? "Importe parcial: hay líneas antiguas sin precio original; no se usa el precio actual del catálogo."
                : "Descuento calculado con el precio original registrado.");
        // Guardar el rango de fechas como miembro de clase para usarlo en el submenú
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.filterMode = filterMode;
        // The model copies the given rows into its own list and notifies the table. The totals are
        // recalculated after that.
        model.setRows(l);
        updateTotals();
    }
    public final void clear(){
        // Resets the image, rows and sale date, then sets both totals to zero.
        imageLabel.loadImage(null, 150, "");
	model.clear();
        dateLabel.setText("");
        updateTotals();
    }
    /**
     * Returns the code in view column 0 of the selected row, or null when there is no valid
     * selection.
     */
    private String getSelectedCode(){
        int fila = table.getSelectedRow();
        if(fila < 0 || fila >= table.getRowCount()){
            return null;
        }
        String code = null;
        try{
            code = (String) table.getValueAt(fila, 0);
        }
        catch(Exception exc){
            code = null;
        }
        return code;
    }
    /**
     * Loops over visible rows only. Each view index is turned into a model index so the figures
     * match a sorted or filtered view.
     */
    private void updateTotals(){
        float totalDesc = 0.0f;
        float totalVentas = 0.0f;
        float sumaPorcentaje = 0.0f;
        for(int i = 0; i < table.getRowCount(); i++){
            int modelRow = table.convertRowIndexToModel(i);
            float qty  = Float.parseFloat(table.getModel().getValueAt(modelRow,4).toString());
            float desc = Float.parseFloat(table.getModel().getValueAt(modelRow,5).toString());
            float pct  = Float.parseFloat(table.getModel().getValueAt(modelRow,6).toString());
            totalDesc      += desc;
            // The average percentage is weighted by quantity. For rows (qty 2, 10 %) and (qty 3,
            // 20 %) the sum is 2·10 + 3·20 = 80, and 80 / 5 gives 16.00. Discount amounts are
            // simply added up.
            sumaPorcentaje += pct * qty;
            totalVentas    += qty;
        }
        totalLabel.setText("$ DESC : " + AppUtils.formatCurrency(totalDesc));
        // When no quantity is visible the average stays at 0 instead of dividing by zero.
        float promedio = totalVentas > 0.0f ? (sumaPorcentaje / totalVentas) : 0.0f;
        averageLabel.setText(String.format(java.util.Locale.US, "%% DESC (PROM.) : %.2f", promedio));
    }

}
