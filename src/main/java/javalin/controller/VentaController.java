/*
 * Registers the /api/ventas routes for recording, processing, reading, invoicing and searching
 * sales, reassigning clients and route status, applying payments, and tracking container (envase)
 * balances and deliveries. Most handlers pass a path id or a JSON map body to VentaService,
 * largely through its static methods, and return the result as JSON. A few build the response here
 * instead. The latest sale comes from the connection manager's max id, a client's pending credit
 * comes from a Cliente entity, and the container listings are flattened field by field into
 * ordered maps.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.List;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import javalin.service.VentaPagosService;
import javalin.service.VentaService;
import modelo.cliente.Cliente;

public final class VentaController {
	public static void registerVentaRoutes(Javalin app, VentaService ventaService, VentaPagosService ventaPagosService) {
		app.post("/api/ventas", context -> {
			Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(ventaService.registrarVenta(raw));
		});
		app.post("/api/ventas/procesar-escritorio", context -> {
			Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(ventaService.procesarVenta(raw));
		});
		app.get("/api/ventas/ultima", context -> {
			// The highest id in the venta table is taken as the latest sale. When it is 0 or less,
			// the response is just {"id": 0} and obtenerVenta is not called.
			int maxId = DatabaseConnectionManager.getInstance().maxId("venta");
			if (maxId <= 0) {
				context.json(Map.of("id", 0));
				return;
			}
			context.json(VentaService.obtenerVenta(maxId));
		});
		app.get("/api/ventas/cliente/{idCliente}/credito-pendiente", context -> {
			int idCliente = Integer.parseInt(context.pathParam("idCliente"));
			// Only the id is set on a new Cliente before getCreditoPendiente is read. The float
			// result is returned next to the requested id.
			Cliente cliente = new Cliente();
			cliente.setId(idCliente);
			float pendiente = cliente.getCreditoPendiente();
			context.json(Map.of("idCliente", idCliente, "pendiente", pendiente));
		});
		app.get("/api/ventas/{id}/desglose-pagos", context -> {
			int idVenta = Integer.parseInt(context.pathParam("id"));
			context.json(ventaPagosService.sumarPagosPorMetodo(idVenta));
		});
		app.get("/api/ventas/{id}", context -> {
			int id = Integer.parseInt(context.pathParam("id"));
			context.json(VentaService.obtenerVenta(id));
		});
		app.post("/api/ventas/{id}/facturar", context -> {
			int id = Integer.parseInt(context.pathParam("id"));
			Map<String, Object> payload = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaService.timbrarVenta(id, payload));
		});
		app.post("/api/ventas/consultar", context -> {
			Map<String, Object> payload = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaService.buscarVentas(payload));
		});
		app.put("/api/ventas/{id}/cliente", context -> {
			int idVenta = Integer.parseInt(context.pathParam("id"));
			Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
			// idCliente must arrive as a JSON number. It is read through Number, so integer and
			// decimal JSON values both become an int, e.g. 12.0 gives 12.
			int idCliente = ((Number) body.get("idCliente")).intValue();
			context.json(VentaService.actualizarClienteVenta(idVenta, idCliente));
		});
		app.put("/api/ventas/cliente", context -> {
			Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
			List<Number> idsNum = (List<Number>) body.get("ids");
			// A missing ids key becomes an empty list, so the service is still called but with no
			// sales. Each element is narrowed with intValue, e.g. [3, 4.0] gives [3, 4].
			List<Integer> ids = idsNum != null ? idsNum.stream().map(Number::intValue).toList() : List.of();
			int idCliente = ((Number) body.get("idCliente")).intValue();
			context.json(VentaService.actualizarClienteVentas(ids, idCliente));
		});
		app.put("/api/ventas/status-ruta", context -> {
			Map<String, Object> body = (Map<String, Object>) context.bodyAsClass(Map.class);
			List<Number> idsNum = (List<Number>) body.get("ids");
			List<Integer> ids = idsNum != null ? idsNum.stream().map(Number::intValue).toList() : List.of();
			// String.valueOf turns a missing statusRuta into the text "null" instead of a Java
			// null before it reaches the service.
			String statusRuta = String.valueOf(body.get("statusRuta"));
			context.json(VentaService.actualizarEstadoRuta(ids, statusRuta));
		});
		app.post("/api/ventas/pagos", context -> {
			Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaService.aplicarPagoVentas(raw));
		});
		app.get("/api/ventas/{id}/envases", context -> {
			int idVenta = Integer.parseInt(context.pathParam("id"));
			java.util.List<modelo.ventas.DetalleVentaEnvase> entidades = new modelo.ventas.DetalleVentaEnvase().findByIdVenta(idVenta);
			java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
			// Each DetalleVentaEnvase becomes a LinkedHashMap, so the JSON keys keep this order.
			// When no product is attached, the description and barcode become empty strings.
			for (modelo.ventas.DetalleVentaEnvase dve : entidades) {
				java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
				row.put("id", dve.getId());
				row.put("idVenta", dve.getIdVenta());
				row.put("idProducto", dve.getIdProducto());
				row.put("productoDescripcion", dve.getProducto() != null ? dve.getProducto().getDescripcion() : "");
				row.put("codigoBarras", dve.getProducto() != null ? dve.getProducto().getCodigoBarras() : "");
				row.put("presentacion", dve.getPresentacion());
				row.put("total", dve.getTotal());
				row.put("recibido", dve.getRecibido());
				row.put("pendiente", dve.getPendiente());
				row.put("fechaActualizado", dve.getFechaActualizado());
				row.put("fechaCreado", dve.getFechaCreado());
				result.add(row);
			}
			context.json(result);
		});
		app.post("/api/ventas/envases/entrega", context -> {
			Map<String, Object> raw = (Map<String, Object>) context.bodyAsClass(Map.class);
			context.json(VentaService.registrarEntregaEnvase(raw));
		});
		app.get("/api/ventas/envases/{idDetalleVentaEnvase}/entregas", context -> {
			int idDVE = Integer.parseInt(context.pathParam("idDetalleVentaEnvase"));
			java.util.List<modelo.ventas.DetalleVentaEnvaseEntrega> entidades = new modelo.ventas.DetalleVentaEnvaseEntrega().findByIdDetalleVentaEnvase(idDVE);
			java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
			// Created inside the handler, so this SimpleDateFormat, which is not thread-safe, is
			// never shared between concurrent requests.
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (modelo.ventas.DetalleVentaEnvaseEntrega d : entidades) {
				java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
				row.put("id", d.getId());
				// A missing employee is reported as id 0 with an empty name and a missing delivery
				// date as an empty string, so every row carries the same keys.
				row.put("idEmpleado", d.getEmpleado() != null ? d.getEmpleado().getId() : 0);
				row.put("empleadoNombre", d.getEmpleado() != null ? d.getEmpleado().getNombre() : "");
				row.put("idDetalleVentaEnvase", d.getIdDetalleVentaEnvase());
				row.put("fechaEntrega", d.getFechaEntrega() != null ? sdf.format(d.getFechaEntrega()) : "");
				row.put("cantidadEntregada", d.getCantidadEntregada());
				result.add(row);
			}
			context.json(result);
		});
	}
}
