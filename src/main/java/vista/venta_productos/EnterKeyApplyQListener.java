/*
 * When Enter is released, applies the owner panel's pending input through applyInput and sends
 * focus to secondaryInput; other keys and typed events do nothing.
 */
package vista.venta_productos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnterKeyApplyQListener extends KeyAdapter {

    private SalesParentPanel owner;

    EnterKeyApplyQListener(SalesParentPanel _obj) {
        this.owner = _obj;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
            owner.applyInput();
            owner.secondaryInput.requestFocus();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

}
