package vista.compras_proveedor;

import javax.swing.RowFilter;

/**
 * Accepts every row, so the product table shows all products.
 */
final class ProductSuggestionBase$2 extends RowFilter<ProductoTableModel, Integer> {

  ProductSuggestionBase$2(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final boolean include(
      final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
    return true;
  }
}
