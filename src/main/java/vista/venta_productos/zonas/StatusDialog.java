/*
 * Lets the user pick one of three fixed zone statuses in a modal dialog. It returns the chosen
 * text, or an empty string when the dialog isn't accepted.
 */
package vista.venta_productos.zonas;

import api.AppStrings;
import api.AppUtils;

import telrotia.OptionDialog;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class StatusDialog extends JOptionPane {

    private JComboBox<String> statusBox;
    private JPanel panel = new JPanel(new GridLayout(1, 2));

    public StatusDialog() {
        String[] statuses = {"PENDIENTE","EN RUTA","ENTREGADO"};
        statusBox = new JComboBox<>(statuses);
        statusBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));

        panel.add(new JLabel("Estado: "));
        panel.add(statusBox);
    }

    public final String chooseStatus(ZoneListPanel p) {
        int option = JOptionPane.showOptionDialog(p, panel, "Actualizar Estado de Zona", JOptionPane.OK_OPTION, JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("supplier_50x50.png"),
                OptionDialog.acceptCancelOptions(), statusBox);

        if (option == JOptionPane.OK_OPTION) {
            String selection = (String) statusBox.getSelectedItem();
            // An empty string means "no change": ZoneListPanel skips the status update when it
            // gets one, whether the dialog was cancelled or nothing was selected.
            return selection != null ? selection : "";
        } else {
            return "";
        }
    }

}
