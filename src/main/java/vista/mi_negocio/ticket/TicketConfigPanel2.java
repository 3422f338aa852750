/*
 * Edits receipt print settings in Swing: every control starts from AppUtils.purchaseSettings, and
 * a ReceiptPrinter2 fed with sample lines shows the result. Each edit restarts a one-shot 350 ms
 * timer. When it fires, the controls are copied into the in-memory Properties and the sample is
 * cleared, rebuilt and, if the preview is shown, redrawn. Saving writes each value through
 * AppUtils.setLibroField and rebuilds from the reread settings, while printing applies the unsaved
 * screen values first. The MOSTRAR, NEGRITA and TAMANO strings keep one '0' or '1' per checkbox,
 * in row order.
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
import java.awt.GridLayout;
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
 * Acts as its own listener for three kinds of event: actionPerformed handles the four buttons,
 * itemStateChanged handles the preview toggle, and update handles the Observable feed of business
 * data. All other controls use lambdas or the shared DocumentListener, and these only call
 * scheduleRefresh.
 */
public final class TicketConfigPanel2 extends JPanel implements ActionListener, ItemListener, Observer {

    /**
     * Current settings. The constructor and renderSampleTicket read them, copyFieldsToSettings
     * overwrites them in memory, and a save or the sync button replaces them with a fresh
     * AppUtils.purchaseSettings().
     */
    private Properties propiedades;

    /**
     * One-shot debounce timer. It stays null until the end of the constructor, so any
     * scheduleRefresh call during construction does nothing.
     */
    private Timer refreshTimer;

    private JPanel panelPrincipal;
    private JPanel panelPresentacion;
    private JPanel panelBotones;
    private IconButton guardarBtn;
    private IconButton actualizarBtn;
    private IconButton imprimirBtn;
    private IconButton agregarImagenBtn;

    private IconLabel IMPRESORA;
    private IconLabel TITULO;
    private IconLabel SUBTITULO;
    private IconLabel DIRECCION;
    private IconLabel RFC;
    private IconLabel TELEFONO;
    private IconLabel PIE1;
    private IconLabel PIE2;
    private IconLabel PIE3;
    private RestrictedTextField tituloField, subtituloField, direccionField, rfcField, telefonoField, pie1Field, pie2Field, pie3Field;
    private PrinterPanel seleccionarImpresora;
    private JComboBox formatoDetalleCombo;
    private JComboBox tipoLetraCombo;
    private JComboBox separadorCombo;
    private IntegerSpinner margenSpinner;
    private IntegerSpinner logoMargenSpinner;
    private IntegerSpinner tamanoLetraSpinner;
    private IntegerSpinner tamanoLogoSpinner;
    private IntegerSpinner copiasSpinner;
    private IntegerSpinner qrMargenSpinner;

    /**
     * One VER checkbox per MOSTRAR flag. Index 0 is the logo, 1-5 are the header rows and 6-8 are
     * the footers.
     */
    private JCheckBox[] verChecks;
    /**
     * Bold and size checks have eight entries each, one per text row, so their index is the VER
     * index minus one.
     */
    private JCheckBox[] negritaChecks;
    private JCheckBox[] tamanoChecks;
    /**
     * Last MOSTRAR string read. addSampleLine checks this string, not the checkboxes, so it only
     * follows the screen after copyFieldsToSettings and renderSampleTicket have run.
     */
    private String cadenaVer;
    private String cadenaNegrita;
    private String cadenaTamano;

    private UpperCaseTextArea palabrasOmitirTextArea;
    private JScrollPane scrollOmitir;
    private JCheckBox qrMostrarCheck;
    private RestrictedTextField qrUrlField;
    
    private JCheckBox separadorDobleCheck;
    private JCheckBox detalleNombreNegritaCheck;
    private JCheckBox detalleNombreSubrayadoCheck;
    private JCheckBox detalleNombreCompletoCheck;
    private JCheckBox detalleLineaNegritaCheck;
    private JCheckBox detalleLineaSubrayadoCheck;
    private JCheckBox detalleLineaCompletoCheck;
    /**
     * Builds the sample receipt. It is created once in the constructor and reconfigured with setup
     * after each save or reload rather than recreated.
     */
    private ReceiptPrinter2 ticketRenderer;
    /**
     * Preview component taken from ticketRenderer.getPreview() on each refreshPreview.
     */
    private ReceiptPanel previewImage;
    private JToggleButton editorTicketBtn;

    private JScrollPane scrollEditor;
    private JScrollPane scrollPreview;
    private JPanel panelPreview;

    /**
     * Printer name passed to ticketRenderer when it is created and on each setup.
     */
    private String nombreImpresora;

    private static final Color GRIS_CLARO = new Color(240, 240, 240);

    private static final Color AZUL = new Color(70, 130, 180);

    private static final Color GRIS = new Color(100, 100, 100);

    /**
     * Cell padding shared by every gbc call in the grid panels.
     */
    private static final Insets MARGENES = new Insets(3, 6, 3, 6);

    /**
     * Minimum size of every checkbox. Its height also fixes the preferred height of the detail and
     * QR checks.
     */
    private static final Dimension TAMANO_CHECKBOX = new Dimension(42, 26);
    /**
     * Base font size for sample lines. A row with its size check on is drawn at this size plus 2,
     * so 9 gives 11.
     */
    private int tamañoletra;

    /**
     * Builds all controls from the stored settings, lays them out, creates the renderer and the
     * sample, and only then registers listeners and the timer. Because values are set before any
     * listener exists, loading them schedules no refresh. Stored numbers go through
     * Integer.parseInt, so a non-numeric value throws NumberFormatException out of the
     * constructor. QR_MARGEN is the exception and falls back to 0.
     */
    public TicketConfigPanel2() {
        super(new BorderLayout());
        propiedades = AppUtils.purchaseSettings();
        editorTicketBtn = new JToggleButton("");
        editorTicketBtn.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        tipoLetraCombo = new JComboBox();
        tipoLetraCombo.addItem("TimesRoman");
        tipoLetraCombo.addItem("Monospaced");
        tipoLetraCombo.addItem("Serif");
        tipoLetraCombo.addItem(AppStrings.FONT_FAMILY);
        // The last item equal to FONT_NAME is selected. With no match, the first item added
        // ("TimesRoman") stays selected, because a JComboBox selects the first item added to an
        // empty model.
        String fontName = propiedades.getProperty("FONT_NAME", AppStrings.FONT_FAMILY);
        for (int i = 0; i < tipoLetraCombo.getItemCount(); i++) {
            if (tipoLetraCombo.getItemAt(i).equals(fontName)) {
                tipoLetraCombo.setSelectedIndex(i);
            }
        }

        // Each entry is five copies of one character. The whole string is what gets stored under
        // LINE_CHARACTER, e.g. "-----".
        separadorCombo = new JComboBox();
        separadorCombo.addItem("     ");
        separadorCombo.addItem("-----");
        separadorCombo.addItem("_____");
        separadorCombo.addItem("=====");
        separadorCombo.addItem("*****");
        separadorCombo.addItem(".....");
        // The printer only uses the first character of the stored value (the default is "_"), so
        // the entry starting with that character is selected; with no match the first entry
        // (blanks) stays selected.
        String lineChar = propiedades.getProperty("LINE_CHARACTER", "_");
        for (int i = 0; i < separadorCombo.getItemCount(); i++) {
            if (!lineChar.isEmpty() && separadorCombo.getItemAt(i).toString().charAt(0) == lineChar.charAt(0)) {
                separadorCombo.setSelectedIndex(i);
            }
        }
        // Spinner values come from X_POSITION, LOGO_MARGEN, FONT_SIZE and LOGO_SIZE, with defaults
        // 5, 30, 9 and 120.
        margenSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("X_POSITION", "5")), 0, 50, 1);
        logoMargenSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("LOGO_MARGEN", "30")), 0, 50, 1);
        tamanoLetraSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("FONT_SIZE", "9")), 5, 18, 1);
        tamanoLogoSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("LOGO_SIZE", "120")), 20, 250, 1);
        panelPrincipal = new JPanel(new BorderLayout());
        panelPresentacion = new JPanel();
        panelPresentacion.setLayout(new BoxLayout(panelPresentacion, BoxLayout.Y_AXIS));
        panelPresentacion.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panelBotones = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 8));
        IMPRESORA = new IconLabel(AppStrings.PRINTER_LABEL + " : ", 25);
        seleccionarImpresora = new PrinterPanel("", false, true);
        // Preselects the stored PRINTER_NAME, which is empty by default.
        seleccionarImpresora.selectPrinter(propiedades.getProperty("PRINTER_NAME", ""));
        TITULO = new IconLabel("TITULO : ", 14);
        SUBTITULO = new IconLabel("SUBTITULO : ", 14);
        DIRECCION = new IconLabel("DIRECCIÓN : ", 14);
        RFC = new IconLabel("RFC : ", 14);
        TELEFONO = new IconLabel("TELÉFONO : ", 14);
        PIE1 = new IconLabel("PIE DE PÁGINA 1 : ", 14);
        PIE2 = new IconLabel("PIE DE PÁGINA 2 : ", 14);
        PIE3 = new IconLabel("PIE DE PÁGINA 3 : ", 14);
        tituloField = new RestrictedTextField(propiedades.getProperty("TITULO", ""), 25, 50, 14);
        subtituloField = new RestrictedTextField(propiedades.getProperty("SUBTITULO", ""), 25, 50, 14);
        direccionField = new RestrictedTextField(propiedades.getProperty("DIRECCION", ""), 25, 50, 14);
        rfcField = new RestrictedTextField(propiedades.getProperty("RFC", ""), 25, 50, 14);
        telefonoField = new RestrictedTextField(propiedades.getProperty("TELEFONO", ""), 25, 50, 14);
        pie1Field = new RestrictedTextField(propiedades.getProperty("PIE_PAGINA_1", ""), 25, 50, 14);
        pie2Field = new RestrictedTextField(propiedades.getProperty("PIE_PAGINA_2", ""), 25, 50, 14);
        pie3Field = new RestrictedTextField(propiedades.getProperty("PIE_PAGINA_3", ""), 25, 50, 14);
        actualizarBtn = new IconButton("", "/i/sync_20x20.png");
        guardarBtn = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png");
        imprimirBtn = new IconButton(AppStrings.PRINT_LABEL, "/i/print_35x35.png");
        agregarImagenBtn = new IconButton("Elegir imagen", "/i/add_img2_25x36.png", "");
        formatoDetalleCombo = new JComboBox();
        formatoDetalleCombo.addItem("FORMATO 1");
        formatoDetalleCombo.addItem("FORMATO 2");
        // Uses the same matching as the font combo. The default "FORMATO 2" is index 1, which
        // renderSampleTicket draws with wider spacing.
        String detailFormat = propiedades.getProperty("DETAIL_FORMAT", "FORMATO 2");
        for (int i = 0; i < formatoDetalleCombo.getItemCount(); i++) {
            if (formatoDetalleCombo.getItemAt(i).equals(detailFormat)) {
                formatoDetalleCombo.setSelectedIndex(i);
            }
        }
        // The default MOSTRAR "100100100" sets indexes 0, 3 and 6, so the logo, address and first
        // footer are shown. NEGRITA and TAMANO default to all zeros.
        cadenaVer = propiedades.getProperty("MOSTRAR", "100100100");
        cadenaNegrita = propiedades.getProperty("NEGRITA", "000000000");
        cadenaTamano = propiedades.getProperty("TAMANO", "000000000");
        // Creates at least nine VER checks, and a longer stored string adds more. Only indexes 0-8
        // get a place in the layout, but getShownFlags writes every one back, so extra stored
        // flags keep their values.
        int verCount = Math.max(9, this.cadenaVer.length());
        verChecks = new JCheckBox[verCount];
        for (int i = 0; i < verCount; i++) {
            verChecks[i] = new JCheckBox("VER");
            // A missing or non-'1' character leaves the box clear. A short string such as "1"
            // therefore checks only the logo.
            verChecks[i].setSelected(i < cadenaVer.length() && cadenaVer.charAt(i) == '1');
        }
        // There are only eight bold and size checks because the logo (VER index 0) has none.
        negritaChecks = new JCheckBox[8];
        tamanoChecks = new JCheckBox[8];
        for (int i = 0; i < 8; i++) {
            negritaChecks[i] = CheckBoxFactory.createBoldCheckBox();
            negritaChecks[i].setSelected(i < cadenaNegrita.length() && cadenaNegrita.charAt(i) == '1');
            tamanoChecks[i] = new JCheckBox("+");
            tamanoChecks[i].setSelected(i < cadenaTamano.length() && cadenaTamano.charAt(i) == '1');
        }
        // The words are stored trimmed under PALABRAS_OMITIR. renderSampleTicket does not use
        // them.
        palabrasOmitirTextArea = new UpperCaseTextArea(6, 50, "");
        palabrasOmitirTextArea.setText(propiedades.getProperty("PALABRAS_OMITIR", ""));
        palabrasOmitirTextArea.setLineWrap(true);
        palabrasOmitirTextArea.setWrapStyleWord(true);
        palabrasOmitirTextArea.setToolTipText("Palabras separadas por coma que no se mostrarán en el detalle");
        scrollOmitir = new JScrollPane(palabrasOmitirTextArea);
        qrMostrarCheck = new JCheckBox("IMPRIMIR QR");
        // Boolean.parseBoolean yields true only for "true" in any case. Anything else, including a
        // malformed value, reads as false.
        qrMostrarCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("QR_MOSTRAR", "false")));
        qrUrlField = new RestrictedTextField(propiedades.getProperty("QR_URL", ""), 30, 120, 20);
        qrUrlField.setToolTipText("URL para el código QR");
        separadorDobleCheck = new JCheckBox("SEPARADOR DOBLE");
        separadorDobleCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("SEPARADOR_DOBLE", "false")));
        detalleNombreNegritaCheck = CheckBoxFactory.createBoldCheckBox();
        detalleNombreNegritaCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_NOMBRE_NEGRITA", "true")));
        detalleNombreSubrayadoCheck = CheckBoxFactory.createUnderlineCheckBox();
        detalleNombreSubrayadoCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false")));
        detalleNombreCompletoCheck = new JCheckBox("COMPLETO");
        detalleNombreCompletoCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_NOMBRE_COMPLETO", "false")));
        detalleLineaNegritaCheck = CheckBoxFactory.createBoldCheckBox();
        detalleLineaNegritaCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_LINEA_NEGRITA", "false")));
        detalleLineaSubrayadoCheck = CheckBoxFactory.createUnderlineCheckBox();
        detalleLineaSubrayadoCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_LINEA_SUBRAYADO", "false")));
        detalleLineaCompletoCheck = new JCheckBox("COMPLETO");
        detalleLineaCompletoCheck.setSelected(Boolean.parseBoolean(propiedades.getProperty("DETALLE_LINEA_COMPLETO", "false")));
        copiasSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("COPIAS", "1")), 1, 10, 1);
        // A non-numeric stored QR_MARGEN gives a margin of 0 here instead of an exception.
        try {
            qrMargenSpinner = new IntegerSpinner(Integer.parseInt(propiedades.getProperty("QR_MARGEN", "0")), -80, 80, 1);
        } catch (Exception ex) {
            qrMargenSpinner = new IntegerSpinner(0, -80, 80, 1);
        }

        // The header order is title, subtitle, address, phone, RFC, as flags 1-5.
        JTextField[] campos = {tituloField, subtituloField, direccionField, telefonoField, rfcField, pie1Field, pie2Field, pie3Field, qrUrlField};
        // One light gray line border is shared by all the text fields and the omit-words area.
        Border borde = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        for (JTextField campo : campos) {
            if (campo != null) {
                campo.setBorder(borde);
            }
        }

        if (palabrasOmitirTextArea != null) {
            palabrasOmitirTextArea.setBorder(borde);
        }

        // The print and save buttons get a darker outline with padding: print uses the blue tone
        // and save the gray.
        imprimirBtn.setFocusPainted(false);
        imprimirBtn.setOpaque(true);
        imprimirBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(AZUL.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        guardarBtn.setFocusPainted(false);
        guardarBtn.setOpaque(true);
        guardarBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(GRIS.darker()),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));

        // All checkboxes share a 14-point SansSerif font and the minimum size. The detail and QR
        // checks also get the fixed preferred height.
        Font refreshLabelFont = new Font("SansSerif", Font.PLAIN, 14);
        JCheckBox[] controles = {qrMostrarCheck, separadorDobleCheck, detalleNombreNegritaCheck, detalleNombreSubrayadoCheck, detalleNombreCompletoCheck, detalleLineaNegritaCheck, detalleLineaSubrayadoCheck, detalleLineaCompletoCheck};
        for (JCheckBox control : controles) {
            if (control != null) {
                control.setFont(refreshLabelFont);
                control.setMinimumSize(TAMANO_CHECKBOX);
                control.setPreferredSize(new Dimension(control.getPreferredSize().width, TAMANO_CHECKBOX.height));
            }
        }
        for (JCheckBox cb : verChecks) {
            cb.setFont(refreshLabelFont);
            cb.setMinimumSize(TAMANO_CHECKBOX);
        }
        for (JCheckBox cb : negritaChecks) {
            cb.setFont(refreshLabelFont);
            cb.setMinimumSize(TAMANO_CHECKBOX);
        }
        for (JCheckBox cb : tamanoChecks) {
            cb.setFont(refreshLabelFont);
            cb.setMinimumSize(TAMANO_CHECKBOX);
        }

        // The printer row goes in the center of panelPrincipal, and the preview toggle with the
        // sync button goes at its south. panelPrincipal is later placed at the north of this
        // panel.
        JPanel panelImpresoraRow = new JPanel(new FlowLayout());
        panelImpresoraRow.add(IMPRESORA);
        panelImpresoraRow.add(seleccionarImpresora);
        panelPrincipal.add(panelImpresoraRow);
        JPanel panelToggleActualizar = new JPanel(new FlowLayout());
        panelToggleActualizar.add(editorTicketBtn);
        panelToggleActualizar.add(actualizarBtn);
        panelPrincipal.add(panelToggleActualizar, BorderLayout.SOUTH);

        
        JPanel panelLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        panelLogo.add(new IconLabel("MARGEN : ", 14));
        panelLogo.add(logoMargenSpinner);
        panelLogo.add(new IconLabel("TAMAÑO : ", 14));
        panelLogo.add(tamanoLogoSpinner);
        panelLogo.add(agregarImagenBtn);
        // VER index 0, the logo's visibility, sits beside the logo controls rather than in a grid
        // row.
        panelLogo.add(verChecks[0]);

        JPanel panelFuente = new JPanel(new GridLayout(2, 1));
        JPanel panelFuenteRow1 = new JPanel(new FlowLayout());
        panelFuenteRow1.add(new IconLabel("MARGEN : ", 14));
        panelFuenteRow1.add(margenSpinner);
        panelFuenteRow1.add(new IconLabel("TIPO DE LETRA : ", 14));
        panelFuenteRow1.add(tipoLetraCombo);
        panelFuenteRow1.add(new IconLabel("TAMAÑO : ", 14));
        panelFuenteRow1.add(tamanoLetraSpinner);
        JPanel panelFuenteRow2 = new JPanel(new FlowLayout());
        panelFuenteRow2.add(new IconLabel("SEPARADOR : ", 14));
        panelFuenteRow2.add(separadorCombo);
        panelFuenteRow2.add(separadorDobleCheck);
        panelFuente.add(panelFuenteRow1);
        panelFuente.add(panelFuenteRow2);
        JPanel panelDetalle = new JPanel(new GridBagLayout());
        // Anchor 13 is GridBagConstraints.EAST and 17 is WEST, so labels hug the right of column 0
        // and controls the left of column 1. The omit-words pane uses fill 1 (BOTH) with weight
        // 1.0 and takes the extra width.
        panelDetalle.add(new IconLabel("FORMATO DETALLE : ", 14), gbc(0, 0, 13, 0, 0, MARGENES));
        JPanel panelFormatoDetalle = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        panelFormatoDetalle.add(formatoDetalleCombo);
        panelDetalle.add(panelFormatoDetalle, gbc(1, 0, 17, 0, 0, MARGENES));
        panelDetalle.add(new IconLabel("OMITIR (SEPARADO POR COMAS) : ", 14), gbc(0, 1, 13, 0, 0, MARGENES));
        panelDetalle.add(scrollOmitir, gbc(1, 1, 17, 1, 1.0, MARGENES));
        panelDetalle.add(new IconLabel("NOMBRE DEL PRODUCTO : ", 14), gbc(0, 2, 13, 0, 0, MARGENES));
        JPanel panelDetalleNombre = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        panelDetalleNombre.add(detalleNombreNegritaCheck);
        panelDetalleNombre.add(detalleNombreSubrayadoCheck);
        panelDetalleNombre.add(detalleNombreCompletoCheck);
        panelDetalle.add(panelDetalleNombre, gbc(1, 2, 17, 0, 0, MARGENES));
        panelDetalle.add(new IconLabel("CANT.+UNIDAD+PRECIO+IMPORTE : ", 14), gbc(0, 3, 13, 0, 0, MARGENES));
        JPanel panelDetalleLinea = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        panelDetalleLinea.add(detalleLineaNegritaCheck);
        panelDetalleLinea.add(detalleLineaSubrayadoCheck);
        panelDetalleLinea.add(detalleLineaCompletoCheck);
        panelDetalle.add(panelDetalleLinea, gbc(1, 3, 17, 0, 0, MARGENES));

        
        JPanel panelEmpresa = new JPanel(new GridBagLayout());
        // The last argument is the VER flag index. Rows 1-3 here and 6-8 in panelPie cover flags 1
        // to 8.
        addRow(panelEmpresa, 0, TITULO, tituloField, 1);
        addRow(panelEmpresa, 1, SUBTITULO, subtituloField, 2);
        addRow(panelEmpresa, 2, DIRECCION, direccionField, 3);
        // The phone is flag 4 and the RFC flag 5, matching addSampleLine(4, telefonoField) and
        // addSampleLine(5, rfcField).
        addRow(panelEmpresa, 3, TELEFONO, telefonoField, 4);
        addRow(panelEmpresa, 4, RFC, rfcField, 5);

        JPanel panelPie = new JPanel(new GridBagLayout());
        addRow(panelPie, 0, PIE1, pie1Field, 6);
        addRow(panelPie, 1, PIE2, pie2Field, 7);
        addRow(panelPie, 2, PIE3, pie3Field, 8);

        JPanel panelQr = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        panelQr.add(new IconLabel("MARGEN : ", 14));
        panelQr.add(qrMargenSpinner);
        panelQr.add(qrMostrarCheck);
        panelQr.add(qrUrlField);

        JPanel panelOpciones = new JPanel(new GridBagLayout());
        panelOpciones.add(new IconLabel("COPIAS AL IMPRIMIR : ", 14), gbc(0, 0, 13, 0, 0, MARGENES));
        panelOpciones.add(copiasSpinner, gbc(1, 0, 17, 0, 0, MARGENES));

        // Sections stack top to bottom in this order, separated by small struts, with the save and
        // print buttons last.
        panelPresentacion.add(SectionFactory.createSection("Logotipo", panelLogo));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Apariencia", panelFuente));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Encabezado", panelEmpresa));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Detalle de compra", panelDetalle));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Pie de página", panelPie));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Código QR", panelQr));
        panelPresentacion.add(Box.createVerticalStrut(6));
        panelPresentacion.add(SectionFactory.createSection("Opciones", panelOpciones));
        panelPresentacion.add(Box.createVerticalStrut(10));
        panelBotones.add(guardarBtn);
        panelBotones.add(imprimirBtn);
        panelPresentacion.add(panelBotones);

        // loadSettings must run first because it sets nombreImpresora, which create needs.
        // renderSampleTicket then needs both the renderer and all the widgets to exist.
        loadSettings(propiedades);
        ticketRenderer = ReceiptPrinter2.create(propiedades, nombreImpresora);
        renderSampleTicket();

        // The preview starts hidden, matching the toggle's initial unselected state and its hide
        // icon.
        panelPreview = new JPanel(new BorderLayout());
        panelPreview.setBackground(new Color(208, 200, 198));
        panelPreview.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(221, 221, 221), 1),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        scrollPreview = new JScrollPane(panelPreview);
        scrollPreview.setBackground(GRIS_CLARO);
        scrollPreview.setBorder(BorderFactory.createEtchedBorder());
        scrollPreview.setMinimumSize(new Dimension(260, 420));
        scrollPreview.getVerticalScrollBar().setUnitIncrement(40);
        scrollPreview.getViewport().setBackground(GRIS_CLARO);
        scrollPreview.setVisible(false);

        scrollEditor = new JScrollPane(panelPresentacion);
        scrollEditor.setBackground(GRIS_CLARO);
        scrollEditor.getViewport().setBackground(GRIS_CLARO);
        scrollEditor.getVerticalScrollBar().setUnitIncrement(24);

        super.add(panelPrincipal, BorderLayout.NORTH);
        // SectionFactory.buildSplitLayout receives the editor, button and preview panes together
        // with the toggle, and arranges them in this panel.
        SectionFactory.buildSplitLayout(this, panelPresentacion, panelBotones, scrollPreview, scrollEditor, editorTicketBtn);
        // The buttons and the toggle are routed to this class's actionPerformed and
        // itemStateChanged.
        guardarBtn.addActionListener(this);
        imprimirBtn.addActionListener(this);
        agregarImagenBtn.addActionListener(this);
        actualizarBtn.addActionListener(this);
        editorTicketBtn.addItemListener(this);

        // Insert, remove and attribute changes all just restart the timer, so typing a word
        // produces one rebuild after the last keystroke.
        DocumentListener documentListener = new DocumentListener() {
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
        // These are the same nine fields as in the border loop, and the omit-words area joins them
        // below.
        for (JTextField campo : new JTextField[]{tituloField, subtituloField, direccionField, telefonoField, rfcField, pie1Field, pie2Field, pie3Field, qrUrlField}) {
            campo.getDocument().addDocumentListener(documentListener);
        }
        if (palabrasOmitirTextArea != null) {
            palabrasOmitirTextArea.getDocument().addDocumentListener(documentListener);
        }
        for (JCheckBox cb : verChecks) {
            cb.addItemListener(event -> scheduleRefresh());
        }
        for (JCheckBox cb : negritaChecks) {
            cb.addItemListener(event -> scheduleRefresh());
        }
        for (JCheckBox cb : tamanoChecks) {
            cb.addItemListener(event -> scheduleRefresh());
        }
        qrMostrarCheck.addItemListener(event -> scheduleRefresh());
        separadorDobleCheck.addItemListener(event -> scheduleRefresh());
        detalleNombreNegritaCheck.addItemListener(event -> scheduleRefresh());
        detalleNombreSubrayadoCheck.addItemListener(event -> scheduleRefresh());
        detalleNombreCompletoCheck.addItemListener(event -> scheduleRefresh());
        detalleLineaNegritaCheck.addItemListener(event -> scheduleRefresh());
        detalleLineaSubrayadoCheck.addItemListener(event -> scheduleRefresh());
        detalleLineaCompletoCheck.addItemListener(event -> scheduleRefresh());
        formatoDetalleCombo.addItemListener(event -> scheduleRefresh());
        tipoLetraCombo.addItemListener(event -> scheduleRefresh());
        separadorCombo.addItemListener(event -> scheduleRefresh());
        // One change listener serves all six spinners.
        ChangeListener changeListener = event -> scheduleRefresh();
        logoMargenSpinner.addChangeListener(changeListener);
        tamanoLogoSpinner.addChangeListener(changeListener);
        margenSpinner.addChangeListener(changeListener);
        tamanoLetraSpinner.addChangeListener(changeListener);
        copiasSpinner.addChangeListener(changeListener);
        qrMargenSpinner.addChangeListener(changeListener);
        // A printer change also triggers a rebuild, because copyFieldsToSettings and setup carry
        // the printer name.
        seleccionarImpresora.addPrinterListener(event -> scheduleRefresh());

        // setRepeats(false) makes the timer one-shot. Each scheduleRefresh stops and restarts it,
        // so edits closer than 350 ms apart collapse into a single reloadSettings, which runs on
        // the Swing event thread.
        refreshTimer = new Timer(350, e -> reloadSettings());
        refreshTimer.setRepeats(false);
        // With the toggle still unselected this returns at once. The preview is first drawn when
        // the user shows it.
        refreshPreview();
    }

    /**
     * Builds constraints for one grid cell. Only position, anchor, fill, horizontal weight and
     * insets differ from the defaults, and null insets become zero.
     */
    private static GridBagConstraints gbc(int x, int y, int anchor, int fill, double weightx, Insets insets) {

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.anchor = anchor;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
        return constraints;
    }

    /**
     * Adds one grid row: the label, a field that stretches (fill 2 is HORIZONTAL), then the bold,
     * VER and size checks in columns 2-4. For flagIndex 4 (phone) that means negritaChecks[3],
     * verChecks[4] and tamanoChecks[3]. A Swing component has one parent, so each flagIndex from 1
     * to 8 must be used in only one row.
     */
    private void addRow(JPanel panel, int row, JComponent label, JComponent field, int flagIndex) {
        // The VER flags start with the logo at index 0; bold and size flags start with the first text row.
        int controlIndex = flagIndex - 1;
        panel.add(label, gbc(0, row, 13, 0, 0, MARGENES));
        panel.add(field, gbc(1, row, 17, 2, 1.0, MARGENES));
        panel.add(negritaChecks[controlIndex], gbc(2, row, 10, 0, 0, MARGENES));
        panel.add(verChecks[flagIndex], gbc(3, row, 10, 0, 0, MARGENES));
        panel.add(tamanoChecks[controlIndex], gbc(4, row, 10, 0, 0, MARGENES));
    }

    /**
     * Produces MOSTRAR with one character per VER check, in index order. With the logo and title
     * checked and the rest clear, the result is "110000000".
     */
    private String getShownFlags() {
        StringBuilder builder = new StringBuilder();
        for (JCheckBox cb : verChecks) {
            builder.append(cb.isSelected() ? "1" : "0");
        }
        return builder.toString();
    }

    /**
     * Produces NEGRITA as eight characters, with index 0 for the title row and index 7 for the
     * last footer.
     */
    private String getBoldFlags() {
        StringBuilder builder = new StringBuilder();
        for (JCheckBox cb : negritaChecks) {
            builder.append(cb.isSelected() ? "1" : "0");
        }
        return builder.toString();
    }

    /**
     * Produces TAMANO in the same eight-row order as getBoldFlags.
     */
    private String getSizeFlags() {
        StringBuilder builder = new StringBuilder();
        for (JCheckBox cb : tamanoChecks) {
            builder.append(cb.isSelected() ? "1" : "0");
        }
        return builder.toString();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        if (e.getSource() == editorTicketBtn) {

            if (editorTicketBtn.isSelected()) {

                editorTicketBtn.setIcon(AppUtils.loadIcon("show_25x25.png"));
                editorTicketBtn.setText("");

                scrollPreview.setVisible(true);

            } else {
                
                editorTicketBtn.setText("");
                editorTicketBtn.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                scrollPreview.setVisible(false);

            }
            refreshPreview();
            this.revalidate();
            this.repaint();

        }
    }

    /**
     * Reads only the three values kept in fields. parseInt throws NumberFormatException on a
     * non-numeric FONT_SIZE here, whereas reloadSettings keeps the old size.
     */
    private void loadSettings(Properties settings) {
        cadenaVer = settings.getProperty("MOSTRAR", "100100100");
        tamañoletra = Integer.parseInt(settings.getProperty("FONT_SIZE", "9"));
        nombreImpresora = settings.getProperty("PRINTER_NAME", "");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == imprimirBtn) {
            // Printing first applies the on-screen values to the in-memory settings and rebuilds
            // the sample, so unsaved edits are what gets printed.
            reloadSettings();
            if (ticketRenderer != null) {
                ticketRenderer.print();
            }
        }

        if (e.getSource() == agregarImagenBtn) {
            // An empty path skips the import. After a successful import, everything is saved and
            // the sample rebuilt, without the success message that the save button shows.
            String ruta = AppUtils.chooseImagePath(this);
            if (!ruta.isEmpty()) {
                if (AppUtils.importLogo(ruta)) {
                    guardarPorBoton();
                } else {
                    AppUtils.showError("ALGO SALIO MAL", "VUELVE A SELECCIONAR EL LOGO", 3);
                }
            }
        }

        if (e.getSource().equals(actualizarBtn)) {
            // Rereads the stored settings and resets only the five header fields. Their document
            // listeners then schedule a rebuild, which copies every other current control value
            // into the new Properties.
            propiedades = AppUtils.purchaseSettings();
            tituloField.setText(propiedades.getProperty("TITULO", ""));
            subtituloField.setText(propiedades.getProperty("SUBTITULO", ""));
            direccionField.setText(propiedades.getProperty("DIRECCION", ""));
            telefonoField.setText(propiedades.getProperty("TELEFONO", ""));
            rfcField.setText(propiedades.getProperty("RFC", ""));

        }

        if (e.getSource() == guardarBtn) {
            guardarPorBoton();
            AppUtils.showSuccess(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);

        }

    }
    
    /**
     * Persists every control under the same keys that copyFieldsToSettings uses, with ALINEACION
     * always nine zeros. Afterwards the sample is built from the reread settings, so visibility
     * follows the stored MOSTRAR rather than the checkboxes directly.
     */
    private void guardarPorBoton() {
        AppUtils.setLibroField("TITULO", tituloField.getText());
        AppUtils.setLibroField("SUBTITULO", subtituloField.getText());
        AppUtils.setLibroField("DIRECCION", direccionField.getText());
        AppUtils.setLibroField("TELEFONO", telefonoField.getText());
        AppUtils.setLibroField("RFC", rfcField.getText());
        AppUtils.setLibroField("PIE_PAGINA_1", pie1Field.getText());
        AppUtils.setLibroField("PIE_PAGINA_2", pie2Field.getText());
        AppUtils.setLibroField("PIE_PAGINA_3", pie3Field.getText());
        AppUtils.setLibroField("PRINTER_NAME", seleccionarImpresora.getSelectedPrinter());
        AppUtils.setLibroField("FONT_NAME", tipoLetraCombo.getSelectedItem().toString());
        AppUtils.setLibroField("X_POSITION", margenSpinner.getValue().toString());
        AppUtils.setLibroField("FONT_SIZE", tamanoLetraSpinner.getValue().toString());
        AppUtils.setLibroField("MOSTRAR", getShownFlags());
        // Stores the full five-character entry, e.g. "-----". The constructor matches only its
        // first character when reading it back.
        AppUtils.setLibroField("LINE_CHARACTER", separadorCombo.getSelectedItem().toString());
        AppUtils.setLibroField("DETAIL_FORMAT", formatoDetalleCombo.getSelectedItem().toString());
        AppUtils.setLibroField("LOGO_MARGEN", logoMargenSpinner.getValue().toString());
        AppUtils.setLibroField("LOGO_SIZE", tamanoLogoSpinner.getValue().toString());
        AppUtils.setLibroField("NEGRITA", getBoldFlags());
        AppUtils.setLibroField("ALINEACION", "000000000");
        AppUtils.setLibroField("TAMANO", getSizeFlags());
        AppUtils.setLibroField("PALABRAS_OMITIR", palabrasOmitirTextArea.getText().trim());
        AppUtils.setLibroField("QR_MOSTRAR", String.valueOf(qrMostrarCheck.isSelected()));
        AppUtils.setLibroField("QR_URL", qrUrlField.getText().trim());
        AppUtils.setLibroField("QR_MARGEN", String.valueOf(qrMargenSpinner.getValue()));
        AppUtils.setLibroField("SEPARADOR_DOBLE", String.valueOf(separadorDobleCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_NOMBRE_NEGRITA", String.valueOf(detalleNombreNegritaCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(detalleNombreSubrayadoCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_LINEA_NEGRITA", String.valueOf(detalleLineaNegritaCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_LINEA_SUBRAYADO", String.valueOf(detalleLineaSubrayadoCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_NOMBRE_COMPLETO", String.valueOf(detalleNombreCompletoCheck.isSelected()));
        AppUtils.setLibroField("DETALLE_LINEA_COMPLETO", String.valueOf(detalleLineaCompletoCheck.isSelected()));
        AppUtils.setLibroField("COPIAS", copiasSpinner.getValue().toString());
        // Clearing first is needed because renderSampleTicket appends to whatever items the
        // renderer already holds, so skipping it would duplicate every sample line.
        ticketRenderer.clearItems();
        propiedades = AppUtils.purchaseSettings();
        loadSettings(propiedades);
        ticketRenderer.setup(propiedades, nombreImpresora);
        renderSampleTicket();
        ticketRenderer.refresh();
        refreshPreview();
        super.revalidate();
        super.repaint();
    }

    /**
     * Does nothing while the preview is hidden or before the pane and renderer exist. Otherwise it
     * takes the renderer's preview component, refreshes it, and shows a copy of its buffer as a
     * static image. If copyBuffer returns null, the live component is shown instead, and removeAll
     * ensures only one child remains.
     */
    private void refreshPreview() {

        if (editorTicketBtn == null || !editorTicketBtn.isSelected()) {
            return;
        }

        if (scrollPreview == null || ticketRenderer == null) {

            return;

        }

        previewImage = ticketRenderer.getPreview();
        ticketRenderer.refresh();
        BufferedImage buffereImage = previewImage.copyBuffer();

        panelPreview.removeAll();

        if (buffereImage != null) {
            panelPreview.add(new JLabel(new ImageIcon(buffereImage)));
        } else {
            panelPreview.add(previewImage);
        }

        panelPreview.revalidate();
        panelPreview.repaint();

        scrollPreview.getVerticalScrollBar().setUnitIncrement(40);
    }

    /**
     * Mirrors the screen into the in-memory Properties only, so nothing is persisted until
     * guardarPorBoton. The key set matches guardarPorBoton's, so preview, print and save all see
     * the same values.
     */
    private void copyFieldsToSettings() {

        propiedades.setProperty("TITULO", tituloField.getText());
        propiedades.setProperty("SUBTITULO", subtituloField.getText());
        propiedades.setProperty("DIRECCION", direccionField.getText());
        propiedades.setProperty("TELEFONO", telefonoField.getText());
        propiedades.setProperty("RFC", rfcField.getText());
        propiedades.setProperty("PIE_PAGINA_1", pie1Field.getText());
        propiedades.setProperty("PIE_PAGINA_2", pie2Field.getText());
        propiedades.setProperty("PIE_PAGINA_3", pie3Field.getText());
        propiedades.setProperty("MOSTRAR", getShownFlags());
        propiedades.setProperty("NEGRITA", getBoldFlags());
        propiedades.setProperty("ALINEACION", "000000000");
        propiedades.setProperty("TAMANO", getSizeFlags());
        propiedades.setProperty("PALABRAS_OMITIR", palabrasOmitirTextArea.getText().trim());
        propiedades.setProperty("QR_MOSTRAR", String.valueOf(qrMostrarCheck.isSelected()));
        propiedades.setProperty("QR_URL", qrUrlField.getText().trim());
        propiedades.setProperty("QR_MARGEN", String.valueOf(qrMargenSpinner.getValue()));
        propiedades.setProperty("SEPARADOR_DOBLE", String.valueOf(separadorDobleCheck.isSelected()));
        propiedades.setProperty("DETALLE_NOMBRE_NEGRITA", String.valueOf(detalleNombreNegritaCheck.isSelected()));
        propiedades.setProperty("DETALLE_NOMBRE_SUBRAYADO", String.valueOf(detalleNombreSubrayadoCheck.isSelected()));
        propiedades.setProperty("DETALLE_LINEA_NEGRITA", String.valueOf(detalleLineaNegritaCheck.isSelected()));
        propiedades.setProperty("DETALLE_LINEA_SUBRAYADO", String.valueOf(detalleLineaSubrayadoCheck.isSelected()));
        propiedades.setProperty("DETALLE_NOMBRE_COMPLETO", String.valueOf(detalleNombreCompletoCheck.isSelected()));
        propiedades.setProperty("DETALLE_LINEA_COMPLETO", String.valueOf(detalleLineaCompletoCheck.isSelected()));
        propiedades.setProperty("FONT_NAME", tipoLetraCombo.getSelectedItem().toString());
        propiedades.setProperty("X_POSITION", margenSpinner.getValue().toString());
        propiedades.setProperty("FONT_SIZE", tamanoLetraSpinner.getValue().toString());
        propiedades.setProperty("LINE_CHARACTER", separadorCombo.getSelectedItem().toString());
        propiedades.setProperty("DETAIL_FORMAT", formatoDetalleCombo.getSelectedItem().toString());
        propiedades.setProperty("LOGO_MARGEN", logoMargenSpinner.getValue().toString());
        propiedades.setProperty("LOGO_SIZE", tamanoLogoSpinner.getValue().toString());
        propiedades.setProperty("COPIAS", copiasSpinner.getValue().toString());
        propiedades.setProperty("PRINTER_NAME", seleccionarImpresora.getSelectedPrinter());
    }

    /**
     * Rebuild run by the timer and before printing, and it returns when there is no renderer. The
     * order matters: clearItems first, then copyFieldsToSettings so renderSampleTicket reads the
     * new MOSTRAR, then setup with the new settings, then the sample lines and refresh.
     */
    private void reloadSettings() {
        if (ticketRenderer == null)
         {
            return;
        }
        ticketRenderer.clearItems();
        copyFieldsToSettings();
        // Uses the current printer name, falling back to the previous one if the key is absent.
        nombreImpresora = propiedades.getProperty("PRINTER_NAME", nombreImpresora);
        try {
            // A non-numeric FONT_SIZE keeps the previous base size instead of failing.
            tamañoletra = Integer.parseInt(propiedades.getProperty("FONT_SIZE", String.valueOf(tamañoletra)));
        } catch (NumberFormatException ignored) {
        }
        ticketRenderer.setup(propiedades, nombreImpresora);
        renderSampleTicket();
        ticketRenderer.refresh();
        refreshPreview();
    }

    /**
     * Restarts the countdown. Before the timer exists it does nothing.
     */
    private void scheduleRefresh() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer.start();
        }
    }

    /**
     * Re-adds the whole sample in receipt order: header rows 1-5, a separator, fixed ticket data
     * with the current date, a separator, column titles, product name, detail line, a separator,
     * then footer rows 6-8. A MOSTRAR shorter than nine characters is replaced by the default, so
     * every flag index checked later exists.
     */
    private void renderSampleTicket() {
        cadenaVer = propiedades.getProperty("MOSTRAR", "100100100");

        if (cadenaVer.length() < 9) {
            cadenaVer = "100100100";
        }
        // Detail styles come straight from the checkboxes, not from the Properties.
        boolean separadorDoble = separadorDobleCheck.isSelected();
        boolean detalleNombreNegrita = detalleNombreNegritaCheck.isSelected();
        boolean detalleNombreSubrayado = detalleNombreSubrayadoCheck.isSelected();
        boolean detalleNombreCompleto = detalleNombreCompletoCheck.isSelected();
        boolean detalleLineaNegrita = detalleLineaNegritaCheck.isSelected();
        boolean detalleLineaSubrayado = detalleLineaSubrayadoCheck.isSelected();
        boolean detalleLineaCompleta = detalleLineaCompletoCheck.isSelected();

        // Header rows in flag order 1-5. The phone is flag 4 and the RFC flag 5.
        addSampleLine(1, tituloField.getText());
        addSampleLine(2, subtituloField.getText());
        addSampleLine(3, direccionField.getText());
        addSampleLine(4, telefonoField.getText());
        addSampleLine(5, rfcField.getText());

        // Each of the three separators is double or single according to the same check.
        if (separadorDoble) {
            ticketRenderer.addDoubleSeparator();
        } else {
            ticketRenderer.addSeparator();
        }
        ticketRenderer.addText("TICKET : #12345");
        ticketRenderer.addRawText("LE ATENDIO: EMPLEADO 1");
        ticketRenderer.addText(AppUtils.formatDate(new Date()));
        ticketRenderer.addText(AppStrings.SUPPLIER_LABEL + " : PROVEEDOR DE EJEMPLO");
        if (separadorDoble) {
            ticketRenderer.addDoubleSeparator();
        } else {
            ticketRenderer.addSeparator();
        }
        ticketRenderer.addText("DESCRIPCION");
        ticketRenderer.addText("   CANT.   UNIDAD   PRECIO IMPORTE");
        // The COMPLETO check chooses between addRawFormattedText and addFormattedText. Bold is
        // passed as the int 1 or 0 and underline as a boolean.
        if (detalleNombreCompleto) {
            ticketRenderer.addRawFormattedText("PRODUCTO DE COMPRA DE EJEMPLO", detalleNombreNegrita ? 1 : 0, detalleNombreSubrayado, false);
        } else {
            ticketRenderer.addFormattedText("PRODUCTO DE COMPRA DE EJEMPLO", detalleNombreNegrita ? 1 : 0, detalleNombreSubrayado, true);
        }
        
        // Index 1 ("FORMATO 2") widens the gaps before price and amount. Any other index keeps the
        // compact line.
        int formato = formatoDetalleCombo.getSelectedIndex();
        String detalleLinea = "   1 PIEZA   $10.00   $10.00";
        if (formato == 1) {
            detalleLinea = "   1 PIEZA      $10.00      $10.00";
        }
        
        if (detalleLineaCompleta) {
            ticketRenderer.addRawFormattedText(detalleLinea, detalleLineaNegrita ? 1 : 0, detalleLineaSubrayado, detalleLineaSubrayado);            
        } else {
            ticketRenderer.addFlaggedText(detalleLinea, detalleLineaNegrita ? 1 : 0, detalleLineaSubrayado, false, detalleLineaSubrayado);
        }
        
        if (separadorDoble) {
            ticketRenderer.addDoubleSeparator();
        } else {
            ticketRenderer.addSeparator();
        }

        addSampleLine(6, pie1Field.getText());
        addSampleLine(7, pie2Field.getText());
        addSampleLine(8, pie3Field.getText());
    }

    /**
     * Adds one header or footer row only when its MOSTRAR character is '1'. A null text or a flag
     * string too short for the index adds nothing, while empty text is still added. With
     * "100100100", flag 3 (address) is drawn and flag 4 (phone) is skipped.
     */
    private void addSampleLine(int flagIndex, String text) {
        if (text == null || cadenaVer.length() <= flagIndex || cadenaVer.charAt(flagIndex) != '1') {
            return;
        }
        int controlIndex = flagIndex - 1;
        // Bold and size use index flagIndex - 1. The bounds check makes an index beyond the eight
        // checks read as not bold and not enlarged.
        boolean bold = controlIndex < negritaChecks.length && negritaChecks[controlIndex].isSelected();
        // Null is passed when the size check is clear, and tamañoletra + 2 when it is checked.
        Integer fontSize = controlIndex < tamanoChecks.length && tamanoChecks[controlIndex].isSelected() ? Integer.valueOf(tamañoletra + 2) : null;
        ticketRenderer.addStyledText(text, bold ? 1 : 0, 0, fontSize);
    }

    @Override
    public void update(Observable o, Object arg) {
        BusinessSettingsPanel data = (BusinessSettingsPanel) arg;

        tituloField.setText(data.getNombre());
        subtituloField.setText(data.getGiro());
        direccionField.setText(data.getDireccion());
        rfcField.setText(data.getRfc());
        telefonoField.setText(data.getTelefono());
        scheduleRefresh();

    }

}
