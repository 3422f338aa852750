/*
 * Registers two read-only cash box routes that delegate to CajaService: one returns every box as
 * JSON, the other looks one up by a numeric path id.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.service.CajaService;

/** @file Cajas HTTP. */
public final class CajaController {

    /** Exporto los endpoints de cajas. */
    public static void registerCajas(Javalin app, CajaService cajaService) {
        app.get("/api/cajas", ctx ->
                ctx.json(cajaService.listCajas()));

        app.get("/api/cajas/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            Map<String, Object> caja = cajaService.findCaja(id);
            // When findCaja returns null, the route answers 404 with an empty body instead of
            // JSON.
            if (caja == null) {
                ctx.status(404);
                return;
            }
            ctx.json(caja);
        });
    }
}
