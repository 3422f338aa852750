/*
 * Table model with two columns, id and name, over a list of Zona that it holds and changes in
 * place. ZoneListPanel calls setZones, removeZone and updateName, and each call fires a full
 * data-change event so the table and its sorter redraw.
 */
package vista.venta_productos.zonas;

import modelo.zona.Zona;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class ZoneTableModel extends AbstractTableModel {

    /**
     * The list given to the constructor is kept, not copied. setZones clears and refills this same
     * list object.
     */
    private ArrayList<Zona> zones;
    private final String[] columnNames = {
        "ID",
        "Zona/Envío"
    };

    public ZoneTableModel(ArrayList<Zona> zones) {
        this.zones = zones;
    }

    @Override
    public final int getRowCount() {
        return zones.size();
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the end of the list give null instead of an exception.
        if (rowIndex < getRowCount()) {
            Zona n = zones.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return n.getId();
                case 1:
                    return n.getNombre();
                case 2:
                    return n.getFechaEntrega();
                case 3:
                    return n.getStatus();
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 4) {
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }

    final void setZones(ArrayList<Zona> zones) {
        // A non-empty list is cleared and reported first, and then the new rows are added and
        // reported again. An empty list gets only the second event.
        if (!this.zones.isEmpty()) {
            this.zones.clear();
            this.fireTableDataChanged();
        }
        this.zones.addAll(zones);
        this.fireTableDataChanged();
    }

    final Zona findById(int id) {
        // Linear search that returns the first zone with the id, or null when none matches.
        for (Zona zona : zones) {
            if (zona.getId() == id) {
                return zona;
            }
        }
        return null;
    }

    final void removeZone(Zona zone) {
        // The panel passes the object it got from findById, so that object is in this list.
        this.zones.remove(zone);
        this.fireTableDataChanged();
    }

    /**
     * Sets the status, passed here as name, on the first zone with id i. It fires a change event
     * even if no zone matched.
     */
    final void updateName(int i, String name) {
        for (Zona zone : zones) {
            if (zone.getId() == i) {
                zone.setStatus(name);
                break;
            }
        }
        this.fireTableDataChanged();
    }
}
