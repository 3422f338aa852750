package vista.productos.variantes;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class VariantTable extends JTable {

    private VariantPanel panel;

    VariantTable(VariantPanel panel, VariantTableModel model) {
        super(model);
        this.panel = panel;
    }

    // adjust the column widths to the size of their content
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int Index_row, int Index_col) {
        Component comp = super.prepareRenderer(renderer, Index_row, Index_col);

        TableColumn column = getColumnModel().getColumn(Index_col);

        // the id column is kept as narrow as possible
        if (Index_col == 0) {
            column.setPreferredWidth(0);
            return comp;
        }

        // Set the column width to the widest element in the column
        int width = comp.getPreferredSize().width + getIntercellSpacing().width;
        column.setPreferredWidth(Math.max(width, column.getPreferredWidth()));
        return comp;
    }
}
