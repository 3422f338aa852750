package api.licences_ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * La rama de modo limitado: pasados los 5 días de tolerancia la licencia queda VENCIDA (LicenseChecker
 * pasa entonces a modo limitado). Días restantes y tolerancia ya los cubre AppUtilsFormatTest.
 */
class VigenciaLicenciaTest {

    @Test
    void vencidaTrasLaToleranciaYVenceHoyAunEnTolerancia() {
        LocalDate hoy = LocalDate.now();
        // Six days past the date is one beyond the 5-day tolerance: VENCIDA, -6 days, 0 tolerance
        // left. The date of today is still TOLERANCIA, with 0 days and all 5 left.
        assertEquals(new VigenciaLicencia(VigenciaLicencia.Estado.VENCIDA, -6, 0),
                VigenciaLicencia.evaluar(hoy.minusDays(6).toString()));
        assertEquals(new VigenciaLicencia(VigenciaLicencia.Estado.TOLERANCIA, 0, 5),
                VigenciaLicencia.evaluar(hoy.toString()));
        assertEquals(VigenciaLicencia.Estado.FECHA_INVALIDA, VigenciaLicencia.evaluar("sin fecha").estado());
    }
}
