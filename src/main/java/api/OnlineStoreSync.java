/*
 * Runs a periodic background cycle that syncs the local catalog with an online store and imports
 * remote orders into the cash register. The constructor stores the cashbox, employee and product
 * list, registers itself as the static instance and immediately calls sync. sync checks the store
 * flag, starts the event stream for one platform and schedules a daemon timer. Each tick starts
 * the e-commerce sync thread and then calls syncOrders. stop cancels both the timer and the event
 * stream, and calling sync afterwards starts them again.
 */
package api;

import api.http.StoreConfig;
import api.http.StoreEventStream;
import api.http.StorePlatform;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javalin.client.CatalogoClient;

import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.producto.Producto;
import modelo.ventaonline.SincronizadorEcommerce;
import modelo.ventaonline.VentaOnlineImporter;

public class OnlineStoreSync {
    private static final Logger log = Logger.getLogger(OnlineStoreSync.class.getName());
    /**
     * Holds the most recently constructed object. Each constructor call replaces it, and it is
     * null until the first construction.
     */
    private static OnlineStoreSync instance;
    private final Caja cashbox;
    private final Employee employee;
    private final ArrayList<Producto> productos;
    private final int intervalMs;
    private Timer timer;

    public OnlineStoreSync(Caja cashbox, Employee employee, int updateFreq, ArrayList<Producto> productos) {
        this.cashbox = cashbox;
        this.employee = employee;
        // Clamps the interval to at least 10 seconds. For example, an updateFreq of 3 gives 10000
        // ms and an updateFreq of 30 gives 30000 ms.
        int freq = Math.max(10, updateFreq);
        this.intervalMs = freq * 1000;
        this.productos = productos;
        instance = this;
        sync();
    }

    public static OnlineStoreSync getInstance() {
        return instance;
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        StoreEventStream.stop();
    }

    public final void sync() {
        // When an additional cashbox is active, this returns before any timer or stream starts.
        if (CatalogoClient.isCajaAdicionalActiva()) return;
        StoreConfig store = StoreConfig.create();
        if (!store.isFirstFlagSet()) {
            log.info("[Update] Tienda online deshabilitada.");
            return;
        }
        if (store.platform() == StorePlatform.ISYPOS_STORE) {
            StoreEventStream.configureAndStart(cashbox, employee, productos);
        }
        scheduleTimer();
    }

    private void scheduleTimer() {
        // Cancels the previous timer first, so repeated sync calls never leave two timers firing.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("OnlineStoreUpdateTimer", true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public final void run() {
                try {
                    SincronizadorEcommerce.iniciarHiloSincronizacion();
                    syncOrders(cashbox);
                } catch (Exception e) {
                    log.log(Level.WARNING, "[Update] Error en ciclo de timer", e);
                }
            }
        };
        // First tick comes after 3 seconds, then one every intervalMs. run catches every exception
        // because an uncaught one would end the Timer thread and silently stop all later ticks.
        timer.schedule(timerTask, 3000L, (long) intervalMs);
    }

    public final void syncOrders(Caja caja) {
        try {
            StoreConfig store = StoreConfig.create();
            if (!store.isFirstFlagSet() || !store.isConfigured()) return;
            // The event-stream platform imports orders in PENDIENTE status, and every other
            // platform imports PROCESANDO orders. A null caja falls back to the cashbox given at
            // construction.
            RemoteOrderStatus status = store.platform() == StorePlatform.ISYPOS_STORE ? RemoteOrderStatus.PENDIENTE : RemoteOrderStatus.PROCESANDO;
            new VentaOnlineImporter().importOrders(caja != null ? caja : this.cashbox, this.employee, status, this.productos);
        } catch (Exception e) {
            log.log(Level.SEVERE, "[Update] Error al consultar pedidos online", e);
        }
    }
}
