package vista.compras_proveedor;

import api.AppUtils;
import api.ProductCache;

import javax.swing.RowFilter;

import modelo.producto.Producto;

/**
 * First matches column text like a plain text filter. If no column contains filtroNormalizado, the
 * row can still pass through ProductCache.matchesSearch on its product.
 */
final class ProductSuggestionBase$3 extends RowFilter<ProductoTableModel, Integer> {

  ProductSuggestionBase$3(ProductSuggestionBase owner, String filtroNormalizado) {
    this.owner = owner;
    this.filtroNormalizado = filtroNormalizado;
  }

  private ProductSuggestionBase owner;
  private String filtroNormalizado;

  @Override
  public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
    for (int i = 0; i < entry.getValueCount(); i++) {
      final String valor = entry.getStringValue(i);
      if (valor == null)
        continue;
      if (AppUtils.normalize(valor).toLowerCase().contains(filtroNormalizado))
        return true;
    }

    final ProductoTableModel model = entry.getModel();
    final Producto producto = model.getProductoAt(entry.getIdentifier());
    return ProductCache.matchesSearch(producto, filtroNormalizado);
  }
}
