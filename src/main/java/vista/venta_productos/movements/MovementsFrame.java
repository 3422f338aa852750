/*
 * A single window holds the movements panel. open creates the window on first use and reloads
 * every movement from the model on each call, then raises and restores the window. A failed load
 * shows a message, and the window is still shown with whatever rows it held before.
 */
package vista.venta_productos.movements;

import api.AppUtils;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import modelo.ventas.MovimientoMonedero;

public final class MovementsFrame extends JFrame {

    /**
     * This field is initialized before the constructor body runs, so the constructor can add the
     * panel to the frame.
     */
    private MovementsPanel panel = new MovementsPanel();

    private static MovementsFrame instance;

    public static MovementsFrame open() {
        if (instance == null) {
            instance = new MovementsFrame();
        }
        try {
            instance.panel.loadMovements(new MovimientoMonedero().findAllMovimientos());
        } catch (RuntimeException e) {
            AppUtils.showMessage("MONEDERO ELECTRÓNICO", "NO SE PUDIERON CARGAR LOS MOVIMIENTOS", 4);
        }
        instance.toFront();
        instance.setVisible(true);
        // Restores the window if it had been minimized.
        instance.setExtendedState(NORMAL);
        return instance;
    }

    private MovementsFrame() {
        super.setTitle("MOVIMIENTOS EN MONEDERO ELECTRÓNICO");
        super.setLayout(new BorderLayout());
        super.setSize(960, 640);
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setAlwaysOnTop(true);
        super.toFront();
        super.setIconImage(AppUtils.loadImageIcon("anticipo_25x25.png").getImage());
        super.add(this.panel, BorderLayout.CENTER);
    }
}
