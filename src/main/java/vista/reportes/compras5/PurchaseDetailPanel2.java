/*
 * Builds a Swing panel that lists purchased products in a ResizingTable backed by a
 * ProductTableModel, with a search box, a product photo, a last-purchase label and a running
 * total. Callers store a date range and branch with setPeriod and push rows with setData, and the
 * popup-menu report windows later read those stored values. Typing in the search box rebuilds the
 * row filter and recomputes the total over the rows still visible. Selecting a row maps it back to
 * its full array to load the photo by the id in element 0 and to show the date in element 7. clear
 * cancels the loader and resets the photo, rows, label and total.
 */
package vista.reportes.compras5;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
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
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ProductoDesdeFila;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;

@SuppressWarnings("serial") 
public class PurchaseDetailPanel2 extends JPanel 
                                  implements FocusListener {
       
    private JPanel topPanel = new JPanel();    
    private IconLabel totalLabel;
    private RestrictedTextField searchField;
    private ResizingTable table;
    private IconLabel searchLabel;
    private  ProductTableModel model;
	/**
	 * toDate, branchId and fromDate are set only through setPeriod and are read when the
	 * quantity-by-presentation and history windows are opened.
	 */
	private Date toDate;
	private int branchId;
	private Date fromDate;
	private ProductImagePanel photoLabel;
	private IconLabel lastPurchaseLabel;
	/**
	 * clear cancels this instance only; the price-history menu item creates its own new loader
	 * each time it is used.
	 */
	private final LatestRequestLoader loader = new LatestRequestLoader();
	

    /**
     * Each Date is copied, so a caller changing its own Date object later does not change the
     * stored period; a null date stays null.
     */
    public final void setPeriod(final Date fromDate, final Date toDate, final int branchId) {

		this.fromDate = (fromDate == null)
                ? null
                : new Date(fromDate.getTime());
        this.toDate = (toDate == null)
                ? null
                : new Date(toDate.getTime());
		this.branchId = branchId;
    }
	
    public PurchaseDetailPanel2()
    {
	super(new BorderLayout());
        
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
         // Together with setLabelFor below, the mnemonic moves focus to the search field with
         // Alt+B.
         searchLabel.setDisplayedMnemonic('B');

        searchField = new RestrictedTextField("", 27, 25, 14);
         searchLabel.setLabelFor(searchField);

        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/','&'}, false);

        // Starting with an empty, non-null list lets setRows and clear on the model work on its
        // list in place.
        model = new ProductTableModel(new ArrayList<>());
                        
        table = new ResizingTable(this, model);

        // Every column whose class is String gets a renderer tied to the search field; columns 4
        // and 5 get their own renderers at the end of the constructor.
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));

        // applyFilter replaces this sorter with a new TableRowSorter on each keystroke, and the
        // new sorter starts with no sort keys.
        table.setAutoCreateRowSorter(true);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // With column reordering turned off, view column indexes always equal model indexes. The
        // renderers set on columns 4 and 5, the width rules in ResizingTable, and updateTotal's
        // read of column 5 all depend on this.
        table.getTableHeader().setReorderingAllowed(false);

        table.setAutoCreateRowSorter(true);
		
		lastPurchaseLabel = new IconLabel("", "a/date_selled_25x25.png");
        lastPurchaseLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        lastPurchaseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
        totalLabel = new IconLabel("", "compras_realizadas2_25x25.png");
        totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// totalLabel must exist before this call because updateTotal writes its text; the table is
		// still empty here, so the label shows a total of zero.
		updateTotal();
		//GENERAR LA IMAGEN DEL PRODUCTO            
		
		photoLabel = new ProductImagePanel (AppUtils.getIcon("unknow_150x150.png"), 150);
		
        topPanel.add(photoLabel);
        
        JPanel gridPanel = new JPanel(new GridLayout(2, 1));

        JPanel content = new JPanel(new FlowLayout());

        content.add(searchLabel);
        content.add(searchField);

        gridPanel.add(content);
		
		// In simple mode the last-purchase label is never added to the layout, but the selection
		// listener still sets its text.
		if (!AppUtils.simpleMode)
		{
			gridPanel.add (lastPurchaseLabel);
		}

        topPanel.add(gridPanel);
		
        add(topPanel, BorderLayout.NORTH);

        // With no constraint the scroll pane goes to BorderLayout's center and takes the space
        // left between the top panel and the total.
        add(new JScrollPane(table));

        add(totalLabel, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Every key release except Enter refilters, so the filter follows the text as it
                // is typed or deleted.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Enter moves focus to the table and selects the first visible row, but only when
                // the filter leaves at least one row.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
                    table.requestFocus();

                    table.setRowSelectionInterval(0, 0);
                }
            }
        });
		
		//MENU CONTEXTUAL
        JPopupMenu popup = new JPopupMenu();

        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
			//VER DETALLE X Precio/Presentacion
            final JMenuItem itemPrices = new JMenuItem("CANTIDAD POR PRECIO/PRESENTACIÓN",
                                               AppUtils.getIcon("a/detalle_productos_25x25.png"));           
            
                
            // The product is built from the full row array of the selected product, not from the
            // visible cells, so it also has the hidden element 0.
            itemPrices.addActionListener((ActionEvent e) -> {

                    try { 
                        // Any RuntimeException thrown while reading the selection or building the
                        // window is caught below and logged at SEVERE instead of reaching the
                        // event thread.
                        Producto p = ProductoDesdeFila.productoDesdeFila(getSelectedRow());

                        JFrame frame = new JFrame("COMPRAS > CANTIDAD/PRESENTACION : " + p.getDescripcion());
                        frame.setSize(720, 500);            
                        frame.setLocationRelativeTo(null);    
                        frame.setVisible(true);

                        PresentationReportPanel priceView = new PresentationReportPanel(p);

                        // The report uses the period and branch last stored through setPeriod; if
                        // setPeriod was never called, the dates are null and the branch is 0.
                        priceView.loadReport(fromDate, toDate, branchId, FiltroReporte.OrigenFiltro.TODOS);

                        frame.add(priceView);

                        frame.setIconImage(AppUtils.getIcon("info.png").getImage());

                    } catch (RuntimeException ex) {
                        Logger.getLogger(PurchaseDetailPanel2.class.getName()).log(Level.SEVERE, null, ex);
                    }   
            });		
		
            final JMenuItem item = new JMenuItem("HISTORIAL", AppUtils.getIcon("a/detalle_productos_25x25.png"));
                
            //Agregar escuchador
            item.addActionListener((ActionEvent e) -> {

                    // Same pattern as the item above, but this one opens the purchase-history
                    // panel for the selected product over the stored period.
                    try {                                    
                        Producto p = ProductoDesdeFila.productoDesdeFila(getSelectedRow());

                        JFrame frame = new JFrame("HISTORIAL DE COMPRAS: " + p.getDescripcion());
                        frame.setSize(720, 500);            
                        frame.setLocationRelativeTo(null);    
                        frame.setVisible(true);

                        PurchaseDetailPanel purchaseView = new PurchaseDetailPanel(p);

                        purchaseView.loadReport(fromDate, toDate, branchId, FiltroReporte.OrigenFiltro.TODOS);

                        frame.add(purchaseView);

                        frame.setIconImage(AppUtils.getIcon("info.png").getImage());

                    } catch (RuntimeException ex) {
                        Logger.getLogger(PurchaseDetailPanel2.class.getName()).log(Level.SEVERE, null, ex);
                }              
            });

		
			//HISTORICO DE PRECIOS
            final JMenuItem itemHistPrices = new JMenuItem("HISTORICO PRECIOS",
                                               AppUtils.getIcon("ventas_realizadas_25x25.png"));
                
            //Agregar escuchador
            itemHistPrices.addActionListener((ActionEvent e) -> {
                    Producto p = ProductoDesdeFila.productoDesdeFila(getSelectedRow());
					
					FiltroReporte filtro = FabricaReportes.crearFiltro(null, null, 0, "TODOS", FiltroReporte.OrigenFiltro.TODOS);
					
					// The first lambda runs the price-history query for the product id, and the
					// second receives the resulting list and builds the window from it.
					new LatestRequestLoader().load(
								() -> FabricaReportes.crearServicio().consultaReporte(ReportesSql.ReporteTipo.HISTORICO_PRECIOS_COMPRA, filtro, p.getId()).legacy(),
								list -> {            
								
								PriceHistoryFrame priceHistoryFrame = new PriceHistoryFrame("Histórico de Precios : " + p.getDescripcion(), list);
								
								priceHistoryFrame.setSize(800, 400);        
								priceHistoryFrame.setLocationRelativeTo(null);
								// Closing this window disposes only this window and leaves the
								// panel and its parent open.
								priceHistoryFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
								priceHistoryFrame.setVisible(true);
							}
						);   

            });
		
                    item.setFont(font);
                    itemPrices.setFont(font);
                    itemHistPrices.setFont(font);

            popup.add(itemPrices);
            popup.add(item);
            popup.add(itemHistPrices);
            JMenuItem itemCopyCode = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.getIcon("copy_25x25.png"));
			//Agregar escuchador
            itemCopyCode.addActionListener((ActionEvent e) -> {
                // The copy is skipped when no row is selected, because getSelectedCode would
                // otherwise read view row -1.
                if (table.getSelectedRow() < 0)
                    return;
				// The code is read from view column 0 of the selected view row, and JTable maps
				// that row to the model through the current sorter.
				StringSelection strSel = new StringSelection(getSelectedCode());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(strSel, null);

				AppUtils.showMessage(AppStrings.BARCODE_LABEL, "COPIADO : " + getSelectedCode(), 3);
            });
            itemCopyCode.setFont(font);
            popup.add(itemCopyCode);
        
        table.setComponentPopupMenu(popup);  
        
        // The listener reacts only to the final event of a selection change and ignores an empty
        // selection.
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {

                if (!e.getValueIsAdjusting()) {
                    
                    boolean selected = !table.getSelectionModel().isSelectionEmpty();
                    
                    if (selected)//Si hay algo seleccionado   
                    { 
                        // Element 0 is the field the model never shows; here it is parsed as the
                        // product id used to load the photo.
                        int productoId = AppUtils.toInt(getSelectedRow()[0].toString());
						
						String date = "";
						
						// Element 7 holds the last purchase date; when it is null, the empty
						// string is passed on to formatDate.
						if (getSelectedRow()[7] != null)
						{
							date = getSelectedRow()[7].toString();
						}
						
                        //UPDATE LAST PHOTO
						photoLabel.loadImageById(productoId, 150, "");
						
						String dateStr = AppUtils.formatDate(date);
                        String strDate = "COMPRADO : " + dateStr;
                        lastPurchaseLabel.setText(strDate);                       
                } 
            }
        });
	
		// The panel itself is the focus listener, so focusGained below can select the search text.
		searchField.addFocusListener(this);	
        
		// These renderers are set by view column index; because reordering is off, they always sit
		// on the model's quantity and amount columns.
		table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * Rebuilds the row filter from the search text and recomputes the total over the rows that
     * remain. The text matches any cell that contains it literally, and an empty query keeps
     * every row.
     */
    private void applyFilter() {

        String query = searchField.getText();

                List<RowFilter<Object,Object>> filters = new ArrayList<>();   
               
                // In simple mode the whole query is one literal substring. Otherwise it is split
                // on single spaces, and each word must appear in some cell of the row, though not
                // all in the same cell. For example, "tornillo 3/8" keeps a row whose product cell
                // contains "tornillo" and whose code contains "3/8". Two spaces in a row produce
                // an empty word, which matches any row.
                if (AppUtils.simpleMode)
                {
                    // Pattern.quote makes characters such as '.', '/' or '&' match literally
                    // instead of acting as regex syntax.
                    RowFilter<Object, Object> filter = RowFilter.regexFilter(Pattern.quote(query));   
                    
					filters.add(filter); 
                }
                else
                {
                    String[] words = query.split(" ");                

                    for(String word : words)
                    {
                        RowFilter<Object, Object> filter = RowFilter.regexFilter(Pattern.quote(word));                    

                        filters.add(filter); 
                    }
                }   
                
                // andFilter keeps a row only when every filter in the list accepts it.
                RowFilter<Object,Object> f = RowFilter.andFilter(filters);                
               
                // The new sorter is bound to the current model and replaces any sorter set before.
                TableRowSorter<?> rowSorter = new TableRowSorter<ProductTableModel>((ProductTableModel) table.getModel());
                
                rowSorter.setRowFilter(f);
                
                table.setRowSorter(rowSorter);
                
                // The total is recomputed after the new sorter is installed, so it counts only the
                // rows the filter leaves visible.
                updateTotal();
    }

    /**
     * The total is summed over view rows, so a filtered-out row adds nothing. For example, visible
     * amounts 10.5 and 4.5 give 15.0, which is narrowed to float for formatting.
     */
    private void updateTotal() {
		
		double total = 0;
        if (table.getRowCount() > 0)
        {
            for (int i = 0; i < table.getRowCount(); i++)
            {
                // Column 5 comes back as a Float from the model, and its text is parsed again as a
                // double before it is added.
                double amount = Double.parseDouble((table.getValueAt(i, 5)).toString());
                total += amount;
            }
            
        }
		totalLabel.setText("INVERSIÓN BRUTA : " + AppUtils.formatCurrency((float) total));

    }
	
    private String getSelectedCode(){

        // This requires a selected row; the cast holds because the model returns column 0 as a
        // String.
        return (String) table.getValueAt(table.getSelectedRow(), 0);
    }
	
    private Object [] getSelectedRow(){
		
		// The code in the selected view row is mapped back to the model's full array through
		// findRow. That array gives access to the hidden element 0 and to element 7, and if two
		// rows share a code, the first one is returned.
		return model.findRow(((String) table.getValueAt(table.getSelectedRow(), 0)));
	}    
	
    public final void setData(ArrayList<String[]> rows) {
        // The model is refilled before the total is recomputed, so the total reflects the new rows
        // under the current filter.
        model.setRows(rows);        
        updateTotal();
    }

    public final void clear()
	{
		// The pending load is cancelled first, so a late result cannot arrive after the panel has
		// been reset.
		loader.cancel();
		photoLabel.loadImage(null, 150, "");
		model.clear();
		lastPurchaseLabel.setText("");
        updateTotal();
    }

        @Override
	public void focusGained(FocusEvent e) 
	{
            // Selecting all the text on focus lets a new query replace the old one as it is typed.
            if (e.getSource().equals(searchField))
            { 
                searchField.selectAll();
            }
	}
	
	@Override
	public void focusLost(FocusEvent e) 
	{
           
	}
}
