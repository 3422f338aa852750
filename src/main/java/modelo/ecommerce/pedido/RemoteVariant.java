/*
 * Holds one variant of a remote product: its own id and SKU, the attribute option that marks it
 * out, price, stock, a base quantity, a stock flag and a local sale price id. Setters store the
 * value and return this for chaining, and the English getters forward to the Spanish ones.
 */
package modelo.ecommerce.pedido;

public final class RemoteVariant {
    private String idRemoto;
    private String skuVariante;
    private String opcionAtributo;
    private float precio;
    /**
     * Whole units, unlike RemoteProduct.existenciaBase, which is a double clamped at zero; this
     * setter does no clamping, so negative stock is stored as given.
     */
    private int existencia;
    /**
     * Starts at 1 rather than 0; the setter accepts any float, zero and negatives included.
     */
    private float cantidadBase = 1f;
    /**
     * Defaults to true, like RemoteProduct, but the two flags are separate fields that nothing
     * here keeps in step.
     */
    private boolean manejaStock = true;
    /**
     * Stays 0 until setIdPrecioVentaLocal is called; nothing here checks the id.
     */
    private int idPrecioVentaLocal;

    public final String getIdRemoto() {
        return idRemoto;
    }

    public final RemoteVariant setIdRemoto(String idRemoto) {
        this.idRemoto = idRemoto;
        return this;
    }

    public final String getSkuVariante() {
        return skuVariante;
    }

    public final RemoteVariant setSkuVariante(String skuVariante) {
        this.skuVariante = skuVariante;
        return this;
    }

    public final String getOpcionAtributo() {
        return opcionAtributo;
    }

    public final RemoteVariant setOpcionAtributo(String opcionAtributo) {
        this.opcionAtributo = opcionAtributo;
        return this;
    }

    public final float getPrecio() {
        return precio;
    }

    public final RemoteVariant setPrecio(float precio) {
        this.precio = precio;
        return this;
    }

    public final int getExistencia() {
        return existencia;
    }

    public final RemoteVariant setExistencia(int existencia) {
        this.existencia = existencia;
        return this;
    }

    public final float getCantidadBase() {
        return cantidadBase;
    }

    public final RemoteVariant setCantidadBase(float cantidadBase) {
        this.cantidadBase = cantidadBase;
        return this;
    }

    public final boolean isManejaStock() {
        return manejaStock;
    }

    public final RemoteVariant setManejaStock(boolean manejaStock) {
        this.manejaStock = manejaStock;
        return this;
    }

    public final int getIdPrecioVentaLocal() {
        return idPrecioVentaLocal;
    }

    public final RemoteVariant setIdPrecioVentaLocal(int idPrecioVentaLocal) {
        this.idPrecioVentaLocal = idPrecioVentaLocal;
        return this;
    }

    // ---- English names the store clients use for the members above ----
    public final String getSku() { return getSkuVariante(); }
    public final String getOption() { return getOpcionAtributo(); }
    public final float getPrice() { return getPrecio(); }
    public final int getStock() { return getExistencia(); }
    public final boolean isManageStock() { return isManejaStock(); }
    /**
     * The only English setter in this class; it writes idRemoto exactly as setIdRemoto does.
     */
    public final RemoteVariant setRemoteId(String id) { return setIdRemoto(id); }
}
