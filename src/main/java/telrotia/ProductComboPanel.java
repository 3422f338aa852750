/*
 * A panel pairing a zone combo box with a sync button that reloads the zones. The constructor used
 * decides how the combo is built: from a ready flag with an optional initial id and state, or from
 * a supplied list. The stored state string is passed on every reload and clear, so later reloads
 * keep the state chosen at construction.
 */
package telrotia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;

import api.AppStrings;
import modelo.zona.Zona;

public final class ProductComboPanel extends JPanel implements ActionListener {
    
    private ZoneComboBox combo;
    private IconButton syncButton;
    private boolean ready;
    private int initialId;
    /**
     * Handed to reloadZones and ensureZones; the list constructor leaves it at "PENDIENTE".
     */
    private String initialState = "PENDIENTE";
    
    public ProductComboPanel() {
        this(false, 0, "PENDIENTE");
    }
    
    public ProductComboPanel(boolean ready, int initialId, String initialState) {
        super(new BorderLayout(5, 0));
        this.ready = ready;
        this.initialId = initialId;
        this.initialState = initialState;
        // Only a positive id picks the combo constructor that also takes the id and state; 0 or a
        // negative id, as with the no-argument constructor, uses the ready-only form.
        if(this.initialId > 0) {
            this.combo = new ZoneComboBox(this.ready, this.initialId, this.initialState);
        } else {
            this.combo = new ZoneComboBox(this.ready);
        }
        this.syncButton = new IconButton("", "/i/sync_20x20.png", AppStrings.SYNC_LABEL);
        addListeners();
        layoutComponents();
    }
    
    public ProductComboPanel(List<Zona> itemList) {
        super(new BorderLayout(5, 0));
        this.combo = new ZoneComboBox(itemList);
        this.syncButton = new IconButton("", "/i/sync_20x20.png", AppStrings.SYNC_LABEL);
        addListeners();
        layoutComponents();
    }
    
    private void layoutComponents() {
        add(this.combo, BorderLayout.CENTER);
        add(this.syncButton, BorderLayout.EAST);
    }
    
    /**
     * Linear scan that selects the first zone with a matching id and skips null entries. If no
     * zone matches, the current selection stays unchanged.
     */
    public final void selectById(int itemId) {
        for(int k = 0; k < this.combo.getItemCount(); k++) {
            Zona item;
            if((item = this.combo.getItemAt(k)) != null && item.getId() == itemId) {
                this.combo.setSelectedIndex(k);
                break;
            }
        }
    }
    
    public final Zona getSelected() {
        // Null when nothing is selected.
        return (Zona) this.combo.getSelectedItem();
    }
    
    public final Zona getSelectedValue() {
        return getSelected();
    }
    
    private void addListeners() {
        this.syncButton.addActionListener(this);
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == syncButton) {
            this.combo.reloadZones(this.initialState, true);
        }
    }
    
    public final void clearState() {
        this.combo.ensureZones(this.initialState, false);
    }
    
    @Override
    public final void setEnabled(boolean b) {
        // Overridden so that enabling or disabling the panel also reaches the combo and the
        // button; the null checks cover a call made before those fields are assigned.
        super.setEnabled(b);
        if(this.combo != null) {
            this.combo.setEnabled(b);
        }
        if(this.syncButton != null) {
            this.syncButton.setEnabled(b);
        }
    }
}
