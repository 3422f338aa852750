/*
 * Ancestor listener that asks for keyboard focus for its component when the component, or one of
 * its ancestors, is added to a shown hierarchy, then removes itself so focus is requested only
 * that first time.
 */
package vista.productos;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public final class RequestFocusOnAncestorListener implements AncestorListener {
    private boolean removeAfterShown;

    public RequestFocusOnAncestorListener() {
        this(true);
    }

    private RequestFocusOnAncestorListener(final boolean removeAfterShown) {
        this.removeAfterShown = true;
    }

    @Override
    public final void ancestorAdded(final AncestorEvent event) {
        final JComponent component = event.getComponent();
        // requestFocusInWindow is used, so the component gets focus within its own window without
        // forcing that window to the front.
        component.requestFocusInWindow();
        if (this.removeAfterShown) {
            // Removing the listener stops later re-parenting or re-showing of the component from
            // taking focus again.
            component.removeAncestorListener((AncestorListener)this);
        }
    }

    @Override
    public final void ancestorMoved(final AncestorEvent event) {
    }

    @Override
    public final void ancestorRemoved(final AncestorEvent event) {
    }
}
