package vista.compras_proveedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ProductSuggestionBase$7 extends KeyAdapter {

  ProductSuggestionBase$7(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final void keyReleased(final KeyEvent e) {
    // Enter applies the filters and moves focus to the quantity field. Other keys do nothing.
    if (e.getKeyChar() == '\n') {
      owner.applyFilters();
      owner.quantityField.requestFocus();
    }
  }

  @Override
  public final void keyTyped(final KeyEvent e) {
  }
}
