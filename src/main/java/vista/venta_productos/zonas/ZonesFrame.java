/*
 * Keeps a single frame holding a ZonesPanel. showInstance creates the frame on first use. Each
 * call clears the zone selection and the detail panel, brings the frame to the front, shows it and
 * restores it if it was minimized.
 */
package vista.venta_productos.zonas;

import api.AppUtils;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public final class ZonesFrame extends JFrame {

    /**
     * Created lazily by showInstance and reused after that, so the panel and its loaded zone list
     * persist between calls.
     */
    private static ZonesFrame instance;

    public static ZonesFrame showInstance() {
        if (instance == null) {
            instance = new ZonesFrame(new ZonesPanel());
        }
        // Each showing starts with no zone selected and an empty detail panel.
        instance.panel.refresh();
        instance.toFront();
        instance.setVisible(true);
        // NORMAL restores the frame if the user minimized it.
        instance.setExtendedState(NORMAL);
        return instance;
    }

    private ZonesPanel panel;
    private ZonesFrame(ZonesPanel p) {
        panel = p;
        super.setTitle("Zona / Envío [RUTA PROGRAMADA] SOLO SE MUESTRAN PRODUCTOS PENDIENTES POR ENTREGAR.");
        super.setLayout(new BorderLayout());
        super.setVisible(true);
        super.setResizable(false);
        super.toFront();

        ImageIcon icon = AppUtils.loadIcon("info.png");
        if (icon != null) {
            setIconImage(icon.getImage());
        }

        super.add(panel, BorderLayout.CENTER);
        super.pack();
        super.setLocationRelativeTo(null);
    }

}
