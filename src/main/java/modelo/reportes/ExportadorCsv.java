/*
 * Turns a full report table into a CSV file. proyectarColumnas picks a fixed, ordered subset of
 * columns for each report type and gives them readable titles, and escribirCsv then writes that
 * projected table to disk one line per row through escribirLinea. Only the projection step knows
 * about report types; the writer emits whatever columns and rows it receives.
 */
package modelo.reportes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Serializa solo datos devueltos por el servicio sin consultas adicionales. */
public final class ExportadorCsv {

	public static ReporteTabla proyectarColumnas(ReportesSql.ReporteTipo tipo, ReporteTabla completo) {
		String[] claves;
		String[] etiquetas;
		// claves and etiquetas are parallel arrays: the value under claves[i] lands in the column
		// titled etiquetas[i], so adding a column means adding to both at the same position.
		switch (tipo) {
			case VENTAS -> {
				claves = new String[] { "id", "fecha", "cliente_nombre", "empleado_nombre", "estado", "forma_pago",
						"total_pagar", "monto_pagado", "pendiente", "detalle_importe", "detalle_ganancia" };
				etiquetas = new String[] { "Venta", "Fecha", "Cliente", "Empleado", "Estado", "Forma de pago", "Total",
						"Pagado", "Pendiente", "Importe de productos", "Ganancia" };
			}
			case COMPRAS -> {
				claves = new String[] { "id", "fecha", "proveedor", "empleado", "estado", "forma_pago", "total_pagar",
						"monto_pagado", "pendiente", "comentario" };
				etiquetas = new String[] { "Compra", "Fecha", "Proveedor", "Empleado", "Estado", "Forma de pago", "Total",
						"Pagado", "Pendiente", "Comentario" };
			}
			case MOVIMIENTOS -> {
				claves = new String[] { "id", "fecha", "caja", "empleado", "movimiento", "descripcion", "cantidad",
						"saldo_inicial", "saldo_final", "comentario", "comprobante" };
				etiquetas = new String[] { "Movimiento", "Fecha", "Caja", "Empleado", "Tipo", "Descripción", "Cantidad",
						"Saldo inicial", "Saldo final", "Comentario", "Comprobante" };
			}
			case CORTES -> {
				claves = new String[] { "id", "fecha", "caja", "empleado", "saldo_inicial", "saldo_esperado",
						"saldo_contado", "saldo_diferencia", "saldo_retirado", "saldo_final", "comentario" };
				etiquetas = new String[] { "Corte", "Fecha", "Caja", "Empleado", "Saldo inicial", "Esperado",
						"Contado", "Diferencia", "Retirado", "Saldo final", "Comentario" };
			}
			case TRASPASOS -> {
				claves = new String[] { "id", "fecha_creado", "tipo", "origen", "destino", "piezas", "estado",
						"sincronizado", "comentario" };
				etiquetas = new String[] { "Traspaso", "Fecha", "Tipo", "Origen", "Destino", "Piezas", "Estado",
						"Sincronizado", "Comentario" };
			}
			case SESIONES -> {
				claves = new String[] { "id", "fecha", "id_empleado", "status", "id_caja", "ip_address", "comentario" };
				etiquetas = new String[] { "Sesión", "Fecha", "Empleado", "Estado", "Caja", "IP", "Comentario" };
			}
			case FACTURAS -> {
				claves = new String[] { "id", "fecha_emision", "receptor", "serie", "folio", "subtotal",
						"descuento", "total_iva", "total_ieps", "total", "estado", "uuid" };
				etiquetas = new String[] { "Factura", "Fecha de emisión", "Receptor", "Serie", "Folio", "Subtotal",
						"Descuento", "IVA", "IEPS", "Total", "Estado", "UUID" };
			}
			// Any other report type cannot be exported and fails here before any row is read.
			default -> throw new IllegalArgumentException("Exportación no disponible");
		}
		var filas = new ArrayList<List<String>>();
		// Values are fetched by key through completo.valor, so the column order of the source
		// table does not affect the output order.
		for (var fila : completo.filas()) {
			var proyectada = new ArrayList<String>();
			for (var clave : claves)
				proyectada.add(completo.valor(fila, clave));
			filas.add(proyectada);
		}
		// The result uses the readable titles as its column names, so the original keys are no
		// longer available on it.
		return new ReporteTabla(List.of(etiquetas), filas);
	}

	public static void escribirCsv(Path destino, ReporteTabla tabla) throws IOException {
		try (BufferedWriter salida = Files.newBufferedWriter(destino, StandardCharsets.UTF_8)) {
			// A byte order mark is written ahead of the header so that readers which check for one
			// treat the file as UTF-8.
			salida.write('\ufeff');
			escribirLinea(salida, tabla.columnas());
			for (var fila : tabla.filas())
				escribirLinea(salida, fila);
		}
	}

	private static void escribirLinea(Writer salida, List<String> celdas) throws IOException {
		for (int i = 0; i < celdas.size(); i++) {
			if (i > 0)
				salida.write(';');
			// Null cells are written as empty quoted fields.
			String dato = celdas.get(i) == null ? "" : celdas.get(i);
			// Cells starting with =, + or @ get a leading apostrophe so spreadsheets show them as
			// text instead of evaluating them, for example =SUM(A1) is written as '=SUM(A1).
			if (!dato.isEmpty() && "=+@".indexOf(dato.charAt(0)) >= 0)
				dato = "'" + dato;
			// Every field is quoted and fields are separated by semicolons; embedded quotes are
			// doubled, so a"b is written as "a""b".
			salida.write('"');
			salida.write(dato.replace("\"", "\"\""));
			salida.write('"');
		}
		// Each line ends with CRLF, the last one included.
		salida.write("\r\n");
	}

}
