/*
 * Edits the receipt printer settings held in a Properties object loaded through
 * AppUtils.getTicketPrinterProperties, and shows a sample receipt rendered with them. The
 * constructor fills every widget from those properties, lays the widgets out in titled sections,
 * creates a ReceiptPrinter2 and builds the sample receipt into it. Each edit calls
 * scheduleRefresh, which restarts a single-shot 350 ms timer; when the timer fires, reloadSettings
 * copies all widget values into the in-memory properties, reconfigures the printer, rebuilds the
 * sample and redraws the preview if the preview toggle is on. Saving writes each value to disk key
 * by key, then rereads the properties and rebuilds the same way, while printing first runs
 * reloadSettings so unsaved edits are printed. The MOSTRAR string keeps one '0' or '1' per receipt
 * field (0 logo, 1 to 5 header, 6 to 8 footer), and NEGRITA and TAMANO hold the same fields one
 * position lower.
 */
package vista.mi_negocio.ticket;

import api.AppStrings;
import api.AppUtils;

import api.printing.ReceiptPanel;
import api.printing.ReceiptPrinter2;

import telrotia.CheckBoxFactory;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.PrinterPanel;
import telrotia.RestrictedTextField;
import telrotia.SectionFactory;
import telrotia.UpperCaseTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import vista.mi_negocio.configuracion.BusinessSettingsPanel;

/**
 * The four buttons use actionPerformed, the preview toggle uses itemStateChanged, and update
 * receives business data pushed by an Observable.
 */
public final class TicketConfigPanel4 extends JPanel implements ActionListener, ItemListener, Observer {

	/**
	 * Background of both scroll panes and their viewports.
	 */
	private static final Color PANEL_BACKGROUND = new Color(240, 240, 240);
	/**
	 * Only its darker shade is used, to outline the print button.
	 */
	private static final Color ACCENT_COLOR = new Color(70, 130, 180);
	/**
	 * Only its darker shade is used, to outline the save button.
	 */
	private static final Color BUTTON_BORDER_COLOR = new Color(100, 100, 100);
	/**
	 * Shared by every gbc call; sharing one instance is harmless because GridBagLayout stores a
	 * clone of each constraints object, insets included.
	 */
	private static final Insets MARGIN_INSETS = new Insets(3, 6, 3, 6);
	/**
	 * Minimum size of every check box; its height also fixes the preferred height of the general
	 * option check boxes.
	 */
	private static final Dimension CHECK_BOX_SIZE = new Dimension(42, 26);

	/**
	 * Single-shot debounce timer for preview rebuilds; it stays null until the end of the
	 * constructor, so scheduleRefresh ignores any call made before then.
	 */
	private Timer refreshTimer;
	/**
	 * In-memory copy of the printer properties; writeToProperties overwrites it from the widgets,
	 * and the sync button and saveAll replace it with a fresh copy from AppUtils.
	 */
	private Properties settings = AppUtils.getTicketPrinterProperties();
	private JPanel topPanel;
	private JPanel contentPanel;
	private JPanel buttonPanel;

	private IconButton saveButton;
	private IconButton syncButton;
	private IconButton printButton;
	private IconButton logoButton;

	private IconLabel printerLabel;
	private IconLabel titleLabel;
	private IconLabel subtitleLabel;
	private IconLabel addressLabel;
	private IconLabel rfcLabel;
	private IconLabel phoneLabel;
	private IconLabel footer1Label;
	private IconLabel footer2Label;
	private IconLabel footer3Label;

	private RestrictedTextField titleField;
	private RestrictedTextField subtitleField;
	private RestrictedTextField addressField;
	private RestrictedTextField phoneField;
	private RestrictedTextField rfcField;
	private RestrictedTextField footer1Field;
	private RestrictedTextField footer2Field;
	private RestrictedTextField footer3Field;

	private PrinterPanel printerChooser;

	private JComboBox formatCombo;
	private JComboBox fontCombo;
	private JComboBox lineCharCombo;

	private IntegerSpinner fontSizeSpinner;
	private IntegerSpinner logoSizeSpinner;
	private IntegerSpinner xPositionSpinner;
	private IntegerSpinner logoMarginSpinner;
	private IntegerSpinner copiesSpinner;
	private IntegerSpinner qrMarginSpinner;

	/**
	 * One box per MOSTRAR position: index 0 sits in the logo section, and indexes 1 to 8 sit
	 * beside the header and footer rows.
	 */
	private JCheckBox[] showFieldChecks;
	/**
	 * Nine boxes; index i belongs to the field whose MOSTRAR position is i + 1.
	 */
	private JCheckBox[] boldFieldChecks;
	private JCheckBox[] sizeFieldChecks;

	/**
	 * Consulted by addTicketLine; rebuildSampleTicket reloads it from settings before each build,
	 * so it follows the show boxes only after writeToProperties has copied them.
	 */
	private String showFlags;
	/**
	 * Read only while the bold and size check boxes are created.
	 */
	private String boldFlags;
	private String sizeFlags;

	private UpperCaseTextArea omitWordsArea;
	private JScrollPane omitWordsScroll;

	private JCheckBox qrPrintCheck;
	private RestrictedTextField qrUrlField;
	private JCheckBox doubleSeparatorCheck;

	private JCheckBox nameBoldCheck;
	private JCheckBox nameUnderlineCheck;
	private JCheckBox nameFullCheck;
	private JCheckBox lineBoldCheck;
	private JCheckBox lineUnderlineCheck;
	private JCheckBox lineFullCheck;

	/**
	 * Receives the sample receipt items; created once in the constructor and reconfigured with
	 * setup on every reload or save.
	 */
	private ReceiptPrinter2 ticketPrinter;

	/**
	 * Preview component taken from the printer in refreshPreview; it goes into the preview panel
	 * itself only when no image copy is available.
	 */
	private ReceiptPanel ticketImage;
	
	private JToggleButton previewToggle;
	private JScrollPane previewScroll;
	private JScrollPane contentScroll; // Scroll principal
	private JPanel previewPanel;

	/**
	 * Set by loadSettings and reloadSettings; fontSize + 2 is the size passed for fields whose
	 * larger-size box is checked.
	 */
	private String printerName;
	private int fontSize;

	public TicketConfigPanel4() {
		super(new BorderLayout());
		previewToggle = new JToggleButton("");
		previewToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));

		fontCombo = new JComboBox();
		fontCombo.addItem("TimesRoman");
		fontCombo.addItem("Monospaced");
		fontCombo.addItem("Serif");
		fontCombo.addItem(AppStrings.FONT_FAMILY);
		// A stored name that matches no entry leaves the first entry selected, because the first
		// addItem on an empty combo box selects it.
		String fontName = settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);
		for (int i = 0; i < fontCombo.getItemCount(); i++) {
			if (fontCombo.getItemAt(i).equals(fontName)) {
				fontCombo.setSelectedIndex(i);
			}
		}

		lineCharCombo = new JComboBox();
		lineCharCombo.addItem("     ");
		lineCharCombo.addItem("-----");
		lineCharCombo.addItem("_____");
		lineCharCombo.addItem("=====");
		lineCharCombo.addItem("*****");
		lineCharCombo.addItem(".....");
		// Entries are compared as whole strings, so the stored value must equal one of these
		// five-character patterns; otherwise the blank first entry stays selected.
		String lineChar = settings.getProperty("LINE_CHARACTER", "_");
		for (int i = 0; i < lineCharCombo.getItemCount(); i++) {
			if (lineCharCombo.getItemAt(i).equals(lineChar)) {
				lineCharCombo.setSelectedIndex(i);
			}
		}

		// Each stored value goes through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of the constructor.
		xPositionSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("X_POSITION", "5")), 0, 50, 1);
		logoMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_MARGEN", "30")), 0, 50, 1);
		fontSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("FONT_SIZE", "9")), 5, 18, 1);
		logoSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_SIZE", "120")), 20, 250, 1);

		topPanel = new JPanel(new BorderLayout());

		// Contenedor de las secciones de configuración
		contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

		printerLabel = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);

		// An absent PRINTER_NAME passes an empty name to selectPrinter.
		printerChooser = new PrinterPanel("", false, true);
		printerChooser.selectPrinter(settings.getProperty("PRINTER_NAME", ""));

		titleLabel = new IconLabel("TITULO : ", 14);
		subtitleLabel = new IconLabel("SUBTITULO : ", 14);
		addressLabel = new IconLabel("DIRECCIÓN : ", 14);
		rfcLabel = new IconLabel("RFC : ", 14);
		phoneLabel = new IconLabel("TELÉFONO : ", 14);
		footer1Label = new IconLabel("PIE DE PÁGINA 1 : ", 14);
		footer2Label = new IconLabel("PIE DE PÁGINA 2 : ", 14);
		footer3Label = new IconLabel("PIE DE PÁGINA 3 : ", 14);

		titleField = new RestrictedTextField(settings.getProperty("TITULO", ""), 25, 50, 14);
		subtitleField = new RestrictedTextField(settings.getProperty("SUBTITULO", ""), 25, 50, 14);
		addressField = new RestrictedTextField(settings.getProperty("DIRECCION", ""), 25, 50, 14);
		rfcField = new RestrictedTextField(settings.getProperty("RFC", ""), 25, 50, 14);
		phoneField = new RestrictedTextField(settings.getProperty("TELEFONO", ""), 25, 50, 14);
		footer1Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_1", ""), 25, 50, 14);
		footer2Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_2", ""), 25, 50, 14);
		footer3Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_3", ""), 25, 50, 14);
		syncButton = new IconButton( "", "/i/sync_20x20.png");
		saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png");
		printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
		logoButton = new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");

		formatCombo = new JComboBox();
		formatCombo.addItem("FORMATO 1");
		formatCombo.addItem("FORMATO 2");
		// FORMATO 2 is selected when DETAIL_FORMAT is absent.
		String detailFormat = settings.getProperty("DETAIL_FORMAT", "FORMATO 2");
		for (int i = 0; i < formatCombo.getItemCount(); i++) {
			if (formatCombo.getItemAt(i).equals(detailFormat)) {
				formatCombo.setSelectedIndex(i);
			}
		}

		// The default MOSTRAR "100100100" shows the logo (position 0), the address (3) and the
		// first footer (6); NEGRITA and TAMANO default to all off.
		showFlags = settings.getProperty("MOSTRAR", "100100100");
		boldFlags = settings.getProperty("NEGRITA", "000000000");
		sizeFlags = settings.getProperty("TAMANO", "000000000");

		// At least nine show boxes are made, and a longer stored string adds one box per extra
		// character. Positions past the end of a shorter string start unchecked; for example,
		// "1101" gives nine boxes with 0, 1 and 3 checked.
		int count = Math.max(9, showFlags.length());
		showFieldChecks = new JCheckBox[count];

		for (int i = 0; i < count; i++) {
			showFieldChecks[i] = new JCheckBox("VER");
			showFieldChecks[i].setToolTipText("Mostrar este campo en el ticket");
			showFieldChecks[i].setSelected(i < showFlags.length() && showFlags.charAt(i) == '1');
		}
		// The bold and size arrays stay at nine entries, whatever the lengths of the stored
		// strings.
		boldFieldChecks = new JCheckBox[9];

		sizeFieldChecks = new JCheckBox[9];
		for (int i = 0; i < 9; i++) {
			boldFieldChecks[i] = CheckBoxFactory.createBoldCheckBox();
			boldFieldChecks[i].setToolTipText("Texto en negrita");
			boldFieldChecks[i].setSelected(i < boldFlags.length() && boldFlags.charAt(i) == '1');

			sizeFieldChecks[i] = new JCheckBox("+");
			sizeFieldChecks[i].setToolTipText("Tamaño de letra mayor");
			sizeFieldChecks[i].setSelected(i < sizeFlags.length() && sizeFlags.charAt(i) == '1');
		}

		omitWordsArea = new UpperCaseTextArea(6, 50, "");
		// The stored comma-separated word list is loaded as one text block.
		omitWordsArea.setText(settings.getProperty("PALABRAS_OMITIR", ""));
		omitWordsArea.setLineWrap(true);
		omitWordsArea.setWrapStyleWord(true);
		omitWordsArea.setToolTipText("Palabras separadas por coma que no se mostraran en el detalle");
		omitWordsScroll = new JScrollPane(omitWordsArea);

		qrPrintCheck = new JCheckBox("IMPRIMIR QR");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
		// text leaves the box off.
		qrPrintCheck.setSelected(Boolean.parseBoolean(settings.getProperty("QR_MOSTRAR", "false")));

		qrUrlField = new RestrictedTextField(settings.getProperty("QR_URL", ""), 30, 120, 20);
		qrUrlField.setToolTipText("URL para el codigo QR");

		doubleSeparatorCheck = new JCheckBox("SEPARADOR DOBLE");
		doubleSeparatorCheck.setSelected(Boolean.parseBoolean(settings.getProperty("SEPARADOR_DOBLE", "false")));

		nameBoldCheck = CheckBoxFactory.createBoldCheckBox();
		// The product-name bold box alone defaults to checked when its key is absent.
		nameBoldCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_NEGRITA", "true")));

		nameUnderlineCheck = CheckBoxFactory.createUnderlineCheckBox();
		nameUnderlineCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false")));

		nameFullCheck = new JCheckBox("COMPLETO");
		nameFullCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_COMPLETO", "false")));

		lineBoldCheck = CheckBoxFactory.createBoldCheckBox();
		lineBoldCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_NEGRITA", "false")));

		lineUnderlineCheck = CheckBoxFactory.createUnderlineCheckBox();
		lineUnderlineCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_SUBRAYADO", "false")));

		lineFullCheck = new JCheckBox("COMPLETO");
		lineFullCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_COMPLETO", "false")));

		copiesSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("COPIAS", "1")), 1, 10, 1);

		// Only the QR margin falls back to 0, when the stored value is not a number or building
		// the spinner throws.
		try {
			qrMarginSpinner = new IntegerSpinner(
					Integer.parseInt(settings.getProperty("QR_MARGEN", "0")),
					-80,
					80,
					1);
		} catch (Exception e) {
			qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
		}
		qrMarginSpinner.setToolTipText("Desplazamiento horizontal del QR en píxeles (positivo = derecha, negativo = izquierda)");

		// One light gray line border is shared by all nine text fields and the omit-words area.
		Border border = javax.swing.BorderFactory.createLineBorder(java.awt.Color.LIGHT_GRAY);
		for (JTextField field : new JTextField[] {
			titleField, subtitleField, addressField, phoneField, rfcField,
			footer1Field, footer2Field, footer3Field, qrUrlField
		}) {
			if (field != null) {
				field.setBorder(border);
			}
		}
		if (omitWordsArea != null) {
			omitWordsArea.setBorder(border);
		}

		printButton.setFocusPainted(false);
		printButton.setOpaque(true);
		printButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(
				javax.swing.BorderFactory.createLineBorder(ACCENT_COLOR.darker()),
				javax.swing.BorderFactory.createEmptyBorder(8, 14, 8, 14)));
		saveButton.setFocusPainted(false);
		saveButton.setOpaque(true);
		saveButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(
				javax.swing.BorderFactory.createLineBorder(BUTTON_BORDER_COLOR.darker()),
				javax.swing.BorderFactory.createEmptyBorder(8, 14, 8, 14)));

		Font checkFont = new Font("SansSerif", Font.PLAIN, 14);
		// General option boxes get a 14 pt font and the shared minimum size, and they keep their
		// natural width but take a fixed height of 26.
		for (JCheckBox checkBox : new JCheckBox[] {
				qrPrintCheck, doubleSeparatorCheck, nameBoldCheck, nameUnderlineCheck,
				lineBoldCheck, lineUnderlineCheck, nameFullCheck, lineFullCheck
		}) {
			if (checkBox != null) {
				checkBox.setFont(checkFont);
				checkBox.setMinimumSize(CHECK_BOX_SIZE);
				checkBox.setPreferredSize(new Dimension(checkBox.getPreferredSize().width, CHECK_BOX_SIZE.height));
			}
		}

		Font fieldCheckFont = new Font("SansSerif", Font.PLAIN, 14);
		// Per-field boxes get the same font and minimum size but keep their natural preferred
		// size.
		for (JCheckBox checkBox : showFieldChecks != null ? showFieldChecks : new JCheckBox[0]) {
			if (checkBox != null) {
				checkBox.setFont(fieldCheckFont);
				checkBox.setMinimumSize(CHECK_BOX_SIZE);
			}
		}
		for (JCheckBox checkBox : boldFieldChecks != null ? boldFieldChecks : new JCheckBox[0]) {
			if (checkBox != null) {
				checkBox.setFont(fieldCheckFont);
				checkBox.setMinimumSize(CHECK_BOX_SIZE);
			}
		}
		for (JCheckBox checkBox : sizeFieldChecks != null ? sizeFieldChecks : new JCheckBox[0]) {
			if (checkBox != null) {
				checkBox.setFont(fieldCheckFont);
				checkBox.setMinimumSize(CHECK_BOX_SIZE);
			}
		}

		JPanel printerRow = new JPanel(new FlowLayout());
		printerRow.add(printerLabel);
		printerRow.add(printerChooser);
		topPanel.add(printerRow);

		JPanel printerActionsRow = new JPanel(new FlowLayout());
		printerActionsRow.add(previewToggle);
		printerActionsRow.add(syncButton);
		topPanel.add(printerActionsRow, BorderLayout.SOUTH);

		JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		logoPanel.add(new IconLabel("MARGEN : ", 14));
		logoPanel.add(logoMarginSpinner);
		logoPanel.add(new IconLabel("TAMANO : ", 14));
		logoPanel.add(logoSizeSpinner);
		logoPanel.add(logoButton);
		// Show box 0 controls the logo, so it sits in this section rather than in a form row.
		logoPanel.add(showFieldChecks[0]);

		JPanel appearancePanel = new JPanel();
		appearancePanel.setLayout(new BoxLayout(appearancePanel, BoxLayout.Y_AXIS));
		JPanel layoutRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		layoutRow.add(new IconLabel("MARGEN : ", 14));
		layoutRow.add(xPositionSpinner);
		layoutRow.add(new IconLabel("TIPO DE LETRA : ", 14));
		layoutRow.add(fontCombo);
		layoutRow.add(new IconLabel("TAMANO : ", 14));
		layoutRow.add(fontSizeSpinner);

		JPanel separatorRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		separatorRow.add(new IconLabel("SEPARADOR : ", 14));
		separatorRow.add(lineCharCombo);
		separatorRow.add(doubleSeparatorCheck);
		appearancePanel.add(layoutRow);
		appearancePanel.add(separatorRow);

		// Labels go right-aligned in column 0 and controls in column 1; only the omit-words scroll
		// pane fills its cell and takes extra width (weightx 1).
		JPanel detailPanel = new JPanel(new GridBagLayout());
		detailPanel.add(new IconLabel("FORMATO DETALLE : ", 14), gbc(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		JPanel formatRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		formatRow.add(formatCombo);
		detailPanel.add(formatRow, gbc(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		detailPanel.add(new IconLabel("OMITIR (SEPARADO POR COMAS) : ", 14), gbc(0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		detailPanel.add(omitWordsScroll, gbc(1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, MARGIN_INSETS));
		detailPanel.add(new IconLabel("NOMBRE DEL PRODUCTO : ", 14), gbc(0, 2, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		JPanel nameStylePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		nameStylePanel.add(nameBoldCheck);
		nameStylePanel.add(nameUnderlineCheck);
		nameStylePanel.add(nameFullCheck);
		detailPanel.add(nameStylePanel, gbc(1, 2, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		detailPanel.add(new IconLabel("CANT.+UNIDAD+PRECIO+IMPORTE : ", 14), gbc(0, 3, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		JPanel lineStylePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		lineStylePanel.add(lineBoldCheck);
		lineStylePanel.add(lineUnderlineCheck);
		lineStylePanel.add(lineFullCheck);
		detailPanel.add(lineStylePanel, gbc(1, 3, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

		JPanel headerPanel = new JPanel(new GridBagLayout());
		// The last argument is the MOSTRAR position: header rows use 1 to 5 and footer rows 6 to
		// 8, the same indexes rebuildSampleTicket passes to addTicketLine for each field.
		addFormRow(headerPanel, 0, titleLabel, titleField, 1);
		addFormRow(headerPanel, 1, subtitleLabel, subtitleField, 2);
		addFormRow(headerPanel, 2, addressLabel, addressField, 3);
		addFormRow(headerPanel, 3, phoneLabel, phoneField, 4);
		addFormRow(headerPanel, 4, rfcLabel, rfcField, 5);

		JPanel footerPanel = new JPanel(new GridBagLayout());
		addFormRow(footerPanel, 0, footer1Label, footer1Field, 6);
		addFormRow(footerPanel, 1, footer2Label, footer2Field, 7);
		addFormRow(footerPanel, 2, footer3Label, footer3Field, 8);

		JPanel qrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		qrPanel.add(new IconLabel("MARGEN : ", 14));
		qrPanel.add(qrMarginSpinner);
		qrPanel.add(qrPrintCheck);
		qrPanel.add(qrUrlField);

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14), gbc(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		optionsPanel.add(copiesSpinner, gbc(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

		// Sections are stacked top to bottom with 6 px gaps, and the save and print buttons come
		// last.
		contentPanel.add(SectionFactory.createSection("Logotipo", logoPanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Apariencia", appearancePanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Encabezado", headerPanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Detalle de cotización", detailPanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Pie de pagina", footerPanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Codigo QR", qrPanel));
		contentPanel.add(Box.createVerticalStrut(6));
		contentPanel.add(SectionFactory.createSection("Opciones", optionsPanel));

		contentPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(saveButton);
		buttonPanel.add(printButton);
		contentPanel.add(buttonPanel);

		// loadSettings must run before create so that printerName is set, and the printer must
		// exist before rebuildSampleTicket adds items; fontSize, also set here, is read by
		// addTicketLine.
		loadSettings(settings);
		ticketPrinter = ReceiptPrinter2.create(settings, printerName);
		rebuildSampleTicket(); 

		previewPanel = new JPanel(new BorderLayout());
		previewPanel.setBackground(new Color(208, 200, 198));
		previewPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
				javax.swing.BorderFactory.createLineBorder(new java.awt.Color(221, 221, 221), 1),
				javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8)));

		previewScroll = new JScrollPane(previewPanel);
		previewScroll.setBackground(PANEL_BACKGROUND);
		previewScroll.setBorder(BorderFactory.createEtchedBorder());
		previewScroll.setMinimumSize(new Dimension(260, 420));
		previewScroll.getVerticalScrollBar().setUnitIncrement(40);
		previewScroll.getViewport().setBackground(PANEL_BACKGROUND);
		// The preview stays hidden until the toggle is turned on.
		previewScroll.setVisible(false);

		contentScroll = new JScrollPane(contentPanel);
		contentScroll.setBackground(PANEL_BACKGROUND);
		contentScroll.getViewport().setBackground(PANEL_BACKGROUND);
		contentScroll.getVerticalScrollBar().setUnitIncrement(24);

		// Only the top panel is placed here; installLayout receives the remaining panels and the
		// toggle.
		super.add(topPanel, BorderLayout.NORTH);
		SectionFactory.installLayout(this, contentPanel, buttonPanel, previewScroll, contentScroll, previewToggle);

		TicketConfigPanel4 self = this;

		saveButton.addActionListener(self);
		printButton.addActionListener(self);
		logoButton.addActionListener(self);
		syncButton.addActionListener(self);
		// Only the preview toggle is routed to itemStateChanged; every other item listener below
		// is a lambda that schedules a refresh.
		previewToggle.addItemListener(this);

		// One shared listener schedules a refresh on every insertion, removal or attribute change
		// in any of the documents.
		DocumentListener refreshDocumentListener = new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) {
				scheduleRefresh();
			}

			@Override public void removeUpdate(DocumentEvent e) {
				scheduleRefresh();
			}

			@Override public void changedUpdate(DocumentEvent e) {
				scheduleRefresh();
			}
		};
		for (JTextField field : new JTextField[] {
			titleField, subtitleField, addressField, phoneField, rfcField,
			footer1Field, footer2Field, footer3Field, qrUrlField
		}) {
			if (field != null) {
				field.getDocument().addDocumentListener(refreshDocumentListener);
			}
		}
		if (omitWordsArea != null) {
			omitWordsArea.getDocument().addDocumentListener(refreshDocumentListener);
		}

		qrPrintCheck.addItemListener(e -> scheduleRefresh());
		doubleSeparatorCheck.addItemListener(e -> scheduleRefresh());

		for (JCheckBox checkBox : showFieldChecks) {
			checkBox.addItemListener(e -> scheduleRefresh());
		}
		for (JCheckBox checkBox : boldFieldChecks) {
			checkBox.addItemListener(e -> scheduleRefresh());
		}
		for (JCheckBox checkBox : sizeFieldChecks) {
			checkBox.addItemListener(e -> scheduleRefresh());
		}
		formatCombo.addItemListener(e -> scheduleRefresh());
		fontCombo.addItemListener(e -> scheduleRefresh());
		lineCharCombo.addItemListener(e -> scheduleRefresh());
		nameBoldCheck.addItemListener(e -> scheduleRefresh());
		nameUnderlineCheck.addItemListener(e -> scheduleRefresh());
		lineBoldCheck.addItemListener(e -> scheduleRefresh());
		lineUnderlineCheck.addItemListener(e -> scheduleRefresh());
		nameFullCheck.addItemListener(e -> scheduleRefresh());
		lineFullCheck.addItemListener(e -> scheduleRefresh());

		// Every spinner change schedules a refresh; copies is included, so even that value reaches
		// the properties at the next reload.
		ChangeListener refreshChangeListener = e -> scheduleRefresh();
		logoMarginSpinner.addChangeListener(refreshChangeListener);
		logoSizeSpinner.addChangeListener(refreshChangeListener);
		xPositionSpinner.addChangeListener(refreshChangeListener);
		fontSizeSpinner.addChangeListener(refreshChangeListener);
		if (copiesSpinner != null) {
			copiesSpinner.addChangeListener(refreshChangeListener);
		}
		if (qrMarginSpinner != null) {
			qrMarginSpinner.addChangeListener(refreshChangeListener);
		}

		printerChooser.addPrinterListener(e -> scheduleRefresh());

		// scheduleRefresh restarts this one-shot timer, so a burst of edits causes a single
		// reloadSettings 350 ms after the last one; a javax.swing.Timer fires on the event
		// dispatch thread, where the widgets may be read.
		refreshTimer = new Timer(350, e -> reloadSettings());
		refreshTimer.setRepeats(false);

		// The toggle starts unselected, so this returns at once; the preview is first drawn when
		// the toggle is turned on.
		refreshPreview();
	}

	/**
	 * Builds the constraints for one grid cell; null insets become zero insets.
	 */
	private static GridBagConstraints gbc(int x, int y, int anchor, int fill, double weightx, Insets insets) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.anchor = anchor;
		gc.fill = fill;
		gc.weightx = weightx;
		gc.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
		return gc;
	}

	/**
	 * Lays one field row across five columns: label, stretching field, bold box, show box and size
	 * box. The show box uses the MOSTRAR position directly, while bold and size use it minus one;
	 * for the title, position 1 places showFieldChecks[1] between boldFieldChecks[0] and
	 * sizeFieldChecks[0].
	 */
	private void addFormRow(JPanel panel, int row, JComponent label, JComponent field, int showFlagIndex) {
		int flagIndex = showFlagIndex - 1;
		panel.add(label, gbc(0, row, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		panel.add(field, gbc(1, row, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, MARGIN_INSETS));
		panel.add(boldFieldChecks[flagIndex], gbc(2, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		panel.add(showFieldChecks[showFlagIndex], gbc(3, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, MARGIN_INSETS));
		panel.add(sizeFieldChecks[flagIndex], gbc(4, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, MARGIN_INSETS));
	}

	/**
	 * Writes one character per box in array order, '1' for selected, so the result is as long as
	 * showFieldChecks (nine or more).
	 */
	private String encodeShowFlags() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox checkBox : showFieldChecks) {
			sb.append(checkBox.isSelected() ? "1" : "0");
		}
		return sb.toString();
	}

	/**
	 * Nine characters, one per bold box, in the same order as the boxes.
	 */
	private String encodeBoldFlags() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox checkBox : boldFieldChecks) {
			sb.append(checkBox.isSelected() ? "1" : "0");
		}
		return sb.toString();
	}

	/**
	 * Nine characters, one per size box, in the same order as the boxes.
	 */
	private String encodeSizeFlags() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox checkBox : sizeFieldChecks) {
			sb.append(checkBox.isSelected() ? "1" : "0");
		}
		return sb.toString();
	}
	
/**
 * Shows or hides the preview scroll and swaps the toggle icon, then refreshPreview draws the
 * sample only when the toggle is on. revalidate and repaint make the layout account for the scroll
 * pane's changed visibility.
 */
@Override public final void itemStateChanged(ItemEvent e) {
		if (e.getSource() == previewToggle) {
			if (previewToggle.isSelected()) {
				previewToggle.setIcon(AppUtils.loadIcon("show_25x25.png"));
				previewToggle.setText("");
				previewScroll.setVisible(true);
			} else {
				previewToggle.setText("");
				previewToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
				previewScroll.setVisible(false);
			}

			refreshPreview();
			
			// Obligar al sistema a redistribuir los paneles y repintar
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Pulls the three values the panel keeps outside the widgets; a non-numeric FONT_SIZE makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void loadSettings(Properties settings) {
		showFlags = settings.getProperty("MOSTRAR", "100100100");
		fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", "9"));
		printerName = settings.getProperty("PRINTER_NAME", "");
	}

	/**
	 * Each branch tests a different button as the source, so one event runs one branch.
	 */
	@Override public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == printButton) {
			// Copies the current widgets into the printer first, so the print reflects unsaved
			// edits; nothing is written to disk.
			reloadSettings();
			if (ticketPrinter != null) {
				ticketPrinter.print();
			}
		}

		if (e.getSource() == logoButton) {
			TicketConfigPanel4 self = this;
			// An empty path skips everything. After a successful saveLogo the whole configuration
			// is saved and rebuilt through saveAll, without the confirmation message the save
			// button shows.
			String logoPath = AppUtils.chooseImageFile(this);
			if (!logoPath.isEmpty()) {
				if (AppUtils.saveLogo(logoPath)) {
					self.saveAll();
				} else {
					AppUtils.showError("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
				}
			}
		}

		if (e.getSource().equals(syncButton)) {
			// Reloads the properties from disk and copies only the five header texts into their
			// fields. The setText calls fire the document listener, and at the next refresh every
			// other widget value is written over the freshly loaded properties.
			settings = AppUtils.getTicketPrinterProperties();
			titleField.setText(settings.getProperty("TITULO", ""));
			subtitleField.setText(settings.getProperty("SUBTITULO", ""));
			addressField.setText(settings.getProperty("DIRECCION", ""));
			phoneField.setText(settings.getProperty("TELEFONO", ""));
			rfcField.setText(settings.getProperty("RFC", ""));
		}

		if (e.getSource() == saveButton) {
			saveAll();
			AppUtils.showMessage(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
		}
	}

	private void saveAll() {
		String RECEIPT_TITLE_KEY = "TITULO";
		String RECEIPT_SUBTITLE_KEY = "SUBTITULO";
		String RECEIPT_ADDRESS_KEY = "DIRECCION";
		String RECEIPT_PHONE_KEY = "TELEFONO";
		String RECEIPT_RFC_KEY = "RFC";
		String RECEIPT_FOOTER_1_KEY = "PIE_PAGINA_1";
		String RECEIPT_FOOTER_2_KEY = "PIE_PAGINA_2";
		String RECEIPT_FOOTER_3_KEY = "PIE_PAGINA_3";
		String RECEIPT_PRINTER_NAME_KEY = "PRINTER_NAME";

		// Each key is persisted with its own saveToDisk call, using the local key names above for
		// the texts and printer and literal keys for the rest; ALINEACION is always stored as nine
		// zeros.
		AppUtils.saveToDisk(RECEIPT_TITLE_KEY, titleField.getText());
		AppUtils.saveToDisk(RECEIPT_SUBTITLE_KEY, subtitleField.getText());
		AppUtils.saveToDisk(RECEIPT_ADDRESS_KEY, addressField.getText());
		AppUtils.saveToDisk(RECEIPT_PHONE_KEY, phoneField.getText());
		AppUtils.saveToDisk(RECEIPT_RFC_KEY, rfcField.getText());
		AppUtils.saveToDisk(RECEIPT_FOOTER_1_KEY, footer1Field.getText());
		AppUtils.saveToDisk(RECEIPT_FOOTER_2_KEY, footer2Field.getText());
		AppUtils.saveToDisk(RECEIPT_FOOTER_3_KEY, footer3Field.getText());
		AppUtils.saveToDisk(RECEIPT_PRINTER_NAME_KEY, printerChooser.getSelectedPrinter());

		AppUtils.saveToDisk("FONT_NAME", fontCombo.getSelectedItem().toString());
		AppUtils.saveToDisk("X_POSITION", xPositionSpinner.getValue().toString());
		AppUtils.saveToDisk("FONT_SIZE", fontSizeSpinner.getValue().toString());
		AppUtils.saveToDisk("MOSTRAR", encodeShowFlags());
		AppUtils.saveToDisk("LINE_CHARACTER", lineCharCombo.getSelectedItem().toString());
		AppUtils.saveToDisk("DETAIL_FORMAT", formatCombo.getSelectedItem().toString());
		AppUtils.saveToDisk("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
		AppUtils.saveToDisk("LOGO_SIZE", logoSizeSpinner.getValue().toString());
		AppUtils.saveToDisk("NEGRITA", encodeBoldFlags());
		AppUtils.saveToDisk("ALINEACION", "000000000");
		AppUtils.saveToDisk("TAMANO", encodeSizeFlags());
		AppUtils.saveToDisk("PALABRAS_OMITIR", omitWordsArea.getText().trim());
		AppUtils.saveToDisk("QR_MOSTRAR", String.valueOf(qrPrintCheck.isSelected()));
		AppUtils.saveToDisk("QR_URL", qrUrlField.getText().trim());
		AppUtils.saveToDisk("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
		AppUtils.saveToDisk("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_NOMBRE_NEGRITA", String.valueOf(nameBoldCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(nameUnderlineCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_LINEA_NEGRITA", String.valueOf(lineBoldCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_LINEA_SUBRAYADO", String.valueOf(lineUnderlineCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_NOMBRE_COMPLETO", String.valueOf(nameFullCheck.isSelected()));
		AppUtils.saveToDisk("DETALLE_LINEA_COMPLETO", String.valueOf(lineFullCheck.isSelected()));
		AppUtils.saveToDisk("COPIAS", copiesSpinner.getValue().toString());

		// After the writes, the printer items are cleared and the properties are reread from disk,
		// so settings matches what was stored; the sample is then rebuilt and previewed from them.
		ticketPrinter.clearItems();
		settings = AppUtils.getTicketPrinterProperties();
		loadSettings(settings);
		ticketPrinter.setup(settings, printerName);
		rebuildSampleTicket();
		ticketPrinter.refresh();
		refreshPreview();
		super.revalidate();
		super.repaint();
	}

	/**
	 * Does nothing unless the toggle is selected and the printer and preview scroll exist. After
	 * the preview component is fetched and the printer refreshed, a copy of the buffer is shown as
	 * a static image in a JLabel; when copyBuffer returns null, the component itself is added.
	 * removeAll first keeps a single child in the preview panel.
	 */
	private void refreshPreview() {
		if (previewToggle == null || !previewToggle.isSelected()) {
			return;
		}
		if (previewScroll == null || ticketPrinter == null) {
			return;
		}

		ticketImage = ticketPrinter.getPreview();

		ticketPrinter.refresh();

		BufferedImage bufferedImage = ticketImage.copyBuffer();

		previewPanel.removeAll();

		if (bufferedImage != null) {
			JLabel imageLabel = new JLabel(new ImageIcon(bufferedImage));
			previewPanel.add(imageLabel);
		} else {
			previewPanel.add(ticketImage);
		}

		previewPanel.revalidate();
		previewPanel.repaint();

		previewScroll.getVerticalScrollBar().setUnitIncrement(40);
	}

	/**
	 * Copies every widget value into the in-memory settings under the same keys saveAll uses,
	 * without touching disk; rebuildSampleTicket then reads MOSTRAR from here.
	 */
	private void writeToProperties() {
		settings.setProperty("TITULO", titleField.getText());
		settings.setProperty("SUBTITULO", subtitleField.getText());
		settings.setProperty("DIRECCION", addressField.getText());
		settings.setProperty("TELEFONO", phoneField.getText());
		settings.setProperty("RFC", rfcField.getText());
		settings.setProperty("PIE_PAGINA_1", footer1Field.getText());
		settings.setProperty("PIE_PAGINA_2", footer2Field.getText());
		settings.setProperty("PIE_PAGINA_3", footer3Field.getText());

		settings.setProperty("MOSTRAR", encodeShowFlags());
		settings.setProperty("NEGRITA", encodeBoldFlags());
		settings.setProperty("ALINEACION", "000000000");
		settings.setProperty("TAMANO", encodeSizeFlags());

		settings.setProperty("PALABRAS_OMITIR", omitWordsArea.getText().trim());
		settings.setProperty("QR_MOSTRAR", String.valueOf(qrPrintCheck.isSelected()));
		settings.setProperty("QR_URL", qrUrlField.getText().trim());
		settings.setProperty("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
		settings.setProperty("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
		settings.setProperty("DETALLE_NOMBRE_NEGRITA", String.valueOf(nameBoldCheck.isSelected()));
		settings.setProperty("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(nameUnderlineCheck.isSelected()));
		settings.setProperty("DETALLE_LINEA_NEGRITA", String.valueOf(lineBoldCheck.isSelected()));
		settings.setProperty("DETALLE_LINEA_SUBRAYADO", String.valueOf(lineUnderlineCheck.isSelected()));
		settings.setProperty("DETALLE_NOMBRE_COMPLETO", String.valueOf(nameFullCheck.isSelected()));
		settings.setProperty("DETALLE_LINEA_COMPLETO", String.valueOf(lineFullCheck.isSelected()));

		settings.setProperty("FONT_NAME", fontCombo.getSelectedItem().toString());
		settings.setProperty("X_POSITION", xPositionSpinner.getValue().toString());
		settings.setProperty("FONT_SIZE", fontSizeSpinner.getValue().toString());
		settings.setProperty("LINE_CHARACTER", lineCharCombo.getSelectedItem().toString());
		settings.setProperty("DETAIL_FORMAT", formatCombo.getSelectedItem().toString());
		settings.setProperty("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
		settings.setProperty("LOGO_SIZE", logoSizeSpinner.getValue().toString());
		settings.setProperty("COPIAS", copiesSpinner.getValue().toString());
		settings.setProperty("PRINTER_NAME", printerChooser.getSelectedPrinter());
	}

	/**
	 * Debounced path from edits to the preview: it clears the printer items, copies the widgets
	 * into settings, updates printerName and fontSize, reconfigures the printer, rebuilds the
	 * sample and refreshes the preview. It does nothing before the printer exists.
	 */
	private void reloadSettings() {
		if (ticketPrinter == null) {
			return;
		}

		// Limpiar los builders antes de tocar las properties
		ticketPrinter.clearItems();

		writeToProperties();
		// The previous name is used only when the key is absent; writeToProperties has just set it
		// from the chooser.
		printerName = settings.getProperty("PRINTER_NAME", printerName);
		try {
			// FONT_SIZE was just written from the spinner value; if it does not parse, the
			// previous fontSize is kept.
			fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", String.valueOf(fontSize)));
		} catch (NumberFormatException ignored) {
		}

		ticketPrinter.setup(settings, printerName);
		rebuildSampleTicket();
		ticketPrinter.refresh();
		refreshPreview();
	}

	/**
	 * Stop then start restarts the 350 ms countdown even when it is already running.
	 */
	private void scheduleRefresh() {
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer.start();
		}
	}

	/**
	 * Builds the sample receipt: the header lines allowed by MOSTRAR, fixed sample order data, one
	 * sample product with the chosen name and line styles, a count line and the footer lines, with
	 * a single or double separator between blocks. A stored MOSTRAR shorter than nine characters
	 * is replaced by the default, so positions 1 to 8 can always be read.
	 */
	private void rebuildSampleTicket() {
		showFlags = settings.getProperty("MOSTRAR", "100100100");
		if (showFlags.length() < 9) {
			showFlags = "100100100";
		}

		// The separator choice is read once and used for all four separators.
		boolean doubleSep = doubleSeparatorCheck.isSelected();
		addTicketLine(1, titleField.getText());
		addTicketLine(2, subtitleField.getText());
		addTicketLine(3, addressField.getText());
		addTicketLine(4, phoneField.getText());
		addTicketLine(5, rfcField.getText());
		if (doubleSep) {
			ticketPrinter.addDoubleSeparator();
		} else {
			ticketPrinter.addSeparator();
		}

		// Fixed sample data; only the date changes, taking the current time on each rebuild.
		ticketPrinter.addText("TICKET : #12345");
		ticketPrinter.addRawText("LE ATENDIO: EMPLEADO 1");
		ticketPrinter.addText(AppUtils.formatDate(new Date()));
		ticketPrinter.addText(AppStrings.CUSTOMER_LABEL + " : 1 PUBLICO GENERAL");

		if (doubleSep) {
			ticketPrinter.addDoubleSeparator();
		} else {
			ticketPrinter.addSeparator();
		}

		boolean nameBold = nameBoldCheck.isSelected();
		boolean nameUnder = nameUnderlineCheck.isSelected();
		boolean nameFull = nameFullCheck.isSelected();
		boolean lineBold = lineBoldCheck.isSelected();
		boolean lineUnder = lineUnderlineCheck.isSelected();
		boolean lineFull = lineFullCheck.isSelected();

		String sampleLine1 = "   1 PIEZA   $10.00   $10.00";
		String sampleLine2 = "   1 PIEZA      $10.00      $10.00";

		ticketPrinter.addText("DESCRIPCION");
		ticketPrinter.addText("   CANT.   UNIDAD   PRECIO IMPORTE");

		// With COMPLETO the name goes through addRawFormattedText with a final false, otherwise
		// through addFormattedText with a final true; the second argument is 1 for bold and 0 for
		// plain.
		if (nameFull) {
			ticketPrinter.addRawFormattedText("PRODUCTO DE EJEMPLO", nameBold ? 1 : 0, nameUnder, false);
		} else {
			ticketPrinter.addFormattedText("PRODUCTO DE EJEMPLO", nameBold ? 1 : 0, nameUnder, true);
		}

		// Index 1 (FORMATO 2) picks the wider-spaced sample line; any other index picks the
		// compact one.
		String sampleLine = formatCombo.getSelectedIndex() == 1 ? sampleLine2 : sampleLine1;
		// In both branches the underline choice fills the underline argument and also the last
		// argument of the call.
		if (lineFull) {
			ticketPrinter.addRawFormattedText(sampleLine, lineBold ? 1 : 0, lineUnder, lineUnder);
		} else {
			ticketPrinter.addFlaggedText(sampleLine, lineBold ? 1 : 0, lineUnder, false, lineUnder);
		}

		if (doubleSep) {
			ticketPrinter.addDoubleSeparator();
		} else {
			ticketPrinter.addSeparator();
		}

		ticketPrinter.addText("PRODUCTOS : 1");
		if (doubleSep) {
			ticketPrinter.addDoubleSeparator();
		} else {
			ticketPrinter.addSeparator();
		}

		// Footers use MOSTRAR positions 6 to 8, matching the footer rows built with addFormRow.
		addTicketLine(6, footer1Field.getText());
		addTicketLine(7, footer2Field.getText());
		addTicketLine(8, footer3Field.getText());

	}

	/**
	 * Adds a line only when text is non-null and MOSTRAR has '1' at index; empty text still
	 * passes. With "100100100", index 3 (address) passes and index 2 (subtitle) returns. Bold and
	 * size boxes are read at index - 1: flags is 1 when bold, and the size argument is fontSize +
	 * 2 (11 for size 9) when the size box is on, otherwise null.
	 */
	private void addTicketLine(int index, String text) {
		if (text == null || !(showFlags.length() > index && showFlags.charAt(index) == '1')) {
			return;
		}

		int headerIndex = index - 1;
		int flags = headerIndex < boldFieldChecks.length && boldFieldChecks[headerIndex].isSelected() ? 1 : 0;
		Integer sizeDelta = (headerIndex < sizeFieldChecks.length && sizeFieldChecks[headerIndex].isSelected())
				? fontSize + 2
				: null;
		ticketPrinter.addStyledText(text, flags, 0, sizeDelta);
	}

	/**
	 * arg must be a BusinessSettingsPanel, or the cast throws. Copies getNombre, getGiro,
	 * getDireccion, getRfc and getTelefono into the title, subtitle, address, RFC and phone fields
	 * and schedules a refresh; nothing reaches disk until saveAll runs.
	 */
	@Override public final void update(Observable o, Object arg) {
		BusinessSettingsPanel p = (BusinessSettingsPanel) arg;

		titleField.setText(p.getNombre());
		subtitleField.setText(p.getGiro());
		addressField.setText(p.getDireccion());
		rfcField.setText(p.getRfc());
		phoneField.setText(p.getTelefono());
		scheduleRefresh();
	}

}
