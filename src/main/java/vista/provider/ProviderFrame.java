/*
 * Window for registering a new supplier, kept as a single shared instance that show creates once
 * and brings back on later calls. Saving validates the ProviderForm, copies its data into a new
 * Proveedor, inserts it, stores it in DetailCache and appends it to the linked ProviderListPanel.
 * After a successful save the form is cleared and the window hidden but kept for reuse. The save
 * button is disabled and a wait cursor shown for the whole save, and both are restored in every
 * outcome.
 */
package vista.provider;

import api.AppStrings;
import api.AppUtils;

import app.cache.DetailCache;

import telrotia.IconButton;

import modelo.cliente.Proveedor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * ProviderFrame crea una ventana donde se podra guardar un nuevo Proveedor.
 */
public class ProviderFrame extends JFrame implements ActionListener {

    // ATRIBUTOS.
    private ProviderForm form;
    private IconButton saveButton;
    private ProviderListPanel provider;

    /**
     * Single window shared by all callers of show; it is created on the first call and never
     * replaced.
     */
    private static ProviderFrame instance = null;

    // METODO public static show, MMUESTRA LA VENTANA DE PROVEEDORES.
    public static ProviderFrame show(ProviderListPanel providerPanel) {
        if (instance == null) {
            instance = new ProviderFrame(providerPanel);
        } else if (providerPanel != null) {
            instance.provider = providerPanel;
        }

        instance.toFront();
        instance.setVisible(true);
        // Restores the window if it was minimized.
        instance.setExtendedState(JFrame.NORMAL);

        return instance;
    }



    /**
     * Private so that windows can be obtained only through show.
     */
    private ProviderFrame(ProviderListPanel provider) {
        this.provider = provider;
        AppUtils.configureFrame(this);
        super.setLayout(new BorderLayout());
        super.setSize(680, 520);
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setResizable(false);
        super.toFront();

        // SE CONTRUYE EL FORMULARIO.
        form = new ProviderForm();


        // BOTONES.
        saveButton = new IconButton(
                AppStrings.SAVE_LABEL, // ETIQUETA DEL BOTON DE GUARDAR
                "/i/save-icon_35x35.png", // RUTA DEL ICONO
                KeyEvent.VK_G, 18); // MNEMONICO


        // LISTA DE BOTONES.
        super.add(form, BorderLayout.CENTER);
        super.add(saveButton, BorderLayout.SOUTH);

        // AGREGANDO EVENTOS.
        saveButton.addActionListener(this);
    }


    // METODO createProvider, CREA EL NUEVO PROVEEDOR CON LOS DATOS DEL FORMULARIO.
    private Proveedor createProvider() throws SQLException {
        // Validating again here also marks empty required fields with the red border before
        // anything is written.
        if (!form.isComplete()) {
            return null;
        }

        Proveedor data = form.readProvider();
        // The seven-argument constructor builds a supplier without an id, so the record is always
        // inserted as new even if the form held an existing supplier's id.
        Proveedor created = new Proveedor(
                data.getNombre(),
                data.getTelefono(),
                data.getEmail(),
                data.getComentario(),
                data.getDiasPedido(),
                data.getDiasEntrega(),
                true);
        // The value returned by insert is stored as the id of the new supplier before it is cached
        // and shown.
        created.setId(created.insert());
        DetailCache.put(created);
        return created;
    }


    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == saveButton) {

            // Ignores clicks that arrive while a previous save is still running.
            if (!saveButton.isEnabled()) {
                return;
            }

            saveButton.setEnabled(false);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {

                if (form.isComplete()) {
                    Proveedor created = createProvider();

                    // AGREGAMOS EL NUEVO PROVEEDOR.
                    if (provider != null) {
                        // The panel is null when the window was first opened with show(null); the
                        // supplier is then saved but not added to any list.
                        provider.addProvider(created);
                    }

                    // MENSAJE DE CONFIRMACION.
                    AppUtils.showMessage(
                            AppStrings.ADD_LABEL + " " + AppStrings.SUPPLIER_LABEL,
                            AppStrings.SUPPLIER_LABEL + " AGREGADO EXITOSAMENTE",
                            3
                    );

                    // Clearing resets the form's id to zero and its borders, so the next opening
                    // starts as a new supplier.
                    form.clearForm();
                    super.setVisible(false);
                } else {
                    AppUtils.showWarning(AppStrings.ADD_LABEL + " " + AppStrings.SUPPLIER_LABEL, "FAVOR DE LLENAR TODOS LOS CAMPOS", 3);
                }
            } catch (SQLException ex) {
                // On a database error the window stays open with the typed data, so the user can
                // retry.
                JOptionPane.showMessageDialog(this, "Upps, no se guardaron los datos.\n Intentelo nuevamente.");
                Logger.getLogger(ProviderFrame.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Runs after success, warning or failure alike, so the button never stays
                // disabled.
                this.setCursor(Cursor.getDefaultCursor());
                saveButton.setEnabled(true);
            }
        }
    }
}
