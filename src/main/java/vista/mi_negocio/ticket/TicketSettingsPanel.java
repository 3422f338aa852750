/*
 * Edits receipt print settings (printer, font, size, margin, rotation) against a sample text and
 * can show a rendered preview. The constructor seeds each control from the Properties returned by
 * AppUtils.loadTicketSettings and hands those settings to a DirectPrinter. The update button
 * passes every control value to AppUtils.saveTicketSetting and then reloads the stored settings.
 * Toggling the rotate box only rewrites the in-memory settings field. The print button and
 * saveSettings both reapply the sample text and the settings field to the printer before printing
 * or refreshing, and the preview is rebuilt only while its scroll pane is visible.
 */
package vista.mi_negocio.ticket;

import static api.AppStrings.PRINTER_LABEL;
import static api.AppStrings.PRINT_LABEL;
import static api.AppStrings.RECEIPT_FONT_NAME;
import static api.AppStrings.UPDATE_LABEL;
import static api.AppStrings.UPDATE_NOUN_LABEL;

import api.AppUtils;
import api.printing.DirectPrinter;
import api.printing.PrintPreviewPanel;

import telrotia.GridPosition;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.PrinterPanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public final class TicketSettingsPanel extends JPanel implements ActionListener, ItemListener {

	private JPanel topPanel;
	private JPanel settingsPanel;
	private JPanel buttonPanel;

	private IconButton updateButton;
	private IconButton printButton;

	private IconLabel textLabel;
	private IconLabel printerLabel;

	private PrinterPanel printerField;

	private RestrictedTextField sampleTextField;

	private JComboBox fontCombo;

	private JCheckBox rotateCheck;

	private IntegerSpinner fontSizeSpinner;
	private IntegerSpinner marginSpinner;

	private DirectPrinter printService;

	/**
	 * Shared by printing, refreshing and the preview: saveSettings(true) edits it in place and
	 * saveSettings(false) replaces it with a fresh load.
	 */
	private Properties settings;

	private JToggleButton hideToggle;

	private JScrollPane previewScroll;

	public TicketSettingsPanel(String sampleText) {
		super(new BorderLayout());
		hideToggle = new JToggleButton("");
		hideToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
		settings = AppUtils.loadTicketSettings();
		fontCombo = new JComboBox();
		fontCombo.addItem("TimesRoman");
		fontCombo.addItem("Monospaced");
		fontCombo.addItem("Serif");
		fontCombo.addItem(RECEIPT_FONT_NAME);

		// FONT_NAME must be present, or toString throws. The loop does not break, so the last
		// equal entry wins; with no match the combo keeps its first item selected.
		String font = settings.get("FONT_NAME").toString();
		for (int i = 0; i < fontCombo.getItemCount(); i++) {
			if (fontCombo.getItemAt(i).equals(font)) {
				fontCombo.setSelectedIndex(i);
			}
		}
		// A missing GIRAR key reads as "true" and leaves the box unchecked; a stored false starts
		// it checked.
		rotateCheck = new JCheckBox("GIRAR 90 GRADOS");
		// the GIRAR setting is stored inverted relative to the checkbox
		rotateCheck.setSelected(!Boolean.parseBoolean(settings.getProperty("GIRAR", "true")));

		// X_POSITION and FONT_SIZE must exist and hold integer text, or toString or parseInt
		// throws.
		marginSpinner = new IntegerSpinner(Integer.parseInt(settings.get("X_POSITION").toString()),
				0, 100, 1);

		fontSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.get("FONT_SIZE").toString()),
				5, 1000, 1);

		printerLabel = new IconLabel(PRINTER_LABEL + " : ", 25);
		textLabel = new IconLabel("TEXTO : ", 25);

		sampleTextField = new RestrictedTextField(sampleText, 20, 50, 25);

		topPanel = new JPanel(new BorderLayout());
		settingsPanel = new JPanel(new GridBagLayout());

		buttonPanel = new JPanel();
		updateButton = new IconButton(UPDATE_LABEL, "/i/update_35x35.png");
		printButton = new IconButton(PRINT_LABEL, "/i/print_35x35.png");
		printerField = new PrinterPanel("", false, true);
		printerField.selectPrinter(settings.get("PRINTER_NAME").toString());
		// The printer receives the settings loaded at the start of the constructor.
		printService = new DirectPrinter(settings);

		JPanel printerPanel = new JPanel(new FlowLayout());
		printerPanel.add(hideToggle);
		printerPanel.add(printerLabel);
		printerPanel.add(printerField);
		topPanel.add(printerPanel);

		JPanel scaleButtonPanel = new JPanel(new FlowLayout());

		JPanel fontPanel = new JPanel(new FlowLayout());
		fontPanel.add(new JLabel("MARGEN : "));
		fontPanel.add(marginSpinner);
		fontPanel.add(new JLabel("TIPO DE LETRA : "));
		fontPanel.add(fontCombo);
		fontPanel.add(fontSizeSpinner);

		JPanel rotatePanel = new JPanel(new FlowLayout());
		rotatePanel.add(rotateCheck);

		JPanel textPanel = new JPanel(new FlowLayout());
		textPanel.add(textLabel);
		textPanel.add(sampleTextField);

		topPanel.add(scaleButtonPanel, BorderLayout.SOUTH);

		settingsPanel.add(fontPanel, new GridPosition(0, 0, 4, 1));
		settingsPanel.add(rotatePanel, new GridPosition(0, 1, 4, 1));
		settingsPanel.add(textPanel, new GridPosition(0, 2, 4, 1));

		buttonPanel.add(updateButton);
		buttonPanel.add(printButton);
		settingsPanel.add(buttonPanel, new GridPosition(0, 3, 4, 1));

		super.add(topPanel, BorderLayout.NORTH);

		settings = AppUtils.loadTicketSettings();

		printService.setText(sampleTextField.getText());

		// Stays empty until refreshPreview sets a viewport view; the 40-pixel unit increments make
		// wheel and arrow scrolling move in larger steps.
		previewScroll = new JScrollPane();
		previewScroll.getVerticalScrollBar().setUnitIncrement(40);
		previewScroll.getHorizontalScrollBar().setUnitIncrement(40);

		super.add(previewScroll, BorderLayout.WEST);
		super.add(settingsPanel, BorderLayout.CENTER);

		// Listeners are attached last, so the setSelected call on rotateCheck above fires no
		// itemStateChanged, which would otherwise run saveSettings before previewScroll exists.
		updateButton.addActionListener(this);
		printButton.addActionListener(this);
		hideToggle.addItemListener(this);
		rotateCheck.addItemListener(this);
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		// Reapplies the sample text and the settings field, as last loaded or edited by the rotate
		// box, rather than the unsaved spinner and combo values, then prints; the getPanel result
		// is not used here.
		if (event.getSource() == printButton) {
			printService.getPanel();
			printService.clearText();
			printService.setText(sampleTextField.getText());
			printService.update(settings);
			printService.print();
		}
		if (event.getSource() == updateButton) {
			// Each value goes to the store first; saveSettings(false) then reloads the store, so
			// the printer reflects what was just saved.
			AppUtils.saveTicketSetting("PRINTER_NAME", printerField.getSelectedPrinter());
			AppUtils.saveTicketSetting("FONT_NAME", fontCombo.getSelectedItem().toString());
			AppUtils.saveTicketSetting("X_POSITION", marginSpinner.getValue().toString());
			AppUtils.saveTicketSetting("FONT_SIZE", fontSizeSpinner.getValue().toString());

			AppUtils.saveTicketSetting("RADIANES", "90");
			// GIRAR is written as the negation of the box, matching how the constructor reads it:
			// a checked box stores false.
			AppUtils.saveTicketSetting("GIRAR", String.valueOf(!rotateCheck.isSelected()));

			saveSettings(false);
			AppUtils.showNotification(UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
		}
	}

	/**
	 * Prints with whatever text and settings printService last received; nothing is reapplied.
	 */
	public final void print() {
		printService.print();
	}

	/**
	 * With keep true, copies the control values into the settings field without storing them; with
	 * keep false, discards in-memory edits by reloading the store. Either way the sample text and
	 * settings are then pushed to printService and refreshed, and the preview is redrawn only if
	 * visible.
	 */
	private void saveSettings(boolean keep) {
		if (keep) {
			settings.setProperty("PRINTER_NAME", printerField.getSelectedPrinter());
			settings.setProperty("FONT_NAME", fontCombo.getSelectedItem().toString());
			settings.setProperty("X_POSITION", marginSpinner.getValue().toString());
			settings.setProperty("FONT_SIZE", fontSizeSpinner.getValue().toString());

			settings.setProperty("RADIANES", "90");
			settings.setProperty("GIRAR", String.valueOf(!rotateCheck.isSelected()));
		} else {
			settings = AppUtils.loadTicketSettings();
		}
		printService.getPanel();
		printService.clearText();
		printService.setText(sampleTextField.getText());

		printService.update(settings);
		printService.refresh();

		if (previewScroll.isVisible()) {
			refreshPreview();
		}
		super.revalidate();
		super.repaint();
	}

	/**
	 * A non-null rendered image is shown on a white opaque label; otherwise the preview panel
	 * itself becomes the view.
	 */
	private void refreshPreview() {
		final PrintPreviewPanel preview = printService.getPanel();
		final BufferedImage image = preview.renderImage();

		if (image != null) {
			final JLabel imageLabel = new JLabel(new ImageIcon(image));
			imageLabel.setOpaque(true);
			imageLabel.setBackground(Color.WHITE);
			previewScroll.setViewportView(imageLabel);
		} else {
			previewScroll.setViewportView(preview);
		}
	}

	@Override
	public final void itemStateChanged(final ItemEvent event) {
		if (event.getSource() == hideToggle) {
			// Showing renders the preview first, then makes the pane visible and swaps to the show
			// icon; hiding only hides the pane and restores the hide icon.
			if (hideToggle.isSelected()) {
				refreshPreview();
				previewScroll.setVisible(true);
				hideToggle.setIcon(AppUtils.loadIcon("show_25x25.png"));
				hideToggle.setText("");
				super.revalidate();
				super.repaint();
			} else {
				previewScroll.setVisible(false);
				hideToggle.setText("");
				hideToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
			}
		}
		if (event.getSource() == rotateCheck) {
			// A rotation change applies in memory right away; it is stored only when the update
			// button is pressed.
			saveSettings(true);
		}
	}
}
