/*
 * Maps CRUD routes for clients under /clientes onto ClienteService, parsing path ids with
 * Long.parseLong and reading bodies as untyped maps. A lookup that finds nothing throws
 * NotFoundException rather than setting a status, so that response comes from the app's exception
 * handling. Creation answers 500 itself when the service returns null. Deletion answers 204 with
 * no body.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.List;
import java.util.Map;

import javalin.error.NotFoundException;
import javalin.service.ClienteService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** @file Clientes HTTP. */
public final class ClienteController {

    private static final Logger log = LoggerFactory.getLogger(ClienteController.class);

    /** Exporto los endpoints de clientes. */
    public static void registerClientes(Javalin app, ClienteService clienteService) {
        // GET /clientes — lista los clientes
        app.get("/clientes", ctx -> {
            log.debug("Obteniendo todos los clientes");
            List<Map<String, Object>> clientes = clienteService.listar(
                    EstadoFiltro.parseEstado(ctx.queryParam("visible"), true));
            ctx.json(clientes);
        });

        // GET /clientes/:id — busca un cliente por ID
        app.get("/clientes/{id}", ctx -> {
            long id = Long.parseLong(ctx.pathParam("id"));
            log.debug("Buscando cliente con id: {}", id);
            Map<String, Object> cliente = clienteService.buscar(id);
            if (cliente == null) {
                throw new NotFoundException("Cliente", id);
            }
            ctx.json(cliente);
        });

        // POST /clientes — crea un nuevo cliente
        app.post("/clientes", ctx -> {
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            log.info("Creando nuevo cliente: {}", datos.get("nombre"));
            Map<String, Object> creado = clienteService.crear(datos);
            if (creado == null) {
                ctx.status(500);
                return;
            }
            ctx.json(creado);
        });

        // PUT /clientes/:id — actualiza un cliente
        app.put("/clientes/{id}", ctx -> {
            long id = Long.parseLong(ctx.pathParam("id"));
            Map<String, Object> datos = ctx.bodyAsClass(Map.class);
            // The update route returns whatever actualizar yields, with no null check.
            ctx.json(clienteService.actualizar(id, datos));
        });

        // DELETE /clientes/:id — elimina un cliente
        app.delete("/clientes/{id}", ctx -> {
            long id = Long.parseLong(ctx.pathParam("id"));
            clienteService.eliminar(id);
            ctx.status(204);
        });
    }
}
