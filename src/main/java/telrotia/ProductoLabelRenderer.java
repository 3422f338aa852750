package telrotia;

import api.AppFonts;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderizador de listas con la fuente de la aplicación y la alineación horizontal dada
 * (constantes de SwingConstants; 0 = centrado).
 */
public final class ProductoLabelRenderer extends DefaultListCellRenderer {

    private final int alignment;

    public ProductoLabelRenderer(int alignment) {
        super();
        this.alignment = alignment;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The base call sets the text, colours and border for the selection state. Font and
        // alignment are set afterwards so they override its defaults.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setFont(AppFonts.getFont());
        setHorizontalAlignment(alignment);
        return this;
    }
}
