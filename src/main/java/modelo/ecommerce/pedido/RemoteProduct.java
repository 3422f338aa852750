/*
 * Describes a product as exchanged with a remote store: identity, text, image and category data,
 * publication state, stock settings and a list of variants. Like the order class it is a chainable
 * mutable record whose setters return this, and it has English-named methods that forward to the
 * Spanish ones for store clients. A product is either SIMPLE or VARIABLE, read through isVariable.
 * Variants are kept in the order they were added, and getPrimeraVariante hands back the first of
 * them, or null when there are none.
 */
package modelo.ecommerce.pedido;

import java.util.ArrayList;
import java.util.List;

public final class RemoteProduct {

    /**
     * isVariable is true only for VARIABLE; tipo starts as SIMPLE, and setTipo stores null as
     * given.
     */
    public enum ProductType {
        SIMPLE,
        VARIABLE
    }

    private String idRemoto;
    private String sku;
    private String nombre;
    private String descripcion = "";
    private String urlImagen = "";
    private String urlPublica = "";
    private String rutaImagenLocal = "";
    private String categoriaNombre = "";
    private String idCategoriaRemoto = "";
    /**
     * Starts as "publish"; setEstadoPublicacion stores any string, null included, without checking
     * it.
     */
    private String estadoPublicacion = "publish";
    private ProductType tipo = ProductType.SIMPLE;
    /**
     * No setter exists, so every product reports this same attribute name through
     * getNombreAtributo and getAttributeName.
     */
    private String nombreAtributo = "Presentación";
    /**
     * Never negative once written through setExistenciaBase, which clamps values below zero to 0.
     */
    private double existenciaBase;
    private boolean manejaStock = true;
    /**
     * Final list in addVariante order; null entries are accepted.
     */
    private final List<RemoteVariant> variantes = new ArrayList<>();

    public final RemoteProduct setIdRemoto(String idRemoto) {
        this.idRemoto = idRemoto;
        return this;
    }

    public final String getSku() {
        return sku;
    }

    public final RemoteProduct setSku(String sku) {
        this.sku = sku;
        return this;
    }

    public final String getNombre() {
        return nombre;
    }

    public final RemoteProduct setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }

    public final String getDescripcion() {
        return descripcion;
    }

    public final RemoteProduct setDescripcion(String descripcion) {
        this.descripcion = descripcion;
        return this;
    }

    public final String getUrlImagen() {
        return urlImagen;
    }

    public final RemoteProduct setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
        return this;
    }

    public final String getUrlPublica() {
        return urlPublica;
    }

    public final RemoteProduct setUrlPublica(String urlPublica) {
        // Null becomes an empty string here, unlike the other text setters, so getUrlPublica and
        // getUrl never return null.
        this.urlPublica = urlPublica == null ? "" : urlPublica;
        return this;
    }

    public final String getRutaImagenLocal() {
        return rutaImagenLocal;
    }

    public final RemoteProduct setRutaImagenLocal(String rutaImagenLocal) {
        this.rutaImagenLocal = rutaImagenLocal;
        return this;
    }

    public final String getCategoriaNombre() {
        return categoriaNombre;
    }

    public final RemoteProduct setCategoriaNombre(String categoriaNombre) {
        this.categoriaNombre = categoriaNombre;
        return this;
    }

    public final String getIdCategoriaRemoto() {
        return idCategoriaRemoto;
    }

    public final RemoteProduct setIdCategoriaRemoto(String idCategoriaRemoto) {
        this.idCategoriaRemoto = idCategoriaRemoto;
        return this;
    }

    public final String getEstadoPublicacion() {
        return estadoPublicacion;
    }

    public final RemoteProduct setEstadoPublicacion(String estado) {
        this.estadoPublicacion = estado;
        return this;
    }

    public final RemoteProduct setTipo(ProductType tipo) {
        this.tipo = tipo;
        return this;
    }

    public final boolean isVariable() {
        return tipo == ProductType.VARIABLE;
    }

    public final String getNombreAtributo() {
        return nombreAtributo;
    }

    public final double getExistenciaBase() {
        return existenciaBase;
    }

    public final RemoteProduct setExistenciaBase(double existenciaBase) {
        // Math.max clamps negative stock: -3.5 becomes 0.0 and 2.0 stays 2.0; NaN passes through
        // as NaN, because Math.max returns NaN when either argument is NaN.
        this.existenciaBase = Math.max(0d, existenciaBase);
        return this;
    }

    public final boolean isManejaStock() {
        return manejaStock;
    }

    public final RemoteProduct setManejaStock(boolean manejaStock) {
        this.manejaStock = manejaStock;
        return this;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this product.
     */
    public final List<RemoteVariant> getVariantes() {
        return variantes;
    }

    public final RemoteProduct addVariante(RemoteVariant variante) {
        this.variantes.add(variante);
        return this;
    }

    /**
     * Uses the first variant by insertion order and returns null for an empty list, rather than
     * letting get(0) throw IndexOutOfBoundsException.
     */
    public final RemoteVariant getPrimeraVariante() {
        if (variantes.isEmpty()) {
            return null;
        }
        return variantes.get(0);
    }

    // ---- English names the store clients use for the members above ----
    public final String getName() { return getNombre(); }
    /**
     * Each alias here calls its Spanish counterpart, so both names always read or write the same
     * field.
     */
    public final String getImageUrl() { return getUrlImagen(); }
    public final String getImagePath() { return getRutaImagenLocal(); }
    public final String getUrl() { return getUrlPublica(); }
    public final String getCategoryName() { return getCategoriaNombre(); }
    public final String getCategoryId() { return getIdCategoriaRemoto(); }
    public final RemoteProduct setCategoryId(String id) { return setIdCategoriaRemoto(id); }
    public final String getStatus() { return getEstadoPublicacion(); }
    public final String getAttributeName() { return getNombreAtributo(); }
    public final List<RemoteVariant> getVariants() { return getVariantes(); }
    public final RemoteVariant getMainVariant() { return getPrimeraVariante(); }
}
