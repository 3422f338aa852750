/*
 * Pairs the first page of a history report with an optional summary table fetched with the same
 * filter.
 */
package modelo.reportes;

import java.util.List;

public record HistorialReporte(PaginaReporte pagina, ReporteTabla resumen) {
    public List<List<String>> filas() {
        // Any missing level gives an empty list instead of a NullPointerException.
        return pagina == null || pagina.datos() == null || pagina.datos().filas() == null ? List.of() : pagina.datos().filas();
    }

    public static HistorialReporte primera(ReportRepository repository, ReportesSql.ReporteTipo tipo,
                                           FiltroReporte filtro) {
        // First page request: antesDeId 0 and a size of 100.
        PaginaReporte pagina = repository.fetchPage(tipo, filtro, 0, 100);
        ReportesSql.ReporteTipo tipoResumen = switch (tipo) {
            case MOVIMIENTOS -> ReportesSql.ReporteTipo.RESUMEN_MOVIMIENTOS;
            case TRASPASOS -> ReportesSql.ReporteTipo.RESUMEN_TRASPASOS;
            case SESIONES -> ReportesSql.ReporteTipo.RESUMEN_SESIONES;
            // Only movements, transfers and sessions have a summary; other types get an empty
            // table without a second query.
            default -> null;
        };
        return new HistorialReporte(pagina, tipoResumen == null
                ? new ReporteTabla(List.of(), List.of()) : repository.fetchTable(tipoResumen, filtro, 0));
    }
}
