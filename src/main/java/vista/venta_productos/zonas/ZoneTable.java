/*
 * A table that widens each column as cells are rendered, so every column fits the widest rendered
 * cell seen so far plus the intercell spacing. Widths only grow, because the new width is the
 * maximum of the old and the new one.
 */
package vista.venta_productos.zonas;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ZoneTable extends JTable {

    private ZoneListPanel zonePanel;

    ZoneTable(ZoneListPanel zoneListPanel, ZoneTableModel docModel) {
        super(docModel);
        zonePanel = zoneListPanel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        try {
            int rowWidth = c.getPreferredSize().width;

            TableColumn tableColumn = getColumnModel().getColumn(vColIndex);
            // Example: a 120 px cell with 1 px spacing in a column preferring 75 px sets it to
            // 121. A later 80 px cell leaves it at 121.
            tableColumn.setPreferredWidth(Math.max(rowWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return c;
    }
}
