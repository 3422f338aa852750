/*
 * Records supplier purchases and the later payment, supplier change, search and cancellation of
 * those purchases against shared stock, lot, history and cash box records. saveCompra wraps
 * insertCompra in one transaction under SharedLocks.LOCK. insertCompra inserts the header and an
 * optional first payment, raises stock for each detail, expanding packages into their components,
 * and stores expiry lots. It then reduces stock for physical exchanges and credit notes, writes
 * all product history in one batch and returns reloaded products. registrarPago and cancelCompra
 * hold the same lock and their own transaction; cancelCompra reverses stock and asks cashPaidFor
 * how much cash to put back. setProveedor and searchCompras run without the lock.
 */
package javalin.service;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import api.AppStrings;
import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.compra.CambioFisico;
import modelo.compra.Compra;
import modelo.compra.CompraPago;
import modelo.compra.DetalleCompra;
import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.compra.DetalleCompraPaquete;
import modelo.compra.DetalleNotaCredito;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

/** 
 * Registro de compras; se ingresan existencia de compra 
 * con inventario de su respectiva presentación
*/
public final class PurchaseService {

	/**
	 * Applies every stock increase and decrease in insertCompra and reports the previous and new
	 * stock used for history rows; cancelCompra adjusts stock through Producto instead.
	 */
	private final StockService inventoryStock = new StockService();

	/**
	 * Serialises purchase writes with the other methods that hold SharedLocks.LOCK, so two
	 * requests cannot interleave stock or cash box balance updates. Any exception from the header,
	 * stock, lot or history steps rolls back the whole purchase. IllegalArgumentException is
	 * rethrown unchanged so callers can tell bad input from a storage failure; any other exception
	 * becomes IllegalStateException with the cause attached.
	 */
	public final Map<String, Object> saveCompra(final Map<String, Object> body) {
		synchronized (SharedLocks.LOCK) {
			final var db = DatabaseConnectionManager.getInstance();
			try {
				db.beginTransaction();
				final var res = insertCompra(body);
				db.commitTransaction();
				return res;
			} catch (Exception ex) {
				// Rollback runs before rethrowing, so a failure never leaves stock raised without
				// its purchase header.
				db.rollbackTransaction();
				if (ex instanceof IllegalArgumentException iae) throw iae;
				throw new IllegalStateException("No se pudo guardar la compra.", ex);
			}
		}
	}

	/**
	 * Expects an open transaction from saveCompra; each insert and stock change below is undone
	 * only through that caller's rollback.
	 */
	private Map<String, Object> insertCompra(final Map<String, Object> body) {
		if (body == null) throw new IllegalArgumentException("Cuerpo de la compra no puede ser nulo");

		// The box, supplier and employee ids are mandatory and numeric; other fields default to 0,
		// an empty string or false. A key present with a null or non-numeric value fails the cast
		// or unboxing, and saveCompra reports that as a storage failure rather than bad input.
		final int idCaja = requireInt(body, "idCaja");
		final int idProveedor = requireInt(body, "idProveedor");
		final int idEmpleado = requireInt(body, "idEmpleado");
		final String fecha = optString(body, "fecha");
		final float montoPagado = body.containsKey("montoPagado") ? ((Number) body.get("montoPagado")).floatValue() : 0f;
		final float totalPagar = body.containsKey("totalPagar") ? ((Number) body.get("totalPagar")).floatValue() : 0f;
		final String estado = optString(body, "estado");
		final String tipo = optString(body, "tipo");
		final String comentario = body.containsKey("comentario") ? String.valueOf(body.get("comentario")) : "";
		final float pendiente = body.containsKey("pendiente") ? ((Number) body.get("pendiente")).floatValue() : 0f;
		final String formaPago = body.containsKey("formaPago") ? String.valueOf(body.get("formaPago")) : "";
		final float descuento = body.containsKey("descuento") ? ((Number) body.get("descuento")).floatValue() : 0f;
		final boolean isCambioFisico = optBoolean(body, "isCambioFisico");
		final boolean isNotaCredito = optBoolean(body, "isNotaCredito");
		final boolean isApp = optBoolean(body, "isApp");

		// List order matters: detail ids read back after the batch insert are matched to these
		// entries by position.
		final List<Map<String, Object>> detallesInput = (List<Map<String, Object>>) body.get("detalleCompra");
		if (detallesInput == null || detallesInput.isEmpty()) {
			throw new IllegalArgumentException("La compra debe incluir al menos un detalle (detalleCompra)");
		}

		final var proveedor = new Proveedor(idProveedor);
		final var empleado = new Employee(idEmpleado);
		// optString returns null for a missing key, so nulls are replaced with empty strings
		// before building the header.
		final var compra = new Compra(idCaja, proveedor, empleado, fecha, montoPagado, totalPagar,
				estado != null ? estado : "", tipo != null ? tipo : "", comentario != null ? comentario : "",
				pendiente, formaPago != null ? formaPago : "", descuento,
				isCambioFisico, isNotaCredito, isApp);
		// insert returns the generated id; a non-positive value aborts, and saveCompra rolls the
		// transaction back.
		final int idCompra = compra.insert();
		if (idCompra <= 0) throw new IllegalStateException("No se pudo guardar la compra.");
		compra.setId(idCompra);

		final String now = AppUtils.currentDateTime();
		// An initial payment is only recorded when montoPagado is positive. The box balance only
		// drops for cash: with saldo 1000 and 300 paid in EFECTIVO the movement goes 1000 to 700,
		// while 300 paid by card leaves both ends at 1000. cashPaidFor later reads that difference
		// to know what cash to return on cancellation.
		if (montoPagado > 0) {
			// An idCaja of zero or less falls back to box 1.
			var caja = new Caja(idCaja > 0 ? idCaja : 1);
			var pago = new CompraPago(caja.getId(), idCompra, idEmpleado, now, montoPagado,
					AppStrings.NONE_LABEL, "", "CRÉDITO PAGADO");
			pago.insert();

			float saldoPrevio = caja.getSaldo();
			// formaPago defaults to an empty string, so a missing or blank value is treated as
			// EFECTIVO here.
			String forma = formaPago != null ? formaPago.trim() : "EFECTIVO";
			if (forma.isEmpty()) forma = "EFECTIVO";
			String movimiento = forma;
			if ("EFECTIVO".equalsIgnoreCase(forma)) {
				// For cash, the movement label depends on the header state: PAGADO gives COMPRA DE
				// CONTADO, any other state COMPRA A CRÉDITO; other payment forms use the form
				// itself as the label.
				movimiento = "PAGADO".equalsIgnoreCase(estado) ? "COMPRA DE CONTADO" : "COMPRA A CRÉDITO";
				caja.setSaldo(saldoPrevio - montoPagado);
				caja.update();
			}
			// The description "COMPRA #" plus the id is the exact key cashPaidFor matches, so
			// changing this text stops cancellations from finding the payment.
			var cajaMovimiento = new CajaMovimiento(caja.getId(), idEmpleado, now, saldoPrevio, movimiento,
					montoPagado, "COMPRA #" + idCompra, caja.getSaldo(), compra.getComentario(), "");
			cajaMovimiento.insert();
		}

		final ArrayList<DetalleCompra> detallesCompra = new ArrayList<>();
		final List<HistorialProducto> historiales = new ArrayList<>();
		// One timestamp is shared by every history row of this purchase, so those rows group
		// together.
		final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// App purchases are tagged separately in history type and description.
		final String tipoHistorial = isApp ? "COMPRA/APP" : "COMPRA";
		final String descHistorial = isApp ? "COMPRA #" + idCompra + " APP" : "COMPRA #" + idCompra;

		// These maps are keyed by package id. Quantities of repeated package lines are summed with
		// merge, while the stock, presentation and factor keep the first line's values through
		// putIfAbsent. Insertion order keeps history rows in request order.
		final Map<Integer, Float> idProductoPantalla = new LinkedHashMap<>();
		final Map<Integer, String> cantidadPresPantalla = new LinkedHashMap<>();
		final Map<Integer, Float> existenciasActualizadas = new LinkedHashMap<>();
		final Map<Integer, Float> factorPresentacionTracking = new LinkedHashMap<>();
		// Collects every product touched, including package components, exchanges and credit
		// notes, in first-seen order for the response.
		final Set<Integer> idProductosPantalla = new LinkedHashSet<>();

		for (var d : detallesInput) {
			final int idProducto = requireInt(d, "idProducto");
			final float cantidad = d.containsKey("cantidad") ? ((Number) d.get("cantidad")).floatValue() : 0f;
			final float precioCompra = d.containsKey("precioCompra") ? ((Number) d.get("precioCompra")).floatValue() : 0f;
			final float subImporte = d.containsKey("subImporte") ? ((Number) d.get("subImporte")).floatValue() : 0f;
			final float iva = d.containsKey("iva") ? ((Number) d.get("iva")).floatValue() : 0f;
			final float descuentoDet = d.containsKey("descuento") ? ((Number) d.get("descuento")).floatValue() : 0f;
			final float ieps = d.containsKey("ieps") ? ((Number) d.get("ieps")).floatValue() : 0f;
			final String presentacionDet = (d.containsKey("presentacion") && d.get("presentacion") != null)
					? String.valueOf(d.get("presentacion")) : "";
			final float importe = d.containsKey("importe") ? ((Number) d.get("importe")).floatValue() : 0f;
			final String estadoDet = (d.containsKey("estado") && d.get("estado") != null)
					? String.valueOf(d.get("estado")) : "";
			final float cantidadPresentacionSnapshot = d.containsKey("cantidadPresentacion")
					&& d.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 0f;
			final boolean isLoteCaducidad = optBoolean(d, "isLoteCaducidad");

			var producto = new Producto(idProducto);
			// A line counts as a package if either the product or the request line says so.
			final boolean isPaquete = producto.isPaquete() || optBoolean(d, "isPaquete");
			PrecioCompra pc = producto.getPrecioCompra(presentacionDet);
			// Units per presentation: the client snapshot if positive, else the PrecioCompra
			// quantity if positive, else 1. Example: 3 boxes of 12 raise stock by 36 in the
			// single-product branch.
			float cantidadPresDetalle = cantidadPresentacionSnapshot > 0f ? cantidadPresentacionSnapshot
					: (pc != null && pc.getCantidad() > 0 ? pc.getCantidad() : 1f);
			
			float existenciaActualizada = producto.getExistencia();
			float existenciaParaDetalle = existenciaActualizada;
			idProductosPantalla.add(idProducto);

			// For packages with components, each component's stock rises by cantidad times its
			// per-pack quantity; e.g. 2 packs holding 6 units add 12. The presentation factor is
			// not applied here. The package's own stock is not incremented but recomputed from its
			// components after all lines.
			if (isPaquete && producto.getComponentes() != null && !producto.getComponentes().isEmpty()) {
				existenciasActualizadas.putIfAbsent(idProducto, existenciaActualizada);
				idProductoPantalla.merge(idProducto, cantidad, Float::sum);
				cantidadPresPantalla.putIfAbsent(idProducto, presentacionDet);
				factorPresentacionTracking.putIfAbsent(idProducto, cantidadPresDetalle);
				for (final var comp : producto.getComponentes()) {
					final int idChild = comp.getProducto().getId();
					idProductosPantalla.add(idChild);
					final float qtyPack = cantidad * comp.getCantidad();
					final StockService.StockChange packageStock;
					try {
						// Any stock failure aborts the purchase and names the component id.
						packageStock = inventoryStock.increaseStock(idChild, qtyPack);
					} catch (Exception ex) {
						throw new IllegalStateException("No se pudo actualizar existencia del subproducto " + idChild, ex);
					}
					// One history row per component records the pack quantity, with the
					// component's per-pack quantity as the factor.
					historiales.add(new HistorialProducto(idCaja, idChild, idEmpleado,
							packageStock.getPreviousStock(), tipoHistorial, cantidad, presentacionDet, comp.getCantidad(),
							packageStock.getNewStock(), descHistorial, timestamp, ""));
				}
			} else {
				// Also taken by package-flagged lines whose product has no components, which are
				// then stocked like a single product.
				final float qtyBase = cantidad * cantidadPresDetalle; // cantidad * factor
				final StockService.StockChange singleStock;
				try {
					singleStock = inventoryStock.increaseStock(idProducto, qtyBase);
				} catch (Exception ex) {
					throw new IllegalStateException("No se pudo actualizar existencia del producto " + idProducto, ex);
				}
				// The detail stores the stock from before this purchase; package lines keep the
				// value loaded from the product.
				existenciaActualizada = singleStock.getPreviousStock();
				existenciaParaDetalle = existenciaActualizada;
				historiales.add(new HistorialProducto(idCaja, idProducto, idEmpleado,
						existenciaActualizada, tipoHistorial, cantidad, presentacionDet, cantidadPresDetalle,
						singleStock.getNewStock(), descHistorial, timestamp, ""));
			}

			final var det = new DetalleCompra(producto, idCompra, existenciaParaDetalle, cantidad,
					precioCompra, subImporte, iva, descuentoDet, ieps, presentacionDet, importe,
					estadoDet, cantidadPresDetalle, isPaquete, isLoteCaducidad);
			detallesCompra.add(det);
		}

		// The batch insert does not hand back generated ids, so they are read back by purchase id.
		DetalleCompra.insertAll(detallesCompra);

		final DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
		// Ids are read in ascending order on the premise that the batch assigned them in list
		// order, so index i pairs with detallesInput i; idCompra is an int, so only digits enter
		// the SQL text.
		final var rows = db.queryRows("SELECT id FROM detalle_compra WHERE id_compra = " + idCompra + " ORDER BY id ASC");
		final List<Integer> ids = new ArrayList<>();
		for (final String[] r : rows) {
			ids.add(Integer.parseInt(r[0]));
		}
		// Fewer stored rows than request lines aborts the whole purchase.
		if (ids.size() < detallesInput.size()) {
			throw new IllegalStateException("No se guardaron todos los detalles de la compra.");
		}

		for (int i = 0; i < detallesInput.size() && i < ids.size(); i++) {
			final int detId = ids.get(i);
			final DetalleCompra det = detallesCompra.get(i);
			det.setId(detId);
			Producto paquete;
			// The product is reloaded to get its components. Each component's quantity is rounded
			// to a whole number: a per-pack 1.5 times 3 packs gives 4.5, stored as 5.
			if (det.getProducto().isPaquete()
					&& (paquete = new Producto(det.getProducto().getId())).getComponentes() != null) {
				for (final var comp : paquete.getComponentes()) {
					int qtyChild = Math.round(comp.getCantidad() * det.getCantidad());
					new DetalleCompraPaquete(detId, comp.getProducto(), qtyChild).insert();
				}
			}

			// Guardar lotes de caducidad para este detalle (si aplica).
			final var detalleMap = detallesInput.get(i);
			// Lots are stored only when the line is flagged and sends a lotesCaducidad list.
			// Entries with a blank lot name are skipped. The date is read from fechaCaducidad or
			// fecha_caducidad, and a missing quantity counts as 0.
			if (optBoolean(detalleMap, "isLoteCaducidad") && detalleMap.containsKey("lotesCaducidad")) {
				final int idProducto = requireInt(detalleMap, "idProducto");
				final String presentacionDet = detalleMap.containsKey("presentacion")
						? String.valueOf(detalleMap.get("presentacion"))
						: "";
				// Existing lots are loaded once per line and matched by name ignoring case. A
				// match has its remaining quantity raised; otherwise a new lot is inserted and
				// appended, so a repeated name later in the same line adds to it instead of
				// creating a duplicate.
				final var lotExistentes = new LoteCaducidad().listarPorProducto(idProducto);
				final List<Map<String, Object>> lotes = (List<Map<String, Object>>) detalleMap.get("lotesCaducidad");
				for (var loteMap : lotes) {
					final String nombreLote = String.valueOf(loteMap.getOrDefault("lote", "")).trim();
					if (nombreLote.isEmpty())
						continue;
					final String fechaCad = String.valueOf(loteMap.getOrDefault("fechaCaducidad",
							loteMap.getOrDefault("fecha_caducidad", "")));
					final float cantLote = ((Number) loteMap.getOrDefault("cantidad", 0)).floatValue();

					new DetalleCompraLoteCaducidad(detId, nombreLote, fechaCad, cantLote).insert();

					// Agregar existencias o crear lote nuevo
					LoteCaducidad loteExistente = null;
					if (lotExistentes != null) {
						for (final var l : lotExistentes) {
							if (l.getLote().equalsIgnoreCase(nombreLote)) {
								loteExistente = l;
								break;
							}
						}
					}
					if (loteExistente != null) {
						loteExistente.setExistenciaFinal(loteExistente.getExistenciaFinal() + cantLote);
						loteExistente.update();
					} else {
						final var nuevoLote = new LoteCaducidad(idProducto, nombreLote, fechaCad, cantLote,
								presentacionDet);
						nuevoLote.insert();
						lotExistentes.add(nuevoLote);
					}
				}
			}
		}

		// Each physical exchange is stored with the product's stock before the change, then
		// removes cantidad times factor from stock. For example, 2 units of a presentation of 10
		// subtract 20. The state defaults to "vendido", and the history row carries a negative
		// quantity.
		final List<Map<String, Object>> cambiosFisicosInput = (List<Map<String, Object>>) body.get("cambiosFisicos");
		if (cambiosFisicosInput != null && !cambiosFisicosInput.isEmpty()) {
			for (final var cfMap : cambiosFisicosInput) {
				final int idProducto = requireInt(cfMap, "idProducto");
				final float cantidad = cfMap.containsKey("cantidad") ? ((Number) cfMap.get("cantidad")).floatValue() : 0f;
				final float precioCompra = cfMap.containsKey("precioCompra") ? ((Number) cfMap.get("precioCompra")).floatValue() : 0f;
				final float subImporte = cfMap.containsKey("subImporte") ? ((Number) cfMap.get("subImporte")).floatValue() : 0f;
				final float iva = cfMap.containsKey("iva") ? ((Number) cfMap.get("iva")).floatValue() : 0f;
				final float descuentoDet = cfMap.containsKey("descuento") ? ((Number) cfMap.get("descuento")).floatValue() : 0f;
				final float ieps = cfMap.containsKey("ieps") ? ((Number) cfMap.get("ieps")).floatValue() : 0f;
				final String presentacion = (cfMap.containsKey("presentacion") && cfMap.get("presentacion") != null)
						? String.valueOf(cfMap.get("presentacion")) : "";
				final float importe = cfMap.containsKey("importe") ? ((Number) cfMap.get("importe")).floatValue() : 0f;
				final String estadoDet = (cfMap.containsKey("estado") && cfMap.get("estado") != null)
						? String.valueOf(cfMap.get("estado")) : "vendido";
				final float cantidadPresentacion = cfMap.containsKey("cantidadPresentacion")
						&& cfMap.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 0f;

				var producto = new Producto(idProducto);
				PrecioCompra pc = producto.getPrecioCompra(presentacion);
				float factor = cantidadPresentacion > 0 ? cantidadPresentacion : (pc != null && pc.getCantidad() > 0 ? pc.getCantidad() : 1f);
				
				idProductosPantalla.add(idProducto);

				var cambioFisico = new CambioFisico(producto, idCompra, producto.getExistencia(), cantidad,
						precioCompra, subImporte, iva, descuentoDet, ieps, presentacion, importe, estadoDet, factor,
						producto.isPaquete(), producto.isLoteCaducidad());
				cambioFisico.insert();

				float qtyBase = cantidad * factor;
				// CRÍTICO: El cambio físico es pérdida de inventario (reduce existencia)
				final StockService.StockChange cambioStock;
				try {
					// The same increaseStock call is used with a negative amount to lower stock.
					cambioStock = inventoryStock.increaseStock(idProducto, -qtyBase);
				} catch (Exception ex) {
					throw new IllegalStateException("No se pudo aplicar cambio físico del producto " + idProducto, ex);
				}
				
				historiales.add(new HistorialProducto(idCaja, idProducto, idEmpleado,
						cambioStock.getPreviousStock(), "CAMBIO FISICO", -cantidad, presentacion, factor,
						cambioStock.getNewStock(), "COMPRA #" + idCompra + " (CAMBIO FISICO)", timestamp, ""));
			}
		}

		// Credit notes follow the same steps as physical exchanges and also reduce stock, with
		// their own history type and description.
		final List<Map<String, Object>> notasCreditoInput = (List<Map<String, Object>>) body.get("notasCredito");
		if (notasCreditoInput != null && !notasCreditoInput.isEmpty()) {
			for (final var ncMap : notasCreditoInput) {
				final int idProducto = requireInt(ncMap, "idProducto");
				final float cantidad = ncMap.containsKey("cantidad") ? ((Number) ncMap.get("cantidad")).floatValue() : 0f;
				final float precioCompra = ncMap.containsKey("precioCompra") ? ((Number) ncMap.get("precioCompra")).floatValue() : 0f;
				final float subImporte = ncMap.containsKey("subImporte") ? ((Number) ncMap.get("subImporte")).floatValue() : 0f;
				final float iva = ncMap.containsKey("iva") ? ((Number) ncMap.get("iva")).floatValue() : 0f;
				final float descuentoDet = ncMap.containsKey("descuento") ? ((Number) ncMap.get("descuento")).floatValue() : 0f;
				final float ieps = ncMap.containsKey("ieps") ? ((Number) ncMap.get("ieps")).floatValue() : 0f;
				final String presentacion = (ncMap.containsKey("presentacion") && ncMap.get("presentacion") != null)
						? String.valueOf(ncMap.get("presentacion")) : "";
				final float importe = ncMap.containsKey("importe") ? ((Number) ncMap.get("importe")).floatValue() : 0f;
				final String estadoDet = (ncMap.containsKey("estado") && ncMap.get("estado") != null)
						? String.valueOf(ncMap.get("estado")) : "vendido";
				final float cantidadPresentacion = ncMap.containsKey("cantidadPresentacion")
						&& ncMap.get("cantidadPresentacion") instanceof Number n ? n.floatValue() : 0f;

				var producto = new Producto(idProducto);
				PrecioCompra pc = producto.getPrecioCompra(presentacion);
				float factor = cantidadPresentacion > 0 ? cantidadPresentacion : (pc != null && pc.getCantidad() > 0 ? pc.getCantidad() : 1f);

				idProductosPantalla.add(idProducto);

				var notaCredito = new DetalleNotaCredito(producto, idCompra, producto.getExistencia(), cantidad,
						precioCompra, subImporte, iva, descuentoDet, ieps, presentacion, importe, estadoDet, factor,
						producto.isPaquete(), producto.isLoteCaducidad());
				notaCredito.insert();

				float qtyBase = cantidad * factor;
				// CRÍTICO: La nota de crédito es pérdida de inventario (reduce existencia) igual que el cambio físico
				final StockService.StockChange notaCreditoStock;
				try {
					notaCreditoStock = inventoryStock.increaseStock(idProducto, -qtyBase);
				} catch (Exception ex) {
					throw new IllegalStateException("No se pudo aplicar nota de crédito del producto " + idProducto, ex);
				}

				historiales.add(new HistorialProducto(idCaja, idProducto, idEmpleado,
						notaCreditoStock.getPreviousStock(), "NOTA DE CREDITO", -cantidad, presentacion, factor,
						notaCreditoStock.getNewStock(), "COMPRA #" + idCompra + " (NOTA DE CREDITO)", timestamp, ""));
			}
		}

		// Recalcular la existencia de los paquetes comprados y registrar su historial
		for (var entry : existenciasActualizadas.entrySet()) {
			// Each purchased package's stock is recomputed from its components' current stock and
			// stored. Its history row spans from the stock before the purchase to the derived
			// value, with the summed quantity; e.g. one component at 30 units with 6 per pack
			// gives 5.
			int idProducto = entry.getKey();
			float existenciaActualizada = entry.getValue();
			final var p = new Producto(idProducto);
			float existencia = presentationStock(p);
			p.actualizarExistencia(existencia);
			historiales.add(new HistorialProducto(idCaja, idProducto, idEmpleado,
					existenciaActualizada, tipoHistorial, idProductoPantalla.getOrDefault(idProducto, 0f), cantidadPresPantalla.getOrDefault(idProducto, ""),
					factorPresentacionTracking.getOrDefault(idProducto, 1f),
					existencia, descHistorial, timestamp, ""));
		}
		// History is written in one batch only after every stock change has succeeded, so a
		// failing line leaves no partial history behind the rollback.
		if (!historiales.isEmpty()) {
			final var historialService = new HistorialProducto();
			historialService.guardarLote(historiales);
		}

		// Recargar productos afectados (compra / cambio físico / nota de crédito) para
		// exponer existencia actualizada en la respuesta HTTP.
		final List<Map<String, Object>> productosRespuesta = new ArrayList<>();
		// productosMapas holds the same map objects placed under "producto" in productosRespuesta.
		final List<Map<String, Object>> productosMapas = new ArrayList<>();
		// CRÍTICO: Incluir todos los productos de la compra en la respuesta
		for (int idProducto : idProductosPantalla) {
			// Each touched product is reloaded so the response shows stock after packages,
			// exchanges and credit notes.
			Producto pAct = new Producto(idProducto);
			Map<String, Object> dtoPantalla = new HashMap<>();
			dtoPantalla.put("idProducto", idProducto);
			dtoPantalla.put("existencia", pAct.getExistencia());
			Map<String, Object> prodMap = EntityMapper.productToMap(pAct);
			dtoPantalla.put("producto", prodMap);
			productosRespuesta.add(dtoPantalla);
			productosMapas.add(prodMap);
		}
		// "detalleCompra" in the response lists touched products with their stock, not the stored
		// purchase details.
		final Map<String, Object> result = new HashMap<>();
		result.put("id", idCompra);
		result.put("detalleCompra", productosRespuesta);
		result.put("productosActualizados", productosMapas);
		return result;
	}

	/**
	 * A product without components returns its own stock. With one component it returns that
	 * component's stock divided by its per-pack quantity, e.g. 30 / 6 = 5. With several it divides
	 * the summed stock by the summed quantities: A at 20 with 2 per pack and B at 10 with 3 give
	 * 30 / 5 = 6. A zero quantity yields 0, and fractions are kept.
	 */
	private static float presentationStock(final Producto producto) {
		if (producto.getComponentes() == null || producto.getComponentes().isEmpty()) {
			return producto.getExistencia();
		}
		// cuando es un paquete con un solo producto
		if (producto.getComponentes().size() == 1) {
			final var rel = producto.getComponentes().get(0);
			final var child = new modelo.producto.Producto(rel.getProducto().getId());
			if (rel.getCantidad() > 0) return child.getExistencia() / rel.getCantidad();
			return 0f;
		}
		float totalExistencia = 0;
		float totalCantidad = 0;
		for (final var rel : producto.getComponentes()) {
			totalExistencia += new modelo.producto.Producto(rel.getProducto().getId()).getExistencia();
			totalCantidad += rel.getCantidad();
		}
		if (totalCantidad > 0) return totalExistencia / totalCantidad;
		return 0f;
	}

	/**
	 * Only Number values pass, truncated by intValue (3.9 becomes 3); a numeric string such as "5"
	 * is rejected.
	 */
	private static int requireInt(final Map<String, Object> map, final String key) {
		if (!map.containsKey(key)) throw new IllegalArgumentException("Falta el campo requerido: " + key);
		final Object v = map.get(key);
		if (v instanceof Number n) return n.intValue();
		throw new IllegalArgumentException("El campo " + key + " debe ser numérico");
	}

	/**
	 * A missing key and an explicit null both give null; any other value is converted with
	 * String.valueOf.
	 */
	private static String optString(final Map<String, Object> map, final String key) {
		final Object v = map.get(key);
		return v == null ? null : String.valueOf(v);
	}

	/**
	 * Accepts Boolean, the strings "true" (any case) or "1", and numbers whose int value is
	 * nonzero, so 0.5 is false; anything else is false.
	 */
	private static boolean optBoolean(final Map<String, Object> map, final String key) {
		if (!map.containsKey(key)) return false;
		final Object value = map.get(key);
		if (value instanceof Boolean b) return b;
		if (value instanceof String s) return "true".equalsIgnoreCase(s) || "1".equals(value);
		if (value instanceof Number n) return n.intValue() != 0;
		return false;
	}

	/**
	 * Checks that the supplier exists, then requires the update to touch exactly one purchase.
	 * Both checks throw IllegalArgumentException, which the catch rolls back and rethrows
	 * unchanged. The result map is immutable.
	 */
	public static Map<String, Object> setProveedor(final int idCompra, final int idProveedor) {
		if (idCompra <= 0 || idProveedor <= 0) {
			throw new IllegalArgumentException("Compra y proveedor requeridos");
		}
		final var db = DatabaseConnectionManager.getInstance();
		try {
			db.beginTransaction();
			try (var conn = db.getConnection();
				 var stmtFind = conn.prepareStatement("SELECT id FROM proveedor WHERE id = ?")) {
				stmtFind.setInt(1, idProveedor);
				try (var rs = stmtFind.executeQuery()) {
					if (!rs.next()) {
						throw new IllegalArgumentException("Proveedor no encontrado");
					}
				}
				try (var stmtUpdate = conn.prepareStatement("UPDATE compra SET id_proveedor = ? WHERE id = ?")) {
					stmtUpdate.setInt(1, idProveedor);
					stmtUpdate.setInt(2, idCompra);
					int updated = stmtUpdate.executeUpdate();
					if (updated != 1) {
						throw new IllegalArgumentException("Compra no encontrada");
					}
				}
			}
			db.commitTransaction();
			return Map.of(
					"success", Boolean.TRUE,
					"idCompra", idCompra,
					"idProveedor", idProveedor
			);
		} catch (Exception ex) {
			db.rollbackTransaction();
			if (ex instanceof IllegalArgumentException iae) throw iae;
			throw new IllegalStateException("No se pudo actualizar el proveedor", ex);
		}
	}

	/**
	 * Builds a parameterised query from optional filters. The detail and product joins exist so
	 * the barcode filter can match, and GROUP BY v.id collapses the result to one row per
	 * purchase. A null body returns every purchase.
	 */
	public static List<String[]> searchCompras(final Map<String, Object> body) {
		String estado = body == null || body.get("estado") == null ? "TODOS" : body.get("estado").toString().trim();
		// One pair of surrounding single quotes is stripped, so "'PAGADO'" filters by PAGADO.
		if (estado.startsWith("'") && estado.endsWith("'") && estado.length() >= 2) {
			estado = estado.substring(1, estado.length() - 1);
		}

		final String fechaInicio = body == null || body.get("fechaInicio") == null
				? null : body.get("fechaInicio").toString().trim();
		final String fechaFin = body == null || body.get("fechaFin") == null
				? null : body.get("fechaFin").toString().trim();
		final String barcode = body == null || body.get("barcode") == null
				? "" : body.get("barcode").toString().trim();
		// A supplier id is used only when sent as a number.
		final int idProveedor = body == null || !(body.get("idProveedor") instanceof Number n) ? 0 : n.intValue();
		// Flags are read through Boolean.parseBoolean of the value's text, so only "true" in any
		// case enables them; a numeric 1 does not.
		final int isCambioFisico = body != null && Boolean.parseBoolean(String.valueOf(body.get("isCambioFisico"))) ? 1 : 0;
		final int isNotaCredito = body != null && Boolean.parseBoolean(String.valueOf(body.get("isNotaCredito"))) ? 1 : 0;

		final StringBuilder sql = new StringBuilder("SELECT \n" +
				"v.id,\n" +
				"e.nombre as empledo,\n" +
				"c.nombre as proveedor,\n" +
				"v.fecha,v.monto_pagado,v.total_pagar,v.pendiente,v.estado,v.forma_pago,v.comentario\n" +
				"FROM compra as v\n" +
				"INNER JOIN proveedor as c on c.id=v.id_proveedor\n" +
				"INNER JOIN empleado as e on v.id_empleado=e.id\n" +
				"INNER JOIN detalle_compra as dc on v.id=dc.id_compra\n" +
				"INNER JOIN producto as p on p.id=dc.id_producto\n" +
				" WHERE 1=1");
		final List<Object> params = new ArrayList<>();

		if (!"TODOS".equalsIgnoreCase(estado) && !estado.isEmpty()) {
			sql.append(" AND v.estado = ?");
			params.add(estado);
		}
		if (idProveedor > 0) {
			sql.append(" AND v.id_proveedor = ?");
			params.add(idProveedor);
		}
		if (!barcode.isEmpty()) {
			sql.append(" AND p.codigo_barras = ?");
			params.add(barcode);
		}
		// Filtro para cambios físicos y notas de crédito
		if (isCambioFisico != 0 && isNotaCredito != 0) {
			// Si ambos filtros están seleccionados, mostrar las compras
			// que sean cambios físicos O notas de crédito
			sql.append(" AND ((v.is_cambio_fisico=1 OR v.is_cambio_fisico='1' OR v.is_cambio_fisico='true') OR (v.is_nota_credito=1 OR v.is_nota_credito='1' OR v.is_nota_credito='true'))");
		} else if (isCambioFisico != 0) {
			// The flag columns are compared with 1, '1' and 'true' to match any of those stored
			// forms.
			sql.append(" AND (v.is_cambio_fisico=1 OR v.is_cambio_fisico='1' OR v.is_cambio_fisico='true')");
		} else if (isNotaCredito != 0) {
			sql.append(" AND (v.is_nota_credito=1 OR v.is_nota_credito='1' OR v.is_nota_credito='true')");
		}

		// With both dates, an end value that parses as yyyy-MM-dd is moved to the next day so
		// BETWEEN includes rows timestamped during the end day. The parse reads the leading date,
		// so an end with a time also becomes the next midnight; if parsing fails the raw end is
		// used. A start alone becomes a prefix LIKE, and an end alone is ignored.
		if (fechaInicio != null && !fechaInicio.isEmpty()) {
			if (fechaFin != null && !fechaFin.isEmpty()) {
				// Si solo viene fecha (sin hora) en fechaFin, incluir todo el día
				String fechaFinEfectiva = fechaFin;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date d = sdf.parse(fechaFin);
					d = AppUtils.addDays(d, 1);
					fechaFinEfectiva = sdf.format(d);
				} catch (Exception ignored) {}
				sql.append(" AND v.fecha BETWEEN ? AND ?");
				params.add(fechaInicio);
				params.add(fechaFinEfectiva);
			} else {
				sql.append(" AND v.fecha LIKE ?");
				params.add(fechaInicio + "%");
			}
		}

		sql.append(" GROUP BY v.id ORDER BY v.fecha DESC, v.id DESC");

		final var results = new ArrayList<String[]>();

		try {
			try (var conn = DatabaseConnectionManager.getInstance().getConnection();
				 var stmt = conn.prepareStatement(sql.toString())) {
				// Integer parameters are bound with setInt and all others as strings, matching the
				// order of the appended placeholders.
				for (int i = 0; i < params.size(); i++) {
					Object param = params.get(i);
					if (param instanceof Integer) {
						stmt.setInt(i + 1, (Integer) param);
					} else {
						stmt.setString(i + 1, String.valueOf(param));
					}
				}
				try (var rs = stmt.executeQuery()) {
					// Each row is returned as strings in SELECT column order, with SQL nulls
					// turned into empty strings.
					int columnCount = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						String[] row = new String[columnCount];
						for (int i = 0; i < columnCount; i++) {
							String value = rs.getString(i + 1);
							row[i] = value != null ? value : "";
						}
						results.add(row);
					}
				}
			}
		} catch (Exception ex) {
			// Any SQL or connection failure is reported as IllegalStateException carrying the
			// driver message.
			throw new IllegalStateException("Error al consultar compras: " + ex.getMessage(), ex);
		}
		return results;
	}

	/**
	 * Only PENDIENTE purchases accept payments. The amount must be finite, positive and no more
	 * than the pending balance plus a 0.00005 tolerance. Box and employee default to 1 when not
	 * sent.
	 */
	public static Map<String, Object> registrarPago(final int idCompra, final Map<String, Object> map) {
		synchronized (SharedLocks.LOCK) {

		final var db = DatabaseConnectionManager.getInstance();
		try {
			db.beginTransaction();

			var compra = new Compra(idCompra);
			if (compra.getId() <= 0) {
				throw new IllegalArgumentException("Compra no encontrada: " + idCompra);
			}

			final String estadoActual = compra.getEstado();
			if (!"PENDIENTE".equalsIgnoreCase(estadoActual)) {
				throw new IllegalStateException("La compra ya se encuentra " + estadoActual);
			}

			final float cantidadPagado = (map != null && map.containsKey("cantidadPagado"))
					? ((Number) map.get("cantidadPagado")).floatValue()
					: 0f;
			if (!Float.isFinite(cantidadPagado) || cantidadPagado <= 0) {
				throw new IllegalArgumentException("El monto a pagar debe ser mayor a 0");
			}

			final int idCaja = (map != null && map.containsKey("idCaja")) ? ((Number) map.get("idCaja")).intValue() : 1;
			final int idEmpleado = (map != null && map.containsKey("idEmpleado")) ? ((Number) map.get("idEmpleado")).intValue() : 1;
			final String formaPago = (map != null && map.containsKey("formaPago")) ? String.valueOf(map.get("formaPago")) : "EFECTIVO";
			final String comentario = (map != null && map.containsKey("comentario")) ? String.valueOf(map.get("comentario")) : "";
			final String comprobante = (map != null && map.containsKey("comprobante")) ? String.valueOf(map.get("comprobante")) : "";

			if (idCaja <= 0 || idEmpleado <= 0
					|| !Float.isFinite(compra.getPendiente()) || compra.getPendiente() <= 0
					|| cantidadPagado - compra.getPendiente() > 0.00005f) {
				throw new IllegalArgumentException("El pago excede el saldo actual o los datos son inválidos; actualice la compra");
			}

			final var caja = new Caja(idCaja);
			final float montoPagado = cantidadPagado;
			// Example: pending 500, paying 200 adds 200 to montoPagado and leaves 300, with the
			// state still PENDIENTE; a later payment of 300 sets PAGADO and pending 0. The pending
			// value is set after recalcularSaldo, so this one is in place when update runs.
			final float pendiente = Math.max(0, compra.getPendiente() - montoPagado);
			compra.setMontoPagado(compra.getMontoPagado() + montoPagado);
			compra.recalcularSaldo();
			if (pendiente <= 0.00005f) {
				compra.setEstado("PAGADO");
				compra.setPendiente(0f);
			} else {
				compra.setPendiente(Math.max(0f, pendiente));
			}
			compra.update();

			// The payment row records the form after "CRÉDITO PAGADO/"; cashPaidFor counts these
			// rows against cash movements when cancelling.
			var compraPago = new CompraPago(caja.getId(), idCompra, idEmpleado, AppUtils.currentDateTime(),
					montoPagado, comprobante, comentario, "CRÉDITO PAGADO/" + formaPago);
			compraPago.insert();

			float saldoAnterior = caja.getSaldo();
			String tipoMovimiento = "CRÉDITO PAGADO";
			// The listed electronic forms only add a suffix to the movement type and leave the box
			// balance unchanged. Any other text, including EFECTIVO, takes the default branch,
			// lowers the balance by the payment and keeps the plain "CRÉDITO PAGADO" type.
			switch (formaPago.toUpperCase()) {
				case "TRANSFERENCIA" -> tipoMovimiento += "/TRANSFERENCIA";
				case "TRANSFERENCIA ELECTRÓNICA" -> tipoMovimiento += "/TRANSFERENCIA ELECTRÓNICA";
				case "CODI" -> tipoMovimiento += "/CODI";
				case "DIMO" -> tipoMovimiento += "/DIMO";
				case "TARJETA DE DÉBITO" -> tipoMovimiento += "/TARJETA DE DÉBITO";
				case "TARJETA DE CRÉDITO" -> tipoMovimiento += "/TARJETA DE CRÉDITO";
				default -> {
					caja.setSaldo(caja.getSaldo() - montoPagado);
					caja.update();
				}
			}

			// The movement records the balance before and after. For electronic forms both are
			// equal, so cashPaidFor treats that payment as zero cash.
			var movimiento = new CajaMovimiento(caja.getId(), idEmpleado, AppUtils.currentDateTime(), saldoAnterior,
					tipoMovimiento, montoPagado, "COMPRA #" + compra.getId(), caja.getSaldo(), comentario, comprobante);
			movimiento.insert();

			db.commitTransaction();

			Map<String, Object> result = new HashMap<>();
			result.put("success", Boolean.TRUE);
			result.put("idCompra", idCompra);
			result.put("montoPagado", compra.getMontoPagado());
			result.put("pendiente", compra.getPendiente());
			result.put("estado", compra.getEstado());
			return result;
		} catch (Exception ex) {
			db.rollbackTransaction();
			if (ex instanceof IllegalArgumentException iae) throw iae;
			throw new IllegalStateException("Error al registrar pago de compra: " + ex.getMessage(), ex);
		}
	}
	}

	//Realiza un ajuste del stock de los productos y se regresa si es que se paga en efectivo
	public final Map<String, Object> cancelCompra(final int idCompra, final int idCaja, final int idEmpleado) {
		// Reverses a purchase under the shared lock and in one transaction: purchased stock comes
		// back out, credit notes and matched physical exchanges are added back, lots are reduced,
		// and the box regains only the cash found by cashPaidFor. A purchase already in the
		// cancelled state is refused.
		synchronized (SharedLocks.LOCK) {
		final var db = DatabaseConnectionManager.getInstance();
		try {
			db.beginTransaction();
			final Compra compra = new Compra(idCompra);
			if (compra.getId() <= 0) {
				throw new IllegalArgumentException("Compra no encontrada: " + idCompra);
			}
			if (AppStrings.CANCELLED_LABEL.equalsIgnoreCase(compra.getEstado())) {
				throw new IllegalStateException("LA COMPRA YA HA SIDO CANCELADA");
			}
			final float montoPagadoOriginal = compra.getMontoPagado();
			// Runs before any change and before this method's own movement is inserted; that
			// movement is excluded from the lookup anyway by its "COMPRA CANCELADA" prefix.
			final float efectivoCompra = cashPaidFor(db, idCompra, montoPagadoOriginal);
			final boolean requiereEntradaCaja = efectivoCompra > 0;

			// An idCaja of zero or less falls back to box 1.
			final var caja = new Caja(idCaja > 0 ? idCaja : 1);
			final float saldoAnterior = caja.getSaldo();

			final var detalles = new DetalleCompra().loadByCompra(idCompra);
			final var cambiosFisicos = new CambioFisico().buscarPorCompra(idCompra);
			final var notasCredito = new DetalleNotaCredito().listarPorCompra(idCompra);

			// Boolean natural order puts false first, so single products are reversed before
			// packages.
			final List<DetalleCompra> ordenados = detalles.stream()
					.sorted(Comparator.comparing(d -> d.getProducto().isPaquete(), Comparator.naturalOrder()))
					.collect(Collectors.toList());

			final List<HistorialProducto> historiales = new ArrayList<>();

			for (final DetalleCompra det : ordenados) {
				final var producto = new Producto(det.getProducto().getId());
				// Uses the factor stored on the detail, or 1 when none was stored.
				final float factor = det.getCantidadPresentacion() > 0 ? det.getCantidadPresentacion() : 1f;
				final boolean isPaquete = producto.isPaquete();

				if (!isPaquete) {
					final float oldExistencia = producto.getExistencia();
					// The purchase is undone with minus factor times quantity. The first physical
					// exchange with the same product code and presentation is added back, since
					// the exchange had lowered stock. Example: 3 boxes of 12 with 1 exchanged box
					// of 12 gives an adjustment of -36 + 12 = -24.
					final float qtyBase = factor * det.getCantidad();
					final float qty = -qtyBase;
					CambioFisico cfMatch = null;
					float qtyCF = 0f;
					float factorCF = 1f;
					for (final CambioFisico cf : cambiosFisicos) {
						if (cf.getProducto().getCodigo().equals(det.getProducto().getCodigo()) && cf.getPresentacion().equals(det.getPresentacion())) {
							cfMatch = cf;
							PrecioCompra pcCF = producto.getPrecioCompra(det.getPresentacion());
							factorCF = cf.getCantidadPresentacion() > 0 ? cf.getCantidadPresentacion() : (pcCF != null ? pcCF.getCantidad() : 1f);
							qtyCF = cf.getCantidad() * factorCF;
							break;
						}
					}

					producto.ajustarExistencia(qty + qtyCF, "cancelacion_compra");
					// The first history row shows only the purchase reversal; the exchange's
					// return is logged in a second row that starts from this value.
					final float newExistencia = oldExistencia + qty;
					
					historiales.add(new HistorialProducto(caja.getId(), producto.getId(), idEmpleado, oldExistencia, "COMPRA CANCELADA",
							-det.getCantidad(), det.getPresentacion(), factor, newExistencia,
							"COMPRA #" + compra.getId(), AppUtils.currentDateTime(), ""));

					if (cfMatch != null && qtyCF > 0) {
						historiales.add(new HistorialProducto(caja.getId(), producto.getId(), idEmpleado, newExistencia, "CANCELACION COMPRA",
								cfMatch.getCantidad(), cfMatch.getPresentacion(), factorCF, newExistencia + qtyCF,
								"CANCELACION COMPRA #" + compra.getId() + " (CAMBIO FISICO)", AppUtils.currentDateTime(), ""));
					}
				} else {
					// Package lines reverse each stored component quantity, logging the per-pack
					// factor as component quantity over packs, e.g. 12 / 2 = 6. The package stock
					// is then recomputed from its components. Lines without stored package rows
					// change nothing.
					final float oldExistencia = producto.getExistencia();
					if (det.getDetallesPaquete() != null) {
						for (final DetalleCompraPaquete dcp : det.getDetallesPaquete()) {
							final var componente = new Producto(dcp.getProducto().getId());
							final float qty = -dcp.getCantidad();
							float factorSubProducto = det.getCantidad() > 0 ? (dcp.getCantidad() / det.getCantidad()) : dcp.getCantidad();
							float oldSubExistencia = componente.getExistencia();
							float newSubExistencia = oldSubExistencia + qty;
							
							componente.ajustarExistencia(qty, "cancelacion_compra");
							
							historiales.add(new HistorialProducto(caja.getId(), componente.getId(), idEmpleado, oldSubExistencia, "COMPRA CANCELADA",
									-det.getCantidad(), det.getPresentacion(), factorSubProducto, newSubExistencia,
									"COMPRA #" + compra.getId(), AppUtils.currentDateTime(), ""));
						}
						float pExistencia = presentationStock(producto);
						producto.setExistencia(pExistencia);
						historiales.add(new HistorialProducto(caja.getId(), producto.getId(), idEmpleado, oldExistencia, "COMPRA CANCELADA",
								-det.getCantidad(), det.getPresentacion(), factor, pExistencia,
								"COMPRA #" + compra.getId(), AppUtils.currentDateTime(), ""));
					}
				}

				// Each lot recorded on the detail is reduced by its purchased quantity: a lot of
				// 10 minus 4 keeps 6, while minus 10 or more deletes the lot and removes it from
				// the product.
				if (producto.isLoteCaducidad()) {
					final var lotes = det.getLotesCaducidad();
					if (lotes != null) {
						for (final DetalleCompraLoteCaducidad dcl : lotes) {
							if (producto.tieneLote(dcl.getLote())) {
								LoteCaducidad lote = producto.buscarLote(dcl.getLote());
								final float nuevaCantidad = lote.getExistenciaFinal() - dcl.getCantidad();
								if (nuevaCantidad > 0) {
									lote.setExistenciaFinal(nuevaCantidad);
									lote.update();
								} else {
									// The lot name is bound as a parameter (deleteWhere), so it is passed as is.
									lote.eliminarPor("lote", lote.getLote());
									producto.eliminarLote(lote);
								}
							}
						}
					}
				}
			}

			// Credit notes lowered stock when the purchase was saved, so cancelling adds cantidad
			// times factor back, with the factor taken from the note, then PrecioCompra, then 1.
			if (!notasCredito.isEmpty()) {
				for (final DetalleNotaCredito nc : notasCredito) {
					final var producto = new Producto(nc.getProducto().getId());
					final var pc = producto.getPrecioCompra(nc.getPresentacion());
					final float factor = nc.getCantidadPresentacion() > 0 ? nc.getCantidadPresentacion() : (pc != null ? pc.getCantidad() : 1f);
					final float qtyBase = nc.getCantidad() * factor;
					
					float oldExistencia = producto.getExistencia();
					float newExistencia = oldExistencia + qtyBase;
					producto.sumarExistencia(qtyBase);
					
					historiales.add(new HistorialProducto(caja.getId(), producto.getId(), idEmpleado, oldExistencia, "CANCELACION COMPRA",
							nc.getCantidad(), nc.getPresentacion(), factor, newExistencia,
							"CANCELACION COMPRA #" + compra.getId() + " (NOTA DE CREDITO)", AppUtils.currentDateTime(), ""));
				}
			}

			// History rows are saved in one batch before the state change, inside the same
			// transaction.
			if (!historiales.isEmpty()) {
				var hp = new HistorialProducto();
				hp.guardarLote(historiales);
			}

			// The value is passed as a quoted SQL literal.
			compra.updateField("estado", "'CANCELADO'", compra.getId() + "");

			float saldoFinal = saldoAnterior;
			// Only the cash part returns to the box: 300 paid cash and 200 by card with a balance
			// of 700 leaves 1000.
			if (requiereEntradaCaja) {
				saldoFinal = saldoAnterior + efectivoCompra;
				caja.setSaldo(saldoFinal);
				caja.update();
			}
			// A movement is written even when no cash returns. When more was paid than cash, its
			// comment records the full paid amount.
			var movimiento = new CajaMovimiento(caja.getId(), idEmpleado, AppUtils.currentDateTime(), saldoAnterior,
					"COMPRA CANCELADA", efectivoCompra, "COMPRA #" + compra.getId(), saldoFinal,
					montoPagadoOriginal > efectivoCompra
							? "CANCELACION SIN ENTRADA DE EFECTIVO: " + AppUtils.formatAmount(montoPagadoOriginal)
							: AppStrings.NONE_LABEL, AppStrings.NONE_LABEL);
			movimiento.insert();

			db.commitTransaction();

			Map<String, Object> result = new HashMap<>();
			result.put("success", Boolean.TRUE);
			result.put("idCompra", idCompra);
			result.put("estado", "CANCELADO");
			result.put("entradaCaja", efectivoCompra);
			return result;
		} catch (Exception ex) {
			db.rollbackTransaction();
			if (ex instanceof IllegalArgumentException iae) throw iae;
			throw new IllegalStateException("Error al cancelar compra: " + ex.getMessage(), ex);
		}
		}
	}

	/**
	 * Adds up saldo_inicial minus saldo_final for this purchase's movements, matched by exact
	 * description and excluding cancellations. A negative difference beyond 0.001 marks the
	 * history as inconsistent. With a positive paid amount it requires at least one movement, as
	 * many payment rows as movements, and payment sums within 0.01 of the paid amount. Cash may
	 * not exceed the paid amount. Example: 300 cash at purchase plus 200 by card gives two
	 * movements with differences 300 and 0, two payments summing 500, and a result of 300.
	 */
	private static float cashPaidFor(final DatabaseConnectionManager db, final int idCompra,
			final float montoPagadoOriginal) throws SQLException {
		float efectivo = 0f;
		int movimientosEfectivo = 0;
		try (var conn = db.getConnection();
				var stmt = conn.prepareStatement(
						"SELECT saldo_inicial, saldo_final FROM caja_movimiento WHERE descripcion = ? AND movimiento NOT LIKE ?")) {
			// Exact equality keeps "COMPRA #1" from matching the movements of "COMPRA #12".
			stmt.setString(1, "COMPRA #" + idCompra);
			stmt.setString(2, "COMPRA CANCELADA%");
			try (var rs = stmt.executeQuery()) {
				while (rs.next()) {
					movimientosEfectivo++;
					final float diferencia = rs.getFloat(1) - rs.getFloat(2);
					if (!Float.isFinite(diferencia) || diferencia < -0.001f) {
						throw new IllegalStateException("Movimientos de caja inconsistentes para la compra");
					}
					efectivo += Math.max(0f, diferencia);
				}
			}
		}

		final int pagos;
		final float abonado;
		try (var conn = db.getConnection();
				var stmt = conn.prepareStatement(
						"SELECT COUNT(*), COALESCE(SUM(monto_abonado), 0) FROM compra_pagos WHERE id_compra = ?")) {
			stmt.setInt(1, idCompra);
			try (var rs = stmt.executeQuery()) {
				if (rs.next()) {
					pagos = rs.getInt(1);
					abonado = rs.getFloat(2);
				} else {
					throw new IllegalStateException("No se pudo consultar el historial de pagos");
				}
			}
		}
		// With nothing paid, movements and payment rows are not required, and a result of 0 adds
		// no cash.
		if ((montoPagadoOriginal > 0.001f &&
				(movimientosEfectivo == 0 || pagos != movimientosEfectivo
						|| Math.abs(abonado - montoPagadoOriginal) > 0.01f))
				|| efectivo - montoPagadoOriginal > 0.01f) {
			throw new IllegalStateException("No se puede determinar el efectivo pagado: el historial de pagos y caja está incompleto o no coincide");
		}
		return efectivo;
	}
}
