/*
 * Classifies a licence expiry date string against today's local date. A future date is ACTIVA with
 * its day count, followed by a five-day TOLERANCIA window, then VENCIDA. An unparseable date gives
 * FECHA_INVALIDA with zero counts.
 */
package api.licences_ml;

import api.AppUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public record VigenciaLicencia(VigenciaLicencia.Estado estado, int diasRestantes, int diasToleranciaRestantes) {
   public static VigenciaLicencia evaluar(String fechaRaw) {
      LocalDate hoy = LocalDate.now();
      return evaluar(fechaRaw, hoy);
   }

   private static VigenciaLicencia evaluar(String fechaRaw, LocalDate hoy) {
      java.util.Date fecha = AppUtils.parseDate(fechaRaw);
      // The parsed instant is converted in the system default zone, so the expiry day follows the
      // machine's time zone.
      LocalDate vence = fecha == null ? null : fecha.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
      if (vence == null) {
         return new VigenciaLicencia(Estado.FECHA_INVALIDA, 0, 0);
      } else {
         int diasRestantes = Math.toIntExact(ChronoUnit.DAYS.between(hoy, vence));
         if (diasRestantes > 0) {
            return new VigenciaLicencia(Estado.ACTIVA, diasRestantes, 0);
         } else {
            // five days of grace after the expiry date
            int diasTol = diasRestantes + 5;
            // Expiring today gives 0 days and a tolerance of 5 (TOLERANCIA). Five days ago gives
            // -5 and 0 (still TOLERANCIA). Six days ago gives -1, so the state is VENCIDA and the
            // tolerance is clamped to 0.
            Estado estado = diasTol >= 0 ? Estado.TOLERANCIA : Estado.VENCIDA;
            return new VigenciaLicencia(estado, diasRestantes, Math.max(0, diasTol));
         }
      }
   }

   public static enum Estado {
      ACTIVA,
      TOLERANCIA,
      VENCIDA,
      FECHA_INVALIDA;

      private Estado() {
      }
   }
}
