/*
 * Adapts a mutable list of Cliente to a six-column table: id, name, phone, email, balance and
 * address. The constructor keeps a reference to the caller's list rather than a copy, and each
 * mutator edits that list in place and fires a table event so attached JTables redraw. Column
 * classes (Integer for the id, Float for the balance, String otherwise) let a row sorter compare
 * ids and balances as numbers and let the list panel put a currency renderer on column 4.
 */
package vista.cliente;

import api.AppStrings;
import api.AppUtils;

import modelo.cliente.Cliente;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class CustomerTableModel extends AbstractTableModel {

    // Encabezados de columna en pantalla
    private final String[] columnNames = {
            AppStrings.ID_LABEL, "", "", "", "", ""
    };

    // Lista interna de clientes que llena la tabla
    protected final ArrayList<Cliente> customers;

    /**
     * The list is stored as given, so changes made through this model are visible to anyone else
     * holding it.
     */
    public CustomerTableModel(ArrayList<Cliente> customers) {
        this.customers = customers;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // A null list reports zero rows instead of failing.
        return customers == null ? 0 : customers.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Returns null when the list is empty, before any index is used.
        if (getRowCount() == 0) {
            return null;
        }

        Cliente customer = customers.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return customer.getId(); // ID
            case 1:
                return customer.getNombre(); // Nombre
            case 2:
                return customer.getTelefono(); // Telefono
            case 3:
                return customer.getEmail(); // Email visible
            case 4:
                // Returned as a number so that sorting is numeric; the currency renderer does the
                // formatting.
                return customer.getSaldo(); // Número; el formateador lo muestra como $
            case 5:
                return customer.getDireccion(); // Dirección
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Cliente customer = customers.get(rowIndex);

        switch (columnIndex) {
            case 0:
                customer.setId((int) aValue);
                break; // ID
            case 1:
                customer.setNombre((String) aValue);
                break; // Nombre
            case 2:
                customer.setTelefono((String) aValue);
                break; // Telefono
            case 3:
                customer.setEmail((String) aValue);
                break; // Email
            case 4: // Saldo (acepta números o texto numérico)
                // A Float is stored as is, and other non-null values are parsed from their text
                // with AppUtils.parseFloat. Null leaves the balance untouched.
                if (aValue instanceof Float) {
                    customer.setSaldo((Float) aValue);
                } else if (aValue != null) {
                    customer.setSaldo(AppUtils.parseFloat(aValue.toString()));
                }
                break;
            case 5:
                customer.setDireccion((String) aValue);
                break; // Dirección
        }

        // Only the one cell is reported as changed.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Integer.class; // ID
            case 4:
                return Float.class;   // Saldo como número
            default:
                return String.class;  // Resto como texto
        }
    }

    private Cliente getCustomerAt(int rowIndex) {
        return customers.get(rowIndex);
    }

    public Cliente findCustomerById(int id) {
        // Linear lookup by id that returns null when no customer has it.
        int row = indexOfId(id);
        if (row >= 0 && row < customers.size()) {
            return customers.get(row);
        }
        return null;
    }

    private int indexOfId(int id) {
        // Returns the first row with a matching id, or -1 when none matches.
        for (int i = 0; i < customers.size(); i++) {
            if (getCustomerAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void addCustomer(Cliente customer) {
        // Appended at the end, and then the whole table is reported as changed.
        customers.add(customer);
        fireTableDataChanged();
    }

    public void updateCustomer(Cliente customer) {
        // Replaces the element at the position of the matching id, so the row keeps its place.
        customers.set(indexOfId(customer.getId()), customer);
        if (getRowCount() != 0) {
            fireTableDataChanged();
        }
    }

    public void removeCustomer(Cliente customer) {
        // Uses ArrayList.remove(Object), which finds the element by equals.
        customers.remove(customer);
        fireTableDataChanged();
    }

    public void setCustomers(ArrayList<Cliente> newCustomers) {
        // Clears the held list from the end backward so that the indexes stay valid. The list
        // object itself is kept, so other code holding a reference to it sees the new contents.
        if (getRowCount() > 0) {
            for (int i = getRowCount() - 1; i >= 0; i--) {
                customers.remove(i);
            }
        }

        // The first event shows an empty table; the second, after addAll, shows the new rows.
        fireTableDataChanged();
        customers.addAll(newCustomers);
        fireTableDataChanged();
    }
}
