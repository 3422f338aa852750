/*
 * Keeps a persistent queue, ecommerce_sync_queue, of changes to push to the online store: stock,
 * product publish or update, product deletion and order status. Each enqueue deletes earlier
 * matching rows before inserting, then starts the worker thread. procesarCola reads up to 100 rows
 * in id order and runs each through ejecutarOperacion against StoreGatewayFactory.current(). A
 * confirmed row is deleted, a failure is counted, and a row is dropped after five failures.
 * asegurarEsquema creates the table lazily, and nothing is queued or processed while
 * CatalogoClient.isCajaAdicionalActiva() is true.
 */
package modelo.ventaonline;

import api.AppUtils;
import api.http.StoreGateway;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Cola para refrescar la tienda online sin bloquear el POS.
 *
 * La tabla conserva solo el último cambio deseado por producto/operación y el
 * trabajador aplica ese mismo estado contra la plataforma configurada.
 */
public final class SincronizadorEcommerce {
    public enum OperacionSincronizacion {
        STOCK_SET,
        PRODUCT_UPSERT,
        PRODUCT_DELETE,
        ORDER_STATUS
    }

    private static final Logger LOGGER = Logger.getLogger(SincronizadorEcommerce.class.getName());
    /**
     * Set only after CREATE TABLE succeeds, so later calls skip the DDL; volatile so other threads
     * see it without taking the lock.
     */
    private static volatile boolean esquemaListo;

    /**
     * True while procesarCola runs a batch; both iniciarHiloSincronizacion and procesarCola return
     * early while it is set.
     */
    private static volatile boolean procesando;
    /**
     * Per-thread switch read by encolarStock; ejecutarSinStock turns it on for the duration of a
     * task.
     */
    private static final ThreadLocal<Boolean> SUPRIMIR_STOCK = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private SincronizadorEcommerce() {
    }

    /**
     * Queues a stock refresh only for online products that already have a remote id, and never
     * while this thread is inside ejecutarSinStock.
     */
    public static void encolarStock(Producto producto) {
        if (Boolean.TRUE.equals(SUPRIMIR_STOCK.get()) || producto == null || !producto.isOnline() || producto.getIdOnlineExterno().isEmpty()) return;
        encolarOperacion(producto, OperacionSincronizacion.STOCK_SET, producto.getIdOnlineExterno(), "");
    }

    /**
     * Restores the previous value in finally, so a nested call keeps the outer setting and an
     * exception still clears the switch.
     */
    public static void ejecutarSinStock(Runnable runnable) {
        boolean anterior = SUPRIMIR_STOCK.get();
        SUPRIMIR_STOCK.set(Boolean.TRUE);
        try {
            runnable.run();
        } finally {
            SUPRIMIR_STOCK.set(anterior);
        }
    }

    /**
     * Unlike stock, an upsert is queued even with an empty remote id; ejecutarOperacion then
     * publishes the product instead of updating it.
     */
    public static void encolarUpsert(Producto producto) {
        if (producto == null || !producto.isOnline()) return;
        encolarOperacion(producto, OperacionSincronizacion.PRODUCT_UPSERT, producto.getIdOnlineExterno(), "");
    }

    /**
     * Needs only a remote id, not the online flag. The row stores that remote id, and
     * PRODUCT_DELETE later uses the stored value, not the product.
     */
    public static void encolarBorrado(Producto producto) {
        if (CatalogoClient.isCajaAdicionalActiva() || producto == null || producto.getIdOnlineExterno().isEmpty()) return;
        asegurarEsquema();
        DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
        // El borrado reemplaza cualquier alta/actualización pendiente del mismo producto.
        conn.executePrepared("DELETE FROM ecommerce_sync_queue WHERE id_producto = ? AND operacion <> ?",
                producto.getId(), OperacionSincronizacion.PRODUCT_DELETE.name());
        encolarOperacion(producto, OperacionSincronizacion.PRODUCT_DELETE, producto.getIdOnlineExterno(), "");
    }

    /**
     * Status rows use id_producto 0 and carry the status name in payload. The dedupe matches
     * operation, remote id and that same status, so two different statuses for one order both stay
     * queued. estado must be non-null because estado.name() is called.
     */
    public static void encolarEstadoPedido(VentaOnline venta, RemoteOrderStatus estado) {
        if (CatalogoClient.isCajaAdicionalActiva() || venta == null || venta.getIdOnlineExterno().isEmpty()) return;
        asegurarEsquema();
        DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
        // Un cambio repetido de estado para el mismo pedido no conserva varias filas.
        conn.executePrepared("DELETE FROM ecommerce_sync_queue WHERE operacion = ? AND id_remoto = ? AND payload = ?",
                OperacionSincronizacion.ORDER_STATUS.name(), venta.getIdOnlineExterno(), estado.name());
        conn.executePrepared("INSERT INTO ecommerce_sync_queue " +
                "(id_producto, plataforma, operacion, id_remoto, payload, intentos, creado, actualizado) VALUES " +
                "(0, ?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                venta.getPlataforma(), OperacionSincronizacion.ORDER_STATUS.name(), venta.getIdOnlineExterno(), estado.name());
        iniciarHiloSincronizacion();
    }

    /**
     * Delete then insert gives the change a fresh id and an attempt count of 0, so the latest wish
     * moves to the end of the id-ordered queue.
     */
    private static void encolarOperacion(Producto producto, OperacionSincronizacion operacion, String idRemoto, String payload) {
        if (CatalogoClient.isCajaAdicionalActiva()) return;
        asegurarEsquema();
        DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
        conn.executePrepared("DELETE FROM ecommerce_sync_queue WHERE id_producto = ? AND operacion = ?",
                producto.getId(), operacion.name());
        conn.executePrepared("INSERT INTO ecommerce_sync_queue " +
                "(id_producto, plataforma, operacion, id_remoto, payload, intentos, creado, actualizado) VALUES " +
                "(?, ?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                producto.getId(), producto.getPlataforma(), operacion.name(), idRemoto, payload);
        iniciarHiloSincronizacion();
    }

    /**
     * Arranca el worker en un hilo daemon si no hay otro procesando la cola.
     */
    public static void iniciarHiloSincronizacion() {
        if (procesando || CatalogoClient.isCajaAdicionalActiva()) return;
        // Runs procesarCola once on a daemon thread, which does not keep the JVM alive; rows
        // beyond the first 100 wait for a later start.
        Thread hilo = new Thread(SincronizadorEcommerce::procesarCola, "tienda-ecommerce-sync");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** Procesa un lote de hasta 100 operaciones pendientes. */
    public static synchronized void procesarCola() {
        // Being static synchronized, it shares the class lock with the block in asegurarEsquema.
        if (procesando || CatalogoClient.isCajaAdicionalActiva()) return;
        procesando = true;
        try {
            asegurarEsquema();
            DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
            // This column order fixes the indexes used below and in ejecutarOperacion: 0 id, 1
            // id_producto, 2 plataforma, 3 operacion, 4 id_remoto, 5 payload, 6 intentos.
            ArrayList<String[]> pendientes = conn.queryRows("SELECT id,id_producto,plataforma,operacion,id_remoto,payload,intentos FROM ecommerce_sync_queue ORDER BY id LIMIT 100");
            for (String[] p : pendientes) {
                long id = Long.parseLong(p[0]);
                int intentos = Integer.parseInt(p[6]);
                // intentos rises only in registrarError, so a row is dropped on the pass after its
                // fifth failure: five failures take it from 0 to 5, and the next read removes it.
                if (intentos >= 5) {
                    // Una operación dañada no debe bloquear las demás; la registra y avanza.
                    LOGGER.log(Level.WARNING, "Se superó el máximo de intentos (5) para la sincronización #{0} ({1} {2}). Eliminando de la cola.", new Object[]{id, p[3], p[4]});
                    conn.executePrepared("DELETE FROM ecommerce_sync_queue WHERE id = ?", id);
                    continue;
                }
                try {
                    // true deletes the row; false or an exception increments intentos and keeps
                    // the row for a later batch.
                    if (ejecutarOperacion(p)) {
                        conn.executePrepared("DELETE FROM ecommerce_sync_queue WHERE id = ?", id);
                    } else {
                        registrarError(conn, id, "La plataforma no confirmó la operación");
                    }
                } catch (RuntimeException ex) {
                    registrarError(conn, id, ex.getMessage());
                    LOGGER.log(Level.WARNING, "Sincronización pendiente #" + id, ex);
                }
            }
        } finally {
            procesando = false;
        }
    }

    /**
     * Null id_remoto and payload are read as empty strings. Returns whether the platform confirmed
     * the operation, which decides whether procesarCola deletes the row.
     */
    private static boolean ejecutarOperacion(String[] p) {
        int idProducto = Integer.parseInt(p[1]);
        OperacionSincronizacion operacion = OperacionSincronizacion.valueOf(p[3]);
        String idRemoto = p[4] == null ? "" : p[4];
        String payload = p[5] == null ? "" : p[5];
        StoreGateway store = StoreGatewayFactory.current();
        switch (operacion) {
            case STOCK_SET:
                // Stock y precios se leen en este momento.
                VentaOnlinePublisher publicador = new VentaOnlinePublisher();
                Producto prod = new Producto(idProducto);
                // Nothing is sent in this case, and the row's outcome is whatever store.isLastRequestOk()
                // returns.
                if (AppUtils.bloqueado || !prod.isOnline() || prod.getIdOnlineExterno().isEmpty()) {
                    return store.isLastRequestOk();
                }
                StoreGateway storeLocal = StoreGatewayFactory.current();
                String idRemotoProducto = prod.getIdOnlineExterno();
                // On ISYPOS_STORE a stock change sends the full product entry through
                // updateProduct; on success it records variant names and, if present, the product
                // URL.
                if (storeLocal.platform() == StorePlatform.ISYPOS_STORE) {
                    RemoteProduct remoto = VentaOnlineEntryBuilder.buildEntry(prod);
                    VentaOnlinePublisher.applyRemoteIds(prod, remoto);
                    storeLocal.updateProduct(idRemotoProducto, remoto);
                    if (storeLocal.isLastRequestOk()) {
                        VentaOnlinePublisher.collectVariantNames(prod, remoto);
                        if (!remoto.getUrl().isEmpty()) prod.guardarUrlOnline(remoto.getUrl());
                    }
                } else if (prod.getListaPrecioVenta().size() == 1) {
                    ProductoPresentacion unidad = prod.getListaPrecioVenta().get(0);
                    int existenciaUnidad = (int) (prod.getExistencia() / Math.max(1f, unidad.getCantidad()));
                    storeLocal.updateStock(idRemotoProducto, unidad.getPrecioVenta(), Math.max(existenciaUnidad, 0));
                } else {
                    // Fills missing remote variant ids from ProductoPresentacion.getIdOnlineMap,
                    // loaded at most once per call, before sending per-variant stock.
                    Map<Integer, String> idsRemotos = null;
                    for (ProductoPresentacion presentacion : prod.getListaPrecioVenta()) {
                        if (presentacion.getIdOnline() == null || presentacion.getIdOnline().isEmpty()) {
                            if (idsRemotos == null) idsRemotos = ProductoPresentacion.getIdOnlineMap(prod.getId());
                            String remoto = idsRemotos.get(presentacion.getId());
                            if (remoto != null) presentacion.setIdOnline(remoto);
                        }
                    }
                    boolean tieneVariantes = false;
                    for (ProductoPresentacion presentacion : prod.getListaPrecioVenta()) {
                        if (presentacion.getIdOnline() == null || presentacion.getIdOnline().isEmpty()) continue;
                        tieneVariantes = true;
                        int existencia = (int) (prod.getExistencia() / Math.max(1f, presentacion.getCantidad()));
                        storeLocal.updateVariantStock(idRemotoProducto, presentacion.getIdOnline(), presentacion.getPrecioVenta(), Math.max(existencia, 0));
                    }
                    // When no presentation has a remote id, updates the product itself with the
                    // principal presentation's price and stock.
                    if (!tieneVariantes) {
                        ProductoPresentacion principal = prod.getPrecioVentaPrincipal();
                        int existencia = (int) (prod.getExistencia() / Math.max(1f, principal.getCantidad()));
                        storeLocal.updateStock(idRemotoProducto, principal.getPrecioVenta(), Math.max(existencia, 0));
                    }
                }
                return store.isLastRequestOk();
            case PRODUCT_UPSERT:
                Producto producto = new Producto(idProducto);
                // With no remote id the row's outcome is the result of
                // VentaOnlinePublisher.publish.
                if (producto.getIdOnlineExterno().isEmpty()) {
                    return VentaOnlinePublisher.publish(producto);
                }
                RemoteProduct remoto = VentaOnlineEntryBuilder.buildEntry(producto);
                VentaOnlinePublisher.applyRemoteIds(producto, remoto);
                store.updateProduct(producto.getIdOnlineExterno(), remoto);
                boolean ok = store.isLastRequestOk();
                if (ok) {
                    VentaOnlinePublisher.collectVariantNames(producto, remoto);
                    if (!remoto.getUrl().isEmpty()) producto.guardarUrlOnline(remoto.getUrl());
                }
                return ok;
            case PRODUCT_DELETE:
                // Uses the remote id stored in the row. The local product is unlinked only after
                // the platform confirms. An error while unlinking is ignored, so it cannot turn a
                // confirmed delete into a retry.
                boolean confirmado = store.deleteProduct(idRemoto);
                if (confirmado) {
                    try { new Producto(idProducto).quitarOnline(); } catch (RuntimeException ignored) {}
                }
                return confirmado;
            case ORDER_STATUS:
                // payload holds the RemoteOrderStatus name written by encolarEstadoPedido.
                return store.updateOrderState(idRemoto, RemoteOrderStatus.valueOf(payload));
            default:
                return false;
        }
    }

    /**
     * Increments the attempt count read in procesarCola and stores the message; a null message is
     * saved as a fixed placeholder.
     */
    private static void registrarError(DatabaseConnectionManager conn, long id, String error) {
        conn.executePrepared("UPDATE ecommerce_sync_queue SET intentos = intentos + 1, ultimo_error = ?, actualizado = CURRENT_TIMESTAMP WHERE id = ?",
                error == null ? "Error desconocido" : error, id);
    }

    /**
     * Double-checked creation: the volatile flag skips locking once set, and the second check
     * inside the lock keeps two threads from both running the DDL. The statement differs for
     * MariaDB and for the other engine in key and default syntax. On failure the flag stays false,
     * so the next call tries again.
     */
    private static void asegurarEsquema() {
        if (esquemaListo) return;
        synchronized (SincronizadorEcommerce.class) {
            if (esquemaListo) return;
            DatabaseConnectionManager conn = DatabaseConnectionManager.getInstance();
            boolean mariadb = conn.isMariaDb();
            String sql = mariadb
                    ? "CREATE TABLE IF NOT EXISTS ecommerce_sync_queue (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, id_producto INT NOT NULL DEFAULT 0, plataforma VARCHAR(30) NOT NULL DEFAULT '', operacion VARCHAR(30) NOT NULL, id_remoto VARCHAR(128) NOT NULL DEFAULT '', payload TEXT NOT NULL, intentos INT NOT NULL DEFAULT 0, ultimo_error TEXT NOT NULL, creado TIMESTAMP DEFAULT CURRENT_TIMESTAMP, actualizado TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                    : "CREATE TABLE IF NOT EXISTS ecommerce_sync_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, id_producto INTEGER NOT NULL DEFAULT 0, plataforma VARCHAR(30) NOT NULL DEFAULT '', operacion VARCHAR(30) NOT NULL, id_remoto VARCHAR(128) NOT NULL DEFAULT '', payload TEXT NOT NULL DEFAULT '', intentos INTEGER NOT NULL DEFAULT 0, ultimo_error TEXT NOT NULL DEFAULT '', creado TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, actualizado TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)";
            try (Connection connection = conn.getConnection();
                 Statement statement = connection.createStatement()) {
                statement.executeUpdate(sql);
                esquemaListo = true;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "No se pudo asegurar el esquema de ecommerce_sync_queue", e);
            }
        }
    }
}
