/*
 * Adds a right-click menu to the inherited product suggestion table, so that from a transfer
 * search the user can open the branch stock dialog for the highlighted product or copy its
 * barcode. The base class supplies the product list, the results table, the input field and the
 * selection helpers. This constructor only wires two menu items onto resultsTable.
 */
package vista.traspasos;

import api.AppStrings;
import api.AppUtils;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.producto.Producto;
import vista.branchstock.BranchStockDialog;
import vista.compras_proveedor.ProductSuggestionBase;

/**
 * Popup de sugerencias para selección de productos en la vista de traspasos.
 * Extiende ProductSuggestionBase y agrega menú contextual con opciones
 * para consultar stock de sucursales y copiar código de barras.
 */
public class ProductSuggestions extends ProductSuggestionBase {
	private static final Logger LOGGER=Logger.getLogger(ProductSuggestions.class.getName());

	public ProductSuggestions(ArrayList<Producto> productos, JTextField searchField) {
		super(productos, searchField);

		JPopupMenu popup = new JPopupMenu();
		Font menuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

		JMenuItem checkStockItem = new JMenuItem("CONSULTAR SUCURSALES", AppUtils.getIcon("open_link_25x25.png"));
		// With no selection the item does nothing. Otherwise the dialog is parented to whatever
		// window holds this component and is opened with the "TRASPASOS" label.
		checkStockItem.addActionListener((ActionEvent e) -> {
			if(!hasSelection()) return;
			Producto selected = getSelectedProduct();
			Window parentWindow = SwingUtilities.getWindowAncestor(ProductSuggestions.this);
			BranchStockDialog dialog = new BranchStockDialog(parentWindow, selected, "TRASPASOS");
			dialog.setVisible(true);
		});
		checkStockItem.setFont(menuFont);
		popup.add(checkStockItem);

		JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.getIcon("copy_25x25.png"));
		copyItem.addActionListener((ActionEvent e) -> {
			if(!hasSelection()) return;
			// The barcode goes to the system clipboard, and the notification repeats it. Focus
			// then returns to the input field, when there is one, so the user can keep typing.
			java.awt.datatransfer.StringSelection ss = new java.awt.datatransfer.StringSelection(getSelectedProduct().getCodigoBarras());
			java.awt.datatransfer.Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			clip.setContents(ss, null);
			AppUtils.showNotification(AppStrings.BARCODE_LABEL, "COPIADO : " + getSelectedProduct().getCodigoBarras(),
				3);
			if(inputField!=null) inputField.requestFocus();
		});
		copyItem.setFont(menuFont);
		popup.add(copyItem);

		resultsTable.setComponentPopupMenu(popup);
	}
}
