/*
 * Resolves a product from a raw row: the id at position 0 is looked up through ProductCache, and
 * only when that returns null is a fallback built from the barcode at position 1 and the
 * description at position 4.
 */
package modelo.reportes;

import app.cache.ProductCache;
import modelo.producto.Producto;

public final class ProductoDesdeFila {
    public static Producto productoDesdeFila(Object[] fila) {
        int id = Integer.parseInt(fila[0].toString());
        Producto cached = ProductCache.getOrLoad(id, false);
        if (cached != null) {
            return cached;
        }
        Producto prodFallback = new Producto();
        prodFallback.setId(id);
        prodFallback.setCodigoBarras(fila[1] == null ? "" : fila[1].toString());
        prodFallback.setDescripcion(fila[4] == null ? "PRODUCTO NO DISPONIBLE" : fila[4].toString());
        return prodFallback;
    }

    /**
     * Alias that delegates unchanged to productoDesdeFila.
     */
    public static Producto convertir(Object[] fila) { return productoDesdeFila(fila); }
}
