/*
 * When Enter is released, applies the owner panel's pending input through applyInput and returns
 * focus to mainInput; other keys and typed events do nothing.
 */
package vista.venta_productos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnterKeyApplyIListener extends KeyAdapter {

    private SalesParentPanel owner;

    EnterKeyApplyIListener(SalesParentPanel _obj) {
        this.owner = _obj;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
            owner.applyInput();
            owner.mainInput.requestFocus();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
