package javalin.response;

import java.util.List;
import java.util.Map;

/**
 * Stores the given list reference as is, and the getter returns that same list, so later changes
 * by the caller show through.
 */
public class ProductoPageResponse {

    private final List<Map<String, Object>> productos;
    private final int totalPages;

    /**
     * Construye una respuesta paginada de productos.
     *
     * @param productos Items de la página actual.
     * @param totalPages Total de páginas disponibles.
     */
    public ProductoPageResponse(List<Map<String, Object>> productos, int totalPages) {
        this.productos = productos;
        this.totalPages = totalPages;
    }

    /**
     * Obtiene los productos de la página solicitada.
     *
     * @return Registros en formato mapa.
     */
    public List<Map<String, Object>> getProductos() { return productos; }

    /**
     * Obtiene el número total de páginas.
     *
     * @return Total de páginas.
     */
    public int getTotalPages() { return totalPages; }
}
