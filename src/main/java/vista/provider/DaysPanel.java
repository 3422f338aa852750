package vista.provider;

import telrotia.TitledEtchedBorder;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * DaysPanel: control visual para seleccionar días de la semana.
 */
public final class DaysPanel extends JPanel {

    // ATRIBUTOS.
    private String[] dayNames = {
            "LUNES", "MARTES", "MIERCOLES",
            "JUEVES", "VIERNES", "SABADO", "DOMINGO"
    };

    private JCheckBox[] checkBoxes;

    // CONSTRUCTOR DE LA CLASE.
    public DaysPanel(String title) {
        super();
        super.setBorder(new TitledEtchedBorder(title));
        super.setLayout(new GridLayout(2, 5, 6, 4));

        checkBoxes = new JCheckBox[7];

        for (int i = 0; i < checkBoxes.length; ++i) {
            checkBoxes[i] = new JCheckBox(dayNames[i]);
            super.add(checkBoxes[i]);
        }
    }


    // SET DAYS, ESTABLECE LOS DIAS AL FORMULARIO.
    public final void setDays(String mask) {
        clearDays();

        for (int i = 0; i < checkBoxes.length; ++i) {
            if (mask.charAt(i) == '1')
                checkBoxes[i].setSelected(true);
        }
    }


    // METODO clearDays, REINICIA LA SELECCIÓN DE LOS DIAS.
    public final void clearDays() {
        for (JCheckBox cb : checkBoxes) {
            cb.setSelected(false);
        }
    }


    // METODO getDays, OBTIENE LOS DIAS SELECCIONADOS.
    public final String getDays() {
        String result = "";

        for (JCheckBox cb : checkBoxes)
            result += cb.isSelected() ? "1" : "0";

        return result; // "1010101"
    }
}
