/*
 * Swing form that edits one product: basic fields, sale-mode checkboxes and a row of price,
 * purchase, combo, lot and code tabs. Which widgets exist and which modes are allowed depend on
 * the GIRO setting and lite mode. loadProduct first calls clearForm, then copies a Producto into
 * the widgets and keeps a clone as a snapshot; hasUnsavedChanges compares the widgets against that
 * snapshot. actionPerformed keeps the sale modes (kg, meter, returnable, service, combo, lot)
 * apart and adds or removes tabs to match. buildProduct and fillProduct read the widgets back into
 * a Producto. saveProduct either sends that product through the product client or inserts it
 * locally, followed by its prices, combo items, codes, lots and a history row.
 */
package vista.productos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.ProductApiClient;
import api.ProductCache;

import telrotia.DigitField;
import telrotia.GridPosition;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import conexion.ProductCatalog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import javalin.client.CatalogoClient;
import javalin.client.ProductClient;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import modelo.cliente.Employee;

import modelo.producto.Classification;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoCodigoSincronizador;
import modelo.producto.ProductoPaquete;
import modelo.producto.ProductoPresentacion;

import vista.productos.analisis.ProductAnalysisDialog;
import vista.productos.codigos.ProductCodesPanel;
import vista.productos.compra.PurchaseEntryPanel;
import vista.productos.grid.ProductPricingPanel;
import vista.productos.lote.BatchPanel;

/**
 * Panel de datos generales del producto. Contiene campos básicos, sub-paneles
 * de precios, compra y contenido (combo). En modo caja adicional guarda mediante
 * la API; si no, usa Producto.insert().
 */
public final class ProductFormPanel extends JPanel implements ActionListener, FocusListener {
    // Labels
    private IconLabel barcodeLabel, keyLabel, nameLabel, costLabel, stockLabel;
    /**
     * Placeholder icons; loadProduct swaps them for the online/offline and variant/non-variant
     * images according to the product's flags.
     */
    private IconLabel onlineStatusLabel, variationStatusLabel;
    // Text fields
    private RestrictedTextField keyField;
    /**
     * Starts read-only and only setBarcodeEditable changes that. Pressing Enter here moves to the
     * description, but only when the field has text.
     */
    private telrotia.DigitField barcodeField;
    private RestrictedTextField descriptionField;
    private NumericTextField costField;
    private NumericTextField stockField;
    private RestrictedTextField noteField;
    /**
     * Lower tab strip. Its first tab is always the sale price tab; the other tabs are added and
     * removed at run time by loadProduct, clearForm and the checkbox handlers. JTabbedPane.remove
     * on a component that is not a tab does nothing.
     */
    private JTabbedPane contentTabs;
    /**
     * Holds the data tab and, outside lite mode, the ADICIONALES tab.
     */
    private JTabbedPane topTabs;
    // Checkboxes
    private JCheckBox codesCheckBox, quickAccessCheckBox, comboCheckBox;
    private JCheckBox kgCheckBox, meterCheckBox, packPriceCheckBox;
    private JCheckBox serviceCheckBox, returnableCheckBox, discountCheckBox;
    private JCheckBox notifyCheckBox, lotCheckBox, recipeCheckBox;
    private JCheckBox billableCheckBox;
    // Panels
    private JPanel dataPanel;
    private ProductPricingPanel salePricesPanel;
    /**
     * A different class that shares this class's simple name, hence the fully qualified type. Its
     * tab only appears while PRECIO/EMPAQUE is checked.
     */
    private vista.productos.compra2.ProductFormPanel purchasePricesPanel;
    private PurchaseEntryPanel comboContentPanel;
    /**
     * A separate class from this one. Its getters supply the max and min stock, weight, SAT key,
     * location, points, features, brand and classification used by buildProduct, fillProduct and
     * hasUnsavedChanges.
     */
    private ProductoFormPanel additionalInfoPanel;
    private BatchPanel lotPanel;
    // Icons
    private ImageIcon priceIcon, purchaseIcon, productsIcon, extraInfoIcon, detailIcon, comboIcon;
    /**
     * Added at grid row 4 and made invisible in the constructor.
     */
    private JPanel hiddenPanel;
    // Data
    private final ArrayList<Producto> products;
    /**
     * Set by loadProduct or by saveProduct. In API mode it is replaced by the server's result. The
     * analysis button and catalog sync read its id, using 0 when it is null.
     */
    private Producto currentProduct;
    /**
     * Stock remembered when SERVICIO is checked (the field is then forced to 1) and written back
     * when it is unchecked.
     */
    private float savedQuantity = 1;
    /**
     * Cost remembered when COMBO is checked and written back to the cost field when it is
     * unchecked.
     */
    private float savedComboPrice = 1;
    private ProductCodesPanel codesPanel;
    private Employee branch;
    /**
     * Read once per instance, unlike the static giro checks below, which read the setting again on
     * every call.
     */
    private boolean isAutoPartsGiro = AppSetting.GIRO.getValue().equalsIgnoreCase("REFACCIONARIA");
    private boolean wasLocked = false;
    private javax.swing.JToggleButton truperToggle;
    private javax.swing.JButton analysisButton;
    private ProductAnalysisDialog salesAnalysisDialog;
    /**
     * Id of the product whose analysis dialog is open. It decides whether the button brings that
     * dialog to the front or opens a new one.
     */
    private int analysisProductId;
    /**
     * savedCostText through savedCodesSelected hold the form state captured when the catalog sync
     * toggle is switched on. They are read only when it is switched off while truperLoaded is
     * true, and clearForm and loadProduct set the lists and texts back to null.
     */
    private String savedCostText;
    private ArrayList<ProductoPresentacion> savedSalePrices;
    private ArrayList<PrecioCompra> savedPurchasePrices;
    private String savedKeyText;
    /**
     * True only when the sync filled an empty key field. Switching the toggle off restores the key
     * only in that case, so a key the user typed is left alone.
     */
    private boolean keyAutoFilled;
    private ArrayList<ProductoCodigo> savedCodes;
    private boolean savedCodesSelected;
    /**
     * Set only when the sync put catalog codes into the codes panel. Switching the toggle off
     * reverts the codes tab only when this is set.
     */
    private boolean codesAddedByTruper;
    /**
     * True between a successful catalog load and its revert. hasUnsavedChanges counts that state
     * as a change.
     */
    private boolean truperLoaded;

    /** Snapshot del producto como se cargo al formulario (para detectar cambios). */
    private Producto originalProduct;

    /**
     * Reads the setting on each call and uses a contains test, so the word may appear anywhere in
     * the upper-cased value.
     */
    private static boolean isHardwareGiro() {
        return AppSetting.GIRO.getValue().toUpperCase().contains("FERRETERIA");
    }

    /** Producto Truper / ferretería general (para mostrar el icono de sync). */
    private static boolean isTruperGiro() {
        String g = AppSetting.GIRO.getValue();
        if (g == null) return false;
        // Se normaliza el giro (mayúsculas, sin acentos) antes de comparar.
        String u = AppUtils.removeAccents(g.trim().toUpperCase(java.util.Locale.ROOT));
        // Matching any one of the four words makes the sync toggle visible and lets
        // actionPerformed handle it.
        return u.contains("TRUPER") || u.contains("FERRETERIA") || u.contains("TLAPALERIA")
                || u.contains("CONSTRUCCION");
    }
    private static boolean isGroceryGiro() {
        // Any of three words counts as a grocery giro. This enables the returnable option and
        // feeds the weighed and lot rules below.
        String g = AppSetting.GIRO.getValue().toUpperCase();
        return g.contains("ABARROTES") || g.contains("FRUTAS") || g.contains("DULCERIA");
    }
    private static boolean isButcherGiro() {
        return AppSetting.GIRO.getValue().toUpperCase().contains("CARNICERIA");
    }
    private static boolean isPharmacyGiro() {
        return AppSetting.GIRO.getValue().toUpperCase().contains("FARMACIA");
    }
    /**
     * Decides whether the KG checkbox is placed, enabled and loaded, and whether buildProduct and
     * fillProduct keep the bulk flag.
     */
    private boolean allowsWeighedSales() {
        return isGroceryGiro() || isHardwareGiro() || isButcherGiro();
    }
    /**
     * Decides whether the LOTE/CADUCIDAD checkbox is placed and enabled, and whether loadProduct
     * restores the lot flag on the checkbox.
     */
    private boolean allowsLotSales() {
        return isGroceryGiro() || isPharmacyGiro() || isButcherGiro();
    }

    /**
     * The sub-panels and widgets are created before the layout and listener code that refers to
     * them. Which widgets get placed is fixed here from liteMode and the giro. Widgets left out
     * are still built, and their state is still read by buildProduct and fillProduct.
     */
    public ProductFormPanel(Employee branch, ArrayList<Producto> products) {
        // topTabs goes to NORTH and contentTabs to CENTER.
        super(new BorderLayout());
        this.branch = branch;
        this.products = products;

        // Additional info panel
        additionalInfoPanel = new ProductoFormPanel();

        // Codes panel
        codesPanel = new ProductCodesPanel(this.products);

        // Barcode field
        barcodeLabel = new IconLabel("", "a/barcode_25x25.png", 16);
        barcodeField = new telrotia.DigitField(10, 35);
        // No editable hasta que se habilite desde fuera.
        barcodeField.setEditable(false);

        // Key / clave alterna
        keyField = new RestrictedTextField("", 8, 35, "");
        // Limits the key to upper-case letters including Ñ, digits, hyphen, underscore, space and
        // #.
        keyField.setAllowedChars(new char[]{
            'A','B','C','D','E','F','G','H','I','J','K','L','M',
            'N','Ñ','O','P','Q','R','S','T','U','V','W','X','Y','Z',
            '0','1','2','3','4','5','6','7','8','9','-','_',' ','#'
        }, false);
        keyLabel = new IconLabel("CLAVE :", 16);

        // Ferreterías: botón de cargar precios Truper (visible solo en esos giros).
        truperToggle = new javax.swing.JToggleButton();
        javax.swing.ImageIcon syncIcon = AppUtils.loadIcon("sync_18x18.png");
        if (syncIcon != null) {
            // The sync icon is scaled to 15 by 15 to suit the small margins. If loading fails the
            // button keeps no icon.
            truperToggle.setIcon(new javax.swing.ImageIcon(
                    syncIcon.getImage().getScaledInstance(15, 15, java.awt.Image.SCALE_SMOOTH)));
        }
        truperToggle.setMargin(new java.awt.Insets(1, 4, 1, 4));
        truperToggle.setToolTipText("CARGAR PRECIOS TRUPER (A1)");
        truperToggle.setFocusable(false);
        truperToggle.setVisible(isTruperGiro());

        // Botón de análisis de ventas del producto.
        analysisButton = new javax.swing.JButton();
        javax.swing.ImageIcon searchIcon = AppUtils.loadIcon("search_25x25.png");
        if (searchIcon != null) {
            analysisButton.setIcon(new javax.swing.ImageIcon(
                    searchIcon.getImage().getScaledInstance(15, 15, java.awt.Image.SCALE_SMOOTH)));
        }
        analysisButton.setToolTipText("Ver cómo se ha vendido este producto");
        analysisButton.setFocusable(false);
        analysisButton.setMargin(new java.awt.Insets(1, 4, 1, 4));

        // Details tab
        nameLabel = new IconLabel("NOMBRE : ", "descripcion_25x25.png");
        descriptionField = new RestrictedTextField("", 28, 99, "");
        nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        nameLabel.setLabelFor(descriptionField);

        costLabel = new IconLabel("COSTO : ", "cash_25x25.png");
        costField = new NumericTextField(5, "");
        costLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        costLabel.setLabelFor(costField);

        stockLabel = new IconLabel("EXISTENCIA : ", "stock_25x25.png");
        stockField = new NumericTextField(5, "");
        stockLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        stockLabel.setLabelFor(stockField);

        hiddenPanel = new JPanel(new FlowLayout());
        onlineStatusLabel = new IconLabel("", "a/offline_18x18.png");
        variationStatusLabel = new IconLabel("", "r_varation_18x18.png");

        noteField = new RestrictedTextField("", 13, 35, "");

        // Checkboxes
        comboCheckBox = new JCheckBox("COMBO");
        quickAccessCheckBox = new JCheckBox("ACCESO RÁPIDO");
        kgCheckBox = new JCheckBox("KG");
        meterCheckBox = new JCheckBox("METRO");
        codesCheckBox = new JCheckBox("CODIGOS");
        serviceCheckBox = new JCheckBox("SERVICIO");
        returnableCheckBox = new JCheckBox("RETORNABLE");
        discountCheckBox = new JCheckBox("DESCUENTO");
        notifyCheckBox = new JCheckBox("NOTIFICAR");
        lotCheckBox = new JCheckBox("LOTE/CADUCIDAD");
        recipeCheckBox = new JCheckBox("RECETA");
        packPriceCheckBox = new JCheckBox("PRECIO/EMPAQUE");
        billableCheckBox = new JCheckBox("FACTURABLE");
        // Selected by default, and clearForm sets it back to true. It is placed in no layout row,
        // so only loadProduct and clearForm change it, and fillProduct copies it to the product.
        billableCheckBox.setSelected(true);

        // In lite mode these four options are disabled as well as left out of the layout.
        if (AppUtils.liteMode) {
            discountCheckBox.setEnabled(false);
            notifyCheckBox.setEnabled(false);
            returnableCheckBox.setEnabled(false);
            codesCheckBox.setEnabled(false);
        }

        // Sub-panels
        dataPanel = new JPanel(new GridBagLayout());
        salePricesPanel = new ProductPricingPanel();
        salePricesPanel.setFactorField(costField);
        priceIcon = AppUtils.loadIcon("precio_venta_25x25.png");
        purchaseIcon = AppUtils.loadIcon("precio_compra_25x25.png");
        productsIcon = AppUtils.loadIcon("products_25x25.png");
        detailIcon = AppUtils.loadIcon("detail_product_25x25.png");
        extraInfoIcon = AppUtils.loadIcon("extra_info_25x25.png");
        comboIcon = AppUtils.loadIcon("combo_25x25.png");

        purchasePricesPanel = new vista.productos.compra2.ProductFormPanel();
        // The purchase panel receives the cost field and the sale price panel, so it works against
        // the same cost the sale prices use.
        purchasePricesPanel.setQuantityField(costField);
        // Link so that changing a presentation's piece count updates the price list display
        purchasePricesPanel.setPriceList(salePricesPanel);

        // Receives the catalog list and the cost and stock fields. Combo mode makes those two
        // fields read-only in this form.
        comboContentPanel = new PurchaseEntryPanel(this.products, costField, stockField);
        lotPanel = new BatchPanel();
        // Scroll tab layout keeps all tabs on one row instead of wrapping them.
        contentTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        topTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        // Tooltips
        AppUtils.setTooltip(keyField, "Ingrese la clave del producto y presione la tecla ENTER");
        AppUtils.setTooltip(descriptionField, "Ingrese la descripción del producto y presione la tecla ENTER");
        AppUtils.setTooltip(costField, "Ingrese el costo individual del producto y presione la tecla ENTER");
        AppUtils.setTooltip(stockField, "Ingrese la cantidad de productos disponibles y presione la tecla ENTER");
        AppUtils.setTooltip(quickAccessCheckBox, "Seleccione la casilla para agregar al acceso rápido");
        AppUtils.setTooltip(kgCheckBox, "Seleccione la casilla si el producto se vende por kilogramo (activa báscula)");
        AppUtils.setTooltip(meterCheckBox, "Seleccione la casilla si el producto se vende por metro (sin báscula)");

        // Listeners
        keyField.addFocusListener(this);
        descriptionField.addFocusListener(this);
        costField.addFocusListener(this);
        stockField.addFocusListener(this);

        // === Layout data tab ===
        // Row 1: barcode row
        JPanel barcodeRow = new JPanel(new FlowLayout());
        barcodeRow.add(barcodeLabel);
        barcodeRow.add(barcodeField);
        // Clave, análisis y opción Truper: fuera del modo reducido o en su nivel 2.
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.liteModeLevel == 2)) {
            barcodeRow.add(keyLabel);
            barcodeRow.add(keyField);
            barcodeRow.add(analysisButton);
            barcodeRow.add(truperToggle);
        }
        dataPanel.add(barcodeRow, new GridPosition(0, 0, 2, 1));

        // Row 2: description
        JPanel nameRow = new JPanel(new FlowLayout());
        // nameRow uses FlowLayout, which ignores these GridPosition constraints, so the label and
        // field simply sit left to right.
        nameRow.add(nameLabel, new GridPosition(0, 1));
        nameRow.add(descriptionField, new GridPosition(1, 1));
        dataPanel.add(nameRow, new GridPosition(0, 2, 2, 1));

        // Row 3: cost, stock, status
        JPanel costRow = new JPanel(new FlowLayout());
        costRow.add(costLabel);
        costRow.add(costField);
        costRow.add(stockLabel);
        costRow.add(stockField);
        costRow.add(onlineStatusLabel);
        costRow.add(variationStatusLabel);
        // The returnable box appears only for grocery giros and the recipe box only for pharmacy
        // giros, and neither appears in lite mode.
        if (!AppUtils.liteMode) {
            if (isGroceryGiro()) costRow.add(returnableCheckBox);
            if (isPharmacyGiro()) costRow.add(recipeCheckBox);
        }
        dataPanel.add(costRow, new GridPosition(0, 3, 2, 1));

        // Row 4: hidden panel
        hiddenPanel.setVisible(false);
        dataPanel.add(hiddenPanel, new GridPosition(0, 4, 2, 1));

        // Row 5: toggle switches
        JPanel toggleRow1 = new JPanel(new FlowLayout());
        // COMBO is left out in lite mode, and KG appears only where allowsWeighedSales holds.
        if (!AppUtils.liteMode) toggleRow1.add(comboCheckBox);
        if (allowsWeighedSales()) toggleRow1.add(kgCheckBox);
        toggleRow1.add(quickAccessCheckBox);
        // Descuento / notificar se ocultan en modo reducido; PRECIO/EMPAQUE se maneja mas abajo.
        if (!AppUtils.liteMode) {
            toggleRow1.add(discountCheckBox);
            toggleRow1.add(notifyCheckBox);
        }

        // Row 6: more toggles (hidden in lite mode)
        JPanel toggleRow2 = new JPanel(new FlowLayout());
        if (!AppUtils.liteMode) {
            if (isHardwareGiro()) toggleRow2.add(meterCheckBox);
            toggleRow2.add(codesCheckBox);
            toggleRow2.add(serviceCheckBox);
            if (allowsLotSales()) toggleRow2.add(lotCheckBox);
        }

        // PRECIO/EMPAQUE: en modo reducido (nivel 2) va en la primera fila; en los demas, abajo.
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.liteModeLevel == 2)) {
            if (AppUtils.liteMode) {
                toggleRow1.add(packPriceCheckBox);
            } else {
                toggleRow2.add(packPriceCheckBox);
            }
        }

        dataPanel.add(toggleRow1, new GridPosition(0, 5, 2, 1));
        dataPanel.add(toggleRow2, new GridPosition(0, 6, 2, 1));

        // The data tab is index 0, which clearForm selects.
        topTabs.addTab("DATOS DEL PRODUCTO", detailIcon, dataPanel);
        if (!AppUtils.liteMode) {
            topTabs.addTab("ADICIONALES", extraInfoIcon, additionalInfoPanel);
        }
        add(topTabs, BorderLayout.NORTH);

        // Content tabs
        contentTabs.addTab(AppStrings.SALE_PRICE_LABEL, priceIcon, salePricesPanel);
        contentTabs.addTab(AppStrings.SALE_PRICE_LABEL, priceIcon, salePricesPanel);
        // Sale prices are tab 0 and are never removed, so Alt+V always selects them. Tabs added
        // later by the checkboxes come after it.
        contentTabs.setMnemonicAt(0, KeyEvent.VK_V);
        add(contentTabs, BorderLayout.CENTER);

        // === Action listeners ===
        kgCheckBox.addActionListener(this);
        meterCheckBox.addActionListener(this);
        packPriceCheckBox.addActionListener(this);
        comboCheckBox.addActionListener(this);
        lotCheckBox.addActionListener(this);
        recipeCheckBox.addActionListener(this);
        serviceCheckBox.addActionListener(this);
        returnableCheckBox.addActionListener(this);
        quickAccessCheckBox.addActionListener(this);
        discountCheckBox.addActionListener(this);
        notifyCheckBox.addActionListener(this);
        codesCheckBox.addActionListener(this);
        truperToggle.addActionListener(this);
        analysisButton.addActionListener(this);

        // === Key listeners ===
        barcodeField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !barcodeField.getText().isEmpty()) {
                    focusDescription();
                }
            }
        });

        // keyField has a second key listener, added further down, that checks the key on Enter, so
        // both react to the same keystroke.
        keyField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !barcodeField.getText().isEmpty()) {
                    focusDescription();
                } 
            }
            @Override
            public void keyPressed(KeyEvent e) {
                // Down arrow walks the fields: key, description, cost, stock. Up arrow walks back.
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    descriptionField.requestFocus();
                }
            }
        });

        descriptionField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter needs a description that is non-empty after sanitizing. It moves focus in
                // the price tables, then to cost, or to stock if cost is disabled.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !getDescription().isEmpty()) {
                    refreshPriceTables();
                    if (costField.isEnabled()) {
                        costField.requestFocus();
                    } else if (stockField.isEnabled()) {
                        stockField.requestFocus();
                    }
                }
            }
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    keyField.requestFocus();
                }
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    costField.requestFocus();
                }
            }
        });

        costField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter on a cost such as 12.5 calls applyMargin(12.5f) on the sale prices. If
                // stock is enabled, the first price row is selected and focus goes to stock. If
                // stock is disabled, as in service mode, focus moves within the price tables
                // instead.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !costField.getText().trim().isEmpty()) {
                    if (stockField.isEnabled()) {
                        float costVal = AppUtils.toFloat(costField.getText());
                        salePricesPanel.applyMargin(costVal);
                        salePricesPanel.selectFirstRow(0);
                        focusStock();
                    } else {
                        float costVal = AppUtils.toFloat(costField.getText());
                        salePricesPanel.applyMargin(costVal);
                        refreshPriceTables();
                    }
                } 
               
            }
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    descriptionField.requestFocus();
                }
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    stockField.requestFocus();
                }
            }
        });

        stockField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter on a stock value hands focus to the price tables.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !stockField.getText().isEmpty()) {
                    refreshPriceTables();
                } 
            }
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    costField.requestFocus();
                }
            }
        });

        // Checks the alternate key on Enter. The trimmed key is written back to the field first. A
        // key equal to the barcode by sameBarcode is cleared with INVÁLIDO. A key used elsewhere
        // is accepted only when it and the barcode resolve to the same list index, meaning the
        // product being edited. For example, key and barcode both at index 3 pass, while key at 3
        // and barcode at 5 is cleared with a warning.
        keyField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !keyField.getText().trim().isEmpty()) {
                    String keyData = keyField.getText().trim();
                    keyField.setText(keyData);

                    if (!ProductApiClient.sameBarcode(barcodeField.getText(), keyData)) {
                        if (!isKeyTaken(keyData)) {
                            descriptionField.requestFocus();
                        } else if (indexOfProduct(keyData) == indexOfProduct(barcodeField.getText())) {
                            descriptionField.requestFocus();
                        } else {
                            keyField.setText("");
                            AppUtils.showMessage("CLAVE ALTERNA",
                                    "YA EXISTE UN PRODUCTO CON EL MISMO CODIGO, VERIFIQUE",
                                    3);
                        }
                    } else {
                        keyField.setText("");
                        AppUtils.showMessage("CLAVE ALTERNA", "INVÁLIDO", 3);
                        keyField.requestFocus();
                    }
                }
            }
        });

        // Mouse listeners
        topTabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                descriptionField.requestFocus();
            }
        });

        // Switching to the sale tab applies the margin only for a positive cost. With a cost of 0
        // the typed prices stay as they are.
        contentTabs.addChangeListener(ev -> {
            // Al entrar a la pestaña de precios de venta, aplica el margen sobre el costo.
            if (contentTabs.getSelectedComponent() == salePricesPanel
                    && costField != null && !costField.getText().trim().isEmpty()) {
                float costVal = AppUtils.toFloat(costField.getText().trim());
                if (costVal > 0) {
                    salePricesPanel.applyMargin(costVal);
                }
            }
        });

        // A click on the tab strip moves focus to the input field of whichever panel is selected.
        contentTabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (contentTabs.getSelectedComponent() == salePricesPanel) {
                    salePricesPanel.focusPieceField();
                }
                if (contentTabs.getSelectedComponent() == purchasePricesPanel) {
                    purchasePricesPanel.focusProductField();
                }
                if (contentTabs.getSelectedComponent() == codesPanel) {
                    codesPanel.focusField();
                }
                if (contentTabs.getSelectedComponent() == comboContentPanel) {
                    comboContentPanel.focusBarcodeField();
                }
            }
        });
    }

    // ===== Simple getters =====

    public String getBarcode() {
        // Raw field text, neither trimmed nor padded. buildProduct pads it.
        return barcodeField.getText();
    }

    /**
     * Returns the trimmed key, or an empty string when the field is blank or the key matches the
     * barcode by sameBarcode. For example, a key equal to the barcode gives an empty string.
     */
    public String getAlternateKey() {
        if (!keyField.getText().trim().isEmpty()) {
            String altKey = keyField.getText().trim();
            if (ProductApiClient.sameBarcode(barcodeField.getText().trim(), altKey)) {
                return "";
            }
            return altKey;
        }
        return "";
    }

    public String getDescription() {
        // Returns the text after AppUtils.sanitize. Empty checks and buildProduct use this value,
        // not the raw text.
        return AppUtils.sanitize(descriptionField.getText());
    }

    /**
     * Formatting with %.3f and parsing back rounds to three decimals when the locale's decimal
     * mark is a dot; for example 12.34567 becomes 12.346. Text that is not a number makes
     * Float.valueOf throw.
     */
    public float getCost() {
        if (costField.getText().trim().isEmpty()) return 0;
        return Float.parseFloat(String.format("%.3f", Float.valueOf(costField.getText().trim())));
    }

    public int getStock() {
        if (stockField.getText().trim().isEmpty()) return 0;
        // The cast cuts off the fraction, so 3.9 gives 3 and -0.5 gives 0. Blank text gives 0.
        return (int) Float.parseFloat(stockField.getText());
    }

    /**
     * Permite o bloquea la edicion de la existencia; al bloquearla se avisa con el tooltip.
     */
    public void setStockEditable(boolean editable) {
        // Only editability changes; the field stays enabled, so its value can still be selected
        // and read.
        stockField.setEditable(editable);
        if (!editable) {
            AppUtils.setTooltip(stockField, "La existencia es independiente y no se modifica "
                    + "entre sucursales (solo mediante traspasos).");
        } else {
            AppUtils.setTooltip(stockField, "Existencia del producto");
        }
    }

    private void setFieldInvalid(JTextField field, boolean invalid) {
        // An invalid field gets a red border and takes focus. A valid field gets barcodeField's
        // current border back as its normal look.
        if (invalid) {
            field.setBorder(BorderFactory.createLineBorder(Color.RED));
            field.requestFocus();
        } else {
            field.setBorder(barcodeField.getBorder());
        }
    }

    public void validateFields() {
        // Each call to setFieldInvalid can take focus, so the last empty field wins. With cost and
        // description both empty, focus ends on the description.
        boolean costErr = costField.getText().isEmpty();
        setFieldInvalid(costField, costErr);
        boolean stockErr = stockField.getText().isEmpty();
        setFieldInvalid(stockField, stockErr);
        boolean descErr = descriptionField.getText().isEmpty();
        setFieldInvalid(descriptionField, descErr);
    }

    /**
     * With lots on, the lot total must equal the stock, and only this branch shows
     * a message. The other branch returns false silently.
     */
    public boolean isValidForSave() {
        // Requires a barcode, a sanitized description, cost and stock text, and at least one sale
        // price row.
        boolean lotChecked = lotCheckBox.isSelected();
        boolean barcodeEmpty = barcodeField.getText().isEmpty();
        boolean descEmpty = getDescription().isEmpty();
        boolean costEmpty = costField.getText().isEmpty();
        boolean stockEmpty = stockField.getText().isEmpty();
        boolean salePriceEmpty = salePricesPanel.hasNoItems();

        if (lotChecked) {
            float stock = AppUtils.toFloat(stockField.getText());
            // Exact float equality: stock 10 with lots totalling 10 passes, while lots totalling
            // 9.5 fail and show the message.
            boolean lotTotalOk = (lotPanel.getTotal() == stock);
            boolean valid = lotTotalOk && !barcodeEmpty && !descEmpty && !costEmpty && !stockEmpty && !salePriceEmpty;
            if (!valid) {
                AppUtils.showMessage("LOTES Y CADUCIDADES", "VERIFIQUE LA EXISTENCIA",
                        5);
            }
            return valid;
        } else {
            return !barcodeEmpty && !descEmpty && !costEmpty && !stockEmpty && !salePriceEmpty;
        }
    }

    public void clearForm() {
        // If the purchase price tab is selected it stays selected, because PRECIO/EMPAQUE survives
        // a clear.
        topTabs.setSelectedIndex(0);
        if (contentTabs.getSelectedComponent() != purchasePricesPanel) {
            contentTabs.setSelectedIndex(0);
        }

        stockField.setEnabled(true);
        stockField.setEditable(true);

        // Options are enabled again only where the giro allows them, matching the layout rules in
        // the constructor.
        comboCheckBox.setEnabled(true);
        kgCheckBox.setEnabled(allowsWeighedSales());
        meterCheckBox.setEnabled(isHardwareGiro());
        quickAccessCheckBox.setEnabled(true);
        serviceCheckBox.setEnabled(true);
        returnableCheckBox.setEnabled(isGroceryGiro());
        discountCheckBox.setEnabled(true);
        notifyCheckBox.setEnabled(true);
        lotCheckBox.setEnabled(allowsLotSales());
        recipeCheckBox.setEnabled(isPharmacyGiro());

        costField.setText("");
        // PRECIO/EMPAQUE is not unchecked here. While it is checked, cost stays read-only and the
        // purchase tab stays. Otherwise cost becomes editable and that tab is removed.
        if (packPriceCheckBox.isSelected()) {
            costField.setEditable(false);
        } else {
            costField.setEditable(true);
            if (contentTabs.getComponentCount() > 1) {
                contentTabs.remove(purchasePricesPanel);
            }
        }

        barcodeField.setText("");
        keyField.setText("");
        descriptionField.setText("");
        stockField.setText("");
        noteField.setText("");

        salePricesPanel.clear();
        purchasePricesPanel.reset();
        comboContentPanel.clear();
        codesPanel.resetPanel();
        lotPanel.reset();
        additionalInfoPanel.clearForm();

        quickAccessCheckBox.setSelected(false);
        kgCheckBox.setSelected(false);
        meterCheckBox.setSelected(false);
        codesCheckBox.setSelected(false);
        // The codes tab goes away together with its checkbox. JTabbedPane.remove does nothing if
        // the tab is absent.
        contentTabs.remove(codesPanel);
        serviceCheckBox.setSelected(false);
        returnableCheckBox.setSelected(false);
        discountCheckBox.setSelected(false);
        notifyCheckBox.setSelected(false);
        lotCheckBox.setSelected(false);
        recipeCheckBox.setSelected(false);
        billableCheckBox.setSelected(true);

        // Drops any catalog sync state so that a later toggle starts from fresh snapshots.
        if (truperToggle != null) {
            truperToggle.setSelected(false);
            truperToggle.setToolTipText("CARGAR PRECIOS TRUPER (A1)");
        }
        truperLoaded = false;
        keyAutoFilled = false;
        codesAddedByTruper = false;
        savedSalePrices = null;
        savedPurchasePrices = null;
        savedKeyText = null;
        savedCostText = null;
        savedCodes = null;

        comboCheckBox.setSelected(false);
        // With only the sale tab left there is nothing more to remove. Otherwise the combo and lot
        // tabs are dropped if present.
        if (contentTabs.getComponentCount() > 1) {
            contentTabs.remove(comboContentPanel);
            contentTabs.remove(lotPanel);
        }

        // Removes red borders left over from validateFields.
        setFieldInvalid(descriptionField, false);
        setFieldInvalid(costField, false);
        setFieldInvalid(stockField, false);
    }

    // ===== Private helpers =====

    private boolean isKeyTaken(String keyData) {
        // Case-insensitive match against every product's barcode, key and extra codes. A product
        // with null codes is checked on barcode and key only.
        return products.stream().anyMatch(p -> {
            boolean codeExists = keyData.equalsIgnoreCase(p.getCodigoBarras())
                    || keyData.equalsIgnoreCase(p.getClave()) || (p.getListaProductoCodigo() != null
                            && p.getListaProductoCodigo().size() > 0 && p.getListaProductoCodigo().stream()
                                    .anyMatch(productCode -> productCode.getCodigo().equalsIgnoreCase(keyData)));
            return codeExists;
        });
    }

    private int indexOfProduct(String keyData) {
        // Returns the first index whose barcode or key equals the text exactly, or -1 for null,
        // empty or no match. Unlike isKeyTaken, it is case-sensitive and does not look at extra
        // codes.
        if (keyData == null || keyData.isEmpty()) return -1;
        for (int i = 0; i < products.size(); ++i) {
            Producto p = products.get(i);
            if (keyData.equals(p.getCodigoBarras())
                    || p.getClave() != null && keyData.equals(p.getClave())) {
                return i;
            }
        }
        return -1;
    }

    private void refreshPriceTables() {
        // Con todos los precios completos se enfoca el precio de venta; si no, la pieza
        // de venta y el producto de compra.
        if (salePricesPanel.allFieldsFilled()) {
            salePricesPanel.focusPriceField();
        } else {
            salePricesPanel.focusPieceField();
            purchasePricesPanel.focusProductField();
        }
    }

    public void focusDescription() {
        // invokeLater lets the current key event finish before focus moves. selectAll means the
        // next keystroke replaces the whole description.
        SwingUtilities.invokeLater(() -> {
            descriptionField.requestFocusInWindow();
            descriptionField.requestFocus();
            descriptionField.selectAll();
        });
    }

    public void focusStock() {
        stockField.requestFocus();
    }

    /** Precios de venta (ProductoPresentacion por fila). */
    public ArrayList<ProductoPresentacion> getSalePrices() {
        // Re-aplica el margen sobre el costo actual antes de leer la tabla;
        // sin costo valido se respeta lo escrito en los precios.
        if (costField != null && !costField.getText().trim().isEmpty()) {
            float cost = AppUtils.toFloat(costField.getText().trim());
            if (cost > 0) salePricesPanel.applyMargin(cost);
        }
        return salePricesPanel.getItems();
    }

    /** Precios de compra (PrecioCompra por fila). */
    public ArrayList<PrecioCompra> getPurchasePrices() {
        return purchasePricesPanel.getProducts();
    }

    public void showMissingFieldWarning() {
        // Checks the same fields in the same order as isValidForSave, without the lot rule. Only
        // the first missing field gets focus and a message; if none is missing, focus returns to
        // the description. The kg, meter, discount and notify handlers call this after each click.
        if (barcodeField.getText().isEmpty()) {
            barcodeField.requestFocus();
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR EL CÓDIGO DE BARRAS",
                    4);
        } else if (getDescription().isEmpty()) {
            descriptionField.requestFocus();
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR LA DESCRIPCIÓN",
                    4);
        } else if (costField.getText().isEmpty()) {
            costField.requestFocus();
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR EL PRECIO DE COMPRA",
                    4);
        } else if (stockField.getText().isEmpty()) {
            stockField.requestFocus();
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR LA EXISTENCIA",
                    4);
        } else if (salePricesPanel.hasNoItems()) {
            salePricesPanel.focusPriceField();
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE AGREGAR UN PRECIO DE VENTA",
                    4);
        } else {
            descriptionField.requestFocus();
        }
    }

    /**
     * Indica si hay cambios sin guardar en el producto cargado. Compara los campos
     * del formulario contra un snapshot tomado en {@link #loadProduct}.
     * Devuelve {@code true} si no hay snapshot (producto nuevo) o si algun campo
     * difiere; {@code false} si todo coincide con lo cargado.
     */
    boolean hasUnsavedChanges() {
        // Trims the key but compares the description untrimmed. Cost and stock are compared with a
        // tolerance of 0.0001, so a stored 10.0 against a field showing 10.00005 is not a change.
        // Kg is compared only where weighed sales are allowed.
        if (originalProduct == null) return true; // nuevo -> siempre dirty
        // Precios de Truper cargados: se consideran cambios.
        if (truperToggle != null && truperToggle.isSelected() && truperLoaded) return true;
        Producto p = originalProduct;
        if (!java.util.Objects.equals(p.getClave(), keyField.getText().trim())) return true;
        if (!java.util.Objects.equals(p.getDescripcion(), descriptionField.getText())) return true;
        if (Math.abs(p.getPrecioCompra() - AppUtils.toFloat(costField.getText())) > 0.0001f) return true;
        if (Math.abs(p.getExistencia() - AppUtils.toFloat(stockField.getText())) > 0.0001f) return true;
        // Toggles/opciones del formulario.
        if (p.isPaquete() != comboCheckBox.isSelected()) return true;
        if (allowsWeighedSales() && p.isGranel() != kgCheckBox.isSelected()) return true;
        if (p.isMetro() != meterCheckBox.isSelected()) return true;
        if (p.isAccesoDirecto() != quickAccessCheckBox.isSelected()) return true;
        if (p.isDescuento() != discountCheckBox.isSelected()) return true;
        if (p.isNotificar() != notifyCheckBox.isSelected()) return true;
        if (p.isHasCodigo() != codesCheckBox.isSelected()) return true;
        if (p.isServicio() != serviceCheckBox.isSelected()) return true;
        if (p.isLoteCaducidad() != lotCheckBox.isSelected()) return true;
        // Informacion adicional (pestania ADICIONALES). Marca y clasificacion se
        // comparan solo si ambas estan presentes.
        if (p.getExistenciaMaxima() != additionalInfoPanel.getMaximo()) return true;
        if (p.getExistenciaMinima() != additionalInfoPanel.getMinimo()) return true;
        if (p.getPeso() != additionalInfoPanel.getPeso()) return true;
        if (!java.util.Objects.equals(p.getClaveSat(), additionalInfoPanel.getClave())) return true;
        if (!java.util.Objects.equals(p.getUbicacion(), additionalInfoPanel.getUbicacion())) return true;
        if (p.getPuntos() != additionalInfoPanel.getPuntos()) return true;
        if (p.getMarca() != null && additionalInfoPanel.getMarca() != null
                && p.getMarca().getId() != additionalInfoPanel.getMarca().getId()) return true;
        if (p.getClasificacion() != null && additionalInfoPanel.getClasificacion() != null
                && p.getClasificacion().getId() != additionalInfoPanel.getClasificacion().getId()) return true;
        if (!java.util.Objects.equals(p.getCaracteristicas(), additionalInfoPanel.getCaracteristicas())) return true;
        // Precios de venta y de compra.
        if (!sameSalePrices(p.getListaPrecioVenta(), salePricesPanel.getItems())) return true;
        if (!samePurchasePrices(p.getListaPrecioCompra(), getPurchasePrices())) return true;
        // Codigos y lotes.
        ArrayList<modelo.producto.ProductoCodigo> origCodes = p.getListaProductoCodigo();
        ArrayList<modelo.producto.ProductoCodigo> curCodes = codesPanel.getCodes();
        // Both null means equal and one null means different. Otherwise the lists must have equal
        // sizes and equal sets, so order does not matter.
        boolean codesSame = (origCodes == null && curCodes == null) ? true
                : (origCodes == null || curCodes == null) ? false
                : (origCodes.size() != curCodes.size()) ? false
                : new java.util.HashSet<>(origCodes).equals(new java.util.HashSet<>(curCodes));
        if (!codesSame) return true;
        // Lots are compared only while the lot box is checked. An unchecked box was already caught
        // by the flag comparison above.
        if (lotCheckBox.isSelected()) {
            ArrayList<modelo.producto.LoteCaducidad> origLots = p.getListaLoteCaducidads();
            ArrayList<modelo.producto.LoteCaducidad> curLots = lotPanel.getBatches();
            boolean lotsSame = (origLots == null && curLots == null) ? true
                    : (origLots == null || curLots == null) ? false
                    : (origLots.size() != curLots.size()) ? false
                    : new java.util.HashSet<>(origLots).equals(new java.util.HashSet<>(curLots));
            if (!lotsSame) return true;
        }
        // Opciones restantes: envase/retornable, receta y ruta de imagen.
        if (p.isEnvase() != returnableCheckBox.isSelected()) return true;
        if (p.isReceta() != recipeCheckBox.isSelected()) return true;
        // Compares noteField with the image path stored on the product, treating null on either
        // side as an empty string.
        if (!java.util.Objects.equals(
                p.getRutaImg() != null ? p.getRutaImg() : "",
                noteField.getText() != null ? noteField.getText() : "")) return true;
        // Contenido del combo (pestania CONTENIDO): se compara por producto+cantidad
        // sin importar el orden. Se normalizan los null.
        if (p.isPaquete() && comboCheckBox.isSelected()) {
            ArrayList<modelo.producto.ProductoPaquete> curCombo = comboContentPanel.getItems();
            ArrayList<modelo.producto.ProductoPaquete> origCombo = p.getListaProductoPaquete();
            ArrayList<modelo.producto.ProductoPaquete> a = origCombo == null ? new ArrayList<>() : new ArrayList<>(origCombo);
            ArrayList<modelo.producto.ProductoPaquete> b = curCombo == null ? new ArrayList<>() : new ArrayList<>(curCombo);
            boolean comboSame = (a.size() == b.size());
            if (comboSame) {
                java.util.Comparator<modelo.producto.ProductoPaquete> cmp = (x, y) -> {
                    int c = Integer.compare(x.getProducto() != null ? x.getProducto().getId() : 0,
                                            y.getProducto() != null ? y.getProducto().getId() : 0);
                    return c != 0 ? c : Float.compare(x.getCantidad(), y.getCantidad());
                };
                a.sort(cmp);
                b.sort(cmp);
                for (int ci = 0; ci < a.size(); ci++) {
                    modelo.producto.ProductoPaquete x = a.get(ci), y = b.get(ci);
                    int xp = x.getProducto() != null ? x.getProducto().getId() : 0;
                    int yp = y.getProducto() != null ? y.getProducto().getId() : 0;
                    if (xp != yp || x.getCantidad() != y.getCantidad()) { comboSame = false; break; }
                }
            }
            if (!comboSame) return true;
        }
        return false;
    }

    /** Compara dos listas de precios de compra ignorando el orden. */
    private static boolean samePurchasePrices(ArrayList<PrecioCompra> a, ArrayList<PrecioCompra> b) {
        // Both null means equal and one null means different. Otherwise size and set equality
        // decide, ignoring order.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        return new java.util.HashSet<>(a).equals(new java.util.HashSet<>(b));
    }

    /**
     * Indica si el costo o los precios del formulario difieren de los del producto dado.
     */
    public boolean hasChanges(Producto original) {
        // Unlike hasUnsavedChanges, a null original gives false. Cost goes through getCost, so it
        // is compared after rounding to three decimals.
        if (original == null) return false;
        if (Math.abs(original.getPrecioCompra() - getCost()) > 0.0001f) return true;
        if (!samePurchasePrices(original.getListaPrecioCompra(), getPurchasePrices())) return true;
        if (!sameSalePrices(original.getListaPrecioVenta(), salePricesPanel.getItems())) return true;
        return false;
    }

    /** Compara dos listas de precios de venta ignorando el orden. */
    private static boolean sameSalePrices(ArrayList<ProductoPresentacion> a, ArrayList<ProductoPresentacion> b) {
        // Same rule as samePurchasePrices, applied to sale presentations.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        return new java.util.HashSet<>(a).equals(new java.util.HashSet<>(b));
    }

    /** Loads a Producto into the form fields. */
    public void loadProduct(Producto item) {
        // clearForm runs first so no tab, box or sync snapshot from the previous product remains.
        // item must not be null, because its getters are called directly further down.
        clearForm();

        if (item != null) {
            try {
                // If clone throws, the snapshot is the same object as item. Later changes to item
                // in this method, such as the cleared key or forced cost, then also show in the
                // snapshot.
                originalProduct = (Producto) item.clone();
            } catch (Exception ignored) {
                originalProduct = item;
            }
        } else {
            originalProduct = null;
        }

        // Estado del boton Truper despues de clearForm().
        if (truperToggle != null) {
            truperToggle.setSelected(false);
            truperToggle.setVisible(isTruperGiro());
            truperToggle.setToolTipText("CARGAR PRECIOS TRUPER (A1)");
        }
        truperLoaded = false;
        keyAutoFilled = false;
        codesAddedByTruper = false;
        savedSalePrices = null;
        savedPurchasePrices = null;
        savedKeyText = null;
        savedCostText = null;
        savedCodes = null;
        currentProduct = item;
        barcodeField.setText(item.getCodigoBarras());

        // Si la clave alterna coincide con el codigo de barras se trata como vacia
        // y se limpia tambien en el producto.
        String loadedKey = (item.getClave() != null) ? item.getClave().trim() : "";
        String loadedBarcode = (item.getCodigoBarras() != null) ? item.getCodigoBarras().trim() : "";
        // A key equal to the barcode by sameBarcode is shown empty and also cleared on item
        // itself.
        if (!loadedKey.isEmpty() && ProductApiClient.sameBarcode(loadedBarcode, loadedKey)) {
            loadedKey = "";
            item.setClave("");
        }
        keyField.setText(loadedKey);
        descriptionField.setText(item.getDescripcion());
        // The float stock is shown as text, so 5 appears as 5.0.
        stockField.setText(item.getExistencia() + "");

        quickAccessCheckBox.setSelected(item.isAccesoDirecto());
        // Each flag is restored only where the giro allows it. For example, a bulk product loaded
        // under a non-weighed giro shows KG unchecked.
        kgCheckBox.setSelected(allowsWeighedSales() && item.isGranel());
        meterCheckBox.setSelected(isHardwareGiro() && item.isMetro());
        serviceCheckBox.setSelected(item.isServicio());
        returnableCheckBox.setSelected(isGroceryGiro() && item.isEnvase());
        discountCheckBox.setSelected(item.isDescuento());
        notifyCheckBox.setSelected(item.isNotificar());
        lotCheckBox.setSelected(allowsLotSales() && item.isLoteCaducidad());
        recipeCheckBox.setSelected(isPharmacyGiro() && item.isReceta());
        billableCheckBox.setSelected(item.isFacturable());
        noteField.setText(item.getRutaImg());
        comboCheckBox.setSelected(item.isPaquete());
        codesCheckBox.setSelected(item.isHasCodigo());

        if (item.isOnline()) {
            onlineStatusLabel.setIcon(AppUtils.loadIcon("a/online_18x18.png"));
        } else {
            onlineStatusLabel.setIcon(AppUtils.loadIcon("a/offline_18x18.png"));
        }
        if (item.isVariante()) {
            variationStatusLabel.setIcon(AppUtils.loadIcon("varation_18x18.png"));
        } else {
            variationStatusLabel.setIcon(AppUtils.loadIcon("r_varation_18x18.png"));
        }

        // A combo's cost and stock are read-only while it is loaded.
        if (item.isPaquete()) {
            costField.setEditable(false);
            stockField.setEditable(false);
            boolean locked = wasLocked;
        }

        salePricesPanel.setQuantityEnabled(true);
        purchasePricesPanel.setPurchaseEnabled(true);

        // A service disables stock and clears the other modes. Any other product gets pack price
        // and the giro-allowed options enabled again.
        if (item.isServicio()) {
            stockField.setEnabled(false);
            applyServiceMode();
        } else {
            packPriceCheckBox.setEnabled(true);
            returnableCheckBox.setEnabled(isGroceryGiro());
            kgCheckBox.setEnabled(allowsWeighedSales());
            meterCheckBox.setEnabled(isHardwareGiro());
        }

        // Only one mode's lock-out is applied, checking kg first, then meter, then returnable.
        if (allowsWeighedSales() && item.isGranel()) {
            applyKgMode();
        } else if (isHardwareGiro() && item.isMetro()) {
            applyMeterMode();
        } else if (isGroceryGiro() && item.isEnvase()) {
            applyReturnableMode();
        }

        if (allowsLotSales() && item.isLoteCaducidad()) {
            applyLotMode();
        }

        // Producto precargado sin costo o sin precios de venta: costo 1.0.
        if (item != null && item.isPreloaded()
                && (item.getPrecioCompra() <= 0 || item.getListaPrecioVenta().isEmpty())) {
            item.setPrecioCompra(1.0f);
        }

        // Combo content
        if (item.isPaquete()) {
            contentTabs.addTab("CONTENIDO", comboIcon, comboContentPanel);
            comboContentPanel.loadProduct(item);
        } else {
            contentTabs.remove(comboContentPanel);
        }

        costField.setText(item.getPrecioCompra() + "");

        // For preloaded products, null and non-positive prices are dropped from item's own list,
        // so [0, 15] becomes [15]. If the list is left empty, the sale panel gets a default row
        // through applySalePrice(1).
        if (item != null && item.isPreloaded()) {
            item.getListaPrecioVenta().removeIf(e -> e == null || e.getPrecioVenta() <= 0.0F);
        }
        if (item != null && !item.getListaPrecioVenta().isEmpty()) {
            salePricesPanel.setProduct(item);
        } else {
            applySalePrice(1);
        }

        // With no purchase prices on item, the panel makes sure it has a default row.
        if (item != null && !item.getListaPrecioCompra().isEmpty()) {
            purchasePricesPanel.setProduct(item);
        } else {
            purchasePricesPanel.ensureDefaultItem();
        }

        // Lot panel
        if (item.isLoteCaducidad()) {
            contentTabs.addTab("LOTE/CADUCIDAD", AppUtils.loadIcon("lote_caducidad_25x25.png"), lotPanel);
            lotPanel.loadProducto(item, stockField);
        } else {
            contentTabs.remove(lotPanel);
        }

        // Codes tab
        if (!AppUtils.liteMode) {
            if (item.isHasCodigo()) {
                contentTabs.addTab("CODIGOS", productsIcon, codesPanel);
                codesPanel.loadProduct(item);
            } else {
                contentTabs.remove(codesPanel);
            }
        }

        additionalInfoPanel.loadProducto(item);
    }

    /**
     * Each branch checks the event source. The analysis branch returns early; the others fall
     * through, but a single source matches only one block.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Análisis de ventas del producto guardado.
        if (e.getSource() == analysisButton) {
            // Analysis needs a saved product with an id above 0.
            if (currentProduct == null || currentProduct.getId() <= 0) {
                AppUtils.showMessage("ANÁLISIS", "Guarde el producto para ver cómo se ha vendido.", 3);
                return;
            }
            // Si ya hay un análisis abierto para el MISMO producto, solo lo trae al
            // frente; si es de otro producto, lo cierra y abre el nuevo.
            if (salesAnalysisDialog != null && salesAnalysisDialog.isShowing()
                    && analysisProductId == currentProduct.getId()) {
                salesAnalysisDialog.toFront();
                salesAnalysisDialog.requestFocus();
                return;
            }
            if (salesAnalysisDialog != null) {
                salesAnalysisDialog.dispose();
            }
            String desc = currentProduct.getDescripcion() == null ? "" : currentProduct.getDescripcion().trim();
            analysisProductId = currentProduct.getId();
            // Precio de referencia (1ª presentación de venta).
            String priceRef = "";
            Producto cp = currentProduct;
            if (cp.getListaPrecioVenta() != null && !cp.getListaPrecioVenta().isEmpty()) {
                ProductoPresentacion pp = cp.getListaPrecioVenta().get(0);
                String tipo = (pp.getTipo() == null || pp.getTipo().isBlank()) ? "PIEZA" : pp.getTipo();
                priceRef = tipo + "/" + AppUtils.formatPrice(pp.getPrecioVenta());
            }
            salesAnalysisDialog = new ProductAnalysisDialog(
                    AppUtils.windowOf(this), currentProduct.getId(), desc, priceRef);
            salesAnalysisDialog.setVisible(true);
            return;
        }

        // Toggle de precios Truper: consulta el catálogo y carga precios (compra + venta),
        // clave alterna y códigos. Al apagarlo restaura los valores previos.
        if (e.getSource() == truperToggle && isTruperGiro()) {
            if (truperToggle.isSelected()) {
                // Uses the field's barcode, falling back to the loaded product's barcode when the
                // field is blank.
                String code = (barcodeField.getText() != null)
                        ? barcodeField.getText().trim() : "";
                if (code.isEmpty() && currentProduct != null && currentProduct.getCodigoBarras() != null) {
                    code = currentProduct.getCodigoBarras().trim();
                }
                if (code.isEmpty()) {
                    AppUtils.showMessage("TRUPER", "NO HAY CÓDIGO DE BARRAS PARA CONSULTAR",
                            3);
                    truperToggle.setSelected(false);
                } else {
                    // Busca el producto en el catálogo por código de barras.
                    Producto found = null;
                    try {
                        // An exception from the catalog is printed and handled like a product that
                        // was not found.
                        found = ProductCatalog.getInstance().findProductByKey(code, true);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    if (found == null) {
                        AppUtils.showMessage("TRUPER", "PRODUCTO NO ENCONTRADO",
                                3);
                        truperToggle.setSelected(false);
                    } else {
                        // Guarda precios previos (venta + compra + costo) para poder restaurarlos
                        // al apagar el toggle.
                        savedCostText = (costField.getText() != null) ? costField.getText().trim() : "";
                        savedSalePrices = new java.util.ArrayList<>();
                        if (salePricesPanel.getItems() != null) {
                            for (ProductoPresentacion pp : salePricesPanel.getItems()) {
                                savedSalePrices.add((ProductoPresentacion) pp.clone());
                            }
                        }
                        savedPurchasePrices = new java.util.ArrayList<>();
                        if (purchasePricesPanel.getProducts() != null) {
                            for (PrecioCompra pc : purchasePricesPanel.getProducts()) {
                                savedPurchasePrices.add((PrecioCompra) pc.clone());
                            }
                        }
                        savedKeyText = (keyField.getText() != null) ? keyField.getText().trim() : "";
                        keyAutoFilled = false;
                        // Snapshot de códigos previos + checkbox, para restaurarlos al apagar.
                        savedCodes = new java.util.ArrayList<>();
                        if (codesPanel.getCodes() != null) {
                            for (ProductoCodigo pc : codesPanel.getCodes()) {
                                savedCodes.add((ProductoCodigo) pc.clone());
                            }
                        }
                        savedCodesSelected = codesCheckBox.isSelected();
                        codesAddedByTruper = false;
                        truperLoaded = true;

                        // Clave alterna del catálogo, solo si el campo está vacío.
                        if (keyField.getText().trim().isEmpty()
                                && found.getClave() != null && !found.getClave().trim().isEmpty()) {
                            keyField.setText(found.getClave().trim());
                            keyAutoFilled = true;
                        }

                        // Códigos del catálogo: se agregan al panel de códigos SOLO si no hay
                        // códigos previos; si ya hay, se respetan.
                        int pidForCodes = (currentProduct != null) ? currentProduct.getId() : 0;
                        boolean hasManualCodes = (currentProduct != null && currentProduct.isHasCodigo()
                                && currentProduct.getListaProductoCodigo() != null
                                && !currentProduct.getListaProductoCodigo().isEmpty())
                            || (codesPanel.getCodes() != null && !codesPanel.getCodes().isEmpty());
                        if (!hasManualCodes && found.isHasCodigo()
                                && found.getListaProductoCodigo() != null && !found.getListaProductoCodigo().isEmpty()) {
                            codesCheckBox.setSelected(true);
                            ArrayList<ProductoCodigo> truperCodes = new ArrayList<>();
                            for (ProductoCodigo pc : found.getListaProductoCodigo()) {
                                ProductoCodigo c = (ProductoCodigo) pc.clone();
                                // Copied codes and prices get the current product's id, or 0 for a
                                // product that has not been saved yet.
                                c.setIdProducto(pidForCodes);
                                truperCodes.add(c);
                            }
                            Producto codesProd = new Producto();
                            codesProd.setId(pidForCodes);
                            codesProd.setHasCodigo(true);
                            codesProd.setCodigos(truperCodes);
                            if (contentTabs.indexOfComponent(codesPanel) == -1) {
                                contentTabs.addTab("CODIGOS", productsIcon, codesPanel);
                            }
                            codesPanel.loadProduct(codesProd);
                            codesAddedByTruper = true;
                        }

                        // Costo (compra).
                        float cost = found.getPrecioCompra();
                        costField.setText(String.valueOf(cost));

                        // Precios de venta y compra, reasignados al id del producto actual.
                        int pid = (currentProduct != null) ? currentProduct.getId() : 0;
                        ArrayList<ProductoPresentacion> newSale = new ArrayList<>();
                        for (ProductoPresentacion pp : found.getListaPrecioVenta()) {
                            ProductoPresentacion c = (ProductoPresentacion) pp.clone();
                            c.setIdProducto(pid);
                            newSale.add(c);
                        }
                        ArrayList<PrecioCompra> newPurchase = new ArrayList<>();
                        for (PrecioCompra pc : found.getListaPrecioCompra()) {
                            PrecioCompra c = (PrecioCompra) pc.clone();
                            c.setIdProducto(pid);
                            newPurchase.add(c);
                        }
                        // A temporary Producto carries only the id, cost and both price lists into
                        // the two panels' setProduct.
                        Producto priceProd = new Producto();
                        priceProd.setId(pid);
                        priceProd.setPrecioCompra(cost);
                        priceProd.setListaPrecioVenta(newSale);
                        priceProd.setListaPrecioCompra(newPurchase);

                        purchasePricesPanel.setProduct(priceProd);
                        salePricesPanel.setProduct(priceProd);

                        truperToggle.setToolTipText("RESTAURAR PRECIOS ANTERIORES");

                        AppUtils.showNotification("TRUPER", "Precios cargados desde catálogo Truper",
                                null, 2);
                    }
                }
            } else if (truperLoaded) {
                // Al apagar: restaura precios anteriores y la clave alterna.
                costField.setText(savedCostText != null ? savedCostText : "");
                float oldCost = AppUtils.toFloat(savedCostText != null ? savedCostText : "0");
                int pid = (currentProduct != null) ? currentProduct.getId() : 0;
                if (savedSalePrices != null && !savedSalePrices.isEmpty()) {
                    Producto priceProd = new Producto();
                    priceProd.setId(pid);
                    priceProd.setPrecioCompra(oldCost);
                    priceProd.setListaPrecioVenta(savedSalePrices);
                    salePricesPanel.setProduct(priceProd);
                } else {
                    // No había precios previos: regresa al precio por defecto.
                    applySalePrice(1);
                }
                if (savedPurchasePrices != null && !savedPurchasePrices.isEmpty()) {
                    Producto purchaseProd = new Producto();
                    purchaseProd.setId(pid);
                    purchaseProd.setPrecioCompra(oldCost);
                    purchaseProd.setListaPrecioCompra(savedPurchasePrices);
                    purchasePricesPanel.setProduct(purchaseProd);
                } else {
                    // Sin precios de compra previos: asegura 1 fila por defecto.
                    purchasePricesPanel.ensureDefaultItem();
                }
                // The key is restored only when the sync filled it, so a key typed after the load
                // stays.
                if (keyAutoFilled) {
                    keyField.setText(savedKeyText != null ? savedKeyText : "");
                }
                // Revierte códigos: restaura lista y checkbox previos.
                if (codesAddedByTruper) {
                    codesCheckBox.setSelected(savedCodesSelected);
                    if (savedCodesSelected) {
                        if (contentTabs.indexOfComponent(codesPanel) == -1) {
                            contentTabs.addTab("CODIGOS", productsIcon, codesPanel);
                        }
                        Producto codesProd = new Producto();
                        codesProd.setId(pid);
                        codesProd.setHasCodigo(true);
                        codesProd.setCodigos(savedCodes);
                        codesPanel.loadProduct(codesProd);
                    } else {
                        contentTabs.remove(codesPanel);
                        codesPanel.resetPanel();
                    }
                }
                // The snapshots stay in place until the next clearForm, loadProduct or load.
                truperLoaded = false;
                truperToggle.setToolTipText("CARGAR PRECIOS TRUPER (A1)");
                AppUtils.showNotification("TRUPER", "Precios anteriores restaurados", null, 2);
            }
        }

        // Checking adds the codes tab and focuses its input field. Unchecking removes only the
        // tab; the panel keeps its codes, but hasCodes then reports false, so they are neither
        // saved nor flagged.
        if (e.getSource() == codesCheckBox) {
            if (codesCheckBox.isSelected()) {
                contentTabs.addTab("CÓDIGOS", productsIcon, codesPanel);
                contentTabs.setSelectedComponent(codesPanel);
                codesPanel.focusField();
            } else {
                contentTabs.remove(codesPanel);
                descriptionField.requestFocus();
            }
        }

        if (e.getSource() == quickAccessCheckBox) {
            descriptionField.requestFocus();
        }

        // Returnable excludes kg and meter. Unchecking it enables the options the giro allows
        // again.
        if (e.getSource() == returnableCheckBox) {
            if (returnableCheckBox.isSelected()) {
                kgCheckBox.setSelected(false);
                meterCheckBox.setSelected(false);
                applyReturnableMode();
            } else {
                contentTabs.remove(purchasePricesPanel);
                serviceCheckBox.setEnabled(true);
                kgCheckBox.setEnabled(allowsWeighedSales());
                meterCheckBox.setEnabled(isHardwareGiro());
                recipeCheckBox.setEnabled(isPharmacyGiro());
            }
            descriptionField.requestFocus();
        }

        // Kg clears meter and returnable, applies kg mode and labels the unit KG. Unchecking
        // restores the options and the PIEZA label only when meter is not also checked.
        if (e.getSource() == kgCheckBox) {
            if (kgCheckBox.isSelected()) {
                meterCheckBox.setSelected(false);
                returnableCheckBox.setSelected(false);
                applyKgMode();
                salePricesPanel.setPieceText("KG");
            } else if (!meterCheckBox.isSelected()) {
                meterCheckBox.setEnabled(isHardwareGiro());
                comboCheckBox.setEnabled(true);
                serviceCheckBox.setEnabled(true);
                lotCheckBox.setEnabled(allowsLotSales());
                recipeCheckBox.setEnabled(isPharmacyGiro());
                returnableCheckBox.setEnabled(isGroceryGiro());
                salePricesPanel.setPieceText("PIEZA");
            }
            showMissingFieldWarning();
        }

        // Mirrors the kg handler with the roles of meter and kg swapped and the unit labelled
        // METRO.
        if (e.getSource() == meterCheckBox) {
            if (meterCheckBox.isSelected()) {
                kgCheckBox.setSelected(false);
                returnableCheckBox.setSelected(false);
                applyMeterMode();
                salePricesPanel.setPieceText("METRO");
            } else if (!kgCheckBox.isSelected()) {
                kgCheckBox.setEnabled(allowsWeighedSales());
                comboCheckBox.setEnabled(true);
                serviceCheckBox.setEnabled(true);
                lotCheckBox.setEnabled(allowsLotSales());
                recipeCheckBox.setEnabled(isPharmacyGiro());
                returnableCheckBox.setEnabled(isGroceryGiro());
                salePricesPanel.setPieceText("PIEZA");
            }
            showMissingFieldWarning();
        }

        // Checked, the cost is read-only and the purchase tab is added and selected; saveProduct
        // then takes the cost from the first purchase row's total. Unchecked, cost is editable and
        // the tab is removed.
        if (e.getSource() == packPriceCheckBox) {
            if (!packPriceCheckBox.isSelected()) {
                costField.setEditable(true);
                contentTabs.remove(purchasePricesPanel);
                costField.requestFocus();
            } else {
                costField.setEditable(false);
                contentTabs.addTab(AppStrings.PURCHASE_PRICE_LABEL, purchaseIcon, purchasePricesPanel);
                contentTabs.setSelectedComponent(purchasePricesPanel);
            }
        }

        // Discount and notify only prompt for any missing required field.
        if (e.getSource() == discountCheckBox) {
            showMissingFieldWarning();
        }

        if (e.getSource() == notifyCheckBox) {
            showMissingFieldWarning();
        }

        // Turning SERVICIO on with stock 12 keeps 12, shows 1 and disables stock. Turning it off
        // writes back 12.0 and enables the options the giro allows.
        if (e.getSource().equals(serviceCheckBox)) {
            if (serviceCheckBox.isSelected()) {
                savedQuantity = AppUtils.toFloat(stockField.getText());
                stockField.setText("1");
                salePricesPanel.setPieceText("SERVICIO");
                stockField.setEnabled(false);
                applyServiceMode();
            } else {
                salePricesPanel.setPieceText("PIEZA");
                stockField.setText("" + savedQuantity);
                stockField.setEnabled(true);
                kgCheckBox.setEnabled(allowsWeighedSales());
                meterCheckBox.setEnabled(isHardwareGiro());
                packPriceCheckBox.setEnabled(true);
                comboCheckBox.setEnabled(true);
                lotCheckBox.setEnabled(allowsLotSales());
                recipeCheckBox.setEnabled(isPharmacyGiro());
                returnableCheckBox.setEnabled(isGroceryGiro());
            }
            descriptionField.requestFocus();
        }

        // Lots need a positive stock. With stock 0 the box is unchecked again, combo and service
        // are enabled again, focus goes to stock and a message is shown.
        if (e.getSource() == lotCheckBox) {
            if (lotCheckBox.isSelected()) {
                applyLotMode();
                float stock = AppUtils.toFloat(stockField.getText());
                if (stock > 0) {
                    lotPanel.loadProducto(currentProduct, stockField);
                    contentTabs.addTab("LOTE/CADUCIDAD", AppUtils.loadIcon("lote_caducidad_25x25.png"), lotPanel);
                    contentTabs.setSelectedComponent(lotPanel);
                } else {
                    lotCheckBox.setSelected(false);
                    comboCheckBox.setEnabled(true);
                    serviceCheckBox.setEnabled(true);
                    stockField.requestFocus();
                    AppUtils.showMessage("EXISTENCIA INSUFICIENTE", "FAVOR DE CORREGIR EXISTENCIAS",
                            5);
                }
            } else {
                lotCheckBox.setSelected(false);
                serviceCheckBox.setEnabled(true);
                comboCheckBox.setEnabled(true);
                kgCheckBox.setEnabled(allowsWeighedSales());
                meterCheckBox.setEnabled(isHardwareGiro());
                contentTabs.remove(lotPanel);
            }
        }

        // Combo mode stores the current cost, shows the content tab loaded from the current
        // product if there is one, clears and disables service, kg, meter, lot and recipe, and
        // locks cost and stock. Unchecking writes the stored cost back, so 25 returns as 25.0.
        if (e.getSource() == comboCheckBox) {
            if (comboCheckBox.isSelected()) {
                savedComboPrice = AppUtils.toFloat(costField.getText());
                contentTabs.addTab("CONTENIDO", comboIcon, comboContentPanel);
                if (currentProduct != null) {
                    comboContentPanel.loadProduct(currentProduct);
                }
                contentTabs.remove(lotPanel);
                serviceCheckBox.setSelected(false);
                serviceCheckBox.setEnabled(false);
                kgCheckBox.setSelected(false);
                kgCheckBox.setEnabled(false);
                meterCheckBox.setSelected(false);
                meterCheckBox.setEnabled(false);
                lotCheckBox.setSelected(false);
                lotCheckBox.setEnabled(false);
                recipeCheckBox.setSelected(false);
                recipeCheckBox.setEnabled(false);
                boolean locked = wasLocked;
                salePricesPanel.setQuantityEnabled(true);
                purchasePricesPanel.setPurchaseEnabled(true);
                costField.setEditable(false);
                stockField.setEditable(false);
                contentTabs.setSelectedComponent(comboContentPanel);
                comboContentPanel.focusBarcodeField();
            } else {
                costField.setText("" + savedComboPrice);
                serviceCheckBox.setEnabled(true);
                kgCheckBox.setEnabled(allowsWeighedSales());
                meterCheckBox.setEnabled(isHardwareGiro());
                lotCheckBox.setEnabled(allowsLotSales());
                recipeCheckBox.setEnabled(isPharmacyGiro());
                salePricesPanel.setQuantityEnabled(true);
                purchasePricesPanel.setPurchaseEnabled(true);
                costField.setEditable(true);
                stockField.setEditable(true);
                contentTabs.remove(comboContentPanel);
                barcodeField.requestFocus();
                descriptionField.requestFocus();
            }
        }

        if (e.getSource() == recipeCheckBox) {
            descriptionField.requestFocus();
        }
    }

    /**
     * Copia la imagen del producto a la carpeta local; si no existe la version webp
     * ni la imagen local, la descarga en un hilo aparte.
     */
    private static void downloadProductImage(final Producto producto) {
        // Outside lite mode, a webp named after the barcode in a fixed folder is converted into
        // imagesDir as <id>.png. If there is no webp and no local png, a background thread asks
        // api.ProductCache to refresh the image. In lite mode nothing is done.
        final String cloudPath = "D:/Tiendapos Images/500_webp/"; // Ruta de las imagenes
        if (!AppUtils.liteMode) {
            if (AppUtils.fileExists(cloudPath + producto.getCodigoBarras() + ".webp")) {
                AppUtils.convertImage(cloudPath + producto.getCodigoBarras() + ".webp",
                        AppUtils.imagesDir() + producto.getId() + ".png");
            } else {
                producto.getCodigoBarras();
                if (!AppUtils.fileExists(AppUtils.imagesDir()
                        + String.valueOf(producto.getId()) + ".png")) {
                    new Thread(() -> ProductCache.refreshImage(producto)).start();
                }
            }
        }
        return;
    }

    /**
     * Arma el Producto con los datos del formulario y lo guarda: mediante la API en
     * modo caja adicional, o en la BD local junto con sus precios, contenido,
     * codigos y lotes.
     */
    public boolean saveProduct() {
        // A key already used in the catalog list is cleared with a warning, but the save goes on
        // without it.
        currentProduct = buildProduct();
        if (!currentProduct.getClave().isEmpty()) {
            if (isKeyTaken(currentProduct.getClave())) {
                currentProduct.setClave("");
                AppUtils.showMessage("CLAVE ALTERNA",
                        "YA EXISTE UN PRODUCTO CON EL MISMO CODIGO, VERIFIQUE", 3);
            }
        }
        // Modo caja adicional: se guarda mediante la API.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // Set sub-entities from their panels
            if (hasComboContents()) currentProduct.setListaProductoPaquete(comboContentPanel.getItems());
            if (hasCodes()) currentProduct.setListaProductoCodigo(codesPanel.getCodes());
            if (hasLotData()) currentProduct.setListaLoteCaducidads(lotPanel.getBatches());

            // Con PRECIO/EMPAQUE el costo es el total del primer precio de compra.
            if (packPriceCheckBox.isSelected() && !currentProduct.getListaPrecioCompra().isEmpty()) {
                float packPrice = currentProduct.getListaPrecioCompra().get(0).calcularTotal();
                currentProduct.setPrecioCompra(packPrice);
            }
            int caja = AppSetting.getCajaCount();
            int idSucursal = (branch != null) ? branch.getId() : 1;
            Producto savedProduct =
                javalin.client.ProductClient.INSTANCE.saveProduct(currentProduct, idSucursal, caja);
            if (savedProduct == null || savedProduct.getId() == 0) {
                AppUtils.showNotification(AppStrings.INVALID_LABEL, AppStrings.ERROR_LABEL + " AL AGREGAR PRODUCTO, VERIFIQUE",
                        null, 5);
                return false;
            }
            currentProduct = savedProduct;
            downloadProductImage(currentProduct);
            app.cache.ProductCache.addAsync(currentProduct);
            return true;
        }
        // insert returns the new id, and 0 means failure; nothing else is written in that case.
        currentProduct.setId(currentProduct.insert());
        if (currentProduct.getId() == 0) {
            AppUtils.showNotification(AppStrings.INVALID_LABEL, AppStrings.ERROR_LABEL + " AL AGREGAR PRODUCTO, VERIFIQUE",
                    null, 5);
            return false;
        }

        // Download the product image
        downloadProductImage(currentProduct);

        // Insert sub-entities into DB + set on product
        // Insert sale prices
        Producto product = currentProduct;
        // getSalePrices recalculates margins first. Each row is then copied into a new
        // presentation carrying the new product id.
        ArrayList<ProductoPresentacion> preciosAux = getSalePrices();
        ArrayList<ProductoPresentacion> salePrices = new ArrayList<>();
        for (int i = 0; i < preciosAux.size(); i++) {
            if (!preciosAux.isEmpty()) {
                salePrices.add(new ProductoPresentacion(product.getId(), preciosAux.get(i).getOrden(), preciosAux.get(i).getTipo(),
                        preciosAux.get(i).getPrecioVenta(), preciosAux.get(i).getCantidad(),
                        preciosAux.get(i).isOnline(), preciosAux.get(i).isOnlineSync(), preciosAux.get(i).getUtilidad()));
            }
        }
        product.setListaPrecioVenta(salePrices);
        new ProductoPresentacion().insertAll(product.getId(), salePrices);

        // Insert purchase prices
        product = currentProduct;
        ArrayList<PrecioCompra> preciosCom = this.purchasePricesPanel.getProducts();
        ArrayList<PrecioCompra> purchasePrices = new ArrayList<>();
        for (int i = 0; i < preciosCom.size(); i++) {
            if (!preciosCom.isEmpty()) {
                // The variable precio holds the purchase price given to PrecioCompra: the product
                // cost, or with PRECIO/EMPAQUE the row's own price. The row's getIva() is passed
                // separately.
                float precio = product.getPrecioCompra();
                String tipo = preciosCom.get(i).getTipo();
                float cantidad = preciosCom.get(i).getCantidad();
                if (this.packPriceCheckBox.isSelected()) {
                    precio = preciosCom.get(i).getPrecio();
                }
                // A purchase row of PIEZA with quantity 1 takes the type of a sole sale
                // presentation. If the only sale row is KG, that purchase row is saved as KG.
                if (tipo.equalsIgnoreCase("PIEZA") && cantidad == 1 && product.getListaPrecioVenta().size() == 1) {
                    tipo = product.getListaPrecioVenta().get(0).getTipo();
                }
                purchasePrices.add(new PrecioCompra(product.getId(), preciosCom.get(i).getIdProveedor(), tipo, precio, cantidad,
                        preciosCom.get(i).getIva(), preciosCom.get(i).getDescuento(), preciosCom.get(i).getIeps()));
            }
        }
        // The rows above were priced from the product cost, or from their own price with
        // PRECIO/EMPAQUE. Only after that does the product cost become the first row's total.
        if (this.packPriceCheckBox.isSelected()) {
            product.setPrecioCompra(preciosCom.get(0).calcularTotal());
        }
        product.setListaPrecioCompra(purchasePrices);
        new PrecioCompra().insertarVarios(product.getId(), purchasePrices);

        // Insert combo content
        if (hasComboContents()) {
            product = currentProduct;
            ArrayList<ProductoPaquete> itemsAux = this.comboContentPanel.getItems();
            ArrayList<ProductoPaquete> items = new ArrayList<>();
            for (int i = 0; i < itemsAux.size(); i++) {
                if (itemsAux.size() > 0) {
                    ProductoPaquete pp = new ProductoPaquete(product.getId(), itemsAux.get(i).getProducto(), itemsAux.get(i).getCantidad());
                    pp.insert();
                    items.add(pp);
                }
            }
            product.setListaProductoPaquete(items);
        }

        // Insert codes
        if (hasCodes()) {
            product = currentProduct;
            ArrayList<ProductoCodigo> codesAux = this.codesPanel.getCodes();
            ArrayList<ProductoCodigo> items = new ArrayList<>();
            for (int i = 0; i < codesAux.size(); i++) {
                if (codesAux.size() > 0) {
                    items.add(new ProductoCodigo(product.getId(), codesAux.get(i).getCodigo(), 1, false));
                }
            }
            product.setListaProductoCodigo(items);
            new ProductoCodigo().insertAll(items);
        }

        // Insert lot data
        if (hasLotData()) {
            product = currentProduct;
            ProductoCodigoSincronizador rl = new ProductoCodigoSincronizador();
            rl.sincronizar(product, lotPanel.getBatches());
        }

        // Record history entry
        int caja = AppSetting.getCajaCount();
        HistorialProducto hp = new HistorialProducto(
                caja, currentProduct.getId(), branch.getId(), 0.0F, "AGREGADO", currentProduct.getExistencia(),
                "PIEZA", 1.0F, currentProduct.getExistencia(), currentProduct.getCodigoBarras(),
                AppUtils.now(), "");
        new Thread(() -> { hp.insert(); app.cache.ProductCache.addAsync(currentProduct); }).start();
        return true;
    }

    public Producto getCurrentProduct() {
        return currentProduct;
    }

    /** Solo crea/ensambla el Producto desde el formulario, SIN insertar en BD. */
    public Producto buildProduct() {
        // Keeps the loaded product's id and preloaded flag. A form with nothing loaded gives id 0
        // and not preloaded.
        boolean preloaded = false;
        int id = 0;
        if (currentProduct != null) {
            id = currentProduct.getId();
            if (currentProduct.isPreloaded()) preloaded = true;
        }
        // Solo un modo de venta a la vez, con prioridad METRO, luego GRANEL, luego ENVASE.
        boolean isMeter = isHardwareGiro() && meterCheckBox.isSelected();
        // For example, if meter and kg are both checked under a hardware giro, only meter is kept.
        boolean isBulk = allowsWeighedSales() && kgCheckBox.isSelected();
        boolean isEnvase = isGroceryGiro() && returnableCheckBox.isSelected();
        if (isMeter) {
            isBulk = false;
            isEnvase = false;
        } else if (isBulk) {
            isMeter = false;
            isEnvase = false;
        } else if (isEnvase) {
            isBulk = false;
            isMeter = false;
        }
        String bcValue = AppUtils.padCode(barcodeField.getText(), '0');

        // Stock and cost text must parse as floats, so blank text makes Float.parseFloat throw
        // NumberFormatException; isValidForSave checks that both are present. The combo, lot and
        // codes flags come from the has* checks, which need both the box and some content.
        modelo.producto.Producto built =
                new modelo.producto.Producto(bcValue, getAlternateKey(), additionalInfoPanel.getMarca(),
                        additionalInfoPanel.getClasificacion(), getDescription(),
                        Float.parseFloat(stockField.getText()), Float.parseFloat(costField.getText()),
                        additionalInfoPanel.getMinimo(), quickAccessCheckBox.isSelected(),
                        noteField.getText(), isBulk,
                        additionalInfoPanel.getMaximo(), AppUtils.now(),
                        preloaded, true, false, Integer.valueOf(0),
                        hasComboContents(), serviceCheckBox.isSelected(), discountCheckBox.isSelected(),
                        hasLotData(), false, 1, "", "", recipeCheckBox.isSelected(),
                        hasCodes(), additionalInfoPanel.getPeso(), additionalInfoPanel.getClave(),
                        additionalInfoPanel.getUbicacion(), additionalInfoPanel.getPuntos(),
                        additionalInfoPanel.getCaracteristicas(),
                        isEnvase, AppUtils.toInt(stockField.getText()),
                        0, 0, 0, 0, 0, 0,
                        notifyCheckBox.isSelected());
        built.setId(id);
        built.setMetro(isMeter);
        // Sale prices are read after the margin is applied again to the current cost.
        built.setListaPrecioVenta(getSalePrices());
        built.setListaPrecioCompra(purchasePricesPanel.getProducts());
        // The codes list is copied whatever the checkbox says, while the codes flag above follows
        // hasCodes.
        if (codesPanel != null) built.setCodigos(codesPanel.getCodes());
        return built;
    }

    /**
     * Vuelca los campos del formulario sobre un Producto EXISTENTE (no crea uno nuevo),
     * preservando el id de BD y los datos no editables.
     */
    public modelo.producto.Producto fillProduct(modelo.producto.Producto target) {
        // Clave alterna: no debe ser igual al codigo de barras ni repetir la de otro
        // producto. Si es invalida se limpia y se avisa.
        String keyData = keyField.getText().trim();
        if (!ProductApiClient.sameBarcode(barcodeField.getText(), keyData)) {
            if (!keyData.isEmpty() && isKeyTaken(keyData)) {
                if (indexOfProduct(keyData) == indexOfProduct(barcodeField.getText())) {
                    target.setClave(getAlternateKey());
                } else {
                    keyField.setText("");
                    AppUtils.showMessage("CLAVE ALTERNA",
                            "YA EXISTE UN PRODUCTO CON EL MISMO CODIGO, VERIFIQUE",
                            3);
                }
            } else {
                target.setClave(getAlternateKey());
            }
        } else if (!keyData.isEmpty()) {
            keyField.setText("");
            AppUtils.showMessage("CLAVE ALTERNA", "INVÁLIDO", 3);
        }
        target.setDescripcion(getDescription());
        // Both fields must parse as floats, or Float.parseFloat throws before target is changed
        // any further.
        target.setPrecioCompra(Float.parseFloat(costField.getText()));
        target.setExistencia(Float.parseFloat(stockField.getText()));
        target.setExistenciaMaxima(additionalInfoPanel.getMaximo());
        target.setExistenciaMinima(additionalInfoPanel.getMinimo());
        // Solo un modo de venta a la vez, con prioridad METRO, luego GRANEL, luego ENVASE.
        // Fuera de abarrotes y ferreteria se conserva el ENVASE del producto.
        boolean metroOn = isHardwareGiro() && meterCheckBox.isSelected();
        boolean bulkOn = allowsWeighedSales() && kgCheckBox.isSelected();
        // Grocery giros use the checkbox and hardware giros force false. Any other giro keeps
        // target's current returnable flag, so a pharmacy product that is returnable stays
        // returnable.
        boolean envaseOn = isGroceryGiro() ? returnableCheckBox.isSelected() : !isHardwareGiro() && target.isEnvase();
        if (metroOn) {
            bulkOn = false;
            envaseOn = false;
        } else if (bulkOn) {
            metroOn = false;
            envaseOn = false;
        } else if (envaseOn) {
            metroOn = false;
            bulkOn = false;
        }
        target.setGranel(bulkOn);
        target.setMetro(metroOn);
        target.setServicio(serviceCheckBox.isSelected());
        target.setEnvase(envaseOn);
        target.setDescuento(discountCheckBox.isSelected());
        target.setLoteCaducidad(lotCheckBox.isSelected());
        // Codes are flagged only when the box is checked and the panel has at least one code.
        if (hasCodes()) {
            target.setHasCodigo(true);
        } else {
            target.setHasCodigo(false);
            // Sin codigos activos: se vacia la lista del producto y, fuera del modo
            // caja adicional, se actualiza por id_producto.
            target.setCodigos(new ArrayList<modelo.producto.ProductoCodigo>());
            if (!javalin.client.CatalogoClient.isCajaAdicionalActiva()) {
                new modelo.producto.ProductoCodigo()
                        .insertField("id_producto", String.valueOf(target.getId()));
            }
        }
        target.setReceta(recipeCheckBox.isSelected());
        // Copies the billable box, which only loadProduct and clearForm change.
        target.setFacturable(billableCheckBox.isSelected());
        target.setAccesoDirecto(quickAccessCheckBox.isSelected());
        target.setPeso(additionalInfoPanel.getPeso());
        target.setClaveSat(additionalInfoPanel.getClave());
        target.setUbicacion(additionalInfoPanel.getUbicacion());
        target.setPuntos(additionalInfoPanel.getPuntos());
        target.setCaracteristicas(additionalInfoPanel.getCaracteristicas());
        target.setNotificar(notifyCheckBox.isSelected());
        return target;
    }

    public void clearSalePrices() {
        // Removes no rows. With at least one row it selects the first and focuses the price field;
        // with none it does nothing.
        if (!salePricesPanel.getItems().isEmpty()) {
            salePricesPanel.selectFirstRow(0);
            salePricesPanel.focusPriceField();
        }
    }

    public void clearPurchasePrices() {
        purchasePricesPanel.selectFirstRow();
    }

    /**
     * Both callers pass 1, the same placeholder cost loadProduct applies to preloaded products.
     */
    private void applySalePrice(float realPC) {
        salePricesPanel.ensureDefaultItem(realPC);
    }

    public void setBarcodeEditable(boolean bl) {
        barcodeField.setEditable(bl);
    }

    public void refreshSalePrices() {
        salePricesPanel.focusPriceField();
    }

    public void focusCost() {
        costField.requestFocus();
    }

    public Marca getAdditionalInfoFirst() {
        return additionalInfoPanel.getMarca();
    }

    public Classification getAdditionalInfoSecond() {
        return additionalInfoPanel.getClasificacion();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Key and description keep the caret where it is. Cost text is selected only while cost is
        // editable, and stock text is always selected.
        if (e.getSource() == keyField) {
            return;
        }
        if (e.getSource() == descriptionField) {
            return;
        }
        if (e.getSource() == costField && costField.isEditable()) {
            ((JTextComponent) e.getSource()).selectAll();
        }
        if (e.getSource() == stockField) {
            ((JTextComponent) e.getSource()).selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Leaving the cost field with a positive value recalculates sale margins, as the
        // tab-change listener does.
        if (e.getSource() == costField && !costField.getText().trim().isEmpty()) {
            float costVal = AppUtils.toFloat(costField.getText().trim());
            if (costVal > 0) {
                salePricesPanel.applyMargin(costVal);
            }
        }
    }

    public boolean hasSalePriceErrors() {
        // Returns the sale panel's allFieldsFilled result as it is.
        return salePricesPanel.allFieldsFilled();
    }

    public void prepareAdditionalInfo() {
        if (additionalInfoPanel != null) {
            additionalInfoPanel.refreshCategoriaSelector();
        }
    }

    public void finishAdditionalInfo() {
        if (additionalInfoPanel != null) {
            additionalInfoPanel.refreshMarcaSelector();
        }
    }

    boolean hasComboContents() {
        // True only when the box is checked and the combo cart is not empty. An empty combo is
        // saved as a normal product.
        return comboCheckBox.isSelected() && (!comboContentPanel.isCartEmpty());
    }

    boolean hasLotData() {
        // True only when the box is checked and at least one batch exists.
        return lotCheckBox.isSelected() && (!lotPanel.getBatches().isEmpty());
    }

    boolean hasCodes() {
        // True only when the box is checked and the panel holds at least one code.
        return codesCheckBox.isSelected() && (codesPanel.getCodes() != null && !codesPanel.getCodes().isEmpty());
    }

    // ===== Additional getters for wiring =====

    public ArrayList<ProductoPaquete> getComboContents() {
        return comboContentPanel.getItems();
    }

    public ArrayList<ProductoCodigo> getCodes() {
        return codesPanel.getCodes();
    }

    public ArrayList<LoteCaducidad> getLotData() {
        return lotPanel.getBatches();
    }

    public void setCost(float val) {
        // Producto precargado con costo 0 o sin precios de venta: costo 1.
        if (currentProduct != null && currentProduct.isPreloaded()
                && (val <= 0 || currentProduct.getListaPrecioVenta().isEmpty())) {
            val = 1;
        }
        costField.setText("" + val);
    }

    void focusAlternateKey() {
        keyField.requestFocus();
    }

    private void applyKgMode() {
        // Clears and disables every option kg cannot combine with, but leaves the kg box and the
        // tabs alone.
        meterCheckBox.setSelected(false);
        meterCheckBox.setEnabled(false);
        returnableCheckBox.setSelected(false);
        returnableCheckBox.setEnabled(false);
        comboCheckBox.setSelected(false);
        comboCheckBox.setEnabled(false);
        serviceCheckBox.setSelected(false);
        serviceCheckBox.setEnabled(false);
        returnableCheckBox.setEnabled(false);
        recipeCheckBox.setEnabled(false);
        lotCheckBox.setSelected(false);
        lotCheckBox.setEnabled(false);
    }

    private void applyMeterMode() {
        // Same lock-out as kg mode, applied against kg instead of meter.
        kgCheckBox.setSelected(false);
        kgCheckBox.setEnabled(false);
        returnableCheckBox.setSelected(false);
        returnableCheckBox.setEnabled(false);
        comboCheckBox.setSelected(false);
        comboCheckBox.setEnabled(false);
        serviceCheckBox.setSelected(false);
        serviceCheckBox.setEnabled(false);
        returnableCheckBox.setEnabled(false);
        recipeCheckBox.setEnabled(false);
        lotCheckBox.setSelected(false);
        lotCheckBox.setEnabled(false);
    }

    private void applyLotMode() {
        // Unlike the other modes, this also checks its own box, which loadProduct relies on when
        // restoring a lot product.
        lotCheckBox.setSelected(true);
        comboCheckBox.setSelected(false);
        comboCheckBox.setEnabled(false);
        kgCheckBox.setSelected(false);
        kgCheckBox.setEnabled(false);
        meterCheckBox.setSelected(false);
        meterCheckBox.setEnabled(false);
        serviceCheckBox.setSelected(false);
        serviceCheckBox.setEnabled(false);
    }

    private void applyReturnableMode() {
        // Disables kg, meter, service and recipe; combo and lot stay available.
        kgCheckBox.setSelected(false);
        kgCheckBox.setEnabled(false);
        meterCheckBox.setSelected(false);
        meterCheckBox.setEnabled(false);
        serviceCheckBox.setSelected(false);
        serviceCheckBox.setEnabled(false);
        recipeCheckBox.setSelected(false);
        recipeCheckBox.setEnabled(false);
    }

    private void applyServiceMode() {
        // The strictest mode: it removes the lot and purchase tabs and clears and disables every
        // other sale mode, including pack price.
        contentTabs.remove(lotPanel);
        contentTabs.remove(purchasePricesPanel);
        kgCheckBox.setSelected(false);
        kgCheckBox.setEnabled(false);
        meterCheckBox.setSelected(false);
        meterCheckBox.setEnabled(false);
        returnableCheckBox.setSelected(false);
        returnableCheckBox.setEnabled(false);
        packPriceCheckBox.setSelected(false);
        packPriceCheckBox.setEnabled(false);
        comboCheckBox.setSelected(false);
        comboCheckBox.setEnabled(false);
        recipeCheckBox.setSelected(false);
        recipeCheckBox.setEnabled(false);
        lotCheckBox.setSelected(false);
        lotCheckBox.setEnabled(false);
    }
}
