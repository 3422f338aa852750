/*
 * Filters rows of the product table by supplier. For each row it fetches the product at the row's
 * model index and keeps it only when ProductSearchPanel's static hasAttributeValue accepts the
 * fixed supplier id.
 */
package vista.productos.buscador;

import javax.swing.RowFilter;

import modelo.producto.Producto;

import vista.productos.ProductTableModel;

/**
 * Keeps the rows whose product has a purchase price from the given supplier (hasAttributeValue).
 */
final class SupplierFilter extends RowFilter<ProductTableModel, Integer> {
    private int proveedorId;
    private ProductSearchPanel owner;

    SupplierFilter(ProductSearchPanel owner, int proveedorId) {
        super();
        this.owner = owner;
        this.proveedorId = proveedorId;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        ProductTableModel tableModel = (ProductTableModel) entry.getModel();
        // The identifier is the model row index, so the lookup still finds the right product while
        // the view is sorted or filtered.
        Producto p = tableModel.getProduct(entry.getIdentifier());
        return ProductSearchPanel.hasAttributeValue(proveedorId, p);
    }
}
