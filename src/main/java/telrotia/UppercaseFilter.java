/*
 * Document filter that upper-cases the text of every insert and replace before it reaches the
 * document.
 */
package telrotia;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filtro que convierte siempre a MAYÚSCULAS el texto insertado/reemplazado.
 */
final class UppercaseFilter extends DocumentFilter {

    @Override
    public final void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // Null text is passed on unchanged; toUpperCase uses the default locale, so the result can
        // vary by locale.
        super.insertString(fb, offset, string != null ? string.toUpperCase() : null, attr);
    }

    @Override
    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs);
    }
}
