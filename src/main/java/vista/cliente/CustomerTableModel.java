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

    public CustomerTableModel(ArrayList<Cliente> customers) {
        this.customers = customers;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return customers == null ? 0 : customers.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        if (getRowCount() == 0) {
            return null;
        }

        Cliente f = customers.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return f.getId(); // ID
            case 1:
                return f.getNombre(); // Nombre
            case 2:
                return f.getTelefono(); // Telefono
            case 3:
                return f.getEmail(); // Email visible
            case 4:
                return f.getSaldo(); // Número; el formateador lo muestra como $
            case 5:
                return f.getDireccion(); // Dirección
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Cliente f = customers.get(rowIndex);

        switch (columnIndex) {
            case 0:
                f.setId((int) aValue);
                break; // ID
            case 1:
                f.setNombre((String) aValue);
                break; // Nombre
            case 2:
                f.setTelefono((String) aValue);
                break; // Telefono
            case 3:
                f.setEmail((String) aValue);
                break; // Email
            case 4: // Saldo (acepta números o texto numérico)
                if (aValue instanceof Float) {
                    f.setSaldo((Float) aValue);
                } else if (aValue != null) {
                    f.setSaldo(AppUtils.parseFloat(aValue.toString()));
                }
                break;
            case 5:
                f.setDireccion((String) aValue);
                break; // Dirección
        }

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
        int row = indexOfId(id);
        if (row >= 0 && row < customers.size()) {
            return customers.get(row);
        }
        return null;
    }

    private int indexOfId(int id) {
        for (int i = 0; i < customers.size(); i++) {
            if (getCustomerAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void addCustomer(Cliente p) {
        customers.add(p);
        fireTableDataChanged();
    }

    public void updateCustomer(Cliente p) {
        customers.set(indexOfId(p.getId()), p);
        if (getRowCount() != 0) {
            fireTableDataChanged();
        }
    }

    public void removeCustomer(Cliente p) {
        customers.remove(p);
        fireTableDataChanged();
    }

    public void setCustomers(ArrayList<Cliente> customers2) {
        if (getRowCount() > 0) {
            for (int i = getRowCount() - 1; i >= 0; i--) {
                customers.remove(i);
            }
        }

        fireTableDataChanged();
        customers.addAll(customers2);
        fireTableDataChanged();
    }
}
