/*
 * Exposes HTTP routes that hand ticket JSON bodies to TicketImportService: one PUT updates a
 * ticket by id, and four POST paths all create a ticket through a shared helper. Each handler
 * reads the body as a generic map and returns the service result as JSON. It turns
 * IllegalArgumentException into a 400 and IllegalStateException into a logged 500, both carrying
 * the exception message.
 */
package javalin.controller;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.Map;

import javalin.service.TicketImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TicketController {
	private static final Logger logger = LoggerFactory.getLogger(TicketController.class);

	/**
	 * Shared by the four creation routes, so a change to body parsing or error mapping here
	 * applies to all of them at once. Its 500 message adds a reminder that the ticket may already
	 * exist in part, so a client checks before sending it again.
	 */
	private static void createTicket(Context context, TicketImportService ticketImportService) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> payload = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(ticketImportService.saveTicket(payload));
		} catch (IllegalArgumentException e) {
			context.status(400).json(Map.of("message", e.getMessage()));
		} catch (IllegalStateException e) {
			logger.error("No se pudo procesar el ticket", e);
			context.status(500).json(Map.of("message", e.getMessage()
					+ " Revisa si el ticket se creó parcialmente antes de reintentar."));
		}
	}

	public static void registerTicketRoutes(Javalin app, TicketImportService ticketImportService) {
		app.put("/api/tickets/{id}/ticket-ai", context -> {
			try {
				// A non-numeric id makes parseInt throw NumberFormatException, a subclass of
				// IllegalArgumentException, so it ends as a 400 just like a validation error from
				// the service.
				int idTicket = Integer.parseInt(context.pathParam("id"));
				@SuppressWarnings("unchecked")
				Map<String, Object> payload = (Map<String, Object>) context.bodyAsClass(Map.class);
				context.json(ticketImportService.updateTicket(idTicket, payload));
			} catch (IllegalArgumentException e) {
				context.status(400).json(Map.of("message", e.getMessage()));
			} catch (IllegalStateException e) {
				logger.error("No se pudo actualizar el ticket", e);
				context.status(500).json(Map.of("message", e.getMessage()));
			}
		});

		app.post("/api/tickets", context -> {
			logger.info("Recibiendo petición POST /api/tickets");
			createTicket(context, ticketImportService);
		});

		app.post("/tickets", context -> {
			logger.info("Recibiendo petición POST /tickets");
			createTicket(context, ticketImportService);
		});

		app.post("/api/tickets/ticket", context -> {
			logger.info("Recibiendo petición POST /api/tickets/ticket");
			createTicket(context, ticketImportService);
		});

		app.post("/tickets/ticket", context -> {
			logger.info("Recibiendo petición POST /tickets/ticket");
			createTicket(context, ticketImportService);
		});
	}
}
