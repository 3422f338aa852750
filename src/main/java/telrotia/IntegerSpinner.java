/*
 * A JSpinner for whole numbers whose editor accepts only typed digits, blocks Ctrl+C, Ctrl+X and
 * Ctrl+V, selects all text on focus and binds plus and minus to the up and down actions. When a
 * next component is set through setNextFocus, Enter in the editor moves focus to it. The
 * constructors build the model first and only then fetch the default editor's text field, because
 * setModel can swap the editor.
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

public final class IntegerSpinner extends JSpinner implements KeyListener {
    
    private final SpinnerNumberModel model;
    private final JTextField editorField;
    /**
     * Component that gets focus when Enter is typed; while null, which is the initial state, Enter
     * leaves focus where it is.
     */
    private JComponent nextFocus;

    public IntegerSpinner() {
        this.model = new SpinnerNumberModel(0, 0, 500, 1);
        this.setModel(this.model);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        this.editorField = ((JSpinner.DefaultEditor) this.getEditor()).getTextField();
        this.editorField.addKeyListener(this);
        installFocusSelection();
        remapArrowKeys();
    }

    /**
     * Arguments are clamped before the model is built, since SpinnerNumberModel rejects a value
     * outside min..max. A max below min becomes min, and an out-of-range value becomes min. E.g.
     * (50, 10, 5, 1) gives max 10 and value 10; (3, 10, 20, 1) gives value 10 and max 20.
     */
    public IntegerSpinner(int value, int minValue, int maxValue, int step) {
        
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        
        if (value > maxValue || value < minValue) {
            value = minValue;
        }
        
        this.model = new SpinnerNumberModel(value, minValue, maxValue, step);
        this.setModel(this.model);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        this.editorField = ((JSpinner.DefaultEditor) this.getEditor()).getTextField();
        this.editorField.addKeyListener(this);
        installFocusSelection();
        remapArrowKeys();
        
    }
    
    private void installFocusSelection() {
        this.editorField.addFocusListener(new FocusListener() {
            @Override
            public final void focusGained(FocusEvent evt) {
                Component c = evt.getComponent();
                JFormattedTextField ftf;
                if (c instanceof JFormattedTextField) {
                    ftf = (JFormattedTextField) c;
                    // Deferred so the selection is made after the field's own focus handling,
                    // which can reset its text.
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
        // Enter moves focus to nextFocus and is not consumed. Any non-digit, including '-' and
        // '.', is dropped, so only non-negative integers can be typed.
        if (e.getKeyChar() == '\n' ? true : false) {
            if (nextFocus != null) {
                nextFocus.requestFocus();
            }
        } else if (!Character.isDigit(e.getKeyChar())) {
            e.consume();
        }
        
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Consuming the key press stops the field's copy, cut and paste bindings, so clipboard
        // text can't get around the digit filter in keyTyped.
        if((e.isControlDown()) && ((e.getKeyCode() == KeyEvent.VK_C) || ((e.getKeyCode() == KeyEvent.VK_X) || ((e.getKeyCode() == KeyEvent.VK_V))))) { 
            e.consume();
        }
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        //ignore
    }

    /**
     * Sets the component Enter jumps to; null turns the jump off.
     */
    public final void setNextFocus(JComponent nextComp) {
        this.nextFocus = nextComp;
    }

    // Las teclas + y - disparan las acciones de subir y bajar del spinner.
    private void remapArrowKeys() {
        // Copies the up and down arrow bindings onto the main and keypad plus and minus keys, as
        // in the decimal spinner.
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
