/*
 * Edits the settings of the cash-cut ticket, shows a live preview of a sample ticket, and saves or
 * prints it. The constructor fills every control from the Properties that
 * AppUtils.cashCutSettings() returns and wires all of them to scheduleRefresh. That method
 * restarts a 350 ms one-shot timer, and when it fires, applyChanges copies the controls into the
 * shared settings, reconfigures the ReceiptPrinter2 and rebuilds the sample through
 * printSampleTicket. Saving through persist writes each value to local storage and then reloads
 * it, so the preview shows what was stored. The settings, showMask, fontSize and printerName
 * fields are shared by these paths.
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

import modelo.cliente.Employee;
import vista.mi_negocio.configuracion.BusinessSettingsPanel;

/**
 * Receives button clicks, the preview toggle and Observer updates that carry business data, which
 * fill the header fields.
 */
public final class TicketConfigPanel3 extends JPanel implements ActionListener, ItemListener, Observer {

   /**
    * Background of both scroll panes and their viewports.
    */
   private static final Color backgroundColor = new Color(240, 240, 240);
   /**
    * Its darker shade borders the print button.
    */
   private static final Color accentColor = new Color(70, 130, 180);
   /**
    * Its darker shade borders the save button.
    */
   private static final Color grayColor = new Color(100, 100, 100);
   /**
    * One Insets instance passed to every grid cell that gridConstraints builds.
    */
   private static final Insets margins = new Insets(3, 6, 3, 6);

   // Fixed size for small checkboxes (heights are enforced)
   private static final Dimension buttonSize = new Dimension(42, 26);

   /**
    * Only its name is used, on the sample ticket's user line; a null employee prints the
    * placeholder "USUARIO".
    */
   private final Employee employee;
   /**
    * One-shot debounce timer; it is created after all listeners are attached, so scheduleRefresh
    * ignores events until then.
    */
   private Timer refreshTimer;
   /**
    * In-memory settings that applyChanges edits and the printer reads; sync and persist replace
    * the whole object with a fresh load.
    */
   private Properties settings;

   // Panels
   private JPanel topPanel;
   private JPanel sectionsPanel;
   private JPanel buttonPanel;

   // Buttons
   private IconButton saveButton;
   private IconButton syncButton;
   private IconButton printButton;
   private IconButton pickImageButton;

   // Labels
   private IconLabel printerLabel;
   private IconLabel titleLabel;
   private IconLabel subtitleLabel;
   private IconLabel addressLabel;
   private IconLabel rfcLabel;
   private IconLabel phoneLabel;
   private IconLabel footer1Label;
   private IconLabel footer2Label;
   private IconLabel footer3Label;

   // Text fields
   private RestrictedTextField titleField;
   private RestrictedTextField subtitleField;
   private RestrictedTextField addressField;
   private RestrictedTextField phoneField;
   private RestrictedTextField rfcField;
   private RestrictedTextField footer1Field;
   private RestrictedTextField footer2Field;
   private RestrictedTextField footer3Field;

   private JCheckBox printOnSaleBox;
   private PrinterPanel printerSelector;
   private JComboBox fontCombo;
   private JComboBox separatorCombo;

   private IntegerSpinner fontSizeSpinner;
   private IntegerSpinner logoSizeSpinner;
   private IntegerSpinner leftMarginSpinner;
   private IntegerSpinner logoMarginSpinner;
   private IntegerSpinner copiesSpinner;
   private IntegerSpinner qrMarginSpinner;

   /**
    * One "VER" box per character of the MOSTRAR mask, at least nine. Index 0 is the logo, 1 to 5
    * are the header rows and 6 to 8 are the footer rows.
    */
   private JCheckBox[] showColumnBoxes;
   /**
    * Eight boxes, one per text row; row k of the show mask uses index k - 1 here.
    */
   private JCheckBox[] boldColumnBoxes;
   /**
    * Same indexing as boldColumnBoxes. A checked box makes that row print two points above
    * fontSize.
    */
   private JCheckBox[] sizeColumnBoxes;

   /**
    * Overwritten from settings by loadSettings and printSampleTicket, so the live boxes, not this
    * string, are the source when saving.
    */
   private String showMask;
   private String boldMask;
   private String sizeMask;

   private JCheckBox qrCheckBox;
   private RestrictedTextField qrUrlField;
   private JCheckBox doubleSeparatorBox;

   /**
    * Holds the sample ticket's items. Every rebuild calls clearItems first, or the lines would
    * pile up.
    */
   private ReceiptPrinter2 ticketPrinter;
   private ReceiptPanel ticketImage;

   private JToggleButton previewToggle;
   private JScrollPane previewScroll;
   private JScrollPane settingsScroll;
   private JPanel previewPanel;

   /**
    * Passed to ticketPrinter.setup. It is refreshed by loadSettings and applyChanges.
    */
   private String printerName;
   /**
    * Base size that printLine adds 2 to for rows whose size box is checked.
    */
   private int fontSize;

   public TicketConfigPanel3(Employee employee) {
      super(new BorderLayout());
      this.employee = employee;
      // Every control below takes its starting value from these properties, with the defaults
      // given at each read.
      this.settings = AppUtils.cashCutSettings();

      previewToggle = new JToggleButton("");
      previewToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));

      // Build font list and select saved font
      fontCombo = new JComboBox();
      fontCombo.addItem("TimesRoman");
      fontCombo.addItem("Monospaced");
      fontCombo.addItem("Serif");
      fontCombo.addItem(AppStrings.FONT_FAMILY);
      // Exact string match. If the saved font is none of the four, the first item added
      // ("TimesRoman") stays selected by the combo's default.
      String savedFont = settings.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);
      for (int i = 0; i < fontCombo.getItemCount(); i++) {
         if (fontCombo.getItemAt(i).equals(savedFont)) {
            fontCombo.setSelectedIndex(i);
         }
      }

      // Build separator list and select saved separator
      separatorCombo = new JComboBox();
      separatorCombo.addItem("     ");
      separatorCombo.addItem("-----");
      separatorCombo.addItem("_____");
      separatorCombo.addItem("=====");
      separatorCombo.addItem("*****");
      separatorCombo.addItem(".....");
      // The printer only uses the first character of the saved value (the default is "_"), so
      // the entry starting with that character is selected.
      String savedSeparator = settings.getProperty("LINE_CHARACTER", "_");
      for (int i = 0; i < separatorCombo.getItemCount(); i++) {
         if (!savedSeparator.isEmpty() && separatorCombo.getItemAt(i).toString().charAt(0) == savedSeparator.charAt(0)) {
            separatorCombo.setSelectedIndex(i);
         }
      }

      // Numeric spinners from saved settings
      leftMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("X_POSITION", "5")), 0, 50, 1);
      logoMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_MARGEN", "40")), 0, 50, 1);
      fontSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("FONT_SIZE", "8")), 5, 18, 1);
      logoSizeSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("LOGO_SIZE", "120")), 20, 250, 1);

      topPanel = new JPanel(new BorderLayout());

      sectionsPanel = new JPanel();
      sectionsPanel.setLayout(new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS));
      sectionsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

      // Top section: printer selection
      printerLabel = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
      printerSelector = new PrinterPanel("", false, true);
      printerSelector.selectPrinter(settings.getProperty("PRINTER_NAME", ""));

      printOnSaleBox = new JCheckBox("Habilitar \"Imprimir ticket\" por defecto");
      printOnSaleBox.setSelected(Boolean.parseBoolean(settings.getProperty("IMPRIMIR_PROCESAR_COMPRA", "false")));

      // Header/footer labels and fields
      titleLabel = new IconLabel("TITULO : ", 14);
      subtitleLabel = new IconLabel("SUBTITULO : ", 14);
      addressLabel = new IconLabel("DIRECCION : ", 14);
      rfcLabel = new IconLabel("RFC : ", 14);
      phoneLabel = new IconLabel("TELEFONO : ", 14);
      footer1Label = new IconLabel("PIE DE PAGINA 1 : ", 14);
      footer2Label = new IconLabel("PIE DE PAGINA 2 : ", 14);
      footer3Label = new IconLabel("PIE DE PAGINA 3 : ", 14);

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

      // Build show/bold/size masks from saved settings
      showMask = settings.getProperty("MOSTRAR", "100111100");
      boldMask = settings.getProperty("NEGRITA", "000000000");
      sizeMask = settings.getProperty("TAMANO", "000000000");
      // Never fewer than nine boxes, because addRow and printSampleTicket reach up to index 8.
      // Boxes past index 8, created from a longer saved mask, go into no panel but keep their
      // state and are written back by getShowMask.
      int columns = Math.max(9, showMask.length());
      showColumnBoxes = new JCheckBox[columns];
      for (int i = 0; i < columns; i++) {
         showColumnBoxes[i] = new JCheckBox("VER");
         showColumnBoxes[i].setSelected(i < showMask.length() && showMask.charAt(i) == '1');
      }

      // Only the first eight characters of NEGRITA and TAMANO are read, so the nine-character
      // defaults are saved back as eight characters.
      boldColumnBoxes = new JCheckBox[8];
      sizeColumnBoxes = new JCheckBox[8];
      for (int i = 0; i < 8; i++) {
         boldColumnBoxes[i] = CheckBoxFactory.createBoldCheckBox();
         boldColumnBoxes[i].setSelected(i < boldMask.length() && boldMask.charAt(i) == '1');

         sizeColumnBoxes[i] = new JCheckBox("+");
         sizeColumnBoxes[i].setSelected(i < sizeMask.length() && sizeMask.charAt(i) == '1');
      }

      // QR code and extra printing options
      qrCheckBox = new JCheckBox("IMPRIMIR QR");
      qrCheckBox.setSelected(Boolean.parseBoolean(settings.getProperty("QR_MOSTRAR", "false")));
      qrUrlField = new RestrictedTextField(settings.getProperty("QR_URL", ""), 30, 120, 20);
      qrUrlField.setToolTipText("URL para el codigo QR");

      doubleSeparatorBox = new JCheckBox("SEPARADOR DOBLE");
      doubleSeparatorBox.setSelected(Boolean.parseBoolean(settings.getProperty("SEPARADOR_DOBLE", "false")));

      copiesSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("COPIAS", "1")), 1, 10, 1);
      // Unlike the spinners above, a bad QR margin value falls back to 0 instead of failing
      // construction.
      try {
         qrMarginSpinner = new IntegerSpinner(Integer.parseInt(settings.getProperty("QR_MARGEN", "0")), -80, 80, 1);
      } catch (Exception e) {
         qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
      }

      // Generic borders for common text fields
      Border border = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
      for (JTextField f : new JTextField[]{titleField, subtitleField, addressField, phoneField, rfcField, footer1Field, footer2Field, footer3Field, qrUrlField}) {
         if (f != null) {
            f.setBorder(border);
         }
      }

      printButton.setFocusPainted(false);
      printButton.setOpaque(true);
      printButton.setBorder(
              BorderFactory.createCompoundBorder(
              BorderFactory.createLineBorder(accentColor.darker()),
              BorderFactory.createEmptyBorder(8, 14, 8, 14)
              )
      );

      saveButton.setFocusPainted(false);
      saveButton.setOpaque(true);
      saveButton.setBorder(
              BorderFactory.createCompoundBorder(
              BorderFactory.createLineBorder(grayColor.darker()),
              BorderFactory.createEmptyBorder(8, 14, 8, 14)
              )
      );

      // Set fixed heights and font for small checkboxes
      Font smallFont = new Font("SansSerif", Font.PLAIN, 14);
      // The preferred width stays as computed and only the height is forced to 26, so long labels
      // are not cut.
      for (JCheckBox cb : new JCheckBox[]{printOnSaleBox, qrCheckBox, doubleSeparatorBox}) {
         if (cb != null) {
            cb.setFont(smallFont);
            cb.setMinimumSize(buttonSize);
            cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, buttonSize.height));
         }
      }
      for (JCheckBox cb : showColumnBoxes) {
         cb.setFont(smallFont);
         cb.setMinimumSize(buttonSize);
      }
      for (JCheckBox cb : boldColumnBoxes) {
         cb.setFont(smallFont);
         cb.setMinimumSize(buttonSize);
      }
      for (JCheckBox cb : sizeColumnBoxes) {
         cb.setFont(smallFont);
         cb.setMinimumSize(buttonSize);
      }

      // Build top panel
      JPanel printerPanel = new JPanel(new FlowLayout());
      printerPanel.add(printerLabel);
      printerPanel.add(printerSelector);
      topPanel.add(printerPanel);

      JPanel topBottomPanel = new JPanel(new FlowLayout());
      topBottomPanel.add(previewToggle);
      topBottomPanel.add(printOnSaleBox);
      topBottomPanel.add(syncButton);
      topPanel.add(topBottomPanel, BorderLayout.SOUTH);

      // Build sections and add to main sectionsPanel
      JPanel logoSection = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
      logoSection.add(new IconLabel("MARGEN : ", 14));
      logoSection.add(logoMarginSpinner);
      logoSection.add(new IconLabel("TAMANO : ", 14));
      logoSection.add(logoSizeSpinner);
      logoSection.add(pickImageButton);
      // Show box 0 controls the logo. printSampleTicket never reads it; it reaches the printer
      // only through the MOSTRAR setting.
      logoSection.add(showColumnBoxes[0]);

      JPanel appearanceSection = new JPanel();
      appearanceSection.setLayout(new BoxLayout(appearanceSection, BoxLayout.Y_AXIS));

      JPanel appearanceRow1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
      appearanceRow1.add(new IconLabel("MARGEN : ", 14));
      appearanceRow1.add(leftMarginSpinner);
      appearanceRow1.add(new IconLabel("TIPO DE LETRA : ", 14));
      appearanceRow1.add(fontCombo);
      appearanceRow1.add(new IconLabel("TAMANO : ", 14));
      appearanceRow1.add(fontSizeSpinner);

      JPanel appearanceRow2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
      appearanceRow2.add(new IconLabel("SEPARADOR : ", 14));
      appearanceRow2.add(separatorCombo);
      appearanceRow2.add(doubleSeparatorBox);

      appearanceSection.add(appearanceRow1);
      appearanceSection.add(appearanceRow2);

      JPanel headerSection = new JPanel(new GridBagLayout());
      // The last argument is the show-mask index. Title at 1 uses show box 1 with bold and size
      // boxes 0, and so on up to RFC at 5.
      addRow(headerSection, 0, titleLabel, titleField, 1);
      addRow(headerSection, 1, subtitleLabel, subtitleField, 2);
      addRow(headerSection, 2, addressLabel, addressField, 3);
      addRow(headerSection, 3, phoneLabel, phoneField, 4);
      addRow(headerSection, 4, rfcLabel, rfcField, 5);

      JPanel footerSection = new JPanel(new GridBagLayout());
      // The footers continue the same numbering at 6 to 8, so show boxes 1 to 8 each appear in
      // exactly one row.
      addRow(footerSection, 0, footer1Label, footer1Field, 6);
      addRow(footerSection, 1, footer2Label, footer2Field, 7);
      addRow(footerSection, 2, footer3Label, footer3Field, 8);

      JPanel qrSection = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
      qrSection.add(new IconLabel("MARGEN : ", 14));
      qrSection.add(qrMarginSpinner);
      qrSection.add(qrCheckBox);
      qrSection.add(qrUrlField);

      JPanel optionsSection = new JPanel(new GridBagLayout());
      optionsSection.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14), gridConstraints(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, margins));
      optionsSection.add(copiesSpinner, gridConstraints(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, margins));

      sectionsPanel.add(SectionFactory.createSection("Logotipo", logoSection));
      sectionsPanel.add(Box.createVerticalStrut(6));
      sectionsPanel.add(SectionFactory.createSection("Apariencia", appearanceSection));
      sectionsPanel.add(Box.createVerticalStrut(6));
      sectionsPanel.add(SectionFactory.createSection("Encabezado", headerSection));
      sectionsPanel.add(Box.createVerticalStrut(6));
      sectionsPanel.add(SectionFactory.createSection("Pie de pagina", footerSection));
      sectionsPanel.add(Box.createVerticalStrut(6));
      sectionsPanel.add(SectionFactory.createSection("Codigo QR", qrSection));
      sectionsPanel.add(Box.createVerticalStrut(6));
      sectionsPanel.add(SectionFactory.createSection("Opciones", optionsSection));
      sectionsPanel.add(Box.createVerticalStrut(10));

      buttonPanel.add(saveButton);
      buttonPanel.add(printButton);
      sectionsPanel.add(buttonPanel);

      // Load settings and build the preview ticket
      loadSettings(settings);

      ticketPrinter = ReceiptPrinter2.create(settings, printerName);
      // Fills the printer with the sample lines once, before any preview can be shown.
      printSampleTicket();

      // Preview area
      previewPanel = new JPanel(new BorderLayout());
      previewPanel.setBackground(new Color(208, 200, 198));
      previewPanel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
              BorderFactory.createEmptyBorder(8, 8, 8, 8)
      ));

      previewScroll = new JScrollPane(previewPanel);
      previewScroll.setBackground(backgroundColor);
      previewScroll.setBorder(BorderFactory.createEtchedBorder());
      previewScroll.setMinimumSize(new Dimension(260, 420));
      previewScroll.getVerticalScrollBar().setUnitIncrement(40);
      previewScroll.getViewport().setBackground(backgroundColor);
      // Starts hidden to match the unselected toggle and its "hide" icon.
      previewScroll.setVisible(false);

      // Scrollable settings panel
      settingsScroll = new JScrollPane(sectionsPanel);
      settingsScroll.setBackground(backgroundColor);
      settingsScroll.getViewport().setBackground(backgroundColor);
      settingsScroll.getVerticalScrollBar().setUnitIncrement(24);

      // Main layout
      super.add(topPanel, BorderLayout.NORTH);
      SectionFactory.buildLayout(this, sectionsPanel, buttonPanel, previewScroll, settingsScroll, previewToggle);

      // Wire actions and live-refresh
      saveButton.addActionListener(this);
      printButton.addActionListener(this);
      pickImageButton.addActionListener(this);
      syncButton.addActionListener(this);
      previewToggle.addItemListener(this);

      // Typing in any header, footer or QR field restarts the debounce timer rather than
      // rebuilding on each keystroke.
      DocumentListener liveRefresh = new DocumentListener() {
         public final void insertUpdate(DocumentEvent e) {
            scheduleRefresh();
         }

         public final void removeUpdate(DocumentEvent e) {
            scheduleRefresh();
         }

         public final void changedUpdate(DocumentEvent e) {
            scheduleRefresh();
         }
      };

      for (JTextField f : new JTextField[]{titleField, subtitleField, addressField, phoneField, rfcField, footer1Field, footer2Field, footer3Field, qrUrlField}) {
         f.getDocument().addDocumentListener(liveRefresh);
      }

      for (JCheckBox cb : showColumnBoxes) {
         cb.addItemListener(e -> scheduleRefresh());
      }

      for (JCheckBox cb : boldColumnBoxes) {
         cb.addItemListener(e -> scheduleRefresh());
      }

      for (JCheckBox cb : sizeColumnBoxes) {
         cb.addItemListener(e -> scheduleRefresh());
      }

      printOnSaleBox.addItemListener(e -> scheduleRefresh());
      qrCheckBox.addItemListener(e -> scheduleRefresh());
      doubleSeparatorBox.addItemListener(e -> scheduleRefresh());
      fontCombo.addItemListener(e -> scheduleRefresh());
      separatorCombo.addItemListener(e -> scheduleRefresh());

      ChangeListener spinnerRefresher = e -> scheduleRefresh();
      logoMarginSpinner.addChangeListener(spinnerRefresher);
      logoSizeSpinner.addChangeListener(spinnerRefresher);
      leftMarginSpinner.addChangeListener(spinnerRefresher);
      fontSizeSpinner.addChangeListener(spinnerRefresher);
      copiesSpinner.addChangeListener(spinnerRefresher);
      qrMarginSpinner.addChangeListener(spinnerRefresher);

      // A printer change also goes through the timer, and applyChanges then copies the new
      // selection into settings.
      printerSelector.addPrinterListener(e -> scheduleRefresh());

      // Typing five characters 100 ms apart fires applyChanges once, 350 ms after the last key,
      // because scheduleRefresh restarts the timer each time.
      refreshTimer = new Timer(350, e -> applyChanges());
      refreshTimer.setRepeats(false);

      // The toggle starts unselected, so this returns at once. Nothing is rendered until the user
      // opens the preview.
      refreshPreview();
   }

   /**
    * Builds one cell's constraints; null insets become zero insets.
    */
   private static GridBagConstraints gridConstraints(int gridx, int gridy, int anchor, int fill, double weightx, Insets insets) {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gridx;
      gbc.gridy = gridy;
      gbc.anchor = anchor;
      gbc.fill = fill;
      gbc.weightx = weightx;
      gbc.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
      return gbc;
   }

   /**
    * Places label, field, bold box, show box and size box in columns 0 to 4 of one grid row. Only
    * the field column stretches, through weightx 1 and horizontal fill. Example: showColumnIndex 3
    * uses bold[2], show[3] and size[2].
    */
   private void addRow(JPanel container, int row, JComponent label, JComponent field, int showColumnIndex) {
      int idx = showColumnIndex - 1;
      container.add(label, gridConstraints(0, row, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, margins));
      container.add(field, gridConstraints(1, row, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, margins));
      container.add(boldColumnBoxes[idx], gridConstraints(2, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, margins));
      container.add(showColumnBoxes[showColumnIndex], gridConstraints(3, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, margins));
      container.add(sizeColumnBoxes[idx], gridConstraints(4, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, margins));
   }

   /**
    * One character per box in array order, for example "100111100" when boxes 0, 3, 4, 5 and 6 are
    * checked. The result is as long as showColumnBoxes, never shorter than nine.
    */
   private String getShowMask() {
      StringBuilder s = new StringBuilder();
      for (JCheckBox cb : showColumnBoxes) {
         s.append(cb.isSelected() ? "1" : "0");
      }
      return s.toString();
   }

   /**
    * Always eight characters, matching the eight bold boxes.
    */
   private String getBoldMask() {
      StringBuilder s = new StringBuilder();
      for (JCheckBox cb : boldColumnBoxes) {
         s.append(cb.isSelected() ? "1" : "0");
      }
      return s.toString();
   }

   /**
    * Always eight characters, in the same order as the bold mask.
    */
   private String getSizeMask() {
      StringBuilder s = new StringBuilder();
      for (JCheckBox cb : sizeColumnBoxes) {
         s.append(cb.isSelected() ? "1" : "0");
      }
      return s.toString();
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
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
         // Rebuilds the image on opening, because refreshPreview does nothing while the preview is
         // hidden, so the shown image could be stale.
         refreshPreview();
         revalidate();
         repaint();
      }
   }

   /**
    * Reads only the values cached in fields. An unparsable FONT_SIZE throws here, unlike in
    * applyChanges, which keeps the old value.
    */
   private void loadSettings(Properties s) {
      showMask = s.getProperty("MOSTRAR", "100111100");
      fontSize = Integer.parseInt(s.getProperty("FONT_SIZE", "8"));
      printerName = s.getProperty("PRINTER_NAME", "");
   }

   @Override
   public final void actionPerformed(ActionEvent e) {
      // Applies the current controls at once instead of waiting for the timer, so the printed
      // ticket matches what is on screen even right after typing.
      if (e.getSource() == printButton) {
         applyChanges();
         if (ticketPrinter != null) {
            ticketPrinter.print();
         }
      }

      // An empty path from the chooser skips everything. A stored logo triggers a full persist so
      // the rebuilt preview picks up the new image.
      if (e.getSource() == pickImageButton) {
         String file = AppUtils.chooseImageFile(this);
         if (!file.isEmpty()) {
            if (AppUtils.saveLogo(file)) {
               persist();
            } else {
               AppUtils.showError("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
            }
         }
      }

      // Reloads storage and resets only the five header fields. Their setText calls fire the
      // document listeners, so the timer later copies the controls back over the reloaded
      // settings.
      if (e.getSource().equals(syncButton)) {
         settings = AppUtils.cashCutSettings();
         titleField.setText(settings.getProperty("TITULO", ""));
         subtitleField.setText(settings.getProperty("SUBTITULO", ""));
         addressField.setText(settings.getProperty("DIRECCION", ""));
         phoneField.setText(settings.getProperty("TELEFONO", ""));
         rfcField.setText(settings.getProperty("RFC", ""));
      }

      // Saving is the only path here that also shows a confirmation message.
      if (e.getSource() == saveButton) {
         persist();
         AppUtils.showMessage(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
      }
   }

   /**
    * Writes every control to local storage, then rebuilds the printer from a fresh load rather
    * than from the in-memory settings, so the preview shows what was actually stored.
    */
   private void persist() {
      AppUtils.saveToLocal("TITULO", titleField.getText());
      AppUtils.saveToLocal("SUBTITULO", subtitleField.getText());
      AppUtils.saveToLocal("DIRECCION", addressField.getText());
      AppUtils.saveToLocal("TELEFONO", phoneField.getText());
      AppUtils.saveToLocal("RFC", rfcField.getText());
      AppUtils.saveToLocal("PIE_PAGINA_1", footer1Field.getText());
      AppUtils.saveToLocal("PIE_PAGINA_2", footer2Field.getText());
      AppUtils.saveToLocal("PIE_PAGINA_3", footer3Field.getText());
      AppUtils.saveToLocal("PRINTER_NAME", printerSelector.getSelectedPrinter());
      AppUtils.saveToLocal("IMPRIMIR_PROCESAR_COMPRA", String.valueOf(printOnSaleBox.isSelected()));
      AppUtils.saveToLocal("FONT_NAME", fontCombo.getSelectedItem().toString());
      AppUtils.saveToLocal("X_POSITION", leftMarginSpinner.getValue().toString());
      AppUtils.saveToLocal("FONT_SIZE", fontSizeSpinner.getValue().toString());
      AppUtils.saveToLocal("MOSTRAR", getShowMask());
      AppUtils.saveToLocal("LINE_CHARACTER", separatorCombo.getSelectedItem().toString());
      AppUtils.saveToLocal("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
      AppUtils.saveToLocal("LOGO_SIZE", logoSizeSpinner.getValue().toString());
      AppUtils.saveToLocal("NEGRITA", getBoldMask());
      // No control sets alignment, so all nine positions are always stored as "0".
      AppUtils.saveToLocal("ALINEACION", "000000000");
      AppUtils.saveToLocal("TAMANO", getSizeMask());
      AppUtils.saveToLocal("QR_MOSTRAR", String.valueOf(qrCheckBox.isSelected()));
      AppUtils.saveToLocal("QR_URL", qrUrlField.getText().trim());
      AppUtils.saveToLocal("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
      AppUtils.saveToLocal("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorBox.isSelected()));
      AppUtils.saveToLocal("COPIAS", copiesSpinner.getValue().toString());

      // Items are cleared before setup and printSampleTicket refill them; skipping this would
      // append a second sample below the first.
      ticketPrinter.clearItems();
      settings = AppUtils.cashCutSettings();
      loadSettings(settings);
      ticketPrinter.setup(settings, printerName);
      printSampleTicket();
      ticketPrinter.refresh();

      refreshPreview();
      super.revalidate();
      super.repaint();
   }

   /**
    * Renders only when the preview is visible and the printer and scroll pane exist. The null
    * checks cover calls made while the constructor is still building them.
    */
   private void refreshPreview() {
      if (previewToggle == null || !previewToggle.isSelected()) {
         return;
      }
      if (previewScroll == null || ticketPrinter == null) {
         return;
      }

      // The printer is refreshed after its preview panel is taken, so the buffer copied next
      // reflects the current items.
      ticketImage = ticketPrinter.getPreview();
      ticketPrinter.refresh();

      BufferedImage buf = ticketImage.copyBuffer();

      previewPanel.removeAll();

      // A copied buffer is shown as a static image. Without one, the live preview component is
      // embedded directly.
      if (buf != null) {
         previewPanel.add(new JLabel(new ImageIcon(buf)));
      } else {
         previewPanel.add(ticketImage);
      }

      previewPanel.revalidate();
      previewPanel.repaint();
      previewScroll.getVerticalScrollBar().setUnitIncrement(40);
   }

   /**
    * Mirrors the keys persist writes, but only into the in-memory settings, so live edits reach
    * the printer without touching storage.
    */
   private void fillProperties() {
      settings.setProperty("TITULO", titleField.getText());
      settings.setProperty("SUBTITULO", subtitleField.getText());
      settings.setProperty("DIRECCION", addressField.getText());
      settings.setProperty("TELEFONO", phoneField.getText());
      settings.setProperty("RFC", rfcField.getText());
      settings.setProperty("PIE_PAGINA_1", footer1Field.getText());
      settings.setProperty("PIE_PAGINA_2", footer2Field.getText());
      settings.setProperty("PIE_PAGINA_3", footer3Field.getText());
      settings.setProperty("MOSTRAR", getShowMask());
      settings.setProperty("NEGRITA", getBoldMask());
      settings.setProperty("ALINEACION", "000000000");
      settings.setProperty("TAMANO", getSizeMask());
      settings.setProperty("QR_MOSTRAR", String.valueOf(qrCheckBox.isSelected()));
      settings.setProperty("QR_URL", qrUrlField.getText().trim());
      settings.setProperty("QR_MARGEN", String.valueOf(qrMarginSpinner.getValue()));
      settings.setProperty("SEPARADOR_DOBLE", String.valueOf(doubleSeparatorBox.isSelected()));
      settings.setProperty("FONT_NAME", fontCombo.getSelectedItem().toString());
      settings.setProperty("X_POSITION", leftMarginSpinner.getValue().toString());
      settings.setProperty("FONT_SIZE", fontSizeSpinner.getValue().toString());
      settings.setProperty("LINE_CHARACTER", separatorCombo.getSelectedItem().toString());
      settings.setProperty("LOGO_MARGEN", logoMarginSpinner.getValue().toString());
      settings.setProperty("LOGO_SIZE", logoSizeSpinner.getValue().toString());
      settings.setProperty("COPIAS", copiesSpinner.getValue().toString());
      settings.setProperty("PRINTER_NAME", printerSelector.getSelectedPrinter());
      settings.setProperty("IMPRIMIR_PROCESAR_COMPRA", String.valueOf(printOnSaleBox.isSelected()));
   }

   /**
    * Order matters here: clear the old items, copy the controls into settings, read back
    * printerName and fontSize, then set up and refill. printSampleTicket reads MOSTRAR from
    * settings, so fillProperties has to come first.
    */
   private void applyChanges() {
      if (ticketPrinter == null) {
         return;
      }
      ticketPrinter.clearItems();
      fillProperties();
      // Keeps the previous name if the key is missing.
      printerName = settings.getProperty("PRINTER_NAME", printerName);
      try {
         // An unparsable size leaves the previous fontSize, so the preview keeps rendering with
         // the old base size.
         fontSize = Integer.parseInt(settings.getProperty("FONT_SIZE", String.valueOf(fontSize)));
      } catch (NumberFormatException e) {
      }

      ticketPrinter.setup(settings, printerName);
      printSampleTicket();
      ticketPrinter.refresh();
      refreshPreview();
   }

   /**
    * Restarting instead of starting alone pushes the deadline back 350 ms on every event. Before
    * the timer exists, the call does nothing.
    */
   private void scheduleRefresh() {
      if (refreshTimer != null) {
         refreshTimer.stop();
         refreshTimer.start();
      }
   }

   /**
    * Builds a fixed sample with placeholder amounts of 20.0. The user's fields and the show, bold
    * and size boxes decide which lines appear and how they look.
    */
   private void printSampleTicket() {
      showMask = settings.getProperty("MOSTRAR", "100111100");
      // A mask shorter than nine would make the charAt and printLine lookups below skip rows, so
      // the default mask replaces it. For example, a saved "101" becomes "100111100".
      if (showMask.length() < 9) {
         showMask = "100111100";
      }
      // Read from the checkbox rather than settings, so the preview follows the box immediately.
      // Each of the five separators below uses the same choice.
      boolean useDoubleSeparator = doubleSeparatorBox.isSelected();

      ticketPrinter.addText("CORTE DE CAJA");
      if (useDoubleSeparator) {
         ticketPrinter.addDoubleSeparator();
      } else {
         ticketPrinter.addSeparator();
      }

      printLine(1, titleField.getText());
      printLine(2, subtitleField.getText());
      printLine(3, addressField.getText());

      if (useDoubleSeparator) {
         ticketPrinter.addDoubleSeparator();
      } else {
         ticketPrinter.addSeparator();
      }

      // Phone at index 4 and RFC at index 5 go through addText, so their bold and size boxes do
      // not change this sample.
      if (showMask.charAt(4) == '1') {
         ticketPrinter.addText(phoneField.getText());
      }
      if (showMask.charAt(5) == '1') {
         ticketPrinter.addText(rfcField.getText());
      }

      // Uses the current time, so each rebuild shows a new timestamp.
      ticketPrinter.addText(AppUtils.formatDate(new Date()));
      ticketPrinter.addText("USUARIO : " + (employee != null ? employee.getNombre() : "USUARIO"));

      if (useDoubleSeparator) {
         ticketPrinter.addDoubleSeparator();
      } else {
         ticketPrinter.addSeparator();
      }

      ticketPrinter.addText("SALDO ESPERADO : " + AppUtils.formatCurrency(20.0F));
      ticketPrinter.addText("SALDO CONTADO : " + AppUtils.formatCurrency(20.0F));
      ticketPrinter.addText("TODO BIEN");

      if (useDoubleSeparator) {
         ticketPrinter.addDoubleSeparator();
      } else {
         ticketPrinter.addSeparator();
      }

      ticketPrinter.addText("SALDO FINAL : " + AppUtils.formatCurrency(20.0F));

      if (useDoubleSeparator) {
         ticketPrinter.addDoubleSeparator();
      } else {
         ticketPrinter.addSeparator();
      }

      // The footers use show indexes 6 to 8, with bold and size boxes 5 to 7.
      printLine(6, footer1Field.getText());
      printLine(7, footer2Field.getText());
      printLine(8, footer3Field.getText());
   }

   /**
    * Adds one row only if its show flag is '1'. Bold is passed as 1 or 0 and alignment as 0. The
    * size is null unless the row's size box is checked: with fontSize 8, a checked box gives 10.
    */
   private void printLine(int maskIndex, String content) {
      if (content == null || showMask.length() <= maskIndex || showMask.charAt(maskIndex) != '1') {
         return;
      }
      // Bold and size boxes are one behind the show mask, because show index 0 is the logo, which
      // has neither box.
      int boxIndex = maskIndex - 1;
      int bold = boxIndex < boldColumnBoxes.length && boldColumnBoxes[boxIndex].isSelected() ? 1 : 0;
      Integer customFontSize = null;
      if (boxIndex < sizeColumnBoxes.length && sizeColumnBoxes[boxIndex].isSelected()) {
         customFontSize = fontSize + 2;
      }
      ticketPrinter.addStyledText(content, bold, 0, customFontSize);
   }

   @Override
   public final void update(Observable o, Object arg) {
      BusinessSettingsPanel bp = (BusinessSettingsPanel) arg;
      titleField.setText(bp.getNombre());
      subtitleField.setText(bp.getGiro());
      addressField.setText(bp.getDireccion());
      rfcField.setText(bp.getRfc());
      phoneField.setText(bp.getTelefono());
      scheduleRefresh();
   }

}
