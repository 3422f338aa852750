/*
 * Maps the /api/internet HTTP routes onto an InternetService, one service call per route: status
 * and configuration, hotspot profiles and vouchers, PPPoE secrets and profiles, firewall, backup
 * and the captive portal. Request bodies are read as maps and their fields are taken out with
 * EntityMapper. Every route but the portal file returns the service result as JSON, and exceptions
 * from the service go to the handlers ApiServer registers. The portal file route serves HTML from
 * a new MikrotikHotspotService instead of the injected service.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.service.EntityMapper;
import javalin.service.MikrotikHotspotService;
import mikrotik.api.internet.InternetService;

/** @file Internet (MikroTik) HTTP: las rutas de RouterInternetClient y el portal del hotspot. */
public final class InternetController {

    /** Exporto los endpoints de Internet. */
    public static void registerInternet(Javalin app, InternetService internet) {
        // These GET routes take no input and return the service result as it is.
        app.get("/api/internet/estado", ctx -> ctx.json(internet.getStatus()));
        app.get("/api/internet/config", ctx -> ctx.json(internet.getConfig()));
        app.put("/api/internet/config", ctx -> ctx.json(internet.updateConfig(ctx.bodyAsClass(Map.class))));
        // Tests the stored configuration; the request body is not read.
        app.post("/api/internet/config/probar", ctx -> ctx.json(internet.testConfig()));
        app.get("/api/internet/vecinos", ctx -> ctx.json(internet.getNeighbors()));

        app.get("/api/internet/perfiles", ctx -> ctx.json(internet.getProfiles()));
        app.post("/api/internet/perfiles", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // The new profile comes from the body fields nombre, rateLimit and sharedUsers.
            ctx.json(internet.createProfile(EntityMapper.getString(body, "nombre"),
                    EntityMapper.getString(body, "rateLimit"), EntityMapper.getInt(body, "sharedUsers", 0)));
        });
        // The profile is named in the path; only its rateLimit is taken from the body.
        app.put("/api/internet/perfiles/{name}", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            ctx.json(internet.updateProfile(ctx.pathParam("name"), EntityMapper.getString(body, "rateLimit")));
        });
        app.delete("/api/internet/perfiles/{name}", ctx -> ctx.json(internet.deleteProfile(ctx.pathParam("name"))));

        app.get("/api/internet/fichas", ctx -> ctx.json(internet.getVouchers()));
        app.post("/api/internet/fichas", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // The six body fields go to createVouchers in this order: profile, limitUptime,
            // cantidad, precio, salida and pinOnly.
            ctx.json(internet.createVouchers(EntityMapper.getString(body, "profile"),
                    EntityMapper.getString(body, "limitUptime"), EntityMapper.getInt(body, "cantidad", 0),
                    EntityMapper.getFloat(body, "precio", 0f), EntityMapper.getString(body, "salida"),
                    EntityMapper.getBoolean(body, "pinOnly")));
        });
        // The voucher code to delete comes from the path, not the body.
        app.delete("/api/internet/fichas/{code}", ctx -> ctx.json(internet.deleteVoucher(ctx.pathParam("code"))));
        app.post("/api/internet/fichas/limpiar-vencidas", ctx -> ctx.json(internet.clearExpiredVouchers()));

        app.get("/api/internet/pppoe", ctx -> ctx.json(internet.getPppoe()));
        app.post("/api/internet/pppoe", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // A PPPoE secret is built from username, password, profile and remoteIp in the body.
            ctx.json(internet.createPppoeSecret(EntityMapper.getString(body, "username"),
                    EntityMapper.getString(body, "password"), EntityMapper.getString(body, "profile"),
                    EntityMapper.getString(body, "remoteIp")));
        });
        app.get("/api/internet/pppoe/perfiles", ctx -> ctx.json(internet.getPppoeProfiles()));
        app.post("/api/internet/pppoe/perfiles", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            ctx.json(internet.createPppoeProfile(EntityMapper.getString(body, "nombre"),
                    EntityMapper.getString(body, "rateLimit")));
        });
        // Suspending and reactivating take the same two body fields, username and remoteIp.
        app.post("/api/internet/pppoe/suspender", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            ctx.json(internet.suspendPppoe(EntityMapper.getString(body, "username"),
                    EntityMapper.getString(body, "remoteIp")));
        });
        app.post("/api/internet/pppoe/reactivar", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            ctx.json(internet.reactivatePppoe(EntityMapper.getString(body, "username"),
                    EntityMapper.getString(body, "remoteIp")));
        });

        // This POST route removes the firewall kit named in the path through deleteFirewallKit.
        app.post("/api/internet/firewall/kits/{name}", ctx -> ctx.json(internet.deleteFirewallKit(ctx.pathParam("name"))));
        app.get("/api/internet/firewall/reglas", ctx -> ctx.json(internet.getFirewallRules()));
        app.get("/api/internet/firewall/lista-negra", ctx -> ctx.json(internet.getBlacklist()));
        app.post("/api/internet/firewall/lista-negra/desbloquear", ctx -> ctx.json(internet.unblockBlacklist()));
        // Asks the service for a backup; no request body is read.
        app.post("/api/internet/backup", ctx -> ctx.json(internet.createBackup()));

        // Only the body's html field is passed on as the new portal page.
        app.post("/api/internet/portal", ctx ->
                ctx.json(internet.updatePortal(EntityMapper.getString(ctx.bodyAsClass(Map.class), "html"))));
        // The router downloads the installed captive portal page from here (/tool/fetch); the last
        // installed HTML is shared by every MikrotikHotspotService.
        app.get("/api/internet/portal/archivo", ctx -> ctx.html(new MikrotikHotspotService().getPortalHtml()));
    }
}
