/*
 * Shows a vertical column of bold check boxes, one per label, and converts their states to and
 * from a string of '1' and '0' characters in which position i matches check box i.
 */
package vista.opciones;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public final class PermissionsPanel extends JPanel
{
    private final String[] labels;
    private JCheckBox[] checkBoxes;

    public PermissionsPanel(String[] buttonLabels) {
        this.labels = buttonLabels;
        int numButtons = labels.length;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        checkBoxes = new JCheckBox[numButtons];
        for (int i = 0; i < numButtons; i++) {
            checkBoxes[i] = new JCheckBox(labels[i]);
            checkBoxes[i].setFont(new Font("Arial",Font.BOLD,20));
            checkBoxes[i].setAlignmentX(Component.LEFT_ALIGNMENT);
            add(checkBoxes[i]);
        }
    }

    /**
     * Clears every box first, then right-pads a short code with '0' so each box has a character.
     * With three boxes, "1" becomes "100" and checks only the first. Characters beyond the box
     * count are ignored, and a null code throws NullPointerException.
     */
    public final void setSelectionCode(String code) {
        for (JCheckBox cb : checkBoxes) cb.setSelected(false);

        if(code.length() < checkBoxes.length){
            String restCode = "";
            for(int i = code.length(); i < checkBoxes.length; i++){
                restCode = restCode+"0";
            }
            code = code + restCode;
        }

        for(int i = 0; i < checkBoxes.length; i++) {
            if(code.charAt(i) == '1')
                checkBoxes[i].setSelected(true);
        }

    }

    public final String getSelectionCode() {
        String code = "";
        for (JCheckBox cb : checkBoxes) {
            code = code + (cb.isSelected() ? "1" : "0");
        }
        return code;
    }

    public final JCheckBox[] getCheckBoxes() {
        return checkBoxes;
    }

}
