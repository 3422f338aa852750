/*
 * Shows online sales in a table with the selected sale's detail beside it, and lets staff search,
 * pay, import orders and open the store. Every server call runs in a SwingWorker; its result is
 * handled in done() on the event thread, where an interrupt restores the flag and a failure shows
 * a message. Searches go from fetchSales to a SalesFetchWorker and then to showSales. The table's
 * popup menu loads a sale by id and passes it to processSale, which takes a payment and registers
 * it. The orders button imports orders and then reloads the list with the current dates, keeping
 * the view.
 */
package vista.historial.tabla;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.DigitField;
import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import modelo.reportes.RangoReporte;
import modelo.cliente.Employee;
import modelo.ventaonline.VentaOnline;
import modelo.ventaonline.VentaOnlineApi;
import modelo.ventaonline.VentaOnlineDao;

import api.http.StoreGateway;
import api.http.StoreGatewayFactory;
import api.printing.TicketPrintService;
import api.ticket.layout.PrintSettings;

import vista.PaymentsPanel;
import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.pagos.PaymentPanel;
import vista.venta_productos.SalesParentPanel;

public final class OnlineSalesPanel extends JPanel implements ActionListener, ItemListener {

    /**
     * Used by every background worker in this class; the constructor rejects null, so workers
     * never need a null check.
     */
    final VentaOnlineDao apiClient;
    private final ReceivablesPanel salesList;
    private DigitField barcodeField;
    private GenericComboBox statusCombo;
    private IconButton searchButton, clearButton, allSalesButton, todayButton, yesterdayButton;
    private IconButton thisWeekButton, thisMonthButton, thisYearButton;
    IconButton storeButton, ordersButton;
    private JToggleButton togglePanelButton;
    private JPanel controlsPanel;
    private IconLabel salesTitleLabel, startDateLabel, endDateLabel, barcodeLabel;
    private JDateChooser startDateChooser, endDateChooser;
    final Employee session;
    /**
     * Built with an empty VentaOnline and the same salesList; cleared on every reload and replaced
     * via setSale after a payment is registered.
     */
    final SalePanel salePanel;
    private final SalesParentPanel parentPanel;
    /**
     * Written both by the selection listener's worker and by processSale; when several loads
     * overlap, it ends up holding whichever worker's done() ran last.
     */
    VentaOnline selectedSale;
    /**
     * Reloaded inside processSale just before the cash-drawer check, so edits to the local
     * properties take effect without rebuilding the panel.
     */
    private Properties config;
    private JFrame ownerFrame;

    /**
     * Creates the concrete VentaOnlineApi here so the private constructor is the single place the
     * client is assigned.
     */
    public OnlineSalesPanel(Employee session, SalesParentPanel parentPanel, JFrame frame) {
        this(session, parentPanel, frame, new VentaOnlineApi());
    }

    private OnlineSalesPanel(Employee session, SalesParentPanel parentPanel, JFrame frame,
                             VentaOnlineApi client) {
        super(new BorderLayout());
        this.apiClient = Objects.requireNonNull(client, "apiClient");
        this.ownerFrame = frame;
        this.session = session;
        this.parentPanel = parentPanel;
        this.salesList = new ReceivablesPanel();
        salesList.setBorder(new TitledEtchedBorder("LISTA DE VENTAS EN LÍNEA"));
        this.salePanel = new SalePanel(session, new VentaOnline(), parentPanel, salesList);
        salePanel.setBorder(new TitledEtchedBorder("DETALLE DE VENTA EN LÍNEA"));
        this.config = AppUtils.loadLocalProperties();
        this.barcodeLabel = new IconLabel("", "a/barcode_25x25.png");
        // setLabelFor makes Alt+C focus the barcode field, and Enter in the field runs the same
        // validated search as the search button.
        barcodeLabel.setLabelFor(this.barcodeField = new DigitField(11, 15));
        barcodeLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        barcodeField.addActionListener(e -> searchSales());
        this.statusCombo = new GenericComboBox();
        // Index 0 must stay the "all" entry, because the clear button resets the combo with
        // setSelectedIndex(0); getSelectedStatus maps the shown text back to the status constants.
        statusCombo.addItem(AppStrings.ALL_LABEL);
        statusCombo.addItem(AppStrings.PENDING_LABEL);
        statusCombo.addItem("PAGADO");
        statusCombo.addItem(AppStrings.CANCELLED_LABEL);
        this.startDateLabel = new IconLabel("FECHA INICIO : ");
        this.startDateChooser = new com.toedter.calendar.JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        // The start date defaults to today and the end date stays empty; the clear button restores
        // exactly this state.
        startDateChooser.setDate(new Date());
        this.endDateLabel = new IconLabel("FECHA FIN : ");
        this.endDateChooser = new com.toedter.calendar.JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        this.salesTitleLabel = new IconLabel("VENTAS EN LÍNEA: ", 20);
        this.searchButton = new IconButton("", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
        this.clearButton = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);
        this.allSalesButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        this.todayButton = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        this.yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        this.thisWeekButton = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        this.thisMonthButton = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        this.thisYearButton = new IconButton("ESTE AÑO", "/i/search_25x25.png", 12);
        this.storeButton = new IconButton("TIENDA", "/i/open_online_25x25.png", 12);
        this.ordersButton = new IconButton("PEDIDOS", "/i/sync_25x25.png", 12);
        this.togglePanelButton = new JToggleButton("");
        togglePanelButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        this.controlsPanel = new JPanel(new BorderLayout());
        AppUtils.setTooltip(todayButton, "Presione el botón para ver las ventas del día");
        JPanel north = new JPanel(new FlowLayout()), west = new JPanel(new FlowLayout());
        JPanel south = new JPanel(new FlowLayout());
        north.add(startDateLabel);
        north.add(startDateChooser);
        north.add(endDateLabel);
        north.add(endDateChooser);
        north.add(barcodeLabel);
        north.add(barcodeField);
        north.add(searchButton);
        north.add(clearButton);
        west.add(todayButton);
        west.add(yesterdayButton);
        west.add(thisWeekButton);
        west.add(thisMonthButton);
        west.add(thisYearButton);
        west.add(allSalesButton);
        south.add(salesTitleLabel);
        south.add(statusCombo);
        south.add(storeButton);
        south.add(ordersButton);
        south.add(togglePanelButton);
        controlsPanel.add(north, BorderLayout.NORTH);
        controlsPanel.add(west, BorderLayout.CENTER);
        controlsPanel.add(south, BorderLayout.SOUTH);
        // Controls sit on top, the list in the centre and the detail on the east side, which the
        // toggle button hides and shows.
        super.add(controlsPanel, BorderLayout.NORTH);
        super.add(salesList, BorderLayout.CENTER);
        super.add(salePanel, BorderLayout.EAST);
        // One listener serves all buttons; actionPerformed tells them apart by comparing the event
        // source by identity.
        this.searchButton.addActionListener(this);
        this.clearButton.addActionListener(this);
        this.allSalesButton.addActionListener(this);
        this.todayButton.addActionListener(this);
        this.yesterdayButton.addActionListener(this);
        this.thisWeekButton.addActionListener(this);
        this.thisMonthButton.addActionListener(this);
        this.thisYearButton.addActionListener(this);
        this.storeButton.addActionListener(this);
        this.ordersButton.addActionListener(this);
        this.togglePanelButton.addItemListener(this);
        JPopupMenu menu = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem menuItem = new JMenuItem(AppStrings.ADD_LABEL + " PAGO",
                AppUtils.loadIcon("pagos2_25x25.png"));
        // Reads the row id on the event thread before the worker starts, so a later change of
        // selection cannot alter which sale is fetched; processSale then runs in done() with that
        // id.
        menuItem.addActionListener(e -> {
            if (salesList.getSelectedRow() < 0) {
                AppUtils.showMessage("VENTAS EN LÍNEA", "VENTA EN LÍNEA NO SELECCIONADA", 3);
                return;
            }
            int selectedId = salesList.getSelectedId();
            new SwingWorker<VentaOnline, Void>() {
                @Override
                protected VentaOnline doInBackground() {
                    return apiClient.findById(selectedId);
                }

                @Override
                protected void done() {
                    try {
                        processSale(selectedId, get());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        AppUtils.showMessage("VENTAS EN LÍNEA", "LA CONSULTA FUE INTERRUMPIDA. INTENTE DE NUEVO", 5);
                    } catch (ExecutionException ex) {
                        showFetchError("VENTAS EN LÍNEA", ex, "NO FUE POSIBLE CARGAR LA VENTA SELECCIONADA");
                    }
                }
            }.execute();
        });
        JMenuItem paymentsItem = new JMenuItem("DETALLE DE PAGOS",
                AppUtils.loadIcon("detalle_pagos_25x25.png"));
        // Uses the same id capture as the payment item; a null or empty result shows a "no
        // payments" message instead of opening an empty dialog.
        paymentsItem.addActionListener(e -> {
            if (salesList.getSelectedRow() < 0) {
                AppUtils.showMessage("DETALLE DE PAGOS", "VENTA EN LÍNEA NO SELECCIONADA", 3);
                return;
            }
            int selectedId = salesList.getSelectedId();
            new SwingWorker<ArrayList<String[]>, Void>() {
                @Override
                protected ArrayList<String[]> doInBackground() {
                    return apiClient.fetchPayments(selectedId);
                }

                @Override
                protected void done() {
                    try {
                        ArrayList<String[]> dat = get();
                        if (dat == null || dat.isEmpty()) {
                            AppUtils.showMessage("DETALLE DE PAGOS", "NO HAY PAGOS REGISTRADOS", 3);
                            return;
                        }
                        showPaymentDetails(dat);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        AppUtils.showMessage("DETALLE DE PAGOS", "LA CONSULTA FUE INTERRUMPIDA. INTENTE DE NUEVO", 5);
                    } catch (ExecutionException ex) {
                        showFetchError("DETALLE DE PAGOS", ex,
                                "NO FUE POSIBLE CONSULTAR LOS PAGOS");
                    }
                }
            }.execute();
        });
        JMenuItem commentItem = new JMenuItem("VER COMENTARIO",
                AppUtils.loadIcon("comment_25x25.png"));
        // Takes the comment from the sale already held by the list row, without a server call; an
        // empty comment gives a message rather than a blank dialog.
        commentItem.addActionListener(e -> {
            if (salesList.hasSelection()) {
                String comment = salesList.getSelectedSale().getComentario();
                if (comment.isEmpty()) {
                    AppUtils.showMessage("COMENTARIO", "SIN COMENTARIOS", 3);
                    return;
                }
                JOptionPane.showMessageDialog(OnlineSalesPanel.this, comment);
            } else {
                AppUtils.showMessage("COMENTARIO", "VENTA EN LÍNEA NO SELECCIONADA",
                        3);
            }
        });
        menuItem.setFont(font);
        paymentsItem.setFont(font);
        commentItem.setFont(font);
        menu.add(menuItem);
        menu.add(paymentsItem);
        menu.add(commentItem);
        salesList.table.setComponentPopupMenu(menu);
        // Reads the system clipboard as plain text; only text that AppUtils.isValidCode accepts
        // replaces the field, anything else leaves it unchanged, and read failures show a message.
        JPopupMenu pasteMenu = new JPopupMenu();
        Font pasteFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem pasteItem = new JMenuItem("PEGAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("paste_25x25.png"));
        pasteItem.addActionListener(e -> {
            Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contentTypes = clipBoard.getContents(this);
            String data;
            if (contentTypes != null) {
                try {
                    if (AppUtils.isValidCode(data = (String) contentTypes.getTransferData(DataFlavor.stringFlavor))) {
                        barcodeField.setText(data);
                    }
                } catch (UnsupportedFlavorException | IOException ex) {
                    AppUtils.showMessage("CÓDIGO DE BARRAS", "NO SE PUDO PEGAR EL CÓDIGO", 3);
                }
            }
        });
        pasteItem.setFont(pasteFont);
        pasteMenu.add(pasteItem);
        barcodeField.setComponentPopupMenu(pasteMenu);
        // Skipping adjusting events means one click starts one fetch; the result only updates
        // selectedSale, and a failed fetch is dropped without any message.
        salesList.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && salesList.hasSelection()) {
                int selectedId = salesList.getSelectedId();
                new SwingWorker<VentaOnline, Void>() {
                    @Override
                    protected VentaOnline doInBackground() {
                        return apiClient.findById(selectedId);
                    }

                    @Override
                    protected void done() {
                        try {
                            selectedSale = get();
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException ignored) {
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Compares the trimmed text ignoring case, so a label with extra spaces or other casing still
     * maps to its status constant; a null selection or unmatched text returns ALL_LABEL.
     */
    private String getSelectedStatus() {
        Object status = statusCombo.getSelectedItem();
        if (status == null) return AppStrings.ALL_LABEL;
        String selected = status.toString().trim();
        if (selected.equalsIgnoreCase(AppStrings.PENDING_LABEL)) return AppStrings.PENDING_LABEL;
        if (selected.equalsIgnoreCase(AppStrings.PAID_LABEL)) return AppStrings.PAID_LABEL;
        if (selected.equalsIgnoreCase(AppStrings.CANCELLED_LABEL)) return AppStrings.CANCELLED_LABEL;
        return AppStrings.ALL_LABEL;
    }

    /**
     * RangoReporte.validar returns null for a valid range; any other value is the message shown as
     * an alert, and no fetch is started.
     */
    private void searchSales() {
        Date from = startDateChooser.getDate(), to = endDateChooser.getDate();
        String message = RangoReporte.validar(from, to);
        if (message != null) {
            AppUtils.showAlert("VENTAS EN LÍNEA", message, 4);
            return;
        }
        fetchSales(from, to, true);
    }

    /**
     * Quick-range buttons skip range validation because their dates are built in code; the clicked
     * button is highlighted as feedback.
     */
    private void searchFromButton(JButton button, Date from, Date to) {
        AppUtils.highlightButton(button, 3);
        fetchSales(from, to, true);
    }

    /**
     * Status and barcode are read when the search starts, so each query uses the filters visible
     * at that moment; resetView is true for user searches and false for the refresh after an order
     * import.
     */
    private void fetchSales(Date from, Date to, boolean resetView) {
        String status = getSelectedStatus(),
                codigo = AppUtils.normalizeCode(barcodeField.getText(), '0');
        new SalesFetchWorker(ownerFrame, from, to, status, codigo, resetView).execute();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == searchButton) {
            searchSales();
        } else if (source == clearButton) {
            // Restores the initial field state and empties the list and the detail panel without
            // querying the server.
            barcodeField.setText("");
            startDateChooser.setDate(new Date());
            endDateChooser.setDate(null);
            salesList.resetView(true);
            salePanel.clearSale();
            statusCombo.setSelectedIndex(0);
        } else if (source == allSalesButton) {
            // Passes null for both dates; the today and yesterday buttons pass only a start date,
            // while the week button passes now minus 7 days as start and now as end.
            searchFromButton(allSalesButton, null, null);
        } else if (source == todayButton) {
            searchFromButton(todayButton, new Date(), null);
        } else if (source == yesterdayButton) {
            searchFromButton(yesterdayButton, AppUtils.addDays(new Date(), -1), null);
        } else if (source == thisWeekButton) {
            searchFromButton(thisWeekButton, AppUtils.addDays(new Date(), -7), new Date());
        } else if (source == thisMonthButton) {
            searchFromButton(thisMonthButton, AppUtils.firstDayOfMonth(), new Date());
        } else if (source == thisYearButton) {
            searchFromButton(thisYearButton, AppUtils.firstDayOfYear(), new Date());
        } else if (source == storeButton) {
            // A stored STORE_URL is opened directly unless it is empty or looks like an API path
            // (ending in /api or /api/v1, or containing /api/v1/); otherwise a worker asks the
            // gateway, with the button disabled to block repeat clicks until done() re-enables it.
            Properties p = AppUtils.loadServerProperties();
            String storeUrl = p == null ? "" : p.getProperty("STORE_URL", "").trim(), url = storeUrl;
            if (url == null || url.isEmpty() || url.endsWith("/api/v1") || url.endsWith("/api")
                    || url.contains("/api/v1/")) {
                storeButton.setEnabled(false);
                new SwingWorker<String, Void>() {
                    @Override
                    protected String doInBackground() {
                        return fetchStoreUrl();
                    }

                    @Override
                    protected void done() {
                        storeButton.setEnabled(true);
                        try {
                            openStoreUrl(get());
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            AppUtils.showMessage("TIENDA ONLINE", "LA CONSULTA FUE INTERRUMPIDA. INTENTE DE NUEVO", 5);
                        } catch (ExecutionException ex) {
                            AppUtils.showMessage("TIENDA ONLINE", "NO FUE POSIBLE CONSULTAR LA TIENDA", 6);
                        }
                    }
                }.execute();
            } else {
                AppUtils.openUrl(storeUrl);
            }
        } else if (source == ordersButton) {
            // The button is disabled and relabelled during the import and restored in done()
            // before any result or error is shown, whatever the outcome.
            ordersButton.setEnabled(false);
            ordersButton.setText("CONSULTANDO...");
            new SwingWorker<Map<String, Object>, Void>() {
                @Override
                protected Map<String, Object> doInBackground() {
                    return apiClient.importOrders(getCurrentStoreId());
                }

                @Override
                protected void done() {
                    ordersButton.setEnabled(true);
                    ordersButton.setText("PEDIDOS");
                    try {
                        showOrderImportResult(get());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        AppUtils.showMessage("PEDIDOS", "LA CONSULTA FUE INTERRUMPIDA", 5);
                    } catch (ExecutionException ex) {
                        showFetchError("PEDIDOS", ex, "NO FUE POSIBLE CONSULTAR LOS PEDIDOS");
                    }
                }
            }.execute();
        }
        // Focus goes back to the barcode field after every action, so scanner input always lands
        // there.
        barcodeField.requestFocus();
    }

    /**
     * Prefers the URL from the gateway; if that is blank it falls back to the URL property when it
     * is non-empty and has no "/api" in it; otherwise it tells the user no public URL was found.
     */
    private static void openStoreUrl(String storeUrl) {
        if (storeUrl != null && !storeUrl.isEmpty()) {
            AppUtils.openUrl(storeUrl);
            return;
        }
        Properties p = AppUtils.loadServerProperties();
        String fallback = p == null ? "" : p.getProperty("URL", "").trim();
        if (!fallback.isEmpty() && !fallback.contains("/api")) {
            AppUtils.openUrl(fallback);
            return;
        }

        AppUtils.showMessage("TIENDA ONLINE", "NO SE PUDO OBTENER LA URL PÚBLICA DE LA TIENDA",
                4);
    }

    /**
     * This value is the store id sent with importOrders; processSale reads AppSetting.getCajaCount
     * directly for registerPayment.
     */
    static int getCurrentStoreId() {
        return AppSetting.getCajaCount();
    }

    /**
     * Holds the query parameters captured when the search starts; its modal progress dialog
     * ignores the close button and is removed only by dispose in done().
     */
    private final class SalesFetchWorker extends SwingWorker<ArrayList<VentaOnline>, Void> {

        private final LoadingPanel contentPanel = new LoadingPanel();
        private final JDialog progressDialog;
        private final Date startDate;
        private final Date endDate;
        private final String statusFilter;
        private final String searchTerm;
        private final boolean clearBeforeLoad;

        private SalesFetchWorker(Frame frame, Date startDate, Date endDate,
                                 String statusFilter, String searchTerm, boolean clearBeforeLoad) {
            this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.progressDialog = new JDialog(frame, "DETALLE DE VENTAS ...", true);
            progressDialog.add(contentPanel);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(frame);
            progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.startDate = startDate;
            this.endDate = endDate;
            this.statusFilter = statusFilter;
            this.searchTerm = searchTerm;
            this.clearBeforeLoad = clearBeforeLoad;
            // setVisible on a modal dialog blocks, so showing is deferred with invokeLater and the
            // state is checked again. If the worker has already finished and done() has run, the
            // state is no longer STARTED and the dialog is never opened after its dispose.
            addPropertyChangeListener(evt -> {
                if ("state".equals(evt.getPropertyName()) && getState() == StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == StateValue.STARTED) {
                            progressDialog.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected ArrayList<VentaOnline> doInBackground() {
            return apiClient.findSales(statusFilter, startDate, endDate, searchTerm);
        }

        @Override
        protected void done() {
            // Disposing first ends the modal loop and removes the dialog before the list is filled
            // or an error message appears.
            progressDialog.dispose();
            try {
                showSales(get(), startDate, endDate, clearBeforeLoad);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                AppUtils.showMessage("VENTAS EN LÍNEA", "LA CONSULTA FUE INTERRUMPIDA", 5);
            } catch (ExecutionException ex) {
                showFetchError("VENTAS EN LÍNEA", ex, "NO FUE POSIBLE CONSULTAR LAS VENTAS");
            }
        }
    }

    /**
     * A non-empty "error" value wins over the count. Zero imported gives a notice with no reload;
     * otherwise 1 gives "1 PEDIDO NUEVO" and 3 gives "3 PEDIDOS NUEVOS", followed by a reload with
     * the chooser dates that keeps the current view.
     */
    private void showOrderImportResult(Map<String, Object> response) {
        String error = VentaOnlineApi.getString(response, "error");
        int imported = VentaOnlineApi.getInt(response, "importados");
        if (!error.isEmpty()) {
            AppUtils.showMessage("PEDIDOS", error, 7);
            return;
        }
        if (imported == 0) {
            AppUtils.showNotification("CONSULTA FINALIZADA", "NO HAY PEDIDOS NUEVOS",
                    4);
            return;
        }
        AppUtils.showNotification("PEDIDOS IMPORTADOS", imported + (imported == 1 ? " PEDIDO NUEVO" : " PEDIDOS NUEVOS"),
                5);
        fetchSales(startDateChooser.getDate(), endDateChooser.getDate(), false);
        if (parentPanel != null) {
            parentPanel.repaint();
        }
    }

    /**
     * Runs on a worker thread; a non-blank URL is trimmed and saved as STORE_URL so the next click
     * takes the direct path, and a null or blank one returns "" so openStoreUrl falls back.
     */
    static String fetchStoreUrl() {
        StoreGateway gateway = StoreGatewayFactory.current();
        String url = gateway.getStoreUrl();
        if (url != null && !url.trim().isEmpty()) {
            String normalized = url.trim();
            AppUtils.saveStoreSetting("STORE_URL", normalized);
            return normalized;
        }
        return "";
    }

    /**
     * A modal dialog of fixed size 645x320 that blocks until closed; the window icon is set only
     * when the image loads.
     */
    private void showPaymentDetails(ArrayList<String[]> dat) {
        JDialog dialog = new JDialog(ownerFrame, "Detalle de pagos By ExampleDev", true);
        dialog.setSize(645, 320);
        dialog.setLocationRelativeTo(ownerFrame);
        PaymentsPanel paymentsTable = new PaymentsPanel();
        paymentsTable.setRows(dat);
        dialog.add(paymentsTable);
        ImageIcon icon = AppUtils.loadIcon("info.png");
        if (icon != null) {
            dialog.setIconImage(icon.getImage());
        }
        dialog.setVisible(true);
    }

    /**
     * Prefers the trimmed message of the exception thrown in doInBackground and uses the caller's
     * fallback text when that message is null or blank.
     */
    private static void showFetchError(String title, ExecutionException exception, String fallback) {
        String message = getErrorMessage(exception);
        AppUtils.showMessage(title, message.isEmpty() ? fallback : message, 6);
    }

    /**
     * ExecutionException wraps the real failure as its cause; if there is no cause, the
     * exception's own message is used.
     */
    private static String getErrorMessage(Throwable throwable) {
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        String message = cause.getMessage();
        return message == null ? "" : message.trim();
    }

    /**
     * Stops with a "not found" message for a null sale or an id of 0 or less, and returns quietly
     * for any sale that is not pending. When character drawerFlagIndex of the CONFIG property is
     * '1', the cash drawer opens before the payment dialog appears.
     */
    final void processSale(int saleId, VentaOnline sale) {
        if (sale == null || sale.getId() <= 0) {
            AppUtils.showMessage("VENTAS EN LÍNEA", "NO SE ENCONTRÓ LA VENTA SELECCIONADA",
                    4);
            return;
        }
        selectedSale = sale;
        if (!AppStrings.PENDING_LABEL.equals(sale.getEstado())) {
            return;
        }
        config = AppUtils.loadLocalProperties();
        if (config != null) {
            String config_ = config.getProperty("CONFIG");
            int index = CashDrawerDialog.drawerFlagIndex;
            if (config_ != null && config_.length() > index
                    && config_.charAt(index) == '1') {
                AppUtils.openCashDrawer(config.getProperty("PRINTER"),
                        config.getProperty("CODE"));
            }
        }
        // The payment panel starts from the sale's pending amount, as fetched from the server.
        final PaymentPanel paymentPanel = new PaymentPanel(sale.getPendiente(), "");
        // Sin diálogo confirmado no se registra ningún pago
        int result = JOptionPane.CLOSED_OPTION;
        // This status check uses the sale held by the list's selected row, not the freshly fetched
        // one; when no row is selected, nothing more happens.
        VentaOnline selectedSale = salesList.getSelectedSale();
        if (selectedSale != null) {
            if (!selectedSale.getEstado().equals("PAGADO") && !selectedSale.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
                ImageIcon icon = AppUtils.loadIcon("sell.png");
                boolean processing = true;
                // Cancel or closing ends the loop; OK shows the dialog again for as long as
                // validatePayment returns true.
                while (processing) {
                    result = JOptionPane.showOptionDialog(OnlineSalesPanel.this, paymentPanel,
                            "Procesar Pago by ExampleDev", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE, icon, OptionDialog.getOptions(),
                            null);

                    if (result != JOptionPane.OK_OPTION) {
                        processing = false;
                    } else {
                        processing = paymentPanel.validatePayment();
                    }
                }
            }
            
            // A payment is registered only after OK with an applied amount above zero. Every value
            // is copied into a final on the event thread first, so the worker never reads Swing
            // components.
            if (result == JOptionPane.OK_OPTION && paymentPanel.getAmountApplied() > 0) {
                final PaymentPanel pay = paymentPanel;
                final int id = saleId;
                final float amountApplied = pay.getAmountApplied();
                final String paymentMethod = pay.selectedMethod();
                final String saleComment = pay.getComment();
                final boolean printTicket = pay.isTicketRequested();
                final float receivedAmount = pay.getPaidAmount();
                final boolean paymentComplete = pay.isPaymentComplete();
                final String ticketServices = pay.selectedMethod();
                // The list's stored date range travels with the payment request to
                // registerPayment.
                final Date selectedStartDate = salesList.getFromDate();
                final Date selectedEndDate = salesList.getToDate();
                final int storeId = AppSetting.getCajaCount();
                final int userId = session.getId();
                new SwingWorker<VentaOnline, Void>() {
                    @Override
                    protected VentaOnline doInBackground() {
                        return apiClient.registerPayment(id, userId, storeId, amountApplied,
                                paymentMethod, saleComment, printTicket, receivedAmount,
                                paymentComplete, ticketServices, selectedStartDate, selectedEndDate);
                    }

                    @Override
                    protected void done() {
                        try {
                            VentaOnline paidSale = get();
                            // A pending amount of 0 or less counts as fully paid; only then are
                            // the thank-you message and the requested ticket shown, while the
                            // detail panel always shows the returned sale.
                            Float pending = paidSale.getPendiente();
                            if (pending <= 0) {
                                JOptionPane.showMessageDialog(OnlineSalesPanel.this,
                                        "Pago procesado correctamente. Gracias por su compra.",
                                        "TIENDA EJEMPLO",
                                        JOptionPane.INFORMATION_MESSAGE,
                                        null);
                            }
                            salePanel.setSale(paidSale);
                            if (pay.isTicketRequested()
                                    && pending <= 0) {
                                sendPaymentRequest(paidSale, 0f, 0f, false, ""); // the delivery ticket takes its printer from the delivery settings
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            AppUtils.showMessage("VENTAS EN LÍNEA", "EL PAGO FUE INTERRUMPIDO. INTENTE DE NUEVO", 5);
                        } catch (ExecutionException ex) {
                            showFetchError("VENTAS EN LÍNEA", ex, "NO FUE POSIBLE REGISTRAR EL PAGO");
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Builds PrintSettings from the margins, cut flag and printer name, and passes the sale's
     * detail lines to the shared ticket service.
     */
    final void sendPaymentRequest(VentaOnline sale, float marginLeft, float marginTop,
                                  boolean cutPaper, String printerName) {
        PrintSettings settings = new PrintSettings(marginLeft, marginTop, cutPaper, printerName);
        TicketPrintService.getInstance().printOrder(session, sale, settings, sale.getDetalles(), "");
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Selected means hidden: the detail panel is hidden and the icon changes to "show";
        // deselecting reverses both, and focus returns to the barcode field.
        if (e.getSource() == togglePanelButton) {
            if (togglePanelButton.isSelected()) {
                togglePanelButton.setIcon(AppUtils.loadIcon("show_25x25.png"));
                salePanel.setVisible(false);
            } else {
                togglePanelButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                salePanel.setVisible(true);
            }
            barcodeField.requestFocus();
        }
    }

    /**
     * The detail panel is cleared on every load, so no previous sale stays visible next to new
     * results; a "no sales" message appears when the table ends up with zero rows.
     */
    private void showSales(ArrayList<VentaOnline> sales, Date startDate, Date endDate, boolean resetView) {
        salesList.resetView(resetView);
        salePanel.clearSale();
        salesList.setData(sales, startDate, endDate);
        if (salesList.table.getRowCount() == 0) {
            AppUtils.showMessage("VENTAS EN LÍNEA REALIZADAS",
                    "NO SE HAN ENCONTRADO VENTAS ONLINE",
                    4);
        }
    }
}
