/*
 * Payment row read from a report table of sale or purchase payments.
 */
package modelo.reportes;

import java.math.BigDecimal;
import java.util.List;

public record PagoReporte(int operacionId, String fecha, BigDecimal monto,
                                   String comprobante, String comentario) {
    public static List<PagoReporte> desde(ReporteTabla tabla, boolean venta) {
        // The operation id comes from id_venta or id_compra depending on venta; an absent column
        // or a non-numeric id or amount throws.
        String idColumna = venta ? "id_venta" : "id_compra";
        return tabla.filas().stream().map(fila -> new PagoReporte(Integer.parseInt(tabla.valor(fila, idColumna)),
                tabla.valor(fila, "fecha"), new BigDecimal(tabla.valor(fila, "monto_abonado")),
                tabla.valor(fila, "comprobante"), tabla.valor(fila, "comentario"))).toList();
    }

    public String[] legacy() {
        // toPlainString keeps amounts out of exponent notation, so 1E+3 becomes 1000.
        return new String[]{String.valueOf(operacionId), fecha, monto.toPlainString(), comprobante, comentario};
    }
}
