/*
 * Gathers a whole report into one table by asking the repository for pages of up to 500 rows and
 * appending each page's rows until a page says no more remain.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.List;

public final class ReportExporter {

    private final ReportRepository repository;

    public ReportExporter(ReportRepository repository) {
        this.repository = repository;
    }

    public ReporteTabla exportAll(ReportesSql.ReporteTipo reporte, FiltroReporte filtro) {
        // The first page fixes the columns, and a later page with different columns aborts the
        // export so rows of different shapes are never mixed.
        List<String> columnas = null;
        List<List<String>> filas = new ArrayList<>();
        // Cursor 0 asks for the first page and is exempt from the decreasing check: next ids 900,
        // then 400, are accepted, and a repeated 400 is rejected.
        int cursor = 0;
        while (true) {
            PaginaReporte pagina = repository.fetchPage(reporte, filtro, cursor, 500);
            if (columnas == null) {
                columnas = pagina.datos().columnas();
            } else if (!columnas.equals(pagina.datos().columnas())) {
                throw new IllegalStateException("Columnas de exportación cambiaron");
            }
            filas.addAll(pagina.datos().filas());
            if (!pagina.hayMas()) {
                return new ReporteTabla(columnas, filas);
            }
            // The next cursor must be positive and strictly below the current one, or the export would never end.
            if (pagina.siguienteId() <= 0 || (cursor != 0 && pagina.siguienteId() >= cursor)) {
                throw new IllegalStateException("Cursor de exportación inválido");
            }
            cursor = pagina.siguienteId();
        }
    }
}
