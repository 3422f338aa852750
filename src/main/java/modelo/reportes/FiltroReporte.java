package modelo.reportes;

import java.util.Objects;

public record FiltroReporte(RangoReporte rango, int entidadId, String estado, OrigenFiltro origen, int cajaId) {
    public enum OrigenFiltro { TODOS, ESCRITORIO, APP }

    public FiltroReporte {
        Objects.requireNonNull(rango);
        Objects.requireNonNull(origen);
        if (entidadId < 0 || cajaId < 0) throw new IllegalArgumentException("Identificador negativo");
        String e = estado == null || estado.isBlank() ? "TODOS" : estado.trim();
        estado = e;
    }

    public static FiltroReporte todos(RangoReporte rango) {
        return new FiltroReporte(rango, 0, "TODOS", OrigenFiltro.TODOS, 0);
    }
}
