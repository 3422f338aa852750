/*
 * Keeps a database-backed outbox of transfer states, new transfers, product registrations and
 * price updates bound for other branches, and delivers them over HTTP. Enqueue methods build a
 * JSON payload, write a row per destination and operation, and usually start a background pass;
 * once the table exists, a daemon timer also starts a pass every minute. A pass reads up to 50
 * eligible rows and posts each to the branch's API. On success the row is deleted; on failure its
 * attempt count goes up and the error is stored. Transfer rows that share a branch and reference
 * are sent in insertion order.
 */
package modelo.sucursal;

import api.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import conexion.DatabaseConnectionManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javalin.client.CatalogoClient;
import javalin.service.EntityMapper;

import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.traspaso.VinculosSolicitud;

/**
 * Cola de envío de cambios hacia sucursales destino.
 */
public final class SucursalSyncQueue {

    /**
     * The constant names are stored as text in the operacion column and read back with valueOf
     * when sending, so renaming one would make its pending rows fail on every pass; the pass query
     * also names the two transfer constants as SQL literals.
     */
    public enum SyncOperation {
        TRASPASO_ESTADO,
        TRASPASO_NUEVO,
        PRODUCTO_ALTA,
        PRODUCTO_PRECIOS
    }

    /**
     * Only the per-row send failure and an unexpected failure of a whole pass are logged here;
     * other outcomes are recorded in the table's ultimo_error column.
     */
    private static final Logger LOGGER = Logger.getLogger(SucursalSyncQueue.class.getName());
    private static final String TABLE_NAME = "sucursal_sync_queue";
    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Set once the CREATE TABLE has run in this process, so later calls to ensureSchema skip the
     * database round trip; volatile so the worker and timer threads see the update.
     */
    private static volatile boolean esquemaListo = false;
    /**
     * True while a pass is running; scheduleWorker reads it without a lock to avoid starting
     * threads that would do nothing, and procesarPasada rechecks it under PROCESS_LOCK.
     */
    private static volatile boolean procesando = false;
    /**
     * Guards startScheduler so the process only ever creates one timer, even though ensureSchema
     * can be reached from many threads.
     */
    private static volatile boolean schedulerIniciado = false;
    /**
     * Serializes passes on a lock separate from the class monitor, so a long network pass never
     * blocks the synchronized schema and scheduler methods.
     */
    private static final Object PROCESS_LOCK = new Object();

    private SucursalSyncQueue() {
    }

    /**
     * Every enqueue method and every pass calls this first. It is synchronized so two threads
     * cannot both run the DDL. On an additional cash register it returns without creating the
     * table or starting the timer, and esquemaListo stays false, so the check repeats on each
     * call.
     */
    public static synchronized void ensureSchema() {
        if (CatalogoClient.isCajaAdicionalActiva() || esquemaListo) {
            return;
        }

        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();

        // The two dialects differ only in types and auto-increment syntax; the SQLite variant has
        // no ON UPDATE clause, which is why every UPDATE in this class sets actualizado
        // explicitly.
        if (db.isMariaDb()) {
            db.executeStatement("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id bigint(20) NOT NULL AUTO_INCREMENT,"
                    + "id_sucursal_destino int(11) NOT NULL,"
                    + "operacion varchar(50) NOT NULL,"
                    + "id_referencia int(11) NOT NULL DEFAULT 0,"
                    + "payload longtext NOT NULL,"
                    + "intentos int(11) NOT NULL DEFAULT 0,"
                    + "ultimo_error text DEFAULT NULL,"
                    + "creado datetime NOT NULL DEFAULT current_timestamp(),"
                    + "actualizado datetime NOT NULL DEFAULT current_timestamp() ON UPDATE current_timestamp(),"
                    + "PRIMARY KEY (id),"
                    + "KEY idx_sucursal_operacion (id_sucursal_destino, operacion)"
                    + ")");
        } else {
            db.executeStatement("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id_sucursal_destino INTEGER NOT NULL,"
                    + "operacion TEXT NOT NULL,"
                    + "id_referencia INTEGER NOT NULL DEFAULT 0,"
                    + "payload TEXT NOT NULL,"
                    + "intentos INTEGER NOT NULL DEFAULT 0,"
                    + "ultimo_error TEXT DEFAULT NULL,"
                    + "creado datetime NOT NULL DEFAULT current_timestamp,"
                    + "actualizado datetime NOT NULL DEFAULT current_timestamp"
                    + ")");
        }

        // The flag is set only after the statement has been issued, and the scheduler is started
        // only from here, so the timer never polls before the table exists.
        esquemaListo = true;
        startScheduler();
    }

    /**
     * Called only from ensureSchema, which already holds the class lock; the flag check still
     * keeps the method safe if it is ever called directly.
     */
    private static synchronized void startScheduler() {
        if (schedulerIniciado) {
            return;
        }
        schedulerIniciado = true;
        // A daemon timer thread does not keep the JVM alive at shutdown.
        Timer timer = new Timer("isypos-sucursal-sync-timer", true);
        // The first tick comes 15 seconds after start, then one every 60 seconds. Each tick only
        // spawns a worker thread, so a slow network pass never delays the timer's schedule.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                scheduleWorker();
            }
        }, 15000, 60000);
    }

    /**
     * Unlike the other enqueue methods, which return silently, this one throws on a missing
     * branch, a missing transfer id or a blank state, so the caller can abort the status change.
     */
    public static void enqueueTraspasoEstado(int sucursalId, Traspaso traspaso, String estado) {
        if (sucursalId <= 0 || traspaso.getId() <= 0 || estado == null || estado.isBlank()) {
            throw new IllegalArgumentException("No se pudo identificar la sucursal o el traspaso");
        }

        ensureSchema();
        // The row is keyed by the originating transfer's id when this transfer was itself received
        // from another branch. For example, local transfer 40 received as remote 12 is keyed as
        // 12, while a transfer with origin 0 is keyed as 40. The pass uses this key to order state
        // rows after their TRASPASO_NUEVO row.
        int idReferencia = traspaso.getIdTraspasoOrigen() > 0 ? traspaso.getIdTraspasoOrigen() : traspaso.getId();
        JsonObject json = new JsonObject();
        json.addProperty("idTraspasoOrigen", idReferencia);
        json.addProperty("idSucursalOrigen", traspaso.getIdSucursalOrigen());
        json.addProperty("idSucursalDestino", traspaso.getIdSucursalDestino());
        json.addProperty("tipo", traspaso.getTipo());
        json.addProperty("estado", estado);

        // Only the CON DIFERENCIA state carries the received-quantity differences, read from the
        // local transfer id rather than the reference id.
        if ("CON DIFERENCIA".equalsIgnoreCase(estado)) {
            json.add("recepcion", GSON.toJsonTree(DetalleTraspaso.leerDiferencias(traspaso.getId())));
        }

        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // State changes are appended, not replaced, so several pending states for one transfer are
        // all kept and later sent in id order.
        db.executePrepared(
                "INSERT INTO " + TABLE_NAME
                        + " (id_sucursal_destino, operacion, id_referencia, payload, intentos, creado, actualizado)"
                        + " VALUES (?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                sucursalId, SyncOperation.TRASPASO_ESTADO.name(), idReferencia, json.toString());

        // When a transaction is open the worker is not started here; the row is picked up by the
        // next timer tick or by a later enqueue outside a transaction.
        if (!db.inTransaction()) {
            scheduleWorker();
        }
    }

    /**
     * Invalid input is ignored rather than rejected, so callers that sync products on a
     * best-effort basis never fail.
     */
    public static void enqueueProductoAlta(int sucursalId, Producto producto) {
        if (sucursalId <= 0 || producto == null || producto.getId() <= 0) {
            return;
        }

        ensureSchema();

        // Se recarga el producto y se envía con existencia en cero.
        Producto seguro = new Producto(producto.getId());
        Map<String, Object> map = EntityMapper.productToMap(seguro);
        map.put("existencia", 0.0f);
        map.put("visible", true);
        // A child branch adds soloSiNoExiste to the payload, asking the receiver to create the
        // product only when it is missing.
        if (BranchSyncSettings.isChildBranch()) {
            map.put("soloSiNoExiste", true);
        }
        String payloadSeguro = GSON.toJson(map);

        // Reemplazar cualquier entrada previa de alta pendiente para el mismo producto y sucursal.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Deleting and then inserting keeps at most one pending registration per product and
        // branch, carrying the newest payload with intentos reset to 0, so a product that kept
        // failing moves back to the front of the pass ordering.
        db.executePrepared(
                "DELETE FROM " + TABLE_NAME
                        + " WHERE id_sucursal_destino = ? AND operacion = ? AND id_referencia = ?",
                sucursalId, SyncOperation.PRODUCTO_ALTA.name(), producto.getId());
        db.executePrepared(
                "INSERT INTO " + TABLE_NAME
                        + " (id_sucursal_destino, operacion, id_referencia, payload, intentos, creado, actualizado)"
                        + " VALUES (?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                sucursalId, SyncOperation.PRODUCTO_ALTA.name(), producto.getId(), payloadSeguro);

        String msg = "ENCOLADO ALTA PRODUCTO: " + producto.getDescripcion() + " para sucursal " + sucursalId;
        AppUtils.registrarEvento();
        // This is scheduled even inside a transaction, unlike the transfer enqueues.
        scheduleWorker();
    }

    public static void enqueuePrecioActualizacion(int sucursalId, Producto producto) {
        if (sucursalId <= 0 || producto == null || producto.getId() <= 0) {
            return;
        }

        ensureSchema();

        // The product is rebuilt from its id, as in enqueueProductoAlta, so the payload reflects
        // stored prices rather than the caller's object.
        Producto payloadPrecios = new Producto(producto.getId());
        Map<String, Object> map = EntityMapper.productToMap(payloadPrecios);
        // actualizarPrecios marks the payload as a price update on the shared /api/productos
        // endpoint, and existencia is removed so the receiver's stock is not overwritten.
        map.put("actualizarPrecios", true);
        map.put("precioCompra", payloadPrecios.getPrecioCompra());
        map.remove("existencia");
        map.put("visible", true);

        String payloadSeguro = GSON.toJson(map);

        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The same delete-then-insert pattern keeps only the latest pending price update per
        // product and branch.
        db.executePrepared(
                "DELETE FROM " + TABLE_NAME
                        + " WHERE id_sucursal_destino = ? AND operacion = ? AND id_referencia = ?",
                sucursalId, SyncOperation.PRODUCTO_PRECIOS.name(), producto.getId());
        db.executePrepared(
                "INSERT INTO " + TABLE_NAME
                        + " (id_sucursal_destino, operacion, id_referencia, payload, intentos, creado, actualizado)"
                        + " VALUES (?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                sucursalId, SyncOperation.PRODUCTO_PRECIOS.name(), producto.getId(), payloadSeguro);

        String msg = "ENCOLADA ACTUALIZACION PRECIOS: " + producto.getDescripcion() + " para sucursal " + sucursalId;
        AppUtils.registrarEvento();
        scheduleWorker();
    }

    /**
     * Builds the full transfer document, including per-line product prices, barcodes and lots, so
     * the receiving branch can create the transfer and any missing product data in one request.
     */
    public static void enqueueTraspasoNuevo(int sucursalId, Traspaso traspaso, ArrayList<DetalleTraspaso> detalles) {
        if (sucursalId <= 0 || traspaso.getId() <= 0) {
            return;
        }

        ensureSchema();

        JsonObject json = new JsonObject();
        json.addProperty("idTraspasoOrigen", traspaso.getId());
        json.addProperty("idSucursalOrigen", traspaso.getIdSucursalOrigen());
        json.addProperty("idSucursalDestino", traspaso.getIdSucursalDestino());
        json.addProperty("idEmpleadoCrea", traspaso.getIdEmpleadoCrea());
        json.addProperty("estado", traspaso.getEstado());
        json.addProperty("tipo", traspaso.getTipo());
        json.addProperty("comentario", traspaso.getComentario());
        // seguimientoVersion is sent only for requests that have follow-up tracking. sendEntry
        // then requires the receiver to echo the same value back, so an older receiver that
        // ignores the field leaves the row queued.
        if ("SOLICITUD".equalsIgnoreCase(traspaso.getTipo())
                && VinculosSolicitud.existeSeguimiento(traspaso.getId(), traspaso.getIdSucursalOrigen(), traspaso.getIdSucursalDestino())) {
            json.addProperty("seguimientoVersion", 1);
        }

        // A positive id means this shipment answers a request, and sendEntry likewise requires the
        // receiver to echo idSolicitudOrigen.
        int idSolicitud = VinculosSolicitud.obtenerSolicitudVinculada(traspaso.getId());
        if (idSolicitud > 0) {
            json.addProperty("idSolicitudOrigen", idSolicitud);
        }

        JsonArray detallesJson = new JsonArray();
        for (DetalleTraspaso detalle : detalles) {
            JsonObject jsonDetalle = new JsonObject();
            jsonDetalle.addProperty("idProducto", detalle.getIdProducto());
            jsonDetalle.addProperty("codigoBarras", detalle.getCodigoBarras());
            jsonDetalle.addProperty("descripcionProducto", detalle.getDescripcionProducto());
            jsonDetalle.addProperty("cantidadSolicitada", detalle.getCantidadSolicitada());
            jsonDetalle.addProperty("cantidadAplicada", detalle.getCantidadAplicada());
            jsonDetalle.addProperty("presentacion", detalle.getPresentacion());
            jsonDetalle.addProperty("cantidadPresentacion", detalle.getCantidadPresentacion());
            jsonDetalle.addProperty("estado", detalle.getEstado());
            jsonDetalle.addProperty("comentario", detalle.getComentario());
            jsonDetalle.addProperty("isLoteCaducidad", detalle.isEsLoteCaducidad());

            // Incluir precios y código de barras del producto
            Producto producto = detalle.getProducto();
            // The price and barcode blocks are added only when the line carries a loaded product;
            // null list items are skipped, and a null tipo or codigo is sent as an empty string.
            if (producto != null) {
                jsonDetalle.addProperty("precioCompra", producto.getPrecioCompra());
                
                // Incluir lista de precios de compra (por proveedor y tipo)
                if (producto.getListaPrecioCompra() != null && !producto.getListaPrecioCompra().isEmpty()) {
                    JsonArray arrCompra = new JsonArray();
                    for (PrecioCompra pc : producto.getListaPrecioCompra()) {
                        if (pc != null) {
                            JsonObject jsonItem = new JsonObject();
                            jsonItem.addProperty("idProveedor", pc.getIdProveedor());
                            jsonItem.addProperty("tipo", pc.getTipo() != null ? pc.getTipo() : "");
                            jsonItem.addProperty("precio", pc.getPrecio());
                            jsonItem.addProperty("cantidad", pc.getCantidad());
                            jsonItem.addProperty("iva", pc.getIva());
                            jsonItem.addProperty("descuento", pc.getDescuento());
                            jsonItem.addProperty("ieps", pc.getIeps());
                            arrCompra.add(jsonItem);
                        }
                    }
                    jsonDetalle.add("preciosCompra", arrCompra);
                }
                
                // Incluir lista de precios de venta (por presentación)
                if (producto.getListaPrecioVenta() != null && !producto.getListaPrecioVenta().isEmpty()) {
                    JsonArray arrVenta = new JsonArray();
                    for (ProductoPresentacion pp : producto.getListaPrecioVenta()) {
                        if (pp != null) {
                            JsonObject jsonItem = new JsonObject();
                            jsonItem.addProperty("orden", pp.getOrden());
                            jsonItem.addProperty("tipo", pp.getTipo() != null ? pp.getTipo() : "");
                            jsonItem.addProperty("precio", pp.getPrecioVenta());
                            jsonItem.addProperty("cantidad", pp.getCantidad());
                            jsonItem.addProperty("isOnline", pp.isOnline());
                            jsonItem.addProperty("isOnlineSync", pp.isOnlineSync());
                            jsonItem.addProperty("utilidad", pp.getUtilidad());
                            arrVenta.add(jsonItem);
                        }
                    }
                    jsonDetalle.add("preciosVenta", arrVenta);
                }
                
                // Incluir códigos de barras del producto
                if (producto.getListaProductoCodigo() != null && !producto.getListaProductoCodigo().isEmpty()) {
                    JsonArray arrCodigos = new JsonArray();
                    for (ProductoCodigo codigo : producto.getListaProductoCodigo()) {
                        if (codigo != null) {
                            JsonObject jsonItem = new JsonObject();
                            jsonItem.addProperty("idProducto", codigo.getIdProducto());
                            jsonItem.addProperty("codigo", codigo.getCodigo() != null ? codigo.getCodigo() : "");
                            jsonItem.addProperty("cantidad", codigo.getCantidad());
                            jsonItem.addProperty("readByCantidad", codigo.isReadByCantidad());
                            arrCodigos.add(jsonItem);
                        }
                    }
                    jsonDetalle.add("productoCodigos", arrCodigos);
                }
            }

            // Incluir lotes si el detalle maneja lote y caducidad
            if (detalle.isEsLoteCaducidad()) {
                JsonArray arrLotes = new JsonArray();
                List<DetalleCompraLoteCaducidad> lotes = detalle.getListaDetalleTraspasoLoteCaducidad();
                for (DetalleCompraLoteCaducidad lote : lotes) {
                    JsonObject jsonLote = new JsonObject();
                    jsonLote.addProperty("lote", lote.getLote());
                    jsonLote.addProperty("fechaCaducidad", lote.getFechaCaducidad());
                    jsonLote.addProperty("cantidad", lote.getCantidad());
                    arrLotes.add(jsonLote);
                }
                jsonDetalle.add("lotes", arrLotes);
            }

            detallesJson.add(jsonDetalle);
        }
        json.add("detalles", detallesJson);

        // Reemplazar cualquier encolado previo de NUEVO para el mismo traspaso.
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Re-enqueueing the same transfer replaces its pending NUEVO row; the new row gets a
        // higher id, which can place it after state rows already queued for the same reference in
        // the pass ordering.
        db.executePrepared(
                "DELETE FROM " + TABLE_NAME
                        + " WHERE id_sucursal_destino = ? AND operacion = ? AND id_referencia = ?",
                sucursalId, SyncOperation.TRASPASO_NUEVO.name(), traspaso.getId());
        db.executePrepared(
                "INSERT INTO " + TABLE_NAME
                        + " (id_sucursal_destino, operacion, id_referencia, payload, intentos, creado, actualizado)"
                        + " VALUES (?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                sucursalId, SyncOperation.TRASPASO_NUEVO.name(), traspaso.getId(), json.toString());

        String msg = "ENCOLADO TRASPASO NUEVO: #" + traspaso.getId() + " para sucursal " + sucursalId;
        AppUtils.registrarEvento();

        // As with state changes, the worker is left to the timer when a transaction is open.
        if (!db.inTransaction()) {
            scheduleWorker();
        }
    }

    /**
     * Each call can start a new daemon thread. The unlocked procesando check only filters obvious
     * duplicates; extra threads block on PROCESS_LOCK and then run their own pass, which returns
     * quickly when nothing is eligible.
     */
    public static void scheduleWorker() {
        if (procesando) {
            return;
        }

        Thread worker = new Thread(SucursalSyncQueue::processQueue, "isypos-sucursal-sync");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A pass holds a dedicated lock, not the class lock the enqueue methods take, with procesando
     * also guarding re-entry, so only one pass runs at a time and a caller waits for a running
     * pass before making its own. It does nothing on an additional cash register, and enqueued
     * rows stay pending there.
     */
    public static void processQueue() {
        synchronized (PROCESS_LOCK) {
            procesarPasada();
        }
    }

    /**
     * Running inside PROCESS_LOCK, the procesando flag is reset in finally, so a failure in one
     * pass never blocks later passes.
     */
    private static void procesarPasada() {
        if (CatalogoClient.isCajaAdicionalActiva() || procesando) {
            return;
        }

        procesando = true;
        try {
            ensureSchema();
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            // A product row is always eligible. A transfer row is eligible only when no lower-id
            // transfer row exists for the same branch and reference, so at most one row per
            // transfer chain is tried, its oldest. Ordering by intentos first means fresh rows go
            // before rows that keep failing: a row at 3 attempts waits behind one at 0.
            ArrayList<String[]> filas = db.queryRows(
                    "SELECT q.id, q.id_sucursal_destino, q.operacion, q.id_referencia, q.payload, q.intentos"
                            + " FROM " + TABLE_NAME + " q"
                            + " WHERE q.operacion NOT IN ('TRASPASO_NUEVO','TRASPASO_ESTADO')"
                            + " OR NOT EXISTS (SELECT 1 FROM " + TABLE_NAME + " anterior"
                            + " WHERE anterior.id < q.id AND anterior.id_sucursal_destino=q.id_sucursal_destino"
                            + " AND anterior.id_referencia=q.id_referencia AND anterior.operacion IN ('TRASPASO_NUEVO','TRASPASO_ESTADO'))"
                            + " ORDER BY q.intentos ASC, q.id ASC LIMIT 50");

            for (String[] fila : filas) {
                // Column indexes follow the SELECT list, so changing that list requires changing
                // these parses.
                long id = Long.parseLong(fila[0]);
                int idSucursal = Integer.parseInt(fila[1]);
                String operacion = fila[2];
                int idReferencia = Integer.parseInt(fila[3]);
                String payload = fila[4];
                int intentos = Integer.parseInt(fila[5]);

                Sucursal sucursal = new Sucursal(idSucursal);
                // An inactive branch, or one without a URL, is not tried; the row counts a failed
                // attempt and stays queued until the branch is configured.
                if (sucursal.getId() <= 0 || !sucursal.isActiva() || sucursal.getUrlWithPort() == null
                        || sucursal.getUrlWithPort().trim().isEmpty()) {
                    db.executePrepared(
                            "UPDATE " + TABLE_NAME
                                    + " SET intentos = ?, ultimo_error = ?, actualizado = CURRENT_TIMESTAMP"
                                    + " WHERE id = ?",
                            intentos + 1, "Sucursal no disponible o sin API configurada", id);
                    continue;
                }

                // An exception anywhere in this block, including an unknown operation name
                // rejected by valueOf, is caught below and recorded on this row instead of
                // stopping the pass.
                try {
                    sendEntry(sucursal, operacion, idReferencia, payload);

                    // The local transfer is marked synchronized before its queue row is removed,
                    // so the flag is set only after a 2xx response and any confirmation check have
                    // passed.
                    if (SyncOperation.TRASPASO_NUEVO.name().equals(operacion)) {
                        db.executePrepared(
                                "UPDATE traspaso SET sincronizado = 1 WHERE id = ?",
                                idReferencia);
                    }

                    db.executePrepared("DELETE FROM " + TABLE_NAME + " WHERE id = ?", id);
                    String msgOk = "SYNC SUCURSAL EXITOSO: id=" + id + " op=" + operacion + " sucursal=" + sucursal.getDescripcion();
                    AppUtils.registrarEvento();

                    // State rows for this transfer were blocked by the NUEVO row until now, so
                    // they are sent right away in id order instead of waiting for the next pass.
                    if (SyncOperation.TRASPASO_NUEVO.name().equals(operacion)) {
                        int idTraspaso = idReferencia;
                        Sucursal sucursalCopia = sucursal;
                        DatabaseConnectionManager dbCopia = db;
                        ArrayList<String[]> hijas = db.queryRowsWithParams(
                                "SELECT id, payload, intentos FROM " + TABLE_NAME
                                        + " WHERE id_sucursal_destino = ? AND id_referencia = ? AND operacion = 'TRASPASO_ESTADO'"
                                        + " ORDER BY id ASC",
                                List.of(
                                        String.valueOf(sucursalCopia.getId()),
                                        String.valueOf(idTraspaso)));
                        for (String[] filaHija : hijas) {
                            long idHija = Long.parseLong(filaHija[0]);
                            String payloadHija = filaHija[1];
                            int intentosHija = Integer.parseInt(filaHija[2]);
                            try {
                                sendEntry(sucursalCopia, SyncOperation.TRASPASO_ESTADO.name(), idTraspaso, payloadHija);
                                dbCopia.executePrepared("DELETE FROM " + TABLE_NAME + " WHERE id = ?", idHija);
                            } catch (Exception hijaEx) {
                                dbCopia.executePrepared(
                                        "UPDATE " + TABLE_NAME
                                                + " SET intentos = ?, ultimo_error = ?, actualizado = CURRENT_TIMESTAMP"
                                                + " WHERE id = ?",
                                        intentosHija + 1, hijaEx.getMessage(), idHija);
                                // The first failing state row stops the loop, so later states are
                                // never delivered before an earlier one; the failed row now heads
                                // the chain and is retried by the next pass.
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Error al sincronizar con sucursal " + sucursal.getDescripcion() + ": " + ex.getMessage());
                    db.executePrepared(
                            "UPDATE " + TABLE_NAME
                                    + " SET intentos = ?, ultimo_error = ?, actualizado = CURRENT_TIMESTAMP"
                                    + " WHERE id = ?",
                            intentos + 1, ex.getMessage(), id);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error procesando cola de sincronización de sucursales", e);
        } finally {
            procesando = false;
        }
    }

    /**
     * The request body is written before returning, so the caller only has to read the response
     * code or body. The connect timeout is fixed at 5 seconds, while the read timeout comes from
     * the caller; the bearer token is trimmed and sent only when it is non-blank.
     */
    private static HttpURLConnection openPostConnection(Sucursal sucursal, String url, String payload,
                                                        int readTimeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(readTimeoutMillis);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (sucursal.getToken() != null && !sucursal.getToken().trim().isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + sucursal.getToken().trim());
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    /**
     * Any exception thrown here, including a non-2xx status or a failed confirmation, reaches
     * processQueue, which keeps the row and stores the message.
     */
    private static void sendEntry(Sucursal sucursal, String operacion, int idReferencia,
                                  String payload) throws Exception {
        SyncOperation op = SyncOperation.valueOf(operacion);
        String base = Sucursal.buildUrl(sucursal.getUrlWithPort(), sucursal.getPuertoApi());
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        switch (op) {
            case TRASPASO_ESTADO -> {
                // Payloads built by enqueueTraspasoEstado are JSON objects and go to the
                // sincronizar-estado endpoint. Any other payload is taken as a bare state string
                // and URL-encoded into the path under the reference id, with no request body.
                if (payload != null && payload.trim().startsWith("{")) {
                    HttpURLConnection conn = openPostConnection(sucursal,
                            base + "/api/traspasos/sincronizar-estado", payload, 10000);
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new Exception("HTTP " + code + " al sincronizar estado");
                    }
                } else {
                    String estado = URLEncoder.encode(payload, StandardCharsets.UTF_8.name());
                    URL url = new URL(base + "/api/traspasos/" + idReferencia + "/estado/" + estado);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    if (sucursal.getToken() != null && !sucursal.getToken().trim().isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + sucursal.getToken().trim());
                    }
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new Exception("HTTP " + code + " al actualizar estado de traspaso");
                    }
                }
            }
            case TRASPASO_NUEVO -> {
                // The payload is parsed before sending so a malformed row fails without contacting
                // the branch, and so the confirmation fields are known when the response is read.
                JsonObject pedido = JsonParser.parseString(payload).getAsJsonObject();
                HttpURLConnection conn = openPostConnection(sucursal,
                        base + "/api/traspasos", payload, 15000);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + " al enviar nuevo traspaso");
                }
                // The response body is read only when confirmation was requested. Even after a 2xx
                // status, a missing or different echoed value raises an error. For example, a
                // request sent with idSolicitudOrigen 7 passes only if the reply also says 7, so
                // the row stays queued and is resent.
                if (pedido.has("seguimientoVersion") || pedido.has("idSolicitudOrigen")) {
                    try (Reader reader = new InputStreamReader(
                            conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject respuesta = JsonParser.parseReader(reader).getAsJsonObject();
                        if (pedido.has("seguimientoVersion")
                                && (!respuesta.has("seguimientoVersion")
                                        || respuesta.get("seguimientoVersion").getAsInt() != pedido.get("seguimientoVersion").getAsInt())) {
                            throw new Exception("La sucursal no confirmó el seguimiento de la solicitud");
                        }
                        if (pedido.has("idSolicitudOrigen")
                                && (!respuesta.has("idSolicitudOrigen")
                                        || respuesta.get("idSolicitudOrigen").getAsInt() != pedido.get("idSolicitudOrigen").getAsInt())) {
                            throw new Exception("La sucursal no confirmó el vínculo del envío");
                        }
                    }
                }
            }
            // Registrations and price updates share one endpoint; the receiver tells them apart by
            // the actualizarPrecios and soloSiNoExiste flags in the payload.
            case PRODUCTO_ALTA, PRODUCTO_PRECIOS -> {
                HttpURLConnection conn = openPostConnection(sucursal,
                        base + "/api/productos", payload, 15000);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + " al sincronizar producto/precios");
                }
            }
        }
    }
}
