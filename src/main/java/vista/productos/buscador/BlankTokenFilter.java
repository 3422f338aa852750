/*
 * Row filter that accepts every row, so an AND combination containing it behaves as if it were
 * absent; ProductSearchPanel chooses it for a blank token in universal search.
 */
package vista.productos.buscador;

import javax.swing.RowFilter;

import vista.productos.ProductTableModel;

final class BlankTokenFilter extends RowFilter<ProductTableModel, Integer> {
    private ProductSearchPanel owner;
    BlankTokenFilter(ProductSearchPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        // Token vacío: no aporta ninguna condición de inclusión
        return true;
    }
}
