/*
 * Holds a customer name taken from a remote store order; the name is the only value that can be
 * read, through either a Spanish or an English getter.
 */
package modelo.ecommerce.pedido;

public final class RemoteCustomer {

    private String idRemoto;
    private String nombre;
    private String idPadreRemoto;

    public RemoteCustomer() {
    }

    // The remote id argument is not stored
    public RemoteCustomer(String idRemoto, String nombre) {
        this.idRemoto = null;
        this.nombre = nombre;
    }

    public final String getNombre() {
        return nombre;
    }

    public final String getName() { return getNombre(); }
}
