/*
 * Row sorter over the sales table model that reports every column as unsortable, so rows keep
 * model order. The panel reference is stored but never read here.
 */
package vista.pagos;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

final class FilteredSalesRowSorter extends TableRowSorter<TableModel> {
    private SalesPanel panel;
    FilteredSalesRowSorter(SalesPanel panel, TableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final boolean isSortable(int column) {
        return false;
    }

}
