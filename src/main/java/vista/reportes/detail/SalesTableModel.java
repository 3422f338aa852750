package vista.reportes.detail;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel que se encargara de almacenar información de ventas que se muestra
 * en una JTable.
 */
public final class SalesTableModel extends AbstractTableModel {

    /**
     * Los nombres de las columnas
     */
    private String[] columnNames = {AppStrings.BRAND_LABEL,
        AppStrings.QUANTITY_LABEL,
        "IMPORTE",
        "GANANCIA"};

    /**
     * Arreglo de arreglos donde se almacenaran las filas y cada una de sus
     * columnas
     */
    private ArrayList<String[]> rows;

    /**
     * Construye un nuevo modelo de tabla donde sus filas iniciales seran nulas
     */
    public SalesTableModel() {
        this.rows = null;
    }

    /**
     * Construye un nuevo modelo de tabla con las filas especificadas
     *
     * @param rows las filas iniciales
     */
    public SalesTableModel(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (getRowCount() == 0) {
            return null;
        }
        Object value = null;
        Object[] columns = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                value = columns[0];
                break;
            case 1:
                value = (Float.parseFloat(columns[1].toString()));
                break;
            case 2:
                value = Float.parseFloat(columns[2].toString());
                break;
            case 3:
                value = Float.parseFloat(columns[3].toString());
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object[] columns = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                columns[columnIndex] = aValue;
                break;
            case 1:
                columns[columnIndex] = (Float) aValue;
                break;
            case 2:
                columns[columnIndex] = (Float) aValue;
                break;
            case 3:
                columns[columnIndex] = (Float) aValue;
        }
        // Notificar a listeners que el dato de la tabla se ha actualizado y
        // es diferente
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getColumnName(int columnIndex) {
        return (this.columnNames[columnIndex]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class getColumnClass(int columnIndex) {
        if (columnIndex == 1) {
            return (Integer.class);
        } else if (columnIndex == 2 || columnIndex == 3) {
            return (Float.class);
        } else {
            return (String.class);
        }
    }

    /**
     * Modifica la informacion de filas
     *
     * @param rows las nuevas filas a mostrar
     */
    public final void setRows(ArrayList<String[]> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    /**
     * Limpia el modelo de la tabla
     */
    final void clear() {
        if (getRowCount() > 0) {
            this.rows.clear();
            fireTableDataChanged();
        }
    }
}
