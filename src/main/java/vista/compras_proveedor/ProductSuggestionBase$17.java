package vista.compras_proveedor;

import api.AppUtils;

import javax.swing.RowFilter;

/**
 * Keeps a row if any non-null column value, normalized and lowercased, contains filtroNormalizado.
 * The filter must already be lowercase to match.
 */
final class ProductSuggestionBase$17 extends RowFilter<ProductoTableModel, Integer> {

  ProductSuggestionBase$17(ProductSuggestionBase owner, String filtroNormalizado) {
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
    return false;
  }
}
