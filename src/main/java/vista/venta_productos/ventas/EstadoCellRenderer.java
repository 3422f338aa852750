/*
 * Renders a status cell and, except on Windows, paints its background from the row's record: green
 * when isEstado is true, red otherwise. On Windows, and for null values, the plain superclass
 * rendering is returned.
 */
package vista.venta_productos.ventas;

import api.AppUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.audit.HistorialEServicios;

public final class EstadoCellRenderer extends DefaultTableCellRenderer {

    private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value != null) {
            if (!AppUtils.isWindows) {
                final VentasTableModel model = (VentasTableModel) table.getModel();
                // On this path the separate defaultRenderer supplies the component, not the
                // superclass one fetched above.
                componente = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The view row is converted to a model row because the table may be filtered. The
                // table model must be a VentasTableModel, or the cast above fails.
                final int modelRow = table.convertRowIndexToModel(row);
                final HistorialEServicios registro = model.getItem(modelRow);
                final boolean canceled = registro.isEstado();
                if (canceled) {
                    componente.setBackground(Color.GREEN);
                } else {
                    componente.setBackground(Color.RED);
                }
            }
        }
        return componente;
    }
}
