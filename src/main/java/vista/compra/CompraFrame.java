/*
 * Opens a window with the detail of one purchase in a CompraPanel; callers use abrir, since the
 * constructor is private.
 */
package vista.compra;

import api.AppUtils;

import java.util.ArrayList;

import javax.swing.JFrame;

import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.producto.Producto;

/**
 * Ventana con el detalle de una compra, abierta desde el historial de compras de los reportes.
 */
@SuppressWarnings("serial")
public final class CompraFrame extends JFrame {

    private CompraFrame(Compra compra, Employee employee, ArrayList<Producto> products) {
        // compra must not be null, since its id goes into the title.
        super("DETALLE DE COMPRA # " + compra.getId());
        setIconImage(AppUtils.loadIcon("info.png").getImage());
        add(new CompraPanel(employee, compra, products));
        setSize(900, 600);
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
    }

    public static void abrir(Compra compra, Employee employee, ArrayList<Producto> products) {
        new CompraFrame(compra, employee, products).setVisible(true);
    }
}
