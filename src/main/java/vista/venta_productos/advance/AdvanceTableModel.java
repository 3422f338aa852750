/*
 * Adapts a list of advances to a six-column table of id, employee name, customer name, date,
 * amount and comment. Cells are read straight from the held list. setRows refills that same list
 * and notifies the table so the view redraws.
 */
package vista.venta_productos.advance;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.anticipo.Anticipo;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

public final class AdvanceTableModel extends AbstractTableModel {

    private final String columnNames[] = {AppStrings.ID_LABEL, "USUARIO",  "CLIENTE", "FECHA", AppStrings.QUANTITY_LABEL, "COMENTARIO"};
    private ArrayList<Anticipo> rows;

    public AdvanceTableModel() {
        rows = null;
    }

    public AdvanceTableModel(ArrayList<Anticipo> rows) {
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

    /**
     * Returns null for every cell while there are no rows. Otherwise each column index maps to one
     * getter of the advance in that row.
     */
    @Override
    public final Object getValueAt(int row, int col) {
        if (getRowCount() == 0) {
            return null;
        }
        Anticipo a = rows.get(row);
        switch (col) {
            case 0:
                return a.getId();
            case 1:
                return a.getEmpleado().getNombre();
            case 2:
                return a.getCliente().getNombre();
            case 3:
                return a.getFecha();
            case 4:
                return a.getMontoAbonado();
            case 5:
                return a.getComentario();
            case 6:
                return a.getEstado();
            default:
                return null;
        }
    }

    /**
     * Writes through to the advance with a cast that matches the column, so a value of another
     * type throws ClassCastException. Since isCellEditable is not overridden, the table never
     * edits cells itself.
     */
    @Override
    public final void setValueAt(Object value, int row, int col) {
        Anticipo a = rows.get(row);
        switch (col) {
            case 0:
                a.setId((int) value);
                break;
            case 1:
                a.setEmpleado((Employee) value);
                break;
            case 2:
                a.setCliente((Cliente) value);
                break;
            case 3:
                a.setFecha((String) value);
                break;
            case 4:
                a.setMontoAbonado((float) value);
                break;
            case 5:
                a.setComentario((String) value);
                break;
            case 6:
                a.setEstado((String) value);
                break;
            default:
                break;
        }

        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * Integer for column 0 and Float for column 4 let the row sorter compare ids and amounts
     * numerically rather than as text.
     */
    @Override
    public final Class getColumnClass(int column) {
        if (column == 0) {
            return Integer.class;
        }
        if (column == 4) {
            return Float.class;
        }
        return String.class;
    }

    /**
     * When the held list has rows, it is cleared and the table is notified first. The given rows
     * are then appended and the table is notified again. The list object is kept rather than
     * replaced.
     */
    public final void setRows(ArrayList<Anticipo> rows) {
        if (getRowCount() > 0) {
            this.rows.clear();
            fireTableDataChanged();
        }
        this.rows.addAll(rows);
        fireTableDataChanged();
    }
}
