/*
 * Registers configuration routes under /api/configuracion for generic catalog table reads and
 * writes, branch marking, folio allocation, data corrections, background migrations, commission
 * price lists and a bulk catalog sync. The service objects are created once at registration and
 * shared by every request. A before-filter on the whole prefix runs ahead of each handler and
 * throws IllegalStateException when the additional cash box check reports true, so none of these
 * operations run there.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.cache.BoxCache;
import app.cache.FilterCache;
import javalin.client.CatalogoClient;
import javalin.service.CatalogRepository;
import javalin.service.CommissionService;
import javalin.service.DataCorrections;
import javalin.service.LoteService;
import javalin.service.MigrationJobs;

/** @file Configuración restringida a servidor. */
public final class ConfiguracionController {

    /** Exporto los endpoints de configuración. */
    public static void registerConfiguracion(Javalin app) {
        var catalog = new CatalogRepository();
        // Held as a supplier so the flag is read on each request rather than once at registration.
        BooleanSupplier externalCashBox = CatalogoClient::isCajaAdicionalActiva;
        var corrections = new DataCorrections();
        var commissions = new CommissionService();
        // Fuera del equipo servidor se bloquea toda la configuración.
        app.before("/api/configuracion/*", ctx -> {
            if (externalCashBox.getAsBoolean())
                throw new IllegalStateException("La configuración debe ejecutarse en un equipo SERVIDOR");
        });
        app.get("/api/configuracion/catalogos/{tabla}", ctx ->
                ctx.json(catalog.selectAll(ctx.pathParam("tabla"))));
        app.get("/api/configuracion/catalogos/{tabla}/columnas", ctx ->
                ctx.json(catalog.getColumnNames(ctx.pathParam("tabla"))));
        app.post("/api/configuracion/catalogos/{tabla}", ctx -> {
            var body = ctx.bodyAsClass(Map.class);
            // A non-numeric or absent id becomes null for saveRecord. actualizar counts only when
            // it is the JSON literal true, so the string "true" is treated as false.
            Integer id = body.get("id") instanceof Number n ? n.intValue() : null;
            int saved = catalog.saveRecord(ctx.pathParam("tabla"), (Map<String,Object>) body.get("datos"), id,
                    Boolean.TRUE.equals(body.get("actualizar")));
            // Both caches are cleared after a catalog write or delete so later reads do not serve
            // rows from before the change. The clear runs only if saveRecord returned without
            // throwing.
            BoxCache.clear(); FilterCache.clear();
            ctx.json(Map.of("id", saved));
        });
        app.delete("/api/configuracion/catalogos/{tabla}/{id}", ctx -> {
            catalog.deleteRecord(ctx.pathParam("tabla"), Integer.parseInt(ctx.pathParam("id")));
            BoxCache.clear(); FilterCache.clear(); ctx.json(Map.of("ok", true));
        });
        app.post("/api/configuracion/sucursal-local", ctx -> {
            catalog.markLocalBranch(((Number) ctx.bodyAsClass(Map.class).get("id")).intValue());
            ctx.json(Map.of("ok", true));
        });
        app.post("/api/configuracion/emisores/{id}/folio", ctx ->
                ctx.json(Map.of("folio", catalog.nextFolio(Integer.parseInt(ctx.pathParam("id"))))));
        app.post("/api/configuracion/fixes/{accion}", ctx ->
                ctx.json(Map.of("total", corrections.applyCorrection(ctx.pathParam("accion")))));
        var migrations = new MigrationJobs();
        app.post("/api/configuracion/migraciones", ctx ->
                ctx.json(migrations.startMigration(ctx.bodyAsClass(Map.class))));
        app.get("/api/configuracion/migraciones/{job}", ctx ->
                ctx.json(migrations.getMigrationStatus(ctx.pathParam("job"))));
        app.post("/api/configuracion/recargas", ctx -> {
            var body = ctx.bodyAsClass(Map.class);
            List<?> montosRaw = (List<?>) body.get("montos");
            // At most 1000 amounts are accepted. Each element must be a JSON number, and comision
            // must be present as a number or its cast fails.
            if (montosRaw == null || montosRaw.size() > 1000) throw new IllegalArgumentException("Montos inválidos");
            float[] montos = new float[montosRaw.size()];
            for (int i = 0; i < montos.length; i++) montos[i] = ((Number) montosRaw.get(i)).floatValue();
            ctx.json(Map.of("id", commissions.saveCommissionPrices(
                    Boolean.TRUE.equals(body.get("pines")), ((Number) body.get("comision")).floatValue(), montos)));
        });
        var ferreteria = new LoteService();
        // Sincronización de catálogo con un máximo de filas por solicitud.
        app.post("/api/configuracion/ferreteria/sincronizar", ctx -> {
            var body = ctx.bodyAsClass(Map.class);
            List<?> filas = (List<?>) body.get("filas");
            // Rows are capped at 100000. Each row may arrive as a JSON array, converted with
            // toArray, or as an Object[]; any other element is skipped silently, so procesar can
            // receive fewer rows than filas.size(). hsConfig is passed as null when absent and
            // otherwise as its string form.
            if (filas == null || filas.size() > 100000) throw new IllegalArgumentException("Catálogo inválido");
            ArrayList<Object[]> rows = new ArrayList<>(filas.size());
            for (var f : filas) if (f instanceof List<?> l) rows.add(l.toArray());
            else if (f instanceof Object[] a) rows.add(a);
            ctx.json(Map.of("actualizados", ferreteria.procesar(rows, body.get("hsConfig") == null ? null : String.valueOf(body.get("hsConfig")))));
        });
    }

}
