/*
 * Holds the figures of one purchase summary as a plain mutable bean: float money totals, int
 * counts, two time strings and two lists of string-array rows, each written and mostly read
 * through final accessors. Nothing here computes or checks a value, and every field keeps whatever
 * its last setter stored, so the caller alone keeps related figures consistent. Fields not yet set
 * read as 0 for numbers or "-" for times, so a freshly built instance stands for an empty summary.
 * No call order is required.
 */
package modelo.compra;

import java.util.ArrayList;

/**
 * The accessors are final, so a subclass can add fields but cannot change how these values are
 * stored or returned.
 */
public class PurchaseSummary {
    
    // VARIABLES DE COMPRAS:

        private float totalCompras, totalPagado, totalPendiente, compraPromedio;
        private int numCompras;
        /**
         * "-" is returned until a caller sets a time, so a summary with no purchases still yields
         * printable text rather than null; passing null to a setter later would replace that
         * placeholder with null.
         */
        private String horaPrimeraCompra = "-", horaUltimaCompra = "-";

        private float entradasEfectivo, salidasEfectivo, pagosCredito;
        
        /**
         * Each total in these pairs is kept apart from its int count, and nothing checks that a
         * nonzero total comes with a nonzero count or the reverse.
         */
        private float totalCambiosFisicos;
        private int numCambiosFisicos;

        private float totalNotasCredito;
        private int numNotasCredito;

        /**
         * These four are independent fields with no code tying them to totalCompras, so whether
         * their sum matches it depends entirely on whoever fills them.
         */
        private float totalEfectivo, totalTarjeta, totalTransferencia, totalCredito;

        private float totalOnline, totalDescuentos;

        private float totalDesktop;
        private int numDesktop;
        
        private float totalApp;
        private int numApp;

        private int numCanceladas;
        private float totalCanceladas;
        
        /**
         * Unlike the two int counts declared first here, the pieces field is a float, so it can
         * hold fractional quantities while the other two cannot.
         */
        private int totalMarcasCompradas;
        private int totalClasificacionesCompradas;
        private float totalPiezasCompradas;

    // COLECCIONES PARA GRÁFICOS:

        private ArrayList<String[]> datosGraficaTemporal = new ArrayList<>();
        /**
         * Both chart lists start empty instead of null, so an instance that never receives chart
         * data still holds two valid, empty lists.
         */
        private ArrayList<String[]> datosGraficaFormasPago = new ArrayList<>();

    // GETTERS Y SETTERS:

        public final float getTotalCompras() {
            return totalCompras;
        }

        public final void setTotalCompras(float totalCompras) {
            this.totalCompras = totalCompras;
        }

        public final float getTotalPagado() {
            return totalPagado;
        }

        public final void setTotalPagado(float totalPagado) {
            this.totalPagado = totalPagado;
        }

        public final float getTotalPendiente() {
            return totalPendiente;
        }

        /**
         * totalPendiente is stored exactly as given and is not derived from totalCompras and
         * totalPagado, so changing either of those leaves it untouched.
         */
        public final void setTotalPendiente(float totalPendiente) {
            this.totalPendiente = totalPendiente;
        }
        
        public final float getCompraPromedio() {
            return compraPromedio;
        }

        /**
         * compraPromedio is stored as given and is not recalculated when totalCompras or
         * numCompras change, so a caller that updates either of those should set this value again.
         */
        public final void setCompraPromedio(float compraPromedio) {
            this.compraPromedio = compraPromedio;
        }
        
        public final int getNumCompras() {
            return numCompras;
        }

        public final void setNumCompras(int numCompras) {
            this.numCompras = numCompras;
        }

        public final String getHoraPrimeraCompra() {
            return horaPrimeraCompra;
        }

        /**
         * Accepts any string without a format check; the value replaces the "-" placeholder and is
         * returned unchanged by the getter.
         */
        public final void setHoraPrimeraCompra(String horaPrimeraCompra) {
            this.horaPrimeraCompra = horaPrimeraCompra;
        }

        public final String getHoraUltimaCompra() {
            return horaUltimaCompra;
        }

        public final void setHoraUltimaCompra(String horaUltimaCompra) {
            this.horaUltimaCompra = horaUltimaCompra;
        }

        public final void setEntradasEfectivo(float entradasEfectivo) {
            this.entradasEfectivo = entradasEfectivo;
        }

        public final float getSalidasEfectivo() {
            return salidasEfectivo;
        }

        public final void setSalidasEfectivo(float salidasEfectivo) {
            this.salidasEfectivo = salidasEfectivo;
        }

        public final float getPagosCredito() {
            return pagosCredito;
        }

        public final void setPagosCredito(float pagosCredito) {
            this.pagosCredito = pagosCredito;
        }

        public final float getTotalCambiosFisicos() {
            return totalCambiosFisicos;
        }

        public final void setTotalCambiosFisicos(float totalCambiosFisicos) {
            this.totalCambiosFisicos = totalCambiosFisicos;
        }
        
        public final int getNumCambiosFisicos() {
            return numCambiosFisicos;
        }

        public final void setNumCambiosFisicos(int numCambiosFisicos) {
            this.numCambiosFisicos = numCambiosFisicos;
        }

        public final float getTotalNotasCredito() {
            return totalNotasCredito;
        }

        public final void setTotalNotasCredito(float totalNotasCredito) {
            this.totalNotasCredito = totalNotasCredito;
        }
        
        public final int getNumNotasCredito() {
            return numNotasCredito;
        }

        public final void setNumNotasCredito(int numNotasCredito) {
            this.numNotasCredito = numNotasCredito;
        }

        public final float getTotalEfectivo() {
            return totalEfectivo;
        }

        public final void setTotalEfectivo(float totalEfectivo) {
            this.totalEfectivo = totalEfectivo;
        }

        public final float getTotalTarjeta() {
            return totalTarjeta;
        }

        public final void setTotalTarjeta(float totalTarjeta) {
            this.totalTarjeta = totalTarjeta;
        }

        public final float getTotalTransferencia() {
            return totalTransferencia;
        }

        public final void setTotalTransferencia(float totalTransferencia) {
            this.totalTransferencia = totalTransferencia;
        }

        public final float getTotalCredito() {
            return totalCredito;
        }

        public final void setTotalCredito(float totalCredito) {
            this.totalCredito = totalCredito;
        }

        public final float getTotalOnline() {
            return totalOnline;
        }

        public final void setTotalOnline(float totalOnline) {
            this.totalOnline = totalOnline;
        }
        
        public final float getTotalDescuentos() {
            return totalDescuentos;
        }

        public final float getTotalDesktop() {
            return totalDesktop;
        }

        public final void setTotalDesktop(float totalDesktop) {
            this.totalDesktop = totalDesktop;
        }
        
        public final int getNumDesktop() {
            return numDesktop;
        }

        public final void setNumDesktop(int numDesktop) {
            this.numDesktop = numDesktop;
        }

        public final float getTotalApp() {
            return totalApp;
        }

        public final void setTotalApp(float totalApp) {
            this.totalApp = totalApp;
        }
        
        public final int getNumApp() {
            return numApp;
        }

        public final void setNumApp(int numApp) {
            this.numApp = numApp;
        }

        public final int getNumCanceladas() {
            return numCanceladas;
        }

        public final void setNumCanceladas(int numCanceladas) {
            this.numCanceladas = numCanceladas;
        }

        public final float getTotalCanceladas() {
            return totalCanceladas;
        }

        public final void setTotalCanceladas(float totalCanceladas) {
            this.totalCanceladas = totalCanceladas;
        }

        public final int getTotalMarcasCompradas() {
            return totalMarcasCompradas;
        }

        public final void setTotalMarcasCompradas(int totalMarcasCompradas) {
            this.totalMarcasCompradas = totalMarcasCompradas;
        }

        public final int getTotalClasificacionesCompradas() {
            return totalClasificacionesCompradas;
        }

        public final void setTotalClasificacionesCompradas(int totalClasificacionesCompradas) {
            this.totalClasificacionesCompradas = totalClasificacionesCompradas;
        }

        public final float getTotalPiezasCompradas() {
            return totalPiezasCompradas;
        }

        public final void setTotalPiezasCompradas(float totalPiezasCompradas) {
            this.totalPiezasCompradas = totalPiezasCompradas;
        }
    
    // SETTERS DE COLECCIONES:

        public final void setDatosGraficaTemporal(ArrayList<String[]> datosGraficaTemporal) {
            // Stores the caller's list reference itself, not a copy, so later changes the caller
            // makes to that list show up here, and passing null replaces the empty default with
            // null.
            this.datosGraficaTemporal = datosGraficaTemporal;
        }

        public final void setDatosGraficaFormasPago(ArrayList<String[]> datosGraficaFormasPago) {
            // Shares the passed reference in the same way as the temporal list: rows added to that
            // list after this call become part of this summary's data.
            this.datosGraficaFormasPago = datosGraficaFormasPago;
        }
    
}
