/*
 * Row filter that picks products by stock level according to a mode number: 1 keeps stock above
 * zero, 2 keeps stock above zero but at or below the minimum, 3 keeps zero or negative stock, and
 * any other mode keeps every row that has a product.
 */
package vista.productos;

import javax.swing.RowFilter;

import modelo.producto.Producto;

final class StockStatusRowFilter extends RowFilter<ProductTableModel, Integer> {
    private int mode;
    private ProductListPanel owner;

    StockStatusRowFilter(final ProductListPanel owner, final int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final boolean include(final RowFilter.Entry<? extends ProductTableModel, ? extends Integer> entry) {
        final ProductTableModel model = (ProductTableModel)entry.getModel();
        final Producto producto = model.getProduct((int)entry.getIdentifier());
        // Rows without a product are dropped in every mode.
        if (producto == null) {
            return false;
        }
        if (this.mode == 1) {
            return producto.getExistencia() > 0.0f;
        }
        if (this.mode == 2) {
            // Example: with a minimum of 5, stock 3 passes, stock 6 fails, and stock 0 fails
            // because mode 3 covers empty stock.
            return producto.getExistencia() <= producto.getExistenciaMinima() && producto.getExistencia() > 0.0f;
        }
        if (this.mode == 3) {
            return producto.getExistencia() <= 0.0f;
        }
        return true;
    }
}
