/*
 * A tab header label that keeps no text of its own: getText reads the title of the tab whose
 * component is the owning panel, or returns null when none matches.
 */
package vista;

import javax.swing.Icon;
import javax.swing.JLabel;

final class TabTitleLabel extends JLabel{
    // Atributos
    private TabTitlePanel owner;
    
    // Constructor
    TabTitleLabel(TabTitlePanel owner, Icon icon) {
        super(icon);
        this.owner = owner;
    }
    
    // Métodos
    @Override
    public final String getText() {
        int i;
        if(owner == null)
            return null;
        if((i = owner.tabbedPane.indexOfTabComponent(owner)) != -1)
            return owner.tabbedPane.getTitleAt(i);
        return null;
    }
}
