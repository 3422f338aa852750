package app.cache;

import api.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import modelo.producto.Producto;

/**
 * Capa liviana de cache para productos. Se usa para mantener en memoria las
 * entidades cargadas recientemente.
 */
public final class ProductCache {

    private static Map<Integer, Producto> byId = new ConcurrentHashMap<Integer, Producto>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(5); // Para operaciones asincronas

    /**
     * Guarda de forma asincrona el {@link Producto} indicado dentro del cache local.
     * 
     * @param p producto que debe cachearse.
     */
    public static void addAsync(Producto p) {
        // The insert runs on one of five pool threads, so a lookup right after this call may still
        // miss. Exceptions inside the task are discarded, so for example a null product is simply
        // not cached.
        executor.submit(() -> {
            try {
                byId.put(p.getId(), p);
            } catch (Exception ex) {
            }
        });
    }
    
    /**
     * Obtiene la referencia al producto del cache interno mediante su identificador y lo carga si no está presente.
     * 
     * @param id identificador del producto solicitado.
     * @param loadFromDb indica si se debe cargar el producto cuando no se encuentre en cache.
     * @return la instancia de {@link Producto} existente o recuperada, o `null` si no se debe cargar.
     */
    public static Producto findByIdOrLoad(int id, boolean loadFromDb) { return getOrLoad(id, loadFromDb); }

    public static Producto getOrLoad(int id, boolean loadFromDb) {
        Producto cached = byId.get(id);
        if (cached != null) return cached;

        if (loadFromDb) {
            // The load runs on the caller's thread. A null result falls back to a Producto built
            // from the id, and that product is still cached.
            Producto fromDb = new Producto().buscarPorId(id);
            if (fromDb == null) fromDb = new Producto(id);
            addAsync(fromDb); // se cachea en segundo plano
            return fromDb;
        }
        // With loadFromDb false, a miss returns null and nothing is cached.
        return null;
    }

    /**
     * Borra todos los productos del cache interno.
     */
    public static void clear() {
        byId.clear();
    }
    
    /**
     * Elimina del cache la referencia al producto identificado por el identificador especificado.
     * 
     * @param id identificador del producto a remover.
     */
    public static void removeById(int id) {
        byId.remove(id);
    }

    /**
     * Agrega de forma asincrona todos los productos incluidos en la lista recibida.
     * 
     * @param rows listado de productos a cachear.
     */
    public static void addAll(ArrayList<modelo.producto.Producto> rows) {
        // Each row is submitted as its own task. A null list throws here.
        rows.forEach(row -> addAsync(row));
    }

    /**
     * Busca un producto dentro del cache mediante código de barras o clave.
     * Si no hay coincidencia, reintenta con el texto normalizado contra el código de barras.
     * 
     * @param name texto a buscar entre los códigos de barras y claves.
     * @return el {@link Producto} coincidente o `null` si no existe.
     */
    public static Producto findByName(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String s = name.trim();
        // Scans a copy so that concurrent async inserts do not affect the loop. The first pass
        // matches barcode or clave without regard to case, and the iteration order is not fixed.
        Map<Integer, Producto> snapshot = new HashMap<Integer, Producto>(byId);
        for (final Producto p : snapshot.values()) {
            if (p != null && (s.equalsIgnoreCase(p.getCodigoBarras())
                    || s.equalsIgnoreCase(p.getClave()))) return p;
        }
        // The second pass runs only when normalizing changes the text and leaves it non-empty. It
        // checks barcodes only.
        final String u = AppUtils.normalizeCode(s);
        if (!u.isEmpty() && !u.equalsIgnoreCase(s)) {
            for (final Producto p : snapshot.values()) {
                if (p != null && u.equalsIgnoreCase(p.getCodigoBarras())) return p;
            }
        }
        return null;
    }
}
