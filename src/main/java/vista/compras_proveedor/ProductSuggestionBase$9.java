package vista.compras_proveedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ProductSuggestionBase$9 extends KeyAdapter {

  ProductSuggestionBase$9(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final void keyReleased(final KeyEvent e) {
    // Filters are reapplied on every key release. Enter also moves focus to the product table.
    owner.applyFilters();
    if (e.getKeyChar() == '\n') {
      owner.productTable.requestFocus();
    }
  }
}
