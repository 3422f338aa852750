package javalin.service;

import java.util.ArrayList;
import java.util.List;

public final class LoteService {
    /**
     * Aplica un lote de filas al catálogo de productos y limpia la caché de
     * productos.
     *
     * @param conv Datos del lote convertidos en objetos.
     * @param historial Texto asociado al lote.
     * @return Cantidad de registros procesados.
     */
    public synchronized int procesar(List<Object[]> conv, String historial) {
        // An empty batch returns 0 and leaves the product cache untouched.
        if (conv.isEmpty()) {
            return 0;
        }
        // The cast requires conv to be an ArrayList, and any other List throws ClassCastException.
        var actualizacion = conexion.ProductCatalog.applyCatalogPrices(
            (ArrayList<Object[]>) conv,
            api.ProductCache.getProducts(),
            historial);
        // Cleared after prices are applied, so later reads load the new prices.
        app.cache.ProductCache.clear();
        return actualizacion.count;
    }
}
