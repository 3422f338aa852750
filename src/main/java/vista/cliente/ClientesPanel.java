/*
 * Lays out the customer screen: a toolbar at the top, the customer list in the center and an edit
 * form with a save button on the east. Selecting a row in the list loads that customer into the
 * form, and the save button writes the form back and pushes the result into the list. New
 * customers are entered in a separate single-instance ClienteFrame that receives this panel's
 * list, so customers it inserts show up here. The zones and trash buttons open their own windows.
 */
package vista.cliente;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import modelo.cliente.Cliente;

/**
 * Coordina el panel principal de administración de clientes. Integra la lista
 * de clientes con el formulario lateral y crea nuevos clientes desde una
 * ventana separada.
 */
public class ClientesPanel extends JPanel implements ActionListener {

    private IconButton clearButton;
    private IconButton newButton;
    private IconButton saveButton;
    private IconButton zonesButton;
    private IconButton trashButton;
    private JPanel topPanel;
    private JPanel eastPanel;
    private CustomerFormPanel customerForm;
    private CustomerListPanel clienteList;
    /**
     * Holds whatever ClienteFrame.show last returned; since show reuses one static instance, this
     * is that shared window.
     */
    private ClienteFrame clienteFrame;

    /**
     * Construye el panel de clientes y conecta la selección de la lista con el
     * formulario de edición.
     */
    public ClientesPanel() {
        super(new BorderLayout());
        topPanel = new JPanel(new FlowLayout());
        eastPanel = new JPanel(new BorderLayout());
        customerForm = new CustomerFormPanel();
        clienteList = new CustomerListPanel();

        clearButton = new IconButton(AppStrings.CLEAR_DATA_LABEL, "/i/clear_25x25.png",
                KeyEvent.VK_L, AppStrings.CLEAR_DATA_LABEL + " DEL CLIENTE", 12);
        saveButton = new IconButton(AppStrings.SAVE_DATA_LABEL, "/i/save-icon_35x35.png",
                KeyEvent.VK_G, 18);
        zonesButton = new IconButton("ZONAS", "/i/clear_25x25.png",
                KeyEvent.VK_L, AppStrings.CLEAR_DATA_LABEL + " DEL CLIENTE", 12);

        newButton = new IconButton(AppStrings.ADD_LABEL + " CLIENTE",
                "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " CLIENTE NUEVO");
        trashButton = new IconButton("PAPELERA", "/i/a/papelera_25x25.png",
                "CLIENTES ELIMINADOS");
        topPanel.add(zonesButton);
        topPanel.add(newButton);
        topPanel.add(clearButton);
        topPanel.add(trashButton);
        eastPanel.add(customerForm, BorderLayout.CENTER);
        eastPanel.add(saveButton, BorderLayout.SOUTH);
        super.add(topPanel, BorderLayout.NORTH);
        super.add(clienteList, BorderLayout.CENTER);
        super.add(eastPanel, BorderLayout.EAST);

        newButton.addActionListener(this);
        zonesButton.addActionListener(this);
        saveButton.addActionListener(this);
        clearButton.addActionListener(this);
        trashButton.addActionListener(this);
        // Adjusting events are ignored, so a mouse drag loads the form once, when the selection
        // settles.
        clienteList.customerTable.getSelectionModel().addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()) {
                if(clienteList.hasSelection()) {
                    Cliente customer = clienteList.getSelectedCustomer();
                    if (customer != null) {
                        // The form gets a new Cliente built from the selected id, not the list's
                        // own object.
                        customerForm.loadCustomer(new Cliente(customer.getId()));
                    }
                }
            }
        });
    }

    /**
     * Reacciona a los eventos producidos por los componentes de esta pantalla.
     *
     * @param ae Evento recibido.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == newButton) {
            if (clienteFrame != null) {
                clienteFrame.toFront();
                clienteFrame.setVisible(true);
            }
            // show creates the window on first use and otherwise rebinds its listener to
            // clienteList, then brings it forward and refocuses its name field.
            clienteFrame = ClienteFrame.show(clienteList);
            // These resets act on this panel's side form, not on the form inside ClienteFrame.
            customerForm.resetBalance(0.0F);
            customerForm.resetCreditText(0.0F);
            customerForm.setNoCreditLimit(true);
            customerForm.setCreditEditable(false);
        }
        if (ae.getSource() == saveButton) {
            try {
                // An update needs a customer already loaded from the list, so a form without an id
                // is refused before any field validation.
                if (!customerForm.hasCustomerId()) {
                    AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL, "SELECCIONE EL CLIENTE A ACTUALIZAR", 3);
                }else if (!customerForm.validateRequiredFields()) {
                    AppUtils.showError(AppStrings.UPDATE_NOUN_LABEL,
                            "FAVOR DE LLENAR TODOS LOS CAMPOS", 3);
                    return;
                } else {
                    // The form is cleared and success shown only after reload and the list update
                    // return, so a RuntimeException from either is logged and leaves the entered
                    // data on screen.
                    var customer = customerForm.getCustomer();
                    customer.reload();
                    clienteList.updateCustomer(customer);
                    customerForm.clearForm();
                    AppUtils.showMessage(AppStrings.UPDATE_NOUN_LABEL, "ACTUALIZADO CORRECTAMENTE", 3);
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(ClientesPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (ae.getSource() == clearButton) {
            customerForm.clearForm();
        }
        if (ae.getSource() == zonesButton) {
            vista.venta_productos.zonas.ZonesFrame.showInstance();
        }
        if (ae.getSource() == trashButton) {
            vista.clientes.eliminados.ClientesEliminadosFrame.mostrar();
        }
    }
}
