/*
 * Swing panel that edits the receipt layout for two printers and shows a live sample of the
 * result. It loads the printer properties from AppUtils into the shared config map and seeds every
 * widget from it. Any edit restarts a short one-shot timer. When the timer fires, the widget
 * values are copied into config, the ReceiptPrinter2 is reconfigured, a fixed sample sale is
 * rebuilt and a snapshot of it is shown in the preview. Save writes each key through
 * AppUtils.setTicketField, with the suffix "_2" for printer 2, then reloads config. The printer
 * toggle swaps every widget to the other suffix's keys and saves.
 */
package vista.mi_negocio.ticket;

import api.AppStrings;
import api.AppUtils;
import api.printing.ReceiptPanel;
import api.printing.ReceiptPrinter2;
import api.printing.TicketPrintService;

import telrotia.CheckBoxFactory;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.IntegerSpinner;
import telrotia.PrinterPanel;
import telrotia.RestrictedTextField;
import telrotia.SectionFactory;
import telrotia.UpperCaseTextArea;

import modelo.cliente.Employee;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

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
import java.util.ArrayList;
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
 * Takes three listener roles: ActionListener for the four buttons, ItemListener for the printer
 * and preview toggles (told apart by event source), and Observer for business data pushed in from
 * BusinessSettingsPanel.
 */
public final class TicketConfigPanel5
        extends JPanel
        implements ActionListener, ItemListener, Observer {

    private static final Color backgroundColor = new Color(240, 240, 240);           // Fondo suave
    private static final Color accentColor = new Color(70, 130, 180);                // Azul acento para botón imprimir
    private static final Color borderGray = new Color(100, 100, 100);                // Gris para borde guardar
    private static final Insets marginInsets = new Insets(3, 6, 3, 6);               // Espaciado uniforme
    /**
     * Used as the minimum size of every checkbox. Its height also fixes the preferred height of
     * the main checkboxes, which keep their natural preferred width.
     */
    private static final Dimension buttonSize = new Dimension(42, 26);               // Tamaño mínimo de los checkboxes

    // Timer para refresh diferido de la vista previa
    private Timer refreshTimer;

    /**
     * In-memory printer properties shared by every method here. storeSettingsToConfig writes
     * unsaved edits into it so the preview can use them. saveSettings and the sync button replace
     * it with a fresh load from AppUtils, which drops any edits that were never persisted.
     */
    private Properties config;
    private JPanel northPanel;
    private JPanel contentPanel;
    private JPanel buttonPanel;

    // Botones
    private IconButton saveButton;
    private IconButton syncButton;
    private IconButton printButton;
    private IconButton chooseImageButton;

    // Etiquetas headers
    private IconLabel printerLabel;
    private IconLabel titleLabel;
    private IconLabel subtitleLabel;
    private IconLabel addressLabel;
    private IconLabel rfcLabel;
    private IconLabel phoneLabel;
    private IconLabel footer1Label;
    private IconLabel footer2Label;
    private IconLabel footer3Label;

    // Campos de texto
    private RestrictedTextField titleField;
    private RestrictedTextField subtitleField;
    private RestrictedTextField addressField;
    private RestrictedTextField phoneField;
    private RestrictedTextField rfcField;
    private RestrictedTextField footer1Field;
    private RestrictedTextField footer2Field;
    private RestrictedTextField footer3Field;

    // Checkboxes generales
    private JCheckBox printTicketCheck;
    private JCheckBox doublePrintCheck;
    private JCheckBox secondPrinterCheck;
    /** Solo visible con impresora 2: imprimir ticket por defecto al procesar venta (marcado inicial del checkbox en el panel de venta). */
    private JCheckBox printByDefaultCheck2;

    private PrinterPanel printerSelector;
    private JComboBox detailFormatCombo;
    private JComboBox fontCombo, separatorCombo;
    private IntegerSpinner fontSizeSpinner, logoSizeSpinner, xPositionSpinner, logoMarginSpinner;

    // Matriz de control visual
    private JCheckBox[] showCheckBoxes;
    /**
     * Bold and size arrays always hold nine boxes, and entry i belongs to showCheckBoxes[i + 1].
     * Position 0 of the show array is the logo, which has no bold or size box.
     */
    private JCheckBox[] boldCheckBoxes;
    private JCheckBox[] sizeCheckBoxes;

    /**
     * Strings of '0'/'1' characters, one per logical line. Position 0 is the logo and 1 to 8 are
     * title, subtitle, address, phone, RFC and footers 1 to 3. buildSampleTicket reassigns
     * showFlags from config, so it also decides which lines the preview prints.
     */
    private String showFlags;
    private String boldFlags;
    private String sizeFlags;

    // Palabras a omitir en la línea de detalle
    private UpperCaseTextArea omitWordsArea;
    private JScrollPane omitWordsScroll;

    // QR opcional al final del ticket
    private JCheckBox printQrCheck;
    // Datos fiscales / QR SAT
    private JCheckBox fiscalQrCheck;
    private RestrictedTextField qrUrlField;          // URL o texto para generar QR
    private JCheckBox doubleSeparatorCheck;

    private JCheckBox boldNameCheck;                 // negrita para nombre del producto en detalle
    private JCheckBox underlineNameCheck;            // subrayado para nombre del producto
    private JCheckBox fullNameCheck;
    private JCheckBox halfUnitCheck;
    private JCheckBox boldLineCheck;                 // negrita para línea cantidad+precio
    private JCheckBox underlineLineCheck;            // subrayado para línea cantidad+precio
    private JCheckBox fullLineCheck;

    // Copias al imprimir y ajuste posición QR
    private IntegerSpinner copiesSpinner;
    private IntegerSpinner qrMarginSpinner;

    // Etiquetas personalizables de la sección de totales
    private RestrictedTextField clientLabelField;
    private RestrictedTextField totalLabelField;
    private RestrictedTextField receivedLabelField;
    private RestrictedTextField changeLabelField;
    private RestrictedTextField pendingLabelField;

    // Impresión / Vista previa
    private ReceiptPrinter2 ticketPrinter;
    private ReceiptPanel ticketPreview;
    /**
     * printerToggle's text, not its selected state, is what saveSettings, storeSettingsToConfig
     * and buildSampleTicket compare to pick the key suffix. Its label therefore has to be updated
     * before any of them runs.
     */
    private JToggleButton printerToggle, previewToggle;
    private JScrollPane previewScroll;
    private JScrollPane contentScroll; // scroll del panel derecho
    private JPanel previewHolder; // contenedor para la vista previa centrada

    // Config actual
    private String fontName, printerName;
    /**
     * Snapshot of the active printer's settings, filled by loadSettings. printerName feeds
     * ReceiptPrinter2.create and configure, and fontSize is the base for the enlarged size in
     * addSampleLine.
     */
    private int fontSize, xPosition, logoSize, logoMargin;
    private char lineCharacter;
    private boolean printEnabled;

    /**
     * Order matters here. Widgets get their stored values before any listener is attached, so
     * setup fires no refresh. loadSettings must run before ReceiptPrinter2.create because it sets
     * printerName. buildSampleTicket needs ticketPrinter. The timer is created last, and
     * restartRefreshTimer's null guard covers any event raised earlier.
     */
    public TicketConfigPanel5() {
        super(new BorderLayout());

        // The keys read with config.get(...).toString() and Integer.parseInt have no default.
        // FONT_NAME, LINE_CHARACTER, X_POSITION, LOGO_MARGEN, FONT_SIZE, LOGO_SIZE, PRINTER_NAME
        // and DETAIL_FORMAT must therefore exist; a missing key throws NullPointerException and a
        // non-number throws NumberFormatException.
        config = AppUtils.getPrinterProperties();

        // INICIALIZAR COMPONENTES PRIMERO
        previewToggle = new JToggleButton("");
        previewToggle.setIcon(AppUtils.getIcon("hide_25x25.png"));

        // COMBOS (antes de cargar config)
        fontCombo = new JComboBox();
        fontCombo.addItem("TimesRoman");
        fontCombo.addItem("Monospaced");
        fontCombo.addItem("Serif");
        fontCombo.addItem(AppStrings.FONT_FAMILY);
        // The loop does not break, but the four names differ, so at most one index matches. If the
        // stored name matches none, the combo keeps its first added item, "TimesRoman".
        String fuente = config.get("FONT_NAME").toString();
        for (int i = 0; i < fontCombo.getItemCount(); i++) {
            if (fontCombo.getItemAt(i).equals(fuente)) {
                fontCombo.setSelectedIndex(i);
            }
        }

        // Entries are told apart only by their first character, which is what selectSeparator
        // compares and what loadSettings keeps as lineCharacter. The blank entry therefore stands
        // for a space.
        separatorCombo = new JComboBox();
        separatorCombo.addItem("     ");
        separatorCombo.addItem("-----");
        separatorCombo.addItem("_____");
        separatorCombo.addItem("=====");
        separatorCombo.addItem("*****");
        separatorCombo.addItem(".....");
        selectSeparator(config.get("LINE_CHARACTER").toString());

        // Ranges are (value, min, max, step): left margin and logo margin 0 to 50, font size 5 to
        // 18, logo size 20 to 250.
        xPositionSpinner = new IntegerSpinner(Integer.parseInt(config.get("X_POSITION").toString()), 0, 50, 1);
        logoMarginSpinner = new IntegerSpinner(Integer.parseInt(config.get("LOGO_MARGEN").toString()), 0, 50, 1);
        fontSizeSpinner = new IntegerSpinner(Integer.parseInt(config.get("FONT_SIZE").toString()), 5, 18, 1);
        logoSizeSpinner = new IntegerSpinner(Integer.parseInt(config.get("LOGO_SIZE").toString()), 20, 250, 1);

        // NORTE: impresora + checkboxes globales
        northPanel = new JPanel(new BorderLayout());
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));

        // Botones
        printerToggle = new JToggleButton(AppStrings.PRINTER_LABEL + " 1");
        printerToggle.setIcon(AppUtils.getIcon("a/print_25x25.png"));
        printerLabel = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
        printTicketCheck = new JCheckBox("Habilitar \"Imprimir ticket\" por defecto");
        printTicketCheck.setSelected(Boolean.parseBoolean(config.get("IMPRIMIR_PROCESAR_VENTA").toString()));
        doublePrintCheck = new JCheckBox("Imprimir 2 tickets al \"Permitir Crédito\"");
        doublePrintCheck.setSelected(Boolean.parseBoolean(config.get("DOBLE_IMPRESION_CREDITO").toString()));
        secondPrinterCheck = new JCheckBox("HABILITAR SEGUNDA IMPRESORA");
        // Unlike the keys above, these second-printer keys are read with getProperty and a "false"
        // default, so a store without them still loads.
        secondPrinterCheck.setSelected(Boolean.parseBoolean(config.getProperty("HABILITAR_IMPRESORA_2", "false")));
        printByDefaultCheck2 = new JCheckBox("IMPRIMIR TICKET POR DEFECTO");
        printByDefaultCheck2.setToolTipText("Al procesar venta el checkbox «Impresora 2» vendrá marcado según esta opción.");
        printByDefaultCheck2.setSelected(Boolean.parseBoolean(config.getProperty("IMPRIMIR_PROCESAR_VENTA_IMP2", "false")));
        printerSelector = new PrinterPanel("", false, true);
        printerSelector.selectPrinter(config.get("PRINTER_NAME").toString());

        // Labels y Fields de encabezado
        titleLabel = new IconLabel("TITULO : ", 14);
        subtitleLabel = new IconLabel("SUBTITULO : ", 14);
        addressLabel = new IconLabel("DIRECCIÓN : ", 14);
        rfcLabel = new IconLabel("RFC : ", 14);
        phoneLabel = new IconLabel("TELÉFONO : ", 14);
        footer1Label = new IconLabel("PIE DE PÁGINA 1 : ", 14);
        footer2Label = new IconLabel("PIE DE PÁGINA 2 : ", 14);
        footer3Label = new IconLabel("PIE DE PÁGINA 3 : ", 14);

        // Cargar valores desde properties
        titleField = new RestrictedTextField(config.getProperty("TITULO", ""), 25, 50, 14);
        subtitleField = new RestrictedTextField(config.getProperty("SUBTITULO", ""), 25, 50, 14);
        addressField = new RestrictedTextField(config.getProperty("DIRECCION", ""), 25, 50, 14);
        rfcField = new RestrictedTextField(config.getProperty("RFC", ""), 25, 50, 14);
        phoneField = new RestrictedTextField(config.getProperty("TELEFONO", ""), 25, 50, 14);
        footer1Field = new RestrictedTextField(config.getProperty("PIE_PAGINA_1", ""), 25, 50, 14);
        footer2Field = new RestrictedTextField(config.getProperty("PIE_PAGINA_2", ""), 25, 50, 14);
        footer3Field = new RestrictedTextField(config.getProperty("PIE_PAGINA_3", ""), 25, 50, 14);

        syncButton = new IconButton("", "/i/sync_20x20.png");
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png");
        printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
        chooseImageButton = new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");

        // Combo formato detalle venta
        detailFormatCombo = new JComboBox();
        detailFormatCombo.addItem("FORMATO 1");
        detailFormatCombo.addItem("FORMATO 2");
        // In restricted mode the stored DETAIL_FORMAT is never applied, so the combo stays on its
        // first item, "FORMATO 1". saveSettings and storeSettingsToConfig still write that item.
        if (AppUtils.restrictedMode) {
            detailFormatCombo.setEnabled(false);
        } else {
            String dFormat = config.get("DETAIL_FORMAT").toString();
            for (int i = 0; i < detailFormatCombo.getItemCount(); i++) {
                if (detailFormatCombo.getItemAt(i).equals(dFormat)) {
                    detailFormatCombo.setSelectedIndex(i);
                }
            }
        }

        // Flags de visualización y formato
        showFlags = config.getProperty("MOSTRAR", "000111100");      // índices 0-8
        boldFlags = config.getProperty("NEGRITA", "000000000");
        sizeFlags = config.getProperty("TAMANO", "000000000");

        // Crear checkboxes para cada línea lógica (al menos 9 líneas)
        int maxChars = Math.max(9, showFlags.length());
        showCheckBoxes = new JCheckBox[maxChars];
        for (int i = 0; i < maxChars; i++) {
            showCheckBoxes[i] = new JCheckBox("VER");
            showCheckBoxes[i].setToolTipText("Mostrar este campo en el ticket");
            showCheckBoxes[i].setSelected(i < showFlags.length() && showFlags.charAt(i) == '1');
        }
        // Bold and size stay at nine boxes whatever the stored length, so any characters past
        // position 8 are ignored and are not written back by getNegritaCode or getTamanoCode.
        boldCheckBoxes = new JCheckBox[9];
        sizeCheckBoxes = new JCheckBox[9];
        for (int i = 0; i < 9; i++) {
            boldCheckBoxes[i] = CheckBoxFactory.createBoldCheckBox();
            boldCheckBoxes[i].setToolTipText("Texto en negrita");
            boldCheckBoxes[i].setSelected(i < boldFlags.length() && boldFlags.charAt(i) == '1');

            sizeCheckBoxes[i] = new JCheckBox("+");
            sizeCheckBoxes[i].setToolTipText("Tamaño de letra mayor");
            sizeCheckBoxes[i].setSelected(i < sizeFlags.length() && sizeFlags.charAt(i) == '1');
        }

        // TextArea para palabras a omitir en detalle (mayusculas automáticas)
        omitWordsArea = new UpperCaseTextArea(6, 50, "");
        // Cargar valor inicial desde config
        omitWordsArea.setText(config.getProperty("PALABRAS_OMITIR", ""));
        omitWordsArea.setLineWrap(true);
        omitWordsArea.setWrapStyleWord(true);
        omitWordsArea.setToolTipText("Palabras separadas por coma que no se mostrarán en el detalle (ej: Mayoreo, Distribuidor)");
        omitWordsScroll = new JScrollPane(omitWordsArea);

        // Inicializar control QR
        printQrCheck = new JCheckBox("IMPRIMIR QR");
        printQrCheck.setToolTipText("Añade un código QR al final del ticket");
        printQrCheck.setSelected(Boolean.parseBoolean(config.getProperty("QR_MOSTRAR", "false")));
        // Checkbox datos fiscales / QR SAT
        fiscalQrCheck = new JCheckBox("IMPRIMIR DATOS FISCALES / QR SAT (CFDI 4.0)");
        fiscalQrCheck.setToolTipText("Imprime automáticamente el UUID, sellos y el código QR de verificación del SAT al final del ticket si la venta fue timbrada");
        fiscalQrCheck.setSelected(Boolean.parseBoolean(config.getProperty("IMPRIMIR_DATOS_FISCALES_SAT", "false")));

        qrUrlField = new RestrictedTextField(config.getProperty("QR_URL", ""), 30, 120, 20);
        qrUrlField.setToolTipText("URL para el código QR (p. ej. página web o Facebook)");

        doubleSeparatorCheck = new JCheckBox("SEPARADOR DOBLE");
        doubleSeparatorCheck.setToolTipText("Usar doble línea en los separadores del ticket");
        doubleSeparatorCheck.setSelected(Boolean.parseBoolean(config.getProperty("SEPARADOR_DOBLE", "false")));

        // Product name bold is the only detail option whose default is "true". The other
        // underline, full and half-unit options default to false.
        boldNameCheck = CheckBoxFactory.createBoldCheckBox();
        boldNameCheck.setToolTipText("Nombre del producto en negrita");
        boldNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_NEGRITA", "true")));
        underlineNameCheck = CheckBoxFactory.createUnderlineCheckBox();
        underlineNameCheck.setToolTipText("Nombre del producto subrayado");
        underlineNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false")));
        boldLineCheck = CheckBoxFactory.createBoldCheckBox();
        boldLineCheck.setToolTipText("Línea cantidad+unidad+precio+subtotal en negrita");
        boldLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_NEGRITA", "false")));
        underlineLineCheck = CheckBoxFactory.createUnderlineCheckBox();
        underlineLineCheck.setToolTipText("Línea cantidad+unidad+precio+subtotal subrayada (a todo el ancho)");
        underlineLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_SUBRAYADO", "false")));
        
        // Checkbox para forzar nombre completo en los conceptos del detalle
        fullNameCheck = new JCheckBox("COMPLETO");
        fullNameCheck.setToolTipText("Texto largo con salto de línea");
        fullNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_COMPLETO", "false")));
        
        // Selecting this also adds a second sample product with a half-unit line to the preview in
        // buildSampleTicket.
        halfUnitCheck = new JCheckBox("\" 1 1/2 UNIDAD\" >>>>> \" -- 1/2 UNIDAD\"");
        halfUnitCheck.setToolTipText("En el ticket, si la presentación empieza con «1/2», se muestra «-» en la cantidad (cualquier cantidad vendida), para no confundir el número con la fracción de la unidad.");
        halfUnitCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_OMITIR_CANTIDAD_MEDIO", "false")));

        // Checkbox para forzar texto completo en la línea cantidad+unidad+precio+subtotal del detalle
        fullLineCheck = new JCheckBox("COMPLETO");
        fullLineCheck.setToolTipText("Texto largo con salto de línea");
        fullLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_COMPLETO", "false")));

        // Copias al imprimir
        copiesSpinner = new IntegerSpinner(Integer.parseInt("" + config.getProperty("COPIAS", "1")), 1, 10, 1);
        // Desplazamiento horizontal posición QR (centrado por defecto=0, positivo=derecha, negativo=izquierda)
        try {
            // A stored value that is not a number falls into the catch, which builds the spinner
            // at 0 with the same -80 to 80 range.
            qrMarginSpinner = new IntegerSpinner(Integer.parseInt("" + config.getProperty("QR_MARGEN", "0")), -80, 80, 1);
        } catch (Exception e) {
            qrMarginSpinner = new IntegerSpinner(0, -80, 80, 1);
        }
        qrMarginSpinner.setToolTipText("Desplazamiento horizontal del QR en píxeles (positivo = derecha, negativo = izquierda)");

        // Campos de etiquetas de totales
        clientLabelField = new RestrictedTextField(config.getProperty("ETIQUETA_CLIENTE", "CLIENTE"), 10, 20, 20);
        totalLabelField = new RestrictedTextField(config.getProperty("ETIQUETA_TOTAL", "TOTAL"), 10, 20, 20);
        receivedLabelField = new RestrictedTextField(config.getProperty("ETIQUETA_RECIBIDO", "RECIBIDO"), 10, 20, 20);
        changeLabelField = new RestrictedTextField(config.getProperty("ETIQUETA_CAMBIO", "CAMBIO"), 10, 20, 20);
        pendingLabelField = new RestrictedTextField(config.getProperty("ETIQUETA_PENDIENTE", "PENDIENTE"), 10, 20, 20);

        // Borde fino gris claro para los campos de texto
        Border b = BorderFactory.createLineBorder(Color.LIGHT_GRAY);

        JTextField[] campos = {titleField, subtitleField, addressField, phoneField, rfcField,
            footer1Field, footer2Field, footer3Field, qrUrlField,
            clientLabelField, totalLabelField, receivedLabelField, changeLabelField, pendingLabelField};

        // The null checks only matter if a field is ever removed from construction; every field
        // listed is created above.
        for (JTextField f : campos) {
            if (f != null) {
                f.setBorder(b);
            }
        }
        if (omitWordsArea != null) {
            omitWordsArea.setBorder(b);
        }

        // Estilos visuales para botones principales (imprimir y guardar con colores únicos)
        printButton.setFocusPainted(false);
        printButton.setOpaque(true);
        printButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(accentColor.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)
        ));

        saveButton.setFocusPainted(false);
        saveButton.setOpaque(true);
        saveButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderGray.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)
        ));

        // Aplicar estilos a TODOS los checkboxes principales (un solo bloque)
        Font checkFont = new Font("SansSerif", Font.PLAIN, 14);
        // Main checkboxes get a uniform font and a fixed preferred height taken from buttonSize,
        // while keeping the width their text needs.
        for (JCheckBox cb : new JCheckBox[]{
            printTicketCheck, doublePrintCheck, secondPrinterCheck, printByDefaultCheck2,
            printQrCheck, doubleSeparatorCheck, boldNameCheck, underlineNameCheck,
            boldLineCheck, underlineLineCheck, fullNameCheck, halfUnitCheck, fullLineCheck
        }) {
            if (cb != null) {
                cb.setFont(checkFont);
                cb.setMinimumSize(buttonSize);
                cb.setPreferredSize(new Dimension(cb.getPreferredSize().width, buttonSize.height));
            }
        }

        // Aplicar a matrices de control visual
        Font flagFont = new Font("SansSerif", Font.PLAIN, 14);
        // The flag matrices get only font and minimum size; their preferred size is left to the
        // look and feel.
        for (JCheckBox cb : showCheckBoxes != null ? showCheckBoxes : new JCheckBox[0]) {
            if (cb != null) {
                cb.setFont(flagFont);
                cb.setMinimumSize(buttonSize);
            }
        }
        for (JCheckBox cb : boldCheckBoxes != null ? boldCheckBoxes : new JCheckBox[0]) {
            if (cb != null) {
                cb.setFont(flagFont);
                cb.setMinimumSize(buttonSize);
            }
        }
        for (JCheckBox cb : sizeCheckBoxes != null ? sizeCheckBoxes : new JCheckBox[0]) {
            if (cb != null) {
                cb.setFont(flagFont);
                cb.setMinimumSize(buttonSize);
            }
        }

        // -------------------- NORTH PANEL ENSAMBLADO --------------------
        JPanel printerRow = new JPanel(new FlowLayout());
        printerRow.add(printerToggle);
        printerRow.add(printerLabel);
        printerRow.add(printerSelector);
        // Added without a constraint, so BorderLayout places the printer row in CENTER, with the
        // checkbox row below it in SOUTH.
        northPanel.add(printerRow);

        JPanel southRow = new JPanel(new FlowLayout());
        southRow.add(previewToggle);
        southRow.add(printTicketCheck);
        southRow.add(doublePrintCheck);
        southRow.add(secondPrinterCheck);
        // Hidden at startup because printer 1 is the initial selection. itemStateChanged shows it
        // for printer 2, and updateImpresora2Check keeps printByDefaultCheck2's visibility tied to
        // it.
        secondPrinterCheck.setVisible(false); // visible solo si printerToggle = impresora 2
        southRow.add(printByDefaultCheck2);
        printByDefaultCheck2.setVisible(false); // visible solo si impresora 2 seleccionada
        southRow.add(syncButton);
        northPanel.add(southRow, BorderLayout.SOUTH);

        // -------------------- CONTENT (panel derecho) Tarjetas --------------------
        // Tarjeta: Logotipo
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        logoPanel.add(new IconLabel("MARGEN : ", 14));
        logoPanel.add(logoMarginSpinner);
        logoPanel.add(new IconLabel("TAMAÑO : ", 14));
        logoPanel.add(logoSizeSpinner);
        logoPanel.add(chooseImageButton);
        // Logo visibility is position 0 of MOSTRAR. loadSettings turns it into printEnabled.
        logoPanel.add(showCheckBoxes[0]); // columna VER para logotipo (índice 0)

        // Tarjeta: Apariencia (fuente, separador, tamaño de letra y margen izquierdo)
        JPanel appearancePanel = new JPanel();
        appearancePanel.setLayout(new BoxLayout(appearancePanel, BoxLayout.Y_AXIS));
        // fila 1: Margen izquierdo, tipo de letra, tamaño de letra
        JPanel fontSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        fontSizePanel.add(new IconLabel("MARGEN : ", 14));
        fontSizePanel.add(xPositionSpinner);
        fontSizePanel.add(new IconLabel("TIPO DE LETRA : ", 14));
        fontSizePanel.add(fontCombo);
        fontSizePanel.add(new IconLabel("TAMAÑO : ", 14));
        fontSizePanel.add(fontSizeSpinner);
        // fila 2: Separador
        JPanel separatorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        separatorPanel.add(new IconLabel("SEPARADOR : ", 14));
        separatorPanel.add(separatorCombo);
        separatorPanel.add(doubleSeparatorCheck);
        appearancePanel.add(fontSizePanel);
        appearancePanel.add(separatorPanel);

        // Tarjeta: Detalle de venta
        JPanel detailPanel = new JPanel(new GridBagLayout());
        // fila 0: Formato detalle
        detailFormatCombo.setToolTipText("Formato de las líneas de productos en el ticket");
        detailPanel.add(new IconLabel("FORMATO DETALLE : ", 14),
                gridConstraints(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        JPanel dfFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dfFormatPanel.add(detailFormatCombo);
        detailPanel.add(dfFormatPanel,
                gridConstraints(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, marginInsets));
        // fila 1: Omitir palabras
        detailPanel.add(new IconLabel("OMITIR (SEPARADO POR COMAS) : ", 14),
                gridConstraints(0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        detailPanel.add(omitWordsScroll,
                gridConstraints(1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, marginInsets));
        // fila 2: Formato 1/2
        detailPanel.add(new IconLabel("FORMATO 1/2 : ", 14),
                gridConstraints(0, 2, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        detailPanel.add(halfUnitCheck,
                gridConstraints(1, 2, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, marginInsets));
        // fila 3: Nombre del producto (negrita + subrayado + completo)
        detailPanel.add(new IconLabel("NOMBRE DEL PRODUCTO : ", 14),
                gridConstraints(0, 3, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        JPanel nameFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        nameFormatPanel.add(boldNameCheck);
        nameFormatPanel.add(underlineNameCheck);
        nameFormatPanel.add(fullNameCheck);
        detailPanel.add(nameFormatPanel,
                gridConstraints(1, 3, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, marginInsets));
        // fila 4: CANT.+UNIDAD+PRECIO+SUBTOTAL (negrita + subrayado + completo)
        detailPanel.add(new IconLabel("CANT.+UNIDAD+PRECIO+SUBTOTAL : ", 14),
                gridConstraints(0, 4, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        JPanel lineFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        lineFormatPanel.add(boldLineCheck);
        lineFormatPanel.add(underlineLineCheck);
        lineFormatPanel.add(fullLineCheck);
        detailPanel.add(lineFormatPanel,
                gridConstraints(1, 4, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, marginInsets));

        // Tarjeta: Encabezado (titulo, subtitulo, direccion, telefono, rfc)
        JPanel headerPanel = new JPanel(new GridBagLayout());
        // The last argument is the logical line index: 1 to 5 for header lines here and 6 to 8 for
        // footers below. Each row wires bold[index-1], show[index] and size[index-1].
        addFormRow(headerPanel, 0, titleLabel, titleField, 1);
        addFormRow(headerPanel, 1, subtitleLabel, subtitleField, 2);
        addFormRow(headerPanel, 2, addressLabel, addressField, 3);
        addFormRow(headerPanel, 3, phoneLabel, phoneField, 4);
        addFormRow(headerPanel, 4, rfcLabel, rfcField, 5);

        // Tarjeta: Pie de página (p1, p2, p3)
        JPanel footerPanel = new JPanel(new GridBagLayout());
        
        addFormRow(footerPanel, 0, footer1Label, footer1Field, 6);
        addFormRow(footerPanel, 1, footer2Label, footer2Field, 7);
        addFormRow(footerPanel, 2, footer3Label, footer3Field, 8);

        // Tarjeta: QR
        JPanel qrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        qrPanel.add(new IconLabel("MARGEN : ", 14));
        qrPanel.add(qrMarginSpinner);
        qrPanel.add(printQrCheck);
        qrPanel.add(qrUrlField);

        // Tarjeta Opciones (copias)
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14),
                gridConstraints(0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        optionsPanel.add(copiesSpinner,
                gridConstraints(1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, marginInsets));

        // Añadir tarjetas al contentPanel con títulos
        contentPanel.add(SectionFactory.createSection("Logotipo", logoPanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Apariencia", appearancePanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Encabezado", headerPanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Detalle de venta", detailPanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Pie de página", footerPanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Código QR", qrPanel));
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(SectionFactory.createSection("Opciones", optionsPanel));
        contentPanel.add(Box.createVerticalStrut(10));

        // Panel de botones (guardar y imprimir centrados)
        buttonPanel.add(saveButton);
        buttonPanel.add(printButton);
        contentPanel.add(buttonPanel);

        // -------------------- Inicialización / plantillas --------------------
        // Inicializar printer y preview
        loadSettings(config, "");
        ticketPrinter = ReceiptPrinter2.create(config, printerName);

        // Construir ticket plantilla inicial
        buildSampleTicket();

        // La preview se sirve en un wrapper JScrollPane (el panel IZQUIERDO)
        // ticketPreview es el componente que vive dentro del wrapper
        previewHolder = new JPanel(new BorderLayout());
        previewHolder.setBackground(new Color(208, 200, 198));
        previewHolder.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)
        ));

        // Preview en el panel IZQUIERDO (mantenemos scroll limitado)
        previewScroll = new JScrollPane(previewHolder);
        previewScroll.setBackground(backgroundColor);
        previewScroll.setBorder(BorderFactory.createEtchedBorder());
        previewScroll.setMinimumSize(new Dimension(260, 420));
        previewScroll.getVerticalScrollBar().setUnitIncrement(40); // inicialmente ajustar speed por defecto
        previewScroll.getViewport().setBackground(backgroundColor);

        // contenido (panel derecho) - enviamos a JScrollPane para poder fijar el width visual
        contentScroll = new JScrollPane(contentPanel); // guardar referencia
        contentScroll.setBackground(backgroundColor);
        contentScroll.getViewport().setBackground(backgroundColor);
        contentScroll.getVerticalScrollBar().setUnitIncrement(24);

        // Ensamblado final
        add(northPanel, BorderLayout.NORTH);

        // Añade los componentes al SectionFactory: contentPanel será el widget DERECHO que queremos fijar por width
        SectionFactory.setupLayout(this,
                contentPanel,   // panel derecho (para calcular preferredSize en ancho)
                buttonPanel,    // botones
                previewScroll,  // preview va en el panel IZQUIERDO (visibilidad controlada por previewToggle)
                contentScroll,  // JScrollPane que envuelve contentPanel
                previewToggle);

        // Ajustar visibilidad según impresora actual
        updateImpresora2Check();

        // Wiring eventos
        saveButton.addActionListener(this);
        printButton.addActionListener(this);
        chooseImageButton.addActionListener(this);
        syncButton.addActionListener(this);
        printerToggle.addItemListener(this);
        previewToggle.addItemListener(this);
        // Toggling "enable second printer" only re-evaluates the dependent checkbox; it does not
        // restart the preview timer.
        secondPrinterCheck.addItemListener(e -> updateImpresora2Check());

        // Listeners para actualizar preview en tiempo real
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                restartRefreshTimer();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                restartRefreshTimer();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                restartRefreshTimer();
            }
        };
        JTextField[] fieldsToWatch = {titleField, subtitleField, addressField, phoneField,
            rfcField, footer1Field, footer2Field, footer3Field, qrUrlField,
            clientLabelField, totalLabelField, receivedLabelField, changeLabelField, pendingLabelField};
        for (JTextField f : fieldsToWatch) {
            if (f != null) {
                f.getDocument().addDocumentListener(docListener);
            }
        }
        // Listener para omitWordsArea
        if (omitWordsArea != null) {
            omitWordsArea.getDocument().addDocumentListener(docListener);
        }
        // Listeners para checkboxes de impresión y formato
        printQrCheck.addItemListener(e -> restartRefreshTimer());
        doubleSeparatorCheck.addItemListener(e -> restartRefreshTimer());
        for (JCheckBox cb : showCheckBoxes) {
            cb.addItemListener(e -> restartRefreshTimer());
        }
        for (JCheckBox cb : boldCheckBoxes) {
            cb.addItemListener(e -> restartRefreshTimer());
        }
        for (JCheckBox cb : sizeCheckBoxes) {
            cb.addItemListener(e -> restartRefreshTimer());
        }
        // Listeners para dropdowns
        detailFormatCombo.addItemListener(e -> restartRefreshTimer());
        fontCombo.addItemListener(e -> restartRefreshTimer());
        separatorCombo.addItemListener(e -> restartRefreshTimer());
        // Listeners para checkboxes de formato de detalle
        boldNameCheck.addItemListener(e -> restartRefreshTimer());
        underlineNameCheck.addItemListener(e -> restartRefreshTimer());
        boldLineCheck.addItemListener(e -> restartRefreshTimer());
        underlineLineCheck.addItemListener(e -> restartRefreshTimer());
        fullNameCheck.addItemListener(e -> restartRefreshTimer());
        halfUnitCheck.addItemListener(e -> restartRefreshTimer());
        fullLineCheck.addItemListener(e -> restartRefreshTimer());
        // Listeners para spinners
        ChangeListener spinnerListener = e -> restartRefreshTimer();
        logoMarginSpinner.addChangeListener(spinnerListener);
        logoSizeSpinner.addChangeListener(spinnerListener);
        xPositionSpinner.addChangeListener(spinnerListener);
        fontSizeSpinner.addChangeListener(spinnerListener);
        if (qrMarginSpinner != null) {
            qrMarginSpinner.addChangeListener(spinnerListener);
        }
        // Listener para PrinterPanel
        printerSelector.addPrinterListener(e -> restartRefreshTimer());

        // Timer diferido para no regenerar el ticket en cada caracter
        refreshTimer = new Timer(350, evt -> {
            refreshTicketWithConfig();
        });
        refreshTimer.setRepeats(false);

        // Inicial preview
        refreshPreview();
    }

    /**
     * Static entry point that needs no panel instance. It forwards the sale, lines, amounts,
     * payment form and force flag to the TicketPrintService singleton in the same order, passing
     * true as the sixth argument.
     */
    public static void printTicket(
            Employee employee,
            Sale sale,
            ArrayList<DetalleVenta> ticket_venta,
            float MONTO_RECIBIDO,
            float CAMBIO,
            boolean esImprimir,
            float PENDIENTE,
            String forma_pago,
            boolean force_to_print) {

        TicketPrintService.getInstance().printTicket(
                employee, sale, ticket_venta, MONTO_RECIBIDO, CAMBIO, true, PENDIENTE, forma_pago, force_to_print);
    }

    // Helper para GridBagConstraints breve
    private static GridBagConstraints gridConstraints(int gridx, int gridy, int anchor, int fill, double weightx, Insets ins) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = gridx;
        g.gridy = gridy;
        g.anchor = anchor;
        g.fill = fill;
        g.weightx = weightx;
        g.insets = (ins != null) ? ins : new Insets(0, 0, 0, 0);
        return g;
    }

    // Agrega fila al panel con los checkboxes de negrita, ver y tamaño al lado del campo
    private void addFormRow(JPanel panel, int row, JComponent label, JComponent field, int lineIndex) {
        int idx = lineIndex - 1; // índice en boldCheckBoxes/sizeCheckBoxes
        // LABEL
        panel.add(label, gridConstraints(0, row, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, marginInsets));
        // FIELD
        panel.add(field, gridConstraints(1, row, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, marginInsets));
        // checkbox de negrita (col 2)
        panel.add(boldCheckBoxes[idx], gridConstraints(2, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, marginInsets));
        // CHECKBOX del encabezado (ver) columna dedicada (col 3)
        panel.add(showCheckBoxes[lineIndex], gridConstraints(3, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, marginInsets));
        // checkbox de tamaño (col 4)
        panel.add(sizeCheckBoxes[idx], gridConstraints(4, row, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, marginInsets));
    }

    // Helpers para construir cadenas de configuración desde checkboxes (1/0)
    private String getMostrarCode() {
        // One character per box in array order, so the result is as long as showCheckBoxes and
        // never shorter than 9. For example, with only the logo and title checked it gives
        // "110000000".
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : showCheckBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    private String getNegritaCode() {
        // Always nine characters, because boldCheckBoxes is fixed at nine boxes.
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : boldCheckBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    private String getTamanoCode() {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox cb : sizeCheckBoxes) {
            sb.append(cb.isSelected() ? "1" : "0");
        }
        return sb.toString();
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Preview branch: flips the icon and the scroll pane's visibility, then calls
        // refreshPreview, which does nothing when hiding because it checks
        // previewToggle.isSelected().
        if (e.getSource() == previewToggle) {
            if (previewToggle.isSelected()) {
                previewToggle.setIcon(AppUtils.getIcon("show_25x25.png"));
                previewToggle.setText("");
                previewScroll.setVisible(true);
            } else {
                previewToggle.setText("");
                previewToggle.setIcon(AppUtils.getIcon("hide_25x25.png"));
                previewScroll.setVisible(false);
            }
            revalidate();
            repaint();
            refreshPreview();
            return;
        }

        // Only the printer switch reaches this block. It reloads every field from config and ends
        // in saveSettings.
        if (printerToggle.isSelected()) {
            printerToggle.setText(AppStrings.PRINTER_LABEL + " 2");
            printTicketCheck.setVisible(false);
            doublePrintCheck.setVisible(false);
            secondPrinterCheck.setVisible(true);
            updateImpresora2Check();
        } else {
            printerToggle.setText(AppStrings.PRINTER_LABEL + " 1");
            printTicketCheck.setVisible(true);
            doublePrintCheck.setVisible(true);
            secondPrinterCheck.setVisible(false);
            if (printByDefaultCheck2 != null) {
                printByDefaultCheck2.setVisible(false);
            }
        }

        // sincronizar los inputs con la impresora seleccionada (variables _2 para la impresora 2)
        String pref = "";
        if (printerToggle.getText().equalsIgnoreCase(AppStrings.PRINTER_LABEL + " 2")) {
            pref = "_2";
        }

        // These four numeric keys and PRINTER_NAME are read with config.get(...).toString() and no
        // default, so they must exist for both suffixes.
        logoMarginSpinner.setValue(Integer.parseInt(config.get("LOGO_MARGEN" + pref).toString()));
        logoSizeSpinner.setValue(Integer.parseInt(config.get("LOGO_SIZE" + pref).toString()));
        printerSelector.selectPrinter(config.get("PRINTER_NAME" + pref).toString());
        xPositionSpinner.setValue(Integer.parseInt(config.get("X_POSITION" + pref).toString()));
        fontSizeSpinner.setValue(Integer.parseInt(config.get("FONT_SIZE" + pref).toString()));
        fontCombo.setSelectedItem(config.getProperty("FONT_NAME" + pref, fontCombo.getItemAt(0).toString()));
        // Resetting to the blank entry first means a stored separator matching no entry leaves
        // blank selected, not the previous printer's choice. A missing key falls back to "_",
        // which selects "_____".
        separatorCombo.setSelectedIndex(0);
        selectSeparator(config.getProperty("LINE_CHARACTER" + pref, "_"));
        if (!AppUtils.restrictedMode) {
            detailFormatCombo.setSelectedItem(config.getProperty("DETAIL_FORMAT" + pref, detailFormatCombo.getItemAt(0).toString()));
        }
        clientLabelField.setText(config.getProperty("ETIQUETA_CLIENTE" + pref, "CLIENTE"));
        totalLabelField.setText(config.getProperty("ETIQUETA_TOTAL" + pref, "TOTAL"));
        receivedLabelField.setText(config.getProperty("ETIQUETA_RECIBIDO" + pref, "RECIBIDO"));
        changeLabelField.setText(config.getProperty("ETIQUETA_CAMBIO" + pref, "CAMBIO"));
        pendingLabelField.setText(config.getProperty("ETIQUETA_PENDIENTE" + pref, "PENDIENTE"));

        // Cargar campos desde la impresora correspondiente (variables textuales)
        titleField.setText(config.getProperty("TITULO" + pref, ""));
        subtitleField.setText(config.getProperty("SUBTITULO" + pref, ""));
        addressField.setText(config.getProperty("DIRECCION" + pref, ""));
        rfcField.setText(config.getProperty("RFC" + pref, ""));
        phoneField.setText(config.getProperty("TELEFONO" + pref, ""));
        footer1Field.setText(config.getProperty("PIE_PAGINA_1" + pref, ""));
        footer2Field.setText(config.getProperty("PIE_PAGINA_2" + pref, ""));
        footer3Field.setText(config.getProperty("PIE_PAGINA_3" + pref, ""));

        // Cargar flags de visualización/formato desde la impresora correspondiente
        showFlags = config.getProperty("MOSTRAR" + pref, "000111100");
        boldFlags = config.getProperty("NEGRITA" + pref, "000000000");
        sizeFlags = config.getProperty("TAMANO" + pref, "000000000");

        // Actualizar checkboxes según flags
        for (int i = 0; i < showFlags.length(); i++) {
            showCheckBoxes[i].setSelected(showFlags.charAt(i) == '1');
        }
        // Cargar negrita y tamaño
        for (int i = 0; i < boldCheckBoxes.length; i++) {
            boldCheckBoxes[i].setSelected(i < boldFlags.length() && boldFlags.charAt(i) == '1');
            sizeCheckBoxes[i].setSelected(i < sizeFlags.length() && sizeFlags.charAt(i) == '1');
        }

        // Cargar palabras a omitir para la impresora correspondiente
        omitWordsArea.setText(config.getProperty("PALABRAS_OMITIR" + pref, ""));

        // Cargar QR
        printQrCheck.setSelected(Boolean.parseBoolean(config.getProperty("QR_MOSTRAR" + pref, "false")));
        fiscalQrCheck.setSelected(Boolean.parseBoolean(config.getProperty("IMPRIMIR_DATOS_FISCALES_SAT" + pref, "false")));
        qrUrlField.setText(config.getProperty("QR_URL" + pref, ""));

        // Separador doble
        doubleSeparatorCheck.setSelected(Boolean.parseBoolean(config.getProperty("SEPARADOR_DOBLE" + pref, "false")));

        // Cargar formato del detalle de venta
        boldNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_NEGRITA" + pref, "true")));
        underlineNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_SUBRAYADO" + pref, "false")));
        boldLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_NEGRITA" + pref, "false")));
        underlineLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_SUBRAYADO" + pref, "false")));
        fullNameCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_NOMBRE_COMPLETO" + pref, "false")));
        halfUnitCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_OMITIR_CANTIDAD_MEDIO" + pref, "false")));
        fullLineCheck.setSelected(Boolean.parseBoolean(config.getProperty("DETALLE_LINEA_COMPLETO" + pref, "false")));

        // Cargar copias
        try {
            copiesSpinner.setValue(Integer.parseInt(config.getProperty("COPIAS", "1")));
        } catch (Exception ignore) {
        }
        // Cargar margen QR (desplaz. horizontal) para la impresora correspondiente
        try {
            qrMarginSpinner.setValue(Integer.parseInt(config.getProperty("QR_MARGEN" + pref, "0")));
        } catch (Exception ignore) {
        }

        // Persistir y actualizar vista previa
        saveSettings();
        refreshPreview();
    }

    /**
     * Muestra "Imprimir por defecto" de la impresora 2 solo si "Habilitar impresora 2" está visible,
     * y lo habilita solo si ese checkbox está marcado.
     */
    private void updateImpresora2Check() {
        if (printByDefaultCheck2 == null) {
            return;
        }
        boolean imp2Visible = secondPrinterCheck.isVisible();
        printByDefaultCheck2.setVisible(imp2Visible);
        if (!imp2Visible) {
            return;
        }
        boolean secondOn = secondPrinterCheck.isSelected();
        printByDefaultCheck2.setEnabled(secondOn);
        if (!secondOn) {
            printByDefaultCheck2.setSelected(false);
        }
    }

    /**
     * posfijo is "" or "_2". Every key is required: getProperty without a default returns null for
     * an absent key, which makes charAt, parseInt or toString throw, and an empty LINE_CHARACTER
     * fails at charAt(0). It also overwrites the showFlags field.
     */
    private void loadSettings(Properties config, String posfijo) {
        showFlags = config.getProperty("MOSTRAR" + posfijo);
        printEnabled = showFlags.charAt(0) == '1';
        logoSize = Integer.parseInt(config.getProperty("LOGO_SIZE" + posfijo));
        logoMargin = Integer.parseInt(config.getProperty("LOGO_MARGEN" + posfijo));
        fontName = config.getProperty("FONT_NAME" + posfijo);
        fontSize = Integer.parseInt(config.getProperty("FONT_SIZE" + posfijo));
        lineCharacter = config.getProperty("LINE_CHARACTER" + posfijo).charAt(0);
        printerName = config.get("PRINTER_NAME" + posfijo).toString();
        xPosition = Integer.parseInt(config.get("X_POSITION" + posfijo).toString());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Regenerates immediately instead of waiting for the timer, so the printed ticket matches
        // the current widgets even when they were never saved.
        if (e.getSource() == printButton) {
            // regenerar plantilla con los ajustes actuales
            refreshTicketWithConfig();
            if (ticketPrinter != null) {
                ticketPrinter.print();
            }
        }

        if (e.getSource() == chooseImageButton) {
            String ruta_imagen;
            // An empty path means no image was chosen and nothing happens. When AppUtils.saveLogo
            // succeeds, saveSettings persists the settings and redraws the preview with the new
            // logo.
            if (!(ruta_imagen = AppUtils.chooseImagePath(this)).isEmpty()) {
                if (AppUtils.saveLogo(ruta_imagen)) {
                    saveSettings(); // saveSettings también actualiza la preview
                } else {
                    AppUtils.showError("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
                }
            }
        }

        // Reloads config from the store, replacing the in-memory map and any preview-only edits,
        // then overwrites the five header fields from the unsuffixed printer-1 keys whichever
        // printer is selected. The text changes fire the document listener, so the preview
        // refreshes after the timer delay.
        if (e.getSource().equals(syncButton)) {
            config = AppUtils.getPrinterProperties();

            titleField.setText(config.get("TITULO").toString());
            subtitleField.setText(config.get("SUBTITULO").toString());
            addressField.setText(config.get("DIRECCION").toString());
            phoneField.setText(config.get("TELEFONO").toString());
            rfcField.setText(config.get("RFC").toString());
        }

        if (e.getSource() == saveButton) {
            saveSettings(); // saveSettings ya realiza el refresh
            AppUtils.showMessage(AppStrings.UPDATE_NOUN_LABEL,
                    "DATOS ACTUALIZADOS CORRECTAMENTE",
                    5);
        }
    }

    /**
     * Writes each widget value through AppUtils.setTicketField under the active suffix, then
     * reloads config and reconfigures ticketPrinter. A few keys are written without a suffix:
     * IMPRIMIR_PROCESAR_VENTA, DOBLE_IMPRESION_CREDITO, COPIAS, HABILITAR_IMPRESORA_2 and
     * IMPRIMIR_PROCESAR_VENTA_IMP2. They are global to both printers.
     */
    private void saveSettings() {
        String pref = "";
        if (printerToggle.getText().equalsIgnoreCase(AppStrings.PRINTER_LABEL + " 2")) {
            pref = "_2";
        }

        // Guardar variables textuales usando el posfijo correspondiente
        AppUtils.setTicketField("TITULO" + pref, titleField.getText());
        AppUtils.setTicketField("SUBTITULO" + pref, subtitleField.getText());
        AppUtils.setTicketField("DIRECCION" + pref, addressField.getText());
        AppUtils.setTicketField("TELEFONO" + pref, phoneField.getText());
        AppUtils.setTicketField("RFC" + pref, rfcField.getText());
        AppUtils.setTicketField("PIE_PAGINA_1" + pref, footer1Field.getText());
        AppUtils.setTicketField("PIE_PAGINA_2" + pref, footer2Field.getText());
        AppUtils.setTicketField("PIE_PAGINA_3" + pref, footer3Field.getText());

        // Guardar selección de impresora correspondiente
        AppUtils.setTicketField("PRINTER_NAME" + pref, printerSelector.getSelectedPrinter());

        // These two boxes are hidden while printer 2 is selected, but their last values are still
        // written on every save.
        AppUtils.setTicketField("IMPRIMIR_PROCESAR_VENTA", printTicketCheck.isSelected() + "");
        AppUtils.setTicketField("DOBLE_IMPRESION_CREDITO", doublePrintCheck.isSelected() + "");
        AppUtils.setTicketField("FONT_NAME" + pref, fontCombo.getSelectedItem().toString());
        AppUtils.setTicketField("X_POSITION" + pref, xPositionSpinner.getValue().toString());
        AppUtils.setTicketField("FONT_SIZE" + pref, fontSizeSpinner.getValue().toString());

        // Guardar flags de visualización y formato
        AppUtils.setTicketField("MOSTRAR" + pref, getMostrarCode());
        // The whole combo entry is stored, for example "-----". Readers use only its first
        // character.
        AppUtils.setTicketField("LINE_CHARACTER" + pref, separatorCombo.getSelectedItem().toString());
        AppUtils.setTicketField("DETAIL_FORMAT" + pref, detailFormatCombo.getSelectedItem().toString());
        AppUtils.setTicketField("LOGO_MARGEN" + pref, logoMarginSpinner.getValue().toString());
        AppUtils.setTicketField("LOGO_SIZE" + pref, logoSizeSpinner.getValue().toString());
        AppUtils.setTicketField("NEGRITA" + pref, getNegritaCode());
        // Alignment is always written as nine zeros; no widget on this panel edits it.
        AppUtils.setTicketField("ALINEACION" + pref, "000000000");
        AppUtils.setTicketField("TAMANO" + pref, getTamanoCode());

        // Persistir palabras a omitir (por impresora)
        AppUtils.setTicketField("PALABRAS_OMITIR" + pref, omitWordsArea.getText().trim());

        // Persistir QR
        AppUtils.setTicketField("QR_MOSTRAR" + pref, String.valueOf(printQrCheck.isSelected()));
        AppUtils.setTicketField("IMPRIMIR_DATOS_FISCALES_SAT" + pref, String.valueOf(fiscalQrCheck.isSelected()));

        AppUtils.setTicketField("QR_URL" + pref, qrUrlField.getText().trim());
        // Persistir margen horizontal del QR
        AppUtils.setTicketField("QR_MARGEN" + pref, String.valueOf(qrMarginSpinner.getValue()));

        // Persistir separador doble
        AppUtils.setTicketField("SEPARADOR_DOBLE" + pref, String.valueOf(doubleSeparatorCheck.isSelected()));

        // Persistir formato del detalle de venta
        AppUtils.setTicketField("DETALLE_NOMBRE_NEGRITA" + pref, String.valueOf(boldNameCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_NOMBRE_SUBRAYADO" + pref, String.valueOf(underlineNameCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_LINEA_NEGRITA" + pref, String.valueOf(boldLineCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_LINEA_SUBRAYADO" + pref, String.valueOf(underlineLineCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_NOMBRE_COMPLETO" + pref, String.valueOf(fullNameCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_OMITIR_CANTIDAD_MEDIO" + pref, String.valueOf(halfUnitCheck.isSelected()));
        AppUtils.setTicketField("DETALLE_LINEA_COMPLETO" + pref, String.valueOf(fullLineCheck.isSelected()));

        // Persistir copias
        AppUtils.setTicketField("COPIAS", copiesSpinner.getValue().toString());

        // Persistir etiquetas de totales (por impresora)
        AppUtils.setTicketField("ETIQUETA_CLIENTE" + pref, clientLabelField.getText().trim());
        AppUtils.setTicketField("ETIQUETA_TOTAL" + pref, totalLabelField.getText().trim());
        AppUtils.setTicketField("ETIQUETA_RECIBIDO" + pref, receivedLabelField.getText().trim());
        AppUtils.setTicketField("ETIQUETA_CAMBIO" + pref, changeLabelField.getText().trim());
        AppUtils.setTicketField("ETIQUETA_PENDIENTE" + pref, pendingLabelField.getText().trim());

        // Persistir HABILITAR_IMPRESORA_2
        AppUtils.setTicketField("HABILITAR_IMPRESORA_2", secondPrinterCheck.isSelected() + "");
        // Solo si "Habilitar impresora 2" está ON guardamos "Imprimir por defecto" impresora 2
        AppUtils.setTicketField("IMPRIMIR_PROCESAR_VENTA_IMP2", String.valueOf(secondPrinterCheck.isSelected() && printByDefaultCheck2.isSelected()));

        // Regenerar plantilla y preview con los ajustes guardados
        ticketPrinter.clearItems();
        config = AppUtils.getPrinterProperties();
        // The same suffix chosen at the top picks which stored settings become the cached fields
        // and printerName passed to configure.
        if (pref.isEmpty()) {
            loadSettings(config, "");
        } else {
            loadSettings(config, "_2");
        }
        ticketPrinter.configure(config, printerName, pref);

        // Actualizar plantilla y preview
        buildSampleTicket();
        ticketPrinter.refresh();

        // Actualizar preview wrapper (left) con la versión actualizada del ticketPreview
        refreshPreview();
        super.revalidate();
        super.repaint();
    }

    /**
     * The printer only uses the first character of the stored separator (the default is "_"), so
     * the entry starting with that character is selected; with none, the selection stays.
     */
    private void selectSeparator(String lineChar) {
        // The loop does not break, so the last matching entry wins. The six entries have distinct
        // first characters, so at most one matches.
        for (int i = 0; i < separatorCombo.getItemCount(); i++) {
            if (!lineChar.isEmpty() && separatorCombo.getItemAt(i).toString().charAt(0) == lineChar.charAt(0)) {
                separatorCombo.setSelectedIndex(i);
            }
        }
    }

    /**
     * Regenera la vista previa y fuerza que el wrapper usado en el panel IZQUIERDO se mantenga en BorderLayout.CENTER y ocupe el espacio
     * disponible.
     */
    private void refreshPreview() {
        // Does nothing while the preview is hidden or before the scroll pane and printer exist.
        // That includes the early call in the constructor and any call made while hiding.
        if (previewToggle == null || !previewToggle.isSelected() || previewScroll == null || ticketPrinter == null) {
            return;
        }
        ticketPreview = ticketPrinter.getPreview(); // obtener la preview más reciente

        // generar la imagen renderizada del preview usando su BufferedImage
        ticketPrinter.refresh(); // forzar redibujo
        BufferedImage img = ticketPreview.copyBuffer();

        // en lugar de reemplazar el viewport con el panel directamente, rellenar previewHolder centrado
        if (previewHolder != null) {
            previewHolder.removeAll();
            if (img != null) {
                previewHolder.add(new JLabel(new ImageIcon(img)));
            } else {
                previewHolder.add(ticketPreview);
            }
            previewHolder.revalidate();
            previewHolder.repaint();
        } else {
            // sin contenedor: usar el viewport directamente
            if (img != null) {
                previewScroll.setViewportView(new JLabel(new ImageIcon(img)));
            } else {
                previewScroll.setViewportView(ticketPreview);
            }
        }

        previewScroll.getVerticalScrollBar().setUnitIncrement(40); // ajustar velocidad de scroll principal
    }

    /**
     * Copies the same per-printer keys as saveSettings into the in-memory config only, so the
     * preview reflects unsaved edits. It does not touch the printer name, the copies count or the
     * global sale checkboxes.
     */
    private void storeSettingsToConfig() {
        String pref = printerToggle.getText().equalsIgnoreCase(AppStrings.PRINTER_LABEL + " 2") ? "_2" : "";
        config.setProperty("TITULO" + pref, titleField.getText());
        config.setProperty("SUBTITULO" + pref, subtitleField.getText());
        config.setProperty("DIRECCION" + pref, addressField.getText());
        config.setProperty("TELEFONO" + pref, phoneField.getText());
        config.setProperty("RFC" + pref, rfcField.getText());
        config.setProperty("PIE_PAGINA_1" + pref, footer1Field.getText());
        config.setProperty("PIE_PAGINA_2" + pref, footer2Field.getText());
        config.setProperty("PIE_PAGINA_3" + pref, footer3Field.getText());
        config.setProperty("MOSTRAR" + pref, getMostrarCode());
        config.setProperty("NEGRITA" + pref, getNegritaCode());
        config.setProperty("ALINEACION" + pref, "000000000");
        config.setProperty("TAMANO" + pref, getTamanoCode());
        config.setProperty("PALABRAS_OMITIR" + pref, omitWordsArea.getText().trim());
        config.setProperty("QR_MOSTRAR" + pref, String.valueOf(printQrCheck.isSelected()));
        config.setProperty("IMPRIMIR_DATOS_FISCALES_SAT" + pref, String.valueOf(fiscalQrCheck.isSelected()));

        config.setProperty("QR_URL" + pref, qrUrlField.getText().trim());
        // Margen horizontal QR para vista previa
        config.setProperty("QR_MARGEN" + pref, String.valueOf(qrMarginSpinner.getValue()));
        // Separador doble para vista previa
        config.setProperty("SEPARADOR_DOBLE" + pref, String.valueOf(doubleSeparatorCheck.isSelected()));
        // Formato del detalle para vista previa
        config.setProperty("DETALLE_NOMBRE_NEGRITA" + pref, String.valueOf(boldNameCheck.isSelected()));
        config.setProperty("DETALLE_NOMBRE_SUBRAYADO" + pref, String.valueOf(underlineNameCheck.isSelected()));
        config.setProperty("DETALLE_LINEA_NEGRITA" + pref, String.valueOf(boldLineCheck.isSelected()));
        config.setProperty("DETALLE_LINEA_SUBRAYADO" + pref, String.valueOf(underlineLineCheck.isSelected()));
        config.setProperty("DETALLE_NOMBRE_COMPLETO" + pref, String.valueOf(fullNameCheck.isSelected()));
        config.setProperty("DETALLE_OMITIR_CANTIDAD_MEDIO" + pref, String.valueOf(halfUnitCheck.isSelected()));
        config.setProperty("DETALLE_LINEA_COMPLETO" + pref, String.valueOf(fullLineCheck.isSelected()));
        // Etiquetas de totales para vista previa
        config.setProperty("ETIQUETA_CLIENTE" + pref, clientLabelField.getText().trim());
        config.setProperty("ETIQUETA_TOTAL" + pref, totalLabelField.getText().trim());
        config.setProperty("ETIQUETA_RECIBIDO" + pref, receivedLabelField.getText().trim());
        config.setProperty("ETIQUETA_CAMBIO" + pref, changeLabelField.getText().trim());
        config.setProperty("ETIQUETA_PENDIENTE" + pref, pendingLabelField.getText().trim());
        config.setProperty("FONT_NAME" + pref, fontCombo.getSelectedItem().toString());
        config.setProperty("X_POSITION" + pref, xPositionSpinner.getValue().toString());
        config.setProperty("FONT_SIZE" + pref, fontSizeSpinner.getValue().toString());
        config.setProperty("LINE_CHARACTER" + pref, separatorCombo.getSelectedItem().toString());
        config.setProperty("DETAIL_FORMAT" + pref, detailFormatCombo.getSelectedItem().toString());
        config.setProperty("LOGO_MARGEN" + pref, logoMarginSpinner.getValue().toString());
        config.setProperty("LOGO_SIZE" + pref, logoSizeSpinner.getValue().toString());
    }

    /** Genera la plantilla del ticket de ejemplo con la configuración actual, actualiza la vista previa. */
    private void refreshTicketWithConfig() {
        if (ticketPrinter == null) {
            return;
        }
        // Limpiar y reconfigurar
        ticketPrinter.clearItems();
        storeSettingsToConfig();
        String pref = printerToggle != null && printerToggle.getText().equalsIgnoreCase(AppStrings.PRINTER_LABEL + " 2") ? "_2" : "";
        ticketPrinter.configure(config, printerName, pref);
        buildSampleTicket();
        ticketPrinter.refresh();
        refreshPreview();
    }

    /** Reinicia el timer de refresh para evitar refreshes excesivos mientras se escribe. */
    private void restartRefreshTimer() {
        // Stopping before starting resets the full 350 ms delay, so the refresh runs only after
        // input pauses.
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer.start();
        }
    }

    /** Construye el ticket de ejemplo usando las etiquetas y configuración actual. */
    private void buildSampleTicket() {
        // Visibility is read from config rather than straight from the checkboxes. It reflects box
        // changes only after storeSettingsToConfig or saveSettings has written MOSTRAR. At startup
        // it is the stored value.
        if (printerToggle.getText().equalsIgnoreCase(AppStrings.PRINTER_LABEL + " 1")) {
            showFlags = config.getProperty("MOSTRAR", "000111100");
        } else {
            showFlags = config.getProperty("MOSTRAR_2", "000111100");
        }

        // Asegurar que showFlags esté completo
        if (showFlags.length() < 9) {
            showFlags = "000111100";
        }

        // Obtener etiquetas de los campos editables
        String labelCliente = clientLabelField.getText().trim();
        if (labelCliente.isEmpty()) {
            labelCliente = "CLIENTE";
        }
        String labelTotal = totalLabelField.getText().trim();
        if (labelTotal.isEmpty()) {
            labelTotal = "TOTAL";
        }
        String labelRecibido = receivedLabelField.getText().trim();
        if (labelRecibido.isEmpty()) {
            labelRecibido = "RECIBIDO";
        }
        String labelCambio = changeLabelField.getText().trim();
        if (labelCambio.isEmpty()) {
            labelCambio = "CAMBIO";
        }
        String labelPendiente = pendingLabelField.getText().trim();
        if (labelPendiente.isEmpty()) {
            labelPendiente = "PENDIENTE";
        }

        // MOSTRAR indica qué líneas se imprimen (0-8 para encabezado y pie)
        // El detalle de venta de ejemplo se muestra siempre
        // Usar separador sencillo o doble según configuración
        boolean isDouble = doubleSeparatorCheck.isSelected();
        // Titulo renglon 1
        addSampleLine(1, titleField.getText());
        // Subtitulo renglon 2
        addSampleLine(2, subtitleField.getText());
        // Direccion renglon 3
        addSampleLine(3, addressField.getText());
        // Telefono renglon 4
        addSampleLine(4, phoneField.getText());
        // RFC renglon 5
        addSampleLine(5, rfcField.getText());
        // The separator style chosen here is reused for all four separators, so the sample always
        // has matching single or double lines.
        if (isDouble) {
            ticketPrinter.addDoubleSeparator();
        } else {
            ticketPrinter.addSeparator();
        }
        // SIEMPRE mostrar detalle de venta de ejemplo
        ticketPrinter.addText("TICKET : #12345");
        ticketPrinter.addRawText("LE ATENDIO: EMPLEADO 1");
        ticketPrinter.addText(AppUtils.formatDate(new Date()));
        ticketPrinter.addText(labelCliente + " : 1 PUBLICO GENERAL");
        if (isDouble) {
            ticketPrinter.addDoubleSeparator();
        } else {
            ticketPrinter.addSeparator();
        }
        // Aplicar formato del detalle de venta según checkboxes
        int boldContent = boldNameCheck.isSelected() ? 1 : 0;
        boolean underlineContent = underlineNameCheck.isSelected();
        boolean fullName = fullNameCheck.isSelected();  // completo para nombre del producto (salto de línea)
        // Formato y opciones de la línea de presentación
        int boldLine = boldLineCheck.isSelected() ? 1 : 0;
        boolean underlineLine = underlineLineCheck.isSelected();
        boolean fullLine = fullLineCheck.isSelected();  // completo para la línea cantidad+unidad+precio+subtotal
        // Líneas de ejemplo para cada formato
        String lineaEjplo1 = "   1 PIEZA   $10.00   $10.00";
        String lineaEjplo2 = "   1 PIEZA      $10.00      $10.00";
        // Detalle de venta según el formato seleccionado
        if (detailFormatCombo.getSelectedIndex() == 0) {
            ticketPrinter.addText("DESCRIPCION");
            ticketPrinter.addText("   CANT.   UNIDAD   PRECIO IMPORTE");
            // Nombre del producto
            if (fullName) {
                ticketPrinter.addRawFormattedText(
                        "PRODUCTO DE EJEMPLO",
                        boldContent, underlineContent, false);
            } else {
                ticketPrinter.addFormattedText(
                        "PRODUCTO DE EJEMPLO",
                        boldContent, underlineContent, true);
            }
            // Línea cantidad+unidad+precio+subtotal
            if (fullLine) {
                ticketPrinter.addRawFormattedText(lineaEjplo1, boldLine, underlineLine, underlineLine);
            } else {
                ticketPrinter.addFlaggedText(lineaEjplo1, boldLine, underlineLine, false, underlineLine);
            }
        }
        if (detailFormatCombo.getSelectedIndex() == 1) {
            ticketPrinter.addText("DESCRIPCION");
            ticketPrinter.addText("   CANT.   UNIDAD   PRECIO IMPORTE");
            // Nombre del producto
            if (fullName) {
                ticketPrinter.addRawFormattedText(
                        "PRODUCTO DE EJEMPLO",
                        boldContent, underlineContent, false);
            } else {
                ticketPrinter.addFormattedText(
                        "PRODUCTO DE EJEMPLO",
                        boldContent, underlineContent, true);
            }
            // Línea cantidad+unidad+precio+subtotal
            if (fullLine) {
                ticketPrinter.addRawFormattedText(lineaEjplo2, boldLine, underlineLine, underlineLine);
            } else {
                ticketPrinter.addFlaggedText(lineaEjplo2, boldLine, underlineLine, false, underlineLine);
            }
        }
        // Independent of the chosen format. It appends a second sample product whose quantity is
        // shown as "-", using the half-unit line that matches the selected format.
        if (halfUnitCheck.isSelected()) {
            if (fullName) {
                ticketPrinter.addRawFormattedText("EJEMPLO DE 1/2", boldContent, underlineContent, false);
            } else {
                ticketPrinter.addFormattedText("EJEMPLO DE 1/2", boldContent, underlineContent, true);
            }
            // Solo cantidad (-) + unidad + precio; subtotal alineado bajo IMPORTE
            String lineaHalfEjplo1 = "   -      1/2 PAQUETE      $5.00      $10.00";
            String lineaHalfEjplo2 = "   - 1/2 PAQUETE $5.00 $10.00";
            if (detailFormatCombo.getSelectedIndex() == 0) {
                if (fullLine) {
                    ticketPrinter.addRawFormattedText(lineaHalfEjplo1, boldLine, underlineLine, underlineLine);
                } else {
                    ticketPrinter.addFlaggedText(lineaHalfEjplo1, boldLine, underlineLine, false, underlineLine);
                }
            } else {
                if (fullLine) {
                    ticketPrinter.addRawFormattedText(lineaHalfEjplo2, boldLine, underlineLine, underlineLine);
                } else {
                    ticketPrinter.addFlaggedText(lineaHalfEjplo2, boldLine, underlineLine, false, underlineLine);
                }
            }
        }
        if (isDouble) {
            ticketPrinter.addDoubleSeparator();
        } else {
            ticketPrinter.addSeparator();
        }
        // Totales de ejemplo usando etiquetas personalizadas
        ticketPrinter.addText("FORMA DE PAGO : EFECTIVO");
        ticketPrinter.addIndentedText(labelTotal + " : $10.00", 1);
        ticketPrinter.addText(labelRecibido + " : $20.00");
        ticketPrinter.addText(labelCambio + " : $10.00");
        ticketPrinter.addText(labelPendiente + " : $0.00");
        if (isDouble) {
            ticketPrinter.addDoubleSeparator();
        } else {
            ticketPrinter.addSeparator();
        }
        // Footer renglon 1
        addSampleLine(6, footer1Field.getText());
        // Footer renglon 2
        addSampleLine(7, footer2Field.getText());
        // Footer renglon 3
        addSampleLine(8, footer3Field.getText());
    }

    /** Agrega una línea del formulario de encabezado/pie al ticket de ejemplo; index = posición del campo en showFlags */
    private void addSampleLine(int index, String value) {
        // A line prints only when showFlags is long enough, its flag at index is '1', and value is
        // not null. An empty string still prints.
        if (showFlags.length() <= index) {
            return;
        }
        if (showFlags.charAt(index) != '1') {
            return;
        }
        if (value == null) {
            return;
        }
        // index-1 es el índice en boldCheckBoxes/sizeCheckBoxes (0=titulo, 1=subtitulo, 2=direccion, 3=telefono, 4=rfc, 5=pie1, 6=pie2, 7=pie3)
        int logicalIdx = index - 1;
        int style = (logicalIdx < boldCheckBoxes.length && boldCheckBoxes[logicalIdx].isSelected()) ? 1 : 0;
        // Enlarged lines use fontSize + 2, for example a cached size of 10 gives 12. null leaves
        // the printer's default size. Show comes from showFlags (config), while bold and size come
        // from the live checkboxes.
        Integer customSize = (logicalIdx < sizeCheckBoxes.length && sizeCheckBoxes[logicalIdx].isSelected()) ? fontSize + 2 : null;
        ticketPrinter.addStyledText(value, style, 0, customSize);
    }

    @Override
    public final void update(Observable o, Object arg) {
        // arg must be a BusinessSettingsPanel, or the cast throws ClassCastException. The new
        // texts fire the document listener and refresh the preview, but they are persisted only
        // when the user saves.
        BusinessSettingsPanel bsp = (BusinessSettingsPanel) arg;
        titleField.setText(bsp.getNombre());
        subtitleField.setText(bsp.getGiro());
        addressField.setText(bsp.getDireccion());
        rfcField.setText(bsp.getRfc());
        phoneField.setText(bsp.getTelefono());
    }
}
