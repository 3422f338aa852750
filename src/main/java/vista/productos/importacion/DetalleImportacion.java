package vista.productos.importacion;

/**
 * Fila de detalle de una cabecera.
 */
final class DetalleImportacion {

	/**
	 * A plain holder; numeric fields default to zero and strings to null.
	 */
	int linea;
	String codigo;
	String descripcion;
	int cantidad;
	float precio;
	float costo;

}
