package javalin.service;

import java.util.List;

/**
 * Only groups the request records for saving a quotation. Amounts are float, so sums of many lines
 * can drift from exact cents.
 */
public final class CotizacionGuardarService {
    /**
     * Solicitud para guardar una cotización.
     *
     * @param cliente Cliente asociado.
     * @param empleado Empleado asociado.
     * @param fecha Fecha de registro.
     * @param total Total final de la cotización.
     * @param comentario Observaciones generales.
     * @param expiracion Fecha de expiración en texto.
     * @param lineas Líneas comerciales a registrar.
     */
    public record Solicitud(
        int cliente,
        int empleado,
        String fecha,
        float total,
        String comentario,
        String expiracion,
        List<Linea> lineas) {}

    /**
     * Línea comercial de una cotización.
     *
     * @param producto Identificador del producto.
     * @param cantidad Cantidad del producto.
     * @param precio Precio unitario.
     * @param importe Importe total de la línea.
     * @param ganancia Ganancia estimada.
     * @param presentacion Presentación comercial del producto.
     * @param cantidadPresentacion Cantidad equivalente por presentación.
     * @param descuento Descuento aplicado.
     */
    public record Linea(
        int producto,
        float cantidad,
        float precio,
        float importe,
        float ganancia,
        String presentacion,
        float cantidadPresentacion,
        float descuento) {}
}
