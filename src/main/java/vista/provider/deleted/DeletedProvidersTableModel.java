/*
 * Table model over the inactive-provider list, with id, name, phone and email columns. Row numbers
 * are model indices into the wrapped list. Every change goes through removeProvider or
 * setProviders, and each fires a full data-changed event.
 */
package vista.provider.deleted;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Proveedor;

public final class DeletedProvidersTableModel extends AbstractTableModel {

    /**
     * The phone column has an empty header; the other three are labeled.
     */
    private final String[] columnNames = new String[]{AppStrings.ID_LABEL, "NOMBRE", "", "EMAIL"};
    /**
     * The caller's list, not a copy, so the panel's count follows every change made here.
     */
    private final List<Proveedor> providers;

    public DeletedProvidersTableModel(List<Proveedor> providers) {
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
        // Every cell is null when the list is empty; otherwise rowIndex must be a valid model
        // index.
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

    @Override
    public final String getColumnName(final int col) {
        return columnNames[col];
    }

   

    @Override
    public final Class<?> getColumnClass(final int columnIndex) {
        // An Integer id column lets sorting compare ids as numbers.
        if (columnIndex == 0) {
            return Integer.class;
        }
        return String.class;
    }

    /**
     * Expects a model index; callers must convert view rows with convertRowIndexToModel first.
     */
    public final Proveedor getProvider(final int selectedRow) {
        return this.providers.get(selectedRow);
    }


    /**
     * Removes the first element that equals the argument, using Proveedor's equals.
     */
    public final void removeProvider(final Proveedor proveedor) {
        this.providers.remove(proveedor);
        this.fireTableDataChanged();
    }

    /**
     * The list is refilled in place, so references held by the panel stay valid, and the table is
     * told once after both steps.
     */
    public final void setProviders(final ArrayList<Proveedor> list) {
        this.providers.clear();
        this.providers.addAll(list);
        this.fireTableDataChanged();
    }
}
