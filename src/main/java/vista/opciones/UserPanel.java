/*
 * Lays out the user list in the center, a UserFormPanel with a save button on the right, and
 * toolbar buttons above, and routes every button through one actionPerformed. Selecting a row
 * loads that user into the form, which switches it to editing. Save then updates that user, while
 * the add button opens the separate UserFrame for new users with the list as owner. Clear resets
 * the form, and the trash button opens the deleted-users window.
 */
package vista.opciones;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import modelo.catalogo.Sincronizador;
import modelo.cliente.Employee;

import vista.users.deleted.DeletedUsersFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public final class UserPanel extends JPanel implements ActionListener 
{
    private IconButton clearButton, addUserButton, saveButton, trashButton;
    private JPanel southPanel, northPanel;
    private UserFormPanel userForm;
    private UserListPanel userList;
    private UserFrame userFrame;

    public UserPanel() {
        super(new BorderLayout());

        northPanel = new JPanel(new FlowLayout());
        southPanel = new JPanel(new BorderLayout());

        userForm = new UserFormPanel();
        userList = new UserListPanel();

        clearButton = new IconButton(AppStrings.CLEAR_DATA_LABEL, "/i/clear_25x25.png", AppStrings.CLEAR_DATA_LABEL + " DEL USUARIO");
        saveButton = new IconButton(AppStrings.SAVE_DATA_LABEL, "/i/save-icon_35x35.png", KeyEvent.VK_G, 18);
        addUserButton = new IconButton(AppStrings.ADD_LABEL + " USUARIO", "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " NUEVO USUARIO");
        trashButton = new IconButton("PAPELERA", "/i/a/papelera_25x25.png", "USUARIOS ELIMINADOS");
        
        
        northPanel.add(addUserButton);
        northPanel.add(clearButton);
        northPanel.add(trashButton);

        southPanel.add(userForm, BorderLayout.CENTER);
        southPanel.add(saveButton, BorderLayout.SOUTH);
        
        add(northPanel, BorderLayout.NORTH);
        add(userList, BorderLayout.CENTER);
        add(southPanel, BorderLayout.EAST);
        
        addUserButton.addActionListener(this);
        saveButton.addActionListener(this);
        clearButton.addActionListener(this);
        trashButton.addActionListener(this);


        // Ignores events while the selection is still changing and acts only when a row is
        // selected, so clearing the selection leaves the form as it is.
        userList.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && userList.hasSelection()) {
                userForm.fillForm(userList.getSelectedUser());
            }
        });
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The frame receives userList as owner, so users it creates are added straight to this
        // list.
        if(e.getSource() == addUserButton) { userFrame = UserFrame.show(userList); }; 

            if(e.getSource() == saveButton) {
                // hasUserSelected is true only after fillForm has loaded a user, so a cleared or
                // fresh form cannot be updated from here.
                if (!userForm.hasUserSelected()) {
                    AppUtils.showWarning(AppStrings.UPDATE_NOUN_LABEL,
                        "SELECCIONE EL USUARIO A ACTUALIZAR",
                        3
                    );
                } else if (!userForm.validateFields()) {
                    AppUtils.showWarning(AppStrings.UPDATE_NOUN_LABEL,
                        "FAVOR DE LLENAR TODOS LOS CAMPOS",
                        3
                    );
                } else {
                    Employee user = userForm.getUser();
                    // Saves the form's user and permissions under the loaded id, passing false
                    // where UserFrame's create path passes true. The list row is then refreshed
                    // and the form cleared, which drops it out of editing.
                    Sincronizador.guardarEmpleado(user, userForm.getPermissions(), false);
                    userList.updateUser(user);
                    userForm.clearForm();
                    AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, 
                        "ACTUALIZADO CORRECTAMENTE",
                        3
                    );
                }
            }

        if(e.getSource() == clearButton) userForm.clearForm();

        if(e.getSource() == trashButton) DeletedUsersFrame.showWindow();
    }
   
}
