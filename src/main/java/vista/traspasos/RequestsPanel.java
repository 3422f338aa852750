/*
 * Lists transfer lines one table row per detail line, loading them in a SwingWorker that asks
 * TransferRouter for the transfer heads and then fetches each transfer in full from the remote or
 * the local service. Each panel adds itself to a static weak set so the static refresh() can
 * reload every live panel on the EDT. Actions read the selection through the row sorter: request
 * lines go to the owner's send list, shipments are accepted or rejected through
 * TransferDetailPanel, and request status changes run on a StatusUpdateWorker.
 */
package vista.traspasos;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javalin.client.TransferRouter;
import javalin.service.EntityMapper;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Sesion;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.traspaso.TraspasoMapper;

import telrotia.RestrictedTextField;

import vista.traspasos.TransferDetailModel.DetailRow;

/**
 * Pestaña SOLICITUDES de TransferPanel2: los envíos que esta sucursal aún puede recibir y las
 * solicitudes de otras sucursales con algo pendiente (TransferClient.listarRegistros), una fila
 * por línea. Las líneas de una solicitud pasan a la lista de envío; un envío se abre para
 * aceptarlo o rechazarlo.
 */
public final class RequestsPanel extends JPanel {

    /** Open panels; refresh() reloads them when the service changes a transfer. */
    private static final Set<RequestsPanel> OPEN = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    final TransferDetailModel detailModel = new TransferDetailModel(new ArrayList<>());
    final StatusRenderTable table = new StatusRenderTable(this, detailModel);
    /**
     * The sorter holds the filter set by applyFilter, so selected view rows have to be mapped back
     * with convertRowIndexToModel before reading the model.
     */
    private final TableRowSorter<TransferDetailModel> sorter = new TableRowSorter<>(detailModel);
    private final RestrictedTextField filterField = new RestrictedTextField("", 20, 60, "BUSCAR");
    private final TransferPanel2 owner;

    public RequestsPanel(TransferPanel2 owner) {
        super(new BorderLayout());
        this.owner = owner;
        table.setRowSorter(sorter);
        JPopupMenu menu = new JPopupMenu();
        JMenuItem addItem = new JMenuItem("AGREGAR AL ENVÍO");
        addItem.addActionListener(e -> addSelectedToTransfer());
        // The ABRIR menu item and the Enter key binding below each use a ConfirmAction built on
        // this panel.
        JMenuItem openItem = new JMenuItem(new ConfirmAction(this));
        openItem.setText("ABRIR");
        JMenuItem preparingItem = new JMenuItem("EN PREPARACIÓN");
        preparingItem.addActionListener(e -> changeRequestStatus(Traspaso.PREPARANDO));
        JMenuItem rejectItem = new JMenuItem("RECHAZAR SOLICITUD");
        rejectItem.addActionListener(e -> changeRequestStatus(Traspaso.RECHAZADO));
        menu.add(addItem);
        menu.add(openItem);
        menu.add(preparingItem);
        menu.add(rejectItem);
        table.addMouseListener(new DoubleClickAdapter(this));
        table.addMouseListener(new PopupTriggerAdapter(this, menu));
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter work while the table or a component
        // inside it has focus.
        table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "abrir");
        table.getActionMap().put("abrir", new ConfirmAction(this));
        filterField.getDocument().addDocumentListener(new FilterDocumentListener(this));
        filterField.addKeyListener(new KeyNavigationAdapter(this));
        add(filterField, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        // Registered last, once the panel is fully built; the set holds weak keys, so it does not
        // by itself keep a discarded panel reachable.
        OPEN.add(this);
    }

    /** Reloads every open requests tab; without any open (e.g. on a bare server) it does nothing. */
    public static void refresh() {
        List<RequestsPanel> panels;
        // Iterating a synchronized set needs its lock, so the panels are copied inside the block
        // and reloaded outside it.
        synchronized (OPEN) {
            panels = new ArrayList<>(OPEN);
        }
        for (RequestsPanel panel : panels) {
            // refresh can be called from any thread; each reload is started on the EDT.
            SwingUtilities.invokeLater(panel::reload);
        }
    }

    /** Reads the pending transfers and their lines in the background. */
    public void reload() {
        // Every service call happens in doInBackground; the model is changed only in done() on the
        // EDT.
        new SwingWorker<ArrayList<DetailRow>, Void>() {
            @Override
            protected ArrayList<DetailRow> doInBackground() {
                ArrayList<DetailRow> rows = new ArrayList<>();
                for (Map<String, Object> head : TransferRouter.current().listarRegistros()) {
                    Traspaso transfer = TraspasoMapper.fromMap(head);
                    // Worked out once per transfer and reused for every line of it.
                    int otherBranch = TransferDetailModel.getOtherBranchId(transfer);
                    // In server mode the full transfer comes from the remote service, otherwise
                    // from the local one, with one extra call per listed head.
                    Map<String, Object> full = TransferRouter.isServerMode()
                            ? TransferDetailPanel.remoteService.getTransfer(transfer.getId())
                            : TransferDetailPanel.traspasoService.getTraspaso(transfer.getId());
                    // Transfers that are not found or have no 'detalles' list are skipped without
                    // error.
                    if (full == null || !(full.get("detalles") instanceof List<?> details)) {
                        continue;
                    }
                    for (Object item : details) {
                        // Entries that are not maps are skipped.
                        if (item instanceof Map<?, ?> raw) {
                            @SuppressWarnings("unchecked")
                            DetalleTraspaso line = toDetail((Map<String, Object>) raw);
                            rows.add(new DetailRow(transfer, line, line.getProducto(), otherBranch,
                                    detailModel.getBranchName(otherBranch), transfer.getFechaCreado()));
                        }
                    }
                }
                return rows;
            }

            @Override
            protected void done() {
                // get() wraps a background failure in an ExecutionException; the message shown
                // comes from its cause, and the rows already in the table remain.
                try {
                    detailModel.setRows(get());
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("SOLICITUDES", "NO SE PUDIERON CARGAR: " + cause.getMessage(), 4);
                }
            }
        }.execute();
    }

    /** A detail line as the transfer service maps it. */
    private static DetalleTraspaso toDetail(Map<String, Object> row) {
        // Missing numbers default to 0, except cantidadPresentacion, which defaults to 1, so a
        // line without it gets a presentation size of 1.
        return new DetalleTraspaso(EntityMapper.getInt(row, "id", 0), EntityMapper.getInt(row, "idTraspaso", 0),
                EntityMapper.getInt(row, "idProducto", 0), EntityMapper.getString(row, "codigoBarras"),
                EntityMapper.getString(row, "descripcionProducto"), EntityMapper.getFloat(row, "cantidadSolicitada", 0),
                EntityMapper.getFloat(row, "cantidadAplicada", 0), EntityMapper.getString(row, "presentacion"),
                EntityMapper.getFloat(row, "cantidadPresentacion", 1), EntityMapper.getFloat(row, "cantidadTotalSolicitada", 0),
                EntityMapper.getFloat(row, "cantidadTotalAplicada", 0), EntityMapper.getString(row, "estado"),
                EntityMapper.getString(row, "comentario"), EntityMapper.getBoolean(row, "isLoteCaducidad"));
    }

    /**
     * Maps each selected view index through the sorter to a model row and skips any index for
     * which getRow returns null.
     */
    private List<DetailRow> selectedRows() {
        List<DetailRow> rows = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            DetailRow row = detailModel.getRow(table.convertRowIndexToModel(viewRow));
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The selected lines of requests go to the send list of the transfer screen. */
    public void addSelectedToTransfer() {
        List<DetailRow> lines = new ArrayList<>();
        for (DetailRow row : selectedRows()) {
            // In a mixed selection only the lines of requests are kept, and lines of other types
            // are dropped without a message.
            if (Traspaso.TIPO_SOLICITUD.equalsIgnoreCase(row.getTransfer().getTipo())) {
                lines.add(row);
            }
        }
        if (lines.isEmpty()) {
            AppUtils.showError("SOLICITUDES", "SELECCIONE PRODUCTOS DE UNA SOLICITUD", 4);
            return;
        }
        owner.importRequests(lines);
    }

    /** A request is added to the send list; a shipment on its way here is accepted or rejected. */
    public void openSelected() {
        List<DetailRow> rows = selectedRows();
        if (rows.isEmpty()) {
            return;
        }
        // The first selected row decides the path: its transfer's type chooses between importing
        // and the accept or reject dialog, whatever the other selected rows are.
        Traspaso transfer = rows.get(0).getTransfer();
        if (Traspaso.TIPO_SOLICITUD.equalsIgnoreCase(transfer.getTipo())) {
            addSelectedToTransfer();
            return;
        }
        Object[] options = {"ACEPTAR", "RECHAZAR", "CERRAR"};
        // showOptionDialog returns 0 for ACEPTAR, 1 for RECHAZAR, 2 for CERRAR and -1 when the
        // dialog is closed; only 0 and 1 act.
        int choice = JOptionPane.showOptionDialog(this, "ENVÍO #" + transfer.getId() + " DE " + rows.get(0).getBranchName(),
                "RECIBIR ENVÍO", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (choice == 0 || choice == 1) {
            String action = choice == 0 ? "aceptar" : "rechazar";
            // The service action is named by the lowercase verb 'aceptar' or 'rechazar' and sent
            // with the session's employee id.
            TransferDetailPanel.run(() -> TransferDetailPanel.operar(transfer.getId(), action, Sesion.getEmpleadoId()), null);
        }
    }

    /** The request is marked here and the branch that asked for it is told. */
    private void changeRequestStatus(String status) {
        List<DetailRow> rows = selectedRows();
        // Only the first selected row is checked and changed, so each call updates one request.
        if (rows.isEmpty() || !Traspaso.TIPO_SOLICITUD.equalsIgnoreCase(rows.get(0).getTransfer().getTipo())) {
            AppUtils.showError("SOLICITUDES", "SELECCIONE UNA SOLICITUD", 4);
            return;
        }
        Traspaso transfer = rows.get(0).getTransfer();
        // The in-memory status changes before the worker starts.
        transfer.changeEstado(status);
        new StatusUpdateWorker(this, transfer, status).execute();
    }

    void applyFilter() {
        String text = filterField.getText().trim();
        // (?i) makes the search case-insensitive and Pattern.quote makes the text literal, so
        // 'a.b' matches only that exact text; empty input removes the filter.
        sorter.setRowFilter(text.isEmpty() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(text)));
    }

    void showPopup(MouseEvent e, JPopupMenu menu) {
        // Called for mouse events; returns unless the event is this platform's popup trigger.
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        // Right-clicking an unselected row selects only that row, while a click inside the current
        // selection keeps all selected rows for the menu actions.
        if (row >= 0 && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
}
