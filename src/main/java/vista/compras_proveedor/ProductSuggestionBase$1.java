package vista.compras_proveedor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ProductSuggestionBase$1 extends AbstractAction {

  ProductSuggestionBase$1(ProductSuggestionBase owner) {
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
