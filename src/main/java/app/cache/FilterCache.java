package app.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import modelo.impuesto.Impuesto;
import modelo.impuesto.IssuerConfig;

/**
 * Cache liviano de configuraciones de emisor e impuestos.
 */
public final class FilterCache {

    private static final List<IssuerConfig> firstItems = new CopyOnWriteArrayList<>();
    private static final List<Impuesto> secondItems = new CopyOnWriteArrayList<>();
    /**
     * Volatile so other threads see the flag reset by clear(). Both lists are emptied before the
     * flag is lowered.
     */
    private static volatile boolean loaded = false;

    /**
     * Restablece las listas cacheadas y marca el cache como no cargado.
     */
    public static void clear() {
        firstItems.clear();
        secondItems.clear();
        loaded = false;
    }
}
