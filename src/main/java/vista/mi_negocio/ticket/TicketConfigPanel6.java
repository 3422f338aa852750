/*
 * Edits the settings that shape a printed sale ticket and shows a live preview of a sample ticket
 * built from them. The constructor reads a Properties object through AppUtils.readSettings, seeds
 * every control from it, and lays the controls out in titled sections. Every control change goes
 * to scheduleRefresh, whose single-shot timer calls applySettings; that copies the controls into
 * the shared settings object, resets the ReceiptPrinter2, refills it with sample lines and, only
 * while the preview is toggled on, redraws the preview image. Saving writes each key through
 * AppUtils.setTicket2Field, then reads the settings back and rebuilds the same way; printing
 * applies the controls first, then prints. Whether each logo, header and footer row is shown, bold
 * or enlarged is kept as a string of '0' and '1' characters, one character per row.
 */
package vista.mi_negocio.ticket;

import api.AppStrings;
import api.AppUtils;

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
 * Configuration panel for the ticket layout. It listens to its own buttons (ActionListener), to
 * the preview toggle (ItemListener) and to business data pushed by an Observable (Observer). The
 * controls hold the current state, and the settings Properties object is the model the preview is
 * built from. All listener methods and the refresh timer run on the event dispatch thread, so they
 * touch components directly.
 */
public final class TicketConfigPanel6 extends JPanel implements ActionListener, ItemListener, Observer {

    /**
     * Background for both scroll panes and their viewports, so the area around the form and the
     * preview keeps one colour.
     */
    private static final Color COLOR_BACKGROUND = new Color(240, 240, 240);

    /**
     * Border colours for the print and save buttons; each is darkened before use to frame the
     * button.
     */
    private static final Color COLOR_BLUE   =   new Color(70, 130, 180);
    private static final Color COLOR_GRAY   =   new Color(100, 100, 100);

    /**
     * Padding shared by every cell placed with gridConstraints, in the detail, header, footer and
     * options grids.
     */
    private static final Insets MARGIN_INSETS   =   new Insets(3, 6, 3, 6);

    /**
     * Minimum size for checkboxes. The option checkboxes also take its height of 26 as their
     * preferred height, so rows of them line up.
     */
    private static final Dimension CHECKBOX_SIZE    =   new Dimension(42, 26);

    /**
     * Debounce timer created at the end of the constructor. It stays null until then, and
     * scheduleRefresh ignores calls while it is null.
     */
    private Timer refreshTimer;
    /**
     * Current settings. The constructor, the sync button and saveSettings replace the object with
     * AppUtils.readSettings; storeSettings overwrites its keys from the controls;
     * rebuildTicketPreview and applySettings read from it.
     */
    private Properties settings;
    
    private JPanel headerPanel;
    private JPanel contentPanel;
    private JPanel buttonPanel;
    private IconButton saveButton;
    private IconButton syncButton;
    private IconButton printButton;
    private IconButton pickImageButton;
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
    private JCheckBox printTicketCheck;
    private JCheckBox doublePrintCheck;
    private PrinterPanel printerChooser;
    private JComboBox detailFormatCombo;
    private JComboBox fontCombo;
    private JComboBox separatorCombo;
    private IntegerSpinner fontSizeSpinner;
    private IntegerSpinner logoSizeSpinner;
    private IntegerSpinner marginSpinner;
    private IntegerSpinner logoMarginSpinner;
    private IntegerSpinner copiesSpinner;
    private IntegerSpinner qrMarginSpinner;
    /**
     * Visibility boxes per ticket row: index 0 is the logo, 1 to 5 the header fields (title,
     * subtitle, address, phone, RFC) and 6 to 8 the three footers. The length is at least 9 and
     * grows to match a longer stored MOSTRAR mask.
     */
    private JCheckBox[] shownBoxes;
    /**
     * Exactly 9 boxes each. The box at index i styles the text row drawn by addPreviewLine(i + 1,
     * ...), so index 0 belongs to the title and index 7 to the third footer.
     */
    private JCheckBox[] boldBoxes;
    private JCheckBox[] sizeBoxes;

    /**
     * Copy of the MOSTRAR mask that addPreviewLine checks. It is re-read from settings by
     * loadSettings and rebuildTicketPreview, so it follows the stored settings rather than the
     * checkboxes directly.
     */
    private String visibleMask;
    /**
     * Masks read only while the constructor seeds the bold and size boxes; after that the boxes
     * themselves are the state.
     */
    private String boldMask;
    private String sizeMask;
    
    private UpperCaseTextArea omitWordsArea;
    private JScrollPane omitWordsScroll;
    private JCheckBox printQrCheck;
    private RestrictedTextField qrUrlField;
    private JCheckBox doubleSeparatorCheck;
    private JCheckBox nameBoldCheck;
    private JCheckBox nameUnderlineCheck;
    private JCheckBox nameFullCheck;
    private JCheckBox lineBoldCheck;
    private JCheckBox lineUnderlineCheck;
    private JCheckBox lineFullCheck;
    
    private RestrictedTextField clientLabelField;
    private RestrictedTextField totalLabelField;
    private RestrictedTextField receivedLabelField;
    private RestrictedTextField changeLabelField;
    private RestrictedTextField pendingLabelField;

    /**
     * Receives the sample ticket lines. Each rebuild is preceded by clearItems and setup (in
     * applySettings and saveSettings) so lines from the previous rebuild do not stay behind.
     */
    private api.printing.ReceiptPrinter2 ticketPreview;
    /**
     * Last component returned by getPreview; it is shown directly when it cannot hand back an
     * image copy.
     */
    private api.printing.ReceiptPanel previewResult;

    /**
     * Shows or hides the preview pane. It starts unselected, so the preview starts hidden and
     * refreshPreviewImage does nothing until the user turns it on.
     */
    private JToggleButton toggleButton;
    private JScrollPane previewScroll;
    private JScrollPane mainScroll;
    private JPanel previewPanel;

    /**
     * Working copies of PRINTER_NAME and FONT_SIZE. printerName is passed to ReceiptPrinter2, and
     * fontSize sets enlarged rows to fontSize + 2 points.
     */
    private String printerName;
    private int fontSize;
    
    /**
     * The order matters: controls are seeded from settings, laid out, loadSettings sets
     * printerName before ReceiptPrinter2.create uses it, the first sample ticket is built, and
     * only then are listeners and the timer added. As a result, the initial setSelected and
     * setText calls never schedule a refresh.
     */
    public TicketConfigPanel6() {

        super(new BorderLayout());

        // Read once here; every control below takes its starting value from this object, with a
        // default when a key is missing.
        this.settings           =   AppUtils.readSettings();

        this.toggleButton   =   new JToggleButton("");
        this.toggleButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));

        this.fontCombo  =   new JComboBox();

        this.fontCombo.addItem("TimesRoman");
        this.fontCombo.addItem("Monospaced");
        this.fontCombo.addItem("Serif");
        // The fourth choice is the same font that FONT_NAME falls back to, so a missing key
        // selects it.
        this.fontCombo.addItem(AppStrings.FONT_FAMILY);

        String sc = this.settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);

        // The loop does not stop on a match, so the last matching item wins. If nothing matches,
        // the combo keeps the first item added ("TimesRoman"), because a JComboBox selects its
        // first item when items are added to an empty selection.
        for(int i=0; i<this.fontCombo.getItemCount(); i++)
            if(this.fontCombo.getItemAt(i).equals(sc))
                this.fontCombo.setSelectedIndex(i);

        this.separatorCombo =   new JComboBox();

        // The items are five characters each. Whole item strings are stored back under
        // LINE_CHARACTER, and the loop below matches them again by their first character.
        this.separatorCombo.addItem("     ");
        this.separatorCombo.addItem("-----");
        this.separatorCombo.addItem("_____");
        this.separatorCombo.addItem("=====");
        this.separatorCombo.addItem("*****");
        this.separatorCombo.addItem(".....");

        // The printer only uses the first character of the stored value (the default is "_"), so
        // the item starting with that character is selected.
        sc  =   this.settings.getProperty("LINE_CHARACTER", "_");

        // With an empty stored value, nothing is selected here and the first item, the all-blank
        // separator, stays selected. The first characters are all different, so at most one item
        // matches.
        for(int i=0; i<this.separatorCombo.getItemCount(); i++)
            if(!sc.isEmpty() && this.separatorCombo.getItemAt(i).toString().charAt(0) == sc.charAt(0))
                this.separatorCombo.setSelectedIndex(i);

        // These four values go through Integer.parseInt without a fallback, so the stored
        // X_POSITION, LOGO_MARGEN, FONT_SIZE and LOGO_SIZE must be integers when the panel is
        // built.
        this.marginSpinner        =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("X_POSITION", "10")), 0, 50, 1);
        this.logoMarginSpinner    =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("LOGO_MARGEN", "15")), 0, 50, 1);
        this.fontSizeSpinner      =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("FONT_SIZE", "9")), 5, 18, 1);
        this.logoSizeSpinner      =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("LOGO_SIZE", "180")), 20, 250, 1);

        this.headerPanel         =   new JPanel(new BorderLayout());
        this.contentPanel        =   new JPanel();
        this.contentPanel.setLayout(new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS));
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        this.buttonPanel       =   new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

        this.printerLabel       =   new IconLabel(AppStrings.PRINTER_LABEL+" : ", 25);

        this.printerChooser     =   new PrinterPanel("", false, true);
        // The chooser receives the stored name; an empty string is passed when PRINTER_NAME is
        // missing.
        this.printerChooser.selectPrinter(this.settings.getProperty("PRINTER_NAME", ""));

        this.printTicketCheck   =   new JCheckBox("Habilitar \"Imprimir ticket\" por defecto");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // misspelled value leaves the box unchecked.
        this.printTicketCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("IMPRIMIR_PROCESAR_VENTA", "false")));

        this.doublePrintCheck   =   new JCheckBox("Imprimir 2 tickets al \"Permitir Crédito\"");
        this.doublePrintCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DOBLE_IMPRESION_CREDITO", "false")));

        this.titleLabel     =   new IconLabel("TITULO : ", 14);
        this.subtitleLabel  =   new IconLabel("SUBTITULO : ", 14);
        this.addressLabel   =   new IconLabel("DIRECCION : ", 14);
        this.rfcLabel       =   new IconLabel("RFC : ", 14);
        this.phoneLabel     =   new IconLabel("TELEFONO : ", 14);
        this.footer1Label   =   new IconLabel("PIE DE PAGINA 1 : ", 14);
        this.footer2Label   =   new IconLabel("PIE DE PAGINA 2 : ", 14);
        this.footer3Label   =   new IconLabel("PIE DE PAGINA 3 : ", 14);

        this.titleField     =   new RestrictedTextField(this.settings.getProperty("TITULO", ""), 25, 50, 14);
        this.subtitleField  =   new RestrictedTextField(this.settings.getProperty("SUBTITULO", ""), 25, 50, 14);
        this.addressField   =   new RestrictedTextField(this.settings.getProperty("DIRECCION", ""), 25, 50, 14);
        this.rfcField       =   new RestrictedTextField(this.settings.getProperty("RFC", ""), 25, 50, 14);
        this.phoneField     =   new RestrictedTextField(this.settings.getProperty("TELEFONO", ""), 25, 50, 14);
        this.footer1Field   =   new RestrictedTextField(this.settings.getProperty("PIE_PAGINA_1", ""), 25, 50, 14);
        this.footer2Field   =   new RestrictedTextField(this.settings.getProperty("PIE_PAGINA_2", ""), 25, 50, 14);
        this.footer3Field   =   new RestrictedTextField(this.settings.getProperty("PIE_PAGINA_3", ""), 25, 50, 14);

        this.syncButton         =   new IconButton("", "/i/sync_20x20.png");
        this.saveButton         =   new IconButton(AppStrings.SAVE_LABEL,   "/i/save-icon_35x35.png");
        this.printButton        =   new IconButton(AppStrings.PRINT_LABEL,  "/i/print_35x35.png");
        this.pickImageButton    =   new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");

        this.detailFormatCombo  =   new JComboBox();

        this.detailFormatCombo.addItem("FORMATO 1");
        this.detailFormatCombo.addItem("FORMATO 2");

        // A missing key selects "FORMATO 2". A present value that matches neither item leaves
        // "FORMATO 1", the first item, selected.
        sc  =   this.settings.getProperty("DETAIL_FORMAT", "FORMATO 2");

        for(int i=0; i<this.detailFormatCombo.getItemCount(); i++)
            if(this.detailFormatCombo.getItemAt(i).equals(sc))
                this.detailFormatCombo.setSelectedIndex(i);

        // Default example: "111100100" shows the logo, title, subtitle, address and first footer,
        // and hides phone, RFC and the second and third footers. The bold and size masks default
        // to all zeros, so nothing starts bold or enlarged.
        this.visibleMask    =   this.settings.getProperty("MOSTRAR", "111100100");
        this.boldMask       =   this.settings.getProperty("NEGRITA", "000000000");
        this.sizeMask       =   this.settings.getProperty("TAMANO", "000000000");

        // The visibility row count follows a longer stored mask but never drops below 9, so
        // indexes 0 to 8 used by the layout always exist.
        int rowCount        =   Math.max(9, this.visibleMask.length());

        this.shownBoxes           =   new JCheckBox[rowCount];

        for(int i=0; i<rowCount; i++)
        {
            this.shownBoxes[i]    =   new JCheckBox("VER");
            this.shownBoxes[i].setToolTipText("Mostrar este campo en el ticket");
            // A box is checked only when its character is '1'. Positions past the end of a short
            // mask stay unchecked; for example "11" checks boxes 0 and 1 only.
            this.shownBoxes[i].setSelected(i < this.visibleMask.length() && this.visibleMask.charAt(i)=='1');
        }

        // Fixed at 9 whatever the stored mask length, so buildBoldMask and buildSizeMask always
        // return nine characters.
        this.boldBoxes            =   new JCheckBox[9];
        this.sizeBoxes            =   new JCheckBox[9];

        for(int i=0; i<9; i++)
        {
            this.boldBoxes[i]     =   CheckBoxFactory.createBoldCheckBox();
            this.boldBoxes[i].setToolTipText("Texto en negrita");
            this.boldBoxes[i].setSelected(i < this.boldMask.length() && this.boldMask.charAt(i)=='1');

            this.sizeBoxes[i]     =   new JCheckBox("+");
            this.sizeBoxes[i].setToolTipText("Tamaño de letra mayor");
            this.sizeBoxes[i].setSelected(i < this.sizeMask.length() && this.sizeMask.charAt(i)=='1');
        }

        // Holds the comma-separated words to leave out of the detail lines, stored under
        // PALABRAS_OMITIR. The text is trimmed when it is stored.
        this.omitWordsArea      =   new UpperCaseTextArea(6, 50, "");
        this.omitWordsArea.setText(this.settings.getProperty("PALABRAS_OMITIR", ""));
        this.omitWordsArea.setLineWrap(true);
        this.omitWordsArea.setWrapStyleWord(true);
        this.omitWordsArea.setToolTipText("Palabras separadas por coma que no se mostraran en el detalle");

        this.omitWordsScroll    =   new JScrollPane(this.omitWordsArea);
        this.printQrCheck       =   new JCheckBox("IMPRIMIR QR");
        this.printQrCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("QR_MOSTRAR", "false")));
        this.qrUrlField         =   new RestrictedTextField(this.settings.getProperty("QR_URL", ""), 30, 120, 20);
        this.qrUrlField.setToolTipText("URL para el codigo QR");
        this.doubleSeparatorCheck   =   new JCheckBox("SEPARADOR DOBLE");
        this.doubleSeparatorCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("SEPARADOR_DOBLE", "false")));

        this.nameBoldCheck              =   CheckBoxFactory.createBoldCheckBox();
        this.nameBoldCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_NOMBRE_NEGRITA", "true")));
        this.nameUnderlineCheck         =   CheckBoxFactory.createUnderlineCheckBox();
        this.nameUnderlineCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false")));
        this.nameFullCheck              =   new JCheckBox("COMPLETO");
        this.nameFullCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_NOMBRE_COMPLETO", "false")));
        
        this.lineBoldCheck              =   CheckBoxFactory.createBoldCheckBox();
        this.lineBoldCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_LINEA_NEGRITA", "false")));
        this.lineUnderlineCheck         =   CheckBoxFactory.createUnderlineCheckBox();
        this.lineUnderlineCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_LINEA_SUBRAYADO", "false")));
        this.lineFullCheck              =   new JCheckBox("COMPLETO");
        this.lineFullCheck.setSelected(Boolean.parseBoolean(this.settings.getProperty("DETALLE_LINEA_COMPLETO", "false")));

        this.copiesSpinner  =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("COPIAS", "1")), 1, 10, 1);
        // Unlike the other spinners, the QR margin falls back to 0 when QR_MARGEN does not parse
        // as an integer.
        try {
            this.qrMarginSpinner   =   new IntegerSpinner(Integer.parseInt(this.settings.getProperty("QR_MARGEN", "0")), -80, 80, 1);
        } catch(Exception qrMarginParseEx) {
            this.qrMarginSpinner   =   new IntegerSpinner(0, -80, 80, 1);
        }
        this.qrMarginSpinner.setToolTipText("Desplazamiento horizontal del QR en píxeles (positivo = derecha, negativo = izquierda)");

        // Default captions for the customer, total, received, change and pending labels. The
        // preview itself uses only the customer and total captions, and falls back to these same
        // words when a field is left blank.
        this.clientLabelField   =   new RestrictedTextField(this.settings.getProperty("ETIQUETA_CLIENTE", "CLIENTE"), 10, 20, 20);
        this.totalLabelField    =   new RestrictedTextField(this.settings.getProperty("ETIQUETA_TOTAL", "TOTAL"), 10, 20, 20);
        this.receivedLabelField =   new RestrictedTextField(this.settings.getProperty("ETIQUETA_RECIBIDO", "RECIBIDO"), 10, 20, 20);
        this.changeLabelField   =   new RestrictedTextField(this.settings.getProperty("ETIQUETA_CAMBIO", "CAMBIO"), 10, 20, 20);
        this.pendingLabelField  =   new RestrictedTextField(this.settings.getProperty("ETIQUETA_PENDIENTE", "PENDIENTE"), 10, 20, 20);

        // One line border is shared by all text fields and the word area, so they share the same
        // look.
        Border defaultBorder    =   BorderFactory.createLineBorder(Color.LIGHT_GRAY);

        for(JTextField field : new JTextField[] {
            this.titleField,
            this.subtitleField,
            this.addressField,
            this.phoneField,
            this.rfcField,
            this.footer1Field,
            this.footer2Field,
            this.footer3Field,
            this.qrUrlField,
            this.clientLabelField,
            this.totalLabelField,
            this.receivedLabelField,
            this.changeLabelField,
            this.pendingLabelField
        }) {
            // Null checks let an entry be dropped from the field list without breaking the loop.
            if(field != null)
                field.setBorder(defaultBorder);
        }

        if(this.omitWordsArea != null)
            this.omitWordsArea.setBorder(defaultBorder);

        // The two action buttons get an opaque face, no focus ring and a coloured line border
        // padded 8 by 14 pixels.
        this.printButton.setFocusPainted(false);
        this.printButton.setOpaque(true);

        this.printButton.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(COLOR_BLUE.darker()),
            BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        this.saveButton.setFocusPainted(false);
        this.saveButton.setOpaque(true);
        this.saveButton.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(COLOR_GRAY.darker()),
            BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        Font cbFont     =   new Font("SansSerif", Font.PLAIN, 14);

        // Option checkboxes get a 14-point font and a fixed height. The preferred width is kept,
        // so longer captions are not cut off.
        for(JCheckBox box : new JCheckBox[] {
            this.printTicketCheck,
            this.doublePrintCheck,
            this.printQrCheck,
            this.doubleSeparatorCheck,
            this.nameBoldCheck,
            this.nameUnderlineCheck,
            this.lineBoldCheck,
            this.lineUnderlineCheck,
            this.nameFullCheck,
            this.lineFullCheck
        }) {
            if(box != null) {
                box.setFont(cbFont);
                box.setMinimumSize(CHECKBOX_SIZE);
                box.setPreferredSize(new Dimension(box.getPreferredSize().width, CHECKBOX_SIZE.height));
            }
        }

        // The per-row VER, bold and size boxes only get the font and minimum size; their preferred
        // size is left to Swing.
        Font tableCbFont  =   new Font("SansSerif", Font.PLAIN, 14);

        for(JCheckBox box : this.shownBoxes != null ? this.shownBoxes : new JCheckBox[0]) {
            if(box != null) {
                box.setFont(tableCbFont);
                box.setMinimumSize(CHECKBOX_SIZE);
            }
        }

        for(JCheckBox box : this.boldBoxes != null ? this.boldBoxes : new JCheckBox[0]) {
            if(box != null) {
                box.setFont(tableCbFont);
                box.setMinimumSize(CHECKBOX_SIZE);
            }
        }

        for(JCheckBox box : this.sizeBoxes != null ? this.sizeBoxes : new JCheckBox[0]) {
            if(box != null) {
                box.setFont(tableCbFont);
                box.setMinimumSize(CHECKBOX_SIZE);
            }
        }

        // The printer row goes into the centre of the header panel and the control row under it.
        // Both stay outside the scrolling content.
        JPanel printerRow   =   new JPanel(new FlowLayout());
        printerRow.add(this.printerLabel);
        printerRow.add(this.printerChooser);
        this.headerPanel.add(printerRow);

        JPanel controlRow   =   new JPanel(new FlowLayout());
        controlRow.add(this.toggleButton);
        controlRow.add(this.printTicketCheck);
        controlRow.add(this.doublePrintCheck);
        controlRow.add(this.syncButton);
        this.headerPanel.add(controlRow, BorderLayout.SOUTH);

        JPanel logoSection      =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));

        logoSection.add(new IconLabel("MARGEN : ", 14));
        logoSection.add(this.logoMarginSpinner);
        logoSection.add(new IconLabel("TAMANO : ", 14));
        logoSection.add(this.logoSizeSpinner);
        logoSection.add(this.pickImageButton);
        // Visibility box 0 sits with the logo controls, which is why the text rows start at index
        // 1.
        logoSection.add(this.shownBoxes[0]);

        JPanel appearanceSection    =   new JPanel();
        appearanceSection.setLayout(new BoxLayout(appearanceSection, BoxLayout.Y_AXIS));

        JPanel appearanceRow1       =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        appearanceRow1.add(new IconLabel("MARGEN : ", 14));
        appearanceRow1.add(this.marginSpinner);
        appearanceRow1.add(new IconLabel("TIPO DE LETRA : ", 14));
        appearanceRow1.add(this.fontCombo);
        appearanceRow1.add(new IconLabel("TAMANO : ", 14));
        appearanceRow1.add(this.fontSizeSpinner);

        JPanel appearanceRow2       =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        appearanceRow2.add(new IconLabel("SEPARADOR : ", 14));
        appearanceRow2.add(this.separatorCombo);
        appearanceRow2.add(this.doubleSeparatorCheck);

        appearanceSection.add(appearanceRow1);
        appearanceSection.add(appearanceRow2);

        // Two-column grid: captions in column 0 aligned right, controls in column 1 aligned left.
        // Only the omitted-words area stretches (weightx 1.0, fill BOTH).
        JPanel detailSection        =   new JPanel(new GridBagLayout());

        detailSection.add(
            new IconLabel("FORMATO DETALLE : ", 14),
            gridConstraints(0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        JPanel detailFormatRow      =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        detailFormatRow.add(this.detailFormatCombo);

        detailSection.add(
            detailFormatRow,
            gridConstraints(1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        detailSection.add(
            new IconLabel("OMITIR (SEPARADO POR COMAS) : ", 14),
            gridConstraints(0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        detailSection.add(
            this.omitWordsScroll,
            gridConstraints(1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, 1.0, MARGIN_INSETS));

        detailSection.add(
            new IconLabel("NOMBRE DEL PRODUCTO : ", 14),
            gridConstraints(0, 2,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        JPanel nameStylePanel       =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        nameStylePanel.add(this.nameBoldCheck);
        nameStylePanel.add(this.nameUnderlineCheck);
        nameStylePanel.add(this.nameFullCheck);

        detailSection.add(
            nameStylePanel,
            gridConstraints(1, 2,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        detailSection.add(
            new IconLabel("CANT.+UNIDAD+PRECIO+IMPORTE : ", 14),
            gridConstraints(0, 3,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        JPanel lineStylePanel       =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        lineStylePanel.add(this.lineBoldCheck);
        lineStylePanel.add(this.lineUnderlineCheck);
        lineStylePanel.add(this.lineFullCheck);

        detailSection.add(
            lineStylePanel,
            gridConstraints(1, 3,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        // Each header row passes its visibility index 1 to 5. addFormRow maps that index to
        // visibility box index and to bold and size box index minus one.
        JPanel headerFieldsSection  =   new JPanel(new GridBagLayout());
        addFormRow(headerFieldsSection, 0, this.titleLabel,     this.titleField,     1);
        addFormRow(headerFieldsSection, 1, this.subtitleLabel,  this.subtitleField,  2);
        addFormRow(headerFieldsSection, 2, this.addressLabel,   this.addressField,   3);
        addFormRow(headerFieldsSection, 3, this.phoneLabel,     this.phoneField,     4);
        addFormRow(headerFieldsSection, 4, this.rfcLabel,       this.rfcField,       5);

        JPanel footerSection        =   new JPanel(new GridBagLayout());
        // Footers continue the numbering with indexes 6 to 8, matching the rows that
        // rebuildTicketPreview draws after the sample detail.
        addFormRow(footerSection, 0, this.footer1Label, this.footer1Field, 6);
        addFormRow(footerSection, 1, this.footer2Label, this.footer2Field, 7);
        addFormRow(footerSection, 2, this.footer3Label, this.footer3Field, 8);

        JPanel qrSection            =   new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        qrSection.add(new IconLabel("MARGEN : ", 14));
        qrSection.add(this.qrMarginSpinner);
        qrSection.add(this.printQrCheck);
        qrSection.add(this.qrUrlField);

        JPanel optionsSection       =   new JPanel(new GridBagLayout());
        optionsSection.add(
            new IconLabel("COPIAS AL IMPRIMIR : ", 14),
            gridConstraints(0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 0, MARGIN_INSETS));
        optionsSection.add(
            this.copiesSpinner,
            gridConstraints(1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 0, MARGIN_INSETS));

        // Sections are stacked vertically in ticket order, with small vertical gaps between them.
        this.contentPanel.add(SectionFactory.createSection("Logotipo", logoSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Apariencia", appearanceSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Encabezado", headerFieldsSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Detalle de venta", detailSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Pie de pagina", footerSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Codigo QR", qrSection));
        this.contentPanel.add(Box.createVerticalStrut(6));
        this.contentPanel.add(SectionFactory.createSection("Opciones", optionsSection));
        this.contentPanel.add(Box.createVerticalStrut(10));

        this.buttonPanel.add(this.saveButton);
        this.buttonPanel.add(this.printButton);
        // The save and print buttons sit at the end of the content panel, so they scroll with the
        // form.
        this.contentPanel.add(this.buttonPanel);

        // Sets printerName and fontSize from settings before the preview printer is created and
        // the first sample rows are sized.
        this.loadSettings(this.settings);

        this.ticketPreview  =   api.printing.ReceiptPrinter2.create(this.settings, this.printerName);

        // Fills the new preview printer with the first sample ticket so it has content when the
        // preview is first shown.
        this.rebuildTicketPreview();

        this.previewPanel           =   new JPanel(new BorderLayout());
        this.previewPanel.setBackground(new Color(208, 200, 198));
        this.previewPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
            BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        // The preview pane starts hidden, matching the unselected toggle; itemStateChanged
        // switches its visibility.
        this.previewScroll   =   new JScrollPane(this.previewPanel);
        this.previewScroll.setBackground(COLOR_BACKGROUND);
        this.previewScroll.setBorder(BorderFactory.createEtchedBorder());
        this.previewScroll.setMinimumSize(new Dimension(260, 420));
        this.previewScroll.getVerticalScrollBar().setUnitIncrement(40);
        this.previewScroll.getViewport().setBackground(COLOR_BACKGROUND);
        this.previewScroll.setVisible(false);

        this.mainScroll     =   new JScrollPane(this.contentPanel);
        this.mainScroll.setBackground(COLOR_BACKGROUND);
        this.mainScroll.getViewport().setBackground(COLOR_BACKGROUND);
        this.mainScroll.getVerticalScrollBar().setUnitIncrement(24);

        // The header goes north. arrangeLayout then receives the remaining panes and the toggle.
        super.add(this.headerPanel, BorderLayout.NORTH);

        SectionFactory.arrangeLayout(
            this,
            this.contentPanel,
            this.buttonPanel,
            this.previewScroll,
            this.mainScroll,
            this.toggleButton);

        // Buttons go to actionPerformed. The toggle goes to itemStateChanged, which reacts only to
        // the toggle.
        this.saveButton.addActionListener(this);
        this.printButton.addActionListener(this);
        this.pickImageButton.addActionListener(this);
        this.syncButton.addActionListener(this);
        this.toggleButton.addItemListener(this);

        // Inside the anonymous DocumentListener, "this" would mean the listener itself, so the
        // panel is captured under another name.
        TicketConfigPanel6 self     =   this;

        DocumentListener docListener    =   new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                self.scheduleRefresh();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                self.scheduleRefresh();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                self.scheduleRefresh();
            }
        };

        // Every text edit (insert, remove or attribute change) restarts the debounce, including in
        // the five caption fields.
        for(JTextField field : new JTextField[] {
            this.titleField,
            this.subtitleField,
            this.addressField,
            this.phoneField,
            this.rfcField,
            this.footer1Field,
            this.footer2Field,
            this.footer3Field,
            this.qrUrlField,
            this.clientLabelField,
            this.totalLabelField,
            this.receivedLabelField,
            this.changeLabelField,
            this.pendingLabelField
        }) {
            if(field != null)
                field.getDocument().addDocumentListener(docListener);
        }

        if(this.omitWordsArea != null)
            this.omitWordsArea.getDocument().addDocumentListener(docListener);

        // The lambdas below run in the panel's context, so "this" here refers to the panel.
        this.printTicketCheck.addItemListener(e -> this.scheduleRefresh());
        this.doublePrintCheck.addItemListener(e -> this.scheduleRefresh());
        this.printQrCheck.addItemListener(e -> this.scheduleRefresh());
        this.doubleSeparatorCheck.addItemListener(e -> this.scheduleRefresh());

        // Every row box, including the extra visibility boxes from a long stored mask, triggers a
        // refresh.
        for(JCheckBox box : this.shownBoxes)
            box.addItemListener(e -> this.scheduleRefresh());

        for(JCheckBox box : this.boldBoxes)
            box.addItemListener(e -> this.scheduleRefresh());

        for(JCheckBox box : this.sizeBoxes)
            box.addItemListener(e -> this.scheduleRefresh());

        this.detailFormatCombo.addItemListener(e -> this.scheduleRefresh());
        this.fontCombo.addItemListener(e -> this.scheduleRefresh());
        this.separatorCombo.addItemListener(e -> this.scheduleRefresh());
        this.nameBoldCheck.addItemListener(e -> this.scheduleRefresh());
        this.nameUnderlineCheck.addItemListener(e -> this.scheduleRefresh());
        this.lineBoldCheck.addItemListener(e -> this.scheduleRefresh());
        this.lineUnderlineCheck.addItemListener(e -> this.scheduleRefresh());
        this.nameFullCheck.addItemListener(e -> this.scheduleRefresh());
        this.lineFullCheck.addItemListener(e -> this.scheduleRefresh());

        // One listener is shared by all spinners; they all simply restart the debounce.
        ChangeListener spinnerListener  =   e -> this.scheduleRefresh();

        this.logoMarginSpinner.addChangeListener(spinnerListener);
        this.logoSizeSpinner.addChangeListener(spinnerListener);
        this.marginSpinner.addChangeListener(spinnerListener);
        this.fontSizeSpinner.addChangeListener(spinnerListener);

        if(this.copiesSpinner != null)
            this.copiesSpinner.addChangeListener(spinnerListener);

        if(this.qrMarginSpinner != null)
            this.qrMarginSpinner.addChangeListener(spinnerListener);

        // Choosing another printer also rebuilds the preview, because applySettings passes the
        // selected printer name to setup.
        this.printerChooser.addPrinterListener(e -> this.scheduleRefresh());

        // single-shot timer so bursts of edits trigger one preview rebuild
        this.refreshTimer   =   new Timer(350, e -> this.applySettings());
        // javax.swing.Timer runs its action on the event dispatch thread. With repeats off,
        // applySettings fires once, 350 ms after the last start.
        this.refreshTimer.setRepeats(false);

        // The toggle is still unselected here, so this returns at once; the image is first drawn
        // when the user shows the preview.
        this.refreshPreviewImage();
    }

    /**
     * Builds constraints for one grid cell in the given column and row. Null insets become zero
     * insets. gridwidth, gridheight and weighty keep their GridBagConstraints defaults.
     */
    private static GridBagConstraints gridConstraints(int col, int row, int anchor, int fill, double weightX, Insets insets)
    {
        GridBagConstraints c            =   new GridBagConstraints();
        c.gridx                         =   col;
        c.gridy                         =   row;
        c.anchor                        =   anchor;
        c.fill                          =   fill;
        c.weightx                       =   weightX;
        c.insets                        =   insets != null ? insets : new Insets(0, 0, 0, 0);
        return c;
    }

    // shownBoxes[0] belongs to the logo, so text rows use shownBoxes[index] but bold/size boxes at index - 1
    private void addFormRow(JPanel parent, int row, JComponent label, JComponent field, int index)
    {
        // Places a caption, a stretching field, then the bold, visibility and size boxes in
        // columns 0 to 4. Example: the title uses index 1, which gives shownBoxes[1], boldBoxes[0]
        // and sizeBoxes[0]; the third footer uses index 8, which gives shownBoxes[8], boldBoxes[7]
        // and sizeBoxes[7].
        parent.add(label, gridConstraints(0, row, GridBagConstraints.EAST,
            GridBagConstraints.NONE, 0, MARGIN_INSETS));
        parent.add(field, gridConstraints(1, row, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, 1.0, MARGIN_INSETS));
        parent.add(this.boldBoxes[index - 1], gridConstraints(2, row, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, 0, MARGIN_INSETS));
        parent.add(this.shownBoxes[index], gridConstraints(3, row, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, 0, MARGIN_INSETS));
        parent.add(this.sizeBoxes[index - 1], gridConstraints(4, row, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, 0, MARGIN_INSETS));
    }

    /**
     * One character per visibility box, '1' when checked. Example: with only the logo and title
     * checked among nine boxes, the result is "110000000". The length follows shownBoxes, so it
     * can be longer than 9.
     */
    private String buildVisibleMask()
    {
        StringBuilder builder   =   new StringBuilder();

        for(JCheckBox box : this.shownBoxes)
            builder.append(box.isSelected() ? "1" : "0");

        return builder.toString();
    }

    /**
     * Same encoding over the nine bold boxes, so box i becomes character i and styles text row i +
     * 1.
     */
    private String buildBoldMask()
    {
        StringBuilder builder   =   new StringBuilder();

        for(JCheckBox box : this.boldBoxes)
            builder.append(box.isSelected() ? "1" : "0");

        return builder.toString();
    }

    /**
     * Same encoding over the nine size boxes; a '1' makes addPreviewLine draw that row two points
     * larger.
     */
    private String buildSizeMask()
    {
        StringBuilder builder   =   new StringBuilder();

        for(JCheckBox box : this.sizeBoxes)
            builder.append(box.isSelected() ? "1" : "0");

        return builder.toString();
    }

    /**
     * Handles only the preview toggle; other item sources are ignored here because they have their
     * own lambdas. Selecting it shows the preview and the "show" icon; deselecting hides it.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        if(e.getSource() == this.toggleButton)
        {
            if(this.toggleButton.isSelected())
            {
                this.toggleButton.setIcon(AppUtils.loadIcon("show_25x25.png"));
                this.toggleButton.setText("");
                this.previewScroll.setVisible(true);
            }
            else
            {
                this.toggleButton.setText("");
                this.toggleButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                this.previewScroll.setVisible(false);
            }

            // Runs after the visibility change, because refreshPreviewImage redraws only while the
            // toggle is selected. Turning the preview on therefore draws it fresh, even when edits
            // happened while it was hidden.
            this.refreshPreviewImage();
            this.revalidate();
            this.repaint();
        }
    }

    /**
     * Refreshes only the three working values the preview needs: visibility mask, font size and
     * printer name.
     */
    private void loadSettings(Properties properties)
    {
        this.visibleMask    =   properties.getProperty("MOSTRAR", "111100100");
        // No fallback here: FONT_SIZE must parse as an integer, whereas applySettings keeps the
        // previous size when parsing fails.
        this.fontSize       =   Integer.parseInt(properties.getProperty("FONT_SIZE", "9"));
        this.printerName    =   properties.getProperty("PRINTER_NAME", "");
    }

    /**
     * Each branch checks its own source; a single event matches at most one button.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == this.printButton)
        {
            // The debounce may not have fired yet, so the current controls are applied first and
            // the printout matches what is on screen.
            this.applySettings();

            if(this.ticketPreview != null)
                this.ticketPreview.print();
        }

        if(e.getSource() == this.pickImageButton)
        {
            // An empty path means no image was chosen, and nothing happens.
            String logoPath =   AppUtils.chooseImage(this);

            if(!logoPath.isEmpty())
            {
                // When the logo is stored, every control is saved and the preview rebuilt through
                // saveSettings; otherwise an error message is shown for 3 time units as passed to
                // showError.
                if(AppUtils.storeLogo(logoPath))
                    this.saveSettings();
                else
                    AppUtils.showError("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
            }
        }

        // Reloads the settings and refills only the five business fields. Each setText fires the
        // document listener, so the preview follows. The other controls and the working settings
        // keep their current values until the next applySettings.
        if(e.getSource().equals(this.syncButton))
        {
            this.settings       =   AppUtils.readSettings();
            this.titleField.setText(this.settings.getProperty("TITULO", ""));
            this.subtitleField.setText(this.settings.getProperty("SUBTITULO", ""));
            this.addressField.setText(this.settings.getProperty("DIRECCION", ""));
            this.phoneField.setText(this.settings.getProperty("TELEFONO", ""));
            this.rfcField.setText(this.settings.getProperty("RFC", ""));
        }

        // Persists every control, then confirms with a message.
        if(e.getSource() == this.saveButton)
        {
            this.saveSettings();
            AppUtils.showMessage(
                AppStrings.UPDATE_NOUN_LABEL,
                "DATOS ACTUALIZADOS CORRECTAMENTE",
                5);
        }
    }

    /**
     * Writes every control through AppUtils.setTicket2Field, key by key. Then it reads the
     * settings back and rebuilds the preview from what was read, so the preview shows the stored
     * state.
     */
    private void saveSettings()
    {
        AppUtils.setTicket2Field("TITULO", this.titleField.getText());
        AppUtils.setTicket2Field("SUBTITULO", this.subtitleField.getText());
        AppUtils.setTicket2Field("DIRECCION", this.addressField.getText());
        AppUtils.setTicket2Field("TELEFONO", this.phoneField.getText());
        AppUtils.setTicket2Field("RFC", this.rfcField.getText());
        AppUtils.setTicket2Field("PIE_PAGINA_1", this.footer1Field.getText());
        AppUtils.setTicket2Field("PIE_PAGINA_2", this.footer2Field.getText());
        AppUtils.setTicket2Field("PIE_PAGINA_3", this.footer3Field.getText());
        // The printer, font, margin and size values are stored as the control text, e.g. spinner
        // value 9 is stored as "9".
        AppUtils.setTicket2Field("PRINTER_NAME", this.printerChooser.getSelectedPrinter());
        AppUtils.setTicket2Field("IMPRIMIR_PROCESAR_VENTA", String.valueOf(this.printTicketCheck.isSelected()));
        AppUtils.setTicket2Field("DOBLE_IMPRESION_CREDITO", String.valueOf(this.doublePrintCheck.isSelected()));
        AppUtils.setTicket2Field("FONT_NAME", this.fontCombo.getSelectedItem().toString());
        AppUtils.setTicket2Field("X_POSITION", this.marginSpinner.getValue().toString());
        AppUtils.setTicket2Field("FONT_SIZE", this.fontSizeSpinner.getValue().toString());
        AppUtils.setTicket2Field("MOSTRAR", this.buildVisibleMask());
        AppUtils.setTicket2Field("LINE_CHARACTER", this.separatorCombo.getSelectedItem().toString());
        AppUtils.setTicket2Field("DETAIL_FORMAT", this.detailFormatCombo.getSelectedItem().toString());
        AppUtils.setTicket2Field("LOGO_MARGEN", this.logoMarginSpinner.getValue().toString());
        AppUtils.setTicket2Field("LOGO_SIZE", this.logoSizeSpinner.getValue().toString());
        AppUtils.setTicket2Field("NEGRITA", this.buildBoldMask());
        // ALINEACION is always written as nine zeros; no control in this panel edits alignment.
        AppUtils.setTicket2Field("ALINEACION", "000000000");
        AppUtils.setTicket2Field("TAMANO", this.buildSizeMask());
        AppUtils.setTicket2Field("PALABRAS_OMITIR", this.omitWordsArea.getText().trim());
        AppUtils.setTicket2Field("QR_MOSTRAR", String.valueOf(this.printQrCheck.isSelected()));
        AppUtils.setTicket2Field("QR_URL", this.qrUrlField.getText().trim());
        AppUtils.setTicket2Field("QR_MARGEN", String.valueOf(this.qrMarginSpinner.getValue()));
        AppUtils.setTicket2Field("SEPARADOR_DOBLE", String.valueOf(this.doubleSeparatorCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_NOMBRE_NEGRITA", String.valueOf(this.nameBoldCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(this.nameUnderlineCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_LINEA_NEGRITA", String.valueOf(this.lineBoldCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_LINEA_SUBRAYADO", String.valueOf(this.lineUnderlineCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_NOMBRE_COMPLETO", String.valueOf(this.nameFullCheck.isSelected()));
        AppUtils.setTicket2Field("DETALLE_LINEA_COMPLETO", String.valueOf(this.lineFullCheck.isSelected()));
        AppUtils.setTicket2Field("COPIAS", this.copiesSpinner.getValue().toString());
        AppUtils.setTicket2Field("ETIQUETA_CLIENTE", this.clientLabelField.getText().trim());
        AppUtils.setTicket2Field("ETIQUETA_TOTAL", this.totalLabelField.getText().trim());
        AppUtils.setTicket2Field("ETIQUETA_RECIBIDO", this.receivedLabelField.getText().trim());
        AppUtils.setTicket2Field("ETIQUETA_CAMBIO", this.changeLabelField.getText().trim());
        AppUtils.setTicket2Field("ETIQUETA_PENDIENTE", this.pendingLabelField.getText().trim());

        // Clears the old lines before setup and rebuild, so the preview does not show two tickets.
        this.ticketPreview.clearItems();

        // Reloading replaces the settings object with the stored state. loadSettings then updates
        // visibleMask, fontSize and printerName before setup uses printerName.
        this.settings   =   AppUtils.readSettings();
        this.loadSettings(this.settings);
        this.ticketPreview.setup(this.settings, this.printerName);

        this.rebuildTicketPreview();
        this.ticketPreview.refresh();

        this.refreshPreviewImage();
        super.revalidate();
        super.repaint();
    }

    /**
     * Draws the preview into the preview panel, but only while the toggle is selected and the
     * preview pane and printer exist; otherwise it returns and does nothing.
     */
    private void refreshPreviewImage()
    {
        if(this.toggleButton == null || !this.toggleButton.isSelected() ||
           this.previewScroll == null || this.ticketPreview == null)
            return;

        // The preview component is fetched and refreshed before its buffer is copied, so the copy
        // reflects the latest lines.
        this.previewResult      =   this.ticketPreview.getPreview();
        this.ticketPreview.refresh();

        BufferedImage image     =   this.previewResult.copyBuffer();

        // Removes the previous image, so the panel always holds a single child.
        this.previewPanel.removeAll();

        // Prefers a static image of the ticket. When copyBuffer returns null, the preview
        // component itself is placed in the panel instead.
        if(image != null)
            this.previewPanel.add(new JLabel(new ImageIcon(image)));
        else
            this.previewPanel.add(this.previewResult);

        this.previewPanel.revalidate();
        this.previewPanel.repaint();
        this.previewScroll.getVerticalScrollBar().setUnitIncrement(40);
    }
    
    /**
     * Copies every control into the settings object, using the same keys and the same trimming as
     * saveSettings, but without calling AppUtils.setTicket2Field. Used by applySettings to feed
     * the preview between saves.
     */
    private void storeSettings()
    {
        this.settings.setProperty("TITULO", this.titleField.getText());
        this.settings.setProperty("SUBTITULO", this.subtitleField.getText());
        this.settings.setProperty("DIRECCION", this.addressField.getText());
        this.settings.setProperty("TELEFONO", this.phoneField.getText());
        this.settings.setProperty("RFC", this.rfcField.getText());
        this.settings.setProperty("PIE_PAGINA_1", this.footer1Field.getText());
        this.settings.setProperty("PIE_PAGINA_2", this.footer2Field.getText());
        this.settings.setProperty("PIE_PAGINA_3", this.footer3Field.getText());
        // The masks are rebuilt from the boxes here, so the visibility that rebuildTicketPreview
        // reads back from settings matches the checkboxes.
        this.settings.setProperty("MOSTRAR", this.buildVisibleMask());
        this.settings.setProperty("NEGRITA", this.buildBoldMask());
        this.settings.setProperty("ALINEACION", "000000000");
        this.settings.setProperty("TAMANO", this.buildSizeMask());
        this.settings.setProperty("PALABRAS_OMITIR", this.omitWordsArea.getText().trim());
        this.settings.setProperty("QR_MOSTRAR", String.valueOf(this.printQrCheck.isSelected()));
        this.settings.setProperty("QR_URL", this.qrUrlField.getText().trim());
        this.settings.setProperty("QR_MARGEN", String.valueOf(this.qrMarginSpinner.getValue()));
        this.settings.setProperty("SEPARADOR_DOBLE", String.valueOf(this.doubleSeparatorCheck.isSelected()));
        this.settings.setProperty("DETALLE_NOMBRE_NEGRITA", String.valueOf(this.nameBoldCheck.isSelected()));
        this.settings.setProperty("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(this.nameUnderlineCheck.isSelected()));
        this.settings.setProperty("DETALLE_LINEA_NEGRITA", String.valueOf(this.lineBoldCheck.isSelected()));
        this.settings.setProperty("DETALLE_LINEA_SUBRAYADO", String.valueOf(this.lineUnderlineCheck.isSelected()));
        this.settings.setProperty("DETALLE_NOMBRE_COMPLETO", String.valueOf(this.nameFullCheck.isSelected()));
        this.settings.setProperty("DETALLE_LINEA_COMPLETO", String.valueOf(this.lineFullCheck.isSelected()));
        this.settings.setProperty("ETIQUETA_CLIENTE", this.clientLabelField.getText().trim());
        this.settings.setProperty("ETIQUETA_TOTAL", this.totalLabelField.getText().trim());
        this.settings.setProperty("ETIQUETA_RECIBIDO", this.receivedLabelField.getText().trim());
        this.settings.setProperty("ETIQUETA_CAMBIO", this.changeLabelField.getText().trim());
        this.settings.setProperty("ETIQUETA_PENDIENTE", this.pendingLabelField.getText().trim());
        this.settings.setProperty("FONT_NAME", this.fontCombo.getSelectedItem().toString());
        this.settings.setProperty("X_POSITION", this.marginSpinner.getValue().toString());
        this.settings.setProperty("FONT_SIZE", this.fontSizeSpinner.getValue().toString());
        this.settings.setProperty("LINE_CHARACTER", this.separatorCombo.getSelectedItem().toString());
        this.settings.setProperty("DETAIL_FORMAT", this.detailFormatCombo.getSelectedItem().toString());
        this.settings.setProperty("LOGO_MARGEN", this.logoMarginSpinner.getValue().toString());
        this.settings.setProperty("LOGO_SIZE", this.logoSizeSpinner.getValue().toString());
        this.settings.setProperty("COPIAS", this.copiesSpinner.getValue().toString());
        this.settings.setProperty("PRINTER_NAME", this.printerChooser.getSelectedPrinter());
        this.settings.setProperty("IMPRIMIR_PROCESAR_VENTA", String.valueOf(this.printTicketCheck.isSelected()));
        this.settings.setProperty("DOBLE_IMPRESION_CREDITO", String.valueOf(this.doublePrintCheck.isSelected()));
    }
    
    /**
     * Timer and print path: clear the old lines, copy the controls into settings, refresh
     * printerName and fontSize, reconfigure the printer, rebuild the sample lines, then redraw the
     * preview if it is visible. Returns early while no preview printer exists.
     */
    private void applySettings()
    {
        if(this.ticketPreview == null)
            return;

        // Must run before rebuildTicketPreview, which only appends lines.
        this.ticketPreview.clearItems();
        this.storeSettings();

        // Falls back to the current printerName if the key is missing, although storeSettings has
        // just written it.
        this.printerName    =   this.settings.getProperty("PRINTER_NAME", this.printerName);

        try {
            // A FONT_SIZE that does not parse keeps the old value, so enlarged rows still get a
            // valid fontSize + 2.
            this.fontSize   =   Integer.parseInt(this.settings.getProperty("FONT_SIZE", String.valueOf(this.fontSize)));
        } catch(NumberFormatException ex) {
            // keep the previous font size
        }

        // setup receives the updated settings before any lines are added, so fonts, margins and
        // separators apply to the new lines.
        this.ticketPreview.setup(this.settings, this.printerName);

        this.rebuildTicketPreview();
        this.ticketPreview.refresh();
        this.refreshPreviewImage();
    }
    
    /**
     * Stop then start restarts the 350 ms countdown. Five edits 100 ms apart therefore lead to one
     * applySettings call, 350 ms after the last edit. Calls made before the timer exists are
     * ignored.
     */
    private void scheduleRefresh()
    {
        if(this.refreshTimer != null)
        {
            this.refreshTimer.stop();
            this.refreshTimer.start();
        }
    }

    /**
     * Appends a fixed sample ticket in print order: header rows 1 to 5, order data, the detail
     * with one sample item, totals, delivery data, then footer rows 6 to 8, with a separator
     * between each block. The caller is expected to have cleared and set up the printer first.
     */
    private void rebuildTicketPreview()
    {
        // Visibility is taken from settings, not from the boxes; applySettings and saveSettings
        // update MOSTRAR before calling here.
        this.visibleMask            =   this.settings.getProperty("MOSTRAR", "111100100");

        // A mask shorter than nine characters is replaced entirely. For example "1111" becomes
        // "111100100", the default, rather than being padded.
        if(this.visibleMask.length() < 9)
            this.visibleMask        =   "111100100";

        String clientLabel          =   this.clientLabelField.getText().trim();

        // A blank caption falls back to the default word, so the preview never shows an empty
        // caption before the colon.
        if(clientLabel.isEmpty())
            clientLabel             =   "CLIENTE";
        
        String totalLabel           =   this.totalLabelField.getText().trim();
        
        if(totalLabel.isEmpty())
            totalLabel              =   "TOTAL";
        
        // Read once, so all five separators in this ticket use the same style.
        boolean doubleSeparator     =   this.doubleSeparatorCheck.isSelected();

        // Each header row is drawn only when its mask character is '1'; addPreviewLine applies
        // bold and size from the boxes at row - 1.
        this.addPreviewLine(1, this.titleField.getText());
        this.addPreviewLine(2, this.subtitleField.getText());
        this.addPreviewLine(3, this.addressField.getText());
        this.addPreviewLine(4, this.phoneField.getText());
        this.addPreviewLine(5, this.rfcField.getText());

        if(doubleSeparator)
            this.ticketPreview.addDoubleSeparator();
        else
            this.ticketPreview.addSeparator();

        // Fixed sample order data. The date is the current time at rebuild, formatted by
        // AppUtils.formatDate.
        this.ticketPreview.addRawText("TICKET : #12345");
        this.ticketPreview.addRawText("LE ATENDIO: EMPLEADO 1");
        this.ticketPreview.addText(AppUtils.formatDate(new Date()));
        this.ticketPreview.addText(clientLabel+" : 1 PUBLICO GENERAL");
        this.ticketPreview.addText("FORMA DE PAGO : CONTRA REEMBOLSO");

        if(doubleSeparator)
            this.ticketPreview.addDoubleSeparator();
        else
            this.ticketPreview.addSeparator();

        // Bold is passed to the printer as 1 or 0, while underline stays a boolean.
        int nameBold                =   this.nameBoldCheck.isSelected() ? 1 : 0;
        boolean nameUnderline       =   this.nameUnderlineCheck.isSelected();
        boolean nameFull            =   this.nameFullCheck.isSelected();
        int lineBold                =   this.lineBoldCheck.isSelected() ? 1 : 0;
        boolean lineUnderline       =   this.lineUnderlineCheck.isSelected();
        boolean lineFull            =   this.lineFullCheck.isSelected();
        String format1Item          =   "   1 PIEZA   $10.00   $10.00";
        String format2Item          =   "   1 PIEZA      $10.00      $10.00";

        this.ticketPreview.addText("DESCRIPCION");
        this.ticketPreview.addText("   CANT.   UNIDAD   PRECIO IMPORTE");

        // The COMPLETO option decides which printer call is used for the product name:
        // addRawFormattedText when checked, addFormattedText otherwise. Bold and underline come
        // from the name checkboxes either way.
        if(nameFull)
            this.ticketPreview.addRawFormattedText("PRODUCTO DE EJEMPLO", nameBold, nameUnderline, false);
        else
            this.ticketPreview.addFormattedText("PRODUCTO DE EJEMPLO", nameBold, nameUnderline, true);

        // Index 1 is "FORMATO 2", which uses the wider spaced sample line. Any other index uses
        // the narrower first format.
        String itemText             =   this.detailFormatCombo.getSelectedIndex() == 1 ? format2Item : format1Item;
        
        // For the quantity and price line, the underline flag is passed twice in both branches.
        // COMPLETO chooses addRawFormattedText over addFlaggedText.
        if(lineFull)
            this.ticketPreview.addRawFormattedText(itemText, lineBold, lineUnderline, lineUnderline);
        else
            this.ticketPreview.addFlaggedText(itemText, lineBold, lineUnderline, false, lineUnderline);

        if(doubleSeparator)
            this.ticketPreview.addDoubleSeparator();
        else
            this.ticketPreview.addSeparator();

        // The sample amounts add up: the $10.00 item plus $10.00 shipping gives the $20.00 total,
        // which is drawn indented with the total caption.
        this.ticketPreview.addText("ENVIO : $10.00");
        this.ticketPreview.addIndentedText(totalLabel+" : $20.00", 1);

        if(doubleSeparator)
            this.ticketPreview.addDoubleSeparator();
        else
            this.ticketPreview.addSeparator();

        this.ticketPreview.addText("RECIBE : JUANITO PEREZ");
        this.ticketPreview.addText("DIRECCION : POR LA PRIMARIA");
        this.ticketPreview.addRawText("COMENTARIO : ");

        if(doubleSeparator)
            this.ticketPreview.addDoubleSeparator();
        else
            this.ticketPreview.addSeparator();

        // Footers use rows 6 to 8, so their visibility comes from mask characters 6 to 8 and their
        // style from bold and size boxes 5 to 7.
        this.addPreviewLine(6, this.footer1Field.getText());
        this.addPreviewLine(7, this.footer2Field.getText());
        this.addPreviewLine(8, this.footer3Field.getText());
    }

    /**
     * Adds one header or footer row if visible. Rows are 1-based positions in the visibility mask
     * (0 is the logo), and the row's bold and size boxes sit at row - 1.
     */
    private void addPreviewLine(int row, String text)
    {
        // Skips null text and rows beyond the mask, and draws only on '1'. Example with
        // "111100100": row 3 (address) is drawn, row 4 (phone) is skipped and row 6 (first footer)
        // is drawn.
        if(text == null || this.visibleMask.length() <= row || this.visibleMask.charAt(row) != '1')
            return;

        int rowIndex    =   row - 1;
        int bold        =   rowIndex < this.boldBoxes.length && this.boldBoxes[rowIndex].isSelected() ? 1 : 0;
        // A checked size box asks for fontSize + 2 points, e.g. 11 when fontSize is 9; unchecked
        // passes null instead. The bounds checks keep the index inside the nine-box arrays.
        Integer size    =   rowIndex < this.sizeBoxes.length && this.sizeBoxes[rowIndex].isSelected() ? Integer.valueOf(this.fontSize + 2) : null;

        this.ticketPreview.addStyledText(text, bold, 0, size);
    }

    /**
     * Called by the observed business settings, and refills the five header fields from them. The
     * argument must be a BusinessSettingsPanel; the cast throws ClassCastException for anything
     * else.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        BusinessSettingsPanel info  =   (BusinessSettingsPanel) arg;
        this.titleField.setText(info.getNombre());
        this.subtitleField.setText(info.getGiro());
        this.addressField.setText(info.getDireccion());
        this.rfcField.setText(info.getRfc());
        this.phoneField.setText(info.getTelefono());
        // Restarts the debounce after the bulk update, so the preview is rebuilt once from the new
        // business data.
        this.scheduleRefresh();
    }
}
