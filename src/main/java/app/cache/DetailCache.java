package app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.cliente.Proveedor;

/**
 * Cachea proveedores por id para reutilizar la misma instancia.
 */
public final class DetailCache {

    private static final Map<Integer, Proveedor> byId = new ConcurrentHashMap<>();

    /**
     * Incorpora el proveedor al cache, o lo actualiza si ya existía.
     * 
     * @param p proveedor a cachear.
     */
    public static void put(Proveedor p) {
        // A null proveedor fails on getId(). The same id replaces the existing entry.
        byId.put(p.getId(), p);
    }

    /**
     * Busca el proveedor mediante su identificador.
     * 
     * @param id clave del proveedor requerido.
     * @return la instancia localizada o creada en ese momento.
     */
    public static Proveedor getById(int id) {
        Proveedor p = byId.get(id);
        if (p != null) return p;
        // Every id is built and cached. If construction throws, the exception propagates and
        // nothing is cached.
        p = new Proveedor(id);
        put(p);
        return p;
    }

    /**
     * Devuelve la lista actual de proveedores cacheados en memoria.
     * 
     * @return lista con todos los proveedores cacheados actualmente.
     */
    public static List<Proveedor> listAll() {
        // Returns a copy of the values, with the instances shared.
        return new ArrayList<>(byId.values());
    }

    /**
     * Limpia todos los proveedores cacheados.
     */
    public static void clear() {
        byId.clear();
    }

    /**
     * Agrega al cache todos los proveedores del listado recibido.
     * 
     * @param rows colección de proveedores a cachear.
     */
    public static void putAll(List<Proveedor> rows) {
        // A null list throws here.
        rows.forEach(DetailCache::put);
    }
}
