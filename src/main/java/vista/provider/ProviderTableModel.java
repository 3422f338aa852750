/*
 * Table model that exposes a provider list as four columns: id, name, phone and email, in that
 * order. Rows are positions in the wrapped list, and every change goes through this class so it
 * can fire the matching table event. Lookups by id scan the list in order.
 */
package vista.provider;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Proveedor;

public final class ProviderTableModel extends AbstractTableModel {

    /**
     * Only the id column gets a header text; the other three headers are empty.
     */
    private final String[] columnNames = new String[]{AppStrings.ID_LABEL, "", "", ""};
    /**
     * With the list constructor this is the caller's own list, not a copy, so changes here are
     * visible to the caller.
     */
    protected final List<Proveedor> providers;

    public ProviderTableModel() {
        this.providers = new ArrayList<>();
    }

    public ProviderTableModel(List<Proveedor> providers) {
        this.providers = providers;
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (this.providers == null) {
            return 0;
        }
        return this.providers.size();
    }

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        // Returns null for every cell when the list is empty; otherwise rowIndex must be a valid
        // model index.
        if (this.getRowCount() == 0) {
            return null;
        }
        final Proveedor proveedor = this.providers.get(rowIndex);
        switch (columnIndex) {
            case 0: {
                return proveedor.getId();
            }
            case 1: {
                return proveedor.getNombre();
            }
            case 2: {
                return proveedor.getTelefono();
            }
            case 3: {
                return proveedor.getEmail();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * AbstractTableModel reports cells as not editable by default, so JTable editing does not
     * reach this method. The casts must match the column: an Integer for column 0 and Strings for
     * the rest. A column above 3 changes nothing but still fires the update.
     */
    @Override
    public final void setValueAt(final Object value, final int row, final int column) {
        Proveedor provider = this.providers.get(row);
        switch (column) {
            case 0: {
                provider.setId((int) value);
                break;
            }
            case 1: {
                provider.setNombre((String) value);
                break;
            }
            case 2: {
                provider.setTelefono((String) value);
                break;
            }
            case 3: {
                provider.setEmail((String) value);
                break;
            }
        }
        this.fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(final int col) {
        return this.columnNames[col];
    }

    /**
     * Declaring Integer for the id lets the row sorter order ids numerically, so 9 comes before 10
     * rather than after it.
     */
    @Override
    public final Class getColumnClass(final int columnIndex) {
        if (columnIndex == 0) {
            return Integer.class;
        }
        return String.class;
    }

    private Proveedor getProvider(final int row) {
        return this.providers.get(row);
    }

    /**
     * The id must exist. indexOfId gives -1 otherwise, and the list lookup at that index fails.
     */
    public final Proveedor findById(final int id) {
        return this.providers.get(this.indexOfId(id));
    }

    public final void addProvider(final Proveedor proveedor) {
        this.providers.add(proveedor);
        this.fireTableDataChanged();
    }

    /**
     * The list is emptied in place rather than replaced, so anyone holding it, such as the panel's
     * count, sees the new contents. The extra event after clear tells the table its old rows are
     * gone before the new ones arrive.
     */
    public final void setProviders(final ArrayList<Proveedor> list) {
        if (this.getRowCount() > 0) {
            this.providers.clear();
            this.fireTableDataChanged();
        }
        this.providers.addAll(list);
        this.fireTableDataChanged();
    }

    /**
     * Replaces the element whose id equals the given provider's id, so the new object takes that
     * list position. The id must already be present.
     */
    public final void updateProvider(final Proveedor proveedor) {
        this.providers.set(this.indexOfId(proveedor.getId()), proveedor);
        if (this.getRowCount() != 0) {
            this.fireTableDataChanged();
        }
    }

    // returns -1 when no provider has the given id
    private int indexOfId(final int id) {
        int i = 0;
        while (true) {
            while (i < this.getRowCount()) {
                if (this.getProvider(i).getId() == id) {
                    return i;
                }
                ++i;
            }
            return -1;
        }
    }

    /**
     * List.remove(Object) removes the first element equal to the argument, so the result depends
     * on how Proveedor defines equals.
     */
    public final void removeProvider(final Proveedor proveedor) {
        this.providers.remove(proveedor);
        this.fireTableDataChanged();
    }
}
