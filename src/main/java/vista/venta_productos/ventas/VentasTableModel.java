/*
 * Table model over a list of HistorialEServicios records, shown in six columns. It also lets
 * VentasPanel fetch a record by model index, replace or clear all rows, and sum the amounts of
 * records whose estado is true. The list passed to the constructor is kept and changed in place,
 * not copied.
 */
package vista.venta_productos.ventas;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.audit.HistorialEServicios;

public final class VentasTableModel extends AbstractTableModel {

    /**
     * Package-wide static that VentasPanel uses as the index of the column that gets
     * EstadoCellRenderer; it starts at 0.
     */
    static int contador = 0;

    private final List<HistorialEServicios> filas;
    private final String[] columnas = {"ID", "Producto", "Proveedor", "Numero", "Tipo", "Descripcion"};

    public VentasTableModel(final ArrayList<HistorialEServicios> filas) {
        this.filas = filas;
    }

    @Override
    public final int getRowCount() {
        return filas.size();
    }

    @Override
    public final int getColumnCount() {
        return columnas.length;
    }

    @Override
    public final String getColumnName(final int indice) {
        return columnas[indice];
    }

    @Override
    public final Object getValueAt(final int fila, final int columna) {
        final HistorialEServicios registro = filas.get(fila);
        // Column indexes follow the columnas array, from 0 for ID to 5 for Descripcion.
        switch (columna) {
            case 0:
                return registro.getId();
            case 1:
                return registro.getProducto();
            case 2:
                return registro.getProveedor();
            case 3:
                return registro.getNumero();
            case 4:
                return registro.getTipo();
            case 5:
                return registro.getDescripcion();
            case 6:
                return registro.isEstado();
            default:
                throw new IndexOutOfBoundsException("Invalid column index");
        }
    }

    /**
     * Obtiene el HistorialEServicios en el índice dado del modelo.
     */
    public final HistorialEServicios getItem(final int indice) {
        // Throws IndexOutOfBoundsException for an index outside the list; use getItemOrNull when
        // the index may be stale.
        return filas.get(indice);
    }

    /**
     * Reemplaza la lista completa de registros y notifica al JTable para refrescarse.
     */
    public final void reemplazarFilas(final List<HistorialEServicios> lista) {
        // The list is cleared before adding, so the model's own list must not be passed in, or the
        // model ends up empty.
        filas.clear();
        filas.addAll(lista);
        fireTableDataChanged();
    }

    public final HistorialEServicios getItemOrNull(final int indice) {
        if (indice >= 0 && indice < filas.size()) {
            return filas.get(indice);
        }
        return null;
    }

    final void limpiar() {
        filas.clear();
        fireTableDataChanged();
    }

    /**
     * Sums getMontoAbonado over all rows, whether filtered out or not, skipping records whose
     * isEstado is false. For example, amounts of 50 (true), 20 (false) and 30 (true) give 80, and
     * an empty list gives 0.
     */
    final float calcularTotalCobrado() {
        float total = 0.0F;
        for (final HistorialEServicios registro : filas) {
            if (registro.isEstado()) {
                total += registro.getMontoAbonado();
            }
        }
        return total;
    }
}
