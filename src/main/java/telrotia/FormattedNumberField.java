package telrotia;

import java.text.NumberFormat;

import javax.swing.JTextField;

import api.AppUtils;

/**
 * Campo de texto con formato numérico automático heredero de {@link FormattedBaseField}.
 *
 * <p>El formato concreto se establece mediante {@link NumberFormat} en la invocación al
 * {@code super()}. En modo divisa el texto mostrado se formatea con
 * {@link AppUtils#formatAmount(float)}.
 *
 * <p>El texto se alinea a la derecha.
 *
 * <p>Las instancias deben obtenerse mediante las fábricas estáticas
 * {@link #newCurrencyField()}, {@link #newIntegerField()}, {@link #newPercentField()}
 * y {@link #newNumberField()}.
 *
 * @see FormattedBaseField
 */
public final class FormattedNumberField extends FormattedBaseField
{
    // -----------------------------------------------------------------------
    // Campo de instancia
    // -----------------------------------------------------------------------

    /**
     * {@code true} si el formato activo es de tipo divisa.
     */
    private final boolean currencyMode;

    // -----------------------------------------------------------------------
    // Constructor privado
    // -----------------------------------------------------------------------

    /**
     * Construye el campo con el {@link NumberFormat} indicado y configura la alineación
     * a derecha.
     *
     * @param format       instancia de {@link NumberFormat} que define el patrón de
     *                     formato.
     * @param currencyMode {@code true} si el campo debe tratarse como campo de divisa.
     */
    private FormattedNumberField( final NumberFormat format, final boolean currencyMode )
    {
        super(format);
        this.currencyMode = currencyMode;
        this.setHorizontalAlignment( JTextField.RIGHT );
    }

    // -----------------------------------------------------------------------
    // setValue override — formato de divisa explícito
    // -----------------------------------------------------------------------

    /**
     * Asigna el valor indicado al campo con formato de divisa, si
     * {@link #currencyMode} está activo, usando {@link AppUtils#formatAmount(float)}.
     *
     * <p>Si el valor es de tipo {@link Number} se convierte a {@code float} y se formatea
     * directamente. Si es de otro tipo se intenta parsear a {@code float} tras eliminar
     * los símbolos de divisa; si el parseo falla se delega en
     * {@link FormattedBaseField#setValue(Object)}.
     *
     * @param value valor a establecer; si es {@code null} el comportamiento
     *              queda delegado en {@link FormattedBaseField}.
     */
    @Override
    public void setValue( final Object value )
    {
        // Non-currency fields and null always take the base behaviour; only currency mode is
        // reformatted here.
        if ( ! this.currencyMode || value == null ) 
        {
            super.setValue( value );
            return;
        }

        if ( value instanceof Number )
        {
            // Values are narrowed to float first, so a long 16777217 is formatted as 16777216.
            this.setText( AppUtils.formatAmount( ((Number) value).floatValue() ) );
        } 
        else 
        {
            // Intentar parsear — el texto puede traer símbolo de divisa,
            // por lo que primero se limpia para obtener el valor numérico.
            try 
            {
                // Only these symbols are stripped. Grouping separators remain, so "1,234.50" fails
                // to parse and falls back to the base setValue.
                final String raw = value.toString().replace( "$", "" )
                                                .replace( "€", "" )
                                                .replace( "S/", "" )
                                                .replace( "Bs.", "" )
                                                .replace( "$U", "" )
                                                .trim();
                // Float.parseFloat always uses '.' as the decimal separator, whatever the locale.
                final float floatValue = Float.parseFloat( raw );
                this.setText( AppUtils.formatAmount( floatValue ) );
            } 
            catch ( final Exception ignored ) 
            {
                // Si no es parseable: comportamiento original.
                super.setValue( value );
            }       
        }
    }
    
    // -----------------------------------------------------------------------
    // Fábricas estáticas
    // -----------------------------------------------------------------------

    /**
     * Crea un campo configurado para entradas de divisa mediante
     * {@link NumberFormat#getCurrencyInstance()}.
     *
     * @return nueva instancia de {@link FormattedNumberField} en modo divisa.
     */
    public static FormattedNumberField newCurrencyField()
    {
        // Symbol and pattern follow the default locale at creation time.
        return new FormattedNumberField( NumberFormat.getCurrencyInstance(), true );
    }

    public static FormattedNumberField newMoneyField() { return newCurrencyField(); }

    /**
     * Crea un campo configurado para entradas numéricas enteras mediante
     * {@link NumberFormat#getIntegerInstance()}.
     *
     * @return nueva instancia de {@link FormattedNumberField} en modo entero.
     */
    public static FormattedNumberField newIntegerField()
    {
        // The integer format rounds half-even when formatting, so 2.5 shows as 2.
        return new FormattedNumberField( NumberFormat.getIntegerInstance(), false );
    }

    /**
     * Crea un campo configurado para entradas de porcentaje mediante
     * {@link NumberFormat#getPercentInstance()}.
     *
     * @return nueva instancia de {@link FormattedNumberField} en modo porcentaje.
     */
    public static FormattedNumberField newPercentField()
    {
        // Percent format multiplies by 100: 0.25 shows as 25%.
        return new FormattedNumberField( NumberFormat.getPercentInstance(), false );
    }

    /**
     * Crea un campo configurado para números generales mediante
     * {@link NumberFormat#getNumberInstance()}.
     *
     * @return nueva instancia de {@link FormattedNumberField} en modo numérico.
     */
    public static FormattedNumberField newNumberField()
    {
        return new FormattedNumberField( NumberFormat.getNumberInstance(), false );
    }
}
