/*
 * Swing action with the same effect: focus goes to the owner panel's focusTarget when it is
 * non-null.
 */
package vista.venta_productos;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class FocusZAltAction extends AbstractAction {

    private SalesParentPanel owner;

    FocusZAltAction(SalesParentPanel _obj) {
        this.owner = _obj;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (owner.focusTarget != null) {
            owner.focusTarget.requestFocus();
        }
    }

}
