package app.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.producto.Marca;

/**
 * Cachea marcas por id y por nombre para resolver búsquedas frecuentes
 * sin crear nuevas instancias en cada interacción.
 */
public final class BrandCache {

    private static final Map<Integer, Marca> byId = new ConcurrentHashMap<>();
    private static final Map<String, Marca> byName = new ConcurrentHashMap<>();

    /**
     * Agrega o actualiza una marca en el cache local.
     * 
     * @param m instancia de la marca a cachear.
     */
    public static void put(Marca m) {
        if (m == null) return;
        byId.put(m.getId(), m);
        // Also index by name for quick resolution
        if (m.getDescripcion() != null) {
            String key = normalizeKey(m.getDescripcion());
            if (!key.isEmpty()) byName.put(key, m);
        }
    }

    /**
     * Obtiene de memoria la marca guardada con el identificador indicado y la crea si todavía no está en cache.
     * 
     * @param id clave de la marca que se busca en el cache.
     * @return la instancia en memoria correspondiente al id.
     */
    public static Marca getById(int id) {
        Marca m = byId.get(id);
        if (m != null) return m;
        // Ids of zero or below return a new, uncached "SIN MARCA" with id 1 on every call.
        if (id <= 0) return new Marca(1, "SIN MARCA");
        m = new Marca(id);
        put(m);
        return m;
    }

    /**
     * Recupera la marca que coincide con el nombre indicado; si no existe, la crea y la cachea.
     * 
     * @param name descripción de la marca solicitada.
     * @return instancia en cache o creada en ese momento.
     */
    public static Marca getByName(String name) {
        // Null or blank names resolve to id 1 through getById, which loads and caches it if it is
        // absent.
        if (name == null || name.trim().isEmpty()) return getById(1);
        String key = normalizeKey(name);
        Marca mem = byName.get(key);
        if (mem != null) return mem;
        // Si no está en cache, crear nueva marca
        Marca m = new Marca(name.trim());
        put(m);
        return m;
    }

    /**
     * Determina si el cache de marcas ya cargó al menos un registro.
     * 
     * @return true cuando hay entradas en memoria.
     */
    public static boolean hasEntries() {
        return !byId.isEmpty();
    }

    /**
     * Elimina la marca del cache local asociada al id indicado.
     * 
     * @param id clave de la marca que debe salir de la memoria.
     */
    public static void removeById(int id) {
        Marca m = byId.remove(id);
        if (m != null && m.getDescripcion() != null) {
            // Removes the name key even when another brand is currently stored under that key.
            byName.remove(normalizeKey(m.getDescripcion()));
        }
    }

    /**
     * Vacía el cache completo de marcas.
     */
    public static void clear() {
        byId.clear();
        byName.clear();
    }

    /**
     * Retorna la lista cacheada ordenada por identificador.
     * 
     * @return colección cacheada en orden ascendente.
     */
    public static List<Marca> listSorted() {
        // Returns a copy sorted by ascending id. Unlike the classification cache, it is not
        // deduplicated by name.
        List<Marca> list = new ArrayList<>(byId.values());
        list.sort(Comparator.comparingInt(Marca::getId));
        return list;
    }

    /**
     * Reemplaza el contenido del cache por completo con las marcas recibidas.
     * 
     * @param rows lista completa de marcas a cachear.
     */
    public static void putAll(List<Marca> rows) {
        // The cache is cleared before refilling, so a null list leaves it empty. Readers running
        // during the reload may see a partial set.
        clear();
        if (rows != null) {
            rows.forEach(BrandCache::put);
        }
    }

    private static String normalizeKey(String value) {
        return value == null ? "" : value.trim().toUpperCase();
    }
}
