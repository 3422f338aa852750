/*
 * Reads online sales and turns them into ordered maps of plain values, and carries out the money
 * and stock side of paying, cancelling, returning and re-stating them. Every change operation
 * first loads the sale through obtenerVentaValida, then reloads it through obtenerVentaOnline so
 * the reply shows what was stored, and adds an "ok" flag. abonarVenta, cancelarVenta and
 * devolverProducto all hold SharedLocks.LOCK for their whole run, so their updates to a sale, the
 * cash box balance and the product stock do not interleave. Payment reports are read straight from
 * the venta_online_pagos table with bound parameters.
 */
package javalin.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import api.AppStrings;
import api.AppUtils;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;
import conexion.DatabaseConnectionManager;
import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.producto.HistorialProducto;
import modelo.producto.Producto;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.SincronizadorEcommerce;
import modelo.ventaonline.VentaOnline;
import modelo.ventaonline.VentaOnlineImporter;
import modelo.ventaonline.VentaOnlinePago;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;

public class VentaOnlineService {

    /**
     * Returns one map per sale in the range, built by mapearVenta. If hasta is earlier than desde,
     * the two dates are swapped so the range is never inverted. Invalid date text makes
     * parsearFecha throw instead of widening the range. Null entries returned by findVentas are
     * skipped.
     */
    public static List<Map<String, Object>> listarVentas(String plataforma, String desde, String hasta, String filtro) {
        Date fechaDesde = parsearFecha(desde);
        Date fechaHasta = parsearFecha(hasta);
        if (fechaDesde != null && fechaHasta != null && fechaHasta.before(fechaDesde)) {
            Date tmp = fechaDesde;
            fechaDesde = fechaHasta;
            fechaHasta = tmp;
        }

        String plataformaSql = "TODOS";
        if (plataforma != null) {
            String limpio = plataforma.replace("'", "").replace("\\", "").trim();
            if (!limpio.isEmpty() && !"TODOS".equalsIgnoreCase(limpio)) {
                plataformaSql = "'" + limpio.toUpperCase() + "'";
            }
        }

        String filtroTrim = filtro == null ? "" : filtro.trim();

        ArrayList<VentaOnline> ventas = new VentaOnline().findVentas(plataformaSql, fechaDesde, fechaHasta, filtroTrim);
        List<Map<String, Object>> resultado = new ArrayList<>();
        for (VentaOnline venta : ventas) {
            if (venta != null) {
                resultado.add(mapearVenta(venta));
            }
        }
        return resultado;
    }

    /**
     * Returns null when the id is not positive, when loading throws a RuntimeException, or when
     * the loaded sale has no positive id, so callers get one "not found" signal for all three
     * cases. Otherwise it returns the mapearVenta map with a "detalles" list added.
     */
    public static Map<String, Object> obtenerVentaOnline(int id) {
        if (id <= 0) {
            return null;
        }

        VentaOnline venta;
        try {
            venta = new VentaOnline(id);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (venta.getId() <= 0) {
            return null;
        }

        Map<String, Object> resultado = mapearVenta(venta);
        ArrayList<DetalleVentaOnline> detalles = new DetalleVentaOnline().listarPorVentaOnline(id);
        List<Map<String, Object>> lista = new ArrayList<>();
        // Each detail becomes its own map. A detail with no product gets idProducto 0 and an
        // all-empty product map from mapearProducto, so the JSON shape stays the same.
        for (DetalleVentaOnline detalle : detalles) {
            if (detalle == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            Producto producto = detalle.getProducto();
            item.put("id", detalle.getId());
            item.put("idProducto", producto == null ? 0 : producto.getId());
            item.put("idVentaOnline", detalle.getIdVentaOnline());
            item.put("cantidad", detalle.getCantidad());
            item.put("precioVenta", detalle.getPrecioVenta());
            item.put("importe", detalle.getImporte());
            item.put("ganancia", detalle.getGanancia());
            item.put("presentacion", valorSeguro(detalle.getPresentacion()));
            item.put("estado", valorSeguro(detalle.getEstado()));
            item.put("cantidadPresentacion", detalle.getCantidadPresentacion());
            item.put("producto", mapearProducto(producto));
            lista.add(item);
        }
        resultado.put("detalles", lista);
        return resultado;
    }

    /**
     * A null body is treated as empty, so idCaja and idEmpleado both default to 1.
     */
    public static Map<String, Object> importarVentas(Map<String, Object> body) {
        if (body == null) {
            body = Map.of();
        }
        int idCaja = EntityMapper.getInt(body, "idCaja", 1);
        int idEmpleado = EntityMapper.getInt(body, "idEmpleado", 1);
        String estadoRaw = EntityMapper.getString(body, "estado");
        RemoteOrderStatus estado;
        // With no status given, the status to import depends on the current store platform:
        // PENDIENTE for ISYPOS_STORE, PROCESANDO for any other. Text that does not match a
        // RemoteOrderStatus constant falls back to PENDIENTE through parsearEstado.
        if (estadoRaw.isBlank()) {
            estado = StoreGatewayFactory.current().platform() == StorePlatform.ISYPOS_STORE
                    ? RemoteOrderStatus.PENDIENTE
                    : RemoteOrderStatus.PROCESANDO;
        } else {
            estado = parsearEstado(estadoRaw, RemoteOrderStatus.PENDIENTE);
        }
        VentaOnlineImporter importador = new VentaOnlineImporter();
        int importados = importador.importOrders(new Caja(idCaja), new Employee(idEmpleado), estado, new Producto().getProductosVisibles());

        Map<String, Object> resultado = new LinkedHashMap<>();
        // "ok" is true only when the importer's last error text is empty. The count of imported
        // orders is still returned when it is false.
        resultado.put("ok", importador.getUltimoError().isEmpty());
        resultado.put("importados", importados);
        resultado.put("error", importador.getUltimoError());
        return resultado;
    }

    /**
     * Records a partial or full payment on a pending sale, adds the amount to the cash box and
     * logs both. It throws IllegalArgumentException for a null body or a non-positive amount,
     * throws IllegalStateException when the sale is not pending, and returns null when the sale
     * does not exist.
     */
    public final Map<String, Object> abonarVenta(int id, Map<String, Object> body) {
        if (body == null) {
            throw new IllegalArgumentException("El pago no puede estar vacío.");
        }
        synchronized (SharedLocks.LOCK) {
            VentaOnline venta = obtenerVentaValida(id);
            if (venta == null) {
                return null;
            }
            if (!AppStrings.PENDING_LABEL.equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                throw new IllegalStateException("Solo se pueden abonar ventas en línea pendientes.");
            }

            float monto = EntityMapper.getFloat(body, "monto", 0f);
            if (monto <= 0f) {
                throw new IllegalArgumentException("El monto del pago debe ser mayor a cero.");
            }
            int idCaja = EntityMapper.getInt(body, "idCaja", 1);
            int idEmpleado = EntityMapper.getInt(body, "idEmpleado", 1);
            Caja caja = new Caja(idCaja);

            // Worked example: totalPagar 100, montoPagado 60. A payment of 20 leaves 80 paid with
            // pendiente 20. A payment of 50 reaches 110, which is at least 100, so the sale
            // becomes PAGADO with pendiente 0. The remote order is marked CONFIRMADO on
            // ISYPOS_STORE and COMPLETADO on any other platform.
            venta.setMontoPagado(venta.getMontoPagado() + monto);
            if (venta.getMontoPagado() >= venta.getTotalPagar()) {
                venta.setEstado("PAGADO");
                venta.setPendiente(0f);
                VentaOnlineImporter.updateSaleStatus(venta, StoreGatewayFactory.current().platform() == StorePlatform.ISYPOS_STORE ? RemoteOrderStatus.CONFIRMADO : RemoteOrderStatus.COMPLETADO);
            } else {
                venta.setPendiente(Math.max(0f, venta.getTotalPagar() - venta.getMontoPagado()));
            }
            venta.update();

            // The payment row stores the amount exactly as received, with the comprobante and
            // comentario from the body.
            new VentaOnlinePago(caja.getId(), venta.getId(), idEmpleado, AppUtils.currentDate(), monto,
                    EntityMapper.getString(body, "comprobante"), EntityMapper.getString(body, "comentario"), "CRÉDITO ONLINE PAGADO").insert();

            // The box balance before the change is kept so the CajaMovimiento can record the
            // before and after balances. For example, a balance of 500 and a payment of 50 records
            // 500 → 550.
            float saldoInicial = caja.getSaldo();
            caja.setSaldo(saldoInicial + monto);
            caja.update();
            new CajaMovimiento(caja.getId(), idEmpleado, AppUtils.currentDate(), saldoInicial, "CRÉDITO PAGADO", monto,
                    "VENTA EN LÍNEA#" + venta.getId(), caja.getSaldo(), EntityMapper.getString(body, "comentario"), EntityMapper.getString(body, "comprobante")).insert();

            // The sale is reloaded after the update so the reply carries the stored values. If the
            // reload fails, the reply is a map that holds only "ok".
            Map<String, Object> resultado = obtenerVentaOnline(id);
            if (resultado == null) {
                resultado = new LinkedHashMap<>();
            }
            resultado.put("ok", Boolean.TRUE);
            return resultado;
        }
    }

    /**
     * Fills in the delivery location from the remote store order, but only when latitude,
     * longitude and address are all blank and the sale has an external order id. In every other
     * case, including a remote order that is not found, it returns the sale unchanged. This method
     * does not take SharedLocks.LOCK.
     */
    public final Map<String, Object> actualizarUbicacion(int id) {
        VentaOnline venta = obtenerVentaValida(id);
        if (venta == null) {
            return null;
        }

        boolean sinUbicacion = valorSeguro(venta.getLatitud()).isBlank()
                && valorSeguro(venta.getLongitud()).isBlank()
                && valorSeguro(venta.getDireccion()).isBlank();
        if (!sinUbicacion) {
            return obtenerVentaOnline(id);
        }

        String externo = venta.getIdOnlineExterno();
        if (externo == null || externo.isBlank()) {
            return obtenerVentaOnline(id);
        }

        RemoteOrder pedido = StoreGatewayFactory.current().findOrder(externo);
        if (pedido == null) {
            return obtenerVentaOnline(id);
        }

        // All three columns are overwritten with the remote values, with null written as an empty
        // string. An update that does not touch exactly one row throws IllegalStateException. A
        // SQLException is wrapped in an IllegalStateException with the cause attached.
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("UPDATE venta_online SET latitud=?,longitud=?,direccion=? WHERE id=?")) {
            ps.setString(1, valorSeguro(pedido.getLatitud()));
            ps.setString(2, valorSeguro(pedido.getLongitud()));
            ps.setString(3, valorSeguro(pedido.getDireccion()));
            ps.setInt(4, id);
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Pedido no encontrado");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo guardar la ubicación del pedido", e);
        }
        return obtenerVentaOnline(id);
    }

    /**
     * Cancels the whole sale. It returns every stocked line to inventory, writes product history,
     * marks the local and remote order CANCELADO and takes the money that had come in back out of
     * the cash box. A sale that is already cancelled throws IllegalStateException, and a missing
     * sale returns null.
     */
    public final Map<String, Object> cancelarVenta(int id, Map<String, Object> body) {
        if (body == null) {
            body = Map.of();
        }
        synchronized (SharedLocks.LOCK) {
            VentaOnline venta = obtenerVentaValida(id);
            if (venta == null) {
                return null;
            }
            if (AppStrings.CANCELLED_LABEL.equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                throw new IllegalStateException("LA VENTA YA HA SIDO CANCELADA");
            }
            int idCaja = EntityMapper.getInt(body, "idCaja", 1);
            int idEmpleado = EntityMapper.getInt(body, "idEmpleado", 1);
            // The amount taken from the box depends on the state. For PAGADO it is the full
            // totalPagar, for pending it is only montoPagado, and for any other state it is 0. The
            // movement is still recorded when the amount is 0.
            float montoACaja = 0f;
            if ("PAGADO".equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                montoACaja = venta.getTotalPagar();
            } else if (AppStrings.PENDING_LABEL.equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                montoACaja = venta.getMontoPagado();
            }

            Caja caja = new Caja(idCaja);
            float saldoInicial = caja.getSaldo();
            List<Map<String, Object>> productos = new ArrayList<>();
            List<HistorialProducto> nuevosHistoriales = new ArrayList<>();

            for (DetalleVentaOnline detalle : new DetalleVentaOnline().listarPorVentaOnline(id)) {
                // Lines with a quantity of zero or less are skipped, since their units were
                // already returned by devolverProducto.
                if (detalle == null || detalle.getCantidad() <= 0) {
                    continue;
                }
                int idProductoDetalle = detalle.getIdProducto();
                Producto objProducto = obtenerProducto(idProductoDetalle);
                boolean existe = objProducto != null && objProducto.getId() > 0;
                boolean eliminado = !existe || !objProducto.isVisible();
                // A line counts as a service if either the current product or the product stored
                // on the detail says so. Services and lines without a product id get no stock
                // change and no history entry.
                boolean esServicio = (objProducto != null && objProducto.isServicio())
                        || (detalle.getProducto() != null && detalle.getProducto().isServicio());
                if (!esServicio && idProductoDetalle > 0) {
                    // Pieces are the units sold times the pieces per presentation, with a factor
                    // of 1 when cantidadPresentacion is not positive. For example, 2 boxes of 12
                    // give 24 pieces back to stock.
                    float factor = detalle.getCantidadPresentacion() <= 0f ? 1f : detalle.getCantidadPresentacion();
                    float cantidadPiezas = factor * detalle.getCantidad();
                    float anterior = existe ? objProducto.getExistencia() : 0f;
                    float nuevoStock = anterior + cantidadPiezas;
                    // Stock is only changed for a product that still exists and is visible. A
                    // hidden or missing product still gets a history row, marked PRODUCTO
                    // ELIMINADO. For a missing product, the row starts from an earlier stock of 0.
                    if (existe && !eliminado) {
                        SincronizadorEcommerce.ejecutarSinStock(() -> objProducto.registrarVentaIncremental(cantidadPiezas));
                        nuevoStock = objProducto.getExistencia();
                        Map<String, Object> data = mapearProducto(objProducto);
                        data.put("existencia", nuevoStock);
                        productos.add(data);
                    }
                    String presentacion = detalle.getPresentacion() == null || detalle.getPresentacion().isBlank()
                            ? "PIEZA"
                            : detalle.getPresentacion();
                    String comentarioHistorial = "VENTA EN LÍNEA #" + venta.getId();
                    if (eliminado) {
                        comentarioHistorial += " | PRODUCTO ELIMINADO";
                    }
                    nuevosHistoriales.add(new HistorialProducto(
                            caja.getId(), idProductoDetalle, idEmpleado, anterior,
                            "VENTA ONLINE CANCELADA", detalle.getCantidad(), presentacion,
                            factor, nuevoStock, comentarioHistorial, AppUtils.currentDate(), ""
                    ));
                }
            }
            // All history rows for the sale are saved in one guardarLote call, and only when at
            // least one line produced a row.
            if (!nuevosHistoriales.isEmpty()) {
                new HistorialProducto().guardarLote(nuevosHistoriales);
            }

            // The value is passed already wrapped in single quotes. Pendiente is cleared only when
            // it was above zero, so a fully paid sale does not get a needless write.
            venta.updateField("estado", "'CANCELADO'", venta.getId() + "");
            new VentaOnlineImporter().updateSaleStatus(venta, RemoteOrderStatus.CANCELADO);
            if (venta.getPendiente() > 0f) {
                venta.updateField("pendiente", "0", venta.getId() + "");
            }

            // The box balance goes down by montoACaja. For example, a balance of 500 and a
            // cancelled PAGADO sale of 120 records 500 → 380.
            float saldoFinal = saldoInicial - montoACaja;
            caja.setSaldo(saldoFinal);
            caja.update();
            new CajaMovimiento(caja.getId(), idEmpleado, AppUtils.currentDate(), saldoInicial, "VENTA ONLINE CANCELADA",
                    montoACaja, "VENTA ONLINE #" + venta.getId(), saldoFinal, AppStrings.NONE_LABEL, AppStrings.NONE_LABEL).insert();

            Map<String, Object> resultado = obtenerVentaOnline(id);
            if (resultado == null) {
                resultado = new LinkedHashMap<>();
            }
            resultado.put("ok", Boolean.TRUE);
            // "productos" lists only the products whose stock was actually changed, each with its
            // new existencia, so the caller can refresh those rows.
            resultado.put("productos", productos);
            return resultado;
        }
    }

    /**
     * Returns part or all of one sale line. It puts the pieces back in stock, lowers the sale
     * total, works out how much cash goes back and cancels the sale when no line has quantity
     * left. It throws for a null body, a cancelled sale, a bad idDetalle or quantity, a line that
     * is missing, already returned or cancelled, or a quantity above what was sold. It returns
     * null when the sale does not exist.
     */
    public final Map<String, Object> devolverProducto(int id, Map<String, Object> body) {
        if (body == null) {
            throw new IllegalArgumentException("La devolución no puede estar vacía.");
        }
        synchronized (SharedLocks.LOCK) {
            VentaOnline venta = obtenerVentaValida(id);
            if (venta == null) {
                return null;
            }
            if (AppStrings.CANCELLED_LABEL.equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                throw new IllegalStateException("LA VENTA YA HA SIDO CANCELADA");
            }

            int idDetalle = EntityMapper.getInt(body, "idDetalle", 0);
            float cantidad = EntityMapper.getFloat(body, "cantidad", 0f);
            if (idDetalle <= 0) {
                throw new IllegalArgumentException("Seleccione un producto a devolver.");
            }
            if (cantidad <= 0f) {
                throw new IllegalArgumentException("La cantidad a devolver debe ser mayor a cero.");
            }

            DetalleVentaOnline detalle = null;
            for (DetalleVentaOnline d : new DetalleVentaOnline().listarPorVentaOnline(id)) {
                if (d != null && d.getId() == idDetalle) {
                    detalle = d;
                    break;
                }
            }
            if (detalle == null) {
                throw new IllegalArgumentException("No se encontró el producto en la venta en línea.");
            }
            if (detalle.getCantidad() <= 0f || AppStrings.CANCELLED_LABEL.equalsIgnoreCase(valorSeguro(detalle.getEstado()))) {
                throw new IllegalStateException("Este producto ya fue devuelto o está cancelado.");
            }
            if (cantidad > detalle.getCantidad()) {
                throw new IllegalArgumentException("La cantidad a devolver no puede ser mayor a la vendida.");
            }

            int idCaja = EntityMapper.getInt(body, "idCaja", 1);
            int idEmpleado = EntityMapper.getInt(body, "idEmpleado", 1);
            // For a sale that is already PAGADO, the whole returned amount goes back to the
            // customer. For a pending sale, the total is first reduced by the returned amount.
            // Example: total 100, paid 80, returning 1 unit at 30 gives a new total of 70. Since
            // 80 ≥ 70, the sale becomes PAGADO and 10 goes back. With 50 paid instead, the sale
            // stays pending with 20 owed and nothing goes back.
            float importeDevolver = AppUtils.round(detalle.getPrecioVenta() * cantidad);
            float efectivoRegresado = 0f;
            if ("PAGADO".equalsIgnoreCase(valorSeguro(venta.getEstado()))) {
                efectivoRegresado = importeDevolver;
            } else {
                float totalFinal = AppUtils.round(venta.getTotalPagar() - importeDevolver);
                if (venta.getMontoPagado() >= totalFinal) {
                    venta.setEstado("PAGADO");
                    venta.setPendiente(0f);
                    efectivoRegresado = AppUtils.round(venta.getMontoPagado() - totalFinal);
                } else {
                    venta.setEstado(AppStrings.PENDING_LABEL);
                    venta.setPendiente(AppUtils.round(totalFinal - venta.getMontoPagado()));
                }
            }
            String formaPago = venta.getFormaDePago();
            // Cash leaves the box only when the payment method is blank or EFECTIVO. For any other
            // method, salidaCaja is 0 even when efectivoRegresado is positive.
            boolean esEfectivo = formaPago == null || formaPago.isBlank() || "EFECTIVO".equalsIgnoreCase(formaPago.trim());
            float salidaCaja = esEfectivo ? efectivoRegresado : 0f;

            List<Map<String, Object>> productos = new ArrayList<>();
            Producto productoDetalle = detalle.getProducto();
            Producto objProducto = obtenerProducto(detalle.getIdProducto());
            boolean existe = objProducto != null && objProducto.getId() > 0;
            boolean eliminado = !existe || !objProducto.isVisible();
            boolean esServicio = (objProducto != null && objProducto.isServicio())
                    || (productoDetalle != null && productoDetalle.isServicio());
            float factor = detalle.getCantidadPresentacion() <= 0f ? 1f : detalle.getCantidadPresentacion();
            float cantidadPiezas = factor * cantidad;
            float anterior = existe ? objProducto.getExistencia() : 0f;
            float nuevoStock = anterior + cantidadPiezas;
            // Stock is only adjusted for an existing, visible product that is not a service. The
            // history row is written for any non-service line that has a product id, so a deleted
            // product still leaves a DEVOLUCION trace marked PRODUCTO ELIMINADO.
            if (existe && !esServicio && !eliminado) {
                SincronizadorEcommerce.ejecutarSinStock(
                        () -> objProducto.ajustarExistencia(cantidadPiezas, "devolucion"));
                Map<String, Object> data = mapearProducto(objProducto);
                data.put("existencia", objProducto.getExistencia());
                productos.add(data);
            }
            if (detalle.getIdProducto() > 0 && !esServicio) {
                String presentacion = detalle.getPresentacion() == null || detalle.getPresentacion().isBlank()
                        ? "PIEZA" : detalle.getPresentacion();
                String comentarioHistorial = "VENTA EN LÍNEA #" + venta.getId();
                if (eliminado) {
                    comentarioHistorial += " | PRODUCTO ELIMINADO";
                }
                List<HistorialProducto> ventaHistorial = new ArrayList<>();
                ventaHistorial.add(new HistorialProducto(idCaja, detalle.getIdProducto(), idEmpleado, anterior,
                        "DEVOLUCION", cantidad, presentacion, factor, nuevoStock, comentarioHistorial, AppUtils.currentDate(), ""));
                new HistorialProducto().guardarLote(ventaHistorial);
            }

            // The arguments are evaluated before actualizarCantidades runs, so getCantidad still
            // returns the original quantity. Profit is scaled by the share that remains. Example:
            // profit 30 on 3 units, returning 1, leaves 2 units and a profit of 30 × 2/3 = 20.
            // When nothing remains, the profit becomes 0.
            float cantidadRestante = detalle.getCantidad() - cantidad;
            detalle.actualizarCantidades(cantidadRestante, AppUtils.round(detalle.getPrecioVenta() * cantidadRestante),
                    detalle == null || detalle.getCantidad() <= 0f || cantidadRestante <= 0f
                            ? 0f : AppUtils.round(detalle.getGanancia() * (cantidadRestante / detalle.getCantidad())));

            // The total is reduced by the returned amount and never goes below 0.
            venta.setTotalPagar(Math.max(0f, AppUtils.round(venta.getTotalPagar() - importeDevolver)));
            boolean sigueActiva = false;
            // The details are read again after the line was rewritten, and the sale stays active
            // if any line still has a quantity above zero. When none does, the sale and the remote
            // order become CANCELADO with nothing pending.
            for (DetalleVentaOnline restante : new DetalleVentaOnline().listarPorVentaOnline(id)) {
                if (restante != null && restante.getCantidad() > 0f) {
                    sigueActiva = true;
                    break;
                }
            }
            boolean cancelada = !sigueActiva;
            if (cancelada) {
                venta.setEstado(AppStrings.CANCELLED_LABEL);
                venta.setPendiente(0f);
                new VentaOnlineImporter().updateSaleStatus(venta, RemoteOrderStatus.CANCELADO);
            }
            venta.update();

            // The box balance drops by salidaCaja, which can be 0 for non-cash payments. A
            // movement is recorded either way.
            Caja caja = new Caja(idCaja);
            float saldoInicial = caja.getSaldo();
            caja.setSaldo(saldoInicial - salidaCaja);
            caja.update();
            String nombreProducto = productoDetalle == null || productoDetalle.getDescripcion() == null
                    ? "PRODUCTO" : productoDetalle.getDescripcion();
            String formaPagoActual = venta.getFormaDePago();
            // The movement type is plain DEVOLUCION for cash. Otherwise the method is appended,
            // for example "tarjeta" gives DEVOLUCION/TARJETA. The comment concatenates the float
            // quantity, so returning 2 units reads "2.0" followed by the product description.
            String tipoMovimiento = formaPagoActual == null || formaPagoActual.isBlank() || "EFECTIVO".equalsIgnoreCase(formaPagoActual.trim())
                    ? "DEVOLUCION"
                    : "DEVOLUCION/" + formaPagoActual.trim().toUpperCase();
            new CajaMovimiento(caja.getId(), idEmpleado, AppUtils.currentDate(), saldoInicial, tipoMovimiento,
                    salidaCaja, "VENTA EN LÍNEA #" + venta.getId(), caja.getSaldo(),
                    cantidad + " " + nombreProducto, AppStrings.NONE_LABEL).insert();

            Map<String, Object> resultado = obtenerVentaOnline(id);
            if (resultado == null) {
                resultado = new LinkedHashMap<>();
            }
            // Besides the reloaded sale, the reply reports the changed products, the amount owed
            // back, the amount actually taken from the box and whether the return cancelled the
            // sale.
            resultado.put("ok", Boolean.TRUE);
            resultado.put("productos", productos);
            resultado.put("efectivoRegresado", efectivoRegresado);
            resultado.put("salidaCaja", salidaCaja);
            resultado.put("cancelada", cancelada);
            return resultado;
        }
    }

    /**
     * Sets only the remote order status. An unknown or missing status throws
     * IllegalArgumentException because parsearEstado gets no default here. This method does not
     * take SharedLocks.LOCK.
     */
    public final Map<String, Object> cambiarEstado(int id, Map<String, Object> body) {
        VentaOnline venta = obtenerVentaValida(id);
        if (venta == null) {
            return null;
        }
        String estado = body == null ? "" : EntityMapper.getString(body, "estado");
        RemoteOrderStatus estadoPedido = parsearEstado(estado, null);
        if (estadoPedido == null) {
            throw new IllegalArgumentException("Estado de pedido inválido.");
        }
        new VentaOnlineImporter().updateSaleStatus(venta, estadoPedido);
        Map<String, Object> resultado = obtenerVentaOnline(id);
        if (resultado == null) {
            resultado = new LinkedHashMap<>();
        }
        resultado.put("ok", Boolean.TRUE);
        return resultado;
    }

    /**
     * Lists the raw payment rows of one sale. Rows with fewer than 5 columns are skipped, and
     * values are passed through without being changed from null to an empty string.
     */
    public static List<Map<String, Object>> listarPagosVenta(int id) {
        ArrayList<String[]> filas = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT id_venta_online, fecha, monto_abonado, comprobante, comentario FROM venta_online_pagos WHERE id_venta_online = ?",
                List.of(String.valueOf(id)));
        List<Map<String, Object>> resultado = new ArrayList<>();
        for (String[] fila : filas) {
            if (fila == null || fila.length < 5) {
                continue;
            }
            Map<String, Object> pago = new LinkedHashMap<>();
            pago.put("idVenta", fila[0]);
            pago.put("fecha", fila[1]);
            pago.put("montoAbonado", fila[2]);
            pago.put("comprobante", fila[3]);
            pago.put("comentario", fila[4]);
            resultado.add(pago);
        }
        return resultado;
    }

    /**
     * Lists payments on non-cancelled sales with an amount above zero, ordered by sale and then
     * date. It can be narrowed to one client and a date range. An idCliente of zero or less means
     * all clients.
     */
    public static List<Map<String, Object>> listarPagosPorFecha(String desde, String hasta, int idCliente) {
        Date fechaDesde = parsearFecha(desde);
        Date fechaHasta = parsearFecha(hasta);
        if (fechaDesde != null && fechaHasta != null && fechaHasta.before(fechaDesde)) {
            Date tmp = fechaDesde;
            fechaDesde = fechaHasta;
            fechaHasta = tmp;
        }
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT dvp.id_venta_online, ca.descripcion, e.nombre, c.nombre, dvp.fecha, ");
        sql.append("dvp.monto_abonado, v.pendiente, v.total_pagar, dvp.comentario, dvp.movimiento, v.forma_pago ");
        sql.append("FROM venta_online_pagos AS dvp ");
        sql.append("INNER JOIN venta_online AS v ON v.id = dvp.id_venta_online ");
        sql.append("INNER JOIN caja AS ca ON ca.id = dvp.id_caja ");
        sql.append("INNER JOIN cliente AS c ON c.id = v.id_cliente ");
        sql.append("INNER JOIN empleado AS e ON e.id = dvp.id_empleado ");
        sql.append("WHERE v.estado <> 'CANCELADO' AND dvp.monto_abonado > 0 ");

        List<String> parametros = new ArrayList<>();
        if (idCliente > 0) {
            sql.append("AND v.id_cliente = ? ");
            parametros.add(String.valueOf(idCliente));
        }
        // The range is half-open on whole days, so the last day counts in full: fecha >= desde and
        // fecha < hasta + 1 day. With only desde, it covers that single day. With only hasta, no
        // date filter is applied at all.
        if (fechaDesde != null) {
            Date fin = AppUtils.addDays(fechaHasta != null ? fechaHasta : fechaDesde, 1);
            sql.append("AND dvp.fecha >= ? AND dvp.fecha < ? ");
            parametros.add(formato.format(fechaDesde));
            parametros.add(formato.format(fin));
        }
        sql.append("ORDER BY dvp.id_venta_online, dvp.fecha");

        ArrayList<String[]> filas = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                sql.toString(), parametros);
        List<Map<String, Object>> resultado = new ArrayList<>();
        for (String[] fila : filas) {
            // Rows with fewer than 10 columns are skipped. formaPago falls back to an empty string
            // when the eleventh column is absent.
            if (fila == null || fila.length < 10) {
                continue;
            }
            Map<String, Object> pago = new LinkedHashMap<>();
            pago.put("idVenta", valorSeguro(fila[0]));
            pago.put("caja", valorSeguro(fila[1]));
            pago.put("usuario", valorSeguro(fila[2]));
            pago.put("cliente", valorSeguro(fila[3]));
            pago.put("fecha", valorSeguro(fila[4]));
            pago.put("montoAbonado", valorSeguro(fila[5]));
            pago.put("pendiente", valorSeguro(fila[6]));
            pago.put("totalPagar", valorSeguro(fila[7]));
            pago.put("comentario", valorSeguro(fila[8]));
            pago.put("movimiento", valorSeguro(fila[9]));
            pago.put("formaPago", fila.length > 10 ? valorSeguro(fila[10]) : "");
            resultado.add(pago);
        }
        return resultado;
    }

    /**
     * Returns null for a non-positive id or for a product whose loaded id is not positive, so
     * callers can test existence with one null check.
     */
    private static Producto obtenerProducto(int id) {
        if (id <= 0) {
            return null;
        }
        Producto producto = new Producto(id);
        return producto.getId() > 0 ? producto : null;
    }

    /**
     * Differs from obtenerVentaOnline in that it returns the entity itself. It uses the same three
     * "not found" cases: a non-positive id, a RuntimeException while loading, or a loaded id that
     * is not positive.
     */
    private static VentaOnline obtenerVentaValida(int id) {
        if (id <= 0) {
            return null;
        }
        try {
            VentaOnline venta = new VentaOnline(id);
            return venta.getId() > 0 ? venta : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Input is trimmed and upper-cased before matching, so " cancelado " gives CANCELADO. A blank
     * or unknown name gives porDefecto, which can be null.
     */
    private static RemoteOrderStatus parsearEstado(String valor, RemoteOrderStatus porDefecto) {
        if (valor == null || valor.isBlank()) {
            return porDefecto;
        }
        try {
            return RemoteOrderStatus.valueOf(valor.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return porDefecto;
        }
    }

    /**
     * Blank input and any value containing an uppercase X mean no date (null). Text that does not
     * parse as yyyy-MM-dd throws IllegalArgumentException rather than being ignored.
     */
    private static Date parsearFecha(String valor) {
        if (valor == null || valor.isBlank() || valor.contains("X")) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(valor.trim());
        } catch (ParseException ignored) {
            throw new IllegalArgumentException("Fecha inválida: " + valor + " (use yyyy-MM-dd)");
        }
    }

    /**
     * Builds the map in a fixed key order. Null strings become empty and a missing client or
     * employee gets id 0, so the output never holds nulls for these fields.
     */
    private static Map<String, Object> mapearVenta(VentaOnline venta) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", venta.getId());
        item.put("idCaja", venta.getIdCaja());
        item.put("idCliente", venta.getCliente() == null ? 0 : venta.getCliente().getId());
        item.put("idEmpleado", venta.getEmpleado() == null ? 0 : venta.getEmpleado().getId());
        item.put("idOnline", venta.getIdOnline());
        item.put("fecha", valorSeguro(venta.getFecha()));
        item.put("montoPagado", venta.getMontoPagado());
        item.put("totalPagar", venta.getTotalPagar());
        item.put("costoEnvio", venta.getCostoEnvio());
        item.put("pendiente", venta.getPendiente());
        item.put("estado", valorSeguro(venta.getEstado()));
        item.put("estadoOnline", valorSeguro(venta.getEstadoOnline()));
        item.put("formaPago", valorSeguro(venta.getFormaDePago()));
        item.put("recibe", valorSeguro(venta.getRecibe()));
        item.put("telefono", valorSeguro(venta.getTelefono()));
        item.put("comentario", valorSeguro(venta.getComentario()));
        item.put("latitud", valorSeguro(venta.getLatitud()));
        item.put("longitud", valorSeguro(venta.getLongitud()));
        item.put("direccion", valorSeguro(venta.getDireccion()));
        item.put("idOnlineExterno", valorSeguro(venta.getIdOnlineExterno()));
        item.put("plataforma", valorSeguro(venta.getPlataforma()));
        item.put("cliente", mapearCliente(venta.getCliente()));
        item.put("empleado", mapearEmpleado(venta.getEmpleado()));
        return item;
    }

    /**
     * A null product still yields every key, with id 0, empty text and false flags.
     */
    private static Map<String, Object> mapearProducto(Producto producto) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", producto == null ? 0 : producto.getId());
        item.put("codigoBarras", producto == null || producto.getCodigoBarras() == null ? "" : producto.getCodigoBarras());
        item.put("descripcion", producto == null || producto.getDescripcion() == null ? "" : producto.getDescripcion());
        item.put("isServicio", producto != null && producto.isServicio());
        item.put("granel", producto != null && producto.isGranel());
        item.put("metro", producto != null && producto.isMetro());
        return item;
    }

    private static Map<String, Object> mapearCliente(Cliente cliente) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", cliente == null ? 0 : cliente.getId());
        item.put("nombre", cliente == null || cliente.getNombre() == null ? "" : cliente.getNombre());
        return item;
    }

    private static Map<String, Object> mapearEmpleado(Employee empleado) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", empleado == null ? 0 : empleado.getId());
        item.put("nombre", empleado == null || empleado.getNombre() == null ? "" : empleado.getNombre());
        return item;
    }

    /**
     * Changes null to an empty string. Used wherever a value goes into a map or a comparison.
     */
    private static String valorSeguro(String valor) {
        return valor == null ? "" : valor;
    }
}
