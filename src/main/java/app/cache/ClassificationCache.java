package app.cache;

import api.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.producto.Classification;

/**
 * Cache thread-safe de clasificaciones de producto.
 * Guarda en memoria:
 *  - Mapa por ID.
 *  - Mapa por descripción normalizada (upper, trim).
 */
public final class ClassificationCache {

    private static final Map<Integer, Classification> byId = new ConcurrentHashMap<>();
    private static final Map<String, Classification> byName = new ConcurrentHashMap<>();

    /**
     * Agrega una clasificacion al cache de clasificaciones.
     * @param c la {@link Classification} a almacenar; si es nula, se ignora.
     */
    public static void add(Classification c) {
        if (c == null) return;
        byId.put(c.getId(), c);
        // A description that normalizes to empty is indexed by id only, so getByName can never
        // find it.
        String key = normalizeKey(c.getDescripcion());
        if (!key.isEmpty()) byName.put(key, c);
    }

    /**
     * Recupera una clasificacion por su id desde el cache; si no existe, la crea y la cachea.
     * @param id el identificador de la clasificacion solicitado.
     * @return la instancia de {@link Classification} correspondiente.
     */
    public static Classification getById(int id) {
        Classification mem = byId.get(id);
        if (mem != null) return mem;
        // Ids of zero or below return a new, uncached entry with id 1 on every call, so each
        // caller gets a distinct instance.
        if (id <= 0) return new Classification(1, "SIN CLASIFICACION");
        Classification c = new Classification(id);
        add(c);
        return c;
    }

    /**
     * Recupera desde el cache local la instancia de {@link Classification} identificada por el nombre.
     * @param name nombre visible de la clasificacion cacheada.
     * @return la instancia de {@link Classification} correspondiente.
     */
    public static Classification getByName(String name) {
        // Null or blank names resolve to id 1 through getById, which loads and caches that entry
        // if it is absent.
        if (name == null || name.trim().isEmpty()) return getById(1);
        String key = normalizeKey(name);
        Classification mem = byName.get(key);
        if (mem != null) return mem;
        // Si no está en cache, crear nueva clasificación
        Classification c = new Classification(name.trim());
        add(c);
        return c;
    }

    /**
     * Determina si el cache de clasificaciones dispone de elementos.
     * @return `true` si existen entradas en cache; `false` en caso contrario.
     */
    public static boolean hasEntries() {
        return !byId.isEmpty();
    }

    /**
     * Quita una clasificacion especifica del cache por id.
     * @param id el identificador de la clasificacion a retirar.
     */
    public static void removeById(int id) {
        Classification c = byId.remove(id);
        // The name entry is dropped by key. If another classification holds the same key, that
        // name entry goes too, while its id entry stays.
        if (c != null && c.getDescripcion() != null) {
            String key = normalizeKey(c.getDescripcion());
            if (!key.isEmpty()) byName.remove(key);
        }
    }

    /**
     * Vacía el cache de clasificaciones.
     */
    public static void clear() {
        byId.clear();
        byName.clear();
    }

    /**
     * Devuelve una lista ordenada y filtrada de todas las clasificaciones cacheadas,
     * eliminando duplicados por descripcion normalizada.
     * @return lista con las clasificaciones ordenadas desde el cache.
     */
    public static List<Classification> listSorted() {
        // Only the first classification seen per normalized key is kept. Which duplicate survives
        // depends on the id map's iteration order, and the result is then sorted by ascending id.
        Map<String, Classification> unique = new LinkedHashMap<>();
        for (Classification c : byId.values()) {
            String key = normalizeKey(c.getDescripcion());
            if (!key.isEmpty() && !unique.containsKey(key)) {
                unique.put(key, c);
            }
        }
        List<Classification> result = new ArrayList<>(unique.values());
        result.sort(Comparator.comparingInt(Classification::getId));
        return result;
    }

    /**
     * Carga un lote de clasificaciones en el cache.
     * @param rows lista de clasificaciones a agregar.
     */
    public static void addAll(List<Classification> rows) {
        if (rows == null) return;
        rows.forEach(ClassificationCache::add);
    }

    private static String normalizeKey(String value) {
        // Null yields an empty key, which the callers treat as "do not index by name".
        if (value == null) return "";
        return AppUtils.normalizeText(value.trim().toUpperCase());
    }
}
