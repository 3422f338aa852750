package vista.reportes.movimientos2;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class MovementsTable extends JTable {

    private MovementsPanel panel;

    MovementsTable(MovementsPanel panel, MovementsTableModel model) {
        super(model);
        this.panel = panel;
    }

    // adjust the column widths to the size of their content
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int columnIndex) {
        // Validación de índices fuera de rango
        if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
            return new JLabel();
        }

        Component comp;
        try {
            comp = super.prepareRenderer(renderer, rowIndex, columnIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Si aún ocurre, devolvemos una etiqueta vacía como fallback
            return new JLabel();
        }

        // Ajuste dinámico del ancho de columna basado en el contenido
        try {
            int width = comp.getPreferredSize().width + getIntercellSpacing().width;
            TableColumn column = getColumnModel().getColumn(columnIndex);
            column.setPreferredWidth(Math.max(width, column.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Ignorar si la columna no existe
        }

        return comp;
    }
}
