/*
 * Row sorter for the sales table model whose isSortable answers false for every column. Header
 * clicks therefore never reorder rows, and the panel reference is only stored.
 */
package vista.pagos;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

final class SalesRowSorter extends TableRowSorter<TableModel> {

    private SalesPanel panel;
    SalesRowSorter(SalesPanel panel, TableModel model) {
        super(model);
        this.panel = panel;
    }

    // Desactiva el ordenamiento por completo
    @Override
    public final boolean isSortable(int column) {
        return false;
    }

}
