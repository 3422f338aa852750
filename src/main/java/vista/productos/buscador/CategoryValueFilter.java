/*
 * Row filter that holds an index from the panel's category combo and a numeric amount. For each
 * row it looks up the product and defers the decision to ProductSearchPanel.matchesFilter.
 */
package vista.productos.buscador;

import javax.swing.RowFilter;

import modelo.producto.Producto;

import vista.productos.ProductTableModel;

final class CategoryValueFilter extends RowFilter<ProductTableModel, Integer> {
    private int category;
    private float value;
    private ProductSearchPanel owner;
    
    CategoryValueFilter(ProductSearchPanel owner, int category, float value) {
        super();
        this.owner = owner;
        this.category = category;
        this.value = value;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        ProductTableModel tableModel = (ProductTableModel) entry.getModel();
        // Under TableRowSorter the entry identifier is the model row index, so getProduct receives
        // a model row rather than a view row.
        Producto p = tableModel.getProduct(entry.getIdentifier());
        return ProductSearchPanel.matchesFilter(category, p, value);
    }
}
