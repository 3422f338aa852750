/*
 * Validates and normalises a product analysis request, and derives the period length and the
 * earlier start needed to compare against the previous period.
 */
package modelo.reportes;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

public record AnalisisProductoSolicitud(List<Integer> productos, String inicio, String fin, boolean comparar) {

    public AnalisisProductoSolicitud {
        if (productos == null || productos.isEmpty() || productos.size() > 5000 || productos.stream().anyMatch(id -> id == null || id <= 0)) {
            throw new IllegalArgumentException("Seleccione entre 1 y 5000 productos válidos.");
        }
        // Duplicates are dropped keeping first-seen order; the resulting list is unmodifiable.
        productos = productos.stream().distinct().toList();
        if (inicio == null || fin == null) throw new IllegalArgumentException("Seleccione ambas fechas.");
        // LocalDate.parse throws on anything but the ISO yyyy-MM-dd form.
        LocalDate i = LocalDate.parse(inicio), f = LocalDate.parse(fin);
        if (f.isBefore(i) || ChronoUnit.DAYS.between(i, f) > 3652L) {
            throw new IllegalArgumentException("Seleccione un periodo válido de hasta 10 años.");
        }
    }

    public LocalDate desde() { return LocalDate.parse(inicio); }
    public LocalDate hasta() { return LocalDate.parse(fin); }
    /**
     * Inclusive count: equal start and end give 1.
     */
    public long dias() { return ChronoUnit.DAYS.between(desde(), hasta()) + 1L; }
    /**
     * Comparison moves the start back by one period length, so a 7-day period fetches 14 days of
     * sales.
     */
    public LocalDate inicioConsultaVentas() { return comparar ? desde().minusDays(dias()) : desde(); }
}
