/*
 * Puts the cart model in a scrolling single-selection JTable and turns selection and barcode
 * lookups into ProductoPaquete entries. Totals come from matching each cart item's product id
 * against the catalog list given to the constructor. While the table has focus and a row is
 * selected, a small window to its left shows that product's image. The window is disposed when
 * focus leaves.
 */
package vista.productos.compra;

import api.AppFonts;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.ImageScaler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.producto.Producto;
import modelo.producto.ProductoPaquete;

public final class CartTablePanel extends JPanel {

	protected JTable table;
	CartTableModel model;
	private ArrayList<Producto> products;

	/**
	 * The catalog is kept by reference, so totals use whatever prices it holds when they are
	 * computed.
	 */
	public CartTablePanel(ArrayList<Producto> products) {
		super(new BorderLayout());
		this.products = products;
		ArrayList<ProductoPaquete> items = new ArrayList<>();
		model = new CartTableModel(items);
		model = new CartTableModel(model.items);
		table = new JTable(model) {
			// Each column grows to the widest rendered cell seen so far plus the intercell
			// spacing. It never shrinks, so a column keeps its widest width after that row is
			// gone. Index errors from the column model are swallowed so that rendering still
			// returns the component.
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				try {
					int width = comp.getPreferredSize().width;

					// Get the current table column
					TableColumn column = getColumnModel().getColumn(col);
					// Get the column's current preferred width setting
					int currentWidth = column.getPreferredWidth();
					// Set column width to the largest preferred width found by comparing with the
					// previous preferred width setting
					column.setPreferredWidth(
							Math.max(width + getIntercellSpacing().width,
									currentWidth));
				} catch (ArrayIndexOutOfBoundsException ex) {
				}
				return comp;
			}
		};

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		// With no row sorter, a view row index equals the model index, which getSelectedItem and
		// the selection listener in PurchaseEntryPanel rely on.
		table.setAutoCreateRowSorter(false);
		table.setFont(AppFonts.getFont());
		table.setRowHeight(20);
		add(new JScrollPane(table));

		table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newIntegerField());

		table.addFocusListener(new FocusListener() {
			private JWindow window;

			@Override
			public void focusGained(FocusEvent e) {
				// A new preview window is built on every focus gain that has a selection; with no
				// selection, focus is ignored.
				if (getSelectedItem() == null) {
					return;
				}
				window = createPreviewWindow();
				positionWindow(window, table);
				window.setVisible(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// The window stays null until the first preview, so a focus loss before that does
				// nothing.
				if (window != null) {
					window.setVisible(false);
					window.dispose();
				}
			}
		});
	}

	public void replaceItem(ProductoPaquete pp) {
		model.updateItem(pp);
	}

	/**
	 * Bounds-checks the view row before using it as a list index, so no selection (-1) gives null.
	 */
	public ProductoPaquete getSelectedItem() {
		if (getSelectedRow() >= 0 && getSelectedRow() < model.getItems().size()) {
			return model.getItems().get(getSelectedRow());
		} else {
			return null;
		}
	}

	public ProductoPaquete findItemByBarcode(String barcode) {
		int row = model.indexOfBarcode(barcode);
		if (row >= 0 && row < model.getItems().size()) {
			return model.getItems().get(row);
		} else {
			return null;
		}
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public boolean containsBarcode(String barcode) {
		return model.containsBarcode(barcode);
	}

	public ArrayList<ProductoPaquete> getItems() {
		return model.items;
	}

	public void removeItem(int id) {
		model.removeItem(id);
	}

	public boolean hasSelection() {
		if (table.getSelectedRow() >= 0) {
			if (!table.getSelectionModel().isSelectionEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds only the quantities of items whose product id is found in the catalog. For example,
	 * items of 2 and 3 where only the first product is listed give 2.0.
	 */
	public float totalQuantity() {
		float sum = 0;

		for (int i = 0; i < model.items.size(); i++) {
			float quantity = model.items.get(i).getCantidad();
			Producto found = findProductById(model.items.get(i).getProducto().getId());

			if (found != null) {
				sum += quantity;
			}
		}
		return sum;
	}

	/**
	 * Each item adds its quantity times the catalog product's purchase price, not the price stored
	 * in the cart item. For example, 2 × 10.5 + 3 × 4 = 33.0. Items not found in the catalog are
	 * skipped.
	 */
	public float totalAmount() {
		float sum = 0;

		for (int i = 0; i < model.items.size(); i++) {
			float quantity = model.items.get(i).getCantidad();
			Producto found = findProductById(model.items.get(i).getProducto().getId());

			if (found != null) {
				sum += (quantity * found.getPrecioCompra());
			}
		}

		return sum;
	}

	/**
	 * Linear scan; the first product with the id wins, and null means none.
	 */
	private Producto findProductById(int id) {
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i).getId() == id) {
				return products.get(i);
			}
		}
		return null;
	}

	/**
	 * The image path is the images folder plus the product id plus ".png"; for example, id 42
	 * gives ".../42.png". The icon is scaled with 150 before the window is packed to its size.
	 */
	private JWindow createPreviewWindow() {
		JWindow w = new JWindow();
		JLabel icon = new JLabel();
		String path = AppUtils.getImagesPath() + getSelectedItem().getProducto().getId() + ".png";
		ImageIcon ii = new ImageIcon(path);
		ii = ImageScaler.scaleIcon(ii, 150);
		icon.setIcon(ii);
		w.getContentPane().add(icon);
		w.pack();

		return w;
	}

	/**
	 * Puts the window's right edge at the table's left edge, with the tops aligned. The window
	 * must already be packed so its width is known, and the table must be showing, or
	 * getLocationOnScreen throws.
	 */
	private static void positionWindow(JWindow w, JTable table) {
		Point location = table.getLocationOnScreen();
		w.setLocation(location.x - w.getWidth(), location.y);
	}
}
