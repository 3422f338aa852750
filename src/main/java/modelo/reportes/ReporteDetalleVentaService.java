/*
 * Rebuilds the lines of one sale as DetalleVenta objects from report tables fetched through the
 * repository, with the sale id as record id. Line rows are read first and indexed by detail id;
 * package and lot tables are queried only when some line is flagged for them, and their rows are
 * attached to the matching line. Products come from the caller's collection or are built from row
 * columns and reused.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modelo.producto.Producto;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaLoteCaducidad;
import modelo.ventas.DetalleVentaPaquete;

/**
 * Reconstruye el detalle completo de una venta, con sus paquetes y lotes,
 * desde las consultas del módulo de reportes.
 */
public final class ReporteDetalleVentaService {
    private final ReportRepository repository;

    public ReporteDetalleVentaService(ReportRepository repository) {
        this.repository = repository;
    }

    public ArrayList<DetalleVenta> cargarDetallesVenta(int idVenta, Collection<Producto> productos) {
        FiltroReporte filtro = FiltroReporte.todos(new RangoReporte(null, null));
        ReporteTabla lineas = repository.fetchTable(ReportesSql.ReporteTipo.LINEAS_VENTA, filtro, idVenta);
        Map<Integer, Producto> porId = new HashMap<>();
        for (Producto producto : productos) porId.put(producto.getId(), producto);
        // Insertion order keeps the lines in row order; a repeated detail id replaces the earlier
        // object but keeps its position.
        Map<Integer, DetalleVenta> detalles = new LinkedHashMap<>();
        for (List<String> fila : lineas.filas()) {
            Fila f = new Fila(lineas, fila);
            DetalleVenta d = new DetalleVenta(productoDeFila(f, porId), idVenta,
                    f.numero("cantidad"), f.numero("precio_venta"), f.numero("importe"),
                    f.numero("ganancia"), f.texto("presentacion"), f.texto("estado"),
                    f.numero("cantidad_presentacion"), f.bool("is_paquete"),
                    f.numero("descuento"), f.bool("is_lote_caducidad"));
            d.setIdDetalleVenta(f.entero("id"));
            // Fila.texto turns a null cell into an empty string, so a missing list price becomes
            // null rather than zero.
            d.setPrecioListaOriginal(f.texto("precio_lista_original").isEmpty() ? null
                    : Float.valueOf(f.numero("precio_lista_original")));
            // Empty lists are set up front so packages can be appended below and lines without
            // lots or packages still carry a list.
            d.setListaDetalleVentaPaquete(new ArrayList<>());
            d.setListaDetalleVentaLoteCaducidad(new ArrayList<>());
            detalles.put(d.getIdDetalleVenta(), d);
        }
        if (detalles.values().stream().anyMatch(DetalleVenta::isEsPaquete)) {
            ReporteTabla paquetes = repository.fetchTable(ReportesSql.ReporteTipo.PAQUETES_VENTA, filtro, idVenta);
            for (List<String> fila : paquetes.filas()) {
                Fila f = new Fila(paquetes, fila);
                DetalleVenta d = detalles.get(f.entero("id_detalle_venta"));
                // Package rows whose detail id is not among the lines are skipped.
                if (d != null) d.getListaDetalleVentaPaquete().add(new DetalleVentaPaquete(
                        d.getIdDetalleVenta(), productoDeFila(f, porId), f.numero("cantidad")));
            }
        }
        if (detalles.values().stream().anyMatch(DetalleVenta::isEsLoteCaducidad)) {
            ReporteTabla lotes = repository.fetchTable(ReportesSql.ReporteTipo.LOTES_VENTA, filtro, idVenta);
            // Lots are grouped first, then each group replaces the empty list of its line in one
            // call; groups for unknown lines are dropped.
            Map<Integer, ArrayList<DetalleVentaLoteCaducidad>> porDetalle = new HashMap<>();
            for (List<String> fila : lotes.filas()) {
                Fila f = new Fila(lotes, fila);
                int idDetalle = f.entero("id_detalle_venta");
                porDetalle.computeIfAbsent(idDetalle, x -> new ArrayList<>()).add(
                        new DetalleVentaLoteCaducidad(idDetalle, f.texto("lote"),
                                f.texto("fecha_caducidad"), f.numero("existencia_final"),
                                f.numero("cantidad")));
            }
            for (Map.Entry<Integer, ArrayList<DetalleVentaLoteCaducidad>> entrada : porDetalle.entrySet()) {
                if (detalles.containsKey(entrada.getKey())) {
                    detalles.get(entrada.getKey()).setListaDetalleVentaLoteCaducidad(entrada.getValue());
                }
            }
        }
        return new ArrayList<>(detalles.values());
    }

    private static Producto productoDeFila(Fila f, Map<Integer, Producto> porId) {
        int id = f.entero("id_producto");
        Producto p = porId.get(id);
        // A product not in the given collection is built from the row and stored in porId, so
        // later rows with the same id share that instance.
        if (p != null) return p;
        p = new Producto();
        p.setId(id);
        p.setCodigoBarras(f.texto("codigo_barras"));
        p.setDescripcion(f.texto("descripcion"));
        p.setPrecioCompra(f.numero("precio_compra"));
        p.setServicio(f.bool("is_servicio"));
        porId.put(id, p);
        return p;
    }

    /**
     * Reads cells by column name; a name not in the table makes indexOf return -1 and get then
     * throws.
     */
    private record Fila(ReporteTabla tabla, List<String> fila) {
        String texto(String columna) {
            String v = fila.get(tabla.columnas().indexOf(columna));
            return v == null ? "" : v;
        }
        int entero(String columna) {
            String v = texto(columna);
            // An empty or null cell reads as 0; other non-numeric text throws
            // NumberFormatException.
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }
        float numero(String columna) {
            String v = texto(columna);
            return v.isEmpty() ? 0F : Float.parseFloat(v);
        }
        boolean bool(String columna) {
            String v = texto(columna);
            // Only "1" or "true" in any case count as true; anything else, including empty, is
            // false.
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }
    }
}
