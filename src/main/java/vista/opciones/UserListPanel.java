/*
 * Shows the users from UserCache in a searchable, sortable table with a count below it, and lets
 * the user remove one row or reload everything. The constructor wires the search field to
 * filter(), the sync button to actionPerformed() and a popup item to the delete flow. Each change
 * to the row count goes through the model and is followed by updateStatus(), so the label stays
 * equal to model.users. Deletion and sync both end with AppUtils.notifyChange using the VK_B code.
 */
package vista.opciones;

import api.AppStrings;
import api.AppUtils;
import app.cache.UserCache;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;

/**
 * Panel que contiene datos de los usuarios registrados 
 */
public final class UserListPanel extends JPanel implements ActionListener{
    
    /**
     * Keeps the list object passed from UserCache.listAll() by reference, and statusText reads its
     * users field directly.
     */
    private UserTableModel model;
    protected JTable table;
    private RestrictedTextField searchField;
    private IconButton syncButton;
    private IconLabel statusLabel;
    
    /**
     * Método constructor de la clase
     */
    public UserListPanel(){
        super(new BorderLayout());
        setBorder(new TitledEtchedBorder("LISTA DE USUARIOS: "));
        model = new UserTableModel(UserCache.listAll());
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Header clicks sort with this sorter until the first search replaces it with the one
        // built in filter().
        table.setAutoCreateRowSorter(true);
        searchField = new RestrictedTextField("",20,30,15);
        searchField.setAllowedChars(new char[]{}, false);
        syncButton = new IconButton("","/i/sync_20x20.png");
        statusLabel = new IconLabel("", 14);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(new Font(AppStrings.FONT_NAME, Font.PLAIN, 14));
        updateStatus();
        JPanel searchPanel = new JPanel();
        IconLabel searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ",20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        searchPanel.add(searchLabel); 
        searchPanel.add(searchField);
        searchPanel.add(syncButton);
        add(searchPanel,BorderLayout.NORTH);
        add(new JScrollPane(table));
        add(statusLabel,BorderLayout.SOUTH);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e){
                // Each key release except Enter reapplies the filter, so the rows follow every
                // typed or deleted character.
                if(e.getKeyChar()!=KeyEvent.VK_ENTER){
                    filter(searchField.getText());
                }
            }
            
            @Override
            public final void keyTyped(KeyEvent e){
                // Enter moves focus to the table and selects the first visible row, or does
                // nothing when the filter leaves no rows.
                if(e.getKeyChar()==KeyEvent.VK_ENTER){
                    if(table.getRowCount()>0){
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        syncButton.addActionListener(this);
        JPopupMenu popupMenu = new JPopupMenu();
        String title = "ELIMINAR USUARIO";
        JMenuItem deleteUserItem = new JMenuItem(title, AppUtils.loadIcon("delete_file_25x25.png"));
        deleteUserItem.addActionListener((ActionEvent e) -> {
            if(hasSelection()){
                Employee user = getSelectedUser();
                // el usuario con id 1 no se puede eliminar
                if(user.getId()!=1){
                    ConfirmDialog dialog = new ConfirmDialog(AppUtils.getWindow(this),"Eliminar usuario",
                    "¿Está seguro de eliminar al usuario?\n" + user.getNombre(), AppUtils.loadIcon("delete_file_50x50.png"));
                    // Only YES_OPTION goes on: the user is marked inactive and dropped from the
                    // model's list, and updateStatus then recounts from that list.
                    if(dialog.getResult()==JOptionPane.YES_OPTION) {
                        user.setActivo(false);
                        model.removeUser(user);
                        updateStatus();
                        AppUtils.notifyChange(KeyEvent.VK_B);
                        AppUtils.showMessage("USUARIO ELIMINADO", "USUARIO ELIMINADO CORRECTAMENTE", 5);
                    }
                }
                else{
                    AppUtils.showError(title, "NO ES POSIBLE ELIMINAR AL USUARIO : " + user.getNombre(), 3);
                }
            }
        });
        popupMenu.add(deleteUserItem);
        table.setComponentPopupMenu(popupMenu);
    }    
    
    /**
     * Método que filtra la tabla de datos
     * @param query cadena de búsqueda
     */
    public final void filter(String query){
        // Each call builds a new sorter, which drops any header sort. Pattern.quote makes the
        // query literal, so "a.b" matches only text containing "a.b". regexFilter with no column
        // indices keeps a row if any cell contains the text, case-sensitive, and an empty query
        // keeps all rows.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(query)));
        table.setRowSorter(sorter);
    }
    
    /**
     * Actualiza la información del usuario
     * @param user el usuario
     */
    final void updateUser(Employee user){
        // No updateStatus here, since replacing a user leaves the count unchanged.
        model.updateUser(user);
    }

    /**
     * Agrega un usuario
     * @param user el usuario
     */    
    final void addUser(Employee user){
        model.addUser(user);
        updateStatus();
    }
    
    /**
     * @return el usuario seleccionado
     */
    public final Employee getSelectedUser(){
        // JTable.getValueAt takes view indices, so this reads the shown id even when sorted or
        // filtered. Column 0 stays the id because reordering is disabled. Needs a selection, since
        // getSelectedRow gives -1 otherwise.
        return model.getUserById((Integer)table.getValueAt(table.getSelectedRow(), 0));
    }
    
    private String statusText(){
        return "[USUARIOS REGISTRADOS : " + AppUtils.formatNumber(model.users.size()) + "]";
    }

    private void updateStatus(){statusLabel.setText(statusText());}

    /**
     * Método que permite ejecutar acciones cuando el botón es presionado
     * @param e objeto getSource controla las acciones
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if(e.getSource()==syncButton){
            // The cache is refilled with findActive() before listAll() is read, so the model
            // receives the fresh set.
            UserCache.clear();
            UserCache.putAll(new Employee().findActive());
            model.setUsers(UserCache.listAll());
            updateStatus();
            AppUtils.notifyChange(KeyEvent.VK_B);
        }
    }
    
    /**
     * @return true si se ha seleccionado un usuario de la tabla
     */
    public final boolean hasSelection(){
        // True when a row is selected; with single selection that is exactly one.
        return table.getSelectionModel().isSelectionEmpty() ? false : true;
    }
}
