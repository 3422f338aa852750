/*
 * Builds a Swing screen that shows sales, purchase, stock, session and sync-queue reports for one
 * branch chosen in a combo box, over a period picked with buttons. The constructor lays out the
 * header, summary cards and tabs, then loads the branch list asynchronously, fills the combo with
 * active branches, selects the local one and triggers the first report load. loadPeriod either
 * builds the report in-process or fetches it over HTTP on a SwingWorker. Its done() hands the map
 * to fillReport only if no newer request was started, using the shared requestCount as a
 * generation number. fillReport clears every table model and the model-row-to-raw-data maps, then
 * refills them, and the selection listeners read those maps back to show product images and
 * per-branch stock detail.
 */
package vista.reportes.sucursales;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;

import app.cache.ProductCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import lombok.SneakyThrows;

import modelo.producto.Producto;
import modelo.reportes.SucursalReportClient;
import modelo.sucursal.Sucursal;

import vista.reportes.carga.LatestRequestLoader;

/**
 * Reportes por sucursal:
 * - Pre-carga todas las sucursales activas y se queda con la local
 * - El usuario elige la sucursal a consultar
 * - Al recargar, solo se aplica la respuesta de la consulta más reciente
 */
public class JPanelReportesSucursal extends JPanel implements ActionListener {

    // ── Controles de fecha/sucursal ──────────────────────────────────────────
    private final JFrame frame;
    /**
     * Holds the branches offered for reports; its action listener reloads the current period
     * whenever the selection changes outside a programmatic refill.
     */
    private JComboBox<Sucursal> branchCombo;
    /**
     * Each period button is routed through actionPerformed, which maps it to the period code sent
     * with the report request; the refresh button resends the current period.
     */
    private IconButton btnToday, btnYesterday, btnWeek, btnFortnight, btnMonth, btnYear, btnAll, btnRefresh;
    /**
     * Shows the request state: loadPeriod sets the querying text, and the worker's done() sets
     * either the ready text or the error text.
     */
    IconLabel statusLabel;
    /**
     * Indeterminate bar shown while a report request runs and hidden when a worker completes,
     * including a completion that is then discarded as stale.
     */
    JProgressBar progressBar;
    // ── Códigos resaltados en verde/rojo en la columna de código ────────────
    static volatile Set<String> highlightCodes = Set.of();

    /**
     * Reports whether a code cell belongs to the highlighted set. The text is trimmed and
     * upper-cased with Locale.ROOT before the lookup, so " abc12 " matches a stored "ABC12", and
     * null always yields false. Stored entries must already be trimmed and upper-case to match.
     * The set is static, so all instances of this panel and their renderers share it.
     */
    private static boolean isAvailable(String codigo) {
        return codigo != null && highlightCodes.contains(codigo.trim().toUpperCase(Locale.ROOT));
    }

    // ── Sucursales ───────────────────────────────────────────────────────────
    private Sucursal localBranch;
    /**
     * True while the branch combo is being refilled, so the action events fired by removeAllItems,
     * addItem and setSelectedItem do not each start a report load.
     */
    private boolean updatingBranches;

    /**
     * Generation counter for report requests: loadPeriod pre-increments it and captures the value,
     * and a finished worker applies its result only if the counter still holds that value.
     */
    long requestCount;

    /**
     * Used in the constructor to run the branch catalog query and pass the resulting Catalogo to
     * the callback that fills the combo.
     */
    private final LatestRequestLoader loader
            = new LatestRequestLoader();
    /**
     * Result of the catalog query: the active branches shown in the combo, plus the branch flagged
     * local. The local branch is searched among all branches, so it may be missing from the active
     * list.
     */
    private record Catalogo(List<Sucursal> sucursales, Sucursal local) {

    }

    // ── Tarjetas de resumen ──────────────────────────────────────────────────
    private JLabel salesTotalLabel;
    private JLabel profitLabel;
    private JLabel soldCountLabel;
    private JLabel ticketCountLabel;
    private JLabel pendingCreditLabel;
    /**
     * Filled from purchaseSummary.compras_total, or reset to "$ 0.00" when the report has no
     * purchaseSummary map.
     */
    private JLabel purchasesLabel;

    // ── Tablas de datos ──────────────────────────────────────────────────────
    private DefaultTableModel soldModel;
    private DefaultTableModel employeeModel;
    private DefaultTableModel paymentModel;
    private DefaultTableModel cashBoxModel;
    private DefaultTableModel topClientModel;
    private DefaultTableModel zoneModel;
    private DefaultTableModel purchasedModel;
    private DefaultTableModel receivableModel;
    private DefaultTableModel sessionModel;
    private DefaultTableModel ticketModel;
    private DefaultTableModel saleTypeModel;
    private DefaultTableModel dailyModel;
    private DefaultTableModel lowRotationModel;
    private DefaultTableModel stockModel;
    private DefaultTableModel retryModel;
    private JLabel retryTitleLabel;
    private IconButton retryButton;

    // ── Consultas de Stock ────────────────────────────────────────────────
    JTextField stockSearchField;
    private JLabel stockCountLabel;
    JTable stockTable;
    TableRowSorter<DefaultTableModel> stockSorter;
    /**
     * Maps a stockModel row index (model order, not view order) to the raw report map of that row.
     * The selection listener uses it to read fields the table does not show, such as detalle_json.
     * It is cleared together with the model, so the indices line up again.
     */
    private final Map<Integer, Map<String, Object>> stockRows = new HashMap<>();
    private ProductImagePanel stockImage;
    private JLabel branchDetailLabel;
    private javax.swing.table.DefaultTableModel branchDetailModel;
    private javax.swing.JTable branchDetailTable;

    // ── Productos vendidos con imagen ───────────────────────────────────────
    private ProductImagePanel soldImage;
    private JTextField soldSearchField;
    private JLabel soldCountInfoLabel;
    private JTable soldTable;
    private TableRowSorter<DefaultTableModel> soldSorter;
    /**
     * Same model-index-to-raw-row map for the sold table; the listener built in createSearchPanel
     * reads it to find the product id and barcode.
     */
    private final Map<Integer, Map<String, Object>> soldRows = new HashMap<>();

    // ── Comprados con imagen ────────────────────────────────────────────
    private ProductImagePanel purchasedImage;
    private JTextField purchasedSearchField;
    private JLabel purchasedInfoLabel;
    private JTable purchasedTable;
    private TableRowSorter<DefaultTableModel> purchasedSorter;
    private final Map<Integer, Map<String, Object>> purchasedRows = new HashMap<>();

    // ── Baja rotación con imagen ────────────────────────────────────────
    private ProductImagePanel lowRotationImage;
    private JTextField lowRotationSearchField;
    private JLabel lowRotationInfoLabel;
    private JTable lowRotationTable;
    private TableRowSorter<DefaultTableModel> lowRotationSorter;
    private final Map<Integer, Map<String, Object>> lowRotationRows = new HashMap<>();

    // ── Productos agotados ────────────────────────────────────────────────
    private ProductImagePanel stockOutImage;
    private JTextField stockOutSearchField;
    private JLabel stockOutInfoLabel;
    private JTable stockOutTable;
    private TableRowSorter<DefaultTableModel> stockOutSorter;
    private DefaultTableModel stockOutModel;
    /**
     * Raw rows of the out-of-stock table by model index, read by createSearchPanel's listener like
     * the other search tables.
     */
    private final Map<Integer, Map<String, Object>> stockOutRows = new HashMap<>();

    /**
     * Current period code. loadPeriod overwrites it before checking for a branch, so the refresh
     * button, the combo and the retry button reuse the last requested period even when that
     * request returned early.
     */
    private String period = "HOY";
    /**
     * Shared Gson instance used both on worker threads and on the event thread; Gson instances are
     * thread-safe, so one is enough.
     */
    private final Gson gson = new Gson();

/**
 * Cell renderer for code columns: it lets HighlightCellRenderer prepare the cell, then paints
 * non-empty codes green when isAvailable accepts them and red otherwise.
 */
private static final class AvailabilityCellRenderer extends HighlightCellRenderer {
        /**
         * filterField and col go straight to the parent renderer; centering is set once here and
         * applies to all cells this renderer paints.
         */
        public AvailabilityCellRenderer(JTextField filterField, int col) {
            super(filterField, col);
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            // The parent renderer runs first so its setup is kept, and the code below overrides
            // only the foreground, background and font.
            Component comp = super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            // Empty or null cells keep the parent's appearance untouched; only cells with visible
            // text get the availability colours.
            String text = value != null ? value.toString().trim() : "";
            if (!text.isEmpty()) {
                boolean available = JPanelReportesSucursal.isAvailable(text);
                // Unselected cells get a tinted background and a dark text colour. Selected cells
                // keep the table's selection background and only switch to a light text colour
                // that stays readable on it.
                if (!selected) {
                    if (available) {
                        comp.setForeground(new Color(22, 101, 52));
                        comp.setBackground(new Color(220, 252, 231));
                    } else {
                        comp.setForeground(new Color(185, 28, 28));
                        comp.setBackground(new Color(254, 226, 226));
                    }
                } else {
                    if (available) comp.setForeground(new Color(187, 247, 208));
                    else comp.setForeground(new Color(254, 202, 202));
                }
                // Bold is derived from the current font, so the family and size set by the parent
                // are preserved.
                comp.setFont(comp.getFont().deriveFont(Font.BOLD));
            }
            return comp;
        }
    }

/**
 * Builds the screen in a fixed order: controls, summary cards, then the tabs, and only after all
 * models exist does it start the catalog load. The load callback ends by calling loadPeriod, which
 * writes into every model.
 */
public JPanelReportesSucursal(JFrame frame) {

        this.frame = frame;
        setLayout(new BorderLayout());

        branchCombo = new JComboBox<>();

        branchCombo.setFont(AppFonts.getFont());

        // A user selection change reloads the current period for the new branch. Events fired
        // during a programmatic refill are ignored through updatingBranches, and a null selection
        // (empty combo) does nothing.
        branchCombo.addActionListener(e -> {
            if (!updatingBranches && branchCombo.getSelectedItem() != null) {
                loadPeriod(period);
            }
        });

        btnToday = new IconButton("HOY", "/i/search_25x25.png", 'H', 12);
        btnYesterday = new IconButton("AYER", "/i/search_25x25.png", 'A', 12);
        btnWeek = new IconButton("ESTA SEMANA", "/i/search_25x25.png", 'S', 12);
        btnFortnight = new IconButton("ESTA QUINCENA", "/i/search_25x25.png", 'N', 12);
        btnMonth = new IconButton("ESTE MES", "/i/search_25x25.png", 'M', 12);
        btnYear = new IconButton("ESTE AÑO", "/i/search_25x25.png", 12);
        btnAll = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", 'T', 12);
        btnRefresh = new IconButton("ACTUALIZAR", "/i/sync_25x25.png", 'R', 12);
        btnToday.addActionListener(this);
        btnYesterday.addActionListener(this);
        btnWeek.addActionListener(this);
        btnFortnight.addActionListener(this);
        btnMonth.addActionListener(this);
        btnYear.addActionListener(this);
        btnAll.addActionListener(this);
        btnRefresh.addActionListener(this);

        statusLabel = new IconLabel(" [ LISTO ] ", 12);
        statusLabel.setForeground(new Color(0, 150, 0));
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(120, 16));

        JPanel selectorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        IconLabel lblSucursal;
        (lblSucursal = new IconLabel("SUCURSAL : ", 14)).setFont(new Font("Segoe UI", Font.BOLD, 14));
        selectorPanel.add(lblSucursal);
        selectorPanel.add(branchCombo);
        selectorPanel.add(btnToday);
        selectorPanel.add(btnYesterday);
        selectorPanel.add(btnWeek);
        selectorPanel.add(btnFortnight);
        selectorPanel.add(btnMonth);
        selectorPanel.add(btnYear);
        selectorPanel.add(btnAll);
        selectorPanel.add(btnRefresh);
        selectorPanel.add(progressBar);
        selectorPanel.add(statusLabel);

        JPanel summaryPanel;
        (summaryPanel = new JPanel(new GridLayout(1, 6, 8, 8))).setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));

        salesTotalLabel = new JLabel("$ 0.00", SwingConstants.CENTER);
        profitLabel = new JLabel("$ 0.00", SwingConstants.CENTER);
        soldCountLabel = new JLabel("0", SwingConstants.CENTER);
        ticketCountLabel = new JLabel("0", SwingConstants.CENTER);
        pendingCreditLabel = new JLabel("$ 0.00", SwingConstants.CENTER);
        purchasesLabel = new JLabel("$ 0.00", SwingConstants.CENTER);

        // Each card restyles the label passed in, so these six fields become the bold coloured
        // values that fillReport later rewrites.
        summaryPanel.add(createSummaryCard("VENTAS TOTALES", salesTotalLabel, new Color(22, 101, 52)));
        summaryPanel.add(createSummaryCard("GANANCIAS", profitLabel, new Color(14, 116, 144)));
        summaryPanel.add(createSummaryCard("PROD. VENDIDOS", soldCountLabel, new Color(30, 41, 59)));
        summaryPanel.add(createSummaryCard("# TRANSACCIONES", ticketCountLabel, new Color(107, 33, 168)));
        summaryPanel.add(createSummaryCard("CRÉDITO PENDIENTE", pendingCreditLabel, new Color(194, 65, 12)));
        summaryPanel.add(createSummaryCard("COMPRAS", purchasesLabel, new Color(161, 98, 7)));

        JPanel headerPanel;
        (headerPanel = new JPanel(new BorderLayout())).add(selectorPanel, BorderLayout.NORTH);
        headerPanel.add(summaryPanel, BorderLayout.SOUTH);
        add(headerPanel, BorderLayout.NORTH);

        // The scrolling tab layout keeps the many report tabs on one row instead of wrapping them.
        JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        // Column order here is the order of the values added in fillReport for consultasStock. The
        // width block, filter columns 1 to 5 and the renderer choice all depend on these positions
        // and names.
        stockModel = new DefaultTableModel(
                new String[]{"#", "FECHA", "USUARIO", "SUCURSAL", "CÓDIGO", "PRODUCTO", "STOCK LOCAL", "STOCK REMOTO", "SUC. C/STOCK"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        ImageIcon iconStock = AppUtils.getIcon("open_link_25x25.png");
        JPanel stockPanel = new JPanel(new BorderLayout(0, 0));
        JPanel stockSearchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 6));
        JLabel lblBuscarStock;
        (lblBuscarStock = new JLabel("BUSCAR : ")).setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblBuscarStock.setDisplayedMnemonic('B');
        stockSearchField = new JTextField();
        stockSearchField.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        stockSearchField.setPreferredSize(new Dimension(350, 30));
        lblBuscarStock.setLabelFor(stockSearchField);
        stockCountLabel = new JLabel();
        stockCountLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        stockSearchPanel.add(lblBuscarStock);
        stockSearchPanel.add(stockSearchField);
        stockSearchPanel.add(stockCountLabel);
        stockPanel.add(stockSearchPanel, BorderLayout.NORTH);

        stockTable = new javax.swing.JTable(stockModel);
        stockTable.setRowHeight(26);
        stockTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        stockTable.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        // The sorter sorts and filters the view without touching the model, which is why the
        // listeners convert view rows back to model rows before reading stockRows.
        stockSorter = new TableRowSorter<>(stockModel);
        stockTable.setRowSorter(stockSorter);
        DefaultTableCellRenderer rightR;
        (rightR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultTableCellRenderer ctrR;
        (ctrR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        // Renderers are chosen from each column's header text, and the first matching test wins.
        // With this header set, "STOCK LOCAL" and "STOCK REMOTO" are right-aligned, "CÓDIGO" gets
        // the availability colours, "#" and "FECHA" are centred, "PRODUCTO" gets the highlighting
        // renderer, and USUARIO and SUCURSAL keep the default renderer.
        for (int i = 0; i < stockTable.getColumnCount(); i++) {
            String col = stockTable.getColumnName(i).toUpperCase();
            if (col.contains("STOCK") || col.contains("TOTAL") || col.contains("PRECIO")) {
                stockTable.getColumnModel().getColumn(i).setCellRenderer(rightR);
            } else if (col.contains("CÓDIGO") || col.contains("CODIGO")) {
                stockTable.getColumnModel().getColumn(i).setCellRenderer(new AvailabilityCellRenderer(stockSearchField, i));
            } else if (col.equals("#") || col.equals("ID") || col.contains("FECHA") || col.contains("DIRECCIÓN") || col.contains("MÓDULO") || col.contains("SUC. C/STOCK")) {
                stockTable.getColumnModel().getColumn(i).setCellRenderer(ctrR);
            } else if (col.equals("PRODUCTO") || col.contains("DESCRIPCI")) {
                stockTable.getColumnModel().getColumn(i).setCellRenderer(new HighlightCellRenderer(stockSearchField, i));
            }
        }
        // The fixed widths assume the nine columns declared above; with fewer columns this block
        // is skipped instead of failing on a missing index.
        if (stockTable.getColumnCount() >= 9) {
            stockTable.getColumnModel().getColumn(0).setPreferredWidth(40);
            stockTable.getColumnModel().getColumn(1).setPreferredWidth(140);
            stockTable.getColumnModel().getColumn(2).setPreferredWidth(110);
            stockTable.getColumnModel().getColumn(3).setPreferredWidth(120);
            stockTable.getColumnModel().getColumn(4).setPreferredWidth(100);
            stockTable.getColumnModel().getColumn(5).setPreferredWidth(220);
            stockTable.getColumnModel().getColumn(6).setPreferredWidth(90);
            stockTable.getColumnModel().getColumn(7).setPreferredWidth(90);
            stockTable.getColumnModel().getColumn(8).setPreferredWidth(90);
        }
        // Fills the detail area for the selected query: first the product image, then one row per
        // branch from the detalle_json field, falling back to local fields when no breakdown
        // parses.
        stockTable.getSelectionModel().addListSelectionListener(e -> {
            // Ignores intermediate events while the selection is still changing, so the detail and
            // image load once per final selection.
            if (e.getValueIsAdjusting()) return;
            int row = stockTable.getSelectedRow();
            // No selection, for example after the table was cleared, empties the detail area.
            if (row == -1) {
                clearDetail();
                return;
            }
            // The view index must be converted because sorting and filtering reorder rows while
            // stockRows is keyed by model index; with the table sorted by date, view row 0 may be
            // model row 7.
            int modelRow = stockTable.convertRowIndexToModel(row);
            Map<String, Object> data;
            // A selected row with no stored data leaves the detail area unchanged.
            if ((data = stockRows.get(modelRow)) == null) return;
            if (data == null) {
                clearDetail();
                return;
            }

            // Every field is read as a string with an empty default, so absent keys never throw
            // here; existencia_local goes through toFloat, which turns null or unparsable text
            // into 0.
            String codigo = data.get("codigo_barras") != null ? data.get("codigo_barras").toString() : "";
            String detJson = data.get("detalle_json") != null ? data.get("detalle_json").toString() : "";
            String tipoDir = data.get("tipo_direccion") != null ? data.get("tipo_direccion").toString() : "";
            String sucOrigen = data.get("nombre_sucursal_origen") != null ? data.get("nombre_sucursal_origen").toString() : "";
            float existLocal = toFloat(data.get("existencia_local"));

            if (stockImage != null) {
                // The product id comes from product_id, then id_producto, else 0; toInt truncates
                // the Double that Gson produces, so 42.0 becomes 42.
                int modelPid = data.get("product_id") != null ? toInt(data.get("product_id")) : data.get("id_producto") != null ? toInt(data.get("id_producto")) : 0;
                Producto prod = null;
                if (modelPid > 0) prod = ProductCache.getOrLoad(modelPid, false);
                // When the id lookup yields nothing usable, the cache is searched with the trimmed
                // barcode text through findByName.
                if ((prod == null || prod.getId() <= 0) && !codigo.trim().isEmpty())
                    prod = ProductCache.findByName(codigo.trim());
                // Image source priority: a resolved product first, then a load by the raw id when
                // the cache had nothing, and finally null when neither an id nor a product exists.
                if (prod != null && prod.getId() > 0) stockImage.loadImage(prod, 150, "");
                else if (modelPid > 0) stockImage.loadImageById(modelPid, 150, "");
                else stockImage.loadImage(null, 150, "");
            }
            // The branch table is emptied before parsing so rows from the previous selection never
            // mix with the new ones.
            branchDetailModel.setRowCount(0);
            // Collects the names of offline branches, comma-separated, for the warning label shown
            // after the loop.
            StringBuilder offline = new StringBuilder();
            int totalSucursales = 0;
            String jsonLimpio = detJson != null ? detJson.trim() : "";
            // Un solo objeto se envuelve en un arreglo
            if (!jsonLimpio.isEmpty() && !jsonLimpio.startsWith("[") && jsonLimpio.startsWith("{")) {
                jsonLimpio = "[" + jsonLimpio + "]";
            }
            // Text that starts with neither bracket, such as a plain message, skips parsing and
            // reaches the fallback below because no rows were added.
            if (jsonLimpio.startsWith("[")) {
                // Parse errors are swallowed. Rows added before the failing element stay in the
                // table, and totalSucursales counts only those, so a bad third element still
                // leaves the first two branches shown.
                try {
                    JsonArray arr = JsonParser.parseString(jsonLimpio).getAsJsonArray();
                    for (JsonElement el : arr) {
                        // Non-object elements such as bare strings or numbers are skipped and not
                        // counted.
                        if (el.isJsonObject()) {
                            JsonObject o = el.getAsJsonObject();
                            // Missing or JSON-null keys default to: name "Sucursal", not local,
                            // online, not found, stock 0 and price 0. Because online defaults to
                            // true, an element without that key is treated as reachable.
                            String nombre = o.has("sucursal") && !o.get("sucursal").isJsonNull() ? o.get("sucursal").getAsString() : "Sucursal";
                            boolean esLocal = o.has("local") && !o.get("local").isJsonNull() && o.get("local").getAsBoolean();
                            boolean enLinea = !o.has("online") || o.get("online").isJsonNull() || o.get("online").getAsBoolean();
                            boolean encontrado = o.has("encontrado") && !o.get("encontrado").isJsonNull() && o.get("encontrado").getAsBoolean();
                            double stock = o.has("existencia") && !o.get("existencia").isJsonNull() ? o.get("existencia").getAsDouble() : 0.0;
                            double precio = o.has("precio") && !o.get("precio").isJsonNull() ? o.get("precio").getAsDouble() : 0.0;
                            String estado;
                            String existStr;
                            String precioStr;
                            // The status is chosen in priority order: offline beats not-found,
                            // which beats stock level. For example
                            // {"online":true,"encontrado":true,"existencia":0,"precio":12.5}
                            // yields the sold-out status with quantity "0" and a price built from
                            // formatQuantity(12.5).
                            if (!enLinea) {
                                estado = "🔴 Sin conexión";
                                existStr = "—";
                                precioStr = "—";
                                if (offline.length() > 0) offline.append(", ");
                                offline.append(nombre);
                            } else if (!encontrado) {
                                estado = "⚪ No lo manejan";
                                existStr = "0";
                                precioStr = "—";
                            } else if (stock > 0) {
                                estado = "🟢 Sí hay";
                                existStr = AppUtils.formatQuantity((float) stock);
                                precioStr = "$" + AppUtils.formatQuantity((float) precio);
                            } else {
                                estado = "🟠 Agotado";
                                existStr = "0";
                                precioStr = "$" + AppUtils.formatQuantity((float) precio);
                            }
                            // The local-branch suffix is added after the offline name was
                            // recorded, so the warning label lists the plain name.
                            if (esLocal) nombre = nombre + " (Esta tienda)";
                            // Values follow the branchDetailModel column order: branch, status,
                            // quantity, price.
                            branchDetailModel.addRow(new Object[]{nombre, estado, existStr, precioStr});
                            totalSucursales++;
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // With no parsed rows, a query received from another branch still shows the local
            // answer built from the flat fields, while any other direction gets only a message.
            // The early return skips the summary label below.
            if (branchDetailModel.getRowCount() == 0) {
                if ("RECIBIDA".equalsIgnoreCase(tipoDir)) {
                    // encontrado_local must be exactly 1 after truncation to count as found; the
                    // 1.0 that Gson produces qualifies, and any other value shows as not
                    // registered.
                    int encLocal = toInt(data.get("encontrado_local"));
                    String estadoLocal = encLocal == 1 ? "🟢 Sí hay" : "⚪ No registrado";
                    String existLocalStr = existLocal > 0 ? AppUtils.formatQuantity(existLocal) : "0";
                    // A zero or missing local price shows a dash instead of "$0".
                    String precioLocalStr = toFloat(data.get("precio_local")) > 0 ? "$" + AppUtils.formatQuantity(toFloat(data.get("precio_local"))) : "—";
                    String origenStr = !sucOrigen.isEmpty() ? "Desde " + sucOrigen : "Otra sucursal";
                    branchDetailModel.addRow(new Object[]{"Esta tienda (Local)", estadoLocal, existLocalStr, precioLocalStr});
                    if (branchDetailLabel != null)
                        branchDetailLabel.setText("<html><font color='#15803d'>✔ Consulta de " + origenStr + " respondida automáticamente.</font></html>");
                } else {
                    if (branchDetailLabel != null) branchDetailLabel.setText("No hay desglose por sucursal disponible.");
                }
                return;
            }
            // The summary label prefers the offline warning: if any branch was unreachable it
            // lists those branches, otherwise it reports how many branch rows were shown.
            if (branchDetailLabel != null) {
                if (offline.length() > 0)
                    branchDetailLabel.setText("<html><font color='#b91c1c'>⚠ Sin conexión con: " + offline + "</font></html>");
                else
                    branchDetailLabel.setText("<html><font color='#15803d'>✔ Información obtenida de " + totalSucursales + " sucursales.</font></html>");
            }
        });
        stockSearchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // The stock filter searches FECHA through PRODUCTO (columns 1 to 5) and skips the
                // row number and quantities. The typed text is matched literally with "(?i)", so
                // matching ignores case.
                stockSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(stockSearchField.getText()), 1, 2, 3, 4, 5));
            }

            // Removing characters reapplies the same literal, case-insensitive filter; clearing
            // the field gives a quoted empty pattern, which matches every row.
            public void removeUpdate(DocumentEvent e) {
                stockSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(stockSearchField.getText()), 1, 2, 3, 4, 5));
            }

            // Attribute changes rebuild the same filter. The text is quoted, so characters such as
            // "[" or "*" match literally and never raise a pattern error.
            public void changedUpdate(DocumentEvent e) {
                stockSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(stockSearchField.getText()), 1, 2, 3, 4, 5));
            }
        });
        // Pressing Down in the search field moves to the table and selects the first visible row,
        // which also fires the selection listener and loads its detail; if the filter hides every
        // row, nothing happens.
        stockSearchField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN && stockTable.getRowCount() > 0) {
                    stockTable.requestFocusInWindow();
                    stockTable.setRowSelectionInterval(0, 0);
                    stockTable.scrollRectToVisible(stockTable.getCellRect(0, 0, true));
                }
            }
        });
        // The table sits in the centre with the product image pinned at the top of the east side,
        // and this area forms the upper half of the vertical split.
        JPanel stockTableArea;
        (stockTableArea = new JPanel(new BorderLayout())).setOpaque(false);
        stockTableArea.add(new JScrollPane(stockTable), BorderLayout.CENTER);
        stockImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        JPanel imgWrap;
        (imgWrap = new JPanel(new BorderLayout())).setOpaque(false);
        imgWrap.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        imgWrap.add(stockImage, BorderLayout.NORTH);
        stockTableArea.add(imgWrap, BorderLayout.EAST);
        JPanel detailPanel;
        (detailPanel = new JPanel(new BorderLayout(0, 4))).setOpaque(false);
        detailPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(210, 210, 210)), BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        // The preferred and minimum heights give the detail table about 160 pixels by default and
        // keep at least 90 when the divider is dragged.
        detailPanel.setPreferredSize(new Dimension(0, 160));
        detailPanel.setMinimumSize(new Dimension(0, 90));
        JPanel lblRow;
        (lblRow = new JPanel(new BorderLayout(8, 0))).setOpaque(false);
        JLabel lblDetTitle;
        (lblDetTitle = new JLabel("Disponibilidad en Sucursales")).setFont(new Font("Segoe UI", Font.BOLD, 13));
        lblDetTitle.setForeground(new Color(30, 41, 59));
        lblRow.add(lblDetTitle, BorderLayout.WEST);
        branchDetailLabel = new JLabel("");
        branchDetailLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        branchDetailLabel.setForeground(new Color(100, 116, 139));
        lblRow.add(branchDetailLabel, BorderLayout.EAST);
        detailPanel.add(lblRow, BorderLayout.NORTH);
        // Four columns filled by the stock selection listener: branch name, status, quantity and
        // price.
        branchDetailModel = new javax.swing.table.DefaultTableModel(new String[]{"SUCURSAL", "¿HAY?", "CANTIDAD", "PRECIO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        branchDetailTable = new JTable(branchDetailModel);
        branchDetailTable.setRowHeight(26);
        branchDetailTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        branchDetailTable.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        DefaultTableCellRenderer cR;
        (cR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        DefaultTableCellRenderer nR;
        (nR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        branchDetailTable.getColumnModel().getColumn(0).setPreferredWidth(220);
        branchDetailTable.getColumnModel().getColumn(1).setCellRenderer(cR);
        branchDetailTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        branchDetailTable.getColumnModel().getColumn(2).setCellRenderer(nR);
        branchDetailTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        branchDetailTable.getColumnModel().getColumn(3).setCellRenderer(nR);
        branchDetailTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        JScrollPane sucScrollStock;
        (sucScrollStock = new JScrollPane(branchDetailTable)).setBorder(BorderFactory.createLineBorder(new Color(226, 232, 240)));
        detailPanel.add(sucScrollStock, BorderLayout.CENTER);
        // A resize weight of 0.7 gives the query table 70 percent of any extra height when the
        // panel grows.
        JSplitPane splitStock;
        (splitStock = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, stockTableArea, detailPanel)).setResizeWeight(0.7);
        splitStock.setContinuousLayout(true);
        splitStock.setOpaque(false);
        splitStock.setBorder(null);
        stockPanel.add(splitStock, BorderLayout.CENTER);
        tabbedPane.addTab("CONSULTAS DE STOCK", iconStock, stockPanel);

        // Columns match the values fillReport builds from productosAgotados. Column 1 is the code,
        // so createSearchPanel gives it the availability renderer, and its filter searches only
        // the row number and the code.
        stockOutModel = new DefaultTableModel(new String[]{"#", "CÓDIGO", "PRODUCTO", "EXISTENCIA", "STOCK MÍNIMO", "PRECIO COMPRA", "PRECIO VENTA"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The widgets are created here and wired by createSearchPanel, which sets the model and
        // sorter on the empty JTable; the fields keep references so fillReport can select the
        // first row later.
        stockOutImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        stockOutSearchField = new JTextField(25);
        stockOutInfoLabel = new JLabel(" ");
        stockOutTable = new JTable();
        stockOutSorter = new TableRowSorter<>(stockOutModel);
        tabbedPane.addTab("AGOTADOS", AppUtils.getIcon("loss_money_25x25.png"),
                createSearchPanel(stockOutModel, stockOutImage, stockOutSearchField, stockOutInfoLabel, stockOutTable, stockOutSorter, stockOutRows));

        // For this table the search filter covers columns 0 and 1, the row number and the product
        // name.
        soldModel = new DefaultTableModel(new String[]{"#", "PRODUCTO", "CANTIDAD", "IMPORTE", "GANANCIA", "# VENTAS"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        soldImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        soldSearchField = new JTextField(25);
        soldCountInfoLabel = new JLabel(" ");
        soldTable = new JTable();
        soldSorter = new TableRowSorter<>(soldModel);
        tabbedPane.addTab("VENDIDOS", AppUtils.getIcon("productosVendidos_25x25.png"),
                createSearchPanel(soldModel, soldImage, soldSearchField, soldCountInfoLabel, soldTable, soldSorter, soldRows));

        ticketModel = new DefaultTableModel(new String[]{"# TICKET", "FECHA Y HORA", "IMPORTE TOTAL", "GANANCIA", "# ARTÍCULOS"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        purchasedModel = new DefaultTableModel(new String[]{"#", "PRODUCTO", "CANTIDAD COMPRADA", "COSTO TOTAL", "# COMPRAS"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        purchasedImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        purchasedSearchField = new JTextField(25);
        purchasedInfoLabel = new JLabel(" ");
        purchasedTable = new JTable();
        purchasedSorter = new TableRowSorter<>(purchasedModel);
        tabbedPane.addTab("COMPRADOS", AppUtils.getIcon("compras_25x25.png"),
                createSearchPanel(purchasedModel, purchasedImage, purchasedSearchField, purchasedInfoLabel, purchasedTable, purchasedSorter, purchasedRows));

        // Built with createTablePanel, so users can sort it by clicking a header, but it has no
        // search field or image.
        employeeModel = new DefaultTableModel(new String[]{"EMPLEADO", "# TICKETS", "TOTAL VENTAS", "GANANCIA"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("EMPLEADOS", AppUtils.getIcon("person_25x25.png"), createTablePanel(employeeModel));

        paymentModel = new DefaultTableModel(new String[]{"FORMA DE PAGO", "IMPORTE TOTAL"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        saleTypeModel = new DefaultTableModel(new String[]{"TIPO DE VENTA", "IMPORTE TOTAL"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        cashBoxModel = new DefaultTableModel(new String[]{"CAJA", "# TICKETS", "TOTAL VENTAS", "GANANCIA"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("POR CAJA", AppUtils.getIcon("cajon_25x25.png"), createTablePanel(cashBoxModel));

        topClientModel = new DefaultTableModel(new String[]{"CLIENTE", "TOTAL COMPRADO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("TOP CLIENTES", AppUtils.getIcon("customer_25x25.png"), createTablePanel(topClientModel));

        zoneModel = new DefaultTableModel(new String[]{"ZONA", "TOTAL VENDIDO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("POR ZONA", AppUtils.getIcon("location_25x25.png"), createTablePanel(zoneModel));

        dailyModel = new DefaultTableModel(new String[]{"FECHA / DÍA", "TOTAL VENTAS", "GANANCIA"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        lowRotationModel = new DefaultTableModel(new String[]{"#", "PRODUCTO", "PIEZAS VENDIDAS"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        lowRotationImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        lowRotationSearchField = new JTextField(25);
        lowRotationInfoLabel = new JLabel(" ");
        lowRotationTable = new JTable();
        lowRotationSorter = new TableRowSorter<>(lowRotationModel);
        tabbedPane.addTab("BAJA ROTACIÓN", AppUtils.getIcon("loss_money_25x25.png"),
                createSearchPanel(lowRotationModel, lowRotationImage, lowRotationSearchField, lowRotationInfoLabel, lowRotationTable, lowRotationSorter, lowRotationRows));

        receivableModel = new DefaultTableModel(
                new String[]{"ID CLIENTE", "CLIENTE", "# VENTAS", "FECHA MÁS ANTIGUA",
                    "DÍAS ANTIGÜEDAD", "SALDO PENDIENTE", "COMENTARIO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("CUENTAS POR COBRAR", AppUtils.getIcon("loss_money_25x25.png"),
                createTablePanel(receivableModel));

        sessionModel = new DefaultTableModel(
                new String[]{"ID", "USUARIO", "NOMBRE", "FECHA", "ESTADO / ACCIÓN", "CAJA", "IP", "COMENTARIO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabbedPane.addTab("INICIOS DE SESIÓN", AppUtils.getIcon("a/historial_25x25.png"),
                createTablePanel(sessionModel));

        // Columns mirror the entries of colaSincronizacion built in fillReport, where a missing
        // reference id shows a dash and an empty error shows the queued text.
        retryModel = new DefaultTableModel(
                new String[]{"#", "SUCURSAL DESTINO", "OPERACIÓN", "REF ID", "INTENTOS", "ÚLTIMO ERROR", "FECHA CREACIÓN", "ÚLTIMO INTENTO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        ImageIcon iconRetry = AppUtils.getIcon("sync_25x25.png");
        JPanel retryPanel = new JPanel(new BorderLayout(4, 4));
        JPanel retryHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 6));
        retryTitleLabel = new JLabel("Cola de reintentos entre sucursales");
        retryTitleLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        retryTitleLabel.setForeground(new Color(51, 65, 85));
        retryButton = new IconButton("REINTENTAR AHORA", "/i/sync_25x25.png", 'R', 12);
        // Runs the retry queue on a new thread so the event thread is not blocked, then schedules
        // a reload of the current period back on the event thread so the refreshed queue is shown.
        retryButton.addActionListener(e -> {
            new Thread(() -> {
                SucursalReportClient.retryQueue();
                // invokeLater is needed because loadPeriod touches Swing widgets; the period falls
                // back to "HOY" only if it were null.
                SwingUtilities.invokeLater(() -> loadPeriod(period != null ? period : "HOY"));
            }).start();
        });
        retryHeader.add(retryTitleLabel);
        retryHeader.add(retryButton);

        retryPanel.add(retryHeader, BorderLayout.NORTH);
        retryPanel.add(createTablePanel(retryModel), BorderLayout.CENTER);
        tabbedPane.addTab("COLA DE REINTENTOS", iconRetry, retryPanel);

        add(tabbedPane, BorderLayout.CENTER);

        // Incremented for the catalog load too, so the counter advances for each request this
        // panel starts.
        requestCount++;
        // The first lambda runs the branch query and the second receives its Catalogo and updates
        // the combo.
        loader.load(
            () -> {
                List<Sucursal> sucursales = new ArrayList<>();
                Sucursal local = null;
                // A single pass over all branches: the local flag is checked on every branch,
                // active or not, while only active ones are offered. If several are flagged local,
                // the last one wins.
                for (Sucursal s : new Sucursal().findAllSucursales()) {
                    if (s.isLocal()) local = s;
                    if (s.isActiva()) sucursales.add(s);
                }
                return new Catalogo(sucursales, local);
            },
            resultado -> {
                // The guard is set before the try and cleared in finally, so an exception during
                // the refill cannot leave the combo ignoring user changes for good.
                updatingBranches = true;
                try {
                    localBranch = resultado.local();
                    // Adding the first item to an empty combo selects it and fires an action
                    // event, which the guard suppresses.
                    branchCombo.removeAllItems();
                    for (Sucursal s : resultado.sucursales()) {
                        branchCombo.addItem(s);
                    }
                    if (localBranch != null) {
                        // The selection is matched by id against the freshly added objects, so the
                        // combo selects one of its own items. If the local branch is inactive it
                        // is not in the list, and the combo keeps its first item.
                        for (Sucursal s : resultado.sucursales()) {
                            if (s.getId() == localBranch.getId()) {
                                branchCombo.setSelectedItem(s);
                            }
                        }
                    }
                } finally {
                    updatingBranches = false;
                }
                // One explicit load follows the refill; with no active branches nothing is loaded
                // and the tables stay empty.
                if (branchCombo.getItemCount() > 0) {
                    loadPeriod(period != null ? period : "HOY");
                }
            }
        );
    }

    /**
     * Builds a search tab around a caller-created table. It installs the model, sorter and
     * renderers, a product-image selection listener that reads rowDataMap, a regex filter over
     * columns 0 and 1, and the Down-arrow shortcut, then returns the assembled panel.
     */
    private JPanel createSearchPanel(DefaultTableModel model, ProductImagePanel imagePanel, JTextField searchField, JLabel infoLabel, JTable table, TableRowSorter<DefaultTableModel> sorter, final Map<Integer, Map<String, Object>> rowDataMap) {
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        JPanel searchBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 6));
        JLabel lblBuscar;
        (lblBuscar = new JLabel("BUSCAR : ")).setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblBuscar.setDisplayedMnemonic('B');
        lblBuscar.setLabelFor(searchField);
        searchField.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        searchField.setPreferredSize(new Dimension(350, 30));
        infoLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        searchBar.add(lblBuscar);
        searchBar.add(searchField);
        searchBar.add(infoLabel);
        panel.add(searchBar, BorderLayout.NORTH);

        JPanel imgWrap;
        (imgWrap = new JPanel(new BorderLayout())).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        imgWrap.add(imagePanel, BorderLayout.NORTH);
        panel.add(imgWrap, BorderLayout.EAST);

        // The caller created the JTable empty, so the model and sorter are attached here before
        // renderers are looked up by column name.
        table.setModel(model);
        table.setRowHeight(26);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        table.setRowSorter(sorter);
        DefaultTableCellRenderer rightR;
        (rightR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultTableCellRenderer ctrR;
        (ctrR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        // Same first-match renderer rule as the stock table, with more numeric keywords; "#
        // VENTAS" contains VENTAS, so it is right-aligned before the "#" test is reached. Column 1
        // gets the highlighting renderer only when no earlier test matched; in the out-of-stock
        // table column 1 is CÓDIGO and takes the availability renderer instead.
        for (int i = 0; i < table.getColumnCount(); i++) {
            String col = table.getColumnName(i).toUpperCase();
            if (col.contains("TOTAL") || col.contains("IMPORTE") || col.contains("GANANCIA")
                    || col.contains("CANTIDAD") || col.contains("PENDIENTE") || col.contains("VENTAS")
                    || col.contains("TICKETS") || col.contains("COMPRAS") || col.contains("COSTO")
                    || col.contains("PIEZAS") || col.contains("EXISTENCIA") || col.contains("STOCK")) {
                table.getColumnModel().getColumn(i).setCellRenderer(rightR);
            } else if (col.contains("CÓDIGO") || col.contains("CODIGO")) {
                table.getColumnModel().getColumn(i).setCellRenderer(new AvailabilityCellRenderer(searchField, i));
            } else if (col.equals("#") || col.equals("ID") || col.contains("FECHA")
                    || col.contains("ESTADO") || col.contains("CAJA") || col.contains("IP") || col.contains("ANTIGÜEDAD")) {
                table.getColumnModel().getColumn(i).setCellRenderer(ctrR);
            } else if (col.equals("PRODUCTO") || col.contains("DESCRIPCI") || i == 1) {
                table.getColumnModel().getColumn(i).setCellRenderer(new HighlightCellRenderer(searchField, i));
            }
        }

        // Shows the selected product's image and a caption with its name and barcode; unlike the
        // stock tab, clearing the selection leaves the last image and caption in place.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            int row = table.getSelectedRow();
            if (row == -1) return;
            // View rows are converted to model rows because rowDataMap is keyed by the model index
            // assigned when fillReport added the row.
            int modelRow = table.convertRowIndexToModel(row);
            Map<String, Object> rowData;
            if ((rowData = rowDataMap.get(modelRow)) == null) return;
            // product_id drives the cache lookup; a missing id becomes 0, and the lookup is
            // skipped.
            int pid = toInt(rowData.get("product_id"));
            String codigo = rowData.get("codigo_barras") != null ? rowData.get("codigo_barras").toString() : "";
            // The caption name prefers producto, then descripcion, else an empty string.
            String nombre = rowData.get("producto") != null ? rowData.get("producto").toString() :
                            rowData.get("descripcion") != null ? rowData.get("descripcion").toString() : "";
            Producto prod = null;
            if (pid > 0) prod = ProductCache.getOrLoad(pid, false);
            // A product whose id is 0 also counts as not found; the untrimmed barcode is then
            // searched with findByName.
            if ((prod == null || prod.getId() == 0) && !codigo.isEmpty())
                prod = ProductCache.findByName(codigo);
            if (prod != null && prod.getId() > 0) {
                imagePanel.loadImage(prod, 150, "");
            } else if (pid > 0) {
                imagePanel.loadImageById(pid, 150, "");
            } else {
                imagePanel.loadImage(null, 150, "");
            }
            // Caption example: name "Leche" and barcode "ABC1" give "📦 Leche [ABC1]"; without a
            // barcode the bracket part is left out.
            infoLabel.setText("📦 " + nombre + (!codigo.isEmpty() ? " [" + codigo + "]" : ""));
        });
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filter();
            }
            public void removeUpdate(DocumentEvent e) {
                filter();
            }
            public void changedUpdate(DocumentEvent e) {
                filter();
            }
            // Unlike the stock tab, the typed text is used as a regular expression and only
            // columns 0 and 1 are searched; blank input removes the filter.
            private void filter() {
                String text = searchField.getText().trim();
                if (text.isEmpty()) {
                    sorter.setRowFilter(null);
                } else {
                    // An incomplete pattern such as "[" throws while compiling, and the catch
                    // drops the filter, so all rows show until the text is valid again.
                    try {
                        sorter.setRowFilter(RowFilter.regexFilter("(?i)" + text, 0, 1));
                    } catch (Exception ex) {
                        sorter.setRowFilter(null);
                    }
                }
            }
        });
        // Same Down-arrow shortcut as the stock search: focus moves to the table and the first
        // visible row is selected.
        searchField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN && table.getRowCount() > 0) {
                    table.requestFocusInWindow();
                    table.setRowSelectionInterval(0, 0);
                    table.scrollRectToVisible(table.getCellRect(0, 0, true));
                }
            }
        });
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds a plain sortable table for report sections that have no image or search; renderers
     * are chosen by header keywords, and the first match wins.
     */
    private static JPanel createTablePanel(DefaultTableModel model) {
        JTable table;
        (table = new JTable(model)).setRowHeight(26);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        // The auto-created sorter lets users sort by clicking a header. The model reports Object
        // for every column, so values compare by their string form, and amounts and counts sort as
        // text rather than by value.
        table.setAutoCreateRowSorter(true);
        DefaultTableCellRenderer rightR;
        (rightR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultTableCellRenderer ctrR;
        (ctrR = new DefaultTableCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        // Keyword examples: "TOTAL VENTAS" is right-aligned, "FECHA MÁS ANTIGUA" and "OPERACIÓN"
        // are centred, and "CLIENTE" or "EMPLEADO" keep the default renderer.
        for (int i = 0; i < table.getColumnCount(); i++) {
            String col = table.getColumnName(i).toUpperCase();
            if (col.contains("TOTAL") || col.contains("IMPORTE") || col.contains("GANANCIA")
                    || col.contains("CANTIDAD") || col.contains("PENDIENTE") || col.contains("VENTAS")
                    || col.contains("TICKETS") || col.contains("COMPRAS") || col.contains("COSTO")
                    || col.contains("PIEZAS") || col.contains("STOCK")) {
                table.getColumnModel().getColumn(i).setCellRenderer(rightR);
            } else if (col.contains("CÓDIGO") || col.contains("CODIGO")) {
                table.getColumnModel().getColumn(i).setCellRenderer(new AvailabilityCellRenderer(null, i));
            } else if (col.equals("#") || col.equals("ID") || col.contains("FECHA")
                    || col.contains("ESTADO") || col.contains("CAJA") || col.contains("IP")
                    || col.contains("ANTIGÜEDAD") || col.contains("DIRECCIÓN")
                    || col.contains("INTENTOS") || col.contains("REF")
                    || col.contains("OPERACIÓN")) {
                table.getColumnModel().getColumn(i).setCellRenderer(ctrR);
            }
        }
        JPanel panel;
        (panel = new JPanel(new BorderLayout())).add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Resets the stock detail area: branch rows, image and label, each null-checked before use.
     */
    final void clearDetail() {
        if (branchDetailModel != null) branchDetailModel.setRowCount(0);
        if (stockImage != null) stockImage.loadImage(null, 150, "");
        if (branchDetailLabel != null) branchDetailLabel.setText("");
    }

    /**
     * Builds one summary card and restyles the caller's label, so the card shows the live value
     * label that fillReport later updates.
     */
    private static JPanel createSummaryCard(String title, JLabel valueLabel, Color valueColor) {
        JPanel card;
        (card = new JPanel(new BorderLayout(2, 2))).setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        JLabel titleLabel;
        (titleLabel = new JLabel(title, SwingConstants.CENTER)).setFont(new Font("Segoe UI", Font.BOLD, 10));
        valueLabel.setFont(new Font("Segoe UI", Font.BOLD, 15));
        valueLabel.setForeground(valueColor);
        card.add(titleLabel, BorderLayout.NORTH);
        card.add(valueLabel, BorderLayout.CENTER);
        return card;
    }

    /**
     * Starts an asynchronous report load for the selected branch and period. It reads the combo
     * and changes widgets before the worker starts, so it belongs on the event thread.
     */
    private void loadPeriod(String newPeriod) {
        period = newPeriod;

        Sucursal suc;
        // Falls back to localBranch when the combo has no Sucursal selected; if that is also null,
        // the method returns before any UI change or counter increment, though period has already
        // been updated.
        if ((suc = branchCombo != null && branchCombo.getSelectedItem() instanceof Sucursal ? (Sucursal) branchCombo.getSelectedItem() : localBranch) == null) {
            return;
        }

        final Sucursal target = suc;
        final Sucursal local  = this.localBranch;
        // The pre-increment gives this request its own number. For example, clicking HOY (request
        // 5) and then AYER (request 6) leaves only request 6 current, so HOY's late result is
        // dropped.
        final long  req      = ++requestCount;
        // The report is built in-process when the target is the local branch (by flag, id or
        // case-insensitive description) or has no usable remote address: blank, localhost or
        // 127.0.0.1. Otherwise it is fetched over HTTP.
        final boolean useLocal = target.isLocal()
                || (local != null && target.getId() == local.getId())
                || target.getUrlWithPort() == null || target.getUrlWithPort().trim().isEmpty()
                || target.getUrlWithPort().contains("localhost")
                || target.getUrlWithPort().contains("127.0.0.1")
                || (local != null && target.getDescripcion().equalsIgnoreCase(local.getDescripcion()));

        progressBar.setVisible(true);
        statusLabel.setText(" [ CONSULTANDO " + newPeriod + "... ] ");
        statusLabel.setForeground(new Color(0, 100, 200));

        // The worker keeps the report build or network call off the event thread; done() runs back
        // on the event thread, where the table models can be touched.
        new javax.swing.SwingWorker<Resultado, Void>() {

            @Override
            protected Resultado doInBackground() {
                Map<String, Object> datos;
                // The code set starts empty and is returned unchanged, so each applied result
                // replaces highlightCodes with an empty set, and isAvailable then answers false
                // for every code.
                Set<String> codigos = Set.of();

                if (useLocal) {
                    Map<String, Object> rm = new javalin.service.ReportesService().buildReport(newPeriod);
                    datos = gson.fromJson(
                            gson.toJson(rm),
                            new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType()
                    );
                } else {
                    // Remote path; any exception here, such as an HTTP error status or a timeout,
                    // resurfaces from get() in done().
                    datos = fetchReport(target, newPeriod);
                }
                return new Resultado(datos, codigos);
            }

            @Override
            protected void done() {
                // The bar is hidden before the staleness check, so a discarded older result also
                // hides it while a newer request may still be running.
                progressBar.setVisible(false);
                try {
                    // get() rethrows a worker failure wrapped in ExecutionException, which reaches
                    // the catch below. Exceptions thrown by fillReport itself, such as a failed
                    // cast of an unexpected value, reach it too.
                    Resultado resultado = get();
                    // Una consulta más reciente ya está en curso
                    if (req != requestCount) return;
                    highlightCodes = resultado.codigos();
                    fillReport(resultado.datos());
                    statusLabel.setText(" [ LISTO ] ");
                    statusLabel.setForeground(new Color(0, 150, 0));
                } catch (Exception e) {
                    // Failures of stale requests are ignored as well, so an old error cannot wipe
                    // tables already filled by a newer request.
                    if (req != requestCount) return;
                    // Only the tables and detail areas are cleared; clearAllTables does not reset
                    // the summary labels, so they keep their last values.
                    clearAllTables();
                    statusLabel.setText(" ❌ ERROR AL CARGAR ");
                    statusLabel.setForeground(Color.RED);
                }
            }
        }.execute();
    }

    /**
     * Carries the parsed report map and the code set from the worker to done().
     */
    final record Resultado(Map<String, Object> datos, Set<String> codigos) {

    }

    @SneakyThrows
    final Map<String, Object> fetchReport(Sucursal suc, String period) {
        String baseUrl = Sucursal.buildUrl(suc.getUrlWithPort(), suc.getPuertoApi());
        // The period is URL-encoded, so a code such as ESTA_SEMANA is sent unchanged, while spaces
        // become plus signs: "ESTE MES" becomes ESTE+MES.
        URI uri = URI.create(baseUrl + "/api/reportes?period=" + URLEncoder.encode(period, StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setRequestMethod("GET");
        // Connect and read timeouts of 6 and 12 seconds bound how long the progress bar can spin
        // for an unreachable branch; with the default of zero the connection would wait
        // indefinitely.
        conn.setConnectTimeout(6_000);
        conn.setReadTimeout(12_000);
        try {
            int code;
            // Any status other than 200, including 204, is turned into an exception carrying the
            // code, such as "HTTP 500".
            if ((code = conn.getResponseCode()) != 200) {
                throw new RuntimeException("HTTP " + code);
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which is harmless for JSON: line breaks are
                // only whitespace between tokens and cannot appear raw inside strings.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // An empty body parses to null, which then fails inside fillReport and is reported
                // as a load error.
                return gson.fromJson(sb.toString(), new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());
            }
        } finally {
            // disconnect runs in finally, so the connection is released on both the error path and
            // the success path.
            conn.disconnect();
        }
    }

    /**
     * Rebuilds each table from the report map. Every section accepts key fallbacks and tolerates
     * absent keys, so a response that omits a section leaves its table empty.
     */
    private void fillReport(Map<String, Object> data) {
        // Clearing first also resets the row maps, so the model indices recorded below start again
        // at 0 and stay aligned with the models.
        clearAllTables();
        Map<String, Object> summary;
        // The summary cast assumes a map; any other JSON type throws ClassCastException, which
        // done() reports as a load error.
        if ((summary = (Map) data.get("summary")) != null) {
            salesTotalLabel.setText(AppUtils.formatMoney(toDouble(summary.get("importes"))));
            profitLabel.setText(AppUtils.formatMoney(toDouble(summary.get("ganancias"))));
            soldCountLabel.setText(AppUtils.formatQuantity(toFloat(summary.get("productos_vendidos"))));
            // The ticket count is shown as a plain integer, so a Double 12.0 from Gson prints as
            // 12.
            ticketCountLabel.setText(String.valueOf(toInt(summary.get("num_ventas"))));
        } else {
            salesTotalLabel.setText("$ 0.00");
            profitLabel.setText("$ 0.00");
            soldCountLabel.setText("0");
            ticketCountLabel.setText("0");
        }
        pendingCreditLabel.setText(AppUtils.formatMoney(toDouble(data.get("pendingSalesPeriod"))));
        Map<String, Object> purchaseSummary;
        if ((purchaseSummary = (Map) data.get("purchaseSummary")) != null) {
            purchasesLabel.setText(AppUtils.formatMoney(toDouble(purchaseSummary.get("compras_total"))));
        } else {
            purchasesLabel.setText("$ 0.00");
        }

        Object soldProductsObj;
        // Each sold row takes the first present key of each pair: cantidad_presentacion_total
        // before cantidad, importe_total before importe, ganancia_total before ganancia. Present
        // means non-null, so a stored 0 in the first key still wins.
        if ((soldProductsObj = data.get("soldProducts")) instanceof List) {
            // Display numbers start at 1 and count only map entries; non-map items are skipped
            // without using up a number.
            int idx = 1;
            for (Object o : (List) soldProductsObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    String producto = row.get("producto") != null ? row.get("producto").toString()
                            : row.get("descripcion") != null ? row.get("descripcion").toString() : "";
                    float cant = row.get("cantidad_presentacion_total") != null ? toFloat(row.get("cantidad_presentacion_total"))
                            : toFloat(row.get("cantidad"));
                    double importe = row.get("importe_total") != null ? toDouble(row.get("importe_total")) : toDouble(row.get("importe"));
                    double ganancia = row.get("ganancia_total") != null ? toDouble(row.get("ganancia_total")) : toDouble(row.get("ganancia"));
                    int numVentas = toInt(row.get("num_ventas"));
                    // The model index is read before addRow, so it equals the index the new row
                    // receives; with 3 rows already present, the next row is stored under 3.
                    int modelRow = soldModel.getRowCount();
                    soldRows.put(modelRow, row);
                    soldModel.addRow(new Object[]{idx++, producto, AppUtils.formatQuantity(cant),
                        AppUtils.formatMoney(importe), AppUtils.formatMoney(ganancia), numVentas});
                }
            }
            // Selecting the first visible row fires the search panel's listener, which loads that
            // product's image and caption at once.
            if (soldTable.getRowCount() > 0) {
                soldTable.setRowSelectionInterval(0, 0);
            }
        }

        Object empObj;
        // Employee rows fall back from empleado to nombre to the literal "Empleado", and from
        // num_tickets and total_ventas to num_ventas and total.
        if ((empObj = data.get("ventasPorEmpleado")) instanceof List) {
            for (Object o : (List) empObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    String empleado = row.get("empleado") != null ? row.get("empleado").toString()
                            : row.get("nombre") != null ? row.get("nombre").toString() : "Empleado";
                    int num_ventas = row.get("num_tickets") != null ? toInt(row.get("num_tickets"))
                            : toInt(row.get("num_ventas"));
                    double total = row.get("total_ventas") != null ? toDouble(row.get("total_ventas"))
                            : toDouble(row.get("total"));
                    double ganancia = toDouble(row.get("ganancia"));
                    employeeModel.addRow(new Object[]{empleado, num_ventas, AppUtils.formatMoney(total), AppUtils.formatMoney(ganancia)});
                }
            }
        }

        Object pagoObj;
        // Payment totals may come as an object mapping names to amounts, or as a list of {label,
        // value} objects; the client, zone and sale-type sections below accept the same two
        // shapes.
        if ((pagoObj = data.get("ventasPorFormaPago")) instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pagoObj).entrySet()) {
                // Map entries appear in the map's iteration order; a null key shows as "N/A".
                paymentModel.addRow(new Object[]{entry.getKey() != null ? entry.getKey().toString() : "N/A",
                    AppUtils.formatMoney(toDouble(entry.getValue()))});
            }
        } else if (pagoObj instanceof List) {
            for (Object o : (List) pagoObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    // List rows use label as it is, so a missing label leaves an empty cell, while
                    // a missing value formats as zero.
                    paymentModel.addRow(new Object[]{row.get("label"), AppUtils.formatMoney(toDouble(row.get("value")))});
                }
            }
        }

        Object cajaObj;
        if ((cajaObj = data.get("ventasPorCaja")) instanceof List) {
            for (Object o : (List) cajaObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    // Without a caja name the label is built from the raw id_caja value, so a
                    // missing id gives "CAJA #null".
                    String caja = row.get("caja") != null ? row.get("caja").toString()
                            : "CAJA #" + row.get("id_caja");
                    int num_tickets = row.get("num_tickets") != null ? toInt(row.get("num_tickets"))
                            : toInt(row.get("num_ventas"));
                    double total = row.get("total_ventas") != null ? toDouble(row.get("total_ventas"))
                            : toDouble(row.get("total"));
                    double ganancia = toDouble(row.get("ganancia"));
                    cashBoxModel.addRow(new Object[]{caja, num_tickets, AppUtils.formatMoney(total), AppUtils.formatMoney(ganancia)});
                }
            }
        }

        Object clienteObj;
        // Null keys become "Cliente" here, and "Zona" in the zone section below.
        if ((clienteObj = data.get("ventasPorCliente")) instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) clienteObj).entrySet()) {
                topClientModel.addRow(new Object[]{entry.getKey() != null ? entry.getKey().toString() : "Cliente",
                    AppUtils.formatMoney(toDouble(entry.getValue()))});
            }
        } else if (clienteObj instanceof List) {
            for (Object o : (List) clienteObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    topClientModel.addRow(new Object[]{row.get("label"), AppUtils.formatMoney(toDouble(row.get("value")))});
                }
            }
        }

        Object zonaObj;
        if ((zonaObj = data.get("ventasPorZona")) instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) zonaObj).entrySet()) {
                zoneModel.addRow(new Object[]{entry.getKey() != null ? entry.getKey().toString() : "Zona",
                    AppUtils.formatMoney(toDouble(entry.getValue()))});
            }
        } else if (zonaObj instanceof List) {
            for (Object o : (List) zonaObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    zoneModel.addRow(new Object[]{row.get("label"), AppUtils.formatMoney(toDouble(row.get("value")))});
                }
            }
        }

        Object purchasedObj;
        // Purchased rows use the same index bookkeeping as sold rows: purchasedRows is keyed by
        // the model index read before each addRow.
        if ((purchasedObj = data.get("purchasedProducts")) instanceof List) {
            int pidx = 1;
            for (Object o : (List) purchasedObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    String prod = row.get("producto") != null ? row.get("producto").toString()
                            : row.get("descripcion") != null ? row.get("descripcion").toString() : "";
                    // cantidad_comprada and costo_total are preferred, falling back to cantidad
                    // and importe.
                    float cant = row.get("cantidad_comprada") != null ? toFloat(row.get("cantidad_comprada"))
                            : toFloat(row.get("cantidad"));
                    double costo = row.get("costo_total") != null ? toDouble(row.get("costo_total")) : toDouble(row.get("importe"));
                    int num_compras = toInt(row.get("num_compras"));
                    int modelRow = purchasedModel.getRowCount();
                    purchasedRows.put(modelRow, row);
                    purchasedModel.addRow(new Object[]{pidx++, prod, AppUtils.formatQuantity(cant),
                        AppUtils.formatMoney(costo), num_compras});
                }
            }
            if (purchasedTable.getRowCount() > 0) {
                purchasedTable.setRowSelectionInterval(0, 0);
            }
        }

        Object rcvObj;
        // Receivable rows fall back from id_cliente to id, from fecha_mas_antigua to fecha and
        // from pendiente_total to pendiente. The age gets a " DÍAS" suffix only when
        // dias_antiguedad is present; otherwise the cell is empty.
        if ((rcvObj = data.get("cuentasPorCobrar")) instanceof List) {
            for (Object o : (List) rcvObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    Object idCliente = row.get("id_cliente") != null ? row.get("id_cliente") : row.get("id");
                    Object cliente = row.get("cliente");
                    int numVentas = toInt(row.get("num_ventas"));
                    Object fechaAntigua = row.get("fecha_mas_antigua") != null ? row.get("fecha_mas_antigua") : row.get("fecha");
                    String dias = row.get("dias_antiguedad") != null ? row.get("dias_antiguedad") + " DÍAS" : "";
                    double saldo = row.get("pendiente_total") != null ? toDouble(row.get("pendiente_total")) : toDouble(row.get("pendiente"));
                    Object comentario = row.get("comentario") != null ? row.get("comentario") : "";
                    receivableModel.addRow(new Object[]{idCliente, cliente, numVentas, fechaAntigua, dias, AppUtils.formatMoney(saldo), comentario});
                }
            }
        }

        Object sesObj;
        // Session rows fill gaps with defaults: empty user, name, date, status and comment, "CAJA
        // #1" when id_caja is missing and "localhost" when ip_address is missing.
        if ((sesObj = data.get("iniciosSesion")) instanceof List) {
            for (Object o : (List) sesObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    Object id = row.get("id");
                    Object usuario = row.get("empleado_usuario") != null ? row.get("empleado_usuario") : row.get("usuario") != null ? row.get("usuario") : "";
                    Object nombre = row.get("empleado_nombre") != null ? row.get("empleado_nombre") : row.get("nombre") != null ? row.get("nombre") : "";
                    Object fecha = row.get("fecha") != null ? row.get("fecha") : "";
                    Object status = row.get("status") != null ? row.get("status") : "";
                    String cajaStr = row.get("id_caja") != null ? "CAJA #" + row.get("id_caja") : "CAJA #1";
                    Object ip = row.get("ip_address") != null ? row.get("ip_address") : "localhost";
                    Object comentario = row.get("comentario") != null ? row.get("comentario") : "";
                    sessionModel.addRow(new Object[]{id, usuario, nombre, fecha, status, cajaStr, ip, comentario});
                }
            }
        }

        Object ticketObj;
        // Ticket numbers are prefixed with "#", and a missing venta_id shows as "#0".
        if ((ticketObj = data.get("detailedSalesData")) instanceof List) {
            for (Object o : (List) ticketObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    String ticket = row.get("venta_id") != null ? "#" + row.get("venta_id") : "#0";
                    Object fecha = row.get("fecha") != null ? row.get("fecha") : "";
                    double total = toDouble(row.get("total"));
                    double ganancia = toDouble(row.get("total_ganancia"));
                    int numArt = toInt(row.get("num_productos"));
                    ticketModel.addRow(new Object[]{ticket, fecha, AppUtils.formatMoney(total), AppUtils.formatMoney(ganancia), numArt});
                }
            }
        }

        Object tipoObj;
        if ((tipoObj = data.get("ventasPorTipo")) instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) tipoObj).entrySet()) {
                saleTypeModel.addRow(new Object[]{entry.getKey() != null ? entry.getKey().toString() : "N/A",
                    AppUtils.formatMoney(toDouble(entry.getValue()))});
            }
        } else if (tipoObj instanceof List) {
            for (Object o : (List) tipoObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    saleTypeModel.addRow(new Object[]{row.get("label"), AppUtils.formatMoney(toDouble(row.get("value")))});
                }
            }
        }

        Object chartObj;
        // Daily rows read total and total_ganancia; absent amounts format as zero.
        if ((chartObj = data.get("salesChart")) instanceof List) {
            for (Object o : (List) chartObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    Object fecha = row.get("fecha") != null ? row.get("fecha") : "";
                    double total = toDouble(row.get("total"));
                    double ganancia = toDouble(row.get("total_ganancia"));
                    dailyModel.addRow(new Object[]{fecha, AppUtils.formatMoney(total), AppUtils.formatMoney(ganancia)});
                }
            }
        }

        Object bajaObj;
        // Low-rotation rows show only the total quantity from cantidad_total, and the raw map is
        // kept in lowRotationRows for the image lookup.
        if ((bajaObj = data.get("productosMenosVendidos")) instanceof List) {
            int bidx = 1;
            for (Object o : (List) bajaObj) {
                if (o instanceof Map) {
                    Map<String, Object> row = (Map) o;
                    String prod = row.get("producto") != null ? row.get("producto").toString()
                            : row.get("descripcion") != null ? row.get("descripcion").toString() : "";
                    float cantidad = toFloat(row.get("cantidad_total"));
                    int modelRow = lowRotationModel.getRowCount();
                    lowRotationRows.put(modelRow, row);
                    lowRotationModel.addRow(new Object[]{bidx++, prod, AppUtils.formatQuantity(cantidad)});
                }
            }
            if (lowRotationTable.getRowCount() > 0) {
                lowRotationTable.setRowSelectionInterval(0, 0);
            }
        }

        Object stockObj;
        // The count label uses the full list size, so non-map items are counted even though they
        // add no row.
        if ((stockObj = data.get("consultasStock")) instanceof List) {
            List list = (List) stockObj;
            if (stockCountLabel != null) stockCountLabel.setText(list.size() + " consultas registradas");
            stockRows.clear();
            // Display numbering starts at 1, while the stockRows keys use the model index starting
            // at 0.
            int row = 1;

            for (Object item : list) {
                if (item instanceof Map) {

                    Map stock = (Map) item;

                    // idx is taken before addRow, so stockRows.get(idx) later returns this map for
                    // the new row.
                    int idx = stockModel.getRowCount();
                    stockRows.put(idx, stock);

                    String fecha = stock.get("fecha") != null ? stock.get("fecha").toString() : "";
                    String direccion = (stock.get("tipo_direccion") != null) ? stock.get("tipo_direccion").toString() : "";
                    String modulo = (stock.get("origen_modulo") != null) ? stock.get("origen_modulo").toString() : "";
                    String empleado = stock.get("nombre_empleado") != null ? stock.get("nombre_empleado").toString() : "";
                    String sucursal = stock.get("nombre_sucursal_destino") != null ? stock.get("nombre_sucursal_destino").toString() : "";
                    String codigo = stock.get("codigo_barras") != null ? stock.get("codigo_barras").toString() : "";
                    String desc = stock.get("descripcion") != null ? stock.get("descripcion").toString() : "";
                    float existLocal = toFloat(stock.get("existencia_local"));
                    float existRemota = toFloat(stock.get("total_existencia_remota"));
                    int sucConStock = toInt(stock.get("sucursales_con_stock"));

                    // The value order must match the nine stockModel columns, from the row number
                    // to the branch count.
                    stockModel.addRow(new Object[]{
                        row++, fecha,
                        empleado,
                        sucursal, codigo, desc,
                        AppUtils.formatQuantity(existLocal), AppUtils.formatQuantity(existRemota),
                        sucConStock
                    });
                }
            }
            // Selecting the first row makes the listener fill the branch detail at once; an empty
            // result clears the detail area instead.
            if (stockTable != null && stockTable.getRowCount() > 0) {
                stockTable.setRowSelectionInterval(0, 0);
            } else {
                clearDetail();
            }
        }

        Object agotadosObj;
        // Out-of-stock rows show codigo_barras in column 1 and store the raw map, so the shared
        // listener can load the product image.
        if ((agotadosObj = data.get("productosAgotados")) instanceof List) {
            List listAg = (List) agotadosObj;
            // This count text is replaced when the first row is selected below, because the search
            // panel's listener writes the product caption into the same label.
            if (stockOutInfoLabel != null) stockOutInfoLabel.setText(listAg.size() + " productos agotados");
            stockOutRows.clear();
            int aidx = 1;
            for (Object item : listAg) {
                if (item instanceof Map) {
                    Map ag = (Map) item;
                    String codigo = ag.get("codigo_barras") != null ? ag.get("codigo_barras").toString() : "";
                    String producto = ag.get("producto") != null ? ag.get("producto").toString() : ag.get("descripcion") != null ? ag
                            .get("descripcion").toString() : "";
                    float existencia = toFloat(ag.get("existencia"));
                    float stockMin = toFloat(ag.get("stock_minimo"));
                    double precioCompra = toDouble(ag.get("precio_compra"));
                    double precioVenta = toDouble(ag.get("precio_venta"));
                    int modelRow = stockOutModel.getRowCount();
                    stockOutRows.put(modelRow, ag);
                    stockOutModel.addRow(new Object[]{aidx++, codigo, producto, AppUtils.formatQuantity(existencia), AppUtils.formatQuantity(stockMin), AppUtils
                                        .formatMoney(precioCompra), AppUtils.formatMoney(precioVenta)});
                }
            }
            if (stockOutTable != null && stockOutTable.getRowCount() > 0) {
                stockOutTable.setRowSelectionInterval(0, 0);
            }
        } else if (stockOutInfoLabel != null) {
            // Without a productosAgotados list the label shows a zero count instead of staying
            // blank.
            stockOutInfoLabel.setText("0 productos agotados");
        }

        Object retryObj;
        // Retry-queue rows: a blank sucursal_destino falls back to "Sucursal #" plus the raw id, a
        // reference id of 0 or less shows a dash, and an empty ultimo_error shows "En cola".
        if ((retryObj = data.get("colaSincronizacion")) instanceof List) {
            List lista = (List) retryObj;
            if (retryTitleLabel != null) retryTitleLabel.setText("Cola de sincronización: " + lista.size() + " operaciones pendientes");
            int ridx = 1;
            for (Object o : lista) {
                if (o instanceof Map) {
                    Map rMap = (Map) o;
                    String sucursalNombre = (rMap.get("sucursal_destino") != null && !rMap.get("sucursal_destino").toString().trim().isEmpty())
                            ? rMap.get("sucursal_destino").toString() : "Sucursal #" + rMap.get("id_sucursal_destino");
                    String operacion = rMap.get("operacion") != null ? rMap.get("operacion").toString() : "";
                    int refId = toInt(rMap.get("id_referencia"));
                    int numIntentos = toInt(rMap.get("intentos"));
                    String error = rMap.get("ultimo_error") != null ? rMap.get("ultimo_error").toString() : "";
                    String creado = rMap.get("creado") != null ? rMap.get("creado").toString() : "";
                    String actualizado = rMap.get("actualizado") != null ? rMap.get("actualizado").toString() : "";
                    retryModel.addRow(new Object[]{
                        ridx++,
                        sucursalNombre,
                        operacion,
                        refId > 0 ? "#" + refId : "—",
                        numIntentos,
                        error.isEmpty() ? "En cola" : error,
                        creado,
                        actualizado
                    });
                }
            }
        } else {
            // Without a queue list the title still reports zero pending operations.
            if (retryTitleLabel != null) {
                retryTitleLabel.setText("Cola de sincronización: 0 operaciones pendientes");
            }
        }
    }

    /**
     * Empties each report table, the four product row maps, stockRows, the images, the captions
     * and the stock detail; the summary labels are not touched here, and fillReport sets them
     * itself.
     */
    final void clearAllTables() {
        soldRows.clear();
        purchasedRows.clear();
        lowRotationRows.clear();
        stockOutRows.clear();
        // The images and captions are reset together with the row maps, so nothing from the
        // previous report stays visible for a row that no longer exists.
        if (soldImage != null) soldImage.loadImage(null, 150, "");
        if (purchasedImage != null) purchasedImage.loadImage(null, 150, "");
        if (lowRotationImage != null) lowRotationImage.loadImage(null, 150, "");
        if (stockOutImage != null) stockOutImage.loadImage(null, 150, "");
        if (soldCountInfoLabel != null) soldCountInfoLabel.setText(" ");
        if (purchasedInfoLabel != null) purchasedInfoLabel.setText(" ");
        if (lowRotationInfoLabel != null) lowRotationInfoLabel.setText(" ");
        if (stockOutInfoLabel != null) stockOutInfoLabel.setText(" ");
        soldModel.setRowCount(0);
        if (stockOutModel != null) stockOutModel.setRowCount(0);
        ticketModel.setRowCount(0);
        purchasedModel.setRowCount(0);
        employeeModel.setRowCount(0);
        paymentModel.setRowCount(0);
        saleTypeModel.setRowCount(0);
        cashBoxModel.setRowCount(0);
        topClientModel.setRowCount(0);
        zoneModel.setRowCount(0);
        dailyModel.setRowCount(0);
        lowRotationModel.setRowCount(0);
        receivableModel.setRowCount(0);
        sessionModel.setRowCount(0);
        if (stockModel != null) stockModel.setRowCount(0);
        stockRows.clear();
        clearDetail();
        if (stockCountLabel != null) stockCountLabel.setText("");
        if (retryModel != null) retryModel.setRowCount(0);
    }

    /**
     * Lenient conversion used for numeric fields: null gives 0, any Number is converted directly,
     * text is parsed, and unparsable text such as "N/A" gives 0 instead of throwing.
     */
    private static double toDouble(Object val) {
        if (val == null) return 0;
        if (val instanceof Number) return ((Number) val).doubleValue();
        try {
            return Double.parseDouble(val.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Float variant with the same rules: "3.5" gives 3.5f and null gives 0.
     */
    private static float toFloat(Object val) {
        if (val == null) return 0;
        if (val instanceof Number) return ((Number) val).floatValue();
        try {
            return Float.parseFloat(val.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses through Double and truncates toward zero, so "7.9" and 7.9 both give 7 and "-2.5"
     * gives -2; unparsable text gives 0.
     */
    private static int toInt(Object val) {
        if (val == null) return 0;
        if (val instanceof Number) return ((Number) val).intValue();
        try {
            return (int) Double.parseDouble(val.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps each period button to the period code sent in the report request; the codes use
     * underscores, as in ESTE_ANIO for the year button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src;
        if ((src = e.getSource()) == btnToday) {
            loadPeriod("HOY");
        } else if (src == btnYesterday) {
            loadPeriod("AYER");
        } else if (src == btnWeek) {
            loadPeriod("ESTA_SEMANA");
        } else if (src == btnFortnight) {
            loadPeriod("ESTA_QUINCENA");
        } else if (src == btnMonth) {
            loadPeriod("ESTE_MES");
        } else if (src == btnYear) {
            loadPeriod("ESTE_ANIO");
        } else if (src == btnAll) {
            loadPeriod("TODOS");
        } else if (src == btnRefresh) {
            // Refresh resends the current period for the branch now selected, starting a new
            // request number, so any result still in flight is discarded.
            loadPeriod(period);
        }
    }
}
