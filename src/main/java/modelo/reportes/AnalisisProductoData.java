/*
 * Holds the raw rows a product analysis is built from: products, daily sales, purchases, price
 * changes and returns, plus a flag for whether price history was available.
 * AnalisisProductoResumen.calcular reads the products, sales and purchases and groups them by
 * productoId.
 */
package modelo.reportes;

import java.util.List;

public record AnalisisProductoData(
        List<Producto> productos, List<VentaDia> ventas, List<Compra> compras,
        List<CambioPrecio> precios, List<Devolucion> devoluciones, boolean historialPreciosDisponible) {

    public record Producto(int id, String codigo, String descripcion, String unidad, boolean servicio, double existencia) {}

    public record VentaDia(int productoId, String dia, double cantidad, double importe,
                                    double ganancia, boolean gananciaCompleta, int tickets, double cancelado) {}

    public record Compra(int productoId, int folio, String fecha, String proveedor, double cantidad,
                                  String presentacion, double unidades, double importe) {
        /**
         * Cost per unit is importe over unidades, so 120 over 8 units gives 15; it is null instead
         * of a division when unidades is zero or below.
         */
        private Double costoUnitario() { return unidades > 0D ? importe / unidades : null; }
    }

    public record CambioPrecio(int productoId, String fecha, String tipo, String presentacion,
                                        double anterior, double nuevo, String movimiento, String empleado) {
        private double diferencia() { return nuevo - anterior; }
        /**
         * Relative change from the old price: 20 to 25 gives 25 percent; null when anterior is
         * zero or below.
         */
        private Double porcentaje() { return anterior > 0D ? ((nuevo - anterior) * 100D / anterior) : null; }
    }

    public record Devolucion(int productoId, int folio, String fecha, double cantidad,
                                      String presentacion, double reembolso) {}
}
