/*
 * Lists inactive users in a searchable table, restores one from a popup menu, or reloads the list
 * with the sync button. The ArrayList given to the constructor is the same object the
 * DeletedUsersTableModel stores. The model's setUsers and removeUser change that list in place, so
 * updateStatus can count this.users and still match the rows shown. Restoring marks the user
 * active and drops it from the list, and syncing refetches findInactive().
 */
package vista.users.deleted;

import api.AppStrings;
import api.AppUtils;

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
import java.util.ArrayList;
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
 * Panel que contiene información de los usuarios eliminados y puedes ser restaurados a través
 * de un elemento de menú contextual
 *
 */
public final class DeletedUsersPanel extends JPanel implements ActionListener{
    
    /**
     * Same list object as the model's, changed only through model calls, so its size is the
     * displayed row count.
     */
    private final ArrayList<Employee> users;
    private DeletedUsersTableModel model;
    private JTable table;
    private RestrictedTextField searchField;
    private IconButton syncButton;
    private IconLabel statusLabel;
    
    /**
     * Método constructor de la clase
     * @param users lista de usuarios eliminados
     */
    public DeletedUsersPanel(ArrayList<Employee> users){
        super(new BorderLayout());
        this.users = users;
        setBorder(new TitledEtchedBorder("USUARIOS ELIMINADOS"));
        model = new DeletedUsersTableModel(this.users);
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(new Font(AppStrings.FONT_NAME, Font.PLAIN, 14));
        table.setRowHeight(18);
        searchField = new RestrictedTextField("",25,30,15);
        searchField.setAllowedChars(new char[]{}, false);
        syncButton = new IconButton("","/i/sync_20x20.png");
        statusLabel = new IconLabel("", 14);
        updateStatus();
        JPanel searchPanel = new JPanel();
        IconLabel searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ",20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        searchPanel.add(searchLabel); 
        searchPanel.add(searchField);
        searchPanel.add(syncButton);
        add(searchPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e){
                // Each key release other than Enter reapplies filter with the field's current
                // text.
                if(e.getKeyChar()!=KeyEvent.VK_ENTER){
                    filter(searchField.getText());
                }
            }
            
            @Override
            public final void keyTyped(KeyEvent e){
                // Enter moves focus to the table and selects the first visible row when any
                // remain.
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
        String title = "RESTAURAR USUARIO";
        JMenuItem restoreUserItem = new JMenuItem(title, AppUtils.loadIcon("sync_20x20.png"));
        restoreUserItem.addActionListener((ActionEvent e) -> {
            if(!table.getSelectionModel().isSelectionEmpty()){
                // getSelectedRow is a view index, so it is converted before reading the model.
                // After sorting by name, view row 0 may be model row 3, and without conversion the
                // wrong user would be restored.
                int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());
                Employee user = model.getUser(selectedRow);
                ConfirmDialog dialog = new ConfirmDialog(AppUtils.getWindow(this),"Restaurar usuario",
                "¿Desea restaurar al usuario?\n" + user.getNombre(), AppUtils.loadIcon("info.png"));
                // Only YES_OPTION restores: the user is set active and removed from the shared
                // list, so the count drops by one.
                if(dialog.getResult()==JOptionPane.YES_OPTION){
                    user.setActivo(true);
                    model.removeUser(user);
                    updateStatus();
                    AppUtils.showMessage("USUARIO RESTAURADO", "USUARIO RESTAURADO CORRECTAMENTE", 5);
                }
            }
        });
        popupMenu.add(restoreUserItem);
        table.setComponentPopupMenu(popupMenu);
    }
    
    /**
     * Filtra los datos de la tabla
     * @param query String de búsqueda
     */
    private void filter(String query){
        // Replacing the sorter discards any header sort. Pattern.quote makes the query match
        // literally in any column, and an empty query shows every row.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(query)));
        table.setRowSorter(sorter);
    }
    
    private void updateStatus(){
        // users.size() equals the model's row count because both refer to the same list.
        statusLabel.setText("[USUARIOS ELIMINADOS : " + AppUtils.formatNumber(users.size()) + "]");
    }
    
    public final void setUsers(ArrayList<Employee> users){
        // The model clears its list and adds the given users into it, which is also this.users, so
        // the count below reflects them.
        model.setUsers(users);
        updateStatus();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if(e.getSource()==syncButton){
            // The table is refreshed from findInactive() before the confirmation message appears.
            setUsers(new Employee().findInactive());
            AppUtils.showMessage("PAPELERA","DATOS SINCRONIZADOS", 3);
        }
    }
}
