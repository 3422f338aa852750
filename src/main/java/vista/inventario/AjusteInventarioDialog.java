/*
 * Shows a modal form for raising or lowering a product's stock by a quantity in one of its
 * purchase presentations, then records the movement and applies it. setProducto must run before
 * showDialog. It fills the stock field and a presentation list whose indexes line up with the
 * product's purchase-price list, and showDialog relies on that alignment and on the product for
 * the title and icon. Enter moves focus through action, presentation, quantity and comment. A
 * confirmed valid entry writes a HistorialProducto row, adjusts stock by the quantity times the
 * presentation's unit count, and reloads the product.
 */
package vista.inventario;

import api.AppSetting;
import api.AppUtils;

import telrotia.GenericComboBox;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.OptionDialog;
import telrotia.RestrictedTextField;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.producto.HistorialProducto;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

public final class AjusteInventarioDialog extends JOptionPane {

	/**
	 * Holds the last button index returned by showOptionDialog, exposed through getResult.
	 */
	private int result;
	private JPanel panel;
	private IconLabel cantidadAccion;
	private IconLabel accion;
	private IconLabel existencia;
	private IconLabel comentario;
	private NumericTextField cantidadInput;
	private NumericTextField existenciaField;
	private RestrictedTextField comentarioField;
	private GenericComboBox accionCombo;
	private GenericComboBox presentacionCombo;
	private Producto producto;
	/**
	 * Its id is stored as the branch on every history row this dialog writes.
	 */
	private Employee sucursal;

	public AjusteInventarioDialog(Employee sucursal) {
		super();
		this.sucursal = sucursal;

		// Five rows of label and field, filled in the add order below.
		this.panel = new JPanel(new GridLayout(5, 2));
		this.cantidadAccion = new IconLabel("Cantidad : ");
		this.accion = new IconLabel("Acción : ");
		this.existencia = new IconLabel("Existencia : ");
		this.cantidadInput = new NumericTextField(15, "");
		this.existenciaField = new NumericTextField(15, "");
		// The field is read-only: it shows current stock and is set only by setProducto.
		existenciaField.setEditable(false);
		this.comentario = new IconLabel("Comentario : ");
		this.comentarioField = new RestrictedTextField("", 15, 50, "");
		this.accionCombo = new GenericComboBox();
		this.presentacionCombo = new GenericComboBox();

		this.panel.add(this.accion);
		this.panel.add(accionCombo);
		this.panel.add(new IconLabel("Presentación : ", 18));
		this.panel.add(presentacionCombo);
		this.panel.add(this.cantidadAccion);
		this.panel.add(this.cantidadInput);
		this.panel.add(this.existencia);
		this.panel.add(this.existenciaField);
		this.panel.add(this.comentario);
		this.panel.add(this.comentarioField);

		accionCombo.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				// Comparing getKeyChar with VK_ENTER works because both equal the newline
				// character code, 10.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					focusPresentacion();
				}
			}
		});

		presentacionCombo.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					focusCantidad();
				}
			}
		});

		this.cantidadInput.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					// Focus moves on to the comment only when some quantity text has been entered.
					if (isCantidadValida()) {
						comentarioField.requestFocus();
					}
				}
			}
		});

		this.comentarioField.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					if (isCantidadValida()) {
						// In the comment field, Enter becomes a simulated Tab press, so focus
						// moves on from the field.
						AppUtils.pressKey(KeyEvent.VK_TAB, 1);
					}
				}
			}
		});

		this.accionCombo.addItem("AUMENTAR");
		this.accionCombo.addItem("DISMINUIR");
	}

	public final void showDialog(Component parent) {
		Object[] options = OptionDialog.getOptions();

		// The dialog reopens until a valid entry is confirmed or the user cancels or closes it.
		boolean isCantidadValida = this.isCantidadValida();
		while (!isCantidadValida) {
			this.result = JOptionPane.showOptionDialog(parent, this.panel, this.producto.getDescripcion(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					AppUtils.getProductIcon(this.producto, 128), options,
					this.cantidadInput);

			if (this.accionCombo.getSelectedItem().equals("DISMINUIR")) {
				// Worked example: stock of 20, a presentation of 6 units and a typed 4 give 24,
				// which exceeds 20, so the entry is invalid and the dialog reopens.
				if (this.isCantidadValida()) {
					// Lowering needs the typed quantity, in units of the chosen presentation, to be no
					// greater than the current stock.
					isCantidadValida = this.presentacionCombo.getSelectedIndex() >= 0
							&& Float.parseFloat(this.cantidadInput.getText())
							* this.producto.getListaPrecioCompra().get(this.presentacionCombo.getSelectedIndex())
									.getCantidad() <= this.producto.getExistencia();
				} else {
					isCantidadValida = false;
				}
			} else if (this.accionCombo.getSelectedItem().equals("AUMENTAR")) {
				isCantidadValida = this.isCantidadValida();
			} else {
				isCantidadValida = false;
			}

			// 1 es el índice de la segunda opción del diálogo
			if (this.result == 1 || this.result == JOptionPane.CLOSED_OPTION) {
				break;
			} else if (this.result == JOptionPane.OK_OPTION && isCantidadValida
					&& !this.cantidadInput.getText().isEmpty()) {
				float cantidad = Float.parseFloat(this.cantidadInput.getText());
				ArrayList<PrecioCompra> precios = this.producto.getListaPrecioCompra();
				PrecioCompra precio = precios.get(this.presentacionCombo.getSelectedIndex());

				// Base units to move are the typed amount times the presentation's unit count, so
				// 3 boxes of 12 give 36.
				float cantidadTotal = cantidad * precio.getCantidad();

				Producto transformado = this.producto;
				String action = this.accionCombo.getSelectedItem().toString();

				float quantityValue = AppUtils.parseFloat(this.cantidadInput.getText());
				// Cantidad registrada en el historial, negativa al disminuir
				float movimiento = quantityValue;

				// Stock before and after is computed only for the history row. With 50 on hand and
				// 36 units, raising gives 86 and lowering gives 14.
				float existenciaAnterior = transformado.getExistencia();
				float existenciaFinal;
				float inventario = quantityValue * precio.getCantidad();
				if (action.equals("AUMENTAR")) {
					existenciaFinal = existenciaAnterior + inventario;
				} else {
					existenciaFinal = existenciaAnterior - inventario;
					// The history keeps the typed presentation count with its sign (for example
					// -3) next to the presentation type and unit count, while both stock figures
					// are in base units.
					movimiento = -movimiento;
				}

				// The terminal id comes from the CAJA setting and is stored on the history row.
				Caja caja = new Caja(AppSetting.CAJA.getInt());

				HistorialProducto historial = new HistorialProducto(caja.getId(), transformado.getId(),
						sucursal.getId(),
						existenciaAnterior, "INVENTARIO/" + action, movimiento, precio.getTipo(),
						precio.getCantidad(), existenciaFinal, this.comentarioField.getText(),
						AppUtils.getCurrentTimestamp(), "");

				// The history row is written before the stock change is applied.
				historial.insert();

				if (this.accionCombo.getSelectedItem().toString().equals("AUMENTAR")) {
					// The stock change uses the same base-unit amount as the history figures,
					// signed by the chosen action.
					this.producto.ajustarExistencia(cantidadTotal, "");
				} else {
					this.producto.ajustarExistencia(-cantidadTotal, "");
				}
				// The product is replaced by a new instance built from the same barcode, so a
				// repeated pass or a later call works on a new Producto object.
				this.producto = new Producto(this.producto.getCodigoBarras());
				AppUtils.showMessage("INVENTARIO", "EXISTENCIA ACTUALIZADA", 4);
			}
		}
	}

	public final int getResult() {
		return this.result;
	}

	private void focusPresentacion() {
		this.presentacionCombo.requestFocus();
	}

	private void focusCantidad() {
		this.cantidadInput.requestFocus();
	}

	private boolean isCantidadValida() {
		// Only emptiness is checked here; the text is parsed as a number later by the callers.
		if (!this.cantidadInput.getText().isEmpty()) {
			return true;
		}
		return false;
	}

	public final void setProducto(Producto producto) {
		this.producto = producto;
		// Float concatenation renders a whole stock such as 12 as 12.0.
		this.existenciaField.setText(producto.getExistencia() + "");

		this.presentacionCombo.removeAllItems();

		ArrayList<PrecioCompra> precios = this.producto.getListaPrecioCompra();
		// Entries are added in list order, so a combo index is also an index into
		// getListaPrecioCompra, which showDialog relies on.
		for (int i = 0; i < precios.size(); i++) {
			this.presentacionCombo.addItem(precios.get(i).getTipo());
		}
	}
}
