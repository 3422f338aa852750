/*
 * Keeps the owning panel's digitBuffer holding the digits typed since the last non-digit key,
 * clearing it on Enter, Tab or any non-digit key release.
 */
package vista.venta_productos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DigitBufferKeyListener extends KeyAdapter {

    private SalesParentPanel owner;

    DigitBufferKeyListener(SalesParentPanel _obj) {
        owner = _obj;
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        if (!Character.isDigit(e.getKeyChar())) {
            // Typing "12a" leaves the buffer empty, because the release of "a" clears it.
            owner.digitBuffer = "";
        }
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        if (Character.isDigit(e.getKeyChar())) {
            owner.digitBuffer += e.getKeyChar();
        }
        if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
            owner.digitBuffer = "";
        }
    }

}
