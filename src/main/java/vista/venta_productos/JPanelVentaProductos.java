/*
 * Runs one point-of-sale workspace: a barcode field and toolbar on top, the cart table in the
 * centre, search and quick-access tabs on the east side, and the total with the checkout buttons
 * at the bottom. A scan goes to processBarcode, which looks the code up on a background executor
 * and hands a typed result to produceResult on the EDT; from there addProductToSale and
 * addProductWithPresentation build cart lines. Each cart change calls refreshTotal and
 * scheduleBackup, and the constructor reloads that per-workspace backup file. Checkout runs
 * chargeSale and then startCheckout, whose two chained SwingWorkers reconcile stock and then send
 * the sale through registerSale.
 */
package vista.venta_productos;

import api.AppStrings;
import api.AppSetting;
import api.AppUtils;
import api.LoadingPanel;
import api.ProductApiClient;
import api.GtinValidator;
import api.BarcodeGenerator;
import api.eservices.RechargePanel;
import api.eservices.PinSaleDialog;
import api.licences_ml.DeviceChatClient;
import api.licences_ml.ProductKeyReader;
import api.printing.TicketPrintService;
import api.ticket.layout.CreditSaleRequest;

import app.cache.ProductCache;

import app.core.EmailService;
import app.core.ProductData;

import telrotia.DiscountDialog;
import telrotia.ProductImagePanel;
import telrotia.IntegerSpinner;
import telrotia.DigitField;
import telrotia.RestrictedTextField;
import telrotia.IconButton;
import telrotia.ClientComboBox;
import telrotia.GenericComboBox;
import telrotia.AuthorizationDialog;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.ConfirmDialog;

import conexion.DatabaseConnectionManager;
import conexion.ProductCatalog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import javalin.service.EntityMapper;
import javalin.service.VentaService;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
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
import javax.swing.event.ListSelectionEvent;

import modelo.anticipo.Anticipo;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.impuesto.IssuerConfig;
import modelo.nota.Nota;
import modelo.producto.Classification;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.reportes.FabricaReportes;
import modelo.reportes.ReporteDetalleVentaService;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaEnvase;
import modelo.ventas.DetalleVentaLoteCaducidad;
import modelo.ventas.Sale;
import modelo.ventaonline.VentaOnlinePublisher;
import modelo.zona.Zona;

import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.mi_negocio.configuracion.NotificacionesDialog;
import vista.mi_negocio.ticket.TicketConfigPanel5;
import vista.cliente.ClienteFrame;
import vista.cliente.CustomerListPanel;
import vista.doctor.MedicoFrame;
import vista.doctor.DoctorPanel;
import vista.soporte.SupportChatFrame;
import vista.venta_productos.advance.AdvanceDetailFrame;
import vista.venta_productos.advance.AdvancePanel;
import vista.venta_productos.etiquetador.EtiquetaFrame;
import vista.venta_productos.label.PrintLabelDialog;
import vista.venta_productos.lotes.LoteDialog;
import vista.venta_productos.movements.MovementsFrame;
import vista.venta_productos.notas.NotesFrame;
import vista.venta_productos.notas.NotesPanel;
import vista.venta_productos.pago_terminal.PaymentMethod;
import vista.venta_productos.pago_terminal.ProcessSaleDialog;
import vista.venta_productos.pago_terminal.SaleContext;
import vista.venta_productos.quotation.QuotationPanel;
import vista.venta_productos.tiles.ProductGridPanel;
import vista.venta_productos.ventas.VentasPanel;
import vista.venta_productos.zonas.ZonesFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POS sales panel (toolbar, cart, search, payment flow).
 */
public class JPanelVentaProductos extends JPanel implements ActionListener, ItemListener, Observer {

	private static final long serialVersionUID = -1194122328372241730L;

	/** Single worker for WooCommerce sync off the sale thread. */
	private static final ExecutorService wooSyncExecutor = Executors.newSingleThreadExecutor(r -> {
		// The worker thread is a daemon, so a queued publish task never keeps the JVM alive after
		// the last window closes. Because there is only one thread, product publish tasks run one
		// at a time in the order registerSale submits them.
		Thread t = new Thread(r, "woo-sync-venta");
		t.setDaemon(true);
		return t;
	});

	/** Single worker for low-stock email off the sale thread. */
	private static final ExecutorService emailExecutor = Executors.newSingleThreadExecutor(r -> {
		// Daemon thread for the same reason as the sync worker. Low-stock emails queued by
		// registerSale are sent one by one in submission order, so a slow mail server delays later
		// emails but never the sale itself.
		Thread t = new Thread(r, "email-notify-venta");
		t.setDaemon(true);
		return t;
	});

	/** Single worker for ticket printing and the cash drawer off the EDT. */
	static final ExecutorService printExecutor = Executors.newSingleThreadExecutor(r -> {
		// Package-visible so other classes in this package can queue print work too. With a single
		// thread, a cash-drawer kick queued by chargeSale runs before the ticket that
		// printSaleTicket queues later for the same sale.
		Thread t = new Thread(r, "print-venta");
		t.setDaemon(true);
		return t;
	});

	/** Single worker for backup save/delete off the EDT. */
	private static final ScheduledExecutorService backupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		// A scheduled executor because scheduleBackup delays each write by 350 ms, and
		// cancelBackup queues its delete on the same single thread so that a save and a delete run
		// in the order they were submitted.
		Thread t = new Thread(r, "backup-venta");
		t.setDaemon(true);
		return t;
	});

	/** Single worker for barcode lookups off the EDT. */
	private static final ExecutorService barcodeExecutor = Executors.newSingleThreadExecutor(r -> {
		// One thread keeps barcode lookups in scan order, so two quick scans are resolved and
		// handed to produceResult in the order they were typed.
		Thread t = new Thread(r, "barcode-scan-venta");
		t.setDaemon(true);
		return t;
	});

	/** Guard against a second checkout while one is running (EDT). */
	boolean saleInProgress = false;

	/** Pending delayed backup save; repeated calls postpone it. */
	private ScheduledFuture<?> pendingBackupTask;

	/**
	 * Icon pairs swapped by itemStateChanged: the tabs toggle shows showTabsIcon while the tabs
	 * are hidden, and the lock toggle shows unlockIcon while it is selected.
	 */
	private ImageIcon showTabsIcon, hideTabsIcon, lockIcon, unlockIcon;
	// Propiedades de impresion.
	Properties printerSettings;

	/**
	 * Services settings loaded once in the constructor. The first character of its CONFIG entry
	 * decides whether the e-services clients, their buttons and the E-SERVICIOS tab exist.
	 */
	private Properties configProps;

	// Paneles Principales
	private JPanel topPanel, toolbarGrid, tabsPanel, totalPanel;

	// Etiquetas y campos de texto
	private IconLabel barcodeLabel;
	private IconLabel quantityLabel;
	private JLabel totalLabel;
	/**
	 * Captured right after the total label's font is set, so resetTotalColor can undo the red
	 * change colour that showChangeAmount applies.
	 */
	private Color defaultTotalColor;
	/**
	 * True while the total label shows the previous sale's change in red. refreshTotal keeps that
	 * amount on an empty cart, and only resetTotalColor sets the flag back to false.
	 */
	private boolean totalShownInRed = false;
	/**
	 * Shows the image of the selected cart line together with its current stock text; the cart
	 * selection listener in the constructor refreshes it.
	 */
	private final ProductImagePanel productImage;
	/**
	 * Free-text sale comment. scheduleBackup copies it onto the first cart line so the backup
	 * keeps it, and the constructor reads it back from that line on restore.
	 */
	RestrictedTextField commentField;
	/**
	 * Central focus target: almost every action ends by requesting focus here so the next scan
	 * lands in this field. Secondary terminals use a DigitField, other terminals a
	 * RestrictedTextField with an uppercase character set.
	 */
	JTextField barcodeField;

	// Spinner
	private IntegerSpinner quantitySpinner;

	// Botones de caja
	private IconButton cashInButton, cashOutButton, calculatorButton;

	// Acciones de tabla y venta.
	private IconButton clearSaleButton, processSaleButton, deleteProductButton, addProductButton, reprintTicketButton, syncButton;

	// Gestion de clientes, medicos y productos.
	private IconButton addCustomerButton, addDoctorButton, flagButton, createBarcodeButton, advancesButton, helpButton;

	// Herramientas de descuentos, etiquetas, notas, cotizaciones y monedero.
	private IconButton discountButton, labelerButton, notesButton, quotationButton, walletButton, zoneShippingButton, decreaseButton;

	// Servicios E y pines
	private IconButton eServicesButton, pinsButton;

	// Soporte al cliente
	private IconButton supportChatButton;

	// Panel de productos ya agregados.
	SaleItemsPanel cartPanel;

	// Panel de busqueda de productos.
	private SalesParentPanel productSearch;

	// Referencia a la Base de Datos.
	private DatabaseConnectionManager dbConnection;

	// Empleado que realiza la venta.
	final Employee employee;

	// Panel de pestañas principales.
	private final JTabbedPane tabbedPane;
	/**
	 * Kept as a field but rebuilt for each product that needs a presentation or quantity choice in
	 * addProductToSale or addProductByPriceLevel.
	 */
	private ProductSaleDialog quantityDialog;

	// Panel de accesos rapidos (otra pestaña).
	private final ProductGridPanel quickAccessPanel;
	/**
	 * Shown as the COTIZACIONES tab on primary terminals; it is refreshed after a quotation is
	 * saved, and onEnterPressed loads its selected quotation into an empty cart.
	 */
	final QuotationPanel quotationsPanel;
	/**
	 * Set by registerSale after the server returns a sale id, and by the reprint button.
	 * startCheckout compares this reference before and after registerSale to tell whether a sale
	 * was actually written.
	 */
	Sale currentSale;

	// Formularios de cliente, medico y producto.
	private ClienteFrame newCustomerDialog;
	private MedicoFrame newDoctorDialog;
	private AgregarProductoFrame productFormDialog;
	/**
	 * Payment dialog of the running checkout; buildSaleData reads every payment field from it
	 * after it returns OK_OPTION.
	 */
	ProcessSaleDialog paymentPanel;

	// Ruta del archivo de respaldo de la venta.
	private final String backupPath;

	// Llave de configuracion de lista de precios.
	private final String priceListConfigKey;

	private GenericComboBox priceListCombo;
	private JToggleButton hideTabsToggle, lockToggle;

	// Lista inicial de productos para catalogo local y sincronizacion.
	ArrayList<Producto> products;

	/**
	 * Listeners outside the Observable mechanism; notifyObservers sends them the workspace index
	 * and a direction when Ctrl+Left or Ctrl+Right is pressed.
	 */
	private final List<Observer> observers = new ArrayList<>();
	/**
	 * Position of this workspace; it names the backup file and the price-list setting key, and it
	 * is passed to observers on navigation.
	 */
	private final int workspaceIndex;
	/**
	 * True when the GIRO setting equals REFACCIONARIA, ignoring case; it adds the decrease button
	 * and leaves out the plain minus key bindings on the barcode field.
	 */
	private boolean refaccionaria = AppSetting.GIRO.getValue().equalsIgnoreCase("REFACCIONARIA");
	// Clientes para servicios E.
	private RechargePanel eServicesClient;
	private PinSaleDialog eServicesPinsClient;
	/**
	 * Loaded only on primary terminals or type-2 secondary terminals; it holds the saved price
	 * level for each workspace key.
	 */
	private Properties priceListSettings;

	static final Logger log = LogManager.getLogger(JPanelVentaProductos.class);
	/**
	 * Same logger under a second name, used only by logNoDbWrite for sale-write diagnostics.
	 */
	static final Logger dbLog = log;

	/**
	 * Reset to zero at the start of every registerSale call and in clearSale, then set from the
	 * sumaPuntos value of the server response.
	 */
	private float loyaltyPoints = 0.0F;

	/**
	 * Creates the POS panel: toolbar buttons, search tabs, cart table,
	 * and wiring for checkout, quotes, and the restored backup.
	 */
	public JPanelVentaProductos(ArrayList<Producto> products, Employee employee, int workspaceIndex) {
		// Settings load first, because the e-services check below and the later toolbar rows both
		// read configProps.
		super(new BorderLayout());
		configProps = AppUtils.loadServicesConfig();
		this.products = products;
		this.employee = employee;
		// Only the first character of CONFIG is tested. When it is '1', both e-services clients
		// are built from the JSON arrays in their resource files and register this panel as an
		// observer, so their callbacks arrive in update().
		if (configProps.getProperty("CONFIG").charAt(0) == '1') {
			eServicesClient = new RechargePanel(employee, readJsonResource("psr.isy"), configProps);
			eServicesPinsClient = new PinSaleDialog(employee, readJsonResource("psp.isy"), configProps);
			eServicesClient.addObserver(this);
			eServicesPinsClient.addObserver(this);
		}
		this.workspaceIndex = workspaceIndex;
		// Each workspace gets its own backup file and price setting key. For workspaceIndex 0 the
		// file is ventas_0.ser inside the backup folder of the data directory, and the key is
		// PRECIO_CLIENTE_1.
		String backupPrefix = AppUtils.getDataDirectory() + "backup" + File.separator + "ventas_";
		this.backupPath = backupPrefix + workspaceIndex + ".ser";
		this.priceListConfigKey = "PRECIO_CLIENTE_" + (workspaceIndex + 1);
		this.tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		this.productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_112x112.png"), 112);
		this.quickAccessPanel = new ProductGridPanel(products);
		this.quickAccessPanel.addObserver(this);
		this.quotationsPanel = new QuotationPanel(employee);
		printerSettings = AppUtils.loadPrinterConfig();

		topPanel = new JPanel(new FlowLayout());
		toolbarGrid = new JPanel(new GridLayout(3, 1));

		// Secondary terminals get a DigitField. Other terminals accept only uppercase letters, Ñ,
		// digits, hyphen, underscore, space and #, so letter-bearing internal codes can still be
		// typed.
		if (AppUtils.secondaryTerminal) {
			barcodeField = new DigitField(11, 18);
		} else {
			RestrictedTextField restrictedBarcode = new RestrictedTextField("", 11, 18, "");
			char[] allowedChars = new char[]{
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', '\u00D1',
				'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_', ' ', '#'
			};
			restrictedBarcode.setAllowedChars(allowedChars, false);
			barcodeField = restrictedBarcode;
		}
		barcodeLabel = new IconLabel("a/barcode_25x25.png", "a/barcode_red_25x25.png", barcodeField, 20);
		barcodeLabel.setDisplayedMnemonic(KeyEvent.VK_C);

		// The function-key shortcuts are bound on primary terminals only; F4 and the arrow, delete
		// and plus bindings further down apply on every terminal.
		if (!AppUtils.secondaryTerminal) {
			InputMap fieldKeys = barcodeField.getInputMap(JComponent.WHEN_FOCUSED);
			ActionMap fieldActions = barcodeField.getActionMap();

			// F12 charges the sale straight from the barcode field; it takes the same path as the
			// process button, including the saleInProgress guard.
			fieldKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12_pressed");
			fieldActions.put("F12_pressed", new AbstractAction() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					chargeSale();
				}
			});

			// F11 calls increaseQuantity, which moves the selected line to the next price level
			// rather than changing its count. The total refresh and backup here run at once,
			// before that worker finishes; changeSelectedPrice refreshes both again when it
			// completes.
			fieldKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "F11_pressed");
			fieldActions.put("F11_pressed", new AbstractAction() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					increaseQuantity();
					refreshTotal();
					scheduleBackup();
				}
			});

			// F9 only flips the toggle; the selection change fires itemStateChanged, which hides
			// or shows the tabs panel and swaps the icon.
			fieldKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9_pressed");
			fieldActions.put("F9_pressed", new AbstractAction() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					if (hideTabsToggle.isSelected()) {
						hideTabsToggle.setSelected(false);
					} else {
						hideTabsToggle.setSelected(true);
					}
					barcodeField.requestFocus();
				}
			});

			fieldKeys.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "F10_pressed");
			fieldActions.put("F10_pressed", new AbstractAction() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					productSearch.toggleSearchMode();
				}
			});
		}

		productSearch = new SalesParentPanel(products, barcodeField);
		quantityLabel = new IconLabel("CANTIDAD: ", 20);
		// Quantity spinner from 1 to 500 in steps of 1, starting at 1; after each add,
		// addProductToSale and setSelectedQuantity put it back to 1.
		quantitySpinner = new IntegerSpinner(1, 1, 500, 1);
		quantitySpinner.setNextFocus(barcodeField);
		commentField = new RestrictedTextField("", 11, 30, "COMENTARIO");
		// The comment accepts uppercase letters, Ñ, digits, space and a fixed set of punctuation;
		// lowercase letters are not in the set.
		char[] allowedChars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', '\u00D1', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '-', '+', '$', '%', '@', '!', '?', '(', ')', '&', '*', '=', '.', '#', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		commentField.setAllowedChars(allowedChars, false);
		totalPanel = new JPanel(new FlowLayout());
		totalLabel = new JLabel("$0.00");
		totalLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 50));
		defaultTotalColor = totalLabel.getForeground();
		// On an additional register no local database connection is opened here; connection()
		// creates one lazily the first time a later call needs it.
		dbConnection = CatalogoClient.isCajaAdicionalActiva() ? null : DatabaseConnectionManager.getInstance();
		tabsPanel = new JPanel(new BorderLayout());
		cartPanel = new SaleItemsPanel();
		clearSaleButton = new IconButton("LIMPIAR VENTA", "/i/a/limpiar_50x50.png", 18);
		processSaleButton = new IconButton("PROCESAR VENTA", "/i/sell.png", 80, "Presione el bot\u00f3n para procesar venta . Atajo (alt + P)", 18);
		deleteProductButton = new IconButton(AppStrings.DELETE_LABEL + " PRODUCTO", "/i/deleteTable.png", 69, "Presione el bot\u00f3n para eliminar el producto seleccionado. Atajo (alt + E)", 18);
		reprintTicketButton = new IconButton("REIMPRIMIR", "/i/a/print_25x25.png", AppStrings.PRINT_LABEL + " TICKET DE \u00daLTIMA VENTA");
		addProductButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 18);
		syncButton = new IconButton(AppStrings.SYNC_LABEL, "/i/sync_25x25.png", 83, 18);
		addCustomerButton = new IconButton("CLIENTE", "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " NUEVO CLIENTE");
		addDoctorButton = new IconButton("M\u00c9DICO", "/i/a/agregar_medico_25x25.png", AppStrings.ADD_LABEL + " NUEVO M\u00c9DICO");
		advancesButton = new IconButton("ANTICIPOS", "/i/a/detail_anticipo_25x25.png", "");
		discountButton = new IconButton("APLICAR DESCUENTO", "/i/descuento_25x25.png", "");
		labelerButton = new IconButton("ETIQUETADOR", "/i/preciador_25x25.png", "");
		helpButton = new IconButton("AYUDA", "/i/ayuda_25x25.png", "");
		flagButton = new IconButton("", "/i/bandera_63x25.png", 17);
		createBarcodeButton = new IconButton("", "/i/addProduct_25x25.png", "PRESIONA EL BOT\u00d3N PARA CREAR UN C\u00d3DIGO DE BARRAS");
		quotationButton = new IconButton("COTIZACI\u00d3N", "/i/a/nota_credito_25x25.png", "Presiona para guardarlo como cotizaci\u00f3n");
		eServicesButton = new IconButton("", "/i/a/e_servicios_25x25.png", "Recargas electr\u00f3nicas (c\u00f3digo 1122334455666)", 82);
		pinsButton = new IconButton("", "/i/precio_25x25.png", "Pines y pago de servicios (atajo Ctrl+P)", 83);
		walletButton = new IconButton("MONEDERO", "/i/a/monedero_25x25.png", "Presiona para visualizar los mivimientos en monedero electr\u00f3nico");
		zoneShippingButton = new IconButton("ZONA/ENVIOS", "/i/supplier_25x25.png", "");
		decreaseButton = new IconButton("", "/i/minus_25x25.png", "DISMINUIR PRODUCTO SELECCIONADO");
		calculatorButton = new IconButton("", "/i/a/calculator_25x25.png", "ABRIR CALCULADORA");
		this.cashInButton = new IconButton("ENTRADA DE EFECTIVO", "/i/a/in_cash_25x25.png", "INGRESAR EFECTIVO EN CAJA");
		cashOutButton = new IconButton("SALIDA DE EFECTIVO", "/i/a/out_cash_25x25.png", "RETIRAR EFECTIVO EN CAJA");
		notesButton = new IconButton("", "/i/notas_25x25.png", "NOTAS");
		showTabsIcon = AppUtils.loadIcon("show_25x25.png");
		hideTabsIcon = AppUtils.loadIcon("hide_25x25.png");
		lockIcon = AppUtils.loadIcon("a/lock_25x25.png");
		unlockIcon = AppUtils.loadIcon("a/unlock_25x25.png");
		hideTabsToggle = new JToggleButton("");
		hideTabsToggle.setIcon(hideTabsIcon);
		lockToggle = new JToggleButton("");
		lockToggle.setIcon(lockIcon);
		// Combo box con la lista de precios.
		priceListCombo = new GenericComboBox();
		// Index 0 is ALL and indexes 1 to 4 are PRECIO 1 to PRECIO 4, so the combo index equals
		// the price level stored in the settings and passed to setPriceLevel.
		priceListCombo.addItem(AppStrings.ALL_LABEL);
		for (int i = 1; i <= 4; i++) {
			priceListCombo.addItem("PRECIO " + i);
		}

		// The stored level applies on primary terminals and type-2 secondary terminals. The loop
		// looks for the stored text "0" to "4"; a stored "3" selects PRECIO 3 and sets search
		// price level 3.
		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			priceListSettings = AppUtils.loadPriceListConfig();
			if (!priceListConfigKey.isEmpty()) {
				for (int i = 0; i <= 4; i++) {
					if (priceListSettings.get(priceListConfigKey).equals("" + i)) {
						priceListCombo.setSelectedIndex(i);
						productSearch.setPriceLevel(priceListCombo.getSelectedIndex());
						break;
					}
				}
			}
		}

		// Secondary terminals always sell with ALL and cannot switch the list.
		if (AppUtils.secondaryTerminal) {
			priceListCombo.setSelectedIndex(0);
			priceListCombo.setEnabled(false);
		}
		supportChatButton = new IconButton("", "/i/comment_25x25.png", "CHAT DE SOPORTE");
		// Suscribir el canal de notificaciones del chat de soporte.
		String deviceCode = ProductKeyReader.readStoredCode();
		if (deviceCode != null && !deviceCode.trim().isEmpty()) {
			DeviceChatClient.subscribe(deviceCode, message -> {
				if (!DeviceChatClient.isIncomingMessage(message)) {
					return;
				}
				SwingUtilities.invokeLater(() -> {
					if (!SupportChatFrame.isOpen() && supportChatButton != null) {
						supportChatButton.setIcon(AppUtils.loadIcon("comment_notify_25x25.gif"));
						supportChatButton.setToolTipText("CHAT DE SOPORTE (Tienes mensajes nuevos)");
					}
				});
			});
		}

		AppUtils.setHint(barcodeField, "Escanea el c\u00f3digo de barras de un producto.");

		// Clearing the forward traversal keys lets Tab reach the key listener below instead of
		// moving focus, so a scanner that ends its code with Tab submits just like Enter.
		barcodeField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());

		barcodeField.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				// Enter or Tab submits the trimmed text. The event is consumed so no other handler
				// sees it. A failure in the synchronous part shows the invalid-barcode warning and
				// clears the field.
				if (e.getKeyChar() == KeyEvent.VK_ENTER || e.getKeyChar() == KeyEvent.VK_TAB) {
					e.consume();

					barcodeField.requestFocus();

					try {
						processBarcode(barcodeField.getText().trim());
					} catch (Throwable ex) {
						log.error("Error al procesar codigo de barra: {}", ex.getMessage(), ex);
						AppUtils.showWarning(AppStrings.PRODUCT_LABEL, AppStrings.barcodeMessage() + ", VERIFIQUE", 3);
						barcodeField.setText("");
					}

					// This backup runs before the background lookup has added anything; the
					// ENCONTRADO branch of produceResult schedules another backup once the line is
					// in the cart.
					scheduleBackup();
				}
			}

			@Override
			public final void keyPressed(KeyEvent e) {
				// Ctrl shortcuts are on primary terminals only, and each if is tested on its own:
				// Ctrl+Up and Ctrl+Down move the selected line to the next or previous price
				// level, Ctrl+P opens pins, Ctrl+minus lowers the line, Ctrl+plus or equals adds
				// the spinner amount, and Ctrl+A adds the selected search product.
				if (!AppUtils.secondaryTerminal) {
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_UP)) {
						e.consume();
						increaseQuantity();
						refreshTotal();
						scheduleBackup();
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_DOWN)) {
						e.consume();
						decreaseQuantity();
						refreshTotal();
						scheduleBackup();
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_P)) {
						openEServicesPins();
					}
					// Ctrl+Left and Ctrl+Right send this workspace index with IZQUIERDA or DERECHA
					// to the registered observers.
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_LEFT)) {
						notifyObservers(workspaceIndex, "IZQUIERDA");
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_MINUS) || (e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_SUBTRACT)) {
						decreaseSelected();
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_EQUALS) || (e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_PLUS) || (e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_ADD)) {
						setSelectedQuantity(((Integer) quantitySpinner.getValue()).intValue());
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_RIGHT)) {
						notifyObservers(workspaceIndex, "DERECHA");
					}
					if ((e.isControlDown()) && (e.getKeyCode() == KeyEvent.VK_A) && productSearch.hasSelection()) {
						addProductToSale(productSearch.getSelectedProduct());
					}
				}
				// F4 deletes the selected line on every terminal type, after the same confirmation
				// as the delete button.
				if (e.getKeyCode() == KeyEvent.VK_F4) {
					deleteSelectedProduct();
				}
			}
		});

		commentField.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(KeyEvent e) {
				// Every key release other than Enter schedules a backup while the field has text,
				// so scheduleBackup copies the comment onto the first line and the comment
				// survives a restart.
				if ((e.getKeyChar() != KeyEvent.VK_ENTER) && (!commentField.getText().isEmpty())) {
					scheduleBackup();
				}
			}

			@Override
			public final void keyTyped(KeyEvent e) {
				// Enter in the comment field saves once more and sends focus back to the barcode
				// field, ready for the next scan.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					barcodeField.setText("");
					scheduleBackup();
					barcodeField.requestFocus();
				}
			}
		});
		topPanel.add(productImage);
		JPanel rowOne = new JPanel(new FlowLayout());
		JPanel rowTwo = new JPanel(new FlowLayout());
		JPanel rowThree = new JPanel(new FlowLayout());
		rowOne.add(barcodeLabel);
		rowOne.add(barcodeField);
		rowOne.add(quantityLabel);
		rowOne.add(quantitySpinner);
		// The comment field and, below, the reprint, labeler and flag buttons appear only on
		// primary terminals and type-2 secondary terminals.
		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			rowOne.add(commentField);
		}
		rowOne.add(new IconLabel("", "precio_25x25.png"));
		rowOne.add(priceListCombo);
		rowOne.add(supportChatButton);
		rowOne.add(calculatorButton);
		rowOne.add(notesButton);
		rowTwo.add(cashOutButton);
		rowTwo.add(cashInButton);

		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			rowTwo.add(reprintTicketButton);
			rowTwo.add(labelerButton);
			rowTwo.add(flagButton);

			// The create-barcode button appears only when products may be added from the point of
			// sale, the same setting produceResult checks before offering registration.
			if (AppSetting.AGREGAR_PUNTO_DE_VENTA.getBoolean()) {
				rowTwo.add(createBarcodeButton);
			}
		}

		if (refaccionaria) {
			rowThree.add(decreaseButton);
		}
		if (configProps.getProperty("CONFIG").charAt(0) == '1') {
			rowThree.add(eServicesButton);
			rowThree.add(pinsButton);
		}

		rowThree.add(addCustomerButton);

		// The doctor button is added only when GIRO is FARMACIA; the payment dialog asks for a
		// doctor when hasRecipeProducts finds prescription items.
		if (AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA")) {
			rowThree.add(addDoctorButton);
		}

		rowThree.add(advancesButton);

		// Shipping zones, quotations, wallet and the hide-tabs toggle appear on primary terminals
		// only; the zones button also needs its own setting.
		if (!AppUtils.secondaryTerminal) {
			if (AppSetting.HABILITAR_ZONA_ENVIOS.getBoolean()) {
				rowThree.add(zoneShippingButton);
			}
			rowThree.add(quotationButton);
			rowThree.add(walletButton);
			rowThree.add(hideTabsToggle);
		}

		toolbarGrid.add(rowOne);
		toolbarGrid.add(rowTwo);

		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			toolbarGrid.add(rowThree);
		}
		topPanel.add(toolbarGrid);
		totalPanel.add(clearSaleButton);
		totalPanel.add(processSaleButton);
		totalPanel.add(deleteProductButton);
		totalPanel.add(totalLabel);
		// Pestañas
		tabbedPane.addTab("LISTA PRODUCTOS", AppUtils.loadIcon("ListaProductos_25x25.png"), productSearch);
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_U);

		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			tabbedPane.addTab("ACCESO R\u00c1PIDO", AppUtils.loadIcon("AccesoDirecto_25x25.png"), quickAccessPanel);
			tabbedPane.setMnemonicAt(1, KeyEvent.VK_I);
			if (!AppUtils.secondaryTerminal) {
				tabbedPane.addTab("COTIZACIONES", AppUtils.loadIcon("a/nota_credito_25x25.png"), quotationsPanel);
				if (configProps.getProperty("CONFIG").charAt(0) == '1') tabbedPane.addTab("E-SERVICIOS", AppUtils.loadIcon("a/e_servicios_25x25.png"), new VentasPanel(employee));
			}
		}

		tabbedPane.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				barcodeField.requestFocus();
			}
		});
		tabsPanel.add(tabbedPane, "Center");

		JPanel actionsPanel = new JPanel(new GridLayout(1, 2));
		actionsPanel.add(addProductButton);

		// The sync button is shown for multi-register setups, or on a primary terminal with the
		// mobile server enabled.
		if ((AppSetting.IS_MULTICAJA.getBoolean()) || (((!AppUtils.secondaryTerminal) && (AppSetting.HABILITAR_SERVIDOR_MOBILE.getBoolean())))) {
			actionsPanel.add(syncButton);
		}
		tabsPanel.add(actionsPanel, "South");
		add(topPanel, "North");

		add(cartPanel, "Center");
		add(totalPanel, "South");

		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			add(tabsPanel, "East");
		}

		// All buttons share actionPerformed, which compares the event source against each field in
		// separate if statements.
		this.eServicesButton.addActionListener(this);
		this.pinsButton.addActionListener(this);
		this.cashOutButton.addActionListener(this);
		this.syncButton.addActionListener(this);
		this.cashInButton.addActionListener(this);
		this.clearSaleButton.addActionListener(this);
		this.processSaleButton.addActionListener(this);
		this.deleteProductButton.addActionListener(this);
		this.addProductButton.addActionListener(this);
		this.reprintTicketButton.addActionListener(this);
		this.calculatorButton.addActionListener(this);
		this.addCustomerButton.addActionListener(this);
		this.addDoctorButton.addActionListener(this);
		this.flagButton.addActionListener(this);
		this.createBarcodeButton.addActionListener(this);
		this.quotationButton.addActionListener(this);
		this.walletButton.addActionListener(this);
		this.zoneShippingButton.addActionListener(this);
		this.barcodeField.addActionListener(this);
		this.advancesButton.addActionListener(this);
		this.discountButton.addActionListener(this);
		this.helpButton.addActionListener(this);
		this.notesButton.addActionListener(this);
		this.labelerButton.addActionListener(this);
		this.priceListCombo.addActionListener(this);
		this.supportChatButton.addActionListener(this);
		this.decreaseButton.addActionListener(this);

		this.hideTabsToggle.addItemListener(this);
		this.lockToggle.addItemListener(this);

		// Waits until the selection stops adjusting. The image caption shows stock from the search
		// list's copy of the product when one is found by code, otherwise from the line's own
		// product, and it is blank when the line has no product.
		cartPanel.table.getSelectionModel().addListSelectionListener((ListSelectionEvent tableSelector) -> {
			if (!tableSelector.getValueIsAdjusting()) {
				DetalleVenta selectedLine;
				if ((cartPanel.hasSelection()) && ((selectedLine = cartPanel.getSelectedLine()) != null)) {
					Producto product = selectedLine.getProducto();
					Producto current;
					productImage.loadImage(product, 112, product == null ? ""
							: AppUtils.formatQuantity((current = productSearch.findByCode(product.getCodigo())) != null ? current.getExistencia() : product.getExistencia()), 3.0F);
				}
				barcodeField.requestFocus();
			}
		});

		// Any click on the cart clears a half-typed code and returns focus, so scanning keeps
		// working after a mouse selection.
		cartPanel.table.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent tableMouse) {
				barcodeField.setText("");
				barcodeField.requestFocus();
			}
		});
		InputMap inputKeys = this.barcodeField.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap inputActions = this.barcodeField.getActionMap();

		// While focus stays in the barcode field, Up and Down move the cart selection, and Delete,
		// plus Backspace when that setting allows it, removes the selected line after
		// confirmation.
		bindKey(inputKeys, inputActions, KeyEvent.VK_UP, "isypos.detalleVenta.arriba", () -> cartPanel.selectPrevious());
		bindKey(inputKeys, inputActions, KeyEvent.VK_DOWN, "isypos.detalleVenta.abajo", () -> cartPanel.selectNext());
		bindKey(inputKeys, inputActions, KeyEvent.VK_DELETE, "delete", () -> deleteSelectedProduct());

		if (AppUtils.isBackspaceDeleteEnabled()) {
			bindKey(inputKeys, inputActions, KeyEvent.VK_BACK_SPACE, "back", () -> deleteSelectedProduct());
		}
		// Equals, plus and numpad plus add the spinner value to the selected line.
		bindKey(inputKeys, inputActions, KeyEvent.VK_EQUALS, "equal", () -> setSelectedQuantity(((Integer) quantitySpinner.getValue()).intValue()));
		bindKey(inputKeys, inputActions, KeyEvent.VK_PLUS, "add", () -> setSelectedQuantity(((Integer) quantitySpinner.getValue()).intValue()));
		bindKey(inputKeys, inputActions, KeyEvent.VK_ADD, "plus", () -> setSelectedQuantity(((Integer) quantitySpinner.getValue()).intValue()));
		// The plain minus bindings are skipped for REFACCIONARIA, where the decrease button is
		// shown in the third row instead.
		if (!refaccionaria) {
			bindKey(inputKeys, inputActions, KeyEvent.VK_MINUS, "minus", () -> decreaseSelected());
			bindKey(inputKeys, inputActions, KeyEvent.VK_SUBTRACT, "reduce", () -> decreaseSelected());
		}

		// Enter/F12 en lista de productos
		InputMap inputKeyParent = productSearch.table.getInputMap(JComponent.WHEN_FOCUSED);
		// Enter and Tab on the product table both map to the action that adds the selected product
		// through onEnterPressed.
		ActionMap actionMapParent = productSearch.table.getActionMap();

		// Same reason as for the barcode field: without traversal keys, Tab reaches the table's
		// key binding instead of moving focus.
		productSearch.table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.emptySet());

		inputKeyParent.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "enter");
		inputKeyParent.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");

		actionMapParent.put("enter", new AbstractAction() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				onEnterPressed();
			}
		});

		// F12 also charges from the product table and from its search field, so the cashier can
		// finish the sale from either place.
		inputKeyParent.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12_cobrar");

		actionMapParent.put("F12_cobrar", new AbstractAction() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				chargeSale();
			}
		});

		if (productSearch.getSearchField() != null) {
			InputMap tabF12input = productSearch.getSearchField().getInputMap(JComponent.WHEN_FOCUSED);
			ActionMap tabF12actionMap = productSearch.getSearchField().getActionMap();

			tabF12input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12_cobrar");
			tabF12actionMap.put("F12_cobrar", new AbstractAction() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					chargeSale();
				}
			});
		}

		productSearch.table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onEnterPressed();
				}
			}
		});

		// A double left click on a cart line opens the discount dialog; right clicks return early
		// so the popup menu listener handles them.
		if ((!AppUtils.secondaryTerminal) || (AppUtils.secondaryTerminal && AppUtils.terminalType == 2)) {
			cartPanel.table.addMouseListener(new MouseAdapter() {
				@Override
				public final void mouseClicked(MouseEvent e) {
					if ((e.isPopupTrigger()) || (SwingUtilities.isRightMouseButton(e))) {
						return;
					}
					// Click doble izquierdo.
					if (e.getClickCount() == 2) {
						applyDiscount();
					}
					barcodeField.requestFocus();
				}
			});
		}

		// The popup menu with the discount and next-price items exists only on primary terminals.
		if (!AppUtils.secondaryTerminal) {
			JPopupMenu discountMenu = new JPopupMenu();

			// Item de descuento.
			JMenuItem discountItem = new JMenuItem("APLICAR DESCUENTO", AppUtils.loadIcon("porcentaje_25x25.png"));
			discountItem.addActionListener(e -> applyDiscount());

			// Item de precio siguiente.
			JMenuItem increaseItem = new JMenuItem("PRECIO SIGUIENTE (F11)", AppUtils.loadIcon("precio_25x25.png"));
			// Next price moves the selected line one price level up, then refreshes the total and
			// saves the backup.
			increaseItem.addActionListener(ex -> {
				changeSelectedPrice(1);
				refreshTotal();
				scheduleBackup();
			});

			discountMenu.add(discountItem);
			discountMenu.addSeparator();
			discountMenu.add(increaseItem);

			cartPanel.table.setComponentPopupMenu(discountMenu);
			// The popup is shown from both press and release because platforms differ on which
			// event is the popup trigger; showPopupOnRightClick also selects the row under the
			// pointer first.
			cartPanel.table.addMouseListener(new MouseAdapter() {
				@Override
				public final void mousePressed(MouseEvent e) {
					showPopupOnRightClick(e, discountMenu);
				}

				@Override
				public final void mouseReleased(MouseEvent e) {
					showPopupOnRightClick(e, discountMenu);
				}
			});
		}

		// Menu contextual del codigo de barras
		JPopupMenu menu = new JPopupMenu();

		Font font2 = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
		String pasteLabel = "PEGAR " + AppStrings.BARCODE_LABEL;
		JMenuItem pasteItem = new JMenuItem(pasteLabel, AppUtils.loadIcon("paste_25x25.png"));
		// Only clipboard text that AppUtils.isNumeric accepts is pasted; other text is ignored
		// silently, and an unreadable clipboard shows a warning.
		pasteItem.addActionListener((ActionEvent evt) -> {
			// Obtener el contenido del portapapeles.
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable clipboardContent = clipboard.getContents(this);
			if (clipboardContent == null) {
				return;
			}
			try {
				String text;
				if (AppUtils.isNumeric(text = (String) clipboardContent.getTransferData(DataFlavor.stringFlavor))) {
					barcodeField.setText(text);
				}
			} catch (UnsupportedFlavorException | IOException ex) {
				AppUtils.showWarning(AppStrings.ERROR_LABEL, "VERIFIQUE", 1);
			}
		});
		pasteItem.setFont(font2);
		menu.add(pasteItem);

		barcodeField.setComponentPopupMenu(menu);

		// Cargar el respaldo de la ultima venta sin terminar.
		if (AppUtils.fileExists(backupPath)) {
			// The backup must deserialize to an ArrayList holding only DetalleVenta objects; any
			// other element throws. Any failure while reading logs a warning and deletes the file,
			// so the next start does not fail on it again.
			try (FileInputStream fis = new FileInputStream(backupPath); ObjectInputStream ois = new ObjectInputStream(fis)) {
				Object data = ois.readObject();
				if (data instanceof ArrayList<?>) {
					ArrayList<?> temp = (ArrayList<?>) data;
					ArrayList<DetalleVenta> backupLoad = new ArrayList<>();
					for (Object savedItem : temp) {
						if (savedItem instanceof DetalleVenta) {
							backupLoad.add((DetalleVenta) savedItem);
						} else {
							throw new ClassCastException("Elemento incompatible en respaldo no es DetalleVenta: " + (savedItem != null ? savedItem.getClass().getName() : "null"));
						}
					}
					if (!backupLoad.isEmpty()) {
						cartPanel.replaceLines(backupLoad);
						// The sale comment is read from the first line because scheduleBackup
						// stores it there before each write.
						commentField.setText(backupLoad.get(0).getComentario());
						refreshTotal();
						cartPanel.selectRowIfNoneSelected(0);
					}
				}
			} catch (Throwable e) {
				java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.WARNING, "Error al cargar respaldo de venta, eliminando archivo: " + backupPath, e);
				AppUtils.deleteFile(backupPath);
			}
		}
		barcodeField.requestFocus();
	}

	/** Opens the right-click popup and selects the row under the pointer. */
	private static void showPopupOnRightClick(MouseEvent event, JPopupMenu popupMenu) {
		// Only the platform's popup trigger opens the menu; other presses and releases return
		// without consuming the event.
		if (!event.isPopupTrigger()) {
			return;
		}
		JTable table = (JTable) event.getSource();
		int row = table.rowAtPoint(event.getPoint());
		if (row >= 0) {
			table.setRowSelectionInterval(row, row);
		}
		popupMenu.show(table, event.getX(), event.getY());
		event.consume();
	}

	/**
	 * Lazily creates the connection that the constructor skips on an additional register, so later
	 * calls such as generateBarcode and the reprint worker still get one.
	 */
	final DatabaseConnectionManager connection() {
		if (this.dbConnection == null) {
			this.dbConnection = DatabaseConnectionManager.getInstance();
		}
		return this.dbConnection;
	}

	/**
	 * Finds the scanned product off the EDT and routes to add-to-cart or a dialog (register, recover).
	 */
	private void processBarcode(String rawCode) {

		// An empty submit only clears the field; nothing is looked up and no dialog opens.
		if (rawCode == null || rawCode.isEmpty()) {
			this.barcodeField.setText("");
			return;
		}

		// Codigos especiales de servicios E.
		if (configProps != null && configProps.getProperty("CONFIG", "").startsWith("1")) {
			if (rawCode.equalsIgnoreCase("1122334455666")) {
				barcodeField.setText("");
				openEServicesRecharge();
				return;
			}
			if (rawCode.equalsIgnoreCase("PINES11223344")) {
				barcodeField.setText("");
				this.openEServicesPins();
				return;
			}
		}

		// The zero-padded form gives a second chance to codes stored with leading zeros. The raw
		// code is always tried first.
		String normalizedCode = AppUtils.padLeft(rawCode, '0').trim();

		Producto foundProduct = this.productSearch.findByCode(rawCode);
		if (foundProduct == null && !normalizedCode.isEmpty()) {
			foundProduct = this.productSearch.findByCode(normalizedCode);
		}

		// When nothing matched and padding left an empty code, the scan is dropped without any
		// message.
		if (foundProduct == null && normalizedCode.isEmpty()) {
			this.barcodeField.setText("");
			return;
		}

		// The field is cleared before the lookup starts, so the next scan can be typed while this
		// one is resolved in the background.
		this.barcodeField.setText("");
		this.barcodeField.requestFocus();

		final Producto initialMatch = foundProduct;
		barcodeExecutor.execute(() -> {
			ResultadoEscaneoBarcode result;
			try {
				Producto product = initialMatch;

				// Catalogo compartido: se busca antes de tratarlo como no encontrado.
				if (product == null && AppUtils.isSharedCatalogEnabled() && AppUtils.isOnline()) {
					ProductCatalog catalog = ProductCatalog.getInstance();
					Producto catalogProduct = catalog.searchProduct(rawCode);
					if (catalogProduct == null && !rawCode.equals(normalizedCode) && !normalizedCode.isEmpty()) {
						catalogProduct = catalog.searchProduct(normalizedCode);
					}
					if (catalogProduct != null) {
						product = this.productSearch.findByCode(catalogProduct.getCodigo());
						if (product == null && catalogProduct.getCodigoAlterno() != null && !catalogProduct.getCodigoAlterno().isEmpty()) {
							product = this.productSearch.findByCode(catalogProduct.getCodigoAlterno());
						}
						if (product == null) {
							result = new ResultadoEscaneoBarcode(BarcodeResultType.TRUPER_NUEVO, rawCode, normalizedCode, catalogProduct, null);
							produceResult(result);
							return;
						}
					}
				}

				// A local match is reloaded before its stock is read. It counts as out of stock
				// when forced inventory is on and stock is zero or less, or when the product uses
				// lots and stock is zero or less; with forced inventory off, a plain product at 0
				// still goes into the cart.
				if (product != null) {
					product.cargar();
					float stock = product.getExistencia();
					if ((AppSetting.FORZAR_INVENTARIO.getBoolean()) && (stock <= 0.0F) || ((product.usaLoteCaducidad()) && (stock <= 0.0F))) {
						ImageIcon productImg = AppUtils.productIcon(product, 150);
						result = new ResultadoEscaneoBarcode(BarcodeResultType.AGOTADO, rawCode, normalizedCode, product, productImg);
					} else {
						result = new ResultadoEscaneoBarcode(BarcodeResultType.ENCONTRADO, rawCode, normalizedCode, product, null);
					}
				} else {
					// Unknown codes are checked against hidden products, raw code first and padded
					// code second. Only an id above 0 on a product that is not visible leads to
					// the recovery offer.
					Producto deleted = findExistingProduct(rawCode);
					if (deleted == null && !rawCode.equals(normalizedCode) && !normalizedCode.isEmpty()) {
						deleted = findExistingProduct(normalizedCode);
					}

					if ((deleted != null) && (deleted.getId() > 0) && (!deleted.isVisible())) {
						String imgPath = AppUtils.getImageDirectory() + deleted.getId() + ".png";
						ImageIcon deletedImg = AppUtils.fileExists(imgPath) ? AppUtils.loadImageFile(imgPath) : AppUtils.loadIcon("cancel_red_50x50.png");
						result = new ResultadoEscaneoBarcode(BarcodeResultType.ELIMINADO, rawCode, normalizedCode, deleted, deletedImg);
					} else {
						result = new ResultadoEscaneoBarcode(BarcodeResultType.NO_ENCONTRADO, rawCode, normalizedCode, null, null);
					}
				}
			} catch (Throwable ex) {
				// The error is logged on the worker thread, and the warning is shown on the EDT.
				log.error("Error al procesar codigo de barra: {}", ex.getMessage(), ex);
				SwingUtilities.invokeLater(() -> {
					AppUtils.showWarning(AppStrings.PRODUCT_LABEL, AppStrings.barcodeMessage() + ", VERIFIQUE", 3);
					barcodeField.requestFocus();
				});
				return;
			}
			produceResult(result);
		});
	}

	/** Hands the background-built result back to the EDT for any UI work. */
	private void produceResult(ResultadoEscaneoBarcode result) {
		// Every branch runs on the EDT because each one may open a modal dialog or change the
		// cart.
		SwingUtilities.invokeLater(() -> {
			switch (result.tipo()) {
				// The search row is updated with the reloaded product before the add, so the stock
				// shown in the list matches what the cart used.
				case ENCONTRADO -> {
					Producto product = result.producto();
					this.productSearch.updateProduct(product);
					addProductToSale(product);
					scheduleBackup();
				}
				case AGOTADO -> {
					Producto product = result.producto();
					this.productSearch.updateProduct(product);
					this.barcodeField.requestFocus();
					String msg = product.getDescripcion();
					ImageIcon img = result.iconoNotificacion();
					if (img != null) img.getImage();
					AppUtils.showAlert("PRODUCTO AGOTADO", msg, 3);
				}
				case TRUPER_NUEVO -> {
					Producto catalogProduct = result.producto();
					// The condition reduces to: a secondary terminal of a type other than 2, or
					// adding products at the point of sale turned off. In either case only the
					// invalid-barcode warning appears.
					if (AppUtils.secondaryTerminal && (!AppUtils.secondaryTerminal || AppUtils.terminalType != 2) || !AppSetting.AGREGAR_PUNTO_DE_VENTA.getBoolean()) {
						AppUtils.showWarning(AppStrings.PRODUCT_LABEL, AppStrings.barcodeMessage() + ", VERIFIQUE", 3);
					} else {
						ConfirmDialog confirm = new ConfirmDialog(AppUtils.getFrame(this), catalogProduct.getDescripcion(), "\u00bfAGREGAR PRODUCTO NUEVO?", AppUtils.loadIcon("alert_50x50.png"));
						if (confirm.getResult() == JOptionPane.YES_OPTION) {
							// Mode 1 loads the catalog product into the product form instead of
							// generating a new barcode.
							addProductByIndex(1, catalogProduct);
						}
					}
					this.barcodeField.requestFocus();
				}
				case ELIMINADO -> {
					Producto deleted = result.producto();
					ConfirmDialog recover = new ConfirmDialog(AppUtils.getFrame(this), deleted.getDescripcion(), "\u00bfRECUPERAR PRODUCTO ELIMINADO?", result.iconoNotificacion());
					if (recover.getResult() == JOptionPane.YES_OPTION) {
						recoverDeletedProduct(deleted);
					}
					this.barcodeField.requestFocus();
				}
				case NO_ENCONTRADO -> {
					// A new product is offered only when the raw code or the padded code passes
					// the GTIN check, the terminal rule allows it, and the cashier confirms.
					if (!GtinValidator.isValidCode(result.originalBarcode()) && !GtinValidator.isValidCode(result.barcode())) {
						AppUtils.showWarning(AppStrings.PRODUCT_LABEL, AppStrings.barcodeMessage() + ", VERIFIQUE", 3);
					} else if (AppUtils.secondaryTerminal && (!AppUtils.secondaryTerminal || AppUtils.terminalType != 2) || !AppSetting.AGREGAR_PUNTO_DE_VENTA.getBoolean()) {
						AppUtils.showWarning(AppStrings.PRODUCT_LABEL, AppStrings.barcodeMessage() + ", VERIFIQUE", 3);
					} else if (new ConfirmDialog(AppUtils.getFrame(this), AppStrings.barcodeMessage(), "\u00bfAGREGAR PRODUCTO NUEVO?", AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION) {
						// The raw scanned code, not the padded one, becomes the code of the new
						// product in the form.
						String gtinCode = result.originalBarcode();
						Frame parent = AppUtils.getFrame(this);
						if (parent != null) {
							parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						}
						// The worker checks again for a hidden product with that code, in which
						// case it offers recovery. Otherwise it gathers barcode data through
						// findProductByCode and opens the form in mode 0, which writes gtinCode
						// onto the product.
						new SwingWorker<ResultadoAgregarProducto, Void>() {
							@Override
							protected ResultadoAgregarProducto doInBackground() {
								Producto existing = findExistingProduct(gtinCode);
								if (existing != null && existing.getId() > 0 && !existing.isVisible()) {
									return new ResultadoAgregarProducto(true, existing, AppUtils.loadIcon("cancel_red_50x50.png"));
								}
								return new ResultadoAgregarProducto(false, findProductByCode(gtinCode), null);
							}

							@Override
							protected final void done() {
								if (parent != null) {
									parent.setCursor(Cursor.getDefaultCursor());
								}
								try {
									ResultadoAgregarProducto added = get();
									if (added.esEliminado()) {
										ConfirmDialog recover = new ConfirmDialog(AppUtils.getFrame(JPanelVentaProductos.this), added.producto().getDescripcion(), "\u00bfRECUPERAR PRODUCTO ELIMINADO?", added.icono());
										if (recover.getResult() == JOptionPane.YES_OPTION) {
											recoverDeletedProduct(added.producto());
										}
									} else {
										openProductForm(0, added.producto(), gtinCode);
									}
								} catch (Exception ex) {
									log.error("No se pudo abrir el formulario para agregar producto", ex);
									AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
								}
								barcodeField.requestFocus();
							}
						}.execute();
					}
					this.barcodeField.requestFocus();
				}
			}
		});
	}

	/** Registers a key on the given InputMap/ActionMap, wrapping the handler in an action. */
	private void bindKey(InputMap inputKeys, ActionMap inputActions, int keyCode, String key, Runnable handler) {
		// The keystroke fires on key press (onKeyRelease is false), and the name given as key ties
		// the InputMap entry to its action.
		inputKeys.put(KeyStroke.getKeyStroke(keyCode, 0, false), key);
		inputActions.put(key, wrapAction(handler));
	}

	private AbstractAction wrapAction(Runnable handler) {
		return new AbstractAction() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				handler.run();
			}
		};
	}

	/** Decreases the quantity of the selected cart line. */
	private void decreaseSelected() {
		// With no selected line nothing changes, but the half-typed code is still cleared and
		// focus returns to the barcode field.
		if (this.cartPanel.hasSelection()) {
			this.cartPanel.decreaseSelectedQuantity();
			this.cartPanel.getTotal();
			refreshTotal();
			scheduleBackup();
		}
		barcodeField.setText("");
		barcodeField.requestFocus();
	}

	/**
	 * Increases the selected cart line by the spinner quantity.
	 *
	 * @param spinnerQuantity quantity from {@code quantitySpinner}
	 */
	private void setSelectedQuantity(int spinnerQuantity) {
		// Adds the spinner value to the selected line; the spinner returns to 1 only when a line
		// was selected.
		if (this.cartPanel.hasSelection()) {
			this.cartPanel.increaseSelectedQuantity(spinnerQuantity);
			this.cartPanel.getTotal();
			refreshTotal();
			scheduleBackup();
			this.quantitySpinner.setValue(1);
		}
		this.barcodeField.setText("");
		this.barcodeField.requestFocus();
	}

	/** Opens the cash drawer when the given position of the printer CONFIG string is enabled. */
	private void openCashDrawer(int positionCodePort) {
		// The printer settings are reloaded on the print thread and replace printerSettings. The
		// drawer opens only when CONFIG has a '1' at the given position: with CONFIG "101"
		// positions 0 and 2 open it, and a position past the end of the string does nothing.
		printExecutor.execute(() -> {
			try {
				Properties settings = AppUtils.loadPrinterConfig();
				printerSettings = settings;
				String configLine = settings.getProperty("CONFIG", "");
				if (configLine.length() > positionCodePort && configLine.charAt(positionCodePort) == '1') {
					AppUtils.kickCashDrawer(settings.getProperty("PRINTER", ""), settings.getProperty("CODE", ""));
				}
			} catch (Exception drawerErr) {
				log.warn("Error al abrir caj\u00f3n de dinero", drawerErr);
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// Cash in and cash out both kick the drawer first; the kick is queued on the print thread,
		// and the entry or withdrawal dialog opens right away.
		if (event.getSource() == this.cashInButton) {
			openCashDrawer(CashDrawerDialog.cashInIndex);
			CashEntryDialog dialog = new CashEntryDialog(this.employee);
			dialog.showEntryDialog(this);
			this.barcodeField.setText("");
			this.barcodeField.requestFocus();
		}

		if (event.getSource() == this.cashOutButton) {
			openCashDrawer(CashDrawerDialog.cashOutIndex);
			CashWithdrawalDialog withdrawal = new CashWithdrawalDialog(this.employee);
			withdrawal.showCashWithdrawalDialog(this);
			this.barcodeField.setText("");
			this.barcodeField.requestFocus();
		}

		// A non-empty cart may need authorization when AUTORIZAR_CANCELAR_VENTA is set, and then a
		// confirmation. The comment is cleared even when the cashier declines. On an empty cart
		// the button resets a red change amount to $0.00.
		if (event.getSource() == this.clearSaleButton) {
			if (!this.cartPanel.model.items.isEmpty()) {
				if (!AppSetting.AUTORIZAR_CANCELAR_VENTA.getBoolean() || AuthorizationDialog.requestAuthorization(this, "Cancelar Venta Actual")) {
					ConfirmDialog confirmDialog = new ConfirmDialog(AppUtils.getFrame(this), "MENSAJE DE CONFIRMACI\u00d3N", "\u00bfLIMPIAR VENTA ACTUAL?", AppUtils.loadIcon("a/limpiar_50x50.png"));

					if (confirmDialog.getResult() == JOptionPane.YES_OPTION) {
						clearSale();
					}
					this.commentField.setText("");
					this.barcodeField.requestFocus();
				}
			} else {
				if (this.totalShownInRed) {
					resetTotalColor();
					this.totalLabel.setText(AppUtils.formatMoney(0.0F));
				}
				this.commentField.setText("");
				this.barcodeField.requestFocus();
			}
		}

		if (event.getSource() == this.processSaleButton) {
			chargeSale();
		}
		if (event.getSource() == this.deleteProductButton) {
			deleteSelectedProduct();
		}
		if (event.getSource() == this.addProductButton) {
			onEnterPressed();
		}
		if (event.getSource() == this.syncButton) {
			// The button stays disabled until SyncWorker.done re-enables it, so only one reload
			// runs at a time.
			syncButton.setEnabled(false);
			JFrame frame = (JFrame) getRootPane().getParent();
			SyncWorker sync = new SyncWorker(frame);
			sync.execute();
		}

		if (event.getSource() == this.reprintTicketButton) {
			// The button is disabled for a while so repeated clicks do not queue several reprints.
			AppUtils.disableTemporarily(this.reprintTicketButton, 5);
			boolean isCajaAdicional = CatalogoClient.isCajaAdicionalActiva();
			// The product list is copied on the EDT before the worker starts, so the background
			// detail load reads this copy rather than the list that sync may replace.
			List<Producto> allProducts = this.products != null ? new ArrayList<>(this.products) : List.of();

			new SwingWorker<Object[], Void>() {
				@Override
				protected Object[] doInBackground() {
					// The last sale id comes from the main register's server on an additional
					// register, and from the "venta" table otherwise. Zero or less returns null.
					int lastSaleId = isCajaAdicional ? SaleClient.INSTANCE.getLastSaleId() : connection().nextSequence("venta");
					if (lastSaleId <= 0) return null;
					ReporteDetalleVentaService detalleService = new ReporteDetalleVentaService(FabricaReportes.crearServicio());
					// Details are matched against a copy of the in-memory product list.
					return new Object[]{new Sale(lastSaleId), detalleService.cargarDetallesVenta(lastSaleId, allProducts)};
				}

				@Override
				@SuppressWarnings("unchecked")
				protected final void done() {
					try {
						Object[] result = get();
						// A null result means no sale id above zero was found, so the cashier sees
						// a no-sales message instead of a ticket.
						if (result == null) {
							AppUtils.showError(AppStrings.PRINT_LABEL + " \u00daLTIMA VENTA", "A\u00daN NO SE HAN REALIZADO VENTAS", 3);
							barcodeField.requestFocus();
							return;
						}
						currentSale = (Sale) result[0];
						ArrayList<DetalleVenta> details = (ArrayList<DetalleVenta>) result[1];
						float totalDetails = 0.0f;
						for (DetalleVenta detail : details) {
							totalDetails += detail.getImporte();
						}
						// The ticket total is the sum of the loaded line amounts, or the sale's
						// total to pay when that sum is zero; for example lines of 30 and 20 print
						// 50.
						float printTotal = totalDetails > 0.0f ? totalDetails : currentSale.getTotalPagar();
						Sale finalSale = currentSale;
						printExecutor.execute(() -> TicketConfigPanel5.printTicket(employee, finalSale, details, finalSale.getMontoPagado(), finalSale.getPendiente(), true, printTotal, finalSale.getComentario(), false));
					} catch (Exception ex) {
						log.error("Error al reimprimir ticket de venta", ex);
						AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR AL IMPRIMIR TICKET", 4);
					}
					barcodeField.requestFocus();
				}
			}.execute();
		}

		if (event.getSource() == this.addCustomerButton) {
			newCustomerDialog = ClienteFrame.show((CustomerListPanel) null);
			newCustomerDialog.setOnClose(() -> barcodeField.requestFocus());
			newCustomerDialog.refresh();
		}
		if (event.getSource() == this.eServicesButton) {
			openEServicesRecharge();
		}
		if (event.getSource() == this.pinsButton) {
			this.openEServicesPins();
		}
		if (event.getSource() == this.decreaseButton) {
			this.decreaseSelected();
		}
		if (event.getSource() == this.addDoctorButton) {
			newDoctorDialog = MedicoFrame.mostrar((DoctorPanel) null);
			newDoctorDialog.setOnClose(() -> barcodeField.requestFocus());
			newDoctorDialog.enfocar();
		}
		if (event.getSource() == this.flagButton) {
			JFrame frame = (JFrame) this.getRootPane().getParent();
			new PrintLabelDialog(frame, "BANDERA", true);
			this.barcodeField.requestFocus();
		}
		// Mode 0 generates an unused internal barcode in the background and then opens an empty
		// product form with it.
		if (event.getSource() == this.createBarcodeButton) {
			this.barcodeField.requestFocus();
			this.addProductByIndex(0, (Producto) null);
		}
		if (event.getSource() == walletButton) {
			MovementsFrame.open();
		}

		if (event.getSource() == zoneShippingButton) {
			ZonesFrame.showInstance();
		}

		// Guarda los productos del carrito como cotizacion.
		if (event.getSource() == this.quotationButton) {
			if (!this.cartPanel.model.items.isEmpty()) {
				ConfirmDialog confirmDialog = new ConfirmDialog(AppUtils.getFrame(this), "COTIZACI\u00d3N", "\u00bfGuardar cotizaci\u00f3n?", AppUtils.loadIcon("a/nota_credito_50x50.png"));

				if (confirmDialog.getResult() == JOptionPane.YES_OPTION) {
					// The lines, total and comment are captured on the EDT before the customer
					// dialog and the database worker run.
					ArrayList<DetalleVenta> currentList = new ArrayList<>(this.cartPanel.model.items);
					float currentTotal = this.cartPanel.getTotal();
					String comment = this.commentField.getText();

					if (!currentList.isEmpty()) {
						ClientComboBox customer = new ClientComboBox(false);
						// A quotation needs a customer: a cancelled choice, or a name that
						// findByName does not resolve, stops the save without any message.
						Object selectedName = OptionDialog.showDialog(SwingUtilities.getWindowAncestor(this), "SELECCIONE AL CLIENTE", "SELECCI\u00d3N DE CLIENTE",
								3, AppUtils.loadIcon("acercaDe_50x50.png"), customer.getClientNames(), AppStrings.NO_BRAND_LABEL);
						Cliente selectedCustomer;
						if ((selectedName != null) && ((selectedCustomer = customer.findByName(selectedName.toString())) != null)) {
							this.quotationButton.setEnabled(false);

							new SwingWorker<Integer, Void>() {
								@Override
								protected Integer doInBackground() {
									// The quotation is stored with an expiry date seven days after
									// today, and its detail rows are inserted only when the insert
									// returns an id above 0.
									Quotation quotationObj = new Quotation(selectedCustomer, employee, AppUtils.currentTimestamp(), currentTotal, comment, AppUtils.formatDate(AppUtils.addDays(new Date(), 7)), true);
									int quotationId = quotationObj.insert();
									if (quotationId > 0) {
										ArrayList<QuotationDetail> quotationDetails = new ArrayList<>();
										currentList.stream()
											.map(d -> new QuotationDetail(d.getProducto(), quotationId, d.getCantidad(), d.getPrecioVenta(), d.getImporte(), d.getGanancia(), d.getPresentacion(), d.getCantidadPresentacion(), d.getDescuento()))
											.forEachOrdered(quotationDetails::add);
										new QuotationDetail().insertAll(quotationDetails);
									}
									return quotationId;
								}

								@Override
								protected final void done() {
									// The button comes back before get(), even if saving failed.
									quotationButton.setEnabled(true);
									try {
										int folio = get();
										AppUtils.showMessage("COTIZACI\u00d3N GUARDADA", "#" + folio, 5);
										quotationsPanel.refresh();
										clearSale();
									} catch (Exception ex) {
										log.error("Error al guardar cotizaci\u00f3n", ex);
										AppUtils.showError("COTIZACI\u00d3N", "ERROR AL GUARDAR COTIZACI\u00d3N", 5);
									}
									barcodeField.requestFocus();
								}
							}.execute();
						}
					}
				}

			} else {
				AppUtils.showWarning("SIN PRODUCTOS", "A\u00d1ADE PRODUCTOS", 5);
				barcodeField.requestFocus();
			}
		}

		if (event.getSource() == calculatorButton) {
			AppUtils.disableTemporarily(this.calculatorButton, 5);
			AppUtils.openCalculator();
			this.barcodeField.setText("");
			this.barcodeField.requestFocus();
		}

		// Opening the chat resets the notify icon and tooltip, and closing the chat window returns
		// focus to the barcode field.
		if (event.getSource() == supportChatButton) {
			if (this.supportChatButton != null) {
				this.supportChatButton.setIcon(AppUtils.loadIcon("comment_25x25.png"));
				this.supportChatButton.setToolTipText("CHAT DE SOPORTE");
			}
			SupportChatFrame chat = SupportChatFrame.show(AppUtils.getFrame(this));
			this.barcodeField.requestFocus();

			// Regresar el foco a la caja de codigos de barras al cerrar.
			chat.addWindowListener(new WindowAdapter() {
				@Override
				public final void windowClosed(WindowEvent ev) {
					barcodeField.requestFocus();
				}
			});
		}

		// Advances are listed in the background; the button is re-enabled in done whether the load
		// worked or failed.
		if (event.getSource() == this.advancesButton) {
			advancesButton.setEnabled(false);

			new SwingWorker<ArrayList<Anticipo>, Void>() {
				@Override
				protected ArrayList<Anticipo> doInBackground() {
					return new Anticipo().listarAnticipos();
				}

				@Override
				protected final void done() {
					advancesButton.setEnabled(true);
					try {
						AdvancePanel panel = new AdvancePanel(employee);
						panel.setData(get());
						AdvanceDetailFrame.show(panel);
					} catch (Exception ex) {
						log.error("Error al cargar anticipos", ex);
						AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR AL CARGAR ANTICIPOS", 4);
					}
					barcodeField.requestFocus();
				}
			}.execute();
		}

		if (event.getSource() == labelerButton) {
			EtiquetaFrame.mostrar();
		}

		if (event.getSource() == discountButton) {
			this.barcodeField.setText("");
			this.barcodeField.requestFocus();
		}

		if (event.getSource() == helpButton) {
			this.barcodeField.requestFocus();
		}

		if (event.getSource() == priceListCombo) {
			// The loop saves the selected index as text "0" to "4" under this workspace's key, and
			// the search list switches to that price level; selecting PRECIO 2 saves "2".
			for (int i = 0; i <= 4; i++) {
				if (this.priceListCombo.getSelectedIndex() == i) {
					AppUtils.savePriceListSetting(this.priceListConfigKey, "" + i);
					break;
				}
			}
			this.productSearch.setPriceLevel(this.priceListCombo.getSelectedIndex());
			this.barcodeField.requestFocus();
		}

		// Mostrar la ventana de notas.
		if (event.getSource() == this.notesButton) {
			// Visible notes load in the background, and the button is disabled meanwhile so a
			// second click cannot open a second window.
			this.notesButton.setEnabled(false);

			new SwingWorker<ArrayList<Nota>, Void>() {
				@Override
				protected ArrayList<Nota> doInBackground() {
					return new Nota().findAllVisible();
				}

				@Override
				protected final void done() {
					notesButton.setEnabled(true);
					try {
						NotesPanel panel = new NotesPanel(employee);
						panel.setNotes(get());
						NotesFrame.show(panel);
					} catch (Exception ex) {
						log.error("Error al cargar notas", ex);
						AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR AL CARGAR NOTAS", 4);
					}
					barcodeField.requestFocus();
				}
			}.execute();
		}
	}

	/** Removes the selected line after confirmation and focuses the barcode field. */
	private void deleteSelectedProduct() {
		// Nothing happens on an empty cart. After removal the row above is selected, so deleting
		// row 3 selects row 2 and deleting row 0 selects the new row 0. An emptied cart deletes
		// the backup instead of saving it.
		if (!this.cartPanel.model.items.isEmpty()) {
			ConfirmDialog confirm = new ConfirmDialog(AppUtils.getFrame(this), this.cartPanel.getSelectedLine().getProducto().getDescripcion(), "\u00bfELIMINAR PRODUCTO DE LA LISTA?", AppUtils.loadIcon("delete_file_50x50.png"));
			if (confirm.getResult() == JOptionPane.YES_OPTION) {
				int rowId = this.cartPanel.selectedIndex();
				this.cartPanel.removeSelected();
				if (rowId > 0) cartPanel.selectRowIfNoneSelected(rowId - 1);
				if (rowId == 0) cartPanel.selectRowIfNoneSelected(rowId);
				refreshTotal();
				if (!cartPanel.model.items.isEmpty()) {
					scheduleBackup();
				} else cancelBackup();
			}
		}
		barcodeField.requestFocus();
	}

	/** Focuses the barcode field. */
	public final void focusBarcodeField() {
		this.barcodeField.requestFocus();
	}

	/** Builds a cart line for a presentation. */
	private static DetalleVenta createSaleLine(Producto product, int ignored, ProductoPresentacion presentation, float qty, boolean lotLinked) {
		// The line amount is the rounded presentation price times the quantity, for example price
		// 15 and quantity 2 give 30. The profit comes from SaleLinesTableModel.computeAmount, and
		// every line starts with the state "vendido" and a zero discount.
		return new DetalleVenta(
			product,
			1,
			qty,
			presentation.getPrecioVenta(),
			AppUtils.roundAmount(presentation.getPrecioVenta() * qty),
			SaleLinesTableModel.computeAmount(product.getPrecioCompra(), presentation.getPrecioVenta(), presentation.getCantidad(), qty),
			presentation.getTipo(),
			"vendido",
			presentation.getCantidad(),
			product.isPaquete(),
			0.0F,
			lotLinked
		);
	}

	private void addProductWithPresentation(Producto product, ProductoPresentacion presentation, float defaultCantidad) {
		// Lot products whose requested units exceed stock are dropped without a message: 2 boxes
		// with a factor of 6 need 12 units, which is more than a stock of 10.
		if ((product.usaLoteCaducidad()) && (defaultCantidad * presentation.getCantidad() > product.getExistencia())) {
			return;
		}
		// Producto con lotes.
		if ((product.usaLoteCaducidad()) && (defaultCantidad * presentation.getCantidad() <= product.getExistencia()) && (defaultCantidad > 0.0F)) {
			// Existe solo un lote y se cuenta con cantidad suficiente.
			if ((product.getLotes().size() == 1) && (defaultCantidad * presentation.getCantidad() <= product.getExistencia())) {
				DetalleVenta line = createSaleLine(product, 1, presentation, defaultCantidad, true);
				LoteCaducidad lote = product.getLotes().get(0);
				int finalStock = (int) (product.getExistencia() - line.getCantidad() * presentation.getCantidad());
				line.setListaDetalleVentaLoteCaducidad(new ArrayList<>(Arrays.asList(new DetalleVentaLoteCaducidad[] { new DetalleVentaLoteCaducidad(1, lote.getLote(), lote.getFechaCaducidad(), finalStock, line.getCantidad() * presentation.getCantidad()) })));
				addSaleLine(product, line, presentation);
				return;
			}
			// Permite capturar la cantidad cuando solo hay una presentacion.
			if (product.getListaPrecioVenta().size() == 1) {
				String qtyInput = AppUtils.showInputDialog("LOTE/CADUCIDAD", AppStrings.QUANTITY_LABEL, AppUtils.productIcon(product, 112), "" + defaultCantidad);
				int parsedQty;
				if ((parsedQty = AppUtils.parseInt(qtyInput)) <= 0) {
					return;
				}
				defaultCantidad = parsedQty;
			}

			if (defaultCantidad * presentation.getCantidad() > product.getExistencia()) {
				return;
			}

			float presentationStock = defaultCantidad * presentation.getCantidad();
			// The lot dialog must assign exactly the required units: 2 boxes of 6 need lots
			// totalling 12. A cancel, a total of zero, or any other total shows the invalid lot
			// warning and adds nothing.
			LoteDialog lotDialog = new LoteDialog(product, (int) presentationStock);
			if (!lotDialog.isAccepted() || lotDialog.getTotalQuantity() <= 0 || lotDialog.getTotalQuantity() != presentationStock) {
				AppUtils.showWarning("LOTE/CADUCIDAD", "INVALIDO, VERIFIQUE", 3);
				return;
			}
			DetalleVenta line = createSaleLine(product, 1, presentation, defaultCantidad, true);
			line.setListaDetalleVentaLoteCaducidad(lotDialog.getSelectedLotes());
			addSaleLine(product, line, presentation);
		} else {
			// Non-lot products: unlimited ones are always added. With forced inventory, the
			// quantity already in the cart plus the new units must be positive and fit the stock;
			// 8 in the cart plus 3 more against a stock of 10 gives 11 and shows the
			// insufficient-stock notice. Without forced inventory the line is always added.
			DetalleVenta line = createSaleLine(product, 1, presentation, defaultCantidad, false);
			float currentStock = line.getCantidad() * presentation.getCantidad();
			boolean forceInventory = AppSetting.FORZAR_INVENTARIO.getBoolean();

			if (product.isIlimitado() || forceInventory && cartPanel.getQuantityOf(product) + currentStock <= product.getExistencia() && currentStock > 0.0F) {
				addSaleLine(product, line, presentation);
				return;
			}
			if (!forceInventory) {
				addSaleLine(product, line, presentation);
				return;
			}
			AppUtils.showImageNotification("INVENTARIO INSUFICIENTE", product.getDescripcion(), AppUtils.productIcon(line.getProducto(), 150).getImage(), 5);
		}
	}

	/** Adds a catalog product to the cart, prompting for presentation and quantity when needed. */
	private void addProductToSale(Producto product) {
		// With ALL selected, a product with one price that is neither bulk nor fractional goes in
		// at level 1 without a dialog; any other product asks for presentation and quantity. An
		// existing line with the same presentation is increased instead of duplicated.
		if (priceListCombo.getSelectedItem().equals(AppStrings.ALL_LABEL)) {
			if ((product.getListaPrecioVenta().size() == 1) && (!product.isGranel()) && (!product.isFraccionable())) {
				addProductByPriceLevel(product, 1);
			} else {
				quantityDialog = new ProductSaleDialog(AppUtils.getFrame(this), product, (Integer) quantitySpinner.getValue(), ProductSaleDialog.MODE_SALE, 0);
				int dialogResult = quantityDialog.showDialog();
				if (dialogResult == JOptionPane.OK_OPTION) {
					if ((quantityDialog.isValidInput()) && (quantityDialog.getQuantity() > 0.0F)) {
						if (!cartPanel.containsProduct(product, quantityDialog.getSelectedSale().getTipo())) {
							addProductWithPresentation(product, quantityDialog.getSelectedSale(), quantityDialog.getQuantity());
						} else {
							cartPanel.addProduct(product, quantityDialog.getSelectedSale().getTipo(), quantityDialog.getQuantity());
						}
					} else {
						AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "CANTIDAD INV\u00c1LIDA, VERIFIQUE", 4);
					}
				}
			}
		} else {
			// With a specific list selected, priceLevelFor picks the level, and a product without
			// that level falls back to level 1.
			addProductByPriceLevel(product, priceLevelFor(product));
		}
		barcodeField.setText("");
		cartPanel.getTotal();
		refreshTotal();
		quantitySpinner.setValue(1);
		barcodeField.requestFocus();
	}

	/** Warns for each prescription product in the cart and returns whether any were found. */
	final boolean hasRecipeProducts() {
		// Every prescription item shows its own notification, so the cashier sees all of them;
		// startCheckout passes the result to the payment dialog as the doctor requirement.
		boolean hasRecipeProducts = false;
		for (DetalleVenta item : this.cartPanel.model.items) {
			Producto product = item.getProducto();
			if (product.requiereReceta()) {
				AppUtils.showImageNotification("PRODUCTO CON RECETA", product.getDescripcion(), AppUtils.productIcon(product, 150).getImage(), 10);
				hasRecipeProducts = true;
			}
		}
		return hasRecipeProducts;
	}

	/** Reads the payment dialog fields into an immutable snapshot for persistence. */
	final DatosVentaAceptada buildSaleData() {
		// Los montos por tipo solo aplican al pago mixto.
		PaymentMethod metodo = PaymentMethod.fromLabel(this.paymentPanel.getFormaPago());
		// The cash, card and transfer amounts are kept only for a mixed payment; any other method
		// stores zeros.
		float efectivo = metodo == PaymentMethod.MIXTO ? this.paymentPanel.getPagoMixtoEfectivo() : 0.0F;
		float tarjeta = metodo == PaymentMethod.MIXTO ? this.paymentPanel.getPagoMixtoTarjeta() : 0.0F;
		float transferencia = metodo == PaymentMethod.MIXTO ? this.paymentPanel.getPagoMixtoTransferencia() : 0.0F;
		boolean ruta = this.paymentPanel.isRuta();
		return new DatosVentaAceptada(
			this.paymentPanel.getCliente(),
			this.paymentPanel.getMedico(),
			this.paymentPanel.getFecha(),
			this.paymentPanel.getPagoRecibido(),
			this.paymentPanel.getTotalVenta(),
			this.paymentPanel.getTotalAPagar(),
			this.paymentPanel.getPendiente(),
			this.paymentPanel.getCambio(),
			this.paymentPanel.getValorTotalInicial(),
			this.paymentPanel.getSaldoFinalCliente(),
			this.paymentPanel.getSaldoClienteUsado(),
			this.paymentPanel.isVentaPagada(),
			this.paymentPanel.isUsarSaldo(),
			this.paymentPanel.isImprimirTicket(),
			this.paymentPanel.isImpresora2(),
			this.paymentPanel.getFormaPago(),
			this.paymentPanel.getComentarioVenta(),
			this.paymentPanel.isEnvasePendiente(),
			ruta,
			this.paymentPanel.isPermitirCredito(),
			// La zona solo aplica a ventas en ruta.
			ruta ? this.paymentPanel.getZonaSeleccionada() : null,
			efectivo,
			tarjeta,
			transferencia,
			this.paymentPanel.isFacturarVenta(),
			this.paymentPanel.getEmisorSeleccionado(),
			this.cartPanel.getPoints(),
			this.cartPanel.getWeight()
		);
	}

	/** Refreshes the cart after an aborted checkout and reselects the given row (or the first one). */
	private void removeLineAt(int selectedIndex) {
		// Nothing is removed here: the cart is redrawn and its totals recomputed, then the
		// previous row is selected again, or row 0 when that index is out of range after
		// reconciliation shortened the list.
		cartPanel.model.updateColumns();
		cartPanel.refreshTotals();
		if (!cartPanel.model.items.isEmpty()) {
			if (selectedIndex >= 0 && selectedIndex < cartPanel.model.items.size()) {
				cartPanel.selectRowIfNoneSelected(selectedIndex);
			} else cartPanel.selectRowIfNoneSelected(0);
		}
		barcodeField.requestFocus();
	}

	/**
	 * Starts the payment flow for the current cart.
	 *
	 * @param selectedIndex row to reselect when the checkout is aborted
	 */
	private void startCheckout(int selectedIndex) {
		// The guard is set before any worker starts and is cleared on every exit path, so a second
		// F12 or click during checkout does nothing.
		if (saleInProgress) {
			return;
		}
		saleInProgress = true;
		processSaleButton.setEnabled(false);

		// The cart is copied before the background stock check, so the worker reads a fixed list
		// while the UI stays responsive.
		ArrayList<DetalleVenta> cartLines = new ArrayList<>(this.cartPanel.model.items);

		List<DetalleVentaEnvase> pendingContainers = new ArrayList<>();
		// Each container line becomes a pending container record whose total units are its factor
		// times its quantity, for example a factor of 6 and a quantity of 2 give 12 units.
		for (DetalleVenta line : cartLines) {
			if (line.getProducto().isEnvase()) {
				pendingContainers.add(new DetalleVentaEnvase(1, line.getProducto(), line.getPresentacion(), (int) (line.getCantidadPresentacion() * line.getCantidad()), (int) (line.getCantidadPresentacion() * line.getCantidad()), 0));
			}
		}

		Frame parentWindow = AppUtils.getFrame(this);
		if (parentWindow != null) {
			parentWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		new SwingWorker<Map<Integer, Producto>, Void>() {
			@Override
			protected Map<Integer, Producto> doInBackground() {
				// Fresh product data for all cart lines is fetched in a single query by id.
				return mapProductsById(cartLines);
			}

			@Override
			protected final void done() {
				if (parentWindow != null) {
					parentWindow.setCursor(Cursor.getDefaultCursor());
				}
				try {
					ArrayList<DetalleVenta> reconciled = new ArrayList<>();
					// Reconciliation replaces the cart with the kept lines; if none are left, the
					// checkout stops before the payment dialog opens.
					reconcileSaleItems(cartLines, reconciled, get());
					refreshTotal();
					boolean requireDoctor = hasRecipeProducts();
					if (reconciled.isEmpty()) {
						saleInProgress = false;
						processSaleButton.setEnabled(true);
						removeLineAt(selectedIndex);
						return;
					}
					paymentPanel = new ProcessSaleDialog(parentWindow, new SaleContext(employee, cartPanel.getTotal(), commentField.getText(), printerSettings, pendingContainers));
					if (paymentPanel.showDialog(requireDoctor, parentWindow) != JOptionPane.OK_OPTION) {
						saleInProgress = false;
						processSaleButton.setEnabled(true);
						removeLineAt(selectedIndex);
						return;
					}
					// The payment answers are copied into a record on the EDT, so the registering
					// worker never reads the dialog.
					DatosVentaAceptada venta = buildSaleData();
					boolean cajaAdicional = CatalogoClient.isCajaAdicionalActiva();
					new SwingWorker<ResultadoVentaProcesada, Void>() {
						@Override
						protected ResultadoVentaProcesada doInBackground() {
							try {
								Sale previousSale = currentSale;
								String comentarioEnvases = registerSale(venta, reconciled, pendingContainers, cajaAdicional);
								// registerSale returns without writing, for example when no
								// customer was chosen, and then leaves currentSale unchanged; a
								// new reference means a sale id came back.
								boolean processed = currentSale != null && currentSale != previousSale;
								// FACTURAR (F3) del cobro: la venta se timbra con el emisor elegido por la ruta /api/ventas/{id}/facturar.
								if (processed && venta.facturarVenta()) {
									try {
										Map<String, Object> cuerpo = Map.of("idEmisor", venta.emisorSeleccionado() != null ? venta.emisorSeleccionado().getId() : 0);
										Map<String, Object> f = cajaAdicional ? SaleClient.INSTANCE.invoiceSale(currentSale.getId(), cuerpo) : VentaService.timbrarVenta(currentSale.getId(), cuerpo);
										return new ResultadoVentaProcesada(true, null, currentSale, comentarioEnvases, true, f != null && Boolean.TRUE.equals(f.get("exito")), f != null ? String.valueOf(f.get("mensaje")) : "Sin respuesta del servidor", null);
									} catch (Exception ex) {
										return new ResultadoVentaProcesada(true, null, currentSale, comentarioEnvases, true, false, ex.getMessage(), ex);
									}
								}
								// Without invoicing, the result carries the sale only when it was
								// processed. Exceptions become an unprocessed result that holds
								// the error.
								return new ResultadoVentaProcesada(processed, null, processed ? currentSale : null, comentarioEnvases, false, false, null, null);
							} catch (Exception ex) {
								return new ResultadoVentaProcesada(false, ex, null, null, false, false, null, null);
							}
						}

						@Override
						protected final void done() {
							// The guard and button are released before the outcome is examined, so
							// the cashier can retry after a failure.
							saleInProgress = false;
							processSaleButton.setEnabled(true);
							ResultadoVentaProcesada resultado;
							try {
								resultado = get();
							} catch (Exception ex) {
								resultado = new ResultadoVentaProcesada(false, ex, null, null, false, false, null, null);
							}
							// An unprocessed sale keeps the cart; the error warning appears only
							// when there was an exception, so a sale skipped for a missing
							// customer shows nothing here.
							if (!resultado.ventaProcesada()) {
								if (resultado.error() != null) {
									log.error("Error al procesar la venta", resultado.error());
									AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR AL PROCESAR LA VENTA", 4);
								}
								removeLineAt(selectedIndex);
								return;
							}
							// On success the cart is cleared first and then the change is shown in
							// red; clearSale's own refreshTotal would otherwise overwrite the
							// change with $0.00.
							clearSale();
							showChangeAmount(venta.cambio());
							printSaleTicket(venta, resultado.ventaRegistrada(), resultado.comentarioEnvases(), reconciled);
							// Invoice outcome: a success message with the server's text, or a
							// warning with the error or response message; an exception during
							// invoicing is also logged.
							if (resultado.facturacionIntentada()) {
								if (resultado.facturacionError() != null) log.error("Error al facturar la venta", resultado.facturacionError());
								if (resultado.facturacionExito()) AppUtils.showSuccess("FACTURACI\u00d3N", resultado.facturacionMensaje(), 4);
								else AppUtils.showWarning("FACTURACI\u00d3N", resultado.facturacionMensaje(), 5);
							}
						}
					}.execute();
				} catch (Exception ex) {
					log.error("Error al preparar la venta", ex);
					saleInProgress = false;
					processSaleButton.setEnabled(true);
					removeLineAt(selectedIndex);
				}
			}
		}.execute();
	}

	/** Logs when a sale is not written to the database ({@code debug} file only). */
	private static void logNoDbWrite(String reason) {
		// Writes the reason only when AppUtils.fileExists("debug") reports true, and stays silent
		// otherwise.
		if (!AppUtils.fileExists("debug")) {
			return;
		}
		dbLog.warn("[venta BD] SIN escritura BD: {}", reason);
	}

	private void printSaleTicket(
			DatosVentaAceptada venta,
			Sale ventaRegistrada,
			String comentarioEnvases,
			ArrayList<DetalleVenta> cartSnapshot) {
		// No ticket is printed when the cashier turned printing off or when no sale was
		// registered.
		if (!venta.imprimirTicket() || ventaRegistrada == null) {
			return;
		}

		ArrayList<DetalleVenta> snapshot = new ArrayList<>(cartSnapshot);
		// The ticket comment is the server's container comment, or empty text, followed by a
		// newline and the sale comment.
		String comentarioTicket = (comentarioEnvases != null ? comentarioEnvases : "")
				+ "\n" + venta.comentarioVenta();
		CreditSaleRequest ticketLayout = new CreditSaleRequest(
				venta.pagoRecibido(),
				venta.cambio(),
				venta.pendiente(),
				venta.totalVenta(),
				venta.formaPago(),
				venta.comentarioVenta(),
				venta.usarSaldo(),
				venta.saldoClienteUsado(),
				venta.impresora2(),
				venta.esVentaPagada(),
				venta.sumaPuntosTabla(),
				venta.sumaPesoTabla(),
				venta.pagoMixtoEfectivo(),
				venta.pagoMixtoTarjeta(),
				venta.pagoMixtoTransferencia());
		printExecutor.execute(() -> {
			try {
				TicketPrintService.getInstance().printWithLayout(employee, ventaRegistrada, ticketLayout, snapshot, comentarioTicket);
				Properties printerConfig = AppUtils.loadTicketConfig();
				// A second print through printWithProperties runs only when the ticket settings
				// set IMPRIMIR_PROCESAR_VENTA to true.
				if (Boolean.parseBoolean(printerConfig.getProperty("IMPRIMIR_PROCESAR_VENTA"))) {
					TicketPrintService.getInstance().printWithProperties(employee, venta.cliente(), ventaRegistrada, printerConfig, snapshot, venta.comentarioVenta());
				}
			} catch (Exception printErr) {
				log.error("Error al imprimir ticket de venta #{}", ventaRegistrada.getId(), printErr);
			}
		});
	}

	/**
	 * Sends the sale to the server, updates local stock from the returned deltas and
	 * queues low-stock emails and WooCommerce sync.
	 *
	 * @return the containers comment returned by the server, or {@code null} when nothing was written
	 */
	private String registerSale(DatosVentaAceptada venta, ArrayList<DetalleVenta> lines, List<DetalleVentaEnvase> envases, boolean cajaAdicional) {
		loyaltyPoints = 0.0F;
		Cliente cliente = venta.cliente();
		Doctor medico = venta.medico();
		String fecha = venta.fecha();
		float pagoRecibido = venta.pagoRecibido();
		float totalVenta = venta.totalVenta();
		float totalAPagar = venta.totalAPagar();
		float pendiente = venta.pendiente();
		float valorTotalInicial = venta.valorTotalInicial();
		float saldoFinalCliente = venta.saldoFinalCliente();
		float saldoClienteUsado = venta.saldoClienteUsado();
		boolean esVentaPagada = venta.esVentaPagada();
		boolean usarSaldo = venta.usarSaldo();
		boolean imprimirTicket = venta.imprimirTicket();
		String formaPago = venta.formaPago();
		String comentarioVenta = venta.comentarioVenta();
		boolean esEnvasePendiente = venta.esEnvasePendiente();
		boolean ruta = venta.isRuta();
		// A sale without a customer is never sent; the reason is only logged in debug mode, and
		// null is returned.
		if (cliente == null) {
			logNoDbWrite("cliente no seleccionado");
			return null;
		}
		// Credit is the unpaid part, total to pay minus payment received, never below zero. With
		// total 500 and 200 received the credit is 300. Unless the customer's limit is unlimited,
		// a limit of 0 or less blocks it, and so does pending credit plus this credit above the
		// limit, such as 800 + 300 against 1000.
		if (venta.permitirCredito()) {
			float credito = Math.max(0.0F, totalAPagar - pagoRecibido);
			if (credito > 0.0F && !cliente.getLimiteCreditoIlimitado() && cliente.getLimiteCredito() <= 0.0F) {
				logNoDbWrite("credito solicitado pero limiteCredito del cliente es 0");
				return null;
			}
			if (credito > 0.0F && !cliente.getLimiteCreditoIlimitado() && cliente.getCreditoPendiente() + credito > cliente.getLimiteCredito()) {
				logNoDbWrite("credito excede limiteCredito cliente=" + cliente.getId());
				return null;
			}
		}
		int idCaja = AppSetting.getIdCaja();
		float pagoMixtoEfectivo = venta.pagoMixtoEfectivo();
		float pagoMixtoTarjeta = venta.pagoMixtoTarjeta();
		float pagoMixtoTransferencia = venta.pagoMixtoTransferencia();
		// Flat request map for the sale service. A missing employee or doctor is sent as id 1, and
		// a missing zone as id 0.
		Map<String, Object> payload = new HashMap<>();
		payload.put("idCaja", idCaja);
		payload.put("idCliente", cliente.getId());
		payload.put("idEmpleado", employee != null ? employee.getId() : 1);
		payload.put("idMedico", medico != null ? medico.getId() : 1);
		Zona zona = venta.zonaSeleccionada();
		payload.put("idZona", zona != null ? zona.getId() : 0);
		payload.put("fecha", fecha);
		payload.put("pagoRecibido", pagoRecibido);
		payload.put("totalVenta", totalVenta);
		payload.put("totalAPagar", totalAPagar);
		payload.put("pendiente", pendiente);
		payload.put("valorTotalInicial", valorTotalInicial);
		payload.put("saldoFinalCliente", saldoFinalCliente);
		payload.put("saldoClienteUsado", saldoClienteUsado);
		payload.put("esVentaPagada", esVentaPagada);
		payload.put("usarSaldo", usarSaldo);
		payload.put("imprimirTicket", imprimirTicket);
		payload.put("formaPago", formaPago);
		payload.put("comentarioVenta", comentarioVenta);
		payload.put("esEnvasePendiente", esEnvasePendiente);
		payload.put("isRuta", ruta);
		payload.put("permitirCredito", venta.permitirCredito());
		payload.put("pagoMixtoEfectivo", pagoMixtoEfectivo);
		payload.put("pagoMixtoTarjeta", pagoMixtoTarjeta);
		payload.put("pagoMixtoTransferencia", pagoMixtoTransferencia);
		List<Map<String, Object>> detalles = new ArrayList<>();
		// One map per cart line. A product missing from a line is sent as id 0, and
		// precioListaOriginal is included only when a discount or price change set it.
		for (DetalleVenta line : lines) {
			Producto producto = line.getProducto();
			Map<String, Object> detalle = new HashMap<>();
			detalle.put("idProducto", producto != null ? producto.getId() : 0);
			detalle.put("cantidad", line.getCantidad());
			detalle.put("precioVenta", line.getPrecioVenta());
			if (line.getPrecioListaOriginal() != null) {
				detalle.put("precioListaOriginal", line.getPrecioListaOriginal());
			}
			detalle.put("importe", line.getImporte());
			detalle.put("ganancia", line.getGanancia());
			detalle.put("presentacion", line.getPresentacion());
			detalle.put("estado", line.getEstado());
			detalle.put("cantidadPresentacion", line.getCantidadPresentacion());
			detalle.put("isPaquete", producto != null && producto.isPaquete());
			detalle.put("descuento", line.getDescuento());
			detalle.put("isLoteCaducidad", line.isEsLoteCaducidad());
			line.getListaDetalleVentaLoteCaducidad();
			// Lots chosen for a line are nested under "lotes" with their code, expiry, final stock
			// and quantity.
			if (!line.getListaDetalleVentaLoteCaducidad().isEmpty()) {
				List<Map<String, Object>> lotes = new ArrayList<>();
				for (DetalleVentaLoteCaducidad lote : line.getListaDetalleVentaLoteCaducidad()) {
					Map<String, Object> loteData = new HashMap<>();
					loteData.put("lote", lote.getLote());
					loteData.put("fechaCaducidad", lote.getFechaCaducidad());
					loteData.put("existenciaFinal", lote.getExistenciaFinal());
					loteData.put("cantidad", lote.getCantidad());
					lotes.add(loteData);
				}
				detalle.put("lotes", lotes);
			}
			detalles.add(detalle);
		}
		payload.put("detalles", detalles);
		// Container records are sent only when the cashier marked containers as pending.
		if (esEnvasePendiente && envases != null && !envases.isEmpty()) {
			List<Map<String, Object>> envasesData = new ArrayList<>();
			for (DetalleVentaEnvase envase : envases) {
				Map<String, Object> envaseData = new HashMap<>();
				envaseData.put("idProducto", envase.getProducto() != null ? envase.getProducto().getId() : envase.getIdProducto());
				envaseData.put("descripcionProducto", envase.getProducto() != null ? envase.getProducto().getDescripcion() : "");
				envaseData.put("presentacion", envase.getPresentacion());
				envaseData.put("total", envase.getTotal());
				envaseData.put("recibido", envase.getRecibido());
				envaseData.put("pendiente", envase.getPendiente());
				envasesData.add(envaseData);
			}
			payload.put("envases", envasesData);
		}
		// An additional register sends the payload to the main register's server through
		// SaleClient; otherwise VentaService processes it locally.
		Map<String, Object> response = cajaAdicional ? SaleClient.INSTANCE.procesarVenta(payload) : new VentaService().procesarVenta(payload);
		int idVenta = EntityMapper.getInt(response, "idVenta", 0);
		// A missing or non-positive sale id throws, and startCheckout turns that exception into
		// the processing error warning.
		if (idVenta <= 0) {
			throw new IllegalStateException("El servidor no devolvi\u00f3 un ID de venta v\u00e1lido.");
		}
		// Amount paid: the full total for a paid sale; otherwise the received amount capped at the
		// total minus pending. Total 100, pending 40 and 70 received give min(70, 60) = 60.
		float pagado = esVentaPagada ? totalAPagar : Math.min(pagoRecibido, Math.max(0.0F, totalAPagar - pendiente));
		currentSale = new Sale(idCaja, cliente, employee, medico, fecha, pagado, totalVenta, esVentaPagada ? "PAGADO" : AppStrings.PENDING_LABEL,
				esVentaPagada ? "CONTADO" : "CR\u00c9DITO", comentarioVenta, pendiente, formaPago, esEnvasePendiente, ruta,
				ruta ? "PENDIENTE" : "ENTREGADO", false);
		currentSale.setId(idVenta);
		loyaltyPoints = EntityMapper.getFloat(response, "sumaPuntos", 0.0F);
		// The customer's balance and points take the server's values; when the response lacks
		// them, the current values stay.
		cliente.setSaldo(EntityMapper.getFloat(response, "clienteSaldo", cliente.getSaldo()));
		cliente.setPuntos(EntityMapper.getFloat(response, "clientePuntos", cliente.getPuntos()));
		// Stock changes come back as a map from product id to delta. A value that is not a number
		// counts as 0, and ids not found in the search list are skipped.
		Object deltas = response.get("deltasExistencias");
		if (deltas instanceof Map) {
			Map<?, ?> deltasById = (Map<?, ?>) deltas;
			List<Producto> updatedProducts = new ArrayList<>();
			String now = AppUtils.currentDateTime();
			for (Map.Entry<?, ?> entry : deltasById.entrySet()) {
				int idProducto = AppUtils.parseInt(String.valueOf(entry.getKey()));
				Object value = entry.getValue();
				float delta = value instanceof Number ? ((Number) value).floatValue() : 0.0F;
				Producto producto = productSearch.findById(idProducto);
				if (producto != null) {
					producto.setExistencia(producto.getExistencia() + delta);
					producto.setFechaActualizacion(now);
					producto.setFechaUltimaVenta(now);
					// The version is raised with each applied delta, and the product is replaced
					// in the API cache right away from this worker thread.
					producto.setVersion(producto.getVersion() + 1);
					updatedProducts.add(producto);
					api.ProductCache.replaceInCache(producto);
				}
			}
			// Search rows are updated on the EDT, and only for products the list still holds.
			SwingUtilities.invokeLater(() -> {
				for (Producto updated : updatedProducts) {
					if (productSearch.containsId(updated.getId())) {
						productSearch.updateProduct(updated);
					}
				}
			});
			// Low-stock emails and product publishing run only when this register is not an
			// additional register.
			if (!cajaAdicional) {
				for (Producto producto : updatedProducts) {
					if (!producto.isIlimitado() && producto.notificarMinimo() && producto.getExistencia() <= producto.getMinimo()) {
						float existencia = producto.getExistencia();
						int idProducto = producto.getId();
						String descripcion = producto.getDescripcion();
						String imagePath = AppUtils.getImageDirectory() + idProducto + ".png";
						ProductoPresentacion base = producto.getListaPrecioVenta().get(0);
						// The message counts whole base presentations: stock 24 with a base factor
						// of 12 reads "QUEDAN 2", then the base type and the description.
						float presentaciones = producto.getExistencia() / base.getCantidad();
						String mensaje;
						if (presentaciones - (int) presentaciones > 0.0F) {
							int piezas = (int) producto.getExistencia() - (int) (presentaciones * base.getCantidad());
							String unidad = " PIEZAS";
							if (piezas == 1) {
								unidad = " PIEZA";
							}
							mensaje = "QUEDAN " + (int) presentaciones + " " + base.getTipo() + " CON " + piezas + unidad + " DE " + producto.getDescripcion();
						} else {
							mensaje = "QUEDAN " + (int) presentaciones + " " + base.getTipo() + " DE " + producto.getDescripcion();
						}
						emailExecutor.execute(() -> {
							try {
								Properties notificationConfig = AppUtils.loadNotificationConfig();
								String config = notificationConfig.getProperty("CONFIG", "");
								String email = notificationConfig.getProperty("EMAIL", "");
								// When the sold-out option is on and stock is at or below zero,
								// only the sold-out email is sent; otherwise the minimum-stock
								// email goes out when its option is on.
								if (config.length() > NotificacionesDialog.OPCION_AGOTADO
										&& config.charAt(NotificacionesDialog.OPCION_AGOTADO) == '1' && existencia <= 0.0F) {
									EmailService.send(email, "PRODUCTO AGOTADO", descripcion + " SE HA AGOTADO", imagePath);
									return;
								}
								if (config.length() > NotificacionesDialog.OPCION_EXISTENCIA_MINIMA
										&& config.charAt(NotificacionesDialog.OPCION_EXISTENCIA_MINIMA) == '1') {
									EmailService.send(email, "PRODUCTO EN M\u00cdNIMOS", mensaje, imagePath);
								}
							} catch (Exception emailErr) {
								java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName())
										.log(Level.WARNING, "Error al enviar email de notificaci\u00f3n", emailErr);
							}
						});
					}
					// Publishing is queued for each updated product, whether or not it triggered a
					// low-stock email.
					wooSyncExecutor.execute(() -> {
						try {
							VentaOnlinePublisher.publishIfNeeded(producto);
						} catch (Exception syncErr) {
							java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName())
									.log(Level.WARNING, "Error al sincronizar producto en WooCommerce", syncErr);
						}
					});
				}
			}
		}
		// The container comment from the response is used for the ticket text.
		return EntityMapper.getString(response, "comentarioEnvases");
	}

	/** Clears the cart, resets the inputs, and deletes the autosave backup. */
	final void clearSale() {
		// refreshTotal runs only when lines were removed; with a red change already shown and an
		// empty cart it keeps that amount on screen.
		if (!this.cartPanel.model.items.isEmpty()) {
			this.cartPanel.model.clearLines();
			refreshTotal();
		}
		this.cartPanel.refreshTotals();
		loyaltyPoints = 0.0F;
		commentField.setText("");
		barcodeField.setText("");
		quantitySpinner.setValue(1);
		// The backup is cancelled and deleted as well, so a cleared sale is not restored at the
		// next start.
		cancelBackup();
		barcodeField.requestFocus();
	}

	/** Enter/double-click on the search tab adds the product; on the quotations tab loads the selected quotation. */
	private void onEnterPressed() {
		// Tab 0 adds the selected search product by reusing processBarcode, so stock and lookup
		// rules match a real scan.
		if (this.tabbedPane.getSelectedIndex() == 0) {
			if (productSearch.hasSelection()) {
				Producto selectedProduct = productSearch.getSelectedProduct();

				// With multi-register and forced inventory both on, a product with no positive
				// stock is refused before any lookup.
				if (AppSetting.IS_MULTICAJA.getBoolean() && AppSetting.FORZAR_INVENTARIO.getBoolean() && !(selectedProduct.getExistencia() > 0.0F)) {
					AppUtils.showWarning("PRODUCTO AGOTADO", "SIN EXISTENCIAS", 3);
					return;
				}

				String selectedBarcode;
				// A selected barcode that passes the GTIN check is preferred; otherwise the
				// product's own code is scanned.
				if (GtinValidator.isValidCode(selectedBarcode = productSearch.getSelectedBarcode())) {
					this.processBarcode(selectedBarcode);
				} else if (selectedProduct != null) this.processBarcode(selectedProduct.getCodigo());
			}
		} else if (this.tabbedPane.getSelectedIndex() == 2) {
			if (!quotationsPanel.hasSelection()) {
				AppUtils.showWarning("COTIZACI\u00d3N", "SELECCIONA UNA COTIZACI\u00d3N", 5);
				return;
			}

			// A quotation loads only into an empty cart. Its lines are read in the background, and
			// the add button is disabled until they arrive.
			if (this.cartPanel.model.items.isEmpty()) {
				int selectedQuotationId = quotationsPanel.getSelectedId();
				this.addProductButton.setEnabled(false);
				new SwingWorker<ArrayList<QuotationDetail>, Void>() {
					@Override
					protected ArrayList<QuotationDetail> doInBackground() {
						return new QuotationDetail().findByCotizacion(selectedQuotationId);
					}

					@Override
					protected final void done() {
						addProductButton.setEnabled(true);
						try {
							ArrayList<QuotationDetail> details = get();
							int updateMode = showQuotationDifferences(details);
							// Mode 2 means the cashier cancelled on the differences dialog, so
							// nothing is added.
							if (updateMode != 2) {
								for (QuotationDetail detail : details) {
									loadQuotationItem(detail, updateMode);
								}
								refreshTotal();
								scheduleBackup();
							}
						} catch (Exception ex) {
							log.error("Error al cargar cotizaci\u00f3n #{}", selectedQuotationId, ex);
							AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR CARGANDO COTIZACI\u00d3N", 4);
						}
						barcodeField.requestFocus();
					}
				}.execute();
				return;
			}
			AppUtils.showWarning("LIMPIE LA VENTA ANTES DE CONTINUAR", "ERROR CARGANDO COTIZACI\u00d3N", 5);
		}

		// Reached by the product tab path and the non-empty-cart warning; the quotation path
		// returns earlier and saves its own backup.
		scheduleBackup();
		this.barcodeField.requestFocus();
	}

	/** @return the chosen resolution: 0=MANTENER, 1=ACTUALIZAR, 2=CANCELAR */
	private int showQuotationDifferences(ArrayList<QuotationDetail> quotationDetails) {
		StringBuilder warningMessage = new StringBuilder();
		// Lines with a missing product or presentation are listed but never compared. Price and
		// factor differences below 0.009 are ignored, so a saved 10.00 against a current 10.005
		// counts as the same, while 10.00 against 10.50 is reported.
		for (QuotationDetail detail : quotationDetails) {
			Producto prod = detail.getProducto();
			if (prod == null) {
				warningMessage.append("- Producto no encontrado\n");
				continue;
			}

			ProductoPresentacion pre = prod.buscarPrecioVenta(detail.getPresentacion());
			if (pre == null) {
				warningMessage.append("- ").append(prod.getDescripcion()).append(": presentaci\u00f3n no encontrada [").append(detail.getPresentacion()).append("]\n");
				continue;
			}

			boolean hasPriceDiff = Math.abs(pre.getPrecioVenta() - detail.getPrecio()) > 0.009F;
			boolean hasFactorDiff = Math.abs(pre.getCantidad() - detail.getCantidadPresentacion()) > 0.009F;

			if (hasPriceDiff || hasFactorDiff) {
				warningMessage.append("- ").append(prod.getDescripcion()).append(" [").append(detail.getPresentacion()).append("] guardado ").append(AppUtils.formatMoney(detail.getPrecio())).append(" / actual ").append(AppUtils.formatMoney(pre.getPrecioVenta())).append("\n");
			}
		}
		// When no line differs, the saved prices are kept and no dialog appears.
		if (warningMessage.length() == 0) {
			return 0;
		}
		Object[] mantenerOpciones = {"<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + JPanelVentaProductos.class.getResource("/i/save-icon_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;Mantener precios guardados</td></tr></table></html>", "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + JPanelVentaProductos.class.getResource("/i/update_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;Actualizar a precios actuales</td></tr></table></html>", "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + JPanelVentaProductos.class.getResource("/i/cancel_red_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td></tr></table></html>"};
		int seleccion = JOptionPane.showOptionDialog(AppUtils.getFrame(this), "Se encontraron diferencias en la cotizaci\u00f3n:\n\n" + warningMessage + "\n\u00bfQu\u00e9 deseas hacer?", "Cargar cotizaci\u00f3n", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("precio_venta_50x50.png"), mantenerOpciones, mantenerOpciones[0]);
		// The first option is YES_OPTION (keep), the second NO_OPTION (update); the third, or
		// closing the dialog, returns 2 (cancel).
		if (seleccion == JOptionPane.YES_OPTION)
			return 0;
		if (seleccion == JOptionPane.NO_OPTION)
			return 1;
		return 2;
	}

	/** @param updateMode 0=MANTENER precios guardados, 1=ACTUALIZAR a precios actuales */
	private void loadQuotationItem(final QuotationDetail detail, int updateMode) {
		Producto prod = detail.getProducto();
		if (prod == null) {
			AppUtils.showWarning("PRODUCTO NO ENCONTRADO", "NO SE PUDO CARGAR", 5);
			return;
		}

		String presentationName = detail.getPresentacion();
		if (presentationName == null || presentationName.isEmpty()) {
			AppUtils.showWarning("PRESENTACI\u00d3N NO ENCONTRADA", prod.getDescripcion(), 5);
			return;
		}

		// An unknown presentation falls back to the product's first presentation, or to a
		// temporary one built from the saved price and factor when the product has no
		// presentations at all.
		ProductoPresentacion pre = prod.buscarPrecioVenta(presentationName);
		if (pre == null) {
			if (prod.getListaPrecioVenta() != null && !prod.getListaPrecioVenta().isEmpty()) {
				pre = prod.getListaPrecioVenta().get(0);
			} else {
				float precioReferencia = detail.getPrecio() > 0.0F ? detail.getPrecio() : 0.0F;
				pre = new ProductoPresentacion(prod.getId(), 1, presentationName, precioReferencia, detail.getCantidadPresentacion(), false, false, 25.0F);
			}
		}

		// In keep mode, products without lots get a line with the saved price, amount, profit and
		// discount and the pending state. Update mode, and any lot product, goes through
		// addProductWithPresentation with the current price and stock checks.
		if (updateMode != 1 && !prod.usaLoteCaducidad()) {
			DetalleVenta dv = new DetalleVenta(prod, 1, detail.getCantidad(), detail.getPrecio(), detail.getImporte(), detail.getGanancia(), detail.getPresentacion(), AppStrings.PENDING_LABEL, detail.getCantidadPresentacion(), prod.isPaquete(), detail.getDescuento(), prod.usaLoteCaducidad());
			addSaleLine(prod, dv, pre);
			return;
		}
		addProductWithPresentation(prod, pre, detail.getCantidad());
	}

	private Producto findProductByCloud(String barcode) {
		boolean useCloud = AppSetting.CLOUD_SEARCH.getBoolean() && !AppUtils.secondaryTerminal;
		// The cloud is queried only when enabled, on primary terminals, and for codes that do not
		// start with 123 or 50123, the prefixes generateBarcode produces. Any failure falls back
		// to an empty product with the code.
		if (useCloud && !barcode.startsWith("123") && !barcode.startsWith("50123")) {
			try {
				ProductApiClient client = new ProductApiClient();
				Producto productoApi = client.findProduct(barcode);
				if (productoApi != null && !productoApi.getDescripcion().isEmpty()) {
					return productoApi;
				}
			} catch (Exception e) {
				java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.INFO,
						"Producto no encontrado en API nube: " + barcode);
			}
		}
		return buildEmptyProduct(barcode, "");
	}

	/**
	 * Looks up product data for a barcode (local barcode data first, then the optional cloud API).
	 *
	 * @param rawBarcode barcode string from scanner or search
	 * @return matching product or an empty placeholder with the barcode
	 */
	private Producto findProductByCode(String rawBarcode) {
		// Secondary terminals always receive an empty product with the padded code.
		String normalizedBarcode = AppUtils.padLeft(rawBarcode, '0');

		if (AppUtils.secondaryTerminal) {
			return buildEmptyProduct(normalizedBarcode, "");
		}

		// A code is looked up only when the raw code, the padded code or the code with one leading
		// 0 passes the GTIN check, or when it is 7 digits long; anything else yields an empty
		// product.
		if (!GtinValidator.isValidCode(rawBarcode)
				&& !GtinValidator.isValidCode(normalizedBarcode)
				&& !GtinValidator.isValidCode("0" + rawBarcode)
				&& (rawBarcode.length() != 7 || !AppUtils.isNumeric(rawBarcode))) {
			return buildEmptyProduct(normalizedBarcode, "");
		}

		try {
			ProductData barcodeData = new ProductData(rawBarcode);
			if (!barcodeData.isFound() && !rawBarcode.equals(normalizedBarcode)) {
				barcodeData = new ProductData(normalizedBarcode);
			}

			// Local barcode data is tried with the raw code, then the padded code, then with a
			// leading 0 for codes of 7 or 11 characters. A RuntimeException in those lookups falls
			// through to the cloud search.
			if ((!barcodeData.isFound()) && (rawBarcode.length() == 7 || rawBarcode.length() == 11)) {
				barcodeData = new ProductData("0" + rawBarcode);
			}

			if (barcodeData.isFound()) {
				return barcodeData.toProduct();
			}
		} catch (RuntimeException ignored) {
		}
		return findProductByCloud(rawBarcode);
	}

	/**
	 * Creates a minimal product placeholder for new barcode registration.
	 *
	 * @param normalizedBarcode barcode for the new product
	 * @param originalBarcode   second code field
	 */
	private static Producto buildEmptyProduct(String normalizedBarcode, String originalBarcode) {
		// Defaults for a product that does not exist yet; the form opened by openProductForm fills
		// in the rest.
		return new Producto(normalizedBarcode,
				originalBarcode,
				new Marca(AppStrings.NO_BRAND_LABEL),
				new Classification(AppStrings.NO_CLASSIFICATION_LABEL),
				AppUtils.defaultCategory(""),
				0.0F,
				1.0F,
				5.0F,
				false,
				"",
				false,
				10.0F,
				AppUtils.currentDateTime(),
				false,
				true,
				false,
				Integer.valueOf(0),
				false,
				false,
				false,
				false,
				false,
				1,
				"",
				"",
				false,
				false,
				0.0F,
				"",
				"",
				0.0F,
				"",
				false,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				false);
	}

	/**
	 * Opens the product form: {@code 0} = new product with a generated barcode, {@code 1} = load the given product.
	 * Modes {@code -1} and {@code 2} do nothing.
	 */
	private void addProductByIndex(int mode, Producto product) {
		// Mode 0 generates the barcode in the background before opening the form; mode 1 opens it
		// later on the EDT with the given product.
		if (mode != -1 && mode != 2) {
			if (mode == 0) {
				new SwingWorker<String, Void>() {
					@Override
					protected String doInBackground() {
						return generateBarcode();
					}

					@Override
					protected final void done() {
						try {
							openProductForm(mode, product, get());
						} catch (Exception ex) {
							java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.SEVERE,
									"No se pudo generar c\u00f3digo de barras para producto nuevo", ex);
							AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
						}
					}
				}.execute();
				return;
			}
			SwingUtilities.invokeLater(() -> openProductForm(mode, product, null));
		}
	}

	/**
	 * Reuses or creates the product form dialog and loads {@code product} into it.
	 */
	private void openProductForm(int mode, Producto product, String barcode) {
		try {
			// A form that is still displayable is reused; only mode 1 loads a product into it, and
			// mode 0 just shows it again.
			if (productFormDialog != null && productFormDialog.isDisplayable()) {
				if (mode == 1 && product != null) {
					productFormDialog.loadProduct(product);
					if (!product.getCodigo().isEmpty()) {
						productFormDialog.setFormEditable(false);
						productFormDialog.refresh();
					}
				}
			} else {
				productFormDialog = new AgregarProductoFrame(this, employee, products);
				if (mode == 1) {
					productFormDialog.loadProduct(product);
					if (!product.getCodigo().isEmpty()) {
						productFormDialog.setFormEditable(false);
						productFormDialog.refresh();
					}
				}
				// Mode 0 writes the generated or scanned barcode onto the given product, or builds
				// an empty product around it when none was given.
				if (mode == 0) {
					Producto productoTemporal;
					if (product == null) {
						productoTemporal = buildEmptyProduct(barcode, "");
					} else {
						product.setCodigo(barcode);
						productoTemporal = product;
					}
					productFormDialog.setFormEditable(false);
					productFormDialog.loadProduct(productoTemporal);
				}
			}
			productFormDialog.showWindow();
		} catch (RuntimeException ex) {
			java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.SEVERE,
					"No se pudo abrir el formulario para agregar producto", ex);
			AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
		}
	}

	private static Producto findExistingProduct(String barcode) {
		if (barcode == null || barcode.trim().isEmpty())
			return null;
		// Hidden products count too: a scan offers them for recovery and new codes must avoid them.
		return new Producto().findIncludingInactive(barcode);
	}

	/**
	 * Generates an internal barcode ({@code 123...} or {@code 5012345...}) not yet in the database.
	 *
	 * @return next unused barcode string
	 */
	private String generateBarcode() {
		// The start of the sequence follows the product count, taken from the in-memory list on an
		// additional register and from the producto table otherwise.
		Properties settings = AppUtils.loadProductConfig();
		boolean useEan8Barcode = Boolean.parseBoolean(settings.getProperty("USE_EAN8_BARCODE"));

		int productCount = CatalogoClient.isCajaAdicionalActiva()
				? (this.products != null ? this.products.size() : 0)
				: this.connection().countRows("producto");

		// EAN-8 style: with 50 products the first try is 123 followed by 1050, padded to a valid
		// code; the counter rises until no product, hidden or not, has that code.
		if (useEan8Barcode) {
			int sequence = productCount + 1000;
			String candidate;
			do {
				candidate = GtinValidator.padToValidCode("123" + sequence++);
			} while (findExistingProduct(candidate) != null);
			return candidate;
		}

		// EAN-13 style: with 50 products the first try is 5012345 followed by 10050, twelve
		// digits, plus a check digit; the loop skips codes already in use.
		int sequence = productCount + 10000;
		String candidate;
		do {
			candidate = BarcodeGenerator.addEan13CheckDigit("5012345" + sequence++);
		} while (findExistingProduct(candidate) != null);
		return candidate;
	}

	/** Restores a hidden product to the catalog and adds it to the current sale. */
	private void recoverDeletedProduct(final Producto deletedProduct) {
		// Visibility is saved in the background; only after that succeeds is the product added to
		// the search list, the sale and the cache.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				deletedProduct.guardarVisible(true);
				return null;
			}

			@Override
			protected final void done() {
				try {
					get();
					productSearch.addProduct(deletedProduct);
					addProductToSale(deletedProduct);
					ProductCache.addAsync(deletedProduct);
					scheduleBackup();
				} catch (Exception ex) {
					log.error("Error al recuperar producto eliminado #{}", deletedProduct.getId(), ex);
					AppUtils.showWarning(AppStrings.ERROR_LABEL, "ERROR AL RECUPERAR PRODUCTO", 4);
				}
			}
		}.execute();
	}

	/**
	 * Reloads a product, adds it to the search list and cache, then adds it to the sale.
	 *
	 * @param found product to add
	 */
	public final void syncProductFromServer(Producto found) {
		if (found == null)
			return;
		// The product is reloaded in the background, then added to the search list, the cache and
		// the sale on the EDT.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				found.cargar();
				return null;
			}

			@Override
			protected final void done() {
				productSearch.addProduct(found);
				ProductCache.addAsync(found);
				addProductToSale(found);
			}
		}.execute();
	}

	@Override
	public void update(Observable observable, Object obj) {
		// Observer messages are "code" or "code presentationId". For "7501 3", the product with
		// code 7501 is looked up and presentation id 3 is used; a plain code is handled like a
		// scan.
		String data = obj.toString();
		String code = data.split(" ")[0];
		if (data.split(" ").length > 1) {
			int presentation = AppUtils.parseInt(data.split(" ")[1]);

			Producto product = this.productSearch.findByCode(code);
			ProductoPresentacion selectedPresentation;
			if ((product != null) && ((selectedPresentation = product.getPresentacionPorId(presentation)) != null)) {
				if (this.cartPanel.containsProduct(product, selectedPresentation.getTipo())) {
					// An existing line with the same presentation grows by the spinner value;
					// otherwise a new line is added, but only for a product with a non-empty code.
					this.cartPanel.addProduct(product, selectedPresentation.getTipo(), ((Integer) this.quantitySpinner.getValue()).intValue());
				} else if (!product.getCodigo().isEmpty()) {
					this.addProductWithPresentation(product, selectedPresentation, AppUtils.parseFloat(this.quantitySpinner.getValue().toString()));
				}
			} else {
				AppUtils.showWarning(AppStrings.ERROR_LABEL, "PRODUCTO NO ENCONTRADO", 5);
			}
		} else {
			processBarcode(data);
		}
		refreshTotal();
	}

	public final void addObserver(Observer o) {
		observers.add(o);
	}

	private void notifyObservers(int index, String direction) {
		// The Observable argument is null; the payload is an array holding the workspace index and
		// the direction.
		observers.forEach(observer -> observer.update(null, new Object[] { index, direction }));
	}

	/** Keeps only lines whose product still exists, trimming quantities to the available stock. */
	private void reconcileSaleItems(ArrayList<DetalleVenta> recognizedProducts,
			ArrayList<DetalleVenta> reconciledItems, Map<Integer, Producto> productsById) {
		// Each line is kept, trimmed or dropped. A line whose product came back from the query,
		// has stock or no forced inventory, and is still in the search list is kept.
		recognizedProducts.forEach(item -> {
			Producto updatedProduct = productsById.get(item.getProducto().getId());
			if (updatedProduct == null) {
				AppUtils.showWarning("PRODUCTO ELIMINADO", item.getProducto().getDescripcion(), 3);
				return;
			}

			// With forced inventory, products at zero or below are dropped with a warning.
			if (updatedProduct.getExistencia() <= 0.0F && AppSetting.FORZAR_INVENTARIO.getBoolean()) {
				AppUtils.showWarning("PRODUCTO AGOTADO", updatedProduct.getDescripcion(), 3);
				return;
			}

			if (productSearch.containsId(updatedProduct.getId())) {
				if (!updatedProduct.isIlimitado() && item.getCantidad() * item.getCantidadPresentacion() > updatedProduct.getExistencia()
						&& AppSetting.FORZAR_INVENTARIO.getBoolean()) {
					// A line larger than stock is cut to what stock allows, possibly fractional.
					// Example: stock 30 with a factor of 12 gives 2.5. Services keep no stock.
					item.setCantidad(updatedProduct.getExistencia() / item.getCantidadPresentacion());
					item.setImporte(item.getPrecioVenta() * item.getCantidad());
					item.setProducto(updatedProduct);
					AppUtils.showImageNotification("PRODUCTO AJUSTADO, INVENTARIO INSUFICIENTE", updatedProduct.getDescripcion(),
							AppUtils.productIcon(item.getProducto(), 150).getImage(), 3);
					reconciledItems.add(item);
					return;
				}
				reconciledItems.add(item);
				return;
			}
			// Products the search list no longer holds are dropped and reported as deleted.
			AppUtils.showWarning("PRODUCTO ELIMINADO", updatedProduct.getDescripcion(), 3);
		});
		// The cart is replaced with the kept lines, so any dropped line disappears before payment.
		cartPanel.replaceLines(reconciledItems);
	}

	private static Map<Integer, Producto> mapProductsById(ArrayList<DetalleVenta> productsToCart) {
		Map<Integer, Producto> productsRef = new HashMap<>();
		if (productsToCart == null || productsToCart.isEmpty()) {
			return productsRef;
		}
		// Only distinct ids above 0 are queried, so a line whose product id is 0 gets no match and
		// reconcileSaleItems drops it as deleted.
		int[] ids = productsToCart.stream().mapToInt(item -> item.getProducto().getId())
				.filter(id -> id > 0).distinct().toArray();
		if (ids.length == 0) {
			return productsRef;
		}
		ArrayList<Producto> queryProducts = new Producto().buscarPorIdsLista(ids);
		for (Producto prod : queryProducts) {
			productsRef.put(prod.getId(), prod);
		}
		return productsRef;
	}

	private void openEServicesRecharge() {
		// With e-services off, the clients stay null and the cashier sees a not-configured warning
		// instead of a dialog.
		if (eServicesClient == null) {
			AppUtils.showWarning("SERVICIOS E", "Los servicios E no est\u00e1n configurados o habilitados", 5);
			return;
		}
		eServicesClient.show((Component) null);
		this.barcodeField.requestFocus();
	}

	private void openEServicesPins() {
		if (eServicesPinsClient == null) {
			AppUtils.showWarning("SERVICIOS E", "Los servicios E no est\u00e1n configurados o habilitados", 5);
			return;
		}
		eServicesPinsClient.showDialog((Component) null);
		this.barcodeField.requestFocus();
	}

	/** Reads the {@code data.data} array of a JSON resource file as text, or "" when it cannot be read. */
	private static String readJsonResource(String resource) {
		// Returns "" when the file is missing or the JSON lacks data.data; a missing file also
		// shows a warning when debug is enabled.
		String resourceList = "";
		try {
			File isyFile = new File(AppUtils.getResourcePath(resource));
			if (!isyFile.exists() && AppUtils.isDebugEnabled()) {
				AppUtils.showWarning("error", resource + " no encontrado", 5);
			}

			if (isyFile.exists()) {
				// Leer el archivo como un string.
				String resourceContent = new String(Files.readAllBytes(isyFile.toPath()));
				JSONObject jsonResource = new JSONObject(resourceContent);
				resourceList = jsonResource.getJSONObject("data").getJSONArray("data").toString();
			}
		} catch (IOException | JSONException me) {
			java.util.logging.Logger.getLogger(JPanelVentaProductos.class.getName()).log(Level.WARNING,
					"FILE NOT FOUND RESOURCES " + resource + ": " + me.getMessage());
		}
		return resourceList;
	}

	/** Moves the selected line to the next or previous price presentation. */
	private void changeSelectedPrice(int direction) {
		if (!this.cartPanel.hasSelection())
			return;

		DetalleVenta lineaActual;
		if ((lineaActual = this.cartPanel.getSelectedLine()) == null)
			return;

		Producto producto;
		// The line is matched to the search list's product by code; lot products and missing
		// products cannot change price and show a message instead.
		if ((producto = this.productSearch.findByCode(lineaActual.getProducto().getCodigo())) == null || producto.usaLoteCaducidad()) {
			AppUtils.showMessage("INVALIDO", "ELIMINA EL PRODUCTO Y VUELVELO A AGREGAR : " + lineaActual.getProducto().getDescripcion());
			return;
		}

		// Recarga el producto fuera del EDT.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				producto.cargar();
				return null;
			}

			@Override
			protected final void done() {
				try {
					get();
				} catch (Exception ex) {
					log.error("Error al consultar precios del producto #{}", producto.getId(), ex);
					return;
				}

				// The line's presentation is matched by name and price. The target is the level
				// one step up or down, and a missing level does nothing.
				ProductoPresentacion actual = producto.findPresentacion(lineaActual.getPresentacion(), lineaActual.getPrecioVenta());
				if (actual == null)
					return;
				ProductoPresentacion siguiente = producto.getPresentacionPorNivel(actual.getNivel() + direction);
				if (siguiente == null)
					return;
				if (AppSetting.FORZAR_INVENTARIO.getBoolean()) {
					// With forced inventory, the quantity times the new factor must fit stock: 3
					// at a factor of 12 needs 36, which a stock of 30 cannot cover.
					float inventarioNuevo = producto.getExistencia() - (lineaActual.getCantidad() * siguiente.getCantidad());
					if (inventarioNuevo < 0.0F) {
						AppUtils.showWarning("INVENTARIO INSUFICIENTE",
								"NO HAY " + lineaActual.getCantidad() + "/" + siguiente.getTipo() + " DE " + producto.getDescripcion()
								+ " SOLO HAY " + (int) (producto.getExistencia() / siguiente.getCantidad()) + "/" + siguiente.getTipo(),
								10);
						return;
					}
				}

				// The new price becomes the original list price too and any discount is cleared;
				// profit and the rounded amount are recomputed for the new presentation.
				lineaActual.setPrecioListaOriginal(Float.valueOf(siguiente.getPrecioVenta()));
				lineaActual.setPrecioVenta(siguiente.getPrecioVenta());
				lineaActual.setCantidadPresentacion(siguiente.getCantidad());
				lineaActual.setPresentacion(siguiente.getTipo());
				lineaActual.setDescuento(0.0F);
				lineaActual.setGanancia(SaleLinesTableModel.computeAmount(lineaActual.getProducto().getPrecioCompra(), lineaActual.getPrecioVenta(), lineaActual.getCantidadPresentacion(), lineaActual.getCantidad()));
				float importe = AppUtils.roundAmount(lineaActual.getPrecioVenta() * lineaActual.getCantidad());
				lineaActual.setImporte(importe);

				cartPanel.revalidate();
				cartPanel.repaint();

				refreshTotal();
				scheduleBackup();
			}
		}.execute();
	}

	private void increaseQuantity() {
		changeSelectedPrice(1);
	}

	private void decreaseQuantity() {
		changeSelectedPrice(-1);
	}

	/** Asks for a discount on the selected line, limited by the product margin. */
	private void applyDiscount() {
		if (!this.cartPanel.hasSelection()) {
			return;
		}
		DetalleVenta ultimaLineaSeleccionada = this.cartPanel.getSelectedLine();
		// The line's presentation is looked up by name on the search list's copy of the product;
		// products that do not allow discounts leave the dialog closed.
		Producto productoDescuento = productSearch.findByCode(ultimaLineaSeleccionada.getProducto().getCodigo());

		// Presentacion con la que esta la linea en el carrito.
		ProductoPresentacion filtroporNombre = productoDescuento.buscarPrecioVenta(ultimaLineaSeleccionada.getPresentacion());
		if (productoDescuento.permiteDescuento()) {
			// Se calcula el porcentaje maximo permitido.
			float pventa = filtroporNombre.getPrecioVenta();
			float realCantidadPres = filtroporNombre.getCantidad();

			float porcentajeGanancia;
			// The maximum discount is the margin: price 100 with cost 6 per unit and a factor of
			// 10 gives (100 - 60) / 100 * 100 = 40%. A zero price or factor gives 0%.
			if (!(pventa <= 0.0F) && !(realCantidadPres <= 0.0F)) {
				porcentajeGanancia = (pventa - productoDescuento.getPrecioCompra() * realCantidadPres) / pventa * 100.0F;
			} else {
				porcentajeGanancia = 0.0F;
			}

			DiscountDialog dialog = new DiscountDialog(filtroporNombre, "DESCUENTO M\u00c1XIMO : (<" + (int) porcentajeGanancia + "%) > " + AppUtils.formatMoney(filtroporNombre.getPrecioVenta()), "",
					"porcentaje_35x35.png", (int) porcentajeGanancia);
			JFrame frame = AppUtils.getFrame(this);
			dialog.showDialog(frame != null ? frame : this);
			float percent = dialog.getDiscountRate();
			// A negative rate means no discount was accepted. Otherwise the price drops by the
			// exact amount or by price times rate, and the amount and profit are recomputed.
			if (percent >= 0.0F) {
				// Se guarda el descuento correspondiente a la linea.
				ultimaLineaSeleccionada.setDescuento(percent);

				float discountMoney;
				if (dialog.isExactAmount()) {
					discountMoney = dialog.getAmount();
				} else {
					discountMoney = AppUtils.roundDiscount(filtroporNombre.getPrecioVenta() * percent);
				}

				// Se actualiza el precio del producto con base en el descuento.
				ultimaLineaSeleccionada.setPrecioListaOriginal(Float.valueOf(filtroporNombre.getPrecioVenta()));
				ultimaLineaSeleccionada.setPrecioVenta(filtroporNombre.getPrecioVenta() - discountMoney);
				ultimaLineaSeleccionada.setImporte(ultimaLineaSeleccionada.getPrecioVenta() * ultimaLineaSeleccionada.getCantidad());
				ultimaLineaSeleccionada.setGanancia(SaleLinesTableModel.computeAmount(ultimaLineaSeleccionada.getProducto().getPrecioCompra(), ultimaLineaSeleccionada.getPrecioVenta(), ultimaLineaSeleccionada.getCantidadPresentacion(), ultimaLineaSeleccionada.getCantidad()));
				cartPanel.model.updateColumns();
				cartPanel.refreshColumnRenderers();
				refreshTotal();
				cartPanel.selectLine(ultimaLineaSeleccionada.getProducto().getCodigo(), ultimaLineaSeleccionada.getPresentacion());
			}
		}
	}

	private void chargeSale() {
		if (saleInProgress) {
			return;
		}
		// The selected row is remembered so it can be selected again if checkout stops.
		int itemToDelete = this.cartPanel.selectedIndex();
		// Checkout needs a non-empty cart and a non-empty product list; the drawer kick is queued
		// before the payment flow starts.
		if (!this.cartPanel.model.items.isEmpty() && !this.products.isEmpty()) {
			openCashDrawer(CashDrawerDialog.saleIndex);
			startCheckout(itemToDelete);
			return;
		}
		removeLineAt(itemToDelete);
	}

	private void addSaleLine(Producto product, DetalleVenta nuevaVenta, ProductoPresentacion productPres) {
		// The new line is selected by code and presentation so the cashier can adjust it right
		// away.
		this.cartPanel.addLine(nuevaVenta);
		this.cartPanel.selectLine(product.getCodigo(), productPres.getTipo());
		this.scheduleBackup();
		this.refreshTotal();
	}

	/**
	 * Schedules the cart backup after a short delay (off the EDT); repeated calls
	 * coalesce so only the latest file write runs.
	 */
	final void scheduleBackup() {
		if (this.backupPath.isEmpty()) {
			return;
		}
		// Cart data is copied here so the background task never touches Swing.
		List<DetalleVenta> items = this.cartPanel.model.items;
		if (items.isEmpty()) {
			return;
		}
		String currentComment = this.commentField.getText();
		if (!currentComment.isEmpty()) {
			// The comment is stored on the first line because that is where the constructor reads
			// it back on restore.
			items.get(0).setComentario(currentComment);
		}
		ArrayList<DetalleVenta> snapshot = new ArrayList<>(items);
		String path = this.backupPath;
		// Each call cancels the pending write without interrupting one already running, so a burst
		// of changes within 350 ms ends in a single write of the last snapshot.
		if (pendingBackupTask != null) {
			pendingBackupTask.cancel(false);
		}
		pendingBackupTask = backupExecutor.schedule(
				() -> AppUtils.saveObject(path, snapshot),
				350L, TimeUnit.MILLISECONDS);
	}

	/** Cancels a pending save and deletes the cart backup file in the background. */
	final void cancelBackup() {
		// The pending save is cancelled first; the delete is queued on the same thread that
		// performs saves.
		if (pendingBackupTask != null) {
			pendingBackupTask.cancel(false);
			pendingBackupTask = null;
		}
		if (this.backupPath.isEmpty()) {
			return;
		}
		String path = this.backupPath;
		backupExecutor.execute(() -> {
			if (AppUtils.fileExists(path)) {
				AppUtils.deleteFile(path);
			}
		});
	}

	/**
	 * Shows the current cart total. With an empty cart the label keeps a red change
	 * amount; otherwise it shows $0.00.
	 */
	final void refreshTotal() {
		boolean hayProductos = !this.cartPanel.model.items.isEmpty();
		float nuevoTotal = this.cartPanel.getTotal();

		// A non-empty cart always shows its total in the default colour. With an empty cart, a red
		// change amount stays on screen until resetTotalColor clears it; otherwise the label reads
		// $0.00.
		if (hayProductos) {
			resetTotalColor();
			this.totalLabel.setText(AppUtils.formatMoney(nuevoTotal));
			return;
		}
		if (!this.totalShownInRed) {
			resetTotalColor();
			totalLabel.setText(AppUtils.formatMoney(0.0F));
		}
	}

	/** Clears the red "change" tint back to the default total color. */
	private void resetTotalColor() {
		if (this.totalShownInRed) {
			this.totalShownInRed = false;
			if (this.defaultTotalColor != null) {
				totalLabel.setForeground(this.defaultTotalColor);
			} else {
				totalLabel.setForeground(new JLabel().getForeground());
			}
			totalLabel.setToolTipText(null);
		}
	}

	/**
	 * Shows the change of the last sale in red in the total label.
	 * @param amount change to display
	 */
	private void showChangeAmount(float amount) {
		// The default colour is captured only if it was missing and the label is not already red,
		// so the red is never stored as the normal colour.
		if (this.defaultTotalColor == null
				&& totalLabel.getForeground() != null
				&& !Color.RED.equals(totalLabel.getForeground())) {
			this.defaultTotalColor = totalLabel.getForeground();
		}
		this.totalShownInRed = true;
		totalLabel.setForeground(Color.RED);
		totalLabel.setText(AppUtils.formatMoney(amount));
		totalLabel.setToolTipText("Cambio anterior: " + AppUtils.formatMoney(amount));
	}

	private void addProductByPriceLevel(Producto product, int level) {
		// Bulk and fractional products with a real level open the quantity dialog at that level;
		// an existing line with the chosen presentation is increased instead of duplicated.
		if ((product.isGranel() || product.isFraccionable()) && level > 0) {
			quantityDialog = new ProductSaleDialog(AppUtils.getFrame(this), product, (Integer) quantitySpinner.getValue(), ProductSaleDialog.MODE_SALE, level);
			int dialogResult = quantityDialog.showDialog();
			if (dialogResult == JOptionPane.OK_OPTION) {
				if ((quantityDialog.isValidInput()) && (quantityDialog.getQuantity() > 0.0F)) {
					if (!cartPanel.containsProduct(product, quantityDialog.getSelectedSale().getTipo())) {
						addProductWithPresentation(product, quantityDialog.getSelectedSale(), quantityDialog.getQuantity());
						return;
					}
					cartPanel.addProduct(product, quantityDialog.getSelectedSale().getTipo(), quantityDialog.getQuantity());
					return;
				}
				AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "CANTIDAD INVALIDA, VERIFIQUE", 3);
			}
			return;
		}
		// An existing line at this level grows by the spinner value; otherwise a new line is
		// added, but only for a product with a non-empty code.
		ProductoPresentacion pre = product.getPresentacionPorNivel(level);
		if (pre != null) {
			if (cartPanel.containsProduct(product, pre.getTipo())) {
				cartPanel.addProduct(product, pre.getTipo(), ((Integer) this.quantitySpinner.getValue()).intValue());
				return;
			}
			if (!product.getCodigo().isEmpty()) {
				addProductWithPresentation(product, pre, AppUtils.parseFloat(this.quantitySpinner.getValue().toString()));
			}
		} else {
			AppUtils.showWarning(AppStrings.ERROR_LABEL, "PRODUCTO NO ENCONTRADO", 5);
		}
	}

	/**
	 * Picks the price level for {@code product} from the combo box; falls back to
	 * level 1 when the product has no such price.
	 */
	private int priceLevelFor(Producto product) {
		int totalPrices = product.getListaPrecioVenta().size();
		int levelInUse = 1;
		String selectedPriceLevel = (String) priceListCombo.getSelectedItem();
		// The level is used only if the product has that many prices; with PRECIO 3 selected and
		// two prices, level 1 is used, and with PRECIO 2 and two prices, level 2.
		if (totalPrices > 1) {
			switch (selectedPriceLevel) {
				case "PRECIO 2" -> levelInUse = 2;
				case "PRECIO 3" -> {
					if (totalPrices > 2) {
						levelInUse = 3;
					}
				}
				case "PRECIO 4" -> {
					if (totalPrices > 3) {
						levelInUse = 4;
					}
				}
				default -> {
				}
			}
		}

		return levelInUse;
	}

	@Override
	public void itemStateChanged(ItemEvent toggleChange) {
		// Hiding the tabs frees their space for the cart; the icon shows the action available
		// next.
		if (toggleChange.getSource() == this.hideTabsToggle) {
			if (this.hideTabsToggle.isSelected()) {
				this.hideTabsToggle.setIcon(showTabsIcon);
				this.hideTabsToggle.setText("");
				this.tabsPanel.setVisible(false);
			} else {
				this.hideTabsToggle.setText("");
				this.hideTabsToggle.setIcon(this.hideTabsIcon);
				this.tabsPanel.setVisible(true);
			}
		}

		if (toggleChange.getSource() == this.lockToggle) {
			if (this.lockToggle.isSelected()) {
				this.lockToggle.setIcon(this.unlockIcon);
			} else {
				this.lockToggle.setIcon(this.lockIcon);
			}
		}
		this.barcodeField.requestFocus();
	}

	/**
	 * Decides how a barcode scanned in the sale box is handled.
	 */
	private enum BarcodeResultType {
		/** Product found and available: add it to the cart. */
		ENCONTRADO,
		/** Product found but out of stock: show notice only. */
		AGOTADO,
		/** Found only in the shared catalog: offer to register it. */
		TRUPER_NUEVO,
		/** Product exists but is hidden: offer to recover it. */
		ELIMINADO,
		/** Unknown code: offer to register it when it is a valid code. */
		NO_ENCONTRADO
	}

	/**
	 * Outcome of a background catalog lookup after a barcode scan.
	 */
	private record ResultadoEscaneoBarcode(
			BarcodeResultType tipo,
			String originalBarcode,
			String barcode,
			Producto producto,
			ImageIcon iconoNotificacion) {
	}

	/**
	 * Snapshot of the accepted payment dialog, built on the EDT by buildSaleData and read by
	 * registerSale and printSaleTicket on other threads.
	 */
	record DatosVentaAceptada(
			Cliente cliente,
			Doctor medico,
			String fecha,
			float pagoRecibido,
			float totalVenta,
			float totalAPagar,
			float pendiente,
			float cambio,
			float valorTotalInicial,
			float saldoFinalCliente,
			float saldoClienteUsado,
			boolean esVentaPagada,
			boolean usarSaldo,
			boolean imprimirTicket,
			boolean impresora2,
			String formaPago,
			String comentarioVenta,
			boolean esEnvasePendiente,
			boolean isRuta,
			boolean permitirCredito,
			Zona zonaSeleccionada,
			// Montos por tipo del pago mixto (solo aplican si formaPago = MIXTO).
			float pagoMixtoEfectivo,
			float pagoMixtoTarjeta,
			float pagoMixtoTransferencia,
			boolean facturarVenta,
			IssuerConfig emisorSeleccionado,
			float sumaPuntosTabla,
			float sumaPesoTabla) {
	}

	/**
	 * Outcome passed from the registering worker to done: whether a sale id came back, any error,
	 * the container comment and the invoice result.
	 */
	record ResultadoVentaProcesada(
			boolean ventaProcesada,
			Exception error,
			Sale ventaRegistrada,
			String comentarioEnvases,
			boolean facturacionIntentada,
			boolean facturacionExito,
			String facturacionMensaje,
			Exception facturacionError) {
	}

	/**
	 * Result of the new-product check: a hidden product to recover, or barcode data for the
	 * product form.
	 */
	record ResultadoAgregarProducto(
			boolean esEliminado,
			Producto producto,
			ImageIcon icono) {
	}

	/** Reloads the whole product list in the background behind a cancellable modal dialog. */
	public final class SyncWorker extends SwingWorker<Object, Object> {
		/**
		 * The loading panel sits inside a modal dialog whose only exit is the cancel button, which
		 * calls cancel(true) to interrupt the reload.
		 */
		private final LoadingPanel loadingPanel = new LoadingPanel();
		private JDialog dialog;
		private JButton cancelButton;
		private ArrayList<Producto> syncedProducts;
		private JPanelVentaProductos owner;

		public SyncWorker(Frame frame) {
			owner = JPanelVentaProductos.this;
			loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			dialog = new JDialog(frame, "SINCRONIZANDO", true);
			dialog.setLayout(new BorderLayout());
			dialog.add(loadingPanel, "Center");
			cancelButton = new JButton("Cancelar", AppUtils.loadIcon("cancel_red_25x25.png"));
			cancelButton.setVerticalAlignment(SwingConstants.CENTER);
			cancelButton.setVerticalTextPosition(SwingConstants.CENTER);
			cancelButton.addActionListener(event -> cancel(true));
			dialog.add(cancelButton, "South");
			dialog.pack();
			dialog.setLocationRelativeTo(frame);
			// Only the cancel button ends the wait.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			// The modal dialog opens through invokeLater once the worker starts, so setVisible
			// does not block this listener; the state is checked again so a reload that already
			// finished does not open it.
			addPropertyChangeListener(event -> {
				if ("state".equals(event.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
					SwingUtilities.invokeLater(() -> {
						if (getState() == SwingWorker.StateValue.STARTED) {
							dialog.setVisible(true);
						}
					});
				}
			});
		}

		@Override
		protected final void done() {
			dialog.dispose();
			owner.syncButton.setEnabled(true);
			if (isCancelled()) {
				AppUtils.showInfo("SINCRONIZACI\u00d3N", "SINCRONIZACI\u00d3N CANCELADA", 3);
			} else if (syncedProducts != null) {
				// The shared list is refreshed in place, so every holder of that same list object
				// sees the new products; the search panel and both caches are refreshed too.
				if (owner.products != null) {
					owner.products.clear();
					owner.products.addAll(syncedProducts);
				}
				owner.productSearch.setProducts(syncedProducts);
				api.ProductCache.setProducts(syncedProducts);
				ProductCache.addAll(syncedProducts);
				AppUtils.showSuccess("SINCRONIZACI\u00d3N", AppStrings.PRODUCTS_LABEL + " ACTUALIZADOS CORRECTAMENTE", 4);
			}
			owner.barcodeField.requestFocus();
		}

		@Override
		protected final Object doInBackground() {
			// Runs off the EDT; a null result leaves the old list in place without a success
			// message.
			syncedProducts = new Producto().listarTodos();
			return null;
		}
	}
}
