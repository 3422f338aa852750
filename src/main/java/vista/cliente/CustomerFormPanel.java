/*
 * Builds a two-tab form for entering and editing one customer: the first tab holds contact data,
 * the credit limit, points, zone, the wallet option and a comment, and the second holds invoicing
 * data with SAT tax regime and CFDI use combos. loadCustomer copies a Cliente into the controls
 * and keeps its id and balance, getCustomer reads the controls back into a new Cliente, and
 * clearForm restores the defaults. The stored id decides which Cliente constructor getCustomer
 * uses, so a loaded customer keeps its identity and a cleared form produces a new one. Name, phone
 * and email are the required fields: validation paints empty ones red and later puts back the
 * borders captured in the constructor. Typing an RFC suggests a tax regime and CFDI use based on
 * its length.
 */
package vista.cliente;

import api.AppSetting;
import api.AppUtils;
import api.FormBuilder;

import telrotia.DigitField;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.ProductComboPanel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;
import telrotia.UpperCaseTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javalin.service.PointsConfig;

import modelo.cliente.Cliente;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class CustomerFormPanel extends JPanel {

    // ===== Datos del cliente
    private IconLabel labelName, labelNameSpacer, labelEmail, labelPoints;
    private RestrictedTextField fieldName;
    private DigitField fieldPhone; // telefono
    private NumericTextField fieldCreditLimit, fieldPoints;
    private RestrictedTextField fieldAddress;
    private UpperCaseTextArea areaComment;
    /**
     * Shown as "use electronic wallet", but its state is read and written as the Cliente points
     * flag (isHabilitarPuntos) in loadCustomer and getCustomer.
     */
    private JCheckBox checkWallet;
    /**
     * Starts selected, so the credit limit row stays hidden until the user unchecks it.
     */
    private JCheckBox checkNoCreditLimit;

    // Selector de zona
    private ProductComboPanel zoneSelector;

    private IconLabel labelPhoneSpacer, labelZone, labelComment;
    private RestrictedTextField fieldEmail;

    // Límite de crédito
    private IconLabel labelCreditLimit;

    // ===== Facturación (pestaña 2) =====
    private IconLabel labelRfcSpacer, labelInvoiceNameSpacer, labelTaxRegime, labelFiscalZip, labelInvoiceSpacer,
            labelInvoiceEmail;
    private RestrictedTextField fieldRfc;
    private RestrictedTextField fieldInvoiceName, fieldInvoiceEmail;
    private DigitField fieldFiscalZip;
    private JComboBox<String> comboTaxRegime, comboCfdiUse;

    private JTabbedPane tabbedPane;
    private JPanel customerPanel, invoicePanel;

    /**
     * Zero means a new customer. loadCustomer sets it, clearForm resets it, and getCustomer and
     * hasCustomerId treat any value above 0 as an existing record.
     */
    private int customerId = 0;
    /**
     * Not shown in any control. It is carried from the loaded Cliente into getCustomer unchanged,
     * so editing a customer does not alter its saldo.
     */
    private float balance = 0.00f;

    // === Validación requeridos ===
    private final Border errorBorder = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Fallback border, used when a required field had no border of its own when the borders were
     * captured.
     */
    private Border defaultBorder;
    /**
     * Holds the original border of each required field, captured in the constructor before any
     * validation paints it red. Validation, the key listeners and resetFieldBorders restore
     * borders from this map.
     */
    private final Map<JTextField, Border> fieldBorders = new HashMap<>();

    public CustomerFormPanel() {
        // Layout
        super(new BorderLayout(5, 5));
        super.setBorder(new TitledEtchedBorder("DATOS DEL CLIENTE"));

        // ============================
        // TAB 1: Datos del cliente
        // ============================
        customerPanel = new JPanel();

        labelName = new IconLabel("NOMBRE: ");
        labelNameSpacer = new IconLabel("");
        labelEmail = new IconLabel("EMAIL: ");
        labelCreditLimit = new IconLabel("LÍMITE CRÉDITO : ");

        labelPoints = new IconLabel("PUNTOS : ");
        labelPhoneSpacer = new IconLabel("");

        labelZone = new IconLabel("ZONA : ");
        labelComment = new IconLabel("COMENTARIO : ");

        fieldName = new RestrictedTextField("", 23, 50, "JUAN");

        fieldPhone = new DigitField(23, 10);

        fieldEmail = new RestrictedTextField("", 23, 50, "");
        fieldEmail.setAllowedChars(new char[] {}, false);

        // Campos numéricos de límite de crédito y puntos
        fieldCreditLimit = new NumericTextField(23, 16);
        fieldPoints = new NumericTextField(23, 16);
        // Points are shown read-only. The text still travels back through getCustomer, so it must
        // stay a parseable number.
        fieldPoints.setEditable(false);

        fieldAddress = new RestrictedTextField("", 23, 50, "");

        zoneSelector = new ProductComboPanel();

        areaComment = new UpperCaseTextArea(4, 23, "");

        // Monedero / sin límite
        checkWallet = new JCheckBox("Usar monedero electrónico");
        // Starts unchecked. The box is enabled only if the points configuration reports that the
        // feature is on.
        setWalletControls(false, false);

        checkNoCreditLimit = new JCheckBox("SIN LÍMITE DE CRÉDITO");
        checkNoCreditLimit.setSelected(true);
        // Programmatic setSelected calls do not fire this listener, so code that changes the box
        // also calls updateCreditLimit itself.
        checkNoCreditLimit.addActionListener(e -> updateCreditLimit());

        // ============================
        // TAB 1 layout
        // ============================
        JPanel walletPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        walletPanel.add(checkWallet);
        // Rows are laid out top to bottom in this order. The wallet panel is added with spanRow so
        // that it occupies its whole row instead of a label/field pair.
        FormBuilder.on(customerPanel).nextRow().
        	add(labelName, fieldName).nextRow().
        	add(labelNameSpacer, fieldPhone).nextRow().
        	add(labelEmail, fieldEmail).nextRow().
        	add(new JLabel(""), checkNoCreditLimit).nextRow().
        	add(labelCreditLimit, fieldCreditLimit).nextRow().
        	add(labelPoints, fieldPoints).nextRow().
        	add(labelZone, zoneSelector).nextRow().
        	add(labelPhoneSpacer, fieldAddress).nextRow().
        	addWith(walletPanel, new Consumer[] { FormBuilder::spanRow }).nextRow().
        	add(labelComment, new JScrollPane(areaComment));

        // Estado inicial del límite
        updateCreditLimit();
        // The zone row is shown only when the HABILITAR_ZONA_ENVIOS setting is true.
        boolean habilitado = AppSetting.HABILITAR_ZONA_ENVIOS.getBoolean();
		labelZone.setVisible(habilitado);
		zoneSelector.setVisible(habilitado);
		// While the constructor runs the panel is not yet in a window, so this only revalidates
		// and repaints; no pack happens here.
		refreshLayout();
		
        // ===== Facturación =====
        invoicePanel = new JPanel();
        labelRfcSpacer = new IconLabel("");
        labelInvoiceNameSpacer = new IconLabel("");
        labelTaxRegime = new IconLabel("RÉGIMEN FISCAL : ");
        labelFiscalZip = new IconLabel("C.P. FISCAL : ");
        labelInvoiceSpacer = new IconLabel("");
        labelInvoiceEmail = new IconLabel("EMAIL FACTURAS : ");

        fieldRfc = new RestrictedTextField("", 23, 13, "");

        fieldInvoiceName = new RestrictedTextField("", 23, 150, "PUBLICO EN GENERAL");

        // Código postal numérico
        fieldFiscalZip = new DigitField(23, 5);

        // Email de facturación
        fieldInvoiceEmail = new RestrictedTextField("", 23, 60, "");

        // ===== Combos SAT (descripciones ayudan al usuario) =====
        String[] taxRegimes = new String[] {
                "601 - General de Ley Personas Morales",
                "603 - Personas Morales con Fines no Lucrativos",
                "605 - Sueldos y Salarios e Ingresos Asimilados a Salarios",
                "606 - Arrendamiento",
                "612 - Personas Físicas con Actividades Empresariales y Profesionales",
                "616 - Sin obligaciones fiscales",
                "621 - Incorporación Fiscal",
                "625 - Régimen de las Actividades Empresariales con ingresos a través de Plataformas Tecnológicas",
                "626 - Régimen Simplificado de Confianza (RESICO)"
        };
        comboTaxRegime = new JComboBox<>(taxRegimes);
        // 616 is the default regime, the same one used by clearForm and by selectTaxRegime when
        // the code is blank.
        comboTaxRegime.setSelectedItem("616 - Sin obligaciones fiscales");
        // A fixed 240x26 preferred size keeps the combo width independent of the longest
        // description.
        comboTaxRegime.setPreferredSize(new Dimension(240, 26));

        String[] cfdiUses = new String[] {
                "G01 - Adquisición de mercancías",
                "G02 - Devoluciones, descuentos o bonificaciones",
                "G03 - Gastos en general",
                "S01 - Sin efectos fiscales",
                "CP01 - Pagos",
                "D01 - Honorarios médicos, dentales y gastos hospitalarios",
                "D02 - Gastos médicos por incapacidad o discapacidad",
                "D04 - Donativos"
        };
        comboCfdiUse = new JComboBox<>(cfdiUses);
        // G03 is selected at start. After that, selectCfdiUse with a blank code moves the
        // selection to the first entry instead.
        comboCfdiUse.setSelectedItem("G03 - Gastos en general");
        comboCfdiUse.setPreferredSize(new Dimension(240, 26));

        // ============================
        // TAB 2 layout
        // ============================
    	FormBuilder.on(invoicePanel).nextRow().
                	add(labelRfcSpacer, fieldRfc).nextRow().
                	add(labelInvoiceNameSpacer, fieldInvoiceName).nextRow().
                	add(labelFiscalZip, fieldFiscalZip).nextRow().
                	add(labelTaxRegime, comboTaxRegime).nextRow().
                	add(labelInvoiceSpacer, comboCfdiUse).nextRow().
                	add(labelInvoiceEmail, fieldInvoiceEmail);

        tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        // ==== Configuración de borde por defecto para errores ====
        defaultBorder = fieldName.getBorder();
        if (defaultBorder == null)
            defaultBorder = new JTextField().getBorder();
        // Each required field gets its own border, or defaultBorder when it has none.
        for (JTextField tf : getTextFields()) {
            fieldBorders.put(tf, tf.getBorder() != null ? tf.getBorder() : defaultBorder);
        }

        // Tab 0 must remain the customer tab, because clearForm selects index 0 to return to it.
        tabbedPane.addTab("DATOS DEL CLIENTE", customerPanel);
        tabbedPane.addTab("FACTURACIÓN", invoicePanel);
        // Root
        add(tabbedPane, BorderLayout.CENTER);

        // ===== Listeners UX =====
        for (JTextField tf : getTextFields()) {
            // On key release, a field that is no longer blank gets its original border back. This
            // listener only clears the error look and never sets it.
            tf.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (!tf.getText().trim().isEmpty()) {
                        tf.setBorder(fieldBorders.getOrDefault(tf, defaultBorder));
                    }
                }
            });
        }

        // Enter in a non-empty name field moves focus to the phone field.
        fieldName.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !fieldName.getText().isEmpty())
                    fieldPhone.requestFocus();
            }
        });
        // Enter in a non-empty phone field moves focus to the email field.
        fieldPhone.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !fieldPhone.getText().isEmpty())
                    fieldEmail.requestFocus();
            }
        });
        // Enter in the email field runs the full validation, which paints errors and focuses the
        // first empty field. Only when all three fields pass does it call AppUtils.pressKey with
        // VK_TAB and 2.
        fieldEmail.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && isFormValid())
                    AppUtils.pressKey(KeyEvent.VK_TAB, 2);
            }
        });
        // Same check from the address field, but with 1 as the second argument to pressKey.
        fieldAddress.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && isFormValid())
                    AppUtils.pressKey(KeyEvent.VK_TAB, 1);
            }
        });

        // Autollenado fiscal según RFC
        fieldRfc.getDocument().addDocumentListener(new DocumentListener() {
            // Runs on every insert, removal or attribute change, so calls to setText in
            // loadCustomer and clearForm trigger the suggestion logic as well.
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFiscalDefaults();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFiscalDefaults();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFiscalDefaults();
            }
        });
    }

    // ===== Helpers campos de texto

    private JTextField[] getTextFields() {
        // The three required fields. This one array drives border capture, the key listeners,
        // validation and border resets.
        return new JTextField[] { fieldName, fieldPhone, fieldEmail };
    }

    /** Configura controles relacionados al monedero electrónico. */
    private void setWalletControls(boolean selected, boolean disabled) {
        boolean monedero;
        // Any RuntimeException while loading the points configuration is treated as the feature
        // being off.
        try {
            monedero = PointsConfig.load().enabled;
        } catch (RuntimeException e) {
            monedero = false;
        }

        // Si está deshabilitado, el monedero queda desmarcado y bloqueado.
        checkWallet.setSelected(!disabled && selected);
        // Example: with selected=true, disabled=false and the feature off, the box is checked but
        // greyed out, so the user cannot change it.
        checkWallet.setEnabled(monedero && !disabled);
    }

    /** Oculta la etiqueta y el campo de puntos. */
    public void hidePoints() {
        // The row is only hidden. fieldPoints keeps its text, and getCustomer still reads it.
        labelPoints.setVisible(false);
        fieldPoints.setVisible(false);
        revalidate();
        repaint();
    }

    /** Habilita/deshabilita el campo de límite de crédito según el checkbox. */
    private void updateCreditLimit() {
        // Checked means unlimited: the label and field are hidden, and the field is also made
        // read-only and disabled.
        boolean ilimitado = checkNoCreditLimit.isSelected();

        labelCreditLimit.setVisible(!ilimitado);
        fieldCreditLimit.setVisible(!ilimitado);
        fieldCreditLimit.setEditable(!ilimitado);
        fieldCreditLimit.setEnabled(!ilimitado);

        // Showing or hiding the row changes the panel's preferred size, so the layout is
        // refreshed.
        refreshLayout();
    }

    /** Reajusta la ventana contenedora ClienteFrame si aplica. */
    private void refreshLayout() {
        revalidate();
        repaint();
        Window w = SwingUtilities.getWindowAncestor(this);
        // The window is packed only when it is a ClienteFrame, so that it grows or shrinks with
        // the rows that appeared or disappeared.
        if (w instanceof ClienteFrame) {
            w.pack();
        }
    }

    // ===== API pública

    /** Carga datos de un cliente en el formulario. */
    public void loadCustomer(Cliente c) {
        // Customer id 1 is special: its name cannot be edited and the wallet box is forced
        // unchecked and disabled. The list panel also refuses to delete this id.
        if (c.getId() == 1) {
            fieldName.setEnabled(false);
            setWalletControls(false, true);
        } else {
        	// Re-enabled here because a previous load of customer 1 may have disabled it.
        	fieldName.setEnabled(true);
        	setWalletControls(c.isHabilitarPuntos(), false);
        }

        customerId = c.getId();
        balance = c.getSaldo();

        fieldName.setText(c.getNombre());
        fieldPhone.setText(c.getTelefono());
        fieldEmail.setText(c.getEmail());

        // Número plano (sin separadores)
        fieldCreditLimit.setText(c.getLimiteCredito() + "");
        checkNoCreditLimit.setSelected(c.getLimiteCreditoIlimitado());
        // Needed because setSelected does not fire the checkbox action listener, so visibility
        // would otherwise not follow the loaded flag.
        updateCreditLimit();

        fieldPoints.setText(c.getPuntos() + "");
        fieldAddress.setText(c.getDireccion());

        // Seleccionar zona en el combo por id
        zoneSelector.selectById(c.getIdZona());
        areaComment.setText(c.getComentario());

        // Facturación
        fieldRfc.setText(c.getRfc());
        fieldInvoiceName.setText(c.getRazonSocial());
        fieldFiscalZip.setText(c.getCodigoPostalFiscal());
        fieldInvoiceEmail.setText(c.getEmailFacturacion());

        selectTaxRegime(c.getRegimenFiscal());
        selectCfdiUse(c.getUsoCfdi());

        // Clears any red borders left by validating a previous customer.
        resetFieldBorders();
    }

    private void selectTaxRegime(String regimen) {
        // A null or empty code falls back to 616. The first item whose text starts with the code
        // is selected, for example "612" selects index 4. If nothing matches, the selection stays
        // as it was.
        String code = regimen != null && !regimen.isEmpty() ? regimen : "616";
        for (int i = 0; i < comboTaxRegime.getItemCount(); i++) {
            String item = comboTaxRegime.getItemAt(i);
            if (item.startsWith(code)) {
                comboTaxRegime.setSelectedIndex(i);
                return;
            }
        }
    }

    private void selectCfdiUse(String uso) {
        // A blank code matches the first entry (G01), since every string starts with the empty
        // string. "CP01" selects index 4. If nothing matches, the selection is left unchanged.
        String code = uso != null && !uso.isEmpty() ? uso : "";
        for (int i = 0; i < comboCfdiUse.getItemCount(); i++) {
            String item = comboCfdiUse.getItemAt(i);
            if (item.startsWith(code)) {
                comboCfdiUse.setSelectedIndex(i);
                return;
            }
        }
    }

    // Autocompletado sencillo según RFC ingresado
    private void updateFiscalDefaults() {
        // Trimmed and upper-cased before its length is checked, so surrounding spaces do not
        // change the branch taken.
        String rfc = fieldRfc.getText().trim().toUpperCase();
        // A blank RFC or the generic RFC literal resets the regime to 616 and the CFDI use to the
        // first entry.
        if (rfc.isEmpty() || rfc.equalsIgnoreCase("") || rfc.equalsIgnoreCase("XEXX010101000")) {
            // Genérico
            selectTaxRegime("616");
            selectCfdiUse("");
            return;
        }
        // A 12-character RFC is treated as a legal entity (PM). The regime changes to 601 only
        // when nothing is selected or the current one is 616, 605, 612 or 621, so a deliberate
        // choice such as 603 or 606 is kept.
        if (rfc.length() == 12) {
            // PM
            String cur = (String) comboTaxRegime.getSelectedItem();
            if (cur == null || cur.startsWith("616") || cur.startsWith("605") || cur.startsWith("612")
                    || cur.startsWith("621")) {
                selectTaxRegime("601"); // Sugerencia por defecto
            }
            String uso = (String) comboCfdiUse.getSelectedItem();
            // The CFDI use is replaced only when it is S01; any other choice stays.
            if (uso == null || uso.startsWith("S01")) {
                selectCfdiUse(""); // Sugerencia
            }
        } else if (rfc.length() == 13) {
            // PF
            String cur = (String) comboTaxRegime.getSelectedItem();
            if (cur == null || cur.startsWith("601") || cur.startsWith("603")) {
                selectTaxRegime("612");
            }
            String uso = (String) comboCfdiUse.getSelectedItem();
            if (uso == null || uso.startsWith("S01")) {
                selectCfdiUse("");
            }
        }
    }

    /** Crea un objeto cliente con los datos capturados en el formulario. */
    public Cliente getCustomer() {
        // The regime code is the first three characters of the item, for example "626 - ..." gives
        // "626". The CFDI code is the text before " - ", for example "CP01". Both rely on every
        // item starting with its code followed by " - ".
        String regimen = ((String) comboTaxRegime.getSelectedItem()).substring(0, 3);
        String uso = ((String) comboCfdiUse.getSelectedItem()).split(" - ")[0];
        String rfc = fieldRfc.getText().trim().toUpperCase();

        if (rfc.isEmpty()) {
        	rfc = "";
        }

        if (customerId > 0) {
			// A positive id keeps the record's identity, and the saldo loaded earlier is passed
			// back unchanged. The invoice name is upper-cased and the comment is not trimmed.
			return new Cliente(
					customerId,
					zoneSelector.getSelected().getId(),
					fieldName.getText().trim(),
					fieldPhone.getText().trim(),
					fieldEmail.getText().trim(),
					balance,
					fieldAddress.getText().trim(),
					areaComment.getText(),
					Float.parseFloat(fieldPoints.getText()),
					checkWallet.isSelected(),
					AppUtils.parseFloat(fieldCreditLimit.getText()),
					checkNoCreditLimit.isSelected(),
					rfc,
					fieldInvoiceName.getText().trim().toUpperCase(),
					regimen,
					fieldFiscalZip.getText().trim(),
					uso,
					fieldInvoiceEmail.getText().trim());
        } else {
			// With no id a new Cliente is built from the same fields. After clearForm the balance
			// is 0.
			return new Cliente(
					zoneSelector.getSelected().getId(),
					fieldName.getText().trim(), // Nombre
					fieldPhone.getText().trim(), // Telefono
					fieldEmail.getText().trim(), // Email
					balance, // Saldo
					fieldAddress.getText().trim(), // Direccion
					areaComment.getText(), // Comentario
					AppUtils.parseFloat(fieldPoints.getText()), // Puntos
					checkWallet.isSelected(), // Habilitar puntos
					AppUtils.parseFloat(fieldCreditLimit.getText()),
					checkNoCreditLimit.isSelected(),
					rfc,
					fieldInvoiceName.getText().trim().toUpperCase(),
					regimen,
					fieldFiscalZip.getText().trim(),
					uso,
					fieldInvoiceEmail.getText().trim());
        }
    }

    /**
     * True only after loadCustomer received a customer with a positive id, and until clearForm
     * runs.
     */
    public boolean hasCustomerId() {
        if (customerId > 0)
            return true;
        else
            return false;
    }

    // ===== Validación de requeridos =====

    public boolean validateRequiredFields() {
        // Every required field is checked, not just up to the first failure, so all empty ones
        // turn red together. Example: name filled, phone and email empty gives two red borders,
        // focus on phone, and false.
        boolean ok = true;
        JTextField firstInvalid = null;

        // TAB 1: Nombre, Teléfono, Email
        for (JTextField tf : getTextFields()) {
            // Null text is treated as empty.
            String txt = (tf.getText() != null) ? tf.getText().trim() : "";
            if (txt.isEmpty()) {
                tf.setBorder(errorBorder);
                ok = false;
                if (firstInvalid == null)
                    firstInvalid = tf;
            } else {
                tf.setBorder(fieldBorders.getOrDefault(tf, defaultBorder));
            }
        }

        if (firstInvalid != null) {
            final JTextField f = firstInvalid;
            // Deferred with invokeLater, so focus moves after the current event has finished, for
            // example the Enter keystroke in the email field.
            SwingUtilities.invokeLater(f::requestFocus);
        }
        return ok;
    }

    private void resetFieldBorders() {
        for (JTextField tf : getTextFields()) {
            // Restores the captured borders without checking content, so empty fields also lose
            // the red border.
            if (tf != null)
                tf.setBorder(fieldBorders.getOrDefault(tf, defaultBorder));
        }
    }

    /**
     * Same as validateRequiredFields, including its side effects of repainting borders and moving
     * focus.
     */
    public boolean isFormValid() {
        return validateRequiredFields();
    }

    // ===== Reset

    public void clearForm() {
        // With the id back at 0, the next getCustomer builds a new Cliente.
        customerId = 0;
        balance = 0f;

        fieldName.setEnabled(true);
        fieldName.setEditable(true);

        fieldName.setText("");
        fieldPhone.setText("");
        fieldEmail.setText("");

        // The limit is reset to 0.0 and hidden again because unlimited is re-checked;
        // updateCreditLimit is called because setSelected does not fire the listener.
        fieldCreditLimit.setText("0.0");
        checkNoCreditLimit.setSelected(true);
        updateCreditLimit();

        fieldPoints.setText("0.0");
        // Unchecks the wallet and re-reads the points configuration to decide whether the box is
        // enabled.
        setWalletControls(false, false);

        fieldAddress.setText("");
        areaComment.setText("");

        fieldRfc.setText("");
        fieldInvoiceName.setText("");
        fieldFiscalZip.setText("");
        fieldInvoiceEmail.setText("");
        // The regime is set back to 616 explicitly, independent of what the RFC listener did when
        // the field was cleared.
        comboTaxRegime.setSelectedItem("616 - Sin obligaciones fiscales");

        // Returns the user to the customer tab.
        if (tabbedPane != null && tabbedPane.getTabCount() > 0) {
            tabbedPane.setSelectedIndex(0);
        }

        resetFieldBorders();
    }

    // ===== Utilidad para foco inicial nombre
    final void focusName() {
        // Deferred so it runs once the form is showing. If requestFocusInWindow refuses,
        // requestFocus is tried, and the text is selected so typing replaces it.
        SwingUtilities.invokeLater(() -> {
            fieldName.setEnabled(true);
            fieldName.setEditable(true);
            if (!fieldName.requestFocusInWindow()) {
                fieldName.requestFocus();
            }
            fieldName.selectAll();
        });
    }

    final void resetBalance(float zero) {
        // Sets the carried balance to 0, so the next getCustomer sends a saldo of 0.
        this.balance = 0f; // reset saldo
    }

    final void resetCreditText(float zero) {
        // Writes "0.0" into the credit limit field.
        fieldCreditLimit.setText(0.0f + ""); // set monto a 0.0
    }

    public void setCreditEditable(boolean editable) {
        // Locks the credit limit field: it becomes read-only and disabled.
        fieldCreditLimit.setEditable(false);
        fieldCreditLimit.setEnabled(false);
    }

    public void setNoCreditLimit(boolean value) {
        // Checks the unlimited box and locks the credit limit field.
        checkNoCreditLimit.setSelected(true);
        fieldCreditLimit.setEditable(false);
        fieldCreditLimit.setEnabled(false);
    }
}
