package telrotia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import api.AppStrings;
import telrotia.placeholder.PlaceholderLabel;

/**
 * Campo de texto para entrada de valores numéricos (enteros y decimales) con validación
 * en tiempo de escritura mediante un DocumentFilter que determina de forma incremental si
 * el resultado de cada modificación del texto sería un número parcial válido según las
 * restricciones de la instancia.
 *
 * <p><b>Sintaxis numérica admitida</b>
 * <ul>
 *   <li>Signo {@code -} opcional al inicio.</li>
 *   <li>Parte entera: secuencia de dígitos, de longitud máxima configurable.</li>
 *   <li>Parte decimal opcional: punto separador y secuencia de dígitos, de longitud
 *       máxima configurable.</li>
 * </ul>
 *
 * <p><b>Durante la composición</b> los estados parciales intermedios se aceptan
 * (p.&nbsp;e., {@code "-"}, {@code "-."}, {@code "12."}), lo que permite al usuario
 * escribir secuencialmente sin que las teclas sean rechazadas prematuramente.
 *
 * <p><b>API pública</b>
 * <ul>
 *   <li>{@link #isValidNumber()} — indica si el campo contiene un valor numérico
 *       completo.</li>
 *   <li>{@link #getValue(float)} — devuelve el valor como {@code float}, o
 *       {@code 0.0f} si el campo está vacío o su contenido es inválido.</li>
 * </ul>
 *
 * @see telrotia.placeholder.PlaceholderLabel
 */
public final class NumericTextField extends JTextField 
{

    /** Número máximo de dígitos en la parte entera. */
    private final int maxIntegerDigits;

    /** Número máximo de dígitos en la parte decimal. */
    private final int maxDecimalDigits;

    // -----------------------------------------------------------------------
    // Constructores públicos
    // -----------------------------------------------------------------------

    /**
     * Crea el campo con fuente de 15 puntos, borrado con Escape y un placeholder
     * en rojo si el texto no es vacío.
     * @param columnsCount
     * @param placeholderText
     */

    public NumericTextField(int columnsCount, String placeholderText) 
    {
        // Positional arguments: 15-point font, Escape clears the field, at most 7 integer digits
        // and 5 decimal digits.
        this( columnsCount, 15, true, 7, 5);

        // placeholderText must be non-null; an empty string creates no placeholder.
        if( !placeholderText.isEmpty() )
        {
            final PlaceholderLabel placeholder= new PlaceholderLabel( placeholderText, this );
            placeholder.setForeground(Color.RED);
            placeholder.applyHalfOpacity(0.5f);
            placeholder.applyBoldItalic( Font.BOLD | Font.ITALIC );
        }
    }

    /**
     * Crea el campo con el tamaño de fuente indicado y borrado con Escape.
     * @param columnsCount
     * @param fontSize
     * */
    public NumericTextField(int columnsCount, int fontSize) 
    {
        this(columnsCount, fontSize, true, 7, 5);
    }

    /**
     * Crea el campo con el tamaño de fuente indicado y sin borrado con Escape.
     * @param columnsCount
     * @param fontSize
     * @param allowNegative no se usa
     * */
    public NumericTextField(int columnsCount, int fontSize, boolean allowNegative) 
    {
        // Escape clearing is off in this form, unlike the two-argument constructor.
        this(columnsCount, fontSize, false, 7, 5);
    }

    /**
     * Crea el campo con valores fijos (9 columnas, fuente de 18 puntos, 12 dígitos
     * enteros y 5 decimales); los argumentos no se usan.
     * @param columns
     * @param fontSize
     * @param integerDigits
     * @param decimalDigits
     */

    public NumericTextField(int columns, int fontSize, int integerDigits, int decimalDigits) 
    {
        this(9, 18, true, 12, 5);
    }

    // -----------------------------------------------------------------------
    // Constructor canónico (privado)
    // -----------------------------------------------------------------------

    /**
     * Construye el campo numérico con todos los parámetros requeridos.
     *
     * <p>Todos los constructores públicos delegan en este.
     *
     * @param columns       número de columnas físicas del campo de texto.
     * @param fontSize      tamaño en puntos de la fuente en negrita.
     * @param clearOnEscape {@code true} para vaciar el campo al soltar Escape.
     * @param integerDigits longitud máxima de la parte entera; se fuerza a {@code >= 1}.
     * @param decimalDigits longitud máxima de la parte decimal; se fuerza a {@code >= 0}.
     */
    private NumericTextField(int columns, int fontSize, boolean clearOnEscape, int integerDigits, int decimalDigits) 
    {
        super(columns);

        // Clamped so at least one digit before the dot is always allowed.
        this.maxIntegerDigits = Math.max(1, integerDigits);
        // With 0 decimal digits the dot is still accepted, as in "12.", because an empty decimal
        // part has length 0.
        this.maxDecimalDigits = Math.max(0, decimalDigits);

        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD , fontSize));

        // Instalar el DocumentFilter que intercepta todas las escrituras
        // al documento sin importar el origen (teclado, portapapeles, API).
        final NumericFilter filter = new NumericFilter(maxIntegerDigits, maxDecimalDigits);
        ((AbstractDocument) getDocument()).setDocumentFilter(filter);

        if (clearOnEscape) 
        {
            this.addKeyListener(new KeyAdapter() 
            {
                @Override
                public void keyReleased(final KeyEvent e) 
                {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) setText("");
                }
            });
        }
    }

    /**
     * Filtro de documento que valida en tiempo real el texto resultante de cada
     * operación de inserción o reemplazo.
     *
     * <p>La lógica de validación opera sobre la <em>cadena hipotética</em> que
     * resultaría de aplicar la modificación, sin mutar el documento hasta confirmar
     * que el estado resultante es sintácticamente admisible.
     */
    private static final class NumericFilter extends DocumentFilter 
    {
        private final int maxIntegerDigits;
        private final int maxDecimalDigits;

        NumericFilter(final int maxIntegerDigits, final int maxDecimalDigits) 
        {
            this.maxIntegerDigits = maxIntegerDigits;
            this.maxDecimalDigits = maxDecimalDigits;
        }

        @Override
        public void insertString( final FilterBypass fb, final int offset, final String input, final AttributeSet attrs) throws BadLocationException 
        {
            final Document doc = fb.getDocument();
            final String current = doc.getText(0, doc.getLength());
            final String filtered = filterInput(current, offset, input);

            if (!filtered.isEmpty()) 
            {
                super.insertString(fb, offset, filtered, attrs);
            }
            // Si ningún carácter es válido no se inserta nada.
        }

        @Override
        public void replace( final FilterBypass fb, final int offset, final int length, final String text, final AttributeSet attrs ) throws BadLocationException 
        {
            // Pure deletions, including setText("") from the Escape listener, skip filterInput
            // entirely.
            if (text == null || text.isEmpty()) 
            {
                super.replace(fb, offset, length, text, attrs);
                return;
            }

            final Document doc = fb.getDocument();
            final String current = doc.getText(0, doc.getLength());
            // The replaced range is removed before filtering, so the new text is judged against
            // what the document will hold. Replacing the "5" selected in "1234567" with "8"
            // passes; judged with the "5" still present, it would need 8 integer digits.
            final String before = current.substring(0, offset);
            final String after = current.substring(offset + length);
            final String filtered = filterInput(before + after, offset, text);

            if (!filtered.isEmpty()) 
            {
                // If nothing survives, the selected range is kept rather than deleted.
                super.replace(fb, offset, length, filtered, attrs);
            }
        }

        /**
         * Filtra la cadena {@code input} insertada en {@code offset} dentro del
         * documento cuyo contenido actual es {@code current}, conservando únicamente
         * los caracteres que, de forma individual, mantienen la validez parcial del
         * resultado.
         *
         * @param current contenido actual del documento.
         * @param offset  posición de inserción.
         * @param input   cadena que se desea insertar.
         * @return subcadena de {@code input} con los caracteres válidos conservados.
         */
        private String filterInput(final String current, final int offset, final String input) 
        {
            if (input == null) return "";

            final StringBuilder accepted = new StringBuilder();

            for (int i = 0; i < input.length(); i++) 
            {
                final char c = input.charAt(i);

                if (c == '-') 
                {
                    // A minus is accepted only as the very first character of the result: nothing
                    // may precede it, not even characters already accepted from this same input,
                    // and the text after it must not already start with a minus.
                    final String beforeCursor = current.substring(0, offset) + accepted;
                    final String afterCursor = current.substring(offset);
                    if (beforeCursor.isEmpty() && !afterCursor.startsWith("-")  &&  isValidPartial("-" + afterCursor)) accepted.append(c);
                } 
                else if (Character.isDigit(c) || c == '.') 
                {
                    // Each character is checked against the text with this input's earlier
                    // accepted characters already in place, so a pasted "1.2.3" keeps only the
                    // first dot and becomes "1.23". Other characters, including '+', are dropped
                    // silently.
                    final String candidate = current.substring(0, offset) + accepted + c + current.substring(offset);
                    if (isValidPartial(candidate)) accepted.append(c);
                }
            }
            return accepted.toString();
        }

        /**
         * Determina si {@code candidate} representa una expresión numérica válida o un
         * estado parcial intermedio admisible durante la composición:
         *
         * <ul>
         *   <li>{@code ""} y {@code "-"} son válidos como inicios de composición.</li>
         *   <li>A lo sumo un punto decimal se admite en la cadena.</li>
         *   <li>La longitud de la parte entera no supera {@link #maxIntegerDigits} en
         *       ningún estado.</li>
         *   <li>La longitud de la parte decimal no supera {@link #maxDecimalDigits} en
         *       ningún estado.</li>
         * </ul>
         *
         * @param candidate cadena resultante hipotética que se desea validar.
         * @return {@code true} si el estado es sintácticamente admisible; {@code false} en
         *         caso contrario.
         */
        private boolean isValidPartial(final String candidate) 
        {
            // The empty string and a lone minus pass so the user can clear the field or begin a
            // negative number.
            if (candidate.isEmpty()  ||  "-".equals(candidate)) return true;

            final String value = candidate.startsWith("-")  ? candidate.substring(1) : candidate;

            if (value.isEmpty()) return true;

            final long dotCount = value.chars().filter(ch -> ch == '.').count();

            if (dotCount > 1) return false;

            final int dotIndex = value.indexOf('.');

            if (dotIndex < 0)
            {
                // Sin punto decimal aún: la longitud total equivale a la parte entera.
                return value.length() <= this.maxIntegerDigits;
            }

            final String integerPart = value.substring(0, dotIndex);
            final String decimalPart = value.substring(dotIndex + 1);

            // Either side of the dot may be empty, so ".", "-." and "12." all pass. With the 7/5
            // limits, "1234567.12345" is the longest value accepted.
            return  integerPart.length()             <= this.maxIntegerDigits
                    &&  decimalPart.length()          <= this.maxDecimalDigits;
        }
    }

    /**
     * Indica si el campo contiene un valor numérico completo.
     *
     * <p>Se considera inválido un campo vacío, uno cuyo contenido sea un estado
     * parcial intermedio ({@code "-"}, {@code "."}, {@code "-."}, etc.) o un campo
     * cuyo contenido sea {@code null}.
     *
     * @return {@code true} si el campo contiene un número completamente especificado;
     *         {@code false} en caso contrario.
     */
    public boolean isValidNumber() 
    {
        final String value = getText();
        if (value == null) return false;

        final String trimmed = value.trim();
        // This is a list of rejected partial states, not a parse: any other text counts as valid.
        // Keep it in step with the list in getValue.
        return  !trimmed.isEmpty()
                &&  !".".equals(trimmed)
                &&  !"-".equals(trimmed)
                &&  !"-.".equals(trimmed)
                &&  !"+".equals(trimmed)
                &&  !"+.".equals(trimmed);
    }

    /**
     * Convierte el contenido del campo a {@code float}.
     *
     * <p>Devuelve {@code 0.0f} cuando el campo no contiene un valor numérico
     * completamente especificado o cuando la conversión falla.
     *
     * @param value no se usa.
     * @return valor numérico como {@code float}; {@code 0.0f} en cualquier caso
     *         indefinido o inválido.
     */
    public float getValue(float value) 
    {
        final String text = getText();
        if (text == null) return 0.0f;

        final String trimmed = text.trim();
        if (trimmed.isEmpty() 
            || ".".equals(trimmed) 
            || "-".equals(trimmed) 
            || "-.".equals(trimmed) 
            || "+".equals(trimmed) 
            || "+.".equals(trimmed)) return 0.0f;

        try 
        {
            // Float.parseFloat accepts filtered forms such as "12." and ".5". Because failures
            // also return 0, callers cannot tell a real 0 from invalid text without isValidNumber.
            return Float.parseFloat(trimmed);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }
}
