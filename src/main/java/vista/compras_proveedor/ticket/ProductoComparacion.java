/*
 * Holds a ticket line together with its product and three purchase prices (current, previous and
 * base), plus fixed editable and visible flags and a label. activo is the only field that can
 * change after construction, and it starts as true. The two isPrecio methods compare the line's
 * price with the current purchase price using a 0.005 tolerance, so at most one of them is true.
 * Both return false when either the line or the current price is null.
 */
package vista.compras_proveedor.ticket;

import modelo.notacredito.TicketDetail;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

/**
 * Compara el precio de una línea de ticket con el precio actual del producto.
 */
public final class ProductoComparacion {

    private final TicketDetail linea;
    private final Producto producto;
    private final PrecioCompra precioActual;
    private final PrecioCompra precioAnterior;
    private final PrecioCompra precioBase;
    private final boolean editable;
    private final boolean visible;
    private final String etiqueta;
    /**
     * The only mutable state, toggled through setActivo.
     */
    private boolean activo = true;

    /**
     * Delegates to the private constructor with activo set to true.
     */
    public ProductoComparacion(
            TicketDetail linea, Producto producto, PrecioCompra precioActual,
            PrecioCompra precioAnterior, PrecioCompra precioBase, boolean editable,
            boolean visible, String etiqueta) {

        this(linea, producto, precioActual, precioAnterior, precioBase,
                editable, visible, etiqueta, true);
    }

    private ProductoComparacion(
            TicketDetail linea, Producto producto, PrecioCompra precioActual,
            PrecioCompra precioAnterior, PrecioCompra precioBase, boolean editable,
            boolean visible, String etiqueta, boolean activo) {

        this.linea = linea;
        this.producto = producto;
        this.precioActual = precioActual;
        this.precioAnterior = precioAnterior;
        this.precioBase = precioBase;
        this.editable = editable;
        this.visible = visible;
        this.etiqueta = etiqueta;
        this.activo = true;
    }

    public boolean getActivo() {
        return this.activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public TicketDetail getLinea() {
        return this.linea;
    }

    public Producto getProducto() {
        return this.producto;
    }

    public PrecioCompra getPrecioActual() {
        return this.precioActual;
    }

    public PrecioCompra getPrecioAnterior() {
        return this.precioAnterior;
    }

    public PrecioCompra getPrecioBase() {
        return this.precioBase;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getEtiqueta() {
        return this.etiqueta;
    }

    /**
     * True only when the ticket price exceeds the current price by more than 0.005. For example, a
     * line at 10.00 against a current price of 9.99 gives a difference of 0.01, so the result is
     * true. A line at 10.003 against 10.00 differs by 0.003, so the result is false.
     */
    public boolean isPrecioAumentado() {
        if (this.linea == null || this.precioActual == null) {
            return false;
        }

        return this.linea.getPrecio() - this.precioActual.getPrecio() > 0.005f;
    }

    /**
     * The mirror of isPrecioAumentado: true only when the current price is more than 0.005 above
     * the ticket price. Differences within the tolerance make both methods false.
     */
    public boolean isPrecioDisminuido() {
        if (this.linea == null || this.precioActual == null) {
            return false;
        }

        return this.precioActual.getPrecio() - this.linea.getPrecio() > 0.005f;
    }
}
