/*
 * Row filter for plain search: a row passes only when some displayed cell value, normalized and
 * lowercased, contains the filter text as a substring. Unlike the universal filter, it never looks
 * at product attributes.
 */
package vista.productos.buscador;

import api.AppUtils;

import javax.swing.RowFilter;

import vista.productos.ProductTableModel;

final class TextSearchFilter extends RowFilter<ProductTableModel, Integer> {
    private String filterParam;
    private ProductSearchPanel owner;

    TextSearchFilter(ProductSearchPanel owner, String filterParam) {
        super();
        this.owner = owner;
        this.filterParam = filterParam;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        for (int i = 0; i < entry.getValueCount(); i++) {
            String val = entry.getStringValue(i);
            if (val != null) {
                val = AppUtils.normalizeText(val).toLowerCase();
                if (val.contains(filterParam)) {
                    return true;
                }
            }
        }
        // Also the result for a row whose cells are all null.
        return false;
    }
}
