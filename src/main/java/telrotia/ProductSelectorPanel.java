/*
 * A panel with an optional label, a supplier combo box and a sync button that reloads the combo.
 * Each constructor only records its flags, then runs buildComponents, addListeners and
 * layoutComponents in that order, because listeners and layout need the components to exist.
 * buildComponents chooses the combo's source: a supplier lambda returning active Proveedor
 * records, a preselected default id, or neither. selectById finds a supplier by id and leaves the
 * selection unchanged when none matches.
 */
package telrotia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import api.AppStrings;
import modelo.cliente.Proveedor;

public final class ProductSelectorPanel extends JPanel implements ActionListener {
    
    private IconLabel label;
    private SupplierComboBox combo;
    private IconButton syncButton;
    
    private final boolean showLabel;
    private final boolean showEmpty;
    private final boolean allowNull;
    /**
     * 0 means no preselected supplier. Only a positive id reaches the id-taking combo constructor,
     * unless useModelSupplier is set, in which case the id is passed as it is.
     */
    private int defaultId = 0;
    
    /**
     * Only the five-argument constructor sets this; with the other two it stays false.
     */
    private boolean useModelSupplier;
    
    public ProductSelectorPanel(boolean showLabel, boolean showEmpty, int defaultId, boolean useModelSupplier, boolean allowNull) {
        super(new BorderLayout());
        this.showLabel = showLabel;
        this.showEmpty = showEmpty;
        this.defaultId = defaultId;
        this.allowNull =  allowNull;
        this.useModelSupplier = useModelSupplier;
        buildComponents();
        addListeners();
        layoutComponents();
    }
    
    public ProductSelectorPanel(boolean showLabel, boolean showEmpty, boolean allowNull) {
        super(new BorderLayout());
        this.showLabel = showLabel;
        this.showEmpty = showEmpty;
        this.allowNull = allowNull;
        buildComponents();
        addListeners();
        layoutComponents();
    }

    public ProductSelectorPanel(boolean showLabel, boolean showEmpty, int defaultId, boolean allowNull) {
        super(new BorderLayout());
        this.showLabel = showLabel;
        this.defaultId = defaultId;
        this.showEmpty = showEmpty;
        this.allowNull = allowNull;
        buildComponents();
        addListeners();
        layoutComponents();
    }
    
    private void buildComponents() {
        if (showLabel) {
            label = new IconLabel(AppStrings.SUPPLIER_LABEL + " : ", "");
        }
        if(useModelSupplier) {
            // The combo gets a lambda instead of a list, so it holds a way to fetch the active
            // Proveedor records rather than the records themselves.
            combo = new SupplierComboBox(showEmpty, defaultId, () -> {
                return new Proveedor().findActive();
            });
        } else if (defaultId > 0) {
            combo = new SupplierComboBox(showEmpty, allowNull, defaultId);
        } else {
            combo = new SupplierComboBox(showEmpty, allowNull);
        }
        syncButton = new IconButton("", "/i/sync_20x20.png", AppStrings.SYNC_LABEL);
    }

    private void layoutComponents() {
        if (showLabel) {
            add(label, BorderLayout.WEST);
        }
        add(combo, BorderLayout.CENTER);
        add(syncButton, BorderLayout.EAST);
    }

    /**
     * Returns early on an empty combo. indexOf gives -1 when no supplier has the id, and the
     * bounds check then leaves the selection unchanged. E.g. with ids [4, 9], selectById(9) picks
     * index 1 and selectById(5) does nothing.
     */
    public final void selectById(int supplierId) {
        int count = combo.getItemCount();
        if (count == 0) {
            return;
        }
        int fIndex = indexOf(supplierId);
        if (fIndex >= 0 && fIndex < count) {
            combo.setSelectedIndex(fIndex);
        }
    }

    public final Proveedor getSelected() {
        return (Proveedor) combo.getSelectedItem();
    }

    private void addListeners() {
        syncButton.addActionListener(this);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == syncButton) {
            combo.reload();
        }
    }

    /**
     * Exposes the combo itself, so callers can add listeners to it or change it directly.
     */
    public final SupplierComboBox getCombo() {
        return combo;
    }

    /**
     * First index whose supplier has the given id, skipping null entries, or -1 if there is none.
     */
    private int indexOf(int supplierId) {
        for(int i = 0; i < combo.getItemCount(); i++) {
            Proveedor po;
            if((po = combo.getItemAt(i)) != null && po.getId() == supplierId) {
                return i;
            }
        }
        return -1;
    }
}
