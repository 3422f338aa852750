/*
 * Registers the /api/ventas-online routes for listing, importing, reading and changing online
 * sales and their payments. Filters come from query parameters or from a JSON body, and each
 * filter accepts several alias names, resolved by firstQueryParam or firstMapValue. That way the
 * GET list and the POST consultar routes reach listarVentas with the same four filters. Routes on
 * a single sale parse the path id with parseIdPath and turn a null service result into a
 * NotFoundException. Listing and import use static service methods, while payment, return, cancel,
 * location and status changes use the injected instance.
 */
package javalin.controller;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.Map;

import javalin.error.NotFoundException;
import javalin.service.VentaOnlineService;

public final class VentaOnlineController {

	public static void registerVentaOnlineRoutes(Javalin app, VentaOnlineService ventaOnlineService) {
		app.get("/api/ventas-online", context -> context.json(VentaOnlineService.listarVentas(
				firstQueryParam(context, "estado"),
				firstQueryParam(context, "fechaInicio", "fecha_inicio", "fechaIni"),
				firstQueryParam(context, "fechaFin", "fecha_fin", "fechaF"),
				firstQueryParam(context, "barcode", "codigoBarras", "codigo_barras", "codigoBarra"))));

		app.post("/api/ventas-online/consultar", context -> {
			// An empty or whitespace-only body is treated as an empty map, so every filter then
			// resolves to null.
			Map<String, Object> payload = context.body().isBlank() ? Map.of() : (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaOnlineService.listarVentas(
					firstMapValue(payload, "estado"),
					firstMapValue(payload, "fechaInicio", "fecha_inicio", "fechaIni"),
					firstMapValue(payload, "fechaFin", "fecha_fin", "fechaF"),
					firstMapValue(payload, "barcode", "codigoBarras", "codigo_barras", "codigoBarra")));
		});

		app.post("/api/ventas-online/pedidos", context -> {
			Map<String, Object> payload = context.body().isBlank() ? Map.of() : (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaOnlineService.importarVentas(payload));
		});

		app.get("/api/ventas-online/reporte/pagos", context -> context.json(VentaOnlineService.listarPagosPorFecha(
				firstQueryParam(context, "fechaInicio", "fecha_inicio", "fechaIni"),
				firstQueryParam(context, "fechaFin", "fecha_fin", "fechaF"),
				parseIntOrZero(firstQueryParam(context, "idCliente", "id_cliente"), 0))));

		app.get("/api/ventas-online/{id}", context -> {
			int id = parseIdPath(context);
			Map<String, Object> venta = VentaOnlineService.obtenerVentaOnline(id);
			if (venta == null) {
				throw new NotFoundException("VentaOnline", id);
			}
			context.json(venta);
		});

		app.get("/api/ventas-online/{id}/pagos",
				context -> context.json(VentaOnlineService.listarPagosVenta(parseIdPath(context))));

	app.post("/api/ventas-online/{id}/pagos", context -> {
		int id = parseIdPath(context);
		Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
		Map<String, Object> resultado = ventaOnlineService.abonarVenta(id, body);
		if (resultado == null) {
			throw new NotFoundException("VentaOnline", id);
		}
		context.json(resultado);
	});

	app.post("/api/ventas-online/{id}/devoluciones", context -> {
		int id = parseIdPath(context);
		Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
		Map<String, Object> resultado = ventaOnlineService.devolverProducto(id, body);
		if (resultado == null) {
			throw new NotFoundException("VentaOnline", id);
		}
		context.json(resultado);
	});

		app.post("/api/ventas-online/{id}/cancelar", context -> {
			int id = parseIdPath(context);
			Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
			Map<String, Object> resultado = ventaOnlineService.cancelarVenta(id, body);
			if (resultado == null) {
				throw new NotFoundException("VentaOnline", id);
			}
			context.json(resultado);
		});

		app.post("/api/ventas-online/{id}/ubicacion", context -> {
			int id = parseIdPath(context);
			Map<String, Object> resultado = ventaOnlineService.actualizarUbicacion(id);
			if (resultado == null) {
				throw new NotFoundException("VentaOnline", id);
			}
			context.json(resultado);
		});

		app.put("/api/ventas-online/{id}/estado", context -> {
			int id = parseIdPath(context);
			Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
			Map<String, Object> resultado = ventaOnlineService.cambiarEstado(id, body);
			if (resultado == null) {
				throw new NotFoundException("VentaOnline", id);
			}
			context.json(resultado);
		});
	}

	/**
	 * Aliases are tried in the order given, and the first one with non-blank text wins, trimmed.
	 * For example, with fechaInicio absent, fecha_inicio blank and fechaIni set to " x ", the
	 * result is "x". Returns null when no alias has text.
	 */
	private static String firstQueryParam(Context context, String... names) {
		for (String name : names) {
			String value = context.queryParam(name);
			if (value != null && !value.isBlank()) {
				return value.trim();
			}
		}
		return null;
	}

	/**
	 * Works like firstQueryParam but for body values of any type, turned into text with
	 * String.valueOf. Values that are blank or are the word "null" in any case are skipped. So
	 * {"estado":"NULL"} yields null and {"estado":3} yields "3".
	 */
	private static String firstMapValue(Map<?, ?> map, String... names) {
		if (map == null) {
			return null;
		}
		for (String name : names) {
			Object value = map.get(name);
			if (value == null) {
				continue;
			}
			String text = String.valueOf(value).trim();
			if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
				return text;
			}
		}
		return null;
	}

	/**
	 * A non-numeric id is reported as a VentaOnline not-found carrying the raw path text, so a
	 * NumberFormatException never leaves this method.
	 */
	private static int parseIdPath(Context context) {
		String id = context.pathParam("id");
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			throw new NotFoundException("VentaOnline", id);
		}
	}

	private static int parseIntOrZero(String value, int fallback) {
		if (value == null || value.isBlank()) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}
}
