package app.cache;

import java.util.HashMap;
import java.util.Map;

import modelo.caja.Caja;

/**
 * Cachea cajas por id para reutilizar la misma instancia en lugar de
 * reconstruirla en cada consulta.
 */
public final class BoxCache {

    private static final Map<Integer, Caja> boxes = new HashMap<>();

    /**
     * Registra la caja en el cache para su reutilizacion posterior.
     * @param caja la instancia de la caja que debe quedar cacheada.
     */
    private static void register(final Caja caja) {
        boxes.put(caja.getId(), caja);
    }

    /**
     * Obtiene una caja por su id. Si ya se encuentra en cache, se devuelve la
     * instancia existente; de lo contrario, se carga y se almacena. Si la carga
     * falla, se cachea una caja generica con el id indicado.
     * @param id identificador de la caja a recuperar.
     * @return instancia de {@link Caja} correspondiente al id proporcionado.
     */
    public static Caja getBox(final int id) {
        Caja caja = boxes.get(id);
        if (caja != null) {
            return caja;
        }
        // Ids of zero or below are never loaded. They get a placeholder named "SIN CAJA" for 0 or,
        // for example, "CAJA -3" for -3, and it is cached like a real box.
        if (id <= 0) {
            caja = new Caja(id, 0.0F, id == 0 ? "SIN CAJA" : "CAJA " + id);
            boxes.put(id, caja);
            return caja;
        }
        try {
            caja = new Caja(id);
            register(caja);
            return caja;
        } catch (final Exception ex) {
            caja = new Caja(id, 0.0F, "CAJA " + id);
            register(caja);
            return caja;
        }
    }

    /**
     * Limpia todas las cajas almacenadas en cache.
     */
    public static void clear() {
        boxes.clear();
    }
}
