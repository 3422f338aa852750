/*
 * Builds the Swing settings form for the printed transfer ticket and keeps a ReceiptPrinter2
 * sample ticket in step with it. Values are read once from AppUtils.transferSettings into a
 * Properties object and placed in labeled controls grouped by section. Each edit to a form control
 * restarts a 350 ms single-shot Swing timer. When the timer fires, reloadPreview copies the form
 * into the in-memory settings, runs setup on the builder again, redraws the fixed sample lines
 * and, if the preview toggle is on, shows a snapshot of the result. Save persists every key
 * through AppUtils.saveToTicketConfig and reloads the stored settings; Print rebuilds from the
 * unsaved form and prints.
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
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

public final class TicketSettingsPanel2 extends JPanel implements ActionListener, ItemListener, Observer
{

    // ===== Paleta y métricas para la UI =====
    private static final java.awt.Color PANEL_BACKGROUND = new java.awt.Color(240, 240, 240);
    /**
     * Used through darker() as the line border of the print button.
     */
    private static final java.awt.Color ACCENT_COLOR = new java.awt.Color(70, 130, 180);
    /**
     * Used through darker() as the line border of the save button.
     */
    private static final java.awt.Color BUTTON_BORDER_COLOR = new java.awt.Color(100, 100, 100);

    /**
     * Shared padding for every cell that gc places in the grid-bag sections.
     */
    private static final java.awt.Insets FIELD_INSETS = new java.awt.Insets(3, 6, 3, 6);
    /**
     * Minimum size for the checkboxes; its height of 26 is also forced as the preferred height of
     * the option checkboxes.
     */
    private static final java.awt.Dimension CHECKBOX_SIZE = new java.awt.Dimension(42, 26);

    /**
     * Single-shot debounce timer created near the end of the constructor; it stays null until
     * then, so restartPreviewTimer checks for null.
     */
    private javax.swing.Timer refreshTimer;
    /**
     * Working copy of the ticket settings; writeFormToProperties changes it in memory, and it is
     * replaced by a fresh transferSettings result on sync and after save.
     */
    private java.util.Properties settings;

    private JPanel topPanel, contentPanel, buttonPanel;

    // Botones principales
    private IconButton saveButton, syncButton, printButton, pickImageButton;

    // Etiqueta de impresora
    private IconLabel printerLabel;

    // Etiquetas
    private IconLabel titleLabel, subtitleLabel, addressLabel, rfcLabel, phoneLabel;
    private IconLabel footer1Label, footer2Label, footer3Label;

    // Campos texto (encabezado, teléfono, pies)
    private RestrictedTextField titleField, subtitleField, addressField, phoneField, rfcField;
    private RestrictedTextField footer1Field, footer2Field, footer3Field;

    // Selector de impresora
    private PrinterPanel printerSelector;

    // Combos
    private JComboBox<String> formatCombo, fontCombo, lineCharCombo;

    // Spinners
    private IntegerSpinner fontSizeSpinner;
    private IntegerSpinner logoSizeSpinner;
    /**
     * Ranges come from the constructor: margin 0–50, logo margin 0–50, copies 1–10, QR margin -80
     * to 80, all with step 1.
     */
    private IntegerSpinner marginSpinner, logoMarginSpinner, copiesSpinner, qrMarginSpinner;

    // Matrices de check por propiedad MOSTRAR/NEGRITA/TAMAÑO (bits por campo)
    // MOSTRAR: [0]=LOGO, [1..5]=ENCABEZADO(TITULO,SUBTITULO,DIRECCION,TELEFONO,RFC), [6..8]=PIES
    // NEGRITA/TAMAÑO usan el índice de MOSTRAR menos uno
    private JCheckBox[] showFieldBoxes, boldFieldBoxes, sizeFieldBoxes;

    // En memoria para interpretar los bits
    private String showFlags, boldFlags, sizeFlags;

    // Palabras a omitir (se separan por coma)
    private UpperCaseTextArea omitWordsArea;
    private JScrollPane omitWordsScroll;

    // Flags VARIOS (en properties)
    private JCheckBox printQrCheck, doubleSeparatorCheck;
    private JCheckBox detailNameBoldCheck, detailNameUnderlineCheck, detailNameFullCheck;
    private JCheckBox detailLineBoldCheck, detailLineUnderlineCheck, detailLineFullCheck;
    private RestrictedTextField qrUrlField;

    // Motor de impresión y vista previa
    private ReceiptPrinter2 ticketBuilder;
    /**
     * Unselected at start, so the preview is hidden and refreshPreview does nothing until the user
     * turns it on.
     */
    private JToggleButton previewToggle;
    private ReceiptPanel ticketPreview;
    private JScrollPane previewScroll, settingsScroll;
    private JPanel previewPanel;

    /**
     * Printer passed to ReceiptPrinter2 create and setup; loadSettings sets it, and reloadPreview
     * sets it again from the form.
     */
    private String printerName;
    /**
     * Base font size used by addSampleLine: a checked size box draws that line at fontSize + 2.
     */
    private int fontSize;

    public TicketSettingsPanel2() {
        super(new BorderLayout());

        // This first load feeds every control's initial value below; each getProperty default
        // applies when a key is missing.
        settings = AppUtils.transferSettings();

        // ================= CONTROLES =================
        previewToggle = new JToggleButton("");
        previewToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));

        fontCombo = new JComboBox<>();
        fontCombo.addItem("TimesRoman");
        fontCombo.addItem("Monospaced");
        fontCombo.addItem("Serif");
        fontCombo.addItem(AppStrings.FONT_FAMILY);
        for (int i = 0; i < fontCombo.getItemCount(); i++) {
            // If the stored FONT_NAME matches no item, no index is set here and the combo keeps
            // the first item added, which JComboBox selects by default.
            if (fontCombo.getItemAt(i).equals(settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY))) {
                fontCombo.setSelectedIndex(i);
            }
        }

        lineCharCombo = new JComboBox<>();
        lineCharCombo.addItem("     ");
        lineCharCombo.addItem("-----");
        lineCharCombo.addItem("_____");
        lineCharCombo.addItem("=====");
        lineCharCombo.addItem("*****");
        lineCharCombo.addItem(".....");
        // A space is appended before charAt(0) so an empty stored value does not throw; it then
        // reads as ' ' and matches the blank first item.
        for (int i = 0; i < lineCharCombo.getItemCount(); i++) {
            // The printer only uses the first character of LINE_CHARACTER (default "_"), so the
            // item starting with that character is selected.
            if (lineCharCombo.getItemAt(i).charAt(0) == (settings.getProperty("LINE_CHARACTER", "_") + " ").charAt(0)) {
                lineCharCombo.setSelectedIndex(i);
            }
        }

        // parseInt runs on the stored text before the spinner exists, so each stored value must be
        // a plain integer.
        marginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("X_POSITION", "5")), 0, 50, 1);
        logoMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_MARGEN", "30")), 0, 50, 1);
        fontSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("FONT_SIZE", "9")), 5, 18, 1);
        logoSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_SIZE", "120")), 20, 250, 1);

        topPanel = new JPanel(new BorderLayout());

        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

        printerLabel = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
        printerSelector = new PrinterPanel("", false, true);
        // Preselects the stored printer; the name in use is read back from getSelectedPrinter when
        // saving or rebuilding.
        printerSelector.selectPrinter(settings.getProperty("PRINTER_NAME", ""));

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

        syncButton = new IconButton("", "/i/sync_20x20.png");
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png");
        printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
        pickImageButton = new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");

        formatCombo = new JComboBox<>();
        formatCombo.addItem("FORMATO 1");
        formatCombo.addItem("FORMATO 2");
        for (int i = 0; i < formatCombo.getItemCount(); i++) {
            if (formatCombo.getItemAt(i).equals(settings.getProperty("DETAIL_FORMAT", "FORMATO 2"))) {
                formatCombo.setSelectedIndex(i);
            }
        }

        // Each flag string holds one '0' or '1' per field. The default MOSTRAR "100100100" shows
        // positions 0, 3 and 6: the logo, the address and the first footer.
        showFlags = settings.getProperty("MOSTRAR", "100100100");
        boldFlags = settings.getProperty("NEGRITA", "000000000");
        sizeFlags = settings.getProperty("TAMANO", "000000000");

        // At least nine show boxes are made; a longer stored string gets one box per character, so
        // encodeShowFlags writes the same length back. Only indexes 0 to 8 are placed in a panel.
        int n = Math.max(9, showFlags.length());
        showFieldBoxes = new JCheckBox[n];
        for (int i = 0; i < n; i++) {
            showFieldBoxes[i] = new JCheckBox("VER");
            showFieldBoxes[i].setToolTipText("Mostrar este campo en el ticket");
            // Positions past the end of the stored string start unchecked, so "1001" leaves boxes
            // 4 to 8 off.
            showFieldBoxes[i].setSelected((i < showFlags.length() && showFlags.charAt(i) == '1'));
        }
        // Bold and size arrays are always nine long. addRow and addSampleLine reach them with
        // MOSTRAR index minus one, so fields 1 to 8 use slots 0 to 7.
        boldFieldBoxes = new JCheckBox[9];
        sizeFieldBoxes = new JCheckBox[9];
        for (int i = 0; i < 9; i++) {
            boldFieldBoxes[i] = CheckBoxFactory.createBoldCheckBox();
            boldFieldBoxes[i].setToolTipText("Texto en negrita");
            boldFieldBoxes[i].setSelected((i < boldFlags.length() && boldFlags.charAt(i) == '1'));
            sizeFieldBoxes[i] = new JCheckBox("+");
            sizeFieldBoxes[i].setToolTipText("Tamaño de letra mayor");
            sizeFieldBoxes[i].setSelected((i < sizeFlags.length() && sizeFlags.charAt(i) == '1'));
        }

        omitWordsArea = new UpperCaseTextArea(6, 50, "");
        // Stored as one comma-separated string; saveSettings and writeFormToProperties trim it
        // before storing.
        omitWordsArea.setText(settings.getProperty("PALABRAS_OMITIR", ""));
        omitWordsArea.setLineWrap(true);
        omitWordsArea.setWrapStyleWord(true);
        omitWordsArea.setToolTipText("Palabras separadas por coma que no se mostraran en el detalle");
        omitWordsScroll = new JScrollPane(omitWordsArea);

        printQrCheck = new JCheckBox("IMPRIMIR QR");
        printQrCheck.setSelected(Boolean.parseBoolean(settings.getProperty("QR_MOSTRAR", "false")));

        // The QR URL field gets larger size arguments than the header fields.
        qrUrlField = new RestrictedTextField(settings.getProperty("QR_URL", ""), 30, 120, 20);
        qrUrlField.setToolTipText("URL para el codigo QR");

        doubleSeparatorCheck = new JCheckBox("SEPARADOR DOBLE");
        doubleSeparatorCheck.setSelected(Boolean.parseBoolean(settings.getProperty("SEPARADOR_DOBLE", "false")));

        detailNameBoldCheck = CheckBoxFactory.createBoldCheckBox();
        // Product-name bold defaults to true when the key is missing; the other detail flags
        // default to false.
        detailNameBoldCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_NEGRITA", "true")));
        detailNameUnderlineCheck = CheckBoxFactory.createUnderlineCheckBox();
        detailNameUnderlineCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false")));
        detailNameFullCheck = new JCheckBox("COMPLETO");
        detailNameFullCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_NOMBRE_COMPLETO", "false")));
        detailLineBoldCheck = CheckBoxFactory.createBoldCheckBox();
        detailLineBoldCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_NEGRITA", "false")));
        detailLineUnderlineCheck = CheckBoxFactory.createUnderlineCheckBox();
        detailLineUnderlineCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_SUBRAYADO", "false")));
        detailLineFullCheck = new JCheckBox("COMPLETO");
        detailLineFullCheck.setSelected(Boolean.parseBoolean(settings.getProperty("DETALLE_LINEA_COMPLETO", "false")));

        copiesSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("COPIAS", "1")), 1, 10, 1);

        try {
            // Only QR_MARGEN is parsed inside a try block; if parsing or construction throws, the
            // spinner starts at 0 with the same -80 to 80 range.
            qrMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("QR_MARGEN", "0")), -80, 80, 1);
        } catch (Exception ex) {
            qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
        }
        qrMarginSpinner.setToolTipText("Desplazamiento horizontal del QR en píxeles (positivo = derecha, negativo = izquierda)");

        // ================= ESTILOS =================
        Border lb = BorderFactory.createLineBorder(java.awt.Color.LIGHT_GRAY);
        // The null checks leave out any field that is absent; every field is built above, so each
        // one gets the light gray line border.
        for (JTextField tf : new JTextField[]{ titleField, subtitleField, addressField, phoneField, rfcField, footer1Field, footer2Field, footer3Field, qrUrlField }) {
            if (tf != null) {
                tf.setBorder(lb);
            }
        }
        if (omitWordsArea != null) {
            omitWordsArea.setBorder(lb);
        }

        printButton.setFocusPainted(false);
        printButton.setOpaque(true);
        // Compound border: a darker accent line outside, then 8 px top and bottom and 14 px left
        // and right of padding inside.
        printButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ACCENT_COLOR.darker()), BorderFactory.createEmptyBorder(8, 14, 8, 14)));
        saveButton.setFocusPainted(false);
        saveButton.setOpaque(true);
        saveButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BUTTON_BORDER_COLOR.darker()), BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        // --- MINI ALTURA y FUENTE para todos los JCheckBox ---
        java.awt.Font chkFont = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14);
        // Option checkboxes keep their natural width but take CHECKBOX_SIZE's height of 26 as
        // their preferred height, so the rows line up.
        for (JCheckBox cb : new JCheckBox[]{ printQrCheck, doubleSeparatorCheck, detailNameBoldCheck, detailNameUnderlineCheck, detailLineBoldCheck, detailLineUnderlineCheck, detailNameFullCheck, detailLineFullCheck }) {
            if (cb != null) {
                cb.setFont(chkFont);
                cb.setMinimumSize(CHECKBOX_SIZE);
                cb.setPreferredSize(new java.awt.Dimension(cb.getPreferredSize().width, CHECKBOX_SIZE.height));
            }
        }
        // The per-field VER, bold and + boxes get only the font and the minimum size; their
        // preferred size is left as computed.
        java.awt.Font chkFontFields = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14);
        for (JCheckBox cb : (showFieldBoxes != null ? showFieldBoxes : new JCheckBox[0])) {
            if (cb != null) {
                cb.setFont(chkFontFields);
                cb.setMinimumSize(CHECKBOX_SIZE);
            }
        }
        for (JCheckBox cb : (boldFieldBoxes != null ? boldFieldBoxes : new JCheckBox[0])) {
            if (cb != null) {
                cb.setFont(chkFontFields);
                cb.setMinimumSize(CHECKBOX_SIZE);
            }
        }
        for (JCheckBox cb : (sizeFieldBoxes != null ? sizeFieldBoxes : new JCheckBox[0])) {
            if (cb != null) {
                cb.setFont(chkFontFields);
                cb.setMinimumSize(CHECKBOX_SIZE);
            }
        }

        // ================= PANEL SUPERIOR =================
        JPanel topRow1 = new JPanel(new FlowLayout());
        topRow1.add(printerLabel);
        topRow1.add(printerSelector);
        topPanel.add(topRow1);

        JPanel topRow2 = new JPanel(new FlowLayout());
        topRow2.add(previewToggle);
        topRow2.add(syncButton);
        topPanel.add(topRow2, BorderLayout.SOUTH);

        // ================= SECCIONES =================
        // LOGO
        JPanel logoRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        logoRow.add(new IconLabel("MARGEN : ", 14));
        logoRow.add(logoMarginSpinner);
        logoRow.add(new IconLabel("TAMANO : ", 14));
        logoRow.add(logoSizeSpinner);
        logoRow.add(pickImageButton);
        // Show box 0 is the logo flag; it has no bold or size box because those arrays start at
        // field 1.
        logoRow.add(showFieldBoxes[0]);

        // APARIENCIA
        JPanel appearancePanel = new JPanel();
        appearancePanel.setLayout(new BoxLayout(appearancePanel, BoxLayout.Y_AXIS));
        JPanel rowAppA = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        rowAppA.add(new IconLabel("MARGEN : ", 14));
        rowAppA.add(marginSpinner);
        rowAppA.add(new IconLabel("TIPO DE LETRA : ", 14));
        rowAppA.add(fontCombo);
        rowAppA.add(new IconLabel("TAMANO : ", 14));
        rowAppA.add(fontSizeSpinner);
        JPanel rowAppB = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        rowAppB.add(new IconLabel("SEPARADOR : ", 14));
        rowAppB.add(lineCharCombo);
        rowAppB.add(doubleSeparatorCheck);
        appearancePanel.add(rowAppA);
        appearancePanel.add(rowAppB);

        // DETALLE DE TRASPASO
        JPanel detailPanel = new JPanel(new GridBagLayout());
        // Two-column grid: column 0 holds right-aligned labels, column 1 holds controls. Only the
        // omit-words scroll fills both ways with weight 1.
        detailPanel.add(new IconLabel("FORMATO DETALLE : ", 14), gc(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        JPanel fmtRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        fmtRow.add(formatCombo);
        detailPanel.add(fmtRow, gc(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, FIELD_INSETS));

        detailPanel.add(new IconLabel("OMITIR (SEPARADO POR COMAS) : ", 14), gc(0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        detailPanel.add(omitWordsScroll, gc(1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, FIELD_INSETS));

        detailPanel.add(new IconLabel("NOMBRE DEL PRODUCTO : ", 14), gc(0, 2, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        JPanel detailNameRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        detailNameRow.add(detailNameBoldCheck);
        detailNameRow.add(detailNameUnderlineCheck);
        detailNameRow.add(detailNameFullCheck);
        detailPanel.add(detailNameRow, gc(1, 2, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, FIELD_INSETS));

        detailPanel.add(new IconLabel("CANT.+UNIDAD+# PIEZAS : ", 14), gc(0, 3, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        JPanel detailLineRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        detailLineRow.add(detailLineBoldCheck);
        detailLineRow.add(detailLineUnderlineCheck);
        detailLineRow.add(detailLineFullCheck);
        detailPanel.add(detailLineRow, gc(1, 3, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, FIELD_INSETS));

        // ENCABEZADO (con VER / NEGRITA / TAMAÑO por fila)
        JPanel headerPanel = new JPanel(new GridBagLayout());
        addRow(headerPanel, 0, titleLabel, titleField, 1);     // TITULO usa bit índice 1
        addRow(headerPanel, 1, subtitleLabel, subtitleField, 2);  // SUBTITULO usa bit 2
        addRow(headerPanel, 2, addressLabel, addressField, 3);   // DIRECCION usa bit 3
        addRow(headerPanel, 3, phoneLabel, phoneField, 4);     // TELEFONO usa bit 4
        addRow(headerPanel, 4, rfcLabel, rfcField, 5);       // RFC usa bit 5

        // PIE DE PÁGINA (con VER / NEGRITA / TAMAÑO por fila)
        JPanel footerPanel = new JPanel(new GridBagLayout());
        addRow(footerPanel, 0, footer1Label, footer1Field, 6);    // PIE_PAGINA_1 bit 6
        addRow(footerPanel, 1, footer2Label, footer2Field, 7);    // PIE_PAGINA_2 bit 7
        addRow(footerPanel, 2, footer3Label, footer3Field, 8);    // PIE_PAGINA_3 bit 8

        // CODIGO QR
        JPanel qrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        qrPanel.add(new IconLabel("MARGEN : ", 14));
        qrPanel.add(qrMarginSpinner);
        qrPanel.add(printQrCheck);
        qrPanel.add(qrUrlField);

        // OPCIONES (copias al imprimir)
        JPanel variosPanel = new JPanel(new GridBagLayout());
        variosPanel.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14), gc(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        variosPanel.add(copiesSpinner, gc(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, FIELD_INSETS));

        // Sections stack vertically in this order with 6 px struts between them. The button bar is
        // also added to contentPanel, after a 10 px strut.
        contentPanel.add(SectionFactory.createSection("Logotipo", logoRow));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Apariencia", appearancePanel));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Encabezado", headerPanel));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Detalle de traspaso", detailPanel));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Pie de pagina", footerPanel));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Codigo QR", qrPanel));
        contentPanel.add(Box.createVerticalStrut(6));

        contentPanel.add(SectionFactory.createSection("Opciones", variosPanel));
        contentPanel.add(Box.createVerticalStrut(10));

        // ================= BOTONERA =================
        buttonPanel.add(saveButton);
        buttonPanel.add(printButton);
        contentPanel.add(buttonPanel);

        // ================= CARGA INICIAL + PREVIEW =================
        loadSettings(settings);

        ticketBuilder = ReceiptPrinter2.create(settings, printerName);
        // The sample is drawn even while the preview is hidden, so the builder has content as soon
        // as the toggle is turned on.
        drawSampleTicket();

        previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBackground(new java.awt.Color(208, 200, 198));
        previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new java.awt.Color(221, 221, 221), 1), BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        previewScroll = new JScrollPane(previewPanel);
        previewScroll.setBackground(PANEL_BACKGROUND);
        previewScroll.setBorder(BorderFactory.createEtchedBorder());
        previewScroll.setMinimumSize(new java.awt.Dimension(260, 420));
        previewScroll.getVerticalScrollBar().setUnitIncrement(40);
        previewScroll.getViewport().setBackground(PANEL_BACKGROUND);
        // Hidden to match the unselected toggle and its "hide" icon; itemStateChanged shows it.
        previewScroll.setVisible(false);

        settingsScroll = new JScrollPane(contentPanel);
        settingsScroll.setBackground(PANEL_BACKGROUND);
        settingsScroll.getViewport().setBackground(PANEL_BACKGROUND);
        settingsScroll.getVerticalScrollBar().setUnitIncrement(24);

        super.add(topPanel, BorderLayout.NORTH);
        // topPanel is added to NORTH first; the rest of the arrangement is left to
        // SectionFactory.layoutWithPreview.
        SectionFactory.layoutWithPreview(this, contentPanel, buttonPanel, previewScroll, settingsScroll, previewToggle);

        // ================= LISTENERS =================
        saveButton.addActionListener(this);
        printButton.addActionListener(this);
        pickImageButton.addActionListener(this);
        syncButton.addActionListener(this);
        previewToggle.addItemListener(this);

        // Inside the anonymous DocumentListener, this refers to the listener itself, so the panel
        // is reached through this final alias.
        final TicketSettingsPanel2 owner = this;
        DocumentListener dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                owner.restartPreviewTimer();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                owner.restartPreviewTimer();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                owner.restartPreviewTimer();
            }
        };
        // Any insert, remove or attribute change in these text fields restarts the debounce
        // instead of rebuilding at once.
        for (JTextField tf : new JTextField[]{ owner.titleField, owner.subtitleField, owner.addressField, owner.phoneField, owner.rfcField, owner.footer1Field, owner.footer2Field, owner.footer3Field, owner.qrUrlField }) {
            if (tf != null) {
                tf.getDocument().addDocumentListener(dl);
            }
        }
        if (owner.omitWordsArea != null) {
            owner.omitWordsArea.getDocument().addDocumentListener(dl);
        }

        // Every item, change and printer listener below does the same thing: restart the timer. A
        // burst of edits leads to one rebuild 350 ms after the last edit.
        owner.printQrCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.doubleSeparatorCheck.addItemListener(e -> owner.restartPreviewTimer());

        for (JCheckBox cb : owner.showFieldBoxes) {
            cb.addItemListener(e -> owner.restartPreviewTimer());
        }
        for (JCheckBox cb : owner.boldFieldBoxes) {
            cb.addItemListener(e -> owner.restartPreviewTimer());
        }
        for (JCheckBox cb : owner.sizeFieldBoxes) {
            cb.addItemListener(e -> owner.restartPreviewTimer());
        }

        owner.formatCombo.addItemListener(e -> owner.restartPreviewTimer());
        owner.fontCombo.addItemListener(e -> owner.restartPreviewTimer());
        owner.lineCharCombo.addItemListener(e -> owner.restartPreviewTimer());

        owner.detailNameBoldCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.detailNameUnderlineCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.detailLineBoldCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.detailLineUnderlineCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.detailNameFullCheck.addItemListener(e -> owner.restartPreviewTimer());
        owner.detailLineFullCheck.addItemListener(e -> owner.restartPreviewTimer());

        ChangeListener cl = e -> owner.restartPreviewTimer();
        owner.logoMarginSpinner.addChangeListener(cl);
        owner.logoSizeSpinner.addChangeListener(cl);
        owner.marginSpinner.addChangeListener(cl);
        owner.fontSizeSpinner.addChangeListener(cl);
        // The null checks skip spinners that are absent; both are always built above, so both get
        // the listener.
        if (owner.copiesSpinner != null) {
            owner.copiesSpinner.addChangeListener(cl);
        }
        if (owner.qrMarginSpinner != null) {
            owner.qrMarginSpinner.addChangeListener(cl);
        }

        // Changing the printer also restarts the timer, and reloadPreview then passes the new name
        // to setup.
        owner.printerSelector.addPrinterListener(e -> owner.restartPreviewTimer());

        // A javax.swing.Timer fires on the event dispatch thread, so reloadPreview can touch
        // components directly. setRepeats(false) makes each start a single delayed run.
        refreshTimer = new Timer(350, e -> owner.reloadPreview());
        refreshTimer.setRepeats(false);

        // At this point the toggle is unselected, so this call returns at once; it builds an image
        // only if the toggle starts selected.
        refreshPreview();
    }

    // ================= métodos auxiliares =================
    private static java.awt.GridBagConstraints gc(int x, int y, int anchor, int fill, double wx, java.awt.Insets in) {
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.anchor = anchor;
        c.fill = fill;
        c.weightx = wx;
        c.insets = (in != null ? in : new java.awt.Insets(0, 0, 0, 0));
        return c;
    }

    // Nota: idx = índice de MOSTRAR para ESTA fila; NEGRITA/TAMANO usan idx-1
    private void addRow(JPanel target, int row, JComponent label, JComponent field, int idx) {
        // idx indexes MOSTRAR, and bIdx indexes the bold and size arrays. For example, the title
        // row passes idx 1 and uses bold and size slot 0; idx must be at least 1.
        int bIdx = idx - 1;
        target.add(label, gc(0, row, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, FIELD_INSETS));
        target.add(field, gc(1, row, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, FIELD_INSETS));
        target.add(boldFieldBoxes[bIdx], gc(2, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, FIELD_INSETS));
        target.add(showFieldBoxes[idx], gc(3, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, FIELD_INSETS));
        target.add(sizeFieldBoxes[bIdx], gc(4, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, FIELD_INSETS));
    }

    /**
     * Writes one character per box in array order. With boxes 0, 3 and 6 checked out of nine, the
     * result is "100100100".
     */
    private String encodeShowFlags() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : showFieldBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Always nine characters, because boldFieldBoxes has nine entries; slot 8 is never shown in a
     * row, so it keeps the state loaded from NEGRITA.
     */
    private String encodeBoldFlags() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : boldFieldBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Same encoding as the bold flags, with one character for each of the nine size boxes.
     */
    private String encodeSizeFlags() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : sizeFieldBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the preview toggle is registered with this listener; other item sources are
        // ignored.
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
            // The debounce rebuilds the builder even while the preview is hidden, because only
            // refreshPreview checks the toggle. Showing the preview only needs a new snapshot of
            // the current builder.
            refreshPreview();
            revalidate();
            repaint();
        }
    }

    /**
     * Reads only three values; the controls are not touched here, since the constructor sets them
     * straight from the Properties.
     */
    private void loadSettings(Properties p) {
        showFlags = p.getProperty("MOSTRAR", "100100100");
        fontSize = Integer.parseInt(p.getProperty("FONT_SIZE", "9"));
        printerName = p.getProperty("PRINTER_NAME", "");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == printButton) {
            // Rebuilds from the current form before printing, so unsaved edits are printed;
            // nothing is persisted.
            reloadPreview();
            if (ticketBuilder != null) {
                ticketBuilder.print();
            }
        }
        if (e.getSource() == pickImageButton) {
            // An empty path skips the import; a failed import shows a 3-second error notice and
            // saves nothing.
            String p = AppUtils.chooseImagePath(TicketSettingsPanel2.this);
            if (!p.isEmpty()) {
                if (AppUtils.importLogo(p)) {
                    // After a successful import, the whole form is saved and the sample is
                    // rebuilt.
                    saveSettings();
                } else {
                    AppUtils.showErrorNotification("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
                }
            }
        }
        // Only the five header fields are reloaded from the new settings. Their text changes fire
        // the document listener, and the later reloadPreview writes the rest of the form into this
        // new Properties object.
        if (e.getSource().equals(syncButton)) {
            settings = AppUtils.transferSettings();
            titleField.setText(settings.getProperty("TITULO", ""));
            subtitleField.setText(settings.getProperty("SUBTITULO", ""));
            addressField.setText(settings.getProperty("DIRECCION", ""));
            phoneField.setText(settings.getProperty("TELEFONO", ""));
            rfcField.setText(settings.getProperty("RFC", ""));
        }
        if (e.getSource() == saveButton) {
            saveSettings();
            // The notice appears after saveSettings returns without throwing.
            AppUtils.showSuccessNotification(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
        }
    }

    /**
     * Each call persists one key; the key list matches writeFormToProperties, so a new setting
     * must be added in both places. ALINEACION is always written as nine zeros.
     */
    private void saveSettings() {
        AppUtils.saveToTicketConfig("TITULO", titleField.getText());
        AppUtils.saveToTicketConfig("SUBTITULO", subtitleField.getText());
        AppUtils.saveToTicketConfig("DIRECCION", addressField.getText());
        AppUtils.saveToTicketConfig("TELEFONO", phoneField.getText());
        AppUtils.saveToTicketConfig("RFC", rfcField.getText());
        AppUtils.saveToTicketConfig("PIE_PAGINA_1", footer1Field.getText());
        AppUtils.saveToTicketConfig("PIE_PAGINA_2", footer2Field.getText());
        AppUtils.saveToTicketConfig("PIE_PAGINA_3", footer3Field.getText());

        AppUtils.saveToTicketConfig("PRINTER_NAME", printerSelector.getSelectedPrinter());
        AppUtils.saveToTicketConfig("FONT_NAME", fontCombo.getSelectedItem().toString());
        AppUtils.saveToTicketConfig("X_POSITION", marginSpinner.getValue().toString());
        AppUtils.saveToTicketConfig("FONT_SIZE", fontSizeSpinner.getValue().toString());

        AppUtils.saveToTicketConfig("MOSTRAR", encodeShowFlags());
        // The whole selected item is stored, for example "-----", while the constructor matches
        // only its first character when loading.
        AppUtils.saveToTicketConfig("LINE_CHARACTER", lineCharCombo.getSelectedItem().toString());
        AppUtils.saveToTicketConfig("DETAIL_FORMAT", formatCombo.getSelectedItem().toString());

        AppUtils.saveToTicketConfig("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
        AppUtils.saveToTicketConfig("LOGO_SIZE", logoSizeSpinner.getValue().toString());

        AppUtils.saveToTicketConfig("NEGRITA", encodeBoldFlags());
        AppUtils.saveToTicketConfig("ALINEACION", "000000000");
        AppUtils.saveToTicketConfig("TAMANO", encodeSizeFlags());

        AppUtils.saveToTicketConfig("PALABRAS_OMITIR", omitWordsArea.getText().trim());

        AppUtils.saveToTicketConfig("QR_MOSTRAR", String.valueOf(printQrCheck.isSelected()));
        AppUtils.saveToTicketConfig("QR_URL", qrUrlField.getText().trim());
        AppUtils.saveToTicketConfig("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
        AppUtils.saveToTicketConfig("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_NOMBRE_NEGRITA", String.valueOf(detailNameBoldCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(detailNameUnderlineCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_LINEA_NEGRITA", String.valueOf(detailLineBoldCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_LINEA_SUBRAYADO", String.valueOf(detailLineUnderlineCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_NOMBRE_COMPLETO", String.valueOf(detailNameFullCheck.isSelected()));
        AppUtils.saveToTicketConfig("DETALLE_LINEA_COMPLETO", String.valueOf(detailLineFullCheck.isSelected()));
        AppUtils.saveToTicketConfig("COPIAS", copiesSpinner.getValue().toString());

        // Uses the same order as reloadPreview: clear items, set up with the reloaded settings,
        // draw the sample, refresh. The settings are read back through transferSettings instead of
        // kept as the in-memory copy.
        ticketBuilder.clearItems();
        settings = AppUtils.transferSettings();
        loadSettings(settings);
        ticketBuilder.setup(settings, printerName);
        drawSampleTicket();
        ticketBuilder.refresh();
        refreshPreview();
        revalidate();
        repaint();
    }

    /**
     * Returns early while the preview is hidden or before the scroll pane and builder exist, so
     * constructor calls and edits made while hidden build no image.
     */
    private void refreshPreview() {
        if ((previewToggle == null) || (!previewToggle.isSelected())) {
            return;
        }
        if ((previewScroll == null) || (ticketBuilder == null)) {
            return;
        }

        // The builder's preview panel is refreshed, then copied to an image when copyBuffer
        // returns one; if it returns null, the live panel is embedded instead.
        ticketPreview = ticketBuilder.getPreview();
        ticketBuilder.refresh();

        BufferedImage img = ticketPreview.copyBuffer();
        // Old content is removed first, so the preview area never holds more than one child.
        previewPanel.removeAll();
        if (img != null) {
            previewPanel.add(new JLabel(new ImageIcon(img)));
        } else {
            previewPanel.add(ticketPreview);
        }
        previewPanel.revalidate();
        previewPanel.repaint();

        // Sets the scroll step to 40 px again after the content changes, matching the value set at
        // construction.
        previewScroll.getVerticalScrollBar().setUnitIncrement(40);
    }

    /**
     * Copies the whole form into the in-memory settings without persisting, so the preview and
     * Print use edits that have not been saved.
     */
    private void writeFormToProperties() {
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

        settings.setProperty("QR_MOSTRAR", String.valueOf(printQrCheck.isSelected()));
        settings.setProperty("QR_URL", qrUrlField.getText().trim());
        settings.setProperty("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
        settings.setProperty("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
        settings.setProperty("DETALLE_NOMBRE_NEGRITA", String.valueOf(detailNameBoldCheck.isSelected()));
        settings.setProperty("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(detailNameUnderlineCheck.isSelected()));
        settings.setProperty("DETALLE_LINEA_NEGRITA", String.valueOf(detailLineBoldCheck.isSelected()));
        settings.setProperty("DETALLE_LINEA_SUBRAYADO", String.valueOf(detailLineUnderlineCheck.isSelected()));
        settings.setProperty("DETALLE_NOMBRE_COMPLETO", String.valueOf(detailNameFullCheck.isSelected()));
        settings.setProperty("DETALLE_LINEA_COMPLETO", String.valueOf(detailLineFullCheck.isSelected()));

        settings.setProperty("FONT_NAME", fontCombo.getSelectedItem().toString());
        settings.setProperty("X_POSITION", marginSpinner.getValue().toString());
        settings.setProperty("FONT_SIZE", fontSizeSpinner.getValue().toString());
        settings.setProperty("LINE_CHARACTER", lineCharCombo.getSelectedItem().toString());
        settings.setProperty("DETAIL_FORMAT", formatCombo.getSelectedItem().toString());

        settings.setProperty("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
        settings.setProperty("LOGO_SIZE", logoSizeSpinner.getValue().toString());
        settings.setProperty("COPIAS", copiesSpinner.getValue().toString());

        settings.setProperty("PRINTER_NAME", printerSelector.getSelectedPrinter());
    }

    /**
     * Order matters: clear the old items, copy the form to settings, set up the builder with them,
     * then draw and refresh before taking the snapshot.
     */
    private void reloadPreview() {
        if (ticketBuilder == null) {
            return;
        }
        ticketBuilder.clearItems();
        writeFormToProperties();

        // If PRINTER_NAME is somehow missing, the previous printerName is kept.
        printerName = settings.getProperty("PRINTER_NAME", printerName);
        try {
            // A FONT_SIZE that does not parse leaves fontSize unchanged; the spinner normally
            // supplies an integer.
            fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", String.valueOf(fontSize)));
        } catch (NumberFormatException ex) {
        }

        ticketBuilder.setup(settings, printerName);
        drawSampleTicket();
        ticketBuilder.refresh();
        refreshPreview();
    }

    /**
     * Stop then start resets the 350 ms delay, so typing five characters 100 ms apart gives one
     * rebuild 350 ms after the last one.
     */
    private void restartPreviewTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer.start();
        }
    }

    /**
     * Reads MOSTRAR from settings, not from the boxes, so it reflects the last
     * writeFormToProperties or reload. A string shorter than nine characters falls back to
     * "100100100".
     */
    private void drawSampleTicket() {
        showFlags = settings.getProperty("MOSTRAR", "100100100");
        if (showFlags.length() < 9) {
            showFlags = "100100100";
        }

        // Línea de ejemplo del detalle (formato 1 y formato 2)
        String sepLoc = "   1 CAJA/12   12";
        String sepWide = "   1      CAJA/12      12";

        // Read once, so all four separators in the sample are either double or single.
        boolean doubleSep = doubleSeparatorCheck.isSelected();

        // --- ENCABEZADO (TITULO, SUBTITULO, DIRECCION, TELEFONO, RFC) ---
        addSampleLine(1, titleField.getText());
        addSampleLine(2, subtitleField.getText());
        addSampleLine(3, addressField.getText());
        addSampleLine(4, phoneField.getText());
        addSampleLine(5, rfcField.getText());

        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }
        // --- INFO PRINCIPAL (siempre sin estilo) ---
        ticketBuilder.addText("TRASPASO : #12345");

        // These transfer lines are fixed sample text; no show, bold or size flag applies to them.
        ticketBuilder.addRawText("LE ATENDIO: EMPLEADO 1");
        // The date is taken again on each redraw, so it changes with every rebuild.
        ticketBuilder.addText(AppUtils.formatDate(new Date()));
        ticketBuilder.addText("TIPO : ENVIO");
        ticketBuilder.addRawText("ORIGEN : SUCURSAL 1");
        ticketBuilder.addRawText("DESTINO : SUCURSAL 2");
        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }
        // --- DETALLE DE TRASPASO (con estilos de negrita/subrayado) ---
        boolean nameBold = detailNameBoldCheck.isSelected();
        boolean nameUnd = detailNameUnderlineCheck.isSelected();
        boolean nameFull = detailNameFullCheck.isSelected();
        boolean lineBold = detailLineBoldCheck.isSelected();
        boolean lineUnd = detailLineUnderlineCheck.isSelected();
        boolean lineFull = detailLineFullCheck.isSelected();

        ticketBuilder.addText("DESCRIPCION");
        ticketBuilder.addText("   CANT.   UNIDAD   # PIEZAS");
        // COMPLETO selects addRawFormattedText with false as the last argument; otherwise
        // addFormattedText is used with true. Bold is passed as 1 or 0.
        if (nameFull) {
            ticketBuilder.addRawFormattedText("PRODUCTO DE EJEMPLO", nameBold ? 1 : 0, nameUnd, false);
        } else {
            ticketBuilder.addFormattedText("PRODUCTO DE EJEMPLO", nameBold ? 1 : 0, nameUnd, true);
        }

        // Linea de producto con formato
        String demoLine = formatCombo.getSelectedIndex() == 1 ? sepWide : sepLoc;
        if (lineFull) {
            // For both variants, the underline flag is passed as the underline argument and again
            // as the last argument.
            ticketBuilder.addRawFormattedText(demoLine, lineBold ? 1 : 0, lineUnd, lineUnd);
        } else {
            ticketBuilder.addFlaggedText(demoLine, lineBold ? 1 : 0, lineUnd, false, lineUnd);
        }
        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }

        // Fixed product count for the single sample product.
        ticketBuilder.addText("PRODUCTOS : 1");
        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }

        // --- PIE DE PAGINA (PIE_PAGINA_1..3) ---
        addSampleLine(6, footer1Field.getText());
        addSampleLine(7, footer2Field.getText());
        addSampleLine(8, footer3Field.getText());
    }

    /**
     * idx is a MOSTRAR index of at least 1. For example, idx 3 with showFlags "100100100" draws
     * the address using bold and size slot 2.
     */
    private void addSampleLine(int idx, String text) {
        if (text == null) {
            return;
        }
        // The length check skips indexes past the end of showFlags; an empty but shown text is
        // still added.
        if (showFlags.length() > idx && showFlags.charAt(idx) == '1') {
            int bIdx = idx - 1;
            int bold = (bIdx < boldFieldBoxes.length && boldFieldBoxes[bIdx].isSelected()) ? 1 : 0;
            // A checked size box raises the size by two points, so base 9 gives 11; null lets the
            // builder use its own size.
            Integer sizeOverride = (bIdx < sizeFieldBoxes.length && sizeFieldBoxes[bIdx].isSelected()) ? Integer.valueOf(fontSize + 2) : null;
            ticketBuilder.addStyledText(text, bold, 0, sizeOverride);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is cast without a check, so the Observable must pass a BusinessSettingsPanel; any
        // other type throws ClassCastException.
        BusinessSettingsPanel util = (BusinessSettingsPanel) arg;
        // These setText calls fire the document listener and restart the preview timer; nothing is
        // persisted until Save.
        titleField.setText(util.getNombre());
        subtitleField.setText(util.getGiro());
        addressField.setText(util.getDireccion());
        rfcField.setText(util.getRfc());
        phoneField.setText(util.getTelefono());
        // actualizar vista previa tras cambios de negocio
        restartPreviewTimer();
    }

}
