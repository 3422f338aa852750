/*
 * Records sales and everything that hangs off them: sale and detail rows, stock changes, product
 * history, lots, combo components, container tracking, payments, till movements, customer balance
 * and loyalty points. It also reads and filters sales, reassigns customers, sets route status,
 * applies one payment across several pending sales, records container deliveries and issues CFDI
 * invoices. Writes that must land together run between beginTransaction and commitTransaction on
 * the DatabaseConnectionManager instance and are rolled back on any exception. registrarVenta,
 * procesarVenta, aplicarPagoVentas and registrarEntregaEnvase also hold SharedLocks.LOCK for the
 * whole transaction. Loose JSON maps are read through the private lee* helpers or through
 * EntityMapper getters with defaults.
 */
package javalin.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import api.cfdi.InvoiceService;
import conexion.DatabaseConnectionManager;
import modelo.anticipo.Anticipo;
import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.impuesto.IssuerConfig;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.Producto;
import modelo.producto.ProductoPaquete;
import modelo.ventas.DetalleMovimientoMonedero;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaEnvase;
import modelo.ventas.DetalleVentaEnvaseEntrega;
import modelo.ventas.DetalleVentaLoteCaducidad;
import modelo.ventas.DetalleVentaPaquete;
import modelo.ventas.MovimientoMonedero;
import modelo.ventas.Sale;
import modelo.ventas.SalePayment;
import modelo.zona.VentaZona;
import vista.venta_productos.SaleLinesTableModel;
import vista.venta_productos.pago_terminal.PaymentMethod;

/**
 * {@code VentaService} groups the sale operations: registration, lookup,
 * customer reassignment, CFDI issuance, payment of pending sales and
 * delivery of pending containers.
 */
public final class VentaService {


    /**
     * guardarVenta is the only method that decreases stock through this instance; procesarVenta
     * computes stock changes with the static StockService.applyStockChange and a bulk update
     * instead.
     */
    private final StockService stockService = new StockService();

    /**
     * Persists a sale document and its detail lines in a single transaction.
     *
     * <p>The payload carries the sale fields plus an embedded
     * {@code detalleVenta} array. After inserting the parent row and the typed
     * detail list, stock is decreased for every line and {@code historial_productos}
     * rows are inserted in batch — all in the same commit.
     *
     * <p><b>detalleVenta fields accepted:</b> {@code idProducto}, {@code cantidad},
     * {@code precioVenta}, {@code importe}, {@code ganancia}, {@code presentacion},
     * {@code estado}, {@code cantidadPresentacion}, {@code isPaquete}, {@code descuento},
     * {@code isLoteCaducidad}, <em>{@code precioListaOriginal}</em> (optional).
     *
     * <p><b>Response shape:</b>
     * <pre>{@code
     * {
     *   "id": <number>,
     *   "detalleVenta": [{ "idProducto": <n>, "existenciaFinal": <n>, "producto": {...} }, ...],
     *   "productosActualizados": [ <productMap>, ... ]
     * }
     * }</pre>
     */
    public final Map<String, Object> registrarVenta(final Map<String, Object> body) {
        // The lock is held until commit or rollback finishes, so within this JVM no other method
        // guarded by SharedLocks.LOCK can interleave its own transaction with this one.
        synchronized (SharedLocks.LOCK) {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            try {
                db.beginTransaction();
                Map<String, Object> out = guardarVenta(body);
                db.commitTransaction();
                return out;
            } catch (final Exception e) {
                // Any failure inside guardarVenta rolls back the sale row, detail lines, stock
                // decreases, lot updates and history together. IllegalArgumentException is
                // rethrown unchanged so callers can tell bad input apart. Everything else,
                // including ClassCastException from a non-numeric field, becomes an
                // IllegalStateException with the cause attached.
                db.rollbackTransaction();
                if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
                throw new IllegalStateException("No se pudo guardar la venta.", e);
            }
        }
    }

    /**
     * Runs only inside registrarVenta's transaction. The steps are: insert the sale, decrease
     * stock per line, save the detail list, pair the saved detail ids with payload lines for lot
     * handling, write the history batch, then build the response. Any exception aborts the whole
     * sale.
     */
    private Map<String, Object> guardarVenta(final Map<String, Object> body) {
        if (body == null) {
            throw new IllegalArgumentException("Cuerpo de la venta no puede ser nulo");
        }

        // leerEntero makes idCaja, idCliente and idEmpleado mandatory numbers. idMedico is
        // optional and falls back to 1 only when the key is absent.
        int idCaja = leerEntero(body, "idCaja");
        int idCliente = leerEntero(body, "idCliente");
        int idEmpleado = leerEntero(body, "idEmpleado");
        int idMedico = body.containsKey("idMedico") ? leerEntero(body, "idMedico") : 1;

        String fecha = leerTexto(body, "fecha");
        // Optional numeric fields default to 0 when absent. A present but non-numeric value fails
        // the Number cast with ClassCastException.
        float montoPagado = body.containsKey("montoPagado") ? ((Number) body.get("montoPagado")).floatValue() : 0f;
        float totalPagar = body.containsKey("totalPagar") ? ((Number) body.get("totalPagar")).floatValue() : 0f;
        // leerTexto yields null for an absent or null key. The constructor call below then
        // substitutes "PAGADO" for estado and "" for tipo.
        String estado = leerTexto(body, "estado");
        String tipo = leerTexto(body, "tipo");
        // String.valueOf on a key that is present with a null value yields the text "null", not
        // "".
        String comentario = body.containsKey("comentario") ? String.valueOf(body.get("comentario")) : "";
        float pendiente = body.containsKey("pendiente") ? ((Number) body.get("pendiente")).floatValue() : 0f;
        String formaPago = body.containsKey("formaPago") ? String.valueOf(body.get("formaPago")) : "";
        // Flags use leerBooleano, so true, "true", "1" or any non-zero number turn them on; an
        // absent key leaves them off.
        boolean isEnvasePendiente = leerBooleano(body, "isEnvasePendiente");
        boolean isRuta = leerBooleano(body, "isRuta");
        String statusRuta = body.containsKey("statusRuta") ? String.valueOf(body.get("statusRuta")) : "";
        boolean isApp = leerBooleano(body, "isApp");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> detalles = (List<Map<String, Object>>) body.get("detalleVenta");
        // A missing or empty detail list is rejected as bad input before anything is written.
        if (detalles == null || detalles.isEmpty()) {
            throw new IllegalArgumentException("La venta debe incluir al menos un detalle (detalleVenta)");
        }

        Cliente cliente = new Cliente(idCliente);
        Employee empleado = new Employee(idEmpleado);
        Doctor medico = new Doctor(idMedico);

        Sale venta = new Sale(
                idCaja, cliente, empleado, medico,
                fecha,
                montoPagado, totalPagar,
                estado != null ? estado : "PAGADO",
                tipo != null ? tipo : "",
                comentario != null ? comentario : "",
                pendiente,
                formaPago != null ? formaPago : "",
                isEnvasePendiente, isRuta,
                statusRuta != null ? statusRuta : "",
                isApp
        );

        // insert returns the generated id. A non-positive result aborts the transaction. The id is
        // set back on the object because history comments and detail rows below are keyed by it.
        int ventaId = venta.insert();
        if (ventaId <= 0) {
            throw new IllegalStateException("No se pudo guardar la venta.");
        }
        venta.setId(ventaId);

        ArrayList<DetalleVenta> detallesEntidad = new ArrayList<>();
        List<HistorialProducto> historial = new ArrayList<>();
        // Every history row of this sale shares one local timestamp taken here.
        String fechaHistorial = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        for (Map<String, Object> d : detalles) {
            int idProducto = leerEntero(d, "idProducto");
            float cantidad = d.containsKey("cantidad") ? ((Number) d.get("cantidad")).floatValue() : 0f;
            float precioVenta = d.containsKey("precioVenta") ? ((Number) d.get("precioVenta")).floatValue() : 0f;
            float importe = d.containsKey("importe") ? ((Number) d.get("importe")).floatValue() : 0f;
            float ganancia = d.containsKey("ganancia") ? ((Number) d.get("ganancia")).floatValue() : 0f;
            String presentacion = d.containsKey("presentacion") ? String.valueOf(d.get("presentacion")) : "";
            // The line state defaults to "VENDIDO". cantidadPresentacion defaults to 1, so a line
            // without a presentation counts single base units.
            String estadoDocumento = d.containsKey("estado") ? String.valueOf(d.get("estado")) : "VENDIDO";
            float cantidadPresentacion = d.containsKey("cantidadPresentacion")
                    ? ((Number) d.get("cantidadPresentacion")).floatValue() : 1f;
            boolean isPaquete = leerBooleano(d, "isPaquete");
            float descuento = d.containsKey("descuento") ? ((Number) d.get("descuento")).floatValue() : 0f;
            boolean isLoteCaducidad = leerBooleano(d, "isLoteCaducidad");

            // Stock is kept in base units. For example, 2 boxes with cantidadPresentacion 12
            // decrease stock by 24, while the history row stores -2 and 12 separately.
            float cantidadBase = cantidad * cantidadPresentacion;
            Producto producto = new Producto(idProducto);

            StockService.StockChange stockChange;
            try {
                // Stock is decreased per line before any detail row exists. A failure names the
                // product and, through registrarVenta, rolls back everything done so far.
                stockChange = stockService.decreaseStock(idProducto, cantidadBase);
            } catch (final Exception e) {
                throw new IllegalStateException("No se pudo actualizar existencia del producto " + idProducto, e);
            }
            // The before and after values come from the stock change itself, so the history row
            // matches the exact decrease applied.
            float existenciaAnterior = stockChange.getPreviousStock();
            float existenciaFinal = stockChange.getNewStock();

            // Historial producto
            historial.add(new HistorialProducto(
                    idCaja, idProducto, idEmpleado,
                    existenciaAnterior, "VENTA/APP", -cantidad,
                    presentacion != null ? presentacion : "", cantidadPresentacion,
                    existenciaFinal,
                    "VENTA #" + ventaId + " APP",
                    fechaHistorial,
                    ""
            ));

            DetalleVenta dv = new DetalleVenta(
                    producto, ventaId,
                    cantidad, precioVenta, importe, ganancia,
                    presentacion, estadoDocumento,
                    cantidadPresentacion, isPaquete, descuento, isLoteCaducidad
            );
            // Si el JSON trae precioListaOriginal, se asigna al detalle.
            aplicarPrecioLista(dv, d);
            // detallesEntidad keeps payload order. The id pairing after the list insert depends on
            // that order.
            detallesEntidad.add(dv);
        }

        DetalleVenta detalleRepo = new DetalleVenta();
        // All lines are written in one call with the sale id. Lot rows need their detail ids, so
        // those are fetched by the query below.
        detalleRepo.guardarLista(ventaId, detallesEntidad);

        // Query saved detail IDs
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        // The i-th payload line is paired with the i-th detail id in ascending order. This relies
        // on guardarLista inserting lines in list order with increasing ids.
        ArrayList<String[]> idRows = mgr.queryRows(
                "SELECT id FROM detalle_venta WHERE id_venta = " + ventaId + " ORDER BY id ASC");
        ArrayList<Integer> detalleIds = new ArrayList<>();
        for (String[] row : idRows) {
            detalleIds.add(Integer.parseInt(row[0]));
        }

        // Fewer saved ids than payload lines means some lines were not stored, so the sale is
        // aborted.
        if (detalleIds.size() < detalles.size()) {
            throw new IllegalStateException("No se guardaron todos los detalles de la venta.");
        }

        for (int i = 0; i < detalles.size() && i < detalleIds.size(); i++) {
            Map<String, Object> d = detalles.get(i);
            int idDetalleVenta = detalleIds.get(i);

            boolean isLoteCaducidad = leerBooleano(d, "isLoteCaducidad");
            // Only lines flagged isLoteCaducidad that also carry a lotesCaducidad list get lot
            // rows; other lines are skipped.
            if (!isLoteCaducidad || !d.containsKey("lotesCaducidad")) {
                continue;
            }

            int idProducto = leerEntero(d, "idProducto");
            // The product's lots are loaded once per line and matched by name for each payload
            // entry.
            ArrayList<LoteCaducidad> lotesBD = new LoteCaducidad().listarPorProducto(idProducto);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> lotesData = (List<Map<String, Object>>) d.get("lotesCaducidad");

            for (Map<String, Object> loteMap : lotesData) {
                // Lot names are trimmed, and a blank name skips the entry without error.
                String nombreLote = String.valueOf(loteMap.getOrDefault("lote", "")).trim();
                if (nombreLote.isEmpty()) continue;

                // The expiry date is accepted under either fechaCaducidad or fecha_caducidad. If
                // both are missing it becomes "".
                String fechaCaducidad = String.valueOf(loteMap.getOrDefault("fechaCaducidad",
                        loteMap.getOrDefault("fecha_caducidad", "")));
                // A missing quantity counts as 0, which passes the stock check and still writes a
                // lot row.
                float cantidadTomada = ((Number) loteMap.getOrDefault("cantidad", 0)).floatValue();

                LoteCaducidad localLote = null;
                if (lotesBD != null) {
                    for (LoteCaducidad lote : lotesBD) {
                        // Names match case-insensitively, and the first matching lot wins.
                        if (lote.getLote().equalsIgnoreCase(nombreLote)) {
                            localLote = lote;
                            break;
                        }
                    }
                }

                // An unknown lot, or one with less stock than requested, throws bad-input. For
                // example, a lot holding 5 with 7 requested is rejected, and the whole sale,
                // including stock already decreased, is rolled back.
                if (localLote == null || localLote.getExistenciaFinal() < cantidadTomada) {
                    throw new IllegalArgumentException(
                            "Existencia insuficiente en lote " + nombreLote);
                }

                // The remaining lot stock is stored both on the sale's lot row and on the lot. For
                // example, 10 available minus 3 taken gives 7.
                float newLoteExist = localLote.getExistenciaFinal() - cantidadTomada;

                DetalleVentaLoteCaducidad detLote = new DetalleVentaLoteCaducidad(
                        idDetalleVenta, nombreLote, fechaCaducidad, newLoteExist, cantidadTomada);
                detLote.insert();

                // localLote belongs to lotesBD, so a second entry for the same lot within this
                // line is checked against the reduced amount.
                localLote.setExistenciaFinal(newLoteExist);
                localLote.update();
            }
        }

        // Historial producto
        new HistorialProducto().guardarLote(historial);

        // Build response
        List<Map<String, Object>> detallesRespuesta = new ArrayList<>();
        List<Map<String, Object>> productosActualizados = new ArrayList<>();
        // One entry per detail line. A product sold on two lines therefore appears twice in both
        // lists.
        for (DetalleVenta dv : detallesEntidad) {
            int idProducto = dv.getProducto().getId();
            // Re-query the product to get accurate final stock
            Producto producto = new Producto(idProducto);
            Map<String, Object> detalleRespuesta = new HashMap<>();
            detalleRespuesta.put("idProducto", idProducto);
            // existenciaFinal is read from the freshly constructed Producto, after this
            // transaction's stock updates.
            detalleRespuesta.put("existenciaFinal", producto.getExistencia());
            Map<String, Object> productoMap = EntityMapper.productToMap(producto);
            detalleRespuesta.put("producto", productoMap);
            detallesRespuesta.add(detalleRespuesta);
            // The same product map instance is placed in both the detail entry and
            // productosActualizados.
            productosActualizados.add(productoMap);
        }

        // A HashMap is used, so the key order in the JSON is not fixed.
        Map<String, Object> response = new HashMap<>();
        response.put("id", ventaId);
        response.put("detalleVenta", detallesRespuesta);
        response.put("productosActualizados", productosActualizados);
        return response;
    }

    // ------------------------------------------------------------------
    // PRECIO LISTA
    // ------------------------------------------------------------------

    /**
     * Si el payload de la línea trae {@code precioListaOriginal}, lo asigna al
     * detalle; el valor debe ser numérico.
     */
    private static void aplicarPrecioLista(final DetalleVenta detalle, final Map<String, Object> linea) {
        // An absent or null value leaves the detail untouched. A non-number throws bad-input,
        // which aborts the enclosing sale. For example, 12.5 is stored as 12.5f.
        Object raw = linea.get("precioListaOriginal");
        if (raw == null) return;
        if (!(raw instanceof Number)) {
            throw new IllegalArgumentException("precioListaOriginal debe ser numérico");
        }
        detalle.setPrecioListaOriginal(Float.valueOf(((Number) raw).floatValue()));
    }

    // ------------------------------------------------------------------
    // VALIDATION HELPERS
    // ------------------------------------------------------------------

    private static int leerEntero(final Map<String, Object> body, final String key) {
        // The key must be present. A present null fails the Number check. Decimals are truncated
        // by intValue, so 3.9 becomes 3.
        if (!body.containsKey(key)) {
            throw new IllegalArgumentException("Falta el campo requerido: " + key);
        }
        Object v = body.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        throw new IllegalArgumentException("El campo " + key + " debe ser numérico");
    }

    private static String leerTexto(final Map<String, Object> body, final String key) {
        // Returns null for an absent or null key; any other value is turned into text, so 5
        // becomes "5".
        Object v = body.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean leerBooleano(final Map<String, Object> body, final String key) {
        // Only Boolean true, the strings "true" (any case) or "1", and non-zero numbers give true.
        // Values such as "yes", "0" or null give false.
        if (!body.containsKey(key)) return false;
        Object v = body.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) {
            String str = (String) v;
            return "true".equalsIgnoreCase(str) || "1".equals(str);
        }
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return false;
    }

    /**
     * Updates the customer on one sale and, if present, on its zone record.
     */
    public static Map<String, Object> actualizarClienteVenta(final int idVenta, final int idCliente) {
        // This runs with no transaction and no lock. A failure of the venta update propagates. A
        // failure of the zone update is swallowed, so the response still reports success. The
        // response echoes the inputs and does not report how many rows changed.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE venta SET id_cliente=" + idCliente + " WHERE id=" + idVenta);
        try {
            db.executeStatement("UPDATE venta_zona SET id_cliente=" + idCliente + " WHERE id_venta=" + idVenta);
        } catch (Exception ignored) {
        }
        Map<String, Object> resp = new HashMap<>();
        resp.put("success", Boolean.TRUE);
        resp.put("idVenta", idVenta);
        resp.put("idCliente", idCliente);
        return resp;
    }

    /** Returns a minimal sale shape; {@code id} is 0 when the sale does not exist. */
    public static Map<String, Object> obtenerVenta(final int id) {
        // Non-positive ids return the not-found shape without touching the database.
        if (id <= 0) {
            return Map.of("id", 0);
        }
        Sale v = new Sale(id);
        // A loaded Sale whose id is not positive is treated as not found.
        if (v.getId() <= 0) {
            return Map.of("id", 0);
        }
        // LinkedHashMap keeps the field order stable in the JSON output.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.getId());
        m.put("idCaja", v.getIdCaja());
        // Missing customer, employee or doctor objects are reported as id 1 here, whereas
        // buscarVentas reports them as 0.
        m.put("idCliente", v.getCliente() != null ? v.getCliente().getId() : 1);
        m.put("idEmpleado", v.getEmpleado() != null ? v.getEmpleado().getId() : 1);
        m.put("idMedico", v.getMedico() != null ? v.getMedico().getId() : 1);
        m.put("fecha", v.getFecha() != null ? v.getFecha() : "");
        m.put("montoPagado", v.getMontoPagado());
        m.put("totalPagar", v.getTotalPagar());
        m.put("estado", v.getEstado() != null ? v.getEstado() : "");
        m.put("tipo", v.getTipo() != null ? v.getTipo() : "");
        m.put("comentario", v.getComentario() != null ? v.getComentario() : "");
        m.put("pendiente", v.getPendiente());
        m.put("formaPago", v.getFormaPago() != null ? v.getFormaPago() : "");
        m.put("isEnvasePendiente", v.isEnvasePendiente());
        m.put("isRuta", v.isRuta());
        m.put("statusRuta", v.getStatusRuta() != null ? v.getStatusRuta() : "");
        m.put("isApp", v.isApp());
        // idFactura appears only when the sale has one; estadoFactura is always present.
        if (v.getIdFactura() != null) {
            m.put("idFactura", v.getIdFactura());
        }
        m.put("estadoFactura", v.getEstadoFactura());
        return m;
    }

    /** Issues the CFDI invoice for a sale. */
    public static Map<String, Object> timbrarVenta(final int ventaId, final Map<String, Object> body) {
        // An unknown sale throws bad-input before any invoice work starts. No transaction or lock
        // is taken here.
        Sale v = new Sale(ventaId);
        if (v.getId() <= 0) {
            throw new IllegalArgumentException("Venta no encontrada: " + ventaId);
        }
        // The body may name a different customer for the invoice only; the sale row keeps its own
        // customer. Without one, the sale's customer is used, or 1 when the sale has none.
        int idCliente = EntityMapper.getInt(body, "idCliente",
                v.getCliente() != null ? v.getCliente().getId() : 1);
        int idEmisor = EntityMapper.getInt(body, "idEmisor", 0);
        String formaSat = EntityMapper.getString(body, "formaSat");
        String metodoSat = EntityMapper.getString(body, "metodoSat");
        String usoSat = EntityMapper.getString(body, "usoSat");

        Cliente cliente = new Cliente(idCliente);
        IssuerConfig emisor = null;
        // A positive idEmisor is looked up only among active issuers. An inactive or unknown id
        // falls through to the default issuer.
        if (idEmisor > 0) {
            for (IssuerConfig e : IssuerConfig.findAllActivos()) {
                if (e.getId() == idEmisor) {
                    emisor = e;
                    break;
                }
            }
        }
        if (emisor == null) {
            emisor = IssuerConfig.findDefault();
        }
        DetalleVenta dvRepo = new DetalleVenta();
        ArrayList<DetalleVenta> detalles = dvRepo.buscarPorVenta(ventaId);
        // Blank SAT fields fall back to "01" for forma, "PUE" for método, and the customer's own
        // usoCfdi for uso.
        InvoiceService.EmitResult result = InvoiceService.getInstance().emitInvoice(
                v, detalles, cliente, emisor,
                formaSat.isEmpty() ? "01" : formaSat,
                metodoSat.isEmpty() ? "PUE" : metodoSat,
                usoSat.isEmpty() ? cliente.getUsoCfdi() : usoSat);
        // Only success and message are returned, with a null message turned into "".
        return Map.of("exito", result.getSuccess(),
                "mensaje", result.getMessage() != null ? result.getMessage() : "");
    }

    /**
     * Full POS sale flow in one transaction.
     *
     * <ol>
     *   <li>Persists the {@code venta} row, its optional zone record, its envase
     *       side-records, the payment records and the cash movements.</li>
     *   <li>Applies the per-line inventory logic:
     *       standard products — {@code -(cantidad × cantidadPresentacion)};
     *       lot products — per-lot deductions + {@code DetalleVentaLoteCaducidad};
     *       combos — the combo line plus its component products from a pre-loaded cache.</li>
     *   <li>Batches {@code historial_productos} in a single bulk insert.</li>
     *   <li>Bulk-updates {@code producto.existencia} in one pass.
     *       Combo products get a derived value from their components.</li>
     *   <li>Applies loyalty points (redeem / accrue) when eligible.</li>
     * </ol>
     */
    public final Map<String, Object> procesarVenta(final Map<String, Object> payload) {
        // Same locking and transaction wrapper as registrarVenta. Non-argument failures here also
        // carry the cause's message in the thrown text.
        synchronized (SharedLocks.LOCK) {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            try {
                db.beginTransaction();
                LinkedHashMap<String, Object> out = doProcesarVenta(payload);
                db.commitTransaction();
                return out;
            } catch (final Exception e) {
                db.rollbackTransaction();
                if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
                throw new IllegalStateException("No se pudo procesar la venta: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs only inside procesarVenta's transaction. Write order: sale, zone, containers, payment
     * records, till and movements, customer balance, then detail lines, stock, history, lots,
     * combos and points. Because the detail list is validated only after the money records are
     * written, an empty list relies on rollback to undo them.
     */
    private LinkedHashMap<String, Object> doProcesarVenta(final Map<String, Object> payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Datos de venta requeridos");
        }

        // EntityMapper defaults make customer, employee, doctor and till fall back to 1. Zone 0
        // means no zone record.
        int idCaja = EntityMapper.getInt(payload, "idCaja", 1);
        int idCliente = EntityMapper.getInt(payload, "idCliente", 1);
        int idEmpleado = EntityMapper.getInt(payload, "idEmpleado", 1);
        int idMedico = EntityMapper.getInt(payload, "idMedico", 1);
        int idZona = EntityMapper.getInt(payload, "idZona", 0);
        String fecha = EntityMapper.getString(payload, "fecha");
        // A blank fecha is replaced with the current date and time.
        if (fecha.isEmpty()) {
            fecha = AppUtils.fechaHoraActual();
        }
        float pagoRecibido = EntityMapper.getFloat(payload, "pagoRecibido", 0f);
        float totalVenta = EntityMapper.getFloat(payload, "totalVenta", 0f);
        float totalAPagar = EntityMapper.getFloat(payload, "totalAPagar", 0f);
        float pendiente = EntityMapper.getFloat(payload, "pendiente", 0f);
        // valorTotalInicial defaults to totalVenta, which makes the balance difference used for
        // Anticipo records 0 unless it is sent.
        float valorTotalInicial = EntityMapper.getFloat(payload, "valorTotalInicial", totalVenta);
        float saldoFinalCliente = EntityMapper.getFloat(payload, "saldoFinalCliente", 0f);
        float saldoClienteUsado = EntityMapper.getFloat(payload, "saldoClienteUsado", 0f);
        boolean esVentaPagada = EntityMapper.getBoolean(payload, "esVentaPagada");
        boolean usarSaldo = EntityMapper.getBoolean(payload, "usarSaldo");
        boolean imprimirTicket = EntityMapper.getBoolean(payload, "imprimirTicket");
        String formaPago = EntityMapper.getString(payload, "formaPago");
        String comentarioVenta = EntityMapper.getString(payload, "comentarioVenta");
        boolean esEnvasePendiente = EntityMapper.getBoolean(payload, "esEnvasePendiente");
        boolean isRuta = EntityMapper.getBoolean(payload, "isRuta");
        boolean permitirCredito = EntityMapper.getBoolean(payload, "permitirCredito");
        float pagoMixtoEfectivo = EntityMapper.getFloat(payload, "pagoMixtoEfectivo", 0f);
        float pagoMixtoTarjeta = EntityMapper.getFloat(payload, "pagoMixtoTarjeta", 0f);
        float pagoMixtoTransferencia = EntityMapper.getFloat(payload, "pagoMixtoTransferencia", 0f);

        Cliente cliente = new Cliente(idCliente);
        Employee empleado = new Employee(idEmpleado);
        Doctor medico = new Doctor(idMedico);
        Caja caja = new Caja(idCaja);

        // Credit limit check
        if (permitirCredito) {
            // Only sales that allow credit are checked. The credited amount is totalAPagar minus
            // pagoRecibido, floored at 0. For example, 500 to pay with 200 received checks 300.
            // That is rejected unless the limit is unlimited, and always when the limit is 0 or
            // less or isCreditoExcedido(300) holds.
            float amountToCredit = Math.max(0f, totalAPagar - pagoRecibido);
            if (amountToCredit > 0 && !cliente.getLimiteCreditoIlimitado()
                    && (cliente.getLimiteCredito() <= 0 || cliente.isCreditoExcedido(amountToCredit))) {
                throw new IllegalArgumentException(
                        "El monto a crédito excede el límite de crédito del cliente.");
            }
        }

        // The label is mapped to a PaymentMethod. The till logic below branches on MIXTO, EFECTIVO
        // and everything else.
        PaymentMethod paymentMethod = PaymentMethod.fromLabel(formaPago);
        // A paid sale collects the full totalAPagar. Otherwise it collects the received amount
        // capped at what is not left pending. For example, 500 total with 300 pending and 250
        // received collects min(250, 200) = 200.
        float montoCobrado = esVentaPagada
                ? totalAPagar
                : Math.min(pagoRecibido, Math.max(0f, totalAPagar - pendiente));

        // 1. Insert venta
        Sale venta = new Sale(caja.getId(), cliente, empleado, medico, fecha,
                montoCobrado, totalVenta,
                esVentaPagada ? "PAGADO" : AppStrings.PENDING_LABEL,
                esVentaPagada ? "CONTADO" : "CRÉDITO",
                comentarioVenta, pendiente, formaPago, esEnvasePendiente,
                isRuta, isRuta ? "PENDIENTE" : "ENTREGADO", false);
        // The sale is stored as PAGADO/CONTADO or as the pending label/CRÉDITO. Route sales start
        // with statusRuta PENDIENTE, others start ENTREGADO, and isApp is false.
        int ventaId = venta.insert();
        venta.setId(ventaId);

        // A zone record is written only for route sales with a positive zone id.
        if (isRuta && idZona > 0) {
            new VentaZona(venta.getId(), cliente.getId(), idZona).insert();
        }

        // 2. Envase pendiente
        StringBuilder sbComentario = new StringBuilder();
        Object envasesObj = payload.get("envases");
        // Containers are processed only when the sale is flagged esEnvasePendiente and envases is
        // a list. Entries that are not maps are skipped.
        if (esEnvasePendiente && envasesObj instanceof List<?>) {
            List<?> envases = (List<?>) envasesObj;
            for (Object e : envases) {
                if (!(e instanceof Map)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> emap = (Map<String, Object>) e;
                int emtId = EntityMapper.getInt(emap, "idProducto", 0);
                String emtDesc = EntityMapper.getString(emap, "descripcionProducto");
                String emtPres = EntityMapper.getString(emap, "presentacion");
                int pieza = EntityMapper.getInt(emap, "total", 0);
                int entregado = EntityMapper.getInt(emap, "recibido", 0);
                // When pendiente is not given it defaults to total minus received, floored at 0.
                // For example, 6 total and 2 received leaves 4.
                int pendEnv = EntityMapper.getInt(emap, "pendiente", Math.max(0, pieza - entregado));
                Producto p = new Producto();
                p.setId(emtId);
                p.setDescripcion(emtDesc);
                DetalleVentaEnvase det = new DetalleVentaEnvase(
                        venta.getId(), p, emtPres, pieza, entregado, pendEnv);
                // Only containers with pieces still out get a detalle_venta_envase row. The
                // comment text and the delivery record below are produced for every container in
                // the list.
                if (entregado < pieza) {
                    int detId = det.insert();
                    det.setId(detId);
                }
                // This text is returned to the caller as comentarioEnvases.
                sbComentario.append(emtDesc).append("\n");
                sbComentario.append("   PENDIENTE : ").append(pendEnv).append(" PIEZAS\n");
                DetalleVentaEnvaseEntrega entrega =
                        new DetalleVentaEnvaseEntrega(empleado, det.getId(),
                                new Date(), entregado);
                // The delivery record stores the initially received count with the selling
                // employee and the current time.
                entrega.insert();
            }
        }

        // 3. Payment records
        if (paymentMethod == PaymentMethod.MIXTO) {
            // The cash kept is the cash given minus any overpayment. For example, 100 due paid as
            // 70 cash and 50 card overpays by 20, so 50 cash is kept as the EFECTIVO payment.
            float vuelto = Math.max(0f, pagoMixtoEfectivo
                    - Math.max(0f, pagoMixtoEfectivo + pagoMixtoTarjeta
                    + pagoMixtoTransferencia - totalAPagar));
            if (vuelto > 0f) {
                new SalePayment(caja.getId(), venta.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        vuelto, (pagoMixtoTarjeta + pagoMixtoTransferencia) > 0f || pendiente > 0f
                        ? Math.max(0f, totalAPagar - vuelto) : 0f,
                        "EFECTIVO", "PAGO EN EFECTIVO", "VENTA PAGADA (EFECTIVO)").insert();
            }
            // The card row's remaining amount subtracts cash and card. For example, 100 due as 50
            // cash, 30 card and 20 transfer leaves 20 on the card row.
            if (pagoMixtoTarjeta > 0f) {
                new SalePayment(caja.getId(), venta.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        pagoMixtoTarjeta,
                        (pagoMixtoTransferencia > 0f || pendiente > 0f)
                                ? Math.max(0f, totalAPagar - vuelto - pagoMixtoTarjeta) : 0f,
                        "TARJETA", "PAGO CON TARJETA", "VENTA PAGADA (TARJETA)").insert();
            }
            // The transfer row, as the last part, carries the sale's pendiente as its remaining
            // amount.
            if (pagoMixtoTransferencia > 0f) {
                new SalePayment(caja.getId(), venta.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        pagoMixtoTransferencia, pendiente,
                        "TRANSFERENCIA ELECTRÓNICA", "PAGO CON TRANSFERENCIA ELECTRÓNICA",
                        "VENTA PAGADA (TRANSFERENCIA ELECTRÓNICA)").insert();
            }
        } else {
            // Non-mixed sales get one payment row, using the same amount formula as montoCobrado.
            float abono = esVentaPagada
                    ? totalAPagar : Math.min(pagoRecibido, Math.max(0f, totalAPagar - pendiente));
            new SalePayment(caja.getId(), venta.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                    abono, pendiente, formaPago, "",
                    esVentaPagada ? "VENTA PAGADA" : "CRÉDITO PAGADO").insert();
        }

        // Cash update + CajaMovimiento + anticipo
        float saldoAnteriorCaja = caja.getSaldo();
        // saldoAnteriorCaja was captured before any change. The mixed branch recomputes the same
        // cash share as above and adds only that to the till.
        if (paymentMethod == PaymentMethod.MIXTO) {
            float vuelto = Math.max(0f, pagoMixtoEfectivo
                    - Math.max(0f, pagoMixtoEfectivo + pagoMixtoTarjeta
                    + pagoMixtoTransferencia - totalAPagar));
            // Card and transfer parts do not change the till balance. Their movements below show
            // saldoFinalCaja as both the before and after balance.
            caja.setSaldo(caja.getSaldo() + vuelto);
            caja.update();
            float saldoFinalCaja = caja.getSaldo();
            String ticket = imprimirTicket ? "TICKET" : AppStrings.NONE_LABEL;
            String baseCom = "VENTA #" + venta.getId();
            float diff = valorTotalInicial - totalAPagar;
            // In mixed payments an Anticipo is written only when the balance is used and the
            // initial value exceeds the amount due. For example, 300 initial with 250 due records
            // 50.
            if (usarSaldo && diff > 0) {
                new Anticipo(caja.getId(), empleado, cliente, diff,
                        baseCom, "SALDO EN CONTRA").insert();
            }
            // One till movement is written per non-zero part. Only the cash movement spans the
            // balance change.
            if (vuelto > 0f) {
                new CajaMovimiento(caja.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        saldoAnteriorCaja, "VENTA DE CONTADO", vuelto,
                        baseCom + " (EFECTIVO)", saldoFinalCaja,
                        venta.getComentario(), ticket).insert();
            }
            if (pagoMixtoTarjeta > 0f) {
                new CajaMovimiento(caja.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        saldoFinalCaja, "VENTA TARJETA", pagoMixtoTarjeta,
                        baseCom + " (TARJETA)", saldoFinalCaja,
                        venta.getComentario(), ticket).insert();
            }
            if (pagoMixtoTransferencia > 0f) {
                new CajaMovimiento(caja.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                        saldoFinalCaja, "VENTA TRANSFERENCIA", pagoMixtoTransferencia,
                        baseCom + " (TRANSFERENCIA)", saldoFinalCaja,
                        venta.getComentario(), ticket).insert();
            }
        } else if (paymentMethod == PaymentMethod.EFECTIVO) {
            float montoMovimiento;
            String tipoMovimiento;
            // Cash sales always add to the till. A paid sale adds the full total. A credit sale
            // adds only montoCobrado, labelled VENTA CON ANTICIPO when the balance is used and
            // VENTA A CRÉDITO otherwise.
            if (esVentaPagada) {
                montoMovimiento = totalAPagar;
                tipoMovimiento = usarSaldo ? "VENTA CON ANTICIPO" : "VENTA DE CONTADO";
                caja.setSaldo(caja.getSaldo() + montoMovimiento);
            } else if (usarSaldo) {
                montoMovimiento = montoCobrado;
                caja.setSaldo(caja.getSaldo() + montoMovimiento);
                tipoMovimiento = "VENTA CON ANTICIPO";
            } else {
                montoMovimiento = montoCobrado;
                caja.setSaldo(caja.getSaldo() + montoMovimiento);
                tipoMovimiento = "VENTA A CRÉDITO";
            }
            caja.update();
            String ticket = imprimirTicket ? "TICKET" : AppStrings.NONE_LABEL;
            float diff = valorTotalInicial - totalAPagar;
            String baseCom = "VENTA #" + venta.getId();
            // In the cash branch the Anticipo is written whenever the balance is used, with diff
            // as computed, and the amount is appended to the movement text.
            if (usarSaldo) {
                new Anticipo(caja.getId(), empleado, cliente, diff,
                        baseCom, "SALDO EN CONTRA").insert();
                baseCom += "/SALDO EN CONTRA " + AppUtils.formatearMoneda(diff);
            }
            // A single movement spans the balance from before the sale to after the increase.
            new CajaMovimiento(caja.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                    saldoAnteriorCaja, tipoMovimiento, montoMovimiento,
                    baseCom, caja.getSaldo(), venta.getComentario(), ticket).insert();
        } else {
            // For other payment methods the till balance is not changed, although update is still
            // called. The movement is labelled with the raw formaPago text and shows equal before
            // and after balances.
            caja.update();
            String ticket = imprimirTicket ? "TICKET" : AppStrings.NONE_LABEL;
            float diff = valorTotalInicial - totalAPagar;
            String baseCom = "VENTA #" + venta.getId();
            if (usarSaldo) {
                new Anticipo(caja.getId(), empleado, cliente, diff,
                        baseCom, "SALDO EN CONTRA").insert();
                baseCom += "/SALDO EN CONTRA " + AppUtils.formatearMoneda(diff);
            }
            new CajaMovimiento(caja.getId(), empleado.getId(), AppUtils.fechaHoraActual(),
                    saldoAnteriorCaja, formaPago, montoCobrado,
                    baseCom, caja.getSaldo(), venta.getComentario(), ticket).insert();
        }

        // Customer balance
        if (usarSaldo) {
            // The customer balance is overwritten with the caller-supplied final balance, floored
            // at 0, and only when the balance was used.
            cliente.setSaldo(Math.max(0f, saldoFinalCliente));
            cliente.update();
        }

        // 4. Load productos in bulk
        List<Map<String, Object>> detOrder;
        // The detail list is required, but it is checked only here, after the sale, payments and
        // till records already exist. Throwing bad-input relies on rollback to remove them.
        if ((detOrder = (List<Map<String, Object>>) payload.get("detalles")) == null || detOrder.isEmpty()) {
            throw new IllegalArgumentException("La venta debe contener al menos un producto.");
        }

        // Distinct positive product ids are kept in payload order so they can be fetched in one
        // bulk query. Lines with id 0 or less are left out of the query.
        Set<Integer> pidSet = new LinkedHashSet<>();
        for (Map<String, Object> d : detOrder) {
            int pid = EntityMapper.getInt(d, "idProducto", 0);
            if (pid > 0) {
                pidSet.add(pid);
            }
        }
        Map<Integer, Producto> prodCache = new HashMap<>();
        for (Producto p : new Producto().buscarPorIdsLista(
                pidSet.stream().mapToInt(Integer::intValue).toArray())) {
            prodCache.put(p.getId(), p);
        }

        // Cache combo component products in bulk
        Set<Integer> compIdSet = new LinkedHashSet<>();
        // Components of cached combos that are not cached yet are collected so a second bulk query
        // can load them. Most combo components are then found in the cache during the inventory
        // steps.
        for (Producto p : prodCache.values()) {
            if (p.isPaquete() && p.getProductosPaquete() != null) {
                for (ProductoPaquete pp : p.getProductosPaquete()) {
                    if (pp.getProducto() != null && pp.getProducto().getId() > 0
                            && !prodCache.containsKey(pp.getProducto().getId())) {
                        compIdSet.add(pp.getProducto().getId());
                    }
                }
            }
        }
        if (!compIdSet.isEmpty()) {
            for (Producto p : new Producto().buscarPorIdsLista(
                    compIdSet.stream().mapToInt(Integer::intValue).toArray())) {
                prodCache.put(p.getId(), p);
            }
        }

        // Build DetalleVenta list from payload
        List<DetalleVenta> detCollection = new ArrayList<>();
        // Products not returned by the bulk queries, including id 0 lines, are loaded one by one
        // and added to the cache.
        for (Map<String, Object> d : detOrder) {
            int idProd = EntityMapper.getInt(d, "idProducto", 0);
            Producto prd = prodCache.get(idProd);
            if (prd == null) {
                prd = new Producto(idProd);
                prodCache.put(idProd, prd);
            }
            float cantidad = EntityMapper.getFloat(d, "cantidad", 0f);
            float precioVenta = EntityMapper.getFloat(d, "precioVenta", 0f);
            float importe = EntityMapper.getFloat(d, "importe", 0f);
            float ganancia = EntityMapper.getFloat(d, "ganancia", 0f);
            String presentacion = EntityMapper.getString(d, "presentacion");
            // A blank line state defaults to "PAGADO" here, whereas guardarVenta defaults it to
            // "VENDIDO".
            String estado = EntityMapper.getString(d, "estado");
            float cantPres = EntityMapper.getFloat(d, "cantidadPresentacion", 1f);
            boolean isPaquete = EntityMapper.getBoolean(d, "isPaquete");
            float descuento = EntityMapper.getFloat(d, "descuento", 0f);
            boolean isLoteCad = EntityMapper.getBoolean(d, "isLoteCaducidad");
            DetalleVenta dv = new DetalleVenta(prd, venta.getId(),
                    cantidad, precioVenta, importe, ganancia,
                    presentacion, estado.isEmpty() ? "PAGADO" : estado,
                    cantPres, isPaquete, descuento, isLoteCad);
            // Asigna precioListaOriginal si viene en la línea.
            aplicarPrecioLista(dv, d);
            // Lot data comes under the key "lotes". Each lot's existenciaFinal is taken from the
            // payload as given, and its detail id stays 0 until the line is inserted.
            Object rawLotes = d.get("lotes");
            if (rawLotes instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> listaLotes = (List<Object>) rawLotes;
                ArrayList<DetalleVentaLoteCaducidad> lotes = new ArrayList<>();
                for (Object lo : listaLotes) {
                    if (!(lo instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> lm = (Map<String, Object>) lo;
                    lotes.add(new DetalleVentaLoteCaducidad(0,
                            EntityMapper.getString(lm, "lote"),
                            EntityMapper.getString(lm, "fechaCaducidad"),
                            EntityMapper.getFloat(lm, "existenciaFinal", 0f),
                            EntityMapper.getFloat(lm, "cantidad", 0f)));
                }
                dv.setListaDetalleVentaLoteCaducidad(lotes);
            }
            detCollection.add(dv);
        }

        // 5. Inventory delta per line
        Map<Integer, Float> inventoryDeltasById = new HashMap<>();
        // Points accumulate as cantidad times the product's points for every line, across all
        // three line kinds.
        float puntosAcumulados = 0f;
        List<HistorialProducto> historialLotes = new ArrayList<>();
        // Only normal lines are saved in the batch at the end. Lot and combo lines are inserted
        // one at a time because their generated ids are needed for child rows.
        List<DetalleVenta> lineasPersistidas = new ArrayList<>();
        List<DetalleVenta> detallesNormales = new ArrayList<>();
        List<DetalleVenta> paqueteLines = new ArrayList<>();
        List<DetalleVenta> lineasCadLots = new ArrayList<>();
        int ventaIdForHist = venta.getId();

        StockService stockService = new StockService();
        // New stock per product id after the changes applied so far
        Map<Integer, Float> stockChanges = new HashMap<>();
        // Current stock per product id
        Map<Integer, Float> existenciaPorTextoId = new HashMap<>();
        // This is a snapshot of stock as loaded, taken before any change. It is the base passed to
        // applyStockChange and the reference for combo deltas.
        for (Producto p : prodCache.values()) {
            if (p != null && p.getId() > 0) {
                existenciaPorTextoId.put(p.getId(), p.getExistencia());
            }
        }

        // Lines are classified by the product's flags, not the payload's isPaquete or
        // isLoteCaducidad. A product flagged both combo and lot is handled as a combo.
        for (DetalleVenta d : detCollection) {
            if (d.getProducto().isPaquete()) {
                paqueteLines.add(d);
            } else if (d.getProducto().isLoteCaducidad()) {
                lineasCadLots.add(d);
            } else {
                detallesNormales.add(d);
            }
        }

        // Normal lines
        for (DetalleVenta orig : detallesNormales) {
            // A clone of each normal line is what gets queued for the batch insert.
            DetalleVenta d = (DetalleVenta) orig.clone();
            Producto producto = d.getProducto();
            float existAnteriorBase = existenciaPorTextoId.getOrDefault(producto.getId(), producto.getExistencia());
            // Products without inventory get a 0 delta and are left out of the bulk update. Others
            // lose cantidad times presentation; for example, 3 × 6 gives -18.
            float delta = producto.isSinInventario() ? 0f : -(d.getCantidad() * d.getCantidadPresentacion());
            StockService.StockChange existChange = StockService.applyStockChange(
                    stockChanges, producto.getId(), existAnteriorBase, delta);
            historialLotes.add(new HistorialProducto(
                    caja.getId(), producto.getId(), empleado.getId(), existChange.getPreviousStock(),
                    "VENTA", -d.getCantidad(), d.getPresentacion(),
                    d.getCantidadPresentacion(), existChange.getNewStock(),
                    "VENTA #" + ventaIdForHist, AppUtils.fechaHoraActual(), ""
            ));
            lineasPersistidas.add(d);
            // Points are earned even on products without inventory.
            puntosAcumulados += d.getCantidad() * producto.getPuntos();
            if (!producto.isSinInventario()) {
                // Deltas are summed per product. For example, two lines of -2 and -3 update that
                // product by -5.
                inventoryDeltasById.merge(producto.getId(), delta, Float::sum);
            }
        }

        // Lot lines
        if (!lineasCadLots.isEmpty()) {
            for (DetalleVenta orig : lineasCadLots) {
                Producto producto = orig.getProducto();
                // computeAmount uses purchase price, sale price, presentation and quantity. Its
                // result goes into the constructor position that the other constructors fill with
                // ganancia, replacing the payload's ganancia for this line.
                float importe = SaleLinesTableModel.computeAmount(
                        producto.getPrecioCompra(), orig.getPrecioVenta(), orig.getCantidadPresentacion(),
                        orig.getCantidad());
                DetalleVenta d = new DetalleVenta(producto, ventaIdForHist,
                        orig.getCantidad(), orig.getPrecioVenta(), orig.getImporte(), importe,
                        orig.getPresentacion(), orig.getEstado(), orig.getCantidadPresentacion(),
                        producto.isPaquete(), orig.getDescuento(), orig.isEsLoteCaducidad());
                d.setPrecioListaOriginal(orig.getPrecioListaOriginal());
                // The line is inserted now so its generated id can be set on the lot rows below.
                int detId = d.insert();
                d.setIdDetalleVenta(detId);
                puntosAcumulados += d.getCantidad() * producto.getPuntos();

                if (producto.isLoteCaducidad()) {
                    ArrayList<DetalleVentaLoteCaducidad> detallesLotes = new ArrayList<>();
                    // For a product with exactly one lot, only the first payload lot is linked.
                    // The product's lot stock is updated only when the names match, ignoring case.
                    // Otherwise every payload lot is linked and matched through buscarLote.
                    if (producto.getLotes() != null
                            && producto.getLotes().size() == 1
                            && !orig.getListaDetalleVentaLoteCaducidad().isEmpty()) {
                        DetalleVentaLoteCaducidad dclc = orig.getListaDetalleVentaLoteCaducidad().get(0);
                        dclc.setIdDetalleVenta(d.getIdDetalleVenta());
                        detallesLotes.add(dclc);
                        LoteCaducidad lflc = producto.getLotes().get(0);
                        if (lflc.getLote().equalsIgnoreCase(dclc.getLote())) {
                            // The lot's new stock is the existenciaFinal sent in the payload; it
                            // is not computed here.
                            lflc.setExistenciaFinal(dclc.getExistenciaFinal());
                        }
                    } else {
                        for (DetalleVentaLoteCaducidad dclc : orig.getListaDetalleVentaLoteCaducidad()) {
                            dclc.setIdDetalleVenta(d.getIdDetalleVenta());
                            detallesLotes.add(dclc);
                            LoteCaducidad lflc = producto.buscarLote(dclc.getLote());
                            if (lflc != null) {
                                lflc.setExistenciaFinal(dclc.getExistenciaFinal());
                            }
                        }
                    }
                    if (!detallesLotes.isEmpty()) {
                        // Lot rows are written in one batch, then the product's lot stock is
                        // updated from the same list.
                        new DetalleVentaLoteCaducidad().insertBatch(detallesLotes);
                        LoteCaducidad.actualizarExistencias(producto.getId(), detallesLotes);
                    }
                }
                // Product-level stock and history follow the same rule as normal lines.
                float existAnteriorBase = existenciaPorTextoId.getOrDefault(
                        producto.getId(), producto.getExistencia());
                float delta = producto.isSinInventario() ? 0f : -(orig.getCantidad() * orig.getCantidadPresentacion());
                StockService.StockChange existChange = StockService.applyStockChange(
                        stockChanges, producto.getId(), existAnteriorBase, delta);
                historialLotes.add(new HistorialProducto(
                        caja.getId(), producto.getId(), empleado.getId(), existChange.getPreviousStock(),
                        "VENTA", -orig.getCantidad(), orig.getPresentacion(),
                        orig.getCantidadPresentacion(), existChange.getNewStock(),
                        "VENTA #" + ventaIdForHist, AppUtils.fechaHoraActual(), ""
                ));
                if (!producto.isSinInventario()) {
                    inventoryDeltasById.merge(producto.getId(), delta, Float::sum);
                }
            }
        }

        // Combo lines — deduct stock from cached components
        if (!paqueteLines.isEmpty()) {
            List<Producto> paqueteRefreshList = new ArrayList<>();
            Set<Integer> paqueteIdsRecalculados = new LinkedHashSet<>();
            for (DetalleVenta orig : paqueteLines) {
                Producto producto = orig.getProducto();
                float importe = SaleLinesTableModel.computeAmount(
                        producto.getPrecioCompra(), orig.getPrecioVenta(), orig.getCantidadPresentacion(),
                        orig.getCantidad());
                DetalleVenta d = new DetalleVenta(producto, ventaIdForHist,
                        orig.getCantidad(), orig.getPrecioVenta(), orig.getImporte(), importe,
                        orig.getPresentacion(), orig.getEstado(), orig.getCantidadPresentacion(),
                        producto.isPaquete(), orig.getDescuento(), orig.isEsLoteCaducidad());
                d.setPrecioListaOriginal(orig.getPrecioListaOriginal());
                int detId = d.insert();
                d.setIdDetalleVenta(detId);
                puntosAcumulados += d.getCantidad() * producto.getPuntos();

                float existAnterior = existenciaPorTextoId.getOrDefault(
                        producto.getId(), producto.getExistencia());
                // The combo's own delta ignores isSinInventario and only feeds history. Its
                // bulk-update entry is set later from the derived stock.
                float delta = -(orig.getCantidad() * orig.getCantidadPresentacion());
                StockService.StockChange existChange = StockService.applyStockChange(
                        stockChanges, producto.getId(), existAnterior, delta);
                historialLotes.add(new HistorialProducto(
                        caja.getId(), producto.getId(), empleado.getId(), existChange.getPreviousStock(),
                        "VENTA", -orig.getCantidad(), orig.getPresentacion(),
                        orig.getCantidadPresentacion(), existChange.getNewStock(),
                        "VENTA #" + ventaIdForHist, AppUtils.fechaHoraActual(), ""
                ));

                List<DetalleVentaPaquete> dvps = new ArrayList<>();
                // Each component comes from the cache, or is loaded and cached with its snapshot
                // stock. Components with an id of 0 or less are skipped.
                for (ProductoPaquete pp : producto.getProductosPaquete()) {
                    Producto pPrd = prodCache.get(pp.getProducto().getId());
                    if (pPrd == null && pp.getProducto().getId() > 0) {
                        pPrd = new Producto(pp.getProducto().getId());
                        prodCache.put(pPrd.getId(), pPrd);
                        existenciaPorTextoId.putIfAbsent(pPrd.getId(), pPrd.getExistencia());
                    }
                    if (pPrd == null || pPrd.getId() <= 0) continue;
                    float componentCantidad = orig.getCantidad();
                    float componentPres = orig.getCantidadPresentacion() > 0f ? orig.getCantidadPresentacion() : 1f;
                    // The component delta is quantity times presentation (a non-positive value
                    // counts as 1) times units per combo. For example, 2 combos of 3 units each
                    // give -6.
                    float componentDelta = -(componentCantidad * componentPres * pp.getCantidad());
                    float componentExistAnterior = existenciaPorTextoId.getOrDefault(
                            pPrd.getId(), pPrd.getExistencia());
                    StockService.StockChange componentExistChange = StockService.applyStockChange(
                            stockChanges, pPrd.getId(), componentExistAnterior, componentDelta);
                    // Component deltas are always merged into the bulk update, with no
                    // isSinInventario check.
                    inventoryDeltasById.merge(pPrd.getId(), componentDelta, Float::sum);
                    pPrd.setExistencia(componentExistChange.getNewStock()); // update in-memory only
                    // Each link row records the combo's detail id, the component and its per-combo
                    // quantity.
                    dvps.add(new DetalleVentaPaquete(d.getIdDetalleVenta(), pp.getProducto(), pp.getCantidad()));
                    // historial for the component
                    historialLotes.add(new HistorialProducto(
                            caja.getId(), pPrd.getId(), empleado.getId(), componentExistChange.getPreviousStock(),
                            "VENTA", -orig.getCantidad(), orig.getPresentacion(),
                            componentPres * pp.getCantidad(), componentExistChange.getNewStock(),
                            "VENTA #" + ventaIdForHist, AppUtils.fechaHoraActual(), ""
                    ));
                }
                if (!dvps.isEmpty()) {
                    new DetalleVentaPaquete().insertBatch(dvps);
                }
                // Each combo product is recalculated once, even when it appears on several lines.
                if (paqueteIdsRecalculados.add(producto.getId())) {
                    paqueteRefreshList.add(producto);
                }
            }
            // Recalculate derived combo stock using cached products
            for (Producto p : paqueteRefreshList) {
                float comboDisplay;
                // Derived stock works as follows. With no components, the current value is kept.
                // With one component, stock divided by units, in float, so 10 / 3 is about 3.33.
                // With several, pooled stock and pooled units are truncated to int and divided;
                // for example, 7 + 5 over 2 + 1 gives 4.
                if (p.getProductosPaquete() == null || p.getProductosPaquete().isEmpty()) {
                    comboDisplay = p.getExistencia();
                } else if (p.getProductosPaquete().size() == 1) {
                    ProductoPaquete cp = p.getProductosPaquete().get(0);
                    int compId = cp.getProducto().getId();
                    Producto compLegacy = prodCache.get(compId);
                    // A component's stock comes from stockChanges when this sale touched it, else
                    // from its cached value, else 0.
                    float compExist = stockChanges.containsKey(compId)
                            ? stockChanges.get(compId)
                            : (compLegacy != null ? compLegacy.getExistencia() : 0f);
                    comboDisplay = cp.getCantidad() > 0 ? compExist / cp.getCantidad() : 0f;
                } else {
                    float poolExist = 0f;
                    float poolQty = 0f;
                    for (ProductoPaquete cp : p.getProductosPaquete()) {
                        int compId = cp.getProducto().getId();
                        Producto compLegacy = prodCache.get(compId);
                        poolExist += stockChanges.containsKey(compId)
                                ? stockChanges.get(compId)
                                : (compLegacy != null ? compLegacy.getExistencia() : 0f);
                        poolQty += cp.getCantidad();
                    }
                    comboDisplay = poolQty > 0 ? (int) poolExist / (int) poolQty : 0;
                }
                // put, not merge, so the combo's entry holds exactly the change from its snapshot.
                // For example, 5 before and 4 derived gives -1.
                float oldDisplay = existenciaPorTextoId.getOrDefault(p.getId(), p.getExistencia());
                float comboDelta = comboDisplay - oldDisplay;
                inventoryDeltasById.put(p.getId(), comboDelta);
                stockChanges.put(p.getId(), comboDisplay);
                p.setExistencia(comboDisplay); // update in-memory only
            }
        }

        // 6. Batch insert historial
        new HistorialProducto().guardarLote(historialLotes);

        // 7. Persist detalle_venta rows of the normal lines
        DetalleVenta repo = new DetalleVenta();
        // Normal lines are persisted only now, after the history batch has been written.
        repo.guardarLista(venta.getId(), lineasPersistidas);

        // 8. Apply bulk inventory deltas
        Producto.actualizarExistenciasMasivo(inventoryDeltasById, true);

        // The points total is kept before the loyalty step, which may scale it down.
        float sumaPuntos = puntosAcumulados;

        // 9. Loyalty points — redeem the used balance and accrue points on the unpaid-by-balance part
        new PointsConfig();
        new PointsConfig();
        // Points apply only when the program is enabled, the customer is not id 1 (the default
        // customer used above) and the customer has points enabled.
        if (PointsConfig.isEnabled() && cliente.getId() > 1 && cliente.isHabilitarPuntos()) {
            new PointsConfig();
            float puntosPorPeso = PointsConfig.getPointsPerPeso();
            // The redeemed balance counts only when the balance was used, and it is capped at
            // totalVenta when that is positive.
            float saldoCanjeado = usarSaldo ? Math.max(0f, saldoClienteUsado) : 0f;
            if (totalVenta > 0f) {
                saldoCanjeado = Math.min(saldoCanjeado, totalVenta);
            }
            if (saldoCanjeado > 0f) {
                // The balance before the CANJE movement is rebuilt as final plus redeemed. For
                // example, 20 final with 30 redeemed gives 50.
                float saldoAntes = saldoFinalCliente + saldoCanjeado;
                float saldoDespues = Math.max(0f, saldoFinalCliente);
                int idMovimiento = new MovimientoMonedero(cliente.getId(), caja.getId(), venta.getId(),
                        empleado.getId(), "CANJE", totalVenta, 0f, saldoAntes, 0f, saldoCanjeado,
                        saldoDespues).insert();
                if (idMovimiento > 0) {
                    // Every sale line gets a CANJEADO wallet detail with zero points, and only
                    // when the movement insert returned an id.
                    for (DetalleVenta d : detCollection) {
                        Producto producto = d.getProducto();
                        int idProducto = producto != null ? producto.getId() : 0;
                        new DetalleMovimientoMonedero(idMovimiento, idProducto, d.getCantidad(), 0f, 0f, null,
                                "CANJEADO").insert();
                    }
                }
                // Points removed are the redeemed balance times points per peso, capped at the
                // customer's points. For example, 30 × 10 = 300 is capped to 250 when the customer
                // holds 250.
                float puntosCanjeados = Math.min(Math.max(0f, cliente.getPuntos()), saldoCanjeado * puntosPorPeso);
                if (puntosCanjeados > 0f) {
                    cliente.agregarPuntosSaldo(-puntosCanjeados, 0f);
                }
            }
            float pendienteVenta = venta.getPendiente();
            // Points are earned only when nothing is pending and both the points total and
            // totalVenta are positive. They are scaled by the share not paid with balance. For
            // example, 100 points on 200 with 50 redeemed earns 100 × 150 / 200 = 75.
            float puntosGanados = !(pendienteVenta > 0f) && !(sumaPuntos <= 0f) && !(totalVenta <= 0f)
                    ? sumaPuntos * ((totalVenta - Math.max(0f, Math.min(saldoCanjeado, totalVenta))) / totalVenta)
                    : 0f;
            if (!(puntosGanados <= 0f)) {
                // proporcion scales each line's points the same way. Earned balance is points
                // divided by points per peso; for example, 75 at 10 per peso gives 7.5.
                float proporcion = sumaPuntos > 0f ? puntosGanados / sumaPuntos : 0f;
                float saldoGanado = puntosGanados / puntosPorPeso;
                float saldoAntes = cliente.getSaldo();
                cliente.agregarPuntosSaldo(puntosGanados, saldoGanado);
                int idMovimiento = new MovimientoMonedero(cliente.getId(), caja.getId(), venta.getId(),
                        empleado.getId(), "ABONO", totalVenta, puntosGanados, saldoAntes, saldoGanado, 0f,
                        cliente.getSaldo()).insert();
                if (idMovimiento > 0) {
                    for (DetalleVenta d : detCollection) {
                        Producto producto = d.getProducto();
                        // Lines whose scaled points are not positive get no ACTIVO wallet detail.
                        float puntosUnitarios = (producto != null ? producto.getPuntos() : 0f) * proporcion;
                        float puntosLinea = d.getCantidad() * puntosUnitarios;
                        if (!(puntosLinea <= 0f)) {
                            int idProducto = producto != null ? producto.getId() : 0;
                            new DetalleMovimientoMonedero(idMovimiento, idProducto, d.getCantidad(),
                                    puntosUnitarios, puntosLinea, null, "ACTIVO").insert();
                        }
                    }
                }
            }
        }

        // 10. Build response — deltasExistencias keyed by String for JSON.
        LinkedHashMap<String, Object> respJson = new LinkedHashMap<>();
        respJson.put("idVenta", venta.getId());
        respJson.put("fecha", venta.getFecha());
        respJson.put("sumaPuntos", sumaPuntos);
        respJson.put("comentarioEnvases", sbComentario.toString());
        respJson.put("clienteSaldo", cliente.getSaldo());
        respJson.put("clientePuntos", cliente.getPuntos());
        // Product ids become String keys because JSON object keys are text.
        Map<String, Object> deltasJson = new LinkedHashMap<>();
        for (Map.Entry<Integer, Float> e : inventoryDeltasById.entrySet()) {
            deltasJson.put(String.valueOf(e.getKey()), e.getValue());
        }
        respJson.put("deltasExistencias", deltasJson);
        return respJson;
    }


    public static List<Map<String, Object>> buscarVentas(final Map<String, Object> criterios) {
        String estado = criterios != null && criterios.get("estado") != null
                ? String.valueOf(criterios.get("estado")) : "TODOS";
        String fechaInicio = criterios != null && criterios.get("fechaInicio") != null
                ? String.valueOf(criterios.get("fechaInicio")).trim() : null;
        String fechaFin = criterios != null && criterios.get("fechaFin") != null
                ? String.valueOf(criterios.get("fechaFin")).trim() : null;
        String barcode = criterios != null && criterios.get("barcode") != null
                ? String.valueOf(criterios.get("barcode")).trim() : "";
        // The flags only add filters when true. There is no way to filter for sales where a flag
        // is false.
        int isEnvasePendiente = criterios != null && leerBooleano(criterios, "isEnvasePendiente") ? 1 : 0;
        int isRuta = criterios != null && leerBooleano(criterios, "isRuta") ? 1 : 0;
        int idCliente = criterios != null && criterios.get("idCliente") instanceof Number
                ? ((Number) criterios.get("idCliente")).intValue() : 0;

        String sql = "SELECT * FROM venta AS v \n";
        // The barcode filter joins detail lines and products. GROUP BY v.id then collapses the
        // duplicate rows that the join produces.
        if (!barcode.isEmpty()) {
            sql += "INNER JOIN detalle_venta AS dv ON dv.id_venta = v.id\n"
                 + "INNER JOIN producto AS p ON dv.id_producto = p.id\n";
        }
        StringBuilder sb = new StringBuilder(sql);
        sb.append(" WHERE 1=1");
        // Text values are embedded with single quotes doubled.
        if (estado != null && !"TODOS".equalsIgnoreCase(estado)) {
            sb.append(" AND v.estado='").append(estado.replace("'", "''")).append("'");
        }
        if (idCliente > 0) {
            sb.append(" AND v.id_cliente=").append(idCliente);
        }
        if (!barcode.isEmpty()) {
            sb.append(" AND p.codigo_barras='").append(barcode.replace("'", "''")).append("'");
        }
        if (isEnvasePendiente != 0) {
            sb.append(" AND v.is_envase_pendiente=1");
        }
        if (isRuta != 0) {
            sb.append(" AND v.is_ruta=1");
        }
        // With both dates, the range covers whole days from 00:00:00 to 23:59:59. With only a
        // start, it is a prefix match, so a year-month value matches that whole month.
        if (fechaInicio != null && !fechaInicio.isEmpty()) {
            if (fechaFin != null && !fechaFin.isEmpty()) {
                sb.append(" AND v.fecha >= '").append(fechaInicio.replace("'", "''")).append(" 00:00:00'")
                        .append(" AND v.fecha <= '").append(fechaFin.replace("'", "''")).append(" 23:59:59'");
            } else {
                sb.append(" AND v.fecha LIKE '").append(fechaInicio.replace("'", "''")).append("%'");
            }
        }
        sb.append(" GROUP BY v.id ORDER BY v.fecha DESC, v.id DESC");

        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // queryPayments maps the rows to Sale objects, which are then flattened to maps.
        ArrayList<Sale> ventasEncontradas = db.queryPayments(sb.toString());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sale v : ventasEncontradas) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", v.getId());
            m.put("idCaja", v.getIdCaja());
            // Missing related objects are reported as id 0 with an empty name.
            m.put("idCliente", v.getCliente() != null ? v.getCliente().getId() : 0);
            m.put("clienteNombre", v.getCliente() != null ? v.getCliente().getNombre() : "");
            m.put("idEmpleado", v.getEmpleado() != null ? v.getEmpleado().getId() : 0);
            m.put("empleadoNombre", v.getEmpleado() != null ? v.getEmpleado().getNombre() : "");
            m.put("idMedico", v.getMedico() != null ? v.getMedico().getId() : 0);
            m.put("medicoNombre", v.getMedico() != null ? v.getMedico().getNombre() : "");
            m.put("fecha", v.getFecha());
            m.put("montoPagado", v.getMontoPagado());
            m.put("totalPagar", v.getTotalPagar());
            m.put("estado", v.getEstado());
            m.put("tipo", v.getTipo());
            m.put("comentario", v.getComentario());
            m.put("pendiente", v.getPendiente());
            m.put("formaPago", v.getFormaPago());
            m.put("isEnvasePendiente", v.hasEnvasePendiente());
            m.put("isRuta", v.isRuta());
            m.put("statusRuta", v.getStatusRuta());
            m.put("isApp", v.isApp());
            out.add(m);
        }
        return out;
    }

    /** Reassigns the customer on several sales and their zone records. */
    public static Map<String, Object> actualizarClienteVentas(final List<Integer> ids, final int idCliente) {
        // At least one sale id and a positive customer id are required.
        if (ids == null || ids.isEmpty() || idCliente <= 0) {
            throw new IllegalArgumentException("IDs de ventas y cliente requeridos");
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String idsJoined = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Both updates commit together, but no SharedLocks.LOCK is taken here. total is the number
        // of ids given, not rows changed.
        try {
            db.beginTransaction();
            db.executeStatement("UPDATE venta SET id_cliente=" + idCliente + " WHERE id IN (" + idsJoined + ")");
            db.executeStatement("UPDATE venta_zona SET id_cliente=" + idCliente + " WHERE id_venta IN (" + idsJoined + ")");
            db.commitTransaction();
            return Map.of("success", Boolean.TRUE, "total", Integer.valueOf(ids.size()), "idCliente", Integer.valueOf(idCliente));
        } catch (final Exception e) {
            // A failing rollback is ignored so the original error is the one reported.
            try {
                db.rollbackTransaction();
            } catch (final Exception ignored) {
            }
            throw new IllegalStateException("Error al actualizar cliente en ventas: " + e.getMessage(), e);
        }
    }

    /** Batch update of the sale route status. */
    public static Map<String, Object> actualizarEstadoRuta(final List<Integer> ids, final String statusRuta) {
        // Ids and a non-null status are required. The status is embedded with single quotes
        // doubled, and no lock is taken.
        if (ids == null || ids.isEmpty() || statusRuta == null) {
            throw new IllegalArgumentException("IDs y status requeridos");
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String idsJoined = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        try {
            db.beginTransaction();
            db.executeStatement("UPDATE venta SET status_ruta='" + statusRuta.replace("'", "''") + "' WHERE id IN (" + idsJoined + ")");
            db.commitTransaction();
            return Map.of("success", Boolean.TRUE, "total", Integer.valueOf(ids.size()), "statusRuta", statusRuta);
        } catch (Exception e) {
            db.rollbackTransaction();
            throw new IllegalStateException("Error al actualizar estado de ruta", e);
        }
    }

    /** Applies one payment to the pending balance of several sales, in list order. */
    public static Map<String, Object> aplicarPagoVentas(final Map<String, Object> body) {
        if (body == null) {
            throw new IllegalArgumentException("Payload de pago no puede ser nulo");
        }
        int idCaja = leerEntero(body, "idCaja");
        int idEmpleado = leerEntero(body, "idEmpleado");
        // totalPagado has no default; it must be present and numeric.
        float totalPagado = ((Number) body.get("totalPagado")).floatValue();
        String formaPago = leerTexto(body, "formaPago");
        boolean esMixto = leerBooleano(body, "esMixto");
        float mixtoEfectivo = body.containsKey("mixtoEf") ? ((Number) body.get("mixtoEf")).floatValue() : 0f;
        float mixtoTarjeta = body.containsKey("mixtoTj") ? ((Number) body.get("mixtoTj")).floatValue() : 0f;
        float mixtoTransfer = body.containsKey("mixtoTr") ? ((Number) body.get("mixtoTr")).floatValue() : 0f;
        String comentario = body.containsKey("comentario") ? String.valueOf(body.get("comentario")) : "";
        String referencia = body.containsKey("comprobante") ? String.valueOf(body.get("comprobante")) : "";

        @SuppressWarnings("unchecked")
        List<Number> ventasIds = (List<Number>) body.get("ventasIds");
        if (ventasIds == null || ventasIds.isEmpty()) {
            throw new IllegalArgumentException("Se requiere al menos una venta para aplicar el pago");
        }
        // Checks done before locking: the amount is finite and positive, till and employee ids are
        // positive, mixed parts are finite and non-negative, esMixto agrees with the label, and
        // mixed parts sum to the total within 0.001. For example, 50 + 30 + 20 for 100 passes.
        if (!Float.isFinite(totalPagado)
                || totalPagado <= 0f
                || idCaja <= 0
                || idEmpleado <= 0
                || !Float.isFinite(mixtoEfectivo)
                || !Float.isFinite(mixtoTarjeta)
                || !Float.isFinite(mixtoTransfer)
                || mixtoEfectivo < 0f
                || mixtoTarjeta < 0f
                || mixtoTransfer < 0f
                || esMixto != (PaymentMethod.fromLabel(formaPago) == PaymentMethod.MIXTO)
                || (esMixto && Math.abs(
                        (double) mixtoEfectivo + mixtoTarjeta + mixtoTransfer - totalPagado) > 0.001)) {
            throw new IllegalArgumentException("Importe o desglose de pago inválido");
        }

        // The lock is taken only after input validation, so state is checked again under the lock.
        synchronized (SharedLocks.LOCK) {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            try {
                db.beginTransaction();

                // The first pass rejects non-positive or repeated ids and any sale that is no
                // longer pending. It then requires the payment not to exceed the combined pending
                // amount. For example, pendings of 120 and 80 reject a payment of 250.
                double totalPendienteLocked = 0d;
                Set<Integer> seen = new LinkedHashSet<>();
                for (Number vidObj : ventasIds) {
                    int vid = vidObj.intValue();
                    if (vid <= 0 || !seen.add(vid)) {
                        throw new IllegalArgumentException("Identificadores de venta inválidos o duplicados");
                    }
                    Sale venta = new Sale(vid);
                    if (!AppStrings.PENDING_LABEL.equalsIgnoreCase(venta.getEstado())
                            || venta.getPendiente() <= 0f) {
                        throw new IllegalStateException(
                                "Las ventas cambiaron; actualice la consulta antes de cobrar");
                    }
                    totalPendienteLocked += venta.getPendiente();
                }
                if (totalPagado - totalPendienteLocked > 0.00005d) {
                    throw new IllegalStateException(
                            "El pago excede el saldo actual; actualice la consulta");
                }

                // A cash payment adds the whole amount to the till. A mixed payment adds only its
                // cash part. Other methods leave the balance unchanged.
                Caja caja = new Caja(idCaja);
                float cajaSaldoAnterior = caja.getSaldo();

                PaymentMethod methodNormalized = PaymentMethod.fromLabel(formaPago);
                if (methodNormalized == PaymentMethod.EFECTIVO) {
                    caja.setSaldo(cajaSaldoAnterior + totalPagado);
                    caja.update();
                } else if (esMixto && mixtoEfectivo > 0f) {
                    caja.setSaldo(cajaSaldoAnterior + mixtoEfectivo);
                    caja.update();
                }

                // Only these exact labels get a suffix; any other label, including cash, keeps the
                // plain CRÉDITO PAGADO.
                String pagoEtiqueta = "CRÉDITO PAGADO";
                switch (formaPago) {
                    case "TRANSFERENCIA":
                        pagoEtiqueta = pagoEtiqueta + "/TRANSFERENCIA";
                        break;
                    case "TRANSFERENCIA ELECTRÓNICA":
                        pagoEtiqueta = pagoEtiqueta + "/TRANSFERENCIA ELECTRÓNICA";
                        break;
                    case "CODI":
                        pagoEtiqueta = pagoEtiqueta + "/CODI";
                        break;
                    case "DIMO":
                        pagoEtiqueta = pagoEtiqueta + "/DIMO";
                        break;
                    case "TARJETA DE DÉBITO":
                        pagoEtiqueta = pagoEtiqueta + "/TARJETA DE DÉBITO";
                        break;
                    case "TARJETA DE CRÉDITO":
                        pagoEtiqueta = pagoEtiqueta + "/TARJETA DE CRÉDITO";
                        break;
                    default:
                        break;
                }

                // The remaining amount is tracked as a double and spent across sales in list
                // order.
                double restante = totalPagado;
                double addEf = mixtoEfectivo;
                double addTj = mixtoTarjeta;
                double addTr = mixtoTransfer;

                StringBuilder comentarioVentas = new StringBuilder();
                Map<String, Object> aplicadoPorVenta = new LinkedHashMap<>();
                Map<String, Object> pendienteAnteriorPorVenta = new LinkedHashMap<>();
                Map<String, Object> nuevoPendientePorVenta = new LinkedHashMap<>();
                Map<String, Object> nuevoEstadoPorVenta = new LinkedHashMap<>();
                Map<String, Object> desglosePorVenta = new LinkedHashMap<>();

                String clienteNombreUnico = null;
                boolean clienteUnico = true;

                Employee empleado = new Employee(idEmpleado);

                for (Number vidObj : ventasIds) {
                    // Once the payment is spent, later sales are left untouched and absent from
                    // the result maps.
                    if (restante <= 0.00005d) {
                        break;
                    }
                    int vid = vidObj.intValue();
                    Sale venta = new Sale(vid);
                    if (!AppStrings.PENDING_LABEL.equalsIgnoreCase(venta.getEstado())
                            || venta.getPendiente() <= 0f) {
                        continue;
                    }

                    float pFloat = venta.getPendiente();
                    // Each sale takes the lesser of what remains and its pending amount. For
                    // example, 150 over pendings of 100 and 80 pays the first fully (PAGADO) and
                    // leaves the second with 30.
                    float pend = (float) Math.min(restante, pFloat);

                    venta.setMontoPagado(venta.getMontoPagado() + pend);
                    if (pend >= pFloat) {
                        venta.setEstado("PAGADO");
                        venta.setPendiente(0f);
                    } else {
                        venta.setPendiente(pFloat - pend);
                    }
                    venta.update();

                    float ef, tj, tr;
                    if (esMixto) {
                        // Mixed parts are spent cash first, then card, then transfer, carrying
                        // leftovers to the next sale. For example, 60 cash and 90 card on a 100
                        // sale gives 60 and 40, leaving 50 card for the next sale.
                        ef = (float) Math.min(pend, addEf);
                        addEf -= ef;
                        tj = (float) Math.min(pend - ef, addTj);
                        addTj -= tj;
                        tr = (float) Math.min(pend - ef - tj, addTr);
                        addTr -= tr;
                        if (ef > 0f) {
                            // Each payment row records the sale's pending amount after this
                            // payment.
                            SalePayment sp = new SalePayment(caja.getId(), venta.getId(),
                                    empleado.getId(), AppUtils.fechaHoraActual(), ef, venta.getPendiente(),
                                    "EFECTIVO", comentario, "CRÉDITO PAGADO (EFECTIVO)");
                            sp.insert();
                        }
                        if (tj > 0f) {
                            SalePayment sp = new SalePayment(caja.getId(), venta.getId(),
                                    empleado.getId(), AppUtils.fechaHoraActual(), tj, venta.getPendiente(),
                                    "TARJETA", comentario, "CRÉDITO PAGADO (TARJETA)");
                            sp.insert();
                        }
                        if (tr > 0f) {
                            SalePayment sp = new SalePayment(caja.getId(), venta.getId(),
                                    empleado.getId(), AppUtils.fechaHoraActual(), tr, venta.getPendiente(),
                                    "TRANSFERENCIA ELECTRÓNICA", comentario, "CRÉDITO PAGADO (TRANSFERENCIA ELECTRÓNICA)");
                            sp.insert();
                        }
                        // The per-sale breakdown is returned only for mixed payments, as [cash,
                        // card, transfer].
                        desglosePorVenta.put(String.valueOf(venta.getId()), List.of(ef, tj, tr));
                    } else {
                        SalePayment sp = new SalePayment(caja.getId(), venta.getId(),
                                empleado.getId(), AppUtils.fechaHoraActual(), pend, venta.getPendiente(),
                                formaPago, comentario, pagoEtiqueta);
                        sp.insert();
                    }

                    if (pend > 0f) {
                        aplicadoPorVenta.put(String.valueOf(venta.getId()), Float.valueOf(pend));
                        pendienteAnteriorPorVenta.put(String.valueOf(venta.getId()), Float.valueOf(pFloat));
                        nuevoPendientePorVenta.put(String.valueOf(venta.getId()), Float.valueOf(venta.getPendiente()));
                        nuevoEstadoPorVenta.put(String.valueOf(venta.getId()), venta.getEstado());
                    }

                    String nombreCliente = venta.getCliente() != null && venta.getCliente().getNombre() != null
                            ? venta.getCliente().getNombre() : "";
                    // mismoCliente turns false as soon as any customer name differs, ignoring
                    // case. An empty name counts as a name.
                    if (clienteNombreUnico == null) {
                        clienteNombreUnico = nombreCliente;
                    } else if (!clienteNombreUnico.equalsIgnoreCase(nombreCliente)) {
                        clienteUnico = false;
                    }

                    if (comentarioVentas.length() > 0) {
                        comentarioVentas.append(", ");
                    }
                    comentarioVentas.append("#").append(venta.getId());

                    restante -= pend;
                }

                // The ticket count covers only sales that received a positive amount.
                int numTicketsRec = aplicadoPorVenta.size();
                String conceptoBase = "PAGO DE " + numTicketsRec + " TICKETS";
                String ventasPart = comentarioVentas.length() > 0
                        ? "VENTAS " + comentarioVentas
                        : "VENTAS";
                // A non-blank comment is prefixed to the list of sale numbers.
                String conceptoFinal = (comentario == null || comentario.trim().isEmpty())
                        ? ventasPart
                        : comentario + " | " + ventasPart;

                // Every mixed movement shows the till balance before the call and after the cash
                // increase, whichever part it records.
                if (esMixto) {
                    if (mixtoEfectivo > 0f) {
                        CajaMovimiento cm = new CajaMovimiento(caja.getId(), empleado.getId(),
                                AppUtils.fechaHoraActual(), cajaSaldoAnterior, "CRÉDITO PAGADO", mixtoEfectivo,
                                conceptoBase + " (EFECTIVO)", caja.getSaldo(), conceptoFinal, referencia);
                        cm.insert();
                    }
                    if (mixtoTarjeta > 0f) {
                        CajaMovimiento cm = new CajaMovimiento(caja.getId(), empleado.getId(),
                                AppUtils.fechaHoraActual(), cajaSaldoAnterior, "CRÉDITO PAGADO/TARJETA", mixtoTarjeta,
                                conceptoBase + " (TARJETA)", caja.getSaldo(), conceptoFinal, referencia);
                        cm.insert();
                    }
                    if (mixtoTransfer > 0f) {
                        CajaMovimiento cm = new CajaMovimiento(caja.getId(), empleado.getId(),
                                AppUtils.fechaHoraActual(), cajaSaldoAnterior, "CRÉDITO PAGADO/TRANSFERENCIA", mixtoTransfer,
                                conceptoBase + " (TRANSFERENCIA)", caja.getSaldo(), conceptoFinal, referencia);
                        cm.insert();
                    }
                } else {
                    // A single movement records the full amount under the label built above,
                    // whatever the method.
                    CajaMovimiento cm = new CajaMovimiento(caja.getId(), empleado.getId(),
                            AppUtils.fechaHoraActual(), cajaSaldoAnterior, pagoEtiqueta, totalPagado,
                            conceptoBase, caja.getSaldo(), conceptoFinal, referencia);
                    cm.insert();
                }

                // The response is built after commit, from values gathered during the loop.
                db.commitTransaction();

                Map<String, Object> out = new LinkedHashMap<>();
                out.put("success", Boolean.TRUE);
                out.put("aplicadoPorVenta", aplicadoPorVenta);
                out.put("pendienteAnteriorPorVenta", pendienteAnteriorPorVenta);
                out.put("nuevoPendientePorVenta", nuevoPendientePorVenta);
                out.put("nuevoEstadoPorVenta", nuevoEstadoPorVenta);
                out.put("desglosePorVenta", desglosePorVenta);
                // totalAbonado is the amount actually applied. For example, 150 paid with nothing
                // left over reports 150.
                out.put("totalAbonado", Float.valueOf((float) (totalPagado - restante)));
                out.put("clienteNombre", clienteNombreUnico != null ? clienteNombreUnico : "");
                out.put("mismoCliente", clienteUnico);
                return out;
            } catch (Exception e) {
                try {
                    db.rollbackTransaction();
                } catch (Exception ignored) {
                }
                throw new IllegalStateException("Error al registrar pago de ventas: " + e.getMessage(), e);
            }
        }
    }

    /** Registers a delivery of pending containers and clears the sale flag once all are received. */
    public static Map<String, Object> registrarEntregaEnvase(final Map<String, Object> body) {
        // The detail id, employee and delivered count are required numbers. The sale id is
        // optional, and without it completion is never checked.
        int idDetalle = leerEntero(body, "idDetalleVentaEnvase");
        int idEmpleado = leerEntero(body, "idEmpleado");
        int entregado = leerEntero(body, "entregado");
        int idVenta = body.containsKey("idVenta") ? leerEntero(body, "idVenta") : 0;

        synchronized (SharedLocks.LOCK) {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            try {
                db.beginTransaction();
                DetalleVentaEnvaseEntrega entrega = new DetalleVentaEnvaseEntrega(
                        new Employee(idEmpleado), idDetalle, new Date(), entregado);
                entrega.insert();
                // The delivered count is added to recibido, and pendiente is recomputed from total
                // and recibido in the same statement.
                db.executeStatement(
                        "UPDATE detalle_venta_envase SET recibido = recibido + " + entregado
                                + ", pendiente = total - recibido, fecha_actualizado = '"
                                + AppUtils.fechaHoraActual() + "' WHERE id = " + idDetalle);

                boolean completo = false;
                if (idVenta > 0) {
                    ArrayList<String[]> sum = db.queryRows(
                            "SELECT SUM(total) as tot, SUM(recibido) as rec FROM detalle_venta_envase WHERE id_venta = " + idVenta);
                    // SUM over no rows returns a single row of nulls, which the null check treats
                    // as incomplete.
                    if (!sum.isEmpty() && sum.get(0)[0] != null) {
                        int tot = AppUtils.parseEntero(sum.get(0)[0]);
                        int rec = AppUtils.parseEntero(sum.get(0)[1]);
                        // The flag is cleared only when the sale has containers and all of them
                        // have arrived. For example, 6 total with 6 received clears
                        // is_envase_pendiente.
                        if (tot > 0 && rec >= tot) {
                            completo = true;
                            db.executeStatement(
                                    "UPDATE venta SET is_envase_pendiente = 0 WHERE id = " + idVenta);
                        }
                    }
                }

                db.commitTransaction();
                return Map.of("success", Boolean.TRUE,
                        "entregado", Integer.valueOf(entregado),
                        "completado", Boolean.valueOf(completo));
            } catch (Exception e) {
                try {
                    db.rollbackTransaction();
                } catch (Exception ignored) {
                }
                throw new IllegalStateException("Error al registrar entrega de envases: " + e.getMessage(), e);
            }
        }
    }
}
