/*
 * Row filter that keeps every row; the panel installs it when the search text is blank.
 */
package vista.reportes.detalle;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

final class ShowAllRowFilter extends RowFilter<TableModel, Integer> {
    private ProductSearchPanel panel;

    ShowAllRowFilter(ProductSearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
        return true;
    }
    
}
