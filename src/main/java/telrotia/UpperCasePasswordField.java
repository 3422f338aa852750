/*
 * A password field that upper-cases letters both as they are typed and in setText, leaves digits
 * alone, and returns its content through getText as a String built from getPassword.
 */
package telrotia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

public final class UpperCasePasswordField extends JPasswordField {
    
    private static final long serialVersionUID = 1L;
    
    public UpperCasePasswordField(String contenido, int columnas) {
        super(contenido, 10);
        installUppercaseFilter();
    }
    
    public UpperCasePasswordField(int columnas) {
        super(16);
        installUppercaseFilter();
    }
    
    public UpperCasePasswordField() {
        installUppercaseFilter();
    }
    
    private void installUppercaseFilter() {
        this.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(KeyEvent e) {
                char caracter;
                // Only defined characters that are neither control characters nor digits are
                // rewritten; changing the event's character before the field handles it changes
                // what is inserted, e.g. 'a' is stored as 'A'.
                if (Character.isDefined(caracter = e.getKeyChar()) && !Character.isISOControl(caracter)
                        && !Character.isDigit(caracter)) {
                    e.setKeyChar(Character.toUpperCase(caracter));
                }
            }
        });
    }

    @Override
    public final String getText() {
        char[] contenido = getPassword();
        return new String(contenido);
    }

    @Override
    public final void setText(String content) {
        // Null clears the field. Otherwise each non-digit is upper-cased, e.g. "ab1c" becomes
        // "AB1C".
        if (null != content) {
            StringBuilder contentB = new StringBuilder();
            for (char caracter : content.toCharArray()) {
                if ((Character.isDigit(caracter))) {
                    contentB.append(caracter);
                } else {
                    contentB.append(Character.toUpperCase(caracter));
                }
            }
            super.setText(contentB.toString());
        } else {
            super.setText("");
        }
    }
}
