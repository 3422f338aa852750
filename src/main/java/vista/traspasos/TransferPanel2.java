/*
 * Builds stock transfers between branches in a Swing panel: products are scanned or picked into a
 * send table or a request table, checked against local stock, and submitted through TransferRouter
 * as one payload. Most actions start from the barcode field, whose key bindings step, move or
 * remove the selected line of whichever table the transfer tab shows. Changes to the lines rewrite
 * a per-branch serialized backup, which the constructor restores on the next start. Open requests
 * from the requests tab can be imported into the send table, where linkedOrder and orderChanged
 * record whether the send still answers one request unchanged. Two inner workers refresh or
 * download the product list shown in the suggestions tab.
 */
package vista.traspasos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.GtinValidator;
import api.LoadingPanel;
import api.printing.TicketPrintService;

import app.cache.ProductCache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.OptionDialog;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import conexion.ProductCatalog;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javalin.client.ApiClient;
import javalin.client.ProductClient;
import javalin.client.TransferRouter;

import javalin.service.EntityMapper;
import javalin.service.ProductoService;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.core.ProductData;

import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.cliente.Employee;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.sucursal.Sucursal;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.traspaso.TraspasoMapper;
import modelo.traspaso.VinculosSolicitud;
import modelo.ventas.DetalleVentaLoteCaducidad;

import vista.traspasos.TransferDetailModel.DetailRow;

import vista.provider.ProviderFrame;
import vista.compras_proveedor.AddProductFrame;
import vista.mi_negocio.configuracion.sucursales.BranchManagerDialog;
import vista.venta_productos.CashEntryDialog;
import vista.venta_productos.CashWithdrawalDialog;
import vista.venta_productos.ProductSaleDialog;
import vista.venta_productos.lotes.LoteDialog;

public final class TransferPanel2 extends JPanel implements ActionListener, ItemListener {

    /**
     * Passed to ProductSuggestions in the constructor; every later lookup and list update in this
     * class goes through productListPanel rather than this field.
     */
    private final ArrayList<Producto> productList;
    private final Employee sessionUser;
    private final int branchId;
    private final Frame parentFrame;
    private final String backupPath;
    private JPanel topPanel, productPanel, sidePanel, buttonPanel;
    private IconLabel barcodeField, quantityField, referenceField;
    private RestrictedTextField barcodeInput, searchField;
    private IntegerSpinner quantitySpinner;
    private IconButton requestButton, sendButton, removeButton, clearButton;
    private IconButton branchesButton, cashInButton, cashOutButton, calculatorButton, newCustomerButton;
    private IconButton addButton, barcodeGenButton, reprintButton, syncButton;
    private JToggleButton toggleHideButton;
    private JToggleButton inventoryToggle;
    private ProductImagePanel productImage;
    /**
     * Two independent line tables. activeTable picks one from the transfer tab index: 0 gives the
     * send table and any other index gives the request table.
     */
    private TransferTablePanel requestTable, sendTable;
    private ProductSuggestions productListPanel;
    private RequestsPanel requestsPanel;
    private JTabbedPane mainTabs, transferTabs;
    /**
     * Request whose lines were last imported into the send table. addRequestLines sets it, and
     * clearTransfer or the clear button resets it. While it has a positive id, updateButtonStates
     * treats the panel as locked to it.
     */
    private Traspaso linkedOrder;
    /**
     * True once the send lines stop matching the linked request exactly. That happens when
     * importRequests falls back to the request's own quantities, or when addLine adds a line by
     * hand. sendTransfer then leaves out idSolicitudOrigen.
     */
    private boolean orderChanged;
    /**
     * Idempotency pair for sendTransfer: the last submitted JSON and the key generated for it.
     * Both start null, and only clearTransfer resets them.
     */
    private String operationKey, lastPayload;

    /**
     * Builds and wires every component before restoring the backup, so restored lines reach a
     * fully wired table and the last updateButtonStates sees them. The session user and parent
     * frame are kept as given and handed to the dialogs opened later.
     */
    public TransferPanel2(ArrayList<Producto> productList, Employee sessionUser, int branchId, Frame parentFrame) {
        super(new BorderLayout());
        this.productList = productList;
        this.sessionUser = sessionUser;
        this.branchId = branchId;
        this.parentFrame = parentFrame;
        // Respaldo local de la lista en curso, uno por sucursal
        this.backupPath = AppUtils.getAppDirectory() + "backup" + File.separator + "t_" + branchId + ".ser";
        topPanel = new JPanel(new FlowLayout());
        productPanel = new JPanel(new GridLayout(3, 1));
        sidePanel = new JPanel(new BorderLayout());
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        quantityField = new IconLabel("CANTIDAD: ", 20);
        referenceField = new IconLabel(AppStrings.SEARCH_LABEL + ": ", 20);
        barcodeInput = new RestrictedTextField("", 12, 18, "");
        barcodeField = new IconLabel("a/barcode_25x25.png", "a/barcode_red_25x25.png", barcodeInput, 20);
        searchField = new RestrictedTextField("", 12, 18, "");
        quantitySpinner = new IntegerSpinner(1, 1, 9999, 1);
        requestButton = new IconButton("SOLICITAR A SUCURSAL", "/i/stock_in_50x50.png", 18);
        sendButton = new IconButton("ENVIAR A SUCURSAL", "/i/a/cambio_fisico_50x50.png", 18);
        removeButton = new IconButton(AppStrings.DELETE_LABEL + " PRODUCTO", "/i/deleteTable.png", 18);
        clearButton = new IconButton("LIMPIAR", "/i/a/limpiar_50x50.png", 18);
        branchesButton = new IconButton("SUCURSALES", "/i/pc_25x25.png", 12);
        cashInButton = new IconButton("ENTRADA DE EFECTIVO", "/i/a/in_cash_25x25.png", "INGRESAR EFECTIVO EN CAJA");
        cashOutButton = new IconButton("SALIDA DE EFECTIVO", "/i/a/out_cash_25x25.png", "RETIRAR EFECTIVO EN CAJA");
        calculatorButton = new IconButton("", "/i/a/calculator_25x25.png", "ABRIR CALCULADORA");
        newCustomerButton = new IconButton(AppStrings.SUPPLIER_LABEL, "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " NUEVO " + AppStrings.SUPPLIER_LABEL);
        addButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 18);
        barcodeGenButton = new IconButton("", "/i/addProduct_25x25.png", "PRESIONA EL BOTÓN PARA CREAR UN CÓDIGO DE BARRAS");
        reprintButton = new IconButton("REIMPRIMIR", "/i/a/print_25x25.png", AppStrings.PRINT_LABEL + " TICKET DE ÚLTIMO TRASPASO REALIZADO");
        syncButton = new IconButton(AppStrings.SYNC_LABEL, "/i/sync_25x25.png", KeyEvent.VK_S, 18);
        toggleHideButton = new JToggleButton("");
        toggleHideButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        inventoryToggle = new JToggleButton("INVENTARIO");
        inventoryToggle.setIcon(AppUtils.loadIcon("stock_in_25x25.png"));
        productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_100x100.png"), 100);
        requestTable = new TransferTablePanel();
        sendTable = new TransferTablePanel();
        productListPanel = new ProductSuggestions(productList, barcodeInput);
        requestsPanel = new RequestsPanel(this);
        mainTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        transferTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        // Runs before the transfer tabs exist. An empty JTabbedPane reports index -1, so this
        // first pass shows the send button disabled and hides the request button, and activeTable
        // resolves to the request table. The later call, after the tabs are added, sets the real
        // state.
        updateButtonStates();
        topPanel.add(productImage);
        JPanel barcodeRow = new JPanel(new FlowLayout());
        JPanel quantityRow = new JPanel(new FlowLayout());
        JPanel toolRow = new JPanel(new FlowLayout());
        barcodeRow.add(barcodeField);
        barcodeRow.add(barcodeInput);
        barcodeRow.add(quantityField);
        barcodeRow.add(quantitySpinner);
        barcodeRow.add(calculatorButton);
        // The generator button appears only outside client mode or in client type 2, and only
        // while AGREGAR_TRASPASOS is on. handleBarcodeEntry tests the exact negation of this
        // condition before it offers to create a product.
        if ((!AppUtils.clientMode || AppUtils.clientMode && AppUtils.clientType == 2) && AppSetting.AGREGAR_TRASPASOS.getBoolean()) {
            barcodeRow.add(barcodeGenButton);
        }
        toolRow.add(reprintButton);
        toolRow.add(branchesButton);
        toolRow.add(toggleHideButton);
        productPanel.add(barcodeRow);
        productPanel.add(toolRow);
        topPanel.add(productPanel);
        mainTabs.addTab("LISTA DE PRODUCTOS", AppUtils.loadIcon("ListaProductos_25x25.png"), productListPanel);
        mainTabs.addTab("SOLICITUDES", AppUtils.loadIcon("a/detalle_productos_25x25.png"), requestsPanel);
        // Selecting the requests tab reloads it and reveals the sync button; any other tab hides
        // the sync button again.
        mainTabs.addChangeListener(e -> {
            boolean isRequests = mainTabs.getSelectedComponent() == requestsPanel;
            syncButton.setVisible(isRequests);
            if (isRequests) {
                requestsPanel.refresh();
            }
        });
        sidePanel.add(mainTabs, BorderLayout.CENTER);
        JPanel sideButtons = new JPanel(new GridLayout(1, 2));
        sideButtons.add(addButton);
        // Hidden at start because the products tab is selected first, and the tab listener only
        // fires on a change.
        syncButton.setVisible(false);
        sideButtons.add(syncButton);
        sidePanel.add(sideButtons, BorderLayout.SOUTH);
        // Tab order matters: activeTable, validateStock, buildDetail and addSelectedQuantity read
        // index 0 as the send table, and updateButtonStates reads index 1 as the request table.
        transferTabs.addTab("ENVIAR (W)", AppUtils.loadIcon("a/cambio_fisico_25x25.png"), sendTable);
        transferTabs.addTab("SOLICITAR (Q)", AppUtils.loadIcon("a/detalle_productos_25x25.png"), requestTable);
        transferTabs.setMnemonicAt(0, KeyEvent.VK_W);
        transferTabs.setMnemonicAt(1, KeyEvent.VK_Q);
        updateButtonStates();
        buttonPanel.add(requestButton);
        buttonPanel.add(sendButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(clearButton);
        add(topPanel, BorderLayout.NORTH);
        add(transferTabs, BorderLayout.CENTER);
        add(sidePanel, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.SOUTH);
        requestButton.addActionListener(this);
        sendButton.addActionListener(this);
        removeButton.addActionListener(this);
        clearButton.addActionListener(this);
        branchesButton.addActionListener(this);
        cashInButton.addActionListener(this);
        cashOutButton.addActionListener(this);
        calculatorButton.addActionListener(this);
        newCustomerButton.addActionListener(this);
        addButton.addActionListener(this);
        barcodeGenButton.addActionListener(this);
        reprintButton.addActionListener(this);
        syncButton.addActionListener(this);
        toggleHideButton.addItemListener(this);
        inventoryToggle.addItemListener(this);
        // Any edit of the search text refilters both tables with the same string.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshFilters();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshFilters();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshFilters();
            }
        });
        // With the forward traversal keys cleared, Tab no longer moves focus, so it reaches
        // keyTyped below and submits the code just like Enter.
        barcodeInput.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke>emptySet());
        barcodeInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Plus, minus and equals are swallowed here so they never end up in the code text;
                // the key bindings below act on the same keys instead.
                if (isQuantityKey(e.getKeyChar())) {
                    e.consume();
                    return;
                }
                // The field is cleared after each call, so every Enter or Tab processes one scan.
                if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
                    e.consume();
                    handleBarcodeEntry(barcodeInput.getText().trim());
                    barcodeInput.setText("");
                }
            }
        });
        InputMap barcodeInputMap = barcodeInput.getInputMap(WHEN_FOCUSED);
        ActionMap barcodeActionMap = barcodeInput.getActionMap();
        // F12 submits a request only when the request button is both shown and enabled, which
        // updateButtonStates allows only on the request tab with lines and no linked order.
        barcodeInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12_pressed");
        barcodeActionMap.put("F12_pressed", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (requestButton.isVisible() && requestButton.isEnabled()) {
                    submitRequest();
                }
            }
        });
        // These bindings act on the selected line of the current transfer tab while focus stays in
        // the barcode field. Backspace removes lines only on macOS.
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_UP, "up", () -> moveSelectionUp());
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_DOWN, "down", () -> moveSelectionDown());
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_DELETE, "delete", () -> removeSelected());
        if (AppUtils.isMac()) {
            bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_BACK_SPACE, "back", () -> removeSelected());
        }
        // All three add keys pass the spinner value; addSelectedQuantity raises anything below 1
        // to 1.
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_EQUALS, "equal", () -> addSelectedQuantity((Integer) quantitySpinner.getValue()));
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_PLUS, "add", () -> addSelectedQuantity((Integer) quantitySpinner.getValue()));
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_ADD, "plus", () -> addSelectedQuantity((Integer) quantitySpinner.getValue()));
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_MINUS, "minus", () -> decreaseSelected());
        bindKey(barcodeInputMap, barcodeActionMap, KeyEvent.VK_SUBTRACT, "reduce", () -> decreaseSelected());
        // In the product list, Enter and Tab share one action. Filter text that passes the GTIN
        // check is handled as a scan; otherwise the selected row is added with the spinner
        // quantity.
        InputMap productListInputMap = productListPanel.table.getInputMap(WHEN_FOCUSED);
        ActionMap productListActionMap = productListPanel.table.getActionMap();
        productListPanel.table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke>emptySet());
        productListInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "enter");
        productListInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        productListActionMap.put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String filter = productListPanel.getFilterText();
                if (GtinValidator.isValidCode(filter)) {
                    handleBarcodeEntry(filter);
                    return;
                }
                if (productListPanel.hasSelection()) {
                    addProductToTransfer(productListPanel.getSelectedProduct());
                }
            }
        });
        productListPanel.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && productListPanel.hasSelection()) {
                    addProductToTransfer(productListPanel.getSelectedProduct());
                    updateButtonStates();
                }
            }
        });
        registerSelectionListener(requestTable);
        registerSelectionListener(sendTable);
        transferTabs.addChangeListener(e -> updateButtonStates());
        JPopupMenu barcodePopupMenu = new JPopupMenu();
        JMenuItem pasteItem = new JMenuItem("PEGAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("paste_25x25.png"));
        pasteItem.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        // Pastes clipboard text into the barcode field without submitting it. Contents that cannot
        // be read as text only print a stack trace.
        pasteItem.addActionListener(e -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contents = clipboard.getContents(this);
            if (contents == null) {
                return;
            }
            try {
                barcodeInput.setText((String) contents.getTransferData(DataFlavor.stringFlavor));
            } catch (UnsupportedFlavorException | IOException ex) {
                ex.printStackTrace();
            }
        });
        barcodePopupMenu.add(pasteItem);
        barcodeInput.setComponentPopupMenu(barcodePopupMenu);
        // Any read failure, including an element that is not a DetalleTraspaso, deletes the file
        // so the next start does not hit it again. Restored lines go back to the table of the tab
        // index saveBackup wrote after them; a backup without that index goes to the request table.
        if (AppUtils.fileExists(backupPath)) {
            try (FileInputStream fileIn = new FileInputStream(backupPath); ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
                Object restoredData = objectIn.readObject();
                // A file whose object is not an ArrayList restores nothing. Since no exception is
                // thrown, that file also stays on disk.
                if (restoredData instanceof ArrayList) {
                    ArrayList<?> rawList = (ArrayList<?>) restoredData;
                    ArrayList<DetalleTraspaso> restoredTransfers = new ArrayList<>();
                    for (Object item : rawList) {
                        if (item instanceof DetalleTraspaso) {
                            restoredTransfers.add((DetalleTraspaso) item);
                        } else {
                            throw new ClassCastException("Elemento incompatible en respaldo no es DetalleTraspaso: " + (item != null ? item.getClass().getName() : "null"));
                        }
                    }
                    (objectIn.available() >= 4 && objectIn.readInt() == 0 ? sendTable : requestTable).setTransfers(restoredTransfers);
                    updateButtonStates();
                }
            } catch (Throwable ex) {
                AppUtils.deleteFile(backupPath);
            }
        }
    }

    /**
     * Filters both tables, not just the visible one, so switching tabs shows a list that is
     * already filtered.
     */
    private void refreshFilters() {
        String filter = searchField.getText();
        requestTable.applyFilter(filter);
        sendTable.applyFilter(filter);
    }

    private static boolean isQuantityKey(char keyChar) {
        return keyChar == '+' || keyChar == '-' || keyChar == '=';
    }

    /**
     * Registers the key with no modifiers, so shifted or control variants of the same key do not
     * trigger these bindings.
     */
    private void bindKey(InputMap inputMap, ActionMap actionMap, int keyCode, String actionKey, Runnable action) {
        inputMap.put(KeyStroke.getKeyStroke(keyCode, 0), actionKey);
        actionMap.put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    private TransferTablePanel activeTable() {
        if (transferTabs.getSelectedIndex() == 0) {
            return sendTable;
        }
        return requestTable;
    }

    /**
     * Moving the selection also discards any partly typed code, so the next scan starts clean.
     */
    private void moveSelectionUp() {
        activeTable().selectPrevious();
        barcodeInput.setText("");
        focusBarcodeField();
    }

    private void moveSelectionDown() {
        activeTable().selectNext();
        barcodeInput.setText("");
        focusBarcodeField();
    }

    /**
     * Lot and expiry lines carry a split chosen in LoteDialog, so their quantity cannot be stepped
     * here; the user is sent back to choose existing lots.
     */
    private void decreaseSelected() {
        TransferTablePanel table = activeTable();
        DetalleTraspaso selected = table.getSelectedTransfer();
        if (selected == null) {
            focusBarcodeField();
            return;
        }
        if (selected.isEsLoteCaducidad()) {
            AppUtils.showError("LOTE/CADUCIDAD", "SELECCIONE LOTES EXISTENTES", 3);
            clearBarcodeInput();
            return;
        }
        table.decrementSelected();
        resetAfterAdd();
    }

    /**
     * Applies the spinner amount, floored at 1, to the selected line through adjustSelected. On
     * the send tab the product is looked up again, and the change is refused when its stock is
     * below the send table's total for that product plus factor × amount. Example: stock 10, 6
     * already listed, factor 2, spinner 3 gives 6 + 6 = 12 > 10, so an error shows and the line
     * stays unchanged.
     */
    private void addSelectedQuantity(int delta) {
        TransferTablePanel table = activeTable();
        DetalleTraspaso selected = table.getSelectedTransfer();
        if (selected == null) {
            focusBarcodeField();
            return;
        }
        if (selected.isEsLoteCaducidad()) {
            AppUtils.showError("LOTE/CADUCIDAD", "SELECCIONE LOTES EXISTENTES", 3);
            clearBarcodeInput();
            return;
        }
        float newQuantity = Math.max(1, delta);
        boolean ok = true;
        if (transferTabs.getSelectedIndex() == 0 && !(newQuantity <= 0)) {
            Producto sp;
            // A line with a product id is checked by that id. Otherwise resolveProduct works from
            // the stored product, or from one built from the line's barcode.
            if (selected.getIdProducto() > 0) {
                Producto byId = new Producto(selected.getIdProducto());
                sp = byId.getId() > 0 ? byId : null;
            } else {
                sp = resolveProduct(selected.getProducto() == null ? new Producto(selected.getCodigoBarras()) : selected.getProducto());
            }
            if (sp == null || sp.getId() == 0) {
                AppUtils.showError("TRASPASO", "PRODUCTO NO ENCONTRADO: " + selected.getCodigoBarras(), 4);
                ok = false;
            } else {
                // acumulado includes the selected line itself and every presentation of the same
                // product id in the send table.
                float acumulado = sumQuantityForLine(sendTable.getTransfers(), sp.getId());
                float newSum = selected.getCantidadPresentacion() * newQuantity;
                if (sp.getExistencia() < acumulado + newSum) {
                    AppUtils.showError("TRASPASO", "SIN EXISTENCIA: " + sp.getDescripcion() + " SOLO HAY " + AppUtils.formatNumber(sp.getExistencia()), 4);
                    ok = false;
                }
            }
        }
        if (!ok) {
            clearBarcodeInput();
            return;
        }
        table.adjustSelected(Math.max(1, delta));
        resetAfterAdd();
    }

    /**
     * Shared tail after a quantity change: the spinner goes back to 1 so the next scan adds one
     * unit, the backup is rewritten, the buttons are refreshed and the field is cleared.
     */
    private void resetAfterAdd() {
        quantitySpinner.setValue(1);
        saveBackup();
        updateButtonStates();
        clearBarcodeInput();
    }

    private void clearBarcodeInput() {
        barcodeInput.setText("");
        focusBarcodeField();
    }

    private void registerSelectionListener(TransferTablePanel panel) {
        // Buttons follow every selection event, but focus returns to the barcode field only on the
        // settled event and only when a row is selected, so scanning can continue.
        panel.table.getSelectionModel().addListSelectionListener(e -> {
            updateButtonStates();
            if (!e.getValueIsAdjusting() && panel.hasSelection()) {
                focusBarcodeField();
            }
        });
    }

    /**
     * Resolves a code in stages and stops at the first hit. It tries the suggestion list by the
     * code, then by the code without leading zeros. When lookup is enabled and available, it then
     * tries the catalog, mapping the match back to the list by barcode or alternate code. Last
     * comes the database, including inactive products. Only a list match is added; other outcomes
     * offer restore or creation, or report not found.
     */
    private void handleBarcodeEntry(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String code = value.trim();
        String strippedCode = AppUtils.stripLeading(code, '0').trim();
        Producto product = productListPanel.findByCode(code);
        if (product == null && !strippedCode.isEmpty()) {
            product = productListPanel.findByCode(strippedCode);
        }
        // A catalog hit counts only if the suggestion list knows it by barcode or alternate code.
        // Otherwise the flow ends inside this block, offering creation prefilled from the catalog
        // entry when permitted, and never reaches the database checks below.
        if (product == null && AppUtils.isProductLookupEnabled() && AppUtils.isCatalogAvailable()) {
            ProductCatalog catalog = ProductCatalog.getInstance();
            Producto catalogProduct = catalog.searchProduct(code);
            if (catalogProduct == null && !code.equals(strippedCode) && !strippedCode.isEmpty()) {
                catalogProduct = catalog.searchProduct(strippedCode);
            }
            if (catalogProduct != null) {
                product = productListPanel.findByCode(catalogProduct.getCodigoBarras());
                if (product == null && catalogProduct.getCodigoAlterno() != null && !catalogProduct.getCodigoAlterno().isEmpty()) {
                    product = productListPanel.findByCode(catalogProduct.getCodigoAlterno());
                }
                if (product == null) {
                    if ((AppUtils.clientMode && (!AppUtils.clientMode || AppUtils.clientType != 2)) || !AppSetting.AGREGAR_TRASPASOS.getBoolean()) {
                        AppUtils.showError("TRASPASO", "PRODUCTO NO ENCONTRADO", 4);
                    } else {
                        boolean addNewProduct = new ConfirmDialog(AppUtils.getFrame(this), catalogProduct.getDescripcion(),
                                "¿AGREGAR PRODUCTO NUEVO?",
                                AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION;
                        if (addNewProduct) {
                            openNewProductDialog(catalogProduct);
                        }
                    }
                    barcodeInput.setText("");
                    return;
                }
            }
        }
        if (product == null) {
            // Inactive products are included so that a deleted product scanned again is offered
            // for restoring rather than as a new one.
            Producto existing = findProductByCode(code);
            if (existing == null && !code.equals(strippedCode) && !strippedCode.isEmpty()) {
                existing = findProductByCode(strippedCode);
            }
            if (existing != null && existing.getId() > 0 && !existing.isActivo()) {
                ImageIcon icon = AppUtils.fileExists(AppUtils.getImagesDirectory() + existing.getId() + ".png")
                        ? AppUtils.loadImageIcon(AppUtils.getImagesDirectory() + existing.getId() + ".png")
                        : AppUtils.loadIcon("cancel_red_50x50.png");
                boolean restoreInactive = new ConfirmDialog(AppUtils.getFrame(this), existing.getDescripcion(),
                        "¿RECUPERAR PRODUCTO ELIMINADO?",
                        icon).getResult() == JOptionPane.YES_OPTION;
                if (restoreInactive) {
                    restoreDeletedProduct(existing);
                }
                barcodeInput.setText("");
                return;
            }
            // Only codes that pass the GTIN check, as typed or without leading zeros, can start
            // product creation; anything else is reported as not found.
            if (GtinValidator.isValidCode(code) || GtinValidator.isValidCode(strippedCode)) {
                if ((AppUtils.clientMode && (!AppUtils.clientMode || AppUtils.clientType != 2)) || !AppSetting.AGREGAR_TRASPASOS.getBoolean()) {
                    AppUtils.showError("TRASPASO", "PRODUCTO NO ENCONTRADO", 4);
                } else {
                    boolean addNew = new ConfirmDialog(AppUtils.getFrame(this),
                            AppStrings.newProductTitle(),
                            "¿AGREGAR PRODUCTO NUEVO?",
                            AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION;
                    if (addNew) {
                        String rawStripped = AppUtils.stripLeading(code, '0');
                        existing = findProductByCode(code);
                        if (existing == null && !code.equals(rawStripped) && !rawStripped.isEmpty()) {
                            existing = findProductByCode(rawStripped);
                        }
                        if (existing != null && existing.getId() > 0 && !existing.isActivo()) {
                            ImageIcon icon = AppUtils.fileExists(AppUtils.getImagesDirectory() + existing.getId() + ".png")
                                    ? AppUtils.loadImageIcon(AppUtils.getImagesDirectory() + existing.getId() + ".png")
                                    : AppUtils.loadIcon("cancel_red_50x50.png");
                            boolean restoreInactive = new ConfirmDialog(AppUtils.getFrame(this), existing.getDescripcion(),
                                    "¿RECUPERAR PRODUCTO ELIMINADO?",
                                    icon).getResult() == JOptionPane.YES_OPTION;
                            if (restoreInactive) {
                                restoreDeletedProduct(existing);
                            }
                        } else {
                            // The prefill comes from the catalog first, then from the external
                            // ProductData lookup for valid GTINs. Both are tried only when product
                            // lookup is enabled. The fallback is an empty product carrying the
                            // typed code.
                            Producto prefill = null;
                            if (AppUtils.isProductLookupEnabled()) {
                                if (AppUtils.isCatalogAvailable()) {
                                    ProductCatalog catalog = ProductCatalog.getInstance();
                                    Producto catalogProduct = catalog.searchProduct(code);
                                    if (catalogProduct == null && !code.equals(rawStripped) && !rawStripped.isEmpty()) {
                                        catalogProduct = catalog.searchProduct(rawStripped);
                                    }
                                    prefill = catalogProduct;
                                }
                                if (prefill == null && (GtinValidator.isValidCode(code) || GtinValidator.isValidCode(rawStripped))) {
                                    ProductData externalProduct = new ProductData(code);
                                    if (!externalProduct.isFound() && !code.equals(rawStripped) && !rawStripped.isEmpty()) {
                                        externalProduct = new ProductData(rawStripped);
                                    }
                                    if (externalProduct.isFound()) {
                                        prefill = externalProduct.toProduct();
                                    }
                                }
                            }
                            if (prefill == null) {
                                prefill = new Producto();
                                prefill.setCodigoBarras(code);
                            }
                            openNewProductDialog(prefill);
                        }
                    }
                }
            } else {
                AppUtils.showError("TRASPASO", "PRODUCTO NO ENCONTRADO", 4);
            }
            barcodeInput.setText("");
            return;
        }
        // Reached only when the suggestion list found the product, either directly or through the
        // catalog.
        addProductToTransfer(product);
    }

    /**
     * An inactive prefill with an id is offered for restoring instead. Otherwise AddProductFrame
     * opens on a later event-queue turn, loaded with the prefill; a non-empty barcode locks its
     * input and refreshes its products. Both the prefill and its barcode are dereferenced, so
     * neither may be null.
     */
    private void openNewProductDialog(Producto prefill) {
        if (prefill != null && prefill.getId() > 0 && !prefill.isActivo()) {
            ImageIcon icon = AppUtils.fileExists(AppUtils.getImagesDirectory() + prefill.getId() + ".png")
                    ? AppUtils.loadImageIcon(AppUtils.getImagesDirectory() + prefill.getId() + ".png")
                    : AppUtils.loadIcon("cancel_red_50x50.png");
            boolean restoreInactive = new ConfirmDialog(AppUtils.getFrame(this), prefill.getDescripcion(),
                    "¿RECUPERAR PRODUCTO ELIMINADO?",
                    icon).getResult() == JOptionPane.YES_OPTION;
            if (restoreInactive) {
                restoreDeletedProduct(prefill);
            }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            AddProductFrame dialog = new AddProductFrame(this, sessionUser, productListPanel);
            dialog.loadProduct(prefill);
            if (!prefill.getCodigoBarras().isEmpty()) {
                dialog.setInputEnabled(false);
                dialog.refreshProducts();
            }
            dialog.setVisible(true);
        });
    }

    /**
     * Marks the product active in memory, puts it back in the suggestion list, adds it to the
     * current transfer with the spinner quantity, and hands it to ProductCache.addAsync.
     */
    private void restoreDeletedProduct(Producto p) {
        p.setActivo(true);
        productListPanel.addProduct(p);
        addProductToTransfer(p);
        ProductCache.addAsync(p);
    }

    /**
     * Blank or null codes return null without a lookup; any other code is searched including
     * inactive products.
     */
    private static Producto findProductByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        Producto p = new Producto();
        return p.findIncludingInactive(code);
    }

    /**
     * A product without presentations gets a one-piece presentation with factor 1, added to the
     * passed object itself, so later calls see it too. With one presentation the spinner quantity
     * is used directly. With several, ProductSaleDialog picks the presentation and may change the
     * quantity, and cancelling adds nothing.
     */
    private void addProductToTransfer(Producto product) {
        if (product == null) {
            return;
        }
        if (product.getPresentaciones().isEmpty()) {
            product.addPresentacion(new PrecioCompra(product.getId(), 1, "PIEZA", 1.0F, 1.0F, 0.0F, 0.0F, 0.0F));
        }
        int quantity = Integer.parseInt(quantitySpinner.getValue().toString());
        if (product.getPresentaciones().size() == 1) {
            addLine(product, product.getPresentaciones().get(0), quantity);
        } else {
            ProductSaleDialog dialog = new ProductSaleDialog(parentFrame, product, quantity, ProductSaleDialog.MODE_PURCHASE, 0);
            if (dialog.showDialog() == JOptionPane.OK_OPTION) {
                addLine(product, dialog.getSelectedPurchase(), dialog.getQuantity());
            }
        }
    }

    /**
     * Single path for manual additions: buildDetail can veto the line. A manual addition to the
     * send table while linked to a request marks orderChanged. A successful addition updates the
     * image, backup, buttons and focus.
     */
    private void addLine(Producto product, PrecioCompra purchase, float quantity) {
        DetalleTraspaso line = buildDetail(product, purchase, quantity);
        if (line == null) {
            return;
        }
        if (activeTable() == sendTable && linkedOrder != null) {
            orderChanged = true;
        }
        activeTable().addTransfer(line);
        productImage.loadImage(product, 100, "");
        saveBackup();
        updateButtonStates();
        focusBarcodeField();
    }

    /**
     * The entered quantity fills both quantity arguments of the new line, which starts in state
     * SOLICITADO. On the send tab, a lot and expiry product needs some lot with stock and a
     * LoteDialog split that totals exactly factor × quantity. Example: factor 12 and quantity 2
     * give 24, so lots totalling 23 or 25 are rejected.
     */
    private DetalleTraspaso buildDetail(Producto product, PrecioCompra p, float quantity) {
        if (!validateStock(product, p, quantity)) {
            return null;
        }
        DetalleTraspaso detalleTraspaso = new DetalleTraspaso(product, 0, quantity, quantity, p.getPresentacion(), p.getFactor(), "SOLICITADO", "");
        detalleTraspaso.setEsLoteCaducidad(false);
        if (product.isLoteCaducidad() && transferTabs.getSelectedIndex() == 0) {
            // The cast truncates: factor 1.5 with quantity 3 gives 4, not 4.5.
            int quantityForLote = (int) (p.getFactor() * quantity);
            if (product.getLotesConExistencia().isEmpty()) {
                AppUtils.showError("LOTE/CADUCIDAD", "SIN LOTES DISPONIBLES", 3);
                return null;
            }
            LoteDialog loteDialog = new LoteDialog(product, quantityForLote);
            if (!loteDialog.isAccepted() || loteDialog.getTotalQuantity() <= 0 || loteDialog.getTotalQuantity() != quantityForLote) {
                AppUtils.showError("LOTE/CADUCIDAD", "INVALIDO, VERIFIQUE", 3);
                return null;
            }
            detalleTraspaso.setEsLoteCaducidad(true);
            detalleTraspaso.setListaDetalleTraspasoLoteCaducidad(toLotRecords(loteDialog.getSelectedLotes()));
        }
        return detalleTraspaso;
    }

    /**
     * Request lines are never limited by local stock. For send lines, the freshly resolved
     * product's stock must cover the send table's applied total for that product plus factor ×
     * quantity. Example: stock 24 with 12 listed allows one box of 12 (24 ≤ 24) but refuses two
     * (36 > 24).
     */
    private boolean validateStock(Producto product, PrecioCompra p, float quantity) {
        if (transferTabs.getSelectedIndex() != 0) {
            return true;
        }
        Producto sp = resolveProduct(product);
        if (sp == null || sp.getId() == 0) {
            AppUtils.showError("TRASPASO", "PRODUCTO NO ENCONTRADO: " + product.getCodigoBarras(), 4);
            return false;
        }
        float newSum = p.getFactor() * quantity;
        float acumulado = sumQuantityForLine(sendTable.getTransfers(), sp.getId());
        if (sp.getExistencia() < acumulado + newSum) {
            AppUtils.showError("TRASPASO", "SIN EXISTENCIA: " + sp.getDescripcion() + " SOLO HAY " + AppUtils.formatNumber(sp.getExistencia()), 4);
            return false;
        }
        return true;
    }

    /**
     * Converts the sale-side lot choices from LoteDialog into the purchase-side lot records a
     * transfer line stores: id 0, with the same lot, expiry and quantity. Null gives an empty
     * list.
     */
    private static ArrayList<DetalleCompraLoteCaducidad> toLotRecords(ArrayList<DetalleVentaLoteCaducidad> drafts) {
        ArrayList<DetalleCompraLoteCaducidad> result = new ArrayList<>();
        if (drafts == null) {
            return result;
        }
        for (DetalleVentaLoteCaducidad draft : drafts) {
            result.add(new DetalleCompraLoteCaducidad(0, draft.getLote(), draft.getFechaCaducidad(), draft.getCantidad()));
        }
        return result;
    }

    /**
     * Requests share sendTransfer; the request button and F12 both reach it through here.
     */
    private void submitRequest() {
        sendTransfer("SOLICITAR", "SOLICITUD");
    }

    /**
     * Submits the active table as one transfer. It stops early when the table is empty, when no
     * second branch exists, or when the dialog is not confirmed. The server call runs in a
     * SwingWorker; only a response with a positive id clears the table and backup, so a failed
     * submit keeps the lines for a retry.
     */
    private void sendTransfer(String actionName, String typeName) {
        if (activeTable().getTransfers().isEmpty()) {
            AppUtils.showError("TRASPASO", "AGREGUE PRODUCTOS", 4);
            return;
        }
        if (!hasOtherBranch()) {
            return;
        }
        activeTable().getTransfers();
        TransferDialog dialog = new TransferDialog(parentFrame, actionName);
        // For a send that answers a request, the dialog preselects the branch on the opposite side
        // of that request from the local branch.
        if ("ENVIO".equals(typeName) && linkedOrder != null && "SOLICITUD".equalsIgnoreCase(linkedOrder.getTipo())) {
            Sucursal local = new Sucursal().findLocal();
            int localId = local == null ? 0 : local.getId();
            int counterpart = linkedOrder.getIdSucursalOrigen() == localId ? linkedOrder.getIdSucursalDestino() : linkedOrder.getIdSucursalOrigen();
            dialog.selectDestinationById(counterpart);
        }
        if (dialog.showDialog() != JOptionPane.OK_OPTION) {
            return;
        }
        String status = dialog.getStatus();
        // Snapshot taken before the worker starts, so the ticket printed later lists exactly what
        // was submitted.
        ArrayList<DetalleTraspaso> sentDetails = new ArrayList<>(activeTable().getTransfers());
        List<Map<String, Object>> details = new ArrayList<>();
        for (DetalleTraspaso detail : sentDetails) {
            details.add(TraspasoMapper.toMap(detail));
        }
        // LinkedHashMap keeps the top-level keys in insertion order, which the payload comparison
        // below relies on.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("accion", actionName);
        map.put("tipo", typeName);
        map.put("estado", status);
        map.put("idSucursalOrigen", dialog.getSourceBranch().getId());
        map.put("idSucursalDestino", dialog.getDestinationBranch().getId());
        if ("ENVIO".equals(typeName) && linkedOrder != null && "SOLICITUD".equalsIgnoreCase(linkedOrder.getTipo())) {
            // A send tied to a request must keep that request's origin and destination; a mismatch
            // aborts before anything is sent.
            if (linkedOrder.getIdSucursalOrigen() != dialog.getSourceBranch().getId()
                    || linkedOrder.getIdSucursalDestino() != dialog.getDestinationBranch().getId()) {
                AppUtils.showError("TRASPASO", "EL DESTINO DEBE COINCIDIR CON LA SOLICITUD", 5);
                return;
            }
            // The request id is sent only while the lines still match the request, using the
            // server id when one is known.
            if (!orderChanged) {
                map.put("idSolicitudOrigen", linkedOrder.getIdServidor() > 0 ? linkedOrder.getIdServidor() : linkedOrder.getId());
            }
        }
        // Without a session user, the creator id defaults to 1.
        map.put("idEmpleadoCrea", sessionUser != null ? sessionUser.getId() : 1);
        map.put("comentario", dialog.getComment() != null ? dialog.getComment() : "");
        map.put("detalles", details);
        // Mismo contenido, misma clave de operación; cualquier cambio genera una nueva
        String payloadJson = new Gson().toJson(map);
        // The comparison runs before claveOperacion is added, so the key never feeds into its own
        // check. A null key, as after clearTransfer, always gets a new one.
        if (!payloadJson.equals(lastPayload) || operationKey == null) {
            lastPayload = payloadJson;
            operationKey = UUID.randomUUID().toString();
        }
        map.put("claveOperacion", operationKey);
        final Map<String, Object> payload = map;
        final String sentStatus = status;
        final boolean printRequested = dialog.isTicketRequested();
        final int originBranchId = dialog.getSourceBranch().getId();
        final int destinationBranchId = dialog.getDestinationBranch().getId();
        final String comment = dialog.getComment();
        // Disabling both submit buttons also blocks F12, so the same list cannot be submitted
        // twice while the worker runs. done restores them through updateButtonStates.
        sendButton.setEnabled(false);
        requestButton.setEnabled(false);
        new SwingWorker<Map<String, Object>, Void>() {
            @Override
            protected Map<String, Object> doInBackground() {
                return TransferRouter.current().submitTransfer(payload);
            }

            @Override
            protected void done() {
                updateButtonStates();
                Map<String, Object> response;
                try {
                    // get rethrows a failure from submitTransfer wrapped in an ExecutionException,
                    // so the message shown comes from its cause.
                    response = get();
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("TRASPASO", "ERROR AL PROCESAR: " + cause.getMessage(), 5);
                    return;
                }
                // A response without a positive id is treated as not saved and leaves the lines in
                // place.
                int transferId = ApiClient.getInt(response, "id");
                if (transferId <= 0) {
                    AppUtils.showError("TRASPASO", "EL SERVIDOR NO CONFIRMÓ EL TRASPASO", 4);
                    return;
                }
                applyStockFromServer(response);
                if ("ENVIO".equals(typeName) && printRequested) {
                    // If the response cannot be mapped to a Traspaso, the ticket header is rebuilt
                    // from the dialog values and the returned id.
                    Traspaso ticketOrder = TraspasoMapper.fromMap(response);
                    if (ticketOrder == null) {
                        ticketOrder = new Traspaso(originBranchId, destinationBranchId,
                                sessionUser != null ? sessionUser.getId() : 1,
                                sentStatus,
                                typeName, "", "", "", comment);
                        ticketOrder.setId(transferId);
                    }
                    TicketPrintService.getInstance().printTransfer(sessionUser, ticketOrder, sentDetails);
                }
                AppUtils.showSuccess("TRASPASO", actionName + " #" + transferId + " GUARDADO; SINCRONIZACIÓN PENDIENTE", 5);
                // clearTransfer also resets the operation key, so the next list gets a fresh one.
                clearTransfer();
                requestsPanel.refresh();
            }
        }.execute();
    }

    /**
     * Copies the stock values returned under productos onto matching products in the suggestion
     * list. Entries that are not maps, lack a positive id, or are unknown locally are skipped, and
     * a missing existencia becomes 0.
     */
    private void applyStockFromServer(Map<String, Object> response) {
        if (response == null || !response.containsKey("productos")) {
            return;
        }
        Object productsObj = response.get("productos");
        if (!(productsObj instanceof List)) {
            return;
        }
        List<?> productos = (List<?>) productsObj;
        for (Object o : productos) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> row = (Map<String, Object>) o;
            int id = EntityMapper.getInt(row, "id", 0);
            float stock = EntityMapper.getFloat(row, "existencia", 0f);
            if (id > 0) {
                Producto local = productListPanel.findById(id);
                if (local != null) {
                    local.setExistencia(stock);
                    productListPanel.refreshProduct(local);
                }
            }
        }
    }

    /**
     * Reads the body as UTF-8 and joins the lines without separators; the JSON parsed from it does
     * not need the line breaks.
     */
    private static String readResponseBody(HttpURLConnection conn) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    /**
     * Returns true as soon as any active branch has an id different from the local one. A missing
     * local branch, one without a positive id, or a setup with only the local branch each show
     * their own error and return false.
     */
    private static boolean hasOtherBranch() {
        Sucursal localBranch = new Sucursal().findLocal();
        if (localBranch != null && localBranch.getId() > 0) {
            for (Sucursal branch : new Sucursal().findActive()) {
                if (branch.getId() != localBranch.getId()) {
                    return true;
                }
            }
            AppUtils.showError("TRASPASO", "DEBE CREAR OTRA SUCURSAL", 4);
            return false;
        }
        AppUtils.showError("TRASPASO", "CONFIGURE SUCURSAL LOCAL", 4);
        return false;
    }

    /**
     * Adds open request lines to the send table. The import is linked only when every row shares
     * one order id, origin and destination. In addition, the send table must be empty or already
     * hold that same request unchanged. Pending quantities are fetched per distinct order in a
     * worker, and the add button stays disabled until done passes them to addRequestLines.
     */
    public void importRequests(List<DetailRow> requests) {
        if (requests.isEmpty()) {
            return;
        }
        Traspaso head = requests.get(0).getTraspaso();
        boolean sameOrder = head != null
                && requests.stream().allMatch(r -> r.getTraspaso() != null && r.getTraspaso().getId() == head.getId()
                && r.getTraspaso().getIdSucursalOrigen() == head.getIdSucursalOrigen()
                && r.getTraspaso().getIdSucursalDestino() == head.getIdSucursalDestino());
        boolean sendEmpty = sendTable.getTransfers().isEmpty();
        final boolean linked = sameOrder && (sendEmpty
                || (linkedOrder != null && !orderChanged && linkedOrder.getId() == head.getId()
                && linkedOrder.getIdSucursalOrigen() == head.getIdSucursalOrigen()
                && linkedOrder.getIdSucursalDestino() == head.getIdSucursalDestino()));
        addButton.setEnabled(false);
        new SwingWorker<Map<String, Float>, Void>() {
            // Starts true for unlinked imports, and the worker sets it when any quantity falls
            // back to the request's own figures. done reads it only after get, which makes the
            // background writes visible on the event thread.
            private boolean changed = !linked;

            @Override
            protected Map<String, Float> doInBackground() {
                Map<String, Float> pending = new HashMap<>();
                Set<Integer> consulted = new HashSet<>();
                for (DetailRow rl : requests) {
                    Traspaso order = rl.getTraspaso();
                    DetalleTraspaso detail = rl.getDetalle();
                    if (detail == null) {
                        continue;
                    }
                    // Pending amounts are keyed as order id, a colon, then the line key built from
                    // barcode and presentation. Rows without an order use 0 and add up their
                    // requested totals.
                    String key = VinculosSolicitud.claveLinea(detail.getCodigoBarras(), detail.getPresentacion());
                    if (order == null) {
                        changed = true;
                        pending.merge("0:" + key, detail.getCantidadTotalSolicitada(), Float::sum);
                        continue;
                    }
                    // Each order is queried once, even when several rows belong to it.
                    if (!consulted.add(order.getId())) {
                        continue;
                    }
                    // The server is asked using its own id when one is known, but the results are
                    // stored under the local order id, which is what addRequestLines looks up.
                    int orderRef = order.getIdServidor() > 0 ? order.getIdServidor() : order.getId();
                    try {
                        Map<String, Object> data = TransferRouter.current()
                                .getRequestLines(orderRef, order.getIdSucursalOrigen(), order.getIdSucursalDestino());
                        Object linesObj = data.get("lineas");
                        if (linesObj instanceof List) {
                            for (Object o : (List<?>) linesObj) {
                                if (!(o instanceof Map)) {
                                    continue;
                                }
                                Map<String, Object> env = (Map<String, Object>) o;
                                // Lines without a numeric pendiente are skipped, so their rows
                                // fall back to the requested total in addRequestLines.
                                Object pend = env.get("pendiente");
                                if (!(pend instanceof Number)) {
                                    continue;
                                }
                                String lineKey = VinculosSolicitud.claveLinea(
                                        String.valueOf(env.get("codigoBarras")),
                                        String.valueOf(env.get("presentacion")));
                                // put rather than merge: if the server repeats a line key, the
                                // last value wins.
                                pending.put(order.getId() + ":" + lineKey, ((Number) pend).floatValue());
                            }
                        }
                    } catch (Exception e) {
                        // Sin respuesta del servidor se toman las cantidades de la propia solicitud
                        changed = true;
                        for (DetailRow fb : requests) {
                            if (fb.getTraspaso() != null && fb.getTraspaso().getId() == order.getId() && fb.getDetalle() != null) {
                                String fbKey = VinculosSolicitud.claveLinea(fb.getDetalle().getCodigoBarras(), fb.getDetalle().getPresentacion());
                                pending.merge(order.getId() + ":" + fbKey, fb.getDetalle().getCantidadTotalSolicitada(), Float::sum);
                            }
                        }
                    }
                }
                return pending;
            }

            @Override
            protected void done() {
                addButton.setEnabled(true);
                try {
                    Map<String, Float> pending = get();
                    orderChanged = changed;
                    addRequestLines(requests, pending, linked);
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("SOLICITUDES", "NO SE PUDO AGREGAR: " + cause.getMessage(), 5);
                }
            }
        }.execute();
    }

    /**
     * Sizes each request row by three limits: the requested total; local stock not yet used by
     * send lines with the same barcode; and the pending amount not yet covered by send lines with
     * the same barcode and presentation. Rows that end at zero, or have no known product, are
     * listed as omitted. The send table is reread for each row, so lines added earlier in the
     * import count against later rows. Every row must carry a detail.
     */
    private void addRequestLines(List<DetailRow> requests, Map<String, Float> pending, boolean linked) {
        transferTabs.setSelectedIndex(0);
        int added = 0;
        ArrayList<String> omitted = new ArrayList<>();
        Producto last = null;
        DetalleTraspaso lastDetail = null;
        for (DetailRow rl : requests) {
            DetalleTraspaso d = rl.getDetalle();
            Producto p = rl.getProducto();
            if (p == null || p.getId() == 0) {
                p = new Producto().findByCodigoBarras(d.getCodigoBarras());
            }
            // An unknown product counts as zero stock, which puts the row in the omitted list.
            float stock = p == null || p.getId() <= 0 ? 0 : p.getExistencia();
            float factor = d.getCantidadPresentacion() <= 0 ? 1 : d.getCantidadPresentacion();
            String key = VinculosSolicitud.claveLinea(d.getCodigoBarras(), d.getPresentacion());
            // Pending lookup order: the order-specific key, then the bare line key, then the row's
            // own requested total.
            float remaining = pending.getOrDefault(
                    (rl.getTraspaso() != null ? rl.getTraspaso().getId() : 0) + ":" + key,
                    pending.getOrDefault(key, d.getCantidadTotalSolicitada()));
            // In an unlinked import, existing send lines are not part of the request. Their amount
            // is added back here and cancels the sameKey subtraction below; in a linked import
            // they count toward what the request still needs.
            if (!linked) {
                for (DetalleTraspaso t : sendTable.getTransfers()) {
                    if (key.equals(VinculosSolicitud.claveLinea(t.getCodigoBarras(), t.getPresentacion()))) {
                        remaining += t.getCantidadTotalSolicitada();
                    }
                }
            }
            float used = 0;
            float sameKey = 0;
            for (DetalleTraspaso t : sendTable.getTransfers()) {
                if (Objects.equals(t.getCodigoBarras(), d.getCodigoBarras())) {
                    used += t.getCantidadTotalSolicitada();
                }
                if (key.equals(VinculosSolicitud.claveLinea(t.getCodigoBarras(), t.getPresentacion()))) {
                    sameKey += t.getCantidadTotalSolicitada();
                }
            }
            // Example with no send lines yet: requested 12, stock 10 and pending 12 give min(12,
            // min(10, 12)) = 10. With factor 2 the line becomes 5 presentations, and a warning
            // reports the cut because 10 is below min(12, 12). Negative results clamp to 0, and
            // such a row is omitted.
            float qty = Math.max(0, Math.min(d.getCantidadTotalSolicitada(), Math.min(stock - used, remaining - sameKey)));
            if (p == null || p.getId() == 0 || qty <= 0) {
                omitted.add(d.getDescripcionProducto() == null || d.getDescripcionProducto().isEmpty() ? d.getCodigoBarras() : d.getDescripcionProducto());
                continue;
            }
            float presentationQty = qty / factor;
            if (qty < Math.min(d.getCantidadTotalSolicitada(), remaining)) {
                AppUtils.showWarning("STOCK AJUSTADO", "SE AJUSTÓ " + d.getDescripcionProducto() + " A " + AppUtils.formatNumber(presentationQty)
                        + " " + d.getPresentacion() + " (STOCK: " + AppUtils.formatNumber(stock) + ")", 4);
            }
            // The new line holds the adjusted presentation quantity in both quantity arguments,
            // with the row's presentation and factor, in state SOLICITADO.
            DetalleTraspaso copy = new DetalleTraspaso(p, 0, presentationQty, presentationQty, d.getPresentacion(), factor, "SOLICITADO", "");
            sendTable.addTransfer(copy);
            last = p;
            lastDetail = copy;
            // The order of the last added row becomes linkedOrder. sendTransfer uses it to check
            // the branches, and updateButtonStates treats it as a lock once its id is positive.
            if (rl.getTraspaso() != null) {
                linkedOrder = rl.getTraspaso();
            }
            added++;
        }
        refreshFilters();
        saveBackup();
        updateButtonStates();
        if (lastDetail != null) {
            sendTable.selectByKey(lastDetail.getCodigoBarras(), lastDetail.getPresentacion());
        }
        if (last != null) {
            productImage.loadImage(last, 100, "");
        }
        focusBarcodeField();
        if (added > 0) {
            AppUtils.showSuccess("PRODUCTOS AGREGADOS", "SE AGREGARON " + added + " PRODUCTO(S) AL ENVÍO", 4);
        }
        if (!omitted.isEmpty()) {
            AppUtils.showWarning("PRODUCTOS OMITIDOS SIN EXISTENCIA", "OMITIDOS POR FALTA DE STOCK (" + omitted.size() + "): "
                    + String.join(", ", omitted), 5);
        }
    }

    /**
     * Full reset after a successful send. It forgets the operation key and payload, drops the
     * request link, clears the search and the active table only, and deletes the backup. The other
     * table keeps its lines but no longer has a backup file.
     */
    private void clearTransfer() {
        operationKey = null;
        lastPayload = null;
        linkedOrder = null;
        orderChanged = false;
        searchField.setText("");
        activeTable().clearModel();
        AppUtils.deleteFile(backupPath);
        updateButtonStates();
        focusBarcodeField();
    }

    /**
     * After confirmation, the selection moves to the row above the removed one, or stays at index
     * 0 when the first row is removed; removing row 3, for example, selects row 2. An emptied
     * table deletes the backup instead of writing an empty one.
     */
    private void removeSelected() {
        TransferTablePanel table = activeTable();
        DetalleTraspaso selected = table.getSelectedTransfer();
        if (selected == null) {
            focusBarcodeField();
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(AppUtils.getFrame(this), selected.getDescripcionProducto(),
                "¿ELIMINAR PRODUCTO DE LA LIST" + 'A' + "?",
                AppUtils.loadIcon("delete_file_50x50.png"));
        if (confirmDialog.getResult() != JOptionPane.YES_OPTION) {
            focusBarcodeField();
            return;
        }
        int selectedIndex = table.table.getSelectedRow();
        table.removeSelected();
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        table.selectRow(selectedIndex);
        if (!table.getTransfers().isEmpty()) {
            saveBackup();
        } else {
            AppUtils.deleteFile(backupPath);
        }
        updateButtonStates();
        focusBarcodeField();
    }

    /**
     * Builds a fresh Producto from the id, or from the barcode when there is no id. It returns
     * null unless the result has a positive id.
     */
    private static Producto resolveProduct(Producto p) {
        if (p == null) {
            return null;
        }
        if (p.getId() > 0) {
            Producto sp = new Producto(p.getId());
            return sp.getId() > 0 ? sp : null;
        }
        Producto sp = new Producto(p.getCodigoBarras());
        return sp.getId() > 0 ? sp : null;
    }

    /**
     * Sums the applied totals of every line for one product id, across all presentations; a null
     * list gives 0.
     */
    private static float sumQuantityForLine(ArrayList<DetalleTraspaso> transfers, int idProduct) {
        float total = 0;
        if (transfers == null) {
            return 0;
        }
        for (DetalleTraspaso detail : transfers) {
            if (detail.getIdProducto() == idProduct) {
                total += detail.getCantidadTotalAplicada();
            }
        }
        return total;
    }

    /**
     * Writes only the active table, then its tab index. Write errors are ignored, so a failed save
     * leaves the previous file.
     */
    private void saveBackup() {
        try (FileOutputStream fileOut = new FileOutputStream(backupPath);
                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
            objectOut.writeObject(activeTable().getTransfers());
            // The index has to follow the list, because the constructor reads it straight after
            // readObject and sends 0 to the send table.
            objectOut.writeInt(transferTabs.getSelectedIndex());
        } catch (IOException ignored) {
        }
    }

    /**
     * Derives visibility and enabled state from the active table, its selection and the linked
     * request. Send is shown on every tab except the request tab, and works only on tab 0 with
     * lines unless the linked request is already RECIBIDO. Request works only on tab 1 with lines
     * and no link. Clear stays usable with an empty table while a link exists, so the link can
     * still be dropped.
     */
    private void updateButtonStates() {
        boolean hasTransfers = !activeTable().getTransfers().isEmpty();
        boolean hasSelection = activeTable().hasSelection();
        boolean locked = linkedOrder != null && linkedOrder.getId() > 0;
        boolean received = locked && "RECIBIDO".equalsIgnoreCase(linkedOrder.getEstado());
        int tabIndex = transferTabs == null ? 0 : transferTabs.getSelectedIndex();
        sendButton.setVisible(tabIndex != 1);
        requestButton.setVisible(tabIndex == 1);
        removeButton.setVisible(hasTransfers);
        clearButton.setVisible(hasTransfers || locked);
        sendButton.setEnabled(hasTransfers && (!locked || !received) && tabIndex == 0);
        requestButton.setEnabled(hasTransfers && !locked && tabIndex == 1);
        removeButton.setEnabled(hasSelection);
        clearButton.setEnabled(hasTransfers || locked);
    }

    public void focusBarcodeField() {
        barcodeInput.requestFocus();
    }

    /**
     * Each branch checks the event source on its own. All branches except send and request end by
     * returning focus to the barcode field; those two leave focus to their own paths.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == requestButton) {
            submitRequest();
        }
        if (event.getSource() == sendButton) {
            sendTransfer("ENVIAR", "ENVIO");
        }
        if (event.getSource() == removeButton) {
            removeSelected();
        }
        if (event.getSource() == clearButton) {
            TransferTablePanel active = activeTable();
            // Confirmation is asked only when there is something to clear. Unlike clearTransfer,
            // this leaves operationKey and lastPayload as they are, so resending identical content
            // later reuses the earlier key.
            if ((!active.getTransfers().isEmpty() || linkedOrder != null)
                    && new ConfirmDialog(AppUtils.getFrame(this), "MENSAJE DE CONFIRMACIÓN",
                            "¿LIMPIAR TRASPASO ACTUAL?", AppUtils.loadIcon("a/limpiar_50x50.png"))
                            .getResult() == JOptionPane.YES_OPTION) {
                orderChanged = false;
                searchField.setText("");
                activeTable().clearModel();
                linkedOrder = null;
                AppUtils.deleteFile(backupPath);
                updateButtonStates();
                focusBarcodeField();
            } else {
                focusBarcodeField();
            }
        }
        if (event.getSource() == branchesButton) {
            BranchManagerDialog dialog = new BranchManagerDialog();
            focusBarcodeField();
        }
        if (event.getSource() == cashInButton) {
            CashEntryDialog dialog = new CashEntryDialog(sessionUser);
            focusBarcodeField();
        }
        if (event.getSource() == cashOutButton) {
            CashWithdrawalDialog dialog = new CashWithdrawalDialog(sessionUser);
            focusBarcodeField();
        }
        // Launches the platform calculator as a separate process: calc on Windows, the Calculator
        // app on macOS, gnome-calculator elsewhere. A failed launch only shows an error.
        if (event.getSource() == calculatorButton) {
            try {
                if (AppUtils.isWindows()) {
                    Runtime.getRuntime().exec("calc");
                } else if (AppUtils.isMac()) {
                    Runtime.getRuntime().exec(new String[]{"open", "-a", "Calculator"});
                } else {
                    Runtime.getRuntime().exec("gnome-calculator");
                }
            } catch (IOException ex) {
                AppUtils.showError("CALCULADORA", "NO SE PUDO ABRIR", 3);
            }
            focusBarcodeField();
        }
        if (event.getSource() == newCustomerButton) {
            ProviderFrame.show(null);
            focusBarcodeField();
        }
        // The add button follows the side tab: on requests it delegates to RequestsPanel, and on
        // products it adds the selected product.
        if (event.getSource() == addButton) {
            if (mainTabs.getSelectedComponent() == requestsPanel) {
                requestsPanel.addSelectedToTransfer();
            } else if (productListPanel.hasSelection()) {
                addProductToTransfer(productListPanel.getSelectedProduct());
            }
            focusBarcodeField();
        }
        // Opens an empty AddProductFrame, whereas the scan path opens it prefilled.
        if (event.getSource() == barcodeGenButton) {
            AddProductFrame dialog = new AddProductFrame(this, sessionUser, productListPanel);
            dialog.setVisible(true);
            focusBarcodeField();
        }
        if (event.getSource() == reprintButton) {
            // The labeled block lets a fetch failure jump to the shared focus call after it.
            reprint:
            {
                Map<String, Object> last;
                try {
                    // Fetched on the event thread. An empty map, or one without a positive id,
                    // means no transfer has been made yet.
                    last = TransferRouter.current().getDefaults();
                } catch (Exception ex) {
                    AppUtils.showError("REIMPRIMIR", "ERROR AL OBTENER TRASPASO: " + ex.getMessage(), 3);
                    break reprint;
                }
                if (last == null || last.isEmpty() || EntityMapper.getInt(last, "id", 0) <= 0) {
                    AppUtils.showError("REIMPRIMIR", "AÚN NO SE HAN REALIZADO TRASPASOS", 3);
                } else {
                    Traspaso lastTransfer = TraspasoMapper.fromMap(last);
                    Object detailObj = last.get("detalles");
                    ArrayList<DetalleTraspaso> printItems = new ArrayList<>();
                    if (detailObj instanceof List) {
                        for (Object o : (List<?>) detailObj) {
                            if (o instanceof Map) {
                                Map<String, Object> row = (Map<String, Object>) o;
                                String barcode = EntityMapper.getString(row, "codigoBarras");
                                Producto product = barcode.isEmpty() ? null : new Producto().findByCodigoBarras(barcode);
                                // A missing or non-positive presentation quantity becomes 1, and
                                // missing totals are rebuilt from it. Example: cantidadSolicitada
                                // 3 with factor 12 and no cantidadTotalSolicitada gives a total of
                                // 36.
                                float presentationQuantity = EntityMapper.getFloat(row, "cantidadPresentacion", 1);
                                if (presentationQuantity <= 0) {
                                    presentationQuantity = 1;
                                }
                                float requested = EntityMapper.getFloat(row, "cantidadSolicitada", 0);
                                float sent = EntityMapper.getFloat(row, "cantidadAplicada", 0);
                                float quantityTotal = EntityMapper.getFloat(row, "cantidadTotalSolicitada",
                                        requested * presentationQuantity);
                                float totalApplied = EntityMapper.getFloat(row, "cantidadTotalAplicada",
                                        sent * presentationQuantity);
                                String description = EntityMapper.getString(row, "descripcionProducto");
                                if (description.isEmpty() && product != null) {
                                    description = product.getDescripcion();
                                }
                                DetalleTraspaso detail = new DetalleTraspaso(
                                        EntityMapper.getInt(row, "id", 0),
                                        EntityMapper.getInt(row, "idTraspaso", 0),
                                        EntityMapper.getInt(row, "idProducto", product != null ? product.getId() : 0),
                                        barcode,
                                        description,
                                        requested,
                                        sent,
                                        EntityMapper.getString(row, "presentacion").isEmpty() ? "PIEZA"
                                                : EntityMapper.getString(row, "presentacion"),
                                        presentationQuantity,
                                        quantityTotal,
                                        totalApplied,
                                        EntityMapper.getString(row, "estado").isEmpty() ? "SOLICITADO"
                                                : EntityMapper.getString(row, "estado"),
                                        EntityMapper.getString(row, "comentario"),
                                        EntityMapper.getBoolean(row, "isLoteCaducidad"));
                                // Lot rows are copied only when lotes is a list, and entries that
                                // are not maps are skipped.
                                Object loteRows = row.get("lotes");
                                if (loteRows instanceof List) {
                                    ArrayList<DetalleCompraLoteCaducidad> lotes = new ArrayList<>();
                                    for (Object loteObj : (List<?>) loteRows) {
                                        if (loteObj instanceof Map) {
                                            Map<String, Object> loteRow = (Map<String, Object>) loteObj;
                                            lotes.add(new DetalleCompraLoteCaducidad(0,
                                                    EntityMapper.getString(loteRow, "lote"),
                                                    EntityMapper.getString(loteRow, "fechaCaducidad"),
                                                    EntityMapper.getFloat(loteRow, "cantidad", 0)));
                                        }
                                    }
                                    detail.setListaDetalleTraspasoLoteCaducidad(lotes);
                                }
                                printItems.add(detail);
                            }
                        }
                    }
                    if (printItems.isEmpty()) {
                        AppUtils.showError("TRASPASO", "NO HAY PRODUCTOS PARA IMPRIMIR", 3);
                    } else {
                        TicketPrintService.getInstance().printTransfer(sessionUser, lastTransfer, printItems);
                        AppUtils.showSuccess("TRASPASO", "IMPRIMIENDO TICKET", 3);
                    }
                }
            }
            focusBarcodeField();
        }
        // Sync always reloads the requests. In server mode, or when the local list already has
        // products, SyncWorker refreshes the list. An empty local list instead downloads
        // everything from a chosen remote branch through DownloadWorker.
        if (event.getSource() == syncButton) {
            requestsPanel.refresh();
            if (TransferRouter.isServerMode()) {
                new SyncWorker(parentFrame).execute();
            } else if (productListPanel.getProducts().isEmpty()) {
                Sucursal localBranch = new Sucursal().findLocal();
                ArrayList<Sucursal> remoteBranches = new ArrayList<>();
                for (Sucursal branch : new Sucursal().findActive()) {
                    // Without a local branch, every active branch is offered.
                    if (localBranch == null || branch.getId() != localBranch.getId()) {
                        remoteBranches.add(branch);
                    }
                }
                Sucursal target = remoteBranches.isEmpty() ? null
                        : (Sucursal) OptionDialog.showInputDialog(this, "SELECCIONE SUCURSAL :", "DESCARGAR PRODUCTOS",
                        JOptionPane.QUESTION_MESSAGE,
                        AppUtils.loadIcon("pc_50x50.png"), remoteBranches.toArray(), remoteBranches.get(0));
                // A cancelled choice is silent; only an empty branch list shows an error.
                if (target == null) {
                    if (remoteBranches.isEmpty()) {
                        AppUtils.showError("SUCURSALES", "CONFIGURE OTRA SUCURSAL", 4);
                    }
                } else {
                    new DownloadWorker(parentFrame, target).execute();
                }
            } else {
                new SyncWorker(parentFrame).execute();
            }
            focusBarcodeField();
        }
    }

    /**
     * The hide toggle swaps its icon and shows or hides the whole side panel holding the product
     * list and requests.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == toggleHideButton) {
            if (toggleHideButton.isSelected()) {
                toggleHideButton.setIcon(AppUtils.loadIcon("show_25x25.png"));
                toggleHideButton.setText("");
                sidePanel.setVisible(false);
            } else {
                toggleHideButton.setText("");
                toggleHideButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                sidePanel.setVisible(true);
            }
            focusBarcodeField();
        }
        if (e.getSource() == inventoryToggle) {
            focusBarcodeField();
        }
    }

    /**
     * Refreshes the suggestion list in a background thread behind a modal progress dialog with a
     * cancel button, then merges the loaded products on the event thread.
     */
    public final class SyncWorker extends SwingWorker<Void, Void> {

        private final LoadingPanel progressPanel = new LoadingPanel();
        private final JDialog progressDialog;
        private JButton cancelButton;
        private ArrayList<Producto> loadedProducts;

        public SyncWorker(Frame owner) {
            super();
            progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            progressDialog = new JDialog(owner, "SINCRONIZANDO", true);
            progressDialog.setLayout(new BorderLayout());
            progressDialog.add(progressPanel, BorderLayout.CENTER);
            cancelButton = new JButton("Cancelar", AppUtils.loadIcon("cancel_red_25x25.png"));
            cancelButton.setVerticalAlignment(SwingConstants.CENTER);
            cancelButton.setVerticalTextPosition(SwingConstants.CENTER);
            // cancel(true) interrupts the background thread; done then reports the cancellation
            // instead of merging.
            cancelButton.addActionListener(e -> cancel(true));
            progressDialog.add(cancelButton, BorderLayout.SOUTH);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(owner);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // The modal dialog is shown on a later event-queue turn because setVisible on a modal
            // dialog blocks until the dialog is disposed. The second state check skips showing it
            // if the work finished in between, and done disposes it.
            addPropertyChangeListener(e -> {
                if ("state".equals(e.getPropertyName())
                        && getState() == StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == StateValue.STARTED) {
                            progressDialog.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected Void doInBackground() {
            // In server mode the products come from ProductClient; otherwise they come from
            // findModifiedSince called with the current time.
            loadedProducts = TransferRouter.isServerMode()
                    ? ProductClient.INSTANCE.getProducts(false)
                    : new Producto().findModifiedSince(new Date());
            return null;
        }

        @Override
        protected void done() {
            progressDialog.dispose();
            syncButton.setEnabled(true);
            if (isCancelled()) {
                AppUtils.showWarning("SINCRONIZACIÓN", "SINCRONIZACIÓN CANCELADA", 3);
                return;
            }
            // get is called only to rethrow a background failure before the merge touches
            // loadedProducts.
            try {
                get();
                // Merge rules: a known id is replaced when active and removed by barcode when not.
                // An unknown id is added only when active, so inactive new products never appear.
                for (Producto p : loadedProducts) {
                    if (productListPanel.containsId(p.getId())) {
                        if (p.isActivo()) {
                            productListPanel.replaceProduct(p);
                        } else {
                            productListPanel.removeByCode(p.getCodigoBarras());
                        }
                    } else if (p.isActivo()) {
                        productListPanel.addProduct(p);
                    }
                }
                AppUtils.showSuccess("SINCRONIZACIÓN", AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
            } catch (Exception ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                AppUtils.showError("SINCRONIZACIÓN", "NO SE PUDIERON ACTUALIZAR: " + cause.getMessage(), 5);
            }
            focusBarcodeField();
        }
    }

    /**
     * Fetches every product page from a remote branch over HTTP, saves each product through
     * ProductoService, and publishes each saved one so the list updates while pages arrive. The
     * result is the saved count, and resultMessage holds the first failure or a failure count for
     * done to show.
     */
    public class DownloadWorker extends SwingWorker<Integer, Producto> {

        private final LoadingPanel progressPanel;
        private final JDialog progressDialog;
        private final Sucursal branch;
        private String resultMessage = "";

        public DownloadWorker(Frame owner, Sucursal targetBranch) {
            super();
            branch = targetBranch;
            progressPanel = new LoadingPanel();
            progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            progressDialog = new JDialog(owner, "DESCARGANDO PRODUCTOS", true);
            progressDialog.add(progressPanel);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(owner);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            addPropertyChangeListener(e -> {
                if ("state".equals(e.getPropertyName())
                        && getState() == StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == StateValue.STARTED) {
                            progressDialog.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected Integer doInBackground() {
            syncButton.setEnabled(false);
            int downloaded = 0;
            int failures = 0;
            try {
                ProductoService productos = new ProductoService();
                Gson gson = new Gson();
                java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                int page = 1;
                int totalPages;
                // Pages start at 1, and totalPages is reread from every response with a default of
                // 1. Example: totalPages 3 fetches pages 1, 2 and 3, then ++page makes 4, which
                // ends the loop.
                do {
                    HttpURLConnection conn = (HttpURLConnection) new URL(Sucursal.buildUrl(branch.getHost(), branch.getPort())
                                    + "/productos/" + page + "?todos=true")
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(20000);
                    // The token is sent as a bearer header only when it is not blank.
                    if (branch.getToken() != null && !branch.getToken().trim().isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
                    }
                    int status = conn.getResponseCode();
                    // A status outside 2xx aborts the whole download through the outer catch;
                    // products saved from earlier pages still count.
                    if (status < 200 || status >= 300) {
                        throw new IOException("Servidor no respondio: " + status);
                    }
                    String body = readResponseBody(conn);
                    JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                    totalPages = root.has("totalPages") ? root.get("totalPages").getAsInt() : 1;
                    JsonArray listado = root.has("productos") && root.get("productos").isJsonArray()
                            ? root.getAsJsonArray("productos") : new JsonArray();
                    for (JsonElement el : listado) {
                        try {
                            // The saved product is looked up again by the returned id, or by
                            // barcode when no id came back. It is published only if that lookup
                            // gives a positive id. A failure on one product is counted, and the
                            // loop goes on.
                            Map<String, Object> map = productos.guardarProducto(gson.fromJson(el, mapType));
                            Object rawId = map.get("id");
                            int id = rawId instanceof Number ? ((Number) rawId).intValue() : AppUtils.parseInt(valueToString(rawId));
                            Producto p = id > 0 ? new Producto(id) : valueToString(map.get("codigoBarras")).isEmpty() ? new Producto() : new Producto(valueToString(map.get("codigoBarras")));
                            if (p.getId() > 0) {
                                publish(p);
                                downloaded++;
                            }
                        } catch (Exception e) {
                            failures++;
                            if (resultMessage == null || resultMessage.isEmpty()) {
                                resultMessage = "PRODUCTOS OMITIDOS: " + e.getMessage();
                            }
                        }
                    }
                } while (++page <= totalPages);
            } catch (Exception e) {
                resultMessage = "NO SE PUDIERON DESCARGAR PRODUCTOS: " + e.getMessage();
            }
            // When some products were saved and some failed, the failure count replaces the
            // earlier error text.
            if (failures > 0 && downloaded > 0) {
                resultMessage = failures + " PRODUCTO(S) NO SE PUDIERON GUARDAR";
            }
            return downloaded;
        }

        /**
         * Runs on the event thread with batches of published products: a barcode already in the
         * list is replaced, and any other product is added.
         */
        @Override
        protected void process(List<Producto> chunks) {
            for (Producto p : chunks) {
                if (!productListPanel.containsCode(p.getCodigoBarras())) {
                    productListPanel.addProduct(p);
                } else {
                    productListPanel.replaceProduct(p);
                }
            }
        }

        @Override
        protected void done() {
            progressDialog.dispose();
            syncButton.setEnabled(true);
            requestsPanel.refresh();
            try {
                int count = get();
                // The whole list is then reloaded from getProductosVisibles, replacing the
                // incremental updates made in process.
                productListPanel.setProducts(new Producto().getProductosVisibles());
                // Any resultMessage is shown as an error, prefixed with the count when some
                // products did arrive.
                if (resultMessage != null && !resultMessage.isEmpty()) {
                    if (count > 0) {
                        AppUtils.showError("SINCRONIZACIÓN", count + " DESCARGADOS / " + resultMessage, 5);
                    } else {
                        AppUtils.showError("SINCRONIZACIÓN", resultMessage, 4);
                    }
                } else {
                    AppUtils.showSuccess("SINCRONIZACIÓN", count + " PRODUCTOS DESCARGADOS", 4);
                }
            } catch (Exception ex) {
                AppUtils.showError("SINCRONIZACIÓN", "NO SE PUDIERON DESCARGAR PRODUCTOS", 4);
            }
            focusBarcodeField();
        }

        /**
         * Null becomes an empty string, so the id and barcode handling above never sees null.
         */
        private static String valueToString(Object value) {
            return value == null ? "" : value.toString();
        }
    }
}
