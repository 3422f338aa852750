/*
 * Holds one order line: SKU, name, quantity and price, set only through the four-argument
 * constructor because there are no setters; the empty constructor leaves every field at its
 * default.
 */
package modelo.ecommerce.pedido;

public final class RemoteOrderItem {
    private String sku;
    private String nombre;
    private int cantidad;
    private float precio;

    public RemoteOrderItem() {
    }

    public RemoteOrderItem(String sku, String nombre, int cantidad, float precio) {
        this.sku = sku;
        this.nombre = nombre;
        this.cantidad = cantidad;
        this.precio = precio;
    }

    public final String getSku() {
        return sku;
    }

    public final int getCantidad() {
        return cantidad;
    }

    public final float getPrecio() {
        return precio;
    }
}
