package telrotia;

import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizador de celdas que muestra el valor con el {@link Format} dado.
 */
public abstract class FormattedBaseField extends DefaultTableCellRenderer {

    private final Format format;

    /**
     * The format is fixed for the renderer's lifetime and applies to every cell it paints.
     */
    protected FormattedBaseField(final Format format) {
        super();
        this.format = format;
    }

    /**
     * Los valores que el formato no acepta se muestran tal cual.
     */
    @Override
    public void setValue(final Object value) {
        try {
            // Null skips the format and goes to the base renderer, which shows it as empty text.
            super.setValue(value == null ? value : this.format.format(value));
        } catch (final IllegalArgumentException e) {
            // Format.format throws IllegalArgumentException for a type it cannot format.
            super.setValue(value);
        }
    }
}
