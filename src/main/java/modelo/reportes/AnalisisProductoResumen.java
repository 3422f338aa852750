/*
 * Turns an AnalisisProductoData and a request into one summary per listed product. calcular first
 * folds sales and purchases into a per-product accumulator keyed by productoId, sending sales
 * dated before the period start into comparison totals. It then walks the product list to derive
 * the daily average and stock coverage. Percentages are computed on demand from the stored totals.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record AnalisisProductoResumen(AnalisisProductoData.Producto producto, double cantidadVendida, double ventaNeta,
                                               double ganancia, boolean gananciaCompleta, int tickets, double ventaAnterior,
                                               double cantidadAnterior, double cancelado, double cantidadComprada,
                                               double inversion, String ultimaVenta, String ultimaCompra,
                                               double promedioDiario, Double cobertura) {
    public Double margen() {
        // Null unless every in-period sales day reported complete profit; ganancia 30 on ventaNeta
        // 120 gives 25 percent.
        return gananciaCompleta && ventaNeta > 0D ? ganancia * 100D / ventaNeta : null;
    }

    public Double variacionVentas() {
        // Ratio to the previous period minus one: 150 against 120 gives 25 percent; null when
        // there was no previous sale.
        return ventaAnterior > 0D ? ((ventaNeta / ventaAnterior) - 1D) * 100D : null;
    }

    private Double costoPromedio() { return cantidadComprada > 0D ? inversion / cantidadComprada : null; }

    public static List<AnalisisProductoResumen> calcular(AnalisisProductoData d, AnalisisProductoSolicitud solicitud) {
        Map<Integer, Acumulador> datos = new HashMap<>();
        for (AnalisisProductoData.VentaDia v : d.ventas()) {
            Acumulador a = datos.computeIfAbsent(v.productoId(), id -> new Acumulador());
            // Las ventas previas al periodo solo alimentan la comparación
            if (v.dia().compareTo(solicitud.inicio()) < 0) {
                a.anterior += v.importe();
                a.cantidadAnterior += v.cantidad();
                continue;
            }
            a.cantidad += v.cantidad();
            a.venta += v.importe();
            a.ganancia += v.ganancia();
            a.gananciaCompleta &= v.gananciaCompleta();
            a.tickets += v.tickets();
            a.cancelado += v.cancelado();
            // Only days with a positive quantity can become the last sale, so a day with zero or
            // negative quantity does not move it.
            if (v.cantidad() > 0 && (a.ultimaVenta == null || v.dia().compareTo(a.ultimaVenta) > 0)) {
                a.ultimaVenta = v.dia();
            }
        }
        for (AnalisisProductoData.Compra c : d.compras()) {
            Acumulador a = datos.computeIfAbsent(c.productoId(), id -> new Acumulador());
            a.comprada += c.unidades();
            a.inversion += c.importe();
            if (a.ultimaCompra == null || c.fecha().compareTo(a.ultimaCompra) > 0) a.ultimaCompra = c.fecha();
        }
        List<AnalisisProductoResumen> resultado = new ArrayList<>();
        for (AnalisisProductoData.Producto p : d.productos()) {
            // A product with no rows gets a fresh accumulator: zero totals, null dates and
            // gananciaCompleta still true.
            Acumulador a = datos.getOrDefault(p.id(), new Acumulador());
            // dias is at least 1, so 30 units sold over a 10-day period give 3 per day.
            double diario = a.cantidad / solicitud.dias();
            // Coverage is days of stock left at that pace: 12 in stock at 3 per day gives 4; null
            // for services, no sales or negative stock.
            Double cobertura = !p.servicio() && diario > 0D && p.existencia() >= 0D
                    ? p.existencia() / diario : null;
            resultado.add(new AnalisisProductoResumen(p, a.cantidad, a.venta, a.ganancia,
                    a.gananciaCompleta, a.tickets, a.anterior, a.cantidadAnterior, a.cancelado,
                    a.comprada, a.inversion, a.ultimaVenta, a.ultimaCompra, diario, cobertura));
        }
        return List.copyOf(resultado);
    }

    private static final class Acumulador {
        double cantidad;
        double venta;
        double ganancia;
        double anterior;
        double cantidadAnterior;
        double cancelado;
        double comprada;
        double inversion;
        int tickets;
        boolean gananciaCompleta = true;
        String ultimaVenta;
        String ultimaCompra;
    }
}
