/*
 * Builds the receipt settings screen: stored sale properties are loaded into text fields,
 * spinners, combos and per-line checkboxes, and a ReceiptPrinter2 is kept filled with a fixed
 * sample ticket that follows the current inputs. Every input change restarts a 350 ms one-shot
 * Swing timer. When it fires, rebuildTicket copies the UI into the in-memory Properties, resets
 * the builder and redraws the sample, and the preview is repainted only while the toggle button
 * shows it. Save writes each value through AppUtils.setPrinterField and rebuilds from a fresh
 * read; Print rebuilds at once and prints. Show flags form a string of '0'/'1' where position 0 is
 * the logo, 1–5 the header lines and 6–8 the footers.
 */
package vista.mi_negocio.ticket;

import api.AppStrings;
import api.AppUtils;

import telrotia.PrinterPanel;
import telrotia.IntegerSpinner;
import telrotia.RestrictedTextField;
import telrotia.CheckBoxFactory;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.SectionFactory;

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

import api.printing.ReceiptPanel;
import api.printing.ReceiptPrinter2;
import modelo.cliente.Employee;
import vista.mi_negocio.configuracion.BusinessSettingsPanel;

/**
 * Button clicks arrive through actionPerformed and the preview toggle through itemStateChanged.
 * Business data pushed by an Observable arrives through update. Every other input uses a lambda
 * listener that only schedules a refresh.
 */
public final class TicketConfigPanel extends JPanel implements ActionListener, ItemListener, Observer {

    // ---------- Constants ----------
    private static final Color BACKGROUND_COLOR = new Color(240, 240, 240);
    /**
     * Only its darker shade is used, as the outline of the print button.
     */
    private static final Color ACCENT_COLOR = new Color(70, 130, 180);
    /**
     * Only its darker shade is used, as the outline of the save button.
     */
    private static final Color BUTTON_COLOR = new Color(100, 100, 100);
    /**
     * Shared padding for every GridBag cell in the header, footer and copies rows.
     */
    private static final Insets CELL_INSETS = new Insets(3, 6, 3, 6);
    /**
     * Minimum size for all checkboxes. The three option checkboxes also take its 26 px height as
     * their preferred height while keeping their natural width.
     */
    private static final Dimension CHECKBOX_SIZE = new Dimension(42, 26);

    /**
     * Employee named as the attendant on the sample ticket; when null the sample prints "USUARIO"
     * instead.
     */
    private final Employee session;
    /**
     * Coalesces a burst of changes into a single rebuildTicket call. It is created last in the
     * constructor, so scheduleRefresh ignores events fired before it exists.
     */
    private Timer refreshTimer;

    // ---------- State ----------
    private Properties settings;

    // ---------- Base panels ----------
    private JPanel topPanel, contentPanel, buttonPanel;
    /**
     * Holds the preview; hidden until the toggle is selected.
     */
    private JScrollPane previewScroll;
    private JScrollPane settingsScroll;
    /**
     * Emptied and refilled on each preview refresh with either an image snapshot or the live
     * receipt component.
     */
    private JPanel previewPanel;

    // ---------- Buttons ----------
    private IconButton saveButton, syncButton, printButton, chooseImageButton;
    /**
     * Selected means the preview is visible, and refreshPreview does nothing while it is
     * unselected.
     */
    private JToggleButton togglePreviewButton;

    // ---------- Labels ----------
    private IconLabel printerLabel,
            titleLabel, subtitleLabel, addressLabel, rfcLabel, phoneLabel, footer1Label, footer2Label, footer3Label;

    // ---------- Inputs ----------
    private RestrictedTextField titleField, subtitleField, addressField,
            phoneField, rfcField, footer1Field,
            footer2Field, footer3Field;

    /**
     * Stored as IMPRIMIR_PROCESAR_COMPRA.
     */
    private JCheckBox printByDefaultCheck;
    private PrinterPanel printerSelector;
    private JComboBox fontCombo, separatorCombo;
    /**
     * Ranges: X position and logo margin 0–50, font size 5–18, logo size 20–250, copies 1–10, QR
     * margin −80 to 80.
     */
    private IntegerSpinner fontSizeSpinner, logoSizeSpinner, xPositionSpinner, logoMarginSpinner, copiesSpinner, qrMarginSpinner;
    // Flags
    private JCheckBox[] showFlags, boldFlags, sizeFlags;
    /**
     * Cached MOSTRAR string read by drawField. It is reloaded from settings at the start of every
     * sample render, so checkbox changes reach it only after copySettingsToProperties.
     */
    private String showMask, boldMask, sizeMask;
    // QR y separador doble
    private JCheckBox qrCheck;
    /**
     * Its text is trimmed before it is copied or saved.
     */
    private RestrictedTextField qrUrlField;
    /**
     * Chooses double or single separators between the three sample sections.
     */
    private JCheckBox doubleSeparatorCheck;
    
    // ---------- Printing & preview (delegados a api.printing) ----------
    private ReceiptPrinter2 ticketBuilder;
    /**
     * Preview component taken from the builder on each refresh.
     */
    private ReceiptPanel ticketImage;

    /**
     * Printer passed to the builder on create and on every setup; comes from PRINTER_NAME.
     */
    private String printerName;
    /**
     * Base font size; a line whose size flag is set is drawn at this plus 2.
     */
    private int fontSize;

    /**
     * Order matters: controls are built from settings, then laid out, then loadSettings runs and
     * the builder is created, then listeners are attached, and the timer comes last.
     */
    public TicketConfigPanel(Employee session) {
        super(new BorderLayout());
        this.session = session;
      
        // Working copy of the settings. UI values are copied into it before each rebuild, and it
        // is replaced by a fresh read after save or sync.
        settings = AppUtils.getSaleProperties();

        togglePreviewButton = new JToggleButton("");
        togglePreviewButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));

        // Fuentes
        fontCombo = new JComboBox();
        fontCombo.addItem("TimesRoman");
        fontCombo.addItem("Monospaced");
        fontCombo.addItem("Serif");
        fontCombo.addItem(AppStrings.FONT_FAMILY);

        String current = settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);

        for (int i = 0; i < fontCombo.getItemCount(); i++) {
            // If the stored font is not one of the four items, no index is set and the combo keeps
            // its first item (TimesRoman), which is then what gets saved.
            if (fontCombo.getItemAt(i).equals(current)) {
                fontCombo.setSelectedIndex(i);
            }
        }

        // Separador
        separatorCombo = new JComboBox();
        separatorCombo.addItem("     "); // Espacio en blanco
        separatorCombo.addItem("-----"); // guiones
        separatorCombo.addItem("_____");
        separatorCombo.addItem("=====");
        separatorCombo.addItem("*****");
        separatorCombo.addItem(".....");
        
        // The printer only uses the first character of the stored value (the default is "_"), so
        // the item starting with that character is selected. The full five-character string is
        // what gets saved.
        String sel = settings.getProperty("LINE_CHARACTER", "_");

        for (int i = 0; i < separatorCombo.getItemCount(); i++) {
            // The isEmpty guard keeps charAt(0) from throwing on an empty stored value. With no
            // match, the first (blank) item stays selected. For example, a stored "=====" matches
            // the fourth item by its '='.
            if (!sel.isEmpty() && separatorCombo.getItemAt(i).toString().charAt(0) == sel.charAt(0)) {
                separatorCombo.setSelectedIndex(i);
            }
        }

        // Each spinner starts from its stored value; Integer.parseInt needs that value to be
        // numeric.
        xPositionSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("X_POSITION", "6")), 0, 50, 1);
        logoMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_MARGEN", "0")), 0, 50, 1);
        fontSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("FONT_SIZE", "10")), 5, 18, 1);
        logoSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_SIZE", "188")), 20, 250, 1);

        topPanel = new JPanel(new BorderLayout());

        // Paneles de contenido
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

        // Labels
        printerLabel = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
        // ---- Printer Panel 
        printerSelector = new PrinterPanel("", false, true);
        // An empty stored name is the default when no printer was saved.
        printerSelector.selectPrinter(settings.getProperty("PRINTER_NAME", ""));
        // Checkbox para imprimir por defecto
        printByDefaultCheck = new JCheckBox("Habilitar \"Imprimir ticket\" por defecto");
        // parseBoolean gives true only for "true", ignoring case; anything else, including a
        // missing key, gives false.
        printByDefaultCheck.setSelected(Boolean.parseBoolean(settings.getProperty("IMPRIMIR_PROCESAR_COMPRA", "false")));
        
        titleLabel = new IconLabel("TITULO : ", 14);
        subtitleLabel = new IconLabel("SUBTITULO : ", 14);
        addressLabel = new IconLabel("DIRECCIÓN : ", 14);
        rfcLabel = new IconLabel("RFC : ", 14);
        phoneLabel = new IconLabel("TELÉFONO : ", 14);

        footer1Label = new IconLabel("PIE DE PÁGINA 1 : ", 14);
        footer2Label = new IconLabel("PIE DE PÁGINA 2 : ", 14);
        footer3Label = new IconLabel("PIE DE PÁGINA 3 : ", 14);

        // Text fields
        titleField = new RestrictedTextField(settings.getProperty("TITULO", ""), 25, 50, 14);
        subtitleField = new RestrictedTextField(settings.getProperty("SUBTITULO", ""), 25, 50, 14);
        addressField = new RestrictedTextField(settings.getProperty("DIRECCION", ""), 25, 50, 14);
        rfcField = new RestrictedTextField(settings.getProperty("RFC", ""), 25, 50, 14);
        phoneField = new RestrictedTextField(settings.getProperty("TELEFONO", ""), 25, 50, 14);
        footer1Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_1", ""), 25, 50, 14);
        footer2Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_2", ""), 25, 50, 14);
        footer3Field = new RestrictedTextField(settings.getProperty("PIE_PAGINA_3", ""), 25, 50, 14);

        // Buttons
        syncButton = new IconButton("", "/i/sync_20x20.png");
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png");
        printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
        chooseImageButton = new IconButton("Elegir imagen","/i/add_img2_25x36.png", "");

        // Flags (VER / negrita / +)
        showMask = settings.getProperty("MOSTRAR", "100100100");
        boldMask = settings.getProperty("NEGRITA", "000000000");
        sizeMask = settings.getProperty("TAMANO", "000000000");
        // There are at least nine show checkboxes, so every mask position 0–8 exists. A longer
        // stored mask gets extra checkboxes that are never placed on screen, but their bits are
        // kept when the mask is written back.
        int showCount  = Math.max(9, showMask.length());
        showFlags  = new JCheckBox[showCount];
        for (int i = 0; i < showCount; i++) {
            showFlags[i] = new JCheckBox("VER");
                  // Positions past the end of a short mask start unchecked.
                  showFlags[i].setSelected(i < showMask.length() && showMask.charAt(i) == '1');
        }
        // Bold and size have eight entries, one per text line. Entry i belongs to mask line i+1
        // because the logo has no bold or size option, and only the first eight characters of
        // NEGRITA and TAMANO are read.
        boldFlags = new JCheckBox[8];
        sizeFlags = new JCheckBox[8];
        for (int i = 0; i < 8; i++) {
            boldFlags[i]  = CheckBoxFactory.create();
         boldFlags[i].setSelected(i < boldMask.length() && boldMask.charAt(i) == '1');
            sizeFlags[i]  = new JCheckBox("+");
            sizeFlags[i].setSelected(i < sizeMask.length() && sizeMask.charAt(i) == '1');
        }

        // === QR, separador doble, número de copias y margen del QR ===
        qrCheck = new JCheckBox("IMPRIMIR QR");
        qrCheck.setSelected(Boolean.parseBoolean(settings.getProperty("QR_MOSTRAR", "false")));
        qrUrlField = new RestrictedTextField(settings.getProperty("QR_URL", ""), 30, 120,20);
        qrUrlField.setToolTipText("URL para el código QR");
        doubleSeparatorCheck = new JCheckBox("SEPARADOR DOBLE");
        doubleSeparatorCheck.setSelected(Boolean.parseBoolean(settings.getProperty("SEPARADOR_DOBLE", "false")));
        copiesSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("COPIAS", "1")), 1, 10, 1);
        try {
            // Any parse failure falls back to a margin of 0.
            qrMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("QR_MARGEN", "0")), -80, 80, 1);
        } catch (Exception ignore) {
            qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
        }

        // Borders para los text fields
        Border border = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        
        // The same nine fields later get the document listener that triggers refreshes.
        for (JTextField f : new JTextField[]{titleField, subtitleField, addressField, phoneField, rfcField,
                footer1Field, footer2Field, footer3Field, qrUrlField}) {
            if (f != null) {
                f.setBorder(border);
            }
        }

        // Bordes de los botones
        printButton.setFocusPainted(false);
        printButton.setOpaque(true);
        printButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACCENT_COLOR.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        saveButton.setFocusPainted(false);
        saveButton.setOpaque(true);
        saveButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BUTTON_COLOR.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        // Fuente para checkbox
        Font checkFont = new Font("SansSerif", Font.PLAIN, 14);
        for (JCheckBox cb : new JCheckBox[]{printByDefaultCheck, qrCheck, doubleSeparatorCheck}) {
            if (cb != null) {
                cb.setFont(checkFont);
                cb.setMinimumSize(CHECKBOX_SIZE);
                // Keeps the natural width and forces the 26 px height.
                cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, CHECKBOX_SIZE.height));
            }
        }
        for (int i = 0; i < showFlags.length; i++) {
            showFlags[i].setFont(checkFont);
            showFlags[i].setMinimumSize(CHECKBOX_SIZE);
        }
        for (int i = 0; i < boldFlags.length; i++) {
            boldFlags[i].setFont(checkFont);
            boldFlags[i].setMinimumSize(CHECKBOX_SIZE);
        }
        for (int i = 0; i < sizeFlags.length; i++) {
            sizeFlags[i].setFont(checkFont);
            sizeFlags[i].setMinimumSize(CHECKBOX_SIZE);
        }

        // The top area holds the printer row, with the toggle, print-by-default and sync row
        // placed south of it.
        JPanel printerWrapper = new JPanel(new FlowLayout());
        printerWrapper.add(printerLabel);
        printerWrapper.add(printerSelector);
        topPanel.add(printerWrapper);
        //  Ver , Imprimir ticket por defecto , Sincronizar
        JPanel togglePanel = new JPanel(new FlowLayout());
        togglePanel.add(togglePreviewButton);
        togglePanel.add(printByDefaultCheck);
        togglePanel.add(syncButton);
        topPanel.add(togglePanel, BorderLayout.SOUTH);
       //MARGEN , TAMAÑO , Elegir imagen , VER
  
         // ----- logotipo -----
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));
        logoPanel.add(new IconLabel("MARGEN : ", 14));
        logoPanel.add(logoMarginSpinner);
        logoPanel.add(new IconLabel("TAMAÑO : ", 14));
        logoPanel.add(logoSizeSpinner);
        logoPanel.add(chooseImageButton);
        // showFlags[0] is the logo's visibility bit.
        logoPanel.add(showFlags[0]); // VER logotipo

         JPanel appearancePanel = new JPanel();
       appearancePanel.setLayout(new BoxLayout(appearancePanel, BoxLayout.Y_AXIS));
    // ---- Apariencia ----
        JPanel marginPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));
        marginPanel.add(new IconLabel("MARGEN : ", 14));
        marginPanel.add(xPositionSpinner);
        marginPanel.add(new IconLabel("TIPO DE LETRA : ", 14));
        marginPanel.add(fontCombo);
        marginPanel.add(new IconLabel("TAMAÑO : ", 14));
        marginPanel.add(fontSizeSpinner);

        JPanel separatorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));
        separatorPanel.add(new IconLabel("SEPARADOR : ", 14));
        separatorPanel.add(separatorCombo);
        separatorPanel.add(doubleSeparatorCheck);
        
       appearancePanel.add(marginPanel);
       appearancePanel.add(separatorPanel);

        // ----- encabezado -----
        JPanel headerPanel = new JPanel(new GridBagLayout());
        // The last argument is the line's show-mask position, 1–5 for header rows. For example,
        // subtitle uses showFlags[2], boldFlags[1] and sizeFlags[1].
        addRow(headerPanel, 0, titleLabel, titleField, 1);
        addRow(headerPanel, 1, subtitleLabel, subtitleField, 2);
        addRow(headerPanel, 2, addressLabel, addressField, 3);
        addRow(headerPanel, 3, phoneLabel, phoneField, 4);
        addRow(headerPanel, 4, rfcLabel, rfcField, 5);

        // ----- pie de página -----
        JPanel footerPanel = new JPanel(new GridBagLayout());
        // Footers use show-mask positions 6–8.
        addRow(footerPanel, 0, footer1Label, footer1Field, 6);
        addRow(footerPanel, 1, footer2Label, footer2Field, 7);
        addRow(footerPanel, 2, footer3Label, footer3Field, 8);

        // ----- qr -----
        JPanel qrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));
        qrPanel.add(new IconLabel("MARGEN : ", 14));
        qrPanel.add(qrMarginSpinner);
        qrPanel.add(qrCheck);
        qrPanel.add(qrUrlField);

        // ----- copias -----
    JPanel copiesPanel = new JPanel(new GridBagLayout());
    // The label is right-aligned in column 0 and the spinner left-aligned in column 1, neither
    // stretched.
    copiesPanel.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14), createConstraints(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, CELL_INSETS));
    copiesPanel.add(copiesSpinner, createConstraints(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, CELL_INSETS));

        // agregar secciones

          contentPanel.add(SectionFactory.createSection("Logotipo", logoPanel));
    contentPanel.add(Box.createVerticalStrut(6));
    contentPanel.add(SectionFactory.createSection("Apariencia", appearancePanel));
    contentPanel.add(Box.createVerticalStrut(6));
    contentPanel.add(SectionFactory.createSection("Encabezado", headerPanel));
    contentPanel.add(Box.createVerticalStrut(6));
    contentPanel.add(SectionFactory.createSection("Pie de página", footerPanel));
    contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Código QR", qrPanel));
        contentPanel.add(Box.createVerticalStrut(6));
         contentPanel.add(SectionFactory.createSection("Opciones", copiesPanel));
         // espacio antes de los botones
         contentPanel.add(Box.createVerticalStrut(10));
         // buttons
        buttonPanel.add(saveButton);
        buttonPanel.add(printButton);

        contentPanel.add(buttonPanel);

        // ---------- Printing infra ----------
        loadSettings(settings);

        // Created after loadSettings so that printerName is already set, then filled with the
        // sample lines.
        ticketBuilder = ReceiptPrinter2.create(settings, printerName);
        renderTicketSample();

        previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBackground(new Color(208, 200, 198));
        previewPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        previewScroll = new JScrollPane(previewPanel);
        previewScroll.setBackground(BACKGROUND_COLOR);
        previewScroll.setBorder(BorderFactory.createEtchedBorder());
        previewScroll.setMinimumSize(new Dimension(260, 420));
       
        previewScroll.getVerticalScrollBar().setUnitIncrement(40);
        previewScroll.getViewport().setBackground(BACKGROUND_COLOR);
    
       // Starts hidden to match the unselected toggle, so the refreshPreview call at the end of
       // the constructor does nothing.
       previewScroll.setVisible(false);
        
        settingsScroll = new JScrollPane(contentPanel);
        settingsScroll.setBackground(BACKGROUND_COLOR);
        settingsScroll.getViewport().setBackground(BACKGROUND_COLOR);
    
        settingsScroll.getVerticalScrollBar().setUnitIncrement(24);
        super.add(topPanel, BorderLayout.NORTH);
        SectionFactory.layoutPanels(this, contentPanel, buttonPanel, previewScroll, settingsScroll, togglePreviewButton);
        // === Listeners ===
        saveButton.addActionListener(this);
        printButton.addActionListener(this);
        chooseImageButton.addActionListener(this);
        syncButton.addActionListener(this);
        // Only the toggle reports to itemStateChanged; every other checkbox uses a lambda.
        togglePreviewButton.addItemListener(this);

        // Refrescar al escribir
        DocumentListener dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                scheduleRefresh();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                scheduleRefresh();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                scheduleRefresh();
            }
        };
        // Every edit in these fields restarts the timer, so typing a word causes a single rebuild
        // after 350 ms without input.
        for (JTextField f : new JTextField[]{titleField, subtitleField, addressField, phoneField, rfcField,
                footer1Field, footer2Field, footer3Field, qrUrlField}) {
            f.getDocument().addDocumentListener(dl);
        }

        // Refrescar al cambiar flags
        for (int i = 0; i < showFlags.length; i++) {
            showFlags[i].addItemListener(e -> scheduleRefresh());
        }
        for (int i = 0; i < boldFlags.length; i++) {
            boldFlags[i].addItemListener(e -> scheduleRefresh());
        }
        for (int i = 0; i < sizeFlags.length; i++) {
            sizeFlags[i].addItemListener(e -> scheduleRefresh());
        }

        // Refrescar preview al cambiar checkboxes avanzados o configuración visual
        printByDefaultCheck.addItemListener(e -> scheduleRefresh());
        // Also triggers a rebuild, so the preview follows option changes.
        qrCheck.addItemListener(e -> scheduleRefresh());
        doubleSeparatorCheck.addItemListener(e -> scheduleRefresh());
        fontCombo.addItemListener(e -> scheduleRefresh());
        separatorCombo.addItemListener(e -> scheduleRefresh());
        ChangeListener spinnerChange = e -> scheduleRefresh();
        logoMarginSpinner.addChangeListener(spinnerChange);
        logoSizeSpinner.addChangeListener(spinnerChange);
        xPositionSpinner.addChangeListener(spinnerChange);
        fontSizeSpinner.addChangeListener(spinnerChange);
        copiesSpinner.addChangeListener(spinnerChange);
        qrMarginSpinner.addChangeListener(spinnerChange);
        // Choosing another printer rebuilds too, so setup gets the new printer name.
        printerSelector.addPrinterListener(e -> scheduleRefresh());
        // A Swing timer fires on the event thread, so rebuildTicket may touch the components
        // directly.
        refreshTimer = new Timer(350, e -> rebuildTicket());
        // One-shot; without this it would rebuild every 350 ms indefinitely.
        refreshTimer.setRepeats(false);

        // Does nothing here unless the toggle is already selected.
        refreshPreview();
    }

    // GridBag constraints factory
    private static GridBagConstraints createConstraints(int x, int y, int anchor, int fill, double weightX, Insets insets) {
        // A null insets argument becomes zero insets.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;
        gc.anchor = anchor;
        gc.fill = fill;
        gc.weightx = weightX;
        gc.insets = (insets == null) ? new Insets(0, 0, 0, 0) : insets;
        return gc;
    }

    /**
     * Lays one row in five GridBag columns: the right-aligned label, the field (stretched, weightx
     * 1, so it takes spare width), then the bold, show and size checkboxes. idx is the show-mask
     * position (1–8), and the bold and size arrays are indexed at idx−1. For example, footer 3
     * (idx 8) uses showFlags[8] with boldFlags[7] and sizeFlags[7].
     */
    private void addRow(JPanel panel, int row, JComponent label, JComponent field, int idx) {
        int c = 0;
        panel.add(label, createConstraints(c++, row, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, CELL_INSETS));
        panel.add(field, createConstraints(c++, row, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, CELL_INSETS));
        panel.add(boldFlags[idx - 1], createConstraints(c++, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, CELL_INSETS));
        panel.add(showFlags[idx], createConstraints(c++, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, CELL_INSETS));
        panel.add(sizeFlags[idx - 1], createConstraints(c++, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, CELL_INSETS));
    }

    /**
     * Rebuilds MOSTRAR from every show checkbox in order, one '1' or '0' each. Its length equals
     * showFlags.length, which is never below nine.
     */
    private String readShowMask() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : showFlags) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Eight characters, where position i stands for mask line i+1. A nine-character stored default
     * is written back as eight.
     */
    private String readBoldMask() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : boldFlags) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Same layout as the bold mask: eight characters, position i for line i+1.
     */
    private String readSizeMask() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : sizeFlags) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Swaps the icon and shows or hides the preview. refreshPreview then runs, and draws only
        // when the toggle is now selected. Revalidation is needed because changing a component's
        // visibility changes the layout.
        if (e.getSource() == togglePreviewButton) {
            if (togglePreviewButton.isSelected()) {
                  togglePreviewButton.setIcon(AppUtils.loadIcon("show_25x25.png"));
                  togglePreviewButton.setText("");
                previewScroll.setVisible(true);
                                        } else {
                                            togglePreviewButton.setText("");
                      togglePreviewButton.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                previewScroll.setVisible(false);
            }
            refreshPreview();
            revalidate();
            repaint();
        }
    }

    /**
     * Pulls out the three values the panel caches beside the Properties: the show mask, the base
     * font size (parsed, so it must be numeric) and the printer name.
     */
    private void loadSettings(Properties settings) {
        showMask = settings.getProperty("MOSTRAR", "100100100");
        fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", "10"));
        printerName = settings.getProperty("PRINTER_NAME", "");

    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      
      // Rebuilds immediately rather than waiting for the timer, so the printout uses the current
      // inputs even while a refresh is pending.
      if (e.getSource() == printButton) {
         rebuildTicket();
         if (ticketBuilder != null) {
             ticketBuilder.print();
         }
      }
      if (e.getSource() == chooseImageButton) {

          String filePath = AppUtils.chooseFile(this);

          // An empty path is treated as no selection. A chosen image triggers saveSettings, which
          // persists every input and rebuilds; any other file shows an error notice.
          if (!filePath.isEmpty()) {
              if (AppUtils.isImageFile(filePath)) {
                  saveSettings();
              } else {
                  AppUtils.showMessage("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
              }
          }

      }
      // Reloads properties from storage and resets only the five header fields, and their setText
      // calls fire the document listener, so a refresh follows. Other controls keep their
      // on-screen values, and the next rebuild copies those back over the reloaded properties.
      if (e.getSource().equals(syncButton)) {
          
                  // Re-read settings from disk
                  settings = AppUtils.getSaleProperties();
                  // Refresh text fields to reflect changes
                  titleField.setText(settings.getProperty("TITULO", ""));
                  subtitleField.setText(settings.getProperty("SUBTITULO", ""));
                  addressField.setText(settings.getProperty("DIRECCION", ""));
                  phoneField.setText(settings.getProperty("TELEFONO", ""));
                  rfcField.setText(settings.getProperty("RFC", ""));
      }
      // Persists and rebuilds first, and only then shows the success notice.
      if (e.getSource() == saveButton) {
          saveSettings();
          // Notify user of success
          AppUtils.showNotice(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
      }
    }

    /**
     * Persists every input through AppUtils.setPrinterField, then rebuilds from a fresh read of
     * the stored properties rather than the in-memory copy, so the preview shows what was actually
     * stored. Items are cleared before setup so the sample is drawn into an empty ticket.
     */
    private void saveSettings() {
        AppUtils.setPrinterField("TITULO", titleField.getText());
        AppUtils.setPrinterField("SUBTITULO", subtitleField.getText());
        AppUtils.setPrinterField("DIRECCION", addressField.getText());
        AppUtils.setPrinterField("TELEFONO", phoneField.getText());
        AppUtils.setPrinterField("RFC", rfcField.getText());
        AppUtils.setPrinterField("PIE_PAGINA_1", footer1Field.getText());
        AppUtils.setPrinterField("PIE_PAGINA_2", footer2Field.getText());
        AppUtils.setPrinterField("PIE_PAGINA_3", footer3Field.getText());
       AppUtils.setPrinterField("PRINTER_NAME", printerSelector.getSelectedPrinter());
        AppUtils.setPrinterField("IMPRIMIR_PROCESAR_COMPRA", String.valueOf(printByDefaultCheck.isSelected()));
        AppUtils.setPrinterField("FONT_NAME", fontCombo.getSelectedItem().toString());
        AppUtils.setPrinterField("X_POSITION", xPositionSpinner.getValue().toString());
        AppUtils.setPrinterField("FONT_SIZE", fontSizeSpinner.getValue().toString());
        AppUtils.setPrinterField("MOSTRAR", readShowMask());
        AppUtils.setPrinterField("LINE_CHARACTER", separatorCombo.getSelectedItem().toString());
        AppUtils.setPrinterField("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
        AppUtils.setPrinterField("LOGO_SIZE", logoSizeSpinner.getValue().toString());
        AppUtils.setPrinterField("NEGRITA", readBoldMask());
        // Alignment is always stored as nine zeros; no control edits it.
        AppUtils.setPrinterField("ALINEACION", "000000000");
        AppUtils.setPrinterField("TAMANO", readSizeMask());

         AppUtils.setPrinterField("QR_MOSTRAR", String.valueOf(qrCheck.isSelected())); 
         AppUtils.setPrinterField("QR_URL", qrUrlField.getText().trim());
         AppUtils.setPrinterField("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
         AppUtils.setPrinterField("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
         AppUtils.setPrinterField("COPIAS", copiesSpinner.getValue().toString());

        // Refrescar builder p/ nueva preview
        ticketBuilder.clearItems();
        // Replaces the working copy, so loadSettings and setup see the stored values.
        settings = AppUtils.getSaleProperties();
        loadSettings(settings);
        ticketBuilder.setup(settings, printerName);
        renderTicketSample();
        ticketBuilder.refresh();
        refreshPreview();

        super.revalidate();
       super.repaint();

    }


    /**
     * Returns early while hidden, or before the constructor has created the scroll pane and
     * builder. Otherwise it takes the builder's preview component, refreshes the builder and shows
     * a copied BufferedImage in a JLabel. If copyBuffer gives null, the live component is added
     * instead. The panel is emptied first so only one preview appears.
     */
    private void refreshPreview() {
        if (togglePreviewButton == null || !togglePreviewButton.isSelected()) {
            return; // No refrescar si el preview no está visible
        }
        if (previewScroll == null || ticketBuilder == null) {
            return; // Verificar que los componentes estén inicializados
        }
        ticketImage = ticketBuilder.getPreview();
        ticketBuilder.refresh();
        BufferedImage ticketCopy = ticketImage.copyBuffer();
        previewPanel.removeAll();
        if (ticketCopy != null) {
            JLabel img = new JLabel(new ImageIcon(ticketCopy));
            previewPanel.add(img);

        } else {
            previewPanel.add(ticketImage);
        }
        previewPanel.revalidate();
        previewPanel.repaint();
        previewScroll.getVerticalScrollBar().setUnitIncrement(40);
    }

    // ==================== Sincronizar propiedades con UI ====================
    private void copySettingsToProperties() {
        // Writes the current state of every control into the in-memory Properties only. Nothing is
        // persisted here, so unsaved edits are lost once a fresh read replaces settings.
        settings.setProperty("TITULO", titleField.getText());
        settings.setProperty("SUBTITULO", subtitleField.getText());
        settings.setProperty("DIRECCION", addressField.getText());
        settings.setProperty("TELEFONO", phoneField.getText());
        settings.setProperty("RFC", rfcField.getText());
        settings.setProperty("PIE_PAGINA_1", footer1Field.getText());
        settings.setProperty("PIE_PAGINA_2", footer2Field.getText());
        settings.setProperty("PIE_PAGINA_3", footer3Field.getText());
        settings.setProperty("MOSTRAR", readShowMask());
        settings.setProperty("NEGRITA", readBoldMask());
        // Same fixed alignment value that saveSettings stores.
        settings.setProperty("ALINEACION", "000000000");
        settings.setProperty("TAMANO", readSizeMask());
        settings.setProperty("QR_MOSTRAR", String.valueOf(qrCheck.isSelected()));
        settings.setProperty("QR_URL", qrUrlField.getText().trim());
        settings.setProperty("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
      
        settings.setProperty("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorCheck.isSelected()));
        settings.setProperty("FONT_NAME", fontCombo.getSelectedItem().toString());
        settings.setProperty("X_POSITION", xPositionSpinner.getValue().toString());
        settings.setProperty("FONT_SIZE", fontSizeSpinner.getValue().toString());
        settings.setProperty("LINE_CHARACTER", separatorCombo.getSelectedItem().toString());
        settings.setProperty("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
        settings.setProperty("LOGO_SIZE", logoSizeSpinner.getValue().toString());
        settings.setProperty("COPIAS", copiesSpinner.getValue().toString());
         settings.setProperty("PRINTER_NAME", printerSelector.getSelectedPrinter());
         settings.setProperty("IMPRIMIR_PROCESAR_COMPRA", String.valueOf(printByDefaultCheck.isSelected()));
    }

    /**
     * Target of the timer and of Print: it clears the builder, copies the UI into settings,
     * refreshes printerName and fontSize from them, sets the builder up, draws the sample and
     * updates the preview. The copy must come before renderTicketSample, which reads MOSTRAR from
     * settings.
     */
    private void rebuildTicket() {
        // Nothing to rebuild before the constructor has created the builder.
        if (ticketBuilder == null) return;
        ticketBuilder.clearItems();
        copySettingsToProperties();
        // Keeps the current name if the key is absent.
        printerName = settings.getProperty("PRINTER_NAME", printerName);
        try {
            // If parsing fails, the previous size is kept and the rebuild continues.
            fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", String.valueOf(fontSize)));
        } catch (NumberFormatException ignore) {}
        ticketBuilder.setup(settings, printerName);
        renderTicketSample();
        ticketBuilder.refresh();
        refreshPreview();
    }

    // Reinicia el temporizador para agrupar cambios seguidos en un solo refresco
    private void scheduleRefresh() {
        // Listeners can fire before the timer is created at the end of the constructor; such
        // events are dropped.
        if (refreshTimer == null) return;
        // Stop then start restarts the full 350 ms delay, so only the last change of a quick
        // series triggers a rebuild.
        refreshTimer.stop();
        refreshTimer.start();
    }
       
    // ==================== Construcción base del ticket de ejemplo ====================
    private void renderTicketSample() {
       
        // The mask comes from settings, not straight from the checkboxes. The default "100100100"
        // shows positions 0, 3 and 6: logo, address and first footer.
        showMask = settings.getProperty("MOSTRAR", "100100100");

        // A shorter mask would make charAt(4) or charAt(5) throw, so the default replaces it.
        if (showMask.length() < 9) {
            showMask = "100100100";

        }

        // Read live from the checkbox and used for all three separators.
        boolean doubleSep = doubleSeparatorCheck.isSelected();

        // Positions 1–3 go through drawField, which applies the bold and size flags.
        drawField(1, titleField.getText());
        drawField(2, subtitleField.getText());
        drawField(3, addressField.getText());

        //Verificamos el teléfono
        if (showMask.charAt(4) == '1') {
            // Phone (position 4) and RFC (position 5) are checked only against the show mask and
            // written as plain labelled text, so their bold and size checkboxes do not affect this
            // output.
            ticketBuilder.addText("TELEFONO : " + phoneField.getText());
        }
        //Verificamos la sección de RFC
        if (showMask.charAt(5) == '1') {
            ticketBuilder.addText("RFC : " + rfcField.getText());

        }


        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }


        // Fixed sample heading between separators: the receipt label, the ticket type, the current
        // date and the attendant.
        ticketBuilder.addText(AppStrings.RECEIPT_LABEL);
        ticketBuilder.addText("SALDO DE CLIENTE");
        ticketBuilder.addText(AppUtils.formatDate(new Date()));
        // Falls back to "USUARIO" when the panel was built without an employee.
        ticketBuilder.addText("LE ATENDIO : " + (session != null ? session.getNombre() : "USUARIO"));

        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }
        // Fixed sample body; its last line is added through addRawText rather than addText.
        ticketBuilder.addText(AppStrings.CUSTOMER_LABEL +" : 1 PUBLICO EN GENERAL");
        ticketBuilder.addText ("CONCEPTO : SALDO A FAVOR");
        ticketBuilder.addText("CANTIDAD : $25.00");
        ticketBuilder.addText("COMENTARIO :");
        ticketBuilder.addRawText("PRODUCTO APARTADO");
        
        if (doubleSep) {
            ticketBuilder.addDoubleSeparator();
        } else {
            ticketBuilder.addSeparator();
        }

        // Footers at mask positions 6–8, styled like the header lines.
        drawField(6, footer1Field.getText());
        drawField(7, footer2Field.getText());
        drawField(8, footer3Field.getText());
    }

    /**
     * Adds a line only if its show-mask position is '1'. Bold becomes 1 or 0. Size stays null
     * unless the size flag is set, in which case it is fontSize + 2, so a base of 10 gives 12. The
     * third argument is always 0.
     */
    private void drawField(int fieldIndex, String text) {
        // The length check keeps charAt from reading past the end of the mask.
        if (text == null || showMask.length() <= fieldIndex || showMask.charAt(fieldIndex) != '1') return;
        int flagIndex = fieldIndex - 1;
        int bold = flagIndex < boldFlags.length && boldFlags[flagIndex].isSelected() ? 1 : 0;
        Integer size = null;
        if (flagIndex < sizeFlags.length && sizeFlags[flagIndex].isSelected()) {
            size = fontSize + 2;
        }
        ticketBuilder.addStyledText(text, bold, 0, size);
    }

    @Override
    public final void update(Observable o, Object arg) {
        // The notification argument must be a BusinessSettingsPanel; anything else throws
        // ClassCastException, and null fails on the first getter.
        BusinessSettingsPanel business = (BusinessSettingsPanel) arg;

        // Overwrites the five header fields with the business data, but not the footers.
        titleField.setText(business.getNombre());
        subtitleField.setText(business.getGiro());
        addressField.setText(business.getDireccion());
        rfcField.setText(business.getRfc());
        phoneField.setText(business.getTelefono());
        
        // The setText calls already scheduled refreshes through the document listener. This call
        // only restarts the same timer, so a single rebuild still follows.
        scheduleRefresh();
    }
}
