/*
 * Edits the electronic wallet settings: whether it is on and how many points equal $1. The
 * constructor builds the form with its controls disabled and starts a SwingWorker that reads the
 * settings with PointsConfig.load, then shows the modal dialog. The worker's done fills and
 * enables the controls, or reports a short error. Save checks the points value and writes both
 * settings with PointsConfig.save, and a document listener keeps the rate label in step with what
 * is typed.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;

import telrotia.NumericTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javalin.client.CatalogoClient;
import javalin.service.PointsConfig;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class WalletDialog extends JDialog {

    private final JCheckBox    enableCheckBox;
    private final NumericTextField pointsField;
    private final JLabel       rateLabel;
    private final JButton      saveButton;

    public WalletDialog() {
        setTitle(CatalogoClient.isCajaAdicionalActiva()
            ? "Monedero electrónico (Servidor)"
            : "Monedero electrónico");
        setLayout(new BorderLayout());

        enableCheckBox = new JCheckBox("Habilitar monedero electrónico");
        pointsField    = new NumericTextField(6, "100");
        rateLabel      = new JLabel("100 puntos = $1");
        saveButton     = new JButton(AppStrings.SAVE_LABEL);

        // Zero or negative values are refused and the field gets focus; a failed save leaves the
        // dialog open for another try.
        saveButton.addActionListener(e -> {
            final float points = AppUtils.toFloat(pointsField.getText());
            if (points <= 0f) {
                AppUtils.showError("MONEDERO ELECTRÓNICO", "Indica cuántos puntos equivalen a $1", 4);
                pointsField.requestFocus();
                return;
            }
            try {
                PointsConfig.save(enableCheckBox.isSelected(), Float.valueOf(points));
                AppUtils.showSuccess("MONEDERO ELECTRÓNICO", "ACTUALIZADO CORRECTAMENTE", 3);
                dispose();
            } catch (RuntimeException ex) {
                AppUtils.showError("MONEDERO ELECTRÓNICO", "NO SE PUDO GUARDAR", 4);
            }
        });
        // El usuario siempre ve cuántos puntos equivalen a $1 mientras escribe.
        pointsField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { updatePreview(); }
            @Override public void removeUpdate(DocumentEvent e)  { updatePreview(); }
            @Override public void changedUpdate(DocumentEvent e) { updatePreview(); }
        });

        // Controls start disabled so the placeholder 100 cannot be saved over the stored settings
        // before they load; if loading fails they stay disabled.
        enableCheckBox.setEnabled(false);
        pointsField.setEnabled(false);
        saveButton.setEnabled(false);
        updatePreview();

        JPanel center = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx   = 0;
        gbc.gridy   = 0;
        gbc.gridwidth = 2;
        gbc.anchor  = GridBagConstraints.WEST;
        gbc.insets  = new Insets(8, 16, 8, 16);
        center.add(enableCheckBox, gbc);

        gbc.gridy     = 1;
        gbc.gridwidth = 2;
        gbc.insets    = new Insets(0, 16, 4, 16);
        center.add(new JLabel("¿Cuántos puntos equivalen a $1?"), gbc);

        gbc.gridy     = 2;
        gbc.gridwidth = 1;
        gbc.insets    = new Insets(0, 16, 4, 8);
        center.add(pointsField, gbc);
        gbc.gridx     = 1;
        gbc.insets    = new Insets(0, 0, 4, 16);
        center.add(rateLabel, gbc);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 8));
        buttons.add(saveButton);

        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        setModal(true);
        setSize(460, 190);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        setResizable(false);

        // The worker starts before the blocking setVisible below, so loading runs while the dialog
        // is already on screen; done runs on the event thread, where touching the controls is
        // allowed.
        new SwingWorker<PointsConfig.PointsSettings, Void>() {
            @Override protected PointsConfig.PointsSettings doInBackground() {
                return PointsConfig.load();
            }
            @Override protected void done() {
                try {
                    // get rethrows a failure from load wrapped in an ExecutionException, which is
                    // why the catch unwraps its cause.
                    final PointsConfig.PointsSettings s = get();
                    enableCheckBox.setSelected(s.enabled);
                    pointsField.setText(PointsConfig.formatPoints(s.pointsPerPeso));
                    enableCheckBox.setEnabled(true);
                    pointsField.setEnabled(true);
                    saveButton.setEnabled(true);
                    updatePreview();
                } catch (Exception ex) {
                    final Throwable c =
                        ex.getCause() != null ? ex.getCause() : ex;
                    // The cause becomes a RuntimeException, wrapped when it is not one already,
                    // because describeError reads only its message.
                    final RuntimeException re =
                        (c instanceof RuntimeException)
                            ? (RuntimeException) c
                            : new RuntimeException(c);
                    AppUtils.showError("MONEDERO ELECTRÓNICO", describeError(re), 6);
                }
            }
        }.execute();

        setVisible(true);
    }

    /** Muestra en vivo cuántos puntos equivalen a $1. */
    private void updatePreview() {
        final float v = AppUtils.toFloat(pointsField.getText());
        // When the value is not above zero, e.g. 0, an example rate is shown instead of a real
        // one.
        rateLabel.setText(v > 0f
            ? PointsConfig.formatPoints(v) + " puntos = $1"
            : "Ejemplo: 100 puntos = $1");
    }

    /** Mensaje corto y útil, sin exponer el texto técnico completo al usuario. */
    private static String describeError(final RuntimeException ex) {
        // Matching uses the lower-cased message, e.g. HTTP 404 Not Found hits the first branch; a
        // null message counts as empty and gets the generic text.
        final String msg = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
        if (msg.contains("404") || msg.contains("not found")) {
            return "El servidor no tiene esta opción. Actualízalo y reinícialo.";
        }
        return "NO SE PUDO LEER LA CONFIGURACIÓN";
    }

}
