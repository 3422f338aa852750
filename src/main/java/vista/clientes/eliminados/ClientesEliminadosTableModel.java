/*
 * Swing table model over a list of Cliente objects, showing id, name, phone and email in four
 * columns. The list is kept by reference, not copied. Rows are removed or replaced in place, each
 * followed by fireTableDataChanged() so the JTable repaints.
 */
package vista.clientes.eliminados;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Cliente;

public final class ClientesEliminadosTableModel extends AbstractTableModel {

    /**
     * The third header is empty but the column shows getTelefono().
     */
    private final String[] columnas = {
        AppStrings.ID_LABEL,
        "NOMBRE",
        "",
        "EMAIL"
    };

    /**
     * Shared with the caller; the panel counts this same list.
     */
    private final List<Cliente> clientes;

    public ClientesEliminadosTableModel(List<Cliente> clientes) {
        this.clientes = clientes;
    }

    @Override
    public int getColumnCount() {
        return columnas.length;
    }

    @Override
    public int getRowCount() {
        if (clientes == null) {
            return 0;
        }
        return clientes.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // With no rows, any lookup returns null instead of indexing the list.
        if (getRowCount() == 0) {
            return null;
        }

        Cliente c = clientes.get(rowIndex);

        return switch (columnIndex) {
            case 0 ->
                c.getId();
            case 1 ->
                c.getNombre();
            case 2 ->
                c.getTelefono();
            case 3 ->
                c.getEmail();
            default ->
                null;
        };
    }

    @Override
    public String getColumnName(int column) {
        return columnas[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring column 0 as Integer makes the row sorter compare ids numerically, so 9 sorts
        // before 10 rather than after it.
        if (column == 0) {
            return Integer.class;
        }
        return String.class;
    }

    public Cliente getClienteAt(int row) {
        return clientes.get(row);
    }

    public void removeCliente(Cliente c) {
        // Removal relies on Cliente.equals; only the first matching element is removed.
        clientes.remove(c);
        fireTableDataChanged();
    }

    public void reemplazarClientes(ArrayList<Cliente> clientes) {
        // Clears then refills the same list so every holder of the reference sees the new rows.
        this.clientes.clear();
        this.clientes.addAll(clientes);
        fireTableDataChanged();
    }
}
