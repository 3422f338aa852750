/*
 * Checks how RangoReporte turns inclusive start and end dates into a range with an exclusive end.
 * It also checks how validation and normalization treat reversed dates, whether the range is built
 * from LocalDate or from Date values at midnight in the system zone.
 */
package modelo.reportes;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RangoReporteTest {

    /**
     * Midnight of that calendar day in the system zone, so normalizing with ZoneId.systemDefault()
     * maps it back to the same LocalDate.
     */
    private static Date dia(int anio, int mes, int dia) {
        return Date.from(LocalDate.of(anio, mes, dia).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void elFinIncluidoSeVuelveExclusivoYUnSoloDiaSeReconoce() {
        RangoReporte marzo = RangoReporte.desde(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 5));
        // The inclusive end of 5 March becomes the exclusive end of 6 March, which is one day past
        // the last included day.
        assertEquals(LocalDate.of(2026, 3, 6), marzo.finExclusivo());
        assertFalse(marzo.unDia());
        // A null end counts as a one-day range rather than being rejected, unlike a null start.
        assertTrue(RangoReporte.desde(LocalDate.of(2026, 3, 1), null).unDia());
    }

    @Test
    void fechasInvertidasSeRechazanAlValidarYSeOrdenanAlNormalizar() {
        assertNotNull(RangoReporte.validar(dia(2026, 3, 5), dia(2026, 3, 1)));
        assertNull(RangoReporte.validar(dia(2026, 3, 1), dia(2026, 3, 5)));
        RangoReporte r = RangoReporte.desdeNormalizado(dia(2026, 3, 5), dia(2026, 3, 1), ZoneId.systemDefault());
        // Normalizing swaps 5 and 1 March and then makes the end exclusive, giving 1 to 6 March.
        assertEquals(new RangoReporte(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 6)), r);
        assertThrows(IllegalArgumentException.class, () -> RangoReporte.desde(null, LocalDate.of(2026, 3, 1)));
    }
}
