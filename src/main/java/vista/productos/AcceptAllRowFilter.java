/*
 * Row filter for the product table that keeps every row, since include ignores the entry and
 * always returns true.
 */
package vista.productos;

import javax.swing.RowFilter;

final class AcceptAllRowFilter extends RowFilter<ProductTableModel, Integer> {
    private ProductListPanel owner;

    AcceptAllRowFilter(final ProductListPanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean include(final RowFilter.Entry<? extends ProductTableModel, ? extends Integer> entry) {
        return true;
    }
}
