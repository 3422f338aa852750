/*
 * Collects a name and a delivery date for a new zone in a modal option dialog. If the user accepts
 * with a non-empty name and a date, it inserts the zone, stores the returned id on it and puts it
 * in ConfigCache. The input panel is built once in the constructor, and showDialog reads its
 * fields after the dialog closes.
 */
package vista.venta_productos.zonas;

import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.RestrictedTextField;

import app.cache.ConfigCache;

import modelo.zona.Zona;

import java.awt.GridLayout;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NewZoneDialog extends JOptionPane {

    private RestrictedTextField nameField;
    private JDateChooser dateChooser;
    private JPanel panel = new JPanel(new GridLayout(2, 2));

    public NewZoneDialog() {
        nameField = new RestrictedTextField("", 15, 15, "");
        dateChooser = new JDateChooser(new Date());
        // Dates before the moment the dialog was built can't be picked.
        dateChooser.setMinSelectableDate(new Date());
        panel.add(new JLabel("Nombre : "));
        panel.add(nameField);
        panel.add(new JLabel("Fecha de entrega : "));
        panel.add(dateChooser);
    }

    public final void showDialog(ZoneListPanel parent) {
        String ok = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
                + NewZoneDialog.class.getResource("/i/ok_25x25.png") + "\"></td>"
                + "<td valign=\"middle\">&nbsp;Aceptar</td></tr></table></html>";
        String no = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
                + NewZoneDialog.class.getResource("/i/cancel_red_25x25.png") + "\"></td>"
                + "<td valign=\"middle\">&nbsp;Cancelar</td></tr></table></html>";
        Object[] options = {ok,no};
        ImageIcon icon = AppUtils.loadIcon("supplier_50x50.png");
        int option = JOptionPane.showOptionDialog(parent, panel, "Información de Zonas programadas", JOptionPane.OK_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, nameField);

        // showOptionDialog returns the index of the chosen option, and OK_OPTION is 0, so this
        // matches the first option, the "Aceptar" label.
        if (option == JOptionPane.OK_OPTION) {
            String name = nameField.getText();
            String fecha = AppUtils.formatDate(dateChooser.getDate());

            // The zone is only saved when the name has text and a date is chosen; otherwise the
            // dialog closes and nothing is stored.
            boolean missingData = name.isEmpty() || dateChooser.getDate() == null;
            if (!missingData) {
                Zona zona = new Zona(name, fecha, "PENDIENTE", true);
                // The id returned by insert is set on the zone before caching, so the cached
                // object carries it.
                int id = zona.insert();
                zona.setId(id);
                ConfigCache.put(zona);
            }
        }
    }


}
