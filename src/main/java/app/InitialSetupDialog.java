/*
 * Shows a modal setup dialog that reads the stored printer, cash drawer, scale, inventory and
 * wallet settings into checkboxes, combos and radio buttons, lets the user test each device, and
 * writes the choices back when saved. The constructor builds every control, lays them out as
 * header, scrollable body and footer, then calls loadSettings to fill them, which ends by calling
 * updateEnabledStates so dependent controls follow their checkboxes. The six buttons with
 * listeners all route to actionPerformed, which tells them apart by source. Save and skip both
 * write the system setting WA as "true", reload AppSetting and leave through closeDialog, which
 * opens the login when no employee session exists.
 */
package app;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.SerialScale;
import api.printing.PrinterLookup;
import api.printing.ReceiptPrinter2;

import telrotia.IconButton;
import telrotia.PrinterComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javalin.service.PointsConfig;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import modelo.cliente.Sesion;
import vista.mi_negocio.configuracion.BusinessSettingsPanel;

/**
 * Diálogo de configuración inicial de iSypos: impresora, cajón de dinero,
 * báscula, inventario y monedero. Al guardar u omitir marca "WA" como "true".
 */
public final class InitialSetupDialog extends JDialog implements ActionListener {

    // --- Impresora ---
    private JCheckBox useTicketPrinter;
    /**
     * Its selection is read by save and by both test buttons; the sync button reloads its list
     * while trying to keep the current choice.
     */
    private PrinterComboBox printerSelector;
    private IconButton syncButton;
    private IconButton testTicketButton;

    // --- Cajón de dinero ---
    private JCheckBox cashDrawerCheck;
    /**
     * Enabled only while both the ticket printer checkbox and the drawer checkbox are selected.
     */
    private IconButton testDrawerButton;

    // --- Báscula ---
    private JCheckBox scaleCheck;
    /**
     * Holds system port names listed by jSerialComm, a saved port that is no longer listed, or the
     * placeholder "SIN PUERTOS DETECTADOS", which save and the scale test skip by matching "SIN
     * PUERTOS".
     */
    private JComboBox<String> serialPortCombo;
    private IconButton testScaleButton;

    // --- Inventario ---
    private JRadioButton allowNoStockRadio;
    /**
     * On save, only this radio's selected state decides the inventory flag; the other radio is
     * never read.
     */
    private JRadioButton onlyInStockRadio;

    // --- Monedero ---
    private JCheckBox walletCheck;

    // --- Botones finales ---
    private IconButton skipButton;
    private IconButton saveButton;

    /**
     * Because super is told the dialog is modal, setVisible(true) at the end blocks the caller
     * until the dialog is disposed, so code after the constructor call runs only after save, skip
     * or window close. Closing with the window button disposes the dialog without writing WA and
     * without the login step in closeDialog.
     */
    public InitialSetupDialog(Frame owner, boolean modal) {
        super(owner, "Configuración Inicial de iSypos", true);
        super.setLayout(new BorderLayout());
        super.setIconImage(AppUtils.loadImage("icon.png"));
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        super.setResizable(false);

        // One bold font shared by every checkbox and radio button.
        Font checkFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15);

        // ============== Construcción de cada bloque ==============

        // 1) Impresora
        useTicketPrinter = new JCheckBox("Usar impresora de tickets");
        useTicketPrinter.setFont(checkFont);
        useTicketPrinter.setOpaque(false);
        // Each click re-runs updateEnabledStates, so the printer combo, its buttons and the drawer
        // checkbox follow this box.
        useTicketPrinter.addActionListener(e -> updateEnabledStates());

        printerSelector = new PrinterComboBox();
        printerSelector.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        printerSelector.setPreferredSize(new Dimension(280, 34));

        syncButton = new IconButton("SINCRONIZAR", "/i/update_25x25.png", 13);
        syncButton.addActionListener(this);

        testTicketButton = new IconButton("PROBAR TICKET", "/i/a/print_25x25.png", 13);
        testTicketButton.addActionListener(this);

        // 1b) Cajón de dinero
        cashDrawerCheck = new JCheckBox("Tengo cajón de dinero conectado a la impresora");
        cashDrawerCheck.setFont(checkFont);
        cashDrawerCheck.setOpaque(false);
        // Re-evaluates whether the drawer test button is enabled, since it needs this box and the
        // printer box selected.
        cashDrawerCheck.addActionListener(e -> updateEnabledStates());

        testDrawerButton = new IconButton("PROBAR CAJÓN", "/i/cajon_25x25.png", 13);
        testDrawerButton.addActionListener(this);

        // 2) Báscula
        scaleCheck = new JCheckBox("Habilitar báscula para venta por peso (kg)");
        scaleCheck.setFont(checkFont);
        scaleCheck.setOpaque(false);
        // Toggles the port combo and the scale test button.
        scaleCheck.addActionListener(e -> updateEnabledStates());

        serialPortCombo = new JComboBox<>();
        serialPortCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        serialPortCombo.setPreferredSize(new Dimension(280, 34));

        testScaleButton = new IconButton("PROBAR BÁSCULA", "/i/bascula_25x25.png", 13);
        testScaleButton.addActionListener(this);

        // 3) Inventario
        allowNoStockRadio = new JRadioButton("Permitir vender sin existencias (Recomendado al iniciar)");
        allowNoStockRadio.setFont(checkFont);
        // Made transparent so the white section background shows behind the text.
        allowNoStockRadio.setOpaque(false);

        onlyInStockRadio = new JRadioButton("Solo vender productos con existencia");
        onlyInStockRadio.setFont(checkFont);
        onlyInStockRadio.setOpaque(false);

        // The group makes the two radios mutually exclusive; neither starts selected, and
        // loadSettings picks one.
        ButtonGroup group = new ButtonGroup();
        group.add(allowNoStockRadio);
        group.add(onlyInStockRadio);

        // 4) Monedero
        walletCheck = new JCheckBox("Habilitar monedero electrónico para clientes");
        walletCheck.setFont(checkFont);
        // No listener, because no other control depends on the wallet choice.
        walletCheck.setOpaque(false);

        // 5) Botones de pie
        skipButton = new IconButton("Omitir por ahora", "/i/cancel_red_25x25.png", 14);
        skipButton.addActionListener(this);

        saveButton = new IconButton("Guardar y Continuar", "/i/save-icon_25x25.png", 14);
        saveButton.addActionListener(this);

        // ============== Header ==============
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(Color.WHITE);
        // A one pixel bottom line separates the header from the body, with padding inside.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(220, 225, 230)),
                BorderFactory.createEmptyBorder(12, 18, 12, 18)
        ));
        JLabel titleLabel = new JLabel("✨ Configuración Inicial de iSypos");
        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 20));
        titleLabel.setForeground(new Color(25, 35, 55));
        JLabel introLabel = new JLabel("Configura lo básico para comenzar a cobrar. Puedes modificar esto después en Configuración.");
        introLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        introLabel.setForeground(new Color(110, 120, 135));
        header.add(titleLabel);
        header.add(Box.createVerticalStrut(4));
        header.add(introLabel);
        super.add(header, BorderLayout.NORTH);

        // ============== Centro: scrollable con todas las secciones ==============
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));

        // Sección impresora + cajón
        JPanel printerSection = createSection("🖨️  IMPRESORA Y CAJÓN DE DINERO");
        JPanel printerContent = new JPanel();
        printerContent.setLayout(new BoxLayout(printerContent, BoxLayout.Y_AXIS));
        printerContent.setOpaque(false);
        printerContent.add(useTicketPrinter);
        printerContent.add(Box.createVerticalStrut(6));
        JPanel printerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        printerRow.setOpaque(false);
        printerRow.add(printerSelector);
        printerRow.add(syncButton);
        printerRow.add(testTicketButton);
        printerContent.add(printerRow);
        printerContent.add(Box.createVerticalStrut(8));
        JPanel drawerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        drawerRow.setOpaque(false);
        drawerRow.add(cashDrawerCheck);
        drawerRow.add(testDrawerButton);
        printerContent.add(drawerRow);
        // The leading spaces indent the hint under the checkbox text; the same trick is used for
        // every hint label.
        JLabel drawerHint = new JLabel("       El cajón se conectará automáticamente a la impresora de tickets.");
        drawerHint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        drawerHint.setForeground(new Color(120, 130, 145));
        printerContent.add(drawerHint);
        printerSection.add(printerContent, BorderLayout.CENTER);
        body.add(printerSection);

        body.add(Box.createVerticalStrut(8));

        // Sección báscula
        JPanel scaleSection = createSection("⚖️  BÁSCULA ELECTRÓNICA (VENTA POR PESO / A GRANEL)");
        JPanel scaleContent = new JPanel();
        scaleContent.setLayout(new BoxLayout(scaleContent, BoxLayout.Y_AXIS));
        scaleContent.setOpaque(false);
        scaleContent.add(scaleCheck);
        scaleContent.add(Box.createVerticalStrut(6));
        JPanel scaleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        scaleRow.setOpaque(false);
        scaleRow.add(serialPortCombo);
        scaleRow.add(testScaleButton);
        scaleContent.add(scaleRow);
        JLabel scaleHint = new JLabel("       Permite leer los kilogramos automáticamente al vender productos a granel.");
        scaleHint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        scaleHint.setForeground(new Color(120, 130, 145));
        scaleContent.add(scaleHint);
        scaleSection.add(scaleContent, BorderLayout.CENTER);
        body.add(scaleSection);

        body.add(Box.createVerticalStrut(8));

        // Sección inventario
        JPanel stockSection = createSection("📦  CONTROL DE INVENTARIO");
        JPanel stockContent = new JPanel();
        stockContent.setLayout(new BoxLayout(stockContent, BoxLayout.Y_AXIS));
        stockContent.setOpaque(false);
        stockContent.add(allowNoStockRadio);
        JLabel allowNoStockHint = new JLabel("       Podrás vender aunque no hayas capturado todo tu inventario o quede en negativo.");
        allowNoStockHint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        allowNoStockHint.setForeground(new Color(120, 130, 145));
        stockContent.add(allowNoStockHint);
        stockContent.add(Box.createVerticalStrut(4));
        stockContent.add(onlyInStockRadio);
        JLabel onlyInStockHint = new JLabel("       Bloquea la venta si el producto está agotado (existencia 0 o menor).");
        onlyInStockHint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        onlyInStockHint.setForeground(new Color(120, 130, 145));
        stockContent.add(onlyInStockHint);
        stockSection.add(stockContent, BorderLayout.CENTER);
        body.add(stockSection);

        body.add(Box.createVerticalStrut(8));

        // Sección monedero
        JPanel walletSection = createSection("💳  FIDELIZACIÓN DE CLIENTES");
        JPanel walletContent = new JPanel();
        walletContent.setLayout(new BoxLayout(walletContent, BoxLayout.Y_AXIS));
        walletContent.setOpaque(false);
        walletContent.add(walletCheck);
        JLabel walletHint = new JLabel("       Permite a tus clientes acumular saldo o porcentaje en sus compras para pagar después.");
        walletHint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        walletHint.setForeground(new Color(120, 130, 145));
        walletContent.add(walletHint);
        walletSection.add(walletContent, BorderLayout.CENTER);
        body.add(walletSection);

        // The horizontal bar is disabled, and the unit increment of 16 pixels speeds up wheel and
        // arrow scrolling over the default.
        JScrollPane scrollPane = new JScrollPane(body);
        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        super.add(scrollPane, BorderLayout.CENTER);

        // ============== Footer ==============
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
        footer.setBackground(new Color(245, 247, 250));
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 225, 230)));
        footer.add(skipButton);
        footer.add(saveButton);
        super.add(footer, BorderLayout.SOUTH);

        // ============== Carga inicial ==============
        loadSettings();

        // pack runs after loadSettings so the layout is sized with the combos already filled.
        super.pack();
        // With a null owner, as from the no-argument constructor, setLocationRelativeTo centers
        // the dialog on the screen.
        super.setLocationRelativeTo(getOwner());
        super.setVisible(true);
    }

    /**
     * Passes a null owner; the dialog is still modal.
     */
    public InitialSetupDialog() {
        this(null, true);
    }

    // ================== Helpers ==================

    private static JPanel createSection(String title) {
        // The BorderLayout gaps of 6 pixels space the title from the content; the line border is
        // drawn with rounded corners.
        JPanel section = new JPanel(new BorderLayout(6, 6));
        section.setBackground(Color.WHITE);
        section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(215, 222, 230), 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));
        JLabel header = new JLabel(title);
        header.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        header.setForeground(new Color(50, 70, 100));
        section.add(header, BorderLayout.NORTH);
        return section;
    }

    /**
     * Reads each stored setting into its control in the order printer, drawer, scale, inventory,
     * wallet, using a default for every missing key.
     */
    private void loadSettings() {
        // Impresora: siempre se marca; sin una impresora guardada válida se
        // selecciona la opción predeterminada.
        Properties printerProps = AppUtils.loadPrinterProperties();
        String savedPrinter = printerProps.getProperty("PRINTER_NAME", "");
        // Example: an empty PRINTER_NAME, or a name that isNoPrinterName accepts, gives false and
        // PDF_LABEL is selected instead.
        boolean hasSavedRealPrinter = !savedPrinter.isEmpty()
                && !PrinterLookup.isNoPrinterName(savedPrinter);

        useTicketPrinter.setSelected(true);
        if (hasSavedRealPrinter) {
            printerSelector.selectByName(savedPrinter);
        } else {
            printerSelector.selectByName(AppStrings.PDF_LABEL);
        }

        // Cajón: se asume activo si la configuración del ticket no es "0000000000".
        Properties receiptProps = AppUtils.loadReceiptConfig();
        String drawerConfig = receiptProps.getProperty("CONFIG", "");
        // Any value other than that exact string checks the box, including a missing key, whose
        // default "" also counts as enabled.
        cashDrawerCheck.setSelected(!"0000000000".equals(drawerConfig));

        // Báscula
        Properties scaleProps = AppUtils.loadScaleConfig();
        // Only an exact "1" enables the scale; a missing key falls back to "0" and leaves it
        // unchecked.
        boolean isScaleEnabled = "1".equals(scaleProps.getProperty("CONFIG", "0"));
        scaleCheck.setSelected(isScaleEnabled);
        // Cargar puertos serial detectados, intentando preseleccionar el guardado.
        loadSerialPorts(scaleProps.getProperty("SERIAL_PORT", ""));

        // Inventario
        boolean forceStock = AppSetting.FORZAR_INVENTARIO.getBoolean();
        // When FORZAR_INVENTARIO is true, sales are limited to stock; otherwise the permissive
        // radio is chosen.
        if (forceStock) onlyInStockRadio.setSelected(true);
        else allowNoStockRadio.setSelected(true);

        // Monedero
        boolean walletOn = true;
        // walletOn stays true when the config is null, lacks the ENABLE_LABEL key or loading
        // throws; only a present key can turn it off, and parseBoolean gives false for anything
        // except "true" in any case.
        try {
            Properties walletProps = AppUtils.loadWalletConfig();
            if (walletProps != null && walletProps.containsKey(AppStrings.ENABLE_LABEL)) {
                walletOn = Boolean.parseBoolean(walletProps.getProperty(AppStrings.ENABLE_LABEL, "true"));
            }
        } catch (Exception ignore) {}
        walletCheck.setSelected(walletOn);

        // Called last because setSelected on the buttons above fires no ActionEvent, so their
        // listeners never ran and the enabled states must be set here.
        updateEnabledStates();
    }

    /**
     * Llena el combo de puertos serial detectados y trata de preseleccionar:
     *  1) el puerto que ya está guardado en la configuración de la báscula (si existe), o
     *  2) el puerto que detecte SerialScale.detectPort().
     * Si no hay puertos detectados, agrega la opción "SIN PUERTOS DETECTADOS"
     * y el botón PROBAR mostrará un mensaje guiando al usuario.
     */
    private void loadSerialPorts(String savedPort) {
        // Clearing first means a repeated call rebuilds the list instead of appending duplicates.
        serialPortCombo.removeAllItems();
        try {
            // Catching Throwable also covers Errors raised while listing ports, not only
            // Exceptions, and leaves the combo empty in that case.
            com.fazecast.jSerialComm.SerialPort[] ports =
                    com.fazecast.jSerialComm.SerialPort.getCommPorts();
            if (ports != null && ports.length > 0) {
                for (com.fazecast.jSerialComm.SerialPort p : ports) {
                    // Adds names such as "COM3" on Windows; the first item added becomes the
                    // combo's selection by default.
                    serialPortCombo.addItem(p.getSystemPortName());
                }
            }
        } catch (Throwable ignore) {
            // Sin acceso a los puertos: quedará solo el mensaje de respaldo.
        }

        // Orden de selección preferida:
        //  1) Lo que el usuario ya guardó antes.
        //  2) El puerto detectado automáticamente como báscula.
        if (savedPort != null && !savedPort.trim().isEmpty()) {
            // Example: with COM3 and COM4 listed and "com4" saved, equalsIgnoreCase matches at
            // index 1, which is selected.
            boolean found = false;
            for (int i = 0; i < serialPortCombo.getItemCount(); i++) {
                if (savedPort.equalsIgnoreCase(serialPortCombo.getItemAt(i))) {
                    serialPortCombo.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Guardado pero hoy no aparece — lo agregamos para no perderlo.
                serialPortCombo.addItem(savedPort);
                serialPortCombo.setSelectedItem(savedPort);
            }
        } else {
            // Runs only when nothing is saved; if detection returns null, empty or a name not in
            // the list, the first listed port stays selected.
            String detected = SerialScale.detectPort();
            if (detected != null && !detected.isEmpty()) {
                for (int i = 0; i < serialPortCombo.getItemCount(); i++) {
                    if (detected.equalsIgnoreCase(serialPortCombo.getItemAt(i))) {
                        serialPortCombo.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
        // The list can be empty only when no port was saved and none was listed, so the
        // placeholder never sits beside real ports.
        if (serialPortCombo.getItemCount() == 0) {
            serialPortCombo.addItem("SIN PUERTOS DETECTADOS");
        }
    }

    /**
     * Sets each enabled flag from the current checkbox states. Disabling a control leaves its
     * selection unchanged, so a drawer box can stay checked while disabled; save therefore tests
     * both the drawer and printer boxes.
     */
    private void updateEnabledStates() {
        boolean printerOn = useTicketPrinter.isSelected();
        printerSelector.setEnabled(printerOn);
        syncButton.setEnabled(printerOn);
        testTicketButton.setEnabled(printerOn);

        // El cajón depende de que se use la impresora de tickets.
        cashDrawerCheck.setEnabled(printerOn);
        // Both conditions are needed: the drawer box may remain checked after the printer box is
        // cleared.
        testDrawerButton.setEnabled(printerOn && cashDrawerCheck.isSelected());

        boolean scaleOn = scaleCheck.isSelected();
        serialPortCombo.setEnabled(scaleOn);
        // The inventory radios and the wallet checkbox are never disabled.
        testScaleButton.setEnabled(scaleOn);
    }

    /**
     * Compares the event source by identity against each button. The save branch writes printer,
     * drawer, scale, inventory and wallet settings, then WA, and only then reloads AppSetting.
     * When the printer box is cleared, NONE_LABEL is stored as the printer name.
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == saveButton) {
            // --- 1) IMPRESORA ---
            String chosenPrinter = useTicketPrinter.isSelected()
                    ? printerSelector.getSelectedPrinter()
                    : AppStrings.NONE_LABEL;

            // Persistir la impresora en cada una de las configuraciones.
            AppUtils.saveToSettings("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToRegistry("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToPrinterFile("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToUserPrefs("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToCache("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToDisk("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToTicketConfig("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToWorkspace("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToLocal("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToDatabase("PRINTER_NAME", chosenPrinter);
            AppUtils.saveToServer("PRINTER_NAME", chosenPrinter);

            // --- 1b) CAJÓN DE DINERO ---
            String receiptConfig;
            // Example: drawer checked but printer unchecked stores the all-zero string. PRINTER
            // and CODE are written only in the enabled branch, so disabling leaves their earlier
            // values in place.
            if (cashDrawerCheck.isSelected() && useTicketPrinter.isSelected()) {
                receiptConfig = "0101111111";
                AppUtils.saveReceiptSetting("CONFIG", receiptConfig);
                AppUtils.saveReceiptSetting("PRINTER", chosenPrinter);
                // Pulso de apertura del cajón: ESC p 0 60 120.
                AppUtils.saveReceiptSetting("CODE", "27, 112, 0, 60, 120");
            } else {
                receiptConfig = "0000000000";
                AppUtils.saveReceiptSetting("CONFIG", receiptConfig);
            }

            // --- 2) BÁSCULA ---
            if (scaleCheck.isSelected()) {
                // A null selection becomes "". SERIAL_PORT is saved only for a real name, so the
                // placeholder never overwrites a previously stored port.
                String port = serialPortCombo.getSelectedItem() != null
                        ? serialPortCombo.getSelectedItem().toString() : "";
                AppUtils.saveScaleSetting("CONFIG", "1");
                if (!port.isEmpty() && !port.contains("SIN PUERTOS")) {
                    AppUtils.saveScaleSetting("SERIAL_PORT", port);
                }
                // Parámetros de comunicación de la báscula.
                AppUtils.saveScaleSetting("BAUD_RATE", "9600");
                // These fixed values match the 9600 baud and the "P" request used by the scale
                // test button.
                AppUtils.saveScaleSetting("DATABIT", "8");
                AppUtils.saveScaleSetting("SECUENCIA", "P");
            } else {
                // Disabling writes only CONFIG, keeping any stored port and communication values.
                AppUtils.saveScaleSetting("CONFIG", "0");
            }

            // --- 3) INVENTARIO ---
            boolean forceStock = onlyInStockRadio.isSelected();
            // Missing CONFIG falls back to fourteen zeros.
            String currentInventoryConfig = AppUtils.loadInventoryConfig()
                    .getProperty("CONFIG", "00000000000000");
            // Example: a 14-character value gets one '0' appended to reach 15; a 20-character
            // value is untouched. SOLO_DISPONIBLES must be below the final length or setCharAt
            // throws, which ends the save before WA is written. Only the character at that index
            // changes.
            StringBuilder invConfig = new StringBuilder(currentInventoryConfig);
            while (invConfig.length() <= 14) invConfig.append('0');
            invConfig.setCharAt(BusinessSettingsPanel.SOLO_DISPONIBLES, forceStock ? '1' : '0');
            AppUtils.saveSystemSetting("CONFIG", invConfig.toString());

            // --- 4) MONEDERO ---
            try {
                // A RuntimeException here only shows an alert; the save carries on and still marks
                // WA.
                PointsConfig.save(walletCheck.isSelected(), null);
            } catch (RuntimeException ex) {
                AppUtils.showAlert("MONEDERO ELECTRÓNICO", "NO SE PUDO GUARDAR", 4);
            }

            // --- Marcar como ya configurado y recargar ---
            AppUtils.saveSystemSetting("WA", "true");
            // Reloaded after every write above so later reads of AppSetting reflect this save.
            AppSetting.reload();

            AppUtils.showNotification("CONFIGURACIÓN",
                    "Configuración inicial guardada correctamente.", 3);

            // The success notice is shown before the dialog closes.
            closeDialog();
        } else if (evt.getSource() == skipButton) {
            // El usuario omitió el asistente; lo marcamos como visto.
            AppUtils.saveSystemSetting("WA", "true");
            // Skipping writes only WA, so the values shown in the dialog are not stored.
            AppSetting.reload();
            closeDialog();
        } else if (evt.getSource() == syncButton) {
            // The selection is captured before reload, then passed to selectByName so the user's
            // choice is restored after the list changes.
            String current = printerSelector.getSelectedPrinter();
            printerSelector.reload();
            if (current != null && !current.isEmpty()) {
                printerSelector.selectByName(current);
            }
            AppUtils.showNotification("IMPRESORA",
                    "Lista de impresoras actualizada.", 3);
        } else if (evt.getSource() == testTicketButton) {
            String targetPrinter = printerSelector.getSelectedPrinter();
            // Rejects a null selection or a no-printer name before anything is built.
            if (targetPrinter == null || PrinterLookup.isNoPrinterName(targetPrinter)) {
                AppUtils.showAlert("IMPRESORA", "Seleccione una impresora válida para imprimir.",
                        3);
                return;
            }
            try {
                Properties p = AppUtils.loadPrinterProperties();
                // Uses the stored printer properties but targets the name chosen in the combo,
                // which may differ from the saved one.
                ReceiptPrinter2 tester = ReceiptPrinter2.create(p, targetPrinter);
                tester.addPositionedText("================================", 0, 1);
                tester.addPositionedText("iSypos - PUNTO DE VENTA", 1, 1);
                tester.addPositionedText("TICKET DE PRUEBA", 1, 1);
                tester.addPositionedText("================================", 0, 1);
                tester.addSeparator();
                tester.addText("Fecha: " + AppUtils.formatNow());
                tester.addText("Impresora: " + targetPrinter);
                tester.addText("Estado: ¡Conexión Exitosa!");
                tester.addSeparator();
                tester.addPositionedText("¡Gracias por elegir iSypos!", 0, 1);
                tester.addPositionedText("================================", 0, 1);
                // Any exception while building or printing reaches the alert below with its
                // message.
                tester.print();
                AppUtils.showNotification("IMPRESIÓN",
                        "Ticket de prueba enviado a: " + targetPrinter, 3);
            } catch (Exception ex) {
                AppUtils.showAlert("IMPRESIÓN", "Error al enviar impresión: " + ex.getMessage(),
                        4);
            }
        } else if (evt.getSource() == testDrawerButton) {
            String targetPrinter = printerSelector.getSelectedPrinter();
            if (targetPrinter == null || PrinterLookup.isNoPrinterName(targetPrinter)) {
                AppUtils.showAlert("CAJÓN DE DINERO",
                        "Selecciona una impresora válida para enviar la señal al cajón.",
                        3);
                return;
            }
            try {
                // Pulso 27, 112, 0, 60, 120 ("ESC p 0 60 120").
                AppUtils.sendRawToPrinter(targetPrinter, "27, 112, 0, 60, 120");
                AppUtils.showNotification("CAJÓN DE DINERO",
                        "Señal enviada a la impresora " + targetPrinter,
                        3);
            } catch (Exception ex) {
                AppUtils.showAlert("CAJÓN DE DINERO",
                        "Error al abrir cajón: " + ex.getMessage(),
                        4);
            }
        } else if (evt.getSource() == testScaleButton) {
            // Guards the toString below against a null selection.
            if (serialPortCombo.getSelectedItem() == null) {
                AppUtils.showAlert("BÁSCULA", "No hay puerto serial seleccionado.",
                        3);
                return;
            }
            String portName = serialPortCombo.getSelectedItem().toString();
            // Same placeholder test as in save, so the message asks for a connected scale instead
            // of trying to open a fake port.
            if (portName.isEmpty() || portName.contains("SIN PUERTOS")) {
                AppUtils.showAlert("BÁSCULA",
                        "Conecte la báscula por cable USB/Serial para detectar el puerto.",
                        4);
                return;
            }
            try {
                // Opens at the fixed 9600 baud that save stores as BAUD_RATE.
                SerialScale scale = SerialScale.getInstance(portName, 9600, null);
                if (scale.open()) {
                    scale.write("P\r");
                    AppUtils.showNotification("BÁSCULA DETECTADA",
                            "Puerto " + portName + " abierto y listo para comunicar.",
                            3);
                    // The port is closed after the success notice so it is not held open once the
                    // test ends.
                    scale.close();
                } else {
                    AppUtils.showAlert("BÁSCULA",
                            "No se pudo abrir el puerto " + portName + ". Verifique que esté conectada.",
                            4);
                }
            } catch (Throwable ex) {
                AppUtils.showAlert("BÁSCULA", "Error al conectar con la báscula: " + ex.getMessage(),
                        4);
            }
        }
    }

    /**
     * Shared exit for save and skip.
     */
    private void closeDialog() {
        // Disposing lets the blocked setVisible call in the constructor return.
        dispose();
        // Sin sesión activa, se muestra el inicio de sesión desde el EDT.
        if (Sesion.getEmpleadoActual() == null) {
            // invokeLater runs the login after the current event finishes, with a new
            // always-on-top dialog as its owner so the login appears above other windows.
            SwingUtilities.invokeLater(() -> {
                JDialog parent = new JDialog();
                parent.setAlwaysOnTop(true);
                AppLauncher2.getInstance().showLogin(parent);
            });
        }
    }
}
