/*
 * Sorter set by CuentasPagarPanel's constructor; isSortable always returns false, so rows keep
 * model order while filterRows still filters them.
 */
package vista.compra;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

final class NonSortableRowSorter extends TableRowSorter<TableModel> {

  private CuentasPagarPanel panel;

  NonSortableRowSorter(CuentasPagarPanel p,ComprasTableModel model) {
    super(model);
    panel = p;
  }

  @Override
  public boolean isSortable(int column) {
    return false; // Disable sorting for all columns
  }
}
