package vista.compras_proveedor;

import javax.swing.RowFilter;

import modelo.producto.Producto;

/**
 * Keeps the rows whose product passes ProductSuggestionBase.matchesCategory for the categoriaId
 * fixed at construction.
 */
final class ProductSuggestionBase$15 extends RowFilter<ProductoTableModel, Integer> {

  ProductSuggestionBase$15(ProductSuggestionBase owner, int categoriaId) {
    this.owner = owner;
    this.categoriaId = categoriaId;
  }

  private ProductSuggestionBase owner;
  private int categoriaId;

  @Override
  public final boolean include(
      final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
    final ProductoTableModel model = entry.getModel();
    final Producto producto = model.getProducto(entry.getIdentifier());
    return ProductSuggestionBase.matchesCategory(categoriaId, producto);
  }
}
