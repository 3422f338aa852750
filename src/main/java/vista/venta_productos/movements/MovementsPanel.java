/*
 * A browser for wallet movements: a search bar sits over a vertical split, with the movement
 * history table above and the selected movement's product breakdown below. Loading replaces the
 * table rows and resets the lower pane. Selecting a row converts its view index to a model index,
 * fetches detail lines by movement id with a fallback to the sale, and rewrites the two header
 * labels for a redemption or a credit. The search field re-filters rows on each key release, Enter
 * jumps to the first visible row, and the refresh button reloads everything from the model.
 */
package vista.venta_productos.movements;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.ventas.DetalleMovimientoMonedero;
import modelo.ventas.MovimientoMonedero;

public final class MovementsPanel extends JPanel implements ActionListener {

    private JTable movementsTable;
    private MovementTableModel movementsModel;

    private RestrictedTextField searchField;
    private JPanel searchPanel;
    private IconLabel searchLabel;
    private IconButton refreshButton;

    private JSplitPane splitPane;

    private JPanel detailPanel;
    private JLabel headerLabel;
    private JLabel hintLabel;
    private DetailTable detailTable;
    private DetailTableModel detailModel;

    public MovementsPanel() {
        super(new BorderLayout());

        // The backing list handed to the model, which refills it in place on every load.
        final ArrayList<MovimientoMonedero> movements = new ArrayList<>();

        this.movementsModel = new MovementTableModel(movements);
        this.movementsTable = new MovementsTable(this, this.movementsModel);
        this.movementsTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        this.movementsTable.getTableHeader().setReorderingAllowed(false);
        // This initial sorter lasts only until the first search, because filterMovements installs
        // its own.
        this.movementsTable.setAutoCreateRowSorter(true);
        this.movementsTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        this.movementsTable.setRowHeight(26);

        this.searchPanel = new JPanel();
        this.searchField = new RestrictedTextField("", 27, 25, 14);
        this.searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // Alt+B moves focus to the search field through the label.
        this.searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.searchLabel.setLabelFor(this.searchField);
        this.refreshButton = new IconButton("", "/i/sync_20x20.png", "Actualizar lista de movimientos");

        // Starts empty; the selection listener fills it through setLines.
        this.detailModel = new DetailTableModel(new ArrayList<>());
        this.detailTable = new DetailTable(this, this.detailModel);
        this.detailTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        this.detailTable.setRowHeight(24);
        this.detailTable.getTableHeader().setReorderingAllowed(false);

        this.detailPanel = new JPanel(new BorderLayout(5, 5));
        this.detailPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(180, 180, 180), 1),
                "Desglose de Productos / Ticket",
                javax.swing.border.TitledBorder.LEFT,
                javax.swing.border.TitledBorder.TOP,
                new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13),
                new Color(40, 40, 40)
        ));

        final JPanel headerPanel = new JPanel(new BorderLayout(5, 3));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 4, 5));
        this.headerLabel = new JLabel("SELECCIONA UN MOVIMIENTO DE LA TABLA:");
        this.headerLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        this.headerLabel.setForeground(new Color(50, 50, 50));
        this.hintLabel = new JLabel("Haz clic en un registro superior para ver los productos vinculados.");
        this.hintLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        this.hintLabel.setForeground(new Color(80, 80, 80));
        headerPanel.add(this.headerLabel, BorderLayout.NORTH);
        headerPanel.add(this.hintLabel, BorderLayout.CENTER);

        final JScrollPane detailScroll = new JScrollPane(this.detailTable);
        detailScroll.setPreferredSize(new Dimension(600, 180));

        this.detailPanel.add(headerPanel, BorderLayout.NORTH);
        this.detailPanel.add(detailScroll, BorderLayout.CENTER);

        this.movementsTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a drag or a held key, so details are fetched once
            // per final choice.
            if (!e.getValueIsAdjusting()) {
                final int viewRow = this.movementsTable.getSelectedRow();
                // No selection empties the pane and restores the prompt text.
                if (viewRow < 0) {
                    clearDetails();
                    return;
                }
                // The view may be sorted or filtered, so view row 2 can be model row 7;
                // getMovement needs the model index.
                final int modelRow = this.movementsTable.convertRowIndexToModel(viewRow);
                final MovimientoMonedero mov = this.movementsModel.getMovement(modelRow);
                if (mov == null) {
                    clearDetails();
                    return;
                }
                
                ArrayList<DetalleMovimientoMonedero> details;
                try {
                    // Details are looked up by movement id first. The sale is searched only if
                    // none exist and the movement has a positive sale id, and that search is
                    // narrowed by the movement type.
                    details = DetalleMovimientoMonedero.buscarPorMovimiento(mov.getId());
                    // Si no hay detalle por movimiento, intentar buscar por venta
                    if (details.isEmpty() && mov.getIdVenta() > 0) {
                        details = DetalleMovimientoMonedero.buscarPorVenta(mov.getIdVenta(), mov.getMovimiento());
                    }
                } catch (IllegalStateException ex) {
                    clearDetails();
                    AppUtils.showMessage("MONEDERO", "NO SE PUDO CONSULTAR EL DETALLE", 5);
                    return;
                }
                this.detailModel.setLines(details);
                
                // A null type falls to the credit branch because "MOVIMIENTO" contains neither
                // keyword.
                final String tipoStr = (mov.getMovimiento() != null ? mov.getMovimiento().toUpperCase() : "MOVIMIENTO");
                // Matching is by substring on the uppercased type: for example, "Cargo por venta"
                // becomes "CARGO POR VENTA" and takes the redemption branch.
                final boolean isCanje = tipoStr.contains("CANJE") || tipoStr.contains("CARGO");
                
                if (isCanje) {
                    this.headerLabel.setText("CANJE DE PUNTOS / SALDO EN TICKET #" + mov.getIdVenta() + ":");
                    // HTML text lets a single label show bold fields and a red amount. The
                    // redemption view shows the balance used and the final balance, both cast to
                    // float for formatMoney.
                    this.hintLabel.setText(String.format("<html><b>Movimiento #%d [CANJE]</b> &nbsp;|&nbsp; <b>Ticket:</b> #%d &nbsp;|&nbsp; <b>Cliente:</b> #%d &nbsp;|&nbsp; <b>Total Venta:</b> %s &nbsp;|&nbsp; <font color='#c0392b'><b>Saldo Canjeado:</b> %s</font> &nbsp;|&nbsp; <b>Saldo Restante:</b> %s &nbsp;|&nbsp; <b>Fecha:</b> %s</html>",
                            mov.getId(), mov.getIdVenta(), mov.getIdCliente(), AppUtils.formatMoney((float) mov.getTotalVenta()),
                            AppUtils.formatMoney((float) mov.getSaldoUsado()), AppUtils.formatMoney((float) mov.getSaldoFinal()),
                            mov.getFecha() != null ? mov.getFecha() : "-"));
                } else {
                    this.headerLabel.setText("ABONO DE PUNTOS - PRODUCTOS QUE GENERARON PUNTOS (Movimiento #" + mov.getId() + "):");
                    // The credit view shows points generated to two decimals and the balance added
                    // in green, in place of the used and final balances.
                    this.hintLabel.setText(String.format("<html><b>Movimiento #%d [ABONO]</b> &nbsp;|&nbsp; <b>Ticket:</b> #%d &nbsp;|&nbsp; <b>Cliente:</b> #%d &nbsp;|&nbsp; <b>Total Venta:</b> %s &nbsp;|&nbsp; <font color='#27ae60'><b>Puntos Generados:</b> %.2f</font> &nbsp;|&nbsp; <b>Saldo Agregado:</b> %s &nbsp;|&nbsp; <b>Fecha:</b> %s</html>",
                            mov.getId(), mov.getIdVenta(), mov.getIdCliente(), AppUtils.formatMoney((float) mov.getTotalVenta()),
                            mov.getPuntosGenerados(), AppUtils.formatMoney((float) mov.getSaldoAgregado()),
                            mov.getFecha() != null ? mov.getFecha() : "-"));
                }
            }
        });

        final JScrollPane tableScrollPane = new JScrollPane(this.movementsTable);
        tableScrollPane.setPreferredSize(new Dimension(700, 240));

        this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, this.detailPanel);
        // The top table gets 55% of any extra height when the pane is resized; 270 pixels is only
        // the starting divider position.
        this.splitPane.setResizeWeight(0.55);
        this.splitPane.setDividerLocation(270);
        this.splitPane.setContinuousLayout(true);

        this.searchPanel.add(this.searchLabel);
        this.searchPanel.add(this.searchField);
        this.searchPanel.add(this.refreshButton);
        super.add(this.searchPanel, BorderLayout.NORTH);
        super.add(this.splitPane, BorderLayout.CENTER);

        this.searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent event) {
                // Enter is excluded so that confirming the search does not re-filter; every other
                // key release re-applies the filter with the field's full text.
                if (event.getKeyChar() != '\n') {
                    filterMovements(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent event) {
                // Enter focuses the table and selects view row 0, the first visible match, which
                // fires the selection listener and loads that row's details.
                if (event.getKeyChar() == '\n') {
                    if (movementsTable.getRowCount() > 0) {
                        movementsTable.requestFocus();
                        movementsTable.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // Renderizar columnas de dinero con el renderer de formato
        this.movementsTable.getColumnModel().getColumn(MovementTableModel.totalColumn)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        // Columns are fetched by view position, which equals the model index because header
        // reordering is disabled above; the indexes come from MovementTableModel's constants.
        this.movementsTable.getColumnModel().getColumn(MovementTableModel.finalBalanceColumn)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        this.movementsTable.getColumnModel().getColumn(MovementTableModel.usedBalanceColumn)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        this.movementsTable.getColumnModel().getColumn(MovementTableModel.addedBalanceColumn)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        this.movementsTable.getColumnModel().getColumn(MovementTableModel.initialBalanceColumn)
                .setCellRenderer(FormattedNumberField.newCurrencyField());

        this.refreshButton.addActionListener(this);
    }

    /**
     * Empties the detail lines and restores the prompt texts the constructor set.
     */
    private void clearDetails() {
        this.detailModel.clearLines();
        this.headerLabel.setText("SELECCIONA UN MOVIMIENTO DE LA TABLA:");
        this.hintLabel.setText("Haz clic en un registro superior para ver los productos vinculados.");
    }

    public final void filterMovements(String text) {
        // Each call installs a new sorter, so a sort order chosen from a header is dropped. The
        // text is matched as a literal string, ignoring case.
        final TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(this.movementsTable.getModel());
        // An empty search quotes to a pattern that matches every row. Otherwise a row stays if the
        // text of any of its columns contains the typed string: for example, "canje" keeps a row
        // whose type is CANJE.
        rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text)));
        this.movementsTable.setRowSorter(rowSorter);
    }

    /**
     * Replaces all rows and then resets the lower pane, since the breakdown on display may no
     * longer match any listed row.
     */
    public final void loadMovements(ArrayList<MovimientoMonedero> movements) {
        this.movementsModel.setMovements(movements);
        clearDetails();
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Only the refresh button is registered with this listener; a failed reload keeps the
        // current rows and shows a message.
        if (event.getSource() == this.refreshButton) {
            try {
                loadMovements(new MovimientoMonedero().findAllMovimientos());
            } catch (IllegalStateException e) {
                AppUtils.showMessage("MONEDERO", "NO SE PUDO ACTUALIZAR LA LISTA", 5);
            }
        }
    }
}
