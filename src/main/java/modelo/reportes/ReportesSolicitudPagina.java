/*
 * Rejects a negative antesDeId, or a limite outside 1 to 500, with IllegalArgumentException.
 */
package modelo.reportes;

/** Página de detalle de reportes. */
public record ReportesSolicitudPagina(ReportesSolicitud reporte, int antesDeId, int limite) {
    public ReportesSolicitudPagina { if (antesDeId < 0 || limite <= 0 || limite > 500) throw new IllegalArgumentException("Página inválida"); }
}
