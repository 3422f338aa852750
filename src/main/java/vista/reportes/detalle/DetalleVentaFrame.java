/*
 * Keeps one shared window that shows a sale's detail panel. The first call to mostrar builds the
 * window with the cashier and the product cache. Every call, first or later, retitles it with the
 * client's name, reloads the given sale into the panel and shows it. Later calls ignore the
 * cashier and product cache they are given.
 */
package vista.reportes.detalle;

import api.AppUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.ventas.Sale;
import vista.pagos.SalesPanel;

public final class DetalleVentaFrame extends JFrame {
    private static DetalleVentaFrame instancia;
    private final ImageIcon icono;
    private final DetalleVentaPanel panel;
    private final SalesPanel vistaImpresion;

    public static DetalleVentaFrame mostrar(Sale venta, Employee cajaActual, ArrayList<Producto> cacheProductos) {
        if (instancia == null) {
            instancia = new DetalleVentaFrame(venta, cajaActual, cacheProductos);
        }
        // The sale and its client must be non-null, because the title reads the client's name.
        instancia.setTitle(("Detalle de ventas : [" + venta.getCliente().getNombre() + "] By DevEjemplo"));
        instancia.panel.actualizarVenta(venta);
        instancia.setVisible(true);
        return instancia;
    }

    private DetalleVentaFrame(Sale venta, Employee cajaActual, ArrayList<Producto> cacheProductos) {
        super.setLayout(new BorderLayout());
        vistaImpresion = new SalesPanel();
        panel = new DetalleVentaPanel(cajaActual, venta, cacheProductos, vistaImpresion);
        super.add(panel);
        super.setSize(793, 596);
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        icono = AppUtils.cargarIcono("info.png");
        super.setIconImage(icono.getImage());
    }
}
