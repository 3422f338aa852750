/*
 * Builds per-product aggregates of sales or purchases from a report table, each holding quantity,
 * amount and profit for the total, the app, the cancelled lines and a further split. Numbers go
 * through numero, which returns zero for absent columns and null cells.
 */
package modelo.reportes;

import java.math.BigDecimal;
import java.util.List;

public record ProductoAgregadoReporte(int id, String codigo, String marca, String clasificacion, String descripcion,
                                      String fecha, Medidas total, Medidas escritorio, Medidas app, Medidas cancelado) {
    public record Medidas(BigDecimal cantidad, BigDecimal importe, BigDecimal ganancia) {}

    private static List<ProductoAgregadoReporte> desde(ReporteTabla tabla, boolean venta) {
        return tabla.filas().stream().map(fila -> {
            Medidas total = medidas(tabla, fila, "cantidad_total", "importe_total", "ganancia_total");
            Medidas app = medidas(tabla, fila, "cantidad_app", "importe_app", "ganancia_app");
            // For sales this split is read from the no_canceladas columns; for purchases it is
            // total minus app with zero profit, so 10 total units with 4 from the app give 6.
            Medidas noCanceladas = venta
                    ? medidas(tabla, fila, "cantidad_no_canceladas", "importe_no_canceladas", "ganancia_no_canceladas")
                    : new Medidas(total.cantidad.subtract(app.cantidad), total.importe.subtract(app.importe), BigDecimal.ZERO);
            return new ProductoAgregadoReporte(Integer.parseInt(tabla.valor(fila, "id")),
                    tabla.valor(fila, "codigo_barras"), tabla.valor(fila, "marca"), tabla.valor(fila, "clasificacion"),
                    tabla.valor(fila, "producto"), tabla.valor(fila, venta ? "fecha_venta" : "fecha_compra"),
                    total, noCanceladas, app, medidas(tabla, fila, "cantidad_canceladas",
                    "importe_canceladas", "ganancia_canceladas"));
        }).toList();
    }

    private static Medidas medidas(ReporteTabla tabla, List<String> fila, String cantidad, String importe, String ganancia) {
        return new Medidas(numero(tabla, fila, cantidad), numero(tabla, fila, importe), numero(tabla, fila, ganancia));
    }

    private static BigDecimal numero(ReporteTabla tabla, List<String> fila, String columna) {
        // Checking the column list first avoids the exception valor throws for an absent column.
        if (!tabla.columnas().contains(columna)) return BigDecimal.ZERO;
        String valor = tabla.valor(fila, columna);
        return valor == null ? BigDecimal.ZERO : new BigDecimal(valor);
    }
}
