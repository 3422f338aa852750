/*
 * Shows purchase detail lines in a JTable backed by CompraTableModel, with a right-aligned summary
 * label underneath. Adding, replacing, updating, removing or loading lines, and each settled
 * selection change, all end in refreshTotals. That method first shows or hides the discount, tax
 * and surcharge column pairs from the settings and the line data. It then rebuilds the summary
 * text and sizes the numeric columns (model indexes 2–11). Other columns only widen through
 * prepareRenderer. Row helpers convert between model and view indexes, and tax totals in the
 * summary are reduced by bases supplied through setBaseSuppliers.
 */
package vista.compras_proveedor;

import api.AppFonts;
import api.AppSetting;
import api.AppUtils;
import api.RegionSettings;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.function.Supplier;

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

import modelo.compra.DetalleCompra;
import modelo.producto.Producto;

public final class PurchaseDetailPanel extends JPanel {
  /**
   * Minimum width for numeric columns that columnWidth does not list explicitly.
   */
  private static final int BASE_NUMERIC_COLUMN_WIDTH = 68;
  /**
   * Values within ±0.0001 count as zero, so float noise such as 0.00005 does not reveal an
   * optional column.
   */
  private static final float FLOAT_TOLERANCE = 0.0001f;

  /**
   * The column objects are cached because, once removed from the column model, they can no longer
   * be fetched from the table but must be re-added later.
   */
  private TableColumn discountColumn;
  private TableColumn discountTotalColumn;
  private TableColumn taxColumn;
  private TableColumn taxTotalColumn;
  private TableColumn surchargeColumn;
  private TableColumn surchargeTotalColumn;
  private boolean columnsReady;
  /**
   * These start true because every column exists at construction; the first refresh then hides
   * pairs that have no data.
   */
  private boolean discountVisible = true;
  private boolean taxVisible = true;
  private boolean surchargeVisible = true;
  public JTable table;
  public CompraTableModel model;
  private JLabel totalLabel;

  /**
   * A zero default lets refreshTotals subtract a base without a null check.
   */
  private Supplier<Float> firstTaxBaseSupplier = () -> 0.0f;
  private Supplier<Float> secondTaxBaseSupplier = () -> 0.0f;

  public PurchaseDetailPanel() {
    super(new BorderLayout());
    model = new CompraTableModel(new ArrayList<>());
    // Widens each non-numeric column to fit the widest content rendered so far; widths only grow.
    table = new JTable(model) {
      @Override
      public final Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
        final Component component = super.prepareRenderer(renderer, row, column);
        try {
          final TableColumn tableColumn = getColumnModel().getColumn(column);
          final int preferredWidth = component.getPreferredSize().width;
          final int intercellSpacing = getIntercellSpacing().width;
          // The model index is checked because hidden columns shift view indexes.
          final int modelIndex = convertColumnIndexToModel(column);
          // numeric columns are sized by resizeNumericColumns
          if (modelIndex >= 2 && modelIndex <= 11) {
            return component;
          }
          // Example: content 120 wide plus spacing 1 gives 121, which beats a current preferred
          // width of 75; a narrower cell never shrinks the column.
          final int targetWidth = Math.max(preferredWidth + intercellSpacing, tableColumn.getPreferredWidth());
          tableColumn.setPreferredWidth(targetWidth);
        } catch (final ArrayIndexOutOfBoundsException e) {
          AppUtils.logError();
        }
        return component;
      }
    };
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    // No sorter is installed, so view and model row indexes coincide, though the helpers below
    // still convert.
    table.setAutoCreateRowSorter(false);
    table.setFont(AppFonts.getFont());
    table.setRowHeight(27);

    totalLabel = new JLabel();
    totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    super.add(new JScrollPane(table));

    super.add(totalLabel, BorderLayout.SOUTH);
    // One highlight renderer instance is shared by columns 4 and 11.
    final HighlightCellRenderer highlightCellRenderer = new HighlightCellRenderer();
    // Renderers are set by view index while every column is still present in model order, so view
    // index equals model index here; each column keeps its renderer when hidden and re-shown.
    table.getColumnModel().getColumn(0).setCellRenderer(new ProductDateRenderer());
    table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newIntegerField());
    table.getColumnModel().getColumn(4).setCellRenderer(highlightCellRenderer);
    table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newPercentField());
    table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newPercentField());
    table.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(9).setCellRenderer(FormattedNumberField.newPercentField());
    table.getColumnModel().getColumn(10).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(11).setCellRenderer(highlightCellRenderer);

    // The model starts empty, so this first refresh hides every optional column pair and caches
    // the columns.
    refreshTotals();

    // The summary begins with the selected line's unit price, so it must be rebuilt when the
    // selection settles.
    table.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting())
        refreshTotals();
    });

  }

  /**
   * Returns -1 when nothing is selected.
   */
  public final int selectedModelRow() {
    final int rowIndex = table.getSelectedRow();
    if (rowIndex < 0)
      return -1;
    return table.convertRowIndexToModel(rowIndex);
  }

  /**
   * Appends straight to the model's list, then fires a full data change so the table repaints
   * every row.
   */
  public final void addLine(final DetalleCompra row) {
    model.rows.add(row);
    model.fireTableDataChanged();
    refreshTotals();
  }

  public final void replaceLine(final DetalleCompra oldRow, final DetalleCompra newRow) {
    model.replaceRow(oldRow, newRow);
    refreshTotals();
  }

  /**
   * Acts only for products without lot/expiry tracking; for tracked products nothing changes. The
   * lot is matched as the description.
   */
  public final void updateLine(final Producto producto, final String lote, final float cantidad) {
    final int modelIndex = model.indexOfCodigoAndDescripcion(producto.getCodigoBarras(), lote);
    if (!producto.isLoteCaducidad()) {
      model.setCantidad(modelIndex, cantidad);
      selectRowByModelIndex(modelIndex);
      refreshTotals();
    }
  }

  /**
   * Out-of-range indexes, including -1 from a failed lookup, are ignored.
   */
  private void selectRowByModelIndex(final int modelIndex) {
    if (modelIndex < 0 || modelIndex >= model.getRowCount())
      return;
    final int viewIndex = table.convertRowIndexToView(modelIndex);
    if (viewIndex < 0)
      return;
    table.setRowSelectionInterval(viewIndex, viewIndex);
    scrollToViewRow(viewIndex);
  }

  private void scrollToViewRow(final int viewIndex) {
    if (viewIndex < 0 || viewIndex >= table.getRowCount())
      return;
    // Column 0's rectangle, including spacing, is enough to bring the row into vertical view.
    final Rectangle rect = table.getCellRect(viewIndex, 0, true);
    table.scrollRectToVisible(rect);
  }

  public final boolean hasCode(final String codigo) {
    return model.containsCodigo(codigo);
  }

  final boolean containsLine(final String codigo, final String descripcion) {
    return model.containsRow(codigo, descripcion);
  }

  public final DetalleCompra selectedLine() {
    final int i = selectedModelRow();
    if (i < 0)
      return null;
    return model.getRow(i);
  }

  public final DetalleCompra findLine(final String codigo, final String descripcion) {
    return model.findRow(codigo, descripcion);
  }

  final DetalleCompra findLineByCode(final String codigo) {
    return model.findByCodigo(codigo);
  }

  public final void setLines(final ArrayList<DetalleCompra> list) {
    model.addRows(list);
    refreshTotals();
  }

  /**
   * Does nothing with fewer than two rows, or when the first row or no row is selected (-1 fails
   * row > 0).
   */
  public final void selectPreviousRow() {
    if (table.getRowCount() <= 1)
      return;
    final int row = table.getSelectedRow();
    if (row > 0) {
      final int newRow = row - 1;
      table.setRowSelectionInterval(newRow, newRow);
      scrollToViewRow(newRow);
    }
  }

  /**
   * With no selection this picks the first row; at the last row the selection stays put.
   */
  public final void selectNextRow() {
    final int rowCount = table.getRowCount();
    if (rowCount == 0)
      return;

    final int selectedRow = table.getSelectedRow();
    if (selectedRow < 0) {
      table.setRowSelectionInterval(0, 0);
      scrollToViewRow(0);
      return;
    }

    if (selectedRow < rowCount - 1) {
      final int newRow = selectedRow + 1;
      table.setRowSelectionInterval(newRow, newRow);
      scrollToViewRow(newRow);
    }
  }

  /**
   * Acts only when nothing is selected, and clamps the requested row: with 5 rows, 7 becomes 4 and
   * -3 becomes 0.
   */
  public final void selectRowOrFirst(final int preferredRow) {
    if (table.getRowCount() <= 0)
      return;

    if (table.getSelectedRow() >= 0)
      return;

    final int row = Math.max(0, Math.min(preferredRow, table.getRowCount() - 1));
    table.setRowSelectionInterval(row, row);
    scrollToViewRow(row);
  }

  public final void selectLine(final String codigo, final String descripcion) {
    selectRowByModelIndex(model.indexOfCodigoAndDescripcion(codigo, descripcion));
  }

  public final void selectLineByCode(final String codigo) {
    selectRowByModelIndex(model.indexOfCodigo(codigo));
  }

  final void removeLine(final int id) {
    model.removeByProductoId(id);
    refreshTotals();
  }

  public final boolean hasSelection() {
    return !table.getSelectionModel().isSelectionEmpty();
  }

  /**
   * A null supplier resets that base to zero.
   */
  public final void setBaseSuppliers(final Supplier<Float> firstTax,
      final Supplier<Float> secondTax) {
    firstTaxBaseSupplier = firstTax != null ? firstTax : () -> 0.0f;
    secondTaxBaseSupplier = secondTax != null ? secondTax : () -> 0.0f;
  }

  public final void refreshTotals() {
    // Visibility is updated first so the resize at the end measures only the columns now shown.
    updateColumnVisibility();
    final StringBuilder summary = new StringBuilder();
    // With no selected line this segment is just "[]".
    summary.append("[").append(formatUnitPrice()).append("]");
    summary.append("   [").append("PRODUCTOS : ").append(model.getTotalCantidad()).append("]");
    summary.append("   [").append("SUBTOTAL : ").append(AppUtils.formatAmount(model.getTotalSubtotal())).append("]");

    if (AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean()) {
      summary.append("   [").append("DESCUENTO : ").append(AppUtils.formatAmount(model.getTotalDescuento())).append("]");
    }

    if (AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean()) {
      final String firstTaxLabel = RegionSettings.getInstance().getRegion().getPrimaryTaxLabel();
      final String secondTaxLabel = RegionSettings.getInstance().getRegion().getSecondaryTaxLabel();
      // The supplied base is subtracted and the result floored at zero: a total of 50 with base 20
      // shows 30, a total of 30 with base 45 shows 0.
      final float firstTax = Math.max(0f, model.getTotalIeps() - firstTaxBaseSupplier.get());
      final float secondTax = Math.max(0f, model.getTotalIva() - secondTaxBaseSupplier.get());
      summary.append("   [").append(firstTaxLabel).append(": ").append(AppUtils.formatAmount(firstTax)).append("]");
      summary.append("   [").append(secondTaxLabel).append(": ").append(AppUtils.formatAmount(secondTax)).append("]");
    }
    summary.append("   [").append("IMPORTE: ").append(AppUtils.formatAmount(model.getTotal())).append("]");
    totalLabel.setText(summary.toString());
    resizeNumericColumns();
  }

  /**
   * Unit price is importe divided by cantidad, e.g. 150 / 4 = 37.5. A quantity of zero or less
   * returns an empty string, which avoids dividing by zero.
   */
  private String formatUnitPrice() {
    final DetalleCompra detail = selectedLine();
    if (detail == null || detail.getCantidad() <= 0)
      return "";
    final float precio = detail.getImporte() / detail.getCantidad();
    return AppUtils.formatAmount(precio) + " ";
  }

  /**
   * Runs once, during the constructor's first refresh, while all columns are still visible in
   * model order, so view positions 5–10 are model columns 5–10. It must run before any column is
   * hidden.
   */
  private void initColumns() {
    if (columnsReady) {
      return;
    }
    final TableColumnModel cm = table.getColumnModel();
    discountColumn = cm.getColumn(5);
    discountTotalColumn = cm.getColumn(6);
    taxColumn = cm.getColumn(7);
    taxTotalColumn = cm.getColumn(8);
    surchargeColumn = cm.getColumn(9);
    surchargeTotalColumn = cm.getColumn(10);
    columnsReady = true;
  }

  private static boolean isZero(final float value) {
    return Math.abs(value) <= FLOAT_TOLERANCE;
  }

  /**
   * True when any line has a non-zero discount percentage or amount.
   */
  private boolean hasDiscountLines() {
    if (model.getRowCount() == 0) {
      return false;
    }
    for (final DetalleCompra row : model.rows) {
      if (!isZero(row.getDescuento()) || !isZero(row.getDescuentoPesos())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Drives the tax pair (columns 7–8) from the Ieps values of the lines.
   */
  private boolean hasTaxLines() {
    if (model.getRowCount() == 0) {
      return false;
    }
    for (final DetalleCompra row : model.rows) {
      if (!isZero(row.getIeps()) || !isZero(row.getIepsPesos())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Drives the surcharge pair (columns 9–10) from the Iva values of the lines.
   */
  private boolean hasSurchargeLines() {
    if (model.getRowCount() == 0) {
      return false;
    }
    for (final DetalleCompra row : model.rows) {
      if (!isZero(row.getIva()) || !isZero(row.getIvaPesos())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares by identity, since the cached TableColumn objects are the ones added and removed.
   */
  private static boolean containsColumn(final JTable table, final TableColumn column) {
    final TableColumnModel cm = table.getColumnModel();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      if (cm.getColumn(i) == column) {
        return true;
      }
    }
    return false;
  }

  private void hideColumn(final TableColumn column) {
    if (!containsColumn(table, column)) {
      return;
    }
    table.removeColumn(column);
  }

  /**
   * Appends the column, then moves it to keep model order. Example: with model columns 0–4, 7, 8
   * and 11 visible, showing 5 counts five smaller indexes, so it moves to view position 5, ahead
   * of 7.
   */
  private void showColumn(final TableColumn column) {
    if (containsColumn(table, column)) {
      return;
    }
    final int modelIndex = column.getModelIndex();
    // The position is computed before adding, so the column does not count itself.
    final int insertPosition = computeVisualIndex(modelIndex);
    final DefaultTableColumnModel cm = (DefaultTableColumnModel) table.getColumnModel();
    cm.addColumn(column);
    final int currentIndex = cm.getColumnCount() - 1;
    if (currentIndex != insertPosition) {
      cm.moveColumn(currentIndex, insertPosition);
    }
  }

  // number of visible columns whose model index precedes the given one
  private int computeVisualIndex(final int modelIndex) {
    final TableColumnModel cm = table.getColumnModel();
    int index = 0;
    for (int i = 0; i < cm.getColumnCount(); i++) {
      if (cm.getColumn(i).getModelIndex() < modelIndex) {
        index++;
      }
    }
    return index;
  }

  /**
   * Only the primary column's presence is checked; the secondary, with the next model index, lands
   * right after the primary because the primary is then counted.
   */
  private void setColumnPairVisible(final TableColumn primary, final TableColumn secondary,
      final boolean visible) {
    final boolean hasPrimary = containsColumn(table, primary);
    if (visible) {
      if (!hasPrimary) {
        showColumn(primary);
        showColumn(secondary);
      }
    } else {
      if (hasPrimary) {
        hideColumn(primary);
        hideColumn(secondary);
      }
    }
  }

  /**
   * The new state is compared with the cached flags, so the column model is touched only when a
   * pair actually changes.
   */
  private void updateColumnVisibility() {
    initColumns();
    final boolean enableDiscounts = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean();
    final boolean enableTaxes = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean();
    final boolean showDiscount = enableDiscounts && hasDiscountLines();
    final boolean showTax = enableTaxes && hasTaxLines();
    final boolean showSurcharge = enableTaxes && hasSurchargeLines();

    if (showDiscount != discountVisible) {
      setColumnPairVisible(discountColumn, discountTotalColumn, showDiscount);
      discountVisible = showDiscount;
    }
    if (showTax != taxVisible) {
      setColumnPairVisible(taxColumn, taxTotalColumn, showTax);
      taxVisible = showTax;
    }
    if (showSurcharge != surchargeVisible) {
      setColumnPairVisible(surchargeColumn, surchargeTotalColumn, showSurcharge);
      surchargeVisible = showSurcharge;
    }
  }

  /**
   * Quantity is 40 wide, percentage columns 48, the highlighted columns 96, and the rest 68.
   */
  private static int columnWidth(final int index) {
    if (index == 3) {
      return 40;
    }
    if (index == 5 || index == 7 || index == 9) {
      return 48;
    }
    if (index == 4 || index == 11) {
      return 96;
    }
    return BASE_NUMERIC_COLUMN_WIDTH;
  }

  /**
   * Each visible column gets the largest of its minimum, its widest cell plus spacing plus 4, and
   * its header plus 8. Example: minimum 68, widest cell 80, spacing 1 gives 85; a header of 70
   * gives 78; the width becomes 85.
   */
  private void resizeNumericColumns() {
    try {
      for (int i = 2; i <= 11; i++) {
        // Hidden columns convert to -1 and are skipped.
        final int visualIndex = table.convertColumnIndexToView(i);
        if (visualIndex < 0) {
          continue;
        }

        final TableColumn column = table.getColumnModel().getColumn(visualIndex);
        if (column == null) {
          continue;
        }

        TableCellRenderer renderer = column.getCellRenderer();
        if (renderer == null) {
          // Without a column renderer, the table's default for the column class does the
          // measuring.
          renderer = table.getDefaultRenderer(model.getColumnClass(i));
        }

        final int minWidth = columnWidth(i);
        int width = minWidth;

        for (int row = 0; row < model.getRowCount(); row++) {
          final Object value = model.getValueAt(row, i);
          // If a model row has no view row, the model row index is passed instead.
          final int rendererRow = table.convertRowIndexToView(row);
          final Component comp = renderer.getTableCellRendererComponent(table, value, false,
              false, rendererRow >= 0 ? rendererRow : row, visualIndex);
          if (comp != null) {
            width = Math.max(width, comp.getPreferredSize().width + table.getIntercellSpacing().width + 4);
          }
        }

        if (table.getTableHeader() != null) {
          TableCellRenderer headerRenderer = column.getHeaderRenderer();
          if (headerRenderer == null) {
            headerRenderer = table.getTableHeader().getDefaultRenderer();
          }
          if (headerRenderer != null) {
            final Object headerValue = model.getColumnName(i);
            final Component comp = headerRenderer.getTableCellRendererComponent(table, headerValue, false,
                false, -1, visualIndex);
            if (comp != null) {
              width = Math.max(width, comp.getPreferredSize().width + 8);
            }
          }
        }

        // The minimum stops the user dragging the column narrower than its base width.
        column.setMinWidth(minWidth);
        column.setPreferredWidth(width);
      }
    } catch (final Exception e) {
      final String msg = "Error redimensionarColumnasNumericasDetalle: " + e.getMessage();
      AppUtils.logError();
    }
  }

  public final int getItemCount() {
    return model.getTotalCantidad();
  }

  public final float getSubtotal() {
    return model.getTotalSubtotal();
  }

  /**
   * Unlike the summary label, these return raw model totals, with no base subtracted and no clamp
   * at zero.
   */
  public final float getTaxTotal() {
    return model.getTotalIva();
  }

  public final float getDiscountTotal() {
    return model.getTotalDescuento();
  }

  public final float getSurchargeTotal() {
    return model.getTotalIeps();
  }

  /**
   * The index is a model row; index 0 gives -1, which is ignored.
   */
  final void selectRowBefore(final int index) {
    final int newRow = index - 1;
    if (newRow >= 0 && newRow < model.getRowCount()) {
      final int viewRow = table.convertRowIndexToView(newRow);
      if (viewRow < 0)
        return;
      table.setRowSelectionInterval(viewRow, viewRow);
      scrollToViewRow(viewRow);
    }
  }

  /**
   * When the index is the last model row, the next row is out of range and nothing changes.
   */
  final void selectRowAfter(final int index) {
    final int newRow = index + 1;
    if (newRow >= 0 && newRow < model.getRowCount()) {
      final int viewRow = table.convertRowIndexToView(newRow);
      if (viewRow < 0)
        return;
      table.setRowSelectionInterval(viewRow, viewRow);
      scrollToViewRow(viewRow);
    }
  }
}
