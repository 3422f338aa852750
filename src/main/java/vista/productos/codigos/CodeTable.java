/*
 * Renders the code list with black text on every unselected row. It also resizes columns as each
 * cell is drawn: the first column is asked for zero width, and every other column only grows, so
 * it ends up as wide as the widest cell rendered so far.
 */
package vista.productos.codigos;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class CodeTable extends JTable {

    private CodeTablePanel owner;

    CodeTable(CodeTablePanel owner, CodeTableModel model) {
        super(model);
        this.owner =  owner;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if(!isRowSelected(row)){
            c.setForeground(Color.BLACK);
        }
        try {
            if (column == 0) {
                TableColumn col = getColumnModel().getColumn(column);
                col.setPreferredWidth(0);
            } else {
                // The new width is the larger of the stored width and this cell's width plus
                // spacing. A 90 px cell with 1 px spacing against a stored 80 gives 91; an
                // out-of-range column is skipped.
                int width = c.getPreferredSize().width;
                TableColumn col = getColumnModel().getColumn(column);
                col.setPreferredWidth(Math.max(width + getIntercellSpacing().width, col.getPreferredWidth()));
            }
        } catch (ArrayIndexOutOfBoundsException aiof) {
        }
        return c;
    }
}
