/*
 * Registers supplier HTTP routes on the Javalin app and delegates each to SupplierService,
 * answering with JSON; list filtering, lookup, creation and update all live in the service.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.service.SupplierService;

/** @file Proveedores HTTP. */
public final class ProveedorController {

    /** Exporto los endpoints de proveedores. */
    public static void registerProveedores(Javalin app, SupplierService supplierService) {
        // GET /proveedores?activo=true|false|todos
        app.get("/proveedores", ctx -> ctx.json(supplierService.listByActive(
                EstadoFiltro.parseEstado(ctx.queryParam("activo"), true))));

        // A missing id ends in the repository's NotFoundException.
        app.get("/proveedores/{id}", ctx ->
                ctx.json(supplierService.findById(Long.parseLong(ctx.pathParam("id")))));

        app.post("/proveedores", ctx -> ctx.json(supplierService.save(ctx.bodyAsClass(Map.class))));

        // Ids are parsed as long here, unlike the int ids of the other controllers; a non-numeric
        // id throws NumberFormatException.
        app.put("/proveedores/{id}", ctx -> ctx.json(supplierService.update(
                Long.parseLong(ctx.pathParam("id")), ctx.bodyAsClass(Map.class))));
    }
}
