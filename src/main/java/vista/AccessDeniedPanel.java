/*
 * Fills a BorderLayout panel with a single label showing an icon loaded through AppUtils, centered
 * so it takes all the space.
 */
package vista;

import api.AppUtils;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AccessDeniedPanel extends JPanel {
    private final JLabel label = new JLabel(AppUtils.loadIcon("acceso_denegado.png"));
    
    public AccessDeniedPanel() {
        super(new BorderLayout());
        this.add(label, BorderLayout.CENTER);
    }
}
