package vista.compra;

import api.AppUtils;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * Filtra las nodos de la tabla comparando el texto de busqueda con los valores
 * de cada celda.
 */
final class SearchTextRowFilter extends RowFilter<TableModel, Integer> {

  private String searchText;
  private CompraProveedorPanel panel;
  
  SearchTextRowFilter(CompraProveedorPanel p, String s) {
    panel=p;
    searchText=s;
  }
  
  @Override
  public final boolean include(
    javax.swing.RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
      
        for (int i = 0; i < entry.getValueCount(); i++) {
          final String value = entry.getStringValue(i);
          if (value != null && AppUtils.normalize(value).toLowerCase().contains(searchText)) {
            return true;
          }
        }
      
         return false;
         
    }

}
