/*
 * Builds a Swing panel for editing a product's sale presentations: a row of input fields (piece
 * name, quantity, sale price, profit percentage), a table of presentations and add, delete and
 * update buttons. The unit cost comes from getFactor, which prefers a positive value in an
 * externally supplied factor field and falls back to the product's cost. Typing a margin
 * recomputes the price and typing a price recomputes the margin, using formula 2 (markup over
 * cost) or, for any other setting, margin over sale price. Selecting a row copies it into the
 * fields, and Enter walks the focus from field to field until addItem stores the row.
 */
package vista.productos.grid;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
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

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class ProductPricingPanel extends JPanel implements ActionListener, FocusListener, KeyListener {

    private ProductTablePanel tablePanel;

    private JPanel fieldsPanel;

    private JPanel buttonPanel;

    /**
     * Column headers of the input grid; the margin header is added only when profit display is
     * enabled.
     */
    private IconLabel descriptionLabel, quantityLabel, priceLabel, marginLabel;

    private JLabel profitLabel;

    private RestrictedTextField pieceField;

    private NumericTextField quantityField;

    private NumericTextField priceField;

    private NumericTextField marginField;

    private IconButton addButton, deleteButton, updateButton;

    /**
     * Shown on a field that highlightEmptyFields marks as missing, and swapped back for
     * defaultBorder by resetBorder.
     */
    private final Border redBorder = BorderFactory.createLineBorder(Color.RED, 1);

    /**
     * Taken from a fresh JTextField so that resetBorder restores the look-and-feel's normal text
     * field border.
     */
    private final Border defaultBorder = new JTextField().getBorder();

    /**
     * Product whose presentations are being edited; getProductId and getFactor read it, and it is
     * null until setProduct runs or after clear.
     */
    private Producto product;

    /**
     * Optional external cost input set through setFactorField; a positive value in it overrides
     * the product's cost in every margin and price calculation.
     */
    private JTextField factorField;

    /**
     * The fields panel is a 2-row grid, so with profit hidden its six components fall into three
     * columns instead of four. Components are added in header-then-field order so each header sits
     * above its input.
     */
    public ProductPricingPanel() {
        super(new BorderLayout());

        tablePanel = new ProductTablePanel();
        fieldsPanel = new JPanel(new GridLayout(2, 4));
        descriptionLabel = new IconLabel(AppStrings.PRESENTATION_LABEL, 16);
        quantityLabel = new IconLabel(AppStrings.QUANTITY_LABEL, 16);
        quantityLabel.setHorizontalAlignment(SwingConstants.CENTER);
        priceLabel = new IconLabel(AppStrings.SALE_PRICE_LABEL, 16);
        marginLabel = new IconLabel("UTILIDAD (%)", 16);
        profitLabel = new JLabel();
        profitLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        pieceField = new RestrictedTextField("", 10, 25, "PIEZA");
        quantityField = new NumericTextField(4, "");
        marginField = new NumericTextField(4, "");
        priceField = new NumericTextField(2, "");
        // With traversal keys disabled, Tab presses in the margin field are delivered to the key
        // listeners instead of moving focus.
        marginField.setFocusTraversalKeysEnabled(false);
        buttonPanel = new JPanel(new FlowLayout());
        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        addButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 12);

        AppUtils.setToolTip(priceField, "Ingrese el precio de venta y presione la tecla ENTER.");
        fieldsPanel.add(descriptionLabel);
        fieldsPanel.add(quantityLabel);
        fieldsPanel.add(priceLabel);
        if (!AppUtils.hideProfit) {
            fieldsPanel.add(marginLabel);
        }

        fieldsPanel.add(pieceField);
        fieldsPanel.add(quantityField);
        fieldsPanel.add(priceField);
        if (!AppUtils.hideProfit) {
            fieldsPanel.add(marginField);
        }

        super.add(fieldsPanel, BorderLayout.NORTH);
        super.add(tablePanel, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new BorderLayout());
        JPanel auxButtons = new JPanel(new FlowLayout());
        auxButtons.add(addButton);
        auxButtons.add(deleteButton);
        auxButtons.add(updateButton);

        if (!AppUtils.hideProfit) {
            southPanel.add(profitLabel);
        }
        southPanel.add(auxButtons, BorderLayout.SOUTH);
        super.add(southPanel, BorderLayout.SOUTH);

        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        updateButton.addActionListener(this);

        // Acts only once the selection settles. It copies the row into the fields and, when a cost
        // is known, re-derives the margin and writes it back to the table if it drifted by more
        // than 0.0001. For example, a price of 12, quantity 1 and cost 10 under formula 2 gives
        // 0.2.
        tablePanel.table.getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> {
            if (!event.getValueIsAdjusting()) {
                if (tablePanel.getSelectedRow() >= 0) {
                    ProductoPresentacion item = tablePanel.getSelectedProduct();
                    if (item != null) {

                        // The row is checked again through the table itself before any field is
                        // overwritten.
                        if (tablePanel.table.getSelectedRow() >= 0) {
                            pieceField.setText(item.getTipo());
                            quantityField.setText(item.getCantidad() + "");
                            priceField.setText(item.getPrecioVenta() + "");

                            if (getFactor() > 0) {
                                float calculatedMargin = calculateMargin(item);
                                if (Math.abs(item.getUtilidad() - calculatedMargin) > 0.0001f) {
                                    item.setUtilidad(calculatedMargin);
                                    tablePanel.updateProduct(item);
                                }
                            }
                            marginField.setText(item.getUtilidad() + "");
                            showProfit(item);
                        }
                    }
                }
            }
            // Runs for every selection event, adjusting ones included, and sends keyboard focus to
            // the price so a selected row can be repriced immediately.
            if (tablePanel.table.isFocusOwner()) {
                priceField.requestFocus();
            }
        });

        // A click on the table also selects the whole price text, so typing replaces the old
        // price.
        tablePanel.table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                priceField.requestFocus();
                priceField.selectAll();
            }
        });
        pieceField.addKeyListener(this);
        quantityField.addKeyListener(this);
        priceField.addKeyListener(this);
        marginField.addKeyListener(this);
        pieceField.addFocusListener(this);
        quantityField.addFocusListener(this);
        priceField.addFocusListener(this);
        marginField.addFocusListener(this);

        // Binds the Delete key only while the table has focus, so pressing Delete inside a text
        // field still edits its text.
        InputMap inputMap = tablePanel.table.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
        ActionMap actionMap = tablePanel.table.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        actionMap.put("delete", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                deleteItem();
            }
        });

        setBorder(BorderFactory.createLineBorder(new Color(0, 160, 0), 2));
    }

    /**
     * Calcula la utilidad (%) basada en el precio de venta y el costo del producto según la fórmula configurada.
     * <p>
     * Se utilizan dos fórmulas posibles:
     * <ul>
     * <li><b>Fórmula 2 (Markup o Sobreprecio):</b> (Precio Venta / Costo) - 1</li>
     * <li><b>Cualquier otra (Margen Bruto):</b> (Precio Venta - Costo) / Precio Venta</li>
     * </ul>
     * </p>
     *
     * @param item El ítem de presentación al cual se le calculará la utilidad.
     * @return El porcentaje de utilidad calculado como un decimal (ej. 0.20 para 20%).
     *         Retorna 0.0f si faltan datos críticos o ocurre un error matemático (NaN/Infinito).
     */
    private float calculateMargin(ProductoPresentacion item) {
        // Zero is returned when the quantity, cost or price is not positive. This keeps a division
        // by zero from ever reaching the formulas.
        if (item == null || item.getCantidad() <= 0 || getFactor() <= 0 || item.getPrecioVenta() <= 0) {
            return 0.0f;
        }

        float margin;
        if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
            // Formula 2 example: price 12, quantity 1 and cost 10 give 12 / 10 - 1 = 0.2.
            margin = (item.getPrecioVenta() / (item.getCantidad() * getFactor())) - 1.0f;
        } else {
            // Any other formula example: price 12, quantity 1 and cost 10 give (12 - 10) / 12 ≈
            // 0.1667.
            margin = (item.getPrecioVenta() - (item.getCantidad() * getFactor())) / item.getPrecioVenta();
        }
        return Float.isFinite(margin) ? margin : 0.0f;
    }

    /**
     * The update button first needs a selected row and then needs all fields filled. When either
     * check fails, a message is shown and nothing is saved.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == deleteButton) {
            deleteItem();
        }
        if (event.getSource() == addButton) {
            addItem();
        }
        if (event.getSource() == updateButton) {
            if (tablePanel.hasSelection()) {
                if (allFieldsFilled()) {
                    updateItem();
                } else {
                    highlightEmptyFields();
                    AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos faltantes", 5);
                }
            } else {
                AppUtils.showMessage(AppStrings.SALE_PRICE_LABEL, "Seleccione el precio a actualizar", 5);
            }
        }
    }

    /**
     * Focus follows the red border so the user lands on the field to fill in.
     */
    private void markInvalid(JTextField field) {
        field.setBorder(redBorder);
        field.requestFocus();
    }

    /**
     * Checks piece, quantity and price in that order and marks only the first empty one, so a
     * single field at a time is highlighted.
     */
    private void highlightEmptyFields() {
        if (pieceField.getText().isEmpty()) {
            markInvalid(pieceField);
        } else if (quantityField.getText().isEmpty()) {
            markInvalid(quantityField);
        } else if (priceField.getText().isEmpty()) {
            markInvalid(priceField);
        }
    }

    /**
     * Returns 0 when no product is set, so new presentations are created with product id 0.
     */
    private int getProductId() {
        if (product != null) {
            return product.getId();
        }
        return 0;
    }

    /**
     * The table is filled with clones of the product's price list entries, each with its margin
     * recomputed, rather than with the product's own entries. The profit label here uses the
     * product's cost directly instead of getFactor.
     */
    public final void setProduct(Producto p) {
        this.product = p;
        if (p == null) {
            clear();
            return;
        }

        ArrayList<ProductoPresentacion> list = new ArrayList<>();
        p.getListaPrecioVenta().forEach(item -> {
            ProductoPresentacion i = (ProductoPresentacion) item.clone();
            if (getFactor() > 0) {
                i.setUtilidad(calculateMargin(i));
            }
            list.add(i);
        });
        tablePanel.setProducts(list);

        if (!list.isEmpty()) {
            ProductoPresentacion primary = list.get(0);
            float factor = p.getCosto();
            // Profit of the first presentation: price minus quantity times cost, e.g. 25 - 2 × 10
            // = 5.
            float profit = primary.getPrecioVenta() - (primary.getCantidad() * factor);
            profitLabel.setText("GANANCIA [" + primary.getTipo() + "] : " + AppUtils.formatMoney(profit));
        }
    }

    public final void setItems(ArrayList<ProductoPresentacion> items) {
        tablePanel.setProducts(items);
    }

    public final ArrayList<ProductoPresentacion> getItems() {
        return tablePanel.getProducts();
    }

    private void resetBorder(JTextField field) {
        field.setBorder(defaultBorder);
    }

    /**
     * The new row's order is one past the current row count. A piece name already in the table is
     * routed to updateItem instead of being added again.
     */
    private void addItem() {
        if (allFieldsFilled()) {
            int order = tablePanel.getProducts().size() + 1;
            if (!tablePanel.containsName(pieceField.getText())) {
                ProductoPresentacion item = new ProductoPresentacion(
                        getProductId(),
                        order,
                        pieceField.getText(),
                        Float.parseFloat(priceField.getText()),
                        AppUtils.toFloat(quantityField.getText()),
                        false,
                        false,
                        getMarginValue()
                );
                // A single row named PIEZA with quantity 1 and price 1 is treated as a
                // placeholder. It is overwritten through updateItem rather than kept beside the
                // new row.
                if (tablePanel.getProducts().size() == 1) {
                    ProductoPresentacion current = tablePanel.getProducts().get(0);
                    if (!current.getTipo().equals("PIEZA")
                            || current.getCantidad() != 1
                            || current.getPrecioVenta() != 1) {
                        tablePanel.addProduct(item);
                        showProfit(item);
                    } else {
                        updateItem();
                    }
                } else {
                    tablePanel.addProduct(item);
                    showProfit(item);
                }
            } else {
                updateItem();
            }
            // These run after every branch above, including the update paths, so the inputs are
            // always cleared and a change is always notified.
            clearInputs();
            updateButton.requestFocus();
            AppUtils.notifyChange(9, 1);
        } else {
            highlightEmptyFields();
            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
        }
    }

    private void clearInputs() {
        resetBorder(quantityField);
        resetBorder(priceField);
        resetBorder(pieceField);
        quantityField.setText("");
        quantityField.setEnabled(true);
        priceField.setText("");
        pieceField.setText("");
        marginField.setText("");
    }

    /**
     * Deletion requires a selection and at least two rows, so the table never becomes empty
     * through this path.
     */
    private void deleteItem() {
        if (tablePanel.hasSelection() && tablePanel.getProducts().size() > 1) {
            ProductoPresentacion item = tablePanel.getSelectedProduct();
            tablePanel.removeProduct(item.getTipo());

            // Renumbers the remaining rows 1..n so the order values stay contiguous after the gap
            // left by the removed row.
            int order = 1;
            for (int i = 0; i < tablePanel.getProducts().size(); i++) {
                tablePanel.getProducts().get(i).setOrden(order++);
            }
            tablePanel.refresh();
            clearInputs();
        }
    }

    /**
     * The selected row takes priority. Without a selection, the row is matched by the piece text,
     * and a new row is created when none matches.
     */
    private void updateItem() {
        if (tablePanel.hasSelection()) {
            // User has a row selected - update it
            saveItem(tablePanel.getSelectedProduct());
        } else if (allFieldsFilled()) {
            // No selection but fields are filled - look up the matching item
            ProductoPresentacion existingItem = findItem(pieceField.getText());
            if (existingItem != null) {
                saveItem(existingItem);
            } else {
                addNewItem();
            }
        } else {
            AppUtils.showMessage("PRECIO DE VENTA", "LLENA LOS CAMPOS SOLICITADOS", 4);
        }
    }

    /**
     * All four fields are written into the existing row object, so the row keeps its position and
     * order value.
     */
    private void saveItem(ProductoPresentacion item) {
        item.setTipo(pieceField.getText());
        item.setCantidad(AppUtils.toFloat(quantityField.getText()));
        item.setPrecioVenta(Float.parseFloat(priceField.getText()));
        item.setUtilidad(getMarginValue());
        tablePanel.updateProduct(item);
        clearInputs();
        showProfit(item);
    }

    /**
     * Names treated as the single unit of a product sold by weight or as a service; findItem
     * relies on it.
     */
    private static boolean isWeightOrServiceUnit(String unit) {
        return unit.equals("KG") || unit.equals("SERVICIO") || unit.equals("P/COMUN");
    }

    /**
     * For KG, SERVICIO or P/COMUN with exactly one row, that row is returned whatever its name.
     * Otherwise the lookup goes by name.
     */
    private ProductoPresentacion findItem(String unit) {
        if (isWeightOrServiceUnit(unit) && tablePanel.getProducts().size() == 1) {
            return tablePanel.getProducts().get(0);
        }
        return tablePanel.getProductByName(unit);
    }

    /**
     * Same construction as in addItem, but without the duplicate-name and placeholder checks.
     */
    private void addNewItem() {
        int order = tablePanel.getProducts().size() + 1;
        ProductoPresentacion item = new ProductoPresentacion(
                getProductId(),
                order,
                pieceField.getText(),
                Float.parseFloat(priceField.getText()),
                AppUtils.toFloat(quantityField.getText()),
                false,
                false,
                getMarginValue()
        );
        tablePanel.addProduct(item);
        showProfit(item);
    }

    /**
     * Resets the product, the inputs, the table and the profit text together, leaving the panel as
     * if no product had been loaded.
     */
    public final void clear() {
        product = null;
        clearInputs();
        tablePanel.clear();
        profitLabel.setText("");
    }

    public final boolean hasNoItems() {
        return tablePanel.getProducts().isEmpty();
    }

    public final void focusPieceField() {
        pieceField.requestFocus();
    }

    /**
     * Always selects row 0 when the table has rows.
     */
    public final void selectFirstRow(int index) {
        if (tablePanel.table.getRowCount() > 0) {
            tablePanel.table.requestFocus();
            tablePanel.table.setRowSelectionInterval(0, 0);
        }
    }

    public final void focusPriceField() {
        priceField.requestFocus();
    }

    /**
     * The margin field counts too, so a blank margin blocks add and update even when the price is
     * filled.
     */
    public final boolean allFieldsFilled() {
        return !quantityField.getText().isEmpty()
                && !pieceField.getText().isEmpty()
                && !priceField.getText().isEmpty()
                && !marginField.getText().isEmpty();
    }

    /**
     * Seeds an empty table with one PIEZA row of quantity 1 and margin 1.0. With a price of 1,
     * this row matches the placeholder that addItem later overwrites.
     */
    public final void ensureDefaultItem(float price) {
        if (tablePanel.getProducts().isEmpty()) {
            ProductoPresentacion defaultItem = new ProductoPresentacion(
                    getProductId(),
                    1,
                    "PIEZA",
                    price,
                    1.0f,
                    false,
                    false,
                    1.0f
            );
            tablePanel.addProduct(defaultItem);
        }
        clearInputs();
    }

    /**
     * Enter moves focus from piece to quantity (skipping to price when quantity is disabled) and
     * then to price. Enter in the price field adds the row, and a quantity of 0 stops either step
     * with a message.
     */
    @Override
    public final void keyTyped(KeyEvent event) {
        if (event.getKeyChar() == KeyEvent.VK_ENTER) {
            if (event.getSource() == pieceField && !pieceField.getText().isEmpty()) {
                // The trim happens here so the stored name and the duplicate check in addItem see
                // no stray spaces.
                pieceField.setText(pieceField.getText().trim());
                if (quantityField.isEnabled()) {
                    quantityField.requestFocus();
                } else {
                    priceField.requestFocus();
                }
            } else if (event.getSource() == quantityField && !quantityField.getText().isEmpty()) {
                if (AppUtils.toFloat(quantityField.getText()) == 0) {
                    AppUtils.showMessage(AppStrings.SALE_PRICE_LABEL, "LA CANTIDAD DEBE SER MAYOR A 0, VERIFIQUE", 5);
                } else {
                    priceField.requestFocus();
                }
            } else if (event.getSource() == priceField && !priceField.getText().isEmpty()) {
                if (AppUtils.toFloat(quantityField.getText()) == 0) {
                    AppUtils.showMessage(AppStrings.SALE_PRICE_LABEL, "LA CANTIDAD DEBE SER MAYOR A 0, VERIFIQUE", 5);
                    quantityField.requestFocus();
                } else {
                    addItem();
                }
            }
            // Checked outside the chain above, so Enter in the margin field returns focus to the
            // price field for confirmation.
            if (event.getSource() == marginField && !marginField.getText().isEmpty()) {
                priceField.requestFocus();
            }
        }
    }

    @Override
    public final void keyPressed(KeyEvent event) {
    }

    /**
     * Cost lookup order: a positive value in the factor field first, then the product's cost, then
     * 0. A zero result disables margin and price derivation elsewhere.
     */
    private float getFactor() {
        if (factorField != null && !factorField.getText().trim().isEmpty()) {
            float factor = AppUtils.toFloat(factorField.getText().trim());
            if (factor > 0) {
                return factor;
            }
        }
        if (product != null) {
            return product.getCosto();
        }
        return 0;
    }

    private float getMarginValue() {
        // A lone "." or "-" is the start of a number still being typed and is treated as 0 rather
        // than parsed.
        if (marginField.getText().isEmpty() || marginField.getText().equals(".") || marginField.getText().equals("-")) {
            return 0;
        }
        float m = AppUtils.toFloat(marginField.getText());
        return Float.isFinite(m) ? m : 0.0f;
    }

    /**
     * Maneja el evento de liberación de teclas (released) en los campos de texto.
     * <p>
     * Rol en la lógica de márgenes / utilidades:
     * Este método actúa como el disparador principal de la "Calculadora en Tiempo Real" del formulario.
     * Implementa la conexión entre los campos de Precio de Venta y Utilidad:
     * <ul>
     * <li>Si se edita el <b>Margen de Utilidad</b>: El sistema asume que el usuario quiere ajustar su ganancia
     * y automáticamente recalcula el <b>Precio de Venta</b> sugerido para asegurar ese porcentaje exacto.</li>
     * <li>Si se edita el <b>Precio de Venta</b>: El sistema asume que el usuario fijó su propio precio
     * y automáticamente recalcula el <b>Margen de Utilidad</b> resultante sobre el costo base.</li>
     * </ul>
     * Esto proporciona una retroalimentación instantánea al usuario sin necesidad de presionar botones adicionales.
     * </p>
     *
     * @param event El evento de teclado que contiene el origen de la acción.
     */
    @Override
    public final void keyReleased(KeyEvent event) {
        // --- SECCIÓN 1: CALCULAR PRECIO AL CAMBIAR MARGEN ---
        // Si editamos la Utilidad (%), calculamos cuál sería el Precio de Venta final.
        if (event.getSource() == marginField) {
            // Validamos que existan los datos mínimos para poder operar matemáticamente
            if (allFieldsFilled() || (!quantityField.getText().isEmpty() && !pieceField.getText().isEmpty() && !marginField.getText().isEmpty())) {
                float cantidad = Float.parseFloat(quantityField.getText());
                float margen = getMarginValue(); // Margen ingresado por el usuario
                float factor = getFactor();      // Costo base del producto

                float precioSugerido;

                if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
                    // Markup: el margen se aplica sobre el costo total.
                    precioSugerido = (factor * (margen + 1.0f)) * cantidad;
                } else {
                    // This branch keeps the divisor 1 - margin from reaching zero or going
                    // negative. At a margin of 1 or more, cost 10 and quantity 2 give 20 × 2 = 40.
                    if (margen >= 1.0f) {
                        // Con un margen de 100% o más se duplica el costo.
                        precioSugerido = (factor * cantidad) * 2;
                    } else {
                        // Fórmula estándar: Costo / (1 - %Utilidad)
                        // Esto asegura que la ganancia sea sobre el precio de venta, no sobre el costo.
                        precioSugerido = (factor * cantidad) / (1.0f - margen);
                    }
                }
                precioSugerido = Float.isFinite(precioSugerido) ? precioSugerido : 0.0f;
                // Rounded before display, so the price shown can differ slightly from the exact
                // inverse of the margin.
                priceField.setText(AppUtils.round(precioSugerido) + "");
            }
        }

        // --- SECCIÓN 2: CALCULAR MARGEN AL CAMBIAR PRECIO ---
        // Si editamos el Precio de Venta, calculamos qué margen representa ese precio.
        if (event.getSource() == priceField) {
            if (allFieldsFilled() || (!quantityField.getText().isEmpty() && !pieceField.getText().isEmpty() && !priceField.getText().isEmpty())) {
                float pvp = AppUtils.toFloat(priceField.getText()); // Precio nuevo ingresado
                float cantidad = AppUtils.toFloat(quantityField.getText());
                float costoUnitario = getFactor();

                // Without a positive quantity, cost and price, the margin is set to "0". The early
                // return also leaves the price field's border as it was.
                if (cantidad > 0 && costoUnitario > 0 && pvp > 0) {
                    float margenCalculado;

                    if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
                        // Cálculo inverso de la fórmula 2
                        margenCalculado = (pvp / (cantidad * costoUnitario)) - 1.0f;
                    } else {
                        // Cálculo inverso estándar:
                        // ( Venta - Costo ) / Venta = % Utilidad
                        margenCalculado = (pvp - (cantidad * costoUnitario)) / pvp;
                    }
                    margenCalculado = Float.isFinite(margenCalculado) ? margenCalculado : 0.0f;
                    // Written unrounded, as the raw float fraction.
                    marginField.setText("" + (margenCalculado));
                } else {
                    marginField.setText("0");
                    return;
                }
            }
        }
        // Any key release in one of the four fields clears a red border left by
        // highlightEmptyFields.
        resetBorder((JTextField) event.getSource());
    }

    /**
     * Selecting all on focus lets the next keystroke replace the whole value.
     */
    @Override
    public final void focusGained(FocusEvent event) {
        ((JTextComponent) event.getSource()).selectAll();
    }

    @Override
    public final void focusLost(FocusEvent event) {
    }

    public final void setQuantityEnabled(boolean enabled) {
        quantityField.setEnabled(enabled);
    }

    /**
     * Once set, this field's positive value takes precedence over the product's cost in getFactor.
     */
    public final void setFactorField(JTextField field) {
        this.factorField = field;
    }

    /**
     * Uses getFactor, so the profit follows an overriding factor field. Example: price 25,
     * quantity 2 and factor 10 give 5.
     */
    private void showProfit(ProductoPresentacion item) {
        float factor = getFactor();
        float profit = item.getPrecioVenta() - (item.getCantidad() * factor);
        profitLabel.setText("GANANCIA [" + item.getTipo() + "] : " + AppUtils.formatMoney(profit));
    }

    public final void setPieceText(String t) {
        pieceField.setText(t);
    }

    /**
     * A positive value is stored as the product's cost, and every row's margin is recomputed
     * against it from clones. Rows with a non-positive quantity or price, or a non-positive value,
     * get a margin of 0.
     */
    public final void applyMargin(float margin) {
        if (product != null && margin > 0) {
            product.setCosto(margin);
        }

        // Read before setProducts replaces the rows, so the same index can be reselected
        // afterwards.
        int previousSelectedRow = tablePanel.getSelectedRow();

        ArrayList<ProductoPresentacion> newList = new ArrayList<>();
        tablePanel.getProducts().forEach(item -> {
            ProductoPresentacion i = (ProductoPresentacion) item.clone();
            if (i.getCantidad() <= 0 || margin <= 0 || i.getPrecioVenta() <= 0) {
                i.setUtilidad(0.0f);
                newList.add(i);
                return;
            }

            float nuevaUtilidad;

            if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
                nuevaUtilidad = (i.getPrecioVenta() / (i.getCantidad() * margin)) - 1;
            } else {
                nuevaUtilidad = (i.getPrecioVenta() - (i.getCantidad() * margin)) / i.getPrecioVenta();
            }

            i.setUtilidad(Float.isFinite(nuevaUtilidad) ? nuevaUtilidad : 0.0f);
            newList.add(i);
        });

        tablePanel.setProducts(newList);

        // Restaurar selección
        if (previousSelectedRow >= 0 && previousSelectedRow < newList.size()) {
            // The fields are refilled from the new clone, because the objects shown before the
            // rebuild are no longer in the table.
            tablePanel.table.getSelectionModel().setSelectionInterval(previousSelectedRow, previousSelectedRow);
            ProductoPresentacion selectedItem = newList.get(previousSelectedRow);

            // IMPORTANTE: Actualizar inputs con el objeto NUEVO
            pieceField.setText(selectedItem.getTipo());
            quantityField.setText(selectedItem.getCantidad() + "");
            priceField.setText(selectedItem.getPrecioVenta() + "");
            marginField.setText(selectedItem.getUtilidad() + "");
            showProfit(selectedItem);
        } else if (!newList.isEmpty()) {
            // Fallback simple
            ProductoPresentacion first = newList.get(0);
            showProfit(first);
            // The margin field is refreshed only when the piece field already names the first row,
            // so the first row's margin never overwrites another row's input.
            if (pieceField.getText().trim().equalsIgnoreCase(first.getTipo())) {
                marginField.setText(first.getUtilidad() + "");
            }
        }
    }
}
