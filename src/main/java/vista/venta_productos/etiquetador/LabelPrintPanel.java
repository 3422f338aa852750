/*
 * Builds a Swing form for designing and printing price labels. It seeds sizes, positions, layout
 * flags, the saved printer and the paper from the product configuration properties, then lays out
 * a printer-and-paper section, a content section and a design section beside a live preview. Every
 * spinner, checkbox, combo or text change rebuilds a ConfiguracionEtiqueta snapshot and a fresh
 * LabelPreviewPanel from it. Printing builds another preview from the same kind of snapshot and
 * prints it, either directly or on a SwingWorker. Paper is kept per printer in a
 * PrinterPaperCache: switching printers stores the paper shown in the spinners under the old name
 * and loads the new printer's paper. Saving writes the snapshot's preferences plus that paper map
 * to the settings.
 */
package vista.venta_productos.etiquetador;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.printing.PrinterLookup;

import app.cache.ProductCache;

import telrotia.DigitField;
import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IntegerSpinner;
import telrotia.PrinterPanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelo.producto.Producto;

/**
 * Panel de impresión de etiquetas (preciadores):
 *   - FormBuilder para formularios compactos
 *   - Secciones con TitledBorder y ajustes plegables de papel y diseño
 *   - Orientación horizontal solo para papel, no para elementos
 *   - Configuración persistida en properties
 */
@SuppressWarnings("serial")
public class LabelPrintPanel extends JPanel implements ActionListener, FocusListener {

    // ─── Campos de texto ───
    private RestrictedTextField productNameField, priceField, footerField, barcodeField;
    /**
     * Pressing Enter here with a non-empty value looks the text up in ProductCache, loads the
     * product found and prints one label.
     */
    private DigitField searchField;

    // ─── Fuentes: contenido ───
    private IntegerSpinner headerSizeSpinner, centerSizeSpinner, footerSizeSpinner, barcodeSizeSpinner;

    // ─── Posiciones ───
    private IntegerSpinner headerXSpinner, headerYSpinner;
    private IntegerSpinner priceXSpinner, priceYSpinner;
    private IntegerSpinner footerXSpinner, footerYSpinner;
    private IntegerSpinner barcodeXSpinner, barcodeYSpinner;

    // ─── Control ───
    private IntegerSpinner copiesSpinner;
    private JCheckBox showDescriptionCheck, showPriceCheck, showFooterCheck, showBarcodeCheck;
    private JCheckBox horizontalCheck;
    private IconButton printButton, saveButton, cancelButton;
    private GenericComboBox barcodeTypeCombo;
    private PrinterPanel printerSelector;

    // ─── Duplicado ───
    private JCheckBox duplicateCheck;
    private IntegerSpinner duplicateXSpinner, duplicateYSpinner;

    // ─── Papel ───
    private IntegerSpinner paperWidthSpinner, paperHeightSpinner;

    /**
     * Despite the name, loadProduct uses these values as an amount added to the base price for
     * products priced at 150 or more, picked through AppUtils.randomIndex(0, 3).
     */
    private final float[] fontSizeSteps = {20.0f, 30.0f, 40.0f, 50.0f};
    /**
     * This panel is replaced, never updated in place, on every refresh; when previewScroll exists
     * it is pointed at the new instance.
     */
    private LabelPreviewPanel labelPreview;
    /** Scroll que envuelve la vista previa. */
    private JScrollPane previewScroll;

    /**
     * Per-printer paper map, seeded from the configuration properties and written back to the
     * settings by the save button.
     */
    private PrinterPaperCache settingsStore;
    /**
     * The printer whose paper the spinners currently show. Only the constructor and
     * onPrinterChanged set it, and onPrinterChanged sets it after the old printer's paper is
     * stored, so it briefly lags the selector.
     */
    private String printerName;
    /**
     * Characters 3 and 4 of the six-character layout code. No control in this panel edits them;
     * buildLayoutCode copies them through unchanged, and the first of them becomes a boolean
     * argument of ConfiguracionEtiqueta.
     */
    private String layoutFlags;
    private JLabel paperSummaryLabel;
    /**
     * Kept as a field so that applyPrinterDefaults can expand the paper section after the
     * constructor has built it.
     */
    private JToggleButton paperToggle;

    public LabelPrintPanel() {
        super(new java.awt.BorderLayout());
        // The listeners and anonymous classes below reach the panel through this alias, because
        // inside an anonymous class "this" refers to the listener itself.
        final LabelPrintPanel self = this;

        Properties configuracion = AppUtils.loadProductConfig();
        settingsStore = new PrinterPaperCache(configuracion);

        // ─── Tamaños y posiciones ───
        final int smallFont = Integer.parseInt(configuracion.getProperty("SIZE_ENCABEZADO"));
        // This read and its three neighbours use Integer.parseInt with no default.
        // SIZE_ENCABEZADO, SIZE_CENTRO, SIZE_PIE_PAGINA and SIZE_BARCODE must be present and
        // numeric, or the constructor throws NumberFormatException.
        final int mediumFont = Integer.parseInt(configuracion.getProperty("SIZE_CENTRO"));
        final int bigFont = Integer.parseInt(configuracion.getProperty("SIZE_PIE_PAGINA"));
        final int smallBarcode = Integer.parseInt(configuracion.getProperty("SIZE_BARCODE"));

        // Each X key falls back to its MARGEN_ key and then to a literal. For example, if only
        // MARGEN_ENCABEZADO=8 is set the result is 8, and if neither key is set it is 6. Y offsets
        // default to 0.
        final int headerMargin = AppUtils.parseIntSafe(configuracion.getProperty("X_ENCABEZADO", configuracion.getProperty("MARGEN_ENCABEZADO", "6")));
        final int headerVerticalOffset = AppUtils.parseIntSafe(configuracion.getProperty("Y_ENCABEZADO", "0"));
        final int centerMargin = AppUtils.parseIntSafe(configuracion.getProperty("X_CENTRO", configuracion.getProperty("MARGEN_CENTRO", "6")));
        final int centerVerticalOffset = AppUtils.parseIntSafe(configuracion.getProperty("Y_CENTRO", "0"));
        final int footerMargin = AppUtils.parseIntSafe(configuracion.getProperty("X_PIE_PAGINA", configuracion.getProperty("MARGEN_PIE_PAGINA", "6")));
        final int footerVerticalOffset = AppUtils.parseIntSafe(configuracion.getProperty("Y_PIE_PAGINA", "0"));
        // Unlike the three text elements, the barcode's horizontal fallback is 0 instead of 6.
        final int barcodeMargin = AppUtils.parseIntSafe(configuracion.getProperty("X_BARCODE", configuracion.getProperty("MARGEN_BARCODE", "0")));
        final int barcodeVerticalOffset = AppUtils.parseIntSafe(configuracion.getProperty("Y_BARCODE", "0"));
        final int duplicateXOffset = AppUtils.parseIntSafe(configuracion.getProperty("X_DUPLICADO", "0"));
        final int duplicateYOffset = AppUtils.parseIntSafe(configuracion.getProperty("Y_DUPLICADO", "0"));

        // Paper stored in the properties, used as the fallback when the cache has no paper for the
        // selected printer.
        final ConfiguracionEtiqueta.Papel papelGuardado = ConfiguracionEtiqueta.Papel.desdeProperties(configuracion);

        // Only a string of exactly six 0/1 characters is accepted; anything else falls back to
        // 100001. For example, 110011 shows description, price and barcode, hides the footer, and
        // keeps 01 as layoutFlags.
        String layout = configuracion.getProperty(AppStrings.PRINT_LABEL, "100001");
        if (!layout.matches("[01]{6}")) layout = "100001";
        // substring(3, 5) takes the characters at indexes 3 and 4, which are the two positions no
        // checkbox controls.
        layoutFlags = layout.substring(3, 5);

        final String impresoraGuardada = configuracion.getProperty("PRINTER_NAME");

        // ─── Inicializar campos y listeners ───
        productNameField = new RestrictedTextField("MI PRODUCTO", 12, 40, "");
        // Font sizes range from 6 to 196 in steps of 1. The text field given to setNextFocus is
        // the one this spinner sizes.
        headerSizeSpinner = new IntegerSpinner(smallFont, 6, 196, 1);
        headerSizeSpinner.setNextFocus(productNameField);
        // Position spinners allow small negative offsets, down to -5.
        headerXSpinner = new IntegerSpinner(headerMargin, -5, 196, 1);
        headerYSpinner = new IntegerSpinner(headerVerticalOffset, -5, 196, 1);

        priceField = new RestrictedTextField("$10.00", 12, 40, "");
        centerSizeSpinner = new IntegerSpinner(mediumFont, 6, 196, 1);
        centerSizeSpinner.setNextFocus(priceField);
        priceXSpinner = new IntegerSpinner(centerMargin, -5, 196, 1);
        priceYSpinner = new IntegerSpinner(centerVerticalOffset, -5, 196, 1);

        // The barcode size has a much narrower range, 6 to 14, than the text sizes.
        barcodeSizeSpinner = new IntegerSpinner(smallBarcode, 6, 14, 1);

        footerField = new RestrictedTextField("OFERTA ESPECIAL", 12, 40, "");
        footerSizeSpinner = new IntegerSpinner(bigFont, 6, 196, 1);
        footerSizeSpinner.setNextFocus(footerField);
        footerXSpinner = new IntegerSpinner(footerMargin, -5, 196, 1);
        footerYSpinner = new IntegerSpinner(footerVerticalOffset, -5, 196, 1);

        barcodeTypeCombo = new GenericComboBox();
        barcodeTypeCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        barcodeTypeCombo.addItem("Code 39");
        barcodeTypeCombo.addItem("EAN-13");

        printerSelector = new PrinterPanel("", false, false);
        printerSelector.selectPrinter(impresoraGuardada);
        // printerName is read back from the selector instead of copied from the saved name, so it
        // matches whatever the selector actually ended up selecting.
        printerName = printerSelector.getSelectedPrinter();

        // At startup no suggested paper is passed (null). The change handler passes
        // AppUtils.defaultPaperSize for the new printer instead.
        ConfiguracionEtiqueta.Papel papelDeImpresora = settingsStore.resolvePaper(printerName, papelGuardado, null);

        // Barcode offsets are capped at 50, while every other position spinner goes up to 196.
        barcodeXSpinner = new IntegerSpinner(barcodeMargin, -5, 50, 1);
        barcodeYSpinner = new IntegerSpinner(barcodeVerticalOffset, -5, 50, 1);
        duplicateCheck = new JCheckBox("Duplicar");
        duplicateCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        duplicateCheck.setHorizontalTextPosition(JCheckBox.LEFT);
        // The value is trimmed before parsing. Any value other than "true" (ignoring case) leaves
        // duplication off.
        duplicateCheck.setSelected(Boolean.parseBoolean(configuracion.getProperty("DUPLICAR_CONTENIDO", "false").trim()));
        duplicateXSpinner = new IntegerSpinner(duplicateXOffset, -5, 196, 1);
        duplicateYSpinner = new IntegerSpinner(duplicateYOffset, -5, 196, 1);

        // Paper spinners accept 10 to 120 mm and start from the paper resolved for the selected
        // printer.
        paperWidthSpinner = new IntegerSpinner(papelDeImpresora.anchoMm(), 10, 120, 1);
        paperHeightSpinner = new IntegerSpinner(papelDeImpresora.altoMm(), 10, 120, 1);

        copiesSpinner = new IntegerSpinner(1, 1, 50, 1);

        barcodeField = new RestrictedTextField("5012345100005", 12, 35, "");
        // The barcode cannot be typed; only loadProduct fills it, and its placeholder is shown
        // until then.
        barcodeField.setEditable(false);

        showDescriptionCheck = new JCheckBox();
        // Layout characters 0, 1, 2 and 5 drive the four visibility checkboxes; characters 3 and 4
        // went into layoutFlags.
        showDescriptionCheck.setSelected(layout.charAt(0) == '1');

        showPriceCheck = new JCheckBox();
        showPriceCheck.setSelected(layout.charAt(1) == '1');

        showFooterCheck = new JCheckBox();
        showFooterCheck.setSelected(layout.charAt(2) == '1');

        showBarcodeCheck = new JCheckBox();
        showBarcodeCheck.setSelected(layout.charAt(5) == '1');

        horizontalCheck = new JCheckBox("Orientación horizontal");
        horizontalCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        horizontalCheck.setHorizontalTextPosition(JCheckBox.LEFT);
        // This is the starting orientation; applyPrinterDefaults at the end of the constructor may
        // force it to horizontal.
        horizontalCheck.setSelected(papelDeImpresora.horizontal());

        searchField = new DigitField(10, 14);
        printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/preciador_25x25.png", KeyEvent.VK_J,
                AppStrings.PRINT_LABEL + " (Alt + J)");
        saveButton = new IconButton("GUARDAR", "/i/update_25x25.png", KeyEvent.VK_G,
                "Guardar el diseño y el papel de cada impresora (Alt + G)");
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", KeyEvent.VK_C,
                AppStrings.CLOSE_LABEL + " (Escape / Alt + C)");

        // Must run before previewScroll is created. It creates labelPreview, which the preview
        // scroll pane wraps further down; previewScroll is still null at this point, so only the
        // field is set.
        refreshPreview();

        // ─── Impresora y papel (arriba: elegir dónde imprimir y cómo) ───
        JPanel printerSection = new JPanel();
        printerSection.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                " Impresora y papel ", javax.swing.border.TitledBorder.LEADING,
                javax.swing.border.TitledBorder.TOP,
                new java.awt.Font(AppStrings.FONT_FAMILY, Font.BOLD, 12)));
        printerSection.setLayout(new GridBagLayout());
        GridBagConstraints gbcPrinter = new GridBagConstraints();
        gbcPrinter.insets = new Insets(4, 8, 6, 8);
        gbcPrinter.anchor = GridBagConstraints.WEST;
        gbcPrinter.gridx = 0; gbcPrinter.gridy = 0;
        printerSection.add(new JLabel("Impresora:"), gbcPrinter);
        gbcPrinter.gridx = 1; gbcPrinter.weightx = 1.0;
        gbcPrinter.fill = GridBagConstraints.HORIZONTAL;
        printerSection.add(printerSelector, gbcPrinter);

        JPanel paperGrid = new JPanel();
        paperGrid.setLayout(new BoxLayout(paperGrid, BoxLayout.Y_AXIS));
        JPanel paperSizeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        paperSizeRow.add(new JLabel("Ancho (mm):"));
        paperSizeRow.add(paperWidthSpinner);
        paperSizeRow.add(new JLabel("Alto (mm):"));
        paperSizeRow.add(paperHeightSpinner);
        paperSizeRow.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        paperGrid.add(paperSizeRow);
        horizontalCheck.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        paperGrid.add(Box.createVerticalStrut(6));
        paperGrid.add(horizontalCheck);

        paperSummaryLabel = new JLabel();
        // The label exists now, so the summary is filled immediately from the spinner values.
        updatePaperSummary();
        gbcPrinter.gridx = 0; gbcPrinter.gridy = 1;
        gbcPrinter.gridwidth = 2;
        printerSection.add(paperSummaryLabel, gbcPrinter);

        gbcPrinter.gridy = 2;
        paperToggle = new JToggleButton();
        // paperToggle is created separately and stored so that applyPrinterDefaults can select it.
        // Selecting it fires the item listener installed by createCollapsibleSection, which
        // expands the section.
        JPanel paperSection = createCollapsibleSection("Ajustes de papel", paperGrid, paperToggle);
        printerSection.add(paperSection, gbcPrinter);

        // ─── Contenido de la etiqueta ───
        JPanel contentSection = new JPanel();
        contentSection.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                " Contenido de la etiqueta ", javax.swing.border.TitledBorder.LEADING,
                javax.swing.border.TitledBorder.TOP,
                new java.awt.Font(AppStrings.FONT_FAMILY, Font.BOLD, 12)));

        // Each row holds a label, a text field and its visibility checkbox; the header row names
        // the last two columns.
        FormBuilder.of(contentSection)
            .labeled("Buscar:", searchField).newRow()
            .header("", "Contenido", "Mostrar")
            .newRow().labeled("Descripción:", productNameField).add(showDescriptionCheck)
            .newRow().labeled("Precio:", priceField).add(showPriceCheck)
            .newRow().labeled("Pie:", footerField).add(showFooterCheck)
            .newRow().labeled("Cód. barras:", barcodeField).add(showBarcodeCheck);

        // ─── Ajustes de diseño (contraídos por defecto: tamaños, posiciones, duplicado) ───
        JPanel designPanel = new JPanel();
        designPanel.setLayout(new BoxLayout(designPanel, BoxLayout.Y_AXIS));

        JPanel layoutGrid = new JPanel();
        FormBuilder.of(layoutGrid)
            .header("Elemento", "X", "Y", "Tamaño")
            .newRow().labeled("Descripción:", headerXSpinner).add(headerYSpinner).add(headerSizeSpinner)
            .newRow().labeled("Precio:", priceXSpinner).add(priceYSpinner).add(centerSizeSpinner)
            .newRow().labeled("Pie:", footerXSpinner).add(footerYSpinner).add(footerSizeSpinner)
            .newRow().labeled("Cód. barras:", barcodeXSpinner).add(barcodeYSpinner).add(barcodeSizeSpinner);
        designPanel.add(layoutGrid);

        designPanel.add(duplicateCheck);
        JPanel duplicateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        duplicateRow.add(new JLabel("Posición del duplicado · X:"));
        duplicateRow.add(duplicateXSpinner);
        duplicateRow.add(new JLabel("Y:"));
        duplicateRow.add(duplicateYSpinner);
        // The row's visibility follows the checkbox, and toggling it repacks the window through
        // refreshLayout so the dialog resizes.
        duplicateRow.setVisible(duplicateCheck.isSelected());
        duplicateCheck.addItemListener(e -> {
            duplicateRow.setVisible(duplicateCheck.isSelected());
            refreshLayout(duplicateRow);
        });
        designPanel.add(duplicateRow);

        // This toggle is not kept in a field, so the design section always starts collapsed.
        JPanel designSection = createCollapsibleSection("Ajustes de diseño",
                designPanel, new JToggleButton());

        // ─── Panel izquierdo: configuración ───
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        leftPanel.add(printerSection);
        leftPanel.add(Box.createVerticalStrut(14));
        leftPanel.add(contentSection);
        leftPanel.add(Box.createVerticalStrut(14));
        leftPanel.add(designSection);
        // BoxLayout aligns children by alignmentX, so all three sections need LEFT_ALIGNMENT to
        // line up on the left edge.
        for (JPanel seccion : new JPanel[]{printerSection, contentSection, designSection}) {
            seccion.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        }

        JScrollPane leftScroll = new JScrollPane(leftPanel);
        leftScroll.setBorder(null);
        leftScroll.getVerticalScrollBar().setUnitIncrement(16);
        add(leftScroll, BorderLayout.CENTER);

        // ─── Panel derecho: vista previa (no en modo compacto) ───
        if (!AppUtils.compactMode) {
            JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
            rightPanel.setBorder(new EmptyBorder(8, 0, 8, 8));
            previewScroll = new JScrollPane(labelPreview);
            previewScroll.setPreferredSize(new Dimension(260, 280));
            previewScroll.getVerticalScrollBar().setUnitIncrement(17);
            rightPanel.add(previewScroll);
            add(rightPanel, BorderLayout.EAST);
        }

        // ─── Botones inferiores ───
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 10));
        buttonPanel.setBorder(new EmptyBorder(6, 0, 8, 0));
        buttonPanel.add(new JLabel("Copias:"));
        buttonPanel.add(copiesSpinner);
        buttonPanel.add(printButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // ─── Listeners ───
        printButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // WHEN_IN_FOCUSED_WINDOW makes Escape close the window wherever the focus is inside it.
        registerKeyboardAction(e -> self.closeWindow(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        searchField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {}
            @Override
            public void keyPressed(KeyEvent e) {}

            @Override
            public void keyReleased(KeyEvent e) {
                Producto producto;
                // The check is on the key character, so Enter with an empty field does nothing. A
                // name that ProductCache does not find (null) also leaves the form unchanged.
                if (e.getKeyChar() == '\n' && !self.searchField.getText().isEmpty()) {
                    producto = ProductCache.findByName(self.searchField.getText());
                    if (producto != null) {
                        self.loadProduct(producto);
                        // loadProduct has already refreshed the fields, so the snapshot built by
                        // printLabels sees the new product. Exactly one copy is printed whatever
                        // the copies spinner says.
                        self.printLabels(1);
                        self.searchField.requestFocus();
                        // Selecting the text lets the next entry replace it without clearing it
                        // first.
                        self.searchField.selectAll();
                    }
                }
            }
        });

        searchField.addFocusListener(this);
        printerSelector.addPrinterListener(event -> self.onPrinterChanged(event));

        // Cambios en spinners y parámetros → refrescar vista previa
        for (IntegerSpinner spinner : new IntegerSpinner[]{
                paperWidthSpinner, paperHeightSpinner,
                headerSizeSpinner, centerSizeSpinner, footerSizeSpinner, barcodeSizeSpinner,
                headerXSpinner, headerYSpinner, priceXSpinner, priceYSpinner,
                footerXSpinner, footerYSpinner, barcodeXSpinner, barcodeYSpinner,
                duplicateXSpinner, duplicateYSpinner}) {
            // Each change rebuilds the whole preview and the paper summary.
            spinner.addChangeListener(event -> self.refreshAll());
        }
        for (JCheckBox checkBox : new JCheckBox[]{
                horizontalCheck, showDescriptionCheck, showPriceCheck, showFooterCheck, showBarcodeCheck,
                duplicateCheck}) {
            // ActionListener fires only on user clicks. Calls to setSelected from code, as in
            // onPrinterChanged and applyPrinterDefaults, do not reach it, which is why those paths
            // call refreshAll themselves.
            checkBox.addActionListener(event -> self.refreshAll());
        }
        barcodeTypeCombo.addActionListener(event -> self.refreshAll());
        // Replacing a field's text with setText typically fires a remove and an insert event, so
        // loadProduct triggers several refreshes before its own final one.
        DocumentListener textChangeListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { self.refreshAll(); }
            @Override public void removeUpdate(DocumentEvent event) { self.refreshAll(); }
            @Override public void changedUpdate(DocumentEvent event) { self.refreshAll(); }
        };
        for (RestrictedTextField field : new RestrictedTextField[]{productNameField, priceField, footerField, barcodeField}) {
            field.getDocument().addDocumentListener(textChangeListener);
        }

        // Runs after all listeners are attached, so selecting paperToggle here expands the paper
        // section. The following refreshAll brings the summary and preview in line with any
        // orientation it forced.
        applyPrinterDefaults();
        refreshAll();
    }

    // ─── Helpers de layout ───

    /**
     * Crea una sección plegable: un botón-etiqueta con triángulo que muestra u
     * oculta el contenido. Contraído por defecto.
     */
    private JPanel createCollapsibleSection(String title, JPanel content, JToggleButton toggle) {
        // Content starts hidden, and the toggle text and accessible description switch between the
        // collapsed and expanded forms whenever the toggle's selection changes.
        JPanel section = new JPanel(new java.awt.BorderLayout(0, 8));
        toggle.setText("▶ " + title);
        toggle.setHorizontalAlignment(JToggleButton.LEFT);
        toggle.getAccessibleContext().setAccessibleDescription(title + " contraídos");
        content.setVisible(false);
        toggle.addItemListener(e -> {
            boolean expand = toggle.isSelected();
            content.setVisible(expand);
            toggle.setText((expand ? "▼ " : "▶ ") + title);
            toggle.getAccessibleContext()
                    .setAccessibleDescription(title + (expand ? " expandidos" : " contraídos"));
            // Without the relayout the hidden or shown content would not change the window size.
            refreshLayout(content);
        });
        section.add(toggle, java.awt.BorderLayout.NORTH);
        section.add(content, java.awt.BorderLayout.CENTER);
        return section;
    }

    /** Recalcula el layout del diálogo tras plegar/desplegar una sección. */
    private void refreshLayout(Container container) {
        // Invalidates from the changed container up to the root so that every ancestor recomputes
        // its preferred size before pack.
        for (Container c = container; c != null; c = c.getParent()) {
            c.invalidate();
        }
        revalidate();
        repaint();
        // During the constructor the panel is not yet in a window, so getWindowAncestor returns
        // null and pack is skipped.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
    }

    // ─── Helpers de papel ───

    private ConfiguracionEtiqueta.Papel currentPaper() {
        // Built from the spinners and checkbox as they stand, not from the cache.
        return new ConfiguracionEtiqueta.Papel(
                spinnerValue(paperWidthSpinner),
                spinnerValue(paperHeightSpinner),
                horizontalCheck.isSelected());
    }

    private void updatePaperSummary() {
        // Returns early while the summary label has not been created yet.
        if (paperSummaryLabel == null) return;
        ConfiguracionEtiqueta.Papel papel = currentPaper();
        paperSummaryLabel.setText("Papel: " + papel.anchoMm() + " × " + papel.altoMm()
                + " mm · " + (papel.horizontal() ? "Horizontal" : "Vertical"));
    }

    /**
     * Construye el código de 6 dígitos: visibilidad de descripción, precio y pie,
     * los dos dígitos conservados en layoutFlags y visibilidad del código de barras.
     */
    private String buildLayoutCode() {
        String showDesc = showDescriptionCheck.isSelected() ? "1" : "0";
        String showPrice = showPriceCheck.isSelected() ? "1" : "0";
        String showFooter = showFooterCheck.isSelected() ? "1" : "0";
        String showBarcode = showBarcodeCheck.isSelected() ? "1" : "0";
        // For example, description and price shown, footer hidden, layoutFlags 01 and barcode
        // shown give 110011.
        return showDesc + showPrice + showFooter + layoutFlags + showBarcode;
    }

    // ─── Eventos ───

    @Override
    public void actionPerformed(ActionEvent event) {
        // The conditions are separate ifs, but an event has only one source, so at most one branch
        // runs.
        if (event.getSource() == printButton) {
            this.printLabels(spinnerValue(copiesSpinner));
        }
        if (event.getSource() == saveButton) {
            // Papel por impresora (se aplica al elegir esa impresora)
            settingsStore.savePaper(printerName, currentPaper());
            // Configuración completa de etiqueta + mapa de papeles al archivo de propiedades
            Properties preferencias = buildLabelConfig(spinnerValue(copiesSpinner)).preferencias();
            preferencias.putAll(settingsStore.toProperties());
            // Each key is written on its own through AppUtils.saveToSettings.
            for (String key : preferencias.stringPropertyNames()) {
                AppUtils.saveToSettings(key, preferencias.getProperty(key));
            }
            refreshAll();
        }
        if (event.getSource() == cancelButton) {
            this.closeWindow();
        }
    }

    private void closeWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        // The window is hidden and then disposed, which releases its native resources.
        if (window != null) { window.setVisible(false); window.dispose(); }
    }

    public final void printLabels(final int copies) {
        // Reading the Swing components must happen on the event dispatch thread, so calls from
        // other threads are re-posted there with the same count.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> printLabels(copies));
            return;
        }

        // The snapshot is taken once, so edits made while a print job runs do not change that job.
        ConfiguracionEtiqueta configuracion = buildLabelConfig(copies);
        final LabelPreviewPanel preview = new LabelPreviewPanel(configuracion);

        // For a printer identified as the default by name, printing runs synchronously on the
        // event dispatch thread without a worker.
        if (PrinterLookup.isDefaultPrinterName(configuracion.impresora())) {
            preview.printLabel();
            return;
        }

        // Any other printer is printed on a background thread so that the form stays responsive.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                preview.printLabel();
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a failure from printLabel wrapped in ExecutionException. Its
                // cause is logged and a message is shown, and an interruption restores the
                // thread's interrupt flag.
                try {
                    get();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exception) {
                    Logger.getLogger(LabelPrintPanel.class.getName())
                            .log(Level.SEVERE, "No se pudo imprimir la etiqueta", exception.getCause());
                    AppUtils.showMessage(AppStrings.PRINTER_LABEL, "NO SE HA PODIDO IMPRIMIR, VERIFIQUE", 3);
                }
            }
        }.execute();
    }

    private void onPrinterChanged(ItemEvent event) {
        // The selector also reports the deselected printer; handling only SELECTED means the swap
        // runs once per change.
        if (event.getStateChange() != ItemEvent.SELECTED) return;
        // Conserva el papel ingresado para la impresora anterior y carga el
        // guardado (o el sugerido) de la nueva.
        ConfiguracionEtiqueta.Papel papelActual = currentPaper();
        // printerName still names the previous printer here, so the on-screen paper is stored
        // under the printer it was entered for.
        settingsStore.savePaper(printerName, papelActual);

        String nuevaImpresora = printerSelector.getSelectedPrinter();
        // The on-screen paper and AppUtils.defaultPaperSize for the new printer are both passed to
        // resolvePaper; how it chooses among them and any cached entry is decided inside the
        // cache.
        ConfiguracionEtiqueta.Papel papelNuevo = settingsStore.resolvePaper(
                nuevaImpresora, papelActual, AppUtils.defaultPaperSize(nuevaImpresora));
        printerName = nuevaImpresora;

        // Each setValue fires the spinner change listeners, and so a refresh, before the explicit
        // refreshAll below.
        paperWidthSpinner.setValue(papelNuevo.anchoMm());
        paperHeightSpinner.setValue(papelNuevo.altoMm());
        // setSelected does not fire ActionEvent, so the explicit refreshAll below is what updates
        // the summary for the new orientation.
        horizontalCheck.setSelected(papelNuevo.horizontal());
        // Runs after the resolved paper is applied, so the per-printer default overrides its
        // orientation.
        applyPrinterDefaults();
        refreshAll();
    }

    /**
     * Defaults por impresora: la Brother QL-800 se pone en horizontal
     * y abre con su panel de papel desplegado.
     */
    private void applyPrinterDefaults() {
        // A null name is treated as empty. The match ignores case and surrounding spaces, and only
        // forces horizontal orientation and an expanded paper section; it never turns either back
        // off.
        String nombre = printerName == null ? "" : printerName.trim();
        if ("Brother QL-800".equalsIgnoreCase(nombre)) {
            horizontalCheck.setSelected(true);
            paperToggle.setSelected(true);
        }
    }

    private void refreshPreview() {
        // The preview snapshot uses the current copies value, just as a print would.
        labelPreview = new LabelPreviewPanel(buildLabelConfig(spinnerValue(copiesSpinner)));
        if (previewScroll != null) {
            previewScroll.setViewportView(labelPreview);
            previewScroll.revalidate();
            previewScroll.repaint();
        }
    }

    /** Lee el valor (entero) de un spinner numérico sin casts repetidos. */
    private static int spinnerValue(IntegerSpinner spinner) {
        // The value is cast through Number, so any numeric type the spinner returns is reduced
        // with intValue.
        return ((Number) spinner.getValue()).intValue();
    }

    private ConfiguracionEtiqueta buildLabelConfig(int copies) {
        // Arguments follow the constructor's order: four elements (text, X, Y, size), paper, the
        // first layout flag as a boolean, the full layout code, the barcode type label, the
        // printer read from the selector (not printerName), copies, and the duplicate switch with
        // its X and Y.
        return new ConfiguracionEtiqueta(
                new ConfiguracionEtiqueta.Elemento(productNameField.getText(), spinnerValue(headerXSpinner), spinnerValue(headerYSpinner), spinnerValue(headerSizeSpinner)),
                new ConfiguracionEtiqueta.Elemento(priceField.getText(), spinnerValue(priceXSpinner), spinnerValue(priceYSpinner), spinnerValue(centerSizeSpinner)),
                new ConfiguracionEtiqueta.Elemento(footerField.getText(), spinnerValue(footerXSpinner), spinnerValue(footerYSpinner), spinnerValue(footerSizeSpinner)),
                new ConfiguracionEtiqueta.Elemento(barcodeField.getText(), spinnerValue(barcodeXSpinner), spinnerValue(barcodeYSpinner), spinnerValue(barcodeSizeSpinner)),
                new ConfiguracionEtiqueta.Papel(spinnerValue(paperWidthSpinner), spinnerValue(paperHeightSpinner), horizontalCheck.isSelected()),
                layoutFlags.charAt(0) == '1',
                buildLayoutCode(),
                barcodeTypeCombo.getSelectedItem().toString(),
                printerSelector.getSelectedPrinter(),
                copies,
                duplicateCheck.isSelected(),
                spinnerValue(duplicateXSpinner),
                spinnerValue(duplicateYSpinner));
    }

    /**
     * Keeps the summary text and the preview in step; every change listener and the change
     * handlers end here.
     */
    private void refreshAll() {
        updatePaperSummary();
        refreshPreview();
    }

    public final void loadProduct(Producto producto) {
        productNameField.setText(producto.getDescripcion());
        // The price field uses the product's price of order 1 from buscarPrecioVentaPorOrden.
        priceField.setText(AppUtils.formatPrice(producto.buscarPrecioVentaPorOrden(1).getPrecioVenta()));

        // The footer is based on the first entry of the price list, so the list must not be empty,
        // or get(0) throws IndexOutOfBoundsException.
        float basePrice = producto.getListaPrecioVenta().get(0).getPrecioVenta();
        float offset;
        // Tiers by base price: 150 or more adds one of the fontSizeSteps values, 50 to under 150
        // adds 15, 20 to under 50 adds 10, 10 to under 20 adds 5, and anything lower, including
        // negatives, adds 3.
        if (basePrice >= 150f) {
            offset = fontSizeSteps[AppUtils.randomIndex(0, 3)];
        } else if (basePrice >= 50f && basePrice < 150f) {
            offset = 15f;
        } else if (basePrice >= 20f && basePrice < 50f) {
            offset = 10f;
        } else if (basePrice >= 10f && basePrice < 20f) {
            offset = 5f;
        } else {
            offset = 3f;
        }

        // The footer shows the base price plus the tier amount; for example, a base of 35 falls in
        // the 20 to 50 tier and is shown formatted as 45.
        footerField.setText(AppUtils.formatPrice(producto.getListaPrecioVenta().get(0).getPrecioVenta() + offset));
        barcodeField.setText(producto.getCodigoBarras());
        // The final refresh guarantees the preview reflects all four fields together.
        refreshAll();
    }

    @Override
    public void focusGained(FocusEvent event) {
        // Selecting all text on focus means a new entry replaces the previous search.
        searchField.selectAll();
    }

    @Override
    public void focusLost(FocusEvent event) {}
}
