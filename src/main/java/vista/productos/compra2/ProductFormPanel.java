/*
 * Edits the purchase-price entries (PrecioCompra) of one product: a grid of inputs sits above a
 * ProductTablePanel, and a supplier selector sits between them. Selecting a row copies its values
 * into the inputs. The add, update and delete buttons, or Enter in the inputs, write entries back
 * to the table. After each write, refreshFields recomputes the entry total, the product's purchase
 * price, a weighted average cost and a profit figure, and pushes new sale prices into the attached
 * ProductPricingPanel. The host wires in the external labels, quantity field, price list and
 * auto-update checkbox through setters; each one may stay null and is checked before use.
 */
package vista.productos.compra2;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.RegionSettings;

import telrotia.CopiesDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.ProductSelectorPanel;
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
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import vista.productos.grid.ProductPricingPanel;

/**
 * One instance is the listener for all three buttons, for key events on six inputs and the
 * selector combo, and for focus events on three inputs.
 */
public final class ProductFormPanel extends JPanel implements ActionListener, FocusListener, KeyListener {

    /**
     * Holds the entries being edited; getProducts hands back its item list.
     */
    private ProductTablePanel tablePanel;

    private JPanel fieldsPanel;
    private JPanel buttonPanel;


    /**
     * Column headings for the grid; the shown text comes from the AppStrings constant passed in,
     * not from the field name, and each heading sits above the input in the same grid column.
     */
    private IconLabel costField;
    private IconLabel priceField;
    private IconLabel quantityField;

    private IconLabel taxLabel;
    private IconLabel discountLabel;
    private IconLabel surchargeLabel;

    /**
     * The inputs map onto PrecioCompra getters when a row is selected: unitField to getTipo,
     * purchasePriceField to getCantidad, costInputField to getPrecio, taxValueField to getIva,
     * discountField to getDescuento and taxField to getIeps.
     */
    private RestrictedTextField unitField;
    private NumericTextField purchasePriceField;
    private NumericTextField costInputField;
    private NumericTextField taxValueField;
    private NumericTextField discountField;
    private NumericTextField taxField;

    private IconButton updateButton;
    private IconButton deleteButton;
    private IconButton addButton;

    private JTextField quantityDisplayField;
    private JLabel unitLabel;
    private JLabel totalLabel;
    private JLabel profitLabel;
    private JLabel marginLabel;
    private JLabel averageCostLabel;
    private JCheckBox averageCostBox;

    private final Border errorBorder = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Taken from a fresh JTextField so clearErrorBorder can restore the normal look after
     * markError set the red border.
     */
    private final Border defaultBorder = new JTextField().getBorder();

    /**
     * May be null; new entries then get product id 1 in buildProduct and 0 in addProduct and
     * ensureDefaultItem.
     */
    private Producto selectedProduct;
    /**
     * Both are injected by the host; with no price list, prices are not recalculated and
     * updatePriceList plays an alert instead.
     */
    private ProductPricingPanel priceList;
    private JCheckBox autoUpdateBox;

    /**
     * Its selected id is the second PrecioCompra constructor argument, and row selection sets it
     * from getIdProveedor.
     */
    private ProductSelectorPanel unitSelector;


    /**
     * previousCost is captured in setProduct before refreshFields overwrites the product's
     * purchase price, so the average still weighs the old stock cost.
     */
    private float previousCost = 0, averageCost = 0;

    public ProductFormPanel() {
        super(new BorderLayout());

        tablePanel = new ProductTablePanel();

        fieldsPanel = new JPanel(new GridLayout(4, 3));

        costField = new IconLabel(AppStrings.PRESENTATION_LABEL, 16);

        priceField = new IconLabel(AppStrings.QUANTITY_LABEL, 16);

        quantityField = new IconLabel(AppStrings.PURCHASE_PRICE_LABEL, 16);

        String taxName = RegionSettings.getInstance().getRegion().getTax();
        String surchargeName = RegionSettings.getInstance().getRegion().getSecondaryTax();
        float defaultTax = RegionSettings.getInstance().getRegion().getTaxRate();

        taxLabel = new IconLabel("% " + taxName, 16);

        discountLabel = new IconLabel("% DESCUENTO", 16);
        surchargeLabel = new IconLabel("% " + surchargeName, 16);

        unitField = new RestrictedTextField("", 10, 25, "PIEZA | CAJA/10");

        purchasePriceField = new NumericTextField(4, "");

        costInputField = new NumericTextField(4, "");

        taxValueField = new NumericTextField(4, String.valueOf(defaultTax));

        discountField = new NumericTextField(4, "0.03");

        taxField = new NumericTextField(4, "0.08");

        buttonPanel = new JPanel(new FlowLayout());

        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_25x25.png", 12);
        addButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);

        AppUtils.setTooltip(costInputField, "Ingrese el precio de compra y presione la tecla ENTER.");
        unitSelector = new ProductSelectorPanel(true, false, 17, true);

        JPanel inputsWrapper = new JPanel(new BorderLayout());

        // The layout uses these values read once here, while the getters, isFormValid and keyTyped
        // read the settings again on every call.
        final boolean discountsEnabled = AppSetting.HABILITAR_DESCUENTOS_COMPRA
                .getBoolean();
        final boolean taxesEnabled = AppSetting.HABILITAR_IMPUESTOS_COMPRA
                .getBoolean();

        // A 3-column grid: with both features off only a heading row and an input row are needed
        // (2 rows); otherwise a second heading row and input row are added.
        int rows = (!discountsEnabled && !taxesEnabled) ? 2 : 4;

        JPanel gridPanel = new JPanel(new GridLayout(rows, 3));
        gridPanel.add(costField);
        gridPanel.add(priceField);
        gridPanel.add(quantityField);
        gridPanel.add(unitField);
        gridPanel.add(purchasePriceField);
        gridPanel.add(costInputField);

        // Disabled cells get empty JLabels so the grid keeps its column alignment: headings
        // discount, surcharge, tax sit above discountField, taxField and taxValueField.
        if (discountsEnabled || taxesEnabled) {
            if (discountsEnabled) {
                gridPanel.add(discountLabel);
            } else {
                gridPanel.add(new JLabel(""));
            }

            if (taxesEnabled) {
                gridPanel.add(surchargeLabel);
                gridPanel.add(taxLabel);
            } else {
                gridPanel.add(new JLabel(""));
                gridPanel.add(new JLabel(""));
            }

            if (discountsEnabled) {
                gridPanel.add(discountField);
            } else {
                gridPanel.add(new JLabel(""));
            }

            if (taxesEnabled) {
                gridPanel.add(taxField);
                gridPanel.add(taxValueField);
            } else {
                gridPanel.add(new JLabel(""));
                gridPanel.add(new JLabel(""));
            }
        }

        inputsWrapper.add(gridPanel, BorderLayout.CENTER);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(unitSelector, BorderLayout.CENTER);
        northPanel.add(inputsWrapper, BorderLayout.NORTH);

        super.add(northPanel, BorderLayout.NORTH);
        super.add(tablePanel, BorderLayout.CENTER);

        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(updateButton);

        super.add(buttonPanel, BorderLayout.SOUTH);

        updateButton.addActionListener(this);
        deleteButton.addActionListener(this);
        addButton.addActionListener(this);

        // Ignores intermediate selection events. It copies the selected entry into the inputs and
        // selector, recomputes the derived labels and prices, and puts focus on the cost input.
        tablePanel.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = tablePanel.getSelectedRow();
                if (row >= 0) {
                    PrecioCompra producto = tablePanel.getSelectedProduct();

                    int fila = tablePanel.table.getSelectedRow();
                    if (fila >= 0) {
                        unitField.setText(producto.getTipo());
                        purchasePriceField.setText("" + producto.getCantidad());
                        costInputField.setText("" + producto.getPrecio());
                        taxValueField.setText("" + producto.getIva());
                        discountField.setText("" + producto.getDescuento());
                        taxField.setText("" + producto.getIeps());

                        unitSelector.selectById(producto.getIdProveedor());
                    }
                    refreshFields(producto);
                    costInputField.requestFocus();
                }
            }
        });

        // Any click on the table moves focus to the cost input with its text selected, ready to be
        // overtyped.
        tablePanel.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                costInputField.requestFocus();
                costInputField.selectAll();

            }
        });

        // The Delete key on the focused table removes the selected row only while more than one
        // row exists, so the key never empties the table.
        InputMap inputMap = tablePanel.table.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = tablePanel.table.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        actionMap.put("delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (tablePanel.getItems().size() > 1) {
                    tablePanel.removeSelected();
                }
            }
        });

        // keyTyped drives Enter navigation and commit; keyReleased clears the red error border
        // once the field has text.
        unitField.addKeyListener(this);
        purchasePriceField.addKeyListener(this);
        costInputField.addKeyListener(this);
        taxValueField.addKeyListener(this);
        discountField.addKeyListener(this);
        taxField.addKeyListener(this);
        unitSelector.getCombo().addKeyListener(this);

        // Only these three inputs select all their text on focus.
        costInputField.addFocusListener(this);
        purchasePriceField.addFocusListener(this);
        unitField.addFocusListener(this);

        super.setBorder(BorderFactory.createLineBorder(new Color(180, 0, 0), 2));
    }

    /**
     * A unit already present in the table is not added again, and nothing is shown for it. Update
     * replaces the selected row. Delete keeps at least one row and then selects a row again.
     */
    public final void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == addButton && isFormValid()) {
            String unit = unitField.getText().trim();
            if (!tablePanel.containsCode(unit)) {
                addProduct(unit);
            }
        }
        if (evt.getSource() == updateButton) {
            if (isFormValid()) {
                PrecioCompra producto = buildProduct(unitField.getText().trim());
                tablePanel.replaceSelected(producto);
                if (autoUpdateBox != null && autoUpdateBox.isSelected()) {
                    applyFormulaPrices(producto);
                } else {
                    updatePriceList(producto);
                }
                // Clearing the inputs first is safe because refreshFields works from the built
                // entry, not from the field text.
                resetFields();
                refreshFields(producto);
            } else {
                AppUtils.showMessage(AppStrings.PURCHASE_PRICE_LABEL, "SELECCIONE EL PRECIO A ACTUALIZAR", 3);
            }
        }
        if (evt.getSource() == deleteButton) {
            if (tablePanel.hasSelection()) {
                if (tablePanel.getItems().size() > 1) {
                    tablePanel.removeSelected();
                    resetFields();
                    tablePanel.selectRow(0);
                }
            }
        }
    }

    /**
     * Replaces the row whose tipo equals codigo rather than the selected row; keyTyped uses it.
     */
    private void updateProduct(String codigo) {
        if (isFormValid()) {
            PrecioCompra producto = buildProduct(unitField.getText().trim());
            tablePanel.replaceProduct(producto, codigo);
            if (autoUpdateBox != null && autoUpdateBox.isSelected()) {
                applyFormulaPrices(producto);
            } else {
                updatePriceList(producto);
            }
            resetFields();
            refreshFields(producto);
        }
    }

    public final void selectFirstRow() {
        tablePanel.selectRow(0);
    }

    /**
     * A null product clears the inputs, the table and the selector. Otherwise the old purchase
     * price is kept as previousCost before the table loads the product's entry list.
     */
    public final void setProduct(Producto product) {
        this.selectedProduct = product;
        if (product == null) {
            reset();
            return;
        }
        this.previousCost = product.getPrecioCompra();

        tablePanel.setItems(product.getListaPrecioCompra());
    }

    public final ArrayList<PrecioCompra> getProducts() {
        return tablePanel.getItems();
    }

    /**
     * Restores the border only when the field has text, so an empty field marked red stays red
     * until something is typed.
     */
    private void clearErrorBorder(final JTextField field) {
        if (field.getText().length() > 0) {
            field.setBorder(defaultBorder);
        }
    }

    /**
     * Also re-enables purchasePriceField, which setPurchaseEnabled may have turned off.
     */
    private void resetFields() {
        clearErrorBorder(purchasePriceField);
        clearErrorBorder(costInputField);
        clearErrorBorder(unitField);
        clearErrorBorder(taxValueField);
        clearErrorBorder(discountField);
        clearErrorBorder(taxField);

        purchasePriceField.setText("");
        purchasePriceField.setEnabled(true);

        costInputField.setText("");
        unitField.setText("");

        taxValueField.setText("");
        discountField.setText("");
        taxField.setText("");
    }

    private PrecioCompra buildProduct(final String unidad) {
        // Float.parseFloat throws NumberFormatException for text that is not a float; callers
        // reach this only after isFormValid has passed.
        float costo = Float.parseFloat(costInputField.getText());
        int idProducto = 1;
        if (selectedProduct != null) {
            idProducto = selectedProduct.getId();
        }
        return new PrecioCompra(
                idProducto,
                unitSelector.getSelected().getId(),
                unidad,
                costo,
                getPurchasePrice(),
                getTaxValue(),
                getDiscountValue(),
                getTaxRate()
        );
    }

    /**
     * Empty text or a lone "." yields 0, so a half-typed decimal reads as zero instead of failing
     * to parse.
     */
    private float getPurchasePrice() {
        if (!purchasePriceField.getText().isEmpty() && !purchasePriceField.getText().equals(".")) {
            return AppUtils.parseDecimal(purchasePriceField.getText());
        }
        return 0;
    }

    /**
     * Returns 0 when purchase taxes are disabled, whatever the hidden field holds, so disabled
     * features add nothing to the entry.
     */
    private float getTaxValue() {
        if (!AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
            return 0;
        }
        if (!taxValueField.getText().isEmpty() && !taxValueField.getText().equals(".")) {
            return Float.parseFloat(taxValueField.getText());
        }
        return 0;
    }

    private float getDiscountValue() {
        if (!AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean()) {
            return 0;
        }
        if (!discountField.getText().isEmpty() && !discountField.getText().equals(".")) {
            return Float.parseFloat(discountField.getText());
        }
        return 0;
    }

    private float getTaxRate() {
        if (!AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
            return 0;
        }
        if (!taxField.getText().isEmpty() && !taxField.getText().equals(".")) {
            return Float.parseFloat(taxField.getText());
        }
        return 0;
    }

    public final void reset() {
        resetFields();
        tablePanel.clearItems();
        unitSelector.selectById(0);
    }

    public final void focusProductField() {
        unitField.requestFocus();
    }

    /**
     * Checks unit, quantity and cost text, and requires a quantity above zero; quantity "0" or "."
     * fails. The discount is required only when discounts are enabled, and both tax inputs only
     * when taxes are enabled.
     */
    public final boolean isFormValid() {
        boolean unidadValida = !unitField.getText().isEmpty()
                && !purchasePriceField.getText().isEmpty()
                && !costInputField.getText().isEmpty()
                && getPurchasePrice() > 0;

        if (!unidadValida) {
            return false;
        }

        if (AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() && discountField.getText().isEmpty()) {
            return false;
        }

        if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() && (taxValueField.getText().isEmpty() || taxField.getText().isEmpty())) {
            return false;
        }

        return true;
    }

    /**
     * Adds a placeholder entry only to an empty table. Its values (PIEZA, 1, 1, 0, 0, 0) are the
     * ones keyTyped recognises as an untouched default row and overwrites.
     */
    public final void ensureDefaultItem() {
        int idProducto = 0;
        if (selectedProduct != null) {
            idProducto = selectedProduct.getId();
        }
        if (tablePanel.getItems().isEmpty()) {
            tablePanel.addItem(new PrecioCompra(
                    idProducto,
                    1,
                    "PIEZA",
                    1,
                    1,
                    0,
                    0,
                    0
            ));
        }
        resetFields();
    }

    public final void setQuantityField(JTextField campoCantidad) {
        this.quantityDisplayField = campoCantidad;
    }

    /**
     * Any of these may be null; refreshFields skips each null target.
     */
    public final void setLabels(JLabel labelCantidad, JLabel labelTotal, JLabel labelUtilidad, JLabel labelGanancia, JLabel labelCostoPromedio, JCheckBox checkCostoPromedio) {
        this.unitLabel = labelCantidad;
        this.totalLabel = labelTotal;
        this.profitLabel = labelUtilidad;
        this.marginLabel = labelGanancia;
        this.averageCostLabel = labelCostoPromedio;
        this.averageCostBox = checkCostoPromedio;
    }

    public final float getAverageCost() {
        return averageCost;
    }

    /**
     * The total is written with three decimals in Locale.US, so the separator is always a dot. It
     * also becomes the product's purchase price, which getSelectedCost and the margin below then
     * read.
     */
    private void refreshFields(PrecioCompra producto) {
        float total = producto.calcularTotal();

        if (quantityDisplayField != null) {
            quantityDisplayField.setText(String.format(Locale.US, "%.3f", total));
        }

        if (selectedProduct != null) {
            selectedProduct.setPrecioCompra(total);
            if (unitLabel != null) {
                unitLabel.setText(AppUtils.formatNumber(selectedProduct.getPrecioCompra()));
            }
        }

        // The quantity bought defaults to 1; with the checkbox on, a dialog asks for it, and any
        // result other than OK falls back to 1.
        if (averageCostLabel != null) {
            int cantidad = 1;
            if (averageCostBox != null && averageCostBox.isSelected()) {
                CopiesDialog dialog = new CopiesDialog();
                cantidad = dialog.showOptions(
                        "COSTO PRIMEDIO",
                        "CANTIDAD A COMPRAR [" + producto.getTipo() + "]",
                        AppUtils.loadIcon("compras_50x50.png")
                );
                if (dialog.getResult() != JOptionPane.OK_OPTION) {
                    cantidad = 1;
                }
            }
            // weighted average of the existing stock cost and the new purchase
            float existencia = selectedProduct != null ? selectedProduct.getExistencia() : 0;
            // Example: previousCost 10 with 5 in stock, new total 16 for 3 units gives (50 + 48) /
            // 8 = 12.25; a zero sum gives 0 instead of dividing by zero.
            float parcial1 = previousCost * existencia;
            float parcial2 = total * cantidad;
            float suma = existencia + cantidad;
            averageCost = suma > 0 ? (parcial1 + parcial2) / suma : 0;
            averageCostLabel.setText(AppUtils.formatNumber(averageCost));
        }

        if (profitLabel != null) {
            profitLabel.setText("GANANCIA [" + producto.getTipo() + "] : ");
        }

        // Per-unit sale price of the first presentation minus the new purchase price, times the
        // entry quantity: price 120 for 10 units, base 9, quantity 2 gives (12 - 9) * 2 = 6.
        if (marginLabel != null && priceList != null && !priceList.getItems().isEmpty()) {
            ProductoPresentacion presentacion = priceList.getItems().get(0);
            float base = selectedProduct != null ? selectedProduct.getPrecioCompra() : 0;
            float utilidad = presentacion.getPrecioVenta() / presentacion.getCantidad() - base;
            utilidad *= producto.getCantidad();
            marginLabel.setText(AppUtils.formatNumber(utilidad));
        }

        if (priceList != null) {
            // Runs whenever a price list is attached, including right after applyFormulaPrices.
            priceList.applyMargin(total);
        }
    }

    /**
     * Enter walks unit, quantity (skipped when disabled), cost, discount, tax and tax value; a
     * field with text and a next target returns early. Otherwise the form is committed if valid,
     * or the first missing input is marked.
     */
    public final void keyTyped(KeyEvent evt) {
        if (evt.getKeyChar() == '\n') {
            if (evt.getSource() == unitField && !unitField.getText().isEmpty()) {
                unitField.setText(unitField.getText().trim());
                if (purchasePriceField.isEnabled()) {
                    purchasePriceField.requestFocus();
                } else {
                    costInputField.requestFocus();
                }
                return;
            }

            if (evt.getSource() == purchasePriceField && !purchasePriceField.getText().isEmpty()) {
                costInputField.requestFocus();
                return;
            }

            // With discounts and taxes both disabled, Enter on a filled cost input falls through
            // to the commit step below.
            if (evt.getSource() == costInputField && !costInputField.getText().isEmpty()) {
                if (AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean()) {
                    discountField.requestFocus();
                    return;
                }
                if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
                    taxField.requestFocus();
                    return;
                }
            }

            if (evt.getSource() == discountField && !discountField.getText().isEmpty()) {
                if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
                    taxField.requestFocus();
                    return;
                }
            }

            // Enter in taxValueField has no next target, so it always reaches the commit step.
            if (evt.getSource() == taxField && !taxField.getText().isEmpty()) {
                taxValueField.requestFocus();
                return;
            }

            if (evt.getSource() == unitSelector.getCombo() && evt.getKeyChar() == '\n') {
                AppUtils.recordEvent(9, 2);
            }

            // A new unit either overwrites a lone default row or is added; a unit already in the
            // table updates its own row. Focus then moves to the update button.
            if (isFormValid()) {
                String codigo = unitField.getText().trim();
                if (!tablePanel.containsCode(codigo)) {
                    PrecioCompra seleccionado = tablePanel.hasSelection()
                            ? tablePanel.getSelectedProduct()
                            : (tablePanel.getItems().isEmpty() ? null : tablePanel.getItems().get(0));

                    // a lone untouched default row is overwritten instead of adding a new one
                    if (tablePanel.getItems().size() == 1
                            && seleccionado.getCantidad() == 1
                            && seleccionado.getTipo().equalsIgnoreCase("PIEZA")
                            && seleccionado.getPrecio() == 1
                            && seleccionado.getIva() == 0
                            && seleccionado.getDescuento() == 0
                            && seleccionado.getIeps() == 0) {
                        updateProduct(tablePanel.getItems().get(0).getTipo());
                    } else {
                        addProduct(codigo);
                    }
                } else {
                    updateProduct(codigo);
                }
                updateButton.requestFocus();
                AppUtils.recordEvent(9, 1);
                return;
            }

            // Only the first missing input, in the same order as isFormValid, is marked and
            // focused. With every field filled but the quantity at zero, nothing is marked and
            // only the message appears.
            if (unitField.getText().isEmpty()) {
                markError(unitField);
            } else if (purchasePriceField.getText().isEmpty()) {
                markError(purchasePriceField);
            } else if (costInputField.getText().isEmpty()) {
                markError(costInputField);
            } else if (AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() && discountField.getText().isEmpty()) {
                markError(discountField);
            } else if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
                if (taxField.getText().isEmpty()) {
                    markError(taxField);
                } else if (taxValueField.getText().isEmpty()) {
                    markError(taxValueField);
                }
            }

            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
        }
    }

    public final void keyPressed(KeyEvent evt) {
    }

    /**
     * Clears the error border of whichever text field produced the key event.
     */
    public final void keyReleased(KeyEvent evt) {
        if (evt.getSource() instanceof JTextField) {
            clearErrorBorder((JTextField) evt.getSource());
        }
    }

    public final void focusGained(FocusEvent e) {
        ((JTextComponent) e.getSource()).selectAll();
        Object source = e.getSource();
    }

    public final void focusLost(FocusEvent evt) {
        Object source = evt.getSource();
    }

    /**
     * The red border stays until clearErrorBorder runs on a non-empty field.
     */
    private void markError(JTextField field) {
        field.setBorder(errorBorder);
        field.requestFocus();
    }

    /**
     * Reflects the latest total written by refreshFields, not the value the product was loaded
     * with.
     */
    public final float getSelectedCost() {
        if (selectedProduct != null) {
            return selectedProduct.getPrecioCompra();
        }
        return 0;
    }

    /**
     * Unlike buildProduct, the quantity is parsed with Float.parseFloat, so a lone "." throws here
     * rather than reading as 0. The product id falls back to 0.
     */
    private void addProduct(final String unidad) {
        int idProducto = selectedProduct != null ? selectedProduct.getId() : 0;
        PrecioCompra producto = new PrecioCompra(
                idProducto,
                unitSelector.getSelected().getId(),
                unidad,
                Float.parseFloat(costInputField.getText()),
                Float.parseFloat(purchasePriceField.getText()),
                getTaxValue(),
                getDiscountValue(),
                getTaxRate()
        );
        tablePanel.addItem(producto);
        if (autoUpdateBox != null && autoUpdateBox.isSelected()) {
            applyFormulaPrices(producto);
        } else {
            updatePriceList(producto);
        }
        resetFields();
        refreshFields(producto);
    }

    /**
     * When disabled, Enter in the unit field jumps straight to the cost input, and resetFields
     * turns the field back on.
     */
    public final void setPurchaseEnabled(boolean habilitado) {
        purchasePriceField.setEnabled(habilitado);
    }

    public final void setPriceList(ProductPricingPanel listaPrecios) {
        this.priceList = listaPrecios;
    }

    public final void setAutoUpdateBox(JCheckBox checkActualizacion) {
        this.autoUpdateBox = checkActualizacion;
    }

    /**
     * Works on a copy of the presentations and sets the list back at the end. With formula 2 the
     * cost is marked up: cost 10, margin 0.3, quantity 6 gives 78. Otherwise the margin is taken
     * over the sale price, 10 * 6 / 0.7 = 85.71. A margin of 1 or more would zero or flip the
     * divisor, so double the cost is used instead (120). A non-finite result becomes 0.
     */
    private void applyFormulaPrices(final PrecioCompra compra) {
        if (priceList == null) {
            return;
        }
        ArrayList<ProductoPresentacion> presentaciones = new ArrayList<>(priceList.getItems());
        float costoUnitario = compra.calcularTotal();
        for (int i = 0; i < presentaciones.size(); i++) {
            float cantidad = presentaciones.get(i).getCantidad();
            float margen = presentaciones.get(i).getUtilidad();
            float precioCalculado;
            // formula 2 marks up the cost; otherwise the margin is taken over the sale price
            if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
                precioCalculado = costoUnitario * (margen + 1) * cantidad;
            } else {
                if (margen >= 1) {
                    precioCalculado = (costoUnitario * cantidad) * 2;
                } else {
                    precioCalculado = (costoUnitario * cantidad) / (1 - margen);
                }
            }
            if (!Float.isFinite(precioCalculado)) {
                precioCalculado = 0;
            }
            presentaciones.get(i).setPrecioVenta(AppUtils.round(precioCalculado));
        }
        priceList.setItems(presentaciones);
    }

    /**
     * Delegates to the price list's own margin logic with the entry total as unit cost.
     */
    private void updatePriceList(final PrecioCompra compra) {
        if (priceList != null) {
            float costoUnitario = compra.calcularTotal();
            priceList.applyMargin(costoUnitario);
        } else {
            AppUtils.playAlert();
        }
    }

}
