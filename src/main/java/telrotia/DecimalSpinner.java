/*
 * A JSpinner for decimal values whose editor text field filters typed keys: it accepts digits and
 * a single dot, lets Enter through, and drops digits once the committed value is above the stored
 * upper bound. Both constructors set the model, a bold font and the upper bound. They then take
 * the default editor's text field and register the spinner itself as its key listener. Last, they
 * add select-all-on-focus and bind the plus and minus keys to the spinner's up and down actions.
 * The editor must be fetched after setModel, because setting a model can replace the editor.
 */
package telrotia;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import api.AppStrings;

public final class DecimalSpinner extends JSpinner implements KeyListener {
    
    private final SpinnerNumberModel model;
    private final JTextField editorField;
    private JComponent nextFocus;
    
    /**
     * Copy of the model's upper bound that keyTyped checks against: 500 with the no-argument
     * constructor, the max argument otherwise.
     */
    private float maxValue;

    public DecimalSpinner() {
        
        // Integer arguments pick the int overload, so this model holds Integer values from 0 to
        // 500 in steps of 1.
        this.model = new SpinnerNumberModel(0, 0, 500, 1);
        this.setModel(this.model);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        this.maxValue = 500;
        // Fetched only after setModel, because setModel can swap in a new editor and a listener on
        // the old editor's field would no longer see any keys.
        this.editorField = ((JSpinner.DefaultEditor) this.getEditor()).getTextField();
        this.editorField.addKeyListener(this);
        installFocusSelection();
        remapArrowKeys();
        
    }

    public DecimalSpinner(float min, float value, float max, float step) {
        
        // Float arguments widen to double, so this model holds Double values; e.g. (0.5f, 2.5f,
        // 10f, 0.5f) gives 0.5 to 10 in steps of 0.5 showing 2.5. SpinnerNumberModel throws
        // IllegalArgumentException unless min <= value <= max.
        this.model = new SpinnerNumberModel(value, min, max, step);
        this.setModel(this.model);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        this.maxValue = max;
        this.editorField = ((JSpinner.DefaultEditor) this.getEditor()).getTextField();
        this.editorField.addKeyListener(this);
        this.model.setValue((double) value);
        installFocusSelection();
        remapArrowKeys();
        
    }
    
    /**
     * Each time the editor gains focus its whole text is selected, so a typed digit replaces the
     * old number instead of being appended to it.
     */
    private void installFocusSelection() {
        this.editorField.addFocusListener(new FocusListener() {
            @Override 
            public final void focusGained(FocusEvent evt) {
                Component c = evt.getComponent();
                if (c instanceof JFormattedTextField) {
                    final JFormattedTextField ftf = (JFormattedTextField) c;
                    // Deferred with invokeLater so the selection is made after the formatted field
                    // finishes its own focus handling, which can reset the text and drop a
                    // selection made at once.
                    SwingUtilities.invokeLater(ftf::selectAll);
                }
            }

            @Override 
            public final void focusLost(FocusEvent evt) {
            }
        });
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        // Consuming a typed event drops the character before it reaches the editor; Enter is left
        // untouched.
        if (e.getKeyChar() == '\n' ? true : false) {
            // Enter se deja pasar sin cambios
        } else if (e.getKeyChar() == '.') {
            // Checks the editor text. For example, a text of "2.5" already has a dot, so a second
            // dot is rejected.
            if (this.editorField.getText().contains(".")) {
                e.consume();
            }
        } else if (!(Character.isDigit(e.getKeyChar()) || e.getKeyChar() == '.')) {
            // Any other character, including a minus sign or a letter, is dropped, so negative or
            // non-numeric text can't be typed.
            e.consume();
        } else {
            // getValue() is the model's last committed number, not the text being typed; going
            // through toString and parseFloat works for both the Integer and the Double model.
            float val = Float.parseFloat(this.getValue().toString());
            //limita el valor máximo
            if (val > this.maxValue) {
                e.consume();
            }
        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        //ignore
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        //ignore
    }

    // Las teclas + y - disparan las acciones de subir y bajar del spinner.
    private void remapArrowKeys() {
        // Reads the action key bound to the up arrow in the spinner's ancestor input map and binds
        // the main and keypad plus keys to it. Then it does the same for the down arrow with the
        // two minus keys, so these keys step the value while the editor has focus. If an arrow has
        // no binding, get returns null and put with null removes the plus or minus binding.
        InputMap im;
        Object upActionMapKey;
        (im = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)).put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0),
                upActionMapKey = im.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0),
                upActionMapKey);
        Object downActionMapKey;
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
                downActionMapKey = im.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0),
                downActionMapKey);
    }

}
