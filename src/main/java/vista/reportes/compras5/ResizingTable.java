/*
 * Extends JTable so that column widths follow the content. Each time a cell is prepared for
 * painting, its column's preferred width grows to fit that cell, while columns 4 and 5 are held at
 * fixed widths.
 */
package vista.reportes.compras5;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
final class ResizingTable extends JTable {
    private PurchaseDetailPanel2 owner;

    ResizingTable(PurchaseDetailPanel2 owner, ProductTableModel model) {
        super(model);

        this.owner = owner;
    }


    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        // A negative row gets no renderer component, and the column is left unchanged.
        if (row < 0) {
            return null;
        }

        Component component = null;

        try {  
            component = super.prepareRenderer(renderer, row, column);

            if ((column == 4 || column == 5))
            {
                TableColumn col = this.getColumnModel().getColumn(column);

                // The two numeric columns are fixed at 80 and 115 pixels, whatever their contents.
                col.setPreferredWidth((column == 4) ? 80 : 115);  
             }
            else
            {  
                int width = component.getPreferredSize().width;

                TableColumn col = this.getColumnModel().getColumn(column);

                // Widths only ever grow: a cell 120 pixels wide, with 1 pixel of spacing, in a
                // column currently 100 wide sets it to 121, while a narrower cell leaves it as it
                // is.
                col.setPreferredWidth(Math.max(width + this.getIntercellSpacing().width, col.getPreferredWidth()));
            }

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        
        return component;
    }
}
