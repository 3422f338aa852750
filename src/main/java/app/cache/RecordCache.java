package app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.cliente.Cliente;

/**
 * Cachea clientes por id para consultas rapidas reutilizando la misma instancia.
 */
public final class RecordCache {

    private static final Map<Integer, Cliente> byId = new ConcurrentHashMap<>();

    /**
     * Registra o actualiza el cliente proporcionado dentro del cache local.
     * 
     * @param cliente instancia que debe conservarse en memoria.
     */
    public static void put(Cliente cliente) {
        // A null cliente fails on getId(). A later entry with the same id replaces the earlier
        // one.
        byId.put(cliente.getId(), cliente);
    }

    /**
     * Devuelve el cliente almacenado con el identificador indicado; si no existe, lo crea y lo cachea.
     * 
     * @param id clave del cliente que se desea obtener desde el cache.
     * @return referencia al {@link Cliente} asociado.
     */
    public static Cliente getById(int id) {
        Cliente c = byId.get(id);
        if (c != null) return c;
        // Every id, including zero and negative ones, is built and cached. If construction throws,
        // the exception propagates and nothing is cached.
        c = new Cliente(id);
        put(c);
        return c;
    }

    /**
     * Devuelve todos los clientes almacenados actualmente en cache.
     * 
     * @return lista con los clientes cacheados.
     */
    public static List<Cliente> listAll() {
        // Returns a copy of the values. Changing the list leaves the cache untouched, but the
        // instances are shared.
        return new ArrayList<>(byId.values());
    }

    /**
     * Elimina el cliente asociado al identificador indicado del cache.
     * 
     * @param id identificador del cliente por retirar.
     */
    public static void removeById(int id) {
        byId.remove(id);
    }

    /**
     * Elimina todos los clientes almacenados en memoria.
     */
    public static void clear() {
        byId.clear();
    }

    /**
     * Agrega al cache todos los clientes del listado recibido.
     * 
     * @param rows lista de {@link Cliente} a cachear.
     */
    public static void putAll(List<Cliente> rows) {
        // A null list throws here. Each element goes through put.
        rows.forEach(RecordCache::put);
    }
}
