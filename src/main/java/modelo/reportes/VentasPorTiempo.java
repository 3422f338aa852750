/*
 * Adds up the totals of non-cancelled records by hour, weekday, month and year in a single pass,
 * and returns one list of label and amount rows for each of the four groups in that fixed order.
 */
package modelo.reportes;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Agrega resultados ya filtrados sin reconsultar la base de datos. */
public final class VentasPorTiempo {

	public static Map<String, ArrayList<String[]>> ventasPorTiempo(List<CabeceraReporte> cabeceras) {
		Map<String, TreeMap<String, BigDecimal>> agrupados = new LinkedHashMap<>();
		// Each group's TreeMap sorts labels as text, so weekdays and months come out
		// alphabetically rather than in calendar order.
		for (String clave : List.of("HORA", "DÍA DE LA SEMANA", "MESES", "AÑO"))
			agrupados.put(clave, new TreeMap<>());
		Locale espanol = Locale.forLanguageTag("es-MX");
		for (CabeceraReporte cabecera : cabeceras) {
			if (cabecera.cancelada())
				continue;
			// The date text must be an ISO local date-time such as yyyy-MM-dd HH:mm:ss, with a
			// space or T between the parts; anything else throws DateTimeParseException.
			LocalDateTime fecha = LocalDateTime.parse(cabecera.fecha().replace(' ', 'T'));
			// Hour labels keep the 24-hour number, so 14:30 is filed under 14 PM and 09:10 under
			// 09 AM.
			Map.of("HORA",
					String.format(Locale.ROOT, "%02d %s", fecha.getHour(), fecha.getHour() < 12 ? "AM" : "PM"),
					"DÍA DE LA SEMANA", fecha.getDayOfWeek().getDisplayName(TextStyle.FULL, espanol).toUpperCase(espanol),
					"MESES", fecha.getMonth().getDisplayName(TextStyle.FULL, espanol).toUpperCase(espanol),
					"AÑO", String.valueOf(fecha.getYear()))
					.forEach((grupo, etiqueta) -> agrupados.get(grupo).merge(etiqueta, cabecera.total(),
							BigDecimal::add));
		}
		LinkedHashMap<String, ArrayList<String[]>> resultado = new LinkedHashMap<>();
		agrupados.forEach((grupo, valores) -> {
			ArrayList<String[]> filas = new ArrayList<>();
			valores.forEach((etiqueta, total) -> filas.add(new String[] { etiqueta, total.toPlainString() }));
			resultado.put(grupo, filas);
		});
		// Only the outer map is unmodifiable; the lists inside are plain ArrayLists.
		return Collections.unmodifiableMap(resultado);
	}

}
