/*
 * Asks for a product classification and a printer, then creates and inserts a CategoriaImpresora.
 * show redisplays the form while the first printer entry is chosen and stops on close, on cancel
 * or on a valid accept. Only the last case sets result, so getResult is null otherwise.
 */
package vista.mi_negocio.ticket2;

import static api.AppStrings.PRINTER_LABEL;
import static api.AppStrings.PRINT_LABEL;

import api.AppUtils;

import telrotia.ClassificationComboBox;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.PrinterComboBox;

import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.CategoriaImpresora;
import modelo.producto.Classification;

public final class NewCategoryPrompt extends JOptionPane {

	private final String title = "NUEVA CATEGARÍA/IMPRESORA";

	private JPanel form;

	private IconLabel categoryLabel, printerLabel;
	
	private PrinterComboBox typeCombo;
	private ClassificationComboBox productCombo;
	private JCheckBox printCheck;

	private CategoriaImpresora result;

	public NewCategoryPrompt() {
		form = new JPanel(new GridLayout(4, 2));
		categoryLabel = new IconLabel("CATEGORÍA :");
		printerLabel = new IconLabel(PRINTER_LABEL + " :");
		productCombo = new ClassificationComboBox(17);
		typeCombo = new PrinterComboBox();
		printCheck = new JCheckBox(PRINT_LABEL);

		form.add(categoryLabel);
		form.add(productCombo);
		form.add(printerLabel);		
		form.add(typeCombo);
	}

	public final void show(CategoryDialog owner) {
		final Object[] options = OptionDialog.acceptCancelOptions();
		boolean error = false;
		ImageIcon icon = AppUtils.loadIcon("clasificacion_50x50.png");
		int result;

		// The loop runs until error is true; an invalid printer leaves it false and shows the form
		// again.
		while (!error) {
			// With custom options the return value is the index of the chosen button, 0 for the
			// first and 1 for the second, or CLOSED_OPTION when the window is closed.
			result = showOptionDialog(owner, form, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					icon, options, productCombo);

			// closed or cancelled
			if (result == JOptionPane.CLOSED_OPTION || result == 1) {
				error = true;
			} else if (result == 0) {
				// the first printer entry is not a valid choice
				if (typeCombo.getSelectedIndex() == 0) {
					error = false;
					AppUtils.showWarning("CONFIGURACIÓN INCORRECTA", "SELECCIONE UNA OPCIÓN VÁLIDA", 5);
				} else {
					error = true;
					
					// The combo items must be Classification instances, or the cast throws.
					final Classification clasificacion = (Classification) productCombo.getSelectedItem();
					final String impresora = typeCombo.getSelectedItem().toString();

					// build and store the object
					this.result = new CategoriaImpresora(clasificacion, impresora);
					// The value returned by insert becomes the id that
					// CategoryTableModel.removeItem later matches on.
					this.result.setId(this.result.insert());
				}
			}
		}
	}

	public final CategoriaImpresora getResult() {
		return result;
	}
}
