/*
 * Holds one long-lived server-sent-events connection to the store and turns its events into local
 * order imports. configureAndStart stores the cashbox, employee and product list, then starts a
 * daemon thread running runSseLoop, which reconnects with a backoff that doubles from 3 up to 30
 * seconds and follows any retry value the server sends. Each dispatched event can update an online
 * order's status and then calls scheduleImport. scheduleImport queues the order id and lets a
 * single worker thread batch the imports. The running flag is shared by configureAndStart, stop
 * and the loop, and it is the only way the loop is asked to end.
 */
package api.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.licences_ml.LicenceService;
import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.ventaonline.VentaOnline;
import modelo.ventaonline.VentaOnlineImporter;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.producto.Producto;

/**
 * Recibe notificaciones push (SSE) de la tienda en tiempo real.
 * Soporta reconexiones automáticas con backoff dinámico y respeta los tiempos
 * de espera configurados por el servidor. Dispara actualizaciones de estado e
 * importación selectiva de pedidos localmente cuando detecta un evento.
 */
public class StoreEventStream {

    private static final Logger logger = Logger.getLogger(StoreEventStream.class.getName());
    /**
     * Only the connect phase has a timeout; the event request sets none, so an open stream can
     * stay silent for any length of time without the read failing.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private static Thread sseThread;
    /**
     * Read by the SSE loop before each connection and each line; cleared by stop, by the loop when
     * the store is disabled, and by the loop on exit.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * A single daemon thread, so imports run one at a time and off the SSE reading thread, and it
     * never keeps the JVM alive.
     */
    private static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AcmeStoreSSE-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * True while a worker task is submitted or running; compareAndSet on it keeps a second task
     * from being queued.
     */
    private static final AtomicBoolean importScheduled = new AtomicBoolean(false);
    /**
     * Set by every scheduled import and consumed by the worker loop, so events that arrive during
     * a pass cause one more pass.
     */
    private static final AtomicBoolean pendingSync = new AtomicBoolean(false);
    /**
     * Order ids waiting for a targeted import; ids stay here until a pass with a cashbox and an
     * employee drains them.
     */
    private static final ConcurrentLinkedQueue<String> pendingIds = new ConcurrentLinkedQueue<>();

    /**
     * The cashbox, employee and product list are written only by configureAndStart, and the worker
     * thread reads them at import time.
     */
    private static Caja cashbox;
    private static Employee employee;
    private static ArrayList<Producto> products;

    /**
     * A null argument keeps the previously stored value, so callers can restart the stream without
     * supplying everything again.
     */
    public static synchronized void configureAndStart(Caja p_cashbox, Employee p_employee, ArrayList<Producto> p_products) {
        if (p_cashbox != null) cashbox = p_cashbox;
        if (p_employee != null) employee = p_employee;
        if (p_products != null) products = p_products;

        StoreConfig sc = StoreConfig.create();
        // The stream runs only while the first CONFIG flag is '1' and the configured platform is
        // the one this stream serves; otherwise any running thread is asked to stop.
        if (!sc.isFirstFlagSet() || sc.platform() != StorePlatform.ISYPOS_STORE) {
            stop();
            return;
        }

        // If a live thread is already running, the call returns here, so repeated calls never open
        // a second connection.
        if (running.get() && sseThread != null && sseThread.isAlive()) {
            return;
        }

        // Set before the thread starts so that the loop condition is true on its first check.
        running.set(true);
        sseThread = new Thread(StoreEventStream::runSseLoop, "AcmeStoreSSEThread");
        sseThread.setDaemon(true);
        sseThread.start();
        logger.info("[ACME STORE SSE] Servicio SSE iniciado.");
    }

    /**
     * Interrupting breaks any sleep in the loop; a blocked line read notices the cleared running
     * flag only after its next line arrives or the stream ends.
     */
    public static synchronized void stop() {
        running.set(false);
        if (sseThread != null) {
            sseThread.interrupt();
            sseThread = null;
        }
        logger.info("[ACME STORE SSE] Servicio SSE detenido.");
    }

    /**
     * Each iteration makes one connection attempt. It reads the config again, obtains a token,
     * connects, and then either reads events until the stream ends or sleeps before the next try.
     */
    private static void runSseLoop() {
        // Seconds to wait before the next attempt after a failure or a non-200 reply; doubled on
        // each failure up to 30, so 3, 6, 12, 24, 30.
        int backoffSec = 3;
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // The config is read on every attempt, so disabling the store or switching the
                // platform ends the loop at the next reconnect.
                StoreConfig sc = StoreConfig.create();
                if (!sc.isFirstFlagSet() || sc.platform() != StorePlatform.ISYPOS_STORE) {
                    logger.info("[ACME STORE SSE] Tienda deshabilitada o plataforma no es ISYPOS_STORE. Deteniendo SSE.");
                    running.set(false);
                    break;
                }

                String url = sc.url();
                if (url == null || url.trim().isEmpty()) {
                    url = "https://shop.acme.example/api/v1";
                }
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                String eventsUrl = url + "/events";

                String token = sc.authToken();
                if (token == null || token.trim().isEmpty()) {
                    // With no token, the loop asks the licence service to validate the device
                    // credential and then rereads the config to pick up any token that call
                    // stored.
                    LicenceService.validateDeviceCredential();
                    sc = StoreConfig.create();
                    token = sc.authToken();
                }

                if (token == null || token.trim().isEmpty()) {
                    logger.warning("[ACME STORE SSE] Token no configurado. Reintentando en 10 segundos...");
                    // This fixed 10-second wait does not touch backoffSec.
                    Thread.sleep(10000);
                    continue;
                }

                logger.info("[ACME STORE SSE] Conectando a SSE: " + eventsUrl);

                // Asks for the event stream over HTTP/1.1 with the bearer token; no-cache asks
                // intermediaries not to cache the stream.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(eventsUrl))
                        .version(HttpClient.Version.HTTP_1_1)
                        .header("Authorization", "Bearer " + token.trim())
                        .header("Accept", "text/event-stream")
                        .header("Cache-Control", "no-cache")
                        .GET()
                        .build();

                // The send call returns once the headers arrive, and the body is then read as a
                // stream, line by line, for as long as the connection stays open.
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

                if (response.statusCode() == 200) {
                    logger.info("[ACME STORE SSE] Conexión SSE establecida con éxito. Escuchando eventos en tiempo real...");
                    // A successful connection resets the backoff, which also discards any value
                    // set earlier by a retry line.
                    backoffSec = 3; 

                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                        String line;
                        // The event name defaults to "message" and returns to it after each
                        // dispatched event, as SSE requires.
                        String currentEvent = "message";
                        StringBuilder dataBuilder = new StringBuilder();

                        // Running is checked before each line, so after stop the loop leaves at
                        // the next line instead of processing further events.
                        while (running.get() && (line = reader.readLine()) != null) {
                            line = line.trim();
                            // A blank line ends an event. The data lines gathered since the last
                            // blank line are dispatched together with the latest event name.
                            if (line.isEmpty()) {
                                if (dataBuilder.length() > 0) {
                                    String data = dataBuilder.toString().trim();
                                    // Heartbeat payloads "ping" and "keep-alive" are dropped,
                                    // without regard to case, and never trigger an import.
                                    if (!data.isEmpty() && !data.equalsIgnoreCase("ping") && !data.equalsIgnoreCase("keep-alive")) {
                                        logger.info("[ACME STORE SSE] Evento recibido [" + currentEvent + "]: " + data);
                                        
                                        try {
                                            // A payload that is not a JSON object throws here and
                                            // falls to the catch, which runs a general sync with
                                            // no order id.
                                            JsonObject jsonObj = JsonParser.parseString(data).getAsJsonObject();
                                            String folio = jsonObj.has("folio") && !jsonObj.get("folio").isJsonNull() ? jsonObj.get("folio").getAsString() : "";
                                            String status = jsonObj.has("status") && !jsonObj.get("status").isJsonNull() ? jsonObj.get("status").getAsString() : "";
                                            // order_id is preferred; id is used only when order_id
                                            // is missing, null or empty.
                                            String orderId = jsonObj.has("order_id") && !jsonObj.get("order_id").isJsonNull() ? jsonObj.get("order_id").getAsString() : "";
                                            if (orderId.isEmpty() && jsonObj.has("id") && !jsonObj.get("id").isJsonNull()) {
                                                orderId = jsonObj.get("id").getAsString();
                                            }

                                            if ("notification.created".equalsIgnoreCase(currentEvent)) {
                                                String entityType = jsonObj.has("entity_type") && !jsonObj.get("entity_type").isJsonNull() ? jsonObj.get("entity_type").getAsString() : "";
                                                String type = jsonObj.has("type") && !jsonObj.get("type").isJsonNull() ? jsonObj.get("type").getAsString() : "";

                                                // Only order notifications go on, and for them
                                                // entity_id replaces the order id. Any other
                                                // notification is dropped.
                                                if ("order".equalsIgnoreCase(entityType) || "NEW_ORDER".equalsIgnoreCase(type)) {
                                                    if (jsonObj.has("entity_id") && !jsonObj.get("entity_id").isJsonNull()) {
                                                        orderId = jsonObj.get("entity_id").getAsString();
                                                    }
                                                } else {
                                                    // The reset is repeated here because continue skips
                                                    // the reset that follows the dispatch block.
                                                    dataBuilder.setLength(0);
                                                    currentEvent = "message";
                                                    continue;
                                                }
                                            }

                                            logger.info("[ACME STORE SSE] Procesando evento [" + currentEvent + "]. Folio: " + folio + ", Status: " + status + ", ID: " + orderId);
                                            // The local status is updated only for a status-change
                                            // event that carries both an order id and a status.
                                            if ("order.status_changed".equalsIgnoreCase(currentEvent) && !orderId.isEmpty() && !status.isEmpty()) {
                                                VentaOnline.updateEstadoOnline(orderId, status);
                                            }

                                            // Siempre importamos selectivamente el pedido específico y luego dejamos que el importador revise los pendientes del servidor.
                                            scheduleImport(orderId);
                                        } catch (Exception e) {
                                            logger.log(Level.INFO, "[ACME STORE SSE] Payload no JSON o genérico, ejecutando sincronización...", e);
                                            // A null id queues nothing specific, so the worker
                                            // runs only the sweep of pending orders.
                                            scheduleImport(null);
                                        }
                                    }
                                    dataBuilder.setLength(0);
                                    currentEvent = "message";
                                }
                                continue;
                            }

                            // Lines that start with a colon are SSE comments, typically
                            // heartbeats.
                            if (line.startsWith(":")) {
                                // Heartbeats o comentarios de SSE en formato ":"
                                continue;
                            }

                            if (line.startsWith("retry:")) {
                                try {
                                    String retryVal = line.substring(6).trim();
                                    int retryMs = Integer.parseInt(retryVal);
                                    if (retryMs > 0) {
                                        // The server gives the retry value in milliseconds:
                                        // "retry: 5000" gives 5 seconds, and "retry: 500" gives 0,
                                        // which is raised to 1 second.
                                        backoffSec = Math.max(1, retryMs / 1000);
                                    }
                                } catch (NumberFormatException e) {
                                    // ignorar
                                }
                            } else if (line.startsWith("event:")) {
                                currentEvent = line.substring(6).trim();
                            } else if (line.startsWith("data:")) {
                                String dataPart = line.substring(5).trim();
                                // Several data lines in one event are joined with newlines, so a
                                // JSON object split over lines is put back together before it is
                                // parsed.
                                if (dataBuilder.length() > 0) {
                                    dataBuilder.append("\n");
                                }
                                dataBuilder.append(dataPart);
                            }
                        }
                        // The server closing the stream while the service is still meant to run is
                        // treated as a connection error, so the IOException handler waits and
                        // reconnects.
                        if (running.get()) {
                            throw new IOException("flujo SSE finalizado por el servidor");
                        }
                    }
                } else if (response.statusCode() == 401 || response.statusCode() == 403) {
                    logger.warning("[ACME STORE SSE] Error de autenticación HTTP " + response.statusCode() + ". Reintentando renovar token...");
                    // On 401 or 403 the credential is validated again and the loop waits a fixed 5
                    // seconds; backoffSec is left unchanged.
                    LicenceService.validateDeviceCredential();
                    Thread.sleep(5000);
                } else {
                    logger.warning("[ACME STORE SSE] Servidor respondió con HTTP " + response.statusCode() + ". Reintentando en " + backoffSec + "s...");
                    Thread.sleep(backoffSec * 1000L);
                    backoffSec = Math.min(30, backoffSec * 2);
                }

            } catch (InterruptedException e) {
                // An interrupt, usually from stop, ends the loop instead of reconnecting.
                logger.info("[ACME STORE SSE] Hilo interrumpido. Cerrando SSE.");
                break;
            } catch (IOException e) {
                // Some IOExceptions have no message, so the class name is logged instead.
                String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                logger.warning("[ACME STORE SSE] Conexión SSE cerrada (" + errMsg + "). Reconectando en " + backoffSec + "s...");
                try {
                    Thread.sleep(backoffSec * 1000L);
                    backoffSec = Math.min(30, backoffSec * 2);
                } catch (InterruptedException ie) {
                    break;
                }
            } catch (Exception e) {
                // Any other failure, such as a malformed URL or a runtime error from status
                // handling, gets the same backoff as a network error.
                logger.log(Level.WARNING, "[ACME STORE SSE] Error inesperado en SSE: " + e.getMessage() + ". Reconectando en " + backoffSec + "s...", e);
                try {
                    Thread.sleep(backoffSec * 1000L);
                    backoffSec = Math.min(30, backoffSec * 2);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        // Clearing the flag on every exit path lets a later configureAndStart start a fresh
        // thread.
        running.set(false);
    }

    /**
     * Agenda la sincronización selectiva de nuevos pedidos mediante un hilo de fondo.
     * Acumula notificaciones simultáneas para agruparlas bajo una misma importación selectiva.
     */
    private static void scheduleImport(String orderId) {
        // Blank ids are not queued, but they still mark a sync as pending.
        if (orderId != null && !orderId.trim().isEmpty()) {
            pendingIds.offer(orderId.trim());
        }
        pendingSync.set(true);

        // Only the caller that changes the flag from false to true submits a task; the others
        // leave their work to the running task through pendingSync and pendingIds.
        if (importScheduled.compareAndSet(false, true)) {
            workerExecutor.submit(() -> {
                try {
                    // Each pass clears pendingSync first, so an event arriving during a pass sets
                    // it again and leads to another pass.
                    while (pendingSync.getAndSet(false)) {
                        // Micro-espera controlada para agrupar notificaciones y disminuir ráfagas
                        try { Thread.sleep(300); } catch (InterruptedException e) { /* ignorar */ }

                        // The pass is skipped, but queued ids stay until a later pass runs with
                        // cashbox and employee set.
                        if (cashbox == null || employee == null) {
                            continue;
                        }

                        // A fresh importer is made for each pass. All queued ids are imported
                        // first and then the pending sweep runs, so a failure on one id does not
                        // stop the rest.
                        VentaOnlineImporter importer = new VentaOnlineImporter();
                        String targetOrderId;

                        // Importamos primero todos los pedidos específicos en cola
                        while ((targetOrderId = pendingIds.poll()) != null) {
                            try {
                                // Each id is imported on its own, with the stored product list.
                                importer.importOrder(cashbox, employee, targetOrderId, products);
                            } catch (Exception e) {
                                logger.log(Level.WARNING, "[ACME STORE SSE] Error al importar pedido por ID " + targetOrderId, e);
                            }
                        }

                        // Revisamos todos los pedidos remotos pendientes
                        try {
                            // The sweep imports every remote order in the PENDIENTE state, which
                            // also picks up orders whose events were missed or carried no usable
                            // id.
                            importer.importOrders(cashbox, employee, RemoteOrderStatus.PENDIENTE, products);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "[ACME STORE SSE] Error al importar pedidos pendientes tras SSE", e);
                        }
                    }
                } finally {
                    // An event can set pendingSync after the loop has ended but before the flag is
                    // cleared, and its compareAndSet would then fail; checking again here submits
                    // a new task so that event is not lost.
                    importScheduled.set(false);
                    if (pendingSync.get()) {
                        scheduleImport(null);
                    }
                }
            });
        }
    }
}
