/*
 * Single window of inactive users: showWindow creates the frame once, reloads findInactive() into
 * its panel on every call, brings it to front and restores it from minimized through
 * setExtendedState(NORMAL).
 */
package vista.users.deleted;

import api.AppUtils;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JFrame;

import modelo.cliente.Employee;

/**
 * Ventana que contiene los usuarios eliminados
 *
 */
public final class DeletedUsersFrame extends JFrame{

    private final DeletedUsersPanel panel;
    private static DeletedUsersFrame instance;

    /**
     * Ventana que carga una instancia del formulario
     * @return instance
     */
    public static DeletedUsersFrame showWindow() {
        // On the first call loadUsers runs twice, in the constructor and below.
        if (instance==null) {
            instance = new DeletedUsersFrame();
        }
        instance.loadUsers();
        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(Frame.NORMAL);
        return instance;
    }

    /**
     * Método constructor de la clase
     */
    private DeletedUsersFrame() {
        super("USUARIOS ELIMINADOS");
        setIconImage(AppUtils.loadIcon("info.png").getImage());
        setSize(700,500);
        panel = new DeletedUsersPanel(new ArrayList<>());
        loadUsers();
        add(panel);
        setLocationRelativeTo(null);
    }
    
    private void loadUsers(){
        panel.setUsers(new Employee().findInactive());
    }
}
