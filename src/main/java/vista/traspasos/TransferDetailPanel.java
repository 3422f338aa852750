/*
 * Lists this branch's transfers in an upper table and, for the selected one, fetches and shows its
 * lines below, with buttons that act on that selection. Every read and action picks remoteService
 * or traspasoService through TransferRouter.isServerMode() and runs in a SwingWorker, so only
 * done() touches the tables. A selection change calls loadLines, and reload refills transferModel
 * and then calls loadLines. Actions go through run, which reports the result, refreshes
 * RequestsPanel and then reloads. lineIds must stay parallel to lineModel's rows, because receive
 * pairs row i with lineIds.get(i).
 */
package vista.traspasos;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javalin.client.ApiClient;
import javalin.client.RemoteTransferClient;
import javalin.client.TransferRouter;
import javalin.service.EntityMapper;
import javalin.service.TraspasoService;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.traspaso.Traspaso;
import modelo.traspaso.TraspasoMapper;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.OptionDialog;

/**
 * Pestaña DETALLE DE TRASPASOS: los traspasos de esta sucursal arriba y las líneas del
 * seleccionado abajo. Un envío que llega se recibe completo o con diferencia (columna RECIBIDA),
 * o se rechaza; un envío propio se cancela; SINCRONIZAR vuelve a pasar la cola; DIFERENCIA muestra
 * lo recibido de un envío CON DIFERENCIA. En una caja adicional todo va al servidor
 * (remoteService); en el servidor, al servicio local (traspasoService).
 */
public final class TransferDetailPanel extends JPanel implements ActionListener {

    /**
     * Static and shared by every panel and by the static helpers operar and run; in this class it
     * is used only on the server-mode branch.
     */
    static final RemoteTransferClient remoteService = RemoteTransferClient.INSTANCE;
    static final TraspasoService traspasoService = new TraspasoService();

    /**
     * May be null, in which case actionPerformed sends employee id 0.
     */
    private final Employee user;
    private final TransferListModel transferModel = new TransferListModel(new ArrayList<>());
    /**
     * Sortable, so any selected view row must be converted to a model row before indexing
     * transferModel.
     */
    private final JTable transferTable = new JTable(transferModel);
    // Only column 3, RECIBIDA, is editable.
    private final OwnerEditableTableModel lineModel = new OwnerEditableTableModel(this,
            new Object[]{"CÓDIGO", "DESCRIPCIÓN", "CANTIDAD", "RECIBIDA"}, 0);
    private final JTable lineTable = new JTable(lineModel);
    /** Detail id of each row of lineModel, in the same order. */
    private final ArrayList<Integer> lineIds = new ArrayList<>();
    final IconButton actionButton = new IconButton("DIFERENCIA", "/i/search_25x25.png", 14);
    private final IconButton reloadButton = new IconButton("ACTUALIZAR", "/i/sync_25x25.png", 14);
    private final IconButton receiveButton = new IconButton("RECIBIR", "/i/stock_in_25x25.png", 14);
    private final IconButton rejectButton = new IconButton("RECHAZAR", "/i/cancel_red_25x25.png", 14);
    private final IconButton cancelButton = new IconButton("CANCELAR", "/i/deleteTable.png", 14);
    private final IconButton syncButton = new IconButton("SINCRONIZAR", "/i/sync_25x25.png", 14);

    /**
     * The closing reload runs in the background, so both tables start empty until it finishes.
     */
    public TransferDetailPanel(Employee user, ArrayList<Producto> products) {
        super(new BorderLayout());
        this.user = user;
        transferTable.setAutoCreateRowSorter(true);
        transferTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Waiting for the final event of a selection change avoids one line fetch per intermediate
        // event.
        transferTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                loadLines();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout());
        // All six buttons report to actionPerformed, which tells them apart by event source.
        for (IconButton button : new IconButton[]{reloadButton, receiveButton, rejectButton, cancelButton, syncButton, actionButton}) {
            button.addActionListener(this);
            buttons.add(button);
        }
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(transferTable), new JScrollPane(lineTable));
        split.setResizeWeight(0.5);
        add(split, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        reload();
    }

    /** aceptar, rechazar, cancelar o sincronizar, en el equipo que guarda los traspasos. */
    static Map<String, Object> operar(int idTraspaso, String accion, int idEmpleado) {
        // Called off the event thread through run. The accion values used here are aceptar,
        // rechazar, cancelar and sincronizar.
        return TransferRouter.isServerMode()
                ? remoteService.operar(idTraspaso, accion, idEmpleado)
                : traspasoService.accionTraspaso(idTraspaso, accion, idEmpleado);
    }

    /**
     * Runs the operation off the event thread and reports its answer: "ok" with the new estado,
     * or the "error" text. The request lists are refreshed in every case, then after runs.
     */
    static void run(Callable<Map<String, Object>> operation, Runnable after) {
        new SwingWorker<Map<String, Object>, Void>() {
            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                return operation.call();
            }

            @Override
            protected void done() {
                try {
                    // get() wraps anything thrown by operation.call() in an ExecutionException,
                    // which is why the handler below unwraps the cause.
                    Map<String, Object> result = get();
                    if (ApiClient.isOk(result)) {
                        AppUtils.showSuccess("TRASPASO", "ESTADO: " + ApiClient.getString(result, "estado"), 4);
                    } else {
                        // A null answer is reported as a transfer that was not found, not as a
                        // failure.
                        AppUtils.showError("TRASPASO", result == null ? "TRASPASO NO ENCONTRADO" : ApiClient.getString(result, "error"), 5);
                    }
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("TRASPASO", "NO SE PUDO COMPLETAR: " + cause.getMessage(), 5);
                }
                // This sits outside the try, so the request lists refresh and after runs on
                // success, on error and on an exception alike.
                RequestsPanel.refresh();
                if (after != null) {
                    after.run();
                }
            }
        }.execute();
    }

    /** Reads every transfer again in the background. */
    public void reload() {
        new SwingWorker<ArrayList<Traspaso>, Void>() {
            @Override
            protected ArrayList<Traspaso> doInBackground() {
                // Each row map is turned into a Traspaso here, off the event thread, so done()
                // only swaps in the finished list.
                List<Map<String, Object>> rows = TransferRouter.isServerMode()
                        ? remoteService.listTransfers() : traspasoService.listTraspasos();
                ArrayList<Traspaso> transfers = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    transfers.add(TraspasoMapper.fromMap(row));
                }
                return transfers;
            }

            @Override
            protected void done() {
                try {
                    transferModel.setTransfers(get());
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("TRASPASOS", "NO SE PUDIERON CARGAR: " + cause.getMessage(), 4);
                }
                // Runs even after a failed load, so the lower table follows whatever selection
                // remains.
                loadLines();
            }
        }.execute();
    }

    /**
     * Returns null with no selection. For example, with the table sorted, view row 0 may be model
     * row 3, hence the conversion.
     */
    private Traspaso selected() {
        int row = transferTable.getSelectedRow();
        return row < 0 ? null : transferModel.getTransfer(transferTable.convertRowIndexToModel(row));
    }

    /**
     * Shows the lines of the selected transfer. CANTIDAD is what was sent (what was asked, for a
     * request); RECIBIDA starts equal to it and is edited when less arrived.
     */
    private void loadLines() {
        // Clearing synchronously means old lines never show while the new ones load, and clearing
        // lineIds together keeps both lists aligned.
        lineModel.setRowCount(0);
        lineIds.clear();
        Traspaso transfer = selected();
        if (transfer == null) {
            return;
        }
        // The worker captures transfer so done() can tell whether the selection moved on
        // meanwhile.
        new SwingWorker<Map<String, Object>, Void>() {
            @Override
            protected Map<String, Object> doInBackground() {
                return TransferRouter.isServerMode()
                        ? remoteService.getTransfer(transfer.getId()) : traspasoService.getTraspaso(transfer.getId());
            }

            @Override
            protected void done() {
                try {
                    Map<String, Object> full = get();
                    // A later selection already replaced these lines.
                    if (selected() != transfer || full == null || !(full.get("detalles") instanceof List<?> details)) {
                        return;
                    }
                    // A shipment shows cantidadAplicada and anything else shows
                    // cantidadSolicitada; a missing value becomes 0.
                    boolean shipment = Traspaso.TIPO_ENVIO.equalsIgnoreCase(transfer.getTipo());
                    for (Object item : details) {
                        // Items that are not maps add neither a row nor an id, so lineIds stays
                        // parallel to the rows.
                        if (item instanceof Map<?, ?> raw) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> line = (Map<String, Object>) raw;
                            float quantity = EntityMapper.getFloat(line, shipment ? "cantidadAplicada" : "cantidadSolicitada", 0);
                            lineIds.add(EntityMapper.getInt(line, "id", 0));
                            // CANTIDAD and RECIBIDA get the same value, so an untouched row counts
                            // as fully received in receive.
                            lineModel.addRow(new Object[]{EntityMapper.getString(line, "codigoBarras"),
                                EntityMapper.getString(line, "descripcionProducto") + " (" + EntityMapper.getString(line, "presentacion") + ")",
                                quantity, quantity});
                        }
                    }
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    AppUtils.showError("TRASPASO", "NO SE PUDO LEER: " + cause.getMessage(), 4);
                }
            }
        }.execute();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reloading needs no selection, so it is handled before the selection check.
        if (e.getSource() == reloadButton) {
            reload();
            return;
        }
        Traspaso transfer = selected();
        if (transfer == null) {
            AppUtils.showError("TRASPASOS", "SELECCIONE UN TRASPASO", 3);
            return;
        }
        int idEmpleado = user != null ? user.getId() : 0;
        // Each branch below requires a selected transfer. Declining a confirmation ends the chain,
        // because the later branches test other sources.
        if (e.getSource() == actionButton) {
            // DifferenceWorker enables the button again when it is done.
            actionButton.setEnabled(false);
            new DifferenceWorker(this, TransferRouter.isServerMode(), transfer).execute();
        } else if (e.getSource() == receiveButton) {
            receive(transfer, idEmpleado);
        } else if (e.getSource() == rejectButton && confirm("¿RECHAZAR TRASPASO #" + transfer.getId() + "?")) {
            run(() -> operar(transfer.getId(), "rechazar", idEmpleado), this::reload);
        } else if (e.getSource() == cancelButton && confirm("¿CANCELAR TRASPASO #" + transfer.getId() + "?")) {
            run(() -> operar(transfer.getId(), "cancelar", idEmpleado), this::reload);
        } else if (e.getSource() == syncButton) {
            // Unlike rejecting or cancelling, syncing asks for no confirmation.
            run(() -> operar(transfer.getId(), "sincronizar", idEmpleado), this::reload);
        }
    }

    /**
     * Only an explicit YES counts; NO or closing the dialog returns false.
     */
    private boolean confirm(String question) {
        return new ConfirmDialog(AppUtils.getFrame(this), "TRASPASO", question,
                AppUtils.loadIcon("alert_50x50.png")).getResult() == JOptionPane.YES_OPTION;
    }

    /**
     * Everything arrived: the shipment is accepted. Otherwise the received amounts go with the
     * observed difference, which is asked for here.
     */
    private void receive(Traspaso transfer, int idEmpleado) {
        // Commits a value still being typed in RECIBIDA; otherwise the old cell value would be
        // read.
        if (lineTable.isEditing()) {
            lineTable.getCellEditor().stopCellEditing();
        }
        List<Map<String, Object>> lines = new ArrayList<>();
        boolean difference = false;
        for (int i = 0; i < lineModel.getRowCount(); i++) {
            // Column 2 always holds the Float that loadLines stored, so the cast holds.
            float sent = ((Number) lineModel.getValueAt(i, 2)).floatValue();
            float received;
            try {
                Object value = lineModel.getValueAt(i, 3);
                // An edited cell may come back as text; a comma decimal is accepted, so " 3,5 "
                // reads as 3.5.
                received = value instanceof Number number ? number.floatValue()
                        : Float.parseFloat(String.valueOf(value).trim().replace(',', '.'));
            } catch (NumberFormatException ex) {
                // One bad row aborts the whole receipt before anything is sent; the row number
                // shown is 1-based.
                AppUtils.showError("RECIBIR", "CANTIDAD RECIBIDA INVÁLIDA EN LA FILA " + (i + 1), 4);
                return;
            }
            // The small tolerance ignores float noise; sent 10 and received 9.5 marks a
            // difference, while equal values do not.
            difference |= Math.abs(received - sent) > 0.0001f;
            lines.add(Map.of("idDetalle", lineIds.get(i), "cantidad", received));
        }
        // When every row matches, a plain acceptance is sent and the collected lines are not used.
        if (!difference) {
            run(() -> operar(transfer.getId(), "aceptar", idEmpleado), this::reload);
            return;
        }
        String comment = OptionDialog.showInput(this, "DIFERENCIA OBSERVADA", "");
        // Cancelling or leaving the comment blank drops the receipt without sending anything.
        if (comment == null || comment.isBlank()) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("lineas", lines);
        body.put("comentario", comment);
        body.put("idEmpleado", idEmpleado);
        // The difference receipt is routed by mode the same way operar routes the other actions,
        // and then the list reloads.
        run(() -> TransferRouter.isServerMode()
                ? remoteService.recibirDiferencia(transfer.getId(), body)
                : traspasoService.recibirConDiferencia(transfer.getId(), body), this::reload);
    }
}
