/*
 * Single reusable window for adding a new doctor, built around a MedicoFormPanel and a save
 * button. mostrar() creates or reuses the instance and points it at the caller's DoctorPanel.
 * Saving validates the form, inserts the Doctor, caches it in ProfileCache and adds it to that
 * table. It then clears the form, hides the window and runs the onClose callback. Closing through
 * the title bar also clears the form and runs the callback.
 */
package vista.doctor;

import api.AppStrings;
import api.AppUtils;

import app.cache.ProfileCache;

import telrotia.IconButton;

import java.awt.BorderLayout;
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

import modelo.cliente.Doctor;

public class MedicoFrame extends JFrame implements ActionListener {

    private MedicoFormPanel formulario;
    private IconButton guardarButton;

    private DoctorPanel tablaPanel;
    /**
     * Shared across all callers; hidden rather than disposed, so later mostrar() calls reuse it.
     */
    private static MedicoFrame instance;
    private ImageIcon icon;
    /**
     * Optional callback run both after a successful save and when the window is closed.
     */
    private Runnable onClose;

    public final void setOnClose(Runnable r) {
        this.onClose = r;
    }

    public static MedicoFrame mostrar(DoctorPanel tabla) {
        if (instance == null) {
            instance = new MedicoFrame(tabla);
        } else {
            // Reused windows are redirected to the latest table so new doctors are added there.
            instance.tablaPanel = tabla;
        }

        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(JFrame.NORMAL);
        instance.enfocar();

        return instance;
    }

    private MedicoFrame(DoctorPanel tabla) {
        this.tablaPanel = tabla;
        formulario = new MedicoFormPanel();
        guardarButton = new IconButton(
                AppStrings.SAVE_LABEL,
                "/i/save-icon_35x35.png",
                KeyEvent.VK_G,
                18
        );

        icon = AppUtils.getIcon("info.png");
        super.setTitle(AppStrings.ADD_LABEL + " MEDICO");

        super.setLayout(new BorderLayout());
        super.setSize(600, 360);
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.toFront();
        super.setIconImage(icon.getImage());
        // HIDE_ON_CLOSE keeps the singleton alive; the listener below clears the form so the next
        // opening starts blank.
        super.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                formulario.limpiar();
                if (onClose != null) {
                    onClose.run();
                }
            }
        });

        super.add(formulario, BorderLayout.CENTER);
        super.add(guardarButton, BorderLayout.SOUTH);

        guardarButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == guardarButton) {
            try {
                if (formulario.esValido()) {

                    Doctor medico;

                    if (formulario.esValido()) {
                        medico = formulario.getMedico();
                        // insert() returns the new record's id, which is set on the object before
                        // it is cached and shown in the table.
                        int id = medico.insert();
                        medico.setId(id);
                        ProfileCache.put(medico);
                    } else {
                        medico = null;
                    }

                    if (medico != null) {

                        if (this.tablaPanel != null) {
                            this.tablaPanel.addDoctor(medico);
                        }

                        AppUtils.showNotification(
                                AppStrings.ADD_LABEL + " MEDICO",
                                "MEDICO AGREGADO EXITOSAMENTE",
                                3
                        );

                    }

                    // After a successful insert the form is cleared and the window hidden. Invalid
                    // input shows a warning instead and leaves the window open.
                    formulario.limpiar();
                    super.setVisible(false);
                    if (onClose != null) {
                        onClose.run();
                    }

                } else {
                    AppUtils.showWarning(
                            AppStrings.ADD_LABEL + " MEDICO",
                            "FAVOR DE LLENAR TODOS LOS CAMPOS",
                            3
                    );

                }
            } catch (RuntimeException ex) {
                Logger.getLogger(MedicoFrame.class.getName()).log(Level.SEVERE, null, ex);

            }
        }
    }

    /**
     * Deferred to the event thread so the window is shown before focus is moved to the name field.
     */
    public final void enfocar() {
        SwingUtilities.invokeLater(() -> {
            toFront();
            requestFocus();
            formulario.enfocarNombre();
        });
    }
}
