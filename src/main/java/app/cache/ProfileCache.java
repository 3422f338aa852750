package app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.cliente.Doctor;

/**
 * Cache thread-safe de doctores indexado por id.
 */
public final class ProfileCache {

    private static final Map<Integer, Doctor> byId = new ConcurrentHashMap<>();

    /**
     * Inserta un médico en el cache utilizando su identificador como clave.
     * 
     * @param d doctor que se debe cachear.
     */
    public static void put(Doctor d) {
        // A null doctor fails on getId(). A later entry with the same id replaces the earlier one.
        byId.put(d.getId(), d);
    }

    /**
     * Obtiene el doctor memorizado por id o, si no existe, el doctor cacheado con id 1.
     * 
     * @param id clave del doctor por consultar.
     * @return instancia existente o doctor por defecto.
     */
    public static Doctor getById(int id) {
        // A miss never loads anything. It falls back to the doctor cached under id 1 and returns
        // null when that one is absent too, so callers must handle null.
        Doctor mem = byId.get(id);
        if (mem != null) return mem;
        // Fallback to default doctor (ID 1) if exists
        return byId.get(1);
    }

    /**
     * Devuelve todos los doctores cacheados actualmente en memoria.
     * 
     * @return lista con los doctores cacheados.
     */
    public static List<Doctor> listAll() {
        return new ArrayList<>(byId.values());
    }

    /**
     * Indica si existe al menos un doctor cargado en el cache local.
     * 
     * @return true cuando hay entradas en cache.
     */
    public static boolean hasEntries() {
        return !byId.isEmpty();
    }

    /**
     * Elimina un doctor del cache especificado por su identificador.
     * 
     * @param id clave del médico que se retirará de la memoria.
     */
    public static void removeById(int id) {
        byId.remove(id);
    }

    /**
     * Limpia todo el catálogo de doctores almacenado en memoria.
     */
    public static void clear() {
        byId.clear();
    }

    /**
     * Inserta en cache el listado de doctores proporcionado.
     * 
     * @param rows lista de doctores a cachear.
     */
    public static void putAll(List<Doctor> rows) {
        // A null list is ignored, but a null element fails in put.
        if (rows != null) {
            rows.forEach(ProfileCache::put);
        }
    }
}
