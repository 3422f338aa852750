/*
 * Immutable table of string cells addressed by column name, with a conversion to a list of arrays.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record ReporteTabla(List<String> columnas, List<List<String>> filas) {
    public ReporteTabla {
        columnas = List.copyOf(columnas);
        // Each row is copied, so later changes to the caller's lists do not reach the table; null
        // cells are kept, unlike List.copyOf which rejects them.
        filas = filas.stream().map(fila -> Collections.<String>unmodifiableList(new ArrayList<>(fila))).toList();
        for (List<String> fila : filas) if (fila.size() != columnas.size())
            throw new IllegalArgumentException("Fila con columnas inconsistentes");
    }

    public String valor(List<String> fila, String columna) {
        // With repeated column names the first one wins.
        int indice = columnas.indexOf(columna);
        if (indice < 0) throw new IllegalArgumentException("Columna de reporte ausente: " + columna);
        return fila.get(indice);
    }

    public ArrayList<String[]> legacy() {
        ArrayList<String[]> resultado = new ArrayList<>();
        for (List<String> fila : filas) resultado.add(fila.toArray(String[]::new));
        return resultado;
    }
}
