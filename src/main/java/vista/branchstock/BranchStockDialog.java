/*
 * Shows a modal window that asks BranchProductService for the product's barcode across branches in
 * the background, fills a read-only table with one colored row per result plus a summary line, and
 * logs each query to BranchQueryHistory. Selecting a remote branch enables a request for a
 * quantity, which SaveRequestWorker saves; trackRequest then polls the shipment state through
 * ShipmentStatusWorker every five seconds. Both workers write back into the package-private fields
 * busy, lastRequestKey, requestId, polling, pendingRequestId, shipmentStatusLabel and pollTimer.
 * The loading and busy flags disable the request button and popup item, so no request can start
 * while a query or save is running.
 */
package vista.branchstock;

import api.AppStrings;
import api.AppUtils;
import api.BranchProductService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.ProductImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.UUID;

import javalin.client.CatalogoClient;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import modelo.cliente.Sesion;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.sucursal.BranchQueryHistory;
import modelo.sucursal.Sucursal;

/**
 * Ventana que muestra las existencias del producto en las otras sucursales.
 */
public final class BranchStockDialog extends JDialog implements ActionListener {

    private final Producto product;
    /**
     * Trimmed barcode, or empty when the product or its barcode is null; an empty value stops
     * loadBranches before any query runs.
     */
    private final String barcode;
    /**
     * Falls back to "Producto" when there is no description; used in the header, the request
     * prompt, the placeholder product and the history log.
     */
    private final String productName;
    /**
     * Channel recorded with each history entry; null or blank becomes "VENTAS".
     */
    private final String channel;

    private ProductImagePanel productImage;
    private JTable branchTable;
    private DefaultTableModel tableModel;
    private JProgressBar progressBar;
    private IconLabel statusLabel;
    private IconButton refreshButton;
    private IconButton cancelButton;
    private IconButton requestButton;
    /**
     * True while SaveRequestWorker runs; requestStock sets it and the worker's done clears it, so
     * a second save is refused and requesting stays disabled meanwhile.
     */
    boolean busy;
    /**
     * True while a branch query runs; it stops overlapping queries in loadBranches and disables
     * requesting.
     */
    private boolean loading;
    /**
     * Key of the last request attempt; while a new attempt builds the same key and requestId is
     * still set, that requestId is reused. SaveRequestWorker clears both after a successful save.
     */
    String lastRequestKey;
    String requestId;
    /**
     * Unit and per-unit factor shown in the quantity prompt and sent with the request; they stay
     * PIEZA and 1 unless a valid presentation was given.
     */
    String unit = "PIEZA";
    float unitFactor = 1f;
    /**
     * Second status line holding the tracked request's shipment state, written by trackRequest and
     * ShipmentStatusWorker.
     */
    JLabel shipmentStatusLabel;
    /**
     * Repeating timer created by trackRequest; it is stopped when another request is tracked, when
     * the shipment reports synced, or on dispose.
     */
    Timer pollTimer;
    /**
     * True while a ShipmentStatusWorker is in flight, so timer ticks never stack queries.
     */
    boolean polling;
    /**
     * Id of the request being tracked; ShipmentStatusWorker drops any result whose id differs from
     * it.
     */
    int pendingRequestId;

    /**
     * Results of the last query in table row order; null while loading or after a failed load, in
     * which case getSelectedBranch returns null.
     */
    private List<BranchProductService.BranchStockResult> branches;

    /**
     * Builds the header, image, table and button rows and starts the first query last, so the
     * window opens already loading.
     */
    public BranchStockDialog(Window owner, Producto product, String channel) {
        super(owner, "Existencias en Sucursales - " + (product != null ? product.getDescripcion() : ""), Dialog.ModalityType.APPLICATION_MODAL);
        this.product = product;
        this.barcode = (product != null && product.getCodigoBarras() != null) ? product.getCodigoBarras().trim() : "";
        this.productName = (product != null && product.getDescripcion() != null) ? product.getDescripcion() : "Producto";
        this.channel = (channel != null && !channel.trim().isEmpty()) ? channel : "VENTAS";

        setLayout(new BorderLayout(8, 8));

        // ── ENCABEZADO CON NOMBRE DEL PRODUCTO ─────────────────────────
        JPanel headerPanel = new JPanel(new BorderLayout(6, 6));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));
        // The empty check only matters when the description is an empty string, since null already
        // became "Producto".
        JLabel lblProduct = new JLabel("🏬 " + (productName.isEmpty() ? "Producto" : productName));
        lblProduct.setFont(new Font("Segoe UI", Font.BOLD, 15));
        lblProduct.setForeground(new Color(30, 41, 59));
        JLabel lblBarcode = new JLabel("Código: " + barcode);
        lblBarcode.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblBarcode.setForeground(new Color(100, 116, 139));
        headerPanel.add(lblProduct, BorderLayout.NORTH);
        headerPanel.add(lblBarcode, BorderLayout.CENTER);

        // ── BARRA DE PROGRESO INDETERMINADA ────────────────────────────
        progressBar = new JProgressBar();
        // Hidden by default; loadBranches shows it while a query runs.
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(100, 4));
        progressBar.setVisible(false);
        headerPanel.add(progressBar, BorderLayout.SOUTH);

        add(headerPanel, BorderLayout.NORTH);

        // ── PANEL IZQUIERDO CON IMAGEN DEL PRODUCTO ────────────────────
        productImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        productImage.loadImage(this.product, 150, "");
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 6));
        leftPanel.add(productImage, BorderLayout.CENTER);
        add(leftPanel, BorderLayout.WEST);

        // ── TABLA DE SUCURSALES ───────────────────────────────────────────
        String[] columns = { "SUCURSAL", "ESTADO", "EXISTENCIA", "PRECIO VENTA", "LATENCIA" };
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Tabla de solo lectura
            }
        };
        branchTable = new JTable(tableModel);
        branchTable.setRowHeight(28);
        branchTable.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        branchTable.getTableHeader().setPreferredSize(new Dimension(0, 32));
        branchTable.setShowGrid(true);

        // Renderizador para colorear celdas según disponibilidad
        branchTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel comp = (JLabel) super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                comp.setFont(new Font("Segoe UI", Font.PLAIN, 12));
                comp.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

                String text = value != null ? value.toString() : "";

                if (column == 0) { // Sucursal
                    comp.setHorizontalAlignment(SwingConstants.LEFT);
                    // Matches the " (LOCAL)" suffix that loadBranches appends to the local branch
                    // name.
                    if (text.contains("(LOCAL)")) {
                        comp.setFont(new Font("Segoe UI", Font.BOLD, 12));
                    }
                } else if (column == 1) { // Estado
                    comp.setHorizontalAlignment(SwingConstants.CENTER);
                    // Selected rows keep the table's selection colors.
                    if (!isSelected) {
                        // Green for online, orange for reachable but unregistered, red for
                        // anything else, which covers the offline label.
                        if (text.contains("EN LÍNEA")) {
                            comp.setForeground(new Color(22, 101, 52));
                            comp.setBackground(new Color(220, 252, 231));
                        } else if (text.contains("NO DISPONIBLE")) {
                            comp.setForeground(new Color(154, 52, 18));
                            comp.setBackground(new Color(255, 237, 213));
                        } else {
                            comp.setForeground(new Color(153, 27, 27));
                            comp.setBackground(new Color(254, 226, 226));
                        }
                    }
                } else if (column == 2) { // Existencia
                    comp.setHorizontalAlignment(SwingConstants.RIGHT);
                    comp.setFont(new Font("Segoe UI", Font.BOLD, 13));
                    if (!isSelected) {
                        try {
                            // Commas are stripped as thousands separators: "1,250" gives 1250 and
                            // turns green, "0" turns red, and "N/D" or "—" fail to parse and keep
                            // the default color.
                            float stock = Float.parseFloat(text.replace(",", ""));
                            if (stock > 0) {
                                comp.setForeground(new Color(22, 101, 52));
                            } else {
                                comp.setForeground(new Color(185, 28, 28));
                            }
                        } catch (Exception ex) {
                            // N/D o texto no numérico
                        }
                    }
                } else if (column == 3) { // Precio
                    comp.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (column == 4) { // Latencia
                    comp.setHorizontalAlignment(SwingConstants.CENTER);
                    comp.setForeground(new Color(100, 116, 139));
                }

                return comp;
            }
        });

        // Named reference to the dialog, used inside the anonymous mouse listener and the lambdas.
        BranchStockDialog self = this;

        JPopupMenu branchMenu = new JPopupMenu();
        final JMenuItem requestItem = new JMenuItem("SOLICITAR");
        // The popup item shares requestStock with the button; its enabled state is recomputed each
        // time the popup opens.
        requestItem.addActionListener(e -> self.requestStock());
        branchMenu.add(requestItem);
        // The popup trigger is checked on both press and release because platforms differ on which
        // event carries it.
        branchTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopupIfTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupIfTrigger(e);
            }

            private void showPopupIfTrigger(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int row = branchTable.rowAtPoint(e.getPoint());
                if (row < 0) {
                    return;
                }
                // Selects the clicked row first, so getSelectedBranch reads the row under the
                // cursor.
                branchTable.setRowSelectionInterval(row, row);
                BranchProductService.BranchStockResult selected = self.getSelectedBranch();
                Sucursal localBranch = new Sucursal().findLocal();
                // Unlike refreshRequestButton, a missing local branch leaves the item enabled;
                // requestStock then shows the configuration error.
                boolean localSelected = selected != null && selected.getBranch() != null
                        && localBranch != null
                        && selected.getBranch().getId() == localBranch.getId();
                requestItem.setEnabled(!loading && !busy && selected != null && selected.getBranch() != null
                        && !localSelected && !selected.getBranch().isLocal());
                branchMenu.show(branchTable, e.getX(), e.getY());
            }
        });

        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 12));
        rightPanel.add(new JScrollPane(branchTable), BorderLayout.CENTER);
        add(rightPanel, BorderLayout.CENTER);

        // ── PANEL INFERIOR: BOTONES + ESTADO ──────────────────────────────
        JPanel southPanel = new JPanel(new BorderLayout(10, 6));
        southPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 10, 12));

        statusLabel = new IconLabel("Consultando otras sucursales…", 13);
        statusLabel.setForeground(new Color(30, 41, 59));
        statusLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        refreshButton = new IconButton("ACTUALIZAR", "/i/sync_25x25.png", KeyEvent.VK_R, 12);
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);
        refreshButton.addActionListener(this);
        cancelButton.addActionListener(this);

        requestButton = new IconButton("SOLICITAR", "/i/stock_in_25x25.png", 12);
        // Disabled until refreshRequestButton finds a selected remote branch.
        requestButton.setEnabled(false);
        requestButton.setToolTipText("Seleccione otra sucursal para solicitar productos");
        requestButton.addActionListener(e -> self.requestStock());
        // Re-evaluates the button only after a selection change has settled.
        branchTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                self.refreshRequestButton();
            }
        });
        buttonPanel.add(requestButton);
        buttonPanel.add(refreshButton);

        buttonPanel.add(cancelButton);

        // Two stacked rows: the query summary on top and the shipment tracking line below.
        JPanel statusRow = new JPanel(new GridLayout(0, 1));
        statusRow.add(statusLabel);
        shipmentStatusLabel = new JLabel("");
        statusRow.add(shipmentStatusLabel);

        southPanel.add(statusRow, BorderLayout.WEST);
        southPanel.add(buttonPanel, BorderLayout.EAST);
        add(southPanel, BorderLayout.SOUTH);

        // loadBranches is called last, after every component it touches exists.
        setSize(800, 420);
        setLocationRelativeTo(owner);
        toFront();
        loadBranches();
    }

    /**
     * The presentation applies only when its type is non-blank and its quantity is finite and
     * positive; for example, type CAJA with quantity 12 sets unit CAJA and factor 12, and
     * otherwise PIEZA and 1 remain. The base constructor has already started the query, which does
     * not read these fields.
     */
    public BranchStockDialog(Window owner, Producto product, String channel, ProductoPresentacion presentation) {
        this(owner, product, channel);
        if (presentation != null && presentation.getTipo() != null && !presentation.getTipo().isBlank()
                && Float.isFinite(presentation.getCantidad()) && presentation.getCantidad() > 0) {
            unit = presentation.getTipo();
            unitFactor = presentation.getCantidad();
        }
    }

    /**
     * Converts the selected view row to the model row, which matches the index in branches because
     * loadBranches adds one row per result in list order; returns null with no selection, no
     * results or an out-of-range row.
     */
    private BranchProductService.BranchStockResult getSelectedBranch() {
        int row = branchTable.getSelectedRow();
        if (row < 0 || branches == null) {
            return null;
        }
        int modelRow = branchTable.convertRowIndexToModel(row);
        return modelRow < branches.size() ? branches.get(modelRow) : null;
    }

    /**
     * Enables the button only when no query or save is running, a local branch with a positive id
     * exists, and the selected branch is remote with a different id.
     */
    final void refreshRequestButton() {
        BranchProductService.BranchStockResult selected = getSelectedBranch();
        Sucursal localBranch = new Sucursal().findLocal();
        boolean canRequest = localBranch != null && localBranch.getId() > 0 && selected != null
                && selected.getBranch() != null && !selected.getBranch().isLocal()
                && selected.getBranch().getId() != localBranch.getId();
        requestButton.setEnabled(!loading && !busy && canRequest);
        // canRequest being true guarantees selected is non-null here; the tooltip then says an
        // unreachable branch's request is stored and sent later.
        requestButton.setToolTipText(
                canRequest && !selected.isReachable()
                        ? "Sin conexión: la solicitud se guardará y se enviará cuando sea posible"
                        : "Seleccione otra sucursal para solicitar productos");
    }

    /**
     * Checks the selection, the local branch and the quantity in order, then hands the save to
     * SaveRequestWorker; each failed check shows an error and returns without changing state.
     */
    private void requestStock() {
        if (busy) {
            return;
        }
        BranchProductService.BranchStockResult selected = getSelectedBranch();
        if (selected == null || selected.getBranch() == null) {
            AppUtils.showError("SOLICITUD", "SELECCIONE UNA SUCURSAL", 4);
            return;
        }
        Sucursal localBranch = new Sucursal().findLocal();
        if (localBranch == null || localBranch.getId() <= 0) {
            AppUtils.showError("SOLICITUD", "CONFIGURE SUCURSAL LOCAL", 4);
            return;
        }
        if (selected.getBranch().getId() == localBranch.getId()) {
            AppUtils.showError("SOLICITUD", "NO PUEDE SOLICITAR PRODUCTOS A LA MISMA SUCURSAL", 4);
            return;
        }

        // Returns null on cancel, which ends the request silently.
        String value = (String) OptionDialog.showInputDialog(this,
                "Cantidad a solicitar de " + productName + " (" + unit + ", " + unitFactor + " unidades):",
                "SOLICITAR A " + selected.getBranch().getDescripcion(), JOptionPane.QUESTION_MESSAGE, null, null, "1");
        if (value == null) {
            return;
        }
        float quantity;
        try {
            // Accepts a comma as decimal separator, so "2,5" becomes 2.5; NaN, infinities, zero
            // and negatives are rejected next.
            quantity = Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            AppUtils.showError("SOLICITUD", "INGRESE UNA CANTIDAD VÁLIDA", 4);
            return;
        }
        if (!Float.isFinite(quantity) || quantity <= 0) {
            AppUtils.showError("SOLICITUD", "LA CANTIDAD DEBE SER MAYOR A CERO", 4);
            return;
        }

        // With no product, a placeholder carrying only the barcode and name is sent.
        Producto target = product;
        if (target == null) {
            target = new Producto();
            target.setCodigoBarras(barcode);
            target.setDescripcion(productName);
        }
        // Example: branch 3, local 1, product id 42, barcode 750 and quantity 2.0 in PIEZA with
        // factor 1 give "3:1:42:750:2.0"; in CAJA with factor 12 the key ends with ":CAJA:12.0".
        String currentKey = selected.getBranch().getId() + ":" + localBranch.getId() + ":"
                + target.getId() + ":" + target.getCodigoBarras() + ":" + quantity
                + ("PIEZA".equals(unit) && unitFactor == 1f ? "" : ":" + unit + ":" + unitFactor);
        // A new id is made only when the details change or no id is pending, so retrying the same
        // request after a failed save sends the same id again.
        if (!currentKey.equals(lastRequestKey) || requestId == null) {
            lastRequestKey = currentKey;
            requestId = UUID.randomUUID().toString();
        }
        String idTransaccion = requestId;
        Producto snapshot = target;
        // Captured now and passed along; it later decides which client ShipmentStatusWorker
        // queries.
        boolean localService = CatalogoClient.isCajaAdicionalActiva();
        // Set before execute, so a second click during the save is ignored; SaveRequestWorker
        // clears it in done.
        busy = true;
        requestButton.setEnabled(false);
        new SaveRequestWorker(this, selected, localBranch, snapshot, quantity,
                idTransaccion, localService).execute();
    }

    /**
     * Tracks a saved request: it stops any earlier timer and records the id, so stale worker
     * results are dropped. It then polls once at once and again every 5000 ms.
     */
    final void trackRequest(int id, boolean localService) {
        if (pollTimer != null) {
            pollTimer.stop();
        }
        pendingRequestId = id;
        shipmentStatusLabel.setText(
                "Solicitud #" + id + ": guardada; consultando envío...");
        Runnable poll = () -> {
            // Skips a tick while the previous query is still running, or once the dialog has been
            // disposed.
            if (polling || !isDisplayable()) {
                return;
            }
            polling = true;
            new ShipmentStatusWorker(this, localService, id).execute();
        };
        // The Swing timer fires on the event thread, as does this first call, so the polling flag
        // is only touched there.
        pollTimer = new Timer(5000, ignored -> poll.run());
        pollTimer.start();
        poll.run();
    }

    /**
     * Stops polling before disposing, so the timer no longer starts queries for a closed window.
     */
    @Override
    public void dispose() {
        if (pollTimer != null) {
            pollTimer.stop();
        }
        super.dispose();
    }

    // ─────────────────────────────────────────────────────────────────
    // LÓGICA DE CONSULTA
    // ─────────────────────────────────────────────────────────────────

    private void loadBranches() {
        // With no barcode nothing is queried and the loading flag is left untouched.
        if (barcode.isEmpty()) {
            statusLabel.setText("No hay código de barras para consultar.");
            return;
        }

        // Ignores a refresh while a query is already running.
        if (loading) {
            return;
        }
        loading = true;
        // Clearing the results before refreshRequestButton disables requesting during the load.
        branches = null;
        statusLabel.setText("Consultando otras sucursales…");
        refreshRequestButton();
        progressBar.setVisible(true);
        // Empties the table, so old rows never pair with the new results list.
        tableModel.setRowCount(0);
        refreshButton.setEnabled(false);

        SwingWorker<List<BranchProductService.BranchStockResult>, Void> worker =
                new SwingWorker<List<BranchProductService.BranchStockResult>, Void>() {
                    @Override
                    protected List<BranchProductService.BranchStockResult> doInBackground() {
                        // Runs off the event thread; done below runs back on it.
                        return BranchProductService.searchAcrossBranches(barcode);
                    }

                    @Override
                    protected void done() {
                        progressBar.setVisible(false);
                        refreshButton.setEnabled(true);
                        // Reset before get, so a failed query still allows a new one.
                        loading = false;

                        try {
                            // get rethrows any exception from the query wrapped in
                            // ExecutionException, which lands in the catch below.
                            branches = get();
                            if (branches != null && !branches.isEmpty()) {
                                for (BranchProductService.BranchStockResult result : branches) {
                                    String branchName = result.getBranch().getDescripcion()
                                            + (result.getBranch().isLocal() ? " (LOCAL)" : "");
                                    // A reachable branch with zero stock and the status "No
                                    // registrado", in any case, means the product is not
                                    // registered there; it shows as NO DISPONIBLE with dashes.
                                    boolean notRegistered = result.isReachable()
                                            && result.getStock() == 0f
                                            && "No registrado".equalsIgnoreCase(result.getStatus());
                                    String status;
                                    String stock;
                                    String price;
                                    if (!result.isReachable()) {
                                        status = "🔴 SIN CONEXIÓN";
                                        stock = "N/D";
                                        price = "N/D";
                                    } else if (notRegistered) {
                                        status = "🟠 NO DISPONIBLE";
                                        stock = "—";
                                        price = "—";
                                    } else {
                                        status = "🟢 EN LÍNEA";
                                        stock = AppUtils.formatQuantity(result.getStock());
                                        price = AppUtils.formatPrice(result.getPrice());
                                    }
                                    // Latency is shown for every row, reachable or not.
                                    String latency = result.getElapsedMillis() + " ms";
                                    tableModel.addRow(new Object[] {
                                            branchName, status, stock, price, latency
                                    });
                                }
                            }

                            statusLabel.setText(
                                    buildStatusSummary(branches));
                            refreshRequestButton();

                            // Totals for the history log. Local values come only from a reachable,
                            // registered local row. Every remote result counts as consulted, and
                            // only reachable remote results with positive stock add to otherStock
                            // and branchesWithStock; two remote branches with stock 4 and 0 plus
                            // one offline give 3 consulted, 1 with stock and a total of 4.
                            boolean localRegistered = false;
                            float localStock = 0f;
                            double localPrice = 0d;
                            boolean otherAvailable = false;
                            float otherStock = 0f;
                            int branchesWithStock = 0;
                            int consultedBranches = 0;
                            JsonArray details = new JsonArray();
                            if (branches != null) {
                                for (BranchProductService.BranchStockResult result : branches) {
                                    boolean notRegistered = result.isReachable()
                                            && result.getStock() == 0f
                                            && "No registrado".equalsIgnoreCase(result.getStatus());
                                    boolean hasStock = result.isReachable() && result.getStock() > 0f;
                                    if (result.getBranch().isLocal()) {
                                        if (result.isReachable() && !notRegistered) {
                                            localRegistered = true;
                                            localStock = result.getStock();
                                            localPrice = result.getPrice();
                                        }
                                    } else {
                                        consultedBranches++;
                                        if (hasStock) {
                                            otherAvailable = true;
                                            otherStock += result.getStock();
                                            branchesWithStock++;
                                        }
                                    }
                                    // One JSON object per result, local and offline ones included;
                                    // error is added only when present, and the array is stored as
                                    // a string.
                                    JsonObject item = new JsonObject();
                                    item.addProperty("id", result.getBranch().getId());
                                    item.addProperty("sucursal", result.getBranch().getDescripcion());
                                    item.addProperty("local", result.getBranch().isLocal());
                                    item.addProperty("online", result.isReachable());
                                    item.addProperty("encontrado", result.isReachable() && !notRegistered);
                                    item.addProperty("existencia", result.getStock());
                                    item.addProperty("precio", result.getPrice());
                                    item.addProperty("latencia_ms", result.getElapsedMillis());
                                    if (result.getErrorMessage() != null) {
                                        item.addProperty("error", result.getErrorMessage());
                                    }
                                    details.add(item);
                                }
                            }
                            // Logged after the table and summary are filled; an exception here
                            // also reaches the catch and replaces the summary with the error text.
                            BranchQueryHistory.logEmittedQuery(
                                    Sesion.getEmpleadoId(),
                                    Sesion.getNombreEmpleado(),
                                    channel, barcode, productName, localRegistered, localStock,
                                    localPrice, otherAvailable, otherStock, branchesWithStock,
                                    consultedBranches, details.toString());
                        } catch (Exception ex) {
                            statusLabel.setText("Error al consultar sucursales.");
                            refreshRequestButton();
                        }
                    }
                };
        worker.execute();
    }

    /**
     * Summarizes remote results only, skipping nulls and results without a branch. For example,
     * three remote branches, two reachable with stock 5 and 0 and one offline, give total 3,
     * connected 2 and otherStock 5, so the text reports the formatted 5 piezas plus the
     * incomplete-result note.
     */
    static String buildStatusSummary(List<BranchProductService.BranchStockResult> results) {
        if (results == null) {
            return "No se pudo consultar otras sucursales.";
        }

        int total = 0;
        int connected = 0;
        float otherStock = 0f;
        for (BranchProductService.BranchStockResult result : results) {
            if (result == null || result.getBranch() == null
                    || result.getBranch().isLocal()) {
                continue;
            }
            total++;
            if (result.isReachable()) {
                connected++;
                // Non-finite stock is left out of the sum.
                if (result.getStock() > 0f
                        && Float.isFinite(result.getStock())) {
                    otherStock += result.getStock();
                }
            }
        }
        // Checked before connected, so an empty list reports that no branches are configured
        // rather than a lost connection.
        if (total == 0) {
            return "No hay otras sucursales configuradas.";
        }
        if (connected == 0) {
            return "No se pudo consultar otras sucursales: sin conexión.";
        }

        String summary = "Otras sucursales consultadas: "
                + AppUtils.formatQuantity(otherStock) + " piezas";
        return connected == total ? summary
                : summary + " (resultado incompleto: sucursales sin conexión)";
    }

    /**
     * Only the refresh and close buttons are registered with this listener; the request button
     * uses its own lambda.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == refreshButton) {
            loadBranches();
        } else if (e.getSource() == cancelButton) {
            dispose();
        }
    }
}
