/*
 * Asks how much of a sold product to return, in a question dialog holding a label and a spinner.
 * The constructor builds the panel once. mostrar shows it and maps the pressed option to 0 for
 * accept or 1 for cancel or close. getCantidad then reads the spinner. The spinner's upper bound
 * is the quantity sold, so the user can't choose more than that.
 */
package vista.reportes.detalle;

import api.AppUtils;

import telrotia.DecimalSpinner;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.OptionDialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import modelo.producto.Producto;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

public final class CantidadDevolucionDialog extends JOptionPane {
    private final DetalleVenta lote;
    private final Producto productoSeleccionado;

    private int opcion;

    private final String titulo;
    private JPanel panel;
    private JSpinner spinner;
    private IconLabel campoCantidad;

    private final float cantidadMaxima;
    private Sale venta;

    public CantidadDevolucionDialog(Sale venta, DetalleVenta detalle) {
        // A null detail gives no product and a maximum of 0, which leads to a decimal spinner
        // limited to 0.
        this(detalle == null ? null : detalle.getProducto(), detalle == null ? 0.0f : detalle.getCantidad(), venta, detalle);
    }

    public CantidadDevolucionDialog(Producto producto, float cantidadMaxima) {
        this(producto, cantidadMaxima, null, null);
    }

    private CantidadDevolucionDialog(Producto producto, float cantidadMaxima, Sale venta, DetalleVenta lote) {
        super();
        this.venta = venta;
        this.lote = lote;
        this.productoSeleccionado = producto;
        this.cantidadMaxima = cantidadMaxima;
        this.titulo = "DEVOLUCION";
        inicializar();
    }

    private void inicializar() {
        panel = new JPanel(new FlowLayout());
        campoCantidad = new IconLabel("CANTIDAD A DEVOLVER : ");
        float maximum = cantidadMaxima;

        boolean siendoFraccionado = productoSeleccionado != null
                && (productoSeleccionado.isGranel() || productoSeleccionado.isFraccionable());

        // VALIDACION PARA PERMITIR SOLO ENTERO O DECIMAL SEGUN PRODUCTO
        boolean esEntero = !siendoFraccionado && maximum >= 1 && maximum == (int) maximum;

        // Example: a product that isn't bulk or fractionable, with 3 sold, gets an integer spinner
        // from 1 to 3 in steps of 1. With 2.5 sold, or for any bulk or fractionable product, the
        // spinner is decimal, from 0 up to the maximum in steps of 0.01.
        if (esEntero) {
            // SE CREA CON INTEGER
            spinner = new IntegerSpinner(1, 1, (int) maximum, 1);
        } else {
            // SE CREA CON DECIMAL
            spinner = new DecimalSpinner(0, 0, maximum, .01f);
        }
        panel.add(campoCantidad);
        panel.add(spinner);
        spinner.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                switch (e.getKeyChar()) {
                    case KeyEvent.VK_ENTER: {
                        // Enter is turned into a simulated Tab press, so focus moves on from the
                        // spinner.
                        AppUtils.simularTecla(KeyEvent.VK_TAB, 1);
                    }
                    default: {
                    }
                }
            }
        });
    }

    public int mostrar(Component componente) {
        Object[] botones = OptionDialog.opcionesAceptarCancelar();
        opcion = showOptionDialog(componente, panel, productoSeleccionado == null ? "DEVOLVER PRODUCTO" : productoSeleccionado.getDescripcion(), OK_CANCEL_OPTION, QUESTION_MESSAGE, AppUtils.iconoProducto(productoSeleccionado, 100), botones, spinner);
        // With a custom options array the result is the chosen option's index. Index 1, which
        // NO_OPTION equals, and CLOSED_OPTION from closing the window both give 1. The first
        // option, index 0 and the value of OK_OPTION, gives 0.
        if (opcion == NO_OPTION || opcion == CLOSED_OPTION) {
            return 1;
        } else if (opcion == OK_OPTION) {
            return 0;
        } else {
            return -1;
        }
    }

    public float getCantidad() {
        // Parses the value's text, so it works for both integer and decimal spinner values.
        return Float.parseFloat(this.spinner.getValue().toString());
    }
}
