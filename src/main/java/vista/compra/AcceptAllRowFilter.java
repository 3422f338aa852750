package vista.compra;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * Filtro que acepta todas las filas de la tabla.
 */
final class AcceptAllRowFilter extends RowFilter<TableModel, Integer> {

  private CompraProveedorPanel panel;

  AcceptAllRowFilter(CompraProveedorPanel p) {
    panel = p;
  }

  @Override
  public final boolean include(
    javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
    return true;
  }
}
