package vista.productos.buscador;

import javax.swing.RowFilter;

import modelo.producto.Producto;

import vista.productos.ProductTableModel;

/**
 * Resolves the row's product by its model index and delegates to matchesState. The state is
 * cbMostrar's selected index, so it follows that combo's item order.
 */
final class StateFilter extends RowFilter<ProductTableModel, Integer> {
    private int state;
    private ProductSearchPanel owner;

    StateFilter(ProductSearchPanel owner, int state) {
        super();
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        ProductTableModel tableModel = (ProductTableModel) entry.getModel();
        // The identifier is the model row index, not the view index, so the lookup stays correct
        // while the table is sorted or filtered.
        Producto p = tableModel.getProduct(entry.getIdentifier());
        return owner.matchesState(state, p);
    }
}
