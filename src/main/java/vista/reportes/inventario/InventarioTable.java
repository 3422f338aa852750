/*
 * JTable that sets column widths while cells are rendered, following the numeric layout of
 * InventarioTableModel.
 */
package vista.reportes.inventario;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class InventarioTable extends JTable {

        private InventarioReportPanel panel;

        InventarioTable(InventarioReportPanel panel, InventarioTableModel modelo) {
                super(modelo);
                this.panel = panel;
        }

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            // Runs for each cell painted, so widths update as rows are drawn.
            Component c = super.prepareRenderer(renderer, row, column);

            try {
                // Indexes are view positions, equal to model ones because the panel disables
                // reordering; columns 5–6 get 80 and 7–8 get 115.
                if (column == 5 || column == 6 || column == 7 || column == 8) {
                    // Columnas numéricas - ancho fijo
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    tableColumn.setPreferredWidth((column == 5 || column == 6) ? 80 : 115);
                } else {
                    // Ajustar ancho según contenido
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    int preferredWidth = c.getPreferredSize().width + getIntercellSpacing().width;
                    // Text columns grow to the widest cell rendered so far and never shrink.
                    tableColumn.setPreferredWidth(Math.max(preferredWidth, tableColumn.getPreferredWidth()));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Ignorar excepción
            }

            return c;
        }
}
