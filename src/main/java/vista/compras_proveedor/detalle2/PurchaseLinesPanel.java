/*
 * Shows the purchase lines in a table with a summary label below it, and hides the discount and
 * tax column pairs when their setting is off or no line carries a value for them. Every public
 * method that changes lines goes through the model and then calls updateTotals, which re-evaluates
 * column visibility and rebuilds the label; changes made on the model directly update neither.
 * Hidden columns are kept as TableColumn objects, grabbed once while all thirteen are still in
 * view, and re-inserted at the view position that matches their model order. Selection works in
 * view rows converted to model rows.
 */
package vista.compras_proveedor.detalle2;

import api.AppFonts;
import api.AppSetting;
import api.AppUtils;
import api.RegionSettings;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import modelo.compra.DetalleNotaCredito;
import modelo.producto.Producto;

import vista.compras_proveedor.HighlightCellRenderer;
import vista.compras_proveedor.ProductDateRenderer;

public final class PurchaseLinesPanel extends JPanel {

    /**
     * TableColumn objects are held here so a column removed from the view can later be added back
     * with its renderer and width.
     */
    private TableColumn discountPercentColumn;
    private TableColumn discountAmountColumn;
    private TableColumn firstTaxPercentColumn;
    private TableColumn firstTaxAmountColumn;
    private TableColumn secondTaxPercentColumn;
    private TableColumn secondTaxAmountColumn;
    private boolean columnsCached;
    /**
     * Start as true because the table is built with every column showing; refreshColumnVisibility
     * compares against these flags to decide when to act.
     */
    private boolean discountVisible = true;
    private boolean firstTaxVisible = true;
    private boolean secondTaxVisible = true;

    public JTable table;
    public PurchaseLinesModel model;
    private JLabel totalLabel;

    public PurchaseLinesPanel() {
        super(new BorderLayout());
        var lines = new ArrayList<DetalleNotaCredito>();
        model = new PurchaseLinesModel(lines);

        table = new JTable(model) {
            @Override
            public final Component prepareRenderer(TableCellRenderer renderer,
                    int row, int column) {
                var component = super.prepareRenderer(renderer, row, column);
                try {
                    final TableColumn tableColumn = getColumnModel()
                            .getColumn(column);
                    // the importe column keeps a fixed width
                    if (convertColumnIndexToModel(column) == 11) {
                        tableColumn.setPreferredWidth(120);
                    } else {
                        // Other columns only grow: the width becomes the larger of the current one
                        // and this cell's width plus spacing, so it fits the widest cell rendered
                        // so far and does not shrink when rows go away.
                        tableColumn.setPreferredWidth(
                                Math.max(component.getPreferredSize().width
                                    + getIntercellSpacing().width,
                                    tableColumn.getPreferredWidth()));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // The error goes to AppUtils.onError and the rendered component is still
                    // returned.
                    AppUtils.onError();
                }

                return component;
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // Without a sorter, view and model rows share one order, but the code still converts
        // between them.
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(27);

        totalLabel = new JLabel();
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(new JScrollPane(table));
        add(totalLabel, BorderLayout.SOUTH);

        /**
         * RENDERIZAR
         *
         */
        var highlightRenderer = new HighlightCellRenderer();
        // Renderers are set by view index while no column is hidden, so view index equals model
        // index here; once columns are removed these positions point elsewhere.
        table.getColumnModel().getColumn(0)
                .setCellRenderer(new ProductDateRenderer());
        table.getColumnModel().getColumn(2)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(3)
                .setCellRenderer(FormattedNumberField.newIntegerField());
        table.getColumnModel().getColumn(4).setCellRenderer(highlightRenderer);
        table.getColumnModel().getColumn(5)
                .setCellRenderer(FormattedNumberField.newPercentField());
        table.getColumnModel().getColumn(6)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(7)
                .setCellRenderer(FormattedNumberField.newPercentField());
        table.getColumnModel().getColumn(8)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(9)
                .setCellRenderer(FormattedNumberField.newPercentField());
        table.getColumnModel().getColumn(10)
                .setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(11)
                .setCellRenderer(highlightRenderer);
        // On an empty model this first refresh finds no discount or tax values, so all three pairs
        // are removed and the flags switch to false.
        updateTotals();
    }

    /**
     * Returns -1 when nothing is selected; otherwise the view row converted to a model row.
     */
    private int getSelectedModelRow() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) {
            return -1;
        }
        return table.convertRowIndexToModel(viewRow);
    }

    public final void clear() {
        model.clear();
        updateTotals();
    }

    /**
     * Appends to the shared list directly and fires the event itself, with no check for a line
     * already present.
     */
    public final void addLine(DetalleNotaCredito line) {
        model.lines.add(line);
        model.fireTableDataChanged();
        updateTotals();
    }

    public final void replaceLine(DetalleNotaCredito newLine,
            DetalleNotaCredito selectedLine) {
        model.replaceLine(newLine, selectedLine);
        updateTotals();
    }

    public final void removeSelectedLine() {
        final var rowIndex = getSelectedModelRow();
        // Does nothing when no row is selected.
        if (rowIndex >= 0) {
            model.removeLine(rowIndex);
            updateTotals();
        }
    }

    public final void addProduct(Producto producto, String presentacion,
            float cantidad) {
        // The product is expected to already have a row for this presentation; a missing key
        // yields -1, for which getLine returns null.
        final var rowIndex = model.indexOfLineByKey(producto.getCodigoBarras(),
                presentacion);
        // Products flagged by isLoteCaducidad are left untouched here, quantity and totals alike.
        if (!producto.isLoteCaducidad()) {
            model.addQuantity(rowIndex, cantidad);
            scrollToRow(rowIndex);
            updateTotals();
        }
    }

    public void scrollToRow(int rowIndex) {
        // Out-of-range indexes, including -1 from a failed lookup, are ignored.
        if (rowIndex < 0 || rowIndex >= model.getRowCount()) {
            return;
        }
        int viewRow = table.convertRowIndexToView(rowIndex);
        if (viewRow < 0) {
            return;
        }
        // Selects the row, then scrolls its first cell into view.
        table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
        Rectangle rect = table.getCellRect(viewRow, 0, true);
        table.scrollRectToVisible(rect);
    }

    public final boolean containsProduct(String clave) {
        return model.containsProduct(clave);
    }

    public final boolean containsProduct(String codigo, String presentacion) {
        if (model.indexOfLineByKey(codigo, presentacion) >= 0) {
            return true;
        }
        return false;
    }

    public final DetalleNotaCredito getSelectedLine() {
        int rowIndex = getSelectedModelRow();
        return rowIndex < 0 ? null : model.getLine(rowIndex);
    }

    public final DetalleNotaCredito findLine(String codigo, String presentacion) {
        return model.findLine(codigo, presentacion);
    }

    public final void addLines(ArrayList<DetalleNotaCredito> detalles) {
        model.addLines(detalles);
        updateTotals();
    }

    public final void selectRowRange(int range) {
        // Acts only when there are rows and nothing is selected; the selection covers view rows 0
        // through range, and a range past the last row makes setRowSelectionInterval throw
        // IllegalArgumentException.
        if (table.getRowCount() > 0 && table.getSelectedRow() < 0) {
            this.table.requestFocus();
            this.table.setRowSelectionInterval(0, range);
        }
    }

    public final void selectLine(String codigo, String presentacion) {
        scrollToRow(model.indexOfLineByKey(codigo, presentacion));
    }

    public final void removeLine(int id) {
        model.removeByProductId(id);
        updateTotals();
    }

    public final boolean hasSelection() {
        return !table.getSelectionModel().isSelectionEmpty();
    }

    public final void updateTotals() {
        // Column visibility is settled before the label, so both reflect the same set of lines.
        refreshColumnVisibility();

        var texto = new StringBuilder();
        // The label always shows count, subtotal and importe; the discount and tax parts appear
        // only when their settings are on.
        texto.append(
                "[PRODUCTOS : " + model.getTotalQuantity() + "]");
        texto.append("   [SUBTOTAL : "
                + AppUtils.formatAmount(model.getSubtotal()) + "]");
        if (AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean()) {
            texto.append("   [DESCUENTO : "
                    + AppUtils.formatAmount(model.getDiscountAmountTotal())
                    + "]");
        }
        if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
            String firstTax = RegionSettings.getInstance().getRegion().getFirstTaxName();
            String secondTax = RegionSettings.getInstance().getRegion().getSecondTaxName();
            texto.append("   [" + firstTax
                    + ": " + AppUtils.formatAmount(model.getFirstTaxTotal()) + "]");
            texto.append("   ["
                    + secondTax + ": "
                    + AppUtils.formatAmount(model.getSecondTaxTotal())
                    + "]");
        }

        texto.append("   [IMPORTE: "
                + AppUtils.formatAmount(model.getAmountTotal()) + "]");

        totalLabel.setText(texto.toString());

    }

    /**
     * Columns are taken by view index 5 to 10, which is correct only while none is hidden; the
     * flag makes this run once, on the constructor's call before anything is removed.
     */
    private void cacheColumns() {
        if (columnsCached) {
            return;
        }
        TableColumnModel columnModel = table.getColumnModel();
        // percentage/amount pairs: discount, first tax, second tax
        discountPercentColumn =
                columnModel.getColumn(5);
        discountAmountColumn =
                columnModel.getColumn(6);
        firstTaxPercentColumn =
                columnModel.getColumn(7);
        firstTaxAmountColumn =
                columnModel.getColumn(8);
        secondTaxPercentColumn =
                columnModel.getColumn(9);
        secondTaxAmountColumn =
                columnModel.getColumn(10);
        columnsCached = true;
    }

    private static boolean isZero(float value) {
        // Values within 0.0001 of zero count as zero, so 0.00005 does not make a column show.
        return Math.abs(value) <= 0.0001f;
    }

    /**
     * True as soon as any line has a nonzero discount rate or amount; an empty model always gives
     * false.
     */
    private boolean hasDiscountValues() {
        if (model.getRowCount() == 0) {
            return false;
        }

        for (DetalleNotaCredito line : model.lines) {
            if (!isZero(line.getDescuento()) || !isZero(line.getDescuentoPesos())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFirstTaxValues() {
        if (model.getRowCount() == 0) {
            return false;
        }

        for (DetalleNotaCredito line : model.lines) {
            if (!isZero(line.getIeps()) || !isZero(line.getIepsPesos())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSecondTaxValues() {
        if (model.getRowCount() == 0) {
            return false;
        }

        for (DetalleNotaCredito line : model.lines) {
            if (!isZero(line.getIva()) || !isZero(line.getIvaPesos())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsColumn(JTable table, TableColumn column) {
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            // Compared by identity, since the cached objects are the very ones removed from the
            // column model.
            if (cm.getColumn(i) == column) {
                return true;
            }
        }
        return false;
    }

    private void hideColumn(TableColumn column) {
        if (!containsColumn(table, column)) {
            return;
        }
        table.removeColumn(column);
    }

    /**
     * Re-inserts a column where its model order puts it: example, with model columns 0–4, 11 and
     * 12 in view, showing model column 7 counts five smaller indexes, so it is moved from the end
     * to view position 5.
     */
    private void showColumn(TableColumn column) {
        if (containsColumn(table, column)) {
            return;
        }

        int modelIndex = column.getModelIndex();
        int targetViewIndex = 0;
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn existing = cm.getColumn(i);
            if (existing.getModelIndex() < modelIndex) {
                targetViewIndex++;
            }
        }

        // Relies on the table's column model being a DefaultTableColumnModel, which JTable creates
        // when none is given.
        DefaultTableColumnModel tcm = (DefaultTableColumnModel) table.getColumnModel();
        tcm.addColumn(column);
        int currentIndex = tcm.getColumnCount() - 1;
        if (currentIndex != targetViewIndex) {
            tcm.moveColumn(currentIndex, targetViewIndex);
        }
    }

    private void setColumnPairVisible(TableColumn left, TableColumn right, boolean visible) {
        // Visibility is judged from the left column alone, because both columns of a pair are
        // always added or removed together.
        boolean currentlyVisible = containsColumn(table, left);
        if (visible && !currentlyVisible) {
            // Left goes in first, so the right column's position count includes it and lands just
            // after it.
            showColumn(left);
            showColumn(right);
        } else if (!visible && currentlyVisible) {
            hideColumn(left);
            hideColumn(right);
        }
    }

    private void refreshColumnVisibility() {
        cacheColumns();

        boolean discountEnabled = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean();
        boolean impuestosEnabled = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean();

        // A pair shows only when its setting is enabled and at least one line has a value for it;
        // both taxes share one setting.
        boolean showDiscount = discountEnabled && hasDiscountValues();
        boolean showFirstTax = impuestosEnabled && hasFirstTaxValues();
        boolean showSecondTax = impuestosEnabled && hasSecondTaxValues();

        // Acting only when the wanted state differs from the stored flag keeps the column model
        // unchanged on most refreshes.
        if (showDiscount != discountVisible) {
            setColumnPairVisible(discountPercentColumn, discountAmountColumn, showDiscount);
            discountVisible = showDiscount;
        }
        if (showFirstTax != firstTaxVisible) {
            setColumnPairVisible(firstTaxPercentColumn, firstTaxAmountColumn, showFirstTax);
            firstTaxVisible = showFirstTax;
        }
        if (showSecondTax != secondTaxVisible) {
            setColumnPairVisible(secondTaxPercentColumn, secondTaxAmountColumn, showSecondTax);
            secondTaxVisible = showSecondTax;
        }
    }

    public final float getSecondTaxTotal() {
        return model.getSecondTaxTotal();
    }

    public final float getFirstTaxTotal() {
        return model.getFirstTaxTotal();
    }
}
