package vista.compras_proveedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ProductSuggestionBase$6 extends KeyAdapter {

  ProductSuggestionBase$6(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final void keyReleased(final KeyEvent e) {
    // Enter applies the filters and moves focus to the product table. Other keys do nothing.
    if (e.getKeyChar() == '\n') {
      owner.applyFilters();
      owner.productTable.requestFocus();
    }
  }

  @Override
  public final void keyTyped(final KeyEvent e) {
  }
}
