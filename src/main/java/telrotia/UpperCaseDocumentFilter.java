/*
 * Uppercases every string inserted or put in place of existing text in the document it is set on,
 * passing null through unchanged so the default handling applies.
 */
package telrotia;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class UpperCaseDocumentFilter extends DocumentFilter
{
    @Override
    public final void insertString(DocumentFilter.FilterBypass fb,
                             int offset,
                             String string,
                             AttributeSet attr) throws BadLocationException
    {
        super.insertString(fb, offset, string != null ? string.toUpperCase() : null, attr);
    }

    @Override
    public final void replace(DocumentFilter.FilterBypass fb,
                        int offset,
                        int length,
                        String text,
                        AttributeSet attrs) throws BadLocationException
    {
        // Covers replacements such as text typed over a selection, not only plain inserts.
        super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs);
    }
}
