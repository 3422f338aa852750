/*
 * Single window that lists inactive providers and is reused across openings. showFrame builds the
 * frame on the first call only. On every call it reloads the list from findInactive, raises the
 * window and restores it from minimized, so reopening always shows fresh data.
 */
package vista.provider.deleted;

import api.AppUtils;

import java.util.ArrayList;

import javax.swing.JFrame;

import modelo.cliente.Proveedor;

public final class DeletedProvidersFrame extends JFrame {

    /**
     * Created lazily by showFrame and never reset, so closing the window keeps it for the next
     * call.
     */
    private static DeletedProvidersFrame instance;
    private final DeletedProvidersPanel panel;

    public static DeletedProvidersFrame showFrame() {
        if (instance == null) {
            instance = new DeletedProvidersFrame();
        }
        instance.loadDeletedProviders();
        instance.toFront();
        instance.setVisible(true);
        // NORMAL turns a minimized window back into a normal one.
        instance.setExtendedState(JFrame.NORMAL);
        return instance;
    }

    private DeletedProvidersFrame() {
        super("PROVEEDORES ELIMINADOS");
        setIconImage(AppUtils.loadIcon("info.png").getImage());
        setSize(700, 500);
        // An empty list is enough here, because loadDeletedProviders fills it on the next line and
        // on every showFrame.
        panel = new DeletedProvidersPanel(new ArrayList<>());
        loadDeletedProviders();
        add(panel);
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
    }

    private void loadDeletedProviders() {
        this.panel.setProviders(new Proveedor().findInactive());
    }
}
