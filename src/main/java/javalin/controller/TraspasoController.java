/*
 * Registers the /api/traspasos routes. Each reads a path id or a JSON map body, passes it to
 * TraspasoService and writes the returned map or list as JSON. Lookups that can miss (latest, by
 * id, state change, action) turn a null service result into a NotFoundException, leaving status
 * and body to whatever handles that exception. A fixed capabilities document lets clients see
 * which features the server reports before calling the other routes. Path ids go through
 * Integer.parseInt, so a non-numeric id raises NumberFormatException.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.Map;
import java.util.function.Function;

import javalin.error.NotFoundException;
import javalin.service.EntityMapper;
import javalin.service.TraspasoService;

public final class TraspasoController {
    public static void registerTraspasoRoutes(Javalin app, TraspasoService traspasoService) {
        // Bound once as a Function so the solicitud-panel route can apply it to each request body;
        // it forwards the raw map to crearSolicitudProducto.
        Function<Map<String, Object>, Map<String, Object>> solicitudPanel = traspasoService::crearSolicitudProducto;
        app.get("/api/traspasos", context -> context.json(traspasoService.listTraspasos()));
        // Builds a constant map on every request. The flags and the version number do not read any
        // service state.
        app.get("/api/traspasos/capacidades", context -> context.json(Map.of(
                "version", 1,
                "idempotencia", true,
                "seguimiento", true,
                "estadoPorIdentidad", true,
                "diferenciasRecepcion", true,
                "solicitudPresentacion", true)));
        app.get("/api/traspasos/pendientes", context -> context.json(traspasoService.listTraspasosPendientes()));
        app.get("/api/traspasos/ultimo", context -> {
            Map<String, Object> traspaso = traspasoService.getTraspasoLocal();
            if (traspaso == null) {
                // The latest transfer has no id of its own, so 0 is the id placed in the not-found
                // exception.
                throw new NotFoundException("Traspaso", 0);
            }
            context.json(traspaso);
        });
        app.get("/api/traspasos/{id}", context -> {
            int id = Integer.parseInt(context.pathParam("id"));
            Map<String, Object> traspaso = traspasoService.getTraspaso(id);
            if (traspaso == null) {
                throw new NotFoundException("Traspaso", id);
            }
            context.json(traspaso);
        });
        app.post("/api/traspasos", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.receiveTraspaso(raw));
        });
        app.post("/api/traspasos/procesar", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.saveTraspaso(raw));
        });
        app.post("/api/traspasos/cancelar-remoto", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.cancelarEnvio(raw));
        });
        app.post("/api/traspasos/sincronizar-estado", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.actualizarEstado(raw));
        });
        app.post("/api/traspasos/progreso-solicitud", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.consultarSolicitudHistorica(raw));
        });
        app.post("/api/traspasos/solicitud-panel", context -> {
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(solicitudPanel.apply(raw));
        });
        app.post("/api/traspasos/{id}/estado/{estado}", context -> {
            int id = Integer.parseInt(context.pathParam("id"));
            Map<String, Object> resultado = traspasoService.cambiarEstado(id, context.pathParam("estado"));
            if (resultado == null) {
                throw new NotFoundException("Traspaso", id);
            }
            context.json(resultado);
        });
        app.get("/api/traspasos/{id}/diferencia", context -> context.json(
                TraspasoService.listarDetalles(Integer.parseInt(context.pathParam("id")))));
        app.post("/api/traspasos/{id}/recibir-diferencia", context -> {
            int id = Integer.parseInt(context.pathParam("id"));
            Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
            context.json(traspasoService.recibirConDiferencia(id, raw));
        });
        app.post("/api/traspasos/{id}/operacion", context -> {
            int id = Integer.parseInt(context.pathParam("id"));
            Map<String, Object> payload = (Map<String, Object>) context.bodyAsClass(Map.class);
            // accion comes from the body through EntityMapper.getString, and getInt is given 0 as
            // the default for idEmpleado. A null result from accionTraspaso becomes a not-found
            // for this id.
            String accion = EntityMapper.getString(payload, "accion");
            int idEmpleado = EntityMapper.getInt(payload, "idEmpleado", 0);
            Map<String, Object> resultado = traspasoService.accionTraspaso(id, accion, idEmpleado);
            if (resultado == null) {
                throw new NotFoundException("Traspaso", id);
            }
            context.json(resultado);
        });
    }
}
