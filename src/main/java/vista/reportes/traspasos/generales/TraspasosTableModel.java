package vista.reportes.traspasos.generales;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * <b>{@code TraspasosTableModel} extiende el comportamiento de un
 * {@code AbstractTableModel} para modelar a la tabla que muestra
 * en pantalla los registros de traspasos cargados</b>
 */
public final class TraspasosTableModel extends AbstractTableModel {

    private final String[] columnNames;
    private final ArrayList<String[]> rows;

    /**
     * <b>Crea un nuevo modelo para la tabla de coincidencias
     * (registros de traspasos encontrados).</b>
     *
     * @param rows un {@code ArrayList<String[]>} con los registros
     * traspasos
     */
    public TraspasosTableModel(ArrayList<String[]> rows) {
        // Column order must match the positions read in getValueAt, getColumnClass and sumPieces,
        // and the panel's column 5 renderer.
        columnNames = new String[]{"# TRASPASO", "TIPO", "ORIGEN",
            "DESTINO", "FECHA", "# PIEZAS", "ESTADO", "SINCRONIZADO",
            "COMENTARIO"};
        // The list is kept as given, not copied, and setRows and clear mutate it in place.
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    @Override
    public final Object getValueAt(int row, int column) {
        if (getRowCount() == 0) {
            return null;
        }
        Object[] fila = this.rows.get(row);
        switch (column) {
            case 0: // número de traspaso
                // Columns 0 and 5 return numbers matching getColumnClass, so the row sorter orders
                // them numerically rather than as text.
                return Integer.parseInt(fila[0].toString());
            case 5: // número de piezas del traspaso
                return Float.parseFloat(fila[5].toString());
            case 7: // registro sincronizado?
                // Only "1" or "true" in any case counts as synchronized. Anything else, including
                // other values, shows NO.
                if ("1".equals(fila[7].toString()) || "true".equalsIgnoreCase(fila[7].toString())) {
                    return "SI";
                }
                return "NO";
            default: // demás columnas como texto
                return fila[column] == null ? "" : fila[column].toString();
        }
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public final Class getColumnClass(int column) {
        if (column == 0) {
            return Integer.class;
        }
        if (column == 5) {
            return Float.class;
        }
        return String.class;
    }

    public final void setRows(ArrayList<String[]> otrosRows) {
        rows.clear();
        if (otrosRows != null) {
            rows.addAll(otrosRows);
        }
        fireTableDataChanged();
    }

    public final void clear() {
        // Fires no change event when there was nothing to remove.
        if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
        }
    }

    public final float sumPieces() {
        float sum = 0.0F;
        for (String[] row : rows) {
            // Cancelled transfers are excluded, matched case-insensitively. Rows of 10 ACTIVO and
            // 5 CANCELADO sum to 10. A null state is counted.
            if (!"CANCELADO".equalsIgnoreCase(row[6])) {
                sum += Float.parseFloat(row[5]);
            }
        }
        return sum;
    }
}
