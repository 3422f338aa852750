/*
 * Shows a paged purchase report in a Swing panel: a table backed by PurchaseTableModel, a text
 * filter over the rows already loaded, and four totals labels. loadReport configures the paginator
 * with the report service and filter. Each batch of rows the paginator delivers replaces the
 * model's rows and refreshes the labels, taken from the PurchaseSummary when one was given and
 * otherwise summed from the loaded rows. Pages are joined by the merge function bound to the
 * scroll pane in the constructor. A right-click menu opens payment or product detail for the
 * selected purchase, whose id is read from column 0.
 */
package vista.reportes.compras3;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javalin.client.CatalogoClient;
import javalin.client.ComprasClient;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.compra.PurchaseSummary;
import modelo.producto.Producto;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.PaymentsPanel;
import vista.compra.CompraFrame;
import vista.pagos.StatusCellRenderer;
import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;

public final class PurchaseReportPanel extends JPanel {

    protected JTable table;

    private PurchaseTableModel model;

    private RestrictedTextField filterField;

    private IconLabel totalLabel;
    private IconLabel purchasesLabel;
    private IconLabel pendingLabel;
    private IconLabel investmentLabel;

    private final Employee currentUser;

    /**
     * Passed unchanged to CompraFrame.abrir when the product detail of a purchase is opened.
     */
    private ArrayList<Producto> products;

    /**
     * Holds the raw string rows of the report; the constructor binds it to the scroll pane with a
     * merge that concatenates current and following rows.
     */
    private final ReportesPaginador<ArrayList<String[]>> paginator = new ReportesPaginador<>();

    /**
     * Totals for the whole filtered period; while null, the labels are computed from whatever rows
     * the model currently holds.
     */
    private PurchaseSummary summary;

    private JPanel northPanel;
    private JPanel totalsPanel;
    private IconLabel filterLabel;
    /**
     * Only ever cancelled, in clear, so a request still in flight cannot repopulate a cleared
     * panel.
     */
    private final LatestRequestLoader pendingData = new LatestRequestLoader();

    public PurchaseReportPanel(final Employee currentUser, final ArrayList<Producto> products) {
        super(new BorderLayout());
        this.currentUser = currentUser;
        this.products = products;

        model = new PurchaseTableModel(new ArrayList<>());
        table = new JTable(model) {
            // Widens each column to fit the widest cell rendered so far
            @Override
            public final Component prepareRenderer(final TableCellRenderer renderer, final int row, final int col) {
                // A negative row has no cell to render, so nothing is returned.
                if (row < 0) {
                    return null;
                }
                Component component = null;
                try {
                    component = super.prepareRenderer(renderer, row, col);
                    final int rendererWidth = component.getPreferredSize().width;
                    final TableColumn tableColumn = getColumnModel().getColumn(col);
                    // The width only grows: a column preferred at 75 whose cell needs 90 with 1
                    // pixel of spacing becomes 91, while a later narrower cell leaves it at 91.
                    tableColumn.setPreferredWidth(
                            Math.max(rendererWidth + getIntercellSpacing().width,
                                    tableColumn.getPreferredWidth()));
                } catch (final ArrayIndexOutOfBoundsException e) {
                }
                return component;
            }
        };

        table.getTableHeader()
                .setReorderingAllowed(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);
        // The sorter exists only to carry the row filter set by applyFilter; refusing every column
        // keeps rows in the order the report delivered them.
        table.setRowSorter(new TableRowSorter< TableModel>(model) {
            @Override
            public final boolean isSortable(final int column) {
                return false;
            }
        }
        );
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        filterField = new RestrictedTextField("", 20, 20, 15);
        filterField.setToolTipText("Filtra los registros de esta p\u00e1gina; las fechas y la entidad seleccionada se aplican a todo el per\u00edodo.");
        filterField.setAllowedChars(new char[]{'#', ' ', '.'}, false);

        totalLabel = new IconLabel("TOTAL : $0.00", "compras_realizadas2_25x25.png");
        totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        purchasesLabel = new IconLabel("COMPRAS : 0", "payment_25x25.png");
        purchasesLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        pendingLabel = new IconLabel("PENDIENTE : $0.00", "loss_money_25x25.png");
        pendingLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        investmentLabel = new IconLabel("INVERSIÓN : $0.00", "total_ventas_25x25.png");
        investmentLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        northPanel = new JPanel();
        // Because the row count is non-zero, GridLayout ignores the 3 columns and uses (4 + 2 - 1)
        // / 2 = 2, so the four labels form a 2x2 grid.
        totalsPanel = new JPanel(new GridLayout(2, 3));

        filterLabel = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        filterLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        filterLabel.setLabelFor(filterField);

        // clear touches the paginator, filter field, sorter, model and all four labels, so it can
        // only run once each of them has been created above.
        clear();
        this.northPanel.add(filterLabel);
        this.northPanel.add(filterField);

        this.totalsPanel.add(totalLabel);
        this.totalsPanel.add(purchasesLabel);
        this.totalsPanel.add(pendingLabel);
        this.totalsPanel.add(investmentLabel);

        this.add(this.northPanel, BorderLayout.NORTH);
        final JScrollPane scrollPane = new JScrollPane(this.table);
        // Each new page is appended after the rows already shown, building a new list so neither
        // input list is modified.
        this.paginator.bindScrollPane(scrollPane, (actuales, siguientes) -> {
            final ArrayList< String[]> combinados = new ArrayList<>(actuales);
            combinados.addAll(siguientes);
            return combinados;
        });
        this.add(scrollPane, BorderLayout.CENTER);
        this.add(totalsPanel, BorderLayout.SOUTH);

        filterField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(final KeyEvent evt) {
                // Enter hands focus to the table and selects its first visible row, so the user
                // can keep working from the keyboard; keyReleased below skips Enter so it does not
                // re-filter.
                if (evt.getKeyChar() == '\n') {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public final void keyReleased(final KeyEvent evt) {
                if (evt.getKeyChar() != '\n') {
                    applyFilter(PurchaseReportPanel.this.filterField.getText());
                }
            }

        }
        );

        // Column indices follow PurchaseTableModel's order: 7 is the status, 4 the paid amount, 5
        // the total and 6 the pending amount.
        final StatusCellRenderer statusCellRenderer = new StatusCellRenderer();
        this.table.getColumnModel()
                .getColumn(7)
                .setCellRenderer(statusCellRenderer);

        this.table.getColumnModel()
                .getColumn(4)
                .setCellRenderer(FormattedNumberField.newCurrencyField());

        this.table.getColumnModel()
                .getColumn(5)
                .setCellRenderer(FormattedNumberField.newCurrencyField());

        // The pending column gets its own renderer instance so its yellow background does not
        // spread to the other currency columns.
        final FormattedNumberField pendingRenderer = FormattedNumberField.newCurrencyField();
        pendingRenderer.setBackground(Color.yellow);

        this.table.getColumnModel()
                .getColumn(6)
                .setCellRenderer(pendingRenderer);

        final JPopupMenu menu = new JPopupMenu();
        final Font f = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        final JMenuItem detalleCompra = new JMenuItem("DETALLE DE PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"));
        detalleCompra.addActionListener(e -> {
            if (table.getSelectedRow() >= 0) {
                final JFrame jf = new JFrame("Detalle de pagos By AutorEjemplo");
                jf.setSize(645, 320);
                jf.setLocationRelativeTo(null);
                // getValueAt on the table maps the selected view row through the sorter, so the id
                // comes from the row the user sees even while a filter hides others.
                final String idCompra = selectedPurchaseId(0) + "";
                final PaymentsPanel panelPagos = new PaymentsPanel();
                panelPagos.loadPurchaseDetails(idCompra);
                jf.add(panelPagos);
                jf.setVisible(true);
                jf.setIconImage(AppUtils.loadIcon("info.png")
                        .getImage());
            } else {
                JOptionPane.showMessageDialog(null, "Favor de Seleccionar compra para ver detalles.");
            }
        });
        detalleCompra.setFont(f);

        final JMenuItem detalleProductos = new JMenuItem("DETALLE DE COMPRA", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        detalleProductos.addActionListener(e -> {
            if (table.getSelectedRow() >= 0) {
                final int idCompra = selectedPurchaseId(0);
                // When CatalogoClient reports the additional cash box as active, the purchase is
                // fetched through ComprasClient and may come back null; otherwise a Compra is
                // built from the id alone.
                final Compra compra = CatalogoClient.isCajaAdicionalActiva()
                        ? ComprasClient.INSTANCE.getCompra(idCompra)
                        : new Compra(idCompra);
                if (compra != null) {
                    CompraFrame.abrir(compra, currentUser, products);
                } else {
                    JOptionPane.showMessageDialog(null, "No se pudo obtener el detalle de la compra.");
                }
            } else {
                JOptionPane.showMessageDialog(null, "Favor de Seleccionar compra para ver detalles.");
            }
        }
        );
        detalleProductos.setFont(f);
        menu.add(detalleCompra);
        menu.add(detalleProductos);
        this.table.setComponentPopupMenu(menu);
    }

    /**
     * Null and empty text both remove the filter. A sorter is created if the table has none, with
     * sorting disabled as in the constructor.
     */
    public final void applyFilter(final String filter) {
        final String pat = (filter != null) ? filter : "";
        TableRowSorter sorter = (TableRowSorter) table.getRowSorter();
        if (sorter == null) {
            sorter = new TableRowSorter< TableModel>(table.getModel()) {
                @Override
                public final boolean isSortable(final int column) {
                    return false;
                }
            };
            table.setRowSorter(sorter);
        }
        if (pat.isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            // The text is matched literally anywhere in any column. Numeric cells are
            // matched by their toString form, so a Float total of 1500 is matched as "1500.0".
            sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(pat)));
        }
    }

    /**
     * Returns the numeric value in the given column of the selected view row, or -1 when nothing
     * is selected, an index is out of range, the cell is not a Number or reading it throws.
     */
    private int selectedPurchaseId(final int column) {
        final int row = table.getSelectedRow();
        if (row < 0 || row >= table.getRowCount() || column < 0 || column >= table.getColumnCount()) {
            return -1;
        }
        try {
            final Object value = table.getValueAt(row, column);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return -1;
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * Unlike clear, keeps the rows, filter text and labels on screen and only drops the summary
     * and paginator state.
     */
    public final void reset() {
        this.summary = null;
        this.paginator.reset();
    }

    public final void loadReport(
            final ReportesCargaService reportesService,
            final FiltroReporte filtro,
            final PurchaseSummary summary
    ) {
        // Summary totals are shown at once, before the first page of rows arrives.
        this.summary = summary;
        if (summary != null) {
            updateTotals(summary);
        }
        this.paginator.configure(
                reportesService,
                ReportesSql.ReporteTipo.COMPRAS,
                filtro,
                ReporteTabla::legacy,
                rows -> {
                    model.setRows(rows);
                    // A summary, when present, always wins over sums of the loaded rows, because
                    // those rows may be only the pages fetched so far.
                    if (this.summary != null) {
                        updateTotals(this.summary);
                    } else {
                        // Fallback from the rows loaded so far, skipping cancelled ones: a total
                        // of 1000 with 250 pending gives TOTAL 1000, CUENTAS POR PAGAR 250 and
                        // INVERSIÓN 750.
                        final float total = model.totalPaid();
                        final float pendiente = model.totalPending();
                        totalLabel.setText("TOTAL : " + AppUtils.formatMoney(total));
                        pendingLabel.setText("CUENTAS POR PAGAR: " + AppUtils.formatMoney(pendiente));
                        purchasesLabel.setText("COMPRAS : " + AppUtils.formatCount((float) model.getRowCount()));
                        investmentLabel.setText("INVERSIÓN : " + AppUtils.formatMoney(total - pendiente));
                    }
                }
        );
    }

    /**
     * Exposes the paginator's first-page supplier; showPage hands such a page back to the
     * paginator for display.
     */
    public final Supplier<ReportesPaginador.Datos<ArrayList<String[]>>> getPageSupplier() {
        return paginator.firstPageSupplier();
    }

    public final void showPage(final ReportesPaginador.Datos<ArrayList<String[]>> datos) {
        paginator.showFirstPage(datos);
    }

    private void updateTotals(final PurchaseSummary summary) {
        final float total = summary.getTotalCompras();
        final float pendiente = summary.getTotalPendiente();
        // Investment is the part already paid: a total of 1000 with 250 pending gives 750.
        final float inversion = total - pendiente;
        final int compras = summary.getNumCompras();
        totalLabel.setText("TOTAL : " + AppUtils.formatMoney(total));
        pendingLabel.setText("CUENTAS POR PAGAR: " + AppUtils.formatMoney(pendiente));
        purchasesLabel.setText("COMPRAS : " + AppUtils.formatCount((float) compras));
        investmentLabel.setText("INVERSIÓN : " + AppUtils.formatMoney(inversion));
    }

    public final void clear() {
        this.summary = null;
        this.paginator.reset();
        // Cancelling the loader before emptying the model stops a late result from refilling the
        // table after it has been cleared.
        this.pendingData.cancel();
        this.filterField.setText("");
        // The text is set to empty and the filter is removed directly, because setText does not
        // fire the key listener that normally calls applyFilter.
        applyFilter("");
        this.model.clearRows();
        this.totalLabel.setText("TOTAL : $0.00");
        this.pendingLabel.setText("CUENTAS POR PAGAR: $0.00");
        this.purchasesLabel.setText("COMPRAS : 0");
        this.investmentLabel.setText("INVERSIÓN : $0.00");
    }

}
