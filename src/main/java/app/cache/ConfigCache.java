package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.zona.Zona;

/**
 * Cachea zonas por id y en una lista que conserva el orden en que se agregaron.
 */
public final class ConfigCache {

    /**
     * Plain collections that are guarded only by the class-level synchronized methods, so every
     * access must go through them.
     */
    private static final Map<Integer, Zona> byId = new HashMap<Integer, Zona>();
    private static final List<Zona> list = new ArrayList<Zona>();

    /**
     * Agrega o actualiza la zona indicada dentro del cache.
     * 
     * @param z instancia de {@link Zona} que debe quedar cacheada.
     */
    public static synchronized void put(Zona z) {
        if (z == null) return;

        byId.put(z.getId(), z);

        // Reemplaza la zona con el mismo id o la añade
        boolean replaced = false;
        // The linear scan keeps an existing id in its list position, so updates never reorder
        // zones and new ids are appended. Each put costs O(n), which makes putAll quadratic.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == z.getId()) {
                list.set(i, z);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            list.add(z); // Se inserta al final
        }
    }

    /**
     * Elimina del cache la zona con el identificador especificado.
     * 
     * @param id clave de la zona a retirar.
     */
    public static synchronized void removeById(int id) {
        byId.remove(id);
        list.removeIf(z -> z.getId() == id);
    }

    /**
     * Recupera el listado completo de zonas almacenadas en memoria.
     * 
     * @return una lista con las zonas disponibles.
     */
    public static synchronized List<Zona> listAll() {
        return new ArrayList<Zona>(list);
    }

    /**
     * Determina si el cache contiene al menos una zona cargada.
     */
    public static synchronized boolean hasEntries() {
        // Reads the list, which put and removeById keep in step with byId.
        return !list.isEmpty();
    }

    /**
     * Vacía por completo el cache de zonas.
     */
    public static synchronized void clear() {
        byId.clear();
        list.clear();
    }

    /**
     * Inserta en cache la lista completa de zonas recibida,
     * reemplazando lo almacenado previamente.
     * 
     * @param rows listado completo de zonas a cachear.
     */
    public static synchronized void putAll(final List<Zona> rows) {
        // The whole reload holds the class lock, so readers never see it half-done. A null list
        // leaves the cache empty.
        clear();
        if (rows != null) {
            rows.forEach(ConfigCache::put);
        }
    }
}
