/*
 * A table over the cobranza model that widens each column while its cells are painted, so a column
 * ends at least as wide as its widest rendered cell.
 */
package vista.reportes.cobranza;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class CobranzaTable extends JTable {

    private CobranzaPanel panel;

    CobranzaTable(CobranzaPanel panel, CobranzaTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        Component comp = super.prepareRenderer(renderer, rowIndex, colIndex);
        try {
            int rendererWidth = comp.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(colIndex);
            // Width only grows. A 75 px column with a 90 px cell and 1 px spacing becomes 91, and
            // later narrower cells keep it at 91.
            tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width,
                    tableColumn.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException ex) {
            // columna inexistente: se deja el ancho como está
        }
        return comp;
    }

}
