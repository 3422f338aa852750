package telrotia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import modelo.producto.Classification;

/**
 * Classification selector: a ClassificationComboBox in the center and a sync button on the east.
 * Twin of {@link ProductPanel}, which selects brands.
 */
public final class ProductoSelectorPanel extends JPanel implements ActionListener {

    private final ClassificationComboBox combo;
    private final IconButton syncButton;

    public ProductoSelectorPanel(boolean addEmpty) {
        super(new BorderLayout(5, 0));
        this.combo = new ClassificationComboBox(addEmpty);
        this.syncButton = new IconButton("", "/i/clasificacion_20x20.png", "SINCRONIZAR CLASIFICACIONES");
        this.syncButton.addActionListener(this);
        this.add(this.combo, BorderLayout.CENTER);
        this.add(this.syncButton, BorderLayout.EAST);
    }

    /**
     * Selects the entry with the same id; one not in the list is added and selected. Null does
     * nothing.
     */
    public final void setSelectedProducto(Classification item) {
        if (item == null) {
            return;
        }
        // Matching is by id, so another instance of an already listed classification selects that
        // entry instead of being added again.
        for (int i = 0; i < this.combo.getItemCount(); i++) {
            Classification current = this.combo.getItemAt(i);
            if (current != null && current.getId() == item.getId()) {
                this.combo.setSelectedIndex(i);
                return;
            }
        }
        // Added at the end of the list, then selected.
        this.combo.addItem(item);
        this.combo.setSelectedItem(item);
    }

    public final Classification getSelectedProducto() {
        // Null when nothing is selected.
        return (Classification) this.combo.getSelectedItem();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The check ensures only the sync button triggers a reload, even if this listener is
        // registered elsewhere.
        if (e.getSource() == syncButton) {
            this.combo.reload(true);
        }
    }

    public final void refresh() {
        this.combo.refreshIfChanged(false);
    }

    /**
     * An empty combo is left unchanged.
     */
    public final void selectFirstItem(int selectedId) {
        if (0 < this.combo.getItemCount()) {
            this.combo.setSelectedIndex(0);
        }
    }
}
