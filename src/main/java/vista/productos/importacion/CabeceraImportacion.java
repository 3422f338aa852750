package vista.productos.importacion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Cabecera con su lista de filas de detalle.
 */
final class CabeceraImportacion {

	int numero;
	String nombre;
	Timestamp fecha;
	/**
	 * Starts as an empty list, so a new instance never holds null here.
	 */
	List<DetalleImportacion> detalles = new ArrayList<>();

}
