/*
 * Doctor management panel: a DoctorPanel table in the center and an edit form with a save button
 * on the east side. The add and clear buttons sit on top. Selecting a table row loads that doctor
 * into the form, and saving updates the record and the table row. New doctors are created through
 * the shared MedicoFrame, which adds them to this panel's table.
 */
package vista.doctor;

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

import modelo.cliente.Doctor;

public class MedicoPanel extends JPanel implements ActionListener {

    private IconButton clearButton;
    private IconButton addButton;
    private IconButton saveButton;
    private JPanel northPanel;
    private JPanel eastPanel;
    private MedicoFormPanel formulario;
    private DoctorPanel tablaPanel;
    /**
     * Last window returned by MedicoFrame.mostrar(); always the shared singleton.
     */
    private MedicoFrame medicoFrame;

    public MedicoPanel() {
        super(new BorderLayout());
        northPanel = new JPanel(new FlowLayout());
        eastPanel = new JPanel(new BorderLayout());
        formulario = new MedicoFormPanel();

        tablaPanel = new DoctorPanel();

        clearButton = new IconButton(
                AppStrings.CLEAR_DATA_LABEL,
                "/i/clear_25x25.png",
                KeyEvent.VK_L,
                AppStrings.CLEAR_DATA_LABEL + " DEL MEDICO",
                12
        );

        saveButton = new IconButton(
                AppStrings.SAVE_DATA_LABEL,
                "/i/save-icon_35x35.png",
                KeyEvent.VK_G,
                18
        );
        addButton = new IconButton(
                AppStrings.ADD_LABEL + " MEDICO",
                "/i/add_customer_25x25.png",
                AppStrings.ADD_LABEL + " MEDICO NUEVO"
        );

        northPanel.add(addButton);
        northPanel.add(clearButton);
        eastPanel.add(formulario, BorderLayout.CENTER);
        eastPanel.add(saveButton, BorderLayout.SOUTH);
        super.add(northPanel, BorderLayout.NORTH);
        super.add(tablaPanel, BorderLayout.CENTER);
        super.add(eastPanel, BorderLayout.EAST);

        addButton.addActionListener(this);
        saveButton.addActionListener(this);
        clearButton.addActionListener(this);

        // Ignores intermediate selection events while the user is still dragging, and events with
        // no selection. This avoids reloading the form for each step.
        tablaPanel.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && tablaPanel.hasSelection()) {
                formulario.setMedico(tablaPanel.getSelectedDoctor());
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addButton) {
            if (medicoFrame != null) {
                medicoFrame.toFront();
                medicoFrame.setVisible(true);
            }
            // Passing this panel's table makes the add window insert new doctors into it.
            medicoFrame = MedicoFrame.mostrar(tablaPanel);
        }

        if (e.getSource() == saveButton) {
            try {
                // An update needs a loaded record; after limpiar() or before any row is selected,
                // the id is 0 and saving is refused.
                if (!formulario.tieneMedico()) {
                    AppUtils.showWarning(
                            AppStrings.UPDATE_NOUN_LABEL,
                            "SELECCIONE EL MEDICO A ACTUALIZAR",
                            3
                    );
                    return;
                }

                if (formulario.validarCampos()) {
                    Doctor medico = formulario.getMedico();

                    // The record is updated before the table row, so the table changes only if
                    // update() did not throw.
                    medico.update();
                    tablaPanel.updateDoctor(medico);
                    formulario.limpiar();

                    AppUtils.showNotification(
                            AppStrings.UPDATE_NOUN_LABEL,
                            "ACTUALIZADO CORRECTAMENTE",
                            3
                    );

                } else {
                    AppUtils.showWarning(
                            AppStrings.UPDATE_NOUN_LABEL,
                            "FAVOR DE LLENAR TODOS LOS CAMPOS",
                            3
                    );
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(MedicoPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (e.getSource() == clearButton) {
            // Also resets the stored id, so Save warns until another row is selected.
            formulario.limpiar();

        }
    }
}
