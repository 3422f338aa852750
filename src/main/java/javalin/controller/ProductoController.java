/*
 * Serves product data over HTTP for extra registers and other branches. Listings come from the
 * Producto model and are paged in memory; single lookups by id or barcode come from
 * ProductoService and end in NotFoundException when nothing matches. Barcode lookups that carry
 * branch headers are also recorded in BranchQueryHistory, and saves and bulk actions are passed to
 * ProductoService.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javalin.error.NotFoundException;
import javalin.response.ProductoPageResponse;
import javalin.service.EntityMapper;
import javalin.service.ProductoService;
import modelo.producto.Producto;
import modelo.sucursal.BranchQueryHistory;

/** @file Productos HTTP (cajas adicionales y otras sucursales). */
public final class ProductoController {

    /** Productos por página de /productos/{page}. */
    private static final int PAGE_SIZE = 500;

    /** Exporto los endpoints de productos. */
    public static void registerProductos(Javalin app, ProductoService productoService) {
        // GET /productos/{page}?todos=true — página (desde 1) de productos visibles, o de todos.
        app.get("/productos/{page}", ctx -> {
            int page = Integer.parseInt(ctx.pathParam("page"));
            // Pages start at 1; zero or a negative page is rejected.
            if (page < 1) throw new IllegalArgumentException("Página inválida");
            ArrayList<Producto> productos = "true".equalsIgnoreCase(ctx.queryParam("todos"))
                    ? new Producto().getTodosProductos()
                    : new Producto().getProductosVisibles();
            // Ceiling division: 1001 products give (1001 + 499) / 500 = 3 pages, and an empty list
            // gives 0 pages.
            int totalPages = (productos.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            // Both bounds are clamped to the list size, so a page past the end yields an empty
            // slice instead of an index error; page 3 of 1001 products covers index 1000 only.
            int desde = Math.min((page - 1) * PAGE_SIZE, productos.size());
            int hasta = Math.min(desde + PAGE_SIZE, productos.size());
            // subList returns a view of the list, which is copied into a new ArrayList before
            // being mapped.
            List<Map<String, Object>> pagina = EntityMapper.productsToMaps(new ArrayList<>(productos.subList(desde, hasta)));
            ctx.json(new ProductoPageResponse(pagina, totalPages));
        });

        app.get("/productos/id/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            Map<String, Object> producto = ProductoService.obtenerPorId(id);
            if (producto == null) throw new NotFoundException("Producto", id);
            ctx.json(producto);
        });

        app.get("/productos/barcode/{code}", ctx -> {
            String code = ctx.pathParam("code");
            Map<String, Object> producto = ProductoService.obtenerPorCodigo(code);
            // Una consulta de otra sucursal trae su origen y empleado en cabeceras (nombres
            // codificados como URL) y queda en el historial de consultas recibidas.
            String origen = ctx.header("X-Sucursal-Origen-Id");
            // The query is logged before the not-found check, so misses asked by other branches
            // are recorded too, with a null product.
            if (origen != null) {
                BranchQueryHistory.logIncomingQuery(code, parseIntOrZero(origen),
                        decode(ctx.header("X-Sucursal-Origen-Nombre")),
                        parseIntOrZero(ctx.header("X-Empleado-Id")),
                        decode(ctx.header("X-Empleado-Nombre")), producto);
            }
            if (producto == null) throw new NotFoundException("Producto", code);
            ctx.json(producto);
        });

        // Alta o actualización (cajas adicionales y réplica PRODUCTO_ALTA/PRECIOS de sucursales).
        app.post("/api/productos", ctx -> {
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            ctx.json(productoService.guardarProducto(datos));
        });

        app.post("/api/productos/batch", ctx -> {
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            ctx.json(productoService.ejecutarAccionMasiva(datos));
        });

        // Productos ocultos (papelera).
        app.get("/api/productos/eliminados", ctx ->
                ctx.json(EntityMapper.productsToMaps(new Producto().getProductosOcultos())));
    }

    /**
     * Missing or malformed header values become 0, so a bad id header never stops the lookup.
     */
    private static int parseIntOrZero(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An absent header becomes an empty name; present values are URL-decoded as UTF-8.
     */
    private static String decode(String value) {
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
