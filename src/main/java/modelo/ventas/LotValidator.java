/*
 * Checks that the lots picked for a partial return fit the sale. Each lot with a positive quantity
 * must match a returnable lot by lot code and expiration date, and must not exceed that lot's
 * quantity. The quantities must also add up to the requested amount. The first rule that fails
 * ends the check with a Spanish message; otherwise an ok result with an empty message is returned.
 */
package modelo.ventas;

import java.util.List;
import java.util.Objects;

/**
 * Contiene las reglas de validacion para las notas de devolucion con lotes.
 */
public final class LotValidator {

    /**
     * Valida que la devolucion fraccionada corresponda a la venta.
     *
     * @param returnableLots lotes con disponibilidad devolucible
     * @param capturedLots   lotes capturados por exact lot + expiration
     * @param returnAmount   cantidad total solicitada
     * @return resultado con mensaje humano
     */
    public ValidationResult validate(
            List<DetalleVentaLoteCaducidad> returnableLots,
            List<DetalleVentaLoteCaducidad> capturedLots,
            float returnAmount
    ) {
        // A null or empty selection fails at once, before the returnable list is consulted.
        if (capturedLots == null || capturedLots.isEmpty()) {
            return ValidationResult.error("Seleccione al menos un lote.");
        }
        float captured = 0F;
        for (DetalleVentaLoteCaducidad lot : capturedLots) {
            // Lots with zero or negative quantity are skipped, so they need no match and add
            // nothing to the sum.
            if (lot.getCantidad() <= 0F) {
                continue;
            }
            DetalleVentaLoteCaducidad match = null;
            if (returnableLots != null) {
                // Both fields are compared with Objects.equals, so a null lot code or date only
                // matches another null. A null returnable list leaves every lot unmatched.
                match = returnableLots.stream()
                        .filter(l -> Objects.equals(l.getLote(), lot.getLote())
                                && Objects.equals(l.getFechaCaducidad(), lot.getFechaCaducidad()))
                        .findFirst()
                        .orElse(null);
            }
            if (match == null) {
                return ValidationResult.error("El lote " + lot.getLote() + " no pertenece a la venta.");
            }
            if (lot.getCantidad() > match.getCantidad()) {
                return ValidationResult.error("El lote " + lot.getLote() + " solo permite devolver "
                        + (int) match.getCantidad() + ".");
            }
            captured += lot.getCantidad();
        }
        // Both totals are cut to whole numbers before comparing, so 2.7 captured against 2
        // requested passes, while 1.9 against 2 fails as 1 versus 2.
        if ((int) captured != (int) returnAmount) {
            return ValidationResult.error("La suma de lotes debe ser " + (int) returnAmount + ". Capturado: " + (int) captured + ".");
        }
        return ValidationResult.ok();
    }

    /**
     * Resultado de la validacion.
     */
    public static final class ValidationResult {

        private final boolean ok;
        private final String message;

        private ValidationResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }

        public static ValidationResult ok() {
            return new ValidationResult(true, "");
        }

        public static ValidationResult error(String message) {
            return new ValidationResult(false, message);
        }

        public boolean isOk() {
            return this.ok;
        }

        public String getMessage() {
            return this.message;
        }
    }
}
