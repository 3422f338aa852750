/*
 * Row filter that keeps a product row only when the owning list panel's matchesPriceFilter accepts
 * that product for the stored column and threshold.
 */
package vista.productos;

import javax.swing.RowFilter;

import modelo.producto.Producto;

final class PriceRangeRowFilter extends RowFilter<ProductTableModel, Integer> {
    private int column;
    private float threshold;
    private ProductListPanel owner;

    PriceRangeRowFilter(final ProductListPanel owner, final int column, final float threshold) {
        this.owner = owner;
        this.column = column;
        this.threshold = threshold;
    }

    @Override    
    public final boolean include(final RowFilter.Entry<? extends ProductTableModel, ? extends Integer> entry) {
        final ProductTableModel model = (ProductTableModel)entry.getModel();
        // The entry identifier is the model row index, so the lookup is unaffected by view
        // sorting; a row without a product is dropped before the price test runs.
        final Producto producto = model.getProduct((int)entry.getIdentifier());
        return producto != null && this.owner.matchesPriceFilter(this.column, producto, this.threshold);
    }
}
