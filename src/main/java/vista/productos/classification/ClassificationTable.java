/*
 * Sizes columns as cells are rendered. Column 0 gets a preferred width of 0, and each other column
 * grows to fit the widest cell rendered so far plus the intercell spacing.
 */
package vista.productos.classification;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ClassificationTable extends JTable {

    private ClassificationPanel panel;

    ClassificationTable(ClassificationPanel panel, ClassificationTableModel model) {
        super(model);
        this.panel = panel;

    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        int rendererWidth;
        TableColumn tableColumn = getColumnModel().getColumn(column);
        if (column == 0) {
            tableColumn.setPreferredWidth(0);
        } else {
            rendererWidth = component.getPreferredSize().width;
            // Math.max means a column never shrinks. For example, a column at 120 stays at 120
            // when a 90-pixel cell plus 1 pixel of spacing is rendered.
            tableColumn.setPreferredWidth(
                    Math.max(rendererWidth + getIntercellSpacing().width,
                            tableColumn.getPreferredWidth()
                    ));
        }
        return component;
    }

}
