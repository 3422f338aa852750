/*
 * Flat form of a FiltroReporte, with dates as ISO strings and enums as their names. desde flattens
 * a filter, and filtro rebuilds one. fin holds the inclusive last day: desde subtracts one day
 * from the range's exclusive end.
 */
package modelo.reportes;

/** Filtros enviados al backend de reportes. */
public record ReportesSolicitud(
        String seccion,
    String inicio,
    String fin,
    int entidadId,
    String estado,
    String origen,
    int cajaId,
    int productoId) {
    
    /**
     * Enum valueOf throws IllegalArgumentException for an unknown section name.
     */
    public ReportesSql.ReporteTipo section() {
        return ReportesSql.ReporteTipo.valueOf(seccion);
    }

    public FiltroReporte filtro() {
        return new FiltroReporte(RangoReporte.desde(fecha(inicio), fecha(fin)),
                entidadId, estado, origen == null ? FiltroReporte.OrigenFiltro.TODOS
                : FiltroReporte.OrigenFiltro.valueOf(origen), cajaId);
    }

    /**
     * Null or blank gives null; other values must be ISO yyyy-MM-dd, or parse throws
     * DateTimeParseException.
     */
    private static java.time.LocalDate fecha(String valor) {
        return valor == null || valor.isBlank() ? null : java.time.LocalDate.parse(valor);
    }

    public static ReportesSolicitud desde(ReportesSql.ReporteTipo tipo, FiltroReporte filtro, int productoId) {
        RangoReporte rango = filtro.rango();
        return new ReportesSolicitud(tipo.name(),
            rango.inicio() == null ? null : rango.inicio().toString(),
            rango.finExclusivo() == null ? null : rango.finExclusivo().minusDays(1L).toString(),
                filtro.entidadId(), filtro.estado(), filtro.origen().name(), filtro.cajaId(),
                productoId);
    }
}
