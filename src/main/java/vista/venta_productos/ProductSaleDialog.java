/*
 * Modal dialog for picking a price entry for one product and entering a quantity; showDialog
 * returns 0 when accepted and 2 otherwise. In purchase mode (0) the combo lists purchase prices;
 * otherwise it lists sale presentations. For bulk or per-metre products being sold, the amount
 * field is editable, and two document listeners keep quantity and amount consistent through the
 * price. The updatingText flag stops one field's programmatic update from echoing back. For bulk
 * products with the scale enabled in settings, a background thread polls a SerialScale while the
 * quantity field has focus, and showDialog closes the port once the modal call returns.
 */
package vista.venta_productos;

import api.AppStrings;
import api.AppUtils;
import api.SerialScale;

import telrotia.ProductImagePanel;
import telrotia.DigitField;
import telrotia.NumericTextField;
import telrotia.GenericComboBox;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.producto.Producto;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;

import vista.productos.RequestFocusOnAncestorListener;

public final class ProductSaleDialog extends JDialog implements ActionListener {
    private final ProductImagePanel preview;
    private final IconLabel presentationLabel, quantityLabel, priceLabel;
    // Holds PrecioCompra or ProductoPresentacion items, so it is used untyped.
    private final javax.swing.JComboBox itemCombo;
    private final JTextField quantityField;
    private final JTextField amountField;
    /**
     * Created only when isScaleConfigured() is true during construction; otherwise it stays null,
     * which the sync and scale code checks before use.
     */
    private JCheckBox scaleCheckBox;

    private final Producto producto;
    /**
     * Compared against the constructor's mode argument, although the constructor itself tests mode
     * == 0 directly for purchase mode.
     */
    public static int MODE_PURCHASE = 0;
    public static int MODE_SALE = 1;
    private final int mode;

    private int selectionState;
    private SerialScale scale;
    /**
     * True while scale polling is wanted. startScaleReading sets it; losing quantity focus,
     * unchecking the box, typing an amount or closing the dialog clears it. The send thread's loop
     * stops once it is false.
     */
    private boolean reading = false;

    /**
     * Scale settings, reloaded on every isScaleConfigured() call.
     */
    private Properties config;
    private String serialPort;
    /**
     * 0 means accepted. It starts at 2, so hiding the dialog by any path other than a valid accept
     * returns 2.
     */
    private int result = 2;
    /**
     * Non-null after a send thread has been started, so startScaleReading does not start a second
     * one; stopReading clears it. Clearing it does not end a running thread, which ends through
     * reading or the checkbox.
     */
    private Runnable readerTask;

    private JPanel formPanel = new JPanel();
    /**
     * Raised around programmatic setText calls so the document listeners ignore the events those
     * calls trigger, keeping quantity and amount from updating each other in a loop.
     */
    private boolean updatingText = false;

    // Teclas
    int escCount = 0;
    /**
     * Read with post-increment in the combo's Enter handler. Starting at 1, the first Enter only
     * raises it to 2 and the second moves focus to the quantity. Set to 2, the first Enter already
     * moves focus.
     */
    int enterCount = 1;

    public ProductSaleDialog(Frame frame, Producto producto, int quantity, int mode, int selection) {
        // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
        super(frame, true);

        super.setIconImage(AppUtils.loadIcon("info_25x25.png").getImage());
        setTitle(producto.getDescripcion());

        this.preview = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        this.selectionState = 0;
        this.producto = producto;
        this.mode = mode;
        this.presentationLabel = new IconLabel("PRESENTACIÓN : ", 18);
        this.quantityLabel = new IconLabel("CANTIDAD : ", 18);
        this.itemCombo = new GenericComboBox(18);

        this.config = AppUtils.getScaleSettings();

        // Cantidad / báscula
        if (!producto.isGranel() && !producto.isMetro()) {
            // Products that are neither bulk nor per-metre get a DigitField. The rest get a
            // NumericTextField that can hold a fractional quantity.
            this.quantityField = new DigitField(4, 18);
            this.quantityField.setText("" + quantity);
        } else {
            this.quantityField = new NumericTextField(4, 18);
            this.quantityField.setText("" + quantity);

            // Only bulk, non-metre products whose CONFIG setting starts with '1' pass this test.
            if (isScaleConfigured()) {
                // Focus goes straight to the quantity when a single presentation was requested or
                // only one exists, because there is nothing to choose in the combo.
                if (selection > 0 || hasSingleSaleLot())
                    this.quantityField.addAncestorListener(new RequestFocusOnAncestorListener());

                // Checked by default, so showDialog starts polling right away.
                this.scaleCheckBox = new JCheckBox("LEER BASCULA", true);
                serialPort = config.getProperty("SERIAL_PORT");
                if (serialPort != null && !serialPort.trim().isEmpty()) {
                    try {
                        // The scale is opened at 9600 baud and given the quantity field. Any
                        // failure leaves scale null, and checking the box later retries
                        // getInstance.
                        scale = SerialScale.getInstance(serialPort, 9600, this.quantityField);
                    } catch (Exception e) {
                    }
                }
            } else if (hasSingleSaleLot() || (isByWeight() && selection > 0)) {
                this.quantityField.addAncestorListener(new RequestFocusOnAncestorListener());
            }
        }

        // With nothing to pick in the combo, a single Enter there moves on to the quantity.
        if (hasSingleSaleLot() || (isByWeight() && selection > 0))
            this.enterCount = 2;

        // Monto (cantidad * precio)
        if (isByWeight())
            this.amountField = new NumericTextField(4, 18);
        else {
            // A plain text field for fixed-price cases; it is made read-only below.
            this.amountField = new JTextField(4);
            this.amountField.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 18));
        }

        // With no purchase prices the combo is empty, getSelectedPurchase returns null and the
        // amount shows "0.00".
        if (mode == 0) {
            priceLabel = new IconLabel("PRECIO COMPRA : ", 18);

            ArrayList<PrecioCompra> list = this.producto.getListaPrecioCompra();
            list.forEach(item -> {
                this.itemCombo.addItem(item);
            });

            // defecto
            PrecioCompra purchase = getSelectedPurchase();
            this.amountField.setText(purchase != null ? AppUtils.formatPrice(purchase.getPrecio()) : "0.00");
        } else {

            priceLabel = new IconLabel("PRECIO VENTA : ", 18);
            int order = selection;

            ArrayList<ProductoPresentacion> list = this.producto.getListaPrecioVenta();
            // A positive selection restricts the combo to the one presentation found by that order
            // number, so the user cannot switch to another.
            if (order <= 0) {
                list.forEach(item -> {
                    this.itemCombo.addItem(item);
                });
            } else {
                this.itemCombo.addItem(this.producto.buscarPrecioVentaPorOrden(order));
            }

            // defecto
            ProductoPresentacion presentation = getSelectedSale();
            if (presentation != null) {
                // Example: a unit price of 12.50 with a preloaded quantity of 2 shows "25.00";
                // with quantity 0 it shows "12.50".
                if (isByWeight()) {
                    // Si hay cantidad precargada, calcular el subtotal; si no, el precio unitario
                    float amount = (quantity > 0) ? (presentation.getPrecioVenta() * quantity) : presentation.getPrecioVenta();
                    this.amountField.setText(formatAmount(amount));
                } else {
                    this.amountField.setText(AppUtils.formatPrice(presentation.getPrecioVenta()));
                }
            }
        }

        // Si el producto se vende por decimales (package), deja el monto editable para
        // que un cambio ahí actualice la cantidad.
        this.amountField.setEditable(isByWeight());

        // The extra row holds an empty label and the scale checkbox.
        if (isScaleConfigured()) {
            formPanel.setLayout(new GridLayout(5, 2));
        } else {
            formPanel.setLayout(new GridLayout(4, 2));
        }

        formPanel.add(presentationLabel);
        formPanel.add(itemCombo);

        formPanel.add(quantityLabel);
        formPanel.add(quantityField);

        // Agrega monto (cantidad * precio)
        formPanel.add(priceLabel);
        formPanel.add(amountField);

        if (isScaleConfigured()) {
            formPanel.add(new JLabel(""));
            formPanel.add(scaleCheckBox);
        }

        // Choosing another entry recalculates the amount in actionPerformed.
        itemCombo.addActionListener(this);

        if (isScaleConfigured()) {
            scaleCheckBox.addActionListener(this);
        }

        ProductSaleDialog dialog = this;
        itemCombo.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // Escape on the combo hides the dialog without touching result, so showDialog
                // returns 2 unless an accept already happened.
                if (ke.getKeyChar() == KeyEvent.VK_ESCAPE)
                    dialog.setVisible(false);

                // The caption shows the per-unit price. Example: a presentation of 6 units priced
                // at 30 shows "1 x " followed by the formatted 5.
                if (!AppUtils.previewDisabled) {
                    if (dialog.mode == MODE_SALE) {
                        ProductoPresentacion presentation = (ProductoPresentacion) dialog.itemCombo
                                .getSelectedItem();
                        if (presentation.getCantidad() > 1) {
                            dialog.preview.loadImage(dialog.producto, 150, "1 x "
                                    + AppUtils.formatPrice(presentation.getPrecioVenta() / presentation.getCantidad()));
                        } else {
                            dialog.preview.loadImage(dialog.producto, 150,
                                    "1 x " + AppUtils.formatPrice(presentation.getPrecioVenta()));
                        }
                    } else {
                        PrecioCompra purchase = (PrecioCompra) dialog.itemCombo.getSelectedItem();
                        if (purchase.getCantidad() > 1) {
                            dialog.preview.loadImage(dialog.producto, 150,
                                    "1 x " + AppUtils.formatPrice(purchase.getPrecio() / purchase.getCantidad()));
                        } else {
                            dialog.preview.loadImage(dialog.producto, 150, "1 x " + AppUtils.formatPrice(purchase.getPrecio()));
                        }
                    }
                }
            }

            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER && dialog.enterCount++ > 1)
                    dialog.quantityField.requestFocus();
            }
        });

        dialog.quantityField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent ke) {
                // Here three typed Escapes are needed, unlike the combo and the amount field,
                // where one is enough.
                if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
                    dialog.escCount++;
                    if (dialog.escCount > 2)
                        dialog.setVisible(false);
                }
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Enter only closes the dialog when isValidInput passes; otherwise it stays
                    // open with the text unchanged.
                    if (dialog.isValidInput()) {
                        dialog.result = 0;
                        dialog.setVisible(false);
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_UP) {
                    dialog.itemCombo.requestFocus();
                } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                    // The amount can only be reached from here for by-weight products, where it is
                    // editable.
                    if (dialog.amountField.isEditable()) {
                        dialog.amountField.requestFocus();
                        dialog.amountField.selectAll();
                    }
                }
            }
        });

        // Acciones de teclado cuando el foco/edición está en el MONTO (package)
        if (dialog.isByWeight()) {
            dialog.amountField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent ke) {
                    if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
                        dialog.result = 2;
                        dialog.setVisible(false);
                    }
                    // The quantity is recomputed from the typed amount before validation, so the
                    // accepted quantity matches the amount on screen.
                    if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                        // Sincronizar la cantidad con el monto
                        dialog.updateQuantityFromAmount(true);
                        if (dialog.isValidInput()) {
                            dialog.result = 0;
                            dialog.setVisible(false);
                        }
                    }
                }

                @Override
                public void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_UP) {
                        dialog.quantityField.requestFocus();
                        dialog.quantityField.selectAll();
                    }
                }
            });
        }

        final ProductSaleDialog focusSelf = this;
        // Gestión de foco para leer báscula solo cuando la cantidad está enfocada
        this.quantityField.addFocusListener(new FocusAdapter() {
            // Losing focus stops polling and gaining it restarts it, so polling runs only while
            // the quantity field is focused.
            public void focusLost(FocusEvent fe) {
                focusSelf.reading = false;
                focusSelf.stopReading();
            }

            public void focusGained(FocusEvent fe) {
                if (fe.getSource() == focusSelf.quantityField) {
                    focusSelf.startScaleReading();
                }
            }
        });

        // Al ganar foco el monto, selecciona todo para reemplazo rápido
        if (focusSelf.isByWeight()) {
            this.amountField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent fe) {
                    if (focusSelf.amountField.isEditable()) {
                        focusSelf.amountField.selectAll();
                    }
                }
            });
        }

        // Listeners de sincronización solo para productos por peso
        final ProductSaleDialog docSelf = this;
        if (isByWeight()) {
            this.amountField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                // Reacts only to user edits. updatingText filters out programmatic changes, and
                // the focus check ignores changes made while the amount is not focused. The update
                // is queued with invokeLater so it runs after the current document change
                // completes.
                private void onEdit() {
                    if (docSelf.updatingText)
                        return;
                    // actualizar solo mientras se edita el monto
                    if (docSelf.amountField.hasFocus()) {
                        SwingUtilities.invokeLater(() -> docSelf.updateQuantityFromAmount(true));
                    }
                }

                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }
            });

            // Al cambiar la cantidad (teclado o báscula), refrescar el MONTO
            this.quantityField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                private void onEdit() {
                    if (docSelf.updatingText)
                        return;
                    // Scale-driven changes may arrive while the quantity is not focused, so they
                    // are also accepted when the box is checked and reading is true.
                    boolean fromScale = docSelf.scaleCheckBox != null && docSelf.scaleCheckBox.isSelected()
                            && docSelf.reading;
                    // actualizar si viene de báscula o por edición manual en la cantidad
                    if (fromScale || docSelf.quantityField.hasFocus()) {
                        SwingUtilities.invokeLater(() -> docSelf.updateAmountFromQuantity(true));
                    }
                }

                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    onEdit();
                }
            });
        }

        JButton acceptButton = new JButton(AppStrings.ACCEPT_LABEL, AppUtils.loadIcon("ok_25x25.png"));
        JButton cancelButton = new JButton(AppStrings.CANCEL_LABEL, AppUtils.loadIcon("cancel_red_25x25.png"));

        acceptButton.setVerticalAlignment(JLabel.CENTER);
        acceptButton.setVerticalTextPosition(JLabel.CENTER);

        cancelButton.setVerticalAlignment(JLabel.CENTER);
        cancelButton.setVerticalTextPosition(JLabel.CENTER);

        // Acción de aceptar desde el botón
        acceptButton.addActionListener(e -> {
            // Si el foco está en el monto y el campo por peso, sincronizar cantidad
            if (isByWeight() && amountField.hasFocus()) {
                updateQuantityFromAmount(true);
            }
            if (isValidInput()) {
                result = 0;
                setVisible(false);
            } else {
                // On invalid input the quantity is focused and selected for retyping.
                quantityField.requestFocus();
                quantityField.selectAll();
            }
        });
        cancelButton.addActionListener(e -> {
            result = 2;
            setVisible(false);
        });

        JPanel bp = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bp.add(acceptButton);
        bp.add(cancelButton);

        // The form is added without a constraint, which places it in the centre of the content
        // pane's BorderLayout, between the buttons and the preview.
        add(bp, BorderLayout.SOUTH);
        add(formPanel);
        add(preview, BorderLayout.WEST);

        pack();
        setLocationRelativeTo(frame);
    }

    public final PrecioCompra getSelectedPurchase() {
        return (PrecioCompra) itemCombo.getSelectedItem();
    }

    public final ProductoPresentacion getSelectedSale() {
        return (ProductoPresentacion) itemCombo.getSelectedItem();
    }

    /**
     * A NumericTextField supplies its own parsed value, with 0.0f as the fallback. Other fields
     * are parsed here: empty text, a lone sign or dot, or anything Float.parseFloat rejects gives
     * 0.0f.
     */
    public final float getQuantity() {
        if (quantityField instanceof NumericTextField) {
            return ((NumericTextField) quantityField).getValue(0.0f);
        }
        try {
            String t = quantityField.getText();
            if (t == null)
                return 0.0f;
            t = t.trim();
            if (t.isEmpty() || ".".equals(t) || "-".equals(t) || "-.".equals(t) || "+".equals(t) || "+.".equals(t))
                return 0.0f;
            return Float.parseFloat(t);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == itemCombo) {
            // Purchase mode and fixed-price sales show the chosen entry's price as it is;
            // by-weight sales show quantity times price.
            if (mode == 0) {
                PrecioCompra purchase = getSelectedPurchase();
                if (purchase != null)
                    this.amountField.setText(AppUtils.formatPrice(purchase.getPrecio()));
            } else {
                ProductoPresentacion presentation = getSelectedSale();
                if (presentation != null) {
                    if (isByWeight()) {
                        // Recalcular amount = qty (Float) * precio usando la cantidad actual (si hay)
                        float qtyNum = getQuantity(); // 0.0f si no válido/vacío
                        float amountToSet = (qtyNum > 0) ? (qtyNum * presentation.getPrecioVenta())
                                : presentation.getPrecioVenta();
                        // setAmountText stops the amount listener from recomputing the quantity
                        // from this value. Example: quantity 1.5 at 8.00 gives "12.00"; with no
                        // quantity it gives "8.00".
                        setAmountText(formatAmount(amountToSet));
                    } else {
                        this.amountField.setText(AppUtils.formatPrice(presentation.getPrecioVenta()));
                    }
                }
            }
        }
        // Checking the box creates the scale if construction left it null and starts polling;
        // unchecking stops polling and closes the port. In both cases focus is sent back to the
        // quantity, whose focus listener restarts reading when focus actually moves there.
        if (isScaleConfigured() && ae.getSource() == scaleCheckBox) {
            if (scaleCheckBox.isSelected()) {
                if (scale == null) {
                    if (serialPort != null && !serialPort.trim().isEmpty()) {
                        scale = SerialScale.getInstance(serialPort, 9600, quantityField);
                    }
                }
                startScaleReading();
            } else {
                reading = false;
                stopReading();
                if (scale != null) {
                    try {
                        scale.close();
                    } catch (Exception e) {
                        // ignorar
                    }
                }
            }
            quantityField.requestFocus();
            quantityField.selectAll();
        }
    }

    // Determina si el modo de trabajo con este producto es por "peso" o granel.
    // Regla actual: en ventas (MODE_SALE) y si el producto está marcado como
    // granel o por metro.
    private boolean isByWeight() {
        // Purchase mode never counts as by-weight, even for bulk products.
        if (mode == MODE_SALE && producto != null && (producto.isGranel() || producto.isMetro()))
            return true;
        return false;
    }

    /**
     * True only for by-weight products with exactly one sale presentation.
     */
    private boolean hasSingleSaleLot() {
        if (isByWeight() && producto.getListaPrecioVenta() != null && producto.getListaPrecioVenta().size() == 1)
            return true;
        return false;
    }

    /**
     * For by-weight sales the amount must also be a valid number above zero. The quantity must be
     * above zero: "0", "-", "." and unparseable text all fail.
     */
    public final boolean isValidInput() {
        if (quantityField == null)
            return false;

        // Validar monto
        if (isByWeight()) {
            // amountField is a NumericTextField whenever isByWeight() is true, so this check runs
            // for every by-weight product.
            if (amountField != null && amountField instanceof NumericTextField) {
                NumericTextField nf = (NumericTextField) amountField;
                if (!nf.isValidNumber())
                    return false;
                if (nf.getValue(0.0f) <= 0.0f)
                    return false;
            }
        }

        // Validar cantidad
        if (quantityField instanceof NumericTextField) {
            NumericTextField nf = (NumericTextField) quantityField;
            if (!nf.isValidNumber())
                return false;
            if (nf.getValue(0.0f) <= 0.0f)
                return false;
            return true;
        } else {
            try {
                String t = quantityField.getText();
                if (t == null)
                    return false;
                t = t.trim();
                if (t.isEmpty() || ".".equals(t) || "-".equals(t) || "-.".equals(t) || "+".equals(t)
                        || "+.".equals(t))
                    return false;
                float v = Float.parseFloat(t);
                if (v <= 0.0f)
                    return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The finally block clears the flag even if setText throws; otherwise the document listeners
     * would stay muted.
     */
    private void setQuantityText(String value) {
        updatingText = true;
        try {
            quantityField.setText(value);
        } finally {
            updatingText = false;
        }
    }

    private void setAmountText(String value) {
        updatingText = true;
        try {
            amountField.setText(value);
        } finally {
            updatingText = false;
        }
    }

    /**
     * US symbols keep '.' as the decimal separator whatever the default locale, because the text
     * is parsed back with Float.parseFloat. Example: 37.5 gives "37.50".
     */
    private static String formatAmount(float value) {
        // Formato fijo con separador '.' y 2 decimales
        DecimalFormat fmt = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        fmt.setRoundingMode(RoundingMode.HALF_UP);
        return fmt.format(value);
    }

    /**
     * Sets the quantity to the amount divided by the selected presentation's price, at three
     * decimals, rounded half-up. Example: 25.00 at 12.50 gives "2.000", and 10 at 3 gives "3.333".
     * An empty amount clears the quantity; partial input and negative values leave it unchanged.
     */
    private void updateQuantityFromAmount(boolean showFeedback) {
        if (updatingText)
            return; // evitar loops durante updateQuantity
        if (!isByWeight())
            return;

        ProductoPresentacion presentation = getSelectedSale();
        if (presentation == null || presentation.getPrecioVenta() <= 0.0f)
            return;

        String text = amountField.getText();
        if (text == null || text.trim().isEmpty()) {
            setQuantityText("");
            return;
        }

        String t = text.trim();
        // Evitar parseos mientras se escriben símbolos parciales
        if (".".equals(t) || "-".equals(t) || "-.".equals(t) || "+".equals(t))
            return;

        try {
            float amount = Float.parseFloat(t);
            if (amount < 0.0f)
                return;

            // Si hay báscula activa, deténla y desmarca check
            if (scaleCheckBox != null && scaleCheckBox.isSelected()) {
                // Typing an amount overrides the scale. setSelected does not fire an ActionEvent,
                // so the stop and close that actionPerformed would do are repeated here.
                scaleCheckBox.setSelected(false);
                reading = false;
                stopReading();
                if (scale != null) {
                    try {
                        scale.close();
                    } catch (Exception e) {
                    }
                }
            }

            float price = presentation.getPrecioVenta();
            if (price <= 0.0f)
                return;
            float qty = amount / price;
            DecimalFormat fmt = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
            fmt.setRoundingMode(RoundingMode.HALF_UP);
            String out = fmt.format(qty);
            setQuantityText(out);

        } catch (NumberFormatException e) {
            // monto inválido temporalmente; no ajustar
        }
    }

    /**
     * Works like updateQuantityFromAmount in reverse: amount = quantity × price at two decimals.
     * Example: 0.750 at 12.00 gives "9.00". An empty quantity clears the amount.
     */
    private void updateAmountFromQuantity(boolean showFeedback) {
        if (updatingText)
            return; // evitar loops durante updateAmount
        if (!isByWeight())
            return;

        boolean fromScale = (scaleCheckBox != null && scaleCheckBox.isSelected() && reading);

        ProductoPresentacion presentation = getSelectedSale();
        if (presentation == null || presentation.getPrecioVenta() <= 0.0f)
            return;

        String text = quantityField.getText();
        if (text == null || text.trim().isEmpty()) {
            setAmountText("");
            return;
        }

        String t = text.trim();
        // Evitar parseos mientras se tipea símbolo inicial
        if (".".equals(t) || "-".equals(t) || "-.".equals(t) || "+".equals(t))
            return;

        try {
            float qty = Float.parseFloat(t);
            if (qty < 0.0f)
                return;
            float amount = qty * presentation.getPrecioVenta();
            setAmountText(formatAmount(amount));
        } catch (NumberFormatException e) {
            // Ignorar input incompleto
        }
    }

    /**
     * Selects the quantity text and sets reading on every call. Polling itself only starts for
     * bulk, non-metre products with the box checked.
     */
    private void startScaleReading() {
        quantityField.selectAll();
        // Control del lector y la tarea (siempre, incluso si ya está conectada)
        reading = true;

        if (producto.isGranel() && !producto.isMetro()) {
            // If the scale is connected or opens now, a send thread starts unless readerTask shows
            // one already exists. Otherwise a reconnect is attempted, with a notice before it and
            // another for the outcome.
            if (scaleCheckBox != null && scaleCheckBox.isSelected()) {
                // Si ya está conectada, solo iniciar hilo de envío (una vez)
                if (scale != null && (scale.isConnected() || scale.open())) {
                    if (readerTask == null) {
                        startSendThread();
                    }
                } else {
                    // Intentar reconectar y luego iniciar envío
                    AppUtils.showNotification(AppStrings.SCALE_LABEL, "La conexión se perdió. Intentando reconectar...",
                            3);
                    boolean ok = reconnectScale();
                    if (ok) {
                        AppUtils.showNotification(AppStrings.SCALE_LABEL, "Reconexión exitosa. Iniciando envío de datos.",
                                3);
                        startSendThread();
                    } else {
                        AppUtils.showNotification(AppStrings.SCALE_LABEL,
                                "No se pudo reconectar. Verifica la conexión y vuelve a intentar.",
                                3);
                    }
                }
            }
        }
    }

    /**
     * Returns false when no scale instance exists; otherwise it closes the port and returns the
     * result of reopening it.
     */
    private boolean reconnectScale() {
        if (scale != null) {
            scale.close();
            return scale.open();
        }
        return false;
    }

    private void startSendThread() {
        // Sends the command every 300 ms until reading turns false or the box is unchecked, then
        // clears readerTask so a later focus can start a new thread.
        readerTask = () -> {
            String cmd = "P";
            try {
                while (reading && scaleCheckBox.isSelected()) {
                    scale.write(cmd);
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                stopReading();
            }
        };
        new Thread(readerTask).start();
    }

    private void stopReading() {
        if (readerTask != null) {
            readerTask = null;
        }
    }

    /**
     * Reloads the settings on each call, so later calls see configuration changes. True only for
     * bulk, non-metre products whose CONFIG value starts with '1'.
     */
    private boolean isScaleConfigured() {
        config = AppUtils.getScaleSettings();
        if (producto.isGranel() && !producto.isMetro() && config != null) {
            char is = config.getProperty("CONFIG").charAt(0);
            if (is == '1') {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 if accepted and 2 otherwise. Because the dialog is modal, setVisible(true) blocks;
     * after it returns, polling stops and the scale port is closed, however the dialog was hidden.
     */
    public final int showDialog() {
        this.preview.loadImage(producto, 150, "");
        // Iniciar lectura de báscula automáticamente si corresponde
        if (isScaleConfigured() && scaleCheckBox != null && scaleCheckBox.isSelected()) {
            startScaleReading();
        }
        setVisible(true);
        reading = false;
        stopReading();
        if (scale != null) {
            try {
                scale.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

}
