/*
 * Ensures a fixed list of lookup indices exists on reporting tables. For each entry it reads the
 * table's index metadata, rebuilds each existing index's column sequence, and creates the index
 * only if no existing index begins with the wanted columns. Every entry is handled in its own try
 * block, so a failing table or statement skips only that index. Once an index is covered, later
 * runs create nothing for it.
 */
package modelo.reportes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creación idempotente de índices auxiliares para reportes en bases existentes.
 */
public final class ReportesIndices {

    /**
     * Column names are written in lowercase to match the lowercased metadata names they are
     * compared with.
     */
    private record Indice(String nombre, String tabla, List<String> columnas) {
    }

    private static final List<Indice> INDICES = List.of(
            new Indice("idx_reporte_venta_cliente_fecha", "venta", List.of("id_cliente", "fecha")),
            new Indice("idx_reporte_venta_fecha", "venta", List.of("fecha")),
            new Indice("idx_reporte_detalle_venta_venta", "detalle_venta", List.of("id_venta")),
            new Indice("idx_reporte_detalle_venta_prod", "detalle_venta", List.of("id_producto")),
            new Indice("idx_reporte_compra_proveedor_fecha", "compra", List.of("id_proveedor", "fecha")),
            new Indice("idx_reporte_compra_fecha", "compra", List.of("fecha")),
            new Indice("idx_reporte_detalle_compra", "detalle_compra", List.of("id_compra")),
            new Indice("idx_reporte_detalle_compra_prod", "detalle_compra", List.of("id_producto")),
            new Indice("idx_reporte_caja_mov_fecha", "caja_movimiento", List.of("fecha")),
            new Indice("idx_reporte_caja_corte_fecha", "caja_corte", List.of("fecha")),
            new Indice("idx_reporte_devolucion_fecha", "devolucion", List.of("fecha")),
            new Indice("idx_reporte_devolucion_venta", "devolucion", List.of("id_venta")),
            new Indice("idx_reporte_venta_pagos_fecha", "venta_pagos", List.of("fecha")),
            new Indice("idx_reporte_compra_pagos_fecha", "compra_pagos", List.of("fecha")),
            new Indice("idx_reporte_compra_pagos_compra", "compra_pagos", List.of("id_compra")),
            new Indice("idx_reporte_cambios_compra", "cambios_fisicos", List.of("id_compra")),
            new Indice("idx_reporte_nota_credito_compra", "compra_nota_credito", List.of("id_compra")),
            new Indice("idx_reporte_hist_sesion_fecha", "historial_sesion", List.of("fecha")),
            new Indice("idx_reporte_traspaso_fecha", "traspaso", List.of("fecha_creado")),
            new Indice("idx_reporte_det_traspaso_id", "detalle_traspaso", List.of("id_traspaso")));

    /**
     * Evita duplicar índices con un prefijo exacto de columnas; crea únicamente
     * los que no cumplan esa regla.
     *
     * @param con conexión activa usada para inspeccionar y modificar el esquema
     */
    public static void crearIndices(Connection con) {
        for (Indice ind : INDICES) {
            try {
                Map<String, SortedMap<Integer, String>> existentes = new HashMap<>();
                // Passing unique=false reads every index on the table, not just unique ones.
                try (ResultSet rs = con.getMetaData().getIndexInfo(con.getCatalog(), null, ind.tabla, false, false)) {
                    while (rs.next()) {
                        String nombre = rs.getString("INDEX_NAME");
                        String columna = rs.getString("COLUMN_NAME");
                        // Rows without an index or column name, such as table statistics rows,
                        // describe no indexed column and are skipped.
                        if (nombre == null || columna == null)
                            continue;
                        // Keying by ORDINAL_POSITION in a TreeMap yields each index's columns in
                        // index order, even if the metadata rows arrive unordered.
                        existentes.computeIfAbsent(nombre, unused -> new TreeMap<>())
                                .put(rs.getInt("ORDINAL_POSITION"), columna.toLowerCase(Locale.ROOT));
                    }
                }
                // Coverage is a prefix test. An existing index on (fecha, id) covers a wanted
                // (fecha). An index on (id_cliente, fecha) does not cover (fecha), because fecha
                // is not its first column.
                boolean cubierto = existentes.values().stream()
                        .map(porOrden -> new ArrayList<>(porOrden.values()))
                        .anyMatch(columnas -> columnas.size() >= ind.columnas.size()
                                && columnas.subList(0, ind.columnas.size()).equals(ind.columnas));
                if (cubierto)
                    continue;
                // The statement is built only from the constant names in INDICES.
                try (Statement st = con.createStatement()) {
                    st.executeUpdate("CREATE INDEX " + ind.nombre + " ON " + ind.tabla
                            + " (" + String.join(",", ind.columnas) + ")");
                }
            } catch (SQLException ignored) {
                // Un fallo al crear un índice se ignora.
            }
        }
    }
}
