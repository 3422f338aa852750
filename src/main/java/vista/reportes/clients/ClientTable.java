/*
 * Displays ClientTableModel rows, growing each column's preferred width as its cells are rendered,
 * so columns widen to the widest cell seen and never narrow.
 */
package vista.reportes.clients;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ClientTable extends JTable{

    private ClientPanel panel;

    ClientTable(ClientPanel panel, ClientTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);

        try {
            //  Widen the column to fit the rendered cell, never narrowing it.
            int width = (c.getPreferredSize().width);
            TableColumn tableColumn = getColumnModel().getColumn(column);
            // The intercell spacing is added on top; e.g. a 90px cell with 1px spacing in an 80px
            // column sets 91, while a 60px cell leaves it at 80.
            tableColumn.setPreferredWidth(Math.max(width + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return c;
    }
    
}
