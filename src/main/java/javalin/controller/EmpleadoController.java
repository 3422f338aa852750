package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;

import javalin.error.NotFoundException;
import javalin.service.SessionAuthService;

/** @file Empleados y sesión HTTP. */
public final class EmpleadoController {

    /** Exporto los endpoints de empleados y sesión. */
    public static void registerEmpleados(Javalin app, SessionAuthService sessionAuthService) {
        // The service answers status and body; a failed login carries its code in "message".
        app.post("/api/empleados/sesion", ctx -> {
            // The status comes from the service, not from an exception, so a failed login does not
            // go through ApiServer's error handlers.
            SessionAuthService.ApiResponse r = sessionAuthService.login(ctx.bodyAsClass(Map.class));
            ctx.status(r.status).json(r.body);
        });
        app.post("/api/empleados/sesion/cierre", ctx -> {
            SessionAuthService.ApiResponse r = sessionAuthService.logout(ctx.bodyAsClass(Map.class));
            ctx.status(r.status).json(r.body);
        });
        app.post("/api/empleados/autorizar", ctx -> {
            SessionAuthService.ApiResponse r = sessionAuthService.authorize(ctx.bodyAsClass(Map.class));
            ctx.status(r.status).json(r.body);
        });

        // GET /api/empleados?activo=true|false|todos&incluirPermisos=true
        app.get("/api/empleados", ctx -> ctx.json(sessionAuthService.listEmployees(
                EstadoFiltro.parseEstado(ctx.queryParam("activo"), true),
                "true".equalsIgnoreCase(ctx.queryParam("incluirPermisos")))));

        app.get("/api/empleados/{id}", ctx -> {
            // A non-numeric id throws NumberFormatException, which ApiServer answers with 400.
            int id = Integer.parseInt(ctx.pathParam("id"));
            Map<String, Object> empleado = sessionAuthService.getEmployee(id,
                    "true".equalsIgnoreCase(ctx.queryParam("incluirInactivos")),
                    "true".equalsIgnoreCase(ctx.queryParam("incluirPermisos")));
            // An inactive employee asked for without incluirInactivos counts as missing.
            if (empleado == null) throw new NotFoundException("Empleado", id);
            ctx.json(empleado);
        });

        // createEmployee saves a new employee; updateEmployee updates an existing one.
        app.post("/api/empleados", ctx ->
                ctx.json(sessionAuthService.createEmployee(ctx.bodyAsClass(Map.class))));
        app.put("/api/empleados/{id}", ctx -> {
            // Same rule as the GET: a non-numeric id gives 400 before the body is read.
            int id = Integer.parseInt(ctx.pathParam("id"));
            ctx.json(sessionAuthService.updateEmployee(id, ctx.bodyAsClass(Map.class)));
        });
    }
}
