/*
 * Keeps one shared window that wraps a UserFormPanel and a save button for creating a user. show
 * builds the window on first use and otherwise brings back the same instance, so only the owner
 * from the first call is kept. On save, a valid form is saved through the panel, the returned user
 * is passed to the owner's list, and the form is cleared and hidden.
 */
package vista.opciones;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import modelo.cliente.Employee;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class UserFrame extends JFrame implements ActionListener
{
    private UserFormPanel userPanel;
    private IconButton saveButton;
    private final UserListPanel owner;
    private static UserFrame instance;
    private ImageIcon infoIcon;

    public static UserFrame show(UserListPanel owner){
        if (instance == null) {
            instance = new UserFrame(owner);
        }
        instance.toFront();
        instance.setVisible(true);
        // Restores a minimized window to normal size.
        instance.setExtendedState(JFrame.NORMAL);
        return instance;
    }

    private UserFrame(UserListPanel owner) {
        this.owner = owner;
        setLayout(new BorderLayout());

        userPanel = new UserFormPanel();
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_50x50.png",KeyEvent.VK_G,18);
        infoIcon = AppUtils.getIcon("info.png");

        setSize(700, 600);
        setLocationRelativeTo(null);     
        setVisible(true);
        toFront();

        setIconImage(infoIcon.getImage());
        
        add(userPanel, BorderLayout.CENTER);
        add(saveButton, BorderLayout.SOUTH);

        saveButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == saveButton)
        {
            try {
                // isFormValid marks empty fields. getUserIfValid validates again and performs the
                // save, returning null if that check fails.
                if(userPanel.isFormValid()) {
                    Employee user = userPanel.getUserIfValid();
                    if (user !=null) owner.addUser(user);
                    userPanel.clearForm();
                    setVisible(false);
                } else {
                    AppUtils.showWarning(AppStrings.ADD_LABEL + " USUARIO",
                        "FAVOR DE LLENAR TODOS LOS CAMPOS",
                        3
                    );
                }
            } catch (RuntimeException ex) {
                // A runtime failure from validation or saving is logged, and the frame stays open
                // with its data, since clearing and hiding are skipped.
                Logger.getLogger(UserFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
