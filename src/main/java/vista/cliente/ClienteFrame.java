package vista.cliente;

import api.AppStrings;
import api.AppUtils;

import app.cache.RecordCache;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import modelo.cliente.Cliente;

/**
 * Muestra la ventana secundaria que permite registrar nuevos clientes mientras
 * se continúa trabajando con la aplicación.
 */
public class ClienteFrame extends JFrame implements ActionListener {
    private CustomerFormPanel form;
    private IconButton saveButton;
    private CustomerListPanel listener;
    /**
     * Created lazily on the first show() and kept while the application runs.
     */
    private static ClienteFrame instance;
    private ImageIcon icon;
    private Runnable onClose;

    /** Registra una acción que se ejecuta al cerrar la ventana. **/
    public final void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /**
     * Muestra la ventana, creándola si aún no existe.
     *
     * @param listener Lista que recibe el cliente agregado.
     * @return La instancia de la ventana.
     */
    public static ClienteFrame show(CustomerListPanel listener) {
        if (instance == null) {
            instance = new ClienteFrame(listener);
        } else {
            instance.listener = listener;
        }
        instance.toFront();
        instance.setVisible(true);
        // Restores the window if it was minimized.
        instance.setExtendedState(Frame.NORMAL);
        // Focus is sent to the name field every time the window is shown.
        instance.refresh();
        return instance;
    }

    /**
     * Inicializa los componentes y las acciones de esta pantalla.
     *
     * @param listener Lista que recibe el cliente agregado.
     */
    private ClienteFrame(CustomerListPanel listener) {
        super.setLayout(new BorderLayout());
        this.listener = listener;
        this.form = new CustomerFormPanel();
        this.form.hidePoints();
        this.saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png",
                KeyEvent.VK_G, 18);
        this.form.resetBalance(0.0F);
        this.icon = AppUtils.loadIcon("info.png");

        super.add(this.form, BorderLayout.CENTER);
        super.add(this.saveButton, BorderLayout.SOUTH);
        super.setTitle(AppStrings.ADD_LABEL + " CLIENTE");
        super.pack();
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        // Stays above other windows while it is open.
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.toFront();
        super.setIconImage(this.icon.getImage());
        // Hiding keeps the instance for reuse. windowClosing clears the form so the next show
        // starts empty.
        super.setDefaultCloseOperation(HIDE_ON_CLOSE);
        super.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent we) {
                form.clearForm();
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
        this.saveButton.addActionListener(this);
    }

    /**
     * Reacciona a los eventos producidos por los componentes de esta pantalla.
     *
     * @param ae Evento recibido.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == saveButton) {
            try {
                if (form.isFormValid()) {
                    // Capturar el cliente del formulario
                    Cliente customer;
                    if (form.isFormValid()) {
                        Cliente created = form.getCustomer();
                        // The generated id must be positive. Otherwise an SQLException is thrown,
                        // which is only logged, and the window stays open with the entered data.
                        int id = created.insert();
                        if (id <= 0) throw new SQLException("No se pudo obtener el id generado del cliente.");
                        created.setId(id);
                        // Cached before the list is notified.
                        RecordCache.put(created);
                        customer = created;
                    } else {
                        customer = null;
                    }
                    if (customer != null) {
                        if (listener != null) {
                            listener.addCustomer(customer);
                        }
                        AppUtils.showMessage(AppStrings.ADD_LABEL + " CLIENTE",
                                AppStrings.CUSTOMER_LABEL + " AGREGADO EXITOSAMENTE", 3);
                    }
                    form.clearForm();
                    // setVisible(false) does not fire windowClosing, so onClose is run explicitly
                    // here to match closing the window by hand.
                    super.setVisible(false);
                    if (onClose != null) {
                        onClose.run();
                    }
                } else {
                    AppUtils.showError(AppStrings.ADD_LABEL + " CLIENTE",
                            "FAVOR DE LLENAR TODOS LOS CAMPOS", 3);
                }
            } catch (SQLException ex) {
                // Database errors are only logged, and no message reaches the user.
                Logger.getLogger(ClienteFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Trae la ventana al frente y enfoca el campo del nombre.
     **/
    public final void refresh() {
        // Deferred so the focus requests run after pending show events.
        SwingUtilities.invokeLater(() -> {
            toFront();
            requestFocus();
            form.focusName();
        });
    }
}
