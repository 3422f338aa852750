/*
 * Loading indicator that shows a text label stacked above an indeterminate progress bar.
 */
package api;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class LoadingPanel extends JPanel {

    private JLabel label;
    private JProgressBar progressBar;

    public LoadingPanel() {
        label = new JLabel("Cargando ...");
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER puts each component on its own row, and HORIZONTAL fill stretches both across
        // the panel width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 0, 2, 0);

        add(label, gbc);
        add(progressBar, gbc);
    }

    /**
     * Null restores the default "Cargando ..." text.
     */
    public void setMessage(String message) {
        label.setText(message != null ? message : "Cargando ...");
    }

}
