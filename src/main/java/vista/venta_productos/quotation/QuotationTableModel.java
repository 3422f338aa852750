package vista.venta_productos.quotation;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Clase para crear el modelo con los datos de cotizaciones a mostrar en la tabla.
 */
public final class QuotationTableModel extends AbstractTableModel {

    // los nombres de las columnas que utiliza la tabla
    private final String[] columnNames = {
        "#", //NOI18N
        "CLIENTE", //NOI18N
        "USUARIO", //NOI18N
        "FECHA", //NOI18N
        AppStrings.TOTAL_LABEL
    };

    // ArrayList donde se guardaran los datos de la tabla
    private ArrayList<String[]> rows;

    /**
     * Iniciar con el ArrayList de las cotizaciones.
     */
    public QuotationTableModel(ArrayList<String[]> rows) {
        // The list is stored as given, not copied, so later changes to the model also change the
        // caller's list.
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // With no rows every cell is null. This only returns early; it does not check that
        // rowIndex is in range.
        if (getRowCount() == 0) {
            return null;
        }
        // obtener la cotizacion de la fila indicada
        String[] row = this.rows.get(rowIndex);
        // segun la columna
        switch (columnIndex) {
            // An Integer key makes sorting numeric, so "10" comes after "9". A key that is not a
            // number throws NumberFormatException.
            case 0:
                // como número (para ordenar correctamente). sin formato especial
                return Integer.parseInt(row[0]);
            case 1:
                // nombre del cliente
                return row[1];
            case 2:
                // nombre del usuario
                return row[2];
            // Only the text before the first space is kept. For example, "A B" becomes "A", and an
            // empty value stays empty.
            case 3:
                // la fecha, solo la primer parte (sin la hora)
                String dateTime = row[3];
                if (!dateTime.isEmpty()) {
                    dateTime = dateTime.split(" ")[0];
                }
                return dateTime;
            // A Float total gives numeric sorting and matches the currency renderer on this
            // column. A value that is not a number throws NumberFormatException.
            case 4:
                // el total, tal cual
                return Float.parseFloat(row[4]);
            case 5:
                return row[5];
            case 6:
                // solo la primer parte (sin la hora)
                String expiry = row[6];
                if (!expiry.isEmpty()) {
                    expiry = expiry.split(" ")[0];
                }
                return expiry;
            default:
                return null;
        }
    }

    /**
     * Supone que el dato recibido es del tipo correcto ({@code getColumnClass}).
     */
    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Each row is a String[], so storing anything other than a String throws
        // ArrayStoreException. Cells are not editable because isCellEditable is not overridden, so
        // the table itself never calls this.
        Object[] row = this.rows.get(rowIndex);
        // ir asignando lo recibido
        switch (columnIndex) {
            case 0:
                row[0] = aValue;
                break;
            case 1:
                row[1] = aValue;
                break;
            case 2:
                row[2] = aValue;
                break;
            case 3:
                row[3] = aValue;
                break;
            case 4:
                row[4] = aValue;
                break;
            case 5:
                row[5] = aValue;
                break;
            case 6:
                row[6] = aValue;
                break;
        }
        // marcar la celda como actualizada
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Obtener el nombre de la columna
     */
    @Override
    public final String getColumnName(int column) {
        return this.columnNames[column];
    }

    /**
     * Obtener la clase del dato por columna
     */
    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        // These classes must match the types returned by getValueAt (Integer for column 0, Float
        // for column 4), because the sorter and the renderers rely on them.
        if (columnIndex == 0) {
            return Integer.class;
        }
        if (columnIndex == 4) {
            return Float.class;
        }
        // el resto
        return String.class;
    }

    /**
     * Recibe las cotizaciones (en formato de arreglo de String donde
     * la posición [0] es la clave y seguir la lista de columnas arriba) y
     * actualiza el modelo de datos de la tabla con este listado.
     */
    public final void replaceRows(ArrayList<String[]> rows) {
        // borrar las filas existentes en la tabla
        this.clearRows();
        // agregar las nuevas filas
        this.rows.addAll(rows);
        // actualizar la tabla
        fireTableDataChanged();
    }

    /**
     * Elimina todas las cotizaciones de la tabla
     */
    public final void clearRows() {
        // The change event is only fired when there were rows to remove.
        if (this.getRowCount() > 0) {
            // borrar datos
            this.rows.clear();
            // actualizar la tabla
            this.fireTableDataChanged();
        }
    }

    /**
     * Elimina del listado la cotizacion (fila) con la clave recibida.
     * Actualiza la tabla con este nuevo listado.
     */
    public final void removeById(int id) {
        // se tienen que verificar todos porque al filtrar solo se ocultan de la interfaz grafica
        for (int i = 0; i < this.rows.size(); i++) {
            // obtener la cotizacion
            String[] row = this.rows.get(i);
            // si tiene la misma clave que la recibida
            if (Integer.parseInt(row[0]) == id) {
                // se elimina del listado
                this.rows.remove(i);
                // actualizar la tabla
                this.fireTableDataChanged();
            }
        }
    }
}
