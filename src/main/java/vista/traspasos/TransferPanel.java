/*
 * Panel that puts a search bar with a product image above a TransferTablePanel of transfer lines.
 * Each key released in the search field rebuilds a row filter over the normalized text of every
 * column, while Enter instead moves focus to the table and selects the first visible row.
 * Selecting a line loads its product image, and a right-click menu copies the selected line's
 * barcode. setLines runs clearSearch, which resets the filter, image, search text and model,
 * before handing the new lines to the table.
 */
package vista.traspasos;

import api.AppStrings;
import api.AppUtils;
import api.NormalizedHighlightRenderer;

import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import modelo.traspaso.DetalleTraspaso;

public final class TransferPanel extends JPanel
implements FocusListener{
	private ProductImagePanel productImage;
	private IconLabel searchLabel;
	private JPanel searchPanel;
	private RestrictedTextField searchField;
	private TransferTablePanel table;
	public TransferPanel(){
		super(new BorderLayout());
		table = new TransferTablePanel();
		
		searchPanel = new JPanel();
		searchField = new RestrictedTextField("", 15, 15, 15);
		searchLabel = new IconLabel(AppStrings.SEARCH_LABEL+" : ", 20);
		// Because labelFor is set, the B mnemonic on the label moves focus to the search field.
		searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
		searchLabel.setLabelFor(searchField);
		searchField.setAllowedChars(new char[]{'#',' ','.'}, false);
		
		this.productImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
		
		table.table.setDefaultRenderer(String.class,
			new NormalizedHighlightRenderer(searchField, null, 1));
		
		searchPanel.add(productImage);
		searchPanel.add(searchLabel);
		searchPanel.add(searchField);
		add(searchPanel, BorderLayout.NORTH);
		add(table, BorderLayout.CENTER);
		
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e){
				// Enter hands focus to the table and selects its first displayed row, which after
				// filtering is the first match.
				if(e.getKeyChar()=='\n'){
				 JTable tabla = table.table;
				if(tabla.getRowCount()>0){
					tabla.requestFocus();
					tabla.setRowSelectionInterval(0, 0);
				}
				}
			}
			@Override
			public void keyReleased(KeyEvent e){
				// Enter is skipped so the focus jump isn't followed by a re-filter. Every other
				// key release re-filters using the whole current text.
				if(e.getKeyChar()=='\n')return;
				filterRows(searchField.getText());
			}
		});
		searchField.addFocusListener(this);
		table.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The image loads only once the selection has settled and a line is actually
				// selected, so clearing the selection leaves the last image in place.
				if(!e.getValueIsAdjusting() &&
					!table.table.getSelectionModel().isSelectionEmpty() &&
					table.getSelectedTransfer()!=null){
					productImage.loadImage(table.getSelectedTransfer().getProducto(),150, "");
				}
			}
		});
		
		JPopupMenu popup = new JPopupMenu();
                Font menuFont=new Font(AppStrings.FONT_FAMILY,Font.BOLD,14);
                JMenuItem item;
		item = new JMenuItem("COPIAR "+AppStrings.BARCODE_LABEL, AppUtils.getIcon("copy_25x25.png"));
			item.addActionListener((ActionEvent e) -> {
              DetalleTraspaso sel;
                        // With no selected line, nothing is copied.
                        if((sel = table.getSelectedTransfer())==null)return;
			StringSelection ss = new StringSelection(sel.getCodigoBarras());
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			clip.setContents(ss, null);
			});
                item.setFont(menuFont);
		popup.add(item);
		table.table.setComponentPopupMenu(popup);
	}
	
	public void filterRows(String text) {
		// A new sorter is installed on each call, with sorting turned off on every column, so only
		// its filter takes effect and header clicks don't reorder rows.
		TableRowSorter trs=new TableRowSorter(table.table.getModel()); 
		javax.swing.RowFilter rf;
		for(int i = 0; i < table.table.getModel().getColumnCount(); i++){
			 trs.setSortable(i, false);
		 }
		if(text==null||text.trim().isEmpty()){
			rf = new RowFilter() {
				@Override
				public boolean include(Entry entry) {
					return true;
				}
			};
		}else{
		// The query and each cell both go through AppUtils.normalize and lowercasing, and a row is
		// kept when any column contains the query. For example, typing "CAB" and "cab" filter the
		// same way.
		final String filter = AppUtils.normalize(text).toLowerCase();
		rf = new RowFilter() {
			@Override
			public boolean include(Entry entry) {
			for(int i=0;i<entry.getValueCount();i++){
			 Object value =entry.getStringValue(i);
			 if(value==null)continue;
			 String str = value.toString();
			 str = AppUtils.normalize(str).toLowerCase();
			 if(str.contains(filter)){
				 return true; 
			 }
			}
			return false;
			 }     
		    };
		}
		trs.setRowFilter(rf); 
		table.table.setRowSorter(trs);
	}
	public ArrayList<DetalleTraspaso> getLines(){
		return table.getTransfers();
	}
	/**
	 * Clearing first means the incoming lines start without the previous query, filter or image.
	 */
	public void setLines(ArrayList<DetalleTraspaso> transfers){
		clearSearch();
		table.setTransfers(transfers);
	}
	public void clearSearch(){
		filterRows("");
		productImage.loadImage(null, 150, "");
		searchField.setText("");
		table.clearModel();
	}
	@Override
	public void focusGained(FocusEvent e) {
		searchField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {}
	public JTable getTable(){
		return table.table;
	}

}
