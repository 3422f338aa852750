/*
 * Shows a modal window for adding and renaming the variants in the list handed to the constructor.
 * The list goes to VariantPanel, whose table model keeps the same reference, so each add or rename
 * is written straight into the caller's list. Every button click goes to actionPerformed. It asks
 * for text through TextInputDialog, rejects names already in the list, and then updates the table
 * through the panel. The dialog is modal and is made visible at the end of the constructor, so the
 * constructor does not return until the dialog is disposed.
 */
package vista.productos.variantes;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.TextInputDialog;

import modelo.variante.Variant;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class VariantDialog extends JDialog implements ActionListener {

    private VariantPanel variantPanel;
    private IconButton addButton;
    private IconButton deleteButton;
    private IconButton updateButton;
    private IconButton cancelButton;
    private ArrayList<Variant> variants;

    public VariantDialog(ArrayList<Variant> variants) {
        super();
        super.setLayout(new BorderLayout());

        this.variants = variants;

        // variants panel
        variantPanel = new VariantPanel(this.variants);

        // create buttons
        addButton = new IconButton(AppStrings.ADD_LABEL + " NUEVO", "/i/varation_25x25.png", 12);
        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);

        // add components to the dialog
        super.add(variantPanel, BorderLayout.CENTER);

        // create buttons panel (the delete button is not shown)
        JPanel panel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(addButton);
        buttonPanel.add(updateButton);
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        super.add(panel, BorderLayout.SOUTH);

        // add listeners
        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        updateButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // All settings come before setVisible, which comes last. For a modal dialog
        // setVisible(true) blocks until dispose, so any line after it would only run once the
        // window has closed.
        super.setModal(true);
        super.setSize(450, 350);
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // add button
        if (e.getSource() == addButton) {
            // open TextInputDialog to add variant
            TextInputDialog dialog = new TextInputDialog("VARIANTE", "varation_50x50.png");
            dialog.askText(this, "");
            String input = dialog.getInput();
            if (input.isEmpty()) {
                return; // nothing entered
            }

            // The duplicate check compares the exact description with equals, so it is
            // case-sensitive: with "Rojo" present, "ROJO" is still accepted.
            if (!variantPanel.containsVariant(input)) {
                Variant variant = new Variant(input, true);
                variantPanel.addVariant(variant);
            } else {
                AppUtils.showErrorMessage("VARIANTE", "LA VARIANTE YA EXISTE, ACTUALICE", 3);
            }
        }

        // cancel button
        if (e.getSource() == cancelButton) {
            // Disposing ends the modal loop and lets the constructor return to its caller with the
            // list as edited.
            this.dispose(); // dispose the dialog
        }

        // update button
        if (e.getSource() == updateButton) {
            // select to update
            if (variantPanel.hasSelection()) {
                // get selected variant
                if (variantPanel.hasSelection()) {
                    // The panel maps the selected view row to the model index, so the right
                    // variant is found even while the search filter hides or reorders rows.
                    Variant variant = variantPanel.getSelectedVariant();

                    // open TextInputDialog to update variant
                    TextInputDialog dialog = new TextInputDialog("VARIANTE", "varation_50x50.png");
                    dialog.askText(this, variant.getDescripcion());
                    String input = dialog.getInput();
                    if (input.isEmpty()) {
                        return; // nothing entered
                    }

                    // Entering the unchanged current name also counts as a duplicate, since that
                    // name is already in the list. It shows the error instead of the success
                    // message.
                    if (!variantPanel.containsVariant(input)) {
                        // The selected object is changed in place. updateVariant then locates it
                        // with indexOf and fires a row update so the table repaints.
                        variant.updateDescripcion(input);
                        variantPanel.updateVariant(variant);
                        AppUtils.showSuccessMessage("VARIANTE", "VARIANTE ACTUALIZADA", 3);
                    } else {
                        AppUtils.showErrorMessage("VARIANTE", "YA EXISTE LA VARIANTE, VERIFIQUE", 3);
                    }

                } else {
                    AppUtils.showErrorMessage("VARIANTE", "SELECCIONE LA VARIANTE A ACTUALIZAR", 3);
                }
            } else {
                AppUtils.showErrorMessage("", "SELECCIONE VARIANTE A ACTUALIZAR", 5);
            }
        }
    }
}
