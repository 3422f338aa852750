package vista.compras_proveedor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Appends each typed digit to owner.typedDigits. Enter or Tab, or releasing a non-digit key,
 * clears the collected digits.
 */
final class ProductSuggestionBase$4 extends KeyAdapter {

  ProductSuggestionBase$4(ProductSuggestionBase owner) {
    this.owner = owner;
  }

  private ProductSuggestionBase owner;

  @Override
  public final void keyReleased(final KeyEvent e) {
    if (!Character.isDigit(e.getKeyChar())) {
      // any non-digit key clears the collected digits
      owner.typedDigits = "";
    }
  }

  @Override
  public final void keyTyped(final KeyEvent e) {
    if (Character.isDigit(e.getKeyChar())) {
      owner.typedDigits += e.getKeyChar();

    }
    if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
      owner.typedDigits = "";
    }
  }
}
