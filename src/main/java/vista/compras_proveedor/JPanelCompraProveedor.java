/*
 * Runs the purchase-from-supplier screen of the point of sale. The cashier scans or picks products
 * into three line lists: purchase detail, physical changes and credit notes. The net of those
 * lists is paid through a payment dialog and saved by a purchase service. Scanned codes are
 * resolved on a background executor, and the results are applied on the event thread, where lines
 * are created, merged or edited and the total label is refreshed. Most edits schedule a debounced
 * serialized backup per register, which the constructor restores on start and which is deleted
 * once a purchase, order or clear completes. Saved orders and past purchase tickets can be loaded
 * into an empty purchase after a price comparison with the catalogue, optionally writing ticket
 * prices back into products, variants and a price history.
 */
package vista.compras_proveedor;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.BarcodeGenerator;
import api.GtinValidator;
import api.LoadingPanel;
import api.ProductApiClient;
import api.printing.TicketPrintService;
import api.ticket.layout.PosSaleRequest;

import app.cache.ProductCache;
import app.core.ProductData;

import telrotia.ConfirmDialog;
import telrotia.DigitField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.OptionDialog;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;
import telrotia.SupplierComboBox;

import conexion.DatabaseConnectionManager;
import conexion.ProductCatalog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javalin.client.CatalogoClient;
import javalin.client.ComprasClient;
import javalin.service.PurchaseService;
import javalin.service.TicketProcessor;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import modelo.EntidadBase;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.compra.CambioFisico;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.compra.DetalleNotaCredito;
import modelo.notacredito.CreditNoteLine;
import modelo.notacredito.PhysicalChangeDetail;
import modelo.notacredito.TicketDetail;
import modelo.pedido.DetallePedido;
import modelo.pedido.Pedido;
import modelo.pedido.PedidoCambioFisico;
import modelo.pedido.PedidoNotaCredito;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.variante.VariantDetail;
import modelo.ventaonline.VentaOnlinePublisher;

import vista.compras_proveedor.detalle.CompraPanel;
import vista.compras_proveedor.detalle2.PurchaseLinesPanel;
import vista.compras_proveedor.pedidos.PedidosPanel;
import vista.compras_proveedor.ticket.ProductoComparacion;
import vista.compras_proveedor.ticket.TicketPanel;
import vista.compras_proveedor.ticket.TicketPriceDialog;

import vista.inventario.AjusteInventarioDialog;
import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.mi_negocio.configuracion.TruperCatalogDialog;
import vista.productos.codigos.ProductCodesDialog;
import vista.provider.ProviderFrame;
import vista.venta_productos.CashEntryDialog;
import vista.venta_productos.CashWithdrawalDialog;
import vista.venta_productos.ProductSaleDialog;
import vista.venta_productos.etiquetador.LabelPrintPanel;

/**
 * Holds the whole purchase session in the three tab models (detailTab, physicalChangesTab,
 * creditNoteTab). The other fields are widgets, the reused paymentDialog and productForm, the
 * pending backup future and the saving flag. Nearly every handler ends by clearing the barcode
 * field and requesting focus on it, so a scanner can keep typing into it after any click, key or
 * dialog.
 */
public class JPanelCompraProveedor extends JPanel implements ActionListener, FocusListener, ItemListener {

    /**
     * Publishes products to the online store after a purchase. A single daemon thread runs the
     * publish jobs one at a time in submission order and does not keep the JVM alive on exit.
     */
    private static final ExecutorService wooSyncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "woo-sync-compra");
        t.setDaemon(true);
        return t;
    });

    /**
     * Shared by openCashDrawer and ticket printing. Because it has one thread, the drawer pulse
     * queued when a purchase starts runs before the ticket that is queued after the purchase is
     * saved.
     */
    private static final ExecutorService printExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "print-compra");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the debounced backup writes and the backup deletions. Because it has one thread, a
     * delete submitted by scheduleBackupAndDelete cannot overlap a save that is already writing
     * the same files.
     */
    private static final ScheduledExecutorService backupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backup-compra");
        t.setDaemon(true);
        return t;
    });

    /**
     * Resolves scanned codes off the event thread; one thread means two quick scans finish in the
     * order they were entered. handleSelection also uses it to prepare a picked product before
     * adding it.
     */
    private static final ExecutorService barcodeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scan-compra");
        t.setDaemon(true);
        return t;
    });

    /**
     * Outcome of the background lookup started when an unknown code is confirmed for adding: that
     * worker returns ELIMINADO for a deactivated product that can be recovered, and NUEVO carrying
     * a template product for the add form.
     */
    enum AddProductType {
        ELIMINADO, TRUPER_EXISTENTE, TRUPER_ELIMINADO_RAW, NUEVO
    }

    /**
     * True from the start of processPurchase until the save worker's done() or the payment cancel
     * path; while set, a second F12 press or button click returns at once instead of saving the
     * same purchase twice.
     */
    private boolean saving = false;

    /**
     * Result of the not-found add worker; icono is the image shown in the recover-product
     * confirmation.
     */
    record ResultadoAgregarProductoCompra(
            AddProductType tipo,
            Producto producto,
            String[] rawEliminado,
            ImageIcon icono) {
    }

    /**
     * ENCONTRADO is a product from the local list, TRUPER_NUEVO a product found only in the online
     * ProductCatalog, ELIMINADO a locally stored product that is inactive, NO_ENCONTRADO nothing
     * at all.
     */
    private enum BarcodeScanType {
        ENCONTRADO, TRUPER_NUEVO, ELIMINADO, NO_ENCONTRADO
    }

    /**
     * Carries both forms of the scanned code: originalBarcode is the trimmed text as typed and
     * barcode the normalized or box-derived one, so the event-thread handler can validate either.
     * iconoNotificacion is only filled for ELIMINADO.
     */
    private record ResultadoEscaneoBarcode(BarcodeScanType tipo, String originalBarcode, String barcode, Producto producto,
            ImageIcon iconoNotificacion) {
    }

    /**
     * Pending debounced backup; scheduleBackup cancels it before queuing a new one so a burst of
     * edits produces one write, and scheduleBackupAndDelete cancels and clears it.
     */
    private ScheduledFuture<?> scheduledBackup;

    /**
     * Returned by the purchase worker instead of throwing: exito false carries the caught
     * exception in error, and productosActualizarUi lists products whose stock the service
     * reported, so done() can refresh them on the event thread.
     */
    private record ResultadoCompraProcesada(
            boolean exito,
            Compra compraRegistrada,
            List<Producto> productosActualizarUi,
            Exception error) {
    }

    /**
     * Snapshot taken on the event thread once the payment dialog is accepted: the dialog values
     * plus copies of the three line lists and the ticket totals. The save worker reads only this
     * record, so edits made to the tables while it runs do not change what is saved.
     */
    private record DatosCompraAceptada(
            boolean pagado,
            Proveedor proveedor,
            String fecha,
            float totalCompra,
            float pendienteCompra,
            String comentario,
            String formaPago,
            boolean imprimirTicket,
            float pago,
            float cambio,
            ArrayList<DetalleCompra> listaDetalleCompra,
            ArrayList<CambioFisico> listaCambiosFisicos,
            ArrayList<DetalleNotaCredito> listaNotaDeCreditos,
            int numProductos,
            float totalSubtotal,
            float totalIva,
            float totalDescuento,
            float totalIeps) {
    }

    private ImageIcon showIcon;
    private ImageIcon hideIcon;
    private Properties properties;
    private JPanel itemsPanel;
    private JPanel gridPanel;
    private JPanel rightPanel;
    private JPanel buttonPanel;
    private IconLabel barcodeField;
    private IconLabel quantityLabel;
    private JLabel totalLabel;
    private final ProductImagePanel productImage;
    private RestrictedTextField commentField;
    /**
     * A digits-only DigitField in lite mode, otherwise a RestrictedTextField limited to a fixed
     * character set; its key listener, input map and popup are wired in the constructor.
     */
    JTextField barcodeTextField;
    private IntegerSpinner quantitySpinner;
    private IconButton cashInButton;
    private IconButton cashOutButton;
    private IconButton calculatorButton;
    private IconButton clearButton;
    private IconButton processButton;
    private IconButton deleteButton;
    IconButton addButton;
    private IconButton newSupplierButton;
    private IconButton percentButton;
    private IconButton createBarcodeButton;
    private IconButton reprintButton;
    private IconButton labelButton;
    private IconButton truperButton;
    IconButton orderButton;
    private IconButton decreaseButton;
    private IconButton syncButton;
    /**
     * The three line lists. Their tab positions are fixed: index 0 detail, 1 physical changes, 2
     * credit notes; many handlers branch on detailTabs.getSelectedIndex() using these numbers.
     */
    PurchaseDetailPanel detailTab;
    CompraPanel physicalChangesTab;
    PurchaseLinesPanel creditNoteTab;
    PedidosPanel ordersPanel;
    private TicketPanel ticketsPanel;
    /**
     * Local product list that scans, edits and the load dialogs look products up in;
     * replaceProduct and addProduct on it are what later lookups see.
     */
    final ProductSuggestionBase productListPanel;
    DatabaseConnectionManager connection;
    final Employee employee;
    final JTabbedPane mainTabs;
    final JTabbedPane detailTabs;
    /**
     * Last presentation and quantity dialog opened by the add-to-tab methods; replaced on each add
     * that needs one.
     */
    private ProductSaleDialog lineDialog;
    /**
     * Kept so openProductForm can reuse an add-product window that is still displayable instead of
     * opening a second one.
     */
    private AddProductFrame productForm;
    /**
     * Purchase saved in this session; the reprint button uses it first and falls back to the last
     * id in the compra table.
     */
    private Compra lastPurchase;
    /**
     * Reused between payment attempts of the same purchase so a cancelled dialog reopens with
     * fresh totals through setPaymentData; set to null after a clear or a saved purchase so the
     * next one builds a new dialog.
     */
    private PaymentDialog paymentDialog;
    /**
     * Per-register backup files built in the constructor from cajaId: detail lines here, physical
     * changes in backupCreditPath and credit-note lines in backupNoteCreditPath.
     */
    private String backupDetailPath;
    private String backupCreditPath;
    private String backupNoteCreditPath;
    private JToggleButton hideRightPanelToggle;
    /**
     * When selected, addToCart opens an inventory-adjustment dialog for the product instead of
     * adding a purchase line.
     */
    private JToggleButton inventoryToggle;
    /**
     * When checked, a 14-character scan is reduced to the code from GtinValidator.extractItf14Code
     * before lookup.
     */
    private JCheckBox readBoxCheck;
    /**
     * Receive update(null, Object[]{cajaId, direction}) on Ctrl+Left and Ctrl+Right.
     */
    private List<Observer> observers = new ArrayList<>();
    /**
     * Register number; names the backup files and is sent to observers.
     */
    private int cajaId;
    /**
     * Read once at construction: true when the GIRO setting is REFACCIONARIA, which adds the
     * decrease button and leaves plain Minus and Subtract unbound on the barcode field.
     */
    private boolean autoPartsMode = AppSetting.GIRO.getValue().equalsIgnoreCase("REFACCIONARIA");
    private final float[] textSizes = {20.0F, 30.0F, 40.0F, 50.0F};

    /**
     * Builds the widgets, chooses which are added from liteMode, edition and business-type
     * settings, wires all listeners and key bindings, then restores any backup of an unfinished
     * purchase for this register. products seeds the suggestion list used for code lookups.
     */
    public JPanelCompraProveedor(ArrayList<Producto> products, Employee employee, int cajaId) {
        super(new BorderLayout());
        ordersPanel = new PedidosPanel(employee);
        ticketsPanel = new TicketPanel(employee);
        this.employee = employee;
        mainTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        detailTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        this.cajaId = cajaId;
        // Example for cajaId 3: the files are c_3.ser, c_cf_3.ser and c_nc_3.ser in the backup
        // folder under the data directory.
        backupDetailPath = AppUtils.getDataDir() + "backup" + File.separator + "c_" + cajaId + ".ser";
        backupCreditPath = AppUtils.getDataDir() + "backup" + File.separator + "c_cf_" + cajaId + ".ser";
        backupNoteCreditPath = AppUtils.getDataDir() + "backup" + File.separator + "c_nc_" + cajaId + ".ser";
        this.productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_100x100.png"), 100);
        properties = AppUtils.getDrawerSettings();
        itemsPanel = new JPanel(new FlowLayout());
        gridPanel = new JPanel(new GridLayout(3, 1));
        // Lite mode accepts digits only; otherwise the field allows upper-case letters with Ñ,
        // digits, '-', '_', space and '#', so internal keys can be typed as well as barcodes.
        if (AppUtils.liteMode) {
            barcodeTextField = new DigitField(12, 18);
        } else {
            RestrictedTextField field = new RestrictedTextField("", 12, 18, "");
            char[] allowedCharacters = {
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                'M', 'N', 'Ñ', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_', ' ', '#'};
            field.setAllowedChars(allowedCharacters, false);
            barcodeTextField = field;
        }
        barcodeField = new IconLabel("a/barcode_25x25.png", "a/barcode_red_25x25.png", barcodeTextField, 20);
        barcodeField.setDisplayedMnemonic(KeyEvent.VK_C);
        quantityLabel = new IconLabel("CANTIDAD: ", 20);
        // Quantity from 1 to 500 in steps of 1; it is reset to 1 after each add or edit and hands
        // focus back to the barcode field.
        quantitySpinner = new IntegerSpinner(1, 1, 500, 1);
        quantitySpinner.setNextFocus(barcodeTextField);
        commentField = new RestrictedTextField("", 18, 30, "COMENTARIO");
        readBoxCheck = new JCheckBox("LEER CAJA");
        buttonPanel = new JPanel(new FlowLayout());
        totalLabel = new JLabel("$0.00");
        totalLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 50));
        connection = DatabaseConnectionManager.getInstance();
        rightPanel = new JPanel(new BorderLayout());
        detailTab = new PurchaseDetailPanel();
        physicalChangesTab = new CompraPanel();
        creditNoteTab = new PurchaseLinesPanel();
        // Gives the detail tab two suppliers that add the physical-change and credit-note tax
        // totals, first and second tax separately, so it reads the other tabs' current values each
        // time it asks instead of a copy taken now.
        detailTab.setBaseSuppliers(
                () -> physicalChangesTab.getTotalImpuesto1() + creditNoteTab.getFirstTaxTotal(),
                () -> physicalChangesTab.getTotalImpuesto2() + creditNoteTab.getSecondTaxTotal());
        clearButton = new IconButton("LIMPIAR COMPRA", "/i/a/limpiar_50x50.png", 18);
        processButton = new IconButton("PROCESAR COMPRA", "/i/sell.png", KeyEvent.VK_P, "Presione el botón para procesar compra . Atajo (alt + P)", 18);
        deleteButton = new IconButton(AppStrings.DELETE_LABEL + " PRODUCTO", "/i/deleteTable.png", KeyEvent.VK_E, "Presione el botón para eliminar el producto seleccionado. Atajo (alt + E)", 18);
        addButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 18);
        newSupplierButton = new IconButton(AppStrings.SUPPLIER_LABEL, "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " NUEVO " + AppStrings.SUPPLIER_LABEL);
        percentButton = new IconButton("PORCENTAJE", "/i/porcentaje_25x25.png", "CALCULAR PORCENTAJE");
        createBarcodeButton = new IconButton("", "/i/addProduct_25x25.png", "PRESIONA EL BOTÓN PARA CREAR UN CÓDIGO DE BARRAS");
        reprintButton = new IconButton("REIMPRIMIR", "/i/a/print_25x25.png", AppStrings.PRINT_LABEL + " TICKET DE ÚLTIMA COMPRA REALIZADA");
        labelButton = new IconButton(AppStrings.PRINT_LABEL + " ETIQUETA", "/i/preciador_25x25.png", AppStrings.PRINT_LABEL + " ETIQUETA DEL ÚLTIMO PRODUCTO AGREGADO");
        truperButton = new IconButton("TRUPER", "/i/config2_25x25.png", "CONFIGURAR CATALOGO DE TRUPER");
        orderButton = new IconButton("PEDIDO", "/i/a/nota_credito_25x25.png", "Presiona para guardar el pedido");
        decreaseButton = new IconButton("", "/i/minus_25x25.png", "DISMINUIR PRODUCTO SELECCIONADO");
        calculatorButton = new IconButton("", "/i/a/calculator_25x25.png", "ABRIR CALCULADORA");
        cashInButton = new IconButton("ENTRADA DE EFECTIVO", "/i/a/in_cash_25x25.png", "INGRESAR EFECTIVO EN CAJA");
        cashOutButton = new IconButton("SALIDA DE EFECTIVO", "/i/a/out_cash_25x25.png", "RETIRAR EFECTIVO EN CAJA");
        showIcon = AppUtils.loadIcon("show_25x25.png");
        hideIcon = AppUtils.loadIcon("hide_25x25.png");
        hideRightPanelToggle = new JToggleButton("");
        hideRightPanelToggle.setIcon(hideIcon);
        inventoryToggle = new JToggleButton("INVENTARIO");
        inventoryToggle.setIcon(AppUtils.loadIcon("stock_in_25x25.png"));
        syncButton = new IconButton(AppStrings.SYNC_LABEL, "/i/sync_25x25.png", KeyEvent.VK_S, 18);
        AppUtils.setHint(barcodeTextField, "Escanea el código de barras de un producto");
        // The suggestion panel is bound to the barcode field, so typing there filters the product
        // list.
        productListPanel = new ProductSuggestionBase(products, barcodeTextField);
        // Captured for the anonymous listeners below, where this would refer to the listener
        // itself.
        final JPanelCompraProveedor owner = this;
        // barcodeTextField
        barcodeTextField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());
        // Tab is removed from the field's focus-traversal keys just above, so it arrives here as a
        // typed character and a scanner that ends codes with Tab behaves like one that ends with
        // Enter. The event is consumed so the character never reaches the text.
        barcodeTextField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER || ke.getKeyChar() == KeyEvent.VK_TAB) {
                    ke.consume();
                    owner.barcodeTextField.requestFocus();
                    String code = owner.barcodeTextField.getText().trim();
                    // scanBarcode clears the field and returns before its background lookup ends,
                    // so this backup captures the lines as they were; the ENCONTRADO branch
                    // schedules another one after the product is added.
                    owner.scanBarcode(code);
                    owner.scheduleBackup();
                }
            }

            @Override
            public final void keyPressed(KeyEvent e) {
                // Lite mode has none of the Ctrl shortcuts below.
                if (AppUtils.liteMode) {
                    return;
                }
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_UP) {
                    // ctrl + flecha arriba - mover arriba item seleccionado
                    e.consume();
                    owner.moveItemUp();
                }
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    // ctrl + flecha abajo - mover abajo item seleccionado
                    owner.moveItemDown();
                }
                // Ctrl+Left and Ctrl+Right do not change this panel; they only tell the observers,
                // with this register's id, which direction was pressed.
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_LEFT) {
                    // ctrl + flecha izquierda
                    owner.notifyObservers(owner.cajaId, "IZQUIERDA");
                }
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    // ctrl + flecha derecha
                    owner.notifyObservers(owner.cajaId, "DERECHA");
                }
                // Ctrl+Minus works even in auto-parts mode, where the plain Minus and Subtract
                // bindings are not installed.
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_MINUS
                        || e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
                    // ctrl + (-) disminuir cantidad en tabla de detalle compra
                    owner.decreaseQuantity();
                }
                // Adds the spinner value, not just one, to the selected line of the shown tab.
                if ((e.isControlDown() && e.getKeyCode() == KeyEvent.VK_EQUALS)
                        || (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_PLUS)
                        || (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ADD)) {
                    // ctrl + (+) aumentar cantidad en tabla de detalle compra
                    owner.changeQuantity((Integer) owner.quantitySpinner.getValue());
                }
            }
        });
        // commentField
        commentField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(KeyEvent ke) {
                // Enter in the comment field adds no line: it refreshes the backup, which copies
                // the comment into the first detail line, and returns to the barcode field.
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    owner.barcodeTextField.setText("");
                    owner.scheduleBackup();
                    owner.barcodeTextField.requestFocus();
                }
            }
        });
        // productImage
        itemsPanel.add(productImage);
        // panel y sub paneles
        JPanel panel = new JPanel(new FlowLayout());
        JPanel toolsPanel = new JPanel(new FlowLayout());
        JPanel actionsPanel = new JPanel(new FlowLayout());
        panel.add(barcodeField);
        panel.add(barcodeTextField);
        panel.add(quantityLabel);
        panel.add(quantitySpinner);
        // The test reads: not lite mode, or lite mode with edition 2. The same test gates the
        // actions row, the right panel and most of the row popup below.
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) {
            panel.add(commentField);
        }
        if (!AppUtils.liteMode) {
            panel.add(readBoxCheck);
        }
        if (AppUtils.liteMode && AppUtils.edition == 2) {
            toolsPanel.add(inventoryToggle);
        }
        toolsPanel.add(cashOutButton);
        toolsPanel.add(cashInButton);
        if (!AppUtils.liteMode) {
            toolsPanel.add(percentButton);
            toolsPanel.add(calculatorButton);
        }
        // Creating products from this screen also needs the AGREGAR_COMPRAS_A_PROVEEDOR setting;
        // scanBarcode uses the same setting to decide whether an unknown code offers to create a
        // product.
        if ((!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) && AppSetting.AGREGAR_COMPRAS_A_PROVEEDOR.getBoolean()) {
            toolsPanel.add(createBarcodeButton);
        }
        if (autoPartsMode) {
            actionsPanel.add(decreaseButton);
        }
        if (!AppUtils.liteMode) {
            actionsPanel.add(newSupplierButton);
        }
        actionsPanel.add(reprintButton);
        // The Truper catalogue button appears only when GIRO equals this business type, ignoring
        // case.
        if (AppSetting.GIRO.getValue().equalsIgnoreCase("FERRETERIA / TLAPALERIA / CONSTRUCCION")) {
            actionsPanel.add(truperButton);
        }
        actionsPanel.add(labelButton);
        if (!AppUtils.liteMode) {
            actionsPanel.add(orderButton);
            actionsPanel.add(hideRightPanelToggle);
        }
        gridPanel.add(panel);
        gridPanel.add(toolsPanel);
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) {
            gridPanel.add(actionsPanel);
        }
        itemsPanel.add(gridPanel);
        // buttonPanel
        buttonPanel.add(clearButton);
        buttonPanel.add(processButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(totalLabel);
        mainTabs.addTab("LISTA DE PRODUCTOS", AppUtils.loadIcon("ListaProductos_25x25.png"), productListPanel);
        if (!AppUtils.liteMode) {
            mainTabs.addTab("PEDIDOS", AppUtils.loadIcon("a/nota_credito_25x25.png"), ordersPanel);
            mainTabs.addTab("TICKETS", AppUtils.loadIcon("receipt_25x25.png"), ticketsPanel);
        }
        rightPanel.add(mainTabs, BorderLayout.CENTER);
        JPanel productPanel;
        (productPanel = new JPanel(new GridLayout(1, 2))).add(addButton);
        // The sync button appears with several registers or, outside lite mode, with the mobile
        // server enabled.
        if (AppSetting.IS_MULTICAJA.getBoolean() || (!AppUtils.liteMode && AppSetting.HABILITAR_SERVIDOR_MOBILE.getBoolean())) {
            productPanel.add(syncButton);
        }
        rightPanel.add(productPanel, BorderLayout.SOUTH);
        detailTabs.addTab("DETALLE DE COMPRA", AppUtils.loadIcon("a/detalle_productos_25x25.png"), detailTab);
        if (!AppUtils.liteMode) {
            String giro = AppSetting.GIRO.getValue().toUpperCase();
            // Physical changes and credit notes are added only for these business types outside
            // lite mode; elsewhere detailTabs holds the detail tab alone and the index 1 and 2
            // branches in the handlers do not match.
            if (giro.contains("ABARROTES") || giro.contains("FRUTAS")) {
                detailTabs.addTab("CAMBIOS FISICOS", AppUtils.loadIcon("a/cambio_fisico_25x25.png"), physicalChangesTab);
                detailTabs.addTab("NOTA DE CRÉDITO", AppUtils.loadIcon("a/nota_credito_25x25.png"), creditNoteTab);
            }
        }
        super.add(itemsPanel, BorderLayout.NORTH);
        super.add(detailTabs, BorderLayout.CENTER);
        super.add(buttonPanel, BorderLayout.SOUTH);
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) {
            super.add(rightPanel, BorderLayout.EAST);
        }
        // The panel's own actionPerformed dispatches these buttons by comparing the event source.
        cashOutButton.addActionListener(this);
        cashInButton.addActionListener(this);
        clearButton.addActionListener(this);
        processButton.addActionListener(this);
        deleteButton.addActionListener(this);
        addButton.addActionListener(this);
        calculatorButton.addActionListener(this);
        newSupplierButton.addActionListener(this);
        percentButton.addActionListener(this);
        createBarcodeButton.addActionListener(this);
        reprintButton.addActionListener(this);
        labelButton.addActionListener(this);
        readBoxCheck.addActionListener(this);
        truperButton.addActionListener(this);
        orderButton.addActionListener(this);
        decreaseButton.addActionListener(this);
        syncButton.addActionListener(this);
        barcodeTextField.addFocusListener(this);
        connection = DatabaseConnectionManager.getInstance();
        JPopupMenu menu = new JPopupMenu();
        // The price item opens openEditDialog for the selected row, the same editor as a
        // double-click on the table.
        JMenuItem menuItem;
        (menuItem = new JMenuItem(AppStrings.UPDATE_LABEL + " PRECIO VENTA/COMPRA", AppUtils.loadIcon("price_25x25.png"))).addActionListener((ActionEvent e) -> {
            try {
                openEditDialog();
            } catch (CloneNotSupportedException ex) {
                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        JMenuItem changePresentationItem;
        (changePresentationItem = new JMenuItem("CAMBIAR PRESENTACIÓN", AppUtils.loadIcon("cambiar_producto_25x25.png"))).addActionListener(this::changePresentation);
        JMenuItem manageCodesItem;
        (manageCodesItem = new JMenuItem("ADMINISTRAR CÓDIGOS Y CLAVES", AppUtils.loadIcon("sku_25x25.png"))).addActionListener(this::manageCodes);
        JMenuItem moveUpItem;
        (moveUpItem = new JMenuItem("SUBIR", AppUtils.loadIcon("up_25x25.png"))).addActionListener((ActionEvent e) -> {
            this.moveItemUp();
        });
        JMenuItem moveDownItem;
        (moveDownItem = new JMenuItem("BAJAR", AppUtils.loadIcon("down_25x25.png"))).addActionListener((ActionEvent e) -> {
            this.moveItemDown();
        });
        JMenuItem copyBarcodeItem;
        (copyBarcodeItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"))).addActionListener(this::copyBarcode);
        // Lite edition 2 gets price edit and presentation change; full mode also gets code
        // management and row moves; copy barcode is added in all modes.
        if (!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) {
            menu.add(menuItem);
            menu.add(changePresentationItem);
            if (!AppUtils.liteMode) {
                menu.add(manageCodesItem);
                menu.add(moveUpItem);
                menu.add(moveDownItem);
            }
        }
        menu.add(copyBarcodeItem);
        detailTab.table.setComponentPopupMenu(menu);
        JPopupMenu priceMenu = new JPopupMenu();
        JMenuItem priceItem;
        (priceItem = new JMenuItem(AppStrings.UPDATE_LABEL + " PRECIO VENTA/COMPRA", AppUtils.loadIcon("price_25x25.png"))).addActionListener((ActionEvent e) -> {
            try {
                openEditDialog();
            } catch (CloneNotSupportedException ex) {
                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        priceMenu.add(priceItem);
        detailTab.table.setComponentPopupMenu(menu);
        // Selecting a detail row shows its product image and price, then sends focus back to the
        // barcode field so the next scan still lands there.
        detailTab.table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && detailTab.hasSelection()) {
                showProductPreview(detailTab.selectedLine().getProducto());
                barcodeTextField.requestFocus();
            }
        });
        physicalChangesTab.tabla.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && physicalChangesTab.haySeleccion()) {
                CambioFisico line = physicalChangesTab.getSeleccionada();
                if (line != null) {
                    showProductPreview(line.getProducto());
                }
                barcodeTextField.requestFocus();
            }
        });
        creditNoteTab.table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && creditNoteTab.hasSelection()) {
                DetalleNotaCredito line = creditNoteTab.getSelectedLine();
                if (line != null) {
                    showProductPreview(line.getProducto());
                }
                barcodeTextField.requestFocus();
            }
        });
        // All of these keys go through keyAction, which does nothing while the detail list is
        // empty, even when another tab is showing.
        InputMap input = barcodeTextField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = barcodeTextField.getActionMap();
        bindKey(input, actionMap, KeyEvent.VK_UP, "up", this::moveSelectionUp);
        bindKey(input, actionMap, KeyEvent.VK_DOWN, "down", this::moveSelectionDown);
        bindKey(input, actionMap, KeyEvent.VK_DELETE, "delete", this::removeItem);
        // When AppUtils.isBackspaceEnabled() is true, Backspace on the barcode field is bound to
        // removeItem like Delete.
        if (AppUtils.isBackspaceEnabled()) {
            bindKey(input, actionMap, KeyEvent.VK_BACK_SPACE, "back", this::removeItem);
        }
        bindKey(input, actionMap, KeyEvent.VK_EQUALS, "equal", () -> changeQuantity((Integer) quantitySpinner.getValue()));
        bindKey(input, actionMap, KeyEvent.VK_PLUS, "add", () -> changeQuantity((Integer) quantitySpinner.getValue()));
        bindKey(input, actionMap, KeyEvent.VK_ADD, "plus", () -> changeQuantity((Integer) quantitySpinner.getValue()));
        // In auto-parts mode plain Minus stays a typed character, and decreasing is done with the
        // button or Ctrl+Minus.
        if (!autoPartsMode) {
            bindKey(input, actionMap, KeyEvent.VK_MINUS, "minus", this::decreaseQuantity);
            bindKey(input, actionMap, KeyEvent.VK_SUBTRACT, "reduce", this::decreaseQuantity);
        }
        // In the product list Enter and Tab both run handleSelection; Tab traversal is switched
        // off first so Tab reaches this input map.
        InputMap productInput = productListPanel.table.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap productActions = productListPanel.table.getActionMap();
        productListPanel.table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());
        productInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "enter");
        productInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        productActions.put("enter", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                owner.handleSelection();
            }
        });
        hideRightPanelToggle.addItemListener(this);
        inventoryToggle.addItemListener(this);
        // Double-click on the product, orders or tickets list also runs handleSelection, which
        // acts according to the right-hand tab shown.
        addOpenOnDoubleClick(productListPanel.table);
        addOpenOnDoubleClick(ordersPanel.getTabla());
        addOpenOnDoubleClick(ticketsPanel.getTable());
        // Double-click edits prices of the selected line; any click returns focus to the barcode
        // field.
        detailTab.table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if ((!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) && e.getClickCount() == 2) {
                    try {
                        owner.openEditDialog();
                    } catch (CloneNotSupportedException ex) {
                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                owner.barcodeTextField.requestFocus();
            }
        });
        creditNoteTab.table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if ((!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) && e.getClickCount() == 2) {
                    try {
                        owner.openCreditNoteEdit();
                    } catch (CloneNotSupportedException ex) {
                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                owner.barcodeTextField.requestFocus();
            }
        });
        addFocusOnClick(physicalChangesTab.tabla);
        addFocusOnClick(creditNoteTab.table);
        JPopupMenu popupMenu = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem pasteItem;
        String pasteLabel = "PEGAR " + AppStrings.BARCODE_LABEL;
        (pasteItem = new JMenuItem(pasteLabel, AppUtils.loadIcon("paste_25x25.png"))).addActionListener(this::pasteBarcode);
        pasteItem.setFont(font);
        popupMenu.add(pasteItem);
        barcodeTextField.setComponentPopupMenu(popupMenu);
        // Clicking a tab header previews the selected line of the tab now shown; for tabs 1 and 2
        // the selected line is also checked for null before use.
        detailTabs.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if (detailTabs.getSelectedIndex() == 0 && detailTab.hasSelection()) {
                    Producto product = detailTab.selectedLine().getProducto();
                    showProductPreview(product);
                }
                CambioFisico physicalLine;
                if (detailTabs.getSelectedIndex() == 1 && physicalChangesTab.haySeleccion()
                        && (physicalLine = physicalChangesTab.getSeleccionada()) != null) {
                    showProductPreview(physicalLine.getProducto());
                }
                DetalleNotaCredito creditLine;
                if (detailTabs.getSelectedIndex() == 2 && creditNoteTab.hasSelection()
                        && (creditLine = creditNoteTab.getSelectedLine()) != null) {
                    showProductPreview(creditLine.getProducto());
                }
                owner.barcodeTextField.requestFocus();
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
            }
        });
        mainTabs.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                owner.barcodeTextField.requestFocus();
            }
        });
        // Restores an unfinished purchase for this register. The comment was saved inside the
        // first detail line by scheduleBackup, so it is read back from there, and the lists are
        // restored before refreshTotals so the label shows the restored total.
        try {
            ArrayList<DetalleCompra> items;
            if ((items = loadBackup(backupDetailPath, DetalleCompra.class)) != null && !items.isEmpty()) {
                items.forEach(detailTab::addLine);
                commentField.setText(items.get(0).getComentario());
                detailTab.selectRowOrFirst(0);
            }
            ArrayList<CambioFisico> physicalItems;
            if ((physicalItems = loadBackup(backupCreditPath, CambioFisico.class)) != null && !physicalItems.isEmpty()) {
                physicalItems.forEach(physicalChangesTab::agregar);
                physicalChangesTab.seleccionarHasta(0);
            }
            ArrayList<DetalleNotaCredito> creditItems;
            if ((creditItems = loadBackup(backupNoteCreditPath, DetalleNotaCredito.class)) != null && !creditItems.isEmpty()) {
                creditItems.forEach(creditNoteTab::addLine);
                creditNoteTab.scrollToRow(0);
            }
            refreshTotals();
        } catch (Throwable ex) {
            // Any failure while loading or adding restored lines deletes all three files, so a bad
            // backup is not retried on the next start.
            AppUtils.deleteFileQuietly(backupDetailPath);
            AppUtils.deleteFileQuietly(backupCreditPath);
            AppUtils.deleteFileQuietly(backupNoteCreditPath);
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al procesar respaldos de compra, archivos eliminados", ex);
        }
        barcodeTextField.requestFocus();
        //BTN F12 PROCESAR COMPRA
        InputMap shortcutInput = barcodeTextField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap shortcutActions = barcodeTextField.getActionMap();
        // F12 calls processPurchase directly, skipping the button's list checks; processPurchase
        // repeats them itself.
        shortcutInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12_pressed");
        shortcutActions.put("F12_pressed", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                owner.processPurchase();
            }
        });
        //BTN F11 RECALCULAR TOTALES
        shortcutInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "F11_pressed");
        shortcutActions.put("F11_pressed", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                owner.refreshTotals();
                owner.scheduleBackup();
            }
        });
        //BTN F9 OCULTAR PANEL DERECHO
        shortcutInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9_pressed");
        // F9 flips the toggle; itemStateChanged then hides or shows the right panel.
        shortcutActions.put("F9_pressed", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (owner.hideRightPanelToggle.isSelected()) {
                    owner.hideRightPanelToggle.setSelected(false);
                } else {
                    owner.hideRightPanelToggle.setSelected(true);
                }
                owner.barcodeTextField.requestFocus();
            }
        });
        //BTN F10 MUEVE EL FOCO AL PANEL DE PRODUCTOS
        shortcutInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "F10_pressed");
        // F10 puts focus in the product list's filter field.
        shortcutActions.put("F10_pressed", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                owner.productListPanel.focusField();
            }
        });
        //BTN F11 MUEVE EL FOCO AL PANEL DE PRODUCTOS
        shortcutInput.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "F11_pressed");
        shortcutActions.put("F11_pressed", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                owner.productListPanel.focusField();
            }
        });
    }

    /**
     * Resolves a scanned or typed code and acts on it. Cheap local lookups run on the event
     * thread; catalogue, deleted-product and online searches run on barcodeExecutor, and the
     * outcome is handled back on the event thread as one of four cases: add the product, offer to
     * create it from the online catalogue, offer to recover a deleted one, or offer to create a
     * new one when the code is a valid barcode.
     */
    private void scanBarcode(String raw) {
        // An empty scan only clears the field.
        if (raw == null || raw.isEmpty()) {
            barcodeTextField.setText("");
            return;
        }
        // Normalized with AppUtils.padWith and '0'; if nothing is left after trimming, the scan is
        // dropped.
        String code = AppUtils.padWith(raw, '0').trim();
        if (code.isEmpty()) {
            barcodeTextField.setText("");
            return;
        }
        String itf14;
        // With LEER CAJA checked, a 14-character scan is treated as a box code: the code from
        // GtinValidator.extractItf14Code replaces the normalized code, unless extraction returns
        // an empty string.
        if (readBoxCheck.isSelected() && raw.length() == 14 && !(itf14 = GtinValidator.extractItf14Code(raw)).isEmpty()) {
            code = AppUtils.padWith(itf14, '0');
        }
        final String finalCode = code;
        // The raw text is tried first, then the normalized or box-derived code, against the local
        // product list.
        Producto product = productListPanel.findByCode(raw);
        if (product == null && !finalCode.isEmpty()) {
            product = productListPanel.findByCode(finalCode);
        }
        // Clearing before the background work lets the next scan be typed while this one is
        // resolved.
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
        final Producto foundProduct = product;
        // Only finalCode, foundProduct and raw are captured, so the worker does not read Swing
        // state except readBoxCheck later on the event thread.
        barcodeExecutor.execute(() -> {
            ResultadoEscaneoBarcode result = null;
            try {
                Producto resolvedProduct = foundProduct;
                // The online ProductCatalog is searched only when nothing matched locally and
                // online sync is enabled and connected, in the same raw-then-normalized order.
                if (resolvedProduct == null && AppUtils.isOnlineSyncEnabled() && AppUtils.isConnected()) {
                    ProductCatalog catalog = ProductCatalog.getInstance();
                    Producto catalogProduct = catalog.searchProduct(raw);
                    if (catalogProduct == null && !raw.equals(finalCode) && !finalCode.isEmpty()) {
                        catalogProduct = catalog.searchProduct(finalCode);
                    }
                    if (catalogProduct != null) {
                        // A catalogue hit is mapped back to the local list by its code and then by
                        // its clave; only when neither exists is it reported as a new catalogue
                        // product.
                        resolvedProduct = productListPanel.findByCode(catalogProduct.getCodigo());
                        if (resolvedProduct == null
                                && catalogProduct.getClave() != null && !catalogProduct.getClave().isEmpty()) {
                            resolvedProduct = productListPanel.findByCode(catalogProduct.getClave());
                        }
                        if (resolvedProduct == null) {
                            result = new ResultadoEscaneoBarcode(BarcodeScanType.TRUPER_NUEVO, raw, finalCode, catalogProduct, null);
                        }
                    }
                }
                if (result == null) {
                    if (resolvedProduct != null) {
                        // inicializarValores runs here on the worker thread, so the event thread
                        // receives a product that is already prepared.
                        resolvedProduct.inicializarValores();
                        result = new ResultadoEscaneoBarcode(BarcodeScanType.ENCONTRADO, raw, finalCode, resolvedProduct, null);
                    } else {
                        // Falls back to deleted products stored locally; a hit counts only with a
                        // positive id and activo false, anything else is reported as not found.
                        Producto deletedProduct = findLocalProduct(raw);
                        if (deletedProduct == null && !raw.equals(finalCode) && !finalCode.isEmpty()) {
                            deletedProduct = findLocalProduct(finalCode);
                        }
                        if (deletedProduct != null && deletedProduct.getId() > 0 && !deletedProduct.isActivo()) {
                            // The recover prompt shows the product's saved image when its file
                            // exists, otherwise a red cancel icon.
                            String imgPath = AppUtils.getProductImageDir() + deletedProduct.getId() + ".png";
                            ImageIcon icon = AppUtils.fileExists(imgPath)
                                    ? AppUtils.readIcon(imgPath)
                                    : AppUtils.loadIcon("cancel_red_50x50.png");
                            result = new ResultadoEscaneoBarcode(BarcodeScanType.ELIMINADO, raw, finalCode, deletedProduct, icon);
                        } else {
                            result = new ResultadoEscaneoBarcode(BarcodeScanType.NO_ENCONTRADO, raw, finalCode, null, null);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure in the lookup is shown to the user as the ordinary not-found
                // message, and the scan ends there.
                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al procesar codigo de barra: " + raw, ex);
                SwingUtilities.invokeLater(() -> {
                    AppUtils.showError(AppStrings.PRODUCT_LABEL, AppStrings.notFoundLabel() + ", VERIFIQUE", 3);
                    barcodeTextField.requestFocus();
                });
                return;
            }
            final ResultadoEscaneoBarcode scan = result;
            // All dialogs and table changes for the scan happen here on the event thread.
            SwingUtilities.invokeLater(() -> {
                switch (scan.tipo()) {
                    case ENCONTRADO -> {
                        addToCart(scan.producto());
                        scheduleBackup();
                    }
                    case TRUPER_NUEVO -> {
                        Producto truperProduct = scan.producto();
                        // This test is true only in lite mode with an edition other than 2; such
                        // editions, or a disabled AGREGAR_COMPRAS_A_PROVEEDOR setting, get the
                        // not-found message instead of the offer. Accepting opens the add form
                        // preloaded with the catalogue product (option 1).
                        if ((AppUtils.liteMode && (!AppUtils.liteMode || AppUtils.edition != 2))
                                || !AppSetting.AGREGAR_COMPRAS_A_PROVEEDOR.getBoolean()) {
                            AppUtils.showError(AppStrings.PRODUCT_LABEL, AppStrings.notFoundLabel() + ", VERIFIQUE", 3);
                        } else if (new ConfirmDialog(AppUtils.ownerFrame(this), truperProduct.getNombre(), "¿AGREGAR PRODUCTO NUEVO?", AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                            addProduct(1, truperProduct);
                        }
                        barcodeTextField.requestFocus();
                    }
                    case ELIMINADO -> {
                        Producto deletedProduct = scan.producto();
                        if (new ConfirmDialog(AppUtils.ownerFrame(this), deletedProduct.getNombre(), "¿RECUPERAR PRODUCTO ELIMINADO?", scan.iconoNotificacion()).getResult() == JOptionPane.YES_OPTION) {
                            recoverProduct(deletedProduct);
                        }
                        barcodeTextField.requestFocus();
                    }
                    case NO_ENCONTRADO -> {
                        // Codes that fail GtinValidator.isValidCode in both forms are rejected
                        // outright, so only valid barcodes can start a new product.
                        if (!GtinValidator.isValidCode(scan.originalBarcode()) && !GtinValidator.isValidCode(scan.barcode())) {
                            AppUtils.showError(AppStrings.PRODUCT_LABEL, AppStrings.notFoundLabel() + ", VERIFIQUE", 3);
                        } else if ((AppUtils.liteMode && (!AppUtils.liteMode || AppUtils.edition != 2))
                                || !AppSetting.AGREGAR_COMPRAS_A_PROVEEDOR.getBoolean()) {
                            AppUtils.showError(AppStrings.PRODUCT_LABEL, AppStrings.notFoundLabel() + ", VERIFIQUE", 3);
                        } else if (new ConfirmDialog(AppUtils.ownerFrame(this), AppStrings.notFoundLabel(), "¿AGREGAR PRODUCTO NUEVO?", AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                            final String productCode = scan.originalBarcode();
                            final boolean readBox = readBoxCheck.isSelected();
                            final Frame frame = AppUtils.ownerFrame(this);
                            if (frame != null) {
                                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            }
                            // The wait cursor is set before the worker starts and restored in
                            // done() whether the lookup succeeded or not.
                            new SwingWorker<ResultadoAgregarProductoCompra, Void>() {
                                @Override
                                protected ResultadoAgregarProductoCompra doInBackground() {
                                    String lookupCode = productCode;
                                    // The box code is derived again here because productCode is
                                    // the original scan, not the code used for the first lookup.
                                    if (readBox && productCode.length() == 14) {
                                        String boxCode = GtinValidator.extractItf14Code(productCode);
                                        if (!boxCode.isEmpty()) {
                                            lookupCode = boxCode;
                                        }
                                    }
                                    // Deleted products are checked again with the final code
                                    // before a new one is built, so a recoverable product is
                                    // recovered rather than duplicated.
                                    Producto deleted = findLocalProduct(lookupCode);
                                    if (deleted != null && deleted.getId() > 0 && !deleted.isActivo()) {
                                        return new ResultadoAgregarProductoCompra(AddProductType.ELIMINADO, deleted, null, AppUtils.loadIcon("cancel_red_50x50.png"));
                                    }
                                    // NUEVO carries the template from findProductByCode, which may
                                    // come from preloaded data, the cloud API or a blank product.
                                    return new ResultadoAgregarProductoCompra(AddProductType.NUEVO, findProductByCode(lookupCode), null, null);
                                }

                                @Override
                                protected void done() {
                                    if (frame != null) {
                                        frame.setCursor(Cursor.getDefaultCursor());
                                    }
                                    try {
                                        ResultadoAgregarProductoCompra resultado = get();
                                        // Recovery asks for confirmation; a new product goes
                                        // straight to the add form.
                                        if (resultado.tipo() == AddProductType.ELIMINADO) {
                                            if (new ConfirmDialog(AppUtils.ownerFrame(JPanelCompraProveedor.this), resultado.producto().getNombre(),
                                                    "¿RECUPERAR PRODUCTO ELIMINADO?", resultado.icono()).getResult() == JOptionPane.YES_OPTION) {
                                                recoverProduct(resultado.producto());
                                            }
                                        } else {
                                            addProduct(1, resultado.producto());
                                        }
                                    } catch (Exception e) {
                                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE,
                                                "Error al procesar producto no encontrado en compras: " + productCode, e);
                                    }
                                    barcodeTextField.requestFocus();
                                }
                            }.execute();
                        }
                        barcodeTextField.requestFocus();
                    }
                    default -> {
                    }
                }
            });
        });
    }

    /**
     * Rebuilds a credit-note line for the product's current presentation, keeping the line's
     * quantity and status; the amounts use the new price and rates. Example: quantity 4 at a new
     * price of 12.50 gives subImporte 50.00 and importe from lineTotal. Used after a price edit so
     * the row shows the new cost.
     */
    private static DetalleNotaCredito copyToCreditLine(Producto producto, int cantidadInicial, PrecioCompra presentacion, DetalleNotaCredito line) {
        return new DetalleNotaCredito(producto, 1, producto.getPrecioVenta(), line.getCantidad(), presentacion.getPrecio(),
                line.getCantidad() * presentacion.getPrecio(), presentacion.getIva(), presentacion.getDescuento(), presentacion.getIeps(),
                presentacion.getNombre(), lineTotal(presentacion, line.getCantidad()), line.getEstado(), presentacion.getCantidad(),
                producto.isPaquete(), producto.isLoteCaducidad());
    }

    /**
     * Same rebuild for a purchase-detail line, keeping quantity and status.
     */
    private static DetalleCompra copyToDetailLine(Producto producto, int cantidadInicial, PrecioCompra presentacion, DetalleCompra line) {
        return new DetalleCompra(producto, 1, producto.getPrecioVenta(), line.getCantidad(), presentacion.getPrecio(),
                line.getCantidad() * presentacion.getPrecio(), presentacion.getIva(), presentacion.getDescuento(), presentacion.getIeps(),
                presentacion.getNombre(), lineTotal(presentacion, line.getCantidad()), line.getEstado(), presentacion.getCantidad(),
                producto.isPaquete(), producto.isLoteCaducidad());
    }

    /**
     * Same rebuild for a physical-change line; updateOrderList copies the old id onto the result.
     */
    private static CambioFisico copyToPhysicalLine(Producto producto, int cantidadInicial, PrecioCompra presentacion, CambioFisico line) {
        return new CambioFisico(producto, 1, producto.getPrecioVenta(), line.getCantidad(), presentacion.getPrecio(),
                line.getCantidad() * presentacion.getPrecio(), presentacion.getIva(), presentacion.getDescuento(), presentacion.getIeps(),
                presentacion.getNombre(), lineTotal(presentacion, line.getCantidad()), line.getEstado(), presentacion.getCantidad(),
                producto.isPaquete(), producto.isLoteCaducidad());
    }

    /**
     * Moves the selection one row up in the detail tab shown. The detail tab handles this itself;
     * the other two tables only move when a row is selected and it is not the first, and the new
     * row is scrolled into view.
     */
    private void moveSelectionUp() {
        switch (detailTabs.getSelectedIndex()) {
            case 0:
                detailTab.selectPreviousRow();
                break;
            case 1: {
                JTable table = physicalChangesTab.tabla;
                int selectedRow;
                if ((selectedRow = table.getSelectedRow()) >= 0 && table.getRowCount() > 1 && selectedRow > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                    Rectangle cellRect = table.getCellRect(selectedRow - 1, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
                break;
            }
            case 2: {
                JTable table = creditNoteTab.table;
                int selectedRow;
                if ((selectedRow = table.getSelectedRow()) >= 0 && table.getRowCount() > 1 && selectedRow > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                    Rectangle cellRect = table.getCellRect(selectedRow - 1, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
                break;
            }
            default:
                break;
        }
        // Clears the field and refocuses it so the next scan starts clean.
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Mirror of moveSelectionUp: on the last row the selection stays put.
     */
    private void moveSelectionDown() {
        switch (detailTabs.getSelectedIndex()) {
            case 0:
                detailTab.selectNextRow();
                break;
            case 1: {
                JTable table = physicalChangesTab.tabla;
                int selectedRow;
                if ((selectedRow = table.getSelectedRow()) >= 0 && table.getRowCount() > 1
                        && selectedRow < table.getRowCount() - 1) {
                    table.requestFocus();
                    table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
                    Rectangle cellRect = table.getCellRect(selectedRow + 1, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
                break;
            }
            case 2: {
                JTable table = creditNoteTab.table;
                int selectedRow;
                if ((selectedRow = table.getSelectedRow()) >= 0 && table.getRowCount() > 1
                        && selectedRow < table.getRowCount() - 1) {
                    table.requestFocus();
                    table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
                    Rectangle cellRect = table.getCellRect(selectedRow + 1, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
                break;
            }
            default:
                break;
        }
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Adds quantity to the selected physical-change line only while the total stays within the
     * quantity bought on the matching detail line. Example: detail 10, already changing 8: adding
     * 3 gives 11, above 10, so the timed message shows and nothing changes; adding 2 is accepted.
     * With no selected physical-change line nothing happens.
     */
    private void addPresentationLine(Producto appProduct, float quantity, String presentationName) {
        CambioFisico physicalChangeSelected;
        if ((physicalChangeSelected = physicalChangesTab.getSeleccionada()) == null) {
            return;
        }
        DetalleCompra detailSelected = detailTab.findLine(physicalChangeSelected.getProducto().getCodigo(), physicalChangeSelected.getPresentacion());
        // A missing detail line also leads to the message rather than an add.
        if (detailSelected != null && detailSelected.getCantidad() >= physicalChangeSelected.getCantidad() + quantity) {
            physicalChangesTab.sumarCantidad(appProduct, presentationName, quantity);
            return;
        }
        AppUtils.showTimedMessage("EXISTENCIA MÁXIMA A CAMBIAR", appProduct.getNombre(), AppUtils.scaledProductIcon(appProduct, 150).getImage(), 10);
    }

    /**
     * Recomputes the detail tab's own totals, then shows the net amount from totalAmount.
     */
    final void refreshTotals() {
        detailTab.refreshTotals();
        totalLabel.setText(AppUtils.formatMoney(totalAmount()));
    }

    public void focusBarcode() {
        barcodeTextField.requestFocus();
    }

    /**
     * Swaps the selected line with the one above directly in the model's row list, using the model
     * index, and moves the selection with it; the first row stays where it is.
     */
    private void moveItemUp() {
        if (detailTab.hasSelection()) {
            final int row = detailTab.selectedModelRow();
            final List<DetalleCompra> data = detailTab.model.rows;
            if (row > 0 && row < data.size()) {
                DetalleCompra line = data.get(row);
                data.set(row, data.get(row - 1));
                data.set(row - 1, line);
                detailTab.selectRowBefore(row);
            }
        }
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Swaps the selected line with the one below; the last row stays where it is.
     */
    private void moveItemDown() {
        if (detailTab.hasSelection()) {
            final int row = detailTab.selectedModelRow();
            final List<DetalleCompra> data = detailTab.model.rows;
            if (row >= 0 && row < data.size() - 1) {
                DetalleCompra line = data.get(row);
                data.set(row, data.get(row + 1));
                data.set(row + 1, line);
                detailTab.selectRowAfter(row);
            }
        }
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Builds the product template for a new code. In lite mode nothing is looked up: an invalid
     * code gets a generated barcode and keeps the normalized code as clave, a valid one becomes
     * the barcode. In full mode, codes that fail every validity test and are not 7 digits also get
     * a generated barcode; others try preloaded ProductData as typed, normalized, and with a
     * leading 0 for 7 or 11 characters, e.g. 12345678901 is retried as 012345678901, then
     * searchProduct.
     */
    private Producto findProductByCode(String code) {
        String normalized = AppUtils.padWith(code, '0');
        if (AppUtils.liteMode) {
            if (!GtinValidator.isValidCode(code) && !GtinValidator.isValidCode(normalized)) {
                return createEmptyProduct(generateBarcode(), normalized);
            }
            return createEmptyProduct(normalized, "");
        }
        if (!GtinValidator.isValidCode(code) && !GtinValidator.isValidCode(normalized) && !GtinValidator.isValidCode("0" + code)
                && (code.length() != 7 || !AppUtils.isNumeric(code))) {
            return createEmptyProduct(generateBarcode(), normalized);
        }
        try {
            ProductData data;
            if (!(data = new ProductData(code)).isFound() && !code.equals(normalized)) {
                data = new ProductData(normalized);
            }
            if (!data.isFound() && (code.length() == 7 || code.length() == 11)) {
                data = new ProductData("0" + code);
            }
            if (data.isFound()) {
                return data.toProduct();
            }
        } catch (RuntimeException e) {
            // Errors from the preloaded data are logged and the search falls through to
            // searchProduct.
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "No se pudo consultar producto precargado: " + normalized, e);
        }
        return searchProduct(code);
    }

    /**
     * Asks the cloud API when CLOUD_SEARCH is on and not in lite mode, except for codes starting
     * with 123 or 50123, the prefixes generateBarcode produces. A product with an empty name or
     * any API error falls back to a blank product carrying the code.
     */
    private Producto searchProduct(String code) {
        boolean useApi = AppSetting.CLOUD_SEARCH.getBoolean() && !AppUtils.liteMode;
        if (useApi && !code.startsWith("123") && !code.startsWith("50123")) {
            try {
                ProductApiClient apiClient = new ProductApiClient();
                Producto producto = apiClient.findProduct(code);
                if (producto != null && !producto.getNombre().isEmpty()) {
                    return producto;
                }
            } catch (RuntimeException e) {
                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "No se pudo consultar producto en API: " + code, e);
            }
        }
        return createEmptyProduct(code, "");
    }

    /**
     * Blank product for the add form with the given barcode and clave, placeholder brand and
     * classification labels and fixed default values for the remaining fields.
     */
    private static Producto createEmptyProduct(String barcode, String clave) {
        return new Producto(barcode, clave, new Marca(AppStrings.NO_BRAND_LABEL), new Classification(AppStrings.NO_CLASSIFICATION_LABEL), AppUtils.emptyIfNull(""), 0.0F, 1.0F, 5.0F, false, "", false, 10.0F, AppUtils.currentDate(), false,
                true, false, 0, false, false, false, false, false, 1, "", "", false, false, 0.0F, "", "", 0.0F, "", false, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * opt -1 and 2 do nothing, 0 creates a product with a freshly generated barcode, and any other
     * value opens the form for the given product. Barcode generation counts database rows, so it
     * runs in a SwingWorker; other options are deferred with invokeLater.
     */
    private void addProduct(int opt, Producto product) {
        if (opt == -1 || opt == 2) {
            return;
        }
        if (opt == 0) {
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() {
                    return generateBarcode();
                }

                @Override
                protected void done() {
                    try {
                        openProductForm(opt, product, get());
                    } catch (Exception e) {
                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "No se pudo generar código de barras para producto nuevo", e);
                        AppUtils.showError(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
                    }
                }
            }.execute();
            return;
        }
        SwingUtilities.invokeLater(() -> openProductForm(opt, product, null));
    }

    /**
     * Reuses an add-product window that is still displayable, loading the product into it only for
     * opt 1; otherwise creates one. A product that already has a code locks the inputs and
     * refreshes the form's product list. For opt 0 the generated barcode replaces the given
     * product's code or seeds a blank product.
     */
    private void openProductForm(int opt, Producto product, String barcode) {
        try {
            if (productForm != null && productForm.isDisplayable()) {
                if (opt == 1 && product != null) {
                    productForm.loadProduct(product);
                    if (!product.getCodigo().isEmpty()) {
                        productForm.setInputEnabled(false);
                        productForm.refreshProducts();
                    }
                }
            } else {
                productForm = new AddProductFrame(this, employee, productListPanel);
                if (opt == 1) {
                    productForm.loadProduct(product);
                    if (!product.getCodigo().isEmpty()) {
                        productForm.setInputEnabled(false);
                        productForm.refreshProducts();
                    }
                }
                if (opt == 0) {
                    Producto producto;
                    if (product == null) {
                        producto = createEmptyProduct(barcode, "");
                    } else {
                        product.setCodigo(barcode);
                        producto = product;
                    }
                    productForm.setInputEnabled(false);
                    productForm.loadProduct(producto);
                }
            }
            productForm.display();
        } catch (RuntimeException e) {
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "No se pudo abrir el formulario para agregar producto", e);
            AppUtils.showError(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
        }
    }

    /**
     * Called with a product that was created or edited; prepares it off the event thread, then
     * adds or replaces it in the local list and cache and adds it to the detail tab. The inventory
     * toggle is cleared first because addToCart would otherwise open the inventory adjustment
     * instead of adding the line.
     */
    public final void saveProduct(Producto product) {
        if (product == null) {
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                product.inicializarValores();
                return null;
            }

            @Override
            protected void done() {
                if (!productListPanel.containsCode(product.getCodigo())) {
                    productListPanel.addProduct(product);
                } else {
                    productListPanel.replaceProduct(product);
                }
                ProductCache.addAsync(product);
                detailTabs.setSelectedIndex(0);
                if (inventoryToggle != null && inventoryToggle.isSelected()) {
                    inventoryToggle.setSelected(false);
                }
                addToCart(product);
                scheduleBackup();
            }
        }.execute();
    }

    /**
     * Numbers new products from the product row count. With USE_EAN8_BARCODE, 250 rows give 1250
     * and the text 1231250, completed by GtinValidator.padToValidCode; otherwise 250 rows give
     * 10250 and 501234510250, to which an EAN-13 check digit is appended. It queries the database,
     * and both callers here run it inside SwingWorker background work.
     */
    final String generateBarcode() {
        Properties config = AppUtils.readConfig();
        boolean useEan8 = Boolean.parseBoolean(config.getProperty("USE_EAN8_BARCODE"));
        if (useEan8) {
            int productCount = connection.countRows("producto") + 1000;
            return GtinValidator.padToValidCode("123" + productCount);
        }
        int productCount = connection.countRows("producto") + 10000;
        return BarcodeGenerator.addEan13CheckDigit("5012345" + productCount);
    }

    /**
     * Registers keyCode without modifiers on the given maps under actionKey, wrapped by keyAction.
     */
    private void bindKey(InputMap inputMap, ActionMap actionMap, int keyCode, String actionKey, Runnable action) {
        inputMap.put(KeyStroke.getKeyStroke(keyCode, 0), actionKey);
        actionMap.put(actionKey, keyAction(action));
    }

    /**
     * Wraps a key action so it runs only while the detail list has at least one row.
     */
    private AbstractAction keyAction(Runnable action) {
        return new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (!detailTab.model.rows.isEmpty()) {
                    action.run();
                }
            }
        };
    }

    /**
     * Lowers the selected line of the shown tab by one but never below 1; removing a line goes
     * through removeItem. On the detail tab a linked physical change larger than the new quantity
     * is clamped to it: detail 5 becomes 4 with a change of 5, so the change is set to 4 and its
     * subImporte to its price times 4.
     */
    private void decreaseQuantity() {
        if (detailTabs.getSelectedIndex() == 0) {
            DetalleCompra detailSelected;
            if ((detailSelected = detailTab.selectedLine()) != null && detailSelected.getCantidad() > 1.0F) {
                detailTab.updateLine(detailSelected.getProducto(), detailSelected.getPresentacion(), -1.0F);
            }
            // Read again because updateLine may have replaced the selected line object.
            detailSelected = detailTab.selectedLine();
            if (detailSelected != null && physicalChangesTab.contieneProductoPresentacion(detailSelected.getProducto().getCodigo(), detailSelected.getPresentacion())) {
                CambioFisico physicalChange = physicalChangesTab.buscarLinea(detailSelected.getProducto().getCodigo(), detailSelected.getPresentacion());
                if (detailSelected.getCantidad() < physicalChange.getCantidad()) {
                    physicalChange.setCantidad(detailSelected.getCantidad());
                    physicalChange.setSubImporte(physicalChange.getPrecioCompra() * physicalChange.getCantidad());
                }
            }
        }
        CambioFisico physicalChange;
        if (detailTabs.getSelectedIndex() == 1 && (physicalChange = physicalChangesTab.getSeleccionada()) != null && physicalChange.getCantidad() > 1.0F) {
            physicalChangesTab.sumarCantidad(physicalChange.getProducto(), physicalChange.getPresentacion(), -1.0F);
        }
        DetalleNotaCredito creditItem;
        if (detailTabs.getSelectedIndex() == 2 && (creditItem = creditNoteTab.getSelectedLine()) != null && creditItem.getCantidad() > 1.0F) {
            creditNoteTab.addProduct(creditItem.getProducto(), creditItem.getPresentacion(), -1.0F);
        }
        refreshTotals();
        quantitySpinner.setValue(1);
        scheduleBackup();
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Adds cantidad, the spinner value, to the selected line of the shown tab. On the
     * physical-change tab the sum may not exceed the detail line's quantity, as in
     * addPresentationLine, except that a missing detail line lets the add through; when it would
     * exceed, only the message shows. The label is refreshed and the spinner reset to 1
     * afterwards.
     */
    private void changeQuantity(int cantidad) {
        if (detailTabs.getSelectedIndex() == 0) {
            DetalleCompra detailSelected;
            if ((detailSelected = detailTab.selectedLine()) != null) {
                detailTab.updateLine(detailSelected.getProducto(), detailSelected.getPresentacion(), cantidad);
            }
        }
        if (detailTabs.getSelectedIndex() == 1) {
            CambioFisico physicalChangeSelected;
            if ((physicalChangeSelected = physicalChangesTab.getSeleccionada()) == null) {
                return;
            }
            DetalleCompra detailSelected = detailTab.findLine(physicalChangeSelected.getProducto().getCodigo(), physicalChangeSelected.getPresentacion());
            if (detailSelected != null && !(detailSelected.getCantidad() >= physicalChangeSelected.getCantidad() + cantidad)) {
                Producto producto = detailSelected.getProducto();
                AppUtils.showTimedMessage("EXISTENCIA MÁXIMA A CAMBIAR", producto.getNombre(), AppUtils.scaledProductIcon(producto, 150).getImage(), 10);
            } else {
                physicalChangesTab.sumarCantidadSeleccionada(cantidad);
            }
        }
        if (detailTabs.getSelectedIndex() == 2) {
            DetalleNotaCredito creditSelected;
            if ((creditSelected = creditNoteTab.getSelectedLine()) != null) {
                creditNoteTab.addProduct(creditSelected.getProducto(), creditSelected.getPresentacion(), cantidad);
            }
        }
        totalLabel.setText(AppUtils.formatMoney(totalAmount()));
        quantitySpinner.setValue(1);
        scheduleBackup();
        barcodeTextField.setText("");
        barcodeTextField.requestFocus();
    }

    /**
     * Edits cost, purchase presentations and sale price lists of the selected line's product
     * through ProductCostDialog and pushes the result into the lines. The product is taken from
     * the local list, so changes land on that shared instance. Option 0 is the accept choice; with
     * variants checked, the same values go to each variant of the product's group found in the
     * list. Unchanged values only show Sin cambios.
     */
    private void openEditDialog() throws CloneNotSupportedException {
        boolean isCreditTab = detailTabs.getSelectedIndex() == 2;
        String code = isCreditTab
                ? (creditNoteTab.getSelectedLine() != null ? creditNoteTab.getSelectedLine().getProducto().getCodigo() : null)
                : (detailTab.selectedLine() != null ? detailTab.selectedLine().getProducto().getCodigo() : null);
        String selectedPresentationName = isCreditTab
                ? (creditNoteTab.getSelectedLine() != null ? creditNoteTab.getSelectedLine().getPresentacion() : null)
                : (detailTab.selectedLine() != null ? detailTab.selectedLine().getPresentacion() : null);
        if (code == null) {
            return;
        }
        Producto producto;
        // Lines whose product is no longer in the local list cannot be edited.
        if ((producto = productListPanel.findByCode(code)) == null) {
            return;
        }
        ProductCostDialog opcionesDialog;
        (opcionesDialog = new ProductCostDialog(false, true)).loadProduct(producto);
        opcionesDialog.showCostDialog(opcionesDialog);
        if (opcionesDialog.getSelectedOption() == 0) {
            if (opcionesDialog.isVariantsSelected() && producto.hasVariantes()) {
                float newPrecioCosto = opcionesDialog.getSelectedCost();
                ArrayList<PrecioCompra> newPresentaciones = opcionesDialog.getPurchasePrices();
                ArrayList<ProductoPresentacion> newListasPrecios = opcionesDialog.getSalePrices();
                VariantDetail variantDetail = new VariantDetail();
                // Variants are read by group id through VariantDetail.findByGrupo.
                ArrayList<VariantDetail> variantes = variantDetail.findByGrupo(producto.getGrupoVariante());
                // An empty group updates only the main product and then warns that the variants
                // were missing.
                if (variantes.isEmpty()) {
                    if (matchesStoredPrices(producto, newPrecioCosto, newPresentaciones, newListasPrecios)) {
                        AppUtils.showInfo(AppStrings.CLOSE_LABEL, "Sin cambios", 4);
                    } else {
                        updateVariantCost(producto, newPrecioCosto, newPresentaciones, newListasPrecios);
                        updateAllLists(producto);
                        AppUtils.showError("VARIANTES NO ENCONTRADAS", "SE ACTUALIZO EL PRODUCTO PRINCIPAL, VERIFIQUE", 5);
                    }
                } else {
                    boolean mainProductUpdated = false;
                    ArrayList<VariantDetail> notFoundVariants = new ArrayList<>();
                    int updatedCount = 0;
                    // Each variant still in the local list is compared and updated separately; ids
                    // missing from the list are reported and collected.
                    for (VariantDetail variante : variantes) {
                        Producto varianteProducto = productListPanel.findById(variante.getProductoId());
                        if (varianteProducto != null) {
                            if (!matchesStoredPrices(varianteProducto, newPrecioCosto, newPresentaciones, newListasPrecios)) {
                                updateVariantCost(varianteProducto, newPrecioCosto, newPresentaciones, newListasPrecios);
                                if (varianteProducto.getId() == producto.getId()) {
                                    mainProductUpdated = true;
                                }
                                updateAllLists(varianteProducto);
                                updatedCount++;
                                AppUtils.showTimedMessage(varianteProducto.getNombre(), "VARIANTE ACTUALIZADA", AppUtils.scaledProductIcon(varianteProducto, 150).getImage(), 8);
                            }
                        } else {
                            notFoundVariants.add(variante);
                            AppUtils.showError("VARIANTE NO ENCONTRADA", "VERIFIQUE", 5);
                        }
                    }
                    if (!notFoundVariants.isEmpty()) {
                        // Variant records whose product is gone are passed to removeMissing.
                        variantDetail.removeMissing(notFoundVariants);
                    }
                    // The main product is updated here when the loop did not update it and its
                    // stored values still differ.
                    if (!mainProductUpdated && !matchesStoredPrices(producto, newPrecioCosto, newPresentaciones, newListasPrecios)) {
                        updateVariantCost(producto, newPrecioCosto, newPresentaciones, newListasPrecios);
                        updateAllLists(producto);
                        updatedCount++;
                    }
                    if (updatedCount == 0 && notFoundVariants.isEmpty()) {
                        AppUtils.showInfo(AppStrings.CLOSE_LABEL, "Sin cambios", 4);
                    }
                }
                // Reselects the edited product's line, or the first row when the updates removed
                // it.
                if (!isCreditTab) {
                    if (detailTab.hasCode(producto.getCodigo())) {
                        detailTab.selectLineByCode(producto.getCodigo());
                    } else {
                        detailTab.selectRowOrFirst(0);
                    }
                }
            } else {
                float newPrecioCosto = opcionesDialog.getSelectedCost();
                ArrayList<PrecioCompra> newPresentaciones = opcionesDialog.getPurchasePrices();
                ArrayList<ProductoPresentacion> newListasPrecios = opcionesDialog.getSalePrices();
                if (matchesStoredPrices(producto, newPrecioCosto, newPresentaciones, newListasPrecios)) {
                    AppUtils.showInfo(AppStrings.CLOSE_LABEL, "Sin cambios", 4);
                } else {
                    updateVariantCost(producto, newPrecioCosto, newPresentaciones, newListasPrecios);
                    // One presentation: the selected line is rebuilt in place at the new price,
                    // keeping its quantity; if no line matches under the old presentation name,
                    // the product is added again instead. Several presentations: every line of the
                    // product is removed and added again through addToCart, which asks for
                    // presentation and quantity.
                    if (producto.getPresentaciones().size() == 1) {
                        PrecioCompra onlyPresentation = producto.getPresentaciones().get(0);
                        if (isCreditTab) {
                            DetalleNotaCredito creditSelected = creditNoteTab.getSelectedLine();
                            if (creditNoteTab.containsProduct(producto.getCodigo(), selectedPresentationName)) {
                                DetalleNotaCredito newLine = copyToCreditLine(producto, 1, onlyPresentation, creditSelected);
                                creditNoteTab.replaceLine(newLine, creditSelected);
                                creditNoteTab.selectLine(producto.getCodigo(), newLine.getPresentacion());
                            } else {
                                addToCart(producto);
                            }
                        } else {
                            DetalleCompra detailSelected = detailTab.selectedLine();
                            if (detailTab.containsLine(producto.getCodigo(), selectedPresentationName)) {
                                DetalleCompra newLine = copyToDetailLine(producto, 1, onlyPresentation, detailSelected);
                                detailTab.replaceLine(newLine, detailSelected);
                                detailTab.selectLine(producto.getCodigo(), newLine.getPresentacion());
                            } else {
                                addToCart(producto);
                            }
                        }
                    } else {
                        if (isCreditTab) {
                            creditNoteTab.removeLine(producto.getId());
                        } else {
                            detailTab.removeLine(producto.getId());
                        }
                        addToCart(producto);
                    }
                }
            }
            // Backup, totals and spinner reset happen only after an accepted dialog.
            scheduleBackup();
            refreshTotals();
            quantitySpinner.setValue(1);
            barcodeTextField.requestFocus();
        }
    }

    /**
     * The credit-note double-click shares the editor; openEditDialog reads tab index 2 to work on
     * the credit line.
     */
    private void openCreditNoteEdit() throws CloneNotSupportedException {
        this.openEditDialog();
    }

    /**
     * Compares floats with a 0.0001 tolerance, so 10.00001 and 10.0 count as equal.
     */
    private static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < 0.0001f;
    }

    /**
     * Tells whether the dialog's values equal what the product already stores, ignoring list
     * order: cost, then purchase presentations paired by name and coefficient, then price lists
     * paired by orden and name, comparing amounts with floatEquals. A null product counts as
     * unchanged and null lists count as empty; any size difference means changed.
     */
    private static boolean matchesStoredPrices(Producto existing, float newPrecioCosto,
            ArrayList<PrecioCompra> newPresentaciones, ArrayList<ProductoPresentacion> newListasPrecios) {
        if (existing == null) return true;
        if (!floatEquals(existing.getPrecioCosto(), newPrecioCosto)) return false;

        List<PrecioCompra> oldPres = existing.getPresentaciones() != null ? existing.getPresentaciones() : new ArrayList<>();
        List<PrecioCompra> newPres = newPresentaciones != null ? newPresentaciones : new ArrayList<>();
        if (oldPres.size() != newPres.size()) return false;

        List<PrecioCompra> oldPresSorted = new ArrayList<>(oldPres);
        List<PrecioCompra> newPresSorted = new ArrayList<>(newPres);
        // Both copies are sorted with the same key so the i-th elements pair up; null names sort
        // first.
        Comparator<PrecioCompra> pc = (x, y) -> {
            int r = Comparator.nullsFirst(String::compareTo).compare(x.getNombre(), y.getNombre());
            if (r != 0) return r;
            return Integer.compare(x.getCoeficiente(), y.getCoeficiente());
        };
        oldPresSorted.sort(pc);
        newPresSorted.sort(pc);
        for (int i = 0; i < oldPresSorted.size(); i++) {
            PrecioCompra o = oldPresSorted.get(i);
            PrecioCompra n = newPresSorted.get(i);
            if (!Objects.equals(o.getNombre(), n.getNombre()) || o.getCoeficiente() != n.getCoeficiente()) return false;
            if (!floatEquals(o.getPrecio(), n.getPrecio()) || !floatEquals(o.getCantidad(), n.getCantidad())
                    || !floatEquals(o.getIva(), n.getIva()) || !floatEquals(o.getDescuento(), n.getDescuento())
                    || !floatEquals(o.getIeps(), n.getIeps())) return false;
        }

        List<ProductoPresentacion> oldLp = existing.getListasPrecios() != null ? existing.getListasPrecios() : new ArrayList<>();
        List<ProductoPresentacion> newLp = newListasPrecios != null ? newListasPrecios : new ArrayList<>();
        if (oldLp.size() != newLp.size()) return false;
        List<ProductoPresentacion> oldLpSorted = new ArrayList<>(oldLp);
        List<ProductoPresentacion> newLpSorted = new ArrayList<>(newLp);
        Comparator<ProductoPresentacion> lc = (x, y) -> {
            int r = Integer.compare(x.getOrden(), y.getOrden());
            if (r != 0) return r;
            return Comparator.nullsFirst(String::compareTo).compare(x.getNombre(), y.getNombre());
        };
        oldLpSorted.sort(lc);
        newLpSorted.sort(lc);
        for (int i = 0; i < oldLpSorted.size(); i++) {
            ProductoPresentacion o = oldLpSorted.get(i);
            ProductoPresentacion n = newLpSorted.get(i);
            if (o.getOrden() != n.getOrden() || !Objects.equals(o.getNombre(), n.getNombre())) return false;
            if (!floatEquals(o.getPrecio(), n.getPrecio()) || !floatEquals(o.getCantidad(), n.getCantidad()) || !floatEquals(o.getUtilidad(), n.getUtilidad())
                    || o.isPrincipal() != n.isPrincipal() || o.isActiva() != n.isActiva()) return false;
        }
        return true;
    }

    /**
     * Refreshes the product's lines in all three tabs after its prices changed.
     */
    private void updateAllLists(final Producto product) {
        updateDetailList(product);
        updateOrderList(product);
        updateTicketList(product);
    }

    /**
     * Detail lines of the product: with one presentation the line is rebuilt at the new price;
     * with several, its lines are removed and, when the detail tab is shown, the product is added
     * back through addToDetailTab so the user picks a presentation.
     */
    private void updateDetailList(final Producto product) {
        String key = product.getCodigo();
        if (!detailTab.hasCode(key)) {
            return;
        }
        if (product.getPresentaciones().size() == 1) {
            // remplazar por uno
            PrecioCompra onlyPrice = product.getPresentaciones().get(0);
            DetalleCompra oldValue;
            if ((oldValue = detailTab.findLineByCode(key)) != null) {
                DetalleCompra newLine = copyToDetailLine(product, 1, onlyPrice, oldValue);
                detailTab.replaceLine(newLine, oldValue);
            }
            return;
        }
        detailTab.removeLine(product.getId());
        if (detailTabs.getSelectedIndex() == 2 && !detailTab.model.rows.isEmpty()) {
            detailTab.selectRowOrFirst(0);
        }
        if (detailTabs.getSelectedIndex() == 0) {
            addToDetailTab(product);
        }
    }

    /**
     * Same refresh for the physical-change tab. The line is looked up by the single presentation's
     * name and, failing that, by product code alone, so a line under a renamed presentation is
     * still replaced; the old id is kept on the new line.
     */
    private void updateOrderList(final Producto product) {
        String key = product.getCodigo();
        if (!physicalChangesTab.contieneProducto(key)) {
            return;
        }
        if (product.getPresentaciones().size() == 1) {
            // remplazar por uno
            PrecioCompra onlyPrice = product.getPresentaciones().get(0);
            CambioFisico oldValue = physicalChangesTab.buscarLinea(key, onlyPrice.getNombre());
            if (oldValue == null) {
                for (CambioFisico it : physicalChangesTab.modelo.lineas) {
                    if (it.getProducto().getCodigo().equals(key)) {
                        oldValue = it;
                        break;
                    }
                }
            }
            if (oldValue != null) {
                CambioFisico newLine = copyToPhysicalLine(product, 1, onlyPrice, oldValue);
                newLine.setId(oldValue.getId());
                physicalChangesTab.reemplazar(newLine, oldValue);
            }
            return;
        }
        physicalChangesTab.eliminarPorProducto(product.getId());
        if (!physicalChangesTab.modelo.lineas.isEmpty()) {
            physicalChangesTab.seleccionarHasta(0);
        }
        if (detailTabs.getSelectedIndex() == 1) {
            addToPhysicalTab(product);
        }
    }

    /**
     * Same refresh for the credit-note tab, also keeping the old line id.
     */
    private void updateTicketList(final Producto product) {
        String key = product.getCodigo();
        if (!creditNoteTab.containsProduct(key)) {
            return;
        }
        if (product.getPresentaciones().size() == 1) {
            // remplazar por uno
            PrecioCompra onlyPrice = product.getPresentaciones().get(0);
            DetalleNotaCredito oldValue = creditNoteTab.findLine(key, onlyPrice.getNombre());
            if (oldValue == null) {
                for (DetalleNotaCredito it : creditNoteTab.model.lines) {
                    if (it.getProducto().getCodigo().equals(key)) {
                        oldValue = it;
                        break;
                    }
                }
            }
            if (oldValue != null) {
                DetalleNotaCredito newLine = copyToCreditLine(product, 1, onlyPrice, oldValue);
                newLine.setId(oldValue.getId());
                creditNoteTab.replaceLine(newLine, oldValue);
            }
            return;
        }
        creditNoteTab.removeLine(product.getId());
        if (detailTabs.getSelectedIndex() == 2) {
            addToCreditTab(product);
        }
    }

    /**
     * Writes the price history first, while the product still holds its previous cost and lists,
     * then merges presentations and price lists and sets the new cost. History is tagged with the
     * AppSetting.CAJA register and with employee id 1 when there is no employee.
     */
    private void updateVariantCost(Producto att, float precioCosto, ArrayList<PrecioCompra> presentaciones, ArrayList<ProductoPresentacion> listasPrecios) {
        PriceHistory.recordPriceChanges(att, precioCosto, presentaciones, listasPrecios,
                AppSetting.CAJA.getInt(),
                employee != null ? employee.getId() : 1,
                "COMPRA PROVEEDOR",
                "Ajuste de precio en compras a proveedor");
        att.setPresentaciones(mergePresentations(att, presentaciones));
        att.setPrecioCosto(precioCosto);
        att.setListasPrecios(mergePriceLists(att, listasPrecios));
    }

    /**
     * Merges dialog presentations into the product's: existing ones with no match in the new list
     * are dropped, marked removed when they have a remote id; matches get the new fields copied
     * and are marked updated; unmatched new ones are added and marked new. Example: old PIEZA and
     * CAJA, new PIEZA and PAQUETE gives PIEZA updated, CAJA removed, PAQUETE new.
     */
    private ArrayList<PrecioCompra> mergePresentations(Producto producto, ArrayList<PrecioCompra> nuevasPresentaciones) {
        ArrayList<PrecioCompra> preciosActuales = new ArrayList<>(producto.getPresentaciones());
        if (nuevasPresentaciones == null) return preciosActuales;
        ArrayList<PrecioCompra> idsRemotoNoUsados = new ArrayList<>();
        for (PrecioCompra p : preciosActuales) {
            if (findMatchingPresentation(nuevasPresentaciones, p) == null) {
                idsRemotoNoUsados.add(p);
            }
        }
        for (PrecioCompra noUsed : idsRemotoNoUsados) {
            if (noUsed.getRemoteId() > 0) {
                noUsed.markRemoved("id", "" + noUsed.getRemoteId());
            }
            preciosActuales.remove(noUsed);
        }
        for (PrecioCompra nueva : nuevasPresentaciones) {
            // The product id is set on each incoming item before matching and before it may be
            // added.
            nueva.setProductoId(producto.getId());
            PrecioCompra existente = findMatchingPresentation(preciosActuales, nueva);
            if (existente == null) {
                nueva.markNew();
                preciosActuales.add(nueva);
            } else {
                copyPresentationFields(existente, nueva);
                existente.markUpdated();
            }
        }
        return preciosActuales;
    }

    /**
     * Matches by remote id when the new item has one, otherwise by equal name and coefficient; the
     * first match found wins.
     */
    private static PrecioCompra findMatchingPresentation(ArrayList<PrecioCompra> disponibles, PrecioCompra nuevo) {
        for (PrecioCompra existente : disponibles) {
            if (nuevo.getRemoteId() > 0 && existente.getRemoteId() == nuevo.getRemoteId()) return existente;
        }
        for (PrecioCompra existente : disponibles) {
            if (Objects.equals(existente.getNombre(), nuevo.getNombre())
                    && existente.getCoeficiente() == nuevo.getCoeficiente()) return existente;
        }
        return null;
    }

    /**
     * Copies the editable fields onto dest; its ids are left as they were.
     */
    private static void copyPresentationFields(PrecioCompra dest, PrecioCompra src) {
        dest.setProductoId(src.getProductoId());
        dest.setCoeficiente(src.getCoeficiente());
        dest.setNombre(src.getNombre());
        dest.setPrecio(src.getPrecio());
        dest.setCantidad(src.getCantidad());
        dest.setIva(src.getIva());
        dest.setDescuento(src.getDescuento());
        dest.setIeps(src.getIeps());
    }

    /**
     * Same merge for sale price lists, matched by id and then by name, and sorted with
     * ProductoPresentacion.ordenComparator at the end.
     */
    private ArrayList<ProductoPresentacion> mergePriceLists(Producto producto, ArrayList<ProductoPresentacion> nuevasListas) {
        ArrayList<ProductoPresentacion> listasActuales = new ArrayList<>(producto.getListasPrecios());
        if (nuevasListas == null) return listasActuales;
        ArrayList<ProductoPresentacion> idsRemotoNoUsados = new ArrayList<>();
        for (ProductoPresentacion lp : listasActuales) {
            if (findMatchingPrice(nuevasListas, lp) == null) {
                idsRemotoNoUsados.add(lp);
            }
        }
        for (ProductoPresentacion noUsed : idsRemotoNoUsados) {
            if (noUsed.getId() > 0) {
                noUsed.markRemoved("id", "" + noUsed.getId());
            }
            listasActuales.remove(noUsed);
        }
        for (ProductoPresentacion nueva : nuevasListas) {
            nueva.setProductoId(producto.getId());
            ProductoPresentacion existente = findMatchingPrice(listasActuales, nueva);
            if (existente == null) {
                nueva.markNew();
                listasActuales.add(nueva);
            } else {
                copyPriceFields(existente, nueva);
                existente.markUpdated();
            }
        }
        listasActuales.sort(ProductoPresentacion.ordenComparator);
        return listasActuales;
    }

    /**
     * Id match first when the new item has an id, then a name match.
     */
    private static ProductoPresentacion findMatchingPrice(ArrayList<ProductoPresentacion> disponibles, ProductoPresentacion nueva) {
        for (ProductoPresentacion existente : disponibles) {
            if (nueva.getId() > 0 && existente.getId() == nueva.getId()) return existente;
        }
        for (ProductoPresentacion existente : disponibles) {
            if (Objects.equals(existente.getNombre(), nueva.getNombre())) return existente;
        }
        return null;
    }

    private static void copyPriceFields(ProductoPresentacion dest, ProductoPresentacion src) {
        dest.setProductoId(src.getProductoId());
        dest.setOrden(src.getOrden());
        dest.setNombre(src.getNombre());
        dest.setPrecio(src.getPrecio());
        dest.setCantidad(src.getCantidad());
        dest.setPrincipal(src.isPrincipal());
        dest.setActiva(src.isActiva());
        dest.setUtilidad(src.getUtilidad());
    }

    /**
     * Queues a drawer pulse on printExecutor. CONFIG holds one flag character per drawer event;
     * the drawer opens only when the character at pos is '1', e.g. CONFIG 101 opens for pos 0 and
     * 2 but not 1, and a CONFIG shorter than pos+1 never opens. The settings read here also
     * replace the properties field passed to PaymentDialog.
     */
    private void openCashDrawer(int pos) {
        printExecutor.execute(() -> {
            try {
                Properties loaded = AppUtils.getDrawerSettings();
                properties = loaded;
                String config = loaded.getProperty("CONFIG", "");
                if (config.length() > pos && config.charAt(pos) == '1') {
                    AppUtils.openCashDrawer(loaded.getProperty("PRINTER", ""), loaded.getProperty("CODE", ""));
                }
            } catch (Exception e) {
                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al abrir cajón de dinero", e);
            }
        });
    }

    /**
     * Checks each known source in turn; one event source matches one component.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cashInButton) {
            openCashDrawer(CashDrawerDialog.cashOutIndex);
            CashEntryDialog cashEntryPanel = new CashEntryDialog(employee);
            cashEntryPanel.showEntryDialog(this);
        }
        if (e.getSource() == cashOutButton) {
            openCashDrawer(CashDrawerDialog.cashInIndex);
            CashWithdrawalDialog withdrawalPanel = new CashWithdrawalDialog(employee);
            withdrawalPanel.showCashWithdrawalDialog(this);
        }
        if (e.getSource() == clearButton) {
            // The confirmation and clearing happen only when the detail list has rows; either way
            // totals are recalculated and the field reset. Clearing drops paymentDialog and
            // deletes the backups.
            if (detailTab.model.rows.size() > 0 && new ConfirmDialog(AppUtils.ownerFrame(this), "MENSAJE DE CONFIRMACIÓN", "¿LIMPIAR COMPRA ACTUAL?", AppUtils.loadIcon("no_ventas_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                detailTab.model.clearRows();
                physicalChangesTab.limpiar();
                creditNoteTab.clear();
                paymentDialog = null;
                totalLabel.setText(AppUtils.formatMoney(totalAmount()));
                scheduleBackupAndDelete();
            }
            detailTab.refreshTotals();
            creditNoteTab.updateTotals();
            barcodeTextField.setText("");
            quantitySpinner.setValue(1);
            barcodeTextField.requestFocus();
        }
        // Needs lines and a loaded product list; processPurchase checks both again for the F12
        // path.
        if (e.getSource() == processButton && !detailTab.model.rows.isEmpty() && !productListPanel.getProducts().isEmpty()) {
            processPurchase();
        }
        if (e.getSource() == deleteButton) {
            removeItem();
        }
        if (e.getSource() == addButton) {
            handleSelection();
        }
        if (e.getSource() == calculatorButton) {
            AppUtils.disableForSeconds(calculatorButton, 5);
            AppUtils.refreshDisplay();
            barcodeTextField.requestFocus();
        }
        if (e.getSource() == newSupplierButton) {
            ProviderFrame.show(null);
        }
        if (e.getSource() == percentButton) {
            PercentageCalculator.getInstance();
        }
        // Opens the add form with a generated barcode (option 0).
        if (e.getSource() == createBarcodeButton) {
            addProduct(0, null);
        }
        if (e.getSource() == reprintButton) {
            // Disabled for 5 seconds against repeated clicks; loading the purchase and handing it
            // to vista.compra.CompraPanel.devolver happen in the background.
            AppUtils.disableForSeconds(reprintButton, 5);
            new SwingWorker<Compra, Void>() {
                @Override
                protected Compra doInBackground() {
                    // Sin compra en esta sesión se reimprime la última registrada
                    int lastId;
                    Compra compra = lastPurchase != null ? lastPurchase
                            : (lastId = connection.getLastId("compra")) > 0 ? new Compra(lastId) : null;
                    if (compra != null) {
                        new vista.compra.CompraPanel(employee, compra, productListPanel.getProducts()).devolver();
                    }
                    return compra;
                }

                @Override
                protected void done() {
                    try {
                        if (get() == null) {
                            AppUtils.notifyWarning(AppStrings.PRINT_LABEL + " ÚLTIMA COMPRA", "AÚN NO SE HAN REALIZADO COMPRAS", 3);
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al reimprimir ticket de última compra", ex);
                    }
                }
            }.execute();
        }
        // Prints one label for the last element of the product list.
        if (e.getSource() == labelButton) {
            ArrayList<Producto> list;
            if (!(list = productListPanel.getProducts()).isEmpty()) {
                LabelPrintPanel labelPanel;
                (labelPanel = new LabelPrintPanel()).loadProduct(list.get(list.size() - 1));
                labelPanel.printLabels(1);
            }
            barcodeTextField.requestFocus();
        }
        if (e.getSource().equals(truperButton)) {
            JFrame parent = (JFrame) this.getRootPane().getParent();
            new TruperCatalogDialog(parent, productListPanel.getProducts(), true, true);
            barcodeTextField.requestFocus();
        }
        if (e.getSource() == readBoxCheck) {
            barcodeTextField.requestFocus();
        }
        // Saves the detail lines as an order for a chosen supplier. The supplier is matched by the
        // chosen text, ignoring case; cancelling or an unmatched name does nothing. The rows,
        // total and comment are copied on the event thread, the button stays disabled while
        // saving, and on success the orders list reloads and the purchase is cleared.
        if (e.getSource() == orderButton) {
            if (!detailTab.model.rows.isEmpty()) {
                if (new ConfirmDialog(AppUtils.ownerFrame(this), "PEDIDO", "¿Guardar pedido?", AppUtils.loadIcon("a/nota_credito_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                    SupplierComboBox proveedoresCombo = new SupplierComboBox(false, false);
                    Object supplier;
                    Proveedor proveedor;
                    if ((supplier = OptionDialog.showOptions(SwingUtilities.getWindowAncestor(this), "SELECCIONE AL " + AppStrings.SUPPLIER_LABEL, "SELECCIÓN DE " + AppStrings.SUPPLIER_LABEL, JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("acercaDe_50x50.png"), proveedoresCombo.getItems(), AppStrings.NO_BRAND_LABEL)) != null
                            && (proveedor = proveedoresCombo.findByNameIgnoreCase(supplier.toString())) != null) {
                        ArrayList<DetalleCompra> list = new ArrayList<>(detailTab.model.rows);
                        float total = detailTab.model.getTotal();
                        String comment = commentField.getText();
                        if (!list.isEmpty()) {
                            orderButton.setEnabled(false);
                            final Proveedor finalProveedor = proveedor;
                            new SwingWorker<Boolean, Void>() {
                                @Override
                                protected Boolean doInBackground() {
                                    return new Pedido().guardar(finalProveedor, employee, total, comment, list);
                                }

                                @Override
                                protected void done() {
                                    orderButton.setEnabled(true);
                                    try {
                                        if (get()) {
                                            ordersPanel.cargarPedidos();
                                            clearAfterPurchase();
                                            commentField.setText("");
                                            AppUtils.showInfo("PEDIDO", "PEDIDO GUARDADO", 4);
                                        } else {
                                            AppUtils.showError("PEDIDO", "ERROR AL GUARDAR EL PEDIDO", 5);
                                        }
                                    } catch (Exception ex) {
                                        Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al guardar pedido", ex);
                                        AppUtils.showError("PEDIDO", "ERROR AL GUARDAR EL PEDIDO", 5);
                                    }
                                    barcodeTextField.requestFocus();
                                }
                            }.execute();
                        }
                    }
                }
            } else {
                AppUtils.showError("SIN PRODUCTOS", "AÑADE PRODUCTOS", 5);
                barcodeTextField.requestFocus();
            }
        }
        if (e.getSource() == decreaseButton) {
            decreaseQuantity();
        }
        if (e.getSource() == syncButton) {
            // Stays disabled until SyncWorker.done() enables it again.
            syncButton.setEnabled(false);
            JFrame frame = (JFrame) this.getRootPane().getParent();
            SyncWorker task = new SyncWorker(frame);
            task.execute();
        }
    }

    /**
     * Pulls the products modified today in the background behind a modal, cancellable dialog and
     * merges them into the local list and caches.
     */
    public final class SyncWorker extends SwingWorker {
        private final LoadingPanel loadingPanel = new LoadingPanel();
        private JDialog dialog;
        private JButton cancelButton;
        private JPanelCompraProveedor owner = JPanelCompraProveedor.this;

        public SyncWorker(Frame frame) {
            super();
            loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            dialog = new JDialog(frame, "SINCRONIZANDO", true);
            dialog.setLayout(new BorderLayout());
            dialog.add(loadingPanel, BorderLayout.CENTER);
            cancelButton = new JButton("Cancelar", AppUtils.loadIcon("cancel_red_25x25.png"));
            cancelButton.setVerticalAlignment(SwingConstants.CENTER);
            cancelButton.setVerticalTextPosition(SwingConstants.CENTER);
            cancelButton.addActionListener(e -> {
                cancel(true);
            });
            dialog.add(cancelButton, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(frame);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // The dialog is shown through invokeLater when the worker starts; the state is checked
            // again inside because a fast worker may already be done, and a modal dialog opened
            // after done() would have nothing left to close it.
            this.addPropertyChangeListener(t -> {
                if ("state".equals(t.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == SwingWorker.StateValue.STARTED) {
                            dialog.setVisible(true);
                        }
                    });
                }
            });
        }

        /**
         * Closes the dialog and re-enables the button in every outcome. For each returned product:
         * new and active is added, known and active is replaced, known and inactive is removed by
         * code, new and inactive is ignored.
         */
        @Override
        protected final void done() {
            dialog.dispose();
            owner.syncButton.setEnabled(true);
            if (isCancelled()) {
                AppUtils.showWarningMessage("SINCRONIZACIÓN", "SINCRONIZACIÓN CANCELADA", 3);
            } else {
                try {
                    ArrayList<Producto> productos;
                    if ((productos = (ArrayList<Producto>) get()) != null) {
                        ProductCache.addAll(productos);
                        for (Producto producto : productos) {
                            if (!owner.productListPanel.containsId(producto.getId())) {
                                if (producto.isActivo()) {
                                    owner.productListPanel.addProduct(producto);
                                    api.ProductCache.mergeInCache(producto);
                                }
                                continue;
                            }
                            if (producto.isActivo()) {
                                owner.productListPanel.replaceProduct(producto);
                                api.ProductCache.mergeInCache(producto);
                                continue;
                            }
                            owner.productListPanel.removeByCode(producto.getCodigo());
                        }
                    }
                    AppUtils.showInfo("SINCRONIZACIÓN", AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
                } catch (Exception e) {
                    Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al sincronizar productos en compras", e);
                    AppUtils.showError("SINCRONIZACIÓN", "ERROR AL SINCRONIZAR PRODUCTOS", 4);
                }
            }
            owner.barcodeTextField.requestFocus();
        }

        @Override
        protected final Object doInBackground() {
            // new Date() passes the current moment to buscarModificadosEn.
            return new Producto().buscarModificadosEn(new Date());
        }
    }

    /**
     * Removes the selected line of the shown tab after confirmation. The confirmation text needs a
     * selected detail line, even when another tab is shown. On the detail tab a physical change
     * for the same product and presentation is removed too. The selection then moves to the
     * previous row, or stays on row 0.
     */
    private void removeItem() {
        if (!detailTab.model.rows.isEmpty()) {
            DetalleCompra lineSelected;
            if ((lineSelected = detailTab.selectedLine()) == null) {
                return;
            }
            if (new ConfirmDialog(AppUtils.ownerFrame(this), lineSelected.getProducto().getNombre(), "¿ELIMINAR PRODUCTO DE LA LISTA?", AppUtils.loadIcon("delete_file_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
                if (detailTabs.getSelectedIndex() == 0) {
                    int selectedRow = detailTab.table.getSelectedRow();
                    if (detailTab.hasSelection()) {
                        DetalleCompra line = detailTab.selectedLine();
                        int modelRow;
                        if ((modelRow = detailTab.selectedModelRow()) >= 0) {
                            detailTab.model.removeRow(modelRow);
                            detailTab.refreshTotals();
                        }
                        if (physicalChangesTab.contieneProductoPresentacion(line.getProducto().getCodigo(), line.getPresentacion())) {
                            physicalChangesTab.quitar(line.getProducto(), line.getPresentacion());
                        }
                        if (selectedRow > 0) {
                            selectedRow--;
                        }
                        detailTab.selectRowOrFirst(selectedRow);
                        refreshTotals();
                        scheduleBackup();
                    }
                }
                if (detailTabs.getSelectedIndex() == 1) {
                    int selectedRow = physicalChangesTab.tabla.getSelectedRow();
                    physicalChangesTab.eliminarSeleccion();
                    if (selectedRow > 0) {
                        selectedRow--;
                    }
                    physicalChangesTab.seleccionarHasta(selectedRow);
                    refreshTotals();
                    scheduleBackup();
                }
                if (detailTabs.getSelectedIndex() == 2) {
                    int selectedRow = creditNoteTab.table.getSelectedRow();
                    creditNoteTab.removeSelectedLine();
                    if (selectedRow > 0) {
                        selectedRow--;
                    }
                    creditNoteTab.scrollToRow(selectedRow);
                    refreshTotals();
                    scheduleBackup();
                }
            }
            barcodeTextField.setText("");
            barcodeTextField.requestFocus();
        }
    }

    /**
     * Line amount: discount on the subtotal, IEPS on the discounted amount, IVA on the discounted
     * amount plus IEPS; each rate counts only when its setting is on. Example: price 10, quantity
     * 3, discount 0.10, IEPS 0.08, IVA 0.16 gives subtotal 30, discount 3, IEPS 2.16, base 29.16,
     * IVA 4.6656, total 33.8256.
     */
    private static float lineTotal(PrecioCompra presentacion, float cantidad) {
        float subtotal = presentacion.getPrecio() * cantidad;
        float descuentoPct = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() ? presentacion.getDescuento() : 0f;
        float iepsPct = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? presentacion.getIeps() : 0f;
        float ivaPct = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? presentacion.getIva() : 0f;
        float descuento = subtotal * descuentoPct;
        float ieps = (subtotal - descuento) * iepsPct;
        return subtotal - descuento + ieps + (subtotal - descuento + ieps) * ivaPct;
    }

    /**
     * Asks for the quantity of a lot-tracked product, offering the current one; the answer is
     * parsed as an int, and zero or less returns 0, which callers treat as cancel.
     */
    private static float lotQuantityFor(Producto producto, float quantity) {
        String cantidadLote = AppUtils.promptText("LOTE/CADUCIDAD", AppStrings.QUANTITY_LABEL, AppUtils.scaledProductIcon(producto, 112), "" + quantity);
        int lotes = AppUtils.parseIntOrZero(cantidadLote);
        return lotes > 0 ? (float) lotes : 0f;
    }

    /**
     * Builds a new line of the requested type for one presentation, with rates zeroed when their
     * setting is off and status vendido. Lot-tracked products first need lots covering exactly the
     * pieces, presentation size times quantity truncated: 2 boxes of 12 need 24. A cancelled or
     * unequal selection returns null and callers add nothing; an unknown type also returns null.
     */
    private static <T extends EntidadBase> T createDetailItem(
            Producto producto,
            PrecioCompra presentacion,
            float cantidad,
            Class<T> type) {
        float ivaPct = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? presentacion.getIva() : 0f;
        float iepsPct = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? presentacion.getIeps() : 0f;
        float descuentoPct = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() ? presentacion.getDescuento() : 0f;
        float subtotal = cantidad * presentacion.getPrecio();
        float importe = lineTotal(presentacion, cantidad);
        ArrayList<DetalleCompraLoteCaducidad> lotes = null;
        if (producto.isLoteCaducidad()) {
            int piezas = (int) (presentacion.getCantidad() * cantidad);
            ProductSelectionDialog seleccion = new ProductSelectionDialog(producto, piezas);
            if (!seleccion.isAccepted() || seleccion.getQuantity() <= 0 || seleccion.getQuantity() != piezas) {
                AppUtils.showError("LOTE/CADUCIDAD", "INVALIDO, VERIFIQUE", 3);
                return null;
            }
            lotes = seleccion.getSelectedItems();
        }
        if (type == DetalleCompra.class) {
            DetalleCompra line = new DetalleCompra(producto, 1, producto.getPrecioVenta(), cantidad, presentacion.getPrecio(), subtotal, ivaPct, descuentoPct, iepsPct, presentacion.getNombre(), importe, "vendido",
                    presentacion.getCantidad(), producto.isPaquete(), producto.isLoteCaducidad());
            if (lotes != null) {
                line.setLotes(lotes);
            }
            return type.cast(line);
        }
        if (type == DetalleNotaCredito.class) {
            DetalleNotaCredito line = new DetalleNotaCredito(producto, 1, producto.getPrecioVenta(), cantidad, presentacion.getPrecio(), subtotal, ivaPct, descuentoPct, iepsPct, presentacion.getNombre(), importe, "vendido",
                    presentacion.getCantidad(), producto.isPaquete(), producto.isLoteCaducidad());
            if (lotes != null) {
                line.setLotes(lotes);
            }
            return type.cast(line);
        }
        if (type == CambioFisico.class) {
            CambioFisico line = new CambioFisico(producto, 1, producto.getPrecioVenta(), cantidad, presentacion.getPrecio(), subtotal, ivaPct, descuentoPct, iepsPct, presentacion.getNombre(), importe, "vendido",
                    presentacion.getCantidad(), producto.isPaquete(), producto.isLoteCaducidad());
            if (lotes != null) {
                line.setLotes(lotes);
            }
            return type.cast(line);
        }
        return null;
    }

    /**
     * Adds a new detail line, selects it and schedules a backup; nothing happens when the line
     * could not be built.
     */
    private void addDetailLine(Producto producto, PrecioCompra presentacion, float cantidad) {
        DetalleCompra detailLine;
        if ((detailLine = createDetailItem(producto, presentacion, cantidad, DetalleCompra.class)) != null) {
            detailTab.addLine(detailLine);
            detailTab.selectLine(producto.getCodigo(), presentacion.getNombre());
            scheduleBackup();
        }
    }

    private void addCreditLine(Producto producto, PrecioCompra presentacion, float cantidad) {
        DetalleNotaCredito line;
        if ((line = createDetailItem(producto, presentacion, cantidad, DetalleNotaCredito.class)) != null) {
            creditNoteTab.addLine(line);
            creditNoteTab.selectLine(producto.getCodigo(), presentacion.getNombre());
            scheduleBackup();
        }
    }

    private void addPhysicalLine(Producto producto, PrecioCompra presentacion, float cantidad) {
        CambioFisico line;
        if ((line = createDetailItem(producto, presentacion, cantidad, CambioFisico.class)) != null) {
            physicalChangesTab.agregar(line);
            physicalChangesTab.seleccionarProducto(producto.getCodigo(), presentacion.getNombre());
            scheduleBackup();
        }
    }

    /**
     * A product with no purchase presentations first gets a PIEZA presentation of factor 1. With
     * one presentation and neither granel nor kit, the spinner quantity is used: lot-tracked
     * products ask again and always add a separate line, others merge into an existing line with
     * updateLine. Otherwise ProductSaleDialog picks presentation and quantity; a new presentation
     * or a lot product adds a line, an existing one is increased.
     */
    private void addToDetailTab(Producto producto) {
        if (producto.getPresentaciones().isEmpty()) {
            producto.addPresentacion(new PrecioCompra(producto.getId(), 1, "PIEZA", 1.0F, 1.0F, 0.0F, 0.0F, 0.0F));
        }
        if (producto.getPresentaciones().size() == 1 && !producto.isGranel() && !producto.isKit()) {
            PrecioCompra presentacion = producto.getPresentaciones().get(0);
            float cantidad = Float.parseFloat(quantitySpinner.getValue().toString());
            if (producto.isLoteCaducidad()) {
                float lotCantidad;
                if ((lotCantidad = lotQuantityFor(producto, cantidad)) <= 0f) {
                    return;
                }
                addDetailLine(producto, presentacion, lotCantidad);
            } else {
                if (!detailTab.hasCode(producto.getCodigo())) {
                    addDetailLine(producto, presentacion, cantidad);
                    return;
                }
                detailTab.updateLine(producto, presentacion.getNombre(), cantidad);
            }
        } else {
            lineDialog = new ProductSaleDialog(null, producto, (Integer) quantitySpinner.getValue(), ProductSaleDialog.MODE_PURCHASE, 0);
            if (lineDialog.showDialog() == 0 && lineDialog.isValidInput()) {
                if (!detailTab.containsLine(producto.getCodigo(), lineDialog.getSelectedPurchase().getNombre())) {
                    addDetailLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                    return;
                }
                if (producto.isLoteCaducidad()) {
                    addDetailLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                    return;
                }
                detailTab.updateLine(producto, lineDialog.getSelectedPurchase().getNombre(), lineDialog.getQuantity());
            }
        }
    }

    /**
     * Physical changes are allowed only for products already on the detail tab; otherwise the
     * detail tab is shown with a message. Existing physical lines grow through
     * addPresentationLine, which caps them at the bought quantity; lot-tracked products always add
     * a new line.
     */
    private void addToPhysicalTab(Producto producto) {
        if (producto.getPresentaciones().size() == 1 && !producto.isGranel() && !producto.isKit()) {
            PrecioCompra presentacion = producto.getPresentaciones().get(0);
            float cantidad = Float.parseFloat(quantitySpinner.getValue().toString());
            if (producto.isLoteCaducidad()) {
                float lotCantidad;
                if ((lotCantidad = lotQuantityFor(producto, cantidad)) <= 0f) {
                    return;
                }
                if (detailTab.hasCode(producto.getCodigo())) {
                    addPhysicalLine(producto, presentacion, lotCantidad);
                } else {
                    detailTabs.setSelectedIndex(0);
                    AppUtils.showTimedMessage("PRODUCTO NO ASIGNADO EN DETALLE DE COMPRAS", producto.getNombre(), AppUtils.scaledProductIcon(producto, 150).getImage(), 10);
                }
            } else if (physicalChangesTab.contieneProducto(producto.getCodigo())) {
                addPresentationLine(producto, cantidad, presentacion.getNombre());
            } else {
                if (!detailTab.hasCode(producto.getCodigo())) {
                    detailTabs.setSelectedIndex(0);
                    AppUtils.showTimedMessage("PRODUCTO NO ASIGNADO EN DETALLE DE COMPRAS", producto.getNombre(), AppUtils.scaledProductIcon(producto, 150).getImage(), 10);
                    return;
                }
                addPhysicalLine(producto, presentacion, cantidad);
            }
        } else {
            lineDialog = new ProductSaleDialog(AppUtils.ownerFrame(this), producto, (int) Float.parseFloat(quantitySpinner.getValue().toString()), ProductSaleDialog.MODE_PURCHASE, 0);
            if (lineDialog.showDialog() == 0 && lineDialog.isValidInput()) {
                if (!physicalChangesTab.contieneProductoPresentacion(producto.getCodigo(), lineDialog.getSelectedPurchase().getNombre())) {
                    if (detailTab.hasCode(producto.getCodigo())) {
                        addPhysicalLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                        return;
                    }
                    detailTabs.setSelectedIndex(0);
                    AppUtils.showTimedMessage("PRODUCTO NO ASIGNADO EN DETALLE DE COMPRAS", producto.getNombre(), AppUtils.scaledProductIcon(producto, 150).getImage(), 10);
                    return;
                }
                if (producto.isLoteCaducidad()) {
                    addPhysicalLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                    return;
                }
                addPresentationLine(producto, lineDialog.getQuantity(), lineDialog.getSelectedPurchase().getNombre());
            }
        }
    }

    /**
     * Credit notes are refused while the net total is zero or negative: the detail tab is shown
     * with a message. Otherwise lines are added or merged as in addToDetailTab.
     */
    private void addToCreditTab(Producto producto) {
        if (totalAmount() <= 0.0f) {
            detailTabs.setSelectedIndex(0);
            AppUtils.showTimedMessage("VERIFIQUE", producto.getNombre(), AppUtils.scaledProductIcon(producto, 150).getImage(), 10);
            return;
        }
        if (producto.getPresentaciones().size() == 1 && !producto.isGranel() && !producto.isKit()) {
            PrecioCompra presentacion = producto.getPresentaciones().get(0);
            float cantidad = Float.parseFloat(quantitySpinner.getValue().toString());
            if (producto.isLoteCaducidad()) {
                float lotCantidad;
                if ((lotCantidad = lotQuantityFor(producto, cantidad)) <= 0f) {
                    return;
                }
                addCreditLine(producto, presentacion, lotCantidad);
            } else {
                if (!creditNoteTab.containsProduct(producto.getCodigo())) {
                    addCreditLine(producto, presentacion, cantidad);
                    return;
                }
                creditNoteTab.addProduct(producto, presentacion.getNombre(), cantidad);
            }
        } else {
            lineDialog = new ProductSaleDialog(AppUtils.ownerFrame(this), producto, (Integer) quantitySpinner.getValue(), ProductSaleDialog.MODE_PURCHASE, 0);
            if (lineDialog.showDialog() == 0 && lineDialog.isValidInput()) {
                if (!creditNoteTab.containsProduct(producto.getCodigo(), lineDialog.getSelectedPurchase().getNombre())) {
                    addCreditLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                    return;
                }
                if (producto.isLoteCaducidad()) {
                    addCreditLine(producto, lineDialog.getSelectedPurchase(), lineDialog.getQuantity());
                    return;
                }
                creditNoteTab.addProduct(producto, lineDialog.getSelectedPurchase().getNombre(), lineDialog.getQuantity());
            }
        }
    }

    /**
     * Routes a product to the tab shown, or to the inventory-adjustment dialog when the inventory
     * toggle is on, then resets the field, totals and spinner.
     */
    final void addToCart(Producto producto) {
        if (inventoryToggle.isSelected()) {
            AjusteInventarioDialog inventoryPanel;
            (inventoryPanel = new AjusteInventarioDialog(employee)).setProducto(producto);
            inventoryPanel.showDialog((Component) null);
        } else {
            if (detailTabs.getSelectedIndex() == 0) {
                addToDetailTab(producto);
            }
            if (detailTabs.getSelectedIndex() == 1) {
                addToPhysicalTab(producto);
            }
            if (detailTabs.getSelectedIndex() == 2) {
                addToCreditTab(producto);
            }
        }
        barcodeTextField.setText("");
        refreshTotals();
        quantitySpinner.setValue(1);
        barcodeTextField.requestFocus();
    }

    /**
     * Net amount payable: detail total less physical changes and credit notes, rounded to cents.
     * Example: 150.456 - 20 - 30.2 = 100.256 becomes 100.26.
     */
    private float totalAmount() {
        float total = detailTab.model.getTotal() - physicalChangesTab.modelo.getTotalImporte() - creditNoteTab.model.getAmountTotal();
        return Math.round(total * 100.0F) / 100.0F;
    }

    /**
     * Takes payment for the current lines and saves the purchase. On acceptance the dialog data
     * and copies of the three lists go into DatosCompraAceptada; a SwingWorker builds the request
     * maps, saves through the remote or local service, applies the stock returned, and queues
     * printing and online publishing. done() refreshes the list, clears the purchase on success
     * and re-enables the button in every case.
     */
    private void processPurchase() {
        if (saving) {
            return;
        }
        if (detailTab.model.rows.isEmpty() || productListPanel.getProducts().isEmpty()) {
            return;
        }
        // Set before the dialog opens so a second trigger while it is shown also returns.
        saving = true;
        processButton.setEnabled(false);
        // The drawer pulse is queued before the dialog, so it happens even when payment is
        // cancelled.
        openCashDrawer(CashDrawerDialog.purchaseIndex);
        final JFrame owner = AppUtils.ownerFrame(this);
        if (null == paymentDialog) {
            paymentDialog = new PaymentDialog(owner, totalAmount(), commentField.getText(), properties);
        } else {
            paymentDialog.setPaymentData(totalAmount(), commentField.getText(), properties);
        }
        // Any result other than 0 counts as cancel: the flag and button are restored and nothing
        // is saved.
        if (paymentDialog.showDialog() != 0) {
            saving = false;
            processButton.setEnabled(true);
            detailTab.refreshTotals();
            detailTabs.setSelectedIndex(0);
            barcodeTextField.requestFocus();
            return;
        }
        // For the ticket, totalIva subtracts the second tax totals and totalIeps the first tax
        // totals of the physical-change and credit-note tabs from the detail totals, each floored
        // at zero.
        final DatosCompraAceptada accepted = new DatosCompraAceptada(
                paymentDialog.isPagado(),
                paymentDialog.getProveedor(),
                paymentDialog.getFecha(),
                paymentDialog.getTotalCompra(),
                paymentDialog.getPendiente(),
                paymentDialog.getComentario(),
                paymentDialog.getFormaPago(),
                paymentDialog.isImprimirTicket(),
                paymentDialog.getPago(),
                paymentDialog.getCambio(),
                new ArrayList<>(detailTab.model.rows),
                new ArrayList<>(physicalChangesTab.modelo.lineas),
                new ArrayList<>(creditNoteTab.model.lines),
                detailTab.getItemCount(),
                detailTab.getSubtotal(),
                Math.max(0.0F, detailTab.getTaxTotal() - physicalChangesTab.getTotalImpuesto2() - creditNoteTab.getSecondTaxTotal()),
                detailTab.getDiscountTotal(),
                Math.max(0.0F, detailTab.getSurchargeTotal() - physicalChangesTab.getTotalImpuesto1() - creditNoteTab.getFirstTaxTotal()));
        final Frame cursorFrame = AppUtils.ownerFrame(this);
        if (null != cursorFrame) {
            cursorFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new SwingWorker<ResultadoCompraProcesada, Void>() {
            @Override
            protected ResultadoCompraProcesada doInBackground() {
                List<Producto> productosUi = new ArrayList<>();
                try {
                    // Paid purchases are sent as PAGADO and CONTADO; unpaid ones as pending and
                    // CRÉDITO.
                    String estado = accepted.pagado() ? "PAGADO" : AppStrings.PENDING_LABEL;
                    String tipo = accepted.pagado() ? "CONTADO" : "CRÉDITO";
                    Proveedor realProveedor = accepted.proveedor();
                    int idCaja = AppSetting.getCajaCount();
                    float totalCompra = accepted.totalCompra();
                    float pendienteCompra = accepted.pendienteCompra();
                    // Amount paid: total 1000 with 400 pending gives 600, never below zero.
                    float realPagado = Math.max(0.0F, totalCompra - pendienteCompra);
                    ArrayList<DetalleCompra> compras = accepted.listaDetalleCompra();
                    ArrayList<CambioFisico> nuevosCambiosFisicos = accepted.listaCambiosFisicos();
                    ArrayList<DetalleNotaCredito> notaCredito = accepted.listaNotaDeCreditos();
                    List<Map> detalleCompra = new ArrayList<>();
                    List<Producto> productosWoo = new ArrayList<>();
                    for (DetalleCompra it : compras) {
                        Producto realProduct;
                        // The local list's product is preferred over the copy held in the line, so
                        // its id and presentation sizes are current.
                        if ((realProduct = productListPanel.findByCode(it.getProducto().getCodigo())) == null) {
                            realProduct = it.getProducto();
                        }
                        PrecioCompra presentacion;
                        // Units per presentation: the product's presentation size if positive,
                        // else the line's, else 1; it is written back into the line so the printed
                        // ticket uses the same value.
                        float cantidadPre = (presentacion = realProduct.getPresentacion(it.getPresentacion())) != null && presentacion.getCantidad() > 0.0F
                                ? presentacion.getCantidad()
                                : it.getCantidadPresentacion() > 0.0F ? it.getCantidadPresentacion() : 1.0F;
                        it.setCantidadPresentacion(cantidadPre);
                        it.setPaquete(realProduct.isPaquete());
                        // One map per line with the keys the purchase service reads; lot entries
                        // are added only for lot-tracked products that have lots.
                        Map detalle = new HashMap<>();
                        detalle.put("idProducto", realProduct.getId());
                        detalle.put("cantidad", it.getCantidad());
                        detalle.put("precioCompra", it.getPrecioCompra());
                        detalle.put("subImporte", it.getSubImporte());
                        detalle.put("iva", it.getIva());
                        detalle.put("descuento", it.getDescuento());
                        detalle.put("ieps", it.getIeps());
                        detalle.put("presentacion", it.getPresentacion());
                        detalle.put("importe", it.getImporte());
                        detalle.put("estado", it.getEstado());
                        detalle.put("cantidadPresentacion", cantidadPre);
                        detalle.put("isPaquete", realProduct.isPaquete());
                        detalle.put("isLoteCaducidad", realProduct.isLoteCaducidad());
                        if (realProduct.isLoteCaducidad() && it.getLotes() != null && !it.getLotes().isEmpty()) {
                            List<Map> lotes = new ArrayList<>();
                            for (DetalleCompraLoteCaducidad lote : it.getLotes()) {
                                Map loteMap = new HashMap<>();
                                loteMap.put("lote", lote.getLote());
                                loteMap.put("fechaCaducidad", lote.getFechaCaducidad());
                                loteMap.put("cantidad", lote.getCantidad());
                                lotes.add(loteMap);
                            }
                            detalle.put("lotesCaducidad", lotes);
                        }
                        detalleCompra.add(detalle);
                        // Products marked for online sale are collected for publishing after the
                        // save.
                        if (realProduct.isVentaOnline() && realProduct.getPrecioVenta() >= 0.0F) {
                            productosWoo.add(realProduct);
                        }
                    }
                    List<Map> cambiosFisicos = new ArrayList<>();
                    for (CambioFisico it : nuevosCambiosFisicos) {
                        Producto realProduct;
                        if ((realProduct = productListPanel.findByCode(it.getProducto().getCodigo())) == null) {
                            realProduct = it.getProducto();
                        }
                        PrecioCompra presentacion;
                        float cantidadPresentacion = (presentacion = realProduct.getPresentacion(it.getPresentacion())) != null && presentacion.getCantidad() > 0.0F
                                ? presentacion.getCantidad()
                                : it.getCantidadPresentacion() > 0.0F ? it.getCantidadPresentacion() : 1.0F;
                        it.setCantidadPresentacion(cantidadPresentacion);
                        Map cambioFisico = new HashMap<>();
                        cambioFisico.put("idProducto", realProduct.getId());
                        cambioFisico.put("cantidad", it.getCantidad());
                        cambioFisico.put("precioCompra", it.getPrecioCompra());
                        cambioFisico.put("subImporte", it.getSubImporte());
                        cambioFisico.put("iva", it.getIva());
                        cambioFisico.put("descuento", it.getDescuento());
                        cambioFisico.put("ieps", it.getIeps());
                        cambioFisico.put("presentacion", it.getPresentacion());
                        cambioFisico.put("importe", it.getImporte());
                        cambioFisico.put("estado", it.getEstado());
                        cambioFisico.put("cantidadPresentacion", cantidadPresentacion);
                        cambiosFisicos.add(cambioFisico);
                    }
                    List<Map> notaDeCredito = new ArrayList<>();
                    for (DetalleNotaCredito it : notaCredito) {
                        Producto realProduct;
                        if ((realProduct = productListPanel.findByCode(it.getProducto().getCodigo())) == null) {
                            realProduct = it.getProducto();
                        }
                        PrecioCompra presentacion;
                        float cantidadPresentacion = (presentacion = realProduct.getPresentacion(it.getPresentacion())) != null && presentacion.getCantidad() > 0.0F
                                ? presentacion.getCantidad()
                                : it.getCantidadPresentacion() > 0.0F ? it.getCantidadPresentacion() : 1.0F;
                        it.setCantidadPresentacion(cantidadPresentacion);
                        Map notaCreditoMap = new HashMap<>();
                        notaCreditoMap.put("idProducto", realProduct.getId());
                        notaCreditoMap.put("cantidad", it.getCantidad());
                        notaCreditoMap.put("precioCompra", it.getPrecioCompra());
                        notaCreditoMap.put("subImporte", it.getSubImporte());
                        notaCreditoMap.put("iva", it.getIva());
                        notaCreditoMap.put("descuento", it.getDescuento());
                        notaCreditoMap.put("ieps", it.getIeps());
                        notaCreditoMap.put("presentacion", it.getPresentacion());
                        notaCreditoMap.put("importe", it.getImporte());
                        notaCreditoMap.put("estado", it.getEstado());
                        notaCreditoMap.put("cantidadPresentacion", cantidadPresentacion);
                        notaDeCredito.add(notaCreditoMap);
                    }
                    Map paraServicio = new HashMap<>();
                    paraServicio.put("idCaja", idCaja);
                    // A purchase without a supplier is sent with supplier id 1.
                    paraServicio.put("idProveedor", realProveedor != null ? realProveedor.getId() : 1);
                    paraServicio.put("idEmpleado", employee.getId());
                    paraServicio.put("fecha", accepted.fecha());
                    paraServicio.put("montoPagado", realPagado);
                    paraServicio.put("totalPagar", totalCompra);
                    paraServicio.put("estado", estado);
                    paraServicio.put("tipo", tipo);
                    paraServicio.put("comentario", accepted.comentario());
                    paraServicio.put("pendiente", pendienteCompra);
                    paraServicio.put("formaPago", accepted.formaPago());
                    paraServicio.put("descuento", 0.0F);
                    paraServicio.put("isCambioFisico", !nuevosCambiosFisicos.isEmpty());
                    paraServicio.put("isNotaCredito", !notaCredito.isEmpty());
                    paraServicio.put("isApp", Boolean.FALSE);
                    paraServicio.put("detalleCompra", detalleCompra);
                    paraServicio.put("cambiosFisicos", cambiosFisicos);
                    paraServicio.put("notasCredito", notaDeCredito);
                    // With an additional register active the purchase goes through
                    // ComprasClient.INSTANCE.listCompras, otherwise PurchaseService.saveCompra
                    // saves it; both return a map.
                    Map respuestaServicio = CatalogoClient.isCajaAdicionalActiva()
                            ? ComprasClient.INSTANCE.listCompras(paraServicio)
                            : new PurchaseService().saveCompra(paraServicio);
                    // The response must carry a numeric id; a missing one throws here and the
                    // catch reports a failed purchase.
                    int idCompra = ((Number) respuestaServicio.get("id")).intValue();
                    Compra compraRegistrada = new Compra(idCaja, realProveedor, employee, accepted.fecha(), realPagado, totalCompra, estado, tipo, accepted.comentario(), pendienteCompra,
                            accepted.formaPago(), 0.0F, !nuevosCambiosFisicos.isEmpty(), !notaCredito.isEmpty(), false);
                    compraRegistrada.setId(idCompra);
                    // Remembered for the reprint button.
                    lastPurchase = compraRegistrada;
                    // When the response lists stock per product, each entry with a numeric
                    // idProducto and existencia updates the cached product's stock and dates; ids
                    // the cache cannot return get a bare product holding only id and stock, which
                    // done() passes to replaceProduct.
                    if (respuestaServicio.get("detalleCompra") instanceof List<?> altaDetalleCompras) {
                        String fechaActualizada = AppUtils.currentDate();
                        for (Object item : altaDetalleCompras) {
                            if (item instanceof Map<?, ?> altaDetalleCompra) {
                                Object idProducto = altaDetalleCompra.get("idProducto");
                                Object existenciaActual = altaDetalleCompra.get("existencia");
                                if (idProducto instanceof Number id && existenciaActual instanceof Number existencia) {
                                    int productId = id.intValue();
                                    float existenciaNueva = existencia.floatValue();
                                    Producto productoConsultado;
                                    if ((productoConsultado = ProductCache.findByIdOrLoad(productId, false)) != null) {
                                        productoConsultado.setExistencia(existenciaNueva);
                                        productoConsultado.setFechaModificacion(fechaActualizada);
                                        productoConsultado.setFechaActualizacion(fechaActualizada);
                                        productosUi.add(productoConsultado);
                                        api.ProductCache.mergeInCache(productoConsultado);
                                        continue;
                                    }
                                    Producto product;
                                    (product = new Producto()).setId(productId);
                                    product.setExistencia(existenciaNueva);
                                    productosUi.add(product);
                                }
                            }
                        }
                    }
                    // Printing is queued on printExecutor and not awaited; its errors are only
                    // logged, so a failed print leaves the saved purchase as it is.
                    if (accepted.imprimirTicket()) {
                        PosSaleRequest posReq = new PosSaleRequest(
                                accepted.pago(),
                                accepted.cambio(),
                                accepted.totalCompra(),
                                accepted.pagado(),
                                accepted.formaPago(),
                                accepted.numProductos(),
                                accepted.totalSubtotal(),
                                accepted.totalIva(),
                                accepted.totalDescuento(),
                                accepted.totalIeps());
                        ArrayList<DetalleCompra> itemsForPrint = new ArrayList<>(compras);
                        printExecutor.execute(() -> {
                            try {
                                TicketPrintService.getInstance().printDetailed(employee, compraRegistrada, posReq, itemsForPrint);
                            } catch (Exception e) {
                                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al imprimir ticket de compra #" + compraRegistrada.getId(), e);
                            }
                        });
                    }
                    // Online publishing is queued separately with its own copy of the list and
                    // logs its own errors.
                    if (!productosWoo.isEmpty()) {
                        ArrayList<Producto> productosSync = new ArrayList<>(productosWoo);
                        wooSyncExecutor.execute(() -> {
                            try {
                                VentaOnlinePublisher publisher = new VentaOnlinePublisher();
                                for (Producto product : productosSync) {
                                    publisher.publishIfNeeded(product);
                                }
                            } catch (Exception e) {
                                Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al sincronizar stock online en compra", e);
                            }
                        });
                    }
                    return new ResultadoCompraProcesada(true, compraRegistrada, productosUi, null);
                } catch (Exception e) {
                    return new ResultadoCompraProcesada(false, null, List.of(), e);
                }
            }

            // Resets the cursor, flag and button first. A failing get() and a failed result both
            // show the same error and keep the lines, so the user can try again.
            @Override
            protected void done() {
                if (null != cursorFrame) {
                    cursorFrame.setCursor(Cursor.getDefaultCursor());
                }
                saving = false;
                processButton.setEnabled(true);
                ResultadoCompraProcesada resultado;
                try {
                    resultado = get();
                } catch (Exception e) {
                    Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error realizando compras", e);
                    AppUtils.showError("COMPRAS", "ERROR AL PROCESAR LA COMPRA", 5);
                    detailTab.refreshTotals();
                    detailTabs.setSelectedIndex(0);
                    barcodeTextField.requestFocus();
                    return;
                }
                // Stock changes are applied to the local list on the event thread before the
                // purchase is cleared.
                if (resultado.exito()) {
                    for (Producto producto : resultado.productosActualizarUi()) {
                        productListPanel.replaceProduct(producto);
                    }
                    clearAfterPurchase();
                    commentField.setText("");
                    AppUtils.showInfo("COMPRAS A " + AppStrings.SUPPLIER_LABEL, "COMPRA : " + resultado.compraRegistrada().getId() + ", REGISTRADA EXITOSAMENTE", 5);
                } else {
                    Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error realizando compras");
                    Logger.getLogger(AppStrings.ERROR_LABEL + " : " + JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, resultado.error());
                    AppUtils.showError("COMPRAS", "ERROR AL PROCESAR LA COMPRA", 5);
                }
                detailTab.refreshTotals();
                detailTabs.setSelectedIndex(0);
                barcodeTextField.requestFocus();
            }
        }.execute();
    }

    /**
     * Resets the session after a saved purchase or order: a new payment dialog next time, empty
     * tabs, backup files deleted and a zero total.
     */
    final void clearAfterPurchase() {
        paymentDialog = null;
        detailTab.model.clearRows();
        physicalChangesTab.limpiar();
        creditNoteTab.clear();
        scheduleBackupAndDelete();
        totalLabel.setText(AppUtils.formatMoney(totalAmount()));
        quantitySpinner.setValue(1);
        barcodeTextField.requestFocus();
    }

    /**
     * Shows the product image with the sale price from the local list when the product is there,
     * else from the line's product; null clears the price text.
     */
    private void showProductPreview(Producto producto) {
        String priceText;
        if (producto == null) {
            priceText = "";
        } else {
            Producto realProduct = productListPanel.findByCode(producto.getCodigo());
            priceText = AppUtils.formatPrice(realProduct != null ? realProduct.getPrecioVenta() : producto.getPrecioVenta());
        }
        productImage.loadImage(producto, 100, priceText, 3.0F);
    }

    /**
     * Double-click adds or loads the selection, outside lite mode or in lite edition 2.
     */
    private void addOpenOnDoubleClick(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if ((!AppUtils.liteMode || (AppUtils.liteMode && AppUtils.edition == 2)) && e.getClickCount() == 2) {
                    handleSelection();
                }
            }
        });
    }

    /**
     * Any click sends focus back to the barcode field.
     */
    private void addFocusOnClick(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                barcodeTextField.requestFocus();
            }
        });
    }

    /**
     * Picks the catalogue presentation for a saved order line, in this order: a GRATIS line uses
     * or creates GRATIS; then the line's presentation name; then, for lines over one unit per
     * presentation, one of the same size within 0.01; a price within 0.50; the only presentation;
     * PIEZA; one of size 1; the first. A product without presentations gets one built from the
     * line. Created presentations are marked new and added to the product.
     */
    private static PrecioCompra findPresentation(Producto realProduct, DetallePedido it) {
        if (realProduct == null || it == null) {
            return null;
        }
        // GRATIS tiene prioridad: no se reemplaza por la pieza
        if ("GRATIS".equalsIgnoreCase(it.getPresentacion())) {
            PrecioCompra gratisPres;
            if ((gratisPres = realProduct.findPresentacion("GRATIS")) != null) {
                return gratisPres;
            }
            // A created GRATIS takes the coefficient of PIEZA, else of the first presentation,
            // else 1, with price 0 and size 1.
            int coeficiente = 1;
            if (realProduct.findPresentacion("PIEZA") != null) {
                coeficiente = realProduct.findPresentacion("PIEZA").getCoeficiente();
            } else if (!realProduct.getPresentaciones().isEmpty()) {
                coeficiente = realProduct.getPresentaciones().get(0).getCoeficiente();
            }
            PrecioCompra nuevaGratis;
            (nuevaGratis = new PrecioCompra(realProduct.getId(), coeficiente, "GRATIS", 0.0F, 1.0F, 0.0F, 0.0F, it.getIeps())).markNew();
            realProduct.addPresentacion(nuevaGratis);
            return nuevaGratis;
        }
        PrecioCompra encontrado;
        if (it.getPresentacion() != null && !it.getPresentacion().isEmpty() && (encontrado = realProduct.findPresentacion(it.getPresentacion())) != null) {
            return encontrado;
        }
        ArrayList<PrecioCompra> todasPresentaciones;
        if ((todasPresentaciones = realProduct.getPresentaciones()) != null && !todasPresentaciones.isEmpty()) {
            // Example: a line size of 12 matches a presentation of size 12.005 but not one of
            // 12.5.
            if (it.getCantidadPresentacion() > 1.0f) {
                for (PrecioCompra p : todasPresentaciones) {
                    if (Math.abs(p.getCantidad() - it.getCantidadPresentacion()) < 0.01f) {
                        return p;
                    }
                }
            }
            if (it.getPrecio() > 0.0f) {
                for (PrecioCompra p : todasPresentaciones) {
                    if (Math.abs(p.getPrecio() - it.getPrecio()) <= 0.5f) {
                        return p;
                    }
                }
            }
            if (todasPresentaciones.size() == 1) {
                return todasPresentaciones.get(0);
            }
            PrecioCompra piezaPres;
            if ((piezaPres = realProduct.findPresentacion("PIEZA")) != null) {
                return piezaPres;
            }
            for (PrecioCompra p : todasPresentaciones) {
                if (Math.abs(p.getCantidad() - 1.0f) < 0.001f) {
                    return p;
                }
            }
            return todasPresentaciones.get(0);
        }
        String presentacionNombre = it.getPresentacion() != null && !it.getPresentacion().isEmpty() ? it.getPresentacion() : "PIEZA";
        float coeficiente = it.getCantidadPresentacion() > 0.0f ? it.getCantidadPresentacion() : 1.0F;
        PrecioCompra nuevaPres;
        (nuevaPres = new PrecioCompra(realProduct.getId(), 1, presentacionNombre, it.getPrecio(), coeficiente, it.getIva(), it.getDescuento(), it.getIeps())).markNew();
        realProduct.addPresentacion(nuevaPres);
        return nuevaPres;
    }

    /**
     * Lists lines whose saved price, size (only when names match), IVA, discount or IEPS differ
     * from the catalogue and asks what to do. Returns 0 with no differences or to keep saved
     * prices, 1 to use current ones, and 2 to cancel, which closing the dialog also gives.
     */
    private int showOrderDifferences(ArrayList<DetallePedido> compras) {
        StringBuilder cambios = new StringBuilder();
        for (DetallePedido it : compras) {
            Producto realProduct;
            if ((realProduct = it.getProducto()) == null) {
                cambios.append("- Producto no encontrado\n");
                continue;
            }
            PrecioCompra presentacion;
            if ((presentacion = findPresentation(realProduct, it)) == null) {
                cambios.append("- ").append(realProduct.getNombre()).append(": presentación no encontrada [").append(it.getPresentacion()).append("]\n");
                continue;
            }
            boolean mismoNombre = presentacion.getNombre().equalsIgnoreCase(it.getPresentacion());
            float savedDiscount = it.getDescuento();
            float importePrioridad = it.getPrecio() * it.getCantidad();
            // Saved discounts above 1 become a fraction: an amount no larger than price times
            // quantity is divided by it, anything larger is read as a percent. Example on 10 x 3 =
            // 30: 15 gives 0.5, 40 gives 0.40.
            if (savedDiscount > 1f) {
                if (importePrioridad > 0f && savedDiscount <= importePrioridad) {
                    savedDiscount = savedDiscount / importePrioridad;
                } else {
                    savedDiscount = savedDiscount / 100f;
                }
            }
            boolean precioDifiere = Math.abs(presentacion.getPrecio() - it.getPrecio()) > 0.009f;
            boolean factorDifiere = mismoNombre && Math.abs(presentacion.getCantidad() - it.getCantidadPresentacion()) > 0.009f;
            boolean ivaDifiere = Math.abs(presentacion.getIva() - it.getIva()) > 0.0009f;
            boolean descuentoDifiere = Math.abs(presentacion.getDescuento() - savedDiscount) > 0.0009f;
            boolean iepsDifiere = Math.abs(presentacion.getIeps() - it.getIeps()) > 0.0009f;
            if (precioDifiere || factorDifiere || ivaDifiere || descuentoDifiere || iepsDifiere) {
                cambios.append("- ").append(realProduct.getNombre()).append(" [").append(presentacion.getNombre()).append("] guardado ").append(AppUtils.formatMoney(it.getPrecio())).append(" / actual ").append(AppUtils.formatMoney(presentacion.getPrecio())).append("\n");
            }
        }
        if (cambios.length() == 0) {
            return 0;
        }
        Object[] options = {"<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>" + "<td valign=\"middle\"><img src=\"" + JPanelCompraProveedor.class.getResource("/i/save-icon_25x25.png") + "\"></td>" + "<td valign=\"middle\">&nbsp;Mantener precios guardados</td></tr></table></html>", "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>" + "<td valign=\"middle\"><img src=\"" + JPanelCompraProveedor.class.getResource("/i/update_25x25.png") + "\"></td>" + "<td valign=\"middle\">&nbsp;Actualizar a precios actuales</td></tr></table></html>", "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>" + "<td valign=\"middle\"><img src=\"" + JPanelCompraProveedor.class.getResource("/i/cancel_red_25x25.png") + "\"></td>" + "<td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td></tr></table></html>"};
        int opcion = JOptionPane.showOptionDialog(AppUtils.ownerFrame(this), "Se encontraron diferencias en el pedido:\n\n" + cambios + "\n¿Qué deseas hacer?", "Cargar pedido", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("precio_compra_50x50.png"), options, options[0]);
        if (opcion == 0) {
            return 0;
        }
        if (opcion == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Adds one order line to the detail tab. Option 1 or a lot-tracked product uses addDetailLine
     * with current catalogue prices and the lot dialog; otherwise the saved price, discount, IVA
     * and IEPS are used as stored, with the lineTotal formula but without its settings checks.
     * GRATIS lines get zero price and amount; the line is marked pending and attributed to
     * currentEmployeeId.
     */
    private void loadOrderLine(DetallePedido it, int currentEmployeeId, int cambioOpcion) {
        Producto realProduct;
        if ((realProduct = it.getProducto()) == null) {
            AppUtils.showError("PRODUCTO NO ENCONTRADO", "NO SE PUDO CARGAR", 5);
            return;
        }
        PrecioCompra presentacion;
        if ((presentacion = findPresentation(realProduct, it)) == null) {
            AppUtils.showError("PRESENTACIÓN NO ENCONTRADA", it.getPresentacion() + " - " + realProduct.getNombre(), 5);
            return;
        }
        if (cambioOpcion == 1 || realProduct.isLoteCaducidad()) {
            addDetailLine(realProduct, presentacion, it.getCantidad());
            return;
        }
        boolean isGratis = "GRATIS".equalsIgnoreCase(presentacion.getNombre()) || "GRATIS".equalsIgnoreCase(it.getPresentacion());
        float precioCompra = isGratis ? 0f : it.getPrecio();
        float subImporte = isGratis ? 0f : precioCompra * it.getCantidad();
        float descuentoNormalizado = isGratis ? 0f : it.getDescuento();
        if (descuentoNormalizado > 1f) {
            if (subImporte > 0f && descuentoNormalizado <= subImporte) {
                descuentoNormalizado = descuentoNormalizado / subImporte;
            } else {
                descuentoNormalizado = descuentoNormalizado / 100f;
            }
        }
        float ieps = it.getIeps();
        float iva = isGratis ? 0f : it.getIva();
        float descuento = subImporte * descuentoNormalizado;
        float ventaIeps = (subImporte - descuento) * ieps;
        float importe = isGratis ? 0f : subImporte - descuento + ventaIeps + (subImporte - descuento + ventaIeps) * iva;
        DetalleCompra line = new DetalleCompra(
                realProduct,
                currentEmployeeId,
                realProduct.getPrecioVenta(),
                it.getCantidad(),
                precioCompra,
                subImporte,
                iva,
                descuentoNormalizado,
                ieps,
                presentacion.getNombre(),
                importe,
                AppStrings.PENDING_LABEL,
                presentacion.getCantidad(),
                realProduct.isPaquete(),
                realProduct.isLoteCaducidad());
        detailTab.addLine(line);
    }

    /**
     * Same presentation search as for order lines, for a ticket line; the name match here uses
     * findPresentation, which trims and ignores case.
     */
    private PrecioCompra findPresentationForTicket(Producto realProduct, TicketDetail it) {
        if (realProduct == null || it == null) {
            return null;
        }
        // GRATIS tiene prioridad: no se reemplaza por la pieza
        if ("GRATIS".equalsIgnoreCase(it.getPresentacion())) {
            PrecioCompra gratisPres;
            if ((gratisPres = realProduct.findPresentacion("GRATIS")) != null) {
                return gratisPres;
            }
            int coeficiente = 1;
            if (realProduct.findPresentacion("PIEZA") != null) {
                coeficiente = realProduct.findPresentacion("PIEZA").getCoeficiente();
            } else if (!realProduct.getPresentaciones().isEmpty()) {
                coeficiente = realProduct.getPresentaciones().get(0).getCoeficiente();
            }
            PrecioCompra nuevaGratis;
            (nuevaGratis = new PrecioCompra(realProduct.getId(), coeficiente, "GRATIS", 0.0F, 1.0F, 0.0F, 0.0F, it.getIeps())).markNew();
            realProduct.addPresentacion(nuevaGratis);
            return nuevaGratis;
        }
        PrecioCompra encontrado;
        if (it.getPresentacion() != null && !it.getPresentacion().isEmpty() && (encontrado = findPresentation(realProduct, it.getPresentacion())) != null) {
            return encontrado;
        }
        ArrayList<PrecioCompra> todasPresentaciones;
        if ((todasPresentaciones = realProduct.getPresentaciones()) != null && !todasPresentaciones.isEmpty()) {
            if (it.getCantidadPresentacion() > 1.0f) {
                for (PrecioCompra p : todasPresentaciones) {
                    if (Math.abs(p.getCantidad() - it.getCantidadPresentacion()) < 0.01f) {
                        return p;
                    }
                }
            }
            if (it.getPrecio() > 0.0f) {
                for (PrecioCompra p : todasPresentaciones) {
                    if (Math.abs(p.getPrecio() - it.getPrecio()) <= 0.5f) {
                        return p;
                    }
                }
            }
            if (todasPresentaciones.size() == 1) {
                return todasPresentaciones.get(0);
            }
            PrecioCompra piezaPres;
            if ((piezaPres = realProduct.findPresentacion("PIEZA")) != null) {
                return piezaPres;
            }
            for (PrecioCompra p : todasPresentaciones) {
                if (Math.abs(p.getCantidad() - 1.0f) < 0.001f) {
                    return p;
                }
            }
            return todasPresentaciones.get(0);
        }
        String presentacionNombre = it.getPresentacion() != null && !it.getPresentacion().isEmpty() ? it.getPresentacion() : "PIEZA";
        float coeficiente = it.getCantidadPresentacion() > 0.0f ? it.getCantidadPresentacion() : 1.0F;
        PrecioCompra nuevaPres;
        (nuevaPres = new PrecioCompra(realProduct.getId(), 1, presentacionNombre, it.getPrecio(), coeficiente, it.getIva(), it.getDescuento(), it.getIeps())).markNew();
        realProduct.addPresentacion(nuevaPres);
        return nuevaPres;
    }

    /**
     * Suggests the presentation a ticket line most likely means. GRATIS lines and products without
     * presentations use findPresentationForTicket. A presentation within 0.50 of the ticket price
     * wins when the ticket's named presentation is missing or more than 1.00 away from that price;
     * then a same-size match for sizes over 1; then a size derived from the PIEZA unit price; then
     * the ticket name; then the ticket fallback.
     */
    private PrecioCompra findSuggestedPresentation(Producto product, TicketDetail it) {
        if (product == null || it == null) {
            return null;
        }
        ArrayList<PrecioCompra> presentaciones;
        if ((presentaciones = product.getPresentaciones()) == null || presentaciones.isEmpty()) {
            return findPresentationForTicket(product, it);
        }
        if ("GRATIS".equalsIgnoreCase(it.getPresentacion())) {
            return findPresentationForTicket(product, it);
        }
        float precioTicket = it.getPrecio();
        String nombreTicket = it.getPresentacion();
        if (precioTicket > 0.0f) {
            PrecioCompra coincidenciaPrecio = null;
            for (PrecioCompra p : presentaciones) {
                if (Math.abs(p.getPrecio() - precioTicket) <= 0.5f) {
                    coincidenciaPrecio = p;
                    break;
                }
            }
            PrecioCompra nombreActual;
            if (coincidenciaPrecio != null && ((nombreActual = product.findPresentacion(nombreTicket)) == null || Math.abs(nombreActual.getPrecio() - precioTicket) > 1.0f)) {
                return coincidenciaPrecio;
            }
        }
        if (it.getCantidadPresentacion() > 1.0f) {
            for (PrecioCompra p : presentaciones) {
                if (Math.abs(p.getCantidad() - it.getCantidadPresentacion()) < 0.01f) {
                    return p;
                }
            }
        }
        PrecioCompra pieza = product.findPresentacion("PIEZA");
        if (pieza != null && pieza.getPrecio() > 0.0f && precioTicket > 0.0f) {
            float coeficientePieza = pieza.getCantidad() > 0.0F ? pieza.getCantidad() : 1.0f;
            float precioPorPieza = pieza.getPrecio() / coeficientePieza;
            if (precioPorPieza > 0.0f) {
                // Example: PIEZA at 5.00 for 1 unit and a ticket price of 60.00 expect 12 units,
                // so a presentation of size 12 within 0.5 is suggested.
                float coeficienteEsperado = precioTicket / precioPorPieza;
                for (PrecioCompra p : presentaciones) {
                    if (p.getCantidad() > 1.0f && Math.abs(p.getCantidad() - coeficienteEsperado) <= 0.5f) {
                        return p;
                    }
                }
            }
        }
        PrecioCompra porNombre;
        if (nombreTicket != null && !nombreTicket.isEmpty() && (porNombre = product.findPresentacion(nombreTicket)) != null) {
            return porNombre;
        }
        return findPresentationForTicket(product, it);
    }

    // Normaliza un descuento expresado como monto o porcentaje a una fracción
    private static float netUnitPrice(float descuento, float precio, float cantidad) {
        // Example: 5 on 10 x 3 gives 5/30 = 0.1667; 50 on 30 gives 0.50; 0.1 is returned
        // unchanged.
        if (descuento > 1.0f) {
            float subImporte = precio * cantidad;
            if (subImporte > 0.0f && descuento <= subImporte) {
                return descuento / subImporte;
            }
            return descuento / 100.0f;
        }
        return descuento;
    }

    /**
     * Compares each ticket line with the catalogue and lets TicketPriceDialog decide. A line is
     * listed when its presentation is missing, when the suggested presentation differs from the
     * resolved one, or when price, size, IVA, IEPS or discount differ; no listed lines returns 0
     * at once. Result 2 cancels; with catalogue update chosen and result 0 or 3, ticket values are
     * written into the active entries' presentations, base cost and margins, optionally into their
     * variants, with one price-history batch.
     */
    private int applyTicketLines(ArrayList<TicketDetail> compras) {
        ArrayList<ProductoComparacion> comparaciones = new ArrayList<>();
        for (TicketDetail it : compras) {
            Producto realProduct;
            if ((realProduct = it.getProducto()) == null) {
                continue;
            }
            PrecioCompra presentacion;
            if ((presentacion = findPresentationForTicket(realProduct, it)) == null) {
                comparaciones.add(new ProductoComparacion(it, realProduct, null, null, null, false, realProduct.hasVariantes(), "Presentación no encontrada [" + it.getPresentacion() + "]"));
                continue;
            }
            PrecioCompra sugerencia = findSuggestedPresentation(realProduct, it);
            boolean mismoNombre = presentacion.getNombre().equalsIgnoreCase(it.getPresentacion());
            // Rates on both sides are normalized with TicketProcessor.normalizePercent before
            // comparing, with a 0.0009 tolerance.
            float savedDiscount = netUnitPrice(it.getDescuento(), it.getPrecio(), it.getCantidad());
            float savedIva = TicketProcessor.normalizePercent(presentacion.getIva());
            float itIva = TicketProcessor.normalizePercent(it.getIva());
            float savedIeps = TicketProcessor.normalizePercent(presentacion.getIeps());
            float itIeps = TicketProcessor.normalizePercent(it.getIeps());
            float savedDescPct = TicketProcessor.normalizePercent(presentacion.getDescuento());
            boolean precioDifiere = Math.abs(presentacion.getPrecio() - it.getPrecio()) > 0.009f;
            boolean factorDifiere = mismoNombre && Math.abs(presentacion.getCantidad() - it.getCantidadPresentacion()) > 0.009f;
            boolean ivaDifiere = Math.abs(savedIva - itIva) > 0.0009f;
            boolean descuentoDifiere = Math.abs(savedDescPct - savedDiscount) > 0.0009f;
            boolean iepsDifiere = Math.abs(savedIeps - itIeps) > 0.0009f;
            PrecioCompra presentacionDelTicket;
            boolean existePresentacionDelTicket = (presentacionDelTicket = findPresentation(realProduct, it.getPresentacion())) != null;
            if (sugerencia != null && !sugerencia.getNombre().equalsIgnoreCase(presentacion.getNombre())) {
                comparaciones.add(new ProductoComparacion(it, realProduct, presentacion, sugerencia, presentacionDelTicket != null ? presentacionDelTicket : sugerencia, existePresentacionDelTicket || sugerencia != null, realProduct.hasVariantes(), "Sugerido: " + sugerencia.getNombre() + " (" + AppUtils.formatMoney(sugerencia.getPrecio()) + ")"));
                continue;
            }
            if (!precioDifiere && !factorDifiere && !ivaDifiere && !descuentoDifiere && !iepsDifiere) {
                continue;
            }
            List<String> diferencias = new ArrayList<>();
            if (precioDifiere) {
                diferencias.add("Precio (" + AppUtils.formatMoney(it.getPrecio()) + " vs " + AppUtils.formatMoney(presentacion.getPrecio()) + ")");
            }
            if (factorDifiere) {
                diferencias.add("Cant. pres. (" + it.getCantidadPresentacion() + " vs " + presentacion.getCantidad() + ")");
            }
            if (ivaDifiere) {
                diferencias.add("IVA (" + Math.round(itIva * 100.0F) + "% vs " + Math.round(savedIva * 100.0F) + "%)");
            }
            if (iepsDifiere) {
                diferencias.add("IEPS (" + Math.round(itIeps * 100.0F) + "% vs " + Math.round(savedIeps * 100.0F) + "%)");
            }
            if (descuentoDifiere) {
                diferencias.add("Descuento (" + Math.round(savedDiscount * 100.0F) + "% vs " + Math.round(savedDescPct * 100.0F) + "%)");
            }
            String diff = String.join(" | ", diferencias);
            comparaciones.add(new ProductoComparacion(it, realProduct, presentacion, sugerencia, presentacionDelTicket, existePresentacionDelTicket, realProduct.hasVariantes(), diff));
        }
        if (comparaciones.isEmpty()) {
            return 0;
        }
        TicketPriceDialog dialogo;
        int result;
        if ((result = (dialogo = new TicketPriceDialog(AppUtils.ownerFrame(this), comparaciones)).showAndGetResult()) == 2) {
            return 2;
        }
        if (dialogo.shouldUpdateCatalog() && (result == 0 || result == 3)) {
            boolean variantesFinal = dialogo.shouldUpdateVariants();
            int modoFinal = result;
            int actualizados = 0;
            int cajaActual = AppSetting.CAJA.getInt();
            int empleadoId = employee != null ? employee.getId() : 1;
            String fechaCambio = AppUtils.currentDate();
            List<PriceHistory> historial = new ArrayList<>();
            // Keys of product id and upper-case presentation name; a second ticket line for the
            // same pair is skipped, and the variant pass adds to the same set so a product updated
            // directly is not written again as a variant.
            Set<String> procesados = new HashSet<>();
            for (ProductoComparacion c : comparaciones) {
                if (!c.getActivo()) {
                    continue;
                }
                Producto producto = c.getProducto();
                TicketDetail ticket = c.getLinea();
                if (producto == null || ticket == null) {
                    continue;
                }
                PrecioCompra presentacion = resolvePresentation(c, producto, ticket, modoFinal);
                if (presentacion == null || presentacion.getNombre() == null) {
                    continue;
                }
                String presKey = presentacion.getNombre().trim().toUpperCase();
                if (!procesados.add(producto.getId() + "|" + presKey)) {
                    continue;
                }
                float precioTicket = ticket.getPrecio();
                float ivaTicket = TicketProcessor.normalizePercent(ticket.getIva());
                float descuentoTicket = netUnitPrice(ticket.getDescuento(), precioTicket, ticket.getCantidad());
                float iepsTicket = TicketProcessor.normalizePercent(ticket.getIeps());
                float precioAnterior = presentacion.getPrecio();
                float costoBaseAnterior = producto.getPrecioCosto();
                presentacion.setPrecio(precioTicket);
                presentacion.setIva(ivaTicket);
                presentacion.setDescuento(descuentoTicket);
                presentacion.setIeps(iepsTicket);
                presentacion.markUpdated();
                // Base cost moves only when this is the product's reference presentation: its only
                // one, PIEZA, or size 1.
                float coeficiente = presentacion.getCantidad() > 0.0F ? presentacion.getCantidad() : 1.0F;
                float costoBaseNuevo = presentacion.getCostoUnitario();
                boolean costoBaseCambio = producto.getPresentaciones().size() == 1 || "PIEZA".equalsIgnoreCase(presentacion.getNombre())
                        || Math.abs(coeficiente - 1.0F) < 0.001F;
                if (costoBaseCambio) {
                    producto.setCostoBase(costoBaseNuevo);
                }
                // History rows are written only for changes above 0.0001.
                if (Math.abs(precioAnterior - precioTicket) > 0.0001f) {
                    historial.add(new PriceHistory(producto.getId(), cajaActual, empleadoId, "COMPRA", presentacion.getNombre(), precioAnterior, precioTicket, 0.0F, 0.0F, "COMPRA PROVEEDOR", "Actualización desde ticket", fechaCambio));
                }
                if (costoBaseCambio && Math.abs(costoBaseAnterior - costoBaseNuevo) > 0.0001f) {
                    historial.add(new PriceHistory(producto.getId(), cajaActual, empleadoId, "COMPRA", "COSTO BASE", costoBaseAnterior, costoBaseNuevo, 0.0F, 0.0F, "COMPRA PROVEEDOR", "Actualización desde ticket", fechaCambio));
                }
                if (costoBaseCambio && costoBaseNuevo > 0.0F) {
                    updateUtilities(producto, costoBaseNuevo);
                }
                producto.markUpdated();
                ProductCache.addAsync(producto);
                productListPanel.replaceProduct(producto);
                actualizados++;
            }
            // Variant pass: once per variant group and presentation name, the same ticket values
            // are copied to the presentation of that name in each other variant, taken from the
            // local list or loaded through the cache.
            if (variantesFinal) {
                Set<String> variantesProcesadas = new HashSet<>();
                for (ProductoComparacion c : comparaciones) {
                    if (!c.getActivo()) {
                        continue;
                    }
                    Producto producto = c.getProducto();
                    TicketDetail ticket = c.getLinea();
                    if (producto == null || ticket == null || !producto.hasVariantes() || producto.getGrupoVariante() <= 0) {
                        continue;
                    }
                    PrecioCompra presentacion = resolvePresentation(c, producto, ticket, modoFinal);
                    if (presentacion == null || presentacion.getNombre() == null) {
                        continue;
                    }
                    String presKey = presentacion.getNombre().trim().toUpperCase();
                    if (!variantesProcesadas.add(producto.getGrupoVariante() + "|" + presKey)) {
                        continue;
                    }
                    float precioTicket = ticket.getPrecio();
                    float ivaTicket = TicketProcessor.normalizePercent(ticket.getIva());
                    float descuentoTicket = netUnitPrice(ticket.getDescuento(), precioTicket, ticket.getCantidad());
                    float iepsTicket = TicketProcessor.normalizePercent(ticket.getIeps());
                    float coeficiente = presentacion.getCantidad() > 0.0F ? presentacion.getCantidad() : 1.0F;
                    float costoReferencia = presentacion.getCostoUnitario();
                    VariantDetail variantes = new VariantDetail();
                    for (VariantDetail variante : variantes.findByGrupo(producto.getGrupoVariante())) {
                        if (variante.getProductoId() == producto.getId() || !procesados.add(variante.getProductoId() + "|" + presKey)) {
                            continue;
                        }
                        Producto varianteProducto;
                        if ((varianteProducto = productListPanel.findById(variante.getProductoId())) == null) {
                            varianteProducto = ProductCache.findByIdOrLoad(variante.getProductoId(), true);
                        }
                        PrecioCompra pres;
                        if (varianteProducto == null || (pres = findPresentation(varianteProducto, presentacion.getNombre())) == null) {
                            continue;
                        }
                        float precioAnterior = pres.getPrecio();
                        float costoAnterior = varianteProducto.getPrecioCosto();
                        pres.setPrecio(precioTicket);
                        pres.setIva(ivaTicket);
                        pres.setDescuento(descuentoTicket);
                        pres.setIeps(iepsTicket);
                        pres.markUpdated();
                        boolean esPrincipal = "PIEZA".equalsIgnoreCase(presentacion.getNombre()) || Math.abs(coeficiente - 1.0F) < 0.001F || varianteProducto.getPresentaciones().size() == 1;
                        if (esPrincipal) {
                            varianteProducto.setCostoBase(costoReferencia);
                            if (costoReferencia > 0.0F) {
                                updateUtilities(varianteProducto, costoReferencia);
                            }
                        }
                        if (Math.abs(precioAnterior - precioTicket) > 0.0001f) {
                            historial.add(new PriceHistory(varianteProducto.getId(), cajaActual, empleadoId, "COMPRA", pres.getNombre(), precioAnterior, precioTicket, 0.0F, 0.0F, "COMPRA PROVEEDOR", "Actualización de variante desde ticket", fechaCambio));
                        }
                        if (esPrincipal && Math.abs(costoAnterior - costoReferencia) > 0.0001f) {
                            historial.add(new PriceHistory(varianteProducto.getId(), cajaActual, empleadoId, "COMPRA", "COSTO BASE", costoAnterior, costoReferencia, 0.0F, 0.0F, "COMPRA PROVEEDOR", "Actualización de variante desde ticket", fechaCambio));
                        }
                        varianteProducto.markUpdated();
                        ProductCache.addAsync(varianteProducto);
                        productListPanel.replaceProduct(varianteProducto);
                        updateAllLists(varianteProducto);
                    }
                }
            }
            // All history rows of this load are saved in one call.
            if (!historial.isEmpty()) {
                new PriceHistory().saveBatch(historial);
            }
            if (actualizados > 0) {
                AppUtils.showInfo("PRECIOS ACTUALIZADOS", actualizados + " producto(s) actualizado(s) en catálogo", 4);
            }
        }
        return result;
    }

    /**
     * Presentation to update for a comparison: in mode 3 the comparison's getPrecioAnterior when
     * set; otherwise the one named on the ticket line, or the comparison's getPrecioBase when no
     * name matches.
     */
    private PrecioCompra resolvePresentation(ProductoComparacion c, Producto producto, TicketDetail ticket, int modoFinal) {
        if (modoFinal == 3 && c.getPrecioAnterior() != null) {
            return c.getPrecioAnterior();
        }
        PrecioCompra presentacion = findPresentation(producto, ticket.getPresentacion());
        if (presentacion == null && c.getPrecioBase() != null) {
            presentacion = c.getPrecioBase();
        }
        return presentacion;
    }

    /**
     * Returns 0 when any input is zero or negative. With FORMULA_CALCULO_PRECIOS 2 it is
     * precioCompra / (precioVenta x cantidad) - 1; otherwise (precioCompra - precioVenta x
     * cantidad) / precioCompra. Example with 150, 1 and 100: 0.5 in mode 2, 0.3333 otherwise.
     */
    private static float discountRate(float precioCompra, float precioVenta, float cantidad) {
        if (precioVenta <= 0.0F || cantidad <= 0.0F || precioCompra <= 0.0F) {
            return 0.0F;
        }
        if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
            return precioCompra / (precioVenta * cantidad) - 1.0F;
        }
        return (precioCompra - precioVenta * cantidad) / precioCompra;
    }

    /**
     * Recomputes each price list's utilidad from a new base cost by passing its price, its
     * quantity and the cost to discountRate; price 150 for 1 unit at cost 100 gives 0.5 under
     * formula 2. Lists with quantity zero or less are skipped, and only changed values are marked
     * updated.
     */
    private void updateUtilities(Producto producto, float costo) {
        if (producto == null || costo <= 0.0F || producto.getListasPrecios() == null) {
            return;
        }
        for (ProductoPresentacion p : producto.getListasPrecios()) {
            if (p == null || p.getCantidad() <= 0.0F) {
                continue;
            }
            float oldU = p.getUtilidad();
            float newU = discountRate(p.getPrecio(), p.getCantidad(), costo);
            p.setUtilidad(newU);
            if (Math.abs(oldU - newU) > 0.0001f) {
                p.markUpdated();
            }
        }
    }

    /**
     * Name lookup that trims both sides and ignores case; a null product, name or list gives null.
     */
    private static PrecioCompra findPresentation(Producto producto, String nombre) {
        if (producto == null || nombre == null) {
            return null;
        }
        ArrayList<PrecioCompra> list;
        if ((list = producto.getPresentaciones()) == null) {
            return null;
        }
        for (PrecioCompra p : list) {
            if (p != null && p.getNombre() != null && p.getNombre().trim().equalsIgnoreCase(nombre.trim())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds one ticket line to the detail tab. Option 3 takes the suggested presentation; option 1
     * or a lot-tracked product uses current catalogue prices through addDetailLine; otherwise the
     * ticket's price and normalized rates are used, with GRATIS lines zeroed including IEPS.
     */
    private void addLineFromTicket(TicketDetail it, int currentEmployeeId, int cambioOpcion) {
        Producto realProduct;
        if ((realProduct = it.getProducto()) == null) {
            AppUtils.showError("PRODUCTO NO ENCONTRADO", "NO SE PUDO CARGAR", 5);
            return;
        }
        PrecioCompra presentacion;
        if ((presentacion = (cambioOpcion == 3) ? findSuggestedPresentation(realProduct, it) : findPresentationForTicket(realProduct, it)) == null) {
            AppUtils.showError("PRESENTACIÓN NO ENCONTRADA", it.getPresentacion() + " - " + realProduct.getNombre(), 5);
            return;
        }
        if (cambioOpcion == 1 || realProduct.isLoteCaducidad()) {
            addDetailLine(realProduct, presentacion, it.getCantidad());
            return;
        }
        boolean isGratis = "GRATIS".equalsIgnoreCase(presentacion.getNombre()) || "GRATIS".equalsIgnoreCase(it.getPresentacion());
        float precioCompra = isGratis ? 0f : it.getPrecio();
        float subImporte = isGratis ? 0f : precioCompra * it.getCantidad();
        float descuentoNormalizado = isGratis ? 0f : netUnitPrice(it.getDescuento(), precioCompra, it.getCantidad());
        float ieps = isGratis ? 0f : TicketProcessor.normalizePercent(it.getIeps());
        float iva = isGratis ? 0f : TicketProcessor.normalizePercent(it.getIva());
        float descuento = subImporte * descuentoNormalizado;
        float ventaIeps = (subImporte - descuento) * ieps;
        float importe = isGratis ? 0f : subImporte - descuento + ventaIeps + (subImporte - descuento + ventaIeps) * iva;
        DetalleCompra lineaTicket = new DetalleCompra(
                realProduct,
                currentEmployeeId,
                realProduct.getPrecioVenta(),
                it.getCantidad(),
                precioCompra,
                subImporte,
                iva,
                descuentoNormalizado,
                ieps,
                presentacion.getNombre(),
                importe,
                AppStrings.PENDING_LABEL,
                presentacion.getCantidad(),
                realProduct.isPaquete(),
                realProduct.isLoteCaducidad());
        detailTab.addLine(lineaTicket);
    }

    // Descuenta de las líneas pagadas las piezas que vienen como gratis del mismo producto
    private static void consumeTicketLines(List<TicketDetail> detalles) {
        // Example: 12 paid pieces and a GRATIS line of 2 for the same product: the paid line drops
        // to 10 with subImporte 10 x price and the free line stays. A paid line brought to zero is
        // removed; lines priced 0.0001 or less count as free.
        Map<Integer, Float> gratis = new HashMap<>();
        for (TicketDetail ordenDetalle : detalles) {
            if (("GRATIS".equalsIgnoreCase(ordenDetalle.getPresentacion()) || ordenDetalle.getPrecio() <= 0.0001f) && ordenDetalle.getProducto() != null) {
                gratis.put(ordenDetalle.getProducto().getId(), gratis.getOrDefault(ordenDetalle.getProducto().getId(), 0.0F) + ordenDetalle.getCantidad());
            }
        }
        Iterator<TicketDetail> it = detalles.iterator();
        while (it.hasNext()) {
            TicketDetail ordenDetalle = it.next();
            if ("GRATIS".equalsIgnoreCase(ordenDetalle.getPresentacion()) || ordenDetalle.getPrecio() <= 0.0001f || ordenDetalle.getProducto() == null) {
                continue;
            }
            float gratisCantidad = gratis.getOrDefault(ordenDetalle.getProducto().getId(), 0.0F);
            if (gratisCantidad <= 0.0F) {
                continue;
            }
            float min = Math.min(ordenDetalle.getCantidad(), gratisCantidad);
            ordenDetalle.setCantidad(ordenDetalle.getCantidad() - min);
            ordenDetalle.setSubImporte(ordenDetalle.getCantidad() * ordenDetalle.getPrecio());
            gratis.put(ordenDetalle.getProducto().getId(), gratisCantidad - min);
            if (ordenDetalle.getCantidad() <= 0.0F) {
                it.remove();
            }
        }
    }

    // Descuenta de las líneas pagadas las piezas que vienen como gratis del mismo producto
    private static void consumeOrderLines(List<DetallePedido> detalles) {
        // Same consumption of free units for saved order lines.
        Map<Integer, Float> gratis = new HashMap<>();
        for (DetallePedido ordenDetalle : detalles) {
            if (("GRATIS".equalsIgnoreCase(ordenDetalle.getPresentacion()) || ordenDetalle.getPrecio() <= 0.0001f) && ordenDetalle.getProducto() != null) {
                gratis.put(ordenDetalle.getProducto().getId(), gratis.getOrDefault(ordenDetalle.getProducto().getId(), 0.0F) + ordenDetalle.getCantidad());
            }
        }
        Iterator<DetallePedido> it = detalles.iterator();
        while (it.hasNext()) {
            DetallePedido ordenDetalle = it.next();
            if ("GRATIS".equalsIgnoreCase(ordenDetalle.getPresentacion()) || ordenDetalle.getPrecio() <= 0.0001f || ordenDetalle.getProducto() == null) {
                continue;
            }
            float gratisCantidad = gratis.getOrDefault(ordenDetalle.getProducto().getId(), 0.0F);
            if (gratisCantidad <= 0.0F) {
                continue;
            }
            float min = Math.min(ordenDetalle.getCantidad(), gratisCantidad);
            ordenDetalle.setCantidad(ordenDetalle.getCantidad() - min);
            ordenDetalle.setSubImporte(ordenDetalle.getCantidad() * ordenDetalle.getPrecio());
            gratis.put(ordenDetalle.getProducto().getId(), gratisCantidad - min);
            if (ordenDetalle.getCantidad() <= 0.0F) {
                it.remove();
            }
        }
    }

    /**
     * Acts on the right-hand tab shown. Products tab: a filter text that is a valid code is
     * scanned, otherwise the selected product is prepared on barcodeExecutor and added. Orders and
     * tickets tabs: load only into an empty purchase, in the background, compare with the
     * catalogue, then add lines with the chosen option; physical changes and credit notes are
     * appended as stored.
     */
    private void handleSelection() {
        if (mainTabs.getSelectedIndex() == 0) {
            String code;
            if (GtinValidator.isValidCode(code = productListPanel.getFilterText())) {
                scanBarcode(code);
            } else {
                Producto selectedProduct;
                if (productListPanel.hasSelection() && (selectedProduct = productListPanel.getSelectedProduct()) != null) {
                    barcodeExecutor.execute(() -> {
                        try {
                            selectedProduct.inicializarValores();
                        } catch (Exception ex) {
                            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al inicializar valores VPN del producto #" + selectedProduct.getId(), ex);
                        }
                        SwingUtilities.invokeLater(() -> {
                            addToCart(selectedProduct);
                            scheduleBackup();
                        });
                    });
                }
            }
            barcodeTextField.requestFocus();
            return;
        }
        if (mainTabs.getSelectedIndex() == 1) {
            if (!ordersPanel.haySeleccion()) {
                AppUtils.showError("PEDIDO", "SELECCIONA UN PEDIDO", 5);
                return;
            }
            // All three lists must be empty, otherwise the clear-first error is shown.
            if (detailTab.model.rows.isEmpty() && physicalChangesTab.modelo.lineas.isEmpty() && creditNoteTab.model.lines.isEmpty()) {
                int idPedidoSeleccionado = ordersPanel.getIdSeleccionado();
                String nombreProveedor = ordersPanel.getFilaSeleccionada() != null
                        ? String.valueOf(ordersPanel.getFilaSeleccionada()[1])
                        : "";
                final Frame frame = AppUtils.ownerFrame(this);
                // Add is disabled and the wait cursor shown until done() finishes; the finally
                // block restores both, also after the cancel return.
                addButton.setEnabled(false);
                if (frame != null) {
                    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
                new SwingWorker<DatosPedidoCargado, Void>() {
                    @Override
                    protected DatosPedidoCargado doInBackground() {
                        Pedido pedidoCompleto = new Pedido().cargarPedidoCompleto(idPedidoSeleccionado);
                        if (pedidoCompleto == null) {
                            return new DatosPedidoCargado(null, null, null);
                        }
                        return new DatosPedidoCargado(
                                pedidoCompleto.getDetallePedido(),
                                pedidoCompleto.getPedidoCambioFisicos(),
                                pedidoCompleto.getPedidoNotaDeCredito());
                    }

                    @Override
                    protected void done() {
                        try {
                            DatosPedidoCargado datos = get();
                            ArrayList<DetallePedido> pedidoDetalles = datos.detalles();
                            if (pedidoDetalles != null && !pedidoDetalles.isEmpty()) {
                                int opcion = showOrderDifferences(pedidoDetalles);
                                // Cancel leaves the purchase empty; option 1 first removes from
                                // paid lines the units that come free.
                                if (opcion == 2) {
                                    return;
                                }
                                if (opcion == 1) {
                                    consumeOrderLines(pedidoDetalles);
                                }
                                for (DetallePedido it : pedidoDetalles) {
                                    loadOrderLine(it, employee.getId(), opcion);
                                }
                            }
                            if (datos.cambiosFisicos() != null) {
                                for (PedidoCambioFisico it : datos.cambiosFisicos()) {
                                    physicalChangesTab.agregar(it.convertDetalle());
                                }
                            }
                            if (datos.notasCredito() != null) {
                                for (PedidoNotaCredito it : datos.notasCredito()) {
                                    creditNoteTab.addLine(it.convertDetalle());
                                }
                            }
                            refreshTotals();
                            scheduleBackup();
                        } catch (Exception ex) {
                            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al cargar pedido #" + idPedidoSeleccionado + " (" + nombreProveedor + ")", ex);
                            AppUtils.showError("PEDIDOS", "ERROR CARGANDO PEDIDO", 4);
                        } finally {
                            addButton.setEnabled(true);
                            if (frame != null) {
                                frame.setCursor(Cursor.getDefaultCursor());
                            }
                            barcodeTextField.requestFocus();
                        }
                    }
                }.execute();
                return;
            }
            AppUtils.showError("LIMPIE LA COMPRA ANTES DE CONTINUAR", "ERROR CARGANDO PEDIDO", 5);
        }
        if (mainTabs.getSelectedIndex() == 2) {
            if (!ticketsPanel.hasSelection()) {
                AppUtils.showError("TICKET", "SELECCIONA UN TICKET", 5);
                return;
            }
            if (detailTab.model.rows.isEmpty() && physicalChangesTab.modelo.lineas.isEmpty() && creditNoteTab.model.lines.isEmpty()) {
                int idCompraSeleccionada = ticketsPanel.getSelectedTicketId();
                String nombreProveedorTicket = ticketsPanel.getSelectedRowData() != null
                        ? String.valueOf(ticketsPanel.getSelectedRowData()[1])
                        : "";
                final Frame frameTicket = AppUtils.ownerFrame(this);
                addButton.setEnabled(false);
                if (frameTicket != null) {
                    frameTicket.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
                new SwingWorker<DatosTicketCargado, Void>() {
                    @Override
                    protected DatosTicketCargado doInBackground() {
                        Compra compraCompleta = new Compra().cargarCompleto(idCompraSeleccionada);
                        if (compraCompleta == null) {
                            return new DatosTicketCargado(null, null, null);
                        }
                        return new DatosTicketCargado(
                                compraCompleta.getDetalles(),
                                compraCompleta.getCambiosFisicos(),
                                compraCompleta.getNotasCredito());
                    }

                    @Override
                    protected void done() {
                        try {
                            DatosTicketCargado datos = get();
                            ArrayList<TicketDetail> compraDetalles = datos.detalles();
                            if (compraDetalles != null && !compraDetalles.isEmpty()) {
                                // Cancel leaves the purchase empty; option 1 consumes free units,
                                // option 3 makes addLineFromTicket use suggested presentations.
                                int opcion = applyTicketLines(compraDetalles);
                                if (opcion == 2) {
                                    return;
                                }
                                if (opcion == 1) {
                                    consumeTicketLines(compraDetalles);
                                }
                                for (TicketDetail it : compraDetalles) {
                                    addLineFromTicket(it, employee.getId(), opcion);
                                }
                            }
                            if (datos.cambiosFisicos() != null) {
                                for (PhysicalChangeDetail it : datos.cambiosFisicos()) {
                                    physicalChangesTab.agregar(it.convertDetalle());
                                }
                            }
                            if (datos.notasCredito() != null) {
                                for (CreditNoteLine it : datos.notasCredito()) {
                                    creditNoteTab.addLine(it.convertDetalle());
                                }
                            }
                            refreshTotals();
                            scheduleBackup();
                        } catch (Exception ex) {
                            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al cargar ticket de compra #" + idCompraSeleccionada + " (" + nombreProveedorTicket + ")", ex);
                            AppUtils.showError("TICKETS", "ERROR CARGANDO TICKET", 4);
                        } finally {
                            addButton.setEnabled(true);
                            if (frameTicket != null) {
                                frameTicket.setCursor(Cursor.getDefaultCursor());
                            }
                            barcodeTextField.requestFocus();
                        }
                    }
                }.execute();
                return;
            }
            AppUtils.showError("LIMPIE LA COMPRA ANTES DE CONTINUAR", "ERROR CARGANDO TICKET", 5);
        }
        // Reached when the orders or tickets branch showed an error or no branch matched.
        scheduleBackup();
        barcodeTextField.requestFocus();
    }

    /**
     * Reactivates a deleted product by calling setActivo(true) off the event thread, then adds it
     * to the list, the purchase and the cache; a failure is only reported.
     */
    final void recoverProduct(Producto product) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                product.setActivo(true);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    productListPanel.addProduct(product);
                    addToCart(product);
                    ProductCache.addAsync(product);
                    scheduleBackup();
                } catch (Exception ex) {
                    Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, "Error al recuperar producto eliminado #" + product.getId(), ex);
                    AppUtils.showError(AppStrings.ERROR_LABEL, "ERROR AL RECUPERAR PRODUCTO", 4);
                }
            }
        }.execute();
    }

    /**
     * Blank codes return null without a query.
     */
    private static Producto findLocalProduct(String barcode) {
        if (barcode == null || barcode.trim().isEmpty()) {
            return null;
        }
        return new Producto().findEliminado(barcode);
    }

    /**
     * Selecting the text on focus lets the next scan replace anything left in the field.
     */
    @Override
    public void focusGained(FocusEvent e) {
        barcodeTextField.selectAll();
    }

    @Override
    public void focusLost(FocusEvent fe) {}

    /**
     * Writes the list with Java serialization; a null or empty list deletes the file instead, so a
     * cleared tab is not restored. Write errors are only logged.
     */
    private static <T> void saveBackup(String path, ArrayList<T> data) {
        if (path == null || path.isEmpty()) {
            return;
        }
        if (data == null || data.isEmpty()) {
            AppUtils.deleteFileQuietly(path);
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(path);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(data);
        } catch (IOException ex) {
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads a serialized list, accepting it only when every element is of type; an element of
     * another type or any read error deletes the file and returns null. A missing file, or an
     * object that is not an ArrayList, also returns null but leaves the file.
     */
    private static <T> ArrayList<T> loadBackup(String path, Class<T> type) {
        if (!AppUtils.fileExists(path)) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            Object obj;
            if ((obj = ois.readObject()) instanceof ArrayList<?> rawList) {
                ArrayList<T> result = new ArrayList<>();
                for (Object it : rawList) {
                    if (type.isInstance(it)) {
                        result.add(type.cast(it));
                    } else {
                        throw new ClassCastException("Elemento en respaldo no es de tipo " + type.getName() + ": " + (it != null ? it.getClass().getName() : "null"));
                    }
                }
                return result;
            }
        } catch (Throwable ex) {
            AppUtils.deleteFileQuietly(path);
            Logger.getLogger(JPanelCompraProveedor.class.getName()).log(Level.WARNING, "Error al cargar respaldo (" + path + "), archivo eliminado", ex);
            return null;
        }
        return null;
    }

    /**
     * Debounced backup: stores the comment in the first detail line, copies all three lists on the
     * event thread, and writes them 350 ms later, cancelling a pending write that has not started.
     * Ten edits within 350 ms give one write.
     */
    final void scheduleBackup() {
        List<DetalleCompra> rows = detailTab.model.rows;
        if (!rows.isEmpty() && !commentField.getText().isEmpty()) {
            rows.get(0).setComentario(commentField.getText());
        }
        final ArrayList<DetalleCompra> snapDetail = new ArrayList<>(rows);
        final ArrayList<CambioFisico> snapCredit = new ArrayList<>(physicalChangesTab.modelo.lineas);
        final ArrayList<DetalleNotaCredito> snapNoteCredit = new ArrayList<>(creditNoteTab.model.lines);
        final String detailPath = backupDetailPath;
        final String creditPath = backupCreditPath;
        final String noteCreditPath = backupNoteCreditPath;
        if (scheduledBackup != null) {
            scheduledBackup.cancel(false);
        }
        scheduledBackup = backupExecutor.schedule(() -> {
            saveBackup(detailPath, snapDetail);
            saveBackup(creditPath, snapCredit);
            saveBackup(noteCreditPath, snapNoteCredit);
        }, 350L, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels a pending write, then deletes the three files on the backup thread so the deletion
     * follows any write already running.
     */
    private void scheduleBackupAndDelete() {
        if (scheduledBackup != null) {
            scheduledBackup.cancel(false);
            scheduledBackup = null;
        }
        final String detailPath = backupDetailPath;
        final String creditPath = backupCreditPath;
        final String noteCreditPath = backupNoteCreditPath;
        backupExecutor.execute(() -> {
            if (AppUtils.fileExists(detailPath)) {
                AppUtils.deleteFileQuietly(detailPath);
            }
            if (AppUtils.fileExists(creditPath)) {
                AppUtils.deleteFileQuietly(creditPath);
            }
            if (AppUtils.fileExists(noteCreditPath)) {
                AppUtils.deleteFileQuietly(noteCreditPath);
            }
        });
    }

    /**
     * Only hideRightPanelToggle's state is read here; for the inventory toggle this only
     * refocuses, its state being read by addToCart.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (hideRightPanelToggle.isSelected()) {
            hideRightPanelToggle.setIcon(showIcon);
            hideRightPanelToggle.setText("");
            rightPanel.setVisible(false);
        } else {
            hideRightPanelToggle.setText("");
            hideRightPanelToggle.setIcon(hideIcon);
            rightPanel.setVisible(true);
        }
        barcodeTextField.requestFocus();
    }

    public final void addObserver(Observer observer) {
        observers.add(observer);
    }

    /**
     * Each observer gets update(null, Object[]{id, type}).
     */
    private void notifyObservers(int id, String type) {
        observers.forEach((observer) -> {
            observer.update(null, new Object[]{id, type});
        });
    }

    /**
     * Only numeric clipboard text is put in the field; it is not scanned until Enter or Tab.
     */
    private void pasteBarcode(ActionEvent e) {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clip.getContents(this);
        if (contents == null) {
            return;
        }
        try {
            String data;
            if (AppUtils.isNumeric(data = (String) contents.getTransferData(DataFlavor.stringFlavor))) {
                barcodeTextField.setText(data);
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the selected detail line's barcode and shows the copied value.
     */
    private void copyBarcode(ActionEvent e) {
        StringSelection stringSelection = new StringSelection(detailTab.selectedLine().getProducto().getCodigo());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
        AppUtils.showInfo(AppStrings.BARCODE_LABEL, "COPIADO : " + detailTab.selectedLine().getProducto().getCodigo(), 3);
        if (barcodeTextField != null) {
            barcodeTextField.requestFocus();
        }
    }

    /**
     * Switches the selected detail line to another purchase presentation. Presentations come from
     * the product or, when it has none, from the database; at least two are needed. The dialog
     * preselects the current one, the choice is matched back by its label, and only the line's
     * presentation name and size change, not its price or amounts.
     */
    private void changePresentation(ActionEvent e) {
        DetalleCompra line;
        Producto producto;
        if (!detailTab.hasSelection() || (line = detailTab.selectedLine()) == null || (producto = line.getProducto()) == null) {
            return;
        }
        ArrayList<PrecioCompra> presentaciones;
        if ((presentaciones = producto.getPresentaciones()) == null || presentaciones.isEmpty()) {
            presentaciones = new PrecioCompra().findByProducto(producto.getId());
        }
        if (presentaciones == null || presentaciones.isEmpty()) {
            AppUtils.showError("PRESENTACIÓN", "No hay presentaciones de compra registradas", 4);
            return;
        }
        if (presentaciones.size() == 1) {
            AppUtils.showWarningMessage("PRESENTACIÓN", "El producto solo tiene la presentación '" + presentaciones.get(0).getNombre() + "'", 4);
            return;
        }
        String[] opciones = new String[presentaciones.size()];
        int index = 0;
        for (int i = 0; i < presentaciones.size(); i++) {
            PrecioCompra p;
            // Whole sizes are shown without decimals, e.g. 12.0 as 12 and 2.5 as 2.5.
            String cant = (p = presentaciones.get(i)).getCantidad() % 1.0F == 0.0F ? String.valueOf((int) p.getCantidad()) : String.valueOf(p.getCantidad());
            opciones[i] = p.getNombre() + " [Cant: " + cant + "] (" + AppUtils.formatMoney(p.getPrecio()) + ")";
            if (p.getNombre().equalsIgnoreCase(line.getPresentacion())) {
                index = i;
            }
        }
        String selected;
        if ((selected = (String) OptionDialog.showOptions(AppUtils.ownerFrame(this), "Selecciona la nueva presentación para:\n" + producto.getNombre() + "\n(Presentación actual: " + line.getPresentacion() + " - Factor: " + line.getCantidadPresentacion() + ")", "Cambiar Presentación", JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("precio_compra_50x50.png"), opciones, opciones[index])) != null) {
            int selectedIndex = -1;
            for (int i = 0; i < opciones.length; i++) {
                if (opciones[i].equals(selected)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex >= 0) {
                PrecioCompra nuevaPresentacion = presentaciones.get(selectedIndex);
                line.setPresentacion(nuevaPresentacion.getNombre());
                line.setCantidadPresentacion(nuevaPresentacion.getCantidad());
                int selectedRow;
                if ((selectedRow = detailTab.selectedModelRow()) >= 0) {
                    detailTab.model.fireTableRowsUpdated(selectedRow, selectedRow);
                } else {
                    detailTab.model.fireTableDataChanged();
                }
                detailTab.refreshTotals();
                this.refreshTotals();
                scheduleBackup();
                AppUtils.showInfo("PRESENTACIÓN ACTUALIZADA", producto.getNombre() + " -> " + nuevaPresentacion.getNombre() + " (Cant: " + nuevaPresentacion.getCantidad() + ")", 4);
            }
        }
    }

    /**
     * Opens the codes dialog for the selected line's product and, when it reports saved, replaces
     * the product in the local list so lookups see the new codes.
     */
    private void manageCodes(ActionEvent e) {
        if (!detailTab.hasSelection()) {
            return;
        }
        DetalleCompra line;
        if ((line = detailTab.selectedLine()) == null || line.getProducto() == null) {
            return;
        }
        final Producto producto = line.getProducto();
        ProductCodesDialog dialog;
        (dialog = new ProductCodesDialog(AppUtils.ownerFrame(this), producto, productListPanel.getProducts())).setVisible(true);
        if (dialog.isSaved()) {
            productListPanel.replaceProduct(producto);
        }
    }

    /**
     * All fields are null when the order could not be loaded.
     */
    record DatosPedidoCargado(
            ArrayList<DetallePedido> detalles,
            ArrayList<PedidoCambioFisico> cambiosFisicos,
            ArrayList<PedidoNotaCredito> notasCredito) {
    }

    /**
     * All fields are null when the purchase could not be loaded.
     */
    record DatosTicketCargado(
            ArrayList<TicketDetail> detalles,
            ArrayList<PhysicalChangeDetail> cambiosFisicos,
            ArrayList<CreditNoteLine> notasCredito) {
    }
}
