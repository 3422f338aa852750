package vista.historial.tabla;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla personalizada de cuentas por cobrar; ensancha cada columna hasta el contenido más ancho
 * que haya mostrado.
 */
final class ReceivablesTable extends JTable {

  private ReceivablesPanel owner;

  /**
   * Constructor de la tabla de cuentas por cobrar; obtiene que panel la inicializa y asigna el
   * modelo de datos.
   */
  ReceivablesTable(ReceivablesPanel owner, RegistroTableModel model) {
    super(model); // envia el modelo al padre para que lo maneje.
    this.owner = owner;
  }

  /** Personaliza el aspecto de las celdas de la tabla. */
  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
    try {
      if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) {
        return new JLabel();
      }

      // ajusta el ancho de la celda solo si es mayor que la anterior.
      Component comp = super.prepareRenderer(renderer, row, col);
      int prefWidth = comp.getPreferredSize().width;
      TableColumn column = getColumnModel().getColumn(col);
      column.setPreferredWidth(Math.max(prefWidth + getIntercellSpacing().width, column.getPreferredWidth()));
      return comp;
    } catch (Throwable e) {
      return new JLabel();
    }
  }
}
