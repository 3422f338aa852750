/*
 * Adapts a list of Caja objects to a two-column table of id and description, reading and writing
 * through the same list the caller passed in. Changes come through addCaja and updateCaja, which
 * change the list and fire the matching table events so views repaint. The cells stay read-only,
 * since isCellEditable is not overridden.
 */
package vista.mi_negocio.configuracion.cajas;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.caja.Caja;

public final class CajaTableModel extends AbstractTableModel {

    private String columnNames[]
            = {"#", "DESCRIPCION"};
    private List<Caja> cajas;

    public CajaTableModel(List<Caja> cajas) {
        this.cajas = cajas;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        // A null list is shown as an empty table rather than failing.
        if (cajas == null) {
            return 0;
        } else {
            return cajas.size();
        }
    }

    @Override
    public final Object getValueAt(int row, int column) {
        if (getRowCount() == 0) {
            return null;
        } else {
            Caja caja = cajas.get(row);
            // Only columns 0 and 1 are requested, since getColumnCount returns the two column
            // names.
            switch (column) {
                case 0:
                    return caja.getId();
                case 1:
                    return caja.getDescripcion();
                case 2:
                    return caja.getSaldo();
            }
            return "";
        }
    }

    @Override
    public final void setValueAt(Object value, int row, int column) {
        Caja caja = cajas.get(row);
        switch (column) {
            case 0:
                caja.setId((int) value);
                break;
            case 1:
                caja.setDescripcion((String) value);
                break;
            case 2:
                caja.setSaldo((float) value);
                break;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public final Class getColumnClass(int column) {
        // Reporting Integer for the id column lets a sorter order it numerically. Column 1 falls
        // through to String, which selects the highlight renderer that CajaPanel registers for
        // that class.
        if (column == 0) {
            return Integer.class;
        }
        if (column == 2) {
            return Float.class;
        } else {
            return String.class;
        }
    }

    public final void addCaja(Caja caja) {
        cajas.add(caja);
        fireTableDataChanged();
    }

    public final void updateCaja(Caja caja) {
        int index = -1;
        // indexOf finds the caja through Caja.equals. A caja that is not in the list is ignored
        // and fires no event.
        if ((index = cajas.indexOf(caja)) != -1) {
            cajas.set(index, caja);
            fireTableRowsUpdated(index, index);
        }
    }

    public final boolean containsDescripcion(String descripcion) {
        // The comparison is exact and case-sensitive, so 'Caja 1' and 'CAJA 1' count as different.
        return cajas.stream()
                .anyMatch((c) -> (c.getDescripcion().equals(descripcion)));
    }

    public final Caja getCajaAt(int row) {
        if (row >= 0 && row < cajas.size()) {
            return cajas.get(row);
        } else {
            throw new IndexOutOfBoundsException("Índice de fila fuera de rango: " + row);
        }
    }
}
