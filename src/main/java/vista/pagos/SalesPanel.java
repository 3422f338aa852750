/*
 * Swing panel that lists sales in a table, filters them by typed text, shows a receivable total
 * for the visible rows, and shows a status message and optional icons at the bottom. Each key
 * release in the search field reapplies a literal text filter. Each filter or data change then
 * re-sums column 6 of the visible rows into the receivable label. queryVentas loads sales through
 * SaleClient when CatalogoClient reports an additional cash register active, and otherwise builds
 * SQL over the venta table and runs it through DatabaseConnectionManager. Selection methods map
 * selected view rows back to Sale objects through the id in column 0.
 */
package vista.pagos;

import api.AppStrings;
import api.AppUtils;

import telrotia.RestrictedTextField;
import telrotia.FormattedNumberField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import conexion.DatabaseConnectionManager;

import modelo.ventas.Sale;

/**
 * Panel para mostrar y gestionar la lista de {@link Sale}.
 * Incluye filtrado por texto y selección de ventas.
 */
public final class SalesPanel extends JPanel {

    // ================== Componentes UI ==================
    protected final JTable table;
    /**
     * Holds the sale list shown by the table. setVentas, cancelVenta and updateVenta change it
     * here and then call updateTotal so the label follows the data.
     */
    private final SalesTableModel model;

    private final RestrictedTextField searchField;
    private final IconLabel searchLabel;
    private final IconLabel receivableLabel;
    private final JLabel messageLabel;
    private final IconLabel appIconLabel;        // contendrá el icono "app_25x25.png"
    private final IconLabel supplierIconLabel;  // contendrá el icono "supplier_25x25.png"
    private final JPanel searchPanel;
    // Ancho preferido de la columna COMENTARIO
    final int commentWidth = 20 * getFontMetrics(getFont()).charWidth('W');
    /**
     * Assigned only on the SQL path of queryVentas.
     */
    private DatabaseConnectionManager dbConnection;
    /**
     * Last range passed to queryVentas, nulls included, and returned by getFromDate and getToDate.
     */
    private Date fromDate, toDate;

    // ================== Constructor ==================
    public SalesPanel() {
        super(new BorderLayout());

        // Modelo y tabla
        var ventas = new ArrayList<Sale>(); // puede llenarse luego vía setter
        model = new SalesTableModel(ventas);
        table = new SalesTable(this, this.model);
        searchPanel = new JPanel();
        // Búsqueda
        searchLabel = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        searchField = new RestrictedTextField("", 20, 20, 15);
        searchLabel.setLabelFor(searchField);
        // Shows a zero amount until updateTotal runs for the first time.
        receivableLabel = new IconLabel("CUENTAS POR COBRAR : " + AppUtils.formatCurrency(0.0f), "loss_money_25x25.png");
        receivableLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Mensajes de estado
        appIconLabel = new IconLabel("", "");
        // Kept hidden until setAppIconVisible(true) gives it an icon.
        appIconLabel.setVisible(false);
        supplierIconLabel = new IconLabel("", "");
        messageLabel = new JLabel("");

        // ================== Inicialización ==================
        table.getTableHeader().setReorderingAllowed(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);
        // filter() casts whatever sorter is installed to TableRowSorter and builds its own
        // fallback sorter only if none is installed, so this sorter is the one normally filtered.
        table.setRowSorter(new SalesRowSorter(this, table.getModel()));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Caracteres adicionales permitidos en la búsqueda
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);

        // Layout
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);
        this.add(searchPanel, BorderLayout.NORTH);
        this.add(new JScrollPane(table), BorderLayout.CENTER);

        var panelStatus = new JPanel(new GridLayout(2, 1));
        panelStatus.add(messageLabel);
        var panelRow = new JPanel(new FlowLayout());
        panelRow.add(appIconLabel);
        panelRow.add(supplierIconLabel);
        panelRow.add(receivableLabel);
        panelStatus.add(panelRow);
        this.add(panelStatus, BorderLayout.SOUTH);

        // Filtrado por teclado con soporte de Enter para enviar selección a la tabla
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Enter moves focus to the table and selects the first visible row, so the user
                // can go from filtering to choosing. With no visible rows it does nothing.
                if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
                    table.requestFocusInWindow();
                    table.setRowSelectionInterval(0, 0);
                }
            }

            @Override
            public void keyReleased(KeyEvent keyEvent) {
                // Refilters on every released key except Enter, so pressing Enter to jump to the
                // table does not reapply the filter.
                if (keyEvent.getKeyChar() != KeyEvent.VK_ENTER) {
                    filter(searchField.getText());
                }
            }
        });

        // Renderizadores / formateadores
        table.getColumnModel().getColumn(7).setCellRenderer(new StatusCellRenderer());

        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());

        var cellHighlightRenderer = new CellHighlightRenderer();
        cellHighlightRenderer.setBackground(Color.yellow);
        table.getColumnModel().getColumn(6).setCellRenderer(cellHighlightRenderer);
    }

    // ================== Filtros ==================
    /**
     * Filtra las filas con el texto dado, tomado literalmente; texto vacío quita el filtro.
     */
    public final void filter(String text) {
        // A null text is treated like empty text, which removes the filter.
        var value = text == null ? "" : text;

        var sorter = (TableRowSorter<TableModel>) table.getRowSorter();
        if (sorter == null) {
            sorter = new FilteredSalesRowSorter(this, table.getModel());
            table.setRowSorter(sorter);
        }

        if (value.isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            // Pattern.quote makes the text match literally: "a.b" matches only "a.b", not "axb".
            // With no column indexes given, a row passes if any of its cells contains the text,
            // and case must match.
            sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(value)));
        }
        // The visible rows just changed, so the total is recomputed.
        updateTotal();
    }

    /**
     * JTable row count and getValueAt work on view rows, so only rows passing the current filter
     * are summed. For example, visible values 100.0 and 50.5 give a label of "CUENTAS POR COBRAR :
     * " followed by 150.5 formatted as currency.
     */
    public final void updateTotal(){
        float total = 0.0f;
        int rowCount = table.getRowCount();
        for (int row = 0; row < rowCount; row++) {
            total += toFloat(table.getValueAt(row,6));
        }
        receivableLabel.setText("CUENTAS POR COBRAR : " + AppUtils.formatCurrency(total));
    }

    // Convierte el valor de una celda a float; 0 si no es numérico
    private static float toFloat(Object value) {
        // Numbers are converted directly, and other values are parsed from their trimmed text:
        // "12.5" gives 12.5 and "abc" gives 0.
        if (value == null) return 0.0f;
        if (value instanceof Number) return ((Number) value).floatValue();
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    // ================== Selección / Consulta ==================

    /**
     * Devuelve el Id seleccionado o 0 si no hay selección válida.
     */
    public final int selectedId() {
        // getSelectedRow gives the view index of the first selected row, or -1 when nothing is
        // selected, and getValueAt expects that view index.
        int row = table.getSelectedRow();
        if (row < 0 || row >= table.getRowCount()) return 0;
        try {
            Object value = table.getValueAt(row, 0);
            // Only an Integer id is accepted. Any other cell type yields 0, just like having no
            // selection.
            if (value instanceof Integer) {
                return (int) value;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public final Sale selectedVenta() {
        var id = selectedId();
        // An id of 0 or less means no valid selection, so null is returned without asking the
        // model.
        return id > 0 ? model.findVenta(id) : null;
    }

    public final ArrayList<Sale> selectedVentas() {
        // Every selected view row is read in view order. A row is skipped if its id is not an
        // Integer, if the model cannot find the sale, or if reading it throws.
        var rows = table.getSelectedRows();
        var result = new ArrayList<Sale>(rows.length);
        for (int r : rows) {
            if (r < 0 || r >= table.getRowCount()) continue;
            try {
                Object v = table.getValueAt(r, 0);
                if (v instanceof Integer) {
                    var id = (Integer) v;
                    var venta = model.findVenta(id);
                    if (venta != null) result.add(venta);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * This is a view index, which can differ from the model index while the table is filtered or
     * sorted, and it is -1 when nothing is selected.
     */
    public final int selectedRowIndex() {
        return table.getSelectedRow();
    }

    public final int selectedRowCount() {
        return table.getSelectedRowCount();
    }

    public final List<Sale> queryVentas(String status, Date fromDate, Date toDate, String modelCode, boolean withReturnContainers, boolean deliveryOnly, int clientId){
        // The range is stored before choosing a path, so the getters reflect the last query on
        // either path.
        this.fromDate = fromDate;
        this.toDate = toDate;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // On the remote path the dates go out as yyyy-MM-dd text, and a null date stays null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatear las fechas de inicio y fin
            String startDate = (fromDate != null) ? sdf.format(fromDate) : null;
            String endDate = (toDate != null) ? sdf.format(toDate) : null;
            return SaleClient.INSTANCE.getSales(status,startDate,endDate,modelCode,withReturnContainers,deliveryOnly,clientId);
        }

        var sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.fromDate = fromDate;
        this.toDate = toDate;

        var sql = "SELECT * FROM venta AS v \n";
        // The product joins are added only when filtering by model code. A sale with several
        // matching detail rows would then repeat, which the GROUP BY v.id below collapses.
        if (modelCode != null && !modelCode.isEmpty()) {
            // Agregamos los inner joins SOLO si se pidió filtrar por modelo
            sql += "INNER JOIN detalle_venta AS dv ON dv.id_venta = v.id\n"
                    + "INNER JOIN producto AS p ON dv.id_producto = p.id\n";
        }

        var builder = new StringBuilder(sql);
        var modeloFinal = (modelCode != null ? modelCode : "");
        // Single quotes in the code are doubled before quoting, so O'R becomes 'O''R'.
        var modeloSql = modeloFinal.isEmpty() ? "" : (" AND " + ((modelCode != null && !modeloFinal.isEmpty())
                ? " p.codigo_barras='" + modeloFinal.replace("'", "''") + "'"
                : ""));

        var envasePendSql = withReturnContainers ? " AND v.is_envase_pendiente=1" : "";
        var rutaSql = deliveryOnly ? " AND v.is_ruta=1" : "";

        // The always-true condition lets every later filter start with AND, whichever ones are
        // present.
        builder.append(" WHERE 1=1");

        // Filtros básicos
        if (status != null && !"TODOS".equals(status)) {
            builder.append(" AND v.estado='").append(status.replace("'", "''")).append("'");
        }
        // A clientId of zero or less applies no client filter.
        if (clientId > 0) {
            builder.append(" AND v.id_cliente=").append(clientId);
        }

        if (!modeloFinal.isEmpty()) {
            builder.append(modeloSql);
        }
        builder.append(envasePendSql);
        builder.append(rutaSql);

        // Filtrar por fecha
        if (this.fromDate != null) {
            var fromStr = sdf.format(this.fromDate);
            if (this.toDate == null) {
                // si no hay toDate, filtra solo por esa fecha completa
                builder.append(" AND v.fecha LIKE '")
                        .append(fromStr).append("%'");
            } else {
                // rango inclusivo
                var toStr = sdf.format(this.toDate);
                builder.append(" AND v.fecha >= '")
                        .append(fromStr).append(" 00:00:00'")
                        .append(" AND v.fecha <= '")
                        .append(toStr).append(" 23:59:59'");
            }
        }

        // GROUP BY para no repetir ventas
        builder.append(" GROUP BY v.id");

        // Ordena por fecha DESC
        builder.append(" ORDER BY v.fecha DESC, v.id DESC");

        var finalSql = builder.toString();
        if (finalSql.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Favor de seleccionar una fecha v\u00e1lida.");
            return Collections.emptyList();
        }

        // The connection manager is fetched through its shared instance each time this path runs.
        dbConnection = DatabaseConnectionManager.getInstance();
        return dbConnection.queryPayments(finalSql);
    }

    // ================== Datos ==================

    /**
     * Setter conveniente: reemplaza el contenido del modelo.
     */
    public final void setVentas(List<Sale> list) {
        // A null list is replaced by an empty one, so the model never receives null.
        model.setVentas(list != null ? list : Collections.emptyList());
        updateTotal();
    }

    public final void clear(boolean resetFilter) {
        // When requested, the search text and the row filter are cleared before the model is
        // emptied.
        if (resetFilter) {
            searchField.setText("");
            filter("");
        }
        model.clear();
    }

    /**
     * Indica si hay selección actual.
     */
    public final boolean hasSelection() {
        return !table.getSelectionModel().isSelectionEmpty();
    }

    public final void cancelVenta(int idVenta) {
        model.cancelVenta(idVenta);
        updateTotal();
    }

    public final void updateVenta(int idVenta, float total, String status, float pendiente) {
        model.updateVenta(idVenta, total, status, pendiente);
        updateTotal();
    }

    public final Date getFromDate() {
        return fromDate;
    }

    public final Date getToDate() {
        return toDate;
    }

    /**
     * Null or empty messages blank the label, and longer ones are cut to their first 100
     * characters.
     */
    final void setMessage(String message) {
        if (message == null || message.isEmpty()) {
            messageLabel.setText("");
        } else if (message.length() > 100) {
            messageLabel.setText(message.substring(0, 100));
        } else {
            messageLabel.setText(message);
        }
    }

    public final void setSupplierIconVisible(boolean visible) {
        // The label stays visible either way. Only the icon name passed to AppUtils.loadIcon
        // changes.
        if (visible) {
            supplierIconLabel.setIcon(AppUtils.loadIcon("supplier_25x25.png"));
        } else {
            supplierIconLabel.setIcon(AppUtils.loadIcon(""));
        }
    }

    public final void setAppIconVisible(boolean visible) {
        // Unlike the supplier icon, this one is both given an icon and shown, or has its icon
        // removed and is hidden.
        if (visible) {
            appIconLabel.setIcon(AppUtils.loadIcon("app_25x25.png"));
            appIconLabel.setVisible(true);
        } else {
            appIconLabel.setIcon(null);
            appIconLabel.setVisible(false);
        }
    }
}
