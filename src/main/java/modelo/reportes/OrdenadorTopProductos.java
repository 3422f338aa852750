package modelo.reportes;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ordena productos por cantidad con desempate estable y un tope de 100 filas. */
public final class OrdenadorTopProductos {

	/**
	 * Rows need Number values under "cantidad_total" and "product_id". At most 100 rows are
	 * returned.
	 */
	public static List<Map<String, Object>> ordenarTopProductos(List<Map<String, Object>> filas, boolean descendente, int limite) {
		var comparador = Comparator.<Map<String, Object>> comparingDouble(
				fila -> ((Number) fila.get("cantidad_total")).doubleValue());
		if (descendente)
			comparador = comparador.reversed();
		// This is added after reversed(), so ties on quantity are always ordered by ascending
		// product_id.
		comparador = comparador.thenComparingLong(
				fila -> ((Number) fila.get("product_id")).longValue());
		// Cada fila se copia para no compartir los mapas de origen.
		return filas.stream()
				.sorted(comparador)
				.limit(Math.min(limite, 100))
				.<Map<String, Object>> map(LinkedHashMap::new)
				.toList();
	}
}
