/*
 * Exposes purchase routes under /api/compras. Writes and searches go to PurchaseService, while
 * reads of one purchase and of its detail, physical exchange and credit note lines load model
 * objects directly and flatten them into JSON maps. The three line builders emit the same key set,
 * so any of those lists can be rendered with one layout. Path ids use Integer.parseInt and numeric
 * body fields are cast to Number, so malformed input ends as NumberFormatException or
 * ClassCastException inside the handler.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javalin.service.PurchaseService;
import modelo.compra.CambioFisico;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.compra.DetalleNotaCredito;

/** @file Compras HTTP. */
public final class CompraController {

    /** Exporto los endpoints de compras. */
    public static void registerCompras(Javalin app, PurchaseService purchaseService) {
        // The raw body map goes straight to saveCompra, and its result is returned as JSON
        // unchanged.
        app.post("/api/compras", ctx -> ctx.json(purchaseService.saveCompra(ctx.bodyAsClass(Map.class))));

        app.put("/api/compras/{id}/proveedor", ctx -> {
            var body = ctx.bodyAsClass(Map.class);
            // idProveedor must be a JSON number: a missing key gives a NullPointerException at
            // intValue, and a string gives a ClassCastException, both before setProveedor runs.
            ctx.json(PurchaseService.setProveedor(Integer.parseInt(ctx.pathParam("id")),
                    ((Number) body.get("idProveedor")).intValue()));
        });

        // Search criteria come as a posted body map and reach the static searchCompras untouched.
        app.post("/api/compras/consultar", ctx ->
                ctx.json(PurchaseService.searchCompras(ctx.bodyAsClass(Map.class))));

        app.get("/api/compras/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            // The Compra built from the id is flattened by buildCompraDetailMap. When it reports
            // an id of zero or less the map is empty, and the check below answers 404 with a
            // message instead of an empty object.
            Map<String, Object> body = buildCompraDetailMap(new Compra(id));
            if (body == null || body.isEmpty()) {
                ctx.status(404).json(Map.of("message", "Compra no encontrada"));
                return;
            }
            ctx.json(body);
        });

        app.post("/api/compras/{id}/pagos", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            Map<String, Object> pago = ctx.bodyAsClass(Map.class);
            ctx.json(PurchaseService.registrarPago(id, pago));
        });

        app.get("/api/compras/{id}/detalles", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            // All three list routes follow the same steps: load the model list for the purchase
            // id, flatten each element with its builder, and return the list. The result is an
            // empty JSON array when the loader returns no elements.
            ArrayList<DetalleCompra> detalles = new DetalleCompra().loadByCompra(id);
            List<Map<String, Object>> body = new ArrayList<>();
            for (DetalleCompra d : detalles) {
                body.add(buildDetalleCompraMap(d));
            }
            ctx.json(body);
        });

        app.get("/api/compras/{id}/cambios-fisicos", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            ArrayList<CambioFisico> cambios = new CambioFisico().buscarPorCompra(id);
            List<Map<String, Object>> body = new ArrayList<>();
            for (CambioFisico c : cambios) {
                body.add(buildCambioFisicoMap(c));
            }
            ctx.json(body);
        });

        app.get("/api/compras/{id}/notas-credito", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            ArrayList<DetalleNotaCredito> notas = new DetalleNotaCredito().listarPorCompra(id);
            List<Map<String, Object>> body = new ArrayList<>();
            for (DetalleNotaCredito nc : notas) {
                body.add(buildNotaCreditoMap(nc));
            }
            ctx.json(body);
        });

        app.post("/api/compras/{id}/cancelar", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            var body = ctx.bodyAsClass(Map.class);
            // idCaja and idEmpleado each default to 1 when the body is absent or lacks the key, so
            // a bare POST passes 1 for both. A key that is present must hold a JSON number.
            int idCaja = body != null && body.containsKey("idCaja") ? ((Number) body.get("idCaja")).intValue() : 1;
            int idEmpleado = body != null && body.containsKey("idEmpleado")
                    ? ((Number) body.get("idEmpleado")).intValue() : 1;
            ctx.json(purchaseService.cancelCompra(id, idCaja, idEmpleado));
        });
    }

    /**
     * Flattens one purchase header into a mutable HashMap. The supplier id comes from the loaded
     * supplier object when there is one and falls back to the stored idProveedor; the supplier
     * name defaults to an empty string.
     */
    private static Map<String, Object> buildCompraDetailMap(Compra compra) {
        // An id of zero or less counts as not loaded and yields an immutable empty map.
        if (compra.getId() <= 0) return Map.of();
        Map<String, Object> m = new HashMap<>();
        m.put("id", compra.getId());
        m.put("idCaja", compra.getIdCaja());
        m.put("idProveedor", compra.getProveedor() != null ? compra.getProveedor().getId() : compra.getIdProveedor());
        m.put("proveedorNombre", compra.getProveedor() != null && compra.getProveedor().getNombre() != null
                ? compra.getProveedor().getNombre() : "");
        m.put("idEmpleado", compra.getIdEmpleado());
        m.put("fecha", compra.getFecha() != null ? compra.getFecha() : "");
        m.put("montoPagado", compra.getMontoPagado());
        m.put("totalPagar", compra.getTotalPagar());
        m.put("estado", compra.getEstado() != null ? compra.getEstado() : "");
        m.put("tipo", compra.getTipo() != null ? compra.getTipo() : "");
        m.put("comentario", compra.getComentario() != null ? compra.getComentario() : "");
        m.put("pendiente", compra.getPendiente());
        m.put("formaPago", compra.getFormaPago() != null ? compra.getFormaPago() : "");
        // Descuento falls back to 0f when the row is null, has fewer than 12 entries, or holds a
        // non-Number at that index. For example, a Double 12.5 there becomes 12.5f, while a String
        // "12.5" gives 0f.
        Object[] row = compra.getFilaTabla();
        // El descuento se toma de la columna 11 de la fila de tabla
        m.put("descuento", (row != null && row.length > 11 && row[11] instanceof Number n) ? n.floatValue() : 0f);
        m.put("isCambioFisico", compra.isCambioFisico());
        m.put("isNotaCredito", compra.isNotaCredito());
        m.put("isApp", compra.isApp());
        return m;
    }

    /**
     * Convierte un DetalleCompra en un mapa con los datos del detalle
     * y los del Producto asociado.
     */
    private static Map<String, Object> buildDetalleCompraMap(DetalleCompra d) {
        // A null line yields an empty map, not null, so the list route still emits an element in
        // that position.
        if (d == null) return new HashMap<>();
        Map<String, Object> m = new HashMap<>();
        m.put("id", d.getId());
        // idProducto is 0 when no product is attached. Description and barcode fall back to empty
        // strings when either the product or the value is missing.
        m.put("idProducto", d.getProducto() != null ? d.getProducto().getId() : 0);
        m.put("productoDescripcion", d.getProducto() != null && d.getProducto().getDescripcion() != null
                ? d.getProducto().getDescripcion() : "");
        m.put("codigoBarras", d.getProducto() != null && d.getProducto().getCodigoBarras() != null
                ? d.getProducto().getCodigoBarras() : "");
        m.put("idCompra", d.getIdCompra());
        // Both row reads are guarded by length, so a short or null row gives defaults rather than
        // ArrayIndexOutOfBoundsException. A row of length 10, for example, still gives existencia
        // from index 2 but makes isLoteCaducidad false.
        Object[] row = d.getFilaTabla();
        // Existencia en la columna 2 y lote/caducidad en la 14 de la fila de tabla
        m.put("existencia", (row != null && row.length > 2 && row[2] instanceof Number n) ? n.floatValue() : 0f);
        m.put("cantidad", d.getCantidad());
        m.put("precioCompra", d.getPrecioCompra());
        m.put("subImporte", d.getSubImporte());
        m.put("iva", d.getIva());
        m.put("descuento", d.getDescuento());
        m.put("ieps", d.getIeps());
        m.put("presentacion", d.getPresentacion() != null ? d.getPresentacion() : "");
        m.put("importe", d.getImporte());
        m.put("estado", d.getEstado() != null ? d.getEstado() : "");
        m.put("cantidadPresentacion", d.getCantidadPresentacion());
        m.put("isPaquete", d.isPaquete());
        // parseBoolean on the value's string form is true only for the text true in any case. A
        // Boolean TRUE or the string "TRUE" counts; null (which becomes "null"), 1 or yes give
        // false.
        m.put("isLoteCaducidad", row != null && row.length > 14 && Boolean.parseBoolean(String.valueOf(row[14])));
        return m;
    }

    /** Convierte un CambioFisico en un mapa con los mismos campos que un detalle de compra. */
    private static Map<String, Object> buildCambioFisicoMap(CambioFisico c) {
        // Applies the same mapping as buildDetalleCompraMap to a CambioFisico, including the reads
        // at row indexes 2 and 14. A key change in one line builder needs the same change in the
        // other two to keep the line lists interchangeable.
        if (c == null) return new HashMap<>();
        Map<String, Object> m = new HashMap<>();
        m.put("id", c.getId());
        m.put("idProducto", c.getProducto() != null ? c.getProducto().getId() : 0);
        m.put("productoDescripcion", c.getProducto() != null && c.getProducto().getDescripcion() != null
                ? c.getProducto().getDescripcion() : "");
        m.put("codigoBarras", c.getProducto() != null && c.getProducto().getCodigoBarras() != null
                ? c.getProducto().getCodigoBarras() : "");
        m.put("idCompra", c.getIdCompra());
        Object[] row = c.getFilaTabla();
        m.put("existencia", (row != null && row.length > 2 && row[2] instanceof Number n) ? n.floatValue() : 0f);
        m.put("cantidad", c.getCantidad());
        m.put("precioCompra", c.getPrecioCompra());
        m.put("subImporte", c.getSubImporte());
        m.put("iva", c.getIva());
        m.put("descuento", c.getDescuento());
        m.put("ieps", c.getIeps());
        m.put("presentacion", c.getPresentacion() != null ? c.getPresentacion() : "");
        m.put("importe", c.getImporte());
        m.put("estado", c.getEstado() != null ? c.getEstado() : "");
        m.put("cantidadPresentacion", c.getCantidadPresentacion());
        m.put("isPaquete", c.isPaquete());
        m.put("isLoteCaducidad", row != null && row.length > 14 && Boolean.parseBoolean(String.valueOf(row[14])));
        return m;
    }

    /** Convierte un DetalleNotaCredito en un mapa con los mismos campos que un detalle de compra. */
    private static Map<String, Object> buildNotaCreditoMap(DetalleNotaCredito nc) {
        // Mirrors the other line builders; the only difference is that the package flag is read
        // through esPaquete.
        if (nc == null) return new HashMap<>();
        Map<String, Object> m = new HashMap<>();
        m.put("id", nc.getId());
        m.put("idProducto", nc.getProducto() != null ? nc.getProducto().getId() : 0);
        m.put("productoDescripcion", nc.getProducto() != null && nc.getProducto().getDescripcion() != null
                ? nc.getProducto().getDescripcion() : "");
        m.put("codigoBarras", nc.getProducto() != null && nc.getProducto().getCodigoBarras() != null
                ? nc.getProducto().getCodigoBarras() : "");
        m.put("idCompra", nc.getIdCompra());
        Object[] row = nc.getFilaTabla();
        m.put("existencia", (row != null && row.length > 2 && row[2] instanceof Number n) ? n.floatValue() : 0f);
        m.put("cantidad", nc.getCantidad());
        m.put("precioCompra", nc.getPrecioCompra());
        m.put("subImporte", nc.getSubImporte());
        m.put("iva", nc.getIva());
        m.put("descuento", nc.getDescuento());
        m.put("ieps", nc.getIeps());
        m.put("presentacion", nc.getPresentacion() != null ? nc.getPresentacion() : "");
        m.put("importe", nc.getImporte());
        m.put("estado", nc.getEstado() != null ? nc.getEstado() : "");
        m.put("cantidadPresentacion", nc.getCantidadPresentacion());
        m.put("isPaquete", nc.esPaquete());
        m.put("isLoteCaducidad", row != null && row.length > 14 && Boolean.parseBoolean(String.valueOf(row[14])));
        return m;
    }
}
