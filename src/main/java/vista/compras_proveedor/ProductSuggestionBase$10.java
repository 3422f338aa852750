package vista.compras_proveedor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ProductSuggestionBase$10 extends AbstractAction {

  ProductSuggestionBase$10(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final void actionPerformed(final ActionEvent e) {
    if (owner.searchField != null) {
      owner.searchField.requestFocus();
    }
  }
}
