/*
 * Carries one product's purchase suggestion: stock levels, window sales and returns, consumption
 * and coverage figures, and the suggested quantity in pieces and in presentations. It also holds a
 * price comparison across suppliers, an estimated total and a reason. Construction copies identity
 * and stock from a Producto and sets defaults, and setters fill in the rest; several fields have
 * no getter here. The alias methods at the end each forward to one existing getter or setter, so
 * both names reach the same field. It is Serializable, and its Date field serializes with it.
 */
package modelo.compra.reposicion;

import java.io.Serializable;
import java.util.Date;

import modelo.producto.Producto;

/**
 * Sugerencia de compra por producto.
 */
public final class SugerenciaCompra implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Three outcomes for a suggestion; a new object starts at NO_ROJO until a caller sets another.
     */
    public enum EstadoSugerencia {
        SI_VERDE,
        POSIBLE_AMARILLO,
        NO_ROJO
    }

    private int idProducto;
    private String codigoBarras;
    private String descripcion;

    private EstadoSugerencia estado = EstadoSugerencia.NO_ROJO;

    /**
     * Copied from the Producto at construction and not refreshed afterwards.
     */
    private float existenciaActual;
    private float existenciaMinima;
    private float existenciaMaxima;

    private float ventasNetasVentana;
    private float devolucionesVentana;
    private float consumoDiarioVentas;

    private Date fechaUltimaCompra;
    private float cantidadUltimaCompra;
    private int diasDuracionLote;

    /**
     * consumoObservadoDiario is written through setConsumoDiarioCompra, and consumoEfectivoDiario
     * through setConsumoDiario. Both are kept apart from consumoDiarioVentas.
     */
    private float consumoObservadoDiario;
    private float consumoEfectivoDiario;
    private float diasCoberturaSku;
    /**
     * Coverage for the category has only its own getter and setter; the getDiasCobertura aliases
     * reach the SKU figure instead.
     */
    private float diasCoberturaCategoria;

    private float cantidadSugeridaPiezas;
    private float cantidadSugeridaPresentacion;
    private String presentacionCompra;
    private float cantidadPresentacionCompra;

    private float precioUnitarioNetoProveedor;
    private String mejorProveedorNombre;
    private float menorPrecioNeto;
    private float deltaPrecioPct;
    private boolean esMejorPrecio;

    private float importeTotalEstimado;
    private String motivo = "";

    /**
     * Presentation starts as PIEZA with 1 piece per presentation. esMejorPrecio starts true, so a
     * suggestion counts as best price unless a comparison sets it false.
     */
    public SugerenciaCompra() {
        this.presentacionCompra = "PIEZA";
        this.cantidadPresentacionCompra = 1;
        this.esMejorPrecio = true;
    }

    /**
     * Runs the defaults first, then copies id, barcode, description and current, minimum and
     * maximum stock. With a null product those stay at 0 or null.
     */
    public SugerenciaCompra(Producto producto) {
        this();
        if (producto != null) {
            this.idProducto = producto.getId();
            this.codigoBarras = producto.getCodigoBarras();
            this.descripcion = producto.getDescripcion();
            this.existenciaActual = producto.getExistencia();
            this.existenciaMinima = producto.getExistenciaMinima();
            this.existenciaMaxima = producto.getExistenciaMaxima();
        }
    }

    public EstadoSugerencia getEstado() {
        return estado;
    }

    public void setEstado(EstadoSugerencia estado) {
        this.estado = estado;
    }

    public float getExistenciaActual() {
        return existenciaActual;
    }

    public float getExistenciaMinima() {
        return existenciaMinima;
    }

    public void setVentasNetasVentana(float ventasNetasVentana) {
        this.ventasNetasVentana = ventasNetasVentana;
    }

    public void setDevolucionesVentana(float devolucionesVentana) {
        this.devolucionesVentana = devolucionesVentana;
    }

    public void setConsumoDiarioVentas(float consumoDiarioVentas) {
        this.consumoDiarioVentas = consumoDiarioVentas;
    }

    public void setFechaUltimaCompra(Date fechaUltimaCompra) {
        this.fechaUltimaCompra = fechaUltimaCompra;
    }

    public void setCantidadUltimaCompra(float cantidadUltimaCompra) {
        this.cantidadUltimaCompra = cantidadUltimaCompra;
    }

    public void setDiasDuracionLote(int diasDuracionLote) {
        this.diasDuracionLote = diasDuracionLote;
    }

    public void setConsumoObservadoDiario(float consumoObservadoDiario) {
        this.consumoObservadoDiario = consumoObservadoDiario;
    }

    public float getConsumoEfectivoDiario() {
        return consumoEfectivoDiario;
    }

    public void setConsumoEfectivoDiario(float consumoEfectivoDiario) {
        this.consumoEfectivoDiario = consumoEfectivoDiario;
    }

    public float getDiasCoberturaSku() {
        return diasCoberturaSku;
    }

    public void setDiasCoberturaSku(float diasCoberturaSku) {
        this.diasCoberturaSku = diasCoberturaSku;
    }

    public float getDiasCoberturaCategoria() {
        return diasCoberturaCategoria;
    }

    public void setDiasCoberturaCategoria(float diasCoberturaCategoria) {
        this.diasCoberturaCategoria = diasCoberturaCategoria;
    }

    public float getCantidadSugeridaPiezas() {
        return cantidadSugeridaPiezas;
    }

    public void setCantidadSugeridaPiezas(float cantidadSugeridaPiezas) {
        this.cantidadSugeridaPiezas = cantidadSugeridaPiezas;
    }

    public void setCantidadSugeridaPresentacion(float cantidadSugeridaPresentacion) {
        this.cantidadSugeridaPresentacion = cantidadSugeridaPresentacion;
    }

    public void setPresentacionCompra(String presentacionCompra) {
        this.presentacionCompra = presentacionCompra;
    }

    public float getCantidadPresentacionCompra() {
        return cantidadPresentacionCompra;
    }

    public void setCantidadPresentacionCompra(float cantidadPresentacionCompra) {
        this.cantidadPresentacionCompra = cantidadPresentacionCompra;
    }

    public void setPrecioUnitarioNetoProveedor(float precioUnitarioNetoProveedor) {
        this.precioUnitarioNetoProveedor = precioUnitarioNetoProveedor;
    }

    public String getMejorProveedorNombre() {
        return mejorProveedorNombre;
    }

    public void setMejorProveedorNombre(String mejorProveedorNombre) {
        this.mejorProveedorNombre = mejorProveedorNombre;
    }

    public void setMenorPrecioNeto(float menorPrecioNeto) {
        this.menorPrecioNeto = menorPrecioNeto;
    }

    public float getDeltaPrecioPct() {
        return deltaPrecioPct;
    }

    public void setDeltaPrecioPct(float deltaPrecioPct) {
        this.deltaPrecioPct = deltaPrecioPct;
    }

    public boolean isEsMejorPrecio() {
        return esMejorPrecio;
    }

    public void setEsMejorPrecio(boolean esMejorPrecio) {
        this.esMejorPrecio = esMejorPrecio;
    }

    public void setImporteTotalEstimado(float importeTotalEstimado) {
        this.importeTotalEstimado = importeTotalEstimado;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    // ---- Names SuggestionCache uses for the members above ----
    public float getExistencia() { return getExistenciaActual(); }
    /**
     * The short names store into the window fields, ventasNetasVentana and devolucionesVentana.
     */
    public void setVentasNetas(float v) { setVentasNetasVentana(v); }
    public void setDevoluciones(float v) { setDevolucionesVentana(v); }
    /**
     * setDiasDesdeUltimaCompra writes into diasDuracionLote, so both names set the same field.
     */
    public void setDiasDesdeUltimaCompra(int dias) { setDiasDuracionLote(dias); }
    public void setConsumoDiarioCompra(float v) { setConsumoObservadoDiario(v); }
    /**
     * getConsumoDiario and setConsumoDiario read and write consumoEfectivoDiario, not
     * consumoDiarioVentas.
     */
    public float getConsumoDiario() { return getConsumoEfectivoDiario(); }
    public void setConsumoDiario(float v) { setConsumoEfectivoDiario(v); }
    public float getDiasCobertura() { return getDiasCoberturaSku(); }
    public void setDiasCobertura(float v) { setDiasCoberturaSku(v); }
    /**
     * setPresentacion writes presentacionCompra, and the cantidadPresentacion pair reaches
     * cantidadPresentacionCompra.
     */
    public void setPresentacion(String v) { setPresentacionCompra(v); }
    public float getCantidadPresentacion() { return getCantidadPresentacionCompra(); }
    public void setCantidadPresentacion(float v) { setCantidadPresentacionCompra(v); }
    /**
     * setCostoPieza stores into precioUnitarioNetoProveedor.
     */
    public void setCostoPieza(float v) { setPrecioUnitarioNetoProveedor(v); }
    public String getMejorProveedor() { return getMejorProveedorNombre(); }
    public void setMejorProveedor(String v) { setMejorProveedorNombre(v); }
    public boolean isMejorPrecio() { return isEsMejorPrecio(); }
    public void setMejorPrecio(boolean v) { setEsMejorPrecio(v); }
    /**
     * getCantidadSugerida reads the piece count, while setPresentacionesSugeridas writes the
     * separate presentation count.
     */
    public float getCantidadSugerida() { return getCantidadSugeridaPiezas(); }
    public void setCantidadSugerida(float v) { setCantidadSugeridaPiezas(v); }
    public void setPresentacionesSugeridas(float v) { setCantidadSugeridaPresentacion(v); }
    /**
     * setCostoTotal stores into importeTotalEstimado, which has no getter here.
     */
    public void setCostoTotal(float v) { setImporteTotalEstimado(v); }
}
