package javalin.service;

import java.math.BigDecimal;

/**
 * Only holds the request record. The amount is BigDecimal, unlike the float amounts in quotations,
 * and the date stays plain text.
 */
public final class MovimientoEfectivoService {
    /**
     * Datos generales del movimiento de efectivo.
     *
     * @param caja Identificador de la caja.
     * @param empleado Identificador del empleado que registra.
     * @param tipo Tipo de movimiento en texto.
     * @param cantidad Monto del movimiento.
     * @param descripcion Concepto principal.
     * @param comentario Comentario adicional.
     * @param comprobante Referencia del comprobante.
     * @param fecha Fecha del movimiento.
     */
    public record Solicitud(
        int caja, int empleado, String tipo, BigDecimal cantidad,
        String descripcion, String comentario, String comprobante,
        String fecha) {}
}
