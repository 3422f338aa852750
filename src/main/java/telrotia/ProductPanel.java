/*
 * A panel pairing a brand combo box with a button that reloads the brands. selectProduct selects a
 * brand by id, adds it to the list when no entry has that id, and then notifies BrandSelection.
 * refresh and the sync button both call into the combo, passing false and true respectively.
 */
package telrotia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import modelo.producto.Marca;
import seleccion.marca.BrandSelection;

public final class ProductPanel extends JPanel implements ActionListener {
    
    private BrandComboBox productCombo;
    private IconButton syncButton;
    private boolean ready;
    private int initialId;
    
    public ProductPanel() {
        this(false, 0);
    }
    
    private ProductPanel(boolean ready, int initialId) {
        super(new BorderLayout(5, 0));
        this.ready = false;
        this.initialId = 0;
        
        if(this.initialId > 0) {
            this.productCombo = new BrandComboBox(this.ready, this.initialId);
        } else {
            this.productCombo = new BrandComboBox(this.ready);
        }
        this.syncButton = new IconButton("", "/i/marca_20x20.png", "SINCRONIZAR MARCAS");
        this.syncButton.addActionListener(this);
        this.add(this.productCombo, BorderLayout.CENTER);
        this.add(this.syncButton, BorderLayout.EAST);
    }
    
    /**
     * Matches by id rather than by equals, so a Marca object loaded separately still selects the
     * existing entry. E.g. with ids [3, 7] and an item of id 9, the item is appended, giving [3,
     * 7, 9] with 9 selected. BrandSelection is notified in both cases. A null item returns at once
     * without notifying.
     */
    public final void selectProduct(Marca item) {
        if(item == null) {
            return;
        }
        // busca la marca por id; si no está en la lista se agrega
        int index = -1;
        int id = item.getId();
        for (int i = 0; i < this.productCombo.getItemCount(); i++) {
            Marca current;
            if ((current = this.productCombo.getItemAt(i)) != null && current.getId() == id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            this.productCombo.setSelectedIndex(index);
        } else {
            this.productCombo.addItem(item);
            this.productCombo.setSelectedItem(item);
        }
        BrandSelection.notifySelected(item);
    }
    
    public final Marca getSelectedProduct() {
        // Null when nothing is selected.
        return (Marca) this.productCombo.getSelectedItem();
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == syncButton) {
            this.productCombo.reload(true);
        }
    }
    
    public final void refresh() {
        this.productCombo.refreshIfChanged(false);
    }
    
    /**
     * Selects index 0 when the list has entries; an empty list is left alone.
     */
    public final void selectFirstItem(int selectedId) {
        if(0 < this.productCombo.getItemCount()) {
            this.productCombo.setSelectedIndex(0);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Overridden so enabling or disabling the panel also reaches the combo and the sync
        // button; the null checks cover a call made before those fields are assigned.
        super.setEnabled(enabled);
        if (this.productCombo != null) {
            this.productCombo.setEnabled(enabled);
        }
        if (this.syncButton != null) {
            this.syncButton.setEnabled(enabled);
        }
    }
}
