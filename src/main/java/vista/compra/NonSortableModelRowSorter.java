/*
 * Sorter whose isSortable always returns false, so header clicks never reorder rows while filters
 * still apply; filterRows creates it when none exists.
 */
package vista.compra;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

final class NonSortableModelRowSorter extends TableRowSorter<TableModel>{
    
    private CuentasPagarPanel panel;
    
    NonSortableModelRowSorter(CuentasPagarPanel p,TableModel model){
        super(model);
        panel=p;
    }
    
    @Override
    public boolean isSortable(int column){
        return false;
    }
}
