/*
 * Shows the current sale's lines in a table backed by SaleLinesTableModel, with a footer of item
 * count, points, weight and mobile-server connection labels. Changes to the lines go through
 * model.items or model.addQuantity, then through refreshTotals, which rewrites the footer and
 * reapplies the number renderers. addProduct limits quantities by stock. Plain products are
 * checked against total existence when FORZAR_INVENTARIO is on; lot-tracked products are checked
 * against their single lot in stock. A static weak set of open panels lets refreshConnectionIcon
 * update every panel's connection icon from any thread.
 */
package vista.venta_productos;

import api.AppFonts;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import javalin.ApiServer;
import modelo.producto.LoteCaducidad;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaLoteCaducidad;

public final class SaleItemsPanel extends JPanel {

    /**
     * Weakly held, so a panel no longer referenced elsewhere can be collected and drops out; every
     * access synchronizes on the set itself.
     */
    private static final Set<SaleItemsPanel> openPanels = Collections.newSetFromMap(new WeakHashMap<>());

    protected JTable table;
    /**
     * Backing model; this panel edits its items list directly and then notifies the table.
     */
    SaleLinesTableModel model;
    private IconLabel itemCountLabel;
    private IconLabel connectionLabel;
    private IconLabel pointsLabel;
    private IconLabel weightLabel;

    public SaleItemsPanel() {
        super(new BorderLayout());
        synchronized (openPanels) {
            openPanels.add(this);
        }
        model = new SaleLinesTableModel(new ArrayList<>());
        table = new JTable(model) {
            @Override
            public final int getColumnCount() {
                // Returns the smaller of the column model's count and JTable's own count, so
                // rendering never asks for a column beyond either.
                int modelColCount = this.getColumnModel().getColumnCount();
                int superColCount = super.getColumnCount();
                return Math.min(superColCount, modelColCount);
            }

            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                try {
                    Component comp = super.prepareRenderer(renderer, row, column);
                    int columns = this.getColumnModel().getColumnCount();

                    // Out-of-range columns get the rendered component unchanged, or a blank label
                    // if there is none.
                    if (column < 0 || column >= columns) {
                        return comp != null ? comp : new JLabel();
                    }

                    // Widths are set while rendering, so they follow the cells being painted.
                    // Column 0 only grows, to its text width plus 10 px when that is larger.
                    switch (column) {
                        // Width is the text width plus 10 px, kept only if wider than the current
                        // preferred width. For example, a 70 px text lifts a 60 px column to 80,
                        // but the column never shrinks.
                        case 0 -> {
                            Object value = getValueAt(row, column);
                            int width = value != null
                                    ? Math.max(0, getFontMetrics(getFont()).stringWidth(value.toString()))
                                    : 0;
                            width += 10;

                            TableColumn firstColumn = this.getColumnModel().getColumn(column);
                            firstColumn.setPreferredWidth(Math.max(width, firstColumn.getPreferredWidth()));
                        }
                        case 3, 4, 5, 6, 7, 8 -> {
                            TableColumn tableColumn = this.getColumnModel().getColumn(column);
                            // Column 4 gets 80 px and columns 3 and 5 to 8 get 120 px, set again
                            // on every render.
                            final int PREFW = column == 4 ? 80 : 120;
                            tableColumn.setPreferredWidth(PREFW);
                        }
                        default -> {
                            if (comp != null) {
                                int width = comp.getPreferredSize().width;
                                TableColumn tableColumn = this.getColumnModel().getColumn(column);
                                // Other columns grow to the component's preferred width plus the
                                // horizontal intercell spacing, and never shrink.
                                tableColumn.setPreferredWidth(Math.max(width + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                            }
                        }
                    }
                    return comp != null ? comp : new JLabel();
                } catch (Throwable e) {
                    return new JLabel();
                }
            }

        };
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(27);
        itemCountLabel = new IconLabel(AppStrings.PRODUCTS_LABEL + " : ", "scanned_25x25.png");
        itemCountLabel.setHorizontalTextPosition(IconLabel.RIGHT);
        itemCountLabel.setHorizontalAlignment(IconLabel.RIGHT);
        // The initial icon is green when the mobile server setting is on or the API server is
        // already running; refreshConnectionIcon changes it later.
        final boolean MOBILE_SERVER_ENABLED = AppSetting.HABILITAR_SERVIDOR_MOBILE.getBoolean() || ApiServer.isRunning();
        connectionLabel = new IconLabel("", MOBILE_SERVER_ENABLED ? "green_25x25.png" : "red_25x25.png");
        connectionLabel.setHorizontalAlignment(IconLabel.RIGHT);
        pointsLabel = new IconLabel("PUNTOS : ", "a/points_25x25.png");
        pointsLabel.setHorizontalTextPosition(IconLabel.RIGHT);
        pointsLabel.setHorizontalAlignment(IconLabel.RIGHT);
        weightLabel = new IconLabel("PESO : ", "a/peso_25x25.png");
        weightLabel.setHorizontalTextPosition(IconLabel.RIGHT);
        weightLabel.setHorizontalAlignment(IconLabel.RIGHT);

        // Fills the labels with the model's totals before they are laid out, and also installs the
        // column renderers.
        refreshTotals();

        add(new JScrollPane(table));
        JPanel labelsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // In simple mode only the item count label is shown; otherwise the connection label is
        // always added, and points and weight follow their settings.
        if (!AppUtils.simpleMode) {
            final boolean SHOW_POINTS = AppSetting.MOSTRAR_SUMA_PUNTOS.getBoolean();
            final boolean SHOW_WEIGHT = AppSetting.MOSTRAR_SUMA_PESO.getBoolean();

            labelsPanel.add(connectionLabel);
            if (SHOW_POINTS) {
                labelsPanel.add(pointsLabel);
            }
            if (SHOW_WEIGHT) {
                labelsPanel.add(weightLabel);
            }
        }
        labelsPanel.add(itemCountLabel);
        add(labelsPanel, BorderLayout.SOUTH);
        refreshColumnRenderers();

    }

    public static void refreshConnectionIcon(boolean state) {
        // The icon change runs on the event dispatch thread, and the lock covers iteration because
        // the weak set is not thread-safe.
        SwingUtilities.invokeLater(() -> {
            synchronized (openPanels) {
                for (SaleItemsPanel panel : openPanels) {
                    if (panel != null && panel.connectionLabel != null) {
                        panel.connectionLabel.setIcon(AppUtils.loadIcon(state ? "green_25x25.png" : "red_25x25.png"));
                    }
                }
            }
        });
    }

    final int selectedIndex() {
        return table.getSelectedRow();
    }

    /**
     * Columns 3 to 5 always get renderers, so the table needs at least six columns; columns 7 and
     * 8 get theirs only when present.
     */
    final void refreshColumnRenderers() {
        table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newNumberField());
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());

        if (table.getColumnCount() > 7) {
            table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newPercentField());
        }
        if (table.getColumnCount() > 8) {
            table.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newCurrencyField());
        }
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(false);
    }

    public final void addLine(DetalleVenta line) {
        model.items.add(line);
        // A full data-changed event makes JTable clear its row selection.
        model.fireTableDataChanged();
        refreshTotals();
    }

    public final float getTotal() {
        float total = 0f;
        for (int row = 0; row < this.model.getRowCount(); row++) {
            // Adds each line's getImporte over the model rows; an empty sale totals 0.
            total += model.getLine(row).getImporte();
        }
        return total;
    }

    public final void removeSelected() {
        if (table.getSelectedRow() >= 0) {
            // The selected view row is used directly as the list index; with the row sorter
            // disabled, view order and model order match.
            model.items.remove(table.getSelectedRow());
            model.fireTableDataChanged();
            refreshTotals();
        }
    }

    public final void increaseSelectedQuantity(int qty) {
        DetalleVenta line;
        if ((line = getSelectedLine()) == null) {
            return;
        }
        // Goes through addProduct, so the same stock and lot checks apply as for a new scan.
        addProduct(line.getProducto(), line.getPresentacion(), qty);
    }

    public final void decreaseSelectedQuantity() {
        DetalleVenta line;
        if ((line = getSelectedLine()) == null) {
            return;
        }
        final int QTY = -1;
        // A line is never reduced below 1 this way; a line at 1 stays as it is until
        // removeSelected drops it.
        if (line.getCantidad() > 1) {
            addProduct(line.getProducto(), line.getPresentacion(), QTY);
        }
    }

    public final void addProduct(Producto prod, String presentation, float qty) {
        // Lines are matched by barcode and presentation together, so the same product in two
        // presentations takes two rows.
        int selected = model.indexOf(prod.getCodigoBarras(), presentation);
        DetalleVenta line = model.getLine(selected);

        ProductoPresentacion presentacion = prod.buscarPrecioVenta(presentation);

        final boolean WITHOUT_EXPIRATION = !prod.isLoteCaducidad();

        if (WITHOUT_EXPIRATION) {

            final boolean STOCK_CONTROL = AppSetting.FORZAR_INVENTARIO.getBoolean();

            if (STOCK_CONTROL) {

                // The check counts units already in the sale across every presentation of this
                // product, plus the presentation's units times qty. For example, 4 units in, 6 per
                // box and qty 1 make 10, which is refused when existence is 8. Services are never
                // refused.
                final float alreadyIn = getQuantityOf(prod);

                final boolean CANT_ADD_MORE_PRODUCT = !prod.isServicio() && !(alreadyIn + line.getCantidadPresentacion()
                        * qty <= prod.getExistencia());
                if (CANT_ADD_MORE_PRODUCT) {
                    AppUtils.showNotification("PRODUCTO AJUSTADO, INVENTARIO INSUFICIENTE", prod.getDescripcion(), AppUtils.getProductIcon(line.getProducto(), 150).getImage(), 3);
                    return;
                }

                model.addQuantity(line, qty);
                selectAndScroll(selected);
                refreshTotals();
            } else {
                model.addQuantity(line, qty);
                selectAndScroll(selected);
                refreshTotals();
            }
            return;
        }

        // A lot-tracked product with more than one lot in stock is not increased here; a message
        // is shown and the line stays unchanged.
        final boolean THERE_ARE_MORE_PRODUCT_LOTS = prod.getLotesConExistencia().size() > 1;

        if (THERE_ARE_MORE_PRODUCT_LOTS) {
            AppUtils.showMessage("LOTE/CADUCIDA", AppStrings.PRODUCTS_LABEL + " YA SE ENCUENTRA EN EL DETALLE DE VENTAS", 3);
            return;
        }

        // Units after the change are (line quantity + qty) times the presentation's unit count.
        // For example, 2 + 1 = 3 boxes of 4 need 12 in stock; otherwise the line is only selected.
        final boolean STOCK_OVERFLOW = !((line.getCantidad() + qty) * presentacion.getCantidad() <= prod.getExistencia());
        if (STOCK_OVERFLOW) {
            selectAndScroll(selected);
            return;
        }

        model.addQuantity(line, qty);
        LoteCaducidad lote = prod.getLotesConExistencia().get(0);
        // Read after addQuantity, so the lot record uses the line's quantity as that call leaves
        // it. With existence 20 and 3 × 2 units, it records 6 units taken and 14 left, replacing
        // any previous lot list with this single lot.
        int loteExistenciaDisponible = (int) (prod.getExistencia() - line.getCantidad() * presentacion.getCantidad());
        line.setListaDetalleVentaLoteCaducidad(new ArrayList<>(Arrays.asList(new DetalleVentaLoteCaducidad(1, lote.getLote(),
                lote.getFechaCaducidad(), loteExistenciaDisponible, line.getCantidad() * presentacion.getCantidad()))));

        selectAndScroll(selected);
        refreshTotals();

    }

    /**
     * Out-of-range rows, including -1 from a failed lookup, change nothing.
     */
    private void selectAndScroll(int row) {
        if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
            scrollToRow(row);
        }
    }

    private void scrollToRow(int row) {
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }

        // Get cell rectangle in view coordinates
        Rectangle cell = table.getCellRect(row, 0, true);

        // Scroll minimal amount to show this row
        table.scrollRectToVisible(cell);
    }

    final boolean containsProduct(Producto prod, String presentation) {
        if (model.indexOf(prod.getCodigoBarras(), presentation) >= 0) {
            return true;
        }
        return false;
    }

    public final DetalleVenta getSelectedLine() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        }
        // Converts the view index to a model index and returns null if that falls outside the
        // model.
        int modelRow = table.convertRowIndexToModel(selectedRow);
        if (modelRow < 0 || modelRow >= model.getRowCount()) {
            return null;
        }
        return model.getLine(modelRow);
    }

    public final void selectPrevious() {
        int rows;
        // Needs at least two rows; with no row or the first row selected, nothing moves.
        if ((rows = table.getRowCount()) <= 1) {
            return;
        }
        int selectedRow = table.getSelectedRow();
        if (selectedRow > 0) {
            table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
            scrollToRow(selectedRow - 1);
        }
    }

    public final void selectNext() {
        int rows;
        if ((rows = table.getRowCount()) == 0) {
            return;
        }

        int selectedRow = table.getSelectedRow();
        // With no selection the first row is selected; at the last row nothing moves.
        if (selectedRow < 0) {
            table.setRowSelectionInterval(0, 0);
            scrollToRow(0);
            return;
        }

        if (selectedRow < rows - 1) {
            table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
            scrollToRow(selectedRow + 1);
        }
    }

    public final void selectRowIfNoneSelected(int row) {
        // Check if table has rows
        if (table.getRowCount() <= 0) {
            return;
        }
        // Only set selection if no row is currently selected
        int selectedRow = table.getSelectedRow();
        // Out-of-range requests are clamped: in a four-row table, -3 becomes 0 and 10 becomes 3.
        if (selectedRow < 0) {
            // Validate requested row index
            if (row < 0) {
                row = 0;
            } else if (row >= table.getRowCount()) {
                row = table.getRowCount() - 1;
            }
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    public final void selectLine(String codigoBarras, String presentacion) {
        // A barcode and presentation pair not in the table selects nothing.
        int indexOf = model.indexOf(codigoBarras, presentacion);
        selectAndScroll(indexOf);
    }

    public final boolean hasSelection() {
        final int SELECTED_ROW;
        if ((SELECTED_ROW = table.getSelectedRow()) >= 0 && !table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

    public final void refreshTotals() {
        final String separator = " : ";
        // The weight label shows model.getTotalTax() with at most three decimals and the points
        // label shows model.getTotalPrice(); renderers are reapplied after every change.
        itemCountLabel.setText(AppStrings.PRODUCTS_LABEL + separator + model.getTotalQuantity());
        weightLabel.setText("PESO" + separator + formatDecimal(model.getTotalTax()));
        pointsLabel.setText("PUNTOS" + separator + model.getTotalPrice());
        refreshColumnRenderers();
    }

    private static String formatDecimal(float value) {
        // "0.###" drops trailing zeros and rounds to three places: 2.5 shows as "2.5", 3.0 as "3",
        // and 1.23456 as "1.235".
        DecimalFormat df = new DecimalFormat("0.###");
        return df.format(value);
    }

    public final float getPoints() {
        return this.model.getTotalPrice();
    }

    public final float getWeight() {
        return this.model.getTotalTax();
    }

    public final void replaceLines(ArrayList<DetalleVenta> lines) {
        // The old lines are cleared before the new list is appended, so the panel shows only the
        // given lines.
        model.clearLines();
        model.clearLines();
        model.items.addAll(lines);
        model.fireTableDataChanged();
        refreshTotals();
    }

    public final float getQuantityOf(Producto prod) {
        // Adds up units across every line with the same barcode, whatever the presentation: 2
        // boxes of 12 plus 3 singles give 27.
        return model.items.stream()
                .filter(i -> i.getProducto().getCodigoBarras().equals(prod.getCodigoBarras()))
                .map(i -> i.getCantidad() * i.getCantidadPresentacion())
                .reduce(0f, Float::sum);

    }
}
