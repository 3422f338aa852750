/*
 * Shows a sale's returnable-container lines in a searchable table with a product photo header and
 * a right-click menu. Selecting a row loads its photo. The popup can record received containers,
 * show the delivery history in a dialog, or copy the barcode. Recording and history go to the
 * server through SaleClient when CatalogoClient reports the extra register active, and otherwise
 * use the local DetalleVentaEnvaseEntrega records. setData must be called to supply the rows and
 * the Sale that is told when nothing remains pending.
 */
package vista.venta_productos.tabla;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.ventas.DetalleVentaEnvase;
import modelo.ventas.DetalleVentaEnvaseEntrega;
import modelo.ventas.Sale;

import vista.venta_productos.pago_terminal.ItemTableModel;
import vista.venta_productos.pago_terminal.StatusCellRenderer;

public final class EnvasesRetornablesPanel extends JPanel implements FocusListener {

    private JTable table;

    private ItemTableModel model;

    private JPanel topPanel;

    private IconLabel label;

    private Employee employee;

    private RestrictedTextField searchField;

    private ProductImagePanel photoLabel;

    /**
     * Sale supplied by setData. It may be null, in which case the pending-state callbacks are
     * skipped and the server call sends ticket id 0.
     */
    private Sale listener;

    public EnvasesRetornablesPanel(final Employee employee) {
        super(new BorderLayout());
 
        this.employee = employee;

        model = new ItemTableModel(new ArrayList<DetalleVentaEnvase>());
        table = new AutoWidthTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fixed column order keeps view column 3 pointing at the status column that gets the
        // custom renderer below.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        table.setRowHeight(27);

        // HEADER
        topPanel = new JPanel();

        photoLabel = new ProductImagePanel(
                AppUtils.loadIcon("unknow_150x150.png"), 150);

        label = new IconLabel(AppStrings.SEARCH_LABEL + " : ",
                20);
        label.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("",
                20, 20, 15);
        label.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{'#', ' ', '.'}, false);
        topPanel.add(photoLabel);
        topPanel.add(label);
        topPanel.add(searchField);
        add(topPanel, java.awt.BorderLayout.NORTH);
        add(new JScrollPane(table), java.awt.BorderLayout.CENTER);

        /*
         CONFIGURATION OF POPUP
         */
        final JPopupMenu popup = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY,
                Font.BOLD, 14);
        JMenuItem receiveItem = new JMenuItem(AppStrings.ADD_LABEL + " ENVASES",
                AppUtils.loadIcon("retornable_25x25.png"));
        receiveItem.addActionListener((final ActionEvent e) -> {
            if (hasSelection()) {
                // Only lines with pending containers open the prompt.
                if (selectedItem().getPendiente() > 0) {
                    final String recibido = AppUtils.promptText(
                            EnvasesRetornablesPanel.this,
                            "ENVASES PENDIENTES [" + selectedItem().getPendiente() + "]",
                            "PIEZAS RECIBIDAS",
                            AppUtils.loadIcon("retornable_25x25.png"),
                            "");

                    final int receivedQuantity = AppUtils.parseIntSafe(recibido);
                    // The running total may not exceed the line total. With total 10 and 4 already
                    // received, 6 is accepted and 7 is rejected. A non-positive parse result is
                    // always rejected.
                    if (receivedQuantity > 0 && receivedQuantity + selectedItem().getRecibido() <= selectedItem().getTotal()) {
                        // Actualizar cantidad recibida del detalle
                        selectedItem().setRecibido(receivedQuantity + selectedItem().getRecibido());

                        if (CatalogoClient.isCajaAdicionalActiva()) {
                            // Registrar la entrega en el servidor
                            final int ticketId = listener != null ? listener.getId() : 0;
                            try {
                                final Map<String, Object> result = SaleClient.INSTANCE.registerEnvaseDelivery(
                                    selectedItem().getId(), employee.getId(), receivedQuantity, ticketId);
                                final boolean completado = result != null
                                    && Boolean.TRUE.equals(result.get("completado"));

                                // Si los pendientes llegaron a cero o se completó el envase
                                if (completado || model.totalRequested() == model.totalReceived()) {
                                    if (listener != null) {
                                        listener.resetEnvasePendiente(false);
                                    }
                                }
                            } catch (Exception ex) {
                                // Rolls back the optimistic increment. Returning here skips the
                                // success message and the table refresh.
                                selectedItem().setRecibido(selectedItem().getRecibido() - receivedQuantity);
                                AppUtils.showMessage(AppStrings.ERROR_LABEL,
                                    "ERROR AL REGISTRAR ENTREGA: " + ex.getMessage(),
                                    4);
                                return;
                            }
                        } else {
                            final DetalleVentaEnvaseEntrega dveDelivery
                                    = new DetalleVentaEnvaseEntrega(employee,
                                            selectedItem().getId(),
                                            new Date(),
                                            receivedQuantity);
                            dveDelivery.insert();
                            // Each item in the model is updated after the delivery is inserted.
                            model.getItems().forEach((item) -> item.update());

                            // Si los pendientes llegaron a cero
                            if (model.totalRequested() == model.totalReceived()) {
                                if (listener != null) {
                                    listener.clearEnvasePendiente(false);
                                }
                            }
                        }

                        AppUtils.showInfo("ENVASES ACTUALIZADOS",
                                "ACTUALIZADO CORRECTAMENTE", 3);

                        // Refrescar la tabla
                        model.fireTableDataChanged();
                    } else {
                        AppUtils.showMessage(AppStrings.INVALID_LABEL, "VERIFIQUE",
                                3);
                    }
                }
            }
        });

        JMenuItem infoItem = new JMenuItem("INFORMACION",
                AppUtils.loadIcon("retornable_25x25.png"));
        infoItem.addActionListener((final ActionEvent e) -> {
            if (selectedItem() == null) {
                return;
            }
            JDialog dialog = new JDialog();
            dialog.setLayout(new BorderLayout());
            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            HistorialEntregasPanel mainPanel = new HistorialEntregasPanel();
            if (CatalogoClient.isCajaAdicionalActiva()) {
                mainPanel.setRecords(SaleClient.INSTANCE.getEnvaseDeliveries(selectedItem().getId()));
            } else {
                mainPanel.setRecords(new DetalleVentaEnvaseEntrega().findByIdDetalleVentaEnvase(selectedItem().getId()));
            }
            dialog.add(mainPanel, java.awt.BorderLayout.CENTER);

            dialog.setIconImage(AppUtils.loadIcon("retornable_25x25.png").getImage());
            dialog.setSize(600, 400);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
        JMenuItem copyBarcodeItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL,
                AppUtils.loadIcon("copy_25x25.png"));
        copyBarcodeItem.addActionListener((final ActionEvent e) -> {
            if (selectedItem() == null) {
                return;
            }
            StringSelection stringSelection = new StringSelection(selectedItem().getProducto().getCodigoBarras());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        });

        receiveItem.setFont(font);
        infoItem.setFont(font);
        copyBarcodeItem.setFont(font);
        // When AppUtils.restricted is set, only barcode copying is offered.
        if (!AppUtils.restricted) {
            popup.add(receiveItem);
            popup.add(infoItem);
        }
        popup.add(copyBarcodeItem);
        this.table.setComponentPopupMenu(popup);

        // Campo de buscar
        searchField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Filtering runs on every released key except Enter.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            public void keyTyped(KeyEvent e) {
                // Enter moves focus to the table and selects its first visible row, but only if
                // the filter left any rows.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (EnvasesRetornablesPanel.this.table.getRowCount() > 0) {
                        EnvasesRetornablesPanel.this.table.requestFocus();
                        EnvasesRetornablesPanel.this.table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        table.getSelectionModel().addListSelectionListener((final ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting() && hasSelection()) {
                final DetalleVentaEnvase selectedDetail = selectedItem();
                // Guards against a selection that selectedItem cannot resolve to a model item.
                if (selectedDetail != null) {
                    photoLabel.loadImage(selectedDetail.getProducto(), 150, "");
                }
            }
        });

        searchField.addFocusListener(this);

        // Cell renderer for column index 3
        StatusCellRenderer renderer = new StatusCellRenderer();
        this.table.getColumnModel().getColumn(3).setCellRenderer(renderer);
    }

    /**
     * Installs a fresh sorter each call. The text is trimmed, quoted so characters such as '.'
     * match literally, and matched case-insensitively as a substring of any column. Null or blank
     * text shows every row.
     */
    public final void filterRows(String text) {
        // Configurar el filtro
        final TableRowSorter sorter = new TableRowSorter(table.getModel());
        if (text == null || text.trim().isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text.trim())));
        }

        table.setRowSorter(sorter);
    }

    private boolean hasSelection() {
        // Both checks must hold, so a stale row index with an empty selection model counts as no
        // selection.
        return table.getSelectedRow() >= 0
                && !table.getSelectionModel().isSelectionEmpty();
    }

    public final void setData(List<DetalleVentaEnvase> items, Sale listener) {
        // Replaces the rows before storing the new Sale, so later popup actions report to this
        // sale.
        model.replaceItems(items);
        this.listener = listener;
    }

    private DetalleVentaEnvase selectedItem() {
        final int rowIndex = table.getSelectedRow();
        // The selected row is a view index and must be converted through the sorter to find the
        // model item. If the conversion throws, the view index is used as is.
        if (rowIndex >= 0 && rowIndex < this.table.getRowCount()) {
            int modelIndex = rowIndex;
            try {
                modelIndex = this.table.convertRowIndexToModel(rowIndex);
            } catch (Exception exception) {
            }
            return model.itemAt(modelIndex);
        } else {
            return null;
        }
    }

    /**
     * Selects all text on the search field.
     */
    @Override
    public final void focusGained(FocusEvent e) {
        this.searchField.selectAll();
    }

    @Override
    public final void focusLost(FocusEvent e) {
    }

    public final void refresh() {
        // Empties the table rows and leaves the stored Sale unchanged.
        model.clearItems();
    }
}
