package javalin.controller;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javalin.service.BranchService;
import modelo.sucursal.Sucursal;
import modelo.sucursal.SucursalSyncQueue;

/** @file Sucursales HTTP. */
public final class SucursalController {

    /** Exporto los endpoints de sucursales. */
    public static void registerSucursales(Javalin app) {
        // A JSON array of every branch, without tokens.
        app.get("/api/sucursales", ctx -> {
            List<Map<String, Object>> sucursales = new ArrayList<>();
            // Every branch passes through branchToMap, so the JSON never carries a field that
            // method leaves out.
            for (Sucursal sucursal : new Sucursal().findAllSucursales()) sucursales.add(BranchService.branchToMap(sucursal));
            ctx.json(sucursales);
        });

        // Retries the pending sync queue at once instead of waiting for the worker.
        app.post("/api/sucursales/cola/reintentar", ctx -> {
            // The queue is processed on the request thread, so the response waits for the whole
            // pass; ok is sent whenever processQueue returns without throwing.
            SucursalSyncQueue.processQueue();
            ctx.json(Map.of("ok", true));
        });
    }
}
