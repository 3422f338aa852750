package vista.opciones;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Employee;

/**
 * modelo de la tabla de datos de los usuarios
 */
public final class UserTableModel extends AbstractTableModel {    
    
    /**
     * Columnas de la consulta
     */
    private String[] columnNames = {AppStrings.ID_LABEL,"","","",""};
    protected final List<Employee> users;

    /**
     * Método constructor de la clase
     */
    public UserTableModel(){
        this.users = new ArrayList<>();
    }
    
    /**
     * Método constructor de la clase
     * @param users lista de usuarios
     */
    public UserTableModel(List<Employee> users){
        this.users = users;
    }
    
    /**
     * @return el número de columnas
     */
    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    /**
     * @return el número de filas
     */   
    @Override
    public final int getRowCount() {
        if(users==null){
            return 0;
        }
        return users.size();
    }

    /**
     * @param rowIndex fila seleccionada
     * @param columnIndex columna seleccionada
     * @return el valor de la fila seleccionada
     */    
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
            case 4:
                return user.getRol();    
        }
        return null;
    }

   /**
    * Modifica el valor de la fila
    * @param value valor
    * @param rowIndex fila
    * @param columnIndex columna
    */ 
    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        Employee user = users.get(rowIndex);
        switch(columnIndex) {
            case 0:
                user.setId((Integer)value);
                break;
            case 1:
                user.setNombre((String)value);
                break;
            case 2:
                user.setApellidos((String)value);
                break;    
            case 3:
                user.setTelefono((String)value);
                break;         
            case 4:
                user.setRol((String)value);
                break;         
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public final String getColumnName(final int column) {
        return columnNames[column];
    }

    /**
     * @param columnIndex indice de la columna
     * @return el tipo de dato de una columna
     */
    @Override
    public final Class getColumnClass(int columnIndex) {
        if (columnIndex==Employee.ID){
            return Integer.class;
        } else {
            return String.class;
        }
    }

    /**
     * @param row índice
     * @return el usuario
     */
    private Employee getUserAt(int row) {
        return users.get(row);
    }
    
    /**
     * @param id id del usuario
     * @return el usuario correspondiente al id
     */
    public final Employee getUserById(int id){
        return users.get(findIndexById(id));
    }
    
    /**
     * Añade un usuario a la tabla
     * @param user el usuario
     */
    public final void addUser(Employee user){
        this.users.add(user);
        this.fireTableDataChanged();
    }

    /**
     * Sobrescribe los datos de la tabla
     * @param list datos del usuario
     */
    public final void setUsers(List<Employee> list) { 
        if(getRowCount()>0){
            users.clear();
        }
        this.fireTableDataChanged();
        users.addAll(list);
        this.fireTableDataChanged(); 
    }

    /**
     * Actualiza la información de un usuario
     * @param user datos del usuario
     */
    @Deprecated
    public final void updateUser(final Employee user){
        users.set(findIndexById(user.getId()), user);
        if (getRowCount() != 0)
            this.fireTableDataChanged();
    }
    
    /**
     * Elimina un usuario de la tabla
     * @param user el usuario
     */
    public final void removeUser(Employee user){
        users.remove(user);
        this.fireTableDataChanged();
    }

    /**
     * @param id id del usuario
     * @return el indice de la fila
     */
    private int findIndexById(final int id) {
        for (int i = 0; i < users.size(); i++) {
            final Employee user = getUserAt(i);
            if (user.getId() == id) return i;
        }
        return -1;
    }
}
