/*
 * Product table that widens its columns while cells are being drawn, so each column grows to fit
 * the widest content rendered in it, and draws the cells of selected rows in bold.
 */
package vista.productos;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class AutoWidthTable extends JTable {
    private ProductListPanel owner;

    AutoWidthTable(final ProductListPanel owner, ProductTableModel dataModel) {
        super(dataModel);
        this.owner = owner;
        
    }

    @Override
    public final Component prepareRenderer(final TableCellRenderer tableRenderer, final int rowIndex, final int vColIndex) {
        Component component = null;
        try {
            component = super.prepareRenderer(tableRenderer, rowIndex, vColIndex);
            final int rendererWidth = component.getPreferredSize().width;
            final TableColumn tableColumn = this.getColumnModel().getColumn(vColIndex);
            // Widths only ever grow: the column keeps the larger of its current preferred width
            // and this cell's preferred width plus the horizontal intercell spacing, e.g. current
            // 80 and cell 95 with spacing 1 gives 96.
            tableColumn.setPreferredWidth(Math.max(rendererWidth + this.getIntercellSpacing().width, tableColumn.getPreferredWidth()));
            if (this.isRowSelected(rowIndex)) {
                // The bold font is derived from whatever font the renderer component already has.
                component.setFont(component.getFont().deriveFont(Font.BOLD));
            }
        }

        catch (NullPointerException | IndexOutOfBoundsException ex) {}

        return component;
    }
}
