/*
 * Row filter that first runs the same per-column text test as the plain text filter, and only when
 * no column matches falls back to ProductCache.matchesSearch on the row's product.
 */
package vista.productos;

import javax.swing.RowFilter;

import modelo.producto.Producto;

final class TextOrNameRowFilter extends RowFilter<ProductTableModel, Integer> {
    private String text;
    private ProductListPanel owner;

    TextOrNameRowFilter(final ProductListPanel owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final boolean include(final RowFilter.Entry<? extends ProductTableModel, ? extends Integer> entry) {
        for (int i = 0; i < entry.getValueCount(); ++i) {
            final String value = entry.getStringValue(i);
            // A match in any visible column returns at once, without looking up the product.
            if (value != null && api.AppUtils.removeAccents(value).toLowerCase().contains(this.text)) {
                return true;
            }
        }
        final ProductTableModel model = (ProductTableModel)entry.getModel();
        // The fallback looks up the product by model row index and hands it to matchesSearch
        // unchanged, so that result alone decides the row.
        final Producto producto = model.getProduct((int)entry.getIdentifier());
        return api.ProductCache.matchesSearch(producto, this.text);
    }
}
