/*
 * Builds a tab header made of a label that mirrors the tab's title and a small close button.
 * Clicking the button asks for confirmation, removes the tab that holds this panel as its
 * component, selects the tab before it and reports the close through AppUtils.notifyEvent. The
 * tab's position is looked up at click time rather than stored, because positions shift as other
 * tabs are closed.
 */
package vista;

import api.AppUtils;

import telrotia.ConfirmDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public final class TabTitlePanel extends JPanel{
    // Atributos
    final JTabbedPane tabbedPane;
    private final ImageIcon icon;
    private final int tabIndex;
    
    // Constructor
    public TabTitlePanel(JTabbedPane tabbedPane, ImageIcon icon, int tabIndex) {        
        this.tabbedPane = tabbedPane;
        this.icon = icon;
        this.tabIndex = tabIndex;
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setBorder(new EmptyBorder(5, 2, 2, 2));
        setOpaque(false);
        TabTitleLabel titleLabel = new TabTitleLabel(this, this.icon);
        titleLabel.setBorder(new EmptyBorder(0,0,0,10));
        add(titleLabel);
        add(new CloseTabButton());
    }
    
    private final class CloseTabButton extends JButton {
        // Atributos
        private TabTitlePanel owner;
        
        // Constructor
        CloseTabButton() {
            super("x");
            this.owner = TabTitlePanel.this;
            setPreferredSize(new Dimension(15, 15));
            setToolTipText("Cerrar pestaña");
            setContentAreaFilled(false);
            //Hacemos que no se dibuje el borde del botón ni se tome el foco
            setBorder(new EtchedBorder());
            setBorderPainted(false);
            // Not focusable and driven by mouseClicked, so the button can only be used with the
            // mouse.
            setFocusable(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public final void mouseClicked(MouseEvent e) {
                    closeTab();
                }

                @Override
                public final void mouseEntered(MouseEvent e) {
                    setBorderPainted(true);
                    setForeground(Color.RED);                    
                }
                
                @Override
                public final void mouseExited(MouseEvent e) {
                    setBorderPainted(false);
                    setForeground(Color.BLACK);
                }
            });
        }
        
        // Métodos
        private void closeTab() {
            int i;
            // If the panel is no longer a tab component, the click does nothing.
            if((i = owner.tabbedPane.indexOfTabComponent(owner)) == -1) return;
            ConfirmDialog dialog = new ConfirmDialog(AppUtils.windowOf(this), "Mensaje de Confirmación",
                                                     "¿Está seguro de cerrar la pestaña?",
                                                     owner.icon);
            if(dialog.getResult() == JOptionPane.YES_OPTION) {
                // When the closed tab lies after tabIndex, the tab just before it gets a fresh
                // header built with this panel's icon and tabIndex before the removal.
                if (i > owner.tabIndex) {
                    owner.tabbedPane.setTabComponentAt(i-1, new TabTitlePanel(owner.tabbedPane,
                                                                              owner.icon,
                                                                              owner.tabIndex));
                }
                owner.tabbedPane.remove(i);
                // When the first tab is closed, no selection is set here.
                if (i > 0) owner.tabbedPane.setSelectedIndex(i-1);
                AppUtils.notifyEvent(KeyEvent.VK_C);
            }
        }
    } 
}
