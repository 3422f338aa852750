/*
 * Wraps another ReportRepository and memoises its tables and pages by every request argument. Keys
 * are records, so matching relies on the record equality of FiltroReporte and RangoReporte.
 */
package modelo.reportes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Guarda en memoria los resultados por sección, filtro completo y parámetros,
 * para no repetir consultas idénticas.
 */
public final class ReportesCargaService implements ReportRepository {
    private final ReportRepository repository;
    /**
     * Entries are never removed, so a repeated request returns what the first fetch returned.
     */
    private final Map<Clave, ReporteTabla> results = new HashMap<>();
    private final Map<ClavePagina, PaginaReporte> paginas = new HashMap<>();

    public ReportesCargaService(ReportRepository repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    @Override
    public synchronized ReporteTabla fetchTable(ReportesSql.ReporteTipo seccion, FiltroReporte filtro, int registroId) {
        return results.computeIfAbsent(new Clave(seccion, filtro, registroId),
                clave -> repository.fetchTable(seccion, filtro, registroId));
    }

    @Override
    public synchronized PaginaReporte fetchPage(ReportesSql.ReporteTipo seccion, FiltroReporte filtro,
                                                int antesDeId, int tamaño) {
        return paginas.computeIfAbsent(new ClavePagina(seccion, filtro, antesDeId, tamaño),
                clave -> repository.fetchPage(seccion, filtro, antesDeId, tamaño));
    }

    /**
     * The third component holds the registroId argument.
     */
    private record Clave(ReportesSql.ReporteTipo seccion, FiltroReporte filtro, int productoId) {}
    private record ClavePagina(ReportesSql.ReporteTipo seccion, FiltroReporte filtro, int antesDeId, int limite) {}
}
