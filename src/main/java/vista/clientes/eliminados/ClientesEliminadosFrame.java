/*
 * Shows the client records returned by Cliente.listNoVisibles() in one shared window holding a
 * ClientesEliminadosPanel. mostrar() creates the window the first time and reuses it afterwards.
 * It reloads the list on every call, so a reopened window shows current data.
 */
package vista.clientes.eliminados;

import api.AppUtils;

import java.util.ArrayList;

import javax.swing.JFrame;

import modelo.cliente.Cliente;

public final class ClientesEliminadosFrame extends JFrame {

    /**
     * Single shared window; created lazily by mostrar() and never cleared, so closing only hides
     * it.
     */
    private static ClientesEliminadosFrame instance;

    private final ClientesEliminadosPanel panel;

    private ClientesEliminadosFrame() {

        super("CLIENTES ELIMINADOS");
        setIconImage(AppUtils.getIcon("info.png").getImage());
        setSize(700, 500);

        panel = new ClientesEliminadosPanel(new ArrayList<>());

        cargarClientes();
        add(panel);
        setLocationRelativeTo(null);
    }

    public static ClientesEliminadosFrame mostrar() {

        if (instance == null) {
            instance = new ClientesEliminadosFrame();
        }

        instance.cargarClientes();

        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(JFrame.NORMAL);

        return instance;
    }

    /**
     * Replaces the panel's rows with a fresh query result; the panel also updates its status
     * count.
     */
    private void cargarClientes() {
        ArrayList<Cliente> clientes
                = new Cliente().listNoVisibles();

        panel.setClientes(clientes);
    }
}
