/*
 * A JTable that widens each column to fit the widest cell rendered so far.
 */
package vista.productos.brand;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class BrandTable extends JTable
{
    private BrandPanel owner;

    BrandTable(BrandPanel owner,BrandTableModel model)
    {
        super(model);
        this.owner = owner;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component c = super.prepareRenderer(renderer, row, column);
        try{
            int rendererWidth = c.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(column);
            // Preferred width only grows: a 120-pixel cell with 1-pixel spacing sets 121 unless
            // the column already prefers more, so shorter content never narrows the column.
            tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width,tableColumn.getPreferredWidth()));
        }catch(ArrayIndexOutOfBoundsException e){
            // column not available: keep its current width
        }
        return c;
    }
}
