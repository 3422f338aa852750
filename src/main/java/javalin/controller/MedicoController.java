/*
 * Registers the HTTP routes for doctors on the Javalin app; every handler hands the table name
 * "medico" to the shared EntityRepository and writes its result back as JSON.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.service.EntityRepository;

/** @file Médicos HTTP (tabla medico del catálogo). */
public final class MedicoController {

    /** Exporto los endpoints de médicos. */
    public static void registerMedicos(Javalin app, EntityRepository repository) {
        // GET /api/medicos?visible=true|false|todos
        app.get("/api/medicos", ctx -> ctx.json(repository.listar("medico",
                EstadoFiltro.parseEstado(ctx.queryParam("visible"), true), false)));

        app.get("/api/medicos/{id}", ctx ->
                ctx.json(repository.buscarPorId("medico", Integer.parseInt(ctx.pathParam("id")), false)));

        app.post("/api/medicos", ctx -> ctx.json(repository.guardar("medico", null, ctx.bodyAsClass(Map.class))));

        // POST and PUT both go through guardar, told apart only by a null id versus the path id.
        app.put("/api/medicos/{id}", ctx -> ctx.json(repository.guardar("medico",
                Integer.parseInt(ctx.pathParam("id")), ctx.bodyAsClass(Map.class))));
    }
}
