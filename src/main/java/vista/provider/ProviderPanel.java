package vista.provider;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import modelo.cliente.Proveedor;

import vista.provider.deleted.DeletedProvidersFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

/**
 *  ProviderPanel
 * EL usuario podra administrar los proveedores.
 * Donde podra agregar, editar y mostrar la informacion de algun proveedor.
 *
 */
public final class ProviderPanel extends JPanel implements ActionListener {

    /******************************************************************************
     * ATRIBUTOS.
     *****************************************************************************/
    private IconButton clearButton; // PARA LIMPIAR LA INFORMACION ESCRITA EN LOS FORMULARIOS.
    private IconButton newButton; // BOTON DE NUEVO PROVEEDOR.
    private IconButton saveButton; // BOTON DE GUARDAR PROVEEDOR (EN EL FORMULARIO).
    private IconButton trashButton; // BOTON PAPELERA.

    // PARA AGRUPAR LOS BOTONES.
    private JPanel topPanel;
    private JPanel eastPanel;

    // FORMULARIO DE PROVEEDOR.
    private ProviderForm form;



    private ProviderListPanel table;

    // FRAME DONDE SE PODRA GUARDAR NUEVOS PROVEEDORES.
    private ProviderFrame providerFrame;


    /**
     * Constructor de la clase.
     */
    public ProviderPanel() {
        // CONFIGURACION DE LA VENTANA.
        super(new BorderLayout());

        // BOTONERA (NORTE).
        topPanel = new JPanel(new FlowLayout());

        eastPanel = new JPanel(new BorderLayout());

        // PANEL DE FORMULARIO DE PROVEEDORES (NEW Y UPDATE).
        form = new ProviderForm();


        // TABLA DE PROVEEDORES.
        table = new ProviderListPanel(new Proveedor().findActive());


        // PANEL DE CADA BOTON.
        clearButton = new IconButton(AppStrings.CLEAR_DATA_LABEL, "/i/clear_25x25.png", AppStrings.CLEAR_DATA_LABEL + " DEL CLIENTE");
        saveButton = new IconButton(AppStrings.SAVE_DATA_LABEL, "/i/save-icon_35x35.png", KeyEvent.VK_G, 18);
        newButton = new IconButton(AppStrings.ADD_LABEL + " " + AppStrings.SUPPLIER_LABEL, "/i/add_customer_25x25.png", AppStrings.ADD_LABEL + " NUEVO " + AppStrings.SUPPLIER_LABEL);
        trashButton = new IconButton("PAPELERA", "/i/a/papelera_25x25.png", "PROVEEDORES ELIMINADOS");

        // AGREAMOS TODOS LOS BOTONES AL PANEL.
        topPanel.add(newButton);
        topPanel.add(clearButton);
        topPanel.add(trashButton);

        eastPanel.add(form, BorderLayout.CENTER);
        eastPanel.add(saveButton, BorderLayout.SOUTH);


        // SE AGREGAN LOS ELEMENTOS DEL FRAME.
        super.add(topPanel, BorderLayout.NORTH);
        super.add(table, BorderLayout.CENTER);
        super.add(eastPanel, BorderLayout.EAST);

        // AGREGANDO EVENTOS A LOS BOTONES.
        newButton.addActionListener(this);
        saveButton.addActionListener(this);
        clearButton.addActionListener(this);
        trashButton.addActionListener(this);

        // ESCUCHAR SELECCIÓN EN LA TABLA.
        table.table.getSelectionModel().addListSelectionListener( (ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting() && table.hasSelection()) {
                Proveedor selected = table.getSelectedProvider();
                form.fillForm(selected);
            }
        });
    }


    @Override
    public final void actionPerformed(ActionEvent event) {

        // BOTON DE Nuevo Proveedor.
        if (event.getSource() == newButton) {
            // MOSTRAMOS EL FORMULARIO DE AGREGAR NUEVO PROVEEDOR.
            if (providerFrame != null) {
                providerFrame.toFront();
                providerFrame.setVisible(true);
            }
            providerFrame = ProviderFrame.show(table);
        }

        // BOTON DE GUARDAR PROVEEDOR.
        if (event.getSource() == saveButton) {
            if (!form.isExistingProvider()) {
                AppUtils.showWarning(AppStrings.UPDATE_NOUN_LABEL, "SELECCIONE EL PROVEEDOR A ACTUALIZAR", 3);
                return;
            }

            if (!form.validateFields()) {
                AppUtils.showWarning(AppStrings.UPDATE_NOUN_LABEL, "FAVOR DE LLENAR TODOS LOS CAMPOS", 3);
                return;
            }

            Proveedor updated = form.readProvider();
            updated.update();

            // Actualiza en la lista.
            table.updateProvider(updated);

            // Limpia y muestra mensaje
            form.clearForm();
            AppUtils.showMessage(AppStrings.UPDATE_NOUN_LABEL, "ACTUALIZADO CORRECTAMENTE", 3);
        }


        // BOTON DE LIMPIAR PROVEEDOR (Formulario).
        if (event.getSource() == clearButton) { // LIMPIAR EL FORMULARIO.
            form.clearForm();
        }

        // BOTON DE PAPELERA.
        if (event.getSource() == trashButton) {
            DeletedProvidersFrame.showFrame();
        }
    }
}
