/*
 * Exposes the points wallet over HTTP: reading and changing the points configuration through
 * PointsConfig, and read-only queries of wallet movements, their details and sale details through
 * RawQueryRunner, each answered as JSON.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.service.EntityMapper;
import javalin.service.PointsConfig;
import javalin.service.RawQueryRunner;

/** @file Monedero (puntos) HTTP. */
public final class MonederoController {

    /** Exporto los endpoints del monedero. */
    public static void registerMonedero(Javalin app, PointsConfig pointsConfig, RawQueryRunner queries) {
        app.get("/api/monedero/configuracion", ctx -> ctx.json(pointsConfig.toMap()));

        // puntosPorPeso is optional; without it only the enabled flag is saved.
        app.put("/api/monedero/configuracion", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // Null is passed on when the key is absent, instead of the 0f fallback that getFloat
            // is given.
            Float puntos = body.get("puntosPorPeso") == null ? null : EntityMapper.getFloat(body, "puntosPorPeso", 0f);
            ctx.json(pointsConfig.update(EntityMapper.getBoolean(body, "habilitar"), puntos));
        });

        app.get("/api/monedero/movimientos", ctx -> ctx.json(queries.findMovements()));

        // Path ids are parsed as int; a non-numeric id throws NumberFormatException before the
        // query runs.
        app.get("/api/monedero/movimientos/{id}/detalles", ctx ->
                ctx.json(queries.findMovementDetails(Integer.parseInt(ctx.pathParam("id")))));

        app.get("/api/monedero/ventas/{id}/detalles", ctx ->
                ctx.json(queries.findSaleDetails(Integer.parseInt(ctx.pathParam("id")))));
    }
}
