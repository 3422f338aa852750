package telrotia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import api.AppStrings;
import telrotia.placeholder.PlaceholderLabel;

/**
 * Campo de texto de una sola línea que convierte su contenido a mayúsculas y valida
 * la escritura.
 *
 * <p>Se admiten letras, dígitos y, si se definió mediante {@code setAllowedChars()}, un
 * conjunto de caracteres adicionales; sin ese conjunto se admite cualquier carácter. Los
 * apóstrofos y acentos agudos sueltos se rechazan. La longitud del texto escrito queda
 * limitada por el parámetro {@code maxLength}.
 *
 * <p><b>Fuente por defecto:</b> negrita.
 *
 * @see telrotia.placeholder.PlaceholderLabel
 */
public final class RestrictedTextField extends JTextField implements KeyListener 
{

    /** Longitud máxima permitida para el contenido del campo. */
    private final int maxLength;

    /**
     * Conjunto de caracteres admitidos además de los alfabéticos y numéricos. Un 
     * valor {@code null} indica que se admite cualquier carácter.
     */
    private char[] allowedChars;

    /**
     * Si es {@code true}, se rechazan los caracteres que ya aparecen en el texto.
     */
    private boolean allowDuplicates;

    /**
     * Construye el campo de texto restringido con contenido inicial, ancho de columnas, 
     * longitud máxima de entrada y texto de placeholder.
     *
     * <p>Usa una fuente en negrita de 15 puntos, muestra el placeholder en rojo y registra
     * el listener de teclado necesario para la validación de entrada.
     *
     * @param content  contenido inicial del campo.
     * @param columns  número de columnas físicas.
     * @param maxLength longitud máxima permitida para el texto del campo.
     * @param watermark texto del placeholder; se omite su creación si es vacío.
     */

    public RestrictedTextField(String content,int columns,int maxLength,String watermark) 
    {
        // The filter must be installed before setText so that the initial content is upper-cased
        // as well.
        installUpperCaseFilter(); // ← Antes de setText
        super.setText(content);
        super.setColumns(columns);
        super.setFont( new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15) );
        this.maxLength = maxLength;
        super.addKeyListener(this);
        // watermark must be non-null; an empty string creates no placeholder.
        if ( !watermark.isEmpty() )
        {
            final PlaceholderLabel placeholder= new PlaceholderLabel( watermark, this );
            placeholder.setForeground(Color.RED);
            placeholder.applyHalfOpacity(0.5f);
            placeholder.applyBoldItalic( Font.BOLD | Font.ITALIC );
        }
    }

    /**
     * Construye el campo de texto restringido con contenido inicial, ancho de columnas 
     * y longitud máxima de entrada, omitiendo el placeholder.
     *
     * <p>Registra el listener de teclado necesario para la validación de entrada.
     *
     * @param content   contenido inicial del campo.
     * @param columns   número de columnas físicas.
     * @param maxLength longitud máxima permitida para el texto del campo.
     * @param fontSize  tamaño en puntos de la fuente en negrita.
     */
    public RestrictedTextField(String content,int columns,int maxLength,int fontSize) 
    {
        installUpperCaseFilter(); // ← Antes de setText
        super.setText(content);
        super.setColumns(columns);
        super.setFont( new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize) );
        this.maxLength = maxLength;
        super.addKeyListener(this);
    }

    /**
     * Instala un {@link javax.swing.text.DocumentFilter} que convierte a mayúsculas todos los 
     * caracteres insertados o reemplazados en el documento.
     */
    private void installUpperCaseFilter() 
    {
        // setDocumentFilter exists only on AbstractDocument; with any other document no
        // upper-casing happens at document level.
        if (getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) getDocument()).setDocumentFilter(
                new DocumentFilter() {
                    @Override
                    public void insertString(final FilterBypass fb, final int offset,
                                            final String text, final AttributeSet attrs)
                                            throws BadLocationException {
                        // Paste and setText pass through here too, so all text reaching the
                        // document is upper-cased with the default locale's rules.
                        super.insertString(fb, offset,
                                        text != null ? text.toUpperCase() : null, attrs);
                    }

                    @Override
                    public void replace(final FilterBypass fb, final int offset, 
                                        final int length,String text,final AttributeSet attrs) throws BadLocationException {
                        super.replace(fb, offset, length,
                                    text != null ? text.toUpperCase() : null, attrs);
                    }
                });
        }
    }

    /**
     * Define el conjunto de caracteres admitidos durante la escritura, además de los 
     * alfabéticos y numéricos.
     *
     * @param chars array de caracteres permitidos; un valor {@code null} admite cualquier carácter.
     * @param bool  no se usa; {@link #allowDuplicates} siempre se establece en {@code false}.
     */
    public void setAllowedChars(final char chars[], final boolean bool) 
    {
        this.allowedChars = chars;
        this.allowDuplicates    = false;
    }

    public void setRestrictedChars(final char chars[], final boolean bool) { setAllowedChars(chars, bool); }

    public void setCharacterFilter(final char chars[], final boolean bool) { setAllowedChars(chars, bool); }

    /**
     * Procesa los eventos de tipo carácter: descarta apóstrofos y acentos agudos sueltos,
     * convierte a mayúsculas los caracteres alfabéticos minúsculos, y aplica el filtrado de
     * longitud y tipo. Los eventos que no satisfacen los criterios de validación son consumidos.
     *
     * @param event evento de teclado de tipo carácter.
     */
    @Override
    public void keyTyped( final KeyEvent event ) 
    {
        // Descartar apóstrofo y acento agudo sueltos:
        if ( event.getKeyChar() == '\'' ) 
        {
            // consume cannot be undone, so a later accept of true still leaves this key rejected.
            event.consume();
        }

        if ( event.getKeyChar() == '´' ) 
        {
            event.consume();
        }

        // Upper-casing first means the characters in allowedChars are compared in upper-case form,
        // so the set must list them in upper case.
        if ( Character.isLowerCase( event.getKeyChar() ) ) 
        {
            event.setKeyChar( Character.toUpperCase( event.getKeyChar() ) );
        }

        // Length is checked before insertion, so typing stops at maxLength characters. Paste and
        // setText do not go through this listener. With allowedChars null every character passes
        // the type test. allowDuplicates is always false, so the repeat check never rejects.
        final boolean accept =  this.getText().length() < this.maxLength &&
                          ( Character.isAlphabetic( event.getKeyChar() ) |              // letra
                            Character.isDigit( event.getKeyChar() )      |              // dígito
                            ( this.allowedChars == null || this.isCharEqual( event.getKeyChar() ) ) // caracter permitido
                          )
                          &&
                        !( this.allowDuplicates  && this.isRepeat( event.getKeyChar() ) )           // no es repetido
                          &&
                          event.getKeyChar() != '\'';

        if ( !accept ) event.consume();
    }

    /**
     * No realiza ninguna acción sobre las pulsaciones.
     *
     * @param event evento de teclado.
     */
    
    @Override
    public void keyPressed( KeyEvent event ) 
    {
        if ( !( event.isControlDown() && event.getKeyCode() == KeyEvent.VK_C )
             && !( event.isControlDown() && event.getKeyCode() == KeyEvent.VK_X )
             && event.isControlDown() ) 
        {
            event.getKeyCode();
        }
    }

    /**
     * Verifica si el carácter recibido pertenece al conjunto de caracteres permitidos definido
     * en {@link #allowedChars}.
     *
     * @param character carácter a evaluar.
     * @return {@code true} si el carácter está en el conjunto; {@code false} en caso contrario.
     */
    private boolean isCharEqual( final char character ) 
    {
        // Reached only when allowedChars is non-null, because of the short-circuit || in keyTyped.
        return String.valueOf( this.allowedChars ).indexOf( character ) != -1;
    }

    /**
     * Verifica si el carácter recibido ya aparece en el texto del campo.
     *
     * @param character carácter a evaluar.
     * @return {@code true} si el texto contiene el carácter; {@code false} en caso contrario.
     */
    private boolean isRepeat( final char character ) 
    {
        for ( int i = 0; i < getText().length(); i++ ) 
        {
            if ( getText().charAt( i ) == character ) return true;
        }
        return false;
    }

    /**
     * Vacía el campo al soltar la tecla Escape.
     *
     * @param event evento de teclado liberado.
     */
    @Override
    public void keyReleased( final KeyEvent event ) 
    {
        if ( event.getKeyCode() == KeyEvent.VK_ESCAPE ) super.setText("");            
    }
}
