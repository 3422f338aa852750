/*
 * Shows a modal, fixed-size dialog listing printer categories, with buttons to add, delete and
 * close. The list passed in is the same one CategoryPanel and its table model work on, so
 * additions and deletions change the caller's list. Because the dialog is modal and made visible
 * at the end of the constructor, the constructor returns only after the dialog is closed.
 */
package vista.mi_negocio.ticket2;

import static api.AppStrings.ADD_LABEL;
import static api.AppStrings.CLOSE_LABEL;
import static api.AppStrings.DELETE_LABEL;

import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.CategoriaImpresora;

public final class CategoryDialog extends JDialog implements ActionListener {

	private CategoryPanel categoryPanel;
	private IconButton newButton, deleteButton, cancelButton;
	private ArrayList<CategoriaImpresora> categories;

	public CategoryDialog(ArrayList<CategoriaImpresora> categories) {
		super.setLayout(new BorderLayout());
		this.categories = categories;

		categoryPanel = new CategoryPanel(this.categories);

		newButton = new IconButton(ADD_LABEL + " NUEVO", "/i/clasificacion_25x25.png", 12);
		deleteButton = new IconButton(DELETE_LABEL, "/i/delete_file_25x25.png", 12);
		cancelButton = new IconButton(CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);

		super.add(categoryPanel, BorderLayout.CENTER);

		final JPanel buttonSouthPanel = new JPanel(new BorderLayout());
		final JPanel buttonPanel = new JPanel(new FlowLayout());

		buttonPanel.add(newButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(cancelButton);
		buttonSouthPanel.add(buttonPanel, BorderLayout.SOUTH);

		super.add(buttonSouthPanel, BorderLayout.SOUTH);

		newButton.addActionListener(this);
		deleteButton.addActionListener(this);
		cancelButton.addActionListener(this);

		super.setModal(true);
		super.setSize(560, 450);
		super.setLocationRelativeTo(null);
		super.setAlwaysOnTop(true);
		super.setResizable(false);
		// Must stay last: on a modal dialog this call blocks until dispose, so everything above
		// has to be in place first.
		super.setVisible(true);
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		if (event.getSource() == newButton) {
			final NewCategoryPrompt prompt = new NewCategoryPrompt();

			// Blocks until the prompt closes; getResult is null when it was cancelled or closed.
			prompt.show(this);

			final CategoriaImpresora cat = prompt.getResult();
			if (cat != null) {
				categoryPanel.addItem(cat);
			}
		}
		if (event.getSource() == cancelButton) {
			this.dispose();
		}
		if (event.getSource() == deleteButton) {
			// getSelectedItem throws without a selection, hence the check.
			if (categoryPanel.hasSelection()) {
				final CategoriaImpresora imp = categoryPanel.getSelectedItem();

				imp.insertField("id", "" + imp.getId());
				// The entry is removed from the table model by id, which drops it from the shared
				// list.
				categoryPanel.removeItem(imp.getId());
			} else {
				AppUtils.showWarning("INVÁLIDO", "SELECCIONE MARCA A ACTUALIZAR", 5);
			}
		}
	}
}
