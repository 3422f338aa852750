/*
 * Shows a read-only, modal view of one purchase ticket: a header with provider, user, date,
 * comment and total, a searchable product table, optional tabs for physical changes and credit
 * notes, and a footer of totals. All data is fetched inside the constructor, so the dialog is
 * fully built when construction returns and the caller only has to make it visible. Header values
 * passed in take priority, and the stored Ticket record is loaded as a fallback only in some
 * cases. The search field's key listener calls filterRows, which changes the row filter on the
 * product table's sorter; the other tabs are never filtered. The close button, the default-button
 * key and Escape all end in dispose.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import modelo.notacredito.CreditNoteLine;
import modelo.notacredito.PhysicalChangeDetail;
import modelo.notacredito.Ticket;
import modelo.notacredito.TicketDetail;

import vista.compras_proveedor.HighlightCellRenderer;

/**
 * Implements ActionListener so the close button can send its clicks to actionPerformed; the Escape
 * binding skips that path and calls dispose directly.
 */
public final class TicketDetailDialog extends JDialog implements ActionListener {

    private final int ticketId;
    private final String providerName;
    private final String userName;
    private final String date;
    private final String comment;
    /**
     * Holds either the caller's positive total or the stored ticket total; when it ends up 0, the
     * footer shows its own computed net sum instead.
     */
    private final float total;
    /**
     * Loaded once by ticket id in the constructor and never reloaded in this class; the list
     * decides which tax columns stay visible and feeds the footer sums.
     */
    private final List<TicketDetail> products;
    private final List<PhysicalChangeDetail> physicalChanges;
    private final List<CreditNoteLine> creditNotes;
    private JTable table;
    private DetalleCompraTableModel productModel;
    /**
     * Created after the product model and installed on the table; filterRows only replaces its row
     * filter, so any header sort the user chose stays in place.
     */
    private TableRowSorter<DetalleCompraTableModel> rowSorter;
    private JTextField searchField;
    private JButton closeButton;

    /**
     * All four string arguments must be non-null, because isEmpty is called on each before any
     * fallback is tried. An empty string or a total of 0 or less means the value is unknown and
     * triggers the fallbacks below.
     */
    public TicketDetailDialog(Window owner, int ticketId, String proveedor, String usuario, String fecha, String comentario, float total) {
        // The title has to be built inline because the super call must come first; the bracketed
        // provider part is left out when no provider was passed.
        super(owner, "Detalle del Ticket #" + ticketId
                + (proveedor.isEmpty() ? "" : " - [" + proveedor + "]")
                + " By DevAutor",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.ticketId = ticketId;

        Ticket ticketObj = null;
        // The stored record is loaded only when the provider is empty or the total is not
        // positive. A missing user, date or comment on its own does not load it, so with a
        // provider and a positive total an empty date simply becomes empty text.
        if (proveedor.isEmpty() || total <= 0) {
            ticketObj = new Ticket(ticketId);
        }

        // Provider is chosen in order: the argument, then the loaded ticket's provider name, then
        // the generic label; a record with no provider falls straight to the label.
        this.providerName = !proveedor.isEmpty() ? proveedor : (ticketObj != null && ticketObj.getProveedor() != null ? ticketObj.getProveedor().getNombre() : "PROVEEDOR GENERAL");
        this.userName = !usuario.isEmpty() ? usuario : "ADMIN";
        this.date = !fecha.isEmpty() ? fecha : (ticketObj != null && ticketObj.getFecha() != null ? ticketObj.getFecha() : "");
        // A comment whose text is "null" in any letter case counts as absent, both for the
        // argument and for the stored value, so it never reaches the header.
        this.comment = !comentario.isEmpty() && !"null".equalsIgnoreCase(comentario) ? comentario : (ticketObj != null && ticketObj.getComentario() != null && !"null".equalsIgnoreCase(ticketObj.getComentario()) ? ticketObj.getComentario() : "");
        // For example, a total of 0 with a loaded record whose stored total is 350.5 gives 350.5;
        // with no record loaded it stays 0.
        this.total = total > 0 ? total : (ticketObj != null ? ticketObj.getTotalPagar() : 0f);

        TicketDetail detail = new TicketDetail();
        // Three separate lookups by the same ticket id; each list sizes its tab title and feeds
        // the footer sums, and an empty change or credit-note list means its tab is not added.
        this.products = detail.findByTicketId(ticketId);
        this.physicalChanges = new PhysicalChangeDetail().findByTicketId(ticketId);
        this.creditNotes = new CreditNoteLine().findByTicket(ticketId);

        ImageIcon icon = AppUtils.loadIcon("receipt_25x25.png");
        if (icon != null) {
            super.setIconImage(icon.getImage());
        }
        super.setLayout(new BorderLayout());

        // Header con info del ticket
        JPanel headerPanel = new JPanel(new BorderLayout());
        JPanel topInfo = new JPanel(new BorderLayout(15, 0));
        topInfo.setBackground(Color.WHITE);
        topInfo.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(215, 215, 215)),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)));

        // Falls back to the smaller receipt icon when the large image does not load, detected by
        // the label having no icon.
        JLabel imgLabel = new JLabel(AppUtils.loadIcon("precio_compra_50x50.png"));
        if (imgLabel.getIcon() == null) {
            imgLabel = new JLabel(AppUtils.loadIcon("receipt_25x25.png"));
        }
        topInfo.add(imgLabel, BorderLayout.WEST);

        JPanel infoText = new JPanel();
        infoText.setOpaque(false);
        infoText.setLayout(new BoxLayout(infoText, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("TICKET #" + this.ticketId + "  •  " + this.providerName.toUpperCase());
        title.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 17));
        title.setForeground(new Color(25, 75, 140));

        StringBuilder info = new StringBuilder();
        info.append("USUARIO: ").append(this.userName.toUpperCase());
        // The date part is skipped when the resolved date is empty, leaving only the user in the
        // info line.
        if (!this.date.isEmpty()) {
            info.append("   |   FECHA: ").append(this.date);
        }
        JLabel infoLabel = new JLabel(info.toString());
        infoLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        infoLabel.setForeground(new Color(80, 80, 80));

        infoText.add(title);
        infoText.add(Box.createVerticalStrut(3));
        infoText.add(infoLabel);

        // The comment line, with its spacing strut, is added only for a non-empty resolved
        // comment, so the header is one line shorter otherwise.
        if (!this.comment.isEmpty()) {
            JLabel commentLabel = new JLabel("COMENTARIO: " + this.comment);
            commentLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.ITALIC, 12));
            commentLabel.setForeground(new Color(110, 110, 110));
            infoText.add(Box.createVerticalStrut(2));
            infoText.add(commentLabel);
        }
        topInfo.add(infoText, BorderLayout.CENTER);

        // Total del ticket
        JPanel totalPanel = new JPanel();
        totalPanel.setOpaque(false);
        totalPanel.setLayout(new BoxLayout(totalPanel, BoxLayout.Y_AXIS));

        JLabel totalLabel = new JLabel("TOTAL DEL TICKET", SwingConstants.RIGHT);
        totalLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 11));
        totalLabel.setForeground(new Color(120, 120, 120));
        totalLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        JLabel totalAmount = new JLabel(AppUtils.formatCurrency(this.total), SwingConstants.RIGHT);
        totalAmount.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 22));
        totalAmount.setForeground(new Color(30, 125, 30));
        totalAmount.setAlignmentX(Component.RIGHT_ALIGNMENT);

        totalPanel.add(totalLabel);
        totalPanel.add(totalAmount);
        topInfo.add(totalPanel, BorderLayout.EAST);

        headerPanel.add(topInfo, BorderLayout.NORTH);

        // Barra de búsqueda
        JPanel searchBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
        searchBar.setBackground(new Color(245, 247, 250));
        searchBar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(220, 220, 220)));
        JLabel searchLabel = new JLabel(AppStrings.SEARCH_LABEL + " : ");
        searchLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        this.searchField = new JTextField(25);
        this.searchField.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        // keyReleased runs after the typed key has changed the field, so filterRows reads the
        // updated text, deletions included.
        this.searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                filterRows(searchField.getText());
            }
        });
        searchBar.add(searchLabel);
        searchBar.add(this.searchField);
        headerPanel.add(searchBar, BorderLayout.SOUTH);

        super.add(headerPanel, BorderLayout.NORTH);

        // Tabs
        JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));

        // TablaDetalle: Productos
        JPanel productPanel = new JPanel(new BorderLayout());
        // The model wraps the products list; the fixed column indices 0 to 10 used below require
        // this model to expose at least eleven columns.
        this.productModel = new DetalleCompraTableModel(this.products);
        this.table = new JTable(this.productModel);
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        this.table.setRowHeight(22);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Header reordering is off, which keeps view column indices equal to model indices so the
        // index-based renderers and widths below land on the right columns.
        this.table.getTableHeader().setReorderingAllowed(false);
        this.table.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));

        // Ordenamiento
        this.rowSorter = new TableRowSorter<>(this.productModel);
        this.table.setRowSorter(this.rowSorter);

        // Renderers
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Selected cells keep the table's selection colors; only unselected cells get the green
        // background with bold white text.
        DefaultTableCellRenderer greenRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                Component cp = super.getTableCellRendererComponent(t, v, s, f, r, c);
                if (!s) {
                    cp.setBackground(new Color(34, 139, 34));
                    cp.setForeground(Color.WHITE);
                    cp.setFont(cp.getFont().deriveFont(Font.BOLD));
                }
                setHorizontalAlignment(SwingConstants.CENTER);
                return cp;
            }
        };

        // Only a value whose text equals "GRATIS", ignoring case, is made bold, and green when not
        // selected; every other value is just centered.
        DefaultTableCellRenderer gratisRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                Component cp = super.getTableCellRendererComponent(t, v, s, f, r, c);
                setHorizontalAlignment(SwingConstants.CENTER);
                if (v != null && "GRATIS".equalsIgnoreCase(v.toString())) {
                    if (!s) {
                        cp.setForeground(new Color(0, 140, 0));
                    }
                    cp.setFont(cp.getFont().deriveFont(Font.BOLD));
                }
                return cp;
            }
        };

        // Whole numbers lose their decimals and others show two, e.g. 3.0 shows "3" and 2.5 shows
        // "2.50"; values that are not numbers keep the default text.
        DefaultTableCellRenderer numberRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                Component cp = super.getTableCellRendererComponent(t, v, s, f, r, c);
                setHorizontalAlignment(SwingConstants.RIGHT);
                if (v instanceof Number) {
                    float val = ((Number) v).floatValue();
                    if (val == (long) val) {
                        setText(String.format("%d", (long) val));
                    } else {
                        setText(String.format("%.2f", val));
                    }
                }
                return cp;
            }
        };

        HighlightCellRenderer highlightRenderer = new HighlightCellRenderer();

        // Columns 6 and 10 share one HighlightCellRenderer instance; the percent renderers on 7 to
        // 9 are created one per column.
        this.table.getColumnModel().getColumn(0).setCellRenderer(centerRenderer);
        this.table.getColumnModel().getColumn(1).setCellRenderer(greenRenderer);
        this.table.getColumnModel().getColumn(3).setCellRenderer(gratisRenderer);
        this.table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(5).setCellRenderer(numberRenderer);
        this.table.getColumnModel().getColumn(6).setCellRenderer(highlightRenderer);
        this.table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newPercentField());
        this.table.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newPercentField());
        this.table.getColumnModel().getColumn(9).setCellRenderer(FormattedNumberField.newPercentField());
        this.table.getColumnModel().getColumn(10).setCellRenderer(highlightRenderer);

        // Anchos de columna
        this.table.getColumnModel().getColumn(0).setPreferredWidth(40);
        this.table.getColumnModel().getColumn(0).setMaxWidth(55);
        this.table.getColumnModel().getColumn(1).setPreferredWidth(140);
        this.table.getColumnModel().getColumn(2).setPreferredWidth(280); // Descripción más ancha
        this.table.getColumnModel().getColumn(3).setPreferredWidth(100);
        this.table.getColumnModel().getColumn(4).setPreferredWidth(95);
        this.table.getColumnModel().getColumn(5).setPreferredWidth(75);
        this.table.getColumnModel().getColumn(6).setPreferredWidth(95);
        this.table.getColumnModel().getColumn(7).setPreferredWidth(70); // Desc. Columna 7
        this.table.getColumnModel().getColumn(8).setPreferredWidth(70); // IEPS Columna 8
        this.table.getColumnModel().getColumn(9).setPreferredWidth(70); // IVA Columna 9
        this.table.getColumnModel().getColumn(10).setPreferredWidth(100);

        // Ocultar columnas sin datos para TablaDetalle de Compra
        boolean hasDescuentoGlobal = this.products.stream().anyMatch(p -> p.getDescuento() > 0.0001f);
        boolean hasIepsGlobal = this.products.stream().anyMatch(p -> p.getIeps() > 0.0001f);
        boolean hasIvaGlobal = this.products.stream().anyMatch(p -> p.getIva() > 0.0001f);

        if (!hasDescuentoGlobal) {
            // Setting min, max and preferred width to 0 hides the column on screen while it stays
            // in the model, so its values still count in the search filter.
            this.table.getColumnModel().getColumn(7).setMinWidth(0);
            this.table.getColumnModel().getColumn(7).setMaxWidth(0);
            this.table.getColumnModel().getColumn(7).setPreferredWidth(0);
        }
        if (!hasIepsGlobal) {
            this.table.getColumnModel().getColumn(8).setMinWidth(0);
            this.table.getColumnModel().getColumn(8).setMaxWidth(0);
            this.table.getColumnModel().getColumn(8).setPreferredWidth(0);
        }
        if (!hasIvaGlobal) {
            this.table.getColumnModel().getColumn(9).setMinWidth(0);
            this.table.getColumnModel().getColumn(9).setMaxWidth(0);
            this.table.getColumnModel().getColumn(9).setPreferredWidth(0);
        }

        productPanel.add(new JScrollPane(this.table), BorderLayout.CENTER);
        // The count in the tab title is the full product count, set once, and does not follow the
        // search filter.
        tabs.addTab("DETALLE DE COMPRA (" + this.products.size() + ")",
                AppUtils.loadIcon("a/detalle_productos_25x25.png"), productPanel);

        // Tab: Cambios Físicos (si aplica)
        if (!this.physicalChanges.isEmpty()) {
            JPanel changesPanel = new JPanel(new BorderLayout());
            LineaCompraPendienteTableModel changesModel
                    = new LineaCompraPendienteTableModel(this.physicalChanges);
            JTable changesTable = new JTable(changesModel);
            changesTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            changesTable.setRowHeight(22);
            changesTable.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
            changesTable.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
            changesPanel.add(new JScrollPane(changesTable), BorderLayout.CENTER);
            tabs.addTab("CAMBIOS FÍSICOS (" + this.physicalChanges.size() + ")",
                    AppUtils.loadIcon("a/cambio_fisico_25x25.png"), changesPanel);
        }

        // Tab: Notas de Crédito (si aplica)
        if (!this.creditNotes.isEmpty()) {
            JPanel creditPanel = new JPanel(new BorderLayout());
            LineaCompraRecibidaTableModel creditModel
                    = new LineaCompraRecibidaTableModel(this.creditNotes);
            JTable creditTable = new JTable(creditModel);
            creditTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            creditTable.setRowHeight(22);
            creditTable.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
            creditTable.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
            creditPanel.add(new JScrollPane(creditTable), BorderLayout.CENTER);
            tabs.addTab("NOTA DE CRÉDITO (" + this.creditNotes.size() + ")",
                    AppUtils.loadIcon("a/nota_credito_25x25.png"), creditPanel);
        }

        super.add(tabs, BorderLayout.CENTER);

        // Footer con totales
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.setBackground(new Color(240, 240, 240));
        footerPanel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, new Color(210, 210, 210)),
                BorderFactory.createEmptyBorder(8, 16, 8, 16)));

        // Footer sums are computed here from the raw lists, independent of the table models and of
        // any active search filter.
        float sumCantidad = 0f, sumSubtotal = 0f, sumDescuento = 0f, sumIeps = 0f, sumIva = 0f, sumTotal = 0f;
        for (TicketDetail d : this.products) {
            sumCantidad += d.getCantidad();
            // Subtotal is the stored subImporte when positive, else quantity times price;
            // discount, IEPS and IVA are used as fractions, with IEPS on the discounted base and
            // IVA on base plus IEPS. E.g. 2 × 50 = 100, discount 0.1 gives 10, base 90, IEPS 0.08
            // gives 7.2, IVA 0.16 on 97.2 gives 15.552, line total 112.752.
            float sub = d.getSubImporte() > 0 ? d.getSubImporte() : (d.getCantidad() * d.getPrecio());
            sumSubtotal += sub;
            float desc = d.getDescuento() > 0 ? (sub * d.getDescuento()) : 0f;
            sumDescuento += desc;
            float baseImp = sub - desc;
            float ieps = d.getIeps() > 0 ? (baseImp * d.getIeps()) : 0f;
            sumIeps += ieps;
            float iva = d.getIva() > 0 ? ((baseImp + ieps) * d.getIva()) : 0f;
            sumIva += iva;

            // A positive stored importe replaces the recomputed line total, so the summed IEPS and
            // IVA need not add up exactly to sumTotal.
            float imp = d.getImporte() > 0 ? d.getImporte() : (baseImp + ieps + iva);
            sumTotal += imp;
        }
        // Physical changes use the same per-line formula but subtract their IEPS, IVA and line
        // total; quantity, subtotal and discount sums are left unchanged.
        for (PhysicalChangeDetail d : this.physicalChanges) {
            float sub = d.getSubImporte() > 0 ? d.getSubImporte() : (d.getCantidad() * d.getPrecioCompra());
            float desc = d.getDescuento() > 0 ? (sub * d.getDescuento()) : 0f;
            float baseImp = sub - desc;
            float ieps = d.getIeps() > 0 ? (baseImp * d.getIeps()) : 0f;
            float iva = d.getIva() > 0 ? ((baseImp + ieps) * d.getIva()) : 0f;
            sumIeps -= ieps;
            sumIva -= iva;
            float imp = d.getImporte() > 0 ? d.getImporte() : (baseImp + ieps + iva);
            sumTotal -= imp;
        }
        // Credit-note lines are handled exactly like physical changes, subtracting taxes and
        // totals only.
        for (CreditNoteLine d : this.creditNotes) {
            float sub = d.getSubImporte() > 0 ? d.getSubImporte() : (d.getCantidad() * d.getPrecioCompra());
            float desc = d.getDescuento() > 0 ? (sub * d.getDescuento()) : 0f;
            float baseImp = sub - desc;
            float ieps = d.getIeps() > 0 ? (baseImp * d.getIeps()) : 0f;
            float iva = d.getIva() > 0 ? ((baseImp + ieps) * d.getIva()) : 0f;
            sumIeps -= ieps;
            sumIva -= iva;
            float imp = d.getImporte() > 0 ? d.getImporte() : (baseImp + ieps + iva);
            sumTotal -= imp;
        }
        
        // The subtractions can drive the tax sums below zero, so they are clamped to 0; sumTotal
        // is not clamped.
        sumIeps = Math.max(0f, sumIeps);
        sumIva = Math.max(0f, sumIva);
        float sumCantidadVal = sumCantidad;
        
        // Same whole-number rule as the table's number renderer: 4.0 prints "4" and 4.5 prints
        // "4.50".
        String cantidadStr = (sumCantidadVal == (long) sumCantidadVal)
                ? String.format("%d", (long) sumCantidadVal)
                : String.format("%.2f", sumCantidadVal);

        // TOTAL shows the ticket total when positive; the computed net sumTotal appears only when
        // the resolved total is 0 or less.
        String totalSummary = String.format(
                "[PRODUCTOS: %s]  [SUBTOTAL: %s]  [DESCUENTO: %s]  [IEPS: %s]  [IVA: %s]  [TOTAL: %s]",
                cantidadStr,
                AppUtils.formatCurrency(sumSubtotal),
                AppUtils.formatCurrency(sumDescuento),
                AppUtils.formatCurrency(sumIeps),
                AppUtils.formatCurrency(sumIva),
                AppUtils.formatCurrency(this.total > 0 ? this.total : sumTotal)
        );
        
        JLabel summaryLabel = new JLabel(totalSummary);
        summaryLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        summaryLabel.setForeground(new Color(40, 40, 40));
        footerPanel.add(summaryLabel, BorderLayout.WEST);

        // The button is also made the root pane's default button below, so its action can fire
        // from the keyboard too.
        this.closeButton = new JButton("Cerrar", AppUtils.loadIcon("cancel_red_25x25.png"));
        this.closeButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        this.closeButton.setPreferredSize(new Dimension(120, 36));
        this.closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.closeButton.setFocusPainted(false);
        this.closeButton.addActionListener(this);
        JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        closePanel.setOpaque(false);
        closePanel.add(this.closeButton);
        footerPanel.add(closePanel, BorderLayout.EAST);

        super.add(footerPanel, BorderLayout.SOUTH);

        // Binds: ESC para cerrar
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child has focus, including
        // the search field.
        super.getRootPane().registerKeyboardAction(e -> dispose(), escapeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        super.getRootPane().setDefaultButton(this.closeButton);

        // Size is set after all parts are added; the minimum keeps the header, tabs and footer
        // from being squeezed below 820 by 480.
        super.setSize(960, 620);
        super.setMinimumSize(new Dimension(820, 480));
        super.setLocationRelativeTo(owner);
    }

    /**
     * A null or blank query removes the filter and shows every product; otherwise a row stays when
     * any of its cells contains the query as a substring.
     */
    private void filterRows(String text) {
        // Returns early if called before the sorter exists.
        if (this.rowSorter == null) {
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            this.rowSorter.setRowFilter(null);
            return;
        }
        // The query and each cell pass through the same normalizeText and lowercase steps, so both
        // sides are compared in the same form.
        final String filterText = AppUtils.normalizeText(text).toLowerCase();
        this.rowSorter.setRowFilter(new RowFilter<DetalleCompraTableModel, Integer>() {
            @Override
            public boolean include(RowFilter.Entry<? extends DetalleCompraTableModel, ? extends Integer> entry) {
                // Checks every model column, including those hidden at zero width, and stops at
                // the first match.
                for (int i = 0; i < entry.getValueCount(); i++) {
                    String v = entry.getStringValue(i);
                    if (v != null && AppUtils.normalizeText(v).toLowerCase().contains(filterText)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the close button is registered with this listener; the source check keeps other
        // events from closing the dialog.
        if (e.getSource() == this.closeButton) {
            dispose();
        }
    }
}
