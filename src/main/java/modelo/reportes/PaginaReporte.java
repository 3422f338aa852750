/*
 * One page of report rows, with a continuation id and a more-rows flag.
 */
package modelo.reportes;

public record PaginaReporte(ReporteTabla datos, int siguienteId, boolean hayMas) {}
