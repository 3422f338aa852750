/*
 * Keeps a single reusable window around a LabelPrintPanel. mostrar creates it on first use or
 * after it has been disposed, and otherwise brings the existing one back. Closing only hides the
 * window, so the panel and its loaded product survive between openings. Callers get the instance
 * from mostrar and then call mostrarProducto.
 */
package vista.venta_productos.etiquetador;

import api.AppUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import modelo.producto.Producto;

public final class EtiquetaFrame extends JFrame {

    private static EtiquetaFrame instancia;
    private LabelPrintPanel panel;

    /**
     * isDisplayable is false once the frame has been disposed, and in that case a new frame
     * replaces it.
     */
    public static EtiquetaFrame mostrar() {
        if ((instancia == null) || !instancia.isDisplayable()) {
            instancia = new EtiquetaFrame();
        }
        instancia.setVisible(true);
        instancia.setExtendedState(NORMAL);
        instancia.toFront();
        instancia.repaint();
        instancia.revalidate();
        instancia.validate();
        return instancia;
    }

    private EtiquetaFrame() {
        super();
        // PANEL CREACION DE ETIQUETA
        panel = new LabelPrintPanel();
        add(panel);
        super.pack();
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setResizable(false);
        super.toFront();
        super.setIconImage(AppUtils.cargarIcono("info.png").getImage());
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // -----------------------------------------------------------------
        // SE AGREGO LISTENER PARA INTERCEPTAR EL CLOSEWINDOW Y NO DESTRUIR EL FORMULARIO
        // -----------------------------------------------------------------
        super.addWindowListener(new WindowAdapter() {

            @Override
            public final void windowClosing(final WindowEvent windowEvent) {
                // This hides the shared instance without disposing it; it stays displayable, so
                // the next mostrar reuses it.
                if (instancia != null) {
                    instancia.setVisible(false);
                }
            }
        });
    }

    /**
     * The frame must come from mostrar. loadProduct fills the panel, and the refresh calls that
     * follow redraw it.
     */
    public final void mostrarProducto(final Producto producto) {
        panel.loadProduct(producto);
        // se actualiza componentes
        panel.repaint();
        panel.revalidate();
        panel.validate();
    }
}
