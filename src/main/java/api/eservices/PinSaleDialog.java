/*
 * Shows a form for selling PINs inside a modal dialog: provider, type and offer combo boxes filled
 * from parsed JSON, a read-only commission and total, and a phone number typed twice. Picking a
 * provider refills the types, picking a type refills the offers, and picking an offer refreshes
 * the total and the status text. The list indexes of the combos map straight into the provider
 * list. Accept checks the input and hands the sale to a PinPurchaseTask. The balance button
 * queries ServicesClient on a background thread and saves the result to the settings.
 */
package api.eservices;

import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.NumericTextField;
import telrotia.OptionDialog;
import telrotia.ProductoLabelRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONObject;

import modelo.audit.HistorialEServicios;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

import vista.venta_productos.JPanelVentaProductos;

public final class PinSaleDialog extends JPanel {

	/**
	 * In dev mode, a sale where both phone fields hold exactly this number records a test history
	 * row and closes the dialog without a purchase.
	 */
	private static final String DEV_PHONE_NUMBER = "1111111111";
	private static final String LOGO_PATH = "logos/pines/";
	private static final int LOGO_ARC = 14;

	private RoundedIconLabel icon;
	private JLabel statusLabel;
	private JComboBox<String> pinCombo, typeCombo;
	private JComboBox<PinOffer> offerCombo;
	/**
	 * Kept in the same order as the pinCombo items, so the combo's selected index is used directly
	 * as a list index; typeCombo indexes the chosen provider's getProducts() the same way.
	 */
	private List<Provider> pinGroups;

	private JPanel formPanel;
	private DigitField phoneField, confirmPhoneField;
	private NumericTextField commissionField, totalField;

	private Properties settings;
	private List<Observer> observers = new ArrayList<>();
	/**
	 * Added to each offer price to form the total; reloaded from the "CP" setting each time
	 * showDialog runs.
	 */
	private float commission;

	Employee session;
	JDialog dialog;

	public PinSaleDialog(Employee session, String json, Properties settings) {
		// The dialog has no owner and is modal, so setVisible(true) in showDialog blocks until the
		// dialog is disposed.
		dialog = new JDialog((Frame) null, "", true);
		this.session = session;
		this.settings = settings;
		// Float.parseFloat throws NullPointerException if "CP" is absent and NumberFormatException
		// if it is not numeric, so construction fails in either case.
		this.commission = Float.parseFloat(this.settings.getProperty("CP"));
		setLayout(new BorderLayout());

		icon = new RoundedIconLabel(LOGO_ARC);
		icon.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

		// With an empty JSON string there are no providers, every combo stays empty and the
		// selection handlers return early.
		if (json.isEmpty())
			pinGroups = new ArrayList<>();
		else
			pinGroups = Provider.parseProviders(json);

		formPanel = new JPanel(new GridLayout(7, 2));

		pinCombo = new JComboBox<>();

		pinCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXX");
		pinCombo.setRenderer(new ProductoLabelRenderer(0));
		pinCombo.requestFocusInWindow();

		typeCombo = new JComboBox<>();
		typeCombo.setRenderer(new ProductoLabelRenderer(0));

		offerCombo = new JComboBox<>();
		offerCombo.setRenderer(new ProductoLabelRenderer(0));

		// These three listeners form the cascade: a provider change rebuilds the types, a type
		// change rebuilds the offers, and an offer change recomputes the total.
		pinCombo.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				onPinSelected();
			}

		});

		typeCombo.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				onTypeSelected();
			}

		});

		offerCombo.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				updateTotal();
			}

		});

		statusLabel = new JLabel("...");
		phoneField = new DigitField(10, 10);
		confirmPhoneField = new DigitField(10, 10);

		commissionField = new NumericTextField(10, "");
		commissionField.setEditable(false);
		commissionField.setHorizontalAlignment(JTextField.CENTER);
		commissionField.setText("" + commission);

		totalField = new NumericTextField(10, "");
		totalField.setEditable(false);
		totalField.setHorizontalAlignment(JTextField.CENTER);

		formPanel.add(new JLabel("PIN : "));
		formPanel.add(pinCombo);

		formPanel.add(new JLabel("TIPO : "));
		formPanel.add(typeCombo);

		formPanel.add(new JLabel("DESCRIPCION : "));
		formPanel.add(offerCombo);

		formPanel.add(new JLabel("COMISIÓN : "));
		formPanel.add(commissionField);

		formPanel.add(new JLabel("TOTAL : "));
		formPanel.add(totalField);

		formPanel.add(new JLabel("TELEFONO : "));
		formPanel.add(phoneField);

		formPanel.add(new JLabel("TELEFONO : "));
		formPanel.add(confirmPhoneField);

		add(icon, BorderLayout.WEST);
		add(formPanel, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
		// The explicit onPinSelected call below fills the type and offer combos for whatever is
		// selected after loading; it is safe to repeat because each handler clears its combo
		// first.
		for (Provider g : pinGroups) {
			pinCombo.addItem(g.getName());
		}
		onPinSelected();

		pinCombo.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent evt) {
				// Enter moves focus along the chain pin, type, offer, phone.
				if (evt.getKeyChar() == '\n') {
					typeCombo.requestFocus();
				}
				// Escape closes the dialog without a sale.
				if (evt.getKeyChar() == KeyEvent.VK_ESCAPE) {
					dialog.dispose();
				}
			}

		});
		typeCombo.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent evt) {
				if (evt.getKeyChar() == '\n') {
					offerCombo.requestFocus();
				}
				if (evt.getKeyChar() == KeyEvent.VK_ESCAPE) {
					dialog.dispose();
				}
			}

		});
		offerCombo.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent evt) {
				if (evt.getKeyChar() == '\n') {
					phoneField.requestFocus();
				}
				if (evt.getKeyChar() == KeyEvent.VK_ESCAPE) {
					dialog.dispose();
				}
			}

		});
		phoneField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent evt) {
				// Enter advances to the confirmation field only when exactly 10 digits are
				// present.
				if (evt.getKeyChar() == '\n' && phoneField.getText().length() == 10) {
					confirmPhoneField.requestFocus();
				}
			}

		});
		confirmPhoneField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent evt) {
				if (evt.getKeyChar() == '\n') {
					// When both numbers are equal and 10 digits long, a simulated Tab press moves
					// focus on. Differing numbers show an error. Equal but short numbers do
					// nothing.
					if (confirmPhoneField.getText().length() == 10 && phoneField.getText().equals(confirmPhoneField.getText()))
						AppUtils.pressKey(KeyEvent.VK_TAB, MouseEvent.BUTTON1);
					else if (!phoneField.getText().equals(confirmPhoneField.getText()))
						AppUtils.showError(AppStrings.ERROR_LABEL, "LOS NÚMEROS NO SON IGUALES", 4);
				}
			}

		});
	}

	/**
	 * Shows the offer's description, or "..." when it is blank, and sets the total to price plus
	 * commission. For example, a price of 100 and a commission of 5 format 105. An index of -1, as
	 * while the combo is being emptied, leaves both fields untouched.
	 */
	private void updateTotal() {
		int selectedTypeIndex = offerCombo.getSelectedIndex();

		if (selectedTypeIndex != -1) {
			PinOffer pin = (PinOffer) offerCombo.getSelectedItem();

			if (!pin.getDescription().isEmpty()) {
				statusLabel.setText(pin.getDescription());
			} else
				statusLabel.setText("...");

			totalField.setText(AppUtils.formatMoney(pin.getPrice() + commission));
		}
	}

	/**
	 * Clears the types, loads the provider logo, lists the provider's type names and then rebuilds
	 * the offers. A provider named "Foo Bar" becomes "Foo_Bar", is passed through
	 * AppUtils.normalize and lowercased, giving a path like logos/pines/foo_bar.png.
	 */
	private void onPinSelected() {
		typeCombo.removeAllItems();

		int selectedIndex = pinCombo.getSelectedIndex();
		if (selectedIndex != -1) {
			String name;
			Provider g = pinGroups.get(selectedIndex);

			name = AppUtils.normalize(g.getName().replaceAll(" ", "_"));
			name = LOGO_PATH + name.toLowerCase() + ".png";

			icon.setIcon(AppUtils.loadIcon(name));

			for (ServiceType t : g.getProducts()) {
				typeCombo.addItem(t.getName());
			}

			onTypeSelected();
		}
	}

	// llamado cuando cambia el tipo
	private void onTypeSelected() {
		// Clearing first means a missing provider or type selection leaves the offer combo empty.
		offerCombo.removeAllItems();
		int pi = pinCombo.getSelectedIndex();
		int ti = typeCombo.getSelectedIndex();
		if (pi == -1 || ti == -1)
			return;
		Provider g = pinGroups.get(pi);
		ServiceType t = g.getProducts().get(ti);
		List<PinOffer> offers = t.getProducts();
		if (offers.isEmpty())
			return;
		for (PinOffer p : offers) {
			offerCombo.addItem(p);
		}

	}

	/**
	 * Reloads the services settings and commission, builds the button row and its listeners, then
	 * blocks on setVisible until the dialog closes. It returns 0 in every case.
	 */
	public final int showDialog(Component parent) {

		settings = AppUtils.loadServicesConfig();
		commission = AppUtils.parseFloat(settings.getProperty("CP"));
		commissionField.setText("" + commission);
		dialog.setIconImage(AppUtils.loadImage("icon.png"));
		if (pinCombo.getItemCount() > 0)
			pinCombo.setSelectedIndex(0);
		// The title shows the stored "SPS" amount, which the balance button rewrites with the
		// latest services balance.
		dialog.setTitle("Pines App " + AppUtils.formatMoney(AppUtils.parseFloat(settings.getProperty("SPS"))));

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.setLayout(new BorderLayout());

		dialog.add(this, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton acc = new JButton(AppStrings.ACCEPT_LABEL, OptionDialog.acceptIcon());
		JButton cancelar = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.cancelIcon());
		JButton balanceButton = new JButton(AppStrings.BALANCE_LABEL, AppUtils.loadIcon("cash_25x25.png"));

		buttons.add(acc);
		buttons.add(cancelar);
		buttons.add(balanceButton);

		dialog.add(buttons, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Validation runs in order: phone present, phone 10 digits, confirmation present, both
		// equal. The first failure shows its error, focuses the field to correct and stops.
		acc.addActionListener(e -> {
			final String phone = phoneField.getText().trim();
			final String confirm = confirmPhoneField.getText().trim();

			boolean ok = true;
			if (phone.isEmpty()) {
				AppUtils.showError(AppStrings.ERROR_LABEL, "INGRESE EL NÚMERO DE TELÉFONO", 4);
				phoneField.requestFocus();
				ok = false;
			} else if (phone.length() != 10) {
				AppUtils.showError(AppStrings.ERROR_LABEL, "EL TELÉFONO DEBE TENER 10 DÍGITOS", 4);
				phoneField.requestFocus();
				ok = false;
			} else if (confirm.isEmpty()) {
				AppUtils.showError(AppStrings.ERROR_LABEL, "CONFIRME EL NÚMERO DE TELÉFONO", 4);
				confirmPhoneField.requestFocus();
				ok = false;
			} else if (!phone.equals(confirm)) {
				AppUtils.showError(AppStrings.ERROR_LABEL, "LOS NÚMEROS NO SON IGUALES", 4);
				confirmPhoneField.requestFocus();
				ok = false;
			}

			if (!ok)
				return;

			// en modo desarrollo el número de prueba registra una venta ficticia
			boolean isTest = false;

			// The untrimmed field text is compared here, so the test path needs both fields to
			// hold exactly the dev number.
			if (AppUtils.devMode && phoneField.getText().equals(DEV_PHONE_NUMBER) && confirmPhoneField.getText().equals(DEV_PHONE_NUMBER)) {
				new HistorialEServicios(session, new Cliente(1), "PINES", pinCombo.getSelectedItem().toString(), typeCombo.getSelectedItem().toString(), "TEST", 100f, DEV_PHONE_NUMBER, true, "SIVETEL", "", 0f, 0f, "").insert();
				isTest = true;
			}
			if (isTest) {
				clearPhoneFields();
				dialog.dispose();
				return;
			}

			final int pi = pinCombo.getSelectedIndex();
			final int ti = typeCombo.getSelectedIndex();
			final int oi = offerCombo.getSelectedIndex();

			ok = true;
			// Any empty combo selection blocks the sale before the credentials check runs.
			if (pi == -1 || ti == -1 || oi == -1) {
				AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
				ok = false;
			}

			final String token = settings.getProperty("T", "");
			final String key = settings.getProperty("K", "");

			// The "T" and "K" settings are passed to the task as token and key; if either is blank
			// the sale does not start.
			if (ok && (token.isEmpty() || key.isEmpty())) {
				AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 15);
				ok = false;
			}

			if (!ok)
				return;

			// The sale values are read from the selected PinOffer and the combos. All three
			// buttons are disabled and the wait cursor is set before the task starts, and the
			// buttons are handed to the task along with this panel.
			JButton[] actionButtons = new JButton[] { acc, cancelar, balanceButton };
			PinOffer product = (PinOffer) offerCombo.getSelectedItem();
			String phone_number = phoneField.getText();
			String pin = pinCombo.getSelectedItem().toString();
			String prod = typeCombo.getSelectedItem().toString();
			float monto = product.getPrice();
			String offer = product.getName();
			String offer_id = product.getId();

			for (JButton b : actionButtons) {
				b.setEnabled(false);
			}
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			PinPurchaseTask task = new PinPurchaseTask(this, phone_number, offer_id, key, token, pin, prod, offer, monto, acc, cancelar, balanceButton);

			task.execute();
		});

		cancelar.addActionListener(e -> dialog.dispose());
		// The balance request runs on its own thread, so the dialog stays responsive while
		// ServicesClient is called.
		balanceButton.addActionListener(e -> {

			final String username = settings.getProperty("T", "");
			final String password = settings.getProperty("K", "");

			if (username.isEmpty() || password.isEmpty()) {
				AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 5);
			} else {
				new Thread(() -> {
					try {
						JSONObject resp = ServicesClient.getBalance(username, password);
						// A missing "error" key defaults to true, so a response counts as success
						// only when it explicitly says error is false. A null response gets a
						// fixed connection-failure message.
						if (resp == null || resp.optBoolean("error", true)) {
							String msg = resp != null ? resp.optString("message", AppStrings.VERIFY_MESSAGE) : "No se pudo conectar con el servidor de servicios";
							AppUtils.showError(AppStrings.ERROR_LABEL, msg, 5);
							return;
						}
						JSONObject data = resp.optJSONObject("data");
						if (null != data) {

							// Either balance defaults to 0 when its key is absent from the "data"
							// object.
							float balance = data.optFloat("saldo_tiempoaire", 0f);
							float servicesBalance = data.optFloat("saldo_pagoservicios", 0f);
							AppUtils.showInfo("E-SERVICIOS", "SALDO RECARGAS " + AppUtils.formatMoney(balance) + "| PINES Y SERVICIOS " + AppUtils.formatMoney(servicesBalance), 5);
							dialog.setTitle("Pines App " + AppUtils.formatMoney(servicesBalance));

							// Both balances are saved through saveEsProperty; "SPS" is the key the
							// title reads on the next showDialog.
							AppUtils.saveEsProperty("STA", "" + balance);
							AppUtils.saveEsProperty("SPS", "" + servicesBalance);

						} else {
							AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
						}
					} catch (Exception ex) {
						AppUtils.showError(AppStrings.ERROR_LABEL, "Error al consultar saldo: " + ex.getMessage(), 5);
					}
				}).start();
			}
			// Focus goes back to the phone field at once, without waiting for the balance thread.
			phoneField.requestFocus();

		});

		// Once the window has opened, the provider combo takes focus, so keyboard entry starts at
		// the top of the chain.
		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public final void windowOpened(WindowEvent e) {
				pinCombo.requestFocusInWindow();
			}

		});

		dialog.setVisible(true);

		return 0;
	}

	/**
	 * Used after a test sale so the dev number does not stay in the fields.
	 */
	final void clearPhoneFields() {
		phoneField.setText("");
		confirmPhoneField.setText("");
	}

	/**
	 * Holds one request's test flag, phone, count, name, note and amount. A null note is stored as
	 * "", and the four-argument-plus-note constructor leaves amount null. create builds a non-test
	 * request with count 0, a fixed name and an empty note. label joins name and count with a
	 * space, e.g. name "A" and count 3 give "A 3".
	 */
	static final class PinRequest {
		final boolean test;
		final String phone;
		private int count;
		private String name;
		final String note;
		final String amount;

		PinRequest(boolean test, String phone, int count, String name, String note) {
			this(test, phone, count, name, note, null);
		}

		static PinRequest create(String phone, String amount) {
			return new PinRequest(false, phone, 0, "PINES11223344", "", amount);
		}

		PinRequest(boolean test, String phone, int count, String name, String note, String amount) {
			this.test = test;
			this.phone = phone;
			this.count = count;
			this.name = name;
			this.note = (note != null) ? note : "";
			this.amount = amount;
		}

		final String label() {
			return name + " " + count;
		}
	}

	/**
	 * Returns the first non-blank, trimmed "message" found at the top level, then in "data", then
	 * in "data.data". For example, {"data":{"message":" x "}} gives "x". A null response, or no
	 * message at any level, gives "".
	 */
	private static String extractMessage(JSONObject resp) {
		if (resp == null)
			return "";
		String msg = resp.optString("message", "").trim();
		if (!msg.isEmpty())
			return msg;
		JSONObject data = resp.optJSONObject("data");
		if (data != null) {
			msg = data.optString("message", "").trim();
			if (!msg.isEmpty())
				return msg;
			data = data.optJSONObject("data");
			if (data != null) {
				msg = data.optString("message", "").trim();
				if (!msg.isEmpty())
					return msg;
			}
		}
		return "";
	}

	// OBSERVERS
	// --------------------------------------------------------------------
	public final void addObserver(JPanelVentaProductos o) {
		observers.add(o);
	}

	// Notifica a todos los observers
	void notifyObservers(String message) {
		// Each observer receives a null Observable and the message as its argument, in the order
		// added.
		observers.forEach(o -> o.update(null, message));
	}

	/**
	 * Draws an ImageIcon clipped to a rounded rectangle with a gray outline. A null icon, or one
	 * that is not an ImageIcon, falls back to normal JLabel painting.
	 */
	private static final class RoundedIconLabel extends JLabel {

		private final int arc;

		RoundedIconLabel(int arc) {
			// The corner arc is set to 14 pixels, and the label is non-opaque so its parent shows
			// around the rounded corners.
			this.arc = 14;
			setOpaque(false);
		}

		@Override
		protected final void paintComponent(Graphics g) {
			if (getIcon() == null || !(getIcon() instanceof ImageIcon)) {
				super.paintComponent(g);
				return;
			}

			int w = getWidth();
			int h = getHeight();
			// A zero-sized label, or one whose insets leave no room, paints nothing.
			if (w <= 0 || h <= 0)
				return;

			Insets in = getInsets();
			int availW = w - in.left - in.right;
			int availH = h - in.top - in.bottom;
			if (availW <= 0 || availH <= 0)
				return;

			ImageIcon ic = (ImageIcon) getIcon();
			Image img = ic.getImage();

			int iw = ic.getIconWidth();
			int ih = ic.getIconHeight();

			// The image is shrunk to fit the space inside the insets but never enlarged, and each
			// axis is clamped separately. For example, a 120x80 icon in a 100x100 area is drawn
			// 100x80, offset 10 pixels down so it is centred.
			int drawW = Math.min(iw, availW);
			int drawH = Math.min(ih, availH);

			int x = in.left + (availW - drawW) / 2;
			int y = in.top + (availH - drawH) / 2;

			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				g2.setClip(new RoundRectangle2D.Float(x, y, drawW, drawH, arc, arc));

				// Passing the background colour fills any transparent pixels of the image inside
				// the rounded clip.
				g2.drawImage(img, x, y, drawW, drawH, getBackground(), this);
			} finally {
				g2.dispose();
			}

			// The outline uses a fresh, unclipped Graphics so the border is not cut off by the
			// rounded clip. The -1 on width and height keeps the one-pixel stroke inside the image
			// bounds.
			g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.GRAY);
				g2.drawRoundRect(x, y, drawW - 1, drawH - 1, arc, arc);
			} finally {
				g2.dispose();
			}
		}

	}

}
