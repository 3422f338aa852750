package vista.users.deleted;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Employee;

/**
 * Modelo de tabla que maneja los datos que se muestran en el JTable. Muestra usuarios
 * eliminados de la base de datos
 *
 */
public final class DeletedUsersTableModel extends AbstractTableModel {
    
    private final String[]  columnNames = {AppStrings.ID_LABEL,"NOMBRE","APELLIDOS",""};
    private final List<Employee> users;

    public DeletedUsersTableModel(List<Employee> users) {
        this.users = users;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if(users == null) return 0;
        return users.size();
    }
    
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if(getRowCount()==0) return null;
        Employee user = users.get(rowIndex);
        switch(columnIndex) {
            case 0:
                return user.getId();
            case 1:
                return user.getNombre();
            case 2:
                return user.getApellidos();    
            case 3:
                return user.getTelefono();          
        }
        return null;
    }
    
    /**
     * Nombre que aparece en cada columna de la tabla
     * @param column índice
     * @return cadena
     */
    @Override
    public final String getColumnName(final int column) {
        return columnNames[column];
    }
    
    
    /**
    * Obtiene el tipo de dato de una columna
    * @param columnIndex índice
    * @return el tipo de dato de la columna
    */
    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        if (columnIndex==0) {
            return Integer.class;
        } else {
            return String.class;
        }
    }
    
    /**
     * @param row índice
     * @return el usuario correspondiente al índice de la tabla
     */
    public final Employee getUser(int row) {
        return users.get(row);
    }
    
    /**
     * Elimina un usuario de la tabla
     * @param user el usuario
     */
    public final void removeUser(Employee user){
        users.remove(user);
        this.fireTableDataChanged();
    }

    public final void setUsers(ArrayList<Employee> users){
        this.users.clear();
        this.users.addAll(users); 
        this.fireTableDataChanged();
     }
}
