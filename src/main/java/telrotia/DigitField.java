package telrotia;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

import api.AppStrings;

public final class DigitField extends JTextField implements KeyListener {

    private final int maxLength;   // Longitud máxima.

    public DigitField(int columns, int maxLength) {
        super(columns);
        this.maxLength = maxLength;
        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        super.addKeyListener(this);
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
        // The length check uses the text from before this keystroke. Once the field is at
        // maxLength, every typed digit is dropped, even over a selection.
        if (!Character.isDigit(evt.getKeyChar()) || this.getText().length() >= this.maxLength) {// Solo se permiten caracteres de tipo digito.
            evt.consume();    // Se anula el evento si no es numérico ó si ya tiene el máximo de tamaño.
        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_C)) {
            // copiar está permitido
        } else if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_X)) {
            e.consume();
        }

    }

    @Override
    public final void keyReleased(KeyEvent e) {
        // Escape clears the field on key release.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.setText("");
        }
    }
}
