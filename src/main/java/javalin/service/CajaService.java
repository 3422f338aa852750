/*
 * Exposes cash boxes as maps keyed id, descripcion and saldo, either listing them all or fetching
 * one by id, each built through toMap.
 */
package javalin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.caja.Caja;

public final class CajaService {
    public List<Map<String, Object>> listCajas() {
        var lista = new ArrayList<Map<String, Object>>();
        for (var caja : new Caja().listarCajas()) lista.add(toMap(caja));
        return lista;
    }
    public Map<String, Object> findCaja(int id) {
        var caja = new Caja(id);
        // A box whose getId() is 0 counts as not found and yields null.
        return caja.getId() == 0 ? null : toMap(caja);
    }
    private static Map<String, Object> toMap(Caja c) {
        var m = new HashMap<String, Object>();
        m.put("id", c.getId()); m.put("descripcion", c.getDescripcion()); m.put("saldo", c.getSaldo());
        return m;
    }
}
