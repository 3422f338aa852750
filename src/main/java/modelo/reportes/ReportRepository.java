/*
 * Describes a source of report data; only fetchTable has to be implemented, so a lambda can act as
 * a repository, while the catalog and paging operations throw UnsupportedOperationException unless
 * an implementation overrides them.
 */
package modelo.reportes;

import java.util.Set;

@FunctionalInterface
public interface ReportRepository {

    ReporteTabla fetchTable(ReportesSql.ReporteTipo reporte, FiltroReporte filtro, int ventaId);

    default Set<String> fetchCatalog() {
        throw new UnsupportedOperationException("Catálogo no disponible");
    }

    default PaginaReporte fetchPage(ReportesSql.ReporteTipo reporte,
                                    FiltroReporte filtro,
                                    int cursor,
                                    int limite) {
        throw new UnsupportedOperationException("Este repositorio no admite páginas");
    }

    /**
     * Alias that simply delegates to fetchTable.
     */
    default ReporteTabla consultaReporte(ReportesSql.ReporteTipo reporte, FiltroReporte filtro, int ventaId) { return fetchTable(reporte, filtro, ventaId); }
}
