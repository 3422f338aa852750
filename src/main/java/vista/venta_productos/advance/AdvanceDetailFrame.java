/*
 * Keeps one shared window that hosts an advances panel: show creates it on first use with the
 * given panel, and every later call reuses that window and ignores its argument, bringing it to
 * the front and making it visible again.
 */
package vista.venta_productos.advance;

import api.AppUtils;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public final class AdvanceDetailFrame extends JFrame {

    private static AdvanceDetailFrame instance;
    private AdvancePanel panel;

    public static AdvanceDetailFrame show(AdvancePanel panel) {
        if (instance == null) {
            instance = new AdvanceDetailFrame(panel);
        }

        instance.toFront();
        instance.setVisible(true);
        // Setting NORMAL clears an iconified state, so a minimized window comes back at its normal
        // size.
        instance.setExtendedState(JFrame.NORMAL);
        return instance;
    }

    private AdvanceDetailFrame(AdvancePanel panel) {
        this.panel = panel;
        this.setTitle("DETALLE DE ANTICIPOS");
        this.setLayout(new BorderLayout());
        this.setSize(720, 520);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        this.toFront();
        this.setIconImage(AppUtils.loadIcon("anticipo_25x25.png").getImage());
        super.add(this.panel, BorderLayout.CENTER);
    }
}
