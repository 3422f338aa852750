/*
 * JTable that widens its columns to fit their content as cells are rendered, and keeps a reference
 * to its panel.
 */
package vista.reportes.ventas.historial;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class SalesTable extends JTable {

    private SalesHistoryPanel owner;

    SalesTable(SalesHistoryPanel owner, SalesTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = super.prepareRenderer(renderer, row, col);
        try {
            //get the current width of this column
            int width = comp.getPreferredSize().width;
            TableColumn column = this.getColumnModel().getColumn(col);

            //adjust the width to this component value
            column.setPreferredWidth(Math.max(width + this.getIntercellSpacing().width, column.getPreferredWidth()));

        } catch (ArrayIndexOutOfBoundsException ex) {
            //when the col > getColumnCount()
        }
        return comp;
    }
}
