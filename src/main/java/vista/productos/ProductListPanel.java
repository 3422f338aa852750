/*
 * Swing panel that lists products in a sortable, filterable table and offers bulk edits, image
 * handling and online-store actions through a context menu and a row of buttons. The constructor
 * builds every widget, lays it out according to AppUtils.isCompact and wires the listeners.
 * Typing, combo changes and the stock-state button all lead to applyFilters, which rebuilds one
 * AND-combined RowFilter on the table's TableRowSorter and then refreshes the totals labels. Row
 * lookups go through getSelectedRowIndexes and getProductAtRow, which work in model indexes, so
 * menu actions stay correct while the view is sorted or filtered. A ProductFormPanel bound through
 * bindSelectionListener receives the selected product, and long tasks run on threads or
 * SwingWorker subclasses.
 */
package vista.productos;

import api.AppStrings;
import api.AppUtils;
import api.AppSetting;
import api.BingImageDownloader;
import api.FormBuilder;
import api.GtinValidator;
import api.HighlightCellRenderer;
import api.ProductApiClient;
import api.ProductCache;
import api.LoadingPanel;
import api.http.StorePlatform;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StoreGatewayFactory;

import telrotia.ClassificationComboBox;
import telrotia.BrandComboBox;
import telrotia.ConfirmDialog;
import telrotia.CopiesDialog;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.OptionDialog;
import telrotia.ProductImagePanel;
import telrotia.ProductSelectorPanel;
import telrotia.RestrictedTextField;
import telrotia.SupplierComboBox;
import telrotia.VariantComboBox;
import telrotia.WaitDialogWorker;

import app.core.ProductData;
import app.cache.BrandCache;
import app.cache.ClassificationCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.Classification;
import modelo.producto.HistorialProducto;
import modelo.producto.PriceHistory;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.variante.Variant;
import modelo.variante.VariantDetail;
import modelo.ventaonline.SincronizadorEcommerce;
import modelo.ventaonline.VentaOnlinePublisher;

import javalin.client.CatalogoClient;
import javalin.client.ProductClient;

import vista.inventario.AjusteInventarioDialog;
import vista.inventario.MovementPanel;
import vista.inventario.PriceHistoryPanel;
import vista.branchstock.BranchStockDialog;
import vista.tienda.publicacion.StorePublisher;
import vista.compras_proveedor.ProductCostDialog;
import vista.productos.precios.PreciosTiendasFrame;
import vista.venta_productos.etiquetador.LabelPrintPanel;

/**
 * Panel que muestra y administra la lista de productos disponibles.
 */
public class ProductListPanel extends JPanel implements ActionListener, FocusListener, ItemListener, ProductView {

    /**
     * Public table backed by productTableModel. Once sorting or filtering is active, view indexes
     * no longer equal model indexes, so callers convert with convertRowIndexToModel before they
     * ask getProductAtRow for a product.
     */
    public AutoWidthTable productTable;
    /**
     * Model that owns the rows; the constructor builds it over the same list it stores in
     * products, and setProducts, addProducts and removeProducts all go through it.
     */
    private ProductTableModel productTableModel;

    // Input / filtros
    private RestrictedTextField searchField;
    /**
     * Totals labels: updateSummary and refreshTotals both write them, from different sources for
     * the product count.
     */
    private IconLabel countLabel;
    private IconLabel stockLabel;
    private IconLabel investmentLabel;
    private IconLabel supplierLabel;
    private IconLabel searchLabel;
    private IconLabel showLabel;
    private IconLabel filterLabel;
    private IconLabel statusLabel;
    /**
     * Shows the sold, purchased and added dates of the selected product, joined with " | ";
     * resetSelection clears it.
     */
    private JLabel summaryLabel;

    /**
     * 150-pixel preview whose caption carries the unit and the price picked by priceToggle,
     * written by updateImagePreview and cleared to an empty caption by clearImagePreview.
     */
    private ProductImagePanel imagePreview;

    // UI
    private JPanel bottomPanel;

    /**
     * The list given to the constructor, also handed to ProductTableModel; allRowsSelected
     * compares against its size, and the global bulk edits loop over it to change every product in
     * memory.
     */
    private final ArrayList<Producto> products;
    private JPanel topPanel;

    /**
     * Online-store buttons; bindSelectionListener switches their enabled states on each selection,
     * enabling only the publish button for an unpublished product and the other four for a
     * published one.
     */
    private IconButton onlineButton;
    private IconButton viewButton;
    private IconButton deleteOnlineButton;
    private IconButton syncButton;
    private IconButton imageButton;
    private JButton refreshButton;
    /**
     * Cycles stockStateIndex through its four states on each press and colors itself for the state
     * it has just switched to.
     */
    private IconButton stockStateButton;
    private IconButton replaceButton;

    /**
     * Amount for the criterion chosen in priceFilterCombo; applyFilters adds the price filter only
     * while this amount is greater than zero.
     */
    private NumericTextField priceField;
    private JComboBox<String> priceFilterCombo;
    private JComboBox<String> filterCombo;
    /**
     * A classification selector placed on the supplier row; when its selected entry has an id
     * greater than zero, applyFilters keeps only rows whose classification has that id.
     */
    private ProductSelectorPanel quantityField;
    private JPanel searchPanel;
    /**
     * Selected means the preview caption shows the first sale presentation; unselected means it
     * shows the first purchase price.
     */
    private JToggleButton priceToggle;
    /**
     * When checked, the search text is split on whitespace and each word becomes its own filter
     * that must match somewhere in the row or in the product's brand, classification or codes.
     */
    private JCheckBox universalSearchBox;
    private JToggleButton priceModeToggle;
    /**
     * Set by setPriceMode. When null, the price update sends price type id 1 and the inventory
     * dialog receives a new Employee(1).
     */
    private Employee priceType;

    // Listeners / estado
    private ProductFormPanel listener;
    /**
     * Re-entry guard shared by both selection listeners. Each sets it while handling a change and
     * clears it in finally, so a selection change raised during handling is ignored, while
     * separate listeners for the same event still run one after the other.
     */
    private boolean selectionUpdating = false;

    // Evita que se ejecuten dos descargas de imágenes por API al mismo tiempo
    private static final AtomicBoolean downloadRunning;

    // Ruta de la imagen elegida en el selector de archivos
    private String imagePath = "";

    // stockStateIndex: 0 = todos, 1 = con existencia, 2 = existencia mínima, 3 = agotados
    private int stockStateIndex = 0;

    static {
        Executors.newSingleThreadExecutor();
        downloadRunning = new AtomicBoolean();
    }

    /**
     * Builds the widgets, the layout and the popup menu, then registers the panel as action, item
     * and focus listener last, after every component it listens to exists.
     */
    public ProductListPanel(ArrayList<Producto> products) {
        super(new BorderLayout());
        this.products = products;

        // The checkbox starts from the BUSQUEDA_UNIVERSAL setting; clicking it later only re-runs
        // the filters through actionPerformed.
        universalSearchBox = new JCheckBox("BUSQUEDA UNIVERSAL", AppSetting.BUSQUEDA_UNIVERSAL.getBoolean());
        universalSearchBox.setToolTipText("Búsqueda Universal: busca en todos los atributos del producto (características, ubicación, clave SAT, códigos alternos, marca, categoría)");
        searchPanel = new JPanel(new BorderLayout(5, 0));

        replaceButton = new IconButton("",
                "editNote_15x15.png",
                "BUSCAR Y REEMPLAZAR EN DESCRIPCIONES");
        // When the 15x15 icon cannot be loaded, the 25x25 variant is loaded instead and scaled
        // down to 15x15 so the button still shows an icon.
        if (replaceButton.getIcon() == null) {
            ImageIcon rIcon = AppUtils.loadIcon("editNote_25x25.png");
            if (rIcon != null) {
                replaceButton.setIcon(new ImageIcon(
                        rIcon.getImage().getScaledInstance(15,
                                15, Image.SCALE_SMOOTH)));
            }
        }
        replaceButton.setMargin(new Insets(1, 4, 1, 4));
        replaceButton.setFocusable(false);
        bottomPanel = new JPanel(new BorderLayout());
        statusLabel = new IconLabel("", "");

        onlineButton = new IconButton("ONLINE", "/i/add_online_25x25.png", 15);
        viewButton = new IconButton("VER", "/i/open_link_25x25.png", 15);
        deleteOnlineButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_online_product_25x25.png", 15);
        syncButton = new IconButton(AppStrings.SYNC_LABEL, "/i/sync_25x25.png", 15);
        imageButton = new IconButton("IMAGEN", "/i/copy_image_25x25.png", 15);
        imageButton.setEnabled(false);
        stockStateButton = new IconButton(" ", "", 15);

        topPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ");
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);

        if (AppUtils.isCompact) {
            searchField = new RestrictedTextField("", 15, 35, 14);
        } else {
            searchField = new RestrictedTextField("", 6, 30, 14);
        }
        searchLabel.setLabelFor(searchField);
        // These punctuation characters are passed as the allowed set, so searches can include
        // sizes, fractions, codes with dashes or text in parentheses.
        char[] chars = new char[]{'#', ' ', '.', '@', '-', '/', '&', '(', ')', ','}; // Caracteres permitidos
        searchField.setAllowedChars(chars, false);

        filterLabel = new IconLabel(AppStrings.FILTER_LABEL + " : ");
        showLabel = new IconLabel("MOSTRAR : ");
        productTableModel = new ProductTableModel(this.products);
        // The table is built with this panel as its first argument, so it can call back into the
        // panel.
        productTable = new AutoWidthTable(this, productTableModel);

        // Renderer que usa el texto del campo de búsqueda
        productTable.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));

        productTable.getTableHeader().setReorderingAllowed(false);
        // The auto-created sorter is the one applyFilters later finds and reuses; with a
        // TableRowSorter, each RowFilter entry reports its model row index through getIdentifier.
        productTable.setAutoCreateRowSorter(true);
        productTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        productTable.setRowHeight(18);

        imagePreview = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);

        priceField = new NumericTextField(2, "");

        // Item order fixes the option numbers tested in matchesPriceFilter: 1 to 3 sale price
        // equal, greater, less; 4 to 6 purchase price equal, greater, less; 7 and 8 days since
        // last sale or purchase; 9 to 11 percent utility; 12 investment. Reordering or inserting
        // items changes which test each entry runs.
        priceFilterCombo = new JComboBox<>();
        priceFilterCombo.addItem(AppStrings.NONE_LABEL);
        priceFilterCombo.addItem("PRECIO/VENTA IGUAL A : ");
        priceFilterCombo.addItem("PRECIO/VENTA MAYOR A : ");
        priceFilterCombo.addItem("PRECIO/VENTA MENOR A : ");
        priceFilterCombo.addItem("PRECIO/COMPRA IGUAL A : ");
        priceFilterCombo.addItem("PRECIO/COMPRA MAYOR A : ");
        priceFilterCombo.addItem("PRECIO/COMPRA MENOR A : ");
        priceFilterCombo.addItem("DÍAS TRANSCURRIDOS EN VENTA : ");
        priceFilterCombo.addItem("DÍAS TRANSCURRIDOS EN COMPRA : ");
        priceFilterCombo.addItem("% UTILIDAD : ");
        priceFilterCombo.addItem("% UTILIDAD MAYOR A : ");
        priceFilterCombo.addItem("% UTILIDAD MENOR A : ");
        priceFilterCombo.addItem("INVERSIÓN MAYOR A : ");

        // matchesFilterOption matches these entries by their text, not by index, because the lot
        // and prescription entries below exist only for some business types and would shift the
        // indexes of every entry after them.
        filterCombo = new JComboBox<>();
        filterCombo.addItem(AppStrings.ALL_LABEL);
        filterCombo.addItem("CON EXISTENCIA");
        filterCombo.addItem("AGOTADOS");
        filterCombo.addItem("EXISTENCIA MINIMA");
        filterCombo.addItem("PAQUETES");
        filterCombo.addItem("ACCESO RÁPIDO");
        filterCombo.addItem("A GRANEL");
        filterCombo.addItem("ONLINE");
        filterCombo.addItem("SERVICIOS");
        filterCombo.addItem("DESCUENTOS");
        filterCombo.addItem("VARIANTES");
        filterCombo.addItem("SIN VARIANTES");
        filterCombo.addItem("VENDIDOS");
        filterCombo.addItem("VENDIDOS HOY");
        filterCombo.addItem("VENDIDOS AYER");
        filterCombo.addItem("VENDIDOS ESTA SEMANA");
        filterCombo.addItem("VENDIDOS ESTE MES");
        filterCombo.addItem("VENDIDOS ESTE AÑO");
        filterCombo.addItem("SIN VENTAS");
        filterCombo.addItem("SIN VENTAS EN 1 AÑO");
        filterCombo.addItem("SIN VENTAS EN 2 AÑOS");
        filterCombo.addItem("SIN VENTAS EN 3 AÑOS");
        filterCombo.addItem("SIN VENTAS EN 4 AÑOS");
        filterCombo.addItem("COMPRADOS");
        filterCombo.addItem("COMPRADOS HOY");
        filterCombo.addItem("COMPRADOS AYER");
        filterCombo.addItem("COMPRADOS ESTA SEMANA");
        filterCombo.addItem("COMPRADOS ESTE MES");
        filterCombo.addItem("COMPRADOS ESTE AÑO");
        filterCombo.addItem("SIN COMPRAS");
        filterCombo.addItem("SIN COMPRAS EN 1 AÑO");
        filterCombo.addItem("SIN COMPRAS EN 2 AÑOS");
        filterCombo.addItem("SIN COMPRAS EN 3 AÑOS");
        filterCombo.addItem("SIN COMPRAS EN 4 AÑOS");

        filterCombo.addItem("UTILIDAD SUPERIOR AL 50%");
        filterCombo.addItem("UTILIDAD SUPERIOR AL 100%");
        filterCombo.addItem("SIN UTILIDAD 0%");
        filterCombo.addItem("CÓDIGO DE BARRAS INVÁLIDO");
        filterCombo.addItem("CODIGOS ASIGNADOS");
        filterCombo.addItem("SIN IMÁGEN");
        filterCombo.addItem("CON IMÁGEN");
        filterCombo.addItem("PUNTOS");
        filterCombo.addItem("PESO");
        filterCombo.addItem("NOTIFICAR POR EMAIL");
        filterCombo.addItem("VARIOS PRECIOS");
        filterCombo.addItem("SIN PRECIOS");

        // Filtros de lote/caducidad (solo Abarrotes, Frutas y Farmacia)
        String giro = AppSetting.GIRO.getValue().toUpperCase();
        // Lot and expiry entries appear only when GIRO contains one of these three words; the
        // prescription entry additionally needs FARMACIA, so the option list differs between
        // installations.
        if (giro.contains("ABARROTES")
                || giro.contains("FRUTAS")
                || giro.contains("FARMACIA")) {
            filterCombo.addItem("LOTE/CADUCIDAD");
            filterCombo.addItem("RETORNABLES");
            filterCombo.addItem("CADUCADOS");
            filterCombo.addItem("CADUCA EN MENOS DE 1 SEMANA");
            filterCombo.addItem("CADUCA EN MENOS DE 2 SEMANAS");
            filterCombo.addItem("CADUCA EN MENOS DE 3 SEMANAS");
            if (giro.contains("FARMACIA")) {
                filterCombo.addItem("RECETA");
            }
        }

        filterCombo.addItem("AGREGADOS HOY");
        filterCombo.addItem("AGREGADOS AYER");
        filterCombo.addItem("AGREGADOS ESTA SEMANA");
        filterCombo.addItem("AGREGADOS ESTE MES");
        filterCombo.addItem("AGREGADOS ESTE AÑO");

        // Selector de clasificación
        quantityField = new ProductSelectorPanel(false, true, 12, true);

        // The initial zero texts are replaced as soon as totals are computed by updateSummary or
        // refreshTotals.
        countLabel = new IconLabel(AppStrings.PRODUCTS_LABEL + " : 0", "scanned_25x25.png");
        stockLabel = new IconLabel("EXISTENCIA : 0", "productosVendidos_25x25.png");
        investmentLabel = new IconLabel("INVERSIÓN : $0.00", "anticipo_25x25.png");
        summaryLabel = new JLabel();
        supplierLabel = new IconLabel(AppStrings.SUPPLIER_LABEL + " : ");

        AppUtils.setTooltip(searchField, "Ingresa la descripción del producto");

        // Starts unselected with the purchase-price icon; itemStateChanged swaps icon and tooltip
        // on each toggle.
        priceToggle = new JToggleButton("");
        priceToggle.setIcon(AppUtils.loadIcon("precio_compra_18x18.png"));
        priceToggle.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE VENTA");
        refreshButton = new JButton(AppUtils.loadIcon("sync_18x18.png"));

        // Layout principal del panel superior
        topPanel.add(imagePreview);

        JPanel formPanel;
        JPanel formGrid = new JPanel(new GridBagLayout());

        searchPanel.add(searchField, BorderLayout.CENTER);
        searchPanel.add(replaceButton,
                BorderLayout.EAST);
        // Panel para botones (abajo del formulario, horizontalmente)
        JPanel searchButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        searchButtonsPanel.add(universalSearchBox);
        searchButtonsPanel.add(priceToggle);
        searchButtonsPanel.add(refreshButton);

        searchButtonsPanel.add(stockStateButton);
        // Compact layout adds only the search row, so the filter, show and supplier controls and
        // the search buttons panel stay out of the layout, though they still exist and keep their
        // listeners.
        if (AppUtils.isCompact) {
            FormBuilder.of(formGrid)
                    .nextRow()
                    .add(searchLabel, searchPanel, new Consumer[]{FormBuilder::configure});
            topPanel.add(formGrid);
        } else {
            FormBuilder.of(formGrid)
                    .nextRow()
                    .add(searchLabel, searchPanel, new Consumer[]{FormBuilder::configure})
                    .nextRow()
                    .add(filterLabel, priceFilterCombo)
                    .add("", priceField)
                    .nextRow()
                    .add(showLabel, filterCombo, new Consumer[]{FormBuilder::configure})
                    .nextRow()
                    .add(supplierLabel, quantityField, new Consumer[]{FormBuilder::configure});

            formPanel = new JPanel(new BorderLayout());
            formPanel.add(formGrid, BorderLayout.CENTER); // Grid con los inputs
            formPanel.add(searchButtonsPanel, BorderLayout.SOUTH);
            topPanel.add(formPanel);
        }

        JPanel summaryPanelLocal = new JPanel(new FlowLayout());
        summaryPanelLocal.add(countLabel);
        summaryPanelLocal.add(stockLabel);
        summaryPanelLocal.add(investmentLabel);
        JPanel datesPanel = new JPanel(new FlowLayout());
        datesPanel.add(summaryLabel);

        // Panel inferior con botones online
        Properties p = AppUtils.readProperties();
        // The store buttons need the first character of the CONFIG property to be '1' and a
        // configured StoreConfig, and are never placed in compact mode; the buttons are created
        // and wired either way.
        boolean hasWeb = p.get("CONFIG").toString().charAt(0) == '1';
        StoreConfig tiendaConfig = new StoreConfig(p);
        if (!AppUtils.isCompact) {
            boolean storeEnabled = hasWeb && tiendaConfig.isConfigured();

            if (storeEnabled) {
                JPanel onlinePanel = new JPanel(new FlowLayout());
                onlinePanel.add(onlineButton);
                onlinePanel.add(viewButton);
                onlinePanel.add(deleteOnlineButton);
                onlinePanel.add(syncButton);
                onlinePanel.add(imageButton);
                bottomPanel.add(onlinePanel, BorderLayout.SOUTH);
            }
        }
        // The date summary row appears only outside compact mode, while the totals row is always
        // shown.
        if (!AppUtils.isCompact) {
            bottomPanel.add(datesPanel, BorderLayout.NORTH);
        }
        bottomPanel.add(summaryPanelLocal, BorderLayout.CENTER);

        // Añadir componentes al layout principal
        super.add(topPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(productTable), BorderLayout.CENTER);
        super.add(bottomPanel, BorderLayout.SOUTH);

        // Removing the forward traversal keys lets Tab reach the key listener below instead of
        // moving focus to the next component.
        searchField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());
        searchField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // Every key release except Enter and Tab re-runs the filters, so the table follows
                // the text as it is typed, including deletions.
                if (evt.getKeyChar() != '\n' && evt.getKeyChar() != '\t') {
                    applyFilters();
                }
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                if (evt.getKeyChar() == '\n') {
                    if (productTable.getRowCount() > 0) {
                        productTable.requestFocus();
                        productTable.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                // Enter, Tab and Down jump into the table and select its first visible row, so a
                // search can be followed from the keyboard alone; Tab is consumed so no other
                // handler acts on it. With no visible rows, focus stays in the search field.
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER
                        || e.getKeyCode() == java.awt.event.KeyEvent.VK_TAB
                        || e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) {
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_TAB) {
                        e.consume();
                    }
                    if (productTable.getRowCount() > 0) {
                        productTable.requestFocus();
                        productTable.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        priceField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {

                // The price filter is applied only when Enter is typed, after which focus returns
                // to the search field for the next query.
                if (evt.getKeyChar() == '\n') {
                    applyFilters();
                    searchField.requestFocus();
                }
            }
        });

        filterCombo.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                applyFilters();
                if (evt.getKeyChar() == '\n') {
                    searchField.requestFocus();
                }
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
            }
        });

        quantityField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                applyFilters();
                if (evt.getKeyChar() == '\n') {
                    searchField.requestFocus();
                }
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
            }
        });

        priceFilterCombo.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // Changing the price criterion re-filters only on Enter and then moves focus to
                // the amount field, since the criterion has no effect without an amount.
                if (evt.getKeyChar() == '\n') {
                    applyFilters();
                    priceField.requestFocus();
                }
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
            }
        });

        // Handles dates and image preview for the selected product; the form update and the online
        // buttons are handled by the listener added in bindSelectionListener. Changes marked as
        // still adjusting are skipped, so a drag selection is handled once when it ends.
        productTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !selectionUpdating && hasSelection()) {
                selectionUpdating = true;
                try {

                    // Moves the column selection to column 4, the stock column rendered by
                    // ProductStockRenderer.
                    productTable.getColumnModel().getSelectionModel().setSelectionInterval(4, 4);

                    Producto selected = getSelectedProduct();
                    if (selected != null) {
                        updateImagePreview(selected);

                        // Only non-empty dates are added, with " | " inserted only between parts
                        // that are present; a product with a purchase and an added date but no
                        // sale shows "COMPRADO : ... | AGREGADO : ...".
                        String summary = "";
                        String soldDate = selected.getFechaVenta();
                        if (soldDate != null && !soldDate.isEmpty()) {
                            summary += "VENDIDO : " + AppUtils.formatDate(soldDate);
                        }
                        String purchaseDate = selected.getFechaCompra();
                        if (purchaseDate != null && !purchaseDate.isEmpty()) {
                            if (!summary.isEmpty()) {
                                summary += " | ";
                            }
                            summary += "COMPRADO : " + AppUtils.formatDate(purchaseDate);
                        }
                        String addedDate = selected.getFechaAlta();
                        if (addedDate != null && !addedDate.isEmpty()) {
                            if (!summary.isEmpty()) {
                                summary += " | ";
                            }
                            summary += "AGREGADO : " + AppUtils.formatDate(addedDate);
                        }
                        summaryLabel.setText(summary);
                    }
                } finally {
                    selectionUpdating = false;
                }
            }
        });

        //Seteo de colores a celdas
        StockColorRenderer stockRenderer = new StockColorRenderer();
        // Renderers are bound by column position: 0 stock color, 4 stock, 5 currency, 6 and 7
        // integers. These positions must stay in step with ProductTableModel, as must column 3
        // used by the description filter and columns 4 and 5 read by the totals.
        productTable.getColumnModel().getColumn(0).setCellRenderer(stockRenderer);
        ProductStockRenderer prodRend = new ProductStockRenderer();
        productTable.getColumnModel().getColumn(4).setCellRenderer(prodRend);
        productTable.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        productTable.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newIntegerField());
        productTable.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newIntegerField());

        searchField.addFocusListener(this);
        priceField.addFocusListener(this);
        // Menú contextual
        JPopupMenu popup = new JPopupMenu();
        Font menuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        // Precio
        JMenuItem priceItem = new JMenuItem(AppStrings.UPDATE_LABEL + " PRECIO VENTA/COMPRA", AppUtils.loadIcon("price_25x25.png"));
        // Loads only the first selected product into the cost dialog; if the user accepts (option
        // 0), the dialog's purchase and sale price lists and selected cost are applied to every
        // selected product, not just the first.
        priceItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ProductCostDialog costDialog = new ProductCostDialog(false, false);
                Producto first = getProductAtRow(rows[0]);
                // When the first row cannot be resolved to a product the whole action stops,
                // without the error message shown for an empty selection.
                if (first == null) {
                    return;
                }
                try {
                    costDialog.loadProduct(first);
                } catch (RuntimeException ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                costDialog.showCostDialog(costDialog);
                if (costDialog.getSelectedOption() == 0) {
                    for (int i = 0; i < rows.length; i++) {
                        Producto selected = getProductAtRow(rows[i]);
                        if (selected != null) {
                            // For each product the dialog's price objects are stamped with that
                            // product's id and gathered in fresh lists before being set on the
                            // product.
                            ArrayList<PrecioCompra> purchaseList = new ArrayList<>();
                            for (PrecioCompra pc : costDialog.getPurchasePrices()) {
                                pc.setIdProducto(selected.getId());
                                purchaseList.add(pc);
                            }
                            ArrayList<ProductoPresentacion> presentationList = new ArrayList<>();
                            for (ProductoPresentacion pp : costDialog.getSalePrices()) {
                                pp.setIdProducto(selected.getId());
                                presentationList.add(pp);
                            }
                            selected.setListaPrecioCompra(purchaseList);
                            selected.setListaPrecioVenta(presentationList);
                            selected.setPrecioCompra(costDialog.getSelectedCost());
                            // With an additional register active, the product is sent through
                            // ProductClient and, if the returned copy has a positive id, its
                            // fields replace the local ones; otherwise the prices are rewritten in
                            // the local tables.
                            if (CatalogoClient.isCajaAdicionalActiva()) {
                                int priceTypeId = priceType != null ? priceType.getId() : 1;
                                int caja = AppSetting.CAJA.getInt();
                                Producto remote = ProductClient.actualizar(selected, priceTypeId, caja);
                                if (remote != null && remote.getId() > 0) {
                                    selected.copyFrom(remote);
                                }
                            } else {
                                // Deleting the product's rows before inserting the new list makes
                                // the stored prices match the dialog exactly, including
                                // presentations the user removed.
                                PrecioCompra purchaseTable = new PrecioCompra();
                                purchaseTable.deleteBy("id_producto", "" + selected.getId());
                                purchaseList.forEach((Consumer<PrecioCompra>) PrecioCompra::insert);
                                selected.guardarPrecioCompra(costDialog.getSelectedCost());
                                ProductoPresentacion presentationTable = new ProductoPresentacion();
                                presentationTable.deleteBy("id_producto", "" + selected.getId());
                                presentationList.forEach((Consumer<ProductoPresentacion>) ProductoPresentacion::insert);
                            }
                            // addProduct pushes the edited product back into the model so the row
                            // shows the new prices.
                            addProduct(selected);
                        }
                    }
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
                return;
            }
            AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
        });

        // --- Menú Inventario ---
        JMenuItem inventoryItem = new JMenuItem("INVENTARIO", AppUtils.loadIcon("stock_in_25x25.png"));
        // Opens the inventory adjustment dialog for each selected product in turn and refreshes
        // totals once at the end.
        inventoryItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows == null || rows.length == 0) {
                AppUtils.showError("INVENTARIO", "FAVOR DE SELECCIONAR LOS PRODUCTOS A MODIFICAR", 4);
                return;
            }
            // At most five products are processed; with eight selected, the warning is shown and
            // only the first five by model index get a dialog.
            if (rows.length > 5) {
                AppUtils.showWarning("INVENTARIO", "SOLO SE PROCESARÁN LOS PRIMEROS 5 PRODUCTOS SELECCIONADOS", 3);
            }
            int max = Math.min(rows.length, 5);
            List<Producto> list = new ArrayList<>();
            for (int i = 0; i < max; i++) {
                Producto selected = getProductAtRow(rows[i]);
                if (selected != null) {
                    list.add(selected);
                }
            }
            // Before each dialog the matching view row is selected and scrolled into view so the
            // user sees which product the dialog concerns; this changes the selection, so the loop
            // relies on the list built above, not on the current selection.
            for (Producto selected : list) {
                for (int viewRow = 0; viewRow < productTable.getRowCount(); viewRow++) {
                    Producto current = getProductAtRow(productTable.convertRowIndexToModel(viewRow));
                    if (current != null && current.getId() == selected.getId()) {
                        productTable.setRowSelectionInterval(viewRow, viewRow);
                        productTable.scrollRectToVisible(productTable.getCellRect(viewRow, 0, true));
                        break;
                    }
                }
                AjusteInventarioDialog inventoryDialog = new AjusteInventarioDialog(priceType != null ? priceType : new Employee(1));
                inventoryDialog.setProducto(selected);
                inventoryDialog.showDialog(AppUtils.ownerFrame(this));
                // Result 0 refreshes the row and the bound form and continues; result 1 moves to
                // the next product without refreshing; any other result stops the loop and skips
                // the remaining products.
                int result = inventoryDialog.getResult();
                if (result == 0) {
                    addProduct(selected);
                    if (listener != null) {
                        listener.loadProduct(selected);
                    }
                    continue;
                }
                if (result != 1) {
                    break;
                }
            }
            refreshTotals();
        });

        // KG and METRO submenus share one pattern; their visibility depends on GIRO and is
        // recomputed each time the popup opens.
        JMenu kgMenu = new JMenu("KG");
        kgMenu.setIcon(AppUtils.loadIcon("productosVendidos_25x25.png"));
        kgMenu.add(createKgItem(AppStrings.ENABLE_LABEL, true));
        kgMenu.add(createKgItem("DESHABILITAR", false));

        JMenu metroMenu = new JMenu("METRO");
        metroMenu.setIcon(AppUtils.loadIcon("productosVendidos_25x25.png"));
        metroMenu.add(createMetroItem(AppStrings.ENABLE_LABEL, true));
        metroMenu.add(createMetroItem("DESHABILITAR", false));

        JMenu discountMenu = new JMenu("DESCUENTO");
        discountMenu.setIcon(AppUtils.loadIcon("descuento_25x25.png"));
        discountMenu.add(createDiscountItem(AppStrings.ENABLE_LABEL, true));
        discountMenu.add(createDiscountItem("DESHABILITAR", false));

        JMenu notificationMenu = new JMenu("NOTIFICACIÓN");
        notificationMenu.setIcon(AppUtils.loadIcon("a/email_notify_25x25.png"));
        notificationMenu.add(createNotificationItem(AppStrings.ENABLE_LABEL, true));
        notificationMenu.add(createNotificationItem("DESHABILITAR", false));

        JMenuItem printLabelItem = new JMenuItem("IMPRIMIR ETIQUETA", AppUtils.loadIcon("preciador_25x25.png"));
        // After confirmation and a copies prompt, prints the requested number of labels for each
        // selected product, walking model rows from highest to lowest; the selection is reset even
        // when the copies prompt is cancelled.
        printLabelItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ConfirmDialog confirm = new ConfirmDialog(AppUtils.ownerFrame(this), "IMPRIMIR ETIQUETAS by AutorEjemplo",
                        "¿IMPRIMIR ETIQUETAS?", AppUtils.loadIcon("preciador_50x50.png"));
                if (confirm.getResult() == JOptionPane.YES_OPTION) {

                    CopiesDialog copiesDialog = new CopiesDialog();
                    int copies = copiesDialog.askCopies("IMPRIMIR ETIQUETAS", "# COPIAS", AppUtils.loadIcon("preciador_50x50.png"));

                    if (copiesDialog.getResult() == JOptionPane.OK_OPTION) {
                        for (int i = rows.length - 1; i >= 0; i--) {
                            Producto product = getProductAtRow(rows[i]);
                            if (product != null) {
                                LabelPrintPanel panel = new LabelPrintPanel();
                                panel.loadProduct(product);
                                panel.printLabels(copies);
                            }
                        }
                    }
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem fixDescriptionItem = new JMenuItem("CORREGIR DESCRIPCION", AppUtils.loadIcon("descripcion_25x25.png"));
        // Hands the selected products to UpdateProductsWorker, which looks up their barcodes in
        // the background and fills in description, brand and classification.
        fixDescriptionItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ConfirmDialog confirm = new ConfirmDialog(AppUtils.ownerFrame(this),
                        "CORREGIR PRODUCTO by AutorEjemplo",
                        "¿CORREGIR MARCA, CLASIFICACION Y DESCRIPCIÓN?",
                        AppUtils.loadIcon("preciador_50x50.png"));
                if (confirm.getResult() == JOptionPane.YES_OPTION) {
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int row : rows) {
                        Producto product = getProductAtRow(row);
                        if (product != null) {
                            list.add(product);
                        }
                    }
                    UpdateProductsWorker worker = new UpdateProductsWorker(null, list);
                    worker.execute();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem setSupplierItem = new JMenuItem("ESTABLECER PROVEEDOR UNICO", AppUtils.loadIcon("supplier_25x25.png"));
        // Assigns one supplier to every purchase price entry of the selected products. Only
        // entries whose supplier differs are changed in memory and their internal ids collected,
        // so a single call updates them all in storage.
        setSupplierItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                SupplierComboBox combo = new SupplierComboBox(false, false);
                Object r = OptionDialog.showOption(SwingUtilities.getWindowAncestor(this), "SELECCIONE AL " + AppStrings.SUPPLIER_LABEL, "SELECCIÓN DE " + AppStrings.SUPPLIER_LABEL, JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("supplier_50x50.png"), combo.getItems(), AppStrings.NO_BRAND_LABEL);
                if (r != null) {
                    Proveedor prov = combo.findByName(r.toString());
                    ArrayList<Integer> list = new ArrayList<>();
                    for (int row : rows) {
                        Producto product = getProductAtRow(row);
                        if (product != null) {
                            for (PrecioCompra pc : product.getPreciosCompra()) {
                                if (pc.getIdProveedor() != prov.getId()) {
                                    pc.setIdProveedor(prov.getId());
                                    list.add(pc.getIdInterno());
                                }
                            }
                        }
                    }
                    new PrecioCompra().actualizarProveedorEn(prov.getId(), list);
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem combineCodesItem = new JMenuItem("COMBINAR POR CÓDIGOS", AppUtils.loadIcon("addProduct_25x25.png"));
        // Merges two or more selected products into one master that keeps the combined stock,
        // codes, prices and image, and hides the rest.
        combineCodesItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 1) {
                ConfirmDialog confirm = new ConfirmDialog(AppUtils.ownerFrame(this),
                        "Combinar códigos de producto by AutorEjemplo",
                        "¿Está seguro de combinar (" + rows.length + ") producto(s)? ",
                        AppUtils.loadIcon("addProduct_50x50.png"));
                if (confirm.getResult() == JOptionPane.YES_OPTION) {
                    List<Producto> list = new ArrayList<>();
                    for (int row : rows) {
                        Producto product = getProductAtRow(row);
                        if (product != null) {
                            list.add(product);
                        }
                    }
                    // Rows that cannot be resolved are dropped, so the two-product minimum is
                    // checked again on the products actually found.
                    if (list.size() < 2) {
                        AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR VARIOS PRODUCTOS A COMBINAR", 4);
                        return;
                    }
                    // Seleccionar maestro prefiriendo códigos válidos y la venta más reciente
                    Producto master = null;
                    if (!list.isEmpty()) {
                        List<Producto> productsWithValidCodes = new ArrayList<>();
                        for (Producto prod : list) {
                            if (prod != null && GtinValidator.isValidCode(prod.getCodigoBarras())) {
                                productsWithValidCodes.add(prod);
                            }
                        }
                        if (!productsWithValidCodes.isEmpty()) {
                            if (productsWithValidCodes.size() == 1) {
                                master = productsWithValidCodes.get(0);
                            } else {
                                // Comparar por fecha de venta (más reciente primero)
                                // Si las fechas son iguales, usar número de ventas como desempate
                                master = productsWithValidCodes.get(0);
                                // parseDateTime returns -1 for missing or unparsable dates, so any
                                // dated candidate beats an undated one under the greater-than
                                // test.
                                long masterDate = parseDateTime(master.getFechaVenta());
                                for (int i = 1; i < productsWithValidCodes.size(); i++) {
                                    Producto pCand = productsWithValidCodes.get(i);
                                    long pDate = parseDateTime(pCand.getFechaVenta());
                                    if (pDate > masterDate) {
                                        master = pCand;
                                        masterDate = pDate;
                                    } else if (pDate == masterDate && pDate != -1) {
                                        // Si las fechas son iguales y no nulas, preferir el que tiene más ventas
                                        if (pCand.getNumVentas() > master.getNumVentas()) {
                                            master = pCand;
                                        }
                                    } else if (pDate == -1 && masterDate == -1) {
                                        // Si ambas fechas son nulas, preferir el que tiene más ventas
                                        if (pCand.getNumVentas() > master.getNumVentas()) {
                                            master = pCand;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Si ninguno tiene código válido, seleccionar el primero
                            master = list.get(0);
                        }
                    }
                    if (master == null) {
                        master = list.get(0);
                    }

                    // The master keeps its own image when it has one; otherwise the first other
                    // product with a .png supplies the path, and that file is copied under the
                    // master's id once the merge is saved.
                    String imagePath = "";
                    if (AppUtils.fileExists(AppUtils.imageFolder() + master.getId() + ".png")) {
                        imagePath = AppUtils.imageFolder() + master.getId() + ".png";
                    }

                    ArrayList<PrecioCompra> purchases = master.getPreciosCompra();
                    ArrayList<ProductoPresentacion> sales = master.getListaPrecioVenta();
                    ArrayList<Producto> finals = new ArrayList<>();
                    // Stock starts at the master's stock even if negative, and only positive stock
                    // of the other products is added: master 5 with others at 3 and -2 gives 8.
                    float stock = master.getExistencia();

                    // Recolectar códigos alternativos de todos los productos sin duplicados
                    Set<String> uniqueAltCodes = new LinkedHashSet<>(); // LinkedHashSet mantiene el orden y evita duplicados
                    // The master barcode is trimmed and compared case-insensitively, so it is
                    // never stored again as its own alternate code; the set itself drops
                    // duplicates case-sensitively.
                    String masterBarcode = master.getCodigoBarras() != null ? master.getCodigoBarras().trim() : "";

                    // Códigos alternativos del maestro
                    if (master.getCodigos() != null) {
                        for (ProductoCodigo productCode : master.getCodigos()) {
                            if (productCode != null && productCode.getCodigo() != null) {
                                String code = productCode.getCodigo().trim();
                                if (!code.isEmpty() && !code.equalsIgnoreCase(masterBarcode)) {
                                    uniqueAltCodes.add(code);
                                }
                            }
                        }
                    }
                    if (master.getCodigoAlterno() != null && !master.getCodigoAlterno().trim().isEmpty()) {
                        String code = master.getCodigoAlterno().trim();
                        if (!code.equalsIgnoreCase(masterBarcode)) {
                            uniqueAltCodes.add(code);
                        }
                    }

                    // Recolectar datos y códigos de los demás productos
                    for (Producto other : list) {
                        if (other != null && other.getId() != master.getId()) {
                            if (imagePath.isEmpty() && AppUtils.fileExists(AppUtils.imageFolder() + other.getId() + ".png")) {
                                imagePath = AppUtils.imageFolder() + other.getId() + ".png";
                            }
                            if (other.getExistencia() > 0) {
                                stock = stock + other.getExistencia();
                            }
                            // The master's price lists win; only when its list is null or empty is
                            // the first non-empty list of another product taken, in selection
                            // order.
                            if (sales == null || sales.isEmpty()) {
                                if (other.getListaPrecioVenta() != null && !other.getListaPrecioVenta().isEmpty()) {
                                    sales = other.getListaPrecioVenta();
                                }
                            }
                            if (purchases == null || purchases.isEmpty()) {
                                if (other.getPreciosCompra() != null && !other.getPreciosCompra().isEmpty()) {
                                    purchases = other.getPreciosCompra();
                                }
                            }
                            // Every non-master product is collected in finals, which later drives
                            // hiding, code deletion and table removal.
                            finals.add(other);
                            // Agregar código de barras del producto si no está vacío y no es igual al maestro
                            if (other.getCodigoBarras() != null && !other.getCodigoBarras().trim().isEmpty()) {
                                String code = other.getCodigoBarras().trim();
                                if (!code.equalsIgnoreCase(masterBarcode)) {
                                    uniqueAltCodes.add(code);
                                }
                            }
                            // Agregar código alterno del producto si no está vacío y no es igual al maestro
                            if (other.getCodigoAlterno() != null && !other.getCodigoAlterno().trim().isEmpty()) {
                                String code = other.getCodigoAlterno().trim();
                                if (!code.equalsIgnoreCase(masterBarcode)) {
                                    uniqueAltCodes.add(code);
                                }
                            }
                            // Agregar códigos alternativos de la lista
                            if (other.getCodigos() != null) {
                                for (ProductoCodigo productCode : other.getCodigos()) {
                                    if (productCode != null && productCode.getCodigo() != null) {
                                        String code = productCode.getCodigo().trim();
                                        if (!code.isEmpty() && !code.equalsIgnoreCase(masterBarcode)) {
                                            uniqueAltCodes.add(code);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Convertir códigos únicos a lista de ProductoCodigo
                    ArrayList<ProductoCodigo> altCodes = new ArrayList<>();
                    for (String code : uniqueAltCodes) {
                        altCodes.add(new ProductoCodigo(master.getId(), code, 1, false));
                    }

                    // Ocultar productos combinados
                    for (Producto merged : finals) {
                        merged.setVisible(false);
                        merged.setHabilitado(false);
                        if (merged.isOnline() && AppUtils.isInternetAvailable()) {
                            SincronizadorEcommerce.encolarBorrado(merged);
                        }
                        if (merged != null) {
                            removeProducts(Collections.singletonList(merged));
                        }
                    }
                    new Producto().ocultar(finals);
                    // Code rows are rewritten only when no additional register is active: the old
                    // rows of the master and of every merged product are deleted, then the
                    // gathered set is inserted under the master's id.
                    if (!CatalogoClient.isCajaAdicionalActiva()) {
                        ProductoCodigo productCode = new ProductoCodigo();
                        productCode.deleteBy("id_producto", "" + master.getId());
                        for (Producto fin : finals) {
                            productCode.deleteBy("id_producto", "" + fin.getId());
                        }
                        if (!altCodes.isEmpty()) {
                            productCode.insertAll(altCodes);
                        }
                    }
                    // The master is made visible, its clave cleared, its stock, lists and codes
                    // replaced and hasCodigo set from whether any alternate code remains; it is
                    // saved, pushed to both product caches, reloaded into the form and upserted
                    // into the table.
                    master.activarVisible(true);
                    // Limpiar el campo clave del producto maestro
                    master.setClave("");
                    master.setExistencia(stock);
                    // Actualizar el estado de hasCodigo según si hay códigos alternativos
                    master.setHasCodigo(!altCodes.isEmpty());
                    master.setListaPrecioVenta(sales);
                    master.setListaPrecioCompra(purchases);
                    master.setCodigos(altCodes);
                    master.update();
                    app.cache.ProductCache.addAsync(master);
                    ProductCache.replaceInCache(master);
                    if (!imagePath.isEmpty()) {
                        if (!AppUtils.fileExists(AppUtils.imageFolder() + master.getId() + ".png")) {
                            AppUtils.copyFile(imagePath, AppUtils.imageFolder() + master.getId() + ".png");
                        }
                    }
                    resetSelection();
                    listener.clearForm();
                    listener.loadProduct(master);
                    addProduct(master);
                    AppUtils.showInfo("PRODUCTO ASIGNADO", "PRODUCTO COMBINADO EXITOSAMENTE (" + master.getCodigoBarras() + ")", 10);
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR VARIOS PRODUCTOS A COMBINAR", 4);
            }
        });

        JMenuItem brandItem = new JMenuItem(AppStrings.UPDATE_LABEL + " MARCA", AppUtils.loadIcon("marca_25x25.png"));
        // The chosen text is matched against the combo's items by trimmed, case-insensitive
        // description; only products whose current brand description differs are changed and then
        // saved with one bulk call.
        brandItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                BrandComboBox comboBox = new BrandComboBox();
                Object result = OptionDialog.showOption(SwingUtilities.getWindowAncestor(this), "SELECCIONE LA MARCA",
                        "SELECCIÓN DE MARCA", JOptionPane.QUESTION_MESSAGE,
                        AppUtils.loadIcon("marca_50x50.png"), BrandComboBox.fetchAll(),
                        AppStrings.NO_BRAND_LABEL);
                if (result != null) {
                    String txt = result.toString();
                    Marca brandTmp = null;
                    if (txt != null) {
                        final String tmpTxt = txt.trim();
                        for (int i = 0; i < comboBox.getItemCount(); i++) {
                            Marca mk = comboBox.getItemAt(i);
                            if (mk != null && mk.getDescripcion() != null
                                    && mk.getDescripcion().trim().equalsIgnoreCase(tmpTxt)) {
                                brandTmp = mk;
                                break;
                            }
                        }
                    }
                    final Marca brand = brandTmp;
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int row : rows) {
                        Producto selected = getProductAtRow(row);
                        if (selected != null) {
                            if (!selected.getMarca().getDescripcion().equalsIgnoreCase(brand.getDescripcion())) {
                                selected.setMarca(brand);
                                list.add(selected);
                            }
                        }
                    }
                    new Producto().setMarcaMasivo(brand, list);
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem classItem = new JMenuItem(AppStrings.UPDATE_LABEL + " CLASIFICACION", AppUtils.loadIcon("clasificacion_25x25.png"));
        // The chosen name is resolved through findByName and wrapped as a new Classification by
        // its id; products whose classification description already matches are left out of the
        // bulk update.
        classItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ClassificationComboBox combo = new ClassificationComboBox(17);
                Object res = OptionDialog.showOption(SwingUtilities.getWindowAncestor(this), "SELECCIONE LA CLASIFICACIÓN",
                        "SELECCIÓN DE CLASIFICACIÓN", JOptionPane.QUESTION_MESSAGE,
                        AppUtils.loadIcon("clasificacion_50x50.png"), ClassificationComboBox.fetchAll(),
                        AppStrings.NO_CLASSIFICATION_LABEL);
                if (res != null) {
                    Classification cls = new Classification(combo.findByName(res.toString()).getId());
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int row : rows) {
                        Producto product = getProductAtRow(row);
                        if (product != null) {
                            if (!product.getClasificacion().getDescripcion().equalsIgnoreCase(cls.getDescripcion())) {
                                product.setClasificacion(cls);
                                list.add(product);
                            }
                        }
                    }
                    new Producto().setClasificacionMasivo(cls, list);
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem delItem = new JMenuItem(AppStrings.DELETE_LABEL + " PRODUCTO", AppUtils.loadIcon("delete_file_25x25.png"));
        // The confirm dialog's checkbox selects permanent deletion. Products are gathered from
        // highest model index down and handed to DeleteProductsWorker, which does the storage work
        // off the event thread and removes the rows when done.
        delItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ConfirmDialog confirmar = new ConfirmDialog(AppUtils.ownerFrame(this), "Eliminar producto by AutorEjemplo",
                        "¿Está seguro de eliminar (" + rows.length + ") producto(s)? ",
                        AppUtils.loadIcon("delete_file_50x50.png"),
                        "Eliminar definitivamente", false);
                if (confirmar.getResult() == JOptionPane.YES_OPTION) {
                    boolean deleteDefinitive = confirmar.isOptionChecked();
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int descvar = rows.length - 1; descvar >= 0; descvar--) {
                        Producto toRemove = getProductAtRow(rows[descvar]);
                        if (toRemove != null) {
                            list.add(toRemove);
                        }
                    }
                    if (!list.isEmpty()) {
                        new DeleteProductsWorker(AppUtils.ownerFrame(this), list, deleteDefinitive).execute();
                    }
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem shyftPriceItem = new JMenuItem("MOSTRAR PRECIO EN TIENDAS", AppUtils.loadIcon("precio_25x25.png"));
        shyftPriceItem.addActionListener(e -> {
            // The cast requires this panel's root pane to sit directly inside a JFrame; the frame
            // becomes the owner of the worker's wait dialog.
            JFrame ownerFrame = (JFrame) getRootPane().getParent();
            PriceUpdateWorker worker = new PriceUpdateWorker(ownerFrame);
            worker.execute();
        });

        // --- Historial de Inventario ---
        JMenu inventoryHistoryMenu = new JMenu("HISTORIAL/INVENTARIO");
        inventoryHistoryMenu.setIcon(AppUtils.loadIcon("a/historial_25x25.png"));
        // Each entry passes its own label text as the period to the history query, so the labels
        // must be values that listarPorProductoYPeriodo and listByProductAndPeriod understand.
        inventoryHistoryMenu.add(createInventoryHistoryItem(AppStrings.ALL_LABEL));
        inventoryHistoryMenu.add(createInventoryHistoryItem("HOY"));
        inventoryHistoryMenu.add(createInventoryHistoryItem("ESTA SEMANA"));
        inventoryHistoryMenu.add(createInventoryHistoryItem("ESTA QUINCENA"));
        inventoryHistoryMenu.add(createInventoryHistoryItem("ESTE MES"));
        inventoryHistoryMenu.add(createInventoryHistoryItem("ESTE AÑO"));

        // --- Historial de Precios ---
        JMenu priceHistoryMenu = new JMenu("HISTORIAL/PRECIOS");
        priceHistoryMenu.setIcon(AppUtils.loadIcon("precio_venta_25x25.png"));
        priceHistoryMenu.add(createPriceHistoryItem(AppStrings.ALL_LABEL));
        priceHistoryMenu.add(createPriceHistoryItem("HOY"));
        priceHistoryMenu.add(createPriceHistoryItem("ESTA SEMANA"));
        priceHistoryMenu.add(createPriceHistoryItem("ESTA QUINCENA"));
        priceHistoryMenu.add(createPriceHistoryItem("ESTE MES"));
        priceHistoryMenu.add(createPriceHistoryItem("ESTE AÑO"));

        JMenuItem copyBarcodeItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        copyBarcodeItem.addActionListener((ActionEvent e) -> {
            Producto selected = getSelectedProduct();
            if (selected != null && selected.getCodigoBarras() != null) {
                StringSelection selection = new StringSelection(selected.getCodigoBarras());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, null);
                AppUtils.showInfo(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });

        priceItem.setFont(menuFont);
        inventoryItem.setFont(menuFont);
        // Starts disabled; the popup listener enables it only while at least one row is selected.
        inventoryItem.setEnabled(false);
        setSupplierItem.setFont(menuFont);
        kgMenu.setFont(menuFont);
        metroMenu.setFont(menuFont);
        discountMenu.setFont(menuFont);
        notificationMenu.setFont(menuFont);
        printLabelItem.setFont(menuFont);
        combineCodesItem.setFont(menuFont);
        brandItem.setFont(menuFont);
        classItem.setFont(menuFont);
        delItem.setFont(menuFont);
        copyBarcodeItem.setFont(menuFont);
        fixDescriptionItem.setFont(menuFont);
        shyftPriceItem.setFont(menuFont);
        inventoryHistoryMenu.setFont(menuFont);
        priceHistoryMenu.setFont(menuFont);

        // The price item appears in full mode, and in compact mode only when deviceType is 2.
        if (!AppUtils.isCompact) {

            popup.add(priceItem);
        } else {
            if (AppUtils.isCompact && AppUtils.deviceType == 2) {
                popup.add(priceItem);
            }
        }
        popup.add(inventoryItem);
        // --- Menú Acceso Directo ---
        JMenuItem accessEnable = new JMenuItem(AppStrings.ENABLE_LABEL, AppUtils.loadIcon("AccesoDirecto_25x25.png"));
        // Only products not yet flagged for quick access are changed and saved in one bulk call;
        // the disable entry below mirrors this for flagged products.
        accessEnable.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                if (new ConfirmDialog(AppUtils.ownerFrame(this), "ACCESO RÁPIDO by AutorEjemplo", "¿AGREGAR AL ACCESO RÁPIDO?", AppUtils.loadIcon("AccesoDirecto_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int descvar = rows.length - 1; descvar >= 0; descvar--) {
                        Producto item = getProductAtRow(rows[descvar]);
                        if (item != null && !item.isAccesoRapido()) {
                            item.setAccesoRapido(true);
                            list.add(item);
                        }
                    }
                    new Producto().setAccesoRapidoMasivo(true, list);
                    AppUtils.showInfo("ACCESO RÁPIDO", AppStrings.PRODUCTS_LABEL + " AGREGADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem accessDisable = new JMenuItem("DESHABILITAR", AppUtils.loadIcon("_AccesoDirecto_25x25.png"));
        accessDisable.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                if (new ConfirmDialog(AppUtils.ownerFrame(this), "ACCESO RÁPIDO by AutorEjemplo", "¿DESHABILITAR ACCESO RÁPIDO?", AppUtils.loadIcon("_AccesoDirecto_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int descvar = rows.length - 1; descvar >= 0; descvar--) {
                        Producto item = getProductAtRow(rows[descvar]);
                        if (item != null && item.isAccesoRapido()) {
                            item.setAccesoRapido(false);
                            list.add(item);
                        }
                    }
                    new Producto().setAccesoRapidoMasivo(false, list);
                    AppUtils.showInfo("ACCESO RÁPIDO", AppStrings.PRODUCTS_LABEL + " DESHABILITADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenu accessMenu = new JMenu("ACCESO RÁPIDO");
        accessMenu.setIcon(AppUtils.loadIcon("AccesoDirecto_25x25.png"));
        accessMenu.add(accessEnable);
        accessMenu.add(accessDisable);
        accessMenu.setFont(menuFont);
        popup.add(accessMenu);

        // --- Menú Variantes ---
        JMenuItem variantEnable = new JMenuItem(AppStrings.ENABLE_LABEL, AppUtils.loadIcon("varation_25x25.png"));
        // Products that already have a variant first contribute their old detail; old details are
        // deleted before the new ones are inserted, so each product ends up linked only to the
        // chosen variant. Each product is then re-cached and upserted in the table.
        variantEnable.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                VariantComboBox comboBox = new VariantComboBox();
                Object result = OptionDialog.showOption(SwingUtilities.getWindowAncestor(this), "SELECCIONE LA VARIANTE",
                        "SELECCIÓN DE VARIANTE", JOptionPane.QUESTION_MESSAGE,
                        AppUtils.loadIcon("varation_50x50.png"), comboBox.getItems(),
                        AppStrings.NO_CLASSIFICATION_LABEL);
                if (result != null) {
                    Variant variant = comboBox.findByKey(result.toString());

                    ArrayList<Producto> prodlist = new ArrayList<>();
                    ArrayList<VariantDetail> varlist = new ArrayList<>();
                    ArrayList<VariantDetail> varlistOld = new ArrayList<>();

                    for (int descvar = rows.length - 1; descvar >= 0; descvar--) {
                        Producto selected = getProductAtRow(rows[descvar]);
                        if (selected != null) {
                            if (selected.hasVariante()) {
                                VariantDetail oldDetail = new VariantDetail(selected.getIdVariante(), selected.getId());
                                varlistOld.add(oldDetail);
                            }
                            selected.setVariante(true);
                            selected.setIdVariante(variant.getId());
                            prodlist.add(selected);
                            VariantDetail newDetail = new VariantDetail(variant.getId(), selected);
                            varlist.add(newDetail);
                        }
                    }
                    new VariantDetail().deleteAll(varlistOld);
                    new Producto().setVarianteMasivo(prodlist, true, variant.getId());
                    new VariantDetail().insertAll(varlist);
                    for (Producto selected : prodlist) {
                        app.cache.ProductCache.addAsync(selected);
                        addProduct(selected);
                    }
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                            AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenuItem variantDisable = new JMenuItem("DESHABILITAR", AppUtils.loadIcon("r_varation_25x25.png"));
        // Only products that currently have a variant are changed: the flag is cleared in memory,
        // the bulk update is sent with variant id 1 as given, and their old detail rows are
        // deleted.
        variantDisable.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                ConfirmDialog confirm = new ConfirmDialog(AppUtils.ownerFrame(this), "VARIANTES by AutorEjemplo",
                        "¿QUITAR VARIANTE SELECCIONADA?", AppUtils.loadIcon("r_varation_50x50.png"));
                if (confirm.getResult() == JOptionPane.YES_OPTION) {
                    ArrayList<VariantDetail> plist = new ArrayList<>();
                    ArrayList<Producto> list = new ArrayList<>();
                    for (int descvar = rows.length - 1; descvar >= 0; descvar--) {
                        Producto item = getProductAtRow(rows[descvar]);
                        if (item != null && item.hasVariante()) {
                            list.add(item);
                            VariantDetail oldDetail = new VariantDetail(item.getIdVariante(), item.getId());
                            plist.add(oldDetail);
                            item.setVariante(false);
                        }
                    }
                    new Producto().setVarianteMasivo(list, false, 1);
                    new VariantDetail().deleteAll(plist);
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                            AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                    resetSelection();
                }
            } else {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            }
        });

        JMenu variantMenu = new JMenu("VARIANTES");
        variantMenu.setIcon(AppUtils.loadIcon("varation_25x25.png"));
        variantMenu.add(variantEnable);
        variantMenu.add(variantDisable);
        variantMenu.setFont(menuFont);

        // Visibility is set here once and again by the popup listener before every showing, so a
        // changed GIRO takes effect without rebuilding the menu.
        String giroList = AppSetting.GIRO.getValue().toUpperCase();
        boolean giroMatch = giroList.contains("ABARROTES") || giroList.contains("FERRETERIA") || giroList.contains("FRUTAS") || giroList.contains("DULCERIA") || giroList.contains("CARNICERIA");
        kgMenu.setVisible(giroMatch);

        boolean ferreteriaGiro = giroList.contains("FERRETERIA");
        metroMenu.setVisible(ferreteriaGiro);

        // The KG set includes ABARROTES, FERRETERIA, FRUTAS, DULCERIA and CARNICERIA; METRO
        // appears only for FERRETERIA.
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                inventoryItem.setEnabled(productTable.getSelectedRowCount() > 0);
                String giroCurrent = AppSetting.GIRO.getValue().toUpperCase();
                boolean givenMatch = giroCurrent.contains("ABARROTES") || giroCurrent.contains("FERRETERIA") || giroCurrent.contains("FRUTAS") || giroCurrent.contains("DULCERIA") || giroCurrent.contains("CARNICERIA");
                kgMenu.setVisible(givenMatch);
                boolean fetchFerretería = giroCurrent.contains("FERRETERIA");
                metroMenu.setVisible(fetchFerretería);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // Compact mode leaves out discount, variants, supplier, notification, description fixing,
        // label printing and merging, keeping only brand, classification and delete from this
        // block.
        if (!AppUtils.isCompact) {
            popup.add(discountMenu);
            popup.add(variantMenu);
            popup.add(setSupplierItem);
            popup.add(notificationMenu);
            popup.add(fixDescriptionItem);
            popup.addSeparator();
            popup.add(printLabelItem);
            popup.addSeparator();
            popup.add(combineCodesItem);
        }
        popup.addSeparator();
        popup.add(brandItem);
        popup.add(classItem);
        popup.addSeparator();
        popup.add(delItem);
        popup.addSeparator();

        JMenuItem viewStockItem = new JMenuItem("STOCK EN SUCURSALES", AppUtils.loadIcon("open_link_25x25.png"));
        // Opens the branch stock dialog for the lead selected product, owned by this panel's
        // window.
        viewStockItem.addActionListener(e -> {
            if (hasSelection()) {
                Producto selected = getSelectedProduct();
                Window parent = SwingUtilities.getWindowAncestor(this);
                new BranchStockDialog(parent, selected, "PRODUCTOS").setVisible(true);
            }
        });
        viewStockItem.setFont(menuFont);

        if (!AppUtils.isCompact) {
            popup.add(viewStockItem);
            popup.add(shyftPriceItem);
            popup.add(inventoryHistoryMenu);
            popup.add(priceHistoryMenu);
            popup.addSeparator();
        }

        // --- Submenú Imagen ---
        JMenuItem addImageItem = new JMenuItem("SELECCIONAR IMÁGEN", AppUtils.loadIcon("add_img2_25x25.png"));
        // Rows are cloned because the copy thread reads them after the handler returns. The same
        // chosen file goes to every selected product: webp files are converted to png at the
        // product's id, other formats go through saveScaledImage with the product id and 500.
        addImageItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes().clone();
            if (rows.length == 0) {
                AppUtils.showWarning("IMAGENES", "SELECCIONE AL MENOS UN PRODUCTO", 3);
                return;
            }
            JFileChooser fileChooser = new JFileChooser();
            FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("Archivos de imágen", "png", "jpg", "jpeg", "webp");
            fileChooser.setFileFilter(pngFilter);
            int option = fileChooser.showOpenDialog(this);
            boolean cancel = option != JFileChooser.APPROVE_OPTION;
            if (!cancel) {
                imagePath = fileChooser.getSelectedFile().getAbsolutePath();
            }
            if (!cancel) {
                Thread th = new Thread(() -> {
                    try {
                        for (int i = 0; i < rows.length; i++) {
                            Producto selected = getProductAtRow(rows[i]);
                            if (selected != null) {
                                String finalPathTmp = AppUtils.imageFolder() + selected.getId() + ".png";
                                if (AppUtils.getExtension(imagePath).equals("webp")) {
                                    AppUtils.convertToPng(imagePath, finalPathTmp);
                                } else {
                                    AppUtils.saveScaledImage(imagePath, "" + selected.getId(), 500);
                                }
                            }
                        }

                        // resetSelection touches Swing components, so it is queued on the event
                        // thread instead of being called from the copy thread.
                        SwingUtilities.invokeLater(this::resetSelection);

                        AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                                AppStrings.PRODUCTS_LABEL + " IMÁGENES AGREGADAS", 4);
                    } catch (Throwable ex) {
                        Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error al seleccionar imagen", ex);
                    }
                });
                th.setDaemon(true);
                th.start();
            }
        });

        JMenuItem copyImageItem = new JMenuItem("COMPARTIR IMÁGEN", AppUtils.loadIcon("copy_image_25x25.png"));
        // The first selected product that already has a .png becomes the source; it is written as
        // png only to selected products without one, so existing images are kept. Without any
        // source, showNoImages is called, and the info message is still shown afterwards.
        copyImageItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes().clone();
            if (rows.length == 0) {
                AppUtils.showWarning("IMAGENES", "SELECCIONE AL MENOS UN PRODUCTO", 3);
                return;
            }
            Thread th = new Thread(() -> {
                try {
                    // Toma como origen la primera imagen existente entre los seleccionados
                    String sourcePath = "";
                    for (int i = 0; i < rows.length; i++) {
                        Producto selected = getProductAtRow(rows[i]);
                        if (selected != null) {
                            String candidate = AppUtils.imageFolder() + selected.getId() + ".png";
                            if (AppUtils.fileExists(candidate)) {
                                sourcePath = candidate;
                                break;
                            }
                        }
                    }
                    if (!sourcePath.isEmpty()) {
                        for (int i = 0; i < rows.length; i++) {
                            Producto selected = getProductAtRow(rows[i]);
                            if (selected != null) {
                                String target = AppUtils.imageFolder() + selected.getId() + ".png";
                                if (!AppUtils.fileExists(target)) {
                                    try {
                                        BufferedImage img = ImageIO.read(new File(sourcePath));
                                        ImageIO.write(img, "png", new File(target));
                                    } catch (IOException ex) {
                                        Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                    } else {
                        AppUtils.showNoImages();
                    }

                    SwingUtilities.invokeLater(this::resetSelection);
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                            AppStrings.PRODUCTS_LABEL + " IMÁGENES AGREGADAS", 4);
                } catch (Throwable ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error al duplicar imagen", ex);
                }
            });
            th.setDaemon(true);
            th.start();
        });

        JMenuItem downloadImageItem = new JMenuItem("DESCARGAR IMÁGEN (AUTOMÁTICA)", AppUtils.loadIcon("download_25x25.png"));
        // With a single selection an existing image is deleted first, forcing a fresh download;
        // with several, products that already have an image are skipped. successCount counts only
        // products for which ProductCache.loadImage returned true.
        downloadImageItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes().clone();
            if (rows.length == 0) {
                AppUtils.showWarning("IMAGENES", "SELECCIONE AL MENOS UN PRODUCTO", 3);
                return;
            }
            Thread th = new Thread(() -> {
                try {
                    Producto lastRow = null;
                    int successCount = 0;
                    for (int row : rows) {
                        Producto selected = getProductAtRow(row);
                        if (selected != null) {
                            lastRow = selected;
                            String ruta = AppUtils.imageFolder() + selected.getId() + ".png";
                            if (rows.length == 1 && AppUtils.fileExists(ruta)) {
                                AppUtils.deleteFile(ruta);
                            }
                            if (!AppUtils.fileExists(ruta) && ProductCache.loadImage(selected)) {
                                successCount++;
                            }
                        }
                    }
                    // The preview is reloaded for the last processed product, on the event thread,
                    // and only while a row is still selected.
                    if (hasSelection() && lastRow != null) {
                        final Producto finalSelected = lastRow;
                        SwingUtilities.invokeLater(() -> clearImagePreview(finalSelected));
                    }
                    if (successCount > 0) {
                        AppUtils.showInfo("IMAGENES", "Se descargaron " + successCount + " imagen(es) correctamente", 4);
                    } else {
                        AppUtils.showError("IMAGENES", "No se encontraron imágenes en API ni Bing", 4);
                    }
                } catch (Throwable ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error al descargar imagen automática", ex);
                }
            });
            th.setDaemon(true);
            th.start();
        });
        JMenuItem downloadImageApiItem = new JMenuItem("DESCARGAR IMÁGEN (API)", AppUtils.loadIcon("download_25x25.png"));
        downloadImageApiItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length == 0) {
                AppUtils.showWarning("IMAGENES", "SELECCIONE AL MENOS UN PRODUCTO", 3);
                return;
            }
            // Bloquear si ya hay una descarga en curso
            if (!downloadRunning.compareAndSet(false, true)) {
                AppUtils.showWarning("IMAGENES (API)", "YA HAY UNA DESCARGA EN CURSO", 3);
                return;
            }

            // Quitar duplicados por id
            List<Producto> batch = new ArrayList<>();
            Set<Integer> seen = new LinkedHashSet<>();
            for (int row : rows) {
                Producto product = getProductAtRow(row);
                if (product != null && seen.add(product.getId())) {
                    batch.add(product);
                }
            }
            // A single row forces a fresh download by deleting the existing image; the test uses
            // the row count, not the deduplicated batch size.
            final boolean singleSelection = rows.length == 1;

            // The coordinator waits on the workers on its own thread, so the event thread never
            // blocks during the batch.
            Thread coordinator = new Thread(() -> {
                // Hasta 4 hilos que toman productos de un índice compartido
                ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                    Thread th = new Thread(r, "descarga-imagen-api");
                    th.setDaemon(true);
                    return th;
                });
                int successCount = 0;
                try {
                    AtomicInteger cursor = new AtomicInteger();
                    List<Future<Integer>> futures = new ArrayList<>();
                    // Starts min(4, batch size) workers that pull indexes from a shared atomic
                    // cursor until it passes the end. With 10 products, 4 workers share indexes 0
                    // to 9, each stopping at the first index of 10 or more; with 2 products, only
                    // 2 workers start. Each worker has its own ProductApiClient.
                    for (int w = 0; w < Math.min(4, batch.size()); w++) {
                        futures.add(pool.submit(() -> {
                            ProductApiClient localClient = new ProductApiClient();
                            int count = 0;
                            int idx;
                            while ((idx = cursor.getAndIncrement()) < batch.size()) {
                                Producto product = batch.get(idx);
                                try {
                                    String ruta = AppUtils.imageFolder() + product.getId() + ".png";
                                    if (singleSelection && AppUtils.fileExists(ruta)) {
                                        AppUtils.deleteFile(ruta);
                                    }
                                    if (!AppUtils.fileExists(ruta) && localClient.downloadImage(product)) {
                                        count++;
                                    }
                                } catch (Exception ex) {
                                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.WARNING, "Error al descargar imagen del producto " + product.getId(), ex);
                                }
                            }
                            return count;
                        }));
                    }
                    // f.get waits for each worker and the sum is the number of images downloaded;
                    // an interruption or ExecutionException returns early, but the finally block
                    // still shuts the pool down and queues the flag reset.
                    for (Future<Integer> f : futures) {
                        successCount += f.get();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.WARNING, "Descarga interrumpida", ex);
                    return;
                } catch (ExecutionException ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error al descargar imágenes", ex);
                    return;
                } finally {
                    pool.shutdown();
                    final int total = successCount;
                    // Notificaciones en el EDT
                    SwingUtilities.invokeLater(() -> {
                        downloadRunning.set(false);
                        Producto current = getSelectedProduct();
                        if (current != null) {
                            clearImagePreview(current);
                        }
                        if (total > 0) {
                            AppUtils.showInfo("IMAGENES (API)", "Se descargaron " + total + " imagen(es) desde la API", 4);
                        } else {
                            AppUtils.showError("IMAGENES (API)", "No se encontraron imágenes en la API para el código de barras", 4);
                        }
                    });
                }
            }, "coordinador-imagenes-api");
            coordinator.setDaemon(true);
            coordinator.start();
        });
        JMenuItem downloadImageInternetItem = new JMenuItem("DESCARGAR IMÁGEN (INTERNET)", AppUtils.loadIcon("search_25x25.png"
        ));
        // Same flow as the automatic download, including the forced refresh for a single row, but
        // each image comes from BingImageDownloader.downloadFor.
        downloadImageInternetItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes().clone();
            if (rows.length == 0) {
                AppUtils.showWarning("IMAGENES", "SELECCIONE AL MENOS UN PRODUCTO", 3);
                return;
            }
            Thread th = new Thread(() -> {
                try {
                    Producto lastRow = null;
                    int successCount = 0;
                    for (int row : rows) {
                        Producto selected = getProductAtRow(row);
                        if (selected != null) {
                            lastRow = selected;
                            String ruta = AppUtils.imageFolder() + selected.getId() + ".png";
                            if (rows.length == 1 && AppUtils.fileExists(ruta)) {
                                AppUtils.deleteFile(ruta);
                            }
                            if (!AppUtils.fileExists(ruta) && BingImageDownloader.downloadFor(selected)) {
                                successCount++;
                            }
                        }
                    }
                    if (hasSelection() && lastRow != null) {
                        final Producto finalSelected = lastRow;
                        SwingUtilities.invokeLater(() -> clearImagePreview(finalSelected));
                    }
                    if (successCount > 0) {
                        AppUtils.showInfo("IMAGENES (BING)", "Se descargaron " + successCount + " imagen(es) desde Bing", 4);
                    } else {
                        AppUtils.showError("IMAGENES (BING)", "No se encontraron imágenes en Bing para la descripción", 4);
                    }
                } catch (Throwable ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error al descargar imagen desde Bing", ex);
                }
            });
            th.setDaemon(true);
            th.start();
        });

        JMenuItem deleteImageItem = new JMenuItem(AppStrings.DELETE_LABEL + " IMÁGEN", AppUtils.loadIcon("delete_25x25.png"));
        // Deletes only each product's .png file; hasImage also looks for .jpg and .jpeg, which
        // this leaves in place. The selection is cleared afterwards.
        deleteImageItem.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            for (int i = 0; i < rows.length; i++) {
                Producto selected = getProductAtRow(rows[i]);
                if (selected != null) {
                    AppUtils.deleteFile(AppUtils.imageFolder() + selected.getId() + ".png");
                }
            }
            productTable.getSelectionModel().clearSelection();
        });

        JMenu imagePanel = new JMenu("IMÁGEN");
        imagePanel.setIcon(AppUtils.loadIcon("add_img2_25x25.png"));
        imagePanel.add(addImageItem);
        if (!AppUtils.isCompact) {
            imagePanel.add(copyImageItem);
            imagePanel.add(downloadImageItem);
            imagePanel.add(downloadImageApiItem);
            imagePanel.add(downloadImageInternetItem);
        }
        imagePanel.add(deleteImageItem);
        imagePanel.setFont(menuFont);

        popup.add(imagePanel);
        popup.addSeparator();
        popup.add(copyBarcodeItem);

        // setComponentPopupMenu lets the table show the menu on the platform's popup trigger
        // without a mouse listener.
        productTable.setComponentPopupMenu(popup);

        // Buttons, the checkbox and filterCombo share actionPerformed, which tells them apart by
        // event source; priceToggle uses itemStateChanged.
        onlineButton.addActionListener(this);
        viewButton.addActionListener(this);
        deleteOnlineButton.addActionListener(this);
        syncButton.addActionListener(this);
        imageButton.addActionListener(this);
        refreshButton.addActionListener(this);
        stockStateButton.addActionListener(this);
        replaceButton.addActionListener(this);
        universalSearchBox.addActionListener(this);
        filterCombo.addActionListener(this);
        priceToggle.addItemListener(this);

    }

    /**
     * Rebuilds the whole filter from the current control values on every call. Each active
     * criterion adds one RowFilter, andFilter requires all of them, and an empty list lets every
     * row through. The final locals freeze the values of this call, so later edits take effect
     * only on the next call.
     */
    private void applyFilters() {
        float priceValue = AppUtils.parseNumber(priceField.getText());

        int selectedId = 0;
        if (quantityField != null && quantityField.getSelected() != null) {
            selectedId = quantityField.getSelected().getId();
        }

        String searchText = searchField.getText();
        final int filterIndex = filterCombo.getSelectedIndex();
        final int priceFilterIndex = priceFilterCombo.getSelectedIndex();
        final int classificationId = selectedId;
        final int stockState = stockStateIndex;

        // The capacity is an estimate of two plus one per active criterion; universal search may
        // add more word filters and the list grows as needed.
        List<RowFilter<Object, Object>> filters = new ArrayList<>(2
                + ((filterIndex > 0) ? 1 : 0)
                + ((priceFilterIndex > 0 && priceValue > 0.0F) ? 1 : 0)
                + ((classificationId > 0) ? 1 : 0)
                + ((stockState > 0) ? 1 : 0)
        );

        // Filtro de búsqueda de texto (universal o normal)
        if (searchText != null && !searchText.trim().isEmpty()) {
            // With universal search, "coca 600" becomes two filters and a row must contain both
            // words, possibly in different columns; in normal mode the whole trimmed text must
            // appear as one substring of the description.
            if (universalSearchBox.isSelected()) {
                // Búsqueda universal: cada palabra debe coincidir (AND lógico)
                String[] words = searchText.trim().split("\\s+");
                for (String s : words) {
                    if (!s.isEmpty()) {
                        filters.add(buildUniversalRowFilter(s));
                    }
                }
            } else {
                // Búsqueda normal (solo descripción)
                filters.add(buildLocalRowFilter(searchText.trim()));
            }
        }

        // Filtro de opción predefinida
        if (filterIndex > 0) {
            filters.add(new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    // The entry identifier is the model row index, which is the index
                    // getProductAtRow expects.
                    Producto product = getProductAtRow((Integer) entry.getIdentifier());
                    return product != null && matchesFilterOption(filterIndex, product);
                }
            });
        }
        if (stockState > 0) {
            filters.add(new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    Producto product = getProductAtRow((Integer) entry.getIdentifier());
                    if (product == null) {
                        return false;
                    }
                    // State 1 keeps stock above zero, 2 keeps stock at or below the product's
                    // minimum, 3 keeps zero or negative stock; with a minimum of zero or more,
                    // state 2 also shows out-of-stock products.
                    switch (stockState) {
                        case 1:
                            return product.getExistencia() > 0.0F;
                        case 2:
                            return product.getExistencia() <= product.getExistenciaMinima();
                        case 3:
                            return product.getExistencia() <= 0.0F;
                        default:
                            return true;
                    }
                }
            });
        }
        // Skipped when the amount is zero or less, so choosing a criterion has no effect until a
        // positive amount is entered.
        if (priceFilterIndex > 0 && priceValue > 0.0F) {
            final float amount = priceValue;
            filters.add(new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    Producto product = getProductAtRow((Integer) entry.getIdentifier());
                    return product != null && matchesPriceFilter(priceFilterIndex, product, amount);
                }
            });
        }
        if (classificationId > 0) {
            filters.add(new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    Producto product = getProductAtRow((Integer) entry.getIdentifier());
                    return product != null && product.getClasificacion() != null
                            && product.getClasificacion().getId() == classificationId;
                }
            });
        }

        RowFilter<Object, Object> filter = RowFilter.andFilter(filters);
        ProductTableModel model = (ProductTableModel) productTable.getModel();
        TableRowSorter<ProductTableModel> sorter = (TableRowSorter<ProductTableModel>) productTable.getRowSorter();
        // An existing sorter is reused so its sort keys survive re-filtering; a new one is created
        // only when the table has none.
        if (sorter == null) {
            sorter = new TableRowSorter<>(model);
            productTable.setRowSorter(sorter);
        }
        sorter.setRowFilter(filter);
        // updateSummary runs after the filter is set, so the labels count the newly visible rows.
        updateSummary();

    }

    /**
     * Construye un RowFilter que busca el texto en la descripción, sin usar regex.
     */
    private RowFilter<Object, Object> buildLocalRowFilter(final String raw) {
        // Column 3 holds the description.
        final int DESC_COL = 3;
        // Blank text yields a pass-all filter instead of matching every description against an
        // empty string.
        if (raw == null || raw.trim().isEmpty()) {
            return new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    return true;
                }
            };
        }

        // The filter text is normalized and lower-cased once; each description goes through the
        // same steps per row, so both sides compare in one form. Rows with null or blank
        // descriptions never match.
        final String normalizedFilterText = AppUtils.normalize(raw).toLowerCase().trim();
        return new RowFilter<Object, Object>() {
            @Override
            public boolean include(Entry<? extends Object, ? extends Object> entry) {
                Object val = entry.getValue(DESC_COL);
                if (val == null) {
                    return false;
                }
                String desc = val.toString();
                if (desc.trim().isEmpty()) {
                    return false;
                }
                String normalizedDesc = AppUtils.normalize(desc).toLowerCase();
                return normalizedDesc.contains(normalizedFilterText);
            }
        };
    }

    /**
     * Construye un RowFilter que busca una palabra en las columnas de la tabla y
     * en la marca, clasificación y códigos del producto.
     */
    private RowFilter<Object, Object> buildUniversalRowFilter(final String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<? extends Object, ? extends Object> entry) {
                    return true;
                }
            };
        }

        final String normalizedWord = AppUtils.normalize(raw).toLowerCase().trim();
        return new RowFilter<Object, Object>() {
            @Override
            public boolean include(Entry<? extends Object, ? extends Object> entry) {
                // Checks every table column's text first, then the alternate code, brand,
                // classification and code list, which are not table columns; the first hit ends
                // the test.
                for (int col = 0; col < entry.getValueCount(); col++) {
                    Object val = entry.getValue(col);
                    if (val != null && AppUtils.normalize(val.toString()).toLowerCase().contains(normalizedWord)) {
                        return true;
                    }
                }
                Producto product = getProductAtRow((Integer) entry.getIdentifier());
                if (product == null) {
                    return false;
                }
                if (containsWord(product.getCodigoAlterno())) {
                    return true;
                }
                if (product.getMarca() != null && containsWord(product.getMarca().getDescripcion())) {
                    return true;
                }
                if (product.getClasificacion() != null && containsWord(product.getClasificacion().getDescripcion())) {
                    return true;
                }
                if (product.getCodigos() != null) {
                    for (ProductoCodigo code : product.getCodigos()) {
                        if (code != null && containsWord(code.getCodigo())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Null text never matches, so products without a brand or classification description
            // simply fall through to the next check.
            private boolean containsWord(String text) {
                return text != null && AppUtils.normalize(text).toLowerCase().contains(normalizedWord);
            }
        };
    }

    /**
     * True when any purchase price entry names the given supplier id; the purchase list must not
     * be null.
     */
    private static boolean hasSupplier(int filterValue, Producto product) {
        ArrayList<PrecioCompra> purchases = product.getPreciosCompra();
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getIdProveedor() == filterValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evalúa el filtro de precio/fecha/utilidad/inversión elegido en priceFilterCombo.
     */
    final boolean matchesPriceFilter(int opt, Producto p, float amount) {
        // [1] precio de venta igual
        if (opt == 1) {
            ArrayList<ProductoPresentacion> presentations = p.getListaPrecioVenta();
            for (int i = 0; i < presentations.size(); i++) {
                if (presentations.get(i).getPrecioVenta() == amount) return true;
            }
        }
        // [2] precio de venta mayor
        if (opt == 2) {
            ArrayList<ProductoPresentacion> presentations = p.getListaPrecioVenta();
            for (int i = 0; i < presentations.size(); i++) {
                if (presentations.get(i).getPrecioVenta() > amount) return true;
            }
        }
        // [3] precio de venta menor
        if (opt == 3) {
            ArrayList<ProductoPresentacion> presentations = p.getListaPrecioVenta();
            for (int i = 0; i < presentations.size(); i++) {
                if (presentations.get(i).getPrecioVenta() < amount) return true;
            }
        }
        // [4] precio de compra igual
        if (opt == 4) {
            // Options 4 to 6 check each purchase price entry and then the product's own purchase
            // price, matching when either satisfies the comparison.
            ArrayList<PrecioCompra> purchases = p.getPreciosCompra();
            if (purchases != null && !purchases.isEmpty()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPrecio() == amount) return true;
                }
            }
            if (p.getPrecioCompra() == amount) return true;
            return false;
        }
        // [5] precio de compra mayor
        if (opt == 5) {
            ArrayList<PrecioCompra> purchases = p.getPreciosCompra();
            if (purchases != null && !purchases.isEmpty()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPrecio() > amount) return true;
                }
            }
            if (p.getPrecioCompra() > amount) return true;
            return false;
        }
        // [6] precio de compra menor
        if (opt == 6) {
            ArrayList<PrecioCompra> purchases = p.getPreciosCompra();
            if (purchases != null && !purchases.isEmpty()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPrecio() < amount) return true;
                }
            }
            if (p.getPrecioCompra() < amount) return true;
            return false;
        }
        // [7] días desde la última venta
        if (opt == 7) return isOlderThanDays(p.getFechaVenta(), (int) amount);
        // [8] días desde la última compra
        if (opt == 8) return isOlderThanDays(p.getFechaCompra(), (int) amount);
        // [9] % utilidad igual al valor especificado
        if (opt == 9) {
            // Treats the utility as a fraction, as options 10 and 11 do, and accepts three
            // tolerances: percent rounded to two decimals within 0.5, fraction rounded to
            // hundredths within 0.01, or raw within 0.005. A utility of 0.3456 gives 34.56 and
            // 0.35, so 35 matches by the first test and 0.35 by the second.
            float val = amount;
            Producto product = p;
            if (product == null) return false;
            ArrayList<ProductoPresentacion> prodVenta = product.getListaPrecioVenta();
            if (prodVenta == null || prodVenta.isEmpty()) return false;
            for (int i = 0; i < prodVenta.size(); i++) {
                float utilidad = ProductCache.calculateProductUtility(product, prodVenta.get(i));
                float utilidadEntera = (float) (Math.round(utilidad * 10000.0) / 100.0); // 2 decimales de porcentaje
                float utilidadStandard = (float) (Math.round(utilidad * 100.0) / 100.0);
                if (Math.abs(utilidadEntera  - val) < 0.5f
                        || Math.abs(utilidadStandard - val) < 0.01f
                        || Math.abs(utilidad - val) < 0.005f) {
                    return true;
                }
            }
            return false;
        }
        // [10] % utilidad mayor al valor especificado
        if (opt == 10) {
            float val = amount;
            Producto product = p;
            if (product == null) return false;
            ArrayList<ProductoPresentacion> prodVenta = product.getListaPrecioVenta();
            if (prodVenta == null || prodVenta.isEmpty()) return false;
            // Amounts above 1 are read as percents and amounts at or below 1 as fractions: 30
            // becomes 0.30, 0.3 stays 0.3, and 1 means 100%. Any presentation at or above the
            // minimum matches.
            float minUtilidad = val > 1.0f ? val / 100f : val; // fracción (p.ej., 0.5 para 50%)
            for (int i = 0; i < prodVenta.size(); i++) {
                float utilidad = ProductCache.calculateProductUtility(product, prodVenta.get(i));
                if (utilidad >= minUtilidad) {
                    return true;
                }
            }
            return false;
        }
        // [11] % utilidad menor al valor especificado
        if (opt == 11) {
            double val = amount;
            Producto product = p;
            if (product == null) return false;
            // applyFilters passes only positive amounts, so this branch is reached only for tiny
            // positive amounts, which are treated as asking for products without margin.
            if (val <= 0.0001) return hasNoMargin(product);

            float maxUtilidad = (float) (val > 1.0 ? val / 100.0 : val); // fracción (p.ej., 0.5 para 50%)
            ArrayList<ProductoPresentacion> presentations = product.getListaPrecioVenta();
            // Products with no sale presentations match this option, since they have no utility
            // above the limit.
            if (presentations == null || presentations.isEmpty()) return true;

            for (int i = 0; i < presentations.size(); i++) {
                float utilidad = ProductCache.calculateProductUtility(product, presentations.get(i));
                if (utilidad <= maxUtilidad) return true;
            }
            return false;
        }
        // [12] inversión (precio de compra × existencia) mayor al valor
        if (opt == 12) {
            // Uses the single purchase price times stock; negative stock gives a negative
            // investment, which never exceeds the positive amount required by applyFilters.
            double inversion = p.getPrecioCompra() * p.getExistencia();
            if (inversion > amount) return true;
            return false;
        }
        return false;
    }

    /**
     * Indica si la fecha (yyyy-MM-dd al inicio del texto) tiene al menos los días indicados.
     */
    private static boolean isOlderThanDays(String dateText, int days) {
        // Accepts text that starts with yyyy-MM-dd, with or without a time after a space. Null,
        // blank or unparsable text returns false, so products never sold or bought never match
        // options 7 and 8. A date 45 days back with amount 30 gives 45 >= 30, true; a future date
        // gives negative days and false.
        if (dateText == null || dateText.trim().isEmpty()) return false;
        String clean = dateText.trim();
        if (clean.contains(" ")) clean = clean.split(" ")[0];
        if (clean.length() >= 10) {
            clean = clean.substring(0, 10);
        }
        try {
            LocalDate fecha = LocalDate.parse(clean);
            long dias = ChronoUnit.DAYS.between(fecha, LocalDate.now());
            return dias >= days;
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    /**
     * Evalúa la opción predefinida de filterCombo para un producto.
     */
    private boolean matchesFilterOption(int filterIndex, Producto product) {
        // An out-of-range index yields an empty option, which falls to the default case and
        // excludes the row.
        String option = filterIndex >= 0 && filterIndex < filterCombo.getItemCount() ? filterCombo.getItemAt(filterIndex) : "";
        if (option == null) {
            return false;
        }
        switch (option.toUpperCase().trim()) {
            case "CON EXISTENCIA":
                return product.getExistencia() > 0.0F;
            case "AGOTADOS":
                return product.getExistencia() <= 0.0F;
            case "EXISTENCIA MINIMA":
            // Both accented and unaccented spellings are accepted, so the match holds whichever
            // spelling the combo item uses.
            case "EXISTENCIA MÍNIMA":
                return product.getExistencia() <= product.getExistenciaMinima();
            case "PAQUETES":
                return product.isPaquete();
            case "ACCESO RÁPIDO":
            case "ACCESO RAPIDO":
                return product.isAccesoRapido();
            case "A GRANEL":
                return product.isGranel();
            case "ONLINE":
                return product.isOnline();
            case "SERVICIOS":
                return product.isServicio();
            case "DESCUENTOS":
                return product.hasDescuento();
            case "VARIANTES":
                return product.hasVariante();
            case "SIN VARIANTES":
                return !product.hasVariante();
            // Only checks that a sale date exists, without parsing it.
            case "VENDIDOS":
                return product.getFechaVenta() != null && !product.getFechaVenta().isEmpty();
            case "VENDIDOS HOY":
                return isDateWithinPeriod(product.getFechaVenta(), 0);
            case "VENDIDOS AYER":
                return isDateWithinPeriod(product.getFechaVenta(), 1);
            case "VENDIDOS ESTA SEMANA":
                return isDateWithinPeriod(product.getFechaVenta(), 2);
            case "VENDIDOS ESTE MES":
                return isDateWithinPeriod(product.getFechaVenta(), 3);
            case "VENDIDOS ESTE AÑO":
                return isDateWithinPeriod(product.getFechaVenta(), 4);
            case "SIN VENTAS":
                return !(product.getFechaVenta() != null && !product.getFechaVenta().isEmpty());
            case "SIN VENTAS EN 1 AÑO":
                // These options require a sale date older than N years, so products that were
                // never sold fall only under SIN VENTAS.
                return product.getFechaVenta() != null && !product.getFechaVenta().isEmpty() && isOlderThanYears(product.getFechaVenta(), 1);
            case "SIN VENTAS EN 2 AÑOS":
                return product.getFechaVenta() != null && !product.getFechaVenta().isEmpty() && isOlderThanYears(product.getFechaVenta(), 2);
            case "SIN VENTAS EN 3 AÑOS":
                return product.getFechaVenta() != null && !product.getFechaVenta().isEmpty() && isOlderThanYears(product.getFechaVenta(), 3);
            case "SIN VENTAS EN 4 AÑOS":
                return product.getFechaVenta() != null && !product.getFechaVenta().isEmpty() && isOlderThanYears(product.getFechaVenta(), 4);
            case "COMPRADOS":
                return product.getFechaCompra() != null && !product.getFechaCompra().isEmpty();
            case "COMPRADOS HOY":
                return isDateWithinPeriod(product.getFechaCompra(), 0);
            case "COMPRADOS AYER":
                return isDateWithinPeriod(product.getFechaCompra(), 1);
            case "COMPRADOS ESTA SEMANA":
                return isDateWithinPeriod(product.getFechaCompra(), 2);
            case "COMPRADOS ESTE MES":
                return isDateWithinPeriod(product.getFechaCompra(), 3);
            case "COMPRADOS ESTE AÑO":
                return isDateWithinPeriod(product.getFechaCompra(), 4);
            case "SIN COMPRAS":
                return !(product.getFechaCompra() != null && !product.getFechaCompra().isEmpty());
            case "SIN COMPRAS EN 1 AÑO":
                return product.getFechaCompra() != null && !product.getFechaCompra().isEmpty() && isOlderThanYears(product.getFechaCompra(), 1);
            case "SIN COMPRAS EN 2 AÑOS":
                return product.getFechaCompra() != null && !product.getFechaCompra().isEmpty() && isOlderThanYears(product.getFechaCompra(), 2);
            case "SIN COMPRAS EN 3 AÑOS":
                return product.getFechaCompra() != null && !product.getFechaCompra().isEmpty() && isOlderThanYears(product.getFechaCompra(), 3);
            case "SIN COMPRAS EN 4 AÑOS":
                return product.getFechaCompra() != null && !product.getFechaCompra().isEmpty() && isOlderThanYears(product.getFechaCompra(), 4);
            case "UTILIDAD SUPERIOR AL 50%":
                return hasMarginAtLeast(product, 0.5);
            case "UTILIDAD SUPERIOR AL 100%":
                return hasMarginAtLeast(product, 1.0);
            case "SIN UTILIDAD 0%":
                return hasNoMargin(product);
            case "CÓDIGO DE BARRAS INVÁLIDO":
            case "CODIGO DE BARRAS INVALIDO":
                return !GtinValidator.isValidCode(product.getCodigoBarras());
            case "CODIGOS ASIGNADOS":
            case "CÓDIGOS ASIGNADOS":
                // Counts as having codes when the product's flag says so or its code list is
                // non-empty.
                return product.hasCodigos() || (product.getCodigos() != null && !product.getCodigos().isEmpty());
            case "SIN IMÁGEN":
            case "SIN IMAGEN":
                return !hasImage(product);
            case "CON IMÁGEN":
            case "CON IMAGEN":
                return hasImage(product);
            case "PUNTOS":
                return product.getPuntos() > 0.0F;
            case "PESO":
                return product.getPeso() > 0.0F;
            case "NOTIFICAR POR EMAIL":
                return product.isNotificar();
            case "VARIOS PRECIOS":
                // More than one sale presentation; the list must not be null for these two
                // options.
                return product.getListaPrecioVenta().size() > 1;
            case "SIN PRECIOS":
                return product.getListaPrecioVenta().isEmpty();
            case "LOTE/CADUCIDAD":
                return product.hasLote();
            case "RETORNABLES":
                return product.isRetornable();
            case "CADUCADOS":
                // Lot options first require hasLote, then check the lot dates against windows of
                // 0, 7, 14 and 21 days.
                return product.hasLote() && hasExpiringLot(product.getLotes(), 0);
            case "CADUCA EN MENOS DE 1 SEMANA":
                return product.hasLote() && hasExpiringLot(product.getLotes(), 7);
            case "CADUCA EN MENOS DE 2 SEMANAS":
                return product.hasLote() && hasExpiringLot(product.getLotes(), 14);
            case "CADUCA EN MENOS DE 3 SEMANAS":
                return product.hasLote() && hasExpiringLot(product.getLotes(), 21);
            case "RECETA":
                return product.requiereReceta();
            case "AGREGADOS HOY":
                return isDateWithinPeriod(product.getFechaAlta(), 0);
            case "AGREGADOS AYER":
                return isDateWithinPeriod(product.getFechaAlta(), 1);
            case "AGREGADOS ESTA SEMANA":
                return isDateWithinPeriod(product.getFechaAlta(), 2);
            case "AGREGADOS ESTE MES":
                return isDateWithinPeriod(product.getFechaAlta(), 3);
            case "AGREGADOS ESTE AÑO":
                return isDateWithinPeriod(product.getFechaAlta(), 4);
            default:
                return false;
        }
    }

    /**
     * Convierte la parte yyyy-MM-dd del texto a LocalDate; null si no es válida.
     */
    private static LocalDate parseDate(String dateText) {
        // Same trimming as isOlderThanDays: the part before a space, cut to ten characters, parsed
        // as an ISO date; anything unparsable yields null.
        if (dateText == null || dateText.trim().isEmpty()) return null;
        String clean = dateText.trim();
        if (clean.contains(" ")) clean = clean.split(" ")[0];
        if (clean.length() >= 10) {
            clean = clean.substring(0, 10);
        }
        try {
            return LocalDate.parse(clean);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Comprueba si la fecha pertenece al periodo indicado:
     * 0 = hoy, 1 = ayer, 2 = esta semana, 3 = este mes, 4 = este año.
     * Las fechas futuras no cuentan.
     */
    private boolean isDateWithinPeriod(String dateText, int period) {
        // Future dates never count. The week starts on Monday, so on a Wednesday dates from Monday
        // through today match; month and year compare calendar fields, not rolling windows.
        LocalDate fecha = parseDate(dateText);
        if (fecha == null) return false;

        LocalDate hoy = LocalDate.now();
        if (fecha.isAfter(hoy)) return false;

        switch (period) {
            case 0: return fecha.equals(hoy);
            case 1: return fecha.equals(hoy.minusDays(1));
            case 2: {
                if (!fecha.isBefore(hoy.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) && !fecha.isAfter(hoy)) return true;
                return false;
            }
            case 3: return fecha.getYear() == hoy.getYear() && fecha.getMonthValue() == hoy.getMonthValue();
            case 4: return fecha.getYear() == hoy.getYear();
        }
        return false;
    }

    /**
     * Indica si la fecha es anterior a hoy menos los años indicados.
     */
    private boolean isOlderThanYears(String dateText, int years) {
        // Strictly before today minus the years, so a date exactly one year ago is not older than
        // one year.
        LocalDate fecha = parseDate(dateText);
        if (fecha == null) return false;
        return fecha.isBefore(LocalDate.now().minusYears(years));
    }

    // Actualiza las etiquetas de totales con las filas visibles
    private void updateSummary() {

        // Counts visible rows and sums their positive stock from column 4; values in that column
        // must parse as floats. Negative stock is ignored, so 5, -2 and 3 give 8, and the label
        // truncates to an int, so 7.9 shows as 7.
        float cantidad = 0f;

        for (int row = 0; row < productTable.getRowCount(); row++) {
            float exis = Float.parseFloat(productTable.getValueAt(row, 4).toString());

            if (exis > 0) {
                cantidad += exis;
            }
        }

        countLabel.setText(AppStrings.PRODUCTS_LABEL + " : " + AppUtils.formatQuantity(productTable.getRowCount()));
        stockLabel.setText("EXISTENCIA : " + AppUtils.formatQuantity((int) cantidad));
        investmentLabel.setText("INVERSIÓN : " + AppUtils.formatCurrency(calculateInvestment()));
    }

    public final void addProduct(Producto product) {
        // Passes one product to upsertProducts without re-filtering or refreshing totals, unlike
        // addProducts.
        productTableModel.upsertProducts(Collections.singletonList(product));

    }

    public final void updateProduct(Producto product) {
        if (product != null) {
            productTableModel.upsertProducts(Collections.singletonList(product));
        }

    }

    /**
     * Replaces the model's contents and recomputes the labels; the filters are not re-run here.
     */
    public final void setProducts(ArrayList<Producto> productos) {
        this.productTableModel.replaceProducts(productos);

        refreshTotals();

    }

    /**
     * The product count comes from countProducts, which counts every product in the model, while
     * stock and investment come from visible rows; updateSummary counts visible rows instead, so
     * the count label reflects whichever ran last.
     */
    public final void refreshTotals() {
        calculateInvestment();
        countProducts();

        countLabel.setText(buildSummaryTexts()[0]);
        stockLabel.setText(buildSummaryTexts()[1]);
        investmentLabel.setText(buildSummaryTexts()[2]);

    }

    /**
     * Obtiene el producto seleccionado actualmente en la tabla con validación
     */
    public final Producto getSelectedProduct() {
        // Uses the lead selected view row; returns null with no selection. If the model lookup
        // fails, the value in column 0 is tried as a barcode.
        int row = productTable.getSelectedRow();
        if (row < 0 || row >= productTable.getRowCount()) {
            return null;
        }

        Producto p = getProductAtRow(productTable.convertRowIndexToModel(row));
        if (p != null) {
            return p;
        }

        Object value = productTable.getValueAt(row, 0);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return null;
        }

        String barcode = (String) value;
        return productTableModel.findProduct(barcode);
    }

    /**
     * Takes a model index, not a view index. Out-of-range indexes return null, and any exception
     * from the model is swallowed before the column 0 barcode fallback is tried.
     */
    public final Producto getProductAtRow(int modelRow) {
        if (productTableModel == null || modelRow < 0 || modelRow >= productTableModel.getRowCount()) {
            return null;
        }

        try {
            Producto p = productTableModel.getProduct(modelRow);
            if (p != null) {
                return p;
            }
        } catch (Exception ignored) {
        }

        try {
            Object value = productTable.getModel().getValueAt(modelRow, 0);
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                return null;
            }
            String barcode = (String) value;
            return productTableModel.findProduct(barcode);
        } catch (Exception ex) {
            return null;
        }
    }

    /* =========================
       Imagen y UI derivada
       ========================= */
    private void updateImagePreview(Producto prod) {
        // Without a matching price list the caption falls back to "PIEZA" and a price of 1.0.
        if (prod == null) {
            return;
        }
        float price = 1.0F;
        String measurement = "PIEZA";

        if (priceToggle.isSelected()) {
            if (prod.getListaPrecioVenta() != null && !prod.getListaPrecioVenta().isEmpty()) {
                price = prod.getListaPrecioVenta().get(0).getPrecioVenta();
                measurement = prod.getListaPrecioVenta().get(0).getTipo();
            }
        } else {
            if (prod.getPreciosCompra() != null && !prod.getPreciosCompra().isEmpty()) {
                price = prod.getPreciosCompra().get(0).getPrecio();
                measurement = prod.getPreciosCompra().get(0).getTipo();
            }
        }

        imagePreview.loadImage(prod, 150, measurement + "/" + AppUtils.formatCurrency(price));
    }

    // Verifica si hay selección en la tabla
    public final boolean hasSelection() {
        // Both the selected row and the selection model are checked before any caller reads a
        // product.
        return productTable.getSelectedRow() >= 0
                && !productTable.getSelectionModel().isSelectionEmpty();
    }

    /**
     * Calcula la inversión total de las filas visibles con existencia positiva.
     * @return inversión total
     */
    private float calculateInvestment() {
        // Sums stock times cost from columns 4 and 5 over visible rows with positive stock: rows
        // (4, 2.50) and (-1, 10) give 10.00.
        float inversion = 0f;
        for (int row = 0; row < productTable.getRowCount(); row++) {
            float existencia = Float.parseFloat(productTable.getValueAt(row, 4).toString());
            float compra = Float.parseFloat(productTable.getValueAt(row, 5).toString());
            if (existencia > 0f) {
                inversion += existencia * compra;
            }
        }
        return inversion;
    }
    private float calculateStock() {
        float cantidad = 0f;
        for (int row = 0; row < productTable.getRowCount(); row++) {
            float exis = Float.parseFloat(productTable.getValueAt(row, 4).toString());
            if (exis > 0) {
                cantidad += exis;
            }
        }
        return cantidad;
    }
    private int countProducts() {
        // Counts every product held by the model, filtered or not.
        return productTableModel.products.size();
    }
    private String[] buildSummaryTexts() {
        String[] text = new String[3];
        text[0] = AppStrings.PRODUCTS_LABEL + " : " + AppUtils.formatQuantity(countProducts());
        text[1] = "EXISTENCIA : " + AppUtils.formatQuantity((int) calculateStock());
        text[2] = "INVERSIÓN : " + AppUtils.formatCurrency(calculateInvestment());
        return text;
    }

    public final ArrayList<Producto> getTableProducts() {
        return productTableModel.getProducts();
    }

    public final void addSingleProduct(Producto p) {
        if (p != null) {
            addProducts(Collections.singletonList(p));
        }
    }

    /**
     * Order matters: upsert, update labels, re-run the filters so the new rows are tested, then
     * select the product if exactly one was added. If the filters hide it, no row is selected.
     */
    public final void addProducts(Collection<Producto> newProducts) {
        if (newProducts == null || newProducts.isEmpty()) {
            return;
        }
        productTableModel.upsertProducts(newProducts);
        updateSummary();
        refreshTotals();
        applyFilters();
        if (newProducts.size() == 1) {
            Producto p = newProducts.iterator().next();
            if (p != null) {
                selectProductRow(p);
            }
        }
    }

    /**
     * Selects the first visible row whose product has the same id or the same barcode ignoring
     * case, then scrolls it into view.
     */
    private void selectProductRow(Producto p) {
        if (p == null) {
            return;
        }
        for (int viewRow = 0; viewRow < productTable.getRowCount(); viewRow++) {
            int modelRow = productTable.convertRowIndexToModel(viewRow);
            Producto current = getProductAtRow(modelRow);
            if (current == null) {
                continue;
            }

            if (current.getId() == p.getId()
                    || (p.getCodigoBarras() != null && !p.getCodigoBarras().isEmpty()
                    && p.getCodigoBarras().equalsIgnoreCase(current.getCodigoBarras()))) {
                productTable.setRowSelectionInterval(viewRow, viewRow);
                productTable.scrollRectToVisible(productTable.getCellRect(viewRow, 0, true));
                break;
            }
        }
    }

    /**
     * Removes the products from the model and the totals, then from ProductCache's list through a
     * HashSet built from them, and finally refreshes the sale product tables through their static
     * refreshAll.
     */
    public final void removeProducts(Collection<Producto> deletedProducts) {
        if (deletedProducts == null || deletedProducts.isEmpty()) {
            return;
        }
        productTableModel.removeProducts(deletedProducts);
        updateSummary();
        // Solo quita los productos del caché interno
        ProductCache.getProducts().removeAll(new HashSet<>(deletedProducts));
        vista.venta_productos.ProductTableModel.refreshAll();

    }

    /**
     * Stores the form as listener and adds a second selection listener. It calls cargar on the
     * product before the form sees it; while tgl is selected the form is not reloaded, but the
     * online buttons and the preview still follow the selection.
     */
    public final void bindSelectionListener(ProductFormPanel form, JToggleButton tgl) {
        listener = form;
        productTable.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || selectionUpdating || !hasSelection()) {
                return;
            }

            Producto product = getSelectedProduct();
            if (product == null) {
                return;
            }

            selectionUpdating = true;
            try {

                product.cargar();

                if (!tgl.isSelected()) {
                    form.loadProduct(product);
                }

                if (!product.isOnline()) {
                    onlineButton.setEnabled(true);
                    viewButton.setEnabled(false);
                    deleteOnlineButton.setEnabled(false);
                    syncButton.setEnabled(false);
                    imageButton.setEnabled(false);
                } else {
                    onlineButton.setEnabled(false);
                    viewButton.setEnabled(true);
                    deleteOnlineButton.setEnabled(true);
                    syncButton.setEnabled(true);
                    imageButton.setEnabled(true);
                }
                updateImagePreview(product);

            } finally {
                selectionUpdating = false;
            }
        });

    }

    /**
     * Stores the price type used by the price update and inventory actions.
     */
    public final void setPriceMode(JToggleButton priceTgl, Employee priceType) {
        priceModeToggle = priceTgl;
        this.priceType = priceType;
    }

    /**
     * Convierte "yyyy-MM-dd HH:mm:ss" o "yyyy-MM-dd" a milisegundos; -1 si no es válida.
     */
    private static long parseDateTime(String dateText) {
        // Tries the full date-time pattern first, then date only; a date without time counts as
        // midnight local time. The literal text "null" is treated as missing and yields -1.
        if (dateText == null || dateText.trim().isEmpty() || dateText.trim().equalsIgnoreCase("null")) {
            return -1L;
        }

        String clean = dateText.trim();
        try {
            // Intentar formato completo con hora
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.parse(clean).getTime();
        } catch (Exception e) {
            try {
                // Intentar solo fecha
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                return sdf.parse(clean).getTime();
            } catch (Exception ex) {
                return -1L;
            }
        }
    }
// Métodos auxiliares para crear items del menú

    private JMenuItem createDiscountItem(String text, boolean enable) {
        // Builds an enable or disable entry. After confirmation, a full selection of an unfiltered
        // table takes the global path; otherwise only products whose flag differs are changed and
        // saved in one bulk call. The notification entry below follows the same pattern.
        JMenuItem item = new JMenuItem(text, AppUtils.loadIcon("descuento_25x25.png"));
        item.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length <= 0) {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
                return;
            }
            String action = enable ? "HABILITAR" : "DESHABILITAR";
            if (new ConfirmDialog(AppUtils.ownerFrame(this),
                    "PRODUCTO CON DESCUENTO by AutorEjemplo", "¿" + action + " DESCUENTO?", AppUtils.loadIcon("descuento_50x50.png")).getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            // The global path changes every product in products in memory and sends a single
            // global update instead of listing products.
            if (allRowsSelected(rows)) {
                for (Producto p : products) {
                    p.setDescuento(enable);
                }
                new Producto().setDescuentoGlobal(enable);
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                resetSelection();
                return;
            }
            ArrayList<Producto> updated = new ArrayList<>();
            for (int i = rows.length - 1; i >= 0; i--) {
                Producto p = getProductAtRow(rows[i]);
                if (p != null && p.hasDescuento() != enable) {
                    p.setDescuento(enable);
                    updated.add(p);
                }
            }
            new Producto().setDescuentoMasivo(enable, updated);
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                    AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
            resetSelection();
        });
        return item;
    }

    private JMenuItem createNotificationItem(String text, boolean enable) {
        JMenuItem item = new JMenuItem(text, AppUtils.loadIcon("a/email_notify_25x25.png"));
        item.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length <= 0) {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
                return;
            }
            String action = enable ? "HABILITAR" : "DESHABILITAR";
            if (new ConfirmDialog(AppUtils.ownerFrame(this),
                    "NOTIFICAR PRODUCTO by AutorEjemplo", "¿" + action + " NOTIFICACIÓN?", AppUtils.loadIcon("a/email_notify_50x50.png")).getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            if (allRowsSelected(rows)) {
                for (Producto p : products) {
                    p.setNotificar(enable);
                }
                new Producto().setNotificarGlobal(enable);
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                        AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                resetSelection();
                return;
            }
            ArrayList<Producto> updated = new ArrayList<>();
            for (int i = rows.length - 1; i >= 0; i--) {
                Producto p = getProductAtRow(rows[i]);
                if (p != null && p.isNotificar() != enable) {
                    p.setNotificar(enable);
                    updated.add(p);
                }
            }
            new Producto().setNotificarMasivo(enable, updated);
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                    AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
            resetSelection();
        });
        return item;
    }

    private JMenuItem createKgItem(String text, boolean enable) {
        JMenuItem item = new JMenuItem(text, AppUtils.loadIcon("productosVendidos_25x25.png"));
        item.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length <= 0) {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
                return;
            }
            String action = enable ? "HABILITAR" : "DESHABILITAR";
            if (new ConfirmDialog(AppUtils.ownerFrame(this),
                    "KG by AutorEjemplo", "¿" + action + " PRODUCTO EN KG?", AppUtils.loadIcon("productosVendidos_50x50.png")).getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            // Enabling KG also clears the metro and envase flags, so a product keeps one measuring
            // mode; disabling leaves those flags alone. Unlike discount, every selected product is
            // sent, changed or not.
            if (allRowsSelected(rows)) {
                for (Producto p : products) {
                    p.setGranel(enable);
                    if (enable) {
                        p.setMetro(false);
                        p.setEnvase(false);
                    }
                }
                new Producto().setGranelGlobal(enable);
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                        AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                resetSelection();
                return;
            }
            ArrayList<Producto> updated = new ArrayList<>();
            for (int i = 0; i < rows.length; i++) {
                Producto p = getProductAtRow(rows[i]);
                if (p != null) {
                    p.setGranel(enable);
                    if (enable) {
                        p.setMetro(false);
                        p.setEnvase(false);
                    }
                    updated.add(p);
                }
            }
            new Producto().setGranelMasivo(enable, updated);
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                    AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
            resetSelection();
        });
        return item;
    }

    private JMenuItem createMetroItem(String text, boolean enable) {
        JMenuItem item = new JMenuItem(text, AppUtils.loadIcon("productosVendidos_25x25.png"));
        item.addActionListener(e -> {
            int[] rows = getSelectedRowIndexes();
            if (rows.length <= 0) {
                AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
                return;
            }
            String action = enable ? "HABILITAR" : "DESHABILITAR";
            if (new ConfirmDialog(AppUtils.ownerFrame(this),
                    "METRO by AutorEjemplo", "¿" + action + " PRODUCTO EN METRO?", AppUtils.loadIcon("productosVendidos_50x50.png")).getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            // Mirror of KG: enabling metro clears the bulk and envase flags.
            if (allRowsSelected(rows)) {
                for (Producto p : products) {
                    p.setMetro(enable);
                    if (enable) {
                        p.setGranel(false);
                        p.setEnvase(false);
                    }
                }
                new Producto().setMetroGlobal(enable);
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                        AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                resetSelection();
                return;
            }
            ArrayList<Producto> updated = new ArrayList<>();
            for (int i = 0; i < rows.length; i++) {
                Producto p = getProductAtRow(rows[i]);
                if (p != null) {
                    p.setMetro(enable);
                    if (enable) {
                        p.setGranel(false);
                        p.setEnvase(false);
                    }
                    updated.add(p);
                }
            }
            new Producto().setMetroMasivo(enable, updated);
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                    AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
            resetSelection();
        });
        return item;
    }
    // Método auxiliar para verificar si todas las filas están seleccionadas

    private boolean allRowsSelected(int[] rows) {
        // True only when the selected count and the visible row count both equal the size of
        // products, meaning no filter hides a row and every row is selected. With 200 products and
        // a filter showing 50, selecting all 50 returns false, so only those 50 are changed.
        return rows.length == products.size()
                && productTable.getRowCount() == products.size();
    }
    // Métodos para crear items de historial

    private JMenuItem createInventoryHistoryItem(String period) {
        // Each click opens a new 950x520 frame centered on screen; the history is queried on the
        // event thread before the frame is shown.
        JMenuItem item = new JMenuItem(period, AppUtils.loadIcon("search_25x25.png"));
        item.addActionListener(e -> {
            Producto selected = getSelectedProduct();
            if (selected == null) {
                return;
            }

            // Crear frame
            JFrame frame = new JFrame("Historial de Inventario - " + selected.getDescripcion());

            // Crear panel visual
            MovementPanel panel = new MovementPanel();
            panel.setProduct(selected);

            // Obtener datos y setearlos
            panel.setMovements(new HistorialProducto().listarPorProductoYPeriodo(selected.getId(), period));

            // Tamaño y config del frame
            frame.setSize(950, 520);
            frame.setIconImage(AppUtils.loadIcon("a/historial_25x25.png").getImage());
            frame.add(panel);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        return item;
    }
// Métodos para crear items de historial de precios

    private JMenuItem createPriceHistoryItem(String period) {
        JMenuItem item = new JMenuItem(period, AppUtils.loadIcon("search_25x25.png"));
        item.addActionListener(e -> {
            Producto selected = getSelectedProduct();
            if (selected == null) {
                return;
            }

            // Crear frame
            JFrame frame = new JFrame("Historial de Precios - " + selected.getDescripcion());

            // Crear panel visual
            PriceHistoryPanel panel = new PriceHistoryPanel();
            panel.setProduct(selected);

            // Obtener datos y setearlos
            panel.setHistory(new PriceHistory().listByProductAndPeriod(selected.getId(), period));

            // Tamaño y config del frame
            frame.setSize(950, 520);
            frame.setIconImage(AppUtils.loadIcon("precio_venta_25x25.png").getImage());
            frame.add(panel);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        return item;
    }
    // ===================== MÉTODOS DE LISTENER (ItemListener) =====================

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Swaps the icon and tooltip to describe what the next press will show, redraws the
        // preview caption for the current selection and returns focus to the search field.
        if (priceToggle.isSelected()) {
            priceToggle.setIcon(AppUtils.loadIcon("precio_venta_18x18.png"));
            priceToggle.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE COMPRA");
        } else {
            priceToggle.setIcon(AppUtils.loadIcon("precio_compra_18x18.png"));
            priceToggle.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE VENTA");
        }
        if (hasSelection()) {
            updateImagePreview(getSelectedProduct());
        }
        searchField.requestFocus();
    }

    /**
     * Obtiene los índices seleccionados y los ordena ascendentemente.
     *
     * @return array de índices del modelo
     */
    public final int[] getSelectedRowIndexes() {
        // Converts view rows to model rows and sorts them ascending; callers that loop backwards
        // therefore process the highest model index first.
        int[] rowIndexes = productTable.getSelectedRows();
        for (int i = 0; i < rowIndexes.length; i++) {
            rowIndexes[i] = productTable.convertRowIndexToModel(rowIndexes[i]);
        }
        Arrays.sort(rowIndexes);
        return rowIndexes;
    }

    /**
     * Clears the selection, the bound form and the date summary; VK_B is the mnemonic given to the
     * search label in the constructor.
     */
    public void resetSelection() {
        productTable.clearSelection();
        if (listener != null) {
            listener.clearForm();
        }
        AppUtils.pressKey(KeyEvent.VK_B);
        summaryLabel.setText("");
    }

    public final Producto findProductByBarcode(String barcode) {
        return productTableModel.findProduct(barcode);
    }

    public final Producto getProductByIndex(int selectedProductId) {
        return productTableModel.getProductById(selectedProductId);
    }

    public final void clearImagePreview(Producto product) {
        imagePreview.loadImage(product, 150, "");
    }
// ===================== MÉTODOS DE LISTENER (FocusListener) =====================

    @Override
    public void focusGained(FocusEvent fe) {
        // Selecting all text on focus lets the next keystroke replace the previous search or
        // amount.
        if (fe.getSource().equals(searchField)) {
            searchField.selectAll();
        }
        if (fe.getSource().equals(priceField)) {
            priceField.selectAll();
        }

    }

    @Override
    public void focusLost(FocusEvent fe) {
        if (fe.getSource().equals(searchField)) {
            searchField.select(0, 0);
        }
    }

    /**
     * An empty barcode is never reported as present.
     */
    public final boolean hasBarcode(String barcode) {
        if (barcode.isEmpty()) {
            return false;
        }
        return productTableModel.containsProduct(barcode);
    }
// ===================== MÉTODOS DE ActionListener =====================

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Independent if checks by event source, so one event can match only the block for the
        // component that fired it.
        if (ae.getSource() == refreshButton) {
            applyFilters();
            searchField.requestFocus();
        }
        if (ae.getSource().equals(onlineButton)) {
            try {
                if (hasSelection()) {
                    Producto product = getSelectedProduct();
                    // When a product is both online and out of stock, the stock message wins
                    // because it is assigned last.
                    if (product.isOnline() || product.getExistencia() <= 0.0F) {
                        String title = "";
                        String message = "";
                        if (product.isOnline()) {
                            message = "EL PRODUCTO YA SE ENCUENTRA EN LINEA";
                            title = "TIENDA EN LINEA";
                        }
                        if (product.getExistencia() <= 0.0F) {
                            message = "PRODUCTO SIN EXISTENCIAS, ACTUALICE SU INVENTARIO";
                            title = "TIENDA EN LINEA";

                        }
                        AppUtils.showNotification(title, message, AppUtils.productIcon(product, 150).getImage(), 5);
                    } else {
                        // A null choice means the user cancelled; otherwise the button stays
                        // disabled until the publish thread finishes.
                        final StorePublisher.PublishResult publishChoice = StorePublisher.resolvePublishChoice(this, product);
                        if (publishChoice != null) {
                            onlineButton.setEnabled(false);
                            Thread publishThread = new Thread(() -> {
                                if (AppUtils.isInternetAvailable()) {
                                    Classification currentClass = product.getClasificacion();
                                    if (!currentClass.isOnline()) {
                                        product.setClasificacion(new Classification(currentClass.getId()));
                                    }
                                    statusLabel.setIcon(AppUtils.loadIcon("loading_25x25.gif"));
                                    statusLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
                                    new VentaOnlinePublisher();
                                    // A published choice runs the full publish; otherwise the
                                    // product is published as a variant under the chosen
                                    // description.
                                    final boolean ok = publishChoice.published
                                            ? VentaOnlinePublisher.publish(product)
                                            : VentaOnlinePublisher.publishVariant(product, publishChoice.description);
                                    if (ok) {
                                        // Success also requires a non-empty online id after
                                        // publishing; only then is the added notification shown.
                                        if (!product.getOnlineId().isEmpty()) {
                                            AppUtils.showNotification("TIENDA EN LINEA",
                                                    "EL PRODUCTO SE HA AGREGADO CORRECTAMENTE", AppUtils.productIcon(product, 150).getImage(),
                                                    5);
                                        } else {
                                            AppUtils.showError("EL PRODUCTO NO SE PUDO AGREGAR, " + AppStrings.CONTACT_ADMIN_MESSAGE, "TIENDA EN LINEA", 3);
                                        }
                                        viewButton.setEnabled(true);
                                        deleteOnlineButton.setEnabled(true);
                                        syncButton.setEnabled(true);
                                        imageButton.setEnabled(true);
                                    } else {
                                        AppUtils.showError("TIENDA EN LINEA", "EL PRODUCTO NO SE PUDO PUBLICAR EN LA TIENDA; REVISE LA CONFIGURACIÓN O EL REGISTRO DE ERRORES", 5);
                                    }
                                    statusLabel.setText("");
                                    statusLabel.setIcon(null);

                                    onlineButton.setEnabled(true);
                                    return;
                                }
                                onlineButton.setEnabled(true);
                                AppUtils.showError("PRODUCTO NO AGREGADO",
                                        "VERIFIQUE SU CONEXION A INTERNET", 3);
                            });
                            publishThread.start();
                        }
                    }
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, null, ex);
                statusLabel.setText("");
                statusLabel.setIcon(null);
                onlineButton.setVisible(true);
            }
        }
        if (ae.getSource().equals(viewButton)) {
            if (hasSelection() && !getSelectedProduct().getOnlineId().isEmpty()) {
                Producto product = getSelectedProduct();
                String shopifyId = product.getOnlineId();

                // Stores other than ISYPOS_STORE open the URL property plus "/products/" and the
                // online id directly.
                if (StorePlatform.parse(product.getOnlinePlataforma()) != StorePlatform.ISYPOS_STORE) {
                    Properties config = AppUtils.readProperties();
                    AppUtils.openUrl(config.getProperty("URL") + "/products/" + shopifyId);
                } else {
                    final StoreGateway gateway = StoreGatewayFactory.current();
                    viewButton.setEnabled(false);
                    // The URL lookup runs on a background thread, the result is stored on the
                    // product, and opening happens on the event thread; without a new URL, the one
                    // stored earlier is used, and otherwise the gateway's last error is shown.
                    Thread th = new Thread(() -> {
                        String url = gateway.getProductUrl(shopifyId);
                        if (url != null && !url.isBlank()) {
                            product.setOnlineUrl(url);
                        }
                        final String resolved = (url != null && !url.isBlank())
                                ? url : product.getOnlineUrl();
                        SwingUtilities.invokeLater(() -> {
                            viewButton.setEnabled(true);
                            if (resolved != null && !resolved.isBlank()) {
                                AppUtils.openUrl(resolved);
                                return;
                            }
                            final String err = gateway.getLastError();
                            AppUtils.showError("TIENDA EN LÍNEA", err != null && !err.isBlank()
                                    ? err : "NO SE RECIBIÓ LA URL PÚBLICA DEL PRODUCTO", 8);
                        });
                    }, "tienda-url-producto");
                    th.setDaemon(true);
                    th.start();
                }
            }
        }
        if (ae.getSource().equals(deleteOnlineButton)) {
            if (hasSelection()) {
                Producto product = getSelectedProduct();
                if (product.isOnline()) {
                    ConfirmDialog confirm = new ConfirmDialog(
                            AppUtils.ownerFrame(this),
                            AppStrings.DELETE_LABEL + " PRODUCTO",
                            "¿ELIMINAR PRODUCTO DE LA TIENDA EN LINEA?",
                            AppUtils.loadIcon("cancel_red_50x50.png"));
                    if (confirm.getResult() == JOptionPane.YES_OPTION) {
                        // Deletion is only queued; the online presentation is marked offline in
                        // memory and the notice tells the user it completes when the store
                        // connects.
                        Thread deleteThread = new Thread(() -> {
                            productTable.setEnabled(false);
                            deleteOnlineButton.setEnabled(false);
                            SincronizadorEcommerce.encolarBorrado(product);
                            ProductoPresentacion onlinePresentation = product.getPresentacionOnline();
                            onlinePresentation.setOnline(false);
                            imageButton.setEnabled(false);
                            refreshTotals();

                            AppUtils.showNotification("ELIMINACIÓN PROGRAMADA",
                                    "SE COMPLETARÁ AL CONECTARSE CON LA TIENDA", AppUtils.productIcon(product, 150).getImage(), 5);
                            statusLabel.setText("");
                            statusLabel.setIcon(null);
                            productTable.setEnabled(true);
                            deleteOnlineButton.setEnabled(true);
                        });
                        deleteThread.start();
                    }
                }
            } else {
                AppUtils.showError("SELECCIONE EL PRODUCTO A ELIMINAR", AppStrings.DELETE_LABEL + " PRODUCTO", 3);
            }
        }
        // Publishes the selected product only if publishIfNeeded decides it needs it.
        if (ae.getSource() == syncButton && hasSelection()) {
            Producto selected = getSelectedProduct();
            new VentaOnlinePublisher();
            VentaOnlinePublisher.publishIfNeeded(selected);
        }
        if (ae.getSource() == imageButton) {
            if (!hasSelection()) {
                AppUtils.showError("IMAGEN", "SELECCIONE UN PRODUCTO", 3);
            } else {
                Producto product = getSelectedProduct();
                if (!product.isOnline()) {
                    AppUtils.showError("IMAGEN", "EL PRODUCTO NO ESTÁ EN LÍNEA, PUBLÍQUELO PRIMERO", 4);
                } else {
                    // The button stays disabled during the upload; the error text depends on the
                    // current store platform.
                    imageButton.setEnabled(false);
                    Thread uploadThread = new Thread(() -> {
                        statusLabel.setText("SUBIENDO IMAGEN ...");
                        statusLabel.setIcon(AppUtils.loadIcon("loading_25x25.gif"));
                        statusLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

                        new VentaOnlinePublisher();
                        boolean ok = VentaOnlinePublisher.uploadImage(product);
                        if (ok) {
                            AppUtils.showNotification("TIENDA EN LINEA",
                                    "IMAGEN ACTUALIZADA CORRECTAMENTE",
                                    AppUtils.productIcon(product, 150).getImage(), 5);
                        } else {
                            boolean itemIsyPos = StoreGatewayFactory.current().platform()
                                    == StorePlatform.ISYPOS_STORE;
                            AppUtils.showError("IMAGEN", itemIsyPos
                                    ? "NO SE PUDO SUBIR. VERIFIQUE LA CONEXIÓN, LA IMAGEN LOCAL Y EL "
                                    + "PERMISO products:write DEL TOKEN"
                                    : "NO SE PUDO SUBIR (revise la conexión, "
                                    + "USERNAME/PASSWORD de WordPress y la imagen local)", 6);
                        }

                        statusLabel.setText("");
                        statusLabel.setIcon(null);
                        imageButton.setEnabled(true);
                    });
                    uploadThread.start();
                }
            }
        }
        if (ae.getSource() == stockStateButton) {
            // Each press advances one state and colors the button for it: 0 to 1 green for in
            // stock, 1 to 2 yellow for minimum stock, 2 to 3 red for out of stock, 3 back to 0
            // with the default color for all.
            switch (stockStateIndex) {
                case 0:
                    stockStateButton.setBackground(Color.green);
                    stockStateButton.setToolTipText("MOSTRANDO PRODUCTOS CON EXISTENCIA (DISPONIBLES)");
                    stockStateIndex++;
                    break;
                case 1:
                    stockStateButton.setBackground(Color.YELLOW);
                    stockStateButton.setToolTipText("MOSTRANDO PRODUCTOS EN STOCK MÍNIMO");
                    stockStateIndex++;
                    break;
                case 2:
                    stockStateButton.setBackground(Color.red);
                    stockStateButton.setToolTipText("MOSTRANDO PRODUCTOS AGOTADOS (SIN STOCK)");
                    stockStateIndex++;
                    break;
                case 3:
                    stockStateButton.setBackground(UIManager.getColor("Button.background"));
                    stockStateButton.setToolTipText("MOSTRANDO TODOS LOS PRODUCTOS");
                    stockStateIndex = 0;
                    break;
                default:
                    break;
            }
            applyFilters();
            searchField.requestFocus();
        }
        if (ae.getSource() == universalSearchBox) {
            applyFilters();
            searchField.requestFocus();
        }
        if (ae.getSource() == filterCombo) {
            applyFilters();
        }
        if (ae.getSource() == replaceButton) {
            ProductListPanel target = this;

            // Find and replace is refused while an additional register is active; otherwise the
            // dialog is owned by the enclosing Frame or Dialog, or has no owner.
            if (CatalogoClient.isCajaAdicionalActiva()) {
                AppUtils.showError("OPERACIÓN EXCLUSIVA DEL SERVIDOR",
                        "Buscar y reemplazar solo está disponible en el equipo servidor.", 5);
                return;
            }

            FindReplaceDialog dlg;
            Window parent = SwingUtilities.getWindowAncestor(target);
            if (parent instanceof Frame) {
                dlg = new FindReplaceDialog((Frame) parent, target, null, null);
            } else if (parent instanceof Dialog) {
                dlg = new FindReplaceDialog((Dialog) parent, target, null, null);
            } else {
                dlg = new FindReplaceDialog((Frame) null, target, (String) null, (String) null);
            }
            dlg.setVisible(true);
        }
    }

    /**
     * Verifica si alguna presentación del producto tiene utilidad igual o mayor a la indicada (fracción).
     */
    private static boolean hasMarginAtLeast(Producto producto, double minimum) {
        // The minimum is a fraction, so 0.5 means 50%; any presentation at or above it matches and
        // products without presentations never do.
        if (producto == null) return false;
        ArrayList<ProductoPresentacion> presentations = producto.getListaPrecioVenta();
        if (presentations != null && !presentations.isEmpty()) {
            for (int i = 0; i < presentations.size(); i++) {
                if (ProductCache.calculateProductUtility(producto, presentations.get(i)) >= minimum) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Verifica si el producto no tiene utilidad (sin precios, sin costo o utilidad nula).
     */
    private static boolean hasNoMargin(Producto producto) {
        // Only the first presentation is checked. True when there are no presentations, when the
        // purchase price is zero or less, or when that presentation's utility is at most 0.0001.
        if (producto == null) return false;
        ArrayList<ProductoPresentacion> presentations = producto.getListaPrecioVenta();
        if (presentations != null && !presentations.isEmpty()) {
            if (producto.getPrecioCompra() <= 0.0F) return true;
            return ProductCache.calculateProductUtility(producto, presentations.get(0)) <= 0.0001F;
        }
        return true;
    }

    /**
     * Verifica si el producto tiene imagen localmente.
     */
    private static boolean hasImage(Producto producto) {
        // Checks .png, .jpg and .jpeg under the product's id in the image folder.
        if (producto == null) return false;
        String ruta = AppUtils.imageFolder() + producto.getId();
        return AppUtils.fileExists(ruta + ".png")
                || AppUtils.fileExists(ruta + ".jpg")
                || AppUtils.fileExists(ruta + ".jpeg");
    }

    /**
     * Con days = 0 busca lotes ya caducados; si no, lotes que caducan entre mañana y hoy + days.
     */
    private boolean hasExpiringLot(ArrayList<LoteCaducidad> lots, int days) {
        // With days = 7, a lot expiring today counts only for CADUCADOS, while one expiring
        // tomorrow through seven days ahead counts for the one-week option; lots with missing or
        // unparsable dates are skipped.
        if (lots == null || lots.isEmpty()) return false;
        LocalDate hoy = LocalDate.now();
        for (LoteCaducidad lote : lots) {
            if (lote == null || lote.getFechaCaducidad() == null || lote.getFechaCaducidad().isEmpty()) {
                continue;
            }
            LocalDate fecha = parseDate(lote.getFechaCaducidad());
            if (fecha == null) continue;
            if (days == 0) {
                if (!fecha.isAfter(hoy)) return true;
            } else {
                LocalDate limite = hoy.plusDays(days);
                if (fecha.isAfter(hoy) && !fecha.isAfter(limite)) return true;
            }
        }
        return false;
    }

    /**
     * Vuelve a aplicar los filtros actuales.
     */
    public final void refreshFilters() {
        applyFilters();
    }

    /**
     * Da foco al campo de búsqueda.
     */
    final void focusSearch() { searchField.requestFocus(); }

    /**
     * Returns the field itself, so changes by the caller affect the list the panel iterates in
     * global edits.
     */
    public final ArrayList<Producto> getProducts() {
        return products;
    }

    /**
     * Obtiene el texto actual del campo de búsqueda.
     *
     * @return texto de búsqueda o cadena vacía
     */
    public final String getSearchText() {
        return searchField != null ? searchField.getText() : "";
    }

    /**
     * Refresca la tabla, filtros, totales y el formulario del producto seleccionado.
     */
    public final void refreshAfterChange() {
        // Redraws every row, re-runs the filters, refreshes the totals and reloads the bound form
        // with the selected product.
        if (productTableModel != null) {
            productTableModel.fireTableDataChanged();
        }
        if (productTable != null) {
            productTable.repaint();
        }
        applyFilters();
        refreshTotals();
        if (hasSelection() && listener != null) {
            Producto selected = getSelectedProduct();
            if (selected != null) {
                listener.loadProduct(selected);
            }
        }
    }
// ===================== SWING WORKERS AUXILIARES =====================

    /**
     * Obtiene los precios de tienda de los productos seleccionados (máximo 20 con resultados).
     */
    public final class PriceUpdateWorker extends WaitDialogWorker {

        /**
         * Rows of store prices collected by work and read in done once the background step ends.
         */
        private ArrayList<String[]> priceResults = new ArrayList<>();

        public PriceUpdateWorker(Frame owner) {
            super(owner, "ACTUALIZANDO BASE DE DATOS", true);
        }

        @Override
        protected Void work() {
            // Reads the table selection from the worker thread when the task starts.
            int[] rows = getSelectedRowIndexes();
            if (rows.length > 0) {
                int safe = 0;
                ProductApiClient apiClient = new ProductApiClient();
                for (int i = 0; i < rows.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // The limit counts products with results: after 20 such products, the next row
                    // triggers the message and stops, while the collected results are still shown
                    // by done.
                    if (safe == 20) {
                        AppUtils.showError("PRECIOS EN TIENDA", "MÁXIMO 20 PRODUCTOS PERMITIDOS", 5);
                        return null;
                    }
                    Producto producto = getProductAtRow(rows[i]);
                    if (producto != null) {
                        ArrayList<String[]> storePrices = apiClient.getStorePricesByBarcode(producto);
                        if (!storePrices.isEmpty()) {
                            safe++;
                            priceResults.addAll(storePrices);
                        }
                    }
                }
                return null;
            }
            AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE SELECCIONAR LOS DATOS A MODIFICAR", 4);
            return null;
        }

        @Override
        protected void done() {
            // Closes the wait dialog, shows either the prices frame or a not-found message, then
            // calls get to report cancellation or a failure of the background step.
            super.done();
            dialog.dispose();
            SwingUtilities.invokeLater(() -> {
                if (!priceResults.isEmpty()) {
                    PreciosTiendasFrame.show(priceResults, ProductListPanel.this.products);
                } else {
                    AppUtils.showError("PRECIOS EN TIENDA", "NO ENCONTRADO", 3);
                }
            });
            try {
                get();
            } catch (CancellationException ex) {
                AppUtils.showError("CANCELADO", "EL TRABAJO FUE CANCELADO", 5);
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error en SwingWorker", ex);
            }
        }

        @Override
        protected Object doInBackground() {
            return work();
        }
    }

    /**
     * Hides or deletes products in the background while a modal, undismissable progress dialog is
     * open, then removes the rows and reports the outcome.
     */
    public final class DeleteProductsWorker extends SwingWorker {

        private final LoadingPanel progressPanel;
        private JDialog progressDialog;
        private final ArrayList<Producto> products;
        private final boolean permanent;
        private Producto.ResultadoEliminarPapelera result;

        public DeleteProductsWorker(Frame parent, ArrayList<Producto> products, boolean permanent) {
            this.products = products;
            this.permanent = permanent;
            progressPanel = new LoadingPanel();
            progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            String prefix = permanent ? "Eliminando definitivamente " : "Eliminando ";
            progressPanel.setMessage(prefix + products.size() + " producto(s)...");
            progressDialog = new JDialog(parent, "ELIMINANDO PRODUCTOS", true);
            progressDialog.add(progressPanel);
            progressDialog.setIconImage(AppUtils.loadIcon("delete_file_25x25.png").getImage());
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(parent);
            // The user cannot close the dialog; only done disposes it.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            progressDialog.setAlwaysOnTop(true);
            // The dialog opens only when the worker reaches STARTED, and the state is checked
            // again on the event thread, so a worker that already finished does not open a modal
            // dialog.
            addPropertyChangeListener(evt -> {
                if ("state".equals(evt.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == SwingWorker.StateValue.STARTED) {
                            progressDialog.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected Void doInBackground() {
            if (products != null && !products.isEmpty()) {
                try {
                    // La conexión a internet se consulta solo la primera vez que se necesita
                    Boolean online = null;
                    if (permanent) {
                        // Permanent deletion returns the deleted and protected products; protected
                        // ones are hidden and stored as hidden in one call, deleted ones are
                        // removed from the product cache, and both queue online deletion when
                        // published.
                        result = new Producto().eliminarDefinitivo(products);
                        if (result != null) {
                            if (result.protegidos() > 0) {
                                ArrayList<Producto> papelera = result.listaProtegidos();
                                for (Producto p : papelera) {
                                    p.setVisible(false);
                                    if (p.isOnline()) {
                                        if (online == null) {
                                            online = AppUtils.isInternetAvailable();
                                        }
                                        if (online) {
                                            SincronizadorEcommerce.encolarBorrado(p);
                                        }
                                    }
                                }
                                new Producto().setVisibleMasivo(false, papelera);
                            }
                            if (result.eliminados() > 0) {
                                for (Producto p : result.listaEliminados()) {
                                    if (p.isOnline()) {
                                        if (online == null) {
                                            online = AppUtils.isInternetAvailable();
                                        }
                                        if (online) {
                                            SincronizadorEcommerce.encolarBorrado(p);
                                        }
                                    }
                                    try {
                                        app.cache.ProductCache.removeById(p.getId());
                                    } catch (Throwable ignore) {
                                    }
                                }
                            }
                        }
                    } else {
                        // Without permanent deletion every product is hidden, queued for online
                        // deletion when published and reachable, and stored as hidden in one call.
                        ArrayList<Producto> papelera = new ArrayList<>();
                        for (int i = 0; i < products.size(); i++) {
                            Producto producto = products.get(i);
                            producto.setVisible(false);
                            if (producto.isOnline()) {
                                if (online == null) {
                                    online = AppUtils.isInternetAvailable();
                                }
                                if (online) {
                                    SincronizadorEcommerce.encolarBorrado(producto);
                                }
                            }
                            papelera.add(producto);
                        }
                        new Producto().setVisibleMasivo(false, papelera);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return null;
        }

        @Override
        protected void done() {
            // Rows for all requested products are removed from the table, then the dialog closes
            // and the message matches the counts in the result.
            if (products != null && !products.isEmpty()) {
                removeProducts(products);
            }
            if (progressDialog != null) {
                progressDialog.dispose();
            }
            // With permanent deletion, a result of zero deleted and zero protected shows no
            // message.
            if (permanent && result != null) {
                if (result.eliminados() > 0 && result.protegidos() == 0) {
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                            result.eliminados() + " PRODUCTO(S) ELIMINADO(S) DEFINITIVAMENTE", 4);
                } else if (result.eliminados() > 0 && result.protegidos() > 0) {
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                            result.eliminados()
                            + " ELIMINADO(S) DEFINITIVAMENTE. "
                            + result.protegidos()
                            + " ENVIADO(S) A PAPELERA POR TENER MOVIMIENTOS", 5);
                } else if (result.eliminados() == 0 && result.protegidos() > 0) {
                    AppUtils.showWarning(AppStrings.UPDATE_NOUN_LABEL,
                            "NO SE PUDIERON ELIMINAR DEFINITIVAMENTE: "
                            + result.protegidos()
                            + " TIENEN MOVIMIENTOS. FUERON ENVIADOS A LA PAPELERA", 5);
                }
            } else {
                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, AppStrings.PRODUCTS_LABEL + " ELIMINADOS SATISFACTORIAMENTE", 4);
            }
            resetSelection();
        }
    }

    /**
     * Completa descripción, marca y clasificación de los productos con código de
     * barras válido, consultando primero ProductData y después ProductApiClient.
     */
    public final class UpdateProductsWorker extends WaitDialogWorker {

        private ArrayList<Producto> products;

        public UpdateProductsWorker(Frame parent, ArrayList<Producto> products) {
            super(null, "ACTUALIZANDO BASE DE DATOS", true);
            this.products = products;
        }

        @Override
        protected Void work() {
            ArrayList<Producto> updated = new ArrayList<>();
            ProductApiClient apiClient = new ProductApiClient();

            for (Producto p : products) {
                if (isCancelled()) {
                    return null;
                }

                String barcode;
                // Codes starting with "123" and 8-character codes are skipped even when they pass
                // the GTIN check.
                if (GtinValidator.isValidCode(barcode = p.getCodigoBarras())
                        && !barcode.startsWith("123")
                        && barcode.length() != 8) {

                    // 1. Intentar con ProductData
                    ProductData data = new ProductData(barcode);
                    // Codes of 7 or 11 characters are retried with a leading zero, so an
                    // 11-character code is looked up again as 12.
                    if (!data.isFound()
                            && (barcode.length() == 7
                            || barcode.length() == 11)) {
                        data = new ProductData("0" + barcode);
                    }

                    // Once ProductData finds a code the API is not consulted, even if the returned
                    // name is blank and nothing changes.
                    if (data.isFound()) {
                        String desc = data.getName();
                        if (desc != null && !desc.trim().isEmpty()) {
                            p.setDescripcion(desc.trim().toUpperCase());

                            String currentBrand = p.getMarca() != null
                                    ? p.getMarca().getDescripcion().trim() : "";
                            String currentClass = p.getClasificacion() != null
                                    ? p.getClasificacion().getDescripcion().trim() : "";

                            // Marca: solo actualizar si está vacía o es "SIN MARCA"
                            if (currentBrand.isEmpty() || currentBrand.equalsIgnoreCase("SIN MARCA")) {
                                String brand = data.getBrand() != null
                                        ? data.getBrand().trim() : "";
                                if (!brand.isEmpty()) {
                                    p.setMarca(BrandCache.getByName(brand));
                                }
                            }
                            // Clasificación: solo actualizar si está vacía o sin clasificar
                            if (currentClass.isEmpty()
                                    || currentClass.equalsIgnoreCase("SIN CLASIFICACION")
                                    || currentClass.equalsIgnoreCase("SIN CATEGORIA")
                                    || currentClass.equalsIgnoreCase("SIN CLASIFICACIÓN")) {
                                String cat = data.getCategory() != null
                                        ? data.getCategory().trim() : "";
                                if (!cat.isEmpty()) {
                                    p.setClasificacion(ClassificationCache.getByName(cat));
                                }
                            }
                            updated.add(p);
                        }
                        continue;
                    }
                    // 2. Alternativa: API remota
                    try {
                        Producto apiProduct = apiClient.findProduct(barcode, false);
                        if (apiProduct != null && apiProduct.getDescripcion() != null
                                && !apiProduct.getDescripcion().trim().isEmpty()) {

                            p.setDescripcion(apiProduct.getDescripcion().trim().toUpperCase());

                            String currentBrand = p.getMarca() != null
                                    ? p.getMarca().getDescripcion().trim() : "";
                            String currentClass = p.getClasificacion() != null
                                    ? p.getClasificacion().getDescripcion().trim() : "";

                            if (currentBrand.isEmpty()
                                    || currentBrand.equalsIgnoreCase("SIN MARCA")) {
                                String brand = apiProduct.getMarca() != null
                                        ? apiProduct.getMarca().getDescripcion().trim() : "";
                                if (!brand.isEmpty() && !brand.equalsIgnoreCase("SIN MARCA")) {
                                    p.setMarca(BrandCache.getByName(brand));
                                }
                            }
                            if (currentClass.isEmpty()
                                    || currentClass.equalsIgnoreCase("SIN CLASIFICACION")
                                    || currentClass.equalsIgnoreCase("SIN CATEGORIA")
                                    || currentClass.equalsIgnoreCase("SIN CLASIFICACIÓN")) {
                                String classification = apiProduct.getClasificacion() != null
                                        ? apiProduct.getClasificacion().getDescripcion().trim() : "";
                                if (!classification.isEmpty()
                                        && !classification.equalsIgnoreCase("SIN CLASIFICACION")
                                        && !classification.equalsIgnoreCase("SIN CATEGORIA")
                                        && !classification.equalsIgnoreCase("SIN CLASIFICACIÓN")) {
                                    p.setClasificacion(ClassificationCache.getByName(classification));
                                }
                            }
                            updated.add(p);
                        }
                    } catch (Exception e) {
                        Logger.getLogger(ProductListPanel.class.getName())
                                .log(Level.WARNING,
                                        "Error al consultar API para producto: " + barcode,
                                        e);
                    }
                }
            }

            // All changed products are saved in one batch, then each is pushed to the product
            // cache.
            if (!updated.isEmpty()) {
                new Producto().actualizarLote(updated);
                for (Producto p : updated) {
                    app.cache.ProductCache.addAsync(p);
                }
            }
            // The completion message is shown even when no product was updated.
            AppUtils.showInfo("ACTUALIZACION", "ACTUALIZACIÓN COMPLETADA", 5);
            return null;
        }

        @Override
        protected void done() {
            super.done();
            dialog.dispose();

            // Redraws the table and totals on the event thread so the new descriptions, brands and
            // classifications show without reloading the list.
            SwingUtilities.invokeLater(() -> {
                // Refrescar modelo de datos
                if (productTableModel != null) {
                    productTableModel.fireTableDataChanged();
                }
                if (productTable != null) {
                    productTable.repaint();
                }
                // Actualizar totales
                refreshTotals();
            });

            try {
                get();
            } catch (CancellationException ex) {
                AppUtils.showError("CANCELADO", "EL TRABAJO FUE CANCELADO", 5);
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(ProductListPanel.class.getName()).log(Level.SEVERE, "Error en SwingWorker", ex);
            }
        }

        @Override
        protected Object doInBackground() {
            return work();
        }
    }

}
