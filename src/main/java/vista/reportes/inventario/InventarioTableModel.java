/*
 * Table model over raw String[] rows, where model column i reads raw index i+1 and raw index 0 is
 * never shown. Text columns read a missing entry as an empty string; numeric columns 5–8 parse to
 * float, with 0 for missing, blank or unparsable values.
 */
package vista.reportes.inventario;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class InventarioTableModel extends AbstractTableModel{
        public final String[] columnNames = {"CÓDIGO", AppStrings.BRAND_LABEL, AppStrings.PRODUCT_LABEL, "LOTE", "CADUCIDAD", AppStrings.QUANTITY_LABEL, "EXISTENCIA", "IMPORTE", "GANANCIA", "VENDIDO"};
        private final ArrayList<String[]> filas = new ArrayList<>();

        /**
         * Copies the given row references into the internal list; null just empties it. Either way
         * listeners are told all data changed.
         */
        public void reemplazarFilas(ArrayList<String[]> data) {
                filas.clear();
                if (data != null) {
                        filas.addAll(data);
                }
                fireTableDataChanged();
        }

        public void limpiarFilas() {
                filas.clear();
                fireTableDataChanged();
        }

        /**
         * Returns the live internal list, not a copy; changes made through it fire no table
         * events.
         */
        public ArrayList<String[]> getFilas() {
                return filas;
        }

        public String[] getFila(int indice) {
                return filas.get(indice);
        }

        @Override
        public int getColumnCount() {
                return columnNames.length;
        }

        @Override
        public int getRowCount() {
                return filas.size();
        }

        @Override
        public String getColumnName(int column) {
                return columnNames[column];
        }

        @Override
public Class<?> getColumnClass(int columnIndex) {
    return switch (columnIndex) {
        // Declaring Float lets the sorter compare these columns numerically and picks renderers by
        // class.
        case 5, 6, 7, 8 -> Float.class;
        default -> String.class;
    };
}

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
                // Out-of-range rows yield null instead of throwing.
                if (rowIndex < 0 || rowIndex >= filas.size()) {
                        return null;
                }
                String[] fila = filas.get(rowIndex);
                return switch (columnIndex) {
                        case 0 -> textoEn(fila, 1);
                        case 1 -> textoEn(fila, 2);
                        case 2 -> textoEn(fila, 3);
                        case 3 -> textoEn(fila, 4);
                        case 4 -> textoEn(fila, 5);
                        case 5 -> decimalEn(fila, 6);
                        case 6 -> decimalEn(fila, 7);
                        case 7 -> decimalEn(fila, 8);
                        case 8 -> decimalEn(fila, 9);
                        case 9 -> textoEn(fila, 10);
                        default -> null;
                };
        }

        private static String textoEn(String[] fila, int indice) {
                return indice < fila.length && fila[indice] != null ? fila[indice] : "";
        }

        /**
         * For example "12.5" gives 12.5f, while "" or "abc" give 0.0f, so the panel totals get a
         * number for every row.
         */
        private static float decimalEn(String[] fila, int indice) {
                if (indice >= fila.length || fila[indice] == null || fila[indice].isBlank()) {
                        return 0.0f;
                }
                try {
                        return Float.parseFloat(fila[indice]);
                } catch (NumberFormatException e) {
                        return 0.0f;
                }
        }
}
