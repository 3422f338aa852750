/*
 * Registers the zone routes, turning each HTTP call into one ZonaService or RutaZonaService call
 * and returning its result as JSON. Listing passes an active-state filter that defaults to true. A
 * zone that is not found yields a 404 with no body. DELETE calls desactivar and answers 204 with
 * no body.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;
import java.util.Optional;

import javalin.service.RutaZonaService;
import javalin.service.ZonaService;

/**
 * Controlador Javalin (NO Spring MVC) que expone el CRUD de Zonas
 * bajo el prefijo /api/zonas.
 */
public final class ZonaController {

    public static void registerZonaRoutes(Javalin app, ZonaService zonaService,
                                          RutaZonaService rutaZonaService) {

        // GET /api/zonas  o  GET /api/zonas?isActive=false
        app.get("/api/zonas", ctx -> {
            // An absent isActive parameter falls back to Boolean.TRUE, so a plain GET passes TRUE
            // to listar; how other text maps to a filter is decided by EstadoFiltro.parseEstado.
            Boolean filtro = EstadoFiltro.parseEstado(ctx.queryParam("isActive"), Boolean.TRUE);
            ctx.json(zonaService.listar(filtro));
        });

        // GET /api/zonas/{id}/detalle-pendiente
        app.get("/api/zonas/{id}/detalle-pendiente", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            ctx.json(rutaZonaService.listarPendientesPorZona(id));
        });

        // GET /api/zonas/{id}
        app.get("/api/zonas/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            Optional<Map<String, Object>> zona = zonaService.buscar(id);
            // An empty Optional sets only the status and returns, so the 404 response has no JSON
            // body.
            if (zona.isEmpty()) {
                ctx.status(404);
                return;
            }
            ctx.json(zona.get());
        });

        // POST /api/zonas
        app.post("/api/zonas", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            ctx.json(zonaService.crear(datos));
        });

        // PUT /api/zonas/{id}
        app.put("/api/zonas/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            @SuppressWarnings("unchecked")
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            ctx.json(zonaService.actualizar(id, datos));
        });

        // DELETE /api/zonas/{id}
        app.delete("/api/zonas/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            // The 204 status is set only after desactivar returns without throwing. The response
            // carries no body.
            zonaService.desactivar(id);
            ctx.status(204);
        });
    }
}
