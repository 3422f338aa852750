/*
 * Widens each column to fit its content as cells render. Every rendered cell reports its preferred
 * width, and the column keeps the larger of that width plus the intercell spacing and its current
 * preferred width, so columns only grow.
 */
package vista.compras_proveedor.ticket;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla que ajusta automaticamente el ancho de columnas segun contenido.
 */
final class FitColumnsTable extends JTable {

    private TicketPanel owner;

    FitColumnsTable(TicketPanel owner, HistorialTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = null;
        try {
            comp = super.prepareRenderer(renderer, row, col);
            int rendererWidth = comp.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(col);
            // Example: with spacing 1, a cell needing 80 px lifts a 75 px column to 81, and a
            // later 60 px cell leaves it at 81.
            tableColumn.setPreferredWidth(Math.max(
                    rendererWidth + getIntercellSpacing().width,
                    tableColumn.getPreferredWidth()
            ));

        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException es) {
        }
        return comp;
    }

}
