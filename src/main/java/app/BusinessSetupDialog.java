/*
 * Collects business and address details in a modal Swing form, uses them to activate a licence
 * through LicenceService, and on success stores encrypted registration values in the application
 * settings before opening the login screen. The constructor stores the licence parameters, builds
 * the widgets, lays out the title, form and save button, then wires listeners and shows the
 * dialog. Because the dialog is modal, setVisible blocks the constructor until the dialog is
 * disposed. Choosing a country resets the zip code and address fields, and a complete numeric zip
 * code fills state, municipality and settlements from a lookup. The save button runs
 * actionPerformed, which validates, writes into the shared CountryData singleton, activates and
 * persists settings.
 */
package app;

import api.AesCipher;
import api.AppStrings;
import api.AppUtils;
import api.CountryData;
import api.FormBuilder;
import api.MachineFingerprint;
import api.Region;
import api.licences_ml.LicenceService;
import api.postal.PostalCodeResult;

import telrotia.DigitField;
import telrotia.GiroComboBox;
import telrotia.IconButton;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Diálogo de registro de licencia con los datos del negocio.
 *
 * <p>Al confirmar ({@link #actionPerformed(ActionEvent)}):
 * <ul>
 *   <li>Valida todos los campos obligatorios.</li>
 *   <li>Guarda los datos capturados en {@link CountryData}.</li>
 *   <li>Invoca {@link LicenceService#activateLicence}.</li>
 *   <li>Cifra y persiste la información de registro en las claves
 *       del sistema de configuración.</li>
 * </ul>
 */
public final class BusinessSetupDialog extends JDialog implements ActionListener {

    // ── Datos del negocio ────────────────────────────────────────────────────

    private IconButton saveButton;
    /**
     * Business name; validation only requires it to be non-empty, and its trimmed text is stored
     * in CountryData as the tax 2 name.
     */
    private telrotia.RestrictedTextField nameField;
    private JTextField stateField;
    /**
     * Street and number; save is refused unless this holds more than five characters.
     */
    private telrotia.RestrictedTextField streetField;
    /**
     * Read-only, like stateField, and filled only by the zip code lookup, so a successful lookup
     * is needed before save passes validation.
     */
    private JTextField municipalityField;
    /**
     * Starts with the text "CAJA 1", so it passes the non-empty check unless the user clears it.
     */
    private telrotia.RestrictedTextField descriptionField;

    /**
     * Digit input whose accepted length is further limited by the key listener to the count
     * returned by zipCodeLength.
     */
    private telrotia.DigitField zipCodeField;

    /** Combo de selección de país. */
    private JComboBox<Region.Country> countryCombo;

    /**
     * Starts with the single "NA" placeholder, which is replaced by lookup settlements only when
     * the lookup returns some.
     */
    private JComboBox<String>        settlementCombo;
    /**
     * Checked by default; its state is read at save time and passed to applyTicketUpdate after
     * activation.
     */
    private JCheckBox                updateTicketsCheck;
    private JPanel                   formPanel;

    /** GiroComboBox — selector del giro o actividad del negocio. */
    private GiroComboBox giroCombo;

    // ── Estado del flujo ─────────────────────────────────────────────────────

    private int registrationStep;
    /** Información de licencia acumulada para persistencia posterior. */
    private String registrationData = "";

    // ── Parámetros de licencia ───────────────────────────────────────────────

    private String licenseHolder;
    /**
     * Saved uppercased under the email setting and, encrypted, under E_R.
     */
    private String productKey;
    /**
     * Joined with the zip code, separated by pipes, and saved encrypted under D_R.
     */
    private String deviceBrand, deviceModel, deviceSerial;
    private String licenseType;

    // ── Resultado ────────────────────────────────────────────────────────────

    private boolean registered = false;

    // ⟶ CONSTRUCTOR ──────────────────────────────────────────────────────────

    public BusinessSetupDialog(JFrame parent, String title, boolean modal,
                               String licenseHolder, int plan, String licenseType,
                               String productKey, String deviceBrand,
                               String deviceModel, String deviceSerial) {
        super(parent, title, true);
        super.setLayout(new BorderLayout());
        this.licenseHolder = licenseHolder;
        this.licenseType   = licenseType;
        this.registrationStep = 0;
        // registrationData starts as "0;", but actionPerformed empties it before building the
        // stored record, so this prefix does not reach the LK setting.
        registrationData += this.registrationStep + ";";
        this.productKey    = productKey;
        this.deviceBrand   = deviceBrand;
        this.deviceModel   = deviceModel;
        this.deviceSerial  = deviceSerial;
        // Must run before the panel getters, which place the fields it creates.
        initComponents();
        super.add(getNorthPanel(), BorderLayout.NORTH);
        super.add(getCenterPanel(), BorderLayout.CENTER);
        super.add(getSouthPanel(),  BorderLayout.SOUTH);
        // Called last because it packs the finished layout and then shows the modal dialog; the
        // constructor waits here until the dialog closes, so isRegistered can be read once
        // construction returns.
        installListenersAndShow();
    }

    // ⟶ INICIALIZACIÓN DE COMPONENTES ────────────────────────────────────────

    private void initComponents() {
        // One bold 19-point font shared by the input widgets; the form labels get a separate
        // 20-point font from FormBuilder.
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 19);

        giroCombo = new GiroComboBox();
        giroCombo.setFont(font);

        formPanel = new JPanel();

        descriptionField = new telrotia.RestrictedTextField("CAJA 1", 10, 20, "CAJA 1");
        descriptionField.setFont(font);

        nameField = new telrotia.RestrictedTextField("", 20, 99, "");
        nameField.setFont(font);

        // The combo starts on the country code already held in CountryData.
        countryCombo = Region.createCountryCombo(api.CountryData.getInstance().getCountryCode());
        countryCombo.setFont(font);

        // Auto-lookup is triggered when the user has typed exactly the correct
        // number of digits for the selected country — see keyReleased listener.
        zipCodeField = new telrotia.DigitField(7, 7);
        zipCodeField.setFont(font);

        stateField        = new JTextField("", 10);
        stateField.setFont(font);
        stateField.setEditable(false);

        municipalityField = new JTextField("", 20);
        municipalityField.setFont(font);
        municipalityField.setEditable(false);

        settlementCombo = new JComboBox<>();
        settlementCombo.setFont(font);
        // Placeholder so the combo never starts empty; clearAddressFields restores the same single
        // item.
        settlementCombo.addItem("NA");

        streetField = new telrotia.RestrictedTextField("", 20, 99, "");
        streetField.setFont(font);

        updateTicketsCheck = new JCheckBox("ACTUALIZAR TICKETS", true);
        updateTicketsCheck.setFont(font);

        saveButton = new IconButton(api.AppUtils.decodeText("HV\u00ae,.\u00ae,"), "/i/save-icon_25x25.png", "");

        // Set tooltips to show example/hints on hover
        nameField.setToolTipText("Nombre del negocio");
        descriptionField.setToolTipText("Ej. CAJA 1");
        // Must come after countryCombo and zipCodeField exist, because it reads the selected
        // country and sets the tooltip on the zip field.
        updateZipCodeHint();
        streetField.setToolTipText("Calle y n\u00famero");
    }

    // ⟶ SETUP DE LA INTERFAZ ──────────────────────────────────────────────────

    private JPanel getNorthPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 14, 8, 14));
        JLabel title = new JLabel("Datos de tu negocio");
        title.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 22));
        panel.add(title, BorderLayout.CENTER);
        return panel;
    }

    private JPanel getCenterPanel() {
        formPanel.setBorder(BorderFactory.createEmptyBorder(0, 14, 14, 14));

        // Rows are built top to bottom with newRow; fields added without fillWidth share a row in
        // pairs, such as name with description and zip code with state.
        FormBuilder.of(formPanel)
            .font(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 20))
            .add("GIRO : ", giroCombo,     FormBuilder::fillWidth).newRow()
            .add("PA\u00cdS : ",    countryCombo,  FormBuilder::fillWidth).newRow()
            .add("NOMBRE NEGOCIO : ", nameField)
            .add("DESCRIPCION : ",    descriptionField).newRow()
            .add("C\u00d3DIGO POSTAL : ", zipCodeField)
            .add("ESTADO : ",         stateField).newRow()
            .add("MUNICIPIO : ",      municipalityField, FormBuilder::fillWidth).newRow()
            .add("ASENTAMIENTO : ",   settlementCombo,   FormBuilder::fillWidth).newRow()
            .add("CALLE : ",          streetField, FormBuilder::fillWidth).newRow()
            .add("",                  updateTicketsCheck, FormBuilder::fillWidth);

        return formPanel;
    }

    private JPanel getSouthPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 3));
        panel.add(saveButton);
        return panel;
    }

    // ⟶ LISTENERS ────────────────────────────────────────────────────────────
    private void installListenersAndShow() {
        saveButton.addActionListener(this);

        // Selecting a country records its code in CountryData and the PAIS setting, then empties
        // the zip code and address fields and refreshes the tooltip, since the expected zip length
        // can differ between countries and old lookup results would no longer match.
        countryCombo.addActionListener(e -> {
            Region.Country country = (Region.Country) countryCombo.getSelectedItem();
            if (country != null) {
                api.CountryData.getInstance().setCountryName(country.getCode());
                api.AppUtils.saveSetting("PAIS", country.getCode());
            }
            zipCodeField.setText("");
            clearAddressFields();
            updateZipCodeHint();
        });

        // Enter moves focus along a chain: giro to name, name to description, description to zip
        // code, street to save; the text fields move on only when non-empty, and the zip field
        // moves to street through a successful lookup instead.
        giroCombo.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    nameField.requestFocus();
                }
            }
        });

        nameField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !nameField.getText().isEmpty()) {
                    descriptionField.requestFocus();
                }
            }
        });

        descriptionField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !descriptionField.getText().isEmpty()) {
                    zipCodeField.requestFocus();
                }
            }
        });


        zipCodeField.addKeyListener(new KeyAdapter() {
            // Block extra digits beyond what the selected country requires.
            public void keyTyped(KeyEvent e) {
                // Only digits are blocked, so editing keys still work; with 5 expected and "12345"
                // already typed, a further '6' is consumed before it reaches the field.
                if (Character.isDigit(e.getKeyChar())
                        && zipCodeField.getText().length() >= zipCodeLength()) {
                    e.consume();
                }
            }

            // Auto-lookup: fires when the field reaches exactly the correct
            // length for the selected country, or when Enter is pressed.
            public void keyReleased(KeyEvent e) {
                int expected = zipCodeLength();
                String zip   = zipCodeField.getText();
                // The lookup runs on any key release at which the text has exactly the expected
                // length; with 5 expected, releasing the fifth digit triggers it.
                boolean complete = zip.length() == expected
                        || (e.getKeyChar() == '\n' && zip.length() == expected);

                if (complete && api.AppUtils.isNumeric(zip)) {
                    // A null result means no match: the address fields are cleared and the zip
                    // text is selected so the next typed digits replace it.
                    PostalCodeResult result = LicenceService.lookupLicenceDetail(zip, selectedCountryCode());
                    if (result == null) {
                        clearAddressFields();
                        api.AppUtils.showMessage("C\u00d3DIGO POSTAL INV\u00c1LIDO",
                                "INGRESE UN C\u00d3DIGO POSTAL V\u00c1LIDO (" + expected + " D\u00cdGITOS)", 5);
                        zipCodeField.requestFocus();
                        zipCodeField.selectAll();
                    } else {
                        stateField.setText(api.AppUtils.clean(result.getState()).toUpperCase());
                        municipalityField.setText(api.AppUtils.clean(result.getMunicipality()).toUpperCase());
                        // An empty settlement list leaves the combo's current items untouched.
                        if (!result.getSettlements().isEmpty()) {
                            settlementCombo.removeAllItems();
                            result.getSettlements().forEach(s ->
                                settlementCombo.addItem(api.AppUtils.clean(s.getName()).toUpperCase()));
                        }
                        streetField.requestFocus();
                    }
                } else if (zip.length() < expected) {
                    clearAddressFields();
                }
            }
        });

        streetField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !streetField.getText().isEmpty()) {
                    saveButton.requestFocus();
                }
            }
        });

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        super.setIconImage(api.AppUtils.loadImage("icon.png"));
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.pack();
        // With no owner this passes null, which centres the dialog on the screen.
        super.setLocationRelativeTo(getOwner() != null ? getOwner() : null);
        // Deferred because setVisible on this modal dialog blocks; the queued request runs once
        // the dialog is displayed.
        SwingUtilities.invokeLater(() -> nameField.requestFocusInWindow());
        super.setVisible(true);
        super.setModal(true);
    }

    // ⟶ MANEJADOR DE ACCIONES (COMPLETAR REGISTRO + ACTIVAR) ──────────────────

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() != saveButton) return;

        // Validar campos obligatorios
        boolean descOk  = !descriptionField.getText().isEmpty();
        // Street must exceed five characters, so "CALLE" with five fails while "CALLE 5" passes.
        boolean streOk  = !streetField.getText().isEmpty() && streetField.getText().length() > 5;
        boolean nameOk  = !nameField.getText().isEmpty();
        int zipExpected = zipCodeLength();
        boolean zipOk   = zipCodeField.getText().trim().length() == zipExpected;
        // State and municipality come only from a successful lookup, so these two checks also
        // confirm that one succeeded.
        boolean stOk    = !stateField.getText().trim().isEmpty();
        boolean munOk   = !municipalityField.getText().trim().isEmpty();

        // canProceed is an extra gate from AppUtils; when it or any field check fails, the same
        // message is shown and the dialog stays open.
        if (!descOk || !streOk || !nameOk || !zipOk || !stOk || !munOk || !api.AppUtils.canProceed()) {
            api.AppUtils.showMessage(AppStrings.LICENSE_LABEL, "FAVOR DE LLENAR TODOS LOS CAMPOS SOLICITADOS", 3);
            return;
        }

        boolean updateTickets = updateTicketsCheck.isSelected();

        // CountryData fields are used as holders: tax name takes the giro, tax 2 name the business
        // name and tax ID label the municipality; the settings saved after activation read them
        // back from here.
        CountryData.getInstance().setTaxName(giroCombo.getSelectedItem() != null
                ? giroCombo.getSelectedItem().toString() : "");
        CountryData.getInstance().setTax2Name(nameField.getText().trim());
        CountryData.getInstance().setTaxIdLabel(municipalityField.getText().trim());

        // The dialog is closed before activation runs, and registered is set before the outcome of
        // activation is known.
        dispose();
        registered = true;

        // The request body mixes CountryData values, read through their getters as they stand,
        // with the form fields, the selected country code and the OS name.
        try {
            // Construir el objeto de registro con todos los campos
            JSONObject jsonObject = new JSONObject()
                    .put("name", CountryData.getInstance().getAddress())
                    .put("last_name", CountryData.getInstance().getPhone())
                    .put("phone", CountryData.getInstance().getTaxId())
                    .put("country", selectedCountryCode())
                    .put("zipcode", zipCodeField.getText())
                    .put("state", stateField.getText())
                    .put("municipality", municipalityField.getText())
                    .put("settlement", settlementCombo.getSelectedItem() != null
                            ? settlementCombo.getSelectedItem().toString() : "")
                    .put("street", streetField.getText())
                    .put("descriptions", descriptionField.getText())
                    .put("os_pc", api.AppUtils.getOsName())
                    .put("software_edition", "ISYPOS");

            // Activar licencia
            LicenceService.LicenceStatus status = LicenceService.activateLicence(
                    CountryData.getInstance().getEmail(),
                    CountryData.getInstance().getTaxName(),
                    nameField.getText(),
                    jsonObject);

            // Si el servidor no confirma, se notifica al usuario y se vuelve
            // a mostrar el diálogo de activación.
            if (!status.succeeded || status.offline) {
                // The message is chosen in order: offline wins, then the server's message if
                // non-empty, then a generic text. Nothing is saved on this path, and the
                // activation dialog is reopened on the event thread.
                String msg = status.offline
                        ? "No hay conexión con el servidor. Intenta de nuevo."
                        : (status.message != null && !status.message.isEmpty())
                        ? status.message
                        : "No fue posible registrar este equipo. Intenta de nuevo o contacta a soporte.";
                api.AppUtils.showMessage(AppStrings.LICENSE_LABEL, msg, 4);
                SwingUtilities.invokeLater(() -> new ActivationDialog(null,
                        AppStrings.ACTIVATE_LABEL, true));
                return;
            }
            api.AppUtils.saveSetting("SYNC", "true");

            // Guardar configuración del sistema
            api.AppUtils.saveSetting(AppStrings.BUSINESS_TYPE_LABEL,  CountryData.getInstance().getTaxName());
            // The address setting receives the municipality and the name setting the business
            // name, both uppercased, through the CountryData holders filled before activation.
            api.AppUtils.saveSetting(AppStrings.ADDRESS_LABEL,        CountryData.getInstance().getTaxIdLabel().toUpperCase());
            api.AppUtils.saveSetting(AppStrings.NAME_LABEL,           CountryData.getInstance().getTax2Name().toUpperCase());
            api.AppUtils.saveSetting(AppStrings.EMAIL_LABEL,          this.productKey.toUpperCase());
            api.AppUtils.saveSetting("E_R",  api.AesCipher.encryptWithSecondaryKey(this.productKey));
            // For example, brand "B", model "M", serial "S" and zip "12345" give "B|M|S|12345"
            // before encryption.
            api.AppUtils.saveSetting("D_R",  api.AesCipher.encryptWithSecondaryKey(
                    this.deviceBrand + "|" + this.deviceModel + "|" + this.deviceSerial
                            + "|" + zipCodeField.getText()));
            api.AppUtils.saveSetting("CODE", api.AesCipher.encryptWithSecondaryKey(
                    MachineFingerprint.getFingerprint()));

            // The key is stored only when isKeyStored reports it absent, so a repeated
            // registration does not store it again.
            String cek = api.AppUtils.readKey();
            if (!api.AppUtils.isKeyStored(cek)) {
                api.AppUtils.storeKey(cek);
            }

            // Los datos de registro se reconstruyen desde cero
            registrationData = "";
            registrationData += status.licenceId + ";";
            registrationData += status.detailLicenceId + ";";
            String machineKey = api.AppUtils.createMachineKey();
            registrationData += machineKey + ";";
            // The same machine key goes into the record and, encoded, into K1.
            api.AppUtils.saveSetting("K1", api.AppUtils.encode(machineKey));

            api.AppUtils.prepareSession();
            api.AppUtils.applyTicketUpdate(updateTickets);

            // Reads the system property whose key AppStrings supplies; the value is appended to
            // the record and saved encoded under DN.
            String hostname = System.getProperty(AppStrings.systemPropertyKey());
            registrationData += hostname + ";";
            api.AppUtils.saveSetting("DN", api.AppUtils.encode(hostname));

            // A null expiry becomes an empty string, so the fifth record field and the DDE setting
            // are empty rather than "null".
            String expiresAt = status.expiresAt != null ? status.expiresAt : "";
            registrationData += expiresAt + ";";
            api.AppUtils.saveSetting(AppStrings.BUSINESS_TYPE_LABEL,  CountryData.getInstance().getTaxName());
            // The expiry and the LK record use the primary key, while E_R, D_R and CODE use the
            // secondary key.
            api.AppUtils.saveSetting("DDE", api.AesCipher.encryptWithPrimaryKey(expiresAt));

            String osPlatform = api.AppUtils.getOsName();
            registrationData += osPlatform + ";";

            registrationData += status.levelBlocked;

            // LK: datos completos de registro cifrados
            api.AppUtils.saveSetting("LK", api.AesCipher.encryptWithPrimaryKey(registrationData));

            // An inactive licence still completes registration; only the licenceInactive flag on
            // AppUtils is raised.
            if (!status.active) {
                api.AppUtils.licenceInactive = true;
            }

            api.AppUtils.showIconMessage("LICENCIA REGISTRADA",
                    "   USUARIO : ISYPOS\n   CONTRASE\u00d1A : 12345\n",
                    api.AppUtils.loadImage("e/1.png"));

            dispose();
            // The login screen opens later on the event thread, owned by a new always-on-top
            // dialog.
            SwingUtilities.invokeLater(() -> {
                JDialog hiddenParent = new JDialog();
                hiddenParent.setAlwaysOnTop(true);
                AppLauncher2.getInstance().showLogin(hiddenParent);
            });

        } catch (SecurityException ignored) {
        }
    }

    // ⟶ HELPERS ─────────────────────────────────────────────────────────────

    /** Returns the ISO country code currently selected in the country combo. */
    private String selectedCountryCode() {
        Region.Country c = (Region.Country) countryCombo.getSelectedItem();
        // Falls back to "MX" when no country is selected.
        return c != null ? c.getCode() : "MX";
    }

    /** Returns the expected zip-code length for the currently selected country. */
    private int zipCodeLength() {
        // The expected zip length comes from Region.roundingDigits for the selected code, so the
        // typing limit, the lookup trigger, the tooltip and save validation all use the same
        // count.
        return Region.roundingDigits(selectedCountryCode());
    }

    /** Sets the zip-code field tooltip to match the expected length, e.g. "00000 (5 d\u00edgitos)". */
    private void updateZipCodeHint() {
        int n = zipCodeLength();
        zipCodeField.setToolTipText("0".repeat(n) + " (" + n + " d\u00edgitos)");
    }

    /** Clears all auto-filled address fields and resets the settlement combo. */
    private void clearAddressFields() {
        stateField.setText("");
        municipalityField.setText("");
        // Removing all items and re-adding "NA" leaves the same single placeholder the combo
        // starts with.
        settlementCombo.removeAllItems();
        settlementCombo.addItem("NA");
    }

    // ⟶ CONSULTAS DE ESTADO ────────────────────────────────────────────────────

    /** Indica si el registro completo fue confirmado por el usuario. */
    boolean isRegistered() {
        // Becomes true once save passes validation, before activation runs, and nothing in this
        // class sets it back to false.
        return registered;
    }
}
