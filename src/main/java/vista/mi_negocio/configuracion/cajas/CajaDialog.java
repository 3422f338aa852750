/*
 * Shows a modal editor for a list of cajas, with a CajaPanel table in the centre and three buttons
 * below: one creates a caja, one renames the selected caja and one closes the dialog. The list
 * passed in is shared with the panel and its table model, so cajas added here also land in the
 * caller's list. The dialog is modal and is made visible at the end of the constructor, so
 * construction blocks until the dialog is disposed.
 */
package vista.mi_negocio.configuracion.cajas;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.TextInputDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.caja.Caja;

public final class CajaDialog extends JDialog implements ActionListener {

    private CajaPanel cajaPanel;
    private IconButton newButton, updateButton, closeButton;
    private List<Caja> cajas;

    /**
     * Every component and listener is set up before setVisible(true), which does not return for a
     * modal dialog until it closes. Anything placed after that call would run only once the dialog
     * is gone.
     */
    public CajaDialog(List<Caja> cajas) {
        super.setLayout(new BorderLayout());
        this.cajas = cajas;
        cajaPanel = new CajaPanel(cajas);
        newButton = new IconButton(AppStrings.ADD_LABEL + " NUEVO", "/i/pc_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        closeButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);
        super.add(cajaPanel, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new BorderLayout());
        JPanel buttonRow = new JPanel(new FlowLayout());
        buttonRow.add(newButton);
        buttonRow.add(updateButton);
        buttonRow.add(closeButton);
        southPanel.add(buttonRow, BorderLayout.SOUTH);
        super.add(southPanel, BorderLayout.SOUTH);
        newButton.addActionListener(this);
        updateButton.addActionListener(this);
        closeButton.addActionListener(this);
        super.setModal(true);
        super.setSize(450, 350);
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        try {
            // A blank answer does nothing. A new caja starts with balance 0.0 and receives the id
            // returned by insert() before it reaches the table, so the id column and CajaTable's
            // current-caja highlight both see the stored id.
            if (ae.getSource() == newButton) {
                TextInputDialog jd;
                (jd = new TextInputDialog("CAJA", "caja_50x50.png")).askText(this, "");
                String description;
                if (!(description = jd.getInput()).isEmpty()) {
                    if (!cajaPanel.hasDescripcion(description)) {
                        Caja caja;
                        (caja = new Caja(0.0F, description)).setId(caja.insert());
                        cajaPanel.addCaja(caja);
                    } else {
                        AppUtils.showAlert("CAJA", "LA CAJA YA EXISTE, ACTUALICE", 3);
                    }
                }
            }
            if (ae.getSource() == closeButton) {
                this.dispose();
            }
            if (ae.getSource() == updateButton) {
                if (!cajaPanel.hasSelection()) {
                    AppUtils.showAlert("INVÁLIDO",
                            "SELECCIONE CAJA A ACTUALIZAR", 5);
                    return;
                }
                if (cajaPanel.hasSelection()) {
                    Caja caja = cajaPanel.getSelectedCaja();
                    TextInputDialog jd;
                    (jd = new TextInputDialog("CAJA", "caja_35x35.png")).askText(this, caja.getDescripcion());
                    String description;
                    if (!(description = jd.getInput()).isEmpty()) {
                        // The check is an exact, case-sensitive match against every caja,
                        // including the selected one. So confirming the current description
                        // unchanged shows the duplicate alert instead of updating.
                        if (cajaPanel.hasDescripcion(description)) {
                            AppUtils.showAlert("CAJA", "YA EXISTE LA CAJA, VERIFIQUE", 3);
                        } else {
                            caja.actualizarDescripcion(description);
                            cajaPanel.updateCaja(caja);
                            AppUtils.showInfo("CAJA", "CAJA ACTUALIZADA", 3);
                        }
                    }
                } else {
                    AppUtils.showAlert("CAJA", "SELECCIONE LA CAJA A ACTUALIZAR", 3);
                }
            }
        } catch (Exception e) {
            // An exception from the input dialog, from insert() or from the update path ends up
            // here and is shown with its message, and the dialog stays open.
            AppUtils.showAlert("CONFIGURACIÓN",
                    e.getMessage(), 5);
        }
    }

}
