/*
 * Holds replenishment settings for one supplier. By default the window is 30 days and the purchase
 * cycle 7 days, classification grouping and price comparison are on, the price margin is 5 and the
 * category factor is 1.20. Only the purchase cycle has a setter, so the other values keep these
 * defaults on objects made by either constructor.
 */
package modelo.compra.reposicion;

import java.io.Serializable;

/**
 * Configuracion operativa por proveedor para reposicion.
 */
public final class ConfiguracionProveedor implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idProveedor;
    private int ventanaDias = 30;
    private int cicloCompraDias = 7;
    private boolean considerarClasificacion = true;
    private boolean compararPrecios = true;
    private float margenAhorroPrecioPct = 5f;
    private float factorMargenCategoria = 1.20f;

    public ConfiguracionProveedor() {
    }

    /**
     * Sets only the supplier; every other setting stays at its default.
     */
    public ConfiguracionProveedor(int idProveedor) {
        this.idProveedor = idProveedor;
    }

    public int getIdProveedor() {
        return idProveedor;
    }

    public int getVentanaDias() {
        return ventanaDias;
    }

    public int getCicloCompraDias() {
        return cicloCompraDias;
    }

    public void setCicloCompraDias(int cicloCompraDias) {
        this.cicloCompraDias = cicloCompraDias;
    }

    public boolean isConsiderarClasificacion() {
        return considerarClasificacion;
    }

    public boolean isCompararPrecios() {
        return compararPrecios;
    }

    public float getMargenAhorroPrecioPct() {
        return margenAhorroPrecioPct;
    }

    public float getFactorMargenCategoria() {
        return factorMargenCategoria;
    }

    // ---- Names SuggestionCache uses for the members above ----
    public int getDiasVentana() { return getVentanaDias(); }
    /**
     * Alternate names that read the same fields: window days, cycle days, the price margin as
     * tolerance, the category factor as coverage factor, and classification as grouping.
     */
    public int getDiasCiclo() { return getCicloCompraDias(); }
    public float getToleranciaPrecioPct() { return getMargenAhorroPrecioPct(); }
    public float getFactorCoberturaCategoria() { return getFactorMargenCategoria(); }
    public boolean isAgruparPorCategoria() { return isConsiderarClasificacion(); }
}
