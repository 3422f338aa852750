/*
 * Builds the Swing screen for editing printed-ticket settings, with a live preview of a sample
 * ticket, saving to user preferences and printing. The constructor reads the stored ticket
 * Properties into the controls, lays them out in titled sections and hooks every control to
 * scheduleRefresh. That method restarts a 350 ms one-shot timer, so a burst of edits ends in a
 * single applyChanges call. applyChanges copies the controls into settings, reconfigures the
 * ReceiptPrinter2 builder, refills the sample ticket and redraws the preview if it is visible. The
 * save, print, sync, image and category buttons and the Observer update all work on the same
 * shared state: settings, showMask, printerName, baseFontSize and the builder, whose items must be
 * cleared before each refill.
 */
package vista.mi_negocio.ticket2;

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

import modelo.CategoriaImpresora;
import modelo.cliente.Employee;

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
 * Acts as the ActionListener for the five buttons, as the ItemListener for the preview toggle
 * only, and as an Observer for business data; the other controls report changes through lambdas
 * that call scheduleRefresh.
 */
public final class TicketSettingsPanel extends JPanel implements ActionListener, ItemListener, Observer {

	/* color unificado para fondo de contenedores */
	private static final Color PANEL_BACKGROUND = new Color(240, 240, 240);

	/* color azul para el borde del botón Imprimir */
	private static final Color ACCENT_COLOR  = new Color(70, 130, 180);
	/* color gris para el borde del botón Guardar */
private static final Color GRAY_COLOR    = new Color(100, 100, 100);

	/**
	 * Padding around every grid cell placed through gridConstraints, in the header, footer and
	 * options sections.
	 */
	private static final Insets DEFAULT_INSETS = new Insets(3, 6, 3, 6);

	/**
	 * Minimum size given to every checkbox; the three option checkboxes also get its height as
	 * their preferred height.
	 */
	private static final Dimension CHECKBOX_SIZE = new Dimension(42, 26);

	private final Employee            employee;
	/**
	 * Single-shot debounce timer; it stays null until the end of the constructor, and
	 * scheduleRefresh ignores events until then.
	 */
	private       Timer               refreshTimer;
	/**
	 * Working copy of the ticket configuration that the builder reads; copyFieldsToProperties
	 * writes into it, and both sync and save replace it with a freshly loaded object.
	 */
	private       Properties          settings;

	private JPanel    topPanel, sectionsPanel, buttonPanel;
	private IconButton saveButton, syncButton, printButton, addImageButton, categoriesButton;
	private IconLabel  printerLabel,
	                   titleLabel, subtitleLabel, addressLabel, rfcLabel,
	                   phoneLabel, footer1Label, footer2Label, footer3Label;

	private RestrictedTextField titleField, subtitleField, addressField,
	                            phoneField, rfcField,
	                            footer1Field, footer2Field, footer3Field;

	private JCheckBox    networkPrintersCheck;
	private PrinterPanel printerSelector;
	private JComboBox    fontCombo, lineCharCombo;
	private IntegerSpinner fontSizeSpinner, logoSizeSpinner,
	                       marginSpinner, logoMarginSpinner, copiesSpinner;

	/**
	 * showChecks index 0 is the logo and 1..8 are the eight text lines; boldChecks and sizeChecks
	 * use that index minus one, so index 0 is the title.
	 */
	private JCheckBox[] showChecks, boldChecks, sizeChecks;
	/**
	 * boldMask and sizeMask are read only while the constructor builds the checkboxes; showMask is
	 * read again by loadSettings and fillSampleTicket and then used by addSampleLine.
	 */
	private String      showMask, boldMask, sizeMask;

	private JCheckBox          qrCheck;
	private RestrictedTextField qrUrlField;
	private IntegerSpinner     qrMarginSpinner;

	private JCheckBox doubleSeparatorCheck;

	/**
	 * Receives the sample lines and settings; it is cleared and set up again on every applyChanges
	 * and saveSettings, and it is also what gets printed.
	 */
	private ReceiptPrinter2 ticketBuilder;
	/**
	 * Preview component taken from the builder on each refreshPreview; it is embedded directly
	 * only when no buffered image can be copied from it.
	 */
	private ReceiptPanel    previewTicket;
	private JToggleButton   previewToggle;
	private JScrollPane     previewScroll;
	private JScrollPane     optionsScroll;
	private JPanel          previewPanel;

	/**
	 * Printer passed to the builder's create and setup calls, taken from PRINTER_NAME.
	 */
	private String printerName;
	/**
	 * Base point size taken from FONT_SIZE; addSampleLine adds 2 to it for lines whose "+" box is
	 * checked.
	 */
	private int    baseFontSize;

	public TicketSettingsPanel(Employee employee) {
		super(new BorderLayout());
		this.employee = employee;
		// Every control below takes its initial value from this object, so it must be loaded
		// before any of them is built.
		settings   = AppUtils.loadTicketConfig();

		// The toggle starts unselected with the hide icon, which keeps the preview hidden and
		// makes refreshPreview a no-op until the user turns it on.
		previewToggle = new JToggleButton("");
		previewToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));

		fontCombo = new JComboBox<>();
		fontCombo.addItem("TimesRoman");
		fontCombo.addItem("Monospaced");
		fontCombo.addItem("Serif");
		fontCombo.addItem(AppStrings.FONT_FAMILY);
		String savedFont = settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);
		// Selects the item equal to the stored font name. If nothing matches, the combo stays on
		// its first item, which the default combo model selects automatically when the first
		// element is added.
		for (int i = 0; i < fontCombo.getItemCount(); i++) {
			if (fontCombo.getItemAt(i).equals(savedFont)) fontCombo.setSelectedIndex(i);
		}

		lineCharCombo = new JComboBox<>();
		lineCharCombo.addItem("     ");
		lineCharCombo.addItem("-----");
		lineCharCombo.addItem("_____");
		lineCharCombo.addItem("=====");
		lineCharCombo.addItem("*****");
		lineCharCombo.addItem(".....");
		// Items are compared as whole strings, so the default "_" matches none of the
		// five-character items; with no stored value the first item, the blank one, stays
		// selected.
		String savedLine = settings.getProperty("LINE_CHARACTER", "_");
		for (int i = 0; i < lineCharCombo.getItemCount(); i++) {
			if (lineCharCombo.getItemAt(i).equals(savedLine)) lineCharCombo.setSelectedIndex(i);
		}

		// These four values go through parseInt without a guard, so a non-numeric stored value
		// throws here and stops the panel from being built. The QR margin further down falls back
		// to 0 instead.
		marginSpinner     = new IntegerSpinner(Integer.parseInt(settings.getProperty("X_POSITION",  "6")),   0,  50,  1);
		logoMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_MARGEN", "0")),   0,  50,  1);
		fontSizeSpinner   = new IntegerSpinner(Integer.parseInt(settings.getProperty("FONT_SIZE",   "10")),  5,  18,  1);
		logoSizeSpinner   = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_SIZE",   "188")), 20, 250,  1);

		topPanel = new JPanel(new BorderLayout());

		sectionsPanel = new JPanel();
		sectionsPanel.setLayout(new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS));
		sectionsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		/* panel inferior para botones de acción (se añade despues de todas las secciones) */
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

		printerLabel    = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
		printerSelector = new PrinterPanel("", false, true);
		// Preselects the stored printer; an empty name is passed through when the key is missing.
		printerSelector.selectPrinter(settings.getProperty("PRINTER_NAME", ""));
		networkPrintersCheck = new JCheckBox("Habilitar impresoras en RED");
		networkPrintersCheck.setSelected(
			Boolean.parseBoolean(settings.getProperty("IMPRIMIR_PROCESAR_VENTA", "false")));

		titleLabel    = new IconLabel("TITULO : ",            14);
		subtitleLabel = new IconLabel("SUBTITULO : ",         14);
		addressLabel  = new IconLabel("DIRECCIÓN : ",         14);
		rfcLabel      = new IconLabel("RFC : ",               14);
		phoneLabel    = new IconLabel("TELÉFONO : ",          14);
		footer1Label  = new IconLabel("PIE DE PÁGINA 1 : ",   14);
		footer2Label  = new IconLabel("PIE DE PÁGINA 2 : ",   14);
		footer3Label  = new IconLabel("PIE DE PÁGINA 3 : ",   14);

		titleField    = new RestrictedTextField(settings.getProperty("TITULO",         ""), 25, 50, 14);
		subtitleField = new RestrictedTextField(settings.getProperty("SUBTITULO",      ""), 25, 50, 14);
		addressField  = new RestrictedTextField(settings.getProperty("DIRECCION",      ""), 25, 50, 14);
		rfcField      = new RestrictedTextField(settings.getProperty("RFC",            ""), 25, 50, 14);
		phoneField    = new RestrictedTextField(settings.getProperty("TELEFONO",       ""), 25, 50, 14);
		footer1Field  = new RestrictedTextField(settings.getProperty("PIE_PAGINA_1",   ""), 25, 50, 14);
		footer2Field  = new RestrictedTextField(settings.getProperty("PIE_PAGINA_2",   ""), 25, 50, 14);
		footer3Field  = new RestrictedTextField(settings.getProperty("PIE_PAGINA_3",   ""), 25, 50, 14);

		syncButton        = new IconButton("",          "/i/sync_20x20.png");
		saveButton        = new IconButton(AppStrings.SAVE_LABEL,  "/i/save-icon_35x35.png");
		printButton       = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
		addImageButton    = new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");
		categoriesButton  = new IconButton("CATEGORÍAS",   "/i/clasificacion_25x25.png", "");

		// Masks have one '0'/'1' character per ticket element. With the default "100100100" only
		// positions 0 (logo), 3 (address) and 6 (first footer) start visible.
		showMask = settings.getProperty("MOSTRAR",  "100100100");
		boldMask = settings.getProperty("NEGRITA",  "000000000");
		sizeMask = settings.getProperty("TAMANO",   "000000000");
		// asegurar siempre 9 elementos para mantener alineación
		int maskLen = Math.max(9, showMask.length());
		// If the stored show mask is longer than 9, the extra checkboxes are still created and
		// written back by readShowMask, although no row places them on screen.
		showChecks = new JCheckBox[maskLen];
		for (int i = 0; i < maskLen; i++) {
			showChecks[i] = new JCheckBox("VER");
			showChecks[i].setToolTipText("Mostrar este campo en el ticket");
			showChecks[i].setSelected(i < showMask.length() && showMask.charAt(i) == '1');
		}
		// Bold and size arrays are always 9 long whatever the stored mask length; missing mask
		// characters leave a box unchecked.
		boldChecks = new JCheckBox[9];
		sizeChecks = new JCheckBox[9];
		for (int i = 0; i < 9; i++) {
			boldChecks[i] = CheckBoxFactory.create();
			boldChecks[i].setToolTipText("Texto en negrita");
			boldChecks[i].setSelected(i < boldMask.length() && boldMask.charAt(i) == '1');
			sizeChecks[i] = new JCheckBox("+");
			sizeChecks[i].setToolTipText("Tamaño de letra mayor");
			sizeChecks[i].setSelected(i < sizeMask.length() && sizeMask.charAt(i) == '1');
		}

		qrCheck = new JCheckBox("IMPRIMIR QR");
		qrCheck.setSelected(Boolean.parseBoolean(settings.getProperty("QR_MOSTRAR", "false")));
		qrUrlField = new RestrictedTextField(settings.getProperty("QR_URL", ""), 30, 120, 20);
		qrUrlField.setToolTipText("URL para el codigo QR");
		
		doubleSeparatorCheck = new JCheckBox("SEPARADOR DOBLE");
		doubleSeparatorCheck.setSelected(
			Boolean.parseBoolean(settings.getProperty("SEPARADOR_DOBLE", "false")));

		copiesSpinner = new IntegerSpinner(
			Integer.parseInt(settings.getProperty("COPIAS", "1")), 1, 10, 1);
		// Unlike the other spinners, a bad QR_MARGEN value is caught and replaced with 0. Per the
		// tooltip, positive values move the code right and negative values move it left.
		try {
			int qrMargen = Integer.parseInt(settings.getProperty("QR_MARGEN", "0"));
			qrMarginSpinner = new IntegerSpinner(qrMargen, -80, 80, 1);
		} catch (Exception e) {
			qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
		}
		qrMarginSpinner.setToolTipText("Desplazamiento horizontal del QR en píxeles (positivo = derecha, negativo = izquierda)");

		/* añadir borde muy claro a campos de texto */
		Border thinBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
		// The null checks and the same field list are repeated for the document listeners further
		// down, so a new text field has to be added to both arrays.
		for (JTextField tf : new JTextField[]{ titleField, subtitleField, addressField,
				phoneField, rfcField, footer1Field, footer2Field, footer3Field, qrUrlField }) {
			if (tf != null) tf.setBorder(thinBorder);
		}


		/* GUARDAR gris; IMPRIMIR azul */
		printButton.setFocusPainted(false);
		printButton.setOpaque(true);
		printButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(ACCENT_COLOR.darker()),
			BorderFactory.createEmptyBorder(8, 14, 8, 14)));

		saveButton.setFocusPainted(false);
		saveButton.setOpaque(true);
		saveButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(GRAY_COLOR.darker()),
			BorderFactory.createEmptyBorder(8, 14, 8, 14)));

		/* Unificar tamaño de checkbox y fuente en general */
		for (JCheckBox cb : new JCheckBox[]{ networkPrintersCheck, qrCheck, doubleSeparatorCheck }) {
			if (cb != null) {
				cb.setFont(new Font("SansSerif", Font.PLAIN, 14));
				cb.setMinimumSize(CHECKBOX_SIZE);
				// Keeps the box's natural width but forces the shared height, so the option rows
				// line up.
				cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, CHECKBOX_SIZE.height));
			}
		}
		Font defaultFont = new Font("SansSerif", Font.PLAIN, 14);
		// The null-array fallbacks never take effect here, since all three arrays were just
		// created, but they keep the loops safe if construction is reordered.
		for (JCheckBox cb : (showChecks != null) ? showChecks : new JCheckBox[0]) {
			if (cb != null) { cb.setFont(defaultFont); cb.setMinimumSize(CHECKBOX_SIZE); }
		}
		for (JCheckBox cb : (boldChecks != null) ? boldChecks : new JCheckBox[0]) {
			if (cb != null) { cb.setFont(defaultFont); cb.setMinimumSize(CHECKBOX_SIZE); }
		}
		for (JCheckBox cb : (sizeChecks != null) ? sizeChecks : new JCheckBox[0]) {
			if (cb != null) { cb.setFont(defaultFont); cb.setMinimumSize(CHECKBOX_SIZE); }
		}

		/* ── fila superior ── etiqueta impresora + selector + botón categorias */
		JPanel printerRow = new JPanel(new FlowLayout());
		printerRow.add(printerLabel);
		printerRow.add(printerSelector);
		printerRow.add(categoriesButton);
		// Added without a constraint, so the printer row takes the BorderLayout center and the
		// preview row sits below it.
		topPanel.add(printerRow);

		/* ── sub-fila: toggle vista previa + checkbox impresoras en RED + SYNC ── */
		JPanel previewRow = new JPanel(new FlowLayout());
		previewRow.add(previewToggle);
		previewRow.add(networkPrintersCheck);
		previewRow.add(syncButton);
		topPanel.add(previewRow, BorderLayout.SOUTH);

		/* ── Sección: Logotipo ── */
		JPanel logoSectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		logoSectionPanel.add(new IconLabel("MARGEN : ", 14));
		logoSectionPanel.add(logoMarginSpinner);
		logoSectionPanel.add(new IconLabel("TAMANO : ", 14));
		logoSectionPanel.add(logoSizeSpinner);
		logoSectionPanel.add(addImageButton);
		// Show position 0 belongs to the logo, so its VER box sits in the logo section rather than
		// in a text row.
		logoSectionPanel.add(showChecks[0]);

		/* ── Sección: Apariencia ── */
		JPanel appearanceSectionPanel = new JPanel();
		appearanceSectionPanel.setLayout(new BoxLayout(appearanceSectionPanel, BoxLayout.Y_AXIS));

		JPanel appearRow1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		appearRow1.add(new IconLabel("MARGEN : ",      14)); appearRow1.add(marginSpinner);
		appearRow1.add(new IconLabel("TIPO DE LETRA : ", 14)); appearRow1.add(fontCombo);
		appearRow1.add(new IconLabel("TAMANO : ",      14)); appearRow1.add(fontSizeSpinner);
		JPanel appearRow2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		appearRow2.add(new IconLabel("SEPARADOR : ", 14)); appearRow2.add(lineCharCombo);
		appearRow2.add(doubleSeparatorCheck);
		appearanceSectionPanel.add(appearRow1);
		appearanceSectionPanel.add(appearRow2);

		/* ── Sección: Encabezado (imagen en su propia sección) ── */
		JPanel headerSectionPanel = new JPanel(new GridBagLayout());
		// The last argument is the show-mask position. For example, the title passes 1, so it uses
		// showChecks[1] together with boldChecks[0] and sizeChecks[0].
		addRow(headerSectionPanel, 0, titleLabel,    titleField,    1);
		addRow(headerSectionPanel, 1, subtitleLabel, subtitleField, 2);
		addRow(headerSectionPanel, 2, addressLabel,  addressField,  3);
		addRow(headerSectionPanel, 3, phoneLabel,    phoneField,    4);
		addRow(headerSectionPanel, 4, rfcLabel,      rfcField,      5);

		/* ── Sección: Pie de página ── */
		JPanel footerSectionPanel = new JPanel(new GridBagLayout());
		// Footers continue the numbering at positions 6 to 8, matching the addSampleLine calls in
		// fillSampleTicket.
		addRow(footerSectionPanel, 0, footer1Label, footer1Field, 6);
		addRow(footerSectionPanel, 1, footer2Label, footer2Field, 7);
		addRow(footerSectionPanel, 2, footer3Label, footer3Field, 8);

		/* ── Sección: Código QR ── */
		JPanel qrSectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		qrSectionPanel.add(new IconLabel("MARGEN : ", 14));
		qrSectionPanel.add(qrMarginSpinner);
		qrSectionPanel.add(qrCheck);
		qrSectionPanel.add(qrUrlField);

		/* ── Sección: Opciones ── */
		JPanel extrasSectionPanel = new JPanel(new GridBagLayout());
		extrasSectionPanel.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14),
			gridConstraints(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0.0, DEFAULT_INSETS));
		extrasSectionPanel.add(copiesSpinner,
			gridConstraints(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0.0, DEFAULT_INSETS));

		/* añadir todas las secciones al panel vertical mediante SectionFactory */
		sectionsPanel.add(SectionFactory.createSection("Logotipo",              logoSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(6));
		sectionsPanel.add(SectionFactory.createSection("Apariencia",            appearanceSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(6));
		sectionsPanel.add(SectionFactory.createSection("Encabezado",            headerSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(6));
		sectionsPanel.add(SectionFactory.createSection("Pie de pagina",         footerSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(6));
		sectionsPanel.add(SectionFactory.createSection("Codigo QR",             qrSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(6));
		sectionsPanel.add(SectionFactory.createSection("Opciones",              extrasSectionPanel));
		sectionsPanel.add(Box.createVerticalStrut(10));
		/* ── botones de acción al final ── */
		buttonPanel.add(saveButton);
		buttonPanel.add(printButton);
		sectionsPanel.add(buttonPanel);

		// Must run before the builder is created, because create needs printerName and the sample
		// lines need baseFontSize.
		loadSettings(settings);

		ticketBuilder = ReceiptPrinter2.create(settings, printerName);
		// Fills the new builder with the sample content once; later refills happen only after
		// clearItems.
		fillSampleTicket();

		previewPanel = new JPanel(new BorderLayout());
		previewPanel.setBackground(new Color(208, 200, 198));
		previewPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
			BorderFactory.createEmptyBorder(8, 8, 8, 8)));

		previewScroll = new JScrollPane(previewPanel);
		previewScroll.setBackground(PANEL_BACKGROUND);
		previewScroll.setBorder(BorderFactory.createEtchedBorder());
		previewScroll.setMinimumSize(new Dimension(260, 420));
		previewScroll.getVerticalScrollBar().setUnitIncrement(40);
		/* mismo color que el resto de contenedores */
		previewScroll.getViewport().setBackground(PANEL_BACKGROUND);
		// Hidden until the toggle is selected; itemStateChanged switches it on and off.
		previewScroll.setVisible(false);

		/* scroll para el panel de secciones */
		optionsScroll = new JScrollPane(sectionsPanel);
		optionsScroll.setBackground(PANEL_BACKGROUND);
		optionsScroll.getViewport().setBackground(PANEL_BACKGROUND);
		optionsScroll.getVerticalScrollBar().setUnitIncrement(24);

		super.add(topPanel, BorderLayout.NORTH);
		SectionFactory.layout(this, sectionsPanel, buttonPanel, previewScroll, optionsScroll, previewToggle);

		saveButton.addActionListener(this);
		printButton.addActionListener(this);
		addImageButton.addActionListener(this);
		syncButton.addActionListener(this);
		categoriesButton.addActionListener(this);
		// Only the toggle is routed to itemStateChanged; every other item source uses a lambda
		// that calls scheduleRefresh.
		previewToggle.addItemListener(this);

		// Any insert, removal or attribute change in a text field restarts the debounce timer
		// instead of rebuilding the ticket on each keystroke.
		DocumentListener docListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e)  { scheduleRefresh(); }
			public void removeUpdate(DocumentEvent e)  { scheduleRefresh(); }
			public void changedUpdate(DocumentEvent e) { scheduleRefresh(); }
		};
		for (JTextField tf : new JTextField[]{ titleField, subtitleField, addressField,
				phoneField, rfcField, footer1Field, footer2Field, footer3Field, qrUrlField }) {
			if (tf != null) tf.getDocument().addDocumentListener(docListener);
		}

		networkPrintersCheck.addItemListener(e -> scheduleRefresh());
		qrCheck.addItemListener(e -> scheduleRefresh());
		doubleSeparatorCheck.addItemListener(e -> scheduleRefresh());
		// Each mask checkbox, including any extra show boxes beyond nine, triggers a refresh when
		// toggled.
		for (JCheckBox cb : showChecks)  cb.addItemListener(e -> scheduleRefresh());
		for (JCheckBox cb : boldChecks)  cb.addItemListener(e -> scheduleRefresh());
		for (JCheckBox cb : sizeChecks)  cb.addItemListener(e -> scheduleRefresh());
		fontCombo.addItemListener(e -> scheduleRefresh());
		lineCharCombo.addItemListener(e -> scheduleRefresh());

		ChangeListener spinnerListener = e -> scheduleRefresh();
		logoMarginSpinner.addChangeListener(spinnerListener);
		logoSizeSpinner.addChangeListener(spinnerListener);
		marginSpinner.addChangeListener(spinnerListener);
		fontSizeSpinner.addChangeListener(spinnerListener);
		if (copiesSpinner != null) copiesSpinner.addChangeListener(spinnerListener);
		if (qrMarginSpinner != null) qrMarginSpinner.addChangeListener(spinnerListener);

		printerSelector.addPrinterListener(e -> scheduleRefresh());

		// Fires once, 350 ms after the last change, on the Swing event thread. For example, five
		// keystrokes 100 ms apart produce a single applyChanges call about 350 ms after the fifth.
		refreshTimer = new Timer(350, e -> applyChanges());
		refreshTimer.setRepeats(false);

		// Returns at once unless the toggle is already selected at this point.
		refreshPreview();
	}

	/** Crea restricciones de GridBagConstraints de forma mas legible**/
	private static GridBagConstraints gridConstraints(int gridx, int gridy, int anchor, int fill, double weightx, Insets insets) {
		// A null insets argument becomes zero insets, so callers may omit padding.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = gridx;
		gridBagConstraints.gridy = gridy;
		gridBagConstraints.anchor = anchor;
		gridBagConstraints.fill = fill;
		gridBagConstraints.weightx = weightx;
		gridBagConstraints.insets = (insets != null) ? insets : new Insets(0, 0, 0, 0);
		return gridBagConstraints;
	}

	/* la casilla VER usa barIdx; negrita y tamaño usan barIdx - 1 */
	private void addRow(JPanel panel, int row, JComponent label, JComponent field, int barIdx) {
		// Columns are fixed: 0 label (right-aligned), 1 field (stretches with weight 1.0 to take
		// the spare width), 2 bold, 3 show, 4 size. barIdx must be between 1 and 9, or the array
		// lookups go out of range.
		int idx = barIdx - 1;
		panel.add(label,        gridConstraints(0, row, GridBagConstraints.EAST,  GridBagConstraints.NONE,       0,   DEFAULT_INSETS));
		panel.add(field,        gridConstraints(1, row, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, 1.0, DEFAULT_INSETS));
		panel.add(boldChecks[idx], gridConstraints(2, row, GridBagConstraints.CENTER, GridBagConstraints.NONE,       0,   DEFAULT_INSETS));
		panel.add(showChecks[barIdx], gridConstraints(3, row, GridBagConstraints.CENTER, GridBagConstraints.NONE,    0,   DEFAULT_INSETS));
		panel.add(sizeChecks[idx], gridConstraints(4, row, GridBagConstraints.CENTER, GridBagConstraints.NONE,       0,   DEFAULT_INSETS));
	}

	/**
	 * Builds the mask in array order, one character per box; for example, logo and address checked
	 * gives "100100000".
	 */
	private String readShowMask() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox cb : showChecks) sb.append(cb.isSelected() ? "1" : "0");
		return sb.toString();
	}
	/**
	 * Always 9 characters, with index 0 for the title, so NEGRITA and TAMANO are offset by one
	 * position from MOSTRAR.
	 */
	private String readBoldMask() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox cb : boldChecks)  sb.append(cb.isSelected() ? "1" : "0");
		return sb.toString();
	}
	private String readSizeMask() {
		StringBuilder sb = new StringBuilder();
		for (JCheckBox cb : sizeChecks)  sb.append(cb.isSelected() ? "1" : "0");
		return sb.toString();
	}

	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Only the preview toggle is handled; other sources that reach this listener are ignored.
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
			// Called after the scroll pane becomes visible, so turning the preview on always shows
			// the current builder output; when turning it off the call returns at once.
			refreshPreview();
			this.revalidate();
			this.repaint();
		}
	}

	private void loadSettings(Properties props) {
		showMask     = props.getProperty("MOSTRAR",    "100100100");
		baseFontSize = Integer.parseInt(props.getProperty("FONT_SIZE", "10"));
		printerName  = props.getProperty("PRINTER_NAME", "");
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Applies the current control values right away, without waiting for the timer, so the
		// printout matches what is on screen even if a refresh is still pending.
		if (e.getSource() == printButton) {
			applyChanges();
			if (ticketBuilder != null) ticketBuilder.print();
		}
		if (e.getSource() == addImageButton) {
			// An empty path means nothing was chosen and nothing happens. A successfully stored
			// logo triggers a full saveSettings, which also rebuilds the preview.
			String path  = AppUtils.selectImagePath(this);
			if (!path.isEmpty()) {
				if (AppUtils.saveLogo(path)) this.saveSettings();
				else AppUtils.showErrorMessage("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
			}
		}
		if (e.getSource() == categoriesButton) {
			// Opens the category dialog with the full list of printer categories.
			new CategoryDialog(new CategoriaImpresora().listAll());
		}
		if (e.getSource().equals(syncButton)) {
			// Reloads the stored configuration and overwrites only the five header fields; footers
			// and every other control keep their on-screen values. The setText calls fire the
			// document listeners, which schedule a refresh.
			settings = AppUtils.loadTicketConfig();
			titleField.setText(settings.getProperty("TITULO", ""));
			subtitleField.setText(settings.getProperty("SUBTITULO", ""));
			addressField.setText(settings.getProperty("DIRECCION", ""));
			phoneField.setText(settings.getProperty("TELEFONO", ""));
			rfcField.setText(settings.getProperty("RFC", ""));
		}
		if (e.getSource() == saveButton) {
			// Notifies the user after saving; saveSettings itself reports no failure.
			this.saveSettings();
			AppUtils.showNotification(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
		}
	}

	private void saveSettings() {
		// Writes the same keys that copyFieldsToProperties writes, so the two lists must be kept
		// in step when a setting is added.
		AppUtils.saveToUserPrefs("TITULO",          titleField.getText());
		AppUtils.saveToUserPrefs("SUBTITULO",       subtitleField.getText());
		AppUtils.saveToUserPrefs("DIRECCION",       addressField.getText());
		AppUtils.saveToUserPrefs("TELEFONO",        phoneField.getText());
		AppUtils.saveToUserPrefs("RFC",             rfcField.getText());
		AppUtils.saveToUserPrefs("PIE_PAGINA_1",    footer1Field.getText());
		AppUtils.saveToUserPrefs("PIE_PAGINA_2",    footer2Field.getText());
		AppUtils.saveToUserPrefs("PIE_PAGINA_3",    footer3Field.getText());
		AppUtils.saveToUserPrefs("PRINTER_NAME",           printerSelector.getSelectedPrinter());
		AppUtils.saveToUserPrefs("IMPRIMIR_PROCESAR_VENTA", String.valueOf(networkPrintersCheck.isSelected()));
		AppUtils.saveToUserPrefs("FONT_NAME",              fontCombo.getSelectedItem().toString());
		AppUtils.saveToUserPrefs("X_POSITION",             marginSpinner.getValue().toString());
		AppUtils.saveToUserPrefs("FONT_SIZE",              fontSizeSpinner.getValue().toString());
		AppUtils.saveToUserPrefs("MOSTRAR",                readShowMask());
		AppUtils.saveToUserPrefs("LINE_CHARACTER",         lineCharCombo.getSelectedItem().toString());
		AppUtils.saveToUserPrefs("LOGO_MARGEN",            logoMarginSpinner.getValue().toString());
		AppUtils.saveToUserPrefs("LOGO_SIZE",              logoSizeSpinner.getValue().toString());
		AppUtils.saveToUserPrefs("NEGRITA",                readBoldMask());
		// The alignment mask is always stored as nine zeros; no control edits it.
		AppUtils.saveToUserPrefs("ALINEACION",             "000000000");
		AppUtils.saveToUserPrefs("TAMANO",                 readSizeMask());
		AppUtils.saveToUserPrefs("QR_MOSTRAR",             String.valueOf(qrCheck.isSelected()));
		AppUtils.saveToUserPrefs("QR_URL",                 qrUrlField.getText().trim());
		AppUtils.saveToUserPrefs("QR_MARGEN",              String.valueOf(qrMarginSpinner.getValue()));
		AppUtils.saveToUserPrefs("SEPARADOR_DOBLE",        String.valueOf(doubleSeparatorCheck.isSelected()));
		AppUtils.saveToUserPrefs("COPIAS",                 copiesSpinner.getValue().toString());

		// Clearing first keeps fillSampleTicket from appending a second copy of the sample lines.
		ticketBuilder.clearItems();
		// Re-reads the configuration through loadTicketConfig and passes it through loadSettings,
		// which refreshes printerName and baseFontSize before setup and before the sample lines
		// are sized.
		settings = AppUtils.loadTicketConfig();
		loadSettings(settings);
		ticketBuilder.setup(settings, printerName);
		fillSampleTicket();
		ticketBuilder.refresh();

		refreshPreview();
		super.revalidate();
		super.repaint();
	}

	private void refreshPreview() {
		// The preview is rebuilt only while it is visible and after the builder exists; both
		// guards also cover calls made during construction.
		if (previewToggle == null || !previewToggle.isSelected()) return;
		if (previewScroll == null || ticketBuilder == null) return;
		previewTicket = ticketBuilder.getPreview();
		ticketBuilder.refresh();

		// Shows a snapshot image when the preview can supply one and falls back to the live
		// component otherwise; removeAll ensures there is never more than one child.
		BufferedImage previewImage = previewTicket.copyBuffer();
		previewPanel.removeAll();
		if (previewImage != null) {
			previewPanel.add(new JLabel(new ImageIcon(previewImage)));
		} else {
			previewPanel.add(previewTicket);
		}
		previewPanel.revalidate();
		previewPanel.repaint();
		previewScroll.getVerticalScrollBar().setUnitIncrement(40);
	}

	private void copyFieldsToProperties() {
		// Moves the on-screen values into the shared settings object without persisting them;
		// applyChanges then hands that object to the builder.
		settings.setProperty("TITULO",          titleField.getText());
		settings.setProperty("SUBTITULO",       subtitleField.getText());
		settings.setProperty("DIRECCION",       addressField.getText());
		settings.setProperty("TELEFONO",        phoneField.getText());
		settings.setProperty("RFC",             rfcField.getText());
		settings.setProperty("PIE_PAGINA_1",    footer1Field.getText());
		settings.setProperty("PIE_PAGINA_2",    footer2Field.getText());
		settings.setProperty("PIE_PAGINA_3",    footer3Field.getText());
		settings.setProperty("MOSTRAR",         readShowMask());
		settings.setProperty("NEGRITA",         readBoldMask());
		settings.setProperty("ALINEACION",      "000000000");
		settings.setProperty("TAMANO",          readSizeMask());
		settings.setProperty("QR_MOSTRAR",      String.valueOf(qrCheck.isSelected()));
		settings.setProperty("QR_URL",          qrUrlField.getText().trim());
		settings.setProperty("QR_MARGEN",       String.valueOf(qrMarginSpinner.getValue()));
		settings.setProperty("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
		settings.setProperty("FONT_NAME",       fontCombo.getSelectedItem().toString());
		settings.setProperty("X_POSITION",      marginSpinner.getValue().toString());
		settings.setProperty("FONT_SIZE",       fontSizeSpinner.getValue().toString());
		settings.setProperty("LINE_CHARACTER",  lineCharCombo.getSelectedItem().toString());
		settings.setProperty("LOGO_MARGEN",     logoMarginSpinner.getValue().toString());
		settings.setProperty("LOGO_SIZE",       logoSizeSpinner.getValue().toString());
		settings.setProperty("COPIAS",          copiesSpinner.getValue().toString());
		settings.setProperty("PRINTER_NAME",             printerSelector.getSelectedPrinter());
		settings.setProperty("IMPRIMIR_PROCESAR_VENTA",  String.valueOf(networkPrintersCheck.isSelected()));
	}

	private void applyChanges() {
		// Does nothing until the builder exists. Clearing must come before fillSampleTicket, and
		// copying the fields must come before setup so the builder sees the edited values.
		if (ticketBuilder == null) return;
		ticketBuilder.clearItems();
		copyFieldsToProperties();
		// PRINTER_NAME has just been written by copyFieldsToProperties, so this picks up the
		// selector's current printer.
		printerName = settings.getProperty("PRINTER_NAME", printerName);
		try {
			// A value that fails to parse leaves the previous baseFontSize in place rather than
			// breaking the refresh.
			baseFontSize = Integer.parseInt(settings.getProperty("FONT_SIZE",
					String.valueOf(baseFontSize)));
		} catch (NumberFormatException ignored) {}
		ticketBuilder.setup(settings, printerName);
		fillSampleTicket();
		ticketBuilder.refresh();
		refreshPreview();
	}

	private void scheduleRefresh() {
		if (refreshTimer == null) return;
		// Stopping before starting restarts the full delay, so the timer fires only after changes
		// pause.
		refreshTimer.stop();
		refreshTimer.start();
	}

	private void fillSampleTicket() {
		// Re-reads the show mask from settings; anything shorter than 9 characters is replaced by
		// the default, so addSampleLine can index up to position 8 safely.
		showMask = settings.getProperty("MOSTRAR", "100100100");
		if (showMask.length() < 9) showMask = "100100100";
		String          sampleCategory = "CATEGORIA";
		boolean useDoubleSep = doubleSeparatorCheck.isSelected();

		// Header lines use show positions 1 to 5 in this order, matching the rows built with
		// addRow.
		addSampleLine(1, titleField.getText());
		addSampleLine(2, subtitleField.getText());
		addSampleLine(3, addressField.getText());
		addSampleLine(4, phoneField.getText());
		addSampleLine(5, rfcField.getText());

		// Each separator follows the double-separator checkbox at the moment the sample is built,
		// not the stored value.
		if (useDoubleSep) ticketBuilder.addDoubleSeparator(); else ticketBuilder.addSeparator();
		ticketBuilder.addText(AppUtils.formatDate(new Date()));
		ticketBuilder.addText(AppStrings.CUSTOMER_LABEL + " : 1 PUBLICO EN GENERAL");
		if (useDoubleSep) ticketBuilder.addDoubleSeparator(); else ticketBuilder.addSeparator();
		ticketBuilder.addRawText(AppStrings.PRODUCTS_LABEL + " A ENTREGAR : " + sampleCategory);
		if (useDoubleSep) ticketBuilder.addDoubleSeparator(); else ticketBuilder.addSeparator();
		ticketBuilder.addText("MI PRODUCTO DE EJEMPLO ..........");
		ticketBuilder.addText("   1   KG");
		if (useDoubleSep) ticketBuilder.addDoubleSeparator(); else ticketBuilder.addSeparator();
		ticketBuilder.addText("COMENTARIO");
		ticketBuilder.addRawText("ESTE ES UN COMENTARIO DE EJEMPLO");
		if (useDoubleSep) ticketBuilder.addDoubleSeparator(); else ticketBuilder.addSeparator();

		// Footers use show positions 6 to 8 and are added after the sample body.
		addSampleLine(6, footer1Field.getText());
		addSampleLine(7, footer2Field.getText());
		addSampleLine(8, footer3Field.getText());
	}

	private void addSampleLine(int maskIdx, String text) {
		// Skips null text, a mask too short for the position, or a position not set to '1'; empty
		// text is not skipped and still adds a blank styled line. With the default "100100100",
		// the title (position 1) is skipped and the address (position 3) is shown.
		if (text == null || showMask.length() <= maskIdx || showMask.charAt(maskIdx) != '1') return;
		int idx = maskIdx - 1;
		boolean bold = idx < boldChecks.length && boldChecks[idx].isSelected();
		// A checked size box gives the base size plus 2, for example 10 becomes 12; otherwise null
		// is passed.
		Integer sz   = idx < sizeChecks.length && sizeChecks[idx].isSelected()
				? (baseFontSize + 2) : null;
		ticketBuilder.addStyledText(text, bold ? 1 : 0, 0, sz);
	}

	@Override
	public final void update(Observable observable, Object observedData) {
		// observedData must be a BusinessSettingsPanel, or the cast throws ClassCastException; the
		// observable argument is not used. Name, giro, address, RFC and phone go into the matching
		// header fields.
		BusinessSettingsPanel businessPanel = (BusinessSettingsPanel) observedData;
		titleField.setText(businessPanel.getNombre());
		subtitleField.setText(businessPanel.getGiro());
		addressField.setText(businessPanel.getDireccion());
		rfcField.setText(businessPanel.getRfc());
		phoneField.setText(businessPanel.getTelefono());
		// The setText calls already schedule refreshes through the document listeners; this call
		// restarts the same timer, so the ticket is still rebuilt only once.
		scheduleRefresh();
	}
}
