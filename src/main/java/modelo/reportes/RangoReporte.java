/*
 * Half-open date range, start inclusive and end exclusive, where both bounds null means no date
 * limit. The factories turn inclusive picker dates into that form; Date inputs are first reduced
 * to a calendar date in a zone, and validar returns an error message or null for the same inputs.
 */
package modelo.reportes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public record RangoReporte(LocalDate inicio, LocalDate finExclusivo) {

    public RangoReporte {
        if ((inicio == null) != (finExclusivo == null)) {
            throw new IllegalArgumentException("Se requieren ambos límites o ninguno");
        }
        // An end equal to the start would be an empty range, so at least one day is required.
        if (inicio != null && !finExclusivo.isAfter(inicio)) {
            throw new IllegalArgumentException("Rango de fechas invertido o vacío");
        }
    }

    public static RangoReporte desde(LocalDate desde, LocalDate hasta) {
        if (desde == null && hasta != null) throw new IllegalArgumentException("Fecha final sin inicio");
        if (desde == null) return new RangoReporte(null, null);
        // A missing end means a single day; the inclusive end is then shifted one day, so three
        // picked days give an exclusive end on the fourth.
        LocalDate fin = hasta == null ? desde : hasta;
        return new RangoReporte(desde, fin.plusDays(1));
    }

    public static RangoReporte desde(Date desde, Date hasta, ZoneId zona) {
        return desde(civil(desde, zona), civil(hasta, zona));
    }

    private static LocalDate civil(Date fecha, ZoneId zona) {
        if (fecha == null) return null;
        // java.sql.Date already holds a calendar date, so it is converted directly without the
        // zone.
        if (fecha instanceof java.sql.Date sql) return sql.toLocalDate();
        // Other dates are instants, so the day depends on the zone: the same moment can fall on
        // different days in different zones.
        return Instant.ofEpochMilli(fecha.getTime()).atZone(zona).toLocalDate();
    }

    private static String validar(LocalDate desde, LocalDate hasta) {
        if (desde == null && hasta != null) {
            return "Debe seleccionar una fecha de inicio si especifica una fecha fin.";
        }
        if (desde != null && hasta != null && hasta.isBefore(desde)) {
            return "La fecha de inicio no puede ser posterior a la fecha fin.";
        }
        return null;
    }

    private static String validar(Date desde, Date hasta, ZoneId zona) {
        return validar(civil(desde, zona), civil(hasta, zona));
    }

    public static String validar(Date desde, Date hasta) {
        return validar(desde, hasta, ZoneId.systemDefault());
    }

    private static boolean esValido(Date desde, Date hasta) {
        return validar(desde, hasta) == null;
    }

    private static boolean esValido(LocalDate desde, LocalDate hasta) {
        return validar(desde, hasta) == null;
    }

    private static RangoReporte desdeNormalizado(LocalDate desde, LocalDate hasta) {
        if (desde == null && hasta == null) return new RangoReporte(null, null);
        // When only the end is given it becomes a single-day range; reversed bounds are swapped
        // instead of rejected.
        if (desde == null) return desde(hasta, hasta);
        if (hasta == null) return desde(desde, null);
        return hasta.isBefore(desde) ? desde(hasta, desde) : desde(desde, hasta);
    }

    public static RangoReporte desdeNormalizado(Date desde, Date hasta, ZoneId zona) {
        LocalDate inicio = civil(desde, zona), fin = civil(hasta, zona);
        if (inicio == null && fin == null) return new RangoReporte(null, null);
        if (inicio == null) return desde(fin, fin);
        if (fin == null) return desde(inicio, null);
        return fin.isBefore(inicio) ? desde(fin, inicio) : desde(inicio, fin);
    }

    /**
     * True only for a bounded range covering exactly one day.
     */
    public boolean unDia() { return inicio != null && inicio.plusDays(1).equals(finExclusivo); }
}
