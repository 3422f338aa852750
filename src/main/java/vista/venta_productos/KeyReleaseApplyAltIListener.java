/*
 * Calls the owner panel's applyInput after every key release, and on Enter also sends focus back
 * to mainInput; typed events are ignored.
 */
package vista.venta_productos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyReleaseApplyAltIListener extends KeyAdapter {

    private SalesParentPanel owner;

    KeyReleaseApplyAltIListener(SalesParentPanel _obj) {
        this.owner = _obj;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        owner.applyInput();
        if (e.getKeyChar() == '\n') {
            owner.mainInput.requestFocus();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
