/*
 * Collects one order read from a remote store as a mutable record whose setters store a value and
 * return this same instance, so an order can be built in one chained expression. Text fields start
 * as empty strings and the status starts as DESCONOCIDO, so a field that is never set reads back
 * as empty rather than null; passing null to a setter does store null. Line items build up in a
 * list owned by the order. The English-named methods forward to the Spanish ones, so either name
 * changes the same field.
 */
package modelo.ecommerce.pedido;

import java.util.ArrayList;
import java.util.List;

public final class RemoteOrder {
    private String idRemoto;
    /**
     * Set on its own, apart from the lines: nothing here adds up lineas into total, so the caller
     * must supply it.
     */
    private float total;
    private float costoEnvio;
    /**
     * Stays DESCONOCIDO until setEstado or setStatus is called; a null argument replaces it with
     * null.
     */
    private RemoteOrderStatus estado = RemoteOrderStatus.DESCONOCIDO;
    /**
     * Free-form status text, set through setEstadoRemoto or setStatusText and kept apart from the
     * enum in estado; nothing here keeps the two in step.
     */
    private String estadoRemoto = "";
    private String recibe = "";
    private String telefono = "";
    private String comentario = "";
    /**
     * Coordinates are kept as text and not parsed, so whatever format the caller passes is stored
     * unchanged.
     */
    private String latitud = "";
    private String longitud = "";
    private String direccion = "";
    /**
     * Created once per order and never replaced; addLinea appends in call order and keeps
     * duplicates.
     */
    private final List<RemoteOrderItem> lineas = new ArrayList<>();

    public final String getIdRemoto() {
        return idRemoto;
    }

    public final RemoteOrder setIdRemoto(String idRemoto) {
        this.idRemoto = idRemoto;
        return this;
    }

    public final float getTotal() {
        return total;
    }

    public final RemoteOrder setTotal(float total) {
        this.total = total;
        return this;
    }

    public final float getCostoEnvio() {
        return costoEnvio;
    }

    public final RemoteOrder setCostoEnvio(float costoEnvio) {
        this.costoEnvio = costoEnvio;
        return this;
    }

    public final RemoteOrder setEstado(RemoteOrderStatus estado) {
        this.estado = estado;
        return this;
    }

    public final String getEstadoRemoto() {
        return estadoRemoto;
    }

    public final RemoteOrder setEstadoRemoto(String estadoRemoto) {
        this.estadoRemoto = estadoRemoto;
        return this;
    }

    public final String getRecibe() {
        return recibe;
    }

    public final RemoteOrder setRecibe(String recibe) {
        this.recibe = recibe;
        return this;
    }

    public final String getTelefono() {
        return telefono;
    }

    public final RemoteOrder setTelefono(String telefono) {
        this.telefono = telefono;
        return this;
    }

    public final String getComentario() {
        return comentario;
    }

    public final RemoteOrder setComentario(String comentario) {
        this.comentario = comentario;
        return this;
    }

    public final String getLatitud() {
        return latitud;
    }

    public final RemoteOrder setLatitud(String latitud) {
        this.latitud = latitud;
        return this;
    }

    public final String getLongitud() {
        return longitud;
    }

    public final RemoteOrder setLongitud(String longitud) {
        this.longitud = longitud;
        return this;
    }

    public final String getDireccion() {
        return direccion;
    }

    public final RemoteOrder setDireccion(String direccion) {
        this.direccion = direccion;
        return this;
    }

    /**
     * Returns the order's own list, not a copy, so adding or removing through the result changes
     * this order.
     */
    public final List<RemoteOrderItem> getLineas() {
        return lineas;
    }

    /**
     * Appends without any check for null or duplicates, then returns this for chaining.
     */
    public final RemoteOrder addLinea(RemoteOrderItem item) {
        lineas.add(item);
        return this;
    }

    // ---- English names the store clients use for the members above ----
    public final RemoteOrder setId(String id) { return setIdRemoto(id); }
    /**
     * Each alias returns what its Spanish setter returns, which is this same order, so one chain
     * can mix English and Spanish names.
     */
    public final RemoteOrder setShippingTotal(float costo) { return setCostoEnvio(costo); }
    public final RemoteOrder setStatus(RemoteOrderStatus estado) { return setEstado(estado); }
    public final RemoteOrder setStatusText(String estado) { return setEstadoRemoto(estado); }
    public final RemoteOrder setCustomerName(String recibe) { return setRecibe(recibe); }
    public final RemoteOrder setPhone(String telefono) { return setTelefono(telefono); }
    public final RemoteOrder setCustomerNote(String comentario) { return setComentario(comentario); }
    public final RemoteOrder setAddress(String direccion) { return setDireccion(direccion); }
    public final RemoteOrder setLatitude(String latitud) { return setLatitud(latitud); }
    public final RemoteOrder setLongitude(String longitud) { return setLongitud(longitud); }
    public final RemoteOrder addItem(RemoteOrderItem item) { return addLinea(item); }
}
