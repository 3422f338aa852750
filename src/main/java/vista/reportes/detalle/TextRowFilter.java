/*
 * Keeps a row when any of its cells, normalized and lowercased, contains the search text, which
 * the panel has already normalized and lowercased. Cells whose string value is null are skipped,
 * and a row with no matching cell is hidden.
 */
package vista.reportes.detalle;

import api.AppUtils;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

final class TextRowFilter extends RowFilter<TableModel, Integer> {
    
    private String text;
    private ProductSearchPanel panel;

    TextRowFilter(ProductSearchPanel panel, String text) {
        this.panel = panel;
        this.text = text;
    }

    @Override
    public final boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
        for (int i = 0; i < entry.getValueCount(); ++i) {
            String val;
            if ((val = entry.getStringValue(i)) == null || !AppUtils.normalize(val).toLowerCase().contains(this.text)) continue;
            return true;
        }
        return false;
    }
    
}
