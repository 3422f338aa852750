/*
 * Shows a modal dialog for managing the classification list it is given, wrapping a
 * ClassificationPanel that displays and edits that same list. The constructor builds the layout,
 * registers this dialog as the listener of all four buttons, and makes itself visible last. A
 * single actionPerformed handler routes each button. Adding asks for a name and creates a new
 * Classification. Delete and update act on the panel's selected row, and close disposes the
 * dialog.
 */
package vista.productos.classification;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.TextInputDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.producto.Classification;

public final class ClassificationDialog extends JDialog implements ActionListener {

    private ClassificationPanel classificationPanel;
    private IconButton addButton, deleteButton, updateButton, cancelButton;
    /**
     * The dialog passes this list object straight to the panel and its table model, so rows added
     * or removed there change the caller's list.
     */
    private ArrayList<Classification> classifications;

    public ClassificationDialog(ArrayList<Classification> classifications) {
        super.setLayout(new BorderLayout());
        this.classifications = classifications;
        // Crear el panel principal
        classificationPanel = new ClassificationPanel(this.classifications);

        // Crear botones
        addButton = new IconButton(AppStrings.ADD_LABEL + " NUEVO", "/i/clasificacion_25x25.png", 12);
        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);

        // Agregar componentes al panel principal
        super.add(classificationPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        JPanel buttonSubPanel = new JPanel(new FlowLayout());
        buttonSubPanel.add(addButton);
        buttonSubPanel.add(updateButton);
        buttonSubPanel.add(deleteButton);
        buttonSubPanel.add(cancelButton);
        buttonPanel.add(buttonSubPanel, BorderLayout.SOUTH);
        super.add(buttonPanel, BorderLayout.SOUTH);

        // Configurar eventos
        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        updateButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // Configurar el diálogo
        super.setModal(true);
        super.setSize(450, 350);
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        // This must stay the last call. The dialog is modal, so it blocks until the dialog is
        // disposed, and code placed after it would only run once the dialog has closed.
        super.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Each button is tested in its own if. Only one source matches per event, so the order of
        // the tests does not matter.
        if (e.getSource() == addButton) {

            TextInputDialog textInputDialog = new TextInputDialog(AppStrings.CLASSIFICATION_LABEL, "clasificacion_50x50.png");
            textInputDialog.askText(this, "");
            final String result = textInputDialog.getInput();

            // Empty text adds nothing. The duplicate check goes through containsName, which uses
            // case-sensitive equals, so "BEBIDAS" is still added when "Bebidas" exists.
            if (!result.isEmpty()) {
                if (!classificationPanel.classificationExists(result)) {
                    Classification classification = new Classification(result);
                    classificationPanel.addClassification(classification);
                } else {
                    AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "LA CLASIFICACIÓN YA EXISTE, ACTUALICE", 3);
                }
            }

        }

        if (e.getSource() == cancelButton) {
            this.dispose();
        }

        if (e.getSource() == deleteButton) {
            classificationPanel.deleteSelected();
        }

        if (e.getSource() == updateButton) {
            classificationPanel.updateSelected();
        }

    }

}
