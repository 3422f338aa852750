/*
 * JTable for the movement product breakdown that grows each column's preferred width to fit the
 * widest cell rendered so far.
 */
package vista.venta_productos.movements;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla de solo lectura que muestra el desglose de productos de un movimiento
 * del monedero electrónico.
 */
final class DetailTable extends JTable {

    private MovementsPanel panel;

    DetailTable(MovementsPanel panel, DetailTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // A rendered cell can only raise its column's preferred width, never lower it. For
        // example, a 120-pixel cell with 1-pixel spacing lifts a 75-pixel column to 121, and a
        // later 40-pixel cell leaves it at 121. An out-of-range column index is swallowed and the
        // component is still returned.
        final Component component = super.prepareRenderer(renderer, row, column);
        try {
            final int rendererWidth = component.getPreferredSize().width;
            final TableColumn tableColumn = getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(
                    Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return component;
    }
}
