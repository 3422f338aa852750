package telrotia;

import api.AppStrings;
import app.cache.RecordCache;
import modelo.cliente.Cliente;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JPanel;

/**
 * Client filter for report and sales lists: a ClientComboBox, optionally headed by the "all"
 * entry (id 0, meaning no client filter).
 */
public final class ProductoSearchPanel extends JPanel {

    private final ClientComboBox combo;

    /** Clients from RecordCache when loadFromCache, else from the database. */
    public ProductoSearchPanel(boolean includeAll, boolean loadFromCache, int fontSize, boolean editable) {
        // With loadFromCache false, every construction queries the database. This constructor uses
        // a bold font at fontSize; the list constructor uses the application font.
        this(loadFromCache ? RecordCache.listAll() : new Cliente().listVisibles(true), includeAll, editable,
                new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
    }

    public ProductoSearchPanel(List<Cliente> clients, boolean includeAll, boolean editable) {
        this(clients, includeAll, editable, api.AppFonts.getFont());
    }

    private ProductoSearchPanel(List<Cliente> clients, boolean includeAll, boolean editable, Font font) {
        super(new BorderLayout());
        // includeAll puts the "all" entry (id 0) at the head of the combo.
        this.combo = new ClientComboBox(clients, includeAll, editable, font);
        this.add(combo, BorderLayout.CENTER);
    }

    /**
     * Returns the client selected in the combo. With includeAll, id 0 means no client filter.
     */
    public final Cliente getSelectedProducto() {
        return combo.getSelectedClient();
    }

    public final ClientComboBox getCombo() {
        return combo;
    }
}
