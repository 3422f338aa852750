/*
 * Swing panel for the checkout step of a product sale. It shows the amount due, takes the amount
 * received (or a cash, card and transfer split), works out the change, and collects the client,
 * doctor, date, comment, containers, invoice issuer and delivery zone. The payment method combo
 * drives the totals: card methods add a commission to originalTotal, other methods restore it, and
 * the client's balance can lower the total. The fields baseTotal, originalTotal and change are
 * shared by the key listeners, actionPerformed and updateFields, and the loading flag mutes
 * actionPerformed while loadSale resets the controls. Callers wire the confirm button with
 * setConfirmAction, check validatePayment, read the getters, and may call printTicket once per
 * loaded sale.
 */
package vista.venta_productos.pago_terminal;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.ClientComboBox;
import telrotia.DoctorComboBox;
import telrotia.GridPosition;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.PaymentMethodComboBox;
import telrotia.ProductComboPanel;
import telrotia.UpperCaseTextArea;

import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.impuesto.IssuerConfig;
import modelo.ventas.DetalleVentaEnvase;
import modelo.zona.Zona;

import vista.mi_negocio.configuracion.BusinessSettingsPanel;
import vista.mi_negocio.configuracion.CashDrawerDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/** Panel de cobro para venta de productos. */
public final class SalePaymentPanel extends JPanel implements ActionListener {

    /**
     * Loaded once for the class and used only as tab icons, for the comment tab and for the
     * containers tab.
     */
    private static final ImageIcon descriptionIcon = AppUtils.loadIcon("descripcion_25x25.png");
    private static final ImageIcon returnableIcon = AppUtils.loadIcon("retornable_25x25.png");

    /**
     * Big label that shows the amount due; actionPerformed and updateFields rewrite it whenever
     * the total changes.
     */
    private IconLabel totalField;
    /**
     * Free-text field for the amount received in non-mixed payments; getPaidAmount parses it and
     * its key listener computes change.
     */
    private NumericTextField amountField;
    private IconLabel changeField;
    private JCheckBox creditCheck;
    /**
     * Rows for "received" and "change"; MIXTO hides both and shows mixedPanel in their place, and
     * every other method shows them again.
     */
    private JPanel paidPanel;
    private JPanel changePanel;
    private JPanel mixedPanel;
    private JTabbedPane tabbedPane;

    private Employee employee;
    /**
     * Amount due before any client balance is applied. It equals originalTotal except under the
     * card methods, where the commission is added.
     */
    private float baseTotal;
    /**
     * Last change computed by the amount key listener, actionPerformed or updateFields.
     * getChangeAmount returns it for non-mixed payments when the balance option is off.
     */
    private float change;
    /**
     * Total from the sale context. Payment switching never changes it, and the non-card branches
     * copy it back into baseTotal.
     */
    private float originalTotal;
    private String initialComment;

    /**
     * Returnable containers of the sale, passed to containerPanel when that tab exists.
     */
    private java.util.List<DetalleVentaEnvase> containers;
    private ReceivedItemsPanel containerPanel;

    private Properties properties;
    /**
     * Set by printTicket once it schedules the send, so later calls do nothing until loadSale
     * clears it.
     */
    private boolean printed;

    private ClientComboBox clientCombo;
    private JCheckBox useBalanceCheck;

    private JCheckBox routeCheck;
    private ProductComboPanel deliveryZonePanel;
    private JPanel clientPanel;
    private IconLabel clientLabel;

    private DoctorComboBox doctorCombo;
    private JPanel doctorPanel;
    private IconLabel doctorLabel;

    private JCheckBox printCheck;
    private JCheckBox printCheck2;

    private PaymentMethodComboBox paymentMethodCombo;
    private JPanel paymentRowPanel;
    private IconLabel paymentMethodLabel;
    private IconLabel amountPaidLabel;
    private IconLabel changeLabel;
    private JDateChooser dateChooser;
    private JPanel datePanel;

    private JCheckBox invoiceCheck;
    private JComboBox<IssuerConfig> issuerCombo;
    private JPanel issuerPanel;

    private IconLabel totalLabel;
    private JPanel commentPanel;
    private JPanel optionsPanel;
    private JPanel mainPanel;
    private UpperCaseTextArea commentField;

    /**
     * Multiplied by originalTotal to get the card commission. For example, 100 × 0.035 adds 3.50,
     * giving a card total of 103.50.
     */
    private float commissionRate;

    private NumericTextField cashField;
    private NumericTextField cardField;
    private NumericTextField transferField;
    private IconLabel remainingLabel;

    /**
     * Despite its name, this holds the cancel Runnable given to setConfirmAction; cancel() runs it
     * on Escape in the client combo.
     */
    private Runnable confirmAction;
    /**
     * Button clicked by the F1/F2 shortcuts and focused by Enter in the client combo. It is null
     * until setConfirmAction is called, and then both simply do nothing.
     */
    private JButton confirmButton;
    /**
     * True only inside loadSale's try block, so actionPerformed ignores the events fired by the
     * programmatic resets done there.
     */
    private boolean loading = false;
    /**
     * Set by updateFields when no client can be read from the combo, and cleared again by
     * loadSale.
     */
    private boolean clientMissing = false;

    /**
     * Crea el panel de cobro a partir de un contexto modelado.
     */
    public SalePaymentPanel(final SaleContext saleContext) {
        super(new BorderLayout());
        this.employee = saleContext.getEmployee();
        this.baseTotal = saleContext.getTotal();
        this.initialComment = saleContext.getComment();
        // Copied into a new list so the panel keeps its own list; the elements themselves are
        // shared with the context.
        this.containers = new ArrayList<>(saleContext.getContainers());
        this.change = 0f;
        this.properties = saleContext.getProperties();
        this.originalTotal = baseTotal;
        this.paidPanel = new JPanel(new FlowLayout());
        this.changePanel = new JPanel(new FlowLayout());
        this.clientPanel = new JPanel();
        this.doctorPanel = new JPanel();
        String commissionString;
        // The commission text is taken only when COMISION_REAL exists and ACTIVAR, which defaults
        // to "true" when absent, parses as true.
        Properties config = AppUtils.getCommissionConfig();
        if (config != null) {
            Object value = config.get("COMISION_REAL");
            commissionString = value != null && Boolean.parseBoolean(config.getProperty("ACTIVAR", "true")) ? value.toString() : null;
        } else {
            commissionString = null;
        }
        // A missing COMISION_REAL, ACTIVAR false or missing config gives a rate of 0, so card payments then
        // charge exactly originalTotal.
        this.commissionRate = (commissionString != null)
                ? AppUtils.parseAmount(commissionString)
                : 0.0f;
        this.paymentRowPanel = new JPanel();
        this.datePanel = new JPanel(new FlowLayout());
        // Date-only picker with a typed mask. It starts on today, and getDate later appends the
        // current time of day.
        this.dateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        this.dateChooser.setLocale(AppUtils.LOCALE);
        this.dateChooser.setDate(new Date());
        this.dateChooser.setPreferredSize(new Dimension(130, 30));
        this.commentPanel = new JPanel(new BorderLayout());
        this.optionsPanel = new JPanel(new FlowLayout());
        this.mainPanel = new JPanel(new GridBagLayout());
        this.totalLabel = new IconLabel("Total a cobrar", 50);
        this.totalLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.totalField = new IconLabel(AppUtils.formatMoney(baseTotal), 45);
        this.totalField.setHorizontalAlignment(SwingConstants.CENTER);
        IconLabel clientLabel;
        this.clientLabel = clientLabel = new IconLabel("Cliente : ");
        IconLabel doctorLabel;
        this.doctorLabel = doctorLabel = new IconLabel("Médico : ");
        this.clientCombo = new ClientComboBox(false, true);
        List<Doctor> doctors = new ArrayList<>();
        // Doctors are loaded only when GIRO is FARMACIA; any other business type gets an empty
        // doctor combo.
        if (AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA")) {
            doctors = DoctorComboBox.loadDoctors(false);
        }
        this.doctorCombo = new DoctorComboBox(doctors);
        IconLabel paymentMethodLabel;
        this.paymentMethodLabel = paymentMethodLabel = new IconLabel("Forma de pago : ");
        this.paymentMethodCombo = new PaymentMethodComboBox();
        IconLabel amountPaidLabel;
        this.amountPaidLabel = amountPaidLabel = new IconLabel("Pagó con : ", 17);
        this.amountField = new NumericTextField(7, 18, false);
        // When the CONFIG flag is on, the received amount starts equal to the total. The float's
        // string form, such as "150.0", is what gets written.
        if (hasTicketConfig()) {
            this.amountField.setText(baseTotal + "");
        }
        IconLabel changeLabel;
        this.changeLabel = changeLabel = new IconLabel("Cambio : ", 35);
        this.changeField = new IconLabel(AppUtils.formatMoney(change), 40);
        this.changeField.setBorder(BorderFactory.createLineBorder(Color.RED));
        // The red text colour is skipped for LOOK_AND_FEEL values 2 and 4; the red border is
        // applied in every case.
        int laf = AppSetting.LOOK_AND_FEEL.getInt();
        if (laf != 2 && laf != 4) {
            this.changeField.setForeground(Color.red);
        }
        // Four rows by two columns: three amount rows plus a status row. The panel stays hidden
        // until MIXTO is chosen.
        this.mixedPanel = new JPanel(new GridLayout(4, 2, 8, 4));
        this.mixedPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0, 120, 215), 1),
                "DESGLOSE DE PAGO MIXTO", TitledBorder.CENTER, TitledBorder.TOP));
        this.cashField = new NumericTextField(7, 16, false);
        this.cardField = new NumericTextField(7, 16, false);
        this.transferField = new NumericTextField(7, 16, false);
        this.remainingLabel = new IconLabel("Falta: " + AppUtils.formatMoney(baseTotal), 14);
        this.remainingLabel.setForeground(new Color(220, 20, 60));
        this.remainingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.mixedPanel.add(new IconLabel("💵 Efectivo:"));
        this.mixedPanel.add(cashField);
        this.mixedPanel.add(new IconLabel("💳 Tarjeta:"));
        this.mixedPanel.add(cardField);
        this.mixedPanel.add(new IconLabel("📲 Transferencia:"));
        this.mixedPanel.add(transferField);
        this.mixedPanel.add(new IconLabel("Estado:"));
        this.mixedPanel.add(remainingLabel);
        this.mixedPanel.setVisible(false);
        // keyReleased is used so the field text already includes the key just typed before the
        // remaining amount is recomputed.
        KeyAdapter mixedListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                updateRemaining();
            }
        };
        this.cashField.addKeyListener(mixedListener);
        this.cardField.addKeyListener(mixedListener);
        this.transferField.addKeyListener(mixedListener);
        this.useBalanceCheck = new JCheckBox("Usar saldo disponible");
        this.commentField = new UpperCaseTextArea(4, 26, "COMENTARIO ...");
        // An empty context comment leaves the text area as built instead of calling setText.
        if (!initialComment.isEmpty()) {
            this.commentField.setText(initialComment);
        }
        // Zones are loaded only when delivery zones are enabled; otherwise the panel gets an empty
        // list. It stays hidden until routeCheck is ticked.
        if (AppSetting.HABILITAR_ZONA_ENVIOS.getBoolean()) {
            this.deliveryZonePanel = new ProductComboPanel(false, 15, "PENDIENTE");
        } else {
            this.deliveryZonePanel = new ProductComboPanel(new ArrayList<>());
        }
        this.deliveryZonePanel.setVisible(false);
        this.creditCheck = new JCheckBox("PERMITIR CRÉDITO");
        this.printCheck = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
        this.routeCheck = new JCheckBox("EN RUTA");
        this.printCheck2 = new JCheckBox(AppStrings.PRINTER_LABEL + " 2");
        // Read once here. Active issuers are queried only when invoicing is on, so the issuer
        // combo is empty otherwise.
        final boolean facturacionActiva = AppSetting.HABILITAR_FACTURACION.getBoolean();
        this.invoiceCheck = new JCheckBox("FACTURAR (F3)");
        this.invoiceCheck.setForeground(new Color(0, 102, 204));
        this.invoiceCheck.setVisible(facturacionActiva);
        this.issuerPanel = new JPanel(new FlowLayout());
        this.issuerCombo = new JComboBox<>();
        final List<IssuerConfig> issuers = facturacionActiva
                ? IssuerConfig.findAllActivos()
                : new ArrayList<>();
        for (IssuerConfig issuer : issuers) {
            this.issuerCombo.addItem(issuer);
        }
        this.issuerPanel.add(new IconLabel("Emisor : "));
        this.issuerPanel.add(issuerCombo);
        this.issuerPanel.setVisible(false);
        // The issuer row appears only when invoicing is ticked and there are two or more issuers.
        // With one issuer, getIssuer returns it silently; with none, getIssuer falls back to
        // findDefault.
        this.invoiceCheck.addActionListener(evt -> {
            issuerPanel.setVisible(invoiceCheck.isSelected() && issuers.size() > 1);
            revalidate();
            repaint();
        });
        // Sets the initial print checkbox states from the printer properties before the options
        // row is laid out.
        loadPrintOptions();
        this.tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        this.tabbedPane.setPreferredSize(new Dimension(460, 160));
        this.tabbedPane.addTab("COMENTARIO", descriptionIcon, commentPanel);
        // The containers tab is added only when there are containers and simple mode is off;
        // loadSale can add it later for a sale that has containers.
        if (!containers.isEmpty() && !AppUtils.simpleMode) {
            containerPanel = new ReceivedItemsPanel(employee);
            containerPanel.setItems(containers);
            tabbedPane.addTab("ENVASES", returnableIcon, containerPanel);
        }
        // Alias used by the anonymous listeners below to reach this panel's fields and methods.
        final SalePaymentPanel self = this;
        this.paidPanel.add(amountPaidLabel);
        self.paidPanel.add(amountField);
        self.clientPanel.add(clientLabel);
        self.clientPanel.add(clientCombo);
        self.doctorPanel.add(doctorLabel);
        self.doctorPanel.add(doctorCombo);
        self.datePanel.add(new IconLabel("Fecha : "));
        self.datePanel.add(dateChooser);
        self.paymentRowPanel.add(paymentMethodLabel);
        self.paymentRowPanel.add(paymentMethodCombo);
        JScrollPane scroll = new JScrollPane(commentField);
        self.commentPanel.add(scroll, BorderLayout.CENTER);
        self.optionsPanel.add(printCheck);
        self.optionsPanel.add(creditCheck);
        self.optionsPanel.add(invoiceCheck);
        self.optionsPanel.add(printCheck2);
        // Each row goes in column 0 at the next index. datePanel is skipped in simple mode, which
        // moves every later row up by one.
        int index = 0;
        self.mainPanel.add(self.totalLabel, new GridPosition(0, index++));
        self.mainPanel.add(self.totalField, new GridPosition(0, index++));
        self.mainPanel.add(self.paidPanel, new GridPosition(0, index++));
        self.changePanel.add(self.changeLabel);
        self.changePanel.add(self.changeField);
        self.mainPanel.add(self.changePanel, new GridPosition(0, index++));
        self.mainPanel.add(self.paymentRowPanel, new GridPosition(0, index++));
        self.mainPanel.add(self.mixedPanel, new GridPosition(0, index++));
        self.mainPanel.add(self.clientPanel, new GridPosition(0, index++));
        self.mainPanel.add(self.issuerPanel, new GridPosition(0, index++));
        self.mainPanel.add(self.doctorPanel, new GridPosition(0, index++));
        if (!AppUtils.simpleMode) {
            self.mainPanel.add(self.datePanel, new GridPosition(0, index++));
        }
        self.mainPanel.add(self.useBalanceCheck, new GridPosition(0, index++));
        if (AppSetting.HABILITAR_ZONA_ENVIOS.getBoolean()) {
            JPanel zoneRow = new JPanel(new FlowLayout());
            zoneRow.add(new JLabel(AppUtils.loadIcon("supplier_35x35.png")));
            zoneRow.add(self.routeCheck);
            zoneRow.add(self.deliveryZonePanel);
            // The zone row is the last row, so index is used without being incremented.
            self.mainPanel.add(zoneRow, new GridPosition(0, index));
        }
        JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel checkPanel = new JPanel(new BorderLayout());
        checkPanel.add(self.optionsPanel);
        bottomPanel.add(self.tabbedPane, BorderLayout.CENTER);
        bottomPanel.add(checkPanel, BorderLayout.SOUTH);
        self.add(self.mainPanel, BorderLayout.CENTER);
        self.add(bottomPanel, BorderLayout.SOUTH);
        // Recomputes change on every key release. With total 100, typing 150 gives 150.005 ≥ 100,
        // so the change is 50. Typing 60 is short, so the change is 0. A lone "." counts as 0.
        self.amountField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                String input = self.amountField.getText();
                if (!input.isEmpty()) {
                    float paid = AppUtils.parseAmount(input.equals(".") ? "0" : input);
                    float total = self.getTotal();
                    boolean fullPayment = paid + 0.005f >= total;
                    if (!fullPayment) {
                        self.change = 0f;
                        self.setChange(0f);
                        return;
                    }
                    self.change = Math.max(0f, paid - total);
                    self.setChange(self.change);
                } else {
                    self.change = 0f;
                    self.setChange(0f);
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                if (evt.getSource() == self.amountField && evt.getKeyChar() == '\n') {
                    evt.consume();
                    self.focusClient();
                }
            }

            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_DOWN && self.getPaidAmount() >= self.getTotal()) {
                    self.clientCombo.requestFocus();
                }
            }
        });
        // Shared by the client combo and its editor. In an editable combo, keys reach the editor
        // component, not the combo itself.
        KeyAdapter navigationListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    evt.consume();
                    self.focusConfirm();
                } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    evt.consume();
                    self.cancel();
                }
            }
        };
        self.clientCombo.addKeyListener(navigationListener);
        if (self.clientCombo.isEditable()) {
            JTextField editor = (JTextField) self.clientCombo.getEditor().getEditorComponent();
            editor.addKeyListener(navigationListener);
        }
        // These controls all report to this panel's actionPerformed, which tells them apart by
        // event source.
        self.creditCheck.addActionListener(self);
        self.routeCheck.addActionListener(self);
        self.printCheck.addActionListener(self);
        self.paymentMethodCombo.addActionListener(self);
        self.clientCombo.addActionListener(self);
        self.useBalanceCheck.addActionListener(self);
        // First sync of the balance, credit and change controls with the selected client. It shows
        // an error message when no client can be read.
        self.updateFields();
        // WHEN_FOCUSED bindings, so Enter, F1, F2, F3 and Escape below react only while the amount
        // field has focus.
        InputMap inputMap = amountField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = self.amountField.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter_enfocar_cliente");
        actionMap.put("enter_enfocar_cliente", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                self.focusClient();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "F1_pressed");
        actionMap.put("F1_pressed", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // F1 confirms with the ticket print ticked; F2 below confirms with it cleared.
                self.confirmSale(true);
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "F2_pressed");
        actionMap.put("F2_pressed", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                self.confirmSale(false);
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "F3_pressed");
        actionMap.put("F3_pressed", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // setSelected does not fire ActionListeners, so the issuer row visibility from the
                // checkbox listener is repeated here by hand.
                if (AppSetting.HABILITAR_FACTURACION.getBoolean()) {
                    self.invoiceCheck.setSelected(!self.invoiceCheck.isSelected());
                    self.issuerPanel.setVisible(self.invoiceCheck.isSelected()
                            && self.issuerCombo.getItemCount() > 1);
                    self.revalidate();
                    self.repaint();
                }
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_cerrar_dialogo");
        actionMap.put("escape_cerrar_dialogo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Escape in the amount field hides the window directly and never runs the cancel
                // Runnable, unlike Escape in the client combo.
                Window w = SwingUtilities.getWindowAncestor(self.amountField);
                if (w != null) {
                    w.setVisible(false);
                }
            }
        });
    }

    /**
     * Carga las opciones de impresión seleccionadas por el usuario.
     */
    private void loadPrintOptions() {
        // The main print checkbox follows IMPRIMIR_PROCESAR_VENTA. The second printer checkbox is
        // hidden and cleared unless HABILITAR_IMPRESORA_2 is true, so isSecondPrinterSelected
        // reports false in that case.
        Properties props = AppUtils.getPrinterProperties();
        printCheck.setSelected(readFlag(props, "IMPRIMIR_PROCESAR_VENTA", false));
        boolean secondPrinterEnabled = readFlag(props, "HABILITAR_IMPRESORA_2", false);
        printCheck2.setVisible(secondPrinterEnabled);

        if (!secondPrinterEnabled) {
            printCheck2.setSelected(false);
            return;
        }

        printCheck2.setSelected(readFlag(props, "IMPRIMIR_PROCESAR_VENTA_IMP2", false));
    }

    /**
     * @param props Propiedades cargadas desde AppUtils.getPrinterProperties().
     * @param key Llave booleana solicitada.
     * @param defaultValue Valor predeterminado (sin uso; la ausencia equivale a false).
     * @return true si la propiedad existe y está habilitada.
     */
    private static boolean readFlag(Properties props, String key, boolean defaultValue) {
        // getProperty returns null for values that are not Strings, so the raw value from get() is
        // tried next and turned into text.
        String value = props.getProperty(key);
        if (value == null) {
            Object raw = props.get(key);
            value = raw != null ? raw.toString() : null;
        }
        if (value == null) {
            return false;
        }
        // A blank or missing value counts as false. Otherwise Boolean.parseBoolean accepts only
        // "true", in any letter case.
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        return Boolean.parseBoolean(normalized);
    }

    /**
     * Recarga las opciones de impresión antes de confirmar una venta.
     */
    public void refresh() {
        // Call this before showing a sale so the print checkboxes pick up printer settings changed
        // since the last sale.
        loadPrintOptions();
    }

    /**
     * @return true cuando la configuración indica prellenar el monto recibido con el total.
     */
    private static boolean hasTicketConfig() {
        // CONFIG is read as a string of positional '0'/'1' flags. The length check makes a string
        // too short to reach the index count as off, instead of throwing.
        String config = AppSetting.CONFIG.getValue();
        return config.length() > BusinessSettingsPanel.ESTABLECER_PRECIO_VENTA
                && config.charAt(BusinessSettingsPanel.ESTABLECER_PRECIO_VENTA) == '1';
    }

    /**
     * Reemplaza el contexto actual por otro sin permitir escrituras transitorias.
     * @param saleContext Contexto que contiene datos del nuevo cobro.
     */
    public void loadSale(final SaleContext saleContext) {
        // Set first so that setSelected and setSelectedIndex calls below cannot trigger
        // actionPerformed's recalculations partway through the reset.
        loading = true;
        try {
            employee = saleContext.getEmployee();
            baseTotal = saleContext.getTotal();
            initialComment = saleContext.getComment();
            containers = new ArrayList<>(saleContext.getContainers());
            properties = saleContext.getProperties();
            originalTotal = baseTotal;
            change = 0f;
            // Allows printTicket to send again for the new sale.
            printed = false;
            clientMissing = false;
            totalField.setText(AppUtils.formatMoney(baseTotal));
            changeField.setText(AppUtils.formatMoney(change));
            commentField.setText(initialComment);
            // Removes the red borders that validatePayment may have left on the comment and client
            // fields.
            commentField.setBorder(null);
            clientCombo.setBorder(null);
            final SalePaymentPanel self = this;
            if (hasTicketConfig()) {
                self.amountField.setText(self.baseTotal + "");
            } else {
                self.amountField.setText("");
            }
            // An existing containers tab is reused and given the new list, even an empty one; a
            // new tab is added only for a non-empty list outside simple mode.
            if (containerPanel != null) {
                containerPanel.setItems(containers);
            } else if (!containers.isEmpty() && !AppUtils.simpleMode) {
                containerPanel = new ReceivedItemsPanel(employee);
                containerPanel.setItems(containers);
                tabbedPane.addTab("ENVASES", returnableIcon, containerPanel);
            }
            creditCheck.setSelected(false);
            boolean fact = AppSetting.HABILITAR_FACTURACION.getBoolean();
            invoiceCheck.setVisible(fact);
            invoiceCheck.setSelected(false);
            issuerPanel.setVisible(false);
            useBalanceCheck.setSelected(false);
            routeCheck.setSelected(false);
            deliveryZonePanel.setVisible(false);
            if (AppSetting.HABILITAR_ZONA_ENVIOS.getBoolean()) {
                deliveryZonePanel.clearState();
            }
            if (mixedPanel != null) {
                mixedPanel.setVisible(false);
            }
            if (paidPanel != null) {
                paidPanel.setVisible(true);
            }
            if (changePanel != null) {
                changePanel.setVisible(true);
            }
            // Returns the combo to its first method. Any event this fires is ignored because
            // loading is true, so the visibility resets above do that work by hand.
            paymentMethodCombo.setSelectedIndex(0);
            dateChooser.setDate(new Date());
            boolean multi = AppSetting.IS_MULTICAJA.getBoolean();
            clientCombo.setMultiCashbox(multi);
            clientCombo.refresh();
            // In pharmacy mode, doctors are reloaded only if the combo ended up empty, for example
            // when the constructor ran under another business type.
            if (AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA")
                    && doctorCombo.getItemCount() == 0) {
                doctorCombo.removeAllItems();
                List<Doctor> doctors = DoctorComboBox.loadDoctors(false);
                doctors.forEach(doctorCombo::addItem);
            }
        } finally {
            // In finally, so a failure during the reset cannot leave actionPerformed muted for
            // good.
            loading = false;
        }
        // Runs after loading is cleared and after the client list is refreshed, so balance, credit
        // and change reflect the new sale and client.
        updateFields();
        loadPrintOptions();
    }

    /**
     * Atajo F1/F2: fija la impresión del ticket, valida el monto y pulsa el botón de confirmación.
     * @param print Indica si el ticket debe imprimirse al confirmar la venta.
     */
    private void confirmSale(final boolean print) {
        // The print choice is set before validating, so it stays as set even when a check below
        // stops the confirmation.
        printCheck.setSelected(print);
        PaymentMethod paymentMethod = PaymentMethod.fromLabel(getPaymentMethod());
        // Same checks as the start of validatePayment, but without its exemption for a total of
        // 0.005 or less, so an empty amount is rejected even on a zero total.
        if (paymentMethod != PaymentMethod.MIXTO && amountField.getText().trim().isEmpty()) {
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR UN MONTO", 3);
            return;
        }
        if (paymentMethod == PaymentMethod.MIXTO && getPaidAmount() <= 0f) {
            AppUtils.showMessage(AppStrings.INVALID_LABEL,
                    "FAVOR DE INGRESAR LOS MONTOS DEL PAGO MIXTO", 3);
            return;
        }
        if (!isPaid() && !creditCheck.isSelected()) {
            AppUtils.showMessage(AppStrings.INVALID_LABEL,
                    "EL MONTO PAGADO NO ESTÁ COMPLETO", 3);
            return;
        }
        if (confirmButton != null) {
            // doClick fires the button's own action listeners as if the user had pressed it.
            confirmButton.doClick();
        }
    }

    /**
     * @return Cliente seleccionado; puede ser null si no hay selección válida.
     */
    public Cliente getClient() {
        return clientCombo.getSelectedClient();
    }

    /**
     * Refresca el combo de clientes y libera bordes de validación previos.
     */
    public void resetClient() {
        if (clientCombo != null) {
            clientCombo.refresh();
            clientCombo.setBorder(null);
        }
    }

    /**
     * @return Médico seleccionado para ventas de farmacia.
     */
    public Doctor getDoctor() {
        return doctorCombo.getSelectedDoctor();
    }

    /**
     * @return Etiqueta textual de la forma de pago seleccionada.
     */
    public String getPaymentMethod() {
        // The combo's items are labels; PaymentMethod.fromLabel turns this text into the enum that
        // the branches elsewhere switch on.
        return (String) paymentMethodCombo.getSelectedItem();
    }

    /**
     * @return true cuando quedan envases pendientes de recibir.
     */
    public boolean hasPendingContainers() {
        // Pending means fewer containers received than requested; with no containers tab, nothing
        // is pending.
        if (containerPanel != null) {
            return containerPanel.getTotalReceived() < containerPanel.getTotalRequested();
        }
        return false;
    }

    /**
     * @param amount Monto de cambio ya calculado.
     */
    private void setChange(float amount) {
        changeField.setText(AppUtils.formatMoney(amount));
    }

    /**
     * @return Fecha operativa elegida por el usuario.
     */
    public String getDate() {
        // El día elegido con la hora actual, como fechaHoraActual ("yyyy-MM-dd HH:mm:ss"); vacío sin fecha.
        String fecha = AppUtils.formatDate(dateChooser.getDate());
        // Index 10 of a "yyyy-MM-dd HH:mm:ss" string is the space, so the substring appends "
        // HH:mm:ss" of the current moment to the chosen day.
        return fecha.isEmpty() ? fecha : fecha + AppUtils.fechaHoraActual().substring(10);
    }

    /**
     * Registra los controles necesarios para habilitar y soportar atajos del panel.
     * @param accept Botón que representa la acción primaria.
     * @param cancel Acción de retorno controlado.
     */
    public void setConfirmAction(final JButton accept, final Runnable cancel) {
        // The button and the Runnable are stored separately: F1/F2 click the button and Enter
        // focuses it, while Escape in the client combo runs the Runnable.
        this.confirmButton = accept;
        this.confirmAction = cancel;
    }

    /**
     * Coloca el foco en cliente cuando el monto recibido ya cubre el total.
     */
    private void focusClient() {
        // Focus stays on the amount field while the payment is short, so Enter cannot skip past an
        // incomplete amount.
        if (getPaidAmount() < getTotal()) {
            return;
        }
        clientCombo.requestFocusInWindow();
        if (clientCombo.isEditable()) {
            // In an editable combo the text editor gets the focus and its text is selected, so
            // typing replaces the current client search.
            JTextField editorTextField = (JTextField) clientCombo.getEditor().getEditorComponent();
            editorTextField.requestFocusInWindow();
            editorTextField.selectAll();
        }
    }

    /**
     * Enter en el combo de clientes: cierra el desplegable y pasa el foco al botón de confirmación.
     */
    private void focusConfirm() {
        // The popup is closed first, so Enter both accepts the typed client and leaves no list
        // open over the confirm button.
        if (clientCombo.isPopupVisible()) {
            clientCombo.setPopupVisible(false);
        }
        if (confirmButton != null) {
            confirmButton.requestFocusInWindow();
        }
    }

    /**
     * Escape en el combo de clientes: ejecuta la acción de cancelación o, si no hay, oculta la ventana.
     */
    private void cancel() {
        if (confirmAction != null) {
            confirmAction.run();
            return;
        }
        // Fallback when setConfirmAction was never called: the window is hidden, not disposed.
        Window parent = SwingUtilities.getWindowAncestor(this);
        if (parent != null) {
            parent.setVisible(false);
        }
    }

    /** @return Monto en efectivo capturado en pago mixto. */
    public float getCashAmount() {
        // A missing field, empty text or a lone "." counts as 0, so partial input while typing
        // parses without error.
        return AppUtils.parseAmount(cashField != null
                && !cashField.getText().isEmpty()
                && !cashField.getText().equals(".") ? cashField.getText() : "0");
    }

    /** @return Monto con tarjeta capturado en pago mixto. */
    public float getCardAmount() {
        return AppUtils.parseAmount(cardField != null
                && !cardField.getText().isEmpty()
                && !cardField.getText().equals(".") ? cardField.getText() : "0");
    }

    /** @return Monto por transferencia capturado en pago mixto. */
    public float getTransferAmount() {
        return AppUtils.parseAmount(transferField != null
                && !transferField.getText().isEmpty()
                && !transferField.getText().equals(".") ? transferField.getText() : "0");
    }

    /** Recalcula faltante o cambio del pago mixto y actualiza el estado visual. */
    private void updateRemaining() {
        // Differences within ±0.009 count as complete. With total 100: cash 60 + card 30 leaves
        // "Falta 10"; cash 120 shows "Cambio 20"; a sum of 99.995 shows "Completo".
        float sum = getCashAmount() + getCardAmount() + getTransferAmount();
        float total = getTotal();
        float diff = total - sum;
        if (diff > 0.009f) {
            remainingLabel.setText("Falta: " + AppUtils.formatMoney(diff));
            remainingLabel.setForeground(new Color(220, 20, 60));
            setChange(0f);
        } else if (diff < -0.009f) {
            float c = -diff;
            remainingLabel.setText("Cambio: " + AppUtils.formatMoney(c));
            remainingLabel.setForeground(new Color(0, 128, 0));
            setChange(c);
        } else {
            remainingLabel.setText("¡Completo! " + AppUtils.formatMoney(sum));
            remainingLabel.setForeground(new Color(0, 128, 0));
            setChange(0f);
        }
    }

    /**
     * @return Monto recibido; en "Mixto" es la suma de los tres campos.
     */
    public float getPaidAmount() {
        // MIXTO sums the three split fields. Other methods parse amountField, and empty text
        // counts as 0.
        PaymentMethod method = PaymentMethod.fromLabel(getPaymentMethod());
        if (method == PaymentMethod.MIXTO) {
            return getCashAmount() + getCardAmount() + getTransferAmount();
        }
        if (amountField.getText().isEmpty()) {
            return 0f;
        }
        return AppUtils.parseAmount(amountField.getText());
    }

    /**
     * @return Faltante para quedar en exacto, o 0f si ya está pagada.
     */
    public float getMissingAmount() {
        // Example: total 100 with 70 received gives 30. Once isPaid holds, the result is 0, even
        // for a difference under half a cent.
        if (isPaid()) {
            return 0f;
        }
        return getTotal() - getPaidAmount();
    }

    /**
     * @return true cuando el monto recibido cubre el total.
     */
    public boolean isPaid() {
        // The 0.005 tolerance absorbs float rounding, so 99.996 received against a total of 100
        // counts as paid.
        return getPaidAmount() + 0.005f >= getTotal();
    }

    /**
     * @return Comentario normalizado.
     */
    public String getComment() {
        return AppUtils.normalizeText(commentField.getText());
    }

    /**
     * @return true cuando la impresión principal está seleccionada.
     */
    public boolean isPrintSelected() {
        return printCheck.isSelected();
    }

    /**
     * @return true cuando el agregado a crédito está seleccionado.
     */
    public boolean isCreditSelected() {
        return creditCheck.isSelected();
    }

    /**
     * @return Cambio calculado; se recalcula si "Mixto" recibió de más.
     */
    public float getChangeAmount() {
        // MIXTO derives change from the split fields, not from the stored field. With the balance
        // option on, change is measured against the reduced total: baseTotal 100, balance 30,
        // total 70, received 100, change 30.
        PaymentMethod method = PaymentMethod.fromLabel(getPaymentMethod());
        if (method == PaymentMethod.MIXTO) {
            float paid = getPaidAmount();
            if (paid > getTotal()) {
                return paid - getTotal();
            }
            return 0f;
        }
        if (useBalanceCheck.isSelected()) {
            float received = AppUtils.parseAmount(
                    amountField.getText().equals(".") ? "0" : amountField.getText());
            if (received >= getTotal()) {
                return received - getTotal();
            }
        }
        return change;
    }

    /**
     * @return Total base antes de saldo aplicado.
     */
    public float getBaseTotal() {
        return baseTotal;
    }

    /**
     * Responde a cambios de forma de pago, cliente, crédito, ruta o uso de saldo y recalcula campos.
     * @param evt Evento generado por un control interactivo.
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {
        // Events fired while loadSale resets the controls are ignored here.
        if (loading) {
            return;
        }
        if (evt.getSource() == paymentMethodCombo) {
            PaymentMethod method = PaymentMethod.fromLabel(
                    paymentMethodCombo.getSelectedItem().toString());
            switch (method) {
                case EFECTIVO:
                    // Cash restores the original total, clears the change and re-enables credit,
                    // then goes back to the received amount.
                    baseTotal = originalTotal;
                    change = 0f;
                    setChange(0f);
                    totalField.setText(AppUtils.formatMoney(baseTotal));
                    creditCheck.setEnabled(true);
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(false);
                    }
                    if (paidPanel != null) {
                        paidPanel.setVisible(true);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(true);
                    }
                    // Same prefill rule as the constructor: the total when the CONFIG flag is on,
                    // empty otherwise.
                    if (hasTicketConfig()) {
                        amountField.setText(baseTotal + "");
                    } else {
                        amountField.setText("");
                    }
                    // updateFields re-enables the balance option that the card branches disabled
                    // and refreshes the credit and change controls for the current client.
                    updateFields();
                    amountField.requestFocus();
                    break;
                case TRANSFERENCIA:
                case TRANSFERENCIA_ELECTRONICA:
                case CODI:
                case DIMO:
                    // Transfer-type methods charge the original total with the received amount
                    // equal to the total, so change is always 0.
                    baseTotal = originalTotal;
                    change = 0f;
                    setChange(0f);
                    totalField.setText(AppUtils.formatMoney(baseTotal));
                    creditCheck.setEnabled(true);
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(false);
                    }
                    if (paidPanel != null) {
                        paidPanel.setVisible(true);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(true);
                    }
                    updateFields();
                    // Written after updateFields, which unticks the balance option when a client
                    // is selected, so the amount equals the full total; change is then forced back
                    // to 0.
                    amountField.setText(getTotal() + "");
                    change = 0f;
                    setChange(change);
                    amountField.requestFocus();
                    break;
                case TARJETA_DEBITO:
                case TARJETA_CREDITO:
                    // The commission is rounded to two decimals through text. Locale.US keeps '.'
                    // as the decimal mark so parseFloat accepts it. Example: 100 at 0.035 gives
                    // "103.50", then 103.5.
                    float commission = originalTotal * commissionRate;
                    baseTotal = Float.parseFloat(String.format(
                            Locale.US, "%.2f", originalTotal + commission));
                    totalField.setText(AppUtils.formatMoney(baseTotal));
                    creditCheck.setSelected(false);
                    // Card payments cannot go on credit or use the client's balance. This branch
                    // does not call updateFields, so those stay disabled until another method
                    // re-enables them.
                    creditCheck.setEnabled(false);
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(false);
                    }
                    if (paidPanel != null) {
                        paidPanel.setVisible(true);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(true);
                    }
                    amountField.setText(baseTotal + "");
                    change = 0f;
                    setChange(change);
                    useBalanceCheck.setSelected(false);
                    useBalanceCheck.setEnabled(false);
                    amountField.requestFocus();
                    break;
                case DOLARES:
                    // Dollar payments keep the original total but, like cards, block credit and
                    // the balance option, and set the received amount to the total.
                    baseTotal = originalTotal;
                    totalField.setText(AppUtils.formatMoney(baseTotal));
                    creditCheck.setSelected(false);
                    creditCheck.setEnabled(false);
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(false);
                    }
                    if (paidPanel != null) {
                        paidPanel.setVisible(true);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(true);
                    }
                    amountField.setText(baseTotal + "");
                    change = 0f;
                    setChange(change);
                    useBalanceCheck.setSelected(false);
                    useBalanceCheck.setEnabled(false);
                    amountField.requestFocus();
                    break;
                case MIXTO:
                    // updateFields runs before the total is shown, so the label reflects the
                    // balance option after updateFields has reset it.
                    baseTotal = originalTotal;
                    change = 0f;
                    setChange(0f);
                    updateFields();
                    totalField.setText(AppUtils.formatMoney(getTotal()));
                    if (paidPanel != null) {
                        paidPanel.setVisible(false);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(false);
                    }
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(true);
                        // The cash field is prefilled with the whole total and the other two with
                        // 0.00, so the status starts as "Completo" and the cashier only moves
                        // amounts between fields.
                        cashField.setText(String.format(Locale.US, "%.2f", getTotal()));
                        cardField.setText("0.00");
                        transferField.setText("0.00");
                        updateRemaining();
                        cashField.requestFocus();
                        cashField.selectAll();
                    }
                    break;
                default:
                    // Any other method only restores the visible rows; totals, change and the
                    // credit state are left as they were.
                    if (mixedPanel != null) {
                        mixedPanel.setVisible(false);
                    }
                    if (paidPanel != null) {
                        paidPanel.setVisible(true);
                    }
                    if (changePanel != null) {
                        changePanel.setVisible(true);
                    }
                    break;
            }
        } else if (evt.getSource() == clientCombo) {
            // Selection events fired while the combo reloads its own items are skipped, so
            // updateFields never sees a partial list.
            if (clientCombo.isUpdating()) {
                return;
            }
            updateFields();
        } else if (evt.getSource() == creditCheck || evt.getSource() == printCheck) {
            amountField.requestFocus();
        } else if (evt.getSource() == routeCheck) {
            // The zone selector is shown only while the sale is marked as a route delivery.
            deliveryZonePanel.setVisible(routeCheck.isSelected());
            repaint();
            revalidate();
            amountField.requestFocus();
        } else if (evt.getSource() == useBalanceCheck) {
            // getTotal now subtracts or stops subtracting the client's balance, and the matching
            // inputs are rebuilt for the current method.
            float newTotal = getTotal();
            totalField.setText(AppUtils.formatMoney(newTotal));
            PaymentMethod method = PaymentMethod.fromLabel(getPaymentMethod());
            if (method == PaymentMethod.MIXTO) {
                cashField.setText(String.format(Locale.US, "%.2f", newTotal));
                cardField.setText("0.00");
                transferField.setText("0.00");
                updateRemaining();
            } else if (method == PaymentMethod.TRANSFERENCIA
                    || method == PaymentMethod.TRANSFERENCIA_ELECTRONICA
                    || method == PaymentMethod.CODI
                    || method == PaymentMethod.DIMO) {
                amountField.setText(newTotal + "");
                change = 0f;
                setChange(0f);
            } else {
                // Same half-cent tolerance as isPaid. With a new total of 70 and 100 received, the
                // change is 30; with 60 received, it is 0.
                change = getPaidAmount() + 0.005f >= newTotal
                        ? Math.max(0f, getPaidAmount() - newTotal)
                        : 0f;
                setChange(change);
            }
            focusAmountField();
        }
    }

    /**
     * Valida forma de pago, monto mínimo y elegibilidad de crédito.
     * @return true cuando existe un error bloqueante.
     */
    public boolean validatePayment() {
        // Returns true when the sale must not proceed, after showing the reason; false means it
        // may go on.
        PaymentMethod method = PaymentMethod.fromLabel(getPaymentMethod());
        if (method != PaymentMethod.MIXTO && amountField.getText().isEmpty()) {
            // An empty amount is accepted when the total is 0.005 or less, for example when the
            // client's balance covers the whole sale.
            if (getTotal() > 0.005f) {
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "FAVOR DE INGRESAR UN MONTO", 3);
                return true;
            }
        }
        if (method == PaymentMethod.MIXTO
                && getPaidAmount() <= 0f) {
            if (getTotal() > 0.005f) {
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "FAVOR DE INGRESAR LOS MONTOS DEL PAGO MIXTO", 3);
                return true;
            }
        }
        boolean paid = isPaid();
        if (!paid && !creditCheck.isSelected()) {
            AppUtils.showMessage(AppStrings.INVALID_LABEL,
                    "EL MONTO PAGADO NO ESTÁ COMPLETO", 3);
            return true;
        }
        // Credit needs a selected client. Only the unpaid part, getMissingAmount, is checked
        // against the client's limit.
        if (creditCheck.isSelected()) {
            if (!hasClient()) {
                commentField.setBorder(BorderFactory.createLineBorder(Color.RED));
                clientCombo.setBorder(BorderFactory.createLineBorder(Color.RED));
                tabbedPane.setSelectedIndex(0);
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "SELECCIONA UN CLIENTE PARA OTORGAR CRÉDITO", 3);
                return true;
            }
            final SalePaymentPanel self = this;
            if (creditCheck.isSelected() && !self.isPaid()) {
                Cliente selectedClient = self.clientCombo.getSelectedClient();
                if (selectedClient == null) {
                    AppUtils.showMessage(AppStrings.INVALID_LABEL,
                            "SELECCIONA UN CLIENTE VÁLIDO", 3);
                    return true;
                } else {
                    float creditoNuevo = self.getMissingAmount();
                    if (creditoNuevo > 0f) {
                        float creditoActual = selectedClient.getCreditoPendiente();
                        float limiteCredito = selectedClient.getLimiteCredito();
                        // A NaN pending credit means the client's credit could not be read, and
                        // the sale is blocked.
                        if (Float.isNaN(creditoActual)) {
                            AppUtils.showMessage(AppStrings.ERROR_LABEL,
                                    "NO SE PUDO VERIFICAR EL CRÉDITO DEL CLIENTE", 4);
                            return true;
                        }
                        // A client with an unlimited limit skips both checks below.
                        if (!selectedClient.getLimiteCreditoIlimitado()) {
                            if (limiteCredito <= 0f) {
                                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                                        "EL CLIENTE NO TIENE LÍMITE DE CRÉDITO CONFIGURADO",
                                        4);
                                return true;
                            }
                            // Example: limit 1000, current credit 800 and a new 300 gives 1100 >
                            // 1000, so the sale is rejected with 200 shown as available.
                            if (creditoActual + creditoNuevo > limiteCredito) {
                                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                                        "EL CRÉDITO EXCEDE EL LÍMITE DEL CLIENTE\n\n"
                                        + "LÍMITE: " + AppUtils.formatMoney(limiteCredito) + "\n"
                                        + "CRÉDITO ACTUAL: " + AppUtils.formatMoney(creditoActual) + "\n"
                                        + "DISPONIBLE: "
                                        + AppUtils.formatMoney(Math.max(0f, limiteCredito - creditoActual))
                                        + "\n"
                                        + "NUEVO CRÉDITO: " + AppUtils.formatMoney(creditoNuevo) + "\n",
                                        10
                                );
                                return true;
                            }
                        }
                    }
                }
            }
            if (!paid) {
                // An unpaid credit sale to the general-public client also needs a comment.
                if (clientCombo.isPublicGeneral() && !hasComment()) {
                    commentField.setBorder(BorderFactory.createLineBorder(Color.RED));
                    AppUtils.showMessage(AppStrings.INVALID_LABEL,
                            "EL CLIENTE PÚBLICO EN GENERAL REQUIERE COMENTARIO",
                            3);
                    return true;
                }
            }
            // The credit branch ends validation here, so the container comment check below applies
            // only to sales without credit.
            return false;
        }
        // When containerPanel.hasTotalAmount() is true, a general-public sale needs a comment. The
        // comment tab, index 0, is selected so the field is visible.
        boolean ignored = containerPanel != null && containerPanel.hasTotalAmount();
        if (ignored) {
            if (clientCombo.isPublicGeneral() && !hasComment()) {
                commentField.setBorder(BorderFactory.createLineBorder(Color.RED));
                tabbedPane.setSelectedIndex(0);
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "EL RETORNABLE REQUIERE COMENTARIO SI NO SE ENTREGAN TODAS LAS BOTELLAS", 4);
                return true;
            }
        }
        if (!paid) {
            boolean clientMissing = !hasClient();
            boolean missingComment = !hasComment();
            if (clientMissing || missingComment) {
                commentField.setBorder(BorderFactory.createLineBorder(Color.RED));
                clientCombo.setBorder(BorderFactory.createLineBorder(Color.RED));
                tabbedPane.setSelectedIndex(0);
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "ESCRIBE UN COMENTARIO O SELECCIONA UN CLIENTE", 3);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true cuando el combo tiene un cliente concreto seleccionado.
     */
    private boolean hasClient() {
        // True only when the combo yields a client object; placeholder entries that give null
        // count as no client.
        return clientCombo.getSelectedClient() != null;
    }

    /**
     * @return true cuando el comentario contiene datos útiles.
     */
    private boolean hasComment() {
        // Uses the normalized comment from getComment, not the raw text area content.
        return !getComment().isEmpty();
    }

    /**
     * @return Total a cargar después de aplicar el saldo elegido (si existe).
     */
    public float getTotal() {
        // With the balance option on, the client's balance is subtracted with a floor of 0:
        // baseTotal 100 with balance 30 gives 70, and with balance 150 gives 0.
        if (useBalanceCheck.isSelected()) {
            float balance = clientCombo.getSelectedClient().getSaldo();
            return Math.max(0f, baseTotal - balance);
        }
        return baseTotal;
    }

    /**
     * @return Saldo restante del cliente después de cubrir el total.
     */
    public float getClientDebt() {
        // Balance left after covering baseTotal, floored at 0: balance 150 on 100 leaves 50, and
        // balance 30 leaves 0.
        return Math.max(0f,
                clientCombo.getSelectedClient().getSaldo() - baseTotal);
    }

    /**
     * @return Monto de saldo aplicado al total cuando se eligió esa opción.
     */
    public float getBalanceUsed() {
        // The part of the balance spent, capped at baseTotal. For a positive balance, getTotal()
        // plus this equals baseTotal: 70 + 30 or 0 + 100 for a total of 100.
        if (useBalanceCheck.isSelected()) {
            float balance = clientCombo.getSelectedClient().getSaldo();
            return Math.min(baseTotal, balance);
        }
        return 0f;
    }

    /**
     * @return true cuando el usuario decidió usar saldo existente del cliente.
     */
    public boolean isBalanceUsed() {
        return useBalanceCheck.isSelected();
    }

    /**
     * Sincroniza controles al cambiar forma de pago o cliente y avisa si no hay cliente seleccionado.
     */
    private void updateFields() {
        // Skipped while the client combo reloads, to avoid reading a half-filled list.
        if (clientCombo.isUpdating()) {
            return;
        }
        Object selectedItem = paymentMethodCombo.getSelectedItem();
        PaymentMethod method = PaymentMethod.fromLabel(
                selectedItem != null ? selectedItem.toString() : "");
        // For card methods, only the balance option is disabled. The total label keeps the
        // commission total and the client checks below are skipped.
        if (method.isCard()) {
            useBalanceCheck.setSelected(false);
            useBalanceCheck.setEnabled(false);
            return;
        }
        totalField.setText(AppUtils.formatMoney(baseTotal));
        // A combo with items but no selection is moved to its first entry before the client is
        // read.
        if (clientCombo.getItemCount() > 0 && clientCombo.getSelectedIndex() < 0) {
            clientCombo.setSelectedIndex(0);
        }
        Cliente selected = clientCombo.getSelectedClient();
        // With no readable client, an error is shown and clientMissing is set, and the balance,
        // credit and change controls keep their previous state.
        if (selected == null) {
            String msg = "NO SE PUDO OBTENER EL CLIENTE DEL COMBO. SELECCIONE UNO DE LA LISTA.";
            if (clientCombo.getItemCount() == 0) {
                msg = "NO HAY CLIENTES REGISTRADOS. REGISTRE AL MENOS UN CLIENTE.";
            }
            AppUtils.showMessage(AppStrings.ERROR_LABEL, msg, 5);
            clientMissing = true;
            return;
        }
        float balance = selected.getSaldo();
        // The balance option is unticked on every sync and offered only for a positive balance,
        // with the amount shown in its text.
        useBalanceCheck.setSelected(false);
        useBalanceCheck.setEnabled(balance > 0f);
        useBalanceCheck.setText("Usar " + AppUtils.formatMoney(balance) + " de saldo");
        // Credit is allowed only for an unlimited limit or a limit above 0, and an already ticked
        // credit box is cleared otherwise.
        boolean tieneCredito = selected.getLimiteCreditoIlimitado() || selected.getLimiteCredito() > 0f;
        creditCheck.setEnabled(tieneCredito);
        if (!tieneCredito) {
            creditCheck.setSelected(false);
        }
        // Change is 0 while the payment is short; otherwise it is received minus baseTotal, so 150
        // received against 100 gives 50.
        if (getPaidAmount() < getTotal()) {
            change = 0f;
        } else {
            change = getPaidAmount() - baseTotal;
        }
        setChange(change);
    }

    /**
     * @return true cuando no se pudo obtener un cliente del combo.
     */
    public boolean isClientMissing() {
        return clientMissing;
    }

    /**
     * @return Total de venta antes de la comisión de tarjeta.
     */
    public float getOriginalTotal() {
        return originalTotal;
    }

    /**
     * @return true cuando la segunda impresora está visible y activada.
     */
    public boolean isSecondPrinterSelected() {
        return printCheck2.isVisible() && printCheck2.isSelected();
    }

    /**
     * Envía una sola vez, de forma asíncrona, el código configurado a la impresora si la configuración lo habilita.
     */
    public void printTicket() {
        final SalePaymentPanel self = this;
        // Sends only when not already sent for this sale and the properties' CONFIG flag at
        // saleEnterIndex is '1'; otherwise the call does nothing.
        if (!printed && self.properties != null && self.properties.getProperty("CONFIG") != null) {
            if (self.properties.getProperty("CONFIG").length() > CashDrawerDialog.saleEnterIndex
                    && self.properties.getProperty("CONFIG").charAt(CashDrawerDialog.saleEnterIndex) == '1') {
                String PrinterName = self.properties.getProperty("PRINTER");
                String PrinterCode = self.properties.getProperty("CODE");
                // PRINTER and CODE are read before the task starts and sent on the common pool, so
                // the Swing thread does not wait for the printer.
                CompletableFuture.runAsync(() -> AppUtils.sendToPrinter(PrinterName, PrinterCode));
                // Set when the task is scheduled, not when it finishes.
                self.printed = true;
            }
        }
    }

    /** Transfiere el foco al control activo de monto o al campo pagó con. */
    public void focusPaymentField() {
        // In MIXTO, focus goes to the cash field with its text selected; otherwise it goes to the
        // received amount.
        if (mixedPanel != null && mixedPanel.isVisible()) {
            cashField.requestFocusInWindow();
            cashField.selectAll();
            return;
        }
        focusAmountField();
    }

    /**
     * Da el foco al monto recibido y selecciona su texto si no está vacío.
     */
    private void focusAmountField() {
        amountField.requestFocusInWindow();
        // Text is selected only when present, so a new amount typed straight away replaces the
        // previous one.
        if (!amountField.getText().isEmpty()) {
            amountField.selectAll();
        }
    }

    /**
     * Shows or hides the doctor row; the combo keeps its selection either way.
     */
    public void setDoctorVisible(final boolean visible) {
        doctorPanel.setVisible(visible);
    }

    /** @return true cuando la facturación está habilitada y el usuario marcó facturar. */
    public boolean isInvoiceRequested() {
        // The setting is read on every call, so turning invoicing off makes this false even with
        // the box still ticked.
        return AppSetting.HABILITAR_FACTURACION.getBoolean()
                && invoiceCheck != null && invoiceCheck.isSelected();
    }

    /** @return Emisor fiscal elegido o el emisor predeterminado. */
    public IssuerConfig getIssuer() {
        // With no issuer in the combo, as when invoicing was off at construction, the default
        // issuer is returned.
        if (issuerCombo == null || issuerCombo.getSelectedItem() == null) {
            return IssuerConfig.findDefault();
        }
        return (IssuerConfig) issuerCombo.getSelectedItem();
    }

    /**
     * @return true si la venta es de envío en ruta.
     */
    public boolean isRouteSelected() {
        return routeCheck.isSelected();
    }

    /**
     * @return Zona de reparto seleccionada.
     */
    public Zona getDeliveryZone() {
        // Returns the panel's current selection whether or not routeCheck is ticked.
        if (deliveryZonePanel != null) {
            return deliveryZonePanel.getSelectedValue();
        } else {
            return null;
        }
    }
}
