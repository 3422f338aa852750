/*
 * Records and moves traspasos of type SOLICITUD or ENVIO between an origin and a destination
 * sucursal, converting request maps into Traspaso and DetalleTraspaso rows and rows back into
 * response maps. Database writes run through runInTransaction, which holds SharedLocks.LOCK and
 * commits or rolls back the whole unit. Saving an ENVIO validates stock and lot amounts, lowers
 * existencia and writes history. Receiving or cancelling adds stock back through
 * moverInventarioDetalles and aplicarLotes. After commit, changes go to SucursalSyncQueue, the
 * worker is scheduled, and the product cache is refreshed from the "productos" list in each
 * result; some actions call the destination's HTTP API directly.
 */
package javalin.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import api.AppSetting;
import api.AppUtils;
import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;
import modelo.sucursal.Sucursal;
import modelo.sucursal.BranchSyncSettings;
import modelo.sucursal.SucursalSyncQueue;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.DetalleTraspasoLote;
import modelo.traspaso.Traspaso;
import modelo.traspaso.VinculosSolicitud;
import vista.traspasos.RequestsPanel;

import static javalin.service.EntityMapper.getBoolean;
import static javalin.service.EntityMapper.getFloat;
import static javalin.service.EntityMapper.getInt;
import static javalin.service.EntityMapper.getString;

// ================== SERVICE ==================
public final class TraspasoService {

    // ================= LISTAR =================
    public List<Map<String, Object>> listTraspasos() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Loads every stored traspaso. Detail lines are attached only to SOLICITUD rows, so ENVIO
        // rows in this list carry header fields only and have no "detalles" key.
        for (Traspaso t : new Traspaso().loadAll()) {
            result.add(traspasoToMap(t, "SOLICITUD".equalsIgnoreCase(t.getTipo())));
        }
        return result;
    }

    /**
     * Builds the work list for the local sucursal. It holds ENVIO rows that isEnviable accepts for
     * the local sucursal, plus SOLICITUD rows whose origin is the local sucursal, that are not
     * cancelled or rejected, and that either still have a pending line or cannot be tracked. It
     * throws when no local sucursal with a positive id is configured, because every filter below
     * depends on it.
     */
    public List<Map<String, Object>> listTraspasosPendientes() {
        Sucursal local = new Sucursal().findLocal();

        if (local == null || local.getId() <= 0)
            throw new IllegalStateException("Configure la sucursal local");

        Traspaso.ensureTable();
        DetalleTraspaso.asegurarTabla();
        Traspaso.ensureTable();

        List<Map<String, Object>> result = new ArrayList<>();

        for (Traspaso traspaso : Traspaso.findActivosBySucursal(local.getId())) {
            if ("ENVIO".equalsIgnoreCase(traspaso.getTipo())
                && traspaso.isEnviable(local)) {
                result.add(traspasoToMap(traspaso, false));
            } else if ("SOLICITUD".equalsIgnoreCase(traspaso.getTipo())
                && traspaso.isOrigen(local)
                && !"CANCELADO".equalsIgnoreCase(traspaso.getEstado())
                && !"RECHAZADO".equalsIgnoreCase(traspaso.getEstado())) {

                // Tracking is keyed by the request id used in the sucursal that created it. A
                // received copy has idTraspasoOrigen > 0 and uses that value; a locally created
                // request uses its own id. For example, a local copy with id 12 of remote request
                // 7 is looked up under 7.
                int idSolicitudSeguimiento = traspaso.getIdTraspasoOrigen() > 0
                    ? traspaso.getIdTraspasoOrigen()
                    : traspaso.getId();

                // A request whose tracking cannot be verified is kept in the list with
                // seguimientoNoDisponible = true instead of being dropped, because its pending
                // quantities cannot be computed.
                if (!VinculosSolicitud.existeSeguimiento(
                    idSolicitudSeguimiento,
                    traspaso.getIdSucursalOrigen(),
                    traspaso.getIdSucursalDestino()
                )) {
                    Map<String, Object> map = traspasoToMap(traspaso, false);
                    map.put("seguimientoNoDisponible", Boolean.TRUE);
                    result.add(map);
                    continue;
                }

                Map<String, Object> resumen = resumenSolicitud(
                    traspaso,
                    idSolicitudSeguimiento,
                    traspaso.getIdSucursalOrigen(),
                    traspaso.getIdSucursalDestino()
                );

                Object lineas = resumen.get("lineas");
                // The request stays listed only if some line has pendiente above 0.0001. The
                // tolerance absorbs float rounding: a line with solicitada 10 and enviada 9.99999
                // is treated as done, while 0.5 left is still shown.
                boolean hayPendientes = lineas instanceof List<?> lista && lista.stream().anyMatch(
                    item -> item instanceof Map<?, ?> linea
                        && linea.get("pendiente") instanceof Number pendiente
                        && pendiente.floatValue() > 0.0001f
                );

                if (hayPendientes) {
                    result.add(traspasoToMap(traspaso, false));
                }
            }
        }

        return result;
    }

    // ================= OBTENER =================
    public Map<String, Object> getTraspaso(int idTraspaso) {
        // Returns null for an unknown row or one loaded with id 0. Otherwise it returns the header
        // map with its detalles and lots.
        Traspaso traspaso = new Traspaso().findByIdOrOrigen(idTraspaso);

        if (traspaso == null || traspaso.getId() == 0)
            return null;

        return traspasoToMap(traspaso, true);
    }

    public Map<String, Object> getTraspasoLocal() {
        // Uses the largest id in the traspaso table, so the caller gets the row with the highest
        // id. It returns null when that id is 0 or negative, for example on an empty table.
        int localId = DatabaseConnectionManager.getInstance().maxId("traspaso");

        if (localId <= 0)
            return null;

        return getTraspaso(localId);
    }

    // ================= GUARDAR =================
    public Map<String, Object> saveTraspaso(Map<String, Object> body) {
        // The lock is taken here and again inside runInTransaction. Java monitors are reentrant,
        // so the same thread re-enters without blocking, and the post-commit cache, worker and
        // panel steps below also run under this lock.
        synchronized (SharedLocks.LOCK) {
            Traspaso.ensureTable();
            DetalleTraspaso.asegurarTabla();
            DetalleTraspasoLote.ensureTable();
            SucursalSyncQueue.ensureSchema();
            Traspaso.ensureTable();

            // A one-element array lets the lambda report whether a new row was written. A replayed
            // claveOperacion leaves it false, so the post-commit cache update, worker scheduling
            // and panel refresh are skipped for replays.
            final boolean[] needsSync = {false};
            Map<String, Object> syncResult = runInTransaction(() -> {
                // claveOperacion lets a client retry the same save. An empty or missing key skips
                // the replay lookup, and a trimmed key longer than 100 characters is rejected
                // before any query.
                final String clave = body == null ? ""
                    : getString(body, "claveOperacion").trim();
                if (clave.length() > 100) {
                    throw new IllegalArgumentException("Clave de operación inválida");
                }

                // A stored row with the same key means this call is a retry. The request must
                // describe exactly the stored traspaso; then the stored one is returned and
                // nothing new is written.
                Traspaso existente = clave.isEmpty() ? null : Traspaso.findByClaveOperacion(clave);
                if (existente != null) {
                    if (body == null) {
                        throw new IllegalArgumentException(
                            "La clave de operación ya fue usada con datos distintos");
                    }
                    // Defaults match the create path below, so a missing tipo compares as
                    // SOLICITUD and missing sucursal or link ids compare as 0.
                    String tipo = getString(body, "tipo").isEmpty()
                        ? "SOLICITUD" : getString(body, "tipo");
                    int origen = getInt(body, "idSucursalOrigen", 0);
                    int destino = getInt(body, "idSucursalDestino", 0);
                    String comentario = getString(body, "comentario");
                    int solicitudOrigen = getInt(body, "idSolicitudOrigen", 0);

                    // Each header field must match: tipo ignoring case, both sucursal ids,
                    // comentario exactly with a stored null treated as "", and the request linked
                    // through VinculosSolicitud. Any mismatch is reported as a reused key.
                    if (!tipo.equalsIgnoreCase(existente.getTipo())
                            || origen != existente.getIdSucursalOrigen()
                            || destino != existente.getIdSucursalDestino()
                            || !comentario.equals(existente.getComentario() == null
                                ? "" : existente.getComentario())
                            || solicitudOrigen != VinculosSolicitud
                                .obtenerSolicitudVinculada(existente.getId())) {
                        throw new IllegalArgumentException(
                            "La clave de operación ya fue usada con datos distintos");
                    }

                    ArrayList<DetalleTraspaso> existentes =
                        new DetalleTraspaso().buscarPorTraspaso(existente.getId());
                    Object enviadosBody = body.get("detalles");
                    // Lines are compared by position, so the request must send a list of the same
                    // length in the same order as the stored lines. The same lines in a different
                    // order count as different data.
                    if (!(enviadosBody instanceof List<?> enviados)
                            || enviados.size() != existentes.size()) {
                        throw new IllegalArgumentException(
                            "La clave de operación ya fue usada con datos distintos");
                    }

                    for (int i = 0; i < existentes.size(); i++) {
                        Object item = enviados.get(i);
                        if (!(item instanceof Map<?, ?> raw)) {
                            throw new IllegalArgumentException(
                                "La clave de operación ya fue usada con datos distintos");
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> enviado = (Map<String, Object>) raw;
                        DetalleTraspaso guardado = existentes.get(i);
                        String presentacion = getString(enviado, "presentacion").isEmpty()
                            ? "PIEZA" : getString(enviado, "presentacion");
                        // When cantidadPresentacion is omitted, it defaults to the stored value
                        // and so never causes a mismatch. Omitted quantities default to 0, so they
                        // match only a stored 0.
                        float cantidadPresentacion = getFloat(enviado,
                            "cantidadPresentacion", guardado.getCantidadPresentacion());

                        // Presentacion is compared ignoring case, and quantities must agree within
                        // 0.0001. For example, a sent cantidadAplicada of 5 against a stored
                        // 5.00005 passes, but against 5.001 it fails.
                        if (!presentacion.equalsIgnoreCase(guardado.getPresentacion())
                                || Math.abs(getFloat(enviado, "cantidadSolicitada", 0f)
                                    - guardado.getCantidadSolicitada()) > 0.0001f
                                || Math.abs(getFloat(enviado, "cantidadAplicada", 0f)
                                    - guardado.getCantidadAplicada()) > 0.0001f
                                || Math.abs(cantidadPresentacion
                                    - guardado.getCantidadPresentacion()) > 0.0001f) {
                            throw new IllegalArgumentException(
                                "La clave de operación ya fue usada con datos distintos");
                        }
                    }

                    // The replay response carries an empty productos list, so no cache entry would
                    // be rewritten even if actualizarInventario ran.
                    Map<String, Object> response = traspasoToMap(existente, true);
                    response.put("ok", Boolean.TRUE);
                    response.put("productos", List.of());
                    return response;
                }

                // The flag is set before validation. If a later step throws, the exception leaves
                // runInTransaction, the flag is never read, and the rollback discards every write.
                needsSync[0] = true;
                if (body == null)
                    throw new IllegalArgumentException("El traspaso es obligatorio");

                String tipo = getString(body, "tipo").isEmpty()
                    ? "SOLICITUD" : getString(body, "tipo");
                // A missing estado falls back to estadoInicial, giving PREPARANDO for ENVIO and EN
                // ESPERA otherwise. That default sets neither fechaSolicitado nor fechaEnviado at
                // insert.
                String estado = getString(body, "estado").isEmpty()
                    ? estadoInicial(tipo) : getString(body, "estado");

                int idSucursalOrigen = getInt(body, "idSucursalOrigen", 0);
                int idSucursalDestino = getInt(body, "idSucursalDestino", 0);
                // A missing creator defaults to employee 1 on this path. receiveTraspaso uses 0
                // instead.
                int idEmpleado = getInt(body, "idEmpleadoCrea", 1);
                String comentario = getString(body, "comentario");
                int idSolicitudOrigen = getInt(body, "idSolicitudOrigen", 0);

                // Both sucursal ids must be positive and different, and tipo must be SOLICITUD or
                // ENVIO in any case. Any other tipo is refused before details are parsed.
                if (idSucursalOrigen <= 0 || idSucursalDestino <= 0
                    || idSucursalOrigen == idSucursalDestino || (!"SOLICITUD".equalsIgnoreCase(tipo)
                        && !"ENVIO".equalsIgnoreCase(tipo))) {
                    throw new IllegalArgumentException("Sucursales o tipo de traspaso inválidos");
                }

                // Details are parsed with validation on and idTraspaso 0; the real id is set on
                // each detail after insert. Items that are not maps, or whose product cannot be
                // found or created, are skipped silently, so a list of only such items ends in the
                // empty check below.
                ArrayList<DetalleTraspaso> detalles = parseDetalles(
                    body.get("detalles"),
                    tipo,
                    0,
                    idSucursalOrigen,
                    idSucursalDestino,
                    true
                );

                if (detalles.isEmpty()) {
                    throw new IllegalArgumentException("No hay detalles válidos para procesar el traspaso");
                }

                // Linking to a request is allowed only for an ENVIO. The request must exist with
                // verifiable tracking and must not be cancelled or rejected, and no line may ship
                // more than it still allows.
                if (idSolicitudOrigen > 0) {
                    if (!"ENVIO".equalsIgnoreCase(tipo)) {
                        throw new IllegalArgumentException(
                            "Solo un envío puede vincularse a una solicitud");
                    }
                    // The request is looked up with the same origin and destination pair as the
                    // new envío, so the linked request must involve the same two sucursales.
                    Traspaso solicitud = Traspaso.findByOrigen(
                        idSolicitudOrigen, idSucursalOrigen, idSucursalDestino, "SOLICITUD");
                    if (!VinculosSolicitud.existeSeguimiento(
                        idSolicitudOrigen, idSucursalOrigen, idSucursalDestino)) {
                        throw new IllegalStateException(
                            "La solicitud no tiene seguimiento verificable");
                    }
                    if (solicitud == null
                            || "CANCELADO".equalsIgnoreCase(solicitud.getEstado())
                            || "RECHAZADO".equalsIgnoreCase(solicitud.getEstado())) {
                        throw new IllegalStateException(
                            "La solicitud no existe en esta sucursal o ya fue cerrada");
                    }

                    // Requested totals are summed per claveLinea, built from barcode and
                    // presentacion. Several request lines for the same key count as one requested
                    // amount.
                    Map<String, Float> solicitado = new HashMap<>();
                    for (DetalleTraspaso linea : new DetalleTraspaso()
                        .buscarPorTraspaso(solicitud.getId())) {
                        solicitado.merge(
                            VinculosSolicitud.claveLinea(
                                linea.getCodigoBarras(), linea.getPresentacion()),
                            linea.getCantidadTotalSolicitada(),
                            Float::sum
                        );
                    }

                    Map<String, VinculosSolicitud.ResumenLinea> historial =
                        VinculosSolicitud.resumirLineas(
                            idSolicitudOrigen,
                            idSucursalOrigen,
                            idSucursalDestino
                        );
                    // The running total per line starts from what earlier linked envíos already
                    // shipped, taken from the history summary.
                    Map<String, Float> enviadoAcumulado = new HashMap<>();
                    for (var item : historial.entrySet()) {
                        enviadoAcumulado.put(item.getKey(), item.getValue().enviada());
                    }

                    // A line is rejected when previous shipments plus this one, minus the recorded
                    // diferencia, exceed the requested total by more than 0.0001. Example:
                    // requested 10, enviada 6, diferencia 2: sending 5 gives 11 - 2 - 10 = -1 and
                    // passes, while sending 7 gives 1 and throws.
                    for (DetalleTraspaso nuevo : detalles) {
                        String claveLinea = VinculosSolicitud.claveLinea(
                            nuevo.getCodigoBarras(), nuevo.getPresentacion());
                        float siguiente = enviadoAcumulado.getOrDefault(claveLinea, 0f)
                            + nuevo.getCantidadTotalAplicada();
                        float anulado = historial.containsKey(claveLinea)
                            ? historial.get(claveLinea).diferencia()
                            : 0f;
                        if (siguiente - anulado - solicitado.getOrDefault(claveLinea, 0f) > 0.0001f) {
                            throw new IllegalStateException(
                                "La cantidad supera lo pendiente de la solicitud: "
                                + nuevo.getDescripcionProducto());
                        }
                        // The running total is updated per line. Two lines in the same body with
                        // the same key are therefore checked against their combined amount, not
                        // each on its own.
                        enviadoAcumulado.put(claveLinea, siguiente);
                    }
                }

                // All stock and lot checks for an ENVIO run before any write. A shortage throws
                // and leaves nothing to roll back but the transaction itself.
                if ("ENVIO".equalsIgnoreCase(tipo)) {
                    Map<Integer, Float> cantidades = new HashMap<>();
                    Map<String, Float> lotesSolicitados = new HashMap<>();
                    for (DetalleTraspaso detalle : detalles) {
                        Producto p = detalle.getProducto();

                        if (p == null || p.getId() <= 0) {
                            throw new IllegalStateException("PRODUCTO NO ENCONTRADO: " + detalle.getCodigoBarras());
                        }
                        // Quantities are summed per product id across lines, so two lines of the
                        // same product are checked against existencia together.
                        cantidades.put(
                            p.getId(),
                            cantidades.getOrDefault(p.getId(), 0f)
                                + detalle.getCantidadTotalAplicada()
                        );
                        // Each lot of a lot-tracked line must have a non-blank code and a positive
                        // whole quantity. Totals per product and upper-cased lot code accumulate
                        // across lines, so lines of 3 and 4 taken from lot "a1" need an
                        // existenciaFinal of at least 7.
                        if (detalle.isEsLoteCaducidad()) {
                            float total = 0f;
                            for (var loteRequerido : detalle.getListaDetalleTraspasoLoteCaducidad()) {
                                if (!Float.isFinite(loteRequerido.getCantidad())
                                    || loteRequerido.getCantidad() <= 0
                                    || loteRequerido.getCantidad()
                                        != Math.rint(loteRequerido.getCantidad())
                                    || loteRequerido.getLote() == null
                                    || loteRequerido.getLote().trim().isEmpty()) {
                                    throw new IllegalArgumentException(
                                        "La cantidad de cada lote debe ser un entero positivo");
                                }
                                String codigoLote = loteRequerido.getLote().trim();
                                String claveLote = p.getId() + ":"
                                    + codigoLote.toUpperCase(Locale.ROOT);
                                float acumulado = lotesSolicitados.getOrDefault(claveLote, 0f)
                                    + loteRequerido.getCantidad();
                                lotesSolicitados.put(claveLote, acumulado);
                                total += loteRequerido.getCantidad();

                                // buscarLote throws when the code matches several lots or the lot
                                // has a non-whole existenciaFinal. A missing lot, or too little in
                                // it, is reported with the lot code.
                                LoteCaducidad loteDisponible = buscarLote(p, codigoLote);
                                if (loteDisponible == null
                                    || loteDisponible.getExistenciaFinal() < acumulado) {
                                    throw new IllegalStateException(
                                        "SIN EXISTENCIA EN LOTE: " + loteRequerido.getLote());
                                }
                                // The lot code and expiry are replaced with the stored ones. The
                                // later stock deduction and the copy sent to the destination then
                                // carry exactly what the local lot holds.
                                loteRequerido.setLote(loteDisponible.getLote());
                                loteRequerido.setFechaCaducidad(loteDisponible.getFechaCaducidad());
                            }
                            // The lot quantities of a line must add up to the line's total applied
                            // quantity within 0.001. Otherwise stock would be deducted from the
                            // product by one amount and from its lots by another.
                            if (Math.abs(total - detalle.getCantidadTotalAplicada()) > 0.001f) {
                                throw new IllegalArgumentException(
                                    "Las cantidades de lotes no coinciden con el envío");
                            }
                        }
                    }

                    // The per-product stock check runs only when
                    // BranchSyncSettings.isBlockTransferWithoutStock is on. A fresh Producto
                    // loaded by id supplies the current existencia.
                    if (BranchSyncSettings.isBlockTransferWithoutStock()) {
                        for (Map.Entry<Integer, Float> entry : cantidades.entrySet()) {
                            Producto p = new Producto(entry.getKey());

                            if (p.getExistencia() < entry.getValue()) {
                                throw new IllegalStateException(
                                    "SIN EXISTENCIA: " + p.getDescripcion() + " SOLO HAY " + AppUtils.formatQuantity(p.getExistencia())
                                );
                            }
                        }
                    }
                }

                List<Map<String, Object>> productosActualizados = new ArrayList<>();
                List<HistorialProducto> historial = new ArrayList<>();

                if ("ENVIO".equalsIgnoreCase(tipo)) {
                    // The caja id comes from the CAJA setting and falls back to 1 when the setting
                    // is 0 or negative.
                    int idCaja = AppSetting.CAJA.getInt() <= 0
                        ? 1
                        : AppSetting.CAJA.getInt();

                    for (DetalleTraspaso detalle : detalles) {
                        // The product is reloaded by id, so anterior is the stored existencia now
                        // rather than the copy inside the detail.
                        Producto p = new Producto(detalle.getProducto().getId());
                        float cantidad = detalle.getCantidadTotalAplicada();
                        float anterior = p.getExistencia();
                        float nueva = anterior - cantidad;
                        // ajustarExistencia receives the negative delta. setExistencia keeps the
                        // in-memory object at nueva, the same value written to history and
                        // returned in productos. Example: anterior 20 and a total of 6 give nueva
                        // 14.
                        p.ajustarExistencia(-cantidad, "");
                        p.setExistencia(nueva);

                        // The history row stores -cantidadAplicada with its presentacion and
                        // cantidadPresentacion, while anterior and nueva use the total that moved
                        // stock. Its comment stays empty until the new id is known.
                        historial.add(new HistorialProducto(
                            idCaja,
                            p.getId(),
                            idEmpleado,
                            anterior,
                            "TRASPASO/SALIDA",
                            -detalle.getCantidadAplicada(),
                            detalle.getPresentacion(),
                            detalle.getCantidadPresentacion(),
                            nueva,
                            "TRASPASO",
                            AppUtils.now(),
                            ""
                        ));

                        if (detalle.isEsLoteCaducidad()) {
                            for (var lote : detalle.getListaDetalleTraspasoLoteCaducidad()) {
                                // Each lot named on the line is reduced by its quantity. The codes
                                // were already replaced with the stored ones during validation, so
                                // the lookup finds the same lot.
                                LoteCaducidad loteProducto = p.buscarLote(lote.getLote().trim());

                                if (loteProducto != null) {
                                    loteProducto.setExistenciaFinal(loteProducto.getExistenciaFinal() - lote.getCantidad());
                                    loteProducto.update();
                                }
                            }
                        }
                        // productosActualizados feeds actualizarInventario after commit. Map.of
                        // rejects null values, so a null barcode is sent as "".
                        productosActualizados.add(Map.of(
                            "id", p.getId(),
                            "existencia", nueva,
                            "codigoBarras", p.getCodigoBarras() != null ? p.getCodigoBarras() : ""
                        ));
                    }
                }

                String ahora = AppUtils.now();
                // fechaSolicitado is stamped only when estado is exactly "SOLICITADO", and
                // fechaEnviado only when it is exactly "ENVIADO". For any other estado both dates
                // are left empty.
                Traspaso traspaso = new Traspaso(
                    idSucursalOrigen,
                    idSucursalDestino,
                    idEmpleado,
                    estado,
                    tipo,
                    "SOLICITADO".equals(estado) ? ahora : "",
                    "ENVIADO".equals(estado) ? ahora : "",
                    "",
                    comentario
                );

                int newId = traspaso.insert();
                traspaso.setId(newId);

                for (DetalleTraspaso d : detalles) {
                    // Every parsed detail receives the new header id before the details are saved
                    // and queued below.
                    d.setIdTraspaso(newId);
                }

                if (newId <= 0) {
                    throw new IllegalStateException("No se pudo guardar el traspaso");
                }

                // History rows are tagged with the new id and then written in one batch, inside
                // the same transaction as the traspaso.
                for (HistorialProducto h : historial) {
                    h.setComentario("TRASPASO #" + newId);
                }

                new HistorialProducto().guardarLote(historial);

                // Links the new envío to the request, so later resumirLineas and
                // obtenerSolicitudVinculada calls see this shipment.
                if (idSolicitudOrigen > 0) {
                    VinculosSolicitud.vincularSolicitud(
                        newId,
                        idSolicitudOrigen,
                        idSucursalOrigen,
                        idSucursalDestino
                    );
                }
                // A new SOLICITUD starts tracking under its own id and sucursal pair.
                // existeSeguimiento checks this in listTraspasosPendientes and on later linking.
                if ("SOLICITUD".equalsIgnoreCase(tipo)) {
                    VinculosSolicitud.activarSeguimiento(
                        newId,
                        idSucursalOrigen,
                        idSucursalDestino
                    );
                }

                DetalleTraspaso.guardarDetalles(newId, detalles);
                // The queue goes to the other sucursal: the destination for an ENVIO, and the
                // origin for a SOLICITUD.
                int idSucursalSincronizar = "ENVIO".equalsIgnoreCase(tipo)
                    ? idSucursalDestino : idSucursalOrigen;
                if (idSucursalSincronizar <= 0) {
                    throw new IllegalArgumentException("Sucursal de destino inválida");
                }
                SucursalSyncQueue.enqueueTraspasoNuevo(idSucursalSincronizar, traspaso, detalles);

                Map<String, Object> response = traspasoToMap(traspaso, true);
                response.put("ok", Boolean.TRUE);
                response.put("productos", productosActualizados);
                // The key is stored last, inside the same transaction. If any earlier step fails,
                // no key is kept, and a retry with the same key creates the traspaso instead of
                // being treated as a replay.
                if (!clave.isEmpty()) {
                    Traspaso marca = new Traspaso();
                    // The id is read back from the response map, which holds the inserted id as
                    // "id"; a missing value falls back to 0.
                    marca.setId(getInt(response, "id", 0));
                    marca.saveClaveOperacion(clave);
                }
                return response;
            });

            // These steps run after commit. A failure here does not undo the saved traspaso: the
            // error is reported and the committed result is still returned.
            if (needsSync[0]) {
                try {
                    actualizarInventario(syncResult);
                    SucursalSyncQueue.scheduleWorker();
                    RequestsPanel.refresh();
                } catch (RuntimeException exception) {
                    String mensaje = "Traspaso guardado; no se pudo actualizar la interfaz: "
                        + exception.getMessage();
                    AppUtils.reportError();
                }
            }
            return syncResult;
        }
    }

    /**
     * Turns the raw "detalles" list into DetalleTraspaso objects. Non-map items and items whose
     * product cannot be resolved are skipped. A null or non-list input gives an empty list.
     * Quantity checks run only when validar is true; receiveTraspaso passes false.
     */
    private ArrayList<DetalleTraspaso> parseDetalles(
        Object raw,
        String tipo,
        int idTraspaso,
        int idSucursalOrigen,
        int idSucursalDestino,
        boolean validar
    ) {
        ArrayList<DetalleTraspaso> detalles = new ArrayList<>();

        if (!(raw instanceof List<?> lista))
            return detalles;

        for (Object item : lista) {
            if (!(item instanceof Map<?, ?> rawDetalle))
                continue;

            @SuppressWarnings("unchecked")
            Map<String, Object> mapDetalle = (Map<String, Object>) rawDetalle;

            Producto producto = obtenerProducto(mapDetalle);
            if (producto == null || producto.getId() <= 0)
                continue;

            // For an ENVIO, when the sender states isLoteCaducidad, it must match the local
            // product's flag, because the detail's lot handling below is set from the local
            // product.
            if ("ENVIO".equalsIgnoreCase(tipo) && mapDetalle.containsKey("isLoteCaducidad")
                && getBoolean(mapDetalle, "isLoteCaducidad") != producto.isLoteCaducidad()) {
                throw new IllegalStateException(
                    "La configuración de lotes del producto difiere entre sucursales: "
                    + producto.getCodigoBarras()
                );
            }

            String presentacion = getString(mapDetalle, "presentacion");
            // A missing cantidadPresentacion defaults to 1. An explicit value of 0 or less falls
            // back to the cantidad of the product's purchase price for that presentacion, or the
            // first one, and to 1 when there is none.
            float cantidadPresentacion = getFloat(
                mapDetalle,
                "cantidadPresentacion",
                1f
            );
            if (cantidadPresentacion <= 0f) {
                PrecioCompra precioCompra =
                    producto.buscarPrecioCompraOPrimero(presentacion);
                cantidadPresentacion = precioCompra == null
                    ? 1f
                    : precioCompra.getCantidad();
            }

            // An empty presentacion becomes PIEZA, and an empty estado becomes SOLICITADO. Missing
            // quantities become 0, which the validation below rejects for the quantity the tipo
            // needs.
            DetalleTraspaso detalle = new DetalleTraspaso(
                producto,
                idTraspaso,
                getFloat(mapDetalle, "cantidadSolicitada", 0f),
                getFloat(mapDetalle, "cantidadAplicada", 0f),
                presentacion.isEmpty() ? "PIEZA" : presentacion,
                cantidadPresentacion,
                getString(mapDetalle, "estado").isEmpty()
                    ? "SOLICITADO"
                    : getString(mapDetalle, "estado"),
                getString(mapDetalle, "comentario")
            );

            // Quantities must be finite and not negative. The totals must also be finite, which
            // catches overflow: 3e38 units times a presentation of 10 becomes Infinity. An ENVIO
            // needs cantidadAplicada > 0, and a SOLICITUD needs cantidadSolicitada > 0.
            if (validar) {
                if (!Float.isFinite(detalle.getCantidadSolicitada())
                    || !Float.isFinite(detalle.getCantidadAplicada())
                    || !Float.isFinite(cantidadPresentacion)
                    || cantidadPresentacion <= 0f
                    || !Float.isFinite(detalle.getCantidadTotalSolicitada())
                    || !Float.isFinite(detalle.getCantidadTotalAplicada())
                    || detalle.getCantidadSolicitada() < 0f
                    || detalle.getCantidadAplicada() < 0f
                    || ("ENVIO".equalsIgnoreCase(tipo)
                        && detalle.getCantidadAplicada() <= 0f)
                    || ("SOLICITUD".equalsIgnoreCase(tipo)
                        && detalle.getCantidadSolicitada() <= 0f)) {
                    throw new IllegalArgumentException("Cantidades de traspaso inválidas");
                }
                // SOLICITUD lines also pass validarSolicitud, which checks the sucursal pair and
                // the presentacion again for each line.
                if ("SOLICITUD".equalsIgnoreCase(tipo)) {
                    validarSolicitud(
                        idSucursalOrigen,
                        idSucursalDestino,
                        producto,
                        detalle.getCantidadSolicitada(),
                        detalle.getPresentacion(),
                        cantidadPresentacion
                    );
                }
            }

            // The lot flag is taken from the local product, not from the payload. A line is
            // handled as lot-tracked only when the local product is.
            detalle.setEsLoteCaducidad(producto.isLoteCaducidad());

            // Lots are copied as sent, with a missing cantidad read as 0. Their amounts are
            // checked later, in saveTraspaso for an envío and in aplicarLotes when stock is
            // received.
            if (mapDetalle.get("lotes") instanceof List<?> lotes) {
                ArrayList<DetalleCompraLoteCaducidad> listaLotes =
                    new ArrayList<>();

                for (Object loteRaw : lotes) {
                    if (!(loteRaw instanceof Map<?, ?> loteMap))
                        continue;

                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapLote =
                        (Map<String, Object>) loteMap;

                    DetalleCompraLoteCaducidad lote =
                        new DetalleCompraLoteCaducidad(
                            0,
                            getString(mapLote, "lote"),
                            getString(mapLote, "fechaCaducidad"),
                            getFloat(mapLote, "cantidad", 0f)
                        );

                    listaLotes.add(lote);
                }

                detalle.setListaDetalleTraspasoLoteCaducidad(listaLotes);
            }

            detalles.add(detalle);
        }

        return detalles;
    }

    /**
     * Stores the local copy of a traspaso created in another sucursal. A copy that already exists
     * for the same origin id, sucursal pair and tipo is not inserted again; completarCopia returns
     * it, so a sender can resend safely.
     */
    public Map<String, Object> receiveTraspaso(Map<String, Object> body) {
        synchronized (SharedLocks.LOCK) {
            Traspaso.ensureTable();
            DetalleTraspaso.asegurarTabla();
            DetalleTraspasoLote.ensureTable();
            Traspaso.ensureTable();

            return runInTransaction(() -> {
                if (body == null)
                    throw new IllegalArgumentException("El traspaso es obligatorio");

                String tipo = getString(body, "tipo").isEmpty()
                    ? "SOLICITUD"
                    : getString(body, "tipo");
                int idSucursalOrigen = getInt(body, "idSucursalOrigen", 0);
                int idSucursalDestino = getInt(body, "idSucursalDestino", 0);
                int idTraspasoOrigen = getInt(body, "idTraspasoOrigen", 0);

                Traspaso existente = Traspaso.findByOrigen(
                    idTraspasoOrigen,
                    idSucursalOrigen,
                    idSucursalDestino,
                    tipo
                );

                if (existente != null && existente.getId() > 0) {
                    return completarCopia(existente, body);
                }

                String estado = getString(body, "estado").isEmpty()
                    ? estadoInicial(tipo)
                    : getString(body, "estado");

                // A received SOLICITUD in EN ESPERA is stored as SOLICITADO, so the copy gets a
                // fechaSolicitado at insert.
                if ("SOLICITUD".equalsIgnoreCase(tipo)
                    && "EN ESPERA".equalsIgnoreCase(estado)) {
                    estado = "SOLICITADO";
                }

                String ahora = AppUtils.now();
                Traspaso traspaso = new Traspaso(
                    idSucursalOrigen,
                    idSucursalDestino,
                    getInt(body, "idEmpleadoCrea", 0),
                    estado,
                    tipo,
                    "SOLICITADO".equals(estado) ? ahora : "",
                    "ENVIADO".equals(estado) ? ahora : "",
                    "",
                    getString(body, "comentario")
                );

                // A failed insert throws, which rolls back the transaction before any link or
                // detail is written.
                int idNuevo = traspaso.insert();
                if (idNuevo <= 0)
                    throw new IllegalStateException("No se pudo guardar el traspaso recibido");

                traspaso.setId(idNuevo);
                // The sender's id is recorded on the copy, so later findByOrigen calls with the
                // same identity find it. The copy is also marked as sincronizado.
                traspaso.linkIdTraspasoOrigen(idTraspasoOrigen);
                traspaso.markSincronizado(true);
                // Tracking on the copy is activated under the sender's id only when
                // seguimientoVersion is 1. This is the same id that listTraspasosPendientes uses
                // for copies, through idTraspasoOrigen.
                if ("SOLICITUD".equalsIgnoreCase(tipo) && idTraspasoOrigen > 0
                    && getInt(body, "seguimientoVersion", 0) == 1) {
                    VinculosSolicitud.activarSeguimiento(
                        idTraspasoOrigen,
                        idSucursalOrigen,
                        idSucursalDestino
                    );
                }
                int idSolicitudOrigen = getInt(body, "idSolicitudOrigen", 0);
                if (idSolicitudOrigen > 0 && "ENVIO".equalsIgnoreCase(tipo)) {
                    VinculosSolicitud.vincularSolicitud(
                        idNuevo,
                        idSolicitudOrigen,
                        idSucursalOrigen,
                        idSucursalDestino
                    );
                }

                // Details are parsed without quantity checks. Products missing locally are created
                // by obtenerProducto from the payload data.
                ArrayList<DetalleTraspaso> detalles =
                    parseDetalles(body.get("detalles"), tipo, idNuevo, idSucursalOrigen, idSucursalDestino, false);
                // A copy with no usable detail throws, and the rollback removes the header that
                // was already inserted.
                if (detalles.isEmpty())
                    throw new IllegalArgumentException("El traspaso recibido no contiene detalles válidos");
                DetalleTraspaso.guardarDetalles(idNuevo, detalles);
                RequestsPanel.refresh();

                return completarCopia(traspaso, body);
            });
        }
    }

    /**
     * Builds the response for a new or existing copy and confirms what the sender asked for. If
     * the stored link or tracking does not match the request, it throws instead of returning a
     * response that claims them.
     */
    private Map<String, Object> completarCopia(Traspaso traspaso, Map<String, Object> body) {
        Map<String, Object> out = getTraspaso(traspaso.getId());

        int solicitudOrigen = getInt(body, "idSolicitudOrigen", 0);
        if (solicitudOrigen > 0) {
            if (VinculosSolicitud.obtenerSolicitudVinculada(traspaso.getId()) != solicitudOrigen) {
                throw new IllegalStateException(
                    "La copia existente no confirma el vínculo de la solicitud");
            }
            out.put("idSolicitudOrigen", solicitudOrigen);
        }

        if (getInt(body, "seguimientoVersion", 0) == 1
                && "SOLICITUD".equalsIgnoreCase(traspaso.getTipo())) {
            if (!VinculosSolicitud.existeSeguimiento(
                traspaso.getIdTraspasoOrigen(),
                traspaso.getIdSucursalOrigen(),
                traspaso.getIdSucursalDestino()
            )) {
                throw new IllegalStateException(
                    "La copia existente no confirma el seguimiento de la solicitud");
            }
            out.put("seguimientoVersion", 1);
        }
        return out;
    }

    // ============ SOLICITAR PRODUCTO ============
    public int solicitarProducto(
        int idSucursalOrigen,
        int idSucursalDestino,
        Producto producto,
        float cantidad,
        String presentacion,
        float cantidadPresentacion,
        String claveOperacion
    ) {
        // Arguments are validated before any table work. solicitarProducto takes no lock itself;
        // the lock is taken inside runInTransaction.
        validarSolicitud(
            idSucursalOrigen,
            idSucursalDestino,
            producto,
            cantidad,
            presentacion,
            cantidadPresentacion
        );
        Traspaso.ensureTable();
        DetalleTraspaso.asegurarTabla();
        DetalleTraspasoLote.ensureTable();
        SucursalSyncQueue.ensureSchema();
        Traspaso.ensureTable();
        return guardarSolicitud(
            idSucursalOrigen,
            idSucursalDestino,
            producto,
            cantidad,
            presentacion,
            cantidadPresentacion,
            claveOperacion
        );
    }

    private static void validarSolicitud(
        int idSucursalOrigen,
        int idSucursalDestino,
        Producto producto,
        float cantidad,
        String presentacion,
        float cantidadPresentacion
    ) {
        // All inputs are checked in one condition, including a null product and a blank
        // presentacion. The product of cantidad and cantidadPresentacion must be finite: 1e20
        // times 1e20 overflows float to Infinity and is refused.
        if (idSucursalOrigen <= 0
            || idSucursalDestino <= 0
            || idSucursalOrigen == idSucursalDestino
            || producto == null
            || !Float.isFinite(cantidad)
            || cantidad <= 0f
            || presentacion == null
            || presentacion.isBlank()
            || !Float.isFinite(cantidadPresentacion)
            || cantidadPresentacion <= 0f
            || !Float.isFinite(cantidad * cantidadPresentacion)) {
            throw new IllegalArgumentException("Solicitud de producto inválida");
        }
    }

    /**
     * Writes a SOLICITUD with one line, estado EN ESPERA and creator 0, and returns its id. A
     * repeated claveOperacion with the same data returns the existing id.
     */
    private int guardarSolicitud(
        int idSucursalOrigen,
        int idSucursalDestino,
        Producto producto,
        float cantidad,
        String presentacion,
        float cantidadPresentacion,
        String claveOperacion
    ) {
        final boolean[] needsSync = {false};
        int idTraspaso = runInTransaction(() -> {
            final String clave = claveOperacion == null
                ? "" : claveOperacion.trim();
            if (clave.length() > 100) {
                throw new IllegalArgumentException("Clave de operación inválida");
            }
            Traspaso existente = clave.isEmpty() ? null
                : Traspaso.findByClaveOperacion(clave);
            if (existente != null) {
                ArrayList<DetalleTraspaso> detalles =
                    new DetalleTraspaso().buscarPorTraspaso(existente.getId());
                String codigo = producto.getCodigoBarras() == null
                    ? "" : producto.getCodigoBarras();
                // A replay matches only when the stored row is a SOLICITUD with the same sucursal
                // pair and exactly one line. That line must have the same barcode (null read as
                // ""), the same presentacion ignoring case, and quantities within 0.0001.
                if ("SOLICITUD".equalsIgnoreCase(existente.getTipo())
                        && existente.getIdSucursalOrigen() == idSucursalOrigen
                        && existente.getIdSucursalDestino() == idSucursalDestino
                        && detalles.size() == 1
                        && codigo.equals(detalles.get(0).getCodigoBarras() == null
                            ? "" : detalles.get(0).getCodigoBarras())
                        && presentacion.equalsIgnoreCase(
                            detalles.get(0).getPresentacion())
                        && !(Math.abs(cantidad
                            - detalles.get(0).getCantidadSolicitada()) > 0.0001f)
                        && !(Math.abs(cantidadPresentacion
                            - detalles.get(0).getCantidadPresentacion()) > 0.0001f)) {
                    return existente.getId();
                }
                throw new IllegalArgumentException(
                    "La clave de operación ya fue usada con datos distintos");
            }

            needsSync[0] = true;
            // The single line is created with aplicada 0 and estado SOLICITADO. The header id is
            // attached when guardarDetalles stores it.
            DetalleTraspaso detalle = new DetalleTraspaso(
                producto,
                0,
                cantidad,
                0f,
                presentacion,
                cantidadPresentacion,
                "SOLICITADO",
                ""
            );
            Traspaso traspaso = new Traspaso(
                idSucursalOrigen,
                idSucursalDestino,
                0,
                "EN ESPERA",
                "SOLICITUD",
                "",
                "",
                "",
                ""
            );

            int idNuevo = traspaso.insert();
            if (idNuevo <= 0)
                throw new IllegalStateException("No se pudo guardar la solicitud");

            traspaso.setId(idNuevo);
            // The key is saved right after the insert, in the same transaction, so a failure in
            // the later steps discards the key as well.
            if (!clave.isEmpty()) traspaso.saveClaveOperacion(clave);
            // Tracking is activated under the new id, as saveTraspaso does for a SOLICITUD.
            VinculosSolicitud.activarSeguimiento(idNuevo, idSucursalOrigen, idSucursalDestino);

            ArrayList<DetalleTraspaso> detalles = new ArrayList<>();
            detalles.add(detalle);
            DetalleTraspaso.guardarDetalles(idNuevo, detalles);
            // The request is queued to the origin sucursal, the same target saveTraspaso uses for
            // a SOLICITUD.
            SucursalSyncQueue.enqueueTraspasoNuevo(
                idSucursalOrigen,
                traspaso,
                detalles
            );
            return idNuevo;
        });

        // Only worker scheduling is retried here. The request is already committed and queued, so
        // a failure is reported and the id is still returned.
        if (needsSync[0]) {
            try {
                SucursalSyncQueue.scheduleWorker();
            } catch (RuntimeException exception) {
                String mensaje = "Solicitud guardada; sincronización pendiente: "
                    + exception.getMessage();
                AppUtils.reportError();
            }
        }
        return idTraspaso;
    }

    /**
     * Resolves the product by idProducto when one is given, and throws if that id does not exist.
     * Without an id, it uses an unsaved Producto holding only the barcode and description. A
     * presentacion key that is present but empty passes "", which validarSolicitud rejects; only
     * an absent key gives PIEZA.
     */
    public Map<String, Object> crearSolicitudProducto(Map<String, Object> body) {
        int idProducto = getInt(body, "idProducto", 0);
        Producto producto = idProducto > 0
            ? new Producto().buscarPorId(idProducto) : null;
        if (idProducto > 0 && (producto == null || producto.getId() <= 0)) {
            throw new IllegalArgumentException("Producto no encontrado");
        }
        if (producto == null) {
            producto = new Producto();
            producto.setCodigoBarras(getString(body, "codigoBarras"));
            producto.setDescripcion(getString(body, "descripcion"));
        }
        return Map.of(
            "id",
            solicitarProducto(
                getInt(body, "idSucursalOrigen", 0),
                getInt(body, "idSucursalDestino", 0),
                producto,
                getFloat(body, "cantidad", 0f),
                body.containsKey("presentacion")
                    ? getString(body, "presentacion") : "PIEZA",
                getFloat(body, "cantidadPresentacion", 1f),
                getString(body, "claveOperacion")
            )
        );
    }

    private static String estadoInicial(String tipo) {
        // ENVIO starts in PREPARANDO, and every other tipo starts in EN ESPERA.
        return "ENVIO".equals(tipo) ? "PREPARANDO" : "EN ESPERA";
    }

    // ================= CAMBIAR =================
    public Map<String, Object> cambiarEstado(int idTraspaso, String estado) {
        // Applies aplicarEstado inside a transaction and returns the refreshed map, or null when
        // the id is unknown.
        synchronized (SharedLocks.LOCK) {
            Traspaso.ensureTable();
            return runInTransaction(() -> aplicarEstado(idTraspaso, estado));
        }
    }

    /**
     * Returns the per-line summary of a request identified by its id in the creating sucursal and
     * its sucursal pair. All three ids must be positive, the request must be present locally, and
     * its tracking must exist.
     */
    public Map<String, Object> consultarSolicitudHistorica(Map<String, Object> body) {
        int idSolicitud = getInt(body, "idSolicitudOrigen", 0);
        int idSucursalOrigen = getInt(body, "idSucursalOrigen", 0);
        int idSucursalDestino = getInt(body, "idSucursalDestino", 0);

        if (idSolicitud <= 0 || idSucursalOrigen <= 0 || idSucursalDestino <= 0) {
            throw new IllegalArgumentException("Identidad de solicitud inválida");
        }
        synchronized (SharedLocks.LOCK) {
            Traspaso.ensureTable();
            DetalleTraspaso.asegurarTabla();
            Traspaso.ensureTable();
            Traspaso solicitud = findTraspaso(
                idSolicitud,
                idSucursalOrigen,
                idSucursalDestino,
                "SOLICITUD"
            );
            if (solicitud == null) {
                throw new IllegalStateException("La solicitud aún no está disponible en esta sucursal");
            }
            if (!VinculosSolicitud.existeSeguimiento(
                idSolicitud,
                idSucursalOrigen,
                idSucursalDestino
            )) {
                throw new IllegalStateException(
                    "Esta solicitud histórica no tiene seguimiento de envíos verificable"
                );
            }
            return resumenSolicitud(
                solicitud,
                idSolicitud,
                idSucursalOrigen,
                idSucursalDestino
            );
        }
    }

    /**
     * Sums requested quantities per barcode and presentacion key and combines them with the
     * shipment summary. Insertion-ordered maps keep the first-seen line order, and the first line
     * for each key supplies the barcode and presentacion shown.
     */
    private static Map<String, Object> resumenSolicitud(
        Traspaso solicitud,
        int idSolicitud,
        int idSucursalOrigen,
        int idSucursalDestino
    ) {
        Map<String, VinculosSolicitud.ResumenLinea> resumen =
            VinculosSolicitud.resumirLineas(
                idSolicitud,
                idSucursalOrigen,
                idSucursalDestino
            );
        Map<String, Float> solicitadoPorLinea = new LinkedHashMap<>();
        Map<String, DetalleTraspaso> lineasSolicitadas = new LinkedHashMap<>();
        for (DetalleTraspaso linea : new DetalleTraspaso()
            .buscarPorTraspaso(solicitud.getId())) {
            String clave = VinculosSolicitud.claveLinea(
                linea.getCodigoBarras(),
                linea.getPresentacion()
            );
            solicitadoPorLinea.merge(
                clave,
                linea.getCantidadTotalSolicitada(),
                Float::sum
            );
            lineasSolicitadas.putIfAbsent(clave, linea);
        }

        List<Map<String, Object>> lineas = new ArrayList<>();
        for (var entrada : solicitadoPorLinea.entrySet()) {
            DetalleTraspaso linea = lineasSolicitadas.get(entrada.getKey());
            // A key with no shipment history counts as 0 enviada, recibida and diferencia.
            VinculosSolicitud.ResumenLinea resumenLinea = resumen.getOrDefault(
                entrada.getKey(),
                new VinculosSolicitud.ResumenLinea(0, 0, 0)
            );
            // pendiente = max(0, solicitada - enviada + diferencia). Example: solicitada 10,
            // enviada 8, diferencia 3 gives 5. Sending more than requested shows 0 rather than a
            // negative amount.
            lineas.add(Map.of(
                "codigoBarras", linea.getCodigoBarras(),
                "presentacion", linea.getPresentacion(),
                "solicitada", entrada.getValue(),
                "enviada", resumenLinea.enviada(),
                "recibida", resumenLinea.recibida(),
                "diferencia", resumenLinea.diferencia(),
                "pendiente", Math.max(
                    0f,
                    entrada.getValue()
                        - resumenLinea.enviada()
                        + resumenLinea.diferencia()
                )
            ));
        }
        return Map.of("idSolicitudOrigen", idSolicitud, "lineas", lineas);
    }

    /**
     * Resolves an identity from the other sucursal. It first looks for a received copy. Otherwise
     * it loads the local row with that id and returns it only if that row is an original
     * (idTraspasoOrigen 0) with the same sucursal pair and tipo.
     */
    private static Traspaso findTraspaso(
        int idTraspaso,
        int idSucursalOrigen,
        int idSucursalDestino,
        String tipo
    ) {
        Traspaso copia = Traspaso.findByOrigen(
            idTraspaso,
            idSucursalOrigen,
            idSucursalDestino,
            tipo
        );
        if (copia != null) return copia;
        Traspaso local = new Traspaso(idTraspaso);
        return local.getId() > 0
            && local.getIdTraspasoOrigen() == 0
            && local.getIdSucursalOrigen() == idSucursalOrigen
            && local.getIdSucursalDestino() == idSucursalDestino
            && tipo.equalsIgnoreCase(local.getTipo())
            ? local : null;
    }

    /**
     * Applies a state reported for a traspaso by its identity in the sucursal that created it.
     * Only the listed estados are accepted, in exact case. A repeated estado returns without
     * writing, except CON DIFERENCIA, whose repeated report is checked against what was stored.
     */
    public Map<String, Object> actualizarEstado(Map<String, Object> body) {
        synchronized (SharedLocks.LOCK) {
            int idSucursalOrigen = getInt(body, "idSucursalOrigen", 0);
            int idSucursalDestino = getInt(body, "idSucursalDestino", 0);
            int idTraspasoOrigen = getInt(body, "idTraspasoOrigen", 0);
            String tipo = getString(body, "tipo");
            String estado = getString(body, "estado");

            if (idTraspasoOrigen <= 0
                || idSucursalOrigen <= 0
                || idSucursalDestino <= 0
                || !Set.of("RECIBIDO", "CON DIFERENCIA", "RECHAZADO", "CANCELADO", "ENVIADO")
                    .contains(estado)) {
                throw new IllegalArgumentException("Identidad o estado de traspaso inválido");
            }

            Traspaso traspaso = findTraspaso(
                idTraspasoOrigen,
                idSucursalOrigen,
                idSucursalDestino,
                tipo
            );
            if (traspaso == null) {
                throw new IllegalStateException("Traspaso no encontrado para la identidad indicada");
            }
            if (estado.equalsIgnoreCase(traspaso.getEstado()) && !"CON DIFERENCIA".equals(estado)) {
                return Map.of("estado", traspaso.getEstado());
            }
            if ("CON DIFERENCIA".equals(estado)) {
                DetalleTraspaso.asegurarTabla();
                Object recepcion = body.get("recepcion");
                if (!(recepcion instanceof List<?> lista)) {
                    throw new IllegalArgumentException("Faltan los datos de recepción");
                }

                // The expected received total per barcode and presentacion key is the sum of the
                // stored lines' total applied quantities.
                Map<String, Float> esperado = new LinkedHashMap<>();
                for (DetalleTraspaso detalle : new DetalleTraspaso().buscarPorTraspaso(traspaso.getId())) {
                    esperado.merge(
                        VinculosSolicitud.claveLinea(detalle.getCodigoBarras(), detalle.getPresentacion()),
                        detalle.getCantidadTotalAplicada(),
                        Float::sum
                    );
                }

                Map<String, Map<String, Object>> recibidos = new LinkedHashMap<>();
                boolean huboDiferencia = false;
                for (Object item : lista) {
                    if (!(item instanceof Map<?, ?> crudo)) throw new IllegalArgumentException("Detalle de recepción inválido");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> detalle = (Map<String, Object>) crudo;
                    // Each reception line needs a numeric cantidadRecibida, a string barcode and
                    // presentacion, and a non-blank comentario; otherwise the whole report is
                    // rejected.
                    if (!(detalle.get("cantidadRecibida") instanceof Number cantidadNumero)
                        || !(detalle.get("codigoBarras") instanceof String codigo)
                        || !(detalle.get("presentacion") instanceof String presentacion)
                        || !(detalle.get("comentario") instanceof String observacion)
                        || observacion.isBlank()) {
                        throw new IllegalArgumentException("Detalle de recepción inválido");
                    }
                    String clave = VinculosSolicitud.claveLinea(codigo, presentacion);
                    float cantidad = cantidadNumero.floatValue();
                    // The received amount must be finite, not negative, for a known key, no more
                    // than expected (tolerance 0.0001), and not repeated. The return value of put
                    // detects a second line for the same key.
                    if (!Float.isFinite(cantidad)
                        || cantidad < 0f
                        || !esperado.containsKey(clave)
                        || cantidad - esperado.get(clave) > 0.0001f
                        || recibidos.put(clave, detalle) != null) {
                        throw new IllegalArgumentException("Cantidades recibidas inconsistentes");
                    }
                    // A line counts as different when it is short by more than 0.0001. For
                    // example, 7 received against 10 expected sets the flag.
                    if (esperado.get(clave) - cantidad > 0.0001f) huboDiferencia = true;
                }
                // Every expected key must be reported, and at least one must be short. A report
                // with no difference is refused, because the plain RECIBIDO state covers that
                // case.
                if (!huboDiferencia || recibidos.size() != esperado.size()) {
                    throw new IllegalArgumentException("La recepción está incompleta o no tiene diferencias");
                }
                // When the row is already CON DIFERENCIA, the report is a retry. The stored
                // differences must match it one for one in amount and comment, and then the
                // current state is returned without writing.
                if (estado.equalsIgnoreCase(traspaso.getEstado())) {
                    List<Map<String, Object>> registrados =
                        DetalleTraspaso.leerDiferencias(traspaso.getId());
                    if (registrados.size() != recibidos.size()) {
                        throw new IllegalStateException(
                            "La recepción ya registrada no coincide con el reintento"
                        );
                    }
                    for (Map<String, Object> registrado : registrados) {
                        Map<String, Object> recibido = recibidos.get(
                            VinculosSolicitud.claveLinea(
                                (String) registrado.get("codigoBarras"),
                                (String) registrado.get("presentacion")
                            )
                        );
                        if (recibido == null
                            || Math.abs(
                                ((Number) registrado.get("cantidadRecibida")).floatValue()
                                    - ((Number) recibido.get("cantidadRecibida")).floatValue()
                            ) > 0.0001f
                            || !java.util.Objects.equals(
                                registrado.get("comentario"),
                                recibido.get("comentario")
                            )) {
                            throw new IllegalStateException(
                                "La recepción ya registrada no coincide con el reintento"
                            );
                        }
                    }
                    return Map.of("estado", traspaso.getEstado());
                }
                // Records each difference and then the new state in one transaction, so a failure
                // keeps neither.
                return runInTransaction(() -> {
                    for (Map<String, Object> recibido : recibidos.values()) {
                        DetalleTraspaso.registrarDiferencia(
                            traspaso.getId(),
                            (String) recibido.get("codigoBarras"),
                            (String) recibido.get("presentacion"),
                            ((Number) recibido.get("cantidadRecibida")).floatValue(),
                            (String) recibido.get("comentario")
                        );
                    }
                    return aplicarEstado(traspaso.getId(), estado);
                });
            }

            // Every other accepted estado goes through cambiarEstado, which enforces the
            // transition rules in aplicarEstado.
            return cambiarEstado(traspaso.getId(), estado);
        }
    }

    /**
     * Cancels the local copy of an envío that another sucursal created, identified by the same
     * fields that cancelarRemoto posts. A copy already received cannot be cancelled. A copy
     * already cancelled returns CANCELADO without another write, so the sender can retry.
     */
    public Map<String, Object> cancelarEnvio(Map<String, Object> body) {
        synchronized (SharedLocks.LOCK) {
            int idSucursalOrigen = getInt(body, "idSucursalOrigen", 0);
            int idSucursalDestino = getInt(body, "idSucursalDestino", 0);
            int idTraspasoOrigen = getInt(body, "idTraspasoOrigen", 0);
            String tipo = getString(body, "tipo");

            if (idTraspasoOrigen <= 0
                || idSucursalOrigen <= 0
                || idSucursalDestino <= 0
                || !"ENVIO".equalsIgnoreCase(tipo)) {
                throw new IllegalArgumentException("Identidad de envío inválida");
            }

            Traspaso traspaso = Traspaso.findByOrigen(
                idTraspasoOrigen,
                idSucursalOrigen,
                idSucursalDestino,
                tipo
            );
            if (traspaso == null) {
                throw new IllegalStateException(
                    "La sucursal destino no tiene una copia confirmada del envío"
                );
            }
            if (traspaso.isRecibido()) {
                throw new IllegalStateException(
                    "La sucursal destino ya recibió el envío"
                );
            }
            if ("CANCELADO".equalsIgnoreCase(traspaso.getEstado())) {
                return Map.of("estado", "CANCELADO");
            }
            return cambiarEstado(traspaso.getId(), "CANCELADO");
        }
    }

    /**
     * Enforces the transition rules and stores the state. A row for which isRecibido is true can
     * only be set to its current estado. A cancelled or rejected row cannot move to RECIBIDO, CON
     * DIFERENCIA, ENVIADO or SINCRONIZADO. It returns null for an unknown id.
     */
    private Map<String, Object> aplicarEstado(int idTraspaso, String estado) {
        Traspaso traspaso = new Traspaso().findByIdOrOrigen(idTraspaso);
        if (traspaso == null || traspaso.getId() == 0)
            return null;

        if (traspaso.isRecibido() && !traspaso.getEstado().equalsIgnoreCase(estado)) {
            throw new IllegalStateException(
                "El traspaso #" + traspaso.getId() + " ya fue recibido y no puede cambiarse a " + estado
            );
        }

        if (("CANCELADO".equalsIgnoreCase(traspaso.getEstado())
            || "RECHAZADO".equalsIgnoreCase(traspaso.getEstado()))
            && ("RECIBIDO".equalsIgnoreCase(estado)
                || "CON DIFERENCIA".equalsIgnoreCase(estado)
                || "ENVIADO".equalsIgnoreCase(estado)
                || "SINCRONIZADO".equalsIgnoreCase(estado))) {
            throw new IllegalStateException(
                "El traspaso #" + traspaso.getId() + " está " + traspaso.getEstado() + " y no puede cambiarse a " + estado
            );
        }

        // A reported ENVIADO is stored as SINCRONIZADO; every other estado is stored as given.
        String estadoFinal = "ENVIADO".equalsIgnoreCase(estado)
            ? "SINCRONIZADO"
            : estado;
        traspaso.changeEstado(estadoFinal);
        RequestsPanel.refresh();

        return getTraspaso(traspaso.getId());
    }

    /**
     * Resolves the product of a detail map. It tries the barcode first and creates the product
     * from the payload when the barcode is unknown. When there is no barcode, it falls back to
     * idProducto through ProductCache. It returns null when nothing resolves, and parseDetalles
     * then skips the line.
     */
    private static Producto obtenerProducto(Map<String, Object> map) {
        String codigoBarras = getString(map, "codigoBarras");

        if (!codigoBarras.isEmpty()) {
            Producto porCodigo =
                new Producto().buscarPorCodigo(codigoBarras);

            if (porCodigo != null && porCodigo.getId() > 0) {
                return porCodigo;
            }

            String descripcion =
                getString(map, "descripcionProducto");

            if (descripcion.isEmpty()) {
                // With no description in the payload, the new product is named "PRODUCTO " plus
                // its barcode.
                descripcion = "PRODUCTO " + codigoBarras;
            }

            Producto nuevo = new Producto();
            nuevo.setCodigoBarras(codigoBarras);
            nuevo.setDescripcion(descripcion);
            // A created product starts with existencia 0. Stock arrives only through the movements
            // in this class, not through creation.
            nuevo.setExistencia(0f);
            nuevo.setLoteCaducidad(getBoolean(map, "isLoteCaducidad"));
            nuevo.setPrecioCompra(getFloat(map, "precioCompra", 0f));
            nuevo.activarVisible(true);

            int newId = 0;
            try {
                // If the insert throws, the barcode is looked up again and a product found there
                // is used. If none is found, newId stays 0 and the method returns null.
                newId = nuevo.insert();
            } catch (Exception ignore) {
                Producto creadoPorOtroCliente = new Producto().buscarPorCodigo(codigoBarras);
                if (creadoPorOtroCliente != null && creadoPorOtroCliente.getId() > 0) {
                    return creadoPorOtroCliente;
                }
            }

            if (newId > 0) {
                nuevo.setId(newId);
                boolean precios = false;

                // Sales prices from the payload are inserted, with orden defaulting to 1, a blank
                // tipo to PIEZA and cantidad to 1.
                Object ventas = map.get("preciosVenta");
                if (ventas instanceof List<?> items) {
                    for (Object item : items) {
                        if (!(item instanceof Map<?, ?> raw)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> precioVenta = (Map<String, Object>) raw;
                        new ProductoPresentacion(
                            newId,
                            getInt(precioVenta, "orden", 1),
                            getString(precioVenta, "tipo").isBlank()
                                ? "PIEZA" : getString(precioVenta, "tipo"),
                            getFloat(precioVenta, "precio", 0f),
                            getFloat(precioVenta, "cantidad", 1f),
                            getBoolean(precioVenta, "isOnline"),
                            getBoolean(precioVenta, "isOnlineSync"),
                            getFloat(precioVenta, "utilidad", 0f)
                        ).insert();
                        precios = true;
                    }
                }

                // Purchase prices are inserted the same way, with idProveedor defaulting to 1.
                Object compras = map.get("preciosCompra");
                if (compras instanceof List<?> items) {
                    for (Object item : items) {
                        if (!(item instanceof Map<?, ?> raw)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> precioCompra = (Map<String, Object>) raw;
                        new PrecioCompra(
                            newId,
                            getInt(precioCompra, "idProveedor", 1),
                            getString(precioCompra, "tipo").isBlank()
                                ? "PIEZA" : getString(precioCompra, "tipo"),
                            getFloat(precioCompra, "precio", 0f),
                            getFloat(precioCompra, "cantidad", 1f),
                            getFloat(precioCompra, "iva", 0f),
                            getFloat(precioCompra, "descuento", 0f),
                            getFloat(precioCompra, "ieps", 0f)
                        ).insert();
                        precios = true;
                    }
                }

                // When the payload has no price lists, one purchase price and one sales
                // presentation are created from the detail's presentacion, its
                // cantidadPresentacion (1 when 0 or less) and precioCompra.
                if (!precios) {
                    String pres = getString(map, "presentacion");
                    float cant = getFloat(map, "cantidadPresentacion", 1f);
                    if (cant <= 0) cant = 1;
                    float precio = getFloat(map, "precioCompra", 0f);
                    new PrecioCompra(
                        newId, 1,
                        pres.isEmpty() ? "PIEZA" : pres,
                        precio, cant, 0f, 0f, 0f
                    ).insert();
                    new ProductoPresentacion(
                        newId, 1,
                        pres.isEmpty() ? "PIEZA" : pres,
                        precio, cant, false, false, 0f
                    ).insert();
                }

                // Extra barcodes are inserted, skipping blank ones. The product's hasCodigo flag
                // is set only when at least one was inserted.
                Object codigos = map.get("productoCodigos");
                if (codigos instanceof List<?> items) {
                    boolean hasCode = false;
                    for (Object item : items) {
                        if (!(item instanceof Map<?, ?> raw)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> codigo = (Map<String, Object>) raw;
                        String barcode = getString(codigo, "codigo").trim();
                        if (barcode.isBlank()) continue;
                        new ProductoCodigo(
                            newId,
                            barcode,
                            getInt(codigo, "cantidad", 1),
                            getBoolean(codigo, "readByCantidad")
                        ).insert();
                        hasCode = true;
                    }
                    if (hasCode) nuevo.guardarHasCodigo(true);
                }
                return nuevo;
            }

        } else {
            // Without a barcode, the product is loaded by idProducto. A load that throws is
            // ignored and the method returns null.
            int prodId = getInt(map, "idProducto", 0);
            if (prodId > 0) {
                try {
                    return ProductCache.getOrLoad(prodId, true);
                } catch (Exception ignore) {}
            }
        }
        return null;
    }

    // ================= MAPEO =================
    private Map<String, Object> traspasoToMap(
        Traspaso traspaso,
        boolean includeDetalles
    ) {
        // A HashMap is used because header values such as comentario or the dates may be null,
        // which Map.of would reject.
        Map<String, Object> map = new HashMap<>();
        map.put("id", traspaso.getId());
        map.put("idSucursalOrigen", traspaso.getIdSucursalOrigen());
        map.put("idSucursalDestino", traspaso.getIdSucursalDestino());
        map.put("idEmpleadoCrea", traspaso.getIdEmpleadoCrea());
        map.put("estado", traspaso.getEstado());
        map.put("tipo", traspaso.getTipo());
        map.put("idTraspasoOrigen", traspaso.getIdTraspasoOrigen());
        map.put("fechaCreado", traspaso.getFechaCreado());
        map.put("fechaSolicitado", traspaso.getFechaSolicitado());
        map.put("fechaEnviado", traspaso.getFechaEnviado());
        map.put("fechaRecibido", traspaso.getFechaRecibido());
        map.put("comentario", traspaso.getComentario());
        map.put("sincronizado", traspaso.isSincronizado());

        if (includeDetalles) {
            List<Map<String, Object>> detalles = new ArrayList<>();

            for (DetalleTraspaso d : new DetalleTraspaso().buscarPorTraspaso(traspaso.getId())) {
                detalles.add(detalleToMap(d));
            }
            map.put("detalles", detalles);
        }

        return map;
    }

    private static Map<String, Object> detalleToMap(
        DetalleTraspaso d
    ) {
        // Lot entries are added only for lot-tracked lines, under "lotes".
        Map<String, Object> map = new HashMap<>();

        map.put("id", d.getId());
        map.put("idTraspaso", d.getIdTraspaso());
        map.put("idProducto", d.getIdProducto());
        map.put("codigoBarras", d.getCodigoBarras());
        map.put("descripcionProducto", d.getDescripcionProducto());
        map.put("cantidadSolicitada", d.getCantidadSolicitada());
        map.put("cantidadAplicada", d.getCantidadAplicada());
        map.put("presentacion", d.getPresentacion());
        map.put("cantidadPresentacion",
            d.getCantidadPresentacion());
        map.put("cantidadTotalSolicitada",
            d.getCantidadTotalSolicitada());
        map.put("cantidadTotalAplicada",
            d.getCantidadTotalAplicada());
        map.put("estado", d.getEstado());
        map.put("comentario", d.getComentario());
        map.put("isLoteCaducidad",
            d.isEsLoteCaducidad());

        if (d.isEsLoteCaducidad()) {
            List<Map<String, Object>> lotes = new ArrayList<>();

            for (DetalleCompraLoteCaducidad l : d.getListaDetalleTraspasoLoteCaducidad()) {
                Map<String, Object> lote = new HashMap<>();
                lote.put("lote", l.getLote());
                lote.put("fechaCaducidad",
                    l.getFechaCaducidad());
                lote.put("cantidad",
                    l.getCantidad());
                lotes.add(lote);
            }

            map.put("lotes", lotes);
        }
        return map;
    }

    // ================= LISTAR DETALLES =================
    public static List<Map<String, Object>> listarDetalles(int idTraspaso) {
        // Returns the differences recorded for the traspaso, not its lines. It throws for an id
        // that does not load.
        DetalleTraspaso.asegurarTabla();
        Traspaso traspaso = new Traspaso(idTraspaso);
        if (traspaso.getId() <= 0) {
            throw new IllegalArgumentException("Traspaso no encontrado");
        }
        return DetalleTraspaso.leerDiferencias(idTraspaso);
    }

    // ================= RECIBIR CON DIFERENCIA =================
    public Map<String, Object> recibirConDiferencia(
        int idTraspaso,
        Map<String, Object> body
    ) {
        Traspaso.ensureTable();
        DetalleTraspaso.asegurarTabla();
        DetalleTraspasoLote.ensureTable();
        SucursalSyncQueue.ensureSchema();
        if (body == null || !(body.get("lineas") instanceof List<?> lineas)) {
            throw new IllegalArgumentException("Faltan cantidades recibidas");
        }
        // The observed difference must be described. The same comment is stored with every
        // difference record.
        String comentario = getString(body, "comentario").trim();
        if (comentario.isEmpty()) {
            throw new IllegalArgumentException("Indique la diferencia observada");
        }
        // A missing employee is 0, and moverInventarioDetalles clamps it to at least 0.
        int idEmpleado = getInt(body, "idEmpleado", 0);

        Map<String, Object> resultado = runInTransaction(() -> {
            Traspaso traspaso = new Traspaso(idTraspaso);
            Sucursal local = new Sucursal().findLocal();
            // Uses the same isEnviable check as the aceptar action, so only an envío that can
            // still be accepted locally can be received with differences.
            if (!traspaso.isEnviable(local)) {
                throw new IllegalStateException("El envío ya no puede recibirse");
            }

            ArrayList<DetalleTraspaso> detalles = new DetalleTraspaso().buscarPorTraspaso(idTraspaso);
            Map<Integer, Float> recibidos = new HashMap<>();
            for (Object item : lineas) {
                if (!(item instanceof Map<?, ?> crudo)
                    || !(crudo.get("idDetalle") instanceof Number idDetalle)
                    || !(crudo.get("cantidad") instanceof Number cantidadNumero)) {
                    throw new IllegalArgumentException("Detalle de recepción inválido");
                }
                float cantidad = cantidadNumero.floatValue();
                // Received amounts are keyed by detail id. put returning an earlier value means
                // the id was sent twice, and the receipt is rejected.
                if (!Float.isFinite(cantidad)
                    || cantidad < 0
                    || recibidos.put(idDetalle.intValue(), cantidad) != null) {
                    throw new IllegalArgumentException("Cantidad recibida inválida o repetida");
                }
            }
            // The counts must match. An unknown id paired with a missing one keeps the count
            // equal, but the missing detail then finds no amount below and throws.
            if (detalles.isEmpty() || recibidos.size() != detalles.size()) {
                throw new IllegalArgumentException("Indique la cantidad de todos los productos");
            }

            boolean huboDiferencia = false;
            Map<String, Float> diferenciasPorLinea = new LinkedHashMap<>();
            Map<String, DetalleTraspaso> detallesPorLinea = new LinkedHashMap<>();
            for (DetalleTraspaso detalle : detalles) {
                Float recibida = recibidos.get(detalle.getId());
                // Amounts are compared with cantidadAplicada, the sent quantity in presentation
                // units, within 0.0001.
                if (recibida == null || recibida - detalle.getCantidadAplicada() > 0.0001f) {
                    throw new IllegalArgumentException(
                        "La cantidad recibida no puede superar la enviada"
                    );
                }
                if (Math.abs(recibida - detalle.getCantidadAplicada()) > 0.0001f) {
                    // A shortage on a lot-tracked line is refused, because the lot split of a
                    // partial receipt is not recorded here.
                    if (detalle.isEsLoteCaducidad()) {
                        throw new IllegalArgumentException(
                            "Las diferencias de productos con lote requieren revisión de lotes"
                        );
                    }
                    huboDiferencia = true;
                }
                // The in-memory detail now carries the received amount, so the total and the stock
                // movement below use what arrived. A fully short line reaches 0 and adds no stock.
                detalle.setCantidadAplicada(recibida);
                String clave = VinculosSolicitud.claveLinea(
                    detalle.getCodigoBarras(),
                    detalle.getPresentacion()
                );
                // Differences are recorded per barcode and presentacion key with the summed
                // received total. Two lines of the same key receiving totals of 4 and 3 give one
                // record of 7.
                diferenciasPorLinea.merge(
                    clave,
                    detalle.getCantidadTotalAplicada(),
                    Float::sum
                );
                detallesPorLinea.putIfAbsent(clave, detalle);
            }
            if (!huboDiferencia) {
                throw new IllegalArgumentException("Si todo coincide, utilice recibir todo");
            }
            for (var entrada : diferenciasPorLinea.entrySet()) {
                DetalleTraspaso detalle = detallesPorLinea.get(entrada.getKey());
                DetalleTraspaso.registrarDiferencia(
                    idTraspaso,
                    detalle.getCodigoBarras(),
                    detalle.getPresentacion(),
                    entrada.getValue(),
                    comentario
                );
            }

            List<Map<String, Object>> productos =
                moverInventarioDetalles(
                    traspaso,
                    idEmpleado,
                    "traspaso_entrada",
                    "TRASPASO/ENTRADA",
                    detalles
                );
            traspaso.changeEstado("CON DIFERENCIA");
            // The new state is queued to the origin sucursal inside the transaction, so it is kept
            // only if the receipt commits.
            SucursalSyncQueue.enqueueTraspasoEstado(
                traspaso.getIdSucursalOrigen(),
                traspaso,
                "CON DIFERENCIA"
            );
            return Map.of(
                "ok", Boolean.TRUE,
                "estado", "CON DIFERENCIA",
                "productos", productos
            );
        });
        // Cache refresh and worker scheduling run after commit. A failure is reported and the
        // committed result is still returned.
        try {
            actualizarInventario(resultado);
            SucursalSyncQueue.scheduleWorker();
        } catch (RuntimeException exception) {
            String mensaje = "Recepción guardada: " + exception.getMessage();
            AppUtils.reportError();
        }
        return resultado;
    }

    /**
     * aceptar, rechazar and cancelar run in a transaction and queue their new state. Any other
     * action, including enviar, sincronizar and verificar_cancelable, goes straight to
     * ejecutarAccion without a transaction or queue.
     */
    public Map<String, Object> accionTraspaso(
        int idTraspaso,
        String accion,
        int idEmpleado
    ) {
        String accionNormalizada = accion == null
            ? "" : accion.trim().toLowerCase(Locale.ROOT);
        if (!Set.of("aceptar", "rechazar", "cancelar")
            .contains(accionNormalizada)) {
            return ejecutarAccion(idTraspaso, accion, idEmpleado);
        }

        Traspaso.ensureTable();
        DetalleTraspaso.asegurarTabla();
        DetalleTraspasoLote.ensureTable();
        SucursalSyncQueue.ensureSchema();
        // Cancelling a local ENVIO from its origin first asks the destination to cancel its copy.
        // Only a remote CANCELADO answer lets the local cancellation, and its stock return, go
        // ahead; any other answer returns ok false and changes nothing locally.
        if ("cancelar".equals(accionNormalizada)) {
            Traspaso traspaso = new Traspaso(idTraspaso);
            Sucursal local = new Sucursal().findLocal();
            if (traspaso.isOrigen(local)
                    && "ENVIO".equalsIgnoreCase(traspaso.getTipo())
                    && !"CANCELADO".equalsIgnoreCase(traspaso.getEstado())) {
                if (traspaso.isRecibido()) {
                    throw new IllegalStateException("EL TRASPASO YA FUE RECIBIDO");
                }
                String[] error = new String[1];
                String estado = cancelarRemoto(traspaso, error);
                if (!"CANCELADO".equalsIgnoreCase(estado)) {
                    return Map.of(
                        "ok", Boolean.FALSE,
                        "error", "NO SE PUDO CONFIRMAR LA CANCELACIÓN EN DESTINO: "
                            + (error[0] == null ? "verifique el estado remoto" : error[0])
                    );
                }
            }
        }

        // Records whether a state was queued, so the worker is scheduled only when there is
        // something to send.
        final boolean[] needsSync = {false};
        Map<String, Object> resultado = runInTransaction(() -> {
            Map<String, Object> respuesta = ejecutarAccion(idTraspaso, accion, idEmpleado);
            if (respuesta != null && Boolean.TRUE.equals(respuesta.get("ok"))) {
                Traspaso traspaso = new Traspaso(idTraspaso);
                Sucursal local = new Sucursal().findLocal();
                // The state goes to the other sucursal in the pair, judged from whether the local
                // sucursal is the origin.
                int idSucursalSincronizar = traspaso.isOrigen(local)
                    ? traspaso.getIdSucursalDestino()
                    : traspaso.getIdSucursalOrigen();
                // An origin-side ENVIO cancellation is not queued, because the destination already
                // confirmed it through cancelarRemoto.
                if (!"cancelar".equals(accionNormalizada)
                    || !traspaso.isOrigen(local)
                    || !"ENVIO".equalsIgnoreCase(traspaso.getTipo())) {
                    SucursalSyncQueue.enqueueTraspasoEstado(
                        idSucursalSincronizar,
                        traspaso,
                        String.valueOf(respuesta.get("estado"))
                    );
                    needsSync[0] = true;
                }
            }
            return respuesta;
        });
        // A cache refresh failure is reported without undoing the committed action.
        try {
            actualizarInventario(resultado);
        } catch (RuntimeException exception) {
            String mensaje = "Traspaso guardado; no se pudo actualizar la caché: "
                + exception.getMessage();
            AppUtils.reportError();
        }
        if (needsSync[0]) SucursalSyncQueue.scheduleWorker();
        return resultado;
    }

    /**
     * Runs one named action against a local row and returns null for an unknown id. An action that
     * fails its precondition throws, and an unknown action name also throws.
     */
    private Map<String, Object> ejecutarAccion(
        int idTraspaso,
        String accion,
        int idEmpleado
    ) {
        Traspaso traspaso = new Traspaso(idTraspaso);
        if (traspaso.getId() <= 0) {
            return null;
        }
        Sucursal local = new Sucursal().findLocal();

        String accionNormalizada = accion == null ? "" : accion.trim().toLowerCase();
        Map<String, Object> out = new LinkedHashMap<>();

        switch (accionNormalizada) {
            // Accepting adds every line's applied total to stock with its lots, then marks the row
            // RECIBIDO.
            case "aceptar" -> {
                if (!traspaso.isEnviable(local)) {
                    throw new IllegalStateException("NO SE PUEDE ACEPTAR ESTE TRASPASO");
                }
                out.put("productos", moverInventario(
                    traspaso,
                    idEmpleado,
                    "traspaso_entrada",
                    "TRASPASO/ENTRADA"
                ));
                traspaso.changeEstado("RECIBIDO");
                out.put("ok", Boolean.TRUE);
                out.put("estado", "RECIBIDO");
            }
            // Rejecting moves no stock. It only needs isRecepcionable to be true for the local
            // sucursal.
            case "rechazar" -> {
                if (!traspaso.isRecepcionable(local)) {
                    throw new IllegalStateException("NO SE PUEDE RECHAZAR ESTE TRASPASO");
                }
                traspaso.changeEstado("RECHAZADO");
                out.put("ok", Boolean.TRUE);
                out.put("estado", "RECHAZADO");
            }
            // For an ENVIO whose origin is the local sucursal, the destination's state is read
            // first. An unknown answer gives ok false. A remote RECIBIDO also marks the local row
            // RECIBIDO and gives ok false. In every other case it returns ok true without an
            // estado and changes nothing.
            case "verificar_cancelable" -> {
                if (traspaso.isOrigen(local)
                    && "ENVIO".equalsIgnoreCase(traspaso.getTipo())) {
                    String estadoRemoto = consultarEstadoRemoto(
                        traspaso,
                        traspaso.getIdSucursalDestino()
                    );
                    if (estadoRemoto == null || estadoRemoto.isBlank()) {
                        out.put("ok", Boolean.FALSE);
                        out.put("error", "NO SE PUDO CONFIRMAR EL ESTADO EN LA SUCURSAL DESTINO. INTENTE DE NUEVO.");
                        return out;
                    }
                    if ("RECIBIDO".equalsIgnoreCase(estadoRemoto)) {
                        traspaso.changeEstado("RECIBIDO");
                        RequestsPanel.refresh();
                        out.put("ok", Boolean.FALSE);
                        out.put("estado", "RECIBIDO");
                        out.put("error", "LA SUCURSAL DESTINO YA RECIBIÓ ESTE TRASPASO. ES INCANCELABLE.");
                        return out;
                    }
                }
                out.put("ok", Boolean.TRUE);
                return out;
            }
            // Stock is returned only for an ENVIO whose origin is the local sucursal, the case in
            // which saveTraspaso deducted it. A cancelled request moves no stock.
            case "cancelar" -> {
                if (traspaso.isRecibido()) {
                    throw new IllegalStateException(
                        "EL TRASPASO YA FUE RECIBIDO EN DESTINO Y ES INCANCELABLE"
                    );
                }
                if ("CANCELADO".equalsIgnoreCase(traspaso.getEstado())) {
                    throw new IllegalStateException("YA ESTA CANCELADO");
                }
                if ("ENVIO".equalsIgnoreCase(traspaso.getTipo())
                    && traspaso.isOrigen(local)) {
                    out.put("productos", moverInventario(
                        traspaso,
                        idEmpleado,
                        "cancelacion_traspaso",
                        "TRASPASO CANCELADO"
                    ));
                }
                traspaso.changeEstado("CANCELADO");
                out.put("ok", Boolean.TRUE);
                out.put("estado", "CANCELADO");
            }
            // Processes the sync queue in the calling thread, then reloads the row to see whether
            // the other sucursal confirmed it.
            case "sincronizar" -> {
                SucursalSyncQueue.processQueue();
                traspaso = new Traspaso(idTraspaso);
                if (!traspaso.isSincronizado()) {
                    out.put("ok", Boolean.FALSE);
                    out.put("error", "LA SUCURSAL NO HA CONFIRMADO EL TRASPASO; REVISE LA COLA DE SINCRONIZACIÓN");
                    return out;
                }
                out.put("ok", Boolean.TRUE);
                out.put("estado", traspaso.getEstado());
            }
            // Only an ENVIO in PREPARANDO can be sent. The local state becomes whatever the
            // destination returns, which is SINCRONIZADO when its reply has no estado. If the call
            // fails, ok is false and the local state stays PREPARANDO.
            case "enviar" -> {
                if (!("ENVIO".equalsIgnoreCase(traspaso.getTipo())
                        && "PREPARANDO".equalsIgnoreCase(traspaso.getEstado()))) {
                    throw new IllegalStateException("SOLO ENVIOS EN PREPARANDO");
                }

                String[] err = new String[1];
                String estadoRemoto = sincronizarEstadoRemoto(traspaso, "ENVIADO", err);

                if (estadoRemoto == null || estadoRemoto.trim().isEmpty()) {
                    out.put("ok", Boolean.FALSE);
                    out.put("error", err[0] != null ? err[0] : "NO SE PUDO SINCRONIZAR ESTADO");
                    return out;
                }

                traspaso.changeEstado(estadoRemoto);
                out.put("ok", Boolean.TRUE);
                out.put("estado", estadoRemoto);
            }
            default -> throw new IllegalArgumentException(
                "Acción de traspaso desconocida: " + accion
            );
        }

        RequestsPanel.refresh();
        return out;
    }

    /**
     * Refreshes cached products from a result's "productos" list. Each id is removed from
     * app.cache.ProductCache and a partial Producto with id, barcode and existencia is merged into
     * api.ProductCache. Null results and entries without a positive id are ignored.
     */
    private static void actualizarInventario(
        Map<String, Object> resultado
    ) {
        if (resultado == null || !(resultado.get("productos") instanceof List<?> items)) {
            return;
        }
        for (Object item : items) {
            if (!(item instanceof Map<?, ?> raw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> producto = (Map<String, Object>) raw;
            int idProducto = getInt(producto, "id", 0);
            if (idProducto > 0) {
                ProductCache.removeById(idProducto);
                Producto cached = new Producto();
                cached.setId(idProducto);
                cached.setCodigoBarras(getString(producto, "codigoBarras"));
                cached.setExistencia(getFloat(producto, "existencia", 0f));
                api.ProductCache.mergeInCache(cached);
            }
        }
    }

    /**
     * Loads the stored lines of the traspaso and moves stock for all of them.
     */
    private List<Map<String, Object>> moverInventario(
        Traspaso traspaso,
        int idEmpleado,
        String tipoMovimiento,
        String descripcion
    ) {
        return moverInventarioDetalles(
            traspaso,
            idEmpleado,
            tipoMovimiento,
            descripcion,
            new DetalleTraspaso().buscarPorTraspaso(traspaso.getId())
        );
    }

    /**
     * Adds each line's total applied quantity to stock; the same direction serves receipt and the
     * return on cancellation. Lines with a total of 0 or less are skipped. Example: anterior 5 and
     * a total of 12 give nueva 17. History uses caja 1 and is written in one batch.
     */
    private List<Map<String, Object>> moverInventarioDetalles(
        Traspaso traspaso,
        int idEmpleado,
        String tipoMovimiento,
        String descripcion,
        ArrayList<DetalleTraspaso> detalles
    ) {

        List<Map<String, Object>> productos = new ArrayList<>();
        List<HistorialProducto> historial = new ArrayList<>();

        for (DetalleTraspaso detalle : detalles) {
            if (detalle.getCantidadTotalAplicada() <= 0) {
                continue;
            }

            // A line whose product cannot be resolved throws, which rolls back every earlier line
            // of the same call.
            Producto producto = productoDeDetalle(detalle);
            if (producto == null || producto.getId() <= 0) {
                throw new IllegalStateException(
                    "Producto del traspaso no encontrado: "
                    + detalle.getCodigoBarras()
                );
            }

            float anterior = producto.getExistencia();
            float nueva = anterior + detalle.getCantidadTotalAplicada();

            producto.ajustarExistencia(detalle.getCantidadTotalAplicada(), tipoMovimiento);
            producto.setExistencia(nueva);

            historial.add(new HistorialProducto(
                1,
                producto.getId(),
                Math.max(0, idEmpleado),
                anterior,
                descripcion,
                detalle.getCantidadAplicada(),
                detalle.getPresentacion(),
                detalle.getCantidadPresentacion(),
                nueva,
                "TRASPASO #" + traspaso.getId(),
                AppUtils.now(),
                ""
            ));

            // Lots are applied after the product stock, using the same detail. A lot error throws
            // and rolls back the product change too.
            aplicarLotes(producto, detalle);
            productos.add(Map.of(
                "id", producto.getId(),
                "existencia", nueva,
                "codigoBarras", producto.getCodigoBarras()
            ));
        }

        if (!historial.isEmpty()) {
            new HistorialProducto().guardarLote(new ArrayList<>(historial));
        }
        return productos;
    }

    /**
     * Looks up the product by the detail's trimmed barcode first and falls back to the stored
     * idProducto. It returns null when neither resolves.
     */
    private static Producto productoDeDetalle(DetalleTraspaso detalle) {
        Producto producto;
        if (detalle.getCodigoBarras() != null
                && !detalle.getCodigoBarras().trim().isEmpty()) {
            producto = new Producto().buscarPorCodigo(detalle.getCodigoBarras().trim());
            if (producto != null && producto.getId() > 0) return producto;
        }
        if (detalle.getIdProducto() > 0) {
            producto = new Producto(detalle.getIdProducto());
            if (producto.getId() > 0) return producto;
        }
        return null;
    }

    /**
     * Validates all lots of a lot-tracked line before changing any. Each must have a code and a
     * positive whole quantity, and together they must equal the line's applied total within 0.001.
     * An existing lot must have the same expiry and is increased; a missing one is inserted with
     * unit PIEZA and added to the product.
     */
    private void aplicarLotes(Producto producto, DetalleTraspaso detalle) {
        if (!detalle.isEsLoteCaducidad()) {
            return;
        }

        float total = 0f;
        for (DetalleCompraLoteCaducidad lote : detalle.getListaDetalleTraspasoLoteCaducidad()) {
            if (lote.getLote() == null
                || lote.getLote().trim().isEmpty()
                || !Float.isFinite(lote.getCantidad())
                || lote.getCantidad() <= 0f
                || lote.getCantidad() != Math.rint(lote.getCantidad())) {
                throw new IllegalStateException("Las cantidades de lotes deben ser enteros positivos");
            }
            total += lote.getCantidad();
        }
        if (!Float.isFinite(total)
            || Math.abs(total - detalle.getCantidadTotalAplicada()) > 0.001f) {
            throw new IllegalStateException("Los lotes no coinciden con la cantidad del traspaso");
        }

        for (DetalleCompraLoteCaducidad lote : detalle.getListaDetalleTraspasoLoteCaducidad()) {
            String codigoLote = lote.getLote().trim();
            LoteCaducidad existente = buscarLote(producto, codigoLote);

            if (existente != null) {
                if (!Objects.equals(
                    existente.getFechaCaducidad(),
                    lote.getFechaCaducidad()
                )) {
                    throw new IllegalStateException(
                        "LA CADUCIDAD DEL LOTE NO COINCIDE: " + codigoLote
                    );
                }
                existente.setExistenciaFinal(existente.getExistenciaFinal() + lote.getCantidad());
                existente.update();
            } else {
                LoteCaducidad nuevo = new LoteCaducidad(
                    producto.getId(),
                    lote.getLote(),
                    lote.getFechaCaducidad(),
                    lote.getCantidad(),
                    "PIEZA"
                );
                nuevo.insert();
                producto.agregarLote(nuevo);
            }
        }
    }

    /**
     * Finds a lot by code, ignoring case. It throws when more than one lot matches or when the
     * found lot's existenciaFinal is not finite or not whole. It returns null when no lot matches.
     */
    private static LoteCaducidad buscarLote(Producto producto, String codigo) {
        long coincidencias = producto.getLotes()
            .stream()
            .filter(lote ->
                lote.getLote() != null && lote.getLote().equalsIgnoreCase(codigo))
            .count();
        if (coincidencias > 1) {
            throw new IllegalStateException("LOTE AMBIGUO: " + codigo);
        }

        LoteCaducidad lote = producto.buscarLote(codigo);
        if (lote != null
            && (!Float.isFinite(lote.getExistenciaFinal())
                || lote.getExistenciaFinal() != Math.rint(lote.getExistenciaFinal()))) {
            throw new IllegalStateException(
                "EL LOTE TIENE UNA EXISTENCIA NO ENTERA: " + codigo
            );
        }
        return lote;
    }

    // ================= TRANSACCIÓN =================

    private static <T> T runInTransaction(Callable<T> action) {
        // Holds the shared lock for the whole unit. Any exception rolls back. Runtime exceptions
        // are rethrown as they are, and checked ones are wrapped in IllegalStateException, so
        // callers only see unchecked errors.
        synchronized (SharedLocks.LOCK) {
            DatabaseConnectionManager connectionManager =
                DatabaseConnectionManager.getInstance();

            try {
                connectionManager.beginTransaction();
                T result = action.call();
                connectionManager.commitTransaction();
                return result;
            } catch (Exception exception) {
                connectionManager.rollbackTransaction();
                throw exception instanceof RuntimeException runtime
                    ? runtime
                    : new IllegalStateException(exception);
            }
        }
    }

    /**
     * Reads the state of a traspaso from a destination sucursal with a GET on /api/traspasos/{id},
     * using a 4 s connect and 6 s read timeout. It returns null when the sucursal has no URL, the
     * status is not 2xx, the reply has no estado, or any exception occurs; exceptions are
     * reported.
     */
    private String consultarEstadoRemoto(
        Traspaso traspaso,
        int idSucursalDestino
    ) {
        if (idSucursalDestino <= 0) {
            return null;
        }

        Sucursal destino = new Sucursal(idSucursalDestino);
        if (destino.getId() <= 0
            || destino.getUrlWithPort() == null
            || destino.getUrlWithPort().trim().isEmpty()) {
            return null;
        }

        try {
            String baseUrl = Sucursal.buildUrl(
                destino.getUrlWithPort(),
                destino.getPuertoApi()
            );

            // A trailing slash is removed so the joined path does not contain "//".
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            // A copy is addressed by its origin id and an original by its own id, matching how the
            // remote side finds its row.
            int idRemoto = traspaso.getIdTraspasoOrigen() > 0
                ? traspaso.getIdTraspasoOrigen()
                : traspaso.getId();

            URL url = new URL(baseUrl + "/api/traspasos/" + idRemoto);
            HttpURLConnection conn =
                (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);

            // The sucursal token is sent as a Bearer header only when it is not blank.
            if (destino.getToken() != null
                && !destino.getToken().trim().isEmpty()) {
                conn.setRequestProperty(
                    "Authorization",
                    "Bearer " + destino.getToken().trim()
                );
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }

            String json = leerRespuesta(conn);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            if (obj.has("estado")) {
                return obj.get("estado").getAsString();
            }
            return null;
        } catch (Exception ex) {
            String mensaje = "CONSULTAR ESTADO REMOTO ERROR: " + ex.getMessage();
            AppUtils.reportError();
            return null;
        }
    }

    /**
     * Asks the destination to cancel its copy with a JSON POST carrying this row's id as
     * idTraspasoOrigen, plus the sucursal pair and tipo. It returns the estado in the reply, or
     * null with a message in errores[0] on a missing URL, a non-2xx status or any exception.
     */
    private String cancelarRemoto(
        Traspaso traspaso,
        String[] errores
    ) {
        Sucursal destino = new Sucursal(
            traspaso.getIdSucursalDestino()
        );
        if (destino.getId() <= 0
            || destino.getUrlWithPort() == null
            || destino.getUrlWithPort().trim().isEmpty()) {
            errores[0] = "SUCURSAL SIN API";
            return null;
        }

        try {
            String baseUrl = Sucursal.buildUrl(
                destino.getUrlWithPort(),
                destino.getPuertoApi()
            );
            HttpURLConnection connection = (HttpURLConnection)
                new URL(baseUrl + "/api/traspasos/cancelar-remoto")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty(
                "Content-Type",
                "application/json; charset=UTF-8"
            );
            if (destino.getToken() != null
                && !destino.getToken().trim().isEmpty()) {
                connection.setRequestProperty(
                    "Authorization",
                    "Bearer " + destino.getToken().trim()
                );
            }

            JsonObject body = new JsonObject();
            body.addProperty("idTraspasoOrigen", traspaso.getId());
            body.addProperty(
                "idSucursalOrigen",
                traspaso.getIdSucursalOrigen()
            );
            body.addProperty(
                "idSucursalDestino",
                traspaso.getIdSucursalDestino()
            );
            body.addProperty("tipo", traspaso.getTipo());
            // The body is written as UTF-8 to match the charset in Content-Type. Closing the
            // stream completes the request before the status is read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() < 200
                || connection.getResponseCode() >= 300) {
                errores[0] =
                    "DESTINO RECHAZÓ O NO ADMITE LA CANCELACIÓN (HTTP "
                    + connection.getResponseCode() + ")";
                return null;
            }
            JsonObject response = JsonParser
                .parseString(leerRespuesta(connection))
                .getAsJsonObject();
            return response.has("estado")
                ? response.get("estado").getAsString()
                : null;
        } catch (Exception exception) {
            errores[0] = "NO SE PUDO CONTACTAR A LA SUCURSAL DESTINO";
            return null;
        }
    }

    /**
     * Sets a state on the destination with a POST to /api/traspasos/{id}/estado/{estado}. The
     * state is URL-encoded, so "CON DIFERENCIA" is sent as "CON+DIFERENCIA". A 2xx reply without
     * estado counts as SINCRONIZADO. Failures return null with a message in errores[0].
     */
    private String sincronizarEstadoRemoto(
        Traspaso traspaso,
        String estado,
        String[] errores
    ) {
        Sucursal destino = new Sucursal(traspaso.getIdSucursalDestino());

        if (destino.getId() <= 0
            || destino.getUrlWithPort() == null
            || destino.getUrlWithPort().trim().isEmpty()) {
            errores[0] = "SUCURSAL SIN API";
            return null;
        }

        try {
            String baseUrl = Sucursal.buildUrl(
                destino.getUrlWithPort(),
                destino.getPuertoApi()
            );
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            String estadoUrl = URLEncoder.encode(
                estado,
                StandardCharsets.UTF_8.name()
            );
            URL url = new URL(
                baseUrl
                    + "/api/traspasos/"
                    + (traspaso.getIdTraspasoOrigen() > 0
                        ? traspaso.getIdTraspasoOrigen()
                        : traspaso.getId())
                    + "/estado/"
                    + estadoUrl
            );

            HttpURLConnection conn =
                (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            if (destino.getToken() != null
                && !destino.getToken().trim().isEmpty()) {
                conn.setRequestProperty(
                    "Authorization",
                    "Bearer " + destino.getToken().trim()
                );
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                errores[0] = "SERVIDOR NO RESPONDIO: " + code;
                return null;
            }

            String json = leerRespuesta(conn);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            if (obj.has("estado")) {
                return obj.get("estado").getAsString();
            }
            return "SINCRONIZADO";
        } catch (Exception ex) {
            errores[0] = "NO SE PUDO SINCRONIZAR ESTADO";
            return null;
        }
    }

    /**
     * Reads the whole response body as UTF-8 and joins the lines without separators, which is
     * enough for the single JSON object that the callers parse.
     */
    private static String leerRespuesta(HttpURLConnection conn) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }
}
