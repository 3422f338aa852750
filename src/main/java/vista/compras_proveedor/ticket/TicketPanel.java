/*
 * Lists supplier purchase tickets in a searchable table and lets the user open one, delete it or
 * turn it into a purchase order. Date buttons set startDate and endDate and call reloadTickets,
 * which queries visible tickets into HistorialTableModel and then reapplies the search text
 * through applyFilter. Every row action first checks hasSelection, then reads the ticket id from
 * column 0 of the selected view row, so actions follow the current sort and filter. Saving as an
 * order copies the ticket's product, physical-change and credit-note lines into a new Pedido and
 * its line tables, then refreshes any PedidosPanel in the same window.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;
import api.AppUtils;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import conexion.DatabaseConnectionManager;

import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.notacredito.CreditNoteLine;
import modelo.notacredito.PhysicalChangeDetail;
import modelo.notacredito.Ticket;
import modelo.notacredito.TicketDetail;
import modelo.pedido.DetallePedido;
import modelo.pedido.PedidoCambioFisico;
import modelo.pedido.PedidoNotaCredito;
import modelo.pedido.Pedido;

import vista.compras_proveedor.pedidos.PedidosPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class TicketPanel extends JPanel implements ActionListener {

    protected JTable ticketTable;
    /**
     * Rows are String arrays in the SELECT column order of reloadTickets; the model starts empty
     * until a date button is pressed.
     */
    private HistorialTableModel ticketModel;

    private RestrictedTextField searchField;
    private IconLabel searchLabel;
    private IconLabel totalLabel;
    private JPanel filterPanel;
    private DatabaseConnectionManager connection;

    /**
     * Both null means no date filter; the buttons always set the two together, and HOY and AYER
     * set both to the same day.
     */
    private Date startDate;
    private Date endDate;

    private IconButton todayButton;
    private IconButton yesterdayButton;
    private IconButton allButton;
    private IconButton clearButton;

    private Employee user;

    public TicketPanel(Employee user) {
        super(new BorderLayout());

        this.user = user;

        ArrayList<String[]> rows = new ArrayList<>();
        this.ticketModel = new HistorialTableModel(rows);

        this.ticketTable = new FitColumnsTable(this, ticketModel);
        this.ticketTable.getTableHeader().setReorderingAllowed(false);
        this.ticketTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.ticketTable.setRowHeight(18);
        // Header-click sorting is enabled here, but applyFilter later replaces this sorter with
        // its own.
        this.ticketTable.setAutoCreateRowSorter(true);

        this.ticketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.ticketTable.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                // The first click of a double click has already selected the row, so the detail
                // dialog opens for the row that was clicked.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    openSelectedTicket();
                }
            }
        });

        this.filterPanel = new JPanel();
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // Together with setLabelFor, the B mnemonic moves focus to the search field.
        this.searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.searchField = new RestrictedTextField("", 20, 20, 15);
        this.searchLabel.setLabelFor(this.searchField);

        this.totalLabel = new IconLabel("CUENTAS POR COBRAR : $0.00", "loss_money_25x25.png");
        this.totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        this.searchField.setAllowedChars(new char[]{'#', ' ', '.'}, false);

        this.allButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", 84, 12);
        this.todayButton = new IconButton("HOY", "/i/search_25x25.png", 72, 12);
        this.yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", 65, 12);
        clearButton = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_25x25.png", 12);

        AppUtils.setTooltip(this.todayButton, "Ver tickets del dia");
        AppUtils.setTooltip(this.yesterdayButton, "Ver tickets de ayer");
        AppUtils.setTooltip(this.allButton, "Ver todos los tickets");

        this.filterPanel.setLayout(new BorderLayout());
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);

        JPanel dateButtonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        dateButtonsPanel.add(todayButton);
        dateButtonsPanel.add(yesterdayButton);
        dateButtonsPanel.add(allButton);
        dateButtonsPanel.add(clearButton);

        filterPanel.add(searchPanel, BorderLayout.NORTH);
        filterPanel.add(dateButtonsPanel, BorderLayout.SOUTH);

        add(filterPanel, BorderLayout.NORTH);
        add(new JScrollPane(ticketTable), BorderLayout.CENTER);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent kE) {
                // Filtering on key release sees the field's updated text; Enter is skipped because
                // keyTyped uses it to move into the table.
                if (kE.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent kE) {
                // Enter moves focus to the table and selects view row 0, the first row that passes
                // the current filter.
                if (kE.getKeyChar() == KeyEvent.VK_ENTER && ticketTable.getRowCount() > 0) {
                    ticketTable.requestFocus();
                    ticketTable.setRowSelectionInterval(0, 0);
                }
            }
        });
        // Column 4 holds total_pagar in the query, so it is rendered as currency.
        ticketTable.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());

        todayButton.addActionListener(this);
        yesterdayButton.addActionListener(this);
        allButton.addActionListener(this);
        clearButton.addActionListener(this);

        // PopupMenu
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem detailMI = new JMenuItem("VER DETALLE DEL TICKET",
                AppUtils.loadIcon("detail_product_25x25.png"));
        detailMI.addActionListener((ActionEvent ae) -> {
            openSelectedTicket();
        });

        JMenuItem saveAsOrderMI = new JMenuItem("GUARDAR COMO PEDIDO",
                AppUtils.loadIcon("save-icon_25x25.png"));
        saveAsOrderMI.addActionListener((ActionEvent ae) -> {
            if (!hasSelection()) {
                AppUtils.showWarning("TICKET", "SELECCIONA UN TICKET", 5);
                return;
            }

            int ticketId = getSelectedTicketId();
            if (ticketId <= 0) {
                return;
            }

            Ticket ticket = new Ticket(ticketId);
            TicketDetail detailModel = new TicketDetail();
            PhysicalChangeDetail changeDetailModel = new PhysicalChangeDetail();
            CreditNoteLine creditLineModel = new CreditNoteLine();

            // The three kinds of line are loaded separately; a ticket with none of them has
            // nothing to copy, and no order is created.
            ArrayList<TicketDetail> details = detailModel.findByTicketId(ticketId);
            ArrayList<PhysicalChangeDetail> changeDetails = changeDetailModel.findByTicketId(ticketId);
            ArrayList<CreditNoteLine> creditLines = creditLineModel.findByTicket(ticketId);

            if (details.isEmpty() && changeDetails.isEmpty() && creditLines.isEmpty()) {
                AppUtils.showWarning("TICKET", "SIN PRODUCTOS", 5);
                return;
            }

            // A ticket without a valid supplier falls back to supplier id 1, and a missing or
            // unsaved user falls back to employee id 1, so the order always has both references.
            Proveedor supplier = ticket.getProveedor() != null
                    && ticket.getProveedor().getId() > 0
                            ? ticket.getProveedor()
                            : new Proveedor(1);

            Employee employee = this.user != null
                    && this.user.getId() > 0
                            ? this.user
                            : new Employee(1);

            String cashRegister = AppUtils.getCashRegister();

            // A stored literal "null" counts as no comment; apostrophes become spaces before the
            // text goes into the order, as with presentations below.
            String comment = ticket.getComentario() != null
                    && !"null".equalsIgnoreCase(ticket.getComentario())
                            ? ticket.getComentario().replace("'", " ")
                            : "";

            // The delivery date defaults to one week ahead, e.g. an order saved on day 10 gets day
            // 17.
            String deliveryDate = AppUtils.formatDate(
                    AppUtils.addDays(new Date(), 7));

            // The physical-change and credit-note flags are set when the ticket has such lines or
            // already carries the flag, so either source marks the order.
            Pedido order = new Pedido(
                    supplier, employee,
                    cashRegister,
                    ticket.getTotalPagar(),
                    comment, deliveryDate,
                    true,
                    !changeDetails.isEmpty() || ticket.isCambioFisico(),
                    !creditLines.isEmpty() || ticket.isNotaCredito());

            // The header is inserted first because every line needs its id; a non-positive id
            // means the insert failed, and no lines are written.
            int orderId = order.insert();
            if (orderId <= 0) {
                AppUtils.showWarning("PEDIDO", "NO SE PUDO GUARDAR EL PEDIDO", 5);
                return;
            }

            order.setId(orderId);

            if (!details.isEmpty()) {
                List<DetallePedido> orderDetails = new ArrayList<>();
                for (TicketDetail detail : details) {
                    // Lines without a product, or whose product id is 0 or less, are dropped; a
                    // missing presentation becomes PIEZA.
                    if (detail.getProducto() != null
                            && detail.getProducto().getId() > 0) {
                        orderDetails.add(new DetallePedido(
                                detail.getProducto(),
                                orderId,
                                detail.getCantidad(),
                                detail.getPrecio(),
                                detail.getSubImporte(),
                                detail.getIva(),
                                detail.getDescuento(),
                                detail.getIeps(),
                                detail.getPresentacion() != null
                                        ? detail.getPresentacion().replace("'", " ")
                                        : "PIEZA",
                                detail.getImporte(),
                                detail.getCantidadPresentacion()));
                    }
                }

                // Written in one call, and only when at least one line passed the product check;
                // the other two kinds below follow the same pattern.
                if (!orderDetails.isEmpty()) {
                    new DetallePedido().insertAll(orderDetails);
                }
            }

            if (!changeDetails.isEmpty()) {
                List<PedidoCambioFisico> changeLines = new ArrayList<>();
                for (PhysicalChangeDetail detail : changeDetails) {
                    if (detail.getProducto() != null
                            && detail.getProducto().getId() > 0) {
                        PedidoCambioFisico orderChange = new PedidoCambioFisico(
                                detail.getProducto(),
                                orderId,
                                detail.getExistencia(),
                                detail.getCantidad(),
                                detail.getPrecioCompra(),
                                detail.getSubImporte(),
                                detail.getIva(),
                                detail.getDescuento(),
                                detail.getIeps(),
                                detail.getPresentacion() != null
                                        ? detail.getPresentacion().replace("'", " ")
                                        : "PIEZA",
                                detail.getImporte(),
                                detail.getEstado(),
                                detail.getCantidadPresentacion(),
                                detail.isPaquete(),
                                detail.isLoteCaducidad());
                        changeLines.add(orderChange);
                    }
                }

                if (!changeLines.isEmpty()) {
                    new PedidoCambioFisico().saveAll(changeLines);
                }
            }

            if (!creditLines.isEmpty()) {
                List<PedidoNotaCredito> creditOrderLines = new ArrayList<>();
                for (CreditNoteLine detail : creditLines) {
                    if (detail.getProducto() != null
                            && detail.getProducto().getId() > 0) {
                        PedidoNotaCredito orderCredit = new PedidoNotaCredito(
                                detail.getProducto(),
                                orderId,
                                detail.getExistencia(),
                                detail.getCantidad(),
                                detail.getPrecioCompra(),
                                detail.getSubImporte(),
                                detail.getIva(),
                                detail.getDescuento(),
                                detail.getIeps(),
                                detail.getPresentacion() != null
                                        ? detail.getPresentacion().replace("'", " ")
                                        : "PIEZA",
                                detail.getImporte(),
                                detail.getEstado(),
                                detail.getCantidadPresentacion(),
                                detail.isPaquete(),
                                detail.isLoteCaducidad());
                        creditOrderLines.add(orderCredit);
                    }
                }

                if (!creditOrderLines.isEmpty()) {
                    new PedidoNotaCredito().saveAll(creditOrderLines);
                }
            }

            // Walks the whole window so any open orders panel reloads and shows the new order.
            refreshComponents(SwingUtilities.getWindowAncestor(this));
            AppUtils.showSuccess("PEDIDO GUARDADO", "PEDIDO #" + orderId, 5);
        });

        JMenuItem deleteMI = new JMenuItem(AppStrings.DELETE_LABEL + " TICKET",
                AppUtils.loadIcon("delete_file_25x25.png"));
        deleteMI.addActionListener((ActionEvent e) -> {
            if (hasSelection()) {
                int ticketId = getSelectedTicketId();
                if (ticketId <= 0) {
                    return;
                }

                // Any answer other than YES_OPTION leaves the ticket untouched.
                int deleteConfirm = new ConfirmDialog(
                        AppUtils.getParentFrame(this),
                        "Eliminar Ticket",
                        "¿Está seguro de eliminar el ticket?\n #" + ticketId,
                        AppUtils.loadIcon("delete_file_50x50.png")).getResult();
                if (deleteConfirm == JOptionPane.YES_OPTION) {
                    Ticket ticket = new Ticket();
                    ticket.setId(ticketId);
                    ticket.hide(false);
                    // The row is removed from the model by id, so the table updates without
                    // another query.
                    ticketModel.removeById(ticketId);
                    AppUtils.showSuccess("TICKET ELIMINADO", "ELIMINADO CORRECTAMENTE", 5);
                }
            }
        });
        popupMenu.add(detailMI);
        popupMenu.add(saveAsOrderMI);
        popupMenu.add(deleteMI);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred so the selection runs after the popup starts to show. The row under the
                // pointer becomes selected, so the menu acts on the right-clicked ticket; a click
                // below the last row gives -1 and keeps the previous selection.
                SwingUtilities.invokeLater(() -> {
                    if (MouseInfo.getPointerInfo() != null) {
                        Point pt = new Point(MouseInfo.getPointerInfo().getLocation());
                        SwingUtilities.convertPointFromScreen(pt, ticketTable);
                        int row = ticketTable.rowAtPoint(pt);
                        if (row >= 0) {
                            ticketTable.setRowSelectionInterval(row, row);
                        }
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // No hacer nada
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // No hacer nada
            }
        });

        ticketTable.setComponentPopupMenu(popupMenu);
    }

    /**
     * The text is matched literally against every column, and an empty string shows all
     * rows. Each call installs a new sorter, which drops
     * any column sort the user picked.
     */
    public final void applyFilter(String text) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(ticketTable.getModel());
        // Example: typing 12.5 matches only rows containing 12.5, not 1205, because the text is
        // quoted before it becomes a regex.
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        ticketTable.setRowSorter(sorter);
    }

    /**
     * getValueAt takes a view row, so the id is right under any sort or filter; callers check
     * hasSelection first, since an empty selection gives row -1.
     */
    public final int getSelectedTicketId() {
        int row = ticketTable.getSelectedRow();
        return (int) ticketTable.getValueAt(row, 0);
    }

    /**
     * Looks the row up by id, not by row index, so the result does not depend on the active sort
     * or filter.
     */
    public final Object[] getSelectedRowData() {
        return ticketModel.findById(getSelectedTicketId());
    }

    public final void reloadTickets() {
        // The range is half-open over whole days: from the start date up to midnight after the end
        // date. For HOY, start and end are both today, so rows from today's date up to, but not
        // including, tomorrow at 00:00:00 match.
        String condition = "";
        if (startDate != null && endDate != null) {
            String startText = AppUtils.formatDate(startDate);
            String endText = AppUtils.formatDate(AppUtils.addDays(endDate, 1)) + " 00:00:00";
            condition = " AND v.fecha >= '" + startText + "' AND v.fecha < '" + endText + "'\n";
        }

        // Column order: 0 id, 1 supplier name or PROVEEDOR GENERAL, 2 employee name or ADMIN, 3
        // date, 4 total, 5 comment, 6 delivery date, 7 visible. Other methods read rows by these
        // positions. Only tickets with visible=1 appear, newest id first.
        String sql
                = "SELECT v.id,\n"
                + "COALESCE(c.nombre, 'PROVEEDOR GENERAL') as cliente,\n"
                + "COALESCE(e.nombre, 'ADMIN') as empledo,\n"
                + "v.fecha, v.total_pagar, v.comentario, v.fecha_entrega, v.visible \n"
                + "FROM ticket as v \n"
                + "LEFT JOIN proveedor as c on c.id=v.id_proveedor\n"
                + "LEFT JOIN empleado as e on v.id_empleado=e.id\n"
                + "WHERE v.visible=1\n"
                + condition
                + "ORDER BY v.id DESC ";

        ArrayList<String[]> currentData;
        if (sql.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Favor de seleccionar una fecha válida.");
            currentData = null;
        } else {
            // The connection is the shared singleton instance, and queryRows hands back each
            // result row as a String array.
            connection = DatabaseConnectionManager.getInstance();
            currentData = connection.queryRows(sql);
        }

        ticketModel.setRows(currentData);
        // Reapplies the current search text, so the reloaded rows are filtered as the user typed.
        applyFilter(searchField.getText());
    }

    public final boolean hasSelection() {
        return !ticketTable.getSelectionModel().isSelectionEmpty();
    }

    public final JTable getTable() {
        return this.ticketTable;
    }

    /**
     * Deferred so focus returns to the search field after the button's click handling has
     * finished.
     */
    private void focusSearchField() {
        SwingUtilities.invokeLater(() -> {
            this.searchField.requestFocusInWindow();
        });
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        // Each button matches only one of these checks. HOY and AYER set both dates to a single
        // day, so reloadTickets covers exactly that day.
        if (event.getSource() == todayButton) {
            AppUtils.highlightButton(todayButton, 3);
            startDate = new Date();
            endDate = startDate;
            reloadTickets();
            focusSearchField();
        }

        if (event.getSource() == yesterdayButton) {
            AppUtils.highlightButton(yesterdayButton, 3);
            startDate = AppUtils.addDays(new Date(), -1);
            endDate = startDate;
            reloadTickets();
            focusSearchField();
        }

        if (event.getSource() == allButton) {
            AppUtils.highlightButton(allButton, 3);
            startDate = null;
            endDate = null;
            reloadTickets();
            focusSearchField();
        }

        // Clear empties the search and the table without querying the database.
        if (event.getSource() == clearButton) {
            searchField.setText("");
            ticketModel.clear();
            applyFilter("");
            focusSearchField();
        }
    }

    public final void openSelectedTicket() {
        if (!hasSelection()) {
            AppUtils.showWarning("TICKET", "SELECCIONA UN TICKET", 5);
            return;
        }
        int ticketId = getSelectedTicketId();
        if (ticketId <= 0) {
            return;
        }

        Object[] data = getSelectedRowData();
        // Fields come from the model row by SELECT position; a missing row or a short array gives
        // empty strings.
        String supplierName = data != null && data.length > 1
                ? String.valueOf(data[1])
                : "";
        String cashRegister = data != null && data.length > 2
                ? String.valueOf(data[2])
                : "";
        String dateValue = data != null && data.length > 3
                ? String.valueOf(data[3])
                : "";
        String comment = data != null && data.length > 5
                ? String.valueOf(data[5])
                : "";

        // The total stays 0 when column 4 is missing or is not a number.
        float total = 0f;
        if (data != null && data.length > 4) {
            try {
                total = Float.parseFloat(String.valueOf(data[4]));
            } catch (Exception e) {
            }
        }

        TicketDetailDialog dialog = new TicketDetailDialog(
                AppUtils.getParentFrame(this),
                ticketId,
                supplierName,
                cashRegister,
                dateValue,
                comment,
                total);
        dialog.setVisible(true);
    }

    /**
     * Depth-first search of the component tree; a PedidosPanel reloads its orders, and its
     * children are not searched further.
     */
    private void refreshComponents(Component component) {
        if (component == null) {
            return;
        }

        if (component instanceof PedidosPanel pedidosComponent) {
            pedidosComponent.cargarPedidos();
            return;
        }

        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                refreshComponents(child);
            }
        }
    }
}
