/*
 * Row filter whose include always returns true, so adding it to an AND combination leaves the
 * result unchanged; ProductSearchPanel chooses it for a blank plain-search term.
 */
package vista.productos.buscador;

import javax.swing.RowFilter;

import vista.productos.ProductTableModel;

final class BlankSearchFilter extends RowFilter<ProductTableModel, Integer> {
    private ProductSearchPanel owner;

    BlankSearchFilter(ProductSearchPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        // Búsqueda vacía: incluir todas las filas
        return true;
    }
}
