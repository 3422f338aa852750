package vista.compras_proveedor;

import javax.swing.RowFilter;

import modelo.producto.Producto;

/**
 * Filters by owner.stockFilter, read on every call: 1 keeps existencia ≤ 0, 2 keeps 0 < existencia
 * ≤ existenciaMinima, 3 keeps existencia > 0, and any other value keeps all rows.
 */
final class ProductSuggestionBase$13 extends RowFilter<ProductoTableModel, Integer> {

  ProductSuggestionBase$13(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final boolean include(
      final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
    final ProductoTableModel model = entry.getModel();
    final Producto producto = model.getProducto(entry.getIdentifier());

    if (owner.stockFilter == 1) {
      if (producto.getExistencia() <= 0) {
        return true;
      } else {
        return false;
      }
    }
    if (owner.stockFilter == 2) {
      if (producto.getExistencia() <= producto.getExistenciaMinima() && producto.getExistencia() > 0) {
        return true;
      } else {
        return false;
      }
    }
    if (owner.stockFilter == 3) {
      if (producto.getExistencia() > 0) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
}
