/*
 * Table model for container delivery records with three columns: employee name, formatted delivery
 * date and delivered quantity. It starts empty until setEntregas supplies a list.
 */
package vista.venta_productos.tabla;

import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.DetalleVentaEnvaseEntrega;

public final class HistorialTableModel extends AbstractTableModel {

    private List<DetalleVentaEnvaseEntrega> entregas;

    /**
     * Order here fixes the column indexes used by getValueAt.
     */
    private String[] columnNames = new String[]{"USUARIO", "FECHA",
        "CANTIDAD ENTREGADA"};

    public HistorialTableModel() {
        this.entregas = new ArrayList<>();
    }

    @Override
    public final int getRowCount() {
        return this.entregas.size();
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        final DetalleVentaEnvaseEntrega dve_entrega = this.entregas.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return dve_entrega.getEmpleado().getNombre();
            case 1:
                return AppUtils.formatDate(dve_entrega.getFechaEntrega());
            case 2:
                return dve_entrega.getCantidadEntregada();
            default:
                // Column indexes outside 0 to 2 return null.
                break;
        }
        return null;
    }

    @Override
    public final String getColumnName(final int column) {
        return this.columnNames[column];
    }

    final void setEntregas(final List<DetalleVentaEnvaseEntrega> list) {
        // Keeps the caller's list reference rather than copying it, then notifies the table that
        // every row changed.
        this.entregas = list;
        this.fireTableDataChanged();
    }
}
