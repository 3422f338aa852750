package vista.historial.tabla;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla personalizada de detalles de la venta en línea: ajusta el ancho de cada columna según su
 * contenido, salvo las columnas numéricas, que tienen un ancho fijo.
 */
final class OrderTable extends javax.swing.JTable {

  private SalesOrderPanel owner;

  OrderTable(SalesOrderPanel owner, OnlineSalesTableModel model) {
    super(model); // envia el modelo al padre para que lo maneje.
    this.owner = owner;
  }

  /** Personaliza el aspecto de las celdas de la tabla de detalles. */
  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
    try {
      if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) {
        return new JLabel();
      }

      Component comp = super.prepareRenderer(renderer, row, col);

      if (col == 2 || col == 3 || col == 4) {
        TableColumn column = getColumnModel().getColumn(col);
        // ancho fijo de las columnas numéricas.
        int prefWidth = (col == 3) ? 80 : 115;
        column.setPreferredWidth(prefWidth);
      } else {
        int prefWidth = comp.getPreferredSize().width;
        TableColumn column = getColumnModel().getColumn(col);
        column.setPreferredWidth(Math.max(prefWidth + getIntercellSpacing().width, column.getPreferredWidth()));
      }
      return comp;
    } catch (Throwable e) {
      return new JLabel();
    }
  }
}
