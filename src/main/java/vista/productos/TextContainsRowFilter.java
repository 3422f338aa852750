/*
 * Row filter that keeps a row when the string value of any of its columns, with accents removed
 * and lower-cased, contains the stored text.
 */
package vista.productos;

import javax.swing.RowFilter;

final class TextContainsRowFilter extends RowFilter<ProductTableModel, Integer> {
    private String text;
    private ProductListPanel owner;

    TextContainsRowFilter(final ProductListPanel owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final boolean include(final RowFilter.Entry<? extends ProductTableModel, ? extends Integer> entry) {
        for (int i = 0; i < entry.getValueCount(); ++i) {
            final String value = entry.getStringValue(i);
            // Only the cell values are normalized; the stored text is compared as given, so a
            // search text with upper-case letters finds nothing.
            if (value != null && api.AppUtils.removeAccents(value).toLowerCase().contains(this.text)) {
                return true;
            }
        }
        return false;
    }
}
