/*
 * Sizes columns while cells are rendered: each prepareRenderer call can raise a column's preferred
 * width, so the widths of the free columns only grow while the table is shown.
 */
package vista.reportes.sales;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import vista.reportes.ventas.tabla.SalesTableModel;

// Tabla que ajusta el ancho de las columnas a su contenido; las columnas 4 a 6 tienen ancho fijo
final class DetailSalesTable extends JTable {

    private SalesReportPanel2 owner;

    DetailSalesTable(SalesReportPanel2 owner, SalesTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component component = super.prepareRenderer(renderer, row, col);
        try {
            if (col == 4 || col == 5 || col == 6) {
                TableColumn column = getColumnModel().getColumn(col);
                // Column 4 is set to 80 and columns 5 and 6 to 115 on every render, so a width the
                // user drags is overwritten on the next repaint.
                column.setPreferredWidth((col == 4) ? 80 : 115);
            } else {
                int rendererWidth = component.getPreferredSize().width;
                TableColumn column = getColumnModel().getColumn(col);
                // Keeps the larger of this cell's width plus intercell spacing and the current
                // width: a 140-wide cell with spacing 1 raises a 100-wide column to 141.
                column.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, column.getPreferredWidth()));
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // La columna ya no existe; se ignora
        }
        return component;
    }

}
