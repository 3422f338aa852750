package app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modelo.cliente.Employee;

/**
 * Cachea usuarios/empleados por id para reutilizar la misma instancia.
 */
public final class UserCache {

    private static final Map<Integer, Employee> byId = new ConcurrentHashMap<>();

    /**
     * Agrega o actualiza un empleado cacheado por su identificador.
     * 
     * @param employee instancia de usuario que debe conservarse.
     */
    public static void put(Employee employee) {
        // Null entries are ignored, which lets putAll skip null elements.
        if (employee == null) return;
        byId.put(employee.getId(), employee);
    }

    /**
     * Obtiene un empleado mediante su identificador y lo crea si no existe en el cache.
     * 
     * @param id clave del empleado solicitado.
     * @return la instancia en memoria asociada al id.
     */
    public static Employee getById(int id) {
        Employee employee = byId.get(id);
        if (employee != null) return employee;
        // Ids of zero or below skip loading: 0 becomes "SISTEMA", and for example -2 becomes
        // "USUARIO -2". The placeholder is cached like a loaded user.
        if (id <= 0) {
            employee = new Employee(id, id == 0 ? "SISTEMA" : "USUARIO " + id, "", "", "", "", "", true);
            byId.put(id, employee);
            return employee;
        }
        try {
            employee = new Employee(id);
            put(employee);
            return employee;
        } catch (final Exception ex) {
            employee = new Employee(id, "USUARIO " + id, "", "", "", "", "", true);
            put(employee);
            return employee;
        }
    }

    /**
     * Recupera la lista de empleados almacenados en el cache local.
     * 
     * @return colección de empleados actualmente cacheados.
     */
    public static List<Employee> listAll() {
        return new ArrayList<>(byId.values());
    }

    /**
     * Borra todos los empleados almacenados en la cache.
     */
    public static void clear() {
        byId.clear();
    }

    /**
     * Agrega al cache todos los empleados del listado recibido.
     * 
     * @param rows colección de empleados a cachear.
     */
    public static void putAll(List<Employee> rows) {
        // A null list throws here.
        rows.forEach(UserCache::put);
    }
}
