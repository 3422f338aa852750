/*
 * A bold text area that stores letters in upper case, drops typed single quotes and the acute
 * accent, and can show a red, half-opaque, bold italic placeholder. Upper-casing happens in two
 * places: a document filter rewrites any inserted or replacing text, including pasted or set text,
 * and the key listener upper-cases each typed character before it reaches the document.
 */
package telrotia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import api.AppStrings;
import telrotia.placeholder.PlaceholderLabel;

public final class UpperCaseTextArea extends JTextArea {

    /**
     * placeH must not be null, since isEmpty is called on it; an empty string means no
     * placeholder.
     */
    public UpperCaseTextArea(int rows, int cols, String placeH) {
        super(rows, cols);

        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));

        // 1) Convertir letras a MAYÚSCULAS
        if (this.getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) this.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public final void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attrs)
                        throws BadLocationException {
                    // Null text is passed through unchanged, because calling toUpperCase on it
                    // would throw.
                    super.insertString(fb, offset, text != null ? text.toUpperCase() : null, attrs);
                }

                @Override
                public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                        throws BadLocationException {
                    // Covers typing over a selection and pasting, so replaced text is upper-cased
                    // the same way as inserted text.
                    super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs);
                }
            });
        }

        // 2) Bloquear comillas simples y el acento "´"
        this.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
            }

            @Override
            public final void keyTyped(KeyEvent e) {
                // The two checks run in turn; a consumed event stays consumed even though
                // toUpperCaseKey still runs on it afterwards.
                if (e.getKeyChar() == '\'') { // comilla simple
                    e.consume();
                }
                if (e.getKeyChar() == '´') { // acento
                    e.consume();
                }
                // aún podemos forzar mayúscula
                UpperCaseTextArea.toUpperCaseKey(e);
            }
        });

        // 3) Placeholder
        if (!placeH.isEmpty()) {
            PlaceholderLabel placeHLbl;
            (placeHLbl = new PlaceholderLabel(placeH, this)).setForeground(Color.RED);
            placeHLbl.applyHalfOpacity(0.5f);
            // Font.ITALIC + Font.BOLD equals ITALIC | BOLD, since the two flags are distinct bits,
            // so the placeholder is bold italic.
            placeHLbl.applyBoldItalic(Font.ITALIC + Font.BOLD);
        }
    }

    // Asegura MAYÚSCULAS mientras el usuario escribe.
    private static void toUpperCaseKey(KeyEvent e) {
        char ch;
        // Only lowercase letters change; digits, symbols and letters already in upper case pass
        // through as typed.
        if (Character.isLowerCase(ch = e.getKeyChar())) {
            e.setKeyChar(Character.toUpperCase(ch));
        }
    }
}
