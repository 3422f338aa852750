/*
 * Swing panel that takes payment for a purchase from a supplier. It shows the amount due, reads
 * the amount handed over, works out and shows the change, and holds the payment method, supplier,
 * date, comment and ticket or credit choices. Each key release in the amount field recomputes the
 * change, and the payment combo's handler can restore or prefill the amount. The enclosing dialog
 * calls validateForm and then reads the getters, and reset reuses the panel for the next purchase.
 * The updating flag keeps reset's own changes from reaching actionPerformed.
 */
package vista.compras_proveedor;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.GridPosition;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.PaymentMethodComboBox;
import telrotia.SupplierComboBox;
import telrotia.UpperCaseTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import modelo.cliente.Proveedor;

import vista.mi_negocio.configuracion.CashDrawerDialog;

/**
 * Serves as the ActionListener for both check boxes and the payment combo, telling them apart by
 * event source.
 */
public final class PurchasePaymentPanel extends JPanel implements ActionListener {

	private IconLabel amountField;
	private IconLabel totalField;
	private IconLabel paidLabel;
	private IconLabel providerLabel;
	private IconLabel paymentMethodLabel;
	private IconLabel changeLabel;
	private IconLabel changeField;
	private IconLabel dateLabel;

	private PaymentMethodComboBox paymentCombo;
	private SupplierComboBox providerCombo;

	private JPanel paidPanel;
	private JPanel providerPanel;
	private JPanel optionsPanel;
	private JPanel mainPanel;
	private JPanel datePanel;
	private JPanel paymentPanel;
	private JPanel commentPanel;

	private JTabbedPane tabs;
	private NumericTextField amountInput;
	private JCheckBox creditCheckBox;
	private JCheckBox ticketCheckBox;
	private UpperCaseTextArea commentArea;

	/**
	 * Amount currently required, rounded to cents. After construction only reset and the payment
	 * combo handler change it, and every completeness check compares against it.
	 */
	private float amountDue;
	private float change;
	/**
	 * Rounded copy kept so that choosing cash or a transfer method can restore amountDue.
	 */
	private float originalAmountDue;

	/**
	 * True only while reset runs, so actionPerformed ignores events fired by its programmatic
	 * changes.
	 */
	private boolean updating = false;
	private final String initialComment;

	private JDateChooser dateChooser;
	private Properties config;

	public PurchasePaymentPanel(float amountDue, String comment, Properties config) {
		// Rounds to cents: 19.999 becomes 1999.9, Math.round gives 2000, and dividing by 100f
		// yields 20.0.
		this.amountDue = Math.round(amountDue * 100) / 100f;
		initialComment = comment;
		change = 0f;
		originalAmountDue = this.amountDue;
		this.config = config;
		PurchasePaymentPanel self = this;

		paidPanel = new JPanel();
		providerPanel = new JPanel();
		paymentPanel = new JPanel();
		commentPanel = new JPanel(new BorderLayout());
		optionsPanel = new JPanel(new FlowLayout());
		mainPanel = new JPanel(new GridBagLayout());

		amountField = new IconLabel("Monto a pagar ", 50);
		amountField.setHorizontalAlignment(SwingConstants.CENTER);
		totalField = new IconLabel(AppUtils.formatMoney(this.amountDue), 45);
		totalField.setHorizontalAlignment(SwingConstants.CENTER);

		providerLabel = new IconLabel("Proveedor : ");
		providerCombo = new SupplierComboBox(false, false, 17, true);

		paymentMethodLabel = new IconLabel("Forma de pago : ");
		paymentCombo = new PaymentMethodComboBox();
		paymentCombo.removeItem("TARJETA DE DÉBITO");
		paymentCombo.removeItem("TARJETA DE CRÉDITO");
		paymentCombo.removeItem("PAGO MIXTO");

		paidLabel = new IconLabel("Pagó con : ");
		amountInput = new NumericTextField(9, 18, false);

		changeLabel = new IconLabel("Cambio : ", 35);
		changeField = new IconLabel(AppUtils.formatMoney(change), 40);
		changeField.setBorder(BorderFactory.createLineBorder(Color.RED));
		// The red border is always set, but the red text is skipped for look-and-feel settings 2
		// and 4.
		switch (AppSetting.LOOK_AND_FEEL.getInt()) {
		case 2:
		case 4:
			break;
		default:
			changeField.setForeground(Color.red);
			break;
		}

		datePanel = new JPanel(new FlowLayout());
		dateLabel = new IconLabel("Fecha : ");
		dateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
		dateChooser.setLocale(AppUtils.LOCALE);
		dateChooser.setDate(new Date());
		dateChooser.setPreferredSize(new Dimension(130, 30));

		commentArea = new UpperCaseTextArea(4, 26, "COMENTARIO ... ");
		commentArea.setText(initialComment);

		tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabs.setPreferredSize(new Dimension(460, 160));
		tabs.addTab("COMENTARIO", AppUtils.loadIcon("descripcion_25x25.png"), commentPanel);

		creditCheckBox = new JCheckBox("PERMITIR CRÉDITO");
		ticketCheckBox = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
		Properties cfg = AppUtils.purchaseSettings();
		// The IMPRIMIR_PROCESAR_COMPRA key must be present in the purchase settings, because
		// toString is called on the looked-up value before it is parsed as a boolean.
		ticketCheckBox.setSelected(Boolean.parseBoolean(cfg.get("IMPRIMIR_PROCESAR_COMPRA").toString()));

		paidPanel.add(paidLabel);
		paidPanel.add(amountInput);
		providerPanel.add(providerLabel);
		providerPanel.add(providerCombo);
		paymentPanel.add(paymentMethodLabel);
		paymentPanel.add(paymentCombo);
		datePanel.add(dateLabel);
		datePanel.add(dateChooser);
		JScrollPane sp = new JScrollPane(commentArea);
		commentPanel.add(sp, BorderLayout.CENTER);
		optionsPanel.add(ticketCheckBox);
		optionsPanel.add(creditCheckBox);

		mainPanel.add(amountField, new GridPosition(0, 0));
		mainPanel.add(totalField, new GridPosition(0, 1));
		mainPanel.add(paidPanel, new GridPosition(0, 2));
		JPanel changePanel = new JPanel(new FlowLayout());
		changePanel.add(changeLabel);
		changePanel.add(changeField);
		mainPanel.add(changePanel, new GridPosition(0, 3));
		mainPanel.add(paymentPanel, new GridPosition(0, 4));
		mainPanel.add(providerPanel, new GridPosition(0, 5));
		mainPanel.add(datePanel, new GridPosition(0, 6));
		mainPanel.add(tabs, new GridPosition(0, 7, 2, 2));
		mainPanel.add(optionsPanel, new GridPosition(0, 10));

		add(mainPanel);

		// After each key release: due 100.00 with 150 typed gives change 50.00. Typed 99.996
		// passes the half-cent tolerance (100.001 >= 100), and max clamps the change to 0. A lone
		// "." counts as 0, and an empty field or short payment shows 0.
		amountInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				String input = amountInput.getText();
				if (!input.isEmpty()) {
					input = input.equals(".") ? "0" : input;
					float paid = AppUtils.parseMoney(input);
					if ((paid + 0.005f) >= self.amountDue) {
						self.change = Math.max(0, paid - self.amountDue);
						self.showChange(self.change);
					} else {
						self.change = 0;
						self.showChange(self.change);
					}
				} else {
					self.change = 0;
					self.showChange(self.change);
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Enter tries the ticket print, which happens at most once until reset. Focus
				// moves to the supplier combo only when the field is filled and covers the amount.
				if (e.getKeyChar() == '\n') {
					self.sendPrinterCommand();
					if (!amountInput.getText().isEmpty() && self.isFullyPaid()) {
						self.providerCombo.requestFocus();
					}
				}
			}
		});

		// F1 = Imprimir
		// F2 = Permitir crédito

		KeyAdapter enterEscapeListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					self.closeDialog();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					if (self.nextFocusComponent != null) {
						self.nextFocusComponent.requestFocus();
					}
				}
			}
		};

		providerCombo.addKeyListener(enterEscapeListener);
		// When the combo is editable, keys reach its editor text field rather than the combo, so
		// the listener is attached there as well.
		if (providerCombo.isEditable()) {
			JTextField ce = (JTextField) providerCombo.getEditor().getEditorComponent();
			ce.addKeyListener(enterEscapeListener);
		}

		creditCheckBox.addActionListener(this);
		ticketCheckBox.addActionListener(this);
		paymentCombo.addActionListener(this);

		// These bindings work only while the amount field has focus. setSelected does not fire
		// action events, so toggling by F1 or F2 bypasses actionPerformed.
		InputMap im = amountInput.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = amountInput.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "F1_pressed");
		am.put("F1_pressed", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ticketCheckBox.setSelected(!ticketCheckBox.isSelected());
			}
		});
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "F2_pressed");
		am.put("F2_pressed", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				creditCheckBox.setSelected(!creditCheckBox.isSelected());
			}
		});
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_cerrar_dialogo");
		am.put("escape_cerrar_dialogo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				self.closeDialog();
			}
		});
	}

	public void reset(float newAmountDue, String comment, Properties config) {
		// The flag is set first and cleared in finally, so an exception part way through cannot
		// leave the panel ignoring events.
		updating = true;
		try {
			amountDue = Math.round(newAmountDue * 100) / 100f;
			originalAmountDue = amountDue;
			change = 0f;
			this.config = config;
			totalField.setText(AppUtils.formatMoney(amountDue));
			changeField.setText(AppUtils.formatMoney(0f));
			amountInput.setText("");
			commentArea.setText(comment);
			creditCheckBox.setSelected(false);
			dateChooser.setDate(new Date());
			// This fires the combo's action event, which the updating flag suppresses, so the new
			// amountDue is not overwritten.
			paymentCombo.setSelectedIndex(0);
			// Cleared so the next purchase can print its ticket again.
			receiptPrinted = false;
			if (providerCombo != null) {
				providerCombo.refresh();
				providerCombo.setBorder(null);
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * Same supplier reset that reset performs, leaving amounts and other fields alone.
	 */
	public void clearProvider() {
		if (providerCombo != null) {
			providerCombo.refresh();
			providerCombo.setBorder(null);
		}
	}

	public void setNextFocusComponent(JComponent c) {
		this.nextFocusComponent = c;
	}

	public void setEscapeAction(Runnable action) {
		this.escapeAction = action;
	}

	public void focusAmountInput() {
		amountInput.requestFocusInWindow();
		amountInput.selectAll();
	}

	/**
	 * Goes through the same at-most-once print path as Enter in the amount field.
	 */
	public void printReceipt() {
		sendPrinterCommand();
	}

	public Proveedor getSelectedProvider() {
		return providerCombo.getSelectedSupplier();
	}

	public String getPaymentMethod() {
		return (String) paymentCombo.getSelectedItem();
	}

	/**
	 * Set only after a printer send, and blocks repeats until reset clears it.
	 */
	private boolean receiptPrinted = false;

	private JComponent nextFocusComponent;
	private Runnable escapeAction;

	/**
	 * A registered escape action replaces the default. Otherwise the ancestor window is hidden
	 * with setVisible(false), not disposed, so it can be shown again.
	 */
	private void closeDialog() {
		if (escapeAction != null) {
			escapeAction.run();
			return;
		}
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null) {
			w.setVisible(false);
		}
	}

	private void showChange(float change) {
		changeField.setText(AppUtils.formatMoney(change));
	}

	/**
	 * Parses the field on every call, so it reflects text set without key events too.
	 */
	public float getAmountPaid() {
		return AppUtils.parseMoney(amountInput.getText());
	}

	public float getRemainingAmount() {
		// Returns 0 within the half-cent tolerance, otherwise the shortfall: due 100.00 with 60
		// typed gives 40.00.
		return isFullyPaid() ? 0f : Math.max(0, amountDue - getAmountPaid());
	}

	public boolean isFullyPaid() {
		// The 0.005 margin absorbs float error, so a payment equal to the displayed cents counts
		// as full.
		return (getAmountPaid() + 0.005f) >= amountDue;
	}

	public String getComment() {
		return AppUtils.normalizeText(commentArea.getText());
	}

	/**
	 * Indica si el usuario solicitó imprimir el ticket.
	 */
	public boolean isTicketRequested() {
		return ticketCheckBox.isSelected();
	}

	public float getChange() {
		return change;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (updating)
			return;
		// Toggling either check box with the mouse sends focus back to the amount field.
		if (e.getSource() == ticketCheckBox || e.getSource() == creditCheckBox) {
			amountInput.requestFocus();
		}
		if (e.getSource() == paymentCombo) {
			String paymentMethod = paymentCombo.getSelectedItem() != null ? paymentCombo.getSelectedItem().toString()
					: "";
			// Cash restores the original amount and empties the input so the user types the cash
			// received.
			if (paymentMethod.equals("EFECTIVO")) {
				amountDue = originalAmountDue;
				change = 0f;
				showChange(0f);
				totalField.setText(AppUtils.formatMoney(amountDue));
				creditCheckBox.setEnabled(true);
				amountInput.setText("");
			} else if (paymentMethod.equals("TRANSFERENCIA") || paymentMethod.equals("TRANSFERENCIA ELECTRÓNICA")
					|| paymentMethod.equals("CODI") || paymentMethod.equals("DIMO")) {
				amountDue = originalAmountDue;
				change = 0f;
				showChange(0f);
				totalField.setText(AppUtils.formatMoney(amountDue));
				creditCheckBox.setEnabled(true);
				amountInput.setText("" + amountDue);
			} else if (paymentMethod.equals("DOLARES")) {
				change = 0f;
				showChange(0f);
			}
			amountInput.requestFocus();
		}
	}

	/**
	 * Returns true when it showed an error and the purchase should not go on, and false when the
	 * input is accepted. An empty amount is rejected first. A full payment passes without checking
	 * credit, supplier or comment. A short payment needs the credit box, then either a supplier
	 * whose id is above 1 or a non-blank comment.
	 */
	public boolean validateForm() {
		// Validar monto
		if (amountInput.getText().isEmpty()) {
			AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR UN MONTO", 3);
			return true;
		}

		// Validar pago completo
		boolean incompletePayment = !isFullyPaid();
		if (!incompletePayment)
			return false;

		// Crédito
		if (!creditCheckBox.isSelected()) {
			AppUtils.showMessage(AppStrings.INVALID_LABEL, "EL MONTO PAGADO NO ESTÁ COMPLETO", 3);
			return true;
		}

		// Crédito -> requiere comentario o proveedor
		Proveedor prov = providerCombo.getSelectedSupplier();
		boolean hasValidProvider = prov != null && prov.getId() > 1;
		if (!hasValidProvider && getComment().isEmpty()) {
			// Outlines both fields in red, since either one satisfies the rule.
			commentArea.setBorder(BorderFactory.createLineBorder(Color.RED));
			providerCombo.setBorder(BorderFactory.createLineBorder(Color.RED));
			AppUtils.showMessage(AppStrings.INVALID_LABEL,
					"ESCRIBE UN COMENTARIO O SELECCIONA UN " + AppStrings.SUPPLIER_LABEL, 3);
			return true;
		}
		return false;
	}

	public float getAmountDue() {
		return amountDue;
	}

	public String getDate() {
		// El día elegido con la hora actual, como fechaHoraActual ("yyyy-MM-dd HH:mm:ss"); vacío sin fecha.
		String fecha = AppUtils.formatDate(dateChooser.getDate());
		// An empty formatted date is returned as is. Otherwise substring(10) removes the ten date
		// characters from the current timestamp, keeping the space and time, and appends them to
		// the chosen day.
		return fecha.isEmpty() ? fecha : fecha + AppUtils.fechaHoraActual().substring(10);
	}

	private void sendPrinterCommand() {
		if (receiptPrinted)
			return;
		// The length check keeps charAt in range when CONFIG is shorter than purchaseEnterIndex +
		// 1. Only '1' at that position sends the CODE property to the PRINTER property and marks
		// the receipt printed. Any other outcome leaves receiptPrinted false, so later calls try
		// again.
		if (config != null && config.getProperty("CONFIG") != null
				&& config.getProperty("CONFIG").length() > CashDrawerDialog.purchaseEnterIndex) {
			if (config.getProperty("CONFIG").charAt(CashDrawerDialog.purchaseEnterIndex) == '1') {
				AppUtils.sendToPrinter(config.getProperty("PRINTER"), config.getProperty("CODE"));
				receiptPrinted = true;
			}
		}
	}

}
