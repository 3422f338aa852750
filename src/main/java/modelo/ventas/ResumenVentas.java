/*
 * Holds the figures of a sales summary as plain fields with getters and setters and no logic of
 * its own. It covers totals and counts of sales, cash movements, payment methods, desktop and app
 * channels, cancellations, online sales, discounts, returns, items sold and rows for two charts.
 * Every value is set from outside; numbers start at zero, the first and last sale hours at "-",
 * and both chart lists empty.
 */
package modelo.ventas;

import java.util.ArrayList;

public class ResumenVentas {

    private float totalVentas;
    private float gananciaTotal;
    private float totalNeto;
    private float totalPendiente;
    private float ticketPromedio;
    private int numVentas;
    /**
     * Stays "-" until a setter runs, so a summary with no sale times reports that text instead of
     * null.
     */
    private String horaPrimeraVenta = "-";
    private String horaUltimaVenta = "-";

    private float entradasEfectivo;
    private float salidasEfectivo;
    private float pagosCredito;
    private float totalEfectivo;

    private float totalTarjeta;
    private float totalTransferencia;
    private float totalCredito;

    private float totalDesktop;
    private int numDesktop;
    private float totalApp;
    private int numApp;

    private int numCanceladas;
    private float totalCanceladas;
    private float totalOnline;

    private float totalDescuentos;
    /**
     * Integer counter, unlike the float amount totalDescuentos above; starts at 0.
     */
    private int lineasDescuentoSinPrecioHistorico;

    public int getLineasDescuentoSinPrecioHistorico() { return lineasDescuentoSinPrecioHistorico; }
    public void setLineasDescuentoSinPrecioHistorico(int v) { lineasDescuentoSinPrecioHistorico = v; }
    private float totalDevoluciones;
    private int numDevoluciones;

    private int totalMarcasVendidas;
    private int totalClasificacionesVendidas;
    private float totalPiezasVendidas;

    /**
     * Each chart row is a String array whose columns are fixed by whoever fills the list, not by
     * this class.
     */
    private ArrayList<String[]> datosGraficaTemporal = new ArrayList<>();
    /**
     * Starts empty and is replaced wholesale by setDatosGraficaFormasPago.
     */
    private ArrayList<String[]> datosGraficaFormasPago = new ArrayList<>();

    public float getTotalVentas() { return totalVentas; }
    public void setTotalVentas(float v) { totalVentas = v; }

    public float getGananciaTotal() { return gananciaTotal; }
    public void setGananciaTotal(float v) { gananciaTotal = v; }

    public float getTotalNeto() { return totalNeto; }
    /**
     * Stored as given; nothing here derives it from totalVentas, totalDescuentos or
     * totalDevoluciones.
     */
    public void setTotalNeto(float v) { totalNeto = v; }

    public float getTotalPendiente() { return totalPendiente; }
    public void setTotalPendiente(float v) { totalPendiente = v; }

    public float getTicketPromedio() { return ticketPromedio; }
    /**
     * Stored, not computed from totalVentas and numVentas, so the caller must keep the three
     * consistent.
     */
    public void setTicketPromedio(float v) { ticketPromedio = v; }

    public int getNumVentas() { return numVentas; }
    public void setNumVentas(int v) { numVentas = v; }

    public String getHoraPrimeraVenta() { return horaPrimeraVenta; }
    public void setHoraPrimeraVenta(String v) { horaPrimeraVenta = v; }

    public String getHoraUltimaVenta() { return horaUltimaVenta; }
    public void setHoraUltimaVenta(String v) { horaUltimaVenta = v; }

    public float getEntradasEfectivo() { return entradasEfectivo; }
    public void setEntradasEfectivo(float v) { entradasEfectivo = v; }

    public float getSalidasEfectivo() { return salidasEfectivo; }
    public void setSalidasEfectivo(float v) { salidasEfectivo = v; }

    public float getPagosCredito() { return pagosCredito; }
    public void setPagosCredito(float v) { pagosCredito = v; }

    /**
     * Set on its own; entradasEfectivo, salidasEfectivo and pagosCredito are not combined into it
     * here.
     */
    public float getTotalEfectivo() { return totalEfectivo; }
    public void setTotalEfectivo(float v) { totalEfectivo = v; }

    public float getTotalTarjeta() { return totalTarjeta; }
    public void setTotalTarjeta(float v) { totalTarjeta = v; }

    public float getTotalTransferencia() { return totalTransferencia; }
    public void setTotalTransferencia(float v) { totalTransferencia = v; }

    public float getTotalCredito() { return totalCredito; }
    public void setTotalCredito(float v) { totalCredito = v; }

    public float getTotalDesktop() { return totalDesktop; }
    public void setTotalDesktop(float v) { totalDesktop = v; }

    public int getNumDesktop() { return numDesktop; }
    public void setNumDesktop(int v) { numDesktop = v; }

    public float getTotalApp() { return totalApp; }
    public void setTotalApp(float v) { totalApp = v; }

    public int getNumApp() { return numApp; }
    public void setNumApp(int v) { numApp = v; }

    public int getNumCanceladas() { return numCanceladas; }
    public void setNumCanceladas(int v) { numCanceladas = v; }

    public float getTotalCanceladas() { return totalCanceladas; }
    public void setTotalCanceladas(float v) { totalCanceladas = v; }

    public float getTotalOnline() { return totalOnline; }
    public void setTotalOnline(float v) { totalOnline = v; }

    public float getTotalDescuentos() { return totalDescuentos; }
    public void setTotalDescuentos(float v) { totalDescuentos = v; }

    public float getTotalDevoluciones() { return totalDevoluciones; }
    public void setTotalDevoluciones(float v) { totalDevoluciones = v; }

    public int getNumDevoluciones() { return numDevoluciones; }
    public void setNumDevoluciones(int v) { numDevoluciones = v; }

    public int getTotalMarcasVendidas() { return totalMarcasVendidas; }
    public void setTotalMarcasVendidas(int v) { totalMarcasVendidas = v; }

    public int getTotalClasificacionesVendidas() { return totalClasificacionesVendidas; }
    public void setTotalClasificacionesVendidas(int v) { totalClasificacionesVendidas = v; }

    public float getTotalPiezasVendidas() { return totalPiezasVendidas; }
    public void setTotalPiezasVendidas(float v) { totalPiezasVendidas = v; }

    /**
     * Returns the list itself, so rows a caller adds change this summary's data.
     */
    public ArrayList<String[]> getDatosGraficaTemporal() { return datosGraficaTemporal; }
    /**
     * Keeps the given list reference as is, without copying it.
     */
    public void setDatosGraficaTemporal(ArrayList<String[]> v) { datosGraficaTemporal = v; }

    public void setDatosGraficaFormasPago(ArrayList<String[]> v) { datosGraficaFormasPago = v; }
}
