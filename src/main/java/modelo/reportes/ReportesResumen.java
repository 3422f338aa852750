/*
 * Summarizes sales or purchases per client, supplier or employee. cabecerasDesdeTabla turns a text
 * report table into CabeceraReporte records, picking sales or purchase column names by the ventas
 * flag, and resumenPorEntidad adds those records up by id and returns sorted String[] rows whose
 * columns depend on the grouping. Cancelled records are skipped, and amounts stay BigDecimal until
 * they are written with toPlainString.
 */
package modelo.reportes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ReportesResumen {

	/**
	 * With ventas false the purchase columns id_proveedor, proveedor and empleado are read instead
	 * of the sales names; absent columns yield 0, an empty string or BigDecimal.ZERO.
	 */
	public static List<CabeceraReporte> cabecerasDesdeTabla(ReporteTabla tabla, boolean ventas) {
		Map<String, Integer> indices = new HashMap<>();
		for (int indice = 0; indice < tabla.columnas().size(); indice++)
			indices.put(tabla.columnas().get(indice), indice);
		List<CabeceraReporte> cabeceras = new ArrayList<>();
		for (List<String> fila : tabla.filas()) {
			cabeceras.add(new CabeceraReporte(
					valorEntero(fila, indices, "id"),
					valorEntero(fila, indices, ventas ? "id_cliente" : "id_proveedor"),
					valorTexto(fila, indices, ventas ? "cliente_nombre" : "proveedor"),
					valorEntero(fila, indices, "id_empleado"),
					valorTexto(fila, indices, ventas ? "empleado_nombre" : "empleado"),
					valorTexto(fila, indices, "fecha"),
					valorTexto(fila, indices, "estado"),
					"1".equals(valorTexto(fila, indices, "is_app")),
					valorDecimal(fila, indices, "total_pagar"),
					valorDecimal(fila, indices, "monto_pagado"),
					valorDecimal(fila, indices, "pendiente"),
					valorDecimal(fila, indices, "detalle_importe"),
					valorDecimal(fila, indices, "detalle_ganancia")));
		}
		// The returned list cannot be modified.
		return List.copyOf(cabeceras);
	}

	private static String valorTexto(List<String> fila, Map<String, Integer> indices, String columna) {
		Integer indice = indices.get(columna);
		return indice == null || fila.get(indice) == null ? "" : fila.get(indice);
	}

	private static int valorEntero(List<String> fila, Map<String, Integer> indices, String columna) {
		String valor = valorTexto(fila, indices, columna);
		return valor.isEmpty() ? 0 : Integer.parseInt(valor);
	}

	private static java.math.BigDecimal valorDecimal(List<String> fila, Map<String, Integer> indices, String columna) {
		String valor = valorTexto(fila, indices, columna);
		// BigDecimal parses the exact decimal text, so 10.50 keeps its scale instead of becoming a
		// binary approximation; non-numeric text throws NumberFormatException.
		return valor.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(valor);
	}

	public enum Agrupacion {
		CLIENTE,
		EMPLEADO,
		PENDIENTES
	}

	public static ArrayList<String[]> resumenPorEntidad(List<CabeceraReporte> cabeceras, boolean ventas,
			Agrupacion agrupacion) {
		record Total(String nombre, BigDecimal total, BigDecimal pagado, BigDecimal pendiente,
				BigDecimal ganancia) {
		}
		Map<Integer, Total> totales = new TreeMap<>();
		for (CabeceraReporte cabecera : cabeceras) {
			// PENDIENTES keeps only records with a positive balance, so a pendiente of 0 or below
			// is left out.
			if (cabecera.cancelada()
					|| (agrupacion == Agrupacion.PENDIENTES && cabecera.pendiente().signum() <= 0))
				continue;
			boolean porEmpleado = agrupacion == Agrupacion.EMPLEADO;
			// EMPLEADO groups by employee, while CLIENTE and PENDIENTES group by the client or
			// supplier id.
			int id = porEmpleado ? cabecera.empleadoId() : cabecera.entidadId();
			String nombre = porEmpleado ? cabecera.empleadoNombre() : cabecera.entidadNombre();
			// Each update rebuilds Total with the current record's name, so the name kept for an
			// id is the one from the last record seen.
			Total previo = totales.getOrDefault(id,
					new Total(nombre, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
			// Sales summaries outside PENDIENTES add the product detail amount, while purchases
			// and the pending view add the document total.
			BigDecimal importe = ventas && agrupacion != Agrupacion.PENDIENTES ? cabecera.importeDetalles()
					: cabecera.total();
			totales.put(id, new Total(nombre, previo.total().add(importe), previo.pagado().add(cabecera.pagado()),
					previo.pendiente().add(cabecera.pendiente()), previo.ganancia().add(cabecera.ganancia())));
		}
		List<Map.Entry<Integer, Total>> ordenados = new ArrayList<>(totales.entrySet());
		// Rows go from largest to smallest amount, pendiente for PENDIENTES and total otherwise,
		// and ties fall back to ascending id.
		ordenados.sort(Comparator.<Map.Entry<Integer, Total>, BigDecimal> comparing(
				entrada -> agrupacion == Agrupacion.PENDIENTES ? entrada.getValue().pendiente()
						: entrada.getValue().total())
				.reversed().thenComparingInt(Map.Entry::getKey));
		ArrayList<String[]> filas = new ArrayList<>();
		for (Map.Entry<Integer, Total> entrada : ordenados) {
			Total valor = entrada.getValue();
			String nombre = valor.nombre();
			// Los nombres repetidos se distinguen con su id.
			if (totales.values().stream().filter(otro -> Objects.equals(otro.nombre(), valor.nombre()))
					.count() > 1L)
				nombre = nombre + " (#" + entrada.getKey() + ")";
			// PENDIENTES rows hold name, total, pendiente and pagado; sales rows hold name, total
			// and ganancia; purchase rows hold name, total, pagado and pendiente.
			if (agrupacion == Agrupacion.PENDIENTES) {
				filas.add(new String[] { nombre, valor.total().toPlainString(), valor.pendiente().toPlainString(),
						valor.pagado().toPlainString() });
			} else if (ventas) {
				filas.add(new String[] { nombre, valor.total().toPlainString(), valor.ganancia().toPlainString() });
			} else {
				filas.add(new String[] { nombre, valor.total().toPlainString(), valor.pagado().toPlainString(),
						valor.pendiente().toPlainString() });
			}
		}
		return filas;
	}

}
