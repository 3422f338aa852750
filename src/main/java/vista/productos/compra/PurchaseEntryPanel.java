/*
 * Edits the component list of one product. The user types a barcode, presses Enter, types a
 * quantity and presses Enter again. The barcode is resolved against the catalog both with and
 * without leading zeros. Then either a new ProductoPaquete is appended to the cart or the quantity
 * of an existing line is changed. After each change the totals are recomputed: the total is
 * written into an outside field, and a derived value is stored on selectedProduct and shown in the
 * unit price field. loadProduct must run before any Enter or update, because those paths read
 * selectedProduct's barcode. The delete button, the update button and the Delete key all act on
 * the selected table row.
 */
package vista.productos.compra;

import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import modelo.producto.Producto;
import modelo.producto.ProductoPaquete;

public final class PurchaseEntryPanel extends JPanel
		implements ActionListener, FocusListener,
		KeyListener {

	private CartTablePanel cartTable;
	private JPanel inputPanel;
	private JPanel totalPanel;
	private IconLabel barcodeLabel, quantityLabel;
	private JLabel totalLabel;
	private RestrictedTextField barcodeField;
	private DigitField quantityField;
	private IconButton deleteButton, updateButton;

	private final Border invalidBorder;
	/**
	 * Taken from a fresh JTextField so clearInvalid can restore the look-and-feel's normal border
	 * after a red one.
	 */
	private final Border defaultBorder;

	/**
	 * Set only by loadProduct and null before it. refreshUnitPrice also writes its derived value
	 * into this object.
	 */
	private Producto selectedProduct;
	private final ArrayList<Producto> products;

	private JTextField unitPriceField;
	private JTextField totalQuantityField;

	/**
	 * Both text fields belong to the caller; this panel only writes text into them.
	 */
	public PurchaseEntryPanel(ArrayList<Producto> products, JTextField totalQuantityField,
			JTextField unitPriceField) {
		super(new BorderLayout());
		this.totalQuantityField = totalQuantityField;
		this.unitPriceField = unitPriceField;

		invalidBorder = BorderFactory.createLineBorder(Color.RED, 1);
		defaultBorder = new JTextField().getBorder();

		this.products = products;
		cartTable = new CartTablePanel(this.products);
		inputPanel = new JPanel(new GridLayout(2, 3));
		barcodeLabel = new IconLabel("CÓDIGO DE BARRAS");
		quantityLabel = new IconLabel("CANTIDAD (PIEZAS)");
		quantityLabel.setHorizontalAlignment(SwingConstants.CENTER);

		totalLabel = new JLabel("COMPRA TOTAL : $0.00");
		totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		barcodeField = new RestrictedTextField("", 10, 25, "PIEZA");
		quantityField = new DigitField(4, 4);

		totalPanel = new JPanel(new BorderLayout());

		deleteButton = new IconButton(
				AppStrings.DELETE_LABEL + " PRODUCTO", "/i/delete_25x25.png",
				12);

		updateButton = new IconButton(AppStrings.UPDATE_LABEL + " PRODUCTO",
				"/i/update_25x25.png", 12);

		AppUtils.setHelpText(barcodeField,
				"Ingrese el código de barras y presione la tecla ENTER.");

		inputPanel.add(barcodeLabel);
		inputPanel.add(quantityLabel);
		inputPanel.add(barcodeField);
		inputPanel.add(quantityField);

		add(inputPanel, BorderLayout.NORTH);
		add(cartTable, BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		buttonsPanel.add(deleteButton);
		buttonsPanel.add(updateButton);

		totalPanel.add(totalLabel);
		totalPanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(totalPanel, BorderLayout.SOUTH);

		deleteButton.addActionListener(this);
		updateButton.addActionListener(this);

		// Copies the selected row into the input fields, skipping intermediate adjusting events. A
		// whole quantity is shown without a decimal: 3.0 becomes "3" and 2.5 stays "2.5".
		cartTable.table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				if (cartTable.getSelectedRow() >= 0) {
					ProductoPaquete pp = cartTable.getSelectedItem();

					if (cartTable.table.getSelectedRow() >= 0 && pp != null) {
						float quantity = pp.getCantidad();
						quantityField.setText(
								quantity % 1 == 0 ? String.valueOf((int) quantity)
										: String.valueOf(quantity));
						barcodeField.setText(pp.getProducto()
								.getCodigoBarras());
					}
				}
			}
		});

		// A click in the table moves focus to the quantity field with its text selected, so typing
		// replaces the old value.
		cartTable.table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				quantityField.requestFocus();
				quantityField.selectAll();
			}
		});

		barcodeField.addKeyListener(this);
		quantityField.addKeyListener(this);

		quantityField.addFocusListener(this);
		barcodeField.addFocusListener(this);

		// Bound in the WHEN_FOCUSED map, so the Delete key deletes only while the table itself has
		// focus.
		InputMap im = cartTable.table.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = cartTable.table.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

		am.put("delete", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedItem();
			}
		});
	}

	/**
	 * The update path needs a selected row and both fields filled. Otherwise the first empty field
	 * is marked or a message asks for a selection.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == deleteButton) {
			deleteSelectedItem();
		}

		if (source == updateButton) {
			if (cartTable.hasSelection()) {
				if (allFieldsFilled()) {
					applyUpdate();
				} else {
					validateFields();
					AppUtils.showMessage("CAMPOS FALTANTES",
							"Llene todos los campos faltantes", 5);
				}
			} else {
				AppUtils.showMessage(AppStrings.INVALID_LABEL,
						"Seleccione el Producto a actualizar", 5);
			}
		}
	}

	private void markInvalid(JTextField field) {
		field.setBorder(invalidBorder);
		field.requestFocus();
	}

	/**
	 * Marks only the first empty field, checking the barcode before the quantity, and moves focus
	 * there.
	 */
	private void validateFields() {
		if (barcodeField.getText().isEmpty()) {
			markInvalid(barcodeField);
			return;
		}
		if (quantityField.getText().isEmpty()) {
			markInvalid(quantityField);
		}
	}

	/**
	 * Each package is cloned, so cart edits do not touch p's own list; callers read the result
	 * through getItems. A null or empty list gives an empty cart. The totals are refreshed, but
	 * the unit price field is not.
	 */
	public void loadProduct(Producto p) {
		ArrayList<ProductoPaquete> copiedItems = new ArrayList<>();

		if (p.getListaProductoPaquete() != null
				&& p.getListaProductoPaquete().size() > 0) {
			p.getListaProductoPaquete().forEach(pp -> {
				copiedItems.add((ProductoPaquete) pp.clone());
			});
		}

		cartTable.model.setItems(copiedItems);

		selectedProduct = p;

		refreshTotals();
	}

	public ArrayList<ProductoPaquete> getItems() {
		return cartTable.getItems();
	}
	
	private void clearInvalid(JTextField field) {
		field.setBorder(defaultBorder);
	}

	/**
	 * The comparison ignores case, unlike the cart's exact barcode matching. The first match wins,
	 * and null means none.
	 */
	private Producto findProduct(String code) {
		for (Producto p : products) {
			if (p.getCodigoBarras().equalsIgnoreCase(code)) {
				return p;
			}
		}
		return null;
	}

	private void clearFields() {
		clearInvalid(quantityField);
		clearInvalid(barcodeField);

		quantityField.setText("");
		barcodeField.setText("");
	}

	/**
	 * Acts only when the cart holds more than one line, so the last line cannot be deleted.
	 * removeItem looks the line up by getIdProductoProducto, so the first row with that id is
	 * removed.
	 */
	private void deleteSelectedItem() {
		if (cartTable.hasSelection()) {
			if (cartTable.getItems().size() > 1) {
				ProductoPaquete pp = cartTable.getSelectedItem();
				if (pp != null) {
					cartTable.removeItem(pp.getIdProductoProducto());
					cartTable.model.fireTableDataChanged();
					refreshTotals();
					refreshUnitPrice();
					clearFields();
				}
			}
		}
	}

	/**
	 * The zero-stripped barcode is used when the cart holds it; for example, "00123" becomes
	 * "123". A line whose barcode equals selectedProduct's own is left unchanged. The int cast
	 * truncates the parsed quantity, so "2.7" becomes 2. The fields are cleared and focus returns
	 * to the barcode field either way.
	 */
	private void applyUpdate() {
		String barcode = barcodeField.getText(),
				barcode2 = AppUtils.stripLeadingChar(barcode, '0');

		if (cartTable.containsBarcode(barcode2)) {
			barcode = barcode2;
		}

		if (cartTable.containsBarcode(barcode)) {
			if (!barcode.equals(selectedProduct.getCodigoBarras())) {
				ProductoPaquete updated = cartTable.findItemByBarcode(barcode);

				if (updated != null) {
					updated.setCantidad(
							(int) AppUtils.parseNumber(quantityField.getText()));

					cartTable.replaceItem(updated);
					refreshTotals();
					refreshUnitPrice();
				}
			}
		}

		clearFields();
		focusBarcodeField();
	}

	/**
	 * Empties the fields and the cart but leaves the total label and the outside fields as they
	 * were.
	 */
	public void clear() {
		clearFields();
		cartTable.model.clear();
	}

	public boolean isCartEmpty() {
		return cartTable.getItems().isEmpty();
	}

	/**
	 * Queued with invokeLater so the focus request runs after the current event, such as a key
	 * press or a message, has been handled.
	 */
	public void focusBarcodeField() {
		SwingUtilities.invokeLater(() -> {
			barcodeField.requestFocus();
			barcodeField.selectAll();
		});
	}

	private boolean allFieldsFilled() {
		if (quantityField.getText().isEmpty()) {
			return false;
		}
		if (barcodeField.getText().isEmpty()) {
			return false;
		}

		return true;
	}

	public void keyTyped(KeyEvent e) {
		Object source = e.getSource();
		char key = e.getKeyChar();

		// Enter arrives here as a typed character. In the barcode field it only moves focus on,
		// and only when the field is not empty.
		if (key == KeyEvent.VK_ENTER) {
			if (source == barcodeField) {
				if (!barcodeField.getText().isEmpty()) {
					quantityField.requestFocus();
				}
				return;
			}
			if (source == quantityField) {
				// An empty quantity, or one that is not greater than 0, makes Enter do nothing and
				// shows no message.
				if ((!quantityField.getText().isEmpty()) && AppUtils.parseNumber(quantityField.getText()) > 0) {
					String barcode = barcodeField.getText(),
							barcode2 = AppUtils.stripLeadingChar(barcode, '0');

					if (allFieldsFilled()) {
						// The zero-stripped barcode is looked up first, and the raw text is the
						// fallback.
						Producto producto = findProduct(barcode2);

						if (producto == null) {
							producto = findProduct(barcode);
						}

						if (producto == null) {
							AppUtils.showMessage("PRODUCTO INVALIDO",
									"El producto que intenta agregar no existe, verifique",
									5);
							return;
						}

						if (producto.isLoteCaducidad()) {
							AppUtils.showMessage("PRODUCTO LOTE/CADUCIDAD",
									"NO ES POSIBLE AGREGAR PRODUCTOS CON LOTES Y CADUCIDADES, VERIFIQUE",
									5);
							return;
						}

						// A barcode already in the cart goes to the update path instead of adding
						// a duplicate line.
						if (cartTable.containsBarcode(barcode2)
								|| cartTable.containsBarcode(barcode)) {
							applyUpdate();
						} else {
							// The edited product's own barcode is rejected as repeated, so a
							// product cannot list itself as a component.
							if (!selectedProduct.getCodigoBarras().equals(barcode2)
									&& !selectedProduct.getCodigoBarras().equals(barcode)) {
								ProductoPaquete pp = new ProductoPaquete(1,
										producto, AppUtils.parseNumber(quantityField.getText()));

								cartTable.model.addItem(pp);

								refreshTotals();
								refreshUnitPrice();
								clearFields();
								focusBarcodeField();
							} else {
								barcodeField.setText("");
								quantityField.setText("");
								AppUtils.showMessage("PRODUCTO INVALIDO",
										"Código de barras repetido", 5);
								focusBarcodeField();
							}
						}
					} else {
						validateFields();
						AppUtils.showMessage("CAMPOS FALTANTES",
								"Llene todos los campos disponibles", 5);
					}
				}
			}
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		// Any key release in either field restores its normal border. The cast holds because only
		// those two fields register this listener.
		clearInvalid((JTextField) e.getSource());
	}

	public void focusGained(FocusEvent e) {
		if (e.getSource().equals(barcodeField)) {
			barcodeField.selectAll();
		} else if (e.getSource().equals(quantityField)) {
			quantityField.selectAll();
		}
	}

	public void focusLost(FocusEvent e) {
	}

	/**
	 * Float concatenation shows the quantity with a decimal, as in "[CANTIDAD TOTAL: 5.0] [COMPRA
	 * TOTAL : …]". The outside totalQuantityField receives the total amount with four decimals; 33
	 * becomes "33.0000".
	 */
	private void refreshTotals() {
		String totalQuantity = "CANTIDAD TOTAL: " + cartTable.totalQuantity(),
				totalAmount = "COMPRA TOTAL : " + AppUtils.formatCurrency(cartTable.totalAmount()),
				text = "[" + totalQuantity + "]" + " [" + totalAmount + "]";

		totalLabel.setText(text);
		DecimalFormat df = new DecimalFormat("0.0000");
		totalQuantityField.setText(df.format(cartTable.totalAmount()));
	}

	/**
	 * With one line, the catalog product's existencia is divided by that line's quantity: 12 / 4
	 * stores 3 and shows "3.0000". With several lines, the summed existencia and the summed
	 * quantity are each truncated to int before dividing, so 10.7 and 4 give 10 / 4 = 2. An empty
	 * cart writes nothing. Each cart product must be found in the catalog.
	 */
	private void refreshUnitPrice() {
		ArrayList<ProductoPaquete> items = cartTable.getItems();
		DecimalFormat df = new DecimalFormat("0.0000");

		if (items.size() == 1) {
			ProductoPaquete pp = items.get(0);
			Producto encontrado = findProductById(pp.getProducto());

			selectedProduct.setExistencia(encontrado.getExistencia() / pp.getCantidad());
			unitPriceField.setText(df.format(selectedProduct.getExistencia()));

		} else if (items.size() > 1) {
			float sumPrice = 0f;
			float sumQuantity = 0;

			for (int i = 0; i < items.size(); i++) {
				Producto producto = findProductById(items.get(i).getProducto());
				sumPrice += producto.getExistencia();
				sumQuantity += items.get(i).getCantidad();
			}

			selectedProduct.setExistencia((int) (sumPrice) / (int) (sumQuantity));
			unitPriceField.setText(df.format(selectedProduct.getExistencia()));
		}
	}

	/**
	 * Compares ids in catalog order, stops at the first match and returns null if there is none.
	 */
	private Producto findProductById(Producto p) {
		Producto encontradoProducto = null;
		boolean itemFound = false;
		int j = 0;

		while (!itemFound && j < products.size()) {
			if (p.getId() == products.get(j).getId()) {
				encontradoProducto = products.get(j);
				itemFound = true;
			}
			j++;
		}

		return encontradoProducto;
	}
}
