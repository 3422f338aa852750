/*
 * Header of a report operation with its amounts; cancelada matches the estado CANCELADO in any
 * letter case and is false for a null estado.
 */
package modelo.reportes;

import java.math.BigDecimal;

public record CabeceraReporte(int id, int entidadId, String entidadNombre, int empleadoId, String empleadoNombre, String fecha,
        String estado, boolean app, BigDecimal total, BigDecimal pagado, BigDecimal pendiente, BigDecimal importeDetalles, BigDecimal ganancia) {
    public boolean cancelada() {
        return "CANCELADO".equalsIgnoreCase(estado);
    }
}
